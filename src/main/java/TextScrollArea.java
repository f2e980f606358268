import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Multi-line text area with word wrapping and automatic vertical scrolling.
 */
public final class TextScrollArea extends Entity
{
  // Helper to shift up/down
  private int scrollOffset = 0;
  /**
   * Most negative scrollOffset allowed; scrollOffset stays between this and 0.
   */
  private int minScrollOffset = 0;

  private int contentHeight = 0;

  /**
   * X position every line is drawn at, derived from the anchor and width.
   */
  private int alignOffset = 0;

  // Scroller enabled based on scroll areas' visibility
  private boolean autoScrolling = false;  // Enabled when pause time elapsed
  public boolean overflowing = false;

  private long autoScrollDelay = 2000; // Pause before auto-scrolling starts
  private long pauseStartTime = -1;  // Start of the current pause
  private int scrollDirection = -1;  // Direction of scrolling
  /**
   * Pixels moved per tick: 2 by default, 4 after scrollUp or scrollDown.
   */
  private int scrollSteps = 2;

  private int lineHeight = 0;
  private int lineCount = 0;
  // Cache the line break positions as start offset and total chars count
  private int[] lineRanges;
  private char[] textChars;
  private boolean scrollEnabled = true;  // If disabled then scrollUp()/scrollDown() shift by one line

  public TextScrollArea(int width, int height)
  {
    super(4);
    setHeight(height);
    setWidth(width);
    setFont(Font.getDefaultFont());
    setText("");
    setInterval(200);
  }

  public final void setAutoScrollDelay(long delay)
  {
    autoScrollDelay = delay;
  }

  public final boolean isAtEnd()
  {
    if(scrollOffset == minScrollOffset)
      return true;
    else
      return false;
  }

  public final void setAnchor(int alignment)
  {
    super.setAnchor(alignment);
    // Uses the current width, so set the width before the anchor.
    if((alignment & Graphics.LEFT) == Graphics.LEFT)
      alignOffset = 0;
    else if((alignment & Graphics.HCENTER) == Graphics.HCENTER)
      alignOffset = width/2;
    else if((alignment & Graphics.RIGHT) == Graphics.RIGHT)
      alignOffset = width;
  }

  /**
   * Sets the text of all rows.
   */
  public final void setText(String newText)
  {
    if(newText == null)
      newText = "";
    // New text is laid out again and scrolling goes back to the top.
    textChars = newText.toCharArray();
    layoutLines();
  }

  private void layoutLines()
  {
    splitLines();
    // Blank lines count toward the height.
    contentHeight = lineCount * lineHeight;
    if(contentHeight > height)
    {
      overflowing = true;
      int linesPerRow = height/lineHeight;
      int rowOffset = height % lineHeight;
      // Lets the last line end at the bottom edge. Height 50, line height 12 and 10 lines give
      // -(6*12)+2 = -70, which puts the last line at 38 to 50.
      minScrollOffset = -((lineCount - linesPerRow) * lineHeight) + rowOffset;
    } else {
      overflowing = false;
      minScrollOffset = 0;
    }
    // Start at top
    scrollOffset = 0;
    // Reset pause state
    pauseStartTime = -1;
    autoScrolling = false;
  }

  public final void onTick(long timeNow)
  {
    // Waits autoScrollDelay ms, counted from the first tick after layout. Once started, it moves
    // every tick and stays clamped at the end.
    if(scrollEnabled)
    {
      if(overflowing)
      {
        if(!autoScrolling)
        {
          // Manage pausing the scrolling until timeout
          if(pauseStartTime == -1)
          {
            pauseStartTime = timeNow;
          } else {
            if(timeNow - pauseStartTime > autoScrollDelay)
            {
              autoScrolling = true;
            }
          }
        } else {
          // Do the scroll based on direction
          shiftScroll(scrollDirection * scrollSteps);
          pauseStartTime = timeNow;
        }
      }
    }
  }

  /**
   * Moves by shift pixels, clamped between minScrollOffset and 0. Negative values move toward the
   * end.
   */
  private void shiftScroll(int shift)
  {
    scrollOffset += shift;
    
    if(scrollOffset > 0)
      scrollOffset = 0;
    if(scrollOffset < minScrollOffset)
      scrollOffset = minScrollOffset;
  }

  public final void drawText(Graphics g)
  {
    // Empty text leaves no line data, so nothing is drawn.
    if(lineRanges == null)
      return;

    g.translate(x, y);

    // Save current state
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    // Constrain drawing of text to field area
    g.clipRect(0, 0, width, height);

    g.setFont(font);

    int drawY;

    if(overflowing)
      drawY = scrollOffset;
    else
      drawY = 0;

    int totalLines = lineRanges.length;
    // Steps two entries per line, start and count.
    for(int line=0; line<totalLines; line=line+2)
    {
      // Overflow culling
      if(overflowing)
      {
        // Do not draw drawables below screen area
        if(drawY > height)
          break;

        // Do not draw text above screen area, but inc. the draw y value until in screen area
        if(drawY + lineHeight < 0)
        {
          // Lines wholly above the area are skipped but still advance drawY.
          drawY += lineHeight;
          continue;
        }
      }

      try
      {
        // A start of -1 is a blank line; it only advances drawY.
        if(lineRanges[line] > -1)
        {
          if(outlined)
          {
            g.setColor(super.outlineColor);
            // The outline is the same text one pixel right and down, drawn underneath.
            g.drawChars(textChars, lineRanges[line], lineRanges[line+1], alignOffset + 1, drawY + 1, super.anchor);
          }
          g.setColor(color);
          g.drawChars(textChars, lineRanges[line], lineRanges[line+1], alignOffset, drawY, super.anchor);
        }
      } catch(Exception e) {
        // On a drawing error the text is replaced by the line index, array length and ranges. This
        // also lays the text out again and ends this pass.
        setText("Error: " + line + " " + lineRanges.length + " " + formatArray(lineRanges));
        break;
      }
      drawY += lineHeight;
    }

    // Restore clip area values
    g.setClip(clipX, clipY, clipW, clipH);
    g.translate(-x, -y);
  }

