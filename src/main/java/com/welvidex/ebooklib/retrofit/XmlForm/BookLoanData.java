/*
 * Package-private Simple XML mapping of a DATA element with four optional strings for a loan
 * registration result; BookLoanRegForm holds it and forwards its getters.
 */
package com.welvidex.ebooklib.retrofit.XmlForm;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "DATA")
class BookLoanData {
    @Element(name = "DOWN_APP_SCHEME", required = false)
    private String downAppScheme;
    /**
     * Both loan dates are kept as raw strings, with no date parsing.
     */
    @Element(name = "LOAN_END_DT", required = false)
    private String LoanEndDt;
    @Element(name = "LOAN_START_DT", required = false)
    private String loanStartDt;
    @Element(name = "ORDER_SEQ", required = false)
    private String orderSeq;

    public String getDownAppScheme() {
        return downAppScheme;
    }

    public String getLoanEndDt() {
        return LoanEndDt;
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
        // The field name differs in case from the parameter, so the assignment needs no this
        // qualifier.
        LoanEndDt = loanEndDt;
    }

    public void setLoanStartDt(String loanStartDt) {
        this.loanStartDt = loanStartDt;
    }

    public void setOrderSeq(String orderSeq) {
        this.orderSeq = orderSeq;
    }
}
