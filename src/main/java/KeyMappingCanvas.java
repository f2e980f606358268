/*
 * Translates raw device key codes into virtual codes for a canvas that draws nothing. Soft keys -9
 * to -6 become 320 to 317, keypad digits, star and pound keep their own codes, and other keys go
 * through getGameAction to 321–325. mapNumericKey gives digits the same direction codes as
 * mapKeyCode.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class KeyMappingCanvas extends Canvas
{
  /**
   * Maps the actual key codes to a standard virtual key code.
   *
   * @return Virtual key code
   */
  public final int mapKeyCode(int keyCode)
  {
    int result = -1;
    switch (keyCode)
    {
      // Soft keys
       case -9: result = 320; break;
       case -8: result = 319; break;
       case -7: result = 318; break;
       case -6: result = 317; break;

       case KEY_NUM0:
       case KEY_NUM1:
       case KEY_NUM2:
       case KEY_NUM3:
       case KEY_NUM4:
       case KEY_NUM5:
       case KEY_NUM6:
       case KEY_NUM7:
       case KEY_NUM8:
       case KEY_NUM9:
       case KEY_STAR:
       case KEY_POUND:
        result = keyCode;
        break;

      // Others: Labelled game actions
       default:
        // Only keys that are not soft or keypad keys reach getGameAction, so a digit never turns
        // into a direction here.
        result = getGameAction(keyCode);
        switch (result)
        {
          case UP: result = 321; break;
          case LEFT: result = 323; break;
          case RIGHT: result = 324; break;
          case DOWN: result = 322; break;
          case FIRE: result = 325; break;
          // A key whose game action is none of the five listed returns its raw code unchanged.
          default: result = keyCode;
        }
        break;
    }
    return result;
  }

  // Maps numeric keys to the virtual direction codes used by mapKeyCode()
  public static int mapNumericKey(int keyCode)
  {
    switch (keyCode)
    {
       // Digits 1, 3, 7 and 9 get 326 to 329, which mapKeyCode never returns. Digit 0 and every
       // non-digit key fall through unchanged.
       case KEY_NUM1: keyCode = 326; break;
       case KEY_NUM2: keyCode = 321; break;
       case KEY_NUM3: keyCode = 327; break;
       case KEY_NUM4: keyCode = 323; break;
       case KEY_NUM5: keyCode = 325; break;
       case KEY_NUM6: keyCode = 324; break;
       case KEY_NUM7: keyCode = 328; break;
       case KEY_NUM8: keyCode = 322; break;
       case KEY_NUM9: keyCode = 329; break;
    }
    return keyCode;
  }

  public final void paint(Graphics g)
  {
  }
}
