/*
 * Independent checks on a Request. Each throws a plain Exception carrying a message when its rule
 * fails and returns silently otherwise, and the caller chooses which checks apply.
 */
package br.com.zalleto.webpki.util;

import br.com.zalleto.webpki.model.Request;

public final class ValidationUtil {

    /**
     * Exactly one of content or contentPath must be set; both null and both set are rejected.
     */
    public static void assertContent(Request request) throws Exception {
        if (request.getContent() == null && request.getContentPath() == null) {
            throw new Exception("Parameter content or contentPath cannot be null");
        } else if (request.getContent() != null && request.getContentPath() != null) {
            throw new Exception("Only one parameter content or contentPath can be passed");
        }
    }

    /**
     * A certificate is optional, but when one is given it must have exactly one of content or
     * path.
     */
    public static void assertCertificate(Request request) throws Exception {
        if (request.getCertificate() != null && request.getCertificate().getContent() == null && request.getCertificate().getPath() == null) {
            throw new Exception("Parameter content or contentPath in certificate attribute cannot be null");
        } else if (request.getCertificate() != null && request.getCertificate().getContent() != null && request.getCertificate().getPath() != null) {
            throw new Exception("Only one parameter content or contentPath in certificate attribute cannot be passed");
        }
    }

    /**
     * Only a visible stamp needs customStamp; a request with no pdf, or with a hidden stamp,
     * passes.
     */
    public static void assertPDF(Request request) throws Exception {
        if (request.getPdf() != null && request.getPdf().isStampVisible() && request.getPdf().getCustomStamp() == null) {
            throw new Exception("Parameter customStamp in pdf attribute cannot be null");
        }
    }

    /**
     * Assumes xml is present; both a null and an empty elements list are rejected.
     */
    public static void assertXML(Request request) throws Exception {
        if (request.getXml().getElements() == null || request.getXml().getElements().isEmpty()) {
            throw new Exception("Parameter elements cannot be null");
        }
    }

    public static void assertThumbprint(Request request) throws Exception {
        if (request.getThumbprint() == null) {
            throw new Exception("Parameter thumbprint cannot be null");
        }
    }

    /**
     * Assumes certificate and keyPair are present; only the size is checked.
     */
    public static void assertKeySize(Request request) throws Exception {
        if (request.getCertificate().getKeyPair().getSize() == null) {
            throw new Exception("Parameter keySize cannot be null");
        }
    }

    public static void assertSignature(Request request) throws Exception {
        if (request.getSignature() == null) {
            throw new Exception("Parameter signature cannot be null");
        }
    }
}
