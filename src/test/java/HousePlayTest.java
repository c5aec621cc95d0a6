import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Play in the house, from a new game and then from the record store saved at step 37 (the action
 * picker by key, the story's texts) and at step 90 (the ball in the picker): the figure and the
 * pet, the pet's radial menu, carrying an object, the string toy and the look mode, the ball.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HousePlayTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;
    static Emulator game;

    @BeforeClass
    public static void toTheHouse() throws Exception {
        game = Emulator.start();
        game.playToHouse();
    }

    @Test
    public void a_theFigureMovesThePetWandersAndItsMenuOpens() throws Exception {
        int pet = unit(0, "posX") + unit(0, "posY");
        int[][] keys = {{RIGHT, 1, 0}, {'6', 1, 0}, {DOWN, 0, 1}, {'8', 0, 1}, {UP, 0, -1}, {'2', 0, -1}, {LEFT, -1, 0}, {'4', -1, 0}};
        for (int[] k : keys) {
            int x = unit(4, "posX"), y = unit(4, "posY");
            game.press(k[0]);
            assertEquals("key " + k[0], k[1], Integer.signum(unit(4, "posX") - x));
            assertEquals("key " + k[0], k[2], Integer.signum(unit(4, "posY") - y));
        }
        game.walkTo(20, unit(4, "posY") >> 12);
        assertTrue("the camera follows", game.getInt("camX") > 6 << 12);
        assertNotEquals("the pet walks on its own", pet, unit(0, "posX") + unit(0, "posY"));

        // Saved at step 37 with the string toy and the look mode: the house starts with its text.
        toStep(37, 5);
        assertEquals("the house's story text", 300, game.getInt("dragY"));
        closeBox();
        assertEquals("the clock shows the device's minute", System.currentTimeMillis() / 60000 % 60, game.getInt("clockMinutes"), 1);

        // On the pet, fire opens its menu: two actions and the closing entry.
        for (int i = 0; i < 5 && game.getInt("dialogMode") != 19; i++) {
            walkOntoPet();
            fireOnPet();
        }
        assertEquals("the radial menu", 19, game.getInt("dialogMode"));
        int[] icons = (int[]) game.get("sizeTable");
        assertEquals(3, game.getInt("slotCount"));
        assertEquals(18, icons[2]);
        assertEquals(19, icons[6]);
        assertEquals(28, icons[10]);
        // The second action picks the pet up (its stat 5 drops by 1000); fire puts it down again.
        int mood = stats()[5];
        game.press(RIGHT);
        game.press(FIRE);
        assertEquals("the pet is held", 20, game.getInt("dialogMode"));
        assertTrue(stats()[5] <= mood - 1000);
        game.press(DOWN);
        game.press(FIRE);
        for (int i = 0; i < 40 && game.getInt("dialogMode") != 0; i++)
            game.frames(5);
        assertEquals("put down", 0, game.getInt("dialogMode"));
        assertEquals("where the figure stands", unit(4, "posX") >> 12, unit(0, "posX") >> 12);
    }

    @Test
    public void b_anObjectIsCarriedAndPutDown() throws Exception {
        game.walkTo(unit(19, "posX") >> 12, unit(19, "posY") >> 12);
        game.clearOfPet();
        game.frames(5);
        game.press(FIRE);
        assertEquals("carrying", 21, game.getInt("dialogMode"));
        game.walkTo((unit(4, "posX") >> 12) - 1, (unit(4, "posY") >> 12) + 2);
        assertEquals("the object goes along", unit(4, "posX"), unit(19, "posX"));
        // An object is not put down while the pet stands by its bowl (actors 6 and 7).
        for (int i = 0; i < 300 && !(notNearPet(6) && notNearPet(7)); i++)
            game.frames(5);
        game.press(FIRE);
        assertEquals("the placed object's story text", 302, game.getInt("dragY"));
        closeBox();
        assertEquals(0, game.getInt("dialogMode"));
        int cellX = unit(19, "posX") >> 12, cellY = unit(19, "posY") >> 12;
        assertEquals("on the cell's centre", (cellX << 12) + 2048, unit(19, "posX"));
        int[] spot = ((int[][]) game.get("cellGrid"))[0];
        assertEquals(unit(19, "posX"), spot[0]);
        assertEquals(unit(19, "posY"), spot[1]);
        // It goes once its current walk lets the queued move in.
        for (int i = 0; i < 300 && (unit(0, "gridTargetX") != cellX || unit(0, "gridTargetY") != cellY); i++)
            game.frames(5);
        assertEquals("the pet goes to the toy", cellX, unit(0, "gridTargetX"));
        assertEquals(cellY, unit(0, "gridTargetY"));
    }

    @Test
    public void c_theStringToyAndTheLookMode() throws Exception {
        game.press(RIGHT_SOFT);
        assertEquals("the action picker", 1, game.getInt("dialogMode"));
        // It waits for the pet to be done with the toy put down.
        for (int i = 0; i < 40 && game.getInt("dialogMode") == 1; i++)
            game.press(FIRE);
        assertEquals("the picked action's story dialog", 301, game.getInt("dragStart"));
        closeBox();
        assertEquals("it moves the story on", 38, game.getInt("savedProgress"));
        assertEquals("the string toy", 6, game.getInt("dialogMode"));
        int anim = unit(0, "animId");
        for (int i = 0; i < 40 && (anim < 67 || anim > 73); i++) {
            game.frames(5);
            anim = unit(0, "animId");
        }
        assertTrue("the pet goes for the string", anim >= 67 && anim <= 73);
        int[] endX = (int[]) game.get("columnPhases");
        game.press(RIGHT);
        game.press(RIGHT);
        game.frames(10);
        assertEquals("the string's end follows the figure", unit(4, "posX") >> 12, endX[11] >> 12);
        game.press(FIRE);
        assertTrue("fire swings the string", ((Boolean) game.get("bonusDone")).booleanValue());
        game.press('0');
        assertEquals("0 leaves", 0, game.getInt("dialogMode"));

        game.press(RIGHT_SOFT);
        game.press(LEFT);
        assertEquals("left wraps past the ball, which is not unlocked", 2, game.getInt("actionCode"));
        game.press(FIRE);
        closeBox();
        assertEquals("the look mode", 23, game.getInt("dialogMode"));
        assertFalse(bool(0, "active"));
        game.press('0');
        assertEquals(0, game.getInt("dialogMode"));
        assertTrue("the pet is free again", bool(0, "active"));
    }

    @Test
    public void d_theBallsGaugeAndThrow() throws Exception {
        toStep(90, 7);
        game.press(RIGHT_SOFT);
        game.press(RIGHT);
        assertEquals("the ball", 1, game.getInt("actionCode"));
        game.press(FIRE);
        assertEquals("the power gauge", 3, game.getInt("dialogMode"));
        int gauge = game.getInt("gaugePercent");
        game.frames(2);
        assertTrue("it fills", game.getInt("gaugePercent") > gauge);
        game.press(FIRE);
        assertEquals("aiming", 4, game.getInt("dialogMode"));
        game.press(FIRE);
        assertEquals("thrown", 0, game.getInt("dialogMode"));
        assertEquals("the ball flies", 2, unit(3, "animId"));
        assertEquals("the saved step stays", 90, game.getInt("savedProgress"));
        game.set("gameState", new Integer(30));
        game.waitState(3000, 32);
        game.waitState(30000, 33);
        assertEquals(90, game.getInt("storyProgress"));
    }

    /** Saves the record at the given step and action bits, and loads the house from it. */
    static void toStep(int step, int actions) throws Exception {
        ((byte[]) game.get("saveFlags"))[0] = (byte) actions;
        game.saveAt(step);
        game.waitState(30000, 33, 34);
    }

    static void closeBox() throws Exception {
        for (int i = 0; i < 10 && (game.getInt("gameState") == 34 || game.getInt("busyTimer") >= 0); i++)
            game.press(FIRE);
        assertEquals(33, game.getInt("gameState"));
    }

    /** Walks the figure with the keys onto the pet, wherever it goes. */
    static void walkOntoPet() throws Exception {
        for (int i = 0; i < 200; i++) {
            if (game.getInt("lastTask") == 10000 && unit(4, "animId") == 5)
                return;
            int dx = (unit(0, "posX") >> 8) - (unit(4, "posX") >> 8), dy = (unit(0, "posY") >> 8) - (unit(4, "posY") >> 8);
            if (Math.abs(dx) < 8 && Math.abs(dy) < 8)
                game.frames(2);
            else
                game.tap(Math.abs(dx) >= 8 ? (dx > 0 ? RIGHT : LEFT) : dy > 0 ? DOWN : UP);
        }
    }

    /**
     * Holds fire and lets it go while the figure touches the pet: the pet walks on, and fire let go
     * after it has left would act on what the figure stands on.
     */
    static void fireOnPet() throws Exception {
        game.call("keyPressed", new Class[] {int.class}, new Object[] {FIRE});
        game.frames(1);
        for (int i = 0; i < 100 && game.getInt("lastTask") != 10000; i++)
            Thread.sleep(5);
        game.call("keyReleased", new Class[] {int.class}, new Object[] {FIRE});
        game.frames(4);
    }

    static boolean notNearPet(int index) throws Exception {
        return ((Boolean) game.call("isPlayerNotNear", new Class[] {int.class}, new Object[] {index})).booleanValue();
    }

    static int[] stats() throws Exception {
        return (int[]) field(0, "stats");
    }

    static int unit(int index, String name) throws Exception {
        return game.unit(index, name);
    }

    static boolean bool(int index, String name) throws Exception {
        return ((Boolean) field(index, name)).booleanValue();
    }

    static Object field(int index, String name) throws Exception {
        Object unit = ((Object[]) game.get("actors"))[index];
        java.lang.reflect.Field f = unit.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(unit);
    }
}
