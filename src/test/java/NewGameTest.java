import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A new game from the main menu: the adoption room's tutorial (the opening talk, picking a pet,
 * the yes/no question, naming the pet with the multi-tap keys, the last question), then the house,
 * where the player's figure moves. The pet, its name and the progress stand in the record store.
 * Quit to the menu and erased in the options, the next new game starts the tutorial over.
 */
public class NewGameTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, CLEAR = -8;

    @Test
    public void adoptsAndNamesAPetThenReachesTheHouse() throws Exception {
        Emulator game = Emulator.start();
        assertEquals("main menu", 16, game.toMainMenu());
        game.press(FIRE);
        toTheNameEntry(game);
        String defaultName = (String) game.call("getString", new Class[] {int.class}, new Object[] {28});
        assertEquals("an empty name starts as the default string", defaultName, new String((byte[]) game.get("packBuffer")));

        // Confirmed as it is, the name is the default; "no" to the last question asks again.
        game.press(LEFT_SOFT);
        assertEquals(defaultName, ((String[]) game.get("entryText"))[0]);
        assertEquals("the last question", 7, game.getInt("tutorialStep"));
        game.press(DOWN);
        game.press(FIRE);
        assertEquals("the name entry again", 5, game.getInt("tutorialStep"));

        game.typeBD();
        game.press(LEFT_SOFT);
        assertEquals("BD", ((String[]) game.get("entryText"))[0].trim());
        game.press(FIRE);

        assertEquals("the house loads", 32, game.waitState(3000, 32));
        assertEquals("the house", 33, game.waitState(30000, 33));
        assertEquals(0, game.getInt("currentRoom"));
        assertTrue("progress", game.getInt("storyProgress") >= 1);
        int x = game.unit(4, "posX");
        game.press(RIGHT);
        assertTrue("the figure moves right", game.unit(4, "posX") > x);

        // The record store holds the pet, its name and the progress: loading it undoes changes.
        byte[][] frameTable = (byte[][]) game.get("frameTable");
        byte pet = frameTable[0][0];
        frameTable[0][0] = (byte) (1 - pet);
        ((String[]) game.get("entryText"))[0] = "";
        game.set("storyProgress", new Integer(0));
        game.call("saveLoadRecord", new Class[] {boolean.class}, new Object[] {Boolean.FALSE});
        assertEquals(pet, frameTable[0][0]);
        assertEquals("BD", ((String[]) game.get("entryText"))[0]);
        assertTrue(game.getInt("storyProgress") >= 1);

        // Pause, quit, "yes"; options, erase, "yes"; the notice leaves for the main menu.
        game.press(LEFT_SOFT);
        game.press(DOWN);
        game.press(FIRE);
        game.press(DOWN);
        game.press(FIRE);
        assertEquals("the main menu", 16, game.waitState(30000, 16));
        game.press(DOWN);
        game.press(DOWN);
        game.press(FIRE);
        assertEquals("options", 24, game.waitState(3000, 24));
        game.press(DOWN);
        game.press(FIRE);
        assertEquals("the erase question", 20, game.getInt("gameState"));
        game.press(DOWN);
        game.press(FIRE);
        assertEquals("the main menu after the notice", 16, game.waitState(3000, 16));
        assertEquals(0, game.getInt("storyProgress"));

        // Play opens the adoption room's talk again, and a picked pet goes on to the name entry.
        game.press(FIRE);
        toTheNameEntry(game);
        assertEquals("the erased name gives the default", defaultName, new String((byte[]) game.get("packBuffer")));
    }

    /**
     * From Play: the adoption room's opening talk at the pet pick, closed; the figure steps onto the
     * first pet, fire picks it, and "yes" keeps it: the name entry.
     */
    static void toTheNameEntry(Emulator game) throws Exception {
        assertEquals("the adoption room's opening talk", 34, game.waitState(30000, 34));
        assertEquals(1, game.getInt("currentRoom"));
        assertEquals("the pet pick", 1, game.getInt("tutorialStep"));
        while (game.getInt("busyTimer") >= 0)
            game.press(FIRE);
        while (game.unit(4, "posX") >> 8 > 72)
            game.tap(LEFT);
        game.press(FIRE);
        assertEquals("the question about the picked pet", 3, game.getInt("tutorialStep"));
        game.press(FIRE);
        assertEquals("the name entry", 5, game.getInt("tutorialStep"));
    }
}
