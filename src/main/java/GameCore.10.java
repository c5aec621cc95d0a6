/*
 * Runs two minigames on one static canvas state: a memory round and a side-scrolling race.
 * runStateMachine is called once per frame. It moves the memory game through a numbered phase,
 * counting down timers by frameDelta, revealing rankBits one entry at a time and checking the
 * player's answers in mainMenuLogic, then draws the board unless a result panel has returned
 * early. For the race, loadStage builds assets one step per stage value, and loadTrack packs track
 * objects into hudValues. advanceTrack, checkObjectHit and the draw methods then read those
 * objects against cameraX2, and releaseAssets drops them all.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore extends Canvas implements Runnable {

	static int gameState;

	static boolean soundOn;

	static boolean musicOn;

	static boolean paused;

	static int screenId;

	static int bestTime = Integer.MAX_VALUE;

	static int frameCounter;

	static int autoSaveTimer;

	static int level;

	static int lives;

	static int coinCount;

	static int shake_dx;

	static int shake_dy;

	static byte[][] animTable = new byte[2][3];

	static byte[][] randomTable = new byte[2][5];

	static int fadeTimer;

	static int nextScreen;

	static boolean paused2;

	static int stage;

	static int combo;

	static SpriteSheet[] spriteSheets;

	static Image backgroundImage;

	static int dropCount;

	static int jumpPower;

	static SpriteSheet font;

	static SpriteNode boardSprite;

	static int dirtyFlags;

	static byte[] bufferBytes = new byte[6];

	static int menuSelection;

	static int rowHeight;

	static int colWidth;

	static int score;

	static int encounterTimer;

	static int cellOffsetX;

	static int cellOffsetY;

	static int cellW;

	static int keyCode;

	static int cellH;

	static int padX;

	static int padY;

	static int missSpeed;

	static int event;

	static int spaceCount;

	static int[] menuXs;

	static int[] menuYs;

	static int[] menuWidths;

	static int[] heights;

	static int attemptCount;

	static int messageCooldown;

	static SpriteNode[] spriteNodes;

	static int stageTimer;

	static int gameMode;

	static int difficultyLevel;

	static int checkpointIndex;

	static Graphics backBuffer;

	/**
	 * Per-key state indexed by key slot; confirmation checks treat a negative entry as pressed,
	 * while mainMenuLogic tests for exactly 1.
	 */
	static byte[] keyStates2;

	static long frameDelta;

	static int nextState;

	static int difficulty2;

	static SpriteSheet background;

	static boolean finished;

	static int slideSpeed;

	static int fallSpeed;

	static boolean crashed;

	static int chainB;

	static SpriteNode infoSprite;

	static SpriteNode bottomPiece;

	static SpriteNode centerPiece;

	static int phase;

	static int phaseTimer;

	static int resultScore;

	static int scrollSpeed;

	/**
	 * Multipurpose counter: milliseconds left in phases 3 and 4, milliseconds elapsed in phase 5,
	 * and frames elapsed in phases 7 and 8.
	 */
	static int scoreLimit;

	/**
	 * Target sequence the player must repeat; mainMenuLogic compares each entry with 1, 2, 4 or 8.
	 */
	static int[] rankBits;

	static int filledDots;

	/**
	 * Position in rankBits, used both while revealing entries and while checking answers.
	 */
	static int missCount;

	static int comboLimit;

	static int comboTimer;

	static int comboBonus;

	static byte[] messageBytes;

	static boolean messageVisible;

	static SpriteNode leftCar;

	static SpriteNode goalSprite;

	static SpriteNode actor;

	static int raceState;

	static int raceTime;

	static int boostTimer;

	static int blinkTimer2;

	static int hudAlpha;

	static int hitTimer;

	static int[] eventQueue;

	static int eventIndex2;

	static int eventCount;

	static int eventInterval;

	/**
	 * Packed track objects, with the type in the top byte and the position in the low 24 bits;
	 * checkObjectHit may rewrite entries.
	 */
	static int[] hudValues;

	static int hudY;

	static int hudCount;

	static byte[] gearBytes;

	static Graphics overlayGraphics;

	/**
	 * Index of the first track object not yet scrolled off the left edge; drawing starts here.
	 */
	static int enemyHits;

	/**
	 * Index of the next track object the camera has to pass.
	 */
	static int currentObject;

	static int cameraX2;

	static int bgOffset;

	static int bgScroll;

	static int bgFrame;

	static int bgRemainder;

	static boolean overlayActive;

	static int currentSlot;

	static SpriteNode rivalCar;

	static int[] cueList;

	static int musicTempo;

	static byte[] fontBytes;

	static boolean jumping;

	static boolean needsRedraw;

	static Image bannerImage;

	static Graphics bufferGraphics;

	static Random random;

	private static Hashtable textCache;

	/**
	 * Maps answer slots 7 to 10 onto the values 1, 2, 4 and 8. A match resets the 3000 ms answer
	 * timer and moves to the next entry; a mismatch sends the game to phase 8. scoreLimit is
	 * zeroed so phase 8 shows its message on its first frame.
	 */
	private static void mainMenuLogic() {
		if (keyStates2[7] == 1) {
			messageBytes = null;
			scoreLimit = 0;
			comboLimit = 1;
			if (rankBits[missCount] == 1) {
				phaseTimer = 3000;
				missCount++;
			} else {
				phase = 8;
			}
		} else if (keyStates2[8] == 1) {
			messageBytes = null;
			scoreLimit = 0;
			comboLimit = 2;
			if (rankBits[missCount] == 2) {
				phaseTimer = 3000;
				missCount++;
			} else {
				phase = 8;
			}
		} else if (keyStates2[9] == 1) {
			messageBytes = null;
			scoreLimit = 0;
			comboLimit = 4;
			if (rankBits[missCount] == 4) {
				phaseTimer = 3000;
				missCount++;
			} else {
				phase = 8;
			}
		} else if (keyStates2[10] == 1) {
			messageBytes = null;
			scoreLimit = 0;
			comboLimit = 8;
			if (rankBits[missCount] == 8) {
				phaseTimer = 3000;
				missCount++;
			} else {
				phase = 8;
			}
		} 
	}
	
	/**
	 * Everything inside the labeled block is game logic. break update jumps to the drawing code
	 * after it, while return skips drawing for that frame. While paused2 is set, only drawing
	 * runs.
	 */
	private static void runStateMachine() {
		update: {
			if (!paused2) {
				switch (phase) {
				case 0:
					// Phase 0 resets the run: the first round, no misses, and a 3000 ms first
					// countdown for phase 3.
					infoSprite.changeAnim(9);
					phaseTimer = 0;
					comboBonus = 0;
					comboTimer = 1;
					generateSequence();
					missCount = 0;
					comboLimit = rankBits[missCount];
					scrollSpeed = 0;
					scoreLimit = 3000;
					resultScore = 0;
					bottomPiece.changeAnim(-1);
					centerPiece.changeAnim(-1);
					phase = 1;
					break;

				case 1:
					// The plain break in cases 0 and 1 only leaves the switch, so both fall into
					// the intro-panel code after it.
					break;

				case 2:
					if (scrollSpeed == 0) {
						infoSprite.x = 0;
						infoSprite.y = 52992;
						infoSprite.changeAnim(7);
						updateAllPlayers();
						playSound(0, 7, 1, 100, 0);
					}
					// infoSprite moves 512 units per frame from x 0. It reaches 23296 after 46
					// frames, then plays anim 133 and settles on anim 9. Once more than 64 frames
					// have passed, phase 3 begins.
					scrollSpeed++;
					if (infoSprite.x >= 23296) {
						if (infoSprite.animId == 7) {
							infoSprite.changeAnim(133);
						}
						if ((infoSprite.animId == 133) && (infoSprite.isAtEnd())) {
							infoSprite.x = 30720;
							infoSprite.y = 47360;
							infoSprite.changeAnim(9);
						}
						if ((infoSprite.animId == 9) && (scrollSpeed > 64)) {
							scrollSpeed = 0;
							scoreLimit = 2000;
							phase = 3;
							updateAllPlayers();
							playSound(0, 11, 0, 100, 0);
						}
						break update;
					}
					infoSprite.x += 512;
					break update;

				case 3:
					// Counts down from the set value; the text appears only in the last 1000 ms.
					// Phase 4 then starts at 1000, so its text shows at once.
					scoreLimit -= frameDelta;
					bottomPiece.changeAnim(-1);
					centerPiece.changeAnim(-1);
					infoSprite.changeAnim(9);
					if (scoreLimit > 1000) {
						messageBytes = null;
					} else {
						SpriteSheet.selectBank(comboTimer, 0);
						messageBytes = getText(248);
						messageVisible = false;
					}
					if (scoreLimit <= 0) {
						messageBytes = null;
						scoreLimit = 1000;
						phase = 4;
					}
					break update;

				case 4:
					scoreLimit -= frameDelta;
					// Coming from phase 7, phase 4 starts at 1500, giving 500 ms of blank screen
					// before the text.
					if (scoreLimit > 1000) {
						messageBytes = null;
					} else {
						bottomPiece.changeAnim(-1);
						centerPiece.changeAnim(-1);
						messageBytes = getText(141);
						messageVisible = false;
					}
					if (scoreLimit <= 0) {
						messageBytes = null;
						phase = 5;
						scoreLimit = 0;
					}
					break update;

				case 5:
					// Reveals one entry each time the elapsed time passes another multiple of 800
					// ms; at 1700 ms, for example, 1700 / 800 = 2, so missCount becomes 2. Once
					// filledDots entries are shown, play passes to the answer phase.
					scoreLimit += frameDelta;
					comboLimit = rankBits[missCount];
					if (scoreLimit / 800 > missCount) {
						missCount++;
					}
					if (missCount >= filledDots) {
						scoreLimit = 1001;
						missCount = 0;
						phase = 6;
						phaseTimer = 3000;
						messageBytes = getText(239);
						messageVisible = false;
					}
					break update;

				case 6:
					// Each correct answer in mainMenuLogic puts phaseTimer back to 3000. If it
					// drops below zero, the timeout counts as a miss, with comboLimit -1.
					phaseTimer -= frameDelta;
					if ((messageBytes != null) && (phaseTimer < 2000)) {
						messageBytes = null;
					}
					if (phaseTimer < 0) {
						scoreLimit = 0;
						comboLimit = -1;
						phase = 8;
					}
					mainMenuLogic();
					// Checked after mainMenuLogic, so the last correct answer moves straight to
					// phase 7 in the same frame.
					if (missCount >= filledDots) {
						phase = 7;
					}
					break update;

				case 7:
					scoreLimit++;
					// The piece animation and closing message run only when the whole rankBits
					// length has been reached.
					if (filledDots == rankBits.length) {
						bottomPiece.changeAnim(1);
						centerPiece.changeAnim(1);
						centerPiece.flags |= 1;
						for (int i = 0; i < 5; i++) {
							centerPiece.advance();
						}
						switch (filledDots) {
						case 1:
						case 2:
							messageBytes = getText(137);
							break;
						case 3:
						case 4:
							messageBytes = getText(249);
							break;
						default:
							messageBytes = getText(250);
							break;
						}
						messageVisible = true;
					}

					// After 16 frames the sequence grows by one. Going past rankBits.length ends
					// the round. A third round sets resultScore by difficulty2, for example 550
					// for difficulty 1; an earlier round starts a new sequence.
					if (scoreLimit > 16) {
						messageBytes = null;
						switch (filledDots) {
						case 1:
							infoSprite.changeAnim(238);
							break;
						case 2:
						case 3:
							infoSprite.changeAnim(239);
							break;
						case 4:
						case 5:
							infoSprite.changeAnim(240);
							break;
						default:
							infoSprite.changeAnim(241);
							break;
						}
						scoreLimit = 0;
						if (++filledDots > rankBits.length) {
							comboTimer++;
							if (comboTimer > 2) {
								switch (difficulty2) {
								case 0:
									resultScore = 300;
									break;
								case 1:
									resultScore = 550;
									break;
								default:
									resultScore = 910;
									break;
								}
								phase = 9;
							} else {
								scoreLimit = 4000;
								generateSequence();
								missCount = 0;
								comboLimit = rankBits[missCount];
								phase = 3;
							}
						} else {
							missCount = 0;
							comboLimit = rankBits[missCount];
							scoreLimit = 1500;
							phase = 4;
						}
					}
					break update;

				case 8:
					// comboBonus counts misses. The first miss restarts with a new sequence and a
					// 4000 ms countdown; the second ends the game with resultScore 0.
					if (scoreLimit == 0) {
						messageBytes = getText(138);
						messageVisible = false;
					}
					scoreLimit++;

					if (scoreLimit > 32) {
						messageBytes = null;
						if (++comboBonus > 1) {
							resultScore = 0;
							scoreLimit = 0;
							phase = 9;
						} else {
							scoreLimit = 4000;
							generateSequence();
							missCount = 0;
							comboLimit = rankBits[missCount];
							phase = 3;
						}
					}
					break update;

				case 9:
					// resultScore is kept in slideSpeed so phase 12 can add it to fallSpeed.
					slideSpeed = resultScore;
					scrollSpeed = 0;
					if (resultScore >= scoreThreshold(1)) {
						finished = true;
						phase = 11;
						break update;
					}
					phase = 10;
					break update;

				case 10:
					if (scrollSpeed == 0) {
						updateAllPlayers();
						playSound(1, 9, 1, 100, 0);
					}
					drawFailPanel(1, comboTimer - 1, 15, 16, 6467839, scrollSpeed++);
					// While neither slot 5 nor slot 15 is negative, the fail panel waits. Slot 14
					// leaves, or moves to phase 12 when keyCode is 75 or 121. A press on 5 or 15
					// replays from phase 0.
					if ((keyStates2[5] >= 0) && (keyStates2[15] >= 0)) {
						if (keyStates2[14] < 0) {
							if ((keyCode == 75) || (keyCode == 121)) {
								scrollSpeed = 0;
								phase = 12;
								return;
							}
							leaveMinigame();
							crashed = false;
							nextState = 3;
							nextScreen = 72;
						}
						return;
					}
					phase = 0;
					return;

				case 11:
					if (scrollSpeed == 0) {
						updateAllPlayers();
						playSound(1, 8, 1, 100, 0);
					}
					drawSuccessPanel(1, comboTimer - 1, 75, -1, 6467839, scrollSpeed++);
					if ((keyStates2[5] < 0) || (keyStates2[15] < 0)) {
						if ((keyCode == 75) || (keyCode == 121)) {
							scrollSpeed = 0;
							phase = 12;
							return;
						}
						leaveMinigame();
						// A win marks crashed and counts it in chainB before leaving.
						crashed = true;
						chainB++;
						nextState = 3;
						nextScreen = 72;
					}
					return;

				case 12: {
					if (scrollSpeed == 0) {
						updateAllPlayers();
						playSound(0, 12, 1, 100, 0);
					}
					// The panel style depends on whether the combined total beats
					// scoreThreshold(-2).
					int total = slideSpeed + fallSpeed;
					if (scoreThreshold(-2) < total) {
						drawSuccessPanel(-1, total, 75, -1, 12178280, scrollSpeed++);
					} else {
						drawFailPanel(-1, total, 75, -1, 12178280, scrollSpeed++);
					}
					if ((keyStates2[5] < 0) || (keyStates2[15] < 0)) {
						leaveMinigame();
						byte choice;
						// Only menu choice 4 sets level and lives from keyCode and goes to
						// nextState 4; any other choice returns to screen 34.
						if ((choice = readMenuChoice()) == 4) {
							if (keyCode == 75) {
								level = 8008;
							} else if (keyCode == 121) {
								level = 16008;
							}
							lives = 16;
						}
						if (choice == 4) {
							nextState = 4;
							nextScreen = 72;
							return;
						}
						difficultyLevel = -1;
						gameMode = 0;
						nextScreen = 34;
					}
					return;
				}

				default:
					break update;
				}

				// phases 0 and 1: intro panel waiting for the start key
				if (scrollSpeed == 0) {
					updateAllPlayers();
					playSound(0, 6, 1, 100, 0);
				}
				menuSelection = -1;
				// The panel gets -1 whenever keyCode is 75 or 121, or once chainB reaches 2.
				if (keyCode != 75 && keyCode != 121 && chainB / 1 < 2) {
					drawStartPanel(1, 1 - chainB % 1, 75, -1, 6467839, scrollSpeed++);
				} else {
					drawStartPanel(1, -1, 75, -1, 6467839, scrollSpeed++);
				}
				if ((keyStates2[5] < 0) || (keyStates2[15] < 0)) {
					scrollSpeed = 0;
					phase = 2;
				}
				return;
			}
		}

		if ((keyStates2[15] < 0) && !paused2) {
			switchScreen(true);
		}
		spriteSheets[49].draw(backBuffer, 0, 120, 160, 0, 0, 0);
		if (bottomPiece.animId != -1) {
			bottomPiece.advance();
			bottomPiece.paint(backBuffer);
		}
		if (centerPiece.animId != -1) {
			centerPiece.advance();
			centerPiece.paint(backBuffer);
		}
		drawSuitIcons();
		infoSprite.paint(backBuffer);
		// infoSprite always advances while it slides in; otherwise it holds on the last frame once
		// its animation ends.
		if ((phase == 2) || !infoSprite.isAtEnd()) {
			infoSprite.advance();
		}
		if (messageBytes != null) {
			// A visible message gets a random variant every frame; otherwise it uses variant 0.
			if (messageVisible) {
				spriteSheets[52].variant = randomRange(0,
						spriteSheets[52].variantCount);
			} else {
				spriteSheets[52].variant = 0;
			}
			spriteSheets[52].drawText(backBuffer, messageBytes, 120, 123,
					3, 240, 0, 0xffffffff);
		}
		drawDots();
		updateFrame();
		updateMenu();
	}

	/**
	 * Each call does only the loading step chosen by stage. Later steps use sheets loaded earlier:
	 * stage 1 needs sheet 67 from stage 0, and stage 3 needs the player sheet and sheet 36 from
	 * stage 2.
	 */
	private static void loadStage() {
		// The car sheet index is an offset from sheet 3, taken from animTable for the current
		// checkpoint.
		int sheet = 3 + animTable[checkpointIndex][0];
		int t;
		byte[] bytes;
		switch (stage) {
		case 0:
			loadSprite(50);
			spriteSheets[50].hasMask = true;
			loadSprite(51);
			loadSprite(48);
			loadSprite(67);
			loadSprite(15);
			break;
		case 1:
			actor = new SpriteNode(spriteSheets[67], 85, 50, null);
			actor.changeAnim(0);
			break;
		case 2:
			loadSprite(46);
			loadSprite(sheet);
			loadSprite(18);
			loadSprite(36);
			loadSprite(52);
			boardSprite = new SpriteNode(spriteSheets[5], 0, 0, null);
			boardSprite.animId = -1;
			break;
		case 3:
			t = animTable[checkpointIndex][1];
			leftCar = new SpriteNode(spriteSheets[sheet], 90, 243,
					null);
			leftCar.mode = t;
			leftCar.changeAnim(3);
			rivalCar = new SpriteNode(spriteSheets[sheet], 40, 189,
					null);
			// the rival always gets a different colour than the player
			do {
				rivalCar.mode = randomRange(0, spriteSheets[sheet].variantCount);
			} while (rivalCar.mode == t);
			rivalCar.changeAnim(3);
			goalSprite = new SpriteNode(spriteSheets[36], 90, 243, null);
			goalSprite.changeAnim(3);
			break;
		case 4:
			loadTrack();
			break;
		case 5:
			openPack("/1");
			bytes = loadResource(24);
			background = new SpriteSheet();
			background.load(bytes, 0);
			background.setRegion(0, 0, -1, -1);
			background.finish();
			closePack();
			break;
		case 6:
			loadTables("/10", 0, 1, -1);
			menuXs = new int[20];
			menuYs = new int[20];
			heights = new int[20];
			menuWidths = new int[20];
			spaceCount = 0;
			initRockets();
			break;
		case 7:
			loadSection("/7", 2);
			// The 68 by 295 banner image is created once and kept; bufferGraphics draws into it.
			if (bannerImage == null)
				bannerImage = Image.createImage(68, 295);
			bufferGraphics = bannerImage.getGraphics();
			raceTime = 0;
			blinkTimer2 = 0;
			// Setting the low seven bits makes drawHud redraw the header on its next call.
			dirtyFlags |= 127;
			bgOffset = 0;
			gameMode = -1;
			paused2 = false;
			raceState = 0;
			break;
		case 8:
			// Loads entries 6 to 10, which releaseAssets unloads again.
			loadCached("/9", 6);
			loadCached("/9", 7);
			loadCached("/9", 8);
			loadCached("/9", 9);
			loadCached("/9", 10);
			closePack();
			break;
		default:
			break;
		}
	}

	/**
	 * Clears every race reference, unloads the cached entries 6 to 10 and closes both players, so
	 * they can be collected.
	 */
	private static void releaseAssets() {
		leftCar = null;
		goalSprite = null;
		actor = null;
		rivalCar = null;
		cueList = null;
		eventQueue = null;
		hudValues = null;
		overlayGraphics = null;
		fontBytes = null;
		gearBytes = null;
		bannerImage = null;
		updateAllPlayers();
		unloadCached(6);
		unloadCached(7);
		unloadCached(8);
		unloadCached(9);
		unloadCached(10);
		closePlayer(0);
		closePlayer(1);
	}
	
	/**
	 * Fills the box with 18 by 14 tiles. The last column and row are pulled back to end exactly on
	 * the right and bottom edges. Example: left 0, width 40 puts columns at 0, 18 and 22. The
	 * corners are drawn last so they sit over the edge tiles.
	 */
	private static void drawTiledBox(int left, int top, int width, int height) {
		for (int rightA = left + width, bottomB = top + height, jj = left; jj < rightA; jj += 18) {
			// After this clamp, jj += 18 goes past rightA, so the clamped column is always the
			// last one.
			jj = jj < rightA - 18 ? jj : rightA - 18;

			spriteSheets[48].draw(backBuffer, 3, jj, top, 0, 0, 0);
			for (int y = top; y < bottomB; y += 14) {
				y = y < bottomB - 14 ? y : bottomB - 14;

				if (jj == left) {
					spriteSheets[48].draw(backBuffer, 1, jj, y, 0, 0, 0);
				}
				spriteSheets[48].draw(backBuffer, 5, jj, y, 0, 0, 0);
				if (jj == rightA - 18) {
					// The right edge reuses frame 1 with flag 1, mirroring the left edge.
					spriteSheets[48].draw(backBuffer, 1, rightA, y, 1, 0, 0);
				}
			}
			spriteSheets[48].draw(backBuffer, 4, jj, bottomB, 0, 0, 0);
		}

		spriteSheets[48].draw(backBuffer, 0, left, top, 0, 0, 0);

		spriteSheets[48].draw(backBuffer, 0, left + width, top, 1, 0, 0);

		spriteSheets[48].draw(backBuffer, 2, left, top + height, 0, 0, 0);
		
		spriteSheets[48].draw(backBuffer, 2, left + width, top + height, 1, 0, 0);
	}

	private static void initSlots() {
		eventQueue = new int[4];
		int jj;
		// Difficulties 0 and 1 both give two events; any other value gives three.
		if (difficulty2 == 0) {
			eventCount = 2;
		} else if (difficulty2 == 1) {
			eventCount = 2;
		} else {
			eventCount = 3;
		}
		for (jj = 0; jj < eventCount; jj++) {
			// Each event slot maps a random value to an event code; a value outside 0 to 8 leaves
			// the slot at 0.
			switch (randomRange(0, 9)) {
			case 0:
				eventQueue[jj] = 7;
				break;
			case 1:
				eventQueue[jj] = 1;
				break;
			case 2:
				eventQueue[jj] = 8;
				break;
			case 3:
				eventQueue[jj] = 3;
				break;
			case 4:
				eventQueue[jj] = 5;
				break;
			case 5:
				eventQueue[jj] = 4;
				break;
			case 6:
				eventQueue[jj] = 9;
				break;
			case 7:
				eventQueue[jj] = 2;
				break;
			case 8:
				eventQueue[jj] = 10;
				break;
			}
		}
		// Splits a 4500 budget across the events: 2250 each for two, 1500 each for three.
		eventInterval = 4500 / eventCount;
	}

	private static void loadTrack() {
		openPack("/10");
		short[] data;
		// The table is chosen by difficulty2; any other value returns without building the track.
		switch (difficulty2) {
		case 0:
			data = loadShortTable(6);
			break;
		case 1:
			data = loadShortTable(7);
			break;
		case 2:
			data = loadShortTable(8);
			break;
		default:
			return;
		}

		// each entry packs the object type in the high byte and its track position in the low 24 bits
		hudValues = new int[data.length >> 1];
		cueList = new int[data.length >> 1];
		for (int i = 0; i < hudValues.length; i++) {
			// The even entry's low byte becomes the type and the odd entry becomes the position;
			// for example {6, 1200} packs to (6 << 24) | 1200.
			hudValues[i] = ((data[(i << 1)] & 0xff) << 24)
					| (data[((i << 1) + 1)] & 0xffffff);
		}
		// cueList keeps an unmodified copy, because checkObjectHit rewrites hudValues entries.
		System.arraycopy(hudValues, 0, cueList, 0, hudValues.length);
		// The last object's position is used as the track length for the progress bar.
		hudY = hudValues[(hudValues.length - 1)] & 0xffffff;
		hudCount = hudValues.length;
		closePack();
	}
	
	private static void drawHud() {
		spriteSheets[50].draw(backBuffer, 6, 121, 279, 0, 0, 0);

		// Maps a position onto a 195-pixel bar starting at x 9, clamped at the end. With hudY
		// 10000 and position 5000, x = 9 + 97 = 106. The rival's marker uses musicTempo as its
		// position.
		int x2 = 9 + 195 * Math.min(musicTempo, hudY) / hudY;
		spriteSheets[50].draw(backBuffer, 7, x2, 285, 0, 0, 0);
		rivalCar.sheet.variant = rivalCar.mode;
		rivalCar.sheet.drawFrame(backBuffer, 1, x2, 291, 0);
		
		int carX = 9 + 195 * Math.min(cameraX2, hudY) / hudY;
		spriteSheets[50].draw(backBuffer, 7, carX, 285, 0, 0, 0);
		leftCar.sheet.variant = leftCar.mode;
		leftCar.sheet.drawFrame(backBuffer, 1, carX, 291, 0);

		spriteSheets[46].draw(backBuffer, 2, 120, 160, 0, 0, 0);

		// The header is drawn only while one of the low seven dirty bits is set, then the bits are
		// cleared.
		if ((dirtyFlags & 0x7F) != 0) {
			drawHeaderBar(15771744, 15400795, 0);
			font.variant = 1;
			font.drawString(backBuffer, Integer.toString(blinkTimer2).getBytes(),
					75, 3, 20);
			font.drawString(backBuffer, Integer.toString(raceTime / 1000)
					.getBytes(), 204, 3, 20);
			dirtyFlags = 0;
		}
	}

	private static void scrollRoad(int dx) {
		// bgOffset wraps at 68, the banner width drawRoad tiles by.
		bgOffset = (bgOffset + dx) % 68;
		bgRemainder -= dx;
		// Every time the road shifts one 165-pixel segment, bgFrame moves on one of four frames.
		// Example: dx 10 from 0 reaches -170 after 17 calls, becoming -5 with the next frame. Only
		// one wrap happens per call.
		if (bgRemainder + 165 < 0) {
			bgFrame = ((bgFrame + 1) % 4);
			bgRemainder += 165;
		}
	}

	private static void advanceTrack(int dx) {
		// bgScroll wraps at 100, the tile spacing in drawBackdrop.
		bgScroll = ((bgScroll + dx) % 100);
		cameraX2 = (cameraX2 + dx);
		// Type 9 stops the index and sets raceState 14; the raceState check keeps it from firing
		// again. Other types move on one object per call.
		if (((hudValues[currentObject] & 0xffffff) <= cameraX2) && (raceState != 14)) {
			if (((hudValues[currentObject] & 0xFF000000) >> 24) == 9) {
				hitTimer = 0;
				raceState = 14;
			} else {
				if (((hudValues[currentObject] & 0xFF000000) >> 24) != 0) {
					overlayActive = false;
				}
				currentObject += 1;
			}
		}
		// Moves on once the object's screen x, 90 + position - cameraX2, falls below -66.
		if ((hudValues[enemyHits] & 0xffffff) + 66 < cameraX2 - 90) {
			enemyHits += 1;
		}
	}

	/**
	 * Tests only the current object, inside a window from cameraX2 to 4 units ahead, or 6 while
	 * boostTimer runs. The index is left alone; advanceTrack moves it once the object is passed.
	 * The last entry is never tested.
	 */
	private static void checkObjectHit() {
		int right = 0;
		if (currentObject < hudValues.length - 1) {
			if (boostTimer > 0) {
				right = cameraX2 + 6;
			} else {
				right = cameraX2 + 4;
			}
			if (((hudValues[currentObject] & 0xffffff) >= cameraX2)
					&& ((hudValues[currentObject] & 0xffffff) <= right)) {
				switch ((hudValues[currentObject] & 0xFF000000) >> 24) {
				case 1:
					leftCar.changeAnim(121);
					hitTimer = 0;
					raceState = 13;
					jumping = true;
					break;
				case 4:
					// mark the object as used (type 5) while keeping its position
					hudValues[currentObject] = (5 << 24)
							| (hudValues[currentObject] & 0xffffff & 16777215);
					leftCar.changeAnim(121);
					hitTimer = 0;
					raceState = 12;
					break;
				case 6:
					eventIndex2 = 0;
					hitTimer = 0;
					currentSlot = currentObject;
					// Picks the events first so that eventInterval is ready for hudAlpha.
					initSlots();
					leftCar.changeAnim(7);
					raceState = 8;
					hudAlpha = eventInterval;
				}
			}

		}
	}

	private static void drawRoad() {
		int xx = 0 - bgOffset;
		if (needsRedraw) {
			// Swaps backBuffer for bufferGraphics so the frame lands in the banner image, then
			// restores it so later drawing goes to the screen.
			Graphics backBuf = backBuffer;
			backBuffer = bufferGraphics;
			spriteSheets[50].draw(backBuffer, 1, 0, 160, 0, 0, 0);
			backBuffer = backBuf;
			needsRedraw = false;
		}

		// Five 68-pixel copies starting at -bgOffset span 340 pixels, which covers the 240-pixel
		// width at any offset.
		for (int i = 0; i < 5; i++) {
			backBuffer.drawImage(bannerImage, xx, 25, 20);
			xx += 68;
		}

		int y = bgRemainder;
		int frame = bgFrame;
		// Despite its name, y is the horizontal position here: segments are placed 165 pixels
		// apart along x at height 76, cycling from bgFrame.
		while (y < 240) {
			spriteSheets[50].draw(backBuffer, 15 + frame, y, 76, 0, 0, 0);
			frame = (frame + 1) % 4;
			y += 165;
		}
	}

	/**
	 * jj is the vertical position. Four 100-pixel tiles are drawn from -bgScroll.
	 */
	private static void drawBackdrop(int jj) {
		int xx = 0 - bgScroll;
		for (int i = 0; i < 4; i++) {
			spriteSheets[50].draw(backBuffer, 8, xx, jj, 0, 0, 0);
			xx += 100;
		}

		// Only a type-0 object at enemyHits gets frame 9, placed at its screen x.
		if (((hudValues[enemyHits] & 0xFF000000) >> 24) == 0) {
			xx = 90 + ((hudValues[enemyHits] & 0xffffff) - cameraX2);
			spriteSheets[50].draw(backBuffer, 9, xx, jj, 0, 0, 0);
		}
	}

	private static void drawMarkers(int type, int jj) {
		switch (type) {
		case 1:
			// Draws 14-pixel-apart markers leading up to the object. For jj 200, type 1 gives 165,
			// 179 and 193, and type 4 gives 156, 170 and 184.
			for (int i = jj - 40 + 5; i < jj; i += 14) {
				spriteSheets[50].draw(backBuffer, 13, i, 251, 0, 0, 0);
			}
			break;
		case 4:
			for (int i = jj - 49 + 5; i < jj - 13; i += 14) {
				spriteSheets[50].draw(backBuffer, 13, i, 251, 0, 0, 0);
			}
			break;
		}
	}

	/**
	 * Walks objects from enemyHits until hudCount or until screen x passes 240. Types are mapped
	 * to sheet frames, for example 6 to frame 10.
	 */
	private static void drawObjects(int[] objects, int xx, int y, int type) {
		int i = enemyHits;
		int jj;
		while ((i < hudCount) && ((jj = xx + ((objects[i] & 0xffffff) - cameraX2)) <= 240)) {
			// Markers are drawn only for the lane at offset 90.
			if (xx == 90) {
				drawMarkers(((objects[i] & 0xFF000000) >> 24), jj);
			}
			int rawType = (objects[i] & 0xFF000000) >> 24;
			switch (rawType) {
			case 1:
				rawType = 3;
				break;
			case 4:
				rawType = 4;
				break;
			case 5:
				rawType = 5;
				break;
			case 6:
				rawType = 10;
				break;
			case 7:
				rawType = 11;
				break;
			case 8:
				rawType = 12;
				break;
			case 9:
				rawType = 19;
				break;
			default:
				// Unknown types must still bump i here, or the loop would never end.
				i++;
				continue;
			}

			spriteSheets[50].draw(backBuffer, rawType, jj, y, 0, 0, 0);
			i++;
		}
	}

}
