package in.calvaza.pdfsignkit.model;

/**
 * Dimensions and rotation metadata for a PDF page.
 */
public record PageDimensions(float width, float height, int rotation) {

}
