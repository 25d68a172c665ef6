/*
 * Exercises form commands through the bridge and through the pdfsignkit form classes directly.
 * Each test starts from a fresh two-page PDF holding six fields of different types, made by
 * form_create_fields in makeForm, plus a self-signed PKCS#12 that sign uses to sign the empty
 * signature field. Tests read the fields back, fill and flatten them, and rename, delete or add
 * radio groups. Once the PDF is signed, value fills must be appended as an incremental update,
 * while structural edits and flattening are refused with SignaturePreservationException.
 */
package in.calvaza.signbridge;

import static in.calvaza.signbridge.Bridge.error;
import static in.calvaza.signbridge.Bridge.ok;
import static in.calvaza.signbridge.Bridge.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import in.calvaza.pdfsignkit.exception.FormException;
import in.calvaza.pdfsignkit.exception.SignaturePreservationException;
import in.calvaza.pdfsignkit.forms.FormCreator;
import in.calvaza.pdfsignkit.forms.FormFiller;
import in.calvaza.pdfsignkit.forms.FormReader;
import in.calvaza.pdfsignkit.model.FieldInfo;
import in.calvaza.pdfsignkit.model.FieldProperties;
import in.calvaza.pdfsignkit.model.FieldType;
import in.calvaza.pdfsignkit.model.FormResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 8-12, 22 and 23: creating, reading, filling and flattening form fields. */
class FormCommandsTest {

    /**
     * JUnit creates a new test instance and directory for each test, so form, me.p12 and
     * signed.pdf are rebuilt every time.
     */
    @TempDir
    Path dir;
    Path form;
    Path p12;

    @BeforeEach
    void makeForm() throws Exception {
        // A two-page base is needed because the signature and button fields sit on page 2.
        Path blank = Fixtures.write(dir, "blank.pdf", Fixtures.pdf(2));
        form = dir.resolve("form.pdf");
        p12 = Fixtures.p12(dir.resolve("me.p12"), "pw", "me", Fixtures.selfSigned("Form Signer"));
        // One field of each of six types. SignHere on page 2 is what sign later targets. The
        // listbox has an option named "Off", which the read-back test expects to be kept as a
        // plain option.
        List<Map<String, Object>> fields = List.of(
                field("Name", "text", 1, 50, 100, 200, 20, "defaultValue", "Jane", "required", true),
                field("Agree", "checkbox", 1, 50, 140, 15, 15, "label", "I agree"),
                field("Colour", "dropdown", 1, 50, 180, 100, 20, "options", List.of("Red", "Green")),
                field("Pick", "listbox", 1, 50, 220, 100, 40, "options", List.of("A", "Off")),
                field("SignHere", "signature", 2, 300, 600, 200, 60),
                field("Go", "button", 2, 50, 300, 60, 20, "defaultValue", "Go", "readOnly", true));
        JsonNode result = ok(request("form_create_fields", "filePath", blank, "outputPath", form, "fields", fields));
        assertEquals(6, result.get("fieldsProcessed").asInt());
    }

    /**
     * Map.of is immutable, so the base keys are copied into a HashMap before the extras are put.
     * Extras alternate key and value and may override base keys.
     */
    private static Map<String, Object> field(String name, String type, int page, int x, int y, int w, int h,
                                             Object... extra) {
        Map<String, Object> f = new HashMap<>(Map.of("name", name, "type", type, "page", page,
                "x", x, "y", y, "width", w, "height", h));
        for (int i = 0; i < extra.length; i += 2) f.put((String) extra[i], extra[i + 1]);
        return f;
    }

    /**
     * Always writes the same signed.pdf, so a second call in one test overwrites the first result.
     */
    private Path sign(Path pdf) {
        Path out = dir.resolve("signed.pdf");
        ok(request("sign", "filePath", pdf, "outputPath", out, "certPath", p12, "certPassword", "pw",
                "placement", Map.of("type", "field", "fieldName", "SignHere")));
        return out;
    }

