/*
 * Renders text as a barcode bitmap, with black modules on an opaque white background.
 * encodeAsBitmap checks its input, picks a character set with guessAppropriateEncoding, asks
 * ZXing's MultiFormatWriter for a bit matrix at the highest error correction level, then copies
 * that matrix into an ARGB_8888 bitmap.
 */
package com.prirero.android.utils;

import android.graphics.Bitmap;

import com.google.common.base.Verify;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

public class QREncoder {
	private static final int WHITE = 0xFFFFFFFF;

	private static final int BLACK = 0xFF000000;

	/**
	 * Null contents or a negative size throw Guava's VerifyException; a format the writer rejects
	 * with IllegalArgumentException makes the method return null.
	 */
	@SuppressWarnings("unchecked")
	public Bitmap encodeAsBitmap(final String contentsToEncode, BarcodeFormat format, final int pixelDimension) throws WriterException {
		Verify.verifyNotNull(contentsToEncode, "ContentsToEncode is NULL!");
		Verify.verify(pixelDimension >= 0, "pixel dimension is a negative number!");

		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		String encoding = guessAppropriateEncoding(contentsToEncode);
		if (encoding != null) {
			hints.put(EncodeHintType.CHARACTER_SET, encoding);
		}
		hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
		MultiFormatWriter writer = new MultiFormatWriter();

		BitMatrix result;
		try {
			result = writer.encode(contentsToEncode, format, pixelDimension, pixelDimension, hints);
		} catch (IllegalArgumentException e) {
			// Unsupported format
			return null;
		}
		// The bitmap size comes from the matrix the writer returned, not from pixelDimension.
		int width = result.getWidth();
		int height = result.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			// Pixels are stored row by row: with width 3, point (1, 2) lands at index 2 * 3 + 1 =
			// 7.
			int offset = y * width;
			for (int x = 0; x < width; x++) {
				pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	/**
	 * Returns UTF-8 as soon as one character is above 0xFF, e.g. for '€' (0x20AC). Text such as
	 * 'café' stays within 0xFF and gets null, so no character set hint is sent.
	 */
	private static String guessAppropriateEncoding(CharSequence contents) {
		// Very crude at the moment
		for (int i = 0; i < contents.length(); i++) {
			if (contents.charAt(i) > 0xFF) {
				return "UTF-8";
			}
		}
		return null;
	}

}
