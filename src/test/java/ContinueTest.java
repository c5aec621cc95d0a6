import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A saved game goes on: the story moved on by play is kept when the player quits to the main menu
 * and plays again, and when the program is started again on the same record store; then the rule
 * that every field the save record writes is read back into that field.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContinueTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, CLEAR = '0';

    static Emulator game;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.start();
        game.playToHouse();
    }

    @Test
    public void a_goesOnFromTheSavedGame() throws Exception {
        // The house's start took the story to step 3; the radial menu on object 6 moves it on
        // and commits the step.
        assertEquals(3, game.getInt("storyProgress"));
        while (game.unit(4, "posY") >> 12 < 10)
            game.tap(DOWN);
        game.press(FIRE);
        assertEquals("the radial menu", 19, game.getInt("dialogMode"));
        game.press(CLEAR);
        assertEquals(4, game.getInt("savedProgress"));
        game.set("storyProgress", new Integer(9));
        String name = ((String[]) game.get("entryText"))[0];
        int coins = game.getInt("coins");

        // Quit to the main menu and play again: the committed step, not the uncommitted one.
        game.pauseRow(1);
        assertEquals(16, game.waitState(30000, 16));
        game.press(FIRE);
        assertEquals(33, game.waitState(30000, 33));
        assertEquals(0, game.getInt("currentRoom"));
        assertEquals(4, game.getInt("storyProgress"));

        // Exit and start the program again.
        game.pauseRow(4);
        game = game.restart();
        assertEquals(16, game.toMainMenu());
        game.press(FIRE);
        assertEquals(33, game.waitState(30000, 33));
        assertEquals(0, game.getInt("currentRoom"));
        assertEquals(4, game.getInt("storyProgress"));
        assertEquals(name, ((String[]) game.get("entryText"))[0]);
        assertEquals(coins, game.getInt("coins"));
        assertEquals(0, ((byte[][]) game.get("frameTable"))[0][0]);
    }

    @Test
    public void b_theSaveRecordReadsBackEachFieldItWrites() throws Exception {
        // The game holds still meanwhile; a second pet stands in actors[1], made as the game makes it.
        game.set("suspended", Boolean.TRUE);
        game.frames(2);
        Object[] actors = (Object[]) game.get("actors");
        java.lang.reflect.Constructor unit = actors[0].getClass().getDeclaredConstructor(int.class, int.class);
        unit.setAccessible(true);
        actors[1] = unit.newInstance(1, 8);
        java.lang.reflect.Method setUp = actors[1].getClass().getDeclaredMethod("setUp", int.class, int.class, int.class, short[].class);
        setUp.setAccessible(true);
        setUp.invoke(actors[1], 0, 8, 8, null);
        String[] ints = {"bufPos", "savedProgress", "previousLevel", "coins", "bestStageTime", "crashCount", "completedStages", "volumeLevel"};
        String[] bytes = {"ammoA", "ammoB", "ammoC", "ammoD"};
        String[] arrays = {"cellLevels", "saveFlags", "counterBytes", "extraFlags"};
        String[] booleans = {"bossAlive", "bonusCollected"};
        int v = 1;
        for (String f : ints)
            game.set(f, new Integer(v++));
        for (String f : bytes)
            game.set(f, new Byte((byte) v++));
        for (String f : booleans)
            game.set(f, Boolean.TRUE);
        for (String f : arrays)
            fill((byte[]) game.get(f), v++);
        for (byte[] row : (byte[][]) game.get("frameTable"))
            fill(row, v++);
        for (int[][] table : new int[][][] {(int[][]) game.get("cellGrid"), (int[][]) game.get("restPositions")})
            for (int[] row : table)
                fill(row, 1000 * v++);
        for (int i = 0; i < 2; i++) {
            fill((int[]) unitField(actors[i], "stats"), 100 * v++);
            ((String[]) game.get("entryText"))[i] = "N" + i;
        }
        Object[] saved = snapshot(actors);
        game.call("saveLoadRecord", new Class[] {boolean.class}, new Object[] {Boolean.TRUE});

        // Every field changed, then read back from the record.
        for (String f : ints)
            game.set(f, new Integer(-1));
        for (String f : bytes)
            game.set(f, new Byte((byte) -1));
        for (String f : booleans)
            game.set(f, Boolean.FALSE);
        for (String f : arrays)
            fill((byte[]) game.get(f), -1);
        for (byte[] row : (byte[][]) game.get("frameTable"))
            fill(row, -1);
        for (int[][] table : new int[][][] {(int[][]) game.get("cellGrid"), (int[][]) game.get("restPositions")})
            for (int[] row : table)
                fill(row, -1);
        for (int i = 0; i < 2; i++) {
            fill((int[]) unitField(actors[i], "stats"), -1);
            ((String[]) game.get("entryText"))[i] = "";
        }
        game.call("saveLoadRecord", new Class[] {boolean.class}, new Object[] {Boolean.FALSE});
        Object[] loaded = snapshot(actors);
        for (int i = 0; i < saved.length; i++)
            assertEquals("field " + i, saved[i], loaded[i]);
        assertEquals("the step read back is the story's step", 2, game.getInt("storyProgress"));
        actors[1] = null;
        game.set("suspended", Boolean.FALSE);
    }

    /** The pause menu's row, then "yes" to its question. */
    /** Every saved field as text, in one order. */
    static Object[] snapshot(Object[] actors) throws Exception {
        String[] names = {"bufPos", "savedProgress", "previousLevel", "coins", "bestStageTime", "crashCount", "completedStages",
            "volumeLevel", "ammoA", "ammoB", "ammoC", "ammoD", "bossAlive", "bonusCollected", "cellLevels", "saveFlags",
            "counterBytes", "extraFlags", "frameTable", "cellGrid", "restPositions", "entryText"};
        Object[] out = new Object[names.length + 2];
        for (int i = 0; i < names.length; i++)
            out[i] = java.util.Arrays.deepToString(new Object[] {game.get(names[i])});
        for (int i = 0; i < 2; i++)
            out[names.length + i] = java.util.Arrays.toString((int[]) unitField(actors[i], "stats"));
        return out;
    }

    static void fill(byte[] a, int v) {
        java.util.Arrays.fill(a, (byte) v);
    }

    static void fill(int[] a, int v) {
        java.util.Arrays.fill(a, v);
    }

    static Object unitField(Object unit, String name) throws Exception {
        Field f = unit.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(unit);
    }
}
