package com.renvorio.mdcoder.util;

import java.util.Vector;

/**
 * Null-safe string helpers shared by every layer. Booleans are kept as the text "true" / "false"
 * in settings and on the wire.
 */
public final class StringUtil {

	/**
	 * Null, "" and text of blanks only are empty.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * Null-safe equals: two nulls are the same, null and a string are not.
	 */
	public static boolean isSame(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean equalToIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/**
	 * "true", "yes", "y" and "1" in any case are true; everything else, null included, is false.
	 */
	public static boolean convertToBoolean(String s) {
		if (isEmpty(s)) {
			return false;
		}
		s = s.trim();
		return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("y") || s.equals("1");
	}

	/**
	 * Empty text gives the default; any other text is read as convertToBoolean(String) does.
	 */
	public static boolean convertToBoolean(String s, boolean defaultValue) {
		return isEmpty(s) ? defaultValue : convertToBoolean(s);
	}

	public static String convertToString(boolean b) {
		return b ? "true" : "false";
	}

	/**
	 * Empty text, or text that is not a number, gives null.
	 */
	public static Long convertToLong(String s) {
		if (isEmpty(s)) {
			return null;
		}
		try {
			return Long.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static String nonNull(String s) {
		return s == null ? "" : s;
	}

	public static boolean isEmail(String s) {
		return !isEmpty(s) && s.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	/**
	 * A phone number holds 10 digits, or 11 starting with 1, once the punctuation is removed.
	 */
	public static boolean isPhone(String s) {
		if (isEmpty(s) || !s.trim().matches("[0-9()+.\\- ]+")) {
			return false;
		}
		String digits = s.replaceAll("[^0-9]", "");
		return digits.length() == 10 || (digits.length() == 11 && digits.charAt(0) == '1');
	}

	/**
	 * A valid phone number is written as "(555) 123-4567"; any other text comes back trimmed.
	 */
	public static String normalizePhone(String s) {
		if (s == null) {
			return null;
		}
		if (!isPhone(s)) {
			return s.trim();
		}
		String d = s.replaceAll("[^0-9]", "");
		d = d.substring(d.length() - 10);
		return "(" + d.substring(0, 3) + ") " + d.substring(3, 6) + "-" + d.substring(6);
	}

	/**
	 * Nine digits, with or without dashes and blanks, are written as "123-45-6789"; any other text
	 * comes back trimmed.
	 */
	public static String normalizeSSN(String s) {
		if (s == null) {
			return null;
		}
		String d = s.replaceAll("[\\s\\-]", "");
		if (d.length() == 9 && d.matches("[0-9]+")) {
			return d.substring(0, 3) + "-" + d.substring(3, 5) + "-" + d.substring(5);
		}
		return s.trim();
	}

	/**
	 * Replaces every occurrence of the text from, taken literally.
	 */
	public static String replace(String s, String from, String to) {
		if (s == null || from == null || from.length() == 0) {
			return s;
		}
		return s.replace(from, to == null ? "" : to);
	}

	/**
	 * Splits on the separator taken literally and keeps empty parts: "a,,b" gives {"a", "", "b"}.
	 * Null gives an empty array.
	 */
	public static String[] split(String s, String separator) {
		Vector parts = new Vector();
		if (s == null) {
			return new String[0];
		}
		int start = 0;
		int index;
		while ((index = s.indexOf(separator, start)) > -1) {
			parts.addElement(s.substring(start, index));
			start = index + separator.length();
		}
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * Splits typed text into {first, last}. "Last, First" is read by its comma; otherwise the first
	 * word is the first name and the rest the last name, and a single word is the last name (which the
	 * patient search also matches against account, MRN and birth date). A missing part is "".
	 */
	public static String[] splitName(String s) {
		String[] names = new String[] { "", "" };
		if (isEmpty(s)) {
			return names;
		}
		s = s.trim();
		int comma = s.indexOf(',');
		if (comma > -1) {
			names[0] = s.substring(comma + 1).trim();
			names[1] = s.substring(0, comma).trim();
		} else {
			int blank = s.indexOf(' ');
			names[0] = blank > -1 ? s.substring(0, blank) : "";
			names[1] = blank > -1 ? s.substring(blank + 1).trim() : s;
		}
		return names;
	}

	/**
	 * A field label without its trailing colon and required-field star: "* Last Name:" gives
	 * "Last Name".
	 */
	public static String cleanLabel(String label) {
		if (label == null) {
			return "";
		}
		return label.replaceAll("^[\\s*]+|[\\s*:]+$", "");
	}

	/**
	 * Reads back text written by convertFromUnicodeToAscii2: each \\uXXXX becomes its character.
	 */
	public static String convertFromAsciiToUnicode(String s) {
		if (s == null || s.indexOf("\\u") < 0) {
			return s;
		}
		StringBuilder b = new StringBuilder();
		int i = 0;
		while (i < s.length()) {
			if (s.startsWith("\\u", i) && i + 6 <= s.length() && s.substring(i + 2, i + 6).matches("[0-9a-fA-F]{4}")) {
				b.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
				i += 6;
			} else {
				b.append(s.charAt(i++));
			}
		}
		return b.toString();
	}

	/**
	 * Writes every character outside ASCII as \\uXXXX (UTF-16 units, so emoji survive).
	 */
	public static String convertFromUnicodeToAscii2(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 128) {
				b.append(c);
			} else {
				b.append(String.format("\\u%04x", (int) c));
			}
		}
		return b.toString();
	}
}
