/*
 * Holds the game's state as static fields of a MIDP Canvas and drives a tutorial script, a badge
 * prompt, scripted scene actions and a tile-map renderer from them. Map cells come from bufferA
 * (tile image number) and bufferB (packed transform bits), both indexed by row times mapWidth plus
 * column. scrollBackground keeps a 224 by 208 wrapping buffer current by having drawTileRange
 * repaint only newly exposed tiles. drawBackground copies that buffer to screenGraphics, and
 * drawTileLayer paints a further layer straight to the screen; all three read the fixed-point
 * camX and aimX. The tutorial and script actions share frameTable, busyTimer2 and the
 * actors array.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    ////////////////////////////////////////////////////////////////////
    // Variables
    ////////////////////////////////////////////////////////////////////
    // ========== 字段声明 ==========
    /**
     * Countdown paired with checkpoints; hero is only released on a play frame where both
     * have gone negative.
     */
    // State & Data
    static int transitionFrame;
    static int bonusStage;
    /**
     * When non-null, updateInteraction returns at once and selects nothing.
     */
    /**
     * Actor waiting to be released; cleared right after releasePendingActor runs.
     */
    static Unit hero;
    static boolean paused;
    /** 字体基础行高 */
    static int barHeightUnit;
    /** 菜单行间距（行高 + 2） */
    static int cameraY;
    /**
     * This is reset to Integer.MAX_VALUE whenever resumeGame leaves the paused state.
     */
    /** 重绘标志位，bit1 表示菜单背景需要重绘 */
    /**
     * Starts with every bit set except the sign bit; the options menu clears bit 16 each frame and
     * setting it again marks the screen for redraw.
     */
    /**
     * Starts with every bit set.
     */
    /**
     * Bit 8 marks the menu background as needing a redraw into backGraphics. Starting with all low
     * bits set makes the first menu frame draw it.
     */
    /**
     * Starts with every bit except the sign bit set; updatePauseMenu clears bit 0x10 on each call
     * and sets it again only on a frame where a menu item is confirmed.
     */
    /**
     * Bit mask that screen changes OR bits into (1, 2, 3, 0xe, 0x10); it starts with every bit
     * below the sign bit set.
     */
    /**
     * Starts with every bit from 0 to 30 set, so the first flushBackground call repaints the
     * background.
     */
    /**
     * Starts with every bit set except the sign bit; scrollMenu ORs bits 1 and 2 in again.
     */
    static int dirtyFlags2 = Integer.MAX_VALUE;
    static boolean alarmFlag;
    /**
     * Step of the black end-of-level wipe, which covers frameCount * 13 + 4 pixels from the left
     * edge.
     */
    static int frameCount;
    /**
     * When null the cursor is free and updateCursor moves it; when set to the player actor the
     * cursor is parked in state 0 and a toggle or direction key can free it again.
     */
    static Unit cameraTarget;
    /**
     * Loading-screen sprite, drawn centred at (104, 104) while startup data loads and dropped once
     * the startup steps finish.
     */
    static SpriteSheet cursorSprite;
    static Actor activeEffect;
    static SpriteSheet backdropStage;
    static Actor cursorMarker;
    static Actor confirmPopup;
    static SpriteSheet nextStage;
    /**
     * Money in 8.8 fixed point: the whole amount is coins >> 8 and prices are compared as price <<
     * 8, so a coins value of 2560 shows as "$10".
     */
    /**
     * Kept with 8 fractional bits; updateFade adds to it and caps it at 99999<<8.
     */
    static int coins;
    static int fadeStep;
    static int tickCount;
    /**
     * Each set is read as a pair: index 0 and 1 become frames 0 and 1 of font at steps 72
     * and 119.
     */
    static short[][] levelTable;
    static short[][] itemTable;
    static boolean isLoaded;
    static boolean menuOpen;
    static String statusText;
    static Actor arrowPointer;
    /** 8 个定点坐标 (x, y)，数值左移 8 位 */
    /**
     * Pairs of x,y arrow positions, read as arrowOffsets[n << 1] and [(n << 1) + 1] for direction
     * index n, so 16 entries cover 8 directions.
     */
    static int[] arrowOffsets = {26624, 4608, 52736, 4608, 52736, 24576, 52736, 44544, 26624, 44544, 512, 44544, 512,
            24576, 512, 4608};
    static Actor exitMarker;
    static int menuIndex;
    static boolean paused2;
    /**
     * Selected grid category: 0 and 1 are the top row, 2 and 3 the bottom row. The list view also
     * uses it to choose its item set.
     */
    static int fadeLevel;
    /**
     * Index of the highlighted item in a category list. -1 means the category grid is shown
     * instead.
     */
    static int elapsedMillis;
    /**
     * Item index of the first of the two visible list rows. It only ever moves in steps of 2.
     */
    static int levelNumber;
    static int tutorialStep;
    /**
     * Index 7 collects bit 2 at step 6 and bit 1 at step 10.
     */
    /**
     * Bit masks indexed by focusSprite.unitType; bit n enables entry n of the radial menu, and bits 1
     * and 2 of entries 6 and 7 follow the ammo counters.
     */
    /**
     * Fixed capacity of 50; nothing here grows it.
     */
    /**
     * Bits 2 and 4 of entries 6 and 7 record which category 2 refills have been bought.
     */
    /**
     * Fixed at 50 entries whatever level is loaded.
     */
    static int[] flags = new int[50];
    static Unit focusSprite;
    static int animPhase = 0;
    static int animSubPhase = 0;
    static int highlightSlot;
    static int slotCount;
    static boolean autoFire;
    /**
     * Four ints per slot, read by processInput: x offset, y offset, slot type, and a skip flag (1
     * means the slot is never highlighted); 28 entries hold seven slots.
     */
    /**
     * Holds up to 7 slot records of 4 ints each, read by drawSprites as x offset, y offset, icon
     * index and a nonzero-means-greyed flag.
     */
    /**
     * Up to seven radial menu entries of four ints each: x offset, y offset, icon id, and 1 when
     * the entry is shown disabled.
     */
    static int[] sizeTable = new int[28];
    /**
     * Compared with the menu bit being laid out, so a matching bit makes that entry the
     * preselected one.
     */
    /**
     * -1 is the starting value, before anything is chosen.
     */
    /**
     * -1 means nothing is selected.
     */
    static int selectedIndex = -1;
    /**
     * Interaction task id for the current frame, -1 for none; a change from the previous frame
     * sets bit 8 of dirtyFlags.
     */
    static int lastTask = -1;
    /**
     * Index of the actor whose slot 2 highlight was set by the last selection; the next
     * updateInteraction clears that highlight before choosing again.
     */
    static int keyHeld;
    static boolean fireHeld;
    /**
     * Set whenever the cursor is snapped onto the head of the carry queue; the hand-over only
     * completes on a frame where it is false, and updateState only ever sets it true.
     */
    static boolean busy;
    /**
     * Selection record shared by the tutorial and runScriptAction: row 0 holds the picked
     * actorIndex, its sprite variant and a third entry cleared on confirmation, and row 1 takes
     * row 0's index plus the variant of a second pick.
     */
    /**
     * Stays 0 on each action so the action lasts for a full frame.
     */
    /**
     * In world-map mode, [0][0] selects sprites[2 + value] and [0][1] sets that sprite's palette;
     * both also form the string id that gets the tall panel.
     */
    /**
     * Indexed by actionTimer: entry 0 is added to 2 to pick the character's sprite in sprites,
     * and entry 1 is the palette or colour index given to that sprite and to the targets.
     */
    /**
     * Indexed by actionTimer: entry 0 is added to 2 to pick the car sprite sheet, and entry 1 is
     * the player car's frame.
     */
    static byte[][] frameTable = new byte[2][3];
    /**
     * Two name slots; slot 1 is used when storyProgress is 125, otherwise slot 0.
     */
    /**
     * Two names of at most 5 characters each, as stored in bytes 106 to 115 of the save record.
     */
    /**
     * Two entries; the lower banner of phase 2 shows entryText[actionTimer], so actionTimer must
     * be 0 or 1 while that banner is drawn.
     */
    static String[] entryText = new String[2];
    /**
     * Fifty actor slots; the shown code reaches slots 0, 2 and 4 directly and dereferences them
     * without null checks, so those slots must be filled before the tutorial or a script action
     * runs.
     */
    /**
     * Indices 0, 1, 3, 4, 6 and 7 are read directly in this class; actors[4] acts as the cursor
     * that the camera follows when no slot actor is focused.
     */
    /**
     * Fixed indices carry roles here: 0 takes the behavior and stat changes, 4 is moved by
     * updateCamera and placed by busy steps, and 18 receives warp positions.
     */
    /**
     * Fixed capacity of 50; the loader fills slots 0, 1, 2 and 4 directly.
     */
    /**
     * Fifty slots; runScript stores most script objects at the index equal to their command
     * number, so a command number must stay below 50.
     */
    /**
     * Slots are addressed by fixed numbers in this code (0, 2, 3, 4, 24 and 33), so those entries
     * must be filled before the routines that use them run.
     */
    /**
     * actors[4] is the view or pointer the round moves; its posX and posY are fixed point with 8
     * fractional bits, so 12288 is pixel 48.
     */
    /**
     * Fixed 50-slot actor table; slots 0 and 1 get the per-second tick, slot 4 acts as the cursor,
     * and slots 18, 47 and 49 are addressed directly by the play logic.
     */
    /**
     * Fifty slots. Slot 0 is the actor that isHeroIdle and isPlayerNotNear test. Slot 2 is left out
     * of the shared update and draw loops and handled by drawMenuSceneSprites. Slot 4 is moved and
     * given a controlMode by scene changes.
     */
    static Unit[] actors = new Unit[50];
    static Unit activeSprite;
    /**
     * Time left before the next per-second tick of the player actors, reduced by frameDelta on
     * play frames and refilled by 1000 per tick.
     */
    static int fadeTarget;
    /**
     * Accumulates frameDelta on every play frame that passes the per-second guard.
     */
    static int frameLimit = 30001;
    /**
     * Current state of updateState; a value with no case, such as -1, makes updateState do nothing
     * but clear redrawAll.
     */
    static int gameState;
    static boolean redrawAll;
    static boolean active = true;
    static boolean gameOver3;
    /**
     * Holds the gameState that was active when the pause menu opened, so updateScreenMode(false)
     * can restore it.
     */
    /**
     * In modes 41 and 42 selects which sequence keeps running: the one of mode 51, 48 or 39.
     */
    static int activePlayerSlot;
    /**
     * Absolute deadline in milliseconds for the timed splash screens, but a remaining-time counter
     * reduced by frameDelta on the first loading screen.
     */
    static long startTime;
    /**
     * Step counter for the staged loaders; each loader runs one step per frame, and the progress
     * display is redrawn between steps.
     */
    static int depth;
    /**
     * Read cursor into cloudShapes or eventData for the loading steps that consume one list entry
     * per call.
     */
    static int bufPos;
    static int bufferHeight;
    static String mediaType;
    static String lastMessage;
    static SpriteSheet backgroundModel;
    static SpriteSheet gameScreen;
    static SpriteSheet[] sprites;
    /**
     * One byte per map cell holding the tile image number, read with & 0xff so values run 0 to 255
     * and index images.
     */
    static byte[] bufferA;
    /**
     * Transform bits per map cell, two bits each and four cells per byte, with the lowest-indexed
     * cell of each byte in its top two bits.
     */
    static byte[] bufferB;
    /** 关卡脚本数据 */
    static byte[] flagMap;
    /**
     * Map size in tiles; mapWidth is also the row stride into bufferA and bufferB, and
     * drawTileRange clamps its right and bottom edges to these values.
     */
    static int mapWidth;
    // Current map height in tiles.
    static int mapHeight;
    /** 菜单背景离屏缓冲 */
    static Image backgroundImage;
    /**
     * Drawing target for the wrapping buffer of 14 by 13 tiles of 16 pixels, 224 by 208 pixels;
     * runScriptAction also swaps it in as screenGraphics for one world render.
     */
    /**
     * Drawing helpers always use gfx, so drawMenu points gfx here for a moment to make them draw
     * into backgroundImage.
     */
    static Graphics backGraphics;
    /**
     * Tile and pixel position last drawn into the wrapping buffer; drawnTileX and dirX both
     * at -1 make the next scrollBackground call repaint the whole window.
     */
    static int drawnTileX;
    static int dirX;
    static int activeFlags;
    static int actionState;
    static int dialogMode;
    static int cycleIndex;
    static int selectedRow;
    /** 菜单当前选中项 */
    static int lastSubMenu;
    static boolean bossAlive;
    static byte[] packBuffer;
    static String currentText;
    /**
     * Held outside sprites[] (handleStep step 1 moves it out of slot 13), so the loops that clear
     * sprites[] never drop it.
     */
    static SpriteSheet font;
    /** 音量档位 0-3 */
    /**
     * Options row 2 value, kept in 0..3 by handleOptionsInput.
     */
    /**
     * Saved as a single byte, so only its low 8 bits survive a save and load.
     */
    static int bossTimer;
    static Actor buttonLeft;
    static Actor buttonRight;
    static Actor buttonFire;
    static Unit cursorSprite2;
    /**
     * Frames left before the fire-button hint is shown again; every input routine resets it to 60.
     */
    /**
     * Ticks before a button hint reappears; refilled to 60 when the hint is hidden, and
     * decremented once per update.
     */
    static int hintTimer;
    /**
     * Bits are only ever OR-ed in here: 11 (bits 1, 2 and 8) from the pickers and menu, and 8
     * alone from processInput.
     */
    /**
     * The flags are combined by OR. enterMenu sets bit 8, and resumeGame and leaveScene set every
     * non-sign bit to force a full refresh.
     */
    /**
     * Integer.MAX_VALUE requests a full HUD repaint; bit 4 resets the stat bars, bit 8 redraws the
     * bottom panel.
     */
    /**
     * Bit mask of areas to repaint; ORing 0x7fffffff sets every bit except the sign bit.
     */
    static int dirtyFlags;
    /** 背景色 RGB */
    static int bgColor;
    /**
     * Last drawn bar widths in pixels; a bar is repainted only when its newly computed width
     * differs.
     */
    static int barWidthA;
    static int barWidthB;
    static int barWidthC;
    /**
     * -1 means no message is flashing; values 1 and 2 pick which bar flashes in drawHud3.
     */
    static int messageTicks;
    /**
     * Bit 1 of index 0 is set at step 31. Bit 2 is set at step 90, cleared by resumeScene for
     * saves before 90, and redirects trigger 2 at step 87.
     */
    /**
     * Unlock bits for bought items: entry 4 for category 0, entry 3 for category 1 and entry 2 for
     * category 3, with the bit number equal to the item index.
     */
    /**
     * Bit 4 of entry 0 records that the reward for a third completed tier was already given, so
     * updateRound grants it only once.
     */
    /**
     * This array and the arrays below it are replaced with fresh zeroed arrays when the save is
     * erased.
     */
    static byte[] saveFlags = new byte[5];
    static byte[] counterBytes = new byte[4];
    static int[][] cellGrid = new int[4][2];
    /**
     * Four-slot queue of event codes, filled by queueEvent.
     */
    /**
     * Queue of actor indices waiting to be handed to the cursor; only the head is examined, the
     * rest shift left when it is taken, and -1 fills the tail.
     */
    static int[] cellCounts = new int[4];
    static byte[] extraFlags = new byte[6];
    static int[][] bonusPoints2 = new int[2][2];
    static int actionCode;
    static Actor fxA;
    static Actor fxB;
    static int busyTimer;
    static int ammo;
    /**
     * Negative when no cutscene runs; idle hints require this, and play input requires it unless a
     * dialog is open.
     */
    static int cursorIndex;
    static int messageTimer;
    static int stepCounter;
    static int coinCount;
    static String itemName;
    /**
     * String index of the item dialog's blinking title.
     */
    static int dragY;
    /**
     * String index of the page currently shown by the message or item popup.
     */
    static int dragStart;
    static SpriteSheet frameSprite;
    static int adTimer;
    static int dropTimer;
    static int boxWidth;
    static int boxX;
    static int boxY;
    static int anim1;
    /**
     * Pages still to show in the open popup; the popup closes when it reaches zero.
     */
    static int busyTimer2;
    static int anim2;
    static int comboCount;
    static boolean dialogLocked;
    static boolean hasExtraPad;
    static Actor bossMarker;
    /**
     * Selects which script entry runs for a trigger; many steps move it forward themselves or
     * rewind it.
     */
    /**
     * Tested against fixed values: 72–73 or 119–120 choose the intro path in updateState2, and 73
     * hides the balls and bar in sub-state 4.
     */
    /**
     * Compared against 73 and 120 to choose the intro prompt, the result screen softkeys and which
     * game state is entered on leaving.
     */
    static int storyProgress;
    /**
     * Saved progress value; copied into storyProgress whenever the main menu opens and reset to 0 on
     * erase.
     */
    static int savedProgress;
    /**
     * Room to restore into mode2 when play starts from the menu, or -1 to keep the room chosen
     * there.
     */
    static int previousLevel;
    static int cooldown;
    static boolean canceled;
    static boolean dirty;
    static boolean loopFlag;
    /**
     * With bonusCount2, the camera focus point in fixed point, used by computeCamera in modes 2,
     * 3, 4, 6 and 7.
     */
    static int camX2;
    static int bonusCount2;
    static int triggerMap;
    static boolean itemTriggerArmed;
    /**
     * Indexed by trigger minus one, each value points at a count byte in noteData followed by
     * that many 14-byte entries.
     */
    /**
     * This array and noteData are dropped when play is left for the startup reload in mode 4.
     */
    static short[] frameCoords;
    static byte[] noteData;
    static int scrollStepX;
    static int scrollStepY;
    static Actor boxActor;
    /**
     * 0 or below, the camera is not moved; 2 tracks boxSprite; 3, 4 and 7 use the stored focus
     * with an origin offset; 6 uses the stored focus as is.
     */
    static int cameraMode;
    static int bulletCount;
    static Unit boxSprite;
    static int armorPoints;
    static int cameraMask;
    /**
     * Milliseconds left before drawClock recomputes the hands; it is counted down by frameDelta.
     */
    static int clockRemainder;
    static int clockHours;
    static int clockMinutes;
    static int bonusTimer;
    static int exitY;
    static int flashTicks;
    static int doorState;
    static Actor doorButton;
    /**
     * -1 while the gauge is inactive, which also hides it in drawGauge; otherwise 0 to 100.
     */
    // gauge
    static int gaugePercent;
    static int gaugeStep;
    static boolean gaugeFull;
    // +1 or -1: direction in which the gauge is currently moving.
    static int bonusPoints;
    static Actor badgeView;
    static int cameraFocusX;
    static int bonusCount;
    static int badgeTimer;
    static Actor cursorActor;
    /**
     * Cursor x in updateEnemyAi; columnOffset is its y.
     */
    static int heroTileX;
    static int columnOffset;
    /**
     * -1 means the cursor moves freely, -2 forces an exit, and any other value means the cursor is
     * parked and holds the y it had before parking.
     */
    static int animStep;
    static int[][] heightMap;
    static int[] columnHeights;
    static int[] columnTops;
    static int[] columnBases;
    static int[] columnSpeeds;
    // Trail point coordinates (12 points, fixed point << 8).
    /**
     * x coordinates of path points in 8.8 fixed point, paired by index with columnLengths.
     */
    static int[] columnPhases;
    /**
     * Y coordinates matching columnPhases; index 0 is the end tied to the tracked actor and index
     * 11 is the free end moved by the line and loop motions.
     */
    static int[] columnLengths;
    static int columnIndex;
    static Unit bonusActor;
    static Unit followActor;
    static boolean bonusDone;
    static int animFrame;
    static boolean bonusCollected;
    static int animFrameCount;
    // effect slots
    static Actor[] spriteList;
    /**
     * Zero marks a free slot; spawnEffect claims the first zero slot and the update code frees a
     * slot by writing zero back.
     */
    /**
     * activeSlots, actorX, actorY, actorIndex and spriteList are parallel arrays over 25 map slots;
     * an activeSlots value of 0 marks an empty slot, and the other values set the slot's kind.
     */
    static int[] activeSlots;
    /**
     * Positions carry 8 fraction bits, since drawEffects subtracts camera and origin shifted left
     * by 8.
     */
    /**
     * actorX and actorY hold positions in the same 8.8 fixed point as the actors; shifting right
     * by 8 gives pixels.
     */
    static int[] actorX;
    static int[] actorY;
    static int[] actorState;
    static int[] actorAnim;
    /**
     * Acts as a per-type state counter rather than a plain timer; type 4 uses it as stage numbers
     * 0, 1, 2, 30 and 4.
     */
    static int[] actorIndex;
    /**
     * Only the low 8 bits are compared with the layer passed to updateEffects and drawEffects.
     */
    static int[] actorStep;
    /**
     * Row-major grid, one byte per cell at index row * mapWidth + column; -1 is free, and values
     * with bit 0x40 set are dynamic occupancy marks.
     */
    static byte[] collisionMap;
    static int prevCameraX;
    static int bestScore;
    /**
     * Fixed-point scroll position with 8 fraction bits: camX 9088 gives pixel 35 (>> 8), tile
     * column 2 (>> 12) and fine offset 3 inside that tile.
     */
    /**
     * Camera position in 8.8 fixed point, clamped in load step 14 to the min/max fields below.
     */
    static int camX;
    static int aimX;
    static int aimY;
    static int hitBoxW;
    static int hitBoxH;
    static int maxCamY;
    static int viewWidth;
    static int bonusScore;
    /** 链表头，释放时逐个移除 */
    static Actor goalButton;
    static boolean depthSort;
    static boolean hasExit;
    static int mode2;
    static int actionStep;
    static int cloudIndex;
    /**
     * Frame counter shared by several screens: -1 asks the play loader to wait for sound first,
     * and the erase notice counts it down from 2.
     */
    static int cloudTimer;
    static int bannerY;
    static byte[] cloudShapes;
    static byte[] eventData;
    static byte[] controlBits;
    static Unit leftSprite2;
    static Unit rightSprite2;
    static Unit upSprite;
    static int anchorX;
    static int anchorY;
    static Unit currentActor;
    static int deathTimer;
    static int fadeDelay;
    static boolean blockInput;
    static int mistakes;
    static int checkpoints;
    static int checkpointX;
    static int checkpointY;
    static int[] checkpointTimes;
    /**
     * updateStarfield reuses checkpointTimes, coinX and coinY as the x, y and length of its 20
     * lines, and coinsLeft as its flash countdown.
     */
    static int[] coinX;
    static int[] coinY;
    static int coinsLeft;
    static int coinTimer;
    /**
     * Holds the animation index chosen by loadImages; loadLevel reads it again as the palette
     * entry when controlBits[0] is set.
     */
    static int coinBonus;
    static byte[] levelData;
    static boolean layoutDirty;
    static int actionTimer;
    static byte[] dirDeltas;
    static byte ammoA;
    static byte ammoB;
    static byte ammoC;
    static byte ammoD;
    /**
     * drawLetterbox draws only while this is 0 or more. enterMenu sets it to 0 and leaveScene sets
     * it to -1.
     */
    static int clockState;
    static short[] hitboxes;
    static short[] clipRects;
    /**
     * Destination of drawBackground and drawTileLayer; runScriptAction replaces it for one render
     * and then restores the saved reference.
     */
    /** 当前绘图上下文 */
    static Graphics screenGraphics;
    /**
     * Despite its name, this holds System.currentTimeMillis, the start of the current frame in
     * milliseconds.
     */
    private long frameStartNanos;
    /**
     * Per-key state read by index; the shown code tests slot 5 both for a negative value and for
     * exactly 1, and slot 6 for a negative value.
     */
    /**
     * This is the per-frame snapshot of keyLatches made by updateKeyStates. A positive value is
     * how many frames the key has been held, and a negative value marks a release seen once.
     */
    /**
     * A negative entry counts as a press; updateInteraction clears entry 5 after acting on it, so
     * one press triggers only one action.
     */
    /** 按键状态，小于 0 表示按下 */
    /**
     * A negative entry makes updateState2 act on that key; entries 5 and 15 both confirm, 14 takes
     * a second action, and 1 and 2 move the menu row.
     */
    // -- input ---------------------------------------------
    /**
     * A negative entry is treated as pressed; updateGame reads indices 5 and 15 to confirm and 14
     * for the other choice on the result screens.
     */
    /**
     * Per-key state read by index; the code treats a value of 1 and a negative value as separate
     * conditions, for example held direction keys as 1 in the info viewer and confirm as negative
     * in menus.
     */
    static byte[] keyStates;
    /**
     * Written from the key callbacks. A positive value counts frames held, up to 126, and a
     * negative value means the key was released but the release is not yet consumed.
     */
    static byte[] keyLatches;
    static boolean suspended;
    static long clockMs;
    static int frameTick;
    /**
     * Added to the three figure timers on every sub-state-4 tick.
     */
    /**
     * Step added each frame to elapsedTicks and countdown and taken from boostTicks; thresholds
     * such as 3500 in phase 3 are in these units.
     */
    /**
     * Time since the previous frame, subtracted from the countdowns fadeTarget and startTime.
     */
    static long frameDelta;
    private static long lastFrameTime;
    static long elapsedTotal;
    /**
     * Set at the end of render, and run spins until it is true so frames never overlap.
     */
    static boolean frameReady;
    static byte[] charMap;
    static short[] glyphWidths;
    /**
     * Tile images indexed by the unsigned tile byte from bufferA or a layer array; script action 7
     * sets it to null before loading a screen.
     */
    static Image[] images;
    // Sub-state of this screen, stepped by updateState2().
    static int hintX;
    /**
     * When not -1, sub-state 0 jumps straight to this sub-state and then resets it to -1, so the
     * jump happens once.
     */
    static int menuCursor;
    static int[] lineHeights;
    /**
     * The gameState that the open popup restores when it closes.
     */
    static int lineTop;
    /**
     * Offset, in fixed point, that the trail's free end is pushed each tick while a straight line
     * is running; it drops by 256 per tick.
     */
    static int lineLeft;
    /**
     * Direction of the straight line: 0 up, 1 down, 2 left, 3 right, or -1 when no line is
     * running.
     */
    static int difficulty;
    /**
     * Pixels bonusActor has risen above the trail's free end, capped at 50.
     */
    static int lineGap;
    static int textX;
    /**
     * Signed balance shown by drawBonusMeter, where plus or minus 1000 fills one half of the bar.
     */
    static int bonusMeter;
    /**
     * Pixel position of the trail's free end on the previous check, used to spot a free end that
     * has stopped moving.
     */
    static int lastTileX;
    static int lastTileY;
    /**
     * Prices in whole units, indexed [category][item].
     */
    static int[][] gridCells;
    static int spinFrame;
    static Actor extraActor;
    static String message;
    static int messageId;
    /**
     * Dialog kind: 1, 2 and 3 draw a yes/no choice, 5 adds a title taken from messageId, and any
     * other value shows the message alone.
     */
    static int menuState;
    /**
     * Choice row in yes/no dialogs: 0 confirms and 1 cancels. Dialogs open on 1, so pressing
     * select at once cancels.
     */
    /**
     * Used as the tick counter of the current sub-state: incremented at the top of each active
     * updateState2 call and set to 0 or -1 when the sub-state changes.
     */
    static int exitRequest;
    static int messageY;
    static int messageX;
    static int messagePageMax;
    /**
     * cursorDx and cursorDy name the category and item marked by boxActor. Both are -1 when
     * nothing is marked.
     */
    static int cursorDx;
    static int cursorDy;
    /**
     * Cycles 0 to 3 to pick the frame painted over the bonus meter.
     */
    static int idleTick;
    static int menuCursor_281;
    static SpriteSheet backSheet;
    static SpriteSheet floorSheet;
    static Actor okButton;
    static Actor dialSprite;
    static Actor upArrow;
    static Actor downArrow;
    static Actor leftArrow;
    static Actor barSprite;
    static Actor selectFrame;
    static Actor titleBanner;
    static Actor backButton;
    /**
     * menuRow, menuCol and menuRows are per-figure timers in sub-state 4 that build up frameDelta
     * until they reach 5000.
     */
    static int menuRow;
    static int menuCol;
    static int menuRows;
    /**
     * Selected menu row, 0 or 1; it picks both the highlight offset and the next gameState.
     */
    static int menuCols;
    /**
     * When gameOver and hasExtra are both true, the menu row is locked and the result panel offers
     * only the confirm action.
     */
    static boolean gameOver;
    static boolean hasExtra;
    static int baseDistance;
    static int bonusDistance;
    /**
     * Slot 0 takes the rankTier result for difficulty 0 and slot 1 takes it for difficulty 1 or 2.
     */
    static byte[] cellLevels;
    static boolean crashed;
    static int bestStageTime;
    static int crashCount;
    static boolean sampleLooping;
    /**
     * Counts down from 3500 by frameDelta before a round; the countdown text changes at 2000, 1000
     * and 0.
     */
    static int phase;
    /**
     * Number of consecutive held frames spent over an active target; 10 of them select it.
     */
    static int panPosition;
    static int tapCount;
    /**
     * The three picks of the previous round, kept so the next round never respawns the same
     * targets; all -1 until the first round.
     */
    static int[] lastTargets;
    /**
     * Object indexes of the current round's targets, -1 for an empty slot.
     */
    static int[] targetSlots;
    /**
     * Round time, reduced by frameDelta each frame in state 3 and shown as timeLeft / 1000.
     */
    static int timeLeft;
    static boolean[] cellUnlocked;
    /**
     * Total catches; each three completed catches raise roundTier by one, up to 2.
     */
    static int completedStages;
    static int roundTier;
    static String countdownText;
    static boolean firstRound;
    static int cameraTargetX;
    static int cameraTargetY;
    static int selectedTarget;
    static int effectObject;
    static Actor carSprite;
    static Actor hintSprite;
    static int subGameState;
    static long elapsedTime;
    static int recordRank;
    static int recordCount;
    static long recordBest;
    /**
     * One entry per progress slot, each a single bit value 1, 2, 4, 8 or 16 chosen by
     * initLevelSlots.
     */
    static int[] levelSlots;
    /**
     * One-based index of the current slot; drawProgress paints slots below it as done.
     */
    static int hiScoreSlot;
    static int hiScoreValue;
    static int hiScoreAge;
    static int hiScoreTimer;
    static int attempts;
    static String bannerText;
    static boolean messageCentered;
    static Actor leftSprite;
    static Actor rightSprite;
    static Actor arrowSprite;
    /**
     * Set to 5, 6, 7 or 11 by the input checks; updateScene does nothing while it is 15, and
     * drawSprites leaves gauge.fixedX alone while it is 2.
     */
    /**
     * Current state of updateGame, 0 to 17; state 0 resets the run and moves on to state 1 within
     * the same frame.
     */
    static int phase2;
    static int elapsedTicks;
    /**
     * While positive, the running state scrolls at speed 5 instead of 4; set to 500 after awards
     * in phases 5 and 10.
     */
    static int boostTicks;
    /**
     * Points of the current run: each award adds 30, 40, 50, 60 or 300, and the total is compared
     * with levelLimit(0) after the finish.
     */
    static int nameMaxLength;
    /**
     * Grows by frameDelta during the ready countdown and shrinks in phases 8 to 10; set to
     * ratingTimer when phase 10 ends.
     */
    static int countdown;
    /**
     * Per-state frame counter; most states reset it on exit and treat 0 as their first frame.
     */
    static int animCount;
    /**
     * Key indices into keyStates that must be pressed in order; holdTicks is the current position
     * and ratingValue the sequence length.
     */
    static int[] nameChars;
    static int holdTicks;
    static int ratingValue;
    static int ratingTimer;
    // -- map -----------------------------------------------
    /**
     * Each entry packs a type in bits 24 and up and a track position in the low 24 bits.
     */
    static int[] eventTable;
    static int ratingFlag;
    static int clearThreshold;
    static String creditsText;
    /**
     * Holds the screen Graphics while one frame of phase 14 is redirected into backgroundImage.
     */
    static Graphics savedGraphics;
    static boolean backupTaken;
    // -- event ---------------------------------------------
    static int backIndex;
    static int eventIndex;
    /**
     * Position along the eventTable track; compared with progress, the position used with
     * gridLayout, to decide the finish result.
     */
    static int creditsLines;
    static int creditsHeight;
    static int bgOffset;
    static int bgScroll;
    static int helpPage;
    static int helpPages;
    static boolean helpVisible;
    static int activeLane;
    static Actor gauge;
    /**
     * Packed type/position entries for the gauge actor, consumed in order through doubleCount;
     * some entries are retagged in place once handled.
     */
    static int[] gridLayout;
    static int settingsRow;
    static int blinkCount;
    static int progress;
    static int doubleCount;
    static int frameCounter;
    static int chainLength;
    static int chainBonus;
    /**
     * Points of the latest award, which pick the popup frame; pixelSize counts frames since that
     * award.
     */
    static int popupValue;
    static int pixelSize;
    /**
     * Drawn centred near the top whenever not null: countdown words in phase 3, the result in
     * phase 15.
     */
    static String languageCode;
    static int introDelay;
    static int farThreshold;
    /**
     * Set to true only on the storyProgress intro path; drawOption passes 151 as npic only while it is
     * true, otherwise -1.
     */
    static boolean localeChanged;
    static Image logoImage;
    static Graphics backBuffer;
    /**
     * If set when phase 7 completes, its 30-point award is skipped and the flag cleared.
     */
    static boolean celebrating;
    static boolean introMode;
    /**
     * Pairs of tile offsets {dx, dy}, read only by isPlayerNotNear.
     */
    static int[][] neighborOffsets;
    static boolean levelLoaded;
    static long clockTicks;
    static int pendingEvent;
    static int pendingEventCount;
    static int cursorPos;
    static byte[][] comboTable;
    static boolean isKeyHeld;
    private static byte[] copyBuffer;
    static InputStream assetStream;
    private static String assetName;
    private static int assetOffset;
    private static int[] assetSizes;
    private static int assetCount;
    private static int[] assetPositions;
    private static int assetIndex;
    static int assetRead;
    /**
     * Audio content-type strings indexed by a format number, entry 0 being "unknown"; being final
     * with no initializer here, it is assigned once in the static block.
     */
    static final String[] mimeTypes;
    static Random random;
    /**
     * Indexed only through & 0xFF, so 256 entries make a full turn.
     */
    /**
     * Indexed modulo 256, so 256 steps make a full turn and 64 steps a quarter turn.
     */
    // Sine lookup over 256 angle steps.
    static int[] sinTable;
    static int[] lookupTableB;
    static int[] lookupTableC;
    private static byte[][] dataChunks;
    /** 音量百分比 */
    static int volumePercent;
    static int soundCount;
    /**
     * Raw bytes of each track, wrapped in a ByteArrayInputStream whenever a Player is built.
     */
    private static byte[][] soundData;
    /**
     * Per-track index into mimeTypes, returned by getMimeTypeIndices.
     */
    private static int[] blockOffsets;
    private static Hashtable soundSlots;
    static boolean cacheReady;
    /**
     * Two slots, 0 and 1; null means no Player exists for that slot.
     */
    private static Player[] players;
    /**
     * Queued request per slot: 1 create, 2 play, 3 stop, 4 pause, 5 resume, 6 create primed for
     * play; 0 means nothing queued.
     */
    private static int[] pendingActions;
    /**
     * Per-slot track index, returned by getTrackIndices; -1 makes a play request give up.
     */
    private static int[] playerLoops;
    private static int[] playerDurations;
    /**
     * Per-slot status written by the worker threads: 0 released, 1 ready, 2 playing, 3 paused or
     * primed.
     */
    private static int[] playerStates;
    private static int[] playerVolumes;
    /**
     * A count of 0 is turned into setLoopCount(-1), which loops without end.
     */
    private static int[] loopCounts;
    public static int audioState;

    static {
        // Sets all six extraFlags entries to -1, matching the array's length, so no entry keeps
        // the default 0.
        for (int i = 0; i < 6; i++) {
            extraFlags[i] = -1;
        }
        // Starts at -1, the same value updateTutorial writes back when it launches a new run.
        previousLevel = -1;
        itemTriggerArmed = false;
        bonusCollected = false;
        cloudIndex = -1;
        layoutDirty = false;
        dirDeltas = new byte[]{0, -1, 1, 0, 0, 1, -1, 0};
        int[] unitRect = {0, 0, 4096, 4096};
        ammoA = 0;
        ammoB = 0;
        ammoC = 5;
        ammoD = 0;
        clockState = -1;
        hitboxes = new short[]{-16, 16, 34, 76, -16, 52, 34, 76, 34, 76, 50, 85, 50, 85, 77, 90, 77, 90, 91, 108, 67,
                119, 139, 88, 139, 88, 148, 77, 148, 77, 158, 68, 158, 68, 192, 52, 67, 119, 49, 146, 49, 146, -16, 165,
                49, 146, 45, 152, 45, 152, 0, 176, 28, 161, 12, 192, 61, 130, 95, 122, 95, 122, 118, 125, 118, 125, 192,
                102, 152, 114, 192, 118};
        clipRects = new short[]{64, 87, 48, 40, 32, 74, 112, 85, 0, 16, 208, 160};
        charMap = new byte[]{46, 44, 33, -95, 63, -65, 39, 34, 58, 59, 36, -64, -63, -62, -60, -61, -56, -55, -54, -53,
                -52, -51, -50, -49, -46, -45, -44, -42, -43, -39, -38, -37, -36, -57, 64, 45, 43, 47, -87, 40, 41, 35,
                37, 38, 42, 60, 61, 62, -33, -47};
        int[] sectionStarts = {1, 27, 49, 70, 78, 93, 106, 117};
        lineHeights = new int[]{69, 83, 53, 61};
        int[] directionVectors = {-256, 0, 256, 0, 0, 256, 0, -256, -181, 181, -181, -181, 181, -181, 181, 181};
        messageX = -1;
        messagePageMax = -1;
        cursorDy = -1;
        idleTick = 0;
        cellLevels = new byte[2];
        selectedTarget = -1;
        effectObject = -1;
        pixelSize = 8;
        logoImage = null;
        introMode = false;
        // The zero offset followed by a unit step in each direction along each axis, stored as
        // two-element pairs.
        neighborOffsets = new int[][]{{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        levelLoaded = false;
        mimeTypes = new String[]{"unknown", "audio/x-wav", "audio/midi", "audio/mpeg", "ott", "audio/amr",
                "application/x-smaf", "audio/basic", "audio/x-vorbis", "audio/3gpp", "audio/amr-wb", "audio/amr-wb+",
                "audio/x-gsm", "audio/x-gsmefr", "audio/qcelp", "audio/spmidi", "audio/x-realaudio", "audio/x-aiff",
                "audio/x-ms-wma"};
        cacheReady = false;
        audioState = 0;
    }

    // Scripted tutorial sequence; cases fall through to start the next step at once.
    static final void updateTutorial() {
        // Runs only in mode2 1. Each even tutorialStep does one-time setup, such as opening a
        // dialog, then falls into the following odd step that waits for input, so waiting logic
        // starts in the same frame as its setup.
        if (mode2 != 1) {
            return;
        }
        // With no dialog open, the step logic runs only when updateCamera(false) returns true;
        // while busyTimer2 is nonzero the actor update is skipped and the steps below still run.
        if (busyTimer2 == 0 && !updateCamera(false)) {
            return;
        }
        int slot;
        // The findNearestSlot result, negative when nothing is picked, serves below as the slot
        // under selection; actor 4 gets extraB 3 while a slot is picked and extraB 1 otherwise.
        if ((slot = findNearestSlot()) >= 0) {
            actors[4].extraB = 3;
        } else {
            actors[4].extraB = 1;
        }
        switch (tutorialStep) {
            case 0:
                // Disables actor 0, sets bit 0 of its behaviorFlags and detaches its first sprite before
                // the opening dialog; coins is set to 38400 here.
                actors[0].active = false;
                actors[0].behaviorFlags |= 1;
                removeNode(actors[0].parts[0]);
                showMessage(3, 16, -1, 0, 2, 2, null, -1);
                isLoaded = true;
                coins = 38400;
                tutorialStep = 1;
            case 1:
                {
                    // Steps the picked slot through animations 16, 71, 61 and 58; each later
                    // change waits for isAtEnd on the current one, so 58 is reached only
                    // after 71 and 61 have played out.
                    if (slot >= 0 && activeSlots[slot] == 1) {
                        if (spriteList[slot].sequence == 16) {
                            spriteList[slot].setSequence(71);
                        } else if (spriteList[slot].sequence == 71 && spriteList[slot].isAtEnd()) {
                            spriteList[slot].setSequence(61);
                        } else if (spriteList[slot].sequence == 61 && spriteList[slot].isAtEnd()) {
                            spriteList[slot].setSequence(58);
                        }
                    }
                    // Return the first other highlighted slot to its idle animation
                    int i = 0;
                    // The loop stops at the first other active slot found in 71, 61 or 58 even if
                    // that animation has not finished, so at most one slot returns to 16 per
                    // frame.
                    while (i < activeSlots.length) {
                        if (i == slot || activeSlots[i] != 1 || spriteList[i].sequence != 71
                                && spriteList[i].sequence != 61 && spriteList[i].sequence != 58) {
                            i++;
                            continue;
                        }
                        if (spriteList[i].isAtEnd()) {
                            spriteList[i].setSequence(16);
                        }
                        break;
                    }
                    // A pick is accepted only with no dialog open, a negative keyStates[5] and an
                    // active slot; its actorIndex and paletteIndex are stored as bytes in frameTable
                    // row 0, which step 2 and script action 7 read.
                    if (busyTimer2 == 0 && keyStates[5] < 0 && slot >= 0 && activeSlots[slot] == 1) {
                        frameTable[0][0] = (byte) actorIndex[slot];
                        frameTable[0][1] = (byte) spriteList[slot].paletteIndex;
                        menuOpen = false;
                        tutorialStep = 2;
                        return;
                    }
                    break;
                }
            case 2:
                // The message text number is 18 + index * 3 + variant, so actor index 1 with
                // variant 2 selects 23; the sprite shown is sprites[2 + index].
                showMessage(1, 18 + frameTable[0][0] * 3 + frameTable[0][1], 24, 2, -1, 1,
                        sprites[2 + frameTable[0][0]], 3);
                tutorialStep = 3;
            case 3:
                // Once the dialog closes, cursorIndex 0 accepts the choice, setting fadeStep to 8
                // and tickCount to 16 before step 4; any other cursorIndex returns to scene 0 and
                // to picking in step 1.
                if (busyTimer2 == 0) {
                    if (cursorIndex == 0) {
                        frameTable[0][2] = 0;
                        tutorialStep = 4;
                        fadeStep = 8;
                        tickCount = 16;
                        return;
                    }
                    setScene(0);
                    tutorialStep = 1;
                    return;
                }
                break;
            case 4:
                showMessage(8, 27, 28, 5, -1, 1, null, -1);
                tutorialStep = 5;
            case 5:
                if (busyTimer2 == 0) {
                    tutorialStep = 6;
                    return;
                }
                break;
            case 6:
                showMessage(1, 29, 30, 2, -1, 1, null, -1);
                tutorialStep = 7;
            case 7:
                if (busyTimer2 == 0) {
                    // Answer 0 starts play at storyProgress, raised to at least 1, resets
                    // previousLevel to -1, requests sound 0 to stop, sets cloudTimer to 10 and
                    // saves through saveLoadRecord(true); any other answer replays from step 4.
                    if (cursorIndex == 0) {
                        actionStep = 0;
                        if (storyProgress == 0) {
                            storyProgress = 1;
                        }
                        savedProgress = storyProgress;
                        previousLevel = -1;
                        requestSoundStop(0);
                        cloudTimer = 10;
                        saveLoadRecord(true);
                        return;
                    }
                    tutorialStep = 4;
                    return;
                }
                break;
            case 8:
                actors[0].active = false;
                actors[0].behaviorFlags |= 1;
                removeNode(actors[0].parts[0]);
                tutorialStep = 9;
            case 9:
                // For the second pick runScriptAction(7) runs first, using frameTable row 0, and
                // only then is row 1 filled with row 0's index and this slot's paletteIndex.
                if (busyTimer2 == 0 && keyStates[5] < 0 && slot >= 0 && activeSlots[slot] == 1) {
                    runScriptAction(7);
                    frameTable[1][0] = frameTable[0][0];
                    frameTable[1][1] = (byte) spriteList[slot].paletteIndex;
                    tutorialStep = 10;
                    return;
                }
                break;
            case 10:
                tutorialStep = 11;
            case 11:
                // From step 11 on, every call hands control to updateEnemyAi.
                updateEnemyAi();
                break;
            default:
                break;
        }
    }

    /**
     * Handles input while a badge view is up and does nothing while blockInput is set. Key 5 equal
     * to 1 with a badge selected confirms it and resets the level; a negative key 6 while
     * currentActor has no pending moves abandons it, resets the session and rebuilds the player
     * actor.
     */
    static final void updateBadge() {
        if (blockInput) {
            return;
        }
        if (keyStates[5] == 1 && gaugePercent != -1) {
            keyLatches[5] = 0;
            int frame;
            // badgeTimer is derived from the badge frame: frame 0 counts as 15 and any other frame
            // f as f - 1, that is subtracted from 16 and scaled by 16, so frame 0 gives 16 and
            // frame 5 gives 192.
            badgeTimer = 16 - ((frame = badgeView.frameIndex) == 0 ? 15 : frame - 1);
            badgeTimer *= 16;
            badgeView.sequence = -1;
            currentActor.animId = 2;
            currentActor.timer = 0;
            buttonFire.setSequence(-1);
            cursorSprite2 = null;
            resetLevel();
            // Cleared again after resetLevel, so the badge view ends with no animation whatever
            // resetLevel changed.
            badgeView.sequence = -1;
            return;
        }
        if (keyStates[6] < 0 && currentActor.pathLength == 0) {
            resetSession();
            initPlayerActor();
            badgeView.sequence = -1;
            gaugePercent = -1;
        }
    }

    // Redraws into the wrapping back buffer only the tile rows and columns that scrolled into view.
    static final void scrollBackground(int x, int y) {
        // Positions are pixels and tiles are 16 pixels. With the tile position unchanged only the
        // pixel position is recorded. A jump of 14 or more columns or 13 or more rows, or the -1
        // sentinel, repaints the full 14 by 13 window; otherwise one strip of columns and one
        // strip of rows are repainted.
        int tileX = x >> 4;
        int tileY = y >> 4;
        if (tileX == drawnTileX && tileY == dirX) {
            drawnTileX = tileX;
            dirX = tileY;
            activeFlags = x;
            actionState = y;
            return;
        }
        // The old tile position is taken from the stored pixel position, which is always written
        // together with drawnTileX and dirX.
        int oldTileX = activeFlags >> 4;
        int oldTileY = actionState >> 4;
        if (drawnTileX == -1 && dirX == -1 || Math.abs(tileX - oldTileX) >= 14
                || Math.abs(tileY - oldTileY) >= 13) {
            drawTileRange(tileX, tileY, tileX + 14, tileY + 13);
        } else {
            // minX and minY are the new tile when moving toward lower coordinates and the old tile
            // otherwise; otherX and otherY are the remaining value, so each pair always sums to
            // old plus new.
            int minX = x >= activeFlags ? oldTileX : tileX;
            int minY = y >= actionState ? oldTileY : tileY;
            int otherX = tileX + oldTileX - minX;
            int otherY = tileY + oldTileY - minY;
            int left;
            // Column strip: moving right from tile 5 to 7 gives left 19 and right 21, the two
            // columns entering on the right of the new window; moving left from 7 to 5 gives
            // columns 5 and 6.
            int right = (left = activeFlags < x ? minX + 14 : minX) - minX + otherX;
            // If the tile column is unchanged but x moved inside the tile, the empty strip widens
            // to one column at its edge; if x did not move it stays empty and drawTileRange skips
            // it.
            if (left == right) {
                if (x > activeFlags) {
                    left--;
                } else if (x < activeFlags) {
                    right++;
                }
            }
            // Every branch resolves top to the new tileY, so the column strip spans the 13 rows of
            // the new window.
            int top = actionState <= y ? otherY : minY;
            drawTileRange(left, top, right, top + 13);
            // The row strip covers only columns the column strip did not paint: moving right from
            // 5 to 7 or left from 7 to 5, it spans columns 7 to 18, so the corner tiles are drawn
            // once.
            int rowLeft = otherX;
            int rowRight = minX + 14;
            // Moving down from row 3 to 5 repaints rows 16 and 17 below the old window; moving up
            // repaints from the new top to the old top; the same one-row widening applies when
            // only the pixel y changed.
            int rowTop = actionState < y ? minY + 13 : minY;
            int rowBottom = actionState < y ? otherY + 13 : otherY;
            if (rowTop == rowBottom) {
                if (y > actionState) {
                    rowTop--;
                } else if (y < actionState) {
                    rowBottom++;
                }
            }
            drawTileRange(rowLeft, rowTop, rowRight, rowBottom);
        }
        // Recorded only after both strips are drawn, so the next call measures movement from this
        // position.
        drawnTileX = tileX;
        dirX = tileY;
        activeFlags = x;
        actionState = y;
    }

    /**
     * Paints tiles from column left up to but not including right, and from row top up to but not
     * including bottom, into backGraphics. right and bottom are clamped to the map size and an
     * empty range draws nothing; left and top are used as given. Each tile lands at its map pixel
     * position modulo 224 by 208, so the buffer wraps both ways.
     */
    static final void drawTileRange(int left, int top, int right, int bottom) {
        if (right > mapWidth) {
            right = mapWidth;
        }
        if (bottom > mapHeight) {
            bottom = mapHeight;
        }
        if (left != right && top != bottom) {
            // rowIndex starts at the first cell of row top and grows by mapWidth per row, so
            // column + rowIndex addresses bufferA directly.
            int rowIndex = top * mapWidth;
            int startX = left * 16;
            int startY = top * 16;
            int endY = bottom * 16;
            // The clip covers the whole buffer because wrapped drawing positions can land anywhere
            // in it.
            backGraphics.setClip(0, 0, 224, 208);
            int pixelY = startY;
            while (pixelY < endY) {
                int pixelX = startX;
                int destY = pixelY % 208;
                int column = left;
                while (column < right) {
                    int index = column + rowIndex;
                    int destX = pixelX % 224;
                    // Two transform bits per tile, four tiles per byte
                    int transform = bufferB[index >> 2] >> (3 - (index & 3) << 1) & 3;
                    int tile = bufferA[index] & 0xff;
                    backGraphics.drawRegion(images[tile], 0, 0, 16, 16, transform, destX, destY, 0);
                    column++;
                    pixelX += 16;
                }
                pixelY += 16;
                rowIndex += mapWidth;
            }
            return;
        }
    }

    // Copies the 224x208 wrapping back buffer to the screen in four pieces.
    static final void drawBackground(int x, int y) {
        // The source offset is the scroll pixel position modulo the buffer size; the * 16 and >> 4
        // pair leaves it unchanged. For pixel x 250 the offset is 26, so buffer columns 26 to 223
        // fill the screen's left side and columns 0 to 25 follow them.
        int offsetX = ((camX >> 8) * 16 >> 4) % 224;
        int offsetY = ((aimX >> 8) * 16 >> 4) % 208;
        int rightWidth = 224 - offsetX;
        int leftWidth = 224 - rightWidth;
        int bottomHeight = 208 - offsetY;
        int topHeight = 208 - bottomHeight;
        // The buffer area from the offset point onward goes to the top-left of the screen; the
        // areas before the offset on each axis are placed after it, rejoining the wrapped halves.
        screenGraphics.drawRegion(backgroundImage, offsetX, offsetY, rightWidth, bottomHeight, 0, x + 0, y + 0, 0);
        screenGraphics.drawRegion(backgroundImage, offsetX - leftWidth, offsetY, leftWidth, bottomHeight, 0,
                x + rightWidth, y + 0, 0);
        screenGraphics.drawRegion(backgroundImage, offsetX, offsetY - topHeight, rightWidth, topHeight, 0, x,
                y + bottomHeight, 0);
        screenGraphics.drawRegion(backgroundImage, offsetX - leftWidth, offsetY - topHeight, leftWidth, topHeight, 0,
                x + rightWidth, y + bottomHeight, 0);
    }

    /**
     * Paints a 14 by 13 window of an extra tile layer straight to screenGraphics at (x, y),
     * shifted left and up by the fine scroll inside the top-left tile. With no buffer every
     * visible cell is drawn on each call; cells holding 255 and indices past the end of tiles are
     * skipped. transforms uses bufferB's packed two-bit layout.
     */
    static final void drawTileLayer(byte[] tiles, byte[] transforms, int x, int y) {
        int tileX = camX >> 12;
        int tileY = aimX >> 12;
        // Fine offset is scroll bits 8 to 11, the pixel position inside the current 16-pixel tile.
        int fineX = camX >> 8 & 0xf;
        int fineY = aimX >> 8 & 0xf;
        int offsetX = fineX * 1 / 1;
        int offsetY = fineY * 1 / 1;
        int startX = x - offsetX;
        int destY = y - offsetY;
        // rowIndex starts at the map row of the top visible tile and advances by mapWidth per
        // screen row.
        int rowIndex = tileY * mapWidth;
        int row = 0;
        while (row < 13) {
            int column = 0;
            int destX = startX;
            while (column < 14) {
                int index;
                int tile;
                // 255 marks an empty cell
                if ((index = column + tileX + rowIndex) < tiles.length && (tile = tiles[index] & 0xff) != 255) {
                    int transform = transforms[index >> 2] >> (3 - (index & 3) << 1) & 3;
                    screenGraphics.drawRegion(images[tile], 0, 0, 16, 16, transform, destX, destY, 0);
                }
                column++;
                destX += 16;
            }
            row++;
            destY += 16;
            rowIndex += mapWidth;
        }
    }

    /**
     * Executes a numbered scripted action: 4 hands selection to actor 4, 7 builds the stage for
     * the choice stored in frameTable row 0, and 8 moves actor 4 onto focusSprite and retires
     * focusSprite; other numbers do nothing.
     */
    static final void runScriptAction(int action) {
        switch (action) {
            case 4:
                cameraTarget = null;
                selectActor(actors[4], 4, 0, 6, 0, 9);
                break;
            case 7:
                {
                    // Action 7 proceeds only while actor 2 is in state 1; otherwise it falls back
                    // to scene 0 with actor 4 at extraB 1.
                    if (actors[2].animId != 1) {
                        setScene(0);
                        actors[4].extraB = 1;
                        return;
                    }
                    actors[4].setPartAnim(0, -1);
                    setScene(5);
                    heroTileX = 89;
                    columnOffset = 131;
                    cursorActor.setSequence(0);
                    // Render the world into the back buffer before its tile images are released
                    Graphics saved = screenGraphics;
                    screenGraphics = backGraphics;
                    drawWorld();
                    screenGraphics = saved;
                    // images is nulled and System.gc and Thread.yield are called before loading,
                    // so this class no longer refers to the old tile images while loadScreen runs.
                    images = null;
                    System.gc();
                    Thread.yield();
                    // frameTable[0][0] selects the screen, both parts of actor 2 and the model
                    // sprite; the stored variant is copied to the model and to actor 2's two
                    // parts before cacheFrames and build.
                    loadScreen(0 + frameTable[0][0]);
                    actors[2].createPart(0, 0 + frameTable[0][0]);
                    actors[2].createPart(1, 0 + frameTable[0][0]);
                    SpriteSheet model = sprites[0 + frameTable[0][0]];
                    model.currentPalette = frameTable[0][1];
                    actors[2].parts[0].paletteIndex = model.currentPalette;
                    actors[2].parts[1].paletteIndex = model.currentPalette;
                    model.cacheFrames(model.currentPalette, 0, -1, -1);
                    model.build();
                    // After the stage is prepared, actor 0 is disabled with mode 77 and kind
                    // 35, the fire button shows animation 8 and hintTimer is set to 60.
                    prepareStage();
                    actors[0].active = false;
                    actors[0].setMode(77);
                    actors[0].setKind(35);
                    buttonFire.setSequence(8);
                    hintTimer = 60;
                    cursorSprite2 = null;
                    return;
                }
            case 8:
                setScene(-1);
                // Lowers stat 5 of actor 0 by 1000, places actor 4 on focusSprite's position with state
                // 16, and sets focusSprite to state 12 on layer 15 before disabling it.
                actors[0].adjustStat(5, -1000);
                actors[4].posX = focusSprite.posX;
                actors[4].posY = focusSprite.posY;
                actors[4].animId = 16;
                focusSprite.animId = 12;
                focusSprite.parts[0].scratchY = 15;
                focusSprite.active = false;
                return;
            default:
                break;
        }
    }
}
