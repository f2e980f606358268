/*
 * Drives a falling pickup sprite. The constructor picks its sheet from type, and its tick interval
 * and fall speed from level. Each onTick then runs a two-state machine. State 0 moves the sprite
 * down until y reaches 195, settles it centred on that line and, for type 1, notifies the owning
 * GameScreen through onHit. State 1 counts down a few ticks and then detaches the sprite from its
 * scene.
 */
import javax.microedition.lcdui.Graphics;

public final class PowerUp extends Sprite {

  private GameScreen owner;
  private int state;
  private int countdown;
  public int type;
  private int fallSpeed;

  public PowerUp(GameScreen owner, int x, int level, int type) {
    super("pot");
    setAnchoredPosition(x, 30, Graphics.TOP | Graphics.HCENTER);
    dirX = 1;
    frameIndex = 0;
    timed = true;
    enabled = true;
    this.owner = owner;
    this.type = type;

    // Types 1 to 5 each choose a sheet; any other value keeps the "pot" sheet set by the super
    // call. Only type 2 gets a two-frame sequence, which fallToFloor steps through while falling.
    switch (type) {
      case 1:
        setSheet("pot");
        frameIndex = 0;
        break;

      case 2:
        setFrameSequence(new int[] { 0, 1 });
        frameIndex = 0;
        setSheet("shuriken");
        break;

      case 3:
        setSheet("bagua");
        frameIndex = 0;
        break;

      case 4:
        setSheet("boots");
        frameIndex = 0;
        break;

      case 5:
        setSheet("clock");
        frameIndex = 0;
        break;
    }

    // Higher levels shorten the tick interval (160, 120, 80) while the fall stays at 20 or 22
    // pixels per tick.
    switch (level) {
      case 1:
        setInterval(160);
        fallSpeed = 20;
        break;

      case 2:
        setInterval(120);
        fallSpeed = 22;
        break;

      case 3:
        setInterval(80);
        fallSpeed = 22;
        break;
    }

    state = 0;
  }

  public final void onTick(long time) {
    switch (state) {
      case 0: {
        fallToFloor();
        break;
      }

      case 1: {
        waitBeforeRemoval();
        break;
      }

      default: {
        throw new RuntimeException("invalid state: " + state);
      }
    }
  }

  private void fallToFloor() {
    if (y < 195) {
      if (type == 2) {
        nextFrame();
      }

      move(0, fallSpeed);
    }
    else {
      switch (type) {
        // Type 1 calls onHit and then shares the landing steps of types 3 to 5.
        case 1: {
          owner.onHit();
        }

        // intentional fall-through

        case 3:
        case 4:
        case 5: {
          enabled = false;
          frameIndex = 1;
          setAnchoredPosition(x, 195, Graphics.VCENTER | Graphics.HCENTER);
          // Starting at 5, waitBeforeRemoval decrements on six ticks to reach -1 and detaches on
          // the seventh.
          countdown = 5;
          state = 1;
          break;
        }

        case 2: {
          enabled = false;
          frameIndex = 0;
          setAnchoredPosition(x, 195, Graphics.VCENTER | Graphics.HCENTER);
          countdown = 5;
          state = 1;
          break;
        }
      }
    }
  }

  private void waitBeforeRemoval() {
    if (countdown < 0) {
      scene.detach(this);
    }
    else {
      --countdown;
    }
  }
}
