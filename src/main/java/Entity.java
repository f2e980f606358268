import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Generic entity that is part of a scene; e.g. Player
 *
 */
public class Entity {

	/**
	 * Rendering mode: 0x01 custom content, 0x02/0x04 text, 0x08/0x10 image, other values are shapes
	 */
	private int mode = -1;
	/**
	 * The image, text and shape constructors set only visible, so enabled and timed stay false
	 * there and tick ignores those entities until timed is set.
	 */
	public boolean visible, enabled, timed;
	public int x, y, width, height;
	public Scene scene;
	private long nextTime = 0;
	private long interval;
	public int index = -1; // group index in the scene, -1 if not in a group
	
	// IMG stuff
	public Image image;
	public String imagePath;
	private int[] clipBounds = null;
	
	// TXT stuff
	public boolean outlined = false;
	public String text = "";
	public Font font = Font.getDefaultFont();
	
	// RECT stuff
	public int color = 0xffffff;

	// Outline color and anchor for text
	public int outlineColor = 0x000000;
	public int anchor = Graphics.TOP | Graphics.LEFT;
	
	// Timed removal - lifetime = -1 means this never expires
	private long startTime = -1, lifetime = -1;
	
	// Polygon points for translucent rectangles: x values first, then y values
	public int[] polygon = null;
	
	
	
	/** Custom content drawn by drawContent */
	public Entity() {
		mode = 0x01;
		visible = enabled = timed = true;
	}
	
	/**
	 * Entity with the given rendering mode
	 * 
	 * @param mode
	 */
	public Entity(int mode) {
		this.mode = mode;
		visible = enabled = timed = true;
	}

	/** Image */
	public Entity(String imagePath) {
		mode = 0x08;
		visible = true;
		setImage(imagePath);
	}
	
	/** Text */
	public Entity(String text, int color, Font f, boolean outlined) {
		mode = 0x02;
		visible = true;
		setFont(f);
		setText(text);
		setColor(color);
		setOutlined(outlined);
	}	
	
	/** Shape of the given mode, size and color */
	public Entity(int type, int width, int height, int color) {
		mode = type;
		visible = true;
		setWidth(width);
		setHeight(height);
		setColor(color);

		// A translucent polygon (mode 0x40) keeps the inverted alpha and gets its points built
		int alpha = color >>> 24; // logical shift to get unsigned alpha
		// With alpha 0 the polygon stays null, and paint falls back to a plain fillRect.
		if(mode == 0x40 && alpha > 0) {
		  	this.color = this.color & 0x00ffffff; // clear to default
		  	// For example, 0x40ff0000 is stored as 0xbfff0000, which is the same value setColor
		  	// produced above.
		  	this.color = this.color | ((0xff - alpha) << 24); 
		  	updatePolygon();
		}
	}		
	
	/**
	 * Corners run top-left, top-right, bottom-right, bottom-left. X values sit in slots 0-3 and y
	 * values in slots 4-7. Negative coordinates are clamped to 0, so x = -5 with width 20 gives x
	 * values 0, 15, 15, 0.
	 */
	private void updatePolygon() {
		if(polygon == null) polygon = new int[8];
		
		polygon[0] = Math.max( 0, this.x );
		polygon[4] = Math.max( 0, this.y );
		
		polygon[1] = Math.max( 0, this.x + this.width );
		polygon[5] = polygon[4];
		
		polygon[2] = polygon[1];
		polygon[6] = Math.max( 0, this.y + this.height );
		
		polygon[3] = polygon[0];
		polygon[7] = polygon[6];
	}	
	
	/**
	 * Move by increments
	 */
	public void move(int deltaX, int deltaY) {
		this.x += deltaX;
		this.y += deltaY;
		refresh(); // may be hidden or shown
	}
	
