/*
 * Holds the game's shared state in static fields and runs the upgrade shop, the staged loading of
 * graphics, and a small state machine for the end-of-round menu and results screens with its
 * painting. The state machine and its painters share gridCol as the current state and gridSize as
 * the number of frames spent in it. updateState advances the state and reads input; paintState
 * draws whatever that state shows. loadStage must run its stages in ascending order, because later
 * stages use sheets, sprites and an open pack set up by earlier ones. Score is held in units of
 * 1/256: buyUpgrade compares it against cost << 8.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Canvas whose state lives in static fields, so every method here works on one shared game
 * instance without passing references around.
 */
public final class GameCore extends Canvas implements Runnable {
    static int counter;
    static boolean flag;
    static int rowHeight;
    static int timer;
    static int minValue = Integer.MAX_VALUE;
    static int index;
    static SpriteNode cursorSprite;
    static SpriteSheet hud;
    static SpriteSheet extraSheet;
    /**
     * Fixed-point score: buyUpgrade tests it against cost << 8, so a score of 76800 affords a cost
     * of 300, and the 12800 bonus in updateState equals 50 whole points.
     */
    static int score;
    static int bonusPoints3;
    static int chipCount;
    static short[][] levelMapA;
    static boolean active;
    static SpriteNode titleSprite;
    static boolean menuActive;
    /**
     * buyUpgrade sets bits 1 and 2 of entry 7 and bits 1 and 2 of entry 6 when stat upgrades are
     * bought.
     */
    static int[] actorFlags = new int[54];
    static int level;
    static int step;
    /**
     * Two rows indexed by checkpointIndex: column 0 offsets the enemy sheet id in loadStage and
     * column 1 is the variant kept out of the random picks.
     */
    static byte[][] animTable = new byte[2][3];
    static byte[][] animTableExtra = new byte[2][5];
    static int screenId;
    static int phase;
    static SpriteSheet uiSheet;
    static SpriteSheet[] spriteSheets;
    static Image backgroundImage;
    static Graphics screenGraphics;
    static SpriteSheet font;
    static SpriteNode effectSprite;
    /**
     * Unlock bits per player slot; buyUpgrade ORs in bit 0 or 1, with index 4 for category 0, 3
     * for category 1 and 2 for category 3.
     */
    static byte[] keyStates = new byte[5];
    static byte[] doorStates = new byte[4];
    static byte[] itemFlags = new byte[6];
    static int pendingDialog;
    static int posX;
    static int posY;
    static int speedX;
    static int speedY;
    static int delay;
    static int autoSaveTimer;
    static int busyFlag;
    static int keyCode;
    static SpriteNode statusSprite;
    static SpriteNode avatar;
    static int loadStep;
    static SpriteNode[] spriteNodes;
    static int tick;
    static int gameMode;
    static int difficultyLevel;
    static int checkpointIndex;
    static byte armorLevel;
    static byte damageLevel;
    static byte keyNext;
    static byte downTimer;
    static Graphics backBuffer;
    /**
     * Input table read by updateState, where a negative entry counts as pressed; indices 5 and 15
     * confirm, 14 is the secondary key, 1 and 2 move the menu selection.
     */
    static byte[] keyStates2;
    static long frameDelta;
    static byte[] slotStates;
    static int[][] upgradeCosts;
    static int cursorCol;
    static int cursorRow;
    /**
     * Current state of the menu and results state machine: 0 dispatches, 1 to 4 are screens, and a
     * negative value makes updateState do nothing.
     */
    static int gridCol;
    /**
     * State that state 0 jumps to next; -1 means none, and it is cleared once used.
     */
    static int nextState;
    static int difficulty2;
    /**
     * Frames spent in the current state; a state change sets it to -1, so the increment on the
     * next call makes the first frame 0.
     */
    static int gridSize;
    static SpriteSheet background;
    static SpriteSheet backdropSheet;
    static SpriteNode menuSprite;
    static SpriteNode coinSpriteA;
    static SpriteNode buttonPanel;
    static SpriteNode coinSpriteC;
    static SpriteNode coinSpriteD;
    static SpriteNode dialogPanel;
    static SpriteNode arrowSprite2;
    static SpriteNode pieceH;
    static int jumpCount;
    static int jumpLimit;
    static int dashTimer;
    /**
     * Selected menu row, 0 or 1, in state 2; loadStage stage 8 starts it at 1 when gameWon is set.
     */
    static int dashLimit;
    static boolean gameWon;
    static boolean finished;
    static byte[] counters;
    static boolean crashed;
    static int chainA;
    static int chainB;
    static boolean isWon;
    static int bgOffset;
    /**
     * When true, paintState state 4 rebuilds bannerImage before tiling it; loadStage stage 0 sets
     * it.
     */
    static boolean needsRedraw;
    static Image bannerImage;
    static Graphics bufferGraphics;
    static Random random;
    private static Hashtable table;

