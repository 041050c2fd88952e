package com.zentedor.mdcoder.util;

import com.renvorio.mdcoder.util.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * This class provides many utility methods for working with String objects,
 * dates and arrays.
 */
public final class TextUtil {
	public static final String	DATE_FORMAT	= "MM/dd/yyyy";

	/**
	 * If the input is null, return an empty string. Otherwise, replaces the
	 * typographic apostrophe, the typographic double quotes and the en dash
	 * with their ASCII equivalents (', " and -) and returns the result. This
	 * method also removes any characters outside of the ASCII set (0x00-0x7F,
	 * 0-127)
	 * 
	 * @param s
	 *        input
	 * @return result
	 */
	public static String NullBlank(String s) {
		if (s == null) {
			return "";
		}

		else {
			// These replacements run before the non-ASCII strip, so the typographic marks become
			// ASCII instead of vanishing.
			s = s.replace('\u2019', '\'');
			s = s.replace('\u201C', '"');
			s = s.replace('\u201D', '"');
			s = s.replace('\u2013', '-');
			// Regex is : any char not belonging to the ascii set.
			s = s.replaceAll("[^\\x00-\\x7F]", "");

			return s;

		}

	}

	/**
	 * Splits on '\n' only, so any '\r' stays in the line. "a\nb\n" gives {"a","b",""}, input with
	 * no newline gives a one-element array, and null gives null.
	 */
	public static String[] breakIntoLines(String input) {
		if (input == null) return null;
		int p = 0;
		int n;
		int l = 0;
		Vector v = new Vector();
		while ((n = input.indexOf('\n', p)) > -1) {

			v.addElement(input.substring(p, n));
			p = n + 1;
			l++;

		}
		String[] result = null;
		if (l > 0) {
			// The text after the last newline is always added, even when it is empty.
			v.addElement(input.substring(p));

			result = new String[v.size()];
			v.copyInto(result);

		}
		else {
			result = new String[1];
			result[0] = input;
		}
		return result;
	}

	/**
	 * This method converts a Date object to a String using the format of
	 * "MM/dd/yyyy" If the object is null, an empty String is returned.
	 * 
	 * @param d
	 *        Date
	 * @return String
	 */
	public static String convertDateToString(Date d) {
		if (d != null) {
			// A new formatter is built for each call, since a SimpleDateFormat instance is not
			// thread-safe.
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
			return sdf.format(d);
		}
		else {
			return "";
		}
	}

	/**
	 * This method converts a String object using the format "MM/dd/yyyy" to a
	 * Date object. If the String is null or empty, a null date is returned. If
	 * the String date fails to parse, a null date is returned.
	 * 
	 * @param s
	 *        String
	 * @return Date
	 */
	public static Date convertStringToDate(String s) {
		if (StringUtil.isEmpty(s)) return null;

		try {
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
			// Parsing is lenient by default, so month 13 rolls into the next year, and text after
			// a valid date is ignored.
			return sdf.parse(s);

		}
		catch (ParseException e) {
			return null;

		}

	}

	/**
	 * Counts the number of tokens within a string.
	 * 
	 * @param string
	 *        value to compare to the token.
	 * @param token
	 *        token value to count.
	 * @return int count of the token within string
	 */
	public static int countElements(String string, String token) {
		// Counting starts at 1, so the result is the number of matches plus one. "a,b,c" with ","
		// gives 3. Matches do not overlap.
		int strPos = 0;
		int count = 1;
		int len = token.length();

		while (true) {
			strPos = string.indexOf(token, strPos);
			if (strPos == -1)
				break;
			strPos += len;
			++count;
		}
		return count;
	}

	/**
	 * Replaces all instances of the token with another token. This is a case
	 * sensitive operation.
	 * 
	 * @param string
	 *        value to replace token.
	 * @param token
	 *        the token that is getting replaces.
	 * @param replaceToken
	 *        the token that is replacing the token.
	 * @return String the string value with the token replaced
	 */
	public static String replaceTokens(String string, String token, String replaceToken) {
		int pos = 0;
		// Continue after the inserted text so a replacement containing the token is not replaced again.
		int fromIndex = 0;
		// Replacing "a" with "aa" in "aa" yields "aaaa", because the search resumes after each
		// insert.
		do {
			pos = string.indexOf(token, fromIndex);
			if (pos >= 0) {
				string = string.substring(0, pos) + replaceToken + string.substring(pos + token.length());
				fromIndex = pos + replaceToken.length();
			}
		} while (pos >= 0);
		return string;
	}

