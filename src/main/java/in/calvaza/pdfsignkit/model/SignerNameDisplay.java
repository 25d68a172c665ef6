package in.calvaza.pdfsignkit.model;

/**
 * Controls how a signer name is displayed inside a signature appearance.
 */
public enum SignerNameDisplay {

    /**
     * Name only.
     */
    NAME_ONLY,

    /**
     * Builder default used by SignatureAppearance.
     */
    SIGNED_BY_WITH_NAME,

    SIGNED_BY_NAME,

    /**
     * Do not display the signer name.
     */
    NONE
}
