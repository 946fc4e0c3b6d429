/*
 * String constants grouped by area: the PDF viewer title, the per-user data directory under the
 * home folder on Unix with its subfolder names, the Windows key store and provider names, and the
 * configuration keys that Config reads.
 */
package br.com.zalleto.webpki;

public interface Constants {

    interface PDFViewer {
        String TITLE = "Contoso PDF Viewer";
    }

    interface Unix {
        String HOME_DIRECTORY = System.getProperty("user.home") + "/.contoso/webpki";
        String CRT_DIRECTORY = "crt";
        String PFX_DIRECTORY = "pfx";
        String TOKENS_DIRECTORY = "tokens";
    }

    interface KeyStore {
        String WINDOWS_USER = "Windows-MY";
        String WINDOWS_ROOT = "Windows-ROOT";
        String WINDOWS_MSCAPI_PROVIDER = "SunMSCAPI";
    }

    interface Config {
        String TSA_HOST = "tsa.host";
        String TSA_PORT = "tsa.port";
    }
}
