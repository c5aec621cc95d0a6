import static org.junit.Assert.assertEquals;

import java.lang.reflect.Constructor;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The track race from the contest hub, opened through the house's object menu from a record store
 * saved at progress 72: a race lost by missing the dodges, retried, and won by dodging at the
 * hints; the result panel then pays the win's coins. Then the rules of the race's event keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, FIRE = -5;
    static Emulator game;
    /** The key code of each key slot (1-4 directions, 5 fire, 6-10 '0', '1', '3', '7', '9'). */
    static final int[] SLOT_KEYS = {0, UP, DOWN, LEFT, -4, FIRE, '0', '1', '3', '7', '9'};

    @BeforeClass
    public static void toTheHub() throws Exception {
        game = Emulator.start();
        openHub(game, 72);
        assertEquals("the hub's intro at progress 72", 1, game.getInt("hubSubState"));
    }

    /**
     * From the start into the house, the progress saved at the given step through the game's own
     * save and the room reloaded; then the house's way to the contest hub.
     */
    static void openHub(Emulator game, int progress) throws Exception {
        game.playToHouse();
        game.saveAt(progress);
        assertEquals("the house again", 33, game.waitState(30000, 33));
        hubFromTheHouse(game);
    }

    /** The figure walks to the object menu's zone (tile 2, 13); the menu's entry 2 opens the hub (78). */
    static void hubFromTheHouse(Emulator game) throws Exception {
        game.walkTo(2, 13);
        game.clearOfPet();
        game.press(FIRE);
        assertEquals("the object menu", Boolean.TRUE, game.get("paused2"));
        game.press(DOWN);
        game.press(DOWN);
        game.press(FIRE);
        assertEquals("the contest hub", 78, game.waitState(30000, 78));
        game.frames(15);
    }

    /** A minigame's end left with the given key: back to the hub, on its result panel. */
    static void resultPanel(Emulator game, int key) throws Exception {
        game.press(key);
        assertEquals("back to the hub", 78, game.waitState(30000, 78));
        game.frames(5);
        assertEquals("the result panel", 3, game.getInt("hubSubState"));
    }

    /**
     * Runs the race from its intro to its end; with dodge set, presses up at each dodge's hint and
     * the keys of each key sequence.
     * Fire closes the finish picture.
     */
    static int race(Emulator game, boolean dodge) throws Exception {
        assertEquals("the race's intro", 1, game.getInt("racePhase"));
        game.press(FIRE);
        long end = System.currentTimeMillis() + 60000;
        int phase, pressed = -1;
        while ((phase = game.getInt("racePhase")) != 16 && phase != 17 && System.currentTimeMillis() < end) {
            int index = game.getInt("eventIndex");
            int[] events = (int[]) game.get("eventTable");
            if (dodge && phase == 4 && index != pressed && events[index] >> 24 == 2
                    && (events[index] & 0xffffff) - game.getInt("trackPosition") <= 28) {
                game.press(UP);
                pressed = index;
            }
            // A key sequence (phase 8): its next key.
            int next = game.getInt("comboIndex");
            if (dodge && phase == 8 && next < game.getInt("comboLength"))
                game.press(SLOT_KEYS[((int[]) game.get("comboKeys"))[next]]);
            if (phase == 15)
                game.press(FIRE);
            Thread.sleep(5);
        }
        return phase;
    }

    @Test
    public void a_lostThenRetriedAndWon() throws Exception {
        game.press(FIRE);
        assertEquals("the race", 51, game.waitState(30000, 51));
        game.frames(3);
        assertEquals("lost without a dodge", 16, race(game, false));
        assertEquals("no points", 0, game.getInt("runPoints"));

        game.press(FIRE);
        assertEquals("fire retries", 1, game.getInt("racePhase"));
        assertEquals("won by dodging", 17, race(game, true));
        assertEquals("two dodges and the lead", 40 + 40 + 300, game.getInt("runPoints"));

        int coins = game.getInt("coins");
        game.frames(3);
        resultPanel(game, FIRE);
        assertEquals(1, game.getInt("bestStageTime"));
        game.press(FIRE);
        assertEquals("50 coins for the win", coins + 50 * 256, game.getInt("coins"));
        assertEquals("the contest choice", 2, game.getInt("hubSubState"));
    }

    @Test
    public void b_eventKeys() throws Exception {
        game.set("suspended", Boolean.TRUE);
        Thread.sleep(300);
        ClassLoader loader = game.canvasClass.getClassLoader();
        Class actor = loader.loadClass("Actor");
        Constructor node = actor.getDeclaredConstructor(loader.loadClass("SpriteSheet"), int.class, int.class, actor);
        node.setAccessible(true);
        game.set("leftSprite", node.newInstance(null, 0, 0, null));
        byte[] keys = (byte[]) game.get("keyStates");
        game.set("eventTable", new int[] {2 << 24 | 200, 1 << 24 | 300, 4 << 24 | 400, 9 << 24 | 500});

        // A dodge (type 2) takes up or fire on its first frame: inside 8..28 before it, a clean
        // dodge (5), elsewhere a clumsy one (6); a held key does nothing.
        int[][] dodges = {{0, 172, 1, 1, 5}, {0, 192, 5, 1, 5}, {0, 171, 1, 1, 6}, {0, 193, 1, 1, 6},
            {0, 180, 1, 2, 4}, {0, 180, 2, 1, 4}, {2, 370, 1, 1, 5}, {2, 391, 1, 1, 6},
            // A jump (type 1) takes down or fire up to 40 before it, up not.
            {1, 260, 2, 1, 7}, {1, 310, 5, 1, 7}, {1, 259, 2, 1, 4}, {1, 280, 1, 1, 4}};
        for (int[] d : dodges) {
            game.set("eventIndex", d[0]);
            game.set("trackPosition", d[1]);
            game.set("racePhase", 4);
            keys[d[2]] = (byte) d[3];
            game.call("checkTriggerEvent", new Class[0], new Object[0]);
            keys[d[2]] = 0;
            assertEquals(java.util.Arrays.toString(d), d[4], game.getInt("racePhase"));
        }
        assertEquals("the jump lands 49 past the event", 349, game.getInt("creditsHeight"));

        // A key sequence (type 6) counts each right key on its first frame and fails when time
        // runs out.
        game.set("comboKeys", new int[] {7, 10, 0, 0});
        game.set("comboLength", 2);
        game.set("ratingTimer", 1500);
        game.set("comboIndex", 0);
        game.set("countdown", 100);
        game.set("racePhase", 8);
        int[][] presses = {{10, 1, 0}, {7, 2, 0}, {7, 1, 1}, {7, 1, 1}, {10, 1, 2}};
        for (int[] p : presses) {
            keys[p[0]] = (byte) p[1];
            game.call("tickSignalWait", new Class[0], new Object[0]);
            keys[p[0]] = 0;
            assertEquals(p[2], game.getInt("comboIndex"));
        }
        assertEquals(8, game.getInt("racePhase"));
        game.set("comboIndex", 1);
        game.set("countdown", 0);
        game.call("tickSignalWait", new Class[0], new Object[0]);
        assertEquals("out of time", 11, game.getInt("racePhase"));
        game.set("suspended", Boolean.FALSE);
    }
}
