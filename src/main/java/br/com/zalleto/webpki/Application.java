/*
 * Runs the signing client either once from command-line options or as a message loop over standard
 * input and output. In the loop modes a reader thread frames each request: a 4-byte little-endian
 * length prefix in binary mode, or one line in text mode. A computation thread then parses the
 * JSON into a CommandMessage and hands it to CommandExecutor, and the result goes back as JSON
 * framed the same way. The main thread only waits on the shared interrupt flag, which the observer
 * sets when input ends or fails. Parameter mode builds one CommandMessage from the options, runs
 * it and exits.
 */
package br.com.zalleto.webpki;

import br.com.zalleto.webpki.model.CommandMessage;
import br.com.zalleto.webpki.model.CommandType;
import br.com.zalleto.webpki.model.CommandTypeSerializer;
import br.com.zalleto.webpki.model.Result;
import br.com.zalleto.webpki.util.LogUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;

import rx.Observable;
import rx.Observer;
import rx.observables.ConnectableObservable;
import rx.schedulers.Schedulers;

public class Application {

    /**
     * Commands accepted by --cmd in parameter mode. CommandExecutor also handles importing and
     * removing certificates, but those are not in this list and so are refused from the command
     * line.
     */
    private static final List<String> COMMAND_LINE_AVAILABLE = new ArrayList<>(Arrays.asList(CommandType.CHOOSE_CERTIFICATE.getCommandString(),
      CommandType.GENERATE_KEY_PAIR.getCommandString(),
      CommandType.LIST_CERTIFICATES.getCommandString(),
      CommandType.OPEN_PDF_SIGNATURE.getCommandString(),
      CommandType.READ_CERTIFICATE.getCommandString(),
      CommandType.SIGN_DATA.getCommandString(),
      CommandType.SIGN_PDF.getCommandString(),
      CommandType.SIGN_XML_ELEMENT.getCommandString(),
      CommandType.VALIDATE_SIGNATURE.getCommandString()));

    /**
     * Not final, because processMessage replaces it with a logger chosen by each message's debug
     * flag; later log lines follow the last message received.
     */
    private Logger log;

    /**
     * Shared by request parsing and result writing, so both directions use the same CommandType
     * mapping and date pattern.
     */
    private final Gson serializer;
    /**
     * Set by the observer when the input stream completes or fails; startPiped polls it to know
     * when to return.
     */
    private final AtomicBoolean interrupt = new AtomicBoolean(false);

    /**
     * Framing of input and output, binary unless --mode says otherwise. sendMessage also reads it
     * in parameter mode, where anything but BINARY means a line of text.
     */
    private Mode mode = Mode.BINARY;
    private Options options;
    private CommandLine commandLine;
    /**
     * Created on the first text-mode read and then kept, since a new BufferedReader per call would
     * lose bytes the previous one had already buffered.
     */
    private BufferedReader reader;

    /**
     * Shared setup for both public constructors. Gson uses CommandTypeSerializer for CommandType
     * values. HTML escaping is off, so characters such as < and & appear literally in the JSON.
     * Dates use a pattern with a numeric zone offset.
     */
    public Application() {
        log = LogUtils.getInstance().getLogger();
        serializer = new GsonBuilder()
          .registerTypeAdapter(CommandType.class, new CommandTypeSerializer())
          .disableHtmlEscaping()
          .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
          .create();
    }

    /**
     * Replaces the process-wide System.in and System.out before calling startPiped, because
     * getObservable reads System.in and sendMessage writes System.out. The constructor blocks
     * until that input ends, and it keeps the default binary framing.
     */
    public Application(InputStream inputStream, PrintStream printStream) {
        this();
        System.setIn(inputStream);
        System.setOut(printStream);
        startPiped(this);
    }

    /**
     * On a parse error the usage text is printed and printUsage exits the process, so main is
     * never reached with a null commandLine from this path.
     */
    public Application(String[] args) {
        this();
        try {
            this.initializeOptions();
            this.commandLine = new DefaultParser().parse(this.options, args);
        } catch (ParseException pex) {
            this.log.error("Unexpected command", pex);
            printUsage(pex.getMessage());
        }
    }

