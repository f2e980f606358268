/*
 * Holds the top-level entities of one screen in a growable array, plus a viewport clamped into the
 * world size and capped at the view size. add, setDimensions and setViewport call refresh on
 * entities, so each one recomputes its visibility through isOutsideWorld and isOffView. Each frame
 * the owner calls update to tick the entities and paint to draw them translated and clipped to the
 * viewport. Groups must be set up with initGroups before createGroup, and detach uses an entity's
 * group index to pull it from both its group and the scene.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Scene to render
 *
 */
public final class Scene {

	private int viewX = -1, viewY = -1, viewWidth = -1, viewHeight = -1;
	private int worldWidth = -1, worldHeight = -1;
	private int width,  height; 
		
	// Group/master storage
	private int count;
	private Entity[] entities;
	private EntityGroup[] groups;
	private int growStep = 4;
	private int groupCount = 0;
	
	private boolean debugOutline = false;
	
	/**
	 * @param reserveCount initial capacity
	 * @param width view width
	 * @param height view height
	 */
	public Scene(int reserveCount, int width, int height) {
		this.width = width; this.height = height;
		this.entities = new Entity[reserveCount];
		// worldWidth is still -1 here, so the clamping in setViewport pushes viewX and viewY to 0,
		// and the view covers 0,0 to width,height.
		setViewport(0,0, this.width, this.height);
	}

	
	final public void setDimensions(int width, int height) {
		this.worldWidth = width;
		this.worldHeight = height;
		refreshAll(); // entities may now be outside the world
	}
	private void setViewport(int x, int y, int newWidth, int newHeight) {
		viewX = (x<0)? 0 : x;
		// Example: x = 150, newWidth = 176 and worldWidth = 300 give viewX = 124, so the view ends
		// at the world edge; a world narrower than the view gives a negative value, which the next
		// line raises to 0.
		viewX = (x+newWidth > worldWidth)? worldWidth - newWidth : viewX;
		viewX = viewX < 0? 0 : viewX;
		
		viewY = (y<0)? 0: y;
		viewY = (y+newHeight >worldHeight)? worldHeight - newHeight : viewY;
		viewY = viewY < 0? 0 : viewY;
		
		viewWidth = newWidth > this.width? this.width : newWidth; // min 
		viewHeight = newHeight > this.height? this.height : newHeight; 
		
		refreshAll();
	}
	
	private void refreshAll() {
		int i = count;
		while(--i>=0) {
			entities[i].refresh(); // last is on top
		}
	}
	
	/**
	 * Add object to be rendered.
	 * 
	 * The storage grows by growStep entries when it is full.
	 *
	 */
	final public void add(Entity object) {
		
		object.setScene(this);
		
		// Ensure single index or possibility to move entities between parents
		remove(object);
		
		insertAt(object, count);
		object.refresh();
	}

	private final void insertAt(Entity object, int i) {
		if (count == entities.length) {
			Entity temp[] = new Entity[count + growStep];
			System.arraycopy(entities, 0, temp, 0, count);
			// When inserting at the end, as add does, i equals count, so this copy moves nothing.
			System.arraycopy(entities, i, temp, i + 1, count - i);
			entities = temp;
		} else {
			System.arraycopy(entities, i, entities, i + 1, count - i);
		}
		
		entities[i] = object;
		count++;
	}

	private final void remove(Entity e) {
		if (e == null) {
			throw new NullPointerException();
		}
		int i = count;
		// There is no early return, so every copy of the entity is removed; scanning downward
		// keeps the not-yet-visited lower indices in place after each shift.
		while (--i >= 0) {
			if (entities[i] == e) {
				removeElementAt(i);
			}
		}
	}
	
	
	private final void removeElementAt(int i) {
		System.arraycopy(entities, i + 1, entities, i, count-i-1);
		count--;
		entities[count] = null;
	}

	
	/**
	 * Rendering handled from top
	 */
	final public void paint(Graphics g, int offX, int offY) {
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();

        g.translate(offX - this.viewX, offY - this.viewY);
        g.clipRect(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
        
        // Drawing runs from the highest index down, so entities[0], the earliest added, is painted
        // last and appears over the others.
        int i = count;
		while(--i>=0) {
			if(entities[i].visible) {
				entities[i].paint(g);
			}
		}

		
		g.translate(-offX + this.viewX, -offY + this.viewY);
		g.setClip(cx, cy, cw, ch);

        if(debugOutline) {
        	g.setColor(0xff);
        	g.drawRect(offX,offY,viewWidth-1,viewHeight-1);
        }
        
	}
	
	public final boolean isOffView(Entity object) {
		if (ResourceManager.rectsOverlap(object.x, object.y, object.x + object.width, object.y + object.height, this.viewX, this.viewY, this.viewX + this.viewWidth, this.viewY + this.viewHeight)) {
			return false;
		} 
		return true;
	}
	
	public final boolean isOutsideWorld(Entity object) {
		if (ResourceManager.rectsOverlap(object.x, object.y, object.x + object.width, object.y + object.height, 0, 0, this.worldWidth, this.worldHeight)) {
			return false;
		}
		return true;
	}
	
	
	/* GROUPS */
	public final void initGroups(int maxGroups) {
		this.groups = new EntityGroup[maxGroups];
		groupCount = 0;
	}
	
	public final EntityGroup createGroup(int preallocateCount) {
		if(this.groups == null)
			throw new RuntimeException("Groups not initialized");
		
		EntityGroup g = new EntityGroup(groupCount, preallocateCount);
		// The group is only recorded in groups, not in entities, so paint and update reach it only
		// if it is also passed to add. Its index equals its slot, which detach relies on.
		g.setScene(this);
		groups[groupCount] = g;
		groupCount++;
		return g;
	}
	
	/**
	 * Detach from this Scene, this will detach from EntityGroups as well!
	 * 
	 */
	final public void detach(Entity e) {
		// effectively detach from scene
		if(e.scene == this) {
			// This handles only the top-level list. Group membership is handled next through
			// groups[e.index], whose remove also resets the entity's scene and index.
			e.setScene(null);
			remove(e);
		}
		// detach from the owning EntityGroup
		if(e.index > -1) 
			groups[e.index].remove(e);
	}
	
	public final void update(long time) {
		int i = count;
		while(--i>=0) {
			// Only top-level entities are ticked here; a group added to the scene forwards its own
			// onTick to each of its items.
			entities[i].tick(time);
		}
	}
	
	
}
