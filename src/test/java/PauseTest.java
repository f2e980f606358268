/*
 * LEFT_SOFT during play opens a five item pause list; Return resumes with the same Player and
 * counts, and the fourth item asks Are you sure? and, on Yes, leaves to the main menu with a game
 * saved for Continue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import org.junit.Test;

public class PauseTest {

	@Test
	public void pauseListReturnsToPlayAndQuitSavesToTheMainList() throws Exception {
		Object screen = Phone.start();
		Phone.newGameInPlay();
		Object player = Phone.get(screen, "player");
		Phone.set(screen, "goalCount", 3);

		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForMode(2);
		Object menu = Phone.get(screen, "menu");
		assertEquals("Return", ((Vector<?>) Phone.get(menu, "items")).elementAt(0));
		assertEquals(5, ((Vector<?>) Phone.get(menu, "items")).size());
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("play again", () -> Phone.mode() == 9 && Phone.getInt(screen, "state") == 10);
		// The same Player instance shows the game was resumed, not rebuilt.
		assertSame(player, Phone.get(screen, "player"));
		assertEquals(3, Phone.getInt(screen, "goalCount"));

		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForMode(2);
		// Pauses again and picks the fourth item.
		Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.LEFT_SOFT);
		Phone.waitFor("the quit prompt", () -> "No".equals(Phone.get(Phone.get(screen, "rightSoftLabel"), "text")));
		assertEquals("Are you sure?", Phone.get(Phone.get(screen, "messageLabel"), "text"));
		assertEquals("Yes", Phone.get(Phone.get(screen, "leftSoftLabel"), "text"));
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForMode(1);
		assertEquals("New Game", ((Vector<?>) Phone.get(Phone.get(screen, "menu"), "items")).elementAt(0));
		assertEquals(false, Phone.get(screen, "playing"));
		// hasContinueData shows the quit wrote a save.
		assertEquals(true, Phone.call(screen, "hasContinueData"));
	}
}
