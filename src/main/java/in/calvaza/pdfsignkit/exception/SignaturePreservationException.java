package in.calvaza.pdfsignkit.exception;

/**
 * Thrown when a structural modification is attempted on a PDF that already contains signatures.
 * Structural modifications (create, delete, rename fields) require a full rewrite and would
 * invalidate existing signatures. Use incremental-save operations (e.g. fill) instead.
 */
public class SignaturePreservationException extends FormException {

    /**
     * Extends FormException, so any catch of FormException placed earlier also intercepts this
     * exception. Callers that must tell the two apart need to catch this type first.
     */
    public SignaturePreservationException(String message) { super(message); }
    public SignaturePreservationException(String message, Throwable cause) { super(message, cause); }
}
