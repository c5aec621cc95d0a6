/*
 * Drives every screen of the game from one per-frame state machine keyed on the static mode value.
 * The screens covered are startup loading, the splash and sound question, the title, the main
 * menu, options, the info viewer, help, the confirm dialogs, level loading, play, and the ending,
 * credits, intro and bonus sequences. Most screens have an entry state that resets the selection,
 * key states and dirty flags and then falls through to a steady state, which draws each frame and
 * switches mode on input or time. All state lives in static fields shared with the rest of the
 * program, so updateState expects frameDelta, keyStates and screenGraphics to be set before each
 * call.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that is also a Runnable; all state shown here is static, so every screen and helper reads
 * and writes the same fields rather than per-instance state.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Countdown paired with pendingDelay; pendingActor is only released on a play frame where both
     * have gone negative.
     */
    static int pendingTimer;
    static int guideStage;
    /**
     * Actor waiting to be released; cleared right after releasePendingActor runs.
     */
    static Actor pendingActor;
    static int lineHeight;
    static int panelFrame;
    /**
     * Bit mask that screen changes OR bits into (1, 2, 3, 0xe, 0x10); it starts with every bit
     * below the sign bit set.
     */
    static int dirtyFlags2 = Integer.MAX_VALUE;
    static boolean resetHint;
    /**
     * Step of the black end-of-level wipe, which covers wipeStep * 13 + 4 pixels from the left
     * edge.
     */
    static int wipeStep;
    /**
     * When null the cursor is free and updateCursor moves it; when set to the player actor the
     * cursor is parked in state 0 and a toggle or direction key can free it again.
     */
    static Actor cameraTarget;
    /**
     * Loading-screen sprite, drawn centred at (104, 104) while startup data loads and dropped once
     * the startup steps finish.
     */
    static Sprite cursorSprite;
    static Animation trailAnim;
    static Sprite auxSprite;
    static Animation overlayAnim;
    static Animation statusAnim;
    static int menuValue;
    static int fadeStep;
    static int tickCount;
    static short[][] tileTable;
    static boolean isLoaded;
    static boolean extraFlag;
    static String statusText;
    static Animation popupAnim;
    static boolean inputLocked;
    static int sequenceStep;
    static int sequenceLine;
    static int bonusValue;
    static int auxCounter;
    static int[] actorValues = new int[50];
    static Actor heldActor;
    static int offsetX = 0;
    static int offsetY = 0;
    static int scrollX;
    static int scrollY;
    static boolean pausedFlag;
    static int[] stateValues = new int[28];
    static int selection = -1;
    static int targetIndex = -1;
    static int lastQueued;
    /**
     * Set whenever the cursor is snapped onto the head of the carry queue; the hand-over only
     * completes on a frame where it is false, and updateState only ever sets it true.
     */
    static boolean cursorMoved;
    static String[] entryText = new String[2];
    /**
     * Fixed 50-slot actor table; slots 0 and 1 get the per-second tick, slot 4 acts as the cursor,
     * and slots 18, 47 and 49 are addressed directly by the play logic.
     */
    static Actor[] actors = new Actor[50];
    static Actor selectedActor;
    /**
     * Time left before the next per-second tick of the player actors, reduced by frameDelta on
     * play frames and refilled by 1000 per tick.
     */
    static int barWidthC;
    /**
     * Accumulates frameDelta on every play frame that passes the per-second guard.
     */
    static int frameLimit = 30001;
    /**
     * Current state of updateState; a value with no case, such as -1, makes updateState do nothing
     * but clear frameRequested.
     */
    static int mode;
    static boolean frameRequested;
    static boolean drawLoadingBackground = true;
    static boolean levelEnding;
    /**
     * In modes 41 and 42 selects which sequence keeps running: the one of mode 51, 48 or 39.
     */
    static int returnMode;
    /**
     * Absolute deadline in milliseconds for the timed splash screens, but a remaining-time counter
     * reduced by frameDelta on the first loading screen.
     */
    static long startTime;
    /**
     * Step counter for the staged loaders; each loader runs one step per frame, and the progress
     * display is redrawn between steps.
     */
    static int depth;
    static int bonusTotal;
    static int loadCounter;
    static String mediaType;
    static String lastMessage;
    static Sprite iconSprite;
    static Sprite hudSprite;
    static Sprite[] sprites;
    static byte[] resourceData;
    static Image backgroundImage;
    static Graphics backGraphics;
    static int extraState;
    static int extraCounter;
    static int extraTimer;
    static int dirX;
    static int extraValue;
    static int selectedRow;
    static boolean firstRun;
    static Sprite font;
    static int volumeLevel;
    static Animation buttonLeft;
    static Animation buttonRight;
    static Animation buttonFire;
    static Actor original;
    static int hintTimer;
    static int redrawMask;
    static int questState;
    static int roundCount;
    static int stageCount;
    /**
     * This array and the arrays below it are replaced with fresh zeroed arrays when the save is
     * erased.
     */
    static byte[] saveFlags = new byte[5];
    static byte[] counterBytes = new byte[4];
    static int[][] cellGrid = new int[4][2];
    /**
     * Queue of actor indices waiting to be handed to the cursor; only the head is examined, the
     * rest shift left when it is taken, and -1 fills the tail.
     */
    static int[] cellCounts = new int[4];
    static byte[] extraFlags = new byte[6];
    static int[][] bonusPoints2 = new int[2][2];
    static int spawnCount;
    /**
     * Negative when no cutscene runs; idle hints require this, and play input requires it unless a
     * dialog is open.
     */
    static int cutsceneIndex;
    static int exitCount;
    static int reminderText;
    static int reminderTimer;
    static int reminderStyle;
    static int comboCount;
    static int fallCount;
    static int dialogIndex;
    static int inputDelay;
    static Animation effectAnim;
    static int actionState;
    /**
     * Saved progress value; copied into actionState whenever the main menu opens and reset to 0 on
     * erase.
     */
    static int currentLevel;
    /**
     * Room to restore into mode2 when play starts from the menu, or -1 to keep the room chosen
     * there.
     */
    static int currentLevel2;
    static int cooldown;
    static boolean introMode2;
    static int scriptDelay;
    static int eventDelay;
    static int activeArea;
    /**
     * This array and screenBytes are dropped when play is left for the startup reload in mode 4.
     */
    static short[] frameCoords;
    static byte[] screenBytes;
    static int viewX;
    static int viewY;
    static int bonusX;
    static int bonusY;
    static Animation promptAnim;
    static int markerX;
    static int markerY;
    static int markerType;
    static int[][] pathTable;
    static int[] pointX;
    static int[] pointY;
    static int pendingEvent;
    static Actor grabTarget;
    static boolean waitingInput;
    static int waitCounter;
    static int roomCount;
    static Animation[] propAnims;
    static int[] propActive;
    static int[] propDepth;
    static int hudX;
    static int hudY;
    static int hudWidth;
    static int hudHeight;
    static int shakeX;
    static int shakeY;
    static boolean roomChangePending;
    static int mode2;
    static int nextMode2;
    static int animStep;
    /**
     * Frame counter shared by several screens: -1 asks the play loader to wait for sound first,
     * and the erase notice counts it down from 2.
     */
    static int waitFrames;
    static int musicTrack;
    static byte[] featureFlags;
    static int tipIndex;
    static int tipCount;
    static int messageTimer;
    static int messageDelay;
    static boolean carrying;
    static int pendingDelay;
    static byte[] tileFlags;
    static int bonusScore;
    static byte ammoA;
    static byte ammoB;
    static byte ammoC;
    static byte ammoD;
    static int scriptIndex;
    static Graphics screenGraphics;
    /**
     * Per-key state read by index; the code treats a value of 1 and a negative value as separate
     * conditions, for example held direction keys as 1 in the info viewer and confirm as negative
     * in menus.
     */
    static byte[] keyStates;
    static int frameTick;
    /**
     * Time since the previous frame, subtracted from the countdowns barWidthC and startTime.
     */
    static long frameDelta;
    static int chunkIndex;
    static byte[] cellLevels;
    static int barHeightUnit;
    static int barWidthUnit;
    static int dialogMode;
    static int deathCount;
    static boolean fromViewer;
    static boolean levelLoaded;
    static Random random;
    static int cursorIndex;
    private static Hashtable stringTable;
    private static Player[] players;

    /**
     * Advances the game by one frame. It runs the per-second tick during play, then dispatches on
     * mode to update and draw the current screen into screenGraphics.
     */
    static final void updateState() {
        // once per second of play, tick the player actors
        if (mode == 33 && actors[0] != null && actors[0].body != null && mode2 != 1) {
            // Example: with 30 left and a frame of 50 the counter reaches -20, the actors tick,
            // and it becomes 980, so the overshoot carries into the next second instead of being
            // lost.
            barWidthC -= frameDelta;
            frameLimit += frameDelta;
            if (barWidthC <= 0) {
                actors[0].tickSecond();
                if (actors[1] != null) {
                    actors[1].tickSecond();
                }
                barWidthC += 1000;
            }
        }
        switch (mode) {
            case 4:
                // Entered to reload from play: the level's screen buffers are dropped, resources
                // released and progress saved, then the startup loader runs again as mode 6, which
                // ends on the main menu rather than the splash screens.
                dirtyFlags2 |= 1;
                if (mode == 4) {
                    screenBytes = null;
                    frameCoords = null;
                    releaseResources3();
                    saveLoadRecord(true);
                }
                // Suppresses, once, the progress step that mode 29 applies for certain progress
                // values on the next start from the menu.
                introMode2 = true;
                screenGraphics.setClip(0, 0, 208, 208);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 208, 208);
                mode = 6;
                depth = 0;
                // fall through

            case 5:
            case 6:
                // depth is post-incremented, so steps 0 to 7 run on eight frames, and depth equals
                // 8 right after the last one.
                loadStartupStep(depth++);
                // When set, the background and the centred loading sprite are repainted under the
                // bar on every step.
                if (drawLoadingBackground) {
                    screenGraphics.setClip(0, 0, 208, 208);
                    screenGraphics.setColor(0x505068);
                    screenGraphics.fillRect(0, 0, 208, 208);
                    if (cursorSprite != null) {
                        cursorSprite.paintFrame(screenGraphics, 0, 104, 104, 0, 0, 0);
                    }
                }
                // Bar at (104, 156) showing depth out of 8 steps.
                drawHealthBar(104, 156, depth, 8);
                if (depth == 8) {
                    // Mode 5 is the first boot and continues to the splash screens; mode 6 goes
                    // straight to the main menu.
                    if (mode == 5) {
                        mode = 7;
                    } else {
                        mode = 15;
                    }
                    // The loading sprite is not drawn again once startup loading ends.
                    cursorSprite = null;
                }
                break;

            case 7:
                // Shows the joined text of strings 1 and 2 for three seconds.
                font.palette = 1;
                clearKeyStates();
                mode = 8;
                // The deadline is wall-clock time, so the screen lasts three seconds whatever the
                // frame rate.
                startTime = System.currentTimeMillis() + 3000L;
                // fall through

            case 8:
                screenGraphics.setColor(0);
                screenGraphics.setClip(0, 0, 208, 208);
                screenGraphics.fillRect(0, 0, 208, 208);
                // wrapText breaks the text at 188 pixels, leaving 10 pixels on each side of the
                // 208-pixel screen; anchor 3 (horizontal and vertical centre) centres it on (104,
                // 104).
                font.drawWrapped(screenGraphics, wrapText(new StringBuffer().append(getString(1)).append("\n").append(getString(2)).toString(), 188), 104, 104, 3);
                // Only time ends this screen; keys are cleared on entry but not read here.
                if (startTime < System.currentTimeMillis()) {
                    mode = 9;
                }
                break;

            case 9:
                font.palette = 1;
                // The model is drawn once into the back buffer, which the steady case copies every
                // frame before drawing three lines of text over it.
                backGraphics.setColor(0);
                backGraphics.fillRect(0, 0, 208, 208);
                drawModelFromResource("/5", 1, 0, 104, 72);
                clearKeyStates();
                mode = 10;
                startTime = System.currentTimeMillis() + 3000L;
                // fall through

            case 10: {
                screenGraphics.setClip(0, 0, 208, 208);
                screenGraphics.drawImage(backgroundImage, 0, 0, 20);
                // Lines are lineHeight + 10 apart, starting at y 106 and centred horizontally,
                // since anchor 17 is top plus horizontal centre.
                int spacing = lineHeight + 10;
                for (int i = 0; i < 3; i++) {
                    font.drawString(screenGraphics, getString(3 + i), 104, 106 + i * spacing, 17);
                }
                if (startTime < System.currentTimeMillis()) {
                    mode = 11;
                }
                break;
            }

            case 11:
                // The cursor starts on the second answer.
                selectedRow = 1;
                font.palette = 1;
                clearKeyStates();
                mode = 12;
                // fall through

            case 12: {
                // sound on / off question
                screenGraphics.setColor(0);
                screenGraphics.setClip(0, 0, 208, 208);
                screenGraphics.fillRect(0, 0, 208, 208);
                drawLogo(false, true);
                // updateSelection returns a positive value on confirm. Row 0 turns sound on,
                // keeping any non-zero volume and otherwise using 2; row 1 sets volume 0. Example:
                // at volume 3, row 0 keeps 3. The choice is saved and applied before moving on.
                if (updateSelection(2) > 0) {
                    if (selectedRow == 0) {
                        if (volumeLevel == 0) {
                            volumeLevel = 2;
                        }
                    } else {
                        volumeLevel = 0;
                    }
                    saveLoadRecord(true);
                    updateMenuOffset();
                    applyVolume(cursorIndex, false);
                    mode = 13;
                }
                // The question is string 0 at the top centre; the answers are strings 24 and 25
                // drawn from x 94, with a '>' marker at x 84 on the selected row.
                font.drawString(screenGraphics, getString(0), 104, 52, 17);
                int spacing = lineHeight + 1;
                for (int i = 0; i < 2; i++) {
                    if (i == selectedRow) {
                        font.drawString(screenGraphics, ">", 84, 104 + i * spacing, 20);
                    }
                    font.drawString(screenGraphics, getString(24 + i), 94, 104 + i * spacing, 20);
                }
                break;
            }

            case 13:
                font.palette = 1;
                // Starts playback and queues the next sound once, before the title loop that
                // repeats every frame.
                queueSoundPlay(0, 0, 1, 100, 0);
                queueSoundLoad(1, -1, 0);
                clearKeyStates();
                mode = 14;
                dirtyFlags2 |= 1;
                screenGraphics.setClip(0, 0, 208, 208);
                // fall through

            case 14:
                // title screen, any key goes on to the main menu
                drawFrame(screenGraphics);
                // Blinks the prompt: it shows when frameTick % 6 is 3, 4 or 5, so it is visible
                // for half of every six-frame cycle.
                if (frameTick % 6 > 2) {
                    font.drawString(screenGraphics, getString(6), 104, 139, 3);
                }
                // Any key index from 1 to 15 with a negative state leaves the title; index 0 is
                // not checked.
                for (int i = 1; i < 16; i++) {
                    if (keyStates[i] < 0) {
                        mode = 15;
                        break;
                    }
                }
                break;

            case 15:
                queueSoundPlay(0, 0, 1, 100, 0);
                dirtyFlags2 |= 3;
                // Progress is reloaded from the saved value each time the menu opens.
                actionState = currentLevel;
                selectedRow = 0;
                backGraphics.setClip(0, 0, 208, 208);
                clearKeyStates();
                mode = 16;
                // fall through

            case 16: {
                // main menu; without the info screen the second entry is left out
                int itemCount = 6;
                if (!InfoScreen.available) {
                    itemCount--;
                }
                if (updateSelection(itemCount) > 0) {
                    int item = selectedRow;
                    // Example: without the info screen there are five rows; row 0 stays play, row
                    // 1 maps to item 2 (options) and row 4 to item 5 (exit).
                    if (!InfoScreen.available && item >= 1) {
                        item++;
                    }
                    switch (item) {
                        case 0:
                            // -1 makes mode 29 wait for sound to stop before loading; with no
                            // saved progress, play starts in room 1 instead of room 0.
                            waitFrames = -1;
                            if (actionState != 0) {
                                mode2 = 0;
                            } else {
                                mode2 = 1;
                            }
                            mode = 29;
                            break;

                        case 1:
                            mode = 21;
                            // The first visit to the info screen clears firstRun and saves that.
                            if (firstRun) {
                                firstRun = false;
                                saveLoadRecord(true);
                            }
                            break;

                        case 2:
                            mode = 23;
                            // Options and exit return at once, skipping drawMenu and the final
                            // clear of frameRequested for this frame.
                            return;

                        case 3:
                            mode = 79;
                            break;

                        case 4:
                            mode = 25;
                            break;

                        case 5:
                            mode = 17;
                            return;

                        default:
                            break;
                    }
                }
                drawMenu(0);
                break;
            }

            case 17:
            case 19:
                selectedRow = 0;
                dirtyFlags2 |= 3;
                clearKeyStates();
                // Both dialogs share the reset and then split by mode: 17 goes on to 18, and 19
                // goes on to 20.
                if (mode == 17) {
                    mode = 18;
                } else {
                    mode = 20;
                }
                // fall through

            case 18:
            case 20: {
                // confirmation dialogs: 18 leaves the game or follows the link, 20 erases the save
                int choice;
                // updateSelection is positive on confirm and negative on cancel; zero keeps the
                // dialog open and drawn.
                if ((choice = updateSelection(2)) > 0) {
                    if (mode != 18) {
                        // Row 1 is the confirming answer in both dialogs.
                        if (selectedRow == 1) {
                            try {
                                // Deleting the store and resetting the fields share one try: if
                                // the delete throws, the resets inside it are skipped, while those
                                // after the catch still run.
                                RecordStore.deleteRecordStore("Catz");
                                actionState = 0;
                                currentLevel = 0;
                                currentLevel2 = -1;
                                ammoA = 0;
                                ammoB = 0;
                                ammoC = 5;
                                ammoD = 0;
                                saveFlags = new byte[5];
                                counterBytes = new byte[4];
                                cellGrid = new int[4][2];
                                cellCounts = new int[4];
                                cellLevels = new byte[2];
                                bonusPoints2 = new int[2][2];
                                extraFlags = new byte[6];
                                // Every extra flag is reset to -1 rather than 0.
                                for (int i = 0; i < 6; i++) {
                                    extraFlags[i] = -1;
                                }
                                barHeightUnit = 0;
                                barWidthUnit = 0;
                                deathCount = 0;
                            } catch (Exception ex) {
                            }
                            if (actors[0] != null) {
                                actors[0].resetStats();
                            }
                            if (actors[1] != null) {
                                actors[1].resetStats();
                            }
                            currentLevel = 0;
                            actionState = currentLevel;
                            cooldown = 0;
                            for (int i = 0; i < entryText.length; i++) {
                                entryText[i] = "";
                            }
                            // Erasing also turns the sound off and applies that at once.
                            volumeLevel = 0;
                            updateMenuOffset();
                            applyVolume(cursorIndex, true);
                            for (int i = 0; i < 6; i++) {
                                extraFlags[i] = -1;
                            }
                            for (int i = 0; i < 2; i++) {
                                bonusPoints2[i][0] = 0;
                                bonusPoints2[i][1] = 0;
                            }
                            saveLoadRecord(true);
                            // Shows the erase notice of mode 61.
                            mode = 61;
                            break;
                        }
                        // A confirm on any other row returns to the options menu with its
                        // background flags set.
                        mode = 23;
                        dirtyFlags2 |= 0xe;
                        break;
                    }
                    // In the exit dialog, row 1 opens InfoScreen.linkUrl through platformRequest
                    // and then releases resources via mode 63; any other row backs out.
                    if (selectedRow != 1) {
                        // If the dialog was opened from the info viewer, backing out returns to
                        // the viewer and drops the pending link.
                        if (fromViewer) {
                            mode = 22;
                            fromViewer = false;
                            InfoScreen.linkUrl = null;
                            break;
                        }
                        dirtyFlags2 |= 2;
                        selectedRow = 5;
                        mode = 15;
                        break;
                    }
                    try {
                        ((MIDlet) GloftCATZ.instance).platformRequest(InfoScreen.linkUrl);
                        InfoScreen.linkUrl = null;
                    } catch (Exception ex) {
                    }
                    mode = 63;
                } else if (choice < 0) {
                    // Cancel acts like backing out: dialog 18 returns to the viewer or to the main
                    // menu, and dialog 20 returns to the options menu.
                    if (mode == 18) {
                        if (fromViewer) {
                            mode = 22;
                            fromViewer = false;
                            InfoScreen.linkUrl = null;
                            break;
                        }
                        selectedRow = 5;
                        mode = 15;
                        break;
                    }
                    mode = 23;
                    break;
                }
                drawMenu(2);
                break;
            }

            case 21:
                // The viewer opens while string table 3 is loaded, using its string 0 as the
                // title, and table 0 is loaded back straight after.
                loadStringTable("/23", 3);
                InfoScreen.open(new String(getString(0)), 0);
                updateAllPlayers();
                loadStringTable("/23", 0);
                mode = 22;
                // fall through

            case 22: {
                int key = 0;
                // Held direction keys 1 to 4 map to viewer codes 1 to 4, key 14 pressed to 6, and
                // key 5 or 15 pressed to 5; earlier tests win when several keys are down.
                if (keyStates[1] == 1) {
                    key = 1;
                } else if (keyStates[2] == 1) {
                    key = 2;
                } else if (keyStates[3] == 1) {
                    key = 3;
                } else if (keyStates[4] == 1) {
                    key = 4;
                } else if (keyStates[14] < 0) {
                    key = 6;
                } else if (keyStates[5] < 0 || keyStates[15] < 0) {
                    key = 5;
                }
                boolean done = InfoScreen.handleKey(key);
                // Confirm on a link opens the exit dialog in link mode; fromViewer makes backing
                // out return here.
                if (key == 5 && InfoScreen.linkUrl != null) {
                    mode = 17;
                    fromViewer = true;
                }
                // If the viewer also reports done in the same frame, the return to the menu
                // overrides the link dialog.
                if (done) {
                    loadStringTable("/23", 0);
                    dirtyFlags2 |= 3;
                    mode = 15;
                    break;
                }
                InfoScreen.paint(screenGraphics);
                break;
            }

            case 23:
                dirtyFlags2 |= 3;
                selectedRow = 0;
                clearKeyStates();
                mode = 24;
                // fall through

            case 24: {
                // options menu
                int choice;
                // The else branch runs when a row is confirmed or the left or right key (3 or 4)
                // is pressed; otherwise only a cancel acts, saving and returning to the main menu.
                if ((choice = updateSelection(2)) <= 0 && keyStates[3] >= 0 && keyStates[4] >= 0) {
                    if (choice < 0) {
                        saveLoadRecord(true);
                        mode = 15;
                    }
                } else {
                    dirtyFlags2 |= 2;
                    switch (selectedRow) {
                        case 0: {
                            int previous = volumeLevel;
                            if (keyStates[3] < 0) {
                                // Left and right change volume within 0 to 3 without wrapping,
                                // while key 15 steps up and wraps from 3 to 0. Example: at 3,
                                // right leaves 3 and key 15 gives 0.
                                volumeLevel = volumeLevel == 0 ? 0 : volumeLevel - 1;
                            } else if (keyStates[4] < 0) {
                                volumeLevel = volumeLevel == 3 ? 3 : volumeLevel + 1;
                            }
                            if (keyStates[15] < 0) {
                                volumeLevel = volumeLevel == 3 ? 0 : volumeLevel + 1;
                            }
                            updateMenuOffset();
                            // applyVolume is called only when the level changed, so pressing left
                            // at 0 does not call it.
                            if (previous != volumeLevel) {
                                applyVolume(cursorIndex, true);
                            }
                            break;
                        }
                        case 1:
                            // Row 1 reacts only to confirm, which opens the erase dialog; left and
                            // right do nothing there.
                            if (choice == 1) {
                                mode = 19;
                            }
                            break;

                        default:
                            break;
                    }
                }
                drawMenu(1);
                break;
            }

            case 25:
                // The about screen resets the menu once, then drawAbout handles every later frame.
                resetMenu();
                clearKeyStates();
                mode = 26;
                // fall through

            case 26:
                drawAbout(screenGraphics);
                break;

            case 29:
            case 30:
                // Loading waits until isPlayerActive(1, true) is false, and then until the wait
                // has run out unless sound is off, in which case no wait is made.
                if (!isPlayerActive(1, true) && (waitFrames == 0 || volumeLevel == 0)) {
                    if (mode == 29) {
                        // Mode 29 is a start from the menu: the scene is reset, and the saved room
                        // is restored from currentLevel2.
                        resetScene();
                        if (currentLevel2 != -1) {
                            mode2 = currentLevel2;
                        }
                        // For these five progress values, a start from the menu moves progress one
                        // step on and saves it, unless mode 4 set introMode2.
                        if (!introMode2 && (actionState == 69 || actionState == 77 || actionState == 92
                                || actionState == 105 || actionState == 116)) {
                            actionState++;
                            currentLevel = actionState;
                            currentLevel2 = -1;
                            isLoaded = true;
                            animStep = mode2;
                            saveLoadRecord(true);
                        }
                        introMode2 = false;
                    } else if (mode == 30) {
                        // Mode 30 is a room or level change during play, which releases resources
                        // and saves before loading.
                        releaseResources3();
                        saveLoadRecord(true);
                    }
                    initOverlay();
                    // The level loader starts from depth -1 with its counters cleared.
                    depth = -1;
                    loadCounter = 0;
                    scriptIndex = -1;
                    mode = 32;
                    break;
                }
                // The first frame with sound idle turns the -1 request into a 10-frame wait, which
                // the branch below counts down.
                if (waitFrames == -1 && !isPlayerActive(1, true)) {
                    waitFrames = 10;
                    break;
                }
                // Example with sound on: -1 becomes 10, counts down to 0 over ten frames, and
                // loading starts on the next frame where sound is still idle.
                if (waitFrames > 0) {
                    waitFrames--;
                }
                break;

            case 32:
                // drawLoadingProgress(23) gates each step; when it returns false, nothing loads
                // this frame.
                if (!drawLoadingProgress(23)) {
                    break;
                }
                // runLoadStep gets the current depth before it is incremented; the level is
                // complete on the frame depth reaches 23.
                runLoadStep(depth++);
                if (depth == 23) {
                    // register the animations of all actors and props for drawing
                    for (int i = 0; i < 50; i++) {
                        // Every animation of every actor is inserted into the draw list with that
                        // actor's y, and each active prop with its propDepth.
                        if (actors[i] != null) {
                            for (int k = 0; k < actors[i].anims.length; k++) {
                                if (actors[i].anims[k] != null) {
                                    insertSorted(actors[i].y, actors[i].anims[k]);
                                }
                            }
                        }
                    }
                    levelLoaded = true;
                    for (int i = 0; i < 25; i++) {
                        if (propActive[i] != 0) {
                            insertSorted(propDepth[i], propAnims[i]);
                        }
                    }
                    // mode is set to 33 before the room setup, so room 3 can still override it
                    // with 39.
                    mode = 33;
                    if (musicTrack >= 0) {
                        queueSoundPlay(0, musicTrack, 0, 100, 0);
                    }
                    switch (mode2) {
                        case 0:
                            // isLoaded is set when progress was advanced; the first room-0 load
                            // after that applies the extra setup once and then clears it.
                            if (isLoaded) {
                                if (actionState > 27) {
                                    fadeStep = 1608;
                                    tickCount = 16;
                                    buttonRight.setAnimation(0);
                                }
                                if (lookupLevelRange() != 0) {
                                    actors[0].setProperty(5, -4000);
                                }
                                isLoaded = false;
                            }
                            break;

                        case 1:
                            sprites[2].animated = true;
                            sprites[3].animated = true;
                            break;

                        case 2:
                            actors[0].setProperty(5, 2000);
                            sprites[4].animated = true;
                            break;

                        case 3:
                            dialogMode = 1;
                            actors[0].controllable = false;
                            mode = 39;
                            break;

                        default:
                            break;
                    }
                    // Runs the room's start script, numbered 2 plus the room.
                    executeScript(2 + mode2, 0);
                    updateMenuStep();
                    mediaType = null;
                    lastMessage = null;
                }
                break;

            case 33:
            case 34:
            case 35:
            case 36:
            case 67:
            case 69:
            case 70: {
                // cooldown drops by one on every frame of every play mode.
                if (cooldown > 0) {
                    cooldown--;
                }
                // Key 15 changes the screen mode only in normal play (mode 33).
                if (keyStates[15] < 0 && mode == 33) {
                    updateScreenMode(true);
                }
                // Hints and timed scripts advance only in normal play with no cutscene, dialog,
                // level end or input lock, and only in the active room.
                if (mode == 33 && cutsceneIndex < 0 && dialogIndex == -1 && !levelEnding && !inputLocked
                        && activeArea == mode2) {
                    int frame = actors[0].anims[0].animIndex;
                    // The player counts as idle only when dirX is 0 and either flag bit 0 is set,
                    // or bank 6 is playing with frame 4 to 7 or 17 to 20, or with action 1 or 2.
                    // Example: dirX 0, bank 6, frame 18 gives 1; bank 6, frame 10 and action 0
                    // gives 0.
                    int idle = dirX == 0 && ((actors[0].flags & 1) != 0
                            || actors[0].anims[0].bankIndex == 6 && (frame >= 4 && frame <= 7
                            || frame >= 17 && frame <= 20
                            || actors[0].action == 1 || actors[0].action == 2)) ? 1 : 0;
                    // These progress values always count as idle.
                    if (actionState == 38 || actionState == 39 || actionState == 26) {
                        idle = 1;
                    }
                    if (activeArea == mode2 || actionState >= 122) {
                        if (idle != 0) {
                            // The guide's first hint fires once, on the first idle frame in room 0
                            // at stage 1, and starts a 144-frame delay; with actor 49 enabled, the
                            // text comes from randomBetween(173, 176).
                            if (guideStage == 1 && mode2 == 0) {
                                guideStage = 2;
                                eventDelay = 144;
                                int hintId;
                                if (actors[49].enabled) {
                                    hintId = randomBetween(173, 176);
                                } else {
                                    hintId = nextTextId(49);
                                }
                                startDialog(hintId);
                            }
                            // scriptDelay counts down only on idle frames, so script 6 waits for
                            // the player to stand still.
                            if (scriptDelay > 0) {
                                scriptDelay--;
                                if (scriptDelay <= 0) {
                                    executeScript(6, 0);
                                }
                            }
                        }
                        // eventDelay counts on every frame of this block, idle or not. When it
                        // expires, guide stage 2 and progress 14 or 104 set actor 18 to state 6,
                        // and progress 59, 76, 99 or 109 run script 6.
                        if (eventDelay > 0) {
                            eventDelay--;
                            if (eventDelay <= 0) {
                                if (guideStage == 2) {
                                    actors[18].state = 6;
                                }
                                switch (actionState) {
                                    case 14:
                                    case 104:
                                        actors[18].state = 6;
                                        break;

                                    case 59:
                                    case 76:
                                    case 99:
                                    case 109:
                                        executeScript(6, 0);
                                        break;

                                    default:
                                        break;
                                }
                            }
                        }
                        // The reminder counts only on idle frames, and once it has fired it
                        // repeats every 320 idle frames.
                        if (reminderTimer > 0 && idle != 0) {
                            reminderTimer--;
                            if (reminderTimer <= 0) {
                                showMessage(0, reminderText, -1, 1, -1, reminderStyle, null, -1);
                                reminderTimer = 320;
                            }
                        }
                    }
                }
                // hand the next queued object over to the cursor
                if (mode == 33 && mode2 == 0 && dirX != 21 && inputDelay <= 0 && !carrying
                        && (cellCounts[0] == 8 || cellCounts[0] == 19 || cellCounts[0] == 47)) {
                    // Runs only in room 0, with no carried object, no input delay and dirX not 21,
                    // and only when the queue head is 8, 19 or 47.
                    Actor carried = actors[cellCounts[0]];
                    carried.flags &= ~1;
                    // The cursor is moved onto the object first; the hand-over happens on a later
                    // frame where the cursor is already there.
                    if (actors[4].x != carried.x || actors[4].y != carried.y) {
                        cursorMoved = true;
                        actors[4].x = carried.x;
                        actors[4].y = carried.y;
                    }
                    if (!cursorMoved) {
                        showMessage(0, 100, -1, 1, 2, 1, null, -1);
                        // Each of the three objects plays its own animation on slot 2: 2 for 8, 1
                        // for 19 and 3 for 47.
                        releaseObject(cellCounts[0]);
                        switch (cellCounts[0]) {
                            case 8:
                                carried.playAnimation(2, 2);
                                break;

                            case 19:
                                carried.playAnimation(2, 1);
                                break;

                            case 47:
                                carried.playAnimation(2, 3);
                                break;

                            default:
                                break;
                        }
                        lastQueued = cellCounts[0];
                        // Example: the queue {8, 19, -1, -1} becomes {19, -1, -1, -1}, and
                        // lastQueued becomes 8.
                        System.arraycopy(cellCounts, 1, cellCounts, 0, cellCounts.length - 1);
                        cellCounts[cellCounts.length - 1] = -1;
                    }
                }
                // Outside player states 87 and 88, actor 47 is forced back to animation 0.
                if (mode == 33 && mode2 == 0 && actors[0].state != 88
                        && actors[0].state != 87 && actors[47] != null
                        && actors[47].anims[0].animIndex != 0) {
                    actors[47].playAnimation(0, 0);
                }
                // Leaving this labelled block with break input skips the camera keys and
                // updateCursor for the frame; only dirX 0, and dirX 7 when neither of its keys
                // acts, fall out of the switch and reach them.
                input:
                {
                    // Room 1 passes all input to updateMiniGame unless the level is ending.
                    if (mode2 == 1 && !levelEnding) {
                        updateMiniGame();
                    } else if (mode == 33 && (cutsceneIndex < 0 || dialogIndex != -1) && !inputLocked) {
                        // Play input is taken in mode 33 without input lock, when no cutscene runs
                        // or a dialog is open. Key 14 acts as back unless something is carried:
                        // with dirX 0 it opens scene 1 and script 28 once progress reaches 36, and
                        // with dirX 1 it returns to scene 0 and redraws.
                        if (keyStates[14] < 0 && !carrying) {
                            textBoxHit();
                            if (dirX == 0) {
                                if (actionState >= 36) {
                                    setScene(1);
                                    executeScript(28, 0);
                                }
                            } else if (dirX == 1) {
                                setScene(0);
                                redrawMask |= 0xb;
                            }
                        } else if (scriptIndex < 0) {
                            // With no script running, dirX selects which interaction handles input
                            // this frame.
                            switch (dirX) {
                                case 0:
                                    break;

                                case 1:
                                    chooseDirection();
                                    break input;

                                case 2:
                                    updateEnemyMovement();
                                    break input;

                                // If action 9 is already running, its timer is refreshed to 240;
                                // otherwise action 9 is queued.
                                case 3:
                                    if (actors[0].action == 9) {
                                        actors[0].timer = 240;
                                    } else {
                                        actors[0].pendingAction = 9;
                                    }
                                    runSpecialAction();
                                    break input;

                                case 4:
                                    if (actors[0].action == 9) {
                                        actors[0].timer = 240;
                                    }
                                    updateRespawn();
                                    break input;

                                case 5:
                                    updateEnemyAi();
                                    break input;

                                case 6:
                                    updateCatMovement();
                                    break input;

                                case 7: {
                                    // dx and dy are the distances from the cursor to point 11
                                    // after the low 8 bits are shifted off, made non-negative.
                                    // Example: a difference of 0x650 gives 6, which is inside the
                                    // limit of 8.
                                    int dx = (pointX[11] - actors[4].x) >> 8 < 0
                                            ? -((pointX[11] - actors[4].x) >> 8)
                                            : (pointX[11] - actors[4].x) >> 8;
                                    int dy = (pointY[11] - actors[4].y) >> 8 < 0
                                            ? -((pointY[11] - actors[4].y) >> 8)
                                            : (pointY[11] - actors[4].y) >> 8;
                                    // Key 6 cancels: script 34 runs, the prompt is hidden, and the
                                    // player gets control back.
                                    if (keyStates[6] == 1) {
                                        executeScript(34, 0);
                                        promptAnim.animIndex = -1;
                                        actors[0].action = -1;
                                        actors[0].nextAction = -1;
                                        actors[0].controllable = true;
                                        resetControl(0);
                                        resetGrab();
                                        waitingInput = false;
                                        waitCounter = 0;
                                        break input;
                                    }
                                    // Confirm within 8 units on both axes grabs actor 4 and puts
                                    // the player in state 67.
                                    if (keyStates[5] == 1 && dx < 8 && dy < 8) {
                                        actors[0].state = 67;
                                        grabTarget = actors[4];
                                        selectActor(actors[4], 4, 0, 6, 0, 9);
                                        break input;
                                    }
                                    break;
                                }

                                case 19:
                                    processInput();
                                    break input;

                                case 20:
                                    updateActors(false);
                                    // Confirm drops the held actor only over a cell whose value is
                                    // -1.
                                    if (keyStates[5] < 0
                                            && getCellValue(actors[0].x, actors[0].y) == -1) {
                                        setScene(-1);
                                        actors[4].state = 18;
                                        heldActor.state = 14;
                                        heldActor = null;
                                    }
                                    break input;

                                case 21: {
                                    // placing the carried object on the cursor's cell
                                    updateActors(false);
                                    // hintTimer restarts at 60 while resetHint is set, hiding the
                                    // fire hint; the hint shows animation 10 once the value before
                                    // the decrement reaches 0.
                                    if (resetHint) {
                                        hintTimer = 60;
                                        buttonFire.setAnimation(-1);
                                    }
                                    if (hintTimer-- <= 0) {
                                        buttonFire.setAnimation(10);
                                    }
                                    if (keyStates[5] < 0) {
                                        // Types 6, 7 and 49 are tested with animation slot 1; all
                                        // other types use slot 0.
                                        int useSecondAnim = original.type != 6 && original.type != 7 && original.type != 49
                                                ? 0 : 1;
                                        int animSlot = 0;
                                        if (useSecondAnim != 0) {
                                            animSlot = 1;
                                        }
                                        // Placing needs slots 6 and 7 free and canPlace to accept
                                        // the chosen animation at the cursor position.
                                        if (isSlotFree(6) && isSlotFree(7)
                                                && canPlace(original.anims[animSlot], actors[4].x, actors[4].y)) {
                                            // Type 43 does not end the placement here: only while
                                            // its slot 1 is idle, it starts its own animations,
                                            // sets dirX to -1 and plays cursor animation 27.
                                            if (original.type == 43) {
                                                if (original.anims[1].animIndex == -1) {
                                                    original.anims[0].paused = true;
                                                    original.playAnimation(0, 2);
                                                    original.playAnimation(1, 3);
                                                    dirX = -1;
                                                    actors[4].anims[0].paused = true;
                                                    actors[4].playAnimation(0, 27);
                                                }
                                            } else {
                                                // Slot-1 types go into state 10; the others mark
                                                // their cells occupied, passing flag bits 3 to 5 as
                                                // the last argument.
                                                if (useSecondAnim != 0) {
                                                    original.state = 10;
                                                } else {
                                                    markOccupied(original.anims[0], original.x, original.y, (original.flags >> 3) & 7);
                                                }
                                                if (original.type == 8) {
                                                    // Snaps to the centre of the 4096-unit cell under
                                                    // the cursor. Example: x 0x5A00 gives 0x5000 + 0x800
                                                    // = 0x5800.
                                                    original.x = ((actors[4].x >> 12) << 12) + 2048;
                                                    original.y = ((actors[4].y >> 12) << 12) + 2048;
                                                    // Type 8 is recorded in cellGrid row 1, and type 19
                                                    // in row 0; each queues its own player action and
                                                    // animation and adds 8 to the player's delay.
                                                    cellGrid[1][0] = original.x;
                                                    cellGrid[1][1] = original.y;
                                                    actors[0].pendingAction = 10;
                                                    actors[0].pendingAnim = 39;
                                                    actors[0].delay += 8;
                                                } else if (original.type == 19) {
                                                    original.x = ((actors[4].x >> 12) << 12) + 2048;
                                                    original.y = ((actors[4].y >> 12) << 12) + 2048;
                                                    cellGrid[0][0] = original.x;
                                                    cellGrid[0][1] = original.y;
                                                    actors[0].pendingAction = 3;
                                                    actors[0].pendingAnim = 12;
                                                    actors[0].delay += 8;
                                                } else if (original.type == 47) {
                                                    // Type 47 is not snapped: its current position goes
                                                    // to cellGrid row 3, and the player's link is
                                                    // cleared.
                                                    cellGrid[3][0] = original.x;
                                                    cellGrid[3][1] = original.y;
                                                    actors[0].linkIndex = -1;
                                                    actors[0].linkSlot = -1;
                                                    actors[0].pendingAction = 9;
                                                    actors[0].pendingAnim = 34;
                                                    actors[0].delay += 8;
                                                }
                                                // Every placement except type 43 leaves the
                                                // interaction through exitScene.
                                                exitScene();
                                            }
                                        }
                                    }
                                    break input;
                                }

                                case 23:
                                    updateActors(false);
                                    // Key 6 leaves this mode; control returns to the player except
                                    // at progress 99.
                                    if (keyStates[6] < 0) {
                                        if (actionState != 99) {
                                            actors[0].controllable = true;
                                        }
                                        setScene(0);
                                    }
                                    break input;

                                default:
                                    break input;
                            }
                            if (mode == 33) {
                                // Toggling is allowed at progress up to 13 and above 15, except
                                // for 27 to 33 and 111 to 113. Example: 20 allows it; 14 and 30 do
                                // not.
                                if (keyStates[11] < 0) {
                                    // toggle the camera between the cursor and the player
                                    if (actionState <= 13 || actionState > 15 && (actionState < 27 || actionState > 33)
                                            && (actionState < 111 || actionState > 113)) {
                                        if (cameraTarget != null) {
                                            cameraTarget = null;
                                            actors[4].state = 2;
                                        } else {
                                            cameraTarget = actors[0];
                                            actors[4].state = 0;
                                            targetIndex = -1;
                                            redrawMask |= 8;
                                        }
                                    }
                                } else if (keyStates[12] < 0) {
                                    // Key 12 starts the level-end wipe, but only at progress 26 or
                                    // 48.
                                    if (actionState == 26 || actionState == 48) {
                                        mode = 66;
                                    }
                                } else if (cameraTarget != null && (actionState <= 13 || actionState > 15)
                                        && (keyStates[7] == 1 || keyStates[8] == 1
                                        || keyStates[9] == 1 || keyStates[10] == 1
                                        || keyStates[1] == 1 || keyStates[2] == 1
                                        || keyStates[3] == 1 || keyStates[4] == 1)) {
                                    // A direction key with state 1 frees the cursor while the
                                    // camera follows the player, except at progress 14 and 15.
                                    cameraTarget = null;
                                    actors[4].state = 2;
                                }
                            }
                            // updateCursor runs only when the camera is not locked to the player.
                            if (cameraTarget == null) {
                                updateCursor();
                            }
                        }
                    } else if (mode != 33 && dirX == 1) {
                        // In the other play modes, dirX 1 sets redraw bits 0xb every frame.
                        redrawMask |= 0xb;
                    }
                }
                // featureFlags[2] enables a per-frame state refresh of both players and actor 18
                // in normal play.
                if (featureFlags[2] != 0 && mode == 33 && !inputLocked) {
                    actors[0].refreshState();
                    if (actors[1] != null) {
                        actors[1].refreshState();
                    }
                    if (actors[18] != null) {
                        actors[18].refreshState();
                    }
                }
                updateEffects();
                // The scene is clipped to y 16 to 176, leaving 16 pixels above and 32 below;
                // everything after it draws on top in call order.
                screenGraphics.setClip(0, 16, 208, 160);
                renderScene();
                if (featureFlags[0] != 0) {
                    drawExtraLayer();
                }
                // HUD 2 is hidden while dirX is 1 or 6.
                if (dirX != 1 && dirX != 6) {
                    drawHud2();
                }
                // The fire hint follows the object being placed, or the marker when there is none;
                // markerX and markerY are shifted left 8 bits into the animation's position units.
                // The clip is widened back to the full screen afterwards.
                if (buttonFire.animIndex != -1) {
                    screenGraphics.setClip(0, 16, 208, 160);
                    if (original != null) {
                        buttonFire.posX = original.anims[0].posX;
                        buttonFire.posY = original.anims[0].posY;
                    } else {
                        buttonFire.posX = markerX << 8;
                        buttonFire.posY = markerY << 8;
                    }
                    buttonFire.paint(screenGraphics);
                    buttonFire.update();
                    screenGraphics.setClip(0, 0, 208, 208);
                }
                if (effectAnim != null && effectAnim.animIndex != -1) {
                    effectAnim.paint(screenGraphics);
                    effectAnim.update();
                }
                drawOverlays();
                // Room 3 shows the status bar instead of HUD 3, and shows no lives.
                if (mode2 == 3) {
                    drawStatusBar();
                } else {
                    drawHud3();
                }
                drawMessages();
                drawArrow(1, viewX, viewY);
                drawPanels();
                if (mode2 != 3) {
                    drawLives();
                }
                // black wipe before moving on to the next level
                if (mode == 67 && inputDelay == 0) {
                    screenGraphics.setColor(0);
                    // The black bar grows by 13 pixels per frame. At step 16 it is 16 * 13 + 4 =
                    // 212 pixels, wider than the screen, so progress is advanced and the next
                    // level is loaded and saved through mode 30.
                    screenGraphics.fillRect(0, 0, wipeStep * 13 + 4, 208);
                    if (wipeStep == 16) {
                        actionState++;
                        currentLevel = actionState;
                        currentLevel2 = -1;
                        isLoaded = true;
                        animStep = mode2;
                        mode = 30;
                    }
                    wipeStep++;
                }
                drawFade();
                drawTransition(screenGraphics);
                drawLetterbox();
                if (pendingActor != null && pendingDelay < 0 && pendingTimer < 0) {
                    releasePendingActor();
                    pendingActor = null;
                }
                processEvents();
                if (mode == 33) {
                    // messageDelay runs out first and messageTimer counts down after it, both only
                    // in normal play.
                    if (messageDelay >= 0) {
                        messageDelay--;
                    } else if (messageTimer >= 0) {
                        messageTimer--;
                    }
                }
                // A room change keeps the old room in animStep and reloads through mode 30 with
                // nextMode2 as the room.
                if (roomChangePending) {
                    animStep = mode2;
                    mode2 = nextMode2;
                    mode = 30;
                }
                // updateGameState runs last, after all drawing for the frame.
                updateGameState();
                break;
            }

            case 39:
                updateEnding();
                break;

            case 40:
                // Mode 40 continues whichever sequence chunkIndex names: the one of mode 51, 48 or
                // 39.
                if (chunkIndex == 51) {
                    runGameState();
                    break;
                }
                if (chunkIndex == 48) {
                    initStage();
                    break;
                }
                if (chunkIndex == 39) {
                    updateEnding();
                }
                break;

            case 41:
            case 42:
                // Modes 41 and 42 do the same dispatch, but by returnMode.
                if (returnMode == 51) {
                    runGameState();
                    break;
                }
                if (returnMode == 48) {
                    initStage();
                    break;
                }
                if (returnMode == 39) {
                    updateEnding();
                }
                break;

            case 46:
                // The sequence loaders share one pattern: release resources, call initOverlay, set
                // depth to -1, then run one step per frame, gated by drawLoadingProgress, until
                // depth reaches the step count (6 here, then 8, 7 and 5 in the loaders below).
                releaseResources3();
                initOverlay();
                depth = -1;
                mode = 47;
                break;

            case 47:
                if (!drawLoadingProgress(6)) {
                    break;
                }
                loadEndingStep();
                depth++;
                if (depth >= 6) {
                    mode = 48;
                }
                break;

            case 48:
                initStage();
                break;

            case 49:
                releaseResources3();
                initOverlay();
                depth = -1;
                mode = 50;
                break;

            case 50:
                if (!drawLoadingProgress(8)) {
                    break;
                }
                loadCreditsStep();
                depth++;
                if (depth >= 8) {
                    mode = 51;
                }
                break;

            case 51:
                runGameState();
                break;

            case 61:
                dirtyFlags2 |= 1;
                drawFrame(screenGraphics);
                selectedRow = 0;
                clearKeyStates();
                font.palette = 2;
                // waitFrames 2 keeps the notice for two frames of mode 62 unless confirm is
                // pressed: it drops to 1 on the first frame and to 0 on the second, which leaves.
                waitFrames = 2;
                mode = 62;
                // fall through

            case 62:
                // short notice after the save was erased
                dirtyFlags2 |= 1;
                drawFrame(screenGraphics);
                fillBox(38, 125, 132, 57, 17, 5 + panelFrame);
                font.drawString(screenGraphics, getString(26), 104, 153, 3);
                waitFrames--;
                if (keyStates[5] >= 0 && waitFrames != 0) {
                    break;
                }
                selectedRow = 2;
                mode = 15;
                break;

            case 63:
                releaseResources3();
                // -1 matches no case, so later calls only clear frameRequested.
                mode = -1;
                break;

            case 66:
                // Starts the wipe: the scene is cleared, wipeStep restarts, and levelEnding blocks
                // hints and the mini-game.
                setScene(-1);
                wipeStep = 0;
                levelEnding = true;
                mode = 67;
                break;

            case 68:
                // 26624 is 104 shifted left 8 bits, the screen centre in the animation's position
                // units.
                buttonLeft.posX = 26624;
                buttonLeft.posY = 26624;
                buttonLeft.sprite = sprites[4];
                buttonLeft.setAnimation(0);
                tickCount = 16;
                fadeStep = 1608;
                mode = 69;
                break;

            case 71:
                releaseResources3();
                initOverlay();
                depth = -1;
                mode = 72;
                break;

            case 72:
                if (!drawLoadingProgress(7)) {
                    break;
                }
                loadIntroStep();
                depth++;
                if (depth >= 7) {
                    // After the intro loads, script 43 runs and the sequence position is reset
                    // before updateIntro takes over.
                    executeScript(43, 0);
                    sequenceLine = -1;
                    sequenceStep = 0;
                    mode = 73;
                }
                break;

            case 73:
                updateIntro();
                break;

            case 74:
                clearKeyStates();
                backGraphics.setColor(0x505068);
                backGraphics.fillRect(0, 0, 208, 208);
                depth = -1;
                // Here startTime is a time budget of 2500, counted down by frameDelta below.
                startTime = 2500L;
                mode = 75;
                // fall through

            case 75:
                // first loading screen, kept up for at least the given time
                switch (depth) {
                    // Step 0 loads the loading sprite from chunk 0 of pack /5; the pack is opened
                    // and closed within the step.
                    case 0: {
                        openPack("/5");
                        byte[] data = readChunk(0);
                        cursorSprite = new Sprite();
                        cursorSprite.load(data, 0);
                        cursorSprite.animated = false;
                        closePack();
                        break;
                    }
                    case 1:
                        // Step 1 allocates the 86-entry sprite table.
                        sprites = new Sprite[86];
                        break;

                    case 2:
                        // Step 2 reads the tile, tile-flag and path tables and chunk 4 from pack
                        // /28.
                        openPack("/28");
                        tileTable = readShortTable(1);
                        tileFlags = readBytes(2);
                        pathTable = readIntTable(3);
                        loadChunk(4);
                        closePack();
                        break;

                    case 3:
                        // Step 3 reads the save; when none loads, defaults are set: empty entry
                        // texts, progress 0, volume 2, and firstRun.
                        if (!saveLoadRecord(false)) {
                            for (int i = 0; i < entryText.length; i++) {
                                entryText[i] = "";
                            }
                            actionState = 0;
                            currentLevel = actionState;
                            volumeLevel = 2;
                            firstRun = true;
                            updateMenuOffset();
                        }
                        break;

                    default:
                        break;
                }
                // depth starts at -1, so the first frame runs no step and steps 0 to 3 run on the
                // next four. The screen moves on only when depth has reached 5 and the time budget
                // is spent, and then the startup loader runs from depth 0 in mode 5.
                depth++;
                startTime -= frameDelta;
                if (startTime <= 0L && depth >= 5) {
                    depth = 0;
                    mode = 5;
                }
                if (cursorSprite != null) {
                    screenGraphics.setColor(0x505068);
                    screenGraphics.fillRect(0, 0, 208, 208);
                    cursorSprite.paintFrame(screenGraphics, 0, 104, 104, 0, 0, 0);
                }
                break;

            case 76:
                releaseResources3();
                initOverlay();
                depth = -1;
                mode = 77;
                break;

            case 77:
                if (!drawLoadingProgress(5)) {
                    break;
                }
                loadBonusStep();
                depth++;
                if (depth >= 5) {
                    mode = 78;
                }
                break;

            case 78:
                // bonusReady gates the bonus screen on every frame.
                if (!bonusReady()) {
                    break;
                }
                updateBonus();
                drawPanels();
                drawFade();
                break;

            case 79:
            case 81:
                // 79 (from the menu) becomes 80, and 81 (from the game) becomes 82; both then draw
                // the same layout.
                if (mode == 81) {
                    mode = 82;
                } else {
                    mode = 80;
                }
                // fall through

            case 80:
            case 82: {
                // help screens: 80 from the main menu, 82 from the game
                if (keyStates[14] < 0) {
                    // Key 14 closes help and drops sprite 73. From the game it returns to mode 35
                    // with full redraw masks; from the menu it returns to mode 16 with the menu
                    // sound.
                    sprites[73] = null;
                    if (mode == 82) {
                        dirtyFlags2 |= 0x10;
                        redrawMask |= 0x7fffffff;
                        mode = 35;
                        return;
                    }
                    queueSoundPlay(0, 0, 1, 100, 0);
                    dirtyFlags2 |= 3;
                    mode = 16;
                    return;
                }
                // Light background with dark bars: 23 pixels at the top and 15 at the bottom.
                screenGraphics.setColor(0x5fc2ee);
                screenGraphics.fillRect(0, 0, 208, 208);
                screenGraphics.setColor(0x343444);
                screenGraphics.fillRect(0, 0, 208, 23);
                screenGraphics.fillRect(0, 193, 208, 15);
                int lineY = 33;
                int index;
                int footer;
                // Menu help uses strings 30 to 47 with footer 27; game help uses strings 332 to
                // 349 with footer 71.
                if (mode == 80) {
                    index = 30;
                    footer = 27;
                } else {
                    index = 332;
                    footer = 71;
                }
                font.palette = 9;
                font.drawString(screenGraphics, getString(index++), 104, 5, 17);
                // Eight rows follow the title, each taking two strings: a label left-aligned at x
                // 31 and a value right-aligned at x 177, since anchors 20 and 24 are top-left and
                // top-right.
                int end = index + 16;
                while (index < end) {
                    font.palette = 1;
                    font.drawString(screenGraphics, getString(index++), 31, lineY, 20);
                    font.palette = 2;
                    font.drawString(screenGraphics, getString(index++), 177, lineY, 24);
                    // After the sixth row (index 43 or 345), a note wrapped at 146 pixels, string
                    // 47 or 349, is inserted with 15 extra pixels above and below it.
                    if (index == 43 || index == 345) {
                        int noteIndex;
                        if (index == 43) {
                            noteIndex = 47;
                        } else {
                            noteIndex = 349;
                        }
                        lineY += 15;
                        font.palette = 2;
                        String note = wrapText(getString(noteIndex), 146);
                        font.drawWrapped(screenGraphics, note, 31, lineY, 20);
                        lineY += 15;
                    }
                    // Rows are 15 pixels apart, starting at y 33.
                    lineY += 15;
                }
                font.palette = 1;
                drawTransition(screenGraphics, getString(footer), null);
                // selectedRow is reset to 0 on every help frame.
                selectedRow = 0;
                break;
            }

            default:
                break;
        }
        // Cleared at the end of every frame that reaches here; the early returns in the menu and
        // help cases skip it.
        frameRequested = false;
    }
}
