package in.calvaza.pdfsignkit.forms;

import in.calvaza.pdfsignkit.exception.FormException;
import in.calvaza.pdfsignkit.exception.SignaturePreservationException;
import in.calvaza.pdfsignkit.model.FieldProperties;
import in.calvaza.pdfsignkit.model.FormResult;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openpdf.text.DocumentException;
import org.openpdf.text.Element;
import org.openpdf.text.Rectangle;
import org.openpdf.text.pdf.AcroFields;
import org.openpdf.text.pdf.BaseFont;
import org.openpdf.text.pdf.PdfAnnotation;
import org.openpdf.text.pdf.PdfAppearance;
import org.openpdf.text.pdf.PdfContentByte;
import org.openpdf.text.pdf.PdfFormField;
import org.openpdf.text.pdf.PdfReader;
import org.openpdf.text.pdf.PdfStamper;
import org.openpdf.text.pdf.PdfWriter;
import org.openpdf.text.pdf.PushbuttonField;
import org.openpdf.text.pdf.TextField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates, deletes, and renames PDF form fields.
 *
 * <p>All operations use {@link PdfStamper} with a full document rewrite to
 * register new AcroForm fields with the document catalogue.</p>
 *
 * <p>All structural operations reject signed PDFs with
 * {@link SignaturePreservationException}, since rewriting the file breaks existing
 * signatures. Use {@link FormFiller} for incremental-save operations that preserve signatures.</p>
 */
public class FormCreator {

    /**
     * Used to log individual field-creation failures and fallbacks for fonts and colours.
     */
    private static final Logger LOG = LoggerFactory.getLogger(FormCreator.class);

    /**
     * Creates a single form field on the given page.
     *
     * @param pdfBytes      source PDF
     * @param fieldConfig   configuration describing the field
     * @return FormResult with the modified PDF bytes
     * @throws SignaturePreservationException if the PDF has existing signatures
     * @throws FormException                  if creation fails
     * @throws IllegalArgumentException        if pdfBytes is null/empty
     */
    public FormResult createField(byte[] pdfBytes, FieldProperties fieldConfig) {
        // A single field goes through the batch path. A failure on it is therefore reported in
        // fieldErrors rather than thrown.
        return createFields(pdfBytes, List.of(fieldConfig));
    }

    /**
     * Creates multiple form fields in a single pass.
     *
     * <p>All fields are added in one PdfStamper session. Fields that fail are reported
     * in the result's field errors instead of aborting the whole operation.</p>
     *
     * @param pdfBytes     source PDF
     * @param fieldConfigs list of field configurations
     * @return FormResult with the modified PDF bytes
     * @throws SignaturePreservationException if the PDF has existing signatures
     * @throws IllegalArgumentException        if pdfBytes is null/empty or fieldConfigs is null/empty
     */
    public FormResult createFields(byte[] pdfBytes, List<FieldProperties> fieldConfigs) {
        validatePdfBytes(pdfBytes);
        if (fieldConfigs == null || fieldConfigs.isEmpty()) {
            throw new IllegalArgumentException("Properties list must not be null or empty");
        }

        PdfReader reader = null;
        PdfStamper stamper = null;

        try {
            // Opened with no password, so encrypted PDFs must open without one for this method to
            // succeed.
            reader = FormReader.openReader(pdfBytes, null);
            // The signature check runs before a stamper exists, so a signed PDF is refused without
            // any output being written.
            rejectIfSigned(reader);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            stamper = new PdfStamper(reader, baos);

            PdfWriter writer = stamper.getWriter();
            int created = 0;
            List<String> warnings = new ArrayList<>();
            // A LinkedHashMap keeps errors in input order. If two configs share a name, the later
            // error overwrites the earlier one.
            Map<String, String> fieldErrors = new LinkedHashMap<>();

            // Each field is isolated in its own try block: one bad config does not stop the
            // others. A field that failed partway may still have left content, such as a drawn
            // label, on the page.
            for (FieldProperties fc : fieldConfigs) {
                try {
                    createFieldInternal(reader, stamper, writer, fc);
                    created++;
                } catch (Exception e) {
                    String name = fc.name();
                    // Keyed by the config's name, which may be null for a malformed config.
                    fieldErrors.put(name, "Failed to create: " + e.getMessage());
                    LOG.warn("Failed to create field '{}': {}", name, e.getMessage());
                }
            }

            stamper.close();
            reader.close();
            stamper = null;
            reader = null;

            // Nothing is ever added to warnings, so it is always empty here.
            return new FormResult(baos.toByteArray(), created, false, warnings, fieldErrors);
        } catch (FormException e) {
            throw e;
        } catch (Exception e) {
            throw new FormException("Failed to create form fields", e);
        } finally {
            FormFiller.closeStamper(stamper);
            FormReader.closeReader(reader);
        }
    }

