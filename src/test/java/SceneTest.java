/*
 * Builds a Scene holding one EntityGroup and checks collisions using Catcher sprites, which record
 * the sprite they hit. It also checks how a sprite sheet is cut into frames.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SceneTest {

	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start();
	}

	static class Catcher extends Sprite {
		Sprite caught;

		public void onCollide(Sprite other) {
			caught = other;
		}
	}

	@Test
	public void onlyOverlappingEnabledSpritesOfARunningGroupCollide() {
		Scene world = new Scene(4, 176, 208);
		world.setDimensions(176, 208);
		world.initGroups(1);
		EntityGroup group = world.createGroup(2);
		world.add(group);
		Catcher item = new Catcher();
		item.setPosition(10, 10);
		group.add(item);
		Catcher player = new Catcher();
		world.add(player);

		// At (12, 10) the player does not touch the item; at (11, 11) it does, so only the enabled
		// flag decides the next two checks.
		player.setPosition(12, 10);
		group.checkCollisions(player);
		assertNull(player.caught);

		player.setPosition(11, 11);
		item.enabled = false;
		group.checkCollisions(player);
		assertNull(player.caught);

		item.enabled = true;
		group.checkCollisions(player);
		assertSame(item, player.caught);
		assertSame(player, item.caught);

		// Detaching removes the item from its group and clears its scene.
		world.detach(item);
		assertEquals(0, group.count);
		assertNull(item.scene);

		player.caught = null;
		group.add(item);
		group.add(new Entity());
		group.checkCollisions(player);
		assertNull(player.caught);
	}

	@Test
	public void aSheetSplitsIntoWholeCellsOnly() throws Exception {
		Sprite sprite = new Sprite();
		// A 5x3 image with 2x2 cells gives 5/2 = 2 columns at x 0 and 2; the spare pixel column
		// and the last row form no cell.
		sprite.setImage(Image.createImage(5, 3), 2, 2);
		assertArrayEquals(new int[] { 0, 2 }, (int[]) Phone.get(sprite, "frameX"));
	}
}
