/*
 * Writes new values into the interactive form fields of an in-memory PDF and returns the rewritten
 * bytes inside a FormResult. The single-field, checkbox, radio and clear helpers each wrap their
 * input in a one-entry map and call fillFields, which opens the document through
 * FormReader.openReader, stamps it and records a per-field error instead of stopping at the first
 * bad field. setAllFieldsReadOnly follows the same open, stamp and close sequence but sets the
 * read-only flag on every field. Both methods close the stamper before the reader and then null
 * both references, so the cleanup in finally only acts when an exception cut the sequence short.
 */
package in.calvaza.pdfsignkit.forms;

import in.calvaza.pdfsignkit.exception.FormException;
import in.calvaza.pdfsignkit.model.FormResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openpdf.text.DocumentException;
import org.openpdf.text.pdf.AcroFields;
import org.openpdf.text.pdf.PdfFormField;
import org.openpdf.text.pdf.PdfReader;
import org.openpdf.text.pdf.PdfStamper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormFiller {

    private static final Logger LOG = LoggerFactory.getLogger(FormFiller.class);

    /**
     * Fill a single form field.
     */
    public FormResult fillField(byte[] pdfBytes, String fieldName, String value) {
        return fillFields(pdfBytes, Collections.singletonMap(fieldName, value));
    }

    /**
     * Fill multiple form fields in a single pass.
     */
    public FormResult fillFields(byte[] pdfBytes, Map<String, String> fieldValues) {
        // Both arguments are checked before the PDF is opened, so bad input fails fast with
        // IllegalArgumentException.
        validatePdfBytes(pdfBytes);
        if (fieldValues == null || fieldValues.isEmpty()) {
            throw new IllegalArgumentException("Field values must not be null or empty");
        }

        // Declared outside the try so the finally block can release whichever of the two was
        // actually created.
        PdfReader reader = null;
        PdfStamper stamper = null;
        try {
            reader = FormReader.openReader(pdfBytes, null);

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            stamper = new PdfStamper(reader, output, null, true);

            AcroFields acroFields = stamper.getAcroFields();

            int fieldsFilled = 0;
            List<String> warnings = new ArrayList<>();
            // A LinkedHashMap keeps the errors in the order the input map yielded the field names.
            Map<String, String> fieldErrors = new LinkedHashMap<>();

            for (Map.Entry<String, String> entry : fieldValues.entrySet()) {
                String fieldName = entry.getKey();
                String value = entry.getValue();

                // Unknown names are recorded as "Field not found" and skipped without calling
                // setField, so the remaining fields are still filled.
                AcroFields.Item item = acroFields.getFieldItem(fieldName);
                if (item == null) {
                    fieldErrors.put(fieldName, "Field not found");
                    continue;
                }

                try {
                    // A null value is written as an empty string, which makes a null entry behave
                    // the same as clearField.
                    boolean success = acroFields.setField(fieldName, value != null ? value : "");
                    if (success) {
                        fieldsFilled++;
                    } else {
                        fieldErrors.put(fieldName, "Failed to set value");
                    }
                } catch (IOException | DocumentException e) {
                    fieldErrors.put(fieldName, "Error setting value: " + e.getMessage());
                    LOG.warn("Failed to set field '{}': {}", fieldName, e.getMessage());
                }
            }

            // Closing the stamper is what writes the finished document into output, so it must
            // happen before toByteArray is called below.
            stamper.close();
            reader.close();
            stamper = null;
            reader = null;

            // fieldsFilled counts only successful sets; for example, three entries with one
            // unknown name give 2 here and one entry in fieldErrors.
            return new FormResult(
                    output.toByteArray(), fieldsFilled, true, warnings, fieldErrors);

        } catch (FormException e) {
            throw e;
        } catch (Exception e) {
            throw new FormException("Failed to fill form fields", e);
        } finally {
            closeStamper(stamper);
            FormReader.closeReader(reader);
        }
    }

    /**
     * Set a checkbox field to checked or unchecked.
     */
    public FormResult setCheckbox(byte[] pdfBytes, String fieldName, boolean checked) {
        // "Off" is the standard PDF unchecked state; the checked state is always written as the
        // literal "Yes".
        return fillField(pdfBytes, fieldName, checked ? "Yes" : "Off");
    }

    /**
     * Select a radio button option.
     */
    public FormResult selectRadioOption(byte[] pdfBytes, String groupName, String value) {
        // The value is passed through as-is; FormReader lists a radio group's choices from its
        // appearance states.
        return fillField(pdfBytes, groupName, value);
    }

    /**
     * Clear a form field.
     */
    public FormResult clearField(byte[] pdfBytes, String fieldName) {
        return fillField(pdfBytes, fieldName, "");
    }

    /**
     * Set all form fields to read-only.
     */
    public FormResult setAllFieldsReadOnly(byte[] pdfBytes) {
        validatePdfBytes(pdfBytes);

        PdfReader reader = null;
        PdfStamper stamper = null;
        try {
            reader = FormReader.openReader(pdfBytes, null);

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            stamper = new PdfStamper(reader, output, null, true);

            AcroFields acroFields = stamper.getAcroFields();
            Map<String, AcroFields.Item> allFields = acroFields.getAllFields();

            int count = 0;
            for (String fieldName : allFields.keySet()) {
                // With "setfflags" the read-only bit is added to the field's existing flags. count
                // grows for every field, whatever this call returns.
                acroFields.setFieldProperty(fieldName, "setfflags", PdfFormField.FF_READ_ONLY, null);
                count++;
            }

            stamper.close();
            reader.close();
            stamper = null;
            reader = null;

            return FormResult.success(output.toByteArray(), count, true);

        } catch (FormException e) {
            throw e;
        } catch (Exception e) {
            throw new FormException("Failed to set fields read-only", e);
        } finally {
            closeStamper(stamper);
            FormReader.closeReader(reader);
        }
    }

    /**
     * Package-private so FormFlattener can reuse it. A failure while closing is only logged at
     * debug level, so it cannot replace the exception that led to the cleanup.
     */
    static void closeStamper(PdfStamper stamper) {
        if (stamper != null) {
            try {
                stamper.close();
            } catch (Exception e) {
                LOG.debug("Error closing PdfStamper", e);
            }
        }
    }

    private static void validatePdfBytes(byte[] pdfBytes) {
        if (pdfBytes == null || pdfBytes.length == 0) {
            throw new IllegalArgumentException("PDF bytes must not be null or empty");
        }
    }
}
