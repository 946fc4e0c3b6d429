/*
 * Uses the Windows CryptoAPI through JNA to let the user pick a certificate from the current
 * user's "MY" system store in the native selection dialog, and returns its alias and DER bytes.
 * When the chosen certificate has no friendly name, its CN is derived through CertUtils and
 * written back as that property, so later reads find it. The store handle and the certificate
 * context are released in a finally block.
 */
package br.com.zalleto.webpki.util;

import br.com.zalleto.webpki.jna.Cryptui;
import br.com.zalleto.webpki.model.Certificate;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.Crypt32;
import com.sun.jna.platform.win32.WinCrypt;
import com.sun.jna.ptr.IntByReference;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

public final class WinApiUtil {

    private WinApiUtil() {
    }

    /**
     * Returns null when the dialog returns no certificate context.
     */
    public static Certificate chooseCertificate() throws Exception {
        Crypt32 crypt32 = Crypt32.INSTANCE;
        WinCrypt.HCERTSTORE hcertstore = null;
        WinCrypt.CERT_CONTEXT.ByReference certContext = null;
        Certificate certificate = null;
        try {
            hcertstore = crypt32.CertOpenSystemStore(null, "MY");

            // 2 = dialog flags passed to the certificate selection dialog
            certContext = Cryptui.INSTANCE.CryptUIDlgSelectCertificateFromStore(hcertstore, null, null, null, 2, 0, null);

            if (certContext != null) {

                String alias = getCertificateFriendlyName(certContext);
                if (alias == null) {
                    // Copies cbCertEncoded bytes of DER data out of native memory so the
                    // certificate can be parsed in Java.
                    X509Certificate x509Certificate = CertUtils.getFromEncoded(certContext.pbCertEncoded.getByteArray(0, certContext.cbCertEncoded));
                    alias = CertUtils.getRdn(x509Certificate.getSubjectX500Principal().getName(), "CN");
                    setCertificateFriendlyName(certContext, alias);
                }

                certificate = new Certificate(alias, certContext.pbCertEncoded.getByteArray(0, certContext.cbCertEncoded));
            }
        } finally {
            // Releases the selected context and closes the store whether selection succeeded, was
            // cancelled or threw.
            crypt32.CertFreeCertificateContext(certContext);
            crypt32.CertCloseStore(hcertstore, 0);
        }

        return certificate;
    }

    /**
     * Calls the API twice: the first call, with a null buffer, only reports the property length,
     * and the second fills a buffer of that size. The result is null when the length stays 0,
     * meaning the certificate has no friendly name. The w32.ascii system property switches between
     * single-byte and wide-character reading.
     */
    public static String getCertificateFriendlyName(WinCrypt.CERT_CONTEXT certContext) {
        String alias = null;
        final br.com.zalleto.webpki.jna.Crypt32 crypt32Local = br.com.zalleto.webpki.jna.Crypt32.INSTANCE;
        final IntByReference propertyLength = new IntByReference();
        // 11 = CERT_FRIENDLY_NAME_PROP_ID
        crypt32Local.CertGetCertificateContextProperty(certContext, 11, null, propertyLength);
        if (propertyLength.getValue() > 0) {
            final int charToBytes = (Boolean.getBoolean("w32.ascii")) ? 1 : Native.WCHAR_SIZE;
            Memory mem = new Memory(propertyLength.getValue() * charToBytes);
            crypt32Local.CertGetCertificateContextProperty(certContext, 11, mem, propertyLength);
            alias = (Boolean.getBoolean("w32.ascii")) ? mem.getString(0) : mem.getWideString(0);
            // Limits the string to the reported length divided by the character width; for
            // example, a length of 10 with 2-byte characters keeps at most 5 characters.
            if (alias.length() > propertyLength.getValue() / charToBytes) {
                alias = alias.substring(0, propertyLength.getValue() / charToBytes);
            }
        }
        return alias;
    }

    public static void setCertificateFriendlyName(WinCrypt.CERT_CONTEXT certContext, String alias) {
        final br.com.zalleto.webpki.jna.Crypt32 crypt32Local = br.com.zalleto.webpki.jna.Crypt32.INSTANCE;
        if (alias != null) {

            // The alias is stored as UTF-16LE bytes, the wide-character form the getter reads when
            // w32.ascii is not set.
            WinCrypt.DATA_BLOB pvData = new WinCrypt.DATA_BLOB(alias.getBytes(StandardCharsets.UTF_16LE));

            // 11 = CERT_FRIENDLY_NAME_PROP_ID
            crypt32Local.CertSetCertificateContextProperty(certContext, 11, 0, pvData);
        } else {
            // A null alias passes no data for property 11.
            crypt32Local.CertSetCertificateContextProperty(certContext, 11, 0, null);
        }
    }
}
