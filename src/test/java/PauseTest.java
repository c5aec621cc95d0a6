import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The pause menu in play: the volume, help, quitting to the main menu with the game saved; and the
 * pause the game makes by itself when another screen hides it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    static final int DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static Emulator game;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.start();
    }

    @Test
    public void a_pausesSetsTheVolumeReadsHelpAndQuitsToTheMenu() throws Exception {
        game.playToHouse();
        game.press(LEFT_SOFT);
        assertEquals("the pause menu", 35, game.getInt("gameState"));

        // Row 2: right steps the volume up to 3 and stops there, the left soft key wraps it to 0,
        // left stops at 0; the level reaches the players as a percentage.
        game.press(DOWN);
        game.press(DOWN);
        for (int i = 0; i < 4; i++)
            game.press(RIGHT);
        assertEquals(3, game.getInt("volumeLevel"));
        assertEquals(100, game.getInt("volumePercent"));
        game.press(LEFT_SOFT);
        game.press(LEFT);
        assertEquals(0, game.getInt("volumeLevel"));
        game.press(RIGHT);
        game.press(RIGHT);
        assertEquals(66, game.getInt("volumePercent"));

        // Row 3: help from play, and the right soft key back to the pause menu.
        game.press(DOWN);
        game.press(FIRE);
        assertEquals("help from play", 82, game.getInt("gameState"));
        game.press(RIGHT_SOFT);
        assertEquals(35, game.getInt("gameState"));

        // Row 1: the quit question; "no" comes back, "yes" leaves for the main menu.
        game.press(DOWN);
        game.press(FIRE);
        assertEquals("the quit question", 36, game.getInt("gameState"));
        game.press(FIRE);
        assertEquals(35, game.getInt("gameState"));
        game.press(FIRE);
        game.press(DOWN);
        game.press(FIRE);
        assertEquals("the main menu", 16, game.waitState(30000, 16));

        // The quit saved the game: the record holds the volume set in the pause menu.
        game.set("volumeLevel", new Integer(0));
        game.call("saveLoadRecord", new Class[] {boolean.class}, new Object[] {Boolean.FALSE});
        assertEquals(2, game.getInt("volumeLevel"));
    }

    /**
     * Hidden in play, the game stops drawing; shown again, it opens the pause menu, and back
     * returns to play. Hidden again over the pause menu, it stays there and still returns to play.
     */
    @Test
    public void b_hidingPausesPlay() throws Exception {
        game.press(FIRE);
        assertEquals("the house again", 33, game.waitState(30000, 33));
        hideAndShow();
        assertEquals("paused", 35, game.getInt("gameState"));
        game.press(RIGHT_SOFT);
        assertEquals("back to play", 33, game.getInt("gameState"));

        game.press(LEFT_SOFT);
        game.press(DOWN);
        hideAndShow();
        assertEquals(35, game.getInt("gameState"));
        assertEquals("the menu starts on its first row", 0, game.getInt("selectedRow"));
        game.press(FIRE);
        assertEquals(33, game.getInt("gameState"));
    }

    /** Another screen comes up over the game, then the game's screen comes back. */
    static void hideAndShow() throws Exception {
        Display display = Display.getDisplay(game.midlet);
        display.setCurrent(new Form(""));
        long end = System.currentTimeMillis() + 3000;
        while (!((Boolean) game.get("suspended")).booleanValue() && System.currentTimeMillis() < end)
            Thread.sleep(10);
        long tick = game.getLong("frameTick");
        Thread.sleep(300);
        assertEquals("no frames while hidden", tick, game.getLong("frameTick"));
        display.setCurrent((Displayable) game.canvas);
        game.frames(3);
    }
}
