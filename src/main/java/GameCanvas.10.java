/*
 * Runs per-tick gameplay logic and HUD drawing from static state that every method reads and
 * writes directly, with positions held in fixed point (value << 8, so 256 is one pixel and 4096 is
 * one 16-pixel tile). A power gauge oscillates until a key press commits it, and a 12-point trail
 * in columnPhases/columnLengths follows a tracked actor, can be launched as a straight line or
 * steered in a looping pattern, and is kept evenly spaced by advancePath. The camera target is
 * derived from cameraMode, and a fixed 199-byte record in a RecordStore saves or restores
 * progress.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Does nothing when cameraMode is 0 or below or while paused2 is set. Modes 2, 3, 4 and 7 aim
     * at focus minus origin plus delta, all converted to fixed point; e.g. focus x 25600 (100 px),
     * originX 104 and dx 0 give 25600 - 26624 = -1024, four pixels left of zero. Mode 6 aims at
     * the focus with no offset. Any other positive mode leaves the target at 0,0, and drawCameraSprite
     * is still called with it.
     */
    static final void computeCamera(int dx, int dy, int originX, int originY) {
        int targetX = 0;
        int targetY = 0;
        if (cameraMode <= 0) {
            return;
        } else if (paused2) {
            return;
        } else {
            if (cameraMode == 2) {
                int shiftX = 0;
                int shiftY = 0;
                // The status text offset is added only when the box sprite is the player actor in
                // slot 0.
                if (boxSprite == actors[0]) {
                    shiftX = 0 + (boxSprite.parts[0].getBoundaryValue(false) << 8);
                    shiftY = 0 + (boxSprite.parts[0].getBoundaryValue(true) << 8);
                }

                // The tracked position is stored, so that later ticks in modes 3, 4, 6 or 7 keep
                // aiming at it.
                camX2 = boxSprite.posX + shiftX;
                bonusCount2 = boxSprite.posY + shiftY;
                targetX = camX2 - (originX << 8) + (dx << 8);
                targetY = bonusCount2 - (originY << 8) + (dy << 8);
            } else if (cameraMode != 3 && cameraMode != 7 && cameraMode != 4) {
                if (cameraMode == 6) {
                    targetX = camX2;
                    targetY = bonusCount2;
                }
            } else {
                targetX = camX2 - (originX << 8) + (dx << 8);
                targetY = bonusCount2 - (originY << 8) + (dy << 8);
            }

            drawCameraSprite(0, targetX, targetY);
        }
    }

    /**
     * Draws nothing while gaugePercent is -1 or input is blocked. The empty gauge frame, the
     * button (state 3 once the gauge was committed at full, else 2), a clipped fill and a marker
     * at the fill's top are drawn in that order, all anchored at x 11 with the bottom at y 150.
     */
    static final void drawGauge() {
        if (GameCanvas.gaugePercent != -1) {
            if (!GameCanvas.blockInput) {
                screenGraphics.setClip(0, 0, 208, 208);
                drawSprite(GameCanvas.sprites[80], 0, 0, 11, 150);
                if (GameCanvas.gaugeFull) {
                    GameCanvas.doorButton.setSequence(3);
                } else {
                    GameCanvas.doorButton.setSequence(2);
                }

                GameCanvas.doorButton.paint(screenGraphics);
                GameCanvas.doorButton.advance();
                SpriteSheet gauge;
                // Looks up the first frame of sequence 1 and its first part: sequenceStart steps 5
                // entries into frameRecords and groupFirstPiece steps 4 entries into pieceData, and the &
                // 255 reads each byte as unsigned.
                int frameIndex = (gauge = GameCanvas.sprites[80]).sequenceStart[1] * 5;
                int frame = gauge.frameRecords[frameIndex] & 255;
                int partIndex = gauge.groupFirstPiece[frame] << 2;
                int part = gauge.pieceData[partIndex] & 255;
                int width = gauge.frameOffsetX[part] & 255;
                // Fill grows upward from y 150 in proportion to the percentage; e.g. a
                // 60-pixel-high part at 50 percent gives 30, so the clip spans y 120 to 150.
                int fillHeight = (gauge.frameOffsetY[part] & 255) * GameCanvas.gaugePercent / 100;

                // Only the filled part of the gauge is drawn.
                screenGraphics.setClip(11, 150 - fillHeight, width, fillHeight);
                // At 0 percent the clip has no height, so the fill draw is skipped.
                if (fillHeight != 0) {
                    drawSprite(GameCanvas.sprites[80], 1, 0, 11, 150);
                }

                // The full screen clip is restored before the marker so that it is not cut off.
                screenGraphics.setClip(0, 0, 208, 208);
                drawSprite(GameCanvas.sprites[80], 4, 0, 11, 150 - fillHeight * 1 / 1);
            }
        }
    }

    /**
     * Runs once per tick while input is not blocked. Key 5 commits the current value, key 6
     * cancels, and otherwise the value moves one step and bounces at 0 and 100.
     */
    static final void updateGauge() {
        if (!blockInput) {
            updateCamera(false);
            // The alarm hides the fire button hint and holds it back for 60 ticks.
            if (alarmFlag) {
                hintTimer = 60;
                buttonFire.setSequence(-1);
            }

            // Post-decrement: the hint is set on the tick the timer reaches 0 and again on every
            // tick after that.
            if (hintTimer-- <= 0) {
                buttonFire.setSequence(10);
            }

            if (GameCanvas.keyStates[5] == 1) {
                // Only an exact 100 counts as full; a commit at 99 leaves gaugeFull unchanged.
                if (GameCanvas.gaugePercent == 100) {
                    GameCanvas.gaugeFull = true;
                }

                setScene(4);
                GameCanvas.badgeView.flags &= ~0x80;
                GameCanvas.currentActor = GameCanvas.actors[3];
                GameCanvas.cameraFocusX = GameCanvas.currentActor.posX;
                // The camera focus is placed 20 pixels above actor 3.
                GameCanvas.bonusCount = GameCanvas.currentActor.posY - 256 * 20;
                GameCanvas.badgeView.setSequence(0);
            } else if (GameCanvas.keyStates[6] < 0) {
                initPlayerActor();
                resetSession();
                // Setting -1 hides the gauge and stops further stepping until something else sets
                // a new value.
                GameCanvas.gaugePercent = -1;
            } else {
                // The step grows with the value, so the gauge speeds up near the top; e.g.
                // gaugeStep 2 at 50 moving up gives 50 + (2 + 4) = 56, and at 98 gives 107, which
                // is clamped to 100 and reverses the direction.
                GameCanvas.gaugePercent = GameCanvas.gaugePercent + GameCanvas.bonusPoints * (GameCanvas.gaugeStep + GameCanvas.gaugePercent * 8 / 100);
                if (GameCanvas.gaugePercent >= 100) {
                    GameCanvas.gaugePercent = 100;
                    GameCanvas.bonusPoints *= -1;
                } else if (GameCanvas.gaugePercent <= 0) {
                    GameCanvas.gaugePercent = 0;
                    GameCanvas.bonusPoints *= -1;
                }

            }
        }
    }

    // Reads (saving == false) or writes the 199-byte save record.
    static final boolean saveLoadRecord(boolean saving) {
        int i, k;
        if (!saving) {
            try {
                RecordStore rs;
                if ((rs = RecordStore.openRecordStore("Catz", true)).getNumRecords() == 0) {
                    rs.closeRecordStore();
                    System.gc();
                    Thread.yield();
                    // An empty store leaves every field unchanged.
                    return false;
                }
                byte[] record = rs.getRecord(1);
                rs.closeRecordStore();
                System.gc();
                Thread.yield();
                // A table is restored only if that actor exists; otherwise its 40 bytes are
                // skipped.
                if (actors[0] != null) {
                    for (i = 0; i < 10; ++i) {
                        actors[0].stats[i] = readIntAt(record, 0 + i * 4);
                    }
                }

                if (actors[1] != null) {
                    for (i = 0; i < 10; ++i) {
                        actors[1].stats[i] = readIntAt(record, 40 + i * 4);
                    }
                }

                bufPos = readIntAt(record, 80);
                long savedAt = readLongAt(record, 84);
                // Negative when the device clock is now earlier than the stored save time.
                long elapsed = System.currentTimeMillis() - savedAt;
                bossTimer = record[92];
                bossAlive = record[93] != 0;
                // Read as unsigned 0 to 255, while previousLevel is read as a signed byte.
                savedProgress = record[94] & 255;
                storyProgress = savedProgress;
                messageTimer = 0;
                previousLevel = record[95];
                coins = readIntAt(record, 96);

                for (i = 0; i < 2; ++i) {
                    for (k = 0; k < 3; ++k) {
                        frameTable[i][k] = record[100 + i * 3 + k];
                    }
                }

                for (i = 0; i < 2; ++i) {
                    // Each 5-byte name is decoded with the platform default encoding, then trimmed
                    // to drop the space padding that the save path writes.
                    entryText[i] = new String(record, 106 + i * 5, 5);
                    entryText[i] = entryText[i].trim();
                }

                cellLevels[0] = record[117];
                cellLevels[1] = record[118];
                bestStageTime = readIntAt(record, 119);
                crashCount = readIntAt(record, 123);
                completedStages = readIntAt(record, 127);

                for (i = 0; i < 5; ++i) {
                    saveFlags[i] = record[131 + i];
                }

                for (i = 0; i < 4; ++i) {
                    counterBytes[i] = record[136 + i];
                }

                for (i = 0; i < 4; ++i) {
                    cellGrid[i][0] = readIntAt(record, 140 + i * 2 * 4);
                    cellGrid[i][1] = readIntAt(record, 140 + i * 2 * 4 + 4);
                }

                for (i = 0; i < 2; ++i) {
                    bonusPoints2[i][0] = readIntAt(record, 172 + i * 2 * 4);
                    bonusPoints2[i][1] = readIntAt(record, 172 + i * 2 * 4 + 4);
                }

                for (i = 0; i < 6; ++i) {
                    extraFlags[i] = record[188 + i];
                }

                ammoA = record[194];
                ammoB = record[195];
                ammoC = record[196];
                ammoD = record[197];
                bonusCollected = record[198] != 0;
                // When the clock went backwards the method still returns true, but the actors are
                // not reloaded.
                if (elapsed < 0L) {
                    return true;
                }
                if (actors[0] != null) {
                    actors[0].updateFlags();
                }

                if (actors[1] != null) {
                    actors[1].updateFlags();
                }
            } catch (Exception e) {
                return false;
            }
        } else {
            try {
                RecordStore rs;
                byte[] previous;
                // The previous record is read first, so that an actor missing now keeps its saved
                // table instead of the defaults.
                if ((rs = RecordStore.openRecordStore("Catz", true)).getNumRecords() == 0) {
                    previous = null;
                    rs.closeRecordStore();
                    System.gc();
                    Thread.yield();
                } else {
                    previous = rs.getRecord(1);
                    rs.closeRecordStore();
                    System.gc();
                    Thread.yield();
                }

                byte[] data = new byte[199];
                // The store is opened a second time for the write, and closed only on success.
                RecordStore store = RecordStore.openRecordStore("Catz", true);
                if (actors[0] != null) {
                    for (i = 0; i < 10; ++i) {
                        writeInt(data, 0 + i * 4, actors[0].stats[i]);
                    }
                } else if (previous != null) {
                    System.arraycopy(previous, 0, data, 0, 40);
                } else {
                    // Default table written only when there is neither an actor nor a previous
                    // record.
                    writeInt(data, 0, 4000);
                    writeInt(data, 4, 7000);
                    writeInt(data, 8, 4000);
                    writeInt(data, 12, 2000);
                    writeInt(data, 16, 1000);
                    writeInt(data, 20, 9900);
                    writeInt(data, 24, 6000);
                    writeInt(data, 28, 6000);
                    writeInt(data, 32, 6000);
                    writeInt(data, 36, 6000);
                }

                if (actors[1] != null) {
                    for (i = 0; i < 10; ++i) {
                        writeInt(data, 40 + i * 4, actors[1].stats[i]);
                    }
                } else if (previous != null) {
                    System.arraycopy(previous, 40, data, 40, 40);
                } else {
                    writeInt(data, 40, 4000);
                    writeInt(data, 44, 7000);
                    writeInt(data, 48, 4000);
                    writeInt(data, 52, 2000);
                    writeInt(data, 56, 1000);
                    writeInt(data, 60, 9900);
                    writeInt(data, 64, 6000);
                    writeInt(data, 68, 6000);
                    writeInt(data, 72, 6000);
                    writeInt(data, 76, 6000);
                }

                writeInt(data, 80, bufPos);
                writeLong(data, 84, System.currentTimeMillis());
                data[92] = (byte) bossTimer;
                data[93] = (byte) (bossAlive ? 1 : 0);
                data[94] = (byte) savedProgress;
                // storyProgress is synced with the saved level, as on load.
                storyProgress = savedProgress;
                data[95] = (byte) previousLevel;
                writeInt(data, 96, coins);

                for (i = 0; i < 2; ++i) {
                    for (k = 0; k < 3; ++k) {
                        data[100 + i * 3 + k] = frameTable[i][k];
                    }
                }

                for (i = 0; i < 2; ++i) {
                    // Names are converted with the default encoding; up to 5 bytes are copied,
                    // longer names are cut and shorter ones padded with spaces (32).
                    byte[] nameBytes = entryText[i].getBytes();

                    for (k = 0; k < 5; ++k) {
                        if (k < entryText[i].length()) {
                            data[106 + i * 5 + k] = nameBytes[k];
                        } else {
                            data[106 + i * 5 + k] = 32;
                        }
                    }
                }

                data[117] = cellLevels[0];
                data[118] = cellLevels[1];
                writeInt(data, 119, bestStageTime);
                writeInt(data, 123, crashCount);
                writeInt(data, 127, completedStages);

                for (i = 0; i < 5; ++i) {
                    data[131 + i] = saveFlags[i];
                }

                for (i = 0; i < 4; ++i) {
                    data[136 + i] = counterBytes[i];
                }

                for (i = 0; i < 4; ++i) {
                    writeInt(data, 140 + i * 2 * 4, cellGrid[i][0]);
                    writeInt(data, 140 + i * 2 * 4 + 4, cellGrid[i][1]);
                }

                for (i = 0; i < 2; ++i) {
                    writeInt(data, 172 + i * 2 * 4, bonusPoints2[i][0]);
                    writeInt(data, 172 + i * 2 * 4 + 4, bonusPoints2[i][1]);
                }

                for (i = 0; i < 6; ++i) {
                    data[188 + i] = extraFlags[i];
                }

                data[194] = ammoA;
                data[195] = ammoB;
                data[196] = ammoC;
                data[197] = ammoD;
                data[198] = (byte) (bonusCollected ? 1 : 0);
                // In a new store the first added record gets id 1, which is the id that the load
                // path and later saves use.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }

                store.closeRecordStore();
                System.gc();
                Thread.yield();
            } catch (Exception e) {
                return false;
            }
        }
        System.gc();
        Thread.yield();
        return true;
    }

    /**
     * Runs only while input is not blocked and actor 4 is in state 9. Key 6 cancels and returns.
     * In actor 0 state 71 key 5 presses push bonusMeter up. Otherwise key 5 toggles bonusDone,
     * which lifts bonusActor and then loops the trail's free end; an available item ends the loop
     * and sends actor 4 to it.
     */
    static final void updateCatMovement() {
        if (!blockInput) {
            if (actors[4].animId == 9) {
                boolean gotoBonus = false;

                // Looked up before the cancel check, though only used after it.
                int itemIndex = firstItemIndex();
                if (keyStates[6] < 0) {
                    handleEvent(34, 0);
                    cursorActor.sequence = -1;
                    // The hero's target is cleared only when storyProgress is not 99 and the hero is
                    // idle; actionState is cleared either way.
                    if (storyProgress != 99 && isHeroIdle()) {
                        actors[0].nextGridX = -1;
                        actors[0].nextGridY = -1;
                        actors[0].active = true;
                    }
                    actors[0].actionState = -1;
                    setMapIndex(0);
                    resetSession();
                    bonusDone = false;
                    animFrame = 0;
                    return;
                }
                if (actors[0].animId == 71) {
                    hintTimer = 5;
                    if (keyStates[5] == 1) {
                        // Each press adds scaleTilt(140) and nudges actor 4 one pixel right (0)
                        // or down (1); any other roll leaves it in place.
                        int direction = randomRange(0, 2);
                        bonusMeter += scaleTilt(140);
                        if (direction == 0) {
                            actors[4].posX += 256;
                        } else if (direction == 1) {
                            actors[4].posY += 256;
                        }
                        // Reaching 1000 moves actor 0 to state 67 with timer 5 set to 700.
                        if (bonusMeter >= 1000) {
                            actors[0].adjustStat(5, 700);
                            actors[0].animId = 67;
                        }
                    } else {
                        // With no press, actor 4 snaps back to its 16-pixel tile boundary plus 8
                        // fixed-point units, which undoes the nudges.
                        actors[4].posX = (actors[4].posX >> 12 << 12) + 8;
                        actors[4].posY = (actors[4].posY >> 12 << 12) + 8;
                    }
                } else if (actors[0].animId != 70) {
                    if (keyStates[5] == 1) {
                        bonusDone = !bonusDone;
                        if (bonusDone) {
                            animFrame = 0;
                            lineGap = 0;
                            // Switching on starts bonusActor at the trail's free end, clamped to
                            // two tiles above the map bottom if it lies below the map.
                            bonusActor.posX = columnPhases[11];
                            bonusActor.posY = columnLengths[11];
                            if (bonusActor.posY > mapHeight * 16 << 8) {
                                bonusActor.posY = (mapHeight - 2) * 16 << 8;
                            }
                        } else {
                            // Switching off records in whole pixels how far bonusActor is above
                            // the free end.
                            lineGap = columnLengths[11] - bonusActor.posY >> 8;
                        }
                        // Either way any running straight line is stopped.
                        lineLeft = 0;
                        difficulty = -1;
                    } else {
                        // Without a press cycleIndex counts down from 5 to 0 and wraps back to 5.
                        cycleIndex--;
                        if (cycleIndex < 0) {
                            cycleIndex = 5;
                        }
                    }
                } else {
                    cycleIndex--;
                    if (cycleIndex < 0) {
                        cycleIndex = 5;
                    }
                }
                if (bonusDone) {
                    // Rise phase: 5 pixels per tick until 50 pixels, so 10 ticks, ending early if
                    // the top tile row is reached.
                    if (lineGap < 50) {
                        bonusActor.posY -= 256 * 5;
                        lineGap += 5;
                        if (bonusActor.posY < 4096) {
                            bonusActor.posY = 4096;
                            lineGap = 50;
                        }
                    } else {
                        int stepX;
                        int stepY;
                        // Loop phase: animFrame counts 1 to 31 then 0; frames 0 to 6 step
                        // up-right, 7 to 14 down-left, 15 to 22 up-left and 23 to 31 down-right,
                        // one pixel on each axis per tick.
                        animFrame = animFrame + 1 & 31;
                        if (animFrame < 15) {
                            if (animFrame < 7) {
                                stepX = 256;
                                stepY = -256;
                            } else {
                                stepX = -256;
                                stepY = 256;
                            }
                        } else if (animFrame <= 22) {
                            stepX = -256;
                            stepY = -256;
                        } else {
                            stepX = 256;
                            stepY = 256;
                        }

                        columnPhases[11] += stepX;
                        columnLengths[11] += stepY;
                        if (followActor != null) {
                            followActor.posX = columnPhases[11];
                            followActor.posY = columnLengths[11];
                        }

                        // Reversing puts the free end at index 0, so the pass re-spaces the middle
                        // points behind it while the end tied to the actor stays where it is; the
                        // second reverse restores the order.
                        reversePath();
                        advancePath(0, 10, 1);
                        reversePath();
                    }
                } else if (animFrame > 0) {
                    // Drop phase after switching off: bonusActor descends 5 pixels per tick until
                    // it reaches the free end, then animFrame returns to 0.
                    if (bonusActor.posY < columnLengths[11]) {
                        bonusActor.posY += 25600 / 20;
                    } else {
                        animFrame = 0;
                    }
                }

                // An available item ends any loop, puts actor 4 on the free end's row (no higher
                // than tile row 1) and sends it to the item.
                if (itemIndex >= 0 && actors[0].animId != 71) {
                    if (bonusDone) {
                        bonusDone = false;
                        animFrame = 0;
                        bonusActor.posY = columnLengths[11];
                        if (bonusActor.posY > mapHeight * 16 << 8) {
                            bonusActor.posY = (mapHeight - 2) * 16 << 8;
                        }
                        actors[4].posY = bonusActor.posY;
                        if (actors[4].posY >> 12 <= 1) {
                            actors[4].posY = 4096;
                        }
                        lineLeft = 0;
                        difficulty = -1;
                    }
                    actors[4].tryMoveDir(itemIndex, itemIndex, false);
                    cycleIndex = 5;
                    gotoBonus = true;
                }

                if (gotoBonus) {
                    // The hint is hidden and the timer refilled only on the first such tick, as
                    // sequence is -1 afterwards.
                    if (buttonFire.sequence != -1) {
                        buttonFire.sequence = -1;
                        hintTimer = 60;
                    }
                } else {
                    // With no item the timer runs down and the hint returns once it goes negative.
                    hintTimer--;
                    if (hintTimer < 0) {
                        buttonFire.setSequence(9);
                    }

                }
            }
        }
    }

    static final void setMapIndex(int index) {
        columnIndex = index;
    }

    static final void setTrackedActors(Unit bonus, Unit follow) {
        bonusActor = bonus;
        followActor = follow;
    }

    /**
     * Collapses points 0 to count - 1 onto bonusActor's position; count must not exceed the 12
     * points that the other methods use.
     */
    static final void fillPath(int count) {
        int x = bonusActor.posX;
        int y = bonusActor.posY;

        for (int i = 0; i < count; ++i) {
            columnPhases[i] = x;
            columnLengths[i] = y;
        }

    }

    /**
     * Temporary copies are needed because the arrays are reversed in place; two calls in a row
     * restore the original order.
     */
    static final void reversePath() {
        int i;
        int[] xs = new int[12];
        int[] ys = new int[12];

        for (i = 0; i < 12; ++i) {
            xs[11 - i] = columnPhases[i];
            ys[11 - i] = columnLengths[i];
        }

        for (i = 0; i < 12; ++i) {
            columnPhases[i] = xs[i];
            columnLengths[i] = ys[i];
        }

    }

    /**
     * Advances the trail one tick. With no bonusActor only a running straight line moves it. With
     * one, a running line takes priority unless bonusDone is set; otherwise the trail reacts to
     * whether the actor moved since the last tick.
     */
    static final void updateTrailing() {
        int x;
        int y;
        if (bonusActor == null) {
            if (lineLeft > 0 && difficulty != -1) {
                x = columnPhases[11];
                y = columnLengths[11];
                // The free end is offset by the remaining lineLeft; e.g. starting at 1024 it moves
                // 4, 3, 2 and 1 pixels on four ticks, then stops.
                if (difficulty == 0) {
                    y -= lineLeft;
                } else if (difficulty == 1) {
                    y += lineLeft;
                } else if (difficulty == 2) {
                    x -= lineLeft;
                } else {
                    x += lineLeft;
                }

                // Any cell value other than -1 turns the line around (0 and 1 swap, 2 and 3 swap)
                // without moving the end on this tick.
                if (getCellValue(x, y) != -1) {
                    switch (difficulty) {
                        case 0: case 2:
                            ++difficulty;
                            break;
                        case 1: case 3:
                            --difficulty;
                            break;
                        default:
                            break;
                    }
                } else {
                    columnPhases[11] = x;
                    columnLengths[11] = y;
                    if (followActor != null) {
                        followActor.posX = columnPhases[11];
                        followActor.posY = columnLengths[11];
                    }

                    reversePath();
                    advancePath(0, 11, 1);
                    reversePath();
                }

                // If the free end's pixel position has not changed since the last check, it is
                // snapped to the middle of its 16-pixel tile (+2048).
                if (lastTileX == columnPhases[11] >> 8 && lastTileY == columnLengths[11] >> 8) {
                    columnPhases[11] = (columnPhases[11] >> 12 << 12) + 2048;
                    columnLengths[11] = (columnLengths[11] >> 12 << 12) + 2048;
                } else {
                    lastTileX = columnPhases[11] >> 8;
                    lastTileY = columnLengths[11] >> 8;
                }

                lineLeft -= 256;
            }
            return;
        }
        x = bonusActor.posX;
        y = bonusActor.posY;
        // Only a straight line started while bonusDone is false is handled here.
        if (!bonusDone && lineLeft > 0 && difficulty != -1) {
            int headX = columnPhases[11];
            int headY = columnLengths[11];
            if (difficulty == 0) {
                headY -= lineLeft;
            } else if (difficulty == 1) {
                headY += lineLeft;
            } else if (difficulty == 2) {
                headX -= lineLeft;
            } else {
                headX += lineLeft;
            }

            if (getCellValue(headX, headY) != -1) {
                switch (difficulty) {
                    case 0: case 2:
                        ++difficulty;
                        break;
                    case 1: case 3:
                        --difficulty;
                        break;
                    default:
                        break;
                }
            } else {
                columnPhases[11] = headX;
                columnLengths[11] = headY;
                if (followActor != null) {
                    followActor.posX = columnPhases[11];
                    followActor.posY = columnLengths[11];
                }

                updateFollowers();
            }

            lineLeft -= 256;
            return;
        }
        // Point 0 already at the actor means the actor has not moved since the last tick.
        if (columnPhases[0] == x && columnLengths[0] == y) {
            if (actors[0] != null && actors[0].animId == 71) {
                int roll;
                // Each still tick in state 71 drains the meter by scaleTilt(-20) or
                // scaleTilt(-40) on rolls 0 and 1; other rolls leave it.
                if ((roll = randomRange(0, 3)) == 0) {
                    bonusMeter += scaleTilt(-20);
                } else if (roll == 1) {
                    bonusMeter += scaleTilt(-40);
                }

                // Dropping below -1000 re-targets the trail on actor 0, moves it to state 72 with
                // a random variant and timer 5 set to 1000, and switches to scene 7.
                if (bonusMeter < -1000) {
                    bonusActor = actors[0];
                    actors[0].extraA = randomRange(16, 48);
                    actors[0].animId = 72;
                    actors[0].adjustStat(5, 1000);
                    cursorActor.sequence = -1;
                    setScene(7);
                    if (storyProgress < 39) {
                        enterMenu();
                    }

                    // The return happens only on the first such event; after that the method falls
                    // through to the final return.
                    if (!bonusCollected) {
                        bonusCollected = true;
                        return;
                    }
                }
            } else {
                if (lastTileX == columnPhases[11] >> 8 && lastTileY == columnLengths[11] >> 8) {
                    columnPhases[11] = (columnPhases[11] >> 12 << 12) + 2048;
                    columnLengths[11] = (columnLengths[11] >> 12 << 12) + 2048;
                    return;
                }
                lastTileX = columnPhases[11] >> 8;
                lastTileY = columnLengths[11] >> 8;
            }
            return;
        }
        // When the actor moved, point 0 follows it, 8 pixels higher in state 73, and the rest of
        // the trail is dragged behind.
        columnPhases[0] = x;
        columnLengths[0] = y;
        if (actors[0] != null && actors[0].animId == 73) {
            columnLengths[0] -= 2048;
        }

        if (actors[0] != null && actors[0].animId == 70) {
            updateFollowers();
            return;
        }

        advancePath(0, 11, 1);
    }

    // Pulls each trail point to a fixed distance from its predecessor, walking from 'from' towards 'to'.
    static final void advancePath(int from, int to, int step) {
        // The end index is reached only by stepping from 'from', and the points from 'from' +
        // 'step' through 'to' are rewritten. The y passed to vectorAngle is negated and the result
        // negated back, because screen y grows downward. The y offset uses sinTable[64 - angle], a
        // quarter turn of the 256 steps away, so each point lands 4 × table amplitude fixed-point
        // units from its predecessor.
        for (int index = from; index != to; index += step) {
            int prevX = columnPhases[index];
            int prevY = columnLengths[index];
            int angle = vectorAngle(columnPhases[index + step] - prevX, -(columnLengths[index + step] - prevY)) & 255;
            columnPhases[index + step] = prevX + sinTable[angle & 255] * 4;
            columnLengths[index + step] = prevY + sinTable[64 - angle & 255] * 4 * -1;
        }
    }

    /**
     * The forward pass re-spaces points 1 to 10 from point 0; the reversed pass then re-spaces
     * every point from the free end, which can pull point 0 away from actor 4.
     */
    static final void updateFollowers() {
        advancePath(0, 10, 1);
        reversePath();
        advancePath(0, 11, 1);
        reversePath();
        // If point 0 drifted, points 0 to 10 are shifted by the same amount so that point 0 sits
        // on actor 4 again, then re-spaced forward, which also moves the free end.
        if (actors[4].posX != columnPhases[0] || actors[4].posY != columnLengths[0]) {
            int shiftX = actors[4].posX - columnPhases[0];
            int shiftY = actors[4].posY - columnLengths[0];

            for (int i = 0; i < 11; ++i) {
                columnPhases[i] += shiftX;
                columnLengths[i] += shiftY;
            }

            advancePath(0, 11, 1);
        }
    }

    /**
     * Draws a 30 by 8 box centred on x with its top 18 pixels above y: black fill, white
     * (0xFFFFFF) outline, a green (0x00FF00) bar from the centre and a white centre line. Negative
     * values grow left and positive values right, 14 pixels at 1000 in magnitude; e.g. -500 gives
     * a 7-pixel bar ending at the centre. Values past 1000 in magnitude are not clamped.
     */
    static final void drawBonusMeter(int x, int y) {
        int left = x - 15;
        int top = y - 10 - 8;
        screenGraphics.setColor(0);
        screenGraphics.fillRect(left, top, 30, 8);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(left, top, 30, 8);
        int barWidth;
        int barLeft;
        if (bonusMeter < 0) {
            barWidth = bonusMeter * 14 / -1000;
            barLeft = left + 15 - barWidth;
        } else {
            barLeft = left + 15;
            barWidth = bonusMeter * 14 / 1000;
        }

        screenGraphics.setColor(65280);
        screenGraphics.fillRect(barLeft, top + 2, barWidth, 5);
        screenGraphics.setColor(16777215);
        screenGraphics.drawLine(left + 15, top, left + 15, top + 8);
        // idleTick cycles 0 to 3 on every call, animating the sprite painted 10 pixels above the
        // box's centre.
        ++idleTick;
        if (idleTick >= 4) {
            idleTick = 0;
        }

        sprites[85].drawFrameRecord(screenGraphics, 0, idleTick, left + 15, top - 10, 0, 0, 0);
    }
}
