package com.welvidex.ebooklib.retrofit.XmlForm;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Reply of a member login. On success ERROR_CODE is "0" and ERROR_MSG carries the member sequence, which the caller stores as LM_MEM_SEQ.
 */
@Root(name = "ROOT", strict = false)
public class LoginForm {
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
