package in.calvaza.pdfsignkit.model;

/**
 * Supported form field types for inspection, creation, and filling.
 */
public enum FieldType {
    /**
     * TEXT comes first; UNKNOWN is the fallback for unrecognised fields.
     */
    TEXT,
    CHECKBOX,
    RADIO,
    DROPDOWN,
    LISTBOX,
    SIGNATURE,
    BUTTON,
    UNKNOWN
}
