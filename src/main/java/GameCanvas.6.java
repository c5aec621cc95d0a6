/*
 * Draws the in-game HUD, reads typed arrays and the tile map from resource packs, and runs the
 * level-loading sequence one numbered step per call. All state is static and shared. runLoadStep
 * fills the fields that drawHud3 later reads: sprites[4], font, the HUD Actor objects, actors[0]
 * stats and the bar widths. The array readers assume a pack is already open, so callers wrap them
 * in openPack/closePack (see case 4). drawHud3 repaints only the regions selected by dirtyFlags,
 * then clears those flags.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas whose static fields hold the level, HUD, camera and load state used by the methods below.
 */
public final class GameCanvas extends Canvas implements Runnable {
	static final void drawHud3() {
		// Restores the full 208x208 clip, because the bar-B flash below narrows it to the top 15
		// rows.
		screenGraphics.setClip(0, 0, 208, 208);
		if (redrawAll) {
			dirtyFlags = Integer.MAX_VALUE;
		}
		// buttonLeft.paletteIndex mirrors mode2 only while the HUD is drawn; both exits reset it to 0.
		buttonLeft.paletteIndex = mode2;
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
			if (mode2 != 1) {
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
			if (mode2 != 1) {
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
		if (mode2 == 1) {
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
				loadLevel(mode2);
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
				gameOver3 = false;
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
				if (!(mode2 == 1 && k == 2)) {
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
				} else if (!(k == 2 && mode2 == 1)) {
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
				if (mode2 == 3) {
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
					(actors[2] = new Unit(2, 6)).setUp(0, 104, 97);
				}
				if (controlBits[2] != 0) {
					byte tileX = controlBits[20];
					byte tileY = controlBits[21];
					int x;
					int y;
					if (mode2 == 0) {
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
					(actors[0] = new Unit(0, 8)).setUp(0, x, y);
					// storyProgress 125 or more adds a second player at the same spot; above 125 it
					// is moved 4096 in 8.8 fixed point, one 16-pixel tile, to the right.
					if (storyProgress >= 125) {
						(actors[1] = new Unit(1, 8)).setUp(0, x, y);
						if (storyProgress > 125) {
							actors[1].posX += 4096;
						}
					}
				}

				if (actors[0] != null) {
					actors[0].update();
				}

				if (actors[1] != null) {
					actors[1].update();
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
				if (mode2 == 0) {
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
				if (mode2 == 0) {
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
					(leftSprite2 = new Unit(3, 3)).setUp(0, wpx, wpy);
				}
				if (controlBits[5] != 0) {
					(actors[4] = new Unit(4, 1)).setUp(0, epx, epy);
				}
				currentActor = null;
				break;
			case 12:
				deathTimer = -1;
				fadeDelay = -1;
				layoutDirty = false;
				if (mode2 == 3) {
					// Mode 3 starts at scene 22; every other mode starts at scene 0.
					setScene(22);
				} else {
					setScene(0);
				}
				break;
			case 14:
				depthSort = controlBits[15] != 0;
				setCameraAnchor(actors[4], 0, 0);
				camX = aimX = prevCameraX = bestScore = 0;
				if (upSprite != null) {
					// Subtracting 104 and 96 in 8.8 fixed point places the hero at the middle of
					// the 208x192 view.
					camX = upSprite.posX + anchorX - 26624;
					aimX = upSprite.posY + anchorY - 24576;
				}
				// Shift binds looser than minus, so a 30-tile map gives (480-208)<<8 = 69632; maps
				// narrower than the view go negative and are clamped to 0.
				hitBoxH = mapWidth * 16 - 208 << 8;
				maxCamY = mapHeight * 16 - 192 << 8;
				if (hitBoxH < 0) {
					hitBoxH = 0;
				}
				if (maxCamY < 0) {
					maxCamY = 0;
				}
				aimY = 0;
				hitBoxW = 0;
				if (mode2 == 0) {
					// Mode 0 trims a margin from every edge of the scrollable range before
					// clamping.
					aimY = 1792;
					hitBoxW = 2048;
					hitBoxH -= 1792;
					maxCamY -= 1536;
				}
				if (camX < aimY) {
					camX = aimY;
				} else if (camX > hitBoxH) {
					camX = hitBoxH;
				}
				if (aimX < hitBoxW) {
					aimX = hitBoxW;
				} else if (aimX > maxCamY) {
					aimX = maxCamY;
				}
				// The view is as wide as the map when the map is narrower than 208 pixels; height
				// is 192 except in mode 1.
				viewWidth = 208 < mapWidth * 16 ? 208 : mapWidth * 16;
				bonusScore = 160;
				if (mode2 != 1) {
					bonusScore += 32;
				}
				break;
			case 15:
				// Forces drawHud3 to repaint everything on its first call.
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
				adTimer = -1;
				ammo = -1;
				anim1 = -1;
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
				bonusPoints = 1;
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
}