    /**
     * Deletes a form field by name.
     *
     * <p>Uses PdfStamper.getAcroFields().removeField() to remove
     * the field from the AcroForm and page annotations.</p>
     *
     * @param pdfBytes  source PDF
     * @param fieldName fully qualified field name to delete
     * @return FormResult with the modified PDF bytes
     * @throws SignaturePreservationException if the PDF has existing signatures
     * @throws FormException                  if the field is not found
     * @throws IllegalArgumentException        if pdfBytes is null/empty or fieldName is null/blank
     */
    public FormResult deleteField(byte[] pdfBytes, String fieldName) {
        validatePdfBytes(pdfBytes);
        if (fieldName == null || fieldName.isBlank()) {
            throw new IllegalArgumentException("Field name must not be null or blank");
        }

        PdfReader reader = null;
        PdfStamper stamper = null;

        try {
            reader = FormReader.openReader(pdfBytes, null);
            rejectIfSigned(reader);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            stamper = new PdfStamper(reader, baos);

            AcroFields acroFields = stamper.getAcroFields();
            // Removes the field by its fully qualified name. A false result means nothing was
            // removed.
            boolean removed = acroFields.removeField(fieldName);

            if (!removed) {
                throw new FormException("Field not found or could not be deleted: " + fieldName);
            }

            stamper.close();
            reader.close();
            stamper = null;
            reader = null;

            // The count is always 1, because a single name is removed per call.
            return FormResult.success(baos.toByteArray(), 1, false);
        } catch (FormException e) {
            throw e;
        } catch (Exception e) {
            throw new FormException("Failed to delete field: " + fieldName, e);
        } finally {
            FormFiller.closeStamper(stamper);
            FormReader.closeReader(reader);
        }
    }

    /**
     * Renames a form field.
     *
     * <p>Uses PdfStamper.getAcroFields().renameField(); both names must share the
     * same parent path.</p>
     *
     * @param pdfBytes   source PDF
     * @param oldName    current fully qualified field name
     * @param newName    new fully qualified field name
     * @return FormResult with the modified PDF bytes
     * @throws SignaturePreservationException if the PDF has existing signatures
     * @throws FormException                  if the old field is not found or rename fails
     * @throws IllegalArgumentException        if pdfBytes is null/empty or names are null/blank
     */
    public FormResult renameField(byte[] pdfBytes, String oldName, String newName) {
        validatePdfBytes(pdfBytes);
        if (oldName == null || oldName.isBlank()) {
            throw new IllegalArgumentException("Old name must not be null or blank");
        }
        if (newName == null || newName.isBlank()) {
            throw new IllegalArgumentException("New name must not be null or blank");
        }

        PdfReader reader = null;
        PdfStamper stamper = null;

        try {
            reader = FormReader.openReader(pdfBytes, null);
            rejectIfSigned(reader);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            stamper = new PdfStamper(reader, baos);

            AcroFields acroFields = stamper.getAcroFields();
            // Renaming fails, and returns false, when the old field is missing or when the new
            // name has a different parent path.
            boolean renamed = acroFields.renameField(oldName, newName);

            if (!renamed) {
                throw new FormException("Could not rename field '" + oldName + "' to '" + newName
                    + "'. Ensure the field exists and both names share the same parent path.");
            }

            stamper.close();
            reader.close();
            stamper = null;
            reader = null;

            return FormResult.success(baos.toByteArray(), 1, false);
        } catch (FormException e) {
            throw e;
        } catch (Exception e) {
            throw new FormException("Failed to rename field", e);
        } finally {
            FormFiller.closeStamper(stamper);
            FormReader.closeReader(reader);
        }
    }

