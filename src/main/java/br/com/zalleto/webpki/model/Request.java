/*
 * Holds the request data that commands use. Fields are package-private so CommandMessage.Builder
 * can set them. xml is created up front so getXml never returns null, while certificate and pdf
 * stay null unless filled.
 */
package br.com.zalleto.webpki.model;

import java.util.List;

public class Request {

    String content;
    String contentPath;
    String thumbprint;
    String signature;
    Certificate certificate;
    Pdf pdf;
    Xml xml = new Xml();

    public String getContent() {
        return this.content;
    }

    public String getContentPath() {
        return this.contentPath;
    }

    public String getThumbprint() {
        return this.thumbprint;
    }

    public String getSignature() {
        return this.signature;
    }

    public Certificate getCertificate() {
        return this.certificate;
    }

    public Pdf getPdf() {
        return this.pdf;
    }

    public Xml getXml() {
        return this.xml;
    }

    /**
     * Has private fields with no setters, so stampVisible stays false and customStamp null unless
     * something sets the fields directly.
     */
    public static class Pdf {

        private boolean stampVisible;
        private String customStamp;

        public boolean isStampVisible() {
            return this.stampVisible;
        }

        public String getCustomStamp() {
            return this.customStamp;
        }
    }

    public static class Xml {

        /**
         * Both stay null until the matching builder method sets them.
         */
        List<String> elements;
        String canonicalization;

        public List<String> getElements() {
            return this.elements;
        }

        public String getCanonicalization() {
            return this.canonicalization;
        }
    }
}
