import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * From the start to the main menu: the loading screens, the splash texts, the sound question
 * (answered "off", which is saved), the title and the main menu, whose rows the cursor moves
 * through and picks.
 */
public class StartToMenuTest {
    static final int UP = -1, DOWN = -2, FIRE = -5;

    @Test
    public void reachesTheMainMenuAndSavesTheSoundAnswer() throws Exception {
        Emulator game = Emulator.start();
        assertEquals("sound question", 12, game.waitState(30000, 12));
        assertEquals("the cursor starts on the second answer", 1, game.getInt("selectedRow"));
        game.press(DOWN);
        assertEquals("down wraps to the first answer", 0, game.getInt("selectedRow"));
        game.press(UP);
        game.press(FIRE);
        assertEquals("title", 14, game.waitState(3000, 14));
        assertEquals("sound off", 0, game.getInt("volumeLevel"));

        // The answer stands in the record store: loading it back undoes a change made since.
        game.set("volumeLevel", new Integer(3));
        game.call("saveLoadRecord", new Class[] {boolean.class}, new Object[] {Boolean.FALSE});
        assertEquals("saved sound answer", 0, game.getInt("volumeLevel"));

        game.press(FIRE);
        assertEquals("main menu", 16, game.waitState(3000, 16));
        assertEquals(0, game.getInt("selectedRow"));
        game.press(DOWN);
        game.press(DOWN);
        assertEquals(2, game.getInt("selectedRow"));
        game.press(FIRE);
        assertEquals("options", 24, game.waitState(3000, 24));
    }
}
