/*
 * Reads a PDF from the request, runs it through LtvEmbedder.embedLtvData and returns the new
 * document, either as the written file path or as base64 text.
 */
package in.calvaza.signbridge.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import in.calvaza.pdfsignkit.sign.LtvEmbedder;

public class EmbedLtvHandler implements CommandHandler {
    @Override
    public JsonNode handle(JsonNode params, ObjectMapper mapper) throws Exception {
        byte[] pdfBytes = FileUtil.readPdfBytes(params);
        LtvEmbedder embedder = new LtvEmbedder();
        byte[] result = embedder.embedLtvData(pdfBytes);

        ObjectNode response = mapper.createObjectNode();
        String output = FileUtil.writePdfBytes(result, params);
        // This checks the same key FileUtil.writePdfBytes uses to choose between file and base64,
        // so the response field name matches what was actually returned.
        if (params.has("outputPath")) {
            response.put("outputPath", output);
        } else {
            response.put("pdfBase64", output);
        }
        return response;
    }
}
