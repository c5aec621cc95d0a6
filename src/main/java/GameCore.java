/*
 * Runs a canvas-based game's title menu and placement-choice screens, draws an analogue clock
 * overlay, and maintains a byte occupancy grid used for movement and collision checks. Almost all
 * state is held in static fields shared with the rest of the game. Each frame, keyStates2 supplies
 * input and backBuffer is the drawing target, and the menu, placement and clock routines read and
 * write these fields. Grid helpers convert 8.8 fixed-point positions into 22-pixel cells and
 * either test or mark them. Actions change the game through setState, startMove and the fixed
 * slots of actors.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCore extends Canvas implements Runnable {
    static int gameTick;
    static byte[] resourceData;
    static boolean initialized;
    static Actor focusActor;
    static int levelIndex;          // Selected slot in the menu; -1 when none.
    static int stageIndex;
    static Actor selectedActor;
    static SpriteSheet sharedSheet;
    static int frameTimer;
    static int inputDelay;
    static int loadStep;
    static SpriteNode titleSprite;
    static int cellSize;            // Menu cursor (0..2).
    static boolean menuActive;      // True while the menu is shown.
    static int messageId;
    static Actor activeCharacter;
    static int soundId;
    static boolean finished2;
    /**
     * Row chosen by levelIndex, so only 0 or 1 are valid there; entry 0 plus one selects a sprite
     * sheet for actors[2], and entry 1 is the mode given to both of its parts.
     */
    static byte[][] sheetIndex = new byte[2][3];
    static Actor[] actors = new Actor[54];
    static int seedValue = 30001;
    static int screenId;
    static boolean paused2;
    static SpriteSheet[] spriteSheets;
    static int mapWidth;
    static int mapHeight;
    static SpriteNode cursorSprite;
    static SpriteNode doorPiece;
    static Actor focusActor2;
    static int countdown;
    static int dirtyFlags;          // Redraw flags.
    /**
     * Entry 0 is a bit mask of enabled placement choices: bit i allows selectedActorIndex i.
     */
    static byte[] keyStates = new byte[5];
    static int selectedActorIndex;
    static int eventId;
    static int eventStep;
    static int busyFlag;            // Blocks menu input while positive.
    static int keyCode;
    static int battleState;
    static SpriteNode statusSprite;
    static int clockMillisLeft;     // Time until the clock hands are recomputed.
    static int fogAmount;           // Clock hour (0..11).
    static int lastSoundId;         // Clock minute (0..59).
    static int hourX;               // Hour hand end offset, x.
    static int buttonMask;          // Hour hand end offset, y.
    static int airTime;             // Minute hand end offset, x.
    static int boardIndex;          // Minute hand end offset, y.
    static SpriteNode avatar;
    static int camTargetX;
    static int camTargetY;
    static SpriteNode[] sprites;
    static int[] enemyActive;
    /**
     * Stored row by row. Values of 64 and up are temporary marks, stored as 64 plus a flag mask;
     * lower values are fixed terrain, of which 0, 2 and 8 count as passable.
     */
    static byte[] grid;             // Collision/occupancy grid, mapWidth * mapHeight cells.
    static int gameMode;
    static byte[] flags;
    static Actor selectedActor2;
    static Actor activeActor;
    static int checkpointIndex;
    /**
     * Read as four x/y pairs chosen by the hour quarter in updateClock, so it needs at least eight
     * entries.
     */
    static byte[] clockHandOffsets; // Shadow offsets for the hour hand, x/y pairs.
    static int fadeHeight;
    static Graphics backBuffer;     // Drawing surface for this frame.
    static byte[] keyStates2;
    static long clockNow;           // Clock time in milliseconds.
    static long frameDelta;
    static boolean gameWon;
    static boolean finished;
    /**
     * Indexes are masked to 0..255, so a full turn is 256 steps; products are shifted right by 8
     * to give pixels.
     */
    static int[] sinTable;

    /**
     * Applies a placement outcome. Case 8 dereferences activeCharacter, so it must be set; cases 7
     * and 39 index sheetIndex by levelIndex, which must then be 0 or 1.
     */
    private static void handleAction(int action) {
        switch (action) {
            case 4:
                selectedActor = null;
                if (actors[1] != null) {
                    // When actors[1] exists, the grid is cleared with code 253; otherwise
                    // actors[0] becomes the second selection.
                    clearGrid(253);
                } else {
                    selectedActor2 = actors[0];
                }
                startMove(actors[4], 4, 6, 9);
                break;
            case 7:
            case 39:
                // If actors[2] is not at stage 1, the action falls back to state 0 and only
                // advances actors[4] to phase 1.
                if (actors[2].stage != 1) {
                    setState(0);
                    actors[4].phase = 1;
                    break;
                } else {
                    actors[4].setVelocity(0, -1);
                    setState(5);
                    camTargetX = 89;
                    camTargetY = 131;
                    avatar.changeAnim(0);
                    // Both parts of actors[2] switch to the sheet and mode of the chosen slot.
                    actors[2].parts[0].sheet = spriteSheets[1 + sheetIndex[levelIndex][0]];
                    actors[2].parts[1].sheet = spriteSheets[1 + sheetIndex[levelIndex][0]];
                    actors[2].parts[0].mode = sheetIndex[levelIndex][1];
                    actors[2].parts[1].mode = sheetIndex[levelIndex][1];
                    // The character being acted on is activeCharacter, or actors[0] when none is
                    // set; it is deactivated before its face and mode change.
                    Actor target = actors[0];
                    if (activeCharacter != null) {
                        target = activeCharacter;
                    }
                    target.active = false;
                    target.setFace(77);
                    target.setMode(35);
                    doorPiece.changeAnim(8);
                    // Same 60-frame countdown as startMove, but the focus is cleared instead of
                    // pointing at a unit.
                    countdown = 60;
                    focusActor2 = null;
                    break;
                }
            case 8:
                // Order matters: the death hook runs before stat 5 is drained by 1000, and
                // actors[4] is then moved onto the unit's position.
                setState(-1);
                onUnitDeath(activeCharacter);
                activeCharacter.adjustStat(5, -1000);
                actors[4].posX = activeCharacter.posX;
                actors[4].posY = activeCharacter.posY;
                actors[4].stage = 16;
                activeCharacter.stage = 12;
                activeCharacter.parts[0].extra = 31;
                activeCharacter.active = false;
                break;
            default:
                break;
        }
    }

    /**
     * Per-frame handler for the three-way placement choice. While avatar plays animation 12 (the
     * confirm animation), input is ignored until it ends, and then the choice in
     * selectedActorIndex is carried out.
     */
    private static void placeSelection() {
        if (avatar.animId == 12) {
            if (avatar.isAtEnd()) {
                avatar.looping = true;
                // Looping is turned back on so the finished confirm animation does not trigger
                // again on the next frame.
                triggerEvent(29, 0);
                if (selectedActorIndex == 0) {
                    handleAction(4);
                } else if (selectedActorIndex == 1) {
                    // Choice 1 releases actors[3]: bit 0 of its flags is cleared, it is stopped,
                    // and it is placed on actors[4].
                    Actor target = actors[3];
                    Actor alias = target;
                    target.flagBits &= ~1;
                    alias.setVelocity(0, 0);
                    alias.posX = actors[4].posX;
                    alias.posY = actors[4].posY;
                    setState(0);
                    initIntro();
                    Actor.inputLocked = false;
                    if (actors[1] != null) {
                        clearGrid(253);
                    } else {
                        selectedActor2 = actors[0];
                    }
                } else {
                    if (actors[1] != null) {
                        clearGrid(253);
                    } else {
                        selectedActor2 = actors[0];
                    }
                    setState(23);
                }
            }
            dirtyFlags |= 7;
            return;
        }
        // A positive keyStates2[1] cancels the choice and returns to state 0.
        if (keyStates2[1] > 0) {
            avatar.changeAnim(-1);
            setState(0);
            dirtyFlags |= 7;
            return;
        }
        byte btnUp = keyStates2[3];
        byte btnDown = keyStates2[4];
        // Step the choice until one enabled in the option mask is reached.
        do {
            // A key counts as pressed when its value is 1 or an even value above 5. A held key
            // therefore steps on 1, 6, 8, 10 and so on, which gives a first press and then
            // auto-repeat every other frame. Down is checked before up, so down wins when both are
            // held.
            if (btnDown != 1 && (btnDown <= 5 || (btnDown & 1) != 0)) {
                if (btnUp != 1 && (btnUp <= 5 || (btnUp & 1) != 0)) {
                    // With neither key pressed, the loop exits before the mask test, so the
                    // current choice stays even if it is disabled.
                    break;
                }
                if (--selectedActorIndex < 0) {
                    selectedActorIndex = 2;
                }
                avatar.frameIndex = 0;
                avatar.tick = 0;
            } else {
                if (++selectedActorIndex >= 3) {
                    selectedActorIndex = 0;
                }
                avatar.frameIndex = 0;
                avatar.tick = 0;
            }
            // The loop repeats in the same direction while the bit is clear. At least one of the
            // low three bits of keyStates[0] must be set, or it never ends.
            avatar.reset(11);
        } while ((keyStates[0] & 1 << selectedActorIndex) == 0);
        // A negative keyStates2[5] starts the confirm animation; the choice is carried out once
        // that animation ends.
        if (keyStates2[5] < 0) {
            avatar.reset(12);
        }
        dirtyFlags |= 7;
    }

    /**
     * Makes unit both the active and the focused actor and starts a 60-frame countdown alongside
     * the door animation.
     */
    private static void startMove(Actor unit, int phase, int state, int anim) {
        unit.phase = phase;
        activeActor = unit;
        setState(state);
        doorPiece.changeAnim(anim);
        countdown = 60;
        focusActor2 = unit;
    }

    /**
     * Only units of kind 40 have an effect. The first of the 40 enemy slots holding 20 is freed
     * and its sprite unlinked, and at most one slot is freed per call.
     */
    static final void onUnitDeath(Actor unit) {
        if (unit.kind == 40) {
            for (int i = 0; i < 40; i++) {
                if (enemyActive[i] == 20) {
                    enemyActive[i] = 0;
                    removeFromList(sprites[i]);
                    return;
                }
            }
        }
    }

    /**
     * The menu loops stop on a true result, so true means the option can be selected. Options 0
     * and 1 always can. Option 2 is unavailable for keyCode below 74, always available at 74 or
     * 120, and otherwise available unless both gameWon and finished are set.
     */
    private static boolean isHidden(int option) {
        switch (option) {
            case 2:
                if (keyCode < 74) {
                    return false;
                }
                if (keyCode == 74 || keyCode == 120) {
                    return true;
                }
                return !gameWon || !finished;
            default:
                return true;
        }
    }

    /**
     * Resets the menu: cursor on option 0, menu shown, and no slot chosen.
     */
    private static void hmInit() {
        cellSize = 0;
        menuActive = true;
        levelIndex = -1;
    }

    /**
     * Draws the menu and handles its input in a single pass; nothing runs while menuActive is
     * false. Frame 0 of sheet 41 is drawn at (120,160), the centre of the 240x320 screen.
     */
    private static void menuUpdateAndDraw() {
        if (menuActive) {
            dirtyFlags |= 7;
            spriteSheets[41].drawFrame(backBuffer, 0, 120, 160, 0, 0, 0);
            titleSprite.changeAnim(1 + cellSize);
            titleSprite.paint(backBuffer);
            titleSprite.advance();
            // Frame 6 is drawn when option 2 can be selected, and frame 5 when it cannot.
            if (isHidden(2)) {
                spriteSheets[41].drawFrame(backBuffer, 6, 120, 160, 0, 0, 0);
            } else {
                spriteSheets[41].drawFrame(backBuffer, 5, 120, 160, 0, 0, 0);
            }
            // The status marker goes to one of three spots chosen by keyCode group (46/82, 48/83,
            // 120/74). Each spot matches a cursor position below, in 8.8 fixed point; for example,
            // 47360 >> 8 = 185 and 42240 >> 8 = 165.
            if (keyCode != 46 && keyCode != 82) {
                if (keyCode != 48 && keyCode != 83) {
                    if (keyCode == 120 || keyCode == 74) {
                        statusSprite.x = 42240;
                        statusSprite.y = 28160;
                        statusSprite.flags |= 64;
                        statusSprite.paint(backBuffer);
                        statusSprite.advance();
                    }
                } else {
                    statusSprite.x = 47360;
                    statusSprite.y = 42240;
                    statusSprite.flags |= 64;
                    statusSprite.paint(backBuffer);
                    statusSprite.advance();
                }
            } else {
                statusSprite.x = 15360;
                statusSprite.y = 32000;
                statusSprite.flags |= 64;
                statusSprite.paint(backBuffer);
                statusSprite.advance();
            }
            // The cursor sprite is moved to the spot for the current option; any other cellSize
            // ends the frame before input is handled.
            switch (cellSize) {
                case 0:
                    avatar.x = 47360;
                    avatar.y = 42240;
                    break;
                case 1:
                    avatar.x = 15360;
                    avatar.y = 32000;
                    break;
                case 2:
                    avatar.x = 42240;
                    avatar.y = 28160;
                    break;
                default:
                    return;
            }
            avatar.flags |= 64;
            avatar.changeAnim(9);
            avatar.advance();
            avatar.paint(backBuffer);
            // Input is ignored while busyFlag is positive or on screens 40 and 41.
            if (busyFlag <= 0 && screenId != 40 && screenId != 41) {
                // Key 14 leaves the menu directly. The title sheet's images are dropped and slot 0
                // is taken.
                if (keyStates2[14] < 0) {
                    if (screenId == 38) {
                        checkpointIndex = -1;
                        paused2 = false;
                        setState(0);
                        screenId = 38;
                    }
                    if (titleSprite != null) {
                        titleSprite.sheet.images = null;
                    }
                    levelIndex = 0;
                    menuActive = false;
                    avatar.animId = -1;
                    return;
                }
                if (keyStates2[1] < 0 || keyStates2[3] < 0) {
                    // Steps with wrap-around over 0..2 and skips unavailable options; because
                    // options 0 and 1 are always available, the loop ends.
                    do {
                        if (--cellSize < 0) {
                            cellSize = 2;
                        }
                    } while (!isHidden(cellSize));
                    return;
                }
                if (keyStates2[2] < 0 || keyStates2[4] < 0) {
                    do {
                        if (++cellSize >= 3) {
                            cellSize = 0;
                        }
                    } while (!isHidden(cellSize));
                    return;
                }
                // Once a slot has been chosen (levelIndex above -1) with the cursor on option 2,
                // confirmation happens without a key press. Clearing keyStates2[5] stops the same
                // press being read again.
                if (keyStates2[5] < 0 || cellSize == 2 && levelIndex > -1) {
                    keyStates2[5] = 0;
                    switch (cellSize) {
                        case 0:
                            // On screen 69, option 0 first drains stats 7 and 6 of actors[0] by
                            // 500 each, then resets the game mode and goes to screen 34.
                            if (screenId == 69) {
                                if (actors[0] != null) {
                                    actors[0].adjustStat(7, -500);
                                    actors[0].adjustStat(6, -500);
                                }
                                resetGameMode();
                                gameMode = 0;
                                screenId = 34;
                                return;
                            }
                            if (screenId == 74) {
                                applyDifficultyRules();
                                gameMode = 0;
                                screenId = 34;
                                return;
                            }
                            // On other screens, option 0 resumes play on screen 38 and closes the
                            // menu.
                            paused2 = false;
                            setState(0);
                            screenId = 38;
                            if (titleSprite != null) {
                                titleSprite.sheet.images = null;
                            }
                            menuActive = false;
                            avatar.animId = -1;
                            return;
                        case 1:
                            if (screenId == 74) {
                                applyDifficultyRules();
                                screenId = 67;
                            }
                            screenId = 67;
                            return;
                        case 2:
                            if (isHidden(cellSize)) {
                                Actor chosen = actors[0];
                                // With no slot chosen and actors[1] present, the grid is cleared
                                // with code 253 and the confirmation waits; a slot of 1 switches
                                // the checked actor to actors[1].
                                if (levelIndex == -1) {
                                    if (actors[1] != null) {
                                        clearGrid(253);
                                        return;
                                    }
                                } else if (levelIndex == 1) {
                                    chosen = actors[1];
                                }
                                // If any of stats 5, 6 or 7 is below 4000, the slot choice is
                                // rejected: levelIndex returns to -1 and message 252 is shown.
                                if (chosen != null && (chosen.stats[5] < 4000 || chosen.stats[6] < 4000 || chosen.stats[7] < 4000)) {
                                    levelIndex = -1;
                                    initText(0, 252, -1, 1, -1, 1, null, -1);
                                    return;
                                } else {
                                    // A missing slot maps to checkpoint 0. Screen 74 closes the
                                    // menu in place; any other screen moves to 72.
                                    checkpointIndex = levelIndex;
                                    if (checkpointIndex == -1) {
                                        checkpointIndex = 0;
                                    }
                                    if (screenId == 69) {
                                        resetGameMode();
                                    }
                                    if (screenId != 74) {
                                        screenId = 72;
                                    }
                                    if (screenId == 74) {
                                        menuActive = false;
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Derives the hand directions from clockNow and caches them. The angle uses 256 steps per
     * turn, and the +64 quarter-turn offset puts 12 o'clock at the top. For example, hour 3 gives
     * 256 - 64 + 64 = 256, which masks to entry 0; minute 0 gives 320, which is reduced to 64.
     */
    private static void resetClockTimer() {
        fogAmount = (int) (clockNow / 3600000L % 12L);
        lastSoundId = (int) (clockNow / 60000L % 60L);
        int hrAngle = 256 - (fogAmount * 256 / 12) + 64;
        while (hrAngle > 256) {
            hrAngle -= 256;
        }
        hourX = 6 * sinTable[hrAngle & 255];
        // The y offset uses the entry a quarter turn away and is negated because screen y grows
        // downward. The hour hand is 6 pixels long and the minute hand 10.
        buttonMask = 6 * sinTable[64 - hrAngle & 255];
        buttonMask *= -1;
        hourX >>= 8;
        buttonMask >>= 8;
        int minAngle = 256 - (lastSoundId * 256 / 60) + 64;
        while (minAngle > 256) {
            minAngle -= 256;
        }
        airTime = 10 * sinTable[minAngle & 255];
        boardIndex = 10 * sinTable[64 - minAngle & 255];
        boardIndex *= -1;
        airTime >>= 8;
        boardIndex >>= 8;
    }

    /**
     * Draws the clock only outside mode 3 and battles: flags must be absent or have flags[3] set,
     * actors[1] must be absent, and fadeHeight must not be 45. The hands are recomputed at most
     * once per 60000 ms of frameDelta, not every frame.
     */
    private static void updateClock() {
        if (gameMode != 3 && (flags == null || flags[3] != 0) && actors[1] == null && fadeHeight != 45 && battleState <= 0) {
            clockMillisLeft = (int) (clockMillisLeft - frameDelta);
            if (clockMillisLeft < 0) {
                // A long frame can push the timer below zero by more than a minute, so whole
                // minutes are added until it is non-negative again.
                while (clockMillisLeft < 0) {
                    clockMillisLeft += 60000;
                }
                resetClockTimer();
            }
            backBuffer.setClip(0, 0, 240, 320);
            spriteSheets[5].drawFrame(backBuffer, 71, 120, 160, 0, 0, 0);
            backBuffer.setColor(5263464);
            int scale;
            // Hours 1-3, 4-6 and 7-9 pick shadow pairs 0, 1 and 2; hours 0, 10 and 11 pick pair 3.
            if (fogAmount > 0 && fogAmount <= 3) {
                scale = 0;
            } else if (fogAmount > 3 && fogAmount <= 6) {
                scale = 1;
            } else if (fogAmount > 6 && fogAmount <= 9) {
                scale = 2;
            } else {
                scale = 3;
            }
            byte shadowHrX = clockHandOffsets[(scale << 1) + 0];
            byte shadowHrY = clockHandOffsets[(scale << 1) + 1];
            int hrX = 215 + hourX * 1 / 1;
            int hrY = 27 + buttonMask * 1 / 1;
            backBuffer.drawLine(215, 27, hrX, hrY);
            // Only the hour hand gets a shadow, which is the same line shifted by the chosen pair.
            backBuffer.drawLine(215 + shadowHrX, 27 + shadowHrY, hrX + shadowHrX, hrY + shadowHrY);
            int minX = 215 + airTime * 1 / 1;
            int minY = 27 + boardIndex * 1 / 1;
            backBuffer.drawLine(215, 27, minX, minY);
        }
    }

    /**
     * Rectangles are x, y, width, height. Edge contact counts as overlap only one way. For
     * example, A at x 0 with width 10 touches B at x 10 and the test passes, but with the roles
     * swapped it fails.
     */
    static final boolean intersects(int[] rectA, int[] rectB) {
        if (rectA[1] + rectA[3] < rectB[1]) {
            return false;
        }
        if (rectB[1] + rectB[3] <= rectA[1]) {
            return false;
        }
        if (rectA[0] + rectA[2] < rectB[0]) {
            return false;
        }
        if (rectB[0] + rectB[2] <= rectA[0]) {
            return false;
        }
        return true;
    }

    /**
     * Converts each corner rectangle to x, y, width, height in place in the returned arrays before
     * testing them.
     */
    static final boolean isOverlapping(SpriteNode sprite, SpriteNode other, boolean useBuffer) {
        int[] rectA;
        (rectA = sprite.getCollisionRect(false))[2] = rectA[2] - rectA[0];
        rectA[3] -= rectA[1];
        int[] rectB;
        // With useBuffer, other is treated as a 12-pixel square (3072 in 8.8 fixed point) centred
        // on its position. Its buffer array is allocated once and reused.
        if (useBuffer) {
            if (other.buffer == null) {
                other.buffer = new int[4];
            }
            (rectB = other.buffer)[0] = other.x - 1536;
            rectB[1] = other.y - 1536;
            rectB[2] = 3072;
            rectB[3] = 3072;
        } else {
            (rectB = other.getCollisionRect(false))[2] = rectB[2] - rectB[0];
            rectB[3] -= rectB[1];
        }
        return intersects(rectA, rectB);
    }

    /**
     * Inclusive on every edge of an x, y, width, height rectangle.
     */
    private static boolean contains(int[] rect, int x, int y) {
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
        }
        return true;
    }

    /**
     * Tests whether the sprite's box, moved to posX/posY, covers only cells holding 0. A sprite
     * with no box is always free, and a box outside the map is never free.
     */
    private static boolean isFree(SpriteNode sprite, int posX, int posY) {
        int[] box;
        if ((box = sprite.getBoxAtOrigin(false)) == null) {
            return true;
        }
        // Parts 0 and 1 of actors[6] or actors[7] test a single point rather than a box.
        if (isPlayerPart(sprite)) {
            box[0] = posX;
            box[1] = posY;
            box[2] = posX;
            box[3] = posY;
        } else {
            // Other sprites are shifted by 2816, which is 11 pixels or half a cell. For example, a
            // box edge of 0 at posX 2816 gives 5632 >> 8 = 22 and 22 / 22 = cell 1.
            box[0] += posX + 2816;
            box[1] += posY + 2816;
            box[2] += posX + 2816;
            box[3] += posY + 2816;
        }
        if (box[2] < box[0]) {
            box[2] = box[0];
        }
        if (box[3] < box[1]) {
            box[3] = box[1];
        }
        // Fixed-point positions to grid cells of 22 pixels.
        box[0] = (box[0] >> 8) / 22;
        box[1] = (box[1] >> 8) / 22;
        box[2] = (box[2] >> 8) / 22;
        box[3] = (box[3] >> 8) / 22;
        if (box[0] < 0 || box[1] < 0 || box[2] >= mapWidth || box[3] >= mapHeight) {
            return false;
        }
        for (int y = box[1]; y <= box[3]; y++) {
            for (int x = box[0]; x <= box[2]; x++) {
                if (grid[y * mapWidth + x] != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * index is the column and cmd the row. Temporary marks above 64 block only when they share a
     * bit with the flags mask; fixed terrain blocks unless it is 0, 2 or 8. A bare 64 falls
     * through to the terrain test and counts as blocked.
     */
    static final boolean isOccupied(int index, int cmd, int flags) {
        if (grid == null) {
            return false;
        }
        int cell;
        if ((cell = grid[cmd * mapWidth + index]) > 64) {
            cell -= 64;
            if ((cell & flags) != 0) {
                return true;
            }
            return false;
        }
        if (cell != 0 && cell != 2 && cell != 8) {
            return true;
        }
        return false;
    }

    static final void setOccupied(int index, int cmd, int flags) {
        int idx = cmd * mapWidth + index;
        // Clearing (flags 0) touches only temporarily marked cells, so fixed terrain is never
        // erased. Marking writes only empty cells, and flags must stay below 64 so that 64 plus
        // flags still fits a positive byte.
        if (flags == 0) {
            if ((grid[idx] & 64) != 0) {
                grid[idx] = (byte) flags;
            }
        } else if (grid[idx] == 0) {
            grid[idx] = (byte) (64 + flags);
        }
    }

    /**
     * i is the column and j the row. The mode bits are removed from the eight neighbours but not
     * from the centre cell, and only from cells carrying a temporary mark. A cell left with just
     * the 64 marker returns to 0.
     */
    static final void freeTile(int i, int j, int mode) {
        for (int y = -1; y <= 1; y++) {
            for (int x = -1; x <= 1; x++) {
                if (y != 0 || x != 0) {
                    int ty = i + y;
                    int tx = j + x;
                    if (ty >= 0 && ty < mapWidth && tx >= 0 && tx < mapHeight) {
                        int idx = tx * mapWidth + ty;
                        if (grid != null && (grid[idx] & 64) != 0) {
                            grid[idx] &= ~mode;
                            if (grid[idx] == 64) {
                                grid[idx] = 0;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the setOccupied rule to every cell under the sprite's box, using the same cell
     * conversion as isFree. Unlike isFree, the far corner is pulled in by 2816 instead of pushed
     * out, so the marked area is smaller than the tested one. Sprites with animation -1 are
     * skipped.
     */
    static final void markAreaOccupied(SpriteNode sprite, int posX, int posY, int flags) {
        int[] box;
        if (grid != null && sprite != null && sprite.animId != -1 && (box = sprite.getBoxAtOrigin(false)) != null) {
            if (isPlayerPart(sprite)) {
                box[0] = posX;
                box[1] = posY;
                box[2] = posX;
                box[3] = posY;
            } else {
                box[0] += posX + 2816;
                box[1] += posY + 2816;
                box[2] += posX - 2816;
                box[3] += posY - 2816;
            }
            if (box[2] < box[0]) {
                box[2] = box[0];
            }
            if (box[3] < box[1]) {
                box[3] = box[1];
            }
            box[0] = (box[0] >> 8) / 22;
            box[1] = (box[1] >> 8) / 22;
            box[2] = (box[2] >> 8) / 22;
            box[3] = (box[3] >> 8) / 22;
            if (box[0] < 0 || box[1] < 0 || box[2] >= mapWidth || box[3] >= mapHeight) {
                return;
            }
            for (int y = box[1]; y <= box[3]; y++) {
                for (int x = box[0]; x <= box[2]; x++) {
                    int idx = y * mapWidth + x;
                    if (flags == 0) {
                        if ((grid[idx] & 64) != 0) {
                            grid[idx] = (byte) flags;
                        }
                    } else if (grid[idx] == 0) {
                        grid[idx] = (byte) (64 + flags);
                    }
                }
            }
        }
    }

    /**
     * Returns the fixed terrain value at a fixed-point position, or a side code: -2 for left, -1
     * for right, -4 for top and -3 for bottom.
     */
    static final int getRaw(int posX, int posY) {
        int cx;
        if ((cx = (posX >> 8) / 22) < 0) {
            return -2;
        }
        if (cx >= mapWidth) {
            return -1;
        }
        int cy;
        if ((cy = (posY >> 8) / 22) < 0) {
            return -4;
        }
        if (cy >= mapHeight) {
            return -3;
        }
        // In mode 0, the outermost ring of cells also reports as off the map.
        if (gameMode == 0) {
            if (cx < 1) {
                return -2;
            }
            if (cx >= mapWidth - 1) {
                return -1;
            }
            if (cy < 1) {
                return -4;
            }
            if (cy >= mapHeight - 1) {
                return -3;
            }
        }
        if (grid == null) {
            return 0;
        }
        // Temporary marks are hidden here, so the cell reads as open (0).
        if (grid[cy * mapWidth + cx] >= 64) {
            return 0;
        }
        return grid[cy * mapWidth + cx];
    }

    private static boolean isPlayerPart(SpriteNode part) {
        Actor left = actors[6];
        Actor act1 = actors[7];
        if (left != null && (part == left.parts[0] || part == left.parts[1])) {
            return true;
        }
        return act1 != null && (part == act1.parts[0] || part == act1.parts[1]);
    }

    /**
     * Returns whether the active character may be changed. The change is blocked only when that
     * character is actors[0] or actors[1] and one of these holds: a focus actor exists, keyCode is
     * 113-114 or 88-90, part 0 plays animation 88, or bit 0 of its flags is set.
     */
    private static boolean cancelActorSelection() {
        boolean canChange = true;
        if (activeCharacter != null && (activeCharacter == actors[0] || activeCharacter == actors[1])) {
            if (focusActor != null) {
                canChange = false;
            } else if (keyCode > 112 && keyCode <= 114) {
                canChange = false;
            } else if (keyCode >= 88 && keyCode <= 90) {
                canChange = false;
            } else if (activeCharacter.parts[0].animId == 88) {
                canChange = false;
            } else if ((activeCharacter.flagBits & 1) != 0) {
                canChange = false;
            }
        }
        if (!canChange) {
            // A blocked change also drops the selection, hands control back to actors[4] and
            // requests redraw bit 4.
            setState(0);
            activeCharacter = null;
            activeActor = actors[4];
            finished2 = false;
            dirtyFlags |= 4;
        }
        return canChange;
    }
}
