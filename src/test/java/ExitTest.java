/*
 * The exit question is opened twice from the same main menu: first it is declined, then accepted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Leaving the game from the main menu: "no" backs out to the menu, "yes" ends the MIDlet. */
public class ExitTest {
    static final int DOWN = -2, FIRE = -5;

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        Emulator game = Emulator.start();
        assertEquals("main menu", 16, game.toMainMenu());
        // Five downs from the first row reach the exit entry.
        for (int i = 0; i < 5; i++)
            game.press(DOWN);
        game.press(FIRE);
        assertEquals("exit question", 18, game.waitState(3000, 18));
        // Fire on the first row is "no".
        game.press(FIRE);
        assertEquals("row 0 backs out", 16, game.waitState(3000, 16));

        for (int i = 0; i < 5; i++)
            game.press(DOWN);
        game.press(FIRE);
        game.waitState(3000, 18);
        game.press(DOWN);
        game.press(FIRE);
        // A negative state means the game's run loop has stopped.
        assertTrue("the run loop ends", game.waitState(5000, -1) < 0);
        assertEquals("the MIDlet is destroyed", null, org.microemu.MIDletBridge.getMIDletContext(game.midlet));
    }
}
