/*
 * Builds one or more keystores from the request or from the local system, then lists, finds, reads
 * and deletes certificate entries across them. The constructor picks a single source: a PKCS#12
 * given inline as base64 or as a file path in the request, else the Windows user store through the
 * MSCAPI provider, else every file in a folder under the Unix home directory. All lookups go
 * through find, which walks the stores in insertion order and returns the first matching store and
 * alias. The password fixed in the constructor both opens the PKCS#12 data and unlocks private
 * keys.
 */
package br.com.zalleto.webpki;

import br.com.zalleto.webpki.model.CommandMessage;
import br.com.zalleto.webpki.util.CertUtils;
import br.com.zalleto.webpki.util.OSUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PKCSKeyStore {

    /**
     * The constant's name is the keystore type string that load passes to KeyStore.getInstance.
     */
    public enum KeyStoreType {
        PKCS12
    }

    // Each store with the file it was read from, null when it has none
    private final Map<KeyStore, File> keyStores = new LinkedHashMap<>();
    /**
     * Null for the Windows store and empty for the Unix folder files; the request's password, or
     * empty, for a PKCS#12 from the request.
     */
    private final char[] password;

    /**
     * Each branch must assign password before calling load, because load reads this.password to
     * open the PKCS#12 data.
     */
    public PKCSKeyStore(CommandMessage commandMessage) throws Exception {
        br.com.zalleto.webpki.model.Certificate certificate = commandMessage.getRequest().getCertificate();
        if (certificate != null && (certificate.getContent() != null || certificate.getPath() != null)) {
            this.password = certificate.getPassword() != null ? certificate.getPassword().toCharArray() : new char[0];
            // When the request has both content and path, content wins and the path is ignored.
            byte[] pkcs12 = certificate.getContent() != null
              ? Base64.getDecoder().decode(certificate.getContent())
              : Files.readAllBytes(new File(certificate.getPath()).toPath());
            this.keyStores.put(this.load(pkcs12), null);
        } else if (OSUtils.isWindows()) {
            this.password = null;
            KeyStore keyStore = KeyStore.getInstance(Constants.KeyStore.WINDOWS_USER, Constants.KeyStore.WINDOWS_MSCAPI_PROVIDER);
            // The Windows store is loaded with no stream and no password.
            keyStore.load(null, null);
            this.keyStores.put(keyStore, null);
        } else {
            this.password = new char[0];
            // listFiles gives null when the folder is missing or unreadable, which leaves no
            // stores, so later lookups throw "Certificate not found". Every regular file is parsed
            // as PKCS#12, so any other file in the folder makes the constructor throw.
            File[] files = new File(Constants.Unix.HOME_DIRECTORY, Constants.Unix.PFX_DIRECTORY).listFiles(File::isFile);
            for (File file : files != null ? files : new File[0]) {
                this.keyStores.put(this.load(Files.readAllBytes(file.toPath())), file);
            }
        }
    }

    /**
     * Lists certificate-only entries as well as key entries; an alias whose certificate is not
     * X.509 is skipped.
     */
    public List<br.com.zalleto.webpki.model.Certificate> getCertificates() throws Exception {
        List<br.com.zalleto.webpki.model.Certificate> certificates = new ArrayList<>();
        for (KeyStore keyStore : this.keyStores.keySet()) {
            for (String alias : Collections.list(keyStore.aliases())) {
                Certificate certificate = keyStore.getCertificate(alias);
                if (certificate instanceof X509Certificate) {
                    certificates.add(new br.com.zalleto.webpki.model.Certificate(alias, certificate.getEncoded()));
                }
            }
        }
        return certificates;
    }

    /**
     * The certificate with this thumbprint or, when the thumbprint is null, of the first key entry.
     */
    public X509Certificate getCertificate(String thumbprint) throws Exception {
        Map.Entry<KeyStore, String> entry = this.find(thumbprint);
        // With a null thumbprint, find picks the first key entry, so this is the certificate
        // paired with that key.
        return (X509Certificate) entry.getKey().getCertificate(entry.getValue());
    }

    public PrivateKey getPrivateKey(String thumbprint) throws Exception {
        Map.Entry<KeyStore, String> entry = this.find(thumbprint);
        // Unlocks with the constructor's password, which is null for the Windows store.
        return (PrivateKey) entry.getKey().getKey(entry.getValue(), this.password);
    }

    public Certificate[] getCertificateChain(String thumbprint) throws Exception {
        Map.Entry<KeyStore, String> entry = this.find(thumbprint);
        return entry.getKey().getCertificateChain(entry.getValue());
    }

    public void removeCertificate(String thumbprint) throws Exception {
        Map.Entry<KeyStore, String> entry = this.find(thumbprint);
        // A store read from a Unix folder file is removed by deleting the whole file, with all its
        // entries. Other stores lose only the alias in the loaded KeyStore object, and this class
        // never writes a PKCS#12 back to disk.
        File file = this.keyStores.get(entry.getKey());
        if (file != null) {
            Files.delete(file.toPath());
        } else {
            entry.getKey().deleteEntry(entry.getValue());
        }
    }

    /**
     * A null thumbprint selects the first key entry in any store. Otherwise the thumbprint is
     * compared case-insensitively with CertUtils.getThumbprint of each X.509 entry, so "AB12"
     * matches "ab12". When nothing matches it throws, and the message for a null thumbprint ends
     * in "null".
     */
    private Map.Entry<KeyStore, String> find(String thumbprint) throws Exception {
        for (KeyStore keyStore : this.keyStores.keySet()) {
            for (String alias : Collections.list(keyStore.aliases())) {
                Certificate certificate = keyStore.getCertificate(alias);
                if (thumbprint == null ? keyStore.isKeyEntry(alias)
                  : certificate instanceof X509Certificate && thumbprint.equalsIgnoreCase(CertUtils.getThumbprint((X509Certificate) certificate))) {
                    return Map.entry(keyStore, alias);
                }
            }
        }
        throw new Exception("Certificate not found: " + thumbprint);
    }

    private KeyStore load(byte[] pkcs12) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStoreType.PKCS12.name());
        keyStore.load(new ByteArrayInputStream(pkcs12), this.password);
        return keyStore;
    }
}
