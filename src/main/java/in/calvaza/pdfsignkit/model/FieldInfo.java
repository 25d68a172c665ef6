package in.calvaza.pdfsignkit.model;

import java.util.List;

/**
 * Immutable metadata about a form field found in a PDF.
 */
public record FieldInfo(
        String name,
        FieldType type,
        String value,
        int page,
        float x,
        float y,
        float width,
        float height,
        List<String> options,
        boolean readOnly,
        boolean required,
        boolean signed) {

}
