/*
 * Checks that a centred SelectionArea wraps its selection in both directions and recentres on the
 * selected item.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

public class SelectionAreaTest {

	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start();
	}

	@Test
	public void selectionWrapsBothWaysAndFollowsTheCentredItem() {
		SelectionArea menu = new SelectionArea();
		menu.setAnchoredPosition(88, 165, Graphics.HCENTER | Graphics.TOP);
		menu.addItem("one");
		menu.addItem("three");
		menu.addItem("seventeen");
		// From index 0, selectPrevious wraps to the last index, 2.
		menu.selectPrevious();
		assertEquals(2, menu.selectedIndex);
		int half = menu.font.stringWidth("seventeen") / 2;
		assertEquals(88 - half, menu.left);
		assertEquals(88 + half, menu.right);
		menu.selectNext();
		assertEquals(0, menu.selectedIndex);
		// Replacing the selected item recentres x on its new width.
		menu.setItem(0, "eleven");
		assertEquals(88 - menu.font.stringWidth("eleven") / 2, menu.x);
		try {
			// Valid indices run from 0 to one less than the item count.
			menu.setSelectedIndex(3);
			org.junit.Assert.fail("index 3 of 3 items is out of range");
		} catch (IllegalArgumentException e) {
		}
	}
}
