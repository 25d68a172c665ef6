package in.calvaza.pdfsignkit.exception;

/**
 * Thrown when a form field cannot be read, created, filled or flattened.
 */
public class FormException extends PdfSignKitException {

    public FormException(String message)              { super(message); }
    public FormException(String message, Throwable t) { super(message, t); }
}