    /**
     * Buys item `item` of shop category `category`: charges nothing when the score is short, and
     * otherwise records the purchase and queues the deduction through bonusPoints3 and chipCount.
     * category must be 0 to 3, since any other value leaves playerId at -1 and keyStates[-1] would
     * throw.
     */
    private static void buyUpgrade(int category, int item) {
        int cost = upgradeCosts[category][item];

        // With keyCode 47 only category 0 can be bought; other categories just show a text and
        // stop.
        if (keyCode == 47 && category != 0) {
            initText(0, 265, -1, 1, -1, 1, null, -1);
            return;
        }

        // The cursor selection is cleared before the affordability test, so it is dropped even
        // when the purchase then fails.
        if (category == cursorCol && item == cursorRow) {
            cursorRow = -1;
            cursorCol = -1;
        }

        if (score >= (cost << 8)) {
            int playerId = -1;
            int upgradeLevel = -1;

            // The charge is split into 16 parts: for cost 300, bonusPoints3 = (-76800 + 128) / 16
            // = -4792, and 16 of those give -76672, the cost in score units less a 128 offset.
            chipCount = 16;
            bonusPoints3 = ((-cost << 8) + 128) / 16;

            switch (category) {
                case 0:
                    playerId = 4;
                    doorStates[1] = (byte) item;
                    if (keyCode != 47) {
                        addRecent(8);
                    }
                    upgradeLevel = toBit(item);
                    break;
                case 1:
                    playerId = 3;
                    doorStates[0] = (byte) item;
                    addRecent(19);
                    upgradeLevel = toBitOther(item);
                    break;
                case 2:
                    playerId = 255;
                    switch (item) {
                        case 0:
                            // For any non-negative current value the result is 5; only a negative
                            // value stays below 5 after adding 5. The same clamp is used for the
                            // other three stats.
                            keyNext = (byte) (keyNext + 5 < 5 ? keyNext + 5 : 5);
                            actorFlags[7] |= 0b10;
                            break;
                        case 1:
                            downTimer = (byte) (downTimer + 5 < 5 ? downTimer + 5 : 5);
                            actorFlags[7] |= 0b100;
                            break;
                        case 2:
                            armorLevel = (byte) (armorLevel + 5 < 5 ? armorLevel + 5 : 5);
                            actorFlags[6] |= 0x2;
                            break;
                        case 3:
                            damageLevel = (byte) (damageLevel + 5 < 5 ? damageLevel + 5 : 5);
                            actorFlags[6] |= 0x4;
                            break;
                    }
                    break;
                case 3:
                    playerId = 2;
                    addRecent(47);
                    doorStates[3] = 0;
                    upgradeLevel = 0;
                    break;
            }

            // 255 marks a purchase that sets no unlock bit.
            if (playerId != 255) {
                // Sets the unlock bit; for example category 1 with item 2 gives toBitOther(2) = 1,
                // so keyStates[3] gains the value 2.
                keyStates[playerId] |= 1 << upgradeLevel;
            }

            drawSelection();
            executeOpcode(38, 0);
        }
    }

