import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Single-line text field driven by multi-tap keypad input. Repeated presses of a key cycle through
 * its character group, a press held past one second commits the group's digit, and pound toggles
 * case.
 */
public final class MultiTapTextField extends Entity
{
  // Character map for cycling through alphabet/digits via successive keypresses
  private static String[] keyLabels = new String[12];
  private static int[] firstDigitIndex = new int[12];
  private static int capsKeyIndex;  // Position of the caps/shift key group
  static {
    initKeyLabels();
    // Prepares the key map once. It finds the caps group, turns the space placeholder into a real
    // space and records where each group's digit sits.
    final int keyCount = 12;
    int capsIdx = -1;  // Position of the caps/shift key group
    for (int i = 0; i < keyCount; i++)
    {
      String labels = keyLabels[i];
      int capsMarker = labels.indexOf("<CAPS>");
      if (capsMarker > -1)
      {
        capsIdx = i;
      } else {
        int spaceMarker = labels.indexOf("<SPC>");
        if (spaceMarker > -1)
        {
          // Replace <SPC> placeholder with an actual space character
          StringBuffer modified = new StringBuffer(labels);
          // For example "<SPC>0" becomes " 0", so group 0 cycles space then '0', and its digit
          // index is 1.
          int pos = labels.indexOf("<SPC>");
          modified.delete(pos, pos + "<SPC>".length());
          modified.insert(pos, " ");
          keyLabels[i] = modified.toString();
          labels = keyLabels[i];
        }
      }
      // -1 marks a group without a digit, such as "*" or the caps group. Digit mode and long press
      // then insert nothing for it.
      firstDigitIndex[i] = -1;
      for (int pos = 0; pos < labels.length(); pos++)
      {
        char ch = labels.charAt(pos);
        if (Character.isDigit(ch))
        {
          firstDigitIndex[i] = pos;
          break;
        }
      }
    }
    capsKeyIndex = capsIdx;
  }
  // Character map for keys
  private static void initKeyLabels()
  {
    // The array index equals the keypad digit. 10 is star and 11 is pound, matching the group
    // numbers used in dispatchKey.
    keyLabels[0] = "<SPC>0";
    keyLabels[1] = ".,?!1@'-_():;&/%*#+<=>\"$";
    keyLabels[2] = "abc2";
    keyLabels[3] = "def3";
    keyLabels[4] = "ghi4";
    keyLabels[5] = "jkl5";
    keyLabels[6] = "mno6";
    keyLabels[7] = "pqrs7";
    keyLabels[8] = "tuv8";
    keyLabels[9] = "wxyz9";
    keyLabels[10] = "*";
    keyLabels[11] = "<CAPS>"; // Reserve # for Caps toggle key
  }

  // Key tap state
  private int keyGroup;       // The key character group being cycled
  private int cycleIndex;      // Character in the group being shown
  private boolean keyPending = false;   // Flag to give caret effect
  private boolean capsToggled = false;      // Whether caps on or off
  private boolean cycling = false;    // If input in cycle mode
  private boolean cursorVisible = false;// Cursor on/off state

  // For value entity mode
  private boolean startAtDigit = false;     // Whether cycling starts with digit char
  private boolean noCapsToggle = false;     // Disallow caps toggling and only cycle through caps set
  private boolean passwordMode = false;
  private StringBuffer maskBuffer = new StringBuffer();
  private String maskedText = "";
  /**
   * -1 means no character is currently shown unmasked.
   */
  private long lastMaskedTime = -1;
  public boolean editable = false;  // Whether editable

  private long lastKeyTime;   // Timestamp for last actual keypress
  private int lastKey;      // Last key pressed
  private int caseOffset;       // Uppercase/lowercase value
  /**
   * Also the cursor blink interval in milliseconds.
   */
  private int repeatDelay = 500;
  private long lastBlinkTime = -1; // Last cursor blink
  /**
   * Values of zero or less leave the length unlimited, see setMaxLength.
   */
  private int maxLength = -1;
  private boolean hasMaxLength = false;
  public boolean backspaceDeletes = false;

  // Whether FIRE ends editing
  private boolean closeOnSelect = false;

  private StringBuffer textBuffer; // Storage for editor entity
  private int caretPos = 0;

  // Standalone use constructor
  public MultiTapTextField(int width)
  {
    super(4);

    setWidth(width);
    setHeight(font.getHeight() + 1);
    textBuffer = new StringBuffer();
    text = "";
    setInterval(10);
  }

