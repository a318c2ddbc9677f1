/*
 * Static Base64 helpers over java.util.Base64: MIME decoding for reading, and basic or MIME
 * encoding for writing.
 */
package au.gov.selreto.akm.utilities;

/**
 * Base64 text helpers over java.util.Base64.
 */
public final class Base64 {
	private Base64() {}

	/**
	 * Decoding skips line separators and other characters outside the Base64 alphabet.
	 */
	public static byte[] decode(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}

	public static String encodeToString(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * With lineSeparators the text is broken into 76-character lines.
	 */
	public static char[] encodeToChar(byte[] data, boolean lineSeparators) {
		// The MIME encoder ends each 76-character line with CRLF, while the basic encoder produces
		// one unbroken line.
		return (lineSeparators ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encodeToString(data).toCharArray();
	}
}