    /**
     * Help is handled first and exits. Otherwise the mode option picks either the loop or a single
     * run, and once that returns the process exits with status 0.
     */
    public static void main(String[] args) {
        Application app = new Application(args);

        if (app.commandLine.hasOption(CommandLineOption.HELP.shortOpt) || app.commandLine.hasOption(CommandLineOption.HELP.longOpt)) {
            app.printUsage();
        }

        if (app.commandLine.hasOption(CommandLineOption.MODE.shortOpt) || app.commandLine.hasOption(CommandLineOption.MODE.longOpt)) {
            // The short key finds the value whether it was given as -m or --mode, since both name
            // the same option; for example, --mode text gives TEXT.
            app.mode = Mode.parse(app.commandLine.getOptionValue(CommandLineOption.MODE.shortOpt, Mode.BINARY.command));
        }

        if (Mode.PARAMETER.equals(app.mode)) {
            startCLI(app);
        } else {
            startPiped(app);
        }

        System.exit(0);
    }

    private static void startPiped(final Application app) {
        ConnectableObservable<String> observable = app.getObservable();

        // Errors are delayed so that the messages read before the end of input are answered first
        observable.observeOn(Schedulers.computation(), true).subscribe(new Observer<String>() {
            @Override
            public void onNext(String content) {
                app.processMessage(content);
            }

            @Override
            public void onCompleted() {
                app.interrupt.set(true);
            }

            @Override
            public void onError(Throwable throwable) {
                app.interrupt.set(true);
            }
        });

        // Only now does the reader loop start on an I/O thread. The subscription above is already
        // attached to the published source, so the first message read reaches it.
        observable.connect();

        // Polled once a second, so the method returns up to a second after the last result is
        // written. Interrupting the waiting thread also ends the wait.
        while (!app.interrupt.get()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                break;
            }
        }
    }

    /**
     * An unknown --cmd value prints usage with the allowed list and exits; a missing --cmd passes
     * null to CommandType.parse. Every other option is copied into the builder as given, or null
     * when absent. The single result is written with text framing, because mode is PARAMETER
     * whenever this runs.
     */
    private static void startCLI(final Application app) {
        String command = null;
        if (app.commandLine.hasOption(CommandLineOption.COMMAND.longOpt)) {
            command = app.commandLine.getOptionValue(CommandLineOption.COMMAND.longOpt);
            if (!COMMAND_LINE_AVAILABLE.contains(command)) {
                app.printUsage("Comandos disponíveis por linha de comando " + COMMAND_LINE_AVAILABLE.toString());
            }
        }

        List<String> elements = null;
        if (app.commandLine.hasOption(CommandLineOption.ELEMENTS.longOpt)) {
            // Without --elements the list stays null; otherwise it holds every value the parser
            // collected for that option.
            elements = Arrays.asList(app.commandLine.getOptionValues(CommandLineOption.ELEMENTS.longOpt));
        }

        String certificateContent = app.commandLine.getOptionValue(CommandLineOption.CERTIFICATE.longOpt);
        String certificatePath = app.commandLine.getOptionValue(CommandLineOption.CERTIFICATE_PATH.longOpt);
        String certificatePassword = app.commandLine.getOptionValue(CommandLineOption.CERTIFICATE_PASSWORD.longOpt);

        String keyPairAlgorithm = app.commandLine.getOptionValue(CommandLineOption.KEYPAIR_ALGORITHM.longOpt);
        String keyPairSize = app.commandLine.getOptionValue(CommandLineOption.KEYPAIR_SIZE.longOpt);
        String keyPairRDN = app.commandLine.getOptionValue(CommandLineOption.KEYPAIR_RDN.longOpt);
        String keyPairPassword = app.commandLine.getOptionValue(CommandLineOption.KEYPAIR_PASSWORD.longOpt);
        String keyPairExpire = app.commandLine.getOptionValue(CommandLineOption.KEYPAIR_EXPIRES.longOpt);

        CommandMessage commandMessage = new CommandMessage.Builder()
          .withCommand(CommandType.parse(command))
          .withCertificate(certificateContent, certificatePath, certificatePassword)
          .withKeyPair(keyPairAlgorithm, keyPairSize, keyPairRDN, keyPairPassword, keyPairExpire)
          .withContent(app.commandLine.getOptionValue(CommandLineOption.CONTENT.longOpt))
          .withContentPath(app.commandLine.getOptionValue(CommandLineOption.PATH.longOpt))
          .withThumbprint(app.commandLine.getOptionValue(CommandLineOption.THUMBPRINT.longOpt))
          .withSignature(app.commandLine.getOptionValue(CommandLineOption.SIGNATURE.longOpt))
          .withXmlElements(elements)
          .withXmlCanonicalization(app.commandLine.getOptionValue(CommandLineOption.CANONICALIZATION.longOpt))
          .withDebug(app.commandLine.hasOption(CommandLineOption.VERBOSE.shortOpt) || app.commandLine.hasOption(CommandLineOption.VERBOSE.longOpt))
          .build();

        app.processMessage(commandMessage);
    }

    /**
     * Only malformed JSON is handled here. It is answered with a failed Result that has no request
     * id, since none could be read. The logger is switched before the raw request is logged, so
     * that debug line obeys the message's own flag.
     */
    private void processMessage(String content) {
        try {
            CommandMessage commandMessage = this.serializer.fromJson(content, CommandMessage.class);
            this.log = LogUtils.getInstance(commandMessage.isDebug()).getLogger();

            this.log.debug("Received command {}", content);

            this.processMessage(commandMessage);
        } catch (JsonSyntaxException ex) {
            this.log.error("Interaction unexpected error", ex);
            try {
                Result result = new Result(null, false);
                result.setException(ex.getMessage());
                this.sendMessage(result);
            } catch (IOException ioex) {
                // Ignore it
            }
        }
    }

    /**
     * Also the entry point for parameter mode. The IOException caught can only come from
     * sendMessage writing to standard output. The error report then goes through the same stream,
     * and its own failure is ignored.
     */
    private void processMessage(CommandMessage commandMessage) {
        try {
            this.log = LogUtils.getInstance(commandMessage.isDebug()).getLogger();
            CommandExecutor commandExecutor = new CommandExecutor();
            this.sendMessage(commandExecutor.execute(commandMessage));
        } catch (IOException ex) {
            this.log.error("Interaction unexpected error", ex);
            try {
                Result result = new Result(null, false);
                result.setException(ex.getMessage());
                this.sendMessage(result);
            } catch (IOException ioex) {
                // Ignore it
            }
        }
    }

    /**
     * Reads one request. In binary mode the length prefix gives the number of UTF-8 bytes to
     * collect; for example, bytes 05 00 00 00 mean 5. A zero length ends the session the same way
     * end of input does in text mode: an InterruptedIOException that getObservable turns into the
     * end of the stream.
     */
    private String readMessage(InputStream inputStream) throws IOException {
        if (this.mode.equals(Mode.BINARY)) {
            // Binary messages are prefixed by their length as a 4-byte little-endian integer
            byte[] messageBytes = new byte[4];
            inputStream.read(messageBytes);
            int size = getInt(messageBytes);
            if (size == 0) {
                throw new InterruptedIOException("Comunication interrupted");
            }
            // A length of 2^31 or more has the sign bit set and comes out negative from getInt.
            // For example, FF FF FF FF gives -1 and is reported as 4294967295.
            if (size < 0) {
                throw new IOException("Invalid message length " + Integer.toUnsignedString(size));
            }
            // The buffer starts at no more than 8 KiB and grows as chunks arrive, instead of
            // allocating the announced size up front. Reading stops early at end of stream and
            // returns the bytes that arrived.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(size, 8192));
            byte[] chunk = new byte[8192];
            int remaining = size;
            while (remaining > 0) {
                int read = inputStream.read(chunk, 0, Math.min(chunk.length, remaining));
                if (read < 0) {
                    break;
                }
                buffer.write(chunk, 0, read);
                remaining -= read;
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
        if (this.reader == null) {
            this.reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        }
        String line = this.reader.readLine();
        if (line == null) {
            throw new InterruptedIOException("Comunication interrupted");
        }
        return line;
    }

    /**
     * Binary framing puts the byte count of the UTF-8 JSON in front, not the character count, so a
     * result containing é is one byte longer than its string length. Text framing ends the compact
     * JSON with a line separator. Gson escapes newlines inside strings, so each result stays on
     * one line.
     */
    private void sendMessage(Result result) throws IOException {
        String message = this.serializer.toJson(result);
        if (this.mode.equals(Mode.BINARY)) {
            System.out.write(getBytes(message.getBytes(StandardCharsets.UTF_8).length));
        }
        System.out.write(message.getBytes(StandardCharsets.UTF_8));
        if (!this.mode.equals(Mode.BINARY)) {
            System.out.println();
        }
        System.out.flush();
        this.log.debug("Result {}", message);
    }

    /**
     * Little-endian decode. Each byte is masked after shifting because Java bytes are signed, so
     * 0x80 in bytes[0] adds 128 instead of sign-extending to -128. Example: 10 01 00 00 gives
     * 0x110 = 272.
     */
    private int getInt(byte[] bytes) {
        return bytes[3] << 24 & 0xFF000000
          | bytes[2] << 16 & 0x00FF0000
          | bytes[1] << 8 & 0x0000FF00
          | bytes[0] << 0 & 0x000000FF;
    }

    /**
     * Inverse of getInt, least significant byte first: 272 becomes 10 01 00 00.
     */
    private byte[] getBytes(int length) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (length & 0xFF);
        bytes[1] = (byte) ((length >> 8) & 0xFF);
        bytes[2] = (byte) ((length >> 16) & 0xFF);
        bytes[3] = (byte) ((length >> 24) & 0xFF);
        return bytes;
    }

    /**
     * A source that loops on readMessage and emits each message until a read throws. subscribeOn
     * runs the loop on an I/O thread, and publish lets startPiped attach before reading begins.
     * Any IOException, including the end-of-input InterruptedIOException, is passed on as onError,
     * which the observer treats as the end.
     */
    private ConnectableObservable<String> getObservable() {
        return Observable.<String>unsafeCreate(subscriber -> {
            subscriber.onStart();
            while (true) {
                try {
                    String content = this.readMessage(System.in);
                    subscriber.onNext(content);
                } catch (IOException ioex) {
                    subscriber.onError(ioex);
                    subscriber.onCompleted();
                    break;
                }
            }
        }).subscribeOn(Schedulers.io()).publish();
    }

    /**
     * Help and verbose are plain flags; every other option takes a value. --parent-window is
     * declared so that DefaultParser accepts it, since an undeclared option would make parsing
     * throw UnrecognizedOptionException.
     */
    private void initializeOptions() {
        Option opParentWindow = Option.builder()
          .longOpt(CommandLineOption.PARENT_WINDOW.longOpt)
          .hasArg()
          .valueSeparator()
          .desc("parâmetro passado pelo Chrome no Windows")
          .build();

        Option opHelp = Option.builder(CommandLineOption.HELP.shortOpt)
          .desc("ajuda dos parâmetro de uso\n")
          .build();

        Option opVerbose = Option.builder(CommandLineOption.VERBOSE.shortOpt)
          .longOpt(CommandLineOption.VERBOSE.longOpt)
          .desc("visualizar a saída de debug no arquivo de log\n")
          .build();

        Option opMode = Option.builder(CommandLineOption.MODE.shortOpt)
          .longOpt(CommandLineOption.MODE.longOpt)
          .desc("modo de input como binário [binary] (STDIN em JSON), texto [text] (STDIN em JSON) ou parâmetro [parameter]\n")
          .hasArg()
          .numberOfArgs(1)
          .build();

        Option opCommand = Option.builder().longOpt(CommandLineOption.COMMAND.longOpt)
          .hasArg()
          .numberOfArgs(1)
          .desc("comando a ser executado\n")
          .build();

        Option opContent = Option.builder().longOpt(CommandLineOption.CONTENT.longOpt)
          .hasArg()
          .numberOfArgs(1)
          .desc("conteúdo em Base64\n")
          .build();

        Option opContentPath = Option.builder().longOpt(CommandLineOption.PATH.longOpt)
          .hasArg()
          .numberOfArgs(1)
          .desc("caminho do arquivo ou diretório\n")
          .build();

        Option opXMLElements = Option.builder().longOpt(CommandLineOption.ELEMENTS.longOpt)
          .hasArg()
          .desc("tags a serem assinadas\n")
          .build();

        Option opCanonicalization = Option.builder().longOpt(CommandLineOption.CANONICALIZATION.longOpt)
          .hasArg()
          .desc("CanonicalizationMethod, default http://www.w3.org/TR/2001/REC-xml-c14n-20010315\n")
          .build();

        Option opThumbprint = Option.builder().longOpt(CommandLineOption.THUMBPRINT.longOpt)
          .hasArg()
          .numberOfArgs(1)
          .desc("thumbprint de identificação do certificado no repositório, essa identificação é retornada pelo listCertificates\n")
          .build();

        Option opSignature = Option.builder().longOpt(CommandLineOption.SIGNATURE.longOpt)
          .hasArg()
          .numberOfArgs(1)
          .desc("assinatura em Base64\n")
          .build();

        Option opCertificate = Option.builder().longOpt(CommandLineOption.CERTIFICATE.longOpt)
          .hasArg()
          .numberOfArgs(1)
          .desc("certificado no formato PKCS#12 em Base64\n")
          .build();

        Option opCertificatePath = Option.builder().longOpt(CommandLineOption.CERTIFICATE_PATH.longOpt)
          .hasArg()
          .numberOfArgs(1)
          .desc("caminho do certificado no formato PKCS#12\n")
          .build();

        Option opCertificatePassword = Option.builder().longOpt(CommandLineOption.CERTIFICATE_PASSWORD.longOpt)
          .hasArg()
          .numberOfArgs(1)
          .desc("senha do certificado\n")
          .build();

        Option opKeyPairAlgorithm = Option.builder().longOpt(CommandLineOption.KEYPAIR_ALGORITHM.longOpt)
          .hasArg()
          .numberOfArgs(1)
          .desc("algoritmo utilizado na assinatura\n")
          .build();

        Option opKeyPairSize = Option.builder().longOpt(CommandLineOption.KEYPAIR_SIZE.longOpt)
          .hasArg()
          .numberOfArgs(1)
          .desc("tamanho da chave do certificado\n")
          .build();

        Option opKeyPairRDN = Option.builder().longOpt(CommandLineOption.KEYPAIR_RDN.longOpt)
          .hasArg()
          .numberOfArgs(1)
          .desc("rdn do certificado\n")
          .build();

        Option opKeyPairPassword = Option.builder().longOpt(CommandLineOption.KEYPAIR_PASSWORD.longOpt)
          .hasArg()
          .numberOfArgs(1)
          .desc("senha do certificado\n")
          .build();

        Option opKeyPairExpires = Option.builder().longOpt(CommandLineOption.KEYPAIR_EXPIRES.longOpt)
          .hasArg()
          .numberOfArgs(1)
          .desc("validade em anos para expirar\n")
          .build();

        this.options = new Options()
          .addOption(opParentWindow)
          .addOption(opHelp)
          .addOption(opVerbose)
          .addOption(opMode)
          .addOption(opCommand)
          .addOption(opContent)
          .addOption(opContentPath)
          .addOption(opXMLElements)
          .addOption(opCanonicalization)
          .addOption(opThumbprint)
          .addOption(opSignature)
          .addOption(opCertificate)
          .addOption(opCertificatePath)
          .addOption(opCertificatePassword)
          .addOption(opKeyPairAlgorithm)
          .addOption(opKeyPairSize)
          .addOption(opKeyPairRDN)
          .addOption(opKeyPairPassword)
          .addOption(opKeyPairExpires);
    }

    private void printUsage() {
        this.printUsage(null);
    }

    /**
     * Prints usage 180 columns wide, with an automatically generated usage line and the given
     * header. It then exits the process with status 0, also after a parse error or a refused
     * command.
     */
    private void printUsage(String header) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(180, "client", header, options, null, true);
        System.exit(0);
    }

    public enum Mode {

        BINARY("binary"),
        TEXT("text"),
        PARAMETER("parameter");

        private final String command;

        Mode(final String command) {
            this.command = command;
        }

        /**
         * Case-sensitive match on the option word: "text" gives TEXT, while "Text" matches nothing
         * and gives null.
         */
        public static Mode parse(final String command) {
            for (Mode m : Mode.values()) {
                if (m.command.equals(command)) {
                    return m;
                }
            }
            return null;
        }
    }

    public enum CommandLineOption {

        /**
         * An empty string marks a form the option doesn't have: most options are long-only, and
         * HELP is short-only.
         */
        PARENT_WINDOW("", "parent-window"),
        HELP("h", ""),
        VERBOSE("v", "verbose"),
        MODE("m", "mode"),
        COMMAND("", "cmd"),
        CONTENT("", "content"),
        PATH("", "path"),
        ELEMENTS("", "elements"),
        CANONICALIZATION("", "canonicalization"),
        THUMBPRINT("", "thumb"),
        SIGNATURE("", "signature"),
        CERTIFICATE("", "cert"),
        CERTIFICATE_PATH("", "cert-path"),
        CERTIFICATE_PASSWORD("", "cert-password"),
        KEYPAIR_ALGORITHM("", "keypair-algorithm"),
        KEYPAIR_EXPIRES("", "keypair-expires"),
        KEYPAIR_PASSWORD("", "keypair-password"),
        KEYPAIR_RDN("", "keypair-rdn"),
        KEYPAIR_SIZE("", "keypair-size");

        private final String shortOpt;
        private final String longOpt;

        CommandLineOption(String shortOpt, String longOpt) {
            this.shortOpt = shortOpt;
            this.longOpt = longOpt;
        }
    }
}
