package in.calvaza.signbridge;

import static in.calvaza.signbridge.Bridge.error;
import static in.calvaza.signbridge.Bridge.ok;
import static in.calvaza.signbridge.Bridge.request;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import in.calvaza.pdfsignkit.model.TextLocation;
import in.calvaza.pdfsignkit.sign.TextLocator;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openpdf.text.Document;
import org.openpdf.text.PageSize;
import org.openpdf.text.exceptions.BadPasswordException;
import org.openpdf.text.pdf.AcroFields;
import org.openpdf.text.pdf.BaseFont;
import org.openpdf.text.pdf.PdfContentByte;
import org.openpdf.text.pdf.PRStream;
import org.openpdf.text.pdf.PdfDictionary;
import org.openpdf.text.pdf.PdfName;
import org.openpdf.text.pdf.PdfObject;
import org.openpdf.text.pdf.PdfReader;
import org.openpdf.text.pdf.PdfWriter;

/** Jobs 14 and 15: signing with a PKCS#12 key, and verifying. */
class SignCommandTest {

    @TempDir
    Path dir;
    Path pdf;
    Path p12;

    @BeforeEach
    void setUp() throws Exception {
        pdf = Fixtures.write(dir, "in.pdf", Fixtures.pdf(3, "Authorised signatory"));
        Fixtures.Credential ca = Fixtures.ca("Signing CA");
        p12 = Fixtures.p12(dir.resolve("me.p12"), "pw", "me", Fixtures.issue(ca, "Meera Iyer", null, null, null));
    }

    private JsonNode sign(Path out, Object placement, Object... more) {
        List<Object> params = new ArrayList<>(List.of("filePath", pdf, "outputPath", out, "certPath", p12,
                "certPassword", "pw", "placement", placement));
        params.addAll(List.of(more));
        return ok(request("sign", params.toArray()));
    }

    /** Every signature checks out with the signer's name, and the document is intact. */
    private static JsonNode verified(Path signed, int count) {
        JsonNode v = ok(request("verify", "filePath", signed));
        assertEquals(count, v.get("signatures").size());
        assertTrue(v.get("intact").asBoolean());
        for (JsonNode s : v.get("signatures")) {
            assertTrue(s.get("integrityValid").asBoolean(), s.toString());
            assertFalse(s.get("documentModified").asBoolean(), s.toString());
            assertEquals("Meera Iyer", s.get("signerName").asText());
            assertNotNull(s.get("signingTime"));
        }
        return v;
    }

    /** page, llx, lly, urx, ury of a signature field's widget. */
    private static float[] widget(Path signed, String field) throws Exception {
        PdfReader reader = new PdfReader(Files.readAllBytes(signed));
        try {
            return reader.getAcroFields().getFieldPositions(field);
        } finally {
            reader.close();
        }
    }

    @Test
    void coordinatesOnOnePageSeveralPagesAndEveryPage() throws Exception {
        Path one = dir.resolve("one.pdf");
        assertEquals(1, sign(one, Map.of("type", "coordinates", "page", 2, "x", 50, "y", 100, "width", 200,
                "height", 60)).get("signatureCount").asInt());
        verified(one, 1);
        assertArrayEquals(new float[]{2, 50, 682, 250, 742}, widget(one, "Signature1"));

        Path two = dir.resolve("two.pdf");
        assertEquals(2, sign(two, Map.of("type", "coordinates", "pages", List.of(1, 3), "x", 10, "y", 10,
                "width", 100, "height", 40)).get("signatureCount").asInt());
        verified(two, 2);
        assertEquals(1f, widget(two, "Signature1")[0]);
        assertEquals(3f, widget(two, "Signature2")[0]);

        Path all = dir.resolve("all.pdf");
        assertEquals(3, sign(all, Map.of("type", "coordinates", "pages", List.of(), "x", 10, "y", 10,
                "width", 100, "height", 40)).get("signatureCount").asInt());
        verified(all, 3);
    }

