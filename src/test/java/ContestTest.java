import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The first contest by play, from a record store saved at progress 73: the hub's intro opens the
 * race; won, it leads on to the memory game; won too, the total of both opens the award in the
 * hub, whose fire sets the contest's level, saves it and returns to the house.
 */
public class ContestTest {
    static final int FIRE = -5;

    @Test
    public void theRaceAndTheMemoryGameWonEarnTheAward() throws Exception {
        Emulator game = Emulator.start();
        RaceTest.openHub(game, 73);
        assertEquals("the hub's intro at progress 73", 1, game.getInt("hubSubState"));
        win(game, 0, 380 + 300);
        byte[] levels = (byte[]) game.get("cellLevels");
        levels[0] = 0;
        game.call("saveLoadRecord", new Class[] {boolean.class}, new Object[] {Boolean.FALSE});
        assertEquals("as saved", 4, levels[0]);
    }

    /**
     * From the hub's intro: the race won, the memory game won, their total (checked) and the award
     * of the given contest, then the house.
     */
    static void win(Emulator game, int contest, int total) throws Exception {
        game.press(FIRE);
        assertEquals("the race", 51, game.waitState(30000, 51));
        game.frames(3);
        assertEquals("won", 17, RaceTest.race(game, true));
        // Each result is read before a key: its texts are drawn from its tenth frame on.
        game.frames(15);
        game.press(FIRE);
        assertEquals("on to the memory game", 48, game.waitState(30000, 48));
        game.frames(3);
        assertEquals("won", 11, MemoryTest.playAllRounds(game));
        game.frames(15);
        game.press(FIRE);
        assertEquals("the total", 12, game.getInt("subGameState"));
        assertEquals("the race's points and the memory game's", total,
                game.getInt("bonusDistance") + game.getInt("baseDistance"));
        game.frames(15);

        game.press(FIRE);
        assertEquals("back to the hub", 78, game.waitState(30000, 78));
        for (int i = 0; i < 100 && game.getInt("exitRequest") < 30; i++)
            game.frames(1);
        assertEquals("the award", 4, game.getInt("hubSubState"));
        game.press(FIRE);
        assertEquals("the house", 33, game.waitState(30000, 33));
        assertEquals("the contest's level", 4, ((byte[]) game.get("cellLevels"))[contest]);
    }
}
