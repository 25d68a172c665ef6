/*
 * Finds a PKCS#11 library for a Windows CSP provider name, then uses the SunPKCS11 provider to
 * check a token PIN or to load the private key and chain of the certificate with a given
 * thumbprint. findPkcs11Library tries these steps in turn: a per-name cache, the name-to-DLL
 * table, the CSP's registry entry, thumbprint probing (only when a thumbprint is given) and a
 * scored filesystem scan; whichever step succeeds is cached under the lowercased, trimmed name.
 * Each candidate library is tested by building a fresh provider with createPkcs11Provider, adding
 * it to Security and removing it again by its name. verifyPin always logs out and unregisters its
 * provider. loadSigningCredentials leaves its provider registered on success, so the caller gets
 * it back and owns it. RESOLVED_CACHE and providerCounter are static state shared by every call.
 */
package in.calvaza.signbridge.handlers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PKCS#11 provider management for smart card/USB token signing.
 * <p>
 * Uses java.security.Provider.configure() on the SunPKCS11 prototype for provider creation.
 * <p>
 * PKCS#11 library resolution order:
 * - known provider-name to DLL mapping
 * - registry lookup of the CSP install directory
 * - thumbprint-based probing when the expected certificate is known
 * - filesystem scanning as fallback
 */
public class Pkcs11Helper {

    /**
     * Keys are lowercase fragments matched with contains against the normalized provider name, and
     * the map keeps insertion order. When several keys match, earlier keys are tried first. For
     * example, a name containing both "epass" and "feitian" tries the "epass" DLLs before the
     * "feitian" ones. Values are bare file names, which findByKnownDlls resolves against every
     * search root.
     */
    private static final Map<String, String[]> PROVIDER_TO_PKCS11 = new LinkedHashMap<>();

    /**
     * Bare file names that probeByThumbprint tries under every search root. findKnownLibrary also
     * tries them when no provider name is given; there the first usable hit in root-then-name
     * order wins.
     */
    private static final String[] COMMON_PKCS11_DLLS = {
            "SignatureP11.dll", "eps2003csp11.dll", "ShuttleCsp11_3003.dll",
            "ftpkcs11.dll", "CryptoIDA_pkcs11.dll", "wdpkcs.dll", "WatchKey_PKCS11.dll", "mTokenPKCS11.dll",
            "mtokenpkcs11.dll", "MTokenPKCS11.dll", "ngp11v211.dll", "ngp11v211_64.dll", "ngp11v211_32.dll",
            "eTPKCS11.dll", "eToken.dll", "IDPrimePKCS11.dll", "IDPrimePKCS1164.dll", "gclib.dll", "bit4ipki.dll",
            "bit4xpki.dll", "bit4opki.dll", "OcsPKCS11Wrapper.dll", "asepkcs.dll", "aetpkss1.dll", "siecap11.dll",
            "cmP11.dll", "cmP11_64.dll", "cmP11_32.dll", "cmp1164.dll", "rtPKCS11ECP.dll", "libykcs11.dll",
            "libykcs11-1.dll", "cryptoCertum3PKCS.dll", "cardos11.dll", "cardos11_64.dll", "CnfPkcs11v220.dll",
            "akisp11.dll", "opensc-pkcs11.dll", "onepin-opensc-pkcs11.dll", "dkck201.dll", "pk2priv.dll",
            "acospkcs11.dll"
    };

    /**
     * Maps a normalized provider name, possibly "" for a null or blank name, to the library path
     * that resolved it. An entry is reused only while that file still exists; otherwise the full
     * lookup runs again and overwrites it.
     */
    private static final Map<String, String> RESOLVED_CACHE = new ConcurrentHashMap<>();

