/*
 * Collects the key, certificate chain, digest choice and signature details needed to sign, built
 * through a builder. build requires a key and a non-empty chain, and the digest defaults to
 * SHA_256. The chain array is copied at build time and on every read, while the key and strings
 * are kept as given.
 */
package in.calvaza.pdfsignkit.model;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * Immutable cryptographic and metadata parameters for signing a PDF.
 */
public final class SigningParameters {

    private final PrivateKey privateKey;
    /**
     * Shallow copy: the array is private, but the Certificate objects inside it are shared with
     * the caller.
     */
    private final Certificate[] certificateChain;
    private final DigestAlgorithm digestAlgorithm;
    private final String reason;
    private final String location;
    private final String contactInfo;
    private final boolean lockAfterSigning;
    private final String providerName;
    private final String userPassword;

    private SigningParameters(Builder b) {
        this.privateKey = b.privateKey;
        // Cloning here cannot hit a null chain because build rejects null before calling this
        // constructor; the copy breaks the link to the builder's array.
        this.certificateChain = b.certificateChain.clone();
        this.digestAlgorithm = b.digestAlgorithm;
        this.reason = b.reason;
        this.location = b.location;
        this.contactInfo = b.contactInfo;
        this.lockAfterSigning = b.lockAfterSigning;
        this.providerName = b.providerName;
        this.userPassword = b.userPassword;
    }

    /**
     * Returns the same key object that was supplied; it is not copied.
     */
    public PrivateKey privateKey() {
        return privateKey;
    }

    /**
     * Returns a fresh array on each call, so reordering or replacing its entries leaves this
     * object unchanged.
     */
    public Certificate[] certificateChain() {
        return certificateChain.clone();
    }

    public DigestAlgorithm digestAlgorithm() {
        return digestAlgorithm;
    }

    public String reason() {
        return reason;
    }

    public String location() {
        return location;
    }

    public String contactInfo() {
        return contactInfo;
    }

    public boolean lockAfterSigning() {
        return lockAfterSigning;
    }

    public String providerName() {
        return providerName;
    }

    public String userPassword() {
        return userPassword;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private PrivateKey privateKey;
        private Certificate[] certificateChain;
        /**
         * SHA_256 unless overridden; setting it to null makes build fail.
         */
        private DigestAlgorithm digestAlgorithm = DigestAlgorithm.SHA_256;
        private String reason;
        private String location;
        private String contactInfo;
        private boolean lockAfterSigning;
        private String providerName;
        private String userPassword;

        private Builder() {
        }

        public Builder privateKey(PrivateKey privateKey) {
            this.privateKey = privateKey;
            return this;
        }

        /**
         * Stores the reference only, so edits made to the array before build still show up in the
         * built chain.
         */
        public Builder certificateChain(Certificate[] certificateChain) {
            this.certificateChain = certificateChain;
            return this;
        }

        public Builder digestAlgorithm(DigestAlgorithm digestAlgorithm) {
            this.digestAlgorithm = digestAlgorithm;
            return this;
        }

        public Builder reason(String reason) {
            this.reason = reason;
            return this;
        }

        public Builder location(String location) {
            this.location = location;
            return this;
        }

        public Builder contactInfo(String contactInfo) {
            this.contactInfo = contactInfo;
            return this;
        }

        public Builder lockAfterSigning(boolean lock) {
            this.lockAfterSigning = lock;
            return this;
        }

        public Builder providerName(String providerName) {
            this.providerName = providerName;
            return this;
        }

        public Builder userPassword(String userPassword) {
            this.userPassword = userPassword;
            return this;
        }

        /**
         * Checks the key, then the chain, then the digest, and reports the first one missing; for
         * example, an empty array fails as a missing chain. Reason, location, contact info,
         * provider name and password may stay null.
         */
        public SigningParameters build() {
            if (privateKey == null) {
                throw new IllegalArgumentException("Private key must not be null");
            }
            if (certificateChain == null || certificateChain.length == 0) {
                throw new IllegalArgumentException("Certificate chain must not be null or empty");
            }
            if (digestAlgorithm == null) {
                throw new IllegalArgumentException("Digest algorithm must not be null");
            }
            return new SigningParameters(this);
        }
    }
}
