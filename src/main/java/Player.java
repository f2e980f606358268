/*
 * Drives the player sprite as a small state machine. A key press starts a walk in the facing
 * direction, and each scene tick (the interval is 100 ms) advances the current state. A key
 * release or an expired timer returns the player to the ready pose on the ground line. A collision
 * with a falling power-up detaches it, switches to a pickup or hit-recovery state, and reports
 * goals, lives and status text to the GameScreen host. Walking speed lives in a static field, so a
 * boost outlasts the pickup state until boostTimer runs out.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Player sprite, moved left and right by the keys and hit by falling items.
 */

public final class Player extends Sprite {

	// horizontal step per tick while walking
	private static int speedFactor = 12;

	private static int[] frames = new int[]{2};
	private int state = 0, timer, boostTimer;
	
	// Central engine to push out result on
	private GameScreen host;

	public Player(GameScreen host, int character) {

		super("KungFu" + character);

		setAnchoredPosition(88, 206, Graphics.BOTTOM | Graphics.HCENTER);
		
		dirX = 1;
		
		setInterval(100);
		
		this.timed = this.enabled = true;
		
		hitHeight = 22;
		offsetY = 10;
		
		this.host = host;
		
		state = ST_READY;
		timer = -1;
	}
	
	public final void keyPressed(final int val) {
		// numeric keys 4/6 or the device's left/right key codes
		switch(val) { 
			case Canvas.KEY_NUM4: 
			case 323:
				moveLeft();
				return;
			case Canvas.KEY_NUM6: 
			case 324:
				moveRight();
				return;
		}		
	}
	
	public final void keyReleased(final int val) {
		switch(val) {
		case Canvas.KEY_NUM4:
		case Canvas.KEY_NUM5:
		case Canvas.KEY_NUM6:
		case 323:
		case 324:
		case 325:
			// Only a walking player is stopped by a release; during pickup or hit recovery the
			// release is ignored, and that state's own timer later calls stand.
			if ((state == 1) || (state == ST_WALK))
				stand();
		}			
	}

	private void moveLeft() {
		if (state == ST_READY) {
			dirX = -1;
			super.setFrameSequence(frames);
			state = ST_WALK;
		}
	}
	
	private void moveRight() {
		if (state == ST_READY) {
			dirX = 1;
			super.setFrameSequence(frames);
			state = ST_WALK;
		}
	}
	
	private void stand() {
		frameIndex = 0; 
		super.setFrameSequence(frames);
		
		// Bottom-left anchoring keeps x unchanged and sets y to 206 - height, putting the sprite's
		// bottom edge back on the ground line.
		super.setAnchoredPosition(x, 206, Graphics.BOTTOM | Graphics.LEFT);
		state = ST_READY;
	}
	
	/**
	 * speedFactor is static, so the change is shared by every Player instance until resetSpeed.
	 */
	private static void speedUp() {
		speedFactor = 18;
	}
	
	public static void resetSpeed() {
		speedFactor = 12;
	}
	
	private static void speedDown() {
		speedFactor = 3;
	}
	
	private static final int ST_READY = 0, ST_WALK = 2,ST_WAIT_AFTER_PICKUP = 3, ST_HIT_RECOVERY = 4;
	
	public final void onTick(long time) {
		
		switch(state) {
			case ST_READY:
				return;
			case ST_WALK:
				walk();
				return;
			case ST_WAIT_AFTER_PICKUP:
				waitAfterPickup();
				return;
			case ST_HIT_RECOVERY:
				hitRecover();
				return;
		}
	}

	private void walk() {
		// The check runs before the decrement, so boostTimer = 50 keeps the changed speed for 50
		// walking ticks and resets it on the 51st; ticks spent standing do not count down.
		if (boostTimer <= 0) {
			resetSpeed();
			host.statusLabel.setText(" ");
		}
		boostTimer--;
		super.nextFrame();
		slide(dirX * speedFactor);
	}

	private void hitRecover() {
		// With timer = 4 the player stays down through five ticks (timer 4 to 0) and stands on the
		// sixth, once timer has reached -1.
		if(timer < 0) {
			state = ST_READY;
			stand();
		}
		timer--;
	}		

	private void waitAfterPickup() {
		// With timer = 1 the player shows frame 4 for one tick, then stands on the next tick.
		if (timer >= 1) {
			timer--;
			frameIndex = 4;
		} else {
			timer--;
			stand();
		}
	}

	private void slide(int move) {
		int nextX = x + move;
		int nextX2 = x + width + move;
		// A step that would leave the 0 to 176 strip is skipped rather than shortened: at x = 10,
		// a step of -12 gives nextX = -2, so the player stays at 10.
		if (nextX > 0 && nextX2 < 176) {
			super.move(move, 0);
		}
	}
	
	public final void onCollide(final Sprite collisionTarget) {
		if (collisionTarget instanceof PowerUp) {
			PowerUp powerUp = ((PowerUp) collisionTarget);
			// Detaching first takes the power-up out of its scene and its group, so it cannot be
			// collected a second time.
			powerUp.scene.detach(collisionTarget);
		
			switch (powerUp.type) {
				case 2: // lose a life
					timer = 4;
					super.setFrameSequence(null);
					frameIndex = 5;
					host.loseLife();
					state = ST_HIT_RECOVERY;
					break;
					
				case 4: // speed up
					speedUp();
					timer = 1;
					boostTimer = 50;
					super.setFrameSequence(null);
					frameIndex = 3;
					state = ST_WAIT_AFTER_PICKUP;
					host.statusLabel.setText("SPEED UP");
					break;
					
				case 5: // speed down
					speedDown();
					timer = 1;
					boostTimer = 50;
					super.setFrameSequence(null);
					frameIndex = 3;
					state = ST_WAIT_AFTER_PICKUP;
					host.statusLabel.setText("SPEED DOWN");
					break;

				case 1: // goal
					host.onGoalGained();
					timer = 1;
					super.setFrameSequence(null);
					frameIndex = 3;
					state = ST_WAIT_AFTER_PICKUP;
					break;
					
				case 3: // extra life
					host.gainLife();
					timer = 1;
					super.setFrameSequence(null);
					frameIndex = 3;
					state = ST_WAIT_AFTER_PICKUP;
					host.statusLabel.setText("LIFE +1");
					break;
			}
		}
	}
	
}
