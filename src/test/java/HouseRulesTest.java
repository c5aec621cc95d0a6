/*
 * Drives one running game, started once and played to the house, through checks of its rules: stat
 * decay over real time, a food bowl's menu and refill, the ball's gauge, zone tiles and spot
 * picking, draw-list sorting, a strike's range, and pathfinding. Tests run in name order and share
 * that one game, so later tests start from the state earlier ones leave behind. Game fields and
 * private methods are reached by name through reflection, using the game's own class loader. Tests
 * e, f and g set suspended and sleep before touching shared arrays or lists, then restore every
 * changed value in a finally block.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules house play rests on: the pet's stats, the ball's gauge, the zones. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HouseRulesTest {
    /**
     * Negative codes for the game's keys, in the form press takes them.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;
    /**
     * The single game every test drives; its state carries over from one test to the next.
     */
    static Emulator game;

    @BeforeClass
    public static void toTheHouse() throws Exception {
        game = Emulator.start();
        // Every test starts in play in the house rather than at the menus.
        game.playToHouse();
    }

    @Test
    public void a_statsFallEachSecondOfPlayAndHoldWhileABoxIsOpen() throws Exception {
        // Copied because stats() returns the live array, which the game keeps lowering.
        int[] before = stats().clone();
        // Two and a half seconds always spans at least two whole per-second drops, so fall >= 30
        // holds even when the sleep starts just after a tick.
        Thread.sleep(2500);
        int[] after = stats().clone();
        assertEquals("the closed boxes stay closed while the pet idles", 33, game.getInt("gameState"));
        int fall = before[7] - after[7];
        // A multiple of 15 shows the fall comes in whole per-second steps.
        assertTrue("stat 7 falls 15 a second: " + fall, fall >= 30 && fall % 15 == 0);
        assertEquals("and stat 6 with it", fall, before[6] - after[6]);
        // Step 37's story text opens a box as the house starts.
        toStep(37, 0);
        // waitState returns the state it reached, so 34 within three seconds means the box opened.
        assertEquals(34, game.waitState(3000, 34));
        before = stats().clone();
        Thread.sleep(1500);
        // Equal arrays after 1.5 seconds mean no stat moved while the box was open.
        assertArrayEquals(before, stats());
        // Fire is pressed until busyTimer drops below zero, which closes the story box so the next
        // test starts from free play.
        while (game.getInt("busyTimer") >= 0)
            game.press(FIRE);
    }

    @Test
    public void b_thePetEatsFromTheBowlFilledInItsMenu() throws Exception {
        // toStep waits until the house is back in state 33 or 34.
        toStep(10, 0);
        Object bowl = actor(6);
        // Positions are fixed point with 12 fraction bits, so >> 12 gives the tile: a posX of
        // 40960 is tile 10.
        game.walkTo(unit(bowl, "posX") >> 12, unit(bowl, "posY") >> 12);
        game.clearOfPet();
        game.press(FIRE);
        assertEquals("the bowl's menu", 19, game.getInt("dialogMode"));
        assertEquals("its first food", 20, ((int[]) game.get("sizeTable"))[2]);
        game.press(FIRE);
        // The first part's sequence reads 1 when the bowl is filled and 0 when it is empty.
        assertEquals("filled", 1, sequence(bowl));
        int hunger = stats()[7];
        // Below 6000 keeps hunger + 3000 under the 10000 cap, so the wait loop below can end
        // early.
        assertTrue(hunger < 6000);
        // Waits at most 300 × 5 frames; reaching the halfway mark of 3000 shows eating has
        // happened.
        for (int i = 0; i < 300 && stats()[7] < hunger + 3000; i++)
            game.frames(5);
        // The tolerance of 30 covers per-second decay during the walk. A hunger of 4000 must read
        // close to min(10000, 10000) = 10000.
        assertEquals("the pet ate: stat 7 rises by 6000, up to 10000", Math.min(hunger + 6000, 10000), stats()[7], 30);
        assertEquals("the bowl is empty", 0, sequence(bowl));
        game.frames(2);
        // Held still, the stat and the bar drawn from it are of the same frame.
        game.set("suspended", Boolean.TRUE);
        // The sleep lets the frame already running finish before values are read; the other tests
        // do the same after suspending.
        Thread.sleep(300);
        // Integer division scales the stat to a bar 24 wide at 10000: a stat of 5000 gives 12.
        int bar = stats()[7] * 24 / 10000, drawn = game.getInt("barWidthB");
        game.set("suspended", Boolean.FALSE);
        assertEquals("the HUD's bar", bar, drawn);
    }

    @Test
    public void c_theGaugeClimbsToTheTopTurnsAndKeepsTheSavedStep() throws Exception {
        toStep(90, 7);
        game.press(RIGHT_SOFT);
        game.press(RIGHT);
        game.press(FIRE);
        assertEquals("the gauge", 3, game.getInt("dialogMode"));
        // Opening the gauge must not overwrite savedProgress, which toStep set to 90.
        assertEquals("the saved step is left alone", 90, game.getInt("savedProgress"));
        int top = -1, last = -1;
        boolean turned = false;
        // Samples one value per frame for up to 100 frames.
        for (int i = 0; i < 100 && !turned; i++) {
            int gauge = game.getInt("gaugePercent");
            assertTrue(gauge >= 0 && gauge <= 100);
            top = Math.max(top, gauge);
            // turned is set on the first drop after the top reached 100: readings of 98, 100 and
            // 99 set it at 99.
            turned = top == 100 && gauge < last;
            last = gauge;
            game.frames(1);
        }
        assertTrue("it reaches 100 and comes back down", turned);
        // The character '0', key code 48.
        game.press('0');
        assertEquals("0 puts the ball away", 0, game.getInt("dialogMode"));
        assertEquals(-1, game.getInt("gaugePercent"));
        // Bit 0 of actor 3's behaviorFlags is set once the ball is hidden.
        assertEquals("hidden", 1, unit(actor(3), "behaviorFlags") & 1);
    }

    @Test
    public void d_zonesHoldTheFigureOnTheirTilesAndGiveThePetSpotsToGoTo() throws Exception {
        // Zone 209 spans six tiles of row 1, columns 18 to 23; isInZone holds only on those tiles.
        game.walkTo(18, 1);
        assertTrue("the door zone's tile", isInZone(209));
        assertFalse(isInZone(208));
        game.press(LEFT);
        assertFalse("the tile before it", isInZone(209));
        game.walkTo(23, 1);
        assertTrue("its sixth tile", isInZone(209));
        game.press(DOWN);
        assertFalse("the row below", isInZone(209));

        // From every cell, the pet's picks in each of its zones end (a zone with no cell far
        // enough from the pet's would loop forever).
        Class unitClass = game.canvasClass.getClassLoader().loadClass("Unit");
        // A bare Unit stands in as the pet, so picks never touch the game's actors.
        Constructor make = unitClass.getDeclaredConstructor(int.class, int.class);
        make.setAccessible(true);
        final Object pet = make.newInstance(new Integer(0), new Integer(0));
        final Method pick = unitClass.getDeclaredMethod("pickRandomSpot", int.class, int.class);
        pick.setAccessible(true);
        // Each pair is passed as pickRandomSpot's two arguments, the zone first.
        final int[][] spots = {{200, 1}, {203, 1}, {204, 1}, {205, 1}, {207, 3}, {208, 3}, {209, 3}};
        final int[] done = {0};
        // The picks run on their own thread so that a pick that never returns cannot hang the
        // test; join's 10-second bound ends the wait instead.
        Thread picks = new Thread() {
            public void run() {
                try {
                    // Covers every cell of a 30 by 16 grid, with the pet at the cell's centre;
                    // 2048 is half of 4096, one tile in 12-bit fixed point.
                    for (int y = 0; y < 16; y++)
                        for (int x = 0; x < 30; x++)
                            for (int[] s : spots) {
                                set(pet, "posX", (x << 12) + 2048);
                                set(pet, "posY", (y << 12) + 2048);
                                pick.invoke(pet, new Object[] {new Integer(s[0]), new Integer(s[1])});
                                done[0]++;
                            }
                } catch (Exception e) {
                    // When this is thrown on the worker, done stays short and the count assertion
                    // fails.
                    throw new RuntimeException(e);
                }
            }
        };
        // As a daemon thread, a pick stuck in a loop cannot keep the JVM alive after the tests.
        picks.setDaemon(true);
        picks.start();
        picks.join(10000);
        // All 30 × 16 × 7 = 3360 picks must have returned.
        assertEquals(30 * 16 * spots.length, done[0]);
    }

    @Test
    public void e_theDrawListStaysInOrderWhenANodeSortsPastItsTail() throws Exception {
        Class actorClass = game.canvasClass.getClassLoader().loadClass("Actor");
        Constructor make = actorClass.getDeclaredConstructor();
        make.setAccessible(true);
        Object[] nodes = new Object[3];
        game.set("suspended", Boolean.TRUE);
        Thread.sleep(300);
        // Both are saved here and put back in finally.
        Object head = game.get("drawListHead"), sort = game.get("depthSort");
        try {
            game.set("drawListHead", null);
            // With an empty list and sorting off, pushFront only prepends.
            game.set("depthSort", Boolean.FALSE);
            int[] rows = {2, 5, 1};
            for (int i = 0; i < 3; i++) {
                nodes[i] = make.newInstance();
                set(nodes[i], "scratchY", rows[i]);
                game.call("pushFront", new Class[] {actorClass}, new Object[] {nodes[i]});
            }
            // Rows 1, 5, 2 from the head: the node of row 5 goes after the tail.
            game.call("resortNode", new Class[] {int.class, actorClass}, new Object[] {new Integer(0), nodes[1]});
            // Follows child links from the head: rows must rise, and the list must end after three
            // nodes.
            Object node = game.get("drawListHead");
            for (int row : new int[] {1, 2, 5}) {
                assertEquals(row, unit(node, "scratchY"));
                node = field(node, "child");
            }
            assertEquals(null, node);
        } finally {
            game.set("drawListHead", head);
            game.set("depthSort", sort);
            game.set("suspended", Boolean.FALSE);
        }
    }

    @Test
    public void f_aStrikeCountsOnlyWhenTheCatIsBesideTheTileItIsStruckFrom() throws Exception {
        // actors[0] is the pet and parts[0] is its first animation part.
        Object pet = actor(0), part = ((Object[]) field(pet, "parts"))[0];
        // owners and names pair up by index, so six fields can be saved and restored in loops.
        Object[] owners = {pet, pet, pet, part, part, part};
        String[] names = {"animId", "gridTargetX", "gridTargetY", "sequence", "frameIndex", "subFrame"};
        int[] was = new int[6], catXs = new int[12], catYs = new int[12];
        // catXs[11] and catYs[11] give the cat's position through the arrays the chase reads as
        // columnPhases and columnLengths.
        Object xsWere = game.get("columnPhases"), ysWere = game.get("columnLengths");
        java.lang.reflect.Field reverse = part.getClass().getDeclaredField("reverse");
        Method chase = game.canvasClass.getClassLoader().loadClass("EnemyAi").getDeclaredMethod("updateChaser", pet.getClass());
        Method toEnd = part.getClass().getDeclaredMethod("setToLastFrame");
        reverse.setAccessible(true);
        chase.setAccessible(true);
        toEnd.setAccessible(true);
        game.set("suspended", Boolean.TRUE);
        Thread.sleep(300);
        Object reversed = reverse.get(part);
        int stat5 = stats()[5], struck, next;
        try {
            for (int i = 0; i < 6; i++)
                was[i] = unit(owners[i], names[i]);
            // Strike 85 has run to its end from the tile (10, 5); the cat is at (2, 5).
            set(pet, "animId", 68);
            set(pet, "gridTargetX", 10);
            set(pet, "gridTargetY", 5);
            set(part, "sequence", 85);
            // Played forward, so setToLastFrame leaves the strike at its end.
            reverse.set(part, Boolean.FALSE);
            toEnd.invoke(part, new Object[0]);
            // The centre of tile 2: 2 << 12 is 8192, plus 2048 gives 10240. That is eight tiles
            // from the strike's tile 10.
            catXs[11] = (2 << 12) + 2048;
            catYs[11] = (5 << 12) + 2048;
            game.set("columnPhases", catXs);
            game.set("columnLengths", catYs);
            // A known value, so any rise from the strike can be seen.
            stats()[5] = 5000;
            // updateChaser is static, so the receiver is null.
            chase.invoke(null, new Object[] {pet});
            struck = stats()[5];
            next = unit(pet, "animId");
        } finally {
            for (int i = 0; i < 6; i++)
                set(owners[i], names[i], was[i]);
            // Restored apart from the loop because reverse holds a Boolean rather than an int.
            reverse.set(part, reversed);
            stats()[5] = stat5;
            game.set("columnPhases", xsWere);
            game.set("columnLengths", ysWere);
            game.set("suspended", Boolean.FALSE);
        }
        assertEquals("a strike at a cat eight tiles away raises no stat 5", 5000, struck);
        assertEquals("the chase starts over", 67, next);
    }

    @Test
    public void g_thePetsPathIsTheShortestRoundABlockedTile() throws Exception {
        Class unitClass = game.canvasClass.getClassLoader().loadClass("Unit");
        Constructor make = unitClass.getDeclaredConstructor(int.class, int.class);
        make.setAccessible(true);
        Object pet = make.newInstance(new Integer(0), new Integer(0));
        Method allocate = unitClass.getDeclaredMethod("allocatePaths");
        allocate.setAccessible(true);
        allocate.invoke(pet);
        Method find = unitClass.getDeclaredMethod("findPath", int.class, int.class, int.class, int.class);
        find.setAccessible(true);
        // collisionMap is row-major with one byte per tile, indexed y * mapWidth + x.
        byte[] map = (byte[]) game.get("collisionMap");
        int w = game.getInt("mapWidth");
        game.set("suspended", Boolean.TRUE);
        Thread.sleep(300);
        byte cell = map[6 * w + 10];
        try {
            // Facing up on (9, 6) with (10, 6) blocked: one step round it and three on reach (12, 7).
            map[6 * w + 10] = 0;
            set(pet, "facing", 0);
            // Start (9, 6) and goal (12, 7), each given as x then y.
            find.invoke(pet, new Object[] {new Integer(9), new Integer(6), new Integer(12), new Integer(7)});
        } finally {
            map[6 * w + 10] = cell;
            game.set("suspended", Boolean.FALSE);
        }
        // pathNodes runs from the goal back: index 0 is the goal and pathCursor points at the
        // start's cell.
        short[] path = (short[]) field(pet, "pathNodes");
        assertEquals("the target first", 7 * w + 12, path[0]);
        assertEquals("four steps, the shortest", 4, unit(pet, "pathCursor"));
        assertEquals("back to the start", 6 * w + 9, path[4]);
    }

    static boolean isInZone(int zone) throws Exception {
        return ((Boolean) game.call("isInZone", new Class[] {int.class}, new Object[] {new Integer(zone)})).booleanValue();
    }

    /**
     * Puts the action byte in saveFlags[0], saves at the step, then waits up to 30 seconds for the
     * house in state 33 or 34.
     */
    static void toStep(int step, int actions) throws Exception {
        ((byte[]) game.get("saveFlags"))[0] = (byte) actions;
        game.saveAt(step);
        game.waitState(30000, 33, 34);
    }

    /**
     * The pet's live array, not a copy: writes to it, as in test f, change the game.
     */
    static int[] stats() throws Exception {
        return (int[]) field(actor(0), "stats");
    }

    static Object actor(int index) throws Exception {
        return ((Object[]) game.get("actors"))[index];
    }

    /**
     * The sequence of a unit's first part; a bowl's fill is read this way.
     */
    static int sequence(Object unit) throws Exception {
        return unit(((Object[]) field(unit, "parts"))[0], "sequence");
    }

    /**
     * Any numeric field reads as an int through Number.
     */
    static int unit(Object o, String name) throws Exception {
        return ((Number) field(o, name)).intValue();
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField sees only fields declared in the object's own class, not inherited
        // ones.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Object o, String name, int value) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        // setInt succeeds only where an int widens to the field's type, such as int, long or
        // double.
        f.setInt(o, value);
    }
}
