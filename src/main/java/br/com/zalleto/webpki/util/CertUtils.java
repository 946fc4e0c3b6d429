/*
 * Static helpers for X.509 certificates: converting DER bytes to and from PEM text, computing a
 * SHA-1 hex thumbprint, reading one attribute out of a distinguished name, parsing DER bytes, and
 * creating a self-signed RSA key pair held in an in-memory PKCS12 key store. generateKeyPair uses
 * getRdn to take the key store alias from the subject's CN.
 */
package br.com.zalleto.webpki.util;

import br.com.zalleto.webpki.PKCSKeyStore;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Hex;

public final class CertUtils {

    private static final String BEGIN_CERTIFICATE = "-----BEGIN CERTIFICATE-----";
    private static final String END_CERTIFICATE = "-----END CERTIFICATE-----";

    /**
     * The platform separator is used both inside the Base64 body and around the PEM markers, so
     * PEM produced on Windows uses CRLF line ends.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private CertUtils() {
    }

    public static String convertToPEM(Certificate certificate) throws CertificateEncodingException {
        // The MIME encoder breaks lines every 64 characters, the PEM line length, but puts no
        // separator after the last line, which is why one is added before the END marker.
        final Base64.Encoder encoder = Base64.getMimeEncoder(64, LINE_SEPARATOR.getBytes());
        final String encodedCert = new String(encoder.encode(certificate.getEncoded()));
        return BEGIN_CERTIFICATE + LINE_SEPARATOR + encodedCert + LINE_SEPARATOR + END_CERTIFICATE;
    }

    /**
     * Only the CERTIFICATE markers are removed; the MIME decoder ignores line breaks and any other
     * characters outside the Base64 alphabet. The bytes are read with the platform default
     * charset.
     */
    public static byte[] extractEncodedFromPEM(byte[] content) {
        final String encoded = new String(content)
                .replace(BEGIN_CERTIFICATE, "")
                .replace(END_CERTIFICATE, "");

        return Base64.getMimeDecoder().decode(encoded);
    }

    /**
     * Returns the SHA-1 digest of the DER encoding as 40 lowercase hex characters, or null when
     * the certificate cannot be encoded or SHA-1 is unavailable.
     */
    public static String getThumbprint(X509Certificate certificate) {
        try {
            final byte[] der = certificate.getEncoded();
            final MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.update(der);
            return Hex.toHexString(messageDigest.digest());
        } catch (CertificateEncodingException | NoSuchAlgorithmException ex) {
            return null;
        }
    }

    /**
     * Returns the value of the first RDN whose type matches case-insensitively, in LdapName's
     * order, which starts from the rightmost RDN. For example, "CN=Test,O=Org" with "cn" gives
     * "Test". It returns "" when no RDN matches and the unchanged input when it is not a valid DN.
     */
    public static String getRdn(String name, String type) {
        try {
            LdapName ldapName = new LdapName(name);

            return ldapName.getRdns().stream()
                    .filter(rdn -> rdn.getType().equalsIgnoreCase(type))
                    .findFirst()
                    .map(rdn -> rdn.getValue().toString())
                    .orElse("");

        } catch (InvalidNameException e) {
            return name;
        }
    }

    /**
     * The X.509 factory reads the first certificate in the bytes and throws CertificateException
     * when they do not hold one.
     */
    public static X509Certificate getFromEncoded(byte[] encoded) throws CertificateException {
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        return (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(encoded));
    }

    /**
     * The key is always RSA; algorithm names only the signature algorithm of the self-signed
     * certificate, for example "SHA256withRSA". The subject is also the issuer, and the serial is
     * a random non-negative number below 2^64. keySize and expires are unboxed, so null for either
     * throws NullPointerException.
     */
    public static KeyStore generateKeyPair(String algorithm, Integer keySize, String subjectName, String password, Integer expires) throws Exception {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
        keyPairGenerator.initialize(keySize);
        KeyPair keyPair = keyPairGenerator.generateKeyPair();

        X500Principal subject = new X500Principal(subjectName);
        Calendar notAfter = Calendar.getInstance();
        // Validity runs from now until the same moment expires years later; for example, expires =
        // 2 gives a certificate that ends two years after it is created.
        notAfter.add(Calendar.YEAR, expires);
        X509CertificateHolder certificateHolder = new JcaX509v3CertificateBuilder(subject, new BigInteger(64, new SecureRandom()),
          new Date(), notAfter.getTime(), subject, keyPair.getPublic())
          .build(new JcaContentSignerBuilder(algorithm).build(keyPair.getPrivate()));

        KeyStore keyStore = KeyStore.getInstance(PKCSKeyStore.KeyStoreType.PKCS12.name());
        // Loading with null creates an empty key store, and it must be loaded before setKeyEntry
        // is called or that call throws KeyStoreException.
        keyStore.load(null, null);
        // The alias is the subject's CN, or "" when the subject has none. The password protects
        // only this key entry.
        keyStore.setKeyEntry(getRdn(subjectName, "CN"), keyPair.getPrivate(), password.toCharArray(),
          new Certificate[] {new JcaX509CertificateConverter().getCertificate(certificateHolder)});
        return keyStore;
    }

}
