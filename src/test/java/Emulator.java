import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet as MicroEmulator's headless start does (its own MIDlet class loader, memory
 * record stores) and reaches the running game through that loader: the game's classes are loaded
 * there, so they are read and driven by reflection.
 */
final class Emulator {
    final MIDlet midlet;
    final Class canvasClass;
    final Object canvas;

    private Emulator(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        canvasClass = midlet.getClass().getClassLoader().loadClass("GameCanvas");
        Field core = midlet.getClass().getDeclaredField("gameCore");
        core.setAccessible(true);
        canvas = core.get(null);
    }

    static Emulator start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"GloftCATZ", "--propertiesjad", "game.jad"});
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end)
            Thread.sleep(20);
        return new Emulator(MIDletBridge.getCurrentMIDlet());
    }

    /**
     * Starts the MIDlet again once it has ended: the same emulator keeps its record stores, and the
     * game's classes are loaded afresh.
     */
    Emulator restart() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end)
            Thread.sleep(20);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        while (!MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftCATZ") && System.currentTimeMillis() < end)
            Thread.sleep(20);
        return new Emulator(MIDletBridge.getCurrentMIDlet());
    }

    Object get(String name) throws Exception {
        Field f = canvasClass.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    void set(String name, Object value) throws Exception {
        Field f = canvasClass.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    Object call(String name, Class[] types, Object[] args) throws Exception {
        Method m = canvasClass.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(canvas, args);
    }

    /** Waits until the screen state is one of the given ones; returns the state reached. */
    int waitState(long millis, int... states) throws Exception {
        long end = System.currentTimeMillis() + millis;
        int state;
        do {
            state = getInt("gameState");
            for (int s : states)
                if (s == state)
                    return state;
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return state;
    }

    /** Presses and releases a key through the canvas, each held for a few frames. */
    void press(int keyCode) throws Exception {
        call("keyPressed", new Class[] {int.class}, new Object[] {keyCode});
        frames(3);
        call("keyReleased", new Class[] {int.class}, new Object[] {keyCode});
        frames(4);
    }

    /** Holds a key for one frame: the figure moves one tile. */
    void tap(int keyCode) throws Exception {
        call("keyPressed", new Class[] {int.class}, new Object[] {keyCode});
        frames(1);
        call("keyReleased", new Class[] {int.class}, new Object[] {keyCode});
        frames(4);
    }

    /** Taps the figure, one tile at a time, onto the given tile. */
    void walkTo(int tileX, int tileY) throws Exception {
        for (int i = 0; i < 40; i++) {
            int x = unit(4, "posX") >> 12, y = unit(4, "posY") >> 12;
            if (x == tileX && y == tileY)
                return;
            tap(x < tileX ? -4 : x > tileX ? -3 : y < tileY ? -2 : -1);
        }
    }

    /**
     * Waits, for up to 30 s, until the pet (actors[0]) stands three tiles or more from the figure: a
     * pet that touches the figure takes its fire before the object or zone that the figure is on.
     */
    void clearOfPet() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (Math.max(Math.abs((unit(0, "posX") >> 12) - (unit(4, "posX") >> 12)),
                Math.abs((unit(0, "posY") >> 12) - (unit(4, "posY") >> 12))) < 3 && System.currentTimeMillis() < end)
            frames(1);
    }

    /**
     * Commits the story at a step and saves through the game's own save, then reloads the room
     * (state 30), as a record saved at that step would start; returns when the load begins.
     */
    void saveAt(int progress) throws Exception {
        set("storyProgress", new Integer(progress));
        set("savedProgress", new Integer(progress));
        call("saveLoadRecord", new Class[] {boolean.class}, new Object[] {Boolean.TRUE});
        set("gameState", new Integer(30));
        waitState(3000, 32);
    }

    /** An int field of actors[index], the game's entities. */
    int unit(int index, String name) throws Exception {
        Object unit = ((Object[]) get("actors"))[index];
        Field f = unit.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(unit);
    }

    /** Waits until the game has drawn the given number of frames, or it stopped drawing. */
    void frames(int count) throws Exception {
        long end = getLong("frameTick") + count;
        long deadline = System.currentTimeMillis() + 3000;
        while (getLong("frameTick") < end && System.currentTimeMillis() < deadline)
            Thread.sleep(10);
    }

    /** From the start: fire answers the sound question and leaves the title; returns the state. */
    int toMainMenu() throws Exception {
        waitState(30000, 12);
        press(-5);
        waitState(3000, 14);
        press(-5);
        return waitState(3000, 16);
    }

    /**
     * From the start (an empty record store) through the main menu's Play and the adoption room's
     * tutorial (the first pet, its default name, "yes") into the house: state 33, room 0.
     */
    void playToHouse() throws Exception {
        toMainMenu();
        press(-5);
        waitState(30000, 34);
        while (getInt("busyTimer") >= 0)
            press(-5);
        while (unit(4, "posX") >> 8 > 72)
            tap(-3);
        press(-5);
        press(-5);
        press(-6);
        press(-5);
        waitState(3000, 32);
        waitState(30000, 33);
    }

    /** Opens the pause menu in play and answers "yes" to the question of the given row. */
    void pauseRow(int row) throws Exception {
        press(-6);
        for (int i = 0; i < row; i++)
            press(-2);
        press(-5);
        press(-2);
        press(-5);
    }

    /** In the name entry: '2' twice gives B, '3' gives D; right moves on, clear blanks the rest. */
    void typeBD() throws Exception {
        press('2');
        press('2');
        press('3');
        for (int i = 0; i < 3; i++)
            press(-4);
        for (int i = 0; i < 3; i++)
            press(-8);
    }

    long getLong(String name) throws Exception {
        return ((Number) get(name)).longValue();
    }
}
