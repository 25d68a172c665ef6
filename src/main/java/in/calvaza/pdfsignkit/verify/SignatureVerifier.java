package in.calvaza.pdfsignkit.verify;

import in.calvaza.pdfsignkit.exception.VerificationException;
import in.calvaza.pdfsignkit.model.VerificationResult;
import in.calvaza.pdfsignkit.sign.CertificateUtils;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.openpdf.text.pdf.AcroFields;
import org.openpdf.text.pdf.PdfDictionary;
import org.openpdf.text.pdf.PdfName;
import org.openpdf.text.pdf.PdfPKCS7;
import org.openpdf.text.pdf.PdfReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless, thread-safe verifier of digital signatures in PDF documents.
 *
 * <p>All state is local to each method call. No shared mutable state.
 * {@link #verifyAll(byte[])} is <strong>read-only</strong> - it never
 * modifies the input bytes.</p>
 */
public class SignatureVerifier {

    private static final Logger LOG = LoggerFactory.getLogger(SignatureVerifier.class);

    /**
     * Verify all signatures in the given PDF document.
     *
     * <p>This method is <strong>read-only</strong>: it never modifies the
     * input bytes. Returns an empty list if the document has no signatures.</p>
     *
     * @param pdfBytes the signed PDF bytes (must not be null or empty)
     * @return an unmodifiable list of {@link VerificationResult}, one per signature field
     * @throws IllegalArgumentException if pdfBytes is null or empty
     * @throws VerificationException    if the PDF cannot be parsed
     */
    public List<VerificationResult> verifyAll(byte[] pdfBytes) {
        validatePdfBytes(pdfBytes);
        PdfReader reader = null;
        try {
            reader = new PdfReader(pdfBytes);
            AcroFields acroFields = reader.getAcroFields();
            List<String> signedFields = acroFields.getSignedFieldNames();

            if (signedFields == null || signedFields.isEmpty()) {
                return List.of();
            }

            boolean hasLtv = hasDssDictionary(reader);
            List<VerificationResult> results = new ArrayList<>();

            for (String fieldName : signedFields) {
                VerificationResult result = verifySignature(acroFields, fieldName, hasLtv);
                results.add(result);
            }

            return Collections.unmodifiableList(results);
        } catch (VerificationException e) {
            throw e;
        } catch (IOException e) {
            throw new VerificationException("Failed to read PDF document", e);
        } finally {
            closeReader(reader);
        }
    }

    /**
     * Verify a specific signature field by name.
     *
     * <p>This method is <strong>read-only</strong>: it never modifies the
     * input bytes.</p>
     *
     * @param pdfBytes  the signed PDF bytes (must not be null or empty)
     * @param fieldName the name of the signature field to verify (must not be null or blank)
     * @return verification result for the requested field
     * @throws IllegalArgumentException if pdfBytes or fieldName is null/empty
     * @throws VerificationException    if the field is not found or the PDF cannot be parsed
     */
    public VerificationResult verify(byte[] pdfBytes, String fieldName) {
        validatePdfBytes(pdfBytes);
        if (fieldName == null || fieldName.isBlank()) {
            throw new IllegalArgumentException("Field name must not be null or blank");
        }
        PdfReader reader = null;
        try {
            reader = new PdfReader(pdfBytes);
            AcroFields acroFields = reader.getAcroFields();
            List<String> signedFields = acroFields.getSignedFieldNames();

            if (signedFields == null || !signedFields.contains(fieldName)) {
                throw new VerificationException(
                        "Signature field not found or not signed: " + fieldName);
            }

            boolean hasLtv = hasDssDictionary(reader);
            return verifySignature(acroFields, fieldName, hasLtv);
        } catch (VerificationException e) {
            throw e;
        } catch (IOException e) {
            throw new VerificationException("Failed to read PDF document", e);
        } finally {
            closeReader(reader);
        }
    }

    /**
     * Quick integrity check - returns true only if ALL signatures have valid digests.
     *
     * <p>This method is <strong>read-only</strong>: it never modifies the
     * input bytes.</p>
     *
     * @param pdfBytes the signed PDF bytes
     * @return true if every signature has valid cryptographic integrity
     * @throws IllegalArgumentException if pdfBytes is null or empty
     * @throws VerificationException    if the PDF cannot be parsed
     */
    public boolean isIntact(byte[] pdfBytes) {
        List<VerificationResult> results = verifyAll(pdfBytes);
        return results.stream().allMatch(VerificationResult::integrityValid);
    }

    // ==================== Internal Verification ====================

    private VerificationResult verifySignature(
            AcroFields acroFields, String fieldName, boolean hasLtv) {

        List<String> warnings = new ArrayList<>();

        try {
            // 1. Cryptographic verification
            PdfPKCS7 pk7 = acroFields.verifySignature(fieldName);
            // verify() checks the signature value and the message digest
            boolean integrityValid = pk7.verify();

            // 2. Document modification check
            boolean coversWholeDoc = acroFields.signatureCoversWholeDocument(fieldName);
            boolean documentModified = !coversWholeDoc;

            // Check if this signature covers the latest revision
            // If not, later revisions (other signatures or changes) exist
            if (documentModified) {
                int totalRevisions = acroFields.getTotalRevisions();
                int sigRevision = acroFields.getRevision(fieldName);
                if (sigRevision < totalRevisions) {
                    warnings.add("Signature covers revision " + sigRevision
                            + " of " + totalRevisions + " \u2014 later changes exist");
                    // Later revisions are not counted as modification of this signature,
                    // but are reported as a warning
                    documentModified = false;
                }
            }

            // 3. Certificate chain
            Certificate[] certs = pk7.getSignCertificateChain();
            List<Certificate> certList = certs != null ? List.of(certs) : List.of();

            // 4. Signer name
            X509Certificate signerCert = pk7.getSigningCertificate();
            String signerName = signerCert != null
                    ? CertificateUtils.extractCommonName(signerCert) : "Unknown";

            // 5. Signing time
            Calendar signingTime = pk7.getSignDate();

            // 6. Timestamp
            boolean hasTimestamp = pk7.getTimeStampToken() != null;
            boolean timestampValid = false;
            if (hasTimestamp) {
                try {
                    timestampValid = pk7.verifyTimestampImprint();
                } catch (Exception e) {
                    warnings.add("Timestamp verification failed: " + e.getMessage());
                }
            }

            // 7. Certificate expiry
            boolean expired = false;
            if (signerCert != null) {
                try {
                    signerCert.checkValidity(new Date());
                } catch (Exception e) {
                    expired = true;
                }
            }

            // 8. Revocation status (OCSP)
            Boolean revoked = null;
            if (pk7.getOcsp() != null) {
                revoked = !pk7.isRevocationValid();
            }

            return new VerificationResult(
                    fieldName, signerName, signingTime, certList,
                    integrityValid, documentModified,
                    hasTimestamp, timestampValid, hasLtv,
                    expired, revoked,
                    Collections.unmodifiableList(warnings)
            );

        } catch (Exception e) {
            LOG.error("Signature verification failed for '{}': {}",
                    fieldName, e.getMessage());
            return new VerificationResult(
                    fieldName, "Unknown", null, List.of(),
                    false, false, false, false, hasLtv, false, null,
                    List.of("Verification error: " + e.getMessage())
            );
        }
    }

    private boolean hasDssDictionary(PdfReader reader) {
        PdfDictionary catalog = reader.getCatalog();
        return catalog != null && catalog.get(PdfName.DSS) != null;
    }

    private static void closeReader(PdfReader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (Exception e) {
                LOG.debug("Error closing PdfReader", e);
            }
        }
    }

    private static void validatePdfBytes(byte[] pdfBytes) {
        if (pdfBytes == null || pdfBytes.length == 0) {
            throw new IllegalArgumentException("PDF bytes must not be null or empty");
        }
    }
}
