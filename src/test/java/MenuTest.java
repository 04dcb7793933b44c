import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MenuTest {

    private static void choose(Game2 game, int row, int state) throws Exception {
        for (int i = 0; i < row; i++) {
            Harness.press(game, Canvas.DOWN);
        }
        Harness.press(game, Canvas.FIRE);
        Harness.waitState(game, state);
    }

    @Test
    public void optionsToggleTheSoundAndSwitchTheLanguage() throws Exception {
        Game2 game = Harness.bootToMenu();
        // Text 47 in the first language, to compare after the switch.
        String play = game.getText(47);
        choose(game, 1, 7);
        // FIRE on the first options row toggles the sound off.
        Harness.press(game, Canvas.FIRE);
        assertFalse(game.soundOn);
        // The second options row opens the language list (state 2); the second entry is chosen
        // there.
        choose(game, 1, 2);
        choose(game, 1, 7);
        // Pref 2 holds the index of the chosen language, here the second entry.
        assertEquals(1, game.getPref(2));
        assertFalse(play.equals(game.getText(47)));
    }

    @Test
    public void aScoreLandsInItsTableAndSurvivesARestart() throws Exception {
        Game2 game = Harness.bootToMenu();
        // Table 2 starts with 290 at the top and 240 at row 2, so a score of 250 lands at row 1.
        assertEquals(290, game.getScoreAt(0, 2));
        assertEquals(1, game.addScore(250, "ACE", 2));
        // A second Game2 set up on the same MIDlet reads the stored tables, standing in for a
        // restart.
        Game2 restarted = new Game2();
        restarted.init(game.midlet);
        assertEquals(250, restarted.getScoreAt(1, 2));
        assertEquals("ACE", restarted.getScoreName(1, 2));
        assertEquals(240, restarted.getScoreAt(2, 2));
        // -1 means the score is too low to enter the table.
        assertEquals(-1, restarted.addScore(99, "LOW", 2));
    }

    // Each page of the help list opens; the general page splits into its tagged parts.
    @Test
    public void helpPagesOpenAndSplitIntoTheirTaggedParts() throws Exception {
        Game2 game = Harness.bootToMenu();
        choose(game, 3, 10);
        // The state each help row opens, in list order.
        int[] pages = {35, 40, 39, 36, 37, 38};
        for (int i = 0; i < pages.length; i++) {
            // Back in the list the selection stays on the page just left, so each next page is one
            // DOWN away.
            choose(game, i == 0 ? 0 : 1, pages[i]);
            Harness.press(game, -7);
            Harness.waitState(game, 10);
        }
        String page = game.getText(123);
        // The part between <A1> and <A1E> must be non-empty, shorter than the page and free of
        // tags.
        String heading = game.replaceTag(page, "<A1>", "<A1E>", true);
        assertTrue(heading.length() > 0 && heading.length() < page.length());
        assertEquals(-1, heading.indexOf('<'));
    }

    // A ScrollingText's single line shows when it fits and marquees to its last letter when it
    // doesn't; its wrapping list starts over from its first line once all have left the view.
    @Test
    public void scrollingTextShowsEachLineAndStartsOver() throws Exception {
        Game2 game = Harness.bootToMenu();
        Image image = Image.createImage(120, 200);
        Graphics g = image.getGraphics();
        ScrollingText text = new ScrollingText(game);
        text.configure("OK", 0, 0, 100, 20, 22, 0, 0, false);
        text.paint(g);
        int[] pixels = new int[120 * 20];
        image.getRGB(pixels, 0, 120, 0, 0, 120, 20);
        boolean inked = false;
        for (int i = 0; i < pixels.length; i++) {
            // Ink is any pixel that differs from the bottom-right one of the line's strip.
            inked |= pixels[i] != pixels[pixels.length - 1];
        }
        assertTrue(inked);

        String line = "THE QUICK BROWN FOX";
        text.configure(line, 0, 0, 60, 20, 22, 0, 0, false);
        Field offset = Harness.field(text, "scrollOffset");
        int leftmost = 0;
        // 400 updates give the marquee time to reach its leftmost offset.
        for (int i = 0; i < 400; i++) {
            text.update();
            leftmost = Math.min(leftmost, offset.getInt(text));
        }
        // The line's right end and one "W" of margin inside the box.
        assertTrue(leftmost <= 60 - game.textWidth("W", 0, false) - game.textWidth(line, 0, false));

        text.setup("ONE TWO THREE", 0, 0, 40, 200, 22, 0, 0, ScrollingText.MODE_WRAP);
        Field forward = Harness.field(text, "forward");
        boolean startedOver = false;
        for (int i = 0; i < 300; i++) {
            text.update();
            text.paint(g);
            // forward turns false once the list starts over from its first line.
            startedOver |= !forward.getBoolean(text);
        }
        assertTrue(startedOver);
    }

    // In the demo the link shows the demo screen; its left soft key asks the platform to open the
    // URL of the language, and the MIDlet ends.
    @Test
    public void theBuyLinkAsksThePlatformToOpenItsUrl() throws Exception {
        final Vector messages = new Vector();
        // The headless host reports the platform request as a message; the listener collects the
        // texts.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                messages.addElement(text);
            }
        });
        Game2 game = Harness.bootToMenu();
        choose(game, 5, 42);
        Harness.press(game, -6);
        String url = "http://localhost:8000/buy/en";
        // Waits for up to 100 × 50 ms = 5 s.
        for (int i = 0; i < 100 && messages.toString().indexOf(url) == -1; i++) {
            Thread.sleep(50);
        }
        assertTrue(messages.toString().indexOf(url) != -1);
        assertTrue(game.exitRequested);
    }

    // Minimising MicroEmulator pauses the MIDlet: the pause overlay shows until it starts again,
    // and in a game the pause menu is open then.
    @Test
    public void pausingTheMidletShowsTheOverlayUntilItGoesOn() throws Exception {
        Game2 game = Harness.bootToMenu();
        MIDletAccess access = MIDletBridge.getMIDletAccess(game.midlet);
        // These calls pause and resume the MIDlet the way the host does when it is minimised.
        access.pauseApp();
        Thread.sleep(300);
        assertTrue(game.suspended);
        access.startApp();
        Thread.sleep(300);
        assertFalse(game.suspended);
        // In the menu, resuming leaves the state at 6.
        assertEquals(6, game.state);
        choose(game, 0, 11);
        choose(game, 0, 32);
        access.pauseApp();
        Thread.sleep(300);
        access.startApp();
        // Resuming during a game opens the pause menu, state 13.
        Harness.waitState(game, 13);
    }
}