  public final void scrollUp()
  {
    if(scrollEnabled)
    {
      if(overflowing)
      {
        // Direction -1 moves text up, toward the end, and scrolling begins at once at 4 pixels per
        // tick.
        scrollDirection = -1;
        scrollSteps = 4;
        autoScrolling = true;
      }
    } else {
      // With scrolling off, the text moves one line at a time instead.
      shiftScroll(-lineHeight);
    }
  }

  public final void scrollDown()
  {
    if(scrollEnabled)
    {
      if(overflowing)
      {
        scrollDirection = 1;
        scrollSteps = 4;
        autoScrolling = true;
      }
    } else {
      shiftScroll(lineHeight);
    }
  }

  public final void resetScroll()
  {
    // Restores the default direction and speed without moving or stopping the text.
    if(overflowing)
    {
      scrollDirection = -1;
      scrollSteps = 2;
    }
  }

  /**
   * Greedy wrap. Newlines always break; otherwise a line breaks at the last space when it grows
   * wider than the field, or mid-word if no space has been seen.
   */
  private void splitLines()
  {
    final int length = textChars.length;

    // Reset any previous linebreak data
    lineRanges = null;
    lineCount = 0;
    // Empty text leaves lineRanges null and lineCount 0.
    if(length == 0) return;

    int lineStart = 0;
    int lastSpaceChar = -1;
    int maxLineSize = width;
    boolean ignoreSpace = false;
    boolean spaceFound = false;

    for (int current = 0; current < length; ++current)
    {
      char currentChar = textChars[current];
      switch (currentChar)
      {
        // Insert line break at newlines
        case '\n':
          // A newline right after another newline, or at the start, adds a blank line (-1, 0).
          if(lineStart < current)
            addLine(lineStart, current - lineStart);
          else
            addLine(-1, 0);
          lineStart = current + 1;
          break;
        // Otherwise match the text to the maximum line size allowed
        default:
          // If space character then record position and
          // check to ignore multiple or spaces and phrases
          if (currentChar == ' ')
          {
            lastSpaceChar = current;
            // A space after a space is skipped without measuring.
            if(ignoreSpace)
              continue;
            spaceFound = true;
          } else {
            spaceFound = false;
          }

          // A trailing space is not measured, so a space alone never forces a break. For example,
          // lineStart 0 with a letter at 5 measures 6 characters.
          int subLineSize = current - lineStart + ((currentChar == ' ') ? 0 : 1);
          int subLineWidth = measureWidth(lineStart, subLineSize);
          if( subLineWidth > maxLineSize)
          {
            // With no space seen, the line ends before the current character, which opens the
            // next line.
            if(lastSpaceChar == -1)
            {
              // Mid-word split
              addLine(lineStart, subLineSize-1);
              lineStart = current;
            } else {
              // Do word split
              if(lastSpaceChar-lineStart > 0)
              {
                // The space itself belongs to neither line.
                addLine(lineStart, lastSpaceChar-lineStart);
                lineStart = lastSpaceChar + 1;
              } else {
                // When the space sits at the line start, a non-space current character opens the
                // next line.
                addLine(lineStart, subLineSize-1);
                lineStart = lineStart + subLineSize-1;
              }
            }
            
          }
          // If space found and previous char was also space char
          ignoreSpace = spaceFound;
          break;
      }
    }
    // Add the last line
    if(lineStart < length)
      addLine(lineStart, length - lineStart);
  }

  /**
   * Appends a (start, count) pair, growing the array by two. A start of -1 marks a blank line.
   */
  private void addLine(int offset, int count)
  {
    int arrIdx = 0;
    // Add the line start and unit count as pairs
    if(lineRanges == null)
    {
      lineRanges = new int[2];
      arrIdx = 0;
    } else {
      arrIdx = lineRanges.length;
      int[] newLineRanges = new int[lineRanges.length+2];
      System.arraycopy(lineRanges, 0, newLineRanges, 0, lineRanges.length);
      lineRanges = newLineRanges;
    }
    lineRanges[arrIdx] = offset;
    lineRanges[arrIdx+1] = count;
    lineCount++;
  }

  private static String formatArray(int[] array)
  {
    StringBuffer arrString = new StringBuffer();
    arrString.append("[");
    for(int i=0; i<array.length; i++)
    {
      arrString.append(array[i]);
      if(i<array.length-1)
      {
        arrString.append(",");
      }
    }
    arrString.append("]");
    return arrString.toString();
  }

  private int measureWidth(int offset, int length)
  {
    // Pixel width of length characters from offset in the current font.
    return font.charsWidth(textChars, offset, length);
  }

  public final void setFont(Font font)
  {
    // Null is rejected. A new font changes the line height and lays out any text again. textChars
    // is still null when the constructor sets the font, so layout is skipped then.
    if(font != null)
    {
      this.font = font;
      lineHeight = font.getHeight();
      if(textChars != null)
        layoutLines();
    } else {
      throw new NullPointerException("Font of TextScrollArea cannot be null");
    }
  }
}
