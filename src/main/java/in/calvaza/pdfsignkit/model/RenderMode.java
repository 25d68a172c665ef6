package in.calvaza.pdfsignkit.model;

/**
 * How a signature appearance is rendered within the PDF rectangle.
 */
public enum RenderMode {

    /**
     * Description text only.
     */
    DESCRIPTION,

    /**
     * Signature image only.
     */
    IMAGE,

    /**
     * Signature image together with description text.
     */
    IMAGE_AND_DESCRIPTION,

    /**
     * Background image + text overlay.
     */
    BACKGROUND_IMAGE_AND_DESCRIPTION,

    /**
     * Signer name together with description text.
     */
    NAME_AND_DESCRIPTION
}
