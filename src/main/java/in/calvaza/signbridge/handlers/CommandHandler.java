/*
 * Each command implements this; Main sends a returned node as the result and a thrown exception as
 * an error response.
 */
package in.calvaza.signbridge.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Interface for JSON-RPC command handlers.
 */
public interface CommandHandler {
    JsonNode handle(JsonNode params, ObjectMapper mapper) throws Exception;
}
