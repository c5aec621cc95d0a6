/*
 * Holds the game's state as static fields of a MIDP Canvas and drives a tutorial script, a badge
 * prompt, scripted scene actions and a tile-map renderer from them. Map cells come from bufferA
 * (tile image number) and bufferB (packed transform bits), both indexed by row times mapWidth plus
 * column. scrollBackground keeps a 224 by 208 wrapping buffer current by having drawTileRange
 * repaint only newly exposed tiles. drawBackground copies that buffer to screenGraphics, and
 * drawTileLayer paints a further layer straight to the screen; all three read the fixed-point
 * camX and camY. The tutorial and script actions share frameTable, pagesLeft and the
 * actors array.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    ////////////////////////////////////////////////////////////////////
    // Variables
    ////////////////////////////////////////////////////////////////////
    // ========== 字段声明 ==========
    /**
     * Countdown paired with shakeFrames; hero is only released on a play frame where both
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
    static SpriteSheet loadingSprite;
    static Actor activeEffect;
    static SpriteSheet backdropStage;
    static Actor messagePopup;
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
    static int highlightedActor;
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
    static boolean playFrozen;
    /**
     * Holds the gameState that was active when the pause menu opened, so updateScreenMode(false)
     * can restore it.
     */
    /**
     * In modes 41 and 42 selects which sequence keeps running: the one of mode 51, 48 or 39.
     */
    static int pauseReturnState;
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
    // The slot that loadScreen was asked for last (Unit.setUp gives an object its parts on it).
    static int loadedSlot;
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
    static int volumeLevel;
    static Actor buttonLeft;
    static Actor buttonRight;
    static Actor buttonFire;
    static Unit heldObject;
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
     * Bit mask of areas to repaint; ORing Integer.MAX_VALUE sets every bit except the sign bit.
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
     * -1 means no message is flashing; values 1 and 2 pick which bar flashes in drawRoomHud.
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
    static int[][] restPositions = new int[2][2];
    static int actionCode;
    static Actor fxA;
    static Actor fxB;
    /**
     * Negative when no box is open; idle hints require this, and play input requires it unless a
     * dialog is open.
     */
    static int busyTimer;
    static int boxType;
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
    static int boxPictureFrame;
    static int boxClosing;
    static int boxWidth;
    // The story text that repeats on idle frames, its countdown and its box style.
    static int reminderText;
    static int reminderTimer;
    static int reminderStyle;
    static int boxX;
    static int boxY;
    static int boxDelay;
    /**
     * Pages still to show in the open popup; the popup closes when it reaches zero.
     */
    static int pagesLeft;
    static int queuedMessageId;
    static int comboCount;
    static boolean dialogLocked;
    static boolean hasExtraPad;
    static Actor bossMarker;
    /**
     * Selects which script entry runs for a trigger; many steps move it forward themselves or
     * rewind it.
     */
    /**
     * Tested against fixed values: 72–73 or 119–120 choose the intro path in updateHub, and 73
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
     * Room to restore into currentRoom when play starts from the menu, or -1 to keep the room chosen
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
    static int gaugeDirection;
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
    static int prevCameraY;
    /**
     * Fixed-point scroll position with 8 fraction bits: camX 9088 gives pixel 35 (>> 8), tile
     * column 2 (>> 12) and fine offset 3 inside that tile.
     */
    /**
     * Camera position in 8.8 fixed point, clamped in load step 14 to the min/max fields below.
     */
    static int camX;
    static int camY;
    static int minCamX;
    static int minCamY;
    static int maxCamX;
    static int maxCamY;
    static int viewWidth;
    static int viewHeight;
    /** 链表头，释放时逐个移除 */
    static Actor drawListHead;
    static boolean depthSort;
    static boolean hasExit;
    static int currentRoom;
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
    static Unit anchorUnit;
    static int anchorX;
    static int anchorY;
    static Unit currentActor;
    static int deathTimer;
    static int fadeDelay;
    static boolean blockInput;
    static int shakeAxes;
    static int shakeFrames;
    static int shakeX;
    static int shakeY;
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
     * System.currentTimeMillis at the start of the current frame.
     */
    private long frameStartMillis;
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
     * A negative entry makes updateHub act on that key; entries 5 and 15 both confirm, 14 takes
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
    // Sub-state of this screen, stepped by updateHub().
    static int hubSubState;
    /**
     * When not -1, sub-state 0 jumps straight to this sub-state and then resets it to -1, so the
     * jump happens once.
     */
    static int menuCursor;
    static int[] lineHeights;
    /**
     * The gameState that the open popup restores when it closes.
     */
    static int popupReturnState;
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
     * updateHub call and set to 0 or -1 when the sub-state changes.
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
    static int hubMenuRow;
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
    static int racePhase;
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
    static int runPoints;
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
     * Key indices into keyStates that must be pressed in order; comboIndex is the current position
     * and comboLength the sequence length.
     */
    static int[] comboKeys;
    static int comboIndex;
    static int comboLength;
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
    static int trackPosition;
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
    static String raceBanner;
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
        // Runs only in currentRoom 1. Each even tutorialStep does one-time setup, such as opening a
        // dialog, then falls into the following odd step that waits for input, so waiting logic
        // starts in the same frame as its setup.
        if (currentRoom != 1) {
            return;
        }
        // With no dialog open, the step logic runs only when updateCamera(false) returns true;
        // while pagesLeft is nonzero the actor update is skipped and the steps below still run.
        if (pagesLeft == 0 && !updateCamera(false)) {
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
                    if (pagesLeft == 0 && keyStates[5] < 0 && slot >= 0 && activeSlots[slot] == 1) {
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
                if (pagesLeft == 0) {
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
                if (pagesLeft == 0) {
                    tutorialStep = 6;
                    return;
                }
                break;
            case 6:
                showMessage(1, 29, 30, 2, -1, 1, null, -1);
                tutorialStep = 7;
            case 7:
                if (pagesLeft == 0) {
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
                if (pagesLeft == 0 && keyStates[5] < 0 && slot >= 0 && activeSlots[slot] == 1) {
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
            heldObject = null;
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
        int offsetY = ((camY >> 8) * 16 >> 4) % 208;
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
        int tileY = camY >> 12;
        // Fine offset is scroll bits 8 to 11, the pixel position inside the current 16-pixel tile.
        int fineX = camX >> 8 & 0xf;
        int fineY = camY >> 8 & 0xf;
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
     * Readies the stage that script action 7 builds: actor 2's two rebuilt parts go into the draw
     * list, as Unit.setUp links the parts it creates.
     */
    static final void prepareStage() {
        for (int i = 0; i < 2; i++) {
            pushFront(actors[2].parts[i]);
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
                    heldObject = null;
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

    /*
     * Holds the shared game state as static fields and runs several per-frame routines on it: a
     * three-option action picker, a pause menu with a cached background, an analogue clock overlay,
     * and a slot chooser that moves a cursor actor around a focused actor. It also keeps a row-major
     * collision grid that placement tests, occupancy marks and cell lookups read and write. Positions
     * are fixed point: shifting right by 12 turns them into grid cells, so one cell spans 4096 units.
     * Input arrives through keyStates, and changes are reported by OR-ing bits into dirtyFlags rather
     * than by redrawing directly.
     */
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
        heldObject = currentActor;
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
     * pagesLeft is positive or gameState is 35 or 36. A negative keyStates[1] or [3] moves up, a
     * negative [2] or [4] moves down, and a negative [5] confirms, in that priority order.
     * Confirming writes 0 back to keyStates[5] so the same press cannot fire twice.
     */
    static final void updateMenu2() {
        if (!paused2) {
            return;
        }
        dirtyFlags = dirtyFlags | 11;
        if (pagesLeft <= 0 && gameState != 35 && gameState != 36) {
            if (keyStates[1] >= 0 && keyStates[3] >= 0) {
                if (keyStates[2] >= 0 && keyStates[4] >= 0) {
                    if (keyStates[5] < 0) {
                        keyStates[5] = 0;
                        layoutDirty = false;
                        switch (menuIndex) {
                            case 0: {
                                // Entry 0 leaves the menu: states 73 and 78 tear down their
                                // session and go to state 30 with currentRoom 0; any other state resumes
                                // play as state 33.
                                if (gameState == 73) {
                                    if (actors[0] != null) {
                                        actors[0].adjustStat(7, -500);
                                        actors[0].adjustStat(6, -500);
                                    }
                                    resetState();
                                    releaseMemory();
                                    currentRoom = 0;
                                    gameState = 30;
                                } else if (gameState == 78) {
                                    releaseHubSounds();
                                    releaseSprites();
                                    currentRoom = 0;
                                    gameState = 30;
                                } else {
                                    playFrozen = false;
                                    drawnTileX = -1;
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
                                    releaseHubSounds();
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
        if (currentRoom != 1) {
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
            // A box reaching outside the map, with a negative edge or an edge past the last column
            // or row, is rejected before any cell is read.
            if (nArray[0] < 0 || nArray[1] < 0 || nArray[2] >= mapWidth || nArray[3] >= mapHeight) {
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
            if (nArray[0] < 0 || nArray[1] < 0 || nArray[2] >= mapWidth || nArray[3] >= mapHeight) {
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
        if (currentRoom == 0 || currentRoom == 1) {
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

    /*
     * Runs a MIDP game loop on a Canvas and draws shared overlays. A worker thread calls repaint at
     * most about every 62 ms, and it waits until render has finished a frame before starting the next
     * one. Each frame, render advances the clocks, runs the game update and snapshots the key latches
     * into keyStates. Most state lives in static fields shared with the rest of the game. The static
     * helpers draw the slot ring, health bar, letterbox and transition, and they keep a doubly linked
     * draw list whose head is drawListHead in order.
     */
    /**
     * The canvas is both the display and the Runnable driving the loop. The constructor must run
     * before any key callback, because keyPressed and keyReleased index the arrays it allocates.
     */
    static final void drawSprites(int i, int i2, int i3, int i4) {
        if (autoFire && focusSprite != null) {
            int i9 = 0;
            int i10 = 0;
            // Positions are in 1/256 pixel units, so the pixel offsets i3 and i4 are shifted left
            // by 8 before subtracting.
            int x = focusSprite.posX - (i3 << 8);
            int y = focusSprite.posY - (i4 << 8);
            // keep the slot ring inside the screen and remember how far it was pushed
            if (x < 11264) {
                // For example, x = 9000 gives animPhase = 2264, and x is clamped to 11264,
                // which is 44 pixels.
                animPhase = 11264 - x;
                x = 11264;
            } else if (x > 41984) {
                animPhase = 41984 - x;
                x = 41984;
            } else {
                animPhase = 0;
            }
            if (y < 12288) {
                animSubPhase = 12288 - y;
                y = 12288;
            } else if (y > 32768) {
                animSubPhase = 32768 - y;
                y = 32768;
            } else {
                animSubPhase = 0;
            }
            // Only the low byte of cameraMask selects the slot the camera should snap to.
            int mask = cameraMask & 0xff;
            for (int n = 0; n < slotCount; n++) {
                int dx = sizeTable[i9 + 0];
                int dy = sizeTable[i9 + 1];
                int index = sizeTable[i9 + 2];
                int fillColor;
                int rimColor;
                // A greyed slot gets its own colours whatever the selection, and otherwise the
                // slot equal to highlightSlot is highlighted.
                if (sizeTable[i9 + 3] == 0) {
                    if (i10 == highlightSlot) {
                        fillColor = 15268646;
                        rimColor = 9209462;
                    } else {
                        fillColor = 5624063;
                        rimColor = 5656466;
                    }
                } else {
                    fillColor = 8421504;
                    rimColor = 5656466;
                }
                int i6 = x + dx >> 8;
                // Adding 4096 and then subtracting 3 moves the circle centre 13 pixels below the
                // slot's y position.
                int i5 = (y + dy + 4096 >> 8) - 3;
                screenGraphics.setColor(rimColor);
                // The rim is a 32-pixel disc, and the 26-pixel fill drawn over it leaves a 3-pixel
                // ring.
                screenGraphics.fillArc(i6 - 16, i5 - 16, 32, 32, 0, 360);
                screenGraphics.setColor(fillColor);
                screenGraphics.fillArc(i6 - 13, i5 - 13, 26, 26, 0, 360);
                sprites[4].drawFrame(screenGraphics, index, i6, i5, 0, 0, 0);
                byte type = -1;
                // Only icons 21, 22, 30 and 31 carry a level bar. The value -1 means no bar.
                switch (index) {
                    case 21:
                        type = ammoA;
                        break;
                    case 22:
                        type = ammoB;
                        break;
                    case 30:
                        type = ammoC;
                        break;
                    case 31:
                        type = ammoD;
                        break;
                    default:
                        break;
                }
                if (type != -1) {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(i6 - 10, i5 - 18, 20, 5);
                    screenGraphics.setColor(16777215);
                    screenGraphics.drawRect(i6 - 10, i5 - 18, 20, 5);
                    int green;
                    int red;
                    // bar fades from red to green as the level rises
                    if (type >= 2) {
                        green = 255;
                        // For example, level 4 gives red 127 and green 255, and level 5 gives pure
                        // green. Level 2 or 3 computes above 255 and is capped at 255.
                        red = 255 < (5 - type) * 255 / 2 ? 255 : (5 - type) * 255 / 2;
                    } else {
                        red = 255;
                        green = 255 < type * 255 / 2 ? 255 : type * 255 / 2;
                    }
                    screenGraphics.setColor(red, green, 0);
                    // The width is scaled so that level 5 fills 19 pixels, the inner width of the
                    // 20-pixel frame.
                    screenGraphics.fillRect(i6 - 10 + 1, i5 - 18 + 1, type * 19 / 5, 4);
                }
                // In cursor mode 6 the camera target becomes the slot's centre, converted back to
                // 1/256 pixel units. Mask values 7 and 8 pick a slot by icon 27 or 28 instead of
                // by position.
                if (cameraMode == 6 && (n == mask || mask == 7 && index == 27 || mask == 8 && index == 28)) {
                    camX2 = i6 << 8;
                    bonusCount2 = i5 << 8;
                }
                i9 += 4;
                i10++;
            }
        }
    }

    /**
     * Makes the node the new list head. The caller must have unlinked it first, or its old
     * neighbours keep stale links.
     */
    static final void pushFront(Actor cNode) {
        cNode.sibling = null;
        cNode.child = drawListHead;
        if (drawListHead != null) {
            drawListHead.sibling = cNode;
        }
        drawListHead = cNode;
    }

    /**
     * Links cNode directly after cNode2, patching the old successor's back link. cNode must not be
     * in the list at the time.
     */
    static final void insertAfter(Actor cNode, Actor cNode2) {
        cNode.sibling = null;
        cNode.child = null;
        if (cNode2.child != null) {
            cNode2.child.sibling = cNode;
        }
        cNode.child = cNode2.child;
        cNode.sibling = cNode2;
        cNode2.child = cNode;
    }

    /**
     * Unlinks the node and advances drawListHead when the node is the head. The node's own links are
     * cleared so it can be reinserted.
     */
    static final void removeNode(Actor cNode) {
        Actor cNode2 = cNode.sibling;
        Actor cNode3 = cNode.child;
        if (cNode3 != null) {
            cNode3.sibling = cNode2;
        }
        if (drawListHead == cNode) {
            drawListHead = cNode3;
        } else if (cNode2 != null) {
            cNode2.child = cNode3;
        }
        cNode.sibling = null;
        cNode.child = null;
    }

    // moves a node to its place in the draw list, ordered by scratchY and then scratchX
    static final void resortNode(int wx, Actor cNode) {
        Actor node;
        Actor node2;
        if (cNode.sequence == -1) {
            if (cNode.child != null && cNode.child.sequence != -1) {
                Actor cNode2 = cNode.child;
                while (true) {
                    node2 = cNode2;
                    if (node2 == null || node2.sequence == -1) {
                        break;
                    }
                    cNode2 = node2.child;
                }
                if (node2 != null && node2 != cNode.child) {
                    removeNode(cNode);
                    insertAfter(cNode, node2);
                    return;
                }
                return;
            }
            return;
        }
        if (depthSort) {
            // With depth sorting on, the key is the pixel row of wx plus the fourth bounds value,
            // so lower sprites draw later. With depth sorting off, every key is 0 and only scratchY
            // decides.
            cNode.scratchX = (wx + cNode.fillBox(false)[3]) >> 8;
        } else {
            cNode.scratchX = 0;
        }
        Actor cNode3 = cNode.sibling;
        while (true) {
            node = cNode3;
            // Walks backwards past every node that should draw after this one, and past sequence -1
            // nodes, to find the node this one belongs behind.
            if (node == null || !(node.scratchY > cNode.scratchY || (node.scratchY == cNode.scratchY && node.scratchX > cNode.scratchX) || node.sequence == -1)) {
                break;
            }
            cNode3 = node.sibling;
        }
        if (node != cNode.sibling) {
            if (node == null) {
                removeNode(cNode);
                pushFront(cNode);
            } else {
                removeNode(cNode);
                insertAfter(cNode, node);
            }
        }
        Actor cNode4 = cNode.child;
        while (true) {
            node2 = cNode4;
            // The forward walk stops at a sequence -1 node, at the first node not smaller, or at the
            // tail. The node is then reinserted just before the stopping node, or after a smaller tail.
            if (node2 == null || node2.sequence == -1 || ((node2.scratchY >= cNode.scratchY && (node2.scratchY != cNode.scratchY || node2.scratchX >= cNode.scratchX)) || node2.child == null)) {
                if (node2 != null && node2.sequence != -1 && (node2.scratchY < cNode.scratchY || node2.scratchY == cNode.scratchY && node2.scratchX < cNode.scratchX)) {
                    removeNode(cNode);
                    insertAfter(cNode, node2);
                    return;
                }
                if (node2 == null || node2.sibling == cNode) {
                    return;
                }
                Actor cNode5 = node2.sibling;
                if (cNode5 == null) {
                    removeNode(cNode);
                    pushFront(cNode);
                    return;
                } else {
                    removeNode(cNode);
                    insertAfter(cNode, cNode5);
                    return;
                }
            }
            cNode4 = node2.child;
        }
    }

    static final void drawHealthBar(int x, int y, int value, int max) {
        x -= 32;
        y--;
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(x - 2, y - 2, 67, 6);
        screenGraphics.setColor(5263464);
        screenGraphics.fillRect(x - 1, y - 1, 66, 5);
        if (value > 0) {
            screenGraphics.setColor(16741749);
            // The width is value * 10000 / max * 100 / 15600. A full bar, value == max, gives 64
            // pixels inside the 66-pixel background.
            screenGraphics.fillRect(x, y, ((value * 10000) / max) * 100 / 15600, 3);
        }
    }

    static final void drawLetterbox() {
        if (clockState >= 0) {
            clockState = 32;
            if (clockState > 32) {
                clockState = 32;
            }
            screenGraphics.setColor(0);
            // Draws 32-pixel black bars at the top and bottom of the 208-pixel screen, then frame
            // 15 of sprites[4] at the centre.
            screenGraphics.fillRect(0, 0, 208, clockState);
            screenGraphics.fillRect(0, 208 - clockState, 208, clockState);
            sprites[4].drawFrame(screenGraphics, 15, 104, 104, 0, 0, 0);
        }
    }

    /**
     * Shows the letterbox by setting clockState to 0. When dialogMode is 19, it also returns the
     * camera to actors[4] and hides the slot ring. cameraTarget is replaced unless storyProgress is 1 or
     * 125.
     */
    static final void enterMenu() {
        clockState = 0;
        if (dialogMode == 19) {
            setScene(0);
            focusSprite = null;
            setCameraAnchor(actors[4], 0, 0);
            autoFire = false;
            dirtyFlags |= 8;
        }
        if (storyProgress != 1 && storyProgress != 125) {
            if (hero != null) {
                cameraTarget = hero;
            } else {
                cameraTarget = actors[0];
            }
        }
        if (actors[4].animId == 3 || actors[4].animId == 5) {
            actors[4].animId = 0;
        }
    }

    /**
     * Hides the letterbox, marks everything dirty and sets actors[4] to state 2. If fire was held,
     * sound channel 0 is stopped and restarted with argument 1, and otherwise it is queued with
     * bannerY.
     */
    static final void leaveScene() {
        clockState = -1;
        dirtyFlags |= Integer.MAX_VALUE;
        cameraTarget = null;
        if (dialogMode == -1) {
            setScene(0);
        }
        actors[4].animId = 2;
        if (fireHeld) {
            requestSoundStop(0);
            queueSoundPlay(0, 1, 0, 100, 0);
            fireHeld = false;
            return;
        }
        queueSoundPlay(0, bannerY, 0, 100, 0);
    }

    static final void drawTransition(Graphics graphics) {
        // A negative transitionFrame means no transition. Each call draws one step and advances it, so
        // frames 0 to 15 run over 16 frames before transitionFrame returns to -1.
        if (transitionFrame >= 0) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.setClip(0, 16, 208, 160);
            graphics.setColor(16777215);
            if (transitionFrame == 0) {
                graphics.fillRect(0, 16, 208, 160);
            } else {
                // Step n uses the 4-short rectangle at index (n - 1) * 4, clamped to the last one.
                // For example, transitionFrame 3 reads clipRects[8..11].
                int min = Math.min((transitionFrame - 1) << 2, clipRects.length - 4);
                graphics.setClip(clipRects[min], clipRects[min + 1], clipRects[min + 2], clipRects[min + 3]);
                for (int i = 0; i < hitboxes.length; i += 4) {
                    graphics.drawLine(hitboxes[i] + 16, hitboxes[i + 1], hitboxes[i + 2] + 16, hitboxes[i + 3]);
                }
            }
            // The caller's clip is restored so the transition does not limit later drawing.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            transitionFrame++;
            if (transitionFrame == 16) {
                transitionFrame = -1;
            }
        }
    }

    GameCanvas() {
        // The off-screen buffer is 224 pixels wide, 16 more than the 208-pixel screen width used
        // elsewhere.
        backgroundImage = Image.createImage(224, 208);
        backGraphics = backgroundImage.getGraphics();
        keyStates = new byte[16];
        keyLatches = new byte[16];
        LoadingMenu.initialize();
        // gameState starts at 74. Any negative value ends the run loop.
        gameState = 74;
        redrawAll = true;
        playFrozen = false;
        canceled = false;
        random = new Random(System.currentTimeMillis());
    }

    public final void hideNotify() {
        redrawAll = true;
        clearKeyStates();
        pauseGame();
    }

    public final void showNotify() {
        redrawAll = true;
        active = true;
        resumeGame();
    }

    final void pauseGame() {
        suspended = true;
        redrawAll = true;
        try {
            // Failures from releasing either player are ignored, so the pause still clears the
            // keys.
            releasePlayer(0);
            releasePlayer(1);
        } catch (Exception event) {
        }
        clearKeyStates();
    }

    final void resumeGame() {
        if (suspended) {
            dirtyFlags2 = Integer.MAX_VALUE;
            suspended = false;
            setFullScreenMode(true);
        }
        // Restarting the frame timer keeps the run loop from counting the paused time toward its
        // 62 ms wait.
        frameStartMillis = System.currentTimeMillis();
        // Each group of game states restores its own cursor row, exit request or screen mode on
        // return.
        if (gameState == 18 || gameState == 20 || gameState == 35 || gameState == 36) {
            selectedRow = 0;
        } else if (gameState == 12 || gameState == 41 || gameState == 42 || gameState == 78) {
            selectedRow = 1;
            cursorIndex = 1;
        } else if (gameState == 73) {
            exitRequest = 1;
        } else if (gameState == 33 || gameState == 39 || gameState == 51 || gameState == 48 || gameState == 34) {
            try {
                updateScreenMode(true);
            } catch (Exception event) {
            }
        }
        try {
            // The sound to restart depends on the gameState range. gameState 78 skips it when
            // paused2 is set.
            if ((gameState >= 14 && gameState <= 20) || (gameState >= 23 && gameState <= 26) || (gameState >= 79 && gameState <= 82)) {
                queueSoundPlay(0, 0, 1, 100, 0);
            } else if (gameState == 73) {
                queueSoundPlay(0, 4, 0, 100, 0);
            } else if (gameState == 78 && !paused2) {
                queueSoundPlay(0, -1, 1, 100, 0);
            }
        } catch (Exception e) {
        }
        redrawAll = true;
        active = true;
        clearKeyStates();
        dirtyFlags |= Integer.MAX_VALUE;
    }

    final void requestExit() {
        gameState = -1;
    }

    public final void run() {
        try {
            setFullScreenMode(true);
            initSound(8);
            // requestExit ends this loop by making gameState negative.
            while (gameState >= 0) {
                frameStartMillis = System.currentTimeMillis();
                frameReady = false;
                if (suspended) {
                    // While paused the thread only yields, so no frames are requested.
                    Thread.yield();
                    continue;
                }
                repaint();
                // wait for the frame to be painted and at least 62 ms to pass
                while (System.currentTimeMillis() - frameStartMillis < 62L || !frameReady) {
                    Thread.yield();
                }
            }
            releaseSound();
        } catch (Exception event) {
        }
        // The MIDlet is destroyed whether the loop ended normally or through an exception.
        GloftCATZ.instance.destroyApp(true);
    }

    public final void paint(Graphics graphics) {
        try {
            // Exceptions from a frame are swallowed, but frameReady is then left false for that
            // frame.
            render(graphics);
        } catch (Exception event) {
        }
    }

    final void render(Graphics graphics) {
        clockMs = System.currentTimeMillis();
        frameDelta = clockMs - lastFrameTime;
        // The first frame, or a clock that went backwards, counts as one nominal 62 ms step.
        if (frameDelta < 0L || lastFrameTime == 0L) {
            frameDelta = 62L;
        }
        lastFrameTime = clockMs;
        elapsedTotal += frameDelta;
        frameTick++;
        screenGraphics = graphics;
        updateState();
        processPendingActions();
        // Keys are snapshotted after the update, so updateState reads the snapshot from the end of
        // the previous frame.
        updateKeyStates();
        // active is true only for the first frame after showNotify or resumeGame.
        active = false;
        frameReady = true;
    }

    protected final void keyPressed(int i) {
        int key = mapKey(i);
        // A key already counted as held ignores further presses, so auto-repeat does not restart
        // its count.
        if (keyLatches[key] > 0) {
            return;
        }
        // A release not yet consumed by updateKeyStates is dropped, so a quick re-press starts
        // again at 1.
        if (keyLatches[key] < 0) {
            keyLatches[key] = 0;
        }
        if (keyLatches[key] < 126) {
            keyLatches[key]++;
        }
    }

    protected final void keyRepeated(int i) {
    }

    protected final void keyReleased(int i) {
        int key = mapKey(i);
        if (keyLatches[key] > 0) {
            // Negating keeps the held count, so the next snapshot sees how long the key was down.
            // For example, 3 becomes -3.
            keyLatches[key] *= -1;
        }
    }

    // maps a key code to one of the 16 key slots
    final int mapKey(int i) {
        // Key codes 6, -6, 7 and -7 go to slots 15 and 14 before any game action lookup.
        if (i != -6 && i != 6) {
            if (i != -7 && i != 7) {
                if (i == -10) {
                    return 0;
                }
                try {
                    // isKeyHeld records whether the last code was one of the number keys 2, 4, 5, 6
                    // or 8 (codes 50 to 56).
                    switch (i) {
                        case 50:
                            isKeyHeld = true;
                            break;
                        case 52:
                            isKeyHeld = true;
                            break;
                        case 53:
                            isKeyHeld = true;
                            break;
                        case 54:
                            isKeyHeld = true;
                            break;
                        case 56:
                            isKeyHeld = true;
                            break;
                        default:
                            isKeyHeld = false;
                            break;
                    }
                    // MIDP game actions UP, DOWN, LEFT, RIGHT and FIRE, or their negations, map to
                    // slots 1, 2, 3, 4 and 5. If getGameAction throws, the exception is caught and
                    // the raw code is used.
                    switch (getGameAction(i)) {
                        case -8:
                        case 8:
                            return 5;
                        case -6:
                        case 6:
                            return 2;
                        case -5:
                        case 5:
                            return 4;
                        case -2:
                        case 2:
                            return 3;
                        case -1:
                        case 1:
                            return 1;
                        default:
                            break;
                    }
                } catch (Exception e) {
                }
                // Raw codes cover '#', '*' and the digits. Digits 2, 4, 5, 6 and 8 share the
                // direction and fire slots. Unknown codes fall into slot 0.
                switch (i) {
                    case -8:
                        return 13;
                    case 35:
                        return 12;
                    case 42:
                        return 11;
                    case 48:
                        return 6;
                    case 49:
                        return 7;
                    case 50:
                        isKeyHeld = true;
                        return 1;
                    case 51:
                        return 8;
                    case 52:
                        isKeyHeld = true;
                        return 3;
                    case 53:
                        isKeyHeld = true;
                        return 5;
                    case 54:
                        isKeyHeld = true;
                        return 4;
                    case 55:
                        return 9;
                    case 56:
                        isKeyHeld = true;
                        return 2;
                    case 57:
                        return 10;
                    default:
                        return 0;
                }
            }
            return 14;
        }
        return 15;
    }

    final void updateKeyStates() {
        for (int i = 0; i < 16; i++) {
            keyStates[i] = keyLatches[i];
            // A released key stays negative for exactly one snapshot, then is cleared to 0. A held
            // key counts up until 126.
            if (keyLatches[i] != 0) {
                if (keyLatches[i] < 0) {
                    keyLatches[i] = 0;
                } else if (keyLatches[i] < 126) {
                    keyLatches[i]++;
                    if (i >= 14) {
                        // Slots 14 and 15 release themselves after one frame. A press gives a
                        // snapshot of 1 and then -2, even while the key stays down.
                        keyLatches[i] *= -1;
                    }
                }
            }
        }
    }

    static final void clearKeyStates() {
        // Clears both arrays so that no press or release survives a pause or a resume.
        for (int i = 0; i < 16; i++) {
            keyStates[i] = 0;
            keyLatches[i] = 0;
        }
    }

    /*
     * Runs a story script and a small pool of effects for the game canvas, with all state held in
     * static fields shared by every method. handleEvent takes a trigger number, finds that trigger's
     * block of 14-byte entries in noteData, and runs the first entry that matches storyProgress. That
     * run applies step-specific changes to actors and flags, opens a dialog, starts an action and
     * records the trigger position. resumeScene replays setup for savedProgress by calling handleEvent and
     * setCameraTarget, and warpHero and nearestWarpPoint place actor 18 at waypoint positions. initEffects
     * must run before spawnEffect, updateEffects or drawEffects; a slot counts as used while its
     * activeSlots entry is nonzero. updateCamera moves actor 4 from the input and can hand control to
     * handleEvent.
     */
    ////////////////////////////////////////////////////////////////////
    // Description:
    //   MIDlet's game canvas.
    ////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////
    // Methods
    ////////////////////////////////////////////////////////////////////

    // Run the script entry that matches the current script step for a trigger
    final static void handleEvent(
        int trigger,
        int param
    )
    {
        // With no script loaded, every trigger is ignored.
        if ( noteData == null )
        {
            return;
        }

        // Triggers are 1-based, so trigger equal to the table length still reads its last offset.
        if ( trigger > frameCoords.length )
        {
            return;
        }

        // Once step 90 has set bit 2, trigger 2 at step 87 runs trigger 6's entries instead.
        if ( storyProgress == 87 && trigger == 2 && ( saveFlags[ 0 ] & 2 ) != 0 )
        {
            trigger = 6;
        }

        // Holding either key item at step 80 arms the check below, so it fires on a later call
        // once the script reaches step 81.
        if ( storyProgress == 80 && ( ammoA > 0 || ammoB > 0 ) )
        {
            itemTriggerArmed = true;
        }

        // Advances and saves the step in one move, 81 becomes 82 for both, then runs trigger 2's
        // entries at the new step and disarms.
        if ( itemTriggerArmed && storyProgress == 81 && ( ammoA > 0 || ammoB > 0 ) )
        {
            savedProgress = ++storyProgress;
            trigger = 2;
            itemTriggerArmed = false;
        }

        // Interacting with actor 0 at step 38 on trigger 6 is rerouted to trigger 34 and step 39.
        if ( trigger == 6 && storyProgress == 38 && bonusActor == actors[ 0 ] )
        {
            trigger = 34;
            storyProgress = 39;
        }

        // The step is moved before the entry search, so the lookup matches entries written for
        // step 39.
        if ( trigger == 34 && storyProgress == 38 )
        {
            storyProgress = 39;
        }

        int pos = frameCoords[ trigger - 1 ];
        // The count is a signed byte, so a block can list at most 127 entries.
        byte entryCount = noteData[ pos++ ];
        int entry = 0;

        // each entry is 14 bytes long
        while ( entry < entryCount )
        {
            int step;
            // Byte 0 names the step an entry belongs to, and 255 matches any step. At step 59
            // every entry matches, so the first one in the block always runs.
            if ( ( step = noteData[ pos + 0 ] & 0xff ) != storyProgress && step != 255 && storyProgress != 59 )
            {
                entry++;
                pos += 14;
                continue;
            }

            byte options;
            // Options bit 0 requests an advance of storyProgress, bit 2 a step save, and bits 4 and 5
            // hold the repeat mode.
            int advance = ( options = noteData[ pos + 1 ] ) & 1;

            int newMode;
            // The mode read here replaces coinBonus, except that a reading of 1 never replaces a
            // current mode of 2.
            if ( ( newMode = lookupLevelRange() ) != 1 || coinBonus != 2 )
            {
                coinBonus = newMode;
            }

            if ( ( options >> 2 & 1 ) != 0 )
            {
                loopFlag = true;
                // Byte 13 is kept with the pending save; the save itself happens once the entry's
                // text is dealt with.
                previousLevel = noteData[ pos + 13 ];
            }

            int repeatMode;
            if ( ( repeatMode = options >> 4 & 3 ) == 2 )
            {
                // Repeat mode 2 cancels any text repeat that is counting down.
                reminderTimer = 0;
            }

            // Low byte 2 and signed high byte 3 form the text id. Bytes 0x1E, 0x01 give 286, while
            // a high byte of 0xFF gives a negative id, which shows no text.
            int textId = noteData[ pos + 2 ] & 0xff | noteData[ pos + 3 ] << 8;
            byte textPosition = noteData[ pos + 4 ];
            byte styleByte;
            // The low 3 bits give the style and the rest minus one give the speaker. A style byte
            // of 17 yields style 1 and speaker 1, and a byte below 8 yields speaker -1, meaning no
            // portrait dialog.
            int style = ( styleByte = noteData[ pos + 5 ] ) & 7;
            int speaker = ( styleByte >> 3 ) - 1;
            // A negative byte means no portrait; otherwise the sprite of that actor's first sprite
            // slot is used.
            byte speakerActor = noteData[ pos + 6 ];
            int spare = 0;

            SpriteSheet portraitSprite = null;
            if ( speakerActor >= 0 )
            {
                portraitSprite = actors[ speakerActor ].parts[ 0 ].sprite;
            }

            // Step-specific side effects run before the text is shown, so a case can still change
            // textId, style, speaker, position or advance.
            switch ( storyProgress )
            {
                case 0:
                    fadeLevel = 0;
                    break;

                case 1:
                    enterMenu();
                    actors[ 0 ].active = false;
                    actors[ 0 ].behaviorFlags |= 1;
                    removeNode( actors[ 0 ].parts[ 0 ] );
                    actors[ 4 ].animId = 20;
                    actors[ 4 ].facing = -1;
                    setScene( -1 );
                    break;

                case 2:
                    // Caps stat 5 of actor 0 at 5000; lower values are left alone.
                    if ( actors[ 0 ].stats[ 5 ] > 5000 )
                    {
                        actors[ 0 ].stats[ 5 ] = 5000;
                    }
                    break;

                case 3:
                case 5:
                    // Steps 3 and 5 do nothing at all, no text and no action, unless the focused
                    // actor is of type 6.
                    if ( focusSprite.unitType != 6 )
                    {
                        return;
                    }
                    break;

                case 6:
                    flags[ 7 ] |= 2;
                    break;

                case 8:
                    if ( focusSprite.unitType != 7 )
                    {
                        return;
                    }
                    break;

                case 10:
                    flags[ 7 ] |= 1;
                    break;

                case 11:
                    queueMessage( 286, 1 );
                    break;

                case 13:
                case 103:
                    // Passing -1 picks whichever of warp points 173 to 175 lies closest to actor
                    // 4.
                    warpHero( -1 );
                    break;

                case 14:
                    // Only entries that do not advance the step make actor 0 the follow target.
                    if ( advance == 0 )
                    {
                        cameraTarget = actors[ 0 ];
                        actors[ 4 ].animId = 0;
                    }
                    break;

                case 15:
                    if ( actors[ 0 ].stats[ 5 ] > 8000 )
                    {
                        actors[ 0 ].stats[ 5 ] = 8000;
                    }
                    leaveScene();
                    break;

                case 16:
                    lastTask = 0;
                    break;

                case 17:
                    {
                        actors[ 0 ].kind = 41;
                        actors[ 2 ].setPartAnim( 2, 7 );
                        break;
                    }

                case 18:
                    {
                        actors[ 0 ].savedIndex = 2;
                        actors[ 0 ].setPartAnim( 1, -1 );
                        actors[ 2 ].setPartAnim( 2, -1 );
                        break;
                    }

                case 19:
                    actors[ 0 ].actionState = -1;
                    actors[ 0 ].savedIndex = -1;
                    break;

                case 21:
                    actors[ 0 ].savedIndex = 8;
                    break;

                case 22:
                    busy = true;
                    actors[ 4 ].posX = actors[ 0 ].posX;
                    actors[ 4 ].posY = actors[ 0 ].posY;
                    break;

                case 23:
                    lastTask = 1;
                    break;

                case 90:
                    // Falls through, so step 90 also reactivates actor 0.
                    saveFlags[ 0 ] |= 2;
                    // falls through
                case 25:
                    actors[ 0 ].active = true;
                    break;

                case 27:
                    actors[ 0 ].behaviorFlags |= 1;
                    actors[ 0 ].alignToHead();
                    removeNode( actors[ 0 ].parts[ 0 ] );
                    queueMessage( 175, 1 );
                    break;

                case 28:
                    queueMessage( 176, 1 );
                    beginMessageDisplay();
                    break;

                case 29:
                    {
                        actors[ 4 ].posX = actors[ 24 ].posX;
                        actors[ 4 ].posY = actors[ 24 ].posY;

                        // resumeScene passes 1, which skips the transition and the effect
                        // animation; any other value starts both.
                        if ( param != 1 )
                        {
                            fadeStep = 1608;
                            tickCount = 16;
                        }

                        actors[ 33 ].posX = actors[ 24 ].posX;
                        actors[ 33 ].posY = actors[ 24 ].posY;
                        actors[ 33 ].setPartAnim( 0, 1 );

                        if ( param != 1 )
                        {
                            buttonLeft.setSequence( 0 );
                        }
                        break;
                    }

                case 31:
                    {
                        actors[ 33 ].setPartAnim( 0, -1 );
                        dirtyFlags |= 8;
                        saveFlags[ 0 ] |= 1;
                        break;
                    }

                case 39:
                    leaveScene();
                    break;

                case 41:
                    actors[ 0 ].savedIndex = 10;
                    break;

                case 42:
                    if ( trigger == 35 )
                    {
                        leaveScene();
                    }
                    break;

                case 43:
                    menuCursor = 0;
                    cursorDy = 0;
                    break;

                case 46:
                    menuCursor = -1;
                    cursorDy = -1;
                    break;

                case 47:
                    actors[ 0 ].savedIndex = 10;
                    break;

                case 49:
                    {
                        actors[ 5 ].setPartAnim( 1, 2 );
                        actors[ 5 ].setPartAnim( 4, 3 );
                        break;
                    }

                case 50:
                case 107:
                    if ( actors[ 0 ].stats[ 5 ] > 2000 )
                    {
                        actors[ 0 ].stats[ 5 ] = 2000;
                    }
                    actors[ 0 ].savedIndex = 14;
                    break;

                case 52:
                    actors[ 0 ].savedIndex = 0;
                    break;

                case 53:
                    // Step 53 advances itself and clears advance, so the text branches below
                    // neither advance again nor set dirty.
                    actors[ 0 ].actionState = -1;
                    leaveScene();
                    storyProgress++;
                    advance = 0;
                    break;

                case 54:
                    actors[ 0 ].actionState = -1;
                    actors[ 0 ].savedIndex = 14;
                    break;

                case 57:
                    actors[ 0 ].savedIndex = 4;
                    break;

                case 58:
                    // Raises stat 5 to 6000 when below; otherwise adds 2000 through adjustStat.
                    if ( actors[ 0 ].stats[ 5 ] < 6000 )
                    {
                        actors[ 0 ].stats[ 5 ] = 6000;
                        break;
                    }
                    actors[ 0 ].adjustStat( 5, 2000 );
                    break;

                case 59:
                    // Because step 59 matches every entry, only trigger 63 resets actor 0's
                    // behavior here.
                    if ( trigger == 63 )
                    {
                        actors[ 0 ].savedIndex = 0;
                    }
                    break;

                case 64:
                    queueMessage( 200, 2 );
                    break;

                case 67:
                    // Moves to step 68 directly and clears advance, as step 53 does.
                    advance = 0;
                    storyProgress++;
                    actors[ 0 ].savedIndex = 9;
                    break;

                case 72:
                    SpriteSheet.setNumberArg( levelTable[ 0 ][ 0 ], 0 );
                    SpriteSheet.setNumberArg( levelTable[ 0 ][ 1 ], 1 );
                    idleTick = 0;
                    break;

                case 73:
                    // Until puzzle 0 reaches state 4, the entry's text is replaced by text 227
                    // with no speaker at position 64, and the step rewinds to 72 so the puzzle
                    // starts again. In state 4 the step moves on instead.
                    if ( cellLevels[ 0 ] != 4 )
                    {
                        textId = 227;
                        style = 1;
                        speaker = -1;
                        textPosition = 64;
                        storyProgress = 72;
                    }
                    else
                    {
                        storyProgress++;
                        actors[ 0 ].savedIndex = 5;
                    }

                    // Stats 7 and 6 of actor 0 are both capped at 2000 whichever branch ran.
                    if ( actors[ 0 ].stats[ 7 ] > 2000 )
                    {
                        actors[ 0 ].stats[ 7 ] = 2000;
                    }

                    if ( actors[ 0 ].stats[ 6 ] > 2000 )
                    {
                        actors[ 0 ].stats[ 6 ] = 2000;
                    }
                    break;

                case 74:
                    busy = true;
                    // Places actor 4 on effect slot 0's stored position.
                    actors[ 4 ].posX = actorX[ 0 ];
                    actors[ 4 ].posY = actorY[ 0 ];
                    break;

                case 76:
                    leaveScene();
                    actors[ 0 ].savedIndex = 0;
                    break;

                case 79:
                    actors[ 0 ].savedIndex = 4;
                    break;

                case 80:
                    menuCursor = 2;
                    cursorDy = 2;
                    break;

                case 82:
                    actors[ 0 ].stats[ 7 ] = 5500;
                    break;

                case 86:
                    menuCursor = -1;
                    cursorDy = -1;
                    break;

                case 87:
                    actors[ 0 ].savedIndex = 0;
                    break;

                case 88:
                    actors[ 0 ].savedIndex = 0;
                    break;

                case 89:
                    actors[ 0 ].savedIndex = 9;
                    break;

                case 94:
                    queueMessage( 223, 1 );
                    break;

                case 96:
                    {
                        // Clearing bit 1 reverses the flag set on actor 0 by steps 1 and 27, and
                        // its first part is set to loop with bit 0x80 set.
                        actors[ 42 ].behaviorFlags &= ~1;
                        actors[ 42 ].setPartAnim( 0, 8 );
                        actors[ 42 ].parts[ 0 ].loops = true;
                        actors[ 42 ].parts[ 0 ].flags |= 0x80;
                        actors[ 0 ].animId = 80;
                        actors[ 0 ].active = false;
                        busy = true;
                        actors[ 4 ].posX = actors[ 42 ].posX;
                        actors[ 4 ].posY = actors[ 42 ].posY;
                        break;
                    }

                case 98:
                    actors[ 0 ].savedIndex = 0;
                    break;

                case 99:
                    // Trigger 6 finishes the event and trigger 19 animates actor 46; any other
                    // trigger only shows the entry's text.
                    if ( trigger == 6 )
                    {
                        leaveScene();
                    }

                    if ( trigger == 19 )
                    {
                        actors[ 46 ].setPartAnim( 0, 1 );
                    }
                    break;

                case 104:
                    leaveScene();
                    break;

                case 109:
                    queueMessage( 230, 1 );
                    break;

                case 110:
                    actors[ 0 ].actionState = -1;
                    actors[ 0 ].savedIndex = 0;
                    break;

                case 111:
                    // With fewer than 6 collected, the entry's text is swapped for text 329.
                    if ( subGameState < 6 )
                    {
                        textId = 329;
                    }
                    break;

                case 113:
                    actors[ 0 ].stats[ 5 ] = 10000;
                    break;

                case 114:
                    queueMessage( 269, 1 );
                    break;

                case 119:
                    SpriteSheet.setNumberArg( levelTable[ 1 ][ 0 ], 0 );
                    SpriteSheet.setNumberArg( levelTable[ 1 ][ 1 ], 1 );
                    idleTick = 2;
                    break;

                case 120:
                    // Mirrors step 73 for puzzle 1, rewinding to 119. advance is also cleared, so
                    // a failed attempt never moves the step forward.
                    if ( cellLevels[ 1 ] != 4 )
                    {
                        textId = 227;
                        style = 1;
                        speaker = -1;
                        textPosition = 64;
                        advance = 0;
                        storyProgress = 119;
                    }
                    break;

                case 122:
                    fadeLevel = 8;
                    break;

                case 124:
                    fadeLevel = 4;
                    break;

                case 125:
                    actors[ 0 ].active = false;
                    actors[ 0 ].animId = 83;
                    actors[ 1 ].active = false;
                    actors[ 1 ].behaviorFlags |= 1;
                    removeNode( actors[ 1 ].parts[ 0 ] );
                    actors[ 4 ].animId = 20;
                    actors[ 4 ].facing = -1;
                    setScene( -1 );
                    enterMenu();
                    break;

                case 126:
                    leaveScene();
                    break;

                default:
                    break;
            }

            // show the entry's text, with a portrait when a speaker is given
            if ( speaker >= 0 && textId >= 0 )
            {
                badgeTimer = speaker;

                if ( advance == 1 )
                {
                    dirty = true;
                }

                // The dialog name id is 287 plus speaker minus 1, so speaker 1 uses 287 and
                // speaker 3 uses 289.
                showDialog( 287 + ( speaker - 1 ), textId, style, portraitSprite, 0 );
                dialogLocked = true;
            }
            else if ( textId >= 0 )
            {
                badgeTimer = speaker;

                if ( advance == 1 )
                {
                    dirty = true;
                }

                // Text without a speaker is shown at textPosition. Repeat mode 1 also stores the
                // text for repeating and starts reminderTimer at 320.
                showMessage( 0, textId, -1, 0, textPosition, style, portraitSprite, 0 );

                if ( repeatMode == 1 )
                {
                    reminderText = textId;
                    reminderTimer = 320;
                    reminderStyle = style;
                }

                dialogLocked = true;
            }
            else
            {
                // With no text to close, the advance and any pending step save happen immediately.
                // When text is shown they are left to dirty and loopFlag.
                if ( advance == 1 )
                {
                    storyProgress++;
                }

                if ( loopFlag )
                {
                    savedProgress = storyProgress;
                    loopFlag = false;
                }
            }

            byte actionByte;
            // Byte 7 holds the action type in its low 3 bits and a flag in bit 7; byte 8 names the
            // target actor.
            int actionType = ( actionByte = noteData[ pos + 7 ] ) & 7;
            byte actionTarget = noteData[ pos + 8 ];

            Unit actionActor = null;
            // Type 6 reads byte 8 as an argument, not as an actor, so no actor is looked up for
            // it.
            if ( actionTarget >= 0 && actionType != 6 )
            {
                actionActor = actors[ actionTarget ];
            }

            int actionFlag = actionByte >> 7 & 1;

            int actionArg;
            // Byte 9 of 255 passes the caller's param through. Other nonzero values are effect
            // types, replaced by the first slot holding that type, or kept unchanged when no slot
            // does.
            if ( ( actionArg = noteData[ pos + 9 ] & 0xff ) == 255 )
            {
                actionArg = param;
            }
            else if ( actionArg > 0 )
            {
                // map the effect type to its slot
                for ( int slot = 0; slot < 25; slot++ )
                {
                    if ( activeSlots[ slot ] == actionArg )
                    {
                        actionArg = slot;
                        break;
                    }
                }
            }

            int actionArg2;
            // Byte 10 gets the same 255 substitution but no slot mapping.
            if ( ( actionArg2 = noteData[ pos + 10 ] & 0xff ) == 255 )
            {
                actionArg2 = param;
            }

            if ( actionType != 0 )
            {
                // Type 0 starts nothing; type 5 runs clearCameraTarget instead of setCameraTarget.
                if ( actionType == 5 )
                {
                    clearCameraTarget();
                }
                else
                {
                    if ( actionType == 6 )
                    {
                        // At step 84 with target 1, the argument is 1 when key item A is held, 2
                        // for key item B only, and the byte 9 result when neither is held.
                        if ( storyProgress == 84 && actionTarget == 1 )
                        {
                            if ( ammoA > 0 )
                            {
                                actionArg = 1;
                            }
                            else if ( ammoB > 0 )
                            {
                                actionArg = 2;
                            }
                        }
                        else
                        {
                            actionArg = actionTarget;
                        }
                    }

                    setCameraTarget( actionType, actionActor, actionArg, actionArg2, actionFlag );

                    // While a dialog is set to advance on close, the elapsed tick count restarts
                    // and its old value is kept in bonusCount.
                    if ( dirty )
                    {
                        bonusCount = cameraFocusX;
                        cameraFocusX = 0;
                    }
                }
            }

            // Bytes 11 and 12 are scaled by 16, so a byte of 5 gives 80, and the position is tied
            // to the current map.
            camX2 = noteData[ pos + 11 ] * 16;
            bonusCount2 = noteData[ pos + 12 ] * 16;
            triggerMap = currentRoom;
            // Only the first matching entry in a block is ever run.
            return;
        }
    }

    // Restore the scene state for the saved script step
    final static void resumeScene()
    {
        // Default trigger x, replaced only for saves at step 48.
        camX2 = 80;

        // Saves made before step 90 cannot carry the bit that step 90 sets.
        if ( savedProgress < 90 )
        {
            saveFlags[ 0 ] &= ~2;
        }

        // Only map 0 has restore work; other maps keep the default trigger position.
        switch ( currentRoom )
        {
            case 0:
                switch ( savedProgress )
                {
                    case 29:
                        // Replays trigger 10 with param 1. If storyProgress is 29, its case then
                        // repositions actors without restarting the transition or effect
                        // animation.
                        handleEvent( 10, 1 );
                        break;

                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                        // Every save from 32 to 39 restarts the same type-2 action on actor 5.
                        setCameraTarget( 2, actors[ 5 ], 0, 0, 0 );
                        break;

                    case 44:
                        setCameraTarget( 7, null, 202, 0, 0 );
                        break;

                    case 48:
                        camX2 = 480;
                        break;

                    case 54:
                        {
                            actors[ 31 ].setPartAnim( 0, 1 );
                            setCameraTarget( 2, actors[ 31 ], 0, 0, 0 );
                            break;
                        }

                    case 55:
                        actors[ 0 ].actionState = -1;
                        actors[ 0 ].savedIndex = 14;
                        break;

                    case 61:
                        showMessage( 0, 198, -1, 1, -1, 1, null, -1 );
                        setCameraTarget( 7, null, 206, 0, 0 );
                        break;

                    case 66:
                        // If item slot 1 is empty, the script jumps to step 68 with a sound and
                        // behavior 9 on actor 0.
                        if ( extraFlags[ 1 ] == 0 )
                        {
                            storyProgress = 68;
                            queueSoundPlay( 1, -1, 1, 100, 1 );
                            actors[ 0 ].savedIndex = 9;
                        }
                        break;

                    case 75:
                        actors[ 0 ].actionState = -1;
                        actors[ 0 ].savedIndex = 5;
                        break;

                    case 81:
                        setCameraTarget( 7, null, 202, 0, 0 );
                        break;

                    default:
                        break;
                }

                // Saves at or before step 88 reset actor 13's animation.
                if ( savedProgress <= 88 )
                {
                    actors[ 13 ].setPartAnim( 0, 0 );
                }
                break;

            default:
                break;
        }
    }

    // Move the hero to a warp point (-1: the point nearest to the camera)
    final static void warpHero(
        int point
    )
    {
        // Clears the shared move counter and actor 0's path target, with -1 for both coordinates,
        // before the move.
        Unit.moveCounter = 0;
        actors[ 0 ].nextGridX = -1;
        actors[ 0 ].nextGridY = -1;
        actors[ 0 ].animId = 59;
        actors[ 0 ].active = false;

        if ( point == -1 )
        {
            point = nearestWarpPoint( 4 );
        }

        // The waypoint table holds an x and y pair per point starting at point 100; the
        // subtraction binds before the shift. Point 173 reads indices 146 and 147, and both values
        // are shifted into 8-bit fraction units, with 4096 added to y.
        actors[ 18 ].posX = Unit.gridOffsets[ ( point - 100 << 1 ) + 0 ] << 8;
        actors[ 18 ].posY = ( Unit.gridOffsets[ ( point - 100 << 1 ) + 1 ] << 8 ) + 4096;

        // At step 13 the scene refresh is deferred by setting paused instead of running now.
        if ( storyProgress == 13 )
        {
            paused = true;
            return;
        }

        enterMenu();
    }

    // Find the warp point 173..175 closest to the given actor
    final static int nearestWarpPoint(
        int actorIndex
    )
    {
        Unit actor;
        // Actor coordinates shifted right by 12 and waypoints shifted right by 4 end up in the
        // same units. An actor x of 0x5000 and a waypoint x of 0x50 both give 5.
        int tileX = ( actor = actors[ actorIndex ] ).posX >> 12;
        int tileY = actor.posY >> 12;
        int bestDistance = -1;
        int bestPoint = 0;

        for ( int point = 173; point <= 175; point++ )
        {
            int dx = tileX - ( Unit.gridOffsets[ ( point - 100 << 1 ) + 0 ] >> 4 );
            int dy = tileY - ( Unit.gridOffsets[ ( point - 100 << 1 ) + 1 ] >> 4 );
            int absX = dx < 0 ? -dx : dx;
            int absY = dy < 0 ? -dy : dy;

            // Uses Manhattan distance, and -1 marks that no point has been scored yet. Ties keep
            // the lower point, and 0 is returned only if the loop never runs.
            if ( bestDistance < 0 || absX + absY < bestDistance )
            {
                bestDistance = absX + absY;
                bestPoint = point;
            }
        }

        return bestPoint;
    }

    // Allocate the effect slots
    final static void initEffects()
    {
        // Reallocates every slot, so any effects in the old arrays are dropped.
        spriteList = new Actor[ 25 ];
        activeSlots = new int[ 25 ];
        actorX = new int[ 25 ];
        actorY = new int[ 25 ];
        actorState = new int[ 25 ];
        actorAnim = new int[ 25 ];
        actorIndex = new int[ 25 ];
        actorStep = new int[ 25 ];

        for ( int slot = 0; slot < 25; slot++ )
        {
            // Each slot owns one reusable Actor, and sequence -1 marks it idle until
            // spawnEffect configures it.
            spriteList[ slot ] = new Actor( null, 0, 0, null );
            spriteList[ slot ].sequence = -1;
            activeSlots[ slot ] = 0;
            actorX[ slot ] = 0;
            actorY[ slot ] = 0;
            actorState[ slot ] = 0;
            actorAnim[ slot ] = 0;
            actorIndex[ slot ] = 0;
            actorStep[ slot ] = 0;
        }
    }

    // Start an effect in a free slot; returns the slot or -1
    final static int spawnEffect(
        int spriteIndex,
        int animation,
        int type,
        int x,
        int y,
        int velX,
        int velY,
        int flags,
        int layer
    )
    {
        int slot;
        // Scans for the first free slot; a type of 0 passed in would leave the claimed slot
        // counted as free.
        for ( slot = 0; slot < 25 && activeSlots[ slot ] != 0; slot++ ) {}

        if ( slot == 25 )
        {
            return -1;
        }

        Actor effect = spriteList[ slot ];

        // With -1 the slot keeps whatever sprite it last used.
        if ( spriteIndex != -1 )
        {
            effect.sprite = sprites[ spriteIndex ];
        }

        // Animation state is cleared before setSequence so nothing carries over from the slot's
        // previous effect.
        effect.flags = flags;
        effect.scratchY = 0;
        effect.sequence = 0;
        effect.frameIndex = 0;
        effect.subFrame = 0;
        effect.offsetX = 0;
        effect.offsetY = 0;
        effect.paletteIndex = 0;
        effect.setSequence( animation );

        if ( type == 1 )
        {
            // Type 1 effects start on a random frame so several of them do not animate in step.
            effect.frameIndex = randomRange( 0, 4 );
        }

        // effects sorted with the scene sprites
        if ( ( effect.flags & 0x20 ) != 0 )
        {
            switch ( type )
            {
                case 1:
                    effect.scratchY = 1;
                    break;

                case 2:
                case 3:
                    effect.scratchY = 5;
                    break;

                case 4:
                    effect.scratchY = 6;
                    break;

                case 6:
                    effect.scratchY = 7;
                    break;

                case 7:
                    effect.scratchY = 7;
                    break;

                case 15:
                    // Type 15 starts with looping off and then takes depth -1 like types 8, 12 and 14.
                    effect.loops = false;
                    // falls through
                case 8:
                case 12:
                case 14:
                    effect.scratchY = -1;
                    break;

                case 9:
                    effect.scratchY = 1;
                    break;

                case 10:
                    effect.scratchY = 0;
                    break;

                case 11:
                case 16:
                    effect.scratchY = 13;
                    break;

                default:
                    break;
            }

            pushFront( effect );
        }

        activeSlots[ slot ] = type;
        actorX[ slot ] = x;
        actorY[ slot ] = y;
        // Velocities are given in whole units and stored with 8 fraction bits, so velX 2 adds 512
        // per update; x and y are stored as passed.
        actorState[ slot ] = velX << 8;
        actorAnim[ slot ] = velY << 8;
        actorIndex[ slot ] = 0;
        actorStep[ slot ] = layer;

        if ( type == 1 && animation == -1 )
        {
            // A type 1 effect with no animation is marked by timer -1 and sequence -1.
            actorIndex[ slot ] = -1;
            effect.sequence = -1;
        }

        return slot;
    }

    // Advance the effects of one layer
    final static void updateEffects(
        int layer
    )
    {
        for ( int slot = 0; slot < 25; slot++ )
        {
            int type;
            // Only used slots whose layer low byte matches are advanced.
            if ( ( type = activeSlots[ slot ] ) != 0 && layer == ( actorStep[ slot ] & 0xff ) )
            {
                switch ( type )
                {
                    case 4:
                        // Type 4 plays a sound on its first update, then waits for the opening
                        // animation to finish and switches to animation 1 at stage 2. It stays at
                        // stage 2 until the timer holds 30, plays animation 2 at stage 4, and
                        // frees itself with a second sound once that finishes.
                        if ( actorIndex[ slot ] == 0 )
                        {
                            queueSoundPlay( 1, 12, 1, 100, 0 );
                            actorIndex[ slot ] = 1;
                            break;
                        }

                        if ( actorIndex[ slot ] == 1 )
                        {
                            if ( spriteList[ slot ].isAtEnd() )
                            {
                                spriteList[ slot ].setSequence( 1 );
                                actorIndex[ slot ] = 2;
                            }
                            break;
                        }

                        if ( actorIndex[ slot ] == 30 )
                        {
                            spriteList[ slot ].setSequence( 2 );
                            actorIndex[ slot ] = 4;
                            break;
                        }

                        if ( actorIndex[ slot ] == 4 && spriteList[ slot ].isAtEnd() )
                        {
                            queueSoundPlay( 1, 12, 1, 100, 0 );
                            spriteList[ slot ].sequence = -1;
                            activeSlots[ slot ] = 0;
                        }
                        break;

                    case 5:
                        // Type 5 switches to animation 1 when its first animation finishes and is
                        // freed once its timer holds 30.
                        if ( actorIndex[ slot ] == 0 )
                        {
                            if ( spriteList[ slot ].isAtEnd() )
                            {
                                spriteList[ slot ].setSequence( 1 );
                                actorIndex[ slot ] = 2;
                            }
                            break;
                        }

                        if ( actorIndex[ slot ] == 30 )
                        {
                            activeSlots[ slot ] = 0;
                        }
                        break;

                    case 7:
                        // Counts updates; on the 40th it fires trigger 16 into the script and
                        // frees the slot.
                        actorIndex[ slot ]++;

                        if ( actorIndex[ slot ] >= 40 )
                        {
                            handleEvent( 16, 0 );
                            activeSlots[ slot ] = 0;
                        }
                        break;

                    case 16:
                        {
                            // A type 16 effect lives only while the first type-1 effect shows
                            // animation 67. It is freed when that effect shows another animation,
                            // and kept when no type-1 effect exists.
                            int other = 0;
                            while ( true )
                            {
                                if ( other >= 25 )
                                {
                                    break;
                                }

                                if ( activeSlots[ other ] == 1 )
                                {
                                    if ( spriteList[ other ].sequence != 67 )
                                    {
                                        activeSlots[ slot ] = 0;
                                    }
                                    break;
                                }

                                other++;
                            }
                            break;
                        }

                    default:
                        break;
                }

                // Effects still alive after the type logic move by their velocity; sorted ones are
                // then re-sorted by their new y.
                if ( activeSlots[ slot ] != 0 )
                {
                    int oldX = actorX[ slot ];
                    int oldY = actorY[ slot ];
                    int newX = oldX + actorState[ slot ];
                    int newY = oldY + actorAnim[ slot ];
                    actorX[ slot ] = newX;
                    actorY[ slot ] = newY;

                    Actor effect;
                    if ( ( ( effect = spriteList[ slot ] ).flags & 0x20 ) != 0 )
                    {
                        resortNode( actorY[ slot ], effect );
                    }
                }
                else
                {
                    // A freed sorted effect must leave the scene list or it would stay in it after
                    // its slot is reused.
                    Actor effect;
                    if ( ( ( effect = spriteList[ slot ] ).flags & 0x20 ) != 0 )
                    {
                        removeNode( effect );
                    }
                }
            }
        }
    }

    // Draw the effects of one layer that are not sorted with the scene
    final static void drawEffects(
        int layer,
        int originX,
        int originY,
        int cameraX,
        int cameraY
    )
    {
        for ( int slot = 0; slot < 25; slot++ )
        {
            if ( activeSlots[ slot ] != 0 && layer == ( actorStep[ slot ] & 0xff ) )
            {
                Actor effect;
                ( effect = spriteList[ slot ] ).fixedX = actorX[ slot ] - ( cameraX << 8 ) + ( originX << 8 );
                effect.fixedY = actorY[ slot ] - ( cameraY << 8 ) + ( originY << 8 );

                // Sorted effects are drawn with the scene, so only unsorted ones are drawn here;
                // each is drawn before its animation advances.
                if ( ( effect.flags & 0x20 ) == 0 )
                {
                    effect.paint( screenGraphics );
                    effect.advance();
                }
            }
        }
    }

    // Move the camera from the input; returns false when an event took over
    final static boolean updateCamera(
        boolean force
    )
    {
        int scroll;
        // -1 means no scroll input; otherwise the same value is passed to tryMoveDir as both
        // direction and speed.
        if ( ( scroll = firstItemIndex() ) != -1 )
        {
            boolean moved = actors[ 4 ].tryMoveDir( scroll, scroll, force );
            actors[ 4 ].extraA = 0;

            // From step 36 on, pressing key 2 in area type 0 or 7 when the move fails and a hint
            // sprite exists switches to input mode 1 and fires trigger 28. false tells the caller
            // that the script has taken over.
            if ( storyProgress >= 36 && keyStates[ 2 ] > 0 && ( dirX == 0 || dirX == 7 ) && !moved && cursorActor != null )
            {
                setScene( 1 );
                handleEvent( 28, 0 );
                return false;
            }
        }

        // At step 16, if actor 4 touches part 0 of actor 0 and no trigger lies under actor 4,
        // actor 0 gets action 65.
        if ( storyProgress == 16 && isTouching( actors[ 0 ], 0 ) && getCellValue( actors[ 4 ].posX, actors[ 4 ].posY ) == -1 )
        {
            actors[ 0 ].animId = 65;
        }

        int direction = -1;
        int speed = -1;

        // Only one of keys 7 to 10 counts per call, checked in that order. Keys 7 and 8 give
        // directions 2 and 3 at speed 0, and keys 9 and 10 give the same directions at speed 1.
        if ( keyStates[ 7 ] > 0 )
        {
            direction = 2;
            speed = 0;
        }
        else if ( keyStates[ 8 ] > 0 )
        {
            direction = 3;
            speed = 0;
        }
        else if ( keyStates[ 9 ] > 0 )
        {
            direction = 2;
            speed = 1;
        }
        else if ( keyStates[ 10 ] > 0 )
        {
            direction = 3;
            speed = 1;
        }

        if ( direction != -1 && speed != -1 )
        {
            actors[ 4 ].tryMoveDir( direction, speed, force );
        }

        // Read after both possible moves, so it reflects the whole call.
        alarmFlag = actors[ 4 ].isMoving();
        return true;
    }

    /*
     * Decides each update which object the player figure (actors[4]) can use, shows that choice, and
     * carries it out when the action key is pressed. updateInteraction tries fixed actors and map
     * zones in priority order through isTouching and isInZone, then falls back to the 25 map slots
     * through findNearestSlot. It leaves the result in lastTask, highlightedActor and actors[4].extraB, and a chosen
     * action may build the radial menu in sizeTable or hand the camera to an actor through releaseObject.
     * Static state is shared throughout, so updateInteraction expects actors, spriteList, the slot
     * arrays, keyStates and sinTable to be filled before it runs. The drawing helpers share one
     * Actor, buttonLeft, and one Graphics, screenGraphics.
     */
    // This file holds one section of a long canvas-based game class. The section covers interaction
    // selection for the player cursor, the radial action menu, and some sprite and frame drawing helpers.
    // Members used here that are declared elsewhere in the class:
    //   static final boolean updateCamera(boolean force)
    //   static final void initPlayerActor()
    //   static final void resetSession()
    //   static final void handleEvent(int trigger, int param)
    //   static final void showBubble(int a, int b, int c)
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
    static final void updateInteraction() {
        // The early returns below leave lastTask, highlightedActor and extraB as they were in the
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
        if (actors[highlightedActor] != null) {
            actors[highlightedActor].setPartAnim(2, -1);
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
            highlightedActor = 22;
            if (actors[22].parts[1].sequence == 3) {
                lastTask = 49;
            } else {
                lastTask = 50;
            }
            choice = 10;
        } else if (storyProgress >= 3 && isTouching(actors[6], 0) && actors[6].parts[0].sequence != 5 && actors[6].parts[0].sequence != 6) {
            actors[6].setPartAnim(2, 3);
            highlightedActor = 6;
            lastTask = 38;
            choice = 0;
        } else if (storyProgress >= 8 && isTouching(actors[7], 0) && actors[7].parts[0].sequence != 5 && actors[7].parts[0].sequence != 6) {
            actors[7].setPartAnim(2, 3);
            highlightedActor = 7;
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
            highlightedActor = 47;
            choice = 27;
        } else if (isTouching(actors[8], 0)) {
            actors[8].setPartAnim(2, 2);
            highlightedActor = 8;
            lastTask = 47;
            choice = 12;
        } else if (isTouching(actors[10], 1) && actors[10].parts[1].sequence != 1) {
            lastTask = 52;
            choice = 21;
        } else if (isTouching(actors[19], 0)) {
            actors[19].setPartAnim(2, 1);
            highlightedActor = 19;
            lastTask = 47;
            choice = 15;
        } else if (storyProgress > 25 && isInZone(212)) {
            if (actors[9].parts[0].sequence == 0) {
                actors[9].setPartAnim(2, 1);
                highlightedActor = 9;
                lastTask = 48;
                choice = 14;
            }
        } else if (isTouching(actors[24], 0)) {
            lastTask = 61;
            if (boxDelay < 0 && !busy) {
                choice = 17;
            }
        } else if (isTouching(actors[33], 0)) {
            lastTask = 62;
            choice = 19;
        } else if (storyProgress >= 88 && isTouching(actors[13], 0) && storyProgress != 89 && actors[0].actionState != 64 && actors[0].actionState != 68 && actors[0].actionState != 69
                && actors[0].actionState != 70) {
            actors[13].setPartAnim(2, 4);
            highlightedActor = 13;
            if (actors[13].parts[0].sequence == 0) {
                lastTask = 59;
                choice = 16;
            } else if (storyProgress > 87) {
                lastTask = 60;
                choice = 16;
            }
        } else if (currentRoom == 2 && isInZone(207)) {
            lastTask = 35;
            choice = 24;
        } else if (currentRoom == 0 && storyProgress >= 33 && (storyProgress < 49 || storyProgress > 51) && isInZone(208)) {
            if (actors[5].parts[1].sequence == 2) {
                lastTask = 60;
                choice = 32;
            }
        } else if (currentRoom == 0 && storyProgress >= 33 && isInZone(209)) {
            if (actors[5].parts[1].sequence == 0) {
                lastTask = 59;
                choice = 31;
            } else {
                lastTask = 34;
                choice = 33;
            }
        } else if (currentRoom == 0 && storyProgress >= 44 && isInZone(202)) {
            choice = 20;
            lastTask = 65;
        } else if (currentRoom == 0 && storyProgress >= 61 && isInZone(206)) {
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
                playFrozen = true;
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
                showBubble(5, -1, -1);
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
        heldObject = actors[index];
        markOccupied(heldObject.parts[0], heldObject.posX, heldObject.posY, -1);
        if (index != 6 && index != 7 && index != 49) {
            if (index == 0) {
                // Positions use 12 fractional bits here, so shifting right by 12 gives the cell,
                // for example x 20480 gives cell 5.
                setCellState(heldObject.posX >> 12, heldObject.posY >> 12, -1);
            }
            actors[4].setPartAnim(0, 0);
        } else {
            heldObject.animId = 12;
            actors[4].setPartAnim(0, -1);
        }
        actors[4].posX = heldObject.posX;
        actors[4].posY = heldObject.posY;
        heldObject.setPartFrame(-1, 13);
        // Ends in scene 21, so callers that want another scene must set it afterwards, as
        // startLevel does.
        setScene(21);
    }

    static final void startLevel() {
        gaugeStep = 4;
        gaugePercent = 0;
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
     * Draws with the shared buttonLeft, so each call overwrites its sprite, animation, frame and
     * position. Coordinates are screen pixels, shifted into 8-bit fixed point before drawing.
     */
    static final void drawSprite(SpriteSheet sprite, int animation, int frame, int x, int y) {
        buttonLeft.sprite = sprite;
        buttonLeft.setSequence(animation);
        buttonLeft.frameIndex = frame;
        // Saved so the panel's flags are the same after the call as before, whatever paint leaves
        // in it.
        int effect = buttonLeft.flags;
        if (sprite == sprites[14] && (animation == 1 || animation == 0)) {
            // Align this sprite to the screen edge by its module width
            int frameIndex = (buttonLeft.sprite.sequenceStart[animation] + frame) * 5;
            int frameId = buttonLeft.sprite.frameRecords[frameIndex] & 0xff;
            int moduleIndex = buttonLeft.sprite.groupFirstPiece[frameId] << 2;
            int module = buttonLeft.sprite.pieceData[moduleIndex] & 0xff;
            int width = buttonLeft.sprite.frameOffsetX[module] & 0xff;
            if (animation == 1) {
                x = 208 - (width + 2);
            } else {
                x = 0 + (width + 2);
            }
        }
        buttonLeft.fixedX = x << 8;
        buttonLeft.fixedY = y << 8;
        buttonLeft.paint(screenGraphics);
        buttonLeft.flags = effect;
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

    /*
     * Draws the in-game HUD, reads typed arrays and the tile map from resource packs, and runs the
     * level-loading sequence one numbered step per call. All state is static and shared. runLoadStep
     * fills the fields that drawRoomHud later reads: sprites[4], font, the HUD Actor objects, actors[0]
     * stats and the bar widths. The array readers assume a pack is already open, so callers wrap them
     * in openPack/closePack (see case 4). drawRoomHud repaints only the regions selected by dirtyFlags,
     * then clears those flags.
     */
	static final void drawRoomHud() {
		// Restores the full 208x208 clip, because the bar-B flash below narrows it to the top 15
		// rows.
		screenGraphics.setClip(0, 0, 208, 208);
		if (redrawAll) {
			dirtyFlags = Integer.MAX_VALUE;
		}
		// buttonLeft.paletteIndex mirrors currentRoom only while the HUD is drawn; both exits reset it to 0.
		buttonLeft.paletteIndex = currentRoom;
		if (cameraMode == 1) {
			// Camera mode 1 sets bits 1, 2 and 8, so the bottom panel is redrawn on every call.
			dirtyFlags |= 0xb;
		}
		// The top strip repaints on a full redraw or during a flash, and a flash also sets bit 4
		// so the bars are rebuilt over the fresh strip.
		if (dirtyFlags == Integer.MAX_VALUE || messageTicks != -1) {
			if (messageTicks != -1) {
				dirtyFlags |= 4;
			}
			if (currentRoom != 1) {
				screenGraphics.setColor(2171169);
				screenGraphics.fillRect(0, 0, 208, 16);
				sprites[4].currentPalette = 0;
				sprites[4].drawFrame(screenGraphics, 0, 104, 104, 0, 0, 0);
				// frames shift by 3 when a stat is nearly full
				sprites[4].drawFrame(screenGraphics, actors[0].stats[5] >= 9500 ? 1 + 3 : 1, 104, 104, 0, 0, 0);
				sprites[4].drawFrame(screenGraphics, actors[0].stats[6] >= 9500 ? 2 + 3 : 2, 104, 104, 0, 0, 0);
				sprites[4].drawFrame(screenGraphics, actors[0].stats[7] >= 9500 ? 3 + 3 : 3, 104, 104, 0, 0, 0);
				// Zeroed widths make each bar test below see a change and repaint.
				barWidthA = barWidthB = barWidthC = 0;
			} else {
				screenGraphics.setColor(6863096);
				screenGraphics.fillRect(0, 0, 208, 16);
				font.currentPalette = 1;
				font.drawText(screenGraphics, getString(274), 5, 3, Graphics.TOP | Graphics.LEFT);
			}
		}
		if ((dirtyFlags & 8) != 0) {
			if (currentRoom != 1) {
				// Task text shows only outside dialog mode, when a task id is set and no popup is
				// active; otherwise the action panel is drawn.
				if (dialogMode != 1 && lastTask >= 0 && buttonRight.sequence == -1) {
					if (lastTask >= 0) {
						screenGraphics.setColor(bgColor);
						screenGraphics.fillRect(0, 176, 208, 32);
						font.currentPalette = 1;
						// Task ids of 10000 or more take their text from entryText[0] instead of
						// the string table.
						String s = lastTask >= 10000 ? entryText[0] : getString(lastTask);
						font.drawTextLines(screenGraphics, s, 104, 192, Graphics.VCENTER | Graphics.HCENTER);
						font.currentPalette = 1;
						sprites[4].drawFrame(screenGraphics, 15, 104, 104, 0, 0, 0);
					}
				} else {
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 176, 208, 32);
					screenGraphics.setColor(6863096);
					screenGraphics.fillRect(0, 177, 208, 32);
					screenGraphics.setColor(1077480);
					screenGraphics.drawLine(0, 178, 208, 178);
					sprites[4].drawFrame(screenGraphics, 35, 104, 104, 0, 0, 0);
					for (int k = 0; k < 3; k++) {
						// Bits 0-2 of saveFlags[0] enable the three action icons; in dialog mode
						// the selected one uses frame 36+k+3 and its label string 76+actionCode at
						// x = 24 + 33*actionCode, e.g. actionCode 2 gives x 90.
						if ((saveFlags[0] & (1 << k)) != 0) {
							if (dialogMode == 1 && k == actionCode) {
								sprites[4].drawFrame(screenGraphics, 36 + k + 3, 104, 104, 0, 0, 0);
								int x = 24 + actionCode * 33;
								font.drawText(screenGraphics, getString(76 + actionCode), x, 196, Graphics.TOP | Graphics.HCENTER);
							} else {
								sprites[4].drawFrame(screenGraphics, 36 + k, 104, 104, 0, 0, 0);
							}
						}
					}
					font.currentPalette = 1;
					// coins carries 8 fractional bits, so 1280 is shown as "5".
					font.drawText(screenGraphics, "" + (coins >> 8), 198, 189, Graphics.TOP | Graphics.RIGHT);
					// A sequence of -1 marks the popup inactive, so it is only drawn and advanced
					// while active.
					if (buttonRight.sequence != -1) {
						buttonRight.paint(screenGraphics);
						buttonRight.advance();
					}
				}
			} else {
				screenGraphics.setColor(6863096);
				screenGraphics.fillRect(0, 176, 208, 32);
				if (tutorialStep == 5) {
					font.currentPalette = 1;
					drawSoftKeyLabels(screenGraphics, null, getString(72));
				} else {
					sprites[4].drawFrame(screenGraphics, 52, 104, 104, 0, 0, 0);
					font.currentPalette = 1;
					font.drawText(screenGraphics, "" + (coins >> 8), 198, 189, Graphics.TOP | Graphics.RIGHT);
				}
			}
		}
		// Mode 1 has no stat bars, so flags are cleared and the method returns early.
		if (currentRoom == 1) {
			buttonLeft.paletteIndex = 0;
			dirtyFlags = 0;
			return;
		}
		int test = 0;

		// Bit 4 paints the empty bar frames 7, 9 and 11 and zeroes the widths so all three refill.
		if ((dirtyFlags & 4) != 0) {
			barWidthA = barWidthB = barWidthC = 0;
			sprites[4].currentPalette = 0;
			sprites[4].drawFrame(screenGraphics, 7, 104, 104, 0, 0, 0);
			sprites[4].drawFrame(screenGraphics, 9, 104, 104, 0, 0, 0);
			sprites[4].drawFrame(screenGraphics, 11, 104, 104, 0, 0, 0);
		}
		// Bar A maps stats[5] from 0..10000 to 0..32 pixels, rounding up only while shrinking:
		// 5300 gives 169600, which is 16 remainder 9600, so the bar becomes 17 if it was wider
		// than 16.
		if (barWidthA > (test = actors[0].stats[5] * 32 / 10000) && actors[0].stats[5] * 32 % 10000 > 5000) {
			test++;
		}
		if (barWidthA != test || messageTicks != -1) {
			// During a type-2 message the white box shows when frameTick & 3 is 0 or 1, so it
			// blinks two frames on and two off.
			if (messageTicks == 2 && (frameTick & 3) < 2) {
				screenGraphics.setColor(16777215);
				screenGraphics.fillRect(16, 6, 37, 5);
				screenGraphics.drawLine(17, 5, 51, 5);
				screenGraphics.drawLine(17, 11, 51, 11);
			}
			drawTileRow(7, test);
			barWidthA = test;
		}

		// Bar B scales stats[7] to 24 pixels; a type-1 message overlays a blinking white strip
		// test pixels wide.
		if (barWidthB != (test = actors[0].stats[7] * 24 / 10000) || messageTicks != -1) {
			drawTileRow(11, test);
			if (messageTicks == 1 && (frameTick & 3) < 2) {
				screenGraphics.setClip(0, 0, 208, 15);
				screenGraphics.setColor(16777215);
				screenGraphics.fillRect(139, 8, test, 4);
			}
			barWidthB = test;
		}

		// Bar C scales stats[6] to 24 pixels and has no flash, so it repaints only when its width
		// changes.
		if (barWidthC != (test = actors[0].stats[6] * 24 / 10000)) {
			drawTileRow(9, test);
			barWidthC = test;
		}

		if (dialogMode == 1) {
			screenGraphics.setClip(0, 0, 208, 208);
			// Same x formula as the action labels, shifted into 8.8 fixed point so the cursor sits
			// under the selected action.
			int x = 24 + actionCode * 33;
			cursorActor.fixedX = x << 8;
			cursorActor.fixedY = 206 << 8;
			cursorActor.paint(screenGraphics);
			cursorActor.advance();
		}

		dirtyFlags = 0;
		buttonLeft.paletteIndex = 0;
	}

	static final void drawMessage() {
		screenGraphics.setColor(bgColor);
		screenGraphics.fillRect(0, 176, 208, 32);
		font.currentPalette = 1;
		// Refills the bottom panel with bgColor and writes labels 71 and 73 over it.
		drawSoftKeyLabels(screenGraphics, getString(71), getString(73));
	}

	/**
	 * Shared entry layout: one skipped byte, an int count, then count values, read from the
	 * current pack after seekEntry.
	 */
	static final byte[] readByteArray(int entry) {
		seekEntry(entry);
		// the leading byte is skipped
		readRawByte();

		int i;
		byte r[] = new byte[i = readInt()];
		for (int j = 0; j < i; j++) {
			r[j] = (byte) readRawByte();
		}
		return r;
	}

	static final byte[][] readByteMatrix(int entry) {
		int tmp, i, j;

		seekEntry(entry);
		readRawByte();

		// A row whose stored length is 0 stays null, so callers must null-check rows.
		byte r1[][] = new byte[i = readInt()][];
		for (j = 0; j < i; j++) {
			if ((tmp = readInt()) != 0) {
				r1[j] = new byte[tmp];
				for (int k = 0; k < tmp; k++) {
					r1[j][k] = (byte) readRawByte();
				}
			}
		}
		return r1;
	}

	static final int[] readIntArray(int entry) {
		seekEntry(entry);
		readRawByte();
		int i;
		int r[] = new int[i = readInt()];
		for (int j = 0; j < i; j++) {
			r[j] = readInt();
		}
		return r;
	}

	static final int[][] readIntMatrix(int entry) {
		int tmp, i;

		seekEntry(entry);
		readRawByte();

		int r1[][] = new int[i = readInt()][];
		for (int j = 0; j < i; j++) {
			if ((tmp = readInt()) != 0) {
				r1[j] = new int[tmp];
				for (int k = 0; k < tmp; k++) {
					r1[j][k] = readInt();
				}
			}
		}
		return r1;
	}

	static final short[][] readShortMatrix(int entry) {
		int tmp, i;

		seekEntry(entry);
		readRawByte();

		// Same row layout as readByteMatrix, with each value read by readShort.
		short r1[][] = new short[i = readInt()][];
		for (int j = 0; j < i; j++) {
			if ((tmp = readInt()) != 0) {
				r1[j] = new short[tmp];
				for (int k = 0; k < tmp; k++) {
					r1[j][k] = (short) readShort();
				}
			}
		}
		return r1;
	}

	static final void loadMap(int entry) {
		// Opens pack "/22" itself; mapWidth and mapHeight must already hold the map size in tiles.
		openPack("/22");
		seekEntry(entry);
		collisionMap = new byte[mapHeight * mapWidth];
		for (int row = 0; row < mapHeight; row++) {
			for (int col = 0; col < mapWidth; col++) {
				// Stored row-major, one byte per tile; values above 127 read back negative unless
				// masked with 0xFF.
				collisionMap[row * mapWidth + col] = (byte) readUnsignedByte();
			}
		}

		closePack();
	}

	/**
	 * Builds a 256-entry glyph index keyed by character code: 'A'..'Z' map to 1..26, '0'..'9' to
	 * 27..36, charMap entries to 37 upward, and 0 means no glyph, e.g. 'C' gives 3 and '5' gives
	 * 32.
	 */
	static final void initCharMap(SpriteSheet sprite) {
		sprite.charIndexMap = new byte['\u0100'];
		for (int i = 65; i <= 90; i++) {
			sprite.charIndexMap[i] = (byte) (i - 65 + 1);
		}
		for (int i = 48; i <= 57; i++) {
			sprite.charIndexMap[i] = (byte) (i - 48 + 26 + 1);
		}
		for (int i = 0; i < charMap.length; i++) {
			// The & 0xFF turns signed charMap bytes into indexes 0..255, and later entries
			// overwrite earlier ones, including letters and digits.
			sprite.charIndexMap[charMap[i] & 0xFF] = (byte) (26 + 10 + 1 + i);
		}
	}

	/**
	 * Performs the loading step named by state, and every step ends with gc and yield. Steps 1 and
	 * 5 load one list entry per call and lower depth while entries remain.
	 */
	static final void runLoadStep(int state) {
		int k, id;
		byte spriteId;
		switch (state) {
			case 0:
				initEffects();
				loadLevel(currentRoom);
				// controlBits entries 12 and 14 hold the background and map entry ids; -1 skips
				// that load.
				int bg_id = controlBits[12];
				if (bg_id != -1) {
					bufferA = readBitmap(bg_id);
				}
				int lvl_id = controlBits[14];
				if (lvl_id != -1) {
					loadMap(lvl_id);
				}
				loadTileIds();
				playFrozen = false;
				actionTimer = 0;
				selectedIndex = -1;
				frameCount = 0;
				hasExit = false;
				actionStep = -1;
				canceled = false;
				dirty = false;
				dialogLocked = false;
				hasExtraPad = false;
				autoFire = false;
				lastTask = -1;
				paused2 = false;
				paused = false;
				clockState = -1;
				hero = null;
				transitionFrame = -1;
				cameraTarget = null;
				bonusStage = 0;
				break;
			case 1:
				// Ids 0 and 1 are never loaded here; id 2 is replaced by 2 + frameTable[0][0], so
				// the checks below see the offset id.
				k = cloudShapes[bufPos++];
				if (!(currentRoom == 1 && k == 2)) {
					if (k == 2) {
						k += frameTable[0][0];
						loadScreen(k);
						sprites[k].cacheable = false;
					} else if (k != 0 && k != 1) {
						loadScreen(k);
					}
				}
				// leftover log messages, built and discarded
				new StringBuffer().append("after sprite [").append(k).append("] loading").toString();
				if (k == 13) {
					new StringBuffer().append("after sprite [").append(k).append("] build").toString();
				} else if (k == 16) {
					// Sprite 16 gets a single frame and a reset, while sprites 4 and 6 are hidden
					// and given several frames.
					sprites[k].cacheFrames(0, 0, -1, -1);
					sprites[k].build();
				} else if (!(k == 2 && currentRoom == 1)) {
					if (k == 2) {
						new StringBuffer().append("after sprite [").append(k).append("] build").toString();
					} else if (k == 4) {
						sprites[k].cacheable = false;
						sprites[k].cacheFrames(0, 33, 33, -1);
						sprites[k].cacheFrames(0, 12, 13, -1);
						sprites[k].cacheFrames(0, 35, 34, -1);
						new StringBuffer().append("after sprite [").append(k).append("] build").toString();
					} else if (k == 6) {
						sprites[k].cacheable = false;
						sprites[k].cacheFrames(0, 0, 2, -1);
						sprites[k].cacheFrames(0, 12, 12, -1);
					} else {
						new StringBuffer().append("after sprite [").append(k).append("] build").toString();
					}
				}
				// While entries remain depth drops by one; after the last one the pack is closed
				// and the cursor rewound.
				if (bufPos < cloudShapes.length) {
					depth--;
				} else {
					closePack();
					bufPos = 0;
				}
				break;
			case 2:
				id = controlBits[12];
				k = 0;
				if (id != -1) {
					openPack("/17");
					// Tile mask and flag map come from the two entries after the background id in
					// pack "/17".
					bufferB = loadEntry(id + 1);
					flagMap = loadEntry(id + 2);
					// swap each pair of adjacent bits
					for (k = 0; k < bufferB.length; k++) {
						// Swaps each adjacent bit pair, e.g. 0x5A (01011010) becomes 0xA5
						// (10100101). closePack still runs when the id is -1.
						bufferB[k] = (byte) ((bufferB[k] & 0x1) << 1 | (bufferB[k] & 0x2) >> 1 | (bufferB[k] & 0x4) << 1 | (bufferB[k] & 0x8) >> 1 | (bufferB[k] & 0x10) << 1 | (bufferB[k] & 0x20) >> 1 | (bufferB[k] & 0x40) << 1 | (bufferB[k] & 0x80) >> 1);
					}

				}
				closePack();
				break;
			case 3:
				if (currentRoom == 3) {
					// Only mode 3 gets the 33-entry unlock table; other modes leave it null, so
					// readers must check it.
					cellUnlocked = new boolean[33];
				} else {
					cellUnlocked = null;
				}
				runScript();
				drawnTileX = -1;
				dirX = -1;
				activeFlags = -1;
				actionState = -1;
				// Rewinds the cursor so step 5 starts at the first eventData entry.
				bufPos = 0;
				break;
			case 4:
				// Drops the sprite list before loading itemTable from entry 9 of pack "/28".
				cloudShapes = null;
				System.gc();
				Thread.yield();
				openPack("/28");
				itemTable = readShortMatrix(9);
				closePack();
				break;
			case 5:
				if (eventData == null) {
					break;
				}
				// One sound per call, with the same depth and cursor pattern as step 1; a null
				// list skips the step.
				byte soundId = eventData[bufPos++];
				cacheSound("/27", soundId);
				new StringBuffer().append("after sound [").append(soundId).append("] loading").toString();
				if (bufPos < eventData.length) {
					depth--;
				} else {
					closePack();
					bufPos = 0;
				}
				break;
			case 6:
				loadStringTable("/23", 2);
				bufPos = 0;
				break;
			case 7:
				loadLookupTables("/24", 0, 1, -1);
				loadImages(spriteId = controlBits[11]);
				break;
			case 8:
				closePack();
				break;
			case 9:
				if (controlBits[1] != 0) {
					(actors[2] = new Unit(2, 6)).setUp(0, 104, 97, null);
				}
				if (controlBits[2] != 0) {
					byte tileX = controlBits[20];
					byte tileY = controlBits[21];
					int x;
					int y;
					if (currentRoom == 0) {
						if (cloudIndex == 2) {
							x = 288;
							y = 56;
						} else if (cloudIndex == 3) {
							x = 408;
							y = 200;
						} else {
							// Tile coordinates become the pixel centre of that 16-pixel tile, e.g.
							// tile (3,5) gives (56,88); mode 0 uses fixed spawns for cloudIndex 2
							// and 3.
							x = tileX * 16 + 8;
							y = tileY * 16 + 8;
						}
					} else {
						x = tileX * 16 + 8;
						y = tileY * 16 + 8;
					}
					(actors[0] = new Unit(0, 8)).setUp(0, x, y, null);
					// storyProgress 125 or more adds a second player at the same spot; above 125 it
					// is moved 4096 in 8.8 fixed point, one 16-pixel tile, to the right.
					if (storyProgress >= 125) {
						(actors[1] = new Unit(1, 8)).setUp(0, x, y, null);
						if (storyProgress > 125) {
							actors[1].posX += 4096;
						}
					}
				}

				if (actors[0] != null) {
					actors[0].resetState();
				}

				if (actors[1] != null) {
					actors[1].resetState();
				}

				columnIndex = -1;
				break;
			case 10:
				if (controlBits[2] != 0) {
					actors[0].allocatePaths();
					if (actors[1] != null) {
						actors[1].allocatePaths();
					}
				}
				break;
			case 11:
				if (currentRoom == 0) {
					loadScreen(52);
					sprites[52].cacheable = false;
					exitMarker = new Actor(sprites[52], 104, 104, null);
					exitMarker.flags |= 0x40;
					closePack();
				}
				openPack("/13");
				byte[] data = loadEntry(0);
				(backdropStage = new SpriteSheet()).loadData(data, 0);
				backdropStage.cacheable = false;
				closePack();
				(activeEffect = new Actor(backdropStage, 104, 96, null)).sequence = -1;
				byte wx = controlBits[18];
				byte wy = controlBits[19];
				int wpx = wx * 16 + 8;
				int wpy = wy * 16 + 8;
				byte ex = controlBits[16];
				byte ey = controlBits[17];
				// Mode 0 overrides the exit tile for cloudIndex 2 and 3, e.g. (18,6) gives pixel
				// (296,104).
				if (currentRoom == 0) {
					if (cloudIndex == 2) {
						ex = 18;
						ey = 6;
					} else if (cloudIndex == 3) {
						ex = 22;
						ey = 12;
					}
				}
				int epx = ex * 16 + 8;
				int epy = ey * 16 + 8;
				if (controlBits[4] != 0) {
					(leftSprite2 = new Unit(3, 3)).setUp(0, wpx, wpy, null);
				}
				if (controlBits[5] != 0) {
					(actors[4] = new Unit(4, 1)).setUp(0, epx, epy, null);
				}
				currentActor = null;
				break;
			case 12:
				deathTimer = -1;
				fadeDelay = -1;
				layoutDirty = false;
				if (currentRoom == 3) {
					// Mode 3 starts at scene 22; every other mode starts at scene 0.
					setScene(22);
				} else {
					setScene(0);
				}
				break;
			case 14:
				depthSort = controlBits[15] != 0;
				setCameraAnchor(actors[4], 0, 0);
				camX = camY = prevCameraX = prevCameraY = 0;
				if (anchorUnit != null) {
					// Subtracting 104 and 96 in 8.8 fixed point places the hero at the middle of
					// the 208x192 view.
					camX = anchorUnit.posX + anchorX - 26624;
					camY = anchorUnit.posY + anchorY - 24576;
				}
				// Shift binds looser than minus, so a 30-tile map gives (480-208)<<8 = 69632; maps
				// narrower than the view go negative and are clamped to 0.
				maxCamX = mapWidth * 16 - 208 << 8;
				maxCamY = mapHeight * 16 - 192 << 8;
				if (maxCamX < 0) {
					maxCamX = 0;
				}
				if (maxCamY < 0) {
					maxCamY = 0;
				}
				minCamX = 0;
				minCamY = 0;
				if (currentRoom == 0) {
					// Mode 0 trims a margin from every edge of the scrollable range before
					// clamping.
					minCamX = 1792;
					minCamY = 2048;
					maxCamX -= 1792;
					maxCamY -= 1536;
				}
				if (camX < minCamX) {
					camX = minCamX;
				} else if (camX > maxCamX) {
					camX = maxCamX;
				}
				if (camY < minCamY) {
					camY = minCamY;
				} else if (camY > maxCamY) {
					camY = maxCamY;
				}
				// The view is as wide as the map when the map is narrower than 208 pixels; height
				// is 192 except in mode 1.
				viewWidth = 208 < mapWidth * 16 ? 208 : mapWidth * 16;
				viewHeight = 160;
				if (currentRoom != 1) {
					viewHeight += 32;
				}
				break;
			case 15:
				// Forces drawRoomHud to repaint everything on its first call.
				dirtyFlags = Integer.MAX_VALUE;
				barWidthA = barWidthB = barWidthC = 0;
				(buttonRight = new Actor(sprites[4], 104, 104, null)).sequence = -1;
				(buttonLeft = new Actor(sprites[4], 0, 0, null)).sequence = -1;
				(buttonFire = new Actor(sprites[5], 0, 0, null)).sequence = -1;
				messageTicks = -1;
				(fxA = new Actor(sprites[4], 0, 0, null)).sequence = -1;
				(fxB = new Actor(sprites[4], 0, 0, null)).sequence = -1;
				// -1 marks these effect timers as idle.
				busyTimer = -1;
				boxPictureFrame = -1;
				boxType = -1;
				boxDelay = -1;
				break;
			case 16:
				actionCode = 0;
				if (controlBits[7] != 0) {
					(badgeView = new Actor(sprites[81], 0, 0, null)).sequence = -1;
					cameraFocusX = 0;
				}
				break;
			case 17:
				if (controlBits[8] != 0) {
					(doorButton = new Actor(sprites[80], 11, 150, null)).sequence = -1;
				}
				gaugePercent = -1;
				gaugeStep = 4;
				gaugeFull = false;
				gaugeDirection = 1;
				break;
			case 18:
				if (controlBits[9] != 0) {
					(cursorActor = new Actor(sprites[6], 0, 0, null)).sequence = -1;
				}
				heroTileX = columnOffset = 0;
				animStep = -1;
				break;
			case 19:
				setMapIndex(0);
				if (controlBits[10] != 0) {
					columnPhases = new int[12];
					columnLengths = new int[12];
				}
				break;
			case 20:
				if (controlBits[3] != 0) {
					// Milliseconds left until the next whole minute of clockMs, e.g. 125000 gives
					// 60000 - 5000 = 55000.
					clockRemainder = (int) (60000L - clockMs % 60000L);
					updateClockHands();
				}
				break;
			case 21:
				columnHeights = new int[20];
				columnTops = new int[20];
				columnSpeeds = new int[20];
				columnBases = new int[20];
				armorPoints = -1;
				initParticles();
				if (controlBits[0] != 0) {
					initStars();
				}
				arrowPointer = new Actor(sprites[77], 0, 0, null);
				boxActor = new Actor(sprites[16], 0, 0, null);
				cameraMode = 0;
				boxSprite = null;
				break;
			case 22:
				// Last step reads the save record with the false flag.
				saveLoadRecord(false);
				break;
			default:
				break;
		}
		System.gc();
		Thread.yield();
	}

    /*
     * Loads game content from numbered resource packs into shared static slots, builds levels from a
     * packed script, frees everything again, and draws the main, options and confirm menus. Sprites
     * live in sprites[], and loadScreen fills a slot only when it is empty, so many commands can ask
     * for the same sprite. A level is built in order: the staged handleStep calls load the font and
     * common art, loadImages picks a background and stores its choice in coinTimer, loadLevel reads
     * level data and uses coinTimer to pick a palette entry, and runScript spawns the objects listed
     * in flagMap. Menus are drawn once into an off-screen buffer and refreshed only when bit 1 of
     * dirtyFlags2 is set. The current highlight is then drawn over the buffer on every frame.
     */
    // ========== 资源释放与生命周期 ==========

    /**
     * Releases all game resources and runs the garbage collector.
     */
    static final void releaseRoom() {
        // Called before anything is cleared, while the game state is still present.
        saveLoadRecord(true);

        // Each level event byte names a cached sound; both players are released only after all of
        // those sounds have been removed from the cache.
        if (eventData != null) {
            for (int i = 0; i < eventData.length; i++) {
                uncacheSound(eventData[i]);
            }
            releasePlayer(0);
            releasePlayer(1);
            eventData = null;
        }

        // Only one of the two slots is cleared here; the loop over sprites further down clears the
        // rest.
        if (sprites[0] != null || sprites[1] != null) {
            if (sprites[0] != null) {
                sprites[0] = null;
            } else {
                sprites[1] = null;
            }
            actors[2].setPartAnim(0, 0);
            actors[2].setPartAnim(1, 0);
            // Collecting and yielding here lets memory come back before the larger buffers below
            // are dropped.
            System.gc();
            Thread.yield();
        }

        bufferA = null;

        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                images[i] = null;
            }
            images = null;
        }

        // The loop reads drawListHead again on each pass, so it ends only when removeNode has
        // unlinked the head node.
        for (Actor node = drawListHead; node != null; node = drawListHead) {
            removeNode(node);
        }
        drawListHead = null;
        fxA = null;
        fxB = null;
        buttonRight = null;
        buttonLeft = null;
        arrowPointer = null;
        buttonFire = null;
        heldObject = null;
        bossMarker = null;
        packBuffer = null;
        currentText = null;
        backdropStage = null;
        activeEffect = null;
        messagePopup = null;
        badgeView = null;
        doorButton = null;
        cursorActor = null;
        columnPhases = null;
        columnLengths = null;
        bonusActor = null;
        followActor = null;
        checkpointTimes = null;
        coinX = null;
        coinY = null;
        boxActor = null;
        collisionMap = null;
        controlBits = null;
        anchorUnit = null;
        currentActor = null;
        boxSprite = null;

        // Releases and clears all 50 slots, including the ones handled one by one below.
        for (int i = 0; i < 50; i++) {
            if (actors[i] != null) {
                actors[i].release();
                actors[i] = null;
            }
        }

        cameraTarget = null;
        hero = null;
        if (actors[0] != null) {
            actors[0].release();
            actors[0] = null;
        }
        if (actors[1] != null) {
            actors[1].release();
            actors[1] = null;
        }
        if (actors[2] != null) {
            actors[2].release();
            actors[2] = null;
        }
        if (leftSprite2 != null) {
            leftSprite2.release();
            leftSprite2 = null;
        }
        if (actors[4] != null) {
            actors[4].release();
            actors[4] = null;
        }
        if (rightSprite2 != null) {
            rightSprite2.release();
            rightSprite2 = null;
        }

        if (spriteList != null) {
            for (int i = 0; i < spriteList.length; i++) {
                spriteList[i] = null;
            }
            spriteList = null;
        }
        activeSlots = null;
        actorX = null;
        actorY = null;
        actorState = null;
        actorAnim = null;
        actorIndex = null;
        actorStep = null;

        // Clears every sprite slot; font is not in this array and survives.
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }

        clearLookupTables();

        cellUnlocked = null;
        gridCells = null;
        extraActor = null;

        if (flagMap != null) {
            flagMap = null;
        }
        if (exitMarker != null) {
            exitMarker = null;
        }

        // A final collection after every reference above has been dropped.
        System.gc();
        Thread.yield();
    }

    // ========== 脚本系统 ==========

    /**
     * Parses the level script in {@code flagMap}. Each record starts with an
     * argument count followed by that many little-endian 16-bit values; the
     * first value is the command.
     * <ul>
     * <li>Command >= 200: four values into {@code Actor.slots}</li>
     * <li>Command >= 100: two values into {@code Actor.params}</li>
     * <li>Otherwise: loads the needed sprite and creates the object</li>
     * </ul>
     */
    static final void runScript() {
        if (flagMap != null) {
            // Example record: count byte 5, then values 202, a, b, c, d; each value is a low byte
            // (unsigned) plus a high byte shifted by 8, so bytes 0xCA 0x00 give 202.
            int scriptOffset = 0;

            if (flagMap.length > 0) {
                // One buffer is reused for every record and is not cleared, so a record with fewer
                // values leaves the previous record's later entries in place; a count above 8
                // would run past the end.
                short[] script = new short[8];

                while (scriptOffset < flagMap.length) {
                    byte stride = flagMap[scriptOffset++];

                    for (int j = 0; j < stride; j++) {
                        script[j] = (short) ((flagMap[scriptOffset++] & 0xff) + (flagMap[scriptOffset++] << 8));
                    }

                    // Commands 200 and up fill four slots each: command 202 gives num = (202 -
                    // 200) << 2 = 8, writing slots 8 to 11.
                    if (script[0] >= 200) {
                        int num = script[0] - 200 << 2;

                        Unit.boxTable[num++] = script[1];

                        Unit.boxTable[num++] = script[2];

                        Unit.boxTable[num++] = script[3];

                        Unit.boxTable[num] = script[4];

                        continue;

                    }

                    // Commands 100 to 199 fill two params each: command 105 writes params 10 and
                    // 11.
                    if (script[0] >= 100) {
                        int i = script[0] - 100 << 1;

                        Unit.gridOffsets[i + 0] = script[1];

                        Unit.gridOffsets[i + 1] = script[2];

                        // 123-155 同时带有解锁标志
                        if (script[0] >= 123 && script[0] < 156) {
                            // Command 123 maps to cellUnlocked[0] and command 155 to
                            // cellUnlocked[32]; any nonzero third value means unlocked.
                            cellUnlocked[script[0] - 123] = script[3] != 0;
                        }

                        continue;

                    }

                    switch (script[0]) {
                        case 3:
                            loadScreen(56);

                            actors[3] = new Unit(3, 3);

                            actors[3].setUp(0, script[1], script[2], null);

                            // The panel actor is also kept in activeSprite so other code can reach
                            // it without the slot number.
                            activeSprite = actors[3];
                            continue;

                        case 11:
                            {
                                int index;

                                // The fourth value adds to 2 to choose the sprite slot, and the
                                // same value is stored in actorIndex for the spawned effect.
                                loadScreen(index = 2 + script[4]);

                                sprites[index].cacheable = false;

                                // When storyProgress is set, the effect is spawned only if storyProgress is
                                // 122 and activeSlots[0] is 0; otherwise the sprite is loaded but
                                // nothing is created.
                                if (storyProgress != 0 && (storyProgress != 122 || activeSlots[0] != 0)) {
                                    continue;
                                }

                                // Script coordinates are whole units and are shifted left by 8
                                // into the same fixed-point form that arrowOffsets uses.
                                int effectSlot = spawnEffect(index, script[3], 1, script[1] << 8, script[2] << 8, 0, 0, 32, 1);

                                actorIndex[effectSlot] = script[4];

                                spriteList[effectSlot].paletteIndex = script[5];

                                // A zero seventh value gives direction 3; any other value gives
                                // 13.
                                spriteList[effectSlot].scratchY = script[6] == 0 ? 3 : 13;
                                continue;
                            }

                        case 36:
                            {
                                loadScreen(60);

                                spawnEffect(60, script[3], 6, script[1] << 8, script[2] << 8, 0, 0, 32, 1);
                                continue;
                            }

                        case 40:
                            {
                                loadScreen(74);

                                // Two effects share sprite 74: one with argument 0 and kind 8, one
                                // with argument -1 and kind 9, both at the same position.
                                spawnEffect(74, 0, 8, script[1] << 8, script[2] << 8, 0, 0, 32, 1);

                                spawnEffect(74, -1, 9, script[1] << 8, script[2] << 8, 0, 0, 32, 1);
                                continue;
                            }

                        case 41:
                            {
                                loadScreen(75);

                                int halitzIndex = spawnEffect(75, -1, 10, script[1] << 8, script[2] << 8, 0, 0, 32, 1);

                                byte halitzLevel;

                                // The level stored for the cell in the fourth value decides the
                                // setup: at 2 or above the effect targets the fifth value and uses
                                // animation level - 2, so level 3 gives animation 1; below 2 it
                                // gets no target (-1) and animation 0.
                                if ((halitzLevel = cellLevels[script[3]]) >= 2) {
                                    spriteList[halitzIndex].setSequence(script[4]);

                                    spriteList[halitzIndex].paletteIndex = halitzLevel - 2;

                                } else {
                                    spriteList[halitzIndex].setSequence(-1);

                                    spriteList[halitzIndex].paletteIndex = 0;

                                }

                                actorIndex[halitzIndex] = script[3];
                                continue;
                            }

                        case 48:
                            {
                                loadScreen(83);

                                spawnEffect(83, 0, 12, script[1] << 8, script[2] << 8, 0, 0, 32, 1);
                                continue;
                            }

                        default:
                            {
                                // Every object made by this branch uses type 3, except command 5,
                                // which uses type 5.
                                int spriteType = 3;

                                // 按命令加载对应的精灵
                                switch (script[0]) {
                                    case 5:
                                        loadScreen(19);
                                        spriteType = 5;
                                        break;
                                    case 6:
                                        loadScreen(8);
                                        break;
                                    case 7:
                                        loadScreen(9);
                                        break;
                                    case 8:
                                        // The slot depends on counterBytes[1]: a value of 2 loads
                                        // slot 22.
                                        loadScreen(20 + counterBytes[1]);
                                        break;
                                    case 9:
                                        loadScreen(24);
                                        break;
                                    case 10:
                                        loadScreen(31);
                                        break;
                                    case 13:
                                        loadScreen(28);
                                        break;
                                    case 14:
                                        loadScreen(26);
                                        break;
                                    case 15:
                                        loadScreen(27);
                                        break;
                                    case 16:
                                        loadScreen(29);
                                        break;
                                    case 17:
                                        loadScreen(30);
                                        break;
                                    case 18:
                                        loadScreen(32);
                                        break;
                                    case 19:
                                        loadScreen(33 + counterBytes[0]);
                                        break;
                                    case 20:
                                        loadScreen(39);
                                        loadScreen(40);
                                        break;
                                    case 21:
                                        loadScreen(42);
                                        break;
                                    case 22:
                                        loadScreen(77);
                                        // Sprite 77 has its palette 0 frames cached and is updated
                                        // as soon as it loads, before the other two sprites load.
                                        sprites[77].cacheFrames(0, 0, -1, -1);
                                        sprites[77].build();
                                        loadScreen(25);
                                        loadScreen(18);
                                        break;
                                    case 24:
                                        loadScreen(43);
                                        loadScreen(15);
                                        break;
                                    case 25:
                                        loadScreen(44);
                                        break;
                                    case 26:
                                        loadScreen(45);
                                        break;
                                    case 27:
                                        loadScreen(47);
                                        break;
                                    case 28:
                                        loadScreen(46);
                                        break;
                                    case 30:
                                        loadScreen(48);
                                        break;
                                    case 31:
                                        loadScreen(49);
                                        break;
                                    case 32:
                                        loadScreen(50);
                                        break;
                                    case 33:
                                        loadScreen(51);
                                        break;
                                    case 34:
                                        loadScreen(61);
                                        break;
                                    case 35:
                                        loadScreen(62);
                                        break;
                                    case 37:
                                        loadScreen(64);
                                        break;
                                    case 38:
                                        loadScreen(63);
                                        break;
                                    case 42:
                                        loadScreen(76);
                                        break;
                                    case 43:
                                        loadScreen(37);
                                        break;
                                    case 45:
                                        loadScreen(79);
                                        break;
                                    case 46:
                                        loadScreen(82);
                                        break;
                                    case 47:
                                        loadScreen(59);
                                        break;
                                    case 49:
                                        loadScreen(38);
                                        break;
                                    default:
                                        break;
                                }

                                // Commands with no case above still get an actor; they simply load
                                // no sprite first.
                                actors[script[0]] = new Unit(script[0], spriteType);

                                actors[script[0]].setUp(0, script[1], script[2], script);

                                if (script[0] == 18) {
                                    // Only command 18 is prepared and updated straight after init.
                                    actors[script[0]].resetState();

                                    actors[script[0]].update();
                                }
                                continue;
                            }
                    }
                }
            }
        }

    }

    /**
     * Handles one step in the staged loading sequence.
     *
     * @param step the loading step number to process
     */
    static final void handleStep(int step) {
        // Steps run in increasing order: step 1 takes the sprite that step 0 put in slot 13, and
        // resetScene unloads what steps 0, 3, 5, 6 and 7 load.
        switch (step) {
            case 0:

                loadScreen(5);

                if (font == null) {
                    // Slot 13 is loaded only until font exists, so repeated loading
                    // sequences do not read the font again.
                    loadScreen(13);
                }

                loadScreen(14);

                closePack();

                return;

            case 1:

                if (font == null) {
                    font = sprites[13];

                    // The font's first dimension is the row height, and menu rows are spaced 2
                    // pixels further apart; a height of 10 gives a cameraY of 12.
                    barHeightUnit = font.frameOffsetY[0];

                    cameraY = barHeightUnit + 2;

                    // Clearing the slot leaves font as the only reference, so release loops
                    // over sprites[] keep the font.
                    sprites[13] = null;

                    initCharMap(font);

                    closePack();

                    font.cacheable = false;

                    font.cacheFrames(3, 0, 37, -1);
                }
                return;

            case 2:

                // Steps 2 and 4 do nothing; they only take up a place in the sequence.
                return;

            case 3:

                backgroundModel = loadModel("/6", 0);

                backgroundModel.cacheable = false;

                // Cleared in the same step that sets up backgroundModel.
                gameScreen = null;
                return;

            case 4:

                return;

            case 5:

                loadStringTable("/23", 0);

                return;

            case 6:

                buttonLeft = new Actor(null, 0, 0, null);

                System.gc();

                Thread.yield();
                return;

            case 7:

                // The same pack is cached twice, under ids 0 and -1; resetScene removes both ids.
                cacheSound("/27", 0);
                cacheSound("/27", -1);

                closePack();
                break;

            default:
                break;

        }

    }

    // ========== 关卡切换 ==========

    /**
     * Unloads the resources loaded by the staged loading sequence.
     */
    static final void resetScene() {
        // font is not released here, so the font loaded once by handleStep stays for the
        // next loading sequence.
        backgroundModel = null;

        buttonLeft = null;

        sprites[5] = null;

        sprites[14] = null;

        clearStringTable();

        uncacheSound(0);

        uncacheSound(-1);

        releasePlayer(0);

        releasePlayer(1);

        System.gc();

        Thread.yield();
    }

    /**
     * Loads the data of one level from pack {@code /25}.
     *
     * @param level the entry index of the level
     */
    static final void loadLevel(int level) {
        // The pack is closed straight after one entry is read, and all further parsing uses the
        // returned bytes.
        openPack("/25");

        byte[] pack = loadEntry(level);

        closePack();

        int offset = 0;

        // Byte 0 is the cloud count, so parsing starts at offset 1 whether or not any clouds
        // follow.
        offset++;

        byte numClouds;

        // Counts are signed bytes, so only 1 to 127 create the array; zero or negative leaves
        // cloudShapes as it was.
        if ((numClouds = pack[0]) > 0) {
            cloudShapes = new byte[numClouds];

            for (int i = 0; i < numClouds; i++) {
                cloudShapes[i] = pack[offset++];
            }
        }

        byte numEvents;

        if ((numEvents = pack[offset++]) > 0) {
            eventData = new byte[numEvents];

            for (int i = 0; i < numEvents; i++) {
                eventData[i] = pack[offset++];
            }
        }

        bannerY = pack[offset++];

        // Sized 24 but only entries 0 to 21 are filled, so entries 22 and 23 stay 0.
        controlBits = new byte[24];

        for (int i = 0; i <= 21; i++) {
            controlBits[i] = pack[offset++];
        }

        int colorIndex = 0;

        if (controlBits[0] != 0) {
            // Uses the index that loadImages last stored, so loadImages has to run before this for
            // the choice to match the background.
            colorIndex = coinTimer;
        }

        // 调色表：只取选中的一项
        byte paletteSize = pack[offset++];

        int r = 0;
        int g = 0;
        int b = 0;

        // Every entry takes 3 bytes, and only the entry at colorIndex is kept; if colorIndex is
        // not below paletteSize, r, g and b stay 0 and the background is black.
        for (int i = 0; i < paletteSize; i++) {
            if (i == colorIndex) {
                r = pack[offset++] & 0xff;

                g = pack[offset++] & 0xff;

                b = pack[offset++] & 0xff;
            } else {
                offset += 3;
            }
        }

        // Example: r 255, g 128, b 0 gives 0xFF8000.
        bgColor = r << 16 | g << 8 | b & 0xff;

        short numGlyphs = readShortAt(pack, offset);
        offset += 2;

        byte glyphFormat = 0;
        // The format byte is present only when at least one width follows.
        if (numGlyphs > 0) {
            glyphFormat = pack[offset++];
        }

        if (numGlyphs > 0) {
            glyphWidths = new short[numGlyphs];

            for (int i = 0; i < numGlyphs; i++) {
                if (glyphFormat == 0) {
                    // Format 0 stores each width in one unsigned byte (0 to 255); any other format
                    // uses 16-bit values read by readShortAt.
                    glyphWidths[i] = (short) (pack[offset++] & 0xff);
                } else {
                    glyphWidths[i] = readShortAt(pack, offset);
                    offset += 2;

                }
            }
        }

        cloudTimer = 0;

        // Only level 1 loads the extra table from pack /28.
        if (level == 1) {
            openPack("/28");

            comboTable = readByteMatrix(0);

            closePack();
        }

    }

    /**
     * Loads the frame coordinates and note data from pack {@code /26}.
     */
    static final void loadTileIds() {
        openPack("/26");

        byte[] pack = loadEntry(0);

        closePack();

        int offset = 0;

        offset++;

        byte count;

        // The count is one signed byte, so at most 127 coordinates can be stored.
        frameCoords = new short[count = pack[0]];

        for (int i = 0; i < count; i++) {
            frameCoords[i] = readShortAt(pack, offset);

            offset += 2;
        }

        // Every byte after the coordinates is copied unchanged into noteData.
        noteData = new byte[pack.length - offset];

        for (int j = offset; j < pack.length; j++) {
            noteData[j - offset] = pack[j];
        }

    }

    /**
     * Loads a single sprite into {@code sprites[index]} from the pack that
     * holds it, unless it is already loaded.
     *
     * @param index sprite slot to load
     */
    static final void loadScreen(int index) {
        // The slot asked for last: the sheet of the object that runScript creates next.
        loadedSlot = index;
        // An existing sprite is never reloaded; to reload one, its slot must be set to null first.
        if (sprites[index] != null) {
            return;
        }

        int entryIndex = 0;

        if (index == 2) {
            openPack("/3");
        } else if (index == 3) {
            openPack("/4");
        } else if (index == 0) {
            openPack("/1");
        } else if (index == 1) {
            openPack("/2");
        } else if (index == 6) {
            openPack("/9");
        } else if (index == 19) {
            openPack("/10");
        } else if (index == 4) {
            openPack("/8");
        } else if (index == 52) {
            openPack("/7");
        } else if (index == 64) {
            // Slots 64 and 63 share pack /11, as entries 1 and 0.
            openPack("/11");
            entryIndex = 1;
        } else if (index == 63) {
            openPack("/11");
        } else if (index == 65) {
            openPack("/29");
            entryIndex = 0;
        } else if (index == 66) {
            openPack("/29");
            entryIndex = 3;
        } else if (index == 68) {
            openPack("/29");
            entryIndex = 4;
        } else if (index == 69) {
            openPack("/29");
            entryIndex = 5;
        } else if (index == 73) {
            openPack("/29");
            entryIndex = 2;
        } else if (index == 70) {
            openPack("/29");
            entryIndex = 6;
        } else if (index == 71) {
            openPack("/29");
            entryIndex = 7;
        } else if (index == 72) {
            openPack("/29");
            entryIndex = 8;
        } else if (index == 67) {
            openPack("/29");
            entryIndex = 1;
        } else {
            // 其余精灵都在 /0 中，条目号即槽位号
            openPack("/0");
            // The pack is left open here; callers close it, as handleStep does after its loads.
            entryIndex = index;
        }

        byte[] pack = loadEntry(entryIndex);

        sprites[index] = new SpriteSheet();

        sprites[index].loadData(pack, 0);

        if (index == 73) {
            // Slot 73 is registered with initCharMap in the same way the main font is in
            // handleStep step 1.
            initCharMap(sprites[index]);
        }

    }

    /**
     * Reads a bitmap from pack {@code /17}: one byte width, one byte height,
     * then width*height pixel bytes.
     *
     * @param index entry index within the pack
     * @return the pixel data as a raw byte array
     */
    static final byte[] readBitmap(int index) {
        openPack("/17");

        seekEntry(index);

        // Width and height are one unsigned byte each (0 to 255) and stay in mapWidth and
        // mapHeight for the caller; a 4 by 3 bitmap reads 12 pixel bytes.
        mapWidth = readUnsignedByte();

        mapHeight = readUnsignedByte();

        byte[] image = new byte[mapWidth * mapHeight];

        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) readUnsignedByte();
        }

        // Returns with pack /17 still open.
        return image;
    }

    /**
     * Loads the background image set selected by {@code currentRoom} and stores
     * its frames into {@code images}.
     *
     * @param assetId not used
     */
    static final void loadImages(int assetId) {
        // Only currentRoom values 0 to 3 open a pack here.
        if (currentRoom == 0) {
            openPack("/18");

        } else if (currentRoom == 1) {
            openPack("/19");

        } else if (currentRoom == 2) {
            openPack("/20");

        } else if (currentRoom == 3) {
            openPack("/21");
        }

        byte[] pack = loadEntry(0);

        SpriteSheet panel;

        (panel = new SpriteSheet()).loadData(pack, 0);

        closePack();

        int cmd = 0;

        // Only modes 0 and 2 can choose palette 1, and only when lookupLevelRange returns
        // nonzero; all other cases use palette 0.
        if (currentRoom == 0 || currentRoom == 2) {
            cmd = lookupLevelRange() != 0 ? 1 : 0;
        }

        // Stored so loadLevel can later pick the matching palette entry.
        coinTimer = cmd;

        panel.cacheFrames(cmd, 0, -1, -1);

        panel.build();

        // Frames for palette cmd are taken only after cacheFrames and update have run on the
        // panel.
        images = panel.imageCache[cmd][0];

    }

    // ========== 菜单 ==========

    /**
     * Moves the menu cursor with the up/down keys.
     *
     * @param itemCount number of menu items
     * @return 1 when confirmed, -1 when cancelled, 0 otherwise
     */
    static final int updateMenuCursor(int itemCount) {
        // A pressed key reads as negative; if key 5 or key 15 is down, the menu confirms before
        // any other key is checked.
        if (keyStates[5] >= 0 && keyStates[15] >= 0) {
            if (keyStates[14] < 0) {
                return -1;
            }
            // itemCount becomes the last valid index: with 3 items, moving up from 0 wraps to 2
            // and moving down from 2 wraps to 0.
            itemCount--;
            // Up is checked first, so when both up and down are pressed, only up moves the cursor.
            if (keyStates[1] < 0) {
                if (--selectedRow < 0) {
                    selectedRow = itemCount;
                }
            } else if (keyStates[2] < 0 && ++selectedRow > itemCount) {
                selectedRow = 0;
            }
            return 0;
        }
        return 1;
    }

    static final void drawPanel(int x, int y, int width, int height, int anchor, int margin) {
        // Only the position and size reach the five-argument drawPanel, with a fixed fill colour; anchor and
        // margin are not used.
        drawPanel(x, y, width, height, 16053486);
    }

    static final void drawSoftKeys(boolean showRight, boolean showLeft) {
        if (showRight) {
            // Both icons sit at y 208, the bottom edge of the 208 by 208 area: frame 3 on the
            // right, frame 2 on the left.
            sprites[14].drawFrame(screenGraphics, 3, 189, 208, 0, 0, 0);
        }
        if (showLeft) {
            sprites[14].drawFrame(screenGraphics, 2, 15, 208, 0, 0, 0);
        }
    }

    /**
     * The right label comes first in the arguments; each label is drawn only when it is not null.
     */
    static final void drawSoftKeyLabels(Graphics graphics, String rightLabel, String leftLabel) {
        String leftText = leftLabel;
        String rightText = rightLabel;
        if (leftText != null) {
            font.drawText(graphics, leftText, 2, 206, 36);
        }
        if (rightText != null) {
            font.drawText(graphics, rightText, 206, 206, 40);
        }
    }

    /** 把音量档位换算成百分比 */
    static final void updateVolumePercent() {
        // Levels 0 to 3 give 0, 33, 66 and 100 percent; any other level leaves volumePercent as it
        // was.
        switch (volumeLevel) {
            case 0:
                volumePercent = 0;
                return;
            case 1:
                volumePercent = 33;
                return;
            case 2:
                volumePercent = 66;
                return;
            case 3:
                volumePercent = 100;
                break;
            default:
                break;
        }
    }

    /**
     * Draws a menu: the background is redrawn into the off-screen buffer when
     * needed, then the selected item is highlighted on top.
     *
     * @param menu 0 = main menu, 1 = options, otherwise the confirm menu
     */
    static final void drawMenu(int menu) {
        // Drawing is clipped to the fixed 208 by 208 menu area.
        screenGraphics.setClip(0, 0, 208, 208);
        flushBackground();
        if ((dirtyFlags2 & 2) != 0) {
            // gfx is swapped for the buffer's Graphics so the three draw helpers render
            // off-screen, then restored; without the restore, later drawing would go to the
            // buffer.
            Graphics saved = screenGraphics;
            screenGraphics = backGraphics;
            if (menu == 0) {
                drawMainMenu();
            } else if (menu == 1) {
                drawOptionsMenu();
            } else {
                drawTitleMenu();
            }
            screenGraphics = saved;
            // Only bit 1 is cleared, so other dirty bits still cause their own redraws.
            dirtyFlags2 &= ~2;
        }
        // Anchor 20 is TOP | LEFT in MIDP, so the buffer covers the area from its top-left corner.
        screenGraphics.drawImage(backgroundImage, 0, 0, 20);
        font.currentPalette = 1;
        if (menu == 0) {
            // 隐藏第 1 项时，光标之后的文本序号要跳过它
            int textIndex = selectedRow > 0 && !LoadingMenu.menuEnabled ? selectedRow + 1 : selectedRow;
            // Rows start at y 109 and are cameraY apart: with a cameraY of 12, cursor 2 is drawn
            // at y 133 and highlighted from y 132.
            drawPanel(38, 109 + selectedRow * cameraY - 1, 132, 12);
            font.drawText(screenGraphics, getString(7 + textIndex), 58, 109 + selectedRow * cameraY, 20);
        } else if (menu == 1) {
            drawPanel(38, 122 + selectedRow * cameraY - 1, 132, 12);
            if (selectedRow == 0) {
                font.drawText(screenGraphics, getString(13 + selectedRow), 58, 122 + selectedRow * cameraY, 20);
            } else {
                // Options row 1 shows text 15, skipping text 14, to match drawOptionsMenu.
                font.drawText(screenGraphics, getString(13 + selectedRow + 1), 58, 122 + selectedRow * cameraY, 20);
            }
            String value = null;
            switch (selectedRow) {
                case 0:
                    // Level 0 gives text 16 and level 3 gives text 19; the two flags tell whether
                    // the level can still go down or up.
                    value = formatText(16 + volumeLevel, volumeLevel > 0, volumeLevel < 3);
                    break;
                default:
                    break;
            }
            if (value != null) {
                font.drawText(screenGraphics, value, 150, 122 + selectedRow * cameraY, 24);
            }
        } else {
            // Confirm rows begin two row spacings below y 130.
            drawPanel(38, 130 + (selectedRow + 2) * cameraY - 1, 132, 12);
            // Text is chosen in reverse: cursor 0 shows text 25 and cursor 1 shows text 24.
            font.drawText(screenGraphics, getString(24 + (1 - selectedRow)), 104, 130 + (selectedRow + 2) * cameraY, 17);
        }
        // Bit 0x200 of elapsedTotal makes the marker show for 512 counts and hide for the next
        // 512.
        if (LoadingMenu.menuEnabled && bossAlive && menu == 0 && (elapsedTotal & 0x200L) != 0L) {
            sprites[14].drawFrame(screenGraphics, 1, lineLeft, difficulty, 0, 0, 0);
        }
    }

    static final void drawMainMenu() {
        drawSoftKeys(false, true);
        drawPanel(38, 104, 132, 80, 17, 5);
        int y = 109;
        // y moves down only for items that are drawn, so rows stay packed when item 1 is hidden.
        for (int item = 0; item < 6; item++) {
            if (item != 1 || LoadingMenu.menuEnabled) {
                if (item == 1) {
                    // Item 1 uses colour 5, and every other item uses colour 2.
                    font.currentPalette = 5;
                } else {
                    font.currentPalette = 2;
                }
                font.drawText(screenGraphics, getString(7 + item), 58, y, 20);
                if (bossAlive && item == 1) {
                    // 标记画在第 1 项文字的右侧
                    font.layoutText(getString(8));
                    // layoutText leaves its result in the static SpriteSheet.textWidth; the marker goes 4
                    // pixels past the end of item 1's text, and difficulty is half a row spacing
                    // down.
                    lineLeft = 62 + SpriteSheet.textWidth;
                    difficulty = y + (cameraY >> 1) - 1;
                }
                y += cameraY;
            }
        }
    }

    static final void drawOptionsMenu() {
        drawSoftKeys(true, true);
        drawPanel(38, 117, 132, 57, 17, 5);
        // Two rows: item 0 shows text 13 and item 1 shows text 15, the same mapping drawMenu uses
        // for the highlight.
        for (int item = 0; item < 2; item++) {
            font.currentPalette = 2;
            if (item >= 1) {
                font.drawText(screenGraphics, getString(13 + item + 1), 58, 122 + item * cameraY, 20);
            } else {
                font.drawText(screenGraphics, getString(13 + item), 58, 122 + item * cameraY, 20);
            }
            String value = null;
            switch (item) {
                case 0:
                    // Only the volume row has a value, drawn at x 150 on the same row.
                    value = formatText(16 + volumeLevel, volumeLevel > 0, volumeLevel < 3);
                    break;
                default:
                    break;
            }
            if (value != null) {
                font.drawText(screenGraphics, value, 150, 122 + item * cameraY, 24);
            }
        }
    }

    /*
     * Runs the game's modal screens and two input-driven actor routines from static state shared by
     * every method. The modal screens are the title menu, the pause and options menus, and three
     * popups: confirm, paged message and item dialog. Anything that draws writes through
     * screenGraphics and font, so those must be set first. Input is read from keyStates, where the
     * code tests a key for negative, zero, one or above one. Each popup saves gameState into popupReturnState,
     * switches gameState to 34 and sets playFrozen. When it closes it restores that state and runs a
     * script. The pause menu keeps its own saved state in pauseReturnState.
     */
    static final void drawTitleMenu() {
        // The box and text layout depend on introMode. Three lines of text are shown in intro mode
        // and one otherwise. The box height grows with cameraY.
        drawSoftKeys(true, true);
        if (!introMode) {
            drawPanel(38, 125, 132, 57, 17, 5 + (cameraY << 1));
            font.currentPalette = 3;
            font.drawTextRestore(screenGraphics, getString(20), 104, 130, 17);
        } else {
            drawPanel(31, 114, 146, 68, 17, 5 + (cameraY << 1));
            font.currentPalette = 3;
            font.drawTextRestore(screenGraphics, getString(21), 104, 116, 17);
            font.currentPalette = 3;
            font.drawTextRestore(screenGraphics, getString(22), 104, 127, 17);
            font.currentPalette = 3;
            font.drawTextRestore(screenGraphics, getString(23), 104, 138, 17);
        }
        // Draws string 25 and then string 24, spaced by cameraY. For example, cameraY 11 puts them
        // at y 152 and 163. An anchor of 17 is HCENTER|TOP, so both are centred on x 104.
        for (int i = 0; i < 2; i++) {
            font.drawTextRestore(screenGraphics, getString(24 + (1 - i)), 104, 130 + (i + 2) * cameraY, 17);
        }
    }

    // filled rect with border and a marker sprite at its top-left corner
    static final void drawPanel(int i, int i1, int i2, int i3) {
        // The outline comes after the fill. drawRect covers one more pixel in each direction than
        // fillRect, so the border closes around the fill.
        screenGraphics.setColor(6856440);
        screenGraphics.fillRect(i, i1, i2, i3);
        screenGraphics.setColor(1073328);
        screenGraphics.drawRect(i, i1, i2, i3);
        sprites[14].drawFrame(screenGraphics, 0, i, i1, 0, 0, 0);
    }

    // Actor 0 walks toward the current actor; fire or a pending animation interrupts it
    static final void updateEnemyMovement() {
        // The whole routine does nothing while blockInput is set, including the hint countdown.
        if (blockInput) {
            return;
        }
        int i = 0;
        // A held direction is kept pending here. The current actor steps that way when it reaches animId 3,
        // and a fire press cancels it by setting it to -1.
        int i1 = firstItemIndex();
        if (keyStates[5] < 0) {
            // Drops the low 8 bits and then divides by 16 to get a cell. For example, drawnTileX 21248
            // gives 83 and then cell 5. Fire is ignored when both actors share a cell or the
            // current actor is busy.
            int i2 = actors[0].posX >> 8 >> 4;
            int i3 = actors[0].posY >> 8 >> 4;
            int i4 = currentActor.posX >> 8 >> 4;
            int i5 = currentActor.posY >> 8 >> 4;
            if (i2 == i4 && i3 == i5) {
                return;
            }
            if (currentActor.isMoving()) {
                return;
            }
            i = 1;
            i1 = -1;
            currentActor.resetParts();
        } else {
            // With no fire press, actor 0 is sent to the current actor's cell once every 101
            // calls. The counter runs from 100 down, and the call goes out when it passes below 0.
            cycleIndex--;
            if (cycleIndex < 0) {
                cycleIndex = 100;
                int i2 = currentActor.posX >> 8 >> 4;
                int i3 = currentActor.posY >> 8 >> 4;
                actors[0].moveToCell(i2, i3, false);
            }
        }
        if (i1 != -1 && currentActor.animId == 3) {
            currentActor.tryMoveDir(i1, i1, true);
            cycleIndex = 100;
            i = 1;
        }
        // Any activity hides the hint and restarts the 60-frame countdown. Otherwise, once the
        // countdown is below zero, the hint is set to state 12 on every call.
        if (i != 0) {
            if (buttonFire.sequence != -1) {
                buttonFire.sequence = -1;
                hintTimer = 60;
            }
        } else {
            hintTimer--;
            if (hintTimer < 0) {
                buttonFire.setSequence(12);
            }
        }
    }

    static final void resetLevel() {
        if (currentActor != null) {
            currentActor = null;
        }
        // Apart from clearing currentActor, this does the same as resetSession: scene 0, the
        // camera following actor 4, and the fire hint hidden.
        setScene(0);
        setCameraAnchor(actors[4], 0, 0);
        if (buttonFire != null) {
            buttonFire.sequence = -1;
            hintTimer = 60;
        }
    }

    static final void resetSession() {
        setScene(0);
        setCameraAnchor(actors[4], 0, 0);
        if (buttonFire != null) {
            buttonFire.sequence = -1;
            hintTimer = 60;
        }
    }

    static final void initPlayerActor() {
        Unit player = actors[3];
        // alias refers to the same Unit object as player. The code sets bit 0 in its behaviorFlags and
        // sets parts 0 and 1 to animation -1.
        Unit alias = player;
        player.behaviorFlags |= 0x1;
        alias.setPartAnim(0, -1);
        alias.setPartAnim(1, -1);
    }

    // Pause menu
    static final void updateScreenMode(boolean z) {
        // The whole routine is skipped while currentRoom is 1 and tutorialStep is 5.
        if (currentRoom == 1 && tutorialStep == 5) {
            return;
        }
        // On entry the current state is remembered. States 48 and 51 switch to menu 41 only
        // outside certain sub-states, and otherwise keep the game state. State 39 always goes to
        // 41, and everything else goes to 35. For example, 48 with subGameState 1 stays 48 and takes
        // the resume branch below.
        if (z) {
            pauseReturnState = gameState;
            if (gameState == 48) {
                if (subGameState != 1 && subGameState != 10 && subGameState != 11 && subGameState != 12) {
                    gameState = 41;
                }
            } else if (gameState == 51) {
                if (racePhase != 1 && racePhase != 16 && racePhase != 17) {
                    gameState = 41;
                }
            } else if (gameState == 39) {
                gameState = 41;
            } else {
                gameState = 35;
            }
        } else {
            // Leaving the menu restores the state remembered on entry.
            gameState = pauseReturnState;
        }
        // Menu 35 opens with row 0 selected and menu 41 with row 1; both pause sound channel 0.
        if (gameState == 35) {
            selectedRow = 0;
            playFrozen = true;
            requestSoundStart(0);
        } else if (gameState == 41) {
            selectedRow = 1;
            playFrozen = true;
            requestSoundStart(0);
        } else {
            dirtyFlags2 |= 16;
            dirtyFlags = Integer.MAX_VALUE;
            // A saved state of 34 means a popup was open, so playFrozen stays set for it.
            if (pauseReturnState != 34) {
                playFrozen = false;
            }
            requestSoundResume(0);
        }
        // The key states are cleared so the press that toggled the menu is not handled again on
        // the next frame.
        clearKeyStates();
    }

    // Options menu input
    static final void handleOptionsInput() {
        if (gameState != 35 && gameState != 36 && gameState != 41 && gameState != 42) {
            return;
        }
        // The main menus have 5 rows and the confirm screens 2. i1 = -2 means no screen change was
        // requested this frame.
        int i = gameState == 35 || gameState == 41 ? 5 : 2;
        int i1 = -2;
        // A nonzero result means the row was picked: a negative result acts as back and a positive
        // one as select. keyStates 3 and 4 adjust row 2 left and right, and key 15 steps it with
        // wrap-around.
        int i2 = updateMenuCursor(i);
        dirtyFlags2 &= -17;
        boolean z = keyStates[3] < 0;
        boolean z2 = keyStates[4] < 0;
        boolean z3 = false;
        boolean z4 = keyStates[15] < 0;
        if ((gameState == 35 || gameState == 41) && (i2 != 0 || z || z2)) {
            clearKeyStates();
            // Back sets the row to 0, and row 0 then resumes the game, so back always leaves the
            // pause menu.
            if (i2 < 0) {
                selectedRow = 0;
            }
            switch (selectedRow) {
                case 0: // Back to game
                    if (i2 != 0) {
                        dirtyFlags2 |= 16;
                        updateScreenMode(false);
                        // The music restarted on resume is track 10 in one specific situation, and
                        // bannerY otherwise.
                        if ((storyProgress == 14 || storyProgress == 97 || storyProgress == 104)
                                && actors[0].animId == 60) {
                            queueSoundPlay(0, 10, 0, 100, 0);
                        } else {
                            queueSoundPlay(0, bannerY, 0, 100, 0);
                        }
                        return;
                    }
                    break;
                case 1: // asks for confirmation
                    if (i2 != 0) {
                        lastSubMenu = 1;
                        if (gameState == 41) {
                            i1 = 42;
                        } else {
                            i1 = 36;
                        }
                    }
                    break;
                case 3:
                    // Sets gameState directly instead of through i1, so the end-of-frame
                    // transition code does not run for this row.
                    gameState = 81;
                    break;
                case 2: // four-step setting
                    int i3 = volumeLevel;
                    // Left and right clamp the value to 0..3, while key 15 wraps it. For example,
                    // 3 becomes 0. Volume is applied only when the value actually changed.
                    if (z) {
                        volumeLevel = volumeLevel == 0 ? 0 : volumeLevel - 1;
                    } else if (z2) {
                        volumeLevel = volumeLevel == 3 ? 3 : volumeLevel + 1;
                    }
                    if (z4) {
                        volumeLevel = volumeLevel == 3 ? 0 : volumeLevel + 1;
                    }
                    updateVolumePercent();
                    if (i3 != volumeLevel) {
                        applyVolume(volumePercent, false);
                    }
                    break;
                case 4: // asks for confirmation
                    if (i2 != 0) {
                        lastSubMenu = 4;
                        if (gameState == 41) {
                            i1 = 42;
                        } else {
                            i1 = 36;
                        }
                    }
                    break;
            }
        } else if ((gameState == 36 || gameState == 42) && i2 != 0) {
            // Back from a confirm screen returns to its parent: 36 goes to 35 and 42 goes to 41.
            if (i2 < 0) {
                i1 = gameState - 1;
            } else {
                switch (selectedRow) {
                    case 0:
                        if (gameState == 42) {
                            i1 = 41;
                        } else {
                            i1 = 35;
                        }
                        break;
                    case 1:
                        // Confirming from row 1 leads to state 4 and copies currentRoom into cloudIndex.
                        // Confirming from row 4 leads to state 63.
                        i1 = lastSubMenu == 1 ? 4 : 63;
                        if (i1 != 63 && i1 == 4) {
                            cloudIndex = currentRoom;
                        }
                        break;
                }
            }
        }
        // The row pitch is the font bar height plus 2, and the window is centred in the 208-pixel
        // screen. For example, barHeightUnit 10 gives a pitch of 12, a height of 67 and a top of
        // 71, and the first row is drawn at y 75.
        int i4 = barHeightUnit + 2;
        int i5 = i * i4 + 7;
        int i6 = 104 - (i5 >> 1);
        int i8 = i6 + 4;
        int i9 = 0;
        int i10 = 0;
        screenGraphics.setClip(0, 0, 208, 208);
        font.currentPalette = 3;
        if (gameState == 35 || gameState == 41) {
            drawPanel(26, i6, 156, i5, 16777215);
            for (int i11 = 0; i11 < i; i11++) {
                if (i11 == selectedRow) {
                    drawPanel(26, i8 + i11 * i4 - 1, 156, 12);
                    font.currentPalette = 1;
                } else {
                    font.currentPalette = 3;
                }
                String label = null;
                if (i11 == 2) {
                    // Only row 2 has a value label. It is drawn right-aligned at x 162, since
                    // anchor 24 is RIGHT|TOP.
                    label = formatText(7 + volumeLevel, volumeLevel > 0, volumeLevel < 3);
                }
                int i12 = i8 + i11 * i4;
                if (label != null) {
                    font.drawTextRestore(screenGraphics, label, 162, i12, 24);
                }
                // Rows 3 and 4 show strings 4 and 5, so string 3 is skipped in this menu.
                if (i11 >= 3) {
                    font.drawTextRestore(screenGraphics, getString(i11 + 1), 46, i12, 20);
                } else {
                    font.drawTextRestore(screenGraphics, getString(i11), 46, i12, 20);
                }
            }
        } else if (gameState == 36 || gameState == 42) {
            drawPanel(26, 78, 156, 42, 16777215);
            int i13 = 83;
            font.drawTextRestore(screenGraphics, getString(11), 104, 83, 17);
            for (int i14 = 0; i14 < i; i14++) {
                i13 += i4;
                if (i14 == selectedRow) {
                    drawPanel(26, i13 - 1, 156, 12);
                    font.currentPalette = 1;
                } else {
                    font.currentPalette = 3;
                }
                // The confirm rows show string 13 and then string 12.
                font.drawTextRestore(screenGraphics, getString(12 + (1 - i14)), 104, i13, 17);
            }
        }
        drawMessage();
        // The transition is applied after drawing, so this frame still shows the old screen.
        if (i1 != -2) {
            gameState = i1;
            if (i1 == 36 || i1 == 42) {
                selectedRow = 0;
                dirtyFlags = Integer.MAX_VALUE;
                return;
            }
            if (i1 == 35 || i1 == 41) {
                // Returning to the main menu puts the cursor back on the row that opened the
                // confirm screen.
                selectedRow = lastSubMenu;
                return;
            }
            // Every other target ends the modal state.
            playFrozen = false;
        }
    }

    // Moves a cursor over hit regions; fire plays one of the region's animations
    static final void updateEnemyAi() {
        if (blockInput) {
            return;
        }
        // frameTable[0][0] selects a group of 11 heightMap rows and an origin pair from
        // lineHeights. The origin is subtracted from the cursor before each rectContainsPoint
        // test.
        byte i = frameTable[0][0];
        int i2 = lineHeights[(i << 1) + 0];
        int i3 = lineHeights[(i << 1) + 1];
        int i4 = i * 11;
        boolean z = false;
        int i5 = 0;
        int i6 = 0;
        // While animation 36 plays, input is ignored until actor 2 reaches animId 1. Then actor 0
        // is marked finished and scene 0 is restored.
        if (actors[0].kind == 36) {
            if (actors[2].animId == 1) {
                actors[0].active = true;
                actors[0].cooldown = 10;
                setScene(0);
            }
            return;
        }
        if (keyStates[6] < 0 && actors[2].animId > 5) {
            animStep = -2;
        }
        // While the cursor is parked, holding key 3 returns it to the last region's column and the
        // saved y. A fire press sets state 1 on the cursor. A fire release, or the forced -2 exit,
        // starts animation 36 and hides the cursor and the hint.
        if (animStep != -1) {
            if (keyStates[3] > 1 && animStep != -2) {
                heroTileX = heightMap[i4 + 11 - 1][2] + i2;
                columnOffset = animStep;
                animStep = -1;
                return;
            }
            if (keyStates[5] == 1 && animStep != -2) {
                cursorActor.setSequence(1);
                return;
            }
            if (keyStates[5] < 0 || animStep == -2) {
                actors[0].setKind(36);
                dirtyFlags |= 11;
                cursorActor.sequence = -1;
                buttonFire.sequence = -1;
                animStep = -1;
                actors[4].extraB = 1;
            }
            return;
        }
        // Only the first direction key found in this order moves the cursor in a frame. Straight
        // moves are 12 pixels and diagonal moves are 8 on each axis.
        if (keyStates[1] > 0) {
            i5 = 0;
            i6 = -12;
            z = true;
        } else if (keyStates[2] > 0) {
            i5 = 0;
            i6 = 12;
            z = true;
        } else if (keyStates[3] > 0) {
            i5 = -12;
            i6 = 0;
            z = true;
        } else if (keyStates[4] > 0) {
            i5 = 12;
            i6 = 0;
            z = true;
        } else if (keyStates[7] > 0) {
            i5 = -8;
            i6 = -8;
            z = true;
        } else if (keyStates[8] > 0) {
            i5 = 8;
            i6 = -8;
            z = true;
        } else if (keyStates[9] > 0) {
            i5 = -8;
            i6 = 8;
            z = true;
        } else if (keyStates[10] > 0) {
            i5 = 8;
            i6 = 8;
            z = true;
        } else if (keyStates[5] == 1 || (keyStates[5] > 1 && actors[2].isPartDone(0))) {
            z = true;
            int[] iArr = null;
            // The loop finds the first of the 11 rows whose rectangle contains the cursor. If none
            // does, iArr is left holding row 10, because the loop stops on i8 < 11 before making
            // another assignment.
            for (int i8 = 0; i8 < 11 && !rectContainsPoint(iArr = heightMap[i4 + i8], heroTileX - i2, columnOffset - i3); i8++) {}
            actors[0].adjustStat(5, 300);
            randomRange(400, 400);
            // Entries 4 onward of the row give the animations to pick from, and entry 7 also gives
            // the cursor state.
            int i9 = iArr[4 + randomRange(0, 3)];
            actors[0].setKind(i9);
            cursorActor.setSequence(iArr[7]);
        } else if (keyStates[5] < 0) {
            cursorActor.setSequence(0);
            int i10;
            // On release, an idle animation is chosen from 38, 44, 41 and 51 by the random value.
            if ((i10 = randomRange(0, 4)) == 0) {
                actors[0].setKind(38);
            } else if (i10 == 1) {
                actors[0].setKind(44);
            } else if (i10 == 2) {
                actors[0].setKind(41);
            } else if (i10 == 3) {
                actors[0].setKind(51);
            }
        } else if (keyStates[5] == 0) {
            if (cursorActor.sequence != 0) {
                cursorActor.setSequence(0);
            }
            // Idle animation 38 chains into 51 once actor 2 reaches animId 9.
            if (actors[0].kind == 38 && actors[2].animId == 9) {
                actors[0].setKind(51);
            }
        } else if (keyStates[5] > 1) {
            z = true;
        }
        if (z) {
            if (buttonFire.sequence != -1) {
                buttonFire.sequence = -1;
                hintTimer = 60;
            }
        } else {
            hintTimer--;
            if (hintTimer < 0) {
                buttonFire.setSequence(8);
            }
        }
        if (i5 != 0 || i6 != 0) {
            heroTileX += i5;
            columnOffset += i6;
            // Row 10 of the group bounds the cursor. A move that leaves it to the right parks the
            // cursor at 184, 157 and saves the old y in animStep. Any other exit undoes the move.
            // For example, x 100 moved by -12 to 88 goes back to 100.
            if (!rectContainsPoint(heightMap[i4 + 11 - 1], heroTileX - i2, columnOffset - i3)) {
                if (i5 > 0) {
                    animStep = columnOffset - i6;
                    heroTileX = 184;
                    columnOffset = 157;
                    cursorActor.setSequence(0);
                    int i11;
                    if ((i11 = randomRange(0, 2)) == 0) {
                        actors[0].setKind(38);
                    } else {
                        actors[0].setKind(41);
                    }
                    return;
                }
                int i12 = i5 * -1;
                int i13 = i6 * -1;
                heroTileX += i12;
                columnOffset += i13;
            }
        }
    }

    // Inserts line breaks at spaces so each line stays below the given width
    static final String wrapText(String str, int i) {
        // i2 is the start of the current line and i3 the exclusive end being measured. i4 is
        // nonzero once a space has been seen inside the line.
        int i2 = 0;
        int i3 = 1;
        int i4 = 0;
        String str2 = "";
        do {
            // A '^' is never left as the last measured character; the character after it is taken
            // in the same step.
            if (str.charAt(i3 - 1) == '^') {
                i3++;
            }
            font.layoutText(str.substring(i2, i3));
            if (SpriteSheet.textWidth >= i) {
                // When the line is too wide and holds a space, the break falls back to the last
                // space. For example, if "one two th" reaches the limit, the code emits "one two"
                // and continues at "three".
                if (i4 > 0) {
                    if (str.charAt(i3) == ' ') {
                        i3--;
                    }
                    while (i3 >= 0 && str.charAt(i3) != ' ') {
                        i3--;
                    }
                } else {
                    // With no space in the line, the break moves forward to the next space. If
                    // there is none, the rest is returned unbroken even though it is wider than
                    // the limit.
                    while (i3 < str.length() && str.charAt(i3) != ' ') {
                        i3++;
                    }
                    if (i3 == str.length()) {
                        return str2 + str.substring(i2, i3);
                    }
                }
                str2 = str2 + str.substring(i2, i3) + "\n";
                // The next line starts just after the space, so the space itself is dropped.
                i3 = (i2 = i3 + 1) + 1;
                i4 = 0;
            } else if (i3 < str.length()) {
                if (str.charAt(i3) == ' ') {
                    i4 = i3 - i2;
                }
                i3++;
            }
        } while (i3 < str.length());
        return str2 + str.substring(i2, i3);
    }

    static final int countLines(String str) {
        // Counts the '\n' characters plus one, so an empty string counts as 1.
        int i = 1;
        for (int i2 = 0; i2 < str.length(); i2++) {
            if (str.charAt(i2) == '\n') {
                i++;
            }
        }
        return i;
    }

    static final void queueMessage(int i, int i2) {
        // Queues a message: i is the first string index and i2 the number of pages.
        // beginMessageDisplay shows it later.
        queuedMessageId = i;
        comboCount = i2;
        actors[24].setPartAnim(0, 1);
        setCameraTarget(2, actors[24], 0, 0, 0);
        busy = true;
        // Actor 4 is placed on actor 24's position.
        actors[4].posX = actors[24].posX;
        actors[4].posY = actors[24].posY;
    }

    static final void openConfirm(int i) {
        // The popup is created on first use and dropped again by updateConfirmPopup, so each call
        // after a close builds a new one.
        if (confirmPopup == null) {
            actors[33].setPartAnim(0, -1);
            actors[33].behaviorFlags |= 1;
            confirmPopup = new Actor(sprites[51], 104, 96, null);
            confirmPopup.sequence = -1;
        }
        confirmPopup.setSequence(2);
        confirmPopup.loops = false;
        confirmPopup.flags |= 64;
        // popupReturnState is overwritten every time. Unlike beginMessageDisplay, this does not check
        // whether a popup is already open.
        popupReturnState = gameState;
        gameState = 34;
        playFrozen = true;
    }

    static final boolean updateConfirmPopup() {
        // Returns false while pause menu 35 or 36 is up, so the menu is handled instead. true
        // means the popup used this frame.
        if (gameState == 35 || gameState == 36) {
            return false;
        } else if (confirmPopup == null || confirmPopup.sequence == -1) {
            return false;
        } else {
            confirmPopup.paint(screenGraphics);
            confirmPopup.advance();
            // The popup closes on the first update where it reports finished. It then restores the
            // saved state, runs script 32 and releases its object.
            if (confirmPopup.finished) {
                if (storyProgress != 112 && storyProgress != 113) {
                    queueSoundPlay(0, 12, 1, 100, 0);
                }
                confirmPopup.sequence = -1;
                gameState = popupReturnState;
                playFrozen = false;
                handleEvent(32, 0);
                confirmPopup = null;
                System.gc();
                Thread.yield();
            }
            return true;
        }
    }

    static final void beginMessageDisplay() {
        // Does nothing unless queueMessage queued a message, and clears the queue by resetting queuedMessageId
        // to -1.
        if (queuedMessageId == -1) {
            return;
        }
        messagePopup = new Actor(backdropStage, 104, 96, null);
        messagePopup.sequence = -1;
        itemName = getString(queuedMessageId);
        itemName = wrapText(itemName, 110);
        dragStart = queuedMessageId;
        pagesLeft = comboCount;
        queuedMessageId = -1;
        messagePopup.setSequence(1);
        messagePopup.loops = false;
        messagePopup.flags |= 64;
        actors[24].setPartAnim(0, -1);
        clearCameraTarget();
        // When a popup state, 34 or 40, is already active, the saved state is kept rather than
        // replaced by it.
        if (gameState != 34 && gameState != 40) {
            popupReturnState = gameState;
        }
        gameState = 34;
        playFrozen = true;
    }

    static final boolean updateMessagePopup() {
        if (gameState == 35 || gameState == 36) {
            return false;
        } else if (messagePopup == null || messagePopup.sequence == -1) {
            return false;
        } else {
            messagePopup.paint(screenGraphics);
            messagePopup.advance();
            dirtyFlags |= 8;
            if (messagePopup.finished) {
                font.currentPalette = 3;
                // The text appears only once the popup is opened. The anchor of 3 is
                // HCENTER|VCENTER, which centres it at 104, 96.
                font.drawText(screenGraphics, itemName, 104, 96, 3);
                if (keyStates[5] < 0) {
                    // The fire release is consumed so other handlers do not see it. Each release
                    // shows the next page. For example, queueMessage(50, 3) shows strings 50, 51 and
                    // 52, and the popup closes on the third release.
                    keyStates[5] = 0;
                    pagesLeft--;
                    if (pagesLeft == 0) {
                        messagePopup.sequence = -1;
                        boxDelay = -1;
                        dialogLocked = false;
                        if (paused) {
                            enterMenu();
                            paused = false;
                        }
                        // A pending dirty flag bumps storyProgress and moves any positive bulletCount
                        // into cameraMode before the saved state is restored.
                        if (dirty) {
                            if (bulletCount > 0) {
                                cameraMode = bulletCount;
                                bulletCount = 0;
                            }
                            storyProgress++;
                            dirty = false;
                        }
                        gameState = popupReturnState;
                        playFrozen = false;
                        handleEvent(10, 0);
                        // The garbage-collection pass is skipped when storyProgress is 29.
                        if (storyProgress != 29) {
                            System.gc();
                            Thread.yield();
                        }
                    } else {
                        dragStart++;
                        itemName = getString(dragStart);
                        itemName = wrapText(itemName, 110);
                    }
                }
            }
            return true;
        }
    }

    /**
     * i is the title string index, i2 the first page and i3 the page count. The first page wraps
     * at 74 pixels, while later pages in updateItemPopup wrap at 120.
     */
    static final void showDialog(int i, int i2, int i3, SpriteSheet sprite, int i4) {
        dragY = i;
        dragStart = i2;
        pagesLeft = i3;
        frameSprite = sprite;
        boxPictureFrame = i4;
        itemName = getString(dragStart);
        itemName = wrapText(itemName, 74);
        activeEffect.setSequence(0);
        activeEffect.loops = false;
        activeEffect.flags |= 64;
        armorPoints = -1;
        // popupReturnState is always overwritten here.
        popupReturnState = gameState;
        if (storyProgress != 112 && storyProgress != 113) {
            queueSoundPlay(0, 12, 1, 100, 0);
        }
        gameState = 34;
        playFrozen = true;
    }

    static final boolean updateItemPopup() {
        if (gameState == 35 || gameState == 36) {
            return false;
        } else if (activeEffect == null || activeEffect.sequence == -1) {
            return false;
        } else {
            activeEffect.paint(screenGraphics);
            activeEffect.advance();
            font.currentPalette = 3;
            // The title is drawn on 3 of every 6 frames, so it blinks.
            if (frameTick % 6 > 2) {
                font.drawTextRestore(screenGraphics, getString(dragY), 104, 39, 3);
            }
            font.drawTextRestore(screenGraphics, itemName, 47, 59, 20);
            // Pages advance only after the popup reports finished. A fire release that arrives
            // earlier is left in keyStates.
            if (activeEffect.finished && keyStates[5] < 0) {
                keyStates[5] = 0;
                pagesLeft--;
                if (pagesLeft == 0) {
                    armorPoints = -1;
                    boxDelay = -1;
                    dialogLocked = false;
                    activeEffect.sequence = -1;
                    if (paused) {
                        enterMenu();
                        paused = false;
                    }
                    if (dirty) {
                        if (bulletCount > 0) {
                            cameraMode = bulletCount;
                            bulletCount = 0;
                        }
                        storyProgress++;
                        dirty = false;
                    }
                    // loopFlag copies storyProgress into savedProgress after any increment from the dirty
                    // step above.
                    if (loopFlag) {
                        savedProgress = storyProgress;
                        loopFlag = false;
                    }
                    gameState = popupReturnState;
                    playFrozen = false;
                    handleEvent(33, 0);
                    System.gc();
                    Thread.yield();
                } else {
                    dragStart++;
                    itemName = getString(dragStart);
                    itemName = wrapText(itemName, 120);
                }
                // The sound is queued on every accepted press, including the one that closes the
                // dialog.
                queueSoundPlay(0, bannerY, 0, 100, 0);
            }
            return true;
        }
    }

    /*
     * Runs the game's modal text boxes and a camera target marker on a 208-pixel-square screen.
     * showMessage or showBubble load a string and lay out a box in shared static fields: boxType
     * holds the box kind, plus itemName, boxWidth, pagesLeft, boxDelay and busyTimer. paintDialog then
     * runs once per frame to draw the box, read keyStates and turn pages, and hands floating speech
     * bubbles to paintBubble. When a box finishes, paintDialog restores gameState from popupReturnState and
     * runs script 33. setCameraTarget stores a target in camX2/bonusCount2, and drawCameraSprite draws
     * the marker and an edge arrow pointing to it.
     */
	/**
	 * Lays out a centred box of kind type: 0 paged text, 1 choice list, 2 single confirm, 3 boss
	 * speech, 8 name entry. dragY is the string id, firstOption and dragStart give the option
	 * strings and their count, and boxDelay is a frame delay before the box takes over, with -1
	 * meaning at once.
	 */
	static final void showMessage(int type, int dragY, int firstOption, int dragStart, int boxDelay, int pageCount, SpriteSheet frameSprite, int boxPictureFrame) {
		// Opening countdown: while boxClosing is 0, paintDialog lowers it to 0 and stops there.
		// Boss speech starts at 0.
		busyTimer = 3;
		boxClosing = 0;
		boxType = type;
		GameCanvas.boxDelay = boxDelay;
		GameCanvas.pagesLeft = pageCount;
		GameCanvas.frameSprite = frameSprite;
		GameCanvas.boxPictureFrame = boxPictureFrame;
		messageTimer = 0;
		if (boxType == 3) {
			busyTimer = 0;
		}
		GameCanvas.dragY = dragY;
		GameCanvas.dragStart = dragStart;
		// Only string 167 sets messageTicks here; other strings leave it unchanged.
		if (GameCanvas.dragY == 167) {
			messageTicks = 1;
		}
		itemName = getString(dragY);
		// Wrap width: 131 pixels for the 141-wide panel, 118 for the 124-wide boss panel.
		int textSpace = 131;
		if (boxType == 3) {
			textSpace = 118;
		}
		itemName = wrapText(itemName, textSpace);
		// Options go below a blank line, one per line, so the last dragStart lines of the text are
		// the selectable rows.
		if (boxType == 1) {
			itemName = itemName + "\n\n";
			for (int i = 0; i < dragStart; i++) {
				itemName = itemName + getString(firstOption + i);
				if (i + 1 < dragStart) {
					itemName = itemName + "\n";
				}
			}
		}
		// Height is lines times the line height frameOffsetY[0], plus 5. With 3 lines of 12 this
		// gives 41, which the minimum below raises to 43.
		int lineCount = countLines(itemName);
		int textHeight = lineCount * font.frameOffsetY[0];
		textHeight += 5;
		if (boxType == 1) { //combobox
			int maxLen = -1, maxId = 0;
			for (int i = 0; i < dragStart; i++) {
				String s = getString(firstOption + i);
				font.layoutText(s);
				int len = SpriteSheet.textWidth;
				if (maxLen < len) {
					maxLen = len;
				}
			}
			// Puts the ">" column 8 pixels left of the widest option, whose text is centred at 104
			// (34 + 70). A 60-wide option gives boxX 32, so the cursor is at x 66 and the text
			// starts at 74.
			boxX = 70 - (maxLen / 2 + 8);
			// Offset of the first option row: full text height minus the option rows, plus 1.
			boxY = textHeight - dragStart * font.frameOffsetY[0] + 1;
			cursorIndex = 0;
		} else if (boxType == 8) { //name entry
			int slot = 0;
			if (storyProgress == 125) {
				slot = 1;
			}
			cursorIndex = 0;
			packBuffer = new byte[5];

			// A blank name falls back to string 28.
			entryText[slot] = entryText[slot].trim();
			if (entryText[slot] == "" || entryText[slot].length() == 0) {
				entryText[slot] = getString(28);
			}
			// paintDialog edits packBuffer in place and writes it back to entryText[slot] on
			// confirm.
			packBuffer = (entryText[slot]).getBytes();
			currentText = new String(packBuffer);
			setPendingScene(0);
			boxY = textHeight;
			// A value of -1 makes paintDialog re-measure the cursor position on its first pass.
			comboCount = -1;
		}
		if (textHeight > 43) {
			boxWidth = textHeight;
		} else {
			boxWidth = 43;
		}
		if (GameCanvas.frameSprite != null && GameCanvas.boxPictureFrame != -1) {
			boxWidth += 40;
		}
		// With no delay, the box takes over the game state now instead of after paintDialog's
		// countdown. armorPoints 1 makes the normal panel blink.
		if (GameCanvas.boxDelay == -1) {
			if (GameCanvas.armorPoints == 0) {
				GameCanvas.armorPoints = 1;
			}
			// The world map and states 66, 67, 73 and 78 keep their state and skip the takeover.
			if (currentRoom == 1 || gameState == 66 || gameState == 67 || gameState == 73 || gameState == 78) {
				return;
			}
			// popupReturnState keeps the state to return to, and dialog states 34 and 40 never overwrite
			// it, so nested boxes still return to the first one.
			if (gameState != 34 && gameState != 40) {
				popupReturnState = gameState;
			}
			if (gameState == 51 || gameState == 48 || gameState == 39 || gameState == 40 || gameState == 41 || gameState == 42) {
				gameState = 40;
			} else {
				gameState = 34;
			}
			playFrozen = true;
		}
	}

	/**
	 * Starts closing. paintDialog sets busyTimer to 0 on each pass while boxClosing is 1, so the
	 * box finishes on the pass after this call. The call itself comes after that reset, and that
	 * same pass only lowers busyTimer from 3 to 2.
	 */
	static final void closeMessageBox() {
		dirtyFlags2 |= 0x10;
		busyTimer = 3;
		boxClosing = 1;
		dialogLocked = false;
	}

	/**
	 * The early returns set priority: the three popups, then the status label, busy, bubbles
	 * (types 5-7), no box (busyTimer < 0), and the pending delay. Only after these does the
	 * centred box draw and take input.
	 */
	static final void paintDialog() {
		SpriteSheet.resetArgs();
		if (updateItemPopup()) {
			return;
		}
		if (updateMessagePopup()) {
			return;
		}
		if (updateConfirmPopup()) {
			return;
		}
		if (menuOpen) {
			// Width comes from SpriteSheet.textWidth left by the latest font.layoutText, so statusText
			// must be the last string measured.
			int w2 = SpriteSheet.textWidth + 6;
			drawPanel(boxX, boxY, w2, 20, 0xFFFFFF);
			int textX = boxX + (w2 >> 1);
			int textY = boxY + 10 - 2;
			int hrc = font.currentPalette;
			font.currentPalette = 3;
			font.drawText(screenGraphics, statusText, textX, textY, 3);
			font.currentPalette = hrc;
			return;
		}
		if (busy) {
			return;
		}
		if (boxType >= 5 && boxType <= 7) {
			paintBubble();
			return;
		}
		if (busyTimer < 0) {
			return;
		}
		// The delay is frozen in states 35, 36, 41 and 42. When it reaches -1, the takeover runs
		// as in showMessage: sound 1 plays unless player 1 is active, state 78 is kept, and 41
		// maps to 34 here.
		if (boxDelay >= 0) {
			if (gameState != 35 && gameState != 36 && gameState != 41 && gameState != 42) {
				boxDelay--;
			}
			if (boxDelay == -1) {
				if (armorPoints == 0) {
					if (!isPlayerActive(1, true)) {
						queueSoundPlay(1, -1, 1, 100, 0);
					}
					armorPoints = 1;
				}
				if (gameState != 34 && gameState != 40) {
					popupReturnState = gameState;
				}
				if (gameState == 78) {
				} else if (gameState == 51 || gameState == 48 || gameState == 39 || gameState == 40 || gameState == 42) {
					gameState = 40;
				} else {
					gameState = 34;
				}
				playFrozen = true;
			}
			return;
		}
		dialogLocked = false;
		screenGraphics.setClip(0, 0, 208, 208);

		int w4 = 0;
		// While closing, the countdown is forced to 0, so the check at the end of this method
		// finishes the box on this pass.
		if (boxClosing == 0) {
			w4 = 0;
		} else {
			busyTimer = 0;
		}
		int yOffset = 0;
		// Mode 19 lifts the panel so its bottom edge sits at y 170 (59 + 111 - boxWidth +
		// boxWidth).
		if (dialogMode == 19) {
			yOffset = 170 - boxWidth - 59;
		}
		if (boxType == 3) { //BossTalk
			drawPanel(5, 86 - (boxWidth >> 1), 124, boxWidth, 0xFFFFFF);
			screenGraphics.setColor(0xFFFFFF);
			screenGraphics.fillTriangle(129, 105, 140, 105, 129, 95);
			screenGraphics.setColor(0xFFFFFF);
			screenGraphics.drawLine(129, 104, 129, 94);
			screenGraphics.setColor(5263464);
			screenGraphics.drawLine(129, 105, 140, 105);
			screenGraphics.drawLine(129, 94, 140, 105);
		} else if (currentRoom == 1) { //WorldMap
			// World-map panel height depends on the string: id 29 is shorter, and the id built
			// from frameTable is tallest.
			if (dragY == 29) {
				drawPanel(34, 56, 141, 75, 0xFFFFFF);
			} else if (dragY == 18 + frameTable[0][0] * 3 + frameTable[0][1]) {
				drawPanel(34, 38, 141, 130, 0xFFFFFF);
			} else {
				drawPanel(34, 56, 141, 100, 0xFFFFFF);
			}
		} else { //Normal
			int boxColor = 0xFFFFFF;
			// Switches colour every two frames by bit 1 of frameTick.
			if (armorPoints == 1) {
				if ((frameTick & 2) == 0) {
					boxColor = 16645041;
				}
			}
			drawPanel(34, 59 + yOffset, 141, boxWidth, boxColor);
		}

		int textX = 104;
		int textY = 59 + (boxWidth >> 1) - 2;
		int hrc = 3;
		if (boxType == 3) {
			textX = 67;
			textY = 84;
		}
		font.currentPalette = 3;
		// In world-map mode the region sprite draws record 0 of sequence boxPictureFrame in its frameTable palette with
		// text anchor 17. Any other picture is drawn 20 above the text, and the text moves down by
		// a quarter of the height.
		if (frameSprite != null && boxPictureFrame != -1) {
			if (currentRoom == 1 && frameSprite == sprites[2 + frameTable[0][0]]) {
				hrc = 17;
				textY = 96 - (boxWidth >> 1) + 40;
				frameSprite.currentPalette = frameTable[0][1];
				frameSprite.drawFrameRecord(screenGraphics, boxPictureFrame, 0, textX, textY - 10, 0, 0, 0);
			} else {
				drawSprite(frameSprite, boxPictureFrame, 0, textX, textY - 20);
				buttonLeft.frameIndex = 0;
				textY += (boxWidth >> 2);
			}
		}
		font.drawText(screenGraphics, itemName, textX, textY + yOffset, hrc);
		if (boxType == 1) { //ComboBox
			if (gameState != 35 && gameState != 36) {
				// A negative keyStates entry reads as a press. Up and down wrap within the
				// dragStart options. Confirm consumes key 5 and closes, with the choice left in
				// cursorIndex; in state 78, choice 0 calls resetMenu2 and any other choice clears
				// idleTick.
				if (GameCanvas.keyStates[1] < 0) {
					cursorIndex = cursorIndex == 0 ? dragStart - 1 : cursorIndex - 1;
				} else if (GameCanvas.keyStates[2] < 0) {
					cursorIndex = cursorIndex == dragStart - 1 ? 0 : cursorIndex + 1;
				} else if (GameCanvas.keyStates[5] < 0) {
					GameCanvas.keyStates[5] = 0;
					pagesLeft--;
					closeMessageBox();
					if (gameState == 78) {
						if (cursorIndex == 0) {
							resetMenu2();
						} else {
							idleTick = 0;
						}
					}
				}
			}
			int sx = 34 + boxX;
			int sy = 59 + boxY - 1;
			// Cursor row is boxY + cursorIndex * line height. With boxY 30, height 12 and index 2:
			// sy = 59 + 30 - 1 + 24 = 112.
			int chunk = font.frameOffsetY[0] & 0x0ff;
			if (currentRoom == 1 && frameSprite == sprites[2 + frameTable[0][0]]) {
				sy = 96 + yOffset - (boxWidth >> 1) + boxY + 40 - 1;
			}
			font.drawTextRestore(screenGraphics, ">", sx, sy + cursorIndex * chunk, 6);
		} else if (boxType == 8) {
			int a = 0, b = 0;
			int slot = 0;
			if (storyProgress == 125) {
				slot = 1;
			}
			if (gameState == 35 || gameState == 36 || gameState == 41 || gameState == 42) {
			} else {
				// Editing continues through applyComboInput until key 15 is pressed or key 5 is in
				// state 1 without isKeyHeld. Then pagesLeft drops, the box closes at 0, and the
				// buffer is saved to the name slot.
				if (GameCanvas.keyStates[15] >= 0 && (GameCanvas.keyStates[5] != 1 || isKeyHeld)) {
					applyComboInput(packBuffer);
				} else {
					pagesLeft--;
					if (pagesLeft == 0) {
						closeMessageBox();
						busyTimer = 0;
					}
					entryText[slot] = new String(packBuffer);
				}
			}
			// cursor position is measured only once per entry
			if (comboCount <= 0) {
				font.layoutText(currentText.toString());
				int w6 = SpriteSheet.textWidth;
				// Adds glyph advances up to the cursor. Width is frameOffsetX[pieceData[g*4]] minus
				// pieceData[g*4+1] (g = charIndexMap[c]), plus the gap pieceData[1] on every glyph except the cursor's
				// own. Spaces use frameOffsetX[0], and a space under the cursor stores its width in
				// boxX instead.
				for (int i = 0; i <= cursorIndex; i++) {
					if (packBuffer[i] > 32) { //char
						int chunk = font.pieceData[(font.charIndexMap[packBuffer[i]] & 0xff) << 2] & 0x0ff;
						if (i == cursorIndex) {
							a += (font.frameOffsetX[chunk] & 0x0ff) - font.pieceData[((font.charIndexMap[packBuffer[i]] & 0xff) << 2) + 1];
						} else {
							a += (font.frameOffsetX[chunk] & 0x0ff) - font.pieceData[((font.charIndexMap[packBuffer[i]] & 0xff) << 2) + 1] + font.pieceData[1];
						}
					} else if (packBuffer[i] == 32) { //space
						if (i == cursorIndex) {
							boxX = font.frameOffsetX[0] & 0x0ff;
						} else {
							a += (font.frameOffsetX[0] & 0x0ff) + font.pieceData[1] - 1;
						}
					}
				}
				// Left edge of the centred text plus the cursor offset. A positive result skips
				// re-measuring on later frames.
				comboCount = 104 - (w6 >> 1) + a;
			}
			int sy = 124 + GameCanvas.barHeightUnit + (GameCanvas.barHeightUnit >> 1);
			String s = new String(packBuffer);
			drawTextWithCursor(screenGraphics, s, 94, sy);
		} else if (boxType == 2) {
			if (gameState != 35 && gameState != 36 && gameState != 41 && gameState != 42) {
				if (GameCanvas.keyStates[5] < 0) {
					{
						closeMessageBox();
					}
				}
			}
		} else if (boxType == 0) {
			// The ">" more-pages marker shows 3 of every 6 frames.
			if (pagesLeft > 1) {
				if ((frameTick % 6) > 2) {
					font.drawTextRestore(screenGraphics, ">", 165, 49 + boxWidth + yOffset, 20);
				}
			}
			if (gameState == 35 || gameState == 36 || gameState == 41 || gameState == 42) {
			} else {
				// Each confirm shows the next string id and drops the picture, since boxWidth is
				// recomputed without its 40 extra. The last page sets every dirty flag and
				// messageTicks -1, then starts closing.
				if (GameCanvas.keyStates[5] < 0) {
					GameCanvas.keyStates[5] = 0;
					pagesLeft--;
					frameSprite = null;
					boxPictureFrame = -1;
					if (pagesLeft == 0) {
						dirtyFlags = Integer.MAX_VALUE;
						messageTicks = -1;
						closeMessageBox();
					} else {
						dragY++;
						itemName = getString(dragY);
						itemName = wrapText(itemName, 131);
						int lineCount = countLines(itemName);
						int textHeight = lineCount * font.frameOffsetY[0];
						textHeight += 5;
						if (textHeight > 43) {
							boxWidth = textHeight;
						} else {
							boxWidth = 43;
						}
					}
				}
			}
		} else if (boxType == 3) { //bosstalk
			if (pagesLeft > 1) {
				if ((frameTick % 6) > 2) {
					font.drawTextRestore(screenGraphics, ">", 119, 76 + (boxWidth >> 1), 20);
				}
			}
			if (gameState == 35 || gameState == 36 || gameState == 41 || gameState == 42) {
			} else {
				// The last boss page ends at once, with no closing countdown. It hides bossMarker,
				// restores popupReturnState and sets busyTimer to -1.
				if (GameCanvas.keyStates[5] < 0) {
					pagesLeft--;
					if (pagesLeft == 0) {
						if (bossMarker != null) {
							bossMarker.sequence = -1;
						}
						dirtyFlags = Integer.MAX_VALUE;
						gameState = popupReturnState;
						playFrozen = false;
						busyTimer = -1;
					} else {
						dragY++;
						itemName = getString(dragY);
						itemName = wrapText(itemName, 118);
						int lineCount = countLines(itemName);
						int textHeight = lineCount * font.frameOffsetY[0];
						textHeight += 5;
						if (textHeight > 43) {
							boxWidth = textHeight;
						} else {
							boxWidth = 43;
						}
					}
				}
			}
		}
		// Opening (boxClosing 0) counts down to 0 and stops; closing counts below 0 to finish. The
		// count is frozen in states 35, 36, 41 and 42.
		if (boxClosing == 0 && busyTimer > 0 || boxClosing == 1 && busyTimer >= 0) {
			if (gameState == 35 || gameState == 36 || gameState == 41 || gameState == 42) {
			} else {
				busyTimer--;
			}
			if (boxClosing == 1 && busyTimer < 0 && boxType != 0 && actionStep != -1) {
				hasExit = true;
			}
			// Order matters: dirty advances storyProgress before loopFlag copies it, so savedProgress
			// gets the advanced value.
			if (busyTimer < 0) {
				// drawCameraSprite hides the marker while cameraMode is 0 or less, so a negated
				// mode reappears here.
				if (cameraMode < 0) {
					cameraMode = -cameraMode;
				}
				GameCanvas.armorPoints = -1;
				if (paused) {
					enterMenu();
					paused = false;
				}
				if (dirty) {
					if (bulletCount > 0) {
						cameraMode = bulletCount;
						bulletCount = 0;
					}
					storyProgress++;
					dirty = false;
				}
				if (loopFlag) {
					savedProgress = storyProgress;
					loopFlag = false;
				}
				if (messageTicks < 0) {
					dirtyFlags |= 8 + 2 + 1;
				}
				// States 66, 67, 73 and 78 keep their state when the box closes.
				if (gameState == 66 || gameState == 67 || gameState == 73 || gameState == 78) {
				} else {
					gameState = popupReturnState;
					playFrozen = false;
				}
				handleEvent(33, 0);
			}
		}
	}

	/**
	 * Fills the box, then draws bevel lines: an inner top/left edge, an outline 2 pixels out, a
	 * two-tone shadow on the right and bottom, and a final outer line. The whole shape covers
	 * x-2..x+width+3 and y-2..y+height+3.
	 */
	static final void drawPanel(int x, int y, int width, int height, int color) {
		screenGraphics.setColor(color);
		screenGraphics.fillRect(x, y, width, height);
		screenGraphics.setColor(7895195);
		screenGraphics.fillRect(x - 1, y - 1, width + 3, 1);
		screenGraphics.fillRect(x - 1, y - 1, 1, height + 3);
		screenGraphics.setColor(5263464);
		screenGraphics.drawRect(x - 2, y - 2, width + 4, height + 4);
		screenGraphics.setColor(12698077);
		screenGraphics.fillRect(x, y + height, width + 1, 1);
		screenGraphics.fillRect(x + width, y, 1, height + 1);
		screenGraphics.setColor(10526912);
		screenGraphics.fillRect(x, y + height + 1, width + 2, 1);
		screenGraphics.fillRect(x + width + 1, y, 1, height + 2);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(x - 1, y + height + 3, width + 5, 1);
		screenGraphics.fillRect(x + width + 3, y - 1, 1, height + 4);
	}

	/**
	 * Sets up a floating bubble (types 5, 7 or others). It is ignored while a delay is pending or
	 * dialogLocked is set. busyTimer -1 keeps paintDialog from treating it as a centred box.
	 */
	static final void showBubble(int type, int dragY, int pageCount) {
		if (boxDelay > 0) {
			return;
		}
		if (dialogLocked) {
			return;
		}
		busyTimer = -1;
		boxType = type;
		GameCanvas.dragY = dragY;
		GameCanvas.pagesLeft = pageCount;
		if (dragY >= 0) {
			itemName = getString(dragY);
		} else if (dragY == -1) {
			// Id -1 shows name slot 0 plus "!", padded with spaces to at least 6 characters. For
			// example, "Bob" becomes "Bob!" plus 2 spaces.
			itemName = entryText[0] + "!";
			if (entryText[0].length() < 5) {
				itemName += "     ".substring(0, 5 - entryText[0].length());
			}
		}
		font.layoutText(itemName);
		boxWidth = SpriteSheet.textWidth + 20;
		if (hasExtraPad) {
			boxWidth += 20;
		}
		// Type 5 follows actor 4 for 20 frames. Type 7 lasts 5 frames and anchors to actor 4 only
		// when pagesLeft is -1. Other types last 10 frames, at actor 2 offset by (-80, -44) when
		// pagesLeft is 0, otherwise at actor 0. Positions shift right by 8 to get pixels.
		if (boxType == 5) {
			boxX = actors[4].parts[0].fixedX >> 8;
			boxY = actors[4].parts[0].fixedY >> 8;
			boxDelay = 20;
		} else if (boxType == 7) {
			if (GameCanvas.pagesLeft == -1) {
				boxX = actors[4].parts[0].fixedX >> 8;
				boxY = actors[4].parts[0].fixedY >> 8;
			}
			boxDelay = 5;
		} else {
			boxDelay = 10;
			if (pageCount == 0) {
				boxX = (actors[2].parts[0].fixedX >> 8) - 80;
				boxY = (actors[2].parts[0].fixedY >> 8) - 44;
			} else {
				boxX = actors[0].parts[0].fixedX >> 8;
				boxY = actors[0].parts[0].fixedY >> 8;
			}
		}
	}

	/**
	 * Cancels only a type-7 bubble, doing the same reset as paintBubble's expiry but leaving
	 * messageTicks and dirtyFlags alone.
	 */
	static final void clearTransition() {
		if (boxType == 7) {
			boxType = -1;
			boxDelay = -1;
			pagesLeft = 0;
			hasExtraPad = false;
		}
	}

	/**
	 * boxDelay is the bubble's remaining life in frames. A type-7 bubble in dialogMode 1 neither
	 * counts down nor draws.
	 */
	static final void paintBubble() {
		if (boxType == 7 && dialogMode == 1) {
			return;
		}
		boxDelay--;
		if (boxDelay <= 0) {
			if (messageTicks >= 0) {
				dirtyFlags = Integer.MAX_VALUE;
				messageTicks = -1;
			}
			boxType = -1;
			boxDelay = -1;
			pagesLeft = 0;
			hasExtraPad = false;
			return;
		}
		screenGraphics.setClip(0, 0, 208, 208);
		font.currentPalette = 3;
		// Kinds other than 5 and 7 draw as a plain box at boxX/boxY, with sprites[7] frames 0 and
		// 1 as its end caps.
		if (boxType != 5 && boxType != 7) {
			screenGraphics.setColor(0xFFFFFF);
			screenGraphics.fillRect(boxX, boxY, boxWidth, 23);
			screenGraphics.setColor(5263464);
			screenGraphics.drawRect(boxX, boxY, boxWidth, 24);
			screenGraphics.drawLine(boxX, boxY + 23, boxX + boxWidth, boxY + 23);
			drawSprite(sprites[7], 0, 0, boxX, boxY);
			drawSprite(sprites[7], 1, 0, boxX + boxWidth, boxY);
			int textX2 = boxX + (boxWidth >> 1);
			int textY2 = boxY + 10;
			font.drawText(screenGraphics, itemName, textX2, textY2, 3);
			return;
		}
		int offsetX = 0, offsetY = 0;
		int tipX = 0, baseX = 0, baseY = 0, tipY = 0, dir = 0;
		// A type-7 bubble with pagesLeft -1 is re-anchored every frame: left of cursorActor in
		// dialogMode 1, otherwise on actor 4.
		if (boxType == 7 && pagesLeft == -1) {
			if (dialogMode == 1) {
				boxX = (cursorActor.fixedX >> 8) - (boxWidth + 12);
				boxY = (cursorActor.fixedY >> 8) - 16;
			} else {
				boxX = actors[4].parts[0].fixedX >> 8;
				boxY = actors[4].parts[0].fixedY >> 8;
			}
		}
		// corner: 0/1 bubble below, 2/3 above; odd values shift it to the left
		int corner = 2;
		// Goes below when a bubble placed above would start within 16 pixels of the top.
		if (boxY - 40 - 20 < 16) {
			corner = 0;
		}
		// Overflow on the right shifts the panel 56 left. If that still overflows, it is clamped
		// to the edge: boxX 180 with width 100 gives offsetX -72, so the panel spans 108 to 208.
		if (boxX + 0 + boxWidth > 208) {
			if (boxX - 56 + boxWidth > 208) {
				offsetX = -Math.abs(boxX - (208 - boxWidth));
			}
			corner++;
		}
		if (corner == 0) {
			offsetX = 0;
			offsetY = 21;
			tipX = boxX + 0 + 10;
			baseX = tipX + 10;
			baseY = boxY + 21 + 1;
			tipY = boxY + 21 - 10;
			dir = 1;
		} else if (corner == 1) {
			offsetX = offsetX == 0 ? -56 : offsetX;
			offsetY = 21;
			tipX = boxX + offsetX + boxWidth - 10;
			baseX = tipX - 10;
			baseY = boxY + 21 + 1;
			tipY = boxY + 21 - 10;
			dir = 1;
		} else if (corner == 2) {
			offsetX = 0;
			offsetY = -40;
			tipX = boxX + 0 + 10;
			baseX = tipX + 10;
			baseY = boxY - 40 + 20;
			tipY = boxY - 40 + 20 + 10;
			dir = -1;
		} else if (corner == 3) {
			offsetX = offsetX == 0 ? -56 : offsetX;
			offsetY = -40;
			tipX = boxX + offsetX + boxWidth - 10;
			baseX = tipX - 10;
			baseY = boxY - 40 + 20;
			tipY = boxY - 40 + 20 + 10;
			dir = -1;
		}
		drawPanel(boxX + offsetX, boxY + offsetY, boxWidth, 20, 0xFFFFFF);
		// Type-7 bubbles have no tail triangle.
		if (boxType != 7) {
			screenGraphics.setColor(0xFFFFFF);
			screenGraphics.fillTriangle(tipX, baseY, tipX, tipY, baseX, baseY);
			screenGraphics.setColor(5263464);
			screenGraphics.drawLine(tipX, baseY - dir, tipX, tipY);
			screenGraphics.drawLine(baseX - 1, baseY - dir, tipX, tipY);
		}
		int textX = boxX + offsetX + (boxWidth >> 1);
		int textY = boxY + offsetY + 10 - 2;
		// The extra 20 pixels of width sit on the left, so the text centre moves right by half of
		// them.
		if (hasExtraPad) {
			textX += 10;
		}
		font.drawText(screenGraphics, itemName, textX, textY, 3);
	}

	/**
	 * Stores the marker target in camX2/bonusCount2 in the same units as actor part positions.
	 * Only mode 2 keeps boxSprite, and it records that actor's position at call time. Mode 6
	 * leaves the target at 0,0 and packs a layer into cameraMask's second byte.
	 */
	static final void setCameraTarget(int cameraMode, Unit boxSprite, int x, int y, int animation) {
		GameCanvas.boxSprite = null;
		int targetX = 0, targetY = 0;
		if (cameraMode == 1) { //map
			// Map columns are 28 apart starting at 20, at a fixed height, and dirtyFlags bit 8 is
			// raised.
			targetX = 20 + 28 * x << 8;
			targetY = 48640;
			dirtyFlags |= 8;
		} else if (cameraMode == 2) { //actor
			GameCanvas.boxSprite = boxSprite;
			targetX = GameCanvas.boxSprite.parts[0].fixedX - 0;
			targetY = GameCanvas.boxSprite.parts[0].fixedY - 0;
		} else if (cameraMode == 3) { //tile
			// Shifting by 12 is 16 times the shift-by-8 pixel unit, so tiles are 16 pixels.
			targetX = x << 12;
			targetY = y << 12;
		} else if (cameraMode == 6) {
			cameraMask = x + (y << 8);
		} else if (cameraMode == 4) { //waypoint
			targetX = actorX[x];
			targetY = actorY[x];
		} else if (cameraMode == 7) { //zone center
			// Zones store 4 ints each (x, y, w, h), indexed by x - 200, and the target is the
			// centre. Zone 201 reads entries 4..7.
			targetX = Unit.boxTable[(x - 200 << 2) + 0] + (Unit.boxTable[(x - 200 << 2) + 2] >> 1) << 8;
			targetY = Unit.boxTable[(x - 200 << 2) + 1] + (Unit.boxTable[(x - 200 << 2) + 3] >> 1) << 8;
		}
		camX2 = targetX;
		bonusCount2 = targetY;
		GameCanvas.cameraMode = cameraMode;
		boxActor.setSequence(0 + animation);
	}

	static final void clearCameraTarget() {
		boxSprite = null;
		cameraMode = 0;
	}

	/**
	 * Mode 1 draws only in pass 1 and the other modes only in pass 0. The marker is hidden in
	 * dialogMode 21, state 36, while paused2, or for mode 6 unless autoFire is on and focusSprite
	 * is on the layer kept in cameraMask.
	 */
	static final void drawCameraSprite(int pass, int x, int y) {
		if (dialogMode == 21) {
			return;
		}
		if (gameState == 36) {
			return;
		}
		if (cameraMode <= 0) {
			return;
		}
		if (paused2) {
			return;
		}
		if (cameraMode == 6) {
			if (!autoFire || focusSprite == null) {
				return;
			}
			if (focusSprite.unitType != cameraMask >> 8) {
				return;
			}
		}
		if (cameraMode == 1 && pass == 0 || cameraMode != 1 && pass == 1) {
			return;
		}
		boxActor.fixedX = x;
		boxActor.fixedY = y;
		if (cameraMode == 1) {
			if (lastTask < 0 || dialogMode == 1) {
				screenGraphics.setClip(0, 0, 208, 208);
			} else {
				return;
			}
		}
		boxActor.paint(screenGraphics);
		boxActor.advance();
		int n;
		// The arrow direction runs from the point (camX + 26624, camY + 24576) to the target.
		n = directionFromVector(camX2 - (camX + 26624), bonusCount2 - (camY + 24576));
		arrowPointer.setSequence(n);
		arrowPointer.fixedX = arrowOffsets[n << 1];
		arrowPointer.fixedY = arrowOffsets[(n << 1) + 1];
		// target is off screen: pin the arrow to the edge in its direction
		if (cameraMode != 1 && (boxActor.fixedX < 0 || boxActor.fixedX > 53248 || boxActor.fixedY < 4096 || boxActor.fixedY > 45056)) {
			if (n == 0 || n == 4) {
				arrowPointer.fixedX = boxActor.fixedX;
			} else if (n == 2 || n == 6) {
				arrowPointer.fixedY = boxActor.fixedY;
			}
			// An arrow that would land in the top-right area is moved to a fixed spot with
			// animation 1.
			if (arrowPointer.fixedX > 41728 && arrowPointer.fixedY < 11520) {
				arrowPointer.setSequence(1);
				arrowPointer.fixedX = 45056;
				arrowPointer.fixedY = 8192;
			}
			arrowPointer.paint(screenGraphics);
			arrowPointer.advance();
		}
	}

    /*
     * Runs per-tick gameplay logic and HUD drawing from static state that every method reads and
     * writes directly, with positions held in fixed point (value << 8, so 256 is one pixel and 4096 is
     * one 16-pixel tile). A power gauge oscillates until a key press commits it, and a 12-point trail
     * in columnPhases/columnLengths follows a tracked actor, can be launched as a straight line or
     * steered in a looping pattern, and is kept evenly spaced by advancePath. The camera target is
     * derived from cameraMode, and a fixed 199-byte record in a RecordStore saves or restores
     * progress.
     */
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
                GameCanvas.gaugePercent = GameCanvas.gaugePercent + GameCanvas.gaugeDirection * (GameCanvas.gaugeStep + GameCanvas.gaugePercent * 8 / 100);
                if (GameCanvas.gaugePercent >= 100) {
                    GameCanvas.gaugePercent = 100;
                    GameCanvas.gaugeDirection *= -1;
                } else if (GameCanvas.gaugePercent <= 0) {
                    GameCanvas.gaugePercent = 0;
                    GameCanvas.gaugeDirection *= -1;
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
                volumeLevel = record[92];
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
                    restPositions[i][0] = readIntAt(record, 172 + i * 2 * 4);
                    restPositions[i][1] = readIntAt(record, 172 + i * 2 * 4 + 4);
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
                data[92] = (byte) volumeLevel;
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
                    writeInt(data, 172 + i * 2 * 4, restPositions[i][0]);
                    writeInt(data, 172 + i * 2 * 4 + 4, restPositions[i][1]);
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
                        // With no press, actor 4 snaps back to the middle of its 16-pixel tile
                        // (8 pixels, 2048), which undoes the nudges.
                        actors[4].posX = (actors[4].posX >> 12 << 12) + 2048;
                        actors[4].posY = (actors[4].posY >> 12 << 12) + 2048;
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
     * elapsedMillis as the cursor. Input is read only when pagesLeft has run out and paused2 is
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
        if (pagesLeft <= 0 && !paused2) {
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
                            currentRoom = 0;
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
        if (pagesLeft <= 0 && !paused2) {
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
                            currentRoom = 0;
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

    /*
     * Runs one screen of a Canvas game through static state: loadHub builds its sprites in steps
     * chosen by depth, updateHub advances a sub-state held in hubSubState once per tick, and
     * paintHub draws whichever sub-state is current. Sub-state 0 routes to 1 or 2 from storyProgress or
     * menuCursor; 2 is a two-row menu, 3 a result panel, and 4 an animated scene with three figures,
     * three balls and a bar. exitRequest counts ticks since a sub-state began, and both the update and
     * paint code key one-off work to its values 0 and 1. Leaving the screen calls releaseHubSounds and
     * releaseSprites, sets gameState and makes updateHub return false.
     */
    /**
     * Each call does one loading step chosen by depth, so the screen is built across calls with
     * depth 0 to 4. The steps share an open pack: depth 1 opens "/12" and leaves it open, depths 2
     * and 3 read entries 2 to 5 from it, and depth 3 closes it before reading "/13". Running the
     * steps out of order would read from the wrong pack.
     */
    static final void loadHub() {
        switch (depth) {
            case 0:
                loadScreen(52);
                exitMarker = new Actor(sprites[52], 104, 104, null);
                exitMarker.flags |= 0x40;
                break;
            case 1:
                // The pack stays open on purpose because depths 2 and 3 read further entries from
                // it.
                openPack("/12");
                byte[] buf = loadEntry(0);
                backSheet = new SpriteSheet();
                backSheet.loadData(buf, 0);
                backSheet.cacheFrames(0, 0, -1, -1);
                backSheet.build();
                byte[] buf2 = loadEntry(1);
                floorSheet = new SpriteSheet();
                floorSheet.loadData(buf2, 0);
                floorSheet.cacheFrames(0, 0, -1, -1);
                floorSheet.build();
                break;
            case 2:
                byte[] data = loadEntry(2);
                SpriteSheet dialSheet;
                (dialSheet = new SpriteSheet()).loadData(data, 0);
                dialSheet.cacheFrames(0, 0, -1, -1);
                dialSheet.build();
                dialSprite = new Actor(dialSheet, 104, 104, null);
                dialSprite.setSequence(0);
                byte[] data2 = loadEntry(4);
                SpriteSheet barSheet;
                (barSheet = new SpriteSheet()).loadData(data2, 0);
                barSheet.cacheFrames(0, 0, -1, -1);
                barSprite = new Actor(barSheet, 104, 104, null);
                barSprite.setSequence(0);
                byte[] data3 = loadEntry(3);
                SpriteSheet ballSheet;
                (ballSheet = new SpriteSheet()).loadData(data3, 0);
                ballSheet.cacheFrames(0, 0, -1, -1);
                // One sheet is shared by the three balls, placed 10 px apart at x 94, 104 and 114.
                upArrow = new Actor(ballSheet, 94, 104, null);
                upArrow.setSequence(-1);
                downArrow = new Actor(ballSheet, 104, 104, null);
                downArrow.setSequence(-1);
                leftArrow = new Actor(ballSheet, 114, 104, null);
                leftArrow.setSequence(-1);
                break;
            case 3:
                byte[] data4 = loadEntry(5);
                SpriteSheet loopSheet;
                (loopSheet = new SpriteSheet()).loadData(data4, 0);
                loopSheet.cacheFrames(0, 0, -1, -1);
                loopSheet.build();
                okButton = new Actor(loopSheet, 104, 104, null);
                okButton.setSequence(0);
                closePack();
                openPack("/13");
                byte[] data5 = loadEntry(0);
                backdropStage = new SpriteSheet();
                backdropStage.loadData(data5, 0);
                closePack();
                activeEffect = new Actor(backdropStage, 104, 96, null);
                // Sequence -1 is the value the update and paint code treat as idle for the ball
                // sprites.
                activeEffect.sequence = -1;
                break;
            case 4:
                loadStringTable("/23", 2);
                int sheetIndex;
                // The frameTable row picked by actionTimer gives the sheet offset in column 0 and
                // the first palette in column 1.
                loadScreen(sheetIndex = 2 + frameTable[actionTimer][0]);
                selectFrame = new Actor(sprites[sheetIndex], 103, 126, null);
                titleBanner = new Actor(sprites[sheetIndex], 73, 138, null);
                backButton = new Actor(sprites[sheetIndex], 135, 149, null);
                loadScreen(73);
                byte randomAnimation = frameTable[actionTimer][1];
                // Two further palettes, distinct from each other and from the first.
                int randomFrame;
                // The two loops redraw until each palette differs from the fixed one and from each
                // other. They only end if the sheet has at least three palettes.
                while ((randomFrame = randomRange(0, sprites[sheetIndex].paletteCount)) == randomAnimation)
                    ;
                int randomFrame2;
                while ((randomFrame2 = randomRange(0, sprites[sheetIndex].paletteCount)) == randomAnimation
                        || randomFrame2 == randomFrame)
                    ;
                byte tier;
                // The rank tier decides which figure shows the fixed palette: tier 4 puts it on
                // selectFrame, tier 3 on titleBanner, and any other tier on backButton.
                if ((tier = rankTier()) == 4) {
                    selectFrame.paletteIndex = randomAnimation;
                    titleBanner.paletteIndex = randomFrame;
                    backButton.paletteIndex = randomFrame2;
                } else if (tier == 3) {
                    selectFrame.paletteIndex = randomFrame;
                    titleBanner.paletteIndex = randomAnimation;
                    backButton.paletteIndex = randomFrame2;
                } else {
                    selectFrame.paletteIndex = randomFrame;
                    titleBanner.paletteIndex = randomFrame2;
                    backButton.paletteIndex = randomAnimation;
                }
                selectFrame.setSequence(randomItem());
                titleBanner.setSequence(randomItem());
                backButton.setSequence(randomItem());
                menuRow = 0;
                menuCol = 0;
                menuRows = 0;
                exitRequest = 0;
                hubSubState = 0;
                // With gameOver set, the cursor starts on the second row, and updateHub then
                // stops it from moving.
                if (!gameOver) {
                    hubMenuRow = 0;
                } else {
                    hubMenuRow = 1;
                }
                updateAllPlayers();
                releasePlayer(0);
                releasePlayer(1);
                // These cache ids are the same list, -1 included twice, that releaseHubSounds passes
                // to uncacheSound.
                cacheSound("/27", -1);
                cacheSound("/27", 8);
                cacheSound("/27", 12);
                cacheSound("/27", 13);
                cacheSound("/27", 9);
                cacheSound("/27", -1);
                closePack();
        }
    }

    /**
     * Undoes the sound setup of loadHub depth 4, releasing the same ids in the same order. It
     * runs on every path that leaves the screen.
     */
    static final void releaseHubSounds() {
        updateAllPlayers();
        releasePlayer(0);
        uncacheSound(-1);
        uncacheSound(8);
        uncacheSound(12);
        uncacheSound(13);
        uncacheSound(9);
        uncacheSound(-1);
    }

    /**
     * Drops every sprite this screen created, plus the sheet loaded into sprites[52] at depth 0.
     * The next entry into the screen must run loadHub again.
     */
    static final void releaseSprites() {
        selectFrame = titleBanner = backButton = null;
        backSheet = null;
        okButton = null;
        backdropStage = null;
        activeEffect = null;
        floorSheet = null;
        dialSprite = null;
        exitMarker = null;
        barSprite = null;
        upArrow = null;
        downArrow = null;
        leftArrow = null;
        logoImage = null;
        sprites[52] = null;
        // The collection and yield follow right after the references are cleared, so the freed
        // sheets can be reclaimed before the next screen loads.
        System.gc();
        Thread.yield();
    }

    /**
     * Advances the current sub-state by one tick. It returns false only when the sub-state
     * switches away, that is when it sets gameState or jumps from the result panel back to the
     * menu. Every other path returns true, including the three early exits.
     */
    static final boolean updateHub() {
        // A negative sub-state, a busy timer while boxDelay is -1, or a pause all freeze the screen
        // without advancing exitRequest.
        if (hubSubState < 0)
            return true;
        if (pagesLeft > 0 && boxDelay == -1)
            return true;
        if (paused2)
            return true;
        // The increment comes before the switch, so a sub-state entered with exitRequest 0 sees 1 on
        // its first tick and runs its one-off setup there.
        exitRequest++;
        switch (hubSubState) {
            case 0:
                // exitRequest is reset here, which means the sub-state chosen below starts counting
                // from 1 on the next tick.
                exitRequest = 0;
                if (menuCursor != -1) {
                    hubSubState = menuCursor;
                    menuCursor = -1;
                    break;
                }
                // Keys 72–73 pick difficulty 0 and keys 119–120 pick difficulty 2; both go to the
                // intro sub-state 1, while any other key goes straight to the menu.
                if (storyProgress >= 72 && storyProgress <= 73) {
                    difficulty = 0;
                    hubSubState = 1;
                    localeChanged = true;
                    break;
                }
                if (storyProgress >= 119 && storyProgress <= 120) {
                    difficulty = 2;
                    hubSubState = 1;
                    localeChanged = true;
                    break;
                }
                hubSubState = 2;
                localeChanged = false;
                break;
            case 1:
                // Tick 1 starts the sound and tick 9 runs script 44. Input is ignored until tick
                // 11.
                if (exitRequest == 1) {
                    updateAllPlayers();
                    queueSoundPlay(0, -1, 1, 100, 0);
                }
                if (exitRequest == 9)
                    handleEvent(44, 0);
                if (exitRequest <= 10)
                    return true;
                // Confirming from the intro leaves the screen without touching hubMenuRow, always
                // going to gameState 49.
                if (keyStates[5] < 0 || keyStates[15] < 0) {
                    releaseHubSounds();
                    releaseSprites();
                    gameState = 49;
                    return false;
                }
                // Saves, then opens message 133, and sets cursorIndex to 1 while staying in this
                // sub-state.
                if (keyStates[14] < 0) {
                    saveLoadRecord(true);
                    updateAllPlayers();
                    showMessage(1, 133, 12, 2, -1, 1, null, -1);
                    cursorIndex = 1;
                    break;
                }
                break;
            case 2:
                if (exitRequest == 1) {
                    okButton.setSequence(0);
                    updateAllPlayers();
                    queueSoundPlay(0, -1, 1, 100, 1);
                }
                if (keyStates[2] < 0) {
                    // Moving is blocked when gameOver or hasExtra is set. Otherwise the modulo
                    // toggles 0 and 1, for example 1 becomes (1+1)%2 = 0.
                    if (!gameOver && !hasExtra)
                        hubMenuRow = (hubMenuRow + 1) % 2;
                } else if (keyStates[1] < 0) {
                    if (!gameOver && !hasExtra) {
                        // The decrement wraps below 0 back to 1, so the row toggles in the other
                        // direction as well.
                        hubMenuRow--;
                        if (hubMenuRow < 0)
                            hubMenuRow = 1;
                    }
                } else if (keyStates[5] < 0 || keyStates[15] < 0) {
                    releaseHubSounds();
                    if (hubMenuRow == 0) {
                        // The division by 1 and the added 0 leave the value unchanged, so
                        // difficulty is the stored count capped at 2; for example a bestStageTime
                        // of 5 gives 2. Row 0 uses bestStageTime and goes to state 49, while row 1
                        // uses crashCount and goes to state 46.
                        difficulty = Math.min(0 + bestStageTime / 1, 2);
                        gameState = 49;
                    } else {
                        difficulty = Math.min(0 + crashCount / 1, 2);
                        gameState = 46;
                    }
                    releaseSprites();
                    return false;
                } else if (keyStates[14] < 0) {
                    updateAllPlayers();
                    showMessage(1, 133, 12, 2, -1, 1, null, -1);
                    cursorIndex = 1;
                    break;
                }
                break;
            case 3:
                // The crashed flag chooses both the result sound and the animation: 8 with
                // animation 2, or 9 with animation 1.
                if (exitRequest == 1) {
                    updateAllPlayers();
                    if (crashed) {
                        queueSoundPlay(0, 8, 1, 100, 0);
                        okButton.setSequence(2);
                    } else {
                        queueSoundPlay(0, 9, 1, 100, 0);
                        okButton.setSequence(1);
                    }
                }
                // With both flags set, only the confirm keys end the panel, and they leave the
                // screen for state 30 instead of returning to the menu.
                if (gameOver && hasExtra) {
                    if (keyStates[5] >= 0 && keyStates[15] >= 0)
                        break;
                    releaseSprites();
                    // Every exit from the result panel adds 12800 coins when crashed is set, and
                    // always before saveLoadRecord(true) so the bonus is saved.
                    if (crashed)
                        coins += 12800;
                    saveLoadRecord(true);
                    releaseHubSounds();
                    currentRoom = 0;
                    gameState = 30;
                    return false;
                }
                if (keyStates[5] < 0 || keyStates[15] < 0) {
                    if (crashed)
                        coins += 12800;
                    saveLoadRecord(true);
                    // Setting -1 makes the next tick's increment give 0. That is the value at
                    // which paintMenu repaints its cached background for the menu.
                    exitRequest = -1;
                    hubSubState = 2;
                    return false;
                }
                if (keyStates[14] < 0) {
                    if (crashed)
                        coins += 12800;
                    saveLoadRecord(true);
                    exitRequest = -1;
                    hubSubState = 2;
                    resetMenu2();
                    return false;
                }
                break;
            case 4:
                if (exitRequest == 1) {
                    handleEvent(64, 0);
                    updateAllPlayers();
                    queueSoundPlay(0, 13, 1, 100, 0);
                }
                // Confirming is only accepted from tick 30 on. This matches the tick at which
                // paintHub starts showing the label.
                if (exitRequest >= 30 && (keyStates[5] < 0 || keyStates[15] < 0)) {
                    byte tier2 = rankTier();
                    // Any other difficulty value leaves cellLevels unchanged.
                    switch (difficulty) {
                        case 0:
                            cellLevels[0] = tier2;
                            break;
                        case 1:
                        case 2:
                            cellLevels[1] = tier2;
                    }
                    releaseHubSounds();
                    releaseSprites();
                    saveLoadRecord(true);
                    cloudIndex = -1;
                    gameOver = false;
                    hasExtra = false;
                    currentRoom = 0;
                    gameState = 30;
                    return false;
                }
                // The else-if chain restarts at most one ball per tick. An idle ball starts when
                // randomRange(0, 10) returns 0, and a running one restarts once its animation is
                // done; each gets a random palette, a random animation from 0 to 2, and a random
                // setting of flag bit 0.
                if (storyProgress != 73) {
                    if (upArrow.sequence == -1 && randomRange(0, 10) == 0
                            || upArrow.sequence != -1 && upArrow.isAtEnd()) {
                        upArrow.paletteIndex = randomRange(0, upArrow.sprite.paletteCount);
                        upArrow.setSequence(randomRange(0, 3));
                        if (randomRange(0, 2) == 0) {
                            upArrow.flags |= 1;
                        } else {
                            // Masking with -2 clears only bit 0 and keeps the other flags.
                            upArrow.flags &= -2;
                        }
                    } else if (downArrow.sequence == -1 && randomRange(0, 10) == 0
                            || downArrow.sequence != -1 && downArrow.isAtEnd()) {
                        downArrow.paletteIndex = randomRange(0, downArrow.sprite.paletteCount);
                        downArrow.setSequence(randomRange(0, 3));
                        if (randomRange(0, 2) == 0) {
                            downArrow.flags |= 1;
                        } else {
                            downArrow.flags &= -2;
                        }
                    } else if (leftArrow.sequence == -1 && randomRange(0, 10) == 0
                            || leftArrow.sequence != -1 && leftArrow.isAtEnd()) {
                        leftArrow.paletteIndex = randomRange(0, leftArrow.sprite.paletteCount);
                        leftArrow.setSequence(randomRange(0, 3));
                        if (randomRange(0, 2) == 0) {
                            leftArrow.flags |= 1;
                        } else {
                            leftArrow.flags &= -2;
                        }
                    }
                    // Once its current animation is done, the bar switches to animation 1.
                    barSprite.advance();
                    if (barSprite.isAtEnd())
                        barSprite.setSequence(1);
                }
                // The casts keep the sums int even though frameDelta is a long.
                menuRow = (int) (menuRow + frameDelta);
                menuCol = (int) (menuCol + frameDelta);
                menuRows = (int) (menuRows + frameDelta);
                // A figure takes a new random animation only after its timer reaches 5000 and its
                // current animation is done. Only one figure changes per tick, and only that
                // figure's timer goes back to 0.
                if (menuRow >= 5000L && selectFrame.isAtEnd()) {
                    selectFrame.setSequence(randomItem());
                    menuRow = 0;
                } else if (menuCol >= 5000L && titleBanner.isAtEnd()) {
                    titleBanner.setSequence(randomItem());
                    menuCol = 0;
                } else if (menuRows >= 5000L && backButton.isAtEnd()) {
                    backButton.setSequence(randomItem());
                    menuRows = 0;
                }
                dialSprite.advance();
                selectFrame.advance();
                titleBanner.advance();
                backButton.advance();
        }
        return true;
    }

    // Picks one of ten animation ids at random.
    static final int randomItem() {
        // Starts at -1, which is returned only if randomRange gives a value outside 0 to 9.
        int idleCaseId=-1;
        switch (randomRange(0, 10)) {
            case 0:
                idleCaseId=1;
                break;
            case 1:
                idleCaseId=9;
                break;
            case 2:
                idleCaseId=13;
                break;
            case 3:
                idleCaseId=38;
                break;
            case 4:
                idleCaseId=39;
                break;
            case 5:
                idleCaseId=58;
                break;
            case 6:
                idleCaseId=59;
                break;
            case 7:
                idleCaseId=67;
                break;
            case 8:
                idleCaseId=93;
                break;
            case 9:
                idleCaseId=97;
        }
        return idleCaseId;
    }

    /**
     * Draws the current sub-state; sub-states 0 and below draw nothing. Sub-state 4 also moves the
     * active balls forward one step as it draws them, so their animation runs at the paint rate.
     */
    static final void paintHub() {
        int tx;
        int i;
        switch (hubSubState) {
            case 1:
                // The intro panel passes exitRequest as its rows argument, so the drawing can follow
                // the intro's tick count.
                drawOption(-2, -1, 74, 71, 12178280, exitRequest);
                break;
            case 2:
                paintMenu();
                break;
            case 3:
                paintResult();
                break;
            case 4:
                // Tiles logoImage six times at 50 px steps, from x 0 to 250.
                tx = 0;
                for (i = 0; i < 6; i++) {
                    screenGraphics.drawImage(logoImage, tx, 0, 20);
                    tx += 50;
                }
                floorSheet.drawFrame(screenGraphics, 0, 104, 104, 0, 0, 0);
                selectFrame.paint(screenGraphics);
                titleBanner.paint(screenGraphics);
                backButton.paint(screenGraphics);
                dialSprite.paint(screenGraphics);
                // Balls with sequence -1 are skipped, so only balls started by updateHub appear.
                if (storyProgress != 73) {
                    if (upArrow.sequence != -1) {
                        upArrow.paint(screenGraphics);
                        upArrow.advance();
                    }
                    if (downArrow.sequence != -1) {
                        downArrow.paint(screenGraphics);
                        downArrow.advance();
                    }
                    if (leftArrow.sequence != -1) {
                        leftArrow.paint(screenGraphics);
                        leftArrow.advance();
                    }
                    barSprite.paint(screenGraphics);
                }
                // Blinks the text: shown for four frames out of every eight.
                if ((exitRequest & 4) == 0)
                    sprites[73].drawText(screenGraphics, getString(33), 104, 47, 3);
                // The label appears from tick 30, the same tick from which updateHub accepts
                // the confirm keys, and only while pagesLeft is not positive.
                if (exitRequest >= 30 && pagesLeft <= 0) {
                    font.currentPalette = 0;
                    drawSoftKeyLabels(screenGraphics, null, getString(72));
                }
                break;
        }
    }

    /**
     * Draws a framed bar whose body is value times barHeightUnit pixels tall. Frame 5 of backSheet
     * is the top, a white fill 144 px wide with 2 px black edges is the body, and the given frame
     * is the bottom. The return value is the vertical centre of the body.
     */
    static final int drawBar(Graphics g, int frame, int x, int y, int value) {
        backSheet.drawFrame(g, 5, x, y, 0, 0, 0);
        y += 4;
        // For example, with barHeightUnit 10, value 7 and y 40, the body starts at 44 and is 70 px
        // tall, so the method returns 44 + 35 - 1 = 78.
        int h = value * barHeightUnit;
        // Black edges with a white fill between them.
        g.setColor(0x000000);
        g.fillRect(x - 72, y, 2, h);
        g.fillRect(x + 72 - 2, y, 2, h);
        g.setColor(0xFFFFFF);
        g.fillRect(x - 72 + 2, y, 140, h);
        backSheet.drawFrame(g, frame, x, y + h, 0, 0, 0);
        return y + (h >> 1) - 1;
    }

    /**
     * Draws the two-row menu in two layers. The static layer is painted through backGraphics only
     * when exitRequest is 0, while the backgroundImage copy, the animated cursor and the highlight
     * are redrawn every frame.
     */
    static final void paintMenu() {
        if (exitRequest == 0) {
            backSheet.drawFrame(backGraphics, 1, 104, 104, 0, 0, 0);
            backSheet.drawFrame(backGraphics, 2, 104, 104, 0, 0, 0);
            backSheet.drawFrame(backGraphics, 3, 104, 104, 0, 0, 0);
            drawBar(backGraphics, 8, 104, 40, 7);
            SpriteSheet.setNumberArg(50, 0);
            String txt = wrapText(getString(253), 124);
            font.currentPalette = 3;
            font.drawTextLines(backGraphics, txt, 42, 43, 20);
            // Rows use colour 3 when their flag is set and colour 1 otherwise; 145 and 146 are the
            // string ids the highlight redraws below.
            if (gameOver) {
                font.currentPalette = 3;
            } else {
                font.currentPalette = 1;
            }
            font.drawText(backGraphics, getString(145), 20, 150, 20);
            if (hasExtra) {
                font.currentPalette = 3;
            } else {
                font.currentPalette = 1;
            }
            font.drawText(backGraphics, getString(146), 20, 161, 20);
            font.currentPalette = 1;
            drawSoftKeyLabels(backGraphics, getString(71), getString(74));
        }
        screenGraphics.drawRegion(backgroundImage, 0, 0, 208, 208, 0, 0, 0, 20);
        okButton.advance();
        okButton.paint(screenGraphics);
        // The highlight moves down 11 px per row. The selected row's text is drawn again in colour
        // 0 on top of the white box.
        int sel = hubMenuRow * 11;
        screenGraphics.setColor(16777215);
        screenGraphics.fillRoundRect(17, 150 + sel, 106, 11, 3, 3);
        font.currentPalette = 0;
        font.drawText(screenGraphics, getString(145 + hubMenuRow), 20, 150 + sel, 20);
        // The pause overlay shows only one label, because the pause also stops updateHub.
        if (paused2) {
            backSheet.drawFrame(screenGraphics, 2, 104, 104, 0, 0, 0);
            font.currentPalette = 1;
            drawSoftKeyLabels(screenGraphics, getString(71), null);
        }
    }

    /**
     * Draws the result panel, painting its static layer only on exitRequest 0, the same way
     * paintMenu does.
     */
    static final void paintResult() {
        if (exitRequest == 0) {
            backSheet.drawFrame(backGraphics, 1, 104, 104, 0, 0, 0);
            backSheet.drawFrame(backGraphics, 2, 104, 104, 0, 0, 0);
            backSheet.drawFrame(backGraphics, 3, 104, 104, 0, 0, 0);
            drawBar(backGraphics, 8, 104, 40, 7);
            String txt;
            // Crashed with both flags set uses string 330, crashed otherwise uses 255, and any run
            // without a crash uses 256.
            if (crashed) {
                if (gameOver && hasExtra) {
                    txt = wrapText(getString(330), 124);
                } else {
                    txt = wrapText(getString(255), 124);
                }
            } else {
                txt = wrapText(getString(256), 124);
            }
            font.currentPalette = 3;
            font.drawTextLines(backGraphics, txt, 42, 43, 20);
            font.currentPalette = 1;
            // A single label is shown when both flags are set. This matches updateHub, which
            // only accepts confirm in that case.
            if (gameOver && hasExtra) {
                drawSoftKeyLabels(backGraphics, null, getString(72));
            } else {
                drawSoftKeyLabels(backGraphics, getString(13), getString(12));
            }
        }
        screenGraphics.drawRegion(backgroundImage, 0, 0, 208, 208, 0, 0, 0, 20);
        okButton.advance();
        okButton.paint(screenGraphics);
    }

    /**
     * Maps a type and the current difficulty to a limit. Type -2 reads column 5 of levelTable row
     * 0 for difficulty 0 and row 1 otherwise. Type 0 gives 300, 500 or 850 and type 1 gives 300,
     * 550 or 910 for difficulties 0, 1 and 2; for example type 1 at difficulty 1 gives 550. Any
     * other type or difficulty gives -1.
     */
    static final int levelLimit(int limit) {
        switch (limit) {
            case -2:
                switch (difficulty) {
                    case 0:
                        return levelTable[0][5];
                }
                return levelTable[1][5];
            case 0:
                switch (difficulty) {
                    case 0:
                        return 300;
                    case 1:
                        return 500;
                    case 2:
                        return 850;
                    default:
                        return -1;
                }
            case 1:
                switch (difficulty) {
                    case 0:
                        return 300;
                    case 1:
                        return 550;
                    case 2:
                        return 910;
                    default:
                        return -1;
                }
        }
        return -1;
    }

    /**
     * Picks the ids and layout for a popup by type and passes them, along with the limit from
     * levelLimit, to drawPopup. Type -2 never uses a picture; the other types use picture 151 only
     * while localeChanged is set.
     */
    static final void drawOption(int type, int width, int i, int x, int selectedItem, int rows) {
        int height = levelLimit(type);
        int npic = 151;
        int barStep;
        int barEnd;
        int top;
        // Difficulty 0 selects 125 and every other difficulty selects 126.
        if (type == -2) {
            if (difficulty == 0) {
                barStep = 125;
            } else {
                barStep = 126;
            }
            npic = -1;
            barEnd = 154;
            top = 124;
        } else {
            if (!localeChanged)
                npic = -1;
            if (type == 0) {
                barStep = 145;
                barEnd = 154;
                top = 128;
            } else {
                barStep = 146;
                barEnd = 156;
                top = 132;
                // For types other than -2 and 0, the levelLimit result is replaced by a fixed
                // height of 2.
                height = 2;
            }
        }
        drawPopup(barStep, top, npic, barEnd, height, width, i, x, selectedItem, rows);
    }

    /**
     * Like drawOption, but the caller gives the value directly, the picture is always 152, and
     * width is -1. Types outside -1 to 1 draw nothing.
     */
    static final void drawChoice(int type, int value, int i, int x, int selectedItem, int rows) {
        int top = 129;
        int barStep;
        int barEnd;
        switch (type) {
            case -1:
                barStep = 125;
                if (difficulty > 0)
                    barStep++;
                barEnd = 154;
                top = 238;
                break;
            case 0:
                barStep = 145;
                barEnd = 154;
                // The top stays at 129 when storyProgress is 73 or 120; any other key moves it to 130.
                if (storyProgress != 73 && storyProgress != 120)
                    top = 130;
                break;
            case 1:
                barStep = 146;
                // A value of 2 selects 355, and any other value selects 354.
                if (value == 2) {
                    barEnd = 355;
                } else {
                    barEnd = 354;
                }
                top = 130;
                break;
            default:
                return;
        }
        drawPopup(barStep, top, 152, barEnd, value, -1, i, x, selectedItem, rows);
    }

    /**
     * Same pattern as drawChoice with a different layout: the top defaults to 131, type -1 uses
     * 127, and type 1 always passes 356.
     */
    static final void drawAltChoice(int type, int value, int i, int x, int selectedItem, int rows) {
        int top = 131;
        int barStep;
        int barEnd;
        switch (type) {
            case -1:
                barStep = 125;
                if (difficulty > 0)
                    barStep++;
                barEnd = 154;
                top = 127;
                break;
            case 0:
                barStep = 145;
                barEnd = 154;
                break;
            case 1:
                barStep = 146;
                barEnd = 356;
                break;
            // Any type outside -1 to 1 returns without drawing.
            default:
                return;
        }
        drawPopup(barStep, top, 152, barEnd, value, -1, i, x, selectedItem, rows);
    }

    /*
     * Runs a 208 by 208 game screen whose state all lives in static fields, mostly for a timed round
     * in which the player holds a pointer over one of several spawned targets to catch it. updateRound
     * is the per-frame entry for that round: it steps a crashCount machine, then always updates and
     * draws objects, actors, the HUD, messages and the pause menu before presenting the frame.
     * updateTargeting and findTouchedTarget turn held input into a chosen target, which the round then
     * pans actors[4] toward before counting the catch. Popups, the dialog and pause menus, and the
     * progress header draw over the same screenGraphics, with drawPopup preparing its static parts
     * once in backGraphics. initStage must be called with depth 0 through 5 in order, since later
     * steps use sprites and packs loaded by earlier ones, and releaseMemoryGame undoes what step 5
     * cached.
     */
    /**
     * animProgress runs the popup in three phases: at 0 it paints the frame and side labels into
     * backGraphics, at 10 it writes all the text into backGraphics, and below 10 it draws the two
     * empty panels sliding over the buffered image. Because the buffer persists between calls, the
     * text appears only once animProgress reaches 10.
     */
    static final void drawPopup(int titleLabel, int descLabel, int rowLabel, int rowValueLabel, int rowNumber,
            int itemCount, int rightLabel, int leftLabel, int extra, int animProgress) {
        if (animProgress == 0) {
            backSheet.drawFrame(backGraphics, 1, 104, 104, 0, 0, 0);
            backSheet.drawFrame(backGraphics, 2, 104, 104, 0, 0, 0);
            font.currentPalette = 1;
            String headerText = getString(titleLabel);
            font.drawText(backGraphics, headerText, 104, 4, 17);
            font.currentPalette = 1;
            if (rightLabel != -1) {
                drawSoftKeyLabels(backGraphics, null, getString(rightLabel));
            }
            if (leftLabel != -1) {
                drawSoftKeyLabels(backGraphics, getString(leftLabel), null);
            }
        }
        // compact is set only when there is neither an item count nor a row label; headerRows
        // grows to 4 when both are shown, and textY moves up 2 pixels to fit the extra row.
        int compact = 0;
        int headerRows = 3;
        int textY = 33;
        if (itemCount != -1 && rowLabel >= 0) {
            headerRows++;
            textY -= 2;
        } else if (itemCount == -1 && rowLabel < 0) {
            compact = 1;
        }
        if (animProgress == 10) {
            int anchor = 16;
            // In compact mode the header text is placed at the y that drawBar returns, with
            // anchor 2 instead of 16; otherwise the fixed textY of 33 or 31 is used.
            if (compact != 0) {
                anchor = 2;
                textY = drawBar(backGraphics, 7, 104, 27, headerRows);
            } else {
                drawBar(backGraphics, 7, 104, 27, headerRows);
            }
            font.currentPalette = 3;
            String title1 = getString(147);
            // The two header strings share one line, OR-ing 4 into the anchor for the left column
            // at x 42 and 8 for the right column at x 166.
            font.drawText(backGraphics, title1, 42, textY, anchor | 4);
            String title2 = getString(148 + difficulty);
            font.drawText(backGraphics, title2, 166, textY, anchor | 8);
            if (rowLabel >= 0) {
                textY += 15;
                String label = getString(rowLabel);
                font.drawText(backGraphics, label, 42, textY, 20);
                String valueText = getString(rowValueLabel);
                // The row number is set on the font before its value string is drawn, so the value
                // text can carry that number.
                SpriteSheet.setNumberArg(rowNumber, 0);
                font.drawText(backGraphics, valueText, 166, textY, 24);
            }
            if (itemCount != -1) {
                textY += 15;
                font.drawText(backGraphics, getString(257), 42, textY, 20);
                SpriteSheet.setNumberArg(itemCount, 0);
                int unitLabel;
                // Picks label 258 only for a count of 1, since -1 never reaches here and 0 is
                // excluded; for example 1 gives 258, while 0 or 3 give 259.
                if (itemCount <= 1 && itemCount != 0) {
                    unitLabel = 258;
                } else {
                    unitLabel = 259;
                }
                font.drawText(backGraphics, getString(unitLabel), 166, textY, 24);
            }
            String baseText = getString(descLabel);
            // Modes 73 and 120 preset the font number to 500 or 1000 before the description is
            // wrapped and drawn.
            if (storyProgress == 73) {
                SpriteSheet.setNumberArg(500, 0);
            } else if (storyProgress == 120) {
                SpriteSheet.setNumberArg(1000, 0);
            }
            String processedText = wrapText(baseText, 124);
            font.currentPalette = 3;
            int panelY;
            if (itemCount != -1) {
                panelY = 75;
            } else {
                panelY = 72;
            }
            // The description panel sits 3 pixels lower when the item count row is present,
            // matching the slide-in position used below.
            int textTop = drawBar(backGraphics, 7, 104, panelY, 10);
            int lineCount = font.lineCount();
            // The font's line setting is lowered by one only while the description is drawn, then
            // restored to the value it had before.
            font.setLine(lineCount - 1);
            font.drawTextLines(backGraphics, processedText, 104, textTop, 3);
            font.setLine(lineCount);
        }
        // The whole buffered popup is copied to the screen on every call, so the phases above only
        // need to redraw backGraphics when animProgress is 0 or 10.
        screenGraphics.drawRegion(backgroundImage, 0, 0, 208, 208, 0, 0, 0, 20);
        if (animProgress < 10) {
            // Animated positions: slide in from both edges
            int offsetX = (10 - animProgress) * 20;
            int offsetAnchorX = (10 - animProgress) * -20;
            int panelY;
            if (itemCount != -1) {
                panelY = 75;
            } else {
                panelY = 72;
            }
            drawBar(screenGraphics, 7, 104 + offsetX, 27, headerRows);
            drawBar(screenGraphics, 7, 104 + offsetAnchorX, panelY, 10);
        }
        // While paused2 is set, the frame and label 71 are drawn on top of the copied popup.
        if (paused2) {
            backSheet.drawFrame(screenGraphics, 2, 104, 104, 0, 0, 0);
            font.currentPalette = 1;
            drawSoftKeyLabels(screenGraphics, getString(71), null);
        }
    }

    /**
     * Handles the quit dialog only while gameState is 41 or 42. Confirming row 0 frees the scene's
     * resources, resets the scene and switches to gameState 30 with no return state. Confirming
     * row 1 replays the scene's music sound for its depth and unpauses.
     */
    static final void updateDialogMenu() {
        if (gameState != 41 && gameState != 42) {
            return;
        }
        int input;
        if ((input = updateMenuCursor(2)) == 1) {
            if (selectedRow == 0) {
                // Scene 48 uses the resources released by releaseMemoryGame, and scene 51 uses the
                // bonus set; other scenes release nothing before resetScene.
                if (pauseReturnState == 48) {
                    releaseMemoryGame();
                } else if (pauseReturnState == 51) {
                    releaseRace();
                }
                resetScene();
                cloudIndex = -1;
                currentRoom = 0;
                gameState = 30;
                return;
            }
            if (selectedRow == 1) {
                if (pauseReturnState == 48) {
                    if (subGameState == 2) {
                        queueSoundPlay(0, 7, 1, 100, 0);
                    } else {
                        queueSoundPlay(0, 11, 0, 100, 0);
                    }
                } else if (pauseReturnState == 51) {
                    if (racePhase == 2) {
                        queueSoundPlay(0, 7, 1, 100, 0);
                    } else if (racePhase != 15) {
                        queueSoundPlay(0, 10, 0, 100, 0);
                    }
                }
                updateScreenMode(false);
                return;
            }
        } else {
            // The dialog is drawn only on frames without a confirm, so a confirm on any other
            // cursor value leaves the screen undrawn for that frame.
            int rowHeight = GameCanvas.barHeightUnit;
            drawPanel(39, 61, 130, 85, 16777215);
            String text = wrapText(getString(155), 120);
            font.currentPalette = 3;
            font.drawTextLines(screenGraphics, text, 104, 71, 17);
            font.drawText(screenGraphics, getString(14), 94, 119, 20);
            font.drawText(screenGraphics, getString(15), 94, 119 + rowHeight, 20);
            // The highlight bar is drawn under the cursor row, and that row's label is then
            // redrawn in colour 1 on top of it.
            drawPanel(39, 119 + selectedRow * rowHeight - 1, 130, 12);
            font.currentPalette = 1;
            font.drawText(screenGraphics, getString(14 + selectedRow), 94, 119 + selectedRow * rowHeight, 20);
        }
    }

    /**
     * Returns only 4 or 1: 4 when baseDistance plus bonusDistance reaches levelLimit(-2), and 1
     * otherwise.
     */
    static final byte rankTier() {
        int score = baseDistance + bonusDistance;
        int deductH = levelLimit(-2);
        return score >= deductH ? (byte) 4 : (byte) 1;
    }

    /**
     * While the key is held over an active target, panPosition grows each frame. On the first tick
     * every other target is removed, and at 10 ticks the target starts sequence 67 and the round
     * moves to state 4. Holding away from targets resets the count, but releasing the key leaves
     * it as it is.
     */
    static final void updateTargeting() {
        if (updateCamera(true)) {
            int target;
            if ((target = findTouchedTarget()) != -1 && activeSlots[target] == 1) {
                panPosition++;
                // Stores the target's pixel position for the pan in state 4; for example an
                // actorX of 0x6800 gives x 104.
                cameraTargetX = actorX[target] >> 8;
                cameraTargetY = actorY[target] >> 8;
                selectedTarget = target;
                if (panPosition == 1) {
                    // Drop every other target once one is chosen
                    for (int slot = 0; slot < 3; slot++) {
                        if (targetSlots[slot] != -1 && target != targetSlots[slot]) {
                            removeNode(spriteList[targetSlots[slot]]);
                            activeSlots[targetSlots[slot]] = 0;
                            targetSlots[slot] = -1;
                        }
                    }
                }
                if (panPosition >= 10) {
                    spriteList[target].setSequence(67);
                    crashCount = 4;
                    return;
                }
            } else {
                panPosition = 0;
            }
        }
    }

    /**
     * Builds a square of side twice the radius, centred on actors[4].parts[0], in 8.8 fixed point.
     * For example radius 16 gives a left edge 4096 below x and a width of 8192. It returns the
     * first object from 0 to 24 that is active, has a sequence and overlaps the square, or -1 if none
     * does.
     */
    static final int findTouchedTarget() {
        int[] area = new int[4];
        int radius;
        if (roundTier == 0) {
            radius = 25;
        } else {
            radius = 16;
        }
        area[0] = actors[4].parts[0].fixedX - (radius << 8);
        area[1] = actors[4].parts[0].fixedY - (radius << 8);
        area[2] = radius << 1 << 8;
        area[3] = radius << 1 << 8;
        for (int index = 0; index < 25; index++) {
            if (activeSlots[index] == 1 && spriteList[index].sequence != -1) {
                int[] bounds;
                // Convert the right/bottom edges to width/height
                (bounds = spriteList[index].fillSpriteBox(false))[2] = bounds[2] - bounds[0];
                bounds[3] -= bounds[1];
                if (rectsOverlap(area, bounds)) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Called once per frame. A break out of the switch still runs the countdown below, which
     * happens only in states 1 and 2, while break update skips it and goes straight to the
     * drawing. The one exception is state 11 with a quit choice, which returns before anything is
     * drawn. While playFrozen is set, no round logic runs but the scene is still drawn.
     */
    static final void updateRound() {
        update: {
            if (!playFrozen) {
                // A negative state for key 15 pauses the round; the rest of the switch still runs
                // this frame.
                if (keyStates[15] < 0) {
                    updateScreenMode(true);
                }
                switch (crashCount) {
                    case 0:
                        firstRound = true;
                        crashCount = 1;
                        // falls through
                    case 1:
                        {
                            int[] picked = new int[3];
                            int rangeStart = 0;
                            int rangeEnd = 0;
                            // Every round restarts the view at pixel (48, 304) and disables
                            // actors[0], removing its first part from the drawn objects.
                            actors[4].posX = 12288;
                            actors[4].posY = 77824;
                            actors[0].active = false;
                            actors[0].behaviorFlags |= 1;
                            removeNode(actors[0].parts[0]);
                            // Targets left from an earlier round are removed and their slots
                            // cleared before new ones spawn; the array itself is created only
                            // once.
                            if (targetSlots == null) {
                                targetSlots = new int[3];
                                targetSlots[0] = -1;
                                targetSlots[1] = -1;
                                targetSlots[2] = -1;
                            } else {
                                for (int slot = 0; slot < 3; slot++) {
                                    if (targetSlots[slot] != -1) {
                                        removeNode(spriteList[targetSlots[slot]]);
                                        activeSlots[targetSlots[slot]] = 0;
                                        targetSlots[slot] = -1;
                                    }
                                }
                            }
                            if (effectObject != -1) {
                                activeSlots[effectObject] = 0;
                                removeNode(spriteList[effectObject]);
                                effectObject = -1;
                            }
                            if (lastTargets == null) {
                                lastTargets = new int[3];
                                lastTargets[0] = -1;
                                lastTargets[1] = -1;
                                lastTargets[2] = -1;
                            }
                            // In modes up to 111 the catch count is held at 3 here, so roundTier
                            // can never exceed 1 in those modes.
                            if (storyProgress <= 111 && completedStages >= 6) {
                                completedStages = 3;
                            }
                            // roundTier is completedStages / 3 capped at 2; for example 7 catches in a
                            // later mode give tier 2.
                            roundTier = completedStages / 3 < 2 ? completedStages / 3 : 2;
                            int spawnCount;
                            // Tiers 0 and 1 spawn two targets from two separate pick ranges, and
                            // tier 2 spawns one from 151 to 156; all tiers get the same time.
                            switch (roundTier) {
                                case 0:
                                    timeLeft = 20999;
                                    spawnCount = 2;
                                    break;
                                case 1:
                                    timeLeft = 20999;
                                    spawnCount = 2;
                                    break;
                                default:
                                    timeLeft = 20999;
                                    spawnCount = 1;
                                    rangeStart = 151;
                                    rangeEnd = 156;
                                    break;
                            }
                            for (int n = 0; n < spawnCount; n++) {
                                switch (roundTier) {
                                    case 0:
                                        if (n == 0) {
                                            rangeStart = 129;
                                            rangeEnd = 135;
                                            break;
                                        }
                                        rangeStart = 135;
                                        rangeEnd = 141;
                                        break;
                                    case 1:
                                        if (n == 0) {
                                            rangeStart = 141;
                                            rangeEnd = 146;
                                            break;
                                        }
                                        rangeStart = 146;
                                        rangeEnd = 151;
                                        break;
                                    default:
                                        break;
                                }
                                int pick;
                                // Reroll until the pick differs from the previous round's targets
                                while ((pick = randomRange(rangeStart, rangeEnd)) == lastTargets[0] || pick == lastTargets[1] || pick == lastTargets[2]) {}
                                picked[n] = pick;
                                // Each pick selects an x,y pair in Unit.gridOffsets at index
                                // (pick - 100) * 2, offset by 8 pixels and shifted into fixed
                                // point; for example pick 130 reads entries 60 and 61.
                                int index = spawnEffect(2 + frameTable[actionTimer][0], 9, 1, Unit.gridOffsets[(pick - 100 << 1) + 0] + 8 << 8,
                                        Unit.gridOffsets[(pick - 100 << 1) + 1] + 8 << 8, 0, 0, 32, 1);
                                spriteList[index].paletteIndex = frameTable[actionTimer][1];
                                targetSlots[n] = index;
                                // cellUnlocked is indexed from pick 123, so pick 129 reads
                                // cellUnlocked[6]; a found item gives scratchY 9 instead of 6.
                                if (cellUnlocked[pick - 123]) {
                                    spriteList[index].scratchY = 9;
                                } else {
                                    spriteList[index].scratchY = 6;
                                }
                            }
                            System.arraycopy(picked, 0, lastTargets, 0, 3);
                            setScene(22);
                            handleEvent(5, 0);
                            panPosition = 0;
                            // The tier messages 121 and 120 are shown only on the first setup
                            // after state 0, not on later rounds.
                            if (firstRound) {
                                if (roundTier == 1) {
                                    showMessage(0, 121, -1, 1, 2, 1, null, -1);
                                } else if (roundTier == 2) {
                                    showMessage(0, 120, -1, 1, 2, 1, null, -1);
                                }
                                firstRound = false;
                            }
                            phase = 3500;
                            crashCount = 2;
                            break;
                        }
                    case 2:
                        break;
                    case 3:
                        // The timer and targeting freeze while a message is active and none is
                        // pending.
                        if (busyTimer >= 0 && boxPictureFrame == -1) {
                            break update;
                        }
                        updateTargeting();
                        timeLeft = (int) (timeLeft - frameDelta);
                        if (timeLeft <= 0) {
                            crashCount = 6;
                        }
                        break update;
                    case 4:
                        {
                            // The view moves 512 units, or 2 pixels, per axis each frame and is
                            // clamped so it never passes the target; from x 48 to x 100 it takes
                            // 26 frames.
                            int currentX = actors[4].posX >> 8;
                            int currentY = actors[4].posY >> 8;
                            // Move the view towards the chosen target
                            if (currentX < cameraTargetX) {
                                actors[4].posX += 512;
                                if (actors[4].posX > cameraTargetX << 8) {
                                    actors[4].posX = cameraTargetX << 8;
                                }
                            } else if (currentX > cameraTargetX) {
                                actors[4].posX -= 512;
                                if (actors[4].posX < cameraTargetX << 8) {
                                    actors[4].posX = cameraTargetX << 8;
                                }
                            }
                            if (currentY < cameraTargetY) {
                                actors[4].posY += 512;
                                if (actors[4].posY > cameraTargetY << 8) {
                                    actors[4].posY = cameraTargetY << 8;
                                }
                            } else if (currentY > cameraTargetY) {
                                actors[4].posY -= 512;
                                if (actors[4].posY < cameraTargetY << 8) {
                                    actors[4].posY = cameraTargetY << 8;
                                }
                            }
                            // Sequence 67 plays while the view pans; when it finishes, the target
                            // switches to sequence 40 and an effect object spawns at its position,
                            // which case 1 removes later.
                            if (spriteList[selectedTarget].sequence == 67) {
                                if (spriteList[selectedTarget].isAtEnd()) {
                                    spriteList[selectedTarget].setSequence(40);
                                    effectObject = spawnEffect(11, 0, 11, actorX[selectedTarget], actorY[selectedTarget], 0, 0, 32, 1);
                                }
                                break update;
                            }
                            // The catch is counted once, when sequence 40 ends, because every branch
                            // below leaves state 4.
                            if (spriteList[selectedTarget].sequence == 40 && spriteList[selectedTarget].isAtEnd()) {
                                completedStages++;
                                // Every third catch ends the tier. After three tiers, if bit 4 of
                                // saveFlags[0] is clear, the round goes through states 7 and 8
                                // to grant reward 3 and set that bit; otherwise it goes straight
                                // to state 13.
                                if (completedStages % 3 == 0) {
                                    setScene(0);
                                    queueSoundPlay(0, 8, 1, 100, 0);
                                    heroTileX = 2;
                                    if (roundTier == 1) {
                                        showMessage(0, 123, -1, 1, -1, 1, null, -1);
                                    } else {
                                        switch (roundTier) {
                                            case 0:
                                                font.setStringArg(getString(148), 0);
                                                break;
                                            default:
                                                font.setStringArg(getString(150), 0);
                                                break;
                                        }
                                        showMessage(0, 118, -1, 1, -1, 1, null, -1);
                                    }
                                    if (completedStages / 3 >= 3 && (saveFlags[0] & 4) == 0) {
                                        crashCount = 7;
                                    } else {
                                        crashCount = 13;
                                    }
                                } else {
                                    // Any other catch shows message 115 and waits in state 5 for
                                    // it to close before the next round is set up.
                                    heroTileX = 2;
                                    showMessage(0, 115, -1, 1, -1, 1, null, -1);
                                    crashCount = 5;
                                }
                            }
                            break update;
                        }
                    case 5:
                        if (busyTimer == -1) {
                            crashCount = 1;
                        }
                        break update;
                    case 6:
                        // Running out of time opens a two-choice dialog whose answer state 11
                        // reads.
                        queueSoundPlay(0, 9, 1, 100, 0);
                        showMessage(1, 116, 14, 2, -1, 1, null, -1);
                        crashCount = 11;
                        break update;
                    case 7:
                        if (busyTimer == -1) {
                            openConfirm(3);
                            crashCount = 8;
                        }
                        break update;
                    case 8:
                        saveFlags[0] |= 4;
                        showDialog(290, 252, 1, null, -1);
                        crashCount = 13;
                        break update;
                    case 10:
                        if (busyTimer == -1) {
                            showMessage(1, 117, 14, 2, -1, 1, null, -1);
                            crashCount = 11;
                        }
                        break update;
                    case 11:
                        // Choice 0 restarts the round in state 1; any other choice leaves for
                        // gameState 30 and returns at once, so this frame draws nothing.
                        if (cursorIndex == 0) {
                            queueSoundPlay(0, 2, 0, 100, 0);
                            crashCount = 1;
                            break update;
                        }
                        cloudIndex = currentRoom;
                        currentRoom = 0;
                        gameState = 30;
                        handleEvent(39, 0);
                        return;
                    case 13:
                        // Leaves only after the tier message has closed, keeping the current
                        // currentRoom as the return state.
                        if (busyTimer == -1) {
                            cloudIndex = currentRoom;
                            currentRoom = 0;
                            gameState = 30;
                            handleEvent(39, 0);
                        }
                        break update;
                    default:
                        break update;
                }
                // Countdown before the round starts
                if (busyTimer == -1) {
                    // The countdown waits while a message is shown. From 3500 it shows string 141
                    // until it falls below 2000, then 142 down to 1000, then 143, and at 0 or
                    // below it clears the text and starts play in state 3.
                    if (phase >= 2000) {
                        countdownText = getString(141);
                    } else if (phase > 1000) {
                        countdownText = getString(142);
                    } else if (phase > 0) {
                        countdownText = getString(143);
                    } else {
                        countdownText = null;
                        crashCount = 3;
                    }
                    phase = (int) (phase - frameDelta);
                }
            }
        }
        renderGameScreen();
        drawMenuSceneSprites();
        drawRoundHud();
        drawCameraSprite(1, bonusTimer, flashTicks);
        updateParticles();
        paintDialog();
        updatePauseMenu();
        // A quit from the pause menu restores actionStep rather than resetting currentRoom to 0.
        if (hasExit) {
            cloudIndex = currentRoom;
            currentRoom = actionStep;
            gameState = 30;
        }
        updateWavPlayback();
    }

    /**
     * Fills a 16-pixel bar across the 208-pixel width with a 1-pixel line below it; a negative
     * iconFrame draws no icon.
     */
    static final void drawHeaderBar(int fillColor, int lineColor, int iconFrame) {
        screenGraphics.setColor(fillColor);
        screenGraphics.fillRect(0, 0, 208, 16);
        screenGraphics.setColor(lineColor);
        screenGraphics.fillRect(0, 16, 208, 1);
        if (iconFrame >= 0) {
            sprites[65].drawFrame(screenGraphics, iconFrame, 0, 0, 0, 0, 0);
        }
    }

    static final void drawRoundHud() {
        // The clip is reset to the full screen first so the HUD is never cut off by a clip left
        // from earlier drawing.
        screenGraphics.setClip(0, 0, 208, 208);
        screenGraphics.setColor(15771744);
        screenGraphics.fillRect(0, 176, 208, 32);
        drawHeaderBar(15771744, 15400795, 1);
        // Timer blinks once less than six seconds are left
        int timerColor = -1;
        // Under 6000 the timer is shown only while bit 0x80 of timeLeft is set, so it blinks every
        // 128 units; for example 5300 is shown and 5200 is hidden.
        if (timeLeft < 6000) {
            if ((timeLeft & 0x80) != 0) {
                timerColor = 4;
            }
        } else {
            timerColor = 1;
        }
        if (timerColor >= 0) {
            font.currentPalette = timerColor;
            font.drawText(screenGraphics, new StringBuffer().append("").append(timeLeft / 1000).toString(), 20, 3, 20);
        }
        font.currentPalette = 1;
        font.drawText(screenGraphics, getString(148 + roundTier), 104, 3, 17);
        // Shows the catches within the current tier, at most 3; for example 7 catches in tier 2
        // give one icon, drawn 10 pixels apart from x 145.
        int caught = completedStages - roundTier * 3;
        if (completedStages > 9 || caught > 3) {
            caught = 3;
        }
        sprites[2 + frameTable[actionTimer][0]].currentPalette = frameTable[actionTimer][1];
        int iconX = 145;
        int n = 1;
        while (n <= caught) {
            sprites[65].drawFrame(screenGraphics, 3, iconX, 6, 0, 0, 0);
            n++;
            iconX += 10;
        }
        if (countdownText != null) {
            sprites[73].drawText(screenGraphics, countdownText, 104, 104, 3);
        }
        // The overlay frame needs bit 2 of dirtyFlags and is drawn when playFrozen is clear, or while
        // the quit dialog or the reward states 7 and 8 are active.
        if ((dirtyFlags & 2) != 0 && (!playFrozen || gameState == 41 || crashCount == 7 || crashCount == 8)) {
            sprites[4].drawFrame(screenGraphics, 15, 104, 104, 0, 0, 0);
        }
    }

    /**
     * Runs only in gameState 41 or 42 and draws the menu on every such frame, whatever the input.
     * A cancel (-1) or confirming row 1 resumes play; confirming row 0 leaves for gameState 30
     * with return state 3.
     */
    static final void updatePauseMenu() {
        if (gameState != 41 && gameState != 42) {
            return;
        }
        dirtyFlags2 &= ~0x10;
        int input;
        if ((input = updateMenuCursor(2)) == -1) {
            queueSoundPlay(0, 2, 0, 100, 0);
            updateScreenMode(false);
        } else if (input == 1) {
            dirtyFlags2 |= 0x10;
            if (selectedRow == 0) {
                cloudIndex = 3;
                currentRoom = 0;
                gameState = 30;
                handleEvent(39, 0);
            } else if (selectedRow == 1) {
                queueSoundPlay(0, 2, 0, 100, 0);
                updateScreenMode(false);
            }
        }
        int rowHeight = GameCanvas.barHeightUnit;
        drawPanel(39, 59, 130, 90, 16777215);
        String message = getString(250);
        font.currentPalette = 3;
        String wrapped = wrapText(message, 110);
        font.drawTextLines(screenGraphics, wrapped, 104, 69, 17);
        // The arrow bobs 0 to 3 pixels, stepping once every two frames through the low three bits
        // of frameTick.
        font.drawText(screenGraphics, ">", 84 + ((frameTick & 7) >> 1), 124 + selectedRow * rowHeight, 20);
        font.drawText(screenGraphics, getString(14), 94, 124, 20);
        font.drawText(screenGraphics, getString(15), 94, 124 + rowHeight, 20);
        drawPanel(39, 124 + selectedRow * rowHeight - 1, 130, 12);
        font.currentPalette = 1;
        font.drawText(screenGraphics, getString(14 + selectedRow), 94, 124 + selectedRow * rowHeight, 20);
        drawMessage();
    }

    /**
     * Does one loading step per call, chosen by depth, which the caller advances from 0 to 5.
     * Step 2 loads the character sprite that step 3 wraps, and step 0 loads sprite 69, which step
     * 1 uses.
     */
    static final void initStage() {
        int characterFrame = 2 + frameTable[GameCanvas.actionTimer][0];
        switch (depth) {
            case 0:
                loadScreen(65);
                loadScreen(68);
                loadScreen(69);
                loadScreen(73);
                loadScreen(14);
                break;
            case 1:
                hintSprite = new Actor(sprites[69], 104, 104, null);
                hintSprite.setSequence(0);
                break;
            case 2:
                // The pack is opened only for entry 0, which becomes backSheet, and is closed
                // before the character sprite is loaded.
                openPack("/12");
                byte[] pak = loadEntry(0);
                backSheet = new SpriteSheet();
                backSheet.loadData(pak, 0);
                backSheet.cacheFrames(0, 0, -1, -1);
                backSheet.build();
                closePack();
                loadScreen(characterFrame);
                break;
            case 3:
                carSprite = new Actor(sprites[characterFrame], 104, 124, null);
                carSprite.paletteIndex = frameTable[GameCanvas.actionTimer][1];
                carSprite.setSequence(9);
                break;
            case 4:
                loadStringTable("/23", 2);
                // Reset message and menu state
                busyTimer = -1;
                boxPictureFrame = -1;
                boxType = -1;
                boxDelay = -1;
                currentRoom = -1;
                subGameState = 0;
                playFrozen = false;
                break;
            case 5:
                // Preload sounds for instant playback
                cacheSound("/27", -1);
                cacheSound("/27", 7);
                cacheSound("/27", 8);
                cacheSound("/27", 9);
                cacheSound("/27", 11);
                cacheSound("/27", 12);
                cacheSound("/27", -1);
                closePack();
                break;
            default:
                break;
        }
    }

    /**
     * Drops the stage's sprites and slot data, uncaches the same sound ids as initStage step 5,
     * releases players 0 and 1, then requests collection and yields the thread.
     */
    static final void releaseMemoryGame() {
        carSprite = null;
        levelSlots = null;
        hintSprite = null;
        bannerText = null;
        updateAllPlayers();
        uncacheSound(-1);
        uncacheSound(7);
        uncacheSound(8);
        uncacheSound(9);
        uncacheSound(11);
        uncacheSound(12);
        uncacheSound(-1);
        releasePlayer(0);
        releasePlayer(1);
        System.gc();
        Thread.yield();
    }

    /**
     * Difficulty 0 gives 3 base slots and any other difficulty 5, plus hiScoreTimer - 1. For
     * example difficulty 1 with hiScoreTimer 2 gives 6, while difficulty 2 with hiScoreTimer 2 is
     * set to 7 instead.
     */
    static final void initLevelSlots() {
        // Slot count by difficulty
        int slotCount;
        if (difficulty == 0) {
            slotCount = 3;
        } else if (difficulty == 1) {
            slotCount = 5;
        } else {
            slotCount = 5;
        }

        int extra = slotCount + (hiScoreTimer - 1);
        if (difficulty == 2 && hiScoreTimer == 2) {
            extra = 7;
        }

        levelSlots = new int[extra];

        // Pick a random type for each slot
        for (int i = 0; i < levelSlots.length; i++) {
            // Each slot is a single bit from 1 to 16; a value equal to the one before it is
            // redrawn by stepping i back.
            levelSlots[i] = 1 << randomRange(0, 4);
            // Avoid duplicate consecutive types
            if (i != 0 && levelSlots[i] == levelSlots[i - 1]) i--;
        }

        hiScoreSlot = 1; // reset progress
    }

    /**
     * Draws the header bar without an icon, then the slot row at depths 4 to 8, then either a
     * timer bar at depth 6 or hiScoreTimer - 1 icons, and finally frame 2 of sprites[65] at the
     * screen centre.
     */
    static final void drawProgress() {
        drawHeaderBar(6856440, 1340143, -1);

        // Draw level progress indicators
        if (subGameState >= 4 && subGameState <= 8) {
            font.currentPalette = 1;
            SpriteSheet.setNumberArg(hiScoreTimer, 0);
            font.drawText(screenGraphics, getString(277), 3, 2, 20);

            if (levelSlots != null) {
                int xPos = 55;
                // Circles start at x 55, 10 pixels apart; with hiScoreSlot 3, the first two are
                // green and the rest gray.
                for (int i = 1; i <= levelSlots.length; i++) {
                    if (i < hiScoreSlot) {
                        // Past slot - green
                        screenGraphics.setColor(65280);
                    } else {
                        // Future slot - gray
                        screenGraphics.setColor(5263440);
                    }
                    screenGraphics.fillArc(xPos, 3, 7, 7, 0, 360);
                    screenGraphics.setColor(0);
                    screenGraphics.drawArc(xPos, 3, 7, 7, 0, 360);
                    xPos += 10;
                }
            }
        }

        // Timer bar for level 6
        if (subGameState == 6) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(163, 4, 40, 8);
            int maxBarWidth = 36;
            // elapsedTime is cast before the multiply, and 3000 maps to the full 36 pixels; for
            // example 1500 fills 18.
            int fillWidth = (int) elapsedTime * maxBarWidth / 3000;
            screenGraphics.setColor(65280);
            screenGraphics.fillRect(165, 6, fillWidth, 4);
        } else {
            int hpX = 178;
            // Draws one icon for each value of hiScoreTimer above 1, starting at x 178, so
            // hiScoreTimer 3 gives icons at 178 and 188.
            for (int i = 1; i < hiScoreTimer; i++) {
                sprites[68].drawFrame(screenGraphics, 5, hpX, 2, 0, 0, 0);
                hpX += 10;
            }
        }

        sprites[65].drawFrame(screenGraphics, 2, 104, 104, 0, 0, 0);
    }

    /*
     * Runs a button-sequence memory game and a side-scrolling track race on one canvas, with all state
     * held in static fields. runGameState is called once per frame and moves subGameState through these
     * stages: a start screen, an intro animation, countdowns timed by frameDelta, playback of the
     * levelSlots sequence, player input checked by checkSequenceInput, and then result screens.
     * loadLevelAssets loads one stage of assets per call, chosen by depth, and releaseRace drops
     * those objects and sound ids again. The race code shares eventTable, eventIndex, backIndex and
     * trackPosition. loadTrackData must fill eventTable before scrollTrack, checkTrackEvent, drawTrack
     * or drawRaceHud read it.
     */
    /**
     * Every field and method is static, so the methods talk to each other only through shared fields
     * such as subGameState, recordBest and keyStates. Across runGameState and checkSequenceInput,
     * keyStates[7] to keyStates[10] are read as just pressed when equal to 1, while entries 5, 14 and
     * 15 count as pressed when negative.
     */
   /**
    * Draws the four corner labels "1", "3", "7" and "9" in palette 2, then picks a palette for the
    * current sequence state and lights the button whose code (1, 2, 4 or 8) is in hiScoreAge.
    * Outside states 5 to 8 only the plain labels are drawn.
    */
   static final void drawDigitButtons() {
      sprites[73].currentPalette = 2;
      sprites[73].drawText(screenGraphics, "1", 59, 90, 3);
      sprites[73].drawText(screenGraphics, "3", 150, 90, 3);
      sprites[73].drawText(screenGraphics, "7", 59, 141, 3);
      sprites[73].drawText(screenGraphics, "9", 150, 141, 3);
      switch(subGameState) {
      case 5:
         sprites[73].currentPalette = 3;
         break;
      case 6:
         // State 6 starts with recordBest at 1001, so no button is lit until checkSequenceInput
         // resets recordBest to 0 on the first press.
         if (recordBest > 1000L) {
            return;
         }

         sprites[73].currentPalette = 2;
         break;
      case 7:
         // The random palette each frame makes the labels flash during the success state.
         sprites[73].currentPalette = randomRange(0, 4);
         break;
      case 8:
         sprites[73].currentPalette = 3;
         break;
      default:
         return;
      }

      // A hiScoreAge of -1 or any value other than 1, 2, 4 or 8 lights nothing. The timeout path
      // in state 6 uses -1 to clear the highlight.
      switch(hiScoreAge) {
      case 1:
         sprites[68].drawFrame(screenGraphics, 1, 104, 104, 0, 0, 0);
         sprites[73].drawText(screenGraphics, "1", 59, 90, 3);
         break;
      case 2:
         sprites[68].drawFrame(screenGraphics, 2, 104, 104, 0, 0, 0);
         sprites[73].drawText(screenGraphics, "3", 150, 90, 3);
         break;
      case 4:
         sprites[68].drawFrame(screenGraphics, 3, 104, 104, 0, 0, 0);
         sprites[73].drawText(screenGraphics, "7", 59, 141, 3);
         break;
      case 8:
         sprites[68].drawFrame(screenGraphics, 4, 104, 104, 0, 0, 0);
         sprites[73].drawText(screenGraphics, "9", 150, 141, 3);
      }

   }

   /**
    * Maps keys 7, 8, 9 and 10 to the codes 1, 2, 4 and 8 and compares the press with
    * levelSlots[hiScoreValue]. Only the first pressed key in that order counts on a given frame.
    */
   static final void checkSequenceInput() {
      if (keyStates[7] == 1) {
         bannerText = null;
         recordBest = 0L;
         // Setting hiScoreAge to the pressed code lights that button through drawDigitButtons,
         // whether the guess is right or wrong.
         hiScoreAge = 1;
         if (levelSlots[hiScoreValue] == 1) {
            // A correct press refills the 3000 ms input timer and moves on to the next entry.
            // runGameState then sees hiScoreValue reach hiScoreSlot and moves to the success
            // state.
            elapsedTime = 3000L;
            ++hiScoreValue;
         } else {
            // Any wrong press goes straight to the failure state 8.
            subGameState = 8;
         }
      } else if (keyStates[8] == 1) {
         bannerText = null;
         recordBest = 0L;
         hiScoreAge = 2;
         if (levelSlots[hiScoreValue] == 2) {
            elapsedTime = 3000L;
            ++hiScoreValue;
         } else {
            subGameState = 8;
         }
      } else if (keyStates[9] == 1) {
         bannerText = null;
         recordBest = 0L;
         hiScoreAge = 4;
         if (levelSlots[hiScoreValue] == 4) {
            elapsedTime = 3000L;
            ++hiScoreValue;
         } else {
            subGameState = 8;
         }
      } else if (keyStates[10] == 1) {
         bannerText = null;
         recordBest = 0L;
         hiScoreAge = 8;
         if (levelSlots[hiScoreValue] == 8) {
            elapsedTime = 3000L;
            ++hiScoreValue;
         } else {
            subGameState = 8;
         }
      }

   }

   /**
    * "break draw" leaves the switch and runs the shared drawing code at the end, while "return"
    * skips it. States 0 and 1 use a plain "break", which falls into the start screen code below
    * the switch. When playFrozen is set, the state logic is skipped and only drawing runs.
    */
   static final void runGameState() {
      draw: {
         if (!playFrozen) {
            switch(subGameState) {
            case 0:
               carSprite.setSequence(9);
               elapsedTime = 0L;
               attempts = 0;
               // hiScoreTimer counts rounds from 1. State 7 ends the game once it goes above 2.
               hiScoreTimer = 1;
               initLevelSlots();
               hiScoreValue = 0;
               hiScoreAge = levelSlots[hiScoreValue];
               recordCount = 0;
               // recordBest is reused: it counts down milliseconds in states 3 and 4, counts them
               // up in state 5, and counts frames in states 7 and 8.
               recordBest = 3000L;
               recordRank = 0;
               hintSprite.setSequence(0);
               subGameState = 1;
               break;
            case 1:
               break;
            case 2:
               if (recordCount == 0) {
                  carSprite.fixedX = 0;
                  // recordCount is 0 only on the first frame of this state, so the car is placed
                  // and the sound queued once.
                  carSprite.fixedY = 33536;
                  carSprite.setSequence(7);
                  updateAllPlayers();
                  queueSoundPlay(0, 7, 1, 100, 0);
               }

               ++recordCount;
               // The car moves 512 per frame, so reaching 19200 takes 38 frames (19200 / 512 =
               // 37.5, rounded up).
               if (carSprite.fixedX < 19200) {
                  carSprite.fixedX += 512;
               } else {
                  if (carSprite.sequence == 7) {
                     carSprite.setSequence(133);
                  }

                  if (carSprite.sequence == 133 && carSprite.isAtEnd()) {
                     carSprite.fixedX = 26624;
                     carSprite.fixedY = 31744;
                     carSprite.setSequence(9);
                  }

                  // recordCount keeps counting from the first intro frame, so the wait ends more
                  // than 64 frames after the intro started, not after the last animation.
                  if (carSprite.sequence == 9 && recordCount > 64) {
                     recordCount = 0;
                     recordBest = 2000L;
                     subGameState = 3;
                     updateAllPlayers();
                     queueSoundPlay(0, 11, 0, 100, 0);
                  }
               }
               break draw;
            case 3:
               // Counts down 2000 ms after the intro or 4000 ms on a retry. The banner appears
               // only in the last 1000 ms.
               recordBest -= frameDelta;
               hintSprite.setSequence(0);
               carSprite.setSequence(9);
               if (recordBest > 1000L) {
                  bannerText = null;
               } else {
                  SpriteSheet.setNumberArg(hiScoreTimer, 0);
                  bannerText = getString(277);
                  messageCentered = false;
               }

               if (recordBest <= 0L) {
                  bannerText = null;
                  recordBest = 1000L;
                  // State 4 starts with a full 1000 ms, so its banner shows for that whole period.
                  subGameState = 4;
               }
               break draw;
            case 4:
               // When entered from state 7 with 1500 ms, the banner stays hidden for the first 500
               // ms.
               recordBest -= frameDelta;
               if (recordBest > 1000L) {
                  bannerText = null;
               } else {
                  hintSprite.setSequence(0);
                  bannerText = getString(140);
                  messageCentered = false;
               }

               if (recordBest <= 0L) {
                  bannerText = null;
                  subGameState = 5;
                  recordBest = 0L;
               }
               break draw;
            case 5:
               recordBest += frameDelta;
               // hiScoreAge is read before the index moves, so each entry stays lit for about 800
               // ms. For example, at recordBest 1700, 1700 / 800 = 2 is greater than index 1, so
               // the index becomes 2. The index moves at most one step per frame.
               hiScoreAge = levelSlots[hiScoreValue];
               if (recordBest / 800L > hiScoreValue) {
                  ++hiScoreValue;
               }

               if (hiScoreValue >= hiScoreSlot) {
                  // 1001 keeps drawDigitButtons from lighting a button until the player presses
                  // one. elapsedTime gives 3000 ms to make the first press.
                  recordBest = 1001L;
                  hiScoreValue = 0;
                  subGameState = 6;
                  elapsedTime = 3000L;
                  bannerText = getString(266);
                  messageCentered = false;
               }
               break draw;
            case 6:
               elapsedTime -= frameDelta;
               // The prompt is cleared 256 ms into the input window (3000 - 2744).
               if (bannerText != null && elapsedTime < 2744L) {
                  bannerText = null;
               }

               if (elapsedTime < 0L) {
                  recordBest = 0L;
                  hiScoreAge = -1;
                  subGameState = 8;
               }

               // checkSequenceInput may set subGameState to 8 here. The check below only moves on to
               // state 7 once every entry of this round has been matched.
               checkSequenceInput();
               if (hiScoreValue >= hiScoreSlot) {
                  subGameState = 7;
               }
               break draw;
            case 7:
               ++recordBest;
               // The banner is shown only when this round used the whole levelSlots sequence. Its
               // text depends on how long that sequence is.
               if (hiScoreSlot == levelSlots.length) {
                  hintSprite.setSequence(1);
                  switch(hiScoreSlot) {
                  case 1:
                  case 2:
                     bannerText = getString(136);
                     break;
                  case 3:
                  case 4:
                     bannerText = getString(278);
                     break;
                  default:
                     bannerText = getString(279);
                  }

                  messageCentered = true;
               }

               // After 16 frames the round ends. hiScoreSlot grows by one, so the next playback is
               // one entry longer.
               if (recordBest > 16L) {
                  bannerText = null;
                  switch(hiScoreSlot) {
                  case 1:
                  case 2:
                     carSprite.setSequence(9);
                     break;
                  case 3:
                  case 4:
                     carSprite.setSequence(238);
                     break;
                  default:
                     carSprite.setSequence(239);
                  }

                  recordBest = 0L;
                  ++hiScoreSlot;
                  // Going past the full sequence ends a round. The first time, hiScoreTimer
                  // becomes 2 and a fresh sequence is played after a 4000 ms countdown. The second
                  // time, it becomes 3 and the game ends with a score that depends on difficulty.
                  if (hiScoreSlot > levelSlots.length) {
                     ++hiScoreTimer;
                     if (hiScoreTimer > 2) {
                        switch(difficulty) {
                        case 0:
                           recordRank = 300;
                           break;
                        case 1:
                           recordRank = 550;
                           break;
                        default:
                           recordRank = 910;
                        }

                        subGameState = 9;
                     } else {
                        recordBest = 4000L;
                        initLevelSlots();
                        hiScoreValue = 0;
                        hiScoreAge = levelSlots[hiScoreValue];
                        subGameState = 3;
                     }
                  } else {
                     hiScoreValue = 0;
                     hiScoreAge = levelSlots[hiScoreValue];
                     recordBest = 1500L;
                     subGameState = 4;
                  }
               }
               break draw;
            case 8:
               // recordBest was set to 0 by checkSequenceInput or the timeout, so the failure
               // banner is set only on the first frame.
               if (recordBest == 0L) {
                  bannerText = getString(137);
                  messageCentered = false;
               }

               ++recordBest;
               if (recordBest > 32L) {
                  bannerText = null;
                  ++attempts;
                  // One retry is allowed. A second failure ends with recordRank 0.
                  if (attempts > 1) {
                     recordRank = 0;
                     recordBest = 0L;
                     subGameState = 9;
                  } else {
                     recordBest = 4000L;
                     initLevelSlots();
                     hiScoreValue = 0;
                     hiScoreAge = levelSlots[hiScoreValue];
                     subGameState = 3;
                  }
               }
               break draw;
            case 9:
               baseDistance = recordRank;
               recordCount = 0;
               // The score decides which result screen follows, and it is kept in baseDistance for
               // the total in state 12.
               if (recordRank >= levelLimit(1)) {
                  hasExtra = true;
                  subGameState = 11;
               } else {
                  subGameState = 10;
               }
               break draw;
            case 10:
               if (recordCount == 0) {
                  updateAllPlayers();
                  queueSoundPlay(0, 9, 1, 100, 0);
               }

               drawAltChoice(1, hiScoreTimer - 1, 14, 15, 6467839, recordCount++);
               // Neither key 5 nor key 15 is pressed here. Key 14 then leaves, either to state 12
               // when storyProgress is 73 or 120, or out of this screen. Pressing key 5 or 15 instead
               // restarts from state 0.
               if (keyStates[5] >= 0 && keyStates[15] >= 0) {
                  if (keyStates[14] < 0) {
                     if (storyProgress == 73 || storyProgress == 120) {
                        recordCount = 0;
                        subGameState = 12;
                        return;
                     }

                     releaseMemoryGame();
                     crashed = false;
                     menuCursor = 3;
                     gameState = 76;
                  }
                  return;
               }

               subGameState = 0;
               return;
            case 11:
               if (recordCount == 0) {
                  updateAllPlayers();
                  queueSoundPlay(0, 8, 1, 100, 0);
               }

               // recordCount++ passes the frame number since the screen opened and advances it for
               // the next frame.
               drawChoice(1, hiScoreTimer - 1, 72, -1, 6467839, recordCount++);
               if (keyStates[5] < 0 || keyStates[15] < 0) {
                  if (storyProgress == 73 || storyProgress == 120) {
                     recordCount = 0;
                     subGameState = 12;
                     return;
                  }

                  releaseMemoryGame();
                  // Leaving after a high enough score sets crashed and increases crashCount, which
                  // the start screen reads.
                  crashed = true;
                  ++crashCount;
                  menuCursor = 3;
                  gameState = 76;
               }
               return;
            case 12:
               if (recordCount == 0) {
                  updateAllPlayers();
                  queueSoundPlay(0, 12, 1, 100, 0);
               }

               int total = baseDistance + bonusDistance;
               // The total is compared with levelLimit(-2) to choose which of the two choice
               // drawings is used.
               if (total >= levelLimit(-2)) {
                  drawChoice(-1, total, 72, -1, 12178280, recordCount++);
               } else {
                  drawAltChoice(-1, total, 72, -1, 12178280, recordCount++);
               }

               if (keyStates[5] < 0 || keyStates[15] < 0) {
                  releaseMemoryGame();
                  byte tier;
                  // rankTier is evaluated once and kept in tier, so both branches below test the
                  // same result.
                  if ((tier = rankTier()) == 4) {
                     if (storyProgress == 73) {
                        fadeStep = 8008;
                     } else if (storyProgress == 120) {
                        fadeStep = 16008;
                     }

                     tickCount = 16;
                  }

                  if (tier == 4) {
                     menuCursor = 4;
                     gameState = 76;
                     return;
                  }

                  logoImage = null;
                  cloudIndex = -1;
                  currentRoom = 0;
                  gameState = 30;
               }
               return;
            default:
               break draw;
            }

            // start screen, shown in states 0 and 1
            if (recordCount == 0) {
               updateAllPlayers();
               queueSoundPlay(0, -1, 1, 100, 0);
            }

            busyTimer = -1;
            // crashCount / 1 is just crashCount, and crashCount % 1 is always 0, so the first
            // branch passes 1 while fewer than two crashes have been counted.
            if (storyProgress != 73 && storyProgress != 120 && crashCount / 1 < 2) {
               drawOption(1, 1 - crashCount % 1, 72, -1, 6467839, recordCount++);
            } else {
               drawOption(1, -1, 72, -1, 6467839, recordCount++);
            }

            if (keyStates[5] < 0 || keyStates[15] < 0) {
               recordCount = 0;
               subGameState = 2;
            }
            return;
         }
      }

      if (keyStates[15] < 0 && !playFrozen) {
         updateScreenMode(true);
      }

      // Shared drawing order: background frame, hint sprite, buttons, car, then banner on top. The
      // progress, dialog and dialog menu are drawn last.
      sprites[68].drawFrame(screenGraphics, 0, 104, 104, 0, 0, 0);
      hintSprite.advance();
      hintSprite.paint(screenGraphics);
      drawDigitButtons();
      carSprite.paint(screenGraphics);
      // Once the car's animation has finished it is no longer updated, except during the intro in
      // state 2, where it keeps moving.
      if (subGameState == 2 || !carSprite.isAtEnd()) {
         carSprite.advance();
      }

      if (bannerText != null) {
         if (messageCentered) {
            // Centered banners get a random font palette each frame so they flash. The others use
            // palette 0.
            sprites[73].currentPalette = randomRange(0, sprites[73].paletteCount);
         } else {
            sprites[73].currentPalette = 0;
         }

         // The wrapped result is stored back in bannerText, so later frames wrap text that is
         // already wrapped.
         bannerText = wrapText(bannerText, 208);
         sprites[73].drawTextLines(screenGraphics, bannerText, 104, 47, 3);
      }

      drawProgress();
      paintDialog();
      updateDialogMenu();
   }

   /**
    * Does one loading stage per call, chosen by depth. Later stages build on earlier ones: stage 1
    * uses sprite 85 from stage 0, and stage 3 uses the car sheet and sprite 43 loaded in stage 2.
    */
   static final void loadLevelAssets() {
      // carSheet is 2 plus the style offset for the current actionTimer. For example, an offset of
      // 1 selects sprites[3].
      int carSheet = 2 + frameTable[actionTimer][0];
      switch(depth) {
      case 0:
         loadScreen(70);
         loadScreen(71);
         loadScreen(67);
         loadScreen(72);
         loadScreen(85);
         loadScreen(14);
         return;
      case 1:
         arrowSprite = new Actor(sprites[85], 81, 50, null);
         arrowSprite.setSequence(0);
         return;
      case 2:
         loadScreen(65);
         loadScreen(carSheet);
         loadScreen(16);
         loadScreen(43);
         loadScreen(73);
         buttonLeft = new Actor(sprites[4], 0, 0, null);
         // A sequence of -1 is written straight to the field, bypassing setSequence.
         buttonLeft.sequence = -1;
         return;
      case 3:
         byte playerFrame = frameTable[actionTimer][1];
         leftSprite = new Actor(sprites[carSheet], 90, 165, null);
         leftSprite.paletteIndex = playerFrame;
         leftSprite.setSequence(3);
         gauge = new Actor(sprites[carSheet], 50, 128, null);

         // the rival gets any other palette of the same sheet
         do {
            gauge.paletteIndex = randomRange(0, sprites[carSheet].paletteCount);
         } while(gauge.paletteIndex == playerFrame);

         gauge.setSequence(3);
         rightSprite = new Actor(sprites[43], 90, 165, null);
         rightSprite.setSequence(3);
         return;
      case 4:
         loadTrackData();
         return;
      case 5:
         openPack("/12");
         byte[] data = loadEntry(0);
         backSheet = new SpriteSheet();
         backSheet.loadData(data, 0);
         backSheet.cacheFrames(0, 0, -1, -1);
         backSheet.build();
         closePack();
         return;
      case 6:
         loadStringTable("/23", 2);
         // The 50 by 208 image is created once and kept across loads. Only its Graphics is fetched
         // again.
         if (logoImage == null) {
            logoImage = Image.createImage(50, 208);
         }

         backBuffer = logoImage.getGraphics();
         elapsedTicks = 0;
         runPoints = 0;
         // OR-ing in Integer.MAX_VALUE makes a non-negative dirtyFlags equal Integer.MAX_VALUE, which is
         // the exact value drawRaceHud waits for before redrawing its header.
         dirtyFlags |= Integer.MAX_VALUE;
         bgOffset = 0;
         currentRoom = -1;
         playFrozen = false;
         racePhase = 0;
         return;
      case 7:
         // These sound ids match those passed to uncacheSound in releaseRace.
         cacheSound("/27", -1);
         cacheSound("/27", 7);
         cacheSound("/27", 8);
         cacheSound("/27", 9);
         cacheSound("/27", 10);
         cacheSound("/27", -1);
         closePack();
         break;
      default:
         break;
      }

   }

   /**
    * Clears the references set up by loadLevelAssets and loadTrackData, releases the same sound
    * ids cached in stage 7, and stops both channels. It then asks for garbage collection and
    * yields so other threads can run.
    */
   static final void releaseRace() {
      leftSprite = null;
      rightSprite = null;
      arrowSprite = null;
      gauge = null;
      gridLayout = null;
      comboKeys = null;
      eventTable = null;
      savedGraphics = null;
      raceBanner = null;
      creditsText = null;
      updateAllPlayers();
      uncacheSound(-1);
      uncacheSound(7);
      uncacheSound(8);
      uncacheSound(9);
      uncacheSound(10);
      uncacheSound(-1);
      releasePlayer(0);
      releasePlayer(1);
      System.gc();
      Thread.yield();
   }

   // draws a tiled box with borders and corners
   static final void drawFrame(int left, int top, int width, int height) {
      int right = left + width;
      int bottom = top + height;

      for(int x = left; x < right; x += 18) {
         x = x < right - 18 ? x : right - 18;
         sprites[67].drawFrame(screenGraphics, 3, x, top, 0, 0, 0);

         for(int y = top; y < bottom; y += 14) {
            y = y < bottom - 14 ? y : bottom - 14;
            // The left border goes on the first column and the right border, mirrored by flag 1,
            // on the clamped last column. That column always lands on right - 18 because of the
            // clamp.
            if (x == left) {
               sprites[67].drawFrame(screenGraphics, 1, x, y, 0, 0, 0);
            }

            sprites[67].drawFrame(screenGraphics, 5, x, y, 0, 0, 0);
            if (x == right - 18) {
               sprites[67].drawFrame(screenGraphics, 1, right, y, 1, 0, 0);
            }
         }

         sprites[67].drawFrame(screenGraphics, 4, x, bottom, 0, 0, 0);
      }

      // The corners are drawn after the edges so they cover the edge tile ends.
      sprites[67].drawFrame(screenGraphics, 0, left, top, 0, 0, 0);
      sprites[67].drawFrame(screenGraphics, 0, right, top, 1, 0, 0);
      sprites[67].drawFrame(screenGraphics, 2, left, bottom, 0, 0, 0);
      sprites[67].drawFrame(screenGraphics, 2, right, bottom, 1, 0, 0);
   }

   static final void initRandomSlots() {
      comboKeys = new int[4];
      // Easy and normal both use two entries and any other difficulty uses three, so at most three
      // of the four comboKeys entries are filled.
      if (difficulty == 0) {
         comboLength = 2;
      } else if (difficulty == 1) {
         comboLength = 2;
      } else {
         comboLength = 3;
      }

      for(int slot = 0; slot < comboLength; ++slot) {
         switch(randomRange(0, 9)) {
         case 0:
            comboKeys[slot] = 7;
            break;
         case 1:
            comboKeys[slot] = 1;
            break;
         case 2:
            comboKeys[slot] = 8;
            break;
         case 3:
            comboKeys[slot] = 3;
            break;
         case 4:
            comboKeys[slot] = 5;
            break;
         case 5:
            comboKeys[slot] = 4;
            break;
         case 6:
            comboKeys[slot] = 9;
            break;
         case 7:
            comboKeys[slot] = 2;
            break;
         case 8:
            comboKeys[slot] = 10;
            break;
         default:
            break;
         }
      }

      // The time is split evenly over the entries: 1500 each for two, 1000 each for three.
      ratingTimer = 3000 / comboLength;
   }

   // each track event packs its type into the high byte and its distance into the low 24 bits
   static final void loadTrackData() {
      // The pack must be opened before readIntArray. Difficulty 0, 1 or 2 selects entry 5, 6 or 7.
      openPack("/28");
      int[] raw;
      switch(difficulty) {
      case 0:
         raw = readIntArray(5);
         break;
      case 1:
         raw = readIntArray(6);
         break;
      case 2:
         raw = readIntArray(7);
         break;
      default:
         return;
      }

      eventTable = new int[raw.length >> 1];
      gridLayout = new int[raw.length >> 1];

      for(int index = 0; index < eventTable.length; ++index) {
         // raw holds pairs of type and distance. For example, raw {6, 1200} becomes 0x06000000 |
         // 1200. The type is masked to 8 bits and the distance to 24 bits.
         eventTable[index] = (raw[index << 1] & 0xff) << 24 | raw[(index << 1) + 1] & 0xffffff;
      }

      // gridLayout keeps the original event types, because checkTrackEvent later rewrites types 2
      // and 4 in eventTable.
      System.arraycopy(eventTable, 0, gridLayout, 0, eventTable.length);
      // The last event's distance is the finish distance. drawRaceHud divides by it, so it must not be
      // 0.
      ratingFlag = eventTable[eventTable.length - 1] & 0xffffff;
      clearThreshold = eventTable.length;
      closePack();
   }

   static final void drawRaceHud() {
      sprites[70].drawFrame(screenGraphics, 8, 90, 188, 0, 0, 0);
      // Both markers scale distance onto 175 pixels starting at x 8, capped at the finish. For
      // example, with a finish of 2000 and a distance of 1000, the marker is at 8 + 175000 / 2000
      // = 95.
      int rivalX = 8 + Math.min(progress, ratingFlag) * 175 / ratingFlag;
      gauge.sprite.currentPalette = gauge.paletteIndex;
      gauge.sprite.drawFrameImage(screenGraphics, 1, rivalX, 194, 0);
      int playerX = 8 + Math.min(trackPosition, ratingFlag) * 175 / ratingFlag;
      leftSprite.sprite.currentPalette = leftSprite.paletteIndex;
      leftSprite.sprite.drawFrameImage(screenGraphics, 1, playerX, 194, 0);
      sprites[65].drawFrame(screenGraphics, 2, 104, 104, 0, 0, 0);
      // The header is redrawn only when dirtyFlags is exactly Integer.MAX_VALUE. It is then
      // cleared to 0, so later frames skip the header until a load sets the flags again.
      if (dirtyFlags != Integer.MAX_VALUE) {
         return;
      }

      drawHeaderBar(15771744, 15400795, 0);
      String label = getString(153);
      font.layoutText(label);
      font.drawText(screenGraphics, label, 4, 3, 20);
      font.currentPalette = 1;
      font.drawText(screenGraphics, Integer.toString(runPoints), 4 + SpriteSheet.textWidth + 5, 3, 20);
      font.drawText(screenGraphics, Integer.toString(elapsedTicks / 1000), 141, 3, 20);
      dirtyFlags = 0;
   }

   static final void scrollBackground(int step) {
      // The offset wraps at 50, the width of each background strip tile drawn in
      // drawScrollingBackground.
      bgOffset = (bgOffset + step) % 50;
      helpPages -= step;
      // Once the lead decoration has scrolled a full 125 pixels off the left edge, the next of the
      // four pages takes its place and the offset moves back by 125.
      if (helpPages + 125 < 0) {
         helpPage = (helpPage + 1) % 4;
         helpPages += 125;
      }

   }

   static final void scrollTrack(int step) {
      // The scroll wraps at 100, the width of each road tile in drawTrack. trackPosition holds the
      // player's total distance.
      bgScroll = (bgScroll + step) % 100;
      trackPosition += step;
      // When the player reaches the current event, type 9 enters phase 14 and leaves eventIndex in
      // place. That phase also stops further checks. Any other non-zero type hides help before the
      // index moves on, and the index moves at most one event per call.
      if ((eventTable[eventIndex] & 0xffffff) <= trackPosition && racePhase != 14) {
         if ((eventTable[eventIndex] & ~0xffffff) >> 24 == 9) {
            animCount = 0;
            racePhase = 14;
         } else {
            if ((eventTable[eventIndex] & ~0xffffff) >> 24 != 0) {
               helpVisible = false;
            }

            ++eventIndex;
         }
      }

      // backIndex moves on once its marker is fully off screen. Its x is 90 + distance -
      // trackPosition, so adding its width of 49 gives a value below 0 exactly when this test
      // holds.
      if ((eventTable[backIndex] & 0xffffff) + 49 < trackPosition - 90) {
         ++backIndex;
      }

   }

   static final void checkTrackEvent() {
      // The last entry is the finish line and never triggers an event.
      if (eventIndex >= eventTable.length - 1) {
         return;
      }

      int eventDistance = eventTable[eventIndex] & 0xffffff;
      // An event triggers when it lies from 0 to 4 units ahead, or up to 5 while boostTicks is
      // positive. For example, at trackPosition 1000 an event at 1005 triggers only during a boost.
      int reach = trackPosition + 4;
      if (boostTicks > 0) {
         reach = trackPosition + 5;
      }

      if (eventDistance >= trackPosition && eventDistance <= reach) {
         switch((eventTable[eventIndex] & ~0xffffff) >> 24) {
         case 1:
            leftSprite.setSequence(121);
            animCount = 0;
            racePhase = 13;
            celebrating = true;
            return;
         case 2:
            // Changing the type to 3, or to 5 below, while keeping the distance stops the same
            // event from triggering again on the next frames while it is still in range.
            eventTable[eventIndex] = 0x3000000 | eventTable[eventIndex] & 0xffffff;
            leftSprite.setSequence(121);
            animCount = 0;
            racePhase = 12;
            return;
         case 4:
            eventTable[eventIndex] = 0x5000000 | eventTable[eventIndex] & 0xffffff;
            leftSprite.setSequence(121);
            animCount = 0;
            racePhase = 12;
            return;
         case 6:
            comboIndex = 0;
            animCount = 0;
            // The event index is kept in activeLane. The countdown starts from the per-entry time
            // that initRandomSlots has just computed.
            activeLane = eventIndex;
            initRandomSlots();
            leftSprite.setSequence(7);
            racePhase = 8;
            countdown = ratingTimer;
            break;
         default:
            break;
         }
      }

   }

   static final void drawScrollingBackground() {
      int x = 0 - bgOffset;
      // The strip is drawn into logoImage through backBuffer only when localeChanged is set.
      // screenGraphics is swapped for the draw and restored afterwards, so later drawing still
      // goes to the screen.
      if (localeChanged) {
         // render the strip once into its off-screen image
         Graphics previous = screenGraphics;
         screenGraphics = backBuffer;
         sprites[70].drawFrame(screenGraphics, 1, 0, 104, 0, 0, 0);
         screenGraphics = previous;
         localeChanged = false;
      }

      // Six 50-pixel copies cover 300 pixels, enough for the 208-pixel width even when shifted
      // left by up to 49.
      for(int tile = 0; tile < 6; ++tile) {
         screenGraphics.drawImage(logoImage, x, 17, 20);
         x += 50;
      }

      int page = helpPage;

      // Decorations start at the scrolled offset every 125 pixels until the 208-pixel width is
      // covered, cycling through frames 17 to 20.
      for(int offset = helpPages; offset < 208; offset += 125) {
         sprites[70].drawFrame(screenGraphics, 17 + page, offset, 76, 0, 0, 0);
         page = (page + 1) % 4;
      }

   }

   static final void drawTrack(int y) {
      int x = 0 - bgScroll;

      // Four 100-pixel tiles cover the width for any scroll value from 0 to 99.
      for(int tile = 0; tile < 4; ++tile) {
         sprites[70].drawFrame(screenGraphics, 10, x, y, 0, 0, 0);
         x += 100;
      }

      // Only type-0 events get a road marker, placed relative to the player at x 90. For example,
      // an event at 1050 with trackPosition 1000 is drawn at x 140.
      if ((eventTable[backIndex] & ~0xffffff) >> 24 == 0) {
         int markerX = 90 + ((eventTable[backIndex] & 0xffffff) - trackPosition);
         sprites[70].drawFrame(screenGraphics, 11, markerX, y, 0, 0, 0);
      }

   }

    /*
     * Runs a side-scrolling chase section from static state that all methods share. Lane tables pack
     * an entry type into the top byte and a world position into the low 24 bits, and the draw loops
     * turn these into screen positions relative to trackPosition. checkTriggerEvent and tickSignalWait
     * test keyStates against the current event and a timed key sequence, and set racePhase. updateScene
     * advances a second actor (gauge) through a state machine keyed by settingsRow, moving its world
     * position progress each tick, and drawSprites places that actor on screen from the same progress
     * minus trackPosition offset.
     */
	// -- animation logic ----------------------------------

	final static void drawGuideRail(int monsterAction, int screenX)
		{
		// The loop variable is passed as the horizontal position of frame 15 at row 173. For type
		// 1 with screenX 100 it draws at 65, 79 and 93, and stops before 107.
		int topY, bottomY;
		
		switch(monsterAction) {
		case 1:
			topY = screenX - 40 + 5;
			bottomY = screenX;
			break;
		case 2:
			topY = screenX - 28 + 5;
			bottomY = screenX - 8;
			break;
		case 4:
			topY = screenX - 30 + 5;
			bottomY = screenX - 10;
			break;
		default:
			return;
		}
		
		for (int y = topY; y < bottomY; y += 14) {
			sprites[70].drawFrame(screenGraphics, 15, y, 173, 0, 0, 0);
		}
	}
	
	final static void drawObstacles(int [] array, int laneOffset, int laneY, int monsterAction)
		{
		for (int i = backIndex; i < clearThreshold; ++i) {
			// Screen x is the lane offset plus the entry's position minus the scroll. Returning at
			// the first entry past 208 assumes the table is sorted by position.
			int x = laneOffset + (array[i] & 0x00ffffff) - trackPosition;
			if (x > 208) return;
			
			// the lane at offset 90 also shows guide rails
			if (laneOffset == 90) {
				drawGuideRail((array[i] & 0xff000000)>>24, x);
			}
				
			int s;
			// Unknown types, including 0, are skipped by continue, which moves on to the next
			// entry.
			switch ((array[i] & 0xff000000)>>24) {
			case 1:
				s = 3;
				break;
			case 2:
				s = 4;
				break;
			case 3:
				s = 6;
				break;
			case 4:
				s = 5;
				break;
			case 5:
				s = 7;
				break;
			case 6:
				s = 12;
				break;
			case 7:
				s = 13;
				break;
			case 8:
				s = 14;
				break;
			case 9:
				s = 21;
				break;
			default:
				continue;
			}
			
			sprites[70].drawFrame(screenGraphics, s, x, laneY, 0, 0, 0);
		}
	}
	
	final static void drawPickups(int [] array, int laneOffset, int laneY, int chestTier, int cameraX)
		{
		for (int i = backIndex; i < clearThreshold; ++i) {
			int x = laneOffset + (array[i] & 0x00ffffff) - trackPosition;
			// Same position measured against cameraX instead of trackPosition; it only chooses the
			// chest frame.
			int escapeX = laneOffset + (array[i] & 0x00ffffff) - cameraX;
			if (x > 208) return;
			
			// resolve the sprite index for this entry's type
			int s;
			switch ((array[i] & 0xff000000)>>24) {
			case 1:
				s = 2;
				break;
			case 9:
				// base frame once past the lane, else offset by tier (at most 5)
				if (escapeX > laneOffset) {
					s = 22;
				} else {
					// The tier offset is capped, so tier 7 gives frame 27, the same as tier 5.
					s = 22 + (chestTier < 5 ? chestTier : 5);
				}
				break;
			default:
				continue;
			}
			
			sprites[70].drawFrame(screenGraphics, s, x, laneY, 0, 0, 0);
		}
	}

	final static void checkTriggerEvent()
		{
		// Distance of the current event ahead of the scroll; it can be negative once the event has
		// passed.
		int tileX = (eventTable[eventIndex] & 0x00ffffff) - trackPosition;
		
		switch ((eventTable[eventIndex] & 0xff000000)>>24) {
		case 1:
			if (keyStates[5] == 1 || keyStates[2] == 1) {
				// Type 1 accepts key 5 or 2 at any distance up to 40, including negative ones. The
				// jump target is set 49 past the event position.
				if (tileX <= 40) {		// only once close enough
					leftSprite.setSequence(210);
					racePhase = 7;
					creditsHeight = 49 + (eventTable[eventIndex] & 0x00ffffff);
					break;
				}
			}
			break;
		case 2:
			if (keyStates[5] == 1 || keyStates[1] == 1) {
				leftSprite.setSequence(205);
				// A press inside the window 8..28 sets racePhase to 5, and any other distance sets 6.
				// Type 4 below uses the window 10..30.
				if (tileX >= 8 && tileX <= 28) {
					racePhase = 5;
				} else {
					racePhase = 6;
				}
			}
			break;
		case 4:
			if (keyStates[5] == 1 || keyStates[1] == 1) {
				leftSprite.setSequence(206);
				if (tileX >= 10 && tileX <= 30) {
					racePhase = 5;
				} else {
					racePhase = 6;
				}
			}
			break;
		default:
			break;
		}
	}
	
	final static void tickSignalWait()
		{
		// if past the end of the sequence, stop processing
		if (comboIndex >= comboLength) return;

		if (countdown <= 0) {
			// time ran out
			racePhase = 11;
			animCount = 0;
			// 42240 is 165 << 8, the same fixed-point scale that drawSprites uses for x.
			leftSprite.fixedY = 42240;
			leftSprite.setSequence(229);
		} else if ((keyStates[comboKeys[comboIndex]] == 1)) {
			// correct key pressed within the time window
			comboIndex++;
			// Each correct key refills the timer for the next key.
			countdown = ratingTimer;
		}
	}

	final static void drawCountdownIcon()
		{
		if (comboIndex >= comboLength) {
			// sequence finished, nothing to show
			return;
		}

		// Used as a horizontal position: 121 plus the event position minus the scroll, so an event
		// at 500 with scroll 480 gives 141.
		int screenY
			= 90
			- (trackPosition - (eventTable[activeLane] & 0x00ffffff))
			+ 30 + 1;
		sprites[71].drawFrame(screenGraphics, 0, screenY, 104, 0, 0, 0);

		// Elapsed time scaled to 0..13 frames, so ratingTimer must be nonzero. With ratingTimer 20
		// and countdown 10 this gives 6, drawing frame 16.
		int gaugeLen = (ratingTimer - countdown) * 13 / ratingTimer;
		sprites[71].drawFrame(screenGraphics, 10 + gaugeLen, screenY, 104, 0, 0, 0);
		
		// determine sprite frame based on the target key
		int frame;
		// Key indices 7, 1, 8, 3, 5, 4, 9 and 2 map to icon frames 1 to 8; any other index shows
		// frame 9.
		if (comboKeys[comboIndex] == 7) {
			frame = 1;
		} else if (comboKeys[comboIndex] == 1) {
			frame = 2;
		} else if (comboKeys[comboIndex] == 8) {
			frame = 3;
		} else if (comboKeys[comboIndex] == 3) {
			frame = 4;
		} else if (comboKeys[comboIndex] == 5) {
			frame = 5;
		} else if (comboKeys[comboIndex] == 4) {
			frame = 6;
		} else if (comboKeys[comboIndex] == 9) {
			frame = 7;
		} else if (comboKeys[comboIndex] == 2) {
			frame = 8;
		} else {
			frame = 9;
		}
		sprites[71].drawFrame(screenGraphics, frame, screenY, 104, 0, 0, 0);
	}
	
	final static void updateApproachingEnemy()
		{
		int distance = (gridLayout[doubleCount] & 0x00ffffff) - progress;

		if (distance <= 0) {
			// Type 6 starts the rise state and remembers its index in chainBonus. Type 9 enters
			// state 14 and returns without advancing, so the entry stays current.
			switch ((gridLayout[doubleCount] & 0xff000000)>>24) {
			case 6:
				settingsRow = 8;
				gauge.setSequence(7);
				chainBonus = doubleCount;
				frameCounter = 0;
				break;
			case 9:
				settingsRow = 14;
				frameCounter = 0;
				gauge.setSequence(7);
				return;
			}
			
			++doubleCount;
			
		} else {
			// Before an entry is reached, types 1, 2 and 4 switch to the jump, left or right
			// decision once they are within 10 or 28 units.
			switch ((gridLayout[doubleCount] & 0xff000000)>>24) {
			case 1:
				if (distance <= 10) {
					settingsRow = 4;
				}
				break;
			case 2:
				if (distance <= 28) {
					settingsRow = 2; return;
				}
				break;
			case 4:
				if (distance <= 28) {
					settingsRow = 3; return;
				}
				break;
			}
		}
	}

	// roll the outcome; the odds depend on the distance to the camera
	final static void decideSwipeLeft()
		{
		// A negative distance means the actor is ahead of the scroll and rolls against
		// farThreshold, and within 90 it rolls against introDelay. Farther behind, v stays 1, so
		// the move always succeeds; a roll of 0 sends it to state 5 instead.
		int distance = trackPosition - progress;
		
		int v = 1;
		if (distance < 0) {
			v = randomRange(0, farThreshold);
		} else if (distance < 90) {
			v = randomRange(0, introDelay);
		}
		
		if (v != 0) {
			gauge.setSequence(205);
			settingsRow = 6;
		} else {
			settingsRow = 5;
		}
	}
	
	// same roll as decideSwipeLeft, with another animation
	final static void decideSwipeRight()
		{
		int distance = trackPosition - progress;
		
		int v = 1;
		if (distance < 0) {
			v = randomRange(0, farThreshold);
		} else if (distance < 90) {
			v = randomRange(0, introDelay);
		}
		
		if (v != 0) {
			gauge.setSequence(206);
			settingsRow = 6;
		} else {
			settingsRow = 5;
		}
	}
	
	// same roll, then jump ahead a fixed distance
	final static void decideJump()
		{
		int distance = trackPosition - progress;
		
		int v = 1;
		if (distance < 0) {
			v = randomRange(0, farThreshold);
		} else if (distance < 90) {
			v = randomRange(0, introDelay);
		}
		
		if (v != 0) {
			gauge.setSequence(210);
			// Jump target 59 units ahead. State 7 advances 3 per tick, so from progress 200 it
			// ends after about 20 ticks.
			chainLength = 10 + progress + 49;
			settingsRow = 7;
		} else {
			settingsRow = 5;
		}
	}

	final static void updateWaitForPlayer()
		{
		int distance = (gridLayout[doubleCount] & 0x00ffffff) - progress;
		if (distance <= 0) {
			gauge.setSequence(121);
			frameCounter = 0;

			switch ((gridLayout[doubleCount] & 0xff000000)>>24) {
			case 1:
				settingsRow = 12;
				break;
			case 2:
				// Retagging 2 as 3 and 4 as 5 keeps the entry from starting a swipe again.
				// updateApproachingEnemy then reaches it with no matching case and advances
				// doubleCount.
				gridLayout[doubleCount] = (3 << 24) | (gridLayout[doubleCount] & 0x00ffffff & 0x00ffffff);
				settingsRow = 11;
				break;
			case 4:
				gridLayout[doubleCount] = (5 << 24) | (gridLayout[doubleCount] & 0x00ffffff & 0x00ffffff);
				settingsRow = 11;
				break;
			}
		}
	}

	final static void updateScene()
		{
		int a = 50;
		// Actor offset from the scroll, shifted by 50; states 9 and 14 use it.
		int x = a + (progress - trackPosition);	// scroll offset
		
		if (racePhase == 15) {
			return;
		}
		
		switch (settingsRow) {
		case 1:
			updateApproachingEnemy();
			
			if (blinkCount > 0) {
				progress += 4;
				// blinkCount is set to 500 by state 6 and drains by frameDelta. While it is
				// positive the catch-up speed below is suppressed.
				blinkCount = (int)(blinkCount - frameDelta);
			} else if (trackPosition - progress > 90) {
				progress += 5; // catch up when far behind
			} else {
				progress += 4;
			}
			break;
		case 2:
			decideSwipeLeft();
			progress += 4;
			break;
		case 3:
			decideSwipeRight();
			progress += 4;
			break;
		case 4:
			decideJump();
			progress += 4;
			break;
		case 5:
			updateWaitForPlayer();
			progress += 4;
			break;
		case 6:
			if (gauge.isAtEnd()) {
				blinkCount = 500;
				gauge.setSequence(20);
				settingsRow = 1;
			}
			progress += 4;
			break;
		case 7:
			if (chainLength <= progress) {
				gauge.setSequence(20);
				settingsRow = 1;
			}
			progress += 3;
			break;
		case 8:
			gauge.setSequence(243);
			
			// Rises 256 fixed-point units on every other tick, for 30 ticks in total, then tags
			// the stored entry as 7.
			if ((frameCounter % 2) == 0) {
				gauge.fixedY -= 256;
			}

			if (++frameCounter >= 30) {
				gridLayout[chainBonus] = (7 << 24) | (gridLayout[chainBonus] & 0x00ffffff & 0x00ffffff);
				settingsRow = 9;
			}

			progress += 1;
			break;
		case 9:
			frameCounter = 0;
			gauge.setSequence(7);
			
			int v = 1;
			// Here a larger x means the actor is farther ahead, so x > 90 rolls against
			// farThreshold. When x <= 0, v stays 1 and the move succeeds.
			if (x > 90) {
				v = randomRange(0, farThreshold);
			} else if (x > 0) {
				v = randomRange(0, introDelay);
			}
			if (v == 0) {
				gauge.fixedY = 32768;
				gauge.setSequence(229);
				settingsRow = 13;
			} else {
				gridLayout[chainBonus] = (8 << 24) | (gridLayout[chainBonus] & 0x00ffffff & 0x00ffffff);
				settingsRow = 10;
			}
			break;
		case 10:
			// Adding 3 per tick ends this state after 10 ticks, with y dropping 768 on even
			// elapsedTicks.
			frameCounter += 3;
			gauge.setSequence(244);
			
			if ((elapsedTicks % 2) == 0) {
				gauge.fixedY += 768;
			}
			
			if (frameCounter >= 30) {
				frameCounter = 0;
				gauge.fixedY = 32768;
				gauge.setSequence(20);
				settingsRow = 1;
			}

			progress += 3;
			break;
		case 11:
			frameCounter++;
			if ((gauge.isAtEnd())) {
				gauge.setSequence(7);
			}
			
			if (frameCounter >= 15) {
				settingsRow = 1;
			}
			
			progress += 1;
			break;
		case 12:
			if ((gauge.isAtEnd())) {
				chainLength = 49 + progress;
				gauge.setSequence(210);
				settingsRow = 7;
			}
			break;
		case 13:
			if ((gauge.isAtEnd())) {
				gauge.setSequence(11);
			}
			
			if (frameCounter >= 15) {
				gauge.setSequence(20);
				settingsRow = 1;
			}
			
			frameCounter++;
			break;
		case 14:
			if (frameCounter == 0) {
				// On its first tick, state 14 fills the screen white and redirects drawing into
				// backgroundImage. It does this only when the actor is ahead or no backup exists
				// yet, and is less than 100 ahead.
				if ((progress > trackPosition || (progress <= trackPosition && backupTaken == false)) && progress - trackPosition < 100) {
					// clear the screen, then draw into the off-screen image
					screenGraphics.setColor(0x00ffffff);
					screenGraphics.fillRect(0, 0, 208, 208);
					
					savedGraphics = screenGraphics;
					screenGraphics = backgroundImage.getGraphics();
					// The translation is clamped to 68: scroll 500 with progress 480 gives 60, and
					// progress 450 gives 68.
					x = 40 + (trackPosition - progress);
					x = (x > 68) ? 68 : x;
					screenGraphics.translate(x, 0);
					backupTaken = true;
				}
			} else if (frameCounter == 1) {
				if (progress > trackPosition) {
					if (backupTaken) {
						// restore normal draw target
						screenGraphics = savedGraphics;
						// Setting every dirty bit after restoring the screen target marks
						// everything for redraw.
						dirtyFlags |= Integer.MAX_VALUE;
					}
				}
			}
			
			frameCounter++;
			
			progress += 4;
			break;
		}
		
		// Runs on every tick, since only racePhase 15 returns early.
		gauge.advance();
	}
	
	final static void drawSprites()
		{
		int a = 50;
		int x = a + (progress - trackPosition);	// scroll offset
		
		// Drawing is skipped unless the offset lies in 1..207.
		if (x <= 0) {
			return;
		}

		if (x >= 208) {
			return;
		}

		// position actor on screen
		if (racePhase != 2) {
			// Converts the screen offset to the sprite's 8-bit fixed-point x.
			gauge.fixedX = x << 8;
		}
		
		// draw main sprite
		gauge.paint(screenGraphics);
		
		// in these states, also draw the second sprite at the same x
		if (settingsRow == 11 || settingsRow == 13 || settingsRow == 12) {
			rightSprite.fixedX = gauge.fixedX;
			rightSprite.fixedY = 32768;
			rightSprite.paint(screenGraphics);
		}
	}

    /*
     * Runs one frame of a timed run: updateGame first advances a state machine kept in racePhase, from
     * reset (0) through the intro, slide-in and ready countdown, into the running state 4 and its
     * timed detours 5 to 13, and on to the finish and result screens 14 to 17. The state it reads and
     * writes is held in static fields, so each frame takes input from keyStates and frameDelta and
     * leaves positions, counters and points in those fields for the next frame. After the update, the
     * same call draws the scene onto screenGraphics: background, both tracks, sprites, hints, point
     * popups, HUD and overlays for the current state. Phases 1, 16 and 17 return before that scene
     * drawing and show only their own screen. ORing Integer.MAX_VALUE into dirtyFlags is how the code asks
     * for everything to be repainted.
     */
    /**
     * Called once per frame; the update part is skipped while playFrozen is set, but the scene is
     * still drawn.
     */
    static final void updateGame() {
        // Captured before the update so bit 0x400 can be compared afterwards, detecting when
        // elapsedTicks crosses a multiple of 1024.
        long prevElapsed = elapsedTicks;
        if (!playFrozen) {
            if (racePhase == 0) {
                busyTimer = -1;
                countdown = 0;
                animCount = 0;
                bgOffset = 0;
                bgScroll = 0;
                backIndex = 0;
                eventIndex = 0;
                trackPosition = 0;
                elapsedTicks = 0;
                runPoints = 0;
                boostTicks = 0;
                loadTrackData();
                leftSprite.setSequence(3);
                racePhase = 1;
                helpVisible = true;
                localeChanged = true;
                settingsRow = 0;
                progress = 0;
                doubleCount = 0;
                blinkCount = 0;
                frameCounter = 0;
                chainLength = 0;
                chainBonus = 0;
                gauge.setSequence(3);
                sprites[70].currentPalette = 0;
                raceBanner = null;
                backupTaken = false;
                // Difficulty 0, 1 and anything else give introDelay/farThreshold of 8/6, 10/7 and
                // 12/8.
                switch (difficulty) {
                    case 0:
                        introDelay = 8;
                        farThreshold = 6;
                        break;
                    case 1:
                        introDelay = 10;
                        farThreshold = 7;
                        break;
                    default:
                        introDelay = 12;
                        farThreshold = 8;
                        break;
                }
            }
            if (racePhase == 1) {
                // intro screen, waits for a key before the run starts
                if (animCount == 0) {
                    updateAllPlayers();
                    queueSoundPlay(0, -1, 1, 100, 0);
                }
                busyTimer = -1;
                // bestStageTime % 1 is always 0, so the second argument is 1 when this holds and
                // -1 otherwise; it holds only for bestStageTime below 2 and storyProgress other than 73
                // and 120.
                if (storyProgress != 73 && storyProgress != 120 && bestStageTime / 1 < 2) {
                    drawOption(0, 1 - bestStageTime % 1, 72, -1, 6467839, animCount++);
                } else {
                    drawOption(0, -1, 72, -1, 6467839, animCount++);
                }
                // Key 5 or 15 starts the slide-in; the return below skips scene drawing in either
                // case.
                if (keyStates[5] < 0 || keyStates[15] < 0) {
                    animCount = 0;
                    racePhase = 2;
                    updateAllPlayers();
                    queueSoundPlay(0, 7, 1, 100, 0);
                    dirtyFlags |= Integer.MAX_VALUE;
                }
                return;
            }
            switch (racePhase) {
                case 2:
                    // both sprites slide in
                    if (animCount == 0) {
                        // Positions are 8-bit fixed point: x runs from 0 to 23040, pixel 0 to 90,
                        // in 45 steps of 512 (two pixels).
                        leftSprite.fixedX = 0;
                        leftSprite.setSequence(7);
                        // gauge starts 40 pixels to the left and moves in step, ending at 12800,
                        // pixel 50.
                        gauge.fixedX = -10240;
                        gauge.setSequence(7);
                        creditsText = getString(randomRange(157, 162));
                    }
                    animCount++;
                    // An exact match is needed, which holds because x starts at 0 and 23040 is 45
                    // times 512.
                    if (leftSprite.fixedX == 23040) {
                        leftSprite.setSequence(3);
                        gauge.setSequence(3);
                        countdown = 0;
                        animCount = 0;
                        racePhase = 3;
                        break;
                    }
                    leftSprite.fixedX += 512;
                    gauge.fixedX += 512;
                    break;
                case 3:
                    // ready / go countdown
                    if (countdown < 1000) {
                        raceBanner = getString(141);
                    } else if (countdown < 2000) {
                        raceBanner = getString(142);
                    } else if (countdown < 3500) {
                        raceBanner = getString(143);
                        leftSprite.setSequence(61);
                        gauge.setSequence(61);
                    } else {
                        raceBanner = null;
                        leftSprite.setSequence(20);
                        gauge.setSequence(20);
                        settingsRow = 1;
                        racePhase = 4;
                        dirtyFlags |= Integer.MAX_VALUE;
                        queueSoundPlay(0, 10, 0, 100, 0);
                    }
                    countdown += frameDelta;
                    break;
                case 4:
                    // Phase 4 is the running state; while boostTicks is positive both layers
                    // scroll at 5 instead of 4.
                    elapsedTicks += frameDelta;
                    checkTriggerEvent();
                    checkTrackEvent();
                    if (boostTicks > 0) {
                        scrollBackground(5);
                        scrollTrack(5);
                        boostTicks -= frameDelta;
                        break;
                    }
                    scrollBackground(4);
                    scrollTrack(4);
                    break;
                case 5:
                case 6:
                    // Phases 5 and 6 wait for leftSprite's animation; phase 5 then awards by the
                    // sequence it ended on, 205 for 40 points and 206 for 50, but gives the 500
                    // boost either way.
                    elapsedTicks += frameDelta;
                    if (racePhase == 6) {
                        checkTrackEvent();
                    }
                    scrollBackground(4);
                    scrollTrack(4);
                    if (leftSprite.isAtEnd()) {
                        if (racePhase == 5) {
                            boostTicks = 500;
                            if (leftSprite.sequence == 205) {
                                popupValue = 40;
                                pixelSize = 0;
                                runPoints += 40;
                                dirtyFlags |= Integer.MAX_VALUE;
                            } else if (leftSprite.sequence == 206) {
                                popupValue = 50;
                                pixelSize = 0;
                                runPoints += 50;
                                dirtyFlags |= Integer.MAX_VALUE;
                            }
                        }
                        leftSprite.setSequence(20);
                        racePhase = 4;
                    }
                    break;
                case 7:
                    elapsedTicks += frameDelta;
                    scrollBackground(3);
                    scrollTrack(3);
                    // Phase 13 sets creditsHeight 49 past trackPosition, so this lasts until the
                    // track advances 49 more units at speed 3.
                    if (trackPosition >= creditsHeight) {
                        if (!celebrating) {
                            runPoints += 30;
                            dirtyFlags |= Integer.MAX_VALUE;
                            popupValue = 30;
                            pixelSize = 0;
                        } else {
                            celebrating = false;
                        }
                        leftSprite.setSequence(20);
                        racePhase = 4;
                    }
                    break;
                case 8:
                    // Raises leftSprite one pixel on every other frame for 30 frames, 15 pixels in
                    // all, then retypes the current lane's event as 7.
                    elapsedTicks += frameDelta;
                    countdown -= frameDelta;
                    leftSprite.setSequence(243);
                    scrollBackground(1);
                    scrollTrack(1);
                    if (animCount % 2 == 0) {
                        leftSprite.fixedY -= 256;
                    }
                    if (++animCount >= 30) {
                        // The masks keep the low 24 position bits and replace only the type field.
                        eventTable[activeLane] = 0x7000000 | eventTable[activeLane] & 0xffffff & 0xffffff;
                        animCount = 0;
                        racePhase = 9;
                    }
                    tickSignalWait();
                    break;
                case 9:
                    // A one-frame step: the type becomes 8 and phase 10 begins.
                    leftSprite.setSequence(7);
                    elapsedTicks += frameDelta;
                    countdown -= frameDelta;
                    eventTable[activeLane] = 0x8000000 | eventTable[activeLane] & 0xffffff & 0xffffff;
                    racePhase = 10;
                    animCount = 0;
                    tickSignalWait();
                    break;
                case 10:
                    elapsedTicks += frameDelta;
                    countdown -= frameDelta;
                    leftSprite.setSequence(244);
                    // Once comboIndex reaches comboLength the descent is faster: animCount grows
                    // by 3, so the phase ends after 10 frames instead of 30, and y steps by 3
                    // pixels instead of 1 on frames where elapsedTicks is even.
                    if (comboIndex >= comboLength) {
                        scrollBackground(3);
                        scrollTrack(3);
                        if (elapsedTicks % 2 == 0) {
                            leftSprite.fixedY += 768;
                        }
                        animCount += 3;
                    } else {
                        scrollBackground(1);
                        scrollTrack(1);
                        if (elapsedTicks % 2 == 0) {
                            leftSprite.fixedY += 256;
                        }
                        animCount++;
                    }
                    if (animCount >= 30) {
                        countdown = ratingTimer;
                        animCount = 0;
                        boostTicks = 500;
                        // Set to 42240, pixel 165, whatever the steps summed to; rightSprite is
                        // drawn on this same row in phases 11 to 13.
                        leftSprite.fixedY = 42240;
                        runPoints += 60;
                        dirtyFlags |= Integer.MAX_VALUE;
                        popupValue = 60;
                        pixelSize = 0;
                        leftSprite.setSequence(20);
                        racePhase = 4;
                    }
                    tickSignalWait();
                    break;
                case 11:
                case 12: {
                    // Phases 11 and 12 scroll at speed 1 for 15 frames, or 25 for phase 11 on
                    // difficulty 2, restarting animation 7 if it ends early.
                    elapsedTicks += frameDelta;
                    scrollBackground(1);
                    scrollTrack(1);
                    if (leftSprite.isAtEnd()) {
                        leftSprite.setSequence(7);
                    }
                    boolean endAnim = false;
                    animCount++;
                    if (difficulty == 2 && racePhase == 11) {
                        if (animCount >= 25) {
                            endAnim = true;
                        }
                    } else if (animCount >= 15) {
                        endAnim = true;
                    }
                    if (endAnim) {
                        leftSprite.setSequence(20);
                        racePhase = 4;
                    }
                    break;
                }
                case 13:
                    elapsedTicks += frameDelta;
                    if (leftSprite.isAtEnd()) {
                        leftSprite.setSequence(210);
                        racePhase = 7;
                        creditsHeight = trackPosition + 49;
                    }
                    break;
                case 14:
                    // The result is decided on the first frame: strictly ahead of progress gives
                    // 300 points and armorPoints 1; ahead or level also takes a snapshot.
                    if (animCount == 0) {
                        if (trackPosition > progress) {
                            armorPoints = 1;
                            popupValue = 300;
                            pixelSize = 0;
                            runPoints += 300;
                            dirtyFlags |= Integer.MAX_VALUE;
                        } else {
                            armorPoints = 0;
                        }
                        if (trackPosition >= progress) {
                            // snapshot the next frame into the background image
                            screenGraphics.setColor(16777215);
                            screenGraphics.fillRect(0, 0, 208, 208);
                            savedGraphics = screenGraphics;
                            screenGraphics = backgroundImage.getGraphics();
                            backupTaken = true;
                        }
                    } else if (animCount == 1 && trackPosition >= progress) {
                        screenGraphics = savedGraphics;
                        dirtyFlags |= Integer.MAX_VALUE;
                    }
                    animCount++;
                    scrollBackground(4);
                    scrollTrack(4);
                    leftSprite.setSequence(7);
                    // Leaves after 16 frames or once backIndex reaches clearThreshold; animCount =
                    // 5 marks phase 15's first frame.
                    if (animCount < 16 && backIndex < clearThreshold) {
                        break;
                    }
                    leftSprite.setSequence(3);
                    animCount = 5;
                    racePhase = 15;
                    break;
                case 15:
                    if (animCount == 5) {
                        sprites[70].currentPalette = 1;
                        updateAllPlayers();
                        localeChanged = true;
                    }
                    dirtyFlags |= Integer.MAX_VALUE;
                    animCount++;
                    // Waits for key 5 or 15, or times out when animCount reaches 64, 59 frames
                    // after entering at 5.
                    if (keyStates[5] >= 0 && keyStates[15] >= 0 && animCount < 64) {
                        break;
                    }
                    bonusDistance = runPoints;
                    animCount = 0;
                    // Points at or above levelLimit(0) go to the win screen 17; otherwise screen
                    // 16 offers a retry.
                    if (runPoints >= levelLimit(0)) {
                        gameOver = true;
                        racePhase = 17;
                        break;
                    }
                    racePhase = 16;
                    break;
                case 16:
                    if (animCount == 0) {
                        updateAllPlayers();
                        queueSoundPlay(0, 9, 1, 100, 0);
                    }
                    drawAltChoice(0, runPoints, 14, 15, 6467839, animCount++);
                    // Key 5 or 15 restarts through phase 0; key 14 leaves to state 46 or 76
                    // depending on storyProgress; every path returns without drawing the scene.
                    if (keyStates[5] >= 0 && keyStates[15] >= 0) {
                        if (keyStates[14] < 0) {
                            releaseRace();
                            if (storyProgress == 73 || storyProgress == 120) {
                                gameState = 46;
                                return;
                            }
                            crashed = false;
                            menuCursor = 3;
                            gameState = 76;
                        }
                        return;
                    }
                    racePhase = 0;
                    return;
                case 17: {
                    if (animCount == 0) {
                        updateAllPlayers();
                        queueSoundPlay(0, 8, 1, 100, 0);
                    }
                    if (storyProgress != 73 && storyProgress != 120) {
                        drawChoice(0, runPoints, 72, -1, 6467839, animCount++);
                    } else {
                        drawChoice(0, runPoints, 14, 15, 6467839, animCount++);
                    }
                    if (keyStates[5] >= 0 && keyStates[15] >= 0) {
                        // Key 14 only leaves when storyProgress is 73 or 120, setting cellLevels[0] or
                        // [1] respectively before entering state 30.
                        if (keyStates[14] < 0) {
                            if (storyProgress == 73) {
                                releaseRace();
                                cellLevels[0] = 1;
                                actionStep = -1;
                                currentRoom = 0;
                                gameState = 30;
                                return;
                            }
                            if (storyProgress == 120) {
                                releaseRace();
                                cellLevels[1] = 1;
                                actionStep = -1;
                                currentRoom = 0;
                                gameState = 30;
                            }
                        }
                        return;
                    }
                    // screenGraphics points at backBuffer for this one paint of sprites[70] with
                    // style 0 and is restored straight after.
                    Graphics previous = screenGraphics;
                    screenGraphics = backBuffer;
                    sprites[70].currentPalette = 0;
                    sprites[70].drawFrame(screenGraphics, 1, 0, 104, 0, 0, 0);
                    screenGraphics = previous;
                    releaseRace();
                    // A win without storyProgress 73 or 120 increments bestStageTime, which makes phase
                    // 1 pass -1 instead of 1 once it reaches 2.
                    if (storyProgress != 73 && storyProgress != 120) {
                        crashed = true;
                        bestStageTime++;
                        menuCursor = 3;
                        gameState = 76;
                        return;
                    }
                    gameState = 46;
                    return;
                }
                default:
                    break;
            }
            // Reached by every state that breaks out of the switch; the 0x400 test then forces a
            // full repaint every 1024 units of elapsedTicks.
            updateScene();
            if ((prevElapsed & 0x400L) != (elapsedTicks & 0x400)) {
                dirtyFlags |= Integer.MAX_VALUE;
            }
        }
        if (keyStates[15] < 0 && !playFrozen) {
            updateScreenMode(true);
        }
        // The drawing order sets layering: background, track, the gridLayout lane, sprites, then
        // the eventTable lane beneath leftSprite.
        drawScrollingBackground();
        drawTrack(110);
        drawObstacles(gridLayout, 50, 136, progress);
        drawSprites();
        drawPickups(gridLayout, 50, 136, frameCounter, progress);
        drawObstacles(eventTable, 90, 173, trackPosition);
        if (helpVisible) {
            // Sprite 70 frame 16 sits 25 pixels above leftSprite, whose fixed-point position is
            // turned into pixels with >> 8.
            sprites[70].drawFrame(screenGraphics, 16, leftSprite.fixedX >> 8, (leftSprite.fixedY >> 8) - 25, 0, 0, 0);
        }
        leftSprite.advance();
        leftSprite.paint(screenGraphics);
        rightSprite.advance();
        // rightSprite is animated every frame but only shown in phases 11 to 13, pinned at pixel
        // 90, 165.
        if (racePhase == 12 || racePhase == 13 || racePhase == 11) {
            rightSprite.fixedX = 23040;
            rightSprite.fixedY = 42240;
            rightSprite.paint(screenGraphics);
        }
        drawPickups(eventTable, 90, 173, animCount, trackPosition);
        // hint for the next event on the easiest difficulty
        if (difficulty == 0 && eventIndex < eventTable.length - 1) {
            // For example, a type 2 entry at position 1000 with trackPosition 985 gives distance
            // 15, inside 8 to 28, so both the red box and the moving arrow appear.
            int distance = (eventTable[eventIndex] & 0xffffff) - trackPosition;
            boolean isRed = false;
            boolean showArrow = false;
            boolean isEnd = false;
            switch ((eventTable[eventIndex] & ~0xffffff) >> 24) {
                case 1:
                    if (distance <= 40) {
                        showArrow = true;
                        isRed = true;
                        break;
                    }
                    if (distance <= 60) {
                        isRed = true;
                    }
                    break;
                case 2:
                    if (distance >= 8) {
                        if (distance <= 28) {
                            isRed = true;
                            showArrow = true;
                        } else if (distance <= 48) {
                            isRed = true;
                        }
                    }
                    // Types 2 and 4 choose text 264 and type 1 text 265, but nothing is drawn
                    // unless isRed was set.
                    isEnd = true;
                    break;
                case 4:
                    if (distance >= 10) {
                        if (distance <= 30) {
                            isRed = true;
                            showArrow = true;
                        } else if (distance <= 50) {
                            isRed = true;
                        }
                    }
                    isEnd = true;
                    break;
                default:
                    break;
            }
            if (isRed) {
                drawFrame(69, 40, 70, 23);
                font.currentPalette = 3;
                int j;
                if (isEnd) {
                    j = 264;
                } else {
                    j = 265;
                }
                String msg = wrapText(getString(j), 46);
                font.drawText(screenGraphics, msg, 114, 51, 3);
                // The arrow is drawn whenever the box shows but only animates inside the nearer
                // window.
                arrowSprite.paint(screenGraphics);
                if (showArrow) {
                    arrowSprite.advance();
                }
            }
        }
        // Each award resets pixelSize to 0, so the popup shows for the next 8 frames, rising from
        // y 144 to 137.
        pixelSize++;
        // Skipped during phase 14's snapshot frame, where animCount is already 1, so the popup is
        // not captured into backgroundImage.
        if (pixelSize <= 8 && (racePhase != 14 || animCount != 1)) {
            int frame;
            // Awards of 30, 40, 50 and 60 map to frames 0 to 3; anything else, such as the 300
            // finish award, uses frame 4.
            switch (popupValue) {
                case 30:
                    frame = 0;
                    break;
                case 40:
                    frame = 1;
                    break;
                case 50:
                    frame = 2;
                    break;
                case 60:
                    frame = 3;
                    break;
                default:
                    frame = 4;
                    break;
            }
            sprites[72].drawFrame(screenGraphics, frame, 90, 145 - pixelSize, 0, 0, 0);
        }
        if (racePhase == 8 || racePhase == 9 || racePhase == 10) {
            drawCountdownIcon();
        }
        drawRaceHud();
        if (racePhase == 15) {
            // Shows a 100 by 100 region of the snapshot from (40, 90), centred on (104, 104)
            // inside a white panel with a title strip.
            if (backupTaken) {
                updateParticles();
                drawPanel(54, 54, 100, 100, 16777215);
                screenGraphics.drawRegion(backgroundImage, 40, 90, 100, 100, 0, 104, 104, Graphics.HCENTER | Graphics.VCENTER);
                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(54, 54, 100, 11);
                font.currentPalette = 3;
                font.drawText(screenGraphics, getString(262), 104, 54, 17);
            }
            // Strictly ahead selects string 33, otherwise 32; it is set again on every phase 15
            // frame.
            if (trackPosition > progress) {
                raceBanner = getString(33);
            } else {
                raceBanner = getString(32);
            }
        }
        if (racePhase == 2) {
            // two banners sliding in from opposite sides
            int leftEdge = 178;
            int rightEdge = 30;
            if (animCount < 16) {
                leftEdge = animCount * 11;
                rightEdge = 208 - animCount * 11;
            }
            screenGraphics.setColor(11087920);
            screenGraphics.fillRect(0, 64, leftEdge - 15, 15);
            screenGraphics.fillTriangle(leftEdge - 15, 64, leftEdge, 64, leftEdge - 15, 79);
            screenGraphics.setColor(4227576);
            screenGraphics.fillRect(rightEdge + 15, 164, 208 - rightEdge, 15);
            screenGraphics.fillTriangle(rightEdge, 164, rightEdge + 15, 164, rightEdge + 15, 179);
            screenGraphics.setColor(0);
            screenGraphics.drawLine(0, 64, leftEdge, 64);
            screenGraphics.drawLine(leftEdge, 64, leftEdge - 15, 79);
            screenGraphics.drawLine(0, 79, leftEdge - 15, 79);
            screenGraphics.drawLine(rightEdge, 164, 208, 164);
            screenGraphics.drawLine(rightEdge, 164, rightEdge + 15, 179);
            screenGraphics.drawLine(208, 179, rightEdge + 15, 179);
            if (animCount >= 16) {
                font.currentPalette = 1;
                font.drawText(screenGraphics, creditsText, leftEdge - 15, 66, 24);
                font.drawText(screenGraphics, entryText[actionTimer], rightEdge + 15, 166, 20);
                sprites[73].drawText(screenGraphics, getString(283), 104, 124, 3);
            }
        }
        if (raceBanner != null) {
            sprites[73].drawText(screenGraphics, raceBanner, 104, 44, 3);
        }
        if (racePhase == 3) {
            paintDialog();
        }
        updateDialogMenu();
    }

    /*
     * Drives every screen of the game from one per-frame state machine keyed on the static gameState value.
     * The screens covered are startup loading, the splash and sound question, the title, the main
     * menu, options, the info viewer, help, the confirm dialogs, level loading, play, and the ending,
     * credits, intro and bonus sequences. Most screens have an entry state that resets the selection,
     * key states and dirty flags and then falls through to a steady state, which draws each frame and
     * switches mode on input or time. All state lives in static fields shared with the rest of the
     * program, so updateState expects frameDelta, keyStates and screenGraphics to be set before each
     * call.
     */
    /**
     * Canvas that is also a Runnable; all state shown here is static, so every screen and helper reads
     * and writes the same fields rather than per-instance state.
     */
    /**
     * Advances the game by one frame. It runs the per-second tick during play, then dispatches on
     * gameState to update and draw the current screen into screenGraphics.
     */
    static final void updateState() {
        // once per second of play, tick the player actors
        if (gameState == 33 && actors[0] != null && actors[0].stats != null && currentRoom != 1) {
            // Example: with 30 left and a frame of 50 the counter reaches -20, the actors tick,
            // and it becomes 980, so the overshoot carries into the next second instead of being
            // lost.
            fadeTarget -= frameDelta;
            frameLimit += frameDelta;
            if (fadeTarget <= 0) {
                actors[0].decay();
                if (actors[1] != null) {
                    actors[1].decay();
                }
                fadeTarget += 1000;
            }
        }
        switch (gameState) {
            case 4:
                // Entered to reload from play: the level's screen buffers are dropped, resources
                // released and progress saved, then the startup loader runs again as mode 6, which
                // ends on the main menu rather than the splash screens.
                dirtyFlags2 |= 1;
                if (gameState == 4) {
                    noteData = null;
                    frameCoords = null;
                    releaseRoom();
                    saveLoadRecord(true);
                }
                // Suppresses, once, the progress step that mode 29 applies for certain progress
                // values on the next start from the menu.
                loopFlag = true;
                screenGraphics.setClip(0, 0, 208, 208);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 208, 208);
                gameState = 6;
                depth = 0;
                // fall through

            case 5:
            case 6:
                // depth is post-incremented, so steps 0 to 7 run on eight frames, and depth equals
                // 8 right after the last one.
                handleStep(depth++);
                // When set, the background and the centred loading sprite are repainted under the
                // bar on every step.
                if (active) {
                    screenGraphics.setClip(0, 0, 208, 208);
                    screenGraphics.setColor(0x505068);
                    screenGraphics.fillRect(0, 0, 208, 208);
                    if (loadingSprite != null) {
                        loadingSprite.drawFrame(screenGraphics, 0, 104, 104, 0, 0, 0);
                    }
                }
                // Bar at (104, 156) showing depth out of 8 steps.
                drawHealthBar(104, 156, depth, 8);
                if (depth == 8) {
                    // Mode 5 is the first boot and continues to the splash screens; mode 6 goes
                    // straight to the main menu.
                    if (gameState == 5) {
                        gameState = 7;
                    } else {
                        gameState = 15;
                    }
                    // The loading sprite is not drawn again once startup loading ends.
                    loadingSprite = null;
                }
                break;

            case 7:
                // Shows the joined text of strings 1 and 2 for three seconds.
                font.currentPalette = 1;
                clearKeyStates();
                gameState = 8;
                // The deadline is wall-clock time, so the screen lasts three seconds whatever the
                // frame rate.
                startTime = System.currentTimeMillis() + 3000L;
                // fall through

            case 8:
                screenGraphics.setColor(0);
                screenGraphics.setClip(0, 0, 208, 208);
                screenGraphics.fillRect(0, 0, 208, 208);
                // wrapText breaks the text at 188 pixels, leaving 10 pixels on each side of the
                // 208-pixel screen; anchor 3 (horizontal and vertical centre) centres it on (104,
                // 104).
                font.drawTextLines(screenGraphics, wrapText(new StringBuffer().append(getString(1)).append("\n").append(getString(2)).toString(), 188), 104, 104, 3);
                // Only time ends this screen; keys are cleared on entry but not read here.
                if (startTime < System.currentTimeMillis()) {
                    gameState = 9;
                }
                break;

            case 9:
                font.currentPalette = 1;
                // The model is drawn once into the back buffer, which the steady case copies every
                // frame before drawing three lines of text over it.
                backGraphics.setColor(0);
                backGraphics.fillRect(0, 0, 208, 208);
                drawModelFromResource("/5", 1, 0, 104, 72);
                clearKeyStates();
                gameState = 10;
                startTime = System.currentTimeMillis() + 3000L;
                // fall through

            case 10: {
                screenGraphics.setClip(0, 0, 208, 208);
                screenGraphics.drawImage(backgroundImage, 0, 0, 20);
                // Lines are barHeightUnit + 10 apart, starting at y 106 and centred horizontally,
                // since anchor 17 is top plus horizontal centre.
                int spacing = barHeightUnit + 10;
                for (int i = 0; i < 3; i++) {
                    font.drawText(screenGraphics, getString(3 + i), 104, 106 + i * spacing, 17);
                }
                if (startTime < System.currentTimeMillis()) {
                    gameState = 11;
                }
                break;
            }

            case 11:
                // The cursor starts on the second answer.
                selectedRow = 1;
                font.currentPalette = 1;
                clearKeyStates();
                gameState = 12;
                // fall through

            case 12: {
                // sound on / off question
                screenGraphics.setColor(0);
                screenGraphics.setClip(0, 0, 208, 208);
                screenGraphics.fillRect(0, 0, 208, 208);
                drawSoftKeys(false, true);
                // updateMenuCursor returns a positive value on confirm. Row 0 turns sound on,
                // keeping any non-zero volume and otherwise using 2; row 1 sets volume 0. Example:
                // at volume 3, row 0 keeps 3. The choice is saved and applied before moving on.
                if (updateMenuCursor(2) > 0) {
                    if (selectedRow == 0) {
                        if (volumeLevel == 0) {
                            volumeLevel = 2;
                        }
                    } else {
                        volumeLevel = 0;
                    }
                    saveLoadRecord(true);
                    updateVolumePercent();
                    applyVolume(volumePercent, false);
                    gameState = 13;
                }
                // The question is string 0 at the top centre; the answers are strings 24 and 25
                // drawn from x 94, with a '>' marker at x 84 on the selected row.
                font.drawText(screenGraphics, getString(0), 104, 52, 17);
                int spacing = barHeightUnit + 1;
                for (int i = 0; i < 2; i++) {
                    if (i == selectedRow) {
                        font.drawText(screenGraphics, ">", 84, 104 + i * spacing, 20);
                    }
                    font.drawText(screenGraphics, getString(24 + i), 94, 104 + i * spacing, 20);
                }
                break;
            }

            case 13:
                font.currentPalette = 1;
                // Starts playback and queues the next sound once, before the title loop that
                // repeats every frame.
                queueSoundPlay(0, 0, 1, 100, 0);
                queueSoundLoad(1, -1, 0);
                clearKeyStates();
                gameState = 14;
                dirtyFlags2 |= 1;
                screenGraphics.setClip(0, 0, 208, 208);
                // fall through

            case 14:
                // title screen, any key goes on to the main menu
                drawFrame(screenGraphics);
                // Blinks the prompt: it shows when frameTick % 6 is 3, 4 or 5, so it is visible
                // for half of every six-frame cycle.
                if (frameTick % 6 > 2) {
                    font.drawText(screenGraphics, getString(6), 104, 139, 3);
                }
                // Any key index from 1 to 15 with a negative state leaves the title; index 0 is
                // not checked.
                for (int i = 1; i < 16; i++) {
                    if (keyStates[i] < 0) {
                        gameState = 15;
                        break;
                    }
                }
                break;

            case 15:
                queueSoundPlay(0, 0, 1, 100, 0);
                dirtyFlags2 |= 3;
                // Progress is reloaded from the saved value each time the menu opens.
                storyProgress = savedProgress;
                selectedRow = 0;
                backGraphics.setClip(0, 0, 208, 208);
                clearKeyStates();
                gameState = 16;
                // fall through

            case 16: {
                // main menu; without the info screen the second entry is left out
                int itemCount = 6;
                if (!LoadingMenu.menuEnabled) {
                    itemCount--;
                }
                if (updateMenuCursor(itemCount) > 0) {
                    int item = selectedRow;
                    // Example: without the info screen there are five rows; row 0 stays play, row
                    // 1 maps to item 2 (options) and row 4 to item 5 (exit).
                    if (!LoadingMenu.menuEnabled && item >= 1) {
                        item++;
                    }
                    switch (item) {
                        case 0:
                            // -1 makes mode 29 wait for sound to stop before loading; with no
                            // saved progress, play starts in room 1 instead of room 0.
                            cloudTimer = -1;
                            if (storyProgress != 0) {
                                currentRoom = 0;
                            } else {
                                currentRoom = 1;
                            }
                            gameState = 29;
                            break;

                        case 1:
                            gameState = 21;
                            // The first visit to the info screen clears bossAlive and saves that.
                            if (bossAlive) {
                                bossAlive = false;
                                saveLoadRecord(true);
                            }
                            break;

                        case 2:
                            gameState = 23;
                            // Options and exit return at once, skipping drawMenu and the final
                            // clear of redrawAll for this frame.
                            return;

                        case 3:
                            gameState = 79;
                            break;

                        case 4:
                            gameState = 25;
                            break;

                        case 5:
                            gameState = 17;
                            return;

                        default:
                            break;
                    }
                }
                drawMenu(0);
                break;
            }

            case 17:
            case 19:
                selectedRow = 0;
                dirtyFlags2 |= 3;
                clearKeyStates();
                // Both dialogs share the reset and then split by mode: 17 goes on to 18, and 19
                // goes on to 20.
                if (gameState == 17) {
                    gameState = 18;
                } else {
                    gameState = 20;
                }
                // fall through

            case 18:
            case 20: {
                // confirmation dialogs: 18 leaves the game or follows the link, 20 erases the save
                int choice;
                // updateMenuCursor is positive on confirm and negative on cancel; zero keeps the
                // dialog open and drawn.
                if ((choice = updateMenuCursor(2)) > 0) {
                    if (gameState != 18) {
                        // Row 1 is the confirming answer in both dialogs.
                        if (selectedRow == 1) {
                            try {
                                // The delete may throw (no store, or one left open), so it runs
                                // after the resets in this try block.
                                storyProgress = 0;
                                savedProgress = 0;
                                previousLevel = -1;
                                ammoA = 0;
                                ammoB = 0;
                                ammoC = 5;
                                ammoD = 0;
                                saveFlags = new byte[5];
                                counterBytes = new byte[4];
                                cellGrid = new int[4][2];
                                cellCounts = new int[4];
                                cellLevels = new byte[2];
                                restPositions = new int[2][2];
                                extraFlags = new byte[6];
                                // Every extra flag is reset to -1 rather than 0.
                                for (int i = 0; i < 6; i++) {
                                    extraFlags[i] = -1;
                                }
                                animCount = 0;
                                bgOffset = 0;
                                blinkCount = 0;
                                RecordStore.deleteRecordStore("Catz");
                            } catch (Exception ex) {
                            }
                            if (actors[0] != null) {
                                actors[0].initStats();
                            }
                            if (actors[1] != null) {
                                actors[1].initStats();
                            }
                            savedProgress = 0;
                            storyProgress = savedProgress;
                            cooldown = 0;
                            for (int i = 0; i < entryText.length; i++) {
                                entryText[i] = "";
                            }
                            // Erasing also turns the sound off and applies that at once.
                            volumeLevel = 0;
                            updateVolumePercent();
                            applyVolume(volumePercent, true);
                            for (int i = 0; i < 6; i++) {
                                extraFlags[i] = -1;
                            }
                            for (int i = 0; i < 2; i++) {
                                restPositions[i][0] = 0;
                                restPositions[i][1] = 0;
                            }
                            saveLoadRecord(true);
                            // Shows the erase notice of mode 61.
                            gameState = 61;
                            break;
                        }
                        // A confirm on any other row returns to the options menu with its
                        // background flags set.
                        gameState = 23;
                        dirtyFlags2 |= 0xe;
                        break;
                    }
                    // In the exit dialog, row 1 opens LoadingMenu.pendingUrl through platformRequest
                    // and then releases resources via mode 63; any other row backs out.
                    if (selectedRow != 1) {
                        // If the dialog was opened from the info viewer, backing out returns to
                        // the viewer and drops the pending link.
                        if (localeChanged) {
                            gameState = 22;
                            localeChanged = false;
                            LoadingMenu.pendingUrl = null;
                            break;
                        }
                        dirtyFlags2 |= 2;
                        selectedRow = 5;
                        gameState = 15;
                        break;
                    }
                    try {
                        ((MIDlet) GloftCATZ.instance).platformRequest(LoadingMenu.pendingUrl);
                        LoadingMenu.pendingUrl = null;
                    } catch (Exception ex) {
                    }
                    gameState = 63;
                } else if (choice < 0) {
                    // Cancel acts like backing out: dialog 18 returns to the viewer or to the main
                    // menu, and dialog 20 returns to the options menu.
                    if (gameState == 18) {
                        if (localeChanged) {
                            gameState = 22;
                            localeChanged = false;
                            LoadingMenu.pendingUrl = null;
                            break;
                        }
                        selectedRow = 5;
                        gameState = 15;
                        break;
                    }
                    gameState = 23;
                    break;
                }
                drawMenu(2);
                break;
            }

            case 21:
                // The viewer opens while string table 3 is loaded, using its string 0 as the
                // title, and table 0 is loaded back straight after.
                loadStringTable("/23", 3);
                LoadingMenu.setTitle(new String(getString(0)));
                updateAllPlayers();
                loadStringTable("/23", 0);
                gameState = 22;
                // fall through

            case 22: {
                int key = 0;
                // Held direction keys 1 to 4 map to viewer codes 1 to 4, key 14 pressed to 6, and
                // key 5 or 15 pressed to 5; earlier tests win when several keys are down.
                if (keyStates[1] == 1) {
                    key = 1;
                } else if (keyStates[2] == 1) {
                    key = 2;
                } else if (keyStates[3] == 1) {
                    key = 3;
                } else if (keyStates[4] == 1) {
                    key = 4;
                } else if (keyStates[14] < 0) {
                    key = 6;
                } else if (keyStates[5] < 0 || keyStates[15] < 0) {
                    key = 5;
                }
                boolean done = LoadingMenu.handleKey(key);
                // Confirm on a link opens the exit dialog in link mode; localeChanged makes backing
                // out return here.
                if (key == 5 && LoadingMenu.pendingUrl != null) {
                    gameState = 17;
                    localeChanged = true;
                }
                // If the viewer also reports done in the same frame, the return to the menu
                // overrides the link dialog.
                if (done) {
                    loadStringTable("/23", 0);
                    dirtyFlags2 |= 3;
                    gameState = 15;
                    break;
                }
                LoadingMenu.render(screenGraphics);
                break;
            }

            case 23:
                dirtyFlags2 |= 3;
                selectedRow = 0;
                clearKeyStates();
                gameState = 24;
                // fall through

            case 24: {
                // options menu
                int choice;
                // The else branch runs when a row is confirmed or the left or right key (3 or 4)
                // is pressed; otherwise only a cancel acts, saving and returning to the main menu.
                if ((choice = updateMenuCursor(2)) <= 0 && keyStates[3] >= 0 && keyStates[4] >= 0) {
                    if (choice < 0) {
                        saveLoadRecord(true);
                        gameState = 15;
                    }
                } else {
                    dirtyFlags2 |= 2;
                    switch (selectedRow) {
                        case 0: {
                            int previous = volumeLevel;
                            if (keyStates[3] < 0) {
                                // Left and right change volume within 0 to 3 without wrapping,
                                // while key 15 steps up and wraps from 3 to 0. Example: at 3,
                                // right leaves 3 and key 15 gives 0.
                                volumeLevel = volumeLevel == 0 ? 0 : volumeLevel - 1;
                            } else if (keyStates[4] < 0) {
                                volumeLevel = volumeLevel == 3 ? 3 : volumeLevel + 1;
                            }
                            if (keyStates[15] < 0) {
                                volumeLevel = volumeLevel == 3 ? 0 : volumeLevel + 1;
                            }
                            updateVolumePercent();
                            // applyVolume is called only when the level changed, so pressing left
                            // at 0 does not call it.
                            if (previous != volumeLevel) {
                                applyVolume(volumePercent, true);
                            }
                            break;
                        }
                        case 1:
                            // Row 1 reacts only to confirm, which opens the erase dialog; left and
                            // right do nothing there.
                            if (choice == 1) {
                                gameState = 19;
                            }
                            break;

                        default:
                            break;
                    }
                }
                drawMenu(1);
                break;
            }

            case 25:
                // The about screen resets the menu once, then scrollMenu handles every later frame.
                resetMenu();
                clearKeyStates();
                gameState = 26;
                // fall through

            case 26:
                scrollMenu(screenGraphics);
                break;

            case 29:
            case 30:
                // Loading waits until isPlayerActive(1, true) is false, and then until the wait
                // has run out unless sound is off, in which case no wait is made.
                if (!isPlayerActive(1, true) && (cloudTimer == 0 || volumeLevel == 0)) {
                    if (gameState == 29) {
                        // Mode 29 is a start from the menu: the scene is reset, and the saved room
                        // is restored from previousLevel.
                        resetScene();
                        if (previousLevel != -1) {
                            currentRoom = previousLevel;
                        }
                        // The adoption room's tutorial starts at its first step, or at 125, where the
                        // second pet is named, at the name entry; its boxes return to play (33), as the
                        // first step's talk would have set.
                        tutorialStep = storyProgress == 125 ? 4 : 0;
                        popupReturnState = 33;
                        // For these five progress values, a start from the menu moves progress one
                        // step on and saves it, unless mode 4 set loopFlag.
                        if (!loopFlag && (storyProgress == 69 || storyProgress == 77 || storyProgress == 92
                                || storyProgress == 105 || storyProgress == 116)) {
                            storyProgress++;
                            savedProgress = storyProgress;
                            previousLevel = -1;
                            isLoaded = true;
                            cloudIndex = currentRoom;
                            saveLoadRecord(true);
                        }
                        loopFlag = false;
                    } else if (gameState == 30) {
                        // Mode 30 is a room or level change during play, which releases resources
                        // and saves before loading.
                        releaseRoom();
                        saveLoadRecord(true);
                    }
                    initOverlay();
                    // The level loader starts from depth -1 with its counters cleared.
                    depth = -1;
                    bufferHeight = 0;
                    clockState = -1;
                    gameState = 32;
                    break;
                }
                // The first frame with sound idle turns the -1 request into a 10-frame wait, which
                // the branch below counts down.
                if (cloudTimer == -1 && !isPlayerActive(1, true)) {
                    cloudTimer = 10;
                    break;
                }
                // Example with sound on: -1 becomes 10, counts down to 0 over ten frames, and
                // loading starts on the next frame where sound is still idle.
                if (cloudTimer > 0) {
                    cloudTimer--;
                }
                break;

            case 32:
                // drawLoadingProgress(23) gates each step; when it returns false, nothing loads
                // this frame.
                if (!drawLoadingProgress(23)) {
                    break;
                }
                // runLoadStep gets the current depth before it is incremented; the level is
                // complete on the frame depth reaches 23.
                runLoadStep(depth++);
                if (depth == 23) {
                    // register the animations of all actors and props for drawing
                    for (int i = 0; i < 50; i++) {
                        // Every animation of every actor is inserted into the draw list with that
                        // actor's y, and each active prop with its y.
                        if (actors[i] != null) {
                            for (int k = 0; k < actors[i].parts.length; k++) {
                                if (actors[i].parts[k] != null) {
                                    resortNode(actors[i].posY, actors[i].parts[k]);
                                }
                            }
                        }
                    }
                    levelLoaded = true;
                    for (int i = 0; i < 25; i++) {
                        if (activeSlots[i] != 0) {
                            resortNode(actorY[i], spriteList[i]);
                        }
                    }
                    // gameState is set to 33 before the room setup, so room 3 can still override it
                    // with 39.
                    gameState = 33;
                    if (bannerY >= 0) {
                        queueSoundPlay(0, bannerY, 0, 100, 0);
                    }
                    switch (currentRoom) {
                        case 0:
                            // isLoaded is set when progress was advanced; the first room-0 load
                            // after that applies the extra setup once and then clears it.
                            if (isLoaded) {
                                if (storyProgress > 27) {
                                    fadeStep = 1608;
                                    tickCount = 16;
                                    buttonRight.setSequence(0);
                                }
                                if (lookupLevelRange() != 0) {
                                    actors[0].adjustStat(5, -4000);
                                }
                                isLoaded = false;
                            }
                            break;

                        case 1:
                            sprites[2].cacheable = true;
                            sprites[3].cacheable = true;
                            break;

                        case 2:
                            actors[0].adjustStat(5, 2000);
                            sprites[4].cacheable = true;
                            break;

                        case 3:
                            crashCount = 1;
                            actors[0].active = false;
                            gameState = 39;
                            break;

                        default:
                            break;
                    }
                    // Runs the room's start script, numbered 2 plus the room.
                    handleEvent(2 + currentRoom, 0);
                    resumeScene();
                    mediaType = null;
                    lastMessage = null;
                }
                break;

            case 33:
            case 34:
            case 35:
            case 36:
            case 67:
            case 69:
            case 70: {
                // cooldown drops by one on every frame of every play mode.
                if (cooldown > 0) {
                    cooldown--;
                }
                // Key 15 changes the screen mode only in normal play (mode 33).
                if (keyStates[15] < 0 && gameState == 33) {
                    updateScreenMode(true);
                }
                // Hints and timed scripts advance only in normal play with no cutscene, dialog,
                // level end or input lock, and only in the active room.
                if (gameState == 33 && busyTimer < 0 && boxDelay == -1 && !playFrozen && !paused2
                        && triggerMap == currentRoom) {
                    int frame = actors[0].parts[0].sequence;
                    // The player counts as idle only when dialogMode is 0 and either flag bit 0 is set,
                    // or bank 6 is playing with frame 4 to 7 or 17 to 20, or with action 1 or 2.
                    // Example: dialogMode 0, bank 6, frame 18 gives 1; bank 6, frame 10 and action 0
                    // gives 0.
                    int idle = dialogMode == 0 && ((actors[0].behaviorFlags & 1) != 0
                            || actors[0].parts[0].scratchY == 6 && (frame >= 4 && frame <= 7
                            || frame >= 17 && frame <= 20
                            || actors[0].timer == 1 || actors[0].timer == 2)) ? 1 : 0;
                    // These progress values always count as idle.
                    if (storyProgress == 38 || storyProgress == 39 || storyProgress == 26) {
                        idle = 1;
                    }
                    if (triggerMap == currentRoom || storyProgress >= 122) {
                        if (idle != 0) {
                            // The guide's first hint fires once, on the first idle frame in room 0
                            // at stage 1, and starts a 144-frame delay; with actor 49 enabled, the
                            // text comes from randomBetween(173, 176).
                            if (bonusStage == 1 && currentRoom == 0) {
                                bonusStage = 2;
                                bonusCount2 = 144;
                                int hintId;
                                if (actors[49].visible) {
                                    hintId = randomRange(173, 176);
                                } else {
                                    hintId = nearestWarpPoint(49);
                                }
                                warpHero(hintId);
                            }
                            // camX2 counts down only on idle frames, so script 6 waits for
                            // the player to stand still.
                            if (camX2 > 0) {
                                camX2--;
                                if (camX2 <= 0) {
                                    handleEvent(6, 0);
                                }
                            }
                        }
                        // bonusCount2 counts on every frame of this block, idle or not. When it
                        // expires, guide stage 2 and progress 14 or 104 set actor 18 to state 6,
                        // and progress 59, 76, 99 or 109 run script 6.
                        if (bonusCount2 > 0) {
                            bonusCount2--;
                            if (bonusCount2 <= 0) {
                                if (bonusStage == 2) {
                                    actors[18].animId = 6;
                                }
                                switch (storyProgress) {
                                    case 14:
                                    case 104:
                                        actors[18].animId = 6;
                                        break;

                                    case 59:
                                    case 76:
                                    case 99:
                                    case 109:
                                        handleEvent(6, 0);
                                        break;

                                    default:
                                        break;
                                }
                            }
                        }
                        // The reminder counts only on idle frames, and once it has fired it
                        // repeats every 320 idle frames.
                        if (reminderTimer > 0 && idle != 0) {
                            reminderTimer--;
                            if (reminderTimer <= 0) {
                                showMessage(0, reminderText, -1, 1, -1, reminderStyle, null, -1);
                                reminderTimer = 320;
                            }
                        }
                    }
                }
                // hand the next queued object over to the cursor
                if (gameState == 33 && currentRoom == 0 && dialogMode != 21 && pagesLeft <= 0 && !blockInput
                        && (cellCounts[0] == 8 || cellCounts[0] == 19 || cellCounts[0] == 47)) {
                    // Runs only in room 0, with no carried object, no input delay and dialogMode not 21,
                    // and only when the queue head is 8, 19 or 47.
                    Unit carried = actors[cellCounts[0]];
                    carried.behaviorFlags &= ~1;
                    // The cursor is moved onto the object first; the hand-over happens on a later
                    // frame where the cursor is already there.
                    if (actors[4].posX != carried.posX || actors[4].posY != carried.posY) {
                        busy = true;
                        actors[4].posX = carried.posX;
                        actors[4].posY = carried.posY;
                    }
                    if (!busy) {
                        showMessage(0, 100, -1, 1, 2, 1, null, -1);
                        // Each of the three objects plays its own animation on slot 2: 2 for 8, 1
                        // for 19 and 3 for 47.
                        releaseObject(cellCounts[0]);
                        switch (cellCounts[0]) {
                            case 8:
                                carried.setPartAnim(2, 2);
                                break;

                            case 19:
                                carried.setPartAnim(2, 1);
                                break;

                            case 47:
                                carried.setPartAnim(2, 3);
                                break;

                            default:
                                break;
                        }
                        highlightedActor = cellCounts[0];
                        // Example: the queue {8, 19, -1, -1} becomes {19, -1, -1, -1}, and
                        // highlightedActor becomes 8.
                        System.arraycopy(cellCounts, 1, cellCounts, 0, cellCounts.length - 1);
                        cellCounts[cellCounts.length - 1] = -1;
                    }
                }
                // Outside player states 87 and 88, actor 47 is forced back to animation 0.
                if (gameState == 33 && currentRoom == 0 && actors[0].animId != 88
                        && actors[0].animId != 87 && actors[47] != null
                        && actors[47].parts[0].sequence != 0) {
                    actors[47].setPartAnim(0, 0);
                }
                // Leaving this labelled block with break input skips the camera keys and
                // updateInteraction for the frame; only dialogMode 0, and dialogMode 7 when neither of its keys
                // acts, fall out of the switch and reach them.
                input:
                {
                    // Room 1 passes all input to updateTutorial unless the level is ending.
                    if (currentRoom == 1 && !playFrozen) {
                        updateTutorial();
                    } else if (gameState == 33 && (busyTimer < 0 || boxDelay != -1) && !paused2) {
                        // Play input is taken in mode 33 without input lock, when no cutscene runs
                        // or a dialog is open. Key 14 acts as back unless something is carried:
                        // with dialogMode 0 it opens scene 1 and script 28 once progress reaches 36, and
                        // with dialogMode 1 it returns to scene 0 and redraws.
                        if (keyStates[14] < 0 && !blockInput) {
                            clearTransition();
                            if (dialogMode == 0) {
                                if (storyProgress >= 36) {
                                    setScene(1);
                                    handleEvent(28, 0);
                                }
                            } else if (dialogMode == 1) {
                                setScene(0);
                                dirtyFlags |= 0xb;
                            }
                        } else if (clockState < 0) {
                            // With no script running, dialogMode selects which interaction handles input
                            // this frame.
                            switch (dialogMode) {
                                case 0:
                                    break;

                                case 1:
                                    chooseDirection();
                                    break input;

                                case 2:
                                    updateEnemyMovement();
                                    break input;

                                // If action 9 is already running, its timer is refreshed to 240;
                                // otherwise action 9 is queued.
                                case 3:
                                    if (actors[0].timer == 9) {
                                        actors[0].extraA = 240;
                                    } else {
                                        actors[0].savedIndex = 9;
                                    }
                                    updateGauge();
                                    break input;

                                case 4:
                                    if (actors[0].timer == 9) {
                                        actors[0].extraA = 240;
                                    }
                                    updateBadge();
                                    break input;

                                case 5:
                                    updateEnemyAi();
                                    break input;

                                case 6:
                                    updateCatMovement();
                                    break input;

                                case 7: {
                                    // dx and dy are the distances from the cursor to point 11
                                    // after the low 8 bits are shifted off, made non-negative.
                                    // Example: a difference of 0x650 gives 6, which is inside the
                                    // limit of 8.
                                    int dx = (columnPhases[11] - actors[4].posX) >> 8 < 0
                                            ? -((columnPhases[11] - actors[4].posX) >> 8)
                                            : (columnPhases[11] - actors[4].posX) >> 8;
                                    int dy = (columnLengths[11] - actors[4].posY) >> 8 < 0
                                            ? -((columnLengths[11] - actors[4].posY) >> 8)
                                            : (columnLengths[11] - actors[4].posY) >> 8;
                                    // Key 6 cancels: script 34 runs, the prompt is hidden, and the
                                    // player gets control back.
                                    if (keyStates[6] == 1) {
                                        handleEvent(34, 0);
                                        cursorActor.sequence = -1;
                                        actors[0].timer = -1;
                                        actors[0].actionState = -1;
                                        actors[0].active = true;
                                        setMapIndex(0);
                                        resetSession();
                                        bonusDone = false;
                                        animFrame = 0;
                                        break input;
                                    }
                                    // Confirm within 8 units on both axes grabs actor 4 and puts
                                    // the player in state 67.
                                    if (keyStates[5] == 1 && dx < 8 && dy < 8) {
                                        actors[0].animId = 67;
                                        bonusActor = actors[4];
                                        selectActor(actors[4], 4, 0, 6, 0, 9);
                                        break input;
                                    }
                                    break;
                                }

                                case 19:
                                    processInput();
                                    break input;

                                case 20:
                                    updateCamera(false);
                                    // Confirm drops the held actor only over a cell whose value is
                                    // -1.
                                    if (keyStates[5] < 0
                                            && getCellValue(actors[0].posX, actors[0].posY) == -1) {
                                        setScene(-1);
                                        actors[4].animId = 18;
                                        focusSprite.animId = 14;
                                        focusSprite = null;
                                    }
                                    break input;

                                case 21: {
                                    // placing the carried object on the cursor's cell
                                    updateCamera(false);
                                    // hintTimer restarts at 60 while alarmFlag is set, hiding the
                                    // fire hint; the hint shows animation 10 once the value before
                                    // the decrement reaches 0.
                                    if (alarmFlag) {
                                        hintTimer = 60;
                                        buttonFire.setSequence(-1);
                                    }
                                    if (hintTimer-- <= 0) {
                                        buttonFire.setSequence(10);
                                    }
                                    if (keyStates[5] < 0) {
                                        // Types 6, 7 and 49 are tested with animation slot 1; all
                                        // other types use slot 0.
                                        int useSecondAnim = heldObject.unitType != 6 && heldObject.unitType != 7 && heldObject.unitType != 49
                                                ? 0 : 1;
                                        int animSlot = 0;
                                        if (useSecondAnim != 0) {
                                            animSlot = 1;
                                        }
                                        // Placing needs slots 6 and 7 free and canPlace to accept
                                        // the chosen animation at the cursor position.
                                        if (isPlayerNotNear(6) && isPlayerNotNear(7)
                                                && canPlace(heldObject.parts[animSlot], actors[4].posX, actors[4].posY)) {
                                            // Type 43 does not end the placement here: only while
                                            // its slot 1 is idle, it starts its own animations,
                                            // sets dialogMode to -1 and plays cursor animation 27.
                                            if (heldObject.unitType == 43) {
                                                if (heldObject.parts[1].sequence == -1) {
                                                    heldObject.parts[0].loops = true;
                                                    heldObject.setPartAnim(0, 2);
                                                    heldObject.setPartAnim(1, 3);
                                                    dialogMode = -1;
                                                    actors[4].parts[0].loops = true;
                                                    actors[4].setPartAnim(0, 27);
                                                }
                                            } else {
                                                // Slot-1 types go into state 10; the others mark
                                                // their cells occupied, passing flag bits 3 to 5 as
                                                // the last argument.
                                                if (useSecondAnim != 0) {
                                                    heldObject.animId = 10;
                                                } else {
                                                    markOccupied(heldObject.parts[0], heldObject.posX, heldObject.posY, (heldObject.behaviorFlags >> 3) & 7);
                                                }
                                                if (heldObject.unitType == 8) {
                                                    // Snaps to the centre of the 4096-unit cell under
                                                    // the cursor. Example: x 0x5A00 gives 0x5000 + 0x800
                                                    // = 0x5800.
                                                    heldObject.posX = ((actors[4].posX >> 12) << 12) + 2048;
                                                    heldObject.posY = ((actors[4].posY >> 12) << 12) + 2048;
                                                    // Type 8 is recorded in cellGrid row 1, and type 19
                                                    // in row 0; each queues its own player action and
                                                    // animation and adds 8 to the player's delay.
                                                    cellGrid[1][0] = heldObject.posX;
                                                    cellGrid[1][1] = heldObject.posY;
                                                    actors[0].savedIndex = 10;
                                                    actors[0].nextAction = 39;
                                                    actors[0].waitTimer += 8;
                                                } else if (heldObject.unitType == 19) {
                                                    heldObject.posX = ((actors[4].posX >> 12) << 12) + 2048;
                                                    heldObject.posY = ((actors[4].posY >> 12) << 12) + 2048;
                                                    cellGrid[0][0] = heldObject.posX;
                                                    cellGrid[0][1] = heldObject.posY;
                                                    actors[0].savedIndex = 3;
                                                    actors[0].nextAction = 12;
                                                    actors[0].waitTimer += 8;
                                                } else if (heldObject.unitType == 47) {
                                                    // Type 47 is not snapped: its current position goes
                                                    // to cellGrid row 3, and the player's link is
                                                    // cleared.
                                                    cellGrid[3][0] = heldObject.posX;
                                                    cellGrid[3][1] = heldObject.posY;
                                                    actors[0].pendingTarget = -1;
                                                    actors[0].retries = -1;
                                                    actors[0].savedIndex = 9;
                                                    actors[0].nextAction = 34;
                                                    actors[0].waitTimer += 8;
                                                }
                                                // Every placement except type 43 leaves the
                                                // interaction through exitScene.
                                                exitScene();
                                            }
                                        }
                                    }
                                    break input;
                                }

                                case 23:
                                    updateCamera(false);
                                    // Key 6 leaves this mode; control returns to the player except
                                    // at progress 99.
                                    if (keyStates[6] < 0) {
                                        if (storyProgress != 99) {
                                            actors[0].active = true;
                                        }
                                        setScene(0);
                                    }
                                    break input;

                                default:
                                    break input;
                            }
                            if (gameState == 33) {
                                // Toggling is allowed at progress up to 13 and above 15, except
                                // for 27 to 33 and 111 to 113. Example: 20 allows it; 14 and 30 do
                                // not.
                                if (keyStates[11] < 0) {
                                    // toggle the camera between the cursor and the player
                                    if (storyProgress <= 13 || storyProgress > 15 && (storyProgress < 27 || storyProgress > 33)
                                            && (storyProgress < 111 || storyProgress > 113)) {
                                        if (cameraTarget != null) {
                                            cameraTarget = null;
                                            actors[4].animId = 2;
                                        } else {
                                            cameraTarget = actors[0];
                                            actors[4].animId = 0;
                                            lastTask = -1;
                                            dirtyFlags |= 8;
                                        }
                                    }
                                } else if (keyStates[12] < 0) {
                                    // Key 12 starts the level-end wipe, but only at progress 26 or
                                    // 48.
                                    if (storyProgress == 26 || storyProgress == 48) {
                                        gameState = 66;
                                    }
                                } else if (cameraTarget != null && (storyProgress <= 13 || storyProgress > 15)
                                        && (keyStates[7] == 1 || keyStates[8] == 1
                                        || keyStates[9] == 1 || keyStates[10] == 1
                                        || keyStates[1] == 1 || keyStates[2] == 1
                                        || keyStates[3] == 1 || keyStates[4] == 1)) {
                                    // A direction key with state 1 frees the cursor while the
                                    // camera follows the player, except at progress 14 and 15.
                                    cameraTarget = null;
                                    actors[4].animId = 2;
                                }
                            }
                            // updateInteraction runs only when the camera is not locked to the player.
                            if (cameraTarget == null) {
                                updateInteraction();
                            }
                        }
                    } else if (gameState != 33 && dialogMode == 1) {
                        // In the other play modes, dialogMode 1 sets redraw bits 0xb every frame.
                        dirtyFlags |= 0xb;
                    }
                }
                // controlBits[2] enables a per-frame state refresh of both players and actor 18
                // in normal play.
                if (controlBits[2] != 0 && gameState == 33 && !paused2) {
                    actors[0].updateFlags();
                    if (actors[1] != null) {
                        actors[1].updateFlags();
                    }
                    if (actors[18] != null) {
                        actors[18].updateFlags();
                    }
                }
                updateWavPlayback();
                // The scene is clipped to y 16 to 176, leaving 16 pixels above and 32 below;
                // everything after it draws on top in call order.
                screenGraphics.setClip(0, 16, 208, 160);
                renderGameScreen();
                if (controlBits[0] != 0) {
                    updateStarfield();
                }
                // HUD 2 is hidden while dialogMode is 1 or 6.
                if (dialogMode != 1 && dialogMode != 6) {
                    drawMenuSceneSprites();
                }
                // The fire hint follows the object being placed, or the marker when there is none;
                // heroTileX and columnOffset are shifted left 8 bits into the animation's position units.
                // The clip is widened back to the full screen afterwards.
                if (buttonFire.sequence != -1) {
                    screenGraphics.setClip(0, 16, 208, 160);
                    if (heldObject != null) {
                        buttonFire.fixedX = heldObject.parts[0].fixedX;
                        buttonFire.fixedY = heldObject.parts[0].fixedY;
                    } else {
                        buttonFire.fixedX = heroTileX << 8;
                        buttonFire.fixedY = columnOffset << 8;
                    }
                    buttonFire.paint(screenGraphics);
                    buttonFire.advance();
                    screenGraphics.setClip(0, 0, 208, 208);
                }
                if (bossMarker != null && bossMarker.sequence != -1) {
                    bossMarker.paint(screenGraphics);
                    bossMarker.advance();
                }
                updateFade();
                // Room 3 shows the status bar instead of HUD 3, and shows no lives.
                if (currentRoom == 3) {
                    drawRoundHud();
                } else {
                    drawRoomHud();
                }
                updateParticles();
                drawCameraSprite(1, bonusTimer, flashTicks);
                paintDialog();
                if (currentRoom != 3) {
                    drawClock();
                }
                // black wipe before moving on to the next level
                if (gameState == 67 && pagesLeft == 0) {
                    screenGraphics.setColor(0);
                    // The black bar grows by 13 pixels per frame. At step 16 it is 16 * 13 + 4 =
                    // 212 pixels, wider than the screen, so progress is advanced and the next
                    // level is loaded and saved through mode 30.
                    screenGraphics.fillRect(0, 0, frameCount * 13 + 4, 208);
                    if (frameCount == 16) {
                        storyProgress++;
                        savedProgress = storyProgress;
                        previousLevel = -1;
                        isLoaded = true;
                        cloudIndex = currentRoom;
                        gameState = 30;
                    }
                    frameCount++;
                }
                updateMenu2();
                drawTransition(screenGraphics);
                drawLetterbox();
                if (hero != null && shakeFrames < 0 && transitionFrame < 0) {
                    enterMenu();
                    hero = null;
                }
                drawGauge();
                if (gameState == 33) {
                    // fadeDelay runs out first and deathTimer counts down after it, both only
                    // in normal play.
                    if (fadeDelay >= 0) {
                        fadeDelay--;
                    } else if (deathTimer >= 0) {
                        deathTimer--;
                    }
                }
                // A room change keeps the old room in cloudIndex and reloads through mode 30 with
                // actionStep as the room.
                if (hasExit) {
                    cloudIndex = currentRoom;
                    currentRoom = actionStep;
                    gameState = 30;
                }
                // handleOptionsInput runs last, after all drawing for the frame.
                handleOptionsInput();
                break;
            }

            case 39:
                updateRound();
                break;

            case 40:
                // Mode 40 continues whichever sequence popupReturnState names: the one of mode 51, 48 or
                // 39.
                if (popupReturnState == 51) {
                    updateGame();
                    break;
                }
                if (popupReturnState == 48) {
                    runGameState();
                    break;
                }
                if (popupReturnState == 39) {
                    updateRound();
                }
                break;

            case 41:
            case 42:
                // Modes 41 and 42 do the same dispatch, but by pauseReturnState.
                if (pauseReturnState == 51) {
                    updateGame();
                    break;
                }
                if (pauseReturnState == 48) {
                    runGameState();
                    break;
                }
                if (pauseReturnState == 39) {
                    updateRound();
                }
                break;

            case 46:
                // The sequence loaders share one pattern: release resources, call initOverlay, set
                // depth to -1, then run one step per frame, gated by drawLoadingProgress, until
                // depth reaches the step count (6 here, then 8, 7 and 5 in the loaders below).
                releaseRoom();
                initOverlay();
                depth = -1;
                gameState = 47;
                break;

            case 47:
                if (!drawLoadingProgress(6)) {
                    break;
                }
                initStage();
                depth++;
                if (depth >= 6) {
                    gameState = 48;
                }
                break;

            case 48:
                runGameState();
                break;

            case 49:
                releaseRoom();
                initOverlay();
                depth = -1;
                gameState = 50;
                break;

            case 50:
                if (!drawLoadingProgress(8)) {
                    break;
                }
                loadLevelAssets();
                depth++;
                if (depth >= 8) {
                    gameState = 51;
                }
                break;

            case 51:
                updateGame();
                break;

            case 61:
                dirtyFlags2 |= 1;
                drawFrame(screenGraphics);
                selectedRow = 0;
                clearKeyStates();
                font.currentPalette = 2;
                // cloudTimer 2 keeps the notice for two frames of mode 62 unless confirm is
                // pressed: it drops to 1 on the first frame and to 0 on the second, which leaves.
                cloudTimer = 2;
                gameState = 62;
                // fall through

            case 62:
                // short notice after the save was erased
                dirtyFlags2 |= 1;
                drawFrame(screenGraphics);
                drawPanel(38, 125, 132, 57, 17, 5 + cameraY);
                font.drawText(screenGraphics, getString(26), 104, 153, 3);
                cloudTimer--;
                if (keyStates[5] >= 0 && cloudTimer != 0) {
                    break;
                }
                selectedRow = 2;
                gameState = 15;
                break;

            case 63:
                releaseRoom();
                // -1 matches no case, so later calls only clear redrawAll.
                gameState = -1;
                break;

            case 66:
                // Starts the wipe: the scene is cleared, frameCount restarts, and playFrozen blocks
                // hints and the mini-game.
                setScene(-1);
                frameCount = 0;
                playFrozen = true;
                gameState = 67;
                break;

            case 68:
                // 26624 is 104 shifted left 8 bits, the screen centre in the animation's position
                // units.
                buttonLeft.fixedX = 26624;
                buttonLeft.fixedY = 26624;
                buttonLeft.sprite = sprites[4];
                buttonLeft.setSequence(0);
                tickCount = 16;
                fadeStep = 1608;
                gameState = 69;
                break;

            case 71:
                releaseRoom();
                initOverlay();
                depth = -1;
                gameState = 72;
                break;

            case 72:
                if (!drawLoadingProgress(7)) {
                    break;
                }
                loadStage();
                depth++;
                if (depth >= 7) {
                    // After the intro loads, script 43 runs and the sequence position is reset
                    // before showMenu takes over.
                    handleEvent(43, 0);
                    elapsedMillis = -1;
                    fadeLevel = 0;
                    gameState = 73;
                }
                break;

            case 73:
                showMenu();
                break;

            case 74:
                clearKeyStates();
                backGraphics.setColor(0x505068);
                backGraphics.fillRect(0, 0, 208, 208);
                depth = -1;
                // Here startTime is a time budget of 2500, counted down by frameDelta below.
                startTime = 2500L;
                gameState = 75;
                // fall through

            case 75:
                // first loading screen, kept up for at least the given time
                switch (depth) {
                    // Step 0 loads the loading sprite from chunk 0 of pack /5; the pack is opened
                    // and closed within the step.
                    case 0: {
                        openPack("/5");
                        byte[] data = loadEntry(0);
                        loadingSprite = new SpriteSheet();
                        loadingSprite.loadData(data, 0);
                        loadingSprite.cacheable = false;
                        closePack();
                        break;
                    }
                    case 1:
                        // Step 1 allocates the 86-entry sprite table.
                        sprites = new SpriteSheet[86];
                        break;

                    case 2:
                        // Step 2 reads the tile, tile-flag and path tables and chunk 4 from pack
                        // /28.
                        openPack("/28");
                        levelTable = readShortMatrix(1);
                        levelData = readByteArray(2);
                        heightMap = readIntMatrix(3);
                        loadChunk(4);
                        closePack();
                        break;

                    case 3:
                        // Step 3 reads the save; when none loads, defaults are set: empty entry
                        // texts, progress 0, volume 2, and bossAlive.
                        if (!saveLoadRecord(false)) {
                            for (int i = 0; i < entryText.length; i++) {
                                entryText[i] = "";
                            }
                            storyProgress = 0;
                            savedProgress = storyProgress;
                            volumeLevel = 2;
                            bossAlive = true;
                            updateVolumePercent();
                        }
                        break;

                    default:
                        break;
                }
                // depth starts at -1, so the first frame runs no step and steps 0 to 3 run on the
                // next four. The screen moves on only when depth has reached 5 and the time budget
                // is spent, and then the startup loader runs from depth 0 in mode 5.
                depth++;
                startTime -= frameDelta;
                if (startTime <= 0L && depth >= 5) {
                    depth = 0;
                    gameState = 5;
                }
                if (loadingSprite != null) {
                    screenGraphics.setColor(0x505068);
                    screenGraphics.fillRect(0, 0, 208, 208);
                    loadingSprite.drawFrame(screenGraphics, 0, 104, 104, 0, 0, 0);
                }
                break;

            case 76:
                releaseRoom();
                initOverlay();
                depth = -1;
                gameState = 77;
                break;

            case 77:
                if (!drawLoadingProgress(5)) {
                    break;
                }
                loadHub();
                depth++;
                if (depth >= 5) {
                    gameState = 78;
                }
                break;

            case 78:
                // updateHub gates the bonus screen on every frame.
                if (!updateHub()) {
                    break;
                }
                paintHub();
                paintDialog();
                updateMenu2();
                break;

            case 79:
            case 81:
                // 79 (from the menu) becomes 80, and 81 (from the game) becomes 82; both then draw
                // the same layout.
                if (gameState == 81) {
                    gameState = 82;
                } else {
                    gameState = 80;
                }
                // fall through

            case 80:
            case 82: {
                // help screens: 80 from the main menu, 82 from the game
                if (keyStates[14] < 0) {
                    // Key 14 closes help and drops sprite 73. From the game it returns to mode 35
                    // with full redraw masks; from the menu it returns to mode 16 with the menu
                    // sound.
                    sprites[73] = null;
                    if (gameState == 82) {
                        dirtyFlags2 |= 0x10;
                        dirtyFlags |= Integer.MAX_VALUE;
                        gameState = 35;
                        return;
                    }
                    queueSoundPlay(0, 0, 1, 100, 0);
                    dirtyFlags2 |= 3;
                    gameState = 16;
                    return;
                }
                // Light background with dark bars: 23 pixels at the top and 15 at the bottom.
                screenGraphics.setColor(0x5fc2ee);
                screenGraphics.fillRect(0, 0, 208, 208);
                screenGraphics.setColor(0x343444);
                screenGraphics.fillRect(0, 0, 208, 23);
                screenGraphics.fillRect(0, 193, 208, 15);
                int lineY = 33;
                int index;
                int footer;
                // Menu help uses strings 30 to 47 with footer 27; game help uses strings 332 to
                // 349 with footer 71.
                if (gameState == 80) {
                    index = 30;
                    footer = 27;
                } else {
                    index = 332;
                    footer = 71;
                }
                font.currentPalette = 9;
                font.drawText(screenGraphics, getString(index++), 104, 5, 17);
                // Eight rows follow the title, each taking two strings: a label left-aligned at x
                // 31 and a value right-aligned at x 177, since anchors 20 and 24 are top-left and
                // top-right.
                int end = index + 16;
                while (index < end) {
                    font.currentPalette = 1;
                    font.drawText(screenGraphics, getString(index++), 31, lineY, 20);
                    font.currentPalette = 2;
                    font.drawText(screenGraphics, getString(index++), 177, lineY, 24);
                    // After the sixth row (index 43 or 345), a note wrapped at 146 pixels, string
                    // 47 or 349, is inserted with 15 extra pixels above and below it.
                    if (index == 43 || index == 345) {
                        int noteIndex;
                        if (index == 43) {
                            noteIndex = 47;
                        } else {
                            noteIndex = 349;
                        }
                        lineY += 15;
                        font.currentPalette = 2;
                        String note = wrapText(getString(noteIndex), 146);
                        font.drawTextLines(screenGraphics, note, 31, lineY, 20);
                        lineY += 15;
                    }
                    // Rows are 15 pixels apart, starting at y 33.
                    lineY += 15;
                }
                font.currentPalette = 1;
                drawSoftKeyLabels(screenGraphics, getString(footer), null);
                // selectedRow is reset to 0 on every help frame.
                selectedRow = 0;
                break;
            }

            default:
                break;
        }
        // Cleared at the end of every frame that reaches here; the early returns in the menu and
        // help cases skip it.
        redrawAll = false;
    }

    /**
     * Startup step 2 calls this with pack /28 open, after entries 1 to 3 were read into levelTable,
     * levelData and heightMap. It reads entry 4 of the open pack; no piece reads what that entry
     * holds, so nothing is kept. An entry outside the pack reads as null and is ignored.
     */
    static final void loadChunk(int entry) {
        loadEntry(entry);
    }

    /*
     * Holds the game's shared state in static fields, together with the routines that switch scenes,
     * draw the loading bar, move the camera and paint the world on a 208-pixel-wide screen whose play
     * area is the clip 0,16,208,160. Actor positions are fixed-point: shifting right by 8 gives pixels
     * and by 12 gives tile cells, so one cell is 16 pixels. renderGameScreen updates actors, then
     * calls updateCamera, then drawWorld, which reads the camX and camY that updateCamera has just
     * written. Resources are read by calling openPack, then loadEntry, then closePack. initOverlay
     * must run before drawLoadingProgress because it creates nextStage.
     */
  /**
   * Stores the scene in dialogMode and resets cycleIndex to 100 before any scene-specific work.
   * Only scenes 0 and 22 check actors[4] for null; scenes 7, 1 and 23 require it to exist.
   */
  static final void setScene(int scene) {
    dialogMode = scene;
    cycleIndex = 100;
    if ((dialogMode == 0 || dialogMode == 22) && actors[4] != null) {
      actors[4].extraB = 1;
    }
    else if (dialogMode == 7) {
      actors[4].extraB = 1;
    }
    else if (dialogMode == 1) {
      // If the low three bits of saveFlags[0] are all zero, the scene falls back to 0 and returns
      // at once. For example, 8&7 is 0, so nothing else in this branch runs, but cycleIndex has
      // already been set to 100.
      if ((saveFlags[0]&7) == 0) {
        dialogMode = 0;
        return;
      }
      messageTimer = 0;
      actors[4].extraB = 0;
      cursorActor.loops = false;
      cursorActor.forceSequence(16);
      lastTask = -1;
      // Reset the first other actor whose third part is still animating.
      for (int i=0; i<50; ++i) {
        // Slots 0 and 1 are never reset. The loop stops after the first match, so at most one
        // actor loses its part-2 animation per call.
        if (i==0 || i==1) continue;
        if (actors[i]==null || 2>=actors[i].parts.length || actors[i].parts[2]==null) continue;
        if (actors[i].parts[2].sequence != -1) {
          actors[i].setPartAnim(2, -1);
          break;
        }
      }
    }
    else if (dialogMode == 23) {
      // When storyProgress is 99, actor 0 keeps its state and control and only actor 4 changes.
      if (storyProgress != 99) {
        actors[0].adjustStat(5, 3000);
        actors[0].animId = 85;
        actors[0].active = false;
      }
      actors[4].setPartAnim(0, 24);
      actors[4].extraB = -1;
      actors[4].behaviorFlags &= ~1;
      lastTask = -1;
    }
    else if (dialogMode == 5) {
      cursorActor.loops = true;
      cursorActor.sprite = sprites[6];
      // Returns before the shared sprite assignment at the end, because this branch already sets
      // the same sprite.
      return;
    }
    else if (dialogMode == 20 && columnIndex != 0) {
      bonusActor = null;
    }
    if (cursorActor != null) cursorActor.sprite = sprites[6];
  }


  /**
   * Returns the rank of the first pressed key in the fixed order 1,2,3,4,8,10,9,7, or -1 if none
   * is pressed. For example, with keys 8 and 2 both down the result is 1, because key 2 is checked
   * first. keyStates must hold at least 11 entries.
   */
  static final int firstItemIndex() {
    int a = -1;
    if (keyStates[1]>0) a=0;
    else if (keyStates[2]>0) a=1;
    else if (keyStates[3]>0) a=2;
    else if (keyStates[4]>0) a=3;
    else if (keyStates[8]>0) a=4;
    else if (keyStates[10]>0) a=5;
    else if (keyStates[9]>0) a=6;
    else if (keyStates[7]>0) a=7;
    return a;
  }


  // Repaints the background model into the back buffer when it is flagged dirty.
  static final void flushBackground() {
    if ((dirtyFlags2&1) != 0) {
      backgroundModel.drawFrame(backGraphics, 0, 104, 104, 0, 0, 0);
      dirtyFlags2 &= ~1;
    }
  }


  /**
   * The background is flushed first so the blitted image is current; anchor 20 is
   * Graphics.TOP|LEFT.
   */
  static final void drawFrame(Graphics g) {
    flushBackground();
    g.drawImage(backgroundImage, 0, 0, 20);
  }


  /**
   * a is the number of steps and must be positive, since 160/a gives the width of one step. The
   * first call, with depth -1, paints the title and random text into the back buffer, sets depth
   * to 0 and returns false. Later calls draw a bar depth*d wide. For example, a=5 gives d=32, so
   * depth 2 draws 64 pixels. depth itself is never advanced here, only bufferHeight.
   */
  static final boolean drawLoadingProgress(int a) {
    int d = 160/a;
    if (depth == -1) {
      screenGraphics.setClip(0, 0, 208, 208);
      nextStage.drawFrame(backGraphics, 0, 104, 104, 0, 0, 0);
      lastMessage = getString(0);
      font.drawTextRestore(backGraphics, lastMessage, 104, 149, 3);
      mediaType = getString(randomRange(1, 16));
      mediaType = wrapText(mediaType, 125);
      font.currentPalette = 1;
      font.drawText(backGraphics, mediaType, 104, 84, 3);
      // Runs after the last getString lookup of this routine.
      clearStringTable();
    }
    screenGraphics.drawImage(backgroundImage, 0, 0, 20);
    boolean b;
    int c;
    // At the final step the bar is drawn at its full 160 pixels and nextStage is released, so a
    // further call would need initOverlay again.
    if (b = (depth == a-1)) c = 160;
    else {
      c = depth*d;
      ++ bufferHeight;
    }
    screenGraphics.setColor(0xDAE9FA);
    screenGraphics.fillRect(24, 160, c, 44);
    nextStage.drawFrame(screenGraphics, 1, 104, 104, 0, 0, 0);
    if (b) nextStage = null;
    else if (depth == -1) {
      depth = 0;
      return false;
    }
    return true;
  }


  /**
   * Closes the pack before painting, paints the model once into the back buffer, then drops the
   * reference so it is not kept.
   */
  static final void drawModelFromResource(String a, int i, int j, int k, int l) {
    openPack(a);
    byte[] data = loadEntry(i);
    gameScreen = new SpriteSheet();
    gameScreen.loadData(data, 0);
    gameScreen.cacheable = false;
    closePack();
    gameScreen.drawFrame(backGraphics, j, k, l, 0, 0, 0);
    gameScreen = null;
  }

  /**
   * Unlike drawModelFromResource, the sprite is left in gameScreen and stays cacheable.
   */
  static final SpriteSheet loadModel(String a, int i) {
    openPack(a);
    byte[] data = loadEntry(i);
    closePack();
    gameScreen = new SpriteSheet();
    gameScreen.loadData(data, 0);
    return gameScreen;
  }


  static final void initOverlay() {
    openPack("/16");
    byte[] data = loadEntry(0);
    nextStage = new SpriteSheet();
    nextStage.loadData(data, 0);
    nextStage.cacheable = false;
    closePack();
    loadStringTable("/23", 3);
    // Resets the counter that drawLoadingProgress increments on each non-final step.
    bufferHeight = 0;
  }


  /**
   * For tickCount ticks, adds fadeStep to coins and sets bit 3 of dirtyFlags. On the last tick it
   * drops the fractional byte. For example, coins 0 with fadeStep 300 over 2 ticks gives 300, then
   * 600, which is truncated to 512.
   */
  static final void updateFade() {
    if (tickCount > 0) {
      --tickCount;
      coins += fadeStep;
      if (coins > 99999<<8) coins = 99999<<8;
      dirtyFlags |= 8;
      if (tickCount == 0) {
        coins = (coins>>8)<<8;
        if (buttonRight != null) buttonRight.setSequence(-1);
      }
    }
  }


  /**
   * Snaps actor 4 to the centre of its cell: 2048 is half of 4096. For example, posX 10000 becomes
   * 8192+2048=10240. heldObject must be non-null; it is cleared here and the scene returns to
   * 0.
   */
  static final void exitScene() {
    actors[4].posX = (actors[4].posX>>12)<<12;
    actors[4].posX += 2048;
    actors[4].posY = (actors[4].posY>>12)<<12;
    actors[4].posY += 2048;
    handleEvent(21, 0);
    buttonFire.setSequence(-1);
    heldObject.restoreFrame(-1);
    heldObject = null;
    setScene(0);
  }


  /**
   * Wraps the looked-up text in "< " and " >" markers on the requested sides.
   */
  static final String formatText(int key, boolean start, boolean end) {
    String text = getString(key);
    if (start) text = "< "+text;
    if (end) text += " >";
    return text;
  }


  static final boolean isHeroIdle() {
    if (actors[0].waitTimer > 0) return false;
    return true;
  }


  /**
   * Compares cell coordinates (>>12). It returns false as soon as actor 0 stands on actor idx's
   * cell plus any offset pair. Whether the actor's own cell counts depends on neighborOffsets
   * holding {0,0}.
   */
  static final boolean isPlayerNotNear(int idx) {
    final int tx = actors[idx].posX>>12, ty = actors[idx].posY>>12;
    for (int i=0; i<neighborOffsets.length; ++i) {
      if (actors[0].posX>>12 == tx+neighborOffsets[i][0] && actors[0].posY>>12 == ty+neighborOffsets[i][1]) return false;
    }
    return true;
  }


  static final void drawMenuSceneSprites() {
    if (actors[2] == null) return;
    if (gameState==33 || gameState==39) {
      actors[2].update();
      actors[2].applyVelocity();
    }

    screenGraphics.setClip(0, 16, 208, 160);
    boolean a;
    // a decides both whether the framed box and hint sprite are drawn and whether the cursor is
    // drawn and advanced below. When it is false, hintTimer is reset to 60 and buttonFire is
    // hidden.
    if ( (a=(actors[2].parts[0].sequence != -1 && cursorActor.sequence != -1 && cursorActor.sequence < 16
        && actors[2].animId != 2 && actors[2].animId != 3 && actors[2].animId != 4 && actors[2].animId != 5 && storyProgress != 0)) ) {
      drawBox(0, 173, 144, 33, 31, 0xffffff);
      drawSprite(sprites[5], 13, 0, 182, 149);
    }
    else {
      hintTimer = 60;
      buttonFire.sequence = -1;
    }
    if ((sprites[0] != null || sprites[1] != null) && actors[2].animId != 1) {
      actors[2].updateParts(0, 0, 0, 0);
    }
    if (a) {
      // heroTileX and columnOffset are pixels; the cursor takes 8-bit fixed-point coordinates.
      cursorActor.fixedX = heroTileX << 8;
      cursorActor.fixedY = columnOffset << 8;
      cursorActor.paint(screenGraphics);
      cursorActor.advance();
    }
  }


  static final void renderGameScreen() {
    // There are three paths. While slot 2 is active, an action timer is in 0..31 or hero is set,
    // actors are not updated: the world is either redrawn live or taken from the back buffer.
    if ((actors[2] != null && actors[2].animId != 1) || (clockState >= 0 && clockState < 32) || hero != null) {
      updateCamera();
      if ((clockState >= 0 && clockState < 32) || hero != null) {
        drawWorld();
        return;
      }
      // After a level load, the world is drawn once into the back buffer by swapping
      // screenGraphics. It must be restored afterwards, or later frames would draw off screen.
      if (levelLoaded) {
        Graphics a = screenGraphics;
        screenGraphics = backGraphics;
        drawWorld();
        screenGraphics = a;
        levelLoaded = false;
      }
      screenGraphics.setClip(0, 16, 208, 160);
      screenGraphics.drawImage(backgroundImage, 0, 0, 0);
      return;
    }
    // Actor updates run only in states 33 or 39 while not paused and not over. Slot 2 is skipped
    // because drawMenuSceneSprites updates it.
    if ((gameState==33 || gameState==39) && !playFrozen && !paused2) {
      if (leftSprite2 != null) leftSprite2.update();
      for (int i=0; i<50; ++i) {
        if (i==2) continue;
        if (actors[i] == null) continue;
        actors[i].update();
        actors[i].applyVelocity();
      }
      if (rightSprite2 != null) rightSprite2.update();
      if (columnIndex != 0 && currentRoom != 1) updateTrailing();
      updateEffects(1);
    }
    updateCamera();
    drawWorld();
  }


  static final void setCameraAnchor(Unit target, int x, int y) {
    anchorUnit = target;
    // Stored with 8 fractional bits. When target is null, drawWorld and updateCamera use the
    // anchor as an absolute position.
    anchorX = x << 8;
    anchorY = y << 8;
  }


  static final void enterScene(final Unit a) {
    queueSoundPlay(0, 14, 1, 100, 0);
    // Only bit 0 is set, so only shakeX gets the 256 (one-pixel) offset. updateCamera flips
    // its sign each frame for eight frames, then zeroes it.
    shakeAxes = (1<<0);
    shakeFrames = 8;
    if ((shakeAxes&1) != 0) shakeX = 256;
    if ((shakeAxes&2) != 0) shakeY = 256;
    bonusStage = 0;
    if (a != null) hero = a;
  }


  static final void drawWorld() {
    if (images == null) return;
    int j, k;
    final int v = camX>>8, u = camY>>8;
    if (anchorUnit == null) {
      j = anchorX>>8;
      k = anchorY>>8;
    } else {
      j = (anchorUnit.posX+anchorX)>>8;
      k = (anchorUnit.posY+anchorY)>>8;
    }
    // Offset of the anchor from the view centre relative to the camera. Because updateCamera
    // places camX 104 pixels before the anchor, this is normally 0. It is clamped to the map
    // extent less the 208x160 view.
    int c = (j-v)*(1)/1-(208/2);
    int d = (k-u)*(1)/1-(160/2);
    int e = viewWidth-208;
    int f = viewHeight-160;
    if (c < 0) c = 0;
    else if (c > e) c = e;
    if (d < 0) d = 0;
    else if (d > f) d = f;
    screenGraphics.setClip(0, 16, 208, 160);
    c = 0-c;
    d = 16-d;
    // When drawing into the back buffer, the static layer comes from bufferA and bufferB instead
    // of the scrolling background.
    if (screenGraphics != backGraphics) {
      scrollBackground(v, u);
      drawBackground(c, d);
    } else { drawTileLayer(bufferA, bufferB, c, d); }
    int xt = v+c*(1)/1;
    int yt = u+d*(1)/1;
    if (leftSprite2 != null) leftSprite2.updateParts(0, 16, xt, yt);
    for (k=0; k<50; ++k) {
      if (k==2) continue;
      if (actors[k] == null) continue;
      actors[k].updateParts(0, 16, xt, yt);
    }
    drawEffects(1, 0, 16, xt, yt);
    // This draw and the one after the layer-11 loop have complementary conditions, so when
    // columnIndex is non-zero and currentRoom is not 1 the path is drawn exactly once, either under or
    // over the high layers.
    if (columnIndex != 0 && !bonusDone && currentRoom != 1
        && ((actors[0].animId >= 69 && actors[0].animId <= 73) || bonusActor == null)) {
      drawPath(12, 0, 16, xt, yt);
      sprites[45].drawFrame(screenGraphics,
                        0,
                        0+(columnPhases[11]>>8)-xt,
                        16+(columnLengths[11]>>8)-yt,
                        0, 0, 0);
    }
    // Sprite animations advance only on frames when actors are being updated, so frozen frames
    // repaint without moving.
    boolean a2 = (actors[2] == null || actors[2].animId == 1 || actors[2].animId == 0) && !(clockState >= 0 && clockState < 32) && hero == null;
    Actor c2;
    // Sprites below layer 11 are drawn before the bonus overlay, the rest after it.
    for (c2=drawListHead; c2 != null && c2.scratchY < 11; c2 = c2.child) {
      if (c2.sequence == -1) continue;
      c2.paint(screenGraphics);
      if (a2) c2.advance();
    }
    if (columnIndex != 0 && currentRoom != 1) {
      if ((actors[0].animId < 69 || actors[0].animId > 73) && bonusActor != null || bonusDone) {
        drawPath(12, 0, 16, xt, yt);
        sprites[45].drawFrame(screenGraphics, 0, (columnPhases[11]>>8)-xt+0, (columnLengths[11]>>8)-yt+16, 0, 0, 0);
      }
    }
    for (; c2 != null; c2 = c2.child) {
      // In currentRoom 3, actor 4's first part is skipped together with the drawSprites call that is
      // otherwise slotted in just before it.
      if (currentRoom == 3 && c2 == actors[4].parts[0]) continue;
      if (c2 == actors[4].parts[0]) drawSprites(0, 16,  xt, yt);
      if (c2.sequence == -1) continue;
      c2.paint(screenGraphics);
      if (a2) c2.advance();
    }
    if (columnIndex != 0 && currentRoom != 1 && actors[0].animId == 71) {
      drawBonusMeter((columnPhases[11]>>8)-xt+0, (columnLengths[11]>>8)-yt+16);
    }
    if (rightSprite2 != null) rightSprite2.updateParts(0, 16, xt, yt);
    if (badgeView != null && badgeView.sequence != -1) {
      // cameraFocusX and bonusCount (set by updateGauge) are world coordinates with 8
      // fractional bits; the scroll is subtracted in the same scale.
      badgeView.fixedX = cameraFocusX-((xt)<<8)+0;
      badgeView.fixedY = bonusCount-((yt)<<8)+(16<<8);
      badgeView.paint(screenGraphics);
      if (!playFrozen && !paused2) badgeView.advance();
    }
    computeCamera(0, 16, xt, yt);
    // Scene 22 paints a frame around actor 4 and fills the four strips outside its bounds with
    // black. The bounds come back with 8 fractional bits, hence the >>8.
    if (dialogMode == 22) {
      // Black out everything outside the frame drawn around actor 4.
      k = (actors[4].posX>>8)-xt+0;
      int i2 = (actors[4].posY>>8)-yt+16;
      int[] bounds = new int[4];
      int frame = boostTicks==0?1:0;
      sprites[66].fillPieceBounds(bounds, frame, 0, 0, 0, 0, 0);
      sprites[66].drawFrame(screenGraphics, frame, k, i2, 0, 0, 0);
      c = k+(bounds[0]>>8);
      d = i2+(bounds[1]>>8);
      e = c+(bounds[2]>>8)-(bounds[0]>>8);
      f = d+(bounds[3]>>8)-(bounds[1]>>8);
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 208, d);
      screenGraphics.fillRect(0, f, 208, 208-f);
      screenGraphics.fillRect(0, d, c, f-d);
      screenGraphics.fillRect(e, d, 208-e, f-d);
    }
  }


  // Centers the camera on the anchor (plus any shake) and clamps it to the map bounds.
  static final void updateCamera() {
    int a;
    // actor 4 follows cameraTarget on every call, even in states where the camera does not move.
    if (cameraTarget != null) {
      actors[4].posX = cameraTarget.posX;
      actors[4].posY = cameraTarget.posY;
    }
    if (gameState==33 || gameState==39 || gameState==34) {
      a = anchorX; int b = anchorY;
      if (anchorUnit != null) {
        a+=anchorUnit.posX; b+=anchorUnit.posY;
      }
      if (shakeFrames >= 0) {
        --shakeFrames;
        if (shakeFrames < 0) shakeX = shakeY = 0;
        else {
          if ((shakeAxes&1) != 0) shakeX = -shakeX;
          if ((shakeAxes&2) != 0) shakeY = -shakeY;
        }
      }
      // 208<<7 and 160*128 are half the view, 104 and 80 pixels, in 8-bit fixed point, so the
      // anchor lands at the view centre.
      camX=a-(208<<7); camY=b-160*128;
      // The shake is added after the first clamp and clamped again on the second pass, so it never
      // pushes the camera past its bounds.
      for (int i=0; i<2; ++i) {
        if (camX < minCamX) camX = minCamX;
        else if (camX > maxCamX) camX = maxCamX;
        if (camY < minCamY) camY = minCamY;
        else if (camY > maxCamY) camY = maxCamY;
        if (i != 0 || shakeX == 0) continue;
        camX+=shakeX;
      }
      // busy is cleared once both axes move less than 64 units (a quarter pixel) since the
      // previous call, whose values prevCameraX and prevCameraY hold.
      if (Math.abs(camX-prevCameraX) < 64 && Math.abs(camY-prevCameraY) < 64) busy = false;
      prevCameraX = camX;
      prevCameraY = camY;
    }
  }


  /**
   * levelData is read as triples {low, high, value}. The result is the value of the first triple
   * with low <= storyProgress < high, or 0. For example, {0,10,3, 10,20,5} with storyProgress 12 gives 5.
   */
  static final int lookupLevelRange() {
    for (int i=0; i<levelData.length; i+=3) {
      if (storyProgress<levelData[i+0]) continue;
      if (storyProgress>=levelData[i+1]) continue;
      return levelData[i+2];
    }
    return 0;
  }


  static final void initStars() {
    checkpointTimes = new int[20];
    coinX = new int[20];
    coinY = new int[20];
    for (int i=0; i < 20; ++i) {
      checkpointTimes[i] = randomRange(0, 208);
      coinX[i] = randomRange(16, 176);
      coinY[i] = randomRange(5, 15);
    }
    // Frames left until updateStarfield's first white flash.
    coinsLeft = 100;
  }


  static final void updateStarfield() {
    if (armorPoints == 1) return;
    if (gameState == 35 || gameState == 36) return;
    if (currentRoom != 2) return;
    int a = 0;
    if (coinBonus != 0) {
      int x;
      if (anchorUnit != null) x = anchorUnit.posX + anchorX;
      else x = 0;
      a = (x -= camX);
      // a is the anchor's horizontal distance from the view centre in 8-bit fixed point, turned
      // into a drift of -(a/9)>>8 pixels. For example, a=2304 gives 256>>8=1, so the drift is -1.
      // There is no drift while the camera sits at either bound.
      if (Math.abs(a -= (208)<<7) > 1) a = -((a /9)>>8);
      if (camX <= 0 || camX >= maxCamX) a = 0;
    }
    // The drift is computed for any non-zero coinBonus, but the lines are drawn only when it is 2.
    if (coinBonus != 2) return;
    boolean b = false;
    // When the countdown reaches 2, a random draw may flash early. At 0 it always flashes and
    // reloads the countdown; lines are not drawn on flash frames.
    if (--coinsLeft == 2) {
      if (randomRange(0, 3) != 0) {
        b = true;
        screenGraphics.setColor(0xffffff);
        screenGraphics.fillRect(0, 16, 208, 160);
      }
    }
    if (coinsLeft == 0) {
      b = true;
      screenGraphics.setColor(0xffffff);
      screenGraphics.fillRect(0, 16, 208, 160);
      coinsLeft = randomRange(80, 240);
    }
    if (b) return;
    screenGraphics.setColor(0x7f969c);
    for (int i=0; i < 20; ++i) {
      // Each line falls by its own length per frame. Once past y 176 it restarts at a new x and at
      // 16 minus its length, just above the play area.
      if (coinX[i] > 176) {
        checkpointTimes[i] = randomRange(0, 208);
        coinX[i] = 16-coinY[i];
      } else {
        coinX[i] += coinY[i];
        checkpointTimes[i] += a;
      }
      // Horizontal drift wraps lines from one side of the 208-pixel width to the other.
      if (checkpointTimes[i] > (208)) checkpointTimes[i] = 0;
      else if (checkpointTimes[i] < 0) checkpointTimes[i] = (208);
      screenGraphics.drawLine(checkpointTimes[i], coinX[i], checkpointTimes[i], coinX[i]+coinY[i]);
    }
  }


  static final void initParticles() {
    for (int i=0; i<20; ++i) {
      // All 20 start at (104,104) in 8-bit fixed point. The speed factor b is 10 or 20 times a
      // sinTable entry, and index 64-c is a quarter of the 256-entry cycle away from c.
      columnHeights[i] = (104)<<8;
      columnTops[i] = (104)<<8;
      int a=randomRange(1, 2);
      int b=a*10;
      int c=randomRange(0, 256);
      columnSpeeds[i] = b*sinTable[c&0xff];
      columnBases[i] = b*sinTable[(64-c)&0xff];
    }
  }


  static final void updateParticles() {
    if (armorPoints <= 0) return;
    if (gameState==35 || gameState==36) return;
    int a2, b2;
    for (int i=0; i<20;++i) {
      a2=columnHeights[i]>>8; b2=columnTops[i]>>8;
      // A particle leaving 0..208 horizontally or 0..176 vertically restarts at the centre with
      // its velocity unchanged.
      if (b2 > 176 || b2 < 0 || a2 > 208 || a2 < 0) {
        columnHeights[i] = (104<<8);
        columnTops[i] = (104<<8);
      } else {
        columnHeights[i] += columnSpeeds[i];
        columnTops[i] += columnBases[i];
      }
      // The frame is 2 plus randomRange(0, 7), chosen again every frame.
      drawSprite(sprites[16], 2+randomRange(0, 7), 0, columnHeights[i]>>8, columnTops[i]>>8);
    }
  }


  static final void setPendingScene(final int cursor) {
    // Clears the clock and the pending-event state before storing the cursor, so no earlier event
    // carries over.
    clockTicks = 0L;
    pendingEvent = -1;
    pendingEventCount = 0;
    cursorPos = cursor;
  }

    /*
     * Holds the game's shared state in static fields and supplies helpers that run on it: multi-tap
     * text entry into a byte buffer, reading entries from a packed resource file, little-endian number
     * coding, fixed-point angle and length math, a UTF-8 string table, and a two-channel sound cache.
     * The pack helpers share one open stream, and assetIndex tracks how many bytes have been consumed
     * from it; openPack must run before seekEntry, loadEntry or the read methods, and closePack
     * releases the stream. Sound methods need initSound first, cacheSound to fill slots, and then the
     * queue and request methods, which only record a pending action code per channel.
     */
	static
	{
		active = true;
		frameLimit = 30001;
		flags = new int[50];
		sizeTable = new int[28];
		saveFlags = new byte[5];
	}

	// Multi-tap text entry: repeated presses of a key cycle through its characters
	static final void applyComboInput(byte[] input)
	{
		int i, index;
		// A multi-tap run expires 1500 ms after its last press, which commits the character by
		// moving the cursor on; row 8 is exempt and keeps the cursor where it is.
		if (pendingEvent != -1 && clockMs - clockTicks > 1500L && pendingEvent != 8)
		{
			pendingEvent = -1;
			pendingEventCount = 0;
			if (cursorPos < input.length - 1)
			{
				cursorPos++;
			}
		}
		// Each key maps to a comboTable row; key 3 and key 4 are character rows only while
		// isKeyHeld is set, and otherwise move the cursor.
		if (keyStates[1] == 1 && isKeyHeld)
		{
			index = 0;
		}
		else if (keyStates[8] == 1)
		{
			index = 1;
		}
		else if (keyStates[3] == 1 && isKeyHeld)
		{
			index = 2;
		}
		else if (keyStates[5] == 1 && isKeyHeld)
		{
			index = 3;
		}
		else if (keyStates[4] == 1 && isKeyHeld)
		{
			index = 4;
		}
		else if (keyStates[9] == 1)
		{
			index = 5;
		}
		else if (keyStates[2] == 1 && isKeyHeld)
		{
			index = 6;
		}
		else if (keyStates[10] == 1)
		{
			index = 7;
		}
		else if (keyStates[11] == 1 || keyStates[12] == 1)
		{
			index = 8;
		}
		else if (keyStates[3] == 1 && !isKeyHeld)
		{
			if (--cursorPos < 0)
			{
				cursorPos = 0;
			}
			clockTicks = 0L;
			pendingEvent = -1;
			pendingEventCount = 0;
			return;
		}
		else if (keyStates[4] == 1 && !isKeyHeld)
		{
			if (cursorPos < input.length - 1)
			{
				cursorPos++;
			}
			clockTicks = 0L;
			pendingEvent = -1;
			pendingEventCount = 0;
			return;
		}
		else if (keyStates[13] == 1)
		{
			// Key 13 writes the first entry of row 8 at the cursor and then steps back one place,
			// like a backspace.
			input[cursorPos] = comboTable[8][0];
			if (--cursorPos < 0)
			{
				cursorPos = 0;
			}
			clockTicks = 0L;
			pendingEvent = -1;
			pendingEventCount = 0;
			return;
		}
		else
		{
			return;
		}
		// Pressing a different key while a run is active starts at the first character of the new
		// row and first advances past the committed character, unless the previous row was 8.
		if (pendingEvent != -1 && pendingEvent != index)
		{
			pendingEventCount = 0;
			if (cursorPos < input.length - 1 && pendingEvent != 8)
			{
				cursorPos++;
			}
		}
		input[cursorPos] = comboTable[index][pendingEventCount];
		// Steps to the next row entry that is not -1, wrapping modulo 4; e.g. for a row {a, b, c,
		// -1} with the count at 2, it writes c, skips 3 and lands on 0, so the next press gives a.
		for (i = 1; i < 4; i++)
		{
			pendingEventCount = (pendingEventCount + 1) % 4;
			if (comboTable[index][pendingEventCount] != -1)
			{
				break;
			}
		}
		// No other usable entry within three steps means the row has one character, so it is
		// committed at once and the cursor advances.
		if (i == 4)
		{
			pendingEventCount = 0;
			if (cursorPos < input.length - 1)
			{
				cursorPos++;
			}
		}
		pendingEvent = index;
		clockTicks = clockMs;
	}

	// Draws the text with a blinking block cursor at cursorPos
	static final void drawTextWithCursor(Graphics graphics, String text, int x, int y)
	{
		// The cursor shows while bit 128 of the clock is set, so it blinks every 128 ms.
		if ((clockMs & 128) != 0L)
		{
			int offset = 0;
			if (cursorPos != 0)
			{
				// The block starts one pixel past the width of the text before the cursor;
				// cursorPos must be a valid index into text.
				font.layoutText(text.substring(0, cursorPos));
				offset = SpriteSheet.textWidth + 1;
			}
			char charAt = text.charAt(cursorPos);
			graphics.setColor(4233464);
			graphics.fillRect(x + offset, y, font.glyphWidth((font.charIndexMap[charAt] & 255)), barHeightUnit);
		}
		font.drawText(graphics, text, x, y, 20);
	}

	// Opens a resource pack and reads its header: entry count followed by end offsets
	static final boolean openPack(String name)
	{
		// Names are compared by reference, so an identical String object is taken as the pack
		// already being open.
		if (name == assetName)
		{
			return true;
		}
		try
		{
			if (assetStream != null)
			{
				assetStream.close();
				assetStream = null;
				System.gc();
				Thread.yield();
			}
			assetName = name;
			assetStream = assetName.getClass().getResourceAsStream(name);
			assetIndex = 0;
			// Header layout: a little-endian entry count, then one end offset per entry;
			// assetCount ends as the header size, 4 + 4 * count bytes.
			assetOffset = readInt();
			assetCount = 4;
			assetSizes = new int[assetOffset + 1];
			assetPositions = new int[assetOffset];
			assetSizes[0] = 0;
			for (int i = 0; i < assetOffset; i++)
			{
				assetSizes[i + 1] = readInt();
				assetCount += 4;
				// Each entry begins with a type byte, so its payload size is the span between end
				// offsets minus one; e.g. ends of 10 and 25 give entry 1 a payload of 14 bytes.
				assetPositions[i] = assetSizes[i + 1] - assetSizes[i] - 1;
			}
		}
		catch (Exception e)
		{
		}
		return true;
	}

	// Moves the stream to the given entry and reads its leading type byte
	static final void seekEntry(int entry)
	{
		// Absolute byte position of the entry's type byte: its start offset plus the header size,
		// e.g. 10 + 12 = 22 for entry 1 of a two-entry pack.
		int target = assetSizes[entry] + assetCount;
		if (assetIndex == target)
		{
			assetRead = readRawByte();
			return;
		}
		else if (assetIndex > target)
		{
			// A stream cannot move backward, so the resource is opened again from the start, and
			// target stays an absolute distance to skip.
			try
			{
				assetStream.close();
			}
			catch (Exception e)
			{
			}
			assetStream = assetName.getClass().getResourceAsStream(assetName);
			assetIndex = 0;
		}
		else
		{
			// Moving forward skips only the distance from the current position.
			target -= assetIndex;
		}
		skipBytes(target);
		// The type byte is kept in assetRead; cacheSound uses it as an index into mimeTypes.
		assetRead = readRawByte();
	}

	static final void skipBytes(int n)
	{
		if (copyBuffer == null)
		{
			copyBuffer = new byte[256];
		}
		// Bytes are consumed through readInto into a reusable 256-byte buffer, so assetIndex
		// advances with them.
		for (; n > 256; n -= 256)
		{
			readInto(copyBuffer, 0, 256);
		}
		if (n > 0)
		{
			readInto(copyBuffer, 0, n);
		}
	}

	static final void closePack()
	{
		if (assetName == null)
		{
			return;
		}
		if (assetStream != null)
		{
			try
			{
				assetStream.close();
				assetStream = null;
			}
			catch (Exception e)
			{
			}
		}
		assetSizes = null;
		assetPositions = null;
		assetIndex = -1;
		assetName = null;
		System.gc();
		Thread.yield();
	}

	static final int readRawByte()
	{
		int value = 0;
		try
		{
			value = assetStream.read();
		}
		catch (Exception e)
		{
		}
		// The position advances only for a real byte; at end of stream read returns -1 and
		// assetIndex is left unchanged.
		if (value >= 0)
		{
			assetIndex++;
		}
		return value;
	}

	static final int readBytes(byte[] buffer)
	{
		return readFully(buffer);
	}

	static final int readFully(byte[] buffer)
	{
		return readInto(buffer, 0, buffer.length);
	}

	static final int readInto(byte[] buffer, int offset, int length)
	{
		int pos = offset;
		int remaining = length;
		int skipped = 0;
		try
		{
			// Loops until the full length is read, since one stream read may return fewer bytes
			// than asked.
			while (remaining > 0)
			{
				int read = assetStream.read(buffer, pos, remaining);
				remaining -= read;
				pos += read;
			}
		}
		catch (Exception e)
		{
		}
		// The position advances by the requested length, not by a count of bytes actually read.
		assetIndex += length;
		return length;
	}

	static final byte[] loadEntry(int entry)
	{
		// Returns null for an index outside the header or for an entry holding only its type byte.
		if (entry >= 0 && entry < assetOffset)
		{
			Object o = null;
			seekEntry(entry);
			if (assetPositions[entry] <= 0)
			{
				return null;
			}
			byte[] data;
			readFully(data = new byte[assetPositions[entry]]);
			return data;
		}
		return null;
	}

	static final int readUnsignedByte()
	{
		return readRawByte() & 255;
	}

	static final int readShort()
	{
		return readUnsignedShort();
	}

	static final int readUnsignedShort()
	{
		// Little-endian with no sign extension, so the result lies in 0..65535.
		return (readRawByte() & 255) | ((readRawByte() & 255) << 8);
	}

	static final int readInt()
	{
		return readLittleInt();
	}

	static final int readLittleInt()
	{
		return (readRawByte() & 255 | ((readRawByte() & 255) << 8) | ((readRawByte() & 255) << 16) | ((readRawByte() & 255) << 24));
	}

	/**
	 * Writes the value little-endian and returns the offset after it; e.g. 0x01020304 becomes
	 * bytes 04 03 02 01.
	 */
	static final int writeInt(byte[] buffer, int offset, int value)
	{
		buffer[offset++] = (byte)(value & 255);
		buffer[offset++] = (byte)((value >>> 8) & 255);
		buffer[offset++] = (byte)((value >>> 16) & 255);
		buffer[offset++] = (byte)((value >>> 24) & 255);
		return offset;
	}

	static final int writeLong(byte[] buffer, int offset, long value)
	{
		buffer[offset++] = (byte)(value & 255L);
		buffer[offset++] = (byte)((value >>> 8) & 255L);
		buffer[offset++] = (byte)((value >>> 16) & 255L);
		buffer[offset++] = (byte)((value >>> 24) & 255L);
		buffer[offset++] = (byte)((value >>> 32) & 255L);
		buffer[offset++] = (byte)((value >>> 40) & 255L);
		buffer[offset++] = (byte)((value >>> 48) & 255L);
		buffer[offset++] = (byte)((value >>> 56) & 255L);
		return offset;
	}

	static final short readShortAt(byte[] buffer, int offset)
	{
		// The cast to short sign-extends, so bytes FF FF read as -1.
		return (short)((buffer[offset++] & 255) | ((buffer[offset] & 255) << 8));
	}

	static final int readIntAt(byte[] buffer, int offset)
	{
		return (buffer[offset++] & 255) | ((buffer[offset++] & 255) << 8) | ((buffer[offset++] & 255) << 16) | ((buffer[offset] & 255) << 24);
	}

	static final long readLongAt(byte[] buffer, int offset)
	{
		return (buffer[offset++] & 255) | ((long)(buffer[offset++] & 255) << 8) | ((long)(buffer[offset++] & 255) << 16) | ((long)(buffer[offset++] & 255) << 24) | ((long)(buffer[offset++] & 255) << 32) | ((long)(buffer[offset++] & 255) << 40) | ((long)(buffer[offset++] & 255) << 48)
				| ((long)(buffer[offset] & 255) << 56);
	}

	/**
	 * Each table entry holds 256 little-endian ints after its type byte; a negative entry index
	 * leaves that table unloaded.
	 */
	static final void loadLookupTables(String name, int sinEntry, int lookupBEntry, int lookupCEntry)
	{
		openPack(name);
		if (sinEntry >= 0)
		{
			seekEntry(sinEntry);
			sinTable = new int[256];
			for (int k = 0; k < 256; k++)
			{
				sinTable[k] = passThrough(readInt());
			}
		}
		if (lookupBEntry >= 0)
		{
			seekEntry(lookupBEntry);
			lookupTableB = new int[256];
			for (int k = 0; k < 256; k++)
			{
				lookupTableB[k] = passThrough(readInt());
			}
		}
		if (lookupCEntry >= 0)
		{
			seekEntry(lookupCEntry);
			lookupTableC = new int[256];
			for (int k = 0; k < 256; k++)
			{
				lookupTableC[k] = readInt();
			}
		}
		closePack();
	}

	static final void clearLookupTables()
	{
		sinTable = null;
		lookupTableB = null;
		lookupTableC = null;
	}

	static final int passThrough(int value)
	{
		return value;
	}

	/**
	 * For max greater than min the result lies in min..max-1; e.g. min 3 and max 7 give 3 + n % 4,
	 * that is 3 to 6. Equal bounds return max.
	 */
	static final int randomRange(int min, int max)
	{
		if (max != min)
		{
			int nextInt;
			if ((nextInt = random.nextInt()) < 0)
			{
				nextInt = -nextInt;
			}
			return min + nextInt % (max - min);
		}
		return max;
	}

	// Approximates an arctangent segment for a ratio scaled by 256
	private static int interpolate(int low, int high, int t)
	{
		if (t <= 256)
		{
			// t is the tangent scaled by 256; e.g. t = 256 (45 degrees) gives 65536 / 1968 = 33,
			// near the exact 32 on a 256-step circle.
			return low + (t << 8) / (1536 + (432 * t * t >> 16));
		}
		// Above 45 degrees the angle is measured back from high; e.g. t = 512 gives 131072 / 6576
		// = 19, so 64 - 19 = 45.
		return high - (t << 8) / (432 + (t * t * 6 >> 8));
	}

	// Angle of the vector (x, y) on a 0..255 scale
	static final int vectorAngle(int x, int y)
	{
		// 0 points along +x, 64 along +y, 128 along -x and 192 along -y; each quadrant passes a
		// positive scaled ratio to interpolate and offsets or mirrors the result.
		if (x > 0)
		{
			if (y > 0)
			{
				return interpolate(0, 64, (y << 8) / x);
			}
			if (y == 0)
			{
				return 0;
			}
			return 256 - interpolate(0, 64, -(y * 256) / x);
		}
		if (x == 0)
		{
			if (y > 0)
			{
				return 64;
			}
			if (y == 0)
			{
				return 0;
			}
			return 192;
		}
		if (y > 0)
		{
			return 128 - interpolate(0, 64, -(y << 8) / x);
		}
		if (y == 0)
		{
			return 128;
		}
		return interpolate(128, 192, (y * 256) / x);
	}

	// Approximate length of the vector (x, y) without a square root
	public static final int magnitude(int x, int y)
	{
		int absX = x < 0 ? -x : x;
		int absY = y < 0 ? -y : y;
		int minAbs = absX < absY ? absX : absY;
		// Computes max + 3/8 of min by shifts; e.g. (100, 100) gives 200 - 50 - 25 + 12 = 137
		// against an exact 141.
		return absX + absY - (minAbs >> 1) - (minAbs >> 2) + (minAbs >> 3);
	}

	// One of eight directions (0..7) for the vector (x, y)
	public static final int directionFromVector(int x, int y)
	{
		int direction;
		// Direction 0 is -y, 2 is +x, 4 is +y and 6 is -x, with odd values for diagonals; a zero
		// vector gives 0.
		if (x == 0)
		{
			if (y > 0)
			{
				direction = 4;
			}
			else
			{
				direction = 0;
			}
		}
		else if (y == 0)
		{
			if (x > 0)
			{
				direction = 2;
			}
			else
			{
				direction = 6;
			}
		}
		else
		{
			int ratio;
			// The ratio |y| * 256 / |x| is split at about tan 22.5 and tan 67.5 degrees times 256
			// (106 and 618), so each of the eight sectors spans 45 degrees.
			if ((ratio = (((y < 0) ? (-y) : y) << 8) / ((x < 0) ? (-x) : x)) < 106)
			{
				if (x > 0)
				{
					direction = 2;
				}
				else
				{
					direction = 6;
				}
			}
			else if (ratio < 618)
			{
				if (x > 0)
				{
					if (y > 0)
					{
						direction = 3;
					}
					else
					{
						direction = 1;
					}
				}
				else if (y < 0)
				{
					direction = 7;
				}
				else
				{
					direction = 5;
				}
			}
			else if (y > 0)
			{
				direction = 4;
			}
			else
			{
				direction = 0;
			}
		}
		return direction;
	}

	static final void loadStringTable(String name, int entry)
	{
		openPack(name);
		seekEntry(entry);
		int count;
		// Entry layout: a count, then count end offsets (offsets[0] stays 0), then the
		// concatenated string bytes.
		int[] offsets = new int[(count = readInt()) + 1];
		for (int k = 1; k < count + 1; k++)
		{
			offsets[k] = readInt();
		}
		dataChunks = new byte[count][];
		for (int k = 0; k < count; k++)
		{
			int size = offsets[k + 1] - offsets[k];
			readBytes(dataChunks[k] = new byte[size]);
		}
		closePack();
	}

	static final String getString(int index)
	{
		try
		{
			// An index out of range or an unloaded table throws, which is caught, so the call
			// returns null.
			return new String(dataChunks[index], "UTF-8");
		}
		catch (Exception e)
		{
		}
		return null;
	}

	static final void clearStringTable()
	{
		if (dataChunks != null)
		{
			for (int i = 0; i < dataChunks.length; i++)
			{
				dataChunks[i] = null;
			}
			dataChunks = null;
			System.gc();
			Thread.yield();
		}
	}

	final static void initSound(int soundCount)
	{
		// Two player channels; each per-channel array holds state for one of them, indexed 0 or 1.
		players = new Player[2];
		pendingActions = new int[2];
		playerLoops = new int[2];
		playerDurations = new int[2];
		playerStates = new int[2];
		playerVolumes = new int[2];
		loopCounts = new int[2];
		// soundCount is the number of sound slots and volumePercent the global volume percentage,
		// starting at 100.
		GameCanvas.soundCount = soundCount;
		soundSlots = new Hashtable(GameCanvas.soundCount);
		soundData = new byte[GameCanvas.soundCount][];
		blockOffsets = new int[GameCanvas.soundCount];
		volumePercent = 100;
	}

	final static void releaseSound()
	{
		int i;
		// updateAllPlayers runs first, while the per-channel arrays still exist.
		updateAllPlayers();
		for (i = 0; i < soundCount; i++)
		{
			soundData[i] = null;
		}
		soundData = (byte[][])null;
		blockOffsets = null;
		soundSlots = null;
		for (i = 0; i < 2; i++)
		{
			releasePlayer(i);
		}
		players = null;
		pendingActions = null;
		playerLoops = null;
		playerDurations = null;
		playerStates = null;
		playerVolumes = null;
		loopCounts = null;
		System.gc();
		Thread.yield();
	}

	static final void cacheSound(String name, int entry)
	{
		int slot = 0;
		if (entry < 0)
		{
			return;
		}
		// Takes the first empty slot.
		for (; soundData[slot] != null; slot++)
		{
		}
		openPack(name);
		soundData[slot] = loadEntry(entry);
		if (soundData[slot] == null)
		{
			return;
		}
		// The entry's type byte selects the MIME type later used by createPlayer.
		blockOffsets[slot] = assetRead;
		try
		{
			// Maps pack entry number to slot so later calls can find the cached bytes by entry.
			soundSlots.put(new Integer(entry), new Integer(slot));
		}
		catch (Exception e)
		{
		}
	}

	static final void uncacheSound(int entry)
	{
		if (entry < 0)
		{
			return;
		}
		Integer integer = new Integer(entry);
		int slot;
		if ((slot = findSoundSlot(entry)) == -1)
		{
			return;
		}
		soundSlots.remove(integer);
		soundData[slot] = null;
		System.gc();
		Thread.yield();
	}

	private static int findSoundSlot(int entry)
	{
		Integer integer = new Integer(entry);
		Integer slot;
		if ((slot = (Integer)soundSlots.get(integer)) == null)
		{
			return -1;
		}
		return slot.intValue();
	}

	static final void queueSoundLoad(int player, int entry, int duration)
	{
		if (entry < 0)
		{
			return;
		}
		int slot = findSoundSlot(entry);
		// Stored durations act as a priority: while the channel is in state 2, a request with a
		// larger duration than the current one is dropped.
		if (playerStates[player] == 2 && playerDurations[player] < duration)
		{
			return;
		}
		if (playerLoops[player] == slot && (playerStates[player] == 1 || playerStates[player] == 2 || playerStates[player] == 3))
		{
			return;
		}
		if (playerLoops[player] == slot)
		{
			return;
		}
		releasePlayer(player);
		// Action code 1 with state 0 marks the channel for loading the new slot.
		pendingActions[player] = 1;
		playerLoops[player] = slot;
		playerDurations[player] = duration;
		playerStates[player] = 0;
	}

	static final void queueSoundPlay(int channel, int entry, int loops, int stop, int duration)
	{
		if (entry == -1)
		{
			return;
		}
		if (entry < 0)
		{
			return;
		}
		int slot = findSoundSlot(entry);
		int same;
		// same is 1 when channel 0 already holds this slot in state 1, in which case the player is
		// kept rather than released.
		if ((same = playerLoops[0] == slot && playerStates[0] == 1 ? 1 : 0) == 0)
		{
			// State 400 is Player.STARTED, so the same sound already running is not restarted.
			if ((playerStates[0] == 2 && playerDurations[0] < duration) || (playerLoops[0] == slot && playerStates[0] == 2 && players[0] != null && players[0].getState() == 400))
			{
				return;
			}
			releasePlayer(0);
		}
		pendingActions[0] = 2;
		playerLoops[0] = slot;
		playerDurations[0] = duration;
		loopCounts[0] = loops;
		playerVolumes[0] = stop;
		if (same == 0)
		{
			playerStates[0] = 0;
		}
	}

	static final void requestSoundStop(int player)
	{
		pendingActions[player] = 3;
	}

	static final void requestSoundStart(int player)
	{
		if (players[player] == null)
		{
			return;
		}
		boolean looped = false;
		if (loopCounts[player] == 1)
		{
			looped = true;
		}
		if (!isPlayerActive(player, looped))
		{
			return;
		}
		pendingActions[player] = 4;
	}

	static final void requestSoundResume(int player)
	{
		if (playerStates[player] != 3)
		{
			return;
		}
		pendingActions[player] = 5;
	}

	private static void createPlayer(int player, boolean looped)
	{
		int sound = playerLoops[player];
		try
		{
			// The MIME type comes from the type byte recorded when the sound was cached.
			players[player] = Manager.createPlayer(new ByteArrayInputStream(soundData[sound]), mimeTypes[blockOffsets[sound]]);
		}
		catch (Exception e)
		{
		}
		if (players[player] == null)
		{
			return;
		}
		try
		{
			players[player].realize();
			players[player].prefetch();
		}
		catch (MediaException e)
		{
			return;
		}
		if (looped)
		{
			if (loopCounts[player] == 0)
			{
				// A loop count of 0 means repeat forever, which MMAPI expresses as -1.
				players[player].setLoopCount(-1);
			}
			else
			{
				players[player].setLoopCount(loopCounts[player]);
			}
			((VolumeControl)((Controllable)players[player]).getControl("VolumeControl")).setLevel(playerVolumes[player] * volumePercent / 100);
			// Looped players end in state 3, others in state 1.
			playerStates[player] = 3;
			return;
		}
		playerStates[player] = 1;
	}

	static final void applyVolume(int volume, boolean checkState)
	{
		try
		{
			for (int i = 0; i < 2; i++)
			{
				if (players[i] != null)
				{
					int spare = 0;
					((VolumeControl)((Controllable)players[i]).getControl("VolumeControl")).setLevel(playerVolumes[i] * volume / 100);
					if (checkState)
					{
						if (volume == 0)
						{
							requestSoundStart(i);
						}
						else if (players[i].getState() == 300)
						{
							requestSoundResume(i);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		// Stored as the global volume read by createPlayer and resumeSound; at 0, resumeSound does
		// nothing.
		volumePercent = volume;
	}

	final static void pauseSound(int player)
	{
		try
		{
			// Stops only a running player, but the channel is marked state 3 in every case.
			if (players[player].getState() == 400)
			{
				players[player].stop();
			}
		}
		catch (MediaException e)
		{
		}
		playerStates[player] = 3;
	}

	final static void resumeSound(int player)
	{
		if (volumePercent == 0)
		{
			return;
		}
		try
		{
			players[player].start();
		}
		catch (MediaException e)
		{
		}
		playerStates[player] = 2;
	}

    /*
     * Drives a two-slot sound system and a paged text screen on a 208-pixel-square canvas. Callers
     * queue a numeric action per slot in pendingActions, and processPendingActions runs each one on
     * its own thread (a task class: PreparePlayerTask, PlaySoundTask, StopPlayerTask, PausePlayerTask,
     * StartPlayerTask), which creates, starts, stops or pauses that slot's Player and records the
     * outcome in playerStates. Those changes therefore land later and out of order with the caller.
     * The getter methods hand those tasks the shared static arrays. drawScreen and scrollMenu page
     * through 95 table strings, fifteen at a time, with audioState holding the first visible index.
     */
  // Runs each queued sound request of both player slots on its own thread.
  static final void processPendingActions() {
    // The arrays may not be allocated yet, so no request can be run.
    if (pendingActions == null) return;
    
    for (int i = 0; i < 2; ++i) {
      try {
        // Requests are fire-and-forget: the thread is started and the loop moves on without
        // waiting for its result.
        if (pendingActions[i] != 0) {
          switch (pendingActions[i]) {
            case 1:
              // A plain create leaves the slot in state 1; only action 6 primes loop count and
              // volume.
              (new Thread(new PreparePlayerTask(i, false))).start();
              break;
            case 2:
              (new Thread(new PlaySoundTask(i))).start();
              break;
            case 3:
              (new Thread(new StopPlayerTask(i))).start();
              break;
            case 4:
              (new Thread(new PausePlayerTask(i))).start();
              break;
            case 5:
              (new Thread(new StartPlayerTask(i))).start();
              break;
            case 6:
              (new Thread(new PreparePlayerTask(i, true))).start();
          }
          // Cleared right after launching so the same request is never dispatched twice on a later
          // call.
          pendingActions[i] = 0;
        }
      } catch (Exception e) {
      }
    }
  }
  
    
  /**
   * Reports STARTED players as active, and PREFETCHED (300) ones too unless startedOnly is set.
   */
  static final boolean isPlayerActive(int playerSlot, boolean startedOnly) {
    if (players[playerSlot] == null) {
      return false;
    } else {
      boolean active = false;
      if (players[playerSlot].getState() == 400) {
        active = true;
      }
    
      if (!startedOnly && players[playerSlot].getState() == 300) {
        active = true;
      }
      return active;
    }
  }
  
  /**
   * Steps down stop → deallocate → close in that order; stop leaves a player PREFETCHED, which is
   * why the second check can then deallocate it.
   */
  static final void releasePlayer(int playerSlot) {
    if (players[playerSlot] != null) {
      try {
        if (players[playerSlot].getState() == 400) {
          players[playerSlot].stop();
        }
        if (players[playerSlot].getState() == 300) {
          players[playerSlot].deallocate();
        }
        players[playerSlot].close();
      } catch (MediaException e) {
      }
      players[playerSlot] = null;
      // Requests collection and yields right away so the closed player's resources can be
      // reclaimed before another is made.
      System.gc();
      Thread.yield();
    }
    // Also drops any queued request so a stale action cannot target the now-empty slot.
    playerStates[playerSlot] = 0;
    pendingActions[playerSlot] = 0;
  }
  
  static final void updateAllPlayers() {
    for (int i = 0; i < 2; ++i) {
      // Sends requestSoundStop to slot 0, then slot 1.
      requestSoundStop(i);
    }
  }
  
  /**
   * Frees slot 0 while slot 1 has a queued play of a non-WAV track that has not started, then
   * restores slot 0 once slot 1 is idle.
   */
  static final void updateWavPlayback() {
    boolean loopPlaying = false;
    if (players[0] == null) {
      return;
    }
    if (players[1] != null) {
      loopPlaying = isPlayerActive(1, true);
    } else {
      loopPlaying = false;
    }
    // Slot 1 counts as playing only when STARTED, so a merely prefetched slot 1 still lets this
    // branch run.
    if (isPlayerActive(0, false) && pendingActions[1] == 2 && !loopPlaying) {
      if (mimeTypes[blockOffsets[playerLoops[1]]] != "audio/x-wav") {
        pauseSound(0);
        try {
          if (players[0] != null && players[0].getState() == 300) {
            players[0].deallocate();
          }
          if (players[1] != null && players[1].getState() == 400) {
            players[1].stop();
          }
          if (players[1] != null && players[1].getState() == 300) {
            players[1].deallocate();
          }
        } catch (MediaException e) {
        }
        // Marks that slot 0 was torn down here and must be prefetched and resumed later.
        cacheReady = true;
      } 
    } else if (!isPlayerActive(0, false) && !loopPlaying && cacheReady) {
      try {
        players[0].prefetch();
      } catch (MediaException e) {
      }
   resumeSound(0);
      cacheReady = false;
    }
  }
    /**
     * Resets the text screen: reloads table "/23" with argument 1 and rewinds the scroll offset to
     * the first page.
     */
    public static final void resetMenu() {
        font.currentPalette = 1;
        loadStringTable("/23", 1);
        selectedRow = 0;
        depth = 0;
        audioState = 0;
    }

    public static final void drawScreen(Graphics g) {
        // Draws a 20-pixel header band, a 168-pixel black body from y 20 to 188, and a 20-pixel
        // footer band.
        g.setClip(0, 0, 208, 208);
        g.setColor(4013390);

        g.fillRect(0, 0, 208, 20);
        g.setColor(0);
        g.fillRect(0, 20, 208, 168);
        g.setColor(4013390);
        g.fillRect(0, 188, 208, 20);

        // x 104 is the screen centre; anchor 17 is Graphics.HCENTER | Graphics.TOP.
        font.drawText(g, getString(98), 104, 4, 17);

        drawSoftKeyLabels(g, getString(96), getString(97));
        
        g.setColor(0);
        // Clears the body again after the labels are drawn, then clips so list text stays between
        // the bands.
        g.fillRect(0, 20, 208, 168);
        
        g.setClip(0, 20, 208, 168);
        
        String s, vers;
        int l;

        // Shows up to fifteen rows starting at audioState.
        for (int i = GameCanvas.audioState; i < GameCanvas.audioState + 15; i++) {
            // Ten pixels per row from y 29, e.g. audioState 15 and i 17 give row 2 at y 49.
            l = 29 + (i - GameCanvas.audioState) * 10;
            s = getString(i);
            // String 3 gets the MIDlet-Version application property appended.
            if (i == 3) {
                vers = ((MIDlet) GloftCATZ.instance).getAppProperty("MIDlet-Version");
                s = s + " " + vers;
            }
            font.drawText(g, s, 104, l, 17);
            // Indices run 0 to 94, so the last page (start 90) stops after five rows.
            if (i + 1 >= 95) {
                return;
            }
        }
    }
    private static void scrollMenu(Graphics g) {
        // A negative key byte advances one page: starts go 0, 15, … 90, and from 90 (90 + 15 ≥ 95)
        // wrap back to 0.
        if(keyStates[15] < 0) {
            if(audioState + 15 < 95)
                audioState += 15;
            else
                audioState = 0;
        }
        else if(keyStates[14] < 0) {
            // Key 14 is checked only when key 15 is not negative; it reloads "/23" with argument
            // 0, sets bits 1 and 2 of dirtyFlags2, switches gameState to 15, and returns without
            // drawing.
            loadStringTable("/23", 0);
            dirtyFlags2 |= 0x2 | 0x1;
            gameState = 15;
            return;
        }
        
        drawScreen(g);
    }
  static final int[] getTrackIndices() {
    return playerLoops;
  }
  
  static final Player[] getPlayers() {
    return players;
  }
  
  static final byte[][] getSoundData() {
    return soundData;
  }
  
  static final int[] getMimeTypeIndices() {
    return blockOffsets;
  }
  
  static final int[] getLoopCounts() {
    return loopCounts;
  }
  
  static final int[] getVolumes() {
    return playerVolumes;
  }
  
  static final int[] getPlayerStates() {
    return playerStates;
  }
  
  static final int[] getPendingActions() {
    return pendingActions;
  }
  
  /**
   * True for the two player slots, 0 and 1; every sound task checks its slot with it first.
   */
  static final boolean isValidPlayer(int playerSlot) {
    return playerSlot >= 0 && playerSlot < 2;
  }
  
  /**
   * Forwards to createPlayer with the same arguments; play requests call this to rebuild a slot.
   */
  static final void restartPlayer(int playerSlot, boolean startedOnly) {
    createPlayer(playerSlot, startedOnly);
  }
}
