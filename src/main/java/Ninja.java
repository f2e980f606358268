import javax.microedition.lcdui.Graphics;

/**
 * Enemy that walks sideways and drops items at random positions.
 * 
 */
public final class Ninja extends Sprite {

	private GameScreen host;

	// x position of the next drop and horizontal step per tick
	private int attackX, speedX = 12;
	
	private EntityGroup projectiles;
	
	private int timer, state;
	private static final int ST_WAIT = 0, ST_DETECTED = 1, ST_ATTACKED = 2;
	
	private int level, difficulty, attackChance = 10;
	
	private boolean active;
	
	private static final int[] walkFrames = {0,2};
	
	public Ninja(GameScreen host, int difficulty, int level, EntityGroup projectiles) {
		super("ninja");
		
		setAnchoredPosition(88, 25, Graphics.TOP | Graphics.HCENTER);
		dirX = 1; frameIndex = 0;
		enabled = false;
		
		this.projectiles = projectiles;
		
		this.level = level;
		
		this.host = host;
		
		this.difficulty = difficulty;
		
		reset(level);
	}
	
	/**
	 * State engine
	 */
	public final void onTick(long time) {
		if(active) {
			switch(state) {
				case ST_WAIT:
					startAttack();
					break;
				case ST_DETECTED: // walk towards the drop position, then drop an item
					attackOrMove();
					break;
				case ST_ATTACKED: // short pause after a drop
					recover();
					break;
			}
		}
	}

	private void startAttack() {
		int xPos = ResourceManager.randomInt(9);
		// Drop positions lie on a 15-pixel grid starting at 13. For example, a roll of 4 gives 73.
		attackX = xPos * 15 + 13;
		// head towards the drop position
		if(x > attackX) {
			speedX = -12;
			dirX = -1;
		} else {
			speedX = 12;
			dirX = 1;
		}
		frameIndex = 0;
		super.setFrameSequence(walkFrames);
		state = ST_DETECTED;
	}

	private void attackOrMove() {
		// A drop happens once attackX lies within the sprite's horizontal span. Until then the
		// ninja keeps walking.
		if (x <= attackX && x + width >=  attackX) {
			frameIndex = 1;
			// item types: 1 goal, 2 lose life, 3 extra life, 4 speed up, 5 speed down
			int powerTypeRand = ResourceManager.randomInt(100);
			if (powerTypeRand <= (attackChance * 10 / 100)) {
				projectiles.add(new PowerUp(host, x+(width/2), level, 3));
			} else if (powerTypeRand <= attackChance) {
				// Rolls up to attackChance give a special item: even rolls give type 2, other
				// multiples of 3 give type 4, and the rest give type 5. With attackChance 20, a
				// roll of 9 gives type 4 and a roll of 7 gives type 5.
				if (powerTypeRand%2 == 0) {
					projectiles.add(new PowerUp(host, x+(width/2), level, 2));
				} else if (powerTypeRand%3 == 0) {
					projectiles.add(new PowerUp(host, x+(width/2), level, 4));
				} else {
					projectiles.add(new PowerUp(host, x+(width/2), level, 5));
				}	
			} else {
				// Any roll above attackChance drops a goal item.
				projectiles.add(new PowerUp(host, x+(width/2), level, 1));
			}
			// recover tests before decrementing, so timer 4 keeps the ninja paused for six ticks.
			timer = 4;
			state = ST_ATTACKED;
		} else {
			super.move(speedX, 0);
			super.nextFrame();
			// bounce off the edges
			if(x < 13) speedX = 12;
			if(x + width  >  176) speedX = -12;
			return;
		}
	}

	private void recover() {
		if(timer < 0) state = ST_WAIT; 
		timer--;
	}
	
	public final void reset(int level) {
		this.level = level;
		
		// chance of a special item depends on level and difficulty
		switch (level) {
			case 1: 
				if (difficulty == 0) {
					attackChance = 10;
				} else if (difficulty == 1) {
					attackChance = 20;
				} else {
					attackChance = 30;
				}
				setInterval(200);
				break;
			case 2:
				if (difficulty == 0) {
					attackChance = 15;
				} else if (difficulty == 1) {
					attackChance = 25;
				} else {
					attackChance = 35;
				}
				setInterval(140);
				break;
			case 3:
				if (difficulty == 0) {
					attackChance = 20;
				} else if (difficulty == 1) {
					attackChance = 30;
				} else {
					attackChance = 40;
				}
				setInterval(80);
				break;
		}
		active = true;
		
		state = ST_WAIT;
		timer = -1;
	}
}
