/*
 * Signs a generated one-page PDF with a key from the store and checks the result with PDFBox and
 * Bouncy Castle: openPdfSignature lists the signature, it carries a time stamp over its own value,
 * and it can show a visible stamp. A stub time stamp server runs around each signing that needs
 * one; the error test runs without it.
 */
package br.com.zalleto.webpki;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PdfTest {

    /**
     * key is a request fragment with the thumbprint filled in and %s where the Base64 content
     * goes.
     */
    private static String key;
    private static String thumbprint;
    private static String pdf;

    @BeforeAll
    static void signerAndDocument() throws Exception {
        // Runs once for the class, so the store holds just the one certificate these tests sign
        // with.
        Host.clearStore();
        thumbprint = Host.storeCertificate("Fulano");
        key = "'content': '%s', 'thumbprint': '" + thumbprint + "'";
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            document.save(output);
            pdf = Base64.getEncoder().encodeToString(output.toByteArray());
        }
    }

    @Test
    void signPdfIsListedByOpenPdfSignatureWithItsSignerAndTimeStamp() throws Exception {
        // The unsigned PDF lists no signatures, so the single entry found later comes from
        // signPdf.
        assertEquals(0, Host.send("{'command': 'openPdfSignature', 'request': {'content': '" + pdf + "'}}").get(0).getAsJsonArray("content").size());

        byte[] signed = signWithTsa("{'command': 'signPdf', 'request': {" + key.formatted(pdf) + "}}");
        File file = new File(System.getProperty("user.home"), "signed.pdf");
        Files.write(file.toPath(), signed);

        JsonArray signatures = Host.send("{'command': 'openPdfSignature', 'request': {'contentPath': '" + file + "'}}").get(0).getAsJsonArray("content");
        assertEquals(1, signatures.size());
        // The program runs in this process, so these are its open descriptors too; none may still
        // point at the signed file after openPdfSignature has read it by path.
        for (File handle : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(file.getCanonicalPath(), handle.getCanonicalPath());
        }
        JsonObject signature = signatures.get(0).getAsJsonObject();
        assertEquals("adbe.pkcs7.detached", signature.get("subFilter").getAsString());
        assertEquals(thumbprint, signature.getAsJsonObject("certificate").get("thumbprint").getAsString());

        try (PDDocument document = PDDocument.load(signed)) {
            // getContents over the signed bytes gives the CMS structure of the last signature.
            CMSSignedData signedData = new CMSSignedData(document.getLastSignatureDictionary().getContents(signed));
            SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
            // The time stamp token sits in the signer's unsigned attributes, so it can be added
            // after the signature value exists.
            TimeStampToken token = new TimeStampToken(new CMSSignedData(signer.getUnsignedAttributes()
              .get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken).getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded()));
            // The token's message imprint must be the SHA-256 digest of the signer's signature
            // bytes, which ties the time stamp to this signature rather than to the document.
            assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(signer.getSignature()), token.getTimeStampInfo().getMessageImprintDigest());
        }
    }

    @Test
    void aVisibleStampIsTheSignaturesAppearanceOnTheFirstPage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 120 × 40 image is enough, since only its size is checked against the widget.
        ImageIO.write(new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB), "png", png);

        byte[] signed = signWithTsa("{'command': 'signPdf', 'request': {" + key.formatted(pdf) + ", 'pdf': {'stampVisible': true, 'customStamp': '"
          + Base64.getEncoder().encodeToString(png.toByteArray()) + "'}}}");

        try (PDDocument document = PDDocument.load(signed)) {
            PDAnnotationWidget widget = document.getSignatureFields().get(0).getWidgets().get(0);
            assertEquals(document.getPage(0), widget.getPage());
            assertEquals(120, widget.getRectangle().getWidth(), 1);
            assertTrue(widget.getAppearance().getNormalAppearance().isStream());
        }
    }

    @Test
    void signPdfFailsWithoutItsStampImageOrTimeStampAuthority() throws Exception {
        List<JsonObject> results = Host.send("{'command': 'signPdf', 'request': {" + key.formatted(pdf) + ", 'pdf': {'stampVisible': true}}}",
          "{'command': 'signPdf', 'request': {" + key.formatted(pdf) + "}}");

        assertEquals("Parameter customStamp in pdf attribute cannot be null", results.get(0).get("exception").getAsString());
        // The first request fails on its missing image; the second runs with no stub server, so
        // its error text contains Connection refused.
        assertTrue(results.get(1).get("exception").getAsString().contains("Connection refused"), results.get(1).toString());
    }

    /**
     * Starts the stub server, sends one message and decodes the Base64 reply; the stub is
     * destroyed and awaited even when signing throws, so none outlives the test.
     */
    private static byte[] signWithTsa(String message) throws Exception {
        Process tsa = Host.startTsa();
        try {
            return Base64.getDecoder().decode(Host.send(message).get(0).get("content").getAsString());
        } finally {
            tsa.destroy();
            tsa.waitFor();
        }
    }
}
