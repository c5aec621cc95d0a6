import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The shop, from the house's object menu at progress 44: an item bought with coins is paid for,
 * saved, and handed over in the house; an item the coins cannot pay for is refused.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;
    static Emulator game;

    /** A new game in the house, saved at progress 44 with 100 coins, and the house loaded again. */
    @BeforeClass
    public static void aRecordAtProgress44() throws Exception {
        game = Emulator.start();
        game.playToHouse();
        game.set("coins", new Integer(100 << 8));
        game.saveAt(44);
        assertEquals("the house", 33, game.waitState(30000, 33));
    }

    @Test
    public void a_buysAnItemAndGetsItInTheHouse() throws Exception {
        // The figure steps, one tile a tap, onto the object of zone 202 at tile (2, 13).
        game.walkTo(2, 13);
        game.clearOfPet();
        int[] tiles = background();
        game.press(FIRE);
        assertTrue("the object menu", paused2());
        game.press(FIRE);
        assertFalse("entry 0 returns to play", paused2());
        assertEquals(33, game.getInt("gameState"));
        // The menu drew the world into the tile buffer; back in play the tiles are drawn anew.
        assertArrayEquals("the tile buffer after the menu", tiles, background());
        game.press(FIRE);
        game.press(DOWN);
        game.press(FIRE);
        assertEquals("the shop", 73, game.waitState(30000, 73));
        assertEquals("the opening text at progress 44", string(196), game.get("message"));

        // Category 0, item 0 (20 coins): yes to the question buys it.
        game.press(FIRE);
        game.press(FIRE);
        assertEquals(0, game.getInt("elapsedMillis"));
        game.press(FIRE);
        assertEquals("the question", 2, game.getInt("menuState"));
        game.press(UP);
        game.press(FIRE);
        assertEquals("queued for the house", 8, ((int[]) game.get("cellCounts"))[0]);
        game.frames(20);
        assertEquals(80 << 8, game.getInt("coins"));

        // Back to the grid, back again and yes leave the shop for the house.
        game.press(FIRE);
        game.press(RIGHT_SOFT);
        game.press(RIGHT_SOFT);
        game.press(UP);
        game.press(FIRE);
        game.waitState(3000, 32);
        assertEquals("the house", 33, game.waitState(30000, 33, 34));
        assertEquals(0, game.getInt("currentRoom"));

        // The bought object is handed over: the figure holds object 8 to place it.
        for (int i = 0; i < 100 && game.getInt("highlightedActor") != 8; i++)
            game.frames(1);
        assertEquals(8, game.getInt("highlightedActor"));
        assertEquals("carrying it", 21, game.getInt("dialogMode"));
        assertEquals(game.unit(8, "posX"), game.unit(4, "posX"));

        // The record holds the coins left and the item.
        game.set("coins", new Integer(0));
        ((byte[]) game.get("saveFlags"))[4] = 0;
        game.call("saveLoadRecord", new Class[] {boolean.class}, new Object[] {Boolean.FALSE});
        assertEquals(80 << 8, game.getInt("coins"));
        assertEquals(1, ((byte[]) game.get("saveFlags"))[4] & 1);
    }

    @Test
    public void b_anItemTheCoinsCannotPayForIsRefused() throws Exception {
        while (game.getInt("busyTimer") >= 0)
            game.press(FIRE);
        game.set("gameState", new Integer(71));
        assertEquals("the shop", 73, game.waitState(30000, 73));
        int coins = game.getInt("coins");
        int[] queue = ((int[]) game.get("cellCounts")).clone();
        byte[] owned = ((byte[]) game.get("saveFlags")).clone();

        // Category 3, item 0 costs 200 coins: select asks nothing, and a purchase changes nothing.
        game.press(FIRE);
        game.press(DOWN);
        game.press(RIGHT);
        game.press(FIRE);
        assertEquals(3, game.getInt("fadeLevel"));
        assertEquals(0, game.getInt("elapsedMillis"));
        game.press(FIRE);
        assertNull("no question", game.get("message"));
        game.call("purchaseLevel", new Class[] {int.class, int.class}, new Object[] {new Integer(3), new Integer(0)});
        game.frames(20);
        assertEquals(coins, game.getInt("coins"));
        assertArrayEquals(queue, (int[]) game.get("cellCounts"));
        assertArrayEquals(owned, (byte[]) game.get("saveFlags"));
        assertNull(game.get("message"));
    }

    static boolean paused2() throws Exception {
        return ((Boolean) game.get("paused2")).booleanValue();
    }

    /** The pixels of the scrolling tile buffer. */
    static int[] background() throws Exception {
        Image image = (Image) game.get("backgroundImage");
        int[] pixels = new int[224 * 208];
        image.getRGB(pixels, 0, 224, 0, 0, 224, 208);
        return pixels;
    }

    static String string(int id) throws Exception {
        return (String) game.call("getString", new Class[] {int.class}, new Object[] {new Integer(id)});
    }
}
