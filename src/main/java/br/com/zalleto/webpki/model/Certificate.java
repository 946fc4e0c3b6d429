/*
 * Serves two roles. As request input, its package-private content, path, password and keyPair are
 * filled by CommandMessage.Builder and read by PKCSKeyStore. As output, the public constructors
 * reduce an X.509 certificate to an alias, a thumbprint, subject and issuer names, a serial number
 * and validity dates. Instances from the builder leave the summary fields null, and summary
 * instances leave the input fields null.
 */
package br.com.zalleto.webpki.model;

import br.com.zalleto.webpki.util.CertUtils;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

public class Certificate {

    String content;
    String path;
    String password;
    KeyPair keyPair;

    private String alias;
    private String thumbprint;
    private String subject;
    private String issuer;
    private String serialNumber;
    private Date notBefore;
    private Date notAfter;

    /**
     * Used by CommandMessage.Builder, which then sets the package-private fields directly.
     */
    Certificate() {
    }

    public Certificate(X509Certificate certificate) {
        // The alias is the subject's CN as returned by CertUtils.getRdn.
        this(CertUtils.getRdn(certificate.getSubjectX500Principal().getName(), "CN"), certificate);
    }

    /**
     * Parses the DER bytes through CertUtils.getFromEncoded, so bytes that are not a certificate
     * raise CertificateException. PKCSKeyStore passes the keystore alias here.
     */
    public Certificate(String alias, byte[] encoded) throws CertificateException {
        this(alias, CertUtils.getFromEncoded(encoded));
    }

    private Certificate(String alias, X509Certificate certificate) {
        this.alias = alias;
        this.thumbprint = CertUtils.getThumbprint(certificate);
        this.subject = certificate.getSubjectX500Principal().getName();
        this.issuer = certificate.getIssuerX500Principal().getName();
        // The serial number is written in decimal by BigInteger.toString, for example 255 rather
        // than "ff".
        this.serialNumber = certificate.getSerialNumber().toString();
        this.notBefore = certificate.getNotBefore();
        this.notAfter = certificate.getNotAfter();
    }

    public String getContent() {
        return this.content;
    }

    public String getPath() {
        return this.path;
    }

    public String getPassword() {
        return this.password;
    }

    public KeyPair getKeyPair() {
        return this.keyPair;
    }

    @Override
    public String toString() {
        // Returns null for an instance built from request input, which has no alias.
        return this.alias;
    }

    /**
     * Parameters for generating a key pair. CommandMessage.Builder parses size and expires from
     * strings into integers.
     */
    public static class KeyPair {

        String algorithm;
        Integer size;
        String rdn;
        String password;
        Integer expires;

        public String getAlgorithm() {
            return this.algorithm;
        }

        public Integer getSize() {
            return this.size;
        }

        public String getRdn() {
            return this.rdn;
        }

        public String getPassword() {
            return this.password;
        }

        public Integer getExpires() {
            return this.expires;
        }
    }
}
