/*
 * Holds the game's shared state in static fields and runs several per-tick handlers against it: a
 * choice menu, a key sequence that opens an option editor, a pause menu drawn over a cached back
 * buffer, an analogue clock overlay, and tile-grid collision. Every method reads and writes the
 * same statics, so selection indices, key states and the map are shared without being passed
 * around. Most handlers check nextState first and return at once when it is not the state they
 * serve. Negative keyStates entries are treated as fresh presses and positive counts as held keys
 * for auto-repeat. The map stores one byte per tile, and world positions use 12 fractional bits,
 * so a tile is 4096 units wide.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable {

    static Actor currentLevel;
    static boolean toggleFlag;
    static int baseValue;
    static int minValue = Integer.MAX_VALUE;
    static int stepCount;
    static SpriteSheet spareSheet;
    static AnimSprite spareSprite;
    static AnimSprite markerSprite;
    /**
     * Kept with 8 fractional bits: the option editor shows coins >> 8 and steps it by 1600 << 4 =
     * 25600, which shows as 100.
     */
    static int coins;
    static int offsetX;
    static int offsetY;
    static AnimSprite helpSprite;
    /**
     * Selected pause-menu row, 0 to 2; updateAndDraw steps it and skips any row isStateEnabled
     * rejects.
     */
    static int cameraX5;
    /**
     * True while the pause menu is open; updateAndDraw does nothing at all while it is false.
     */
    static boolean paused2;
    static Actor player2;
    static boolean readyFlag;
    static int selectedIndex = -1;
    /**
     * Fixed table of 50 slots; the methods below read slots 0, 1, 3, 4, 6 and 7 by index.
     */
    static Actor actors[] = new Actor[50];
    static int phase;
    static int nextState;
    static boolean loading;
    static int cheatStep;
    static SpriteSheet sprites[];
    static int mapWidth;
    static int mapHeight;
    static Image backBuffer;
    static Graphics backGraphics;
    static int animPhase;
    static int cameraX;
    static SpriteSheet font;
    static AnimSprite cursor;
    static Actor focusUnit;
    static int actionTimer;
    /**
     * Redraw request bits; the handlers here OR in 0xb on each tick they run, and leaving the
     * option editor sets every bit except the sign bit.
     */
    static int dirtyFlags;
    /**
     * Bytes 0 and 1 are used as bit sets: bits 0 to 2 of byte 0 enable the three choices in
     * processInput, and the option editor sets or clears bits 0 to 3 of byte 0 and bits 0 and 1 of
     * byte 1.
     */
    static byte[] keyBuffer = new byte[5];
    static int bonusCount;
    static int pauseTicks;
    static int frameCounter;
    static int subPhase;
    static int stageIndex;
    static int cooldown;
    static int keyCode;
    static AnimSprite backSprite;
    /**
     * Clock countdown: drawClock subtracts deltaTime each frame and recomputes the hands whenever
     * the value goes negative.
     */
    static int choiceIndex;
    static int hourHand;
    static int minuteHand;
    /**
     * hourX and enemyCount hold the hour hand's end point as x and y offsets from the clock
     * centre; minuteX and animPhase2 do the same for the minute hand.
     */
    static int hourX;
    static int enemyCount;
    static int minuteX;
    static int animPhase2;
    static AnimSprite dialogEffect;
    /**
     * One byte per tile, row-major with stride mapWidth: -1 is free, 64 + occupant records an
     * occupant, and lower values are returned by getTileValue and tested by isTileBlocked.
     */
    static byte[] mapData;
    static int waitTicks;
    static int bootStage;
    static byte[] configBytes;
    static Actor currentUnit;
    static int optionRow;
    static int toggleState;
    static String[] optionLabels;
    static boolean drawnFlag;
    static int currentLevel2;
    /**
     * Pairs of x, y offsets, one pair per clock quadrant, read at index quadrant * 2 and quadrant
     * * 2 + 1.
     */
    static byte[] clockHandOffsets;
    static int displayMode;
    /**
     * Current drawing target; updateAndDraw swaps it for backGraphics while it fills the back
     * buffer, then restores it.
     */
    static Graphics graphics;
    static byte[] keyStates;
    static int pressCount;
    static long flagBits;
    static long deltaTime;
    static int lastPressed;
    /**
     * Always indexed with & 0xff, so it needs 256 entries; a quarter turn is 64 entries.
     */
    static int[] sinTable;
    private static Hashtable stringTable;



    /**
     * Handles one tick of a three-way choice: index 1 backs out, indexes 3 and 4 move bonusCount
     * through 0 to 2 with wrap-around, and index 5 confirms the current choice.
     */
    static final void processInput() {
        if (keyStates[1] > 0) {
            playEffect(0);
            dirtyFlags |= 0xb;
            return;
        }
        byte leftKey = keyStates[3];
        byte rightKey = keyStates[4];
        // step through the choices, skipping those not enabled in keyBuffer[0]
        do {
            // Fires on the first tick of a hold (value 1) and then on every even count above 5, so
            // with values 1, 2, ..., 8 it acts at 1, 6 and 8, giving auto-repeat while the key is
            // held.
            if (rightKey == 1 || rightKey > 5 && (rightKey & 1) == 0) {
                if (++bonusCount >= 3) {
                    bonusCount = 0;
                }
                dialogEffect.frame = 0;
                dialogEffect.subFrame = 0;
            } else if (leftKey == 1 || leftKey > 5 && (leftKey & 1) == 0) {
                if (--bonusCount < 0) {
                    bonusCount = 2;
                }
                dialogEffect.frame = 0;
                dialogEffect.subFrame = 0;
            } else {
                // With no move key the loop leaves at once, so bonusCount stays where it is even
                // if its bit is clear.
                break;
            }
            dialogEffect.forceSequence(16);
        } while ((keyBuffer[0] & 1 << bonusCount) == 0 && (keyBuffer[0] & 7) != 0);
        if (keyStates[5] < 0) {
            // A confirm while the player is busy is ignored, and the redraw bits are still
            // requested before returning.
            if (!isPlayerIdle()) {
                dirtyFlags |= 0xb;
                return;
            }
            runCommand(29, 0);
            if (bonusCount == 0) {
                setScene(4);
            } else if (bonusCount == 1) {
                // actor and moved are the same reference: slot 3 has flag bit 0 cleared, its
                // animation reset, and it is moved onto slot 4's position before spawnHero runs.
                Actor actor = actors[3];
                Actor moved = actor;
                actor.flags &= ~1;
                moved.setAnim(0, 0);
                moved.posX = actors[4].posX;
                moved.posY = actors[4].posY;
                playEffect(0);
                spawnHero();
            } else if (bonusCount == 2) {
                playEffect(23);
            }
        }
        dirtyFlags |= 0xb;
    }

    /**
     * Makes unit both the current and the focused unit, records event on it, plays effect,
     * switches the cursor to sequence, and starts a 60-tick actionTimer.
     */
    static final void startUnitAction(Actor unit, int event, int j, int effect, int l, int sequence) {
        currentUnit = unit;
        currentUnit.event = event;
        canPlaceAt(currentUnit, 0, 0);
        playEffect(effect);
        cursor.setSequence(sequence);
        actionTimer = 60;
        focusUnit = currentUnit;
    }

    // Follows a fixed key sequence; completing it opens the option editor (state 64).
    static final void updateOptionsState() {
        // The key sequence is tracked only in state 33; each stage after the first restarts at 0
        // when pressCount shows another key was pressed.
        if (nextState != 33) {
            return;
        }
        switch (cheatStep) {
            case 0:
                if (keyStates[7] < 0) {
                    cheatStep++;
                }
                break;

            case 1:
                if (keyStates[10] < 0) {
                    cheatStep++;
                } else if (pressCount > 0) {
                    cheatStep = 0;
                }
                break;

            case 2:
                if (keyStates[2] < 0) {
                    cheatStep++;
                } else if (pressCount > 0) {
                    cheatStep = 0;
                }
                break;

            case 3:
                if (keyStates[3] < 0) {
                    nextState = 64;
                    loading = true;
                    cheatStep = 0;
                    optionRow = 0;
                } else if (pressCount > 0) {
                    cheatStep = 0;
                }
                break;
        }
    }

    /**
     * Runs the option editor in state 65: indexes 1 and 2 move optionRow through 0 to 7 with
     * wrap-around, index 4 turns a row's value on or raises it, index 3 turns it off or lowers it,
     * and index 5 or 6 leaves. It then redraws the whole 176 by 204 screen every tick.
     */
    static final void updateMenu3() {
        if (nextState != 65) {
            return;
        }
        if (keyStates[1] < 0) {
            if (--optionRow < 0) {
                optionRow = 7;
            }
        } else if (keyStates[2] < 0) {
            if (++optionRow >= 8) {
                optionRow = 0;
            }
        } else if (keyStates[4] == 1 || keyStates[4] > 6) {
            switch (optionRow) {
                case 0:
                    if (toggleState > 0) {
                        toggleState = 0;
                    } else {
                        toggleState = 1;
                    }
                    break;

                case 1:
                    coins += 1600 << 4;
                    // 25599744 >> 8 is 99999, so the shown value never goes above 99999.
                    if (coins > 25599744) {
                        coins = 25599744;
                    }
                    break;

                case 2:
                    keyBuffer[0] |= 1;
                    break;

                case 3:
                    keyBuffer[0] |= 2;
                    break;

                case 4:
                    keyBuffer[0] |= 4;
                    break;

                case 5:
                    keyBuffer[0] |= 8;
                    break;

                case 6:
                    keyBuffer[1] |= 1;
                    break;

                case 7:
                    keyBuffer[1] |= 2;
                    break;
            }
        } else if (keyStates[3] == 1 || keyStates[3] > 6) {
            switch (optionRow) {
                case 0:
                    if (toggleState > 0) {
                        toggleState = 0;
                    } else {
                        toggleState = 1;
                    }
                    break;

                case 1:
                    // coins is floored at 0, so a press at, for example, 50 shown coins (12800)
                    // leaves 0 and not -50.
                    coins -= 1600 << 4;
                    if (coins < 0) {
                        coins = 0;
                    }
                    break;

                case 2:
                    // Each mask clears exactly one bit: -2 clears bit 0, -3 bit 1, -5 bit 2 and -9
                    // bit 3, matching the bits the right-hand branch sets.
                    keyBuffer[0] &= -2;
                    break;

                case 3:
                    keyBuffer[0] &= -3;
                    break;

                case 4:
                    keyBuffer[0] &= -5;
                    break;

                case 5:
                    keyBuffer[0] &= -9;
                    break;

                case 6:
                    keyBuffer[1] &= -2;
                    break;

                case 7:
                    keyBuffer[1] &= -3;
                    break;
            }
        } else if (keyStates[5] < 0 || keyStates[6] < 0) {
            // The first exit with toggleState 0 also turns the toggle on and moves to state 66;
            // otherwise it returns to state 33.
            if (toggleState == 0) {
                toggleState = 1;
                nextState = 66;
            } else {
                nextState = 33;
            }
            loading = false;
            dirtyFlags = 0x7fffffff;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 204);
        // The font palette is saved here and restored after the loop, so other text keeps its own
        // palette.
        int i = font.currentPalette;
        int j = 2;
        font.currentPalette = 1;
        for (int k = 0; k < 8; k++) {
            // Rows start at y 2 and are spaced 10 pixels apart, with labels at x 10 and values at
            // x 132; anchor 20 is Graphics.TOP | Graphics.LEFT.
            font.renderText(graphics, optionLabels[k], 10, j, 20);
            switch (k) {
                case 0:
                    if (toggleState > 0) {
                        // For row 0, string 13 is shown while the toggle is on; for the bit rows,
                        // string 12 is shown while the bit is set.
                        font.renderText(graphics, getString(13), 132, j, 20);
                    } else {
                        font.renderText(graphics, getString(12), 132, j, 20);
                    }
                    break;

                case 1:
                    font.renderText(graphics, "" + (coins >> 8), 132, j, 20);
                    break;

                case 2:
                    if ((keyBuffer[0] & 1) == 0) {
                        font.renderText(graphics, getString(13), 132, j, 20);
                    } else {
                        font.renderText(graphics, getString(12), 132, j, 20);
                    }
                    break;

                case 3:
                    if ((keyBuffer[0] & 2) == 0) {
                        font.renderText(graphics, getString(13), 132, j, 20);
                    } else {
                        font.renderText(graphics, getString(12), 132, j, 20);
                    }
                    break;

                case 4:
                    if ((keyBuffer[0] & 4) == 0) {
                        font.renderText(graphics, getString(13), 132, j, 20);
                    } else {
                        font.renderText(graphics, getString(12), 132, j, 20);
                    }
                    break;

                case 5:
                    if ((keyBuffer[0] & 8) == 0) {
                        font.renderText(graphics, getString(13), 132, j, 20);
                    } else {
                        font.renderText(graphics, getString(12), 132, j, 20);
                    }
                    break;

                case 6:
                    if ((keyBuffer[1] & 1) == 0) {
                        font.renderText(graphics, getString(13), 132, j, 20);
                    } else {
                        font.renderText(graphics, getString(12), 132, j, 20);
                    }
                    break;

                case 7:
                    if ((keyBuffer[1] & 2) == 0) {
                        font.renderText(graphics, getString(13), 132, j, 20);
                    } else {
                        font.renderText(graphics, getString(12), 132, j, 20);
                    }
                    break;
            }
            j += 10;
        }

        // The marker is drawn at the same y as the selected row.
        font.renderText(graphics, ">", 2, 2 + optionRow * 10, 20);
        font.currentPalette = i;
    }

    /**
     * Only row 2 is gated, and only while keyCode is below 72; rows 0 and 1 are always enabled, so
     * the skip loops in updateAndDraw always end.
     */
    static final boolean isStateEnabled(int i) {
        switch (i) {
            case 2:
                return keyCode >= 72;

            default:
                return true;
        }
    }

    /**
     * Opens the pause menu on row 0 and clears drawnFlag so the next updateAndDraw rebuilds the
     * back buffer.
     */
    static final void resetState() {
        cameraX5 = 0;
        paused2 = true;
        drawnFlag = false;
    }

    /**
     * Runs the pause menu on each tick while paused2 is set: it handles navigation and confirm,
     * then draws the cached background, the highlighted option and an extra marker chosen by
     * keyCode.
     */
    static final void updateAndDraw() {
        if (!paused2) {
            return;
        }

        dirtyFlags |= 0xb;

        // --- Navigation ---
        if (cooldown <= 0 && nextState != 35 && nextState != 36) {
            if (keyStates[1] < 0 || keyStates[3] < 0) {
                do {
                    if (--cameraX5 < 0) {
                        cameraX5 = 2;
                    }
                } while (!isStateEnabled(cameraX5));
            } else if (keyStates[2] < 0 || keyStates[4] < 0) {
                do {
                    if (++cameraX5 >= 3) {
                        cameraX5 = 0;
                    }
                } while (!isStateEnabled(cameraX5));
            } else if (keyStates[5] < 0) {
                // The confirm press is cleared here, so anything that reads keyStates[5] later in
                // the same tick no longer sees it.
                keyStates[5] = 0;
                drawnFlag = false;
                switch (cameraX5) {
                    case 0:
                        if (nextState == 73) {
                            if (actors[0] != null) {
                                // Both level values of slot 0 are lowered by 500 before leaving
                                // state 73.
                                actors[0].adjustLevel(7, -500);
                                actors[0].adjustLevel(6, -500);
                            }
                            resetSelection();
                            releaseMemory();
                            bootStage = 0;
                            nextState = 30;
                        } else if (nextState == 78) {
                            refreshSelection();
                            releaseResources2();
                            bootStage = 0;
                            nextState = 30;
                        } else {
                            loading = false;
                            animPhase = -1;
                            cameraX = -1;

                            playEffect(0);
                            nextState = 33;
                        }
                        paused2 = false;
                        break;

                    case 1:
                        if (nextState == 78) {
                            refreshSelection();
                            releaseResources2();
                        }
                        nextState = 71;
                        paused2 = false;
                        break;

                    case 2:
                        // Checked again because keyCode may have changed since the row was
                        // selected; if row 2 is disabled, the confirm does nothing and the menu
                        // stays open.
                        if (isStateEnabled(cameraX5)) {
                            currentLevel2 = 0;
                            if (nextState == 73) resetSelection();
                            if (nextState != 78) nextState = 76;
                            paused2 = false;
                            lastPressed = -1;
                        }
                        break;
                }
            }
        }

        // --- 화면 그리기 ---
        if (!paused2) {
            // 메뉴 닫히면 바로 화면 복귀
            graphics.setClip(0, 16, 176, 160);
            // The menu has just closed, so only the saved background is copied back into the 176
            // by 160 play area at y 16.
            graphics.drawImage(backBuffer, 0, 0, 0);
            return;
        }

        // The world, clock and menu frame are drawn into backBuffer only once per opening, because
        // the statics swap sends drawWorld and drawClock to backGraphics. drawnFlag then lets
        // later ticks reuse the image.
        if (drawnFlag == false) {
            Graphics saved = graphics;
            graphics = backGraphics;
            drawWorld();
            if (nextState == 33) {
                drawClock();
            }
            // Parts are centred on (88, 102), the middle of the 176 by 204 screen; part 6 or part
            // 5 is drawn depending on whether row 2 is enabled.
            sprites[52].drawAllParts(graphics, 0, 88, 102, 0, 0, 0);
            if (isStateEnabled(2)) {
                sprites[52].drawAllParts(graphics, 6, 88, 102, 0, 0, 0);
            } else {
                sprites[52].drawAllParts(graphics, 5, 88, 102, 0, 0, 0);
            }
            graphics.setClip(0, 0, 176, 204);
            graphics = saved;
            drawnFlag = true;
        }

        graphics.setClip(0, 16, 176, 160);
        graphics.drawImage(backBuffer, 0, 0, 0);

        // In state 35 only the background is shown, with no highlight and no marker.
        if (nextState == 35) return;

        // Highlight sequences are numbered 1 to 3 for rows 0 to 2.
        helpSprite.setSequence(cameraX5 + 1);
        helpSprite.paint(graphics);
        helpSprite.advance();

        // backSprite is loaded from sheet 16 only once and then kept for later openings.
        if (backSprite == null) {
            loadSprite(16);
            backSprite = new AnimSprite(sprites[16], 0, 0, null);
            backSprite.setSequence(0);
        }

        // Each keyCode pair puts the marker at its own fixed position; for any other keyCode no
        // marker is drawn.
        if (keyCode == 44 || keyCode == 81) {
            backSprite.fixedX = 8192;
            backSprite.fixedY = 17408;
            backSprite.flags |= 0x40;
            backSprite.paint(graphics);
            backSprite.advance();
        } else if (keyCode == 46 || keyCode == 82) {
            backSprite.fixedX = 35840;
            backSprite.fixedY = 30720;
            backSprite.flags |= 0x40;
            backSprite.paint(graphics);
            backSprite.advance();
        } else if (keyCode == 119 || keyCode == 72) {
            backSprite.fixedX = 34304;
            backSprite.fixedY = 16128;
            backSprite.flags |= 0x40;
            backSprite.paint(graphics);
            backSprite.advance();
        }
    }

    /**
     * Takes flagBits as a millisecond count: dividing by 3,600,000 and taking the result modulo 12
     * gives the hour, and dividing by 60,000 modulo 60 gives the minute. Each hand angle is then
     * turned into an end point on a 256-step circle.
     */
    static final void updateClockHands() {
        hourHand = (int) ((flagBits / 0x36ee80L) % 12L);
        minuteHand = (int) ((flagBits / 60000L) % 60L);
        // The angle goes clockwise from the top. For hour 0, i = 256 + 64 = 320, and the loop
        // brings it down to 64. For hour 3, i = 256 - 64 + 64 = 256, which & 0xff reads as index
        // 0.
        int i = 256 - (hourHand * 256) / 12 + 64;
        for (; i > 256; i -= 256) ;
        hourX = sinTable[i & 0xff] * 5;
        // Because minus binds tighter than &, this reads index (64 - i) & 0xff, a quarter turn
        // from i. The y value is negated because screen y grows downward.
        enemyCount = sinTable[64 - i & 0xff] * 5;
        enemyCount *= -1;
        // The table values are scaled by the hand length (5 for the hour hand, 8 for the minute
        // hand) and then shifted right by 8 to get pixels.
        hourX >>= 8;
        enemyCount >>= 8;
        int j = 256 - (minuteHand * 256) / 60 + 64;
        for (; j > 256; j -= 256) ;
        minuteX = sinTable[j & 0xff] * 8;
        animPhase2 = sinTable[64 - j & 0xff] * 8;
        animPhase2 *= -1;
        minuteX >>= 8;
        animPhase2 >>= 8;
    }

    /**
     * Draws the clock face and hands around (157, 19) unless configBytes[3] is 0 or displayMode is
     * 28. The hands are recomputed only when the countdown wraps, once per 60,000 units of
     * deltaTime.
     */
    static final void drawClock() {
        if (configBytes != null && configBytes[3] == 0) {
            return;
        }
        if (displayMode == 28) {
            return;
        }
        choiceIndex = (int) ((long) choiceIndex - deltaTime);
        if (choiceIndex < 0) {
            // A loop rather than a single add, so a large deltaTime after a long frame still
            // brings the countdown back to 0 or above.
            while (choiceIndex < 0) {
                choiceIndex += 60000;
            }
            updateClockHands();
        }
        graphics.setClip(0, 0, 176, 204);
        // Face parts 16 and 13 are drawn normally, and part 53 only in boot stage 1.
        if (bootStage != 1) {
            sprites[4].drawAllParts(graphics, 16, 88, 102, 0, 0, 0);
            sprites[4].drawAllParts(graphics, 13, 88, 102, 0, 0, 0);
        } else {
            sprites[4].drawAllParts(graphics, 53, 88, 102, 0, 0, 0);
        }
        graphics.setColor(0x505068);
        int dx = 0;
        int dy = 0;
        int quadrant;
        // Hours 1 to 3 map to quadrant 0, 4 to 6 to quadrant 1, 7 to 9 to quadrant 2, and 0, 10
        // and 11 to quadrant 3.
        if (hourHand > 0 && hourHand <= 3) {
            quadrant = 0;
        } else if (hourHand > 3 && hourHand <= 6) {
            quadrant = 1;
        } else if (hourHand > 6 && hourHand <= 9) {
            quadrant = 2;
        } else {
            quadrant = 3;
        }
        // second line drawn beside the hour hand to thicken it
        dx = clockHandOffsets[(quadrant << 1) + 0];
        dy = clockHandOffsets[(quadrant << 1) + 1];
        int hourEndX = 157 + ((hourX * 1) / 1);
        int hourEndY = 19 + ((enemyCount * 1) / 1);
        graphics.drawLine(157, 19, hourEndX, hourEndY);
        // The second hour line is the first one shifted by (dx, dy), which doubles its width.
        graphics.drawLine(157 + dx, 19 + dy, hourEndX + dx, hourEndY + dy);
        int minuteEndX = 157 + ((minuteX * 1) / 1);
        int minuteEndY = 19 + ((animPhase2 * 1) / 1);
        graphics.drawLine(157, 19, minuteEndX, minuteEndY);
    }

    /**
     * Rectangles are [x, y, width, height]; edges count as inside, so two rectangles that only
     * touch still overlap.
     */
    static final boolean rectsOverlap(int first[], int second[]) {
        if (first[1] + first[3] < second[1]) {
            return false;
        }
        if (first[1] > second[1] + second[3]) {
            return false;
        }
        if (first[0] + first[2] < second[0]) {
            return false;
        }
        if (first[0] > second[0] + second[2]) {
            return false;
        } else {
            return true;
        }
    }

    static final boolean spritesOverlap(AnimSprite first, AnimSprite second, boolean useCenterBox) {
        // The bounds come back as edges and are turned into width and height in place, as
        // rectsOverlap expects.
        int rectA[] = first.computeBounds(false);
        rectA[2] -= rectA[0];
        rectA[3] -= rectA[1];
        int rectB[];
        if (useCenterBox) {
            // The centre box is a 0x800-unit square (half a tile) around second's position; its
            // array is created once per sprite and overwritten on each call.
            if (second.bounds == null) {
                second.bounds = new int[4];
            }
            rectB = second.bounds;
            rectB[0] = second.fixedX - 0x400;
            rectB[1] = second.fixedY - 0x400;
            rectB[2] = 0x800;
            rectB[3] = 0x800;
        } else {
            rectB = second.computeBounds(false);
            rectB[2] -= rectB[0];
            rectB[3] -= rectB[1];
        }
        return rectsOverlap(rectA, rectB);
    }

    /**
     * Uses the same [x, y, width, height] layout with inclusive edges, so a point on the right or
     * bottom edge is inside.
     */
    static final boolean rectContains(int rect[], int x, int y) {
        if (x < rect[0]) {
            return false;
        }
        if (x > rect[0] + rect[2]) {
            return false;
        }
        if (y < rect[1]) {
            return false;
        }
        if (y > rect[1] + rect[3]) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Tests whether the sprite's hit box, moved by (x, y), covers only free tiles. Sprites in unit
     * slots 6 and 7 are reduced to the single point (x, y). A sprite with no hit box always
     * passes.
     */
    static final boolean canPlaceAt(AnimSprite sprite, int x, int y) {
        int rect[] = sprite.computeHitBounds(false);
        if (rect != null) {
            if (isSpriteInUnitSlots(sprite)) {
                rect[0] = x;
                rect[1] = y;
                rect[2] = x;
                rect[3] = y;
            } else {
                // All four edges move by x plus half a tile. For example, edges 0 and 8192 at x =
                // 0 become 2048 and 10240, which covers tiles 0 to 2.
                rect[0] += x + 0x800;
                rect[1] += y + 0x800;
                rect[2] += x + 0x800;
                rect[3] += y + 0x800;
            }
            // A box that is inverted after the move is collapsed to its left or top edge, so at
            // least one tile is checked.
            if (rect[2] < rect[0]) {
                rect[2] = rect[0];
            }
            if (rect[3] < rect[1]) {
                rect[3] = rect[1];
            }
            rect[0] = rect[0] >> 12;
            rect[1] = rect[1] >> 12;
            rect[2] = rect[2] >> 12;
            rect[3] = rect[3] >> 12;
            if (rect[0] < 0 ||
                    rect[1] < 0 ||
                    rect[2] >= mapWidth ||
                    rect[3] >= mapHeight) {
                return false;
            }
            for (int row = rect[1]; row <= rect[3]; row++) {
                for (int col = rect[0]; col <= rect[2]; col++) {
                    // Any tile other than -1 blocks, including tiles already claimed by an
                    // occupant.
                    if (mapData[row * mapWidth + col] != -1) {
                        return false;
                    }
                }

            }

        }
        return true;
    }

    /**
     * Tiles above 64 block only when their occupant bits, taken after removing 64, share a bit
     * with mask; other tiles, a bare 64 (occupant 0) among them, pass only when they are -1 or 1. There is no bounds check, so x and y
     * must already lie inside the map.
     */
    static final boolean isTileBlocked(int x, int y, int mask) {
        if (mapData == null) {
            return false;
        }
        int value;
        if ((value = mapData[y * mapWidth + x]) > 64) {
            value -= 64;
            if ((value & mask) != 0) {
                return true;
            } else {
                return false;
            }
        }
        if (value != -1 && value != 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clearing with -1 only resets tiles whose 0x40 bit is set, and claiming only writes into free
     * tiles, so terrain is never overwritten. An occupant above 63 wraps when cast to byte.
     */
    static final void setTileOccupant(int x, int y, int occupant) {
        int index = y * mapWidth + x;
        if (occupant == -1) {
            if ((mapData[index] & 0x40) != 0) {
                mapData[index] = (byte) occupant;
            }
        } else if (mapData[index] == -1) {
            mapData[index] = (byte) (64 + occupant);
        }
    }

    // Clears the mask bits from occupied cells around (x, y); a cell left with no bits becomes free (-1).
    static final void clearAdjacentFlags(int x, int y, int mask) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                if (dx == 0 && dy == 0) {
                    continue;
                }
                int col = x + dx;
                int row = y + dy;
                if (col < 0 || col >= mapWidth || row < 0 || row >= mapHeight) {
                    continue;
                }
                int index = row * mapWidth + col;
                if (mapData != null && (mapData[index] & 0x40) != 0) {
                    // The compound assignment casts back to byte; a tile left at exactly 64 has no
                    // bits besides 0x40 and is reset to free.
                    mapData[index] &= ~mask;
                    if (mapData[index] == 64) {
                        mapData[index] = -1;
                    }
                }
            }

        }

    }

    /**
     * Claims the tiles under the sprite's hit box at (x, y) with 64 + occupant, or releases them
     * when occupant is -1. Tiles are changed cell by cell with the same rules as setTileOccupant.
     */
    static final void markArea(AnimSprite sprite, int x, int y, int occupant) {
        if (mapData == null || sprite == null || sprite.sequence == -1) {
            return;
        }
        int rect[];
        if ((rect = sprite.computeHitBounds(false)) != null) {
            if (isSpriteInUnitSlots(sprite)) {
                rect[0] = x;
                rect[1] = y;
                rect[2] = x;
                rect[3] = y;
            } else {
                // Unlike canPlaceAt, the right and bottom edges move in by half a tile, so edges 0
                // and 8192 at x = 0 become 2048 and 6144 and cover only tiles 0 and 1.
                rect[0] += x + 0x800;
                rect[1] += y + 0x800;
                rect[2] += x - 0x800;
                rect[3] += y - 0x800;
            }
            if (rect[2] < rect[0]) {
                rect[2] = rect[0];
            }
            if (rect[3] < rect[1]) {
                rect[3] = rect[1];
            }
            rect[0] = rect[0] >> 12;
            rect[1] = rect[1] >> 12;
            rect[2] = rect[2] >> 12;
            rect[3] = rect[3] >> 12;
            // An area partly outside the map is skipped as a whole, and no tile is claimed.
            if (rect[0] < 0 ||
                    rect[1] < 0 ||
                    rect[2] >= mapWidth ||
                    rect[3] >= mapHeight) {
                return;
            }
            for (int row = rect[1]; row <= rect[3]; row++) {
                for (int col = rect[0]; col <= rect[2]; col++) {
                    int index = row * mapWidth + col;
                    if (occupant == -1) {
                        if ((mapData[index] & 0x40) != 0) {
                            mapData[index] = (byte) occupant;
                        }
                    } else if (mapData[index] == -1) {
                        mapData[index] = (byte) (64 + occupant);
                    }
                }

            }

        }
    }

    /**
     * Converts fixed-point world coordinates to a tile and returns its value. Being off the left,
     * right, top or bottom edge returns -3, -2, -5 or -4. The arithmetic shift keeps negatives
     * negative, so x = -1 gives tile -1 and returns -3.
     */
    static final int getTileValue(int x, int y) {
        if ((x = x >> 12) < 0) {
            return -3;
        }
        if (x >= mapWidth) {
            return -2;
        }
        if ((y = y >> 12) < 0) {
            return -5;
        }
        if (y >= mapHeight) {
            return -4;
        }
        // In boot stages 0 and 1, the last column and last row also count as outside.
        if (bootStage == 0 || bootStage == 1) {
            if (x >= mapWidth - 1) {
                return -2;
            }
            if (y >= mapHeight - 1) {
                return -4;
            }
        }
        if (mapData == null) {
            return -1;
        }
        byte tile;
        // Claimed tiles read as -1, the same as free tiles, so callers never see occupant codes.
        if ((tile = mapData[y * mapWidth + x]) >= 64) {
            return -1;
        } else {
            return mapData[y * mapWidth + x];
        }
    }

    /**
     * Tells whether the sprite is one of the first two sprites of the actors in slots 6 or 7;
     * empty slots are skipped.
     */
    static final boolean isSpriteInUnitSlots(AnimSprite sprite) {
        Actor first = actors[6];
        Actor second = actors[7];
        if (first != null &&
                (sprite == first.sprites[0] || sprite == first.sprites[1])) {
            return true;
        }
        return second != null && (sprite == second.sprites[0] ||
                sprite == second.sprites[1]);
    }

    /**
     * Restrictions apply only while player2 is the actor in slot 0 or 1. In that case the menu is
     * refused while currentLevel is set, while keyCode is 112 to 113 or 87 to 89, or while
     * player2's first sprite plays sequence 88.
     */
    static final boolean canShowMenu() {
        if (player2 != null && (player2 == actors[0] ||
                player2 == actors[1])) {
            if (currentLevel != null) {
                return false;
            }
            if (keyCode > 111 && keyCode <= 113) {
                return false;
            }
            if (keyCode >= 87 && keyCode <= 89) {
                return false;
            }
            if (player2.sprites[0].sequence == 88) {
                return false;
            }
        }
        return true;
    }


}
