package in.calvaza.signbridge;

import static in.calvaza.signbridge.Bridge.error;
import static in.calvaza.signbridge.Bridge.ok;
import static in.calvaza.signbridge.Bridge.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openpdf.text.pdf.PdfReader;

/** Jobs 4-7: page count and size, watermarks and image stamps. */
class PdfCommandsTest {

    @TempDir
    Path dir;

    @Test
    void pageCountAndPageInfo() throws Exception {
        Path pdf = Fixtures.write(dir, "in.pdf", Fixtures.pdf(3));
        assertEquals(3, ok(request("get_page_count", "filePath", pdf)).get("pageCount").asInt());

        String base64 = Base64.getEncoder().encodeToString(Fixtures.pdf(2));
        JsonNode info = ok(request("get_page_info", "pdfBase64", base64, "pageNumber", 2));
        assertEquals(595f, info.get("width").floatValue());
        assertEquals(842f, info.get("height").floatValue());
        assertEquals(0, info.get("rotation").asInt());
        assertEquals(2, info.get("pageCount").asInt());

        assertEquals("IllegalArgumentException: Page 4 does not exist (document has 3 pages)",
                error(request("get_page_info", "filePath", pdf, "pageNumber", 4)));
    }

    @Test
    void watermarkAtDefaultAndOtherSizes() throws Exception {
        Path pdf = Fixtures.write(dir, "in.pdf", Fixtures.pdf(2));
        Path big = dir.resolve("big.pdf");
        Path small = dir.resolve("small.pdf");
        assertEquals(big.toString(), ok(request("watermark", "filePath", pdf, "text", "DRAFT",
                "outputPath", big)).get("outputPath").asText());
        JsonNode inline = ok(request("watermark", "filePath", pdf, "text", "COPY", "fontSize", 30, "color", "#0000FF"));
        Files.write(small, Base64.getDecoder().decode(inline.get("pdfBase64").asText()));

        for (int page = 1; page <= 2; page++) {
            String bigContent = content(big, page);
            assertTrue(bigContent.contains("60 Tf") && bigContent.contains("(DRAFT)"), bigContent);
            String smallContent = content(small, page);
            assertTrue(smallContent.contains("30 Tf") && smallContent.contains("(COPY)"), smallContent);
        }
    }

    @Test
    void stampImageSkipsBadStampsWithWarnings() throws Exception {
        Path pdf = Fixtures.write(dir, "in.pdf", Fixtures.pdf(2));
        Path img = Fixtures.write(dir, "stamp.png", Fixtures.png());
        Path out = dir.resolve("out.pdf");
        List<Map<String, Object>> stamps = List.of(
                Map.of("page", 1, "x", 10, "y", 20, "width", 60, "height", 30, "imagePath", img.toString()),
                Map.of("page", 2, "x", 10, "y", 20, "width", 60, "height", 30,
                        "imageBase64", Base64.getEncoder().encodeToString(Fixtures.png())),
                Map.of("page", 9, "x", 10, "y", 20, "width", 60, "height", 30, "imagePath", img.toString()),
                Map.of("page", 1, "x", 10, "y", 20, "width", 60, "height", 30),
                Map.of("page", 1, "x", 10, "y", 20, "width", 60, "height", 30,
                        "imageBase64", Base64.getEncoder().encodeToString("not an image".getBytes())));
        JsonNode result = ok(request("stamp_image", "filePath", pdf, "outputPath", out, "stamps", stamps));

        assertEquals(4, result.get("stampsApplied").asInt());
        String warnings = result.get("warnings").toString();
        assertEquals(3, result.get("warnings").size(), warnings);
        assertTrue(warnings.contains("Skipped stamp: stamp requires 'imageBase64' or 'imagePath'"), warnings);
        assertTrue(warnings.contains("Stamp 3: page 9 out of range"), warnings);
        assertTrue(warnings.contains("Stamp 4: failed to apply"), warnings);

        try (PDDocument doc = Loader.loadPDF(out.toFile())) {
            for (int i = 0; i < 2; i++) {
                var names = doc.getPage(i).getResources().getXObjectNames().iterator();
                assertTrue(names.hasNext(), "page " + (i + 1) + " has the image");
            }
            // The stamp's top-left corner (10, 20) lands at y = 842 - 20 - 30 from the bottom.
            assertTrue(content(out, 1).contains("60 0 0 30 10 792 cm"), content(out, 1));
        }

        assertEquals("IllegalArgumentException: No valid stamps to apply", error(request("stamp_image",
                "filePath", pdf, "stamps", List.of(Map.of("page", 1, "x", 1, "y", 1, "width", 1, "height", 1)))));
    }

    static String content(Path pdf, int page) throws Exception {
        PdfReader reader = new PdfReader(Files.readAllBytes(pdf));
        try {
            return new String(reader.getPageContent(page), StandardCharsets.ISO_8859_1);
        } finally {
            reader.close();
        }
    }
}
