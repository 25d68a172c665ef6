/*
 * Collects CRL URLs, either the one given or else the URI entries of the certificate's CRL
 * distribution points. Each URL is then downloaded with its own HTTP request. Each download that
 * answers 200 adds its body to the result. A failed one is logged at WARNING and skipped, so the
 * collection may be empty but the method does not throw for a failed download.
 */
package org.openpdf.text.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

/**
 * Fetches CRLs over HTTP, from a given URL or from the certificate's CRL distribution points.
 * A CRL that can't be fetched is logged and left out.
 */
public class CrlClientOnline implements CrlClient {

    private static final Logger LOG = Logger.getLogger(CrlClientOnline.class.getName());

    /**
     * Applied separately to connecting and to reading, so one fetch can take up to about 30
     * seconds.
     */
    private static final int TIMEOUT_MS = 15_000;

    public CrlClientOnline() {
    }

    @Override
    public Collection<byte[]> getEncoded(X509Certificate checkCert, String url) {
        List<String> urls = new ArrayList<>();
        // A given URL replaces the distribution points entirely. With both arguments null, nothing
        // is fetched and the list is empty.
        if (url != null) {
            urls.add(url);
        } else if (checkCert != null) {
            urls.addAll(distributionPoints(checkCert));
        }
        List<byte[]> crls = new ArrayList<>();
        for (String u : urls) {
            try {
                crls.add(fetch(u));
                LOG.fine(() -> "Fetched CRL from " + u);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Could not fetch CRL from " + u + ": " + e.getMessage());
            }
        }
        return crls;
    }

    private static List<String> distributionPoints(X509Certificate cert) {
        List<String> urls = new ArrayList<>();
        byte[] ext = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
        if (ext == null) {
            return urls;
        }
        CRLDistPoint points = CRLDistPoint.getInstance(ASN1OctetString.getInstance(ext).getOctets());
        for (DistributionPoint dp : points.getDistributionPoints()) {
            DistributionPointName name = dp.getDistributionPoint();
            // Only full names are used. Points given relative to the issuer, or with no name, are
            // skipped.
            if (name == null || name.getType() != DistributionPointName.FULL_NAME) {
                continue;
            }
            for (GeneralName gn : GeneralNames.getInstance(name.getName()).getNames()) {
                // Non-URI names, such as directory names, are ignored.
                if (gn.getTagNo() == GeneralName.uniformResourceIdentifier) {
                    urls.add(gn.getName().toString());
                }
            }
        }
        return urls;
    }

    private static byte[] fetch(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            int status = conn.getResponseCode();
            // Any status other than 200 counts as a failure and the body is not read.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            try (InputStream in = conn.getInputStream()) {
                return in.readAllBytes();
            }
        } finally {
            // Disconnects on success and failure alike.
            conn.disconnect();
        }
    }
}
