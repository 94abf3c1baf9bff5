package com.prirero.android.exception;

/** An image could not be decoded into a Bitmap. */
public class BitmapDecoderException extends Exception {

    private static final long serialVersionUID = 1L;

    public BitmapDecoderException(String message) {
        super(message);
    }
}
