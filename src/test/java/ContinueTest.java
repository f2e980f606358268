/*
 * Checks Continue both ways: with no save it shows a message, and after a game is quit from the
 * pause list it restores the name, level, lives, hits and goals that were overwritten in between.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {

	@Test
	public void continueResumesTheSavedGameOrSaysThereIsNone() throws Exception {
		Object screen = Phone.start();
		Phone.press(Phone.RIGHT, Phone.LEFT_SOFT);
		Phone.waitForMode(4);
		assertEquals("There is no saved game to continue.", new String((char[]) Phone.get(Phone.get(screen, "scrollText"), "textChars")));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForMode(1);

		// Moves the selection back from Continue to New Game, the item newGameInPlay picks.
		Phone.press(Phone.LEFT);
		Phone.newGameInPlay();
		Phone.set(screen, "level", 2);
		Phone.set(screen, "lives", 5);
		Phone.set(screen, "goalCount", 4);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForMode(2);
		int hits = Phone.getInt(screen, "hitCount");
		// The fourth pause item and two LEFT_SOFT presses quit with Yes, which saves the game.
		Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.LEFT_SOFT, Phone.LEFT_SOFT);
		Phone.waitForMode(1);
		Phone.set(screen, "name", "");
		Phone.set(screen, "level", 1);

		Phone.press(Phone.RIGHT, Phone.LEFT_SOFT);
		Phone.waitForPlay(false);
		assertEquals("Hero", Phone.get(screen, "name"));
		assertEquals(2, Phone.getInt(screen, "level"));
		assertEquals(5, Phone.getInt(screen, "lives"));
		assertEquals(4, Phone.getInt(screen, "goalCount"));
		assertEquals(hits, Phone.getInt(screen, "hitCount"));
		assertEquals(20, Phone.getInt(screen, "goalLimit"));
		assertEquals("Hero x5", Phone.get(Phone.get(screen, "countLabel"), "text"));
	}
}
