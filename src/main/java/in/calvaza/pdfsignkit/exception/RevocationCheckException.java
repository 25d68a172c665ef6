package in.calvaza.pdfsignkit.exception;

/**
 * Thrown when certificate revocation status cannot be determined.
 */
public class RevocationCheckException extends PdfSignKitException {

    /**
     * A revocation lookup failure is a PdfSignKitException, so a handler for the base type also
     * catches it.
     */
    public RevocationCheckException(String message)              { super(message); }
    public RevocationCheckException(String message, Throwable t) { super(message, t); }
}
