/*
 * Checks that Phone.start returns a screen showing the main menu with six items, the first
 * selected, and Select and Exit soft keys.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

	@Test
	public void loadingEndsInTheMainMenuWithNewGameSelected() throws Exception {
		Object screen = Phone.start();
		Object menu = Phone.get(screen, "menu");
		assertEquals(0, Phone.getInt(menu, "selectedIndex"));
		assertEquals(6, ((java.util.Vector<?>) Phone.get(menu, "items")).size());
		assertEquals("New Game", ((java.util.Vector<?>) Phone.get(menu, "items")).elementAt(0));
		assertEquals("Select", Phone.get(Phone.get(screen, "leftSoftLabel"), "text"));
		assertEquals("Exit", Phone.get(Phone.get(screen, "rightSoftLabel"), "text"));
	}
}