    /** Every widget of the field has the Print flag, and the field is not kept out of exports. */
    private static void assertPrinted(byte[] pdf, String name) throws Exception {
        // Loads the bytes with PDFBox, independently of the code that wrote them.
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            PDField field = doc.getDocumentCatalog().getAcroForm().getField(name);
            assertFalse(field.isNoExport(), name);
            for (PDAnnotationWidget widget : field.getWidgets()) assertTrue(widget.isPrinted(), name);
        }
    }

    @Test
    void createdFieldsReadBackWithTypesPositionsAndFlags() throws Exception {
        JsonNode read = ok(request("form_read", "filePath", form));
        assertFalse(read.get("hasSignatures").asBoolean());
        Map<String, JsonNode> byName = new HashMap<>();
        // Indexing by name keeps the checks independent of the order in which fields are reported.
        read.get("fields").forEach(f -> byName.put(f.get("name").asText(), f));
        assertEquals(6, byName.size());

        JsonNode name = byName.get("Name");
        assertEquals("text", name.get("type").asText());
        assertEquals("Jane", name.get("value").asText());
        assertEquals(1, name.get("page").asInt());
        // Positions come back exactly as given at creation: x 50, y 100, width 200.
        assertEquals(50f, name.get("x").floatValue());
        assertEquals(100f, name.get("y").floatValue());
        assertEquals(200f, name.get("width").floatValue());
        assertTrue(name.get("required").asBoolean());
        assertEquals("checkbox", byName.get("Agree").get("type").asText());
        assertEquals("dropdown", byName.get("Colour").get("type").asText());
        assertEquals("[\"Red\",\"Green\"]", byName.get("Colour").get("options").toString());
        assertEquals("listbox", byName.get("Pick").get("type").asText());
        assertEquals("[\"A\",\"Off\"]", byName.get("Pick").get("options").toString());
        assertEquals("button", byName.get("Go").get("type").asText());
        assertTrue(byName.get("Go").get("readOnly").asBoolean());
        JsonNode sig = byName.get("SignHere");
        assertEquals("signature", sig.get("type").asText());
        assertEquals(2, sig.get("page").asInt());
        // The signature field keeps its y of 600 on page 2 and is reported unsigned before sign
        // runs.
        assertEquals(600f, sig.get("y").floatValue());
        assertFalse(sig.get("signed").asBoolean());
        byte[] pdf = Files.readAllBytes(form);
        assertPrinted(pdf, "Agree");
        assertPrinted(pdf, "SignHere");

        // Only SignHere is listed, even though the checkbox and dropdown were created without
        // values, so the result here is the unsigned signature field alone.
        assertEquals("[\"SignHere\"]", ok(request("get_blank_fields", "filePath", form)).get("fields").toString());
    }

    @Test
    void signedPdfIsFilledIncrementallyAndRefusedForStructuralEdits() throws Exception {
        Path signed = sign(form);
        assertPrinted(Files.readAllBytes(signed), "SignHere");
        // Once signed, SignHere no longer counts as blank.
        assertEquals("[]", ok(request("get_blank_fields", "filePath", signed)).get("fields").toString());
        // Adding a field to a signed PDF is refused, and so is flattening.
        assertTrue(error(request("form_create_fields", "filePath", signed,
                "fields", List.of(field("Extra", "text", 1, 0, 0, 50, 20))))
                .startsWith("SignaturePreservationException"));
        assertTrue(error(request("form_flatten", "filePath", signed)).startsWith("SignaturePreservationException"));

        Path filled = dir.resolve("filled.pdf");
        JsonNode fill = ok(request("form_fill", "filePath", signed, "outputPath", filled,
                "fields", Map.of("Name", "Ravi", "Agree", "Yes", "Colour", "Green")));
        assertEquals(3, fill.get("fieldsProcessed").asInt());
        assertTrue(fill.get("signaturesPreserved").asBoolean());
        byte[] original = Files.readAllBytes(signed);
        byte[] updated = Files.readAllBytes(filled);
        // The output is longer, and its first original.length bytes equal the signed file.
        // ISO-8859-1 maps each byte to one char, so the strings compare byte for byte. This is how
        // an appended update shows, leaving the signed byte ranges untouched.
        assertTrue(updated.length > original.length);
        assertEquals(new String(original, 0, original.length, "ISO-8859-1"),
                new String(updated, 0, original.length, "ISO-8859-1"), "an incremental update appends");

        FormReader reader = new FormReader();
        // Reading each value back shows the appended revision is what readers see: the checkbox
        // reads "Yes", the dropdown "Green".
        assertEquals(Map.of("Name", "Ravi", "Agree", "Yes", "Colour", "Green"), Map.of(
                "Name", reader.readFieldValue(updated, "Name"), "Agree", reader.readFieldValue(updated, "Agree"),
                "Colour", reader.readFieldValue(updated, "Colour")));
        JsonNode read = ok(request("form_read", "filePath", filled));
        assertTrue(read.get("hasSignatures").asBoolean());
        // verify confirms the original signature still covers its bytes after the appended update.
        JsonNode verify = ok(request("verify", "filePath", filled));
        assertTrue(verify.get("intact").asBoolean());
        assertTrue(verify.get("signatures").get(0).get("integrityValid").asBoolean());
    }

    @Test
    void flattenAllOrNamedFields() throws Exception {
        Path all = dir.resolve("all.pdf");
        // Flattening everything processes all six fields and leaves form_read with none.
        assertEquals(6, ok(request("form_flatten", "filePath", form, "outputPath", all)).get("fieldsProcessed").asInt());
        assertEquals(0, ok(request("form_read", "filePath", all)).get("fields").size());

        Path some = dir.resolve("some.pdf");
        // Unknown names are skipped without error: of Name and Missing only Name counts, leaving 5
        // of the 6 fields.
        assertEquals(1, ok(request("form_flatten", "filePath", form, "outputPath", some,
                "fieldNames", List.of("Name", "Missing"))).get("fieldsProcessed").asInt());
        List<String> left = new FormReader().readAllFields(Files.readAllBytes(some)).stream().map(FieldInfo::name).toList();
        assertEquals(5, left.size());
        assertFalse(left.contains("Name"));
        Path none = dir.resolve("none.pdf");
        // With only an unknown name, nothing is processed and all six fields remain.
        assertEquals(0, ok(request("form_flatten", "filePath", form, "outputPath", none,
                "fieldNames", List.of("Missing"))).get("fieldsProcessed").asInt());
        assertEquals(6, ok(request("form_read", "filePath", none)).get("fields").size());
        try (PDDocument doc = Loader.loadPDF(some.toFile())) {
            // Name's default value "Jane" is found by text extraction, so flattening drew it into
            // the page content.
            assertTrue(new PDFTextStripper().getText(doc).contains("Jane"), "the value is drawn into the page");
        }
    }

    @Test
    void structuralEditsThroughFormCreator() throws Exception {
        FormCreator creator = new FormCreator();
        FormReader reader = new FormReader();
        byte[] pdf = Files.readAllBytes(form);

        // Renaming keeps the value; afterwards reading or deleting the old name fails with
        // FormException.
        byte[] renamed = creator.renameField(pdf, "Name", "FullName").pdfBytes();
        assertEquals("Jane", reader.readFieldValue(renamed, "FullName"));
        byte[] deleted = creator.deleteField(renamed, "FullName").pdfBytes();
        assertThrows(FormException.class, () -> reader.readField(deleted, "FullName"));
        assertThrows(FormException.class, () -> creator.deleteField(deleted, "FullName"));

        // Two widget layouts for one radio group, placed 20 units apart vertically.
        List<FieldProperties> layouts = List.of(
                FieldProperties.builder().name("r1").type(FieldType.RADIO).page(1).x(50).y(400).height(14).build(),
                FieldProperties.builder().name("r2").type(FieldType.RADIO).page(1).x(50).y(420).height(14).build());
        // Export values S and L with labels Small and Large; fieldsProcessed is 2 for one group
        // with two layouts.
        FormResult radios = creator.createRadioGroup(deleted, "Size", List.of("S", "L"), List.of("Small", "Large"), layouts);
        assertEquals(2, radios.fieldsProcessed());
        FieldInfo size = reader.readField(radios.pdfBytes(), "Size");
        assertEquals(FieldType.RADIO, size.type());
        // The options read back are the export values, not the labels.
        assertEquals(List.of("S", "L"), size.options());
        assertPrinted(radios.pdfBytes(), "Size");

        // On a signed copy both delete and rename are refused, unlike value fills.
        byte[] signed = Files.readAllBytes(sign(form));
        assertThrows(SignaturePreservationException.class, () -> creator.deleteField(signed, "Name"));
        assertThrows(SignaturePreservationException.class, () -> creator.renameField(signed, "Name", "N"));
    }

    @Test
    void singleFieldReadsAndFills() throws Exception {
        FormReader reader = new FormReader();
        FormFiller filler = new FormFiller();
        byte[] pdf = Files.readAllBytes(form);

        // Checking the box reads back as "Yes"; unchecking reads back as "Off".
        byte[] checked = filler.setCheckbox(pdf, "Agree", true).pdfBytes();
        assertEquals("Yes", reader.readFieldValue(checked, "Agree"));
        assertEquals("Off", reader.readFieldValue(filler.setCheckbox(checked, "Agree", false).pdfBytes(), "Agree"));
        // A cleared field reads as null, not as an empty string.
        assertNull(reader.readFieldValue(filler.clearField(pdf, "Name").pdfBytes(), "Name"));

        // An unknown name does not stop the rest: Name is filled, fieldsProcessed is 1, and Nope
        // is reported in fieldErrors.
        FormResult missing = filler.fillFields(pdf, Map.of("Nope", "x", "Name", "Ann"));
        assertEquals(1, missing.fieldsProcessed());
        assertEquals(Map.of("Nope", "Field not found"), missing.fieldErrors());

        List<FieldProperties> layouts = List.of(
                FieldProperties.builder().name("a").type(FieldType.RADIO).page(1).x(50).y(400).height(14).build(),
                FieldProperties.builder().name("b").type(FieldType.RADIO).page(1).x(50).y(420).height(14).build());
        // Labels may be null here; selecting by export value L is read back as L.
        byte[] withRadio = new FormCreator().createRadioGroup(pdf, "Size", List.of("S", "L"), null, layouts).pdfBytes();
        assertEquals("L", reader.readFieldValue(filler.selectRadioOption(withRadio, "Size", "L").pdfBytes(), "Size"));

        byte[] locked = filler.setAllFieldsReadOnly(pdf).pdfBytes();
        // Every field, the signature and the button included, becomes read-only.
        assertTrue(reader.readAllFields(locked).stream().allMatch(FieldInfo::readOnly));
        Map<String, String> values = reader.readAllFieldValues(pdf);
        assertEquals("Jane", values.get("Name"));
        // Fields without a value, like the unsigned signature, are still keys in the map, with
        // null values.
        assertTrue(values.containsKey("SignHere"));
        assertNull(values.get("SignHere"));

        // The unsigned form lists no signed fields; after sign only SignHere is listed and marked
        // signed.
        assertEquals(List.of(), reader.getSignedFieldNames(pdf));
        byte[] signed = Files.readAllBytes(sign(form));
        assertEquals(List.of("SignHere"), reader.getSignedFieldNames(signed));
        assertTrue(reader.readField(signed, "SignHere").signed());
    }
}
