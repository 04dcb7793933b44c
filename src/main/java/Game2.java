/*
 * Drives a MIDP game shell that wraps three mini-game screens in menus, dialogs, help pages,
 * rankings and loading screens, all as one integer state machine over the state field inherited
 * from GameBase. setState(n) does the entry work for a state: lazy image loads, building list rows
 * and their optionValues, and laying out help cells. update() runs once per frame to read pointer
 * and key flags and pick the next state, and paint() draws whatever the current state shows. The
 * list helpers setupList, updateList and drawList share the list fields, selectedRow and
 * optionValues, so a state must call setupList before update or paint touches its list. Text goes
 * through two bitmap fonts that loadFonts fills when state 1 is entered; boot then loads the rest
 * one step at a time, and setting deferred makes the next transition pass through the short state
 * 5 first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Game2 extends GameBase {

    /**
     * Gate for all music: playMusic starts a track only when this is true and soundMode is 1.
     * States 4 and 41 set it from the first-run sound prompt, and the sound rows of the options
     * and pause menus flip it.
     */
    public boolean soundOn;
    /**
     * Kept in preference 3, where a stored 0 means nothing saved yet; states 4 and 41 replace a 0
     * with 1 before using it.
     */
    public int soundMode;
    /**
     * Index into musics of the track last started, or -1 when none is playing; playMusic compares
     * against it so the same track is not restarted.
     */
    public int musicIndex;
    /**
     * Five tracks loaded at boot step 5: index 0 plays in menus and indices 1 to 4 are game
     * tracks, where a running game asks for 1 + variant.
     */
    private MusicTrack[] musics;
    protected int pressX;
    protected int pressY;
    /**
     * pointerDown as it was at the end of the previous update(); comparing it with the current
     * pointerDown finds the press and release edges.
     */
    public boolean wasPressed;
    /**
     * True only during the update() in which the pointer was released. Handlers that consume a tap
     * clear it so later checks in the same frame ignore it, and update() clears it at its end.
     */
    public boolean tapped;
    /**
     * While the pointer is held this is the press time in milliseconds; on release it becomes
     * start minus now, a negative duration, so a value below -2000 means a hold of over two
     * seconds.
     */
    protected long pressTime;
    protected boolean longPress;
    private boolean flagUnused;
    private int unusedA;
    private int unusedB;
    /**
     * Chosen game, 0 to 2, set by the game selector; it picks the screen class in openScreen, the
     * music track 1 + variant, the loading tips and which help entries the pause menu offers.
     */
    public int variant = 0;
    /**
     * Number of games, set to 3 by initGame; it bounds rankingTable, the default scores seeded at
     * boot and the banner layout of the selector.
     */
    public int gameCount = 0;
    public GameScreen screen;
    private Image unusedImage;
    private int resetCounter;
    private boolean pendingFlag;
    /**
     * State that state 5 enters once its short wait ends; setState and showMessage store their
     * target here when deferred is set.
     */
    private int returnState;
    /**
     * When true, the next setState or showMessage detours through state 5 for a few frames before
     * reaching its target. It is cleared on use, so it must be set just before that call.
     */
    private boolean deferred;
    /**
     * Glyph atlas of the first font, used for remapped style codes above 4; fontAAlt is the atlas
     * used instead for codes 12 and 20.
     */
    private Image fontA;
    private Image fontAAlt;
    /**
     * Advance width per character code (low byte only). Codes never listed in the font file keep
     * width 0, so they draw nothing and take no space.
     */
    private byte[] fontAWidths;
    /**
     * Atlas x of the column holding each glyph; drawText shifts the atlas left by this so the
     * glyph lands in the clip cell.
     */
    private short[] fontAOffX;
    /**
     * Width of one atlas column, and also the clip width drawText uses for every glyph of this
     * font.
     */
    private byte fontACellW;
    private short[] fontBOffX;
    private byte fontBCellW;
    private byte fontASpace;
    /**
     * Atlas y of each glyph; the space character gets 8000 so its clip cell shows nothing.
     */
    private short[] fontAOffY;
    public byte fontAHeight;
    /**
     * Second font, used for remapped style codes 0 to 4: fontB for code 0 and fontBAlt for the
     * other codes.
     */
    private Image fontB;
    private Image fontBAlt;
    private byte[] fontBWidths;
    private short[] fontBOffY;
    private byte fontBSpace;
    public byte fontBHeight;
    /**
     * The 200 strings of the current language, indexed by text id; getText returns the empty
     * literal for id -1 instead of reading here.
     */
    private String[] texts;
    /**
     * 28 strings read once at boot and not reloaded on a language change; the language list reads
     * entries 0, 4, 8, 12, 16 and 20 from it.
     */
    private String[] labels;
    /**
     * -1 until a language has been chosen on first run; afterwards the last language picked from
     * the list. A value other than -1 also enables the back key on the language list.
     */
    private int pendingLang;
    /**
     * Index into langCodes and into the language files loadTexts opens, which exist for 0 to 5
     * only; it is saved as preference 2.
     */
    private int langIndex;
    private int[] textIds;
    private DataReader textReader;
    private String separator;
    /**
     * Passed to setupList as the selected-row style, so it is a drawText style code: 8 remaps to
     * 4, the alternate image of the second font.
     */
    public byte lineGap = 8;
    /**
     * Style code for ordinary list rows; 6 remaps to 0, the main image of the second font.
     */
    public byte fontStyle = 6;
    /**
     * Used by dialog state 30: true makes a choice go straight through setState, false sets the
     * state first so choice 13 can open the pause menu without leaving the game.
     */
    private boolean autoAdvance;
    private Image backgroundImage;
    private Image floorImage;
    private Image floorEndImage;
    private Image wallImage;
    private Image wallEndImage;
    private Image buttonImage;
    private Image signImage;
    private Image cloudImage;
    private Image signSideImage;
    /**
     * One banner per game, indexed by variant and by rankingTable; the selector rows and the
     * ranking header read them, so they must be loaded (boot step 10) before either screen.
     */
    private Image[] bannerImages;
    private Image logoImage;
    private Image panelMid;
    private Image panelLeft;
    private Image panelRight;
    private Image[] headerImages;
    private Image listIconImage;
    /**
     * 21 images loaded at boot step 9; help pages 36, 37 and 38 read indices 0 to 7, 8 to 14 and
     * 15 to 20 respectively.
     */
    private Image[] spriteImages;
    private Image bobImage;
    private int unusedInt1;
    private int unusedInt2;
    private static final int[] unusedSpacingArrA = {42, 33, 37, 28, 35, 26, 30, 31, 28, 24, 29, 34, 27, 33, 33, 30, 29, 26, 44};
    private static final int[] unusedSpacingArrB = {25, 17, 19, 10, 14, 19, 15, 17, 15, 7, 10, 18, 8, 15, 21, 15, 14, 7, 24};
    /**
     * Two clouds as {x, y}. x is held in fixed point with 8 fraction bits so clouds can drift
     * 110/256 pixel per drawn frame; y is plain pixels.
     */
    private int[][] cloudPos;
    /**
     * Incremented once per update() and zeroed by every setState; its low bits drive blinking and
     * its count drives timed exits.
     */
    public int frameCounter;
    /**
     * Resource step counter: boot loading in state 1 and per-stage loading in state 34. setState
     * zeroes it.
     */
    private int loadStep;
    /**
     * Height of the soft-key footer: the button image height, or 16 without that image; set at
     * boot step 3.
     */
    public int footerHeight;
    /**
     * Vertical anchor for page titles: headerY minus half the footer height, set whenever setState
     * enters a backdrop state.
     */
    private int topY;
    /**
     * Width of the wall column drawn at the right edge; most layouts subtract it so text stays
     * clear of the wall.
     */
    private int sideWidth;
    public int margin;
    /**
     * Tip title lines of loading state 34. paint reads them on that screen, and setState nulls
     * them on each transition and refills them only for 34.
     */
    private String[] wrappedLines;
    /**
     * Parallel to the current list rows: the action or state each row stands for. It has 16 slots
     * from boot step 3, so no list may have more than 16 rows or be built earlier.
     */
    private int[] optionValues;
    /**
     * Row to preselect in the next setupList call. Callers often store an option value here first,
     * and selectOption then turns it into the row holding that value.
     */
    private int selectedIndex;
    /**
     * Screen a submenu was opened from. 13 means the pause menu, which trims the help content and
     * sends the back key back into the game.
     */
    private int prevState;
    /**
     * Set to 32 when a game starts; paint draws the game screen underneath whenever state is 13
     * and this is 32.
     */
    private int lastState;
    public boolean hideScreen;
    /**
     * Shared text area for dialog titles, tips, the about text and info screens; each entering
     * state re-runs setup on it.
     */
    public ScrollingText scrollText;
    private int line1Id;
    private int line2Id;
    private int titleId;
    private boolean footerFlag;
    private boolean footerOn;
    private String leftText;
    private String rightText;
    private String centerText;
    /**
     * Whether paint draws the footer row; setTitle sets it from which ids are given.
     */
    public boolean hasText;
    /**
     * Makes the centered footer text blink; only title id 35 turns it on.
     */
    private boolean blinkCenter;
    private ScrollingText scrollA;
    private int unusedInt3;
    /**
     * Top of the content area below the header, 40 after boot; most page and list positions derive
     * from it.
     */
    private int headerY;
    private int headerGap;
    private int timer;
    private Image frameTile;
    private Image frameN1;
    private Image frameN2;
    private Image frameW;
    private Image frameE;
    private Image frameS1;
    private Image frameS2;
    private Image frameNW;
    private Image frameNE;
    private Image frameSW;
    private Image frameSE;
    private Image innerN;
    private Image innerW;
    private Image innerE;
    private Image innerS;
    private Image innerNW;
    private Image innerNE;
    private Image innerSW;
    private Image innerSE;
    /**
     * 42 colours read from the C resource at boot step 3; backgrounds, bands, borders and
     * gradients index into it.
     */
    public int[] palette = new int[42];
    private int unusedInt4;
    private Image titleImage;
    /**
     * Variant of the screen last opened; state 9 starts the ranking pages at this table.
     */
    private int screenId;
    private ScrollPanel listPanel;
    MIDlet midlet;
    /**
     * Message shown while suspended, built on the first suspended frame and dropped on resume.
     */
    private ScrollingText popup;
    private int popupSavedCounter;
    /**
     * Static, so the changes made on entering state 1 outlive one instance. A null entry marks a
     * language not offered, index 0 may be rewritten to en-US, and the codes complete the C2M-URL-
     * and C2M-Label- property names.
     */
    protected static String[] langCodes = {"en-GB", "fr-FR", "de-DE", "es-ES", "pt-PT", "it-IT", "pl-PL"};
    public boolean demoMode;
    public int demoCount;
    private String labelText;
    /**
     * Ranking page shown, 0 to gameCount - 1; also the banner index on that page.
     */
    private int rankingTable;
    /**
     * Rank row just entered by the finished game, blinking in drawRankings; -1 when none.
     */
    private int newScoreRank;
    private int tipIndex;
    private String pageTitle;
    /**
     * Horizontal offset of the marquee in drawFittedText; setState resets it to 0 and scrollStep
     * to scrollSpeed.
     */
    private int scrollPos;
    private int scrollStep;
    private int scrollTicks;
    private int listX;
    private int listY;
    private int listW;
    private int listH;
    /**
     * Number of rows shown at once, at most the row count; firstRow is the index of the top row
     * shown.
     */
    private int visibleRows;
    private int firstRow;
    /**
     * Screen y of the first visible row, centered inside the list rectangle by setupList.
     */
    private int listTop;
    /**
     * Vertical distance between rows: font height plus pad, or bar image height plus pad, or a
     * share of the list height on the selector.
     */
    private int rowPitch;
    private int listSpacing;
    private int selectedStyle;
    private int listStyle;
    private int listPad;
    private int listAlign;
    /**
     * Font height of the list style; it pads the list box and the visible-row count.
     */
    private int listInset;
    private int[] itemW;
    private int[] itemX;
    private String[] listItems;
    /**
     * Width of the highlight bar, at least half the list width and at most the list width and W -
     * 10.
     */
    private int boxWidth;
    private boolean listDropIn;
    private int unusedLen;
    private Image rowBarImage;
    private Image selectedBarImage;
    private int iconX;
    private int barTextOffsetY;
    private int iconW;
    private boolean tiledBar;
    /**
     * Marquee state for a selected row wider than the list: delay ticks, extra travel, direction
     * and current pixel offset.
     */
    private int listScrollTicks;
    private int overflowPx;
    private int scrollDir;
    private int scrollPx;
    /**
     * Pixels moved per frame by both marquees and their starting direction.
     */
    private int scrollSpeed = 2;
    /**
     * Frames a marquee waits after a reset or a reversal before moving.
     */
    private int scrollDelay = 12;
    /**
     * Per-row vertical offset of the slide-in; rows draw their highlight and selected style only
     * once this falls to 1 or less.
     */
    private int[] itemOffsets;
    /**
     * Format characters that mark editable slots: digit, letter, and letter-or-digit as stepChar
     * handles them.
     */
    private String fieldChars = "dcl";
    /**
     * Pairs of buffers: index 2n holds field n's value, 2n + 1 its format.
     */
    private StringBuffer[] fieldBuffers;
    private int fieldGap;
    private int fieldStyle;
    private boolean fieldUsesFontB;
    private int[] cursorPos;
    /**
     * Rule updateCursor uses for validity: -2 any slot filled, -1 all filled, 0 always valid, n >
     * 0 the first n slots filled.
     */
    private int fieldMode;
    private boolean showCursor;
    private boolean allowWrap;

    /**
     * Extends GameBase's reset with this class's pointer flags. setState calls it on every
     * transition, so the tap that caused a change cannot also act on the new screen.
     */
    public void clearTapState() {
        super.clearTapState();
        tapped = false;
        wasPressed = false;
        longPress = false;
    }

    /**
     * Must be set before state 1 is entered, since that state, the about page, the link checks and
     * the label lookup read application properties through it.
     */
    public void setMidlet(MIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Prepares a new session and enters splash state 3. gameCount ends at 3 after the three
     * increments, and since setState sleeps about 600 ms this call blocks that long.
     */
    public void initGame() {
        resetCounter = 0;
        pendingFlag = false;
        timer = 3;
        gameCount = 0;
        gameCount++;
        gameCount++;
        gameCount++;
        unusedInt1 = 0;
        unusedInt2 = 0;
        demoMode = false;
        hideScreen = false;
        musicIndex = -1;
        scrollA = new ScrollingText(this);
        scrollText = new ScrollingText(this);
        setState(3);
        screen = null;
        headerImages = null;
        listIconImage = null;
        pageTitle = "";
    }

    // line1, line2 and title are text ids, -1 for none.
    public void setTitle(int line1, int line2, int title, boolean footer) {
        this.footerOn = footer;
        hasText = false;
        line1Id = line1;
        line2Id = line2;
        titleId = title;
        footerFlag = this.footerOn;
        blinkCenter = false;
        // With no title, the footer shows left and right soft-key labels; if both ids are -1 too,
        // hasText stays false and nothing is drawn. A title instead replaces both labels with one
        // centered text.
        if (title == -1) {
            if (line1 != -1 || line2 != -1) {
                centerText = "";
                hasText = true;
                if (line1 == -1) {
                    leftText = "";
                } else {
                    leftText = getText(line1);
                }
                if (line2 == -1) {
                    rightText = "";
                } else {
                    rightText = getText(line2);
                }
            }
        } else {
            // paint shows this title only while (frameCounter & 7) > 3, i.e. 4 frames out of every
            // 8.
            if (title == 35) {
                blinkCenter = true;
            }
            centerText = getText(title);
            leftText = "";
            rightText = "";
            hasText = true;
        }
    }

    /**
     * Creates the game screen only when none exists, so states 6 and 11 release and null it before
     * another variant is picked; an existing screen is just re-initialised.
     */
    private void openScreen(int screenId) {
        this.screenId = screenId;
        switch (this.screenId) {
            case 0:
                if (screen == null) {
                    screen = new ArkanoidScreen(this);
                }
                screen.init();
                break;
            case 1:
                if (screen == null) {
                    screen = new GameLevelScreen(this);
                }
                screen.init();
                break;
            case 2:
                if (screen == null) {
                    screen = new PacmanScreen(this);
                }
                screen.init();
                break;
            default:
                break;
        }
        // Loading state 34 then calls loadStageImages once per frame for steps 0 to 9 before
        // moving to 32.
        setState(34);
    }

    // In-game pause menu.
    private void buildMenu() {
        // Stops the current track; stopMusicAll runs only on first entry, not when the menu is
        // rebuilt while already in state 13.
        releaseMusic();
        if (state != 13) {
            stopMusicAll();
        }
        // Four fixed rows, so optionValues gets 32, 4, 10 and 6 in that order: resume, sound
        // toggle, help and quit confirmation, as update() handles them in state 13.
        int count = 0;
        count++;
        count++;
        count++;
        count++;
        String[] items = new String[count];
        int idx = 0;
        items[idx] = getText(7);
        optionValues[idx++] = 32;
        // Sound row label: with sound off, texts 11 and 14 joined by a space; with sound on, text
        // 12 or 13 by soundMode.
        if (!soundOn) {
            items[idx] = new StringBuffer().append(getText(11)).append(" ").append(getText(14)).toString();
        } else {
            items[idx] = soundMode == 1 ? getText(12) : getText(13);
        }
        optionValues[idx++] = 4;
        items[idx] = getText(15);
        optionValues[idx++] = 10;
        items[idx] = getText(33);
        optionValues[idx++] = 6;
        // The list sits below the header, leaves room for the header gap and two footer heights,
        // and slides its rows in.
        setupList(margin >> 1, headerY + (headerGap >> 1), W - (sideWidth >> 1) - margin,
                H - headerY - headerGap - footerHeight - footerHeight, items, 3, 0, fontStyle, lineGap, 1, 0, 1, null,
                panelMid, true, true);
        hasText = true;
        setTitle(3, -1, -1, false);
        // Set directly instead of through setState: no sleep, no loading, and lastState keeps 32
        // so paint still draws the game under this menu.
        state = 13;
    }

    /**
     * Same dialog with a single space as separator.
     */
    private void showMessage(String title, String line1, String line2, int value1, int value2, boolean autoAdv,
            boolean flag, boolean flag2) {
        showMessage(title, line1, line2, value1, value2, autoAdv, flag, flag2, " ");
    }

    /**
     * Two-choice dialog: line1 and line2 become list rows whose choices lead to value1 and value2,
     * and title goes in the scrolling text above them. Example: the first-run prompt passes 4 and
     * 41, so the first row turns sound on and the second turns it off before the main menu.
     */
    private void showMessage(String title, String line1, String line2, int value1, int value2, boolean autoAdv,
            boolean flag, boolean flag2, String separator) {
        this.separator = separator;
        if (panelMid == null) {
            panelMid = loadImage("MB");
        }
        if (panelRight == null) {
            panelRight = loadImage("MBR");
        }
        if (panelLeft == null) {
            panelLeft = loadImage("MBL");
        }
        clearTapState();
        selectPressed = false;
        firePressed = false;
        leftSoft = false;
        int count = 0;
        // Emptiness is tested by reference with !=, which matches the empty literal that getText
        // returns for -1 and any other literal "". An empty line adds no row.
        if (line1 != "") {
            count++;
        }
        if (line2 != "") {
            count++;
        }
        // Rows and their option values stay paired by idx, so a missing line1 puts line2 in row 0
        // with value2.
        String[] items = new String[count];
        int idx = 0;
        if (line1 != "") {
            items[idx] = line1;
            optionValues[idx++] = value1;
        }
        if (line2 != "") {
            items[idx] = line2;
            optionValues[idx++] = value2;
        }
        // The list fills the whole screen height and is centered there, starting one font-B row
        // down; no slide-in.
        byte top = fontBHeight;
        setTitle(3, -1, -1, false);
        setupList(0, top, W - (sideWidth >> 1), H, items, 3, 0, fontStyle, lineGap, 1, selectedIndex, 0, null, panelMid,
                true, false);
        // Title box spans the screen minus margins and half the wall width, from one font-B row
        // down to about mid-screen.
        scrollText.setup(title, margin, fontBHeight, W - (margin << 1) - (sideWidth >> 1), (H >> 1) - (fontAHeight >> 1), 6,
                0, 1, 0);
        frameCounter = 0;
        autoAdvance = autoAdv;
        // Set directly, so nothing in setState runs; a dialog can open over any state, including
        // the pause menu.
        state = 30;
        // Like setState, a pending deferred flag turns this into a short visit to state 5 that
        // returns to 30.
        if (deferred) {
            deferred = false;
            returnState = state;
            state = 5;
            setTitle(-1, -1, 8, true);
            ready = true;
        }
    }

    // Loads both bitmap fonts and their glyph tables.
    private void loadFonts() {
        fontA = loadImage("FS1");
        fontAAlt = loadImage("FS2");
        // Each font file starts with the space width, the line height and the column width, then
        // (code, width) byte pairs until a byte of -1 (0xFF), so code 255 can never be defined.
        DataReader fontReader = openReader("FS");
        fontASpace = fontReader.readByte();
        fontAHeight = fontReader.readByte();
        fontAWidths = new byte[256];
        int column = 0;
        fontACellW = fontReader.readByte();
        fontAOffX = new short[256];
        fontAOffY = new short[256];
        for (int k = 0; k < 256; k++) {
            fontAWidths[k] = 0;
        }
        int code = 0;
        int row = 0;
        // Glyphs fill the atlas column by column in file order: each takes the next row slot, and
        // when the row reaches the atlas height the next glyph starts at the top of the next
        // column.
        while (code != -1) {
            byte value = fontReader.readByte();
            if (value == -1) {
                break;
            }
            code = value & 0xff;
            fontAWidths[code] = fontReader.readByte();
            fontAOffY[code] = (short) row;
            row += fontAHeight;
            fontAOffX[code] = (short) column;
            // Example: height 10 in an atlas 30 high places the first three codes at y 0, 10, 20
            // in column 0 and the fourth at y 0, x = fontACellW.
            if (row >= fontA.getHeight()) {
                row = 0;
                column += fontACellW;
            }
        }
        // The space takes its width from the header, and offset 8000 pushes the atlas above the
        // glyph clip, so nothing shows as long as the atlas is under 8000 pixels tall.
        int spaceIdx = 32;
        fontAWidths[spaceIdx] = fontASpace;
        fontAOffY[spaceIdx] = 8000;

        // The second font repeats the same file layout and table building from the FB resources.
        fontB = loadImage("FB1");
        fontBAlt = loadImage("FB2");
        DataReader fontReaderB = openReader("FB");
        fontBSpace = fontReaderB.readByte();
        fontBHeight = fontReaderB.readByte();
        fontBWidths = new byte[256];
        fontBOffY = new short[256];
        fontBCellW = fontReaderB.readByte();
        fontBOffX = new short[256];
        int columnB = 0;
        for (int k = 0; k < 256; k++) {
            fontBWidths[k] = 0;
        }
        int codeB = 0;
        int rowB = 0;
        while (codeB != -1) {
            byte value = fontReaderB.readByte();
            if (value == -1) {
                break;
            }
            codeB = value & 0xff;
            fontBWidths[codeB] = fontReaderB.readByte();
            fontBOffY[codeB] = (short) rowB;
            rowB += fontBHeight;
            fontBOffX[codeB] = (short) columnB;
            if (rowB >= fontB.getHeight()) {
                rowB = 0;
                columnB += fontBCellW;
            }
        }
        int spaceB = 32;
        fontBWidths[spaceB] = fontBSpace;
        fontBOffY[spaceB] = 8000;
    }

    /**
     * true (boot step 2) allocates texts and textIds and reads the 28 labels; false reuses those
     * arrays, so the first call must pass true.
     */
    private void loadTexts(boolean loadLabels) {
        if (loadLabels) {
            texts = new String[200];
            textIds = new int[200];
            labels = new String[28];
            DataReader labelReader = openReader("L");
            for (int k = 0; k < 28; k++) {
                labels[k] = labelReader.readString();
            }
        } else {
            textReader = null;
        }
        // Only indices 0 to 5 have files; any other index leaves textReader as it was (null after
        // a false call), and the read loop below then fails.
        if (langIndex == 0) {
            textReader = openReader("T_EN");
        }
        if (langIndex == 1) {
            textReader = openReader("T_FR");
        }
        if (langIndex == 2) {
            textReader = openReader("T_DE");
        }
        if (langIndex == 3) {
            textReader = openReader("T_ES");
        }
        if (langIndex == 4) {
            textReader = openReader("T_PT");
        }
        if (langIndex == 5) {
            textReader = openReader("T_IT");
        }
        // Reads exactly 200 strings; ids passed to getText must lie in 0 to 199.
        for (int k = 0; k < 200; k++) {
            texts[k] = textReader.readString();
        }
    }

    /**
     * -1 is the "no text" id used by setTitle and others and yields the empty literal.
     */
    public String getText(int i) {
        if (i == -1) {
            return "";
        }
        return texts[i];
    }

    // Draws text, scrolling it back and forth when it is wider than maxWidth.
    public void drawFittedText(Graphics graphics, String text, int x, int y, int spacing, int style, int align,
            int alignWidth, int maxWidth) {
        // Raw style codes 22, 24, 6 and 8 remap to 8, 12, 0 and 4. Remapped codes 0 to 4 use the
        // second font and larger codes the first font, so raw 8 and raw 22 differ.
        if (style == 22) {
            style = 8;
        } else if (style == 24) {
            style = 12;
        } else if (style == 6) {
            style = 0;
        } else if (style == 8) {
            style = 4;
        }
        // Remapped 0 and 4 are the second font's codes, so the width is measured with the same
        // font drawText will use.
        int textW = textWidth(text, spacing, style == 0 || style == 4);
        if (textW > maxWidth) {
            int cx = x + (textW >> 1);
            // After scrollTicks passes scrollDelay, the offset moves each frame and reverses past
            // both ends. Example: textW 200, maxWidth 150, fontBHeight 10: it runs left until
            // below -70, then right until above 10, resetting scrollTicks each time.
            if (scrollTicks++ > scrollDelay) {
                scrollPos -= scrollStep;
                if (scrollStep > 0 && scrollPos < -(textW - maxWidth + (fontBHeight << 1))
                        || scrollStep < 0 && scrollPos > fontBHeight) {
                    scrollStep = -scrollStep;
                    scrollTicks = 0;
                }
            }
            // The visible slice is recentered on the full text's midpoint, so the marquee stays
            // centered where the whole text would have been.
            String clipped = clipText(text, scrollPos, spacing, style, maxWidth - fontBHeight);
            drawText(graphics, clipped, cx - (textWidth(clipped, spacing, style == 0 || style == 4) >> 1), y, spacing,
                    style, align, alignWidth);
        } else {
            drawText(graphics, text, x, y, spacing, style, align, alignWidth);
        }
    }

    public void drawText(Graphics graphics, String text, int x, int y, int spacing, int style, int align, int availW) {
        if (style == 22) {
            style = 8;
        } else if (style == 24) {
            style = 12;
        } else if (style == 6) {
            style = 0;
        } else if (style == 8) {
            style = 4;
        }
        Image fontImage = fontA;
        byte fontHt = fontAHeight;
        byte[] widths = fontAWidths;
        short[] offY = fontAOffY;
        int len = text.length();
        // An empty string returns here, before any clip is set.
        if (len <= 0) {
            return;
        }
        byte cellW = fontACellW;
        short[] offX = fontAOffX;
        // Font choice after remapping: above 4 the first font (fontAAlt for 12 and 20), otherwise
        // the second font (fontB for 0, fontBAlt else).
        if (style > 4) {
            if (style == 12 || style == 20) {
                fontImage = fontAAlt;
            }
        } else {
            fontHt = fontBHeight;
            widths = fontBWidths;
            offY = fontBOffY;
            if (style == 0) {
                fontImage = fontB;
            } else {
                fontImage = fontBAlt;
            }
            cellW = fontBCellW;
            offX = fontBOffX;
        }
        // Pen advance in 20.12 fixed point.
        int textAdv = spacing << 12;
        // Align 1 treats x as the left of a box availW wide and centers by moving x to its middle;
        // callers centering a string pass the string's width negated into that math. Align 2 adds
        // the whole availW.
        if (align == 1) {
            x += availW >> 1;
        } else if (align == 2) {
            x += availW;
        } else if (align == 3 && len > 1) {
            textAdv += (availW << 12) / (len - 1);
            if (textAdv < 0) {
                textAdv = 0;
            }
        }
        int penX = x << 12;
        for (int i = 0; i < len; i++) {
            // Only the low byte of each character indexes the glyph tables, so characters above
            // 255 reuse the glyph of their low byte.
            int code = text.charAt(i) & 0xff;
            int drawX = penX >> 12;
            // The clip is left at the last glyph cell; callers that draw shapes afterwards reset
            // it with setClip.
            graphics.setClip(drawX, y, cellW, fontHt);
            // The clip is one glyph cell, and the atlas image is shifted so the glyph's cell lands
            // at drawX.
            graphics.drawImage(fontImage, drawX - offX[code], y - offY[code], Graphics.TOP | Graphics.LEFT);
            penX += (widths[code] << 12) + textAdv;
        }
    }

    // Splits text into lines that fit lineWidth; "\N" forces a line break.
    public String[] wrapText(String text, int lineWidth, int style, int spacing, int mode, char lineBreak) {
        if (style == 22) {
            style = 8;
        } else if (style == 24) {
            style = 12;
        } else if (style == 6) {
            style = 0;
        } else if (style == 8) {
            style = 4;
        }
        // The second font is measured with no spacing; only the first font adds spacing per
        // character.
        int gap = spacing;
        byte[] widths = fontAWidths;
        if (style < 8) {
            widths = fontBWidths;
            gap = 0;
        }
        int len = text.length();
        int width = 0;
        int lastSpace = -1;
        int widthAtSpace = 0;
        int totalLineCount = 0;
        boolean wrap = false;
        // First pass only counts lines so the result array can be sized; the second pass below
        // must make exactly the same break decisions, so a change to one needs the same change in
        // the other.
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            byte charW = widths[c & 0xff];
            // Overflow is checked only when the next space (or the last character) is reached; the
            // line then breaks at the previous space, and the loop restarts just after it with
            // width reset.
            if (c == ' ') {
                if (lastSpace != -1) {
                    if (width > lineWidth) {
                        wrap = true;
                        i = lastSpace;
                        width = widthAtSpace;
                        lastSpace = -1;
                    } else {
                        lastSpace = i;
                        widthAtSpace = width;
                    }
                } else {
                    lastSpace = i;
                    widthAtSpace = width;
                }
            } else if (i == len - 1) {
                if (lastSpace != -1 && width + charW > lineWidth) {
                    wrap = true;
                    i = lastSpace;
                    width = widthAtSpace;
                    lastSpace = -1;
                }
            } else if (c == '\\' && i < len - 1 && text.charAt(i + 1) == 'N') {
                if (width > lineWidth && lastSpace != -1) {
                    wrap = true;
                    i = lastSpace;
                    width = widthAtSpace;
                    lastSpace = -1;
                } else {
                    wrap = true;
                    i++;
                    lastSpace = -1;
                }
            }
            int next;
            // Worked example, widths 5 per letter and 3 per space, lineWidth 12: "AB CD EF" yields
            // three lines "AB", "CD" and "EF", the first two breaking when the space after D and
            // then the F show overflow.
            if (!wrap && i != len - 1) {
                next = width + charW;
            } else {
                totalLineCount++;
                next = 0;
                wrap = false;
            }
            width = next + gap;
        }
        // Second pass: builds each line character by character from lineStart and trims it back to
        // just before the space when a break rewinds.
        String[] lines = new String[totalLineCount];
        int lineCount = 0;
        width = 0;
        int lineStart = 0;
        int nextStart = 0;
        lastSpace = -1;
        widthAtSpace = 0;
        String line = "";
        wrap = false;
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            byte charW = widths[c & 0xff];
            if (c == ' ') {
                if (lastSpace != -1) {
                    if (width > lineWidth) {
                        wrap = true;
                        int end = lastSpace - 1;
                        nextStart = lastSpace + 1;
                        i = lastSpace;
                        width = widthAtSpace;
                        lastSpace = -1;
                        // The line so far runs past the space; cutting at end - lineStart + 1
                        // keeps only the characters before it.
                        line = line.substring(0, end - lineStart + 1);
                    } else {
                        lastSpace = i;
                        widthAtSpace = width;
                    }
                } else {
                    lastSpace = i;
                    widthAtSpace = width;
                }
            } else if (i == len - 1) {
                if (lastSpace != -1 && width + charW > lineWidth) {
                    wrap = true;
                    int end = lastSpace - 1;
                    nextStart = lastSpace;
                    i = lastSpace;
                    width = widthAtSpace;
                    lastSpace = -1;
                    line = line.substring(0, end - lineStart + 1);
                }
            } else if (c == '\\' && i < len - 1 && text.charAt(i + 1) == 'N') {
                if (width > lineWidth && lastSpace != -1) {
                    wrap = true;
                    int end = lastSpace - 1;
                    nextStart = lastSpace + 1;
                    i = lastSpace;
                    width = widthAtSpace;
                    lastSpace = -1;
                    line = line.substring(0, end - lineStart + 1);
                } else {
                    wrap = true;
                    // After a forced break the next line starts two characters on, skipping the
                    // backslash and the N.
                    nextStart = i + 2;
                    i++;
                    lastSpace = -1;
                }
            }
            int next;
            if (!wrap && i != len - 1) {
                // A character is appended only when no break happened on it; on a break the
                // current line is stored and a new one begins.
                line = new StringBuffer().append(line).append(c).toString();
                next = width + charW;
            } else {
                if (!wrap) {
                    line = new StringBuffer().append(line).append(c).toString();
                }
                lines[lineCount] = line;
                lineCount++;
                next = 0;
                wrap = false;
                lineStart = nextStart;
                line = "";
            }
            width = next + gap;
        }
        return lines;
    }

    public int textWidth(String text, int spacing, boolean useFontB) {
        int len = text.length();
        // Spacing counts only between characters, giving len-1 gaps. An empty string returns
        // -spacing, not 0.
        int width = (len - 1) * spacing;
        if (useFontB) {
            for (int k = 0; k < len; k++) {
                width += fontBWidths[text.charAt(k) & 0xff];
            }
        } else {
            for (int k = 0; k < len; k++) {
                width += fontAWidths[text.charAt(k) & 0xff];
            }
        }
        return width;
    }

    /**
     * Takes raw style codes as drawText callers pass them: 6 and 8 (up to 8) measure with the
     * second font, 22 and 24 with the first.
     */
    public int textWidthStyle(String text, int spacing, int style) {
        if (style <= 8) {
            return textWidth(text, spacing, true);
        }
        return textWidth(text, spacing, false);
    }

    // Returns the part of text visible from startX within availW pixels.
    public String clipText(String text, int startX, int gap, int style, int availW) {
        if (style == 22) {
            style = 8;
        } else if (style == 24) {
            style = 12;
        } else if (style == 6) {
            style = 0;
        } else if (style == 8) {
            style = 4;
        }
        byte[] widths = fontAWidths;
        int len = text.length();
        if (len <= 0) {
            return "";
        }
        String result = "";
        // After remapping, codes up to 4 are the second font.
        if (style <= 4) {
            widths = fontBWidths;
        }
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            int charW = widths[c & 0xff] + gap;
            // Characters whose start lies left of 0 are skipped; from the first one at 0 or
            // beyond, characters are kept while they fit availW, stopping at the first that does
            // not. Example: widths 5 with gap 1 and startX -7 skip two characters and start at the
            // third.
            if (startX >= 0) {
                availW -= charW;
                if (availW < 0) {
                    return result;
                }
                result = new StringBuffer().append(result).append(c).toString();
            }
            startX += charW;
        }
        return result;
    }

    /**
     * Returns the start offset of the first character clipText keeps for the same arguments, so
     * drawList can position the slice; with widths 6 and startX -7 that is 5. Empty text or
     * all-negative input gives 0.
     */
    public int firstVisibleX(String text, int startX, int gap, int style, int availW) {
        if (style == 22) {
            style = 8;
        } else if (style == 24) {
            style = 12;
        } else if (style == 6) {
            style = 0;
        } else if (style == 8) {
            style = 4;
        }
        byte[] widths = fontAWidths;
        int len = text.length();
        if (len <= 0) {
            return 0;
        }
        if (style <= 4) {
            widths = fontBWidths;
        }
        for (int i = 0; i < len; i++) {
            int charW = widths[text.charAt(i) & 0xff] + gap;
            if (startX >= 0) {
                return startX;
            }
            startX += charW;
        }
        return 0;
    }

    /**
     * Every transition sleeps 500 ms and 100 ms around garbage collection, so the calling thread
     * stalls about 0.6 s; ready stays false until the entry work ends.
     */
    public void setState(int state) {
        ready = false;
        try {
            Thread.sleep(500L);
        } catch (Exception e1) {}
        this.state = state;
        wrappedLines = null;
        scrollPos = 0;
        scrollStep = scrollSpeed;
        clearTapState();
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (Exception e1) {}
        System.gc();
        frameCounter = 0;
        loadStep = 0;
        // Deferred transitions stop here, before any loading: state 5 waits a few frames and then
        // calls setState(returnState) again with deferred already cleared.
        if (deferred) {
            deferred = false;
            returnState = state;
            this.state = 5;
            setTitle(-1, -1, 8, true);
            ready = true;
            return;
        }
        setTitle(-1, -1, -1, false);
        // Boot (1), splash (3) and game (32) skip the menu backdrop; every other state loads any
        // missing backdrop image and sets headerY and topY.
        switch (this.state) {
            case 1:
            case 3:
            case 32:
                break;
            default:
                if (cloudPos == null) {
                    cloudPos = new int[2][2];
                    for (int ix = 0; ix < 2; ix++) {
                        // Cloud x is stored shifted left by 8; a second cloud within W/4 of the
                        // first is pushed W/4 left. The first cloud's y lands in the top third,
                        // the second's in the middle third.
                        cloudPos[ix][0] = random(W) << 8;
                        cloudPos[ix][1] = random(H >> 1);
                        if (ix > 0 && abs(cloudPos[ix][0] - cloudPos[ix - 1][0]) < W >> 2) {
                            cloudPos[ix][0] -= W >> 2 << 8;
                        }
                        if (ix == 0) {
                            cloudPos[ix][1] = random(H / 3);
                        } else {
                            cloudPos[ix][1] = random(H / 3) + H / 3;
                        }
                    }
                }
                if (backgroundImage == null) {
                    backgroundImage = loadImage("MBG");
                }
                if (cloudImage == null) {
                    cloudImage = loadImage("CL");
                }
                if (signSideImage == null) {
                    signSideImage = loadImage("MSB");
                }
                if (signImage == null) {
                    signImage = loadImage("MS");
                }
                if (floorImage == null) {
                    floorImage = loadImage("BD1");
                }
                if (wallImage == null) {
                    wallImage = loadImage("BR1");
                }
                if (floorEndImage == null) {
                    floorEndImage = loadImage("BD2");
                }
                if (wallEndImage == null) {
                    wallEndImage = loadImage("BR2");
                }
                if (buttonImage == null) {
                    buttonImage = loadImage("BTN");
                }
                if (panelMid == null) {
                    panelMid = loadImage("MB");
                }
                if (panelRight == null) {
                    panelRight = loadImage("MBR");
                }
                if (panelLeft == null) {
                    panelLeft = loadImage("MBL");
                }
                headerY = 40;
                topY = headerY - (footerHeight >> 1);
                break;
        }
        if (this.state == 34) {
            // Loading screen with a random tip.
            setTitle(-1, -1, -1, false);
            hasText = false;
            String tipBody = "";
            String tipTitle = "";
            // tipIndex below 3 picks a shared pair from ids 179 to 184; 3 and up picks a per-game
            // pair starting at 185, 189 or 193. Example: variant 1 with tipIndex 4 gives title 191
            // and body 192.
            tipIndex = random(5);
            if (variant == 0) {
                if (tipIndex < 3) {
                    tipBody = getText(180 + (tipIndex << 1));
                    tipTitle = getText(179 + (tipIndex << 1));
                } else {
                    tipBody = getText(186 + (tipIndex - 3 << 1));
                    tipTitle = getText(185 + (tipIndex - 3 << 1));
                }
            }
            if (variant == 1) {
                if (tipIndex < 3) {
                    tipBody = getText(180 + (tipIndex << 1));
                    tipTitle = getText(179 + (tipIndex << 1));
                } else {
                    tipBody = getText(190 + (tipIndex - 3 << 1));
                    tipTitle = getText(189 + (tipIndex - 3 << 1));
                }
            } else if (variant == 2) {
                if (tipIndex < 3) {
                    tipBody = getText(180 + (tipIndex << 1));
                    tipTitle = getText(179 + (tipIndex << 1));
                } else {
                    tipBody = getText(194 + (tipIndex - 3 << 1));
                    tipTitle = getText(193 + (tipIndex - 3 << 1));
                }
            }
            // The title is wrapped into wrappedLines for paint, and the body goes in scrollText
            // two and a half font-B rows below topY.
            int textY = topY + (fontBHeight << 1) + fontBHeight;
            wrappedLines = wrapText(tipTitle, W - (margin << 1) - margin, 6, 0, 1, ' ');
            scrollText.setup(tipBody, margin + (margin >> 1), textY, W - (margin << 1) - margin,
                    H - textY - footerHeight - (fontAHeight << 1), 22, 0, 1, 0);
        } else if (this.state == 45) {
            // State 45 follows the first-run language choice: reload texts in that language and
            // ask the sound question in it.
            loadTexts(false);
            showMessage(getText(0), getText(1), getText(2), 4, 41, true, true, false, " ");
        } else if (this.state == 44) {
            // State 44 follows a language change from the options: reload texts and go back to the
            // options with its language row (value 2) preselected; the nested setState finishes
            // the entry, hence the return.
            loadTexts(false);
            selectedIndex = 2;
            setState(7);
            return;
        }
        // Game start: the recorded lastState lets paint keep drawing the game under the pause
        // menu, the logo is freed, and the screen enters its initial phase (2 for variant 2, 0
        // otherwise).
        if (this.state == 32) {
            lastState = this.state;
            logoImage = null;
            if (soundMode == 1) {
                playMusic(1 + variant);
            }
            if (variant == 2) {
                screen.setState(2);
            } else {
                screen.setState(0);
            }
        } else if (this.state == 1) {
            // Fonts load here, so no text can be drawn before state 1 has been entered once.
            loadFonts();
            // Disable languages missing from the language list property.
            String langList = midlet.getAppProperty("C2M-LangList");
            if (langList != null && langList.length() != 0) {
                for (int lt = 0; lt < langCodes.length; lt++) {
                    // A language is dropped when its code is missing from the C2M-LangList
                    // property; English at index 0 is also kept when the list names en-US.
                    if (langList.indexOf(langCodes[lt]) == -1 && (lt > 0 || langList.indexOf("en-US") == -1)) {
                        langCodes[lt] = null;
                    }
                }
            }
            // If English survives but has no C2M-URL-en-GB property, its code becomes en-US so
            // later URL and label lookups use en-US keys.
            if (langCodes[0] != null) {
                String url = midlet.getAppProperty(new StringBuffer().append("C2M-URL-").append(langCodes[0]).toString());
                if (url == null || url.length() == 0) {
                    langCodes[0] = "en-US";
                }
            }
            // Index 6 is always cleared, so the language counts and lists consider indices 0 to 5
            // only, the same range loadTexts has files for.
            langCodes[6] = null;
            langIndex = 0;
            floorImage = loadImage("BD1");
            wallImage = loadImage("BR1");
            floorEndImage = loadImage("BD2");
            wallEndImage = loadImage("BR2");
            buttonImage = loadImage("BTN");
            backgroundImage = loadImage("MBG");
            cloudImage = loadImage("CL");
            signSideImage = loadImage("MSB");
            signImage = loadImage("MS");
            titleImage = loadImage("L1");
            listPanel = new ScrollPanel(this);
        } else if (this.state == 2) {
            // With fewer than two languages the list is skipped: the last non-null entry is
            // chosen, saved, and the sound prompt opens directly.
            int langCount = 0;
            if (langCodes[0] != null) {
                langCount++;
            }
            if (langCodes[1] != null) {
                langCount++;
            }
            if (langCodes[2] != null) {
                langCount++;
            }
            if (langCodes[3] != null) {
                langCount++;
            }
            if (langCodes[4] != null) {
                langCount++;
            }
            if (langCodes[5] != null) {
                langCount++;
            }
            if (langCount < 2) {
                langIndex = 0;
                for (int i = 0; i < langCodes.length; i++) {
                    if (langCodes[i] != null) {
                        langIndex = i;
                    }
                }
                pendingLang = langIndex;
                setPref(1, 1);
                setPref(2, langIndex);
                stopMusicAll();
                loadTexts(false);
                showMessage(getText(0), getText(1), getText(2), 4, 41, true, true, false, " ");
                return;
            }
            String[] langItems = new String[langCount];
            int langIdx = 0;
            // Each row's option value is its langCodes index and its label is labels[4 × index].
            if (langCodes[0] != null) {
                optionValues[langIdx] = 0;
                langItems[langIdx++] = labels[0];
            }
            if (langCodes[1] != null) {
                optionValues[langIdx] = 1;
                langItems[langIdx++] = labels[4];
            }
            if (langCodes[2] != null) {
                optionValues[langIdx] = 2;
                langItems[langIdx++] = labels[8];
            }
            if (langCodes[3] != null) {
                optionValues[langIdx] = 3;
                langItems[langIdx++] = labels[12];
            }
            if (langCodes[4] != null) {
                optionValues[langIdx] = 4;
                langItems[langIdx++] = labels[16];
            }
            if (langCodes[5] != null) {
                optionValues[langIdx] = 5;
                langItems[langIdx++] = labels[20];
            }
            // Preselects the row whose value equals langIndex; the back label appears only when
            // the list was opened after first run.
            selectOption(langIndex);
            if (pendingLang != -1) {
                setTitle(3, 5, -1, false);
            } else {
                setTitle(3, -1, -1, false);
            }
            setupList(0, 0, W - (sideWidth >> 1), H, langItems, 3, 0, fontStyle, lineGap, 1, selectedIndex, 0, null,
                    panelMid, true, false);
        }
        if (this.state == 3) {
            // Splash image; if it cannot be loaded, boot starts at once.
            backgroundImage = loadImage("L2");
            if (backgroundImage == null) {
                setState(1);
            }
        } else if (this.state == 4) {
            // States 4 and 41 first make sure a sound mode is saved; update() then sets soundOn
            // and moves to the main menu.
            if (getPref(3) == 0) {
                soundMode = 1;
                setPref(3, soundMode);
            } else {
                soundMode = getPref(3);
            }
        } else if (this.state == 41) {
            if (getPref(3) == 0) {
                soundMode = 1;
                setPref(3, soundMode);
            } else {
                soundMode = getPref(3);
            }
        } else if (this.state == 6) {
            // Main menu.
            if (screen != null) {
                // Any game screen is released here so openScreen will build a new one for the next
                // chosen variant.
                screen.release();
                screen = null;
            }
            newScoreRank = -1;
            if (prevState == 13) {
                selectedIndex = 0;
            }
            prevState = 6;
            logoImage = loadImage("LOGO");
            playMusic(0);
            // Five fixed rows with option values 11, 7, 9, 10 and 8, plus a sixth (43) when
            // hasExternalLink is true.
            int count = 0;
            count++;
            boolean link = hasExternalLink();
            if (link) {
                count++;
            }
            count++;
            count++;
            count++;
            count++;
            String[] items = new String[count];
            int idx = 0;
            items[idx] = getText(47);
            optionValues[idx++] = 11;
            items[idx] = getText(10);
            optionValues[idx++] = 7;
            items[idx] = getText(115);
            optionValues[idx++] = 9;
            items[idx] = getText(15);
            optionValues[idx++] = 10;
            items[idx] = getText(16);
            optionValues[idx++] = 8;
            if (link) {
                items[idx] = getVersionLabel();
                optionValues[idx++] = 43;
            }
            selectOption(selectedIndex);
            // The list starts below the logo and, in demo mode, below the extra demo line that
            // drawHeader draws.
            int top = headerY >> 3;
            if (logoImage != null) {
                top += logoImage.getHeight();
            }
            if (demoMode) {
                top += fontBHeight;
            }
            int bottom = 0 + (margin << 1);
            setupList(0, top, W - (sideWidth >> 1), H - top - footerHeight - bottom, items, 3, 0, fontStyle, lineGap, 1,
                    selectedIndex, 1, null, panelMid, true, true);
            setTitle(3, 4, -1, false);
        } else if (this.state == 11) {
            // Game selector.
            if (screen != null) {
                screen.release();
                screen = null;
            }
            if (logoImage == null) {
                logoImage = loadImage("LOGO");
            }
            playMusic(0);
            // Three rows with values 15, 16 and 17, which update() turns into variants 0, 1 and 2.
            int btns = 0;
            btns++;
            btns++;
            btns++;
            String[] items = new String[btns];
            int btnIdx = 0;
            items[btnIdx] = getText(39);
            optionValues[btnIdx++] = 15;
            items[btnIdx] = getText(40);
            optionValues[btnIdx++] = 16;
            items[btnIdx] = getText(120);
            optionValues[btnIdx++] = 17;
            selectOption(selectedIndex);
            // Example: H 320, footerHeight 20, logo 100 high gives available = 300 - 49 = 251;
            // banners 40 high give rowStep = (251 - 120 - 12) / 5 = 23 and the first banner at 49
            // + 23 = 72.
            int available = H - footerHeight;
            if (logoImage != null) {
                available -= (logoImage.getHeight() >> 1) - (logoImage.getHeight() >> 6);
            }
            // Banner rows are spread evenly over the height left below the logo, with gameCount
            // banners plus two gaps of padding. This needs bannerImages loaded and logoImage
            // non-null.
            int rowStep = (available - gameCount * bannerImages[0].getHeight() - gameCount * 4) / (gameCount + 2);
            int topBannerY = (logoImage.getHeight() >> 1) - (logoImage.getHeight() >> 6) + rowStep;
            if (topBannerY < 0) {
                topBannerY = 0;
            }
            // setupList replaces the row pitch on this screen with listH / 3 + 2 and widens the
            // list to the full screen.
            setupList(0, topBannerY, W, available - (rowStep << 1), items, rowStep, 0, fontStyle, lineGap, 1,
                    selectedIndex, 1, null, panelMid, true, true);
            setTitle(3, 5, -1, false);
        } else if (this.state == 30) {
            setTitle(3, -1, -1, false);
        } else if (this.state == 9) {
            setTitle(-1, 5, -1, false);
            rankingTable = screenId;
        } else if (this.state == 7) {
            // Options.
            playMusic(0);
            int opts = 0;
            opts++;
            int langs = 0;
            for (int i = 0; i < langCodes.length; i++) {
                if (langCodes[i] != null) {
                    langs++;
                }
            }
            // The language row is offered only when more than one language survived the filter in
            // state 1.
            if (langs > 1) {
                opts++;
            }
            String[] optItems = new String[opts];
            int optIdx = 0;
            if (!soundOn) {
                optItems[optIdx] = new StringBuffer().append(getText(11)).append(" ").append(getText(14)).toString();
            } else {
                optItems[optIdx] = soundMode == 1 ? getText(12) : getText(13);
            }
            optionValues[optIdx++] = 4;
            if (langs > 1) {
                optItems[optIdx] = getText(29);
                optionValues[optIdx++] = 2;
            }
            selectOption(selectedIndex);
            int bottom = 0 + (margin << 1);
            setupList(0, headerY + (headerGap >> 1), W - (sideWidth >> 1), H - headerY - headerGap - footerHeight - bottom,
                    optItems, 3, 0, fontStyle, lineGap, 1, selectedIndex, 1, null, panelMid, true, true);
            setTitle(3, 5, -1, false);
        } else if (this.state == 8) {
            // About screen.
            setTitle(-1, 5, -1, false);
            // Credits start with the MIDlet-Name and MIDlet-Version properties in capitals,
            // separated by forced line breaks.
            String credits = new StringBuffer().append(midlet.getAppProperty("MIDlet-Name").toUpperCase()).append("\\N")
                    .append(getText(46)).append(" ").append(midlet.getAppProperty("MIDlet-Version").toUpperCase())
                    .append("\\N\\N").toString();
            if (demoMode) {
                credits = new StringBuffer().append(credits).append(getText(21)).append("\\N\\N").toString();
            }
            String fullText = new StringBuffer().append(credits).append(getText(17)).toString();
            // Test wrap: a line still wider than the box can only be one unbreakable word.
            String[] testLines = wrapText(fullText, W - (margin >> 1) - sideWidth, 22, 0, 3, ' ');
            boolean overflow = false;
            for (int k = 0; k < testLines.length; k++) {
                if (textWidthStyle(testLines[k], 0, 22) > W - (margin >> 1) - sideWidth) {
                    overflow = true;
                }
            }
            String escapedCredits = "";
            if (overflow) {
                // Allow a line break after each '@'.
                for (int k = 0; k < fullText.length(); k++) {
                    if (fullText.charAt(k) == '@') {
                        escapedCredits = new StringBuffer().append(escapedCredits).append("@\\N").toString();
                    } else {
                        escapedCredits = new StringBuffer().append(escapedCredits).append(fullText.charAt(k)).toString();
                    }
                }
            } else {
                escapedCredits = fullText;
            }
            // The first <V> in the text is replaced by the MIDlet-Vendor property in capitals.
            String body = replaceTag(escapedCredits, "<V>", midlet.getAppProperty("MIDlet-Vendor").toUpperCase(), false);
            scrollText.setup(body, margin >> 1, headerY + fontAHeight, W - margin - sideWidth,
                    H - headerY - footerHeight - (fontAHeight << 1), 22, 0, 1, 0);
        } else if (this.state == 39) {
            setTitle(-1, 5, -1, false);
            String msg = getText(31);
            String[] titleLines = wrapText(getText(38), W - margin - sideWidth, 6, 0, 1, ' ');
            // The panel starts one row lower for each extra line the page title wraps to, matching
            // how drawHeader draws that title.
            int panelY = topY + margin;
            for (int k = 1; k < titleLines.length; k++) {
                panelY += fontBHeight + (fontAHeight >> 1);
            }
            int prW = W - margin - sideWidth;
            int prH = H - footerHeight - (fontAHeight >> 1) - panelY;
            int itemIdx = 0;
            listPanel.configure(2, margin >> 1, panelY, prW, prH, 0);
            String[] lines = wrapText(replaceTag(msg, "<A>", "<AE>", true), W - margin - sideWidth, 22, 0, 1, ' ');
            // Cell height is lines × fontAHeight plus a quarter height between lines; 3 lines at
            // 12 give 36 + 6 = 42.
            int mh = fontAHeight * lines.length + (fontAHeight >> 2) * (lines.length - 1);
            int cellH = mh + margin;
            // With the header images loaded, the first cell grows by their height plus one text
            // row.
            if (headerImages != null) {
                int imageY = margin + (fontAHeight >> 1);
                cellH += headerImages[0].getHeight() + fontAHeight;
                listPanel.addImageCell(itemIdx++, 0, imageY, prW, cellH, headerImages, lines, true, 1 | 0x20 | 0x40,
                        false, null, true);
            } else {
                listPanel.addCell(itemIdx++, 0, margin, prW, cellH, null, lines, true, 1 | 0x20 | 0x40, false, null, 0,
                        0);
            }
            int itemCurY = cellH + margin;
            String[] lines2 = wrapText(replaceTag(msg, "<B>", "<BE>", true), W - margin - sideWidth, 22, 0, 1, ' ');
            int mh2 = fontAHeight * lines2.length + (fontAHeight >> 2) * (lines2.length - 1) + margin;
            if (listIconImage != null) {
                int iconCellH = mh2 + (listIconImage.getHeight() + fontAHeight);
                listPanel.addCell(itemIdx++, 0, itemCurY, prW, iconCellH, listIconImage, lines2, true, 1 | 0x20 | 0x40,
                        false, null, 0, 0);
            } else {
                listPanel.addCell(itemIdx++, 0, itemCurY, prW, mh2, null, lines2, true, 1 | 0x20 | 0x40, false, null, 0,
                        0);
            }
        } else if (this.state == 38) {
            setTitle(-1, 5, -1, false);
            String msg = getText(122);
            String[] titleLines = wrapText(getText(120), W - margin - sideWidth, 6, 0, 1, ' ');
            int panelY = topY + margin;
            for (int k = 1; k < titleLines.length; k++) {
                panelY += fontBHeight + (fontAHeight >> 1);
            }
            int prW = W - margin - sideWidth;
            int prH = H - footerHeight - (fontAHeight >> 1) - panelY;
            int itemIdx = 0;
            // Nine cells in all: three intro sections, then six heading and body pairs from tags
            // <A4> to <A15>.
            int itemCount = 6;
            listPanel.configure(9, margin >> 1, panelY, prW, prH, 0);
            int curY = 0;
            String m1 = replaceTag(msg, "<A1>", "<A1E>", true);
            String m2 = replaceTag(msg, "<A2>", "<A2E>", true);
            String m3 = replaceTag(msg, "<A3>", "<A3E>", true);
            String[] lines = wrapText(m1, W - margin - sideWidth, 24, 0, 1, ' ');
            int mh = fontAHeight * lines.length + (fontAHeight >> 2) * (lines.length - 1);
            listPanel.addCell(itemIdx++, 0, margin, prW, mh, null, null, true, 2 | 0x20 | 0x40, false, lines, 0, 0);
            curY += mh;
            lines = wrapText(m2, W - margin - sideWidth, 22, 0, 1, ' ');
            int cellY = margin + curY;
            mh = fontAHeight * lines.length + (fontAHeight >> 2) * (lines.length - 1);
            listPanel.addCell(itemIdx++, 0, cellY, prW, mh, null, lines, true, 1 | 0x20 | 0x40, false, null, 0, 0);
            curY += mh + margin;
            lines = wrapText(m3, W - margin - sideWidth, 22, 0, 1, ' ');
            cellY = margin + curY;
            mh = fontAHeight * lines.length + (fontAHeight >> 2) * (lines.length - 1);
            listPanel.addCell(itemIdx++, 0, cellY, prW, mh, null, null, true, 2 | 0x20 | 0x40, false, lines, 0, 0);
            curY += mh + margin;
            for (int k = 0; k < itemCount; k++) {
                int itemY = margin + curY;
                int tag = 4 + (k << 1);
                String[] heading = wrapText(replaceTag(msg,
                        new StringBuffer().append("<A").append(tag).append(">").toString(),
                        new StringBuffer().append("<A").append(tag).append("E>").toString(), true),
                        W - margin - sideWidth, 24, 0, 1, ' ');
                String[] body = wrapText(replaceTag(msg,
                        new StringBuffer().append("<A").append(tag + 1).append(">").toString(),
                        new StringBuffer().append("<A").append(tag + 1).append("E>").toString(), true),
                        W - margin - sideWidth, 22, 0, 1, ' ');
                // k + 15 selects sprites 15 to 20, the last six loaded at boot step 9.
                int sprite = k;
                sprite += 8;
                sprite += 7;
                int itemH = heading.length * fontAHeight + (fontAHeight >> 2) * heading.length + body.length * fontAHeight
                        + (fontAHeight >> 2) * body.length + spriteImages[sprite].getHeight() + fontAHeight;
                listPanel.addCell(itemIdx++, 0, itemY, prW, itemH, spriteImages[sprite], body, true, 1 | 0x20 | 0x40,
                        false, heading, 0, 0);
                curY += itemH + margin;
            }
        } else if (this.state == 37) {
            setTitle(-1, 5, -1, false);
            String msg = getText(121);
            String[] titleLines = wrapText(getText(40), W - margin - sideWidth, 6, 0, 1, ' ');
            int panelY = topY + margin;
            for (int k = 1; k < titleLines.length; k++) {
                panelY += fontBHeight + (fontAHeight >> 1);
            }
            int prW = W - margin - sideWidth;
            int prH = H - footerHeight - (fontAHeight >> 1) - panelY;
            int itemIdx = 0;
            listPanel.configure(10, margin >> 1, panelY, prW, prH, 0);
            int curY = 0;
            String[] lines = wrapText(replaceTag(msg, "<A1>", "<A1E>", true), W - margin - sideWidth, 24, 0, 1, ' ');
            int mh = fontAHeight * lines.length + (fontAHeight >> 2) * (lines.length - 1);
            listPanel.addCell(itemIdx++, 0, margin, prW, mh, null, null, true, 2 | 0x20 | 0x40, false, lines, 0, 0);
            curY += mh + margin;
            lines = wrapText(replaceTag(msg, "<A2>", "<A2E>", true), W - margin - sideWidth, 22, 0, 1, ' ');
            int cellY = margin + curY;
            mh = fontAHeight * lines.length + (fontAHeight >> 2) * (lines.length - 1);
            listPanel.addCell(itemIdx++, 0, cellY, prW, mh, null, lines, true, 1 | 0x20 | 0x40, false, null, 0, 0);
            curY += mh + margin;
            lines = wrapText(replaceTag(msg, "<A3>", "<A3E>", true), W - margin - sideWidth, 22, 0, 1, ' ');
            cellY = margin + curY;
            mh = fontAHeight * lines.length + (fontAHeight >> 2) * (lines.length - 1);
            listPanel.addCell(itemIdx++, 0, cellY, prW, mh, null, null, true, 2 | 0x20 | 0x40, false, lines, 0, 0);
            curY += mh + margin;
            // Ten cells: three intro sections, then seven pairs from tags <A4> to <A17> with
            // sprites 8 to 14.
            for (int k = 0; k < 7; k++) {
                int itemY = margin + curY;
                int tag = 4 + (k << 1);
                String[] heading = wrapText(replaceTag(msg,
                        new StringBuffer().append("<A").append(tag).append(">").toString(),
                        new StringBuffer().append("<A").append(tag).append("E>").toString(), true),
                        W - margin - sideWidth, 24, 0, 1, ' ');
                String[] body = wrapText(replaceTag(msg,
                        new StringBuffer().append("<A").append(tag + 1).append(">").toString(),
                        new StringBuffer().append("<A").append(tag + 1).append("E>").toString(), true),
                        W - margin - sideWidth, 22, 0, 1, ' ');
                int sprite = k;
                sprite += 8;
                System.out.println(new StringBuffer().append("-------------------------- ").append(sprite).toString());
                int itemH = heading.length * fontAHeight + body.length * fontAHeight
                        + (fontAHeight >> 2) * (body.length - 1) + spriteImages[sprite].getHeight() + fontAHeight;
                listPanel.addCell(itemIdx++, 0, itemY, prW, itemH, spriteImages[sprite], body, true, 1 | 0x20 | 0x40,
                        false, heading, 0, 0);
                curY += itemH + margin;
            }
        } else if (this.state == 36) {
            setTitle(-1, 5, -1, false);
            String msg = getText(32);
            String[] titleLines = wrapText(getText(39), W - margin - sideWidth, 6, 0, 1, ' ');
            int panelY = topY + margin;
            for (int k = 1; k < titleLines.length; k++) {
                panelY += fontBHeight + (fontAHeight >> 1);
            }
            int prW = W - margin - sideWidth;
            int prH = H - footerHeight - (fontAHeight >> 1) - panelY;
            int itemIdx = 0;
            listPanel.configure(17, margin >> 1, panelY, prW, prH, 0);
            int curY = 0;
            String[] lines = wrapText(replaceTag(msg, "<A>", "<AE>", true), W - margin - sideWidth, 24, 0, 1, ' ');
            int mh = fontAHeight * lines.length + (fontAHeight >> 2) * (lines.length - 1);
            listPanel.addCell(itemIdx++, 0, margin, prW, mh, null, null, true, 2 | 0x20 | 0x40, false, lines, 0, 0);
            curY += mh + margin;
            lines = wrapText(replaceTag(msg, "<B>", "<BE>", true), W - margin - sideWidth, 22, 0, 1, ' ');
            int cellY = margin + curY;
            mh = fontAHeight * lines.length + (fontAHeight >> 2) * (lines.length - 1);
            listPanel.addCell(itemIdx++, 0, cellY, prW, mh, null, lines, true, 1 | 0x20 | 0x40, false, null, 0, 0);
            curY += mh + margin;
            lines = wrapText(replaceTag(msg, "<C>", "<CE>", true), W - margin - sideWidth, 22, 0, 1, ' ');
            cellY = margin + curY;
            mh = fontAHeight * lines.length + (fontAHeight >> 2) * (lines.length - 1);
            listPanel.addCell(itemIdx++, 0, cellY, prW, mh, null, null, true, 2 | 0x20 | 0x40, false, lines, 0, 0);
            curY += mh + margin;
            // Seventeen cells: three intro sections, five cells sharing the bob image (tags <C1>
            // to <C5>), one more section, then eight pairs from <D1> to <D16> with sprites 0 to 7.
            for (int k = 0; k < 5; k++) {
                int itemY = margin + curY;
                int tag = 1 + k;
                String[] body = wrapText(replaceTag(msg,
                        new StringBuffer().append("<C").append(tag).append(">").toString(),
                        new StringBuffer().append("<C").append(tag).append("E>").toString(), true),
                        W - margin - sideWidth, 22, 0, 1, ' ');
                int itemH = body.length * fontAHeight + (body.length - 1) * (fontAHeight >> 2) + bobImage.getHeight()
                        + fontAHeight;
                listPanel.addCell(itemIdx++, 0, itemY, prW, itemH, bobImage, body, true, 1 | 0x20 | 0x40, false, null, k,
                        5);
                curY += itemH + margin;
            }
            lines = wrapText(replaceTag(msg, "<D>", "<DE>", true), W - margin - sideWidth, 22, 0, 1, ' ');
            cellY = margin + curY;
            mh = fontAHeight * lines.length + (fontAHeight >> 2) * (lines.length - 1);
            listPanel.addCell(itemIdx++, 0, cellY, prW, mh, null, null, true, 2 | 0x20 | 0x40, false, lines, 0, 0);
            curY += mh + margin;
            for (int k = 0; k < 8; k++) {
                int itemY = margin + curY;
                int tag = 1 + (k << 1);
                String[] heading = wrapText(replaceTag(msg,
                        new StringBuffer().append("<D").append(tag).append(">").toString(),
                        new StringBuffer().append("<D").append(tag).append("E>").toString(), true),
                        W - margin - sideWidth, 24, 0, 1, ' ');
                String[] body = wrapText(replaceTag(msg,
                        new StringBuffer().append("<D").append(tag + 1).append(">").toString(),
                        new StringBuffer().append("<D").append(tag + 1).append("E>").toString(), true),
                        W - margin - sideWidth, 22, 0, 1, ' ');
                int itemH = heading.length * fontAHeight + (fontAHeight >> 2) * (heading.length - 1)
                        + body.length * fontAHeight + (fontAHeight >> 2) * (body.length - 1)
                        + spriteImages[k].getHeight() + fontAHeight;
                listPanel.addCell(itemIdx++, 0, itemY, prW, itemH, spriteImages[k], body, true, 1 | 0x20 | 0x40, false,
                        heading, 0, 0);
                curY += itemH + margin;
            }
        } else if (this.state == 35) {
            setTitle(-1, 5, -1, false);
            String msg = getText(123);
            String[] titleLines = wrapText(getText(124), W - margin - sideWidth, 6, 0, 1, ' ');
            int panelY = topY + margin;
            for (int k = 1; k < titleLines.length; k++) {
                panelY += fontBHeight + (fontAHeight >> 1);
            }
            int prW = W - margin - sideWidth;
            int prH = H - footerHeight - (fontAHeight >> 1) - panelY;
            int curY = 0;
            int itemIdx = 0;
            // Five heading and body pairs, plus one link cell when hasExternalLink is true; the
            // configure count must match the cells added.
            int itemCount = 5;
            if (hasExternalLink()) {
                itemCount++;
            }
            listPanel.configure(itemCount, margin >> 1, panelY, prW, prH, 0);
            for (int k = 0; k < 5; k++) {
                int itemY = margin + curY;
                int tag = 1 + (k << 1);
                String[] body = wrapText(replaceTag(msg,
                        new StringBuffer().append("<A").append(tag + 1).append(">").toString(),
                        new StringBuffer().append("<A").append(tag + 1).append("E>").toString(), true),
                        W - margin - sideWidth, 22, 0, 1, ' ');
                String[] heading = wrapText(replaceTag(msg,
                        new StringBuffer().append("<A").append(tag).append(">").toString(),
                        new StringBuffer().append("<A").append(tag).append("E>").toString(), true),
                        W - margin - sideWidth, 24, 0, 1, ' ');
                int itemH = body.length * fontAHeight + (fontAHeight >> 2) * (body.length - 1)
                        + heading.length * fontAHeight + (heading.length - 1) * (fontAHeight >> 2) + (fontAHeight >> 1);
                listPanel.addCell(itemIdx++, 0, itemY, prW, itemH, null, body, true, 1 | 0x20 | 0x40, false, heading, 0,
                        0);
                curY += itemH + margin;
            }
            int itemY = margin + curY;
            if (hasExternalLink()) {
                String extraMsg1 = getVersionLabel();
                String extraMsg2 = getText(23);
                int ix = extraMsg2.indexOf('*');
                // Text 23 holds two variants split by '*': the part before it normally, the part
                // after it in demo mode.
                String part = extraMsg2.substring(demoMode ? ix + 1 : 0, demoMode ? extraMsg2.length() : ix);
                String[] body = wrapText(new StringBuffer().append(part).append("\\N").toString(),
                        W - margin - sideWidth, 22, 0, 1, ' ');
                String[] heading = wrapText(extraMsg1, W - margin - sideWidth, 24, 0, 1, ' ');
                int itemH = body.length * fontAHeight + (fontAHeight >> 2) * (body.length - 1)
                        + heading.length * fontAHeight + (heading.length - 1) * (fontAHeight >> 2) + (fontAHeight >> 1);
                listPanel.addCell(itemIdx++, 0, itemY, prW, itemH, null, body, true, 1 | 0x20 | 0x40, false, heading, 0,
                        0);
            }
        } else if (this.state == 40) {
            setTitle(-1, 5, -1, false);
            String msg = getText(41);
            String[] titleLines = wrapText(getText(132), W - margin - sideWidth, 6, 0, 1, ' ');
            int panelY = topY + margin;
            for (int k = 1; k < titleLines.length; k++) {
                panelY += fontBHeight + (fontAHeight >> 1);
            }
            int prH = H - footerHeight - (fontAHeight >> 1) - panelY;
            int prW = W - margin - sideWidth;
            int curY = 0;
            int itemIdx = 0;
            listPanel.configure(5, margin >> 1, panelY, prW, prH, 0);
            String[] lines = wrapText(replaceTag(msg, "<A1>", "<A1E>", true), W - margin - sideWidth, 22, 0, 1, ' ');
            int ry = margin + curY;
            int rh = fontAHeight * lines.length + (fontAHeight >> 2) * lines.length;
            listPanel.addCell(itemIdx++, 0, ry, prW, rh, null, lines, true, 1 | 0x20 | 0x40, false, null, 0, 0);
            curY += rh + margin;
            // From the pause menu only the running game's pair is added, giving two cells;
            // otherwise all three pairs, giving four.
            for (int k = 0; k < 3; k++) {
                if (prevState == 13 && variant == k || prevState != 13) {
                    if (k >= 3) {
                        break;
                    }
                    ry = margin + curY;
                    // Game k uses heading tag <A(2+2k)> and body tag <A(3+2k)>; game 1 uses <A4>
                    // and <A5>.
                    int tag = 2 + (k << 1);
                    String[] body = wrapText(replaceTag(msg,
                            new StringBuffer().append("<A").append(tag + 1).append(">").toString(),
                            new StringBuffer().append("<A").append(tag + 1).append("E>").toString(), true),
                            W - margin - sideWidth, 22, 0, 1, ' ');
                    String[] heading = wrapText(replaceTag(msg,
                            new StringBuffer().append("<A").append(tag).append(">").toString(),
                            new StringBuffer().append("<A").append(tag).append("E>").toString(), true),
                            W - margin - sideWidth, 24, 0, 1, ' ');
                    rh = body.length * fontAHeight + (fontAHeight >> 2) * (body.length - 1) + heading.length * fontAHeight
                            + (fontAHeight >> 2) * (heading.length - 1) + (fontAHeight >> 1);
                    listPanel.addCell(itemIdx++, 0, ry, prW, rh, null, body, true, 1 | 0x20 | 0x40, false, heading, 0, 0);
                    curY += rh + margin;
                }
            }
        } else if (this.state == 10) {
            // Help menu.
            setTitle(3, 5, -1, false);
            // From the pause menu the first entry is dropped and only the running game's page is
            // listed; otherwise six entries with values 35, 40, 39, 36, 37 and 38. Games 0, 1 and
            // 2 map to pages 36, 37 and 38.
            int cnt = 0;
            if (prevState != 13) {
                cnt++;
            }
            cnt++;
            cnt++;
            if (prevState != 13 || prevState == 13 && variant == 0) {
                cnt++;
            }
            if (prevState != 13 || prevState == 13 && variant == 1) {
                cnt++;
            }
            if (prevState != 13 || prevState == 13 && variant == 2) {
                cnt++;
            }
            String[] items = new String[cnt];
            int idx = 0;
            if (prevState != 13) {
                items[idx] = getText(124);
                optionValues[idx++] = 35;
            }
            items[idx] = getText(132);
            optionValues[idx++] = 40;
            items[idx] = getText(38);
            optionValues[idx++] = 39;
            if (prevState != 13 || prevState == 13 && variant == 0) {
                items[idx] = getText(39);
                optionValues[idx++] = 36;
            }
            if (prevState != 13 || prevState == 13 && variant == 1) {
                items[idx] = getText(40);
                optionValues[idx++] = 37;
            }
            if (prevState != 13 || prevState == 13 && variant == 2) {
                items[idx] = getText(120);
                optionValues[idx++] = 38;
            }
            selectOption(selectedIndex);
            setupList(0, headerY + (headerGap >> 1), W - (sideWidth >> 1), H - headerY - headerGap - footerHeight, items,
                    3, 0, fontStyle, lineGap, 1, selectedIndex, 1, null, panelMid, true, true);
        } else if (this.state == 42) {
            // Text 26 has '*' and '#' markers: the part before '*' always shows, followed by the
            // '*' to '#' part with a link or the part after '#' without. Example: "AB*CD#EF" gives
            // "ABCD" or "ABEF".
            String txt = getText(26);
            int ix = txt.indexOf('*');
            int ixhash = txt.indexOf('#');
            boolean link = hasExternalLink();
            String message = new StringBuffer().append(txt.substring(0, ix))
                    .append(txt.substring((link ? ix : ixhash) + 1, link ? ixhash : txt.length())).toString();
            scrollText.setup(message, margin, footerHeight, W - (margin << 1) - sideWidth, H - (footerHeight << 1), 16, 0,
                    1, 0);
            labelText = message;
            // The left label (28) appears only with a link; the right label is text 5 when opened
            // from the main menu, else text 4.
            setTitle(link ? 28 : -1, prevState == 6 ? 5 : 4, -1, false);
            releaseMusic();
        } else if (this.state == 31) {
            releaseMusic();
            backgroundImage = loadImage("L2");
            // The exit text starts just below seven eighths of the image height and fills the rest
            // above the footer.
            scrollText.setup(getText(197), 1, 7 * (backgroundImage.getHeight() >> 3) + 1, W - 2,
                    H - 7 * (backgroundImage.getHeight() >> 3) - footerHeight - 2, 22, 0, 1, 0);
        } else if (this.state == 43) {
            releaseMusic();
            // Opens the current language's URL property through the platform, then exits whether
            // or not the request throws.
            try {
                midlet.platformRequest(midlet.getAppProperty(new StringBuffer().append("C2M-URL-")
                        .append(langCodes[langIndex]).toString()));
                doExit();
            } catch (Throwable e1) {
                doExit();
            }
        } else if (this.state == 14) {
            stopMusicAll();
            releaseMusic();
            doExit();
        }
        ready = true;
    }

    /**
     * Any Throwable, including one raised while musics is still null before boot step 5, is
     * swallowed; musicIndex is reset either way.
     */
    public void releaseMusic() {
        if (musicIndex != -1) {
            try {
                if (musicIndex < musics.length && musics != null && musics[musicIndex] != null) {
                    musics[musicIndex].stop();
                }
            } catch (Throwable t) {}
            musicIndex = -1;
        }
    }

    /**
     * Asking for the track already playing does nothing. Otherwise the current track stops and the
     * new one starts only when sound is on; number must be 0 to 4.
     */
    public void playMusic(int number) {
        if (number == musicIndex && number != -1) {
            return;
        }
        releaseMusic();
        if (musicIndex == -1 && soundMode == 1 && number != -1 && soundOn) {
            musics[number].play(-1);
            musicIndex = number;
        }
    }

    /**
     * Back key handler: from a running game it opens the pause menu; from the pause menu it only
     * clears hideScreen.
     */
    public void handleBack() {
        clearTapState();
        releaseMusic();
        if (state == 32) {
            hideScreen = false;
            buildMenu();
        } else if (state == 13) {
            hideScreen = false;
        }
    }

    /**
     * Same as handleBack but keeps tap state; buildMenu already sets state 13.
     */
    public void handleCancel() {
        releaseMusic();
        if (state == 32) {
            hideScreen = false;
            buildMenu();
            state = 13;
        } else if (state == 13) {
            hideScreen = false;
        }
    }

    public void update() {
        int x = pointerX;
        int y = pointerY;
        // Press edge: remember where and when the pointer went down.
        if (!wasPressed && pointerDown) {
            pressX = x;
            pressY = y;
            pressTime = System.currentTimeMillis();
        }
        // Pointer released: treat as a tap.
        if (wasPressed && !pointerDown) {
            tapped = true;
            pressTime -= System.currentTimeMillis();
        }
        if (state != 32) {
            // Outside the game, a tap in the bottom three font-A rows acts as a soft key. Example:
            // W 240, H 320, fontAHeight 12: x below 80 and y above 284 is the left key, x above
            // 160 the right one.
            if (pointerX < W / 3 && pointerY > H - fontAHeight * 3 && tapped) {
                leftSoft = true;
                pointerDown = false;
            }
            if (pointerX > (W << 1) / 3 && pointerY > H - fontAHeight * 3 && tapped) {
                rightSoft = true;
                pointerDown = false;
                tapped = false;
            }
        }
        // A hold over two seconds becomes a long press instead of a tap.
        if (tapped && pressTime < -2000L) {
            tapped = false;
            longPress = true;
        }
        frameCounter++;
        // While suspended (except on the splash) only the popup updates. Its text comes from six
        // strings in the SSC resource: the saved language's line, or all of them before a language
        // was chosen, with the trailing break removed.
        if (suspended && state != 3) {
            if (popup == null) {
                popup = new ScrollingText(this);
                String msg = "";
                DataReader sc = openReader("SSC");
                for (int k = 0; k < 6; k++) {
                    String line = sc.readString();
                    if (k == getPref(2) || getPref(1) == 0) {
                        msg = new StringBuffer().append(msg).append(line).append("\\N").toString();
                    }
                }
                popup.setup(msg.substring(0, msg.length() - 2), 0, 0, W, H, 8, 0, 1, 0);
                popupSavedCounter = frameCounter;
            } else {
                popup.update();
            }
            return;
        }
        if (popup != null) {
            // On resume, the frame counter goes back to its value at suspension. If the game was
            // running, the pause menu opens.
            frameCounter = popupSavedCounter;
            popup = null;
            if (state == 32) {
                buildMenu();
            }
        }
        // Loading screen: one stage step per frame for steps 0 to 9, then the game starts. Without
        // a screen loadStep keeps growing and the state never ends.
        if (state == 34) {
            scrollText.update();
            boolean done = false;
            if (variant == 2) {
                if (screen != null) {
                    screen.loadStageImages(loadStep);
                    if (loadStep >= 9) {
                        done = true;
                    }
                }
            } else if (variant == 0) {
                if (screen != null) {
                    screen.loadStageImages(loadStep);
                    if (loadStep >= 9) {
                        done = true;
                    }
                }
            } else if (variant == 1 && screen != null) {
                screen.loadStageImages(loadStep);
                if (loadStep >= 9) {
                    done = true;
                }
            }
            if (!done) {
                loadStep++;
            } else {
                setState(32);
            }
        }
        if (state == 32) {
            if (screen != null) {
                screen.update();
                // The game ends in exit state 3 back to the main menu, or 13 to the rankings with
                // the new rank highlighted.
                if (screen.getExitState() == 3) {
                    screen.release();
                    screen = null;
                    setState(6);
                    return;
                }
                if (screen.getExitState() == 13) {
                    newScoreRank = screen.getRankIndex();
                    screen.release();
                    screen = null;
                    setState(9);
                    return;
                }
            }
            // Pausing happens only when the screen allows it; pointer soft-key zones are off
            // during play, so this comes from the key.
            if (rightSoft && screen.canPause()) {
                clearTapState();
                buildMenu();
                return;
            }
        } else if (state == 13) {
            updateList();
            if (leftSoft || firePressed || selectPressed) {
                clearTapState();
                switch (optionValues[selectedRow]) {
                    // Sound row: off turns on and starts the running game's track; on turns off
                    // and stops it. The preference is saved and the row relabelled in place.
                    case 4: {
                        if (!soundOn) {
                            soundOn = true;
                            soundMode = 1;
                            playMusic(1 + variant);
                        } else if (soundMode == 1) {
                            releaseMusic();
                            soundMode = 1;
                            soundOn = false;
                        } else {
                            soundOn = false;
                            soundMode = 1;
                            playMusic(1 + variant);
                        }
                        setPref(3, soundMode);
                        String soundText;
                        if (!soundOn) {
                            soundText = new StringBuffer().append(getText(11)).append(" ").append(getText(14)).toString();
                        } else {
                            soundText = soundMode == 1 ? getText(12) : getText(13);
                        }
                        setListItem(selectedRow, soundText);
                        break;
                    }
                    // Quit asks for confirmation: the first row returns to the main menu, the
                    // second (13) reopens this menu.
                    case 6:
                        deferred = false;
                        setTitle(-1, -1, -1, false);
                        hideScreen = false;
                        showMessage(getText(33), getText(1), getText(2), 6, 13, false, true, false, " ");
                        break;
                    // Help is opened with prevState 13 so only the running game's pages are
                    // offered and back returns here; no help row has value 13, so selectOption
                    // preselects row 0.
                    case 10:
                        hideScreen = false;
                        deferred = true;
                        prevState = 13;
                        selectedIndex = 13;
                        setState(10);
                        break;
                    // Resume is set directly so the running game keeps its state; its track
                    // restarts.
                    case 13:
                    case 32:
                        setTitle(-1, -1, -1, false);
                        state = 32;
                        hideScreen = false;
                        hasText = false;
                        if (soundMode == 1) {
                            playMusic(1 + variant);
                        }
                        return;
                    default:
                        break;
                }
            }
        } else if (state == 1) {
            // Boot: load resources one step per frame.
            if (frameCounter > 1) {
                // frameCounter is reset every time it passes 1, so one load step runs every other
                // frame; steps 1, 6 and 11 do nothing.
                frameCounter = 0;
                if (loadStep == 0) {
                    demoMode = false;
                    demoCount = 0;
                    try {
                        String demoCheck = midlet.getAppProperty("C2M-Demo");
                        // demoMode is on unless the C2M-Demo property equals this exact string; a
                        // missing property also means demo mode.
                        demoMode = demoCheck == null || demoCheck.compareTo("GGRS_Q4SE94KJ447781DHGL25FDS920") != 0;
                    } catch (Throwable t) {}
                    selectedIndex = 0;
                }
                if (loadStep == 2) {
                    loadTexts(true);
                    // On first run (preference 0 unset) each game's table gets five default scores
                    // from 290 down to 100.
                    if (getPref(0) == 0) {
                        setPref(0, 1);
                        for (int i = 0; i < gameCount; i++) {
                            addScore(290, "PLAYER", i);
                            addScore(240, "PLAYER", i);
                            addScore(190, "PLAYER", i);
                            addScore(140, "PLAYER", i);
                            addScore(100, "PLAYER", i);
                        }
                        stopMusicAll();
                    }
                }
                if (loadStep == 3) {
                    optionValues = new int[16];
                    DataReader colors = openReader("C");
                    for (int i = 0; i < 42; i++) {
                        palette[i] = colors.readInt();
                    }
                    setTitle(-1, -1, -1, false);
                    // Layout metrics: footer and side sizes come from the button and wall images
                    // when present, else 16 and 0.
                    footerHeight = 16;
                    margin = 16;
                    sideWidth = 0;
                    if (buttonImage != null) {
                        footerHeight = buttonImage.getHeight();
                    }
                    if (wallImage != null) {
                        sideWidth = wallImage.getWidth();
                    }
                }
                if (loadStep == 4) {
                    panelMid = loadImage("MB");
                    panelRight = loadImage("MBR");
                    panelLeft = loadImage("MBL");
                    logoImage = loadImage("LOGO");
                    headerY = 40;
                    headerGap = 2;
                }
                if (loadStep == 5) {
                    musics = new MusicTrack[5];
                    musics[0] = loadSound("MMENU");
                    musics[1] = loadSound("MARKANOID");
                    musics[2] = loadSound("MFROGGER1");
                    musics[3] = loadSound("MPACMAN");
                    musics[4] = loadSound("MFROGGER2");
                }
                if (loadStep == 7) {
                    frameN1 = loadImage("FR_B_N1");
                    frameN2 = loadImage("FR_B_N2");
                    frameS1 = loadImage("FR_B_S1");
                    frameS2 = loadImage("FR_B_S2");
                    frameW = loadImage("FR_B_W");
                    frameE = loadImage("FR_B_E");
                    frameNW = loadImage("FR_B_NW");
                    frameNE = loadImage("FR_B_NE");
                    frameSW = loadImage("FR_B_SW");
                    frameSE = loadImage("FR_B_SE");
                    innerN = loadImage("FR_I_N");
                    innerS = loadImage("FR_I_S");
                    innerW = loadImage("FR_I_W");
                    innerE = loadImage("FR_I_E");
                    innerNW = loadImage("FR_I_NW");
                    innerNE = loadImage("FR_I_NE");
                    innerSW = loadImage("FR_I_SW");
                    innerSE = loadImage("FR_I_SE");
                }
                if (loadStep == 8) {
                    headerImages = new Image[6];
                    headerImages[0] = loadImage("C");
                    headerImages[1] = loadImage("R");
                    headerImages[2] = loadImage("E");
                    headerImages[3] = loadImage("D");
                    headerImages[4] = loadImage("I");
                    headerImages[5] = loadImage("T");
                }
                if (loadStep == 9) {
                    // 8 + 7 + 6 = 21 slots, filled in the order the help pages index them.
                    int ct = 0;
                    ct += 8;
                    ct += 7;
                    ct += 6;
                    spriteImages = new Image[ct];
                    int idx = 0;
                    spriteImages[idx] = loadImage("BOPI7");
                    idx++;
                    spriteImages[idx] = loadImage("BOPI0");
                    idx++;
                    spriteImages[idx] = loadImage("BOPI1");
                    idx++;
                    spriteImages[idx] = loadImage("BOPI2");
                    idx++;
                    spriteImages[idx] = loadImage("BOPI3");
                    idx++;
                    spriteImages[idx] = loadImage("BOPI4");
                    idx++;
                    spriteImages[idx] = loadImage("FBALL");
                    idx++;
                    spriteImages[idx] = loadImage("BOPI6");
                    idx++;
                    spriteImages[idx] = loadImage("FPI0");
                    idx++;
                    spriteImages[idx] = loadImage("FPI1");
                    idx++;
                    spriteImages[idx] = loadImage("FPI2");
                    idx++;
                    spriteImages[idx] = loadImage("FPI3");
                    idx++;
                    spriteImages[idx] = loadImage("FPI4");
                    idx++;
                    spriteImages[idx] = loadImage("BOPH");
                    idx++;
                    spriteImages[idx] = loadImage("DOT");
                    idx++;
                    spriteImages[idx] = loadImage("BB");
                    idx++;
                    spriteImages[idx] = loadImage("ICO_S");
                    idx++;
                    spriteImages[idx] = loadImage("SN2");
                    idx++;
                    spriteImages[idx] = loadImage("ICO_B");
                    idx++;
                    spriteImages[idx] = loadImage("ICO_G");
                    idx++;
                    spriteImages[idx] = loadImage("ICO_BR");
                }
                if (loadStep == 10) {
                    bobImage = loadImage("BOB");
                    bannerImages = new Image[3];
                    bannerImages[0] = loadImage("BANB");
                    bannerImages[1] = loadImage("BANF");
                    bannerImages[2] = loadImage("BANP");
                    listIconImage = loadImage("ICO_L");
                }
                if (loadStep == 12) {
                    // First run: pendingLang -1 marks it, and the first available language is used
                    // if the current one was dropped; the language list then opens. Otherwise the
                    // saved language loads and the sound prompt opens with autoAdvance off.
                    if (getPref(1) == 0) {
                        pendingLang = -1;
                        if (langCodes[langIndex] == null) {
                            langIndex = 0;
                            while (langIndex < langCodes.length && langCodes[langIndex] == null) {
                                langIndex++;
                            }
                        }
                        setState(2);
                        return;
                    }
                    langIndex = getPref(2);
                    loadTexts(false);
                    showMessage(getText(0), getText(1), getText(2), 4, 41, false, true, false, getText(0));
                }
                // loadStep keeps rising after 12; paint caps the progress bar at 12.
                loadStep++;
            }
        } else if (state == 2) {
            updateList();
            // Choosing a language saves it and reloads texts through state 45 on first run or 44
            // from the options, both after the short state 5.
            if (leftSoft || firePressed || selectPressed) {
                clearTapState();
                deferred = true;
                langIndex = optionValues[selectedRow];
                setPref(1, 1);
                setPref(2, langIndex);
                stopMusicAll();
                if (pendingLang == -1) {
                    pendingLang = langIndex;
                    setState(45);
                } else {
                    pendingLang = langIndex;
                    setState(44);
                }
            }
            if (rightSoft) {
                clearTapState();
                // Back works only when a language was set before, restoring it and returning to
                // the options.
                if (pendingLang != -1) {
                    langIndex = pendingLang;
                    selectedIndex = 2;
                    setState(7);
                }
            }
        } else if (state == 3) {
            if (tapped) {
                firePressed = true;
            }
            // The splash ends after 150 frames or on any key or tap.
            if (frameCounter > 150 || selectPressed || firePressed) {
                setState(1);
            }
        } else if (state == 4) {
            soundOn = true;
            setState(6);
        } else if (state == 41) {
            soundOn = false;
            setState(6);
        } else if (state == 5) {
            // Interstitial: waits until frameCounter passes 3, about four frames, then enters the
            // stored target.
            if (frameCounter > 3) {
                setState(returnState);
            }
        } else if (state == 30) {
            updateList();
            if (leftSoft || firePressed || selectPressed) {
                clearTapState();
                deferred = true;
                // Example of autoAdvance off: the pause menu's quit dialog sets state to 13 and
                // rebuilds the pause menu without setState, while choosing 6 still goes through
                // setState.
                if (autoAdvance) {
                    setState(optionValues[selectedRow]);
                } else {
                    state = optionValues[selectedRow];
                    if (state == 13) {
                        buildMenu();
                    } else {
                        setState(optionValues[selectedRow]);
                    }
                }
            }
        } else if (state == 42) {
            scrollText.update();
            // Stays while no right key is pressed and it was opened from the selector or main menu
            // or fewer than 140 frames have passed; otherwise it leaves for the main menu if
            // opened from there, else the exit screen.
            if (!rightSoft && (prevState == 11 || prevState == 6 || frameCounter <= 140)) {
                if (leftSoft) {
                    clearTapState();
                    if (hasExternalLink()) {
                        setState(43);
                    }
                }
            } else {
                selectedIndex = 43;
                deferred = true;
                setState(prevState == 6 ? 6 : 31);
            }
        } else if (state == 31) {
            scrollText.update();
            updateList();
            // In demo mode input waits 80 frames; the screen exits after 70 frames (80 in demo),
            // or earlier on the right key when a link exists.
            if (!demoMode || frameCounter > 80) {
                if (rightSoft && hasExternalLink() || frameCounter > (demoMode ? 80 : 70)) {
                    doExit();
                } else if (leftSoft) {
                    clearTapState();
                    if (hasExternalLink()) {
                        setState(43);
                    }
                }
            }
        } else if (state == 11) {
            updateList();
            // Back to the main menu with the selector's row (value 11) preselected there.
            if (rightSoft) {
                clearTapState();
                selectedIndex = 11;
                deferred = true;
                stopMusicAll();
                setState(6);
            } else if (leftSoft || firePressed || selectPressed) {
                clearTapState();
                switch (optionValues[selectedRow]) {
                    case 15:
                        variant = 0;
                        break;
                    case 16:
                        variant = 1;
                        break;
                    case 17:
                        variant = 2;
                        break;
                    default:
                        break;
                }
                // The chosen option value becomes selectedIndex so the selector row is preselected
                // on return.
                selectedIndex = optionValues[selectedRow];
                prevState = state;
                deferred = true;
                openScreen(variant);
            }
        } else if (state == 6) {
            updateList();
            if (rightSoft) {
                clearTapState();
                selectedIndex = 14;
                prevState = 14;
                // Exit asks for confirmation: the first row leads to info state 42 in demo mode or
                // exit screen 31, the second back here.
                showMessage(getText(18), getText(1), getText(2), demoMode ? 42 : 31, state, false, false, true, getText(4));
            } else if (leftSoft || firePressed || selectPressed) {
                clearTapState();
                switch (optionValues[selectedRow]) {
                    case 7:
                        selectedIndex = optionValues[selectedRow];
                        deferred = true;
                        prevState = state;
                        setState(optionValues[selectedRow]);
                        break;
                    case 8:
                        deferred = true;
                        prevState = state;
                        setState(optionValues[selectedRow]);
                        break;
                    case 9:
                        deferred = true;
                        prevState = state;
                        setState(optionValues[selectedRow]);
                        break;
                    case 10:
                        deferred = true;
                        prevState = state;
                        selectedIndex = 6;
                        setState(optionValues[selectedRow]);
                        break;
                    case 11:
                        selectedIndex = optionValues[selectedRow];
                        prevState = state;
                        deferred = true;
                        setState(optionValues[selectedRow]);
                        break;
                    // The link row shows info screen 42 first in demo mode; otherwise a dialog
                    // offers 43 (open the link) or 6 (stay).
                    case 43:
                        selectedIndex = optionValues[selectedRow];
                        if (demoMode) {
                            deferred = true;
                            prevState = 6;
                            setState(42);
                            return;
                        }
                        showMessage(getText(44), getText(1), getText(2), 43, 6, true, false, true, getVersionLabel());
                        break;
                    default:
                        break;
                }
            }
        }
        // A new if chain, so this block and the ones below also run in the same frame when an
        // earlier branch moved the state here without a deferred detour.
        if (state == 7) {
            updateList();
            if (rightSoft) {
                clearTapState();
                selectedIndex = 7;
                deferred = true;
                stopMusicAll();
                setState(6);
            } else if (leftSoft || firePressed || selectPressed) {
                clearTapState();
                String changeMsg = null;
                boolean changed = false;
                switch (optionValues[selectedRow]) {
                    case 2:
                        deferred = true;
                        prevState = state;
                        setState(2);
                        break;
                    case 4:
                        if (!soundOn) {
                            soundOn = true;
                            soundMode = 1;
                            // In the options the sound toggle uses the menu track 0 rather than a
                            // game track.
                            playMusic(0);
                        } else if (soundMode == 1) {
                            releaseMusic();
                            soundMode = 1;
                            soundOn = false;
                        } else {
                            soundOn = false;
                            soundMode = 1;
                            playMusic(0);
                        }
                        setPref(3, soundMode);
                        if (!soundOn) {
                            changeMsg = new StringBuffer().append(getText(11)).append(" ").append(getText(14)).toString();
                        } else {
                            changeMsg = soundMode == 1 ? getText(12) : getText(13);
                        }
                        changed = true;
                        break;
                    default:
                        break;
                }
                if (changed) {
                    setListItem(selectedRow, changeMsg);
                }
            }
        } else if (state == 9) {
            // Ranking: tapping the upper side areas switches the game.
            if (tapped && pointerY > headerY && pointerY < H >> 1) {
                if (pointerX < W >> 2) {
                    tapped = false;
                    leftTapped = true;
                }
                // The right tap zone reaches further left by two margins to stay clear of the wall
                // column.
                if (pointerX > W - (W >> 2) - (margin << 1)) {
                    tapped = false;
                    rightTapped = true;
                }
            }
            if (rightSoft) {
                clearTapState();
                deferred = true;
                selectedIndex = state;
                setState(6);
            }
            if (rightPressed || rightTapped) {
                clearTapState();
                newScoreRank = -1;
                rankingTable++;
                // Ranking pages cycle through 0..gameCount-1 in both directions.
                if (rankingTable >= gameCount) {
                    rankingTable = 0;
                }
            }
            if (leftPressed || leftTapped) {
                clearTapState();
                newScoreRank = -1;
                rankingTable--;
                if (rankingTable < 0) {
                    rankingTable = gameCount - 1;
                }
            }
        } else if (state != 36 && state != 37 && state != 38 && state != 39 && state != 35 && state != 40) {
            if (state == 8) {
                if (rightSoft) {
                    clearTapState();
                    deferred = true;
                    selectedIndex = state;
                    // The about page returns to whichever screen opened it.
                    setState(prevState);
                }
                scrollText.update();
            } else if (state == 10) {
                updateList();
                if (rightSoft) {
                    clearTapState();
                    deferred = true;
                    selectedIndex = state;
                    // From the pause menu, back rebuilds that menu directly so the game is not
                    // restarted.
                    if (prevState == 13) {
                        buildMenu();
                    } else {
                        setState(6);
                    }
                } else if (leftSoft || firePressed || selectPressed) {
                    clearTapState();
                    deferred = true;
                    setState(optionValues[selectedRow]);
                }
            }
        } else {
            // Help pages scroll through the panel; back clears it and returns to the help menu.
            listPanel.scrollTick();
            if (rightSoft) {
                clearTapState();
                deferred = true;
                selectedIndex = state;
                listPanel.clear();
                setState(10);
            }
        }
        // Must stay last: clearing the tap and storing pointerDown set up the edge detection for
        // the next frame.
        tapped = false;
        wasPressed = pointerDown;
    }

    private String getVersionLabel() {
        // A non-empty C2M-Label-<language> property wins; otherwise text 22 is split at '*' like
        // the other demo-dependent texts.
        String label = midlet.getAppProperty(new StringBuffer().append("C2M-Label-").append(langCodes[langIndex]).toString());
        if (label != null && label.length() != 0) {
            if (label.indexOf("\\u") != -1) {
                // Decode \\uXXXX escapes, mapping characters to the font's upper case set.
                DataReader sc = openReader("CH");
                int[] chars = new int[sc.readByte()];
                for (int k = 0; k < chars.length; k++) {
                    chars[k] = sc.readInt24();
                }
                StringBuffer buffer = new StringBuffer(label);
                int pos = 0;
                char[] hex = new char[4];
                do {
                    // Each backslash-u escape is decoded from its four hex digits, upper-cased,
                    // mapped, written over the backslash, and the following five characters are
                    // deleted.
                    if (buffer.charAt(pos++) == '\\' && buffer.charAt(pos) == 'u') {
                        buffer.getChars(pos + 1, pos + 5, hex, 0);
                        char c = Character.toUpperCase((char) Integer.parseInt(new String(hex), 16));
                        for (int k = 0; k < chars.length; k++) {
                            if (c == (chars[k] & 0xffff)) {
                                c = (char) (chars[k] >> 16);
                                break;
                            }
                        }
                        buffer.setCharAt(pos - 1, c);
                        buffer.delete(pos, pos + 5);
                    }
                } while (pos < buffer.length() - 1);
                label = buffer.toString();
            }
            // The label is cut to 16 characters and upper-cased so it fits the button row.
            return (label.length() > 16 ? label.substring(0, 16) : label).toUpperCase();
        }
        String version = getText(22);
        int ix = version.indexOf('*');
        return version.substring(demoMode ? ix + 1 : 0, demoMode ? version.length() : ix);
    }

    private boolean hasExternalLink() {
        String buyMode = midlet.getAppProperty("C2M-BuySetup");
        // C2M-BuySetup must contain "exit" for the exit screens (31, or 42 not opened from the
        // main menu) and "menu" elsewhere, and the language's URL property must be non-empty; the
        // result depends on state and prevState.
        if (buyMode != null && buyMode.indexOf(state == 42 && prevState != 6 || state == 31 ? "exit" : "menu") != -1) {
            String url = midlet.getAppProperty(new StringBuffer().append("C2M-URL-").append(langCodes[langIndex]).toString());
            return url != null && url.length() != 0;
        }
        return false;
    }

    /**
     * Shared menu background: centered image, sign, drifting clouds and three colour bands above
     * the floor.
     */
    public void drawBackdrop(Graphics graphics) {
        graphics.setClip(0, 0, W, H);
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, W - backgroundImage.getWidth() >> 1, H - backgroundImage.getHeight() >> 1,
                    Graphics.TOP | Graphics.LEFT);
        }
        if (state != 11) {
            if (signImage != null) {
                graphics.drawImage(signImage, W - signImage.getWidth() - sideWidth, 0, Graphics.TOP | Graphics.LEFT);
            }
            if (cloudImage != null && cloudPos != null) {
                for (int ix = 0; ix < 2; ix++) {
                    // Clouds drift 110/256 pixel per draw, so their speed follows the paint rate;
                    // past the left edge they reappear up to W/4 beyond the right edge.
                    cloudPos[ix][0] -= 110;
                    if (cloudPos[ix][0] < -(cloudImage.getWidth() << 8)) {
                        cloudPos[ix][0] = W + random(W >> 2) << 8;
                        if (ix == 0) {
                            cloudPos[ix][1] = random(H / 3);
                        } else {
                            cloudPos[ix][1] = random(H / 3) + H / 3;
                        }
                    }
                    graphics.drawImage(cloudImage, cloudPos[ix][0] >> 8, cloudPos[ix][1], Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // Bands are 2 × margin apart from the bottom above the floor tiles, with 2-pixel
        // separators every third of a band; margin 16 puts them 10 pixels apart.
        int band = margin << 1;
        int band1Y = H - band;
        if (floorImage != null) {
            band1Y -= floorImage.getHeight();
        }
        graphics.setColor(palette[6]);
        graphics.fillRect(0, band1Y, W, band << 1);
        int band2Y = band1Y + band / 3;
        graphics.setColor(palette[1]);
        graphics.fillRect(0, band2Y, W, 2);
        band2Y += 2;
        graphics.setColor(palette[7]);
        graphics.fillRect(0, band2Y, W, band << 1);
        int band3Y = band2Y + band / 3;
        graphics.setColor(palette[1]);
        graphics.fillRect(0, band3Y, W, 2);
        band3Y += 2;
        graphics.setColor(palette[2]);
        graphics.fillRect(0, band3Y, W, band << 1);
        if (signSideImage != null) {
            int signSideY = H - signSideImage.getHeight() - band;
            if (floorImage != null) {
                signSideY -= floorImage.getHeight();
            }
            graphics.drawImage(signSideImage, 0, signSideY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the backdrop, floor and wall frame, the logo and demo line on the main menu, and a
     * centered page title. The selector skips the backdrop because drawList draws it there.
     */
    public void drawHeader(Graphics graphics, String text, boolean isFirstScreen) {
        byte rowH = fontBHeight;
        if (state != 11) {
            drawBackdrop(graphics);
        }
        if (bannerImages != null && state == 9) {
            int top = topY >> 1;
            // The ranking banner is drawn only if banner, label, five rows of 1.5 font-B heights
            // and footer fit; example: 60 + 15 + 12 + 10 + 75 + 20 = 192 fits in 320. paint
            // repeats this test to pick its layout.
            if (bannerImages[rankingTable].getHeight() + top + fontAHeight + fontBHeight + 5 * (rowH + (rowH >> 1))
                    + footerHeight <= H) {
                graphics.setColor(palette[1]);
                graphics.fillRect(-2, top - 2, bannerImages[rankingTable].getWidth() + 4,
                        bannerImages[rankingTable].getHeight() + 4);
                graphics.drawImage(bannerImages[rankingTable], 0, top, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (floorImage != null && wallImage != null && floorEndImage != null && wallEndImage != null) {
            graphics.setClip(0, 0, W, H);
            // Floor tiles run left to right and stop before the end piece at the right edge; the
            // wall column rises from above the wall end piece to the top.
            for (int i = 0; i < W - floorEndImage.getWidth(); i += floorImage.getWidth()) {
                graphics.drawImage(floorImage, i, H - floorImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            graphics.drawImage(floorEndImage, W - floorEndImage.getWidth(), H - floorEndImage.getHeight(),
                    Graphics.TOP | Graphics.LEFT);
            int wallY = H - floorEndImage.getHeight() - wallEndImage.getHeight();
            graphics.drawImage(wallEndImage, W - wallEndImage.getWidth(), wallY, Graphics.TOP | Graphics.LEFT);
            for (int i = wallY - (wallEndImage.getHeight() - 1); i > -wallImage.getHeight(); i -= wallImage.getHeight()) {
                graphics.drawImage(wallImage, W - wallImage.getWidth(), i, Graphics.TOP | Graphics.LEFT);
            }
        }
        int target = headerY >> 3;
        if (logoImage != null && state == 6) {
            graphics.drawImage(logoImage, W - sideWidth - logoImage.getWidth() >> 1, headerY >> 2,
                    Graphics.TOP | Graphics.LEFT);
            target += logoImage.getHeight();
        }
        if (state == 6 && demoMode) {
            int demoY = target + (fontBHeight >> 1);
            drawText(graphics, getText(21), W - (sideWidth >> 1) - textWidth(getText(21), 0, true) >> 1, demoY, 0,
                    fontStyle, 0, 0);
        }
        // Reference comparison: only an empty literal skips the title.
        if (text == "") {
            return;
        }
        graphics.setColor(palette[2]);
        int width = textWidth(text, 0, true);
        String[] lines = wrapText(text, W - margin, 6, 0, 1, ' ');
        // A wrapped title starts one font-B row higher than a single line so the lines stay around
        // the same centre.
        if (lines.length > 1) {
            for (int k = 0; k < lines.length; k++) {
                int lineY = (topY + footerHeight >> 1) - fontBHeight;
                int lineX = W - sideWidth - textWidth(lines[k], 0, true) >> 1;
                drawText(graphics, lines[k], lineX, lineY + k * fontBHeight, 0, 6, 0, 0);
            }
        } else {
            int lineY = (topY + footerHeight >> 1) - (fontBHeight >> 1);
            drawText(graphics, text, W - sideWidth - width >> 1, lineY, 0, 6, 0, 0);
        }
    }

    // Draws the outer framed box and, if tall enough, the inner box.
    public void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        // Draws a tiled outer frame about a content box, then an inner frame when the box is at
        // least two inner tiles tall.
        graphics.setClip(0, 0, W, H);
        int boxW = width;
        // The outer box is three side-tile heights taller than the content and centered on it.
        // Example: height 100 with 8-pixel tiles gives boxH 124, top y - 12 and (124 - 16) / 8 + 1
        // = 14 side rows.
        int boxH = height + (frameW.getHeight() << 1) + frameW.getHeight();
        int columns = boxW / frameN1.getWidth() + 1;
        int rows = (boxH - (frameW.getHeight() + frameW.getHeight())) / frameW.getHeight() + 1;
        int left = x + (width - boxW >> 1);
        int top = y + (height - boxH >> 1);
        graphics.setColor(palette[9]);
        graphics.fillRect(left + frameW.getWidth(), top + frameN1.getHeight(), boxW - (frameW.getWidth() << 1),
                boxH - frameN1.getHeight() - (frameN1.getHeight() >> 2));
        int tileX = left;
        frameTile = frameNW;
        // The top row starts with the NW corner, alternates N2 and N1 tiles, and puts the NE
        // corner flush with the right edge.
        for (int n = 0; n < columns; n++) {
            if (n == columns - 1) {
                frameTile = frameNE;
                graphics.drawImage(frameTile, left + boxW - frameTile.getWidth(), top, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(frameTile, tileX, top, Graphics.TOP | Graphics.LEFT);
            }
            tileX += frameTile.getWidth();
            if ((n & 1) == 1) {
                frameTile = frameN1;
            } else {
                frameTile = frameN2;
            }
        }
        int tileY = top + frameN1.getHeight();
        frameTile = frameW;
        for (int n = 0; n < rows; n++) {
            graphics.drawImage(frameTile, left, tileY, Graphics.TOP | Graphics.LEFT);
            tileY += frameTile.getHeight();
        }
        frameTile = frameE;
        int eastY = top + frameN1.getHeight();
        int eastX = left + boxW - frameTile.getWidth();
        for (int n = 0; n < rows; n++) {
            graphics.drawImage(frameTile, eastX, eastY, Graphics.TOP | Graphics.LEFT);
            eastY += frameTile.getHeight();
        }
        // The bottom row is drawn where the east column ended, so it follows the row count, not
        // the requested height.
        frameTile = frameSW;
        int southX = left;
        for (int n = 0; n < columns; n++) {
            if (n == columns - 1) {
                frameTile = frameSE;
                graphics.drawImage(frameTile, left + boxW - frameTile.getWidth(), eastY, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(frameTile, southX, eastY, Graphics.TOP | Graphics.LEFT);
            }
            southX += frameTile.getWidth();
            if ((n & 1) == 1) {
                frameTile = frameS1;
            } else {
                frameTile = frameS2;
            }
        }
        int innerY0 = y - (innerW.getHeight() >> 1);
        int innerBoxW = width - innerW.getWidth();
        int innerBoxH = height - innerN.getHeight();
        int innerColumns = innerBoxW / innerN.getWidth() + 1;
        int innerRows = innerBoxH / innerW.getHeight() + 1;
        // The inner frame is skipped when fewer than two side tiles would fit.
        if (innerRows < 2) {
            return;
        }
        int innerLeft = x + (width - innerBoxW >> 1);
        int innerTop = innerY0 + (height - innerBoxH >> 1);
        graphics.setColor(palette[10]);
        graphics.fillRect(innerLeft + innerW.getWidth(), innerTop + innerN.getHeight(),
                innerBoxW - (innerW.getWidth() << 1), innerBoxH - innerN.getHeight());
        frameTile = innerNW;
        int innerX = innerLeft;
        for (int n = 0; n < innerColumns; n++) {
            if (n == innerColumns - 1) {
                frameTile = innerNE;
                graphics.drawImage(frameTile, innerLeft + innerBoxW - frameTile.getWidth(), innerTop,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(frameTile, innerX, innerTop, Graphics.TOP | Graphics.LEFT);
            }
            innerX += frameTile.getWidth();
            frameTile = innerN;
        }
        int westY = innerTop + innerN.getHeight();
        frameTile = innerW;
        for (int n = 0; n < innerRows; n++) {
            // The last inner side tile is snapped to the box bottom so the sides reach the SE
            // corner.
            if (n == innerRows - 1) {
                westY = innerTop + innerBoxH - innerSE.getHeight();
            }
            graphics.drawImage(frameTile, innerLeft, westY, Graphics.TOP | Graphics.LEFT);
            westY += frameTile.getHeight();
        }
        frameTile = innerE;
        int innerEastY = innerTop + innerN.getHeight();
        int innerEastX = innerLeft + innerBoxW - frameTile.getWidth();
        for (int n = 0; n < innerRows; n++) {
            if (n == innerRows - 1) {
                innerEastY = innerTop + innerBoxH - innerSE.getHeight();
            }
            graphics.drawImage(frameTile, innerEastX, innerEastY, Graphics.TOP | Graphics.LEFT);
            innerEastY += frameTile.getHeight();
        }
        frameTile = innerSW;
        int innerSouthX = innerLeft;
        for (int n = 0; n < innerColumns; n++) {
            if (n == innerColumns - 1) {
                frameTile = innerSE;
                graphics.drawImage(frameTile, innerLeft + innerBoxW - frameTile.getWidth(), innerEastY,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(frameTile, innerSouthX, innerEastY, Graphics.TOP | Graphics.LEFT);
            }
            innerSouthX += frameTile.getWidth();
            frameTile = innerS;
        }
    }

    // extract: return the text between the tags; otherwise replace the open tag with close.
    protected String replaceTag(String text, String open, String close, boolean extract) {
        // Example: extracting with open "<A>" and close "<AE>" from "x<A>hi<AE>y" gives "hi".
        // Without extract, only the first open tag is replaced by close. A missing or earlier
        // close tag returns the text unchanged.
        int start = text.indexOf(open);
        if (start != -1) {
            if (extract) {
                int end = text.indexOf(close);
                if (end != -1 && end > start) {
                    return text.substring(start + open.length(), end);
                }
                return text;
            }
            String head = text.substring(0, start);
            String result = new StringBuffer().append(head).append(close).toString();
            int rest = start + open.length();
            if (rest < text.length()) {
                result = new StringBuffer().append(result).append(text.substring(rest)).toString();
            }
            return result;
        }
        return text;
    }

    /**
     * Five rows, each 1.5 font-B heights apart: rank number, name, and score right-aligned in a
     * slot as wide as "99999".
     */
    public void drawRankings(Graphics graphics, int y) {
        int style = 6;
        boolean bigFont = true;
        byte rowH = fontBHeight;
        int spacing = 0;
        int rowY = y;
        for (int i = 0; i < 5; i++) {
            // The newly entered rank blinks.
            if (newScoreRank != i || (frameCounter & 7) > 4) {
                int x = margin >> 1;
                drawText(graphics, new StringBuffer().append("").append(i + 1).append(".").toString(), x, rowY, spacing,
                        style, 0, 0);
                int nameX = x + (margin << 1);
                drawText(graphics, getScoreName(i, rankingTable), nameX, rowY, spacing, style, 0, 0);
                int maxW = textWidth("99999", spacing, bigFont);
                String scoreText = new StringBuffer().append("").append(getScoreAt(i, rankingTable)).toString();
                // The terms reduce to W - 2 × margin - score width, so every score ends 2 × margin
                // from the right; W 240 and margin 16 end them at 208.
                drawText(graphics, scoreText,
                        W - margin - (margin >> 1) - maxW + (maxW - textWidthStyle(scoreText, spacing, style)) - (margin >> 1),
                        rowY, spacing, style, 0, 0);
            }
            rowY += rowH + (rowH >> 1);
        }
    }

    /**
     * Draws the suspend popup, the menu and loading screens or the game, then the pause overlay
     * and the footer labels.
     */
    public void paint(Graphics graphics) {
        graphics.setClip(0, 0, W, H);
        graphics.setColor(palette[1]);
        if (suspended && state != 3) {
            graphics.setColor(0);
            graphics.setClip(0, 0, W, H);
            graphics.fillRect(0, 0, W, H);
            if (popup != null) {
                popup.paint(graphics);
            }
            return;
        }
        // The game paints in state 32 and also in state 13 when the pause menu was opened from a
        // game.
        if (state != 32 && (state != 13 || lastState != 32)) {
            if (state != 1 && state != 34) {
                if (state == 2) {
                    if (prevState == 7) {
                        drawHeader(graphics, getText(34), false);
                    } else {
                        drawHeader(graphics, "", false);
                    }
                    drawList(graphics);
                } else if (state == 3) {
                    graphics.setClip(0, 0, W, H);
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, W, H);
                    if (backgroundImage != null) {
                        graphics.drawImage(backgroundImage, W - backgroundImage.getWidth() >> 1,
                                H - backgroundImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (state == 6) {
                    drawHeader(graphics, "", true);
                    drawList(graphics);
                } else if (state == 11) {
                    drawList(graphics);
                    drawHeader(graphics, "", false);
                } else if (state == 9) {
                    byte rowH = fontBHeight;
                    int top = topY >> 1;
                    int labelY;
                    // Same fit test as drawHeader: with room the banner shows and the game name
                    // sits under it, otherwise the title shows and the name sits below the header.
                    if (bannerImages[rankingTable].getHeight() + top + fontAHeight + fontBHeight
                            + 5 * (rowH + (rowH >> 1)) + footerHeight <= H) {
                        drawHeader(graphics, "", false);
                        labelY = bannerImages[rankingTable].getHeight() + topY;
                    } else {
                        drawHeader(graphics, getText(115), false);
                        labelY = topY + footerHeight;
                    }
                    String entryName = getText(116 + rankingTable);
                    drawText(graphics, entryName, W - sideWidth - textWidthStyle(entryName, 0, 24) >> 1, labelY, 0, 24, 0,
                            0);
                    // Arrows at both sides mark the taps and keys that switch tables.
                    drawText(graphics, "<", margin, labelY, 0, 22, 0, 0);
                    drawText(graphics, ">", W - margin - textWidth(">", 0, false) - sideWidth, labelY, 0, 22, 0, 0);
                    drawRankings(graphics, labelY + (fontBHeight << 1));
                } else if (state != 8 && state != 36 && state != 37 && state != 38 && state != 39 && state != 35
                        && state != 40) {
                    if (state == 10) {
                        drawHeader(graphics, getText(15), false);
                        drawList(graphics);
                    } else if (state == 42) {
                        drawHeader(graphics, getText(21), false);
                        scrollText.paint(graphics);
                    } else if (state == 31) {
                        graphics.setClip(0, 0, W, H);
                        graphics.setColor(palette[1]);
                        graphics.fillRect(0, 0, W, H);
                        if (backgroundImage != null) {
                            graphics.drawImage(backgroundImage, W - backgroundImage.getWidth() >> 1,
                                    scrollText.getLabelPosition(true) - backgroundImage.getHeight() >> 1,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                        scrollText.paint(graphics);
                        if (!demoMode && hasExternalLink()) {
                            drawText(graphics, getVersionLabel(), 2, H - fontAHeight - 2, 0, 22, 0, 0);
                            drawText(graphics, getText(4), W - textWidthStyle(getText(4), 0, 22) - 2, H - fontAHeight - 2, 0,
                                    22, 0, 0);
                        }
                    } else if (state == 30) {
                        drawHeader(graphics, "", false);
                        drawList(graphics);
                        scrollText.paint(graphics);
                    } else if (state == 7) {
                        drawHeader(graphics, getText(10), false);
                        drawList(graphics);
                    }
                } else {
                    pageTitle = getText(16);
                    if (state == 35) {
                        pageTitle = getText(124);
                    } else if (state == 39) {
                        pageTitle = getText(38);
                    } else if (state == 36) {
                        pageTitle = getText(39);
                    } else if (state == 37) {
                        pageTitle = getText(40);
                    } else if (state == 38) {
                        pageTitle = getText(120);
                    } else if (state == 40) {
                        pageTitle = getText(132);
                    }
                    drawHeader(graphics, pageTitle, false);
                    if (state != 8) {
                        listPanel.paint(graphics);
                    } else {
                        scrollText.paint(graphics);
                    }
                }
            } else {
                int inset = 0;
                if (state == 1) {
                    // Boot screen with progress bar.
                    int progressSteps = 12;
                    graphics.setColor(16316664);
                    graphics.fillRect(0, 0, W, H);
                    int titleY = H - titleImage.getHeight() - (H >> 3) >> 1;
                    graphics.drawImage(titleImage, W - titleImage.getWidth() >> 1, titleY, Graphics.TOP | Graphics.LEFT);
                    int barY = H - 10;
                    int progress = loadStep + 1;
                    if (progress > progressSteps) {
                        progress = progressSteps;
                    }
                    graphics.setClip(0, barY, W, H);
                    graphics.setColor(1732591);
                    graphics.fillRect(inset, barY + 2, (W - (inset << 1)) * progress / progressSteps, 6);
                } else {
                    // Game loading screen with a tip.
                    int barY = H - footerHeight;
                    // The game loading bar counts 7 steps while loading runs to step 9, so it
                    // stays full for the last frames.
                    int progressSteps = 7;
                    drawHeader(graphics, "", true);
                    graphics.setClip(0, 0, W, H);
                    int frameY = topY + (fontAHeight << 1);
                    if (logoImage != null) {
                        graphics.drawImage(logoImage, W - logoImage.getWidth() >> 1, (headerY >> 2) + (headerY >> 1),
                                Graphics.TOP | Graphics.LEFT);
                    }
                    int frameH = H - frameY - (fontAHeight << 2) - footerHeight;
                    drawFrame(graphics, margin >> 1, frameY, W - margin, frameH);
                    // Tip title lines are centered slightly left of middle inside the frame, one
                    // font-B row plus a quarter font-A row apart.
                    for (int k = 0; k < wrappedLines.length; k++) {
                        int lineW = textWidthStyle(wrappedLines[k], 0, 6);
                        drawText(graphics, wrappedLines[k], (W - lineW >> 1) - (lineW >> 4),
                                frameY + fontBHeight + fontAHeight + k * (fontBHeight + (fontAHeight >> 2)), 1, 6, 0, 0);
                    }
                    String msg = new StringBuffer().append(getText(37)).append("...").toString();
                    int progress = loadStep + 1;
                    if (progress > progressSteps) {
                        progress = progressSteps;
                    }
                    graphics.setClip(0, barY - 1, W, H);
                    graphics.setColor(palette[2]);
                    graphics.fillRect(0, barY, W, footerHeight);
                    graphics.setColor(1732591);
                    graphics.fillRect(inset, barY, (W - (inset << 1)) * progress / progressSteps, footerHeight);
                    graphics.setColor(palette[1]);
                    graphics.drawLine(0, barY - 1, W, barY - 1);
                    drawText(graphics, msg, W - textWidthStyle(msg, 0, 24) >> 1, barY + (H - barY - fontAHeight >> 1) + 1, 1,
                            24, 0, 0);
                    scrollText.paint(graphics);
                }
            }
        } else if (!hideScreen && screen != null) {
            if (variant == 2) {
                screen.paint(graphics);
            } else if (variant == 0) {
                screen.paint(graphics);
            } else if (variant == 1) {
                screen.paint(graphics);
            }
        }
        if (state == 13) {
            drawHeader(graphics, getText(6), false);
            drawList(graphics);
        }
        if (hasText) {
            if (footerOn) {
                graphics.setClip(0, 0, W, H);
                drawGradient(graphics, H - footerHeight, footerHeight, palette[4], palette[5], true);
                graphics.setColor(palette[1]);
                graphics.fillRect(0, H - footerHeight - 1, W, 1);
            }
            int style = 24;
            // Footer text is centered vertically in the button height when the button image
            // exists, else in the footer height.
            int textY = H - footerHeight + (footerHeight - fontAHeight >> 1);
            if (buttonImage != null) {
                textY = H - buttonImage.getHeight() + (buttonImage.getHeight() - fontAHeight >> 1);
            }
            int x = 4;
            if (centerText == "") {
                if (leftText != "" && buttonImage != null) {
                    graphics.setClip(0, 0, W, H);
                    int buttonY = H - buttonImage.getHeight() - 1;
                    graphics.drawImage(buttonImage, x, buttonY, Graphics.TOP | Graphics.LEFT);
                    x += buttonImage.getWidth();
                }
                drawText(graphics, leftText, x, textY, 0, style, 0, 0);
                if (rightText != "" && buttonImage != null) {
                    graphics.setClip(0, 0, W, H);
                    x = 4 + buttonImage.getWidth();
                    int buttonY = H - buttonImage.getHeight() - 1;
                    graphics.drawImage(buttonImage, W - x, buttonY, Graphics.TOP | Graphics.LEFT);
                }
                // Right label uses align 2 with availW = W - width, so it starts at W - width - x;
                // W 240, button 30 and width 50 give x 156.
                drawText(graphics, rightText, -x, textY, 0, style, 2, W - textWidthStyle(rightText, 0, style));
            } else if (blinkCenter && (frameCounter & 7) > 3 || !blinkCenter) {
                drawText(graphics, centerText, W - textWidthStyle(centerText, 0, style) >> 1, textY, 0, style, 0, 0);
            }
        }
    }

    public void setBackState(int st) {
        timer = st;
    }

    public int getTimer() {
        return timer;
    }

    /**
     * Stores a list's layout for updateList and drawList: row pitch, visible window, centered top,
     * item x positions and highlight width. Must be called after optionValues is filled for the
     * rows.
     */
    public void setupList(int x, int y, int width, int height, String[] text, int pad, int spacing, int style,
            int selectedStyle, int align, int selected, int extraWidth, Image rowBarImage, Image selectedBarImage,
            boolean tiledBar, boolean animate) {
        if (style == 22) {
            style = 8;
        } else if (style == 24) {
            style = 12;
        } else if (style == 6) {
            style = 0;
        } else if (style == 8) {
            style = 4;
        }
        listX = x;
        listY = y;
        listW = width;
        listH = height;
        listSpacing = spacing;
        listStyle = style;
        this.selectedStyle = selectedStyle;
        listPad = pad;
        listItems = text;
        listAlign = align;
        itemX = null;
        itemW = null;
        listDropIn = animate;
        unusedLen = 0;
        this.rowBarImage = rowBarImage;
        this.selectedBarImage = selectedBarImage;
        this.tiledBar = tiledBar;
        // listInset is the list font height, and rowPitch is that plus pad unless a bar image sets
        // the height.
        listInset = style < 8 ? fontBHeight : fontAHeight;
        rowPitch = listInset + listPad;
        if (this.rowBarImage != null) {
            iconX = listX + (listW - this.rowBarImage.getWidth() >> 1);
            barTextOffsetY = this.rowBarImage.getHeight() - (listStyle > 4 ? fontAHeight : fontBHeight) >> 1;
            rowPitch = this.rowBarImage.getHeight() + listPad;
            if (this.tiledBar) {
                iconW = listW / 3;
                iconX = listX;
            }
        } else if (this.selectedBarImage != null) {
            iconX = listX + (listW - this.selectedBarImage.getWidth() >> 1);
            barTextOffsetY = this.selectedBarImage.getHeight() - (listStyle > 4 ? fontAHeight : fontBHeight) >> 1;
            rowPitch = this.selectedBarImage.getHeight() + listPad;
            if (this.tiledBar) {
                iconW = listW / 3;
                iconX = listX;
            }
        }
        // On the selector the pitch spreads the rows over the list height, one banner each.
        if (state == 11) {
            rowPitch = listH / listItems.length + 2;
            listW = W;
        }
        itemOffsets = new int[listItems.length];
        for (int i = 0; i < itemOffsets.length; i++) {
            // Items start below and slide in.
            if (listDropIn) {
                // Row i starts H - listY + 20i below its place, so later rows arrive later.
                itemOffsets[i] = H - listY + 20 * i;
            } else {
                itemOffsets[i] = 0;
            }
        }
        overflowPx = textWidth("W", listSpacing, listStyle <= 4) + extraWidth;
        scrollDir = scrollSpeed;
        scrollPx = 0;
        listScrollTicks = 0;
        selectedRow = selected;
        visibleRows = 0;
        firstRow = 0;
        itemX = new int[listItems.length];
        itemW = new int[listItems.length];
        // Example: listH 200, inset 12 and pitch 20 give (200 - 24) / 20 = 8 rows; with 9 items
        // all 9 show, since a window one short is widened.
        visibleRows = listH - (listInset << 1);
        visibleRows /= rowPitch;
        visibleRows = visibleRows >= listItems.length ? listItems.length : visibleRows;
        if (visibleRows + 1 == listItems.length) {
            visibleRows = listItems.length;
        }
        // Centers the visible block: listY + (listH - visibleRows × rowPitch + pad) / 2.
        listTop = listY + (listH - visibleRows * rowPitch + listPad >> 1);
        for (int i = 0; i < listItems.length; i++) {
            String lineStr = listItems[i];
            int ellipsisW = textWidth("...", listSpacing, listStyle <= 4);
            itemW[i] = textWidth(lineStr, listSpacing, style < 8);
            // Items too wide for the list are placed as if cut and ended with "..."; drawList cuts
            // or scrolls them the same way.
            if (itemW[i] >= listW) {
                lineStr = new StringBuffer().append(clipText(lineStr, 0, listSpacing, listStyle, listW - ellipsisW))
                        .append("...").toString();
            }
            if (listAlign == 1) {
                itemX[i] = listX + (listW - textWidth(lineStr, listSpacing, style < 8) >> 1);
            } else if (listAlign == 2) {
                itemX[i] = listX + listW - textWidth(lineStr, listSpacing, style < 8);
            } else {
                itemX[i] = listX;
            }
        }
        if (selectedRow >= listItems.length) {
            selectedRow = 0;
        }
        // A preselected row below the window scrolls it, clamped so the window ends at the last
        // row.
        if (selectedRow >= visibleRows) {
            firstRow = selectedRow;
            if (firstRow + visibleRows >= listItems.length) {
                firstRow = listItems.length - visibleRows;
            }
        }
        // The highlight is the widest item plus two insets, clamped between half the list width
        // and the smaller of listW and W - 10.
        boxWidth = 0;
        for (int i = 0; i < itemW.length; i++) {
            if (itemW[i] > boxWidth) {
                boxWidth = itemW[i];
            }
        }
        boxWidth += listInset * 2;
        if (boxWidth < listW >> 1) {
            boxWidth = listW >> 1;
        }
        if (boxWidth > listW) {
            boxWidth = listW;
        }
        if (boxWidth > W - 10) {
            boxWidth = W - 10;
        }
    }

    /**
     * Replaces one row's text in place and recomputes its width and x; the highlight only grows.
     * Key must be below the row count.
     */
    public void setListItem(int key, String text) {
        if (key > listItems.length) {
            return;
        }
        listItems[key] = text;
        int ellipsisW = textWidthStyle("...", listSpacing, listStyle);
        itemW[key] = textWidthStyle(text, listSpacing, listStyle);
        if (itemW[key] >= listW) {
            text = new StringBuffer().append(clipText(text, 0, listSpacing, listStyle, listW - ellipsisW)).append("...")
                    .toString();
        }
        if (listAlign == 1) {
            itemX[key] = listX + (listW - textWidthStyle(text, listSpacing, listStyle) >> 1);
        } else if (listAlign == 2) {
            itemX[key] = listX + listW - textWidthStyle(text, listSpacing, listStyle);
        } else {
            itemX[key] = listX;
        }
        if (itemW[key] > boxWidth) {
            boxWidth = itemW[key];
            boxWidth += listInset * 2;
            if (boxWidth < listW >> 1) {
                boxWidth = listW >> 1;
            }
            if (boxWidth > listW) {
                boxWidth = listW;
            }
            if (boxWidth > W - 10) {
                boxWidth = W - 10;
            }
        }
    }

    public void updateList() {
        // While the pointer is held, the row under it becomes selected.
        if (pointerDown) {
            for (int i = 0; i < visibleRows; i++) {
                if (pointerY >= listTop + i * rowPitch - (listPad >> 1)
                        && pointerY <= listTop + (i + 1) * rowPitch - (listPad >> 1)) {
                    selectedRow = i + firstRow;
                }
            }
        }
        // When the list scrolls, a tap within three font-B rows above it moves up, and one near
        // its bottom edge moves down.
        if (tapped && visibleRows < listItems.length) {
            if (pointerY < listTop && pointerY > listTop - (fontBHeight << 1) - fontBHeight) {
                upTapped = true;
                tapped = false;
            }
            if (pointerY > listTop + visibleRows * rowPitch - fontBHeight
                    && pointerY < listTop + visibleRows * rowPitch + fontBHeight + fontBHeight) {
                downTapped = true;
                tapped = false;
            }
        }
        // A tap inside the rows confirms the selection, as the select key would.
        if (tapped && pointerX > listX && pointerX < listX + listW && pointerY > listTop
                && pointerY < listTop + visibleRows * rowPitch) {
            selectPressed = true;
            tapped = false;
        }
        // Up and down move one row, scroll the window to keep it visible, clamp at both ends and
        // restart the marquee.
        if (!upPressed && !upTapped) {
            if (downPressed || downTapped) {
                downPressed = false;
                downTapped = false;
                selectedRow++;
                listScrollTicks = 0;
                scrollPx = 0;
                scrollDir = scrollSpeed;
                if (selectedRow - firstRow >= visibleRows) {
                    firstRow++;
                }
                if (selectedRow >= listItems.length) {
                    selectedRow = listItems.length - 1;
                    firstRow = listItems.length - visibleRows;
                }
                if (selectedRow >= firstRow + visibleRows) {
                    selectedRow = firstRow + visibleRows - 1;
                }
            }
        } else {
            upPressed = false;
            upTapped = false;
            selectedRow--;
            listScrollTicks = 0;
            scrollPx = 0;
            scrollDir = scrollSpeed;
            if (selectedRow < firstRow) {
                firstRow--;
            }
            if (selectedRow < 0) {
                selectedRow = 0;
                firstRow = 0;
            }
            if (selectedRow < firstRow) {
                selectedRow = firstRow;
            }
        }
        // Slide-in animation.
        for (int i = 0; i < itemOffsets.length; i++) {
            if (itemOffsets[i] > H / 20) {
                itemOffsets[i] -= H / 20;
            } else if (itemOffsets[i] > 2) {
                itemOffsets[i] = itemOffsets[i] / 2;
            } else if (itemOffsets[i] > 0) {
                itemOffsets[i]--;
            }
        }
        // The marquee runs only for the selected row wider than the list, reversing at the far end
        // (plus overflowPx) and at 0.
        if (itemW[selectedRow] > listW && listScrollTicks++ > scrollDelay) {
            scrollPx -= scrollDir;
            if (scrollDir > 0 && scrollPx < -(itemW[selectedRow] - listW + overflowPx) || scrollDir < 0 && scrollPx > 0) {
                scrollDir = -scrollDir;
                listScrollTicks = 0;
            }
        }
    }

    /**
     * Draws the visible rows with highlights, scrolled or shortened labels and scroll arrows; on
     * the selector it also draws the backdrop, logo and banners.
     */
    public void drawList(Graphics graphics) {
        if (state == 11) {
            drawBackdrop(graphics);
            if (logoImage != null) {
                int dTop = H - footerHeight;
                if (logoImage != null) {
                    dTop -= (logoImage.getHeight() >> 1) - (logoImage.getHeight() >> 5);
                }
                int rowStep = (dTop - gameCount * bannerImages[0].getHeight() - gameCount * 4) / (gameCount + 2);
                // The selector shows the logo clipped to its upper part, placed with the same
                // rowStep formula as setState.
                graphics.setClip(margin << 2, rowStep - (rowStep >> 2), W >> 1,
                        (logoImage.getHeight() >> 1) - (logoImage.getHeight() >> 5));
                graphics.drawImage(logoImage, (W - sideWidth - logoImage.getWidth() >> 1) + (logoImage.getWidth() >> 2),
                        rowStep - (rowStep >> 2), Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, W, H);
            }
        }
        for (int m = 0; m < visibleRows; m++) {
            int i = firstRow + m;
            int itemY = listTop + m * rowPitch;
            String label = listItems[i];
            int clipX = 0;
            // A wide selected row shows the marquee slice placed by firstVisibleX; other wide rows
            // are cut and end with "...".
            if (itemW[i] > listW) {
                if (i == selectedRow) {
                    clipX = firstVisibleX(label, scrollPx, listSpacing, listStyle, listW - overflowPx);
                    label = clipText(listItems[i], scrollPx, listSpacing, listStyle, listW - overflowPx);
                } else {
                    label = new StringBuffer()
                            .append(clipText(label, 0, listSpacing, listStyle,
                                    listW - textWidth("...", listSpacing, listStyle <= 4)))
                            .append("...").toString();
                }
            }
            // The pause menu always highlights the selected row; other lists do so only once the
            // row has slid in, and only then switch its text to the selected style.
            if (i == selectedRow) {
                if (state == 13) {
                    drawListHighlight(graphics, 0, itemY, selectedBarImage);
                    itemY += barTextOffsetY;
                } else if (state == 11) {
                    graphics.setClip(0, 0, W, H);
                    // On the selector the selected banner's border alternates between palette
                    // entries 8 and 0 by frameCounter bits.
                    if ((frameCounter & 0x15) < 8) {
                        graphics.setColor(palette[8]);
                    } else {
                        graphics.setColor(palette[0]);
                    }
                    graphics.fillRect((W - bannerImages[i].getWidth() >> 1) - 2, itemY - 2,
                            bannerImages[i].getWidth() + 4, bannerImages[i].getHeight() + 4);
                    graphics.drawImage(bannerImages[i], W - bannerImages[i].getWidth() >> 1, itemY,
                            Graphics.TOP | Graphics.LEFT);
                } else if (itemOffsets[i] <= 1) {
                    drawListHighlight(graphics, 0, itemY, selectedBarImage);
                    itemY += barTextOffsetY;
                }
                if (state != 11) {
                    if (state == 13) {
                        drawText(graphics, label, itemX[i] + clipX, itemY, listSpacing, selectedStyle, 0, 0);
                    } else {
                        drawText(graphics, label, itemX[i] + clipX, itemY + itemOffsets[i], listSpacing,
                                itemOffsets[i] <= 1 ? selectedStyle : listStyle, 0, 0);
                    }
                }
            } else {
                if (state == 11) {
                    graphics.setClip(0, 0, W, H);
                    graphics.setColor(palette[0]);
                    graphics.fillRect((W - bannerImages[i].getWidth() >> 1) - 2, itemY - 2,
                            bannerImages[i].getWidth() + 4, bannerImages[i].getHeight() + 4);
                    graphics.drawImage(bannerImages[i], W - bannerImages[i].getWidth() >> 1, itemY,
                            Graphics.TOP | Graphics.LEFT);
                }
                drawListHighlight(graphics, iconX, itemY, rowBarImage);
                int textY = itemY + barTextOffsetY;
                if (state != 11) {
                    if (state == 13) {
                        drawText(graphics, label, itemX[i] + clipX, textY, listSpacing, listStyle, 0, 0);
                    } else {
                        drawText(graphics, label, itemX[i] + clipX, textY + itemOffsets[i], listSpacing, listStyle, 0, 0);
                    }
                }
            }
        }
        // Blinking arrows when the list scrolls.
        if (firstRow > 0 && (frameCounter & 7) > 3) {
            drawText(graphics, "{", listX + (listW - textWidth("{", listSpacing, listStyle <= 4) >> 1),
                    listTop - listInset - (listPad >> 1), 0, listStyle, 0, 0);
        }
        // The down arrow waits until the last row has slid in.
        if (firstRow + visibleRows < listItems.length && (frameCounter & 7) > 3 && itemOffsets[itemOffsets.length - 1] < 2) {
            drawText(graphics, "}", listX + (listW - textWidth("{", listSpacing, listStyle <= 4) >> 1),
                    listTop + visibleRows * rowPitch, 0, listStyle, 0, 0);
        }
    }

    /**
     * Draws a bar of boxWidth centered on the list, clipped to the bar image height; a null image
     * draws nothing.
     */
    private void drawListHighlight(Graphics graphics, int x, int y, Image bg) {
        if (bg == null) {
            return;
        }
        iconW = bg.getWidth();
        int left = listX + (listW - boxWidth >> 1);
        int w = boxWidth;
        // The tiled bar is the left cap, then bg tiles, and once less than 1.5 tiles remain, one
        // last tile and the right cap flush with the right edge.
        if (tiledBar) {
            // Left cap, tiled middle, right cap.
            graphics.setClip(left, y, w, bg.getHeight());
            int k = 0;
            while (k < w) {
                if (k == 0) {
                    graphics.drawImage(panelLeft, left + k, y, Graphics.TOP | Graphics.LEFT);
                    k += panelLeft.getWidth();
                    continue;
                }
                if (k + iconW + (iconW >> 1) >= w) {
                    graphics.drawImage(bg, left + w - panelRight.getWidth() - iconW, y, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(panelRight, left + w - panelRight.getWidth(), y, Graphics.TOP | Graphics.LEFT);
                    k += panelRight.getWidth();
                    continue;
                }
                graphics.drawImage(bg, left + k, y, Graphics.TOP | Graphics.LEFT);
                k += iconW;
            }
        } else {
            graphics.setClip(left, y, w, bg.getHeight());
            graphics.drawImage(bg, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Scans all 16 option slots, including ones left from earlier lists, and falls back to row 0.
     */
    public void selectOption(int selectValue) {
        for (int k = 0; k < optionValues.length; k++) {
            if (optionValues[k] == selectValue) {
                selectedIndex = k;
                return;
            }
        }
        selectedIndex = 0;
    }

    // strings holds pairs of value and format; the cursor starts on the first editable format char.
    private void setupSelector(String[] strings, int style, int gap, int mode, boolean showCursor, boolean allowWrap,
            boolean unusedFlag) {
        if (style == 22) {
            style = 8;
        } else if (style == 24) {
            style = 12;
        } else if (style == 6) {
            style = 0;
        } else if (style == 8) {
            style = 4;
        }
        this.fieldStyle = style;
        this.fieldGap = gap;
        this.fieldMode = mode;
        this.allowWrap = allowWrap;
        if (style <= 4) {
            fieldUsesFontB = true;
        } else {
            fieldUsesFontB = false;
        }
        this.showCursor = showCursor;
        fieldBuffers = new StringBuffer[strings.length];
        // One cursor per value and format pair; an odd number of strings leaves the last without a
        // cursor.
        cursorPos = new int[strings.length >> 1];
        int i = 0;
        while (i < strings.length) {
            fieldBuffers[i] = new StringBuffer(strings[i]);
            int field = i >> 1;
            cursorPos[field] = 0;
            StringBuffer buffer = fieldBuffers[i];
            int pos = cursorPos[field];
            // Each string is scanned from index 1 for a format character, and a match in the
            // format string overrides one from the value string, so index 0 is the cursor only
            // when nothing matches.
            while (true) {
                pos++;
                if (pos < buffer.length()) {
                    char ch = buffer.charAt(pos);
                    for (int j = 0; j < fieldChars.length(); j++) {
                        if (ch == fieldChars.charAt(j)) {
                            cursorPos[field] = pos;
                            pos = buffer.length();
                            break;
                        }
                    }
                    if (pos < buffer.length()) {
                        continue;
                    }
                }
                i++;
                break;
            }
        }
    }

    // type: 'd' digit, 'c' letter, 'l' letter or digit; '_' is the blank value.
    private char stepChar(char type, char ch, boolean up, boolean allowBlank) {
        // Letter-or-digit slots cycle A to Z then 0 to 9. Example: up from 'Z' gives '0', and up
        // from '9' gives '_' when blanks are allowed, else 'A'.
        if (up) {
            if (type == 'd') {
                if (ch == '_') {
                    ch = '0';
                } else {
                    ch++;
                    if (ch > '9') {
                        // When allowBlank is set, stepping past the end of the range goes to
                        // '_' (blank) instead of wrapping around.
                        if (!allowBlank) {
                            ch = '0';
                        } else {
                            ch = '_';
                        }
                    }
                }
            } else if (type == 'c') {
                if (ch == '_') {
                    ch = 'A';
                } else {
                    ch++;
                    if (ch > 'Z') {
                        if (!allowBlank) {
                            ch = 'A';
                        } else {
                            ch = '_';
                        }
                    }
                }
            } else if (type == 'l') {
                if (ch == '_') {
                    ch = 'A';
                } else if (ch >= 'A' && ch <= 'Z') {
                    ch++;
                    if (ch > 'Z') {
                        ch = '0';
                    }
                } else {
                    ch++;
                    if (ch > '9') {
                        if (!allowBlank) {
                            ch = 'A';
                        } else {
                            ch = '_';
                        }
                    }
                }
            }
        } else if (type == 'd') {
            if (ch == '_') {
                ch = '9';
            } else {
                ch--;
                if (ch < '0') {
                    if (!allowBlank) {
                        ch = '9';
                    } else {
                        ch = '_';
                    }
                }
            }
        } else if (type == 'c') {
            if (ch == '_') {
                ch = 'Z';
            } else {
                ch--;
                if (ch < 'A') {
                    if (!allowBlank) {
                        ch = 'Z';
                    } else {
                        ch = '_';
                    }
                }
            }
        } else if (type == 'l') {
            if (ch == '_') {
                ch = '9';
            } else if (ch >= 'A' && ch <= 'Z') {
                ch--;
                if (ch < 'A') {
                    if (!allowBlank) {
                        ch = '9';
                    } else {
                        ch = '_';
                    }
                }
            } else {
                ch--;
                if (ch < '0') {
                    ch = 'Z';
                }
            }
        }
        return ch;
    }

    /**
     * Applies one frame of key input to field i and reports whether the value meets fieldMode.
     */
    private boolean updateCursor(int i) {
        StringBuffer format = fieldBuffers[(i << 1) + 1];
        StringBuffer value = fieldBuffers[i << 1];
        int cursor = cursorPos[i];
        boolean blankAllowed = true;
        // With allowWrap, blankAllowed is true only if the next editable slot after the cursor is still
        // blank. This lets the current character step to blank only at the end of what has been
        // typed.
        if (allowWrap) {
            for (int j = cursor + 1; j < format.length(); j++) {
                char ch = format.charAt(j);
                for (int k = 0; k < fieldChars.length(); k++) {
                    if (ch == fieldChars.charAt(k)) {
                        if (value.charAt(j) == '_') {
                            blankAllowed = true;
                        } else {
                            blankAllowed = false;
                        }
                        j = format.length();
                        break;
                    }
                }
            }
        }
        if (upPressed || downPressed) {
            char letter;
            if (downPressed) {
                letter = stepChar(format.charAt(cursor), value.charAt(cursor), false, blankAllowed);
            } else {
                letter = stepChar(format.charAt(cursor), value.charAt(cursor), true, blankAllowed);
            }
            value.setCharAt(cursor, letter);
            downPressed = false;
            upPressed = false;
        }
        // Left moves to the previous editable slot and stays put when none exists.
        if (leftPressed) {
            leftPressed = false;
            int counter = cursorPos[i];
            while (--counter >= 0) {
                char ch = format.charAt(counter);
                for (int k = 0; k < fieldChars.length(); k++) {
                    if (ch == fieldChars.charAt(k)) {
                        cursorPos[i] = counter;
                        counter = 0;
                        break;
                    }
                }
                if (counter <= 0) {
                    break;
                }
            }
        }
        // Right moves to the next editable slot, but with allowWrap only if the current slot is
        // filled, so entry proceeds left to right.
        if (rightPressed) {
            rightPressed = false;
            int counter = cursorPos[i];
            do {
                counter++;
                if (counter >= format.length()) {
                    break;
                }
                char ch = format.charAt(counter);
                for (int k = 0; k < fieldChars.length(); k++) {
                    if (ch == fieldChars.charAt(k)) {
                        if (!allowWrap || value.charAt(cursorPos[i]) != '_') {
                            cursorPos[i] = counter;
                        }
                        counter = format.length();
                        break;
                    }
                }
            } while (counter < format.length());
        }
        boolean valid = false;
        switch (fieldMode) {
            case -2:
                // At least one editable char filled.
                for (int j = 0; j < format.length(); j++) {
                    char ch = format.charAt(j);
                    for (int k = 0; k < fieldChars.length(); k++) {
                        if (ch == fieldChars.charAt(k) && value.charAt(j) != '_') {
                            valid = true;
                        }
                    }
                }
                break;
            case -1:
                // All editable chars filled.
                valid = true;
                for (int j = 0; j < format.length(); j++) {
                    char ch = format.charAt(j);
                    for (int k = 0; k < fieldChars.length(); k++) {
                        if (ch == fieldChars.charAt(k) && value.charAt(j) == '_') {
                            valid = false;
                        }
                    }
                }
                break;
            case 0:
                valid = true;
                break;
            default: {
                // The first fieldMode editable chars filled.
                int filled = 0;
                for (int j = 0; j < format.length(); j++) {
                    char ch = format.charAt(j);
                    for (int k = 0; k < fieldChars.length(); k++) {
                        if (ch == fieldChars.charAt(k)) {
                            if (value.charAt(j) == '_') {
                                return false;
                            }
                            filled++;
                            if (filled >= fieldMode) {
                                return true;
                            }
                            break;
                        }
                    }
                }
                break;
            }
        }
        return valid;
    }

    /**
     * Example: "AB_C" gives "AB_" with dropBlank false and "AB" with dropBlank true.
     */
    private String getFieldText(int field, boolean dropBlank) {
        String value = fieldBuffers[field << 1].toString();
        String text = "";
        boolean beforeBlank = true;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            // Text is collected up to the first '_'. With dropBlank set, that blank is dropped;
            // otherwise one blank is kept as the next-input marker, and collection stops after it.
            if (ch != '_' || beforeBlank) {
                if (!beforeBlank) {
                    return text;
                }
                if (ch == '_') {
                    if (dropBlank) {
                        return text;
                    }
                    beforeBlank = false;
                }
                text = new StringBuffer().append(text).append(ch).toString();
            }
        }
        return text;
    }

    /**
     * Draws a field character by character; the cursor character blinks and, with showArrows, gets
     * "{" above and "}" below.
     */
    private void drawField(Graphics graphics, int field, int x, int y, boolean showArrows, boolean dropBlank) {
        String str = getFieldText(field, dropBlank);
        int len = str.length();
        for (int i = 0; i < len; i++) {
            String ch = new StringBuffer().append("").append(str.charAt(i)).toString();
            int cWidth = textWidth(ch, fieldGap, fieldUsesFontB);
            // The cursor character is shown while (frameCounter & 7) < 4, 4 frames out of 8.
            if (!showCursor || i != cursorPos[field] || (frameCounter & 7) < 4) {
                drawText(graphics, ch, x, y, fieldGap, fieldStyle, 0, 0);
            }
            if (cursorPos[field] == i && showArrows) {
                String arrow = "{";
                int arrowX = x + (cWidth - textWidth(arrow, 0, fieldUsesFontB) >> 1);
                drawText(graphics, arrow, arrowX, y - fontBHeight - 1, 0, fieldStyle, 0, 0);
                drawText(graphics, "}", arrowX, y + fontBHeight + 1, 0, fieldStyle, 0, 0);
            }
            x += cWidth + fieldGap;
        }
    }

    /**
     * Integer.MIN_VALUE has no positive counterpart, so for it the negation overflows and stays
     * negative.
     */
    public int abs(int val) {
        if (val < 0) {
            return val * -1;
        }
        return val;
    }

    /**
     * Fills h pixels from y with 2-pixel strips blending start to end. Channels are held with 8
     * fraction bits, and h must be at least 2 because steps divide by h / 2.
     */
    public void drawGradient(Graphics graphics, int y, int h, int start, int end, boolean vertical) {
        int r = (start & 0xff0000) >> 8;
        int gr = start & 0xff00;
        int b = (start & 0xff) << 8;
        int eR = (end & 0xff0000) >> 8;
        int eG = end & 0xff00;
        int eB = (end & 0xff) << 8;
        int dR = eR - r;
        int dG = eG - gr;
        int dB = eB - b;
        int step = 2;
        // The total change is spread over h / 2 strips of 2 pixels. Example: red 0 to 255 over h
        // 20 adds 6528, about 25.5 levels, per strip.
        int half = h >> 1;
        int stepR = dR / half;
        int stepG = dG / half;
        int stepB = dB / half;
        int endPos = h + y;
        if (vertical) {
            for (; y < endPos; y += step) {
                graphics.setColor(r >> 8, gr >> 8, b >> 8);
                graphics.fillRect(0, y, W, step);
                r += stepR;
                gr += stepG;
                b += stepB;
            }
            // When h is even, the loop ends exactly at endPos and one more line is drawn there in
            // the final colour.
            if (y == endPos) {
                graphics.setColor(r >> 8, gr >> 8, b >> 8);
                graphics.fillRect(0, y, W, 1);
            }
        } else {
            // The horizontal variant uses y and h as x positions and widths, filling full-height
            // columns.
            for (; y < endPos; y += step) {
                graphics.setColor(r >> 8, gr >> 8, b >> 8);
                graphics.fillRect(y, 0, step, H);
                r += stepR;
                gr += stepG;
                b += stepB;
            }
            if (y == endPos) {
                graphics.setColor(r >> 8, gr >> 8, b >> 8);
                graphics.fillRect(y, 0, 1, H);
            }
        }
    }
}
