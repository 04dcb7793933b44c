import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The maze game (variant 2). The maze is a TileMap read from the level file "MZ" + n; its cell
 * flags mark the walls, the dots, the power pills, the player's start and the chasers' door. The
 * chasers are Karts hopping over the maze's Level. Eating every dot clears the maze; a chaser
 * that touches the player costs a life, unless a power pill is at work, which lets the player
 * stun it for combo points.
 */
public class PacmanScreen extends GameScreen {
    // Shop prices in coins, one per slot.
    private static final int[] PRICES = { 1, 1, 1, 1, 1, 1 };
    // The maze files MZ0 to MZ2 are played in turn, then again with faster chasers.
    private static final int MAZE_COUNT = 3;
    // Cell flags of the maze file (1 marks a wall; Level reads that one).
    private static final int DOT = 2;
    private static final int PILL = 4;
    private static final int START = 8;
    private static final int HOME = 16;
    // Tiles of the sheet made by makeTiles: floor, wall, dot, power pill.
    private static final int TILE_FLOOR = 0;
    private static final int TILE_PILL = 3;
    /**
     * Pixels per cell and per tile; stepPos counts the pixels moved within a cell, 0 to 7.
     */
    private static final int CELL = 8;
    // Directions as Kart.changeDirection numbers them: 0 down, 1 up, 2 left, 3 right. d ^ 1 is
    // the way back.
    private static final int[] STEP_X = { 0, 0, -1, 1 };
    private static final int[] STEP_Y = { 1, -1, 0, 0 };
    private static final int CHASERS = 3;
    // Times in ticks. Shop items last 300 ticks, shown by getItemTime as 10.
    private static final int PILL_TIME = 250;
    private static final int ITEM_TIME = 300;
    // Shop slots: the icons BB, ICO_S, SN2, ICO_B, ICO_G, ICO_BR of help page 38.
    private static final int ITEM_SPEED = 0;
    private static final int ITEM_FREEZE = 1;
    private static final int ITEM_PILLS = 2;
    private static final int ITEM_SHIELD = 3;
    private static final int ITEM_GOLD = 4;
    private static final int ITEM_SLOW = 5;
    private int state;
    private int viewX;
    private int viewY;
    private int viewW;
    private int viewH;
    private int fieldTop;
    private int fieldBottom;
    private int mapX;
    private int mapY;
    private int stage;
    private int lives;
    private int score;
    private int frameCount;
    private TileMap map;
    private Level level;
    private int cols;
    private boolean[] food;
    private int foodLeft;
    private int startCell;
    private int homeCell;
    private int cellX;
    private int cellY;
    private int moveDir;
    private int wantDir;
    private int stepPos;
    private Kart[] chasers;
    private int[] chaserDir;
    private int[] chaserWait;
    private int[] distance;
    private int[] queue;
    private int pillTimer;
    private int item;
    private int itemTimer;
    private int shield;
    private int deathTimer;
    private boolean[] letters;
    private int letterIndex;
    private int letterCell;
    private int letterTimer;
    private Image tiles;
    private Image playerImg;
    private Image doorImg;
    private Image pillImg;
    private Image comboImg;
    private Image[] icons;

    public PacmanScreen(Game2 game) {
        super(game);
    }

    /**
     * Receives the field below the top bar and starts a new game.
     */
    public void layout(int x, int y, int width, int height) {
        this.viewX = x;
        this.viewY = y;
        this.viewW = width;
        this.viewH = height;
        this.fieldTop = y;
        this.fieldBottom = y + height;
        this.lives = 3;
        this.score = 0;
        this.stage = 0;
        this.state = 0;
        this.frameCount = 0;
        // drawBackground draws nothing while map is null, until buildMaze reads a maze.
        this.map = null;
        this.level = null;
        this.chasers = null;
        // One flag per letter of CREDIT; getFlags hands out this array.
        this.letters = new boolean[6];
        this.letterIndex = 0;
        this.letterCell = -1;
        // The first letter appears after 300 ticks.
        this.letterTimer = 300;
        this.pillTimer = 0;
        this.item = -1;
        this.itemTimer = 0;
        this.shield = 0;
        this.deathTimer = 0;
    }

