/*
 * Adds new form fields to a PDF from a JSON request. Each entry of the fields array becomes a
 * FieldProperties through its builder, and all of them are passed in one call to
 * FormCreator.createFields. The resulting PDF, the processed-field count and the warnings go back
 * as one JSON object.
 */
package in.calvaza.signbridge.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import in.calvaza.pdfsignkit.forms.FormCreator;
import in.calvaza.pdfsignkit.model.FieldProperties;
import in.calvaza.pdfsignkit.model.FieldType;
import in.calvaza.pdfsignkit.model.FormResult;

import java.util.ArrayList;

public class FormCreateFieldsHandler implements CommandHandler {

    @Override
    public JsonNode handle(JsonNode params, ObjectMapper mapper) throws Exception {
        byte[] pdfBytes = FileUtil.readPdfBytes(params);

        FormCreator creator = new FormCreator();

        JsonNode fieldsNode = params.get("fields");
        ArrayList<FieldProperties> fields = new ArrayList<>();
        for (JsonNode f : fieldsNode) {
            // Name, type and page are read from every entry with no presence check. The type text
            // is upper-cased before Enum.valueOf, so "abc" is looked up as ABC, and a name with no
            // matching constant makes valueOf throw and fails the whole request.
            FieldProperties.Builder builder = FieldProperties.builder()
                    .name(f.get("name").asText())
                    .type(FieldType.valueOf(f.get("type").asText().toUpperCase()))
                    .page(f.get("page").asInt());
            // The optional keys are applied only when present, so the builder keeps its own
            // defaults otherwise. Coordinates and sizes are narrowed from double to float.
            if (f.has("x")) builder.x((float) f.get("x").asDouble());
            if (f.has("y")) builder.y((float) f.get("y").asDouble());
            if (f.has("width")) builder.width((float) f.get("width").asDouble());
            if (f.has("height")) builder.height((float) f.get("height").asDouble());
            if (f.has("defaultValue")) builder.defaultValue(f.get("defaultValue").asText());
            if (f.has("label")) builder.label(f.get("label").asText());
            if (f.has("required")) builder.required(f.get("required").asBoolean());
            if (f.has("readOnly")) builder.readOnly(f.get("readOnly").asBoolean());
            // Each option goes through asText and keeps the JSON array order, so a numeric option
            // 1 becomes "1".
            if (f.has("options")) {
                ArrayList<String> opts = new ArrayList<>();
                for (JsonNode o : f.get("options")) opts.add(o.asText());
                builder.options(opts);
            }
            fields.add(builder.build());
        }

        FormResult result = creator.createFields(pdfBytes, fields);

        ObjectNode response = mapper.createObjectNode();
        // The string returned by writePdfBytes is reported under outputPath when the request named
        // one, and under pdfBase64 otherwise, so a caller reads exactly one of the two keys.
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
