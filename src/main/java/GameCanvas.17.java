/*
 * Drives every screen of the game from one per-frame state machine keyed on the static gameState value.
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
     * Advances the game by one frame. It runs the per-second tick during play, then dispatches on
     * gameState to update and draw the current screen into screenGraphics.
     */
    static final void updateState() {
        // once per second of play, tick the player actors
        if (gameState == 33 && actors[0] != null && actors[0].stats != null && mode2 != 1) {
            // Example: with 30 left and a frame of 50 the counter reaches -20, the actors tick,
            // and it becomes 980, so the overshoot carries into the next second instead of being
            // lost.
            fadeTarget -= frameDelta;
            frameLimit += frameDelta;
            if (fadeTarget <= 0) {
                actors[0].decay();
                if (actors[1] != null) {
                    actors[1].decay();
                }
                fadeTarget += 1000;
            }
        }
        switch (gameState) {
            case 4:
                // Entered to reload from play: the level's screen buffers are dropped, resources
                // released and progress saved, then the startup loader runs again as mode 6, which
                // ends on the main menu rather than the splash screens.
                dirtyFlags2 |= 1;
                if (gameState == 4) {
                    noteData = null;
                    frameCoords = null;
                    releaseResources3();
                    saveLoadRecord(true);
                }
                // Suppresses, once, the progress step that mode 29 applies for certain progress
                // values on the next start from the menu.
                loopFlag = true;
                screenGraphics.setClip(0, 0, 208, 208);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 208, 208);
                gameState = 6;
                depth = 0;
                // fall through

            case 5:
            case 6:
                // depth is post-incremented, so steps 0 to 7 run on eight frames, and depth equals
                // 8 right after the last one.
                handleStep(depth++);
                // When set, the background and the centred loading sprite are repainted under the
                // bar on every step.
                if (active) {
                    screenGraphics.setClip(0, 0, 208, 208);
                    screenGraphics.setColor(0x505068);
                    screenGraphics.fillRect(0, 0, 208, 208);
                    if (cursorSprite != null) {
                        cursorSprite.drawFrame(screenGraphics, 0, 104, 104, 0, 0, 0);
                    }
                }
                // Bar at (104, 156) showing depth out of 8 steps.
                drawHealthBar(104, 156, depth, 8);
                if (depth == 8) {
                    // Mode 5 is the first boot and continues to the splash screens; mode 6 goes
                    // straight to the main menu.
                    if (gameState == 5) {
                        gameState = 7;
                    } else {
                        gameState = 15;
                    }
                    // The loading sprite is not drawn again once startup loading ends.
                    cursorSprite = null;
                }
                break;

            case 7:
                // Shows the joined text of strings 1 and 2 for three seconds.
                font.currentPalette = 1;
                clearKeyStates();
                gameState = 8;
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
                font.drawTextLines(screenGraphics, wrapText(new StringBuffer().append(getString(1)).append("\n").append(getString(2)).toString(), 188), 104, 104, 3);
                // Only time ends this screen; keys are cleared on entry but not read here.
                if (startTime < System.currentTimeMillis()) {
                    gameState = 9;
                }
                break;

            case 9:
                font.currentPalette = 1;
                // The model is drawn once into the back buffer, which the steady case copies every
                // frame before drawing three lines of text over it.
                backGraphics.setColor(0);
                backGraphics.fillRect(0, 0, 208, 208);
                drawModelFromResource("/5", 1, 0, 104, 72);
                clearKeyStates();
                gameState = 10;
                startTime = System.currentTimeMillis() + 3000L;
                // fall through

            case 10: {
                screenGraphics.setClip(0, 0, 208, 208);
                screenGraphics.drawImage(backgroundImage, 0, 0, 20);
                // Lines are barHeightUnit + 10 apart, starting at y 106 and centred horizontally,
                // since anchor 17 is top plus horizontal centre.
                int spacing = barHeightUnit + 10;
                for (int i = 0; i < 3; i++) {
                    font.drawText(screenGraphics, getString(3 + i), 104, 106 + i * spacing, 17);
                }
                if (startTime < System.currentTimeMillis()) {
                    gameState = 11;
                }
                break;
            }

            case 11:
                // The cursor starts on the second answer.
                selectedRow = 1;
                font.currentPalette = 1;
                clearKeyStates();
                gameState = 12;
                // fall through

            case 12: {
                // sound on / off question
                screenGraphics.setColor(0);
                screenGraphics.setClip(0, 0, 208, 208);
                screenGraphics.fillRect(0, 0, 208, 208);
                drawSoftKeys(false, true);
                // updateMenuCursor returns a positive value on confirm. Row 0 turns sound on,
                // keeping any non-zero volume and otherwise using 2; row 1 sets volume 0. Example:
                // at volume 3, row 0 keeps 3. The choice is saved and applied before moving on.
                if (updateMenuCursor(2) > 0) {
                    if (selectedRow == 0) {
                        if (bossTimer == 0) {
                            bossTimer = 2;
                        }
                    } else {
                        bossTimer = 0;
                    }
                    saveLoadRecord(true);
                    updateVolumePercent();
                    applyVolume(volumePercent, false);
                    gameState = 13;
                }
                // The question is string 0 at the top centre; the answers are strings 24 and 25
                // drawn from x 94, with a '>' marker at x 84 on the selected row.
                font.drawText(screenGraphics, getString(0), 104, 52, 17);
                int spacing = barHeightUnit + 1;
                for (int i = 0; i < 2; i++) {
                    if (i == selectedRow) {
                        font.drawText(screenGraphics, ">", 84, 104 + i * spacing, 20);
                    }
                    font.drawText(screenGraphics, getString(24 + i), 94, 104 + i * spacing, 20);
                }
                break;
            }

            case 13:
                font.currentPalette = 1;
                // Starts playback and queues the next sound once, before the title loop that
                // repeats every frame.
                queueSoundPlay(0, 0, 1, 100, 0);
                queueSoundLoad(1, -1, 0);
                clearKeyStates();
                gameState = 14;
                dirtyFlags2 |= 1;
                screenGraphics.setClip(0, 0, 208, 208);
                // fall through

            case 14:
                // title screen, any key goes on to the main menu
                drawFrame(screenGraphics);
                // Blinks the prompt: it shows when frameTick % 6 is 3, 4 or 5, so it is visible
                // for half of every six-frame cycle.
                if (frameTick % 6 > 2) {
                    font.drawText(screenGraphics, getString(6), 104, 139, 3);
                }
                // Any key index from 1 to 15 with a negative state leaves the title; index 0 is
                // not checked.
                for (int i = 1; i < 16; i++) {
                    if (keyStates[i] < 0) {
                        gameState = 15;
                        break;
                    }
                }
                break;

            case 15:
                queueSoundPlay(0, 0, 1, 100, 0);
                dirtyFlags2 |= 3;
                // Progress is reloaded from the saved value each time the menu opens.
                storyProgress = savedProgress;
                selectedRow = 0;
                backGraphics.setClip(0, 0, 208, 208);
                clearKeyStates();
                gameState = 16;
                // fall through

            case 16: {
                // main menu; without the info screen the second entry is left out
                int itemCount = 6;
                if (!LoadingMenu.menuEnabled) {
                    itemCount--;
                }
                if (updateMenuCursor(itemCount) > 0) {
                    int item = selectedRow;
                    // Example: without the info screen there are five rows; row 0 stays play, row
                    // 1 maps to item 2 (options) and row 4 to item 5 (exit).
                    if (!LoadingMenu.menuEnabled && item >= 1) {
                        item++;
                    }
                    switch (item) {
                        case 0:
                            // -1 makes mode 29 wait for sound to stop before loading; with no
                            // saved progress, play starts in room 1 instead of room 0.
                            cloudTimer = -1;
                            if (storyProgress != 0) {
                                mode2 = 0;
                            } else {
                                mode2 = 1;
                            }
                            gameState = 29;
                            break;

                        case 1:
                            gameState = 21;
                            // The first visit to the info screen clears bossAlive and saves that.
                            if (bossAlive) {
                                bossAlive = false;
                                saveLoadRecord(true);
                            }
                            break;

                        case 2:
                            gameState = 23;
                            // Options and exit return at once, skipping drawMenu and the final
                            // clear of redrawAll for this frame.
                            return;

                        case 3:
                            gameState = 79;
                            break;

                        case 4:
                            gameState = 25;
                            break;

                        case 5:
                            gameState = 17;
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
                if (gameState == 17) {
                    gameState = 18;
                } else {
                    gameState = 20;
                }
                // fall through

            case 18:
            case 20: {
                // confirmation dialogs: 18 leaves the game or follows the link, 20 erases the save
                int choice;
                // updateMenuCursor is positive on confirm and negative on cancel; zero keeps the
                // dialog open and drawn.
                if ((choice = updateMenuCursor(2)) > 0) {
                    if (gameState != 18) {
                        // Row 1 is the confirming answer in both dialogs.
                        if (selectedRow == 1) {
                            try {
                                // Deleting the store and resetting the fields share one try: if
                                // the delete throws, the resets inside it are skipped, while those
                                // after the catch still run.
                                RecordStore.deleteRecordStore("Catz");
                                storyProgress = 0;
                                savedProgress = 0;
                                previousLevel = -1;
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
                                animCount = 0;
                                bgOffset = 0;
                                blinkCount = 0;
                            } catch (Exception ex) {
                            }
                            if (actors[0] != null) {
                                actors[0].initStats();
                            }
                            if (actors[1] != null) {
                                actors[1].initStats();
                            }
                            savedProgress = 0;
                            storyProgress = savedProgress;
                            cooldown = 0;
                            for (int i = 0; i < entryText.length; i++) {
                                entryText[i] = "";
                            }
                            // Erasing also turns the sound off and applies that at once.
                            bossTimer = 0;
                            updateVolumePercent();
                            applyVolume(volumePercent, true);
                            for (int i = 0; i < 6; i++) {
                                extraFlags[i] = -1;
                            }
                            for (int i = 0; i < 2; i++) {
                                bonusPoints2[i][0] = 0;
                                bonusPoints2[i][1] = 0;
                            }
                            saveLoadRecord(true);
                            // Shows the erase notice of mode 61.
                            gameState = 61;
                            break;
                        }
                        // A confirm on any other row returns to the options menu with its
                        // background flags set.
                        gameState = 23;
                        dirtyFlags2 |= 0xe;
                        break;
                    }
                    // In the exit dialog, row 1 opens LoadingMenu.pendingUrl through platformRequest
                    // and then releases resources via mode 63; any other row backs out.
                    if (selectedRow != 1) {
                        // If the dialog was opened from the info viewer, backing out returns to
                        // the viewer and drops the pending link.
                        if (localeChanged) {
                            gameState = 22;
                            localeChanged = false;
                            LoadingMenu.pendingUrl = null;
                            break;
                        }
                        dirtyFlags2 |= 2;
                        selectedRow = 5;
                        gameState = 15;
                        break;
                    }
                    try {
                        ((MIDlet) GloftCATZ.instance).platformRequest(LoadingMenu.pendingUrl);
                        LoadingMenu.pendingUrl = null;
                    } catch (Exception ex) {
                    }
                    gameState = 63;
                } else if (choice < 0) {
                    // Cancel acts like backing out: dialog 18 returns to the viewer or to the main
                    // menu, and dialog 20 returns to the options menu.
                    if (gameState == 18) {
                        if (localeChanged) {
                            gameState = 22;
                            localeChanged = false;
                            LoadingMenu.pendingUrl = null;
                            break;
                        }
                        selectedRow = 5;
                        gameState = 15;
                        break;
                    }
                    gameState = 23;
                    break;
                }
                drawMenu(2);
                break;
            }

            case 21:
                // The viewer opens while string table 3 is loaded, using its string 0 as the
                // title, and table 0 is loaded back straight after.
                loadStringTable("/23", 3);
                LoadingMenu.setTitle(new String(getString(0)));
                updateAllPlayers();
                loadStringTable("/23", 0);
                gameState = 22;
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
                boolean done = LoadingMenu.handleKey(key);
                // Confirm on a link opens the exit dialog in link mode; localeChanged makes backing
                // out return here.
                if (key == 5 && LoadingMenu.pendingUrl != null) {
                    gameState = 17;
                    localeChanged = true;
                }
                // If the viewer also reports done in the same frame, the return to the menu
                // overrides the link dialog.
                if (done) {
                    loadStringTable("/23", 0);
                    dirtyFlags2 |= 3;
                    gameState = 15;
                    break;
                }
                LoadingMenu.render(screenGraphics);
                break;
            }

            case 23:
                dirtyFlags2 |= 3;
                selectedRow = 0;
                clearKeyStates();
                gameState = 24;
                // fall through

            case 24: {
                // options menu
                int choice;
                // The else branch runs when a row is confirmed or the left or right key (3 or 4)
                // is pressed; otherwise only a cancel acts, saving and returning to the main menu.
                if ((choice = updateMenuCursor(2)) <= 0 && keyStates[3] >= 0 && keyStates[4] >= 0) {
                    if (choice < 0) {
                        saveLoadRecord(true);
                        gameState = 15;
                    }
                } else {
                    dirtyFlags2 |= 2;
                    switch (selectedRow) {
                        case 0: {
                            int previous = bossTimer;
                            if (keyStates[3] < 0) {
                                // Left and right change volume within 0 to 3 without wrapping,
                                // while key 15 steps up and wraps from 3 to 0. Example: at 3,
                                // right leaves 3 and key 15 gives 0.
                                bossTimer = bossTimer == 0 ? 0 : bossTimer - 1;
                            } else if (keyStates[4] < 0) {
                                bossTimer = bossTimer == 3 ? 3 : bossTimer + 1;
                            }
                            if (keyStates[15] < 0) {
                                bossTimer = bossTimer == 3 ? 0 : bossTimer + 1;
                            }
                            updateVolumePercent();
                            // applyVolume is called only when the level changed, so pressing left
                            // at 0 does not call it.
                            if (previous != bossTimer) {
                                applyVolume(volumePercent, true);
                            }
                            break;
                        }
                        case 1:
                            // Row 1 reacts only to confirm, which opens the erase dialog; left and
                            // right do nothing there.
                            if (choice == 1) {
                                gameState = 19;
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
                // The about screen resets the menu once, then scrollMenu handles every later frame.
                resetMenu();
                clearKeyStates();
                gameState = 26;
                // fall through

            case 26:
                scrollMenu(screenGraphics);
                break;

            case 29:
            case 30:
                // Loading waits until isPlayerActive(1, true) is false, and then until the wait
                // has run out unless sound is off, in which case no wait is made.
                if (!isPlayerActive(1, true) && (cloudTimer == 0 || bossTimer == 0)) {
                    if (gameState == 29) {
                        // Mode 29 is a start from the menu: the scene is reset, and the saved room
                        // is restored from previousLevel.
                        resetScene();
                        if (previousLevel != -1) {
                            mode2 = previousLevel;
                        }
                        // For these five progress values, a start from the menu moves progress one
                        // step on and saves it, unless mode 4 set loopFlag.
                        if (!loopFlag && (storyProgress == 69 || storyProgress == 77 || storyProgress == 92
                                || storyProgress == 105 || storyProgress == 116)) {
                            storyProgress++;
                            savedProgress = storyProgress;
                            previousLevel = -1;
                            isLoaded = true;
                            cloudIndex = mode2;
                            saveLoadRecord(true);
                        }
                        loopFlag = false;
                    } else if (gameState == 30) {
                        // Mode 30 is a room or level change during play, which releases resources
                        // and saves before loading.
                        releaseResources3();
                        saveLoadRecord(true);
                    }
                    initOverlay();
                    // The level loader starts from depth -1 with its counters cleared.
                    depth = -1;
                    bufferHeight = 0;
                    clockState = -1;
                    gameState = 32;
                    break;
                }
                // The first frame with sound idle turns the -1 request into a 10-frame wait, which
                // the branch below counts down.
                if (cloudTimer == -1 && !isPlayerActive(1, true)) {
                    cloudTimer = 10;
                    break;
                }
                // Example with sound on: -1 becomes 10, counts down to 0 over ten frames, and
                // loading starts on the next frame where sound is still idle.
                if (cloudTimer > 0) {
                    cloudTimer--;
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
                        // actor's y, and each active prop with its actorIndex.
                        if (actors[i] != null) {
                            for (int k = 0; k < actors[i].parts.length; k++) {
                                if (actors[i].parts[k] != null) {
                                    resortNode(actors[i].posY, actors[i].parts[k]);
                                }
                            }
                        }
                    }
                    levelLoaded = true;
                    for (int i = 0; i < 25; i++) {
                        if (activeSlots[i] != 0) {
                            resortNode(actorIndex[i], spriteList[i]);
                        }
                    }
                    // gameState is set to 33 before the room setup, so room 3 can still override it
                    // with 39.
                    gameState = 33;
                    if (bannerY >= 0) {
                        queueSoundPlay(0, bannerY, 0, 100, 0);
                    }
                    switch (mode2) {
                        case 0:
                            // isLoaded is set when progress was advanced; the first room-0 load
                            // after that applies the extra setup once and then clears it.
                            if (isLoaded) {
                                if (storyProgress > 27) {
                                    fadeStep = 1608;
                                    tickCount = 16;
                                    buttonRight.setSequence(0);
                                }
                                if (lookupLevelRange() != 0) {
                                    actors[0].adjustStat(5, -4000);
                                }
                                isLoaded = false;
                            }
                            break;

                        case 1:
                            sprites[2].cacheable = true;
                            sprites[3].cacheable = true;
                            break;

                        case 2:
                            actors[0].adjustStat(5, 2000);
                            sprites[4].cacheable = true;
                            break;

                        case 3:
                            settingsRow = 1;
                            actors[0].active = false;
                            gameState = 39;
                            break;

                        default:
                            break;
                    }
                    // Runs the room's start script, numbered 2 plus the room.
                    handleEvent(2 + mode2, 0);
                    resumeScene();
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
                if (keyStates[15] < 0 && gameState == 33) {
                    updateScreenMode(true);
                }
                // Hints and timed scripts advance only in normal play with no cutscene, dialog,
                // level end or input lock, and only in the active room.
                if (gameState == 33 && cursorIndex < 0 && anim1 == -1 && !gameOver3 && !paused2
                        && triggerMap == mode2) {
                    int frame = actors[0].parts[0].sequence;
                    // The player counts as idle only when dialogMode is 0 and either flag bit 0 is set,
                    // or bank 6 is playing with frame 4 to 7 or 17 to 20, or with action 1 or 2.
                    // Example: dialogMode 0, bank 6, frame 18 gives 1; bank 6, frame 10 and action 0
                    // gives 0.
                    int idle = dialogMode == 0 && ((actors[0].behaviorFlags & 1) != 0
                            || actors[0].parts[0].scratchY == 6 && (frame >= 4 && frame <= 7
                            || frame >= 17 && frame <= 20
                            || actors[0].timer == 1 || actors[0].timer == 2)) ? 1 : 0;
                    // These progress values always count as idle.
                    if (storyProgress == 38 || storyProgress == 39 || storyProgress == 26) {
                        idle = 1;
                    }
                    if (triggerMap == mode2 || storyProgress >= 122) {
                        if (idle != 0) {
                            // The guide's first hint fires once, on the first idle frame in room 0
                            // at stage 1, and starts a 144-frame delay; with actor 49 enabled, the
                            // text comes from randomBetween(173, 176).
                            if (bonusStage == 1 && mode2 == 0) {
                                bonusStage = 2;
                                bonusCount2 = 144;
                                int hintId;
                                if (actors[49].visible) {
                                    hintId = randomRange(173, 176);
                                } else {
                                    hintId = nearestWarpPoint(49);
                                }
                                warpHero(hintId);
                            }
                            // camX2 counts down only on idle frames, so script 6 waits for
                            // the player to stand still.
                            if (camX2 > 0) {
                                camX2--;
                                if (camX2 <= 0) {
                                    handleEvent(6, 0);
                                }
                            }
                        }
                        // bonusCount2 counts on every frame of this block, idle or not. When it
                        // expires, guide stage 2 and progress 14 or 104 set actor 18 to state 6,
                        // and progress 59, 76, 99 or 109 run script 6.
                        if (bonusCount2 > 0) {
                            bonusCount2--;
                            if (bonusCount2 <= 0) {
                                if (bonusStage == 2) {
                                    actors[18].animId = 6;
                                }
                                switch (storyProgress) {
                                    case 14:
                                    case 104:
                                        actors[18].animId = 6;
                                        break;

                                    case 59:
                                    case 76:
                                    case 99:
                                    case 109:
                                        handleEvent(6, 0);
                                        break;

                                    default:
                                        break;
                                }
                            }
                        }
                        // The reminder counts only on idle frames, and once it has fired it
                        // repeats every 320 idle frames.
                        if (dropTimer > 0 && idle != 0) {
                            dropTimer--;
                            if (dropTimer <= 0) {
                                showMessage(0, adTimer, -1, 1, -1, boxWidth, null, -1);
                                dropTimer = 320;
                            }
                        }
                    }
                }
                // hand the next queued object over to the cursor
                if (gameState == 33 && mode2 == 0 && dialogMode != 21 && busyTimer2 <= 0 && !blockInput
                        && (cellCounts[0] == 8 || cellCounts[0] == 19 || cellCounts[0] == 47)) {
                    // Runs only in room 0, with no carried object, no input delay and dialogMode not 21,
                    // and only when the queue head is 8, 19 or 47.
                    Unit carried = actors[cellCounts[0]];
                    carried.behaviorFlags &= ~1;
                    // The cursor is moved onto the object first; the hand-over happens on a later
                    // frame where the cursor is already there.
                    if (actors[4].posX != carried.posX || actors[4].posY != carried.posY) {
                        busy = true;
                        actors[4].posX = carried.posX;
                        actors[4].posY = carried.posY;
                    }
                    if (!busy) {
                        showMessage(0, 100, -1, 1, 2, 1, null, -1);
                        // Each of the three objects plays its own animation on slot 2: 2 for 8, 1
                        // for 19 and 3 for 47.
                        releaseObject(cellCounts[0]);
                        switch (cellCounts[0]) {
                            case 8:
                                carried.setPartAnim(2, 2);
                                break;

                            case 19:
                                carried.setPartAnim(2, 1);
                                break;

                            case 47:
                                carried.setPartAnim(2, 3);
                                break;

                            default:
                                break;
                        }
                        keyHeld = cellCounts[0];
                        // Example: the queue {8, 19, -1, -1} becomes {19, -1, -1, -1}, and
                        // keyHeld becomes 8.
                        System.arraycopy(cellCounts, 1, cellCounts, 0, cellCounts.length - 1);
                        cellCounts[cellCounts.length - 1] = -1;
                    }
                }
                // Outside player states 87 and 88, actor 47 is forced back to animation 0.
                if (gameState == 33 && mode2 == 0 && actors[0].animId != 88
                        && actors[0].animId != 87 && actors[47] != null
                        && actors[47].parts[0].sequence != 0) {
                    actors[47].setPartAnim(0, 0);
                }
                // Leaving this labelled block with break input skips the camera keys and
                // updateInteraction for the frame; only dialogMode 0, and dialogMode 7 when neither of its keys
                // acts, fall out of the switch and reach them.
                input:
                {
                    // Room 1 passes all input to updateTutorial unless the level is ending.
                    if (mode2 == 1 && !gameOver3) {
                        updateTutorial();
                    } else if (gameState == 33 && (cursorIndex < 0 || anim1 != -1) && !paused2) {
                        // Play input is taken in mode 33 without input lock, when no cutscene runs
                        // or a dialog is open. Key 14 acts as back unless something is carried:
                        // with dialogMode 0 it opens scene 1 and script 28 once progress reaches 36, and
                        // with dialogMode 1 it returns to scene 0 and redraws.
                        if (keyStates[14] < 0 && !blockInput) {
                            clearTransition();
                            if (dialogMode == 0) {
                                if (storyProgress >= 36) {
                                    setScene(1);
                                    handleEvent(28, 0);
                                }
                            } else if (dialogMode == 1) {
                                setScene(0);
                                dirtyFlags |= 0xb;
                            }
                        } else if (clockState < 0) {
                            // With no script running, dialogMode selects which interaction handles input
                            // this frame.
                            switch (dialogMode) {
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
                                    if (actors[0].timer == 9) {
                                        actors[0].extraA = 240;
                                    } else {
                                        actors[0].savedIndex = 9;
                                    }
                                    updateGauge();
                                    break input;

                                case 4:
                                    if (actors[0].timer == 9) {
                                        actors[0].extraA = 240;
                                    }
                                    updateBadge();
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
                                    int dx = (columnPhases[11] - actors[4].posX) >> 8 < 0
                                            ? -((columnPhases[11] - actors[4].posX) >> 8)
                                            : (columnPhases[11] - actors[4].posX) >> 8;
                                    int dy = (columnLengths[11] - actors[4].posY) >> 8 < 0
                                            ? -((columnLengths[11] - actors[4].posY) >> 8)
                                            : (columnLengths[11] - actors[4].posY) >> 8;
                                    // Key 6 cancels: script 34 runs, the prompt is hidden, and the
                                    // player gets control back.
                                    if (keyStates[6] == 1) {
                                        handleEvent(34, 0);
                                        cursorActor.sequence = -1;
                                        actors[0].timer = -1;
                                        actors[0].actionState = -1;
                                        actors[0].active = true;
                                        setMapIndex(0);
                                        resetSession();
                                        bonusDone = false;
                                        animFrame = 0;
                                        break input;
                                    }
                                    // Confirm within 8 units on both axes grabs actor 4 and puts
                                    // the player in state 67.
                                    if (keyStates[5] == 1 && dx < 8 && dy < 8) {
                                        actors[0].animId = 67;
                                        bonusActor = actors[4];
                                        selectActor(actors[4], 4, 0, 6, 0, 9);
                                        break input;
                                    }
                                    break;
                                }

                                case 19:
                                    processInput();
                                    break input;

                                case 20:
                                    updateCamera(false);
                                    // Confirm drops the held actor only over a cell whose value is
                                    // -1.
                                    if (keyStates[5] < 0
                                            && getCellValue(actors[0].posX, actors[0].posY) == -1) {
                                        setScene(-1);
                                        actors[4].animId = 18;
                                        focusSprite.animId = 14;
                                        focusSprite = null;
                                    }
                                    break input;

                                case 21: {
                                    // placing the carried object on the cursor's cell
                                    updateCamera(false);
                                    // hintTimer restarts at 60 while alarmFlag is set, hiding the
                                    // fire hint; the hint shows animation 10 once the value before
                                    // the decrement reaches 0.
                                    if (alarmFlag) {
                                        hintTimer = 60;
                                        buttonFire.setSequence(-1);
                                    }
                                    if (hintTimer-- <= 0) {
                                        buttonFire.setSequence(10);
                                    }
                                    if (keyStates[5] < 0) {
                                        // Types 6, 7 and 49 are tested with animation slot 1; all
                                        // other types use slot 0.
                                        int useSecondAnim = cursorSprite2.unitType != 6 && cursorSprite2.unitType != 7 && cursorSprite2.unitType != 49
                                                ? 0 : 1;
                                        int animSlot = 0;
                                        if (useSecondAnim != 0) {
                                            animSlot = 1;
                                        }
                                        // Placing needs slots 6 and 7 free and canPlace to accept
                                        // the chosen animation at the cursor position.
                                        if (isPlayerNotNear(6) && isPlayerNotNear(7)
                                                && canPlace(cursorSprite2.parts[animSlot], actors[4].posX, actors[4].posY)) {
                                            // Type 43 does not end the placement here: only while
                                            // its slot 1 is idle, it starts its own animations,
                                            // sets dialogMode to -1 and plays cursor animation 27.
                                            if (cursorSprite2.unitType == 43) {
                                                if (cursorSprite2.parts[1].sequence == -1) {
                                                    cursorSprite2.parts[0].loops = true;
                                                    cursorSprite2.setPartAnim(0, 2);
                                                    cursorSprite2.setPartAnim(1, 3);
                                                    dialogMode = -1;
                                                    actors[4].parts[0].loops = true;
                                                    actors[4].setPartAnim(0, 27);
                                                }
                                            } else {
                                                // Slot-1 types go into state 10; the others mark
                                                // their cells occupied, passing flag bits 3 to 5 as
                                                // the last argument.
                                                if (useSecondAnim != 0) {
                                                    cursorSprite2.animId = 10;
                                                } else {
                                                    markOccupied(cursorSprite2.parts[0], cursorSprite2.posX, cursorSprite2.posY, (cursorSprite2.behaviorFlags >> 3) & 7);
                                                }
                                                if (cursorSprite2.unitType == 8) {
                                                    // Snaps to the centre of the 4096-unit cell under
                                                    // the cursor. Example: x 0x5A00 gives 0x5000 + 0x800
                                                    // = 0x5800.
                                                    cursorSprite2.posX = ((actors[4].posX >> 12) << 12) + 2048;
                                                    cursorSprite2.posY = ((actors[4].posY >> 12) << 12) + 2048;
                                                    // Type 8 is recorded in cellGrid row 1, and type 19
                                                    // in row 0; each queues its own player action and
                                                    // animation and adds 8 to the player's delay.
                                                    cellGrid[1][0] = cursorSprite2.posX;
                                                    cellGrid[1][1] = cursorSprite2.posY;
                                                    actors[0].savedIndex = 10;
                                                    actors[0].nextAction = 39;
                                                    actors[0].waitTimer += 8;
                                                } else if (cursorSprite2.unitType == 19) {
                                                    cursorSprite2.posX = ((actors[4].posX >> 12) << 12) + 2048;
                                                    cursorSprite2.posY = ((actors[4].posY >> 12) << 12) + 2048;
                                                    cellGrid[0][0] = cursorSprite2.posX;
                                                    cellGrid[0][1] = cursorSprite2.posY;
                                                    actors[0].savedIndex = 3;
                                                    actors[0].nextAction = 12;
                                                    actors[0].waitTimer += 8;
                                                } else if (cursorSprite2.unitType == 47) {
                                                    // Type 47 is not snapped: its current position goes
                                                    // to cellGrid row 3, and the player's link is
                                                    // cleared.
                                                    cellGrid[3][0] = cursorSprite2.posX;
                                                    cellGrid[3][1] = cursorSprite2.posY;
                                                    actors[0].pendingTarget = -1;
                                                    actors[0].retries = -1;
                                                    actors[0].savedIndex = 9;
                                                    actors[0].nextAction = 34;
                                                    actors[0].waitTimer += 8;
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
                                    updateCamera(false);
                                    // Key 6 leaves this mode; control returns to the player except
                                    // at progress 99.
                                    if (keyStates[6] < 0) {
                                        if (storyProgress != 99) {
                                            actors[0].active = true;
                                        }
                                        setScene(0);
                                    }
                                    break input;

                                default:
                                    break input;
                            }
                            if (gameState == 33) {
                                // Toggling is allowed at progress up to 13 and above 15, except
                                // for 27 to 33 and 111 to 113. Example: 20 allows it; 14 and 30 do
                                // not.
                                if (keyStates[11] < 0) {
                                    // toggle the camera between the cursor and the player
                                    if (storyProgress <= 13 || storyProgress > 15 && (storyProgress < 27 || storyProgress > 33)
                                            && (storyProgress < 111 || storyProgress > 113)) {
                                        if (cameraTarget != null) {
                                            cameraTarget = null;
                                            actors[4].animId = 2;
                                        } else {
                                            cameraTarget = actors[0];
                                            actors[4].animId = 0;
                                            lastTask = -1;
                                            dirtyFlags |= 8;
                                        }
                                    }
                                } else if (keyStates[12] < 0) {
                                    // Key 12 starts the level-end wipe, but only at progress 26 or
                                    // 48.
                                    if (storyProgress == 26 || storyProgress == 48) {
                                        gameState = 66;
                                    }
                                } else if (cameraTarget != null && (storyProgress <= 13 || storyProgress > 15)
                                        && (keyStates[7] == 1 || keyStates[8] == 1
                                        || keyStates[9] == 1 || keyStates[10] == 1
                                        || keyStates[1] == 1 || keyStates[2] == 1
                                        || keyStates[3] == 1 || keyStates[4] == 1)) {
                                    // A direction key with state 1 frees the cursor while the
                                    // camera follows the player, except at progress 14 and 15.
                                    cameraTarget = null;
                                    actors[4].animId = 2;
                                }
                            }
                            // updateInteraction runs only when the camera is not locked to the player.
                            if (cameraTarget == null) {
                                updateInteraction();
                            }
                        }
                    } else if (gameState != 33 && dialogMode == 1) {
                        // In the other play modes, dialogMode 1 sets redraw bits 0xb every frame.
                        dirtyFlags |= 0xb;
                    }
                }
                // controlBits[2] enables a per-frame state refresh of both players and actor 18
                // in normal play.
                if (controlBits[2] != 0 && gameState == 33 && !paused2) {
                    actors[0].updateFlags();
                    if (actors[1] != null) {
                        actors[1].updateFlags();
                    }
                    if (actors[18] != null) {
                        actors[18].updateFlags();
                    }
                }
                updateWavPlayback();
                // The scene is clipped to y 16 to 176, leaving 16 pixels above and 32 below;
                // everything after it draws on top in call order.
                screenGraphics.setClip(0, 16, 208, 160);
                renderGameScreen();
                if (controlBits[0] != 0) {
                    updateStarfield();
                }
                // HUD 2 is hidden while dialogMode is 1 or 6.
                if (dialogMode != 1 && dialogMode != 6) {
                    drawMenuSceneSprites();
                }
                // The fire hint follows the object being placed, or the marker when there is none;
                // heroTileX and columnOffset are shifted left 8 bits into the animation's position units.
                // The clip is widened back to the full screen afterwards.
                if (buttonFire.sequence != -1) {
                    screenGraphics.setClip(0, 16, 208, 160);
                    if (cursorSprite2 != null) {
                        buttonFire.fixedX = cursorSprite2.parts[0].fixedX;
                        buttonFire.fixedY = cursorSprite2.parts[0].fixedY;
                    } else {
                        buttonFire.fixedX = heroTileX << 8;
                        buttonFire.fixedY = columnOffset << 8;
                    }
                    buttonFire.paint(screenGraphics);
                    buttonFire.advance();
                    screenGraphics.setClip(0, 0, 208, 208);
                }
                if (bossMarker != null && bossMarker.sequence != -1) {
                    bossMarker.paint(screenGraphics);
                    bossMarker.advance();
                }
                updateFade();
                // Room 3 shows the status bar instead of HUD 3, and shows no lives.
                if (mode2 == 3) {
                    drawRoundHud();
                } else {
                    drawHud3();
                }
                updateParticles();
                drawCameraSprite(1, bonusTimer, flashTicks);
                paintDialog();
                if (mode2 != 3) {
                    drawClock();
                }
                // black wipe before moving on to the next level
                if (gameState == 67 && busyTimer2 == 0) {
                    screenGraphics.setColor(0);
                    // The black bar grows by 13 pixels per frame. At step 16 it is 16 * 13 + 4 =
                    // 212 pixels, wider than the screen, so progress is advanced and the next
                    // level is loaded and saved through mode 30.
                    screenGraphics.fillRect(0, 0, frameCount * 13 + 4, 208);
                    if (frameCount == 16) {
                        storyProgress++;
                        savedProgress = storyProgress;
                        previousLevel = -1;
                        isLoaded = true;
                        cloudIndex = mode2;
                        gameState = 30;
                    }
                    frameCount++;
                }
                updateMenu2();
                drawTransition(screenGraphics);
                drawLetterbox();
                if (hero != null && checkpoints < 0 && transitionFrame < 0) {
                    enterMenu();
                    hero = null;
                }
                drawGauge();
                if (gameState == 33) {
                    // fadeDelay runs out first and deathTimer counts down after it, both only
                    // in normal play.
                    if (fadeDelay >= 0) {
                        fadeDelay--;
                    } else if (deathTimer >= 0) {
                        deathTimer--;
                    }
                }
                // A room change keeps the old room in cloudIndex and reloads through mode 30 with
                // actionStep as the room.
                if (depthSort) {
                    cloudIndex = mode2;
                    mode2 = actionStep;
                    gameState = 30;
                }
                // handleOptionsInput runs last, after all drawing for the frame.
                handleOptionsInput();
                break;
            }

            case 39:
                updateRound();
                break;

            case 40:
                // Mode 40 continues whichever sequence messageId names: the one of mode 51, 48 or
                // 39.
                if (messageId == 51) {
                    updateGame();
                    break;
                }
                if (messageId == 48) {
                    runGameState();
                    break;
                }
                if (messageId == 39) {
                    updateRound();
                }
                break;

            case 41:
            case 42:
                // Modes 41 and 42 do the same dispatch, but by activePlayerSlot.
                if (activePlayerSlot == 51) {
                    updateGame();
                    break;
                }
                if (activePlayerSlot == 48) {
                    runGameState();
                    break;
                }
                if (activePlayerSlot == 39) {
                    updateRound();
                }
                break;

            case 46:
                // The sequence loaders share one pattern: release resources, call initOverlay, set
                // depth to -1, then run one step per frame, gated by drawLoadingProgress, until
                // depth reaches the step count (6 here, then 8, 7 and 5 in the loaders below).
                releaseResources3();
                initOverlay();
                depth = -1;
                gameState = 47;
                break;

            case 47:
                if (!drawLoadingProgress(6)) {
                    break;
                }
                initStage();
                depth++;
                if (depth >= 6) {
                    gameState = 48;
                }
                break;

            case 48:
                runGameState();
                break;

            case 49:
                releaseResources3();
                initOverlay();
                depth = -1;
                gameState = 50;
                break;

            case 50:
                if (!drawLoadingProgress(8)) {
                    break;
                }
                loadLevelAssets();
                depth++;
                if (depth >= 8) {
                    gameState = 51;
                }
                break;

            case 51:
                updateGame();
                break;

            case 61:
                dirtyFlags2 |= 1;
                drawFrame(screenGraphics);
                selectedRow = 0;
                clearKeyStates();
                font.currentPalette = 2;
                // cloudTimer 2 keeps the notice for two frames of mode 62 unless confirm is
                // pressed: it drops to 1 on the first frame and to 0 on the second, which leaves.
                cloudTimer = 2;
                gameState = 62;
                // fall through

            case 62:
                // short notice after the save was erased
                dirtyFlags2 |= 1;
                drawFrame(screenGraphics);
                drawPanel(38, 125, 132, 57, 17, 5 + cameraY);
                font.drawText(screenGraphics, getString(26), 104, 153, 3);
                cloudTimer--;
                if (keyStates[5] >= 0 && cloudTimer != 0) {
                    break;
                }
                selectedRow = 2;
                gameState = 15;
                break;

            case 63:
                releaseResources3();
                // -1 matches no case, so later calls only clear redrawAll.
                gameState = -1;
                break;

            case 66:
                // Starts the wipe: the scene is cleared, frameCount restarts, and gameOver3 blocks
                // hints and the mini-game.
                setScene(-1);
                frameCount = 0;
                gameOver3 = true;
                gameState = 67;
                break;

            case 68:
                // 26624 is 104 shifted left 8 bits, the screen centre in the animation's position
                // units.
                buttonLeft.fixedX = 26624;
                buttonLeft.fixedY = 26624;
                buttonLeft.sprite = sprites[4];
                buttonLeft.setSequence(0);
                tickCount = 16;
                fadeStep = 1608;
                gameState = 69;
                break;

            case 71:
                releaseResources3();
                initOverlay();
                depth = -1;
                gameState = 72;
                break;

            case 72:
                if (!drawLoadingProgress(7)) {
                    break;
                }
                loadStage();
                depth++;
                if (depth >= 7) {
                    // After the intro loads, script 43 runs and the sequence position is reset
                    // before showMenu takes over.
                    handleEvent(43, 0);
                    elapsedMillis = -1;
                    fadeLevel = 0;
                    gameState = 73;
                }
                break;

            case 73:
                showMenu();
                break;

            case 74:
                clearKeyStates();
                backGraphics.setColor(0x505068);
                backGraphics.fillRect(0, 0, 208, 208);
                depth = -1;
                // Here startTime is a time budget of 2500, counted down by frameDelta below.
                startTime = 2500L;
                gameState = 75;
                // fall through

            case 75:
                // first loading screen, kept up for at least the given time
                switch (depth) {
                    // Step 0 loads the loading sprite from chunk 0 of pack /5; the pack is opened
                    // and closed within the step.
                    case 0: {
                        openPack("/5");
                        byte[] data = loadEntry(0);
                        cursorSprite = new SpriteSheet();
                        cursorSprite.loadData(data, 0);
                        cursorSprite.cacheable = false;
                        closePack();
                        break;
                    }
                    case 1:
                        // Step 1 allocates the 86-entry sprite table.
                        sprites = new SpriteSheet[86];
                        break;

                    case 2:
                        // Step 2 reads the tile, tile-flag and path tables and chunk 4 from pack
                        // /28.
                        openPack("/28");
                        levelTable = readShortMatrix(1);
                        levelData = readByteArray(2);
                        heightMap = readIntMatrix(3);
                        loadChunk(4);
                        closePack();
                        break;

                    case 3:
                        // Step 3 reads the save; when none loads, defaults are set: empty entry
                        // texts, progress 0, volume 2, and bossAlive.
                        if (!saveLoadRecord(false)) {
                            for (int i = 0; i < entryText.length; i++) {
                                entryText[i] = "";
                            }
                            storyProgress = 0;
                            savedProgress = storyProgress;
                            bossTimer = 2;
                            bossAlive = true;
                            updateVolumePercent();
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
                    gameState = 5;
                }
                if (cursorSprite != null) {
                    screenGraphics.setColor(0x505068);
                    screenGraphics.fillRect(0, 0, 208, 208);
                    cursorSprite.drawFrame(screenGraphics, 0, 104, 104, 0, 0, 0);
                }
                break;

            case 76:
                releaseResources3();
                initOverlay();
                depth = -1;
                gameState = 77;
                break;

            case 77:
                if (!drawLoadingProgress(5)) {
                    break;
                }
                loadScene();
                depth++;
                if (depth >= 5) {
                    gameState = 78;
                }
                break;

            case 78:
                // updateState2 gates the bonus screen on every frame.
                if (!updateState2()) {
                    break;
                }
                paintState();
                paintDialog();
                updateMenu2();
                break;

            case 79:
            case 81:
                // 79 (from the menu) becomes 80, and 81 (from the game) becomes 82; both then draw
                // the same layout.
                if (gameState == 81) {
                    gameState = 82;
                } else {
                    gameState = 80;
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
                    if (gameState == 82) {
                        dirtyFlags2 |= 0x10;
                        dirtyFlags |= 0x7fffffff;
                        gameState = 35;
                        return;
                    }
                    queueSoundPlay(0, 0, 1, 100, 0);
                    dirtyFlags2 |= 3;
                    gameState = 16;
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
                if (gameState == 80) {
                    index = 30;
                    footer = 27;
                } else {
                    index = 332;
                    footer = 71;
                }
                font.currentPalette = 9;
                font.drawText(screenGraphics, getString(index++), 104, 5, 17);
                // Eight rows follow the title, each taking two strings: a label left-aligned at x
                // 31 and a value right-aligned at x 177, since anchors 20 and 24 are top-left and
                // top-right.
                int end = index + 16;
                while (index < end) {
                    font.currentPalette = 1;
                    font.drawText(screenGraphics, getString(index++), 31, lineY, 20);
                    font.currentPalette = 2;
                    font.drawText(screenGraphics, getString(index++), 177, lineY, 24);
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
                        font.currentPalette = 2;
                        String note = wrapText(getString(noteIndex), 146);
                        font.drawTextLines(screenGraphics, note, 31, lineY, 20);
                        lineY += 15;
                    }
                    // Rows are 15 pixels apart, starting at y 33.
                    lineY += 15;
                }
                font.currentPalette = 1;
                drawSoftKeyLabels(screenGraphics, getString(footer), null);
                // selectedRow is reset to 0 on every help frame.
                selectedRow = 0;
                break;
            }

            default:
                break;
        }
        // Cleared at the end of every frame that reaches here; the early returns in the menu and
        // help cases skip it.
        redrawAll = false;
    }

    /**
     * Startup step 2 calls this with pack /28 open, after entries 1 to 3 were read into levelTable,
     * levelData and heightMap. It reads entry 4 of the open pack; no piece reads what that entry
     * holds, so nothing is kept. An entry outside the pack reads as null and is ignored.
     */
    static final void loadChunk(int entry) {
        loadEntry(entry);
    }
}
