package com.prirero.android.cardblock.elements.text;

/**
 * Font style of a text in a card element.
 */
public enum TextElementStyleType {
    NORMAL("normal"),
    BOLD("bold"),
    ITALIC("italic"),
    BOLD_ITALIC("bold_italic");

    private final String style;

    TextElementStyleType(String style) {
        this.style = style;
    }

    /**
     * Case-insensitive match on "normal", "bold", "italic" and "bold_italic" (a space or dash may
     * stand for the underscore). Anything else, including null, gives NORMAL.
     */
    public static TextElementStyleType fromString(String value) {
        if (value != null) {
            String normalized = value.trim().replace(' ', '_').replace('-', '_');
            for (TextElementStyleType t : values()) {
                if (t.style.equalsIgnoreCase(normalized)) {
                    return t;
                }
            }
        }
        return NORMAL;
    }
}