    @Test
    void positionsPlacePerPageRectangles() throws Exception {
        Path out = dir.resolve("pos.pdf");
        JsonNode result = sign(out, Map.of("type", "coordinates", "positions", List.of(
                Map.of("page", 1, "x", 20, "y", 30, "width", 150, "height", 50),
                Map.of("page", 2, "x", 300, "y", 500, "width", 120, "height", 40))));
        assertEquals(2, result.get("signatureCount").asInt());
        verified(out, 2);
        assertArrayEquals(new float[]{1, 20, 762, 170, 812}, widget(out, "Signature1"));
        assertArrayEquals(new float[]{2, 300, 302, 420, 342}, widget(out, "Signature2"));
    }

    @Test
    void textPlacementBelowAndAboveThePhrase() throws Exception {
        TextLocation at = TextLocator.findText(Files.readAllBytes(pdf), "Authorised signatory", 3).get(0);
        Path below = dir.resolve("below.pdf");
        JsonNode result = sign(below, Map.of("type", "text", "searchText", "Authorised signatory", "pages", List.of(),
                "gap", 8, "offsetX", 5, "width", 180, "height", 50));
        assertEquals(1, result.get("signatureCount").asInt());
        assertEquals("[\"Text 'Authorised signatory' not found on page 1\",\"Text 'Authorised signatory' not found on page 2\"]",
                result.get("warnings").toString());
        verified(below, 1);
        float[] w = widget(below, "Signature1");
        assertEquals(3f, w[0]);
        assertEquals(at.x() + 5, w[1], 0.01);
        assertEquals(842 - at.y() - 8, w[4], 0.01);

        Path above = dir.resolve("above.pdf");
        sign(above, Map.of("type", "text", "searchText", "Authorised signatory", "pages", List.of(3),
                "position", "above", "height", 50));
        assertEquals(842 - at.y() + 5, widget(above, "Signature1")[2], 0.01);

        // Words drawn one at a time are told apart only by their gaps.
        ByteArrayOutputStream words = new ByteArrayOutputStream();
        Document doc = new Document(PageSize.A4);
        PdfWriter writer = PdfWriter.getInstance(doc, words);
        doc.open();
        PdfContentByte cb = writer.getDirectContent();
        BaseFont font = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, false);
        cb.beginText();
        cb.setFontAndSize(font, 12);
        float x = 100;
        for (String word : List.of("Please", "sign", "here")) {
            cb.setTextMatrix(x, 700);
            cb.showText(word);
            x += font.getWidthPoint(word, 12) + 4;
        }
        cb.endText();
        doc.close();
        List<TextLocation> found = TextLocator.findText(words.toByteArray(), "sign here", 1);
        assertEquals(1, found.size());
        assertEquals(104 + font.getWidthPoint("Please", 12), found.get(0).x(), 0.5);
    }

    @Test
    void existingBlankFieldIsSignedOnce() throws Exception {
        Path form = dir.resolve("form.pdf");
        ok(request("form_create_fields", "filePath", pdf, "outputPath", form, "fields", List.of(Map.of(
                "name", "Approver", "type", "signature", "page", 2, "x", 100, "y", 200, "width", 180, "height", 60))));
        Path out = dir.resolve("field.pdf");
        List<Object> params = List.of("filePath", form, "outputPath", out, "certPath", p12, "certPassword", "pw",
                "placement", Map.of("type", "field", "fieldName", "Approver"));
        assertEquals(1, ok(request("sign", params.toArray())).get("signatureCount").asInt());
        assertEquals("Approver", verified(out, 1).get("signatures").get(0).get("fieldName").asText());
        assertArrayEquals(new float[]{2, 100, 582, 280, 642}, widget(out, "Approver"));

        assertEquals("IllegalArgumentException: Signature field is already signed: Approver", error(request("sign",
                "filePath", out, "certPath", p12, "certPassword", "pw", "placement", Map.of("type", "field", "fieldName", "Approver"))));
        assertEquals("IllegalArgumentException: Blank signature field not found: Nobody", error(request("sign",
                "filePath", form, "certPath", p12, "certPassword", "pw", "placement", Map.of("type", "field", "fieldName", "Nobody"))));
    }

    @Test
    void badPlacementsAreErrors() {
        assertEquals("IllegalArgumentException: Page 4 does not exist (document has 3 pages)", error(request("sign",
                "filePath", pdf, "certPath", p12, "certPassword", "pw", "placement", Map.of("type", "coordinates",
                        "pages", List.of(1, 4), "x", 1, "y", 1, "width", 50, "height", 20))));
        assertEquals("IllegalArgumentException: Page 0 does not exist (document has 3 pages)", error(request("sign",
                "filePath", pdf, "certPath", p12, "certPassword", "pw", "placement", Map.of("type", "coordinates",
                        "positions", List.of(Map.of("page", 0, "x", 1, "y", 1, "width", 50, "height", 20))))));
        assertEquals("IllegalArgumentException: Text not found in document: No such words", error(request("sign",
                "filePath", pdf, "certPath", p12, "certPassword", "pw",
                "placement", Map.of("type", "text", "searchText", "No such words"))));
        assertEquals("IllegalArgumentException: placement is required", error(request("sign",
                "filePath", pdf, "certPath", p12, "certPassword", "pw")));
        assertTrue(error(request("sign", "filePath", pdf, "certPath", p12, "certPassword", "bad",
                "placement", Map.of("type", "field", "fieldName", "x"))).startsWith("SigningException"));
    }

    @Test
    void appearanceOptionsDigestReasonAndLocation() throws Exception {
        Path out = dir.resolve("look.pdf");
        sign(out, Map.of("type", "coordinates", "page", 1, "x", 50, "y", 50, "width", 300, "height", 80),
                "digestAlgorithm", "SHA-384", "reason", "Approved", "location", "Chennai",
                "appearance", Map.of("renderMode", "image-and-description", "imageBase64",
                        java.util.Base64.getEncoder().encodeToString(Fixtures.png()),
                        "signerName", "M. Iyer", "signerNameDisplay", "signed_by_name", "showTimestamp", true,
                        "timestampFormat", "yyyy/MM/dd", "showValidityIcon", true, "additionalText", "Batch 7",
                        "imageToTextRatio", 0.4, "fontFamily", "serif"));
        verified(out, 1);
        PdfReader reader = new PdfReader(Files.readAllBytes(out));
        AcroFields fields = reader.getAcroFields();
        assertEquals("SHA384", fields.verifySignature("Signature1").getHashAlgorithm());
        PdfDictionary sig = fields.getSignatureDictionary("Signature1");
        assertEquals("Approved", sig.getAsString(PdfName.REASON).toUnicodeString());
        assertEquals("Chennai", sig.getAsString(PdfName.LOCATION).toUnicodeString());
        String ap = appearance(reader);
        assertTrue(ap.contains("(Signed by: M. Iyer)"), ap);
        assertTrue(ap.contains("(Date: " + new java.text.SimpleDateFormat("yyyy/MM/dd").format(new java.util.Date())), ap);
        assertTrue(ap.contains("(Reason: Approved)") && ap.contains("(Location: Chennai)") && ap.contains("(Batch 7)"), ap);
        assertTrue(ap.contains("/Times-Roman"), ap);
        assertTrue(ap.contains("/Image"), "the image is drawn");
        assertTrue(ap.contains("/n1") && ap.contains("/n4"), "validity icon layers");
        // The image takes 0.4 of the width: the text column starts at 120 + margin.
        assertTrue(ap.contains(" 122 ") || ap.contains(" 122."), ap);

        Path plain = dir.resolve("plain.pdf");
        sign(plain, Map.of("type", "coordinates", "page", 1, "x", 50, "y", 50, "width", 300, "height", 80),
                "appearance", Map.of("renderMode", "name_and_description", "signerNameDisplay", "none",
                        "showTimestamp", false));
        String named = appearance(new PdfReader(Files.readAllBytes(plain)));
        assertTrue(named.contains("(Meera") && named.contains("Iyer)") && !named.contains("Signed by") && !named.contains("Date:"), named);
        assertFalse(named.contains("/n1"), "no validity icon by default");
        assertTrue(named.contains("/Helvetica"), named);
    }

    @Test
    void lockCertifiesAndPasswordEncrypts() throws Exception {
        Path locked = dir.resolve("locked.pdf");
        sign(locked, Map.of("type", "coordinates", "page", 1, "x", 50, "y", 50, "width", 200, "height", 60),
                "lockAfterSigning", true);
        verified(locked, 1);
        PdfReader reader = new PdfReader(Files.readAllBytes(locked));
        assertNotNull(reader.getCatalog().getAsDict(PdfName.PERMS).get(new PdfName("DocMDP")));
        PdfDictionary ref = (PdfDictionary) reader.getAcroFields().getSignatureDictionary("Signature1")
                .getAsArray(new PdfName("Reference")).getDirectObject(0);
        assertEquals(1, ref.getAsDict(new PdfName("TransformParams")).getAsNumber(PdfName.P).intValue());

        Path secret = dir.resolve("secret.pdf");
        sign(secret, Map.of("type", "coordinates", "pages", List.of(1, 2), "x", 50, "y", 50, "width", 200,
                "height", 60), "usePassword", true, "password", "open-sesame");
        byte[] bytes = Files.readAllBytes(secret);
        assertThrows(BadPasswordException.class, () -> new PdfReader(bytes));
        PdfReader opened = new PdfReader(bytes, "open-sesame".getBytes(StandardCharsets.UTF_8));
        assertTrue(opened.isEncrypted());
        AcroFields fields = opened.getAcroFields();
        assertEquals(List.of("Signature2", "Signature1"), fields.getSignedFieldNames());
        for (String name : fields.getSignedFieldNames()) {
            assertTrue(fields.verifySignature(name).verify(), name);
        }
    }

    @Test
    void verifyReportsEachSignatureOneFieldAndTampering() throws Exception {
        Path signed = dir.resolve("signed.pdf");
        sign(signed, Map.of("type", "coordinates", "pages", List.of(1, 2), "x", 10, "y", 10, "width", 100, "height", 40));
        JsonNode all = verified(signed, 2);
        JsonNode first = all.get("signatures").get(1);
        assertEquals("Signature1", first.get("fieldName").asText());
        assertTrue(first.get("warnings").get(0).asText().startsWith("Signature covers revision 1 of 2"));
        assertFalse(first.get("hasTimestamp").asBoolean());
        assertFalse(first.get("hasLtv").asBoolean());
        assertFalse(first.get("certificateExpired").asBoolean());
        assertFalse(first.has("certificateRevoked"));

        JsonNode one = ok(request("verify", "filePath", signed, "fieldName", "Signature2"));
        assertEquals(1, one.get("signatures").size());
        assertFalse(one.has("intact"));
        assertEquals("VerificationException: Signature field not found or not signed: Nope",
                error(request("verify", "filePath", signed, "fieldName", "Nope")));

        byte[] bytes = Files.readAllBytes(signed);
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        int at = text.indexOf("/Producer");
        bytes[at + 1] = 'p';
        Path tampered = Fixtures.write(dir, "tampered.pdf", bytes);
        JsonNode bad = ok(request("verify", "filePath", tampered));
        assertFalse(bad.get("intact").asBoolean());
        assertFalse(bad.get("signatures").get(1).get("integrityValid").asBoolean());
    }

    /** The decoded content streams, image markers and font names of the whole signed file. */
    static String appearance(PdfReader reader) throws Exception {
        StringBuilder out = new StringBuilder();
        for (int i = 1; i < reader.getXrefSize(); i++) {
            PdfObject obj = reader.getPdfObject(i);
            if (obj instanceof PRStream stream) {
                out.append(PdfName.IMAGE.equals(stream.getAsName(PdfName.SUBTYPE)) ? "/Image"
                        : new String(PdfReader.getStreamBytes(stream), StandardCharsets.ISO_8859_1)).append('\n');
            } else if (obj instanceof PdfDictionary dict && dict.get(PdfName.BASEFONT) != null) {
                out.append(dict.get(PdfName.BASEFONT)).append('\n');
            }
        }
        return out.toString();
    }
}