	/**
	 * Creates a resource string that substitutes arguments labled as {0}...{9}.
	 */
	public static final String formatMessage(String string, Object[] args) {
		// Only single-digit placeholders are handled. A digit not below args.length, or one
		// without a closing '}', leaves the text as is.
		StringBuffer strbuff = new StringBuffer(string);

		// Original index of the last replaced argument and its shifted position in the buffer.
		int lastArgIndex = 0;
		int lastBufferIndex = 0;
		int fromIndex = 0;
		int index;
		while (true) {
			index = string.indexOf('{', fromIndex);
			if (index < 0) break;

			fromIndex = index + 1;
			int i = string.charAt(fromIndex) - '0';
			// A '{' that is not followed by a digit is left in place.
			if (i < 0 || i > 9) {
				continue;
			}
			if (i < args.length && string.charAt(index + 2) == '}') {
				String replString = args[i].toString();
				// Earlier replacements shift positions in the buffer. In "{0}-{1}" with args[0] =
				// "xxxxx", the shift becomes 2, so {1} moves from index 4 to 6.
				int bufferIndex = index - lastArgIndex + lastBufferIndex;
				strbuff.delete(bufferIndex, bufferIndex + 3);
				strbuff.insert(bufferIndex, replString);
				lastBufferIndex = bufferIndex + replString.length() - 3;
				lastArgIndex = index;
			}
		}

		return strbuff.toString();
	}

	public static String getTypeName(Class cl) {
		String className = cl.getName();
		// With no dot, lastIndexOf gives -1 and the whole name is returned. Nested classes keep
		// "Outer$Inner".
		int i = className.lastIndexOf('.');
		String typeName = className.substring(i + 1);
		return typeName;
	}

	/**
	 * Pads a string to at least maxWidth with leftover characters to the left
	 * 
	 * @param input
	 * @param maxWidth
	 * @param padChar
	 * @return String
	 */
	public static String padLeft(String input, int maxWidth, final char padChar) {
		String retVal = null;
		// ("7", 3, '0') gives "007". Input that is already long enough is returned unchanged, not
		// truncated.
		if (maxWidth > input.length()) {
			StringBuffer buf = new StringBuffer(maxWidth);
			for (int i = input.length(); i < maxWidth; i++) {
				buf.append(padChar);
			}
			buf.append(input);
			buf.setLength(maxWidth);
			retVal = buf.toString();
		}
		else {
			retVal = input;
		}
		return retVal;
	}

	/**
	 * Pads a string to atleast maxWidth with left over characters to the right
	 * 
	 * @param input
	 * @param maxWidth
	 * @param padChar
	 * @return String
	 */
	public static String padRight(String input, int maxWidth, final char padChar) {
		String retVal = null;
		// ("ab", 4, '.') gives "ab..". Longer input is returned unchanged.
		if (maxWidth > input.length()) {
			StringBuffer buf = new StringBuffer(maxWidth);
			buf.append(input);
			for (int i = input.length(); i < maxWidth; i++) {
				buf.append(padChar);
			}
			retVal = buf.toString();
		}
		else {
			retVal = input;
		}
		return retVal;
	}

	/**
	 * This method converts a Date object to a String using the passed format
	 * 
	 * @param d
	 * @param dateFormate
	 * @return String
	 */
	public static String convertDateToString(Date d, String dateFormate) {
		if (d != null) {
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormate);
			return sdf.format(d);
		}
		else {
			return "";
		}
	}

	/**
	 * This method converts a String object using the passed format to a Date
	 * object
	 * 
	 * @param s
	 * @param dateFormate
	 * @return Date
	 */
	public static Date convertStringToDate(String s, String dateFormate) {
		if (StringUtil.isEmpty(s)) return null;

		try {
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormate);
			// Parsing is lenient by default, so trailing text after a valid date is ignored.
			return sdf.parse(s);

		}
		catch (ParseException e) {
			return null;

		}

	}

}