  public final void setOutlined(boolean outlined)
  {
    super.setOutlined(outlined);
    // Outlined text is drawn again one pixel lower, so the field gains extra rows.
    setHeight(font.getHeight() + (super.outlined ? 3 : 1));
  }

  public final synchronized void setText(String newText)
  {
    // Replaces all text and places the caret after the last character.
    textBuffer = new StringBuffer(newText);
    text = newText;
    if(passwordMode)    // Password settings handling
    {
      // Add in the mask length "*"
      for(int i=0; i<newText.length(); i++)
        maskBuffer.append('*');
      maskedText = maskBuffer.toString();
    }
    caretPos = text.length();
  }

  public final String getText() { return text; }

  public final void drawText(Graphics g)
  {
    g.translate(x, y);

    // Save current state
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    // Constrain drawing of text to field area
    g.clipRect(0, 0, width, height);

    g.setFont(font);
    int anchor = Graphics.TOP | Graphics.LEFT;
    int drawX = 0;
    String drawText = text;

    // If in password mode, then mask the text
    if(passwordMode)
      drawText = maskedText;

    // If field in edit mode, show only visible text
    if(drawText.length() > 0 )
    {
      // While the text up to the caret fits, or the field is not being edited, draw from the left
      // and cut at the first prefix wider than the field. Otherwise anchor the text before the
      // caret to the right edge so the caret end stays visible.
      if( font.stringWidth(drawText.substring(0, caretPos)) < width || !editable)
      {
        int stringWidth;
        for(int i=1; i<caretPos; i++)
        {
          stringWidth = font.stringWidth(drawText.substring(0, i));
          if(stringWidth > width)
          {
            // Keeps i-1 characters, the longest checked prefix that still fits.
            drawText = drawText.substring(0, i-1);
            break;
          }
        }
      } else {
          anchor = Graphics.TOP | Graphics.RIGHT;
          drawX = width-1;

          drawText = drawText.substring(0, caretPos);
      }
    }

    if(super.outlined)
    {
      g.setColor(super.outlineColor);
      g.drawString(drawText, drawX + 1, 1, anchor);
    }

    g.setColor(super.color);
    g.drawString(drawText, drawX, 0, anchor);

    // Draw the cursor
    if(editable && !cycling && !keyPending && cursorVisible)
    {
      int cursorX = font.stringWidth(drawText.substring(0, caretPos));

      // Clamp into the field. Zero becomes 1 because the line is drawn at cursorX-1.
      if(cursorX> width) cursorX = width-1;
      else if (cursorX == 0) cursorX = 1;

      if(super.outlined)
      {
        g.setColor(super.outlineColor);
        g.drawLine(cursorX, 1, cursorX, height);
      }
      g.setColor(super.color);
      g.drawLine(cursorX-1, 0, cursorX-1, height);
    }

    // Restore clip area values
    g.setClip(clipX, clipY, clipW, clipH);
    g.translate(-x, -y);
  }

  private void moveCaretRight()
  {
    if(caretPos < text.length())
    {
      caretPos++;
      syncText();
    }
  }

  private void moveCaretLeft()
  {
    if(caretPos > 0)
    {
      caretPos--;
      syncText();
    }
  }

  /**
   * Applies multitap algorithm to user-input keypress.
   *
   * @param key Key representation of key on numeric keypad
   * @param action Game action of the key
   */
  public final synchronized void handleKey(int key, int action)
  {
    // Once maxLength is reached, only a repeat of the last key may cycle the last character. New
    // characters and digit mode presses are dropped.
    if (!editable) return;

    // Check for maximum characters reached. If yes, then only allow editing: keys that type a
    // character are held back, caret and delete keys go on below.
    if(hasMaxLength && text.length() >= maxLength && (key == Canvas.KEY_STAR || key == Canvas.KEY_POUND || (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9)))
    {
      // If in cycle mode then still allow cycling through existing chars
      if(key == lastKey && !startAtDigit)
        cycleCharacter();
      // else ignore the key
      return;
    }

    // Initial keypress on non-repeat event
    if (lastKeyTime == -1)
    {
      // lastKeyTime is -1 when no key group is open, so this press always starts a new character.
      dispatchKey(key, action);
    } else {   // Detect when to create new char based on key repeat timing
      // A new character starts after a caps press, in digit mode, or on a different key. The same
      // key within the commit window cycles the last character instead.
      if ((capsKeyPressed || startAtDigit) || (key != lastKey))
      {
        resetKeyState();
        dispatchKey(key, action);
      } else if (key == lastKey) {
        cycleCharacter();
      }
    }
  }

