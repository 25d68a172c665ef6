package in.calvaza.pdfsignkit.model;

/**
 * Digest algorithms offered for signatures and timestamp requests.
 */
public enum DigestAlgorithm {

    SHA_256("SHA-256"),
    SHA_384("SHA-384"),
    SHA_512("SHA-512");

    private final String algorithmName;

    DigestAlgorithm(String algorithmName) {
        this.algorithmName = algorithmName;
    }

    /**
     * The JCA name, for MessageDigest.getInstance.
     */
    public String algorithmName() {
        return algorithmName;
    }
}
