/*
 * Decides each update which object the player figure (actors[4]) can use, shows that choice, and
 * carries it out when the action key is pressed. updateInteraction tries fixed actors and map
 * zones in priority order through isTouching and isInZone, then falls back to the 25 map slots
 * through findNearestSlot. It leaves the result in lastTask, keyHeld and actors[4].extraB, and a chosen
 * action may build the radial menu in sizeTable or hand the camera to an actor through releaseObject.
 * Static state is shared throughout, so updateInteraction expects actors, spriteList, the slot
 * arrays, keyStates and sinTable to be filled before it runs. The drawing helpers share one
 * Actor, buttonFire, and one Graphics, screenGraphics.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// This file holds one section of a long canvas-based game class. The section covers interaction
// selection for the player cursor, the radial action menu, and some sprite and frame drawing helpers.
// Members used here that are declared elsewhere in the class:
//   static final boolean updateCamera(boolean force)
//   static final void initPlayerActor()
//   static final void resetSession()
//   static final void handleEvent(int trigger, int param)
//   static final void startAnimation(int a, int b, int c)
//   static final void setScene(int scene)
//   static final void resetMenu2()
//   static final void updateAllPlayers()
//   static final void beginMessageDisplay()
//   static final void openConfirm(int index)
//   static final void setCameraAnchor(Unit target, int x, int y)
//   static final void markOccupied(Actor panel, int x, int y, int flag)
//   static final boolean panelsOverlap(Actor a, Actor b, boolean strict)
//   static final void removeNode(Actor panel)
//   static final void setCellState(int x, int y, int state)
//   static final int getCellValue(int x, int y)
//   static final void spawnEffect(int a, int b, int c, int d, int e, int f, int g, int h, int i)
//   static final void showMessage(...)
public final class GameCanvas extends Canvas implements Runnable {
    static final void updateInteraction() {
        // The early returns below leave lastTask, keyHeld and extraB as they were in the
        // previous frame.
        menuOpen = false;
        if (actors[4].parts[0].sequence == -1) {
            return;
        }
        if (hero != null) {
            return;
        }
        if (!updateCamera(false)) {
            return;
        }
        int choice = -1;
        // Kept so the end of the method can tell whether the task changed and mark it in
        // dirtyFlags.
        int previousTask = lastTask;
        lastTask = -1;
        // Removes the highlight from the previous frame; a branch below sets it again if the same
        // actor is still selected.
        if (actors[keyHeld] != null) {
            actors[keyHeld].setPartAnim(2, -1);
        }
        // Branch order sets priority: the first matching test wins and later tests are skipped.
        // Some branches match and still leave choice at -1 (for example actors[49] when not
        // visible), which also stops the slot fallback below from running.
        if (isTouching(actors[3], 0)) {
            lastTask = 77;
            choice = 2;
        } else if (storyProgress >= 16 && isTouching(actors[0], 0)) {
            lastTask = 10000;
            if (currentActor != null) {
                int type;
                // Picks the menu variant from currentActor: type 3 with animId 9 reuses choice 2, type
                // 4 aimed at actors[0] gives 4, and anything else, including no item, gives 7.
                if ((type = currentActor.unitType) == 3 && currentActor.animId == 9) {
                    choice = 2;
                } else if (type == 4 && bonusActor == actors[0]) {
                    choice = 4;
                } else {
                    choice = 7;
                }
            } else {
                choice = 7;
            }
        } else if (isTouching(actors[31], 0) && actors[31].parts[0].sequence == 1) {
            lastTask = 51;
            choice = 28;
        } else if (isTouching(actors[14], 0) && actors[14].parts[0].sequence == 1) {
            lastTask = 51;
            choice = 25;
        } else if (isTouching(actors[17], 0) && actors[17].parts[0].sequence == 1) {
            lastTask = 51;
            choice = 34;
        } else if (isTouching(actors[16], 0) && actors[16].parts[0].sequence == 1) {
            lastTask = 51;
            choice = 35;
        } else if (storyProgress >= 67 && isInZone(213)) {
            actors[22].setPartAnim(2, 1);
            keyHeld = 22;
            if (actors[22].parts[1].sequence == 3) {
                lastTask = 49;
            } else {
                lastTask = 50;
            }
            choice = 10;
        } else if (storyProgress >= 3 && isTouching(actors[6], 0) && actors[6].parts[0].sequence != 5 && actors[6].parts[0].sequence != 6) {
            actors[6].setPartAnim(2, 3);
            keyHeld = 6;
            lastTask = 38;
            choice = 0;
        } else if (storyProgress >= 8 && isTouching(actors[7], 0) && actors[7].parts[0].sequence != 5 && actors[7].parts[0].sequence != 6) {
            actors[7].setPartAnim(2, 3);
            keyHeld = 7;
            lastTask = 36;
            choice = 1;
        } else if (isTouching(actors[43], 0)) {
            lastTask = 80;
            choice = 29;
        } else if (isTouching(actors[49], 0)) {
            if (actors[49].visible) {
                lastTask = 98;
                choice = 30;
            }
        } else if (isTouching(actors[47], 0)) {
            // Returns before the dirty-flag check at the end, so lastTask stays -1 for this frame
            // whatever it was before.
            if (actors[0].animId == 88 || actors[0].animId == 87 || actors[47].parts[0].sequence != 0) {
                return;
            }
            actors[47].setPartAnim(2, 3);
            lastTask = 96;
            keyHeld = 47;
            choice = 27;
        } else if (isTouching(actors[8], 0)) {
            actors[8].setPartAnim(2, 2);
            keyHeld = 8;
            lastTask = 47;
            choice = 12;
        } else if (isTouching(actors[10], 1) && actors[10].parts[1].sequence != 1) {
            lastTask = 52;
            choice = 21;
        } else if (isTouching(actors[19], 0)) {
            actors[19].setPartAnim(2, 1);
            keyHeld = 19;
            lastTask = 47;
            choice = 15;
        } else if (storyProgress > 25 && isInZone(212)) {
            if (actors[9].parts[0].sequence == 0) {
                actors[9].setPartAnim(2, 1);
                keyHeld = 9;
                lastTask = 48;
                choice = 14;
            }
        } else if (isTouching(actors[24], 0)) {
            lastTask = 61;
            if (anim1 < 0 && !busy) {
                choice = 17;
            }
        } else if (isTouching(actors[33], 0)) {
            lastTask = 62;
            choice = 19;
        } else if (storyProgress >= 88 && isTouching(actors[13], 0) && storyProgress != 89 && actors[0].actionState != 64 && actors[0].actionState != 68 && actors[0].actionState != 69
                && actors[0].actionState != 70) {
            actors[13].setPartAnim(2, 4);
            keyHeld = 13;
            if (actors[13].parts[0].sequence == 0) {
                lastTask = 59;
                choice = 16;
            } else if (storyProgress > 87) {
                lastTask = 60;
                choice = 16;
            }
        } else if (mode2 == 2 && isInZone(207)) {
            lastTask = 35;
            choice = 24;
        } else if (mode2 == 0 && storyProgress >= 33 && (storyProgress < 49 || storyProgress > 51) && isInZone(208)) {
            if (actors[5].parts[1].sequence == 2) {
                lastTask = 60;
                choice = 32;
            }
        } else if (mode2 == 0 && storyProgress >= 33 && isInZone(209)) {
            if (actors[5].parts[1].sequence == 0) {
                lastTask = 59;
                choice = 31;
            } else {
                lastTask = 34;
                choice = 33;
            }
        } else if (mode2 == 0 && storyProgress >= 44 && isInZone(202)) {
            choice = 20;
            lastTask = 65;
        } else if (mode2 == 0 && storyProgress >= 61 && isInZone(206)) {
            choice = 22;
            lastTask = 63;
        }
        // The cell under the player is read before the key check because the fallback at the end
        // of the dispatch needs an empty cell (-1).
        int slot = -1;
        int cell = getCellValue(actors[4].posX, actors[4].posY);
        // The slot fallback runs only when no fixed actor or zone was chosen.
        if (choice == -1 && (slot = findNearestSlot()) >= 0) {
            if (activeSlots[slot] == 10) {
                byte level;
                if ((level = cellLevels[actorIndex[slot]]) >= 2) {
                    // Each switch has three task ids starting at 107. For example, actorIndex 1 at
                    // level 3 gives 107 + 3 + 1 = 111. Levels below 2 leave lastTask at -1.
                    lastTask = 107 + actorIndex[slot] * 3 + (level - 2);
                }
            } else if (activeSlots[slot] == 8) {
                if (spriteList[slot].sequence == 0 && (actors[43].behaviorFlags & 1) != 0) {
                    lastTask = 59;
                } else if (spriteList[slot].sequence == 1) {
                    lastTask = 60;
                } else {
                    lastTask = -1;
                }
            } else if (activeSlots[slot] == 12) {
                if (spriteList[slot].sequence == 0) {
                    lastTask = 59;
                } else {
                    lastTask = 60;
                }
            } else if (activeSlots[slot] == 15) {
                lastTask = 51;
            }
        }
        Unit exitActor;
        // A second key (entry 6), pressed on the choice-2 target while that target is not hidden
        // (flag bit 0 clear), resets the player and the session.
        if (keyStates[6] < 0 && (actors[4].animId == 3 || actors[4].animId == 5) && (exitActor = actors[3]) != null && choice == 2
                && (exitActor.behaviorFlags & 1) == 0) {
            initPlayerActor();
            resetSession();
        }
        // Actions run only while the player's animId is 3 or 5. Otherwise the final else below
        // just sets extraB.
        if (keyStates[5] < 0 && (actors[4].animId == 3 || actors[4].animId == 5)) {
            keyStates[5] = 0;
            frameLimit = 0;
            if (choice == 28) {
                actors[31].setPartAnim(0, 0);
                actors[31].parts[0].scratchY = 9;
                handleEvent(50, 0);
            } else if (choice == 25) {
                actors[14].setPartAnim(0, 0);
            } else if (choice == 34) {
                actors[17].parts[0].scratchY = 9;
                actors[17].setPartAnim(0, 0);
            } else if (choice == 35) {
                actors[16].parts[0].scratchY = 9;
                actors[16].setPartAnim(0, 0);
            } else if (choice == 29) {
                Unit helper = actors[43];
                // Toggles the helper: if its part 0 sequence is 0 it appears at the player's position
                // and takes the camera, otherwise it is hidden by setting flag bit 0.
                if (helper.parts[0].sequence == 0) {
                    helper.posX = actors[4].posX;
                    helper.posY = actors[4].posY;
                    helper.behaviorFlags &= -2;
                    helper.parts[0].loops = false;
                    helper.setPartAnim(0, 1);
                    helper.setPartAnim(1, -1);
                    releaseObject(43);
                    actors[4].parts[0].loops = false;
                    actors[4].setPartAnim(0, 26);
                } else {
                    helper.behaviorFlags |= 1;
                    helper.setPartAnim(0, -1);
                }
                handleEvent(57, 0);
                // Bits in saveFlags[1] record that helper 43 (bit 1) or helper 49 (bit 2) has been
                // used.
                saveFlags[1] |= 1;
            } else if (choice == 30) {
                Unit helper2 = actors[49];
                helper2.posX = actors[4].posX;
                helper2.posY = actors[4].posY;
                helper2.behaviorFlags &= -2;
                helper2.setPartAnim(0, 0);
                helper2.visible = false;
                releaseObject(49);
                handleEvent(57, 0);
                saveFlags[1] |= 2;
            } else if (choice == 27) {
                if (actors[0].animId == 88 || actors[0].animId == 87) {
                    return;
                }
                releaseObject(47);
            } else if (choice == 10) {
                if (actors[22].parts[1].sequence == 3) {
                    actors[22].setPartAnim(1, 2);
                    handleEvent(40, 0);
                } else {
                    actors[22].setPartAnim(1, 3);
                }
            } else if (choice == 2) {
                handleEvent(57, 0);
                startLevel();
            } else if (choice == 24) {
                actionStep = 0;
                hasExit = true;
            } else if (choice == 31) {
                handleEvent(22, 0);
                actors[5].setPartAnim(1, 2);
                actors[5].setPartAnim(4, 3);
                extraFlags[5] = 0;
            } else if (choice == 32) {
                // If actor 0 or 1 has actionState 170, the action is refused and the method returns,
                // which also skips the dirty-flag check. A message shows only when that actor is
                // hidden.
                for (int index = 0; index <= 1; index++) {
                    Unit actor;
                    if ((actor = actors[index]) != null && actor.actionState == 170) {
                        if ((actor.behaviorFlags & 1) != 0) {
                            showMessage(0, 239, -1, 1, -1, 1, null, -1);
                        }
                        return;
                    }
                }
                handleEvent(23, 0);
                actors[5].setPartAnim(1, 0);
                actors[5].setPartAnim(4, 1);
                extraFlags[5] = -1;
            } else if (choice == 33) {
                updateAllPlayers();
                actionStep = 2;
                hasExit = true;
            } else if (choice == 16) {
                if (actors[13].parts[0].sequence == 0) {
                    handleEvent(55, 0);
                    actors[13].setPartAnim(0, 1);
                    actors[13].setPartAnim(1, 3);
                    extraFlags[0] = 0;
                } else if (storyProgress != 89 && actors[0].actionState != 63 && actors[0].actionState != 68 && actors[0].actionState != 69 && actors[0].actionState != 70) {
                    actors[13].setPartAnim(0, 0);
                    actors[13].setPartAnim(1, 2);
                    extraFlags[0] = -1;
                }
            } else if (choice == 17) {
                beginMessageDisplay();
            } else if (choice == 19) {
                openConfirm(1);
            } else if (choice == 14) {
                actors[9].setPartAnim(0, -1);
                extraFlags[2] = -1;
                // Unit.trackedIdSlot names a map slot waiting to be cleared; it is emptied, its
                // node removed, and the marker set back to -1.
                if (Unit.trackedIdSlot >= 0) {
                    activeSlots[Unit.trackedIdSlot] = 0;
                    removeNode(spriteList[Unit.trackedIdSlot]);
                    Unit.trackedIdSlot = -1;
                }
            } else if (choice == 21) {
                actors[10].setPartAnim(1, 1);
                handleEvent(37, 0);
            } else if (choice == 12) {
                if (actors[0].actionState != 42) {
                    releaseObject(8);
                }
            } else if (choice == 15) {
                if (!panelsOverlap(actors[0].parts[0], actors[19].parts[0], false)) {
                    releaseObject(19);
                }
            } else if (choice == 22) {
                actionTimer = 0;
                actionStep = 3;
                hasExit = true;
            } else if (choice == 20) {
                gameOver3 = true;
                resetMenu2();
                setScene(-1);
            } else if (choice >= 0) {
                // Build the radial action menu for the chosen actor
                int hasExtra = 0;
                int baseIcon;
                if (choice == 1) {
                    // Reaching storyProgress exactly 8 refills ammoC to 5 when this menu opens.
                    if (storyProgress == 8) {
                        ammoC = 5;
                    }
                    if (storyProgress >= 6) {
                        hasExtra = 1;
                    }
                    focusSprite = actors[7];
                    slotCount = 3;
                    baseIcon = 29;
                    if (storyProgress >= 10) {
                        flags[7] |= 1;
                    } else {
                        flags[7] &= -2;
                    }
                    if (ammoC > 0) {
                        flags[7] |= 2;
                    } else {
                        flags[7] &= -3;
                    }
                    if (ammoD > 0) {
                        flags[7] |= 4;
                    } else {
                        flags[7] &= -5;
                    }
                } else if (choice == 0) {
                    if (storyProgress >= 5) {
                        hasExtra = 1;
                    }
                    focusSprite = actors[6];
                    slotCount = 3;
                    baseIcon = 20;
                    if (storyProgress >= 6) {
                        flags[7] |= 2;
                    }
                    if (ammoA > 0) {
                        flags[6] |= 2;
                    } else {
                        flags[6] &= -3;
                    }
                    if (ammoB > 0) {
                        flags[6] |= 4;
                    } else {
                        flags[6] &= -5;
                    }
                } else {
                    handleEvent(11, 0);
                    focusSprite = actors[0];
                    slotCount = 2;
                    baseIcon = 18;
                }
                // One more slot for the extra entry (icon 27) when enabled, and one more after
                // that for the closing entry (icon 28), which is always last.
                if (hasExtra != 0) {
                    slotCount++;
                }
                autoFire = true;
                highlightSlot = 0;
                slotCount++;
                // Spreads the entries evenly over the 256-step circle. For example, choice 1 with
                // the extra entry gives slotCount 5 and angleStep 51, so entries sit at angles 64,
                // 13, -38, -89 and -140, masked to 0..255 on lookup.
                int angleStep = 256 / slotCount;
                int angle = 64;
                int offset = 0;
                int entry = 0;
                // bit is the flag bit under test, and entry is the position in the menu. They
                // drift apart when a disabled bit is skipped by continue, which leaves no gap and
                // uses no angle.
                for (int bit = 0; bit < 7; bit++) {
                    if (entry == slotCount - 1) {
                        sizeTable[offset + 2] = 28;
                        sizeTable[offset + 3] = 0;
                    } else if (entry == slotCount - 2 && hasExtra != 0) {
                        sizeTable[offset + 2] = 27;
                        sizeTable[offset + 3] = 0;
                    } else {
                        int iconShift = 0;
                        // A clear bit gives a disabled icon (base + bit + 3, marked 1) for menus 0
                        // and 1, but only for bits 0 to 2; at bit 3 or higher the loop stops.
                        // Other menus leave such bits out entirely.
                        if ((flags[focusSprite.unitType] & (1 << bit)) == 0) {
                            if (choice == 1) {
                                if (bit >= 3) {
                                    break;
                                }
                                iconShift = 3;
                            } else if (choice != 0) {
                                continue;
                            } else if (bit >= 3) {
                                break;
                            } else {
                                iconShift = 3;
                            }
                            sizeTable[offset + 3] = 1;
                        } else {
                            sizeTable[offset + 3] = 0;
                        }
                        sizeTable[offset + 2] = baseIcon + bit + iconShift;
                    }
                    // Restore the previous choice, or move the selection past disabled entries
                    findSelection: {
                        // If the bit matches the last choice, that entry becomes selected.
                        // Otherwise highlightSlot moves forward past entries marked disabled and
                        // wraps to 0 if it reaches slotCount without finding one.
                        if (selectedIndex != bit) {
                            do {
                                if (sizeTable[highlightSlot * 4 + 3] != 1) {
                                    break findSelection;
                                }
                            } while (++highlightSlot < slotCount);
                            highlightSlot = 0;
                        } else {
                            highlightSlot = entry;
                        }
                    }
                    // The second lookup is shifted a quarter turn, so it gives the cosine: x =
                    // sin*30 and y = -cos*30. At angle 64 the first entry sits where the sine
                    // peaks and the cosine is zero.
                    sizeTable[offset] = sinTable[angle & 255] * 30;
                    sizeTable[offset + 1] = -(sinTable[(64 - angle) & 255] * 30);
                    angle -= angleStep;
                    offset += 4;
                    entry++;
                }
                actors[4].extraB = 3;
                // The camera moves to the menu's actor before the scene changes to 19, the menu
                // scene.
                setCameraAnchor(focusSprite, 0, 0);
                handleEvent(12, choice);
                setScene(19);
            } else if (slot != -1 && activeSlots[slot] == 12) {
                Unit marker = actors[49];
                if (spriteList[slot].sequence == 0) {
                    spriteList[slot].sequence = 1;
                    if (actors[49].visible) {
                        marker.posX = actorX[slot];
                        marker.posY = actorY[slot];
                        marker.behaviorFlags &= -2;
                        marker.setPartAnim(0, 0);
                    }
                } else {
                    spriteList[slot].sequence = 0;
                    if (actors[49].visible) {
                        marker.behaviorFlags |= 1;
                        marker.setPartAnim(0, -1);
                    }
                }
            } else if (slot != -1 && activeSlots[slot] == 8) {
                Unit lever = actors[43];
                // The lever actor is placed only while it is hidden (flag bit 0 set). Otherwise
                // the pair is reset, and a lever that is visible with state 0 is hidden again.
                if (spriteList[slot].sequence == 0 && (lever.behaviorFlags & 1) != 0) {
                    spriteList[slot].setSequence(1);
                    spriteList[slot + 1].setSequence(2);
                    spriteList[slot + 1].setToLastFrame();
                    markOccupied(spriteList[slot + 1], actorX[slot + 1], actorY[slot + 1], 0);
                    lever.posX = actorX[slot];
                    lever.posY = actorY[slot];
                    lever.behaviorFlags &= -2;
                    lever.parts[0].scratchY = 0;
                    lever.setPartAnim(0, 0);
                } else {
                    spriteList[slot].setSequence(0);
                    spriteList[slot + 1].setSequence(-1);
                    if ((lever.behaviorFlags & 1) == 0 && lever.parts[0].sequence == 0) {
                        lever.behaviorFlags |= 1;
                        lever.setPartAnim(0, -1);
                    }
                }
            } else if (slot != -1 && (activeSlots[slot] == 2 || activeSlots[slot] == 15)) {
                spawnEffect(78, 4, 7, actorX[slot], actorY[slot], 0, 0, 32, 1);
                activeSlots[slot] = 0;
                removeNode(spriteList[slot]);
            } else if (leftSprite2 == null && cell == -1 && storyProgress >= 20) {
                actors[4].extraB = 2;
                startAnimation(5, -1, -1);
                setIdleAction(actors[0], 65);
            }
        } else if (choice == -1 && slot == -1) {
            actors[4].extraB = 1;
        } else {
            actors[4].extraB = 3;
        }
        if (lastTask != previousTask) {
            dirtyFlags |= 8;
        }
    }

    /**
     * Hidden actors (flag bit 0 set) and parts with sequence -1 never count. Otherwise the given
     * panel is tested against the player's panel 0 with the strict overlap test.
     */
    static final boolean isTouching(Unit actor, int panel) {
        if (actor != null && actor.parts[panel].sequence != -1 && (actor.behaviorFlags & 1) == 0) {
            return panelsOverlap(actor.parts[panel], actors[4].parts[0], true);
        }
        return false;
    }

    // Returns the touched slot with the highest value, or -1
    static final int findNearestSlot() {
        Actor playerPanel = actors[4].parts[0];
        int best = -1;
        int bestValue = -1;
        // Kind 8 needs storyProgress of at least 56 and kind 12 at least 101; kinds 1 to 5, 10 and 15
        // always qualify, and all other kinds never do. Because the comparison is >=, a tie goes
        // to the later slot.
        for (int slot = 0; slot < 25; slot++) {
            int kind;
            if ((kind = activeSlots[slot]) != 0 && (kind == 8 ? storyProgress >= 56
                    : kind == 12 ? storyProgress >= 101 : kind == 2 || kind == 3 || kind == 4 || kind == 5 || kind == 1 || kind == 10 || kind == 15)
                    && spriteList[slot].sequence != -1 && panelsOverlap(spriteList[slot], playerPanel, true) && spriteList[slot].scratchY >= bestValue) {
                bestValue = spriteList[slot].scratchY;
                best = slot;
            }
        }
        return best;
    }

    /**
     * Hands the camera to actors[index] for 60 frames and snaps the player to that actor's
     * position. Actors 6, 7 and 49 get animId 12 and clear the player's slot 0; the others set it
     * to 0 instead, and actor 0 also clears its map cell.
     */
    static final void releaseObject(int index) {
        hintTimer = 60;
        cursorSprite2 = actors[index];
        markOccupied(cursorSprite2.parts[0], cursorSprite2.posX, cursorSprite2.posY, -1);
        if (index != 6 && index != 7 && index != 49) {
            if (index == 0) {
                // Positions use 12 fractional bits here, so shifting right by 12 gives the cell,
                // for example x 20480 gives cell 5.
                setCellState(cursorSprite2.posX >> 12, cursorSprite2.posY >> 12, -1);
            }
            actors[4].setPartAnim(0, 0);
        } else {
            cursorSprite2.animId = 12;
            actors[4].setPartAnim(0, -1);
        }
        actors[4].posX = cursorSprite2.posX;
        actors[4].posY = cursorSprite2.posY;
        cursorSprite2.setPartFrame(-1, 13);
        // Ends in scene 21, so callers that want another scene must set it afterwards, as
        // startLevel does.
        setScene(21);
    }

    static final void startLevel() {
        gaugeStep = 4;
        savedProgress = 0;
        gaugeFull = false;
        // releaseObject runs first, so the setScene(3) below replaces the scene 21 it sets; actor 3 is
        // then given a speed (frame) and part depths for the level start.
        releaseObject(3);
        actors[3].animId = 0;
        actors[3].frame = 5120;
        actors[3].setPartAnim(1, 4);
        actors[3].parts[0].scratchY = 13;
        actors[3].parts[1].scratchY = 11;
        setScene(3);
    }

    static final boolean isInZone(int zone) {
        // Subtraction binds tighter than the shift, so the base is (zone - 200) * 4, and each zone
        // is four entries of x, y, width and height. For example, zone 213 reads entries 52 to 55.
        int base = zone - 200 << 2;
        // Builds a 3072-unit box centred on the player's offset position. Shifting by 8 turns it
        // into zone units, 12 wide, to compare with Unit.boxTable.
        int left = actors[4].posX + actors[4].dragX - 1536;
        int top = actors[4].posY + actors[4].dragY - 1536;
        int right = left + 3072;
        int bottom = top + 3072;
        // Returns false only when the box lies wholly on one side of the zone; boxes that share an
        // edge count as inside.
        if (right >> 8 < Unit.boxTable[base + 0]) {
            return false;
        }
        if (bottom >> 8 < Unit.boxTable[base + 1]) {
            return false;
        }
        if (left >> 8 > Unit.boxTable[base + 0] + Unit.boxTable[base + 2]) {
            return false;
        }
        if (top >> 8 > Unit.boxTable[base + 1] + Unit.boxTable[base + 3]) {
            return false;
        }
        return true;
    }

    static final void setIdleAction(Unit actor, int action) {
        int pose = actor.parts[0].sequence;
        // Applies only to an actor with no path (pathIndex -1) that is outside the listed animIds,
        // kind, actionStates and part sequences. Otherwise the call does nothing.
        if (actor.pathIndex == -1 && actor.animId != 80 && actor.animId != 81 && actor.kind != 14 && actor.actionState != 11 && actor.actionState != 16 && pose != 88 && pose != 90
                && pose != 134 && pose != 135 && pose != 132 && pose != 218 && actor.actionState != 170) {
            actor.active = false;
            actor.animId = action;
        }
    }

    /**
     * Draws with the shared buttonFire, so each call overwrites its sprite, animation, frame and
     * position. Coordinates are screen pixels, shifted into 8-bit fixed point before drawing.
     */
    static final void drawSprite(SpriteSheet sprite, int animation, int frame, int x, int y) {
        buttonFire.sprite = sprite;
        buttonFire.setSequence(animation);
        buttonFire.frameIndex = frame;
        // Saved so the panel's flags are the same after the call as before, whatever paint leaves
        // in it.
        int effect = buttonFire.flags;
        if (sprite == sprites[14] && (animation == 1 || animation == 0)) {
            // Align this sprite to the screen edge by its module width
            int frameIndex = (buttonFire.sprite.sequenceStart[animation] + frame) * 5;
            int frameId = buttonFire.sprite.frameRecords[frameIndex] & 0xff;
            int moduleIndex = buttonFire.sprite.groupFirstPiece[frameId] << 2;
            int module = buttonFire.sprite.pieceData[moduleIndex] & 0xff;
            int width = buttonFire.sprite.frameOffsetX[module] & 0xff;
            if (animation == 1) {
                x = 208 - (width + 2);
            } else {
                x = 0 + (width + 2);
            }
        }
        buttonFire.fixedX = x << 8;
        buttonFire.fixedY = y << 8;
        buttonFire.paint(screenGraphics);
        buttonFire.flags = effect;
    }

    /**
     * Draws a rounded panel: one border line at the top, two at the bottom, and shortened sides,
     * all in one fixed color. The fill in color stops 3 pixels above the bottom, and the four
     * corner sprites come from animations corner to corner + 3, for example 4 to 7 for top-left,
     * top-right, bottom-left and bottom-right.
     */
    static final void drawBox(int corner, int x, int y, int width, int height, int color) {
        screenGraphics.setColor(5263464);
        screenGraphics.drawLine(x + 2, y, x + width - 3, y);
        screenGraphics.drawLine(x + 3, y + height - 2, x + width - 4, y + height - 2);
        screenGraphics.drawLine(x + 3, y + height - 1, x + width - 4, y + height - 1);
        screenGraphics.drawLine(x, y + 2, x, y + height - 4);
        screenGraphics.drawLine(x + width - 1, y + 2, x + width - 1, y + height - 4);
        screenGraphics.setColor(color);
        screenGraphics.fillRect(x + 1, y + 1, width - 2, height - 3);
        drawSprite(sprites[5], corner, 0, x, y);
        drawSprite(sprites[5], corner + 1, 0, x + width - 1, y);
        drawSprite(sprites[5], corner + 2, 0, x, y + height - 1);
        drawSprite(sprites[5], corner + 3, 0, x + width - 1, y + height - 1);
    }

    /**
     * Draws the cap frame at (104, 104), then frame + 1 repeated length / 2 times, 2 pixels apart
     * from x 104. For example, length 7 draws it 3 times at 104, 106 and 108, and length 0 or 1
     * draws only the cap.
     */
    static final void drawTileRow(int frame, int length) {
        // currentPalette is set to 0 before every drawFrame call, including each one inside the loop.
        sprites[4].currentPalette = 0;
        sprites[4].drawFrame(screenGraphics, frame, 104, 104, 0, 0, 0);
        frame++;
        int count = length >> 1;
        int position = 104;
        int drawn = 0;
        while (drawn < count) {
            sprites[4].currentPalette = 0;
            sprites[4].drawFrame(screenGraphics, frame, position, 104, 0, 0, 0);
            drawn++;
            position += 2;
        }
    }
}
