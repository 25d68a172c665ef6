/*
 * Flattens form fields in a PDF, either a named subset or all of them. It returns the resulting
 * PDF with the processed count and warnings.
 */
package in.calvaza.signbridge.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import in.calvaza.pdfsignkit.forms.FormFlattener;
import in.calvaza.pdfsignkit.model.FormResult;

import java.util.ArrayList;

public class FormFlattenHandler implements CommandHandler {

    @Override
    public JsonNode handle(JsonNode params, ObjectMapper mapper) throws Exception {
        byte[] pdfBytes = FileUtil.readPdfBytes(params);
        FormFlattener flattener = new FormFlattener();

        FormResult result;
        // The branch depends only on whether the key is present. "fieldNames": [] therefore still
        // takes the named path with an empty list instead of flattening every field.
        if (params.has("fieldNames")) {
            ArrayList<String> names = new ArrayList<>();
            for (JsonNode n : params.get("fieldNames")) names.add(n.asText());
            result = flattener.flattenFields(pdfBytes, names);
        } else {
            result = flattener.flattenAllFields(pdfBytes);
        }

        ObjectNode response = mapper.createObjectNode();
        // The returned string is stored under outputPath when the request gave one, and under
        // pdfBase64 otherwise.
        String output = FileUtil.writePdfBytes(result.pdfBytes(), params);
        if (params.has("outputPath")) {
            response.put("outputPath", output);
        } else {
            response.put("pdfBase64", output);
        }
        response.put("fieldsProcessed", result.fieldsProcessed());
        ArrayNode warnings = mapper.createArrayNode();
        for (String w : result.warnings()) warnings.add(w);
        response.set("warnings", warnings);
        return response;
    }
}
