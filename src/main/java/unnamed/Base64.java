/*
 * Encodes a string's bytes, taken in the platform's default charset, as standard Base64 text using
 * 'A'–'Z', 'a'–'z', '0'–'9', '+' and '/' with '=' padding. The static initializer fills the
 * alphabet and a 128-entry reverse table once, before the first call.
 */
package unnamed;

public final class Base64 {

	private static char[] alphabet = new char[64];

	private static byte[] decodeTable;

	public static String encode(String input) {
		byte[] bytes = input.getBytes();
		char[] chars = encodeChars(bytes, bytes.length);
		return new String(chars);
	}

	private static char[] encodeChars(byte[] in, int len) {
		char[] base64 = Base64.alphabet;

		// eLen counts the non-padding output characters, (4·len+2)/3. For len=1 it is 2, so
		// positions 2 and 3 get '='; for len=2 it is 3, so only position 3 does.
		int eLen = (len << 2) + 2;
		eLen /= 3;
		int dLen = ((len + 2) / 3) << 2;

		char[] out = new char[dLen];

		int i = 0;
		for (int o = 0; i < len; i += 3) {

			int i0 = in[i] & 0xff;
			int i1 = i + 1 < len ? in[i + 1] & 0xff : 0;
			int i2 = i + 2 < len ? in[i + 2] & 0xff : 0;

			int o0 = i0 >>> 2;
			int o1 = (i0 & 3) << 4 | i1 >>> 4;
			int o2 = (i1 & 15) << 2 | i2 >>> 6;
			int o3 = i2 & 63;

			out[o++] = base64[o0];
			out[o++] = base64[o1];
			out[o] = o < eLen ? base64[o2] : '=';
			o++;
			out[o] = o < eLen ? base64[o3] : '=';
			o++;
		}
		return out;
	}

	private Base64() {
	}

	static {
		int i = 0;

		for (char c = 'A'; c <= 'Z'; c++) {
			Base64.alphabet[i++] = c;
		}

		for (char c = 'a'; c <= 'z'; c++) {
			Base64.alphabet[i++] = c;
		}

		for (char c = '0'; c <= '9'; c++) {
			Base64.alphabet[i++] = c;
		}

		Base64.alphabet[i++] = '+';
		Base64.alphabet[i] = '/';

		decodeTable = new byte[128];

		for (i = 0; i < decodeTable.length; i++) {
			decodeTable[i] = -1;
		}
		for (i = 0; i < 64; i++) {
			decodeTable[Base64.alphabet[i]] = (byte) i;
		}
	}
}
