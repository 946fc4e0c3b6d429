/*
 * Checks generateKeyPair from the command line and over framed messages: the Base64 PKCS#12 it
 * returns must hold a private key whose certificate matches each requested option, and a request
 * without a size must fail.
 */
package br.com.zalleto.webpki;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.time.Duration;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class KeyPairTest {

    @Test
    void generateKeyPairGivesAPkcs12WithASelfSignedCertificate() throws Exception {
        String pkcs12 = JsonParser.parseString(Host.run("", "-m", "parameter", "--cmd", "generateKeyPair", "--keypair-algorithm", "SHA512withRSA",
          "--keypair-size", "3072", "--keypair-rdn", "CN=Ciclano, O=Zalleto", "--keypair-password", "segredo", "--keypair-expires", "3"))
          .getAsJsonObject().get("content").getAsString();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new ByteArrayInputStream(Base64.getDecoder().decode(pkcs12)), "segredo".toCharArray());
        // A key entry, not just a trusted certificate, shows that the private key is included.
        assertTrue(keyStore.isKeyEntry(keyStore.aliases().nextElement()));
        X509Certificate certificate = Host.certificate(keyStore);
        // getName drops the space after the comma that the requested name had.
        assertEquals("CN=Ciclano,O=Zalleto", certificate.getSubjectX500Principal().getName());
        // verify throws unless the signature checks with the certificate's own public key, that
        // is, unless it is self-signed.
        certificate.verify(certificate.getPublicKey());
        assertEquals("SHA512withRSA", certificate.getSigAlgName());
        assertEquals(3072, ((RSAPublicKey) certificate.getPublicKey()).getModulus().bitLength());
        long days = Duration.between(certificate.getNotBefore().toInstant(), certificate.getNotAfter().toInstant()).toDays();
        // Three years is 1095 to 1098 days, depending on leap days, so both bounds are allowed.
        assertTrue(days >= 3 * 365 && days <= 3 * 366, days + " days");
    }

    @Test
    void generateKeyPairWithoutASizeIsAnError() throws Exception {
        assertEquals("Parameter keySize cannot be null", Host.send("{'command': 'generateKeyPair', 'request': {'certificate': "
          + "{'keyPair': {'algorithm': 'SHA256withRSA', 'rdn': 'CN=Ciclano', 'password': '', 'expires': 1}}}}").get(0).get("exception").getAsString());
    }
}
