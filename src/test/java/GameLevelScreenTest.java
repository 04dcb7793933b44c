import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The hopping game, played through Game2 in one boot: its tests run in name order, each going on
// from where the one before left the game (level 0 is FL0: balls, arrows, saws and three homes;
// level 1 is FL1, the escape under the ceiling). Where a test needs a shortcut, it sets the
// screen's fields.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameLevelScreenTest {

    private static Game2 game;
    private static GameLevelScreen screen;

    private static Field field(String name) throws Exception {
        return Harness.field(screen, name);
    }

    private static void waitFor(String what, Harness.Check check) throws Exception {
        Harness.waitFor(game, what, check);
    }

    // Waits until the player can hop: the intro pan over and no death running.
    private static void waitToHop() throws Exception {
        waitFor("the player ready", new Harness.Check() {
            public boolean done() throws Exception {
                return !field("introPan").getBoolean(screen) && field("playerMode").getInt(screen) == 0;
            }
        });
    }

    @BeforeClass
    public static void chooseTheHoppingGame() throws Exception {
        game = Harness.bootToGame(1);
        screen = (GameLevelScreen) game.screen;
    }

    @Test
    public void a_aBallCostsALife() throws Exception {
        final int lives = screen.getLevelIndex();
        waitToHop();
        // Row 1 is the lane of balls: waiting there, one comes.
        Harness.press(game, Canvas.UP);
        waitFor("a life lost", new Harness.Check() {
            public boolean done() {
                return screen.getLevelIndex() == lives - 1;
            }
        });
        assertEquals(1, screen.difficulty);
        waitToHop();
    }

    @Test
    public void b_theLastHomeWinsTheLevel() throws Exception {
        int score = screen.getCurrentScore();
        // Two homes reached, the player just below the middle one.
        field("goalsReached").setInt(screen, 2);
        field("posY").setInt(screen, 20);
        field("drawY").setInt(screen, 20);
        Harness.press(game, Canvas.UP);
        Harness.nextLevel(game);
        assertEquals(13, field("levelType").getInt(screen));
        // 250 for the home, 2000 for the last one, 1500 for a level with one life lost.
        assertEquals(score + 250 + 2000 + 1500, screen.getCurrentScore());
    }

    @Test
    public void c_gameOverReachesNameEntryAndTheTable() throws Exception {
        // The last life, no coin to continue, and the ceiling down on the player.
        screen.addBonus(1);
        game.setCoins(0);
        field("riseLevel").setInt(screen, 1000 << 3);
        waitFor("game over", new Harness.Check() {
            public boolean done() {
                if (screen.getExitState() != 8 && screen.getLevelIndex() == 0) {
                    // Fire skips the last death.
                    game.keyPressed(game.getKeyCode(Canvas.FIRE));
                    game.keyReleased(game.getKeyCode(Canvas.FIRE));
                }
                return screen.getExitState() == 8;
            }
        });
        screen.addScore(50000);
        Harness.enterName(game);
        assertEquals(50000, game.getScoreAt(0, 1));
        assertEquals("PLAYER", game.getCurrentText(0, 1));
    }
}
