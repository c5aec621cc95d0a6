/*
 * Keeps the shared static state of a MIDP game canvas and the helpers that read it. View tests
 * cull actors, scene sprites and zones against a square around actor 4, and target selection and
 * event checks build on those tests. Level entry repositions actor 4 and starts a track. The HUD
 * painter redraws only what the dirtyFlags bits request, using keyBuffer to skip bars that have
 * not changed. Pack readers load typed arrays and the collision map from resource entries.
 */
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    static byte[] iconOn;
    static boolean fadeRequested;
    static boolean needsRedraw;
    static int tickCount;
    static int frameCount3;
    static int pauseTimer;
    static int dotCount;
    static int speedLevel = Integer.MAX_VALUE;
    static int targetX;
    static ActorController activeObject;
    static Sprite hudSprite;
    static Sprite2 activeLever;
    static Sprite iconSprite;
    static Sprite battleSprite;
    static short[][] collisionGrid;
    static int[] lookupTable = {30720, 6656, 60928, 6656, 60928, 38144, 60928, 69888, 30720, 69888, 512, 69888, 512,
            38144, 512, 6656};
    static boolean waiting;
    static int actionState;
    static int randomX;
    static int randomY;
    /**
     * One row per side of the HUD; drawHud reads column 0 as an offset onto sprite sheet 2 and
     * column 1 as that sheet's palette.
     */
    static byte[][] slotData = new byte[2][3];
    /**
     * Rows of text that drawHud shows when randomX is 10000 or more.
     */
    static byte[][] randomTable = new byte[2][5];
    /**
     * Actor slots. Slots 0 and 1 feed the HUD bars, slot 1 being null for a single actor, and slot
     * 4 supplies the view centre used by every visibility test.
     */
    static ActorController[] actors = new ActorController[56];
    static int actorTimer;
    static int frameLimit = 30001;
    static int gameState;
    static boolean musicPaused;
    static int frameCount;
    static Sprite[] sprites;
    static int mapWidth;
    static int mapHeight;
    static Image backBuffer;
    static Graphics offscreenGraphics;
    static int dragStartX;
    static Sprite font;
    static Sprite2 shadowSprite;
    static Sprite2 effectSprite;
    static ActorController activeActor2;
    static int hintTimer;
    /**
     * HUD redraw bits: bits 0-6 are cleared after each drawHud, bits 7-12 flash a bar white, and
     * bits 13-18 blink a bar.
     */
    static int dirtyFlags;
    static int bgColor;
    /**
     * Last bar length drawn for each of the six bars (two actors, three stats each), so an
     * unchanged bar is not repainted.
     */
    static byte[] keyBuffer = new byte[6];
    static byte[] flags = new byte[5];
    static int[][] checkpointsA = new int[4][2];
    static int selectedSlot;
    static Sprite2 iconSprite1;
    static int animFrame2;
    static boolean confirmPending;
    static int currentLevel;
    static int bottomBound;
    static int bonusCountV;
    static int bonusCountW;
    static boolean levelLoaded;
    static Sprite2 bonusSprite;
    static Sprite2[] enemySprites;
    /**
     * spriteFlags, spriteKinds, spriteDirs and enemySprites are parallel per-slot arrays over 40
     * scene slots; a flag of 0 marks an empty slot.
     */
    static int[] spriteFlags;
    static int[] spriteKinds;
    static int[] spriteDirs;
    /**
     * Row-major tile grid of mapHeight by mapWidth, each cell holding the pack byte plus one.
     */
    static byte[] collisionMap;
    static int ammoCount;
    static int gameMode;
    static Graphics screenGraphics;
    static int frameCounter;
    /**
     * Per-stat scale that turns a stat out of 10000 into a bar length.
     */
    static final byte[] offsetTable;
    /**
     * Extra glyph characters; position c in this array becomes glyph 37 + c.
     */
    static byte[] charMap;
    private static Hashtable resourceCache;

    /**
     * True only for a non-null actor whose part has an animation and whose stateFlags bit 0 is
     * clear; only then is the part tested against the view at the actor's position.
     */
    private static boolean isObjectVisible(ActorController actor, int index) {
        if (actor != null && actor.parts[index].animation != -1 && (actor.stateFlags & 0x1) == 0)
            return overlapsView(actor.parts[index], actor.posX, actor.posY);
        else
            return false;
    }

    // Tests the sprite's bounds at (x, y) against a 3072-unit square around actor 4's view point.
    private static boolean overlapsView(Sprite2 sprite, int x, int y) {
        int[] bounds = sprite.getBounds(false);
        int left = x + bounds[0];
        int right = x + bounds[2];
        int top = y + bounds[1];
        int bottom = y + bounds[3];
        // The view is a 3072-unit square centred on actor 4's position plus view offset; for posX
        // 10000 and offset 0 it spans 8464 to 11536. Edges that touch count as overlapping.
        int viewLeft = ((actors[4].posX) + actors[4].viewOffsetX - 1536);
        int viewTop = ((actors[4].posY) + actors[4].viewOffsetY - 1536);
        if ((viewLeft <= right) && (viewLeft + 3072 >= left) && (viewTop <= bottom) && (viewTop + 3072 >= top))
            return true;
        return false;
    }

    /**
     * Returns the visible, eligible scene slot with the highest sprite priority, or -1 if none.
     * Because the test is >=, a later slot wins a tie.
     */
    private static int findBestTargetIndex() {
        int best = -1;
        int bestPriority = -1;
        for (int index = 0; index < 40; index++) {
            int type;
            // Type 7 is eligible only from level 61 and type 11 only from level 107; the listed
            // types always qualify, and any other type never does. spriteKinds and spriteDirs are
            // passed as the x and y of the bounds test.
            if ((type = spriteFlags[index]) != 0
                    && (type == 7
                    ? currentLevel >= 61
                    : type == 11
                    ? currentLevel >= 107
                    : (type == 2 || type == 3 || type == 4 || type == 1
                    || type == 9 || type == 14 || type == 15
                    || type == 17 || type == 18))
                    && enemySprites[index].animation != -1
                    && overlapsView(enemySprites[index], spriteKinds[index],
                    spriteDirs[index])
                    && enemySprites[index].priority >= bestPriority) {
                bestPriority = enemySprites[index].priority;
                best = index;
            }
        }
        return best;
    }

    // Tests whether zone (region - 200) of the zone table intersects the view around actor 4.
    static final boolean isRegionVisible(int region) {
        // Each zone takes four table entries, read here as left, top, width and height; region 203
        // uses entries 12 to 15.
        int cell = (region - 200) << 2;
        int viewLeft = ((actors[4].posX) + actors[4].viewOffsetX - 1536);
        int viewTop = ((actors[4].posY) + actors[4].viewOffsetY - 1536);
        int viewRight = viewLeft + 3072;
        int viewBottom = viewTop + 3072;
        // View edges are shifted right by 8 into zone-table units, and the zone is rejected if the
        // view lies wholly left of, above, right of or below it.
        if ((viewRight >> 8) < ActorController.zoneTable[cell + 0]) {
            return false;
        }
        if ((viewBottom >> 8) < ActorController.zoneTable[cell + 1]) {
            return false;
        }
        if ((viewLeft >> 8) > ((ActorController.zoneTable[cell + 0])
                + (ActorController.zoneTable[cell + 2]))) {
            return false;
        }
        if ((viewTop >> 8) > ((ActorController.zoneTable[cell + 1])
                + (ActorController.zoneTable[cell + 3]))) {
            return false;
        }
        return true;
    }

    /**
     * Makes actors[index] the active actor, sets the hint timer, moves actor 4 onto it and plays
     * track 21.
     */
    private static void enterLevel(int index) {
        hintTimer = 60;
        activeActor2 = actors[index];
        markAreaTiles(activeActor2.parts[0], activeActor2.posX, activeActor2.posY, 0);
        // Actors 6, 7 and 49 take action 12 and clear actor 4's animation; every other actor gets
        // behavior 13 and actor 4 plays animation 0.
        if (index == 6 || index == 7 || index == 49) {
            activeActor2.action = 12;
            actors[4].setAnimation(0, -1);
        } else {
            if (index == 0) {
                // Tile columns and rows are 22 units after the shift; posX 11264 gives 44, which
                // is tile 2.
                setTileFlag((activeActor2.posX >> 8) / 22,
                        (activeActor2.posY >> 8) / 22, 0);
            }
            actors[4].setAnimation(0, 0);
            activeActor2.setBehavior(-1, 13);
        }
        actors[4].posX = activeActor2.posX;
        actors[4].posY = activeActor2.posY;
        playTrack(21);
    }

    /**
     * Runs the normal entry for actor 3 first, so the action, speed, animation, priorities and
     * track set afterwards replace what enterLevel chose; track 3 is the last one requested.
     */
    private static void startTutorial() {
        bonusCountW = 4;
        bonusCountV = 0;
        levelLoaded = (false);
        enterLevel(3);
        actors[3].action = 0x0;
        actors[3].speed = 5120;
        actors[3].setAnimation(1, 4);
        (actors[3].parts[0].priority) = 0xd;
        (actors[3].parts[1].priority) = 0xb;
        playTrack(3);
    }

    /**
     * The loop bound is 1, so only actors[0] is examined; it receives the action when it is
     * non-null and matches index.
     */
    private static void triggerObjectAction(int index, int action) {
        for (int i = 0; i < 1; i++) {
            ActorController actor;
            if ((actor = actors[i]) != null && (actor.matches(index))) {
                setObjectAction(actor, action);
            }
        }
    }

    /**
     * Acts only on an unlinked actor that is not in one of the listed actions, modes, states or
     * part-0 animations. It resets the actor, disables it, then stores the action, and the order
     * matters because the reset runs before the action is set.
     */
    static final void setObjectAction(ActorController actor, int action) {
        int i = actor.parts[0].animation;
        if (actor.linkedIndex == -1 && actor.action != 80 && actor.action != 81 && actor.mode != 14
                && actor.state != 11 && actor.state != 16
                && i != 88 && i != 90 && i != 134
                && i != 135 && i != 132 && i != 218 && actor.state != 57) {
            resetActor(actor);
            actor.enabled = (false);
            actor.action = action;
        }
    }

    /**
     * Returns the first of the 40 slots whose flag equals type, or 40 when no slot matches.
     */
    private static int indexOfObjectType(int type) {
        int i;
        for (i = 0; i < 40 && spriteFlags[i] != type; i++) {
        }
        return i;
    }

    /**
     * An index of -1 selects the first type-7 slot. The slot plays animation 0, the next slot is
     * stopped and the slot's priority drops to 0, so index must leave room for index + 1.
     */
    static final void resetSceneSlot(int index) {
        if (index == -1) {
            index = indexOfObjectType(7);
        }
        enemySprites[index].play(0);
        enemySprites[index + 1].play(-1);
        (enemySprites[index].priority) = 0;
    }

    /**
     * True only in game mode 0, after level 29, while actor 9's first part plays animation 0 and
     * zone 216 is in view.
     */
    private static boolean canTriggerEvent() {
        if (gameMode != 0) {
            return false;
        }
        if ((actors[9].parts[0].animation) == 0 && currentLevel > 29
                && isRegionVisible(216)) {
            return true;
        }
        return false;
    }

    /**
     * Paints one frame of sheet sprite through the shared shadowSprite at screen pixel (x, y),
     * shifted left by 8 into sprite coordinates. h becomes the sprite's frame.
     */
    private static void drawSpriteFrame(Sprite sprite, int frame, int h, int x,
                                        int y) {
        shadowSprite.sheet = sprite;
        shadowSprite.play(frame);
        shadowSprite.frame = h;
        // Read after play so that the timer can be put back once paint has run.
        int savedTimer = shadowSprite.frameTimer;
        // Frames 0 and 1 of sheet 15 are aligned to the left and right screen edges by their module width.
        if (sprite == sprites[15] && (frame == 1 || frame == 0)) {
            int frameOffset;
            int moduleIndex = (shadowSprite.sheet.frameData[(frameOffset = ((shadowSprite.frame
                    + shadowSprite.sheet.animStarts[frame]) * 5))])
                    & 0xff;
            int moduleStart = (shadowSprite.sheet.frameModuleStarts[moduleIndex]) << 2;
            int moduleId = (shadowSprite.sheet.moduleData[moduleStart]) & 0xff;
            int width = (shadowSprite.sheet.moduleWidths[moduleId]) & 0xff;
            if (frame == 1) {
                // The frame's first module width sets the inset; for width 10, frame 1 lands at x
                // 228 and frame 0 at x 12.
                x = 240 - (2 + width);
            } else {
                x = 0 + (2 + width);
            }
        }
        shadowSprite.x = x << 8;
        shadowSprite.y = y << 8;
        shadowSprite.paint(screenGraphics);
        // Restoring the timer keeps the shared sprite's timing unchanged by this draw, for later
        // callers.
        shadowSprite.frameTimer = savedTimer;
    }

    /**
     * Draws a w by h panel: an outline, a fill in color inset by one pixel (three at the bottom),
     * and corner frames frame to frame+3 from sheet 5 at top-left, top-right, bottom-left and
     * bottom-right.
     */
    private static void drawPanel(int frame, int x, int y, int w, int h,
                                  int color) {
        screenGraphics.setColor(5263464);
        screenGraphics.drawLine(x + 2, y, x + w - 3, y);
        screenGraphics.drawLine(x + 3, y + h - 2, x + w - 4, y + h - 2);
        screenGraphics.drawLine(x + 3, y + h - 1, x + w - 4, y + h - 1);
        screenGraphics.drawLine(x, y + 2, x, y + h - 4);
        screenGraphics.drawLine(x + w - 1, y + 2, x + w - 1, y + h - 4);
        screenGraphics.setColor(color);
        screenGraphics.fillRect(x + 1, y + 1, w - 2, h - 3);
        drawSpriteFrame(sprites[5], frame, 0, x, y);
        drawSpriteFrame(sprites[5], frame + 1, 0, x + w - 1, y);
        drawSpriteFrame(sprites[5], frame + 2, 0, x, y + h - 1);
        drawSpriteFrame(sprites[5], frame + 3, 0, x + w - 1, y + h - 1);
    }

    /**
     * Draws the bar's base frame, then frame+1 count/2 times, stepping the position argument by 2
     * from 120; count 9 gives four copies at 120, 122, 124 and 126.
     */
    private static void drawBar(int frame, int count) {
        sprites[4].drawFrame(screenGraphics, frame, 120, 160, 0, 0, 0);
        frame++;
        count >>= 1;
        int y = 120;
        int i = 0;
        while (i < count) {
            sprites[4].drawFrame(screenGraphics, frame, y, 160, 0, 0, 0);
            i++;
            y += 2;
        }
    }

    /**
     * Paints the HUD from dirtyFlags: a full frame and slot icons, then the text strip below y
     * 275, then the stat bars, then the selection cursor. At the end bits 0-6 are cleared and the
     * flash and blink bits are left set.
     */
    private static void drawHud() {
        if (gameMode == 3) {
            drawFooter2();
            return;
        }
        screenGraphics.setClip(0, 0, 240, 320);
        // Paused music or bottomBound 1 forces a repaint of the low bits, the first case marking
        // all seven so the full frame is drawn again.
        if (musicPaused) {
            dirtyFlags |= 0x7f;
        }
        shadowSprite.drawFlags = 0;
        if (bottomBound == 1) {
            dirtyFlags |= 0x7;
        }
        // The full frame is drawn when all of bits 0-6 are set or when any bar is blinking.
        if ((dirtyFlags & 0x7f) == 127 || (dirtyFlags & 0x7e000) != 0) {
            if (gameMode != 1) {
                int base = 0;
                // A second actor moves to the two-actor frame set at an offset of 13, and only
                // that layout draws the two side icons.
                if (actors[1] != null) {
                    base += 13;
                }
                int first;
                sprites[4].drawFrame(screenGraphics, first = base + 0, 120, 160, 0, 0, 0);
                if (first == 13) {
                    Sprite leftIcon;
                    (leftIcon = sprites[(2 + slotData[0][0])]).palette = (slotData[0][1]);
                    if (slotData[0][0] == 0) {
                        leftIcon.drawFrame(screenGraphics, 325, 1, 1, 0, 0, 0);
                    } else {
                        leftIcon.drawFrame(screenGraphics, 323, 1, 1, 0, 0, 0);
                    }
                    Sprite rightIcon;
                    (rightIcon = sprites[(2 + slotData[1][0])]).palette = (slotData[1][1]);
                    if (slotData[1][0] == 0) {
                        rightIcon.drawFrame(screenGraphics, 325, 218, 1, 0, 0, 0);
                    } else {
                        rightIcon.drawFrame(screenGraphics, 323, 218, 1, 0, 0, 0);
                    }
                }
                // Each slot frame moves on by 3 when isSlotFilled reports the stat full for every
                // present actor.
                int slot5Frame = 1 + base;
                if (isSlotFilled(5)) {
                    slot5Frame += 3;
                }
                sprites[4].drawFrame(screenGraphics, slot5Frame, 120, 160, 0, 0, 0);
                int slot6Frame = 2 + base;
                if (isSlotFilled(6)) {
                    slot6Frame += 3;
                }
                sprites[4].drawFrame(screenGraphics, slot6Frame, 120, 160, 0, 0, 0);
                int slot7Frame = 3 + base;
                if (isSlotFilled(7)) {
                    slot7Frame += 3;
                }
                sprites[4].drawFrame(screenGraphics, slot7Frame, 120, 160, 0, 0, 0);
                // The frame just painted covers the bars, so the cache is cleared and every bar is
                // drawn again below.
                resetHudCache();
            } else {
                sprites[4].drawFrame(screenGraphics, 73, 120, 160, 0, 0, 0);
                font.palette = (1);
                font.drawText(screenGraphics, getBankEntry(306), 5, 3, 20);
            }
        }
        // Bit 2 repaints the text strip. A non-zero tickCount blanks it, and gameState 42 with a
        // pending confirm shows prompt entry 80 at the bottom right.
        if ((dirtyFlags & 0x4) != 0) {
            if (tickCount != 0) {
                sprites[4].drawFrame(screenGraphics, 74, 120, 160, 0, 0, 0);
                screenGraphics.setColor(0);
                screenGraphics.drawLine(0, 275, 240, 275);
            } else if (gameState == 42 && confirmPending) {
                sprites[4].drawFrame(screenGraphics, 74, 120, 160, 0, 0, 0);
                screenGraphics.setColor(0);
                screenGraphics.drawLine(0, 275, 240, 275);
                font.palette = (1);
                font.drawText(screenGraphics, getBankEntry(80), 239, 319, 40);
            } else if (gameMode != 1) {
                // Text appears only when randomX is not negative and no effect animation is
                // running; drag mode 1 shows the button row instead.
                if (dragStartX != 1
                        && randomX >= 0 && (effectSprite.animation) == -1) {
                    if (randomX >= 0) {
                        screenGraphics.setColor(bgColor);
                        screenGraphics.fillRect(0, 275, 240, 45);
                        byte[] text;
                        // randomX 10000 or more selects a row of randomTable, so 10001 shows row
                        // 1; smaller values are bank entries.
                        if (randomX >= 10000) {
                            text = randomTable[(randomX - 10000)];
                        } else {
                            text = getBankEntry(randomX);
                        }
                        font.palette = (1);
                        font.drawTextBox(screenGraphics, text, 120, 297, 3, 240, 0, -1);
                        if (waiting) {
                            font.drawText(screenGraphics, getBankEntry(80), 238, 317, 40);
                        } else {
                            sprites[4].drawFrame(screenGraphics, 35, 120, 160, 0, 0, 0);
                        }
                    }
                } else {
                    screenGraphics.setColor(0);
                    screenGraphics.drawLine(0, 275, 240, 275);
                    if (waiting) {
                        sprites[4].drawFrame(screenGraphics, 74, 120, 160, 0, 0, 0);
                        font.palette = (1);
                        font.drawText(screenGraphics, getBankEntry(80), 238, 317, 40);
                    } else {
                        sprites[4].drawFrame(screenGraphics, 55, 120, 160, 0, 0, 0);
                        for (int i = 0; i < 3; i++) {
                            // Bits 0-2 of flags[0] decide which of the three buttons appear. The
                            // selected one uses frame 62 + i and its label entry 85 + slot at x =
                            // 35 + slot * 42, which is x 119 for slot 2.
                            if ((flags[0] & 1 << i) != 0) {
                                if (dragStartX == 1
                                        && i == selectedSlot) {
                                    sprites[4].drawFrame(screenGraphics, 59 + i + 3,
                                            120, 160, 0, 0, 0);
                                    int x = 35 + selectedSlot * 42;
                                    font.drawText(screenGraphics, getBankEntry(85
                                            + selectedSlot), x, 302, 17);
                                } else {
                                    sprites[4].drawFrame(screenGraphics, 59 + i, 120,
                                            160, 0, 0, 0);
                                }
                            }
                        }
                        drawLevelNumber(1, 222, 290, 24);
                    }
                    if ((effectSprite.animation) != -1) {
                        effectSprite.paint(screenGraphics);
                        effectSprite.advance();
                    }
                }
            } else {
                if (actionState == 7) {
                    sprites[4].drawFrame(screenGraphics, 74, 120, 160, 0, 0, 0);
                    sprites[4].drawFrame(screenGraphics, 54, 120, 160, 0, 0, 0);
                    font.palette = (1);
                    font.drawText(screenGraphics, getBankEntry(81), 1, 319, 36);
                } else {
                    sprites[4].drawFrame(screenGraphics, 55, 120, 160, 0, 0, 0);
                    screenGraphics.setColor(0);
                    screenGraphics.drawLine(0, 275, 240, 275);
                }
                drawLevelNumber(1, 222, 290, 24);
            }
        }
        // Mode 1 has no stat bars, so it stops here after clearing the low bits.
        if (gameMode == 1) {
            shadowSprite.drawFlags = 0;
            dirtyFlags &= ~0x7f;
            return;
        }
        // Bits 4-6 or 7-12 clear the cache, so every bar is repainted this frame.
        if ((dirtyFlags & 0x70) != 0 || (dirtyFlags & 0x1f80) != 0) {
            resetHudCache();
        }
        int counter = 0;
        // blinkA is on for two frames in every four and blinkB for four in every eight, so
        // flashing runs twice as fast as blinking.
        int blinkA = (frameCounter & 3) < 2 ? 1 : 0;
        int blinkB = (frameCounter & 7) < 4 ? 1 : 0;
        int y;
        if (actors[1] != null) {
            y = 20;
        } else {
            y = 7;
        }
        // counter runs from 0 to 5 across both actors and their three bars. It indexes keyBuffer
        // and the bit pair 7 + counter and 13 + counter, while y steps the frame index by 2 from
        // 7, or from 20 in the two-actor layout.
        for (int p = 0; p < 2; p++) {
            ActorController actor;
            if ((actor = actors[(0 + p)]) != null) {
                for (int k = 0; k < 3; k++, counter++) {
                    // If the stat is 5000 and the scale is 40, the length is 20.
                    int value = (actor.stats[(5 + k)] * offsetTable[k] / 10000);
                    int dirty;
                    // A blinking bar is drawn in its on phase. Any other bar is drawn only when
                    // its length differs from the cached one.
                    if (((dirty = (dirtyFlags & 1 << 13 + counter) != 0 ? 1
                            : 0) != 0 && blinkB != 0)
                            || (dirty == 0 && keyBuffer[counter] != value)) {
                        drawBar(y, value);
                        keyBuffer[counter] = (byte) value;
                        if (blinkA != 0
                                && (dirtyFlags & 1 << 7 + counter) != 0) {
                            screenGraphics.setClip(0, 0, 240, 24);
                            screenGraphics.setColor(16777215);
                            // Only counters 0 to 2 match a white rectangle, so the second actor's
                            // bars never flash.
                            if (1 << 7 + counter == 128) {
                                screenGraphics.fillRect(24, 11, value, 9);
                            } else if (1 << 7 + counter == 256) {
                                screenGraphics.fillRect(93, 13, value, 7);
                            } else if (1 << 7 + counter == 512) {
                                screenGraphics.fillRect(150, 14, value, 6);
                            }
                        }
                    } else if (dirty != 0 && blinkB == 0) {
                        sprites[4].drawFrame(screenGraphics, y, 120, 160, 0, 0, 0);
                        screenGraphics.setClip(0, 0, 240, 24);
                        screenGraphics.setColor(0);
                        if (actors[1] != null) {
                            if (p == 0) {
                                if (k == 0) {
                                    screenGraphics.fillRect(51, 6, 44, 3);
                                } else if (k == 1) {
                                    screenGraphics.fillRect(117, 6, 32, 3);
                                } else if (k == 2) {
                                    screenGraphics.fillRect(174, 6, 32, 3);
                                }
                            } else if (k == 0) {
                                screenGraphics.fillRect(51, 14, 44, 3);
                            } else if (k == 1) {
                                screenGraphics.fillRect(117, 14, 32, 3);
                            } else if (k == 2) {
                                screenGraphics.fillRect(174, 14, 32, 3);
                            }
                        } else if (k == 0) {
                            screenGraphics.fillRect(24, 11, 46, 9);
                        } else if (k == 1) {
                            screenGraphics.fillRect(93, 13, 34, 7);
                        } else if (k == 2) {
                            screenGraphics.fillRect(150, 14, 34, 6);
                        }
                    }
                    y += 2;
                }
            }
        }
        screenGraphics.setClip(0, 0, 240, 320);
        // Drag mode 1 draws and animates the cursor over the selected button at x = 35 + slot *
        // 42.
        if (dragStartX == 1) {
            int x = 35 + selectedSlot * 42;
            bonusSprite.x = x << 8;
            bonusSprite.y = (302) << 8;
            bonusSprite.paint(screenGraphics);
            bonusSprite.advance();
        }
        dirtyFlags &= ~0x7f;
        shadowSprite.drawFlags = 0;
    }

    /**
     * Setting -1 makes the next comparison fail for any bar length from 0 to 127, forcing a
     * redraw.
     */
    private static void resetHudCache() {
        for (int i = 0; i < keyBuffer.length; i++) {
            keyBuffer[i] = -1;
        }
    }

    /**
     * A stat counts as full at 9500 or above; with a second actor, both actors must reach it.
     */
    private static boolean isSlotFilled(int slot) {
        if (actors[0].stats[slot] >= 9500) {
            if (actors[1] == null) {
                return true;
            }
            if (actors[1].stats[slot] >= 9500) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills the 45-pixel strip below y 275 with bgColor, then draws bank entry 82 at the left and
     * entry 80 at the right.
     */
    private static void drawFooter() {
        screenGraphics.setColor(bgColor);
        screenGraphics.fillRect(0, 275, 240, 45);
        font.palette = (1);
        font.drawText(screenGraphics, getBankEntry(82), 2, 317, 36);
        font.drawText(screenGraphics, getBankEntry(80), 238, 317, 40);
    }

    /**
     * Pack arrays share one layout: one skipped byte, an int count, then the elements.
     */
    private static byte[] readByteArray(int index) {
        seekPackEntry(index);
        readPackByte();
        int length;
        byte[] result = new byte[(length = readInt())];
        for (int i = 0; i < length; i++) {
            result[i] = (byte) readPackByte();
        }
        return result;
    }

    private static byte[][] readByteMatrix(int index) {
        seekPackEntry(index);
        readPackByte();
        int length;
        // In matrix entries each row starts with its own int length, and a length of 0 leaves that
        // row null.
        byte[][] result = new byte[(length = readInt())][];
        for (int i = 0; i < length; i++) {
            int rowLength;
            if ((rowLength = readInt()) != 0) {
                result[i] = new byte[rowLength];
                for (int j = 0; j < rowLength; j++) {
                    result[i][j] = (byte) readPackByte();
                }
            }
        }
        return result;
    }

    private static short[] readShortArray(int index) {
        seekPackEntry(index);
        readPackByte();
        int length;
        short[] result = new short[(length = readInt())];
        for (int i = 0; i < length; i++) {
            result[i] = (short) readShort();
        }
        return result;
    }

    private static int[][] readIntMatrix(int index) {
        seekPackEntry(index);
        readPackByte();
        int length;
        int[][] result = new int[(length = readInt())][];
        for (int i = 0; i < length; i++) {
            int rowLength;
            if ((rowLength = readInt()) != 0) {
                result[i] = new int[rowLength];
                for (int j = 0; j < rowLength; j++) {
                    result[i][j] = readInt();
                }
            }
        }
        return result;
    }

    private static short[][] readShortMatrix(int index) {
        seekPackEntry(index);
        readPackByte();
        int length;
        short[][] result = new short[(length = readInt())][];
        for (int i = 0; i < length; i++) {
            int rowLength;
            if ((rowLength = readInt()) != 0) {
                result[i] = new short[rowLength];
                for (int j = 0; j < rowLength; j++) {
                    result[i][j] = (short) readShort();
                }
            }
        }
        return result;
    }

    /**
     * mapWidth and mapHeight must be set first. The map is read from pack "/20" one unsigned byte
     * per cell, and the pack is closed afterwards.
     */
    private static void loadMap(int index) {
        openPack(("/20"));
        seekPackEntry(index);
        collisionMap = new byte[(mapHeight * mapWidth)];
        for (int i = 0; i < mapHeight; i++) {
            for (int j = 0; j < mapWidth; j++) {
                // Each byte is stored plus one, so 0 becomes 1 and 255 wraps to 0 in the byte
                // cast.
                collisionMap[((i * mapWidth) + j)] = (byte) (
                        readPackUnsignedByte() + 1);
            }
        }
        closePack();
    }

    // Maps 'A'-'Z' to 1-26, '0'-'9' to 27-36 and the extra characters in charMap from 37 on.
    private static void initCharTable(Sprite map) {
        // Characters never assigned below keep index 0.
        map.charIndex = new byte[256];
        for (int c = 65; c <= 90; c++) {
            map.charIndex[c] = (byte) (c - 65 + 1);
        }
        for (int c = 48; c <= 57; c++) {
            map.charIndex[c] = (byte) (c - 48 + 26 + 1);
        }
        // Written last, so a charMap entry that repeats a letter or digit replaces that
        // character's earlier index; 'C' maps to 3 and '5' to 32 unless charMap overrides them.
        for (int c = 0; c < charMap.length; c++) {
            map.charIndex[(charMap[c] & 0xff)] = (byte) (37 + c);
        }
    }
}
