package org.openpdf.text.pdf;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages Long-Term Validation (LTV) verification data for a PDF document.
 *
 * <p>
 * LTV enables the validation of document signatures at any point in the future,
 * even after the signing certificate has expired or been revoked. This is
 * achieved by embedding all necessary validation data (certificates, CRLs, OCSP
 * responses) directly into the PDF document's DSS (Document Security Store).
 * </p>
 *
 * <h2>Stored Structures</h2>
 * <p>
 * The LTV data is written into the following structures:
 * </p>
 * <ul>
 * <li><b>/DSS</b> - Document Security Store dictionary in the Catalog</li>
 * <li><b>/VRI</b> - Validation Related Information dictionary containing
 * signature-specific data</li>
 * <li><b>/Certs</b> - Array of certificate streams for chain validation</li>
 * <li><b>/CRLs</b> - Array of Certificate Revocation List streams</li>
 * <li><b>/OCSPs</b> - Array of OCSP response streams</li>
 * </ul>
 *
 * <h2>Usage Example</h2>
 *
 * <pre>{@code
 * PdfStamper stamper = new PdfStamper(reader, output, null, true);
 * LtvVerification ltv = new LtvVerification(stamper);
 *
 * // Add verification data for each signature
 * ltv.addVerification("Signature1", ocspClient, crlClient, LtvVerification.RevocationLevel.OCSP_CRL);
 * ltv.addVerification("Signature2", ocspClient, crlClient, LtvVerification.RevocationLevel.OCSP_CRL);
 *
 * // Embed all collected data into the PDF
 * ltv.merge();
 *
 * stamper.close();
 * }</pre>
 */
public class LtvVerification {

    private static final Logger LOG = Logger.getLogger(LtvVerification.class.getName());

    /**
     * Level of revocation data to embed during LTV verification.
     */
    public enum RevocationLevel {
        /**
         * Embed only OCSP responses.
         */
        OCSP,

        /**
         * Embed only CRLs.
         */
        CRL,

        /**
         * Embed OCSP responses, falling back to CRLs when no OCSP response
         * could be obtained.
         */
        OCSP_CRL,

        /**
         * Best-effort revocation data.
         * Attempts OCSP only and does not warn if revocation data is unavailable.
         */
        OCSP_OPTIONAL
    }

    // Core components
    private final PdfStamper stamper;
    private final PdfReader reader;
    private final PdfWriter writer;
    private final AcroFields acroFields;

    // Collected verification data
    private final Set<ByteArrayWrapper> allCerts = new LinkedHashSet<>();
    private final Set<ByteArrayWrapper> allCrls = new LinkedHashSet<>();
    private final Set<ByteArrayWrapper> allOcsps = new LinkedHashSet<>();
    private final Map<String, VriData> vriEntries = new LinkedHashMap<>();

    // State
    private boolean merged = false;

    /**
     * Creates a new LTV verification manager.
     *
     * @param stamper the PdfStamper for the document to validate
     */
    public LtvVerification(PdfStamper stamper) {
        this.stamper = stamper;
        this.reader = stamper.getReader();
        this.writer = stamper.getWriter();
        this.acroFields = stamper.getAcroFields();
    }

