/*
 * Runs one playable level of a row-crossing game on a J2ME canvas, where the player hops tile by
 * tile through rows that each hold a Hazard. loadStage reads the stage data into the hazards
 * array, row 0 at the bottom, and decides the stage kind held in levelType. handleInput advances
 * the game once per tick: pickups, keys and power-up timers first, then the player's move in
 * updateState, then the rows, and then resolveHazard turns the row's hit code into a blocked move,
 * a lost life, a goal or a pickup. drawBackground paints the wave background, the rows from back
 * to front, pickups, sparks, the player and the effects. Horizontal positions of the player,
 * letters and keys are kept in eighths of a pixel and shifted right by 3 when drawn, while
 * vertical positions are plain pixels. The loadImages steps must run before the first tick, and
 * setupLevel puts the player back at the start after every loss or delivery.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameLevelScreen extends GameScreen {
    /**
     * One price per item slot. The seven entries line up with the seven icons built in loadImages
     * step 4, with getSlotCount and with the item numbers 0 to 6 handled by useItem.
     */
    private static final int[] PRICES = { 1, 1, 1, 1, 1, 1, 1 };
    /**
     * Letters of the word to collect. A letter's index is also its slot in the letters flag array,
     * and spawnLetter fetches each letter's image using the letter itself as the image name.
     */
    private static final char[] LETTERS = { 'C', 'R', 'E', 'D', 'I', 'T' };
    private int frameCount;
    /**
     * Screen rectangle the level is drawn into, set by layout. Almost every draw step clips to it,
     * and mapW is set to viewW when a stage loads.
     */
    private int viewX;
    private int viewY;
    private int viewW;
    private int viewH;
    /**
     * Camera offset added to map coordinates when drawing. clampScroll eases it towards
     * targetScrollX and targetScrollY, keeping the horizontal value at 0 or below and the vertical
     * one at most one tile.
     */
    private int scrollX;
    private int scrollY;
    private int targetScrollX;
    private int targetScrollY;
    /**
     * Map size in pixels. loadStage sets mapW to the view width and mapH to rowCount times
     * tileSize.
     */
    private int mapW;
    private int mapH;
    /**
     * Opening camera move of a stage: slowPan and introPan pick the pan speed, and panDelay holds
     * the camera still for its first 70 ticks.
     */
    private boolean slowPan;
    private boolean introPan;
    private int panDelay;
    private int reserveCount;
    private int rowCount;
    /**
     * Screen state: 0 playing, 2 loading the next stage on the next tick, 6 running the end
     * dialog. drawBackground paints only for the states listed in its switch.
     */
    private int state;
    /**
     * One Hazard per row. Index 0 is the bottom row, and the last index is the top row at map y 0.
     */
    private Hazard[] hazards;
    private int playerRow;
    /**
     * Logical player position: posX in eighths of a pixel, posY in pixels. drawX and drawY trail
     * these by a quarter of the gap per tick, so a step is shown as a short glide.
     */
    private int posX;
    private int posY;
    private int drawX;
    private int drawY;
    private int playerW;
    private int playerH;
    private int tileSize;
    /**
     * Lift of the player above its row in pixels during a hop. While it is not 0, updateState
     * accepts no new move.
     */
    private int hop;
    /**
     * Player sub-state set through setPlayerMode: 0 moving, 1 hit pause, 2 goal pause, 3 on the
     * platform, 4 to 7 loss animations using sinkY and driftX, 8 the platform finale. modeTimer
     * counts that mode's ticks.
     */
    private int playerMode;
    private int modeTimer;
    /**
     * goalsReached counts goals reached this stage against goalCount, which loadStage takes from
     * the open slots of the platform row.
     */
    private int goalsReached;
    private int goalCount;
    /**
     * True while the player holds the carried item. On types 11 to 13 it decides whether standing
     * on row 0 counts as a delivery, and on type 10 it stops further keys from being taken.
     */
    private boolean carrying;
    /**
     * Downward offset of the sprite in eighths of a pixel during loss animations and super
     * bounces. driftX is the matching sideways sway used in mode 5.
     */
    private int sinkY;
    private int driftX;
    private int driftSpeed;
    private boolean bounced;
    /**
     * Ticks left of the blink after a power-up changes. drawPlayer hides the player on part of
     * each 16-tick cycle while it runs.
     */
    private int blinkTimer;
    /**
     * Direction of the last move: 0 up, 1 down, 2 left, 3 right, -1 none. resolveHazard reads it
     * once the hop has landed to award row bonuses, then clears it.
     */
    private int moveDir;
    private int lives;
    private int score;
    private int stage;
    /**
     * Stage kind taken from the special row in the data: 4 by default, or 10, 11, 12 or 13 when
     * such a row is read.
     */
    private int levelType;
    private int theme;
    /**
     * One flag per letter of LETTERS, set when that letter is collected and cleared together after
     * a full word.
     */
    private boolean[] letters;
    /**
     * Letter pickup phase: 1 dropping in from above, 2 bouncing, 0 riding its row, 3 removed.
     * pickupRow is -1 while no letter is out.
     */
    private int pickupPhase;
    private int pickupRow;
    /**
     * Moves since the last letter attempt; handleInput calls spawnLetter once it passes 20.
     */
    private int moveCount;
    /**
     * pickupX is the letter's centre in eighths of a pixel, and pickupY is its top in pixels.
     * pickupDrop is its height above the row in eighths, large during the drop and only a few
     * eighths during the bounce.
     */
    private int pickupX;
    private int pickupY;
    private int pickupW;
    private int pickupDrop;
    private int pickupDropSpeed;
    private int pickupBounce;
    private int pickupBounces;
    private int pickupLetter;
    /**
     * Ticks left before a finished word is cleared. While it is above 0, spawnLetter places no new
     * letter.
     */
    private int wordTimer;
    private Image pickupImg;
    private Image playerImg;
    private Image playerFront;
    private Image playerBack;
    private Image playerLeft;
    private Image playerRight;
    private Image faceImg;
    private Image shadowBig;
    private Image shadowSmall;
    private Image hatImg;
    private Image hatBack;
    private Image hatFront;
    private Image hatShieldFB;
    private Image hatShieldLR;
    private Image hatSuperB;
    private Image hatSuperFLR;
    /**
     * Hits the shield can still absorb, -1 meaning no shield. Item 0 sets it to 3, and
     * resolveHazard counts it down.
     */
    private int shield;
    /**
     * Set when a hit has taken a shield point, so that staying in the same harmful spot costs no
     * more points until resolveHazard runs to its end again.
     */
    private boolean hitLock;
    /**
     * Power-up countdowns in ticks. -1 means inactive, and 0 still counts as active for that tick
     * in isUsable and in the hit checks.
     */
    private int superTimer;
    private int doubleStepTimer;
    private int freezeTimer;
    private int hazardSlowTimer;
    private int hazardStopTimer;
    private int ghostTimer;
    private Image[] icons;
    private Image[] iconsBack;
    /**
     * Sparks still in play out of 64 slots. The parallel dot arrays hold each spark's x, y, lift,
     * speed, bounce count, row and state.
     */
    private int dotCount;
    private int[] dotX;
    private int[] dotY;
    private int[] dotLift;
    private int[] dotVel;
    private int[] dotBounces;
    private int[] dotRow;
    private int[] dotState;
    private Image dotImg;
    /**
     * Number of keys on a type 10 stage. The key arrays hold position in eighths (x) and pixels
     * (y), row and whether the key is still out.
     */
    public int keyCount;
    private int keyW;
    private int[] keyX;
    private int[] keyY;
    private int[] keyRow;
    private boolean[] keyActive;
    private Image carryImg;
    /**
     * Slots of the platform row that must be delivered to. loadStage fills it, and after each
     * delivery it is replaced by the top row's getFlags.
     */
    private boolean[] targets;
    /**
     * Deliveries made this stage; the stage ends once this reaches deliveriesNeeded.
     */
    private int deliveries;
    private int deliveriesNeeded;
    /**
     * Fill that grows down from the top of the map on types 12 and 13. riseLevel is its depth in
     * eighths of a pixel and grows by riseSpeed each tick while the item is carried.
     */
    private int riseSpeed;
    private int riseLevel;
    private boolean splashed;
    private Image wallImg;
    /**
     * Background wave bands: waveRows bands of height bandH, each with its own phase in eighths of
     * a degree and its own speed.
     */
    private int waveRows;
    private int[] wavePhase;
    private int[] waveSpeed;
    private int bandH;
    private int waveX;
    private int waveY;
    private int waveStep;
    private int waveCols;
    private int colW;
    private int firstBand;
    /**
     * End colours of the background gradient and the per-band change of each channel in 16.16
     * fixed point.
     */
    private int colorTop;
    private int colorBottom;
    private int stepR;
    private int stepG;
    private int stepB;
    /**
     * Shared motion phase of the rows, advanced by hazardPhaseSpeed each tick. Each row gets
     * hazardPhaseStep more than the row below it.
     */
    private int hazardPhase;
    private int hazardPhaseSpeed;
    private int hazardPhaseStep;
    /**
     * End dialog fade step, run by handleInput in state 6: 0 to 10 while opening, then down to -3
     * while closing. dialogHold is the pause at full step.
     */
    private int dialogStep;
    private boolean dialogOpening;
    private boolean reserveFlag;
    private int reserveValue;
    private int dialogHold;
    private Image floorLeft;
    private Image floorMid;
    private Image floorRight;
    private Image batteryImg;
    private Image pillImg;
    private Image groundImg;
    private Image spikeImg;
    private Image spikeBaseImg;
    /**
     * Best row reached since the last reset. On most types it rises as the player climbs; on type
     * 13 it starts at the top row and falls as the player descends.
     */
    private int bestRow;
    private Image footerImg;

    /**
     * Creates a new level screen bound to the game.
     *
     * @param game
     *            the owning game
     */
    public GameLevelScreen(Game2 game) {
        super(game);
    }

    /**
     * Unloads level images and data.
     */
    public void freeResources() {
        // Requires a loaded stage, as it walks hazards and releases each row before dropping the
        // array.
        this.playerImg = null;
        this.playerFront = null;
        this.playerBack = null;
        this.playerLeft = null;
        this.playerRight = null;
        this.shadowSmall = null;
        this.shadowBig = null;
        this.wallImg = null;
        this.footerImg = null;
        this.letters = null;
        this.targets = null;
        for (int i = 0; i < this.hazards.length; i++) {
            this.hazards[i].release();
        }
        this.hazards = null;
        this.keyX = null;
        this.keyY = null;
        this.keyRow = null;
        this.keyActive = null;
        this.carryImg = null;
        this.wavePhase = null;
        this.waveSpeed = null;
        this.pickupImg = null;
        this.faceImg = null;
        this.icons = null;
        this.iconsBack = null;
        this.dotImg = null;
        this.dotState = null;
        this.dotX = null;
        this.dotY = null;
        this.dotLift = null;
        this.dotRow = null;
        this.dotVel = null;
        this.dotBounces = null;
        this.hatImg = null;
        this.hatBack = null;
        this.hatFront = null;
        this.hatShieldFB = null;
        this.hatShieldLR = null;
        this.hatSuperB = null;
        this.hatSuperFLR = null;
        this.floorLeft = null;
        this.floorMid = null;
        this.floorRight = null;
        this.batteryImg = null;
        this.pillImg = null;
        this.groundImg = null;
        this.spikeImg = null;
        this.spikeBaseImg = null;
    }

    /**
     * Returns the per-letter flag array.
     *
     * @return letter flags
     */
    public boolean[] getFlags() {
        // Returns the live array, not a copy, so a caller sees letters appear and the reset that
        // follows a full word.
        return this.letters;
    }

    public int getMode() {
        return 1;
    }

    public Image getCurrentIcon() {
        return this.faceImg;
    }

    public int getLives() {
        return this.lives;
    }

    public void setLives(int lives) {
        this.lives = lives;
    }

    public void countLifeLost() {
        // Called by resolveHazard next to every lives decrement, so livesLost counts each life
        // lost in the level.
        this.livesLost++;
    }

    /**
     * Returns the current score.
     *
     * @return score
     */
    public int getCurrentScore() {
        return this.score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getCharacter() {
        // Returns the screen state field: 0 playing, 2 loading, 6 end dialog.
        return this.state;
    }

    /**
     * Sets up the bounds and initializes all runtime variables to defaults.
     *
     * @param x
     *            left
     * @param y
     *            top
     * @param width
     *            width
     * @param height
     *            height
     */
    public void layout(int x, int y, int width, int height) {
        // Resets the whole run: three lives, score and stage at zero, every power-up at -1 and all
        // stage images dropped until loadImages sets them again.
        this.viewX = x;
        this.viewY = y;
        this.viewW = width;
        this.viewH = height;
        this.frameCount = 0;
        this.scrollX = 0;
        this.scrollY = 0;
        this.mapW = 0;
        this.mapH = 0;
        // Sized from LETTERS, so adding a letter there also adds a flag slot.
        this.letters = new boolean[LETTERS.length];
        this.lives = 3;
        this.score = 0;
        this.stage = 0;
        this.playerMode = 0;
        this.modeTimer = 0;
        this.goalsReached = 0;
        this.moveCount = 0;
        this.pickupRow = -1;
        // -1 marks each power-up as inactive. isUsable, getItemTime and the countdowns in
        // handleInput all compare against these values.
        this.shield = -1;
        this.superTimer = -1;
        this.doubleStepTimer = -1;
        this.freezeTimer = -1;
        this.hazardSlowTimer = -1;
        this.hazardStopTimer = -1;
        this.ghostTimer = -1;
        this.carrying = false;
        this.keyCount = 0;
        this.keyW = 0;
        this.keyX = null;
        this.keyY = null;
        this.keyRow = null;
        this.keyActive = null;
        this.carryImg = null;
        this.targets = null;
        this.deliveries = 0;
        this.deliveriesNeeded = 0;
        this.riseSpeed = 0;
        this.riseLevel = 0;
        this.splashed = false;
        this.footerImg = null;
        this.waveRows = 0;
        this.wavePhase = null;
        this.waveSpeed = null;
        this.pickupImg = null;
        this.faceImg = null;
        this.icons = null;
        this.iconsBack = null;
        this.shadowSmall = null;
        this.shadowBig = null;
        this.wallImg = null;
        this.dotImg = null;
        this.dotState = null;
        this.dotX = null;
        this.dotY = null;
        this.dotLift = null;
        this.dotRow = null;
        this.dotVel = null;
        this.dotBounces = null;
        this.hatImg = null;
        this.hatBack = null;
        this.hatFront = null;
        this.hatShieldFB = null;
        this.hatShieldLR = null;
        this.hatSuperB = null;
        this.hatSuperFLR = null;
        this.floorLeft = null;
        this.floorMid = null;
        this.floorRight = null;
        this.batteryImg = null;
        this.pillImg = null;
        this.groundImg = null;
        this.spikeImg = null;
        this.spikeBaseImg = null;
        // Allocates the 64 spark slots here, once per layout; later stages only clear them through
        // clearSparks.
        initSparks();
    }

    /**
     * Loads level images.
     */
    public void loadImages(int step) {
        // Called with steps 1 to 5 in order. Step 1 only fetches images by name and keeps none of
        // the results here. Step 3 needs step 2 done first, because setupLevel picks among the
        // player and hat images that step 2 sets.
        switch (step) {
        case 1:
            this.game.getImage("FG0_0");
            this.game.getImage("FG0_1");
            this.game.getImage("FG0_2");
            this.game.getImage("FG1_0");
            this.game.getImage("FG1_1");
            this.game.getImage("FG1_2");
            this.game.getImage("FB0_0");
            this.game.getImage("FB0_1");
            this.game.getImage("FB0_2");
            this.game.getImage("FB1_0");
            this.game.getImage("FB1_1");
            this.game.getImage("FB1_2");
            this.game.getImage("FWL");
            this.game.getImage("FWR");
            this.game.getImage("FHL");
            this.game.getImage("FHR");
            this.game.getImage("FAL");
            this.game.getImage("FAR");
            this.game.getImage("FGS");
            this.game.getImage("FBALL");
            this.game.getImage("FNT");
            this.game.getImage("FNU0");
            this.game.getImage("FNU1");
            this.game.getImage("FPH");
            this.game.getImage("FSAW");
            this.game.getImage("FSPIKE");
            this.game.getImage("FSH");
            this.game.getImage("C");
            this.game.getImage("R");
            this.game.getImage("E");
            this.game.getImage("D");
            this.game.getImage("I");
            this.game.getImage("T");
            this.game.getImage("BATL1");
            this.game.getImage("BATR1");
            this.game.getImage("FDOOR");
            this.game.getImage("FKEY");
            this.game.getImage("PILL");
            this.game.getImage("FSWALL");
            break;
        case 2:
            // The four facing images are later compared by reference to tell which way the player
            // looks, so playerImg must always hold one of these exact objects.
            this.playerBack = this.game.getImage("FPB");
            this.playerFront = this.game.getImage("FPF");
            this.playerLeft = this.game.getImage("FPL");
            this.playerRight = this.game.getImage("FPR");
            this.playerImg = this.playerBack;
            this.hatBack = this.game.getImage("FHBL");
            this.hatFront = this.game.getImage("FHFR");
            this.hatShieldFB = this.game.getImage("FHAFB");
            this.hatShieldLR = this.game.getImage("FHALR");
            this.hatSuperB = this.game.getImage("FHSB");
            this.hatSuperFLR = this.game.getImage("FHSFLR");
            this.hatImg = this.hatBack;
            this.faceImg = this.game.getImage("FFH");
            this.dotImg = this.game.getImage("DOT");
            break;
        case 3:
            // loadStage raises stage by one, so after this step stage is 1 and the next load reads
            // level 1.
            loadStage(this.stage);
            break;
        case 4:
            // Seven slots, one per item number in useItem. Index 6 uses the spark image in both
            // arrays.
            this.icons = new Image[7];
            this.icons[0] = this.game.getImage("FPI0");
            this.icons[1] = this.game.getImage("FPI1");
            this.icons[2] = this.game.getImage("FPI2");
            this.icons[3] = this.game.getImage("FPI3");
            this.icons[4] = this.game.getImage("FPI4");
            this.icons[5] = this.game.getImage("BOPH");
            this.icons[6] = this.game.getImage("DOT");

            this.iconsBack = new Image[7];
            this.iconsBack[0] = this.game.getImage("FPI0B");
            this.iconsBack[1] = this.game.getImage("FPI1B");
            this.iconsBack[2] = this.game.getImage("FPI2B");
            this.iconsBack[3] = this.game.getImage("FPI3B");
            this.iconsBack[4] = this.game.getImage("FPI4B");
            this.iconsBack[5] = this.game.getImage("BOPN");
            this.iconsBack[6] = this.game.getImage("DOT");

            this.shadowSmall = this.game.getImage("FPSS");
            this.shadowBig = this.game.getImage("FPSB");

            this.wallImg = this.game.getImage("FSWALL");
            this.batteryImg = this.game.getImage("BATR1");
            this.pillImg = this.game.getImage("PILL");
            break;
        case 5:
            this.footerImg = this.game.getImage("FNE");
            break;
        default:
            break;
        }
    }

    /**
     * Draws the level: background, rows, pickups, player and effects.
     */
    public void drawBackground(Graphics g) {
        // Only the states in this list draw the level; any other state leaves the screen to other
        // code.
        switch (this.state) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 5:
        case 6:
        case 7:
        case 8:
        case 12:
            g.setClip(this.viewX, this.viewY, this.viewW, this.viewH);
            // The wave background fills the view first, and everything else is painted over it.
            drawStripes(g);

            if (this.levelType != 12 && this.levelType != 13) {
                // Rows are painted from the top row down to row 0, so nearer rows overlap those
                // behind them. The letter is drawn right after its own row, which lets the rows
                // below cover it.
                for (int i = this.hazards.length - 1; i >= 0; i--) {
                    g.setClip(this.viewX, this.viewY, this.viewW, this.viewH);
                    this.hazards[i].paint(g, this.viewX + this.scrollX, this.viewY + this.scrollY, this.viewW,
                            this.viewH, this.ghostTimer > 0, false);
                    if ((this.pickupRow > 0) && (this.pickupRow == i)) {
                        // The clip is the letter's own box. pickupDrop >> 3 lifts it in pixels
                        // during the drop, and the row's offset moves it along with the row.
                        g.setClip(this.viewX + this.scrollX + (this.pickupX >> 3) - (this.pickupW >> 1), this.viewY
                                + this.scrollY + this.pickupY - (this.pickupDrop >> 3)
                                - this.hazards[this.pickupRow].getOffset(), this.pickupW, this.pickupImg.getHeight());

                        g.drawImage(this.pickupImg, this.viewX + this.scrollX + (this.pickupX >> 3) - (this.pickupW >> 1),
                                this.viewY + this.scrollY + this.pickupY - (this.pickupDrop >> 3)
                                        - this.hazards[this.pickupRow].getOffset(), Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else {
                for (int i = this.hazards.length - 1; i >= 0; i--) {
                    g.setClip(this.viewX, this.viewY, this.viewW, this.viewH);
                    this.hazards[i].paint(g, this.viewX + this.scrollX, this.viewY + this.scrollY, this.viewW,
                            this.viewH, this.ghostTimer > 0, false);
                    // With a fill level, drawFloor runs right after the top row, the first row
                    // painted, so every lower row covers the fill.
                    if (i == this.hazards.length - 1) {
                        drawFloor(g);
                    }
                    if ((this.pickupRow > 0) && (this.pickupRow == i)) {
                        g.setClip(this.viewX + this.scrollX + (this.pickupX >> 3) - (this.pickupW >> 1), this.viewY
                                + this.scrollY + this.pickupY - (this.pickupDrop >> 3)
                                - this.hazards[this.pickupRow].getOffset(), this.pickupW, this.pickupImg.getHeight());

                        g.drawImage(this.pickupImg, this.viewX + this.scrollX + (this.pickupX >> 3) - (this.pickupW >> 1),
                                this.viewY + this.scrollY + this.pickupY - (this.pickupDrop >> 3)
                                        - this.hazards[this.pickupRow].getOffset(), Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            g.setClip(this.viewX, this.viewY, this.viewW, this.viewH);
            // Active keys are centred on keyX, vertically centred in their tile, and raised by
            // their row's offset so they move with the row.
            for (int i = 0; i < this.keyCount; i++) {
                if (this.keyActive[i]) {
                    g.drawImage(this.carryImg,
                            this.viewX + this.scrollX + (this.keyX[i] >> 3) - (this.keyW >> 1),
                            this.viewY + this.scrollY + this.keyY[i] + ((this.tileSize - this.carryImg.getHeight()) >> 1)
                                    - this.hazards[this.keyRow[i]].getOffset(),
                            Graphics.TOP | Graphics.LEFT);
                }
            }

            // Once the fill has passed the top row, drawCeiling paints it over the rows and keys.
            if (this.levelType == 12 || this.levelType == 13) {
                drawCeiling(g);
            }

            if (this.dotCount > 0) {
                drawSparks(g, this.viewX + this.scrollX, this.viewY + this.scrollY);
            }
            // Front layers of rows above the player are painted before the player, and those of
            // its own row and the rows below after it, so nearer rows hide the player's lower
            // part.
            for (int i = this.hazards.length - 1; i > this.playerRow; i--) {
                g.setClip(this.viewX, this.viewY, this.viewW, this.viewH);
                this.hazards[i].paintFront(g, this.viewX + this.scrollX, this.viewY + this.scrollY, this.viewW,
                        this.viewH);
            }
            drawPlayer(g);
            for (int i = this.playerRow; i >= 0; i--) {
                g.setClip(this.viewX, this.viewY, this.viewW, this.viewH);
                this.hazards[i].paintFront(g, this.viewX + this.scrollX, this.viewY + this.scrollY, this.viewW,
                        this.viewH);
            }

            // Falling sparks are drawn after the front layers so they pass in front of the rows
            // while dropping.
            if (this.dotCount > 0) {
                drawFallingSparks(g, this.viewX + this.scrollX, this.viewY + this.scrollY);
            }

            drawPopups(g, this.viewX + this.scrollX, this.viewY + this.scrollY);
            drawPuffs(g, this.viewX + this.scrollX, this.viewY + this.scrollY);

            // Row tops go over everything drawn so far, then the footer below row 0 and the door
            // stack.
            for (int i = this.hazards.length - 1; i >= 0; i--) {
                g.setClip(this.viewX, this.viewY, this.viewW, this.viewH);
                this.hazards[i].paintTop(g, this.viewX + this.scrollX, this.viewY + this.scrollY, this.viewW,
                        this.viewH);
            }
            drawFooter(g);
            drawDoorStack(g);
            break;
        default:
            break;
        }
    }

    public int[] getPrices() {
        return PRICES;
    }

    public Image[] getFrames() {
        return this.icons;
    }

    public Image[] getSprites() {
        return this.iconsBack;
    }

    public int getSlotCount() {
        return 7;
    }

    public int getNameTextBase() {
        return 89;
    }

    public int getInfoTextBase() {
        return 82;
    }

    /**
     * Returns whether the given item may be used now: item 6 only while no
     * sparks are out, all others only while no power-up is running.
     */
    public boolean isUsable(int item) {
        if (item == 6) {
            if (this.dotCount > 0)
                return false;
        } else {
            // A shield counts as running only while above 0, while every timer still counts as
            // running at 0, as it goes on ticking until it reaches -1.
            if ((this.shield > 0) || (this.superTimer >= 0) || (this.doubleStepTimer >= 0) || (this.freezeTimer >= 0)
                    || (this.hazardSlowTimer >= 0) || (this.hazardStopTimer >= 0) || (this.ghostTimer >= 0))
                return false;
        }

        return true;
    }

    public boolean isFree(int item) {
        // Items 2 and 6 return true, every other item false.
        if ((item != 6) && (item != 2))
            return false;

        return true;
    }

    /* applies a collected item */
    public void useItem(int item) {
        // Starts one power-up. Items 0 and 1 also switch the hat to match the current facing and
        // start a 50-tick blink.
        switch (item) {
        case 0:
            // With 3, resolveHazard absorbs three hits, leaving 2, 1 and 0; the fourth hit takes
            // it to -1 and costs a life.
            this.shield = 3;

            if (this.playerImg == this.playerFront) {
                this.hatImg = this.hatShieldFB;
            } else if (this.playerImg == this.playerBack) {
                this.hatImg = this.hatShieldFB;
            } else if (this.playerImg == this.playerLeft) {
                this.hatImg = this.hatShieldLR;
            } else if (this.playerImg == this.playerRight) {
                this.hatImg = this.hatShieldLR;
            }

            // The 50-tick blink hides the player on 7 ticks of every 16 while it runs.
            this.blinkTimer = 50;
            break;
        case 1:
            // Power-up timers are in ticks. 300 ticks is 10 of the seconds shown by
            // getItemTime.
            this.superTimer = 300;

            if (this.playerImg == this.playerFront) {
                this.hatImg = this.hatSuperFLR;
            } else if (this.playerImg == this.playerBack) {
                this.hatImg = this.hatSuperB;
            } else if (this.playerImg == this.playerLeft) {
                this.hatImg = this.hatSuperFLR;
            } else if (this.playerImg == this.playerRight) {
                this.hatImg = this.hatSuperFLR;
            }

            this.blinkTimer = 50;
            break;
        case 2:
            this.doubleStepTimer = 300;
            break;
        case 3:
            this.hazardStopTimer = 300;
            break;
        case 4:
            this.hazardSlowTimer = 300;
            break;
        case 5:
            this.ghostTimer = 300;
            break;
        case 6:
            // Index 0 is not used by state 2: that state lays out all 64 sparks at once and
            // returns before touching a single slot.
            setSparkState(0, 2);
            break;
        default:
            break;
        }
    }

    /**
     * Handles timers and player input.
     */
    public void handleInput() {
        // One game tick. In state 0 the order matters: pickups and keys move first, lastX and
        // lastY are saved before updateState moves the player, the rows then advance, and
        // resolveHazard tests the moved player against the advanced rows, using the saved position
        // to undo a blocked move.
        switch (this.state) {
        case 0: {
            this.frameCount++;

            // pointer input is turned into a direction relative to the player
            if (this.game.pointerDown && !this.game.pointerLocked) {
                // Player centre in screen pixels: posX converted from eighths, plus half the
                // player size and the camera and view offsets.
                int px = (this.posX >> 3) + (this.playerW >> 1) + this.scrollX + this.viewX;
                int py = this.posY + (this.playerH >> 1) + this.scrollY + this.viewY;
                int dy = this.game.pointerY - py;
                int dx = this.game.pointerX - px;

                // Comparing squared offsets picks the larger axis without a square root, and a tie
                // counts as vertical. Example: a pointer 30 px right and 10 px above gives 100 <
                // 900, so the step goes right.
                if (dy * dy >= dx * dx) {
                    if (this.game.pointerY > py) {
                        // Both the key flag and the action flag are set, because updateState
                        // accepts either and clears both when it takes the move.
                        this.game.actionDown = true;
                        this.game.keyDown = true;
                    } else {
                        this.game.actionUp = true;
                        this.game.keyUp = true;
                    }
                } else if (this.game.pointerX > px) {
                    this.game.actionRight = true;
                    this.game.keyRight = true;
                } else {
                    this.game.actionLeft = true;
                    this.game.keyLeft = true;
                }
            }

            // Keys, background, popups and sparks advance before the player moves, so this tick's
            // collision tests see their updated positions.
            updateKeys();
            updateWave();
            updatePopups();

            if (this.dotCount > 0) {
                updateSparks();
            }

            // superTimer counts from 300 down to -1, so the power lasts 301 ticks. On reaching -1
            // the plain hat for the current facing comes back with a 50-tick blink.
            if (this.superTimer >= 0) {
                this.superTimer--;
                if (this.superTimer < 0) {
                    if (this.playerImg == this.playerFront) {
                        this.hatImg = this.hatFront;
                    } else if (this.playerImg == this.playerBack) {
                        this.hatImg = this.hatBack;
                    } else if (this.playerImg == this.playerLeft) {
                        this.hatImg = this.hatBack;
                    } else if (this.playerImg == this.playerRight) {
                        this.hatImg = this.hatFront;
                    }

                    this.blinkTimer = 50;
                }
            }

            // The remaining timers only count down here; their effects are read elsewhere while
            // each is 0 or more.
            if (this.doubleStepTimer >= 0)
                this.doubleStepTimer--;

            if (this.freezeTimer >= 0)
                this.freezeTimer--;

            if (this.hazardSlowTimer >= 0)
                this.hazardSlowTimer--;

            if (this.hazardStopTimer >= 0)
                this.hazardStopTimer--;

            if (this.ghostTimer >= 0)
                this.ghostTimer--;

            // A letter is tried after every 21 moves. spawnLetter returns at once while a letter
            // is out or a word is showing, and moveCount is reset either way.
            if (this.moveCount > 20) {
                this.moveCount = 0;

                spawnLetter();
            }

            updatePickup();

            for (int i = 0; i < this.keyCount; i++) {
                // Keys wrap by their left edge: keyW << 2 is half the key width in eighths, taken
                // off before wrapPosition and added back after.
                this.keyX[i] = this.hazards[this.keyRow[i]].wrapPosition(this.keyX[i] - (this.keyW << 2))
                        + (this.keyW << 2);
            }

            // After a full word, wordTimer runs 10 ticks, then every letter flag is cleared and
            // the word starts over.
            if (this.wordTimer > 0 && --this.wordTimer <= 0) {
                for (int i = 0; i < this.letters.length; i++) {
                    this.letters[i] = false;
                }
            }

            // Row index from the player's feet. Rows count up from the bottom, so the tile index
            // counted from the top is flipped. Example with 10 rows, tileSize 16 and playerH 8 at
            // posY 144: (144 + 8) / 16 = 9, row 10 - 9 - 1 = 0.
            this.playerRow = this.hazards.length - ((this.posY + this.playerH) / this.tileSize) - 1;
            if (this.playerRow < 0)
                this.playerRow = 0;
            if (this.playerRow >= this.hazards.length) {
                this.playerRow = this.hazards.length - 1;
            }

            // Position wrapping only happens while the freeze timer is off, the same condition
            // under which the rows move below.
            if (this.freezeTimer < 0) {
                this.drawX = this.hazards[this.playerRow].wrapPosition(this.drawX);
                this.posX = this.hazards[this.playerRow].wrapPosition(this.posX);
            }

            // Position before this tick's move, used to undo a blocked step and as the far end of
            // the swept pickup tests.
            int lastX = this.posX;
            int lastY = this.posY;

            updateState();

            // scroll all rows
            if (this.freezeTimer < 0) {
                // Each row gets the shared phase plus 40 per row, shifted down from eighths, so
                // neighbouring rows are out of step. The slow and stop power-ups are passed to
                // tick as flags.
                this.hazardPhase += this.hazardPhaseSpeed;
                int phase = this.hazardPhase;
                for (int i = 0; i < this.hazards.length; i++) {
                    this.hazards[i].tick((this.hazardSlowTimer >= 0), (this.hazardStopTimer >= 0), phase >> 3);
                    phase += this.hazardPhaseStep;
                }
            }

            // Recomputed from posY alone after the move, so the hit test uses the row the player
            // has just stepped into.
            this.playerRow = this.hazards.length - this.posY / this.tileSize - 1;
            if (this.playerRow < 0)
                this.playerRow = 0;
            if (this.playerRow >= this.hazards.length)
                this.playerRow = this.hazards.length - 1;

            // Hazards are tested in normal mode, and on types 11 to 13 also in platform mode 3,
            // where the platform row reports pickups and landings.
            if ((this.playerMode == 0) || ((this.playerMode == 3)
                    && ((this.levelType == 11) || (this.levelType == 12) || (this.levelType == 13)))) {
                resolveHazard(lastX, lastY, this.playerRow);
            }

            // Letters, keys and sparks are collected only in normal mode, so none are taken during
            // a pause or a loss animation.
            if (this.playerMode == 0) {
                checkPickupHit(lastX, lastY, this.playerRow);
                collectKeys(lastX, lastY, this.playerRow);
                collectSparks(lastX);
            }

            // The fill grows only on types 12 and 13, while the item is carried and the player is
            // in normal mode.
            if (((this.levelType == 12) || (this.levelType == 13)) && (this.carrying) && (this.playerMode == 0)) {
                raiseFill();
            }

            updatePuffs();

            // The camera follows after all moves, so it tracks this tick's drawX and drawY.
            clampScroll();
            break;
        }
        case 2:
            // The next stage loads inside a tick, and play resumes from state 0 on the next one.
            loadStage(this.stage);
            setState(0);
            break;
        case 6:
            // Dialog fade: 10 ticks opening, a hold of 201 ticks as dialogHold runs from 200 to
            // below 0, then 13 ticks closing from 10 to -3 before state 3. Negative steps are sent
            // to setFadeStep as 0.
            if (this.dialogStep >= 0) {
                setFadeStep(this.dialogStep);
            } else {
                setFadeStep(0);
            }
            if (this.dialogOpening) {
                if (this.dialogStep < 10) {
                    this.dialogStep++;
                    break;
                }
                this.dialogStep = 10;
                if (--this.dialogHold < 0) {
                    this.dialogOpening = false;
                }
                break;
            }
            this.dialogStep--;
            if (this.dialogStep < -2) {
                onStateChanged(3);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onStateChanged(int state) {
        // State 9 returns before the state field is set, so the screen keeps its current state.
        // State 6 opens the result dialog with the score and starts its fade.
        switch (state) {
        case 0:
            this.game.playMusic(2);
            break;
        case 6:
            // Starts the fade at 0 and opening, with a hold of 200 ticks before it closes.
            this.dialogStep = 0;
            this.dialogOpening = true;
            this.dialogHold = 200;
            // Dialog width is W - W/4 - W/8, five eighths of the screen. Example: W 240 gives 240
            // - 60 - 30 = 150.
            showDialog(this.game.getText(103), this.game.getText(104) + " " + this.score
                    + " " + this.game.getText(105), this.hatFront,
                    this.game.W - (this.game.W >> 2) - (this.game.W >> 3),
                    this.hatFront.getHeight(), 0, false);
            break;
        case 9:
            return;
        default:
            break;
        }

        this.state = state;
    }

    /**
     * Keeps the player inside a margin of the view and eases the scroll
     * position towards its target.
     */
    private void clampScroll() {
        // The player's centre must stay 4 tiles from either side of the view, at least 6 tiles
        // from the top and 4 tiles from the bottom. The target is moved just far enough to restore
        // that.
        if ((this.drawX >> 3) + (this.playerW >> 1) + this.targetScrollX > this.viewW - (this.tileSize << 2)) {
            this.targetScrollX = this.viewW - (this.tileSize << 2) - ((this.drawX >> 3) + (this.playerW >> 1));
        }
        if ((this.drawX >> 3) + (this.playerW >> 1) + this.targetScrollX < this.tileSize << 2) {
            this.targetScrollX = (this.tileSize << 2) - ((this.drawX >> 3) + (this.playerW >> 1));
        }
        if (this.drawY + (this.playerH >> 1) + this.targetScrollY > this.viewH - (this.tileSize << 2)) {
            this.targetScrollY = this.viewH - (this.tileSize << 2) - (this.drawY + (this.playerH >> 1));
        }
        if (this.drawY + (this.playerH >> 1) + this.targetScrollY < this.tileSize * 6) {
            this.targetScrollY = this.tileSize * 6 - (this.drawY + (this.playerH >> 1));
        }
        // Then the target is kept inside the map: not past its right or bottom edge, not right of
        // 0, and at most one tile below the top. With mapW equal to viewW, the horizontal target
        // always ends at 0.
        if (this.viewW - this.targetScrollX > this.mapW) {
            this.targetScrollX = -(this.mapW - this.viewW);
        }
        if (this.targetScrollX > 0) {
            this.targetScrollX = 0;
        }
        if (this.viewH - this.targetScrollY > this.mapH) {
            this.targetScrollY = -(this.mapH - this.viewH);
        }
        if (this.targetScrollY > this.tileSize) {
            this.targetScrollY = this.tileSize;
        }
        // The target is still updated during panDelay; only the camera itself waits.
        if (--this.panDelay >= 0) {
            return;
        }
        // Slow pan moves one pixel per tick vertically, the intro pan two pixels snapped to the
        // target, otherwise a quarter of the gap per tick. Horizontally it moves a quarter of the
        // gap in every case.
        if (this.slowPan) {
            if (this.targetScrollX != this.scrollX) {
                this.scrollX += (this.targetScrollX - this.scrollX) >> 2;
            }
            if (this.targetScrollY > this.scrollY) {
                this.scrollY++;
            } else if (this.targetScrollY < this.scrollY) {
                this.scrollY--;
            }
        } else {
            if (this.targetScrollX != this.scrollX) {
                this.scrollX += (this.targetScrollX - this.scrollX) >> 2;
            }
            if (this.introPan) {
                if (this.targetScrollY > this.scrollY) {
                    this.scrollY += 2;
                    if (this.scrollY > this.targetScrollY) {
                        this.scrollY = this.targetScrollY;
                    }
                } else if (this.targetScrollY < this.scrollY) {
                    this.scrollY -= 2;
                    if (this.scrollY < this.targetScrollY) {
                        this.scrollY = this.targetScrollY;
                    }
                }
            } else if (this.targetScrollY != this.scrollY) {
                this.scrollY += (this.targetScrollY - this.scrollY) >> 2;
            }
        }
        // Being in the same 8-pixel block as the target counts as arrived: the intro pan then
        // calls setPhase(3), and both pan modes end.
        if (this.targetScrollY >> 3 == this.scrollY >> 3) {
            if (this.introPan) {
                setPhase(3);
            }
            this.introPan = false;
            this.slowPan = false;
        }
    }

    /**
     * Puts the player back at the start of the level.
     */
    private void setupLevel() {
        // Centres the player horizontally in eighths. Example: mapW 176 and playerW 8 give (168 >>
        // 1) << 3 = 672.
        this.posX = ((this.mapW - this.playerW) >> 1) << 3;
        // Type 13 starts half a tile below the top with bestRow at the top row, since its bonuses
        // come from going down. Other types start on the bottom row.
        if (this.levelType == 13) {
            this.posY = this.tileSize >> 1;
            this.bestRow = this.hazards.length - 1;
        } else {
            this.posY = this.mapH - this.tileSize;
            this.bestRow = 0;
        }
        this.drawX = this.posX;
        this.drawY = this.posY;

        this.playerRow = this.hazards.length - ((this.posY + this.playerH) / this.tileSize) - 1;
        if (this.playerRow < 0)
            this.playerRow = 0;
        if (this.playerRow >= this.hazards.length) {
            this.playerRow = this.hazards.length - 1;
        }

        // The player restarts facing away, with the hat matching whichever power-up is still
        // running.
        if (this.superTimer > 0) {
            this.hatImg = this.hatSuperB;
        } else if (this.shield > 0) {
            this.hatImg = this.hatShieldFB;
        } else {
            this.hatImg = this.hatBack;
        }

        this.playerImg = this.playerBack;

        // Types 11 and 12 rebuild the top platform with its own origin, size, type and solid
        // flags. They pass (stage - 1) % 2, which alternates from stage to stage, and the current
        // targets, so delivered slots stay changed.
        if (this.levelType == 11 || this.levelType == 12) {
            int x = this.hazards[this.hazards.length - 1].getOriginX();
            int y = this.hazards[this.hazards.length - 1].getOriginY();
            int w = this.hazards[this.hazards.length - 1].getWidth();
            int h = this.hazards[this.hazards.length - 1].getHeight();
            int type = this.hazards[this.hazards.length - 1].getType();
            boolean flags[] = this.hazards[this.hazards.length - 1].getSolid();

            int level = (this.stage - 1) % 2;

            this.hazards[this.hazards.length - 1].setupPlatform(type, x, y, w, h, level, flags, this.targets);
        }

        // Type 13 starts with the item already carried and plays music 4; every other type starts
        // empty-handed with music 2.
        if (this.levelType == 13) {
            this.carrying = true;
            this.game.playMusic(4);
        } else {
            this.carrying = false;
            this.game.playMusic(2);
        }

        // Keys are made active again here. On type 10, setKeys below then replaces them with fresh
        // arrays on new random rows.
        activateKeys();

        this.riseLevel = 0;
        this.splashed = false;
        this.hop = 0;
        this.moveDir = -1;

        // Normal mode also restarts the 100-tick delivery countdown on types 11 to 13.
        setPlayerMode(0);

        // Type 13 calls setPhase(4), and the other types call resetSprites instead.
        if (this.levelType == 13) {
            setPhase(4);
        } else {
            resetSprites();
        }

        if (this.levelType == 10) {
            setKeys(this.keyCount);
        }

        // Every row is reset last, after the player and items are placed.
        for (int i = 0; i < this.hazards.length; i++) {
            this.hazards[i].reset();
        }
    }

    private void setPlayerMode(int mode) {
        // Sets the mode and its tick budget. Normal mode gets a 100-tick delivery countdown only
        // on types 11 to 13 and -1 elsewhere. Mode 5 starts a sideways drift in a random direction
        // with a puff, and mode 8 activates the top row.
        this.playerMode = mode;

        switch (this.playerMode) {
        case 0:
            // Outside types 11 to 13, normal mode needs no timer, so -1 keeps the countdown
            // unused.
            if (this.levelType != 11 && this.levelType != 12 && this.levelType != 13) {
                this.modeTimer = -1;
                break;
            }
            this.modeTimer = 100;
            break;
        case 1:
            this.modeTimer = 100;
            break;
        case 2:
            this.modeTimer = 25;
            break;
        case 4:
            this.modeTimer = 100;
            this.playerImg = this.playerBack;
            this.sinkY = 0;
            break;
        case 5:
            this.modeTimer = 200;
            this.playerImg = this.playerBack;
            this.sinkY = 0;
            this.driftSpeed = 2;

            // A coin flip picks the drift direction, so the same loss may sway either way.
            if (this.game.random(2) == 1)
                this.driftSpeed = -this.driftSpeed;
            addPuff((this.posX >> 3) + (this.playerW >> 1), this.posY);
            break;
        case 6:
            this.modeTimer = 200;
            break;
        case 7:
            this.modeTimer = 200;
            this.sinkY = 0;
            this.driftSpeed = 0;
            break;
        case 8:
            this.modeTimer = 100;
            this.hazards[this.hazards.length - 1].activate();
            break;
        default:
            this.modeTimer = -1;
            break;
        }
    }

    /**
     * Runs the player mode and moves the player on input.
     */
    private void updateState() {
        // Runs the current mode's timer, then applies one move from the input if the mode allows
        // it, then eases the drawn position towards the logical one.
        if (this.blinkTimer > 0)
            this.blinkTimer--;

        boolean go = true;
        switch (this.playerMode) {
        case 0:
            // On types 11 to 13, standing on row 0 while carrying counts modeTimer down. Once it
            // passes below 0 a delivery is made and the top row's flags become the new targets.
            // Enough deliveries give 2000 points and state 7. Otherwise the player restarts, and
            // type 11 rows also speed up.
            if (((this.levelType == 11) || (this.levelType == 12) || (this.levelType == 13))
                    && (this.playerRow == 0 && isCarrying())) {
                if (--this.modeTimer < 0) {
                    this.deliveries++;

                    this.targets = this.hazards[this.hazards.length - 1].getFlags();

                    if (this.deliveries >= this.deliveriesNeeded) {
                        this.score += 2000;

                        setState(7);
                    } else {
                        setupLevel();

                        if (this.levelType == 11)
                            speedUpRows();
                    }
                }

                go = false;
            }

            // A super bounce sets bounced, and the sinkY decay below is skipped for that tick.
            if (this.bounced) {
                this.bounced = false;
                break;
            }

            // sinkY halves each normal tick, so a bounce settles quickly. Example: 12 becomes 6,
            // 3, 1, 0.
            if (this.sinkY > 0) {
                this.sinkY >>= 1;
            }
            break;
        case 1:
            // After the 100-tick hit pause the player restarts, or state 8 follows when no lives
            // are left. Fire skips the wait only when the game is over.
            if (--this.modeTimer <= 0) {
                if (this.lives <= 0) {
                    setState(8);
                } else {
                    setupLevel();
                }
            }
            // The fire flags are cleared so the same press does not also act in state 8.
            if ((this.game.keyFire || this.game.actionFire) && this.lives <= 0) {
                this.game.actionFire = false;
                this.game.keyFire = false;
                setState(8);
            }
            go = false;
            break;
        case 2:
            if (--this.modeTimer <= 0) {
                // All goals reached ends the stage. Types 4 and 10 first run the platform finale
                // in mode 8. Otherwise the rows speed up and the player restarts, and type 4
                // shows how many goals remain.
                if (this.goalsReached >= this.goalCount) {
                    if (this.levelType != 4 && this.levelType != 10) {
                        setState(7);
                    } else {
                        setPlayerMode(8);
                    }
                } else {
                    if (this.levelType == 4) {
                        showMessageText(131, "" + (this.goalCount - this.goalsReached) + " " + this.game.getText(131));
                    }
                    speedUpRows();
                    setupLevel();
                }
            }
            go = false;
            break;
        case 3:
            // On the platform only a down move is taken. On type 13 it is three quarters of a
            // tile, elsewhere a whole tile, and one more tile with the double-step power.
            go = false;
            if (!this.game.keyDown && !this.game.actionDown) {
                break;
            }
            this.game.actionDown = false;
            this.game.keyDown = false;
            // The step is taken only while the player's feet plus a tile stay inside the map
            // height.
            if (this.posY + this.playerH + this.tileSize < this.mapH) {
                if (this.levelType == 13) {
                    this.posY += (this.tileSize >> 1) + (this.tileSize >> 2);
                } else {
                    this.posY += this.tileSize;
                }
                if (this.doubleStepTimer >= 0) {
                    this.posY += this.tileSize;
                }
                this.moveCount++;
                this.playerImg = this.playerFront;
                this.moveDir = 1;
            }
            break;
        case 4:
            if (--this.modeTimer <= 0) {
                if (this.lives <= 0) {
                    setState(8);
                } else {
                    setupLevel();
                }
            }
            if ((this.game.keyFire || this.game.actionFire) && this.lives <= 0) {
                this.game.actionFire = false;
                this.game.keyFire = false;
                setState(8);
            }
            go = false;

            // Sinks by the sprite height in eighths each tick, an eighth of the height in pixels,
            // up to a limit of 1/2 + 1/8 + 1/16 of the height. Example: height 16 gives 8 + 2 + 1
            // = 11 pixels, so sinkY grows by 16 for 6 ticks to 96, then is clamped to 88.
            if (this.sinkY >> 3 < (this.playerImg.getHeight() >> 1) + (this.playerImg.getHeight() >> 3)
                    + (this.playerImg.getHeight() >> 4)) {
                this.sinkY += this.playerImg.getHeight();
                break;
            }
            // The clamp keeps the sprite at exactly the limit once the last step has passed it.
            this.sinkY = ((this.playerImg.getHeight() >> 1) + (this.playerImg.getHeight() >> 3)
                    + (this.playerImg.getHeight() >> 4)) << 3;
            break;
        case 5:
            if (--this.modeTimer <= 0) {
                if (this.lives <= 0) {
                    setState(8);
                } else {
                    setupLevel();
                }
            }
            if ((this.game.keyFire || this.game.actionFire) && this.lives <= 0) {
                this.game.actionFire = false;
                this.game.keyFire = false;
                setState(8);
            }

            // Sinks 2 eighths per tick to 1/2 + 1/8 of the height while driftX swings by
            // driftSpeed, reversing once it passes the sprite width either way. drawPlayer shows
            // only the hat in this mode.
            if (this.sinkY >> 3 < (this.playerImg.getHeight() >> 1) + (this.playerImg.getHeight() >> 3)) {
                this.sinkY += 2;
                this.driftX += this.driftSpeed;
                if (this.driftX < -this.playerImg.getWidth() || this.driftX > this.playerImg.getWidth())
                    this.driftSpeed = -this.driftSpeed;
            }

            go = false;
            break;
        case 6:
            if (--this.modeTimer <= 0) {
                if (this.lives <= 0) {
                    setState(8);
                } else {
                    setupLevel();
                }
            }
            if ((this.game.keyFire || this.game.actionFire) && this.lives <= 0) {
                this.game.actionFire = false;
                this.game.keyFire = false;
                setState(8);
            }

            // Sinks 4 eighths per tick to the same 11/16 limit as mode 4 and then stops.
            if (this.sinkY >> 3 < (this.playerImg.getHeight() >> 1) + (this.playerImg.getHeight() >> 3)
                    + (this.playerImg.getHeight() >> 4))
                this.sinkY += 4;

            go = false;
            break;
        case 7:
            if (--this.modeTimer <= 0) {
                if (this.lives <= 0) {
                    setState(8);
                } else {
                    setupLevel();
                }
            }
            if ((this.game.keyFire || this.game.actionFire) && this.lives <= 0) {
                this.game.actionFire = false;
                this.game.keyFire = false;
                setState(8);
            }
            // Sinks at 4 eighths per tick. At the limit driftSpeed becomes 1, which marks the sink
            // as done: a puff appears and drawPlayer stops drawing the player.
            if (this.driftSpeed == 0) {
                if (this.sinkY >> 3 < (this.playerImg.getHeight() >> 1) + (this.playerImg.getHeight() >> 3)
                        + (this.playerImg.getHeight() >> 4)) {
                    this.sinkY += 4;
                } else {
                    this.driftSpeed = 1;
                    addPuff((this.posX >> 3) + (this.playerW >> 1), this.posY + (this.sinkY >> 3));
                }
            }
            go = false;
            break;
        case 8:
            // Mode 8 runs 100 ticks and ends the stage with state 7 when modeTimer passes below 0.
            if (--this.modeTimer < 0) {
                setState(7);
            }
            break;
        default:
            break;
        }

        // No new move starts while the player is still in the air from the last one.
        if (this.hop != 0) {
            go = false;
        }

        // During the intro pan any key speeds the camera up by ending the slow pan and the delay.
        // The keys are cleared so the press does not also move the player.
        if (this.introPan) {
            if (this.game.anyKey) {
                this.slowPan = false;
                this.panDelay = -1;
            }

            go = false;

            this.game.clearKeys();
        }

        // At most one move per tick, checked in the order left, right, up, down, and each taken
        // move clears its flags.
        if (go) {
            if (this.game.keyLeft || this.game.actionLeft) {
                this.game.actionLeft = false;
                this.game.keyLeft = false;

                // One tile is tileSize << 3 in the eighths used by posX.
                this.posX -= (this.tileSize << 3);

                if (this.doubleStepTimer >= 0)
                    this.posX -= (this.tileSize << 3);

                this.moveCount++;

                this.playerImg = this.playerLeft;

                if (this.superTimer > 0) {
                    this.hatImg = this.hatSuperFLR;
                } else if (this.shield > 0) {
                    this.hatImg = this.hatShieldLR;
                } else {
                    this.hatImg = this.hatBack;
                }
                this.moveDir = 2;
            } else if (this.game.keyRight || this.game.actionRight) {
                this.game.actionRight = false;
                this.game.keyRight = false;

                this.posX += (this.tileSize << 3);

                if (this.doubleStepTimer >= 0)
                    this.posX += (this.tileSize << 3);

                this.moveCount++;

                this.playerImg = this.playerRight;

                if (this.superTimer > 0) {
                    this.hatImg = this.hatSuperFLR;
                } else if (this.shield > 0) {
                    this.hatImg = this.hatShieldLR;
                } else {
                    this.hatImg = this.hatFront;
                }
                this.moveDir = 3;

            } else if (this.game.keyUp || this.game.actionUp) {
                this.game.actionUp = false;
                this.game.keyUp = false;

                // Up is taken only while posY is above 0. A blocked step keeps the facing and does
                // not count as a move.
                if (this.posY > 0) {
                    this.posY -= (this.tileSize);

                    if (this.doubleStepTimer >= 0)
                        this.posY -= (this.tileSize);

                    this.moveCount++;

                    this.playerImg = this.playerBack;

                    if (this.superTimer > 0) {
                        this.hatImg = this.hatSuperB;
                    } else if (this.shield > 0) {
                        this.hatImg = this.hatShieldFB;
                    } else {
                        this.hatImg = this.hatBack;
                    }
                    this.moveDir = 0;
                }
            } else if (this.game.keyDown || this.game.actionDown) {
                this.game.actionDown = false;
                this.game.keyDown = false;
                // Down is taken only while the next tile still lies inside the map height.
                if (this.posY + this.tileSize < this.mapH) {
                    this.posY += (this.tileSize);

                    if (this.doubleStepTimer >= 0)
                        this.posY += (this.tileSize);

                    this.moveCount++;

                    this.playerImg = this.playerFront;

                    if (this.superTimer > 0) {
                        this.hatImg = this.hatSuperFLR;
                    } else if (this.shield > 0) {
                        this.hatImg = this.hatShieldFB;
                    } else {
                        this.hatImg = this.hatFront;
                    }

                    this.moveDir = 1;
                }
            }
        }

        // On the two-lane row kinds 3, 6, 7 and 8 the player is not clamped here; handleInput
        // wraps posX with wrapPosition on such rows instead.
        int hazardType = this.hazards[this.playerRow].getType();

        if ((hazardType != 6) && (hazardType != 7) && (hazardType != 8) && (hazardType != 3)) {
            // check boundaries
            if (this.posX < 0) {
                this.posX = 0;
            }
            // The right limit is mapW minus the player width, converted to eighths. Example: mapW
            // 176 and playerW 8 give 1344.
            if ((this.posX >> 3) + this.playerW > this.mapW) {
                this.posX = ((this.mapW - this.playerW) << 3);
            }
        }

        // drawX closes a quarter of the gap each tick and snaps once the gap is below 4. A gap
        // over half a tile (tileSize << 2 eighths) raises hop towards a quarter tile, and a
        // smaller gap divides hop by 4. Example: tileSize 16, a fresh step of 128 eighths and hop
        // 0 give hop (4 - 0) >> 1 = 2.
        if (this.posX != this.drawX) {
            int t = this.posX - this.drawX;
            this.drawX += (t >> 2);
            if (t < 0)
                t = -t;
            if ((t < 4))
                this.drawX = this.posX;

            if (t > (this.tileSize << 2)) {
                this.hop += ((this.tileSize >> 2) - this.hop) >> 1;
            } else {
                this.hop = this.hop >> 2;
            }
        }

        // Vertically the gap is in pixels. A gap above a quarter tile raises hop by a quarter of
        // its distance to half a tile, and a smaller gap divides hop by 4.
        if (this.posY != this.drawY) {
            int t = this.posY - this.drawY;
            this.drawY += (t >> 2);
            if (t < 0)
                t = -t;
            if ((t < 4))
                this.drawY = this.posY;

            if (t > (this.tileSize >> 2)) {
                this.hop += ((this.tileSize >> 1) - this.hop) >> 2;
            } else {
                this.hop = this.hop >> 2;
            }

            if (t > (this.tileSize >> 2)) {
                this.hop += ((this.tileSize >> 1) - this.hop) >> 2;
            } else {
                this.hop = this.hop >> 2;
            }
        }
    }

    private void drawPlayer(Graphics g) {

        // While blinking in normal mode the player is hidden when the low four bits of blinkTimer
        // are 9 to 15, 7 ticks of every 16.
        if ((this.playerMode == 0) && (this.blinkTimer > 0) && ((this.blinkTimer & 15) > 8))
            return;

        g.setClip(this.viewX, this.viewY, this.viewW, this.viewH);

        this.hazards[this.playerRow].getType();
        // The row offset raises everything drawn on the player's row, so the player moves up and
        // down with it.
        int offset = this.hazards[this.playerRow].getOffset();

        // carried item behind the player
        if ((this.levelType != 11) && (this.levelType != 12)) {
            // Only types 10, 11 and 12 draw the carried item. The type 10 copy also sinks with
            // sinkY, and the types 11 and 12 copy does not.
            if ((this.levelType == 10) && (this.carrying) && ((this.playerMode == 0) || (this.playerMode == 1))) {
                if (this.playerImg == this.playerFront) {
                    // Facing front, the item is centred on the player and raised by half the
                    // player height plus an eighth of its own height. Facing left or right, it is
                    // shifted a quarter of its width towards the back.
                    int x = this.viewX + this.scrollX + (this.drawX >> 3)
                            + ((this.playerImg.getWidth() - this.carryImg.getWidth()) >> 1);
                    int y = this.viewY + this.scrollY + this.drawY - (this.playerImg.getHeight() >> 1)
                            - (this.carryImg.getHeight() >> 3) - offset - this.hop;
                    g.setClip(x, y, this.carryImg.getWidth(), this.carryImg.getHeight());
                    g.drawImage(this.carryImg, x, y + (this.sinkY >> 3), Graphics.TOP | Graphics.LEFT);
                } else if (this.playerImg == this.playerLeft) {
                    int x = this.viewX + this.scrollX + (this.drawX >> 3)
                            + ((this.playerImg.getWidth() - this.carryImg.getWidth()) >> 1)
                            + (this.carryImg.getWidth() >> 2);
                    int y = this.viewY + this.scrollY + this.drawY - (this.playerImg.getHeight() >> 1) - offset
                            - this.hop;
                    g.setClip(x, y, this.carryImg.getWidth(), this.carryImg.getHeight());
                    g.drawImage(this.carryImg, x, y + (this.sinkY >> 3), Graphics.TOP | Graphics.LEFT);
                } else if (this.playerImg == this.playerRight) {
                    int x = this.viewX + this.scrollX + (this.drawX >> 3)
                            + ((this.playerImg.getWidth() - this.carryImg.getWidth()) >> 1)
                            - (this.carryImg.getWidth() >> 2);
                    int y = this.viewY + this.scrollY + this.drawY - (this.playerImg.getHeight() >> 1) - offset
                            - this.hop;
                    g.setClip(x, y, this.carryImg.getWidth(), this.carryImg.getHeight());
                    g.drawImage(this.carryImg, x, y + (this.sinkY >> 3), Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            if ((this.carrying) && ((this.playerMode == 0) || (this.playerMode == 1))) {
                if (this.playerImg == this.playerFront) {
                    int x = this.viewX + this.scrollX + (this.drawX >> 3)
                            + ((this.playerImg.getWidth() - this.carryImg.getWidth()) >> 1);
                    int y = this.viewY + this.scrollY + this.drawY - (this.playerImg.getHeight() >> 1)
                            - (this.carryImg.getHeight() >> 3) - offset - this.hop;
                    g.setClip(x, y, this.carryImg.getWidth(), this.carryImg.getHeight());
                    g.drawImage(this.carryImg, x, y, Graphics.TOP | Graphics.LEFT);
                } else if (this.playerImg == this.playerLeft) {
                    int x = this.viewX + this.scrollX + (this.drawX >> 3)
                            + ((this.playerImg.getWidth() - this.carryImg.getWidth()) >> 1)
                            + (this.carryImg.getWidth() >> 2);
                    int y = this.viewY + this.scrollY + this.drawY - (this.playerImg.getHeight() >> 1) - offset
                            - this.hop;
                    g.setClip(x, y, this.carryImg.getWidth(), this.carryImg.getHeight());
                    g.drawImage(this.carryImg, x, y, Graphics.TOP | Graphics.LEFT);
                } else if (this.playerImg == this.playerRight) {
                    int x = this.viewX + this.scrollX + (this.drawX >> 3)
                            + ((this.playerImg.getWidth() - this.carryImg.getWidth()) >> 1)
                            - (this.carryImg.getWidth() >> 2);
                    int y = this.viewY + this.scrollY + this.drawY - (this.playerImg.getHeight() >> 1) - offset
                            - this.hop;
                    g.setClip(x, y, this.carryImg.getWidth(), this.carryImg.getHeight());
                    g.drawImage(this.carryImg, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        switch (this.playerMode) {
        case 0: {
            // The shadow ignores the view clip and is drawn against the whole screen.
            g.setClip(0, 0, this.game.W, this.game.H);

            // shadow
            if (this.hop != 0) {
                // The smaller shadow is used while the player is in the air, the larger one while
                // standing.
                g.drawImage(this.shadowSmall,
                        this.viewX + this.scrollX + (this.drawX >> 3)
                                + ((this.playerImg.getWidth() - this.shadowSmall.getWidth()) >> 1),
                        this.viewY + this.scrollY + this.drawY + (this.playerImg.getHeight() >> 1)
                                - (this.shadowSmall.getHeight() >> 1) - offset,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(this.shadowBig,
                        this.viewX + this.scrollX + (this.drawX >> 3)
                                + ((this.playerImg.getWidth() - this.shadowBig.getWidth()) >> 1),
                        this.viewY + this.scrollY + this.drawY + (this.playerImg.getHeight() >> 1)
                                - (this.shadowBig.getHeight() >> 1) - offset,
                        Graphics.TOP | Graphics.LEFT);
            }

            // y is the sprite top: half its height above drawY, raised by the row offset and the
            // hop, and lowered by sinkY in pixels.
            int x = this.viewX + this.scrollX + (this.drawX >> 3);
            int y = this.viewY + this.scrollY + this.drawY - (this.playerImg.getHeight() >> 1) - offset - this.hop
                    + (this.sinkY >> 3);
            // The clip runs from the top of the hat to the bottom of the sprite at rest, across
            // the full width, so a sprite pushed down by sinkY is cut off at the row line.
            g.setClip(0, this.viewY + this.scrollY + this.drawY - (this.playerImg.getHeight() >> 1)
                    - this.hatImg.getHeight() - offset, this.game.W,
                    this.playerImg.getHeight() + this.hatImg.getHeight());
            g.drawImage(this.playerImg, x, y, Graphics.TOP | Graphics.LEFT);

            // hat
            int hatY = y - ((this.hatImg.getHeight() >> 1) + (this.hatImg.getHeight() >> 3)
                    + (this.hatImg.getHeight() >> 4));
            // The hat is centred over the sprite and raised by 1/2 + 1/8 + 1/16 of its own height.
            // Example: a 16-pixel hat sits 11 pixels above the sprite top.
            g.drawImage(this.hatImg, x + ((this.playerImg.getWidth() - this.hatImg.getWidth()) >> 1), hatY,
                    Graphics.TOP | Graphics.LEFT);
            break;
        }
        case 1:
            // The hit pause shows the bare sprite without hat, hop or sink.
            g.drawImage(this.playerImg, this.viewX + this.scrollX + (this.drawX >> 3),
                    this.viewY + this.scrollY + this.drawY - (this.playerImg.getHeight() >> 1) - offset,
                    Graphics.TOP | Graphics.LEFT);
            break;
        case 4:
        case 6: {
            int x = this.viewX + this.scrollX + (this.drawX >> 3);
            int y = this.viewY + this.scrollY + this.drawY - (this.playerImg.getHeight() >> 1) - offset
                    + (this.sinkY >> 3);
            g.setClip(0, this.viewY + this.scrollY + this.drawY - (this.playerImg.getHeight() >> 1)
                    - this.hatImg.getHeight() - offset, this.game.W,
                    this.playerImg.getHeight() + this.hatImg.getHeight());
            g.drawImage(this.playerImg, x, y, Graphics.TOP | Graphics.LEFT);

            int hatY = y - ((this.hatImg.getHeight() >> 1) + (this.hatImg.getHeight() >> 3)
                    + (this.hatImg.getHeight() >> 4));
            g.drawImage(this.hatImg, x + ((this.playerImg.getWidth() - this.hatImg.getWidth()) >> 1), hatY,
                    Graphics.TOP | Graphics.LEFT);
            break;
        }
        case 5: {
            // Mode 5 draws only the hat, moved by driftX in pixels and lowered by sinkY.
            int x = this.viewX + this.scrollX + (this.drawX >> 3) + (this.driftX >> 3);
            int y = this.viewY + this.scrollY + this.drawY - (this.playerImg.getHeight() >> 1) - offset
                    + (this.sinkY >> 3)
                    - ((this.hatImg.getHeight() >> 1) + (this.hatImg.getHeight() >> 3) + (this.hatImg.getHeight() >> 4));
            g.drawImage(this.hatImg, x + ((this.playerImg.getWidth() - this.hatImg.getWidth()) >> 1), y,
                    Graphics.TOP | Graphics.LEFT);
            break;
        }
        case 7:
            // Mode 7 draws the sinking player only until updateState sets driftSpeed at the end of
            // the sink.
            if (this.driftSpeed == 0) {
                int x = this.viewX + this.scrollX + (this.drawX >> 3);
                int y = this.viewY + this.scrollY + this.drawY - (this.playerImg.getHeight() >> 1) - offset
                        + (this.sinkY >> 3);
                g.setClip(0, this.viewY + this.scrollY + this.drawY - (this.playerImg.getHeight() >> 1)
                        - this.hatImg.getHeight() - offset, this.game.W,
                        this.playerImg.getHeight() + this.hatImg.getHeight());
                g.drawImage(this.playerImg, x, y, Graphics.TOP | Graphics.LEFT);

                int hatY = y - ((this.hatImg.getHeight() >> 1) + (this.hatImg.getHeight() >> 3)
                        + (this.hatImg.getHeight() >> 4));
                g.drawImage(this.hatImg, x + ((this.playerImg.getWidth() - this.hatImg.getWidth()) >> 1), hatY,
                        Graphics.TOP | Graphics.LEFT);
            }
            break;
        default:
            break;
        }

        // carried item in front of the player when seen from behind
        if ((this.levelType != 11) && (this.levelType != 12)) {
            // Seen from behind, the carried item is drawn after the player so it covers the back.
            if ((this.levelType == 10) && (this.carrying) && ((this.playerMode == 0) || (this.playerMode == 1))
                    && (this.playerImg == this.playerBack)) {
                int x = this.viewX + this.scrollX + (this.drawX >> 3)
                        + ((this.playerImg.getWidth() - this.carryImg.getWidth()) >> 1);
                int y = this.viewY + this.scrollY + this.drawY - (this.playerImg.getHeight() >> 1) - offset - this.hop;
                g.setClip(x, y, this.carryImg.getWidth(), this.carryImg.getHeight());
                g.drawImage(this.carryImg, x, y + (this.sinkY >> 3), Graphics.TOP | Graphics.LEFT);
            }
        } else {
            if ((this.carrying) && ((this.playerMode == 0) || (this.playerMode == 1))
                    && (this.playerImg == this.playerBack)) {
                int x = this.viewX + this.scrollX + (this.drawX >> 3)
                        + ((this.playerImg.getWidth() - this.carryImg.getWidth()) >> 1);
                int y = this.viewY + this.scrollY + this.drawY - (this.playerImg.getHeight() >> 1) - offset - this.hop;
                g.setClip(x, y, this.carryImg.getWidth(), this.carryImg.getHeight());
                g.drawImage(this.carryImg, x, y + (this.sinkY >> 3), Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private void resolveHazard(int x, int y, int row) {
        // Asks the row for a code at the player's centre, posX plus half the width in eighths,
        // passing whether a shield is up. Codes: -1 back to normal mode, 0 undo the move, 1, 5 and
        // 6 cost a life unless protected, 2 and 4 a goal or platform landing, 3 a platform pickup.
        // Types 11 to 13 and the other types handle different subsets of these.
        int result = this.hazards[row].hit(this.posX + (this.playerW << 2), (this.shield > 0), false);

        if (this.levelType == 13) {

            // On type 13, once the fill's lower edge is below the player's top, code 6 is forced
            // and the fill counts as a harmful hit.
            if (this.levelType == 13 && (this.riseLevel >> 3) > this.posY) {
                result = 6;
            }

            switch (result) {
            case -1:
                if (this.playerMode != 0) {
                    setPlayerMode(0);
                }
                break;
            case 0:
                setPlayerMode(0);

                // Code 0 puts the player back at the position from before this tick's move, so
                // that spot cannot be entered.
                this.posX = x;
                this.posY = y;
                this.moveDir = -1;
                break;
            case 1:
            case 5:
            case 6:
                setPlayerMode(0);

                // A hit takes a shield point only if hitLock is clear and the row's drift() is 0.
                // The early returns below skip the hitLock reset at the end, so while the player
                // stays in a harmful spot only the first tick costs a point. A puff shows each
                // absorbed hit, and at 0 the plain hat comes back.
                if (this.shield >= 0 && !this.hitLock && this.hazards[row].drift() == 0) {
                    this.hitLock = true;
                    this.shield--;
                    if (this.shield >= 0)
                        addPuff((this.posX >> 3), this.posY);
                    if (this.shield <= 0) {
                        if (this.playerImg == this.playerFront) {
                            this.hatImg = this.hatFront;
                        } else if (this.playerImg == this.playerBack) {
                            this.hatImg = this.hatBack;
                        } else if (this.playerImg == this.playerLeft) {
                            this.hatImg = this.hatBack;
                        } else if (this.playerImg == this.playerRight) {
                            this.hatImg = this.hatFront;
                        }

                        this.blinkTimer = 50;
                    }
                }

                // Any shield of 0 or more protects against rows that are not saw-like. Saw-like
                // rows go on to the super and ghost checks.
                if (this.shield >= 0 && !this.hazards[row].isSawLike()) {
                    return;
                }
                // With super on theme 1, a saw-like row only pushes the sprite down a little and
                // sets bounced, so updateState skips one tick of sinkY decay.
                if (this.superTimer >= 0 && this.hazards[row].isSawLike() && this.theme == 1) {
                    if (this.sinkY >> 3 < (this.playerImg.getHeight() >> 1) + (this.playerImg.getHeight() >> 3)
                            + (this.playerImg.getHeight() >> 4))
                        this.sinkY += 4;

                    this.bounced = true;
                    return;
                }
                // The ghost power lets saw-like rows pass without harm.
                if (this.ghostTimer >= 0 && this.hazards[row].isSawLike()) {
                    return;
                }

                // The loss animation depends on the cause: codes 5 and 6 and row types 1, 5 and 9
                // give mode 5, type 2 gives mode 4, the two-lane kinds give mode 7 on even themes
                // and mode 6 on odd ones, and every other type gives the hit pause of mode 1.
                if (result != 5 && result != 6) {
                    if (this.hazards[row].getType() == 2) {
                        setPlayerMode(4);
                    } else if (this.hazards[row].getType() != 1 && this.hazards[row].getType() != 9
                            && this.hazards[row].getType() != 5) {
                        if (this.hazards[row].getType() != 3 && this.hazards[row].getType() != 6
                                && this.hazards[row].getType() != 7 && this.hazards[row].getType() != 8
                                && this.hazards[row].getType() != 15 && this.hazards[row].getType() != 16
                                && this.hazards[row].getType() != 17 && this.hazards[row].getType() != 18) {
                            setPlayerMode(1);
                        } else if (this.theme % 2 == 0) {
                            setPlayerMode(7);
                        } else {
                            setPlayerMode(6);
                        }
                    } else {
                        setPlayerMode(5);
                    }
                } else {
                    setPlayerMode(5);
                }
                // The life is taken after the mode is set, and the mode's timer later checks lives
                // to choose between a restart and state 8.
                countLifeLost();
                this.lives--;
                break;
            case 2:
                // Code 2 puts the player on the platform in mode 3, where only down moves are
                // taken.
                setPlayerMode(3);
                break;
            default:
                break;
            }

            // Reached only when no early return was taken, so a later clean tick lets the shield
            // absorb again.
            this.hitLock = false;

        } else if ((this.levelType != 11) && (this.levelType != 12)) {
            // Types 4 and 10 never see code 6 and have no platform mode; here code 2 or 4 is a
            // goal.
            switch (result) {
            case 0:
                this.posX = x;
                this.posY = y;
                this.moveDir = -1;
                break;
            case 1:
            case 5:
                // Same shield rule as above, except that the blink here starts on every absorbed
                // hit, not only the last.
                if (this.shield >= 0 && !this.hitLock && this.hazards[row].drift() == 0) {
                    this.hitLock = true;
                    this.shield--;
                    if (this.shield >= 0)
                        addPuff((this.posX >> 3), this.posY);
                    if (this.shield <= 0) {
                        if (this.playerImg == this.playerFront) {
                            this.hatImg = this.hatFront;
                        } else if (this.playerImg == this.playerBack) {
                            this.hatImg = this.hatBack;
                        } else if (this.playerImg == this.playerLeft) {
                            this.hatImg = this.hatBack;
                        } else if (this.playerImg == this.playerRight) {
                            this.hatImg = this.hatFront;
                        }
                    }

                    this.blinkTimer = 50;
                }

                if (this.shield >= 0 && !this.hazards[row].isSawLike()) {
                    return;
                }
                if (this.superTimer >= 0 && this.hazards[row].isSawLike() && this.theme == 1) {
                    if (this.sinkY >> 3 < (this.playerImg.getHeight() >> 1) + (this.playerImg.getHeight() >> 3)
                            + (this.playerImg.getHeight() >> 4))
                        this.sinkY += 4;

                    this.bounced = true;
                    return;
                }
                if (this.ghostTimer >= 0 && this.hazards[row].isSawLike()) {
                    return;
                }

                // Code 5 gives the drifting loss of mode 5 before the row type is looked at.
                if (result == 5) {
                    setPlayerMode(5);
                } else if (this.hazards[row].getType() == 2) {
                    setPlayerMode(4);
                } else if (this.hazards[row].getType() != 1 && this.hazards[row].getType() != 9
                        && this.hazards[row].getType() != 5) {
                    if (this.hazards[row].getType() != 3 && this.hazards[row].getType() != 6
                            && this.hazards[row].getType() != 7 && this.hazards[row].getType() != 8
                            && this.hazards[row].getType() != 15 && this.hazards[row].getType() != 16
                            && this.hazards[row].getType() != 17 && this.hazards[row].getType() != 18) {
                        setPlayerMode(1);
                    } else if (this.theme % 2 == 0) {
                        setPlayerMode(7);
                    } else {
                        setPlayerMode(6);
                    }
                } else {
                    setPlayerMode(5);
                }
                countLifeLost();
                this.lives--;
                break;
            case 2: // goal reached
                // Each goal gives 250 points, and the last goal adds 2000 more. Example with 3
                // goals: 250, 250 and 2250.
                this.goalsReached++;
                if (this.goalsReached >= this.goalCount) {
                    this.score += 2000;
                }

                this.score += 250;
                setPlayerMode(2);
                break;
            case 4:
                // Code 4 scores like code 2 and also shows a puff at the player's centre.
                this.goalsReached++;
                if (this.goalsReached >= this.goalCount) {
                    this.score += 2000;
                }

                this.score += 250;
                setPlayerMode(2);

                addPuff((this.posX >> 3) + (this.playerW >> 1), this.posY);
                break;
            default:
                break;
            }

            this.hitLock = false;

        } else {

            // On type 12 the fill forces code 6 once its lower edge is below the player's top, as
            // on type 13.
            if (this.levelType == 12 && (this.riseLevel >> 3) > this.posY) {
                result = 6;
            }

            switch (result) {
            case -1:
                if (this.playerMode != 0) {
                    setPlayerMode(0);
                }
                break;
            case 0:
                setPlayerMode(0);

                this.posX = x;
                this.posY = y;
                this.moveDir = -1;
                break;
            case 1:
            case 5:
            case 6:
                setPlayerMode(0);

                if (this.shield >= 0 && !this.hitLock && this.hazards[row].drift() == 0) {
                    this.hitLock = true;
                    this.shield--;
                    if (this.shield >= 0)
                        addPuff((this.posX >> 3), this.posY);
                    if (this.shield <= 0) {
                        if (this.playerImg == this.playerFront) {
                            this.hatImg = this.hatFront;
                        } else if (this.playerImg == this.playerBack) {
                            this.hatImg = this.hatBack;
                        } else if (this.playerImg == this.playerLeft) {
                            this.hatImg = this.hatBack;
                        } else if (this.playerImg == this.playerRight) {
                            this.hatImg = this.hatFront;
                        }

                        this.blinkTimer = 50;
                    }
                }

                if (this.shield >= 0 && !this.hazards[row].isSawLike()) {
                    return;
                }
                if (this.superTimer >= 0 && this.hazards[row].isSawLike() && this.theme == 1) {
                    if (this.sinkY >> 3 < (this.playerImg.getHeight() >> 1) + (this.playerImg.getHeight() >> 3)
                            + (this.playerImg.getHeight() >> 4))
                        this.sinkY += 4;

                    this.bounced = true;
                    return;
                }
                if (this.ghostTimer >= 0 && this.hazards[row].isSawLike()) {
                    return;
                }

                if (result != 5 && result != 6) {
                    if (this.hazards[row].getType() == 2) {
                        setPlayerMode(4);
                    } else if (this.hazards[row].getType() != 1 && this.hazards[row].getType() != 9
                            && this.hazards[row].getType() != 5) {
                        if (this.hazards[row].getType() != 3 && this.hazards[row].getType() != 6
                                && this.hazards[row].getType() != 7 && this.hazards[row].getType() != 8
                                && this.hazards[row].getType() != 15 && this.hazards[row].getType() != 16
                                && this.hazards[row].getType() != 17 && this.hazards[row].getType() != 18) {
                            setPlayerMode(1);
                        } else if (this.theme % 2 == 0) {
                            setPlayerMode(7);
                        } else {
                            setPlayerMode(6);
                        }
                    } else {
                        setPlayerMode(5);
                    }
                } else {
                    setPlayerMode(5);
                }
                countLifeLost();
                this.lives--;
                break;
            case 2:
                setPlayerMode(3);
                break;
            case 3:
                // Code 3 picks up the item from the platform. Only the first pickup gives 100
                // points and a popup, switches the music and calls setPhase(1); on type 12 it also
                // shows hint 18.
                setPlayerMode(3);

                if (!this.carrying) {
                    this.score += 100;
                    addPopup((this.drawX >> 3) + (this.playerW >> 1), this.drawY, 100);

                    this.game.playMusic(4);
                    setPhase(1);
                    if (this.levelType == 12) {
                        showHint(18);
                    }
                }

                this.carrying = true;
                break;
            default:
                break;
            }

            this.hitLock = false;
        }

        // bonus for reaching a new row
        if (this.moveDir != -1 && this.posY == this.drawY) {
            // Once the hop has landed (posY equals drawY), the last move is checked against
            // bestRow. Going up past it scores on types 4 and 10, and on 11 and 12 while not
            // carrying. Going down below it scores on types 11 to 13 while carrying. Each counts a
            // hit, and from the fourth hit on a popup shows ten times the hit total.
            if (this.moveDir == 0) {
                if ((this.levelType != 11) && (this.levelType != 12)) {
                    if (((this.levelType == 4) || (this.levelType == 10)) && this.bestRow < this.playerRow) {
                        this.bestRow = this.playerRow;

                        addHit();

                        if (getHitTotal() >= 4)
                            addPopup((this.drawX >> 3) + (this.playerW >> 1), this.drawY + this.playerH,
                                    getHitTotal() * 10);
                    }
                } else if (!isCarrying() && this.bestRow < this.playerRow) {
                    this.bestRow = this.playerRow;

                    addHit();

                    if (getHitTotal() >= 4)
                        addPopup((this.drawX >> 3) + (this.playerW >> 1), this.drawY + this.playerH,
                                getHitTotal() * 10);
                }

            } else if (this.moveDir == 1
                    && ((this.levelType == 11) || (this.levelType == 12) || (this.levelType == 13))
                    && isCarrying() && this.bestRow > this.playerRow) {
                this.bestRow = this.playerRow;

                addHit();

                if (getHitTotal() >= 4)
                    addPopup((this.drawX >> 3) + (this.playerW >> 1), this.drawY + this.playerH,
                            getHitTotal() * 10);
            }

            // moveDir is cleared so each move is judged once.
            this.moveDir = -1;
        }
    }

    private void checkPickupHit(int lastX, int lastY, int row) {
        // Skipped while the letter drops in or is gone. Three points of the player, its left edge,
        // right edge and centre in eighths, are each tested from drawX to lastX: a hit if the
        // point lies within half the letter width of pickupX, or if the step jumped across that
        // whole span in either direction. Example: pickupX 800 and pickupW 16 give the span 736 to
        // 864.
        if ((this.pickupPhase != 3) && (this.pickupPhase != 1)) {
            if ((this.pickupRow > 0) && (this.pickupRow == row)) {

                int hitResult = 0;

                // the step from the drawn to the new position crosses the letter
                int from = this.drawX;
                int to = lastX;

                if (((from >= this.pickupX - (this.pickupW << 2)) && (from <= this.pickupX + (this.pickupW << 2)))
                        || ((to <= this.pickupX - (this.pickupW << 2)) && (from >= this.pickupX + (this.pickupW << 2)))
                        || ((from <= this.pickupX - (this.pickupW << 2)) && (to >= this.pickupX + (this.pickupW << 2)))) {
                    hitResult = 1;
                }

                from = this.drawX + (this.playerW << 3);
                to = lastX + (this.playerW << 3);

                if (((from >= this.pickupX - (this.pickupW << 2)) && (from <= this.pickupX + (this.pickupW << 2)))
                        || ((to <= this.pickupX - (this.pickupW << 2)) && (from >= this.pickupX + (this.pickupW << 2)))
                        || ((from <= this.pickupX - (this.pickupW << 2)) && (to >= this.pickupX + (this.pickupW << 2)))) {
                    hitResult = 1;
                }

                // check center point
                from = this.drawX + (this.playerW << 2);
                to = lastX + (this.playerW << 2);

                if (((from >= this.pickupX - (this.pickupW << 2)) && (from <= this.pickupX + (this.pickupW << 2)))
                        || ((to <= this.pickupX - (this.pickupW << 2)) && (from >= this.pickupX + (this.pickupW << 2)))
                        || ((from <= this.pickupX - (this.pickupW << 2)) && (to >= this.pickupX + (this.pickupW << 2)))) {
                    hitResult = 1;
                }

                if (hitResult != 0) {
                    // The flag is set before collectLetter, which gets the letter's screen
                    // position, and pickupRow -1 frees the slot for the next letter.
                    this.letters[this.pickupLetter] = true;
                    collectLetter(this.pickupLetter, this.viewX + this.scrollX + (this.pickupX >> 3),
                            this.viewY + this.scrollY + this.pickupY);
                    this.pickupRow = -1;

                    this.score += 250;

                    int q;
                    // The loop stops at the first missing letter, so q equals the length only when
                    // every flag is set.
                    for (q = 0; q < this.letters.length && this.letters[q]; q++) {
                    }

                    // A full word gives 2500 on top of the letter's 250 and starts the 10-tick
                    // timer that clears it.
                    if (q >= this.letters.length) {
                        // the whole word is complete
                        this.wordTimer = 10;

                        this.score += 2500;
                    }
                }
            }

            // A letter on a spot where its row reports code 1 is removed with a puff.
            if ((this.pickupRow > 0) && (this.hazards[this.pickupRow].hit(this.pickupX, false, false) == 1)) {
                setPickupPhase(3);
            }
        }
    }

    /**
     * Moves keys that left the map to a random free row.
     */
    private void updateKeys() {
        // Marks the rows that already hold a key, so a moved key does not share a row with
        // another.
        boolean rows[] = new boolean[this.rowCount];

        for (int i = 0; i < this.keyCount; i++) {
            rows[this.keyRow[i]] = true;
        }

        for (int i = 0; i < this.keyCount; i++) {
            // A key counts as lost once it is more than its own width past either side of the map.
            if (this.keyActive[i] && (((this.keyX[i] >> 3) + this.keyW < 0)
                    || ((this.keyX[i] >> 3) - this.keyW > this.mapW))) {
                rows[this.keyRow[i]] = false;

                // Starts at a random row and tries each row once, wrapping to 0, taking the first
                // free row with a spawnPoint of 0 or more. If none fits, the key stays off the map
                // and is tried again next tick.
                int row = this.game.random(this.rowCount);
                int tries = 0;

                while (tries < this.rowCount) {
                    if (row >= this.rowCount) {
                        row = 0;
                    }

                    if (!rows[row]) {
                        int pos = this.hazards[row].spawnPoint();
                        if (pos >= 0) {
                            // spawn here
                            Hazard h = this.hazards[row];

                            this.keyRow[i] = row;

                            this.keyX[i] = pos;
                            this.keyY[i] = h.getOriginY();

                            rows[row] = true;

                            addPuff(this.keyX[i] >> 3, this.keyY[i] + (this.tileSize >> 1));
                            break;
                        }
                    }
                    tries++;
                    row++;
                }
            }
        }
    }

    private void collectKeys(int x, int y, int row) {
        // Only one item is held at a time, so no key is taken while carrying.
        if (this.carrying)
            return;

        // Uses the same three-point swept test as the letters, against every active key on the
        // player's row.
        for (int i = 0; i < this.keyCount; i++) {
            if (this.keyActive[i] && row == this.keyRow[i]) {
                int hitResult = 0;

                int from = this.drawX;
                int to = x;

                if (((from >= this.keyX[i] - (this.keyW << 2)) && (from <= this.keyX[i] + (this.keyW << 2)))
                        || ((to <= this.keyX[i] - (this.keyW << 2)) && (from >= this.keyX[i] + (this.keyW << 2)))
                        || ((from <= this.keyX[i] - (this.keyW << 2)) && (to >= this.keyX[i] + (this.keyW << 2)))) {
                    hitResult = 1;
                }

                // check center point
                from = this.drawX + (this.playerW << 2);
                to = x + (this.playerW << 2);

                if (((from >= this.keyX[i] - (this.keyW << 2)) && (from <= this.keyX[i] + (this.keyW << 2)))
                        || ((to <= this.keyX[i] - (this.keyW << 2)) && (from >= this.keyX[i] + (this.keyW << 2)))
                        || ((from <= this.keyX[i] - (this.keyW << 2)) && (to >= this.keyX[i] + (this.keyW << 2)))) {
                    hitResult = 1;
                }

                from = this.drawX + (this.playerW << 3);
                to = x + (this.playerW << 3);

                if (((from >= this.keyX[i] - (this.keyW << 2)) && (from <= this.keyX[i] + (this.keyW << 2)))
                        || ((to <= this.keyX[i] - (this.keyW << 2)) && (from >= this.keyX[i] + (this.keyW << 2)))
                        || ((from <= this.keyX[i] - (this.keyW << 2)) && (to >= this.keyX[i] + (this.keyW << 2)))) {
                    hitResult = 1;
                }

                // Taking a key sets carrying and hides the key, and drawPlayer then shows it with
                // the player.
                if (hitResult != 0) {
                    this.carrying = true;
                    this.keyActive[i] = false;
                }
            }
        }
    }

    /**
     * Reads the stage data and builds its rows.
     */
    private void loadStage(int level) {
        // Reads a stage file: a row-count byte, a theme byte, then for each row a type byte
        // followed by that type's own bytes. Rows are built from the bottom up, and the stage kind
        // comes from the special row read last.
        int a, b, c, d;

        // In demo mode, levels from 5 on switch the game to state 42 and load nothing.
        if (this.game.demoMode && level >= 5) {
            this.game.setState(42);
            return;
        }

        // Stage files repeat every 32 levels; the cycle number level / 32 later raises the row
        // speeds.
        DataReader reader = this.game.openReader("FL" + (level % 32));

        // Each of levels 2, 3, 4 and 7 to 10 has its own hint; every other level shows hint 10.
        if (level == 10) {
            showHint(17);
        } else if (level == 9) {
            showHint(16);
        } else if (level == 8) {
            showHint(15);
        } else if (level == 7) {
            showHint(14);
        } else if (level == 4) {
            showHint(13);
        } else if (level == 3) {
            showHint(12);
        } else if (level == 2) {
            showHint(11);
        } else {
            showHint(10);
        }

        // stage is advanced here, so after a load it is one more than the level just read.
        this.stage++;

        this.goalsReached = 0;
        this.carryImg = null;
        // The number of rows comes from the first byte of the file and sets the map height below.
        this.rowCount = reader.readByte();
        this.theme = reader.readByte();

        this.hazards = new Hazard[this.rowCount];

        // The tile size is the width of a ground image, so all row and player sizes follow the
        // art.
        this.tileSize = this.game.getImage("FG0_0").getWidth();

        this.mapH = this.rowCount * this.tileSize;
        this.mapW = this.viewW;

        // Row 0 lies at the bottom, one tile above mapH. Each row read below sits one tile higher,
        // as rowY drops by tileSize per row.
        int rowY = this.mapH - this.tileSize;

        // The player is half a tile, rounded up. Example: tileSize 15 gives 15 - 7 = 8.
        this.playerW = this.tileSize - (this.tileSize >> 1);
        this.playerH = this.tileSize - (this.tileSize >> 1);

        // Type 4 holds unless a row of type 10 to 13 is read.
        this.levelType = 4;

        // Every stage opens with a slow intro pan: the camera starts one tile down and waits 70
        // ticks.
        this.slowPan = true;
        this.introPan = true;
        this.panDelay = 70;

        // mapW equals viewW, so the camera starts horizontally at 0.
        this.scrollX = (this.viewW - this.mapW) >> 1;
        this.scrollY = this.tileSize;
        this.targetScrollX = this.scrollX;
        this.targetScrollY = this.scrollY;

        this.pickupRow = -1;
        this.deliveries = 0;
        this.deliveriesNeeded = 0;
        this.targets = null;
        this.goalCount = 0;
        this.keyCount = 0;

        for (int i = 0; i < this.rowCount; i++) {
            // Each row starts with its type byte, which decides how many more bytes it reads.
            byte rowType = reader.readByte();

            if (rowType == 9) {
                // Route rows: a point count, then four bytes per point. x is a percentage of the
                // map width in eighths, divided before multiplying: width 176 gives 1408 / 100 =
                // 14 per percent, so 50 becomes 700. The other three bytes are scaled by 30.
                int pointCount = reader.readByte();

                int[] x = new int[pointCount];
                int[] y = new int[pointCount];
                int[] t1 = new int[pointCount];
                int[] t2 = new int[pointCount];

                for (int j = 0; j < pointCount; j++) {
                    x[j] = (this.mapW << 3) / 100 * reader.readByte();
                    y[j] = reader.readByte() * 30;
                    t1[j] = reader.readByte() * 30;
                    t2[j] = reader.readByte() * 30;
                }

                this.hazards[i] = new Hazard(this.game, this);

                this.hazards[i].setupRoute(rowType, 0, rowY, this.mapW, this.tileSize,
                        this.theme, x, y, t1, t2);

                // A row sitting above one of the two-lane kinds is marked doubled.
                if (i > 0) {
                    int hType = this.hazards[i - 1].getType();

                    if ((hType == 6) || (hType == 7) || (hType == 8) || (hType == 3)
                            || (hType == 15) || (hType == 16) || (hType == 17)
                            || (hType == 18)) {
                        this.hazards[i].setDoubled(true);
                    }
                }

            } else if (rowType == 11) {
                // Delivery platform: five (a, b) pairs. a of 1 opens a slot, 0 closes it and -1
                // opens it on a coin flip. b is the percent chance that an open slot becomes a
                // delivery target.
                this.goalCount = 0;

                /* delivery platform */
                this.levelType = 11;

                this.deliveriesNeeded = 0;

                // flags holds the open slots and targets the delivery slots; deliveriesNeeded
                // counts the targets.
                boolean flags[] = new boolean[5];
                this.targets = new boolean[5];

                for (int j = 0; j < flags.length; j++) {
                    a = reader.readByte();
                    b = reader.readByte();

                    if (a == 1) {
                        flags[j] = true;
                        this.goalCount++;

                        // random(100) < b makes the slot a target with b percent chance, so b of
                        // 100 always makes it one and 0 never does.
                        this.targets[j] = (this.game.random(100) < b);
                        if (this.targets[j])
                            this.deliveriesNeeded++;
                    } else if (a == 0) {
                        flags[j] = false;
                        this.targets[j] = false;
                    } else if (a == -1) {
                        // A -1 slot opens with an even chance and, when open, rolls for a target
                        // like a fixed slot.
                        flags[j] = this.game.random(2) == 0;
                        if (flags[j]) {
                            this.goalCount++;

                            this.targets[j] = (this.game.random(100) < b);
                            if (this.targets[j])
                                this.deliveriesNeeded++;
                        }
                    }
                }

                this.hazards[i] = new Hazard(this.game, this);

                this.hazards[i].setupPlatform(rowType, 0, rowY, this.mapW, this.tileSize,
                        this.theme, flags, this.targets);

                this.carryImg = this.game.getImage("PILL");

            } else if (rowType == 12) {
                this.goalCount = 0;

                this.levelType = 12;
                this.targets = new boolean[5];
                boolean flags[] = new boolean[5];

                // Type 12: a target-slot byte, a fill-speed byte, then five slot bytes using the
                // same 1, 0, -1 code as type 11.
                int targetSlot = reader.readByte();
                this.riseSpeed = reader.readByte();

                for (int j = 0; j < flags.length; j++) {
                    a = reader.readByte();

                    if (a == 1) {
                        flags[j] = true;
                        this.goalCount++;
                    } else if (a == 0) {
                        flags[j] = false;
                    } else if (a == -1) {
                        flags[j] = this.game.random(2) == 0;
                        if (flags[j]) {
                            this.goalCount++;
                        }
                    }
                }

                // -1 picks one of the open slots at random
                if (targetSlot == -1) {
                    // -1 picks the m-th open slot at random. Example: open slots at 0, 2 and 3
                    // give goalCount 3; random 1 skips slot 0 and picks slot 2.
                    targetSlot = this.game.random(this.goalCount);

                    int m = 0;
                    for (int j = 0; j < flags.length; j++) {
                        if (flags[j]) {
                            if (m == targetSlot) {
                                targetSlot = j;
                                break;
                            }
                            m++;
                        }
                    }
                }

                // Type 12 has exactly one target, so one delivery ends the stage.
                this.deliveriesNeeded = 1;

                this.targets[targetSlot] = true;

                this.hazards[i] = new Hazard(this.game, this);
                this.hazards[i].setupPlatform(rowType, 0, rowY, this.mapW, this.tileSize,
                        this.theme, flags, this.targets);

                this.carryImg = this.game.getImage("PILL");

            } else if (rowType == 10) {
                // Setup keys
                this.goalCount = 0;
                // Type 10: five (a, b) pairs. a opens slots as for type 11, and b of 1 puts a key
                // for that open slot; keyCount counts them for setKeys.
                this.keyCount = 0;

                this.levelType = 10;

                boolean flags[] = new boolean[5];
                boolean keys[] = new boolean[5];

                for (int j = 0; j < flags.length; j++) {
                    a = reader.readByte();
                    b = reader.readByte();

                    if (a == 1) {
                        flags[j] = true;
                        this.goalCount++;

                        if (b == 1) {
                            keys[j] = true;
                            this.keyCount++;
                        } else {
                            keys[j] = false;
                        }
                    } else if (a == 0) {
                        flags[j] = false;
                        keys[j] = false;
                    } else if (a == -1) {
                        flags[j] = this.game.random(2) == 0;
                        if (flags[j]) {
                            this.goalCount++;

                            if (b == 1) {
                                keys[j] = true;
                                this.keyCount++;
                            } else {
                                keys[j] = false;
                            }
                        }
                    }
                }

                this.hazards[i] = new Hazard(this.game, this);
                this.hazards[i].setupPlatform(rowType, 0, rowY, this.mapW, this.tileSize,
                        this.theme, flags, keys);

            } else if (rowType == 13) {
                // Type 13 reads only the fill speed. Its row has no open slots, so goalCount stays
                // as earlier rows left it.
                this.levelType = 13;
                this.riseSpeed = reader.readByte();
                this.hazards[i] = new Hazard(this.game, this);
                this.hazards[i].setupKind(rowType, 0, rowY, this.mapW, this.tileSize,
                        this.theme, 0, 0, 0, false);

            } else if (rowType != 15 && rowType != 16 && rowType != 17 && rowType != 18) {
                // Type 4 platform: five slot bytes with the 1, 0, -1 code, each open slot adding a
                // goal.
                if (rowType == 4) {
                    this.goalCount = 0;

                    boolean flags[] = new boolean[5];

                    for (int j = 0; j < flags.length; j++) {
                        a = reader.readByte();

                        if (a == 1) {
                            flags[j] = true;
                            this.goalCount++;
                        } else if (a == 0) {
                            flags[j] = false;
                        } else if (a == -1) {
                            flags[j] = this.game.random(2) == 0;
                            if (flags[j]) {
                                this.goalCount++;
                            }
                        }
                    }

                    this.hazards[i] = new Hazard(this.game, this);
                    this.hazards[i].setupPlatform(rowType, 0, rowY, this.mapW, this.tileSize,
                            this.theme, flags, null);

                    if (i > 0) {
                        int hType = this.hazards[i - 1].getType();

                        if ((hType == 6) || (hType == 7) || (hType == 8) || (hType == 3)
                                || (hType == 15) || (hType == 16) || (hType == 17)
                                || (hType == 18)) {
                            this.hazards[i].setDoubled(true);
                        }
                    }

                } else {
                    /* normal hazards */
                    a = reader.readByte();
                    b = reader.readByte();
                    c = reader.readByte();
                    d = reader.readByte();

                    // every 32 levels the speed goes up
                    b += ((level / 32) * 2);

                    this.hazards[i] = new Hazard(this.game, this);

                    // The fourth byte is passed as a flag, true when it is 0.
                    this.hazards[i].setupKind(rowType, 0, rowY, this.mapW, this.tileSize,
                            this.theme, a, b, c, d == 0);

                    if (i > 0) {
                        int hType = this.hazards[i - 1].getType();

                        if ((hType == 6) || (hType == 7) || (hType == 8) || (hType == 3)
                                || (hType == 15) || (hType == 16) || (hType == 17)
                                || (hType == 18)) {
                            this.hazards[i].setDoubled(true);
                        }
                    }
                }

            } else {
                // two-lane rows: 15..18 map to kinds 6, 7, 8 and 3
                int kind;
                if (rowType == 15) {
                    kind = 6;
                } else if (rowType == 16) {
                    kind = 7;
                } else if (rowType == 17) {
                    kind = 8;
                } else {
                    kind = 3;
                }

                // Two-lane rows read two sets of four bytes. The first builds this kind and the
                // second goes to setupNext, both with the same speed raise of 2 per 32 levels.
                a = reader.readByte();
                b = reader.readByte();
                c = reader.readByte();
                d = reader.readByte();

                int cycle = level / 32;

                this.hazards[i] = new Hazard(this.game, this);
                this.hazards[i].setupKind(kind, 0, rowY, this.mapW, this.tileSize,
                        this.theme, a, b + cycle * 2, c, d == 0);

                a = reader.readByte();
                b = reader.readByte();
                c = reader.readByte();
                d = reader.readByte();

                this.hazards[i].setupNext(0, rowY, this.mapW, this.tileSize, a,
                        b + cycle * 2, c, d == 0);
            }

            // Each row sits one tile above the one before it, so the last row ends at map y 0.
            rowY -= this.tileSize;
        }

        // Floor, ground and spike images for this theme, used later by drawField.
        this.floorLeft = this.game.getImage("FB" + this.theme + "_0");
        this.floorMid = this.game.getImage("FB" + this.theme + "_1");
        this.floorRight = this.game.getImage("FB" + this.theme + "_2");
        this.groundImg = this.game.getImage("FG" + this.theme + "_0");
        this.spikeImg = this.game.getImage("FSPIKE");
        this.spikeBaseImg = this.game.getImage("FSH");

        initBubbles();

        // setupLevel needs the finished rows and the platform data read above.
        setupLevel();

        // initStripes reads the row types and the scroll set earlier, so it runs after the rows
        // and the player are placed.
        initStripes(this.theme);

        clearSparks();
    }

    /**
     * Places the next missing letter on a random row.
     */
    private void spawnLetter() {

        // Only one letter is out at a time, and none while a finished word is still showing.
        if (this.pickupRow != -1)
            return;

        if (this.wordTimer > 0)
            return;

        int letter = 0;

        // The scan starts at a random letter in 0..length-2 and goes round once, looking for the
        // first letter not yet collected. If every letter is set, letter stays 0.
        for (int i = 0, s = this.game.random(100) * (this.letters.length - 1) / 100; i < this.letters.length; i++) {
            if (s >= this.letters.length)
                s = 0;

            if (!this.letters[s]) {
                letter = s;
                break;
            }

            s++;
        }

        // Each of the six letter indices takes the same path.
        switch (letter) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5: {
            // Starts at a random row and tries each row once, wrapping to 0; the letter goes on
            // the first row that qualifies.
            int row = this.game.random(this.rowCount);
            int count = 0;

            while (count < this.rowCount) {

                if (row >= this.rowCount) {
                    row = 0;
                }

                check: {
                    // rows holding a key are skipped
                    if (this.keyCount > 0) {
                        boolean taken = false;
                        for (int k = 0; k < this.keyCount; k++) {
                            if (this.keyRow[k] == row) {
                                taken = true;
                                break;
                            }
                        }

                        if (taken) {
                            break check;
                        }
                    }

                    // A row qualifies when findSpawn gives a spot of 0 or more and the row lies
                    // below the fill line.
                    int pos = this.hazards[row].findSpawn();
                    if (pos >= 0 && this.hazards[row].getOriginY() > (this.riseLevel >> 3)) {
                        // spawn here
                        Hazard h = this.hazards[row];

                        this.pickupLetter = letter;

                        // The letter's image is fetched by the letter itself as the name.
                        this.pickupImg = this.game.getImage("" + LETTERS[this.pickupLetter]);

                        this.pickupX = pos;
                        // The letter is centred vertically in its row.
                        this.pickupY = h.getOriginY() + ((h.getHeight() - this.pickupImg.getHeight()) >> 1);

                        this.pickupW = this.pickupImg.getWidth();
                        // The drop starts a full map height above and falls a twentieth of it per
                        // tick. Example: mapH 160 gives pickupDrop 1280 and a speed of 8, so 64
                        // eighths per tick and 20 ticks to land.
                        this.pickupDrop = (this.mapH << 3);
                        this.pickupDropSpeed = (this.pickupDrop >> 3) / 20;
                        this.pickupRow = row;

                        setPickupPhase(1);
                        break;
                    }
                }
                count++;
                row++;
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Places the given number of keys on random rows.
     */
    private void setKeys(int count) {
        // Rebuilds the key arrays for count keys and places each key on its own random row that
        // has a spawn point, with the same wrapped search as updateKeys. The fresh keyActive array
        // is all false, so every key gets a try; a key that finds no row stays inactive.
        this.keyCount = count;

        this.keyX = null;
        this.keyY = null;
        this.keyRow = null;
        this.keyActive = null;

        if (this.keyCount > 0) {

            // loadStage clears carryImg, so on type 10 the key image is used here.
            if (this.carryImg == null) {
                this.carryImg = this.game.getImage("FKEY");
            }

            this.keyX = new int[this.keyCount];
            this.keyY = new int[this.keyCount];
            this.keyRow = new int[this.keyCount];
            this.keyActive = new boolean[this.keyCount];

            this.keyW = this.carryImg.getWidth();
        }

        // Rows already holding a key, so no two keys share a row.
        boolean rows[] = new boolean[this.rowCount];

        for (int i = 0; i < this.keyCount; i++) {
            if (!this.keyActive[i]) {
                int row = this.game.random(this.rowCount);
                int tries = 0;

                while (tries < this.rowCount) {
                    if (row >= this.rowCount) {
                        row = 0;
                    }

                    if (!rows[row]) {
                        int pos = this.hazards[row].spawnPoint();
                        if (pos >= 0) {
                            // spawn here
                            Hazard h = this.hazards[row];

                            this.keyRow[i] = row;

                            this.keyX[i] = pos;
                            this.keyY[i] = h.getOriginY();
                            this.keyActive[i] = true;

                            rows[row] = true;

                            addPuff(this.keyX[i] >> 3, this.keyY[i] + (this.tileSize >> 1));
                            break;
                        }
                    }
                    tries++;
                    row++;
                }
            }
        }
    }

    /**
     * Activates key pickups.
     */
    private void activateKeys() {
        // keyActive is null until setKeys has run, as on stages without keys.
        if (this.keyActive != null) {
            for (int i = 0; i < this.keyActive.length; i++) {
                this.keyActive[i] = true;
            }
        }
    }

    public boolean isCarrying() {
        return this.carrying;
    }

    /**
     * Paints the rising fill once it has passed the last row.
     */
    private void drawCeiling(Graphics g) {
        // Drawn once the fill is past the bottom of the top row and its edge is on screen.
        if (this.scrollY + (this.riseLevel >> 3) >= 0 && (this.riseLevel >> 3) > this.hazards[this.hazards.length - 1]
                .getOriginY() + this.hazards[this.hazards.length - 1].getHeight()) {
            // splash bubbles along the last row, once
            if (!this.splashed) {
                // The splash of puffs along the top row runs only once per fill.
                this.splashed = true;
                // The 32 puffs use 6-bit fixed point for x, so the spacing keeps its fraction.
                // Example: width 176 gives addX 176 * 64 / 32 = 352, 5.5 pixels apart.
                int x = (this.hazards[this.hazards.length - 1].getOriginX() + this.viewX + this.scrollX) << 6;
                int h = this.hazards[this.hazards.length - 1].getHeight();
                int y = this.hazards[this.hazards.length - 1].getOriginY() + this.viewY + this.scrollY - (h >> 1);
                int addX = (this.hazards[this.hazards.length - 1].getWidth() << 6) / 32;
                for (int i = 0; i < 32; i++) {
                    addPuff(x >> 6, y - this.game.random(h));
                    x += addX;
                }
            }

            // The fill covers the view from its top down to the fill line, in palette colour 27.
            g.setClip(this.viewX, this.viewY, this.viewX + this.viewW, this.viewY + this.scrollY + (this.riseLevel >> 3));
            g.setColor(this.game.palette[27]);
            g.fillRect(this.viewX, this.viewY, this.viewW, this.scrollY + (this.riseLevel >> 3));

            // A row of wall images marks the lower edge of the fill.
            int plateY = this.viewY + this.scrollY + (this.riseLevel >> 3) - this.wallImg.getHeight();
            for (int xp = this.viewX; xp < this.viewW; xp += this.wallImg.getWidth()) {
                g.drawImage(this.wallImg, xp, plateY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Paints the rising fill while it is still below the last row.
     */
    private void drawFloor(Graphics g) {
        // Drawn only while the fill line is on screen and still inside the top row.
        if (this.scrollY + (this.riseLevel >> 3) >= 0 && (this.riseLevel >> 3) <= this.hazards[this.hazards.length - 1]
                .getOriginY() + this.hazards[this.hazards.length - 1].getHeight()) {
            g.setClip(this.viewX, this.viewY, this.viewX + this.viewW, this.viewY + this.scrollY + (this.riseLevel >> 3));
            g.setColor(this.game.palette[27]);
            g.fillRect(this.viewX, this.viewY, this.viewW, this.scrollY + (this.riseLevel >> 3));

            int plateY = this.viewY + this.scrollY + (this.riseLevel >> 3) - this.wallImg.getHeight();
            for (int xp = this.viewX; xp < this.viewW; xp += this.wallImg.getWidth()) {
                g.drawImage(this.wallImg, xp, plateY, Graphics.TOP | Graphics.LEFT);
            }

            // The top row is painted again over the fill, with its last argument set to true.
            this.hazards[this.hazards.length - 1].paint(g, this.viewX + this.scrollX, this.viewY + this.scrollY,
                    this.viewW, this.viewH, this.ghostTimer > 0, true);
        }
    }

    private void raiseFill() {
        // Advances the fill, then adds up row heights from the top row downwards. The first row
        // after the top whose lower edge is below the fill line gets hit(0, true, true). Example:
        // tileSize 16 and a fill line at 20 give 16 + 16 = 32 > 20, so the second row from the top
        // is hit. Row 0 is never reached.
        this.riseLevel += this.riseSpeed;
        int y = this.hazards[this.hazards.length - 1].getHeight();
        for (int i = this.hazards.length - 2; i > 0; i--) {
            y += this.hazards[i].getHeight();
            if (y > (this.riseLevel >> 3)) {
                this.hazards[i].hit(0, true, true);
                break;
            }
        }
    }

    /**
     * Sets up the animated background bands and their colour gradient.
     */
    private void initStripes(int theme) {
        // floor becomes the lower edge of the lowest two-lane row, as the loop runs to index 0.
        // With no such row it stays 0.
        int floor = 0;
        for (int i = this.hazards.length - 1; i >= 0; i--) {
            int type = this.hazards[i].getType();
            if ((type == 3) || (type == 6) || (type == 7) || (type == 8) || type == 15
                    || type == 16 || type == 17 || type == 18) {
                floor = this.hazards[i].getOriginY() + this.hazards[i].getHeight();
            }
        }

        // Bands are a 32nd of the view height, and waveRows covers floor plus two. Example: viewH
        // 208 gives bandH 6; floor 96 gives 96 / 6 + 2 = 18 bands.
        this.bandH = this.viewH >> 5;
        this.waveRows = floor / this.bandH + 2;
        this.waveY = this.viewY + this.scrollY;
        this.waveX = this.viewX + this.scrollX;
        this.waveStep = 5;
        // Columns are an eighth of the view wide, so with mapW equal to viewW there are 8 columns.
        this.colW = this.viewW >> 3;
        this.waveCols = this.mapW / this.colW;

        this.wavePhase = null;
        this.wavePhase = new int[this.waveRows];

        this.waveSpeed = null;
        this.waveSpeed = new int[this.waveRows];

        // Each band gets a random start phase and a speed of 4 to 40 eighths of a degree per tick.
        for (int i = 0; i < this.waveRows; i++) {
            this.wavePhase[i] = this.game.random(360);
            this.waveSpeed[i] = (1 + this.game.random(10)) << 2;
        }

        // colour steps in 16.16 fixed point
        if (theme == 1) {
            // Theme 1 spreads the gradient over all bands. Other themes step by a quarter of the
            // difference per band, and drawStripes starts again from the top colour once a channel
            // passes the bottom colour.
            this.colorTop = this.game.palette[28];
            this.colorBottom = this.game.palette[29];
            this.stepR = (((this.colorBottom >> 16) & 0xff) - ((this.colorTop >> 16) & 0xff) << 16) / this.waveRows;
            this.stepG = (((this.colorBottom >> 8) & 0xff) - ((this.colorTop >> 8) & 0xff) << 16) / this.waveRows;
            this.stepB = ((this.colorBottom & 0xff) - (this.colorTop & 0xff) << 16) / this.waveRows;
        } else {
            this.colorTop = this.game.palette[30];
            this.colorBottom = this.game.palette[31];
            this.stepR = (((this.colorBottom >> 16) & 0xff) - ((this.colorTop >> 16) & 0xff) << 16) / 4;
            this.stepG = (((this.colorBottom >> 8) & 0xff) - ((this.colorTop >> 8) & 0xff) << 16) / 4;
            this.stepB = ((this.colorBottom & 0xff) - (this.colorTop & 0xff) << 16) / 4;
        }

        // Random start and speed for the row phase that handleInput passes to each Hazard.tick.
        this.hazardPhaseStep = 40;
        this.hazardPhase = this.game.random(360) << 8;
        this.hazardPhaseSpeed = (1 + this.game.random(10)) << 2;

        updateWave();
    }

    private void updateWave() {
        // The band grid starts one band above the map top and moves with the camera.
        this.waveY = this.viewY + this.scrollY - this.bandH;
        this.waveX = this.viewX + this.scrollX;
        // firstBand is the number of bands scrolled above the view, which drawStripes skips.
        this.firstBand = this.game.abs(this.scrollY) / this.bandH;
        for (int i = 0; i < this.waveRows; i++) {
            this.wavePhase[i] += this.waveSpeed[i];

            // Phases are in eighths of a degree, so 2880 is one full turn of 360 degrees.
            if ((this.wavePhase[i] >> 3) > 360) {
                this.wavePhase[i] -= 2880;
            }
        }
    }

    /**
     * Draws the background as rows of sine shaped columns.
     */
    private void drawStripes(Graphics g) {
        // Colour channels run in 16.16 fixed point, starting at the top colour.
        int cols = this.waveCols;
        int y = this.waveY + this.firstBand * this.bandH;
        int red = ((this.colorTop >> 16) & 0xff) << 16;
        int green = ((this.colorTop >> 8) & 0xff) << 16;
        int blue = (this.colorTop & 0xff) << 16;

        // skip the colour steps of the bands above the view
        for (int i = 0; i < this.firstBand; i++) {
            red += this.stepR;
            green += this.stepG;
            blue += this.stepB;
            if (blue > (this.colorBottom & 0xff) << 16 || green > ((this.colorBottom >> 8) & 0xff) << 16
                    || red > ((this.colorBottom >> 16) & 0xff) << 16) {
                red = ((this.colorTop >> 16) & 0xff) << 16;
                green = ((this.colorTop >> 8) & 0xff) << 16;
                blue = (this.colorTop & 0xff) << 16;
            }
        }

        // Before each band, any channel past the bottom colour sends all three back to the top
        // colour.
        for (int row = this.firstBand; row < this.waveRows; row++) {
            if (blue > (this.colorBottom & 0xff) << 16 || green > ((this.colorBottom >> 8) & 0xff) << 16
                    || red > ((this.colorBottom >> 16) & 0xff) << 16) {
                red = ((this.colorTop >> 16) & 0xff) << 16;
                green = ((this.colorTop >> 8) & 0xff) << 16;
                blue = (this.colorTop & 0xff) << 16;
            }
            // The band's phase in whole degrees is the angle of its first column.
            int angle = this.wavePhase[row] >> 3;
            int colX = this.waveX;
            g.setColor(((red >> 16) & 0xff) << 16 | ((green >> 16) & 0xff) << 8 | ((blue >> 16) & 0xff));
            for (int col = 0; col < cols; col++) {
                // Each column rises from the band's lower edge by twice the band height plus a
                // sine term scaled by bandH and shifted down by 8 bits. The angle grows by
                // waveStep 5 per column, so the columns form a wave.
                int h = ((Game2.sin(angle) * this.bandH) >> 8) + (this.bandH << 1);
                g.fillRect(colX, y + this.bandH - h, this.colW, h);
                angle += this.waveStep;
                colX += this.colW;
            }
            y += this.bandH;
            red += this.stepR;
            green += this.stepG;
            blue += this.stepB;
        }
    }

    /**
     * Moves the letter pickup through its phases: riding the row, dropping
     * in and bouncing.
     */
    private void updatePickup() {
        // Moves the letter through its phases. In every phase it wraps with its row by its left
        // edge, as keys do.
        if (this.pickupRow >= 0) {
            switch (this.pickupPhase) {
            case 0:
                this.pickupX = this.hazards[this.pickupRow].wrapPosition(this.pickupX - (this.pickupW << 2))
                        + (this.pickupW << 2);

                // A letter whose row has been reached by the fill is removed.
                if (this.pickupRow >= 0 && (this.riseLevel >> 3) > this.hazards[this.pickupRow].getOriginY()) {
                    setPickupPhase(3);
                }
                break;
            case 1:
                // Falls by pickupDropSpeed pixels, in eighths, each tick until the height is 0 or
                // below, then starts the bounce.
                if (this.pickupDrop > 0) {
                    this.pickupDrop -= (this.pickupDropSpeed << 3);

                    this.pickupX = this.hazards[this.pickupRow].wrapPosition(this.pickupX - (this.pickupW << 2))
                            + (this.pickupW << 2);
                    break;
                }
                setPickupPhase(2);
                break;
            case 2:
                this.pickupX = this.hazards[this.pickupRow].wrapPosition(this.pickupX - (this.pickupW << 2))
                        + (this.pickupW << 2);

                // pickupBounce is the speed in eighths and loses 2 per tick. On landing the speed
                // is halved and reversed. Example: starting at 6 the letter lands with -10,
                // bounces with 5, lands with -9 and gets 4, which is not above 4 and ends the
                // bounce.
                this.pickupDrop += this.pickupBounce;
                this.pickupBounce -= 2;

                if (this.pickupDrop < 0) {
                    this.pickupDrop = 0;
                    this.pickupBounces++;
                    this.pickupBounce = -this.pickupBounce >> 1;

                    if ((this.pickupBounce > 4) && (this.pickupBounces < 8)) {
                        break;
                    }
                    setPickupPhase(0);
                }
                break;
            default:
                break;
            }
        }
    }

    private void setPickupPhase(int phase) {
        this.pickupPhase = phase;

        switch (this.pickupPhase) {
        case 2:
            // The bounce starts from the ground with an upward speed of 6 and a puff.
            this.pickupDrop = 0;
            this.pickupBounces = 0;
            this.pickupBounce = 6;
            addPuff(this.pickupX >> 3, this.pickupY + (this.pickupImg.getHeight() >> 1));
            break;
        case 3:
            addPuff(this.pickupX >> 3, this.pickupY + (this.pickupImg.getHeight() >> 1));

            // Removing a letter frees pickupRow, so spawnLetter can place a new one after the next
            // 21 moves.
            this.pickupRow = -1;
            break;
        default:
            break;
        }
    }

    /**
     * Spawns a bubble at a map position.
     *
     * @param bubblePosX
     *            the x position on the map
     * @param bubblePosY
     *            the y position on the map
     */
    public void spawnBubble(int bubblePosX, int bubblePosY) {
        // Adds the view and camera offsets to the given map position before passing it to addPuff.
        addPuff(bubblePosX + this.viewX + this.scrollX, bubblePosY + this.viewY + this.scrollY);
    }

    public void drawOverlay(Graphics g) {}

    /**
     * Draws a HUD item of the given kind at the given height.
     */
    public void drawField(Graphics g, int top, int kind) {
        // Draws one HUD picture for kind 14, 15, 16 or 17 at height top; any other kind draws
        // nothing.
        g.setClip(0, 0, this.game.W, this.game.H);

        if (kind == 14) {
            g.setColor(this.game.palette[32]);

            // Kind 14: the three floor pieces centred, over a palette-32 rectangle four
            // piece-widths wide that starts half a piece to the left.
            int x = (this.game.W - this.floorLeft.getWidth()
                    - this.floorMid.getWidth() - this.floorRight.getWidth()) >> 1;
            g.fillRect(x - (this.floorLeft.getWidth() >> 1), top, this.floorLeft.getWidth() << 2,
                    this.floorLeft.getHeight());
            g.drawImage(this.floorLeft, x, top, Graphics.TOP | Graphics.LEFT);
            x += this.floorLeft.getWidth();

            g.drawImage(this.floorMid, x, top, Graphics.TOP | Graphics.LEFT);
            x += this.floorMid.getWidth();

            g.drawImage(this.floorRight, x, top, Graphics.TOP | Graphics.LEFT);
        } else if (kind == 15) {
            // Kind 15: the battery centred, over a rectangle raised by an eighth of its height.
            int x = (this.game.W - this.batteryImg.getWidth()) >> 1;
            g.setColor(this.game.palette[33]);
            g.fillRect(x, top - (this.batteryImg.getHeight() >> 3), this.batteryImg.getWidth(),
                    this.batteryImg.getHeight());
            g.drawImage(this.batteryImg, x, top, Graphics.TOP | Graphics.LEFT);
        } else if (kind == 16) {
            // Kind 16: two pills with a quarter-width gap, centred on a total width of 2w + w/4.
            int x = (this.game.W - (this.pillImg.getWidth() << 1) - (this.pillImg.getWidth() >> 2)) >> 1;

            g.drawImage(this.pillImg, x, top, Graphics.TOP | Graphics.LEFT);
            x += (this.pillImg.getWidth() + (this.pillImg.getWidth() >> 2));

            g.drawImage(this.pillImg, x, top, Graphics.TOP | Graphics.LEFT);
        } else if (kind == 17) {
            Image base = this.spikeBaseImg;
            Image spike = this.spikeImg;

            // Kind 17: three spikes on the ground image. The first is centred with its base a
            // third of the width down; the other two sit at the left and right edges two thirds
            // down, as the second pass sets baseX to 0 and step to the width less a base.
            int width = this.groundImg.getWidth();
            int x = (this.game.W - width) >> 1;

            int step = (width / 3);
            int baseY = step - (base.getHeight() >> 1);

            int baseX = (width - base.getWidth()) >> 1;

            g.drawImage(this.groundImg, x, top, Graphics.TOP | Graphics.LEFT);

            for (int i = 0; i < 3; i++) {
                g.setClip(0, 0, this.game.W, this.game.H);
                g.drawImage(base, x + baseX, top + baseY, Graphics.TOP | Graphics.LEFT);

                int spikeY = baseY - spike.getHeight() + (base.getHeight() >> 1);
                int spikeX = baseX + ((base.getWidth() - spike.getWidth()) >> 1);

                g.setClip(x + spikeX, top + spikeY, spike.getWidth(), spike.getHeight());
                g.drawImage(spike, x + spikeX, top + spikeY, Graphics.TOP | Graphics.LEFT);

                if (i == 0) {
                    baseX = 0;
                    baseY = (step << 1) - (base.getHeight() >> 1);
                    step = width - base.getWidth();
                } else {
                    baseX += step;
                }
            }
        }
    }

    public boolean isAlive() {
        return true;
    }

    private void idle() {}

    private void initSparks() {
        // 64 slots, the fixed size every spark loop uses.
        this.dotState = new int[64];
        this.dotX = new int[64];
        this.dotY = new int[64];
        this.dotLift = new int[64];
        this.dotRow = new int[64];
        this.dotVel = new int[64];
        this.dotBounces = new int[64];
        clearSparks();
    }

    private void clearSparks() {
        // Every slot goes back to state 0 with its position cleared.
        this.dotCount = 0;
        for (int i = 0; i < 64; i++) {
            setSparkState(i, 0);
        }
    }

    private void drawFallingSparks(Graphics g, int x, int y) {
        // State 2 sparks are still falling and are drawn raised by their lift.
        for (int i = 0; i < 64; i++) {
            switch (this.dotState[i]) {
            case 2:
                g.setClip(0, 0, this.game.W, this.game.H);
                g.drawImage(this.dotImg, this.dotX[i] + x, this.dotY[i] - this.dotLift[i] + y,
                        Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
            }
        }
    }

    private void drawSparks(Graphics g, int x, int y) {
        // State 1 sparks rest on their row; state 3 sparks bounce and are drawn raised by their
        // lift.
        for (int i = 0; i < 64; i++) {
            switch (this.dotState[i]) {
            case 1:
                g.setClip(0, 0, this.game.W, this.game.H);
                g.drawImage(this.dotImg, this.dotX[i] + x, this.dotY[i] + y, Graphics.TOP | Graphics.LEFT);
                break;
            case 3:
                g.setClip(0, 0, this.game.W, this.game.H);
                g.drawImage(this.dotImg, this.dotX[i] + x, this.dotY[i] - this.dotLift[i] + y,
                        Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
            }
        }
    }

    private void updateSparks() {
        for (int i = 0; i < 64; i++) {
            switch (this.dotState[i]) {
            case 1:
                // A resting spark stays while its row's hit at its centre is not code 1 and the
                // fill has not passed its middle; otherwise it is removed with a puff.
                if (this.hazards[this.dotRow[i]].hit((this.dotX[i] + (this.dotImg.getWidth() >> 1)) << 3, false,
                        false) != 1 && (this.riseLevel >> 3) <= this.dotY[i] + (this.dotImg.getHeight() >> 1)) {
                    break;
                }
                addPuff(this.dotX[i] + (this.dotImg.getWidth() >> 1), this.dotY[i] + (this.dotImg.getHeight() >> 1));
                this.dotCount--;
                setSparkState(i, 0);
                break;
            case 2:
                // A falling spark drops 15 pixels per tick, then lands with a puff and starts to
                // bounce.
                if (this.dotLift[i] > 0) {
                    this.dotLift[i] -= 15;
                    if (this.dotLift[i] < 0) {
                        this.dotLift[i] = 0;
                    }
                    break;
                }
                addPuff(this.dotX[i] + (this.dotImg.getWidth() >> 1), this.dotY[i] + (this.dotImg.getHeight() >> 1));
                setSparkState(i, 3);
                break;
            case 3:
                // Same bounce as the letter: a start speed of 6 that loses 2 per tick and halves
                // on landing, ending once it is 4 or less or after 8 bounces, when the spark rests
                // in state 1.
                this.dotLift[i] += this.dotVel[i];
                this.dotVel[i] -= 2;
                if (this.dotLift[i] < 0) {
                    this.dotLift[i] = 0;
                    this.dotBounces[i]++;
                    this.dotVel[i] = -this.dotVel[i] >> 1;
                    if (this.dotVel[i] > 4 && this.dotBounces[i] < 8) {
                        break;
                    }
                    setSparkState(i, 1);
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Switches a spark to a new state; state 2 drops a full set of sparks
     * onto the rows.
     */
    private void setSparkState(int index, int newState) {
        // States 0, 1 and 3 change only the given slot; state 2 lays out all the sparks and
        // returns without storing a state for the given index.
        switch (newState) {
        case 0:
            this.dotX[index] = 0;
            this.dotY[index] = 0;
            break;
        case 1:
            this.dotLift[index] = 0;
            break;
        case 2: {
            // Counts rows above row 0 of the kinds listed here to share the 64 slots among.
            int rows = 0;
            for (int i = 1; i < this.hazards.length; i++) {
                int type = this.hazards[i].getType();
                if (type == 0 || type == 1 || type == 2 || type == 5 || type == 9 || type == 3
                        || type == 6 || type == 7 || type == 8) {
                    rows++;
                }
            }
            if (rows <= 0) {
                return;
            }
            // Sparks per row and the gap between them across 15/16 of the view. Example: 8 rows
            // and viewW 176 give 8 per row and (176 - 11) / 8 = 20 pixels apart.
            int perRow = 64 / rows;
            int spacing = (this.viewW - (this.viewW >> 4)) / perRow;
            this.dotCount = 0;
            int row = 1;
            for (int r = 0; r < rows; r++) {
                // Moves to the next row of type 0, 1, 2, 5 or 9 that lies below the fill line; the
                // search carries on from the row after the last one filled.
                for (; row < this.hazards.length; row++) {
                    int type = this.hazards[row].getType();
                    if ((this.riseLevel >> 3) < this.hazards[row].getOriginY()
                            && (type == 0 || type == 1 || type == 2 || type == 5 || type == 9)) {
                        break;
                    }
                }
                // Stops once the search reaches the top row, leaving the remaining slots as they
                // were.
                if (row >= this.hazards.length - 1) {
                    return;
                }
                int x = (spacing >> 1) + (this.viewW >> 5);
                int y = this.hazards[row].getOriginY() + ((this.hazards[row].getHeight() - this.dotImg.getHeight()) >> 1);
                for (int k = 0; k < perRow; k++) {
                    this.dotY[r * perRow + k] = y;
                    // Each spark gets a random spot within its own gap, kept clear of the next gap
                    // by the spark width.
                    this.dotX[r * perRow + k] = x - (spacing >> 1) + this.game.random(spacing - this.dotImg.getWidth());
                    // The lift starts above the whole map plus a random part of the screen height,
                    // so the sparks fall in at different times.
                    this.dotLift[r * perRow + k] = this.mapH + this.game.random(this.game.H);
                    x += spacing;
                    this.dotState[r * perRow + k] = 2;
                    this.dotRow[r * perRow + k] = row;
                    this.dotCount++;
                }
                row++;
            }
            return;
        }
        case 3:
            this.dotLift[index] = 0;
            this.dotBounces[index] = 0;
            this.dotVel[index] = 6;
            break;
        default:
            break;
        }
        // Reached for states 0, 1 and 3 only.
        this.dotState[index] = newState;
    }

    private void collectSparks(int lastX) {
        // Nothing to do while no spark is out.
        if (this.dotCount <= 0) {
            return;
        }
        for (int i = 0; i < this.dotState.length; i++) {
            // Only resting sparks on the player's row are tested, against the centre of the player
            // from posX back to lastX.
            if (this.dotRow[i] == this.playerRow && this.dotState[i] == 1) {
                int from = this.posX + (this.playerW << 2);
                int to = lastX + (this.playerW << 2);
                int dx = this.dotX[i] << 3;
                int width = this.dotImg.getWidth();
                // Same swept span test as the letters, using half the spark width in eighths. Each
                // spark gives 10 points and a puff.
                if (from >= dx - (width << 2) && from <= dx + (width << 2)
                        || to <= dx - (width << 2) && from >= dx + (width << 2)
                        || from <= dx - (width << 2) && to >= dx + (width << 2)) {
                    addPuff(this.dotX[i] + (this.dotImg.getWidth() >> 1), this.dotY[i] + (this.dotImg.getHeight() >> 1));
                    setSparkState(i, 0);
                    this.score += 10;
                    this.dotCount--;
                }
            }
        }
    }

    /**
     * Returns the remaining time of the running power-up in seconds, or the
     * shield count.
     */
    public int getItemTime() {
        // Shows the first running power-up in this order, in seconds at 30 ticks each, or the
        // shield count. Example: superTimer 299 gives 9.
        int time = 0;
        if (this.superTimer > 0) {
            time = this.superTimer / 30;
        } else if (this.doubleStepTimer > 0) {
            time = this.doubleStepTimer / 30;
        } else if (this.freezeTimer > 0) {
            time = this.freezeTimer / 30;
        } else if (this.hazardSlowTimer > 0) {
            time = this.hazardSlowTimer / 30;
        } else if (this.hazardStopTimer > 0) {
            time = this.hazardStopTimer / 30;
        } else if (this.ghostTimer > 0) {
            time = this.ghostTimer / 30;
        } else if (this.shield > 0) {
            time = this.shield;
        }
        return time;
    }

    public void startStageLoad() {
        // Sets state 2, so the next tick of handleInput loads the stage and returns to play.
        onStateChanged(2);
    }

    public int getActiveCount() {
        // Returns the shield count while above 0, otherwise -1.
        if (this.shield > 0) {
            return this.shield;
        }
        return -1;
    }

    private void speedUpRows() {
        // Speeds up every row; updateState calls this between goals, before setupLevel.
        for (int i = 0; i < this.hazards.length; i++) {
            this.hazards[i].speedUp();
        }
    }

    /**
     * Tiles the footer image below the lowest row.
     */
    private void drawFooter(Graphics g) {
        // Draws nothing until loadImages step 5 has set the footer image.
        if (this.footerImg == null) {
            return;
        }
        // The footer starts at the lower edge of row 0, the bottom of the map.
        int top = this.hazards[0].getOriginY() + this.hazards[0].getHeight();
        int gap = this.viewH - (top + this.scrollY);
        if (gap > 0) {
            // Enough rows to fill the gap below the map plus two, and enough columns to cross the
            // map plus one.
            int rows = gap / this.footerImg.getHeight() + 2;
            int cols = this.mapW / this.footerImg.getWidth() + 1;
            for (int r = 0; r < rows; r++) {
                int x = this.viewX + this.scrollX;
                for (int c = 0; c < cols; c++) {
                    g.drawImage(this.footerImg, x, top + this.scrollY + this.viewY, Graphics.TOP | Graphics.LEFT);
                    x += this.footerImg.getWidth();
                }
                top += this.footerImg.getHeight();
            }
        }
    }
}
