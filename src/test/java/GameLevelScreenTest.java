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
// level 1 is FL1, the escape under the ceiling, with logs and spikes; level 3 is FL3, two pills to
// carry home; level 4 is FL4, one pill under the falling ceiling). Where a test needs a shortcut, it
// sets the screen's fields.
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
                // Ready means the intro pan is over and playerMode is back at 0.
                return !field("introPan").getBoolean(screen) && field("playerMode").getInt(screen) == 0;
            }
        });
    }

    // Carrying on row 0, where a delivery stage starts the player: the pill is delivered.
    private static void deliver() throws Exception {
        waitToHop();
        // Setting carrying while the player is on row 0 makes the screen deliver the pill. The
        // wait also ends on the tally (exit state 7), since the last delivery ends the stage.
        field("carrying").setBoolean(screen, true);
        waitFor("the delivery", new Harness.Check() {
            public boolean done() throws Exception {
                return !field("carrying").getBoolean(screen) || screen.getExitState() == 7;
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
        final int lives = screen.getLives();
        waitToHop();
        // Row 1 is the lane of balls: waiting there, one comes.
        Harness.press(game, Canvas.UP);
        waitFor("a life lost", new Harness.Check() {
            public boolean done() {
                return screen.getLives() == lives - 1;
            }
        });
        assertEquals(1, screen.livesLost);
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

    // A letter or a key lands on a log anywhere across its row, and on a spike row as far in as
    // on the other rows: spawn places are eighths of a pixel.
    @Test
    public void c_spawnPlacesLieAcrossTheRow() throws Exception {
        Hazard[] rows = (Hazard[]) field("hazards").get(screen);
        int checked = 0;
        for (int i = 0; i < rows.length; i++) {
            int width = rows[i].getWidth();
            int type = rows[i].getType();
            if (type == 6 || type == 7) {
                // Every log in the middle of the row.
                int[] positions = (int[]) Harness.field(rows[i], "positions").get(rows[i]);
                int tileWidth = Harness.field(rows[i], "tileWidth").getInt(rows[i]);
                for (int k = 0; k < positions.length; k++) {
                    // Puts the log's left edge where the log is centred, in eighths: with width
                    // 240 and tileWidth 32 this is (120 - 16) * 8 = 832.
                    positions[k] = (width / 2 - tileWidth / 2) << 3;
                }
                // The middle, in eighths; the logs move on while the test runs.
                int middle = width << 2;
                // 400 eighths is 50 pixels of slack for the logs that move on while the test runs.
                assertTrue(Math.abs(rows[i].findSpawn() - middle) < 400);
                assertTrue(Math.abs(rows[i].spawnPoint() - middle) < 400);
                checked++;
            } else if (type == 9) {
                int found = rows[i].findSpawn();
                // The spawn lies at least width eighths in: with width 240, between 240 and 1920
                // eighths, or 30 to 240 pixels.
                assertTrue(found >= width && found < (width << 3));
                checked++;
            }
        }
        // The level b_ reached has three such rows between the log and spike types. A smaller
        // count means the checks above never ran for some rows.
        assertEquals(3, checked);
    }

    // Stage 3 needs two deliveries, after an earlier delivery stage left its count at two: the
    // first one starts the stage over, the second ends it.
    @Test
    public void d_aDeliveryStageNeedsEachOfItsDeliveries() throws Exception {
        // Stage and deliveries are carried into the level that is built next. Setting state 7 ends
        // the current level as a cleared one would.
        field("stage").setInt(screen, 3);
        field("deliveries").setInt(screen, 2);
        screen.setState(7);
        Harness.nextLevel(game);
        assertEquals(11, field("levelType").getInt(screen));
        deliver();
        // After the first delivery the level must still be running.
        assertEquals(0, screen.getExitState());
        deliver();
        Harness.nextLevel(game);
        assertEquals(12, field("levelType").getInt(screen));
        waitToHop();
    }

    @Test
    public void e_gameOverReachesNameEntryAndTheTable() throws Exception {
        // The last life, no coin to continue, and the ceiling down on the player.
        screen.setLives(1);
        // No coins, so the game cannot be continued.
        game.setCoins(0);
        // The ceiling is set 1000 << 3 = 8000 eighths, or 1000 pixels, which brings it down on the
        // player.
        field("riseLevel").setInt(screen, 1000 << 3);
        waitFor("game over", new Harness.Check() {
            public boolean done() {
                if (screen.getExitState() != 8 && screen.getLives() == 0) {
                    // Fire skips the last death.
                    game.keyPressed(game.getKeyCode(Canvas.FIRE));
                    game.keyReleased(game.getKeyCode(Canvas.FIRE));
                }
                return screen.getExitState() == 8;
            }
        });
        screen.setScore(50000);
        Harness.enterName(game);
        // Table 1 belongs to the second game; a single key at name entry confirms the name as
        // offered.
        assertEquals(50000, game.getScoreAt(0, 1));
        assertEquals("PLAYER", game.getScoreName(0, 1));
    }
}
