package in.calvaza.pdfsignkit.sign;

import in.calvaza.pdfsignkit.exception.SigningException;
import in.calvaza.pdfsignkit.model.SigningParameters;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for loading private keys and certificates from PKCS#12 (.pfx / .p12) key stores.
 */
public final class CertificateUtils {

    private static final Logger LOG = LoggerFactory.getLogger(CertificateUtils.class);

    private CertificateUtils() {
    }

    /**
     * Loads signing parameters from a PKCS#12 file on disk.
     *
     * @param pfxPath       path to the .pfx/.p12 file
     * @param keystorePassword the keystore password
     * @return signing parameters with the private key and certificate chain
     */
    public static SigningParameters loadFromPkcs12(Path pfxPath, char[] keystorePassword) {
        // A null path is rejected here so it surfaces as an argument error rather than failing
        // inside the file system calls.
        if (pfxPath == null) {
            throw new IllegalArgumentException("PFX file path must not be null");
        }
        // Checking existence first turns a missing file into an IllegalArgumentException; any
        // later read failure still becomes a SigningException.
        if (!Files.exists(pfxPath)) {
            throw new IllegalArgumentException("PFX file does not exist: " + pfxPath);
        }
        // The stream is closed here once loading returns or throws; the shared loader never closes
        // the stream it receives.
        try (InputStream is = Files.newInputStream(pfxPath)) {
            return loadFromPkcs12(is, keystorePassword);
        } catch (IOException e) {
            throw new SigningException("Failed to read PFX file: " + pfxPath, e);
        }
    }

    /**
     * Loads signing parameters from PKCS#12 key-store bytes.
     *
     * @param pfxBytes         the .pfx/.p12 file contents
     * @param keystorePassword the keystore password
     * @return signing parameters with the private key and certificate chain
     */
    public static SigningParameters loadFromPkcs12(byte[] pfxBytes, char[] keystorePassword) {
        // An empty array is rejected up front, so an empty key store never reaches KeyStore.load.
        if (pfxBytes == null || pfxBytes.length == 0) {
            throw new IllegalArgumentException("PFX bytes must not be null or empty");
        }
        try (InputStream is = new ByteArrayInputStream(pfxBytes)) {
            return loadFromPkcs12(is, keystorePassword);
        } catch (IOException e) {
            throw new SigningException("Failed to read PFX bytes", e);
        }
    }

    /**
     * Extracts the Common Name (CN) from an X.509 certificate subject.
     *
     * @param certificate the X.509 certificate
     * @return the CN value, the full subject DN if no CN is present, or "Unknown" if the certificate is null
     */
    public static String extractCommonName(X509Certificate certificate) {
        if (certificate == null) {
            return "Unknown";
        }
        X500Principal principal = certificate.getSubjectX500Principal();
        String dn = principal.getName(X500Principal.RFC2253);
        // Only commas that are not escaped split the subject, so "CN=Doe\, Jane" stays whole.
        for (String part : dn.split("(?<!\\\\),")) {
            String trimmed = part.trim();
            // The match ignores case, and the first CN in RFC 2253 order wins; substring(3) drops
            // the "CN=" prefix and the RFC 2253 escapes are undone.
            if (trimmed.toUpperCase().startsWith("CN=")) {
                return Rdn.unescapeValue(trimmed.substring(3)).toString();
            }
        }
        // With no CN present the whole RFC 2253 subject is returned, so callers always get a
        // non-null string.
        return dn;
    }

    /**
     * Returns the first alias that has a recoverable private key and a non-empty chain; alias
     * order comes from the key store, so with several usable entries the choice is not fixed.
     */
    private static SigningParameters loadFromPkcs12(InputStream inputStream, char[] keystorePassword) {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(inputStream, keystorePassword);

            Enumeration<String> aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (!ks.isKeyEntry(alias)) {
                    LOG.debug("Skipping alias '{}' — not a key entry", alias);
                    continue;
                }

                PrivateKey privateKey;
                try {
                    // The store password is reused as the key password, so an entry protected by a
                    // different password is skipped rather than treated as fatal.
                    privateKey = (PrivateKey) ks.getKey(alias, keystorePassword);
                } catch (UnrecoverableKeyException e) {
                    LOG.warn("Cannot recover key for alias '{}': {}", alias, e.getMessage());
                    continue;
                }
                if (privateKey == null) {
                    LOG.debug("Skipping alias '{}' — null private key", alias);
                    continue;
                }

                Certificate[] chain = ks.getCertificateChain(alias);
                if (chain == null || chain.length == 0) {
                    LOG.warn("Skipping alias '{}' — no certificate chain", alias);
                    continue;
                }

                LOG.info("Loaded private key and {} certificate(s) from alias '{}'", chain.length, alias);
                return SigningParameters.builder()
                        .privateKey(privateKey)
                        .certificateChain(chain)
                        .build();
            }

            // Reached when no entries exist or every key entry was skipped.
            throw new SigningException("PKCS#12 key store contains no usable private key entry");
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
            throw new SigningException("Failed to load PKCS#12 key store", e);
        } catch (IOException e) {
            // KeyStore.load reports a wrong password as an IOException, which is why this case
            // gets its own message.
            throw new SigningException("Failed to load PKCS#12 key store — incorrect password or corrupted file", e);
        }
    }
}
