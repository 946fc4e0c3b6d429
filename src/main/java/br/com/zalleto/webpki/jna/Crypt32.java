/*
 * JNA binding to the Windows crypt32 library for reading and setting properties on a certificate
 * context. UNICODE_OPTIONS maps Java Strings to the wide-character forms of the functions.
 */
package br.com.zalleto.webpki.jna;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinCrypt;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

public interface Crypt32 extends StdCallLibrary {

    Crypt32 INSTANCE = Native.load("crypt32", Crypt32.class, W32APIOptions.UNICODE_OPTIONS);

    /**
     * In the usual Win32 pattern, a first call with a null pvData returns the needed size in
     * pcbData, and a second call fills a buffer of that size.
     */
    boolean CertGetCertificateContextProperty(WinCrypt.CERT_CONTEXT pCertContext, int dwPropId, Pointer pvData, IntByReference pcbData);

    boolean CertSetCertificateContextProperty(WinCrypt.CERT_CONTEXT pCertContext, int dwPropId, int dwFlags, WinCrypt.DATA_BLOB pvData);
}
