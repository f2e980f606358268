/*
 * Single-line chooser that shows one item of a string list at a time and cycles with selectNext
 * and selectPrevious. Position is kept as an anchor point plus alignment flags. alignVertically
 * derives y from them, and layoutText derives left, right, x and width from the selected text, so
 * changes of item, font or anchor rerun them. drawText paints only the selected item, clipped to
 * that box.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SelectionArea extends Entity {

  private Vector items = new Vector();
  public int selectedIndex = 0;
  /**
   * Horizontal extent of the selected text, recomputed by layoutText, which also copies left into
   * x.
   */
  public int left = 0;
  public int right = 0;
  private int alignFlags = Graphics.TOP | Graphics.HCENTER;
  private int anchorX;
  private int anchorY;

  public SelectionArea() {
    super(4);
    setHeight(font.getHeight());
    setWidth(0);
  }

  public final void setSelectedIndex(int index) {
    if ((index < 0) || (index >= items.size())) {
      throw new IllegalArgumentException();
    }

    selectedIndex = index;
    layoutText();
  }

  public final void selectNext() {
    // Wraps around, so index 2 of 3 goes to 0; with no items the modulo by zero throws
    // ArithmeticException.
    selectedIndex = (selectedIndex + 1) % items.size();
    layoutText();
  }

  public final void selectPrevious() {
    // Adding size keeps the operand non-negative, so index 0 of 3 goes to 2.
    selectedIndex = (selectedIndex - 1 + items.size()) % items.size();
    layoutText();
  }

  public final int addItem(String item) {
    items.addElement(item);

    // Only the first item changes what is shown, since appending later items leaves selectedIndex
    // at 0.
    if (items.size() == 1) {
      layoutText();
    }

    return items.size() - 1;
  }

  public final void setItem(int index, String item) {
    items.setElementAt(item, index);

    if (index == selectedIndex) {
      layoutText();
    }
  }

  /**
   * No relayout happens here, so width, left and right keep the old item's values until an item is
   * added.
   */
  public final void clearItems() {
    items = new Vector();
    selectedIndex = 0;
  }

  private String getSelectedItem() {
    return (String) items.elementAt(selectedIndex);
  }

  public final void setOutlined(boolean enabled) {
    super.setOutlined(enabled);
    // Two extra pixels leave room for the outline copy drawn one pixel down and right.
    setHeight(font.getHeight() + (outlined ? 2 : 0));
  }

  public final void setFont(Font newFont) {
    if (newFont == null) {
      throw new NullPointerException("Font of SelectionArea cannot be null");
    }

    font = newFont;
    setHeight(font.getHeight() + (outlined ? 2 : 0));
    alignVertically();

    if (items.size() > 0) {
      layoutText();
    }
  }

  public final void onTick(long time) {
  }

  public final void drawText(Graphics graphics) {
    graphics.translate(x, y);

    // save clip
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();

    graphics.clipRect(0, 0, width, height);
    graphics.setFont(font);

    if (items.size() > 0) {
      drawText(graphics, (String) items.elementAt(selectedIndex), 0, 0, anchor);
    }

    // restore clip
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    // The clip was read after translating, so it is restored before the translation is undone.
    graphics.translate(-x, -y);
  }

  private void drawText(Graphics graphics, String text, int x, int y,
      int anchor) {
    if (outlined) {
      graphics.setColor(outlineColor);
      graphics.drawString(text, x + 1, y + 1, anchor);
    }

    graphics.setColor(color);
    graphics.drawString(text, x, y, anchor);
  }

  private void alignVertically() {
    if ((alignFlags & Graphics.VCENTER) == Graphics.VCENTER) {
      // With anchorY 100 and a 14-pixel font, y becomes 93; the outline's extra height is not
      // counted.
      y = anchorY - (font.getHeight() / 2);
    }
    else if ((alignFlags & Graphics.BOTTOM) == Graphics.BOTTOM) {
      y = anchorY - font.getHeight();
    }
    else {
      y = anchorY;
    }
  }

  private void layoutText() {
    String selectedItem = getSelectedItem();

    if ((alignFlags & Graphics.HCENTER) == Graphics.HCENTER) {
      // The half-width rounds down: anchorX 88 with text width 41 gives left 68 and right 108,
      // while setWidth still uses 41. With no horizontal flag set, left and right keep their
      // previous values.
      int width = (font.stringWidth(selectedItem) / 2);
      right = anchorX + width;
      left = anchorX - width;
    }
    else if ((alignFlags & Graphics.LEFT) == Graphics.LEFT) {
      left = anchorX;
      right = anchorX + font.stringWidth(selectedItem);
    }
    else if ((alignFlags & Graphics.RIGHT) == Graphics.RIGHT) {
      left = anchorX - font.stringWidth(selectedItem);
      right = anchorX;
    }

    x = left;
    setWidth(font.stringWidth(selectedItem));
  }

  public final void setPosition(int x, int y) {
    // Switches to top-left alignment without a relayout, so later layouts start the text at x.
    alignFlags = Graphics.TOP | Graphics.LEFT;
    anchorX = x;
    anchorY = y;
    this.x = x;
    this.y = y;
  }

  public final void setAnchoredPosition(int x, int y, int anchor) {
    if ((anchor & Graphics.BASELINE) == Graphics.BASELINE) {
      throw new IllegalArgumentException(
          "Graphics.BASELINE is not valid for SelectionArea");
    }

    alignFlags = anchor;
    anchorX = x;
    anchorY = y;
    alignVertically();

    if (items.size() > 0) {
      layoutText();
    }
    else {
      // With no items there is no text width, so the box starts at the anchor x.
      this.x = x;
    }
  }

}
