package br.com.zalleto.webpki.util;

import br.com.zalleto.webpki.PKCSKeyStore;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

import org.bouncycastle.util.encoders.Hex;

public final class CertUtils {

    private static final String BEGIN_CERTIFICATE = "-----BEGIN CERTIFICATE-----";
    private static final String END_CERTIFICATE = "-----END CERTIFICATE-----";

    private static final String LINE_SEPERATOR = System.getProperty("line.separator");

    private CertUtils() {
    }

    public static String convertToPEM(Certificate certificate) throws CertificateEncodingException {
        final Base64.Encoder encoder = Base64.getMimeEncoder(64, LINE_SEPERATOR.getBytes());
        final byte[] rawCrtText = certificate.getEncoded();
        final String encodedCert = new String(encoder.encode(rawCrtText));
        final String prettifiedCert = BEGIN_CERTIFICATE + LINE_SEPERATOR + encodedCert + LINE_SEPERATOR + END_CERTIFICATE;
        return prettifiedCert;
    }

    public static byte[] extractEncodedFromPEM(byte[] content) {
        final String encoded = new String(content)
                .replace(BEGIN_CERTIFICATE + LINE_SEPERATOR, "")
                .replace(LINE_SEPERATOR + END_CERTIFICATE, "");

        return Base64.getMimeDecoder().decode(encoded);
    }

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

    public static X509Certificate getFromEncoded(byte[] encoded) throws CertificateException {
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        return (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(encoded));
    }

    public static KeyStore generateKeyPair(Integer keySize,String subjectName){
        try{
            KeyStore   keyStore = KeyStore.getInstance(PKCSKeyStore.KeyStoreType.PKCS12.name());
        }catch (Exception e){}

        return null;
    }

}