    /**
     * Adds LTV verification data for a specific signature.
     *
     * <p>This method retrieves the signature from the named signature field,
     * extracts the signer and intermediate certificates, and fetches
     * revocation data (OCSP and/or CRL) based on the specified level.</p>
     *
     * @param signatureName  the name of the signature field
     * @param ocspClient     client for retrieving OCSP responses (may be null if OCSP not needed)
     * @param crlClient      client for retrieving CRLs (may be null if CRL not needed)
     * @param level          the level of revocation data to collect
     * @return true if verification data was successfully added
     * @throws IOException              if the signature cannot be read or verified data fetched
     * @throws NoSuchAlgorithmException if the digest algorithm is not available
     */
    public boolean addVerification(String signatureName, OcspClient ocspClient,
                                   CrlClient crlClient, RevocationLevel level)
            throws IOException, NoSuchAlgorithmException {

        if (merged) {
            throw new IllegalStateException("LTV verification data has already been merged. Create a new LtvVerification instance.");
        }

        // Get the signature dictionary
        PdfDictionary sigDict = acroFields.getSignatureDictionary(signatureName);
        if (sigDict == null) {
            LOG.warning("Signature field not found: " + signatureName);
            return false;
        }

        // Get the signature contents for VRI key
        PdfString contents = sigDict.getAsString(PdfName.CONTENTS);
        if (contents == null) {
            LOG.warning("Signature has no /Contents: " + signatureName);
            return false;
        }

        // The VRI key is derived from the raw /Contents bytes, so two signatures with identical
        // contents share one VRI entry and the later call replaces the earlier one.
        String vriKey = computeVriKey(contents.getOriginalBytes());
        PdfName subFilter = sigDict.getAsName(PdfName.SUBFILTER);

        // Parse the signature to get certificates
        Certificate[] certs;
        try {
            PdfPKCS7 pkcs7;
            // For the x509.rsa_sha1 subfilter the certificate lives in /Cert, either as a single
            // string or as an array whose first element is used; /Contents then holds only the raw
            // signature value.
            if (PdfName.ADBE_X509_RSA_SHA1.equals(subFilter)) {
                PdfString certStr = sigDict.getAsString(PdfName.CERT);
                if (certStr == null) {
                    PdfArray certArr = sigDict.getAsArray(PdfName.CERT);
                    if (certArr != null && certArr.size() > 0) {
                        certStr = certArr.getAsString(0);
                    }
                }
                pkcs7 = new PdfPKCS7(
                        contents.getOriginalBytes(),
                        certStr != null ? certStr.getBytes() : null,
                        "BC");
            } else {
                pkcs7 = new PdfPKCS7(contents.getOriginalBytes(), "BC");
            }
            certs = pkcs7.getCertificates();
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Could not parse signature certificates for " + signatureName, e);
            return false;
        }

        if (certs == null || certs.length == 0) {
            LOG.warning("No certificates found in signature: " + signatureName);
            return false;
        }

        VriData vri = new VriData();

        // Process certificates
        for (Certificate cert : certs) {
            // A certificate that cannot be encoded is skipped but still goes through the
            // revocation loop below, so its revocation data may be embedded without the
            // certificate itself.
            try {
                byte[] encoded = cert.getEncoded();
                ByteArrayWrapper wrapper = new ByteArrayWrapper(encoded);
                // The same wrapper goes into both the document-wide set and this signature's set;
                // the sets compare contents, so a certificate shared by several signatures is
                // stored once in /Certs.
                allCerts.add(wrapper);
                vri.certs.add(wrapper);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Could not encode certificate", e);
            }
        }

        // Fetch revocation data for each certificate (except self-signed ones)
        for (int i = 0; i < certs.length; i++) {
            X509Certificate checkCert = (X509Certificate) certs[i];
            X509Certificate issuerCert = null;

            // Find issuer certificate: the next one only if it issued this one, since a PKCS#7
            // certificate set need not be in chain order
            if (i + 1 < certs.length && ((X509Certificate) certs[i + 1]).getSubjectX500Principal()
                    .equals(checkCert.getIssuerX500Principal())) {
                issuerCert = (X509Certificate) certs[i + 1];
            } else {
                // Look for the issuer elsewhere in the chain
                for (Certificate c : certs) {
                    X509Certificate xc = (X509Certificate) c;
                    // Otherwise the issuer is looked up by subject name; the inequality check keeps
                    // a certificate from being chosen as its own issuer.
                    if (xc.getSubjectX500Principal().equals(checkCert.getIssuerX500Principal()) &&
                            !xc.equals(checkCert)) {
                        issuerCert = xc;
                        break;
                    }
                }
            }

            // Skip self-signed certificates
            if (CertificateChainUtil.isSelfSigned(checkCert)) {
                continue;
            }

            boolean gotRevocationData = false;

            // Try OCSP first
            if ((level == RevocationLevel.OCSP || level == RevocationLevel.OCSP_CRL ||
                    level == RevocationLevel.OCSP_OPTIONAL) && ocspClient != null && issuerCert != null) {
                try {
                    String ocspUrl = CertificateChainUtil.getOcspUrl(checkCert);
                    if (ocspUrl != null) {
                        // The passed ocspClient only gates this branch, since a new client is
                        // built per certificate with the URL taken from the certificate.
                        OcspClientBouncyCastle ocspBC = new OcspClientBouncyCastle(checkCert, issuerCert, ocspUrl);
                        byte[] ocspResponse = ocspBC.getEncoded();
                        if (ocspResponse != null && ocspResponse.length > 0) {
                            ByteArrayWrapper wrapper = new ByteArrayWrapper(ocspResponse);
                            allOcsps.add(wrapper);
                            vri.ocsps.add(wrapper);
                            gotRevocationData = true;
                            LOG.fine(() -> "Got OCSP response for " + checkCert.getSubjectX500Principal().getName());
                        }
                    }
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "OCSP retrieval failed for " + checkCert.getSubjectX500Principal().getName(), e);
                }
            }

            // Fall back to CRL if no OCSP response was obtained
            if (!gotRevocationData && (level == RevocationLevel.CRL || level == RevocationLevel.OCSP_CRL) && crlClient != null) {
                try {
                    Collection<byte[]> crlBytes = crlClient.getEncoded(checkCert, null);
                    if (crlBytes != null) {
                        for (byte[] crl : crlBytes) {
                            if (crl != null && crl.length > 0) {
                                ByteArrayWrapper wrapper = new ByteArrayWrapper(crl);
                                allCrls.add(wrapper);
                                vri.crls.add(wrapper);
                                // Empty or null entries in the returned collection are ignored and
                                // do not count as revocation data.
                                gotRevocationData = true;
                            }
                        }
                    }
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "CRL retrieval failed for " + checkCert.getSubjectX500Principal().getName(), e);
                }
            }

