package com.prirero.android.cardblock.elements;

/**
 * Shape of an image inside a card element.
 */
public enum CardElementShape {
    SQUARE("square"),
    CIRCLE("circle");

    private final String shape;

    CardElementShape(String shape) {
        this.shape = shape;
    }

    /**
     * Case-insensitive match; "circle" gives CIRCLE and anything else SQUARE.
     */
    public static CardElementShape fromString(String value) {
        if (value != null && CIRCLE.shape.equalsIgnoreCase(value.trim())) {
            return CIRCLE;
        }
        return SQUARE;
    }
}
