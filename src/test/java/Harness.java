import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the MIDlet `start` in MicroEmulator's headless host, with the JAD's properties, and
// drives the running Game2 as a user would: keys into the canvas, then wait for the screen.
public class Harness {

    // Game2 keeps the languages on offer in a static array that each boot edits, as if each ran in
    // a VM of its own.
    private static final String[] LANGUAGES = (String[]) Game2.langCodes.clone();
    private static Game2 last;

    public static Game2 boot() throws Exception {
        // The MIDlet that ends tells the host so once its loop is over, and the host then ends the
        // MIDlet current at that time: the last game ends before the next starts.
        if (last != null) {
            // The previous MIDlet is ended and its thread given up to 10 s to finish.
            last.doExit();
            last.thread.join(10000);
        }
        Game2.langCodes = (String[]) LANGUAGES.clone();
        // Record stores are kept in memory, and the MIDlet's properties come from the built JAD.
        final String[] args = {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320",
                "start", "--propertiesjad", "target/game2.jad"};
        Thread host = new Thread() {
            public void run() {
                Headless.main(args);
            }
        };
        // The host thread is a daemon, so it does not keep the JVM alive after the tests.
        host.setDaemon(true);
        host.start();
        // Display.getDisplay would make a Display of its own while the MIDlet makes one in startApp,
        // so the display the MIDlet keeps is read as it is.
        for (int i = 0; i < 400; i++) {
            Thread.sleep(50);
            MIDletAccess access = MIDletBridge.getMIDletAccess();
            DisplayAccess display = access == null ? null : access.getDisplayAccess();
            if (display != null && display.getCurrent() instanceof Game2) {
                last = (Game2) display.getCurrent();
                return last;
            }
        }
        throw new AssertionError("the MIDlet did not show its canvas");
    }

    // Presses and releases a game action (Canvas.UP, FIRE, ...) or, below 0, a raw key code (-6, -7
    // are the soft keys).
    public static void press(Game2 game, int key) throws Exception {
        // Game actions are mapped to this canvas's key codes; negative raw codes are passed
        // through unchanged.
        int code = key < 0 ? key : game.getKeyCode(key);
        game.keyPressed(code);
        game.keyReleased(code);
        // Spaces the presses 150 ms apart.
        Thread.sleep(150);
    }

    // Waits until the game has settled in the state.
    public static void waitState(Game2 game, int state) throws Exception {
        // Waits for the state and for ready together, for up to 20 s.
        for (int i = 0; i < 400 && !(game.state == state && game.ready); i++) {
            Thread.sleep(50);
        }
        // Only the state is checked afterwards, so a state that was reached but never became ready
        // still passes.
        if (game.state != state) {
            throw new AssertionError("state " + game.state + ", expected " + state + (game.exitRequested ? ", ended" : ""));
        }
        // A further 200 ms after the state is reached.
        Thread.sleep(200);
    }

    // From a first start to the main menu: splash, language list (first entry), sound question (yes).
    public static Game2 bootToMenu() throws Exception {
        Game2 game = boot();
        waitState(game, 3);
        press(game, Canvas.FIRE);
        waitState(game, 2);
        press(game, Canvas.FIRE);
        waitState(game, 30);
        press(game, Canvas.FIRE);
        waitState(game, 6);
        return game;
    }

    // From a first start into the game of the variant: the game selector lists them in that order.
    public static Game2 bootToGame(int variant) throws Exception {
        Game2 game = bootToMenu();
        press(game, Canvas.FIRE);
        waitState(game, 11);
        // One DOWN for each entry above the variant.
        for (int i = 0; i < variant; i++) {
            press(game, Canvas.DOWN);
        }
        press(game, Canvas.FIRE);
        waitState(game, 32);
        return game;
    }

    public interface Check {
        boolean done() throws Exception;
    }

    // Waits up to 20 s for the check, closing the game's hint dialogs on the way.
    public static void waitFor(Game2 game, String what, Check check) throws Exception {
        for (int i = 0; i < 400 && !check.done(); i++) {
            // animState 1 is a hint dialog; FIRE closes it.
            if (game.screen != null && game.screen.animState == 1) {
                press(game, Canvas.FIRE);
            }
            Thread.sleep(50);
        }
        // Checked once more, so a condition met during the last sleep still passes.
        if (!check.done()) {
            throw new AssertionError(what);
        }
    }

    // A private field of a game screen, for the tests' shortcuts.
    public static Field field(Object object, String name) throws Exception {
        // getDeclaredField sees only fields declared in the object's own class, not inherited
        // ones.
        Field f = object.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    // From a cleared level: the tally, a key once it has opened, and the next level built.
    public static void nextLevel(final Game2 game) throws Exception {
        waitFor(game, "the level tally", new Check() {
            public boolean done() {
                return game.screen.getExitState() == 7;
            }
        });
        // Gives the tally 1 s to open before the key.
        Thread.sleep(1000);
        press(game, Canvas.FIRE);
        waitFor(game, "the next level", new Check() {
            public boolean done() {
                // Exit state 0 is a level in play again.
                return game.screen.getExitState() == 0;
            }
        });
    }

    // From the game-over panel: a key, the name entry confirmed, then the high-score tables.
    public static void enterName(final Game2 game) throws Exception {
        Thread.sleep(1000);
        press(game, Canvas.FIRE);
        waitFor(game, "name entry", new Check() {
            public boolean done() {
                return game.screen.getExitState() == 12;
            }
        });
        Thread.sleep(1000);
        press(game, Canvas.FIRE);
        waitState(game, 9);
    }
}
