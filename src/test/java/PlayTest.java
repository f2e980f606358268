/*
 * Drives a real game: keys move the player, a caught pot adds a goal, a landed pot adds a hit, and
 * reaching the hit limit costs a life and clears both counts.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayTest {

	@Test
	public void playerMovesCatchesAndMissesPots() throws Exception {
		Object screen = Phone.start();
		Phone.newGameInPlay();
		Object player = Phone.get(screen, "player");

		int x = Phone.getInt(player, "x");
		// The key stays down until x changes, since the player walks on each tick only while the
		// key is held.
		Phone.display().keyPressed('6');
		Phone.waitFor("a step right", () -> Phone.getInt(player, "x") > x);
		Phone.display().keyReleased('6');
		int right = Phone.getInt(player, "x");
		Phone.display().keyPressed('4');
		Phone.waitFor("a step left", () -> Phone.getInt(player, "x") < right);
		Phone.display().keyReleased('4');

		// a falling pot caught
		Phone.catchPot();
		Phone.waitFor("a caught pot", () -> "1/15".equals(Phone.get(Phone.get(screen, "goalLabel"), "text")));
		assertEquals(1, Phone.getInt(screen, "goalCount"));

		// pots that land count as hits, and the hit limit costs a life
		Phone.set(player, "enabled", false);
		Phone.waitFor("a landed pot", () -> Phone.getInt(screen, "hitCount") == 1);
		int lives = Phone.getInt(screen, "lives");
		// One below the limit, the next landed pot reaches it.
		Phone.set(screen, "hitCount", Phone.getInt(screen, "hitLimit") - 1);
		Phone.waitFor("a lost life", () -> "Again!".equals(Phone.get(Phone.get(screen, "levelLabel"), "text")));
		assertEquals(lives - 1, Phone.getInt(screen, "lives"));
		assertEquals(0, Phone.getInt(screen, "hitCount"));
		assertEquals(0, Phone.getInt(screen, "goalCount"));
	}
}
