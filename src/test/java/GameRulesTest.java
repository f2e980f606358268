/*
 * Steers GameScreen's rules directly by reflection: the difficulty tables, a level change against
 * the hit limit, the last life, each pickup's effect and the saved state round trip. All tests
 * share one paused screen, so each sets the fields it checks before calling in.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of play, called on the game's own screen while its pause list stops the ticks. */
public class GameRulesTest {

	private static Object screen;

	@BeforeClass
	public static void pausedGame() throws Exception {
		screen = Phone.start();
		Phone.newGameInPlay();
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForMode(2);
	}

	private static void set(String field, Object value) throws Exception {
		Phone.set(screen, field, value);
	}

	private static int get(String field) throws Exception {
		return Phone.getInt(screen, field);
	}

	@Test
	public void difficultyTablesSetTheLimitsOfEachLevel() throws Exception {
		// One row per difficulty, holding the hit and goal limits of levels 1, 2 and 3 in pairs;
		// difficulty 3 and level 4 reuse the last row and pair, so difficulty 1 at level 2 gives
		// hitLimit 5 and goalLimit 20.
		int[][] hitAndGoalLimits = { { 5, 15, 7, 20, 10, 25 }, { 3, 15, 5, 20, 7, 25 }, { 2, 15, 3, 20, 5, 25 } };
		for (int difficulty = 0; difficulty < 4; difficulty++) {
			int[] limits = hitAndGoalLimits[Math.min(difficulty, 2)];
			set("difficulty", difficulty);
			for (int level = 1; level <= 4; level++) {
				Phone.call(screen, "applyDifficulty", level);
				int row = Math.min(level, 3) - 1;
				assertEquals(limits[row * 2], get("hitLimit"));
				assertEquals(limits[row * 2 + 1], get("goalLimit"));
			}
		}
	}

	@Test
	public void aLevelChangeComesBeforeTheHitLimitAndALostLastLifeEndsTheGame() throws Exception {
		set("difficulty", 0);
		set("level", 1);
		set("lives", 1);
		// With difficulty 0 at level 1 the limits are 5 hits and 15 goals, and both counts are set
		// to their limit at once.
		Phone.call(screen, "applyDifficulty", 1);
		set("goalCount", 15);
		set("hitCount", 5);
		Phone.call(screen, "checkProgress");
		assertEquals(2, get("level"));
		// The level change wins: lives rise from 1 to 2, hits reset to 0 and the level 2 hit limit
		// of 7 applies, with no life lost.
		assertEquals(2, get("lives"));
		assertEquals(0, get("hitCount"));
		assertEquals(7, get("hitLimit"));

		set("lives", 0);
		// Lives at 0 go to -1, which ends the game in state 12.
		Phone.call(screen, "loseLife");
		assertEquals(-1, get("lives"));
		assertEquals(12, get("state"));
		assertEquals("Game Over", Phone.get(Phone.get(screen, "levelLabel"), "text"));
	}

	@Test
	public void eachPickupHasItsEffect() throws Exception {
		Object player = Phone.get(screen, "player");
		Object group = Phone.get(screen, "gameGroup");
		Class<?> playerClass = Phone.gameClass("Player");
		set("lives", 3);
		set("goalCount", 0);
		// Indexed by pickup type: type 1 counts a goal, 2 costs a life, 3 adds one back, 4 and 5
		// set speedFactor to 18 and 3; types 1 and 2 set no status text.
		String[] status = { null, null, null, "LIFE +1", "SPEED UP", "SPEED DOWN" };
		int[] lives = { 0, 3, 2, 3, 3, 3 };
		int[] speed = { 0, 12, 12, 12, 18, 3 };
		for (int type = 1; type <= 5; type++) {
			// speedFactor is static, so it is reset before each item to keep one item's effect out
			// of the next.
			Phone.call(playerClass, "resetSpeed");
			Object item = Phone.gameClass("PowerUp").getConstructors()[0].newInstance(screen, 50, 1, type);
			Phone.call(group, "add", item);
			Phone.call(player, "onCollide", item);
			assertEquals(0, Phone.getInt(group, "count"));
			assertEquals(lives[type], get("lives"));
			assertEquals(speed[type], Phone.getInt(playerClass, "speedFactor"));
			if (status[type] != null) {
				assertEquals(status[type], Phone.get(Phone.get(screen, "statusLabel"), "text"));
			}
		}
		assertEquals(1, get("goalCount"));
	}

	@Test
	public void theSavedStateReadsBackWithTheCharacterStoredFromZero() throws Exception {
		set("name", "Ann");
		set("lastChar", 3);
		set("difficulty", 2);
		set("level", 3);
		set("lives", 4);
		set("hitCount", 1);
		set("goalCount", 7);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Phone.call(screen, "writeState", new DataOutputStream(bytes));
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals("Ann", saved.readUTF());
		// lastChar 3 is written as 2, counted from zero; readState restores 3.
		assertEquals(2, saved.readInt());

		set("name", "");
		set("lastChar", 0);
		set("level", 1);
		set("goalCount", 0);
		Phone.call(screen, "readState", new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals("Ann", Phone.get(screen, "name"));
		assertEquals(3, get("lastChar"));
		assertEquals(2, get("difficulty"));
		assertEquals(3, get("level"));
		assertEquals(4, get("lives"));
		assertEquals(1, get("hitCount"));
		assertEquals(7, get("goalCount"));
	}
}
