package com.prirero.android.cardblock.elements;

/**
 * Horizontal position or alignment of a part of a card element.
 */
public enum CardElementPosition {
    LEFT("left"),
    CENTER("center"),
    RIGHT("right"),
    UNKNOWN("");

    private final String position;

    CardElementPosition(String position) {
        this.position = position;
    }

    /**
     * Case-insensitive match on "left", "center" and "right". Anything else, including null, gives
     * UNKNOWN.
     */
    public static CardElementPosition fromString(String value) {
        if (value != null) {
            for (CardElementPosition p : values()) {
                if (p != UNKNOWN && p.position.equalsIgnoreCase(value.trim())) {
                    return p;
                }
            }
        }
        return UNKNOWN;
    }
}
