import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts GameMidlet once per test JVM in MicroEmulator, headless with records in memory, and
 * drives it with key presses. The game's classes live in the emulator's MIDlet class loader, so
 * its state is read and steered by reflection. Once the phone runs, the lcdui classes work for
 * tests that build the game's parts directly.
 */
final class Phone {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	static Object screen;

	/** Starts the game and waits until loading ends in the main menu. */
	static Object start() throws Exception {
		if (screen == null) {
			final String classes = new File("target/classes").getAbsoluteFile().toURI().toString();
			new Thread(() -> Headless.main(new String[] { "--rms", "memory", "--classpath", classes, "GameMidlet" })).start();
			waitFor("the game screen", () -> MIDletBridge.getMIDletAccess() != null
					&& MIDletBridge.getMIDletAccess().getDisplayAccess() != null
					&& MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != null);
			screen = display().getCurrent();
			waitFor("the main menu", () -> mode() == 1 && (Boolean) get(screen, "inputEnabled"));
		}
		return screen;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static void press(int... keys) throws Exception {
		for (int key : keys) {
			display().keyPressed(key);
			display().keyReleased(key);
			Thread.sleep(150);
		}
	}

	static int mode() throws Exception {
		return (Integer) get(screen, "mode");
	}

	static void waitForMode(int mode) throws Exception {
		waitFor("mode " + mode, () -> mode() == mode);
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		Exception last = null;
		while (System.currentTimeMillis() < end) {
			try {
				if (condition.call()) {
					return;
				}
			} catch (Exception e) {
				// the game thread changed what was being read: look again
				last = e;
			}
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what + (last == null ? "" : ", last error " + last));
	}

	/** From the main menu: New Game with the stored name, first character and difficulty, intro skipped. */
	static void newGameInPlay() throws Exception {
		press(LEFT_SOFT);
		waitForMode(7);
		press(LEFT_SOFT);
		waitForMode(8);
		press(LEFT_SOFT);
		waitForMode(11);
		press(LEFT_SOFT);
		waitForPlay(true);
	}

	/** Waits for the game to run, skipping the intro text when it shows, until the banner is gone. */
	static void waitForPlay(boolean skipIntro) throws Exception {
		waitFor("the game scene", () -> mode() == 9 && (Boolean) get(screen, "playing") && (Integer) get(screen, "state") == 10);
		if (skipIntro) {
			waitFor("the intro", () -> (Boolean) get(get(screen, "introGroup"), "visible"));
			press(FIRE);
		}
		waitFor("play", () -> !(Boolean) get(get(screen, "introGroup"), "visible")
				&& !(Boolean) get(get(screen, "levelGroup"), "visible"));
	}

	/** The item a SelectionArea shows. */
	static Object selectedItem(Object menu) throws Exception {
		return ((Vector<?>) get(menu, "items")).elementAt(getInt(menu, "selectedIndex"));
	}

	/** Waits for a pot (type 1) high in its fall and places the player under it. */
	static void catchPot() throws Exception {
		Object player = get(screen, "player");
		// while it waits, nothing else that falls reaches the player
		set(player, "enabled", false);
		Object[] pot = new Object[1];
		waitFor("a falling pot", () -> {
			Object group = get(screen, "gameGroup");
			Object[] items = (Object[]) get(group, "items");
			for (int i = 0; i < getInt(group, "count"); i++) {
				if (getInt(items[i], "type") == 1 && getInt(items[i], "y") < 100) {
					pot[0] = items[i];
					return true;
				}
			}
			return false;
		});
		set(player, "x", getInt(pot[0], "x") + getInt(pot[0], "width") / 2 - getInt(player, "width") / 2);
		set(player, "enabled", true);
	}

	/** The saved game as writeState writes it: name, character, difficulty, level, lives, hits, goals. */
	static Object[] savedGame() throws Exception {
		RecordStore store = RecordStore.openRecordStore("FFGameData", false);
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord()));
			Object[] saved = { in.readUTF(), 0, 0, 0, 0, 0, 0 };
			for (int i = 1; i < saved.length; i++) {
				saved[i] = in.readInt();
			}
			return saved;
		} finally {
			store.closeRecordStore();
		}
	}

	static String record(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, false);
		try {
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			return new String(records.nextRecord());
		} finally {
			store.closeRecordStore();
		}
	}

	/** The game's own ResourceManager, as the game loaded it. */
	static Class<?> gameClass(String name) throws Exception {
		return Class.forName(name, true, screen.getClass().getClassLoader());
	}

	static Object get(Object target, String name) throws Exception {
		return field(target, name).get(target);
	}

	static int getInt(Object target, String name) throws Exception {
		return (Integer) get(target, name);
	}

	static void set(Object target, String name, Object value) throws Exception {
		field(target, name).set(target, value);
	}

	/** Calls a method by name and argument count; a Class target calls a static one. */
	static Object call(Object target, String name, Object... args) throws Exception {
		for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(target instanceof Class ? null : target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static Field field(Object target, String name) throws Exception {
		for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}
}
