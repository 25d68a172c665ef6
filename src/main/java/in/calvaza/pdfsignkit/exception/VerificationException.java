package in.calvaza.pdfsignkit.exception;

/**
 * Thrown when a signed PDF cannot be read or a signature field is missing.
 */
public class VerificationException extends PdfSignKitException {

    public VerificationException(String message)              { super(message); }
    public VerificationException(String message, Throwable t) { super(message, t); }
}
