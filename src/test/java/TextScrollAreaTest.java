/*
 * Checks how TextScrollArea splits text into lines that fit its width, and how it scrolls over
 * time. lineRanges holds a start index and a length for each line.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextScrollAreaTest {

	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start();
	}

	private static int[] lines(TextScrollArea area) throws Exception {
		return (int[]) Phone.get(area, "lineRanges");
	}

	@Test
	public void linesBreakAtNewlinesThenAtTheLastSpaceThenMidWord() throws Exception {
		Font font = Font.getDefaultFont();
		TextScrollArea area = new TextScrollArea(font.stringWidth("aaa bbb"), 100);
		area.setText("aaa bbb ccc\n\nd");
		// "aaa bbb" fits; the space at index 7 is skipped, so "ccc" starts at 8; the blank line is
		// (-1, 0) and "d" is (13, 1).
		assertArrayEquals(new int[] { 0, 7, 8, 3, -1, 0, 13, 1 }, lines(area));
		area.setWidth(font.stringWidth("abc"));
		area.setText("abcdefgh");
		// With no space, "abcdefgh" breaks every three characters: (0,3), (3,3), (6,2).
		assertArrayEquals(new int[] { 0, 3, 3, 3, 6, 2 }, lines(area));
		area.setText("");
		assertEquals(null, lines(area));
	}

	@Test
	public void scrollingWaitsForTheDelayAndStaysWithinTheText() throws Exception {
		TextScrollArea area = new TextScrollArea(100, 50);
		int line = Font.getDefaultFont().getHeight();
		area.setText("1\n2\n3\n4\n5\n6\n7\n8\n9\n10");
		assertTrue(area.overflowing);
		// Ten lines less the whole lines that fit; with a line height of 15 that is -(10 - 3) * 15
		// + 5 = -100, so the last line sits at the bottom.
		int end = -((10 - 50 / line) * line) + 50 % line;
		assertEquals(end, Phone.getInt(area, "minScrollOffset"));

		area.setAutoScrollDelay(100);
		// The ticks at 1000 and 1100 leave the offset at 0; after the two ticks past the delay the
		// test expects -2.
		area.onTick(1000);
		area.onTick(1100);
		assertEquals(0, Phone.getInt(area, "scrollOffset"));
		area.onTick(1101);
		area.onTick(1102);
		assertEquals(-2, Phone.getInt(area, "scrollOffset"));
		for (int t = 0; t < 200; t++) {
			area.onTick(2000 + t);
		}
		assertTrue(area.isAtEnd());
		assertEquals(end, Phone.getInt(area, "scrollOffset"));

		// The test expects these ticks to bring the offset back to 0.
		area.scrollDown();
		for (int t = 0; t < 200; t++) {
			area.onTick(3000 + t);
		}
		assertEquals(0, Phone.getInt(area, "scrollOffset"));

		// Text that fits counts as already at the end.
		area.setText("short");
		assertTrue(area.isAtEnd());
	}
}
