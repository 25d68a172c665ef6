/*
 * Fills existing form fields of a PDF from a JSON object that maps field name to value. It returns
 * the filled document together with FormFiller's processed count, its signaturesPreserved flag and
 * its warnings.
 */
package in.calvaza.signbridge.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import in.calvaza.pdfsignkit.forms.FormFiller;
import in.calvaza.pdfsignkit.model.FormResult;

import java.util.HashMap;
import java.util.Iterator;

public class FormFillHandler implements CommandHandler {

    @Override
    public JsonNode handle(JsonNode params, ObjectMapper mapper) throws Exception {
        byte[] pdfBytes = FileUtil.readPdfBytes(params);
        FormFiller filler = new FormFiller();

        // Fields mapping: name → value
        JsonNode fieldsNode = params.get("fields");
        HashMap<String, String> fieldValues = new HashMap<>();
        // Every value goes through asText, so {"age": 42, "agree": true} reaches the filler as
        // "42" and "true". The filler only ever receives strings.
        Iterator<String> fieldNames = fieldsNode.fieldNames();
        while (fieldNames.hasNext()) {
            String name = fieldNames.next();
            fieldValues.put(name, fieldsNode.get(name).asText());
        }

        FormResult result = filler.fillFields(pdfBytes, fieldValues);

        ObjectNode response = mapper.createObjectNode();
        // As in the other form handlers, the returned string lands under outputPath when the
        // request had that key, and under pdfBase64 otherwise.
        String output = FileUtil.writePdfBytes(result.pdfBytes(), params);
        if (params.has("outputPath")) {
            response.put("outputPath", output);
        } else {
            response.put("pdfBase64", output);
        }
        response.put("fieldsProcessed", result.fieldsProcessed());
        response.put("signaturesPreserved", result.signaturesPreserved());
        ArrayNode warnings = mapper.createArrayNode();
        for (String w : result.warnings()) warnings.add(w);
        response.set("warnings", warnings);
        return response;
    }
}
