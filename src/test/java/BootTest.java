import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class BootTest {

    // Splash, language list, sound question, main menu; then the exit question, the demo screen,
    // the exit screen and the end of the MIDlet.
    @Test
    public void bootsToTheMenuAndExits() throws Exception {
        Game2 game = Harness.bootToMenu();
        assertTrue(game.soundOn);
        Harness.press(game, Canvas.DOWN);
        assertEquals(1, game.selectedRow);
        Harness.press(game, Canvas.UP);
        // -7 is a soft key: from the menu it brings up the question of state 30, which is also the
        // sound question at boot.
        Harness.press(game, -7);
        Harness.waitState(game, 30);
        Harness.press(game, Canvas.FIRE);
        // The game runs as the demo: the demo screen comes before the exit screen.
        Harness.waitState(game, 42);
        Harness.press(game, -7);
        Harness.waitState(game, 31);
        // The MIDlet ends on its own thread, so this polls for up to 200 × 50 ms = 10 s.
        for (int i = 0; i < 200 && !game.exitRequested; i++) {
            Thread.sleep(50);
        }
        assertTrue(game.exitRequested);
    }
}
