/*
 * Runs a shop on a MIDP Canvas: a 2x2 grid of four categories and, inside one category, a two-row
 * scrolling list of priced items. All state is static and shared by every method. showMenu is the
 * per-frame entry point: it shows the list when elapsedMillis is 0 or more and the grid when it is
 * negative, and each view reads keyStates, draws over a cached background image and ends with
 * drawDialog. A purchase goes through a yes/no dialog to purchaseLevel, which checks coins,
 * records the purchase in saveFlags or flags, queues an event and opens a result dialog through
 * prepareDialog. loadStage must run its depths in order, because later steps use sprites loaded by
 * earlier ones.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Draws pointCount - 1 connected segments in a fixed colour. Each point is moved by origin
     * minus camera in 8.8 units, then shifted back to whole pixels. A pointCount of 1 or less
     * draws nothing.
     */
    static final void drawPath(int pointCount, int originX, int originY, int cameraX, int cameraY) {
        int lastX = 0;
        int lastY = 0;
        int lastIndex = 0;
        screenGraphics.setColor(14574010);

        for (int point = 0; point < pointCount - 1; point++) {
            int x1 = columnPhases[point] - (cameraX << 8) + (originX << 8);
            int y1 = columnLengths[point] - (cameraY << 8) + (originY << 8);
            int x2 = columnPhases[point + 1] - (cameraX << 8) + (originX << 8);
            int y2 = columnLengths[point + 1] - (cameraY << 8) + (originY << 8);
            screenGraphics.drawLine((x1 >> 8) * 1 / 1, (y1 >> 8) * 1 / 1, (x2 >> 8) * 1 / 1, (y2 >> 8) * 1 / 1);
        }
    }

    /**
     * Scales value by (1000 ± lineLeft) * 4 / 2000, and only when value has the same sign as
     * lineLeft. Negative results are held at -10 or below, positive ones at 50 or above.
     * Example: lineLeft = -900 and value = -100 give factor 400 and -20. Value -40 gives -8,
     * which is raised to -10.
     */
    static final int scaleTilt(int value) {
        if (lineLeft < 0 && value < 0) {
            // + binds before <<, so this is (1000 + lineLeft) * 4.
            int factor = 1000 + lineLeft << 2;
            if (value * factor / 2000 < -10) {
                return value * factor / 2000;
            } else {
                return -10;
            }
        } else if (lineLeft > 0 && value > 0) {
            int factor = 1000 - lineLeft << 2;
            if (value * factor / 2000 > 50) {
                return value * factor / 2000;
            } else {
                return 50;
            }
        } else {
            return value;
        }
    }

    /**
     * Moves each of the first 11 points by randomRange(0, 5) - 2 whole pixels on each axis. The <<
     * 8 converts the pixel offset to 8.8 units, so both arrays must hold at least 11 entries.
     */
    static final void jitterPoints() {
        for (int point = 0; point < 11; point++) {
            int dx = randomRange(0, 5) - 2;
            int dy = randomRange(0, 5) - 2;
            columnPhases[point] += dx << 8;
            columnLengths[point] += dy << 8;
        }
    }

    /**
     * Writes event into the first slot that holds none of the codes 8, 19 or 47. A duplicate is
     * only detected among the slots scanned before that first free slot. When all four slots hold
     * those codes, the event is dropped.
     */
    static final void queueEvent(int event) {
        for (int slot = 0; slot < cellCounts.length; slot++) {
            if (cellCounts[slot] != 8 && cellCounts[slot] != 19 && cellCounts[slot] != 47) {
                cellCounts[slot] = event;
                return;
            }

            if (cellCounts[slot] == event) {
                return;
            }
        }
    }

    /**
     * Returns false only when the category 2 item has been bought (its bit in flags is set) and
     * its count has reached 5. An unknown level keeps notBought at 1 and returns true. The bit and
     * counter for each level match the refill cases in purchaseLevel.
     */
    static final boolean isLevelOpen(int level) {
        byte count = 0;
        int notBought = 1;
        switch (level) {
            case 0:
                notBought = (flags[7] & 2) == 0 ? 1 : 0;
                count = ammoC;
                break;
            case 1:
                notBought = (flags[7] & 4) == 0 ? 1 : 0;
                count = ammoD;
                break;
            case 2:
                notBought = (flags[6] & 2) == 0 ? 1 : 0;
                count = ammoA;
                break;
            case 3:
                notBought = (flags[6] & 4) == 0 ? 1 : 0;
                count = ammoB;
        }

        if (notBought != 0) {
            return true;
        } else if (count < 5) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the unlock bit that purchaseLevel sets in saveFlags. Category 2, unknown categories
     * and unknown items leave flagIndex or bit at -1 and return false.
     */
    static final boolean isItemUnlocked(int category, int item) {
        byte flagIndex = -1;
        byte bit = -1;
        switch (category) {
            case 0:
                flagIndex = 4;
                switch (item) {
                    case 0:
                        bit = 0;
                        break;
                    case 1:
                        bit = 1;
                }
                break;
            case 1:
                flagIndex = 3;
                switch (item) {
                    case 0:
                        bit = 0;
                        break;
                    case 1:
                        bit = 1;
                }
                break;
            case 3:
                flagIndex = 2;
                switch (item) {
                    case 0:
                        bit = 0;
                }
        }

        if (flagIndex != -1 && bit != -1) {
            if ((saveFlags[flagIndex] & 1 << bit) != 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * elapsedMillis doubles as the list cursor, so a value of 0 or more draws the item list and -1
     * draws the category grid. The money counter and the overlay from paintDialog are drawn on top
     * of either view.
     */
    static final void showMenu() {
        font.currentPalette = 3;
        if (elapsedMillis >= 0) {
            drawLevelSelect();
        } else {
            drawMainMenu2();
        }

        updateFade();
        drawCounter(1, 123, 190, 24);
        paintDialog();
    }

    /**
     * Draws "$" followed by the whole coin amount, e.g. coins 2560 gives "$10". The font colour is
     * restored afterwards, so the caller's colour is unaffected. The anchor 24 matches Graphics
     * TOP | RIGHT.
     */
    static final void drawCounter(int color, int x, int y, int anchor) {
        String text = "";
        int amount = coins >> 8;
        String withSign = text + "$";
        text = withSign + amount;
        int oldColor = font.currentPalette;
        font.currentPalette = color;
        font.drawText(screenGraphics, text, x - 5, y + 4, anchor);
        font.currentPalette = oldColor;
    }

    /**
     * Chooses the title of the item just bought with the same string ids that drawLevelSelect uses
     * for its rows. Category 2 has its own per-item order, and the other categories use base +
     * index. Sets menuState 5 so drawDialog shows that title above message 102.
     */
    static final void prepareDialog() {
        if (fadeLevel == 2) {
            switch (elapsedMillis) {
                case 0:
                    messageId = 40;
                    break;
                case 1:
                    messageId = 44;
                    break;
                case 2:
                    messageId = 43;
                    break;
                case 3:
                    messageId = 41;
            }
        } else {
            switch (fadeLevel) {
                case 0:
                    messageId = 90 + elapsedMillis;
                    break;
                case 1:
                    messageId = 92 + elapsedMillis;
                    break;
                case 3:
                    messageId = 96 + elapsedMillis;
            }
        }

        menuState = 5;
        messageY = 112;
        message = getString(102);
    }

    /**
     * Paints frame 10 as a prefix, then the digits 7 pixels apart. The divisor starts at 1000 but
     * is divided before its first use, so at most three digits are drawn. Example: 45 skips the
     * hundreds digit and paints 4 and 5. A value of 0 paints only the prefix.
     */
    static final void drawDigits(int value, int x, int y, int color) {
        SpriteSheet digits = sprites[54];
        boolean leading = true;
        int divisor = 1000;
        digits.currentPalette = color;
        digits.drawFrame(screenGraphics, 10, x, y, 0, 0, 0);
        x += 7;

        // leading zeros are skipped
        do {
            divisor /= 10;
            int digit = value / divisor;
            if (!leading || digit > 0) {
                digits.drawFrame(screenGraphics, digit, x, y, 0, 0, 0);
                x += 7;
                leading = false;
            }

            value %= divisor;
        } while (divisor > 1);

    }

    /**
     * Draws the open message over panel frame 38 and animates extraActor on every frame. Yes/no
     * kinds let keyStates value 1 on keys 1 and 2 move the ">" between the rows of strings 12 and
     * 13, wrapping at both ends. The kind 5 dialog also sets the title text for messageId.
     */
    static final void drawDialog() {
        if (message != null) {
            sprites[53].drawFrame(screenGraphics, 38, 104, 104, 0, 0, 0);
            extraActor.advance();
            extraActor.paint(screenGraphics);
            if (menuState != 2 && menuState != 3 && menuState != 1) {
                if (menuState == 5) {
                    sprites[53].drawFrame(screenGraphics, 36, 104, 104, 0, 0, 0);
                    font.currentPalette = 3;
                    SpriteSheet.setStringArg(getString(messageId), 0);
                    message = wrapText(message, 112);
                    font.drawTextLines(screenGraphics, message, 61, 90, 6);
                } else {
                    sprites[53].drawFrame(screenGraphics, 36, 104, 104, 0, 0, 0);
                    font.currentPalette = 3;
                    message = wrapText(message, 112);
                    font.drawTextLines(screenGraphics, message, 61, 90, 6);
                }
            } else {
                // These tests use the value 1, while the menus act on negative values, so the
                // choice moves on a different key state from the one that confirms.
                if (keyStates[1] == 1) {
                    if (--exitRequest < 0) {
                        exitRequest = 1;
                    }
                } else if (keyStates[2] == 1) {
                    ++exitRequest;
                    if (exitRequest > 1) {
                        exitRequest = 0;
                    }
                }

                sprites[53].drawFrame(screenGraphics, 37, 104, 104, 0, 0, 0);
                font.currentPalette = 3;
                message = wrapText(message, 112);
                font.drawTextLines(screenGraphics, message, 61, 34, 20);
                font.drawText(screenGraphics, getString(12), 101, 80, 20);
                font.drawText(screenGraphics, getString(13), 101, 80 + barHeightUnit, 20);
                font.drawText(screenGraphics, ">", 86, 80 + exitRequest * barHeightUnit, 20);
            }

        }
    }

    /**
     * Item list for category fadeLevel. It shows two rows starting at levelNumber, with
     * elapsedMillis as the cursor. Input is read only when busyTimer2 has run out and paused2 is
     * clear. Selecting an item that is not locked and that coins can pay for opens a purchase
     * dialog. Back returns to the grid.
     */
    static final void drawLevelSelect() {
        byte itemCount = 0;
        byte spriteBase = 0;
        byte stringBase = 0;
        switch (fadeLevel) {
            case 0:
                itemCount = 2;
                spriteBase = 20;
                stringBase = 90;
                break;
            case 1:
                itemCount = 2;
                spriteBase = 33;
                stringBase = 92;
                break;
            case 2:
                itemCount = 4;
                spriteBase = 4;
                stringBase = 40;
                break;
            case 3:
                itemCount = 1;
                spriteBase = 59;
                stringBase = 96;
        }

        // While a message is open, select only closes it. The selected action then runs only when
        // the dialog was left on row 0.
        if (busyTimer2 <= 0 && !paused2) {
            if (message != null) {
                if (keyStates[5] < 0) {
                    message = null;
                    if (exitRequest == 0) {
                        if (menuState == 2) {
                            purchaseLevel(fadeLevel, elapsedMillis);
                        } else if (menuState == 3) {
                            resetState();
                            cloudIndex = -1;
                            saveLoadRecord(true);
                            mode2 = 0;
                            gameState = 30;
                        }
                    }
                }
            } else if (keyStates[1] < 0) {
                if (elapsedMillis > 0) {
                    --elapsedMillis;
                    // When the cursor moves above the visible pair, the view scrolls up by 2:
                    // levelNumber 2 and cursor 2 → 1 give levelNumber 0.
                    if (elapsedMillis < levelNumber) {
                        levelNumber -= 2;
                    }
                }
            } else if (keyStates[2] < 0) {
                if (elapsedMillis < itemCount - 1) {
                    ++elapsedMillis;
                    // When the cursor moves below the visible pair, the view scrolls down: with 4
                    // items, cursor 1 → 2 moves levelNumber from 0 to 2.
                    if (elapsedMillis >= levelNumber + 2) {
                        levelNumber += 2;
                    }
                }
            } else if (keyStates[5] >= 0 && keyStates[15] >= 0) {
                if (keyStates[14] < 0 || keyStates[6] < 0) {
                    // Returning to the grid marks the background dirty, because the grid uses a
                    // different background frame.
                    elapsedMillis = -1;
                    dirtyFlags2 |= 8;
                    return;
                }
            } else {
                // && binds first. Category 2 items are locked once maxed out. Other categories are
                // locked once already unlocked, and isItemUnlocked is always false for category 2.
                boolean locked = fadeLevel == 2 && !isLevelOpen(elapsedMillis) || isItemUnlocked(fadeLevel, elapsedMillis);
                if (!locked && coins >= gridCells[fadeLevel][elapsedMillis] << 8) {
                    menuState = 2;
                    messageY = 112;
                    message = getString(99);
                    exitRequest = 1;
                }
            }
        }

        // The static background and title are painted once into backGraphics. Every frame after
        // that only copies backgroundImage.
        if ((dirtyFlags2 & 8) != 0) {
            sprites[53].drawFrame(backGraphics, 20, 104, 104, 0, 0, 0);
            sprites[73].drawText(backGraphics, getString(89), 104, 12, 17);
            // -9 is ~8, so this clears only the background-dirty bit.
            dirtyFlags2 &= -9;
        }

        screenGraphics.drawImage(backgroundImage, 0, 0, 20);
        // Up and down arrows appear only when there are rows above or below the view. They bob by
        // spinFrame >> 1, which is 0 to 3 pixels.
        if (levelNumber > 0) {
            sprites[53].drawFrame(screenGraphics, 15, 104, 53 - (spinFrame >> 1), 0, 0, 0);
        }

        if (levelNumber + 2 < itemCount) {
            sprites[53].drawFrame(screenGraphics, 16, 104, 180 + (spinFrame >> 1), 0, 0, 0);
            if (storyProgress == 81) {
                boxActor.fixedX = 104 << 8;
                boxActor.fixedY = 180 << 8;
                boxActor.paint(screenGraphics);
                boxActor.advance();
            }
        }

        int rowY = 65;

        // row is incremented at the end of the body rather than in the header, so a break from
        // drawRow still advances to the next row. rowY goes 65, then 125.
        for (int row = 0; row < 2 && row + levelNumber < itemCount; rowY += 60) {
            sprites[53].drawFrame(screenGraphics, 5, 13, rowY, 0, 0, 0);
            // The selected row's highlight blinks by bit 8 of elapsedTotal, so it toggles every
            // 256 units.
            if (row == elapsedMillis - levelNumber && (elapsedTotal & 256L) != 0L) {
                sprites[53].drawFrame(screenGraphics, 14, 13, rowY, 0, 0, 0);
            }

            sprites[53].drawFrame(screenGraphics, 13, 74, rowY + 8, 0, 0, 0);
            sprites[53].drawFrame(screenGraphics, 18, 125, rowY + 22, 0, 0, 0);
            // messageY serves here as the wrap width for row labels.
            messageY = 57;
            drawRow: {
                String label;
                if (fadeLevel == 2) {
                    int slot = 0;
                    int iconFrame;
                    switch (row + levelNumber) {
                        case 0:
                            iconFrame = 48;
                            stringBase = 40;
                            break;
                        case 1:
                            iconFrame = 51;
                            stringBase = 44;
                            break;
                        case 2:
                            iconFrame = 50;
                            stringBase = 43;
                            break;
                        case 3:
                            iconFrame = 49;
                            stringBase = 41;
                            break;
                        default:
                            break drawRow;
                    }

                    label = getString(stringBase);
                    // A maxed-out refill shows string 104 and the grey icon frame (+6). The price
                    // is drawn in colour 1, the same as when it is unaffordable.
                    if (!isLevelOpen(row + levelNumber)) {
                        label = getString(104);
                        sprites[spriteBase].drawFrame(screenGraphics, iconFrame + 6, 37, rowY + 18, 0, 0, 0);
                        drawDigits(gridCells[fadeLevel][row + levelNumber], 156, rowY + 29, 1);
                        font.currentPalette = 3;
                    } else if (coins < gridCells[fadeLevel][row + levelNumber] << 8) {
                        sprites[spriteBase].drawFrame(screenGraphics, iconFrame + 6, 37, rowY + 18, 0, 0, 0);
                        drawDigits(gridCells[fadeLevel][row + levelNumber], 156, rowY + 29, 1);
                        font.currentPalette = 3;
                    } else {
                        sprites[spriteBase].drawFrame(screenGraphics, iconFrame, 37, rowY + 18, 0, 0, 0);
                        drawDigits(gridCells[fadeLevel][row + levelNumber], 156, rowY + 29, 0);
                        font.currentPalette = 0;
                    }
                } else {
                    label = getString(stringBase + levelNumber + row);
                    // Items already owned get tick frame 17 and are drawn in colour 1.
                    // Unaffordable items also use colour 1, and items that can be bought use
                    // colour 0.
                    if (isItemUnlocked(fadeLevel, row + levelNumber)) {
                        sprites[53].drawFrame(screenGraphics, 17, 142, rowY + 5, 0, 0, 0);
                        drawDigits(gridCells[fadeLevel][row + levelNumber], 156, rowY + 29, 1);
                        sprites[spriteBase + levelNumber + row].currentPalette = 1;
                        font.currentPalette = 3;
                    } else if (coins < gridCells[fadeLevel][row + levelNumber] << 8) {
                        drawDigits(gridCells[fadeLevel][row + levelNumber], 156, rowY + 29, 1);
                        sprites[spriteBase + levelNumber + row].currentPalette = 1;
                        font.currentPalette = 3;
                    } else {
                        drawDigits(gridCells[fadeLevel][row + levelNumber], 156, rowY + 29, 0);
                        sprites[spriteBase + levelNumber + row].currentPalette = 0;
                        font.currentPalette = 0;
                    }

                    sprites[spriteBase + levelNumber + row].drawFrame(screenGraphics, 0, 53, rowY + 20, 0, 0, 0);
                }

                label = wrapText(label, messageY);
                font.drawTextLines(screenGraphics, label, 101, rowY + 9, 20);
            }
            ++row;
        }

        font.currentPalette = 1;
        if (message == null && !paused2) {
            drawSoftKeyLabels(screenGraphics, getString(71), getString(84));
        }

        // spinFrame cycles 0 to 7 and drives the arrow bobbing.
        spinFrame = (spinFrame + 1) % 8;
        if (cursorDx == fadeLevel && cursorDy >= levelNumber && cursorDy < levelNumber + 2) {
            boxActor.fixedX = 13568;
            // 13568 is 53 << 8, the icon x. + binds before <<, so for the second visible row y is
            // (65 + 60 + 15) << 8 = 140 << 8.
            boxActor.fixedY = 65 + 60 * (cursorDy - levelNumber) + 15 << 8;
            boxActor.advance();
            boxActor.paint(screenGraphics);
        }

        drawDialog();
    }

    /**
     * Category grid. Directions move fadeLevel around the 2x2 layout with wrapping. Select opens
     * the list at item 0. Back asks whether to leave the shop. Any open dialog other than kind 1
     * is closed by keys 5, 15 or 14.
     */
    static final void drawMainMenu2() {
        if (busyTimer2 <= 0 && !paused2) {
            if (message != null) {
                if (menuState == 1) {
                    if (keyStates[5] < 0) {
                        message = null;
                        if (exitRequest == 0) {
                            if (actors[0] != null) {
                                // The actor values are set only when slot 0 holds an actor, and
                                // the shop state is then reset whether or not it did.
                                actors[0].adjustStat(7, -500);
                                actors[0].adjustStat(6, -500);
                            }

                            resetState();
                            mode2 = 0;
                            gameState = 30;
                        }

                        // The key 5 state is cleared after a select press that closes the leave
                        // dialog.
                        keyStates[5] = 0;
                    }
                } else if (keyStates[5] < 0 || keyStates[15] < 0 || keyStates[14] < 0) {
                    message = null;
                }
            } else if (keyStates[1] < 0) {
                // Up moves between rows: 1 - 2 = -1 wraps to 3, so the column is kept.
                fadeLevel -= 2;
                if (fadeLevel < 0) {
                    fadeLevel += 4;
                }
            } else if (keyStates[3] < 0) {
                --fadeLevel;
                if (fadeLevel < 0) {
                    fadeLevel = 3;
                }
            } else if (keyStates[2] < 0) {
                // Down is the same move as up on a two-row grid: (fadeLevel + 2) % 4.
                fadeLevel = (fadeLevel + 2) % 4;
            } else if (keyStates[4] < 0) {
                ++fadeLevel;
                if (fadeLevel >= 4) {
                    fadeLevel = 0;
                }
            } else {
                if (keyStates[5] < 0 || keyStates[15] < 0) {
                    elapsedMillis = 0;
                    levelNumber = 0;
                    dirtyFlags2 |= 8;
                    return;
                }

                if (keyStates[14] < 0 || keyStates[6] < 0) {
                    menuState = 1;
                    messageY = 112;
                    message = getString(101);
                    messageY = 112;
                    exitRequest = 1;
                }
            }
        }

        if ((dirtyFlags2 & 8) != 0) {
            sprites[53].drawFrame(backGraphics, 21, 104, 104, 0, 0, 0);
            sprites[73].drawText(backGraphics, getString(89), 104, 12, 17);
            dirtyFlags2 &= -9;
        }

        screenGraphics.drawImage(backgroundImage, 0, 0, 20);
        if ((elapsedTotal & 256L) != 0L) {
            // The selected quadrant's highlight frame is 22 + fadeLevel and blinks with bit 8 of
            // elapsedTotal.
            sprites[53].drawFrame(screenGraphics, 22 + fadeLevel, 104, 104, 0, 0, 0);
        }

        font.currentPalette = 0;
        font.drawText(screenGraphics, getString(82), 64, 86, 17);
        font.drawText(screenGraphics, getString(83), 146, 86, 17);
        font.drawText(screenGraphics, getString(86), 64, 156, 17);
        font.drawText(screenGraphics, getString(87), 146, 156, 17);
        if (message == null && !paused2) {
            font.currentPalette = 1;
            drawSoftKeyLabels(screenGraphics, getString(5), getString(73));
        } else if (paused2) {
            font.currentPalette = 2;
            drawSoftKeyLabels(screenGraphics, getString(71), null);
        }

        if (cursorDx != -1) {
            int markerX;
            int markerY;
            // Each category has fixed marker coordinates. Any other cursorDx returns before
            // drawDialog, so no dialog is drawn on that frame.
            switch (cursorDx) {
                case 0:
                    markerX = 62;
                    markerY = 72;
                    break;
                case 1:
                    markerX = 141;
                    markerY = 68;
                    break;
                case 2:
                    markerX = 62;
                    markerY = 137;
                    break;
                case 3:
                    markerX = 141;
                    markerY = 139;
                    break;
                default:
                    return;
            }

            boxActor.fixedX = markerX << 8;
            boxActor.fixedY = markerY << 8;
            boxActor.advance();
            boxActor.paint(screenGraphics);
        }

        drawDialog();
    }

    /**
     * Performs one loading step for the current depth, so the caller can spread loading over
     * several frames. Steps 1 and 2 must run in order, because boxActor wraps sprites[16], which
     * step 1 loads.
     */
    static final void loadStage() {
        switch (depth) {
            case 0:
                loadScreen(53);
                loadScreen(54);
                loadScreen(73);
                loadScreen(55);
                // extraActor is the animation that drawDialog updates behind every message. The
                // font slots set here are cleared by releaseMemory.
                extraActor = new Actor(sprites[55], 104, 104, null);
                extraActor.setSequence(0);
                font.cacheFrames(0, 0, 37, -1);
                font.cacheFrames(1, 0, 37, -1);
                return;
            case 1:
                // These are the item sheets read in drawLevelSelect through spriteBase: 4, 20 to
                // 21, 33 to 34 and 59.
                loadScreen(8);
                loadScreen(4);

                for (int index = 0; index < 2; index++) {
                    loadScreen(20 + index);
                }

                for (int index = 0; index < 2; index++) {
                    loadScreen(33 + index);
                }

                for (int index = 0; index < 1; index++) {
                    loadScreen(59 + index);
                }

                loadScreen(16);
                return;
            case 2: {
                int index = 0;
                boxActor = new Actor(sprites[16], 0, 0, null);
                boxActor.flags |= 64;
                boxActor.setSequence(0);
                return;
            }
            case 3:
                loadScreen(52);
                exitMarker = new Actor(sprites[52], 104, 104, null);
                exitMarker.flags |= 64;
                dirtyFlags2 |= 8;
                return;
            case 4:
                openPack("/28");
                // The prices read here are the gridCells rows used by both the list and
                // purchaseLevel.
                gridCells = readIntMatrix(8);
                closePack();
                loadStringTable("/23", 2);
                return;
            case 5:
                updateAllPlayers();
                // The sounds cached here are uncached again by resetState.
                cacheSound("/27", 4);
                cacheSound("/27", -1);
                closePack();
                queueSoundPlay(0, 4, 0, 100, 0);
                return;
            case 6:
                // The opening message is kind 0, so any of keys 5, 15 or 14 in the grid closes it.
                menuState = 0;
                if (storyProgress == 44) {
                    message = getString(196);
                } else {
                    message = getString(105);
                }

                messageY = 112;
        }

    }

    /**
     * Undoes the sound setup from loadStage step 5 and releases players 0 and 1. It runs whenever
     * the shop is left.
     */
    static final void resetState() {
        updateAllPlayers();
        uncacheSound(4);
        uncacheSound(-1);
        releasePlayer(0);
        releasePlayer(1);
    }

    /**
     * Drops exitMarker and the font slots set in loadStage step 0, then asks the VM to collect
     * garbage.
     */
    static final void releaseMemory() {
        exitMarker = null;
        font.releaseCache(0);
        font.releaseCache(1);
        System.gc();
        Thread.yield();
    }

    /**
     * Key 45 blocks every category except 0 and shows string 300. Otherwise, if coins cover the
     * price, it records the item, sets up a 16-tick fadeStep and opens the result dialog.
     * Unaffordable purchases do nothing.
     */
    static final void purchaseLevel(int category, int item) {
        int price = gridCells[category][item];
        if (storyProgress == 45 && category != 0) {
            menuState = 4;
            message = getString(300);
        } else {
            // Buying the item marked by the cursor removes the marker.
            if (category == cursorDx && item == cursorDy) {
                cursorDx = -1;
                cursorDy = -1;
            }

            if (coins >= price << 8) {
                int flagIndex = -1;
                int bit = -1;
                tickCount = 16;
                // Example: price 10 gives (-2560 + 128) / 16 = -152 per tick, and 16 ticks of -152
                // add up to -2432.
                fadeStep = (-price << 8) + 128;
                fadeStep /= 16;
                switch (category) {
                    case 0:
                        flagIndex = 4;
                        counterBytes[1] = (byte) item;
                        if (storyProgress != 45) {
                            queueEvent(8);
                        }

                        switch (item) {
                            case 0:
                                bit = 0;
                                break;
                            case 1:
                                bit = 1;
                        }
                        break;
                    case 1:
                        flagIndex = 3;
                        counterBytes[0] = (byte) item;
                        queueEvent(19);
                        switch (item) {
                            case 0:
                                bit = 0;
                                break;
                            case 1:
                                bit = 1;
                        }
                        break;
                    case 2:
                        flagIndex = 255;
                        switch (item) {
                            case 0:
                                // For any count of 0 or more, count + 5 is not below 5, so every
                                // refill sets the count to exactly 5. This is the value at which
                                // isLevelOpen reports the item as maxed.
                                ammoC = (byte) (ammoC + 5 < 5 ? ammoC + 5 : 5);
                                flags[7] |= 2;
                                break;
                            case 1:
                                ammoD = (byte) (ammoD + 5 < 5 ? ammoD + 5 : 5);
                                flags[7] |= 4;
                                break;
                            case 2:
                                ammoA = (byte) (ammoA + 5 < 5 ? ammoA + 5 : 5);
                                flags[6] |= 2;
                                break;
                            case 3:
                                ammoB = (byte) (ammoB + 5 < 5 ? ammoB + 5 : 5);
                                flags[6] |= 4;
                        }
                        break;
                    case 3:
                        flagIndex = 2;
                        switch (item) {
                            case 0:
                                queueEvent(47);
                                counterBytes[3] = 0;
                                bit = 0;
                        }
                }

                // 255 marks a refill, which has no unlock bit in saveFlags. If bit is still -1, 1
                // << -1 is 1 << 31, which casts to byte 0, so no flag changes.
                if (flagIndex != 255) {
                    saveFlags[flagIndex] |= (byte) (1 << bit);
                }

                prepareDialog();
                handleEvent(38, 0);
            }

        }
    }
}
