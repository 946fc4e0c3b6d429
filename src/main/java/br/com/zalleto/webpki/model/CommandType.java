/*
 * Lists the supported commands, each with the string used for it in JSON. parse maps such a string
 * back to a constant.
 */
package br.com.zalleto.webpki.model;

public enum CommandType {

    LIST_CERTIFICATES("listCertificates"),
    CHOOSE_CERTIFICATE("chooseCertificate"),
    READ_CERTIFICATE("readCertificate"),
    GENERATE_KEY_PAIR("generateKeyPair"),
    SIGN_DATA("signData"),
    VALIDATE_SIGNATURE("validateSignature"),
    SIGN_PDF("signPdf"),
    OPEN_PDF_SIGNATURE("openPdfSignature"),
    SIGN_XML_ELEMENT("signXmlElement"),
    IMPORT_CERTIFICATE("importCertificate"),
    REMOVE_CERTIFICATE("removeCertificate");

    private final String commandString;

    CommandType(final String commandString) {
        this.commandString = commandString;
    }

    public String getCommandString() {
        return this.commandString;
    }

    /**
     * Scans every constant by exact, case-sensitive match, so "listcertificates" or null returns
     * null rather than throwing.
     */
    public static CommandType parse(final String commandString) {
        for (CommandType commandType : CommandType.values()) {
            if (commandType.commandString.equals(commandString)) {
                return commandType;
            }
        }
        return null;
    }
}
