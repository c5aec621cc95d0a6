/*
 * Walks one game to the main menu, then checks three things. Digit and soft keys move through
 * rows, pick them and back out. Turning off the info viewer shifts options up a row. Reads past a
 * pack's or a string table's end give null. Tests run in name order on the shared menu state the
 * setup reaches.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules the menus rest on: key slots, soft keys, the rows without the info viewer, the packs. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuRulesTest {
    /**
     * KEY_2 and KEY_8 are the character codes of '2' and '8', used to move up and down.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, KEY_2 = 50, KEY_8 = 56;
    static Emulator game;

    @BeforeClass
    public static void toTheMainMenu() throws Exception {
        game = Emulator.start();
        game.waitState(30000, 12);
        // From state 12, key 2 and two left soft keys pass through state 14 to the main menu,
        // state 16.
        game.press(KEY_2);
        game.press(LEFT_SOFT);
        game.waitState(3000, 14);
        game.press(LEFT_SOFT);
        assertEquals("main menu", 16, game.waitState(3000, 16));
    }

    @Test
    public void a_digitsMoveTheCursorAndSoftKeysConfirmAndCancel() throws Exception {
        game.press(KEY_8);
        game.press(KEY_8);
        assertEquals(2, game.getInt("selectedRow"));
        game.press(KEY_2);
        // Up then down leaves the cursor on row 2, which the left soft key opens as options.
        game.press(KEY_8);
        game.press(LEFT_SOFT);
        assertEquals("options", 24, game.waitState(3000, 24));
        game.press(RIGHT_SOFT);
        assertEquals("cancel backs out", 16, game.waitState(3000, 16));
    }

    @Test
    public void b_withoutTheInfoViewerRowOneIsOptions() throws Exception {
        Field enabled = game.midlet.getClass().getClassLoader().loadClass("LoadingMenu").getDeclaredField("menuEnabled");
        enabled.setAccessible(true);
        // A static flag, so it stays off for the rest of this game; with it off, one step down
        // lands on options.
        enabled.set(null, Boolean.FALSE);
        game.press(KEY_8);
        assertEquals(1, game.getInt("selectedRow"));
        game.press(LEFT_SOFT);
        assertEquals("options", 24, game.waitState(3000, 24));
        game.press(RIGHT_SOFT);
        game.waitState(3000, 16);
    }

    @Test
    public void c_packReadsOutsideATableGiveNull() throws Exception {
        Class[] name = {String.class};
        Class[] index = {int.class};
        game.call("openPack", name, new Object[] {"/28"});
        // Pack /28 answers indexes 0 to 9, so -1 and 10 both give null.
        assertNull(game.call("loadEntry", index, new Object[] {new Integer(-1)}));
        assertNull(game.call("loadEntry", index, new Object[] {new Integer(10)}));
        assertNotNull(game.call("loadEntry", index, new Object[] {new Integer(9)}));
        game.call("closePack", new Class[0], new Object[0]);
        game.call("loadStringTable", new Class[] {String.class, int.class}, new Object[] {"/23", new Integer(0)});
        // Table /23 holds strings 0 to 47; index 48 gives null.
        assertNotNull(game.call("getString", index, new Object[] {new Integer(47)}));
        assertNull(game.call("getString", index, new Object[] {new Integer(48)}));
    }
}
