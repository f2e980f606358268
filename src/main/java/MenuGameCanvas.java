/*
 * Runs a game shell on an MIDP Canvas, with the game itself supplied by a subclass through the
 * abstract hooks. The shell covers a loading sequence, main and pause menus, options, name entry,
 * character and difficulty choice, and scrolling text screens. One game thread, started from
 * showNotify, loops in run: it updates the current mode, then repaints about every 30 ms. The
 * event thread calls paint and the key methods, and all of them dispatch on the shared mode field.
 * Screen changes mostly go through setMode, which records the previous mode and refreshes the
 * soft-key labels. initLayout must run before the canvas is shown, because loading draws with the
 * labels it creates.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A subclass supplies the game, persistence and placement hooks at the end. Once loading finishes,
 * the base class drives every menu screen and hands control over in mode 9.
 */
public abstract class MenuGameCanvas extends Canvas implements Runnable {
	/**
	 * Turns raw key codes into action numbers. In the handlers, 317 does what the left soft label
	 * says and 318 does what the right one says. mapNumericKey then reduces an action to 321 and
	 * 322 (scroll up and down), 323 and 324 (previous and next item) or 325 (activate).
	 */
	private KeyMappingCanvas keyInput = new KeyMappingCanvas();
	/**
	 * keyPressed, keyRepeated and keyReleased ignore all input while this is false. initLoading
	 * clears it for the whole load.
	 */
	public boolean inputEnabled = true;
	/**
	 * When false, paint draws nothing, so the display keeps the last frame while screens are
	 * rebuilt.
	 */
	public boolean renderEnabled = true;
	/**
	 * Logical screen size passed in initLayout. All layout and the loading bar use it, not the
	 * canvas size.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * Size of the scrolling text area in message screens. The box around it is 10 px larger in
	 * each direction.
	 */
	private int messageWidth = 0;
	private int messageHeight = 0;
	/**
	 * Screen state: -1 loading, 0 re-entry after showNotify, 1 main menu, 2 pause menu, 3 to 6
	 * scrolling message, 7 name entry, 8 character preview, 9 subclass game, 10 options, 11
	 * difficulty, 12 credits area.
	 */
	private int mode = -1;
	/**
	 * Holds only one level of history, written by every setMode call. handleScrollKey and the
	 * options Back key return to it.
	 */
	private int previousMode;
	public static final Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final Font plainFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private boolean running;
	private Image menuBackground;
	private TextScrollArea scrollText;
	private Entity messageBox;
	private TextScrollArea creditsText;
	private Entity messageLabel;
	private Entity leftSoftLabel;
	private Entity rightSoftLabel;
	private SelectionArea menu;
	private MultiTapTextField nameInput;
	/**
	 * Step and distance of the bouncing menu arrows, advanced once per loop pass by updateArrows.
	 */
	private int arrowDirection = 1;
	private int arrowOffset = 0;
	private Sprite arrowSprite;
	/**
	 * True while the Yes/No prompt replaces the menu. The next activation of the selected item
	 * carries out the confirmed action.
	 */
	private boolean confirmOpen = false;
	private Thread gameThread;
	/**
	 * These statics are shared by all instances, and initLayout and setMessageBox overwrite them.
	 */
	private static int textColor = 0xFFFFFF;
	private static int outlineColor = 0;
	private static int boxColor = 0xFFFFFF;
	/**
	 * Fill color of the loading screen, taken from the current loadNextImage entry.
	 */
	private int backgroundColor;
	private Image loadingImage;
	private int menuX = 0;
	private int menuY = 0;
	/**
	 * Denominator of the loading bar. It must not be zero, because paintLoadingBar divides by it.
	 */
	public int loadTotal = 500;
	private int loadProgress = 0;
	private int progressColor = 0x00FF00;
	private int progressBorderColor = 0xFFFFFF;
	/**
	 * Parallel lists filled by addImage. Entry i of imageParams holds background color, label and
	 * border color, and minimum display time for image i.
	 */
	private Vector imageNames;
	private Vector imageParams;
	/**
	 * Starts at -1 so the first loadNextImage call selects entry 0.
	 */
	private int loadIndex = -1;
	/**
	 * Time of the last waitFrame return, used to hold each loading image for at least frameDelay
	 * ms.
	 */
	private long lastTickTime = System.currentTimeMillis();
	private long elapsedTime = 0L;
	private int frameDelay = 0;
	public String imageResourceList;
	public String dataFile;
	private Sprite previewSprite;
	/**
	 * Number of blank menu rows in character select, and so the number of selectable characters.
	 */
	public int characterCount = 2;
	private long nextAnimTime = 0L;
	/**
	 * Menu positions of the sound and language rows, returned by addItem when the options menu is
	 * built. They stay -1 until then.
	 */
	private int soundOptionIndex = -1;
	private int difficulty = 0;
	/**
	 * Number of difficulty entries, read as MENU_DIFF0 up to MENU_DIFF2.
	 */
	private static int difficultyCount = 3;
	private int languageOptionIndex = -1;
	private int language = 0;

	/**
	 * Paints one last frame while still enabled and waits for it, then disables painting. Callers
	 * can then change menus and mode without any half-built state appearing.
	 */
	public final void pauseRendering() {
		this.repaint();
		this.serviceRepaints();
		this.renderEnabled = false;
	}

	/**
	 * The flag is set before repainting; in the other order the forced paint would draw nothing.
	 */
	public final void resumeRendering() {
		this.renderEnabled = true;
		this.repaint();
		this.serviceRepaints();
	}

