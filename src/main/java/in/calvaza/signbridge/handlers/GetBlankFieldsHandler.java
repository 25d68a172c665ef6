/*
 * Returns the names of the signature fields that FormReader reports as blank, as a fields array in
 * the reader's order. An empty list yields an empty array.
 */
package in.calvaza.signbridge.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import in.calvaza.pdfsignkit.forms.FormReader;

import java.util.List;

public class GetBlankFieldsHandler implements CommandHandler {

    @Override
    public JsonNode handle(JsonNode params, ObjectMapper mapper) throws Exception {
        byte[] pdfBytes = FileUtil.readPdfBytes(params);
        FormReader reader = new FormReader();
        List<String> fields = reader.getBlankSignatureFields(pdfBytes);
        ArrayNode arr = mapper.createArrayNode();
        for (String f : fields) arr.add(f);
        ObjectNode response = mapper.createObjectNode();
        response.set("fields", arr);
        return response;
    }
}
