/*
 * Runs the program for the tests and prepares their key material. send runs Application inside
 * this JVM over in-memory framed streams, while run starts a separate JVM and returns its raw
 * stdout. The other helpers turn the program's Base64 PKCS#12 answer into a KeyStore and fill or
 * empty the STORE directory that the store commands read.
 */
package br.com.zalleto.webpki;

import br.com.zalleto.webpki.util.CertUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * Starts the program as the browser and the terminal do, with the tests' own user.home. Messages use ' for ".
 */
final class Host {

    /**
     * The directory of PKCS#12 files: storeCertificate writes here and clearStore empties it.
     */
    static final File STORE = new File(Constants.Unix.HOME_DIRECTORY, Constants.Unix.PFX_DIRECTORY);

    private Host() {
    }

    static List<JsonObject> send(String... messages) throws Exception {
        ByteArrayOutputStream input = new ByteArrayOutputStream();
        for (String message : messages) {
            byte[] bytes = message.replace('\'', '"').getBytes(StandardCharsets.UTF_8);
            // Each frame is its UTF-8 byte count as a little-endian int, then the bytes; for
            // example, a 10-byte message starts 0A 00 00 00.
            input.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(bytes.length).array());
            input.write(bytes);
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream stdin = System.in;
        PrintStream stdout = System.out;
        try {
            // Replies are read as soon as the constructor returns, so by then it must have handled
            // every frame; System.in and System.out are restored even if it throws.
            new Application(new ByteArrayInputStream(input.toByteArray()), new PrintStream(output));
        } finally {
            System.setIn(stdin);
            System.setOut(stdout);
        }
        List<JsonObject> results = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(output.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            // A reply frame shorter than its length prefix makes get throw
            // BufferUnderflowException.
            byte[] result = new byte[buffer.getInt()];
            buffer.get(result);
            results.add(JsonParser.parseString(new String(result, StandardCharsets.UTF_8)).getAsJsonObject());
        }
        return results;
    }

    static String run(String input, String... args) throws Exception {
        // The child uses this JVM's java binary, class path and user.home, so it sees the same
        // store as in-process runs.
        List<String> command = new ArrayList<>(Arrays.asList(java(), "-Duser.home=" + System.getProperty("user.home"),
          "-cp", System.getProperty("java.class.path"), Application.class.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        process.getOutputStream().write(input.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        // Closing stdin gives the child end of input; readAllBytes returns once the child closes
        // stdout, and stderr goes straight to the test console.
        process.getOutputStream().close();
        return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    static Process startTsa() throws Exception {
        Process process = new ProcessBuilder(java(), "-cp", System.getProperty("java.class.path"), "stubs/TsaServer.java")
          .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the stub prints its first line; signWithTsa in PdfTest signs only after
        // this returns.
        new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
        return process;
    }

    static KeyStore generateKeyPair(String rdn, String password) throws Exception {
        JsonObject result = send("{'command': 'generateKeyPair', 'request': {'certificate': {'keyPair': {'algorithm': 'SHA256withRSA', "
          + "'size': 2048, 'rdn': '" + rdn + "', 'password': '" + password + "', 'expires': 1}}}}").get(0);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new ByteArrayInputStream(Base64.getDecoder().decode(result.get("content").getAsString())), password.toCharArray());
        return keyStore;
    }

    static String pkcs12(KeyStore keyStore, String password) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        keyStore.store(output, password.toCharArray());
        return Base64.getEncoder().encodeToString(output.toByteArray());
    }

    static X509Certificate certificate(KeyStore keyStore) throws Exception {
        return (X509Certificate) keyStore.getCertificate(keyStore.aliases().nextElement());
    }

    static String storeCertificate(String commonName) throws Exception {
        KeyStore keyStore = generateKeyPair("CN=" + commonName, "");
        STORE.mkdirs();
        // The file is named after the common name, so two calls with the same name write the same
        // file.
        Files.write(new File(STORE, commonName + ".p12").toPath(), Base64.getDecoder().decode(pkcs12(keyStore, "")));
        return CertUtils.getThumbprint(certificate(keyStore));
    }

    static void clearStore() throws Exception {
        File[] files = STORE.listFiles();
        // listFiles gives null when the directory does not exist yet, and that case counts as
        // empty; only direct entries are deleted, and Files.delete throws on a subdirectory that
        // is not empty.
        for (File file : files != null ? files : new File[0]) {
            Files.delete(file.toPath());
        }
    }

    private static String java() {
        return Path.of(System.getProperty("java.home"), "bin", "java").toString();
    }
}
