/*
 * Holds the game's state as static fields of a MIDP Canvas and drives a tutorial script, a badge
 * prompt, scripted scene actions and a tile-map renderer from them. Map cells come from bufferA
 * (tile image number) and bufferB (packed transform bits), both indexed by row times mapWidth plus
 * column. scrollBackground keeps a 224 by 208 wrapping buffer current by having drawTileRange
 * repaint only newly exposed tiles. drawBackground copies that buffer to screenGraphics, and
 * drawTileLayer paints a further layer straight to the screen; all three read the fixed-point
 * scrollX and scrollY. The tutorial and script actions share frameTable, dialogTimer and the
 * actors array.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    static int screenMode;
    static int screenPhase;
    static Actor hero;
    static boolean paused;
    static int barHeightUnit;
    static int cameraY;
    static int scrollLimit = Integer.MAX_VALUE;
    static boolean alarmFlag;
    static int frameCount;
    static Actor activeMenu;
    static Sprite cursorSprite;
    static Sprite2 activeEffect;
    static Sprite backdropStage;
    static Sprite2 cursorMarker;
    static Sprite2 confirmPopup;
    static Sprite nextStage;
    static int coins;
    static int fadeStep;
    static int tickCount;
    static short[][] levelTable;
    static short[][] itemTable;
    static boolean isLoaded;
    static boolean menuOpen;
    static String statusText;
    static Sprite2 arrowPointer;
    static int[] arrowOffsets = {26624, 4608, 52736, 4608, 52736, 24576, 52736, 44544, 26624, 44544, 512, 44544, 512,
            24576, 512, 4608};
    static Sprite2 exitMarker;
    static int menuIndex;
    static boolean menuPaused;
    static int fadeLevel;
    static int elapsedMillis;
    static int levelNumber;
    static int tutorialStep;
    static int[] flags = new int[50];
    static Actor focusSprite;
    static int displayScore = 0;
    static int targetScore = 0;
    static int highlightSlot;
    static int slotCount;
    static boolean autoFire;
    static int[] sizeTable = new int[28];
    static int selectedIndex = -1;
    static int lastTask = -1;
    static int keyHeld;
    static boolean fireHeld;
    static boolean busy;
    /**
     * Selection record shared by the tutorial and runScriptAction: row 0 holds the picked
     * actorIndex, its sprite variant and a third entry cleared on confirmation, and row 1 takes
     * row 0's index plus the variant of a second pick.
     */
    static byte[][] frameTable = new byte[2][3];
    static String[] entryText = new String[2];
    /**
     * Fifty actor slots; the shown code reaches slots 0, 2 and 4 directly and dereferences them
     * without null checks, so those slots must be filled before the tutorial or a script action
     * runs.
     */
    static Actor[] actors = new Actor[50];
    static Actor activeSprite;
    static int fadeTarget;
    static int frameLimit = 30001;
    static int subState;
    static boolean stageFailed;
    static boolean active = true;
    static boolean stageCleared;
    static int activePlayerSlot;
    static long startTime;
    static int depth;
    static int bufPos;
    static int bufferHeight;
    static String mediaType;
    static String lastMessage;
    static Sprite backgroundModel;
    static Sprite gameScreen;
    static Sprite[] sprites;
    /**
     * One byte per map cell holding the tile image number, read with & 0xff so values run 0 to 255
     * and index images.
     */
    static byte[] bufferA;
    /**
     * Transform bits per map cell, two bits each and four cells per byte, with the lowest-indexed
     * cell of each byte in its top two bits.
     */
    static byte[] bufferB;
    static byte[] flagMap;
    /**
     * Map size in tiles; mapWidth is also the row stride into bufferA and bufferB, and
     * drawTileRange clamps its right and bottom edges to these values.
     */
    static int mapWidth;
    static int mapHeight;
    static Image backgroundImage;
    /**
     * Drawing target for the wrapping buffer of 14 by 13 tiles of 16 pixels, 224 by 208 pixels;
     * runScriptAction also swaps it in as screenGraphics for one world render.
     */
    static Graphics backGraphics;
    /**
     * Tile and pixel position last drawn into the wrapping buffer; drawnTileX and drawnTileY both
     * at -1 make the next scrollBackground call repaint the whole window.
     */
    static int drawnTileX;
    static int drawnTileY;
    static int drawnX;
    static int drawnY;
    static int dialogMode;
    static int cycleIndex;
    static int selectedRow;
    static int lastSubMenu;
    static boolean bossAlive;
    static byte[] packBuffer;
    static String currentText;
    static Sprite font;
    static int bossTimer;
    static Sprite2 buttonLeft;
    static Sprite2 buttonRight;
    static Sprite2 buttonFire;
    static Actor pendingActor;
    static int hintTimer;
    static int dirtyFlags;
    static int bgColor;
    static int barWidthA;
    static int barWidthB;
    static int barWidthC;
    static int messageTicks;
    static byte[] saveFlags = new byte[5];
    static byte[] counterBytes = new byte[4];
    static int[][] cellGrid = new int[4][2];
    static int[] cellCounts = new int[4];
    static byte[] extraFlags = new byte[6];
    static int[][] bonusPointPairs = new int[2][2];
    static int actionCode;
    static Sprite2 sparkEffect;
    static Sprite2 smokeEffect;
    static int busyTimer;
    static int ammo;
    static int cursorIndex;
    static int columnCounter;
    static int stepCounter;
    static int coinCount;
    static String itemName;
    static int dragY;
    static int dragStart;
    static Sprite frameSprite;
    static int adTimer;
    static int dropTimer;
    static int boxWidth;
    static int boxX;
    static int boxY;
    static int introAnim;
    static int dialogTimer;
    static int outroAnim;
    static int comboCount;
    static boolean dialogLocked;
    static boolean hasExtraPad;
    static Sprite2 bossMarker;
    static int unlockedLevel;
    static int currentLevel;
    static int previousLevel;
    static int downCount;
    static boolean canceled;
    static boolean dirty;
    static boolean loopFlag;
    static int ammoCount;
    static int alertTimer;
    static int activeTurn;
    static boolean pendingAdvance;
    static short[] frameCoords;
    static byte[] noteData;
    static int scrollStepX;
    static int scrollStepY;
    static Sprite2 boxActor;
    static int cameraMode;
    static int bulletCount;
    static Actor boxSprite;
    static int armorPoints;
    static int cameraMask;
    static int clockRemainder;
    static int clockHours;
    static int clockMinutes;
    static int bonusTimer;
    static int exitY;
    static int flashTicks;
    static int doorState;
    static Sprite2 doorButton;
    static int selectedBadge;
    static int gaugeStep;
    static boolean gaugeFull;
    static int bonusPoints;
    static Sprite2 badgeView;
    static int cameraFocusX;
    static int bonusCount;
    static int badgeTimer;
    static Sprite2 cursorActor;
    static int markerX;
    static int markerY;
    static int animStep;
    static int[][] heightMap;
    static int[] columnHeights;
    static int[] columnTops;
    static int[] columnBases;
    static int[] columnSpeeds;
    static int[] columnPhases;
    static int[] columnLengths;
    static int columnIndex;
    static Actor bonusActor;
    static Actor followActor;
    static boolean bonusDone;
    static int animFrame;
    static boolean bonusCollected;
    static int animFrameCount;
    static Sprite2[] spriteList;
    static int[] activeSlots;
    static int[] actorX;
    static int[] actorY;
    static int[] actorState;
    static int[] actorAnim;
    static int[] actorIndex;
    static int[] actorStep;
    static byte[] collisionMap;
    static int prevCameraX;
    static int bestScore;
    /**
     * Fixed-point scroll position with 8 fraction bits: scrollX 9088 gives pixel 35 (>> 8), tile
     * column 2 (>> 12) and fine offset 3 inside that tile.
     */
    static int scrollX;
    static int scrollY;
    static int aimY;
    static int hitBoxW;
    static int hitBoxH;
    static int maxCamY;
    static int mapPixelWidth;
    static int bonusScore;
    static Sprite2 goalButton;
    static boolean goalReached;
    static boolean hasExit;
    static int gameMode;
    static int actionStep;
    static int cloudIndex;
    static int cloudTimer;
    static int cloudCount;
    static byte[] cloudShapes;
    static byte[] eventData;
    static byte[] controlBits;
    static Actor leftActor;
    static Actor rightActor;
    static Actor upperActor;
    static int anchorX;
    static int anchorY;
    static Actor currentActor;
    static int deathTimer;
    static int fadeDelay;
    static boolean blockInput;
    static int mistakes;
    static int checkpoints;
    static int checkpointX;
    static int checkpointY;
    static int[] checkpointTimes;
    static int[] coinXs;
    static int[] coinYs;
    static int coinsLeft;
    static int coinTimer;
    static int coinBonus;
    static byte[] levelData;
    static boolean layoutDirty;
    static int actionTimer;
    static byte[] dirDeltas;
    static byte shotCount;
    static byte bombCount;
    static byte lifeCount;
    static byte keyCount;
    static int clockState;
    static short[] hitboxes;
    static short[] clipRects;
    /**
     * Destination of drawBackground and drawTileLayer; runScriptAction replaces it for one render
     * and then restores the saved reference.
     */
    static Graphics screenGraphics;
    private long frameStartNanos;
    /**
     * Per-key state read by index; the shown code tests slot 5 both for a negative value and for
     * exactly 1, and slot 6 for a negative value.
     */
    static byte[] keyStates;
    static byte[] keyLatches;
    static boolean suspended;
    static long clockMs;
    static int frameTick;
    static long frameDelta;
    private static long clockBase;
    static long elapsedTotal;
    static boolean frameReady;
    static byte[] charMap;
    static short[] glyphWidths;
    /**
     * Tile images indexed by the unsigned tile byte from bufferA or a layer array; script action 7
     * sets it to null before loading a screen.
     */
    static Image[] images;
    static int hintX;
    static int hintY;
    static int[] lineHeights;
    static int lineTop;
    static int lineLeft;
    static int lineWidth;
    static int lineGap;
    static int textX;
    static int bonusMeter;
    static int lastTileX;
    static int lastTileY;
    static int[][] gridCells;
    static int spinFrame;
    static Sprite2 extraActor;
    static String message;
    static int messageId;
    static int menuState;
    static int result;
    static int messageY;
    static int messageX;
    static int messagePageMax;
    static int cursorDx;
    static int cursorDy;
    static int idleTick;
    static int menuCursor;
    static Sprite menuPanel;
    static Sprite dialogPanel;
    static Sprite2 okButton;
    static Sprite2 backButton;
    static Sprite2 upArrow;
    static Sprite2 downArrow;
    static Sprite2 leftArrow;
    static Sprite2 rightArrow;
    static Sprite2 selectFrame;
    static Sprite2 titleBanner;
    static Sprite2 scoreBoard;
    static int menuRow;
    static int menuCol;
    static int menuRows;
    static int menuCols;
    static boolean gameOver;
    static boolean hasExtra;
    static int baseDistance;
    static int bonusDistance;
    static byte[] cellLevels;
    static boolean crashed;
    static int bestStageTime;
    static int crashCount;
    static boolean sampleLooping;
    static int phase;
    static int panPosition;
    static int tapCount;
    static int[] selectedIds;
    static int[] pitchTable;
    static int pitchOffset;
    static boolean[] cellUnlocked;
    static int completedStages;
    static int introStep;
    static String hintText;
    static boolean firstRound;
    static int targetX;
    static int targetY;
    static int targetCell;
    static int pendingCell;
    static Sprite2 carSprite;
    static Sprite2 hintSprite;
    static int gameState;
    static long elapsedTime;
    static int recordRank;
    static int recordCount;
    static long recordBest;
    static int[] levelSlots;
    static int hiScoreSlot;
    static int hiScoreValue;
    static int hiScoreAge;
    static int hiScoreTimer;
    static int attempts;
    static String bannerText;
    static boolean messageCentered;
    static Sprite2 leftSprite;
    static Sprite2 rightSprite;
    static Sprite2 arrowSprite;
    static int introPhase;
    static int elapsedTicks;
    static int boostTicks;
    static int nameMaxLength;
    static int countdown;
    static int animCount;
    static int[] nameChars;
    static int holdTicks;
    static int ratingValue;
    static int ratingTimer;
    static int[] eventTable;
    static int ratingFlag;
    static int clearThreshold;
    static String creditsText;
    static Graphics savedGraphics;
    static boolean backupTaken;
    static int backIndex;
    static int eventIndex;
    static int creditsLines;
    static int creditsHeight;
    static int bgOffset;
    static int bgScroll;
    static int helpPage;
    static int helpPages;
    static boolean helpVisible;
    static int activeLane;
    static Sprite2 gauge;
    static int[] gridLayout;
    static int settingsRow;
    static int blinkCount;
    static int progress;
    static int doubleCount;
    static int frameCounter;
    static int chainLength;
    static int chainBonus;
    static int popupValue;
    static int lineSpacing;
    static String languageCode;
    static int introDelay;
    static int farThreshold;
    static boolean localeChanged;
    static Image logoImage;
    static Graphics backBuffer;
    static boolean celebrating;
    static boolean introMode;
    static int[][] neighborOffsets;
    static boolean levelLoaded;
    static long clockTicks;
    static int pendingEvent;
    static int pendingEventCount;
    static int cursorPos;
    static byte[][] comboTable;
    static boolean isKeyHeld;
    private static byte[] copyBuffer;
    static InputStream assetStream;
    private static String assetName;
    private static int assetOffset;
    private static int[] assetSizes;
    private static int assetCount;
    private static int[] assetPositions;
    private static int assetIndex;
    static int assetRead;
    /**
     * Audio content-type strings indexed by a format number, entry 0 being "unknown"; being final
     * with no initializer here, it is assigned once in the static block.
     */
    static final String[] mimeTypes;
    static Random random;
    static int[] sinTable;
    static int[] angleTable;
    static int[] scaleTable;
    private static byte[][] dataChunks;
    static int chunkIndex;
    static int chunkOffset;
    private static byte[][] soundData;
    private static int[] blockOffsets;
    private static Hashtable stringTable;
    static boolean cacheReady;
    private static Player[] players;
    private static int[] pendingActions;
    private static int[] playerLoops;
    private static int[] playerDurations;
    private static int[] playerStarts;
    private static int[] playerStops;
    private static int[] loopCounts;
    public static int audioState;

    static {
        // Sets all six extraFlags entries to -1, matching the array's length, so no entry keeps
        // the default 0.
        for (int i = 0; i < 6; i++) {
            extraFlags[i] = -1;
        }
        // Starts at -1, the same value updateTutorial writes back when it launches a new run.
        previousLevel = -1;
        pendingAdvance = false;
        bonusCollected = false;
        cloudIndex = -1;
        layoutDirty = false;
        dirDeltas = new byte[]{0, -1, 1, 0, 0, 1, -1, 0};
        int[] unitRect = {0, 0, 4096, 4096};
        shotCount = 0;
        bombCount = 0;
        lifeCount = 5;
        keyCount = 0;
        clockState = -1;
        hitboxes = new short[]{-16, 16, 34, 76, -16, 52, 34, 76, 34, 76, 50, 85, 50, 85, 77, 90, 77, 90, 91, 108, 67,
                119, 139, 88, 139, 88, 148, 77, 148, 77, 158, 68, 158, 68, 192, 52, 67, 119, 49, 146, 49, 146, -16, 165,
                49, 146, 45, 152, 45, 152, 0, 176, 28, 161, 12, 192, 61, 130, 95, 122, 95, 122, 118, 125, 118, 125, 192,
                102, 152, 114, 192, 118};
        clipRects = new short[]{64, 87, 48, 40, 32, 74, 112, 85, 0, 16, 208, 160};
        charMap = new byte[]{46, 44, 33, -95, 63, -65, 39, 34, 58, 59, 36, -64, -63, -62, -60, -61, -56, -55, -54, -53,
                -52, -51, -50, -49, -46, -45, -44, -42, -43, -39, -38, -37, -36, -57, 64, 45, 43, 47, -87, 40, 41, 35,
                37, 38, 42, 60, 61, 62, -33, -47};
        int[] sectionStarts = {1, 27, 49, 70, 78, 93, 106, 117};
        lineHeights = new int[]{69, 83, 53, 61};
        int[] directionVectors = {-256, 0, 256, 0, 0, 256, 0, -256, -181, 181, -181, -181, 181, -181, 181, 181};
        messageX = -1;
        messagePageMax = -1;
        cursorDy = -1;
        idleTick = 0;
        cellLevels = new byte[2];
        targetCell = -1;
        pendingCell = -1;
        lineSpacing = 8;
        logoImage = null;
        introMode = false;
        // The zero offset followed by a unit step in each direction along each axis, stored as
        // two-element pairs.
        neighborOffsets = new int[][]{{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        levelLoaded = false;
        mimeTypes = new String[]{"unknown", "audio/x-wav", "audio/midi", "audio/mpeg", "ott", "audio/amr",
                "application/x-smaf", "audio/basic", "audio/x-vorbis", "audio/3gpp", "audio/amr-wb", "audio/amr-wb+",
                "audio/x-gsm", "audio/x-gsmefr", "audio/qcelp", "audio/spmidi", "audio/x-realaudio", "audio/x-aiff",
                "audio/x-ms-wma"};
        cacheReady = false;
        audioState = 0;
    }

    // Scripted tutorial sequence; cases fall through to start the next step at once.
    static final void updateTutorial() {
        // Runs only in gameMode 1. Each even tutorialStep does one-time setup, such as opening a
        // dialog, then falls into the following odd step that waits for input, so waiting logic
        // starts in the same frame as its setup.
        if (gameMode != 1) {
            return;
        }
        // With no dialog open, the step logic runs only when updateActors(false) returns true;
        // while dialogTimer is nonzero the actor update is skipped and the steps below still run.
        if (dialogTimer == 0 && !updateActors(false)) {
            return;
        }
        int slot;
        // The pickTaskIndex result, negative when nothing is picked, serves below as the slot
        // under selection; actor 4 is put in mode 3 while a slot is picked and mode 1 otherwise.
        if ((slot = pickTaskIndex()) >= 0) {
            actors[4].mode = 3;
        } else {
            actors[4].mode = 1;
        }
        switch (tutorialStep) {
            case 0:
                // Disables actor 0, sets bit 1 of its flags and detaches its first sprite before
                // the opening dialog; coins is set to 38400 here.
                actors[0].enabled = false;
                actors[0].flags |= 1;
                removeNode(actors[0].sprites[0]);
                showMessage(3, 16, -1, 0, 2, 2, null, -1);
                isLoaded = true;
                coins = 38400;
                tutorialStep = 1;
            case 1:
                {
                    // Steps the picked slot through animations 16, 71, 61 and 58; each later
                    // change waits for isAnimationDone on the current one, so 58 is reached only
                    // after 71 and 61 have played out.
                    if (slot >= 0 && activeSlots[slot] == 1) {
                        if (spriteList[slot].animation == 16) {
                            spriteList[slot].setAnimation(71);
                        } else if (spriteList[slot].animation == 71 && spriteList[slot].isAnimationDone()) {
                            spriteList[slot].setAnimation(61);
                        } else if (spriteList[slot].animation == 61 && spriteList[slot].isAnimationDone()) {
                            spriteList[slot].setAnimation(58);
                        }
                    }
                    // Return the first other highlighted slot to its idle animation
                    int i = 0;
                    // The loop stops at the first other active slot found in 71, 61 or 58 even if
                    // that animation has not finished, so at most one slot returns to 16 per
                    // frame.
                    while (i < activeSlots.length) {
                        if (i == slot || activeSlots[i] != 1 || spriteList[i].animation != 71
                                && spriteList[i].animation != 61 && spriteList[i].animation != 58) {
                            i++;
                            continue;
                        }
                        if (spriteList[i].isAnimationDone()) {
                            spriteList[i].setAnimation(16);
                        }
                        break;
                    }
                    // A pick is accepted only with no dialog open, a negative keyStates[5] and an
                    // active slot; its actorIndex and variant are stored as bytes in frameTable
                    // row 0, which step 2 and script action 7 read.
                    if (dialogTimer == 0 && keyStates[5] < 0 && slot >= 0 && activeSlots[slot] == 1) {
                        frameTable[0][0] = (byte) actorIndex[slot];
                        frameTable[0][1] = (byte) spriteList[slot].variant;
                        menuOpen = false;
                        tutorialStep = 2;
                        return;
                    }
                    break;
                }
            case 2:
                // The message text number is 18 + index * 3 + variant, so actor index 1 with
                // variant 2 selects 23; the sprite shown is sprites[2 + index].
                showMessage(1, 18 + frameTable[0][0] * 3 + frameTable[0][1], 24, 2, -1, 1,
                        sprites[2 + frameTable[0][0]], 3);
                tutorialStep = 3;
            case 3:
                // Once the dialog closes, cursorIndex 0 accepts the choice, setting fadeStep to 8
                // and tickCount to 16 before step 4; any other cursorIndex returns to scene 0 and
                // to picking in step 1.
                if (dialogTimer == 0) {
                    if (cursorIndex == 0) {
                        frameTable[0][2] = 0;
                        tutorialStep = 4;
                        fadeStep = 8;
                        tickCount = 16;
                        return;
                    }
                    setScene(0);
                    tutorialStep = 1;
                    return;
                }
                break;
            case 4:
                showMessage(8, 27, 28, 5, -1, 1, null, -1);
                tutorialStep = 5;
            case 5:
                if (dialogTimer == 0) {
                    tutorialStep = 6;
                    return;
                }
                break;
            case 6:
                showMessage(1, 29, 30, 2, -1, 1, null, -1);
                tutorialStep = 7;
            case 7:
                if (dialogTimer == 0) {
                    // Answer 0 starts play at unlockedLevel, raised to at least 1, resets
                    // previousLevel to -1, requests sound 0 to stop, sets cloudTimer to 10 and
                    // saves through saveLoadRecord(true); any other answer replays from step 4.
                    if (cursorIndex == 0) {
                        actionStep = 0;
                        if (unlockedLevel == 0) {
                            unlockedLevel = 1;
                        }
                        currentLevel = unlockedLevel;
                        previousLevel = -1;
                        requestSoundStop(0);
                        cloudTimer = 10;
                        saveLoadRecord(true);
                        return;
                    }
                    tutorialStep = 4;
                    return;
                }
                break;
            case 8:
                actors[0].enabled = false;
                actors[0].flags |= 1;
                removeNode(actors[0].sprites[0]);
                tutorialStep = 9;
            case 9:
                // For the second pick runScriptAction(7) runs first, using frameTable row 0, and
                // only then is row 1 filled with row 0's index and this slot's variant.
                if (dialogTimer == 0 && keyStates[5] < 0 && slot >= 0 && activeSlots[slot] == 1) {
                    runScriptAction(7);
                    frameTable[1][0] = frameTable[0][0];
                    frameTable[1][1] = (byte) spriteList[slot].variant;
                    tutorialStep = 10;
                    return;
                }
                break;
            case 10:
                tutorialStep = 11;
            case 11:
                // From step 11 on, every call hands control to updateEnemyAi.
                updateEnemyAi();
                break;
            default:
                break;
        }
    }

    /**
     * Handles input while a badge view is up and does nothing while blockInput is set. Key 5 equal
     * to 1 with a badge selected confirms it and resets the level; a negative key 6 while
     * currentActor has no pending moves abandons it, resets the session and rebuilds the player
     * actor.
     */
    static final void updateBadge() {
        if (blockInput) {
            return;
        }
        if (keyStates[5] == 1 && selectedBadge != -1) {
            keyLatches[5] = 0;
            int frame;
            // badgeTimer is derived from the badge frame: frame 0 counts as 15 and any other frame
            // f as f - 1, that is subtracted from 16 and scaled by 16, so frame 0 gives 16 and
            // frame 5 gives 192.
            badgeTimer = 16 - ((frame = badgeView.frame) == 0 ? 15 : frame - 1);
            badgeTimer *= 16;
            badgeView.animation = -1;
            currentActor.state = 2;
            currentActor.timer = 0;
            buttonFire.setAnimation(-1);
            pendingActor = null;
            resetLevel();
            // Cleared again after resetLevel, so the badge view ends with no animation whatever
            // resetLevel changed.
            badgeView.animation = -1;
            return;
        }
        if (keyStates[6] < 0 && currentActor.pendingMoves == 0) {
            resetSession();
            initPlayerActor();
            badgeView.animation = -1;
            selectedBadge = -1;
        }
    }

    // Redraws into the wrapping back buffer only the tile rows and columns that scrolled into view.
    static final void scrollBackground(int x, int y) {
        // Positions are pixels and tiles are 16 pixels. With the tile position unchanged only the
        // pixel position is recorded. A jump of 14 or more columns or 13 or more rows, or the -1
        // sentinel, repaints the full 14 by 13 window; otherwise one strip of columns and one
        // strip of rows are repainted.
        int tileX = x >> 4;
        int tileY = y >> 4;
        if (tileX == drawnTileX && tileY == drawnTileY) {
            drawnTileX = tileX;
            drawnTileY = tileY;
            drawnX = x;
            drawnY = y;
            return;
        }
        // The old tile position is taken from the stored pixel position, which is always written
        // together with drawnTileX and drawnTileY.
        int oldTileX = drawnX >> 4;
        int oldTileY = drawnY >> 4;
        if (drawnTileX == -1 && drawnTileY == -1 || Math.abs(tileX - oldTileX) >= 14
                || Math.abs(tileY - oldTileY) >= 13) {
            drawTileRange(tileX, tileY, tileX + 14, tileY + 13);
        } else {
            // minX and minY are the new tile when moving toward lower coordinates and the old tile
            // otherwise; otherX and otherY are the remaining value, so each pair always sums to
            // old plus new.
            int minX = x >= drawnX ? oldTileX : tileX;
            int minY = y >= drawnY ? oldTileY : tileY;
            int otherX = tileX + oldTileX - minX;
            int otherY = tileY + oldTileY - minY;
            int left;
            // Column strip: moving right from tile 5 to 7 gives left 19 and right 21, the two
            // columns entering on the right of the new window; moving left from 7 to 5 gives
            // columns 5 and 6.
            int right = (left = drawnX < x ? minX + 14 : minX) - minX + otherX;
            // If the tile column is unchanged but x moved inside the tile, the empty strip widens
            // to one column at its edge; if x did not move it stays empty and drawTileRange skips
            // it.
            if (left == right) {
                if (x > drawnX) {
                    left--;
                } else if (x < drawnX) {
                    right++;
                }
            }
            // Every branch resolves top to the new tileY, so the column strip spans the 13 rows of
            // the new window.
            int top = drawnY <= y ? otherY : minY;
            drawTileRange(left, top, right, top + 13);
            // The row strip covers only columns the column strip did not paint: moving right from
            // 5 to 7 or left from 7 to 5, it spans columns 7 to 18, so the corner tiles are drawn
            // once.
            int rowLeft = otherX;
            int rowRight = minX + 14;
            // Moving down from row 3 to 5 repaints rows 16 and 17 below the old window; moving up
            // repaints from the new top to the old top; the same one-row widening applies when
            // only the pixel y changed.
            int rowTop = drawnY < y ? minY + 13 : minY;
            int rowBottom = drawnY < y ? otherY + 13 : otherY;
            if (rowTop == rowBottom) {
                if (y > drawnY) {
                    rowTop--;
                } else if (y < drawnY) {
                    rowBottom++;
                }
            }
            drawTileRange(rowLeft, rowTop, rowRight, rowBottom);
        }
        // Recorded only after both strips are drawn, so the next call measures movement from this
        // position.
        drawnTileX = tileX;
        drawnTileY = tileY;
        drawnX = x;
        drawnY = y;
    }

    /**
     * Paints tiles from column left up to but not including right, and from row top up to but not
     * including bottom, into backGraphics. right and bottom are clamped to the map size and an
     * empty range draws nothing; left and top are used as given. Each tile lands at its map pixel
     * position modulo 224 by 208, so the buffer wraps both ways.
     */
    static final void drawTileRange(int left, int top, int right, int bottom) {
        if (right > mapWidth) {
            right = mapWidth;
        }
        if (bottom > mapHeight) {
            bottom = mapHeight;
        }
        if (left != right && top != bottom) {
            // rowIndex starts at the first cell of row top and grows by mapWidth per row, so
            // column + rowIndex addresses bufferA directly.
            int rowIndex = top * mapWidth;
            int startX = left * 16;
            int startY = top * 16;
            int endY = bottom * 16;
            // The clip covers the whole buffer because wrapped drawing positions can land anywhere
            // in it.
            backGraphics.setClip(0, 0, 224, 208);
            int pixelY = startY;
            while (pixelY < endY) {
                int pixelX = startX;
                int destY = pixelY % 208;
                int column = left;
                while (column < right) {
                    int index = column + rowIndex;
                    int destX = pixelX % 224;
                    // Two transform bits per tile, four tiles per byte
                    int transform = bufferB[index >> 2] >> (3 - (index & 3) << 1) & 3;
                    int tile = bufferA[index] & 0xff;
                    backGraphics.drawRegion(images[tile], 0, 0, 16, 16, transform, destX, destY, 0);
                    column++;
                    pixelX += 16;
                }
                pixelY += 16;
                rowIndex += mapWidth;
            }
            return;
        }
    }

    // Copies the 224x208 wrapping back buffer to the screen in four pieces.
    static final void drawBackground(int x, int y) {
        // The source offset is the scroll pixel position modulo the buffer size; the * 16 and >> 4
        // pair leaves it unchanged. For pixel x 250 the offset is 26, so buffer columns 26 to 223
        // fill the screen's left side and columns 0 to 25 follow them.
        int offsetX = ((scrollX >> 8) * 16 >> 4) % 224;
        int offsetY = ((scrollY >> 8) * 16 >> 4) % 208;
        int rightWidth = 224 - offsetX;
        int leftWidth = 224 - rightWidth;
        int bottomHeight = 208 - offsetY;
        int topHeight = 208 - bottomHeight;
        // The buffer area from the offset point onward goes to the top-left of the screen; the
        // areas before the offset on each axis are placed after it, rejoining the wrapped halves.
        screenGraphics.drawRegion(backgroundImage, offsetX, offsetY, rightWidth, bottomHeight, 0, x + 0, y + 0, 0);
        screenGraphics.drawRegion(backgroundImage, offsetX - leftWidth, offsetY, leftWidth, bottomHeight, 0,
                x + rightWidth, y + 0, 0);
        screenGraphics.drawRegion(backgroundImage, offsetX, offsetY - topHeight, rightWidth, topHeight, 0, x,
                y + bottomHeight, 0);
        screenGraphics.drawRegion(backgroundImage, offsetX - leftWidth, offsetY - topHeight, leftWidth, topHeight, 0,
                x + rightWidth, y + bottomHeight, 0);
    }

    /**
     * Paints a 14 by 13 window of an extra tile layer straight to screenGraphics at (x, y),
     * shifted left and up by the fine scroll inside the top-left tile. With no buffer every
     * visible cell is drawn on each call; cells holding 255 and indices past the end of tiles are
     * skipped. transforms uses bufferB's packed two-bit layout.
     */
    static final void drawTileLayer(byte[] tiles, byte[] transforms, int x, int y) {
        int tileX = scrollX >> 12;
        int tileY = scrollY >> 12;
        // Fine offset is scroll bits 8 to 11, the pixel position inside the current 16-pixel tile.
        int fineX = scrollX >> 8 & 0xf;
        int fineY = scrollY >> 8 & 0xf;
        int offsetX = fineX * 1 / 1;
        int offsetY = fineY * 1 / 1;
        int startX = x - offsetX;
        int destY = y - offsetY;
        // rowIndex starts at the map row of the top visible tile and advances by mapWidth per
        // screen row.
        int rowIndex = tileY * mapWidth;
        int row = 0;
        while (row < 13) {
            int column = 0;
            int destX = startX;
            while (column < 14) {
                int index;
                int tile;
                // 255 marks an empty cell
                if ((index = column + tileX + rowIndex) < tiles.length && (tile = tiles[index] & 0xff) != 255) {
                    int transform = transforms[index >> 2] >> (3 - (index & 3) << 1) & 3;
                    screenGraphics.drawRegion(images[tile], 0, 0, 16, 16, transform, destX, destY, 0);
                }
                column++;
                destX += 16;
            }
            row++;
            destY += 16;
            rowIndex += mapWidth;
        }
    }

    /**
     * Executes a numbered scripted action: 4 hands selection to actor 4, 7 builds the stage for
     * the choice stored in frameTable row 0, and 8 moves actor 4 onto focusSprite and retires
     * focusSprite; other numbers do nothing.
     */
    static final void runScriptAction(int action) {
        switch (action) {
            case 4:
                activeMenu = null;
                selectActor(actors[4], 4, 0, 6, 0, 9);
                break;
            case 7:
                {
                    // Action 7 proceeds only while actor 2 is in state 1; otherwise it falls back
                    // to scene 0 with actor 4 in mode 1.
                    if (actors[2].state != 1) {
                        setScene(0);
                        actors[4].mode = 1;
                        return;
                    }
                    actors[4].setTarget(0, -1);
                    setScene(5);
                    markerX = 89;
                    markerY = 131;
                    cursorActor.setAnimation(0);
                    // Render the world into the back buffer before its tile images are released
                    Graphics saved = screenGraphics;
                    screenGraphics = backGraphics;
                    drawWorld();
                    screenGraphics = saved;
                    // images is nulled and System.gc and Thread.yield are called before loading,
                    // so this class no longer refers to the old tile images while loadScreen runs.
                    images = null;
                    System.gc();
                    Thread.yield();
                    // frameTable[0][0] selects the screen, both parts of actor 2 and the model
                    // sprite; the stored variant is copied to the model and to actor 2's two
                    // sprites before configure and build.
                    loadScreen(0 + frameTable[0][0]);
                    actors[2].loadPart(0, 0 + frameTable[0][0]);
                    actors[2].loadPart(1, 0 + frameTable[0][0]);
                    Sprite model = sprites[0 + frameTable[0][0]];
                    model.variant = frameTable[0][1];
                    actors[2].sprites[0].variant = model.variant;
                    actors[2].sprites[1].variant = model.variant;
                    model.configure(model.variant, 0, -1, -1);
                    model.build();
                    // After the stage is prepared, actor 0 is disabled with animation 77 and delay
                    // 35, the fire button shows animation 8 and hintTimer is set to 60.
                    prepareStage();
                    actors[0].enabled = false;
                    actors[0].setAnimation(77);
                    actors[0].setDelay(35);
                    buttonFire.setAnimation(8);
                    hintTimer = 60;
                    pendingActor = null;
                    return;
                }
            case 8:
                setScene(-1);
                // Moves actor 0 by (5, -1000), places actor 4 on focusSprite's position with state
                // 16, and sets focusSprite to state 12 on layer 15 before disabling it.
                actors[0].moveBy(5, -1000);
                actors[4].x = focusSprite.x;
                actors[4].y = focusSprite.y;
                actors[4].state = 16;
                focusSprite.state = 12;
                focusSprite.sprites[0].layer = 15;
                focusSprite.enabled = false;
                return;
            default:
                break;
        }
    }
}