    /**
     * Maps 0 to 0 and every other value, negatives included, to 1, giving the bit index used in
     * keyStates.
     */
    private static int toBit(int key) {
        if (key == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    private static int toBitOther(int key) {
        if (key == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Runs one loading stage. Stages depend on each other: 2 and 3 read entries from the pack
     * opened in stage 1 (stage 3 closes it), 5 needs the hud sheet from stage 4, and 7 and 8 use
     * the three sprites made in stage 5.
     */
    private static void loadStage(int stage) {
        // Computed on every call, so checkpointIndex must be 0 or 1 even for stages that never use
        // this id.
        int enemyResId = 3 + animTable[checkpointIndex][0];
        switch (stage) {
            case 0:
                menuActive = false;
                needsRedraw = true;
                loadSection("/7", 2);

                loadSprite(41);
                titleSprite = new SpriteNode(spriteSheets[41], 120, 160, null);
                titleSprite.flags |= 0b1000000;

                loadSprite(18);
                statusSprite = new SpriteNode(spriteSheets[18], 0, 0, null);
                statusSprite.flags |= 0b1000000;
                statusSprite.changeAnim(0);
                break;
            case 1:
                openPack("/1");
                byte[] data = loadEntry(24);

                background = new SpriteSheet();
                background.load(data, 0);
                background.createFrames(0, 0, -1, -1);
                background.build();

                data = loadEntry(25);
                backdropSheet = new SpriteSheet();
                backdropSheet.load(data, 0);
                backdropSheet.createFrames(0, 0, -1, -1);
                backdropSheet.build();
                break;
            case 2:
                byte[] graphics = loadEntry(26);
                SpriteSheet resource = new SpriteSheet();
                resource.load(graphics, 0);
                resource.createFrames(0, 0, -1, -1);
                resource.build();

                coinSpriteA  = new SpriteNode(resource, 120, 160, null);
                buttonPanel  = new SpriteNode(resource, 120, 160, null);
                coinSpriteC  = new SpriteNode(resource, 120, 160, null);
                coinSpriteD  = new SpriteNode(resource, 120, 160, null);
                coinSpriteA.changeAnim(0);
                buttonPanel.changeAnim(0);
                coinSpriteC.changeAnim(1);
                coinSpriteD.changeAnim(1);
                coinSpriteA.flags |= 0x1;
                coinSpriteD.flags |= 0x1;
                // Five advance calls start buttonPanel and coinSpriteD five frames ahead of their
                // twins, so the pairs sharing an animation are out of step.
                for (int i = 0; i < 5; i++) {
                    buttonPanel.advance();
                    coinSpriteD.advance();
                }
                break;
            case 3:
                byte[] animations = loadEntry(27);
                SpriteSheet sheet = new SpriteSheet();
                sheet.load(animations, 0);
                sheet.createFrames(0, 0, -1, -1);
                sheet.build();

                menuSprite = new SpriteNode(sheet, 120, 160, null);
                menuSprite.changeAnim(0);

                closePack();
                break;
            case 4:
                loadSprite(50);
                openPack("/0");

                byte[] hudResource = loadEntry(16);
                hud = new SpriteSheet();
                hud.load(hudResource, 0);

                closePack();
                break;
            case 5:
                // animId -1 leaves the cursor with no animation selected until one is chosen.
                cursorSprite = new SpriteNode(hud, 120, 149, null);
                cursorSprite.animId = -1;

                loadSprite(enemyResId);

                dialogPanel = new SpriteNode(spriteSheets[enemyResId], 120, 179, null);
                arrowSprite2  = new SpriteNode(spriteSheets[enemyResId], 80, 197, null);
                pieceH     = new SpriteNode(spriteSheets[enemyResId], 160, 208, null);
                break;
            case 6:
                loadSprite(52);
                loadSprite(7);
                avatar = new SpriteNode(spriteSheets[7], 0, 0, null);
                break;
            case 7:
                // Pick two more distinct variants besides the excluded one.
                byte exclude = animTable[checkpointIndex][1];
                int val1;
                // Both loops retry until they draw a value different from the excluded one and
                // from each other, so the enemy sheet needs at least three distinct reachable
                // variants, or the loops never end.
                do {
                    val1 = randomRange(0, spriteSheets[enemyResId].variantCount);
                } while (val1 == exclude);

                int val2;
                do {
                    val2 = randomRange(0, spriteSheets[enemyResId].variantCount);
                } while (val2 == exclude || val2 == val1);

                // pickAiStance picks which of the three sprites gets the excluded variant: 4
                // selects dialogPanel, 3 selects arrowSprite2, and any other value selects pieceH.
                byte disgust = pickAiStance();
                if (disgust == 4) {
                    dialogPanel.mode = exclude;
                    arrowSprite2.mode = val1;
                    pieceH.mode = val2;
                } else if (disgust == 3) {
                    dialogPanel.mode = val1;
                    arrowSprite2.mode = exclude;
                    pieceH.mode = val2;
                } else {
                    dialogPanel.mode = val1;
                    arrowSprite2.mode = val2;
                    pieceH.mode = exclude;
                }
                break;
            case 8:
                dialogPanel.changeAnim(randomTileId());
                arrowSprite2.changeAnim(randomTileId());
                pieceH.changeAnim(randomTileId());
                // Resets the per-sprite animation timers used by state 4 and restarts the state
                // machine at state 0 on its first frame.
                dashTimer = 0;
                jumpCount = 0;
                jumpLimit = 0;
                gridSize = 0;
                gridCol = 0;
                
                if (gameWon) {
                    dashLimit = 1;
                } else {
                    dashLimit = 0;
                }
                break;
            case 9:
                // Caches entries 6, 8, 12, 13 and 9 from "/9"; loadMenuResources unloads those
                // same indices.
                updateAllPlayers();
                closePlayer(0);
                closePlayer(1);
                loadCached("/9", 6);

                loadCached("/9", 8);
                loadCached("/9", 12);
                loadCached("/9", 13);
                loadCached("/9", 9);

                closePack();
                break;
            default:
                break;
        }
    }

    /**
     * Undoes loadStage stage 9: stops the players, closes player 0 and drops the cached entries 6,
     * 8, 12, 13 and 9.
     */
    private static void loadMenuResources() {
        updateAllPlayers();
        closePlayer(0);
        unloadCached(6);

        unloadCached(8);
        unloadCached(12);
        unloadCached(13);
        unloadCached(9);
    }

    // Advances the current screen state; returns false once a new screen has been chosen.
    private static boolean updateState() {
        // Nothing advances, not even the frame count, while menuActive is set or while busy with
        // autoSaveTimer at -1.
        if (gridCol < 0 || ((busyFlag > 0 && autoSaveTimer == -1) || menuActive)) {
            return true;
        }

        gridSize++; // How many frames the current state has run (reset on every state change).

        switch (gridCol) {
            case 0:
                gridSize = -1;

                if (nextState != -1) {
                    gridCol = nextState;
                    nextState = -1;
                } else {
                    // keyCode 74 or 75 opens state 1 at difficulty 0, 120 or 121 opens it at
                    // difficulty 2, and any other code goes to the menu in state 2.
                    if (keyCode >= 74 && keyCode <= 75) {
                        difficulty2 = 0;
                        gridCol = 1;
                    } else if (keyCode >= 120 && keyCode <= 121) {
                        difficulty2 = 2;
                        gridCol = 1;
                    } else {
                        gridCol = 2;
                    }
                }
                break;
            case 1:
                if (gridSize == 0) {
                    updateAllPlayers();
                    playSound(0, 6, 1, 100, 0);
                }
                // Frame 9 fires opcode 44, and input is only read from frame 11 onwards, so a key
                // still held on entry cannot skip the screen.
                if (gridSize == 9) {
                    executeOpcode(44, 0);
                }
                if (gridSize > 10) {
                    if (keyStates2[5] < 0 || keyStates2[15] < 0) {
                        resetGameRefs();
                        screenId = 54;
                        return false;
                    }
                    if (keyStates2[14] < 0) {
                        syncSaveData(true);

                        initText(1, 134, 13, 2, -1, 1, null, -1);
                        pendingDialog = 1;
                    }
                    break;
                }
                return true;
            case 2:
                if (gridSize == 0) {
                    menuSprite.changeAnim(0);
                    updateAllPlayers();
                    playSound(0, 6, 1, 100, 1);
                }
                // A pressed move key uses up the frame, so confirm is not read on that frame; the
                // selection only moves while neither gameWon nor finished is set.
                if (keyStates2[2] < 0) {
                    if (!gameWon && !finished) {
                        // Two rows wrap both ways: moving down from 1 gives (1 + 1) % 2 = 0, and
                        // moving up from 0 gives -1, which is reset to 1.
                        dashLimit = (dashLimit + 1) % 2;
                    }
                    break;
                } else if (keyStates2[1] < 0) {
                    if (!gameWon && !finished) {
                        dashLimit--;
                        if (dashLimit < 0) {
                            dashLimit = 1;
                        }
                    }
                    break;
                }

                if (keyStates2[5] < 0 || keyStates2[15] < 0) {
                    resetGameRefs();
                    if (dashLimit == 0) {
                        // Difficulty is chainA or chainB capped at 2; for example chainA = 5 gives
                        // 2, and the slot entry at index 6 is then reset to 0 unless it already
                        // holds 4.
                        difficulty2 = Math.min(0 + chainA / 1, 2);
                        screenId = 54;
                    } else {
                        difficulty2 = Math.min(0 + chainB / 1, 2);
                        screenId = 51;
                    }
                    // A slot holding 4 is never overwritten here or in state 3.
                    if (slotStates[4 + difficulty2] != 4) {
                        slotStates[4 + difficulty2] = 0;
                    }
                    return false;
                } else if (keyStates2[14] < 0) {
                    initText(1, 134, 13, 2, -1, 1, null, -1);
                    pendingDialog = 1;
                }
                break;
            case 3:
                if (gridSize == 0) {
                    updateAllPlayers();
                    if (crashed) {
                        playSound(0, 8, 1, 100, 0);
                        menuSprite.changeAnim(2);
                    } else {
                        playSound(0, 9, 1, 100, 0);
                        menuSprite.changeAnim(1);
                    }
                }
                // Runs on every frame of state 3, marking the slot for the current difficulty as 2
                // after a crash.
                if (crashed && slotStates[4 + difficulty2] != 4) {
                    slotStates[4 + difficulty2] = 2;
                }
                // Once both gameWon and finished are set, only confirm leaves, with the crash
                // bonus, a save and a switch to screen 34.
                if (gameWon && finished) {
                    if (keyStates2[5] < 0 || keyStates2[15] < 0) {
                        if (crashed) {
                            score += 12800;
                        }
                        syncSaveData(true);
                        resetGameRefs();
                        gameMode = 0;
                        screenId = 34;
                        return false;
                    }
                    break;
                }
                // Key 14 saves, returns to state 2 and calls resetState; confirm saves and returns
                // to state 2; with neither pressed it waits.
                if (keyStates2[5] >= 0 && keyStates2[15] >= 0) {
                    if (keyStates2[14] < 0) {
                        if (crashed) {
                            score += 12800;
                        }
                        syncSaveData(true);
                        gridSize = -1;
                        gridCol = 2;
                        resetState();
                        return false;
                    }
                    break;
                }

                if (crashed) {
                    score += 12800;
                }
                syncSaveData(true);
                gridSize = -1;
                gridCol = 2;
                return false;
            case 4:
                // This state's setup runs at frame 1, not 0.
                if (gridSize == 1) {
                    executeOpcode(64, 0);
                    updateAllPlayers();
                    playSound(0, 13, 1, 100, 0);
                }
                // The animation continues until frame 30, and after that for as long as keyCode is
                // 121 or confirm is not pressed.
                if (gridSize < 30 || keyCode == 121 || (keyStates2[5] >= 0 && keyStates2[15] >= 0)) {
                    // Each sprite's timer grows by frameDelta. When one reaches 5000 and its
                    // current animation has ended, it gets a new random animation; the else-if
                    // chain changes at most one sprite per frame.
                    jumpCount = (int) (jumpCount + frameDelta);
                    jumpLimit = (int) (jumpLimit + frameDelta);
                    dashTimer = (int) (dashTimer + frameDelta);

                    if (jumpCount >= 5000 && dialogPanel.isAtEnd()) {
                        dialogPanel.changeAnim(randomTileId());
                        jumpCount = 0;
                    } else if (jumpLimit >= 5000 && arrowSprite2.isAtEnd()) {
                        arrowSprite2.changeAnim(randomTileId());
                        jumpLimit = 0;
                    } else if (dashTimer >= 5000 && pieceH.isAtEnd()) {
                        pieceH.changeAnim(randomTileId());
                        dashTimer = 0;
                    }

                    coinSpriteA.advance();
                    buttonPanel.advance();
                    coinSpriteC.advance();
                    coinSpriteD.advance();
                    dialogPanel.advance();
                    arrowSprite2.advance();
                    pieceH.advance();
                    break;
                }
                // Leaving stores the AI stance, counters[0] for difficulty 0 and counters[1] for 1
                // or 2, saves, and opens screen 34 with gameMode 1 only for keyCode 122.
                byte disgust = pickAiStance();
                switch (difficulty2) {
                    case 0:
                        counters[0] = disgust;
                        break;
                    case 1:
                    case 2:
                        counters[1] = disgust;
                        break;
                }

                syncSaveData(true);
                resetGameRefs();
                difficultyLevel = -1;
                if (keyCode == 122) {
                    gameMode = 1;
                } else {
                    gameMode = 0;
                }
                screenId = 34;
                return false;
            default:
                break;
        }

        return true;
    }

    /**
     * Maps a roll of 0 to 9 to one of ten fixed animation ids; any other roll gives -1.
     */
    private static int randomTileId() {
        switch (randomRange(0, 10)) {
            case 0: return 1;
            case 1: return 9;
            case 2: return 13;
            case 3: return 38;
            case 4: return 39;
            case 5: return 58;
            case 6: return 59;
            case 7: return 67;
            case 8: return 93;
            case 9: return 97;
            default: return -1;
        }
    }

    /**
     * Draws the current state of updateState, reading gridCol and gridSize as updated there.
     */
    private static void paintState() {
        int x;
        switch (gridCol) {
            case 1:
                drawButton(-2, -1, 77,
                        74, 12178280, gridSize);
                break;
            case 2:
                paintMenu();
                break;
            case 3:
                paintLevelSelect();
                break;
            case 4:
                x = 0 - bgOffset;
                // The banner is drawn once into a 68×295 image by pointing backBuffer at the
                // image's Graphics, then restoring the screen buffer, so later frames only blit
                // it.
                if (needsRedraw) { // Create the buffered image.
                    int height = 295;
                    bannerImage = Image.createImage(68, height);
                    Graphics old = backBuffer;
                    bufferGraphics = bannerImage.getGraphics();
                    backBuffer = bufferGraphics;

                    spriteSheets[50].drawFrame(backBuffer, 1, 0, 160, 0, 0, 0);
                    backBuffer = old;
                    needsRedraw = false;
                }

                // Five 68-pixel tiles cover 340 pixels, enough for the 240-wide screen while
                // bgOffset shifts them left by up to 100.
                for (int i = 0; i < 5; i++) {
                    backBuffer.drawImage(bannerImage, x, 0, 20);
                    x += 68;
                }

                int h = 295;
                // Fills the 25-pixel strip from 295 to 320 that the banner does not cover.
                backBuffer.setColor(0);
                backBuffer.fillRect(0, h, 240, 25);

                backdropSheet.drawFrame(backBuffer, 0, 120, 160, 0, 0, 0);

                dialogPanel.draw(backBuffer);
                arrowSprite2.draw(backBuffer);
                pieceH.draw(backBuffer);

                coinSpriteA.draw(backBuffer);
                buttonPanel.draw(backBuffer);
                coinSpriteC.draw(backBuffer);
                coinSpriteD.draw(backBuffer);

                // Blinking text.
                if ((gridSize & (1 << 2)) == 0) {
                    x = 39;
                    spriteSheets[52].drawText(backBuffer, getSection(x), 120, 123, 3);
                }
                // The prompt appears from frame 30, the same frame from which state 4 accepts
                // confirm.
                if (gridSize >= 30 && busyFlag <= 0) {
                    font.colorIndex = 1;
                    font.drawText(backBuffer, getSection(75), 1, 319, 36);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws a framed white box and returns the y at which text fits in it. The box starts 5 below
     * y and is rows * rowHeight tall; for example y 60, 6 rows and a rowHeight of 10 give a box
     * from 65 to 125 and a return value of 65 + 30 - 1 = 94.
     */
    private static int drawProgressBar(Graphics graphics, int frame, int x, int y, int rows) {
        background.drawFrame(graphics, 5, x, y, 0, 0, 0);

        y += 5;

        int barHeight = rows * rowHeight;
        graphics.setColor(0);

        // Two 2-pixel black borders at x-98 and x+96, with the 192-pixel white fill between them,
        // span 196 pixels centred on x.
        graphics.fillRect(x - 98, y, 2, barHeight);
        graphics.fillRect(x + 98 - 2, y, 2, barHeight);
        graphics.setColor(16777215);
        graphics.fillRect(x - 98 + 2, y, 192, barHeight);

        background.drawFrame(graphics, frame, x, y + barHeight, 0, 0, 0);
        return y + (barHeight >> 1) - 1;
    }

    /** Paints the menu. */
    private static void paintMenu() {
        // The static layout is painted into screenGraphics only on the state's first frame; every
        // frame then copies the full 240×320 backgroundImage before the animated parts.
        if (gridSize == 0) {
            background.drawFrame(screenGraphics, 1, 120, 160, 0, 0, 0);
            background.drawFrame(screenGraphics, 2, 120, 160, 0, 0, 0);
            background.drawFrame(screenGraphics, 3, 120, 160, 0, 0, 0);

            int textY = drawProgressBar(screenGraphics, 8, 120, 60, 6);

            SpriteSheet.setTextLayout(50, 0);
            byte[] text = getSection(227);

            font.colorIndex = 3;
            font.drawTextBox(screenGraphics, text, 33, textY, 6, 174, 0, -1);

            // An option's label uses colour 3 once it is unlocked (gameWon for the first, finished
            // for the second) and colour 1 otherwise.
            if (gameWon) {
                font.colorIndex = 3;
            } else {
                font.colorIndex = 1;
            }
            font.drawText(screenGraphics, getSection(146), 20, 240, 20);

            if (finished) {
                font.colorIndex = 3;
            } else {
                font.colorIndex = 1;
            }
            font.drawText(screenGraphics, getSection(147), 20, 255, 20);

            font.colorIndex = 1;
            font.drawText(screenGraphics, getSection(77), 2, 319, 36);
            font.drawText(screenGraphics, getSection(74), 238, 319, 40);
        }

        backBuffer.drawRegion(backgroundImage, 0, 0, 240, 320, 0, 0, 0, 20);
        menuSprite.advance();
        menuSprite.draw(backBuffer);

        // The highlight moves 15 pixels per row, and the selected label is redrawn in colour 0
        // over it from section 146 + dashLimit.
        int offsetY = dashLimit * 15;
        backBuffer.setColor(16777215);
        backBuffer.fillRoundRect(17, 240 + offsetY, 144, 15, 3, 3);

        font.colorIndex = 0;
        font.drawText(backBuffer, getSection(146 + dashLimit), 20, 240 + offsetY, 20);

        // The overlay and its soft-key label are drawn on top each frame while menuActive is set,
        // which is also when updateState stops advancing.
        if (menuActive) {
            background.drawFrame(backBuffer, 2, 120, 160, 0, 0, 0);

            font.colorIndex = 1;
            font.drawText(backBuffer, getSection(74), 238, 320, 40);
        }

    }

    private static void paintLevelSelect() {
        if (gridSize == 0) {
            background.drawFrame(screenGraphics, 1, 120, 160, 0, 0, 0);
            background.drawFrame(screenGraphics, 2, 120, 160, 0, 0, 0);
            background.drawFrame(screenGraphics, 3, 120, 160, 0, 0, 0);

            int textY = drawProgressBar(screenGraphics, 8, 120, 40, 8);

            // Crashed after winning and finishing gives text 295, crashed otherwise 228, and no
            // crash 229.
            byte[] text;
            if (crashed) {
                if (gameWon && finished) {
                    text = getSection(295);
                } else {
                    text = getSection(228);
                }
            } else {
                text = getSection(229);
            }

            font.colorIndex = 3;
            font.drawTextBox(screenGraphics, text, 33, textY, 6, 174, 0, -1);

            font.colorIndex = 1;
            // With both gameWon and finished only one soft key is drawn, matching state 3, which
            // then accepts only confirm.
            if (gameWon && finished) {
                font.drawText(screenGraphics, getSection(75), 2, 319, 36);
            } else {
                font.drawText(screenGraphics, getSection(13), 2, 319, 36);
                font.drawText(screenGraphics, getSection(14), 238, 319, 40);
            }
        }

        backBuffer.drawRegion(backgroundImage, 0, 0, 240, 320, 0, 0, 0, 20);
        menuSprite.advance();
        menuSprite.draw(backBuffer);
    }

    /**
     * Price lookup by type: -2 reads column 5 of levelMapA, row 0 at difficulty 0 and row 1
     * otherwise; types 0 and 1 use fixed tables, for example type 1 at difficulty 2 gives 910. Any
     * other type or difficulty gives -1.
     */
    private static int getPrice(int type) {
        switch (type) {
            default:
                return -1;
            case -2:
                switch (difficulty2) {
                    case 0:
                        return levelMapA[0][5];
                    default:
                        return levelMapA[1][5];
                }
            case 0:
                switch (difficulty2) {
                    case 0:
                        return 300;
                    case 1:
                        return 500;
                    case 2:
                        return 850;
                    default:
                        return -1;
                }
            case 1:
                switch (difficulty2) {
                    case 0:
                        return 300;
                    case 1:
                        return 550;
                    case 2:
                        return 910;
                    default:
                        return -1;
                }
        }
    }

    /** Draws a button based on its ID. */
    private static void drawButton(int id, int corner, int costFrame, int costXoffset, int expCrFrame, int expCrXoffset) {
        // For id -2 the looked-up price is replaced by -1 together with the header, and for any id
        // other than -2 and 0 it is replaced by 2; only id 0 keeps getPrice's value.
        int price = getPrice(id);
        int header = 152;

        int offsetY;
        int z;
        int frame;
        if (id == -2) {
            if (difficulty2 == 0) {
                offsetY = 126;
            } else {
                offsetY = 127;
            }
            header = -1;
            price = -1;
            z = 154;
            frame = 125;
        } else if (id == 0) {
            offsetY = 146;
            z = 154;
            frame = 129;
        } else {
            offsetY = 147;
            z = 156;
            frame = 133;
            price = 2;
        }

        // Unlike drawLabel and drawHeader, the frame goes second, the header third and the price
        // fifth.
        drawResultPanel(offsetY, frame, header, z, price, corner, costFrame, costXoffset, expCrXoffset);
    }

    /** Draws a label based on its ID. */
    private static void drawLabel(int id, int corner, int costFrame, int costXoffset, int expCrFrame, int expCrXoffset) {
        int z;
        int header = 130;

        int offsetY;
        // An id other than -1, 0 or 1 returns without drawing; for -1 any non-zero difficulty
        // moves offsetY from 126 to 127.
        switch (id) {
            default:
                return;
            case -1:
                offsetY = 126;
                if (difficulty2 > 0) {
                    offsetY++;
                }
                z = 154;
                header = 221;
                break;
            case 0:
                offsetY = 146;
                z = 154;
                // keyCode 75 or 121 keeps the default header 130 for id 0, and any other code uses
                // 131.
                if (keyCode != 75 && keyCode != 121) {
                    header = 131;
                }
                break;
            case 1:
                offsetY = 147;
                if (corner == 2) {
                    z = 318;
                } else {
                    z = 317;
                }
                header = 131;
                break;
        }

        // Here the header goes second with 153 fixed third, and corner goes in the slot where
        // drawButton passes the price.
        drawResultPanel(offsetY, header, 153, z, corner, -1, costFrame, costXoffset, expCrXoffset);
    }

    /** Draws a header based on its ID. */
    private static void drawHeader(int id, int corner, int costFrame, int costXoffset, int expCrFrame, int expCrXoffset) {
        int z;
        int header = 132;

        int offsetY;
        // Same id handling as drawLabel: unknown ids draw nothing, and id 0 switches to header 320
        // when isWon is set.
        switch (id) {
            default:
                return;
            case -1:
                offsetY = 126;
                if (difficulty2 > 0) {
                    offsetY++;
                }
                z = 154;
                header = 128;
                break;
            case 0:
                offsetY = 146;
                z = 154;
                if (isWon) {
                    header = 320;
                }
                break;
            case 1:
                offsetY = 147;
                z = 319;
                break;
        }

        drawResultPanel(offsetY, header, 153, z, corner, -1, costFrame, costXoffset, expCrXoffset);
    }

}
