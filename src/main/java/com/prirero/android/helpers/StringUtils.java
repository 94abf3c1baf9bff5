/*
 * Null-tolerant string checks, backed by Guava's Strings.
 */
package com.prirero.android.helpers;

import com.google.common.base.Strings;

public final class StringUtils {

	public static final String EMPTY = "";

	private StringUtils() {
	}

	/**
	 * Null, "" and whitespace-only text such as "  " all count as blank.
	 */
	public static boolean isBlank(String str) {
		return Strings.nullToEmpty(str).trim().isEmpty();
	}

	public static boolean contains(CharSequence string, CharSequence substring) {
		if (string == null || substring == null) {
			return false;
		}
		return string.toString().contains(substring);
	}

}
