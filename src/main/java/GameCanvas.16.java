/*
 * Runs one frame of a timed run: updateGame first advances a state machine kept in phase2, from
 * reset (0) through the intro, slide-in and ready countdown, into the running state 4 and its
 * timed detours 5 to 13, and on to the finish and result screens 14 to 17. The state it reads and
 * writes is held in static fields, so each frame takes input from keyStates and frameDelta and
 * leaves positions, counters and points in those fields for the next frame. After the update, the
 * same call draws the scene onto screenGraphics: background, both tracks, sprites, hints, point
 * popups, HUD and overlays for the current state. Phases 1, 16 and 17 return before that scene
 * drawing and show only their own screen. ORing 0x7fffffff into dirtyFlags is how the code asks
 * for everything to be repainted.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Called once per frame; the update part is skipped while gameOver3 is set, but the scene is
     * still drawn.
     */
    static final void updateGame() {
        // Captured before the update so bit 0x400 can be compared afterwards, detecting when
        // elapsedTicks crosses a multiple of 1024.
        long prevElapsed = elapsedTicks;
        if (!gameOver3) {
            if (phase2 == 0) {
                busyTimer = -1;
                countdown = 0;
                animCount = 0;
                bgOffset = 0;
                bgScroll = 0;
                backIndex = 0;
                eventIndex = 0;
                creditsLines = 0;
                elapsedTicks = 0;
                nameMaxLength = 0;
                boostTicks = 0;
                loadTrackData();
                leftSprite.setSequence(3);
                phase2 = 1;
                helpVisible = true;
                localeChanged = true;
                settingsRow = 0;
                progress = 0;
                doubleCount = 0;
                blinkCount = 0;
                frameCounter = 0;
                chainLength = 0;
                chainBonus = 0;
                gauge.setSequence(3);
                sprites[70].currentPalette = 0;
                languageCode = null;
                backupTaken = false;
                // Difficulty 0, 1 and anything else give introDelay/farThreshold of 8/6, 10/7 and
                // 12/8.
                switch (difficulty) {
                    case 0:
                        introDelay = 8;
                        farThreshold = 6;
                        break;
                    case 1:
                        introDelay = 10;
                        farThreshold = 7;
                        break;
                    default:
                        introDelay = 12;
                        farThreshold = 8;
                        break;
                }
            }
            if (phase2 == 1) {
                // intro screen, waits for a key before the run starts
                if (animCount == 0) {
                    updateAllPlayers();
                    queueSoundPlay(0, -1, 1, 100, 0);
                }
                busyTimer = -1;
                // bestStageTime % 1 is always 0, so the second argument is 1 when this holds and
                // -1 otherwise; it holds only for bestStageTime below 2 and storyProgress other than 73
                // and 120.
                if (storyProgress != 73 && storyProgress != 120 && bestStageTime / 1 < 2) {
                    drawOption(0, 1 - bestStageTime % 1, 72, -1, 6467839, animCount++);
                } else {
                    drawOption(0, -1, 72, -1, 6467839, animCount++);
                }
                // Key 5 or 15 starts the slide-in; the return below skips scene drawing in either
                // case.
                if (keyStates[5] < 0 || keyStates[15] < 0) {
                    animCount = 0;
                    phase2 = 2;
                    updateAllPlayers();
                    queueSoundPlay(0, 7, 1, 100, 0);
                    dirtyFlags |= 0x7fffffff;
                }
                return;
            }
            switch (phase2) {
                case 2:
                    // both sprites slide in
                    if (animCount == 0) {
                        // Positions are 8-bit fixed point: x runs from 0 to 23040, pixel 0 to 90,
                        // in 45 steps of 512 (two pixels).
                        leftSprite.fixedX = 0;
                        leftSprite.setSequence(7);
                        // gauge starts 40 pixels to the left and moves in step, ending at 12800,
                        // pixel 50.
                        gauge.fixedX = -10240;
                        gauge.setSequence(7);
                        creditsText = getString(randomRange(157, 162));
                    }
                    animCount++;
                    // An exact match is needed, which holds because x starts at 0 and 23040 is 45
                    // times 512.
                    if (leftSprite.fixedX == 23040) {
                        leftSprite.setSequence(3);
                        gauge.setSequence(3);
                        countdown = 0;
                        animCount = 0;
                        phase2 = 3;
                        break;
                    }
                    leftSprite.fixedX += 512;
                    gauge.fixedX += 512;
                    break;
                case 3:
                    // ready / go countdown
                    if (countdown < 1000) {
                        languageCode = getString(141);
                    } else if (countdown < 2000) {
                        languageCode = getString(142);
                    } else if (countdown < 3500) {
                        languageCode = getString(143);
                        leftSprite.setSequence(61);
                        gauge.setSequence(61);
                    } else {
                        languageCode = null;
                        leftSprite.setSequence(20);
                        gauge.setSequence(20);
                        settingsRow = 1;
                        phase2 = 4;
                        dirtyFlags |= 0x7fffffff;
                        queueSoundPlay(0, 10, 0, 100, 0);
                    }
                    countdown += frameDelta;
                    break;
                case 4:
                    // Phase 4 is the running state; while boostTicks is positive both layers
                    // scroll at 5 instead of 4.
                    elapsedTicks += frameDelta;
                    checkTriggerEvent();
                    checkTrackEvent();
                    if (boostTicks > 0) {
                        scrollBackground(5);
                        scrollTrack(5);
                        boostTicks -= frameDelta;
                        break;
                    }
                    scrollBackground(4);
                    scrollTrack(4);
                    break;
                case 5:
                case 6:
                    // Phases 5 and 6 wait for leftSprite's animation; phase 5 then awards by the
                    // sequence it ended on, 205 for 40 points and 206 for 50, but gives the 500
                    // boost either way.
                    elapsedTicks += frameDelta;
                    if (phase2 == 6) {
                        checkTrackEvent();
                    }
                    scrollBackground(4);
                    scrollTrack(4);
                    if (leftSprite.isAtEnd()) {
                        if (phase2 == 5) {
                            boostTicks = 500;
                            if (leftSprite.sequence == 205) {
                                popupValue = 40;
                                pixelSize = 0;
                                nameMaxLength += 40;
                                dirtyFlags |= 0x7fffffff;
                            } else if (leftSprite.sequence == 206) {
                                popupValue = 50;
                                pixelSize = 0;
                                nameMaxLength += 50;
                                dirtyFlags |= 0x7fffffff;
                            }
                        }
                        leftSprite.setSequence(20);
                        phase2 = 4;
                    }
                    break;
                case 7:
                    elapsedTicks += frameDelta;
                    scrollBackground(3);
                    scrollTrack(3);
                    // Phase 13 sets creditsHeight 49 past creditsLines, so this lasts until the
                    // track advances 49 more units at speed 3.
                    if (creditsLines >= creditsHeight) {
                        if (!celebrating) {
                            nameMaxLength += 30;
                            dirtyFlags |= 0x7fffffff;
                            popupValue = 30;
                            pixelSize = 0;
                        } else {
                            celebrating = false;
                        }
                        leftSprite.setSequence(20);
                        phase2 = 4;
                    }
                    break;
                case 8:
                    // Raises leftSprite one pixel on every other frame for 30 frames, 15 pixels in
                    // all, then retypes the current lane's event as 7.
                    elapsedTicks += frameDelta;
                    countdown -= frameDelta;
                    leftSprite.setSequence(243);
                    scrollBackground(1);
                    scrollTrack(1);
                    if (animCount % 2 == 0) {
                        leftSprite.fixedY -= 256;
                    }
                    if (++animCount >= 30) {
                        // The masks keep the low 24 position bits and replace only the type field.
                        eventTable[activeLane] = 0x7000000 | eventTable[activeLane] & 0xffffff & 0xffffff;
                        animCount = 0;
                        phase2 = 9;
                    }
                    tickSignalWait();
                    break;
                case 9:
                    // A one-frame step: the type becomes 8 and phase 10 begins.
                    leftSprite.setSequence(7);
                    elapsedTicks += frameDelta;
                    countdown -= frameDelta;
                    eventTable[activeLane] = 0x8000000 | eventTable[activeLane] & 0xffffff & 0xffffff;
                    phase2 = 10;
                    animCount = 0;
                    tickSignalWait();
                    break;
                case 10:
                    elapsedTicks += frameDelta;
                    countdown -= frameDelta;
                    leftSprite.setSequence(244);
                    // Once holdTicks reaches ratingValue the descent is faster: animCount grows
                    // by 3, so the phase ends after 10 frames instead of 30, and y steps by 3
                    // pixels instead of 1 on frames where elapsedTicks is even.
                    if (holdTicks >= ratingValue) {
                        scrollBackground(3);
                        scrollTrack(3);
                        if (elapsedTicks % 2 == 0) {
                            leftSprite.fixedY += 768;
                        }
                        animCount += 3;
                    } else {
                        scrollBackground(1);
                        scrollTrack(1);
                        if (elapsedTicks % 2 == 0) {
                            leftSprite.fixedY += 256;
                        }
                        animCount++;
                    }
                    if (animCount >= 30) {
                        countdown = ratingTimer;
                        animCount = 0;
                        boostTicks = 500;
                        // Set to 42240, pixel 165, whatever the steps summed to; rightSprite is
                        // drawn on this same row in phases 11 to 13.
                        leftSprite.fixedY = 42240;
                        nameMaxLength += 60;
                        dirtyFlags |= 0x7fffffff;
                        popupValue = 60;
                        pixelSize = 0;
                        leftSprite.setSequence(20);
                        phase2 = 4;
                    }
                    tickSignalWait();
                    break;
                case 11:
                case 12: {
                    // Phases 11 and 12 scroll at speed 1 for 15 frames, or 25 for phase 11 on
                    // difficulty 2, restarting animation 7 if it ends early.
                    elapsedTicks += frameDelta;
                    scrollBackground(1);
                    scrollTrack(1);
                    if (leftSprite.isAtEnd()) {
                        leftSprite.setSequence(7);
                    }
                    boolean endAnim = false;
                    animCount++;
                    if (difficulty == 2 && phase2 == 11) {
                        if (animCount >= 25) {
                            endAnim = true;
                        }
                    } else if (animCount >= 15) {
                        endAnim = true;
                    }
                    if (endAnim) {
                        leftSprite.setSequence(20);
                        phase2 = 4;
                    }
                    break;
                }
                case 13:
                    elapsedTicks += frameDelta;
                    if (leftSprite.isAtEnd()) {
                        leftSprite.setSequence(210);
                        phase2 = 7;
                        creditsHeight = creditsLines + 49;
                    }
                    break;
                case 14:
                    // The result is decided on the first frame: strictly ahead of progress gives
                    // 300 points and armorPoints 1; ahead or level also takes a snapshot.
                    if (animCount == 0) {
                        if (creditsLines > progress) {
                            armorPoints = 1;
                            popupValue = 300;
                            pixelSize = 0;
                            nameMaxLength += 300;
                            dirtyFlags |= 0x7fffffff;
                        } else {
                            armorPoints = 0;
                        }
                        if (creditsLines >= progress) {
                            // snapshot the next frame into the background image
                            screenGraphics.setColor(16777215);
                            screenGraphics.fillRect(0, 0, 208, 208);
                            savedGraphics = screenGraphics;
                            screenGraphics = backgroundImage.getGraphics();
                            backupTaken = true;
                        }
                    } else if (animCount == 1 && creditsLines >= progress) {
                        screenGraphics = savedGraphics;
                        dirtyFlags |= 0x7fffffff;
                    }
                    animCount++;
                    scrollBackground(4);
                    scrollTrack(4);
                    leftSprite.setSequence(7);
                    // Leaves after 16 frames or once backIndex reaches clearThreshold; animCount =
                    // 5 marks phase 15's first frame.
                    if (animCount < 16 && backIndex < clearThreshold) {
                        break;
                    }
                    leftSprite.setSequence(3);
                    animCount = 5;
                    phase2 = 15;
                    break;
                case 15:
                    if (animCount == 5) {
                        sprites[70].currentPalette = 1;
                        updateAllPlayers();
                        localeChanged = true;
                    }
                    dirtyFlags |= 0x7fffffff;
                    animCount++;
                    // Waits for key 5 or 15, or times out when animCount reaches 64, 59 frames
                    // after entering at 5.
                    if (keyStates[5] >= 0 && keyStates[15] >= 0 && animCount < 64) {
                        break;
                    }
                    bonusDistance = nameMaxLength;
                    animCount = 0;
                    // Points at or above levelLimit(0) go to the win screen 17; otherwise screen
                    // 16 offers a retry.
                    if (nameMaxLength >= levelLimit(0)) {
                        gameOver = true;
                        phase2 = 17;
                        break;
                    }
                    phase2 = 16;
                    break;
                case 16:
                    if (animCount == 0) {
                        updateAllPlayers();
                        queueSoundPlay(0, 9, 1, 100, 0);
                    }
                    drawAltChoice(0, nameMaxLength, 14, 15, 6467839, animCount++);
                    // Key 5 or 15 restarts through phase 0; key 14 leaves to state 46 or 76
                    // depending on storyProgress; every path returns without drawing the scene.
                    if (keyStates[5] >= 0 && keyStates[15] >= 0) {
                        if (keyStates[14] < 0) {
                            releaseResources2();
                            if (storyProgress == 73 || storyProgress == 120) {
                                gameState = 46;
                                return;
                            }
                            crashed = false;
                            menuCursor = 3;
                            gameState = 76;
                        }
                        return;
                    }
                    phase2 = 0;
                    return;
                case 17: {
                    if (animCount == 0) {
                        updateAllPlayers();
                        queueSoundPlay(0, 8, 1, 100, 0);
                    }
                    if (storyProgress != 73 && storyProgress != 120) {
                        drawChoice(0, nameMaxLength, 72, -1, 6467839, animCount++);
                    } else {
                        drawChoice(0, nameMaxLength, 14, 15, 6467839, animCount++);
                    }
                    if (keyStates[5] >= 0 && keyStates[15] >= 0) {
                        // Key 14 only leaves when storyProgress is 73 or 120, setting cellLevels[0] or
                        // [1] respectively before entering state 30.
                        if (keyStates[14] < 0) {
                            if (storyProgress == 73) {
                                releaseResources2();
                                cellLevels[0] = 1;
                                actionStep = -1;
                                mode2 = 0;
                                gameState = 30;
                                return;
                            }
                            if (storyProgress == 120) {
                                releaseResources2();
                                cellLevels[1] = 1;
                                actionStep = -1;
                                mode2 = 0;
                                gameState = 30;
                            }
                        }
                        return;
                    }
                    // screenGraphics points at backBuffer for this one paint of sprites[70] with
                    // style 0 and is restored straight after.
                    Graphics previous = screenGraphics;
                    screenGraphics = backBuffer;
                    sprites[70].currentPalette = 0;
                    sprites[70].drawFrame(screenGraphics, 1, 0, 104, 0, 0, 0);
                    screenGraphics = previous;
                    releaseResources2();
                    // A win without storyProgress 73 or 120 increments bestStageTime, which makes phase
                    // 1 pass -1 instead of 1 once it reaches 2.
                    if (storyProgress != 73 && storyProgress != 120) {
                        crashed = true;
                        bestStageTime++;
                        menuCursor = 3;
                        gameState = 76;
                        return;
                    }
                    gameState = 46;
                    return;
                }
                default:
                    break;
            }
            // Reached by every state that breaks out of the switch; the 0x400 test then forces a
            // full repaint every 1024 units of elapsedTicks.
            updateScene();
            if ((prevElapsed & 0x400L) != (elapsedTicks & 0x400)) {
                dirtyFlags |= 0x7fffffff;
            }
        }
        if (keyStates[15] < 0 && !gameOver3) {
            updateScreenMode(true);
        }
        // The drawing order sets layering: background, track, the gridLayout lane, sprites, then
        // the eventTable lane beneath leftSprite.
        drawScrollingBackground();
        drawTrack(110);
        drawObstacles(gridLayout, 50, 136, progress);
        drawSprites();
        drawPickups(gridLayout, 50, 136, frameCounter, progress);
        drawObstacles(eventTable, 90, 173, creditsLines);
        if (helpVisible) {
            // Sprite 70 frame 16 sits 25 pixels above leftSprite, whose fixed-point position is
            // turned into pixels with >> 8.
            sprites[70].drawFrame(screenGraphics, 16, leftSprite.fixedX >> 8, (leftSprite.fixedY >> 8) - 25, 0, 0, 0);
        }
        leftSprite.advance();
        leftSprite.paint(screenGraphics);
        rightSprite.advance();
        // rightSprite is animated every frame but only shown in phases 11 to 13, pinned at pixel
        // 90, 165.
        if (phase2 == 12 || phase2 == 13 || phase2 == 11) {
            rightSprite.fixedX = 23040;
            rightSprite.fixedY = 42240;
            rightSprite.paint(screenGraphics);
        }
        drawPickups(eventTable, 90, 173, animCount, creditsLines);
        // hint for the next event on the easiest difficulty
        if (difficulty == 0 && eventIndex < eventTable.length - 1) {
            // For example, a type 2 entry at position 1000 with creditsLines 985 gives distance
            // 15, inside 8 to 28, so both the red box and the moving arrow appear.
            int distance = (eventTable[eventIndex] & 0xffffff) - creditsLines;
            boolean isRed = false;
            boolean showArrow = false;
            boolean isEnd = false;
            switch ((eventTable[eventIndex] & ~0xffffff) >> 24) {
                case 1:
                    if (distance <= 40) {
                        showArrow = true;
                        isRed = true;
                        break;
                    }
                    if (distance <= 60) {
                        isRed = true;
                    }
                    break;
                case 2:
                    if (distance >= 8) {
                        if (distance <= 28) {
                            isRed = true;
                            showArrow = true;
                        } else if (distance <= 48) {
                            isRed = true;
                        }
                    }
                    // Types 2 and 4 choose text 264 and type 1 text 265, but nothing is drawn
                    // unless isRed was set.
                    isEnd = true;
                    break;
                case 4:
                    if (distance >= 10) {
                        if (distance <= 30) {
                            isRed = true;
                            showArrow = true;
                        } else if (distance <= 50) {
                            isRed = true;
                        }
                    }
                    isEnd = true;
                    break;
                default:
                    break;
            }
            if (isRed) {
                drawFrame(69, 40, 70, 23);
                font.currentPalette = 3;
                int j;
                if (isEnd) {
                    j = 264;
                } else {
                    j = 265;
                }
                String msg = wrapText(getString(j), 46);
                font.drawText(screenGraphics, msg, 114, 51, 3);
                // The arrow is drawn whenever the box shows but only animates inside the nearer
                // window.
                arrowSprite.paint(screenGraphics);
                if (showArrow) {
                    arrowSprite.advance();
                }
            }
        }
        // Each award resets pixelSize to 0, so the popup shows for the next 8 frames, rising from
        // y 144 to 137.
        pixelSize++;
        // Skipped during phase 14's snapshot frame, where animCount is already 1, so the popup is
        // not captured into backgroundImage.
        if (pixelSize <= 8 && (phase2 != 14 || animCount != 1)) {
            int frame;
            // Awards of 30, 40, 50 and 60 map to frames 0 to 3; anything else, such as the 300
            // finish award, uses frame 4.
            switch (popupValue) {
                case 30:
                    frame = 0;
                    break;
                case 40:
                    frame = 1;
                    break;
                case 50:
                    frame = 2;
                    break;
                case 60:
                    frame = 3;
                    break;
                default:
                    frame = 4;
                    break;
            }
            sprites[72].drawFrame(screenGraphics, frame, 90, 145 - pixelSize, 0, 0, 0);
        }
        if (phase2 == 8 || phase2 == 9 || phase2 == 10) {
            drawCountdownIcon();
        }
        drawHud();
        if (phase2 == 15) {
            // Shows a 100 by 100 region of the snapshot from (40, 90), centred on (104, 104)
            // inside a white panel with a title strip.
            if (backupTaken) {
                updateParticles();
                drawPanel(54, 54, 100, 100, 16777215);
                screenGraphics.drawRegion(backgroundImage, 40, 90, 100, 100, 0, 104, 104, Graphics.HCENTER | Graphics.VCENTER);
                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(54, 54, 100, 11);
                font.currentPalette = 3;
                font.drawText(screenGraphics, getString(262), 104, 54, 17);
            }
            // Strictly ahead selects string 33, otherwise 32; it is set again on every phase 15
            // frame.
            if (creditsLines > progress) {
                languageCode = getString(33);
            } else {
                languageCode = getString(32);
            }
        }
        if (phase2 == 2) {
            // two banners sliding in from opposite sides
            int leftEdge = 178;
            int rightEdge = 30;
            if (animCount < 16) {
                leftEdge = animCount * 11;
                rightEdge = 208 - animCount * 11;
            }
            screenGraphics.setColor(11087920);
            screenGraphics.fillRect(0, 64, leftEdge - 15, 15);
            screenGraphics.fillTriangle(leftEdge - 15, 64, leftEdge, 64, leftEdge - 15, 79);
            screenGraphics.setColor(4227576);
            screenGraphics.fillRect(rightEdge + 15, 164, 208 - rightEdge, 15);
            screenGraphics.fillTriangle(rightEdge, 164, rightEdge + 15, 164, rightEdge + 15, 179);
            screenGraphics.setColor(0);
            screenGraphics.drawLine(0, 64, leftEdge, 64);
            screenGraphics.drawLine(leftEdge, 64, leftEdge - 15, 79);
            screenGraphics.drawLine(0, 79, leftEdge - 15, 79);
            screenGraphics.drawLine(rightEdge, 164, 208, 164);
            screenGraphics.drawLine(rightEdge, 164, rightEdge + 15, 179);
            screenGraphics.drawLine(208, 179, rightEdge + 15, 179);
            if (animCount >= 16) {
                font.currentPalette = 1;
                font.drawText(screenGraphics, creditsText, leftEdge - 15, 66, 24);
                font.drawText(screenGraphics, entryText[actionTimer], rightEdge + 15, 166, 20);
                sprites[73].drawText(screenGraphics, getString(283), 104, 124, 3);
            }
        }
        if (languageCode != null) {
            sprites[73].drawText(screenGraphics, languageCode, 104, 44, 3);
        }
        if (phase2 == 3) {
            paintDialog();
        }
        updateDialogMenu();
    }
}
