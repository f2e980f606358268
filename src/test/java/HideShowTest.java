/*
 * Switching the display to another Form stops the game thread and switching back restarts it: from
 * the menu nothing changes, while a game in play is saved and reopens on the pause list, whose
 * Return resumes the same player and counts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class HideShowTest {

	@Test
	public void aGameHiddenInPlayIsSavedAndComesBackToThePauseList() throws Exception {
		Object screen = Phone.start();
		HideShowTest.hideAndShow(screen);
		Phone.waitForMode(1);
		assertEquals("New Game", Phone.selectedItem(Phone.get(screen, "menu")));

		Phone.newGameInPlay();
		Object player = Phone.get(screen, "player");
		Phone.set(screen, "goalCount", 6);
		HideShowTest.hideAndShow(screen);
		Phone.waitForMode(2);
		assertEquals("Return", Phone.selectedItem(Phone.get(screen, "menu")));
		// Field 6 of the saved record is goalCount, in the order savedGame reads.
		Object[] saved = Phone.savedGame();
		assertEquals(6, saved[6]);

		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("play again", () -> Phone.mode() == 9 && Phone.getInt(screen, "state") == 10);
		assertSame(player, Phone.get(screen, "player"));
		assertEquals(6, Phone.getInt(screen, "goalCount"));
		assertEquals(saved[5], Phone.getInt(screen, "hitCount"));
		assertEquals(1, Phone.getInt(screen, "level"));
	}

	/**
	 * Waits for running to clear and the thread to go, then for a new thread and a mode other than
	 * 0.
	 */
	static void hideAndShow(Object screen) throws Exception {
		Display display = Phone.display().getDisplay();
		display.setCurrent(new Form("elsewhere"));
		Phone.waitFor("the game to hide", () -> !(Boolean) Phone.get(screen, "running") && Phone.get(screen, "gameThread") == null);
		display.setCurrent((Displayable) screen);
		Phone.waitFor("the game to show", () -> Phone.get(screen, "gameThread") != null && Phone.mode() != 0);
	}
}
