import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Texts by id, read from one file per language (one UTF-8 line per id, stored one byte per
 * character), the current font, and the single-byte character conversion of CompactText. A font
 * is an int[] {face, style, size, rgb} naming a MIDP system font and its colour.
 */
final class CharCodec {

	private static final int[] DEFAULT_FONT = { Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 0xFFFFFF };

	private static final int HIGHLIGHT_COLOR = 0xFFE040;

	private static MIDlet midlet;

	private static String source = "/lng";

	private static int language;

	private static int loadedLanguage = -1;

	private static byte[] textBytes = new byte[0];

	private static int[] textOffsets = new int[0];

	private static short[] textLengths = new short[0];

	/** The current font; read by SpriteManager. */
	static int[] font = DEFAULT_FONT;

	static Graphics graphics;

	/** The text of the current language, in out when given, else in a new object. */
	static CompactText getText(int id, CompactText out) {
		if (out == null) {
			out = new CompactText();
		}
		out.bytes = textBytes;
		out.flags = 1;
		// An unknown id gives an empty text rather than an exception.
		if (id >= 0 && id < textOffsets.length) {
			out.offset = textOffsets[id];
			out.length = textLengths[id];
		} else {
			out.offset = 0;
			out.length = 0;
		}
		return out;
	}

	static void setFont(Object f) {
		font = f instanceof int[] ? (int[]) f : DEFAULT_FONT;
	}

	static Font systemFont(int[] f) {
		return Font.getFont(f[0], f[1], f[2]);
	}

	static int getLineHeight() {
		return systemFont(font).getHeight();
	}

	/**
	 * Breaks text at spaces so that each line fits maxWidth; sep forces a break. Stores the index
	 * of each line's first character and returns the line count.
	 */
	static int wrapText(CompactText text, short[] lineStarts, int maxWidth, int sep) {
		Font f = systemFont(font);
		String s = text.toString();
		int n = s.length();
		int count = 0;
		int start = 0;
		// Text beyond lineStarts.length lines is dropped, so the count never exceeds the array.
		while (start < n && count < lineStarts.length) {
			lineStarts[count++] = (short) start;
			int end = start;
			int space = -1;
			// The end == start test always takes one character, even one wider than maxWidth, so
			// every pass moves on.
			while (end < n && s.charAt(end) != sep && (end == start || f.substringWidth(s, start, end + 1 - start) <= maxWidth)) {
				if (s.charAt(end) == ' ') {
					space = end;
				}
				end++;
			}
			// When the loop stopped inside a word, the line goes back to the last space, unless
			// that space is the line's first character.
			if (end < n && s.charAt(end) != sep && s.charAt(end) != ' ' && space > start) {
				end = space;
			}
			// The separator or space at the break is skipped, so the next line does not start with
			// it.
			start = end < n && (s.charAt(end) == sep || s.charAt(end) == ' ') ? end + 1 : end;
		}
		return count;
	}

	/** data: face, style, size, r, g, b. Anything unusable gives the default font. */
	static Object createFont(Image img, byte[] data) {
		if (data != null && data.length >= 6) {
			try {
				// Font.getFont throws IllegalArgumentException on invalid values, which serves as
				// the check here.
				Font.getFont(data[0], data[1], data[2]);
				// The colour bytes are masked because bytes are signed: r, g, b of -1, 0, 64 give
				// 0xFF0040.
				return new int[] { data[0], data[1], data[2], (data[3] & 0xFF) << 16 | (data[4] & 0xFF) << 8 | (data[5] & 0xFF) };
			} catch (IllegalArgumentException e) {
			}
		}
		return DEFAULT_FONT;
	}

	/** The current font in the highlight colour. */
	static Object createHighlightFont(Image img) {
		return new int[] { font[0], font[1], font[2], HIGHLIGHT_COLOR };
	}

	static void setMidlet(MIDlet m) {
		midlet = m;
	}

	static void init(Object prefix) {
		source = (String) prefix;
	}

	static void loadHeader(byte[] hdr) {
	}

	/** Out-of-range values, such as -1 before a language is chosen, select the first language. */
	static void setLanguage(int lang) {
		language = lang < 0 || lang > 5 ? 0 : lang;
	}

	static boolean isLoaded(int block) {
		return loadedLanguage == language;
	}

	/** Reads the current language's file; every block is the whole file. */
	static void loadBlock(int block) {
		if (isLoaded(block)) {
			return;
		}
		// This is set before reading, so a missing or unreadable file is not retried and leaves
		// empty texts.
		loadedLanguage = language;
		String all = "";
		try {
			InputStream in = midlet.getClass().getResourceAsStream(source + language + ".txt");
			if (in != null) {
				byte[] buffer = new byte[4096];
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				for (int read; (read = in.read(buffer)) > 0;) {
					bytes.write(buffer, 0, read);
				}
				in.close();
				all = new String(bytes.toByteArray(), "UTF-8");
			}
		} catch (Exception e) {
		}
		// There is one id per line: n newlines give n + 1 ids, so a trailing newline adds an empty
		// last id.
		int lines = 1;
		for (int i = 0; i < all.length(); i++) {
			if (all.charAt(i) == '\n') {
				lines++;
			}
		}
		byte[] data = new byte[all.length()];
		int[] offsets = new int[lines];
		short[] lengths = new short[lines];
		int size = 0;
		int id = 0;
		offsets[0] = 0;
		for (int i = 0; i < all.length(); i++) {
			char c = all.charAt(i);
			if (c == '\n') {
				offsets[++id] = size;
			} else if (c != '\r') {
				// Characters above 255 are stored as '?'. '\r' is dropped, so CRLF files give the
				// same texts.
				data[size++] = (byte) encodeChar((short) c);
				lengths[id]++;
			}
		}
		textBytes = data;
		textOffsets = offsets;
		textLengths = lengths;
	}

	static void setGraphics(Graphics g) {
		graphics = g;
	}

	static short decodeChar(short c) {
		return c;
	}

	static short encodeChar(short c) {
		return c >= 0 && c <= 255 ? c : (short) '?';
	}
}
