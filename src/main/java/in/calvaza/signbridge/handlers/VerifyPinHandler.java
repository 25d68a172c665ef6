/*
 * Calls WindowsMyHelper.triggerPinDialog for the certificate selected by thumbprint and reports
 * its valid flag and optional error. An empty or missing thumbprint returns valid false before
 * either the foreground call or the native call runs.
 */
package in.calvaza.signbridge.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Triggers a PIN prompt for a certificate in the Windows store.
 *
 * Params: { "thumbprint": "...", "providerName": "...", "pin": "..." }
 * Returns: { "valid": true|false, "error": "..." (optional) }
 */
public class VerifyPinHandler implements CommandHandler {

    @Override
    public JsonNode handle(JsonNode params, ObjectMapper mapper) throws Exception {
        String thumbprint = params.has("thumbprint") ? params.get("thumbprint").asText() : "";
        String providerName = params.has("providerName") ? params.get("providerName").asText() : "";
        // Only the pin's length is read, and only for the log line. providerName is likewise used
        // only in that log, and neither value is passed to the native call.
        int pinLength = params.has("pin") ? params.get("pin").asText().length() : 0;

        System.err.println("[VerifyPinHandler] thumbprint=" + thumbprint +
                " providerName=" + providerName + " pinLength=" + pinLength);

        ObjectNode result = mapper.createObjectNode();

        // Checked after logging, so a rejected request still leaves a diagnostic line.
        if (thumbprint.isEmpty()) {
            result.put("valid", false);
            result.put("error", "No thumbprint provided");
            return result;
        }

        // Bring the application to the foreground before the PIN dialog is shown.
        ForegroundHelper.bringToForeground();

        WindowsMyHelper.VerifyResult nativeResult = WindowsMyHelper.triggerPinDialog(thumbprint);
        System.err.println("[VerifyPinHandler] result: valid=" + nativeResult.valid() +
                " error=" + nativeResult.error());

        result.put("valid", nativeResult.valid());
        // error is included only when the native result carries one.
        if (nativeResult.error() != null) {
            result.put("error", nativeResult.error());
        }
        return result;
    }
}
