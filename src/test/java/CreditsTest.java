/*
 * Opens the fifth main menu item, checks the credits text and goes back with RIGHT_SOFT.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CreditsTest {

	@Test
	public void creditsShowAndGoBack() throws Exception {
		Object screen = Phone.start();
		Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.LEFT_SOFT);
		// Mode 3 is the credits screen.
		Phone.waitForMode(3);
		assertTrue(new String((char[]) Phone.get(Phone.get(screen, "scrollText"), "textChars")).startsWith("Pot Catch"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForMode(1);
	}
}