  public final synchronized void keyReleased()
  {
    if (!editable) return;
    // Releasing before the one second timeout keeps the cycled letter. Holding past it lets
    // commitPending substitute the digit.
    keyPending = false;
  }

  // @param timeNow Time in milliseconds
  public final void onTick(long timeNow)
  {
    // Commit first so a timed-out key group is closed before masking and blinking are updated.
    commitPending();

    if(passwordMode)
    {
      // A revealed password character is masked again one second after the last change.
      if(lastMaskedTime > -1 && timeNow > lastMaskedTime + 1000)
      {
        if(caretPos > 0)
        {
          char maskChar = '*';
          maskBuffer.setCharAt(caretPos - 1, maskChar);
          maskedText = maskBuffer.toString();
        }
        lastMaskedTime = -1;
      }
    }

    // Cursor
    if(lastBlinkTime == -1 || timeNow > lastBlinkTime + repeatDelay)
    {
      // With repeatDelay 500 the cursor is on for about 500 ms and off for about 500 ms.
      cursorVisible = !cursorVisible;
      lastBlinkTime = timeNow;
    }
  }

  /**
   * Cycles through the characters associated with a key.
   */
  private void cycleCharacter()
  {
    keyPending = true;
    cycling = true;
    // Each cycle restarts the one second commit timeout.
    lastKeyTime = System.currentTimeMillis();
    // Wraps to the start, so "abc2" cycles a, b, c, 2, a.
    cycleIndex = (cycleIndex + 1) % keyLabels[keyGroup].length();
    char newChar = keyLabels[keyGroup].charAt(cycleIndex);
    // Overwrites the character typeKeyGroup inserted before the caret. Only lowercase letters are
    // shifted by caseOffset; digits and symbols stay as they are.
    textBuffer.setCharAt(caretPos - 1, (char)(newChar - (Character.isLowerCase(newChar) ? caseOffset : 0)));
    syncText();
  }

  /**
   * Removes the character before the caret.
   */
  public final synchronized void deleteChar()
  {
    if (!editable) return;
    if (textBuffer.length() > 0)
    {
        if(caretPos > 0)
          textBuffer.deleteCharAt(caretPos - 1);
      if(passwordMode && caretPos > 0)
        maskBuffer.deleteCharAt(caretPos - 1);
      if(caretPos > 0)
        caretPos--;
      syncText();
    }
    // Closes the key group so the next press starts a new character instead of cycling a deleted
    // one.
    resetKeyState();
  }

  /**
   * (Timestamp) If the inter-key activity has elapsed longer than some time, then reset the key state.
   */
  private synchronized void commitPending()
  {
    // Pending is set to true when handleKey() is called
    if(lastKeyTime != -1 && (System.currentTimeMillis() > lastKeyTime + 1000))
    {
      // Still pending one second after the last press means the key is held, so the character
      // becomes the group's digit.
      if(keyPending)
      {
        // On long press, commit the key's digit
        cycleIndex = firstDigitIndex[keyGroup];
        if(cycleIndex > -1)
        {
          char newChar = keyLabels[keyGroup].charAt(cycleIndex);
          textBuffer.setCharAt(caretPos - 1, newChar);
          syncText();
        }
      }
      // Either way the group is closed, so the next press of the same key adds a new character,
      // and resetKeyState ends cycling, so the cursor returns.
      resetKeyState();
    }
  }

  /**
   * text always mirrors textBuffer. Callers change the buffer and then call this.
   */
  private void syncText()
  {
    text = textBuffer.toString();

    // Password mode keeps maskBuffer the same length as the text, all '*' except the character
    // before the caret, which stays readable until onTick masks it a second later. Caret moves
    // call this too, so they reveal the character left of the new position.
    if (passwordMode)
    {
      // Sync the mask buffer length to that of text buffer
      while (maskBuffer.length() < textBuffer.length())
      {
        maskBuffer.append('*');
      }

      while (maskBuffer.length() > textBuffer.length())
      {
        maskBuffer.deleteCharAt(maskBuffer.length()-1);
      }

      // If mask has characters
      if(maskBuffer.length() > 0)
      {
        // Reset all chars
        for (int s=0; s < maskBuffer.length(); s++)
        {
          maskBuffer.setCharAt(s, '*');
        }
        // Re-show last typed character
        if(caretPos > 0)
        {
          maskBuffer.setCharAt(caretPos - 1, text.charAt(caretPos-1));
        }
        maskedText = maskBuffer.toString();
        lastMaskedTime = System.currentTimeMillis();
      } else {
        maskedText = "";
      }
    }
  }