	/**
	 * x,y = anchor position
	 * anchor: 0 = top left, Graphics.HCENTER/VCENTER, Graphics.RIGHT/BOTTOM
	 */
	public void setAnchoredPosition(int anchorX, int anchorY, int anchor) {
		// Text keeps the anchor, because drawString applies it. Other modes turn the anchor point
		// into a top-left corner.
		if(this.mode == 0x02){
			this.anchor = anchor;
			setPosition(anchorX, anchorY);
			return;
		} 
		int offsetX = 0, offsetY = 0;
		if((anchor & Graphics.BASELINE) == Graphics.BASELINE)
			throw new IllegalArgumentException("Graphics.BASELINE is not valid for a non-string Entity");
        if((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
        	offsetX = this.width / 2;
        } else {
        	if((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
        		offsetX = this.width;
        	}
        }
        if((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
        	offsetY = this.height / 2;
        } else {
        	if((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
        		offsetY = this.height;
        	}
        }
    	// For example, width 20, height 30 and HCENTER | BOTTOM at (88, 206) give a top-left
    	// corner of (78, 176).
    	setPosition( anchorX - offsetX, anchorY - offsetY);
	}
	
	/**
	 * Set absolute position on scene
	 */
	public void setPosition(int x, int y) {
		this.x = x; this.y = y;
		refresh();
	}
	
	/** 
	 * This will determine whether entity (or container group) should be shown/hidden
	 */
	public void refresh() {
		// The polygon is rebuilt before the visibility checks so that it follows the new position.
		// Without a scene, visible is left unchanged.
		if(polygon != null) updatePolygon();
		if(scene != null) {
			// Outside-world is tested first, so an entity that is both outside the world and off
			// view gets hideOutside.
			if(scene.isOutsideWorld(this)) {
				hideOutside();
				return;
			}
			if(scene.isOffView(this)) {
				hideInside();
				return;
			}
			show();
		}
	}
	
	final public void show() {
		visible = true;
	}

	/**
	 * Called from refresh when the entity is outside the world
	 */
	public void hideOutside() {
		visible = false;
	}

	/**
	 * Called from refresh when the entity is outside the view
	 */
	public void hideInside() {
		visible = false;
	}

	public final void setWidth(int w) {
		width = w;
		if(polygon != null) updatePolygon();
	}
	public final void setHeight(int h) {
		height = h;
		if(polygon != null) updatePolygon();
	}
	public void setScene(Scene scene) {
		this.scene = scene;
	}
	
	final public void setInterval(long ms) {
		// For example, nextTime 1200 with interval 200 changed to 80 becomes 1080, so the current
		// wait keeps its start.
		if(nextTime > 0) { // adjust timer in case this is called while screen is running
			nextTime -= this.interval;
			nextTime += ms;
		}
		this.interval = ms; // 0=non-stop, <0 = disable
	}
	
	/**
	 * Manages timed events.
	 */
	final public void tick(long time) {
		if(!timed || interval < 0) return;
		// nextTime starts at 0, so the first tick with time >= 0 fires at once.
		if(interval == 0 || time >= nextTime) {
			onTick(time);
			nextTime = time + interval;
		}
	}
	
	/**
	 * Called when scene's timer runs that has been set.
	 */
	public void onTick(long time) {
		checkLifetime(time);
	}
	
	/**
	 * J2ME Canvas' render thread
	 */
	final public void paint(Graphics g) {
		if(visible == false) return;
		switch(mode) {
			case 0x01: 
				drawContent(g); 
				break;
				
			case 0x02:
			case 0x04:
				drawText(g);
				return;
			
			case 0x08: 
			case 0x010: 
				if(image != null) {
					drawImage(g);
				}
				return;
				
			case 0x20: // rect
				g.setColor(color);
				g.drawRect(x, y, width, height);
				return;
				
			case 0x40: // poly
				if(polygon != null) { // using internal translucency logic
					int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
			        g.clipRect(x, y, width, height);
					DirectGraphics dg = DirectUtils.getDirectGraphics(g); 
					// One array holds both lists: x values from offset 0 and y values from offset
					// 4, four points in all. The color goes in as ARGB, so its top byte acts as
					// alpha.
					dg.fillPolygon(polygon, 0, polygon, 4, 4, color);
			        g.setClip(cx, cy, cw, ch);  
					return;
				}
				g.setColor(color);
				g.fillRect(x, y, width, height);
				return;
				
			case 0x80: // round rect
				g.setColor(color);
				g.drawRoundRect(x, y, width, height, 2, 2);
				return;		
			case 0x100: // solid round rect
				g.setColor(color);
				g.fillRoundRect(x, y, width, height, 2, 2);
				return;					
				
			case 0x400: // oval
				g.setColor(color);
				g.drawArc(x, y, width, height, 0, 360);
				return;								
			case 0x800: // solid oval
				g.setColor(color);
				g.fillArc(x, y, width, height, 0, 360);
				return;								
		}
		return;
	}
	
	public void drawContent(Graphics g) {
		// to be overridden
	}
	
	public void drawText(Graphics g) {
		if(text == null || text.equals("")) return;
		g.setFont(font);
		if(outlined) {
			g.setColor(outlineColor);
			// The outline is drawn first, one pixel down and right, so the main text lands over
			// it.
			g.drawString(text, x+1, y+1, anchor);	
		}
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Draws the text at the given position instead of the entity's own
	 */
	final public void drawTextAt(Graphics g, int x2, int y2) {
		if(text == null || text.equals("")) return;
		g.setFont(font);
		if(outlined) {
			g.setColor(outlineColor);
			g.drawString(text, x2+1, y2+1, anchor);	
		}
		g.setColor(color);
		g.drawString(text, x2, y2, anchor);
	}	
	
	public void drawImage(Graphics g) {
		if(image == null) return; // no image loaded
		if(clipBounds != null) {
			// draw only the clipped part of the image
			g.translate(x, y);
	        // The clip is read after translate, so it is in translated coordinates and must be
	        // restored before translating back. clipBounds is relative to the entity's top-left
	        // corner.
	        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
	        g.setClip(this.clipBounds[0], this.clipBounds[1], this.clipBounds[2], this.clipBounds[3]);        
			g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.setClip(cx, cy, cw, ch);
			g.translate(-x, -y);
			return;
		}
		
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void setImage(String imagePath) {
		// A repeated path skips reloading. A null path throws NullPointerException here.
		if(imagePath.equals(this.imagePath)) return;
		this.imagePath = imagePath;
		
		image = ResourceManager.getImage(this.imagePath);
		
		// Size comes from the image, so any earlier setWidth or setHeight is overwritten.
		setWidth(image.getWidth());
		setHeight(image.getHeight());
	}
	
	public void setText(String string) {
		// A null string is ignored and the old text kept. Width follows the text only in mode
		// 0x02, not in 0x04.
		if(string == null) return;
		this.text = string;
		if(mode == 0x02) {
			setWidth(font.stringWidth(text));
		}
	}

	/**
	 * Timed removal - time in milliseconds, -1 means this never expires
	 */
	final protected void checkLifetime(long time) {
		if(lifetime > -1) {
			// The first check only records the start, so lifetime counts from the first tick.
			// Expiry needs strictly more than lifetime milliseconds.
			if(startTime == -1) startTime = time;
			else if (time - startTime > lifetime) {
				if(scene != null) {
					scene.detach(this);
				} else {
					visible = false;
				}
			}
		}
	}
	
	public void setOutlined(boolean outlined) {
		this.outlined = outlined;
	}
	public final void setColor(int color) {

		this.color = color;
		int alpha = color >>> 24; // logical shift to get unsigned alpha
		if(mode == 0x40 && alpha > 0) {
		  	this.color = this.color & 0x00ffffff; // clear to default
		  	this.color = this.color | ((0xff - alpha) << 24); 
		}	
	}
	
	public void setAnchor(int anchor) {
		this.anchor = anchor;
	}
	public void setFont(Font font) {
		this.font = font;
		if(mode == 0x02) {
			setHeight(font.getHeight() + 1);
		}
	}	
}
