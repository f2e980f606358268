/*
 * In Options, changing sound turns ResourceManager's sound off and stores 1, and changing the
 * language stores 1 and redraws the menus in French.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class OptionsTest {

	@Test
	public void soundAndLanguageToggleAndAreStored() throws Exception {
		Object screen = Phone.start();
		// The fourth main menu item opens Options with Sound selected.
		Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.LEFT_SOFT);
		Phone.waitForMode(10);
		Object menu = Phone.get(screen, "menu");
		assertEquals("Sound: On", Phone.selectedItem(menu));
		assertEquals("Up/Down: change", Phone.get(Phone.get(screen, "leftSoftLabel"), "text"));

		Phone.press(Phone.UP);
		Phone.waitFor("sound off", () -> "Sound: Off".equals(Phone.selectedItem(menu)));
		assertEquals("1", Phone.record("SOUND"));
		assertEquals(false, Phone.call(Phone.gameClass("ResourceManager"), "isSoundEnabled"));

		// RIGHT moves to the language line, and LEFT_SOFT changes it there.
		Phone.press(Phone.RIGHT, Phone.LEFT_SOFT);
		Phone.waitFor("French", () -> "Retour".equals(Phone.get(Phone.get(screen, "rightSoftLabel"), "text")));
		assertEquals("1", Phone.record("LANGUAGE"));
		assertEquals("Langue : Francais", Phone.selectedItem(Phone.get(screen, "menu")));

		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForMode(1);
		Vector<?> items = (Vector<?>) Phone.get(Phone.get(screen, "menu"), "items");
		assertEquals("Nouvelle partie", items.elementAt(0));
		// The main menu selection stays on Options after going back.
		assertEquals("Options", Phone.selectedItem(Phone.get(screen, "menu")));
		assertEquals("Sortir", Phone.get(Phone.get(screen, "rightSoftLabel"), "text"));
	}
}
