import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ArkanoidScreen extends GameScreen {
    private static final int[] PRICES = { 1, 1, 1, 1, 1, 1, 1, 1 };
    private static final char[] LETTERS = { 'C', 'R', 'E', 'D', 'I', 'T' };
    // Level files BL0 to BL3; later levels repeat them with a faster ball.
    private static final int LEVEL_FILES = 4;
    // Fill and top-edge colours of a brick by the hits it still takes (index 0 is unused).
    private static final int[] BRICK_COLORS = { 0x000000, 0xd04848, 0x4890d8, 0xb0b0b0 };
    private static final int[] BRICK_EDGES = { 0x000000, 0xf09090, 0x90c8f0, 0xf0f0f0 };
    private static final int BACK_COLOR = 0x101830;
    private static final int WALL_COLOR = 0x303848;
    // Item slots, in the order of the help page: extra life, wide bat, laser, sticky bat, slow
    // ball, floor guard, fireball, double points. Bat frames: 0 normal, 1 wide, 2 laser,
    // 3 sticky, 4 ball lost.
    private static final int ITEM_LIFE = 0;
    private static final int ITEM_WIDE = 1;
    private static final int ITEM_LASER = 2;
    private static final int ITEM_STICKY = 3;
    private static final int ITEM_SLOW = 4;
    private static final int ITEM_GUARD = 5;
    private static final int ITEM_FIRE = 6;
    private static final int ITEM_DOUBLE = 7;
    // Frames per second of the engine loop (40 ms a frame), for the item timers.
    private static final int SECOND = 25;
    /**
     * Holds the last state passed to onStateChanged, except 9; handleInput switches on it.
     */
    private int state;
    private int viewX;
    private int viewY;
    private int viewW;
    private int viewH;
    private int fieldRight;
    private int lives;
    private int score;
    private int level;
    private int cols;
    private int rows;
    private int brickW;
    private int brickH;
    private int bricksX;
    private int bricksY;
    private int speed;
    /**
     * Hits left per brick, row-major, at index r * cols + c. It stays null until the first level
     * is built.
     */
    private int[] bricks;
    private Image batImg;
    private int batW;
    private int batH;
    private int batX;
    private int batY;
    private int batWidth;
    private Image ballImg;
    private Image fireImg;
    private int ballSize;
    /**
     * Ball position and velocity are in eighths of a pixel; shifting right by 3 gives the pixel.
     */
    private int ballX;
    private int ballY;
    private int ballVX;
    private int ballVY;
    private boolean stuck;
    /**
     * Pixels from the bat's left edge to the ball's left edge while the ball rides the bat.
     */
    private int stuckOffset;
    private boolean ballLost;
    private int lostTimer;
    /**
     * The running timed item, one of the ITEM_ slots, or -1 for none.
     */
    private int item;
    private int itemTimer;
    /**
     * Four laser shot slots; a shotY below 0 marks a free slot.
     */
    private int[] shotX;
    private int[] shotY;
    private int shotDelay;
    private boolean[] letters;
    /**
     * Index in LETTERS of the falling letter, or -1 when none falls.
     */
    private int letter;
    private int letterX;
    private int letterY;
    private Image letterImg;
    private int wordTimer;
    private Image[] icons;

    public ArkanoidScreen(Game2 game) {
        super(game);
    }

    public void freeResources() {
        this.batImg = null;
        this.ballImg = null;
        this.fireImg = null;
        this.letterImg = null;
        this.icons = null;
        this.bricks = null;
        this.letters = null;
        this.shotX = null;
        this.shotY = null;
    }

    /**
     * The caller gets the array itself, so it sees letters as they are caught and reset.
     */
    public boolean[] getFlags() {
        return this.letters;
    }

    public int getMode() {
        return 0;
    }

    public Image getCurrentIcon() {
        return this.ballImg;
    }

    public int getLives() {
        return this.lives;
    }

    public void setLives(int lives) {
        this.lives = lives;
    }

    public void countLifeLost() {
        this.livesLost++;
    }

    public int getCurrentScore() {
        return this.score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getCharacter() {
        return this.state;
    }

    /**
     * Takes the field below the top bar and starts a new game: three balls, no score, level 0.
     */
    public void layout(int x, int y, int width, int height) {
        this.viewX = x;
        this.viewY = y;
        this.viewW = width;
        this.viewH = height;
        this.fieldRight = x + width;
        this.lives = 3;
        this.score = 0;
        this.level = 0;
        this.item = -1;
        this.itemTimer = 0;
        // No letters caught yet. Bricks stay null until load step 3, and drawBackground draws only
        // the empty field until then.
        this.letters = new boolean[LETTERS.length];
        this.letter = -1;
        this.wordTimer = 0;
        this.shotX = new int[4];
        this.shotY = new int[4];
        this.bricks = null;
        this.ballLost = false;
    }

    /**
     * Loads per step: 1 the bat, balls and letters, 2 the item icons, 3 the first level.
     */
    public void loadImages(int step) {
        switch (step) {
        case 1:
            this.batImg = this.game.getImage("BOB");
            this.ballImg = this.game.getImage("BOBALL");
            this.fireImg = this.game.getImage("FBALL");
            // The bat sheet holds five frames side by side, so one frame is a fifth of its width.
            this.batW = this.batImg.getWidth() / 5;
            this.batH = this.batImg.getHeight();
            this.ballSize = this.ballImg.getWidth();
            // Each letter image is loaded here so that getImage finds it cached when a letter
            // drops during play.
            for (int i = 0; i < LETTERS.length; i++) {
                this.game.getImage("" + LETTERS[i]);
            }
            break;
        case 2:
            // In item-slot order, so icons[i] pictures item i; the fireball reuses the fire image.
            this.icons = new Image[8];
            this.icons[0] = this.game.getImage("BOPI7");
            this.icons[1] = this.game.getImage("BOPI0");
            this.icons[2] = this.game.getImage("BOPI1");
            this.icons[3] = this.game.getImage("BOPI2");
            this.icons[4] = this.game.getImage("BOPI3");
            this.icons[5] = this.game.getImage("BOPI4");
            this.icons[6] = this.fireImg;
            this.icons[7] = this.game.getImage("BOPI6");
            break;
        case 3: {
            // The chain meter (drawDoorStack) takes a strip on the right, so the field ends
            // before it. The bat rides just above the bottom HUD panel.
            Image stack = this.game.getImage("FCHM");
            if (stack != null) {
                // Example: a 40-pixel-wide image gives w = 20, so the field ends 20 + 5 + 2 = 27
                // pixels short of the view's right edge.
                int w = stack.getWidth() >> 1;
                this.fieldRight = this.viewX + this.viewW - w - (w >> 2) - 2;
            }
            Image panel = this.game.getImage("HUDFL");
            // Without the panel image, the bat keeps one eighth of the view height clear below it.
            int bottom = panel != null ? panel.getHeight() : this.viewH >> 3;
            this.batY = this.viewY + this.viewH - bottom - this.batH - 2;
            // fieldRight and batY must be set before this, as buildLevel sizes the wall and places
            // the bat from them.
            buildLevel();
            break;
        }
        default:
            break;
        }
    }

    /**
     * Reads the level file and sets up the wall, the bat and a new ball.
     * Level file BL<n>: cols, rows, ball speed (eighths of a pixel per frame), then rows x cols
     * bytes, top row first, each the hits a brick takes (0 no brick, 1 to 3).
     */
    private void buildLevel() {
        // Level 5 reads BL1 again, since 5 % 4 = 1.
        DataReader reader = this.game.openReader("BL" + (this.level % LEVEL_FILES));
        this.cols = reader.readUnsignedByte();
        this.rows = reader.readUnsignedByte();
        // Each round through the files makes the ball half a pixel per frame faster.
        this.speed = reader.readUnsignedByte() + (this.level / LEVEL_FILES) * 4;
        // The cap of 48 is six pixels a frame.
        if (this.speed > 48) {
            this.speed = 48;
        }
        this.bricks = new int[this.cols * this.rows];
        for (int i = 0; i < this.bricks.length; i++) {
            this.bricks[i] = reader.readUnsignedByte();
        }
        // Columns are whole pixels, and the leftover width is split between both sides. Example:
        // 176 pixels over 10 columns gives bricks 17 wide with 3 spare pixels each side.
        this.brickW = (this.fieldRight - this.viewX) / this.cols;
        // A brick is a 24th of the view height tall, and the wall starts two brick heights below
        // the top.
        this.brickH = this.viewH / 24;
        this.bricksX = this.viewX + ((this.fieldRight - this.viewX - this.brickW * this.cols) >> 1);
        this.bricksY = this.viewY + (this.brickH << 1);
        this.batWidth = this.batW;
        // The bat starts centred at normal width; newBall then applies any running item.
        this.batX = (this.viewX + this.fieldRight - this.batW) >> 1;
        this.letter = -1;
        // Shots still flying from the last level are dropped.
        for (int i = 0; i < this.shotY.length; i++) {
            this.shotY[i] = -1;
        }
        newBall();
    }

    // Puts a ball on the bat, a little right of its centre, waiting for fire.
    private void newBall() {
        this.ballLost = false;
        this.stuck = true;
        setBatWidth();
        // Example: a 32-pixel bat and an 8-pixel ball give 16 - 4 + 4 = 16, which puts the ball's
        // centre 4 pixels right of the bat's.
        this.stuckOffset = (this.batWidth >> 1) - (this.ballSize >> 1) + (this.batWidth >> 3);
        // The sum is shifted, because + binds tighter than <<: (batX + stuckOffset) << 3.
        this.ballX = this.batX + this.stuckOffset << 3;
        this.ballY = this.batY - this.ballSize << 3;
    }

    // The wide bat grows or shrinks about its centre.
    private void setBatWidth() {
        // Example: a 32-pixel bat turns 48 wide with its centre kept. It is then pushed back
        // inside the field if an end crosses a wall.
        int center = this.batX + (this.batWidth >> 1);
        if (this.item == ITEM_WIDE) {
            this.batWidth = this.batW + (this.batW >> 1);
        } else {
            this.batWidth = this.batW;
        }
        this.batX = center - (this.batWidth >> 1);
        if (this.batX < this.viewX) {
            this.batX = this.viewX;
        }
        if (this.batX + this.batWidth > this.fieldRight) {
            this.batX = this.fieldRight - this.batWidth;
        }
    }

    public void drawBackground(Graphics g) {
        g.setClip(this.viewX, this.viewY, this.viewW, this.viewH);
        g.setColor(WALL_COLOR);
        g.fillRect(this.viewX, this.viewY, this.viewW, this.viewH);
        g.setColor(BACK_COLOR);
        g.fillRect(this.viewX, this.viewY, this.fieldRight - this.viewX, this.viewH);
        if (this.bricks == null) {
            return;
        }
        for (int r = 0; r < this.rows; r++) {
            for (int c = 0; c < this.cols; c++) {
                int hits = this.bricks[r * this.cols + c];
                if (hits > 0) {
                    drawBrick(g, this.bricksX + c * this.brickW, this.bricksY + r * this.brickH, this.brickW,
                            this.brickH, hits);
                }
            }
        }
        if (this.item == ITEM_GUARD) {
            g.setColor(0x60e060);
            // The guard line sits 4 pixels below the bat, the same height at which moveBall
            // bounces the ball.
            g.fillRect(this.viewX, this.batY + this.batH + 4, this.fieldRight - this.viewX, 2);
        }
        g.setColor(0xffff60);
        for (int i = 0; i < this.shotY.length; i++) {
            if (this.shotY[i] >= 0) {
                g.fillRect(this.shotX[i], this.shotY[i], 2, 6);
            }
        }
        if (this.letter >= 0) {
            g.drawImage(this.letterImg, this.letterX, this.letterY, Graphics.LEFT | Graphics.TOP);
        }
        int frame = 0;
        if (this.ballLost) {
            frame = 4;
        } else if (this.item == ITEM_WIDE) {
            frame = 1;
        } else if (this.item == ITEM_LASER) {
            frame = 2;
        } else if (this.item == ITEM_STICKY) {
            frame = 3;
        }
        drawBat(g, this.batX, this.batY, this.batWidth, frame);
        if (!this.ballLost) {
            g.setClip(this.viewX, this.viewY, this.viewW, this.viewH);
            drawBall(g, this.ballX >> 3, this.ballY >> 3);
        }
        drawPopups(g, 0, 0);
        drawPuffs(g, 0, 0);
        drawDoorStack(g);
    }

    // A wide bat is the frame drawn twice, overlapping in the middle.
    private void drawBat(Graphics g, int x, int y, int width, int frame) {
        // The clip shows one frame; shifting the sheet left by whole frame widths brings the
        // wanted frame under it.
        g.setClip(x, y, this.batW, this.batH);
        g.drawImage(this.batImg, x - frame * this.batW, y, Graphics.LEFT | Graphics.TOP);
        if (width > this.batW) {
            // The second copy ends at the bat's right edge; a 48-wide bat drawn from 32-wide
            // frames overlaps them by 16 pixels.
            x += width - this.batW;
            g.setClip(x, y, this.batW, this.batH);
            g.drawImage(this.batImg, x - frame * this.batW, y, Graphics.LEFT | Graphics.TOP);
        }
        // This leaves the clip at the whole screen, which is why drawBackground sets the field
        // clip again before drawing the ball.
        g.setClip(0, 0, this.game.W, this.game.H);
    }

    // The fire ball is drawn centred on the ball.
    private void drawBall(Graphics g, int x, int y) {
        if (this.item == ITEM_FIRE && this.fireImg != null) {
            g.drawImage(this.fireImg, x + (this.ballSize >> 1), y + (this.ballSize >> 1),
                    Graphics.HCENTER | Graphics.VCENTER);
        } else {
            g.drawImage(this.ballImg, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    public int[] getPrices() {
        return PRICES;
    }

    public Image[] getFrames() {
        return this.icons;
    }

    public Image[] getSprites() {
        return this.icons;
    }

    public int getSlotCount() {
        return 8;
    }

    public int getNameTextBase() {
        return 72;
    }

    public int getInfoTextBase() {
        return 64;
    }

    /**
     * Only one timed item runs at a time; the extra ball can always be bought.
     */
    public boolean isUsable(int index) {
        return index == ITEM_LIFE || this.itemTimer <= 0;
    }

    public boolean isFree(int index) {
        return true;
    }

    /**
     * Applies a bought item: the extra ball at once, the others for a while (the fire ball 10
     * seconds, the rest 20).
     */
    public void useItem(int index) {
        if (index == ITEM_LIFE) {
            this.lives++;
            return;
        }
        this.item = index;
        // Example: 20 seconds is 20 * 25 = 500 frames.
        this.itemTimer = (index == ITEM_FIRE ? 10 : 20) * SECOND;
        setBatWidth();
        // Hints 3 to 9 explain the timed items, each at its first purchase.
        showHint(2 + index);
    }

    /**
     * The tick of state 0 (play) and state 2 (build the next level).
     */
    public void handleInput() {
        switch (this.state) {
        case 0: {
            updatePopups();
            updatePuffs();
            moveBat();
            // Fire launches a waiting ball or shoots the laser. A tap in the field does the same,
            // but not one in the bottom soft-key band.
            boolean fire = this.game.actionPressed
                    || (this.game.tapped && this.game.pointerY > this.viewY
                    && this.game.pointerY < this.game.H - this.game.H / 12);
            // The timer counts only while positive. On the frame it reaches 0 the item ends and
            // the bat returns to normal width.
            if (this.itemTimer > 0 && --this.itemTimer <= 0) {
                this.item = -1;
                setBatWidth();
            }
            // The word stays held for a while after the sixth letter, then the letters come again.
            if (this.wordTimer > 0 && --this.wordTimer <= 0) {
                for (int i = 0; i < this.letters.length; i++) {
                    this.letters[i] = false;
                }
            }
            updateLetter();
            // The laser shoots only with the ball in flight, so the press that launches a stuck
            // ball fires no shot.
            updateShots(fire && !this.stuck && !this.ballLost);
            if (this.ballLost) {
                // After the pause the next ball comes, or, with no lives left, the game-over
                // panel. A continue returns here with a life, and the ball comes then.
                if (--this.lostTimer <= 0) {
                    if (this.lives <= 0) {
                        setState(8);
                    } else {
                        newBall();
                    }
                }
                break;
            }
            if (this.stuck) {
                // A stuck ball follows the bat every frame at its kept offset.
                this.ballX = this.batX + this.stuckOffset << 3;
                this.ballY = this.batY - this.ballSize << 3;
                if (fire) {
                    this.stuck = false;
                    bounce();
                }
            } else {
                moveBall();
            }
            // This is checked after the move, so breaking the last brick ends the level on the
            // same frame. A level with no bricks ends on its first tick.
            if (isCleared()) {
                setState(7);
            }
            break;
        }
        case 2:
            // The level counts up before buildLevel reads its file.
            this.level++;
            buildLevel();
            setState(0);
            break;
        default:
            break;
        }
    }

    // Keys move the bat 6 pixels a frame; a held pointer pulls its centre up to 16.
    private void moveBat() {
        if (this.game.pointerDown && !this.game.pointerLocked) {
            // The distance from the bat's centre to the pointer, clamped to 16 pixels a frame.
            int move = this.game.pointerX - (this.batWidth >> 1) - this.batX;
            if (move > 16) {
                move = 16;
            } else if (move < -16) {
                move = -16;
            }
            this.batX += move;
        }
        if (this.game.keyLeft) {
            this.batX -= 6;
        }
        if (this.game.keyRight) {
            this.batX += 6;
        }
        // Pointer and keys can both apply in one frame; the clamp after them keeps the bat inside
        // the field.
        if (this.batX < this.viewX) {
            this.batX = this.viewX;
        }
        if (this.batX + this.batWidth > this.fieldRight) {
            this.batX = this.fieldRight - this.batWidth;
        }
    }

    /**
     * Sends the ball up at an angle set by where it sits on the bat: up to 60 degrees off
     * vertical at the ends.
     */
    private void bounce() {
        int half = this.batWidth >> 1;
        // Example: half = 16 with the ball's centre 8 pixels right of the bat's gives 8 * 60 / 16
        // = 30 degrees. A ball past an end clamps to 60.
        int angle = ((this.ballX >> 3) + (this.ballSize >> 1) - this.batX - half) * 60 / half;
        if (angle > 60) {
            angle = 60;
        } else if (angle < -60) {
            angle = -60;
        }
        // At 30 degrees and speed 32, sin(60) is 221, so ballVY = -(32 * 221 / 256) = -27 and
        // ballVX = 15. The cosine stays at least 128 up to 60 degrees, so the ball always leaves
        // upward.
        this.ballVX = this.speed * GameBase.sin(angle) / 256;
        this.ballVY = -(this.speed * GameBase.sin(90 - angle) / 256);
    }

    /**
     * Moves the ball one frame, x then y, bouncing off walls, bricks and the bat. The slow ball
     * moves half as far.
     */
    private void moveBall() {
        // The axes move one at a time so that a brick hit knows which velocity to turn. The fire
        // ball breaks what it touches without turning.
        int dx = this.ballVX;
        int dy = this.ballVY;
        if (this.item == ITEM_SLOW) {
            dx /= 2;
            dy /= 2;
        }
        this.ballX += dx;
        if (this.ballX < this.viewX << 3) {
            this.ballX = this.viewX << 3;
            this.ballVX = -this.ballVX;
        } else if (this.ballX + (this.ballSize << 3) > this.fieldRight << 3) {
            // (fieldRight - ballSize) << 3 is the left edge, in eighths, that puts the ball's
            // right side at the wall.
            this.ballX = this.fieldRight - this.ballSize << 3;
            this.ballVX = -this.ballVX;
        } else if (hitBricks() && this.item != ITEM_FIRE) {
            this.ballX -= dx;
            this.ballVX = -this.ballVX;
        }
        // The bottom before the move. The bat catches the ball only on the frame its bottom
        // crosses the bat's top, so a ball already below that line falls past.
        int oldBottom = (this.ballY >> 3) + this.ballSize;
        this.ballY += dy;
        int bottom = (this.ballY >> 3) + this.ballSize;
        if (this.ballY < this.viewY << 3) {
            this.ballY = this.viewY << 3;
            this.ballVY = -this.ballVY;
        } else if (hitBricks() && this.item != ITEM_FIRE) {
            this.ballY -= dy;
            this.ballVY = -this.ballVY;
        } else if (this.ballVY > 0 && oldBottom <= this.batY && bottom >= this.batY
                && (this.ballX >> 3) + this.ballSize > this.batX && (this.ballX >> 3) < this.batX + this.batWidth) {
            // The ball is back at the bat: the chain ends.
            this.ballY = this.batY - this.ballSize << 3;
            clearHits();
            if (this.item == ITEM_STICKY) {
                this.stuck = true;
                // The sticky bat keeps the ball where it landed, not at the launch offset.
                this.stuckOffset = (this.ballX >> 3) - this.batX;
            } else {
                bounce();
            }
        } else if (this.item == ITEM_GUARD && this.ballVY > 0 && bottom >= this.batY + this.batH + 4) {
            // The ball bounces with its bottom on the guard line.
            this.ballY = this.batY + this.batH + 4 - this.ballSize << 3;
            this.ballVY = -this.ballVY;
        } else if (this.ballY >> 3 > this.viewY + this.viewH) {
            // Missed: a life is gone and any item ends.
            this.ballLost = true;
            // 40 frames is 1.6 seconds before the next ball or the game-over panel.
            this.lostTimer = 40;
            this.lives--;
            countLifeLost();
            clearHits();
            this.item = -1;
            this.itemTimer = 0;
            setBatWidth();
        }
    }

    /**
     * Hits the first brick under the ball; returns whether there was one.
     */
    private boolean hitBricks() {
        int x = this.ballX >> 3;
        int y = this.ballY >> 3;
        int index = brickAt(x, y, this.ballSize, this.ballSize);
        if (index < 0) {
            return false;
        }
        // addHit runs for every brick the ball touches, the fire ball included.
        addHit();
        hitBrick(index, this.item == ITEM_FIRE);
        return true;
    }

    // The index of a brick overlapping the rectangle, or -1.
    private int brickAt(int x, int y, int w, int h) {
        // Nothing is hit when the rectangle misses the whole wall.
        if (y + h <= this.bricksY || y >= this.bricksY + this.rows * this.brickH || x + w <= this.bricksX
                || x >= this.bricksX + this.cols * this.brickW) {
            return -1;
        }
        int c0 = (x - this.bricksX) / this.brickW;
        int c1 = (x + w - 1 - this.bricksX) / this.brickW;
        int r0 = (y - this.bricksY) / this.brickH;
        int r1 = (y + h - 1 - this.bricksY) / this.brickH;
        // Division truncates toward zero, so a rectangle starting left of or above the wall could
        // give -1; it starts at the first column or row instead.
        if (x < this.bricksX) {
            c0 = 0;
        }
        if (y < this.bricksY) {
            r0 = 0;
        }
        // Cells past the last column or row are skipped. The first live brick found, top row first
        // and then left to right, is the one returned.
        for (int r = r0; r <= r1 && r < this.rows; r++) {
            for (int c = c0; c <= c1 && c < this.cols; c++) {
                if (this.bricks[r * this.cols + c] > 0) {
                    return r * this.cols + c;
                }
            }
        }
        return -1;
    }

    /**
     * A hit scores 10, a break 50 (doubled by the double-points item); the fire ball breaks at
     * once. A broken brick may drop a letter.
     */
    private void hitBrick(int index, boolean breakAll) {
        int points = this.item == ITEM_DOUBLE ? 2 : 1;
        // x and y are the brick's centre, used for the popup, the puff and the letter.
        int x = this.bricksX + (index % this.cols) * this.brickW + (this.brickW >> 1);
        int y = this.bricksY + (index / this.cols) * this.brickH + (this.brickH >> 1);
        // The fire ball, and any touch on a one-hit brick, breaks the brick here; a brick of 2 or
        // 3 loses one hit per touch.
        this.bricks[index]--;
        if (breakAll) {
            this.bricks[index] = 0;
        }
        if (this.bricks[index] > 0) {
            // Example: with double points, a hit scores 20 and a break 100.
            this.score += 10 * points;
            return;
        }
        this.score += 50 * points;
        addPopup(x, y, 50 * points);
        addPuff(x, y);
        // One break in four drops a letter, and only while no letter falls and the caught word is
        // not being held.
        if (this.letter < 0 && this.wordTimer <= 0 && this.game.random(4) == 0) {
            dropLetter(x, y);
        }
    }

    // Drops the next letter still missing, searching round from a random one.
    private void dropLetter(int x, int y) {
        // Example: a start of 4 looks at 4, 5, 0, 1, 2, 3. With all six caught, nothing drops.
        int s = this.game.random(this.letters.length);
        for (int i = 0; i < this.letters.length; i++, s++) {
            if (s >= this.letters.length) {
                s = 0;
            }
            if (!this.letters[s]) {
                this.letter = s;
                this.letterImg = this.game.getImage("" + LETTERS[s]);
                this.letterX = x - (this.letterImg.getWidth() >> 1);
                this.letterY = y;
                return;
            }
        }
    }

    /**
     * The letter falls 2 pixels a frame; the bat catches it (250 points, the whole word 2500
     * more), or it is lost below the field.
     */
    private void updateLetter() {
        if (this.letter < 0) {
            return;
        }
        this.letterY += 2;
        // The letter is caught when its box overlaps the bat's.
        if (this.letterY + this.letterImg.getHeight() >= this.batY && this.letterY < this.batY + this.batH
                && this.letterX + this.letterImg.getWidth() > this.batX && this.letterX < this.batX + this.batWidth) {
            this.letters[this.letter] = true;
            collectLetter(this.letter, this.letterX, this.letterY);
            this.score += 250;
            this.letter = -1;
            int q;
            // q stops at the first letter not yet caught; reaching the end means all six are
            // caught.
            for (q = 0; q < this.letters.length && this.letters[q]; q++) {
            }
            if (q >= this.letters.length) {
                this.score += 2500;
                // 100 frames, 4 seconds, before the letters reset.
                this.wordTimer = 100;
            }
        } else if (this.letterY > this.viewY + this.viewH) {
            this.letter = -1;
        }
    }

    /**
     * Laser shots fly up 8 pixels a frame and break into the first brick they meet. Fire shoots a
     * pair from the bat's ends, at most every 8 frames.
     */
    private void updateShots(boolean fire) {
        if (this.shotDelay > 0) {
            this.shotDelay--;
        }
        for (int i = 0; i < this.shotY.length; i++) {
            if (this.shotY[i] < 0) {
                continue;
            }
            this.shotY[i] -= 8;
            int index = brickAt(this.shotX[i], this.shotY[i], 2, 6);
            if (index >= 0) {
                // A shot takes one hit off the brick it meets.
                hitBrick(index, false);
                this.shotY[i] = -1;
            } else if (this.shotY[i] < this.viewY) {
                this.shotY[i] = -1;
            }
        }
        if (fire && this.item == ITEM_LASER && this.shotDelay <= 0) {
            // Uses the first two free slots, so with four slots at most two pairs fly at once. The
            // delay restarts even when no slot was free.
            for (int i = 0, n = 0; i < this.shotY.length && n < 2; i++) {
                if (this.shotY[i] < 0) {
                    // Shots are 2 pixels wide, leaving 2 pixels at each end of the bat.
                    this.shotX[i] = n == 0 ? this.batX + 2 : this.batX + this.batWidth - 4;
                    this.shotY[i] = this.batY - 6;
                    n++;
                }
            }
            this.shotDelay = 8;
        }
    }

    private boolean isCleared() {
        for (int i = 0; i < this.bricks.length; i++) {
            if (this.bricks[i] > 0) {
                return false;
            }
        }
        return true;
    }

    public void onStateChanged(int state) {
        switch (state) {
        case 0:
            this.game.playMusic(1);
            break;
        // State 9 lasts one frame on the way back to 0 after a continue.
        case 9:
            // Returning before the store keeps the state at its previous value, so handleInput
            // never runs a state 9.
            return;
        default:
            break;
        }
        this.state = state;
    }

    public void drawOverlay(Graphics g) {}

    /**
     * Draws the pictures of hints 3 to 9 (styles 7 to 13, the timed items) centred at the given
     * height.
     */
    public void drawField(Graphics g, int top, int style) {
        g.setClip(0, 0, this.game.W, this.game.H);
        int mid = this.game.W >> 1;
        // The wide bat's width, one and a half normal ones.
        int w = this.batW + (this.batW >> 1);
        // The style is the item slot plus 6, so styles 7 to 13 show items 1 to 7.
        switch (style) {
        case 7:
            drawBat(g, mid - (w >> 1), top + this.ballSize, w, 1);
            break;
        case 8:
            // The laser bat with a pair of shots above it.
            drawBat(g, mid - (this.batW >> 1), top + 8, this.batW, 2);
            g.setColor(0xffff60);
            g.fillRect(mid - (this.batW >> 1) + 2, top, 2, 6);
            g.fillRect(mid + (this.batW >> 1) - 4, top, 2, 6);
            break;
        case 9:
            // The sticky bat holding the ball.
            drawBat(g, mid - (this.batW >> 1), top + this.ballSize, this.batW, 3);
            g.drawImage(this.ballImg, mid - (this.ballSize >> 1), top, Graphics.LEFT | Graphics.TOP);
            break;
        case 10:
            // The ball with a short trail.
            for (int i = 0; i < 3; i++) {
                g.drawImage(this.ballImg, mid - this.ballSize * 3 + i * this.ballSize * 2, top + (i << 2),
                        Graphics.LEFT | Graphics.TOP);
            }
            break;
        case 11:
            // The bat with the guard line below it.
            drawBat(g, mid - (this.batW >> 1), top + 4, this.batW, 0);
            g.setColor(0x60e060);
            g.fillRect(mid - this.batW * 2, top + 4 + this.batH + 4, this.batW << 2, 2);
            break;
        case 12:
            // The fireball inside a row of bricks.
            drawHintBricks(g, top + 6, 5, 1);
            g.drawImage(this.fireImg, mid, top + 6 + (this.game.H / 48), Graphics.HCENTER | Graphics.VCENTER);
            break;
        case 13:
            drawHintBricks(g, top, 5, 2);
            drawHintBricks(g, top + this.game.H / 24, 5, 1);
            break;
        default:
            break;
        }
    }

    private void drawHintBricks(Graphics g, int top, int count, int hits) {
        // Before a level is built brickW is 0, so the hint falls back to a tenth of the screen.
        int w = this.brickW > 0 ? this.brickW : this.game.W / 10;
        int h = this.game.H / 24;
        int x = (this.game.W >> 1) - (w * count >> 1);
        for (int i = 0; i < count; i++) {
            drawBrick(g, x + i * w, top, w, h, hits);
        }
        g.setClip(0, 0, this.game.W, this.game.H);
    }

    private void drawBrick(Graphics g, int x, int y, int w, int h, int hits) {
        // hits indexes the colour tables, so it must be 1 to 3.
        g.setColor(BRICK_COLORS[hits]);
        // A one-pixel gap is left on each side, and the top 2 pixels take the edge colour.
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(BRICK_EDGES[hits]);
        g.fillRect(x + 1, y + 1, w - 2, 2);
    }

    public boolean isAlive() {
        return !this.ballLost;
    }

    /**
     * The seconds left of the running item.
     */
    public int getItemTime() {
        // Whole seconds, truncated: 499 frames shows 19.
        return this.itemTimer / SECOND;
    }

    public int getActiveCount() {
        return -1;
    }
}
