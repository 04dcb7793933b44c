/*
 * Shared screen logic for a game mode: a frame-driven state machine whose field, score, lives,
 * items and drawing come from subclasses through the abstract methods. update advances the current
 * state and paint draws it, both switching on the same state value, while setState does each
 * state's setup. The states cover normal play, an item selection screen paid for with coins, a
 * level summary with bonuses, a game-over panel with a coin-paid continue, and a six-character
 * name entry that stores and sends the score. Across states it runs a HUD with sliding corner
 * panels, six collectible letters whose full set pays a coin, a hit combo with a sliding door
 * stack, score popups, puffs, a centre message and one-time hint dialogs that freeze the state
 * machine while shown. init must run before update or paint because it allocates the slot and
 * popup arrays, and loadStageImages must then load the images the HUD and panels draw; release
 * drops them all again.
 */
import java.util.Date;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen {
    /**
     * Host object whose input flags, such as pointerDown, tapped, leftSoft and actionPressed, are
     * read and cleared here; it also supplies text, images, coins, preferences and the score
     * table.
     */
    protected Game2 game;
    private int viewOffset;
    /**
     * Current screen state; update and paint both switch on it. 0 runs input, letters, combo and
     * the extra-life check; 2 runs only input and HUD slides; 4 is item selection; 7 the level
     * summary; 8 game over or a continue offer; 9 a one-frame restart step; 10 input and letters
     * until a key opens 7; 12 name entry. States 3 and 13 only reach setState, which passes them
     * to onStateChanged.
     */
    private int state;
    private int fieldX;
    /**
     * Height of the top bar that holds score, letter cells and lives. init sets it to height/8 -
     * height/32, so a 320-pixel screen gets 40 - 10 = 30, and the play field starts below it.
     */
    private int topBarHeight;
    private int fieldWidth;
    /**
     * init sets it to height - topBarHeight, so topBarHeight + fieldHeight is the screen bottom,
     * the baseline for the bottom HUD panels.
     */
    private int fieldHeight;
    private int bottomMargin;
    private int sideMargin;
    /**
     * Copy of getItemTime() taken at the start of each update that a dialog does not hold. Above 0
     * it shows as a two-digit count at the bottom left and keeps the selection screen from
     * opening.
     */
    private int itemTime;
    /**
     * Index of the selected item in state 4, used into getPrices(), getSprites(), getFrames() and
     * the name and info text bases. It is set to -1 when the selection screen is left with the
     * right soft key.
     */
    private int cursor;
    /**
     * Written only by setState(4), so it reflects coins and usability at the moment the cursor
     * last moved.
     */
    private boolean canBuy;
    /**
     * Name of the selected item, wrapped to the panel width in font 6 and drawn centred by paint
     * in state 4.
     */
    private String[] titleLines;
    private String[] subtitleLines;
    private Image arrowLeft;
    private Image arrowRight;
    private Image hudPillImage;
    /**
     * Per-letter state: 0 empty, 1 resting in its HUD cell, 2 flying to the cell, 3 flying to the
     * pill corner, 4 blinking in the cell. updateSlots moves 2 to 1 on arrival, 4 to 3 after the
     * blink and 3 to 0 on arrival.
     */
    private int[] slotState;
    /**
     * Current drawing position of each flying letter, seeded by collectLetter from the pickup
     * point.
     */
    private int[] slotX;
    private int[] slotY;
    /**
     * Destination of each flying letter, written by setLetterState when a letter enters state 2 or
     * 3.
     */
    private int[] targetX;
    private int[] targetY;
    /**
     * Countdown before a full letter set pays out; -1 means idle. updateSlots sets it to 10 once
     * all six letters rest in their cells.
     */
    private int letterBonusTimer;
    /**
     * Puff slots created by initBubbles, free when life is 0 or less. They stay null until stage 1
     * is loaded.
     */
    private int[] bubbleX;
    private int[] bubbleY;
    private int[] bubbleLife;
    /**
     * Frames left in the combo window outside mode 0. New hits that arrive inside it keep adding
     * to hits, and when it runs out with no new hits the chain resets.
     */
    private int comboTimer;
    /**
     * Hits queued by addHit; the next updatePhase folds them into hits and decides there on
     * messages and score for the combo.
     */
    private int pendingHits;
    private int hits;
    /**
     * Horizontal shift of the door stack in pixels, animated by phases 1 and 2 of updatePhase and
     * added to the x position in drawDoorStack.
     */
    private int slideOffset;
    /**
     * Door animation phase: 0 idle, 1 slide out, 2 slide back with the door sprite, 3 blink.
     * setPhase stores 4 as 0 after switching the sprite.
     */
    private int phase;
    private int phaseTimer;
    private Image currentSprite;
    private Image baseSprite;
    private Image doorSprite;
    /**
     * Frames left for the centre message. advanceFrame decrements it every frame, and it is drawn
     * while above 0 in 7 of every 16 frames.
     */
    private int messageTimer;
    /**
     * Text id of the current message. Id 130 cannot be replaced by showMessage or showMessageText
     * until messageTimer falls below 0.
     */
    private int messageId;
    private String messageText;
    private Image pauseImage;
    /**
     * Six letter images loaded by stage 0, indexed the same way as slotState.
     */
    private Image[] letterImages;
    private Image hudCellImage;
    private Image floorTileA;
    private Image floorTileB;
    private Image hudLeftImage;
    private Image hudRightImage;
    private Image floorEdgeA;
    private Image floorEdgeB;
    private Image hudBorderImage;
    private Image okButton;
    private Image backButton;
    private Image closeButton;
    /**
     * Title lines of the dialog, wrapped by showDialog in font 6; null when no title was given.
     */
    private String[] topLines;
    private String[] bottomLines;
    private int boxWidth;
    private int boxHeight;
    /**
     * Growth of the dialog frame per fade step in fixed point, boxHeight * 1024 / 10. For a
     * 200-pixel box it is 20480, so at fade step 5 drawDialog draws a frame 20480 * 5 >> 10 = 100
     * pixels tall.
     */
    private int animRate;
    private int boxX;
    private int boxY;
    private int iconHeight;
    /**
     * Dialog content kind: 0 draws iconImage, and any other value is passed to drawField, which
     * paints the content area.
     */
    private int style;
    private String footerText;
    /**
     * Raised by each setFadeStep call and used by drawDialog to blink the footer prompt.
     */
    private int footerBlink;
    private int fadeStep;
    /**
     * Dialog state: 0 none, 1 opening then waiting for a key, 2 closing. While it is not 0, update
     * skips the screen state logic.
     */
    public int animState;
    /**
     * Dialog fade step, 0 to 10; it counts up while opening and down while closing.
     */
    private int animTimer;
    private Image iconImage;
    /**
     * Score popups in 16 slots, allocated by init; a popupLife below 0 marks a free slot.
     */
    private int[] popupX;
    private int[] popupY;
    private int[] popupLife;
    private int[] popupValue;
    private Image pillImage;
    private Image[] powerImages;
    private Image ballImage;
    private Image fireballImage;
    private Image doorImage;
    private Image fireDoorImage;
    private Image puffImage;
    /**
     * Frames since the last reveal step in state 7, capped at 10. It sets the spread of the
     * outline burst drawn around the newest pill.
     */
    private int flashTimer;
    /**
     * Frame counter for blinking and timers. setState resets it, and setLetterState(4) also resets
     * it to time the letter blink.
     */
    private int frame;
    private int waitTime;
    /**
     * True while state 8 offers a continue; setState(8) sets it only when at least one coin is
     * held.
     */
    private boolean continueOffer;
    /**
     * Countdown shown on the continue panel. It starts at 9 and drops once every 30 frames of
     * continueTick.
     */
    private int continueTimer;
    private int continueTick;
    /**
     * Lives lost during the level, read by the state 7 summary: 0 adds 3000, 1 adds 1500, 2 adds
     * 250, any other value adds nothing. setState(2) clears it and setState(9) sets it to 3.
     */
    public int livesLost;
    /**
     * Score the summary counts up to, bonuses included. setState(2) writes it into the score and
     * clears it.
     */
    public int targetScore;
    /**
     * Animated score on the summary panel, raised by 40 per frame toward targetScore.
     */
    public int displayScore;
    /**
     * fadeIn and fadeOut move fadeCounter between 0 and 10 for the state 7, 8 and 12 panels. While
     * either is set, the panel is drawn as an opening or closing frame, and key presses do not
     * start another fade.
     */
    private boolean fadeOut;
    private boolean fadeIn;
    private int fadeCounter;
    /**
     * Set when a continue is bought, so the end of name entry or of the fade-out restarts play
     * through state 9 instead of going to state 3 or 13.
     */
    private boolean retry;
    /**
     * True on a frame in which a dialog is shown; setFadeStep sets it and the next update that
     * runs state logic clears it. canPause refuses while it is set.
     */
    private boolean busy;
    /**
     * Number of panel rows revealed so far in states 7 and 8; revealTick adds one every 10 frames.
     */
    private int revealCount;
    private int revealTick;
    /**
     * Steps, 0 to 4, by which the bottom-left and bottom-right HUD panels are lowered; at 4 a
     * panel is moved down by its full height. advanceFrame steps them out or in according to the
     * four flags below.
     */
    private int leftSlide;
    private int rightSlide;
    private boolean leftSlideOut;
    private boolean leftSlideIn;
    private boolean rightSlideOut;
    private boolean rightSlideIn;
    /**
     * The six characters of the name being entered; a blank is stored as a space.
     */
    private char[] charBuf = new char[6];
    /**
     * Selected cell in name entry, kept within 0 to 5.
     */
    private int cursorPos;
    private int charTemp;
    // Characters selectable in the name entry; '@' stands for a blank.
    private static char[] ALPHABET = {'@', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O',
            'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.',
            ',', '/', 'a', '\u00c2', '\u00c7', '\u00cc', '\u00c9', 'e', '\u00cb', '\u00ce', 'i', '\u00d4', '\u00b3',
            'u', '\u00d9', '\u00c4', '\u00d6', '\u00c1', '\u00cd', '\u00d2', '\u00d3', '\u00da', '\u00dc', '\u00e2',
            'o', '\u00e6', 'n', '\u00a5', '\u00b9', '\u00ca', '\u00a3', '\u00d1', '\u008c', '\u008f', '\u00af', '-',
            '?'};
    /**
     * Height of the name entry panel. setState(12) computes it from the wrapped prompt, and it is
     * used both to draw the panel and to place its touch bands.
     */
    private int nameBoxHeight;
    private int textX;
    /**
     * Set when name entry is left with the right soft key; the entered name is then not stored.
     */
    private boolean nameSkipped;
    /**
     * Position returned by game.addScore for the saved name, -1 until a name is stored; read
     * through getRankIndex.
     */
    private int rank;
    /**
     * While set, the HUD item count blinks; countBlinkCycles counts the 8-frame blink cycles still
     * to show.
     */
    private boolean countBlink;
    private int countBlinkCycles;
    /**
     * Active count seen on the previous frame in state 0; -1 makes the next comparison differ.
     */
    private int lastActiveCount;
    /**
     * Number of complete letter sets gained this level. Each pays one coin at once and 100 points
     * in the summary.
     */
    private int letterSetCount;
    /**
     * Number of 10000-point thresholds already rewarded with a life; init seeds it from the
     * current score.
     */
    private int extraLifeBand;
    /**
     * Screen and font metrics copied from game by init.
     */
    private int height;
    private int width;
    private int spacing;
    private int margin;
    private int lineHeight;
    private int lineGap;

    /**
     * The puff arrays stay null until initBubbles, which loadStageImages runs for stage 1;
     * addPuff, updatePuffs and drawPuffs need that step first.
     */
    public GameScreen(Game2 game) {
        this.game = game;
        bubbleLife = null;
        bubbleX = null;
        bubbleY = null;
    }

    /**
     * Runs one game frame. A shown dialog takes the whole frame; otherwise the current state
     * handles input and timers and may change state through setState.
     */
    protected void update() {
        // While a hint dialog is opening, waiting or closing, only the HUD slide animation
        // advances, so the game behind it is frozen.
        if (updateTransition()) {
            advanceFrame();
            return;
        }
        // Both panels default to sliding back in on each frame; states that need them out set the
        // flags to false again before advanceFrame runs.
        frame++;
        busy = false;
        leftSlideIn = true;
        rightSlideIn = true;
        itemTime = getItemTime();

        switch (state) {
        case 0:
            if (game.pointerDown) {
                // Bottom-left soft key zone: the left quarter of the width and the bottom twelfth
                // of the height. On a 240 by 320 screen that is x below 60 and y above 294.
                if (game.pointerX < width >> 2 && game.pointerY > height - height / 12) {
                    game.tapped = false;
                    game.pointerDown = false;
                    game.leftSoft = true;
                } else if (game.pointerX > width - (width >> 2) && game.pointerY > height - height / 12) {
                    game.tapped = false;
                    game.pointerDown = false;
                    game.rightSoft = true;
                }
            }
            // The selection screen opens only while alive, with no countdown running (itemTime <=
            // 0), a level index above 0, and no active count. In mode 2 it also needs character 0.
            if (game.leftSoft && (getCharacter() == 0 || getMode() != 2)
                    && !busy && isAlive() && itemTime <= 0 && getLives() > 0 && getActiveCount() <= 0) {
                game.playSound();
                this.cursor = 0;
                if (game.wrapSkip) {
                    // Moves the cursor to the first slot that isFree accepts, wrapping at
                    // getSlotCount(); the 100-step cap ends the search when no slot qualifies.
                    for (int i = 0; i < 100 && !this.isFree(this.cursor); i++) {
                        this.cursor++;
                        if (this.cursor >= this.getSlotCount())
                            this.cursor = 0;
                    }
                }
                // setState(4) plays the sound again, computes canBuy and wraps the item text for
                // the cursor.
                setState(4);
                break;
            }
            // Order per frame in state 0: subclass input, then HUD slides and the message timer,
            // then flying letters, then door phase and combo scoring.
            handleInput();
            advanceFrame();

            updateSlots();
            updatePhase();

            // Each further 10000 points raises extraLifeBand once. Only one step is taken per
            // frame, so a jump over several thresholds is worked off on later frames. For example,
            // from threshold 1 a score of 25300 moves it to 2, and the next step comes at 30000.
            if (getCurrentScore() >= (extraLifeBand + 1) * 10000) {
                extraLifeBand++;
                setLives(getLives() + 1);
                showMessage(130);
                showHint(2);
            }

            // Any change in the active count, up or down, makes the HUD count blink for three
            // 8-frame cycles.
            if (lastActiveCount != getActiveCount()) {
            lastActiveCount = getActiveCount();
            countBlink = true;
                countBlinkCycles = 3;
            }
            break;
        // State 2 keeps only subclass input and the HUD slides running.
        case 2:
            handleInput();
            advanceFrame();
            break;
        case 4:
            // In state 4 a touch maps to the soft keys in the bottom corners and elsewhere to left
            // or right by screen half. The flag is cleared when handled, so the cursor moves once
            // per touch.
            if (!game.tapped && game.pointerDown) {
                game.tapped = game.pointerDown = false;
                if (game.pointerX < width >> 2 && game.pointerY > height - height / 12)
                    game.leftSoft = true;
                else if (game.pointerX > width - (width >> 2) && game.pointerY > height - height / 12)
                    game.rightSoft = true;
                else if (game.pointerX < width >> 1)
                    game.leftDown = game.leftHeld = true;
                else
                    game.rightDown = game.rightHeld = true;
            }
            advanceFrame();

            if ((game.leftDown || game.leftHeld)) {
                game.leftDown = game.leftHeld = false;
                // With wrapSkip the cursor skips slots that isFree rejects, for up to 100 steps;
                // without it, the cursor steps one slot and wraps. With 5 slots, cursor 0 moving
                // left becomes 4.
                if (game.wrapSkip) {
                    for (int i = 0; i < 100; i++) {
                        cursor--;
                        if (cursor < 0)
                            cursor = this.getSlotCount() - 1;
                        if (this.isFree(cursor))
                            break;
                    }
                } else {
                    cursor--;
                    if (cursor < 0)
                        cursor = this.getSlotCount() - 1;
                }
                // Re-entering state 4 recomputes canBuy and rewraps the name and info text for
                // the new cursor.
                setState(4);
                break;
            }
            if ((game.rightDown || game.rightHeld)) {
                game.rightDown = game.rightHeld = false;
                if (game.wrapSkip) {
                    for (int i = 0; i < 100; i++) {
                        cursor++;
                        if (cursor >= this.getSlotCount())
                            cursor = 0;
                        if (this.isFree(cursor))
                            break;
                    }
                } else {
                    cursor++;
                    if (cursor >= this.getSlotCount())
                        cursor = 0;
                }
                setState(4);
                break;
            }
            // A purchase needs canBuy, which means the item is usable and its price is
            // covered by the coins. Coins are deducted before useItem.
            if ((game.leftSoft || game.actionPressed) && canBuy) {
                game.leftSoft = game.actionPressed = false;

                // Coins are reduced by the price before useItem runs, so useItem sees the new
                // balance.
                game.setCoins(game.getCoins() - this.getPrices()[cursor]);
                useItem(cursor);

                game.setTitle(-1, -1, -1, false);
                // state is set directly, not through setState, so onStateChanged is not called and
                // frame keeps counting.
                state = 0;
                // lastActiveCount is synced here, so the purchase itself does not start the count blink in
                // state 0.
                lastActiveCount = this.getActiveCount();
                break;
            }
            if (game.rightSoft) {
                game.rightSoft = false;
                game.setTitle(-1, -1, -1, false);
                state = 0;
                // A cursor of -1 marks that no item is selected after leaving with the back key.
                cursor = -1;
                break;
            }
            break;
        case 7:
            // The summary keeps both HUD panels lowered.
            leftSlideIn = false;
            rightSlideIn = false;

            advanceFrame();

            // Every 10 frames one more summary row is revealed and flashTimer restarts, which
            // restarts the outline burst on a newly shown pill.
            if (revealTick < 10 && ++revealTick >= 10) {
                revealCount++;
                revealTick = 0;
                flashTimer = 0;
            }
            if (flashTimer < 10)
                flashTimer++;
            // fadeIn raises fadeCounter to 10 to open the panel. fadeOut lowers it, and when it
            // drops below 0 the summary ends in setState(2), which writes targetScore into the
            // score.
            if (fadeIn && ++fadeCounter > 10) {
                fadeCounter = 10;
                fadeIn = false;
            }
            if (fadeOut && --fadeCounter < 0) {
                fadeOut = false;
                setState(2);
            }

            // With 40-point steps the count can overshoot by up to 39 for one frame before it is
            // set to targetScore. A target of 13700 reaches 13720 after 343 frames and snaps back
            // on the next one.
            if (displayScore < targetScore)
                displayScore += 40;
            else
                displayScore = targetScore;
            if (!game.tapped && game.pointerDown) {
                game.tapped = game.pointerDown = false;
                game.actionPressed = true;
            }

            // Any key or touch starts the fade-out, and with it the end of the summary, even
            // before all rows are revealed.
            if (game.leftSoft || game.actionPressed || game.actionHeld || game.rightSoft) {
                game.leftSoft = game.actionPressed = game.actionHeld = game.rightSoft = false;
                if (!fadeIn && !fadeOut) {
                    fadeOut = true;
                }
            }
            break;
        case 8:
            // Panels stay lowered on the plain game-over panel but rise during a continue offer,
            // so the soft keys can be reached.
            if (!(continueOffer)) {
                leftSlideIn = false;
                rightSlideIn = false;
            }

            advanceFrame();

            if (revealTick < 10 && ++revealTick >= 10) {
                revealCount++;
                revealTick = 0;
            }
            if (fadeIn && ++fadeCounter > 10) {
                fadeCounter = 10;
                fadeIn = false;
            }
            if (fadeOut && --fadeCounter < 0) {
                fadeOut = false;
                // The continue panel has faded out. Unless a continue was bought, the plain
                // game-over panel fades in next; if one was bought, play restarts through name
                // entry or state 9.
                if (continueOffer) {
                    continueOffer = false;
                    fadeIn = true;
                    revealCount = 0;

                    leftSlideOut = true;
                    rightSlideOut = true;
                    leftSlideIn = false;
                    rightSlideIn = false;
                    leftSlide = 0;
                    rightSlide = 0;

                    if (retry) {
                        if (getMode() == 0) {
                            leftSlideOut = true;
                            leftSlideIn = false;
                            leftSlide = 0;
                        }
                        // After a continue, a score at or above game.getScoreAt(4,
                        // getMode()) goes to name entry first. Otherwise play restarts through
                        // state 9.
                        if ((game.getScoreAt(4, getMode()) <= getCurrentScore())) {
                            leftSlideIn = true;
                            rightSlideIn = true;
                            setState(12);
                        } else {
                            setState(9);
                        }
                    }
                } else {
                    // The plain game-over panel has faded out. A high enough score goes to name
                    // entry, any other score to state 3.
                    retry = false;

                    if ((game.getScoreAt(4, getMode()) <= getCurrentScore())) {
                        leftSlideIn = true;
                        rightSlideIn = true;
                        setState(12);
                    } else {
                        setState(3);
                    }
                }
            }

            // The countdown starts only once the title and timer rows are revealed. From 9 at 30
            // frames a step it runs out after 270 frames and fades out with retry false, as if the
            // continue were declined.
            if ((continueOffer) && revealCount > 1) {
                continueTick++;
                if (continueTick >= 30) {
                    continueTick = 0;
                    continueTimer--;
                    if (continueTimer <= 0) {
                        fadeOut = true;
                        revealCount = 0;
                        revealTick = 0;
                    }
                }
            }

            // During the offer only the soft-key corners respond to taps; on the plain panel any
            // touch acts as the action key.
            if (continueOffer) {
                if (game.tapped) {
                    if (game.pointerX < width >> 2 && game.pointerY > height - height / 12) {
                        game.tapped = false;
                        game.leftSoft = true;
                    } else if (game.pointerX > width - (width >> 2) && game.pointerY > height - height / 12) {
                        game.tapped = false;
                        game.rightSoft = true;
                    }
                }
            } else if (!game.tapped && game.pointerDown) {
                game.tapped = game.pointerDown = false;
                game.actionPressed = true;
            }

            // The left soft key and the action key both accept: on the offer they buy a continue,
            // and on the plain panel they close it.
            if (game.leftSoft || game.actionPressed || game.actionHeld) {
                game.leftSoft = game.actionPressed = game.actionHeld = false;
                if (!fadeIn && !fadeOut) {
                    // A continue costs one coin and calls setLives(1). The state change waits for
                    // the fade-out to end.
                    if (continueOffer) {
                        setLives(1);
                        game.setCoins(game.getCoins() - 1);
                        fadeOut = true;
                        retry = true;
                    } else {
                        fadeOut = true;
                        revealCount = 0;
                        revealTick = 0;
                    }
                }
                break;
            }
            // The right soft key declines the continue, or closes the plain panel, without
            // spending a coin.
            if (game.rightSoft) {
                game.rightSoft = false;
                if (!fadeIn && !fadeOut) {
                    fadeOut = true;
                }
            }
            break;
        case 9:
            // State 9 lasts one frame and only hands over to state 0. setState(9) has already
            // reset livesLost and the score bookkeeping.
            setState(0);
            break;
        case 10:

            leftSlideIn = false;
            rightSlideIn = false;

            handleInput();
            advanceFrame();
            updateSlots();

            if (!game.tapped && game.pointerDown) {
                game.tapped = game.pointerDown = false;
                game.actionPressed = game.actionHeld = true;
            }

            if (game.leftSoft || game.actionPressed || game.actionHeld || game.rightSoft) {
                game.leftSoft = game.actionPressed = game.actionHeld = game.rightSoft = false;
                setState(7);
                break;
            }

            break;
        case 12:
            advanceFrame();

            // Input is handled only once the panel is fully open. During a fade only the counter
            // runs, and the end of the fade-out stores or skips the name.
            if (fadeIn && ++fadeCounter > 10) {
                fadeCounter = 10;
                fadeIn = false;
            }
            if (fadeOut && --fadeCounter < 0) {
                fadeOut = false;
                // nameSkipped is set by down and means entry was skipped. No score is recorded in
                // that case.
                if (nameSkipped) {
                    if (retry) {
                        retry = false;
                        setState(9);
                    } else {
                        setState(3);
                    }
                } else {
                    // The name is cut to the span from the first to the last non-blank cell,
                    // keeping inner blanks. For cells " AB C " the span is 1 to 5 and the name is
                    // "AB C".
                    String name = "";
                    int last = 0;
                    int first = 0;
                    boolean activeGlyph = false;
                    for (int i = 0; i < 6; i++) {
                        if (' ' == charBuf[i])
                            continue;
                        last = i + 1;
                        if (!activeGlyph) {
                            first = i;
                        }
                        activeGlyph = true;
                    }
                    for (int i = first; i < last; i++) {
                        if (' ' == charBuf[i])
                            name += " ";
                        else
                            name += charBuf[i];
                    }

                    // last stays 0 when every cell is blank, so nothing is added to the score
                    // table or sent, but the state is still committed.
                    if (0 != last) {
                        rank = game.addScore(getCurrentScore(), name, getMode());
                        // The mode, the score as a number and as text, the name and the current
                        // date string go to buildAddUrl, and openConnection is called with the
                        // result.
                        HttpFetcher fetcher = new HttpFetcher(game);
                        fetcher.openConnection(fetcher.buildAddUrl(getMode(), getCurrentScore(), "" + getCurrentScore(),
                                name, new Date().toString()));
                    }

                    game.commitState();
                    if (retry) {
                        retry = false;
                        setState(9);
                    } else {
                        setState(13);
                    }
                }
            }
            if (!(fadeIn) && !(fadeOut)) {
                // Example: with a glyph width of 12 on a 240-wide portrait screen, arrowZoneWidth
                // is (240 - 72 >> 1) - 3 = 81, so a touch at x below 81 or above 159 counts as an
                // arrow.
                int glyphWidth = game.textWidthStyle("W", lineHeight, 0);
                // The arrow touch zones run from each screen edge to arrowZoneWidth. In landscape
                // they shrink by two glyph widths, as drawNameEntry does for the arrows.
                int arrowZoneWidth = (width - (glyphWidth * 6) >> 1) - (glyphWidth >> 2);
                if (game.W > game.H)
                    arrowZoneWidth -= (glyphWidth << 1);
                if (game.pointerDown) {
                    // nameBoxHeight is the height of the name panel. The panel is centred, so its
                    // bottom edge is at height / 2 + nameBoxHeight / 2, and all bands here are
                    // measured up from that edge.
                    if (game.pointerY > height >> 1 && game.pointerY < (height >> 1) + (nameBoxHeight >> 1) - lineHeight) {
                        // Touches in the arrow zones act as held left or right keys and move the
                        // cursor one cell this frame.
                        if (game.pointerX < arrowZoneWidth) {
                            game.pointerDown = false;
                            game.leftHeld = true;
                        }
                        if (game.pointerX > width - arrowZoneWidth) {
                            game.pointerDown = false;
                            game.rightHeld = true;
                        }
                    }
                    if (game.pointerX > arrowZoneWidth && game.pointerX < width - arrowZoneWidth) {
                        // Between the arrow zones, the band from 4.5 to 2.5 lines above the panel
                        // bottom lowers the letter, and the band from 2 lines above the bottom
                        // down to the bottom raises it. With height 320, nameBoxHeight 160 and
                        // 16-pixel lines the bottom is 240, and the bands are 168 to 200 and 208
                        // to 240.
                        if (game.pointerY < (height >> 1) + (nameBoxHeight >> 1) - (lineHeight << 1) - (lineHeight >> 1)
                                && game.pointerY > (height >> 1) + (nameBoxHeight >> 1) - (lineHeight << 2) - (lineHeight >> 1)) {
                            game.pointerDown = false;
                            game.letterDown = true;
                        }
                        if (game.pointerY > (height >> 1) + (nameBoxHeight >> 1) - (lineHeight << 1)
                                && game.pointerY < (height >> 1) + (nameBoxHeight >> 1)) {
                            game.pointerDown = false;
                            game.letterUp = true;
                        }
                    }
                }

                if (game.tapped) {
                    if (game.pointerX < width >> 2 && game.pointerY > height - height / 12) {
                        game.tapped = false;
                        game.leftSoft = true;
                    } else if (game.pointerX > width - (width >> 2) && game.pointerY > height - height / 12) {
                        game.tapped = false;
                        game.rightSoft = true;
                    }
                }

                // Confirming also clears downPressed, so a simultaneous down cannot set
                // nameSkipped. The break skips cursor and letter handling for this frame.
                if (game.leftSoft || game.actionPressed || game.actionHeld) {
                    game.leftSoft = game.actionPressed = game.actionHeld = game.rightSoft = false;
                    if (!fadeIn && !fadeOut) {
                        fadeOut = true;
                    }
                    break;
                }
                // The right soft key skips entry: it fades out with nameSkipped set.
                if (game.rightSoft) {
                    game.rightSoft = false;
                    if (!fadeIn && !fadeOut) {
                        fadeOut = true;
                        nameSkipped = true;
                    }
                }
                // The cursor moves at most one cell per frame and is clamped to 0 to 5, so it does
                // not wrap.
                if (game.leftDown || game.leftHeld) {
                    game.playSound();
                    cursorPos--;
                } else if (game.rightDown || game.rightHeld) {
                    game.playSound();
                    cursorPos++;
                }
                if (cursorPos > 5)
                    cursorPos = 5;
                else if (cursorPos < 0)
                    cursorPos = 0;

                // A blank is looked up as '@'. A character not in ALPHABET leaves index at 0, so
                // the first change replaces it.
                charTemp = charBuf[cursorPos];
                if (32 == charTemp)
                    charTemp = 64;
                int index = 0;
                for (int l = 0; l < ALPHABET.length; l++)
                    if (charTemp == ALPHABET[l])
                        index = l;

                // Changing the letter wraps at both ends of ALPHABET; lowering from index 0
                // selects the last entry.
                if (game.letterDownHeld || game.letterDown) {
                    game.playSound();
                    if (--index < 0)
                        index = ALPHABET.length - 1;
                } else if (game.letterUpHeld || game.letterUp) {
                    game.playSound();
                    index++;
                    if (index > ALPHABET.length - 1)
                        index = 0;
                }
                // '@' is written back as a space, so charBuf never holds '@'.
                charTemp = ALPHABET[index];
                if (charTemp == 64)
                    charBuf[cursorPos] = ' ';
                else
                    charBuf[cursorPos] = (char) charTemp;
            }
            break;
        default:
            break;
        }
    }

    /**
     * After this the slot and popup arrays are null, so init must run before update or
     * paint.
     */
    protected void release() {
        hudPillImage = null;
        letterImages = null;
        hudCellImage = null;
        pauseImage = null;
        slotState = null;
        slotX = null;
        slotY = null;
        targetX = null;
        targetY = null;
        floorTileA = null;
        floorTileB = null;
        hudLeftImage = null;
        hudRightImage = null;
        floorEdgeA = null;
        floorEdgeB = null;
        hudBorderImage = null;
        okButton = null;
        backButton = null;
        closeButton = null;
        arrowLeft = null;
        arrowRight = null;
        topLines = null;
        bottomLines = null;
        pillImage = null;
        // The power image array is emptied before it is dropped.
        if (powerImages != null) {
            for (int i = 0; i < powerImages.length; i++)
                powerImages[i] = null;
            powerImages = null;
        }
        doorImage = null;
        fireballImage = null;
        ballImage = null;
        fireDoorImage = null;
        bubbleLife = null;
        bubbleX = null;
        bubbleY = null;
        currentSprite = null;
        baseSprite = null;
        doorSprite = null;
        popupX = null;
        popupY = null;
        popupLife = null;
        popupValue = null;
        // Subclass resources are released last.
        freeResources();
    }

    /**
     * Loads the images for one stage: the subclass loadImages runs first, then this class's own
     * set. Stage 0 holds the HUD and letters that drawHud and setLetterState need; stage 1 holds
     * pickups and creates the puff slots; stage 2 loads the door sprites and resets the door
     * animation.
     */
    protected void loadStageImages(int index) {

        loadImages(index);

        switch (index) {
        case 0:
            hudPillImage = game.loadImage("HUDPI");
            pauseImage = game.loadImage("HUDP");
            hudCellImage = game.loadImage("HUDC");
            floorTileA = game.loadImage("FR_B_S1");
            floorTileB = game.loadImage("FR_B_S2");
            floorEdgeA = game.loadImage("FR_B_N1");
            floorEdgeB = game.loadImage("FR_B_N2");
            hudLeftImage = game.loadImage("HUDFL");
            hudRightImage = game.loadImage("HUDFR");
            hudBorderImage = game.loadImage("HUDFU");
            okButton = game.loadImage("HUDOK");
            backButton = game.loadImage("HUDBACK");
            closeButton = game.loadImage("HUDCL");
            arrowLeft = game.loadImage("FR_AL");
            arrowRight = game.loadImage("FR_AR");
            // The order of these six images fixes which HUD cell and slot index each letter uses.
            letterImages = new Image[6];
            letterImages[0] = game.loadImage("C");
            letterImages[1] = game.loadImage("R");
            letterImages[2] = game.loadImage("E");
            letterImages[3] = game.loadImage("D");
            letterImages[4] = game.loadImage("I");
            letterImages[5] = game.loadImage("T");
            break;
        case 1:
            pillImage = game.loadImage("PILL");
            doorImage = game.loadImage("DOOR");
            fireballImage = game.loadImage("FPF");
            ballImage = game.loadImage("BOBALL");
            fireDoorImage = game.loadImage("FDOOR");
            puffImage = game.loadImage("PUFF");
            // initBubbles also allocates the 32 puff slots, so stage 1 must be loaded before
            // addPuff or drawPuffs.
            initBubbles();
            break;
        case 2:
            // Mode 2 uses a different base sprite for the door stack; the door sprite is the same
            // in every mode.
            if (getMode() == 2) {
                baseSprite = game.loadImage("VHF");
            } else {
                baseSprite = game.loadImage("FCHM");
            }
            doorSprite = game.loadImage("FCHMD");
            // resetSprites copies baseSprite into currentSprite, so it runs after both sprites are
            // loaded.
            resetSprites();
            break;
        default:
            break;
        }
    }

    /**
     * Measures and places a centred dialog and restarts the footer blink; it does not open the
     * dialog, which showHint does by setting animState. withPrompt adds a blinking footer taken
     * from text 35.
     */
    public void showDialog(String top, String text, Image img, int dialogWidth, int imgHeight, int dialogStyle,
            boolean withPrompt) {
        boxWidth = dialogWidth;
        style = dialogStyle;

        // For style 0 the content height comes from img itself; for other styles the caller's
        // imgHeight reserves space for drawField.
        if (style == 0) {
            iconImage = img;
            if (iconImage == null) {
                iconHeight = 0;
            } else {
                iconHeight = iconImage.getHeight();
            }
        } else {
            iconHeight = imgHeight;
        }

        if (top != null) {
            topLines = game.wrapText(top, dialogWidth, 6, 0, 0, '\n');
        } else {
            topLines = null;
        }
        if (text != null) {
            bottomLines = game.wrapText(text, dialogWidth, 22, 0, 0, '\n');
        } else {
            bottomLines = null;
        }
        // Example: a 40-pixel icon, lineGap 10, lineHeight 16, two title lines, three text lines
        // and a prompt give 40 + 20 + 2 * 21 + 3 * 15 + 30 = 177, centred at y = (320 - 177) / 2 =
        // 71 on a 320-pixel screen.
        if (iconImage == null && style == 0) {
            boxHeight = 0;
        } else {
            boxHeight = iconHeight + (lineGap << 1);
        }
        if (topLines != null) {
            boxHeight += topLines.length * (lineHeight + (lineGap >> 1));
        }
        if (bottomLines != null) {
            boxHeight += bottomLines.length * (lineGap + (lineGap >> 1));
        }
        if (withPrompt) {
            boxHeight += lineGap * 3;
            footerText = game.getText(35);
        } else {
            boxHeight += lineGap >> 1;
            footerText = null;
        }

        boxX = width - boxWidth >> 1;
        boxY = height - boxHeight >> 1;

        footerBlink = 0;
        // Scaled by 1024 so that drawDialog can grow the frame by boxHeight / 10 per fade step
        // without losing the remainder.
        animRate = (boxHeight << 10) / 10;

        // The panels start lowering only when both are fully raised, and never in state 9.
        if (state != 9 && leftSlide == 0 && rightSlide == 0) {
            leftSlideOut = true;
            rightSlideOut = true;
            leftSlideIn = false;
            rightSlideIn = false;
            leftSlide = 0;
            rightSlide = 0;
        }
    }

    /**
     * Runs the dialog animation and reports whether a dialog is up. In state 1 the step rises to
     * 10 and then waits until a tap release or the action key starts state 2, which lowers the
     * step to 0 and clears animState.
     */
    private boolean updateTransition() {
        switch (animState) {
        case 1:
            if (animTimer < 10) {
                animTimer++;
            } else {
                animTimer = 10;
                // A tap counts only once the pointer is released, so the touch that closes the
                // dialog is not also seen later as a fresh press.
                if (game.tapped && !game.pointerDown) {
                    game.tapped = game.pointerDown = false;
                    game.actionHeld = game.actionPressed = true;
                }
                if (game.actionHeld || game.actionPressed) {
                    game.actionHeld = game.actionPressed = false;
                    animState = 2;
                }
            }
            // setFadeStep also marks the frame busy and keeps the panels lowered.
            setFadeStep(animTimer);
            break;
        case 2:
            setFadeStep(animTimer);
            if (--animTimer <= 0) {
                animState = 0;
            }
            break;
        default:
            break;
        }
        return animState != 0;
    }

    /**
     * Draws the dialog over the finished screen; paint calls it last.
     */
    private void drawTransition(Graphics g) {
        if (animState == 0)
            return;
        if (animTimer > 0) {
            drawDialog(g);
        }
    }

    /**
     * Must run after init allocates the arrays; -1 frees every slot.
     */
    public void clearPopups() {
        for (int i = 0; i < 16; i++) {
            popupLife[i] = -1;
        }
    }

    /**
     * Takes the first free slot. When all 16 are in use, the popup is dropped. The value shown is
     * stored in popupValue.
     */
    public void addPopup(int xPos, int yPos, int value) {
        for (int i = 0; i < 16; i++) {
            if (popupLife[i] >= 0)
                continue;
            popupX[i] = xPos;
            popupY[i] = yPos;
            // A popup stays drawn for 50 updates before its slot frees again.
            popupLife[i] = 50;
            popupValue[i] = value;
            break;
        }
    }

    /**
     * Each update shortens every live popup and raises it one pixel on odd remaining life, so over
     * its 50 frames it rises 25 pixels.
     */
    public void updatePopups() {
        for (int i = 0; i < 16; i++) {
            if (popupLife[i] < 0)
                continue;
            popupLife[i]--;
            if ((popupLife[i] & 1) == 1) {
                popupY[i]--;
            }
        }
    }

    /**
     * Draws each live value centred on its x, offset by the xPos and yPos the caller passes.
     */
    public void drawPopups(Graphics g, int xPos, int yPos) {
        for (int i = 0; i < 16; i++) {
            if (popupLife[i] < 0)
                continue;
            String valueText = "" + popupValue[i];
            int tx = popupX[i] - (game.textWidthStyle(valueText, 0, 22) >> 1);
            int ty = popupY[i] - (lineGap >> 1);
            game.drawText(g, valueText, xPos + tx, yPos + ty, 0, 24, 0, 0);
        }
    }

    // Shows the one-time hint dialog for the given event.
    public void showHint(int hint) {
        int pad = margin << 1;
        // Only when no dialog is up. A hint requested during another dialog is dropped and not
        // marked as seen, so it can still appear later.
        switch (animState) {
        case 0:
            // Flag 4 + hint marks that hint as seen. It is set and committed before the dialog opens, so
            // the hint appears at most once.
            if (game.getPref(4 + hint) == 1)
                break;
            game.setPref(4 + hint, 1);
            game.commitState();
            // Every hint uses a width of five eighths of the screen plus pad; on a 240-wide screen
            // that is 240 - 60 - 30 = 150, plus pad.
            switch (hint) {
            case 0:
                // The icon is the first letter still flying to its cell, which right after
                // collectLetter is the one just picked up.
                Image img = null;
                int lh = 0;
                for (int index = 0; index < slotState.length; index++) {
                    if (slotState[index] == 2) {
                        img = letterImages[index];
                        lh = img.getHeight();
                        break;
                    }
                }
                showDialog(game.getText(133), game.getText(134), img,
                        width - (width >> 2) - (width >> 3) + pad, lh, 0, true);
                break;
            case 1:
                showDialog(game.getText(135), game.getText(136), hudPillImage, width
                        - (width >> 2) - (width >> 3) + pad, hudPillImage.getHeight(), 0, true);
                break;
            case 2:
                Image icon = getCurrentIcon();
                int h = 0;
                if (icon != null)
                    h = icon.getHeight();
                showDialog(game.getText(137), game.getText(138), icon,
                        width - (width >> 2) - (width >> 3) + pad, h, 0, true);
                break;
            // No image is passed for these styles. The content height is a fraction of the screen
            // height, 20 pixels on a 320-pixel screen, and drawField paints the content.
            case 3:
                showDialog(game.getText(139), game.getText(140), null, width
                        - (width >> 2) - (width >> 3) + pad, height >> 4, 7, true);
                break;
            case 4:
                showDialog(game.getText(141), game.getText(142), null, width
                        - (width >> 2) - (width >> 3) + pad, height >> 4, 8, true);
                break;
            case 5:
                showDialog(game.getText(143), game.getText(144), null, width
                        - (width >> 2) - (width >> 3) + pad, height >> 4, 9, true);
                break;
            case 6:
                showDialog(game.getText(145), game.getText(146), null, width
                        - (width >> 2) - (width >> 3) + pad, height >> 4, 10, true);
                break;
            case 7:
                showDialog(game.getText(147), game.getText(148), null, width
                        - (width >> 2) - (width >> 3) + pad, height >> 4, 11, true);
                break;
            case 8:
                showDialog(game.getText(149), game.getText(150), null, width
                        - (width >> 2) - (width >> 3) + pad, (height >> 4) + (height >> 6), 12, true);
                break;
            case 9:
                showDialog(game.getText(151), game.getText(152), null, width
                        - (width >> 2) - (width >> 3) + pad, (height >> 4) + (height >> 5), 13, true);
                break;

            case 10:
                // The image is loaded on demand for this dialog only.
                img = game.loadImage("FBALL");
                showDialog(game.getText(153), game.getText(154), img, width
                        - (width >> 2) - (width >> 3) + pad, img.getHeight(), 0, true);
                break;
            case 11:
                img = game.loadImage("FKEY");
                showDialog(game.getText(155), game.getText(156), img, width
                        - (width >> 2) - (width >> 3) + pad, img.getHeight(), 0, true);
                break;
            case 12:
                img = game.loadImage("PILL");
                showDialog(game.getText(157), game.getText(158), img, width
                        - (width >> 2) - (width >> 3) + pad, img.getHeight(), 0, true);
                break;
            case 13:
                showDialog(game.getText(159), game.getText(160), null, width
                        - (width >> 2) - (width >> 3) + pad, height >> 4, 14, true);
                break;
            case 14:
                img = game.loadImage("FAR");
                showDialog(game.getText(161), game.getText(162), img, width
                        - (width >> 2) - (width >> 3) + pad, img.getHeight(), 0, true);
                break;
            case 15:
                showDialog(game.getText(163), game.getText(164), null, width
                        - (width >> 2) - (width >> 3) + pad, (height >> 4) + (width >> 5) + (width >> 6), 15,
                        true);
                break;
            case 16:
                showDialog(game.getText(165), game.getText(166), null, width
                        - (width >> 2) - (width >> 3) + pad, height >> 4, 16, true);
                break;
            case 17:
                showDialog(game.getText(167), game.getText(168), null, width
                        - (width >> 2) - (width >> 3) + pad, height >> 4, 17, true);
                break;
            case 18:
                img = game.loadImage("FSWALL");
                showDialog(game.getText(169), game.getText(170), img, width
                        - (width >> 2) - (width >> 3) + pad, img.getHeight(), 0, true);
                break;
            case 19:
                // Here an image is loaded only to take its height; drawField draws the content
                // itself with the given style.
                img = game.loadImage("HHF");
                showDialog(game.getText(171), game.getText(172), null, width
                        - (width >> 2) - (width >> 3) + pad, img.getHeight(), 18, true);
                break;
            case 20:
                img = game.loadImage("DOOR");
                showDialog(game.getText(173), game.getText(174), null, width
                        - (width >> 2) - (width >> 3) + pad, img.getHeight(), 4, true);
                break;
            case 21:
                // pillImage is set by stage 1, so this hint needs that stage loaded.
                img = pillImage;
                showDialog(game.getText(175), game.getText(176), null, width
                        - (width >> 2) - (width >> 3) + pad, img.getHeight(), 3, true);
                break;
            case 22:
                img = game.loadImage("VHF");
                showDialog(game.getText(177), game.getText(178), null, width
                        - (width >> 2) - (width >> 3) + pad, img.getHeight(), 6, true);
                break;
            default:
                break;
            }
            // Once the dialog is measured, both panels lower and animState 1 starts the opening
            // from step 0.
            leftSlideOut = true;
            rightSlideOut = true;
            leftSlideIn = false;
            rightSlideIn = false;
            leftSlide = 0;
            rightSlide = 0;
            animState = 1;
            animTimer = 0;
            break;
        default:
            break;
        }
    }

    /**
     * Resets the door animation and the hit chain and shows the base sprite. Setting messageTimer
     * to 0 also hides any running message, since messages draw only above 0.
     */
    public void resetSprites() {
        comboTimer = 0;
        pendingHits = 0;
        hits = 0;
        phase = 0;
        phaseTimer = 0;
        slideOffset = 0;
        messageTimer = 0;
        currentSprite = baseSprite;
    }

    /**
     * Phases 2 and 4 switch to the door sprite. 4 is stored as phase 0, so the door sprite stays
     * with no animation running. Phase 3 restarts the blink timer.
     */
    public void setPhase(int newPhase) {
        switch (newPhase) {
        case 2:
            currentSprite = doorSprite;
            break;
        case 3:
            phaseTimer = 0;
            break;
        case 4:
            currentSprite = doorSprite;
            newPhase = 0;
            break;
        default:
            break;
        }
        phase = newPhase;
    }

    public void updatePhase() {
        switch (phase) {
        case 0:
            // Outside mode 0 the blink starts when the combo window has exactly 25 frames left.
            if (getMode() != 0 && comboTimer == 25) {
                setPhase(3);
            }
            break;
        case 1:
            // The offset eases toward twice the sprite width by a quarter of the gap per frame.
            // Once the gap is under 4 it is set to one sprite width, which starts phase 2 on the
            // next frame.
            if (slideOffset == currentSprite.getWidth())
                setPhase(2);
            int diff = (currentSprite.getWidth() << 1) - slideOffset;
            slideOffset += diff >> 2;
            if (diff < 4) {
                slideOffset = currentSprite.getWidth();
            }
            break;
        case 2:
            // The offset halves each frame, and once it is 0 the blink phase starts.
            if (slideOffset == 0)
                setPhase(3);
            slideOffset >>= 1;
            break;
        case 3:
            // The blink lasts 51 frames before returning to phase 0.
            phaseTimer++;
            if (phaseTimer > 50)
                setPhase(0);
            break;
        default:
            break;
        }
        // Outside mode 0 a combo window runs. New hits are folded in at once and restart the
        // window at 180 frames in mode 2 or 100 in other modes; when the window closes with no new
        // hits the chain resets.
        if (getMode() != 0) {
            if (comboTimer > 0)
                comboTimer--;
            if (comboTimer <= 0 || pendingHits > 0) {
                if (pendingHits > 0) {
                    if (getMode() == 2) {
                        // In mode 2 a chain message appears whenever the new total exceeds 1.
                        if (hits + pendingHits > 1 || (hits > 1 && (hits + pendingHits & 1) == 1)) {
                            showMessage(126 + game.random(3));
                        }
                    } else {
                        // In other modes a message appears when the chain first passes 3 and after
                        // that on each odd total. From hits 2 with 2 new, the total 4 passes 3 and
                        // shows it; from 4 with 1 new, the total 5 is odd and shows it.
                        if ((hits < 3 && hits + pendingHits > 3)
                                || (hits > 3 && (hits + pendingHits & 1) == 1)) {
                            showMessage(126 + game.random(3));
                        }
                    }

                    if (getMode() == 2) {
                        comboTimer = 180;
                    } else {
                        comboTimer = 100;
                    }
                    hits += pendingHits;
                    pendingHits = 0;
                    // Each time new hits arrive, the whole chain is scored again: hits * 10 is
                    // added when hits exceed 1 in mode 2 or 3 elsewhere. A chain growing to 4 and
                    // then to 5 adds 40 and then 50.
                    if (getMode() == 2) {
                        if (hits > 1)
                            setScore(getCurrentScore() + hits * 10);
                    } else {
                        if (hits > 3)
                            setScore(getCurrentScore() + hits * 10);
                    }
                } else {
                    hits = 0;
                }
            }
        } else if (pendingHits > 0) {
            if ((hits < 3 && hits + pendingHits > 3) || (hits > 3 && (hits + pendingHits & 1) == 1)) {
                showMessage(126 + game.random(3));
            }
            hits += pendingHits;
            pendingHits = 0;
            if (hits > 3) {
                setScore(getCurrentScore() + hits * 10);
            }
        }
    }

    /**
     * Draws the door stack at the right edge and, outside mode 2, a vertical combo label once hits
     * exceed 3.
     */
    public void drawDoorStack(Graphics g) {
        int spriteWidth;
        // Outside mode 2 the sprite holds two frames side by side. The clip shows one frame width,
        // and drawing at doorX - spriteWidth shows the other frame.
        if (getMode() == 2) {
            spriteWidth = currentSprite.getWidth();
        } else {
            spriteWidth = currentSprite.getWidth() >> 1;
        }
        int spriteHeight = currentSprite.getHeight();
        // slideOffset pushes the stack right, toward and past the screen edge.
        int doorX = width - spriteWidth - (spriteWidth >> 2) + slideOffset;
        // The stack is three rows of seven-eighths sprite height plus a quarter height, raised
        // from the bottom by an eighth of the screen.
        int doorY = height - ((spriteHeight - (spriteHeight >> 3)) * 3 + (spriteHeight >> 2)) - (height >> 3);
        // In phase 3 the stack is hidden for 8 of every 16 frames.
        if (phase != 3 || (phaseTimer & 0xf) < 8) {
            g.setClip(doorX, 0, spriteWidth, height);
            if (currentSprite == doorSprite) {
                // With the door sprite, rows whose index from the top is below hits are drawn
                // shifted one frame width left.
                for (int i = 0; i < 3; i++) {
                    if (hits > i) {
                        g.drawImage(currentSprite, doorX - spriteWidth, doorY, Graphics.LEFT | Graphics.TOP);
                    } else {
                        g.drawImage(currentSprite, doorX, doorY, Graphics.LEFT | Graphics.TOP);
                    }
                    doorY += spriteHeight - (spriteHeight >> 3);
                }
            } else if (getMode() == 2) {
                // In mode 2 the base sprite is drawn once per hit, starting on the bottom row and
                // moving up.
                int stackY = doorY + (spriteHeight - (spriteHeight >> 3) << 1);
                for (int i = 0; i < hits; i++) {
                    g.drawImage(currentSprite, doorX, stackY, Graphics.LEFT | Graphics.TOP);
                    stackY -= spriteHeight - (spriteHeight >> 3);
                }

            } else {
                // With the base sprite in other modes, rows fill from the bottom: row i is shifted
                // once hits reach 3 - i, so one hit changes the bottom row.
                for (int i = 0; i < 3; i++) {
                    if (hits >= 3 - i) {
                        g.drawImage(currentSprite, doorX - spriteWidth, doorY, Graphics.LEFT | Graphics.TOP);
                    } else {
                        g.drawImage(currentSprite, doorX, doorY, Graphics.LEFT | Graphics.TOP);
                    }

                    doorY += spriteHeight - (spriteHeight >> 3);
                }
            }
        }
        // Outside mode 2, once the chain exceeds 3, the label is drawn beside the stack with "X"
        // and the hit count below it.
        if (getMode() != 2 && hits > 3) {
            int labelX = doorX - (spriteWidth >> 1);
            int labelY = height - topBarHeight - ((lineGap + (lineGap >> 3)) << 1);
            String comboLabel = game.getText(125);
            // The label is drawn vertically, one character per row, from the bottom up.
            for (int i = comboLabel.length() - 1; i >= 0; i--) {
                String letter = "" + comboLabel.charAt(i);
                game.drawText(g, letter, labelX - (game.textWidthStyle(letter, 0, 24) >> 1),
                        labelY, 0, 24, 0, 0);
                labelY -= lineGap + (lineGap >> 3);
            }
            String comboText = "X" + hits;
            int comboY = height - topBarHeight - (lineGap + (lineGap >> 3));
            game.drawText(g, comboText, labelX - (game.textWidthStyle(comboText, 0, 24) >> 1),
                    comboY, 0, 24, 0, 0);
        }
    }

    /**
     * Hits count toward combos only after the next updatePhase folds them in.
     */
    public void addHit() {
        pendingHits++;
    }

    /**
     * Includes hits not yet folded in.
     */
    public int getHitTotal() {
        return pendingHits + hits;
    }

    public void clearHits() {
        pendingHits = 0;
        hits = 0;
    }

    /**
     * Shows text id for 50 frames. The guard refuses only while message 130, the one update shows
     * when it adds a life, is still running.
     */
    public void showMessage(int id) {
        if (messageTimer < 0 || (messageTimer >= 0 && messageId != 130)) {
            messageTimer = 50;
            messageId = id;
            messageText = null;
        }
    }

    /**
     * Same rule as showMessage, but the given text is drawn in place of the text for id.
     */
    public void showMessageText(int id, String text) {
        if (messageTimer < 0 || (messageTimer >= 0 && messageId != 130)) {
            messageTimer = 50;
            messageId = id;
            messageText = text;
        }
    }

    /**
     * Fills a triangle one scanline at a time; with botCol other than -1 the colour is blended vertically from
     * topCol to botCol.
     */
    public static void fillTriangle(Graphics g, int x0, int y0, int x1, int y1, int x2, int y2,
            int topCol, int botCol) {
        // Three compare-and-swap steps sort the vertices so that y0 <= y1 <= y2.
        if (y0 > y1) {
            int tmp = x1;
            x1 = x0;
            x0 = tmp;
            tmp = y1;
            y1 = y0;
            y0 = tmp;
        }
        if (y1 > y2) {
            int tmp = x2;
            x2 = x1;
            x1 = tmp;
            tmp = y2;
            y2 = y1;
            y1 = tmp;
        }
        if (y0 > y1) {
            int tmp = x1;
            x1 = x0;
            x0 = tmp;
            tmp = y1;
            y1 = y0;
            y0 = tmp;
        }
        // Edges use 16.16 fixed point: the long edge from vertex 0 to 2 advances by l per row, and
        // the short edge by r0 down to y1 and by r1 below it. For (0,0), (10,10), (0,20), r0 moves
        // one pixel right per row, r1 one pixel left, and l is 0.
        int rStart = x1 - x0 << 16;
        int r0Frac = x2 - x0 << 16;
        int r1Frac = x2 - x1 << 16;
        int distR = y1 - y0;
        int distL = y2 - y0;
        int distB = y2 - y1;
        int yPos = y0;
        int xPos = x0 << 16;
        int r;
        int r0;
        // Edges of zero height get a slope of 0 so that nothing is divided by zero; a flat top
        // starts the short edge at x1.
        if (distR != 0) {
            r0 = rStart / distR;
            r = xPos;
        } else {
            r0 = 0;
            r = x1 << 16;
        }
        int l;
        if (distL != 0)
            l = r0Frac / distL;
        else
            l = 0;
        int r1;
        if (distB != 0)
            r1 = r1Frac / distB;
        else
            r1 = 0;
        if (botCol != -1) {
            // Each channel is kept scaled by 256 so that the per-row change keeps a fraction: red
            // shifts down 8 bits, green stays and blue shifts up 8 bits. Red 255 fading to 0 over
            // 100 rows steps by -652 per row.
            int k = (topCol & 0xFF0000) >> 8;
            int m = (topCol & 0xFF00);
            int n = (topCol & 0xFF) << 8;
            int k2 = (botCol & 0xFF0000) >> 8;
            int m2 = (botCol & 0xFF00);
            int n2 = (botCol & 0xFF) << 8;
            int dk = k2 - k;
            int dm = m2 - m;
            int dn = n2 - n;
            // The colour change is spread over the rows of both halves.
            int totalDist = distR + distB;
            if (totalDist != 0) {
                dk /= totalDist;
                dm /= totalDist;
                dn /= totalDist;
            }
            while (distR > 0) {
                int startX = xPos >> 16;
                int endX = r >> 16;
                g.setColor(k >> 8, m >> 8, n >> 8);
                // Each span runs from the smaller x up to, but not including, the larger; when
                // both are equal, fillRect gets width 0 and draws nothing.
                if (endX > startX)
                    g.fillRect(startX, yPos, endX - startX, 1);
                else
                    g.fillRect(endX, yPos, startX - endX, 1);
                k += dk;
                m += dm;
                n += dn;
                xPos += l;
                r += r0;
                distR--;
                yPos++;
            }
            while (distB > 0) {
                int startX = xPos >> 16;
                int endX = r >> 16;
                g.setColor(k >> 8, m >> 8, n >> 8);
                if (endX > startX)
                    g.fillRect(startX, yPos, endX - startX, 1);
                else
                    g.fillRect(endX, yPos, startX - endX, 1);
                k += dk;
                m += dm;
                n += dn;
                xPos += l;
                r += r1;
                distB--;
                yPos++;
            }
        } else {
            // Without a second colour, every row uses topCol.
            g.setColor(topCol);
            while (distR > 0) {
                int startX = xPos >> 16;
                int endX = r >> 16;
                if (endX > startX)
                    g.fillRect(startX, yPos, endX - startX, 1);
                else
                    g.fillRect(endX, yPos, startX - endX, 1);
                xPos += l;
                r += r0;
                distR--;
                yPos++;
            }
            while (distB > 0) {
                int startX = xPos >> 16;
                int endX = r >> 16;
                if (endX > startX)
                    g.fillRect(startX, yPos, endX - startX, 1);
                else
                    g.fillRect(endX, yPos, startX - endX, 1);
                xPos += l;
                r += r1;
                distB--;
                yPos++;
            }
        }
    }

    /**
     * nameBoxHeight holds the panel height that setState(12) computed.
     */
    public void drawNameEntry(Graphics g, int score) {
        int titleFont = 6;
        boolean narrow = true;
        int rowHeight = lineHeight;
        int charSpacing = 0;
        // The prompt joins text 119, the score and text 129; setState(12) wraps the same words to
        // size the panel.
        String text = game.getText(119) + " " + score + " " + game.getText(129) + ".";
        String[] lines = game.wrapText(text, width - (margin << 2), titleFont, charSpacing, 0, ' ');
        int dialogHeight = nameBoxHeight;
        int glyphWidth = game.textWidth("W", charSpacing, narrow);
        // The panel is centred vertically using the height fixed in setState(12).
        int ty = height - dialogHeight >> 1;
        int tx = margin >> 1;
        if (!fadeOut && !fadeIn) {
            // Fully open: frame, title text 9, the prompt lines, a blinking mark above the
            // selected cell, the arrows with the six cells, and a blinking mark below.
            game.drawFrame(g, tx, ty, width - (tx << 1), dialogHeight);
            int cy = ty + (rowHeight >> 1);
            game.drawText(g, game.getText(9), width - game.textWidthStyle(game.getText(9), charSpacing, titleFont) >> 1, cy, charSpacing, titleFont, 0, 0);
            cy += rowHeight + (rowHeight >> 1);
            for (int i = 0; i < lines.length; i++) {
                game.drawText(g, lines[i], width - game.textWidthStyle(lines[i], charSpacing, 22) >> 1, cy, charSpacing, 22, 0, 0);
                cy += rowHeight;
            }
            cy += rowHeight >> 1;
            // The six cells are each one glyph wide and are centred as a group.
            int cellsX = width - 6 * glyphWidth >> 1;
            // The cursor marks show in 4 of every 8 frames.
            if ((frame & 0x7) > 3) {
                game.drawText(g, "{", cellsX + (cursorPos * glyphWidth) + (glyphWidth - game.textWidthStyle("}", charSpacing, titleFont) >> 1), cy, charSpacing, titleFont, 0, 0);
            }
            cy += rowHeight + (rowHeight >> 3);

            // The arrows sit two glyph widths outside the cells, and two more in landscape, which
            // follows the touch zones in update.
            int arrowX = (width - glyphWidth * 6 >> 1) - (glyphWidth << 1);
            if (game.W > game.H)
                arrowX -= (glyphWidth << 1);
            game.drawText(g, "<", arrowX + game.textWidthStyle("<", charSpacing, titleFont), cy, charSpacing, titleFont, 0, 0);
            game.drawText(g, ">", width - arrowX - (game.textWidth(">", charSpacing, narrow) << 1), cy, charSpacing, titleFont, 0, 0);

            int letterX = width - 6 * glyphWidth >> 1;
            for (int i = 0; i < 6; i++) {
                text = "";
                if (' ' == charBuf[i])
                    text += " ";
                else
                    text += charBuf[i];
                game.drawText(g, text, letterX + (i * glyphWidth) + (glyphWidth - game.textWidthStyle(text, charSpacing, titleFont) >> 1), cy, charSpacing, titleFont, 0, 0);
            }
            cy += rowHeight + (rowHeight >> 3);

            if ((frame & 0x7) > 3) {
                game.drawText(g, "}", letterX + (cursorPos * glyphWidth) + (glyphWidth - game.textWidthStyle("{", charSpacing, titleFont) >> 1), cy, charSpacing, titleFont, 0, 0);
            }
        } else if (fadeCounter > 0) {
            // During a fade the frame is drawn fadeCounter tenths tall and kept centred: a
            // 200-pixel panel at counter 5 starts 50 pixels down and is 100 tall.
            int fadeY = ty + (10 - fadeCounter) * ((dialogHeight >> 1) / 10);
            game.drawFrame(g, tx, fadeY, width - (tx << 1), fadeCounter * (dialogHeight / 10));
        }
    }

    /**
     * Draws image four times, offset by pix along fixed directions; with pix 3 the offsets are
     * (6,6), (-6,-6), (-3,6) and (6,-3). As flashTimer grows from 0, the copies spread apart.
     */
    public void drawOutlined(Graphics g, int pix, Image image, int tx, int ty, int th) {
        int[] dirX = new int[] { 2, -2, -1, 2 };
        int[] dirY = new int[] { 2, -2, 2, -1 };
        for (int i = 0; i < 4; i++) {
            int xPos = pix * dirX[i];
            int yPos = pix * dirY[i];
            g.drawImage(image, tx + (th >> 3) + xPos, ty + (th >> 2) + yPos, Graphics.LEFT | Graphics.TOP);
        }
    }

    private void doNothing() {
    }

    private void doNothing(Graphics g) {
    }

    public int getCurrentLevel() {
        return getCharacter();
    }

    /**
     * Draws the dialog that showDialog measured. Below fade step 10 only the frame is drawn,
     * growing from the centre.
     */
    public void drawDialog(Graphics g) {
        if (fadeStep < 10) {
            int frameH = animRate * fadeStep >> 10;
            // The frame extends past the text box by about 3/32 of the screen width on each side.
            game.drawFrame(g, boxX - ((width >> 4) + (width >> 5)), boxY + (boxHeight - frameH >> 1), boxWidth + (width >> 3) + (width >> 4), frameH);
            return;
        }

        game.drawFrame(g, boxX - ((width >> 4) + (width >> 5)), boxY, boxWidth + (width >> 3) + (width >> 4), boxHeight);

        // Rows are laid out from the top: title lines, icon or drawField content, text lines, then
        // the footer.
        int ty = boxY + lineGap;

        if (topLines != null) {
            for (int i = 0; i < topLines.length; i++) {
                int tx = boxX + (boxWidth - game.textWidthStyle(topLines[i], 0, 6) >> 1);
                game.drawText(g, topLines[i], tx, ty, 0, 6, 0, 0);
                ty += lineHeight + (lineGap >> 3);
            }
            ty = ty + ((lineGap >> 1) - (lineGap >> 3)) + lineGap;
        }

        // Style 0 centres the icon on the screen; other styles let drawField paint at the current
        // row.
        if (style == 0) {
            g.setClip(0, 0, width, height);
            if (iconImage != null) {
                g.drawImage(iconImage, width - iconImage.getWidth() >> 1, ty, Graphics.LEFT | Graphics.TOP);
                ty += lineGap + iconHeight;
            }
        } else {
            drawField(g, ty, style);
            ty += lineGap + iconHeight;
        }

        if (bottomLines != null) {
            for (int i = 0; i < bottomLines.length; i++) {
                int tx = boxX + (boxWidth - game.textWidthStyle(bottomLines[i], 0, 22) >> 1);
                game.drawText(g, bottomLines[i], tx, ty, 0, 22, 0, 0);
                ty += lineGap + (lineGap >> 2);
            }
        }

        // footerBlink comes from setFadeStep, which runs once per frame while the dialog is up.
        if (footerText != null && (footerBlink & 0x15) > 8) {
            int footerY = ty + lineGap;
            int tx = width - game.textWidthStyle(footerText, 0, 22) >> 1;
            game.drawText(g, footerText, tx, footerY, 0, 22, 0, 0);
        }
    }

    /**
     * Marks a dialog as active for canPause. It keeps both HUD panels out, except in state 9.
     */
    public void setFadeStep(int step) {
        busy = true;
        footerBlink++;
        fadeStep = step;
        if (state != 9) {
            leftSlideIn = false;
            rightSlideIn = false;
        }
    }

    /**
     * Must run before update or paint: it copies screen metrics, lets the subclass lay out the
     * field, allocates the letter and popup arrays and resets all counters. Images are cleared and
     * must be loaded afterwards through loadStageImages.
     */
    protected void init() {
        height = game.H;
        width = game.W;
        spacing = game.spacing;
        margin = game.margin;
        lineHeight = game.fontBHeight;
        lineGap = game.lineGap;
        viewOffset = 0;
        bottomMargin = height >> 7;
        sideMargin = width >> 6;
        fieldX = 0;
        // A 320-pixel screen gets a 30-pixel top bar and a 290-pixel field below it.
        topBarHeight = (height >> 3) - (height >> 5);
        fieldWidth = width;
        fieldHeight = height - topBarHeight;
        layout(fieldX, topBarHeight, fieldWidth, fieldHeight);
        cursor = 0;
        slotState = new int[6];
        slotX = new int[6];
        slotY = new int[6];
        targetX = new int[6];
        targetY = new int[6];
        // resetLetters only sets each slot to 0, which needs no images.
        resetLetters();
        popupX = new int[16];
        popupY = new int[16];
        popupLife = new int[16];
        popupValue = new int[16];
        clearPopups();
        hudPillImage = null;
        letterImages = null;
        hudCellImage = null;
        pauseImage = null;
        currentSprite = null;
        baseSprite = null;
        doorSprite = null;
        floorTileA = null;
        floorTileB = null;
        hudLeftImage = null;
        hudRightImage = null;
        floorEdgeA = null;
        floorEdgeB = null;
        hudBorderImage = null;
        okButton = null;
        backButton = null;
        closeButton = null;
        arrowLeft = null;
        arrowRight = null;
        topLines = null;
        bottomLines = null;
        pillImage = null;
        if (powerImages != null) {
            for (int i = 0; i < powerImages.length; i++)
                powerImages[i] = null;
            powerImages = null;
        }
        doorImage = null;
        fireballImage = null;
        ballImage = null;
        fireDoorImage = null;
        puffImage = null;
        flashTimer = 0;
        frame = 0;
        waitTime = game.random(30) + 50;
        continueOffer = false;
        continueTimer = 0;
        continueTick = 0;
        livesLost = 0;
        targetScore = 0;
        displayScore = 0;
        fadeOut = false;
        fadeIn = false;
        fadeCounter = 0;
        retry = false;
        busy = false;
        revealCount = 0;
        revealTick = 0;
        leftSlide = 0;
        rightSlide = 0;
        leftSlideOut = false;
        leftSlideIn = false;
        rightSlideOut = false;
        rightSlideIn = false;
        itemTime = 0;
        nameBoxHeight = 0;
        textX = 0;
        nameSkipped = false;
        rank = -1;
        countBlinkCycles = 0;
        countBlink = false;
        lastActiveCount = -1;
        animState = 0;
        // Seeding from the current score stops points carried over from earlier from paying out
        // lives: 23000 gives 2, so the next life comes at 30000.
        extraLifeBand = getCurrentScore() / 10000;
        letterSetCount = 0;
    }

    /**
     * Does the setup for the new state. frame is reset, and state is assigned only at the end, so
     * onStateChanged and the setup code still see the previous state.
     */
    protected void setState(int newState) {
        frame = 0;
        switch (newState) {
        case 0:
            retry = false;
            targetScore = 0;
            viewOffset = 0;
            onStateChanged(newState);
            break;
        case 2:
            // targetScore holds the summary total here, so leaving state 7 commits its bonuses to
            // the score.
            setScore(targetScore);
            targetScore = 0;
            game.setTitle(-1, -1, -1, false);
            resetSprites();
            onStateChanged(newState);
            livesLost = 0;
            continueOffer = false;
            letterSetCount = 0;
            break;
        case 3:
            onStateChanged(newState);
            break;
        case 4:
            game.playSound();
            countBlinkCycles = 0;
            countBlink = false;
            lastActiveCount = -1;
            // canBuy decides whether a purchase is allowed in state 4.
            canBuy = isUsable(cursor) && getPrices()[cursor] <= game.getCoins();
            game.setTitle(-1, -1, -1, false);
            // Item texts are found by adding cursor to the subclass text bases.
            titleLines = game.wrapText(game.getText(getNameTextBase() + cursor),
                    fieldWidth - (fieldWidth >> 2) - (sideMargin << 1), 6, 0, 0, '\n');
            subtitleLines = game.wrapText(game.getText(getInfoTextBase() + cursor),
                    fieldWidth - (fieldWidth >> 2) - (sideMargin << 1), 22, 0, 0, '\n');
            break;
        case 7:
            revealCount = 0;
            revealTick = 0;
            displayScore = 0;
            // For example, score 12000, letterSetCount 2 and livesLost 1 give 12000 + 200 + 1500 =
            // 13700. paint shows the same bonus figures row by row.
            targetScore = getCurrentScore() + 100 * letterSetCount;
            // A livesLost above 2 adds no life bonus.
            if (livesLost == 0) {
                targetScore += 3000;
            } else if (livesLost == 1) {
                targetScore += 1500;
            } else if (livesLost == 2) {
                targetScore += 250;
            }
            if (powerImages == null) {
                powerImages = new Image[3];
                powerImages[0] = ballImage;
                powerImages[1] = fireballImage;
                powerImages[2] = doorImage;
            }
            fadeIn = true;
            fadeCounter = 0;
            // The panels are lowered unless they are already on their way out.
            if (!leftSlideOut && !rightSlideOut) {
                leftSlideOut = true;
                rightSlideOut = true;
                leftSlideIn = false;
                rightSlideIn = false;
                leftSlide = 0;
                rightSlide = 0;
            }
            onStateChanged(newState);
            break;
        case 8:
            revealCount = 0;
            revealTick = 0;
            // A continue is offered only with at least one coin; without one, the plain panel
            // opens and both panels are lowered.
            if (game.getCoins() > 0) {
                continueOffer = true;
                continueTimer = 9;
            } else {
                continueOffer = false;
                leftSlideOut = true;
                rightSlideOut = true;
                leftSlideIn = false;
                rightSlideIn = false;
                leftSlide = 0;
                rightSlide = 0;
            }
            if (powerImages == null) {
                powerImages = new Image[3];
                powerImages[0] = ballImage;
                powerImages[1] = fireballImage;
                powerImages[2] = doorImage;
            }
            fadeIn = true;
            fadeCounter = 0;
            onStateChanged(newState);
            break;
        case 9:
            // livesLost 3 means a later summary adds no life bonus, and the score is reset to 0.
            livesLost = 3;
            letterSetCount = 0;
            onStateChanged(newState);
            setScore(0);
            targetScore = 0;
            break;
        case 10:
            leftSlideOut = true;
            rightSlideOut = true;
            leftSlideIn = false;
            rightSlideIn = false;
            leftSlide = 0;
            rightSlide = 0;
            onStateChanged(newState);
            break;
        case 12: {
            int font = 6;
            int rowHeight = lineHeight;
            int charSpacing = 0;
            String prompt = game.getText(119) + " " + getCurrentScore() + " " + game.getText(129) + ".";
            // The panel is the prompt lines plus 6.5 rows: two lines at 16 pixels give 32 + 128 -
            // 16 - 8 = 136.
            nameBoxHeight = game.wrapText(prompt, width - (margin << 1) - margin, font, charSpacing, 0, ' ').length * rowHeight
                    + (rowHeight << 3) - rowHeight - (rowHeight >> 1);
            textX = width - (margin << 1);
            cursorPos = 0;
            // Text 20 fills the cells as a default name, cut to six characters; cells it does not
            // reach stay blank.
            String defaultName = game.getText(20);
            for (int i = 0; i < 6; i++) {
                charBuf[i] = ' ';
            }
            for (int i = 0; i < defaultName.length(); i++) {
                if (i < 6) {
                    charBuf[i] = defaultName.charAt(i);
                }
            }
            fadeIn = true;
            fadeCounter = 0;
            onStateChanged(newState);
            break;
        }
        case 13:
            onStateChanged(newState);
            break;
        default:
            break;
        }
        state = newState;
    }

    /**
     * Paints the current state over a black clear: background, HUD and flying letters, then the
     * state's own panel, and last any dialog.
     */
    protected void paint(Graphics g) {
        g.setColor(0);
        int titleFont = 6;
        int rowHeight = lineHeight;
        int charSpacing = 0;
        switch (state) {
        case 0:
            g.setClip(0, 0, width, height);
            g.fillRect(0, 0, width, height);
            drawBackground(g);
            drawHud(g);
            drawFlyingLetters(g);
            break;
        case 2:
            g.setClip(0, 0, width, height);
            g.fillRect(0, 0, width, height);
            drawBackground(g);
            drawHud(g);
            drawFlyingLetters(g);
            break;
        case 4: {
            g.setClip(0, 0, width, height);
            g.fillRect(0, 0, width, height);
            drawBackground(g);
            drawHud(g);
            drawFlyingLetters(g);
            // The selection panel covers the middle half of the height and all but an eighth of
            // the field width.
            game.drawFrame(g, fieldX + (fieldWidth >> 4), height >> 2, fieldWidth - (fieldWidth >> 3),
                    height - (height >> 2 << 1));
            int ty = (height >> 2) + (lineGap >> 1);
            for (int i = 0; i < titleLines.length; i++) {
                int tw = game.textWidthStyle(titleLines[i], 0, 6);
                game.drawText(g, titleLines[i], width - tw >> 1, ty, 0, 6, 20, 0);
                ty += lineHeight + (lineHeight >> 2);
            }
            Image[] sprites = getSprites();
            if (sprites != null && sprites[cursor] != null) {
                g.setClip(0, 0, width, height);
                Image sprite = sprites[cursor];
                // In mode 2 the item at index 2 is drawn three times in a staggered group; every
                // other item is drawn once at the centre.
                if (getMode() == 2 && cursor == 2) {
                    g.drawImage(sprite, (width - sprite.getWidth() >> 1) + (sprite.getWidth() >> 2),
                            (height - sprite.getHeight() >> 1) - (sprite.getHeight() >> 1), Graphics.LEFT | Graphics.TOP);
                    g.drawImage(sprite, (width - sprite.getWidth() >> 1) - (sprite.getWidth() >> 1),
                            (height - sprite.getHeight() >> 1) + (sprite.getHeight() >> 1), Graphics.LEFT | Graphics.TOP);
                    g.drawImage(sprite, (width - sprite.getWidth() >> 1) + (sprite.getWidth() >> 1),
                            (height - sprite.getHeight() >> 1) + sprite.getHeight(), Graphics.LEFT | Graphics.TOP);
                } else {
                    g.drawImage(sprite, width - sprite.getWidth() >> 1, height - sprite.getHeight() >> 1,
                            Graphics.LEFT | Graphics.TOP);
                }
            }
            // The price line joins text 63, the price and text 107.
            String priceText = game.getText(63) + ": " + getPrices()[cursor] + " " + game.getText(107) + ".";
            int priceX = width - game.textWidthStyle(priceText, 0, 22) >> 1;
            int priceY = (height >> 1) + (height >> 3) + (height >> 5);
            game.drawText(g, priceText, priceX, priceY, 0, 22, 20, 0);
            g.setClip(0, 0, width, height);
            int arrowY = height - arrowLeft.getWidth() >> 1;
            int arrowX = (sideMargin << 3) + sideMargin;
            g.drawImage(arrowLeft, arrowX, arrowY, Graphics.LEFT | Graphics.TOP);
            int rightArrowX = width - ((sideMargin << 3) + sideMargin) - arrowRight.getWidth();
            g.drawImage(arrowRight, rightArrowX, arrowY, Graphics.LEFT | Graphics.TOP);
            break;
        }
        case 7: {
            g.setClip(0, 0, width, height);
            g.fillRect(0, 0, width, height);
            drawBackground(g);
            drawHud(g);
            drawFlyingLetters(g);
            // Rows appear in order, each once revealCount passes its index: title, pills, info,
            // life bonus, letter bonus, score, total, prompt. With one title row, one life lost
            // and one info row, the prompt appears at revealCount 9, after 90 frames.
            String title = game.getText(111);
            String info = game.getText(109);
            // livesLost 3, set by state 9, shows text 109 and no pills. Otherwise 3 - livesLost
            // pills are shown.
            if (livesLost < 3) {
                info = game.getText(112 + livesLost);
            }
            int panelWidth = width - (margin << 1);
            int panelX = margin;
            int pillWidth = pillImage.getWidth();
            String[] titleRows = game.wrapText(title, panelWidth - (margin << 1), titleFont, charSpacing, 0, ' ');
            String[] infoRows = game.wrapText(info, panelWidth - (margin << 1), 22, 0, 0, ' ');
            // The panel height adds up the same row heights used for drawing, plus room for the
            // pills when any are shown.
            int panelHeight = (rowHeight << 1) + (lineGap << 2) + (lineGap << 1)
                    + titleRows.length * (rowHeight + (rowHeight >> 1)) + infoRows.length * (lineGap + (lineGap >> 1));
            if (livesLost < 3) {
                panelHeight += pillWidth + (rowHeight >> 1);
            }
            int panelY = height - panelHeight >> 1;
            if (!fadeOut && !fadeIn) {
                game.drawFrame(g, panelX, panelY, panelWidth, panelHeight);
                int ty = panelY + (rowHeight >> 1);
                for (int i = 0; i < titleRows.length; i++) {
                    int tx = width - game.textWidthStyle(titleRows[i], charSpacing, titleFont) >> 1;
                    if (revealCount > i) {
                        game.drawText(g, titleRows[i], tx, ty, charSpacing, titleFont, 0, 0);
                    }
                    ty += rowHeight + (rowHeight >> 1);
                }
                int shown = titleRows.length;
                int rowY;
                if (livesLost < 3) {
                    g.setClip(0, 0, width, height);
                    // Centres 3 - livesLost pills with quarter-width gaps between them.
                    int pillsX = width - (3 - livesLost) * pillWidth - (3 - livesLost - 1) * (pillWidth >> 2) >> 1;
                    // The outline burst is drawn on the pill being revealed while flashTimer is
                    // below 10.
                    if (flashTimer < 10 && revealCount <= shown + (3 - livesLost) && revealCount > shown) {
                        int puffX = pillsX + (revealCount - shown - 1) * (pillWidth + (pillWidth >> 2));
                        drawOutlined(g, flashTimer, puffImage, puffX, ty, pillWidth);
                    }
                    for (int i = 0; i < 3 - livesLost; i++) {
                        if (revealCount > shown + i) {
                            int pillX = pillsX + i * (pillImage.getWidth() + (pillImage.getWidth() >> 2));
                            g.drawImage(pillImage, pillX, ty, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    int afterPills = titleRows.length + (3 - livesLost);
                    int infoY = ty + (pillWidth + (rowHeight >> 1));
                    for (int i = 0; i < infoRows.length; i++) {
                        int tx = width - game.textWidthStyle(infoRows[i], charSpacing, 22) >> 1;
                        if (revealCount > afterPills + i) {
                            game.drawText(g, infoRows[i], tx, infoY, charSpacing, 22, 0, 0);
                        }
                        infoY += lineGap + (lineGap >> 1);
                    }
                    shown = afterPills + infoRows.length;
                    rowY = infoY + ((rowHeight >> 1) - (lineGap >> 1));
                } else {
                    String noPills = game.getText(109);
                    int tx = width - game.textWidthStyle(noPills, charSpacing, 22) >> 1;
                    if (revealCount > shown) {
                        game.drawText(g, noPills, tx, ty, charSpacing, 22, 0, 0);
                    }
                    rowY = ty + (lineGap + (lineGap >> 1));
                    shown++;
                }
                // These life bonus values match the ones setState(7) adds to targetScore.
                String bonusLabel = game.getText(110) + ":";
                if (revealCount > shown) {
                    game.drawText(g, bonusLabel, margin << 1, rowY, charSpacing, 22, 0, 0);
                    int bonus = 0;
                    if (livesLost == 0) {
                        bonus = 3000;
                    } else if (livesLost == 1) {
                        bonus = 1500;
                    } else if (livesLost == 2) {
                        bonus = 250;
                    }
                    String bonusText = "" + bonus;
                    int tx = width - (margin << 1) - game.textWidthStyle(bonusText, 0, 22);
                    game.drawText(g, bonusText, tx, rowY, 0, 22, 0, 0);
                    rowY += lineGap + (lineGap >> 1);
                }
                if (revealCount > shown + 1) {
                    String label = game.getText(107) + ":";
                    game.drawText(g, label, margin << 1, rowY, 0, 22, 0, 0);
                    String value = "100x" + letterSetCount;
                    int tx = width - (margin << 1) - game.textWidthStyle(value, 0, 22);
                    game.drawText(g, value, tx, rowY, 0, 22, 0, 0);
                    rowY += lineGap + (lineGap >> 1);
                }
                if (revealCount > shown + 2) {
                    String label = game.getText(50) + ":";
                    game.drawText(g, label, margin << 1, rowY, 0, 22, 0, 0);
                    String value = "" + getCurrentScore();
                    int tx = width - (margin << 1) - game.textWidthStyle(value, 0, 22);
                    game.drawText(g, value, tx, rowY, 0, 22, 0, 0);
                    rowY += lineGap + (lineGap >> 1);
                }
                if (revealCount > shown + 3) {
                    String label = game.getText(108) + ":";
                    game.drawText(g, label, margin << 1, rowY, 0, 22, 0, 0);
                    String value = "" + displayScore;
                    int tx = width - (margin << 1) - game.textWidthStyle(value, charSpacing, 22);
                    game.drawText(g, value, tx, rowY, 0, 22, 0, 0);
                    rowY += lineGap + (lineGap >> 1);
                }
                String prompt = game.getText(35);
                // The prompt blinks and shows in 5 of every 8 frames.
                if (revealCount > shown + 4 && (frame & 7) > 2) {
                    int tx = width - game.textWidthStyle(prompt, charSpacing, 22) >> 1;
                    game.drawText(g, prompt, tx, rowY, 0, 22, 0, 0);
                }
            } else if (fadeCounter > 0) {
                int fadeY = panelY + (10 - fadeCounter) * ((panelHeight >> 1) / 10);
                game.drawFrame(g, panelX, fadeY, panelWidth, fadeCounter * (panelHeight / 10));
            }
            break;
        }
        case 8: {
            g.setClip(0, 0, width, height);
            g.fillRect(0, 0, width, height);
            drawBackground(g);
            drawHud(g);
            drawFlyingLetters(g);
            int mode = getMode();
            // The continue panel shows the title at revealCount 1, the countdown at 2 and its info
            // lines after that.
            if (continueOffer) {
                String title = game.getText(36);
                String info = game.getText(106);
                int panelWidth = width - (margin << 1);
                String[] infoRows = game.wrapText(info, panelWidth - (margin << 1), 22, charSpacing, 0, ' ');
                int panelX = margin;
                int panelHeight = (rowHeight << 2) + infoRows.length * (lineGap + (lineGap >> 1));
                int panelY = height - panelHeight >> 1;
                if (!fadeOut && !fadeIn) {
                    game.drawFrame(g, panelX, panelY, panelWidth, panelHeight);
                    int ty = panelY + (rowHeight >> 1);
                    int tx = width - game.textWidthStyle(title, charSpacing, titleFont) >> 1;
                    if (revealCount > 0) {
                        game.drawText(g, title, tx, ty, charSpacing, titleFont, 0, 0);
                    }
                    int timerY = ty + (rowHeight + (rowHeight >> 1));
                    String timerText = "" + continueTimer;
                    int timerX = width - game.textWidthStyle(timerText, charSpacing, titleFont) >> 1;
                    if (revealCount > 1) {
                        game.drawText(g, timerText, timerX, timerY, charSpacing, titleFont, 0, 0);
                    }
                    int rowY = timerY + (rowHeight + (rowHeight >> 1));
                    for (int i = 0; i < infoRows.length; i++) {
                        int rx = width - game.textWidthStyle(infoRows[i], charSpacing, 22) >> 1;
                        if (revealCount > 2 + i) {
                            game.drawText(g, infoRows[i], rx, rowY, charSpacing, 22, 0, 0);
                        }
                        rowY += rowHeight + (rowHeight >> 3);
                    }
                } else if (fadeCounter > 0) {
                    int fadeY = panelY + (10 - fadeCounter) * ((panelHeight >> 1) / 10);
                    game.drawFrame(g, panelX, fadeY, panelWidth, fadeCounter * (panelHeight / 10));
                }
                break;
            }
            // Plain game-over panel: title 49, a text chosen by 96 + getMode(), then the final
            // score.
            String title = game.getText(49);
            String info = game.getText(96 + mode);
            String scoreText = "" + getCurrentScore();
            String scoreLabel = game.getText(50) + ":";
            int panelWidth = width - (margin << 1);
            String[] titleRows = game.wrapText(title, panelWidth - (margin << 1), titleFont, charSpacing, 0, ' ');
            String[] infoRows = game.wrapText(info, panelWidth - (margin << 1), 22, charSpacing, 0, ' ');
            int panelX = margin;
            int panelHeight = (rowHeight << 2) + rowHeight + (rowHeight >> 2)
                    + (titleRows.length * (rowHeight + (rowHeight >> 2)) + infoRows.length * (rowHeight + (rowHeight >> 3)));
            int panelY = height - panelHeight >> 1;
            if (!fadeOut && !fadeIn) {
                game.drawFrame(g, panelX, panelY, panelWidth, panelHeight);
                int ty = panelY + (rowHeight >> 1);
                for (int i = 0; i < titleRows.length; i++) {
                    int tx = width - game.textWidthStyle(titleRows[i], charSpacing, titleFont) >> 1;
                    if (revealCount > i) {
                        game.drawText(g, titleRows[i], tx, ty, charSpacing, titleFont, 0, 0);
                    }
                    ty += rowHeight + (rowHeight >> 2);
                }
                int shown = titleRows.length;
                int infoY = ty + (rowHeight >> 1);
                for (int i = 0; i < infoRows.length; i++) {
                    int tx = width - game.textWidthStyle(infoRows[i], charSpacing, 22) >> 1;
                    if (revealCount > shown + i) {
                        game.drawText(g, infoRows[i], tx, infoY, charSpacing, 22, 0, 0);
                    }
                    infoY += rowHeight + (rowHeight >> 3);
                }
                int lineIndex = shown + infoRows.length;
                int labelY = infoY + (rowHeight >> 2);
                int labelX = width - game.textWidthStyle(scoreLabel, charSpacing, 22) >> 1;
                if (revealCount > lineIndex) {
                    game.drawText(g, scoreLabel, labelX, labelY, charSpacing, 22, 0, 0);
                }
                int scoreY = labelY + rowHeight;
                lineIndex++;
                int scoreX = width - game.textWidthStyle(scoreText, charSpacing, 6) >> 1;
                if (revealCount > lineIndex) {
                    game.drawText(g, scoreText, scoreX, scoreY, charSpacing, 6, 0, 0);
                }
                int afterScore = scoreY + (rowHeight + (rowHeight >> 2));
                String prompt = game.getText(35);
                int promptY = afterScore + (rowHeight >> 1);
                if (revealCount > lineIndex + 1 && (frame & 7) > 2) {
                    int promptX = width - game.textWidthStyle(prompt, charSpacing, 22) >> 1;
                    game.drawText(g, prompt, promptX, promptY, charSpacing, 22, 0, 0);
                }
            } else if (fadeCounter > 0) {
                int fadeY = panelY + (10 - fadeCounter) * ((panelHeight >> 1) / 10);
                game.drawFrame(g, panelX, fadeY, panelWidth, fadeCounter * (panelHeight / 10));
            }
            break;
        }
        case 9:
            g.setClip(0, 0, width, height);
            g.fillRect(0, 0, width, height);
            drawBackground(g);
            drawHud(g);
            drawFlyingLetters(g);
            break;
        case 10:
            g.setClip(0, 0, width, height);
            g.fillRect(0, 0, width, height);
            drawBackground(g);
            drawHud(g);
            drawFlyingLetters(g);
            break;
        case 12:
            g.setClip(0, 0, width, height);
            g.fillRect(0, 0, width, height);
            drawBackground(g);
            drawHud(g);
            drawFlyingLetters(g);
            drawNameEntry(g, getCurrentScore());
            break;
        default:
            break;
        }
        // Drawn last, so a hint dialog covers the whole screen.
        drawTransition(g);
    }

    /**
     * Pausing is allowed only in state 0, on a frame without a dialog.
     */
    protected boolean canPause() {
        boolean idle = true;
        if (busy || state != 0) {
            idle = false;
        }
        return idle;
    }

    // Slides the HUD corner panels in and out.
    private void advanceFrame() {
        // When isAlive() is false the left panel is forced down, even if a state asked for it to
        // rise.
        if (!isAlive()) {
            leftSlideIn = false;
            leftSlideOut = true;
        }
        // A panel moves one step per frame, so a full move takes 4 frames. Rising wins when both
        // are asked for, since lowering happens only when rising is not requested.
        if (leftSlideOut && leftSlide < 4 && !leftSlideIn) {
            leftSlide++;
        }
        if (rightSlideOut && rightSlide < 4 && !rightSlideIn) {
            rightSlide++;
        }
        if (leftSlideIn && leftSlide > 0) {
            leftSlide--;
            leftSlideOut = false;
        }
        if (rightSlideIn && rightSlide > 0) {
            rightSlide--;
            rightSlideOut = false;
        }
        messageTimer--;
    }

    /**
     * Draws the top bar with score, letter cells and lives, then the floor strip and bottom HUD
     * panels, the bottom-left count or coins, the bottom-right button, the subclass overlay and
     * the centre message.
     */
    private void drawHud(Graphics g) {
        g.setColor(game.palette[34]);
        g.setClip(0, 0, width, height);
        g.fillRect(0, 0, width, topBarHeight);
        String scoreText = "" + getCurrentScore();
        // The score and the lives each sit in a quarter-width column at their side of the top bar.
        int columnWidth = (width >> 2) - (sideMargin << 1);
        int scoreX = sideMargin + (columnWidth - game.textWidthStyle(scoreText, 0, 24) >> 1);
        int scoreY = (topBarHeight >> 1) - (lineGap >> 1);
        game.drawText(g, scoreText, scoreX, scoreY, 0, 24, 20, 0);
        Image icon = getCurrentIcon();
        // Shows getLives() - 1, never below 0.
        int lives = getLives() - 1;
        // While message 130 runs, the lives count blinks in step with the message.
        if (lives < 0) {
            lives = 0;
        }
        String livesText = "x" + lives;
        int livesWidth = game.textWidthStyle(livesText, 0, 24);
        if (messageTimer < 0 || messageId != 130 || messageTimer >= 0 && messageId == 130 && (messageTimer & 0xf) > 8) {
            if (icon != null) {
                // Mode 0 puts the count above the icon; other modes put it to the right of the
                // icon.
                if (getMode() == 0) {
                    int tx = width - sideMargin - columnWidth + (columnWidth - livesWidth >> 1);
                    int iconH = icon.getHeight();
                    int ty = topBarHeight - iconH - lineGap - (lineGap >> 3) >> 1;
                    game.drawText(g, livesText, tx, ty, 0, 24, 20, 0);
                    int iconY = ty + (lineGap + (lineGap >> 3));
                    int iconX = width - sideMargin - columnWidth + (columnWidth - icon.getWidth() >> 1);
                    g.setClip(0, 0, width, height);
                    g.drawImage(icon, iconX, iconY, Graphics.LEFT | Graphics.TOP);
                } else {
                    int iconX = width - sideMargin - columnWidth + (columnWidth - (icon.getWidth() + livesWidth) >> 1);
                    int iconH = icon.getHeight();
                    int iconY = topBarHeight - iconH >> 1;
                    g.setClip(0, 0, width, height);
                    g.drawImage(icon, iconX, iconY, Graphics.LEFT | Graphics.TOP);
                    int tx = iconX + icon.getWidth();
                    int ty = topBarHeight - lineGap >> 1;
                    game.drawText(g, livesText, tx, ty, 0, 24, 20, 0);
                }
            } else {
                int tx = width - sideMargin - columnWidth + (columnWidth - livesWidth >> 1);
                int ty = topBarHeight - lineGap >> 1;
                game.drawText(g, livesText, tx, ty, 0, 24, 20, 0);
            }
        }
        if (slotState != null) {
            int cellWidth = hudCellImage.getWidth();
            int cellX = width - cellWidth * slotState.length >> 1;
            int cellHeight = hudCellImage.getHeight();
            int cellY = topBarHeight - cellHeight >> 1;
            g.setColor(16777215);
            g.setClip(0, 0, width, height);
            for (int i = 0; i < slotState.length; i++) {
                g.drawImage(hudCellImage, cellX, cellY, Graphics.LEFT | Graphics.TOP);
                // Letters resting in their cell always show; blinking ones show in 4 of every 8
                // frames.
                if (slotState[i] == 1 || slotState[i] == 4 && (frame & 7) < 4) {
                    int letterX = cellX + (cellWidth - letterImages[i].getWidth() >> 1);
                    int letterY = cellY + (cellHeight - letterImages[i].getHeight() >> 1);
                    g.drawImage(letterImages[i], letterX, letterY, Graphics.LEFT | Graphics.TOP);
                }
                cellX += cellWidth;
            }
        }
        int buttonY = topBarHeight + fieldHeight + (bottomMargin >> 2) + lineGap;
        int buttonX = sideMargin;
        String prefix = "";
        int slideLeft = leftSlide;
        int slideRight = rightSlide;
        if (getMode() != 0) {
            // One extra tile covers the rest when the field width is not a multiple of the tile
            // width.
            int tiles = fieldWidth / floorTileA.getWidth() + 1;
            int tileX = fieldX;
            for (int i = 0; i < tiles; i++) {
                if ((i & 1) == 1) {
                    g.drawImage(floorTileA, tileX, topBarHeight, Graphics.LEFT | Graphics.TOP);
                } else {
                    g.drawImage(floorTileB, tileX, topBarHeight, Graphics.LEFT | Graphics.TOP);
                }
                tileX += floorTileA.getWidth();
            }
        }
        // A panel lowered by step s moves down s quarters of its height plus the remainder, so at
        // step 4 it is fully off the screen. A 45-pixel panel moves 12, 23, 34 and then 45 pixels.
        int leftStep = hudLeftImage.getHeight() / 4;
        int leftRest = hudLeftImage.getHeight() % 4;
        int borderX;
        // Border tiles run leftward from the left panel's right edge, and one more is placed at x
        // 0 to fill any gap.
        for (borderX = fieldX + hudLeftImage.getWidth() - hudBorderImage.getWidth(); borderX > 0; borderX -= hudBorderImage.getWidth()) {
            g.drawImage(hudBorderImage, borderX, topBarHeight + fieldHeight - hudBorderImage.getHeight(),
                    Graphics.LEFT | Graphics.TOP);
        }
        if (borderX > -hudBorderImage.getWidth()) {
            g.drawImage(hudBorderImage, 0, topBarHeight + fieldHeight - hudBorderImage.getHeight(),
                    Graphics.LEFT | Graphics.TOP);
        }
        if (slideLeft != 0) {
            g.drawImage(hudLeftImage, fieldX,
                    topBarHeight + fieldHeight - hudLeftImage.getHeight() + slideLeft * leftStep + leftRest,
                    Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawImage(hudLeftImage, fieldX, topBarHeight + fieldHeight - hudLeftImage.getHeight(),
                    Graphics.LEFT | Graphics.TOP);
        }
        // Edge tiles alternate from the left panel toward the middle, and a border piece clipped
        // to start after them closes the gap at the centre.
        int edgeCount = ((fieldWidth >> 1) - hudLeftImage.getWidth()) / floorEdgeA.getWidth();
        int edgeX = fieldX + hudLeftImage.getWidth();
        int edgeY = topBarHeight + fieldHeight - floorEdgeA.getHeight();
        for (int i = 0; i < edgeCount; i++) {
            if ((i & 1) == 1) {
                g.drawImage(floorEdgeA, edgeX, edgeY, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawImage(floorEdgeB, edgeX, edgeY, Graphics.LEFT | Graphics.TOP);
            }
            edgeX += floorEdgeA.getWidth();
        }
        g.setClip(edgeX, 0, width, height);
        g.drawImage(hudBorderImage, fieldX + (fieldWidth >> 1) - hudBorderImage.getWidth(),
                topBarHeight + fieldHeight - hudBorderImage.getHeight(), Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, width, height);
        int rightBorderX;
        // The right side mirrors the left: border tiles run to the screen edge, and edge tiles run
        // leftward from the right panel toward the middle.
        for (rightBorderX = fieldX + fieldWidth - hudRightImage.getWidth(); rightBorderX < width - hudBorderImage.getWidth(); rightBorderX += hudBorderImage.getWidth()) {
            g.drawImage(hudBorderImage, rightBorderX,
                    topBarHeight + fieldHeight - hudBorderImage.getHeight(), Graphics.LEFT | Graphics.TOP);
        }
        if (rightBorderX < width + hudBorderImage.getWidth()) {
            g.drawImage(hudBorderImage, rightBorderX, topBarHeight + fieldHeight - hudBorderImage.getHeight(),
                    Graphics.LEFT | Graphics.TOP);
        }
        int rightStep = hudRightImage.getHeight() / 4;
        int rightRest = hudRightImage.getHeight() % 4;
        if (slideRight != 0) {
            g.drawImage(hudRightImage, fieldX + fieldWidth - hudRightImage.getWidth(),
                    topBarHeight + fieldHeight - hudRightImage.getHeight() + slideRight * rightStep + rightRest,
                    Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawImage(hudRightImage, fieldX + fieldWidth - hudRightImage.getWidth(),
                    topBarHeight + fieldHeight - hudRightImage.getHeight(), Graphics.LEFT | Graphics.TOP);
        }
        int rightEdgeCount = ((fieldWidth >> 1) - hudRightImage.getWidth()) / floorEdgeA.getWidth();
        int rightEdgeX = fieldX + fieldWidth - hudRightImage.getWidth();
        int rightEdgeY = topBarHeight + fieldHeight - floorEdgeA.getHeight();
        for (int i = 0; i < rightEdgeCount; i++) {
            rightEdgeX -= floorEdgeA.getWidth();
            if ((i & 1) == 1) {
                g.drawImage(floorEdgeA, rightEdgeX, rightEdgeY, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawImage(floorEdgeB, rightEdgeX, rightEdgeY, Graphics.LEFT | Graphics.TOP);
            }
        }
        g.setClip(fieldX + (fieldWidth >> 1), 0, rightEdgeX - (fieldX + (fieldWidth >> 1)), height);
        g.drawImage(hudBorderImage, fieldX + (fieldWidth >> 1), topBarHeight + fieldHeight - hudBorderImage.getHeight(),
                Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, width, height);
        // The bottom-left count or coin display appears only outside the selection screen, the
        // continue offer and name entry, and while game.state is not 13.
        if (state != 4 && (state != 8 || !continueOffer) && game.state != 13 && state != 12) {
            if (itemTime > 0) {
                // Counts below 10 get a leading zero, so 7 shows as "07".
                String countText = "" + itemTime;
                if (itemTime < 10) {
                    countText = "0" + itemTime;
                }
                // The icon is the frame image for the selected cursor index.
                Image frameImage = getFrames()[cursor];
                buttonY = height - hudLeftImage.getHeight() + (hudLeftImage.getHeight() - frameImage.getHeight() >> 1);
                // While countBlink is set the count is hidden in 5 frames out of 8. The exception is
                // a count above 2 with no active count. countBlinkCycles drops once per 8-frame cycle.
                if (itemTime > 2 && getActiveCount() <= 0 || (frame & 7) > 4 || !countBlink) {
                    // The count of blink cycles drops on the last frame of each 8-frame cycle in
                    // which the count is drawn.
                    if (countBlink && (frame & 7) == 7) {
                        countBlinkCycles--;
                        if (countBlinkCycles <= 0) {
                            countBlink = false;
                        }
                    }
                    if (slideLeft != 0) {
                        if (frameImage != null) {
                            g.drawImage(frameImage, buttonX, buttonY + slideLeft * leftStep + leftRest,
                                    Graphics.LEFT | Graphics.TOP);
                            buttonX += hudLeftImage.getWidth() >> 1;
                        }
                        buttonY = height - lineGap - (lineGap >> 1) - bottomMargin;
                        game.drawText(g, countText, buttonX, buttonY + slideLeft * leftStep + leftRest, 0, 24, 20, 0);
                    } else {
                        if (frameImage != null) {
                            g.drawImage(frameImage, buttonX, buttonY, Graphics.LEFT | Graphics.TOP);
                            buttonX += hudLeftImage.getWidth() >> 1;
                        }
                        buttonY = height - lineGap - (lineGap >> 1) - bottomMargin;
                        game.drawText(g, countText, buttonX, buttonY, 0, 24, 20, 0);
                    }
                }
            } else if (hudPillImage != null) {
                buttonY = height - (hudPillImage.getHeight() >> 1) - bottomMargin;
                g.setClip(0, 0, width, height);
                if (slideLeft != 0) {
                    g.drawImage(hudPillImage, buttonX,
                            buttonY - (hudPillImage.getHeight() >> 1) + slideLeft * leftStep + leftRest,
                            Graphics.LEFT | Graphics.TOP);
                } else {
                    g.drawImage(hudPillImage, buttonX, buttonY - (hudPillImage.getHeight() >> 1),
                            Graphics.LEFT | Graphics.TOP);
                }
                prefix = prefix + " ";
                buttonX += hudPillImage.getWidth();
            }
            if (game.state != 13 && itemTime <= 0) {
                String coinsText = prefix + "x" + game.getCoins();
                // The coin count is hidden while the left panel is lowered at all.
                if (slideLeft == 0) {
                    game.drawText(g, coinsText, buttonX - 5, buttonY - (lineGap >> 1), 0, 24, 20, 0);
                }
            }
        } else {
            // During selection, the continue offer and name entry, the left panel shows the accept
            // button instead.
            if (okButton != null) {
                buttonY = height - (okButton.getHeight() >> 1) - bottomMargin;
                g.setClip(0, 0, width, height);
                if (slideLeft != 0) {
                    g.drawImage(okButton, buttonX,
                            buttonY - (okButton.getHeight() >> 1) + slideLeft * leftStep + leftRest,
                            Graphics.LEFT | Graphics.TOP);
                } else {
                    g.drawImage(okButton, buttonX, buttonY - (okButton.getHeight() >> 1), Graphics.LEFT | Graphics.TOP);
                }
                prefix = prefix + " ";
                buttonX += okButton.getWidth();
            }
            if (game.state != 13 && itemTime <= 0) {
                String coinsText = prefix + "x" + game.getCoins();
                if (slideLeft == 0) {
                    game.drawText(g, coinsText, buttonX - 7, buttonY - (lineGap >> 1), 0, 24, 20, 0);
                }
            }
        }
        // The right panel shows the back button in state 4, the close button on the continue offer
        // or in name entry, and the pause image otherwise.
        if (state == 4) {
            if (backButton != null) {
                g.setClip(0, 0, width, height);
                int bx = width - backButton.getWidth() - sideMargin;
                int by = height - backButton.getHeight() - bottomMargin;
                if (slideRight != 0) {
                    g.drawImage(backButton, bx, by + slideRight * rightStep + rightRest, Graphics.LEFT | Graphics.TOP);
                } else {
                    g.drawImage(backButton, bx, by, Graphics.LEFT | Graphics.TOP);
                }
            }
        } else {
            Image rightButton = null;
            if (state == 8 && continueOffer || state == 12) {
                if (closeButton != null) {
                    rightButton = closeButton;
                }
            } else if (pauseImage != null) {
                rightButton = pauseImage;
            }
            if (rightButton != null && game.state != 13) {
                g.setClip(0, 0, width, height);
                int bx = width - rightButton.getWidth() - sideMargin;
                int by = height - rightButton.getHeight() - bottomMargin;
                if (slideRight != 0) {
                    g.drawImage(rightButton, bx, by + slideRight * rightStep + rightRest, Graphics.LEFT | Graphics.TOP);
                } else {
                    g.drawImage(rightButton, bx, by + slideRight * rightStep + rightRest, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        drawOverlay(g);
        if (messageTimer > 0 && (messageTimer & 0xf) > 8) {
            String message;
            if (messageText != null) {
                message = messageText;
            } else {
                message = game.getText(messageId);
            }
            int messageWidth = game.textWidthStyle(message, 0, 6);
            // Shadow first, then the message itself.
            game.drawText(g, message, (width - messageWidth >> 1) + 1, topBarHeight + (fieldHeight - lineHeight >> 1) + 1, 0, 6, 0, 0);
            // The shadow is drawn one pixel down and right in style 6, and the message over it in
            // style 8.
            game.drawText(g, message, width - messageWidth >> 1, topBarHeight + (fieldHeight - lineHeight >> 1), 0, 8, 0, 0);
        }
    }

    /**
     * Sets every slot to empty, which needs no images, and stops any pending set payout.
     */
    public void resetLetters() {
        for (int i = 0; i < 6; i++) {
            setLetterState(i, 0);
        }
        letterBonusTimer = -1;
    }

    public int getRankIndex() {
        return rank;
    }

    public int getExitState() {
        return state;
    }

    /**
     * Ignored unless the slot is empty; otherwise the letter starts flying from (x, y) to its HUD
     * cell, and hint 0 may open.
     */
    public void collectLetter(int index, int x, int y) {
        if (slotState[index] == 0) {
            slotX[index] = x;
            slotY[index] = y;
            setLetterState(index, 2);
            showHint(0);
        }
    }

    /**
     * Advances the letter animations, pays out completed sets and watches for a full set.
     */
    private void updateSlots() {
        for (int i = 0; i < 6; i++) {
            switch (slotState[i]) {
            case 2:
                // Arrival is checked before moving, so a letter that reaches its cell switches
                // state on the next frame.
                if (slotY[i] == targetY[i] && slotX[i] == targetX[i]) {
                    setLetterState(i, 1);
                }
                // Each frame closes a quarter of the gap, and the letter snaps to the target once
                // the gap is under 4 pixels. A gap of 100 becomes 75, then 57, and so on.
                if (slotX[i] != targetX[i]) {
                    int diff = targetX[i] - slotX[i];
                    slotX[i] += diff >> 2;
                    if (diff < 0) {
                        diff = -diff;
                    }
                    if (diff < 4) {
                        slotX[i] = targetX[i];
                    }
                }
                if (slotY[i] != targetY[i]) {
                    int diff = targetY[i] - slotY[i];
                    slotY[i] += diff >> 2;
                    if (diff < 0) {
                        diff = -diff;
                    }
                    if (diff < 4) {
                        slotY[i] = targetY[i];
                    }
                }
                break;
            case 3:
                if (slotY[i] == targetY[i] && slotX[i] == targetX[i]) {
                    setLetterState(i, 0);
                }
                // Letters heading for the pill corner move more slowly, an eighth of the gap per
                // frame, and snap when the gap is under 8 pixels.
                if (slotX[i] != targetX[i]) {
                    int diff = targetX[i] - slotX[i];
                    slotX[i] += diff >> 3;
                    if (diff < 0) {
                        diff = -diff;
                    }
                    if (diff < 8) {
                        slotX[i] = targetX[i];
                    }
                }
                if (slotY[i] != targetY[i]) {
                    int diff = targetY[i] - slotY[i];
                    slotY[i] += diff >> 3;
                    if (diff < 0) {
                        diff = -diff;
                    }
                    if (diff < 8) {
                        slotY[i] = targetY[i];
                    }
                }
                break;
            case 4:
                // Blinking lasts until frame passes 25, counted from the reset in
                // setLetterState(4).
                if (frame > 25) {
                    setLetterState(i, 3);
                }
                break;
            default:
                break;
            }
        }
        // After 11 updates the set pays one coin, counts toward the summary bonus and may show
        // hint 1. All six letters then blink and fly to the pill corner.
        if (letterBonusTimer >= 0) {
            letterBonusTimer--;
            if (letterBonusTimer < 0) {
                game.setCoins(game.getCoins() + 1);
                letterSetCount++;
                showHint(1);
                for (int i = 0; i < 6; i++) {
                    setLetterState(i, 4);
                }
            }
        }
        if (letterBonusTimer < 0) {
            // All six letters collected starts the bonus countdown.
            int i;
            // The loop stops at the first letter not resting in its cell, so reaching 6 means a
            // full set.
            for (i = 0; i < 6 && slotState[i] == 1; i++) {
            }
            if (i >= slotState.length) {
                letterBonusTimer = 10;
            }
        }
    }

    /**
     * Only flying letters are drawn here; drawHud draws resting and blinking ones in their cells.
     */
    private void drawFlyingLetters(Graphics g) {
        g.setClip(0, 0, width, height);
        for (int i = 0; i < 6; i++) {
            switch (slotState[i]) {
            case 2:
            case 3:
                g.drawImage(letterImages[i], slotX[i], slotY[i], Graphics.LEFT | Graphics.TOP);
                break;
            default:
                break;
            }
        }
    }

    public Image getLetterImage(int index) {
        return letterImages[index];
    }

    private void setLetterState(int index, int newState) {
        switch (newState) {
        // The target is the centre of the letter's HUD cell, using the same cell layout that
        // drawHud draws.
        case 2: {
            int cellWidth = hudCellImage.getWidth();
            int cellsX = width - cellWidth * slotState.length >> 1;
            int cellHeight = hudCellImage.getHeight();
            int ty = (topBarHeight - cellHeight >> 1) + (cellHeight - letterImages[index].getHeight() >> 1);
            int tx = cellsX + cellWidth * index + (cellWidth - letterImages[index].getWidth() >> 1);
            targetX[index] = tx;
            targetY[index] = ty;
            break;
        }
        case 3: {
            // The target is the centre of the pill image at the bottom left, so hudPillImage must
            // be loaded.
            int ty = height - (hudPillImage.getHeight() >> 1) - bottomMargin;
            int tx = sideMargin + (hudPillImage.getWidth() >> 1);
            targetX[index] = tx;
            targetY[index] = ty;
            break;
        }
        case 4:
            // Resetting frame times the blink; each of the six calls resets it to the same value.
            frame = 0;
            break;
        default:
            break;
        }
        slotState[index] = newState;
    }

    public void initBubbles() {
        bubbleLife = new int[32];
        bubbleX = new int[32];
        bubbleY = new int[32];
        puffImage = game.loadImage("PUFF");
    }

    /**
     * Places a puff centred on (x, y) with 4 frames of life in the first free slot, or drops it
     * when all 32 slots are in use.
     */
    public void addPuff(int x, int y) {
        for (int i = 0; i < 32; i++) {
            if (bubbleLife[i] <= 0) {
                bubbleX[i] = x - (puffImage.getWidth() >> 1);
                bubbleY[i] = y - (puffImage.getHeight() >> 1);
                bubbleLife[i] = 4;
                break;
            }
        }
    }

    public void updatePuffs() {
        for (int i = 0; i < 32; i++) {
            if (bubbleLife[i] > 0) {
                bubbleLife[i]--;
            }
        }
    }

    public void drawPuffs(Graphics g, int xPos, int yPos) {
        g.setClip(0, 0, width, height);
        for (int i = 0; i < 32; i++) {
            if (bubbleLife[i] > 0) {
                // The four copies spread diagonally as life runs out, (4 - life) * 4 pixels: 0 at
                // life 4 and 12 at life 1.
                int spread = 4 - bubbleLife[i] << 2;
                g.drawImage(puffImage, xPos + bubbleX[i] + spread, yPos + bubbleY[i] + spread, Graphics.LEFT | Graphics.TOP);
                g.drawImage(puffImage, xPos + bubbleX[i] + spread, yPos + bubbleY[i] - spread, Graphics.LEFT | Graphics.TOP);
                g.drawImage(puffImage, xPos + bubbleX[i] - spread, yPos + bubbleY[i] - spread, Graphics.LEFT | Graphics.TOP);
                g.drawImage(puffImage, xPos + bubbleX[i] - spread, yPos + bubbleY[i] + spread, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Paints dialog content for styles other than 0, starting at fieldTop; drawDialog calls it.
     */
    public abstract void drawField(Graphics g, int fieldTop, int fieldStyle);

    /**
     * Called once by init with the field rectangle below the top bar.
     */
    public abstract void layout(int x, int y, int width, int height);

    /**
     * Called by loadStageImages with the stage index, before this class loads its own images for
     * that stage.
     */
    public abstract void loadImages(int step);

    /**
     * Called in states 0, 2 and 10 before the HUD slides advance.
     */
    public abstract void handleInput();

    /**
     * Called by setState for states 0, 2, 3, 7, 8, 9, 10, 12 and 13, before the state field
     * changes.
     */
    public abstract void onStateChanged(int newState);

    public abstract void drawBackground(Graphics g);

    public abstract void drawOverlay(Graphics g);

    public abstract void freeResources();

    /**
     * Mode value read throughout; 0 and 2 select different combo, door and HUD rules here.
     */
    public abstract int getMode();

    public abstract int getCharacter();

    public abstract int getCurrentScore();

    public abstract void setScore(int score);

    public abstract void setLives(int lives);

    /**
     * A false value forces the left panel down and keeps the selection screen from opening.
     */
    public abstract boolean isAlive();

    public abstract int getLives();

    /**
     * Countdown shown at the bottom left; above 0 it keeps the selection screen from opening.
     */
    public abstract int getItemTime();

    /**
     * Watched in state 0 to start the count blink; above 0 it keeps the selection screen from
     * opening.
     */
    public abstract int getActiveCount();

    public abstract void countLifeLost();

    public abstract Image getCurrentIcon();

    public abstract boolean[] getFlags();

    /**
     * Number of selectable items; the cursor wraps at this value.
     */
    public abstract int getSlotCount();

    public abstract int getNameTextBase();

    public abstract int getInfoTextBase();

    /**
     * Indexed by cursor, so it must hold at least getSlotCount() entries.
     */
    public abstract int[] getPrices();

    public abstract boolean isUsable(int index);

    /**
     * Consulted only when game.wrapSkip is set, to choose which items the cursor skips.
     */
    public abstract boolean isFree(int index);

    /**
     * Called after the price has been taken from the coins.
     */
    public abstract void useItem(int index);

    /**
     * Indexed by cursor in drawHud for the icon beside the countdown.
     */
    public abstract Image[] getFrames();

    /**
     * Indexed by cursor in state 4; a null array or a null entry means no picture is drawn.
     */
    public abstract Image[] getSprites();
}
