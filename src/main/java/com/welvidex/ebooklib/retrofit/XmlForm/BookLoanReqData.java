/*
 * Package-private Simple XML mapping of a lowercase data element with four loan strings, held by
 * BookLoanReqForm.
 */
package com.welvidex.ebooklib.retrofit.XmlForm;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "data")
class BookLoanReqData {
    /**
     * None of the four elements is marked optional, so each must appear or the parse fails; in
     * BookLoanData all four are optional.
     */
    @Element(name = "DOWN_APP_SCHEME")
    private String downAppScheme;
    @Element(name = "LOAN_END_DT")
    private String loanEndDt;
    @Element(name = "LOAN_START_DT")
    private String loanStartDt;
    @Element(name = "ORDER_SEQ")
    private String orderSeq;

    public String getDownAppScheme() {
        return downAppScheme;
    }

    public String getLoanEndDt() {
        return loanEndDt;
    }

    public String getLoanStartDt() {
        return loanStartDt;
    }

    public String getOrderSeq() {
        return orderSeq;
    }

    public void setDownAppScheme(String downAppScheme) {
        this.downAppScheme = downAppScheme;
    }

    public void setLoanEndDt(String loanEndDt) {
        this.loanEndDt = loanEndDt;
    }

    public void setLoanStartDt(String loanStartDt) {
        this.loanStartDt = loanStartDt;
    }

    public void setOrderSeq(String orderSeq) {
        this.orderSeq = orderSeq;
    }
}
