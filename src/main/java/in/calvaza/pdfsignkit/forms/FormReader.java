/*
 * Reads form metadata from in-memory PDF bytes. It can return full field descriptions (type,
 * value, position measured from the top of the page, options and flags), a single value, all
 * values by name, and the names of signed or blank signature fields. Each public method checks its
 * arguments, opens its own PdfReader with openReader, queries AcroFields and closes the reader in
 * finally with closeReader; these two static helpers are package-private and are also used by
 * FormFiller and FormFlattener. An empty field value is reported as null in every method that
 * returns values. Only readAllFields accepts a password; every other method opens the document
 * without one.
 */
package in.calvaza.pdfsignkit.forms;

import in.calvaza.pdfsignkit.exception.FormException;
import in.calvaza.pdfsignkit.model.FieldInfo;
import in.calvaza.pdfsignkit.model.FieldType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openpdf.text.Rectangle;
import org.openpdf.text.pdf.AcroFields;
import org.openpdf.text.pdf.PdfDictionary;
import org.openpdf.text.pdf.PdfFormField;
import org.openpdf.text.pdf.PdfName;
import org.openpdf.text.pdf.PdfNumber;
import org.openpdf.text.pdf.PdfReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormReader {

    private static final Logger LOG = LoggerFactory.getLogger(FormReader.class);

    /**
     * Read all form fields from a PDF document.
     */
    public List<FieldInfo> readAllFields(byte[] pdfBytes) {
        // A null password makes openReader use the constructor without a password.
        return readAllFields(pdfBytes, null);
    }

    /**
     * Read all form fields from a password-protected PDF document.
     */
    public List<FieldInfo> readAllFields(byte[] pdfBytes, byte[] password) {
        validatePdfBytes(pdfBytes);

        PdfReader reader = null;
        try {
            reader = openReader(pdfBytes, password);
            AcroFields acroFields = reader.getAcroFields();

            Map<String, AcroFields.Item> allFields = acroFields.getAllFields();
            // A form with no fields returns an immutable empty list without looking up signature
            // names.
            if (allFields.isEmpty()) {
                return List.of();
            }

            // The signed names are fetched once and shared across all fields, instead of being
            // looked up again for every field.
            List<String> signedNames = acroFields.getSignedFieldNames();
            List<FieldInfo> result = new ArrayList<>(allFields.size());

            for (String fieldName : allFields.keySet()) {
                FieldInfo info = buildFieldInfo(reader, acroFields, fieldName, signedNames);
                if (info != null) {
                    result.add(info);
                }
            }

            // The order follows the key order of getAllFields, and the list cannot be modified by
            // callers.
            return Collections.unmodifiableList(result);

        } catch (FormException e) {
            throw e;
        } catch (Exception e) {
            throw new FormException("Failed to read form fields", e);
        } finally {
            closeReader(reader);
        }
    }

    /**
     * Read a single form field by name.
     */
    public FieldInfo readField(byte[] pdfBytes, String fieldName) {
        validatePdfBytes(pdfBytes);
        // isBlank also rejects names made only of whitespace.
        if (fieldName == null || fieldName.isBlank()) {
            throw new IllegalArgumentException("Field name must not be null or blank");
        }

        PdfReader reader = null;
        try {
            reader = openReader(pdfBytes, null);
            AcroFields acroFields = reader.getAcroFields();

            AcroFields.Item item = acroFields.getFieldItem(fieldName);
            if (item == null) {
                // This FormException reaches the caller unchanged through the first catch below.
                throw new FormException("Field not found: " + fieldName);
            }

            List<String> signedNames = acroFields.getSignedFieldNames();
            FieldInfo info = buildFieldInfo(reader, acroFields, fieldName, signedNames);
            if (info == null) {
                throw new FormException("Could not read field metadata: " + fieldName);
            }
            return info;

        } catch (FormException e) {
            throw e;
        } catch (Exception e) {
            throw new FormException("Failed to read field: " + fieldName, e);
        } finally {
            closeReader(reader);
        }
    }

    /**
     * Read the value of a single field.
     */
    public String readFieldValue(byte[] pdfBytes, String fieldName) {
        validatePdfBytes(pdfBytes);
        if (fieldName == null || fieldName.isBlank()) {
            throw new IllegalArgumentException("Field name must not be null or blank");
        }

        PdfReader reader = null;
        try {
            reader = openReader(pdfBytes, null);
            AcroFields acroFields = reader.getAcroFields();

            if (acroFields.getFieldItem(fieldName) == null) {
                throw new FormException("Field not found: " + fieldName);
            }

            String value = acroFields.getField(fieldName);
            // Turning "" into null gives callers a single way to recognise an unfilled field.
            return (value == null || value.isEmpty()) ? null : value;

        } catch (FormException e) {
            throw e;
        } catch (Exception e) {
            throw new FormException("Failed to read field value: " + fieldName, e);
        } finally {
            closeReader(reader);
        }
    }

    /**
     * Read all field values as a map of field name to value.
     */
    public Map<String, String> readAllFieldValues(byte[] pdfBytes) {
        validatePdfBytes(pdfBytes);

        PdfReader reader = null;
        try {
            reader = openReader(pdfBytes, null);
            AcroFields acroFields = reader.getAcroFields();

            Map<String, AcroFields.Item> allFields = acroFields.getAllFields();
            Map<String, String> values = new LinkedHashMap<>(allFields.size());

            for (String fieldName : allFields.keySet()) {
                String value = acroFields.getField(fieldName);
                // Values may be null, which is why a LinkedHashMap wrapped by unmodifiableMap is
                // used; Map.copyOf and Map.of reject null values.
                values.put(fieldName, (value == null || value.isEmpty()) ? null : value);
            }

            return Collections.unmodifiableMap(values);

        } catch (FormException e) {
            throw e;
        } catch (Exception e) {
            throw new FormException("Failed to read field values", e);
        } finally {
            closeReader(reader);
        }
    }

    /**
     * Check whether the document contains any signed signature fields.
     */
    public boolean hasSignatures(byte[] pdfBytes) {
        validatePdfBytes(pdfBytes);

        PdfReader reader = null;
        try {
            reader = openReader(pdfBytes, null);
            List<String> signed = reader.getAcroFields().getSignedFieldNames();
            // A null list from the library is treated the same as an empty one.
            return signed != null && !signed.isEmpty();
        } catch (Exception e) {
            throw new FormException("Failed to check signatures", e);
        } finally {
            closeReader(reader);
        }
    }

    /**
     * Get the list of signed field names.
     */
    public List<String> getSignedFieldNames(byte[] pdfBytes) {
        validatePdfBytes(pdfBytes);

        PdfReader reader = null;
        try {
            reader = openReader(pdfBytes, null);
            List<String> names = reader.getAcroFields().getSignedFieldNames();
            // The unmodifiable view stops callers from changing the list returned by the library.
            return names == null ? List.of() : Collections.unmodifiableList(names);
        } catch (Exception e) {
            throw new FormException("Failed to get signed field names", e);
        } finally {
            closeReader(reader);
        }
    }

    /**
     * Get the list of blank signature field names (not yet signed).
     */
    public List<String> getBlankSignatureFields(byte[] pdfBytes) {
        validatePdfBytes(pdfBytes);

        PdfReader reader = null;
        try {
            reader = openReader(pdfBytes, null);
            // These are signature fields that exist but do not yet hold a signature value.
            List<String> names = reader.getAcroFields().getFieldNamesWithBlankSignatures();
            return names == null ? List.of() : Collections.unmodifiableList(names);
        } catch (Exception e) {
            throw new FormException("Failed to get blank signature fields", e);
        } finally {
            closeReader(reader);
        }
    }

    /**
     * Builds one FieldInfo from the field's type, its value, the position of its first widget, its
     * options and its /Ff flags. Any missing piece falls back to a default: page 1, zero size, no
     * options, and both flags false.
     */
    private FieldInfo buildFieldInfo(PdfReader reader, AcroFields acroFields, String fieldName,
                                      List<String> signedNames) {
        int rawType = acroFields.getFieldType(fieldName);
        FieldType type = mapFieldType(rawType);

        String value = acroFields.getField(fieldName);
        if (value != null && value.isEmpty()) {
            value = null;
        }

        // getFieldPositions returns five floats per widget: page, llx, lly, urx and ury. Only the
        // first widget is used.
        float[] positions = acroFields.getFieldPositions(fieldName);
        int page = 1;
        float x = 0, y = 0, width = 0, height = 0;

        if (positions != null && positions.length >= 5) {
            page = (int) positions[0];
            float llx = positions[1];
            float lly = positions[2];
            float urx = positions[3];
            float ury = positions[4];

            Rectangle pageSize = reader.getPageSize(page);
            // For 90 or 270 degree rotation the page width serves as the height; for example, a
            // 612x792 page rotated by 90 gives 612.
            float pageHeight = getEffectivePageHeight(reader, page, pageSize);

            x = llx;
            // Converts PDF's bottom-left origin to a top-left one. With page height 792, llx 50,
            // lly 680, urx 250 and ury 700, this gives x 50, y 92, width 200 and height 20.
            y = pageHeight - ury;
            width = urx - llx;
            height = ury - lly;
        }

        List<String> options = null;
        // Radio options come from appearance states, with "Off" removed because it is the
        // unselected state, not a choice; choice fields list the display texts of their /Opt.
        if (type == FieldType.DROPDOWN || type == FieldType.LISTBOX || type == FieldType.RADIO) {
            // Radio groups take their choices from appearance state names, while list and combo
            // fields use their display texts.
            String[] states = type == FieldType.RADIO ? acroFields.getAppearanceStates(fieldName)
                    : acroFields.getListOptionDisplay(fieldName);
            if (states != null && states.length > 0) {
                List<String> optList = new ArrayList<>();
                for (String s : states) {
                    // "Off" is filtered out only for radio groups; a dropdown entry called "Off"
                    // is kept.
                    if (type != FieldType.RADIO || !"Off".equals(s)) {
                        optList.add(s);
                    }
                }
                options = Collections.unmodifiableList(optList);
            }
        }

        boolean readOnly = false;
        boolean required = false;
        AcroFields.Item item = acroFields.getFieldItem(fieldName);
        if (item != null && item.size() > 0) {
            // getMerged(0) is the first widget's dictionary merged with the keys it inherits from
            // the field, so /Ff is found even when it is set on the parent.
            PdfDictionary merged = item.getMerged(0);
            if (merged != null) {
                PdfNumber ffNumber = merged.getAsNumber(PdfName.FF);
                if (ffNumber != null) {
                    int ff = ffNumber.intValue();
                    // Read-only is bit 1 and required is bit 2 of /Ff; for example, ff = 3 sets
                    // both, and ff = 2 sets only required.
                    readOnly = (ff & PdfFormField.FF_READ_ONLY) != 0;
                    required = (ff & PdfFormField.FF_REQUIRED) != 0;
                }
            }
        }

        // A field counts as signed only if its exact name appears in the list of signed names.
        boolean signed = signedNames != null && signedNames.contains(fieldName);

        return new FieldInfo(fieldName, type, value, page, x, y, width, height,
                options, readOnly, required, signed);
    }

    private static float getEffectivePageHeight(PdfReader reader, int page, Rectangle pageSize) {
        int rotation = reader.getPageRotation(page);
        // Only the height is swapped for rotation; the field coordinates themselves are not
        // rotated.
        return (rotation == 90 || rotation == 270) ? pageSize.getWidth() : pageSize.getHeight();
    }

    /**
     * Codes without a matching case, and FIELD_TYPE_NONE, both map to UNKNOWN.
     */
    static FieldType mapFieldType(int rawType) {
        return switch (rawType) {
            case AcroFields.FIELD_TYPE_NONE -> FieldType.UNKNOWN;
            case AcroFields.FIELD_TYPE_PUSHBUTTON -> FieldType.BUTTON;
            case AcroFields.FIELD_TYPE_CHECKBOX -> FieldType.CHECKBOX;
            case AcroFields.FIELD_TYPE_RADIOBUTTON -> FieldType.RADIO;
            case AcroFields.FIELD_TYPE_TEXT -> FieldType.TEXT;
            case AcroFields.FIELD_TYPE_LIST -> FieldType.LISTBOX;
            case AcroFields.FIELD_TYPE_COMBO -> FieldType.DROPDOWN;
            case AcroFields.FIELD_TYPE_SIGNATURE -> FieldType.SIGNATURE;
            default -> FieldType.UNKNOWN;
        };
    }

    /**
     * An IOException while parsing, for example from corrupt bytes or a wrong password, becomes a
     * FormException.
     */
    static PdfReader openReader(byte[] pdfBytes, byte[] password) {
        try {
            if (password != null) {
                return new PdfReader(pdfBytes, password);
            }
            return new PdfReader(pdfBytes);
        } catch (IOException e) {
            throw new FormException("Failed to open PDF document", e);
        }
    }

    /**
     * A failure while closing is only logged at debug level, so it cannot hide the exception that
     * caused the cleanup.
     */
    static void closeReader(PdfReader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (Exception e) {
                LOG.debug("Error closing PdfReader", e);
            }
        }
    }

    /**
     * Rejects null or zero-length input before any parsing is attempted.
     */
    private static void validatePdfBytes(byte[] pdfBytes) {
        if (pdfBytes == null || pdfBytes.length == 0) {
            throw new IllegalArgumentException("PDF bytes must not be null or empty");
        }
    }
}
