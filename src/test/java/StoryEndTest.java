import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The story by play from step 73, the first contest won, to its end (126): the radial menus move it
 * on, Play after the program starts again moves on the steps that end a day, the second contest is
 * won at 120 and the second pet is named in the adoption room at 125; it then stands in the house
 * after the program starts again.
 */
public class StoryEndTest {
    static final int FIRE = -5, LEFT_SOFT = -6, CLEAR = '0';
    static Emulator game;

    @Test
    public void movesOnFrom73ToTheEnd() throws Exception {
        game = Emulator.start();
        game.playToHouse();
        ((byte[]) game.get("cellLevels"))[0] = 4;
        game.saveAt(73);
        game.waitState(30000, 33, 34);
        closeBoxes();
        int step;
        while ((step = game.getInt("storyProgress")) < 125) {
            if (step == 77 || step == 92 || step == 105 || step == 116) {
                restartAndPlay();
            } else if (step == 120 && ((byte[]) game.get("cellLevels"))[1] != 4) {
                // The second contest: the hub opens on its intro; its award lets 120 move on.
                RaceTest.hubFromTheHouse(game);
                assertEquals("the hub's intro at 120", 1, game.getInt("hubSubState"));
                ContestTest.win(game, 1, 900 + 910);
                continue;
            } else {
                // The radial menu on object 6; a box it opens is closed, then the menu.
                game.walkTo(6, 10);
                game.walkTo(6, 10);
                game.clearOfPet();
                game.press(FIRE);
                closeBoxes();
                if (game.getInt("dialogMode") == 19)
                    game.press(CLEAR);
            }
            closeBoxes();
            assertTrue("step " + step + " moved on", game.getInt("storyProgress") > step);
            assertEquals("and committed", game.getInt("storyProgress"), game.getInt("savedProgress"));
        }
        // 124 keeps the adoption room for the next start, where the second pet is named.
        restartAndPlay();
        assertEquals("the adoption room", 1, game.getInt("currentRoom"));
        game.frames(5);
        assertEquals("its name entry", 5, game.getInt("tutorialStep"));
        game.typeBD();
        for (int i = 0; i < 5 && game.getInt("tutorialStep") == 5; i++)
            game.press(LEFT_SOFT);
        for (int i = 0; i < 50 && game.getInt("tutorialStep") != 7; i++)
            game.frames(1);
        game.press(FIRE);
        String[] names = (String[]) game.get("entryText");
        assertEquals("the second pet's name", "BD", names[1].trim());
        assertEquals("PET28", names[0]);

        // The house at 125 shows its text; closed, the story ends at 126 with the scene over.
        assertEquals(34, game.waitState(30000, 34));
        closeBoxes();
        assertEquals(126, game.getInt("savedProgress"));
        assertEquals(-1, game.getInt("clockState"));

        // Started again, the house holds the second pet.
        restartAndPlay();
        assertEquals(0, game.getInt("currentRoom"));
        assertEquals(126, game.getInt("storyProgress"));
        assertEquals("BD", ((String[]) game.get("entryText"))[1].trim());
        assertEquals("the second pet, shown", 0, game.unit(1, "behaviorFlags") & 1);
    }

    /** Exits, starts the program again and plays on from the main menu. */
    static void restartAndPlay() throws Exception {
        game.pauseRow(4);
        game = game.restart();
        game.toMainMenu();
        game.press(FIRE);
        game.waitState(30000, 33, 34);
    }

    static void closeBoxes() throws Exception {
        game.frames(5);
        for (int i = 0; i < 20 && (game.getInt("busyTimer") >= 0 || game.getInt("gameState") == 34); i++)
            game.press(FIRE);
    }
}
