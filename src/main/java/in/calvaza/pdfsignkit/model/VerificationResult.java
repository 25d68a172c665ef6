/*
 * Reports the checks for one signature, and isValid combines them into one verdict.
 */
package in.calvaza.pdfsignkit.model;

import java.security.cert.Certificate;
import java.util.Calendar;
import java.util.List;

/**
 * Verification result for a single PDF signature field.
 */
public record VerificationResult(
        String fieldName,
        String signerName,
        Calendar signingTime,
        List<Certificate> certificateChain,
        boolean integrityValid,
        boolean documentModified,
        boolean hasTimestamp,
        boolean timestampValid,
        boolean hasLtv,
        boolean certificateExpired,
        Boolean certificateRevoked,
        List<String> warnings) {

    /**
     * Requires integrity and no modification or expiry; a null revocation status counts as not
     * revoked, and the timestamp and LTV flags are ignored.
     */
    public boolean isValid() {
        return integrityValid
                && !documentModified
                && !certificateExpired
                && !Boolean.TRUE.equals(certificateRevoked);
    }
}
