/*
 * Unchecked exception that PdfUtils throws to wrap PDF failures; RevocationCheckException extends
 * it.
 */
package in.calvaza.pdfsignkit.exception;

public class PdfSignKitException extends RuntimeException {

    public PdfSignKitException(String message)             { super(message); }
    public PdfSignKitException(String message, Throwable cause) { super(message, cause); }
}
