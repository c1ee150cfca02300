package com.garteren.android.asynchttp;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * URI component coding with the rules of JavaScript's encodeURIComponent and decodeURIComponent.
 */
public class HttpUtils {
	
	private static final String UNRESERVED = "-_.!~*'()";
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();
	
	/**
	 * Percent-encodes the UTF-8 bytes of every character except A-Z, a-z, 0-9 and - _ . ! ~ * ' ( ).
	 * A space becomes %20, not +.
	 * 
	 * @param s
	 *            the text; null gives an empty string
	 * @return the encoded text
	 */
	public static String encodeURIComponent(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xff;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || UNRESERVED.indexOf(c) >= 0) {
				sb.append((char) c);
			} else {
				sb.append('%').append(HEX[c >> 4]).append(HEX[c & 0xf]);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Decodes %XX sequences as UTF-8 bytes. A + stays a +. A % that does not start a valid
	 * sequence is kept as it is.
	 * 
	 * @param s
	 *            the encoded text; null gives null
	 * @return the decoded text
	 */
	public static String decodeURIComponent(String s) {
		if (s == null || s.indexOf('%') < 0) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int i = 0;
		int n = s.length();
		while (i < n) {
			// Consecutive escapes are collected first, since one character may take several bytes.
			while (i + 2 < n && s.charAt(i) == '%' && Character.digit(s.charAt(i + 1), 16) >= 0
					&& Character.digit(s.charAt(i + 2), 16) >= 0) {
				bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 3;
			}
			if (bytes.size() > 0) {
				sb.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				bytes.reset();
			}
			if (i < n) {
				sb.append(s.charAt(i++));
			}
		}
		return sb.toString();
	}
}