    /**
     * Creates a group of radio buttons.
     *
     * <p>All buttons in the group share the same field name but have distinct
     * export values. Only one button in the group may be selected, and
     * selecting one deselects the others.</p>
     *
     * @param pdfBytes     source PDF
     * @param groupName    field name shared by all buttons
     * @param optionValues unique export values for each radio button
     * @param optionLabels optional labels displayed next to each button
     * @param optionLayouts position/page for each button (must match optionValues size)
     * @return FormResult with the modified PDF bytes
     * @throws SignaturePreservationException if the PDF has existing signatures
     * @throws IllegalArgumentException        if inputs are null/empty or mismatched sizes
     */
    public FormResult createRadioGroup(byte[] pdfBytes, String groupName,
                                       List<String> optionValues, List<String> optionLabels,
                                       List<FieldProperties> optionLayouts) {
        validatePdfBytes(pdfBytes);
        if (groupName == null || groupName.isBlank()) {
            throw new IllegalArgumentException("Group name must not be null or blank");
        }
        if (optionValues == null || optionValues.isEmpty()) {
            throw new IllegalArgumentException("Option values must not be null or empty");
        }
        // Layouts are matched to values by index, so both lists must be the same length. Labels
        // may be shorter or null; missing labels are simply skipped.
        if (optionLayouts == null || optionLayouts.size() != optionValues.size()) {
            throw new IllegalArgumentException("Option layouts must match option values in count");
        }

        PdfReader reader = null;
        PdfStamper stamper = null;

        try {
            reader = FormReader.openReader(pdfBytes, null);
            rejectIfSigned(reader);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            stamper = new PdfStamper(reader, baos);

            PdfWriter writer = stamper.getWriter();

            // The whole group shares a single parent field, and each option is added to it as a
            // kid widget.
            PdfFormField rg = PdfFormField.createRadioButton(writer, true);
            rg.setFieldName(groupName);

            for (int i = 0; i < optionValues.size(); i++) {
                FieldProperties layout = optionLayouts.get(i);
                String optionValue = optionValues.get(i);
                // A missing, null or blank label means that button is drawn without text.
                String label = optionLabels != null && i < optionLabels.size() ? optionLabels.get(i) : null;

                // Callers give y measured from the top of the page, while PDF uses a bottom-left
                // origin. Example: page height 842, y 100 and size 20 give lly 722 and ury 742.
                float pageHeight = reader.getPageSize(layout.page()).getHeight();
                // Each button is a square whose side is the layout height; the layout width is
                // ignored.
                float size = layout.height();
                float llx = layout.x();
                float lly = pageHeight - layout.y() - size;
                float urx = llx + size;
                float ury = lly + size;

                PdfFormField widget = PdfFormField.createEmpty(writer);
                widget.setWidget(new Rectangle(llx, lly, urx, ury), PdfAnnotation.HIGHLIGHT_INVERT);
                widget.setFlags(PdfAnnotation.FLAGS_PRINT);

                PdfAppearance offAp = PdfAppearance.createAppearance(writer, size, size);
                offAp.setColorStroke(Color.BLACK);
                offAp.setLineWidth(1f);
                // The radius is inset by 1 point so the 1-point stroke stays inside the box. For
                // size 20 the radius is 9.
                offAp.circle(size / 2, size / 2, size / 2 - 1);
                offAp.stroke();

                PdfAppearance onAp = PdfAppearance.createAppearance(writer, size, size);
                onAp.setColorStroke(Color.BLACK);
                onAp.setLineWidth(1f);
                onAp.circle(size / 2, size / 2, size / 2 - 1);
                onAp.stroke();
                // The dot is 40% of the ring radius. For size 20 that gives 9 x 0.4 = 3.6.
                float dotRadius = (size / 2 - 1) * 0.4f;
                onAp.setColorFill(Color.BLACK);
                onAp.circle(size / 2, size / 2, dotRadius);
                onAp.fill();

                // The "Off" state plus one "on" state named after the option's export value. This
                // name is what the group's value is set to when the button is selected.
                widget.setAppearance(PdfAnnotation.APPEARANCE_NORMAL, "Off", offAp);
                widget.setAppearance(PdfAnnotation.APPEARANCE_NORMAL, optionValue, onAp);

                rg.addKid(widget);
                stamper.addAnnotation(widget, layout.page());

                if (label != null && !label.isBlank()) {
                    // The label starts 5 points right of the button. Its baseline is 4 points
                    // below the button's vertical middle, so 12-point text looks roughly centred.
                    drawLabel(stamper, layout.page(), llx + size + 5, lly + size / 2 - 4, label, size);
                }
            }

            // The parent is added once, after all its kids, on the first option's page. The kids
            // themselves may sit on other pages.
            stamper.addAnnotation(rg, optionLayouts.getFirst().page());

            stamper.close();
            reader.close();
            stamper = null;
            reader = null;

            // The count returned is the number of buttons created, not the number of fields (the
            // group is one field).
            return FormResult.success(baos.toByteArray(), optionValues.size(), false);
        } catch (FormException e) {
            throw e;
        } catch (Exception e) {
            throw new FormException("Failed to create radio group: " + groupName, e);
        } finally {
            FormFiller.closeStamper(stamper);
            FormReader.closeReader(reader);
        }
    }

