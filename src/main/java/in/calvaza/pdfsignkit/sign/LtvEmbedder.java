/*
 * Adds long-term validation data to an already signed PDF and can then timestamp the result. The
 * signature-free check, DSS embedding and optional timestamp run in that order on byte arrays.
 * Each stage opens its own PdfReader over the previous stage's output, using the same optional
 * user password. The DSS stage writes through an appending PdfStamper and gathers OCSP and CRL
 * data for every signature, falling back to bare certificates when that reports nothing added. The
 * timestamp stage requests a token from a TSA and stores it in a fresh DocTimestampN field.
 */
package in.calvaza.pdfsignkit.sign;

import in.calvaza.pdfsignkit.exception.SigningException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.List;

import org.openpdf.text.DocumentException;
import org.openpdf.text.pdf.AcroFields;
import org.openpdf.text.pdf.CrlClientOnline;
import org.openpdf.text.pdf.LtvTimestamp;
import org.openpdf.text.pdf.LtvVerification;
import org.openpdf.text.pdf.OcspClient;
import org.openpdf.text.pdf.PdfPKCS7;
import org.openpdf.text.pdf.PdfReader;
import org.openpdf.text.pdf.PdfStamper;
import org.openpdf.text.pdf.TSAClientBouncyCastle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Embeds native PDF DSS data and optionally appends a document timestamp.
 */
public class LtvEmbedder {

    private static final Logger LOG = LoggerFactory.getLogger(LtvEmbedder.class);
    /**
     * Never called: a non-null client only switches OCSP on, and LtvVerification then asks the
     * responder named in each certificate. CRLs from CrlClientOnline cover certificates that get no
     * OCSP response.
     */
    private static final OcspClient OCSP_LOOKUP_MARKER = () -> null;

    /**
     * Joined with a counter starting at 1, giving field names such as DocTimestamp1 and
     * DocTimestamp2.
     */
    private static final String DOCUMENT_TIMESTAMP_PREFIX = "DocTimestamp";

    /**
     * Embeds DSS data only: no password and no timestamp.
     */
    public byte[] embedLtvData(byte[] signedPdfBytes) {
        return embedLtvData(signedPdfBytes, null, null);
    }

    /**
     * A blank URL is rejected here because the internal overload checks only for null before it
     * contacts the TSA.
     */
    public byte[] embedLtvData(byte[] signedPdfBytes, String tsaUrl) {
        if (tsaUrl == null || tsaUrl.isBlank()) {
            throw new IllegalArgumentException("TSA URL must not be null or blank");
        }
        return embedLtvData(signedPdfBytes, null, tsaUrl);
    }

    /**
     * DSS data is embedded first, so the document timestamp is applied to bytes that already carry
     * it; a null tsaUrl ends after the DSS stage.
     */
    byte[] embedLtvData(byte[] signedPdfBytes, String userPassword, String tsaUrl) {
        validatePdfBytes(signedPdfBytes);

        byte[] withDss = embedNativeDss(signedPdfBytes, userPassword);
        if (tsaUrl == null) {
            return withDss;
        }

        return addDocumentTimestamp(withDss, userPassword, tsaUrl);
    }

    private byte[] embedNativeDss(byte[] signedPdfBytes, String userPassword) {
        try (PdfReader reader = openReader(signedPdfBytes, userPassword)) {
            AcroFields acroFields = reader.getAcroFields();
            List<String> signedFields = acroFields.getSignedFieldNames();
            // An unsigned PDF is returned as the very same array, with no new revision written.
            if (signedFields == null || signedFields.isEmpty()) {
                LOG.info("No signatures found, skipping LTV embedding");
                return signedPdfBytes;
            }

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // The final true selects append mode, so the DSS goes into an incremental update and
            // the existing signed byte ranges are left untouched.
            try (PdfStamper stamper = new PdfStamper(reader, output, null, true)) {
                LtvVerification ltv = new LtvVerification(stamper);
                boolean added = ltv.addVerificationForAllSignatures(
                        OCSP_LOOKUP_MARKER,
                        new CrlClientOnline(),
                        LtvVerification.RevocationLevel.OCSP_CRL);
                // When the revocation lookup reports that nothing was added, the signers'
                // certificates are still stored so the DSS is not left empty.
                if (!added) {
                    addCertificatesOnly(ltv, acroFields, signedFields);
                }
                // Writes the collected data into the document's DSS; it must run before the
                // stamper closes, and the output is read only after that close.
                ltv.merge();
            }

            LOG.info("Embedded native OpenPDF LTV data for {} signature(s)", signedFields.size());
            return output.toByteArray();
        } catch (SigningException e) {
            throw e;
        } catch (Exception e) {
            throw new SigningException("Failed to embed LTV data", e);
        }
    }

    private byte[] addDocumentTimestamp(byte[] pdfBytes, String userPassword, String tsaUrl) {
        try (PdfReader reader = openReader(pdfBytes, userPassword)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            TSAClientBouncyCastle tsaClient = new TSAClientBouncyCastle(tsaUrl);
            tsaClient.setDigestName("SHA-256");
            LtvTimestamp.timestamp(
                    reader,
                    output,
                    tsaClient,
                    nextDocumentTimestampFieldName(reader.getAcroFields()));
            LOG.info("Added document timestamp from TSA {}", tsaUrl);
            return output.toByteArray();
        } catch (IOException | DocumentException e) {
            throw new SigningException("Failed to add LTV document timestamp", e);
        }
    }

    /**
     * Each signature is handled on its own: a failure while verifying one is logged and the loop
     * moves on to the next.
     */
    private void addCertificatesOnly(LtvVerification ltv, AcroFields acroFields, List<String> signedFields) {
        for (String fieldName : signedFields) {
            try {
                PdfPKCS7 pk7 = acroFields.verifySignature(fieldName);
                Certificate[] certs = pk7.getCertificates();
                if (certs == null) {
                    continue;
                }
                for (Certificate cert : certs) {
                    ltv.addCertificate(cert.getEncoded());
                }
            } catch (Exception e) {
                LOG.warn("Failed to add fallback certificates for signature '{}': {}", fieldName, e.getMessage());
            }
        }
    }

    private PdfReader openReader(byte[] pdfBytes, String userPassword) throws IOException {
        // A blank password counts as no password and opens the PDF without one.
        if (userPassword == null || userPassword.isBlank()) {
            return new PdfReader(pdfBytes);
        }
        return new PdfReader(pdfBytes, userPassword.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Probes names upward from 1, e.g. when DocTimestamp1 exists and DocTimestamp2 does not, this
     * returns DocTimestamp2.
     */
    private String nextDocumentTimestampFieldName(AcroFields acroFields) {
        int index = 1;
        String fieldName = DOCUMENT_TIMESTAMP_PREFIX + index;
        while (acroFields.getFieldItem(fieldName) != null) {
            index++;
            fieldName = DOCUMENT_TIMESTAMP_PREFIX + index;
        }
        return fieldName;
    }

    private void validatePdfBytes(byte[] signedPdfBytes) {
        // Rejects input before any PDF parsing or network work starts.
        if (signedPdfBytes == null || signedPdfBytes.length == 0) {
            throw new IllegalArgumentException("Signed PDF bytes must not be null or empty");
        }
    }

}
