package com.welvidex.ebooklib.retrofit.XmlForm;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Reply of the KM (MarkAny) device registration: ERROR_CODE "0" when the device is registered.
 */
@Root(name = "ROOT", strict = false)
public class KpcDeviceRegForm {
    @Element(name = "ERROR_CODE", required = false)
    private String error_code;
    @Element(name = "ERROR_MSG", required = false)
    private String error_msg;

    public String getError_code() {
        return error_code;
    }

    public String getError_msg() {
        return error_msg;
    }
}
