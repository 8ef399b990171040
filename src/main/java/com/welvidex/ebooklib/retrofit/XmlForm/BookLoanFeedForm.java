/*
 * Simple XML mapping of a feed document with a title, seller code, update time, author and one
 * entry. getlinks searches the entry's links for an address and rewrites its scheme prefix into
 * the base URL it is given.
 */
package com.welvidex.ebooklib.retrofit.XmlForm;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class BookLoanFeedForm {
    @Element(name = "author", required = false)
    private Author author;
    @Element(name = "entry", required = false)
    private Entry Data;
    @Element(name = "seller_cd", required = false)
    private String seller_cd;
    /**
     * This field is filled from an element named site_tile, not site_title.
     */
    @Element(name = "site_tile", required = false)
    private String site_title;
    @Element(name = "title", required = false)
    private String title;
    @Element(name = "updated", required = false)
    private String updated;

    public Author getAuthor() {
        return this.author;
    }

    public Entry getData() {
        return this.Data;
    }

    public String getSeller_cd() {
        return this.seller_cd;
    }

    public String getSite_title() {
        return this.site_title;
    }

    public String getTitle() {
        return this.title;
    }

    public String getUpdated() {
        return this.updated;
    }

    public String getlinks(String iprepub_synd_url) {
        for (int i = 0; i < this.Data.getLinks().size(); i++) {
            Link link = (Link) this.Data.getLinks().get(i);
            if (link.getType().equals("application/mebl")) {
                return (link.getRel() + link.getHref()).replace("ipaprikab2b://", iprepub_synd_url);
            }
        }
        return "";
    }

    public void setAuthor(Author author) {
        this.author = author;
    }

    public void setData(Entry data) {
        this.Data = data;
    }

    public void setSeller_cd(String seller_cd) {
        this.seller_cd = seller_cd;
    }

    public void setSite_title(String site_title) {
        this.site_title = site_title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }
}
