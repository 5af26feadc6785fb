/*
 * Builds CompactText buffers and read-only texts, appends strings, numbers and other texts, and
 * checks the resulting string and length; appends to read-only texts or between mismatched
 * encodings leave the target unchanged.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** CompactText's appends and encodings, which every drawn text goes through. */
public class CompactTextTest {

	@Test
	public void appendsTextStringsAndNumbersToABuffer() {
		CompactText buffer = new CompactText(40, 1);
		buffer.append(new CompactText("Score")).append(" ").append(-405).append("/").append(0);
		assertEquals("Score -405/0", buffer.toString());
		assertEquals(12, buffer.getLength());
	}

	@Test
	public void aTwoByteBufferKeepsCharactersAboveLatin1() {
		CompactText buffer = new CompactText(10, 0);
		// Encoding 0 stores the euro sign intact instead of narrowing it to a single byte.
		buffer.append("a\u20ac").append(new CompactText("\u00e9"));
		assertEquals("a\u20ac\u00e9", buffer.toString());
	}

	@Test
	public void refusesAppendsToReadOnlyTextsAndMixedEncodings() {
		CompactText readOnly = new CompactText("abc");
		readOnly.append("def").append(7);
		assertEquals("abc", readOnly.toString());
		CompactText singleByte = new CompactText(10, 2);
		// The two-byte text from encoding 0 is refused by the encoding-2 buffer, which stays
		// empty.
		singleByte.append(new CompactText(5, 0).append("xy"));
		assertEquals("", singleByte.toString());
	}

	@Test
	public void substringSharesTheCharactersAndIsReadOnly() {
		CompactText buffer = new CompactText(10, 1);
		buffer.append("Stage 12");
		// The substring covers indices 6 to 7 and, being read-only, ignores the later append.
		CompactText tail = buffer.substring(6, 8);
		assertEquals("12", tail.toString());
		tail.append("x");
		assertEquals("12", tail.toString());
	}
}
