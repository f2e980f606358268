/*
 * Walks New Game through name entry, character choice and difficulty, checking that each choice is
 * stored in its own record and reaches the game.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {

	@Test
	public void nameCharacterAndDifficultyAreChosenAndStored() throws Exception {
		Object screen = Phone.start();
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForMode(7);
		Object field = Phone.get(screen, "nameInput");
		assertEquals("Hero", Phone.call(field, "getText"));
		// Four RIGHT_SOFT presses delete Hero one character at a time; with nothing left the label
		// offers Back.
		Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
		assertEquals("", Phone.call(field, "getText"));
		assertEquals("Back", Phone.get(Phone.get(screen, "rightSoftLabel"), "text"));

		// an empty name is refused
		Phone.press(Phone.LEFT_SOFT);
		Thread.sleep(300);
		assertEquals(7, Phone.mode());

		Phone.press('2', '2');
		assertEquals("b", Phone.call(field, "getText"));
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForMode(8);
		assertEquals("b", Phone.record("LAST_NAME"));

		Phone.press(Phone.RIGHT);
		Phone.waitFor("the second character", () -> "KungFu2".equals(Phone.get(Phone.get(screen, "previewSprite"), "imagePath")));
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForMode(11);
		// The second character is stored as 1, counting from zero, while the screen holds 2.
		assertEquals("1", Phone.record("LAST_CHAR"));

		Phone.press(Phone.RIGHT, Phone.RIGHT);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForMode(9);
		assertEquals("2", Phone.record("DIFFICULTY"));
		Phone.waitForPlay(true);
		assertEquals("b", Phone.get(screen, "name"));
		assertEquals(2, Phone.getInt(screen, "lastChar"));
		// 2 hits at level 1 is the difficulty 2 limit.
		assertEquals(2, Phone.getInt(screen, "hitLimit"));
	}
}
