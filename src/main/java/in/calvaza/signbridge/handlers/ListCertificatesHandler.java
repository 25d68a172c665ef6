/*
 * Lists certificates from the Windows MY key store that can be used for signing. Key entries are
 * filtered by their KeyUsage and EKU extensions. Each certificate is then joined by SHA-1
 * thumbprint with provider names parsed from certutil output, which is cached for five minutes, to
 * decide requiresPin. Each accepted thumbprint is also handed to WindowsMyHelper.rememberAlias
 * along with its key-store alias, and the method returns a JSON array with one object per
 * certificate.
 */
package in.calvaza.signbridge.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ListCertificatesHandler implements CommandHandler {

    // EKUs that indicate signing capability
    private static final Set<String> SIGNING_EKUS = Set.of(
        "1.3.6.1.4.1.311.10.3.12",  // Document Signing
        "1.2.840.113583.1.1.5",      // Adobe PDF Signing
        "1.3.6.1.5.5.7.3.4",         // Email Protection (S/MIME)
        "1.3.6.1.5.5.7.3.3"          // Code Signing
    );

    // Microsoft software-only CSP provider name prefixes (never require PIN)
    private static final String[] SOFTWARE_PROVIDER_PREFIXES = {
        "microsoft base cryptographic provider",
        "microsoft enhanced cryptographic provider",
        "microsoft enhanced rsa and aes cryptographic provider",
        "microsoft strong cryptographic provider",
        "microsoft software key storage provider",
        "microsoft rsa schannel cryptographic provider",
        "microsoft base dss cryptographic provider",
        "microsoft base dss and diffie-hellman cryptographic provider",
        "microsoft enhanced dss and diffie-hellman cryptographic provider",
        "microsoft platform crypto provider"
    };

    // Cache provider names briefly (thumbprint → providerName)
    private static final long PROVIDER_CACHE_TTL_MS = 300_000;
    /**
     * Starting at zero with an empty map makes the first call run certutil. An empty map also
     * counts as a miss at any age.
     */
    private static volatile long providerCacheFetchedAt = 0;
    private static volatile Map<String, String> providerCache = Map.of();

    @Override
    public JsonNode handle(JsonNode params, ObjectMapper mapper) throws Exception {
        // The provider map is loaded once before enumeration, so each alias costs only a map
        // lookup.
        Map<String, String> providerByThumbprint = loadProviderNames();

        ArrayNode results = mapper.createArrayNode();
        KeyStore ks = WindowsMyHelper.getWindowsMyKeyStore();

        Enumeration<String> aliases = ks.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            // Any exception while handling one alias skips that certificate silently, so the rest
            // of the list is still returned.
            try {
                // Only entries that have a private key pass this check, which is why hasPrivateKey
                // is written as a constant true below.
                if (!ks.isKeyEntry(alias)) continue;
                X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
                if (cert == null) continue;

                // If KeyUsage is present, it must include digitalSignature
                boolean[] keyUsage = cert.getKeyUsage();
                // Index 0 of getKeyUsage is the digitalSignature bit, and null means the extension
                // is absent and the certificate is accepted. A certificate whose KeyUsage has only
                // keyEncipherment is skipped.
                if (keyUsage != null && !keyUsage[0]) continue;

                // If EKUs are present, one of them must be a signing EKU
                List<String> ekuOids;
                // A parsing failure is treated like an absent extension, so the EKU check below
                // lets the certificate through.
                try {
                    ekuOids = cert.getExtendedKeyUsage();
                } catch (Exception ignored) {
                    ekuOids = null;
                }
                // A certificate whose only EKU is serverAuth (1.3.6.1.5.5.7.3.1) is skipped. One
                // with no EKU extension is accepted.
                if (ekuOids != null && !ekuOids.isEmpty()) {
                    boolean hasSigningEku = false;
                    for (String oid : ekuOids) {
                        if (SIGNING_EKUS.contains(oid)) { hasSigningEku = true; break; }
                    }
                    if (!hasSigningEku) continue;
                }

                // requiresPin: derive from actual Windows CSP provider name
                boolean requiresPin = false;
                String thumbprint = CertUtil.getThumbprint(cert);
                WindowsMyHelper.rememberAlias(thumbprint, alias);
                // Provider map keys are lowercase hex with no whitespace, so the thumbprint is
                // lower-cased to match. When no provider is found, requiresPin stays false and
                // providerName is left out of the output.
                String provider = providerByThumbprint.get(thumbprint.toLowerCase());
                if (provider != null) {
                    requiresPin = !isSoftwareProvider(provider);
                }

                // Build human-readable EKU names for certificateUsage field
                ArrayList<String> ekuNames = new ArrayList<>();
                // Only the four recognised OIDs get names and any other OIDs are dropped. Without
                // an EKU extension, certificateUsage is an empty array.
                if (ekuOids != null) {
                    for (String oid : ekuOids) {
                        switch (oid) {
                            case "1.3.6.1.4.1.311.10.3.12" -> ekuNames.add("Document Signing");
                            case "1.2.840.113583.1.1.5"     -> ekuNames.add("Adobe PDF Signing");
                            case "1.3.6.1.5.5.7.3.4"        -> ekuNames.add("Email Protection");
                            case "1.3.6.1.5.5.7.3.3"        -> ekuNames.add("Code Signing");
                        }
                    }
                }

                ObjectNode certObj = mapper.createObjectNode();
                certObj.put("subject", cert.getSubjectX500Principal().getName());
                certObj.put("issuer", cert.getIssuerX500Principal().getName());
                // BigInteger.toString(16) drops leading zeros, so a serial of 255 is sent as "FF".
                certObj.put("serialNumber", cert.getSerialNumber().toString(16).toUpperCase());
                // Instant.toString produces ISO-8601 UTC text ending in Z.
                certObj.put("validFrom", cert.getNotBefore().toInstant().toString());
                certObj.put("validTo", cert.getNotAfter().toInstant().toString());
                certObj.put("thumbprint", thumbprint);
                certObj.put("hasPrivateKey", true);
                certObj.put("requiresPin", requiresPin);
                if (provider != null) certObj.put("providerName", provider);

                ArrayNode usageArr = mapper.createArrayNode();
                for (String name : ekuNames) usageArr.add(name);
                certObj.set("certificateUsage", usageArr);

                results.add(certObj);
            } catch (Exception ignored) {}
        }
        return results;
    }

    /**
     * Runs {@code certutil -user -silent -store My} and returns a map of
     * {thumbprint(lowercase) → providerName} for certs that advertise a
     * Provider line (which is the signal used to determine requiresPin).
     * Results are cached for {@link #PROVIDER_CACHE_TTL_MS}.
     */
    private static Map<String, String> loadProviderNames() {
        // A hit needs a non-empty map that is younger than the TTL. A certutil run that finds
        // nothing, or fails, caches an empty map, so the next call runs certutil again.
        long now = System.currentTimeMillis();
        Map<String, String> cached = providerCache;
        if (!cached.isEmpty() && now - providerCacheFetchedAt < PROVIDER_CACHE_TTL_MS) {
            return cached;
        }

        HashMap<String, String> result = new HashMap<>();
        try {
            // The -user flag queries the current user's store. Stderr is merged into stdout, so
            // error text passes through the same line parser and is ignored unless it matches.
            ProcessBuilder pb = new ProcessBuilder("certutil", "-user", "-silent", "-store", "My");
            pb.redirectErrorStream(true);
            Process proc = pb.start();

            // Each Provider line is credited to the most recent Cert Hash line above it. A hash
            // line "Cert Hash(sha1): ab cd ef" becomes the key "abcdef".
            String currentThumbprint = null;
            Pattern hashPattern = Pattern.compile(
                    "Cert Hash\\(sha1\\):\\s*([0-9a-fA-F\\s]+)", Pattern.CASE_INSENSITIVE);
            Pattern providerPattern = Pattern.compile(
                    "^\\s*Provider\\s*=\\s*(.+)$", Pattern.CASE_INSENSITIVE);

            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(proc.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    Matcher hashMatcher = hashPattern.matcher(line);
                    if (hashMatcher.find()) {
                        currentThumbprint = hashMatcher.group(1)
                                .replaceAll("\\s+", "").toLowerCase();
                        continue;
                    }
                    Matcher provMatcher = providerPattern.matcher(line);
                    // matches() anchors the pattern to the whole line. A Provider line that comes
                    // before any hash line is dropped.
                    if (provMatcher.matches() && currentThumbprint != null) {
                        String provider = provMatcher.group(1).trim();
                        if (!provider.isEmpty()) {
                            result.put(currentThumbprint, provider);
                        }
                        continue;
                    }
                    // Other lines (including Key Container) are ignored; certs
                    // without a Provider line keep requiresPin=false.
                }
            }
            // The output is read to its end before waiting, so the child cannot stall on a full
            // pipe. The exit code is not inspected.
            proc.waitFor();
        } catch (Exception e) {
            // After a failure, whatever was parsed before it is still cached and returned.
            System.err.println("[ListCertificatesHandler] certutil failed: " + e.getMessage());
        }

        // Map.copyOf keeps the cached instance immutable for concurrent readers.
        providerCache = Map.copyOf(result);
        // The timestamp is the time the call started, not the time certutil finished.
        providerCacheFetchedAt = now;
        return result;
    }

    /** Returns true when the provider is a Microsoft software-only CSP (no physical token). */
    private static boolean isSoftwareProvider(String providerName) {
        // The match is a case-insensitive prefix test. "Microsoft Enhanced RSA and AES
        // Cryptographic Provider" counts as software, while any provider name outside the list
        // makes requiresPin true.
        String lower = providerName.toLowerCase().trim();
        for (String prefix : SOFTWARE_PROVIDER_PREFIXES) {
            if (lower.startsWith(prefix)) return true;
        }
        return false;
    }
}
