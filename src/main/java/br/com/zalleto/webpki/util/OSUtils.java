/*
 * Tells whether the JVM runs on Windows from the os.name property, by a case-insensitive prefix
 * match.
 */
package br.com.zalleto.webpki.util;

public final class OSUtils {

    private OSUtils() {
    }

    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }
}