	/**
	 * Clears the whole physical canvas to black, then passes physical and logical sizes to
	 * ResourceManager.setViewport before drawing the current mode. Mode 0 shows only black. A
	 * RuntimeException during drawing is dropped, leaving that frame partly drawn.
	 */
	public final void paint(Graphics g) {
		if (this.renderEnabled) {
			g.setColor(0);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			ResourceManager.setViewport(g, this.getWidth(), this.getHeight(), this.screenWidth, this.screenHeight);

			try {
				switch (this.mode) {
				case -1:
					this.paintLoading(g);
					return;
				case 1:
				case 2:
				case 10:
				case 11:
					this.paintMenu(g);
					return;
				case 3:
				case 4:
				case 5:
				case 6:
					this.paintMessage(g);
					return;
				case 7:
					this.paintNameInput(g);
					return;
				case 8:
					this.paintPreview(g);
					return;
				case 9:
					this.paintCustom(g);
					return;
				case 12:
					this.paintScrollText(g);
				default:
					return;
				}
			} catch (RuntimeException e) {
			}
		}

	}

	/**
	 * Each mode has its own handler, and modes -1, 0, 6 and 12 ignore presses. Any exception from
	 * a handler is dropped, so a failing lookup leaves the screen unchanged.
	 */
	public final void keyPressed(int keyCode) {
		if (this.inputEnabled) {
			int action = this.keyInput.mapKeyCode(keyCode);

			try {
				switch (this.mode) {
				case 1:
					this.handleMainKey(action);
					return;
				case 2:
					this.handlePauseKey(action);
					return;
				case 3:
				case 4:
				case 5:
					this.handleScrollKey(action);
					return;
				case 7:
					this.handleNameInputKey(action);
					return;
				case 8:
					this.handleCharacterSelectKey(action);
					return;
				case 9:
					this.handleCustomKey(action);
					return;
				case 10:
					this.handleOptionsKey(action);
					return;
				case 11:
					this.handleDifficultyKey(action);
				default:
					return;
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Repeats only pass through the mapper; no mode acts on them.
	 */
	public final void keyRepeated(int keyCode) {
		if (this.inputEnabled) {
			this.keyInput.mapKeyCode(keyCode);
		}
	}

	/**
	 * On release, message screens stop any held scroll, name entry lets the field finish its key
	 * handling, and mode 9 hands the action to the subclass.
	 */
	public final void keyReleased(int keyCode) {
		if (this.inputEnabled) {
			int action = this.keyInput.mapKeyCode(keyCode);

			try {
				switch (this.mode) {
				case 3:
				case 4:
				case 5:
				case 6:
					this.scrollText.resetScroll();
					break;
				case 7:
					this.nameInput.keyReleased();
					break;
				case 9:
					this.handleCustomKeyReleased(action);
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * The new size and color take effect the next time createMessageBox runs, through
	 * loadMenuScreen. boxColor is static and so shared by all instances.
	 */
	public final void setMessageBox(int width, int height, int color) {
		this.messageWidth = width;
		this.messageHeight = height;
		boxColor = color;
	}

	/**
	 * Creates the three bottom labels and the credits area, all 3 px or 5 px inside the logical
	 * screen. It must run before loading, because initLoading and paint use messageLabel.
	 * messageLabel is later re-anchored by initLoading and resetMessageLabel.
	 */
	public final void initLayout(int width, int height, int color, int outline) {
		this.screenWidth = width;
		this.screenHeight = height;
		textColor = color;
		outlineColor = outline;
		this.messageLabel = new Entity("", textColor, boldFont, true);
		this.messageLabel.outlineColor = outlineColor;
		this.messageLabel.setAnchoredPosition(0, this.screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
		this.leftSoftLabel = new Entity("", textColor, boldFont, true);
		this.leftSoftLabel.outlineColor = outlineColor;
		this.leftSoftLabel.setAnchoredPosition(0, this.screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
		this.rightSoftLabel = new Entity("", textColor, boldFont, true);
		this.rightSoftLabel.outlineColor = outlineColor;
		this.rightSoftLabel.setAnchoredPosition(this.screenWidth - 3, this.screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
		this.creditsText = new TextScrollArea(this.screenWidth - 10, this.screenHeight - 10);
		this.creditsText.setColor(0xFFFFFF);
		this.creditsText.setFont(plainFont);
		this.creditsText.setInterval(200L);
		this.creditsText.setAnchoredPosition(5, 5, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Drops menu resources so they can be collected. scrollText and messageLabel must still exist
	 * when this is called. Afterwards loadMenuScreen must run before any menu or message mode is
	 * shown again.
	 */
	public final void clearScreens() {
		if (this.menuBackground != null) {
			this.menuBackground = null;
		}

		if (this.arrowSprite != null) {
			this.arrowSprite = null;
		}

		this.messageLabel.setText("");
		this.scrollText.setText("");
		this.scrollText = null;
		this.menu = null;
		this.nameInput = null;
	}

	/**
	 * Loads the background and arrow sprite once and reuses them. The message box and menu are
	 * rebuilt on every call, so menu items must be added afterwards. Example: a 176 px screen and
	 * a 128 px image give menuX = 88 - 64 = 24.
	 */
	public final void loadMenuScreen() {
		if (this.menuBackground == null) {
			this.menuBackground = ResourceManager.getImage("mainMenu");
			this.menuX = this.screenWidth / 2 - this.menuBackground.getWidth() / 2;
			this.menuY = this.screenHeight / 2 - this.menuBackground.getHeight() / 2;
		}

		if (this.arrowSprite == null) {
			this.arrowSprite = new Sprite("arrows");
		}

		this.createMessageBox();
		this.createMenu();
	}

	public final void hideNotify() {
		this.running = false;
		ResourceManager.stopSounds();
		this.saveGame();

		try {
			// Waits for the loop to finish its current pass, so no update runs while the canvas is
			// hidden. The wait is bounded: a pass blocked in serviceRepaints needs the event thread
			// that calls hideNotify. Any exception from join, including one from a null thread, is
			// dropped.
			this.gameThread.join(200);
		} catch (Exception e) {
		}

	}

	public final void showNotify() {
		// A thread is started only when none is recorded. Shown again after loading, the canvas
		// comes back through enterStart.
		this.running = true;
		// Mode 0 makes the next loop pass call enterStart and rebuild the menus. A canvas still
		// loading keeps mode -1 so initLoading runs.
		if (this.mode != -1) {
			this.mode = 0;
		}

		if (this.gameThread == null) {
			this.gameThread = new Thread(this);
			this.gameThread.start();
		}

	}

	/**
	 * A fresh menu with no items, styled from the shared statics; the subclass places it in
	 * layoutMenu.
	 */
	public final void createMenu() {
		this.menu = new SelectionArea();
		this.menu.setColor(textColor);
		this.menu.setOutlined(true);
		this.menu.outlineColor = outlineColor;
		this.menu.setFont(boldFont);
		this.layoutMenu(this.menu);
	}

	/**
	 * Example: a 150 x 100 message area gets a 160 x 110 box. layoutMessageBox then positions
	 * both.
	 */
	public final void createMessageBox() {
		this.messageBox = new Entity(64, this.messageWidth + 10, this.messageHeight + 10, boxColor);
		this.scrollText = new TextScrollArea(this.messageWidth, this.messageHeight);
		this.scrollText.setColor(textColor);
		this.scrollText.setFont(boldFont);
		this.scrollText.setInterval(200L);
		this.layoutMessageBox(this.scrollText, this.messageBox);
	}

	/**
	 * Hands over to the subclass game: the label shows the wait text, one frame is painted, then
	 * onLoadingStarted runs and mode 9 begins. This path does not call setMode, so previousMode
	 * and the soft labels are left as they were. Painting stays off until renderEnabled is set
	 * again, for example by resumeRendering or enterStart.
	 */
	public final void showPleaseWait() {
		this.messageLabel.setText(ResourceManager.getString("PLEASE_WAIT"));
		this.pauseRendering();
		this.onLoadingStarted();
		this.mode = 9;
	}

	/**
	 * Lets the subclass bring up the pause menu. The pause and resume calls around the rebuild
	 * keep an empty menu from being painted.
	 */
	public final void showPauseMenu() {
		this.pauseRendering();
		this.loadMenuScreen();
		this.showPauseMenuItems();
		this.setMode(2);
		this.resumeRendering();
	}

	/**
	 * Rebuilds the main menu and restarts the theme from the beginning after stopping every sound.
	 */
	public final void resetToMainMenu() {
		this.pauseRendering();
		this.loadMenuScreen();
		this.showMainMenuItems();
		ResourceManager.stopSounds();
		ResourceManager.playSoundAt("theme", 10, -1);
		this.setMode(1);
		this.resumeRendering();
	}

	/**
	 * A stored LANGUAGE of 1 selects prefix 'F' and any other value selects 'E'. A SOUND of 0
	 * turns sound on and any other value turns it off.
	 */
	private final void loadSettings() {
		this.language = ResourceManager.getInt("LANGUAGE");
		if (this.language == 1) {
			ResourceManager.setLanguagePrefix('F');
		} else {
			ResourceManager.setLanguagePrefix('E');
		}

		this.difficulty = ResourceManager.getInt("DIFFICULTY");
		switch (ResourceManager.getInt("SOUND")) {
		case 0:
			ResourceManager.setSoundEnabled(true);
			break;
		default:
			ResourceManager.setSoundEnabled(false);
		}

	}

	/**
	 * Back (318) or activate (325) returns to previousMode; scroll keys move the text; other keys
	 * do nothing. Example: Instructions from the main menu sets mode 5 with previousMode 1, and
	 * Back returns to mode 1 with the same items.
	 */
	private void handleScrollKey(int action) {
		int numericAction = KeyMappingCanvas.mapNumericKey(action);
		if (action != 318) {
			switch (numericAction) {
			case 321:
				this.scrollText.scrollUp();
				return;
			case 322:
				this.scrollText.scrollDown();
				return;
			case 325:
				break;
			default:
				return;
			}
		}

		this.setMode(this.previousMode);
	}

	/**
	 * Draws within the logical screen, centering the current loading image when one is set.
	 */
	private void paintLoading(Graphics g) {
		g.setColor(this.backgroundColor);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);
		if (this.loadingImage != null) {
			g.drawImage(this.loadingImage, this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		}

		this.paintLoadingBar(g);
	}

	/**
	 * While the confirm prompt is open, the arrows and menu are hidden and the prompt label takes
	 * their place. The soft labels are drawn in every case.
	 */
	private void paintMenu(Graphics g) {
		if (this.menuBackground != null) {
			g.drawImage(this.menuBackground, this.menuX, this.menuY, Graphics.TOP | Graphics.LEFT);
		}

		if (!this.confirmOpen) {
			this.paintArrows(g);
			if (this.menu != null) {
				this.menu.paint(g);
			}
		} else if (this.messageLabel != null) {
			this.messageLabel.paint(g);
		}

		this.leftSoftLabel.paint(g);
		this.rightSoftLabel.paint(g);
	}

	private void paintMessage(Graphics g) {
		if (this.menuBackground != null) {
			g.drawImage(this.menuBackground, this.menuX, this.menuY, Graphics.TOP | Graphics.LEFT);
		}

		this.messageBox.paint(g);
		this.scrollText.paint(g);
		this.leftSoftLabel.paint(g);
		this.rightSoftLabel.paint(g);
	}

	private void paintArrows(Graphics g) {
		if (this.arrowSprite != null) {
			// menu must be set whenever arrowSprite is. The arrows sit 2 px outside the menu and
			// move outward by arrowOffset.
			int leftX = this.menu.left;
			int rightX = this.menu.right;
			int y = this.menu.y;
			// One sprite is drawn twice per frame: frame 0 for the left arrow, frame 1 for the
			// right.
			this.arrowSprite.frameIndex = 0;
			this.arrowSprite.setAnchoredPosition(leftX - this.arrowOffset - 2, y, Graphics.TOP | Graphics.RIGHT);
			this.arrowSprite.paint(g);
			this.arrowSprite.frameIndex = 1;
			this.arrowSprite.setAnchoredPosition(rightX + this.arrowOffset + 2, y, Graphics.TOP | Graphics.LEFT);
			this.arrowSprite.paint(g);
		}
	}

	private void paintScrollText(Graphics g) {
		this.creditsText.paint(g);
	}

	/**
	 * Each pass updates the current mode, forces a paint and waits for it. It then passes the 30
	 * ms budget and the time already spent to ResourceManager.sleepUntil. A RuntimeException is
	 * printed and the loop continues. The loop ends only when hideNotify clears running.
	 */
	public void run() {
		System.out.println("Game Thread started");
		long start = 0L;

		while (this.running) {
			try {
				start = System.currentTimeMillis();
				switch (this.mode) {
				case -1:
					this.initLoading();
					break;
				case 0:
					this.enterStart();
					break;
				case 1:
				case 2:
				case 10:
				case 11:
					this.updateArrows();
					break;
				case 3:
				case 4:
				case 5:
				case 6:
					this.updateMessageText();
					break;
				case 7:
					if (this.nameInput != null) {
						this.nameInput.tick(start);
					}
					break;
				case 8:
					this.updateSpritePreview();
					break;
				case 9:
					this.onTick(start);
					break;
				case 12:
					this.updateCredits();
				}

				this.repaint();
				this.serviceRepaints();
				ResourceManager.sleepUntil(30L, System.currentTimeMillis() - start);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}

		// Clearing the reference lets a later showNotify start a new thread.
		this.gameThread = null;
		System.out.println("Game Thread ended");
	}

	private void updateArrows() {
		// arrowOffset bounces between 0 and 5. Starting at 0 with direction 1, it runs 1 to 5,
		// reverses, runs back to 0 and reverses again, a 10-tick cycle.
		this.arrowOffset += this.arrowDirection;
		if (this.arrowOffset == 5 || this.arrowOffset == 0) {
			this.arrowDirection = -this.arrowDirection;
		}

	}

	/**
	 * Text that fits its area needs no scrolling, so it is ticked only when overflowing.
	 */
	private void updateMessageText() {
		if (this.scrollText.overflowing) {
			this.scrollText.tick(System.currentTimeMillis());
		}

	}

	private void updateCredits() {
		if (this.creditsText.overflowing) {
			this.creditsText.tick(System.currentTimeMillis());
		}

	}

	/**
	 * Widens the loading bar by one step and paints at once, so progress shows while the calling
	 * thread is busy loading.
	 */
	public final void incrementLoad() {
		++this.loadProgress;
		this.repaint();
		this.serviceRepaints();
	}

	/**
	 * The fill grows with progress × (screenWidth − 40) / loadTotal. Example: width 176, total
	 * 500, progress 250 gives 250 × 136 / 500 = 68 px. drawRect covers width + 1 pixels, so a
	 * width of screenWidth − 41 and height 4 outline exactly the full 136 × 5 fill area.
	 */
	private void paintLoadingBar(Graphics g) {
		this.messageLabel.paint(g);
		g.setColor(this.progressColor);
		g.fillRect(20, this.screenHeight - 10, this.loadProgress * (this.screenWidth - 40) / this.loadTotal, 5);
		g.setColor(this.progressBorderColor);
		g.drawRect(20, this.screenHeight - 10, this.screenWidth - 41, 4);
	}

	/**
	 * Queues one loading-screen image; calls must come before loading starts. The second color
	 * sets both the status label and the bar border.
	 */
	public final void addImage(String imageFile, int bgColor, int barColor, int frameMillis) {
		if (this.imageNames == null) {
			this.imageNames = new Vector();
			this.imageParams = new Vector();
		}

		this.imageNames.addElement(imageFile);
		this.imageParams.addElement(new int[]{bgColor, barColor, frameMillis});
	}

	/**
	 * Each call moves to the next queued image and its colors. Past the end of the queue, the
	 * previous image and colors stay, though the index still advances.
	 */
	public final void loadNextImage() {
		this.pauseRendering();
		++this.loadIndex;
		if (this.imageNames != null && this.loadIndex < this.imageNames.size()) {
			int[] imageParams = (int[]) this.imageParams.elementAt(this.loadIndex);
			this.backgroundColor = imageParams[0];
			this.messageLabel.setColor(imageParams[1]);
			this.progressBorderColor = imageParams[1];
			this.frameDelay = imageParams[2];
			this.loadingImage = ResourceManager.loadImage((String) this.imageNames.elementAt(this.loadIndex));
		}

		this.resumeRendering();
	}

	/**
	 * Keeps each loading stage visible for at least frameDelay ms since the previous waitFrame.
	 * Example: frameDelay 1000 with 300 ms elapsed sleeps 700 ms; if more than 1000 ms have passed
	 * it does not sleep.
	 */
	private void waitFrame() {
		this.repaint();
		this.serviceRepaints();
		this.elapsedTime = System.currentTimeMillis() - this.lastTickTime;
		if (this.elapsedTime < this.frameDelay) {
			ResourceManager.sleep(this.frameDelay - this.elapsedTime);
		}

		this.lastTickTime = System.currentTimeMillis();
	}

	/**
	 * Runs once on the game thread with input off. Image 0 shows while resources and the image
	 * list load, image 1 while game data loads, and image 2 while the menu is built. loadSettings
	 * must follow the data config, because it reads LANGUAGE, DIFFICULTY and SOUND. Because mode
	 * becomes 1, the loop does not come back here.
	 */
	private void initLoading() {
		this.inputEnabled = false;
		this.messageLabel.setAnchor(Graphics.BOTTOM | Graphics.HCENTER);
		this.messageLabel.setOutlined(false);
		this.messageLabel.setPosition(this.screenWidth / 2, this.screenHeight - 14);
		this.loadNextImage();
		ResourceManager.init();
		this.messageLabel.setText("Loading Images");
		ResourceManager.loadConfig(this.imageResourceList, this);
		this.waitFrame();
		this.loadNextImage();
		this.messageLabel.setText("Loading Game Data");
		ResourceManager.loadConfig(this.dataFile, this);
		this.loadSettings();
		this.waitFrame();
		this.loadNextImage();
		this.incrementLoad();
		this.messageLabel.setText("Initializing Menu");
		System.out.println(this.loadProgress);
		// Mode 1 is set while the menu is built; stopping paints keeps a partial menu off the
		// screen.
		this.pauseRendering();
		this.loadMenuScreen();
		this.showMainMenuItems();
		this.setMode(1);
		if (this.hasContinueData()) {
			this.menu.setSelectedIndex(1);
		}

		ResourceManager.playSoundAt("theme", 10, -1);
		this.waitFrame();
		this.resumeRendering();
		this.loadingImage = null;
		this.imageNames = null;
		this.imageParams = null;
		System.gc();
		// Restores the label from its un-outlined, raised loading style to the normal outlined
		// style.
		this.closeConfirm();
		this.resetMessageLabel();
		this.inputEnabled = true;
	}

	/**
	 * Reached after the canvas is shown again. A running game gets the pause menu; otherwise the
	 * main menu, preselecting Continue when saved data exists.
	 */
	private void enterStart() {
		this.loadMenuScreen();
		if (this.hasGameInProgress()) {
			this.showPauseMenuItems();
			this.setMode(2);
		} else {
			this.showMainMenuItems();
			if (this.hasContinueData()) {
				this.menu.setSelectedIndex(1);
			}

			this.setMode(1);
		}

		ResourceManager.playSoundAt("theme", 10, -1);
		this.inputEnabled = true;
		this.renderEnabled = true;
	}

	/**
	 * Every screen change through here refreshes the soft labels. Example: main menu (1) to
	 * options (10) leaves previousMode 1.
	 */
	private void setMode(int newMode) {
		this.previousMode = this.mode;
		this.mode = newMode;
		this.updateSoftKeyLabels();
	}

	/**
	 * Modes not listed keep the labels they had. Mode 7 needs nameInput to exist. An empty name
	 * offers only Back, a non-empty one offers Next and Delete.
	 */
	private void updateSoftKeyLabels() {
		switch (this.mode) {
		case 1:
			this.leftSoftLabel.setText(ResourceManager.getString("MENU_SELECT"));
			this.rightSoftLabel.setText(ResourceManager.getString("MENU_EXIT"));
			break;
		case 2:
			this.leftSoftLabel.setText(ResourceManager.getString("MENU_SELECT"));
			this.rightSoftLabel.setText(ResourceManager.getString("MENU_BACK"));
			break;
		case 3:
		case 4:
		case 5:
			this.leftSoftLabel.setText("");
			this.rightSoftLabel.setText(ResourceManager.getString("MENU_BACK"));
			break;
		case 7:
			if (this.nameInput.getText().equals("")) {
				this.leftSoftLabel.setText("");
				this.rightSoftLabel.setText(ResourceManager.getString("MENU_BACK"));
			} else {
				this.leftSoftLabel.setText(ResourceManager.getString("MENU_NEXT"));
				this.rightSoftLabel.setText(ResourceManager.getString("MENU_DELETE"));
			}
			break;
		case 8:
			this.leftSoftLabel.setText(ResourceManager.getString("MENU_SELECT"));
			this.rightSoftLabel.setText(ResourceManager.getString("MENU_BACK"));
			break;
		case 10:
			this.leftSoftLabel.setText(ResourceManager.getString("UP_DOWN_TO_CHANGE"));
			this.rightSoftLabel.setText(ResourceManager.getString("MENU_BACK"));
			break;
		case 11:
			this.leftSoftLabel.setText(ResourceManager.getString("MENU_SELECT"));
			this.rightSoftLabel.setText(ResourceManager.getString("MENU_BACK"));
			break;
		default:
			break;
		}

	}

	/**
	 * Puts the shared label back to bottom center, 3 px above the edge, outlined, in the layout
	 * colors. Prompts and loading change all of these.
	 */
	public final void resetMessageLabel() {
		this.messageLabel.setAnchor(Graphics.BOTTOM | Graphics.HCENTER);
		this.messageLabel.setOutlined(true);
		this.messageLabel.setPosition(this.screenWidth / 2, this.screenHeight - 3);
		this.messageLabel.setColor(textColor);
		this.messageLabel.outlineColor = outlineColor;
	}

	private void updateSpritePreview() {
		this.updateArrows();
		// Preview frames advance at most once per 100 ms, while updateArrows keeps the arrows
		// moving.
		if (this.previewSprite != null && System.currentTimeMillis() > this.nextAnimTime) {
			this.previewSprite.nextFrame();
			this.nextAnimTime = System.currentTimeMillis() + 100L;
		}

	}

	/**
	 * The menu gets characterCount blank rows so its selected index acts as the character choice.
	 * The index last confirmed is stored as LAST_CHAR and restored here.
	 */
	private void startCharacterSelect() {
		this.menu.clearItems();

		for (int i = 0; i < this.characterCount; ++i) {
			this.menu.addItem("               ");
		}

		int lastChar = ResourceManager.getInt("LAST_CHAR");
		this.menu.setSelectedIndex(lastChar);
		this.previewSprite = this.createCharSprite(lastChar);
		this.resetMessageLabel();
		this.layoutCharacterLabel(this.messageLabel);
		this.setMode(8);
	}

	private void paintPreview(Graphics g) {
		if (this.menuBackground != null) {
			g.drawImage(this.menuBackground, this.menuX, this.menuY, Graphics.TOP | Graphics.LEFT);
		}

		if (this.previewSprite != null) {
			this.previewSprite.paint(g);
		}

		this.paintArrows(g);
		this.messageLabel.paint(g);
		this.leftSoftLabel.paint(g);
		this.rightSoftLabel.paint(g);
	}

	/**
	 * Confirm saves the highlighted row as LAST_CHAR and opens difficulty choice. Back returns to
	 * name entry, dropping the preview. Moving the selection rebuilds the preview through
	 * createCharSprite for the new index.
	 */
	private void handleCharacterSelectKey(int action) {
		if (action == 317) {
			ResourceManager.saveRecord("LAST_CHAR", String.valueOf(this.menu.selectedIndex).getBytes());
			this.showDifficultyMenu();
		} else if (action == 318) {
			this.openNameInput();
			this.previewSprite = null;
			this.onNameReset();
		}

		switch (KeyMappingCanvas.mapNumericKey(action)) {
		case 323:
			this.menu.selectPrevious();
			this.previewSprite = this.createCharSprite(this.menu.selectedIndex);
			break;
		case 324:
			this.menu.selectNext();
			this.previewSprite = this.createCharSprite(this.menu.selectedIndex);
			break;
		case 325:
			ResourceManager.saveRecord("LAST_CHAR", String.valueOf(this.menu.selectedIndex).getBytes());
			this.showDifficultyMenu();
		}

	}

	/**
	 * The field is created once and kept until clearScreens, so returning here keeps the typed
	 * text. It holds at most 6 characters and starts with the string stored under LAST_NAME.
	 */
	private void openNameInput() {
		if (this.nameInput == null) {
			this.nameInput = new MultiTapTextField(80);
			this.nameInput.setColor(textColor);
			this.nameInput.outlineColor = outlineColor;
			this.nameInput.setFont(boldFont);
			this.nameInput.setMaxLength(6);
			this.nameInput.backspaceDeletes = false;
			this.nameInput.editable = true;
			this.nameInput.setOutlined(true);
			this.nameInput.setText(ResourceManager.getString("LAST_NAME"));
		}

		this.layoutNameInput(this.messageLabel, this.nameInput);
		this.setMode(7);
	}

	private void paintNameInput(Graphics g) {
		if (this.menuBackground != null) {
			g.drawImage(this.menuBackground, this.menuX, this.menuY, Graphics.TOP | Graphics.LEFT);
		}

		if (this.nameInput != null) {
			this.nameInput.paint(g);
		}

		if (this.messageLabel != null) {
			this.messageLabel.paint(g);
			this.leftSoftLabel.paint(g);
			this.rightSoftLabel.paint(g);
		}

	}

	/**
	 * Names made only of spaces are refused. Back on an empty field leaves for the main menu and
	 * refills the saved name for the next visit; otherwise Back deletes one character. Action 319
	 * deletes only when text is present. Any other action goes to the field, both raw and
	 * numerically mapped.
	 */
	private void handleNameInputKey(int action) {
		// key code 53 ('5') types a character rather than confirming
		if (action == 317 || (action != 53 && KeyMappingCanvas.mapNumericKey(action) == 325)) {
			if (this.nameInput.getText().trim().equals("")) {
				return;
			}

			ResourceManager.saveRecord("LAST_NAME", this.nameInput.getText().getBytes());
			this.startCharacterSelect();
			return;
		}

		if (action == 318) {
			if (this.nameInput.getText().equals("")) {
				this.showMainMenuItems();
				this.setMode(1);
				this.nameInput.setText(ResourceManager.getString("LAST_NAME"));
				return;
			}

			this.nameInput.deleteChar();
			if (this.nameInput.getText().equals("")) {
				this.leftSoftLabel.setText("");
				this.rightSoftLabel.setText(ResourceManager.getString("MENU_BACK"));
			}
		} else {
			if (action == 319) {
				if (!this.nameInput.getText().equals("")) {
					this.nameInput.deleteChar();
					if (this.nameInput.getText().equals("")) {
						this.leftSoftLabel.setText("");
						this.rightSoftLabel.setText(ResourceManager.getString("MENU_BACK"));
					}
				}

				return;
			}

			this.nameInput.handleKey(action, KeyMappingCanvas.mapNumericKey(action));
			if (!this.nameInput.getText().equals("")) {
				this.leftSoftLabel.setText(ResourceManager.getString("MENU_NEXT"));
				this.rightSoftLabel.setText(ResourceManager.getString("MENU_DELETE"));
				return;
			}
		}

	}

	/**
	 * Six items whose indices match activateMainItem cases 0 to 5. handleMainKey relies on Exit
	 * being index 5.
	 */
	private void showMainMenuItems() {
		this.menu.clearItems();
		this.menu.addItem(ResourceManager.getString("MENU_NEW_GAME"));
		this.menu.addItem(ResourceManager.getString("MENU_CONTINUE"));
		this.menu.addItem(ResourceManager.getString("MENU_INSTRUCTIONS"));
		this.menu.addItem(ResourceManager.getString("MENU_OPTIONS"));
		this.menu.addItem(ResourceManager.getString("MENU_CREDITS"));
		this.menu.addItem(ResourceManager.getString("MENU_EXIT"));
	}

	/**
	 * Continue fails when there is no saved data or onContinue throws; either way the error text
	 * is shown in message mode 4. A successful continue hands over through showPleaseWait.
	 */
	private void activateMainItem() {
		switch (this.menu.selectedIndex) {
		case 0:
			this.openNameInput();
			return;
		case 1:
			try {
				if (!this.hasContinueData()) {
					throw new RuntimeException();
				}

				this.onContinue();
				this.showPleaseWait();
			} catch (Exception e) {
				this.scrollText.setText(ResourceManager.getString("NO_CONTINUE_ERROR"));
				this.setMode(4);
			}

			return;
		case 2:
			String instructions = ResourceManager.getString("GAME_INSTRUCTIONS");
			this.scrollText.setText(instructions);
			this.setMode(5);
			return;
		case 3:
			this.showOptionsMenu();
			this.setMode(10);
			return;
		case 4:
			this.scrollText.setText(ResourceManager.getString("CREDITS"));
			this.setMode(3);
			return;
		case 5:
			// Exit takes two activations. The first opens the confirm prompt; the second runs
			// endGame and onDialogClosed.
			if (!this.confirmOpen) {
				this.openConfirm();
			} else {
				this.endGame();
				this.onDialogClosed();
			}

			return;
		case 6:
			if (!this.confirmOpen) {
				this.openConfirm();
			} else {
				this.endGame();
				this.onDialogClosed();
			}
		default:
		}
	}

	/**
	 * Back without a prompt selects Exit and activates it, which opens the prompt; Back with the
	 * prompt open closes it. Moving the selection, or any unmapped key, also closes the prompt.
	 * Activate keeps it open, so activating the still-selected item confirms it.
	 */
	private void handleMainKey(int action) {
		int numericAction = KeyMappingCanvas.mapNumericKey(action);
		if (action == 317) {
			this.activateMainItem();
		} else if (action == 318) {
			if (!this.confirmOpen) {
				this.menu.setSelectedIndex(5);
				this.activateMainItem();
			} else {
				this.closeConfirm();
			}
		} else {
			switch (numericAction) {
			case 323:
				this.menu.selectPrevious();
				break;
			case 324:
				this.menu.selectNext();
				break;
			case 325:
				this.activateMainItem();
				return;
			default:
				break;
			}

			this.closeConfirm();
		}
	}

	/**
	 * Restores the label and the soft labels for the current mode; does nothing when no prompt is
	 * open.
	 */
	private void closeConfirm() {
		if (this.confirmOpen) {
			this.resetMessageLabel();
			this.updateSoftKeyLabels();
			this.confirmOpen = false;
		}
	}

	/**
	 * The subclass places the prompt, and the soft labels change to Yes/No until closeConfirm.
	 */
	private void openConfirm() {
		this.confirmOpen = true;
		this.layoutConfirmLabel(this.messageLabel);
		this.messageLabel.setText(ResourceManager.getString("MENU_CONFIRM"));
		this.leftSoftLabel.setText(ResourceManager.getString("MENU_YES"));
		this.rightSoftLabel.setText(ResourceManager.getString("MENU_NO"));
	}

	/**
	 * Five items matching activatePauseItem cases 0 to 4.
	 */
	private void showPauseMenuItems() {
		this.menu.clearItems();
		this.menu.addItem(ResourceManager.getString("MENU_RETURN"));
		this.menu.addItem(ResourceManager.getString("MENU_INSTRUCTIONS"));
		this.menu.addItem(ResourceManager.getString("MENU_OPTIONS"));
		this.menu.addItem(ResourceManager.getString("MENU_QUIT"));
		this.menu.addItem(ResourceManager.getString("MENU_EXIT"));
	}

	/**
	 * Unlike the main menu, Back with no prompt open resumes the game through showPleaseWait.
	 */
	private void handlePauseKey(int action) {
		int numericAction = KeyMappingCanvas.mapNumericKey(action);
		if (action == 317) {
			this.activatePauseItem();
		} else if (action == 318) {
			if (!this.confirmOpen) {
				this.showPleaseWait();
			} else {
				this.closeConfirm();
			}
		} else {
			switch (numericAction) {
			case 323:
				this.menu.selectPrevious();
				break;
			case 324:
				this.menu.selectNext();
				break;
			case 325:
				this.activatePauseItem();
				return;
			default:
				break;
			}

			this.closeConfirm();
		}
	}

	/**
	 * Quit, once confirmed, ends the game and goes back to the main menu without leaving. Exit,
	 * once confirmed, ends the game and then calls onDialogClosed.
	 */
	private void activatePauseItem() {
		switch (this.menu.selectedIndex) {
		case 0:
			this.showPleaseWait();
			return;
		case 1:
			String instructions = ResourceManager.getString("GAME_INSTRUCTIONS");
			this.scrollText.setText(instructions);
			this.setMode(5);
			return;
		case 2:
			this.showOptionsMenu();
			this.setMode(10);
			return;
		case 3:
			if (!this.confirmOpen) {
				this.openConfirm();
			} else {
				this.endGame();
				this.showMainMenuItems();
				this.setMode(1);
				this.closeConfirm();
			}

			return;
		case 4:
			if (!this.confirmOpen) {
				this.openConfirm();
			} else {
				this.endGame();
				this.onDialogClosed();
			}
		default:
		}
	}

	/**
	 * Builds the sound row then the language row, storing each position for activateOptionItem.
	 */
	private void showOptionsMenu() {
		this.menu.clearItems();
		this.loadSoundOption();
		this.loadLanguageOption();
	}

	/**
	 * Back rebuilds the menu that opened options: pause menu with Options (index 2) selected when
	 * previousMode is 2, otherwise the main menu with index 3 selected. Scroll keys and activate
	 * both toggle the highlighted option.
	 */
	private void handleOptionsKey(int action) {
		int numericAction = KeyMappingCanvas.mapNumericKey(action);
		if (action == 317) {
			this.activateOptionItem();
		} else if (action == 318) {
			switch (this.previousMode) {
			case 2:
				this.showPauseMenuItems();
				this.setMode(2);
				this.menu.setSelectedIndex(2);
				return;
			default:
				this.showMainMenuItems();
				this.setMode(this.previousMode);
				this.menu.setSelectedIndex(3);
			}

		} else {
			switch (numericAction) {
			case 321:
			case 322:
			case 325:
				this.activateOptionItem();
				return;
			case 323:
				this.menu.selectPrevious();
				break;
			case 324:
				this.menu.selectNext();
			}

			this.closeConfirm();
		}
	}

	private void activateOptionItem() {
		int selectedIndex;
		if ((selectedIndex = this.menu.selectedIndex) == this.soundOptionIndex) {
			this.toggleSound();
		} else if (selectedIndex == this.languageOptionIndex) {
			this.toggleLanguage();
		}

	}

	/**
	 * SOUND text that is not a number is handled like any nonzero value: sound off. The row label
	 * and the sound state are set together.
	 */
	private void loadSoundOption() {
		String soundText = null;

		try {
			switch (Integer.parseInt(ResourceManager.getString("SOUND"))) {
			case 0:
				soundText = ResourceManager.getString("MENU_SOUND0");
				ResourceManager.setSoundEnabled(true);
				break;
			default:
				soundText = ResourceManager.getString("MENU_SOUND1");
				ResourceManager.setSoundEnabled(false);
			}
		} catch (Exception e) {
			soundText = ResourceManager.getString("MENU_SOUND1");
			ResourceManager.setSoundEnabled(false);
		}

		this.soundOptionIndex = this.menu.addItem(soundText);
	}

	/**
	 * Stores "0" for on and "1" for off, the encoding loadSettings and loadSoundOption read. The
	 * row text is replaced in place.
	 */
	private void toggleSound() {
		if (!ResourceManager.isSoundEnabled()) {
			ResourceManager.setSoundEnabled(true);
			ResourceManager.playSoundAt("theme", 10, -1);
			ResourceManager.saveRecord("SOUND", "0".getBytes());
			this.menu.setItem(this.menu.selectedIndex, ResourceManager.getString("MENU_SOUND0"));
		} else {
			ResourceManager.stopSounds();
			ResourceManager.setSoundEnabled(false);
			ResourceManager.saveRecord("SOUND", "1".getBytes());
			this.menu.setItem(this.menu.selectedIndex, ResourceManager.getString("MENU_SOUND1"));
		}

	}

	/**
	 * The selection always starts on the first entry; the stored DIFFICULTY value only refreshes
	 * the difficulty field. Non-numeric stored text throws from parseInt, and the calling key
	 * handler drops the exception.
	 */
	private void showDifficultyMenu() {
		this.menu.clearItems();

		for (int i = 0; i < difficultyCount; ++i) {
			this.menu.addItem(ResourceManager.getString("MENU_DIFF" + Integer.toString(i)));
		}

		this.difficulty = Integer.parseInt(ResourceManager.getString("DIFFICULTY"));
		this.menu.setSelectedIndex(0);
		this.resetMessageLabel();
		this.setMode(11);
	}

	/**
	 * The chosen row index becomes the difficulty, is stored, and is reported through
	 * onDifficultyChosen before play starts through showPleaseWait. Back returns to character
	 * select.
	 */
	private void handleDifficultyKey(int action) {
		if (action == 317) {
			this.difficulty = this.menu.selectedIndex;
			ResourceManager.saveRecord("DIFFICULTY", String.valueOf(this.difficulty).getBytes());
			this.onDifficultyChosen();
			this.showPleaseWait();
		} else {
			if (action == 318) {
				this.startCharacterSelect();
				return;
			}

			switch (KeyMappingCanvas.mapNumericKey(action)) {
			case 323:
				this.menu.selectPrevious();
				return;
			case 324:
				this.menu.selectNext();
				return;
			case 325:
				break;
			default:
				return;
			}

			this.difficulty = this.menu.selectedIndex;
			ResourceManager.saveRecord("DIFFICULTY", String.valueOf(this.difficulty).getBytes());
			this.onDifficultyChosen();
			this.showPleaseWait();
		}

	}

	/**
	 * Language alternates 0, 1, 0: 0 selects prefix 'E' and 1 selects 'F'. Rebuilding the options
	 * menu reloads its text in the new language. Labels are refreshed without setMode, so
	 * previousMode still points to the screen that opened options.
	 */
	private void toggleLanguage() {
		this.language = (this.language + 1) % 2;
		ResourceManager.saveRecord("LANGUAGE", String.valueOf(this.language).getBytes());
		if (this.language == 0) {
			ResourceManager.setLanguagePrefix('E');
		} else {
			ResourceManager.setLanguagePrefix('F');
		}

		this.showOptionsMenu();
		this.menu.setSelectedIndex(this.languageOptionIndex);
		this.updateSoftKeyLabels();
	}

	/**
	 * If the lookup throws under the current prefix, the prefix is switched to 'E' and the lookup
	 * is repeated.
	 */
	private void loadLanguageOption() {
		String languageText = null;

		try {
			languageText = ResourceManager.getString("MENU_LANGUAGE");
		} catch (Exception e) {
			ResourceManager.setLanguagePrefix('E');
			languageText = ResourceManager.getString("MENU_LANGUAGE");
		}

		this.languageOptionIndex = this.menu.addItem(languageText);
	}

	/**
	 * Called when the player backs out of character select into name entry.
	 */
	public abstract void onNameReset();

	/**
	 * Returns the preview for a character index, which is the selected row of the blank character
	 * menu.
	 */
	public abstract Sprite createCharSprite(int charIndex);

	/**
	 * Called by showPleaseWait after the wait frame is painted and before mode 9 begins.
	 */
	public abstract void onLoadingStarted();

	public abstract void onDifficultyChosen();

	/**
	 * Decides whether enterStart shows the pause menu or the main menu.
	 */
	public abstract boolean hasGameInProgress();

	public abstract void onContinue();

	/**
	 * Checked before Continue runs and to preselect Continue; an exception here also shows the
	 * no-continue message.
	 */
	public abstract boolean hasContinueData();

	/**
	 * Called when Quit or Exit is confirmed.
	 */
	public abstract void endGame();

	/**
	 * Draws mode 9 after paint has cleared the canvas and set the viewport.
	 */
	public abstract void paintCustom(Graphics g);

	public abstract void handleCustomKey(int action);

	public abstract void handleCustomKeyReleased(int action);

	/**
	 * Called from hideNotify after sounds stop and before waiting for the game thread.
	 */
	public abstract void saveGame();

	/**
	 * Called on every loop pass in mode 9 with the time that pass started.
	 */
	public abstract void onTick(long now);

	/**
	 * Called after endGame when Exit is confirmed from either menu.
	 */
	public abstract void onDialogClosed();

	/**
	 * Each layout hook receives freshly created or reused widgets and must position them; the base
	 * class sets only colors, fonts and text.
	 */
	public abstract void layoutNameInput(Entity nameLabel, MultiTapTextField nameInput);

	public abstract void layoutMenu(SelectionArea menu);

	public abstract void layoutMessageBox(TextScrollArea text, Entity box);

	public abstract void layoutConfirmLabel(Entity label);

	public abstract void layoutCharacterLabel(Entity label);
	
}
