/*
 * Draws one or more images onto pages of a PDF and returns the result through
 * FileUtil.writePdfBytes. handle first parses every stamp definition with parseStamp, turning each
 * parse failure into a warning. applyStamps then opens the PDF with OpenPDF's PdfReader and
 * PdfStamper and adds each image to its page's over-content layer. One warnings list is shared
 * between the two steps: parse skips, out-of-range pages and drawing failures all land in the
 * response instead of failing the request.
 */
package in.calvaza.signbridge.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.openpdf.text.Image;
import org.openpdf.text.Rectangle;
import org.openpdf.text.pdf.PdfContentByte;
import org.openpdf.text.pdf.PdfReader;
import org.openpdf.text.pdf.PdfStamper;

/**
 * Stamps images onto specific pages of a PDF document.
 *
 * Incoming coordinates use a top-left origin.
 * This handler converts them to PDF native space (bottom-left origin).
 *
 * Params:
 * {
 *   (PDF input as read by FileUtil.readPdfBytes),
 *   "stamps": [
 *     {"page": 1, "x": 100, "y": 200, "width": 150, "height": 80, "imageBase64": "..."},
 *     {"page": 2, "x": 100, "y": 200, "width": 150, "height": 80, "imagePath": "/path/img.png"}
 *   ],
 *   "outputPath": "/path/to/stamped.pdf"  // optional
 * }
 */
public class StampImageHandler implements CommandHandler {

    @Override
    public JsonNode handle(JsonNode params, ObjectMapper mapper) throws Exception {
        byte[] pdfBytes = FileUtil.readPdfBytes(params);

        JsonNode stampsNode = params.get("stamps");
        // A missing, non-array or empty stamps member fails the request before any parsing.
        if (stampsNode == null || !stampsNode.isArray() || stampsNode.isEmpty()) {
            throw new IllegalArgumentException("'stamps' array is required and must not be empty");
        }

        // Parse stamp definitions
        List<StampDef> stamps = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        // A stamp that fails to parse is skipped with a warning, so the remaining stamps are still
        // applied.
        for (JsonNode s : stampsNode) {
            try {
                stamps.add(parseStamp(s));
            } catch (Exception e) {
                warnings.add("Skipped stamp: " + e.getMessage());
            }
        }

        // If every definition failed to parse, the request fails and the collected warnings are
        // not returned.
        if (stamps.isEmpty()) {
            throw new IllegalArgumentException("No valid stamps to apply");
        }

        // Apply stamps
        byte[] result = applyStamps(pdfBytes, stamps, warnings);

        // Build response
        ObjectNode response = mapper.createObjectNode();
        String output = FileUtil.writePdfBytes(result, params);
        if (params.has("outputPath")) {
            response.put("outputPath", output);
        } else {
            response.put("pdfBase64", output);
        }
        // Counts parsed definitions, so stamps later skipped in applyStamps for a bad page or a
        // drawing error are still included here. Those skips are reported only through warnings.
        response.put("stampsApplied", stamps.size());

        ArrayNode warningsArr = mapper.createArrayNode();
        for (String w : warnings) {
            warningsArr.add(w);
        }
        response.set("warnings", warningsArr);

        return response;
    }

    /**
     * imageBase64 takes precedence over imagePath, and page defaults to 1. x, y, width and height
     * are required because get returns null for a missing member; the resulting exception becomes
     * a skip warning in handle.
     */
    private StampDef parseStamp(JsonNode node) throws Exception {
        byte[] imageBytes;
        if (node.has("imageBase64")) {
            imageBytes = Base64.getDecoder().decode(node.get("imageBase64").asText());
        } else if (node.has("imagePath")) {
            imageBytes = FileUtil.readFileBytes(node.get("imagePath").asText());
        } else {
            throw new IllegalArgumentException("stamp requires 'imageBase64' or 'imagePath'");
        }

        int page = node.has("page") ? node.get("page").asInt() : 1;
        float x = (float) node.get("x").asDouble();
        float y = (float) node.get("y").asDouble();
        float width = (float) node.get("width").asDouble();
        float height = (float) node.get("height").asDouble();

        return new StampDef(imageBytes, page, x, y, width, height);
    }

    private byte[] applyStamps(byte[] pdfBytes, List<StampDef> stamps, List<String> warnings) throws Exception {
        PdfReader reader = new PdfReader(pdfBytes);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PdfStamper stamper = new PdfStamper(reader, baos);

        try {
            int totalPages = reader.getNumberOfPages();

            // Warnings number stamps by their position in the parsed list. That position differs
            // from the request array when earlier definitions were skipped.
            for (int i = 0; i < stamps.size(); i++) {
                StampDef s = stamps.get(i);

                // Page numbers are 1-based: 0, negatives and values above the page count are
                // skipped with a warning.
                if (s.page < 1 || s.page > totalPages) {
                    warnings.add("Stamp " + (i + 1) + ": page " + s.page + " out of range (document has " + totalPages + " pages), skipped");
                    continue;
                }

                try {
                    // Image.getInstance works out the image format from the bytes. Unsupported or
                    // corrupt data throws and is caught below as a per-stamp warning.
                    Image img = Image.getInstance(s.imageBytes);

                    // Convert top-left origin coords to PDF native (bottom-left origin)
                    Rectangle pageSize = reader.getPageSizeWithRotation(s.page);
                    // The rotated page size is used, so on a page rotated 90 degrees this height
                    // is the unrotated page's width.
                    float pageHeight = pageSize.getHeight();

                    float pdfX = s.x;
                    // Flips the y axis and moves to the image's lower edge. On a page 842 high, y
                    // 200 and height 80 give pdfY 842 - 200 - 80 = 562. x needs no change because
                    // both systems measure it from the left.
                    float pdfY = pageHeight - s.y - s.height;

                    img.scaleAbsolute(s.width, s.height);
                    img.setAbsolutePosition(pdfX, pdfY);

                    // Over-content is drawn on top of the page's existing content.
                    PdfContentByte over = stamper.getOverContent(s.page);
                    over.addImage(img);
                } catch (Exception e) {
                    warnings.add("Stamp " + (i + 1) + ": failed to apply - " + e.getMessage());
                }
            }
        } finally {
            // Closing the stamper writes the finished PDF into baos, so it must happen before
            // toByteArray. The finally block also releases both objects if an exception escapes
            // the loop.
            stamper.close();
            reader.close();
        }

        return baos.toByteArray();
    }

    /**
     * A parsed stamp with top-left-origin coordinates whose page has not yet been checked against
     * the document's page count.
     */
    private record StampDef(byte[] imageBytes, int page, float x, float y, float width, float height) {}
}
