/*
 * Answers any request, ignoring its params, with pong set to true and the current time in epoch
 * milliseconds.
 */
package in.calvaza.signbridge.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class PingHandler implements CommandHandler {
    @Override
    public JsonNode handle(JsonNode params, ObjectMapper mapper) {
        return mapper.createObjectNode().put("pong", true).put("timestamp", System.currentTimeMillis());
    }
}
