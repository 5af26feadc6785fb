/**
 * Holds text as a window (offset, length in characters) over a byte array in one of two layouts:
 * encoding 0 stores big-endian two-byte characters, while any other encoding stores one byte each,
 * with codes above 127 mapped through CharCodec. Buffers made by the sized constructor carry the
 * appendable bit and accept string, number and text appends up to their fixed capacity;
 * string-built texts and substrings lack that bit, so appends return them unchanged.
 */
public final class CompactText {

	byte[] bytes;
	int offset;
	short length;
	// Low seven bits hold the encoding (0 = two bytes per character), the high bit marks a buffer that can be appended to
	byte flags;
	private byte[] digits;

	private static int copyChars(byte[] source, int sourceOffset, byte[] target, int targetOffset, short length, int sourceEncoding, int targetEncoding) {

		// Returns the number of target bytes written, e.g. 5 characters are 10 bytes in encoding
		// 0.
		int toCopy = targetEncoding == 0 ? (length << 1) : length;

		if (sourceEncoding == targetEncoding || (sourceEncoding == 1 && targetEncoding != 0)) {
			System.arraycopy(source, sourceOffset, target, targetOffset, toCopy);
		} else {
			// Widening path: each source byte becomes a big-endian pair, so 0x41 is written as
			// 0x00, 0x41.
			for (int i = sourceOffset; i< sourceOffset + length; i++) {
				short charCode = (short) (source[i] & 0xFF);
				if (charCode > 127) {
					charCode = CharCodec.decodeChar(charCode);
				}
				target[targetOffset++] = (byte) (charCode >> 8);
				target[targetOffset++] = (byte) charCode;
			}
			
		}
		return toCopy;
	}

	public CompactText() {
	}

	public CompactText(String s) {
		flags = 1;
		offset = 0;
		length = (short) s.length();
		bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			bytes[i] = (byte) s.charAt(i);

		}
	}

	/**
	 * length is a capacity in characters; the array never grows, so appends past it throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public CompactText(int length, int encoding) {
		flags = (byte) (encoding | 1 << 7);
		bytes = new byte[(encoding == 0) ? length << 1 : length];
		offset = 0;
		this.length = 0;
	}

	private boolean isAppendable() {
		return (flags & 128) != 0;
	}

	public final CompactText append(CompactText text) {
		if (!isAppendable()) {
			return this;
		}

		byte encoding = (byte) (flags & 0x7f);
		byte otherEncoding = (byte) (text.flags & 0x7f);
		// An append is accepted only when the encodings match, the other text uses one-byte
		// encoding 1, or this buffer is two-byte.
		if (otherEncoding != encoding && otherEncoding != 1 && encoding != 0)
			return this;
		else {

			int dest = offset + ((encoding == 0) ? (length << 1) : length);
			copyChars(text.bytes, text.offset, bytes, dest, text.length, otherEncoding, encoding);

			length += text.length;

			return this;

		}
	}

	public final CompactText append(String s) {
		if (!isAppendable()) {
			return this;
		}
		int start = length;
		length += s.length();
		for (int i = 0; i < s.length(); i++) {
			char character = s.charAt(i);
			int index = start + i;
			if (isAppendable()) {
				byte encoding = (byte) (flags & 0x7f);
				short charCode = (short) character;
				if (charCode > 127 && encoding != 0) {
					charCode = CharCodec.encodeChar(charCode);
				}
				int pos = offset + ((encoding == 0) ? (index << 1) : index);
				if (encoding == 0) {
					bytes[pos++] = (byte) (charCode >> 8);
				}
				bytes[pos] = (byte) charCode;
			}
		}
		return this;
	}

	public final CompactText append(int number) {
		byte encoding;
		if (!isAppendable()) {
			return this;
		}
		if (digits == null) {
			digits = new byte[11];
		}
		// digits is an 11-slot right-aligned field, and pos ends at the leftmost non-zero digit;
		// -305 fills slots 8 to 10 and the sign goes to slot 7, giving 4 characters, while 0 keeps
		// pos at 10 and yields "0".
		int pos = 10;
		// A long can hold the negated Integer.MIN_VALUE, whose ten digits plus its sign exactly
		// fill the 11 slots.
		long magnitude = number;
		if (number < 0) {
			magnitude = -magnitude;
		}
		for (int i = 10; i >= 0; i--) {
			digits[i] = (byte) (0x30 | (int) (magnitude % 10L));
			magnitude /= 10L;
			if (digits[i] != 48) {
				pos = i;
			}
		}
		if (number < 0) {
			pos--;
			digits[pos] = 45;
		}
		int length = 11 - pos;
		encoding = (byte) (flags & 0x7f);
		int dest = offset + ((encoding == 0) ? (this.length << 1) : this.length);
		copyChars(digits, pos, bytes, dest, (short) length, 1, encoding);
		this.length += length;
		return this;
	}

	final short charAt(int i) {
		short charCode;
		if ((flags & 0x7f) != 0) {
			charCode = (short) (bytes[offset + i] & 0xFF);
		} else {
			int pos = offset + (i << 1);
			charCode = (short) ((bytes[pos] & 0xFF) << 8 | (bytes[pos + 1] & 0xFF));
		}
		return charCode;
	}

	public final String toString() {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < length; i++) {
			short charCode = charAt(i);
			out.append((charCode > 127 && (flags & 0x7f) != 0) ? (char) CharCodec.decodeChar(charCode) : (char) charCode);
		}
		return out.toString();
	}

	public final int getLength() {
		return length;
	}

	public final int getEncoding() {
		return flags & 0x7f;
	}

	public final CompactText substring(int offset, int endIndex) {
		CompactText t = new CompactText();
		t.flags = (byte) (flags & 0x7f);
		int charSize = (t.flags == 0) ? 2 : 1;
		t.length = (short) (endIndex - offset);
		// The result shares this array without copying and lacks the appendable bit; in two-byte
		// text, substring(3, 7) starts 6 bytes further in and is 4 characters long.
		t.offset = this.offset + offset * charSize;
		t.bytes = bytes;
		return t;
	}
}
