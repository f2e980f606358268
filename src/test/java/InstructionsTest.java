/*
 * The third main menu item shows long instructions that scroll while keys are held, and RIGHT_SOFT
 * goes back.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InstructionsTest {

	@Test
	public void instructionsShowScrollAndGoBack() throws Exception {
		Object screen = Phone.start();
		Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.LEFT_SOFT);
		Phone.waitForMode(5);
		Object text = Phone.get(screen, "scrollText");
		assertTrue(new String((char[]) Phone.get(text, "textChars")).startsWith("A ninja on the roof throws pots"));
		// Scrolling needs text longer than the view.
		assertTrue((Boolean) Phone.get(text, "overflowing"));

		// Holding 2 moves the text up, making scrollOffset negative; holding 8 then raises it
		// again.
		Phone.display().keyPressed('2');
		Phone.waitFor("the text to scroll on", () -> Phone.getInt(text, "scrollOffset") < -20);
		Phone.display().keyReleased('2');
		Phone.display().keyPressed('8');
		int offset = Phone.getInt(text, "scrollOffset");
		Phone.waitFor("the text to scroll back", () -> Phone.getInt(text, "scrollOffset") > offset);
		Phone.display().keyReleased('8');

		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForMode(1);
	}
}
