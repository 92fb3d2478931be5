package kd.scm.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

	/**
	 * MD5 digest of the text as 32 lower-case hex digits; null is digested as "null".
	 */
	public static String encode(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5")
					.digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : digest) {
				// Masking and %02x keep leading zeros, e.g. byte 0x0a gives "0a", so the output is
				// always 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
