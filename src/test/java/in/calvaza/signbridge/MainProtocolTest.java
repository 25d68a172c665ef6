package in.calvaza.signbridge;

import static in.calvaza.signbridge.Bridge.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs 1-3: the ready line, ping, and errors that leave the process answering. */
class MainProtocolTest {

    @Test
    void readyLineThenAnswersEachLineUntilShutdown() {
        List<JsonNode> out = Bridge.run(
                "{\"id\":\"p\",\"command\":\"ping\"}",
                "{\"id\":\"u\",\"command\":\"no_such_command\"}",
                "this is not json",
                request("get_page_count"),
                "{\"id\":\"s\",\"command\":\"shutdown\"}",
                "{\"id\":\"after\",\"command\":\"ping\"}");

        assertEquals("ready", out.get(0).get("status").asText());
        assertEquals("1.0.2", out.get(0).get("version").asText());
        assertEquals("p", out.get(1).get("id").asText());
        assertTrue(out.get(1).get("result").get("pong").asBoolean());
        assertTrue(out.get(1).get("result").get("timestamp").asLong() > 0);

        assertFalse(out.get(2).get("ok").asBoolean());
        assertEquals("Unknown command: no_such_command", out.get(2).get("error").asText());
        assertFalse(out.get(3).get("ok").asBoolean());
        assertTrue(out.get(3).get("error").asText().startsWith("JsonParseException"));
        assertEquals("IllegalArgumentException: Either 'filePath' or 'pdfBase64' is required",
                out.get(4).get("error").asText());

        assertEquals("shutting down", out.get(5).get("result").get("message").asText());
        assertEquals(6, out.size(), "nothing is answered after shutdown");
    }
}
