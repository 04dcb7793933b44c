import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The maze game, played through Game2 in one boot: its tests run in name order, each going on
// from where the one before left the game. The chasers (Karts) are held still by the freeze item,
// and a test puts one on the player's cell where it needs a touch.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PacmanScreenTest {

    private static Game2 game;
    private static PacmanScreen screen;

    private static Object get(String name) throws Exception {
        return Harness.field(screen, name).get(screen);
    }

    private static void set(String name, int value) throws Exception {
        Harness.field(screen, name).setInt(screen, value);
    }

    private static int getInt(String name) throws Exception {
        // Reflection returns int fields boxed as Integer.
        return ((Integer) get(name)).intValue();
    }

    private static void waitFor(String what, Harness.Check check) throws Exception {
        Harness.waitFor(game, what, check);
    }


    // Closes the hint dialogs that open on the way.
    private static void closeHints() throws Exception {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(600);
            // animState 0 means no dialog is open. This gives up after 10 tries of 600 ms each.
            if (screen.animState == 0) {
                return;
            }
            Harness.press(game, Canvas.FIRE);
        }
    }

    // Puts chaser i, still, on the player's cell.
    private static Kart touchPlayer(int i) throws Exception {
        Kart k = ((Kart[]) get("chasers"))[i];
        int cols = getInt("cols");
        int x = getInt("cellX");
        int y = getInt("cellY");
        // A cell is 8 units wide, and the chaser is placed 1 unit inside it: cell (11, 9) gives
        // (89, 73).
        k.setPosX(x * 8 + 1);
        k.setPosY(y * 8 + 1);
        // Cells are numbered by rows: (11, 9) with 24 columns is 11 + 9 * 24 = 227.
        k.setCell(x + y * cols);
        k.setHidden(false);
        ((int[]) get("chaserWait"))[i] = 0;
        return k;
    }

    @BeforeClass
    public static void chooseTheMaze() throws Exception {
        game = Harness.bootToGame(2);
        screen = (PacmanScreen) game.screen;
        waitFor("maze built", new Harness.Check() {
            public boolean done() throws Exception {
                return get("map") != null && screen.getExitState() == 0;
            }
        });
        closeHints();
        set("item", 1);
        set("itemTimer", 1000000);
    }

    // Up from the start eats the two dots above it; the TileMap shows floor there, its flags stay.
    @Test
    public void a_theArrowsEatDots() throws Exception {
        assertEquals(2, screen.getMode());
        assertEquals(0, screen.getCharacter());
        final TileMap map = (TileMap) get("map");
        assertEquals(24, map.getCols());
        // The tile is 2 before the dot is eaten and the floor, 0, after.
        assertEquals(2, map.getTile(11, 8));
        Harness.press(game, Canvas.UP);
        waitFor("stopped at the wall", new Harness.Check() {
            public boolean done() throws Exception {
                // A negative moveDir means the player has stopped.
                return getInt("cellY") == 7 && getInt("moveDir") < 0;
            }
        });
        // Two dots at 10 each.
        assertEquals(20, screen.getCurrentScore());
        assertEquals(0, map.getTile(11, 8));
        assertEquals(0, map.getTile(11, 7));
        // Bit 2 of the flag stays set after the dot is eaten.
        assertEquals(2, map.getFlag(11, 8) & 2);
        // Cell 11 + 6 * 24 = 155, the wall just above row 7.
        assertTrue(((Level) get("level")).isBlocked(11 + 6 * 24));
    }

    // A map scrolled past a tile edge wraps round its buffer: drawn at an offset, it shows the
    // picture it shows at the origin, moved by that offset.
    @Test
    public void a_theMapDrawsTheSameAtAnOffset() throws Exception {
        TileMap map = new TileMap(game, "MZ0", 64, 64, (Image) get("tiles"));
        // Scrolling 12 each way puts the view past a tile edge, so drawing wraps round the buffer.
        map.scrollHorizontal(12);
        map.scrollVertical(12);
        Image atOrigin = Image.createImage(120, 120);
        Image moved = Image.createImage(120, 120);
        map.drawWrapped(atOrigin.getGraphics(), 0, 0);
        map.drawWrapped(moved.getGraphics(), 40, 30);
        int[] expected = new int[64 * 64];
        int[] shown = new int[64 * 64];
        atOrigin.getRGB(expected, 0, 64, 0, 0, 64, 64);
        // The 64 × 64 block at the drawing offset must match the one drawn at the origin.
        moved.getRGB(shown, 0, 64, 40, 30, 64, 64);
        assertTrue(Arrays.equals(expected, shown));
    }

    @Test
    public void b_aChaserCostsALife() throws Exception {
        touchPlayer(0);
        waitFor("life lost", new Harness.Check() {
            public boolean done() {
                // One of the three lives a game starts with is lost.
                return screen.getLives() == 2;
            }
        });
        assertEquals(1, screen.livesLost);
        // The character reads 1 during the death and 0 once the player is back.
        assertEquals(1, screen.getCharacter());
        waitFor("back at the start", new Harness.Check() {
            public boolean done() throws Exception {
                return screen.getCharacter() == 0;
            }
        });
        // Back on the start row, 9; the start cell is (11, 9).
        assertEquals(9, getInt("cellY"));
    }

    // After a power pill the touch stuns the chaser: 100 points and a combo hit; once its puffs
    // are over it is back at the door.
    @Test
    public void c_aPowerPillLetsThePlayerStunAChaser() throws Exception {
        final int score = screen.getCurrentScore();
        set("pillTimer", 250);
        final Kart k = touchPlayer(1);
        waitFor("stunned", new Harness.Check() {
            public boolean done() {
                return k.isStunned();
            }
        });
        assertEquals(score + 100, screen.getCurrentScore());
        assertEquals(2, screen.getLives());
        assertTrue(screen.getHitTotal() >= 1);
        closeHints();
        waitFor("home again", new Harness.Check() {
            public boolean done() throws Exception {
                return !k.isStunned() && k.getCell() == getInt("homeCell");
            }
        });
    }

    // The last dot ends the maze (state 7); a key then builds the next one, MZ1.
    @Test
    public void d_theLastDotClearsTheMaze() throws Exception {
        set("pillTimer", 0);
        boolean[] food = (boolean[]) get("food");
        for (int i = 0; i < food.length; i++) {
            food[i] = false;
        }
        // One dot, just right of the start cell: (12, 9), or 12 + 9 * 24 = 228.
        food[12 + 9 * 24] = true;
        set("foodLeft", 1);
        Harness.press(game, Canvas.RIGHT);
        Harness.nextLevel(game);
        // MZ1 is 22 columns wide, where MZ0 was 24.
        assertEquals(22, ((TileMap) get("map")).getCols());
        assertEquals(2, getInt("stage"));
        assertFalse(((Level) get("level")).isBlocked(getInt("homeCell")));
    }

    // The last life lost: game over, the name entry, and the score at the top of table 2.
    @Test
    public void e_theLastLifeEndsTheGameAndTheScoreGoesIntoTable2() throws Exception {
        closeHints();
        screen.setScore(5000);
        screen.setLives(1);
        // No coins, so the game cannot be continued.
        game.setCoins(0);
        touchPlayer(2);
        waitFor("game over", new Harness.Check() {
            public boolean done() {
                return screen.getExitState() == 8;
            }
        });
        Harness.enterName(game);
        assertEquals(5000, game.getScoreAt(0, 2));
        // Confirming the name entry straight away keeps text 20 as the name.
        assertEquals(game.getText(20), game.getScoreName(0, 2));
    }
}