    static {
        // Each lookup scans every entry with contains, so a short key such as "acos" or "royal"
        // also fires when it appears inside a longer word of the provider name.
        PROVIDER_TO_PKCS11.put("proxkey", new String[]{"SignatureP11.dll"});
        PROVIDER_TO_PKCS11.put("epass", new String[]{"eps2003csp11.dll", "ShuttleCsp11_3003.dll"});
        PROVIDER_TO_PKCS11.put("mtoken", new String[]{"CryptoIDA_pkcs11.dll", "mTokenPKCS11.dll", "mtokenpkcs11.dll",
                "MTokenPKCS11.dll", "eps2003csp11.dll", "WatchKey_PKCS11.dll", "wdpkcs.dll"});
        PROVIDER_TO_PKCS11.put("cryptoid", new String[]{"CryptoIDA_pkcs11.dll", "mTokenPKCS11.dll", "mtokenpkcs11.dll",
                "MTokenPKCS11.dll", "eps2003csp11.dll", "WatchKey_PKCS11.dll", "wdpkcs.dll"});
        PROVIDER_TO_PKCS11.put("watchkey", new String[]{"WatchKey_PKCS11.dll", "mTokenPKCS11.dll", "wdpkcs.dll"});
        PROVIDER_TO_PKCS11.put("watchdata", new String[]{"wdpkcs.dll", "WatchKey_PKCS11.dll", "mTokenPKCS11.dll"});
        PROVIDER_TO_PKCS11.put("safenet", new String[]{"eTPKCS11.dll", "IDPrimePKCS1164.dll"});
        PROVIDER_TO_PKCS11.put("etoken", new String[]{"eTPKCS11.dll", "eToken.dll"});
        PROVIDER_TO_PKCS11.put("emudhra", new String[]{"eps2003csp11.dll", "ShuttleCsp11_3003.dll"});
        PROVIDER_TO_PKCS11.put("feitian", new String[]{"eps2003csp11.dll", "ShuttleCsp11_3003.dll", "ftpkcs11.dll"});
        PROVIDER_TO_PKCS11.put("trustkey", new String[]{"SignatureP11.dll", "ngp11v211.dll"});
        PROVIDER_TO_PKCS11.put("capricorn", new String[]{"eps2003csp11.dll"});
        PROVIDER_TO_PKCS11.put("moser", new String[]{"eps2003csp11.dll"});
        PROVIDER_TO_PKCS11.put("royal", new String[]{"eps2003csp11.dll"});
        PROVIDER_TO_PKCS11.put("crystal", new String[]{"eps2003csp11.dll"});
        PROVIDER_TO_PKCS11.put("shuttle", new String[]{"ShuttleCsp11_3003.dll", "eps2003csp11.dll"});
        PROVIDER_TO_PKCS11.put("gemalto", new String[]{"gclib.dll", "IDPrimePKCS11.dll", "IDPrimePKCS1164.dll",
                "eTPKCS11.dll"});
        PROVIDER_TO_PKCS11.put("idprime", new String[]{"IDPrimePKCS11.dll", "IDPrimePKCS1164.dll"});
        PROVIDER_TO_PKCS11.put("thales", new String[]{"eTPKCS11.dll", "IDPrimePKCS11.dll", "IDPrimePKCS1164.dll"});
        PROVIDER_TO_PKCS11.put("aladdin", new String[]{"eTPKCS11.dll", "eToken.dll"});
        PROVIDER_TO_PKCS11.put("bit4id", new String[]{"bit4ipki.dll", "bit4xpki.dll", "bit4opki.dll"});
        PROVIDER_TO_PKCS11.put("oberthur", new String[]{"OcsPKCS11Wrapper.dll"});
        PROVIDER_TO_PKCS11.put("idemia", new String[]{"OcsPKCS11Wrapper.dll"});
        PROVIDER_TO_PKCS11.put("athena", new String[]{"asepkcs.dll"});
        PROVIDER_TO_PKCS11.put("idprotect", new String[]{"asepkcs.dll"});
        PROVIDER_TO_PKCS11.put("starsign", new String[]{"aetpkss1.dll"});
        PROVIDER_TO_PKCS11.put("yubikey", new String[]{"libykcs11.dll", "libykcs11-1.dll"});
        PROVIDER_TO_PKCS11.put("yubico", new String[]{"libykcs11.dll", "libykcs11-1.dll"});
        PROVIDER_TO_PKCS11.put("rutoken", new String[]{"rtPKCS11ECP.dll"});
        PROVIDER_TO_PKCS11.put("aktiv", new String[]{"rtPKCS11ECP.dll"});
        PROVIDER_TO_PKCS11.put("nitrokey", new String[]{"opensc-pkcs11.dll"});
        PROVIDER_TO_PKCS11.put("charismathics", new String[]{"cmp1164.dll", "cmP11_64.dll", "cmP11.dll"});
        PROVIDER_TO_PKCS11.put("neowave", new String[]{"cmp1164.dll", "cmP11_64.dll", "cmP11.dll"});
        PROVIDER_TO_PKCS11.put("certum", new String[]{"cryptoCertum3PKCS.dll"});
        PROVIDER_TO_PKCS11.put("cardos", new String[]{"cardos11.dll", "cardos11_64.dll"});
        PROVIDER_TO_PKCS11.put("siemens", new String[]{"cardos11.dll", "cardos11_64.dll"});
        PROVIDER_TO_PKCS11.put("morpho", new String[]{"CnfPkcs11v220.dll"});
        PROVIDER_TO_PKCS11.put("safran", new String[]{"CnfPkcs11v220.dll"});
        PROVIDER_TO_PKCS11.put("nexus", new String[]{"personal64.dll", "personal.dll"});
        PROVIDER_TO_PKCS11.put("opensc", new String[]{"opensc-pkcs11.dll", "onepin-opensc-pkcs11.dll"});
        PROVIDER_TO_PKCS11.put("acos", new String[]{"acospkcs11.dll"});
        PROVIDER_TO_PKCS11.put("akis", new String[]{"akisp11.dll", "bit4opki.dll"});
    }

    /**
     * A PIN check gives either valid=true with a null error, or valid=false with a short message
     * meant for the caller rather than the full diagnostic.
     */
    public record VerifyResult(boolean valid, String error) {}

    /**
     * After a successful load the provider stays registered in Security, so it is returned
     * alongside the key and chain for the caller to use and later remove.
     */
    public record SigningCredentials(PrivateKey privateKey, Certificate[] chain, Provider provider) {}

    /**
     * Passing a null thumbprint means the thumbprint-probing step is skipped.
     */
    public static String findPkcs11Library(String cspProviderName) {
        return findPkcs11Library(cspProviderName, null);
    }

