/*
 * Package-private Simple XML mapping of a feed entry element with descriptive strings, an author
 * and a list of links; BookLoanFeedForm holds one and scans its links. The single-valued elements
 * are all optional, but the link list is not.
 */
package com.welvidex.ebooklib.retrofit.XmlForm;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

@Root(name = "entry")
class Entry {
    /**
     * The author is a nested mapped object, not a string like the other fields.
     */
    @Element(name = "author", required = false)
    private Author author;
    @Element(name = "content", required = false)
    private String content;
    @Element(name = "drm", required = false)
    private String drm;
    /**
     * The expiry date is held as an unparsed string.
     */
    @Element(name = "exp_dt", required = false)
    private String exp_dt;
    @Element(name = "id", required = false)
    private String id;
    @Element(name = "language", required = false)
    private String language;
    /**
     * Inline means the link children sit directly inside entry with no wrapping element. The
     * annotation leaves required at its default of true, so an entry with no link elements fails
     * to parse.
     */
    @ElementList(entry = "link", inline = true)
    private List<Link> links;
    @Element(name = "provider", required = false)
    private String provider;
    @Element(name = "publisher", required = false)
    private String publisher;
    @Element(name = "title", required = false)
    private String title;
    @Element(name = "updated", required = false)
    private String updated;

    public Author getAuthor() {
        return this.author;
    }

    public String getContent() {
        return this.content;
    }

    public String getDrm() {
        return this.drm;
    }

    public String getExp_dt() {
        return this.exp_dt;
    }

    public String getId() {
        return this.id;
    }

    public String getLanguage() {
        return this.language;
    }

    /**
     * Returns the stored list itself, so changes made through it affect this entry.
     */
    public List<Link> getLinks() {
        return this.links;
    }

    public String getProvider() {
        return this.provider;
    }

    public String getPublisher() {
        return this.publisher;
    }

    public String getTitle() {
        return this.title;
    }

    public String getUpdated() {
        return this.updated;
    }

    public void setAuthor(Author author) {
        this.author = author;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDrm(String drm) {
        this.drm = drm;
    }

    public void setExp_dt(String exp_dt) {
        this.exp_dt = exp_dt;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLinks(List<Link> links) {
        this.links = links;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }
}