  /**
   * Applies multitap algorithm to user-input keypress.
   *
   * @param key Key representation of key on numeric keypad
   * @param action Game action of the key
   */
  private void dispatchKey(int key, int action)
  {
    keyPending = true;
    // Key groups are numbered by digit. Star is group 10 and pound is group 11, the indexes used
    // in keyLabels.
    switch (key)
    {
      case Canvas.KEY_NUM0: // 0-space
        typeKeyGroup(0, key);
        break;
      case Canvas.KEY_NUM1:
        typeKeyGroup(1, key);
        break;
      case Canvas.KEY_NUM2: // ABC
        typeKeyGroup(2, key);
        break;
      case Canvas.KEY_NUM3: // DEF
        typeKeyGroup(3, key);
        break;
      case Canvas.KEY_NUM4: // GHI
        typeKeyGroup(4, key);
        break;
      case Canvas.KEY_NUM5: // JKL
        typeKeyGroup(5, key);
        break;
      case Canvas.KEY_NUM6: // MNO
        typeKeyGroup(6, key);
        break;
      case Canvas.KEY_NUM7: // PQRS
        typeKeyGroup(7, key);
        break;
      case Canvas.KEY_NUM8: // TUV
        typeKeyGroup(8, key);
        break;
      case Canvas.KEY_NUM9: // WXYZ
        typeKeyGroup(9, key);
        break;
      case Canvas.KEY_STAR: // Star character
        typeKeyGroup(10, key);
        break;
      case Canvas.KEY_POUND: // Capitalization
        typeKeyGroup(11, key);
        break;
      default:
        // Labelled game actions
        switch(action)
        {
          case Canvas.LEFT:   // Delete character or move caret left
            if(backspaceDeletes)
              deleteChar();
            else
              moveCaretLeft();
            break;
          case Canvas.RIGHT:  // Move caret right
            moveCaretRight();
            break;
          case Canvas.FIRE:
            if(closeOnSelect)
              editable = false;
        }
       break;
    }
  }

  private boolean capsKeyPressed = false;

  /**
   * key is the group index, and actualKey is the raw key code kept in lastKey for repeat detection
   * in handleKey.
   */
  private void typeKeyGroup(int key, int actualKey)
  {
    lastKey = actualKey;
    cycleIndex = 0;
    this.keyGroup = key;
    lastKeyTime = System.currentTimeMillis();

    // KEY_POUND
    if (this.keyGroup == capsKeyIndex)
    {
      // The caps key inserts nothing. capsKeyPressed makes the next press start a new character,
      // and with noCapsToggle the current case is kept.
      capsKeyPressed = true;

      if (!noCapsToggle)
      {
        if (capsToggled)
        {
          capsToggled = false;
          caseOffset = 0;
        } else {
          capsToggled = true;
          // 32 is the gap between ASCII lower and upper case, so 'a' (97) becomes 'A' (65).
          caseOffset = 32;
        }
      }
      return;
    } else {
      capsKeyPressed = false;
    }

    if(startAtDigit)
      cycleIndex = firstDigitIndex[keyGroup];

    // In digit mode the first character is the group's digit, for example '5' for "jkl5". An index
    // of -1 inserts nothing.
    if(cycleIndex > -1)
    {
      char newChar = keyLabels[keyGroup].charAt(cycleIndex);
      // Inserted at the caret, so typing in the middle of the text shifts the rest right.
      textBuffer.insert(caretPos, (char)(newChar - (Character.isLowerCase(newChar) ? caseOffset : 0)));
      caretPos++;
      syncText();
    }
  }

  private void resetKeyState()
  {
    // -1 in lastKeyTime marks no open key group, so cycling ends too. Case state is left as it is.
    cycleIndex = -1;
    cycling = false;
    keyGroup = -1;
    lastKeyTime = -1;
    lastKey = 0;
    keyPending = false;
  }

  public final void setMaxLength(int maxLength)
  {
    this.maxLength = maxLength;
    // Zero or a negative value disables the limit.
    hasMaxLength = (maxLength > 0) ? true : false;
  }

  public final void setFont(Font f)
  {
    this.font = f;
    // Height follows the new font, with the outline's extra rows as in setOutlined.
    setHeight(font.getHeight() + (super.outlined ? 3 : 1));
  }
}
