/*
 * Carries out one decoded request. execute picks a handler by command type, and each handler
 * builds a Result tagged with the request id, fills in its content and success flag, and records
 * any exception on the result instead of throwing. Key material comes from PKCSKeyStore, opened
 * either from the message's own certificate or from the user's store by thumbprint. Request bytes
 * come either as inline Base64 or from a file path. The signing handlers share signCMS, which
 * makes detached CMS signatures; for PDFs only, it adds a time stamp fetched over HTTP from the
 * TSA named in Config.
 */
package br.com.zalleto.webpki;

import br.com.zalleto.webpki.jna.Cryptui;
import br.com.zalleto.webpki.model.Certificate;
import br.com.zalleto.webpki.model.CommandMessage;
import br.com.zalleto.webpki.model.Request;
import br.com.zalleto.webpki.model.Result;
import br.com.zalleto.webpki.util.CertUtils;
import br.com.zalleto.webpki.util.LogUtils;
import br.com.zalleto.webpki.util.OSUtils;
import br.com.zalleto.webpki.util.ValidationUtil;
import br.com.zalleto.webpki.util.WinApiUtil;
import br.com.zalleto.webpki.util.pdf.PDFSignatureInfo;

import com.sun.jna.platform.win32.Kernel32;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSigProperties;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSignDesigner;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CommandExecutor {

    /**
     * Replaced at the start of each execute, following that message's debug flag.
     */
    private Logger log;

    /**
     * The switch expression covers every CommandType constant, so adding a constant won't compile
     * until it gets a case here. A null command can't be switched on, so it gets an explicit error
     * result first.
     */
    public Result execute(CommandMessage commandMessage) {
        this.log = LogUtils.getInstance(commandMessage.isDebug()).getLogger();
        if (commandMessage.getCommand() == null) {
            Result result = new Result(commandMessage.getRequestId());
            result.setException("Unknown command");
            return result;
        }
        return switch (commandMessage.getCommand()) {
            case LIST_CERTIFICATES -> this.listCertificates(commandMessage);
            case CHOOSE_CERTIFICATE -> this.chooseCertificate(commandMessage);
            case READ_CERTIFICATE -> this.readCertificate(commandMessage);
            case GENERATE_KEY_PAIR -> this.generateKeyPair(commandMessage);
            case SIGN_DATA -> this.signData(commandMessage);
            case VALIDATE_SIGNATURE -> this.validateSignature(commandMessage);
            case SIGN_PDF -> this.signPdf(commandMessage);
            case OPEN_PDF_SIGNATURE -> this.openPdfSignature(commandMessage);
            case SIGN_XML_ELEMENT -> this.signXmlElement(commandMessage);
            case IMPORT_CERTIFICATE -> this.importCertificate(commandMessage);
            case REMOVE_CERTIFICATE -> this.removeCertificate(commandMessage);
        };
    }

    /**
     * Content is the store's certificate list as PKCSKeyStore returns it; Gson serializes it in
     * the reply.
     */
    private Result listCertificates(CommandMessage commandMessage) {
        Result result = new Result(commandMessage.getRequestId());
        try {
            result.setContent(new PKCSKeyStore(commandMessage).getCertificates());
            result.setSuccess(true);
        } catch (Exception ex) {
            result.setException(ex);
        }
        return result;
    }

    /**
     * Windows shows the native selection dialog, while other systems show a Swing list of the
     * store's certificates. Cancelling the Swing dialog makes showInputDialog return null, so a
     * success with null content means nothing was chosen.
     */
    private Result chooseCertificate(CommandMessage commandMessage) {
        Result result = new Result(commandMessage.getRequestId());
        try {
            if (OSUtils.isWindows()) {
                result.setContent(WinApiUtil.chooseCertificate());
            } else {
                Object[] certificates = new PKCSKeyStore(commandMessage).getCertificates().toArray();
                result.setContent(JOptionPane.showInputDialog(null, "Selecione o certificado digital", "Certificados digitais",
                  JOptionPane.QUESTION_MESSAGE, null, certificates, null));
            }
            result.setSuccess(true);
        } catch (Exception ex) {
            result.setException(ex);
        }
        return result;
    }

    /**
     * Returns the certificate chosen by thumbprint as PEM text. openKeyStore checks the
     * certificate and thumbprint fields before the store is opened.
     */
    private Result readCertificate(CommandMessage commandMessage) {
        Result result = new Result(commandMessage.getRequestId());
        try {
            PKCSKeyStore pkcsKeyStore = this.openKeyStore(commandMessage);
            result.setContent(CertUtils.convertToPEM(pkcsKeyStore.getCertificate(commandMessage.getRequest().getThumbprint())));
            result.setSuccess(true);
        } catch (Exception ex) {
            result.setException(ex);
        }
        return result;
    }

    /**
     * The key size is validated before anything is generated. The new store is serialized with the
     * same password the request gave for the key pair, so that password is needed to open the
     * Base64 content returned.
     */
    private Result generateKeyPair(CommandMessage commandMessage) {
        Result result = new Result(commandMessage.getRequestId());
        try {
            ValidationUtil.assertKeySize(commandMessage.getRequest());
            Certificate.KeyPair keyPair = commandMessage.getRequest().getCertificate().getKeyPair();
            KeyStore keyStore = CertUtils.generateKeyPair(keyPair.getAlgorithm(), keyPair.getSize(), keyPair.getRdn(), keyPair.getPassword(),
              keyPair.getExpires());
            ByteArrayOutputStream pkcs12 = new ByteArrayOutputStream();
            keyStore.store(pkcs12, keyPair.getPassword().toCharArray());
            result.setContent(Base64.getEncoder().encodeToString(pkcs12.toByteArray()));
            result.setSuccess(true);
        } catch (Exception ex) {
            result.setException(ex);
        }
        return result;
    }

    /**
     * Detached CMS signature of the raw content, with no time stamp. The reply is the Base64 of
     * the encoded CMS structure.
     */
    private Result signData(CommandMessage commandMessage) {
        Result result = new Result(commandMessage.getRequestId());
        try {
            byte[] content = this.readContent(commandMessage.getRequest());
            PKCSKeyStore pkcsKeyStore = this.openKeyStore(commandMessage);
            result.setContent(Base64.getEncoder().encodeToString(this.signCMS(content, pkcsKeyStore, commandMessage.getRequest().getThumbprint(), false)));
            result.setSuccess(true);
        } catch (Exception ex) {
            result.setException(ex);
        }
        return result;
    }

    /**
     * Checks a detached signature: the content is supplied separately and joined with the decoded
     * CMS bytes. valid is ANDed over every signer, so one failed signer makes the answer false.
     */
    private Result validateSignature(CommandMessage commandMessage) {
        Result result = new Result(commandMessage.getRequestId());
        try {
            ValidationUtil.assertSignature(commandMessage.getRequest());
            byte[] content = this.readContent(commandMessage.getRequest());
            CMSSignedData signedData = new CMSSignedData(new CMSProcessableByteArray(content),
              Base64.getDecoder().decode(commandMessage.getRequest().getSignature()));
            boolean valid = true;
            for (SignerInformation signer : signedData.getSignerInfos().getSigners()) {
                // Each signer is verified against the certificate inside the CMS whose identifier
                // matches it. If no such certificate is embedded, next() throws, and the whole
                // call ends as an exception result rather than false.
                X509CertificateHolder certificate = (X509CertificateHolder) signedData.getCertificates().getMatches(signer.getSID()).iterator().next();
                try {
                    valid &= signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate));
                } catch (CMSSignerDigestMismatchException ex) {
                    valid = false;
                }
            }
            result.setContent(valid);
            result.setSuccess(true);
        } catch (Exception ex) {
            result.setException(ex);
        }
        return result;
    }

    /**
     * Signs a PDF with PDFBox as an Adobe PKCS#7 detached signature, named after the certificate's
     * CN and time-stamped. The document is saved incrementally, so the bytes before the new
     * signature stay unchanged.
     */
    private Result signPdf(CommandMessage commandMessage) {
        Result result = new Result(commandMessage.getRequestId());
        Request request = commandMessage.getRequest();
        try {
            ValidationUtil.assertPDF(request);
            byte[] content = this.readContent(request);
            PKCSKeyStore pkcsKeyStore = this.openKeyStore(commandMessage);
            X509Certificate certificate = pkcsKeyStore.getCertificate(request.getThumbprint());
            try (PDDocument document = PDDocument.load(content); SignatureOptions signatureOptions = new SignatureOptions()) {
                PDSignature signature = new PDSignature();
                signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
                signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
                signature.setName(CertUtils.getRdn(certificate.getSubjectX500Principal().getName(), "CN"));
                signature.setSignDate(Calendar.getInstance());
                // The optional stamp is a Base64 image from the request, placed on the first page:
                // the designer counts pages from 1, and SignatureOptions counts from 0.
                if (request.getPdf() != null && request.getPdf().isStampVisible()) {
                    PDVisibleSignDesigner designer = new PDVisibleSignDesigner(document,
                      new ByteArrayInputStream(Base64.getDecoder().decode(request.getPdf().getCustomStamp())), 1);
                    PDVisibleSigProperties properties = new PDVisibleSigProperties().visualSignEnabled(true).setPdVisibleSignature(designer);
                    properties.buildSignature();
                    signatureOptions.setVisualSignature(properties.getVisibleSignature());
                    signatureOptions.setPage(0);
                }
                // PDFBox calls this with the bytes the signature covers, which exclude the space
                // reserved for the signature itself. The callback may only throw IOException, so
                // any other failure is wrapped.
                document.addSignature(signature, data -> {
                    try {
                        return this.signCMS(IOUtils.toByteArray(data), pkcsKeyStore, request.getThumbprint(), true);
                    } catch (Exception ex) {
                        throw new IOException(ex.getMessage(), ex);
                    }
                }, signatureOptions);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // Saving happens inside the try block because the SignatureOptions, which hold the
                // visual signature, must stay open until the document has been written.
                document.saveIncremental(output);
                result.setContent(Base64.getEncoder().encodeToString(output.toByteArray()));
            }
            result.setSuccess(true);
        } catch (Exception ex) {
            result.setException(ex);
        }
        return result;
    }

    /**
     * Lists the certificates found in a PDF's signatures, reading inline Base64 when content is
     * present and the file at contentPath otherwise.
     */
    private Result openPdfSignature(CommandMessage commandMessage) {
        Result result = new Result(commandMessage.getRequestId());
        Request request = commandMessage.getRequest();
        try {
            ValidationUtil.assertContent(request);
            PDFSignatureInfo pdfSignatureInfo = new PDFSignatureInfo();
            result.setContent(request.getContent() != null
              ? pdfSignatureInfo.extractCertificates(Base64.getDecoder().decode(request.getContent()))
              : pdfSignatureInfo.extractCertificates(new File(request.getContentPath())));
            result.setSuccess(true);
        } catch (Exception ex) {
            result.setException(ex);
        }
        return result;
    }

    /**
     * Signs each matching element separately with an XML-DSig signature (RSA-SHA256, SHA-256
     * digest). Each signature is inserted right after its element and carries the signer
     * certificate in KeyInfo.
     */
    private Result signXmlElement(CommandMessage commandMessage) {
        Result result = new Result(commandMessage.getRequestId());
        Request request = commandMessage.getRequest();
        try {
            ValidationUtil.assertXML(request);
            byte[] content = this.readContent(request);
            PKCSKeyStore pkcsKeyStore = this.openKeyStore(commandMessage);
            PrivateKey privateKey = pkcsKeyStore.getPrivateKey(request.getThumbprint());

            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // Needed for getElementsByTagNameNS: without namespace awareness, elements have no
            // local name and the wildcard lookup finds nothing.
            documentBuilderFactory.setNamespaceAware(true);
            Document document = documentBuilderFactory.newDocumentBuilder().parse(new ByteArrayInputStream(content));

            XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
            // Defaults to inclusive C14N. The same method serves both as the reference's last
            // transform and as the SignedInfo canonicalization.
            String canonicalization = request.getXml().getCanonicalization() != null ? request.getXml().getCanonicalization() : CanonicalizationMethod.INCLUSIVE;
            // Applied in this order to each referenced element: the enveloped transform, then the
            // chosen canonicalization.
            List<Transform> transforms = Arrays.asList(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
              factory.newTransform(canonicalization, (TransformParameterSpec) null));
            KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
            KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(
              keyInfoFactory.newX509Data(Collections.singletonList(pkcsKeyStore.getCertificate(request.getThumbprint())))));

            for (String name : request.getXml().getElements()) {
                // Matches the local name in any namespace. Every element found is signed, so one
                // name can produce several signatures.
                NodeList nodes = document.getElementsByTagNameNS("*", name);
                for (int i = 0; i < nodes.getLength(); i++) {
                    Element element = (Element) nodes.item(i);
                    // Marks the Id attribute as a DOM ID so that the reference "#value" can be
                    // resolved while signing. An element without an Id attribute makes this call
                    // throw, and the whole command fails.
                    element.setIdAttribute("Id", true);
                    Reference reference = factory.newReference("#" + element.getAttribute("Id"), factory.newDigestMethod(DigestMethod.SHA256, null),
                      transforms, null, null);
                    SignedInfo signedInfo = factory.newSignedInfo(factory.newCanonicalizationMethod(canonicalization, (C14NMethodParameterSpec) null),
                      factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(reference));
                    // The signature goes right after the signed element, in its parent
                    DOMSignContext signContext = new DOMSignContext(privateKey, element.getParentNode());
                    signContext.setNextSibling(element.getNextSibling());
                    factory.newXMLSignature(signedInfo, keyInfo).sign(signContext);
                }
            }

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // An identity transformer writes the whole modified document back out as bytes.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(output));
            result.setContent(Base64.getEncoder().encodeToString(output.toByteArray()));
            result.setSuccess(true);
        } catch (Exception ex) {
            result.setException(ex);
        }
        return result;
    }

    /**
     * On Windows this opens the system certificate import wizard through cryptui; elsewhere it
     * runs the command line held in the client.tool.import system property. A wizard failure or a
     * library load failure is only logged, so success here means the import step was attempted,
     * not that a certificate was added.
     */
    private Result importCertificate(CommandMessage commandMessage) {
        Result result = new Result(commandMessage.getRequestId());
        try {
            if (OSUtils.isWindows()) {
                try {
                    boolean certificateWizard = Cryptui.INSTANCE.CryptUIWizImport(2097152,
                      null,
                      "Assistente para importação de certificado",
                      null,
                      null);
                    if (!certificateWizard) {
                        // GetLastError is read right after the failing call, before another call
                        // can overwrite the thread's last error code.
                        int err = Kernel32.INSTANCE.GetLastError();
                        this.log.debug("Failed to call CryptUIWizImport [LastError = " + err + "]");
                    }
                } catch (Exception ex) {
                    this.log.error("Failed to load cryptui.dll", ex);
                }
            } else {
                Runtime.getRuntime().exec(System.getProperty("client.tool.import"));
            }
            result.setSuccess(true);
        } catch (Exception ex) {
            result.setException(ex);
        }
        return result;
    }

    /**
     * Needs only a thumbprint; unlike the signing commands, it doesn't go through openKeyStore.
     */
    private Result removeCertificate(CommandMessage commandMessage) {
        Result result = new Result(commandMessage.getRequestId());
        try {
            ValidationUtil.assertThumbprint(commandMessage.getRequest());
            PKCSKeyStore pkcsKeyStore = new PKCSKeyStore(commandMessage);
            pkcsKeyStore.removeCertificate(commandMessage.getRequest().getThumbprint());
            result.setSuccess(true);
        } catch (Exception ex) {
            result.setException(ex);
        }
        return result;
    }

    /**
     * The store of the message's certificate when it carries one, else the user's store, where a thumbprint is required.
     */
    private PKCSKeyStore openKeyStore(CommandMessage commandMessage) throws Exception {
        Request request = commandMessage.getRequest();
        ValidationUtil.assertCertificate(request);
        if (request.getCertificate() == null) {
            ValidationUtil.assertThumbprint(request);
        }
        return new PKCSKeyStore(commandMessage);
    }

    /**
     * Inline Base64 content wins when both content and contentPath are set. The file is read whole
     * into memory.
     */
    private byte[] readContent(Request request) throws Exception {
        ValidationUtil.assertContent(request);
        return request.getContent() != null
          ? Base64.getDecoder().decode(request.getContent())
          : Files.readAllBytes(new File(request.getContentPath()).toPath());
    }

    /**
     * CMS (PKCS#7) detached signature with SHA256withRSA, carrying the signer's chain and, when asked, a time stamp of the TSA.
     */
    private byte[] signCMS(byte[] content, PKCSKeyStore pkcsKeyStore, String thumbprint, boolean timeStamp) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        // A single signer: SHA256withRSA with the private key and certificate found by thumbprint.
        // The digest calculator provider supplies the hashes the signer info needs.
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
          .build(new JcaContentSignerBuilder("SHA256withRSA").build(pkcsKeyStore.getPrivateKey(thumbprint)), pkcsKeyStore.getCertificate(thumbprint)));
        // The whole chain is embedded; validateSignature relies on this when it looks up each
        // signer's certificate inside the CMS.
        generator.addCertificates(new JcaCertStore(Arrays.asList(pkcsKeyStore.getCertificateChain(thumbprint))));
        // false means detached: the content isn't encapsulated, so a verifier must supply it, as
        // validateSignature does.
        CMSSignedData signedData = generator.generate(new CMSProcessableByteArray(content), false);
        if (timeStamp) {
            // The generator holds exactly one signer info generator, so the first signer is the
            // only one.
            SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
            // The token stamps the signature value itself, so it can only be requested after
            // signing. It goes in as an unsigned attribute, which leaves the signature valid, and
            // replaceSigners rebuilds the CMS around the updated signer.
            Attribute attribute = new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
              new DERSet(this.getTimeStampToken(signer.getSignature()).toCMSSignedData().toASN1Structure()));
            signer = SignerInformation.replaceUnsignedAttributes(signer, new AttributeTable(attribute));
            signedData = CMSSignedData.replaceSigners(signedData, new SignerInformationStore(signer));
        }
        return signedData.getEncoded();
    }

    /**
     * RFC 3161 time stamp of the signature value, from the TSA of config.properties.
     */
    private TimeStampToken getTimeStampToken(byte[] signature) throws Exception {
        TimeStampRequestGenerator requestGenerator = new TimeStampRequestGenerator();
        // Asks the TSA to include its certificate in the token.
        requestGenerator.setCertReq(true);
        // The request carries the SHA-256 of the signature value and a random nonce, and validate
        // later checks the response against both.
        TimeStampRequest request = requestGenerator.generate(TSPAlgorithms.SHA256, MessageDigest.getInstance("SHA-256").digest(signature),
          BigInteger.valueOf(new SecureRandom().nextLong()));

        Config config = Config.getInstance();
        // The DER-encoded request is sent by HTTP POST to the path / on the TSA host and port read
        // from config.
        HttpURLConnection connection = (HttpURLConnection) URI.create("http://" + config.getTsaHost() + ":" + config.getTsaPort() + "/").toURL().openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/timestamp-query");
        try (OutputStream output = connection.getOutputStream()) {
            output.write(request.getEncoded());
        }
        TimeStampResponse response;
        try (InputStream input = connection.getInputStream()) {
            response = new TimeStampResponse(input);
        }
        // validate throws when the response doesn't match the request, for example a different
        // nonce or message imprint. A rejected request carries no token, which the next check
        // turns into an error with the TSA's status text.
        response.validate(request);
        if (response.getTimeStampToken() == null) {
            throw new Exception("Time stamp not granted: " + response.getStatusString());
        }
        return response.getTimeStampToken();
    }
}
