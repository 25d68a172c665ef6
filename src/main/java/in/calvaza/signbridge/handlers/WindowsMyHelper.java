package in.calvaza.signbridge.handlers;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared helper for accessing certificates from the Windows Certificate Store (MY store)
 * via the SunMSCAPI "Windows-MY" KeyStore.
 * <p>
 * Provides a small per-thumbprint credential cache and an alias cache so repeated
 * lookups of the same certificate avoid re-scanning the store.
 */
public final class WindowsMyHelper {

    /**
     * Cached credentials bound to a single thumbprint: the alias, the PrivateKey and
     * the matching chain. The Windows-MY KeyStore itself is created once and reused
     * across calls.
     */
    public record WindowsCredentials(String alias, PrivateKey privateKey, Certificate[] chain) {}

    /**
     * Result of an explicit PIN probe. Carries a human-friendly error message instead
     * of the raw JCA exception.
     */
    public record VerifyResult(boolean valid, String error) {}

    /**
     * Thread-safe cache keyed by lower-cased thumbprint. Entries stay until the JVM
     * exits or are removed via {@link #invalidate(String)}.
     */
    private static final Map<String, WindowsCredentials> CACHE = new ConcurrentHashMap<>();
    /**
     * Thread-safe cache keyed by lower-cased certificate thumbprint and containing the
     * Windows Store alias that last matched it.
     */
    private static final Map<String, String> ALIAS_BY_THUMBPRINT = new ConcurrentHashMap<>();

    /** Lazily-initialized Windows-MY KeyStore, one per JVM. */
    private static volatile KeyStore WINDOWS_MY_STORE;

    private WindowsMyHelper() {
    }

    /**
     * Stderr trace helper. Every line is prefixed with the helper class name and
     * flushed immediately.
     */
    private static void logStep(String msg) {
        System.err.println("[WindowsMyHelper] " + msg);
        System.err.flush();
    }

    /**
     * Read-only accessor for the credentials cache. Returns {@code null} on a miss
     * and never touches the Windows Store.
     */
    public static WindowsCredentials peek(String thumbprint) {
        if (thumbprint == null || thumbprint.isEmpty()) {
            return null;
        }
        // The key is lower-cased with ROOT so a hex thumbprint in either case hits the same entry,
        // whatever the default locale.
        return CACHE.get(thumbprint.toLowerCase(Locale.ROOT));
    }

    /**
     * Lazily loads and returns the shared Windows-MY KeyStore, reloading it on every later
     * call so certificates and tokens added since are seen. Thread-safe via the synchronized
     * method.
     */
    public static synchronized KeyStore getWindowsMyKeyStore() throws Exception {
        if (WINDOWS_MY_STORE == null) {
            long t0 = System.nanoTime();
            KeyStore ks = KeyStore.getInstance("Windows-MY");
            // Windows-MY takes no stream or password, so both arguments are null.
            ks.load(null, null);
            WINDOWS_MY_STORE = ks;
            long elapsedMs = (System.nanoTime() - t0) / 1_000_000L;
            System.err.println("[WindowsMyHelper] Loaded Windows-MY KeyStore in " + elapsedMs + "ms");
        } else {
            WINDOWS_MY_STORE.load(null, null);
        }
        return WINDOWS_MY_STORE;
    }

    /**
     * Remember the alias Windows exposed for a certificate thumbprint. This lets
     * later lookups jump directly to the right key entry without re-scanning
     * the entire Windows MY store.
     */
    public static void rememberAlias(String thumbprint, String alias) {
        if (thumbprint == null || thumbprint.isEmpty() || alias == null || alias.isEmpty()) {
            return;
        }
        ALIAS_BY_THUMBPRINT.put(thumbprint.toLowerCase(Locale.ROOT), alias);
    }

