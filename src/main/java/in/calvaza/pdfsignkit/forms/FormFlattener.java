/*
 * Flattens form fields, turning their current appearance into static page content so they are no
 * longer editable, either for the whole form or for named fields only. Both methods open the bytes
 * through FormReader.openReader and call FormCreator.rejectIfSigned before any stamper is created,
 * passing its SignaturePreservationException through unwrapped. Flattening is switched on with
 * setFormFlattening and carried out when the stamper is closed. Cleanup reuses
 * FormFiller.closeStamper and FormReader.closeReader in finally, after the normal path has closed
 * both objects and nulled them.
 */
package in.calvaza.pdfsignkit.forms;

import in.calvaza.pdfsignkit.exception.FormException;
import in.calvaza.pdfsignkit.exception.SignaturePreservationException;
import in.calvaza.pdfsignkit.model.FormResult;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import org.openpdf.text.pdf.AcroFields;
import org.openpdf.text.pdf.PdfReader;
import org.openpdf.text.pdf.PdfStamper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormFlattener {

    private static final Logger LOG = LoggerFactory.getLogger(FormFlattener.class);

    /**
     * Flatten all form fields in the document.
     */
    public FormResult flattenAllFields(byte[] pdfBytes) {
        validatePdfBytes(pdfBytes);

        PdfReader reader = null;
        PdfStamper stamper = null;
        try {
            reader = FormReader.openReader(pdfBytes, null);
            FormCreator.rejectIfSigned(reader);

            // The field count is taken before stamping because the fields no longer exist once
            // flattening has run; the count covers every field in the form.
            int fieldCount = reader.getAcroFields().getAllFields().size();

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            stamper = new PdfStamper(reader, output);
            // This only sets a switch; the fields are flattened when close is called below.
            stamper.setFormFlattening(true);

            stamper.close();
            reader.close();
            stamper = null;
            reader = null;

            return FormResult.success(output.toByteArray(), fieldCount, false);

        } catch (SignaturePreservationException e) {
            throw e;
        } catch (Exception e) {
            throw new FormException("Failed to flatten form fields", e);
        } finally {
            FormFiller.closeStamper(stamper);
            FormReader.closeReader(reader);
        }
    }

    /**
     * Flatten specific form fields by name.
     */
    public FormResult flattenFields(byte[] pdfBytes, List<String> fieldNames) {
        validatePdfBytes(pdfBytes);
        // An empty list is rejected up front.
        if (fieldNames == null || fieldNames.isEmpty()) {
            throw new IllegalArgumentException("Field names must not be null or empty");
        }

        PdfReader reader = null;
        PdfStamper stamper = null;
        try {
            reader = FormReader.openReader(pdfBytes, null);
            FormCreator.rejectIfSigned(reader);

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            stamper = new PdfStamper(reader, output);

            AcroFields acroFields = stamper.getAcroFields();
            Map<String, AcroFields.Item> allFields = acroFields.getAllFields();

            int flattenedCount = 0;
            // A requested name is registered for flattening only if the form has that field.
            // Unknown names are logged and not counted; for example, ["name", "zip"] on a form
            // with only "name" gives a count of 1.
            for (String fieldName : fieldNames) {
                if (allFields.containsKey(fieldName)) {
                    stamper.partialFormFlattening(fieldName);
                    flattenedCount++;
                } else {
                    LOG.warn("Field '{}' not found for flattening, skipping", fieldName);
                }
            }

            // Partial flattening only takes effect when flattening is switched on; with it on,
            // only the names registered above are flattened. With none registered it would flatten
            // every field, so it stays off then.
            stamper.setFormFlattening(flattenedCount > 0);
            stamper.close();
            reader.close();
            stamper = null;
            reader = null;

            // The returned count is the number of names registered above, not the total number of
            // fields in the form.
            return FormResult.success(output.toByteArray(), flattenedCount, false);

        } catch (SignaturePreservationException e) {
            throw e;
        } catch (Exception e) {
            throw new FormException("Failed to flatten selected fields", e);
        } finally {
            FormFiller.closeStamper(stamper);
            FormReader.closeReader(reader);
        }
    }

    /**
     * Repeats the same check as FormFiller so the class can reject empty input on its own.
     */
    private static void validatePdfBytes(byte[] pdfBytes) {
        if (pdfBytes == null || pdfBytes.length == 0) {
            throw new IllegalArgumentException("PDF bytes must not be null or empty");
        }
    }
}
