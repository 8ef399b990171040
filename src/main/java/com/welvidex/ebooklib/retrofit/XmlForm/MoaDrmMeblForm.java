package com.welvidex.ebooklib.retrofit.XmlForm;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Reply of the MoaDRM licence request: the MEBL text handed to the DRM library when ERROR_CODE is "0".
 */
@Root(name = "ROOT", strict = false)
public class MoaDrmMeblForm {
    @Element(name = "ERROR_CODE", required = false)
    private String errorCode;
    @Element(name = "MEBL", required = false)
    private String mebl;

    public String getErrorCode() {
        return errorCode;
    }

    public String getMebl() {
        return mebl;
    }
}
