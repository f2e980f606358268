/*
 * Draws one cell of a sprite-sheet image split into equal frames, and tests collisions against an
 * adjustable hit box. setSheet or setImage cut the image into row-major cells recorded in frameX
 * and frameY; frameSequence maps frameIndex to a cell, and drawImage clips to the sprite's
 * rectangle and draws the whole sheet shifted so that cell lands on x and y. A shared 2 by 2 blank
 * image serves as placeholder, in which case the entity's text is drawn instead. onTick moves the
 * sprite by its step and direction and then checks its lifetime.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite extends Entity {

    /**
     * Compared by reference to detect that no real sheet is loaded.
     */
    public static final Image blankImage = Image.createImage(2, 2);

    private int frameMode = 1;	//1: blank placeholder image  2: loaded image
    private int frameCount;
    private int[] frameX;
    private int[] frameY;
    private int[] frameSequence;
    public int frameIndex = -1;
    /**
     * offsetX, offsetY, hitWidth and hitHeight give the hit box relative to x and y; setImage
     * resets it to the whole frame.
     */
    public int offsetX, offsetY;
    public int hitWidth, hitHeight;
    /**
     * Per-tick movement: dirX and dirY give the direction, stepX and stepY the pixels per step.
     */
    public int stepX, stepY;
    public int dirX, dirY;
    private boolean showName = false;

    public Sprite() {
        super(Graphics.TOP);
        frameMode = 1;
        setImage(blankImage, 2, 2);
        visible = true;
    }

    public Sprite(String imageFile) {
        super(Graphics.TOP);
        frameMode = 2;
        visible = true;
        setSheet(imageFile);
    }

    /**
     * Wraps around the sequence, e.g. index 2 of a 3-entry sequence goes to 0; needs a non-null
     * sequence.
     */
    public final void nextFrame() {
        frameIndex = (frameIndex + 1) % frameSequence.length;
    }

    public final void drawImage(Graphics g) {
        // Culls sprites fully outside the clip, then intersects the clip with the sprite's own
        // rectangle so only the chosen cell of the sheet shows.
        if (image != blankImage) {
            final int clipX = g.getClipX();
            final int clipY = g.getClipY();
            final int clipW = g.getClipWidth();
            final int clipH = g.getClipHeight();

            //only draw if the image would show within clip rect
            if (x > clipX + clipW || x + width < clipX || y + height < clipY || y > clipY + clipH) {
                return;
            }

            g.clipRect(x, y, width, height);

            if (image != null) {
                // The sheet is drawn shifted left and up by the cell's offset: with 16-pixel cells
                // in one row and cell 2 selected, the sheet starts at x - 32.
                drawFrame(g, image, (x - this.frameX[this.frameSequence[this.frameIndex]]), (y - this.frameY[this.frameSequence[this.frameIndex]]), Graphics.TOP | Graphics.LEFT);
            }

            // The caller's clip is restored so later drawing is not limited to this sprite.
            g.setClip(clipX, clipY, clipW, clipH);
            if (showName) {
                // The name is drawn outside the clip, centred 3 pixels above the sprite.
                drawTextAt(g, x + width / 2, y - 3);
            }
        } else {
            drawText(g);
        }
    }

    /**
     * Copies the given sequence so later changes to the caller's array do not affect playback;
     * null means every frame in order. Either way playback restarts at index 0.
     */
    public final void setFrameSequence(int[] sequence) {
        if (sequence == null) {
            this.frameIndex = 0;
            this.frameSequence = new int[this.frameCount];
            for (int i = 0; i < this.frameCount; i++) {
                this.frameSequence[i] = i;
            }
        } else {
            this.frameSequence = new int[sequence.length];
            System.arraycopy(sequence, 0, this.frameSequence, 0, sequence.length);
            this.frameIndex = 0;
        }
    }

    /**
     * Column and row counts of the sheet come from ResourceManager; null returns to the blank
     * placeholder.
     */
    public final void setSheet(String imageFile) {
        if (imageFile == null) {
            resetToBlank();
        } else {
            loadImage(imageFile, ResourceManager.getImageColumns(imageFile), ResourceManager.getImageRows(imageFile));
        }
    }

    private void loadImage(String imageFile, int cols, int rows) {
        if (imageFile == null) {
            resetToBlank();
            return;
        }
        // A sheet already loaded under the same path is kept, so repeated calls keep the current
        // frame state.
        if (!hasNoImage() && imageFile.equals(imagePath)) {
            return;
        }

        imagePath = imageFile;
        Image img = ResourceManager.getImage(imageFile);
        if (img != null) {
            // Frame size is the image size divided by the grid, e.g. a 48 by 32 sheet with 3
            // columns and 1 row gives 16 by 32 frames.
            setImage(img, img.getWidth() / cols, img.getHeight() / rows);
        } else {
            System.out.println("Image is null: " + imageFile);
        }
    }

    /**
     * setImage first cuts the blank into one 2 by 2 frame; the frame tables are then cleared,
     * leaving frameCount 0 and frameIndex -1.
     */
    private void resetToBlank() {
        this.frameMode = 1;
        setImage(blankImage, 2, 2);
        this.visible = true;
        this.frameCount = 0;
        this.frameX = null;
        this.frameY = null;
        this.frameSequence = null;
        this.frameIndex = -1;
    }

    public final void setImage(Image img, int partWidth, int partHeight) {
        // A real image switches the mode to loaded; the blank never switches it back.
        if (frameMode == 1 && img != blankImage) {
            frameMode = 2;
        }

        if (width != partWidth || height != partHeight) {
            setWidth(partWidth);
            setHeight(partHeight);
        }
        splitFrames(img, partWidth, partHeight);
        // The hit box is reset to the full frame, so any offset or hit size must be set again
        // after each new image.
        resetBounds();
    }

    private void splitFrames(Image img, int partWidth, int partHeight) {
        final int imgWidth = img.getWidth();
        final int imgHeight = img.getHeight();
        final int imgCols = imgWidth / partWidth;
        final int imgRows = imgHeight / partHeight;

        image = img;
        setWidth(partWidth);
        setHeight(partHeight);

        // Cells are numbered row by row: in a 3 by 2 grid of 16 by 16 cells, frame 4 sits at (16,
        // 16).
        this.frameCount = imgCols * imgRows;
        this.frameX = new int[this.frameCount];
        this.frameY = new int[this.frameCount];
        this.frameIndex = 0;
        this.frameSequence = new int[this.frameCount];
        for (int i = 0; i < frameCount; i++) {
            frameSequence[i] = i;
        }
        
        int n = 0;
        // Only whole cells count: a strip left over at the right or bottom edge is not a cell.
        for (int j = 0; j < imgRows * partHeight; j += partHeight) {
            for (int i = 0; i < imgCols * partWidth; i += partWidth) {
                frameX[n] = i;
                frameY[n] = j;
                frameSequence[n] = n;
                n++;
            }
        }
    }

    private void resetBounds() {
        offsetX = 0;
        offsetY = 0;
        hitWidth = width;
        hitHeight = height;
    }

    /**
     * True both when no image is set and when the blank placeholder is.
     */
    public final boolean hasNoImage() {
        if (image != null && image != blankImage) {
            return false;
        }
        return true;
    }

    /**
     * Builds the sprite's hit box as corner coordinates and passes it with the given box to
     * ResourceManager.rectsOverlap.
     */
    private static final boolean collides(int ax1, int ay1, int ax2, int ay2, Sprite sprite) {
        final int bx1 = sprite.x + sprite.offsetX;
        final int by1 = sprite.y + sprite.offsetY;
        final int bx2 = bx1 + sprite.hitWidth;
        final int by2 = by1 + sprite.hitHeight;
        return ResourceManager.rectsOverlap(ax1, ay1, ax2, ay2, bx1, by1, bx2, by2);
    }

    public final int getHitX() {
        return x + offsetX;
    }

    public final int getHitY() {
        return y + offsetY;
    }

    public final int getHitRight() {
        return x + offsetX + hitWidth;
    }

    public final int getHitBottom() {
        return y + offsetY + hitHeight;
    }

    /**
     * For example dirX -1 with stepX 3 moves 3 pixels left; a zero direction gives no movement on
     * that axis.
     */
    public final void applyMove() {
        this.move(
                (dirX == 0) ? 0 : dirX * stepX,
                (dirY == 0) ? 0 : dirY * stepY);
    }

    /**
     * Empty hook, called by checkCollision on both sprites of an overlapping pair.
     */
    public void onCollide(Sprite other) {
    }

    /**
     * Only this sprite's hit box is tested against the given rectangle; other's own box is not
     * consulted. Skips itself, sprites not attached to a scene and disabled ones, and on overlap
     * calls onCollide on both sides, this one first.
     */
    public final void checkCollision(Sprite other, int ax1, int ay1, int ax2, int ay2) {
        if (this == other) {
            return;
        }
        if (this.scene == null || other.scene == null) {
            return;
        }
        if (!this.enabled || !other.enabled) {
            return;
        }
        if (Sprite.collides(ax1, ay1, ax2, ay2, this)) {
            this.onCollide(other);
            other.onCollide(this);
        }
    }

    public void onTick(long tick) {
        applyMove();
        checkLifetime(tick);
    }

    public static void drawFrame(Graphics g, Image image, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }

}
