/*
 * Checks the signatures of the request's PDF with SignatureVerifier and maps each
 * VerificationResult to JSON through toJson. With fieldName, only that one signature is verified
 * and returned as a one-element signatures array with no intact member. Without it, every
 * signature is verified and the document-wide isIntact result is added.
 */
package in.calvaza.signbridge.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import in.calvaza.pdfsignkit.model.VerificationResult;
import in.calvaza.pdfsignkit.verify.SignatureVerifier;

import java.util.List;

/**
 * Verifies PDF signatures using SignatureVerifier.
 */
public class VerifyHandler implements CommandHandler {

    @Override
    public JsonNode handle(JsonNode params, ObjectMapper mapper) throws Exception {
        byte[] pdfBytes = FileUtil.readPdfBytes(params);

        SignatureVerifier verifier = new SignatureVerifier();

        // This early return skips isIntact, so intact is absent from single-field responses.
        if (params.has("fieldName")) {
            VerificationResult result = verifier.verify(pdfBytes, params.get("fieldName").asText());
            ArrayNode arr = mapper.createArrayNode();
            arr.add(toJson(result, mapper));
            return mapper.createObjectNode().set("signatures", arr);
        }

        List<VerificationResult> results = verifier.verifyAll(pdfBytes);
        ArrayNode arr = mapper.createArrayNode();
        for (VerificationResult r : results) {
            arr.add(toJson(r, mapper));
        }

        ObjectNode response = mapper.createObjectNode();
        response.set("signatures", arr);
        response.put("intact", verifier.isIntact(pdfBytes));
        return response;
    }

    /**
     * Copies the result's fields one to one. certificateRevoked and signingTime are written only
     * when non-null, so an unknown revocation status is left out rather than reported as false.
     */
    private ObjectNode toJson(VerificationResult r, ObjectMapper mapper) {
        ObjectNode node = mapper.createObjectNode();
        node.put("fieldName", r.fieldName());
        node.put("signerName", r.signerName());
        node.put("integrityValid", r.integrityValid());
        node.put("documentModified", r.documentModified());
        node.put("hasTimestamp", r.hasTimestamp());
        node.put("timestampValid", r.timestampValid());
        node.put("hasLtv", r.hasLtv());
        node.put("certificateExpired", r.certificateExpired());
        if (r.certificateRevoked() != null) {
            node.put("certificateRevoked", r.certificateRevoked());
        }
        if (r.signingTime() != null) {
            // Rendered as an ISO-8601 UTC instant string.
            node.put("signingTime", r.signingTime().toInstant().toString());
        }

        ArrayNode warnings = mapper.createArrayNode();
        for (String w : r.warnings()) {
            warnings.add(w);
        }
        node.set("warnings", warnings);
        return node;
    }
}
