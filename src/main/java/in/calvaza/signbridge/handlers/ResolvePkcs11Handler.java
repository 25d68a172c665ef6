/*
 * Looks up a PKCS#11 library path from a command's provider name and thumbprint, and returns a
 * JSON object reporting whether one was found.
 */
package in.calvaza.signbridge.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Handler that resolves the PKCS#11 library for a provider name and certificate thumbprint.
 */
public class ResolvePkcs11Handler implements CommandHandler {

    @Override
    public JsonNode handle(JsonNode params, ObjectMapper mapper) throws Exception {
        // Missing keys become empty strings, so the lookup never receives null arguments.
        String providerName = params.has("providerName") ? params.get("providerName").asText() : "";
        String thumbprint = params.has("thumbprint") ? params.get("thumbprint").asText() : "";

        ObjectNode resultNode = mapper.createObjectNode();
        String libPath = Pkcs11Helper.findPkcs11Library(providerName, thumbprint);
        // The "library" field appears only on success, so callers should check "resolved" before
        // reading it.
        if (libPath != null) {
            resultNode.put("resolved", true);
            resultNode.put("library", libPath);
        } else {
            resultNode.put("resolved", false);
        }
        // Both inputs are echoed in every reply, whether found or not.
        resultNode.put("providerName", providerName);
        resultNode.put("thumbprint", thumbprint);
        return resultNode;
    }
}
