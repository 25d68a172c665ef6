/*
 * Holds the settings for a form field to be created. A caller sets values on the nested builder in
 * any order, and build checks name, type and page before copying every builder value into a final
 * instance. Values that are not set keep Java defaults (null, zero, false), so build guarantees
 * only name, type and page. The options list is copied at build time, so later changes to the
 * caller's list do not reach the built object.
 */
package in.calvaza.pdfsignkit.model;

import java.util.List;

/**
 * Immutable field-creation definition with a builder for ergonomic construction.
 */
public final class FieldProperties {

    private final String name;
    private final FieldType type;
    /**
     * One-based page number; build rejects anything below 1.
     */
    private final int page;
    /**
     * Coordinates and size are stored exactly as given, with no sign or range check, and stay 0
     * when not set.
     */
    private final float x;
    private final float y;
    private final float width;
    private final float height;
    private final String defaultValue;
    /**
     * Null when not set, otherwise an unmodifiable copy made at build time.
     */
    private final List<String> options;
    private final String label;
    /**
     * Zero when not set; no range check applies here or to maxLength.
     */
    private final float fontSize;
    private final String fontName;
    private final String textColor;
    private final String textAlign;
    private final boolean readOnly;
    private final boolean required;
    private final boolean multiline;
    private final int maxLength;

    /**
     * Reached only from Builder.build after its checks pass, so name, type and page are already
     * validated here.
     */
    private FieldProperties(Builder builder) {
        this.name = builder.name;
        this.type = builder.type;
        this.page = builder.page;
        this.x = builder.x;
        this.y = builder.y;
        this.width = builder.width;
        this.height = builder.height;
        this.defaultValue = builder.defaultValue;
        // List.copyOf gives an unmodifiable snapshot and throws NullPointerException if the list
        // holds a null element; a null list itself is kept as null rather than turned into an
        // empty list.
        this.options = builder.options == null ? null : List.copyOf(builder.options);
        this.label = builder.label;
        this.fontSize = builder.fontSize;
        this.fontName = builder.fontName;
        this.textColor = builder.textColor;
        this.textAlign = builder.textAlign;
        this.readOnly = builder.readOnly;
        this.required = builder.required;
        this.multiline = builder.multiline;
        this.maxLength = builder.maxLength;
    }

    public String name() { return name; }
    public FieldType type() { return type; }
    public int page() { return page; }
    public float x() { return x; }
    public float y() { return y; }
    public float width() { return width; }
    public float height() { return height; }
    public String defaultValue() { return defaultValue; }
    /**
     * Returns the stored unmodifiable list, or null when no options were given.
     */
    public List<String> options() { return options; }
    public String label() { return label; }
    public float fontSize() { return fontSize; }
    public String fontName() { return fontName; }
    public String textColor() { return textColor; }
    public String textAlign() { return textAlign; }
    public boolean readOnly() { return readOnly; }
    public boolean required() { return required; }
    public boolean multiline() { return multiline; }
    public int maxLength() { return maxLength; }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable and unsynchronized; each setter overwrites the previous value and returns the same
     * builder for chaining, and one builder can be built more than once.
     */
    public static final class Builder {

        private String name;
        private FieldType type;
        /**
         * Starts at 0, so build fails unless page is set to 1 or more.
         */
        private int page;
        private float x;
        private float y;
        private float width;
        private float height;
        private String defaultValue;
        private List<String> options;
        private String label;
        private float fontSize;
        private String fontName;
        private String textColor;
        private String textAlign;
        private boolean readOnly;
        private boolean required;
        private boolean multiline;
        private int maxLength;

        private Builder() {
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder type(FieldType type) {
            this.type = type;
            return this;
        }

        public Builder page(int page) {
            this.page = page;
            return this;
        }

        public Builder x(float x) {
            this.x = x;
            return this;
        }

        public Builder y(float y) {
            this.y = y;
            return this;
        }

        public Builder width(float width) {
            this.width = width;
            return this;
        }

        public Builder height(float height) {
            this.height = height;
            return this;
        }

        public Builder defaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        /**
         * Keeps the caller's list reference; the copy is made only at build, so edits made to the
         * list before build are included.
         */
        public Builder options(List<String> options) {
            this.options = options;
            return this;
        }

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Builder fontSize(float fontSize) {
            this.fontSize = fontSize;
            return this;
        }

        public Builder fontName(String fontName) {
            this.fontName = fontName;
            return this;
        }

        public Builder textColor(String textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder textAlign(String textAlign) {
            this.textAlign = textAlign;
            return this;
        }

        public Builder readOnly(boolean readOnly) {
            this.readOnly = readOnly;
            return this;
        }

        public Builder required(boolean required) {
            this.required = required;
            return this;
        }

        public Builder multiline(boolean multiline) {
            this.multiline = multiline;
            return this;
        }

        public Builder maxLength(int maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        /**
         * Checks run in the order name, type, page, and only the first failure is reported; for
         * example, a name of only spaces fails even if page is also 0.
         */
        public FieldProperties build() {
            if (name == null || name.isBlank()) {
                throw new IllegalArgumentException("Field name must not be null or blank");
            }
            if (type == null) {
                throw new IllegalArgumentException("Field type must not be null");
            }
            if (page < 1) {
                throw new IllegalArgumentException("Page number must be >= 1, got: " + page);
            }
            return new FieldProperties(this);
        }
    }
}
