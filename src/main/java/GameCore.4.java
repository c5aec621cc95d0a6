/*
 * Runs one frame's map and interaction logic for a canvas game. It marks screen cells covered by
 * active map objects, draws those objects relative to the camera, steps actors[4] from the key
 * states, and decides which interaction is on offer. All state is kept in static fields shared by
 * the methods. chooseAction calls updateHero first and stops if that returns false. It then scans
 * a fixed priority chain of collisions, map targets and visible areas to set actionHint,
 * highlightedActor and currentTargetIndex, and runs the chosen action when keyStates2[5] goes
 * negative. World positions carry 8 fractional bits; shifting right by 8 and dividing by 22 gives
 * a map cell.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCore extends Canvas implements Runnable {
	static int gameState;
	static boolean running;
	static boolean soundEnabled;
	static boolean vibrationEnabled;
	static Actor focusActor;
	static int menuCharacterIndex;
	static int score;
	static int bestDistance = Integer.MAX_VALUE;
	static boolean hasFocus;
	static int frameCount;
	static SpriteNode cursorSprite;
	static GameResource resource;
	static int lives;
	static int keyCode;
	static short[][] tileData;
	static int[] offsetTable = {30720, 6656, 60928, 6656, 60928, 38144, 60928, 69888, 30720, 69888, 512, 69888, 512, 38144, 512,
			6656};
	static int lastKeyCode;
	/**
	 * Bit masks indexed by menuActor.typeId; bit n enables option n of that menu. chooseAction
	 * rewrites bits 0 to 2 of entries 6 and 7 from item counts and storyProgress before laying out
	 * a menu.
	 */
	static int[] unlockedOptions = new int[54];
	static Actor menuActor;
	static int menuSelection;
	static int menuItemCount;
	static boolean menuOpen;
	/**
	 * Menu layout of up to seven slots, four ints per slot: x offset, y offset, item id, and 1
	 * when the item is shown locked.
	 */
	static int[] counters = new int[28];
	static int lastMenuOption;
	/**
	 * Hint id for the current interaction, -1 for none; a change sets bit 0x4 of dirtyFlags at the
	 * end of chooseAction.
	 */
	static int actionHint;
	/**
	 * Index of the actor whose slot 2 carries a marker. chooseAction clears that slot to -1 on
	 * every pass before choosing again, so only one actor stays marked.
	 */
	static int highlightedActor;
	static boolean actionLocked;
	static byte[][] playerStats = new byte[2][3];
	static byte[][] playerFlags = new byte[2][5];
	static Actor[] actors = new Actor[54];
	static int elapsedTime;
	/**
	 * Reset to 0 whenever chooseAction consumes the action key.
	 */
	static int idleCounter = 30001;
	static boolean paused2;
	static int levelStartX;
	static int levelStartY;
	static byte[][] mapLayers = new byte[3][];
	static int mapWidth;
	static int mapHeight;
	/**
	 * Row-major 12 by 15 grid anchored at the camera's top-left cell; an entry sits at dx + dy *
	 * 12.
	 */
	static byte[] blockedCells;
	static int screenWidth;
	static int screenHeight;
	static int levelTime;
	static int currentLevel;
	static int mapOffsetX;
	static int mapOffsetY;
	static SpriteNode overlaySprite;
	static int dirtyFlags;
	static byte[] keyStates = new byte[5];
	static byte[] partStates = new byte[4];
	static byte[] switchStates = new byte[6];
	static int switchTimer;
	static int soundId;
	static int storyProgress;
	static SpriteNode heldSprite;
	static SpriteNode[] sprites;
	static int[] enemyActive;
	static int[] spriteX;
	static int[] spriteY;
	static int[] objectIds;
	static int cameraX;
	static int cameraY;
	static boolean transitionPending;
	static int gameMode;
	static int transitionType;
	static Actor dialogActor;
	static Actor activeActor;
	static int transitionStep;
	static byte shieldCount;
	static byte bombCount;
	static byte ropeCount;
	static byte keyCount;
	static Graphics backBuffer;
	static byte[] keyStates2;
	static long frameDelta;
	/**
	 * Counts down by frameDelta in updateHero. It becomes -1 on the frame it runs out and 0 on the
	 * next call, so the pauseTimer == 0 test in chooseAction skips target tracking for exactly
	 * that frame.
	 */
	static int pauseTimer;
	/**
	 * -1 when nothing is tracked. Only chooseAction writes it, and each change halves the velocity
	 * of actors[4].
	 */
	static int currentTargetIndex;
	static boolean resetRequested;
	static byte[] objectStates;
	static int[] sinTable;

	// Marks the visible 12x15 cells that are covered by active map objects.
	private static void markBlockedCells() {
		// Camera position in whole units, then the map cell at the view's top-left: cameraX 11264
		// gives viewX 44 and viewCol 2.
		final int viewX = GameCore.cameraX >> 8;
		final int viewY = GameCore.cameraY >> 8;
		final int viewCol = viewX / 22;
		final int viewRow = viewY / 22;
		int minCol = 0;
		int maxCol = 0;
		int minRow = 0;
		int maxRow = 0;
		// In level 22 only cells inside a square of plus or minus 9728 fixed-point units (38 whole
		// units) around actors[4] may be marked; other levels ignore these bounds.
		if (GameCore.currentLevel == 22) {
			final int left = GameCore.actors[4].posX - 9728;
			final int top = GameCore.actors[4].posY - 9728;
			final int right = GameCore.actors[4].posX + 9728;
			final int bottom = GameCore.actors[4].posY + 9728;
			minCol = (left >> 8) / 22;
			maxCol = (right >> 8) / 22;
			minRow = (top >> 8) / 22;
			maxRow = (bottom >> 8) / 22;
		}
		for (int i = 0; i < 40; ++i) {
			if (GameCore.enemyActive[i] != 0) {
				final SpriteNode spriteNode;
				// Only sprites that have an animation and an extra value below 7 block cells; the
				// assignment also caches sprites[i].
				if ((spriteNode = GameCore.sprites[i]).animId != -1 && spriteNode.extra < 7) {
					final int[] box = spriteNode.getBoxAtOrigin(false);
					final int x = GameCore.spriteX[i];
					final int y = GameCore.spriteY[i];
					// Addition binds tighter than >>, so each box edge is added before the shift.
					// An edge at x + box[0] = 9984 gives 39 whole units and then column 1.
					final int firstCol = (x + box[0] >> 8) / 22;
					final int firstRow = (y + box[1] >> 8) / 22;
					final int lastCol = (x + box[2] >> 8) / 22;
					final int lastRow = (y + box[3] >> 8) / 22;
					for (int col = firstCol; col <= lastCol; ++col) {
						for (int row = firstRow; row <= lastRow; ++row) {
							// Cells off the map are skipped, and so are cells whose layer-2 byte
							// is 0xFF.
							if (col >= 0 && col < GameCore.mapWidth && row >= 0 && row < GameCore.mapHeight) {
								final int cell = col + row * GameCore.mapWidth;
								if ((GameCore.mapLayers[2][cell] & 0xFF) != 0xFF) {
									final int dx = col - viewCol;
									final int dy = row - viewRow;
									// Only cells inside the 12 by 15 window are written. This
									// method only ever sets entries to 1 and never clears them.
									if (dx >= 0 && dx < 12 && dy >= 0 && dy < 15) {
										if (GameCore.currentLevel != 22) {
											GameCore.blockedCells[dx + dy * 12] = 1;
										} else if (col >= minCol && col <= maxCol && row >= minRow && row <= maxRow) {
											GameCore.blockedCells[dx + dy * 12] = 1;
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Turns each active sprite's world position into a screen position by subtracting the view
	 * origin and adding the screen origin, both shifted into fixed point. spriteX 12800 with viewX
	 * 40 and screenX 0 gives 12800 - 10240 = 2560. Sprites with flag 0x20 are positioned but
	 * neither drawn nor advanced.
	 */
	private static void placeSprites(final int screenX, final int screenY, final int viewX, final int viewY) {
		for (int i = 0; i < 40; ++i) {
			if (GameCore.enemyActive[i] != 0) {
				final SpriteNode spriteNode;
				(spriteNode = GameCore.sprites[i]).x = GameCore.spriteX[i] - (viewX << 8) + (screenX << 8);
				spriteNode.y = GameCore.spriteY[i] - (viewY << 8) + (screenY << 8);
				if ((spriteNode.flags & 0x20) == 0x0) {
					// Painting before advance means the frame drawn is the one current on entry.
					spriteNode.paint(GameCore.backBuffer);
					spriteNode.advance();
				}
			}
		}
	}

	/**
	 * Returns false only after it has entered state 1 and run opcode 28, which makes chooseAction
	 * stop. While pauseTimer is still running it returns true at once without moving anything.
	 */
	private static boolean updateHero(final boolean continuous) {
		if (GameCore.pauseTimer > 0) {
			GameCore.pauseTimer = (int) (GameCore.pauseTimer - GameCore.frameDelta);
			if (GameCore.pauseTimer > 0) {
				return true;
			}
			GameCore.pauseTimer = -1;
		} else {
			GameCore.pauseTimer = 0;
		}
		int direction;
		// findFirstItemIndex yields a direction, or -1 for none; the same value is passed as both
		// step arguments.
		if ((direction = findFirstItemIndex()) != -1) {
			final boolean stepped = GameCore.actors[4].tryStep(direction, direction, continuous);
			GameCore.actors[4].idleTimer = 0;
			// A step that fails while keyStates2[2] is held, heldSprite is set, storyProgress is
			// at least 38 and the level is 0 or 7 switches to state 1 instead of going on.
			if (GameCore.storyProgress >= 38 && GameCore.keyStates2[2] > 0 && (GameCore.currentLevel == 0 || GameCore.currentLevel == 7) && !stepped && GameCore.heldSprite != null) {
				setState(1);
				executeOpcode(28, 0);
				return false;
			}
		}
		// At storyProgress 16, touching actors[0] while standing on tile 0 unfreezes actors[0] and
		// sets its mode to 65.
		if (GameCore.storyProgress == 16 && checkCollision(GameCore.actors[0], 0) && getTileAt(GameCore.actors[4].posX, GameCore.actors[4].posY) == 0) {
			GameCore.actors[0].frozen = false;
			GameCore.actors[0].mode = 65;
		}
		// keyStates2[7] to [10] choose a second step pair and are checked in order, so only the
		// first one pressed applies; stepX -1 means no step.
		int stepX = -1;
		int stepY = 0;
		if (GameCore.keyStates2[7] > 0) {
			stepX = 2;
			stepY = 0;
		} else if (GameCore.keyStates2[8] > 0) {
			stepX = 3;
			stepY = 0;
		} else if (GameCore.keyStates2[9] > 0) {
			stepX = 2;
			stepY = 1;
		} else if (GameCore.keyStates2[10] > 0) {
			stepX = 3;
			stepY = 1;
		}
		if (stepX != -1) {
			GameCore.actors[4].tryStep(stepX, stepY, continuous);
		}
		// hasFocus is refreshed from isStuck on every pass that gets this far.
		GameCore.hasFocus = GameCore.actors[4].isStuck();
		return true;
	}

	/**
	 * Does nothing while actors[4] has no animation or focusActor is set. If updateHero returns
	 * false, the rest of the frame's choice is skipped too.
	 */
	private static void chooseAction() {
		if (GameCore.actors[4].parts[0].animId == -1 || GameCore.focusActor != null) {
			return;
		}
		if (!updateHero(false)) {
			return;
		}
		GameCore.resetRequested = false;
		// Set by area actions that show their own hint at once. It clears currentTargetIndex
		// instead of tracking the action, but the key press below still runs the action.
		int handled = 0;
		int action = -1;
		final int previousHint = GameCore.actionHint;
		GameCore.actionHint = -1;
		if (GameCore.highlightedActor != -1 && GameCore.actors[GameCore.highlightedActor] != null) {
			GameCore.actors[GameCore.highlightedActor].setSlot(2, -1);
		}
		// Checks run in a fixed priority order and the first matching collision wins, even when
		// its inner test then leaves action at -1. For example, touching an inactive actors[49]
		// blocks every later check.
		if (checkCollision(GameCore.actors[3], 0)) {
			GameCore.actionHint = 80;
			action = 2;
		} else if (GameCore.storyProgress >= 3 && checkCollision(GameCore.actors[6], 0) && GameCore.actors[6].parts[0].animId != 5 && GameCore.actors[6].parts[0].animId != 6) {
			GameCore.actors[6].setSlot(2, 3);
			GameCore.highlightedActor = 6;
			GameCore.actionHint = 44;
			action = 0;
		} else if (GameCore.storyProgress >= 8 && checkCollision(GameCore.actors[7], 0) && GameCore.actors[7].parts[0].animId != 5 && GameCore.actors[7].parts[0].animId != 6) {
			GameCore.actors[7].setSlot(2, 3);
			GameCore.highlightedActor = 7;
			GameCore.actionHint = 42;
			action = 1;
		} else if (GameCore.storyProgress >= 16 && (GameCore.storyProgress <= 52 || GameCore.storyProgress >= 56) && (GameCore.storyProgress <= 100 || GameCore.storyProgress >= 102) && checkCollision(GameCore.actors[0], 0)) {
			GameCore.actionHint = 10000;
			action = 7;
		} else if (GameCore.storyProgress >= 128 && checkCollision(GameCore.actors[1], 0)) {
			GameCore.actionHint = 10001;
			action = 39;
		} else if (checkCollision(GameCore.actors[31], 0) && GameCore.actors[31].parts[0].animId == 1) {
			GameCore.actionHint = 57;
			action = 28;
		} else if (checkCollision(GameCore.actors[14], 0) && GameCore.actors[14].parts[0].animId == 1) {
			GameCore.actionHint = 57;
			action = 25;
		} else if (checkCollision(GameCore.actors[43], 0)) {
			GameCore.actionHint = 83;
			action = 29;
		} else if (checkCollision(GameCore.actors[49], 0)) {
			if (GameCore.actors[49].active) {
				GameCore.actionHint = 100;
				action = 30;
			}
		} else if (checkCollision(GameCore.actors[47], 0)) {
			// This returns from the whole method, leaving actionHint at -1 and skipping the
			// dirty-flag check at the end.
			if (GameCore.actors[0].mode == 88 || GameCore.actors[0].mode == 87 || GameCore.actors[47].parts[0].animId != 0) {
				return;
			}
			GameCore.actors[47].setSlot(2, 3);
			GameCore.actionHint = 98;
			GameCore.highlightedActor = 47;
			action = 27;
		} else if (checkCollision(GameCore.actors[8], 0)) {
			// The actors[8] action is offered only when neither actors[0] nor actors[1] shows
			// animation 181 or 102 + partStates[1].
			int carrying = 0;
			for (int i = 0; i <= 1; ++i) {
				final Actor actor;
				final int anim;
				if ((actor = GameCore.actors[i]) != null && ((anim = actor.parts[0].animId) == 181 || anim == 102 + GameCore.partStates[1])) {
					carrying = 1;
					break;
				}
			}
			if (carrying == 0) {
				GameCore.actors[8].setSlot(2, 2);
				GameCore.highlightedActor = 8;
				GameCore.actionHint = 53;
				action = 12;
			}
		} else if (checkCollision(GameCore.actors[10], 0)) {
			GameCore.actors[10].setSlot(2, GameCore.actors[10].parts[0].animId + 2);
			GameCore.highlightedActor = 10;
			GameCore.actionHint = 58;
			action = 21;
		} else if (checkCollision(GameCore.actors[19], 0)) {
			GameCore.actors[19].setSlot(2, 1);
			GameCore.highlightedActor = 19;
			GameCore.actionHint = 53;
			action = 15;
		} else if (checkCollision(GameCore.actors[24], 0)) {
			if (GameCore.actors[24].parts[0].animId == 1) {
				GameCore.actionHint = 67;
				if (GameCore.switchTimer < 0 && !GameCore.actionLocked) {
					action = 17;
				}
			}
		} else if (checkCollision(GameCore.actors[33], 0)) {
			GameCore.actionHint = 68;
			action = 19;
		} else if (GameCore.storyProgress >= 89 && checkCollision(GameCore.actors[13], 0) && GameCore.storyProgress != 90 && (GameCore.actors[0].kind != 65 && GameCore.actors[0].kind != 69 && GameCore.actors[0].kind != 70 && GameCore.actors[0].kind != 71 || GameCore.actors[1] != null && GameCore.actors[1].kind != 65 && GameCore.actors[1].kind != 69 && GameCore.actors[1].kind != 70 && GameCore.actors[1].kind != 71)) {
			GameCore.actors[13].setSlot(2, 4);
			GameCore.highlightedActor = 13;
			if (GameCore.actors[13].parts[0].animId == 0) {
				GameCore.actionHint = 65;
				action = 16;
			} else if (GameCore.storyProgress > 88) {
				GameCore.actionHint = 66;
				action = 16;
			}
		}
		int target = -1;
		final int tile = getTileAt(GameCore.actors[4].posX, GameCore.actors[4].posY);
		// With no actor action, a map object found by findBestTarget comes before the visible-area
		// checks.
		if (action == -1) {
			if ((target = findBestTarget()) >= 0) {
				final int targetAnim = GameCore.sprites[target].animId;
				if (GameCore.enemyActive[target] == 9) {
					final byte state;
					// Type 9 objects only show a hint, and only in state 4: objectIds 1 gives 109
					// + 3 + 2 = 114. The target is then dropped, so the object is never acted on.
					if ((state = GameCore.objectStates[GameCore.objectIds[target]]) == 4) {
						GameCore.actionHint = 109 + GameCore.objectIds[target] * 3 + (state - 2);
					}
					target = -1;
				} else if (GameCore.enemyActive[target] == 7) {
					// Type 7 shows hint 65 at animation 0 when actors[43] has flag 0x1, 66 at
					// animation 1, and otherwise none.
					if (targetAnim == 0 && (GameCore.actors[43].flags & 0x1) != 0x0) {
						GameCore.actionHint = 65;
					} else if (targetAnim == 1) {
						GameCore.actionHint = 66;
					} else {
						GameCore.actionHint = -1;
					}
				} else if (GameCore.enemyActive[target] == 11) {
					if (targetAnim == 0) {
						GameCore.actionHint = 65;
					} else {
						GameCore.actionHint = 66;
					}
				} else if (GameCore.enemyActive[target] == 2 || GameCore.enemyActive[target] == 14) {
					GameCore.actionHint = 57;
				}
			} else if (isSpecialReady()) {
				GameCore.actors[9].setSlot(2, 1);
				GameCore.highlightedActor = 9;
				GameCore.actionHint = 54;
				action = 14;
			} else if (GameCore.gameMode == 0 && GameCore.actors[5].parts[3].animId != -1 && isAreaVisible(217)) {
				// The slot 2 frame comes from the part 3 animation of actors[5]: animation 5 gives
				// part 1 and frame 8.
				final int part = GameCore.actors[5].parts[3].animId - 4;
				GameCore.actors[5].setSlot(2, 7 + part);
				GameCore.highlightedActor = 5;
				GameCore.actionHint = 58;
				action = 38;
			} else if (GameCore.gameMode == 2 && isAreaVisible(207)) {
				// Areas in this chain hide any open box and show their hint straight away instead
				// of setting actionHint.
				handled = 1;
				GameCore.actionHint = -1;
				hideBox();
				showHint(41);
				action = 24;
			} else if (GameCore.gameMode == 0 && GameCore.storyProgress >= 35 && (GameCore.storyProgress < 51 || GameCore.storyProgress > 53) && isAreaVisible(208)) {
				if (GameCore.actors[5].parts[1].animId == 2) {
					handled = 1;
					GameCore.actionHint = 66;
					action = 32;
				}
			} else if (GameCore.gameMode == 0 && GameCore.storyProgress >= 35 && isAreaVisible(209)) {
				handled = 1;
				if (GameCore.actors[5].parts[1].animId == 0) {
					GameCore.actionHint = 65;
					action = 31;
				} else {
					GameCore.actionHint = -1;
					hideBox();
					showHint(40);
					action = 33;
				}
			} else if (GameCore.gameMode == 0 && GameCore.storyProgress >= 46 && isAreaVisible(202)) {
				handled = 1;
				action = 20;
				GameCore.actionHint = -1;
				hideBox();
				showHint(71);
			} else if (GameCore.gameMode == 0 && GameCore.storyProgress >= 63 && isAreaVisible(206)) {
				handled = 1;
				action = 22;
				GameCore.actionHint = -1;
				hideBox();
				showHint(69);
			} else if (GameCore.storyProgress >= 69 && isAreaVisible(218)) {
				GameCore.actors[22].setSlot(2, 2);
				GameCore.highlightedActor = 22;
				if (GameCore.actors[22].parts[0].animId == -1) {
					GameCore.actionHint = 55;
				} else {
					GameCore.actionHint = 56;
				}
				action = 10;
			}
		}
		// With no target, every type 22 sprite is hidden by setting its animation to -1.
		if (target == -1) {
			for (int i = 0; i < 40; ++i) {
				if (GameCore.enemyActive[i] == 22) {
					GameCore.sprites[i].changeAnim(-1);
				}
			}
		}
		if (handled == 0 && (target >= 0 || action >= 0)) {
			if (GameCore.pauseTimer == 0) {
				// Targets are stored as 40 + sprite index, actions as their own number.
				int current = GameCore.currentTargetIndex;
				// A new target or action halves the velocity of actors[4] once, so velX 300
				// becomes 150. Picking the same one again keeps the speed.
				if (target >= 0) {
					if (current >= 40) {
						current -= 40;
						if (target != current) {
							GameCore.currentTargetIndex = 40 + target;
							GameCore.actors[4].velX >>= 1;
							GameCore.actors[4].velY >>= 1;
						}
					} else {
						GameCore.currentTargetIndex = 40 + target;
						GameCore.actors[4].velX >>= 1;
						GameCore.actors[4].velY >>= 1;
					}
				} else if (current <= 40) {
					if (action != current) {
						GameCore.currentTargetIndex = action;
						GameCore.actors[4].velX >>= 1;
						GameCore.actors[4].velY >>= 1;
					}
				} else {
					GameCore.currentTargetIndex = action;
					GameCore.actors[4].velX >>= 1;
					GameCore.actors[4].velY >>= 1;
				}
			}
		} else {
			// Handled areas and frames with nothing on offer clear the tracked target.
			GameCore.currentTargetIndex = -1;
		}
		Actor actor;
		// A negative keyStates2[6] in mode 3 or 5, while touching actors[3] without flag 0x1,
		// calls initSpecialActor and then resetPlayer.
		if (GameCore.keyStates2[6] < 0 && (GameCore.actors[4].mode == 3 || GameCore.actors[4].mode == 5) && (actor = GameCore.actors[3]) != null && action == 2 && (actor.flags & 0x1) == 0x0) {
			initSpecialActor();
			resetPlayer();
		}
		// A negative keyStates2[5] in mode 3 or 5 runs the chosen action. Resetting it to 0 makes
		// one press act only once.
		if (GameCore.keyStates2[5] < 0 && (GameCore.actors[4].mode == 3 || GameCore.actors[4].mode == 5)) {
			GameCore.keyStates2[5] = 0;
			GameCore.idleCounter = 0;
			if (action == 28) {
				GameCore.actors[31].setSlot(0, 0);
				GameCore.actors[31].parts[0].extra = 9;
				spawnSprite(57, randomRange(1, 4), 6, GameCore.actors[4].posX, GameCore.actors[4].posY, 32);
				executeOpcode(50, 0);
			} else if (action == 25) {
				GameCore.actors[14].setSlot(0, 0);
				spawnSprite(57, randomRange(1, 4), 6, GameCore.actors[4].posX, GameCore.actors[4].posY, 32);
			} else if (action == 29) {
				final Actor device;
				// actors[43] toggles: at animation 0 it is placed on actors[4] and shown,
				// otherwise it is hidden with flag 0x1. Both paths set bit 0 of keyStates[1].
				if ((device = GameCore.actors[43]).parts[0].animId == 0) {
					device.posX = GameCore.actors[4].posX;
					device.posY = GameCore.actors[4].posY;
					device.flags &= ~1;
					device.parts[0].looping = false;
					device.setSlot(0, 1);
					device.setSlot(1, -1);
					loadLevel(43);
					GameCore.actors[4].parts[0].looping = false;
					GameCore.actors[4].setSlot(0, 17);
				} else {
					device.flags |= 0x1;
					device.setSlot(0, -1);
				}
				executeOpcode(57, 0);
				GameCore.keyStates[1] |= 0x1;
			} else if (action == 30) {
				final Actor companion;
				(companion = GameCore.actors[49]).posX = GameCore.actors[4].posX;
				companion.posY = GameCore.actors[4].posY;
				companion.flags &= ~1;
				companion.setSlot(0, 0);
				companion.active = false;
				loadLevel(49);
				executeOpcode(57, 0);
				GameCore.keyStates[1] |= 0x2;
			} else if (action == 27) {
				loadLevel(47);
			} else if (action == 10) {
				// actors[22] toggles between animation 1 and -1, and switchStates[1] follows as 0
				// and -1.
				if (GameCore.actors[22].parts[0].animId == -1) {
					GameCore.actors[22].setSlot(0, 1);
					GameCore.switchStates[1] = 0;
					executeOpcode(40, 0);
				} else {
					GameCore.actors[22].setSlot(0, -1);
					GameCore.switchStates[1] = -1;
				}
			} else if (action == 2) {
				executeOpcode(57, 0);
				initIntro();
			} else if (action == 24) {
				GameCore.transitionType = 0;
				GameCore.transitionPending = true;
			} else if (action == 31) {
				executeOpcode(22, 0);
				GameCore.actors[5].setSlot(1, 2);
				GameCore.actors[5].setSlot(4, 3);
				GameCore.switchStates[5] = 0;
			} else if (action == 32) {
				// If actors[0] or actors[1] has kind 57 the method returns here, showing text 222
				// only when that actor has flag 0x1. Opcode 23, the slot changes and the final
				// hint check then don't run.
				for (int i = 0; i <= 1; ++i) {
					final Actor character;
					if ((character = GameCore.actors[i]) != null && character.kind == 57) {
						if ((character.flags & 0x1) != 0x0) {
							initText(0, 222, -1, 1, -1, 1, null, -1);
						}
						return;
					}
				}
				executeOpcode(23, 0);
				GameCore.actors[5].setSlot(1, 0);
				GameCore.actors[5].setSlot(4, 1);
				GameCore.switchStates[5] = -1;
			} else if (action == 38) {
				GameCore.actors[5].setSlot(3, -1);
				spawnSprite(57, 1, 6, GameCore.actors[4].posX, GameCore.actors[4].posY, 32);
			} else if (action == 33) {
				GameCore.transitionType = 2;
				GameCore.transitionPending = true;
			} else if (action == 16) {
				if (GameCore.actors[13].parts[0].animId == 0) {
					executeOpcode(55, 0);
					GameCore.actors[13].setSlot(0, 1);
					GameCore.actors[13].setSlot(1, 3);
					GameCore.switchStates[0] = 0;
				} else {
					GameCore.actors[13].setSlot(0, 0);
					GameCore.actors[13].setSlot(1, 2);
					GameCore.switchStates[0] = -1;
				}
			} else if (action == 17) {
				playSound(-1, GameCore.soundId, 1, null, -1);
			} else if (action == 19) {
				if (GameCore.actors[33] != null) {
					GameCore.actors[33].setSlot(0, 2);
				}
				executeOpcode(32, 0);
			} else if (action == 14) {
				spawnSprite(57, 1, 6, GameCore.actors[4].posX, GameCore.actors[4].posY, 32);
				GameCore.actors[9].setSlot(0, -1);
				GameCore.actors[9].setSlot(1, -1);
				GameCore.switchStates[2] = -1;
			} else if (action == 21) {
				GameCore.actors[10].setSlot(0, -1);
				spawnSprite(57, 1, 6, GameCore.actors[4].posX, GameCore.actors[4].posY, 32);
				executeOpcode(37, 0);
			} else if (action == 12) {
				if (GameCore.actors[0].kind != 42) {
					loadLevel(8);
				}
			} else if (action == 15) {
				if (!spritesOverlap(GameCore.actors[0].parts[0], GameCore.actors[19].parts[0], false)) {
					loadLevel(19);
				}
			} else if (action == 22) {
				// With actors[1] present the level is reset through resetLevel; otherwise
				// transition 3 is queued from step 0.
				if (GameCore.actors[1] != null) {
					GameCore.resetRequested = true;
					resetLevel(253);
				} else {
					GameCore.transitionStep = 0;
					GameCore.transitionType = 3;
					GameCore.transitionPending = true;
				}
			} else if (action == 20) {
				GameCore.paused2 = true;
				GameCore.actors[4].setSlot(0, -1);
				resetState();
				setState(-1);
			} else if (action >= 0) {
				// Opens the radial option menu of the chosen character.
				int withExtra;
				int firstItem;
				// Action 1 builds the menu of actors[7] and action 0 that of actors[6]; any other
				// action (7 or 39) builds the menu of actors[0] or actors[1].
				if (action == 1) {
					if (GameCore.storyProgress == 8) {
						GameCore.ropeCount = 5;
					}
					// withExtra adds a slot holding item 43 just before the last slot.
					withExtra = GameCore.storyProgress >= 6 ? 1 : 0;
					GameCore.menuActor = GameCore.actors[7];
					GameCore.menuItemCount = 3;
					firstItem = 45;
					if (GameCore.storyProgress >= 10) {
						// Bits 0 to 2 of unlockedOptions[7] track storyProgress 10, ropeCount and
						// keyCount.
						GameCore.unlockedOptions[7] |= 0x1;
					} else {
						GameCore.unlockedOptions[7] &= ~1;
					}
					if (GameCore.ropeCount > 0) {
						GameCore.unlockedOptions[7] |= 0x2;
					} else {
						GameCore.unlockedOptions[7] &= ~2;
					}
					if (GameCore.keyCount > 0) {
						GameCore.unlockedOptions[7] |= 0x4;
					} else {
						GameCore.unlockedOptions[7] &= ~4;
					}
				} else if (action == 0) {
					withExtra = GameCore.storyProgress >= 5 ? 1 : 0;
					GameCore.menuActor = GameCore.actors[6];
					GameCore.menuItemCount = 3;
					firstItem = 36;
					if (GameCore.storyProgress >= 6) {
						GameCore.unlockedOptions[7] |= 0x2;
					}
					if (GameCore.shieldCount > 0) {
						GameCore.unlockedOptions[6] |= 0x2;
					} else {
						GameCore.unlockedOptions[6] &= ~2;
					}
					if (GameCore.bombCount > 0) {
						GameCore.unlockedOptions[6] |= 0x4;
					} else {
						GameCore.unlockedOptions[6] &= ~4;
					}
				} else {
					executeOpcode(11, 0);
					if (action == 39) {
						GameCore.menuCharacterIndex = 1;
						GameCore.menuActor = GameCore.actors[1];
					} else {
						GameCore.menuCharacterIndex = 0;
						GameCore.menuActor = GameCore.actors[0];
					}
					GameCore.menuItemCount = 2;
					firstItem = 34;
					withExtra = 0;
				}
				if (withExtra != 0) {
					++GameCore.menuItemCount;
				}
				GameCore.menuOpen = true;
				GameCore.menuSelection = 0;
				// One more slot always holds item 44 at the end. Slots are spread over a 256-step
				// circle starting at 64: withExtra with 3 items gives 5 slots, step 51 and angles
				// 64, 13, -38, with the angle masked by 0xFF.
				++GameCore.menuItemCount;
				final int step = 256 / GameCore.menuItemCount;
				int angle = 64;
				int offset = 0;
				int slot = 0;
				// Menus 0 and 1 give a locked option disabled flag 1 and an item id shifted by 3.
				// A locked option at index 3 or above ends the loop there.
				for (int option = 0; option < 7; ++option) {
					if (slot == GameCore.menuItemCount - 1) {
						GameCore.counters[offset + 2] = 44;
						GameCore.counters[offset + 3] = 0;
					} else if (slot == GameCore.menuItemCount - 2 && withExtra != 0) {
						GameCore.counters[offset + 2] = 43;
						GameCore.counters[offset + 3] = 0;
					} else {
						int shift = 0;
						if ((GameCore.unlockedOptions[GameCore.menuActor.typeId] & 1 << option) == 0x0) {
							if (action == 1) {
								if (option >= 3) {
									break;
								}
								shift = 3;
							} else {
								if (action != 0) {
									// In other menus a locked option is skipped before slot,
									// offset and angle advance, so the next option takes its
									// place.
									continue;
								}
								if (option >= 3) {
									break;
								}
								shift = 3;
							}
							GameCore.counters[offset + 3] = 1;
						} else {
							GameCore.counters[offset + 3] = 0;
						}
						GameCore.counters[offset + 2] = firstItem + option + shift;
					}
					selectOption:
					{
						// If the last used option is laid out, the selection jumps to its slot.
						// Otherwise it scans forward from menuSelection for a slot not flagged 1,
						// falling back to 0.
						if (GameCore.lastMenuOption != option) {
							do {
								if (GameCore.counters[(GameCore.menuSelection << 2) + 3] != 1) {
									break selectOption;
								}
							} while (++GameCore.menuSelection < GameCore.menuItemCount);
							GameCore.menuSelection = 0;
						} else {
							GameCore.menuSelection = slot;
						}
					}
					// x is 41 times the sine of angle, and y is minus 41 times the sine of 64 -
					// angle, which is a quarter turn in the 256-entry table. Angle 64 reads
					// sinTable[64] for x and sinTable[0] for y.
					GameCore.counters[offset + 0] = 41 * GameCore.sinTable[angle & 0xFF];
					GameCore.counters[offset + 1] = -(41 * GameCore.sinTable[64 - angle & 0xFF]);
					angle -= step;
					offset += 4;
					++slot;
				}
				GameCore.actors[4].moveMode = 3;
				GameCore.activeActor = GameCore.menuActor;
				executeOpcode(12, action);
				setState(19);
			} else if (target != -1) {
				// Type 11 flips animation 0 and 1 directly. While actors[49] is active, it is
				// moved onto the object or hidden along with the flip.
				if (GameCore.enemyActive[target] == 11) {
					final Actor companion = GameCore.actors[49];
					if (GameCore.sprites[target].animId == 0) {
						GameCore.sprites[target].animId = 1;
						if (GameCore.actors[49].active) {
							companion.posX = GameCore.spriteX[target];
							companion.posY = GameCore.spriteY[target];
							companion.flags &= ~1;
							companion.setSlot(0, 0);
						}
					} else {
						GameCore.sprites[target].animId = 0;
						if (GameCore.actors[49].active) {
							companion.flags |= 0x1;
							companion.setSlot(0, -1);
						}
					}
				} else if (GameCore.enemyActive[target] == 7) {
					final Actor device = GameCore.actors[43];
					// Type 7 treats the next sprite as its pair. Switching on needs actors[43] to
					// have flag 0x1; switching off hides actors[43] again only if it is shown at
					// animation 0.
					if (GameCore.sprites[target].animId == 0 && (device.flags & 0x1) != 0x0) {
						GameCore.sprites[target].changeAnim(1);
						GameCore.sprites[target + 1].changeAnim(2);
						GameCore.sprites[target + 1].advance();
						GameCore.sprites[target].extra = 8;
						device.posX = GameCore.spriteX[target];
						device.posY = GameCore.spriteY[target];
						device.flags &= ~1;
						device.setSlot(0, 0);
					} else {
						clearSlots(target);
						if ((device.flags & 0x1) == 0x0 && device.parts[0].animId == 0) {
							device.flags |= 0x1;
							device.setSlot(0, -1);
						}
					}
				} else if (GameCore.enemyActive[target] == 2 || GameCore.enemyActive[target] == 14) {
					// Types 2 and 14 are used up: their area is cleared through markArea with 0, a
					// sprite is spawned, and the object is deactivated and unlinked.
					markArea(GameCore.sprites[target], GameCore.spriteX[target], GameCore.spriteY[target], 0);
					spawnSprite(57, 4, 6, GameCore.spriteX[target], GameCore.spriteY[target], 32);
					GameCore.enemyActive[target] = 0;
					removeFromList(GameCore.sprites[target]);
				}
			} else if (GameCore.dialogActor == null && tile == 0 && GameCore.storyProgress >= 20) {
				GameCore.actors[4].moveMode = 2;
				showBox(5, -1, -1);
				setActorState(GameCore.actors[0], 65);
				if (GameCore.actors[1] != null) {
					setActorState(GameCore.actors[1], 65);
				}
			}
		} else if (action == -1 && target == -1) {
			GameCore.actors[4].moveMode = 1;
		} else {
			GameCore.actors[4].moveMode = 3;
		}
		// Bit 0x4 of dirtyFlags records that actionHint changed during this pass.
		if (GameCore.actionHint != previousHint) {
			GameCore.dirtyFlags |= 0x4;
		}
	}
}
