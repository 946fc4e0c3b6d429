/*
 * Reads every signature dictionary of a PDF with PDFBox and builds one PDFResult per signature,
 * holding its descriptive fields, its filter and sub-filter, and the signer certificate both as a
 * model object and as Base64 DER. The two public overloads load the document and pass it to the
 * private method together with the raw bytes, which PDFBox needs to cut out the signed byte
 * ranges. The sub-filter decides where the certificate comes from: CMS data for the PKCS7 and
 * CAdES types, the /Cert entry for rsa_sha1, or the raw Contents for RFC3161. A signature with no
 * sub-filter or an unknown one aborts the whole call with IOException, so no partial list is
 * returned.
 */
package br.com.zalleto.webpki.util.pdf;

import br.com.zalleto.webpki.model.PDFResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.util.Store;

public final class PDFSignatureInfo {

    /**
     * The file is read twice: once by PDFBox to parse it and once in full to supply the bytes for
     * the signed ranges. The document is closed when the call ends.
     */
    public List<PDFResult> extractCertificates(File pdf) throws Exception {
        try (PDDocument document = PDDocument.load(pdf)) {
            return extractCertificates(document, Files.readAllBytes(pdf.toPath()));
        }
    }

    public List<PDFResult> extractCertificates(byte[] pdf) throws Exception {
        try (PDDocument document = PDDocument.load(pdf)) {
            return extractCertificates(document, pdf);
        }
    }

    private List<PDFResult> extractCertificates(PDDocument document, byte[] pdf) throws Exception {

        List<PDFResult> signatures = new ArrayList<>();

        for (PDSignature sig : document.getSignatureDictionaries()) {

            COSDictionary sigDictionary = sig.getCOSObject();
            // The cast assumes /Contents is a string; getBytes gives its decoded signature bytes.
            COSString contents = (COSString) sigDictionary.getDictionaryObject(COSName.CONTENTS);

            byte[] buf;

            try (ByteArrayInputStream pdfStream = new ByteArrayInputStream(pdf)) {
                // getSignedContent joins the parts of the file named by /ByteRange. A new stream
                // is made for each signature because reading consumes it.
                buf = sig.getSignedContent(pdfStream);
            }

            String subFilter = sig.getSubFilter();
            if (subFilter != null) {

                PDFResult pdfResult = new PDFResult();

                pdfResult.setName(sig.getName());
                pdfResult.setReason(sig.getReason());
                pdfResult.setContactInfo(sig.getContactInfo());
                pdfResult.setLocation(sig.getLocation());

                pdfResult.setFilter(sig.getFilter());
                pdfResult.setSubFilter(subFilter);

                switch (subFilter) {
                    case "adbe.pkcs7.sha1": {
                        CertificateFactory factory = CertificateFactory.getInstance("X.509");
                        ByteArrayInputStream certStream = new ByteArrayInputStream(contents.getBytes());
                        factory.generateCertificates(certStream);

                        // SHA1 digest of the signed content
                        byte[] hash = MessageDigest.getInstance("SHA1").digest(buf);
                        // For this sub-filter the CMS content is the SHA-1 digest of the signed
                        // bytes rather than the bytes themselves, so the digest is passed in as
                        // the content.
                        verifyPKCS7(hash, contents, pdfResult);

                        break;
                    }

                    case "adbe.pkcs7.detached":
                    case "ETSI.CAdES.detached":
                        // In detached signatures the CMS does not carry the signed data, so the
                        // signed bytes taken from the file are attached as the content.
                        verifyPKCS7(buf, contents, pdfResult);
                        break;

                    case "adbe.x509.rsa_sha1": {
                        // Certificate (chain) in /Cert; the first certificate is used
                        COSString certString = (COSString) sigDictionary.getDictionaryObject(COSName.CERT);
                        if (certString == null) {
                            throw new IllegalStateException("The /Cert certificate string is missing in the pdfResult dictionary");
                        }

                        CertificateFactory factory = CertificateFactory.getInstance("X.509");
                        ByteArrayInputStream certStream = new ByteArrayInputStream(certString.getBytes());

                        Collection<? extends Certificate> certs = factory.generateCertificates(certStream);
                        // Only the first certificate in /Cert is used; an empty collection throws
                        // NoSuchElementException.
                        X509Certificate cert = (X509Certificate) certs.iterator().next();

                        pdfResult.setCertificate(new br.com.zalleto.webpki.model.Certificate(cert));
                        pdfResult.setCertificateEncoded(Base64.getEncoder().encodeToString(cert.getEncoded()));

                        break;
                    }

                    case "ETSI.RFC3161":

                        // the signature contains a timestamp
                        verifyETSIdotRFC3161(buf, contents, pdfResult);

                        break;

                    default:
                        throw new IOException("Unknown certificate type: " + subFilter);
                }

                // A result is added only after its case has filled in the certificate; any
                // exception before this point discards the whole list.
                signatures.add(pdfResult);

            } else {
                throw new IOException("Missing subfilter for cert dictionary");
            }
        }

        return signatures;

    }

    /**
     * Reads the signer certificate without checking the signature value. It builds CMSSignedData
     * from the given content and the Contents bytes, takes the first signer, and uses the first
     * certificate in the embedded store whose identifier matches that signer's SID. An empty
     * signer list or no match throws NoSuchElementException.
     */
    private void verifyPKCS7(byte[] byteArray, COSString contents, PDFResult pdfResult) throws Exception {
        CMSProcessable signedContent = new CMSProcessableByteArray(byteArray);
        CMSSignedData signedData = new CMSSignedData(signedContent, contents.getBytes());

        Store certificatesStore = signedData.getCertificates();
        Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();
        SignerInformation signerInformation = signers.iterator().next();
        Collection matches = certificatesStore.getMatches(signerInformation.getSID());

        X509CertificateHolder certificateHolder = (X509CertificateHolder) matches.iterator().next();

        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(certificateHolder);

        pdfResult.setCertificate(new br.com.zalleto.webpki.model.Certificate(certificate));
        pdfResult.setCertificateEncoded(Base64.getEncoder().encodeToString(certificate.getEncoded()));
    }

    /**
     * Parses the Contents bytes with the X.509 factory and keeps the first certificate found,
     * storing it the same way verifyPKCS7 does.
     */
    private void verifyETSIdotRFC3161(byte[] buf, COSString contents, PDFResult pdfResult) throws Exception {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        ByteArrayInputStream certStream = new ByteArrayInputStream(contents.getBytes());

        Collection<? extends Certificate> certs = factory.generateCertificates(certStream);
        X509Certificate certificate = (X509Certificate) certs.iterator().next();

        pdfResult.setCertificate(new br.com.zalleto.webpki.model.Certificate(certificate));
        pdfResult.setCertificateEncoded(Base64.getEncoder().encodeToString(certificate.getEncoded()));
    }

}
