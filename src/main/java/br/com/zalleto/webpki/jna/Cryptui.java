/*
 * JNA binding to the Windows cryptui library, with the certificate import wizard and the dialog
 * for picking a certificate from a store. Both calls show Windows UI and take an optional parent
 * window.
 */
package br.com.zalleto.webpki.jna;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinCrypt;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

public interface Cryptui extends StdCallLibrary {

    Cryptui INSTANCE = Native.load("cryptui", Cryptui.class, W32APIOptions.UNICODE_OPTIONS);

    boolean CryptUIWizImport(int dwFlags, WinDef.HWND hwndParent, String pwszWizardTitle, Pointer pImportSrc, WinCrypt.HCERTSTORE hDestCertStore);

    /**
     * The Windows function returns NULL when no certificate is chosen, for example when the user
     * cancels, so callers must check the result for null.
     */
    WinCrypt.CERT_CONTEXT.ByReference CryptUIDlgSelectCertificateFromStore(WinCrypt.HCERTSTORE hCertStore, WinDef.HWND hwnd, String pwszTitle,
      String pwszDisplayString, int dwDontUseColumn, int dwFlags, Pointer pvReserved);
}
