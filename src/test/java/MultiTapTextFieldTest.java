/*
 * Types into a MultiTapTextField key by key: presses of one key cycle its group, another key or a
 * timeout closes it, pound toggles capitals, and the maximum length and editable flag limit
 * changes.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class MultiTapTextFieldTest {

	@BeforeClass
	public static void startPhone() throws Exception {
		// The field's lcdui classes work only once the phone runs.
		Phone.start();
	}

	private static MultiTapTextField field() {
		MultiTapTextField field = new MultiTapTextField(80);
		field.editable = true;
		return field;
	}

	private static void type(MultiTapTextField field, int... keys) {
		for (int key : keys) {
			field.handleKey(key, KeyMappingCanvas.mapNumericKey(key));
			field.keyReleased();
		}
	}

	@Test
	public void repeatedPressesCycleTheKeysGroupAndAnotherKeyStartsACharacter() {
		MultiTapTextField field = field();
		type(field, '2', '2', '2');
		assertEquals("c", field.getText());
		type(field, '2', '2');
		// Five presses of 2 wrap back to a, so its group holds four entries; the fourth is the
		// digit, as the 3 key shows below.
		assertEquals("a", field.getText());
		type(field, '3', '0', '0');
		assertEquals("ad0", field.getText());
	}

	@Test
	public void poundTogglesCapitalsForLettersOnly() {
		MultiTapTextField field = field();
		type(field, '#', '2', '2');
		assertEquals("B", field.getText());
		type(field, '3', '3', '3', '3');
		assertEquals("B3", field.getText());
		type(field, '#', '2');
		assertEquals("B3a", field.getText());
	}

	@Test
	public void aKeyHeldPastOneSecondGivesItsDigitAndClosesTheGroup() throws Exception {
		MultiTapTextField field = field();
		// Held with no release, the key turns into its digit on a tick after a second; a later
		// press starts a new character, and an idle tick after release closes that one too, so 5
		// adds j, not k.
		field.handleKey('5', 325);
		Thread.sleep(1100);
		field.onTick(System.currentTimeMillis());
		assertEquals("5", field.getText());
		type(field, '5');
		Thread.sleep(1100);
		field.onTick(System.currentTimeMillis());
		assertEquals("5j", field.getText());
		type(field, '5');
		assertEquals("5jj", field.getText());
	}

	@Test
	public void theMaximumLengthOnlyLetsTheLastKeyCycle() {
		MultiTapTextField field = field();
		field.setMaxLength(2);
		// At length 2 the 4 key is dropped, yet the 3 press still cycles the last character from d
		// to e.
		type(field, '2', '3', '4');
		assertEquals("ad", field.getText());
		type(field, '3');
		assertEquals("ae", field.getText());
		field.handleKey(Phone.LEFT, Canvas.LEFT);
		field.deleteChar();
		assertEquals("e", field.getText());
	}

	@Test
	public void deleteRemovesTheCharacterBeforeTheCaretAndClosesTheGroup() throws Exception {
		MultiTapTextField field = field();
		field.setText("ab");
		type(field, '2');
		field.deleteChar();
		assertEquals("ab", field.getText());
		type(field, '2');
		assertEquals("aba", field.getText());
		type(field, '2', '2');
		field.deleteChar();
		assertEquals(false, Phone.get(field, "cycling"));
		field.editable = false;
		field.deleteChar();
		type(field, '2');
		assertEquals("ab", field.getText());
	}
}
