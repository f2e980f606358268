/*
 * RIGHT_SOFT on the main menu asks to exit with Exit selected; No closes the prompt and keeps the
 * menu, and Yes destroys the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {

	@Test
	public void exitPromptCancelsOnNoAndEndsTheMidletOnYes() throws Exception {
		Object screen = Phone.start();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the exit prompt", () -> "No".equals(Phone.get(Phone.get(screen, "rightSoftLabel"), "text")));
		assertEquals(true, Phone.get(screen, "confirmOpen"));
		assertEquals("Exit", Phone.selectedItem(Phone.get(screen, "menu")));
		assertEquals("Yes", Phone.get(Phone.get(screen, "leftSoftLabel"), "text"));

		// RIGHT_SOFT, labelled No, answers the prompt.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the prompt to close", () -> !(Boolean) Phone.get(screen, "confirmOpen"));
		assertEquals("Select", Phone.get(Phone.get(screen, "leftSoftLabel"), "text"));
		assertEquals(1, Phone.mode());

		// Opens the prompt again and answers Yes with LEFT_SOFT.
		Phone.press(Phone.RIGHT_SOFT, Phone.LEFT_SOFT);
		// instance is a static field, read through the game's own class loader.
		Object midlet = Phone.get(Phone.gameClass("GameMidlet"), "instance");
		Phone.waitFor("the MIDlet to end", () -> (Boolean) Phone.get(midlet, "destroyed"));
	}
}
