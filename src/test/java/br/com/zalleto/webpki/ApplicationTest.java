/*
 * Runs the program on two message streams and checks the replies: length-framed JSON through
 * Host.send, and newline-separated JSON piped to a child process in text mode.
 */
package br.com.zalleto.webpki;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import org.junit.jupiter.api.Test;

class ApplicationTest {

    /**
     * Two frames in one input give two replies in the same order, each echoing its requestId; an
     * unknown command still gets a reply, with success false, instead of ending the run.
     */
    @Test
    void binaryModeAnswersEachFramedMessageInOrder() throws Exception {
        List<JsonObject> results = Host.send("{'requestId': 'r1', 'command': 'listCertificates'}", "{'requestId': 'r2', 'command': 'noSuchCommand'}");

        assertEquals(2, results.size());
        assertEquals("r1", results.get(0).get("requestId").getAsString());
        assertTrue(results.get(0).get("content").isJsonArray());
        assertEquals("r2", results.get(1).get("requestId").getAsString());
        assertFalse(results.get(1).get("success").getAsBoolean());
        assertEquals("Unknown command", results.get(1).get("exception").getAsString());
    }

    @Test
    void textModeAnswersEveryLinePipedTogetherAndEndsWithItsInput() throws Exception {
        String[] lines = Host.run("{'requestId': 'a', 'command': 'listCertificates'}\n{'requestId': 'b', 'command': 'readCertificate'}\n",
          "-m", "text").split("\n");

        // Exactly two lines: one reply per input line, and nothing more once stdin reaches its
        // end.
        assertEquals(2, lines.length);
        assertTrue(JsonParser.parseString(lines[0]).getAsJsonObject().get("success").getAsBoolean());
        JsonObject second = JsonParser.parseString(lines[1]).getAsJsonObject();
        assertEquals("b", second.get("requestId").getAsString());
        assertEquals("Parameter thumbprint cannot be null", second.get("exception").getAsString());
    }
}
