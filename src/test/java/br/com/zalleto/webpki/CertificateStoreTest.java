/*
 * Checks the certificate store commands against PKCS#12 files that Host writes into the store
 * directory: listing, reading by thumbprint, removing, and starting the import tool. Each test
 * starts from an emptied store, so a count such as one listed certificate covers only files that
 * the test itself wrote.
 */
package br.com.zalleto.webpki;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CertificateStoreTest {

    /**
     * Runs before every test; without it, files left in the shared store by other tests would
     * change the listed counts.
     */
    @BeforeEach
    void emptyStore() throws Exception {
        Host.clearStore();
    }

    @Test
    void listsAndReadsTheCertificatesOfTheUsersStoreByThumbprint() throws Exception {
        String thumbprint = Host.storeCertificate("Fulano");

        // Parameter mode takes the command from --cmd and reads nothing from stdin, so the input
        // is empty.
        JsonArray certificates = JsonParser.parseString(Host.run("", "-m", "parameter", "--cmd", "listCertificates"))
          .getAsJsonObject().getAsJsonArray("content");
        assertEquals(1, certificates.size());
        JsonObject certificate = certificates.get(0).getAsJsonObject();
        assertEquals("fulano", certificate.get("alias").getAsString());
        assertEquals(thumbprint, certificate.get("thumbprint").getAsString());
        assertEquals("CN=Fulano", certificate.get("subject").getAsString());

        String pem = Host.send("{'command': 'readCertificate', 'request': {'thumbprint': '" + thumbprint + "'}}").get(0).get("content").getAsString();
        // The content is PEM text, so it must parse as an X.509 certificate with the same subject.
        X509Certificate read = (X509Certificate) CertificateFactory.getInstance("X.509")
          .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
        assertEquals("CN=Fulano", read.getSubjectX500Principal().getName());

        JsonObject missing = Host.send("{'command': 'readCertificate', 'request': {'thumbprint': '00ff'}}").get(0);
        assertFalse(missing.get("success").getAsBoolean());
        assertEquals("Certificate not found: 00ff", missing.get("exception").getAsString());
    }

    @Test
    void removeCertificateDeletesItsFile() throws Exception {
        String removed = Host.storeCertificate("Fulano");
        String kept = Host.storeCertificate("Beltrano");

        assertTrue(Host.send("{'command': 'removeCertificate', 'request': {'thumbprint': '" + removed + "'}}").get(0).get("success").getAsBoolean());

        // storeCertificate names the file after the common name, so removal by thumbprint has to
        // find that file.
        assertFalse(new File(Host.STORE, "Fulano.p12").exists());
        JsonArray certificates = Host.send("{'command': 'listCertificates'}").get(0).getAsJsonArray("content");
        assertEquals(1, certificates.size());
        assertEquals(kept, certificates.get(0).getAsJsonObject().get("thumbprint").getAsString());
    }

    @Test
    void importCertificateStartsTheImportTool() throws Exception {
        File trace = new File(System.getProperty("user.home"), "imported");
        // Removing a marker left by an earlier run keeps a stale file from passing the check.
        trace.delete();
        // Host.send runs the program in this JVM, so setting the property here makes the import
        // tool a shell touch of the marker file.
        System.setProperty("client.tool.import", "touch " + trace.getAbsolutePath());

        assertTrue(Host.send("{'command': 'importCertificate'}").get(0).get("success").getAsBoolean());

        // The reply can come before the tool has run, so the marker is polled 50 times at 100 ms,
        // up to five seconds.
        for (int i = 0; i < 50 && !trace.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(trace.exists());
    }
}
