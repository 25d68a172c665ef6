package in.calvaza.pdfsignkit.model;

/**
 * A text search marker location.
 */
public record TextLocation(float x, float y) {

}
