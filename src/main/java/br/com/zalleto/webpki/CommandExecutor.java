package br.com.zalleto.webpki;

import br.com.zalleto.webpki.jna.Cryptui;
import br.com.zalleto.webpki.model.CommandMessage;
import br.com.zalleto.webpki.model.Result;
import br.com.zalleto.webpki.util.LogUtils;
import br.com.zalleto.webpki.util.OSUtils;
import br.com.zalleto.webpki.util.ValidationUtil;

import com.sun.jna.platform.win32.Kernel32;

import org.slf4j.Logger;

public class CommandExecutor {

    private Logger log;

    public Result execute(CommandMessage commandMessage) {
        this.log = LogUtils.getInstance(commandMessage.isDebug()).getLogger();
        return commandMessage.execute();
    }

    private Result importCertificate(CommandMessage commandMessage) {
        Result result = new Result(commandMessage.getRequestId());
        try {
            if (OSUtils.isWindows()) {
                try {
                    boolean certificateWizard = Cryptui.INSTANCE.CryptUIWizImport(2097152,
                      null,
                      "Assistente para importação de certificado",
                      null,
                      null);
                    if (!certificateWizard) {
                        int err = Kernel32.INSTANCE.GetLastError();
                        log.debug("Failed to call CryptUIWizImport [LastError = " + err + "]");
                    }
                } catch (Exception ex) {
                    this.log.error("Failed to load cryptui.dll", ex);
                }
            } else {
                Runtime.getRuntime().exec(System.getProperty("client.tool.import"));
            }
            result.setSuccess(true);
        } catch (Exception ex) {
            result.setException(ex);
        }
        return result;
    }

    private Result removeCertificate(CommandMessage commandMessage) {
        Result result = new Result(commandMessage.getRequestId());
        try {
            ValidationUtil.assertThumbprint(commandMessage.getRequest());
            PKCSKeyStore pkcsKeyStore = new PKCSKeyStore(commandMessage);
            pkcsKeyStore.removeCertificate(commandMessage.getRequest().getThumbprint());
            result.setSuccess(true);
        } catch (Exception ex) {
            result.setException(ex);
        }
        return result;
    }
}
