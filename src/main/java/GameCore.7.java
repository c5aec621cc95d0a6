/*
 * Runs a rope or chain of twelve points and a shop screen, all on shared static state of a MIDP
 * Canvas. Chain points live in chainX/chainY in 8.8 fixed point (pixels shifted left by 8) on a
 * grid of 22-pixel tiles. updateChain advances the free end, holds the first point on an anchor
 * actor, and builds or releases tension, which drawTensionMeter shows. The shop is built by
 * loadShopStep over successive calls and then drawn each frame by drawShop. drawShop switches
 * between a two-by-two category grid and a two-row scrolling item list, with buy and leave
 * decisions confirmed through dialogs on a later frame. leaveShop saves and frees what the loader
 * took.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore extends Canvas implements Runnable {
    static int gameState;
    static boolean soundOn;
    static int level;
    static int stage;
    /**
     * Starts with every bit set, so every flagged layer is drawn on the first pass; bit 8 asks the
     * shop to rebuild its background image once.
     */
    static int repaintFlags = Integer.MAX_VALUE;
    static int subState;
    static SpriteNode effectNode;
    static SpriteSheet hudSheet;
    /**
     * Held in 8.8 fixed point: whole dollars are money >> 8, and prices are compared as price <<
     * 8.
     */
    static int money;
    static int lives;
    static SpriteNode markerNode;
    static SpriteNode titleSprite;
    static boolean inputLocked;
    static int shopCategory;
    static int shopItem;
    static int shopScroll;
    /**
     * Has the same length as actors; the shop reads bits 2 and 4 of entries 6 and 7 as upgrade
     * ownership.
     */
    static int[] actorFlags = new int[54];
    static int score;
    static byte[][] statBytes = new byte[2][5];
    static Actor[] actors = new Actor[54];
    static int nextScreen;
    static int loadStep;
    static int delayCounter;
    static SpriteSheet iconSheet;
    static SpriteSheet[] sprites;
    static byte[][] mapLayers = new byte[3][];
    static byte[][] mapLayerCopies = new byte[3][];
    static int mapWidth;
    static int mapHeight;
    /**
     * One byte per visible tile in a 12-column by 15-row screen grid; drawChain writes 1 where a
     * chain link crosses an overlay tile.
     */
    static byte[] dirtyTiles;
    static Image backgroundImage;
    static Graphics backgroundGraphics;
    static int overlayState;
    static SpriteSheet font;
    static SpriteNode shadowNode;
    static int waveIndex;
    static byte[] upgradeFlags = new byte[5];
    static int[] actionQueue = new int[4];
    static byte[] bufferBytes = new byte[6];
    static int posX;
    static int posY;
    static int posZ;
    static int dialogResult;
    static int menuIndex;
    static int menuTimer;
    static int menuOffset;
    static int menuCount;
    static int inputDelay;
    static int tutorialStep;
    static SpriteNode pointer;
    static int bonusCounter;
    static SpriteNode heroNode;
    /**
     * Indices 0 to 11 are used; point 0 follows the anchor, and point 11 is the free end that
     * extends and carries hookActor.
     */
    static int[] chainX;
    static int[] chainY;
    static Actor anchorActor;
    static Actor hookActor;
    static boolean chainLocked;
    static boolean escapeShown;
    static int bonusTimer;
    static int cameraX;
    static int cameraY;
    static int idleCounter;
    static int selectedIndex;
    static Actor targetActor;
    static byte slot2Level;
    static byte slot3Level;
    static byte slot0Level;
    static byte slot1Level;
    static Graphics screenGraphics;
    static byte[] keyStates;
    static long frameCount;
    /**
     * Amount in 8.8 fixed point that the free end moves on the next step; it drops by 256 each
     * step until it is no longer positive.
     */
    static int extendLength;
    /**
     * 0 moves up, 1 down, 2 left, 3 right; -1 stops extension.
     */
    static int extendDirection;
    /**
     * Kept in about -1000 to 1000: the meter draws a full half bar at either end, and going below
     * -1000 releases the target.
     */
    static int tension;
    /**
     * Pixel position (not tile) of the free end on the previous step, used to detect that the end
     * has stopped moving.
     */
    static int lastCellX;
    static int lastCellY;
    static int meterFrame;
    /**
     * Indexed [shopCategory][item], read from the resource pack when the shop loads; values are
     * whole dollars.
     */
    static int[][] priceTable;
    /**
     * Cycles 0 to 7; halved, it bobs the scroll arrows by up to 3 pixels.
     */
    static int arrowBob;
    /**
     * 0 is idle, 1 waits on the buy dialog and 2 waits on the leave dialog; dialogResult is
     * checked on a later frame.
     */
    static int pendingAction;
    static int textWidth;
    /**
     * -1 hides the shop hint pointer; otherwise hintCategory and hintItem mark the entry to point
     * at.
     */
    static int hintCategory;
    static int hintItem;
    static Random random;
    static int[] sinTable;
    private static Hashtable cache;

    /**
     * Each call does one step in one of three modes: free extension with no anchor, extension from
     * an anchor while not locked, or holding point 0 on the anchor while locked.
     */
    private static void updateChain() {
        if (anchorActor == null) {
            // The end moves by the whole remaining extendLength in one step. For example, 768
            // moves it 3 px, then 2 px, then 1 px over three calls before the length runs out.
            if (extendLength > 0 && extendDirection != -1) {
                int x = chainX[11];
                int y = chainY[11];
                if (extendDirection == 0) {
                    y -= extendLength;
                } else if (extendDirection == 1) {
                    y += extendLength;
                } else if (extendDirection == 2) {
                    x -= extendLength;
                } else {
                    x += extendLength;
                }
                // A nonzero tile stops the move for this step; only the direction flips, and the
                // length still shrinks below.
                if (getTileAt(x, y) != 0) {
                    // blocked: turn to the opposite direction
                    switch (extendDirection) {
                        case 0:
                        case 2:
                            extendDirection++;
                            break;
                        case 1:
                        case 3:
                            extendDirection--;
                            break;
                        default:
                            break;
                    }
                } else {
                    chainX[11] = x;
                    chainY[11] = y;
                    if (hookActor != null) {
                        hookActor.x = chainX[11];
                        hookActor.y = chainY[11];
                    }
                    // Relaxing on both sides of the forward pass spreads the jump of point 11
                    // along the links instead of leaving it on one segment.
                    relaxChain();
                    constrainChain(0, 11, 1);
                    relaxChain();
                }
                // no progress since last step: snap the chain end to the tile grid
                if (lastCellX == chainX[11] >> 8 && lastCellY == chainY[11] >> 8) {
                    // 2816 is 11 pixels, half a tile, so this lands on the tile centre: pixel 50
                    // is in tile 2 (44 to 65), and the point becomes pixel 55.
                    chainX[11] = ((chainX[11] >> 8) / 22 << 8) * 22 + 2816;
                    chainY[11] = ((chainY[11] >> 8) / 22 << 8) * 22 + 2816;
                } else {
                    lastCellX = chainX[11] >> 8;
                    lastCellY = chainY[11] >> 8;
                }
                // Subtracted even when blocked, so extension always ends after a bounded number of
                // calls.
                extendLength -= 256;
            }
            return;
        }
        // Read once, because point 0 is compared with and then copied from these values.
        int anchorX = anchorActor.x;
        int anchorY = anchorActor.y;
        // Unlike the free mode, this path re-fits the whole chain through alignChain and skips the
        // stall snapping.
        if (!chainLocked && extendLength > 0 && extendDirection != -1) {
            int x = chainX[11];
            int y = chainY[11];
            if (extendDirection == 0) {
                y -= extendLength;
            } else if (extendDirection == 1) {
                y += extendLength;
            } else if (extendDirection == 2) {
                x -= extendLength;
            } else {
                x += extendLength;
            }
            if (getTileAt(x, y) != 0) {
                switch (extendDirection) {
                    case 0:
                    case 2:
                        extendDirection++;
                        break;
                    case 1:
                    case 3:
                        extendDirection--;
                        break;
                    default:
                        break;
                }
            } else {
                chainX[11] = x;
                chainY[11] = y;
                if (hookActor != null) {
                    hookActor.x = chainX[11];
                    hookActor.y = chainY[11];
                }
                alignChain();
            }
            extendLength -= 256;
            return;
        }
        // Point 0 already on the anchor means the chain is settled, so this frame only works on
        // tension or on snapping the end.
        if (chainX[0] == anchorX && chainY[0] == anchorY) {
            if (targetActor != null && targetActor.state == 71) {
                int roll;
                // Roll 0 pulls with -20 and roll 1 with -40, each scaled by scaleTension; any
                // other roll leaves tension unchanged this frame.
                if ((roll = randomRange(0, 3)) == 0) {
                    tension += scaleTension(-20);
                } else if (roll == 1) {
                    tension += scaleTension(-40);
                }
                // On release, the target becomes the anchor with state 72, a random timer from 16
                // to 48, and attribute 5 set to 1000, and hero frame -1 hides the hero sprite.
                if (tension < -1000) {
                    anchorActor = targetActor;
                    targetActor.stateTimer = randomRange(16, 48);
                    targetActor.state = 72;
                    targetActor.setAttribute(5, 1000);
                    heroNode.frame = -1;
                    playSound(7);
                    if (tutorialStep < 41) {
                        advanceTutorial();
                    }
                    // Both outcomes return here; the flag only records that the first release has
                    // happened.
                    if (!escapeShown) {
                        escapeShown = true;
                        return;
                    }
                }
            } else {
                // Same stall check as the free mode: a free end that stays on one pixel is snapped
                // to its tile centre.
                if (lastCellX == chainX[11] >> 8 && lastCellY == chainY[11] >> 8) {
                    chainX[11] = ((chainX[11] >> 8) / 22 << 8) * 22 + 2816;
                    chainY[11] = ((chainY[11] >> 8) / 22 << 8) * 22 + 2816;
                    return;
                }
                lastCellX = chainX[11] >> 8;
                lastCellY = chainY[11] >> 8;
            }
            return;
        }
        // The anchor moved, so point 0 jumps onto it and the rest of the chain is pulled after it.
        chainX[0] = anchorX;
        chainY[0] = anchorY;
        if (targetActor != null && targetActor.state == 73) {
            // In state 73 the chain starts 11 pixels above the anchor.
            chainY[0] -= 2816;
        }
        // State 70 re-fits the whole chain and recentres it on actors[4] rather than only dragging
        // the links forward.
        if (targetActor != null && targetActor.state == 70) {
            alignChain();
            return;
        }
        constrainChain(0, 11, 1);
    }

    // keeps each link at a fixed distance from its neighbour, walking from "from" towards "to"
    private static void constrainChain(int from, int to, int step) {
        // Loop ends before "to", so the last point written is index "to". With from 0, to 11 and
        // step 1, points 1 to 11 are placed.
        for (int link = from; link != to; link += step) {
            int linkX = chainX[link];
            int linkY = chainY[link];
            // Y is negated so angleOf sees an upward-positive axis; the mask keeps the angle in a
            // 256-step circle.
            int angle = angleOf(chainX[link + step] - linkX, -(chainY[link + step] - linkY)) & 0xff;
            // The new spacing comes from the sine table times 4, so each link ends at a fixed
            // length and only the direction from the old position is kept.
            chainX[link + step] = linkX + (sinTable[angle & 0xff] << 2);
            // 64 is a quarter of the 256-step circle, so this index reads the cosine; the -1 turns
            // the result back to screen Y, which grows downward.
            chainY[link + step] = linkY + (sinTable[64 - angle & 0xff] << 2) * -1;
        }
    }

    private static void alignChain() {
        // The first pass stops at point 10 and relaxes before point 11 is placed, which keeps the
        // free end from dragging the middle links too far.
        constrainChain(0, 10, 1);
        relaxChain();
        constrainChain(0, 11, 1);
        relaxChain();
        // actors[4] is taken as the chain origin here, not anchorActor.
        if (actors[4].x != chainX[0] || actors[4].y != chainY[0]) {
            int shiftX = actors[4].x - chainX[0];
            int shiftY = actors[4].y - chainY[0];
            // Points 0 to 10 are shifted as one body; point 11 is left for the pass below to pull
            // back to its fixed distance.
            for (int link = 0; link < 11; link++) {
                chainX[link] += shiftX;
                chainY[link] += shiftY;
            }
            constrainChain(0, 11, 1);
        }
    }

    /**
     * The bar is 30 by 8 pixels, its top 18 pixels above centerY; it has a black fill, a white
     * frame and a white centre tick at left + 15.
     */
    private static void drawTensionMeter(int centerX, int centerY) {
        int left = centerX - 15;
        int top = centerY - 10 - 8;
        screenGraphics.setColor(0);
        screenGraphics.fillRect(left, top, 30, 8);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(left, top, 30, 8);
        int barWidth;
        int barX;
        // Each side is 14 pixels for 1000 tension. At -500 the width is 7 and it grows left from
        // the centre (barX = left + 8); at +500 it grows right from left + 15.
        if (tension < 0) {
            barWidth = tension * 14 / -1000;
            barX = left + 15 - barWidth;
        } else {
            barX = left + 15;
            barWidth = tension * 14 / 1000;
        }
        screenGraphics.setColor(65280);
        screenGraphics.fillRect(barX, top + 2, barWidth, 5);
        screenGraphics.setColor(16777215);
        screenGraphics.drawLine(left + 15, top, left + 15, top + 8);
        // The icon above the bar steps through frames 0 to 3, one per call.
        if (++meterFrame >= 4) {
            meterFrame = 0;
        }
        sprites[67].drawAnimFrame(screenGraphics, 0, meterFrame, left + 15, top - 17, 0, 0, 0);
    }

    private static void drawChain(int linkCount, int offsetX, int offsetY, int viewX, int viewY) {
        // Camera position converted from 8.8 to a tile index, so tiles can be mapped into the 12
        // by 15 dirty grid.
        int cameraCol = (cameraX >> 8) / 22;
        int cameraRow = (cameraY >> 8) / 22;
        int stride = mapWidth;
        byte[] dirty = dirtyTiles;
        byte[] layer = mapLayers[2];
        screenGraphics.setColor(14574010);
        for (int link = 0; link < linkCount - 1; link++) {
            // View and offset are whole pixels, so they are shifted into 8.8 before being mixed
            // with the chain points; the sums are shifted back to pixels for drawing.
            int startX = chainX[link] - (viewX << 8) + (offsetX << 8);
            int startY = chainY[link] - (viewY << 8) + (offsetY << 8);
            int endX = chainX[link + 1] - (viewX << 8) + (offsetX << 8);
            int endY = chainY[link + 1] - (viewY << 8) + (offsetY << 8);
            screenGraphics.drawLine((startX >> 8) * 1 / 1, (startY >> 8) * 1 / 1, (endX >> 8) * 1 / 1, (endY >> 8) * 1 / 1);
            // Only the start point of each segment is tested, so the last point's tile is never
            // marked.
            int tileCol = (chainX[link] >> 8) / 22;
            int tileRow = (chainY[link] >> 8) / 22;
            // mark the covered overlay tile for redraw
            if (tileCol >= 0 && tileCol < mapWidth && tileRow >= 0 && tileRow < mapHeight && (layer != null && (layer[tileCol + tileRow * stride] & 0xff) != 255)) {
                int screenCol = tileCol - cameraCol;
                int screenRow = tileRow - cameraRow;
                // The tile is marked only if it falls inside the visible 12 by 15 window.
                if (screenCol >= 0 && screenCol < 12 && screenRow >= 0 && screenRow < 15) {
                    dirty[screenCol + screenRow * 12] = 1;
                }
            }
        }
    }

    // damps changes that push the tension further towards its current side
    private static int scaleTension(int delta) {
        // The factor is (1000 + tension) * 4 / 2000, so a pull grows while |tension| is under 500
        // and shrinks past it. At -100, -40 becomes -72; at -800 it becomes -16; at -900 it would
        // be -8 and is raised to the floor of -10.
        if (tension < 0 && delta < 0) {
            int factor = 1000 + tension << 2;
            if (delta * factor / 2000 < -10) {
                return delta * factor / 2000;
            }
            return -10;
        }
        // The mirrored rule for positive values has a floor of 50. At tension 900, +40 would give
        // 16 and returns 50.
        if (tension > 0 && delta > 0) {
            int factor = 1000 - tension << 2;
            if (delta * factor / 2000 > 50) {
                return delta * factor / 2000;
            }
            return 50;
        }
        // At exactly zero tension, or when delta pulls back toward zero, it passes through
        // unchanged.
        return delta;
    }

    /**
     * Moves points 0 to 10 by randomRange(0, 5) - 2 whole pixels each on both axes; point 11 and
     * hookActor stay where they are.
     */
    static final void jitterChain() {
        for (int link = 0; link < 11; link++) {
            int shakeX = randomRange(0, 5) - 2;
            int shakeY = randomRange(0, 5) - 2;
            chainX[link] += shakeX << 8;
            chainY[link] += shakeY << 8;
        }
    }

    /**
     * Values 8, 19 and 47 are kept in their slots; any other value counts as free and is
     * overwritten by the first new action.
     */
    static void queueAction(int action) {
        for (int slot = 0; slot < actionQueue.length; slot++) {
            if (actionQueue[slot] != 8 && actionQueue[slot] != 19 && actionQueue[slot] != 47) {
                actionQueue[slot] = action;
                return;
            }
            // Stops when one of the kept codes is already queued, so 8, 19 and 47 are never queued
            // twice. Other actions are not checked for duplicates.
            if (actionQueue[slot] == action) {
                break;
            }
        }
    }

    /**
     * Slots 0 and 1 read bits 2 and 4 of actorFlags[7], and slots 2 and 3 the same bits of
     * actorFlags[6]. A slot can be bought while its bit is clear or its level is below 5.
     */
    private static boolean isUpgradeAvailable(int slot) {
        byte slotLevel = 0;
        int notOwned = 1;
        switch (slot) {
            case 0:
                notOwned = (actorFlags[7] & 2) == 0 ? 1 : 0;
                slotLevel = slot0Level;
                break;
            case 1:
                notOwned = (actorFlags[7] & 4) == 0 ? 1 : 0;
                slotLevel = slot1Level;
                break;
            case 2:
                notOwned = (actorFlags[6] & 2) == 0 ? 1 : 0;
                slotLevel = slot2Level;
                break;
            case 3:
                notOwned = (actorFlags[6] & 4) == 0 ? 1 : 0;
                slotLevel = slot3Level;
                break;
            default:
                break;
        }
        // An unknown slot keeps notOwned at 1, so it always reports available.
        if (notOwned != 0) {
            return true;
        }
        if (slotLevel < 5) {
            return true;
        }
        return false;
    }

    /**
     * Category 2 has no entry here and always reports not owned; its rows go through
     * isUpgradeAvailable instead.
     */
    private static boolean isOwned(int category, int item) {
        int flagIndex = 255;
        int bit = 0;
        switch (category) {
            case 0:
                flagIndex = 4;
                bit = firstCategoryBit(item);
                break;
            case 1:
                flagIndex = 3;
                bit = secondCategoryBit(item);
                break;
            case 3:
                flagIndex = 2;
                bit = 0;
                break;
            default:
                break;
        }
        // 255 marks a category without flags, and a bit of -1 from the helpers marks an unknown
        // item; both count as not owned.
        if (flagIndex != 255 && bit != -1) {
            if ((upgradeFlags[flagIndex] & 1 << bit) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * shopItem below zero selects the category grid; zero or more selects the item list of
     * shopCategory.
     */
    private static void drawShop() {
        font.palette = 3;
        if (shopItem >= 0) {
            updateShopItems();
        } else {
            updateShopCategories();
        }
        drawHeader();
        drawMoney(1, 139, 299, 24);
        flushScreen();
    }

    private static void drawMoney(int palette, int x, int y, int anchor) {
        String prefix = "";
        // Only the whole-dollar part is shown; the 8 fractional bits are dropped.
        int amount = money >> 8;
        String withSign = new StringBuffer().append(prefix).append("$").toString();
        String text = new StringBuffer().append(withSign).append(amount).toString();
        int oldPalette = font.palette;
        // The palette is restored after drawing, so callers keep the palette they set.
        font.palette = palette;
        font.drawString(screenGraphics, text, x, y, anchor);
        font.palette = oldPalette;
    }

    private static void showItemDescription() {
        // Category 2 text ids follow the same item order as the upgrade rows in updateShopItems
        // (46, 50, 49, 47); the other categories use a base id plus the item index.
        if (shopCategory == 2) {
            switch (shopItem) {
                case 0:
                    SpriteSheet.showText(46, 0);
                    break;
                case 1:
                    SpriteSheet.showText(50, 0);
                    break;
                case 2:
                    SpriteSheet.showText(49, 0);
                    break;
                case 3:
                    SpriteSheet.showText(47, 0);
                    break;
                default:
                    break;
            }
        } else {
            switch (shopCategory) {
                case 0:
                    SpriteSheet.showText(93 + shopItem, 0);
                    break;
                case 1:
                    SpriteSheet.showText(95 + shopItem, 0);
                    break;
                case 3:
                    SpriteSheet.showText(98 + shopItem, 0);
                    break;
                default:
                    break;
            }
        }
        showDialog(0, 104, -1, 1, -1, 1, null, -1);
    }

    // draws "$" followed by the price without leading zeros
    private static void drawPrice(int price, int x, int y, int disabled) {
        if (disabled == 0) {
            font.palette = 4;
        } else {
            font.palette = 3;
        }
        // The divisor is divided before use, so the digits are hundreds, tens and units. A price
        // of 45 gives "$45", and a price of 0 gives only "$".
        int leading = 1;
        int divisor = 1000;
        // Five bytes fit '$', three digits and the zero terminator.
        byte[] text = new byte[5];
        int pos = 0;
        pos++;
        text[0] = 36;
        do {
            divisor /= 10;
            int digit = price / divisor;
            if (leading == 0 || digit > 0) {
                text[pos++] = (byte) (48 + digit);
                leading = 0;
            }
            price %= divisor;
        } while (divisor > 1);
        text[pos] = 0;
        font.drawText(screenGraphics, text, x + 2, y, 20);
    }

    private static void updateShopItems() {
        // Each category sets how many items it has, the first sprite index and the first text id;
        // these must match the sprites loaded in loadShopStep.
        int itemCount = 0;
        int spriteBase = 0;
        int textBase = 0;
        switch (shopCategory) {
            case 0:
                itemCount = 2;
                spriteBase = 21;
                textBase = 93;
                break;
            case 1:
                itemCount = 2;
                spriteBase = 29;
                textBase = 95;
                break;
            case 2:
                itemCount = 4;
                spriteBase = 5;
                textBase = 46;
                break;
            case 3:
                itemCount = 1;
                spriteBase = 44;
                textBase = 98;
                break;
            default:
                break;
        }
        // Input is read only after the input delay runs out and while the shop is not locked; a
        // decision from a dialog is acted on here, on a frame after the dialog was shown.
        if (inputDelay <= 0 && !inputLocked) {
            if (pendingAction == 1) {
                if (dialogResult == 0) {
                    buyItem(shopCategory, shopItem);
                }
                pendingAction = 0;
            } else if (pendingAction == 2) {
                if (dialogResult == 0) {
                    leaveShop();
                    selectedIndex = -1;
                    startGame(true);
                    idleCounter = 0;
                    nextScreen = 34;
                }
                pendingAction = 0;
            } else if (keyStates[1] < 0) {
                if (shopItem > 0) {
                    shopItem--;
                    if (shopItem < shopScroll) {
                        shopScroll -= 2;
                    }
                }
            } else if (keyStates[2] < 0) {
                if (shopItem < itemCount - 1 && ++shopItem >= shopScroll + 2) {
                    shopScroll += 2;
                }
            } else if (keyStates[5] >= 0 && keyStates[15] >= 0) {
                if (keyStates[14] < 0 || keyStates[6] < 0) {
                    shopItem = -1;
                    repaintFlags |= 8;
                    return;
                }
            } else if ((shopCategory == 2 && !isUpgradeAvailable(shopItem) || isOwned(shopCategory, shopItem) ? 1 : 0) == 0 && money >= priceTable[shopCategory][shopItem] << 8) {
                showDialog(1, 101, 13, 2, -1, 1, null, -1);
                // Starts as 1, so only a dialog that reports 0 leads to buyItem.
                dialogResult = 1;
                pendingAction = 1;
            }
        }
        // The static panel is drawn once into the off-screen background and copied whole every
        // frame after that.
        if ((repaintFlags & 8) != 0) {
            sprites[42].drawFrame(backgroundGraphics, 20, 120, 160, 0, 0, 0);
            sprites[52].drawText(backgroundGraphics, getText(92), 120, 20, 17);
            repaintFlags &= ~8;
        }
        screenGraphics.drawImage(backgroundImage, 0, 0, 20);
        if (shopScroll > 0) {
            sprites[42].drawFrame(screenGraphics, 15, 120, 71 - (arrowBob >> 1), 0, 0, 0);
        }
        if (shopScroll + 2 < itemCount) {
            sprites[42].drawFrame(screenGraphics, 16, 120, 249 + (arrowBob >> 1), 0, 0, 0);
            if (shopCategory == 2 && tutorialStep == 82) {
                // The pointer uses 8.8 coordinates, here pixel (120, 249), beside the down arrow.
                pointer.x = 30720;
                pointer.y = 63744;
                pointer.draw(screenGraphics);
                pointer.update();
            }
        }
        int rowY = 94;
        int row = 0;
        while (row < 2 && row + shopScroll < itemCount) {
            sprites[42].drawFrame(screenGraphics, 5, 17, rowY, 0, 0, 0);
            // Bit 0x100 of frameCount makes the highlight blink, switching state every 256 frames.
            if (row == shopItem - shopScroll && (frameCount & 0x100L) != 0L) {
                sprites[42].drawFrame(screenGraphics, 14, 17, rowY, 0, 0, 0);
            }
            sprites[42].drawFrame(screenGraphics, 13, 104, rowY + 8, 0, 0, 0);
            sprites[42].drawFrame(screenGraphics, 18, 175, rowY + 22 + 7, 0, 0, 0);
            textWidth = 78;
            drawRow: {
                byte[] text;
                if (shopCategory == 2) {
                    int iconFrame;
                    switch (row + shopScroll) {
                        case 0:
                            iconFrame = 65;
                            textBase = 46;
                            break;
                        case 1:
                            iconFrame = 68;
                            textBase = 50;
                            break;
                        case 2:
                            iconFrame = 67;
                            textBase = 49;
                            break;
                        case 3:
                            iconFrame = 66;
                            textBase = 47;
                            break;
                        default:
                            // A row index with no upgrade leaves the labelled block and draws
                            // nothing for that row.
                            break drawRow;
                    }
                    text = getText(textBase);
                    // Rows that are maxed or too expensive use the icon frame 7 above the normal
                    // one and a disabled price.
                    if (!isUpgradeAvailable(row + shopScroll)) {
                        text = getText(106);
                        sprites[spriteBase].drawFrame(screenGraphics, iconFrame + 7, 50, rowY + 25, 0, 0, 0);
                        drawPrice(priceTable[shopCategory][row + shopScroll], 183, rowY + 34, 1);
                        font.palette = 3;
                    } else if (money < priceTable[shopCategory][row + shopScroll] << 8) {
                        sprites[spriteBase].drawFrame(screenGraphics, iconFrame + 7, 50, rowY + 25, 0, 0, 0);
                        drawPrice(priceTable[shopCategory][row + shopScroll], 183, rowY + 34, 1);
                        font.palette = 3;
                    } else {
                        sprites[spriteBase].drawFrame(screenGraphics, iconFrame, 50, rowY + 25, 0, 0, 0);
                        drawPrice(priceTable[shopCategory][row + shopScroll], 183, rowY + 34, 0);
                        font.palette = 0;
                    }
                } else {
                    text = getText(textBase + shopScroll + row);
                    if (isOwned(shopCategory, row + shopScroll)) {
                        drawPrice(priceTable[shopCategory][row + shopScroll], 180, rowY + 34 + 3, 1);
                        // A palette set on the shared item sprite lasts until the next time this
                        // row is drawn.
                        sprites[spriteBase + shopScroll + row].palette = 2;
                        font.palette = 3;
                    } else if (money < priceTable[shopCategory][row + shopScroll] << 8) {
                        drawPrice(priceTable[shopCategory][row + shopScroll], 180, rowY + 34 + 3, 1);
                        sprites[spriteBase + shopScroll + row].palette = 2;
                        font.palette = 3;
                    } else {
                        drawPrice(priceTable[shopCategory][row + shopScroll], 177, rowY + 30 + 7, 0);
                        sprites[spriteBase + shopScroll + row].palette = 0;
                        font.palette = 0;
                    }
                    sprites[spriteBase + shopScroll + row].drawFrame(screenGraphics, 0, 50, rowY + 27, 0, 0, 0);
                }
                font.drawTextBox(screenGraphics, text, 118, rowY + 10, 20, textWidth + 4, 0, -1);
            }
            row++;
            rowY += 87;
        }
        font.palette = 1;
        if (!inputLocked && inputDelay <= 0) {
            font.drawText(screenGraphics, getText(87), 2, 317, 36);
            font.drawText(screenGraphics, getText(74), 238, 317, 40);
        }
        arrowBob = (arrowBob + 1) % 8;
        if (hintCategory == shopCategory && hintItem >= shopScroll && hintItem < shopScroll + 2) {
            pointer.x = 12800;
            // The addition happens before the shift, so the whole pixel sum becomes 8.8. The
            // second visible row gives pixel 196.
            pointer.y = 94 + 87 * (hintItem - shopScroll) + 15 << 8;
            pointer.update();
            pointer.draw(screenGraphics);
        }
    }

    private static void updateShopCategories() {
        // Categories form a two-by-two grid: 0 and 1 on top, 2 and 3 below.
        if (inputDelay <= 0 && !inputLocked) {
            if (pendingAction == 2) {
                if (dialogResult == 0) {
                    if (actors[0] != null) {
                        // Attributes 7 and 6 of actors[0] are set to -500 before leaving from the
                        // category grid; the item-list exit does not do this.
                        actors[0].setAttribute(7, -500);
                        actors[0].setAttribute(6, -500);
                    }
                    leaveShop();
                    idleCounter = 0;
                    nextScreen = 34;
                }
                pendingAction = 0;
            } else if (keyStates[1] < 0) {
                // Up and down move by 2 with wrap: from category 1, up gives -1 and then 3.
                shopCategory -= 2;
                if (shopCategory < 0) {
                    shopCategory += 4;
                }
            } else if (keyStates[3] < 0) {
                // Left and right step by one across the whole 0 to 3 range, so left from 0 wraps
                // to 3.
                if (--shopCategory < 0) {
                    shopCategory = 3;
                }
            } else if (keyStates[2] < 0) {
                shopCategory = (shopCategory + 2) % 4;
            } else if (keyStates[4] < 0) {
                if (++shopCategory >= 4) {
                    shopCategory = 0;
                }
            } else {
                if (keyStates[5] < 0 || keyStates[15] < 0) {
                    shopItem = 0;
                    shopScroll = 0;
                    // Opening a category starts at its first item and asks for the background to
                    // be rebuilt.
                    repaintFlags |= 8;
                    return;
                }
                if (keyStates[14] < 0 || keyStates[6] < 0) {
                    showDialog(1, 103, 13, 2, -1, 1, null, -1);
                    dialogResult = 1;
                    pendingAction = 2;
                }
            }
        }
        if ((repaintFlags & 8) != 0) {
            sprites[42].drawFrame(backgroundGraphics, 21, 120, 160, 0, 0, 0);
            sprites[52].drawText(backgroundGraphics, getText(92), 120, 20, 17);
            repaintFlags &= ~8;
        }
        screenGraphics.drawImage(backgroundImage, 0, 0, 20);
        if ((frameCount & 0x100L) != 0L) {
            // The frame for the highlighted cell is 22 plus the category and blinks on bit 0x100
            // of frameCount.
            sprites[42].drawFrame(screenGraphics, 22 + shopCategory, 120, 160, 0, 0, 0);
        }
        font.palette = 0;
        font.drawText(screenGraphics, getText(85), 65, 128, 17);
        font.drawText(screenGraphics, getText(86), 177, 128, 17);
        font.drawText(screenGraphics, getText(89), 65, 229, 17);
        font.drawText(screenGraphics, getText(90), 177, 229, 17);
        if (!inputLocked && inputDelay <= 0) {
            font.palette = 1;
            font.drawText(screenGraphics, getText(76), 2, 317, 36);
            font.drawText(screenGraphics, getText(6), 238, 317, 40);
        } else if (inputLocked) {
            font.palette = 2;
            font.drawText(screenGraphics, getText(74), 238, 317, 40);
        }
        if (hintCategory != -1) {
            int hintX;
            int hintY;
            switch (hintCategory) {
                case 0:
                    hintX = 62;
                    hintY = 104;
                    break;
                case 1:
                    hintX = 170;
                    hintY = 98;
                    break;
                case 2:
                    hintX = 62;
                    hintY = 199;
                    break;
                case 3:
                    hintX = 170;
                    hintY = 202;
                    break;
                default:
                    // An unknown hint category ends the frame early without drawing the pointer.
                    return;
            }
            pointer.x = hintX << 8;
            pointer.y = hintY << 8;
            pointer.update();
            pointer.draw(screenGraphics);
        }
    }

    // loads the shop's resources one step per call
    private static void loadShopStep() {
        // Each call does one stage picked by loadStep, which this method does not change. The
        // order matters: the pointer in stage 2 needs sprite 18 from stage 1, and only stage 6
        // unlocks input.
        switch (loadStep) {
            case 0:
                loadSprite(42);
                loadSprite(52);
                return;
            case 1:
                loadSprite(9);
                loadSprite(5);
                for (int index = 0; index < 2; index++) {
                    loadSprite(21 + index);
                }
                for (int index = 0; index < 2; index++) {
                    loadSprite(29 + index);
                }
                for (int index = 0; index < 1; index++) {
                    loadSprite(44);
                }
                loadSprite(18);
                return;
            case 2:
                {
                    pointer = new SpriteNode(sprites[18], 0, 0, null);
                    pointer.flags |= 0x40;
                    pointer.setAnimation(0);
                    return;
                }
            case 3:
                loadSprite(41);
                titleSprite = new SpriteNode(sprites[41], 120, 160, null);
                titleSprite.flags |= 0x40;
                repaintFlags |= 8;
                return;
            case 4:
                {
                    openPack("/10");
                    // The price table must be read before closePack, while the pack is still open.
                    priceTable = readIntMatrix(9);
                    closePack();
                    loadSection("/7", 2);
                    return;
                }
            case 5:
                // Saved data is synced before the cached section loads, and the pack is closed
                // again after it.
                syncSaveData();
                loadCached("/9", 4);
                closePack();
                return;
            case 6:
                pendingAction = 0;
                showDialog(0, 107, -1, 1, -1, 1, null, -1);
                // Input is locked until this last stage, so no shop key is read on a half-loaded
                // screen.
                inputLocked = false;
                break;
            default:
                break;
        }
    }

    private static void leaveShop() {
        // Saves first, then frees the resources of group 4 that the loader brought in, then resets
        // slots 0 and 1.
        syncSaveData();
        releaseResources(4);
        resetSlot(0);
        resetSlot(1);
    }
}
