/*
 * Runs a timed card-picking minigame, a sliding results panel, a dot-sequence display and the
 * loading and release of the resources these screens use, all through static fields.
 * updateCardGame is a per-frame state machine keyed on chainC: it deals card sprites, runs a
 * countdown, then lets handleCardTap and findTappedCard test the hero's box against active
 * sprites, and turns success, timeout or retry into messages and mode changes. Shared fields carry
 * the round between frames: paletteBase holds the dealt sprite indices, chosenCards the previous
 * deal, paletteCount the remaining time in milliseconds and bonusPoints2 the number of successful
 * picks. drawStatusBar and drawHeaderBar repaint the HUD on backBuffer every frame. initScreen
 * loads resources one stage per call, and releaseScreenSprites and resetGameRefs drop them again.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore extends Canvas implements Runnable {
    static int gameTick;
    static int eventId;
    static int bestRecord = Integer.MAX_VALUE;
    static int hintId;
    static SpriteNode cursorSprite;
    static SpriteSheet hud;
    static int levelNumber;
    static SpriteNode titleSprite;
    static boolean menuActive;
    static int queuedAction;
    /**
     * Row checkpointIndex is read in two ways: entry 0 is added to 3 to choose the card sprite
     * sheet, and entry 1 is used as that sheet's palette and as the sprites' mode.
     */
    static byte[][] animTable = new byte[2][3];
    static byte[][] randomTable = new byte[2][5];
    static Actor[] actors = new Actor[54];
    static int screenState;
    static boolean paused2;
    static int stage;
    static int displayMode;
    static SpriteSheet iconSheet;
    static SpriteSheet[] spriteSheets;
    static Image backgroundImage;
    static Graphics screenGraphics;
    static int lastKey;
    static int overlayMode;
    static SpriteSheet font;
    static SpriteNode pointerSprite;
    static SpriteNode effectSprite;
    static int dirtyFlags;
    static byte[] unlockFlags = new byte[5];
    static byte[] saveData = new byte[6];
    static int cameraOriginY;
    static int fadeLevel;
    static int choiceIndex;
    static int fadeStep;
    static int auxCounter;
    static int scrollOffset;
    static int scrollLimit;
    static int moveStep;
    static int targetIndex;
    static int targetCount;
    static int pendingAction;
    static int lastAction;
    static int autoSaveTimer;
    static int bossIndex;
    static int keyCode;
    static int cameraX;
    static int cameraY;
    static SpriteNode statusSprite;
    static int resultMode;
    static int menuIndex;
    static int menuCount;
    static int rocketCount;
    static int packIndex;
    static SpriteNode[] sprites;
    static int[] enemyActive;
    static int[] spriteX;
    static int[] spriteY;
    static int playerCount;
    static int wavIndex;
    static boolean exitRequested;
    static int gameMode;
    static int nextGameMode;
    static int previousGameMode;
    static int checkpointIndex;
    static Graphics backBuffer;
    static byte[] keyStates;
    /**
     * Elapsed frame time, subtracted from the millisecond timers paletteCount and countdownTimer.
     */
    static long frameDelta;
    static byte[] levelStatus;
    static int difficulty2;
    static SpriteSheet background;
    static SpriteSheet backdropSheet;
    static SpriteNode menuSprite;
    static SpriteNode coinSpriteA;
    static SpriteNode buttonPanel;
    static SpriteNode coinSpriteC;
    static SpriteNode coinSpriteD;
    static SpriteNode dialogPanel;
    static SpriteNode arrowSprite2;
    static SpriteNode pieceH;
    static int slideSpeed;
    static int fallSpeed;
    static int chainC;
    /**
     * Milliseconds left before a round opens; updateCardGame starts it at 3500 and uses the 2000,
     * 1000 and 0 thresholds to pick the text it shows.
     */
    static int countdownTimer;
    /**
     * Counts consecutive handleCardTap calls in which the hero overlaps the same active card; it
     * is reset to 0 on any call without a hit, and the tenth hit in a row selects the card.
     */
    static int paletteOffset;
    /**
     * Card ids from the previous deal; the next deal redraws any id found here, so the same card
     * is never offered twice in a row.
     */
    static int[] chosenCards;
    /**
     * Three slots of sprite indices for the dealt cards, where -1 marks an empty slot.
     */
    static int[] paletteBase;
    /**
     * Remaining round time in milliseconds; drawStatusBar shows it divided by 1000.
     */
    static int paletteCount;
    static boolean[] cardEnabled;
    /**
     * Successful picks so far; divided by 3 it gives the tier held in playerFacing.
     */
    static int bonusPoints2;
    static int playerFacing;
    static byte[] messageBytes;
    static boolean introPending;
    /**
     * Here this holds the tapped card's x in whole pixels, the point that state 4 walks the hero
     * towards; bitmapHeight holds the y.
     */
    static int bitmapWidth;
    static int bitmapHeight;
    static int bitmapOffset;
    static int bonusSpriteIndex;
    static SpriteNode infoSprite;
    static SpriteNode bottomPiece;
    static SpriteNode centerPiece;
    static int phase;
    static int phaseTimer;
    static int scoreLimit;
    /**
     * Each entry is a single set bit, 1 << randomRange(0, 4), and no two neighbouring entries are
     * equal.
     */
    static int[] rankBits;
    static int filledDots;
    static int comboLimit;
    static int comboTimer;
    static byte[] screenTextBytes;
    static int hudX2;
    static Image bannerImage;
    static Random random;
    private static Hashtable resourceCache;

    /**
     * Draws the result screen as a short animation driven by step. Step 0 paints the frame and
     * labels through screenGraphics, and step 10 paints the panel contents there. Every call then
     * copies backgroundImage to backBuffer, and for steps below 10 it draws the two panels outside
     * their final positions. A value of -1 for leftLabelId, rightLabelId or earnedItemId, or a
     * negative pivotAddr, leaves that item out.
     */
    private static void drawResultPanel(int titleId, int valueId, int pivotAddr, int statAddr, int statValue, int earnedItemId, int leftLabelId, int rightLabelId, int step) {
        if (step == 0) {
            background.drawFrame(screenGraphics, 1, 120, 160, 0, 0, 0);
            background.drawFrame(screenGraphics, 2, 120, 160, 0, 0, 0);
            font.palette = 1;
            byte[] NumberType_title = getSection(titleId);
            font.drawText(screenGraphics, NumberType_title, 120, 14, 17);
            font.palette = 1;
            if (leftLabelId != -1) {
                byte[] StatLabel = getSection(leftLabelId);
                font.drawText(screenGraphics, StatLabel, 2, 319, 36);
            }
            if (rightLabelId != -1) {
                byte[] ValueLabel = getSection(rightLabelId);
                font.drawText(screenGraphics, ValueLabel, 238, 319, 40);
            }
        }
        // Each extra row adds one to rows and moves the first line up 2 pixels. In screenState 56
        // the extra row comes from keyCode 75 or 121 or from an earned item. Elsewhere it needs
        // both an earned item and a pivot row, and with neither, SYCard switches to a single
        // centred line. Example: outside state 56, earnedItemId 3 and pivotAddr 200 give rows 4
        // and ypos 54.
        int rows = 3;
        boolean SYCard = false;
        final int baseY = 56;
        int ypos = baseY;
        if (screenState == 56) {
            if (keyCode == 75 || keyCode == 121) {
                rows++;
                ypos -= 2;
            } else if (earnedItemId != -1) {
                rows++;
                ypos -= 2;
            }
        } else if (earnedItemId != -1 && pivotAddr >= 0) {
            rows++;
            ypos -= 2;
        } else if (earnedItemId == -1 && pivotAddr < 0) {
            SYCard = true;
        }
        if (step == 10) {
            int YourScoreEtc_anchor = 16;
            // With only one line, the text is anchored at its vertical centre (2) rather than its
            // top (16), and the y returned by drawProgressBar replaces the fixed start.
            if (SYCard) {
                YourScoreEtc_anchor = 2;
                ypos = drawProgressBar(screenGraphics, 7, 120, 50, rows);
            } else {
                drawProgressBar(screenGraphics, 7, 120, 50, rows);
            }

            // 左侧分数内容：
            font.palette = 3;
            byte[] Score_des = getSection(148);
            font.drawText(screenGraphics, Score_des, 33, ypos, YourScoreEtc_anchor | 4);

            // 右侧分数内容：
            byte[] Score_num = getSection(149 + difficulty2);
            font.drawText(screenGraphics, Score_num, 207, ypos, YourScoreEtc_anchor | 8);

            // Rows below the score line are 15 pixels apart, and the earned-item row further down
            // sits 30 pixels lower.
            if (pivotAddr >= 0) {
                ypos += 15;
                // 左侧获得内容：
                byte[] Others_des = getSection(pivotAddr);
                font.drawText(screenGraphics, Others_des, 33, ypos, 20);

                // 右侧获得内容：
                if (screenState == 56) {
                    // When hudX2 is 1 in state 56, the stat value is drawn only for keyCode 75 or
                    // 121, and section 322 is wrapped in a 100-pixel text box under it.
                    if (hudX2 == 1) {
                        if (keyCode == 75 || keyCode == 121) {
                            byte[] Others_num = getSection(statAddr);
                            SpriteSheet.setNumberArg(statValue, 0);
                            font.drawText(screenGraphics, Others_num, 207, ypos, 24);
                            ypos += 15;
                        }

                        byte[] Overall = getSection(322);
                        font.drawTextBox(screenGraphics, Overall, 207, ypos, 24, 100, 0, -1);
                    } else {
                        byte[] Others_num = getSection(statAddr);
                        SpriteSheet.setNumberArg(statValue, 0);
                        font.drawText(screenGraphics, Others_num, 207, ypos, 24);
                    }
                } else {
                    byte[] Others_num = getSection(statAddr);
                    SpriteSheet.setNumberArg(statValue, 0);
                    font.drawText(screenGraphics, Others_num, 207, ypos, 24);
                }
            }
            if (earnedItemId != -1) {
                ypos += 30;
                // 左侧获得内容：
                byte[] More_des = getSection(230);
                font.drawText(screenGraphics, More_des, 33, ypos, 20);

                // 右侧获得内容：
                SpriteSheet.setNumberArg(earnedItemId, 0);
                int des = 0;
                // Outside -1, which the enclosing test already excludes, the value 1 or any other
                // negative value picks section 231, while 0 and values of 2 or more pick 232.
                if (earnedItemId <= 1 && earnedItemId != 0) {
                    des = 231;
                } else {
                    des = 232;
                }
                byte[] More_num = getSection(des);
                font.drawText(screenGraphics, More_num, 207, ypos, 24);
            }

            byte[] SY_des = getSection(valueId);
            // Only keyCode 75 and 121 set the number argument here; for any other key the argument
            // keeps the value from the last setNumberArg call above, such as earnedItemId or
            // statValue.
            switch (keyCode) {
                case 75:
                    SpriteSheet.setNumberArg(500, 0);
                    break;

                case 121:
                    SpriteSheet.setNumberArg(1000, 0);
                    break;
            }

            font.palette = 3;
            int SYNum = 0;
            if (earnedItemId != -1) {
                SYNum = 123;
            } else {
                SYNum = 120;
            }
            ypos = drawProgressBar(screenGraphics, 7, 120, SYNum, 11);
            font.drawTextBox(screenGraphics, SY_des, 120, ypos, 3, 174, 0, -1);
        }
        // Anchor 20 is TOP|LEFT, so the whole 240x320 backgroundImage covers backBuffer from the
        // origin before the moving panels are drawn over it.
        backBuffer.drawRegion(backgroundImage, 0, 0, 240, 320, 0, 0, 0, 20);
        if (step < 10) {
            // panels slide in from both sides
            int fx = (10 - step) * 20;
            int fy = (10 - step) * -20;
            int SYNum = 0;
            if (earnedItemId != -1) {
                SYNum = 123;
            } else {
                SYNum = 120;
            }
            drawProgressBar(backBuffer, 7, 120 + fx, 50, rows);
            drawProgressBar(backBuffer, 7, 120 + fy, SYNum, 11);
        }

        // While menuActive is set, frame 2 and section 74 are drawn bottom-right over the finished
        // panel on every step.
        if (menuActive) {
            background.drawFrame(backBuffer, 2, 120, 160, 0, 0, 0);
            font.palette = 1;
            byte[] Break = getSection(74);
            font.drawText(backBuffer, Break, 238, 320, 40);
        }
    }

    // --------------------------------------------------------------------------------
    private static void resetGameRefs() {
        // Clearing these fields means the sheets, sprites and banner are no longer reachable
        // through them, and resetting menuActive stops drawResultPanel from drawing its overlay.
        // The spriteSheets array itself is kept, and only slot 41 is emptied.
        drawSuitIconsPlaceholderFree();
        background = null;
        menuSprite = null;
        hud = null;
        cursorSprite = null;
        backdropSheet = null;
        coinSpriteA = null;
        buttonPanel = null;
        coinSpriteC = null;
        coinSpriteD = null;
        titleSprite = null;
        spriteSheets[41] = null;
        dialogPanel = null;
        arrowSprite2 = null;
        pieceH = null;
        statusSprite = null;
        menuActive = false;
        bannerImage = null;
    }

    private static byte pickAiStance()
    {
        // Returns 4 when getPrice(-2) is below slideSpeed + fallSpeed, otherwise 1. Example:
        // slideSpeed 3 and fallSpeed 4 give 7, so a price of 5 returns 4 and a price of 7 returns
        // 1.
        int val = slideSpeed + fallSpeed;
        byte pg = 1;
        if (getPrice(-2) < val)
        {
            pg = 4;
        }
        return pg;
    }

    // -----------------------------------------------------------------------------
    private static void handleCardTap() {
        // Does nothing unless updateHero(true) returns true. A hit on an active card raises
        // paletteOffset, and on the first hit every other dealt card is removed and its slot set
        // to -1, so only the touched card stays on screen. A call without a hit resets the count
        // but does not bring the removed cards back. Ten hits in a row start animation 67 and move
        // the round to state 4.
        if (updateHero(true)) {
            int card = -1;
            if ((card = findTappedCard()) != -1 && enemyActive[card] == 1) {
                paletteOffset++;
                // spriteX and spriteY are 8.8 fixed point, so shifting right by 8 stores whole
                // pixels as the target for the walk in state 4.
                bitmapWidth = (spriteX[card] >> 8);
                bitmapHeight = (spriteY[card] >> 8);
                bitmapOffset = card;
                if (paletteOffset == 1) {
                    // 删除非点中SPRITE
                    for (int i = 0; i < 3; i++) {
                        if (paletteBase[i] != -1) {
                            if (card != paletteBase[i]) {
                                removeFromList(sprites[paletteBase[i]]);
                                enemyActive[paletteBase[i]] = 0;
                                paletteBase[i] = -1;
                            }
                        }
                    }
                }
                if (paletteOffset >= 10) {
                    sprites[card].changeAnim(67);
                    chainC = 4;
                    return;
                }
            } else {
                paletteOffset = 0;
            }
        }
    }

    /**
     * Builds a square hit box centred on the hero's first node, with a half-size of 34 pixels in
     * tier 0 and 22 otherwise, kept as x, y, width, height in 8.8 units. Example: tier 0 gives
     * width (68 << 8) = 17408. Only sprite indices 0 to 39 that are active and have an animation
     * are tested, and the lowest matching index is returned, or -1 if none matches.
     */
    private static int findTappedCard() {
        // 创建一个判定矩形
        int[] rectA = new int[4];						// 判定框大小，4边
        int rectW;
        if (playerFacing == 0) {
            rectW = 37 - 3;
        } else {
            rectW = 25 - 3;
        }
        rectA[0] = actors[4].nodes[0].x - (rectW << 8);
        rectA[1] = actors[4].nodes[0].y - (rectW << 8);
        rectA[2] = (rectW << 1 << 8);
        rectA[3] = (rectW << 1 << 8);

        int[] rectB;
        for (int i = 0; i < 40; i++) {
            if (enemyActive[i] == 1) {
                if (sprites[i].animId != -1) {
                    rectB = sprites[i].getCollisionRect(false);
                    // getCollisionRect returns corner coordinates, and these lines rewrite its
                    // last two entries in place as width and height so the array has the same
                    // layout as rectA for rectsIntersect.
                    rectB[2] = rectB[2] - rectB[0];
                    rectB[3] = rectB[3] - rectB[1];
                    if (rectsIntersect(rectA, rectB)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    // chainC holds the state of the current card round
    private static void updateCardGame() {
        // A break update skips the countdown code after the switch but still reaches the per-frame
        // update and draw calls below it. A plain break, as in states 1 and 2, lets the countdown
        // run.
        update: {
            if (!paused2) {
                // A negative entry at index 15 of keyStates pauses the game; while paused2 is set,
                // the whole state machine is skipped but the frame is still drawn.
                if (keyStates[15] < 0) {
                    pauseGame(true);
                }
                switch (chainC) {
                    // State 0 only marks that the tier's intro message is due, then falls through
                    // into the deal.
                    case 0:
                        introPending = true;
                        chainC = 1;
                        // falls through
                    case 1:
                        {
                            int[] picked = new int[3];
                            int first = 0;
                            int last = 0;
                            // Puts the hero at the fixed 8.8 position (66, 418) in pixels for
                            // every deal, and takes actors[0] off screen and out of the node list.
                            actors[4].posX = 16896;
                            actors[4].posY = 107008;
                            actors[0].visible = false;
                            actors[0].flags |= 1;
                            removeFromList(actors[0].nodes[0]);
                            // paletteBase is allocated on the first deal. Later deals first remove
                            // any card sprites left over and mark their slots empty.
                            if (paletteBase == null) {
                                paletteBase = new int[3];
                                paletteBase[0] = -1;
                                paletteBase[1] = -1;
                                paletteBase[2] = -1;
                            } else {
                                for (int i = 0; i < 3; i++) {
                                    if (paletteBase[i] != -1) {
                                        removeFromList(sprites[paletteBase[i]]);
                                        enemyActive[paletteBase[i]] = 0;
                                        paletteBase[i] = -1;
                                    }
                                }
                            }
                            if (bonusSpriteIndex != -1) {
                                enemyActive[bonusSpriteIndex] = 0;
                                removeFromList(sprites[bonusSpriteIndex]);
                                bonusSpriteIndex = -1;
                            }
                            if (chosenCards == null) {
                                chosenCards = new int[3];
                                chosenCards[0] = -1;
                                chosenCards[1] = -1;
                                chosenCards[2] = -1;
                            }
                            // With keyCode 112 or lower, progress is capped at 3 once it reaches
                            // 6, which keeps the tier at 1. Example: bonusPoints2 7 becomes 3,
                            // giving playerFacing 1.
                            if (keyCode <= 112 && bonusPoints2 >= 6) {
                                bonusPoints2 = 3;
                            }
                            // Tier is successes / 3: 0 to 2 give tier 0, 3 to 5 tier 1, and 6 or
                            // more are clamped to tier 2. Tiers 0 and 1 deal two cards, each from
                            // its own id range, while tier 2 deals one card from 151 to 156. Every
                            // tier gets 20999 ms, which the HUD first shows as 20.
                            playerFacing = bonusPoints2 / 3;
                            int count;
                            switch (playerFacing) {
                                case 0:
                                    paletteCount = 20999;
                                    count = 2;
                                    break;
                                case 1:
                                    paletteCount = 20999;
                                    count = 2;
                                    break;
                                default:
                                    playerFacing = 2;
                                    paletteCount = 20999;
                                    count = 1;
                                    first = 151;
                                    last = 156;
                                    break;
                            }
                            for (int i = 0; i < count; i++) {
                                switch (playerFacing) {
                                    case 0:
                                        if (i == 0) {
                                            first = 129;
                                            last = 135;
                                            break;
                                        }
                                        first = 135;
                                        last = 141;
                                        break;
                                    case 1:
                                        if (i == 0) {
                                            first = 141;
                                            last = 146;
                                            break;
                                        }
                                        first = 146;
                                        last = 151;
                                        break;
                                    default:
                                        break;
                                }
                                // pick a card that was not dealt in the previous round
                                int cardId;
                                // Redraws until the id matches none of the three ids from the
                                // previous deal.
                                while ((cardId = randomRange(first, last)) == chosenCards[0] || cardId == chosenCards[1] || cardId == chosenCards[2]) {}
                                picked[i] = cardId;
                                // Actor.positions keeps an x,y pair per card id starting at id
                                // 100. Because + binds tighter than <<, the index is (cardId -
                                // 100) * 2, and the coordinate is (position + 11) << 8. Example:
                                // card 130 reads entries 60 and 61.
                                int spriteIndex = spawnSprite(3 + animTable[checkpointIndex][0], 9, 1, Actor.positions[(cardId - 100 << 1) + 0] + 11 << 8,
                                        Actor.positions[(cardId - 100 << 1) + 1] + 11 << 8, 32);
                                sprites[spriteIndex].mode = animTable[checkpointIndex][1];
                                paletteBase[i] = spriteIndex;
                                // cardEnabled is indexed from card id 123, and enabled cards go on
                                // layer 9 instead of 6.
                                if (cardEnabled[cardId - 123]) {
                                    sprites[spriteIndex].layer = 9;
                                } else {
                                    sprites[spriteIndex].layer = 6;
                                }
                            }
                            // Saves this deal for the repeat check on the next deal. A tier-2 deal
                            // fills only picked[0], so slots 1 and 2 are saved as 0.
                            System.arraycopy(picked, 0, chosenCards, 0, 3);
                            setState(22);
                            executeOpcode(5, 0);
                            paletteOffset = 0;
                            if (introPending) {
                                if (playerFacing == 1) {
                                    showMessage(0, 123, -1, 1, 2, 1, null, -1);
                                } else if (playerFacing == 2) {
                                    showMessage(0, 122, -1, 1, 2, 1, null, -1);
                                }
                                introPending = false;
                            }
                            // The deal ends in state 2, whose plain break lets the 3500 ms
                            // countdown below run until it moves the round to state 3.
                            countdownTimer = 3500;
                            chainC = 2;
                            break;
                        }
                    case 2:
                        break;
                    case 3:
                        // The timed search waits, without using up time, while cameraOriginY is
                        // not negative and autoSaveTimer is -1. After that, every frame checks for
                        // a tap and takes frameDelta off the round time, and running out leads to
                        // state 6.
                        if (cameraOriginY >= 0 && autoSaveTimer == -1) {
                            break update;
                        }
                        handleCardTap();
                        paletteCount = (int) (paletteCount - frameDelta);
                        if (paletteCount <= 0) {
                            chainC = 6;
                        }
                        break update;
                    case 4:
                        {
                            // The hero moves one pixel (256 in 8.8) per axis each frame towards
                            // the tapped card while that card plays animation 67. When 67 ends,
                            // the card switches to animation 40 and a bonus sprite appears at its
                            // position.
                            int x = actors[4].posX >> 8;
                            int y = actors[4].posY >> 8;
                            if (x < bitmapWidth) {
                                actors[4].posX += 256;
                            } else if (x > bitmapWidth) {
                                actors[4].posX -= 256;
                            }
                            if (y < bitmapHeight) {
                                actors[4].posY += 256;
                            } else if (y > bitmapHeight) {
                                actors[4].posY -= 256;
                            }
                            if (sprites[bitmapOffset].animId == 67) {
                                if (sprites[bitmapOffset].isAnimDone()) {
                                    sprites[bitmapOffset].changeAnim(40);
                                    bonusSpriteIndex = spawnSprite(12, 0, 10, spriteX[bitmapOffset], spriteY[bitmapOffset], 32);
                                }
                                break update;
                            }
                            // When animation 40 ends, the pick counts. Every third success
                            // completes the tier: levelStatus for the tier becomes 2 unless it is
                            // already 4, and a message is shown. Example: going from 5 to 6 gives
                            // 6 / 3 = 2, so the round goes to state 13. From 8 to 9 with bit 4 of
                            // unlockFlags[0] clear, it goes to state 7, then 8, which sets the bit
                            // and shows a popup. Other successes go to state 5 and deal again.
                            if (sprites[bitmapOffset].animId == 40 && sprites[bitmapOffset].isAnimDone()) {
                                bonusPoints2++;
                                if (bonusPoints2 % 3 == 0) {
                                    setState(0);
                                    playEffect(1, 8, 1, 100, 0);
                                    resultMode = 2;
                                    if (levelStatus[1 + playerFacing] != 4) {
                                        levelStatus[1 + playerFacing] = 2;
                                    }
                                    if (playerFacing == 1) {
                                        showMessage(0, 124, -1, 1, -1, 1, null, -1);
                                    } else {
                                        switch (playerFacing) {
                                            case 0:
                                                SpriteSheet.setTextArg(149, 0);
                                                break;
                                            default:
                                                SpriteSheet.setTextArg(151, 0);
                                                break;
                                        }
                                        showMessage(0, 120, -1, 1, -1, 1, null, -1);
                                    }
                                    if (bonusPoints2 / 3 >= 3 && (unlockFlags[0] & 4) == 0) {
                                        chainC = 7;
                                    } else {
                                        chainC = 13;
                                    }
                                } else {
                                    resultMode = 2;
                                    showMessage(0, 117, -1, 1, -1, 1, null, -1);
                                    chainC = 5;
                                }
                            }
                            break update;
                        }
                    // States 5, 7, 10 and 13 wait for cameraOriginY to return to -1, the value
                    // initScreen's stage 5 gives it, before moving on.
                    case 5:
                        if (cameraOriginY == -1) {
                            chainC = 1;
                        }
                        break update;
                    case 6:
                        // A timeout plays effect 9 and shows a message with a choice. State 11
                        // then redeals when choiceIndex is 0 and otherwise leaves for gameMode 0
                        // with screenState 34.
                        playEffect(1, 9, 1, 100, 0);
                        showMessage(1, 118, 15, 2, -1, 1, null, -1);
                        chainC = 11;
                        break update;
                    case 7:
                        if (cameraOriginY == -1) {
                            chainC = 8;
                        }
                        break update;
                    case 8:
                        unlockFlags[0] |= 4;
                        showPopup(260, 226, 1, null, -1);
                        chainC = 13;
                        break update;
                    case 10:
                        if (cameraOriginY == -1) {
                            showMessage(1, 119, 15, 2, -1, 1, null, -1);
                            chainC = 11;
                        }
                        break update;
                    case 11:
                        {
                            if (choiceIndex == 0) {
                                chainC = 1;
                                break update;
                            }
                            // The current mode is saved in previousGameMode before switching, just
                            // as in state 13 and in the exitRequested branch.
                            previousGameMode = gameMode;
                            gameMode = 0;
                            screenState = 34;
                            actors[4].setMode(0, -1);
                            executeOpcode(39, 0);
                            break update;
                        }
                    case 13:
                        if (cameraOriginY == -1) {
                            previousGameMode = gameMode;
                            gameMode = 0;
                            screenState = 34;
                            executeOpcode(39, 0);
                        }
                        break update;
                    default:
                        break update;
                }
                // countdown before the round starts
                if (cameraOriginY == -1) {
                    if (countdownTimer >= 2000) {
                        messageBytes = getSection(142);
                    } else if (countdownTimer > 1000) {
                        messageBytes = getSection(143);
                    } else if (countdownTimer > 0) {
                        messageBytes = getSection(144);
                    } else {
                        messageBytes = null;
                        chainC = 3;
                    }
                    countdownTimer = (int) (countdownTimer - frameDelta);
                }
            }
        }
        // These calls run on every frame, including paused frames and states that break out of the
        // update block.
        updateFrame();
        updateMenu();
        drawStatusBar();
        drawCameraView(1, cameraX, cameraY);
        updateRockets();
        updateAndDrawWorld();
        drawHudPanel();
        if (exitRequested) {
            previousGameMode = gameMode;
            gameMode = nextGameMode;
            screenState = 34;
        }
        updateWavState();
    }

    /**
     * Fills a 24-pixel bar in bgC with a 1-pixel lineC rule under it. A negative frame leaves out
     * the icon from sheet 46.
     */
    private static void drawHeaderBar(int bgC, int lineC, int frame) {
        backBuffer.setColor(bgC);
        backBuffer.fillRect(0, 0, 240, 24);
        backBuffer.setColor(lineC);
        backBuffer.fillRect(0, 24, 240, 1);
        if (frame >= 0) {
            spriteSheets[46].drawFrame(backBuffer, frame, 0, 0, 0, 0, 0);
        }
    }

    private static void drawStatusBar() {
        // Resets the clip to the full 240x320 screen so that clipping left from earlier drawing
        // cannot cut off the bottom panel or the header.
        backBuffer.setClip(0, 0, 240, 320);
        backBuffer.setColor(0xf0a860);
        backBuffer.fillRect(0, 275, 240, 45);
        drawHeaderBar(0xf0a860, 0xeaff5b, 1);
        // remaining seconds, blinking in the last six
        int color = -1;
        // Below 6000 ms the number is drawn only while bit 128 of the remaining time is set, so it
        // flashes on and off every 128 ms. Example: 5300 has bit 128 set, so it is drawn in
        // palette 4.
        if (paletteCount < 6000) {
            if ((paletteCount & 128) != 0) {
                color = 4;
            }
        } else {
            color = 1;
        }
        if (color >= 0) {
            font.palette = color;
            String Level = new StringBuffer().append("").append(paletteCount / 1000).toString();
            font.drawString(backBuffer, Level, 20, 3, 20);
        }

        font.palette = 1;
        byte[] Stage = getSection(149 + playerFacing);
        font.drawText(backBuffer, Stage, 120, 3, 17);
        // Icons show the successes within the current tier, at most 3, starting at x 177 and 20
        // pixels apart. Example: bonusPoints2 4 in tier 1 draws one icon. Any value above 9 always
        // draws 3.
        int limit = bonusPoints2 - playerFacing * 3;
        if (bonusPoints2 > 9) {
            limit = 3;
        } else if (limit > 3) {
            limit = 3;
        }
        // Sets the palette of the dealt cards' sheet from animTable for the drawing that follows.
        spriteSheets[3 + animTable[checkpointIndex][0]].palette = animTable[checkpointIndex][1];
        int y = 177;
        for (int i = 1; i <= limit; i++) {
            spriteSheets[46].drawFrame(backBuffer, 3, y, 4, 0, 0, 0);
            y = y + 20;
        }

        // The countdown text is drawn in the screen centre except in screenState 47.
        if (messageBytes != null && screenState != 47) {
            spriteSheets[52].drawText(backBuffer, messageBytes, 120, 160, 3);
        }

        // The overlay from bit 2 of dirtyFlags is hidden while paused, except in screenState 46.
        if ((dirtyFlags & 2) != 0 && (!paused2 || screenState == 46)) {
            spriteSheets[5].drawFrame(backBuffer, 32, 120, 160, 0, 0, 0);
        }
    }

    // --------------------------------------------------------------------------------
    private static void initScreen() {
        // Loads one stage per call; the caller steps stage forward. TAI is the card sheet index
        // taken from animTable, so stage 3 relies on stage 2 having loaded that sheet. Stages 1
        // and 4 open pack /1, build a sheet from one entry and close the pack again. Stage 5 sets
        // the wait markers to -1. Stage 6 caches six entries of /9, the same ones
        // releaseScreenSprites unloads.
        int TAI = 3 + animTable[checkpointIndex][0];
        switch (stage) {
            case 0:
                loadSprite(46);
                loadSprite(49);
                loadSprite(52);
                loadSprite(15);
                break;
            case 1:
                openPack("/1");
                byte[] SI_BK = loadEntry(26);
                SpriteSheet __Wave = new SpriteSheet();
                __Wave.load(SI_BK, 0);
                __Wave.prepare(0, 0, -1, -1);
                __Wave.finishLoad();
                bottomPiece = new SpriteNode(__Wave, 120, 160, null);
                centerPiece = new SpriteNode(__Wave, 120, 160, null);
                bottomPiece.changeAnim(-1);
                centerPiece.changeAnim(-1);
                closePack();
                break;

            case 2:
                loadSprite(TAI);
                break;

            case 3:
                infoSprite = new SpriteNode(spriteSheets[TAI], 120, 185, null);
                infoSprite.mode = animTable[checkpointIndex][1];
                infoSprite.changeAnim(9);
                break;

            case 4:
                openPack("/1");
                byte[] SI_BG = loadEntry(24);
                background = new SpriteSheet();
                background.load(SI_BG, 0);
                background.prepare(0, 0, -1, -1);
                background.finishLoad();
                closePack();
                break;

            case 5:
                loadSection("/7", 2);
                cameraOriginY = -1;
                autoSaveTimer = -1;
                fadeLevel = -1;
                bossIndex = -1;
                gameMode = -1;
                phase = 0;
                paused2 = false;
                break;

            case 6:
                loadCached("/9", 6);
                loadCached("/9", 7);
                loadCached("/9", 8);
                loadCached("/9", 9);
                loadCached("/9", 11);
                loadCached("/9", 12);
                closePack();
                break;

            default:
        }
    }

    /**
     * Undoes initScreen: it clears the screen's sprites and texts, unloads cache entries 6 to 12
     * except 10, and closes players 0 and 1.
     */
    private static void releaseScreenSprites() {
        infoSprite = null;
        rankBits = null;

        bottomPiece = null;
        centerPiece = null;
        screenTextBytes = null;

        updateAllPlayers();

        unloadCached(6);
        unloadCached(7);
        unloadCached(8);
        unloadCached(9);
        unloadCached(11);
        unloadCached(12);

        // 释放音乐
        closePlayer(0);
        closePlayer(1);
    }

    private static void initRanks() {
        // The sequence length is 3 on difficulty 0 and 5 otherwise, plus comboTimer - 1. On
        // difficulty 2 with comboTimer 2 it is forced to 7 instead of 6. Example: difficulty 1
        // with comboTimer 3 gives 7 entries.
        int num = 0;
        if (difficulty2 == 0) {
            num = 3;
        } else {
            int lvl = difficulty2;
            num = 5;
        }
        num = num + (comboTimer - 1);

        if (difficulty2 == 2) {
            if (comboTimer == 2) {
                num = 7;
            }
        }
        rankBits = new int[num];
        for (int i = 0; i < rankBits.length; i++) {
            rankBits[i] = 1 << randomRange(0, 4);
            // 验证相邻不相同
            if (i != 0) {
                if (rankBits[i] == rankBits[i - 1]) {
                    // Stepping i back makes the loop redraw the same slot until it differs from
                    // its neighbour.
                    i--;
                }
            }
        }
        // filledDots starts at 1, and drawDots lights only dots numbered below it, so a new
        // sequence shows no dot lit.
        filledDots = 1;
    }

    // =======:
    private static void drawDots() {
        drawHeaderBar(0x689ef8, 0x1472ef, -1);
        int xx, yy;
        // In phases 4 to 8, the header shows comboTimer through section 248, then one dot for each
        // rankBits entry starting at x 70 and 13 pixels apart. Dots before filledDots are filled
        // green, the rest grey, and each gets a black outline.
        if (phase >= 4 && phase <= 8) {
            font.palette = 1;

            SpriteSheet.setNumberArg(comboTimer, 0);
            byte[] SEQUENCE = getSection(248);
            font.drawText(backBuffer, SEQUENCE, 3, 3, 20);

            if (rankBits != null) {
                // 连击显示dot
                xx = 70;
                yy = 7;
                for (int i = 1; i <= rankBits.length; i++) {
                    if (i < filledDots) {
                        backBuffer.setColor(0xff00);
                    } else {
                        backBuffer.setColor(0x505050);
                    }
                    backBuffer.fillArc(xx, yy, 10, 10, 0, 360);
                    backBuffer.setColor(0x000000);
                    backBuffer.drawArc(xx, yy, 10, 10, 0, 360);
                    xx += 13;
                }
            }
        }

        if (phase == 6) {
            backBuffer.setColor(0x000000);
            backBuffer.fillRect(195, 4, 40, 8);
            // Example: phaseTimer 1500 gives a bar 18 pixels long inside the black box; 3000 fills
            // it.
            int time = 36 * phaseTimer / 3000;		// 最大长度36，3000毫秒
            backBuffer.setColor(0xff00);
            backBuffer.fillRect(200 - 3, 6, time, 4);
        } else {
            // Outside phase 6, comboTimer - 1 icons are drawn from x 210, 10 pixels apart.
            xx = 210;
            for (int i = 1; i < comboTimer; i++) {
                spriteSheets[46].drawFrame(backBuffer, 3, xx, 4, 0, 0, 0);
                xx += 10;
            }
        }

        backBuffer.setColor(0xffffff);
        backBuffer.fillTriangle(2, 310, 8, 310, 5, 313);
    }

    // --------------------------------------------------------------------------------
    private static void drawSuitIcons() {
        // All four digit labels are drawn first in palette 2. In phases 5 to 8 the label matching
        // comboLimit is then drawn again over its highlight frame. Phase 6 with scoreLimit above
        // 1000 and any phase not listed return before the highlight. Phase 7 picks a random
        // palette on each call, so the label changes colour from frame to frame.
        spriteSheets[52].palette = 2;
        spriteSheets[52].drawChar(backBuffer, '1', 54, 150, 3);
        spriteSheets[52].drawChar(backBuffer, '3', 172, 150, 3);
        spriteSheets[52].drawChar(backBuffer, '7', 51, 222, 3);
        spriteSheets[52].drawChar(backBuffer, '9', 172, 222, 3);
        switch (phase) {
            case 5:
                spriteSheets[52].palette = 3;
                break;

            case 6:
                if (scoreLimit > 1000) {
                    return;
                }
                spriteSheets[52].palette = 2;
                break;

            case 7:
                spriteSheets[52].palette = randomRange(0, 4);
                break;

            case 8:
                spriteSheets[52].palette = 3;
                break;
            default:
                return;
        }

        // highlight the selected key
        switch (comboLimit) {
            case 1:
                spriteSheets[49].drawFrame(backBuffer, 1, 120, 160, 0, 0, 0);
                spriteSheets[52].drawChar(backBuffer, '1', 54, 150, 3);
                break;
            case 2:
                spriteSheets[49].drawFrame(backBuffer, 2, 120, 160, 0, 0, 0);
                spriteSheets[52].drawChar(backBuffer, '3', 172, 150, 3);
                break;
            case 4:
                spriteSheets[49].drawFrame(backBuffer, 3, 120, 160, 0, 0, 0);
                spriteSheets[52].drawChar(backBuffer, '7', 51, 222, 3);
                break;
            case 8:
                spriteSheets[49].drawFrame(backBuffer, 4, 120, 160, 0, 0, 0);
                spriteSheets[52].drawChar(backBuffer, '9', 172, 222, 3);
                break;
            default:
                return;
        }
    }
}
