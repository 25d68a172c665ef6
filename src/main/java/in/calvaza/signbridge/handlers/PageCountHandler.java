/*
 * Reads the PDF supplied in the request through FileUtil.readPdfBytes and answers with a single
 * pageCount member computed by PdfUtils.
 */
package in.calvaza.signbridge.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import in.calvaza.pdfsignkit.PdfUtils;

public class PageCountHandler implements CommandHandler {
    @Override
    public JsonNode handle(JsonNode params, ObjectMapper mapper) throws Exception {
        byte[] pdfBytes = FileUtil.readPdfBytes(params);
        ObjectNode result = mapper.createObjectNode();
        result.put("pageCount", PdfUtils.getPageCount(pdfBytes));
        return result;
    }
}