    private void createFieldInternal(PdfReader reader, PdfStamper stamper,
                                     PdfWriter writer, FieldProperties fc)
            throws IOException, DocumentException {

        // The page must exist in the document; reader.getPageSize is not range-checked here.
        int pageNum = fc.page();
        float pageHeight = reader.getPageSize(pageNum).getHeight();
        float llx = fc.x();
        // Converts top-left-based y to PDF's bottom-left origin. Example: page height 792, y 50
        // and height 30 give lly 712 and ury 742.
        float lly = pageHeight - fc.y() - fc.height();
        float urx = llx + fc.width();
        float ury = lly + fc.height();

        Rectangle rect = new Rectangle(llx, lly, urx, ury);

        PdfFormField field = switch (fc.type()) {
            case TEXT -> createTextField(writer, rect, fc);
            case CHECKBOX -> createCheckboxField(writer, stamper, rect, fc, pageNum, pageHeight);
            case DROPDOWN -> createDropdownField(writer, rect, fc);
            case LISTBOX -> createListboxField(writer, rect, fc);
            case SIGNATURE -> createSignatureField(writer, rect, fc);
            case BUTTON -> createButtonField(writer, rect, fc);
            // The default branch throws inside createFields' per-field try, so an unsupported type
            // becomes a field error rather than aborting the batch.
            default -> throw new FormException("Unsupported field type: " + fc.type());
        };

        // Flags are applied after the field is built so that they cover every field type.
        if (fc.readOnly()) {
            field.setFieldFlags(PdfFormField.FF_READ_ONLY);
        }
        if (fc.required()) {
            field.setFieldFlags(PdfFormField.FF_REQUIRED);
        }
        // The field is only registered in the document once it is added as an annotation on its
        // page.
        stamper.addAnnotation(field, pageNum);
    }

    private PdfFormField createTextField(PdfWriter writer, Rectangle rect, FieldProperties fc)
            throws IOException, DocumentException {
        TextField tf = new TextField(writer, rect, fc.name());
        if (fc.defaultValue() != null) {
            tf.setText(fc.defaultValue());
        }
        // Zero or negative values keep the library's default. The same rule applies to maxLength.
        if (fc.fontSize() > 0) {
            tf.setFontSize(fc.fontSize());
        }
        if (fc.maxLength() > 0) {
            tf.setMaxCharacterLength(fc.maxLength());
        }
        if (fc.multiline()) {
            tf.setOptions(TextField.MULTILINE);
        }

        // Apply font family
        BaseFont bf = resolveFont(fc.fontName());
        if (bf != null) {
            tf.setFont(bf);
        }

        Color color = parseHexColor(fc.textColor());
        if (color != null) {
            tf.setTextColor(color);
        }

        Integer align = parseAlignment(fc.textAlign());
        if (align != null) {
            tf.setAlignment(align);
        }

        return tf.getTextField();
    }

