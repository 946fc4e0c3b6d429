/*
 * Holds one command and its request data. Its fields are only filled through Builder, which
 * mutates a single CommandMessage and its nested Request and Certificate in place. The request is
 * never null, while the request's certificate is created lazily, only when a certificate or
 * key-pair argument is non-null. No method here sets requestId.
 */
package br.com.zalleto.webpki.model;

import java.util.List;

public class CommandMessage {

    private String requestId;
    private CommandType command;
    private boolean debug;
    private Request request = new Request();

    public String getRequestId() {
        return this.requestId;
    }

    public CommandType getCommand() {
        return this.command;
    }

    public boolean isDebug() {
        return this.debug;
    }

    public Request getRequest() {
        return this.request;
    }

    public static class Builder {

        /**
         * build returns this same instance, so builder calls made after build still change the
         * message that was returned.
         */
        private final CommandMessage commandMessage = new CommandMessage();

        public Builder withCommand(CommandType command) {
            this.commandMessage.command = command;
            return this;
        }

        /**
         * When all three arguments are null, the request keeps a null certificate, and
         * PKCSKeyStore then falls back to the Windows store or the Unix folder.
         */
        public Builder withCertificate(String content, String path, String password) {
            if (content != null || path != null || password != null) {
                Certificate certificate = this.getCertificate();
                certificate.content = content;
                certificate.path = path;
                certificate.password = password;
            }
            return this;
        }

        /**
         * size and expires go through Integer.valueOf, so "2048" becomes 2048 while "abc" throws
         * NumberFormatException; null stays null.
         */
        public Builder withKeyPair(String algorithm, String size, String rdn, String password, String expires) {
            if (algorithm != null || size != null || rdn != null || password != null || expires != null) {
                Certificate.KeyPair keyPair = new Certificate.KeyPair();
                keyPair.algorithm = algorithm;
                keyPair.size = size != null ? Integer.valueOf(size) : null;
                keyPair.rdn = rdn;
                keyPair.password = password;
                keyPair.expires = expires != null ? Integer.valueOf(expires) : null;
                // Goes into the same Certificate object that withCertificate fills, in whichever
                // order the two are called.
                this.getCertificate().keyPair = keyPair;
            }
            return this;
        }

        public Builder withContent(String content) {
            this.commandMessage.request.content = content;
            return this;
        }

        public Builder withContentPath(String contentPath) {
            this.commandMessage.request.contentPath = contentPath;
            return this;
        }

        public Builder withThumbprint(String thumbprint) {
            this.commandMessage.request.thumbprint = thumbprint;
            return this;
        }

        public Builder withSignature(String signature) {
            this.commandMessage.request.signature = signature;
            return this;
        }

        public Builder withXmlElements(List<String> elements) {
            // No null check is needed because Request creates its Xml in a field initializer.
            this.commandMessage.request.xml.elements = elements;
            return this;
        }

        public Builder withXmlCanonicalization(String canonicalization) {
            this.commandMessage.request.xml.canonicalization = canonicalization;
            return this;
        }

        public Builder withDebug(boolean debug) {
            this.commandMessage.debug = debug;
            return this;
        }

        public CommandMessage build() {
            return this.commandMessage;
        }

        private Certificate getCertificate() {
            if (this.commandMessage.request.certificate == null) {
                this.commandMessage.request.certificate = new Certificate();
            }
            return this.commandMessage.request.certificate;
        }
    }
}
