package in.calvaza.pdfsignkit.model;

/**
 * Direction relative to a text match where a signature should be placed.
 */
public enum TextSearchPosition {

    /**
     * Place the signature above the search text.
     */
    ABOVE,

    /**
     * Place the signature below the search text.
     */
    BELOW
}
