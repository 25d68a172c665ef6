/*
 * Holds the signed PDF bytes, signature count and warnings; success fills warnings with an empty
 * immutable list.
 */
package in.calvaza.pdfsignkit.model;

import java.util.List;

/**
 * Result of one signature operation.
 */
public record SignatureResult(byte[] pdfBytes, int signatureCount, List<String> warnings) {

    public static SignatureResult success(byte[] pdfBytes, int signatureCount) {
        return new SignatureResult(pdfBytes, signatureCount, List.of());
    }
}