    /**
     * Loads the images at load step 3 and builds the tile sheet.
     */
    public void loadImages(int step) {
        switch (step) {
        case 3:
            this.playerImg = this.game.getImage("HHF");
            this.doorImg = this.game.getImage("DOOR");
            this.pillImg = this.game.getImage("PILL");
            this.comboImg = this.game.getImage("VHF");
            this.icons = new Image[6];
            this.icons[0] = this.game.getImage("BB");
            this.icons[1] = this.game.getImage("ICO_S");
            this.icons[2] = this.game.getImage("SN2");
            this.icons[3] = this.game.getImage("ICO_B");
            this.icons[4] = this.game.getImage("ICO_G");
            this.icons[5] = this.game.getImage("ICO_BR");
            this.tiles = makeTiles();
            // The maze goes between the floor strip under the top bar and the HUD corners at the
            // bottom, which GameScreen draws over the field.
            Image strip = this.game.loadImage("FR_B_S1");
            Image corner = this.game.loadImage("HUDFL");
            // A missing image counts as zero height, so the field then reaches the edge of the
            // view.
            this.fieldTop = this.viewY + (strip == null ? 0 : strip.getHeight());
            this.fieldBottom = this.viewY + this.viewH - (corner == null ? 0 : corner.getHeight());
            break;
        default:
            break;
        }
    }

    /**
     * The tile sheet of the maze, one row of 8x8 tiles in the maze colours of the palette: floor
     * (25), wall (24), a dot and a power pill (26) on the floor.
     */
    private Image makeTiles() {
        Image sheet = this.game.createImage(CELL << 2, CELL, "MZT");
        Graphics g = sheet.getGraphics();
        g.setColor(this.game.palette[25]);
        // The whole sheet is floor first, so the dot and pill tiles stand on floor colour.
        g.fillRect(0, 0, CELL << 2, CELL);
        g.setColor(this.game.palette[24]);
        g.fillRect(CELL, 0, CELL, CELL);
        g.setColor(this.game.palette[26]);
        // The dot is 2x2 at x 19, the middle of tile 2 (x 16 to 23).
        g.fillRect((CELL << 1) + 3, 3, 2, 2);
        // The pill is 6x6 at x 25, inside tile 3 (x 24 to 31) with a 1-pixel floor border.
        g.fillRect(CELL * 3 + 1, 1, 6, 6);
        return sheet;
    }