            // OCSP_OPTIONAL stays silent on missing data; every other level logs a warning but
            // still records the signature.
            if (!gotRevocationData && level != RevocationLevel.OCSP_OPTIONAL) {
                LOG.warning("No revocation data obtained for certificate: " + checkCert.getSubjectX500Principal().getName());
            }
        }

        // A VRI entry is recorded even if no revocation data was obtained, as long as at least one
        // certificate was parsed.
        vriEntries.put(vriKey, vri);
        LOG.info(() -> "Added LTV verification for '" + signatureName + "' (VRI key: " + vriKey + "), certs=" + vri.certs.size() +
                ", ocsps=" + vri.ocsps.size() + ", crls=" + vri.crls.size());
        return true;
    }

    /**
     * Adds LTV verification data for all signatures in the document.
     *
     * @param ocspClient the OCSP client for retrieving responses
     * @param crlClient  the CRL client for retrieving CRLs
     * @param level      the level of revocation data to collect
     * @return true if verification data was successfully added for at least one signature
     * @throws IOException              if signature verification fails
     * @throws NoSuchAlgorithmException if digest algorithm unavailable
     */
    public boolean addVerificationForAllSignatures(OcspClient ocspClient, CrlClient crlClient,
                                                   RevocationLevel level)
            throws IOException, NoSuchAlgorithmException {

        // A field that fails is counted as not added; the result is true if any single signature
        // succeeded.
        List<String> names = acroFields.getSignedFieldNames();
        boolean anyAdded = false;
        for (String name : names) {
            if (addVerification(name, ocspClient, crlClient, level)) {
                anyAdded = true;
            }
        }
        return anyAdded;
    }

    /**
     * Adds a certificate to the DSS without fetching revocation data.
     *
     * @param cert DER-encoded certificate bytes
     */
    public void addCertificate(byte[] cert) {
        // Certificates added here go only into the document-wide /Certs array and are not tied to
        // any VRI entry.
        if (cert != null && cert.length > 0) {
            allCerts.add(new ByteArrayWrapper(cert));
        }
    }

    /**
     * Adds a CRL to the DSS.
     *
     * @param crl DER-encoded CRL bytes
     */
    public void addCrl(byte[] crl) {
        if (crl != null && crl.length > 0) {
            allCrls.add(new ByteArrayWrapper(crl));
        }
    }

    /**
     * Adds an OCSP response to the DSS.
     *
     * @param ocsp DER-encoded OCSP response bytes
     */
    public void addOcspResponse(byte[] ocsp) {
        if (ocsp != null && ocsp.length > 0) {
            allOcsps.add(new ByteArrayWrapper(ocsp));
        }
    }

    /**
     * Embeds all collected LTV verification data into the PDF document.
     *
     * <p>This method writes the DSS dictionary to the PDF Catalog, including
     * all certificates, CRLs, OCSP responses, and per-signature VRI entries.</p>
     *
     * <p>After a successful merge, neither merge nor addVerification can be called again.</p>
     *
     * @throws IOException if writing to the PDF fails
     */
    public void merge() throws IOException {
        if (merged) {
            throw new IllegalStateException("Already merged");
        }

        // With nothing collected, merge returns early without setting merged, so further data may
        // still be added and merged later.
        if (allCerts.isEmpty() && allCrls.isEmpty() && allOcsps.isEmpty()) {
            LOG.info("No LTV verification data to merge");
            return;
        }

        // A /DSS already present, from an earlier LTV pass, is extended: its streams join the
        // collected data and its VRI entries stay unless replaced below.
        PdfDictionary catalog = reader.getCatalog();
        PdfDictionary oldDss = catalog.getAsDict(PdfName.DSS);
        if (oldDss != null) {
            addExisting(oldDss.getAsArray(PdfName.CERTS), allCerts);
            addExisting(oldDss.getAsArray(PdfName.CRLS), allCrls);
            addExisting(oldDss.getAsArray(PdfName.OCSPS), allOcsps);
        }

        // Build DSS dictionary
        PdfDictionary dssDictionary = new PdfDictionary();

        // Add Certs array
        if (!allCerts.isEmpty()) {
            PdfArray certsArray = new PdfArray();
            for (ByteArrayWrapper certData : allCerts) {
                PdfStream stream = new PdfStream(certData.getData());
                stream.flateCompress();
                // Each stream is written as its own indirect object so the arrays hold references
                // rather than inline streams.
                PdfIndirectReference ref = writer.addToBody(stream, false).getIndirectReference();
                certsArray.add(ref);
            }
            dssDictionary.put(PdfName.CERTS, certsArray);
        }

        // Add CRLs array
        if (!allCrls.isEmpty()) {
            PdfArray crlsArray = new PdfArray();
            for (ByteArrayWrapper crlData : allCrls) {
                PdfStream stream = new PdfStream(crlData.getData());
                stream.flateCompress();
                PdfIndirectReference ref = writer.addToBody(stream, false).getIndirectReference();
                crlsArray.add(ref);
            }
            dssDictionary.put(PdfName.CRLS, crlsArray);
        }

        // Add OCSPs array
        if (!allOcsps.isEmpty()) {
            PdfArray ocspsArray = new PdfArray();
            for (ByteArrayWrapper ocspData : allOcsps) {
                PdfStream stream = new PdfStream(ocspData.getData());
                stream.flateCompress();
                PdfIndirectReference ref = writer.addToBody(stream, false).getIndirectReference();
                ocspsArray.add(ref);
            }
            dssDictionary.put(PdfName.OCSPS, ocspsArray);
        }

        // Add VRI dictionary with per-signature validation data
        PdfDictionary oldVri = oldDss == null ? null : oldDss.getAsDict(PdfName.VRI);
        if (!vriEntries.isEmpty() || oldVri != null) {
            PdfDictionary vriDictionary = new PdfDictionary();
            if (oldVri != null) {
                vriDictionary.merge(oldVri);
            }

            for (Map.Entry<String, VriData> entry : vriEntries.entrySet()) {
                String vriKey = entry.getKey();
                VriData vri = entry.getValue();

                PdfDictionary vriEntry = new PdfDictionary();

                // Add Cert array for this signature
                if (!vri.certs.isEmpty()) {
                    PdfArray certArray = new PdfArray();
                    for (ByteArrayWrapper certData : vri.certs) {
                        // VRI arrays write fresh streams instead of reusing the /Certs references,
                        // so each value appears once in the DSS arrays and again in every VRI
                        // entry that lists it.
                        PdfStream stream = new PdfStream(certData.getData());
                        stream.flateCompress();
                        PdfIndirectReference ref = writer.addToBody(stream, false).getIndirectReference();
                        certArray.add(ref);
                    }
                    vriEntry.put(PdfName.CERT, certArray);
                }

                // Add CRL array for this signature
                if (!vri.crls.isEmpty()) {
                    PdfArray crlArray = new PdfArray();
                    for (ByteArrayWrapper crlData : vri.crls) {
                        PdfStream stream = new PdfStream(crlData.getData());
                        stream.flateCompress();
                        PdfIndirectReference ref = writer.addToBody(stream, false).getIndirectReference();
                        crlArray.add(ref);
                    }
                    vriEntry.put(new PdfName("CRL"), crlArray);
                }

                // Add OCSP array for this signature
                if (!vri.ocsps.isEmpty()) {
                    PdfArray ocspArray = new PdfArray();
                    for (ByteArrayWrapper ocspData : vri.ocsps) {
                        PdfStream stream = new PdfStream(ocspData.getData());
                        stream.flateCompress();
                        PdfIndirectReference ref = writer.addToBody(stream, false).getIndirectReference();
                        ocspArray.add(ref);
                    }
                    vriEntry.put(new PdfName("OCSP"), ocspArray);
                }

                // The key is the uppercase hex SHA-1, the form used as a VRI name.
                vriDictionary.put(new PdfName(vriKey), vriEntry);
            }

            dssDictionary.put(PdfName.VRI, vriDictionary);
        }

        // Write DSS to catalog
        PdfIndirectReference dssRef = writer.addToBody(dssDictionary, false).getIndirectReference();
        catalog.put(PdfName.DSS, dssRef);
        // The catalog has to be marked used so the stamper writes the changed catalog object to
        // the output.
        stamper.stamper.markUsed(catalog);

        // merged is set only after every write succeeds, so an exception partway leaves the
        // instance open to another merge.
        merged = true;
        LOG.info(() -> "Merged DSS dictionary: certs=" + allCerts.size() + ", crls=" + allCrls.size() +
                ", ocsps=" + allOcsps.size() + ", vri_entries=" + vriEntries.size());
    }

    /**
     * Adds the decoded streams of an array from an earlier /DSS to a collected set.
     */
    private static void addExisting(PdfArray streams, Set<ByteArrayWrapper> into) throws IOException {
        if (streams == null) {
            return;
        }
        for (int i = 0; i < streams.size(); i++) {
            if (PdfReader.getPdfObject(streams.getPdfObject(i)) instanceof PRStream stream) {
                into.add(new ByteArrayWrapper(PdfReader.getStreamBytes(stream)));
            }
        }
    }

    /**
     * Computes the VRI dictionary key from the signature contents.
     *
     * <p>The VRI key is the hex-encoded SHA-1 hash of the signature contents.</p>
     *
     * @param contentsBytes the raw signature contents bytes
     * @return uppercase hex-encoded SHA-1 hash
     * @throws NoSuchAlgorithmException if SHA-1 is not available
     */
    static String computeVriKey(byte[] contentsBytes) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] hash = md.digest(contentsBytes);

        // SHA-1 gives 20 bytes, so the key is always 40 hex characters.
        StringBuilder sb = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Masking with 0xFF gives an unsigned value; for example byte -1 becomes FF and not a
            // sign-extended value.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Internal class to hold VRI data for a single signature.
     */
    private static class VriData {
        final Set<ByteArrayWrapper> certs = new LinkedHashSet<>();
        final Set<ByteArrayWrapper> crls = new LinkedHashSet<>();
        final Set<ByteArrayWrapper> ocsps = new LinkedHashSet<>();
    }

    /**
     * Wrapper for byte arrays to allow use in HashSet with proper equals/hashCode.
     */
    private static class ByteArrayWrapper {
        private final byte[] data;
        private final int hashCode;

        ByteArrayWrapper(byte[] data) {
            this.data = data;
            // Content-based hash and equality let the LinkedHashSet fields remove duplicates while
            // keeping the order of first insertion.
            this.hashCode = Arrays.hashCode(data);
        }

        byte[] getData() {
            return data;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ByteArrayWrapper)) return false;
            return Arrays.equals(data, ((ByteArrayWrapper) o).data);
        }

        @Override
        public int hashCode() {
            return hashCode;
        }
    }
}