    public static String findPkcs11Library(String cspProviderName, String thumbprint) {
        // Normalizing makes "ePass CSP " and "epass csp" share one cache entry and one table
        // lookup.
        String normalizedProvider = normalize(cspProviderName);
        System.err.println("[Pkcs11Helper.findPkcs11Library] Resolving PKCS#11 library for provider: '" + cspProviderName + "' thumbprint=" + thumbprint);

        String cached = RESOLVED_CACHE.get(normalizedProvider);
        // The existence check drops a cached path whose DLL has been uninstalled; the lookup then
        // falls through to re-resolve.
        if (cached != null && Files.exists(Path.of(cached))) {
            System.err.println("[Pkcs11Helper.findPkcs11Library] Using cached: " + cached);
            return cached;
        }

        // Tokens are built from the raw name but only the filesystem scan uses them, for ranking.
        List<String> providerTokens = extractProviderTokens(cspProviderName);

        // Returns null both for generic Microsoft names and for recognized names whose DLLs are
        // absent, so these always continue to the registry.
        String knownMatch = findKnownLibrary(normalizedProvider);
        if (knownMatch != null) {
            System.err.println("[Pkcs11Helper.findPkcs11Library] Resolved via known library mapping: " + knownMatch);
            RESOLVED_CACHE.put(normalizedProvider, knownMatch);
            return knownMatch;
        }

        String registryMatch = findPkcs11LibraryViaRegistry(cspProviderName);
        if (registryMatch != null) {
            System.err.println("[Pkcs11Helper.findPkcs11Library] Resolved via registry: " + registryMatch);
            RESOLVED_CACHE.put(normalizedProvider, registryMatch);
            return registryMatch;
        }

        // Probing loads every candidate library and reads its certificates, so it runs only when
        // there is a thumbprint to compare against.
        if (thumbprint != null && !thumbprint.isEmpty()) {
            System.err.println("[Pkcs11Helper.findPkcs11Library] Probing all PKCS#11 DLLs by thumbprint...");
            String probeMatch = probeByThumbprint(thumbprint);
            if (probeMatch != null) {
                System.err.println("[Pkcs11Helper.findPkcs11Library] Resolved via thumbprint probing: " + probeMatch);
                RESOLVED_CACHE.put(normalizedProvider, probeMatch);
                return probeMatch;
            }
        }

        System.err.println("[Pkcs11Helper.findPkcs11Library] Scanning filesystem...");
        // Last step. It walks the search roots four levels deep and tries candidates in descending
        // score.
        String searchedMatch = scanSearchRoots(providerTokens);
        if (searchedMatch != null) {
            System.err.println("[Pkcs11Helper.findPkcs11Library] Resolved via filesystem scan: " + searchedMatch);
            RESOLVED_CACHE.put(normalizedProvider, searchedMatch);
            return searchedMatch;
        }

        // Failures are not cached, so the next call retries every step.
        System.err.println("[Pkcs11Helper.findPkcs11Library] FAILED to resolve any PKCS#11 library for provider: " + cspProviderName);
        return null;
    }

