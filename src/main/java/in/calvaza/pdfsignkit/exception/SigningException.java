package in.calvaza.pdfsignkit.exception;

/**
 * Thrown when a key store cannot be loaded or a PDF cannot be signed.
 */
public class SigningException extends PdfSignKitException {

    public SigningException(String message)              { super(message); }
    public SigningException(String message, Throwable t) { super(message, t); }
}
