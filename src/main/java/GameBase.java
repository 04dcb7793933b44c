/*
 * Runs a Canvas game loop on its own thread and holds the state the subclass shares with its
 * screens. Each 40 ms frame latches the keys queued by the event callbacks, calls the subclass's
 * update, clears the one-frame pulses, applies any deferred pointer release and repaints. Key
 * presses reach the loop through a bit mask guarded by the object's lock, while held-key flags are
 * set directly by the callbacks. Images are cached by name, and prefs, coins and three five-entry
 * score tables are written as one record-store record and read back in the same order at init.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// The engine under Game2: the frame loop, input latches, resources, prefs and score tables.
public abstract class GameBase extends Canvas implements Runnable {

    public boolean initialized;
    public boolean exitRequested;
    public Thread thread;
    public int W;
    public int H;
    public int state;
    public boolean ready;
    public boolean suspended;
    public int selectedRow;
    public int spacing;
    // Last pointer position, kept after release.
    public int pointerX;
    public int pointerY;
    public boolean pointerDown;
    public boolean pointerLocked;
    public boolean wrapSkip;
    // Pulse latches: true for the frame after the key was pressed (the Held ones on key repeat).
    public boolean upPressed, downPressed, leftPressed, rightPressed, firePressed, selectPressed;
    public boolean leftSoft, rightSoft, upTapped, downTapped, leftTapped, rightTapped;
    public boolean actionPressed, actionHeld, leftDown, leftHeld, rightDown, rightHeld;
    public boolean letterUp, letterDown, letterUpHeld, letterDownHeld;
    public boolean actionUp, actionDown, actionLeft, actionRight, actionFire, anyKey;
    // Held keys: true from press to release (Alt: the number keys 2 and 8).
    public boolean keyUp, keyDown, keyLeft, keyRight, keyFire, keyUpAlt, keyDownAlt;
    public String buildName = "G2-1.0";
    public String buildKey = "b7Kq2";
    public String gameKey = "g90Tx";

    /**
     * The low byte holds a press and the same bits times K_REPEAT (the second byte) a repeat;
     * K_ANY, a bit above both, marks any press, even of an unmapped key.
     */
    private static final int K_UP = 1, K_DOWN = 2, K_LEFT = 4, K_RIGHT = 8, K_FIRE = 16, K_SELECT = 32,
            K_SOFT1 = 64, K_SOFT2 = 128, K_REPEAT = 256, K_ANY = 65536;
    /**
     * The event callbacks write this and latchKeys drains it on the loop thread, both under the
     * lock on this object.
     */
    private int pendingKeys;
    private boolean releasePending;
    private MIDlet app;
    private Random rnd = new Random();
    private Hashtable images = new Hashtable();
    private Vector tracks = new Vector();
    private int[] prefs = new int[32];
    private int coins;
    /**
     * Three tables of five, highest first. A score of 0 never enters, since empty slots hold 0 and
     * a tie ranks below.
     */
    private int[][] scores = new int[3][5];
    private String[][] names = new String[3][5];

    public abstract void update();

    public abstract void setMidlet(MIDlet midlet);

    public abstract void initGame();

    public void init(MIDlet midlet) {
        app = midlet;
        setMidlet(midlet);
        setFullScreenMode(true);
        W = getWidth();
        H = getHeight();
        // Saved prefs, coins and scores are loaded before initGame, so the game starts with them.
        loadState();
        initGame();
        initialized = true;
    }

    public void destroy() {
        exitRequested = true;
        stopMusicAll();
    }

    public void doExit() {
        exitRequested = true;
    }

    public void run() {
        while (!exitRequested) {
            long start = System.currentTimeMillis();
            latchKeys();
            update();
            clearPulses();
            // A release noted during the frame takes effect only after update has run, so a press
            // and release between two frames still give one frame with pointerDown true.
            if (releasePending) {
                releasePending = false;
                pointerDown = false;
            }
            repaint();
            serviceRepaints();
            // Aims at 40 ms a frame but sleeps at least 5 ms. Example: an update taking 30 ms
            // sleeps 10 ms; one taking 50 ms sleeps 5 ms.
            long wait = 40 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {}
        }
        destroy();
        app.notifyDestroyed();
    }

    // ---- input --------------------------------------------------------------

    private int keyBits(int keyCode) {
        // The two soft keys are matched by raw code first. Number keys 2, 8, 4, 6 and 5 map
        // straight to the direction and select bits, so getGameAction never sees them.
        if (keyCode == -6) {
            return K_SOFT1;
        }
        if (keyCode == -7) {
            return K_SOFT2;
        }
        switch (keyCode) {
            case KEY_NUM2:
                return K_UP;
            case KEY_NUM8:
                return K_DOWN;
            case KEY_NUM4:
                return K_LEFT;
            case KEY_NUM6:
                return K_RIGHT;
            case KEY_NUM5:
                return K_SELECT;
            default:
                break;
        }
        int action = 0;
        // getGameAction can throw for a code the device does not know. Such a key then gives no
        // bits, but keyPressed still sets K_ANY for it.
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {}
        switch (action) {
            case UP:
                return K_UP;
            case DOWN:
                return K_DOWN;
            case LEFT:
                return K_LEFT;
            case RIGHT:
                return K_RIGHT;
            case FIRE:
                return K_FIRE;
            default:
                return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        int bits = keyBits(keyCode);
        setHeld(bits, keyCode, true);
        synchronized (this) {
            // K_ANY is added even when bits is 0, so an unmapped key still sets anyKey.
            pendingKeys |= bits | K_ANY;
        }
    }

    protected void keyRepeated(int keyCode) {
        int bits = keyBits(keyCode);
        synchronized (this) {
            // Moves the bits into the repeat byte, with no K_ANY. Example: a repeating fire key
            // adds 16 * 256 = 4096.
            pendingKeys |= bits * K_REPEAT;
        }
    }

    protected void keyReleased(int keyCode) {
        setHeld(keyBits(keyCode), keyCode, false);
    }

    private void setHeld(int bits, int keyCode, boolean down) {
        if ((bits & K_UP) != 0) {
            // Number key 2 and the other up keys set separate flags, but releasing either clears
            // both, since both map to K_UP.
            keyUp = down && keyCode != KEY_NUM2;
            keyUpAlt = down && keyCode == KEY_NUM2;
        }
        if ((bits & K_DOWN) != 0) {
            keyDown = down && keyCode != KEY_NUM8;
            keyDownAlt = down && keyCode == KEY_NUM8;
        }
        if ((bits & K_LEFT) != 0) {
            keyLeft = down;
        }
        if ((bits & K_RIGHT) != 0) {
            keyRight = down;
        }
        if ((bits & (K_FIRE | K_SELECT)) != 0) {
            keyFire = down;
        }
    }

    // Moves the keys pressed since the last frame into the pulse latches.
    private void latchKeys() {
        int bits;
        synchronized (this) {
            bits = pendingKeys;
            pendingKeys = 0;
        }
        // With nothing pending, the latches stay as clearPulses left them, all false.
        if (bits == 0) {
            return;
        }
        // Dividing by K_REPEAT brings the repeat byte down, and the mask drops K_ANY. Example:
        // fire pressed then repeated gives 65536 + 4096 + 16; divided by 256 that is 272, masked
        // to 16, so actionHeld is set along with actionPressed.
        int rep = (bits / K_REPEAT) & 0xff;
        anyKey = true;
        upPressed = letterUp = actionUp = (bits & K_UP) != 0;
        downPressed = letterDown = actionDown = (bits & K_DOWN) != 0;
        leftPressed = leftDown = actionLeft = (bits & K_LEFT) != 0;
        rightPressed = rightDown = actionRight = (bits & K_RIGHT) != 0;
        firePressed = (bits & K_FIRE) != 0;
        selectPressed = (bits & K_SELECT) != 0;
        actionPressed = actionFire = (bits & (K_FIRE | K_SELECT)) != 0;
        leftSoft = (bits & K_SOFT1) != 0;
        rightSoft = (bits & K_SOFT2) != 0;
        letterUpHeld = (rep & K_UP) != 0;
        letterDownHeld = (rep & K_DOWN) != 0;
        leftHeld = (rep & K_LEFT) != 0;
        rightHeld = (rep & K_RIGHT) != 0;
        actionHeld = (rep & (K_FIRE | K_SELECT)) != 0;
    }

    /**
     * Runs right after update, so each pulse is seen by exactly one update call. Held flags such
     * as keyLeft are left alone.
     */
    private void clearPulses() {
        upPressed = downPressed = leftPressed = rightPressed = firePressed = selectPressed = false;
        leftSoft = rightSoft = upTapped = downTapped = leftTapped = rightTapped = false;
        actionPressed = actionHeld = leftDown = leftHeld = rightDown = rightHeld = false;
        letterUp = letterDown = letterUpHeld = letterDownHeld = false;
        actionUp = actionDown = actionLeft = actionRight = actionFire = anyKey = false;
    }

    public void clearTapState() {
        clearPulses();
    }

    // Swallows every key, held ones included.
    public void clearKeys() {
        clearTapState();
        keyUp = keyDown = keyLeft = keyRight = keyFire = keyUpAlt = keyDownAlt = false;
    }

    protected void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        pointerDown = true;
        // A new press cancels a release still waiting from the last frame.
        releasePending = false;
    }

    protected void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    // A release is seen after the frame that saw the press, so a quick tap is not lost.
    protected void pointerReleased(int x, int y) {
        pointerX = x;
        pointerY = y;
        releasePending = true;
    }

    // MicroEmulator also sends a hide after the show when the shown canvas is set again (start does
    // that on every startApp): it is still shown then, and goes on.
    protected void hideNotify() {
        suspended = !isShown();
    }

    protected void showNotify() {
        suspended = false;
    }

    // ---- resources ----------------------------------------------------------

    public DataReader openReader(String name) {
        return new DataReader(name, 0, 0);
    }

    // Returns null when the image is missing.
    public Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    public Image getImage(String name) {
        Image image = (Image) images.get(name);
        // Missing images are not cached, so each later request tries to load them again.
        if (image == null) {
            image = loadImage(name);
            if (image != null) {
                images.put(name, image);
            }
        }
        return image;
    }

    public Image createImage(int width, int height, String name) {
        return Image.createImage(width, height);
    }

    public MusicTrack loadSound(String name) {
        MusicTrack track = new MusicTrack(name);
        tracks.addElement(track);
        return track;
    }

    // Stops every track; playMusic then starts any track again.
    public void stopMusicAll() {
        ((Game2) this).musicIndex = -1;
        for (int i = 0; i < tracks.size(); i++) {
            ((MusicTrack) tracks.elementAt(i)).stop();
        }
    }

    // The UI click, when sound is on.
    public void playSound() {
        if (((Game2) this).soundOn) {
            try {
                // Plays MIDI note 84 for 20 ms at volume 40; failures are ignored.
                Manager.playTone(84, 20, 40);
            } catch (Exception e) {}
        }
    }

    // ---- numbers ------------------------------------------------------------

    // A number in [0, n); 0 when n <= 0.
    public int random(int n) {
        // Masking the sign bit keeps the remainder non-negative; for n of 6 the result is 0 to 5.
        return n <= 0 ? 0 : (rnd.nextInt() & 0x7fffffff) % n;
    }

    // Sine of an angle in degrees, times 256.
    public static int sin(int degrees) {
        // Truncates toward zero: sin(90) is 256, sin(60) is 221 (0.866 x 256 = 221.7), and
        // sin(-60) is -221.
        return (int) (Math.sin(Math.toRadians(degrees)) * 256);
    }

    // ---- prefs, coins and score tables, kept in one record ------------------

    public int getPref(int slot) {
        return prefs[slot];
    }

    public void setPref(int slot, int value) {
        prefs[slot] = value;
        // Each setPref, setCoins and successful addScore rewrites the whole record.
        commitState();
    }

    public int getCoins() {
        return coins;
    }

    public void setCoins(int value) {
        coins = value;
        commitState();
    }

    public int getScoreAt(int rank, int table) {
        return scores[table][rank];
    }

    public String getScoreName(int rank, int table) {
        return names[table][rank] == null ? "" : names[table][rank];
    }

    // Inserts the score in its table; returns its rank, or -1 when it does not make the table.
    public int addScore(int score, String name, int table) {
        int rank = 0;
        // Skips each entry at or above the score, so a tie goes below the older entry. Example:
        // with 900, 700, 700, 300, 0, a score of 700 takes rank 3, 300 moves to rank 4 and 0
        // leaves the table.
        while (rank < 5 && scores[table][rank] >= score) {
            rank++;
        }
        if (rank == 5) {
            return -1;
        }
        // Shifts the lower entries down from the bottom up, so none is overwritten before it is
        // copied; the old last entry is dropped.
        for (int i = 4; i > rank; i--) {
            scores[table][i] = scores[table][i - 1];
            names[table][i] = names[table][i - 1];
        }
        scores[table][rank] = score;
        names[table][rank] = name;
        commitState();
        return rank;
    }

    public void commitState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The record holds 32 prefs, the coin count, then five score and name pairs per table,
            // with a null name written as an empty string. loadState reads the same order.
            for (int i = 0; i < prefs.length; i++) {
                out.writeInt(prefs[i]);
            }
            out.writeInt(coins);
            for (int t = 0; t < 3; t++) {
                for (int r = 0; r < 5; r++) {
                    out.writeInt(scores[t][r]);
                    out.writeUTF(getScoreName(r, t));
                }
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("Game2", true);
            // An empty store gets its first record, which the record store numbers 1. Later
            // commits overwrite record 1 with the whole state.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    private void loadState() {
        try {
            RecordStore store = RecordStore.openRecordStore("Game2", true);
            if (store.getNumRecords() > 0) {
                // Reading stops at the first failure and the exception is swallowed, so fields
                // read before it keep their loaded values and the rest keep their defaults.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < prefs.length; i++) {
                    prefs[i] = in.readInt();
                }
                coins = in.readInt();
                for (int t = 0; t < 3; t++) {
                    for (int r = 0; r < 5; r++) {
                        scores[t][r] = in.readInt();
                        names[t][r] = in.readUTF();
                    }
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {}
    }
}
