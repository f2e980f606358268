/*
 * Tests ResourceManager's text lookup and config loading by calling its members by name through
 * Phone, against a phone started once before the tests. getString is checked across the language
 * prefix, records whose names carry a prefix, and a resource that a saved record of the same name
 * overrides. loadConfig is checked to write its records only while the RMS_INIT store is absent,
 * and to register image grid sizes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceManagerTest {

	private static Class<?> resources;

	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start();
		resources = Phone.gameClass("ResourceManager");
	}

	private static String string(String key) throws Exception {
		return (String) Phone.call(resources, "getString", key);
	}

	private static void save(String name, String value) throws Exception {
		Phone.call(resources, "saveRecord", name, value.getBytes());
	}

	/**
	 * Passes only if the method throws a RuntimeException, which the reflective call wraps in an
	 * InvocationTargetException; the AssertionError from fail is not caught here, so a call that
	 * returns normally still fails the test.
	 */
	private static void expectFailure(String method, Object... args) throws Exception {
		try {
			Phone.call(resources, method, args);
			fail(method + " should throw");
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause() instanceof RuntimeException);
		}
	}

	@Test
	public void getStringLooksInTextsThenRecordsThenTheJar() throws Exception {
		assertEquals("Back", string("MENU_BACK"));
		// With prefix 'F' the bare key finds the French text, but the fully prefixed key
		// E_MENU_BACK still finds the English one.
		Phone.call(resources, "setLanguagePrefix", 'F');
		assertEquals("Retour", string("MENU_BACK"));
		assertEquals("Back", string("E_MENU_BACK"));
		// Stored as E_greeting and looked up as greeting under prefix 'E'; the test expects the
		// carriage return to read back as a space.
		save("E_greeting", "hello\r\nagain");
		Phone.call(resources, "setLanguagePrefix", 'E');
		assertEquals("hello \nagain", string("greeting"));

		assertEquals("Hero", string("LAST_NAME"));
		assertTrue(string("rs").startsWith("% Images"));
		save("rs", "from a record");
		assertEquals("from a record", string("rs"));
		// An unknown key throws, and getInt throws on text that is not a number.
		expectFailure("getString", "nothing");
		expectFailure("getInt", "LAST_NAME");
	}

	@Test
	public void loadConfigWritesRecordsOnlyOnTheFirstRunAndRegistersEachImageOnce() throws Exception {
		// LANGUAGE stays "1" while the RMS_INIT store exists; once that store is deleted, the next
		// loadConfig writes the default "0".
		save("LANGUAGE", "1");
		Phone.call(resources, "loadConfig", "/r", null);
		assertEquals("1", Phone.record("LANGUAGE"));
		javax.microedition.rms.RecordStore.deleteRecordStore("RMS_INIT");
		Phone.call(resources, "loadConfig", "/r", null);
		assertEquals("0", Phone.record("LANGUAGE"));

		assertEquals(6, Phone.call(resources, "getImageColumns", "KungFu1"));
		assertEquals(1, Phone.call(resources, "getImageRows", "KungFu1"));
		assertEquals(1, Phone.call(resources, "getImageColumns", "mainMenu"));
		// An unregistered image reports one column, yet getImage on it throws.
		assertEquals(1, Phone.call(resources, "getImageColumns", "unknown"));
		expectFailure("getImage", "unknown");
		expectFailure("loadConfig", "/rs", null);
		expectFailure("loadConfig", "/missing", null);
	}
}
