/*
 * Describes how a signature should look, built through a builder whose defaults give a
 * description-only appearance that shows a timestamp. build checks render mode, font size and
 * timestamp format, then copies the values into a final instance. The image bytes are copied both
 * at build time and on each read, so neither the caller's array nor a returned array can change
 * the stored image.
 */
package in.calvaza.pdfsignkit.model;

/**
 * Describes the visual appearance of a digital signature on a PDF page.
 */
public final class SignatureAppearance {

    private final RenderMode renderMode;
    /**
     * Null when no image was given; otherwise a private copy.
     */
    private final byte[] imageBytes;
    private final String signerName;
    private final SignerNameDisplay signerNameDisplay;
    private final boolean showTimestamp;
    private final String timestampFormat;
    private final boolean showValidityIcon;
    private final String additionalText;
    /**
     * Defaults to 0.3 when not set and is stored without a range check.
     */
    private final float imageToTextRatio;
    /**
     * Zero unless set; build rejects negative values.
     */
    private final float layer2FontSize;
    private final String fontFamily;

    private SignatureAppearance(Builder b) {
        this.renderMode = b.renderMode;
        // Cloning here detaches the stored image from the builder's array, so reusing or editing
        // that array after build has no effect.
        this.imageBytes = b.imageBytes == null ? null : b.imageBytes.clone();
        this.signerName = b.signerName;
        this.signerNameDisplay = b.signerNameDisplay;
        this.showTimestamp = b.showTimestamp;
        this.timestampFormat = b.timestampFormat;
        this.showValidityIcon = b.showValidityIcon;
        this.additionalText = b.additionalText;
        this.imageToTextRatio = b.imageToTextRatio;
        this.layer2FontSize = b.layer2FontSize;
        this.fontFamily = b.fontFamily;
    }

    public RenderMode renderMode() { return renderMode; }
    /**
     * Each call returns a new copy, so callers may modify the result without affecting this
     * appearance.
     */
    public byte[] imageBytes() { return imageBytes == null ? null : imageBytes.clone(); }
    public String signerName() { return signerName; }
    public SignerNameDisplay signerNameDisplay() { return signerNameDisplay; }
    public boolean showTimestamp() { return showTimestamp; }
    public String timestampFormat() { return timestampFormat; }
    public boolean showValidityIcon() { return showValidityIcon; }
    public String additionalText() { return additionalText; }
    public float imageToTextRatio() { return imageToTextRatio; }
    public float layer2FontSize() { return layer2FontSize; }
    public String fontFamily() { return fontFamily; }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Uses every builder default, and these pass all checks in build, so this call does not throw.
     */
    public static SignatureAppearance defaultAppearance() {
        return builder().build();
    }

    /**
     * The field initializers hold the defaults; setters overwrite them and can set values that
     * build later rejects, such as a null render mode or a blank timestamp format.
     */
    public static final class Builder {
        private RenderMode renderMode = RenderMode.DESCRIPTION;
        private byte[] imageBytes;
        private String signerName;
        private SignerNameDisplay signerNameDisplay = SignerNameDisplay.SIGNED_BY_WITH_NAME;
        private boolean showTimestamp = true;
        private String timestampFormat = "yyyy-MM-dd HH:mm:ss z";
        private boolean showValidityIcon;
        private String additionalText;
        private float imageToTextRatio = 0.3f;
        private float layer2FontSize;
        private String fontFamily;

        private Builder() {
        }

        public Builder renderMode(RenderMode renderMode) {
            this.renderMode = renderMode;
            return this;
        }

        /**
         * Keeps the caller's array reference until build copies it, so changes made to the array
         * before build are included.
         */
        public Builder imageBytes(byte[] imageBytes) {
            this.imageBytes = imageBytes;
            return this;
        }

        public Builder signerName(String signerName) {
            this.signerName = signerName;
            return this;
        }

        public Builder signerNameDisplay(SignerNameDisplay signerNameDisplay) {
            this.signerNameDisplay = signerNameDisplay;
            return this;
        }

        public Builder showTimestamp(boolean showTimestamp) {
            this.showTimestamp = showTimestamp;
            return this;
        }

        public Builder timestampFormat(String timestampFormat) {
            this.timestampFormat = timestampFormat;
            return this;
        }

        public Builder showValidityIcon(boolean showValidityIcon) {
            this.showValidityIcon = showValidityIcon;
            return this;
        }

        public Builder additionalText(String additionalText) {
            this.additionalText = additionalText;
            return this;
        }

        public Builder imageToTextRatio(float imageToTextRatio) {
            this.imageToTextRatio = imageToTextRatio;
            return this;
        }

        public Builder layer2FontSize(float layer2FontSize) {
            this.layer2FontSize = layer2FontSize;
            return this;
        }

        public Builder fontFamily(String fontFamily) {
            this.fontFamily = fontFamily;
            return this;
        }

        /**
         * Only render mode, font size and timestamp format are checked; for example,
         * layer2FontSize of -1 throws, while 0 passes.
         */
        public SignatureAppearance build() {
            if (renderMode == null) {
                throw new IllegalArgumentException("Render mode must not be null");
            }
            if (layer2FontSize < 0) {
                throw new IllegalArgumentException("Layer 2 font size must be zero or greater");
            }
            if (timestampFormat == null || timestampFormat.isBlank()) {
                throw new IllegalArgumentException("Timestamp format must not be blank");
            }
            return new SignatureAppearance(this);
        }
    }
}
