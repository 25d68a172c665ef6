package in.calvaza.pdfsignkit.exception;

/**
 * Thrown when a timestamp token cannot be obtained from a TSA.
 */
public class TimestampException extends PdfSignKitException {

    public TimestampException(String message)              { super(message); }
    public TimestampException(String message, Throwable t) { super(message, t); }
}
