import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Rooms from the house: the door to room 2 and back, and the level-end wipe, both from a new game
 * whose progress the test commits first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomsTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    static Emulator game;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.start();
        game.playToHouse();
    }

    @Test
    public void a_goesThroughTheDoorToRoom2AndBack() throws Exception {
        commit(33);
        int[] stats = (int[]) unitField(0, "stats");
        stats[5] = 1000;
        // Zone 209 at tile (18, 1) leads to room 2, which adds 2000 to stat 5 as it loads.
        game.walkTo(18, 1);
        game.clearOfPet();
        game.press(FIRE);
        assertEquals("room 2 loads", 32, game.waitState(3000, 32));
        assertEquals(33, game.waitState(30000, 33));
        assertEquals(2, game.getInt("currentRoom"));
        stats = (int[]) unitField(0, "stats");
        assertTrue("stat 5 " + stats[5], stats[5] >= 2900);

        // Zone 207 leads back; the house puts the pet and the figure by the door (cloudIndex 2).
        game.walkTo(6, 1);
        game.clearOfPet();
        game.press(FIRE);
        assertEquals(32, game.waitState(3000, 32));
        assertEquals(33, game.waitState(30000, 33));
        assertEquals(0, game.getInt("currentRoom"));
        assertEquals(2, game.getInt("cloudIndex"));
        assertEquals(288 << 8, game.unit(0, "posX"));
        assertEquals(56 << 8, game.unit(0, "posY"));
        assertEquals(18, game.unit(4, "posX") >> 12);
        assertEquals(6, game.unit(4, "posY") >> 12);
        assertEquals("the trip kept the progress", 33, game.getInt("storyProgress"));
    }

    @Test
    public void b_wipesAtTheLevelEnd() throws Exception {
        // At 26 every frame counts as idle: the story's reminder must not open a box of its own.
        commit(26);
        game.frames(20);
        assertEquals(33, game.getInt("gameState"));
        game.press('#');
        assertEquals(67, game.waitState(3000, 67));
        assertEquals("the room reloads", 32, game.waitState(5000, 32));
        assertEquals(33, game.waitState(30000, 33));
        assertEquals(0, game.getInt("currentRoom"));
        assertEquals(27, game.getInt("storyProgress"));
        game.set("storyProgress", new Integer(0));
        game.call("saveLoadRecord", new Class[] {boolean.class}, new Object[] {Boolean.FALSE});
        assertEquals("saved", 27, game.getInt("storyProgress"));
    }

    /** Puts the story at a step, as a story entry with a save step does. */
    static void commit(int step) throws Exception {
        game.set("storyProgress", new Integer(step));
        game.set("savedProgress", new Integer(step));
    }

    static Object unitField(int index, String name) throws Exception {
        Object unit = ((Object[]) game.get("actors"))[index];
        java.lang.reflect.Field f = unit.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(unit);
    }
}