    private PdfFormField createCheckboxField(PdfWriter writer, PdfStamper stamper, Rectangle rect,
                                              FieldProperties fc, int pageNum, float pageHeight)
            throws IOException, DocumentException {

        float size = fc.height();
        // With a label present, the box becomes a square of side height and the label is drawn
        // beside it. Without a label, the box uses the full configured width.
        float cbWidth = fc.label() != null && !fc.label().isBlank() ? size : fc.width();
        float llx = rect.getLeft();
        float lly = rect.getBottom();
        Rectangle cbRect = new Rectangle(llx, lly, llx + cbWidth, lly + size);

        PdfFormField field = PdfFormField.createCheckBox(writer);
        field.setFieldName(fc.name());
        field.setWidget(cbRect, PdfAnnotation.HIGHLIGHT_INVERT);
        field.setFlags(PdfAnnotation.FLAGS_PRINT);

        PdfAppearance offAp = PdfAppearance.createAppearance(writer, cbWidth, size);
        offAp.setColorStroke(Color.BLACK);
        offAp.setLineWidth(1f);
        // Inset by half a point so the 1-point border is not clipped at the appearance edge.
        offAp.rectangle(0.5f, 0.5f, cbWidth - 1, size - 1);
        offAp.stroke();

        PdfAppearance onAp = PdfAppearance.createAppearance(writer, cbWidth, size);
        onAp.setColorStroke(Color.BLACK);
        onAp.setLineWidth(1f);
        onAp.rectangle(0.5f, 0.5f, cbWidth - 1, size - 1);
        onAp.stroke();
        onAp.setLineWidth(2f);
        // The tick is drawn in two strokes: from the left middle down to a third of the width,
        // then up to the top right, with a 3-point margin.
        onAp.moveTo(3, size / 2);
        onAp.lineTo(cbWidth / 3, 3);
        onAp.lineTo(cbWidth - 3, size - 3);
        onAp.stroke();

        field.setAppearance(PdfAnnotation.APPEARANCE_NORMAL, "Off", offAp);
        field.setAppearance(PdfAnnotation.APPEARANCE_NORMAL, "Yes", onAp);

        // Only "true" or "yes", in any case, mark the box as checked. Any other value, including
        // null, leaves it unchecked.
        boolean checked = "true".equalsIgnoreCase(fc.defaultValue())
                || "Yes".equalsIgnoreCase(fc.defaultValue());
        field.setAppearanceState(checked ? "Yes" : "Off");
        if (checked) {
            // The value is written only when checked; an unchecked box leaves /V unset and relies
            // on the "Off" appearance state.
            field.setValueAsName("Yes");
        }

        String label = fc.label();
        if (label != null && !label.isBlank()) {
            float labelX = llx + cbWidth + 5;
            float labelY = lly + size / 2 - 4;
            drawLabel(stamper, pageNum, labelX, labelY, label, size);
        }

        return field;
    }

    private PdfFormField createDropdownField(PdfWriter writer, Rectangle rect, FieldProperties fc)
            throws IOException, DocumentException {
        TextField tf = new TextField(writer, rect, fc.name());
        if (fc.options() != null) {
            // Display texts and export values are the same strings, so the selected value equals
            // its label.
            tf.setChoices(fc.options().toArray(String[]::new));
            tf.setChoiceExports(fc.options().toArray(String[]::new));
        }
        if (fc.fontSize() > 0) {
            tf.setFontSize(fc.fontSize());
        }
        // The default is applied after the choices are set. It is not checked against the option
        // list.
        if (fc.defaultValue() != null) {
            tf.setText(fc.defaultValue());
        }
        return tf.getComboField();
    }

    private PdfFormField createListboxField(PdfWriter writer, Rectangle rect, FieldProperties fc)
            throws IOException, DocumentException {
        TextField tf = new TextField(writer, rect, fc.name());
        if (fc.options() != null) {
            tf.setChoices(fc.options().toArray(String[]::new));
            tf.setChoiceExports(fc.options().toArray(String[]::new));
        }
        if (fc.fontSize() > 0) {
            tf.setFontSize(fc.fontSize());
        }
        return tf.getListField();
    }

    private PdfFormField createSignatureField(PdfWriter writer, Rectangle rect, FieldProperties fc) {
        PdfFormField field = PdfFormField.createSignature(writer);
        field.setFieldName(fc.name());
        field.setWidget(rect, PdfAnnotation.HIGHLIGHT_INVERT);
        field.setFlags(PdfAnnotation.FLAGS_PRINT);
        return field;
    }

