package org.openpdf.text.pdf;

import java.security.cert.X509Certificate;
import java.util.Collection;

/**
 * Source of DER-encoded certificate revocation lists for LTV data.
 */
public interface CrlClient {

    /**
     * Returns the CRLs for a certificate.
     *
     * @param checkCert the certificate whose CRLs are wanted
     * @param url       the CRL URL, or null to use the certificate's CRL distribution points
     * @return the DER-encoded CRLs that could be fetched, possibly none
     */
    Collection<byte[]> getEncoded(X509Certificate checkCert, String url);
}
