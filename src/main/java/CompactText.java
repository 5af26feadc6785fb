public final class CompactText {

	byte[] bytes;
	int offset;
	short length;
	// Low seven bits hold the encoding (0 = two bytes per character), the high bit marks a buffer that can be appended to
	byte flags;
	private byte[] digits;

	private static int copyChars(byte[] bytes, int offset1, byte[] bytes2, int offset2, short length, int encoding1, int encoding2) {

		// Byte count to write: encoding 0 stores two bytes per character, so 5 characters become
		// 10 bytes.
		int toCopy = encoding2 == 0 ? (length << 1) : length;

		// A raw copy is only correct when both sides share a layout; single-byte source into
		// single-byte target also copies as is.
		if (encoding1 == encoding2 || (encoding1 == 1 && encoding2 != 0)) {
			System.arraycopy(bytes, offset1, bytes2, offset2, toCopy);
		} else {
			// Widens each source byte into a big-endian two-byte character, decoding values above
			// 127 through CharCodec.
			for (int i = offset1; i< offset1 + length; i++) {
				short unicode_character = (short) (bytes[i] & 0xFF);
				if (unicode_character > 127) {
					unicode_character = CharCodec.decodeChar(unicode_character);
				}
				bytes2[offset2++] = (byte) (unicode_character >> 8);
				bytes2[offset2++] = (byte) unicode_character;
			}
			
		}
		return toCopy;
	}

	public CompactText() {
	}

	/**
	 * Stores only the low byte of each char, so this is only lossless for characters below 256.
	 */
	public CompactText(String s) {
		flags = 1;
		offset = 0;
		length = (short) s.length();
		bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			bytes[i] = (byte) s.charAt(i);

		}
	}

	public CompactText(int length, int encode) {
		// High bit set makes the buffer appendable; the array is sized for the full capacity while
		// length starts at zero.
		flags = (byte) (encode | 1 << 7);
		bytes = new byte[(encode == 0) ? length << 1 : length];
		offset = 0;
		this.length = 0;
	}

	private boolean isActive() {
		return (flags & 128) != 0;
	}

	/**
	 * Appends nothing when the buffer is not appendable or the encodings cannot be combined; there
	 * is no capacity check.
	 */
	public final CompactText append(CompactText originalText) {
		if (!isActive()) {
			return this;
		}

		byte encoding = (byte) (flags & 0x7f);
		byte otherEncoding = (byte) (originalText.flags & 0x7f);
		if (otherEncoding != encoding && otherEncoding != 1 && encoding != 0)
			return this;
		else {

			int dest = offset + ((encoding == 0) ? (length << 1) : length);
			copyChars(originalText.bytes, originalText.offset, bytes, dest, originalText.length, otherEncoding, encoding);

			// Length is a short, so totals above 32767 characters wrap.
			length += originalText.length;

			return this;

		}
	}

	public final CompactText append(String s) {
		if (!isActive()) {
			return this;
		}
		int cx = length;
		length += s.length();
		for (int i = 0; i < s.length(); i++) {
			char character = s.charAt(i);
			int x = cx + i;
			CompactText byteText = this;
			if (byteText.isActive()) {
				byte encoding = (byte) (byteText.flags & 0x7f);
				short unicode_character = (short) character;
				// Two-byte buffers store the char directly; single-byte buffers re-encode
				// characters above 127 through CharCodec.
				if (unicode_character > 127 && encoding != 0) {
					unicode_character = CharCodec.encodeChar(unicode_character);
				}
				int pos = byteText.offset + ((encoding == 0) ? (x << 1) : x);
				if (encoding == 0) {
					byteText.bytes[pos++] = (byte) (unicode_character >> 8);
				}
				byteText.bytes[pos] = (byte) unicode_character;
			}
		}
		return this;
	}

	public final CompactText append(int number) {
		byte encoding;
		if (!isActive()) {
			return this;
		}
		if (digits == null) {
			digits = new byte[11];
		}
		int pos = 10;
		// Widened to long so negating Integer.MIN_VALUE does not overflow.
		long current_number = number;
		if (number < 0) {
			current_number = -current_number;
		}
		// Fills all 11 slots right to left; pos ends at the leftmost nonzero digit, so 405 gives
		// pos 8 and length 3. Zero keeps pos 10 and prints "0".
		for (int i = 10; i >= 0; i--) {
			digits[i] = (byte) (0x30 | (int) (current_number % 10L));
			current_number /= 10L;
			if (digits[i] != 48) {
				pos = i;
			}
		}
		if (number < 0) {
			pos--;
			// Room for the sign always exists because an int has at most 10 digits.
			digits[pos] = 45;
		}
		int length = (short) (11 - pos);
		encoding = (byte) (flags & 0x7f);
		int dest = offset + ((encoding == 0) ? (this.length << 1) : this.length);
		copyChars(digits, pos, bytes, dest, (short) length, 1, encoding);
		this.length += length;
		return this;
	}

	final short charAt(int i) {
		short unicode_character;
		if ((flags & 0x7f) != 0) {
			unicode_character = (short) (bytes[offset + i] & 0xFF);
		} else {
			int pos = offset + (i << 1);
			unicode_character = (short) ((bytes[pos] & 0xFF) << 8 | (bytes[pos + 1] & 0xFF));
		}
		return unicode_character;
	}

	public final String toString() {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < length; i++) {
			short unicode_character = charAt(i);
			out.append((unicode_character > 127 && (flags & 0x7f) != 0) ? (char) CharCodec.decodeChar(unicode_character) : (char) unicode_character);
		}
		return out.toString();
	}

	public final int getLength() {
		return length;
	}

	public final int getEncoding() {
		return flags & 0x7f;
	}

	/**
	 * Shares the backing array instead of copying it, and the result is not appendable, so appends
	 * to it are ignored.
	 */
	public final CompactText substring(int offset, int endIndex) {
		CompactText t = new CompactText();
		t.flags = (byte) (flags & 0x7f);
		int charSize = (t.flags == 0) ? 2 : 1;
		t.length = (short) (endIndex - offset);
		t.offset = this.offset + offset * charSize;
		t.bytes = bytes;
		return t;
	}
}
