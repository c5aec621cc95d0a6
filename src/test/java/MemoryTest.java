import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The memory game from the contest hub, from a record store saved at progress 72: at that progress
 * the hub opens on the race, so a lost race and its result panel lead to the hub's choice, where
 * the memory game is the second row. There a right key and a wrong one, a second wrong key that
 * loses, the minigame pause (resume, quit to the house), a game won by repeating every round, then
 * the rules of the sequence check.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MemoryTest {
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static Emulator game;

    @BeforeClass
    public static void toTheMemoryGame() throws Exception {
        game = Emulator.start();
        RaceTest.openHub(game, 72);
        fromTheHubsIntro();
    }

    /** From the hub's intro: a lost race, its result panel, then the hub's second row. */
    static void fromTheHubsIntro() throws Exception {
        game.press(FIRE);
        game.waitState(30000, 51);
        game.frames(3);
        assertEquals("the race lost", 16, RaceTest.race(game, false));
        memoryGameFromTheEnd();
    }

    /** The right soft key from a lost end: the hub's result panel, then its second row. */
    static void memoryGameFromTheEnd() throws Exception {
        RaceTest.resultPanel(game, RIGHT_SOFT);
        game.press(FIRE);
        game.press(DOWN);
        game.press(FIRE);
        assertEquals("the memory game", 48, game.waitState(30000, 48));
        game.frames(3);
    }

    /** Waits for the playback (5) and returns its first lit button's key, then waits for input (6). */
    static int firstLitKey() throws Exception {
        while (game.getInt("subGameState") != 5)
            Thread.sleep(5);
        int lit = game.getInt("hiScoreAge");
        while (game.getInt("subGameState") != 6)
            Thread.sleep(5);
        return key(lit);
    }

    static int key(int code) {
        return code == 1 ? '1' : code == 2 ? '3' : code == 4 ? '7' : '9';
    }

    /**
     * From the start screen, repeats each round's sequence as it was played back (levelSlots, up to
     * the round's length) until the game ends; returns the end's sub-state (11 won, 10 lost).
     */
    static int playAllRounds(Emulator game) throws Exception {
        game.press(FIRE);
        long end = System.currentTimeMillis() + 120000;
        int sub;
        while ((sub = game.getInt("subGameState")) != 10 && sub != 11 && System.currentTimeMillis() < end) {
            int next = game.getInt("hiScoreValue");
            if (sub == 6 && next < game.getInt("hiScoreSlot"))
                game.press(key(((int[]) game.get("levelSlots"))[next]));
            else
                Thread.sleep(5);
        }
        return sub;
    }

    @Test
    public void a_aRightKeyThenAWrongOne() throws Exception {
        game.press(FIRE);
        game.press(firstLitKey());
        assertEquals("the right key", 1, game.getInt("hiScoreValue"));
        assertEquals("the round is done", 7, game.getInt("subGameState"));

        int right = firstLitKey();
        game.press(right == '1' ? '9' : '1');
        assertEquals("a wrong key fails", 8, game.getInt("subGameState"));
        game.frames(40);
        assertEquals("then one retry with a new sequence", 1, game.getInt("attempts"));
        assertEquals(3, game.getInt("subGameState"));
    }

    @Test
    public void b_aSecondWrongKeyLosesAndTheRightSoftKeyReturnsToTheHub() throws Exception {
        int right = firstLitKey();
        game.press(right == '1' ? '9' : '1');
        for (int i = 0; i < 100 && game.getInt("subGameState") == 8; i++)
            game.frames(1);
        // The result's texts are drawn from its tenth frame on: a player sees them before a key.
        game.frames(15);
        assertEquals("lost", 10, game.getInt("subGameState"));
        assertEquals(0, game.getInt("baseDistance"));
        memoryGameFromTheEnd();
        game.press(FIRE);
        assertEquals("its intro", 2, game.getInt("subGameState"));
    }

    @Test
    public void c_pauseResumesOrQuits() throws Exception {
        game.press(LEFT_SOFT);
        assertEquals("the quit dialog", 41, game.getInt("gameState"));
        assertEquals("on its second row", 1, game.getInt("selectedRow"));
        game.press(FIRE);
        assertEquals("resumes", 48, game.getInt("gameState"));
        game.press(LEFT_SOFT);
        game.press(UP);
        game.press(FIRE);
        assertEquals("quits to the house", 33, game.waitState(30000, 33));
        assertEquals(0, game.getInt("currentRoom"));
    }

    @Test
    public void d_everyRoundRepeatedWins() throws Exception {
        RaceTest.hubFromTheHouse(game);
        fromTheHubsIntro();
        assertEquals("won", 11, playAllRounds(game));
        assertEquals("two passes", 3, game.getInt("hiScoreTimer"));
        game.frames(15);
        RaceTest.resultPanel(game, FIRE);
        assertEquals(1, game.getInt("crashCount"));
    }

    @Test
    public void e_sequenceCheck() throws Exception {
        game.set("suspended", Boolean.TRUE);
        Thread.sleep(300);
        byte[] keys = (byte[]) game.get("keyStates");
        game.set("levelSlots", new int[] {4, 8, 8});
        game.set("hiScoreValue", 0);
        game.set("subGameState", 6);
        // Keys '1', '3', '7', '9' are slots 7-10 and codes 1, 2, 4, 8. Only a key's first frame
        // counts; a right key moves on and refills the time.
        int[][] presses = {{9, 2, 0, 5}, {9, 1, 1, 3000}, {10, 1, 2, 3000}};
        for (int[] p : presses) {
            keys[p[0]] = (byte) p[1];
            game.set("elapsedTime", 5L);
            game.call("checkSequenceInput", new Class[0], new Object[0]);
            keys[p[0]] = 0;
            assertEquals(p[2], game.getInt("hiScoreValue"));
            assertEquals(p[3], ((Long) game.get("elapsedTime")).longValue());
            assertEquals(6, game.getInt("subGameState"));
        }
        // Of two keys the first in that order counts: '1' where '9' was due is wrong.
        keys[7] = keys[10] = 1;
        game.call("checkSequenceInput", new Class[0], new Object[0]);
        keys[7] = keys[10] = 0;
        assertEquals("a wrong key fails", 8, game.getInt("subGameState"));
        assertEquals("and lights its button", 1, game.getInt("hiScoreAge"));
        assertEquals(2, game.getInt("hiScoreValue"));
        game.set("suspended", Boolean.FALSE);
    }
}
