import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The catch round in room 3, reached from the house's zone 206 at progress 61: the pets hide at the
 * round's target points, the figure catches one by staying on it, each round has 21 seconds, and
 * every third catch ends a tier; the ninth gives the reward.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CatchRoundTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6;
    static Emulator game;

    /** A record store saved at progress 61, the house reloaded from it. */
    @BeforeClass
    public static void savedAtProgress61() throws Exception {
        game = Emulator.start();
        game.playToHouse();
        assertEquals("the house", 0, game.getInt("currentRoom"));
        saveAndReload(61, 0);
    }

    static void saveAndReload(int progress, int catches) throws Exception {
        game.set("completedStages", catches);
        game.saveAt(progress);
        house();
    }

    /** Waits for the house, closing the box that points the way to room 3 at progress 61. */
    static void house() throws Exception {
        game.waitState(30000, 33, 34);
        game.frames(10);
        while (game.getInt("busyTimer") >= 0 || game.getInt("gameState") == 34)
            game.press(FIRE);
        assertEquals(33, game.getInt("gameState"));
        assertEquals(0, game.getInt("currentRoom"));
    }

    @Test
    public void a_catchAPetThenTheTimeRunsOut() throws Exception {
        enterRoom3();
        assertEquals("a round at tier 0 with two pets", 0, game.getInt("roundTier"));
        catchOne();
        assertEquals("a box inside the round", 40, game.waitState(10000, 40));
        assertEquals(39, game.getInt("popupReturnState"));
        assertEquals(1, game.getInt("completedStages"));
        game.frames(10);
        game.press(FIRE);
        assertEquals("the box closes and the round goes on", 39, game.waitState(3000, 39));
        waitRound(3);
        assertEquals("time out asks to play again", 40, game.waitState(30000, 40));
        assertEquals(11, game.getInt("crashCount"));
        game.frames(5);
        game.press(DOWN);
        game.press(FIRE);
        assertEquals(32, game.waitState(3000, 32));
        house();
        assertEquals("the figure by the way to room 3", 360, game.unit(4, "posX") >> 8);
        assertEquals("the pet where the code puts it", 408, game.unit(0, "posX") >> 8);
    }

    @Test
    public void b_timerAndTiers() throws Exception {
        // Up to progress 111 the tiers stop at 1: 7 saved catches count as 3. Tier 1 hides two pets
        // at points 141-150, each round starts at 20999 ms and the time runs in play.
        saveAndReload(61, 7);
        enterRoom3();
        assertEquals(1, game.getInt("roundTier"));
        assertEquals(3, game.getInt("completedStages"));
        int[] picked = (int[]) game.get("lastTargets");
        assertTrue(picked[0] + "", picked[0] >= 141 && picked[0] < 146);
        assertTrue(picked[1] + "", picked[1] >= 146 && picked[1] < 151);
        int time = game.getInt("timeLeft");
        assertTrue(time + "", time <= 20999 && time > 19000);
        game.frames(10);
        assertTrue("the timer runs", game.getInt("timeLeft") < time);
        // The pause stops it; leaving from there returns to the house.
        game.press(LEFT_SOFT);
        assertEquals(41, game.waitState(3000, 41));
        time = game.getInt("timeLeft");
        game.frames(10);
        assertEquals(time, game.getInt("timeLeft"));
        game.press(UP);
        game.press(FIRE);
        assertEquals(32, game.waitState(3000, 32));
        house();

        // Later, tier 2 hides one pet at 151-155; the ninth catch ends the third tier with the
        // reward, which marks itself given (saveFlags[0] bit 4).
        saveAndReload(115, 8);
        enterRoom3();
        assertEquals(2, game.getInt("roundTier"));
        int pick = ((int[]) game.get("lastTargets"))[0];
        assertTrue(pick + "", pick >= 151 && pick < 156);
        catchOne();
        assertEquals("the tier's box", 40, game.waitState(10000, 40));
        assertEquals(9, game.getInt("completedStages"));
        game.frames(10);
        game.press(FIRE);
        assertEquals("the reward's popup", 34, game.waitState(10000, 34));
        waitRound(13);
        assertEquals("and its dialog", 34, game.getInt("gameState"));
        assertEquals(4, ((byte[]) game.get("saveFlags"))[0] & 4);
        game.frames(5);
        game.press(FIRE);
        assertEquals(32, game.waitState(3000, 32));
        house();
    }

    /** From the house's spawn points to zone 206 at tile (27, 12); fire leads to the round. */
    static void enterRoom3() throws Exception {
        while (x() != 440)
            game.tap(x() < 440 ? RIGHT : LEFT);
        while (y() != 200)
            game.tap(y() < 200 ? DOWN : UP);
        game.press(FIRE);
        assertEquals("the round", 39, game.waitState(30000, 39));
        assertEquals(3, game.getInt("currentRoom"));
        waitRound(3);
    }

    /** Steps the figure onto the first hidden pet and stays there until it is caught. */
    static void catchOne() throws Exception {
        int target = ((int[]) game.get("targetSlots"))[0];
        int tx = ((int[]) game.get("actorX"))[target] >> 8, ty = ((int[]) game.get("actorY"))[target] >> 8;
        while (game.getInt("crashCount") == 3) {
            if (Math.abs(x() - tx) > 8)
                game.tap(x() < tx ? RIGHT : LEFT);
            else if (Math.abs(y() - ty) > 8)
                game.tap(y() < ty ? DOWN : UP);
            else
                game.frames(1);
        }
        assertEquals("caught", 4, game.getInt("crashCount"));
    }

    static void waitRound(int state) throws Exception {
        for (int i = 0; i < 300 && game.getInt("crashCount") != state; i++)
            game.frames(1);
        assertEquals(state, game.getInt("crashCount"));
    }

    static int x() throws Exception {
        return game.unit(4, "posX") >> 8;
    }

    static int y() throws Exception {
        return game.unit(4, "posY") >> 8;
    }
}
