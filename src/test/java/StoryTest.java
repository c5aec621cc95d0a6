import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The story moves on by play: from a new game, each radial menu opened in the house commits the
 * next step, through the visitor's steps (13 .. 18) and the pet's queued behaviours (50, 54).
 */
public class StoryTest {
    static final int FIRE = -5, CLEAR = '0';

    static Emulator game;

    @Test
    public void movesOnByPlay() throws Exception {
        game = Emulator.start();
        game.playToHouse();
        assertEquals(3, game.getInt("storyProgress"));
        while (game.getInt("storyProgress") < 19) {
            int step = game.getInt("storyProgress");
            openMenu(step == 8 ? 8 : 6);
            assertEquals("committed", step + 1, game.getInt("savedProgress"));
            if (step == 13) {
                // Step 13 moves the visitor (actors[18]) to the warp point nearest the figure.
                Field offsets = game.canvasClass.getClassLoader().loadClass("Unit").getDeclaredField("gridOffsets");
                offsets.setAccessible(true);
                short[] grid = (short[]) offsets.get(null);
                assertEquals("point 173 is nearest", grid[146] << 8, game.unit(18, "posX"));
            }
            if (step == 17 || step == 18)
                assertEquals("the stage object's part 2", step == 17 ? 7 : -1, partSequence(2, 2));
        }

        // Steps 50 and 54 queue the pet's behaviour 14: the game goes on.
        game.saveAt(49);
        game.waitState(30000, 33);
        while (game.getInt("storyProgress") < 56) {
            int step = game.getInt("storyProgress");
            openMenu(6);
            assertEquals("committed", step + 1, game.getInt("savedProgress"));
        }
        long tick = game.getLong("frameTick");
        game.frames(20);
        assertTrue("it still draws", game.getLong("frameTick") >= tick + 20);
    }

    /** Walks onto the object at (x, 10), opens its radial menu and closes it again. */
    static void openMenu(int x) throws Exception {
        game.walkTo(x, 10);
        game.walkTo(x, 10);
        game.clearOfPet();
        game.press(FIRE);
        assertEquals("the radial menu", 19, game.getInt("dialogMode"));
        game.press(CLEAR);
        assertEquals(0, game.getInt("dialogMode"));
    }

    static int partSequence(int index, int part) throws Exception {
        Object unit = ((Object[]) game.get("actors"))[index];
        Field parts = unit.getClass().getDeclaredField("parts");
        parts.setAccessible(true);
        Object node = ((Object[]) parts.get(unit))[part];
        Field sequence = node.getClass().getDeclaredField("sequence");
        sequence.setAccessible(true);
        return sequence.getInt(node);
    }
}
