/*
 * Runs the game's modal screens and two input-driven actor routines from static state shared by
 * every method. The modal screens are the title menu, the pause and options menus, and three
 * popups: confirm, paged message and item dialog. Anything that draws writes through
 * screenGraphics and font, so those must be set first. Input is read from keyStates, where the
 * code tests a key for negative, zero, one or above one. Each popup saves gameState into lineTop,
 * switches gameState to 34 and sets gameOver3. When it closes it restores that state and runs a
 * script. The pause menu keeps its own saved state in activePlayerSlot.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static final void drawTitleMenu() {
        // The box and text layout depend on introMode. Three lines of text are shown in intro mode
        // and one otherwise. The box height grows with cameraY.
        drawSoftKeys(true, true);
        if (!introMode) {
            drawPanel(38, 125, 132, 57, 17, 5 + (cameraY << 1));
            font.currentPalette = 3;
            font.drawTextRestore(screenGraphics, getString(20), 104, 130, 17);
        } else {
            drawPanel(31, 114, 146, 68, 17, 5 + (cameraY << 1));
            font.currentPalette = 3;
            font.drawTextRestore(screenGraphics, getString(21), 104, 116, 17);
            font.currentPalette = 3;
            font.drawTextRestore(screenGraphics, getString(22), 104, 127, 17);
            font.currentPalette = 3;
            font.drawTextRestore(screenGraphics, getString(23), 104, 138, 17);
        }
        // Draws string 25 and then string 24, spaced by cameraY. For example, cameraY 11 puts them
        // at y 152 and 163. An anchor of 17 is HCENTER|TOP, so both are centred on x 104.
        for (int i = 0; i < 2; i++) {
            font.drawTextRestore(screenGraphics, getString(24 + (1 - i)), 104, 130 + (i + 2) * cameraY, 17);
        }
    }

    // filled rect with border and a marker sprite at its top-left corner
    static final void drawPanel(int i, int i1, int i2, int i3) {
        // The outline comes after the fill. drawRect covers one more pixel in each direction than
        // fillRect, so the border closes around the fill.
        screenGraphics.setColor(6856440);
        screenGraphics.fillRect(i, i1, i2, i3);
        screenGraphics.setColor(1073328);
        screenGraphics.drawRect(i, i1, i2, i3);
        sprites[14].drawFrame(screenGraphics, 0, i, i1, 0, 0, 0);
    }

    // Actor 0 walks toward the current actor; fire or a pending animation interrupts it
    static final void updateEnemyMovement() {
        // The whole routine does nothing while blockInput is set, including the hint countdown.
        if (blockInput) {
            return;
        }
        int i = 0;
        // A held direction is kept pending here. The current actor steps that way when it reaches animId 3,
        // and a fire press cancels it by setting it to -1.
        int i1 = firstItemIndex();
        if (keyStates[5] < 0) {
            // Drops the low 8 bits and then divides by 16 to get a cell. For example, drawnTileX 21248
            // gives 83 and then cell 5. Fire is ignored when both actors share a cell or the
            // current actor is busy.
            int i2 = actors[0].posX >> 8 >> 4;
            int i3 = actors[0].posY >> 8 >> 4;
            int i4 = currentActor.posX >> 8 >> 4;
            int i5 = currentActor.posY >> 8 >> 4;
            if (i2 == i4 && i3 == i5) {
                return;
            }
            if (currentActor.isMoving()) {
                return;
            }
            i = 1;
            i1 = -1;
            currentActor.resetParts();
        } else {
            // With no fire press, actor 0 is sent to the current actor's cell once every 101
            // calls. The counter runs from 100 down, and the call goes out when it passes below 0.
            cycleIndex--;
            if (cycleIndex < 0) {
                cycleIndex = 100;
                int i2 = currentActor.posX >> 8 >> 4;
                int i3 = currentActor.posY >> 8 >> 4;
                actors[0].moveToCell(i2, i3, false);
            }
        }
        if (i1 != -1 && currentActor.animId == 3) {
            currentActor.tryMoveDir(i1, i1, true);
            cycleIndex = 100;
            i = 1;
        }
        // Any activity hides the hint and restarts the 60-frame countdown. Otherwise, once the
        // countdown is below zero, the hint is set to state 12 on every call.
        if (i != 0) {
            if (buttonFire.sequence != -1) {
                buttonFire.sequence = -1;
                hintTimer = 60;
            }
        } else {
            hintTimer--;
            if (hintTimer < 0) {
                buttonFire.setSequence(12);
            }
        }
    }

    static final void resetLevel() {
        if (currentActor != null) {
            currentActor = null;
        }
        // Apart from clearing currentActor, this does the same as resetSession: scene 0, the
        // camera following actor 4, and the fire hint hidden.
        setScene(0);
        setCameraAnchor(actors[4], 0, 0);
        if (buttonFire != null) {
            buttonFire.sequence = -1;
            hintTimer = 60;
        }
    }

    static final void resetSession() {
        setScene(0);
        setCameraAnchor(actors[4], 0, 0);
        if (buttonFire != null) {
            buttonFire.sequence = -1;
            hintTimer = 60;
        }
    }

    static final void initPlayerActor() {
        Unit player = actors[3];
        // alias refers to the same Unit object as player. The code sets bit 0 in its behaviorFlags and
        // sets parts 0 and 1 to animation -1.
        Unit alias = player;
        player.behaviorFlags |= 0x1;
        alias.setPartAnim(0, -1);
        alias.setPartAnim(1, -1);
    }

    // Pause menu
    static final void updateScreenMode(boolean z) {
        // The whole routine is skipped while mode2 is 1 and tutorialStep is 5.
        if (mode2 == 1 && tutorialStep == 5) {
            return;
        }
        // On entry the current state is remembered. States 48 and 51 switch to menu 41 only
        // outside certain sub-states, and otherwise keep the game state. State 39 always goes to
        // 41, and everything else goes to 35. For example, 48 with subGameState 1 stays 48 and takes
        // the resume branch below.
        if (z) {
            activePlayerSlot = gameState;
            if (gameState == 48) {
                if (subGameState != 1 && subGameState != 10 && subGameState != 11 && subGameState != 12) {
                    gameState = 41;
                }
            } else if (gameState == 51) {
                if (phase2 != 1 && phase2 != 16 && phase2 != 17) {
                    gameState = 41;
                }
            } else if (gameState == 39) {
                gameState = 41;
            } else {
                gameState = 35;
            }
        } else {
            // Leaving the menu restores the state remembered on entry.
            gameState = activePlayerSlot;
        }
        // Menu 35 opens with row 0 selected and menu 41 with row 1; both pause sound channel 0.
        if (gameState == 35) {
            selectedRow = 0;
            gameOver3 = true;
            requestSoundStart(0);
        } else if (gameState == 41) {
            selectedRow = 1;
            gameOver3 = true;
            requestSoundStart(0);
        } else {
            dirtyFlags2 |= 16;
            dirtyFlags = Integer.MAX_VALUE;
            // A saved state of 34 means a popup was open, so gameOver3 stays set for it.
            if (activePlayerSlot != 34) {
                gameOver3 = false;
            }
            requestSoundResume(0);
        }
        // The key states are cleared so the press that toggled the menu is not handled again on
        // the next frame.
        clearKeyStates();
    }

    // Options menu input
    static final void handleOptionsInput() {
        if (gameState != 35 && gameState != 36 && gameState != 41 && gameState != 42) {
            return;
        }
        // The main menus have 5 rows and the confirm screens 2. i1 = -2 means no screen change was
        // requested this frame.
        int i = gameState == 35 || gameState == 41 ? 5 : 2;
        int i1 = -2;
        // A nonzero result means the row was picked: a negative result acts as back and a positive
        // one as select. keyStates 3 and 4 adjust row 2 left and right, and key 15 steps it with
        // wrap-around.
        int i2 = updateMenuCursor(i);
        dirtyFlags2 &= -17;
        boolean z = keyStates[3] < 0;
        boolean z2 = keyStates[4] < 0;
        boolean z3 = false;
        boolean z4 = keyStates[15] < 0;
        if ((gameState == 35 || gameState == 41) && (i2 != 0 || z || z2)) {
            clearKeyStates();
            // Back sets the row to 0, and row 0 then resumes the game, so back always leaves the
            // pause menu.
            if (i2 < 0) {
                selectedRow = 0;
            }
            switch (selectedRow) {
                case 0: // Back to game
                    if (i2 != 0) {
                        dirtyFlags2 |= 16;
                        updateScreenMode(false);
                        // The music restarted on resume is track 10 in one specific situation, and
                        // bannerY otherwise.
                        if ((storyProgress == 14 || storyProgress == 97 || storyProgress == 104)
                                && actors[0].animId == 60) {
                            queueSoundPlay(0, 10, 0, 100, 0);
                        } else {
                            queueSoundPlay(0, bannerY, 0, 100, 0);
                        }
                        return;
                    }
                    break;
                case 1: // asks for confirmation
                    if (i2 != 0) {
                        lastSubMenu = 1;
                        if (gameState == 41) {
                            i1 = 42;
                        } else {
                            i1 = 36;
                        }
                    }
                    break;
                case 3:
                    // Sets gameState directly instead of through i1, so the end-of-frame
                    // transition code does not run for this row.
                    gameState = 81;
                    break;
                case 2: // four-step setting
                    int i3 = bossTimer;
                    // Left and right clamp the value to 0..3, while key 15 wraps it. For example,
                    // 3 becomes 0. Volume is applied only when the value actually changed.
                    if (z) {
                        bossTimer = bossTimer == 0 ? 0 : bossTimer - 1;
                    } else if (z2) {
                        bossTimer = bossTimer == 3 ? 3 : bossTimer + 1;
                    }
                    if (z4) {
                        bossTimer = bossTimer == 3 ? 0 : bossTimer + 1;
                    }
                    updateVolumePercent();
                    if (i3 != bossTimer) {
                        applyVolume(volumePercent, false);
                    }
                    break;
                case 4: // asks for confirmation
                    if (i2 != 0) {
                        lastSubMenu = 4;
                        if (gameState == 41) {
                            i1 = 42;
                        } else {
                            i1 = 36;
                        }
                    }
                    break;
            }
        } else if ((gameState == 36 || gameState == 42) && i2 != 0) {
            // Back from a confirm screen returns to its parent: 36 goes to 35 and 42 goes to 41.
            if (i2 < 0) {
                i1 = gameState - 1;
            } else {
                switch (selectedRow) {
                    case 0:
                        if (gameState == 42) {
                            i1 = 41;
                        } else {
                            i1 = 35;
                        }
                        break;
                    case 1:
                        // Confirming from row 1 leads to state 4 and copies mode2 into cloudIndex.
                        // Confirming from row 4 leads to state 63.
                        i1 = lastSubMenu == 1 ? 4 : 63;
                        if (i1 != 63 && i1 == 4) {
                            cloudIndex = mode2;
                        }
                        break;
                }
            }
        }
        // The row pitch is the font bar height plus 2, and the window is centred in the 208-pixel
        // screen. For example, barHeightUnit 10 gives a pitch of 12, a height of 67 and a top of
        // 71, and the first row is drawn at y 75.
        int i4 = barHeightUnit + 2;
        int i5 = i * i4 + 7;
        int i6 = 104 - (i5 >> 1);
        int i8 = i6 + 4;
        int i9 = 0;
        int i10 = 0;
        screenGraphics.setClip(0, 0, 208, 208);
        font.currentPalette = 3;
        if (gameState == 35 || gameState == 41) {
            drawPanel(26, i6, 156, i5, 16777215);
            for (int i11 = 0; i11 < i; i11++) {
                if (i11 == selectedRow) {
                    drawPanel(26, i8 + i11 * i4 - 1, 156, 12);
                    font.currentPalette = 1;
                } else {
                    font.currentPalette = 3;
                }
                String label = null;
                if (i11 == 2) {
                    // Only row 2 has a value label. It is drawn right-aligned at x 162, since
                    // anchor 24 is RIGHT|TOP.
                    label = formatText(7 + bossTimer, bossTimer > 0, bossTimer < 3);
                }
                int i12 = i8 + i11 * i4;
                if (label != null) {
                    font.drawTextRestore(screenGraphics, label, 162, i12, 24);
                }
                // Rows 3 and 4 show strings 4 and 5, so string 3 is skipped in this menu.
                if (i11 >= 3) {
                    font.drawTextRestore(screenGraphics, getString(i11 + 1), 46, i12, 20);
                } else {
                    font.drawTextRestore(screenGraphics, getString(i11), 46, i12, 20);
                }
            }
        } else if (gameState == 36 || gameState == 42) {
            drawPanel(26, 78, 156, 42, 16777215);
            int i13 = 83;
            font.drawTextRestore(screenGraphics, getString(11), 104, 83, 17);
            for (int i14 = 0; i14 < i; i14++) {
                i13 += i4;
                if (i14 == selectedRow) {
                    drawPanel(26, i13 - 1, 156, 12);
                    font.currentPalette = 1;
                } else {
                    font.currentPalette = 3;
                }
                // The confirm rows show string 13 and then string 12.
                font.drawTextRestore(screenGraphics, getString(12 + (1 - i14)), 104, i13, 17);
            }
        }
        drawMessage();
        // The transition is applied after drawing, so this frame still shows the old screen.
        if (i1 != -2) {
            gameState = i1;
            if (i1 == 36 || i1 == 42) {
                selectedRow = 0;
                dirtyFlags = Integer.MAX_VALUE;
                return;
            }
            if (i1 == 35 || i1 == 41) {
                // Returning to the main menu puts the cursor back on the row that opened the
                // confirm screen.
                selectedRow = lastSubMenu;
                return;
            }
            // Every other target ends the modal state.
            gameOver3 = false;
        }
    }

    // Moves a cursor over hit regions; fire plays one of the region's animations
    static final void updateEnemyAi() {
        if (blockInput) {
            return;
        }
        // frameTable[0][0] selects a group of 11 heightMap rows and an origin pair from
        // lineHeights. The origin is subtracted from the cursor before each rectContainsPoint
        // test.
        byte i = frameTable[0][0];
        int i2 = lineHeights[(i << 1) + 0];
        int i3 = lineHeights[(i << 1) + 1];
        int i4 = i * 11;
        boolean z = false;
        int i5 = 0;
        int i6 = 0;
        // While animation 36 plays, input is ignored until actor 2 reaches animId 1. Then actor 0
        // is marked finished and scene 0 is restored.
        if (actors[0].kind == 36) {
            if (actors[2].animId == 1) {
                actors[0].active = true;
                actors[0].cooldown = 10;
                setScene(0);
            }
            return;
        }
        if (keyStates[6] < 0 && actors[2].animId > 5) {
            animStep = -2;
        }
        // While the cursor is parked, holding key 3 returns it to the last region's column and the
        // saved y. A fire press sets state 1 on the cursor. A fire release, or the forced -2 exit,
        // starts animation 36 and hides the cursor and the hint.
        if (animStep != -1) {
            if (keyStates[3] > 1 && animStep != -2) {
                heroTileX = heightMap[i4 + 11 - 1][2] + i2;
                columnOffset = animStep;
                animStep = -1;
                return;
            }
            if (keyStates[5] == 1 && animStep != -2) {
                cursorActor.setSequence(1);
                return;
            }
            if (keyStates[5] < 0 || animStep == -2) {
                actors[0].setKind(36);
                dirtyFlags |= 11;
                cursorActor.sequence = -1;
                buttonFire.sequence = -1;
                animStep = -1;
                actors[4].extraB = 1;
            }
            return;
        }
        // Only the first direction key found in this order moves the cursor in a frame. Straight
        // moves are 12 pixels and diagonal moves are 8 on each axis.
        if (keyStates[1] > 0) {
            i5 = 0;
            i6 = -12;
            z = true;
        } else if (keyStates[2] > 0) {
            i5 = 0;
            i6 = 12;
            z = true;
        } else if (keyStates[3] > 0) {
            i5 = -12;
            i6 = 0;
            z = true;
        } else if (keyStates[4] > 0) {
            i5 = 12;
            i6 = 0;
            z = true;
        } else if (keyStates[7] > 0) {
            i5 = -8;
            i6 = -8;
            z = true;
        } else if (keyStates[8] > 0) {
            i5 = 8;
            i6 = -8;
            z = true;
        } else if (keyStates[9] > 0) {
            i5 = -8;
            i6 = 8;
            z = true;
        } else if (keyStates[10] > 0) {
            i5 = 8;
            i6 = 8;
            z = true;
        } else if (keyStates[5] == 1 || (keyStates[5] > 1 && actors[2].isPartDone(0))) {
            z = true;
            int[] iArr = null;
            // The loop finds the first of the 11 rows whose rectangle contains the cursor. If none
            // does, iArr is left holding row 10, because the loop stops on i8 < 11 before making
            // another assignment.
            for (int i8 = 0; i8 < 11 && !rectContainsPoint(iArr = heightMap[i4 + i8], heroTileX - i2, columnOffset - i3); i8++) {}
            actors[0].adjustStat(5, 300);
            randomRange(400, 400);
            // Entries 4 onward of the row give the animations to pick from, and entry 7 also gives
            // the cursor state.
            int i9 = iArr[4 + randomRange(0, 3)];
            actors[0].setKind(i9);
            cursorActor.setSequence(iArr[7]);
        } else if (keyStates[5] < 0) {
            cursorActor.setSequence(0);
            int i10;
            // On release, an idle animation is chosen from 38, 44, 41 and 51 by the random value.
            if ((i10 = randomRange(0, 4)) == 0) {
                actors[0].setKind(38);
            } else if (i10 == 1) {
                actors[0].setKind(44);
            } else if (i10 == 2) {
                actors[0].setKind(41);
            } else if (i10 == 3) {
                actors[0].setKind(51);
            }
        } else if (keyStates[5] == 0) {
            if (cursorActor.sequence != 0) {
                cursorActor.setSequence(0);
            }
            // Idle animation 38 chains into 51 once actor 2 reaches animId 9.
            if (actors[0].kind == 38 && actors[2].animId == 9) {
                actors[0].setKind(51);
            }
        } else if (keyStates[5] > 1) {
            z = true;
        }
        if (z) {
            if (buttonFire.sequence != -1) {
                buttonFire.sequence = -1;
                hintTimer = 60;
            }
        } else {
            hintTimer--;
            if (hintTimer < 0) {
                buttonFire.setSequence(8);
            }
        }
        if (i5 != 0 || i6 != 0) {
            heroTileX += i5;
            columnOffset += i6;
            // Row 10 of the group bounds the cursor. A move that leaves it to the right parks the
            // cursor at 184, 157 and saves the old y in animStep. Any other exit undoes the move.
            // For example, x 100 moved by -12 to 88 goes back to 100.
            if (!rectContainsPoint(heightMap[i4 + 11 - 1], heroTileX - i2, columnOffset - i3)) {
                if (i5 > 0) {
                    animStep = columnOffset - i6;
                    heroTileX = 184;
                    columnOffset = 157;
                    cursorActor.setSequence(0);
                    int i11;
                    if ((i11 = randomRange(0, 2)) == 0) {
                        actors[0].setKind(38);
                    } else {
                        actors[0].setKind(41);
                    }
                    return;
                }
                int i12 = i5 * -1;
                int i13 = i6 * -1;
                heroTileX += i12;
                columnOffset += i13;
            }
        }
    }

    // Inserts line breaks at spaces so each line stays below the given width
    static final String wrapText(String str, int i) {
        // i2 is the start of the current line and i3 the exclusive end being measured. i4 is
        // nonzero once a space has been seen inside the line.
        int i2 = 0;
        int i3 = 1;
        int i4 = 0;
        String str2 = "";
        do {
            // A '^' is never left as the last measured character; the character after it is taken
            // in the same step.
            if (str.charAt(i3 - 1) == '^') {
                i3++;
            }
            font.layoutText(str.substring(i2, i3));
            if (SpriteSheet.textWidth >= i) {
                // When the line is too wide and holds a space, the break falls back to the last
                // space. For example, if "one two th" reaches the limit, the code emits "one two"
                // and continues at "three".
                if (i4 > 0) {
                    if (str.charAt(i3) == ' ') {
                        i3--;
                    }
                    while (i3 >= 0 && str.charAt(i3) != ' ') {
                        i3--;
                    }
                } else {
                    // With no space in the line, the break moves forward to the next space. If
                    // there is none, the rest is returned unbroken even though it is wider than
                    // the limit.
                    while (i3 < str.length() && str.charAt(i3) != ' ') {
                        i3++;
                    }
                    if (i3 == str.length()) {
                        return str2 + str.substring(i2, i3);
                    }
                }
                str2 = str2 + str.substring(i2, i3) + "\n";
                // The next line starts just after the space, so the space itself is dropped.
                i3 = (i2 = i3 + 1) + 1;
                i4 = 0;
            } else if (i3 < str.length()) {
                if (str.charAt(i3) == ' ') {
                    i4 = i3 - i2;
                }
                i3++;
            }
        } while (i3 < str.length());
        return str2 + str.substring(i2, i3);
    }

    static final int countLines(String str) {
        // Counts the '\n' characters plus one, so an empty string counts as 1.
        int i = 1;
        for (int i2 = 0; i2 < str.length(); i2++) {
            if (str.charAt(i2) == '\n') {
                i++;
            }
        }
        return i;
    }

    static final void startLevel(int i, int i2) {
        // Queues a message: i is the first string index and i2 the number of pages.
        // beginMessageDisplay shows it later.
        anim2 = i;
        comboCount = i2;
        actors[24].setPartAnim(0, 1);
        setCameraTarget(2, actors[24], 0, 0, 0);
        busy = true;
        // Actor 4 is placed on actor 24's position.
        actors[4].posX = actors[24].posX;
        actors[4].posY = actors[24].posY;
    }

    static final void openConfirm(int i) {
        // The popup is created on first use and dropped again by updateConfirmPopup, so each call
        // after a close builds a new one.
        if (confirmPopup == null) {
            actors[33].setPartAnim(0, -1);
            actors[33].behaviorFlags |= 1;
            confirmPopup = new Actor(sprites[51], 104, 96, null);
            confirmPopup.sequence = -1;
        }
        confirmPopup.setSequence(2);
        confirmPopup.loops = false;
        confirmPopup.flags |= 64;
        // lineTop is overwritten every time. Unlike beginMessageDisplay, this does not check
        // whether a popup is already open.
        lineTop = gameState;
        gameState = 34;
        gameOver3 = true;
    }

    static final boolean updateConfirmPopup() {
        // Returns false while pause menu 35 or 36 is up, so the menu is handled instead. true
        // means the popup used this frame.
        if (gameState == 35 || gameState == 36) {
            return false;
        } else if (confirmPopup == null || confirmPopup.sequence == -1) {
            return false;
        } else {
            confirmPopup.paint(screenGraphics);
            confirmPopup.advance();
            // The popup closes on the first update where it reports finished. It then restores the
            // saved state, runs script 32 and releases its object.
            if (confirmPopup.finished) {
                if (storyProgress != 112 && storyProgress != 113) {
                    queueSoundPlay(0, 12, 1, 100, 0);
                }
                confirmPopup.sequence = -1;
                gameState = lineTop;
                gameOver3 = false;
                handleEvent(32, 0);
                confirmPopup = null;
                System.gc();
                Thread.yield();
            }
            return true;
        }
    }

    static final void beginMessageDisplay() {
        // Does nothing unless startLevel queued a message, and clears the queue by resetting anim2
        // to -1.
        if (anim2 == -1) {
            return;
        }
        cursorMarker = new Actor(backdropStage, 104, 96, null);
        cursorMarker.sequence = -1;
        itemName = getString(anim2);
        itemName = wrapText(itemName, 110);
        dragStart = anim2;
        busyTimer2 = comboCount;
        anim2 = -1;
        cursorMarker.setSequence(1);
        cursorMarker.loops = false;
        cursorMarker.flags |= 64;
        actors[24].setPartAnim(0, -1);
        clearCameraTarget();
        // When a popup state, 34 or 40, is already active, the saved state is kept rather than
        // replaced by it.
        if (gameState != 34 && gameState != 40) {
            lineTop = gameState;
        }
        gameState = 34;
        gameOver3 = true;
    }

    static final boolean updateMessagePopup() {
        if (gameState == 35 || gameState == 36) {
            return false;
        } else if (cursorMarker == null || cursorMarker.sequence == -1) {
            return false;
        } else {
            cursorMarker.paint(screenGraphics);
            cursorMarker.advance();
            dirtyFlags |= 8;
            if (cursorMarker.finished) {
                font.currentPalette = 3;
                // The text appears only once the popup is opened. The anchor of 3 is
                // HCENTER|VCENTER, which centres it at 104, 96.
                font.drawText(screenGraphics, itemName, 104, 96, 3);
                if (keyStates[5] < 0) {
                    // The fire release is consumed so other handlers do not see it. Each release
                    // shows the next page. For example, startLevel(50, 3) shows strings 50, 51 and
                    // 52, and the popup closes on the third release.
                    keyStates[5] = 0;
                    busyTimer2--;
                    if (busyTimer2 == 0) {
                        cursorMarker.sequence = -1;
                        anim1 = -1;
                        dialogLocked = false;
                        if (paused) {
                            enterMenu();
                            paused = false;
                        }
                        // A pending dirty flag bumps storyProgress and moves any positive bulletCount
                        // into cameraMode before the saved state is restored.
                        if (dirty) {
                            if (bulletCount > 0) {
                                cameraMode = bulletCount;
                                bulletCount = 0;
                            }
                            storyProgress++;
                            dirty = false;
                        }
                        gameState = lineTop;
                        gameOver3 = false;
                        handleEvent(10, 0);
                        // The garbage-collection pass is skipped when storyProgress is 29.
                        if (storyProgress != 29) {
                            System.gc();
                            Thread.yield();
                        }
                    } else {
                        dragStart++;
                        itemName = getString(dragStart);
                        itemName = wrapText(itemName, 110);
                    }
                }
            }
            return true;
        }
    }

    /**
     * i is the title string index, i2 the first page and i3 the page count. The first page wraps
     * at 74 pixels, while later pages in updateItemPopup wrap at 120.
     */
    static final void showDialog(int i, int i2, int i3, SpriteSheet sprite, int i4) {
        dragY = i;
        dragStart = i2;
        busyTimer2 = i3;
        frameSprite = sprite;
        adTimer = i4;
        itemName = getString(dragStart);
        itemName = wrapText(itemName, 74);
        activeEffect.setSequence(0);
        activeEffect.loops = false;
        activeEffect.flags |= 64;
        armorPoints = -1;
        // lineTop is always overwritten here.
        lineTop = gameState;
        if (storyProgress != 112 && storyProgress != 113) {
            queueSoundPlay(0, 12, 1, 100, 0);
        }
        gameState = 34;
        gameOver3 = true;
    }

    static final boolean updateItemPopup() {
        if (gameState == 35 || gameState == 36) {
            return false;
        } else if (activeEffect == null || activeEffect.sequence == -1) {
            return false;
        } else {
            activeEffect.paint(screenGraphics);
            activeEffect.advance();
            font.currentPalette = 3;
            // The title is drawn on 3 of every 6 frames, so it blinks.
            if (frameTick % 6 > 2) {
                font.drawTextRestore(screenGraphics, getString(dragY), 104, 39, 3);
            }
            font.drawTextRestore(screenGraphics, itemName, 47, 59, 20);
            // Pages advance only after the popup reports finished. A fire release that arrives
            // earlier is left in keyStates.
            if (activeEffect.finished && keyStates[5] < 0) {
                keyStates[5] = 0;
                busyTimer2--;
                if (busyTimer2 == 0) {
                    armorPoints = -1;
                    anim1 = -1;
                    dialogLocked = false;
                    activeEffect.sequence = -1;
                    if (paused) {
                        enterMenu();
                        paused = false;
                    }
                    if (dirty) {
                        if (bulletCount > 0) {
                            cameraMode = bulletCount;
                            bulletCount = 0;
                        }
                        storyProgress++;
                        dirty = false;
                    }
                    // loopFlag copies storyProgress into savedProgress after any increment from the dirty
                    // step above.
                    if (loopFlag) {
                        savedProgress = storyProgress;
                        loopFlag = false;
                    }
                    gameState = lineTop;
                    gameOver3 = false;
                    handleEvent(33, 0);
                    System.gc();
                    Thread.yield();
                } else {
                    dragStart++;
                    itemName = getString(dragStart);
                    itemName = wrapText(itemName, 120);
                }
                // The sound is queued on every accepted press, including the one that closes the
                // dialog.
                queueSoundPlay(0, bannerY, 0, 100, 0);
            }
            return true;
        }
    }
}
