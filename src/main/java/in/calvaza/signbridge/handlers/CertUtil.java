package in.calvaza.signbridge.handlers;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

/**
 * Certificate helpers shared by the certificate store handlers.
 */
public final class CertUtil {
    private CertUtil() {}

    /**
     * The hex SHA-1 of the DER certificate, as Windows shows thumbprints. Callers compare it
     * ignoring case.
     */
    public static String getThumbprint(X509Certificate cert) throws Exception {
        return HexFormat.of().withUpperCase().formatHex(
                MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()));
    }
}
