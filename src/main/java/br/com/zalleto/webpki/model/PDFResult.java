/*
 * Holds the details of one PDF signature: its name, reason, contact info and location, the filter
 * and subfilter, and the signer certificate both as a summary and as an encoded string. The class
 * has only setters, and nothing in it reads the fields back.
 */
package br.com.zalleto.webpki.model;

public class PDFResult {

    private String name;
    private String reason;
    private String contactInfo;
    private String location;
    private String filter;
    private String subFilter;
    private Certificate certificate;
    private String certificateEncoded;

    public void setName(String name) {
        this.name = name;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setContactInfo(String contactInfo) {
        this.contactInfo = contactInfo;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void setSubFilter(String subFilter) {
        this.subFilter = subFilter;
    }

    public void setCertificate(Certificate certificate) {
        this.certificate = certificate;
    }

    public void setCertificateEncoded(String certificateEncoded) {
        this.certificateEncoded = certificateEncoded;
    }
}
