package org.openpdf.text.pdf;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;

/**
 * Certificate chain helpers for LTV verification.
 */
public final class CertificateChainUtil {

    private CertificateChainUtil() {
    }

    /**
     * True when the certificate names itself as issuer and its own key verifies its signature.
     */
    public static boolean isSelfSigned(X509Certificate cert) {
        if (!cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
            return false;
        }
        try {
            cert.verify(cert.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the OCSP URL of the Authority Information Access extension, or null.
     */
    public static String getOcspUrl(X509Certificate cert) {
        byte[] ext = cert.getExtensionValue(Extension.authorityInfoAccess.getId());
        if (ext == null) {
            return null;
        }
        AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(
                ASN1OctetString.getInstance(ext).getOctets());
        for (AccessDescription ad : aia.getAccessDescriptions()) {
            if (AccessDescription.id_ad_ocsp.equals(ad.getAccessMethod())
                    && ad.getAccessLocation().getTagNo() == GeneralName.uniformResourceIdentifier) {
                return ad.getAccessLocation().getName().toString();
            }
        }
        return null;
    }
}
