/*
 * Runs a 208 by 208 game screen whose state all lives in static fields, mostly for a timed round
 * in which the player holds a pointer over one of several spawned targets to catch it. updateRound
 * is the per-frame entry for that round: it steps a crashCount machine, then always updates and
 * draws objects, actors, the HUD, messages and the pause menu before presenting the frame.
 * updateTargeting and findTouchedTarget turn held input into a chosen target, which the round then
 * pans actors[4] toward before counting the catch. Popups, the dialog and pause menus, and the
 * progress header draw over the same screenGraphics, with drawPopup preparing its static parts
 * once in backGraphics. initStage must be called with depth 0 through 5 in order, since later
 * steps use sprites and packs loaded by earlier ones, and releaseResources undoes what step 5
 * cached.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * animProgress runs the popup in three phases: at 0 it paints the frame and side labels into
     * backGraphics, at 10 it writes all the text into backGraphics, and below 10 it draws the two
     * empty panels sliding over the buffered image. Because the buffer persists between calls, the
     * text appears only once animProgress reaches 10.
     */
    static final void drawPopup(int titleLabel, int descLabel, int rowLabel, int rowValueLabel, int rowNumber,
            int itemCount, int rightLabel, int leftLabel, int extra, int animProgress) {
        if (animProgress == 0) {
            backSheet.drawFrame(backGraphics, 1, 104, 104, 0, 0, 0);
            backSheet.drawFrame(backGraphics, 2, 104, 104, 0, 0, 0);
            font.currentPalette = 1;
            String headerText = getString(titleLabel);
            font.drawText(backGraphics, headerText, 104, 4, 17);
            font.currentPalette = 1;
            if (rightLabel != -1) {
                drawSoftKeyLabels(backGraphics, null, getString(rightLabel));
            }
            if (leftLabel != -1) {
                drawSoftKeyLabels(backGraphics, getString(leftLabel), null);
            }
        }
        // compact is set only when there is neither an item count nor a row label; headerRows
        // grows to 4 when both are shown, and textY moves up 2 pixels to fit the extra row.
        int compact = 0;
        int headerRows = 3;
        int textY = 33;
        if (itemCount != -1 && rowLabel >= 0) {
            headerRows++;
            textY -= 2;
        } else if (itemCount == -1 && rowLabel < 0) {
            compact = 1;
        }
        if (animProgress == 10) {
            int anchor = 16;
            // In compact mode the header text is placed at the y that drawBar returns, with
            // anchor 2 instead of 16; otherwise the fixed textY of 33 or 31 is used.
            if (compact != 0) {
                anchor = 2;
                textY = drawBar(backGraphics, 7, 104, 27, headerRows);
            } else {
                drawBar(backGraphics, 7, 104, 27, headerRows);
            }
            font.currentPalette = 3;
            String title1 = getString(147);
            // The two header strings share one line, OR-ing 4 into the anchor for the left column
            // at x 42 and 8 for the right column at x 166.
            font.drawText(backGraphics, title1, 42, textY, anchor | 4);
            String title2 = getString(148 + difficulty);
            font.drawText(backGraphics, title2, 166, textY, anchor | 8);
            if (rowLabel >= 0) {
                textY += 15;
                String label = getString(rowLabel);
                font.drawText(backGraphics, label, 42, textY, 20);
                String valueText = getString(rowValueLabel);
                // The row number is set on the font before its value string is drawn, so the value
                // text can carry that number.
                SpriteSheet.setNumberArg(rowNumber, 0);
                font.drawText(backGraphics, valueText, 166, textY, 24);
            }
            if (itemCount != -1) {
                textY += 15;
                font.drawText(backGraphics, getString(257), 42, textY, 20);
                SpriteSheet.setNumberArg(itemCount, 0);
                int unitLabel;
                // Picks label 258 only for a count of 1, since -1 never reaches here and 0 is
                // excluded; for example 1 gives 258, while 0 or 3 give 259.
                if (itemCount <= 1 && itemCount != 0) {
                    unitLabel = 258;
                } else {
                    unitLabel = 259;
                }
                font.drawText(backGraphics, getString(unitLabel), 166, textY, 24);
            }
            String baseText = getString(descLabel);
            // Modes 73 and 120 preset the font number to 500 or 1000 before the description is
            // wrapped and drawn.
            if (storyProgress == 73) {
                SpriteSheet.setNumberArg(500, 0);
            } else if (storyProgress == 120) {
                SpriteSheet.setNumberArg(1000, 0);
            }
            String processedText = wrapText(baseText, 124);
            font.currentPalette = 3;
            int panelY;
            if (itemCount != -1) {
                panelY = 75;
            } else {
                panelY = 72;
            }
            // The description panel sits 3 pixels lower when the item count row is present,
            // matching the slide-in position used below.
            int textTop = drawBar(backGraphics, 7, 104, panelY, 10);
            int lineCount = font.lineCount();
            // The font's line setting is lowered by one only while the description is drawn, then
            // restored to the value it had before.
            font.setLine(lineCount - 1);
            font.drawTextLines(backGraphics, processedText, 104, textTop, 3);
            font.setLine(lineCount);
        }
        // The whole buffered popup is copied to the screen on every call, so the phases above only
        // need to redraw backGraphics when animProgress is 0 or 10.
        screenGraphics.drawRegion(backgroundImage, 0, 0, 208, 208, 0, 0, 0, 20);
        if (animProgress < 10) {
            // Animated positions: slide in from both edges
            int offsetX = (10 - animProgress) * 20;
            int offsetAnchorX = (10 - animProgress) * -20;
            int panelY;
            if (itemCount != -1) {
                panelY = 75;
            } else {
                panelY = 72;
            }
            drawBar(screenGraphics, 7, 104 + offsetX, 27, headerRows);
            drawBar(screenGraphics, 7, 104 + offsetAnchorX, panelY, 10);
        }
        // While paused2 is set, the frame and label 71 are drawn on top of the copied popup.
        if (paused2) {
            backSheet.drawFrame(screenGraphics, 2, 104, 104, 0, 0, 0);
            font.currentPalette = 1;
            drawSoftKeyLabels(screenGraphics, getString(71), null);
        }
    }

    /**
     * Handles the quit dialog only while gameState is 41 or 42. Confirming row 0 frees the scene's
     * resources, resets the scene and switches to gameState 30 with no return state. Confirming
     * row 1 replays the scene's music sound for its depth and unpauses.
     */
    static final void updateDialogMenu() {
        if (gameState != 41 && gameState != 42) {
            return;
        }
        int input;
        if ((input = updateMenuCursor(2)) == 1) {
            if (lastSubMenu == 0) {
                // Scene 48 uses the resources released by releaseResources, and scene 51 uses the
                // bonus set; other scenes release nothing before resetScene.
                if (activePlayerSlot == 48) {
                    releaseResources();
                } else if (activePlayerSlot == 51) {
                    releaseResources2();
                }
                resetScene();
                cloudIndex = -1;
                mode2 = 0;
                gameState = 30;
                return;
            }
            if (lastSubMenu == 1) {
                if (activePlayerSlot == 48) {
                    if (subGameState == 2) {
                        queueSoundPlay(0, 7, 1, 100, 0);
                    } else {
                        queueSoundPlay(0, 11, 0, 100, 0);
                    }
                } else if (activePlayerSlot == 51) {
                    if (phase2 == 2) {
                        queueSoundPlay(0, 7, 1, 100, 0);
                    } else if (phase2 != 15) {
                        queueSoundPlay(0, 10, 0, 100, 0);
                    }
                }
                updateScreenMode(false);
                return;
            }
        } else {
            // The dialog is drawn only on frames without a confirm, so a confirm on any other
            // cursor value leaves the screen undrawn for that frame.
            int rowHeight = GameCanvas.barHeightUnit;
            drawPanel(39, 61, 130, 85, 16777215);
            String text = wrapText(getString(155), 120);
            font.currentPalette = 3;
            font.drawTextLines(screenGraphics, text, 104, 71, 17);
            font.drawText(screenGraphics, getString(14), 94, 119, 20);
            font.drawText(screenGraphics, getString(15), 94, 119 + rowHeight, 20);
            // The highlight bar is drawn under the cursor row, and that row's label is then
            // redrawn in colour 1 on top of it.
            drawPanel(39, 119 + lastSubMenu * rowHeight - 1, 130, 12);
            font.currentPalette = 1;
            font.drawText(screenGraphics, getString(14 + lastSubMenu), 94, 119 + lastSubMenu * rowHeight, 20);
        }
    }

    /**
     * Returns only 4 or 1: 4 when baseDistance plus bonusDistance reaches levelLimit(-2), and 1
     * otherwise.
     */
    static final byte rankTier() {
        int score = baseDistance + bonusDistance;
        int deductH = levelLimit(-2);
        return score >= deductH ? (byte) 4 : (byte) 1;
    }

    /**
     * While the key is held over an active target, panPosition grows each frame. On the first tick
     * every other target is removed, and at 10 ticks the target starts sequence 67 and the round
     * moves to state 4. Holding away from targets resets the count, but releasing the key leaves
     * it as it is.
     */
    static final void updateTargeting() {
        if (updateCamera(true)) {
            int target;
            if ((target = findTouchedTarget()) != -1 && activeSlots[target] == 1) {
                panPosition++;
                // Stores the target's pixel position for the pan in state 4; for example an
                // actorX of 0x6800 gives x 104.
                cameraTargetX = actorX[target] >> 8;
                cameraTargetY = actorY[target] >> 8;
                selectedTarget = target;
                if (panPosition == 1) {
                    // Drop every other target once one is chosen
                    for (int slot = 0; slot < 3; slot++) {
                        if (targetSlots[slot] != -1 && target != targetSlots[slot]) {
                            removeNode(spriteList[targetSlots[slot]]);
                            activeSlots[targetSlots[slot]] = 0;
                            targetSlots[slot] = -1;
                        }
                    }
                }
                if (panPosition >= 10) {
                    spriteList[target].setSequence(67);
                    crashCount = 4;
                    return;
                }
            } else {
                panPosition = 0;
            }
        }
    }

    /**
     * Builds a square of side twice the radius, centred on actors[4].parts[0], in 8.8 fixed point.
     * For example radius 16 gives a left edge 4096 below x and a width of 8192. It returns the
     * first object from 0 to 24 that is active, has a sequence and overlaps the square, or -1 if none
     * does.
     */
    static final int findTouchedTarget() {
        int[] area = new int[4];
        int radius;
        if (roundTier == 0) {
            radius = 25;
        } else {
            radius = 16;
        }
        area[0] = actors[4].parts[0].fixedX - (radius << 8);
        area[1] = actors[4].parts[0].fixedY - (radius << 8);
        area[2] = radius << 1 << 8;
        area[3] = radius << 1 << 8;
        for (int index = 0; index < 25; index++) {
            if (activeSlots[index] == 1 && spriteList[index].sequence != -1) {
                int[] bounds;
                // Convert the right/bottom edges to width/height
                (bounds = spriteList[index].fillSpriteBox(false))[2] = bounds[2] - bounds[0];
                bounds[3] -= bounds[1];
                if (rectsOverlap(area, bounds)) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Called once per frame. A break out of the switch still runs the countdown below, which
     * happens only in states 1 and 2, while break update skips it and goes straight to the
     * drawing. The one exception is state 11 with a quit choice, which returns before anything is
     * drawn. While gameOver3 is set, no round logic runs but the scene is still drawn.
     */
    static final void updateRound() {
        update: {
            if (!gameOver3) {
                // A negative state for key 15 pauses the round; the rest of the switch still runs
                // this frame.
                if (keyStates[15] < 0) {
                    updateScreenMode(true);
                }
                switch (crashCount) {
                    case 0:
                        firstRound = true;
                        crashCount = 1;
                        // falls through
                    case 1:
                        {
                            int[] picked = new int[3];
                            int rangeStart = 0;
                            int rangeEnd = 0;
                            // Every round restarts the view at pixel (48, 304) and disables
                            // actors[0], removing its first part from the drawn objects.
                            actors[4].posX = 12288;
                            actors[4].posY = 77824;
                            actors[0].active = false;
                            actors[0].behaviorFlags |= 1;
                            removeNode(actors[0].parts[0]);
                            // Targets left from an earlier round are removed and their slots
                            // cleared before new ones spawn; the array itself is created only
                            // once.
                            if (targetSlots == null) {
                                targetSlots = new int[3];
                            } else {
                                for (int slot = 0; slot < 3; slot++) {
                                    if (targetSlots[slot] != -1) {
                                        removeNode(spriteList[targetSlots[slot]]);
                                        activeSlots[targetSlots[slot]] = 0;
                                        targetSlots[slot] = -1;
                                    }
                                }
                            }
                            if (effectObject != -1) {
                                activeSlots[effectObject] = 0;
                                removeNode(spriteList[effectObject]);
                                effectObject = -1;
                            }
                            if (lastTargets == null) {
                                lastTargets = new int[3];
                                lastTargets[0] = -1;
                                lastTargets[1] = -1;
                                lastTargets[2] = -1;
                            }
                            // In modes up to 111 the catch count is held at 3 here, so roundTier
                            // can never exceed 1 in those modes.
                            if (storyProgress <= 111 && completedStages >= 6) {
                                completedStages = 3;
                            }
                            // roundTier is completedStages / 3 capped at 2; for example 7 catches in a
                            // later mode give tier 2.
                            roundTier = completedStages / 3 < 2 ? completedStages / 3 : 2;
                            int spawnCount;
                            // Tiers 0 and 1 spawn two targets from two separate pick ranges, and
                            // tier 2 spawns one from 151 to 156; all tiers get the same time.
                            switch (roundTier) {
                                case 0:
                                    timeLeft = 20999;
                                    spawnCount = 2;
                                    break;
                                case 1:
                                    timeLeft = 20999;
                                    spawnCount = 2;
                                    break;
                                default:
                                    timeLeft = 20999;
                                    spawnCount = 1;
                                    rangeStart = 151;
                                    rangeEnd = 156;
                                    break;
                            }
                            for (int n = 0; n < spawnCount; n++) {
                                switch (roundTier) {
                                    case 0:
                                        if (n == 0) {
                                            rangeStart = 129;
                                            rangeEnd = 135;
                                            break;
                                        }
                                        rangeStart = 135;
                                        rangeEnd = 141;
                                        break;
                                    case 1:
                                        if (n == 0) {
                                            rangeStart = 141;
                                            rangeEnd = 146;
                                            break;
                                        }
                                        rangeStart = 146;
                                        rangeEnd = 151;
                                        break;
                                    default:
                                        break;
                                }
                                int pick;
                                // Reroll until the pick differs from the previous round's targets
                                while ((pick = randomRange(rangeStart, rangeEnd)) == lastTargets[0] || pick == lastTargets[1] || pick == lastTargets[2]) {}
                                picked[n] = pick;
                                // Each pick selects an x,y pair in Unit.gridOffsets at index
                                // (pick - 100) * 2, offset by 8 pixels and shifted into fixed
                                // point; for example pick 130 reads entries 60 and 61.
                                int index = spawnEffect(2 + frameTable[actionTimer][0], 9, 1, Unit.gridOffsets[(pick - 100 << 1) + 0] + 8 << 8,
                                        Unit.gridOffsets[(pick - 100 << 1) + 1] + 8 << 8, 0, 0, 32, 1);
                                spriteList[index].paletteIndex = frameTable[actionTimer][1];
                                targetSlots[n] = index;
                                // cellUnlocked is indexed from pick 123, so pick 129 reads
                                // cellUnlocked[6]; a found item gives scratchY 9 instead of 6.
                                if (cellUnlocked[pick - 123]) {
                                    spriteList[index].scratchY = 9;
                                } else {
                                    spriteList[index].scratchY = 6;
                                }
                            }
                            System.arraycopy(picked, 0, lastTargets, 0, 3);
                            setScene(22);
                            handleEvent(5, 0);
                            panPosition = 0;
                            // The tier messages 121 and 120 are shown only on the first setup
                            // after state 0, not on later rounds.
                            if (firstRound) {
                                if (roundTier == 1) {
                                    showMessage(0, 121, -1, 1, 2, 1, null, -1);
                                } else if (roundTier == 2) {
                                    showMessage(0, 120, -1, 1, 2, 1, null, -1);
                                }
                                firstRound = false;
                            }
                            phase = 3500;
                            crashCount = 2;
                            break;
                        }
                    case 2:
                        break;
                    case 3:
                        // The timer and targeting freeze while a message is active and none is
                        // pending.
                        if (busyTimer >= 0 && adTimer == -1) {
                            break update;
                        }
                        updateTargeting();
                        timeLeft = (int) (timeLeft - frameDelta);
                        if (timeLeft <= 0) {
                            crashCount = 6;
                        }
                        break update;
                    case 4:
                        {
                            // The view moves 512 units, or 2 pixels, per axis each frame and is
                            // clamped so it never passes the target; from x 48 to x 100 it takes
                            // 26 frames.
                            int currentX = actors[4].posX >> 8;
                            int currentY = actors[4].posY >> 8;
                            // Move the view towards the chosen target
                            if (currentX < cameraTargetX) {
                                actors[4].posX += 512;
                                if (actors[4].posX > cameraTargetX << 8) {
                                    actors[4].posX = cameraTargetX << 8;
                                }
                            } else if (currentX > cameraTargetX) {
                                actors[4].posX -= 512;
                                if (actors[4].posX < cameraTargetX << 8) {
                                    actors[4].posX = cameraTargetX << 8;
                                }
                            }
                            if (currentY < cameraTargetY) {
                                actors[4].posY += 512;
                                if (actors[4].posY > cameraTargetY << 8) {
                                    actors[4].posY = cameraTargetY << 8;
                                }
                            } else if (currentY > cameraTargetY) {
                                actors[4].posY -= 512;
                                if (actors[4].posY < cameraTargetY << 8) {
                                    actors[4].posY = cameraTargetY << 8;
                                }
                            }
                            // Sequence 67 plays while the view pans; when it finishes, the target
                            // switches to sequence 40 and an effect object spawns at its position,
                            // which case 1 removes later.
                            if (spriteList[selectedTarget].sequence == 67) {
                                if (spriteList[selectedTarget].isAtEnd()) {
                                    spriteList[selectedTarget].setSequence(40);
                                    effectObject = spawnEffect(11, 0, 11, actorX[selectedTarget], actorY[selectedTarget], 0, 0, 32, 1);
                                }
                                break update;
                            }
                            // The catch is counted once, when sequence 40 ends, because every branch
                            // below leaves state 4.
                            if (spriteList[selectedTarget].sequence == 40 && spriteList[selectedTarget].isAtEnd()) {
                                completedStages++;
                                // Every third catch ends the tier. After three tiers, if bit 4 of
                                // saveFlags[0] is clear, the round goes through states 7 and 8
                                // to grant reward 3 and set that bit; otherwise it goes straight
                                // to state 13.
                                if (completedStages % 3 == 0) {
                                    setScene(0);
                                    queueSoundPlay(0, 8, 1, 100, 0);
                                    heroTileX = 2;
                                    if (roundTier == 1) {
                                        showMessage(0, 123, -1, 1, -1, 1, null, -1);
                                    } else {
                                        switch (roundTier) {
                                            case 0:
                                                font.setStringArg(getString(148), 0);
                                                break;
                                            default:
                                                font.setStringArg(getString(150), 0);
                                                break;
                                        }
                                        showMessage(0, 118, -1, 1, -1, 1, null, -1);
                                    }
                                    if (completedStages / 3 >= 3 && (saveFlags[0] & 4) == 0) {
                                        crashCount = 7;
                                    } else {
                                        crashCount = 13;
                                    }
                                } else {
                                    // Any other catch shows message 115 and waits in state 5 for
                                    // it to close before the next round is set up.
                                    heroTileX = 2;
                                    showMessage(0, 115, -1, 1, -1, 1, null, -1);
                                    crashCount = 5;
                                }
                            }
                            break update;
                        }
                    case 5:
                        if (busyTimer == -1) {
                            crashCount = 1;
                        }
                        break update;
                    case 6:
                        // Running out of time opens a two-choice dialog whose answer state 11
                        // reads.
                        queueSoundPlay(0, 9, 1, 100, 0);
                        showMessage(1, 116, 14, 2, -1, 1, null, -1);
                        crashCount = 11;
                        break update;
                    case 7:
                        if (busyTimer == -1) {
                            openConfirm(3);
                            crashCount = 8;
                        }
                        break update;
                    case 8:
                        saveFlags[0] |= 4;
                        showDialog(290, 252, 1, null, -1);
                        crashCount = 13;
                        break update;
                    case 10:
                        if (busyTimer == -1) {
                            showMessage(1, 117, 14, 2, -1, 1, null, -1);
                            crashCount = 11;
                        }
                        break update;
                    case 11:
                        // Choice 0 restarts the round in state 1; any other choice leaves for
                        // gameState 30 and returns at once, so this frame draws nothing.
                        if (cursorIndex == 0) {
                            queueSoundPlay(0, 2, 0, 100, 0);
                            crashCount = 1;
                            break update;
                        }
                        cloudIndex = mode2;
                        mode2 = 0;
                        gameState = 30;
                        handleEvent(39, 0);
                        return;
                    case 13:
                        // Leaves only after the tier message has closed, keeping the current
                        // mode2 as the return state.
                        if (busyTimer == -1) {
                            cloudIndex = mode2;
                            mode2 = 0;
                            gameState = 30;
                            handleEvent(39, 0);
                        }
                        break update;
                    default:
                        break update;
                }
                // Countdown before the round starts
                if (busyTimer == -1) {
                    // The countdown waits while a message is shown. From 3500 it shows string 141
                    // until it falls below 2000, then 142 down to 1000, then 143, and at 0 or
                    // below it clears the text and starts play in state 3.
                    if (phase >= 2000) {
                        countdownText = getString(141);
                    } else if (phase > 1000) {
                        countdownText = getString(142);
                    } else if (phase > 0) {
                        countdownText = getString(143);
                    } else {
                        countdownText = null;
                        crashCount = 3;
                    }
                    phase = (int) (phase - frameDelta);
                }
            }
        }
        renderGameScreen();
        drawMenuSceneSprites();
        drawRoundHud();
        drawCameraSprite(1, bonusTimer, flashTicks);
        updateParticles();
        paintDialog();
        updatePauseMenu();
        // A quit from the pause menu restores actionStep rather than resetting mode2 to 0.
        if (depthSort) {
            cloudIndex = mode2;
            mode2 = actionStep;
            gameState = 30;
        }
        updateWavPlayback();
    }

    /**
     * Fills a 16-pixel bar across the 208-pixel width with a 1-pixel line below it; a negative
     * iconFrame draws no icon.
     */
    static final void drawHeaderBar(int fillColor, int lineColor, int iconFrame) {
        screenGraphics.setColor(fillColor);
        screenGraphics.fillRect(0, 0, 208, 16);
        screenGraphics.setColor(lineColor);
        screenGraphics.fillRect(0, 16, 208, 1);
        if (iconFrame >= 0) {
            sprites[65].drawFrame(screenGraphics, iconFrame, 0, 0, 0, 0, 0);
        }
    }

    static final void drawRoundHud() {
        // The clip is reset to the full screen first so the HUD is never cut off by a clip left
        // from earlier drawing.
        screenGraphics.setClip(0, 0, 208, 208);
        screenGraphics.setColor(15771744);
        screenGraphics.fillRect(0, 176, 208, 32);
        drawHeaderBar(15771744, 15400795, 1);
        // Timer blinks once less than six seconds are left
        int timerColor = -1;
        // Under 6000 the timer is shown only while bit 0x80 of timeLeft is set, so it blinks every
        // 128 units; for example 5300 is shown and 5200 is hidden.
        if (timeLeft < 6000) {
            if ((timeLeft & 0x80) != 0) {
                timerColor = 4;
            }
        } else {
            timerColor = 1;
        }
        if (timerColor >= 0) {
            font.currentPalette = timerColor;
            font.drawText(screenGraphics, new StringBuffer().append("").append(timeLeft / 1000).toString(), 20, 3, 20);
        }
        font.currentPalette = 1;
        font.drawText(screenGraphics, getString(148 + roundTier), 104, 3, 17);
        // Shows the catches within the current tier, at most 3; for example 7 catches in tier 2
        // give one icon, drawn 10 pixels apart from x 145.
        int caught = completedStages - roundTier * 3;
        if (completedStages > 9 || caught > 3) {
            caught = 3;
        }
        sprites[2 + frameTable[actionTimer][0]].currentPalette = frameTable[actionTimer][1];
        int iconX = 145;
        int n = 1;
        while (n <= caught) {
            sprites[65].drawFrame(screenGraphics, 3, iconX, 6, 0, 0, 0);
            n++;
            iconX += 10;
        }
        if (countdownText != null) {
            sprites[73].drawText(screenGraphics, countdownText, 104, 104, 3);
        }
        // The overlay frame needs bit 2 of dirtyFlags and is drawn when gameOver3 is clear, or while
        // the quit dialog or the reward states 7 and 8 are active.
        if ((dirtyFlags & 2) != 0 && (!gameOver3 || gameState == 41 || crashCount == 7 || crashCount == 8)) {
            sprites[4].drawFrame(screenGraphics, 15, 104, 104, 0, 0, 0);
        }
    }

    /**
     * Runs only in gameState 41 or 42 and draws the menu on every such frame, whatever the input.
     * A cancel (-1) or confirming row 1 resumes play; confirming row 0 leaves for gameState 30
     * with return state 3.
     */
    static final void updatePauseMenu() {
        if (gameState != 41 && gameState != 42) {
            return;
        }
        dirtyFlags2 &= ~0x10;
        int input;
        if ((input = updateMenuCursor(2)) == -1) {
            queueSoundPlay(0, 2, 0, 100, 0);
            updateScreenMode(false);
        } else if (input == 1) {
            dirtyFlags2 |= 0x10;
            if (lastSubMenu == 0) {
                cloudIndex = 3;
                mode2 = 0;
                gameState = 30;
                handleEvent(39, 0);
            } else if (lastSubMenu == 1) {
                queueSoundPlay(0, 2, 0, 100, 0);
                updateScreenMode(false);
            }
        }
        int rowHeight = GameCanvas.barHeightUnit;
        drawPanel(39, 59, 130, 90, 16777215);
        String message = getString(250);
        font.currentPalette = 3;
        String wrapped = wrapText(message, 110);
        font.drawTextLines(screenGraphics, wrapped, 104, 69, 17);
        // The arrow bobs 0 to 3 pixels, stepping once every two frames through the low three bits
        // of frameTick.
        font.drawText(screenGraphics, ">", 84 + ((frameTick & 7) >> 1), 124 + lastSubMenu * rowHeight, 20);
        font.drawText(screenGraphics, getString(14), 94, 124, 20);
        font.drawText(screenGraphics, getString(15), 94, 124 + rowHeight, 20);
        drawPanel(39, 124 + lastSubMenu * rowHeight - 1, 130, 12);
        font.currentPalette = 1;
        font.drawText(screenGraphics, getString(14 + lastSubMenu), 94, 124 + lastSubMenu * rowHeight, 20);
        drawMessage();
    }

    /**
     * Does one loading step per call, chosen by depth, which the caller advances from 0 to 5.
     * Step 2 loads the character sprite that step 3 wraps, and step 0 loads sprite 69, which step
     * 1 uses.
     */
    static final void initStage() {
        int characterFrame = 2 + frameTable[GameCanvas.actionTimer][0];
        switch (depth) {
            case 0:
                loadScreen(65);
                loadScreen(68);
                loadScreen(69);
                loadScreen(73);
                loadScreen(14);
                break;
            case 1:
                hintSprite = new Actor(sprites[69], 104, 104, null);
                hintSprite.setSequence(0);
                break;
            case 2:
                // The pack is opened only for entry 0, which becomes backSheet, and is closed
                // before the character sprite is loaded.
                openPack("/12");
                byte[] pak = loadEntry(0);
                backSheet = new SpriteSheet();
                backSheet.loadData(pak, 0);
                backSheet.cacheFrames(0, 0, -1, -1);
                backSheet.build();
                closePack();
                loadScreen(characterFrame);
                break;
            case 3:
                carSprite = new Actor(sprites[characterFrame], 104, 124, null);
                carSprite.paletteIndex = frameTable[GameCanvas.actionTimer][1];
                carSprite.setSequence(9);
                break;
            case 4:
                loadStringTable("/23", 2);
                // Reset message and menu state
                busyTimer = -1;
                adTimer = -1;
                ammo = -1;
                anim1 = -1;
                mode2 = -1;
                subGameState = 0;
                gameOver3 = false;
                break;
            case 5:
                // Preload sounds for instant playback
                cacheSound("/27", -1);
                cacheSound("/27", 7);
                cacheSound("/27", 8);
                cacheSound("/27", 9);
                cacheSound("/27", 11);
                cacheSound("/27", 12);
                cacheSound("/27", -1);
                closePack();
                break;
            default:
                break;
        }
    }

    /**
     * Drops the stage's sprites and slot data, uncaches the same sound ids as initStage step 5,
     * releases players 0 and 1, then requests collection and yields the thread.
     */
    static final void releaseResources() {
        carSprite = null;
        levelSlots = null;
        hintSprite = null;
        bannerText = null;
        updateAllPlayers();
        uncacheSound(-1);
        uncacheSound(7);
        uncacheSound(8);
        uncacheSound(9);
        uncacheSound(11);
        uncacheSound(12);
        uncacheSound(-1);
        releasePlayer(0);
        releasePlayer(1);
        System.gc();
        Thread.yield();
    }

    /**
     * Difficulty 0 gives 3 base slots and any other difficulty 5, plus hiScoreTimer - 1. For
     * example difficulty 1 with hiScoreTimer 2 gives 6, while difficulty 2 with hiScoreTimer 2 is
     * set to 7 instead.
     */
    static final void initLevelSlots() {
        // Slot count by difficulty
        int slotCount;
        if (difficulty == 0) {
            slotCount = 3;
        } else if (difficulty == 1) {
            slotCount = 5;
        } else {
            slotCount = 5;
        }

        int extra = slotCount + (hiScoreTimer - 1);
        if (difficulty == 2 && hiScoreTimer == 2) {
            extra = 7;
        }

        levelSlots = new int[extra];

        // Pick a random type for each slot
        for (int i = 0; i < levelSlots.length; i++) {
            // Each slot is a single bit from 1 to 16; a value equal to the one before it is
            // redrawn by stepping i back.
            levelSlots[i] = 1 << randomRange(0, 4);
            // Avoid duplicate consecutive types
            if (i != 0 && levelSlots[i] == levelSlots[i - 1]) i--;
        }

        hiScoreSlot = 1; // reset progress
    }

    /**
     * Draws the header bar without an icon, then the slot row at depths 4 to 8, then either a
     * timer bar at depth 6 or hiScoreTimer - 1 icons, and finally frame 2 of sprites[65] at the
     * screen centre.
     */
    static final void drawProgress() {
        drawHeaderBar(6856440, 1340143, -1);

        // Draw level progress indicators
        if (subGameState >= 4 && subGameState <= 8) {
            font.currentPalette = 1;
            SpriteSheet.setNumberArg(hiScoreTimer, 0);
            font.drawText(screenGraphics, getString(277), 3, 2, 20);

            if (levelSlots != null) {
                int xPos = 55;
                // Circles start at x 55, 10 pixels apart; with hiScoreSlot 3, the first two are
                // green and the rest gray.
                for (int i = 1; i <= levelSlots.length; i++) {
                    if (i < hiScoreSlot) {
                        // Past slot - green
                        screenGraphics.setColor(65280);
                    } else {
                        // Future slot - gray
                        screenGraphics.setColor(5263440);
                    }
                    screenGraphics.fillArc(xPos, 3, 7, 7, 0, 360);
                    screenGraphics.setColor(0);
                    screenGraphics.drawArc(xPos, 3, 7, 7, 0, 360);
                    xPos += 10;
                }
            }
        }

        // Timer bar for level 6
        if (subGameState == 6) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(163, 4, 40, 8);
            int maxBarWidth = 36;
            // elapsedTime is cast before the multiply, and 3000 maps to the full 36 pixels; for
            // example 1500 fills 18.
            int fillWidth = (int) elapsedTime * maxBarWidth / 3000;
            screenGraphics.setColor(65280);
            screenGraphics.fillRect(165, 6, fillWidth, 4);
        } else {
            int hpX = 178;
            // Draws one icon for each value of hiScoreTimer above 1, starting at x 178, so
            // hiScoreTimer 3 gives icons at 178 and 188.
            for (int i = 1; i < hiScoreTimer; i++) {
                sprites[68].drawFrame(screenGraphics, 5, hpX, 2, 0, 0, 0);
                hpX += 10;
            }
        }

        sprites[65].drawFrame(screenGraphics, 2, 104, 104, 0, 0, 0);
    }
}
