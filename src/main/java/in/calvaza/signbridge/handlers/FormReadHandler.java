/*
 * Lists every form field of a PDF as JSON, with its value, page, box, flags and options. It also
 * reports whether the document has signatures, which FormReader checks in a separate pass over the
 * same bytes.
 */
package in.calvaza.signbridge.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import in.calvaza.pdfsignkit.forms.FormReader;
import in.calvaza.pdfsignkit.model.FieldInfo;

import java.util.List;

public class FormReadHandler implements CommandHandler {

    @Override
    public JsonNode handle(JsonNode params, ObjectMapper mapper) throws Exception {
        byte[] pdfBytes = FileUtil.readPdfBytes(params);
        FormReader reader = new FormReader();
        List<FieldInfo> fields = reader.readAllFields(pdfBytes);
        ArrayNode arr = mapper.createArrayNode();
        for (FieldInfo f : fields) {
            ObjectNode node = mapper.createObjectNode();
            node.put("name", f.name());
            // The enum constant name is lower-cased, so a constant ABC is sent as "abc".
            // FormCreateFieldsHandler upper-cases such text before valueOf, so the two forms
            // match.
            node.put("type", f.type().name().toLowerCase());
            node.put("value", f.value());
            node.put("page", f.page());
            node.put("x", f.x());
            node.put("y", f.y());
            node.put("width", f.width());
            node.put("height", f.height());
            node.put("readOnly", f.readOnly());
            node.put("required", f.required());
            node.put("signed", f.signed());
            // The options key is omitted entirely when the list is null or empty, so a caller
            // should treat a missing key as having no options.
            if (f.options() != null && !f.options().isEmpty()) {
                ArrayNode opts = mapper.createArrayNode();
                for (String o : f.options()) opts.add(o);
                node.set("options", opts);
            }
            arr.add(node);
        }
        ObjectNode response = mapper.createObjectNode();
        response.set("fields", arr);
        // This runs after all fields have been collected, as a second, independent call on the
        // same input bytes.
        response.put("hasSignatures", reader.hasSignatures(pdfBytes));
        return response;
    }
}
