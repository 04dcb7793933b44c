import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The brick game, played through Game2 in one boot: its tests run in name order, each going on
// from where the one before left the game. Where a test needs the wall gone or the ball past the
// bat, it sets the screen's fields.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArkanoidScreenTest {

    private static Game2 game;
    private static ArkanoidScreen screen;

    private static Field field(String name) throws Exception {
        return Harness.field(screen, name);
    }

    private static int bricksLeft() throws Exception {
        // Counts the bricks still standing: a brick counts while its value is above zero, and b_
        // clears the wall by zeroing each one.
        int[] bricks = (int[]) field("bricks").get(screen);
        int n = 0;
        for (int i = 0; i < bricks.length; i++) {
            if (bricks[i] > 0) {
                n++;
            }
        }
        return n;
    }

    // Sends the ball below the field.
    private static void dropBall() throws Exception {
        // A stuck ball stays on the bat, so it is released before it is moved.
        field("stuck").setBoolean(screen, false);
        // The shift by 3 gives ballY in eighths of a pixel: with H at 320 this is (320 + 8) * 8 =
        // 2624, eight pixels below the field.
        field("ballY").setInt(screen, (game.H + 8) << 3);
    }


    private static void waitFor(String what, Harness.Check check) throws Exception {
        Harness.waitFor(game, what, check);
    }

    @BeforeClass
    public static void chooseTheBrickGame() throws Exception {
        game = Harness.bootToGame(0);
        screen = (ArkanoidScreen) game.screen;
    }

    @Test
    public void a_aBrickHitScoresAndBreaks() throws Exception {
        // A fresh game: no score and a full wall of 50 bricks.
        assertEquals(0, screen.getCurrentScore());
        assertEquals(50, bricksLeft());
        Harness.press(game, Canvas.FIRE);
        waitFor("a brick hit", new Harness.Check() {
            public boolean done() {
                return screen.getCurrentScore() > 0;
            }
        });
        // The first brick the ball meets is a red one, broken by one hit.
        assertEquals(50, screen.getCurrentScore());
        assertEquals(49, bricksLeft());
        // Holds the ball on the bat for the next tests.
        field("stuck").setBoolean(screen, true);
    }

    @Test
    public void b_clearingTheFieldCompletesTheLevel() throws Exception {
        int score = screen.getCurrentScore();
        int[] bricks = (int[]) field("bricks").get(screen);
        // The array is the screen's own, so zeroing it in place clears the wall the game plays on.
        for (int i = 0; i < bricks.length; i++) {
            bricks[i] = 0;
        }
        Harness.nextLevel(game);
        assertTrue(bricksLeft() > 0);
        // No ball lost: the 3000 bonus.
        assertEquals(score + 3000, screen.getCurrentScore());
    }

    @Test
    public void c_aMissedBallCostsALife() throws Exception {
        final int lives = screen.getLives();
        dropBall();
        waitFor("a life lost", new Harness.Check() {
            public boolean done() {
                return screen.getLives() == lives - 1;
            }
        });
        // livesLost counts from the boot; no ball was lost before this test, which is what earned
        // the 3000 bonus in b_.
        assertEquals(1, screen.livesLost);
        // The next ball comes on the bat.
        waitFor("a new ball", new Harness.Check() {
            public boolean done() {
                return screen.isAlive();
            }
        });
    }

    @Test
    public void d_gameOverReachesNameEntry() throws Exception {
        // With one life left, the next missed ball ends the game.
        screen.setLives(1);
        dropBall();
        waitFor("game over", new Harness.Check() {
            public boolean done() {
                return screen.getExitState() == 8;
            }
        });
        // A score for the table; a key once the game-over panel has opened.
        screen.setScore(50000);
        Harness.enterName(game);
        // Table 0 belongs to the first game in the selector; row 0 is the top, where 50000 lands.
        assertEquals(50000, game.getScoreAt(0, 0));
    }
}
