/*
 * Drives the chooseCertificate command end to end: one thread sends the command while the test
 * thread finds the shown dialog and acts on its option pane as a user would, then reads the reply.
 */
package br.com.zalleto.webpki;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.awt.Window;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * chooseCertificate's dialog, on a display (xvfb-run), answered here as the user would.
 */
class ChooseCertificateTest {

    @Test
    void theDialogListsTheStoreAndAnswersWithThePickOrNothingWhenCancelled() throws Exception {
        Host.clearStore();
        Host.storeCertificate("Fulano");
        String picked = Host.storeCertificate("Beltrano");

        // The selection values are the stored certificates, matched here by their alias through
        // toString; setting the input value and then OK makes the reply carry that certificate's
        // thumbprint.
        JsonObject result = answer(pane -> {
            Object[] certificates = pane.getSelectionValues();
            assertEquals(2, certificates.length);
            pane.setInputValue(Arrays.stream(certificates).filter(certificate -> "beltrano".equals(certificate.toString())).findFirst().get());
            pane.setValue(JOptionPane.OK_OPTION);
        });
        assertTrue(result.get("success").getAsBoolean());
        assertEquals(picked, result.getAsJsonObject("content").get("thumbprint").getAsString());

        // Cancelling is not an error: the reply succeeds and has no content member.
        result = answer(pane -> pane.setValue(JOptionPane.CANCEL_OPTION));
        assertTrue(result.get("success").getAsBoolean());
        assertFalse(result.has("content"));
    }

    private static JsonObject answer(Consumer<JOptionPane> user) throws Exception {
        // send blocks while the modal dialog is open, so it runs on its own thread.
        Future<List<JsonObject>> result = Executors.newSingleThreadExecutor().submit(() -> Host.send("{'command': 'chooseCertificate'}"));
        // Polls every 100 ms for up to 100 rounds, about ten seconds, and acts on each showing
        // JDialog on the event dispatch thread, taking the pane as the first component of its
        // content pane.
        for (int i = 0; i < 100 && !result.isDone(); i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    SwingUtilities.invokeAndWait(() -> user.accept((JOptionPane) ((JDialog) window).getContentPane().getComponent(0)));
                }
            }
            Thread.sleep(100);
        }
        return result.get(1, TimeUnit.MINUTES).get(0);
    }
}