    /**
     * Reads the next maze, counts its food and places its chasers.
     */
    private void buildMaze() {
        // The chasers of the previous maze are released before new ones replace them.
        if (this.chasers != null) {
            for (int i = 0; i < this.chasers.length; i++) {
                this.chasers[i].release();
            }
        }
        // stage is raised at the end of buildMaze, so the first maze is MZ0 and stage counts the
        // mazes built.
        String name = "MZ" + (this.stage % MAZE_COUNT);
        // TileMap shows a view one tile narrower and lower than its map, so the last column and
        // row of a maze file are never drawn.
        DataReader header = this.game.openReader(name);
        this.cols = header.readShort();
        int rows = header.readShort();
        // For example, 29 columns give a drawn width of 28 * 8 = 224 pixels.
        int w = (this.cols - 1) * CELL;
        int h = (rows - 1) * CELL;
        this.map = new TileMap(this.game, name, w, h, this.tiles);
        this.level = new Level(this.map);
        // Centred in the view; a maze wider than the view gets a negative x.
        this.mapX = this.viewX + ((this.viewW - w) >> 1);
        this.mapY = this.fieldTop + ((this.fieldBottom - this.fieldTop - h) >> 1);
        // Indexed as x + y * cols, like Level. Each cell enters queue at most once in measure, so
        // one slot per cell is enough.
        this.food = new boolean[this.cols * rows];
        this.distance = new int[this.cols * rows];
        this.queue = new int[this.cols * rows];
        this.foodLeft = 0;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < this.cols; x++) {
                int flags = this.map.getFlag(x, y);
                if ((flags & (DOT | PILL)) != 0) {
                    this.food[x + y * this.cols] = true;
                    this.foodLeft++;
                }
                if ((flags & START) != 0) {
                    // With several START cells the last one wins; with none, startCell keeps its
                    // previous value.
                    this.startCell = x + y * this.cols;
                }
                if ((flags & HOME) != 0) {
                    this.homeCell = x + y * this.cols;
                }
            }
        }
        this.chasers = new Kart[CHASERS];
        this.chaserDir = new int[CHASERS];
        this.chaserWait = new int[CHASERS];
        for (int i = 0; i < CHASERS; i++) {
            this.chasers[i] = new Kart(this.game, CELL, 0, this.level);
        }
        this.letterCell = -1;
        this.pillTimer = 0;
        // After this, (stage - 1) / MAZE_COUNT in moveChasers is the number of full rounds played
        // before this maze.
        this.stage++;
    }

    /**
     * Puts the player on its start and every chaser behind the door; they come out one by one.
     */
    private void resetActors() {
        this.cellX = this.startCell % this.cols;
        this.cellY = this.startCell / this.cols;
        this.moveDir = -1;
        this.wantDir = -1;
        this.stepPos = 0;
        this.pillTimer = 0;
        this.deathTimer = 0;
        this.frameCount = 0;
        for (int i = 0; i < CHASERS; i++) {
            this.chasers[i].stopStun();
            sendHome(i);
            // Overrides the 60 set by sendHome: the chasers come out after 40, 190 and 340 ticks.
            this.chaserWait[i] = 40 + i * 150;
        }
    }

    private void sendHome(int i) {
        Kart k = this.chasers[i];
        // Centres the sprite in its cell; a 6-pixel sprite gets offset 1.
        int offset = (CELL - k.getWidth()) >> 1;
        k.setPosX((this.homeCell % this.cols) * CELL + offset);
        k.setPosY((this.homeCell / this.cols) * CELL + offset);
        k.setCell(this.homeCell);
        k.setHidden(true);
        this.chaserDir[i] = -1;
        this.chaserWait[i] = 60;
    }

    /**
     * The tick: state 0 plays, 1 shows a lost life, 2 builds the next maze.
     */
    public void handleInput() {
        switch (this.state) {
        case 0:
            this.frameCount++;
            // Hints 19 (the player) and 20 (the door) come at the first start, one after the
            // other: a hint asked for while another is open is dropped and asked again.
            if (this.frameCount == 1) {
                showHint(19);
            } else if (this.frameCount == 2) {
                showHint(20);
            }
            readInput();
            updatePopups();
            updatePuffs();
            if (this.pillTimer > 0) {
                this.pillTimer--;
            }
            // The item ends when its timer runs out.
            if (this.itemTimer > 0 && --this.itemTimer <= 0) {
                this.item = -1;
            }
            movePlayer();
            // Eating the last dot changes the state; chasers and the letter then stay still this
            // tick.
            if (this.state != 0) {
                break;
            }
            moveChasers();
            updateLetter();
            break;
        case 1:
            updatePopups();
            updatePuffs();
            // After 40 ticks either the game ends (state 8) or the actors start again on the same
            // maze, with its eaten food kept.
            if (--this.deathTimer <= 0) {
                if (this.lives <= 0) {
                    setState(8);
                } else {
                    resetActors();
                    this.state = 0;
                }
            }
            break;
        case 2:
            buildMaze();
            setState(0);
            break;
        default:
            break;
        }
    }

    /**
     * Arrows set the way to go next; it is kept until the player can take it. The pointer picks
     * the way towards itself along the longer axis.
     */
    private void readInput() {
        if (this.game.pointerDown && !this.game.pointerLocked) {
            // Offset of the pointer from the centre of the player's cell, in screen pixels.
            int dx = this.game.pointerX - (this.mapX + this.cellX * CELL + (CELL >> 1));
            int dy = this.game.pointerY - (this.mapY + this.cellY * CELL + (CELL >> 1));
            // Comparing squares avoids taking absolute values; a tie goes to the vertical way.
            if (dy * dy >= dx * dx) {
                this.wantDir = dy > 0 ? 0 : 1;
            } else {
                this.wantDir = dx > 0 ? 3 : 2;
            }
        }
        // Keys are read after the pointer, so a held key wins over it.
        if (this.game.keyDown || this.game.downPressed) {
            this.wantDir = 0;
        } else if (this.game.keyUp || this.game.upPressed) {
            this.wantDir = 1;
        } else if (this.game.keyLeft || this.game.leftPressed) {
            this.wantDir = 2;
        } else if (this.game.keyRight || this.game.rightPressed) {
            this.wantDir = 3;
        }
    }

    private boolean isOpen(int x, int y, int dir) {
        return !this.level.isBlocked(x + STEP_X[dir] + (y + STEP_Y[dir]) * this.cols);
    }

    /**
     * The player turns at the middle of a cell, turns back at any time, and stops at a wall. It
     * moves one pixel a tick, two with the speed item.
     */
    private void movePlayer() {
        // Turning back mid-cell: the player now counts from the cell it was heading to. Moving
        // right from column 5 with stepPos 3, it becomes column 6 with stepPos 5, still drawn at x
        // 43.
        if (this.moveDir >= 0 && this.stepPos > 0 && this.wantDir == (this.moveDir ^ 1)) {
            this.cellX += STEP_X[this.moveDir];
            this.cellY += STEP_Y[this.moveDir];
            this.stepPos = CELL - this.stepPos;
            this.moveDir = this.wantDir;
        }
        // Turns are taken only at the middle of a cell; a wanted way that is blocked is kept for
        // later cells.
        if (this.stepPos == 0) {
            if (this.wantDir >= 0 && isOpen(this.cellX, this.cellY, this.wantDir)) {
                this.moveDir = this.wantDir;
            } else if (this.moveDir >= 0 && !isOpen(this.cellX, this.cellY, this.moveDir)) {
                this.moveDir = -1;
            }
        }
        if (this.moveDir < 0) {
            return;
        }
        this.stepPos += (this.item == ITEM_SPEED) ? 2 : 1;
        // With the speed item an odd stepPos can pass 8; the extra pixel is dropped.
        if (this.stepPos >= CELL) {
            this.stepPos = 0;
            this.cellX += STEP_X[this.moveDir];
            this.cellY += STEP_Y[this.moveDir];
            enterCell();
        }
    }

    /**
     * Eats what the cell holds. The last dot ends the maze.
     */
    private void enterCell() {
        int cell = this.cellX + this.cellY * this.cols;
        if (this.food[cell]) {
            this.food[cell] = false;
            this.foodLeft--;
            // A pill is recognised by its tile, so pills placed by addPills count too.
            if (this.map.getTile(this.cellX, this.cellY) == TILE_PILL) {
                this.score += 50;
                this.pillTimer = PILL_TIME;
                showHint(21);
            } else {
                this.score += (this.item == ITEM_GOLD) ? 20 : 10;
            }
            // The floor tile removes the food from the drawn maze.
            this.map.setTile(this.cellX, this.cellY, TILE_FLOOR);
        }
        if (cell == this.letterCell) {
            Image img = getLetterImage(this.letterIndex);
            collectLetter(this.letterIndex, this.mapX + this.cellX * CELL + ((CELL - img.getWidth()) >> 1),
                    this.mapY + this.cellY * CELL + ((CELL - img.getHeight()) >> 1));
            this.letters[this.letterIndex] = true;
            this.score += 250;
            this.letterIndex++;
            // The word is complete: GameScreen pays the coin, and collecting starts again.
            if (this.letterIndex >= this.letters.length) {
                this.letterIndex = 0;
                for (int i = 0; i < this.letters.length; i++) {
                    this.letters[i] = false;
                }
            }
            this.letterCell = -1;
            // The next letter waits at least 300 ticks.
            this.letterTimer = 300 + this.game.random(300);
        }
        // Pills added by the shop count as food and have to be eaten as well.
        if (this.foodLeft <= 0) {
            setState(7);
        }
    }

    /**
     * The cell the player touches: the one it is leaving until it is half way to the next.
     */
    private int playerCell() {
        // Half way is stepPos 4.
        if (this.moveDir >= 0 && this.stepPos >= (CELL >> 1)) {
            return this.cellX + STEP_X[this.moveDir] + (this.cellY + STEP_Y[this.moveDir]) * this.cols;
        }
        return this.cellX + this.cellY * this.cols;
    }

    /**
     * A Kart hop lasts 20 to 31 updates, so the chasers get several updates a tick: two, one more
     * each time the mazes repeat (four at most), one with the slow item, none with the freeze.
     */
    private void moveChasers() {
        // Rounds one to three give 2 updates per tick for the first three mazes, 3 for the next
        // three, and 4 from then on.
        int steps = 2 + (this.stage - 1) / MAZE_COUNT;
        if (steps > 4) {
            steps = 4;
        }
        // Even frozen, a chaser on the player's cell still touches it below.
        if (this.item == ITEM_SLOW) {
            steps = 1;
        } else if (this.item == ITEM_FREEZE) {
            steps = 0;
        }
        for (int i = 0; i < CHASERS; i++) {
            Kart k = this.chasers[i];
            // A stunned chaser shows its puffs for 14 ticks and then goes back behind the door.
            if (k.isStunned()) {
                // A stunned chaser updates once a tick whatever the speed.
                k.update();
                if (!k.isStunned()) {
                    sendHome(i);
                }
                continue;
            }
            if (this.chaserWait[i] > 0) {
                if (--this.chaserWait[i] <= 0) {
                    k.setHidden(false);
                    steer(i);
                }
                continue;
            }
            for (int s = 0; s < steps; s++) {
                // A new way is chosen only when the Kart reports a new cell.
                int lane = k.getCell();
                k.update();
                if (k.getCell() != lane) {
                    steer(i);
                }
            }
            if (k.getCell() == playerCell()) {
                touch(i);
                if (this.state != 0) {
                    // A lost life ends the loop, so no other chaser touches in the same tick.
                    return;
                }
            }
        }
    }

    /**
     * Picks the way of a chaser that has just reached a cell. It does not turn back unless the
     * way ends there. One time in two it takes the way with the shortest path through the maze
     * to the player (the longest while a power pill works), else a random one.
     */
    private void steer(int i) {
        Kart k = this.chasers[i];
        int lane = k.getCell();
        int x = lane % this.cols;
        int y = lane / this.cols;
        // A chaser just out of the door has no way back to avoid.
        int back = this.chaserDir[i] >= 0 ? this.chaserDir[i] ^ 1 : -1;
        boolean random = this.game.random(2) == 0;
        if (!random) {
            measure();
        }
        // The first open way replaces back whatever its value. With no other way open a chaser
        // turns back, and one fresh from the door keeps still.
        int choice = back;
        int best = 0;
        for (int d = 0; d < 4; d++) {
            if (d == back || !isOpen(x, y, d)) {
                continue;
            }
            int value;
            if (random) {
                value = this.game.random(100);
            } else {
                value = this.distance[lane + STEP_X[d] + STEP_Y[d] * this.cols];
                if (this.pillTimer > 0) {
                    // Negated, the smallest value is the farthest cell, so chasers flee while a
                    // pill works.
                    value = -value;
                }
            }
            // Strict less-than keeps the lower direction on a tie.
            if (choice == back || value < best) {
                choice = d;
                best = value;
            }
        }
        if (choice < 0) {
            return;
        }
        this.chaserDir[i] = choice;
        k.changeDirection(choice);
    }

    /**
     * Fills distance with the number of steps from each open cell to the player.
     */
    private void measure() {
        for (int i = 0; i < this.distance.length; i++) {
            // The cell count serves as "not reached": it exceeds every real path length.
            this.distance[i] = this.distance.length;
        }
        int head = 0;
        int tail = 0;
        // Measured from the cell the player last reached, not the one playerCell gives.
        int start = this.cellX + this.cellY * this.cols;
        this.distance[start] = 0;
        this.queue[tail++] = start;
        while (head < tail) {
            int cell = this.queue[head++];
            for (int d = 0; d < 4; d++) {
                int next = cell + STEP_X[d] + STEP_Y[d] * this.cols;
                // Breadth-first order gives each cell its shortest distance the first time it is
                // reached.
                if (!this.level.isBlocked(next) && this.distance[next] > this.distance[cell] + 1) {
                    this.distance[next] = this.distance[cell] + 1;
                    this.queue[tail++] = next;
                }
            }
        }
    }

    /**
     * A chaser touches the player: with a power pill at work the player stuns it for points and a
     * combo hit; the shield stuns it once for nothing; otherwise a life is lost.
     */
    private void touch(int i) {
        Kart k = this.chasers[i];
        // Map pixels: the middle of the chaser's cell, at its top edge.
        int x = (k.getCell() % this.cols) * CELL + (CELL >> 1);
        int y = (k.getCell() / this.cols) * CELL;
        if (this.pillTimer > 0) {
            k.startStun();
            addHit();
            this.score += 100;
            addPopup(x, y, 100);
            showHint(22);
        } else if (this.shield > 0) {
            // The shield is used up, and getItemTime and getActiveCount fall back.
            this.shield = 0;
            k.startStun();
        } else {
            countLifeLost();
            this.lives--;
            addPuff(x, y + (CELL >> 1));
            this.deathTimer = 40;
            // State 1 is set directly here.
            this.state = 1;
        }
    }

    /**
     * Now and then the next letter of CREDIT appears on a free cell for 300 ticks.
     */
    private void updateLetter() {
        // letterTimer times both the wait for a letter and how long it shows.
        if (--this.letterTimer > 0) {
            return;
        }
        // A shown letter that was not taken disappears, and the wait starts again.
        if (this.letterCell >= 0) {
            this.letterCell = -1;
            this.letterTimer = 300 + this.game.random(300);
            return;
        }
        int cell = this.game.random(this.food.length);
        if (this.level.isBlocked(cell) || cell == this.homeCell || cell == playerCell()) {
            // Tried again next tick.
            return;
        }
        this.letterCell = cell;
        this.letterTimer = 300;
    }

    /**
     * Puts count power pills on free cells without food.
     */
    private void addPills(int count) {
        // At most 200 tries, so a full maze cannot loop forever; fewer pills may then be placed.
        for (int tries = 0; count > 0 && tries < 200; tries++) {
            int cell = this.game.random(this.food.length);
            if (this.level.isBlocked(cell) || this.food[cell] || cell == this.homeCell || cell == playerCell()) {
                continue;
            }
            this.food[cell] = true;
            this.foodLeft++;
            this.map.setTile(cell % this.cols, cell / this.cols, TILE_PILL);
            count--;
        }
    }

    public void onStateChanged(int state) {
        switch (state) {
        case 0:
            this.game.playMusic(3);
            resetActors();
            break;
        // State 9 is not stored; the screen stays in its current state.
        case 9:
            return;
        default:
            break;
        }
        this.state = state;
    }

    /**
     * Draws the maze, the door, the letter, the chasers, the player and the effects.
     */
    public void drawBackground(Graphics g) {
        if (this.map == null) {
            return;
        }
        this.map.drawWrapped(g, this.mapX, this.mapY);
        // Clip is reset after the map draw so later images are not cut.
        g.setClip(0, 0, this.game.W, this.game.H);
        int home = this.homeCell;
        g.drawImage(this.doorImg, this.mapX + (home % this.cols) * CELL + ((CELL - this.doorImg.getWidth()) >> 1),
                this.mapY + (home / this.cols) * CELL + ((CELL - this.doorImg.getHeight()) >> 1),
                Graphics.TOP | Graphics.LEFT);
        // For its last 50 ticks the letter blinks, bit 4 of the timer switching every 4 ticks.
        if (this.letterCell >= 0 && (this.letterTimer > 50 || (this.letterTimer & 4) != 0)) {
            Image img = getLetterImage(this.letterIndex);
            g.drawImage(img, this.mapX + (this.letterCell % this.cols) * CELL + ((CELL - img.getWidth()) >> 1),
                    this.mapY + (this.letterCell / this.cols) * CELL + ((CELL - img.getHeight()) >> 1),
                    Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < this.chasers.length; i++) {
            this.chasers[i].paint(g, -this.mapX, -this.mapY);
        }
        // The player blinks while a life is lost.
        if (this.state != 1 || (this.deathTimer & 4) != 0) {
            int x = this.cellX * CELL;
            int y = this.cellY * CELL;
            if (this.moveDir >= 0) {
                // Between cells the player is drawn stepPos pixels along its way.
                x += STEP_X[this.moveDir] * this.stepPos;
                y += STEP_Y[this.moveDir] * this.stepPos;
            }
            g.setClip(0, 0, this.game.W, this.game.H);
            g.drawImage(this.playerImg, this.mapX + x + ((CELL - this.playerImg.getWidth()) >> 1),
                    this.mapY + y + ((CELL - this.playerImg.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
        }
        drawPopups(g, this.mapX, this.mapY);
        drawPuffs(g, this.mapX, this.mapY);
        drawDoorStack(g);
    }

    public void drawOverlay(Graphics g) {}

    /**
     * Draws the pictures of the maze hints: 18 the player, 4 the door, 3 the power pill, 6 the
     * combo.
     */
    public void drawField(Graphics g, int top, int style) {
        Image img = null;
        switch (style) {
        case 18:
            img = this.playerImg;
            break;
        case 4:
            img = this.doorImg;
            break;
        case 3:
            img = this.pillImg;
            break;
        case 6:
            img = this.comboImg;
            break;
        default:
            break;
        }
        if (img != null) {
            g.setClip(0, 0, this.game.W, this.game.H);
            g.drawImage(img, (this.game.W - img.getWidth()) >> 1, top, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void freeResources() {
        if (this.chasers != null) {
            for (int i = 0; i < this.chasers.length; i++) {
                this.chasers[i].release();
            }
        }
        this.chasers = null;
        this.chaserDir = null;
        this.chaserWait = null;
        this.distance = null;
        this.queue = null;
        this.map = null;
        this.level = null;
        this.food = null;
        this.letters = null;
        this.tiles = null;
        this.playerImg = null;
        this.doorImg = null;
        this.pillImg = null;
        this.comboImg = null;
        this.icons = null;
    }

    public int getMode() {
        return 2;
    }

    public int getCharacter() {
        return this.state;
    }

    public int getCurrentScore() {
        return this.score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setLives(int lives) {
        this.lives = lives;
    }

    public boolean isAlive() {
        return this.lives > 0;
    }

    public int getLives() {
        return this.lives;
    }

    /**
     * The seconds left of the shop item at work, or the shield.
     */
    public int getItemTime() {
        if (this.itemTimer > 0) {
            // 30 ticks make a second: 300 ticks show as 10.
            return this.itemTimer / 30;
        }
        return this.shield;
    }

    public int getActiveCount() {
        if (this.shield > 0) {
            return this.shield;
        }
        return -1;
    }

    public void countLifeLost() {
        this.livesLost++;
    }

    public Image getCurrentIcon() {
        return this.playerImg;
    }

    public boolean[] getFlags() {
        return this.letters;
    }

    public int getSlotCount() {
        return 6;
    }

    public int getNameTextBase() {
        return 57;
    }

    public int getInfoTextBase() {
        return 51;
    }

    public int[] getPrices() {
        return PRICES;
    }

    /**
     * One item at a time: none is sold while another one works.
     */
    public boolean isUsable(int index) {
        // index is not looked at; a running timer or shield blocks every slot.
        return this.itemTimer <= 0 && this.shield <= 0;
    }

    public boolean isFree(int index) {
        return true;
    }

    /**
     * Starts the item bought in the shop.
     */
    public void useItem(int index) {
        switch (index) {
        case ITEM_PILLS:
            // Pills start no timer, so another item can be bought at once.
            addPills(3);
            break;
        case ITEM_SHIELD:
            // The shield has no timer; it lasts until one chaser touches.
            this.shield = 1;
            break;
        default:
            // Speed, freeze, gold and slow run for ITEM_TIME ticks.
            this.item = index;
            this.itemTimer = ITEM_TIME;
            break;
        }
    }

    public Image[] getFrames() {
        return this.icons;
    }

    public Image[] getSprites() {
        return this.icons;
    }
}
