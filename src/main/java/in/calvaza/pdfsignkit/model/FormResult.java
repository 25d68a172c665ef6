package in.calvaza.pdfsignkit.model;

import java.util.List;
import java.util.Map;

/**
 * Result of one fill or create operation against a PDF form.
 */
public record FormResult(
        byte[] pdfBytes,
        int fieldsProcessed,
        boolean signaturesPreserved,
        List<String> warnings,
        Map<String, String> fieldErrors) {

    /**
     * No warnings and no field errors; both are immutable empty collections.
     */
    public static FormResult success(byte[] pdf, int fieldsProcessed, boolean signaturesPreserved) {
        return new FormResult(pdf, fieldsProcessed, signaturesPreserved, List.of(), Map.of());
    }
}
