/*
 * Holds one lazily created Logback logger for the package namespace. Each getInstance(boolean)
 * call resets that logger's level, to DEBUG when enabled and to ERROR otherwise, while
 * getInstance() leaves the current level unchanged once the instance exists.
 */
package br.com.zalleto.webpki.util;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import org.slf4j.LoggerFactory;

public final class LogUtils {

    private LoggerContext loggerContext;
    private Logger logger;

    private static LogUtils instance;

    private LogUtils() {
    }

    public static LogUtils getInstance(boolean enableDebug) {

        if (instance == null) {
            instance = new LogUtils();

            // The cast assumes Logback is the SLF4J binding; with another binding it throws
            // ClassCastException.
            instance.loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
            instance.logger = instance.loggerContext.getLogger("br.com.zalleto.webpki");
        }

        if (enableDebug) {
            instance.logger.setLevel(Level.DEBUG);
        } else {
            instance.logger.setLevel(Level.ERROR);
        }

        return instance;
    }

    public static LogUtils getInstance() {

        if (instance == null) {
            return getInstance(false);
        }

        return instance;
    }

    public Logger getLogger() {
        return logger;
    }
}
