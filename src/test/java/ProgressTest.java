/*
 * Follows one game to both endings: the goal limit moves to the next level with an extra life and
 * a save, the goal limit past level 3 wins, and losing the last life ends it; both endings return
 * to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProgressTest {

	@Test
	public void levelsAdvanceAndBothEndingsReturnToTheMenu() throws Exception {
		Object screen = Phone.start();
		Phone.newGameInPlay();

		// the goal limit moves on to level 2 with one more life, and saves there
		Phone.set(screen, "goalCount", Phone.getInt(screen, "goalLimit") - 1);
		// goalLimit minus 1 plus the caught pot reaches the limit exactly.
		Phone.catchPot();
		Phone.waitFor("the save at level 2", () -> Phone.savedGame()[3].equals(2));
		assertEquals("Hero", Phone.savedGame()[0]);
		// Lives rose by one to 4, and the save holds that value.
		assertEquals(4, Phone.savedGame()[4]);
		assertEquals(4, Phone.getInt(screen, "lives"));
		assertEquals(0, Phone.getInt(screen, "goalCount"));
		assertEquals(20, Phone.getInt(screen, "goalLimit"));
		assertEquals("Level 2", Phone.get(Phone.get(screen, "levelLabel"), "text"));

		// past level 3 the game is won
		Phone.waitForPlay(false);
		Phone.set(screen, "level", 3);
		Phone.set(screen, "goalCount", Phone.getInt(screen, "goalLimit") - 1);
		Phone.catchPot();
		// State 12 is the end of the game, as in GameRulesTest's game over.
		Phone.waitFor("the ending", () -> Phone.getInt(screen, "state") == 12);
		assertEquals("GREAT!", Phone.get(Phone.get(screen, "levelLabel"), "text"));
		Phone.waitFor("the ending text", () -> (Boolean) Phone.get(Phone.get(screen, "introGroup"), "visible"));
		assertTrue(new String((char[]) Phone.get(Phone.get(screen, "introText"), "textChars")).startsWith("Hero, the master is home again"));
		Phone.press(Phone.FIRE);
		Phone.waitForMode(1);

		// lives below 0 end the game, and the text scrolls back to the menu
		Phone.newGameInPlay();
		Phone.set(Phone.get(screen, "player"), "enabled", false);
		Phone.set(screen, "lives", 0);
		// The player cannot collect, so the next landed pot reaches the hit limit with no lives
		// left.
		Phone.set(screen, "hitCount", Phone.getInt(screen, "hitLimit") - 1);
		Phone.waitFor("game over", () -> "Game Over".equals(Phone.get(Phone.get(screen, "levelLabel"), "text")));
		assertEquals(-1, Phone.getInt(screen, "lives"));
		assertEquals(12, Phone.getInt(screen, "state"));
		Phone.waitFor("the game over text", () -> (Boolean) Phone.get(Phone.get(screen, "introGroup"), "visible"));
		assertTrue(new String((char[]) Phone.get(Phone.get(screen, "introText"), "textChars")).startsWith("Hero, too many pots"));
		Phone.waitForMode(1);
		assertEquals(false, Phone.get(screen, "playing"));
	}
}