    /**
     * Logs in with the PIN. With a null or empty thumbprint, a successful login alone counts as
     * valid; otherwise a key entry with that certificate must also be present.
     */
    public static VerifyResult verifyPin(String pkcs11Library, String pin, String thumbprint) {
        Provider provider = null;
        System.err.println("[Pkcs11Helper.verifyPin] pkcs11Library=" + pkcs11Library);
        System.err.println("[Pkcs11Helper.verifyPin] expectedThumbprint=" + thumbprint);

        try {
            provider = createPkcs11Provider(pkcs11Library);
            // The provider is registered here and, whatever the outcome, unregistered in the
            // finally block.
            Security.addProvider(provider);
            KeyStore ks = KeyStore.getInstance("PKCS11", provider);
            // Loading a PKCS11 key store with a PIN performs the token login; a wrong PIN surfaces
            // as an exception handled below.
            ks.load(null, pin.toCharArray());
            System.err.println("[Pkcs11Helper.verifyPin] PKCS#11 login succeeded");

            if (thumbprint != null && !thumbprint.isEmpty()) {
                boolean found = false;
                int totalAliases = 0;
                int keyEntries = 0;
                int certsWithThumbprint = 0;
                List<String> tokenThumbprints = new ArrayList<>();

                Enumeration<String> aliases = ks.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    totalAliases++;
                    // Only entries with a private key count, because a certificate without its key
                    // cannot sign.
                    if (!ks.isKeyEntry(alias)) {
                        System.err.println("[Pkcs11Helper.verifyPin]   alias='" + alias + "' -> NOT a key entry, skipping");
                        continue;
                    }
                    keyEntries++;
                    // The cast assumes the token holds only X.509 certificates; any other type
                    // throws and is reported through the catch block.
                    X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
                    if (cert == null) {
                        System.err.println("[Pkcs11Helper.verifyPin]   alias='" + alias + "' -> key entry but NO certificate");
                        continue;
                    }
                    String certThumbprint = CertUtil.getThumbprint(cert);
                    certsWithThumbprint++;
                    tokenThumbprints.add(certThumbprint);
                    String certSubject = cert.getSubjectX500Principal().getName();
                    System.err.println("[Pkcs11Helper.verifyPin]   alias='" + alias + "' -> thumbprint=" + certThumbprint + " subject=" + certSubject);
                    // Thumbprints are compared ignoring case, so upper- and lowercase hex strings
                    // match.
                    if (certThumbprint.equalsIgnoreCase(thumbprint)) {
                        System.err.println("[Pkcs11Helper.verifyPin]     MATCH FOUND!");
                        found = true;
                        // Stops at the first match, so the counters in the summary cover only the
                        // aliases seen up to that point.
                        break;
                    } else {
                        System.err.println("[Pkcs11Helper.verifyPin]     MISMATCH (expected " + thumbprint + ")");
                    }
                }
                System.err.println("[Pkcs11Helper.verifyPin] Summary: totalAliases=" + totalAliases + " keyEntries=" + keyEntries + " certsWithThumbprint=" + certsWithThumbprint + " found=" + found);
                if (!found) {
                    // The list of thumbprints on the token goes to the log only; the caller gets
                    // the short message.
                    String detail = "Certificate not found on token. Token has " + certsWithThumbprint +
                            " certificate(s): " + tokenThumbprints + ". Expected: " + thumbprint;
                    System.err.println("[Pkcs11Helper.verifyPin] " + detail);
                    return new VerifyResult(false, "Certificate not found on token");
                }
            }
            return new VerifyResult(true, null);
        } catch (Exception e) {
            String msg = e.getMessage();
            // Some exceptions carry no message, so the class name is used instead, for example
            // "ProviderException".
            if (msg == null) msg = e.getClass().getSimpleName();
            // SunPKCS11 reports a failed login as "load failed" and keeps the token's code
            // (CKR_PIN_INCORRECT) in the causes, so every message of the chain is searched.
            StringBuilder chain = new StringBuilder();
            // The 4096-character cap bounds the search text for long cause chains. A cause with no
            // message appends the text "null".
            for (Throwable t = e; t != null && chain.length() < 4096; t = t.getCause()) {
                chain.append(t.getMessage()).append('\n');
            }
            String lower = chain.toString().toLowerCase(Locale.ROOT);
            // Driver error texts vary, so PIN failures are recognized by substrings of the
            // lowercased messages; anything else is returned with its original text.
            if (lower.contains("pin incorrect") || lower.contains("pin_incorrect") ||
                    lower.contains("wrong pin") || lower.contains("cka_pin") || lower.contains("login failed")) {
                return new VerifyResult(false, "Incorrect PIN");
            }
            // Non-PIN errors return the top-level message, not the joined chain.
            return new VerifyResult(false, msg);
        } finally {
            if (provider != null) {
                // A PKCS#11 login holds for the whole process, so it is ended here; otherwise the
                // next call would find the token logged in and check no PIN.
                try {
                    ((AuthProvider) provider).logout();
                } catch (Exception ignored) {
                }
                // Removal uses the unique generated name, so providers from other calls stay
                // registered.
                try {
                    Security.removeProvider(provider.getName());
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Verifies PIN via the native OS PIN dialog (Windows-MY key store).
     * Requests key access via Windows CSP, which triggers the middleware's PIN prompt.
     * Once authenticated, the PIN is cached in the CSP session.
     */
    public static VerifyResult verifyPinViaNativeDialog(String thumbprint) {
        System.err.println("[Pkcs11Helper.verifyPinViaNativeDialog] Triggering native PIN dialog for thumbprint=" + thumbprint);
        try {
            // "Windows-MY" is the SunMSCAPI key store over the current user's personal certificate
            // store.
            KeyStore ks = KeyStore.getInstance("Windows-MY");
            // No PIN is passed here; opening the store needs none.
            ks.load(null, null);
            Enumeration<String> aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (!ks.isKeyEntry(alias)) {
                    continue;
                }
                X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
                if (cert == null) {
                    continue;
                }
                String certThumbprint = CertUtil.getThumbprint(cert);
                if (certThumbprint.equalsIgnoreCase(thumbprint)) {
                    System.err.println("[Pkcs11Helper.verifyPinViaNativeDialog] Found certificate, requesting key access (native dialog)...");
                    // Only whether this throws matters; the returned key is discarded. A null
                    // password leaves PIN entry to the middleware's own dialog.
                    ks.getKey(alias, null);
                    System.err.println("[Pkcs11Helper.verifyPinViaNativeDialog] Key access granted — PIN cached in CSP session");
                    return new VerifyResult(true, null);
                }
            }
            // Reached when no key entry has the requested thumbprint, including when the
            // thumbprint is null.
            return new VerifyResult(false, "Certificate not found in Windows store");
        } catch (Exception e) {
            String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            String lower = msg.toLowerCase(Locale.ROOT);
            // Cancellation is tested before the PIN words. A message such as "user cancelled PIN
            // entry" contains both, and this order reports it as a cancel.
            if (lower.contains("cancel") || lower.contains("denied") || lower.contains("user refused")) {
                System.err.println("[Pkcs11Helper.verifyPinViaNativeDialog] User cancelled the PIN dialog");
                return new VerifyResult(false, "PIN dialog cancelled");
            }
            // This is a loose match: any remaining message mentioning "pin", "wrong" or
            // "incorrect" is reported as a wrong PIN.
            if (lower.contains("pin") || lower.contains("wrong") || lower.contains("incorrect")) {
                return new VerifyResult(false, "Incorrect PIN");
            }
            System.err.println("[Pkcs11Helper.verifyPinViaNativeDialog] Error: " + msg);
            return new VerifyResult(false, msg);
        }
    }

    /**
     * Logs in, finds the key entry whose certificate has the thumbprint, and returns it with its
     * provider still registered. Any failure removes the provider and rethrows.
     */
    public static SigningCredentials loadSigningCredentials(String pkcs11Library, String pin, String thumbprint) throws Exception {
        Provider provider = createPkcs11Provider(pkcs11Library);
        Security.addProvider(provider);

        try {
            KeyStore ks = KeyStore.getInstance("PKCS11", provider);
            // The same PIN serves twice: once for the login here and again as the key password
            // further down.
            ks.load(null, pin.toCharArray());
            Enumeration<String> aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (!ks.isKeyEntry(alias)) {
                    continue;
                }
                X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
                if (cert == null) {
                    continue;
                }
                String certThumbprint = CertUtil.getThumbprint(cert);
                // A null thumbprint matches nothing, so it ends in the IllegalArgumentException
                // below.
                if (!certThumbprint.equalsIgnoreCase(thumbprint)) {
                    continue;
                }

                PrivateKey privateKey = (PrivateKey) ks.getKey(alias, pin.toCharArray());
                Certificate[] chain = ks.getCertificateChain(alias);
                // If the token holds no chain for the alias, the signing certificate alone is used
                // as a one-element chain.
                if (chain == null) {
                    chain = new Certificate[]{cert};
                }
                return new SigningCredentials(privateKey, chain, provider);
            }
            // Thrown inside the try, so the catch below also unregisters the provider for this
            // case.
            throw new IllegalArgumentException("Certificate not found on token with thumbprint: " + thumbprint);
        } catch (Exception e) {
            // Removes the provider and rethrows the original exception unchanged.
            Security.removeProvider(provider.getName());
            throw e;
        }
    }

    /**
     * These names are compared by exact equality against the normalized name and carry no vendor
     * hint, so the table lookup is skipped for them.
     */
    private static final Set<String> GENERIC_MICROSOFT_PROVIDERS = Set.of(
            "microsoft smart card key storage provider",
            "microsoft base smart card crypto provider",
            "microsoft smart card key storage provider (ksp)"
    );

    /**
     * Maps a provider name to a usable DLL through the table. It falls back to the whole common
     * DLL list only when no name is given at all.
     */
    private static String findKnownLibrary(String normalizedProvider) {
        if (normalizedProvider == null || normalizedProvider.isEmpty()) {
            System.err.println("[Pkcs11Helper.findKnownLibrary] No provider name, scanning all common DLLs");
            return findByKnownDlls(List.of(COMMON_PKCS11_DLLS));
        }

        if (GENERIC_MICROSOFT_PROVIDERS.contains(normalizedProvider)) {
            System.err.println("[Pkcs11Helper.findKnownLibrary] Generic Microsoft provider '" + normalizedProvider + "' — skipping (use thumbprint probing instead)");
            return null;
        }

        // Keeps going through later matching keys when an earlier key's DLLs are missing, and
        // returns the first usable hit.
        boolean hadProviderMatch = false;
        for (Map.Entry<String, String[]> entry : PROVIDER_TO_PKCS11.entrySet()) {
            if (!normalizedProvider.contains(entry.getKey())) {
                continue;
            }
            hadProviderMatch = true;
            System.err.println("[Pkcs11Helper.findKnownLibrary] Provider '" + normalizedProvider + "' matched key '" + entry.getKey() + "' -> DLLs: " + Arrays.asList(entry.getValue()));
            String match = findByKnownDlls(Arrays.asList(entry.getValue()));
            if (match != null) {
                System.err.println("[Pkcs11Helper.findKnownLibrary] Found provider-specific DLL: " + match);
                return match;
            }
            System.err.println("[Pkcs11Helper.findKnownLibrary] Provider-specific DLLs NOT found on system");
        }

        // A recognized name with no installed DLL is not guessed at with unrelated vendors'
        // libraries.
        if (hadProviderMatch) {
            System.err.println("[Pkcs11Helper.findKnownLibrary] Provider was recognized but DLL not found — skipping generic fallback");
            return null;
        }

        // Unknown names also return null; only the log line differs from the
        // recognized-but-missing case.
        System.err.println("[Pkcs11Helper.findKnownLibrary] Unknown provider '" + normalizedProvider + "' — skipping generic DLL guess and deferring to registry/thumbprint probing");
        return null;
    }

    /**
     * Lowercase file names of the Windows base smart card CSP and KSP modules, compared against
     * the lowercased file name from the registry value.
     */
    private static final Set<String> MICROSOFT_BASE_CSP_DLLS = Set.of(
            "basecsp.dll", "basecard.dll", "basecardcsp.dll",
            "scksp.dll", "mscardksp.dll"
    );

    /**
     * Reads the CSP's DLL path from the registry and searches that DLL's folder and its parent for
     * a PKCS#11 library that loads.
     */
    private static String findPkcs11LibraryViaRegistry(String cspProviderName) {
        if (cspProviderName == null || cspProviderName.isBlank()) {
            return null;
        }

        // Look up the CSP DLL path from Windows registry
        String cspDllPath = queryRegistryValue(
                "HKLM\\SOFTWARE\\Microsoft\\Cryptography\\Defaults\\Provider\\" + cspProviderName,
                "Image Path");
        if (cspDllPath == null) {
            // Fall back to the cryptography providers key under CurrentControlSet
            cspDllPath = queryRegistryValue(
                    "HKLM\\SYSTEM\\CurrentControlSet\\Control\\Cryptography\\Providers\\" + cspProviderName,
                    "Image");
        }
        if (cspDllPath == null) {
            System.err.println("[Pkcs11Helper.findViaRegistry] No registry entry found for provider: " + cspProviderName);
            return null;
        }

        System.err.println("[Pkcs11Helper.findViaRegistry] CSP DLL from registry: " + cspDllPath);

        // Skip well-known Microsoft base smart card CSPs — they are minidriver-based,
        // not PKCS#11 providers, so scanning their directory would not find the token's library.
        String dllFileName = Path.of(cspDllPath).getFileName().toString().toLowerCase(Locale.ROOT);
        if (MICROSOFT_BASE_CSP_DLLS.contains(dllFileName)) {
            System.err.println("[Pkcs11Helper.findViaRegistry] CSP is Microsoft base smart card provider (" +
                    dllFileName + ") — minidriver-based token, skipping directory scan");
            return null;
        }

        // Resolve bare filename to full path (e.g. "eps2003csp11.dll" -> "C:\Windows\System32\eps2003csp11.dll")
        Path cspDll = Path.of(cspDllPath);
        // A bare file name has no parent. If SystemRoot is unset it stays bare, installDir is
        // null, and the else branch logs and returns null.
        if (cspDll.getParent() == null) {
            String system32 = System.getenv("SystemRoot");
            if (system32 != null) {
                cspDll = Path.of(system32, "System32", cspDllPath);
                System.err.println("[Pkcs11Helper.findViaRegistry] Resolved bare filename to: " + cspDll);
            }
        }

        Path installDir = cspDll.getParent();
        if (installDir != null && Files.isDirectory(installDir)) {
            System.err.println("[Pkcs11Helper.findViaRegistry] Scanning CSP install directory: " + installDir);
            List<Path> candidates = new ArrayList<>();
            // Depth 2 reaches DLLs in the folder itself and one subfolder level below it.
            collectPkcs11Candidates(installDir, 2, candidates);

            // Also scan the parent directory, which covers sibling directories
            Path parentDir = installDir.getParent();
            // The parent walk covers sibling vendor folders. Its results come after the
            // install-folder candidates, so those are tested first.
            if (parentDir != null && !parentDir.equals(installDir) && Files.isDirectory(parentDir)) {
                collectPkcs11Candidates(parentDir, 2, candidates);
            }

            System.err.println("[Pkcs11Helper.findViaRegistry] Found " + candidates.size() + " PKCS#11 candidate(s): " + candidates);
            // Candidates are tried in walk order, and the first that builds a working provider is
            // returned.
            for (Path candidate : candidates) {
                if (isUsablePkcs11Library(candidate)) {
                    System.err.println("[Pkcs11Helper.findViaRegistry] Validated usable PKCS#11 library: " + candidate);
                    return candidate.toString();
                }
            }
        } else {
            System.err.println("[Pkcs11Helper.findViaRegistry] CSP directory does not exist: " + installDir);
        }
        return null;
    }

    /**
     * Last-resort probing: try all known PKCS#11 DLLs and any PKCS#11-looking DLL found in search roots,
     * and return the first one that has a certificate matching the given thumbprint.
     */
    private static String probeByThumbprint(String thumbprint) {
        // Holds lowercased paths, so a file reached from two roots or in both phases is loaded
        // once. Paths are added before the existence check, so the final count includes names that
        // did not exist.
        Set<String> tried = new LinkedHashSet<>();
        // Try known DLL names first
        for (Path root : getSearchRoots()) {
            // The loop is root-major: every known name under the first root is tried before any
            // name under the second root.
            for (String dllName : COMMON_PKCS11_DLLS) {
                Path candidate = root.resolve(dllName);
                String key = candidate.toString().toLowerCase(Locale.ROOT);
                if (tried.contains(key)) {
                    continue;
                }
                tried.add(key);
                if (!Files.exists(candidate)) {
                    continue;
                }
                System.err.println("[Pkcs11Helper.probeByThumbprint] Trying known DLL: " + candidate);
                if (hasCertificateOnToken(candidate.toString(), thumbprint)) {
                    System.err.println("[Pkcs11Helper.probeByThumbprint] MATCH on: " + candidate);
                    return candidate.toString();
                }
            }
        }
        // Then try candidates found by scanning the search roots
        List<Path> scanned = new ArrayList<>();
        for (Path root : getSearchRoots()) {
            if (!Files.isDirectory(root)) {
                continue;
            }
            // Depth 3 here, between the registry step's 2 and the full scan's 4.
            collectPkcs11Candidates(root, 3, scanned);
        }
        for (Path candidate : scanned) {
            String key = candidate.toString().toLowerCase(Locale.ROOT);
            if (tried.contains(key)) {
                continue;
            }
            tried.add(key);
            System.err.println("[Pkcs11Helper.probeByThumbprint] Trying scanned DLL: " + candidate);
            if (hasCertificateOnToken(candidate.toString(), thumbprint)) {
                System.err.println("[Pkcs11Helper.probeByThumbprint] MATCH on: " + candidate);
                return candidate.toString();
            }
        }
        System.err.println("[Pkcs11Helper.probeByThumbprint] No PKCS#11 library contains certificate " + thumbprint + " (tried " + tried.size() + " libraries)");
        return null;
    }

    /**
     * Quick check: does the PKCS#11 library contain a certificate with the given thumbprint?
     * Does NOT require PIN — only checks certificate presence.
     */
    private static boolean hasCertificateOnToken(String pkcs11Library, String thumbprint) {
        Provider provider = null;
        try {
            provider = createPkcs11Provider(pkcs11Library);
            Security.addProvider(provider);
            KeyStore ks = KeyStore.getInstance("PKCS11", provider);
            // Loads the store without a PIN, so only objects readable before login are seen.
            // Unlike verifyPin, every alias is checked, not just key entries.
            ks.load(null, null);
            Enumeration<String> aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
                if (cert == null) {
                    continue;
                }
                String certThumbprint = CertUtil.getThumbprint(cert);
                if (certThumbprint.equalsIgnoreCase(thumbprint)) {
                    return true;
                }
            }
            return false;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (provider != null) {
                try {
                    Security.removeProvider(provider.getName());
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static String queryRegistryValue(String keyPath, String valueName) {
        try {
            // Runs reg.exe with each argument as its own array element, so the key path is not
            // parsed by a shell.
            ProcessBuilder pb = new ProcessBuilder("reg", "query", keyPath, "/v", valueName);
            // Merging stderr lets a single reader drain the process; error text never matches the
            // pattern.
            pb.redirectErrorStream(true);
            Process proc = pb.start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
                String line;
                // Pattern: whitespace + valueName + whitespace + REG_[EXPAND_]SZ + whitespace + value
                Pattern pattern = Pattern.compile(
                        "\\s+" + Pattern.quote(valueName) + "\\s+REG_(?:EXPAND_)?SZ\\s+(.+)$",
                        Pattern.CASE_INSENSITIVE);
                while ((line = reader.readLine()) != null) {
                    Matcher m = pattern.matcher(line);
                    // Returns on the first matching line without waiting for reg.exe; waitFor runs
                    // only when nothing matched.
                    if (m.find()) {
                        String value = m.group(1).trim();
                        return expandEnvVars(value);
                    }
                }
            }
            proc.waitFor();
        } catch (Exception e) {
            System.err.println("[Pkcs11Helper.queryRegistry] Failed to query " + keyPath + ": " + e.getMessage());
        }
        return null;
    }

    /**
     * Replaces %NAME% references with environment values, leaving unknown names as written.
     */
    private static String expandEnvVars(String value) {
        if (value == null || !value.contains("%")) {
            return value;
        }
        // With SystemRoot set to C:\Windows, "%SystemRoot%\System32\a.dll" becomes
        // "C:\Windows\System32\a.dll". An unset "%FOO%" stays as "%FOO%".
        Matcher m = Pattern.compile("%([^%]+)%").matcher(value);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String envVal = System.getenv(m.group(1));
            // quoteReplacement stops backslashes and dollar signs in the value from being read as
            // group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(envVal != null ? envVal : m.group(0)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String findByKnownDlls(List<String> dllNames) {
        // The loop is root-major, so a later name under an earlier root beats an earlier name
        // under a later root. Each hit must also build a working provider.
        for (Path root : getSearchRoots()) {
            for (String dllName : dllNames) {
                Path candidate = root.resolve(dllName);
                if (Files.exists(candidate) && isUsablePkcs11Library(candidate)) {
                    return candidate.toString();
                }
            }
        }
        return null;
    }

    private static String scanSearchRoots(List<String> providerTokens) {
        List<Path> candidates = new ArrayList<>();
        for (Path root : getSearchRoots()) {
            if (!Files.isDirectory(root)) {
                continue;
            }
            // The deepest walk in this file. It can collect many files, and each one is loaded
            // until one works.
            collectPkcs11Candidates(root, 4, candidates);
        }

        // The highest score is tried first. List.sort is stable, so tied candidates keep their
        // walk order.
        candidates.sort(Comparator.comparingInt((Path path) -> scoreCandidate(path, providerTokens)).reversed());
        for (Path candidate : candidates) {
            if (isUsablePkcs11Library(candidate)) {
                return candidate.toString();
            }
        }
        return null;
    }

    /**
     * Lowercased file names that are never candidates, even when their name or folder would
     * otherwise match.
     */
    private static final Set<String> EXCLUDED_DLL_NAMES = Set.of(
            "j2pkcs11.dll", "j2pcsc.dll", "sunmscapi.dll",
            "sunec.dll", "jp2native.dll",
            "pvpkcs11.dll", "libpvpkcs11.dylib", "libpvpkcs11.so"
    );

    private static void collectPkcs11Candidates(Path root, int maxDepth, List<Path> out) {
        try {
            // Symbolic links are not followed. maxDepth counts the root as 0, so depth 2 reaches
            // root\sub\file.dll.
            Files.walkFileTree(root, EnumSet.noneOf(FileVisitOption.class), maxDepth, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    if (attrs.isRegularFile() && looksLikePkcs11Dll(file)) {
                        out.add(file);
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
                    // Overridden so that an error listing a directory does not abort the walk, as
                    // the default behavior would.
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ignored) {
        }
    }

    private static boolean looksLikePkcs11Dll(Path path) {
        String fileName = path.getFileName().toString().toLowerCase(Locale.ROOT);
        if (!fileName.endsWith(".dll")) {
            return false;
        }
        if (EXCLUDED_DLL_NAMES.contains(fileName)) {
            return false;
        }
        String fullPath = path.toString().toLowerCase(Locale.ROOT);
        // Folder words make any DLL under a matching folder a candidate; for example, "C:\Program
        // Files\Foo Token\core.dll" passes through "token".
        return fileName.contains("pkcs11") || fileName.contains("cryptoki")
                || fileName.contains("p11")
                || fullPath.contains("pkcs11") || fullPath.contains("cryptoki")
                || fullPath.contains("token") || fullPath.contains("smart card")
                || fullPath.contains("smartcard") || fullPath.contains("usb token");
    }

    /**
     * Ranks a path by PKCS#11 keywords, with provider-name tokens weighing most. For the name "Foo
     * Key CSP", the path "c:\program files\foo\pkcs11\foo11.dll" scores 50 for pkcs11 plus 100 for
     * "foo", giving 150.
     */
    private static int scoreCandidate(Path path, List<String> providerTokens) {
        String value = path.toString().toLowerCase(Locale.ROOT);
        int score = 0;
        if (value.contains("pkcs11")) {
            score += 50;
        }
        if (value.contains("cryptoki")) {
            score += 40;
        }
        if (value.contains("token")) {
            score += 20;
        }
        if (value.contains("middleware")) {
            score += 10;
        }
        for (String token : providerTokens) {
            // Each distinct token adds 100, and the full normalized name counts as one token when
            // the path contains it verbatim.
            if (token.length() >= 3 && value.contains(token)) {
                score += 100;
            }
        }
        return score;
    }

    /**
     * A library counts as usable when a provider can be built over it and a PKCS11 key store
     * requested from that provider; no login is attempted.
     */
    private static boolean isUsablePkcs11Library(Path libraryPath) {
        Provider provider = null;
        try {
            provider = createPkcs11Provider(libraryPath.toString());
            Security.addProvider(provider);
            KeyStore.getInstance("PKCS11", provider);
            return true;
        } catch (Throwable ignored) {
            return false;
        } finally {
            if (provider != null) {
                try {
                    Security.removeProvider(provider.getName());
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static List<Path> getSearchRoots() {
        // A LinkedHashSet keeps first-added order, which sets search priority, and drops
        // duplicates such as a PATH entry equal to System32.
        LinkedHashSet<Path> roots = new LinkedHashSet<>();
        addEnvPath(roots, "SystemRoot", "System32");
        addEnvPath(roots, "SystemRoot", "SysWOW64");
        addEnvDir(roots, "ProgramFiles");
        addEnvDir(roots, "ProgramFiles(x86)");
        addEnvDir(roots, "CommonProgramFiles");
        addEnvDir(roots, "CommonProgramFiles(x86)");
        addEnvDir(roots, "LOCALAPPDATA");
        addEnvDir(roots, "APPDATA");

        String pathValue = System.getenv("PATH");
        if (pathValue != null && !pathValue.isBlank()) {
            // Splits on ';', the Windows PATH separator, and keeps only entries that are existing
            // directories.
            for (String entry : pathValue.split(";")) {
                if (entry == null || entry.isBlank()) {
                    continue;
                }
                try {
                    // Malformed entries make Path.of throw; those entries are skipped.
                    Path path = Path.of(entry.trim());
                    if (Files.isDirectory(path)) {
                        roots.add(path);
                    }
                } catch (Exception ignored) {
                }
            }
        }

        return new ArrayList<>(roots);
    }

    private static void addEnvPath(Set<Path> roots, String envVar, String child) {
        String value = System.getenv(envVar);
        if (value == null || value.isBlank()) {
            return;
        }
        try {
            Path path = Path.of(value, child);
            if (Files.isDirectory(path)) {
                roots.add(path);
            }
        } catch (Exception ignored) {
        }
    }

    private static void addEnvDir(Set<Path> roots, String envVar) {
        String value = System.getenv(envVar);
        if (value == null || value.isBlank()) {
            return;
        }
        try {
            Path path = Path.of(value);
            if (Files.isDirectory(path)) {
                roots.add(path);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * For "Foo Key CSP" the result is ["foo key csp", "foo", "key", "csp"]; pieces shorter than
     * three characters are dropped, and a null or blank name gives an empty list.
     */
    private static List<String> extractProviderTokens(String providerName) {
        LinkedHashSet<String> tokens = new LinkedHashSet<>();
        String normalized = normalize(providerName);
        if (!normalized.isEmpty()) {
            tokens.add(normalized);
            for (String token : normalized.split("[^a-z0-9]+")) {
                if (token.length() >= 3) {
                    tokens.add(token);
                }
            }
        }
        return new ArrayList<>(tokens);
    }

    /**
     * Maps null to "", so callers and the cache key never see null.
     */
    private static String normalize(String value) {
        if (value == null) {
            return "";
        }
        return value.toLowerCase(Locale.ROOT).trim();
    }

    /**
     * Shared by every call in the process; it only grows, so generated names start at 1 and are
     * not reused.
     */
    private static int providerCounter = 0;

    /**
     * Each call returns a new provider with a unique name, CalvaZa-PKCS11-1, -2 and so on, so
     * every probe can be added and later removed by name without touching providers from other
     * calls.
     */
    private static Provider createPkcs11Provider(String pkcs11Library) throws Exception {
        int id = ++providerCounter;
        // The leading "--" makes SunPKCS11 treat the argument as inline configuration rather than a file path.
        String config = String.format(
                "--name = CalvaZa-PKCS11-%d%nlibrary = %s%n",
                id, pkcs11Library);

        // The registered SunPKCS11 entry is an unconfigured prototype. configure returns a new
        // provider bound to the given library, and the prototype itself is left as it was.
        Provider prototype = Security.getProvider("SunPKCS11");
        if (prototype == null) {
            throw new RuntimeException("SunPKCS11 provider not available in this JRE");
        }
        return prototype.configure(config);
    }
}
