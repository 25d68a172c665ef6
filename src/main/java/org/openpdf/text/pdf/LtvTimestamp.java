package org.openpdf.text.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.openpdf.text.DocumentException;

/**
 * Appends an RFC 3161 document timestamp (/Type /DocTimeStamp) as an incremental update.
 */
public final class LtvTimestamp {

    private LtvTimestamp() {
    }

    /**
     * Timestamps the document: the signature named fieldName holds, as its /Contents, the token
     * that the TSA returns for the digest of the signed byte ranges.
     *
     * @param reader    the document to timestamp
     * @param out       where the timestamped document is written
     * @param tsa       the time-stamping authority
     * @param fieldName the name of the new, invisible signature field
     */
    public static void timestamp(PdfReader reader, OutputStream out, TSAClient tsa, String fieldName)
            throws IOException, DocumentException {
        PdfStamper stamper = PdfStamper.createSignature(reader, out, null, null, true);
        PdfSignatureAppearance sap = stamper.getSignatureAppearance();
        sap.setFieldNameForInvisibleSignatures(fieldName);
        PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, new PdfName("ETSI.RFC3161"));
        dic.put(PdfName.TYPE, new PdfName("DocTimeStamp"));
        sap.setCryptoDictionary(dic);

        int reserved = tsa.getTokenSizeEstimate();
        Map<PdfName, Integer> exclusions = new HashMap<>();
        exclusions.put(PdfName.CONTENTS, reserved * 2 + 2);
        sap.preClose(exclusions);

        byte[] token;
        try {
            MessageDigest md = tsa.getMessageDigest();
            try (InputStream in = sap.getRangeStream()) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    md.update(buf, 0, n);
                }
            }
            token = tsa.getTimeStampToken(null, md.digest());
        } catch (Exception e) {
            throw new DocumentException(e);
        }
        if (token.length > reserved) {
            throw new DocumentException("Timestamp token of " + token.length
                    + " bytes does not fit the " + reserved + " bytes reserved");
        }
        byte[] padded = new byte[reserved];
        System.arraycopy(token, 0, padded, 0, token.length);
        PdfDictionary update = new PdfDictionary();
        update.put(PdfName.CONTENTS, new PdfString(padded).setHexWriting(true));
        sap.close(update);
    }
}
