/*
 * Checks signData, validateSignature and signXmlElement with keys given inline as PKCS#12 or
 * picked from the store by thumbprint. Data signatures must validate only for their own content
 * and carry the signer's certificate. XML signatures are checked against the generated key with
 * the JDK's XML signature API. The last test pins the errors for conflicting content fields and
 * for missing element names.
 */
package br.com.zalleto.webpki;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class SignatureTest {

    /**
     * Base64 of UTF-8 text with a non-ASCII letter, so its bytes differ from any single-byte
     * encoding.
     */
    private static final String CONTENT = base64("conteúdo assinado");

    @Test
    void aSignatureWithTheGivenPkcs12ValidatesOverItsContentOnly() throws Exception {
        // The request field carries the Base64 PKCS#12 together with the password that opens it.
        String certificate = "'certificate': {'content': '" + Host.pkcs12(Host.generateKeyPair("CN=Fulano", "segredo"), "segredo") + "', 'password': 'segredo'}";
        String signature = Host.send("{'command': 'signData', 'request': {'content': '" + CONTENT + "', " + certificate + "}}").get(0)
          .get("content").getAsString();

        List<JsonObject> results = Host.send("{'command': 'validateSignature', 'request': {'content': '" + CONTENT + "', 'signature': '" + signature + "'}}",
          "{'command': 'validateSignature', 'request': {'content': '" + base64("outro") + "', 'signature': '" + signature + "'}}");

        assertTrue(results.get(0).get("content").getAsBoolean());
        // The same signature over other content must give false, not an error.
        assertFalse(results.get(1).get("content").getAsBoolean());
    }

    @Test
    void signDataByThumbprintSignsTheFileWithTheStoresKeyAndCarriesItsCertificate() throws Exception {
        Host.clearStore();
        // Two certificates are stored, so the thumbprint, not the lack of any other entry, has to
        // pick the second.
        Host.storeCertificate("Fulano");
        String thumbprint = Host.storeCertificate("Beltrano");
        File file = new File(System.getProperty("user.home"), "data.txt");
        Files.write(file.toPath(), Base64.getDecoder().decode(CONTENT));

        String signature = Host.send("{'command': 'signData', 'request': {'contentPath': '" + file + "', 'thumbprint': '" + thumbprint + "'}}").get(0)
          .get("content").getAsString();

        CMSSignedData signedData = new CMSSignedData(Base64.getDecoder().decode(signature));
        // getMatches(null) returns every certificate in the CMS store, and the first must belong
        // to the chosen signer.
        assertEquals("CN=Beltrano", ((X509CertificateHolder) signedData.getCertificates().getMatches(null).iterator().next()).getSubject().toString());
        assertTrue(Host.send("{'command': 'validateSignature', 'request': {'contentPath': '" + file + "', 'signature': '" + signature + "'}}").get(0)
          .get("content").getAsBoolean());
    }

    @Test
    void signXmlElementPutsAValidEnvelopedSignatureAfterEachNamedElement() throws Exception {
        KeyStore keyStore = Host.generateKeyPair("CN=Fulano", "segredo");
        // Two infNFe elements, each with an Id, one followed by a sibling and one last in its
        // parent, so a signature has to be placed after each of those positions.
        String xml = "<enviNFe xmlns='http://www.portalfiscal.inf.br/nfe'><NFe><infNFe Id='NFe1'><v>10</v></infNFe><fim/></NFe>"
          + "<NFe><infNFe Id='NFe2'><v>20</v></infNFe></NFe></enviNFe>";

        String signed = Host.send("{'command': 'signXmlElement', 'request': {'content': '" + base64(xml) + "', 'certificate': {'content': '"
          + Host.pkcs12(keyStore, "segredo") + "', 'password': 'segredo'}, 'xml': {'elements': ['infNFe']}}}").get(0).get("content").getAsString();

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(Base64.getDecoder().decode(signed)));
        NodeList elements = document.getElementsByTagNameNS("*", "infNFe");
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            // The signature is expected as the next sibling of each signed element, and the public
            // key of the generated pair must validate it.
            DOMValidateContext context = new DOMValidateContext(KeySelector.singletonKeySelector(Host.certificate(keyStore).getPublicKey()),
              element.getNextSibling());
            // Without a DTD the Id attribute is not an XML ID, so it is registered here for the
            // #Id reference to resolve.
            context.setIdAttributeNS(element, null, "Id");
            XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
            assertTrue(signature.validate(context));
            // The single reference points at the element's own Id, for example #NFe1 for the first
            // element, and canonicalization is inclusive.
            assertEquals("#" + element.getAttribute("Id"), ((Reference) signature.getSignedInfo().getReferences().get(0)).getURI());
            assertEquals(CanonicalizationMethod.INCLUSIVE, signature.getSignedInfo().getCanonicalizationMethod().getAlgorithm());
        }
    }

    @Test
    void contentMustBeGivenOnceAndXmlElementsNamed() throws Exception {
        // Both requests go in one run, and each gets its own error reply.
        List<JsonObject> results = Host.send("{'command': 'signData', 'request': {'content': '" + CONTENT + "', 'contentPath': '/a', 'thumbprint': '00'}}",
          "{'command': 'signXmlElement', 'request': {'content': '" + CONTENT + "', 'thumbprint': '00'}}");

        // Giving content and contentPath together is rejected, and signXmlElement needs
        // xml.elements even when content is given.
        assertEquals("Only one parameter content or contentPath can be passed", results.get(0).get("exception").getAsString());
        assertEquals("Parameter elements cannot be null", results.get(1).get("exception").getAsString());
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
