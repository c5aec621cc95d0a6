/*
 * A listener registered before start records the text of each message MicroEmulator reports to the
 * host, and one emulator reaches the main menu for both tests. The tests run in name order: the
 * about test returns to the menu, where the link test begins, and the link test ends the MIDlet,
 * so it has to run last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * What the descriptor (game.jad) supplies: the version on the about screen and the info viewer's
 * links, which the exit dialog asks about before handing one to the host.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DescriptorTest {
    static final int DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;
    /**
     * Shared with the listener; filled asynchronously, so it is read only after a pause.
     */
    static final List<String> host = new ArrayList<String>();
    static Emulator game;

    @BeforeClass
    public static void toTheMainMenu() throws Exception {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                host.add(text);
            }
        });
        game = Emulator.start();
        assertEquals("main menu", 16, game.toMainMenu());
    }

    @Test
    public void a_aboutShowsTheDescriptorVersion() throws Exception {
        // Four downs from the menu's first row reach the about entry.
        for (int i = 0; i < 4; i++)
            game.press(DOWN);
        game.press(FIRE);
        assertEquals("about", 26, game.waitState(3000, 26));
        assertEquals("the version string 3 gets", "1.0.0", game.midlet.getAppProperty("MIDlet-Version"));
        game.press(RIGHT_SOFT);
        assertEquals("back to the menu", 16, game.waitState(3000, 16));
    }

    @Test
    public void b_aLinkAsksThenGoesToTheHost() throws Exception {
        // LoadingMenu comes from the MIDlet's own class loader, and its fields are static, so they
        // are read with a null owner.
        Class menu = game.midlet.getClass().getClassLoader().loadClass("LoadingMenu");
        Field item = menu.getDeclaredField("selectedItem");
        Field url = menu.getDeclaredField("pendingUrl");
        item.setAccessible(true);
        game.press(DOWN);
        game.press(FIRE);
        assertEquals("info viewer", 22, game.waitState(3000, 22));
        // Two rights then one left check both directions, leaving item 1 selected.
        game.frames(12);
        game.press(RIGHT);
        game.press(RIGHT);
        assertEquals(2, item.getInt(null));
        game.press(LEFT);
        assertEquals(1, item.getInt(null));

        game.press(FIRE);
        assertEquals("link question", 18, game.waitState(3000, 18));
        // Fire on the question's first row answers "no".
        game.press(FIRE);
        assertEquals("\"no\" returns to the viewer", 22, game.waitState(3000, 22));
        assertEquals("the link is dropped", null, url.get(null));

        game.press(FIRE);
        game.waitState(3000, 18);
        // Down moves to "yes", which hands the pending link on and ends the run loop.
        game.press(DOWN);
        game.press(FIRE);
        assertTrue("the run loop ends", game.waitState(5000, -1) < 0);
        assertEquals("the MIDlet is destroyed", null, org.microemu.MIDletBridge.getMIDletContext(game.midlet));
        // The host's message may come after the MIDlet is destroyed.
        Thread.sleep(200);
        assertTrue(host.toString(), host.contains("MIDlet requests that the device handle the following URL: http://localhost/2"));
    }
}
