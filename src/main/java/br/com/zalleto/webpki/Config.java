/*
 * A lazily created singleton that loads the config resource bundle once and reads the time-stamp
 * authority's host and port from it. A missing bundle is only logged.
 */
package br.com.zalleto.webpki;

import br.com.zalleto.webpki.util.LogUtils;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;

public final class Config {

    private static Logger logger = LogUtils.getInstance().getLogger();

    private static Config instance;
    private static ResourceBundle bundle;

    private Config() {
        try {
            bundle = ResourceBundle.getBundle("config");
        } catch (MissingResourceException ex) {
            logger.error("Config file not found");
        }
    }

    public static Config getInstance() {
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }

    public String getTsaHost() {
        return bundle.getString(Constants.Config.TSA_HOST);
    }

    /**
     * The port must be a decimal integer; any other text throws NumberFormatException.
     */
    public Integer getTsaPort() {
        return Integer.parseInt(bundle.getString(Constants.Config.TSA_PORT));
    }
}