    /**
     * Look up credentials for the given thumbprint. Results are cached per thumbprint
     * so subsequent calls on the same thumbprint reuse them.
     *
     * @param thumbprint hex SHA-1 thumbprint of the certificate (compared case-insensitively)
     * @return cached or freshly populated {@link WindowsCredentials}
     * @throws IllegalArgumentException if the thumbprint is missing or no matching certificate is found
     * @throws Exception                if Windows Certificate Store access fails
     */
    public static WindowsCredentials getCredentials(String thumbprint) throws Exception {
        if (thumbprint == null || thumbprint.isEmpty()) {
            throw new IllegalArgumentException("thumbprint is required");
        }

        String cacheKey = thumbprint.toLowerCase(Locale.ROOT);
        WindowsCredentials cached = CACHE.get(cacheKey);
        // A hit returns the stored key and chain without checking that the certificate is still in
        // the store. invalidate is the only way to force a fresh lookup.
        if (cached != null) {
            System.err.println("[WindowsMyHelper] cache hit for thumbprint=" + thumbprint);
            return cached;
        }

        long t0 = System.nanoTime();
        KeyStore ks = getWindowsMyKeyStore();

        // Fast path: if an alias was remembered for this thumbprint,
        // verify that exact entry before scanning the full store.
        String cachedAlias = ALIAS_BY_THUMBPRINT.get(cacheKey);
        // The remembered alias is re-checked against the thumbprint because the store may have
        // changed since it was stored. On any mismatch or error the code falls through to the full
        // scan.
        if (cachedAlias != null) {
            try {
                if (ks.isKeyEntry(cachedAlias)) {
                    X509Certificate cert = (X509Certificate) ks.getCertificate(cachedAlias);
                    if (cert != null && CertUtil.getThumbprint(cert).equalsIgnoreCase(thumbprint)) {
                        // A null password is passed because access to the Windows key is handled
                        // by the CSP, not by a KeyStore password.
                        PrivateKey privateKey = (PrivateKey) ks.getKey(cachedAlias, null);
                        if (privateKey != null) {
                            Certificate[] chain = ks.getCertificateChain(cachedAlias);
                            // When no chain is exposed, a one-element chain holding only the leaf
                            // certificate is used so callers never get null.
                            if (chain == null) {
                                chain = new Certificate[]{cert};
                            }
                            long elapsedMs = (System.nanoTime() - t0) / 1_000_000L;
                            System.err.println("[WindowsMyHelper] Resolved cached alias '" + cachedAlias + "' for " + thumbprint + " in " + elapsedMs + "ms");
                            WindowsCredentials creds = new WindowsCredentials(cachedAlias, privateKey, chain);
                            CACHE.put(cacheKey, creds);
                            return creds;
                        }
                    }
                }
            } catch (Exception ignored) {
                // Any failure on the remembered alias falls back to the full scan below.
            }
        }

        // The full scan stops at the first key entry whose thumbprint matches. If two entries
        // share a thumbprint, the store's enumeration order picks the winner.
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
            if (!certThumbprint.equalsIgnoreCase(thumbprint)) {
                continue;
            }

            // Not caught here: any exception from key access propagates to the caller.
            PrivateKey privateKey = (PrivateKey) ks.getKey(alias, null);
            // A matching certificate whose key is unavailable throws here instead of continuing
            // the scan, so a later duplicate is never tried.
            if (privateKey == null) {
                throw new IllegalArgumentException("Private key not accessible for thumbprint: " + thumbprint);
            }

            Certificate[] chain = ks.getCertificateChain(alias);
            if (chain == null) {
                chain = new Certificate[]{cert};
            }

            long elapsedMs = (System.nanoTime() - t0) / 1_000_000L;
            System.err.println("[WindowsMyHelper] Loaded Windows-MY credentials for " + thumbprint + " in " + elapsedMs + "ms");
            WindowsCredentials creds = new WindowsCredentials(alias, privateKey, chain);
            // The scan stores the alias for the fast path and also caches the full credentials.
            rememberAlias(thumbprint, alias);
            CACHE.put(cacheKey, creds);
            return creds;
        }

