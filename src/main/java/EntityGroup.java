import javax.microedition.lcdui.Graphics;

/**
 * Managed group of entities, stored like a Vector.
 * 
 */
public final class EntityGroup extends Entity {
	
	public int count;

	private int growStep = 4;
	public boolean stopped = false;
	
	public Entity[] items;
	
	public EntityGroup(int index, int preallocateCount) {
		this.index = index;
		this.items = new Entity[preallocateCount];
	}

	public final void setScene(Scene scene) {

		super.setScene(scene);
		
		int i = count;
		while(--i>=0) items[i].setScene(scene);
	}	
	
	/**
	 * Adds an entity; a non-sprite entity stops collision checks for this group.
	 */
	final public void add(Entity e) {

		/**
		 * Elements can never be added multiple times to a single group
		 */
		remove(e);
		
		// A non-sprite member would fail the Sprite cast in checkCollisions, so collisions stop
		// for the whole group. add never clears stopped again.
		if(!(e instanceof Sprite)) {
			enabled = false;
			stopped = true;
		}
		
		insertAt(e, count);
		e.refresh();
	}

	public final void remove(Entity e) {
		if (e == null) {
			throw new NullPointerException();
		}
		int i = count;
		while (--i >= 0) {
			if (items[i] == e) {
				removeElementAt(i);
				return;
			}
		}
	}
	
	/**
	 * Remove all items (and set scene of removed items to null)
	 */
	final public void clear() {
		int i = count;
		while(--i>=0) removeElementAt(i);
	}
	
	private void insertAt(Entity object, int i) {
		if (count == items.length) {
			// A full array grows by growStep slots, so a fifth add to 4 items gives capacity 8.
			Entity temp[] = new Entity[count + growStep];
			System.arraycopy(items, 0, temp, 0, count);
			System.arraycopy(items, i, temp, i + 1, count - i);
			items = temp;
		} else {
			System.arraycopy(items, i, items, i + 1, count - i);
		}
		
		items[i] = object;
		count++;

		object.setScene(super.scene); // propagate
		// The group's index is copied to the member so that Scene.detach can find this group in
		// its group table.
		object.index = this.index;
	}

	private void removeElementAt(int i) {
		// Scene and index are cleared first so the removed entity keeps no link to the group. The
		// freed last slot is then nulled.
		items[i].setScene(null); // ensure scene is removed from object!
		items[i].index = -1;
		
		System.arraycopy(items, i + 1, items, i, count-i-1);
		count--;
		items[count] = null;
	}
	
	/**
	 * Rendering handled from top
	 */
	final public void drawContent(Graphics g) {
		try {
		if(!visible) return;
		int i = count;
		// Items are painted from last to first, so item 0 is drawn last and ends up on top.
		while(--i>=0) {
			items[i].paint(g);
		}
		} catch(Exception E) {
		}
		}
	
	final public void onTick(long time) {
		int i = count;
		while(--i>=0) {
			items[i].tick(time);
		}
	}

	/**
	 * The group itself is never checked against the view, so refresh does not change its own
	 * visible flag.
	 */
	final public void refresh() {
		int i = count;
		while(--i>=0) {
			items[i].refresh();
		}
	}
	
	final public void setPosition(int x, int y) {
		// Every member is placed at the same point. The group's own x and y are not changed.
		int i = count;
		while(--i>=0) items[i].setPosition(x,y);
	}	

	final public void move(int x, int y) {
		int i = count;
		while(--i>=0) items[i].move(x,y);
	}		
	
	public final void checkCollisions(final Sprite player) {
		if(this.stopped || super.scene == null || player.scene == null || !this.enabled || !player.enabled) return; // must be running and player too
		
		int i = count;
		int x1 = player.getHitX(), y1 = player.getHitY(), x2 = player.getHitRight(), y2 = player.getHitBottom();

		while(--i>=0) {
			// A failure for one item prints the trace and the member list, and the loop goes on to
			// the next item.
			try {
				((Sprite) items[i]).checkCollision(player, x1, y1, x2, y2); // last is top
			} catch(Exception E) {
				E.printStackTrace();
				dumpItems();
			}
		}
 	}

	private void dumpItems() {
		int i = count;
		while(--i>=0) {
			System.out.println(items[i]);
		}
	}
	
	public final void hideOutside() {
		// a group itself is never hidden
	}

	public final void hideInside() {
		// a group itself is never hidden
	}
}