    private PdfFormField createButtonField(PdfWriter writer, Rectangle rect, FieldProperties fc)
            throws IOException, DocumentException {
        PushbuttonField button = new PushbuttonField(writer, rect, fc.name());
        if (fc.defaultValue() != null) {
            button.setText(fc.defaultValue());
        }
        return button.getField();
    }

    private void drawLabel(PdfStamper stamper, int page, float x, float y,
                           String text, float fontSize) throws IOException, DocumentException {
        PdfContentByte over = stamper.getOverContent(page);
        BaseFont bf = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false);
        // Label text is capped at 12 points even when the box is larger, so tall fields do not get
        // oversized labels.
        float size = Math.min(fontSize, 12);
        over.beginText();
        over.setFontAndSize(bf, size);
        over.setColorFill(Color.BLACK);
        // setTextMatrix positions the text in absolute page coordinates, since the over-content
        // has no transform applied here.
        over.setTextMatrix(x, y);
        over.showText(text);
        over.endText();
    }

    // ── Appearance helpers ──────────────────────────────────────────────────────

    /**
     * Maps a CSS font-family name to a BaseFont.
     * "serif" → Times Roman, "monospace" → Courier; any other name falls back to Helvetica.
     * Returns null if the name is null or the font cannot be created.
     */
    public static BaseFont resolveFont(String fontName) {
        if (fontName == null) return null;
        try {
            // The font name is matched case-insensitively. Any name other than serif or monospace,
            // including "sans-serif", maps to Helvetica.
            String baseFontName = switch (fontName.toLowerCase()) {
                case "serif" -> BaseFont.TIMES_ROMAN;
                case "monospace" -> BaseFont.COURIER;
                default -> BaseFont.HELVETICA;
            };
            return BaseFont.createFont(baseFontName, BaseFont.CP1252, false);
        } catch (Exception e) {
            LOG.warn("Failed to resolve font '{}', using default", fontName);
            return null;
        }
    }

    /**
     * Parses a hex color string, optionally prefixed with '#', into a java.awt.Color.
     * Examples: "FF0000" → red, "000000" → black.
     * Returns null if input is null, blank or invalid.
     */
    static Color parseHexColor(String hex) {
        if (hex == null || hex.isBlank()) return null;
        try {
            // Accept both "FF0000" and "#FF0000"
            String clean = hex.startsWith("#") ? hex.substring(1) : hex;
            // Parsed as an RGB integer with the alpha channel ignored. Example: "336699" gives red
            // 0x33, green 0x66 and blue 0x99.
            return new Color(Integer.parseInt(clean, 16));
        } catch (NumberFormatException e) {
            LOG.warn("Invalid hex color '{}', using default", hex);
            return null;
        }
    }

    /**
     * Maps a text alignment string to an alignment constant.
     * @return Element.ALIGN_LEFT, ALIGN_CENTER, or ALIGN_RIGHT; null if input is null/blank.
     */
    static Integer parseAlignment(String align) {
        if (align == null || align.isBlank()) return null;
        return switch (align.toLowerCase()) {
            case "center" -> Element.ALIGN_CENTER;
            case "right" -> Element.ALIGN_RIGHT;
            // Unrecognised values, including "left", fall back to left alignment rather than null.
            default -> Element.ALIGN_LEFT;
        };
    }

    static void rejectIfSigned(PdfReader reader) {
        // Any signed signature field, whatever its count, blocks structural edits, because a full
        // rewrite would invalidate it.
        List<String> signed = reader.getAcroFields().getSignedFieldNames();
        if (signed != null && !signed.isEmpty()) {
            throw new SignaturePreservationException(
                "Cannot perform structural changes on a PDF with " + signed.size()
                + " existing signature(s). Use incremental-save operations (e.g. fill) to preserve signatures.");
        }
    }

    private static void validatePdfBytes(byte[] pdfBytes) {
        if (pdfBytes == null || pdfBytes.length == 0) {
            throw new IllegalArgumentException("PDF bytes must not be null or empty");
        }
    }
}