        throw new IllegalArgumentException("Certificate not found in Windows store with thumbprint: " + thumbprint);
    }

    /**
     * Drop a single thumbprint from the credential cache.
     */
    public static void invalidate(String thumbprint) {
        if (thumbprint == null || thumbprint.isEmpty()) {
            return;
        }
        // Only the credentials entry is removed. The remembered alias stays, so the next lookup
        // goes through the verified fast path.
        CACHE.remove(thumbprint.toLowerCase(Locale.ROOT));
    }

    /**
     * Run a throwaway {@code initSign + sign} (SHA1withRSA via SunMSCAPI) against the
     * Windows private key so the CSP asks for the PIN.
     * <p>
     * The signature bytes are discarded; no real signature is produced or consumed.
     *
     * @param thumbprint hex SHA-1 thumbprint of the certificate
     * @return a result object; failures are reported in it rather than thrown.
     */
    @SuppressWarnings("deprecation")
    public static VerifyResult triggerPinDialog(String thumbprint) {
        logStep("triggerPinDialog START thumbprint=" + thumbprint);
        try {
            logStep("resolving credentials (getCredentials)");
            WindowsCredentials creds = getCredentials(thumbprint);
            logStep("credentials resolved, alias='" + creds.alias()
                    + "' keyClass=" + creds.privateKey().getClass().getName()
                    + " keyAlgo=" + creds.privateKey().getAlgorithm());

            logStep("Signature.getInstance(SHA1withRSA, SunMSCAPI)");
            // The signature algorithm is fixed to SHA1withRSA on SunMSCAPI, so a non-RSA key fails
            // in initSign and that failure is sorted by classifyCspError.
            Signature sig = Signature.getInstance("SHA1withRSA", "SunMSCAPI");
            logStep("got Signature impl from provider="
                    + sig.getProvider().getName() + " version="
                    + sig.getProvider().getVersionStr());

            logStep("initSign(privateKey) — this may block on CSP");
            sig.initSign(creds.privateKey());
            logStep("initSign returned");

            logStep("sign() — this fires CryptSignHash and should raise the CSP PIN dialog");
            // The PIN prompt comes from the CSP during the signing operation. Once sign returns,
            // the PIN counts as accepted, and the signed data, here empty, does not matter.
            byte[] sigBytes = sig.sign();
            logStep("sign() returned, signature length=" + (sigBytes == null ? -1 : sigBytes.length));

            logStep("CSP accepted PIN — dummy-sign completed");
            return new VerifyResult(true, null);
        } catch (IllegalArgumentException notFound) {
            System.err.println("[WindowsMyHelper.triggerPinDialog] " + notFound.getMessage());
            return new VerifyResult(false, notFound.getMessage());
        } catch (Exception e) {
            VerifyResult classified = classifyCspError(e);
            logStep("triggerPinDialog error classified as: valid=" + classified.valid()
                    + " error=" + classified.error());
            return classified;
        }
    }

    // Text and error-code markers treated as the user cancelling the PIN dialog.
    private static final String[] CANCEL_MARKERS = {
        "cancel", "canceled", "cancelled",
        "user refused", "user denied",
        "operation was cancelled", "operation was canceled",
        "0x8010006e", "0x800704c7", "0x80090022",
        "scard_w_cancelled_by_user"
    };

    // Text and error-code markers treated as the PIN being presented but rejected.
    private static final String[] WRONG_PIN_MARKERS = {
        "wrong pin", "incorrect pin", "wrong password",
        "incorrect password", "bad pin", "invalid pin",
        "keyset not defined",
        "0x8009000b", "0x80090007", "0x80090011",
        "nte_bad_key", "nte_bad_data"
    };

    // Text and error-code markers treated as a locked/blocked token.
    private static final String[] TOKEN_LOCKED_MARKERS = {
        "locked", "blocked", "card is blocked", "card blocked", "token blocked",
        "0x8010006c", "0x80100020", "scard_w_card_not_authenticated"
    };

    /**
     * Walk the exception cause chain (up to 8 levels) and classify the error as
     * user-cancelled, token locked or incorrect PIN. Anything else falls through
     * with the raw message.
     */
    private static VerifyResult classifyCspError(Throwable error) {
        StringBuilder combined = new StringBuilder();
        Throwable t = error;
        int depth = 0;
        // The walk is capped at 8 levels, which also stops on self-referencing cause chains.
        while (t != null && depth < 8) {
            if (t.getClass().getName() != null) {
                combined.append(t.getClass().getName()).append(": ");
            }
            if (t.getMessage() != null) {
                combined.append(t.getMessage());
            }
            combined.append('\n');
            t = t.getCause();
            depth++;
        }
        String combinedStr = combined.toString();
        String lower = combinedStr.toLowerCase(Locale.ROOT);

        // Always log the full raw error chain.
        System.err.println("[WindowsMyHelper.triggerPinDialog] Raw CSP error chain: "
                + combinedStr.replace('\n', '|'));

        // Order matters. Cancel is tested first, then locked, then wrong PIN, so a message that
        // mentions both "cancel" and "pin" counts as a cancel.
        if (containsAny(lower, CANCEL_MARKERS)) {
            return new VerifyResult(false, "PIN dialog cancelled");
        }
        if (containsAny(lower, TOKEN_LOCKED_MARKERS)) {
            return new VerifyResult(false, "Token is locked. Please reset the PIN.");
        }
        if (containsAny(lower, WRONG_PIN_MARKERS)) {
            return new VerifyResult(false, "Incorrect PIN");
        }
        // Any remaining mention of "pin" is treated as a wrong PIN. This is a substring match, so
        // words such as "spinning" also hit it.
        if (lower.contains("pin")) {
            return new VerifyResult(false, "Incorrect PIN");
        }

        // If nothing matches, the top exception's own message is returned, or its simple class
        // name when the message is null.
        String fallback = error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
        return new VerifyResult(false, fallback);
    }

    private static boolean containsAny(String haystack, String[] needles) {
        for (String needle : needles) {
            if (haystack.contains(needle)) {
                return true;
            }
        }
        return false;
    }
}
