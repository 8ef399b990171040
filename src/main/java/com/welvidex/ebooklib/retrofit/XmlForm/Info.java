package com.welvidex.ebooklib.retrofit.XmlForm;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * One library as the library info and library list responses describe it. Every element is
 * optional, so any getter may return null.
 */
@Root(name = "INFO", strict = false)
public class Info {
    @Element(name = "ID", required = false)
    private String id;
    @Element(name = "TITLE", required = false)
    private String title;
    @Element(name = "HMAC_KEY", required = false)
    private String hmac_key;
    @Element(name = "LOGO_URL", required = false)
    private String logo_url;
    @Element(name = "SITE_URL", required = false)
    private String site_url;
    @Element(name = "GNB_COLOR", required = false)
    private String gnb_color;
    @Element(name = "TITLE_COLOR", required = false)
    private String title_color;
    @Element(name = "ROLLOVER_COLOR", required = false)
    private String rollover_color;
    @Element(name = "ROLLOUT_COLOR", required = false)
    private String rollout_color;
    @Element(name = "CLOSING_YN", required = false)
    private String closing_yn;
    @Element(name = "APP_DISP_YN", required = false)
    private String app_disp_yn;
    @Element(name = "ETC_INFO", required = false)
    private String etc_info = ""; // an empty ETC_INFO stays "" (Simple XML leaves it), as LibraryListFragment reads it
    @Element(name = "GBI_YN", required = false)
    private String gbi_yn;
    @Element(name = "LOGIN_UI", required = false)
    private LoginUi login_ui;

    /**
     * The login screen kind and its labels, written inline as label elements.
     */
    @Root(name = "LOGIN_UI", strict = false)
    public static class LoginUi {
        @Element(name = "TYPE", required = false)
        private String type;
        @ElementList(entry = "LABEL", inline = true, required = false)
        private List<Label> label;

        public String getType() {
            return this.type;
        }

        public List<Label> getLabel() {
            return this.label;
        }
    }

    public String getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    public String getHmac_key() {
        return this.hmac_key;
    }

    public String getLogo_url() {
        return this.logo_url;
    }

    public String getSite_url() {
        return this.site_url;
    }

    public String getGnb_color() {
        return this.gnb_color;
    }

    public String getTitle_color() {
        return this.title_color;
    }

    public String getRollover_color() {
        return this.rollover_color;
    }

    public String getRollout_color() {
        return this.rollout_color;
    }

    public String getClosing_yn() {
        return this.closing_yn;
    }

    public String getApp_disp_yn() {
        return this.app_disp_yn;
    }

    public String getEtc_info() {
        return this.etc_info;
    }

    public void setEtc_info(String etc_info) {
        this.etc_info = etc_info;
    }

    public String getGbi_yn() {
        return this.gbi_yn;
    }

    public LoginUi getLogin_ui() {
        return this.login_ui;
    }
}
