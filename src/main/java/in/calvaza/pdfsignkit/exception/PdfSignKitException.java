package in.calvaza.pdfsignkit.exception;

// ── Base ────────────────────────────────────────────────────────────────────

public class PdfSignKitException extends RuntimeException {

    /**
     * Unchecked base exception for this library; callers are not forced to declare it.
     */
    public PdfSignKitException(String message)             { super(message); }
    public PdfSignKitException(String message, Throwable cause) { super(message, cause); }
}
