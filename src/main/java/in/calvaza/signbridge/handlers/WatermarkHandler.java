/*
 * Stamps a text watermark, centred and rotated, onto every page of a PDF given in the request
 * parameters, and returns the stamped PDF as a path or as base64. handle reads the PDF and the
 * options, filling in defaults for any that are missing. A font size of exactly 60 goes to
 * PdfUtils.addWatermark, which takes no size argument, and any other size goes to the local
 * drawing routine. FileUtil then writes or encodes the result.
 */
package in.calvaza.signbridge.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import in.calvaza.pdfsignkit.PdfUtils;

import java.awt.Color;
import java.io.ByteArrayOutputStream;

import org.openpdf.text.Element;
import org.openpdf.text.Rectangle;
import org.openpdf.text.pdf.BaseFont;
import org.openpdf.text.pdf.PdfContentByte;
import org.openpdf.text.pdf.PdfGState;
import org.openpdf.text.pdf.PdfReader;
import org.openpdf.text.pdf.PdfStamper;

public class WatermarkHandler implements CommandHandler {

    @Override
    public JsonNode handle(JsonNode params, ObjectMapper mapper) throws Exception {
        byte[] pdfBytes = FileUtil.readPdfBytes(params);
        // The text parameter is required: a missing key makes get return null and throws here.
        String text = params.get("text").asText();

        // Defaults are opacity 0.15, red, a 45-degree rotation and size 60; Color.decode takes
        // forms like "#336699" and throws on anything unparsable.
        float opacity = params.has("opacity") ? (float) params.get("opacity").asDouble() : 0.15f;
        Color color = params.has("color") ? Color.decode(params.get("color").asText()) : Color.RED;
        float rotation = params.has("rotation") ? (float) params.get("rotation").asDouble() : 45.0f;
        float fontSize = params.has("fontSize") ? (float) params.get("fontSize").asDouble() : 60f;

        byte[] result;
        if (fontSize != 60f) {
            result = addWatermarkWithSize(pdfBytes, text, opacity, color, rotation, fontSize);
        } else {
            result = PdfUtils.addWatermark(pdfBytes, text, opacity, color, rotation);
        }

        ObjectNode response = mapper.createObjectNode();
        String output = FileUtil.writePdfBytes(result, params);
        // The string from FileUtil is reported as outputPath when that parameter was given,
        // otherwise as pdfBase64.
        if (params.has("outputPath")) {
            response.put("outputPath", output);
        } else {
            response.put("pdfBase64", output);
        }
        return response;
    }

    private static byte[] addWatermarkWithSize(byte[] pdfBytes, String text, float opacity,
                                               Color color, float rotation, float fontSize) throws Exception {
        PdfReader reader = null;
        PdfStamper stamper = null;
        try {
            reader = new PdfReader(pdfBytes);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            stamper = new PdfStamper(reader, bos);

            // Standard Helvetica in CP1252, not embedded, so characters outside that code page
            // cannot be drawn.
            BaseFont font = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false);
            PdfGState gs = new PdfGState();
            gs.setFillOpacity(opacity);
            gs.setStrokeOpacity(opacity);

            int pages = reader.getNumberOfPages();
            for (int i = 1; i <= pages; i++) {
                PdfContentByte over = stamper.getOverContent(i);
                Rectangle pageSize = reader.getPageSize(i);
                // The centre is offset by the page origin: a box from (0,0) to (612,792) gives
                // (306,396).
                float cx = pageSize.getLeft() + pageSize.getWidth() / 2f;
                float cy = pageSize.getBottom() + pageSize.getHeight() / 2f;

                // Saving and restoring the state keeps this opacity and colour from applying to
                // anything drawn later on the page.
                over.saveState();
                over.setGState(gs);
                over.beginText();
                over.setFontAndSize(font, fontSize);
                over.setColorFill(color);
                over.showTextAligned(Element.ALIGN_CENTER, text, cx, cy, rotation);
                over.endText();
                over.restoreState();
            }

            // The stamper must be closed before bos is read, because closing writes the output;
            // nulling both fields keeps the finally block from closing them twice.
            stamper.close();
            reader.close();
            stamper = null;
            reader = null;
            return bos.toByteArray();
        } finally {
            if (stamper != null) {
                try { stamper.close(); } catch (Exception ignored) {}
            }
            if (reader != null) {
                try { reader.close(); } catch (Exception ignored) {}
            }
        }
    }
}
