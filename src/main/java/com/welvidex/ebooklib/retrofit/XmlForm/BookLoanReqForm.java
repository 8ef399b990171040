/*
 * Simple XML mapping of a ROOT response for a loan request, holding a required error code, an
 * optional message and an optional data block.
 */
package com.welvidex.ebooklib.retrofit.XmlForm;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "ROOT")
public class BookLoanReqForm {
    @Element(name = "ERROR_CODE")
    private String Error_code;
    @Element(name = "DATA", required = false)
    private BookLoanReqData data;
    @Element(name = "ERROR_MSG", required = false)
    private String mError_msg;

    public BookLoanReqData getData() {
        return data;
    }

    public String getDownAppScheme(String iprepub_synd_url) {
        return data.getDownAppScheme().replace("ipaprikab2b://", iprepub_synd_url);
    }

    public String getError_code() {
        return Error_code;
    }

    public String getmError_msg() {
        return mError_msg;
    }

    public void setData(BookLoanReqData data) {
        this.data = data;
    }

    public void setError_code(String error_code) {
        Error_code = error_code;
    }

    public void setmError_msg(String mError_msg) {
        this.mError_msg = mError_msg;
    }
}
