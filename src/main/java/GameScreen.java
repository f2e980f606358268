/*
 * Runs the in-game screen of a menu-driven canvas: it lays out the menu widgets, builds a Scene of
 * entity groups for one run, and drives that run as a state machine. onLoadingStarted picks
 * MODE_BUILD or MODE_RESUME, onTick runs the matching step, and buildScene or resumeGame moves
 * play to MODE_INTRO, where intro text, then a level banner, then live play are shown in turn. The
 * public onHit, loseLife, onGoalGained and gainLife update counters and HUD labels and then call
 * checkProgress, which advances the level, restarts it or switches to MODE_OUTRO. Progress
 * persists under FFGameData through writeState and readState, which must keep the same field
 * order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends MenuGameCanvas {

    private Sprite character;
    /**
     * Current mode, read by onTick, paintCustom and the key handlers; MODE_BUILD and MODE_RESUME
     * are one-shot steps that each end by setting MODE_INTRO.
     */
    private int state = MODE_INTRO;
    /**
     * True from the end of buildScene until endGame; onLoadingStarted uses it to choose between
     * rebuilding and resuming the scene, and saveGame writes nothing while it is false.
     */
    private boolean playing = false;
    private Scene world;
    private EntityGroup introGroup;
    private EntityGroup levelGroup;
    private EntityGroup coverGroup;
    private EntityGroup gameGroup;
    private TextScrollArea introText;
    private Entity levelLabel;
    private Entity countLabel;
    private Entity goalLabel;
    private Entity quotaLabel;
    private Player player;
    private Ninja ninja;
    public Entity statusLabel;
    private String name;
    /**
     * Per-level limits set by applyDifficulty; reaching hitLimit costs a life and reaching
     * goalLimit ends the level.
     */
    private int hitLimit;
    private int goalLimit;
    /**
     * Character number counted from 1 while in memory but stored from 0; buildScene picks the
     * banner colours by it and Player receives it.
     */
    private int lastChar;
    /**
     * Lives left; the game is over only once this drops below zero, so 0 still allows one more
     * try.
     */
    private int lives;
    private int goalCount;
    private int hitCount;
    /**
     * Set by onDifficultyChosen and cleared by onContinue; buildScene shows the intro text only
     * when it is true.
     */
    private boolean newGame;
    /**
     * Set only when the third level is won.
     */
    private boolean finished;
    private final static Font bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private final static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private final static int fontHeight = smallFont.getHeight();

    /**
     * Start time in milliseconds of the current banner display; the intro and outro updates hide
     * the banner once tick is more than 2000 past it.
     */
    private long stateTime;
    private int difficulty;
    private int level;

    /**
     * Values for state; MODE_INTRO also covers live play once the intro text and banner have been
     * hidden.
     */
    private final static int MODE_INTRO = 10;
    private final static int MODE_RESUME = 11;
    private final static int MODE_OUTRO = 12;
    private final static int MODE_BUILD = 9;

    private static final int WHITE = 0xFFFFFF;
    private static final int BLACK = 0x000000;

    /**
     * Registers two timed images with swapped colours and sets the resource list, data file,
     * character count and load total on the base canvas before the 176 by 208 layout is
     * initialised.
     */
    public GameScreen() {
        this.addImage("/l1", WHITE, BLACK, 2000);
        this.addImage("/l2", BLACK, WHITE, 2000);

        // resources
        imageResourceList = "/rs";
        dataFile = "/r";
        characterCount = 3;

        setFullScreenMode(true);

        loadTotal = 25;

        new Entity("", WHITE, MenuGameCanvas.boldFont, true);
        initLayout(176, 208, WHITE, BLACK);

        setMessageBox(166, 142, 0x33FEE307);
    }

    /**
     * setText runs before the field's x is computed, so the field is placed 5 pixels right of the
     * prompt's new width on the same row.
     */
    public final void layoutNameInput(Entity nameLabel, MultiTapTextField nameTf) {
        int x = 20;
        int y = 167;
        nameLabel.setAnchoredPosition(x, y, Graphics.TOP | Graphics.LEFT);
        nameLabel.setText(ResourceManager.getString("MENU_ENTER_NAME"));
        nameTf.setAnchoredPosition(nameLabel.x + nameLabel.width + 5, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * x 88 is half the 176-pixel layout width, so the menu is centred; layoutConfirmLabel uses the
     * same spot.
     */
    public final void layoutMenu(SelectionArea menu) {
        menu.setAnchoredPosition(88, 165, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * The text sits 5 pixels right of and below the background's top-left corner.
     */
    public final void layoutMessageBox(TextScrollArea tf, Entity bg) {
        bg.setPosition(0, 25);
        tf.setPosition(5, 30);
    }

    public final void layoutConfirmLabel(Entity label) {
        label.setAnchoredPosition(88, 165, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Needs createCharSprite to have run first, since the label is placed 20 pixels above the
     * character sprite's centre.
     */
    public final void layoutCharacterLabel(Entity label) {
        label.setPosition(character.x + character.width / 2, character.y - 20);
        label.setText(ResourceManager.getString("SELECT_CHAR"));
    }

    /**
     * Reuses the one character sprite, swapping its sheet on later calls; index 0 loads the sheet
     * KungFu1. The three-frame sequence restarts at frame 0 on every call.
     */
    public final Sprite createCharSprite(int charIndex) {
        final int[] sequence = {0, 1, 2};
        String s = "KungFu" + Integer.toString(charIndex + 1);
        try {

            if (character == null) {
                character = new Sprite(s);
            } else {
                character.setSheet(s);
            }
            character.frameIndex = 0;
            character.setFrameSequence(sequence);

        } catch (Exception ex) {
            System.out.println("cannot load: " + s);
        }
        // Anchored by its bottom centre, so sheets of different heights stand on the same line at
        // y 175.
        character.setAnchoredPosition(88, 175, Graphics.HCENTER | Graphics.BOTTOM);

        return character;
    }

    public final void onNameReset() {
        // Dropping the sprite makes the next createCharSprite build a fresh Sprite instead of
        // reusing this one.
        character = null;
    }

    /**
     * Starts a new game from the stored menu choices: 3 lives on level 1 with empty counters, then
     * the level 1 limits for the chosen difficulty. playing is cleared so onLoadingStarted will
     * build a new scene.
     */
    public final void onDifficultyChosen() {
        name = ResourceManager.getString("LAST_NAME");
        lastChar = ResourceManager.getInt("LAST_CHAR");
        // writeState subtracts the 1 again, so saves keep the 0-based value.
        lastChar++; // indices start from 0	
        difficulty = ResourceManager.getInt("DIFFICULTY");

        lives = 3;
        level = 1;
        goalCount = 0;
        hitCount = 0;		

        applyDifficulty(level);

        this.clearScreens();

        newGame = true;
        finished = false;
        playing = false;
    }

    /**
     * The limits are not part of the saved data, so applyDifficulty recomputes them for the
     * restored level and difficulty.
     */
    public final void onContinue() {
        this.clearScreens();
        ResourceManager.loadState("FFGameData", this);
        applyDifficulty(level);
        newGame = false;
        finished = false;
        playing = false;
    }

    /**
     * Difficulty 0 gives the loosest hit limits, 1 tighter and any other value the tightest, while
     * the goal limit is 15, 20 and 25 for levels 1 to 3 in all three. For example difficulty 1 on
     * level 2 gives hitLimit 5 and goalLimit 20. A level outside 1 to 3 leaves both limits
     * unchanged.
     */
    private void applyDifficulty(int levelNumber) {
        if (difficulty == 0) {
            switch (levelNumber) {
                case 1:
                    hitLimit = 5;
                    goalLimit = 15;
                    break;
                case 2:
                    hitLimit = 7;
                    goalLimit = 20;

                    break;
                case 3:
                    hitLimit = 10;
                    goalLimit = 25;
                    break;
            }
        } else if (difficulty == 1) {
            switch (levelNumber) {
                case 1:
                    hitLimit = 3;
                    goalLimit = 15;
                    break;
                case 2:
                    hitLimit = 5;
                    goalLimit = 20;

                    break;
                case 3:
                    hitLimit = 7;
                    goalLimit = 25;
                    break;
            }
        } else {
            switch (levelNumber) {
                case 1:
                    hitLimit = 2;
                    goalLimit = 15;
                    break;
                case 2:
                    hitLimit = 3;
                    goalLimit = 20;

                    break;
                case 3:
                    hitLimit = 5;
                    goalLimit = 25;
                    break;
            }
        }
    }

    /**
     * A stored value of "-" marks that no saved game exists; any other string counts as
     * continuable data.
     */
    public final boolean hasContinueData() {
        final String s = ResourceManager.getString("FFGameData");
        if (s.equals("-")) {
            return false;
        } else {
            return true;
        }
    }

    public final boolean hasGameInProgress() {
        return playing;
    }

    /**
     * The scene is rebuilt only when no game is running; otherwise the existing scene is resumed.
     */
    public final void onLoadingStarted() {
        if (playing == false) {
            state = MODE_BUILD;
        } else {
            state = MODE_RESUME;
        }
    }

    /**
     * Runs one step for the current mode; an exception from any step is discarded so the tick loop
     * keeps going.
     */
    public final void onTick(long tick) {
        try {
            switch (state) {
                case MODE_BUILD:
                    buildScene();
                    break;
                case MODE_INTRO:
                    updateIntro(tick);
                    break;
                case MODE_RESUME:
                    this.resumeGame();
                    break;
                case MODE_OUTRO:
                    updateGameOver(tick);
                    break;
            }

        } catch (Exception ex) {

        }
    }

    /**
     * Builds the Scene for the current level and character, adds the intro, banner, play and HUD
     * groups plus the ninja, player and top background, then resumes rendering and moves to
     * MODE_INTRO. A RuntimeException is printed and leaves playing false and state at MODE_BUILD,
     * so the next tick runs the build again.
     */
    private void buildScene() {
        try {
            ResourceManager.stopSounds();

            // The scene matches the 176 by 208 layout, so the 88 and 104 used below are its
            // horizontal and vertical centres.
            world = new Scene(12, 176, 208);
            world.setDimensions(176, 208);
            world.initGroups(4);

            introGroup = world.createGroup(3);
            {
                introText = new TextScrollArea(100, 140);
                introText.setColor(0xC93620);
                introText.setFont(smallFont);
                introText.setAutoScrollDelay(100);
                // The trailing blank lines extend the scroll past the last line of text.
                introText.setText(name + ResourceManager.getString("GAME_INTRO") + "\n\n\n\n\n\n");
                introText.setPosition(38, 50);

                Entity instr = new Entity("Press FIRE to skip", BLACK, smallFont, false);
                // Centred on x 88 by subtracting half the text's pixel width, since the anchor is
                // LEFT.
                instr.setAnchoredPosition(88 - smallFont.stringWidth("Press FIRE to skip") / 2, 206,
                        Graphics.BOTTOM | Graphics.LEFT);

                introGroup.add(introText);
                introGroup.add(instr);

                Entity bgImage = new Entity("scrollBG");
                bgImage.setAnchoredPosition(0, 0, Graphics.TOP | Graphics.LEFT);
                introGroup.add(bgImage);
            }

            int backgroundColorNinja;
            int textColorNinja;

            // Banner colours follow the 1-based character number: 1 is blue with white text, 2
            // yellow with black, anything else pink with blue text.
            if (lastChar == 1) {
                backgroundColorNinja = 0x0000FF;
                textColorNinja = WHITE;
            } else if (lastChar == 2) {
                backgroundColorNinja = 0xFFFF00;
                textColorNinja = BLACK;
            } else {
                backgroundColorNinja = 0xFF4DD4;
                textColorNinja = 0x3374FF;
            }
           
            // The banner strip spans the full 176-pixel width and is vertically centred on y 104.
            Entity levelBack = new Entity(64, 176, 75, backgroundColorNinja);
            levelBack.setAnchoredPosition(0, 104, Graphics.VCENTER | Graphics.LEFT);
            levelLabel = new Entity("Level " + Integer.toString(level), textColorNinja, bigFont, false);
            levelLabel.setAnchoredPosition(88 - bigFont.stringWidth("Level 1") / 2, 104 - bigFont.getHeight() / 2,
                    Graphics.TOP | Graphics.LEFT);

            levelGroup = world.createGroup(2);
            levelGroup.add(levelLabel);
            levelGroup.add(levelBack);

            Entity topBg = new Entity("BG1");
            topBg.setAnchoredPosition(0, 0, Graphics.TOP | Graphics.LEFT);

            countLabel = new Entity(name + " x" + Integer.toString(lives), WHITE, smallFont, false);
            // Public so other classes can write to it; checkProgress resets it to a single space
            // on every level change or retry.
            statusLabel = new Entity(" ", 0xFABD19, smallFont, false);

            countLabel.setAnchoredPosition(2, 2, Graphics.TOP | Graphics.LEFT);
            // Placed 9 pixels below the lives label's height, forming a second HUD row.
            statusLabel.setAnchoredPosition(2, countLabel.height + 9, Graphics.TOP | Graphics.LEFT);

            Sprite potImage = new Sprite("pot");
            potImage.frameIndex = 0;
            potImage.setAnchoredPosition(105, 3, Graphics.TOP | Graphics.LEFT);
            Sprite potImage2 = new Sprite("pot");
            potImage2.frameIndex = 1;
            // The two pot icons use frames 0 and 1 of one sheet, one per HUD row: the first row
            // pairs with the goal count, the second with the hit count.
            potImage2.setAnchoredPosition(105, 6 + fontHeight, Graphics.TOP | Graphics.LEFT);

            goalLabel = new Entity(Integer.toString(goalCount) + "/" + Integer.toString(goalLimit), WHITE, smallFont,
                    false);
            // Counters start right of the icons at twice a pot frame's width and read count/limit,
            // e.g. 0/15 on level 1.
            goalLabel.setAnchoredPosition(105 + potImage.width * 2, 3, Graphics.TOP | Graphics.LEFT);

            quotaLabel = new Entity(Integer.toString(hitCount) + "/" + Integer.toString(hitLimit), WHITE, smallFont,
                    false);
            quotaLabel.setAnchoredPosition(105 + potImage.width * 2, 6 + fontHeight,
                    Graphics.TOP | Graphics.LEFT);

            gameGroup = world.createGroup(20);
            gameGroup.enabled = true;

            // The ninja also gets gameGroup, which checkProgress empties on every level change and
            // which updateIntro tests against the player.
            player = new Player(this, lastChar);

            ninja = new Ninja(this, difficulty, level, gameGroup);
            coverGroup = world.createGroup(5);
            coverGroup.add(statusLabel);
            coverGroup.add(countLabel);
            coverGroup.add(potImage);
            coverGroup.add(potImage2);
            coverGroup.add(quotaLabel);
            coverGroup.add(goalLabel);

            coverGroup.enabled = false;

            world.add(introGroup);
            world.add(levelGroup);
            world.add(gameGroup);
            world.add(ninja);
            world.add(coverGroup);
            world.add(player);
            world.add(topBg);

            // A continued game skips the intro text; stateTime is set so the 2000 ms banner timer
            // counts from the build.
            if (newGame) {
                introGroup.visible = true;
            } else {
                introGroup.visible = false;
                stateTime = System.currentTimeMillis();
            }
            System.gc();

            this.resumeRendering();
                        
            playing = true;
            state = MODE_INTRO;
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keeps the existing scene and counters; only the screens are cleared and rendering resumed
     * before play continues in MODE_INTRO.
     */
    private void resumeGame() {

        this.clearScreens();
        state = MODE_INTRO;
        this.resumeRendering();
    }

    /**
     * Shows three phases in order, each gated by visibility: intro text until it has scrolled to
     * its end, then the level banner for 2000 ms, then live play. Only live play updates the world
     * and checks the play group against the player, so the world stays frozen while the intro or
     * banner shows.
     */
    private void updateIntro(long tick) {
        try {
            if (introGroup.visible) {
                if (introText.overflowing) {
                    introText.tick(System.currentTimeMillis());
                }
                if (introText.isAtEnd()) {
                    introGroup.visible = false;
                    levelGroup.visible = true;
                    stateTime = System.currentTimeMillis();
                }
                return;
            }
            if (levelGroup.visible) {
                // For example with stateTime 10000 the banner hides on the first tick above 12000.
                if (tick - stateTime > 2000) {
                    levelGroup.visible = false;
                }
                return;
            }

            try {
                world.update(System.currentTimeMillis());

                // Collision checks run only when the play group holds entries.
                if (gameGroup.count > 0) {
                    gameGroup.checkCollisions(player);
                }

            } catch (Exception ex) {

            }
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }

    /**
     * Reverses the intro order: the result banner shows for 2000 ms, then the ending or game-over
     * text scrolls, and when it reaches its end the game is ended and resetToMainMenu is called.
     */
    private void updateGameOver(long tick) {
        if (levelGroup.visible) {
            if (tick - stateTime > 2000) {
                levelGroup.visible = false;
                introGroup.visible = true;
            }
            return;
        } else if (introGroup.visible) {
            if (introText.overflowing) {
                introText.tick(System.currentTimeMillis());
            }
            if (introText.isAtEnd()) {
                introGroup.visible = false;
                this.endGame();
                this.resetToMainMenu();
                return;
            }
        }

    }

    /**
     * Each event updates its counter and HUD label first, then checkProgress decides whether the
     * level ends, restarts or the game is over.
     */
    public final void onHit() {
        hitCount++;
        quotaLabel.setText(Integer.toString(hitCount) + "/" + Integer.toString(hitLimit));
        checkProgress();
    }

    public final void loseLife() {
        lives--;
        // The label never shows a negative count; the drop below zero is left for checkProgress to
        // turn into game over.
        if (lives >= 0) {
            countLabel.setText(name + " x" + Integer.toString(lives));
        }
        checkProgress();
    }

    public final void onGoalGained() {
        goalCount++;
        goalLabel.setText(Integer.toString(goalCount) + "/" + Integer.toString(goalLimit));
        checkProgress();
    }

    public final void gainLife() {
        lives++;
        countLabel.setText(name + " x" + Integer.toString(lives));
        checkProgress();
    }

    /**
     * Runs three checks in sequence, so one call can trigger more than one: goal limit reached,
     * hit limit reached, then lives below zero. The goal branch zeroes both counters, so the hit
     * branch then fires only with a zero limit; the hit branch takes a life and can lead straight
     * into game over. For example with 0 lives, hitting the limit drops lives to -1, the label
     * stays at x0 and the game-over text is set.
     */
    private void checkProgress() {
        // update level
        if (goalCount >= goalLimit) {
            // Levels 1 and 2 advance; reaching the goal on level 3 wins the game instead.
            if (level < 3) {
                hitCount = 0;
                goalCount = 0;
                level++;
                Player.resetSpeed();
                statusLabel.setText(" ");
                applyDifficulty(level);
                ninja.reset(level);
                // Each cleared level also awards one life, added before display: lives 2 becomes 3
                // and the label reads the name with x3.
                countLabel.setText(name + " x" + Integer.toString(++lives));
                quotaLabel.setText(Integer.toString(hitCount) + "/" + Integer.toString(hitLimit));
                goalLabel.setText(Integer.toString(goalCount) + "/" + Integer.toString(goalLimit));

                levelLabel.setText("Level " + Integer.toString(level));
                // Re-centred on x 88 from the width of the new text.
                levelLabel.setAnchoredPosition(88
                        - bigFont.stringWidth("Level " + Integer.toString(level)) / 2, (104) - bigFont.getHeight()
                        / 2, Graphics.TOP | Graphics.LEFT);
                levelGroup.visible = true;

                stateTime = System.currentTimeMillis();
                // After the increment level is at most 3 here, so only the lives check can skip
                // this save; saveGame also writes only while playing.
                if (lives >= 0 && level < 4) {
                    this.saveGame();
                }

            } else {
                levelLabel.setText("GREAT!");
                statusLabel.setText(" ");
                hitCount = 0;
                goalCount = 0;

                // This ending text is scrolled by updateGameOver after the GREAT! banner has
                // shown.
                final String s = name + ResourceManager.getString("GAME_ENDING") + name + "\n\n\n\n\n\n";
                introText.setText(s);

                finished = true;
                state = MODE_OUTRO;
                levelLabel.setAnchoredPosition(88 - bigFont.stringWidth("GREAT!") / 2,
                        (104) - bigFont.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                levelGroup.visible = true;
                stateTime = System.currentTimeMillis();
            }
            // Empties the play group of entities left from the finished level; an exception from
            // clear is ignored.
            try {
                gameGroup.clear();
            } catch (Exception ex) {
            }

        }

        // Reaching the hit limit restarts the current level: the ninja is reset for the same
        // level, one life is taken and both counters go back to zero under an Again! banner.
        if (hitCount >= hitLimit) {

          
            ninja.reset(level);
            lives--;
            Player.resetSpeed();
            statusLabel.setText(" ");
            if (lives >= 0) {
                countLabel.setText(name + " x" + Integer.toString(lives));
            }
            hitCount = 0;
            quotaLabel.setText(Integer.toString(hitCount) + "/" + Integer.toString(hitLimit));
            goalCount = 0;
            goalLabel.setText(Integer.toString(goalCount) + "/" + Integer.toString(goalLimit));

            levelLabel.setText("Again!");
            levelLabel.setAnchoredPosition(88 - bigFont.stringWidth("Again!") / 2,
                    (104) - bigFont.getHeight() / 2, Graphics.TOP | Graphics.LEFT);

            try {
                gameGroup.clear();
            } catch (Exception ex) {
            }

            levelGroup.visible = true;
            stateTime = System.currentTimeMillis();
        }
        // Game over swaps in the game-over message and switches to MODE_OUTRO; finished is
        // cleared, and since lives is negative endGame will not save either.
        if (lives < 0) {//display game over

            final String s = name + ResourceManager.getString("GAME_OVER") + "\n\n\n\n\n\n";
            introText.setText(s);

            state = MODE_OUTRO;
            levelLabel.setText("Game Over");
            levelLabel.setAnchoredPosition(88 - bigFont.stringWidth("Game Over") / 2,
                    (104) - bigFont.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            finished = false;
            try {
                gameGroup.clear();
            } catch (Exception ex) {
            }
            levelGroup.visible = true;
            stateTime = System.currentTimeMillis();
        }
    }

    /**
     * Only MODE_INTRO and MODE_OUTRO paint the scene; during MODE_BUILD and MODE_RESUME this adds
     * nothing to the frame.
     */
    public final void paintCustom(Graphics g) {
        switch (state) {
            case MODE_INTRO:
                paintIntro(g);
                break;
            case MODE_OUTRO:
                paintGameOver(g);
                break;
        }

    }

    private void paintIntro(Graphics g) {
        world.paint(g, 0, 0);
    }

    private void paintGameOver(Graphics g) {
        world.paint(g, 0, 0);
    }

    /**
     * Keys reach handlers only in MODE_INTRO and MODE_OUTRO; other modes drop them.
     */
    public final void handleCustomKey(int keyCode) {
        switch (state) {
            case MODE_INTRO:
                handleGameKey(keyCode);
                break;
            case MODE_OUTRO:
                handleGameOverKey(keyCode);
                break;
        }
    }

    private void handleGameKey(int keyCode) {
        // While the intro text shows, NUM5 or key code 325 skips straight to the level banner and
        // starts its 2000 ms timer; other keys are ignored.
        if (introGroup.visible) {
            switch (keyCode) {
                case Canvas.KEY_NUM5:
                case 325:
                    introGroup.visible = false;
                    levelGroup.visible = true;
                    stateTime = System.currentTimeMillis();
                    break;
            }
        } else {

            // This branch also runs while the level banner shows, so keys pressed then already
            // reach the player.
            switch (keyCode) {
                // Code 317 opens the pause list. Every other key goes to the player.
                case 317:
                    this.showPauseMenu();

                    return;
                default:
                    player.keyPressed(keyCode);
                    return;

            }
        }
    }

    /**
     * Only the scrolling outro text can be skipped, with the same keys that skip the intro; keys
     * while the result banner shows are ignored.
     */
    private void handleGameOverKey(int keyCode) {
        if (introGroup.visible) {
            if (keyCode == 325 || keyCode == Canvas.KEY_NUM5) {
                introGroup.visible = false;
                this.endGame();
                this.resetToMainMenu();
            }
        }
    }

    public final void handleCustomKeyReleased(int keyCode) {
        switch (state) {
            case MODE_INTRO:
                handleKeyReleased(keyCode);
                break;
        }
    }

    /**
     * Releases reach the player only while a game is running.
     */
    private void handleKeyReleased(int keyCode) {
        if (playing) {
            player.keyReleased(keyCode);
        }
    }

    /**
     * Saves only while lives remain and the game was not won, so a lost or won game leaves the
     * earlier save in place. playing then becomes false, so the next loading rebuilds the scene.
     */
    public final void endGame() {
        if (lives >= 0 && finished == false) {
            this.saveGame();
        }

        System.gc();
        playing = false;

    }

    /**
     * Writes nothing unless a game is running; endGame calls this before it clears playing.
     */
    public final void saveGame() {
        if (playing) {
            ResourceManager.saveState("FFGameData", this);
        }
    }

    /**
     * Writes name, 0-based character, difficulty, level, lives, hit count and goal count;
     * readState must read them in this order.
     */
    public final void writeState(DataOutputStream out) throws IOException {
        out.writeUTF(name);
        out.writeInt(lastChar - 1);
        out.writeInt(difficulty);
        out.writeInt(level);
        out.writeInt(lives);
        out.writeInt(hitCount);
        out.writeInt(goalCount);

    }

    public final void readState(DataInputStream in) throws IOException {
        name = in.readUTF();
        lastChar = in.readInt();
        // Converts the stored 0-based character back to the 1-based value used in memory, e.g.
        // stored 2 becomes 3, which picks the pink banner.
        lastChar++;
        difficulty = in.readInt();
        level = in.readInt();
        lives = in.readInt();
        hitCount = in.readInt();
        goalCount = in.readInt();
    }

    public final void onDialogClosed() {
        GameMidlet.exitApp();
    }
}
