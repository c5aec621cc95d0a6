/*
 * Holds the shared game state as static fields and runs several per-frame routines on it: a
 * three-option action picker, a pause menu with a cached background, an analogue clock overlay,
 * and a slot chooser that moves a cursor actor around a focused actor. It also keeps a row-major
 * collision grid that placement tests, occupancy marks and cell lookups read and write. Positions
 * are fixed point: shifting right by 12 turns them into grid cells, so one cell spans 4096 units.
 * Input arrives through keyStates, and changes are reported by OR-ing bits into dirtyFlags rather
 * than by redrawing directly.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Steps actionCode through 0..2 with keyStates[4] going forward and keyStates[3] going back. A
     * key counts when its value is 1, or above 5 and even, so a held key repeats every other tick.
     * The do-while keeps stepping in the same direction until it reaches a code whose bit in
     * saveFlags[0] is set, so at least one of bits 0..2 must be set. Example: at code 0 with
     * saveFlags[0] = 0b101, a forward press tries 1, which is disabled, and stops on 2.
     */
    static final void chooseDirection() {
        if (keyStates[1] > 0) {
            setScene(0);
            dirtyFlags = dirtyFlags | 11;
            return;
        }
        byte b = keyStates[3];
        byte b2 = keyStates[4];
        int n = 0;
        // Only the branch that actually steps reaches the while test; with neither key counted,
        // the break leaves the loop and actionCode stays put.
        do {
            if (b2 == 1 || b2 > 5 && (b2 & 1) == 0) {
                if (++actionCode >= 3) {
                    actionCode = 0;
                }
                // Resetting the frame before forceSequence(16) restarts the cursor animation each
                // time the selection moves.
                cursorActor.subFrame = 0;
                cursorActor.frameIndex = 0;
            } else {
                if (b != 1) {
                    if (b <= 5 || (b & 1) != 0) {
                        break;
                    }
                }
                if (--actionCode < 0) {
                    actionCode = 2;
                }
                cursorActor.subFrame = 0;
                cursorActor.frameIndex = 0;
            }
            cursorActor.forceSequence(16);
        } while ((saveFlags[0] & 1 << actionCode) == 0);
        // A negative confirm value triggers the chosen action, but only while the hero is idle;
        // otherwise the picker just redraws.
        if (keyStates[5] < 0) {
            if (!isHeroIdle()) {
                dirtyFlags = dirtyFlags | 11;
                return;
            }
            handleEvent(29, 0);
            if (actionCode == 0) {
                runScriptAction(4);
            } else if (actionCode == 1) {
                Unit actor = actors[3];
                actor.behaviorFlags &= ~1;
                actor.setPartAnim(0, 0);
                actor.posX = actors[4].posX;
                actor.posY = actors[4].posY;
                setScene(0);
                startLevel();
            } else if (actionCode == 2) {
                setScene(23);
            }
        }
        // Every exit path of this method marks the same dirty bits, so the picker is redrawn each
        // frame it runs.
        dirtyFlags = dirtyFlags | 11;
    }

    /**
     * Puts the given actor in focus with control mode n (extraB), makes the camera follow it, switches to scene n3,
     * sets the fire button animation to n5, and shows the hint for 60 ticks.
     */
    static final void selectActor(Unit actor, int n, int n2, int n3, int n4, int n5) {
        currentActor = actor;
        currentActor.extraB = n;
        setCameraAnchor(currentActor, 0, 0);
        setScene(n3);
        buttonFire.setSequence(n5);
        hintTimer = 60;
        cursorSprite2 = currentActor;
    }

    /**
     * Only entry 2 is gated, and it opens once storyProgress reaches 72; entries 0 and 1 are always
     * usable, so the menu's skip loops always end.
     */
    static final boolean canUseMenu(int n) {
        switch (n) {
            case 2: {
                if (storyProgress >= 72) return true;
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the menu at entry 0; clearing layoutDirty forces updateMenu2 to render the cached
     * background again on its next call.
     */
    static final void resetMenu2() {
        menuIndex = 0;
        paused2 = true;
        layoutDirty = false;
    }

    /**
     * Handles input and drawing for the menu while paused2 is set. Input is ignored while
     * comboCount is positive or gameState is 35 or 36. A negative keyStates[1] or [3] moves up, a
     * negative [2] or [4] moves down, and a negative [5] confirms, in that priority order.
     * Confirming writes 0 back to keyStates[5] so the same press cannot fire twice.
     */
    static final void updateMenu2() {
        if (!paused2) {
            return;
        }
        dirtyFlags = dirtyFlags | 11;
        if (comboCount <= 0 && gameState != 35 && gameState != 36) {
            if (keyStates[1] >= 0 && keyStates[3] >= 0) {
                if (keyStates[2] >= 0 && keyStates[4] >= 0) {
                    if (keyStates[5] < 0) {
                        keyStates[5] = 0;
                        layoutDirty = false;
                        switch (menuIndex) {
                            case 0: {
                                // Entry 0 leaves the menu: states 73 and 78 tear down their
                                // session and go to state 30 with mode2 0; any other state resumes
                                // play as state 33.
                                if (gameState == 73) {
                                    if (actors[0] != null) {
                                        actors[0].adjustStat(7, -500);
                                        actors[0].adjustStat(6, -500);
                                    }
                                    resetState();
                                    releaseMemory();
                                    mode2 = 0;
                                    gameState = 30;
                                } else if (gameState == 78) {
                                    resetSession2();
                                    releaseSprites();
                                    mode2 = 0;
                                    gameState = 30;
                                } else {
                                    gameOver3 = false;
                                    dirX = -1;
                                    activeFlags = -1;
                                    setScene(0);
                                    gameState = 33;
                                }
                                paused2 = false;
                                break;
                            }
                            case 1: {
                                if (gameState == 78) {
                                    resetSession2();
                                    releaseSprites();
                                }
                                gameState = 71;
                                paused2 = false;
                                break;
                            }
                            // Entry 2 does nothing while canUseMenu rejects it. Otherwise state 78
                            // keeps its state and every other state moves to 76; pendingEvent is set
                            // to -1 on the way out.
                            case 2: {
                                if (!canUseMenu(menuIndex)) break;
                                actionTimer = 0;
                                if (gameState == 73) {
                                    resetState();
                                }
                                if (gameState != 78) {
                                    gameState = 76;
                                }
                                paused2 = false;
                                pendingEvent = -1;
                            }
                        }
                    }
                } else {
                    // Moving down wraps from 2 back to 0 and skips gated entries; moving up below
                    // wraps the other way.
                    do {
                        if (++menuIndex >= 3) {
                            menuIndex = 0;
                        }
                    } while (!canUseMenu(menuIndex));
                }
            } else {
                do {
                    if (--menuIndex < 0) {
                        menuIndex = 2;
                    }
                } while (!canUseMenu(menuIndex));
            }
        }
        // If a confirm just closed the menu, only the buffered image is copied back into the
        // 208-wide, 160-high band starting at y 16.
        if (!paused2) {
            screenGraphics.setClip(0, 16, 208, 160);
            screenGraphics.drawImage(backgroundImage, 0, 0, 0);
            return;
        }
        // The buffer is drawn only while layoutDirty is false and then marked true, so later
        // frames just copy it. The world, the clock in state 33, and the menu frames are drawn by
        // swapping the shared g for backGraphics and restoring it afterwards. Entry 2 appears as
        // frame 6 when usable and frame 5 when locked.
        if (!layoutDirty) {
            // Render the menu background once into the off-screen buffer
            Graphics graphics = screenGraphics;
            screenGraphics = backGraphics;
            drawWorld();
            if (gameState == 33) {
                drawClock();
            }
            sprites[52].drawFrame(screenGraphics, 0, 104, 104, 0, 0, 0);
            if (canUseMenu(2)) {
                sprites[52].drawFrame(screenGraphics, 6, 104, 104, 0, 0, 0);
            } else {
                sprites[52].drawFrame(screenGraphics, 5, 104, 104, 0, 0, 0);
            }
            screenGraphics.setClip(0, 0, 208, 208);
            screenGraphics = graphics;
            layoutDirty = true;
        }
        screenGraphics.setClip(0, 16, 208, 160);
        screenGraphics.drawImage(backgroundImage, 0, 0, 0);
        if (gameState == 35) {
            return;
        }
        // Animation 1 + menuIndex draws the highlight for the current entry on top of the copied
        // background.
        exitMarker.setSequence(1 + menuIndex);
        exitMarker.paint(screenGraphics);
        exitMarker.advance();
        // The box sprite is created on first use only, after loadScreen(16) has prepared sheet 16.
        if (boxActor == null) {
            loadScreen(16);
            boxActor = new Actor(sprites[16], 0, 0, null);
            boxActor.setSequence(0);
        }
        // The box is drawn only for these storyProgress values, each pair sharing one fixed position;
        // for any other storyProgress no box appears.
        if (storyProgress == 44 || storyProgress == 81) {
            boxActor.fixedX = 12288;
            boxActor.fixedY = 17408;
            boxActor.flags = boxActor.flags | 0x40;
            boxActor.paint(screenGraphics);
            boxActor.advance();
        } else if (storyProgress == 46 || storyProgress == 82) {
            boxActor.fixedX = 39936;
            boxActor.fixedY = 30720;
            boxActor.flags = boxActor.flags | 0x40;
            boxActor.paint(screenGraphics);
            boxActor.advance();
        } else if (storyProgress == 119 || storyProgress == 72) {
            boxActor.fixedX = 38400;
            boxActor.fixedY = 16128;
            boxActor.flags = boxActor.flags | 0x40;
            boxActor.paint(screenGraphics);
            boxActor.advance();
        }
    }

    // Computes the clock hand end offsets from the 256-step sine table
    static final void updateClockHands() {
        // The hour angle starts from 256 + 64 and subtracts one twelfth of a turn per hour, so the
        // hand turns the opposite way to the table's index. The while loop folds values above 256
        // back into 1..64; exactly 256 is left and the mask turns it into 0. Example: hour 0 gives
        // 320, folded to 64; hour 3 gives 256, which masks to 0.
        int n;
        clockHours = (int)(clockMs / 3600000L % 12L);
        clockMinutes = (int)(clockMs / 60000L % 60L);
        int n2 = 256 - clockHours * 256 / 12 + 64;
        while (n2 > 256) {
            n2 -= 256;
        }
        // Index n2 gives the x offset and index 64 - n2 gives the y offset. Each is scaled by the
        // hand length, 5 here and 8 for minutes, then shifted right by 8. The y offset is negated
        // before the shift because screen y grows downward.
        bonusTimer = sinTable[n2 & 0xFF] * 5;
        exitY = sinTable[(64 - n2) & 0xFF] * 5;
        exitY *= -1;
        bonusTimer >>= 8;
        exitY >>= 8;
        // The empty loop body is deliberate: the update clause alone folds the minute angle.
        // Example: minute 15 gives 256 - 64 + 64 = 256, which masks to 0.
        for (n = 256 - clockMinutes * 256 / 60 + 64; n > 256; n -= 256) {
        }
        flashTicks = sinTable[n & 0xFF] * 8;
        doorState = sinTable[(64 - n) & 0xFF] * 8;
        doorState *= -1;
        flashTicks >>= 8;
        doorState >>= 8;
    }

    /**
     * Draws the clock face and hands centred at (189, 19). It is skipped when controlBits[3] is 0
     * or clockState is 32. The hands are recomputed only when clockRemainder runs out, which ties
     * updates to roughly 60000 ms of accumulated frameDelta instead of every frame.
     */
    static final void drawClock() {
        int n;
        if (controlBits != null && controlBits[3] == 0) {
            return;
        }
        if (clockState == 32) {
            return;
        }
        clockRemainder = (int)((long)clockRemainder - frameDelta);
        // Adding 60000 in a loop lets the countdown catch up after a long frame. Example:
        // remainder 100 with a frameDelta of 250 gives -150, which becomes 59850 and triggers one
        // hand update.
        if (clockRemainder < 0) {
            while (clockRemainder < 0) {
                clockRemainder += 60000;
            }
            updateClockHands();
        }
        screenGraphics.setClip(0, 0, 208, 208);
        // Mode 1 uses a single face frame (53); every other mode stacks frames 16 and 13.
        if (mode2 != 1) {
            sprites[4].drawFrame(screenGraphics, 16, 104, 104, 0, 0, 0);
            sprites[4].drawFrame(screenGraphics, 13, 104, 104, 0, 0, 0);
        } else {
            sprites[4].drawFrame(screenGraphics, 53, 104, 104, 0, 0, 0);
        }
        screenGraphics.setColor(5263464);
        int n2 = 0;
        // Hours 1-3, 4-6 and 7-9 pick quadrants 0 to 2; hour 0, and hours 10 and 11, fall to
        // quadrant 3. Each quadrant reads a pair of offsets from dirDeltas.
        if (clockHours > 0 && clockHours <= 3) {
            n = 0;
        } else if (clockHours > 3 && clockHours <= 6) {
            n = 1;
        } else if (clockHours > 6 && clockHours <= 9) {
            n = 2;
        } else {
            n = 3;
        }
        // Offset for the second line that thickens the hour hand
        byte by = dirDeltas[(n << 1) + 0];
        byte by2 = dirDeltas[(n << 1) + 1];
        int n3 = 189;
        int n4 = 19;
        int n5 = n3 + bonusTimer * 1 / 1;
        int n6 = n4 + exitY * 1 / 1;
        screenGraphics.drawLine(n3, n4, n5, n6);
        screenGraphics.drawLine(n3 + by, n4 + by2, n5 + by, n6 + by2);
        n3 = 189;
        n4 = 19;
        int n7 = n3 + flashTicks * 1 / 1;
        int n8 = n4 + doorState * 1 / 1;
        screenGraphics.drawLine(n3, n4, n7, n8);
    }

    /**
     * Takes rectangles as {x, y, width, height}. The edges are inclusive, so rectangles that only
     * touch still count as overlapping: {0,0,10,10} and {10,0,5,5} return true.
     */
    static final boolean rectsOverlap(int[] nArray, int[] nArray2) {
        if (nArray[1] + nArray[3] < nArray2[1]) {
            return false;
        }
        if (nArray[1] > nArray2[1] + nArray2[3]) {
            return false;
        }
        if (nArray[0] + nArray[2] < nArray2[0]) {
            return false;
        }
        if (nArray[0] > nArray2[0] + nArray2[2]) {
            return false;
        }
        return true;
    }

    /**
     * Turns the corner bounds from fillSpriteBox into width and height, which is what rectsOverlap
     * expects. When bl is set, the second sprite is instead tested with a fixed 2048 by 2048 box
     * centred on its position, stored in its drawBuffer array and created only on first use.
     */
    static final boolean panelsOverlap(Actor sprite, Actor other, boolean bl) {
        int[] nArray = sprite.fillSpriteBox(false);
        nArray[2] = nArray[2] - nArray[0];
        nArray[3] = nArray[3] - nArray[1];
        int[] nArray2 = null;
        if (bl) {
            other.drawBuffer = other.drawBuffer == null ? new int[4] : other.drawBuffer;
            other.drawBuffer[0] = other.fixedX - 1024;
            other.drawBuffer[1] = other.fixedY - 1024;
            other.drawBuffer[2] = 2048;
            other.drawBuffer[3] = 2048;
            nArray2 = other.drawBuffer;
        } else {
            nArray2 = other.fillSpriteBox(false);
            nArray2[2] = nArray2[2] - nArray2[0];
            nArray2[3] = nArray2[3] - nArray2[1];
        }
        return rectsOverlap(nArray, nArray2);
    }

    /**
     * Takes a rectangle as {x, y, width, height}; points on the border count as inside.
     */
    static final boolean rectContainsPoint(int[] nArray, int n, int n2) {
        if (n < nArray[0] || n > nArray[0] + nArray[2]) {
            return false;
        }
        if (n2 < nArray[1] || n2 > nArray[1] + nArray[3]) {
            return false;
        }
        return true;
    }

    /**
     * Returns true when every grid cell under the sprite's collision box, moved to position (n,
     * n2), is free (-1). A sprite without a collision box can always be placed. Both box edges are
     * shifted by 2048 before conversion to cells. Example: n 8192, n2 4096 and bounds
     * {0,0,2048,2048} test columns 2-3 and rows 1-2.
     */
    static final boolean canPlace(Actor sprite, int n, int n2) {
        int[] nArray = sprite.fillBox(false);
        if (nArray != null) {
            // Parts of the actors checked by isActorPanel collapse to a single point, so they test
            // only the cell under (n, n2).
            if (isActorPanel(sprite)) {
                nArray[0] = n;
                nArray[1] = n2;
                nArray[2] = n;
                nArray[3] = n2;
            } else {
                nArray[0] = n + 2048 + nArray[0];
                nArray[1] = n2 + 2048 + nArray[1];
                nArray[2] = n + 2048 + nArray[2];
                nArray[3] = n2 + 2048 + nArray[3];
            }
            // Clamping keeps right >= left and bottom >= top, so even a degenerate box checks at
            // least one cell.
            if (nArray[2] < nArray[0]) {
                nArray[2] = nArray[0];
            }
            if (nArray[3] < nArray[1]) {
                nArray[3] = nArray[1];
            }
            nArray[0] = nArray[0] >> 12;
            nArray[1] = nArray[1] >> 12;
            nArray[2] = nArray[2] >> 12;
            nArray[3] = nArray[3] >> 12;
            // A box reaching outside the map, with a negative edge or an edge past mapWidth or
            // mapHeight, is rejected before any cell is read.
            if (nArray[0] < 0 || nArray[1] < 0 || nArray[2] > mapWidth || nArray[3] > mapHeight) {
                return false;
            }
            int n3 = nArray[1];
            while (n3 <= nArray[3]) {
                int n4 = nArray[0];
                while (n4 <= nArray[2]) {
                    if (collisionMap[n3 * mapWidth + n4] != -1) {
                        return false;
                    }
                    ++n4;
                }
                ++n3;
            }
        }
        return true;
    }

    // Map cells: -1 is free, values above 64 carry occupancy bits in the low part
    static final boolean hasCellFlag(int n, int n2, int n3) {
        // Takes column n and row n2. For a dynamic mark it tests whether any of the n3 bits are
        // set. Any other value except -1 and 1 counts as set, so static cells answer true whatever
        // n3 is. A null map always answers false.
        boolean bl;
        if (collisionMap == null) {
            return false;
        }
        int n4 = collisionMap[n2 * mapWidth + n];
        if (n4 > 64) {
            n4 -= 64;
            bl = (n4 & n3) != 0;
        } else {
            bl = n4 != -1 && n4 != 1;
        }
        return bl;
    }

    /**
     * With n3 = -1 it clears only cells carrying the 0x40 mark bit, so static map values below 64
     * survive. Otherwise it marks only cells that are free, writing 64 + n3 (for example n3 2
     * becomes 66), so walls and existing marks are never overwritten.
     */
    static final void setCellState(int n, int n2, int n3) {
        int n4 = n2 * mapWidth + n;
        if (n3 == -1) {
            if ((collisionMap[n4] & 0x40) != 0) {
                collisionMap[n4] = (byte)n3;
            }
        } else if (collisionMap[n4] == -1) {
            collisionMap[n4] = (byte)(64 + n3);
        }
    }

    /**
     * Clears bits n3 from the dynamic marks in the eight cells around (n, n2); the centre cell is
     * left alone. A mark reduced to bare 64 goes back to free (-1). Example: 66 with n3 2 becomes
     * 64 and then -1. Neighbours outside the map are skipped.
     */
    static final void clearNeighborFlags(int n, int n2, int n3) {
        int n4 = -1;
        while (n4 <= 1) {
            int n5 = -1;
            while (n5 <= 1) {
                if (n4 != 0 || n5 != 0) {
                    int n6 = n + n4;
                    int n7 = n2 + n5;
                    if (n6 >= 0 && n6 < mapWidth && n7 >= 0 && n7 < mapHeight) {
                        int n8 = n7 * mapWidth + n6;
                        if (collisionMap != null && (collisionMap[n8] & 0x40) != 0) {
                            collisionMap[n8] = (byte)(collisionMap[n8] & ~n3);
                            if (collisionMap[n8] == 64) {
                                collisionMap[n8] = -1;
                            }
                        }
                    }
                }
                ++n5;
            }
            ++n4;
        }
    }

    /**
     * Applies the setCellState rule to every cell under the sprite's collision box at (n, n2): n3
     * = -1 clears marks, and any other value marks free cells. It does nothing without a map, a
     * sprite, or a current animation (sequence -1).
     */
    static final void markOccupied(Actor sprite, int n, int n2, int n3) {
        if (collisionMap == null || sprite == null || sprite.sequence == -1) {
            return;
        }
        int[] nArray = sprite.fillBox(false);
        if (nArray != null) {
            if (isActorPanel(sprite)) {
                nArray[0] = n;
                nArray[1] = n2;
                nArray[2] = n;
                nArray[3] = n2;
            } else {
                // Unlike canPlace, the right and bottom edges move by -2048 while the left and top
                // move by +2048, so the marked area is smaller than the tested area. Example: n
                // 8192 and width 8192 mark columns 2-3.
                nArray[0] = n + 2048 + nArray[0];
                nArray[1] = n2 + 2048 + nArray[1];
                nArray[2] = n - 2048 + nArray[2];
                nArray[3] = n2 - 2048 + nArray[3];
            }
            if (nArray[2] < nArray[0]) {
                nArray[2] = nArray[0];
            }
            if (nArray[3] < nArray[1]) {
                nArray[3] = nArray[1];
            }
            nArray[0] = nArray[0] >> 12;
            nArray[1] = nArray[1] >> 12;
            nArray[2] = nArray[2] >> 12;
            nArray[3] = nArray[3] >> 12;
            if (nArray[0] < 0 || nArray[1] < 0 || nArray[2] > mapWidth || nArray[3] > mapHeight) {
                return;
            }
            int n4 = nArray[1];
            while (n4 <= nArray[3]) {
                int n5 = nArray[0];
                while (n5 <= nArray[2]) {
                    int n6 = n4 * mapWidth + n5;
                    if (n3 == -1) {
                        if ((collisionMap[n6] & 0x40) != 0) {
                            collisionMap[n6] = (byte)n3;
                        }
                    } else if (collisionMap[n6] == -1) {
                        collisionMap[n6] = (byte)(64 + n3);
                    }
                    ++n5;
                }
                ++n4;
            }
        }
    }

    /**
     * Takes fixed-point coordinates and returns the cell value or a negative code. The codes are
     * -3 for left of the map, -2 for right, -5 for above and -4 for below. Arithmetic shift keeps
     * negative inputs negative, so -1 maps to cell -1 and returns -3.
     */
    static final int getCellValue(int n, int n2) {
        if ((n = n >> 12) < 0) {
            return -3;
        }
        if (n >= mapWidth) {
            return -2;
        }
        if ((n2 = n2 >> 12) < 0) {
            return -5;
        }
        if (n2 >= mapHeight) {
            return -4;
        }
        // In modes 0 and 1 the last column and the last row are reported as outside as well.
        if (mode2 == 0 || mode2 == 1) {
            if (n >= mapWidth - 1) {
                return -2;
            }
            if (n2 >= mapHeight - 1) {
                return -4;
            }
        }
        if (collisionMap == null) {
            return -1;
        }
        // Dynamic marks (64 and above) read as free, so this lookup sees only the static map;
        // hasCellFlag is the one that tests marks.
        if (collisionMap[n2 * mapWidth + n] >= 64) {
            return -1;
        }
        return collisionMap[n2 * mapWidth + n];
    }

    /**
     * True when the sprite is part 0 or part 1 of actors[6] or actors[7]; canPlace and
     * markOccupied treat these as single points.
     */
    static final boolean isActorPanel(Actor sprite) {
        boolean bl;
        Unit actor = actors[6];
        Unit actor2 = actors[7];
        bl = actor != null && (sprite == actor.parts[0] || sprite == actor.parts[1]) || actor2 != null && (sprite == actor2.parts[0] || sprite == actor2.parts[1]);
        return bl;
    }

    /**
     * Restrictions apply only when actors[0] or actors[1] is focused. It refuses while hero is
     * set, while storyProgress is 112-113 or 87-89, or while that actor's first part plays animation 88.
     * Every other case is allowed.
     */
    static final boolean canInteract() {
        if (focusSprite != null && (focusSprite == actors[0] || focusSprite == actors[1])) {
            if (hero != null) {
                return false;
            }
            if (storyProgress > 111 && storyProgress <= 113) {
                return false;
            }
            if (storyProgress >= 87 && storyProgress <= 89) {
                return false;
            }
            if (focusSprite.parts[0].sequence == 88) {
                return false;
            }
        }
        return true;
    }

    static final void processInput() {
        // The previous task is kept in n so that bit 8 is raised at the end only when the hovered
        // task actually changes; lastTask stays -1 on every path that returns early.
        int n = lastTask;
        lastTask = -1;
        // A value of 1 in keyStates[6] cancels: the cursor actor takes the focused actor's
        // position and the camera follows it again.
        if (keyStates[6] == 1) {
            setScene(0);
            actors[4].posX = focusSprite.posX;
            actors[4].posY = focusSprite.posY;
            GameCanvas.focusSprite = null;
            GameCanvas.setCameraAnchor(actors[4], 0, 0);
            GameCanvas.autoFire = false;
            dirtyFlags = dirtyFlags | 8;
            return;
        }
        // Stepping wraps around slotCount and skips slots whose skip flag is 1, so at least one
        // slot must have a different flag.
        if (keyStates[4] == 1 || keyStates[1] == 1) {
            do {
                if (++GameCanvas.highlightSlot >= GameCanvas.slotCount) {
                    GameCanvas.highlightSlot = 0;
                }
            } while (sizeTable[GameCanvas.highlightSlot * 4 + 3] == 1);
        } else if (keyStates[3] == 1 || keyStates[2] == 1) {
            do {
                if (--GameCanvas.highlightSlot < 0) {
                    GameCanvas.highlightSlot = GameCanvas.slotCount - 1;
                }
            } while (sizeTable[GameCanvas.highlightSlot * 4 + 3] == 1);
        } else if (keyStates[5] < 0) {
            // Confirming acts on the highlighted slot's type; the press is consumed by writing 0
            // back to keyStates[5].
            keyStates[5] = 0;
            Unit actor;
            // Captured before the switch because most cases clear focusSprite, and the cursor is
            // then moved to where the focused actor stood.
            Unit previous = GameCanvas.focusSprite;
            int n3 = GameCanvas.highlightSlot * 4 + 2;
            switch (sizeTable[n3]) {
                case 29: 
                case 30: 
                case 31: {
                    if (storyProgress == 84 && sizeTable[n3] != 30) {
                        handleEvent(31, 0);
                    }
                    if (storyProgress == 9 && sizeTable[n3] == 30) {
                        handleEvent(31, 0);
                    }
                    // Types 29-31 store 0-2 in actors[7] and in extraFlags[4]. Type 30 spends
                    // ammoC and type 31 spends ammoD; when a count reaches 0, bit 1 or bit 2 of
                    // flags[7] is cleared. Example: type 31 with ammoD 1 leaves ammoD 0 and clears
                    // bit 2.
                    int n4 = GameCanvas.sizeTable[n3] - 29;
                    GameCanvas.actors[7].targetPos[0] = n4;
                    GameCanvas.actors[0].updateFlags();
                    if ((GameCanvas.actors[0].partFlags & 0x20) != 0 && GameCanvas.actors[0].actionState != 16) {
                        GameCanvas.actors[0].savedIndex = 5;
                    }
                    GameCanvas.focusSprite.setPartAnim(0, 1);
                    GameCanvas.extraFlags[4] = (byte)GameCanvas.actors[7].targetPos[0];
                    if (sizeTable[n3] == 30) {
                        if (--GameCanvas.ammoC <= 0) {
                            GameCanvas.flags[7] = GameCanvas.flags[7] & 0xFFFFFFFD;
                        }
                        GameCanvas.setScene(0);
                        GameCanvas.focusSprite = null;
                        break;
                    }
                    if (GameCanvas.sizeTable[n3] == 31 && --GameCanvas.ammoD <= 0) {
                        GameCanvas.flags[7] = GameCanvas.flags[7] & 0xFFFFFFFB;
                    }
                    GameCanvas.setScene(0);
                    GameCanvas.focusSprite = null;
                    break;
                }
                case 27: {
                    // Returning here skips the camera reset below, so focus stays on the actor and
                    // nothing is marked dirty.
                    if (GameCanvas.focusSprite.unitType == 6 && GameCanvas.actors[0].actionState == 16) {
                        return;
                    }
                    if (GameCanvas.focusSprite.unitType == 7 && GameCanvas.actors[0].actionState == 16) {
                        return;
                    }
                    if (GameCanvas.focusSprite.unitType == 47 && (GameCanvas.actors[0].animId == 88 || GameCanvas.actors[0].animId == 87)) {
                        return;
                    }
                    GameCanvas.releaseObject(GameCanvas.focusSprite.unitType);
                    break;
                }
                case 18: {
                    GameCanvas.autoFire = false;
                    if (GameCanvas.selectedIndex == 0) {
                        GameCanvas.selectedIndex = -1;
                    }
                    // If canInteract refuses, focus is dropped the same way as a cancel; otherwise
                    // the actor stays focused and its parts are reset.
                    if (!GameCanvas.canInteract()) {
                        GameCanvas.setScene(0);
                        GameCanvas.focusSprite = null;
                        GameCanvas.setCameraAnchor(GameCanvas.actors[4], 0, 0);
                        GameCanvas.autoFire = false;
                        dirtyFlags = dirtyFlags | 8;
                        return;
                    }
                    runScriptAction(7);
                    GameCanvas.focusSprite.resetParts();
                    break;
                }
                case 19: {
                    if (GameCanvas.selectedIndex == 1) {
                        GameCanvas.selectedIndex = -1;
                    }
                    if (!GameCanvas.canInteract()) {
                        GameCanvas.setScene(0);
                        GameCanvas.focusSprite = null;
                        GameCanvas.setCameraAnchor(GameCanvas.actors[4], 0, 0);
                        GameCanvas.autoFire = false;
                        dirtyFlags = dirtyFlags | 8;
                        return;
                    }
                    runScriptAction(8);
                    GameCanvas.focusSprite.resetParts();
                    break;
                }
                case 20: 
                case 21: 
                case 22: {
                    if (GameCanvas.storyProgress != 84 || GameCanvas.sizeTable[n3] != 20) {
                        handleEvent(31, 0);
                    }
                    // Mirrors types 29-31 for actors[6]: types 20-22 store 0-2 in extraFlags[3],
                    // and types 21 and 22 spend ammoA and ammoB, clearing bits 1 and 2 of flags[6]
                    // when exhausted.
                    int n6 = GameCanvas.sizeTable[n3] - 20;
                    GameCanvas.actors[6].targetPos[0] = n6;
                    GameCanvas.actors[0].updateFlags();
                    if ((GameCanvas.actors[0].partFlags & 0x10) != 0 && GameCanvas.actors[0].actionState != 16) {
                        GameCanvas.actors[0].savedIndex = 4;
                    }
                    GameCanvas.focusSprite.setPartAnim(0, 1);
                    GameCanvas.extraFlags[3] = (byte)GameCanvas.actors[6].targetPos[0];
                    if (GameCanvas.sizeTable[n3] == 21) {
                        if (--GameCanvas.ammoA <= 0) {
                            GameCanvas.flags[6] = GameCanvas.flags[6] & 0xFFFFFFFD;
                        }
                    } else if (GameCanvas.sizeTable[n3] == 22 && --GameCanvas.ammoB <= 0) {
                        GameCanvas.flags[6] = GameCanvas.flags[6] & 0xFFFFFFFB;
                    }
                    GameCanvas.setScene(0);
                    GameCanvas.focusSprite = null;
                    break;
                }
                default: {
                    GameCanvas.setScene(0);
                    GameCanvas.focusSprite = null;
                }
            }
            // Cases 18, 19 and 27 keep focusSprite, so only cleared-focus cases move the cursor;
            // the camera is reset to follow the cursor either way.
            if (GameCanvas.focusSprite == null) {
                actor = GameCanvas.actors[4];
                actor.posX = previous.posX;
                actor.posY = previous.posY;
            }
            actor = GameCanvas.actors[4];
            GameCanvas.setCameraAnchor(actor, 0, 0);
            GameCanvas.autoFire = false;
            dirtyFlags = dirtyFlags | 8;
            return;
        }
        // With no key pressed, the cursor is placed at the focused actor plus the slot's offsets
        // plus animPhase and animSubPhase.
        int n7 = GameCanvas.highlightSlot * 4;
        Unit actor = GameCanvas.actors[4];
        int n8 = GameCanvas.focusSprite.posX;
        actor.posX = n8 + GameCanvas.sizeTable[n7 + 0] + animPhase;
        actor = GameCanvas.actors[4];
        n8 = GameCanvas.focusSprite.posY;
        actor.posY = n8 + GameCanvas.sizeTable[n7 + 1] + animSubPhase;
        // Each slot type maps to a task number; types 32-34 and 23-25 share the tasks of 29-31 and
        // 20-22. Unlisted types leave lastTask at -1.
        switch (GameCanvas.sizeTable[n7 + 2]) {
            case 28: {
                GameCanvas.lastTask = 58;
                break;
            }
            case 18: {
                GameCanvas.lastTask = 56;
                break;
            }
            case 19: {
                GameCanvas.lastTask = 55;
                break;
            }
            case 27: {
                GameCanvas.lastTask = 47;
                break;
            }
            case 29: 
            case 32: {
                GameCanvas.lastTask = 39;
                break;
            }
            case 30: 
            case 33: {
                GameCanvas.lastTask = 40;
                break;
            }
            case 31: 
            case 34: {
                GameCanvas.lastTask = 44;
                break;
            }
            case 20: 
            case 23: {
                GameCanvas.lastTask = 42;
                break;
            }
            case 21: 
            case 24: {
                GameCanvas.lastTask = 43;
                break;
            }
            case 22: 
            case 25: {
                GameCanvas.lastTask = 41;
            }
        }
        if (GameCanvas.lastTask != n) {
            dirtyFlags = dirtyFlags | 8;
        }
        return;
    }
}
