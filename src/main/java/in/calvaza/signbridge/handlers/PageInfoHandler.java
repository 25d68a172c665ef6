/*
 * Reports the width, height and rotation of one page of the request's PDF, as computed by
 * PdfUtils, together with the document's page count.
 */
package in.calvaza.signbridge.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import in.calvaza.pdfsignkit.PdfUtils;
import in.calvaza.pdfsignkit.model.PageDimensions;

public class PageInfoHandler implements CommandHandler {
    @Override
    public JsonNode handle(JsonNode params, ObjectMapper mapper) throws Exception {
        byte[] pdfBytes = FileUtil.readPdfBytes(params);
        // pageNumber defaults to 1 when absent and is passed to PdfUtils with no range check in
        // this handler.
        int pageNumber = params.has("pageNumber") ? params.get("pageNumber").asInt() : 1;

        PageDimensions dims = PdfUtils.getPageDimensions(pdfBytes, pageNumber);
        ObjectNode result = mapper.createObjectNode();
        result.put("width", dims.width());
        result.put("height", dims.height());
        result.put("rotation", dims.rotation());
        result.put("pageCount", PdfUtils.getPageCount(pdfBytes));
        return result;
    }
}
