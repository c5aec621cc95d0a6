/*
 * Holds a game canvas's shared state in static fields and supplies the helpers that act on it. A
 * camera follows the active actor, with shake and bounds. Rain, lightning and particle effects are
 * drawn with a 256-step sine table. Multi-tap text entry fills a byte buffer. A pack reader
 * streams numbered entries through one forward-only InputStream: openPack reads the header,
 * seekEntry positions the stream, the loaders read, and closePack resets. Other helpers cover
 * little-endian encoding, fixed-point angles and a two-channel sound scheduler that only records a
 * pending action code per channel.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * Nearly everything is static, so every method here reads and writes one shared set of fields
 * rather than per-instance state.
 */
public final class GameCore extends Canvas implements Runnable {
	static int frameCounter;
	static byte[] byteBuffer;
	static byte[] bodyData;
	static int rowHeight;
	static Actor selectedActor;
	static int level;
	static boolean currentHurt;
	static boolean eventFired;
	static byte[][] randomTable = new byte[2][5];
	/**
	 * Fixed pool of actors; updateCamera2 moves slot 4 onto selectedActor each call.
	 */
	static Actor[] actors = new Actor[54];
	static int screenId;
	static boolean gameOver;
	static boolean running = true;
	static int bonusPoints;
	static int stage;
	static int enemyCount;
	static int fadeTarget;
	static int fadeStep;
	static int fadeLevel;
	static SpriteSheet[] spriteSheets;
	static byte[][] mapLayers = new byte[3][];
	static SpriteSheet font;
	static SpriteNode boardSprite;
	static SpriteNode doorPiece;
	static Actor focusActor;
	static byte[] inputData = new byte[5];
	static byte[] doorStates = new byte[4];
	static byte[] bufferBytes = new byte[6];
	static byte[] currentText;
	static int keyCode;
	static byte[] byteTable;
	static Actor bossActor;
	static int bonusTier;
	static SpriteNode bombSprite;
	static int cameraLock;
	static int scrollX;
	static int scrollY;
	/**
	 * Reused by the rocket effect: menuXs and menuYs hold particle positions in 8.8 fixed point,
	 * heights and menuWidths their per-frame x and y velocities; initRockets needs all four
	 * allocated with at least 20 entries.
	 */
	static int[] menuXs;
	static int[] menuYs;
	static int[] menuWidths;
	static int[] heights;
	static int bonusEnabled;
	static int bannerY;
	static int blinkTimer2;
	static int eventIndex;
	/**
	 * rawOffset and bannerState keep the camera position from the previous updateCamera2 call, so
	 * it can measure how far the camera moved.
	 */
	static int rawOffset;
	static int bannerState;
	/**
	 * bgState and bonusTimer2 are reused as the camera's current x and y; bgSpeedX/bgSpeedY are
	 * its lower clamp bounds and fillCount/gridIndex its upper ones.
	 */
	static int bgState;
	static int bonusTimer2;
	static int bgSpeedX;
	static int bgSpeedY;
	static int fillCount;
	static int gridIndex;
	static int gameMode;
	static Actor activeActor;
	static int cameraFlags;
	/**
	 * cameraZoom counts down shake frames; while it runs, bits 1 and 2 of cameraFlags flip the
	 * sign of cameraOffsetX and cameraOffsetY every frame.
	 */
	static int cameraZoom;
	static int cameraOffsetX;
	static int cameraOffsetY;
	/**
	 * Rain state: stageCount is the streak angle, stageTimer its step of +1 or -1, stageLimit the
	 * angle it heads for and stageFlags the frames left before a new target is picked.
	 */
	static int stageCount;
	static int stageTimer;
	static int stageLimit;
	static int stageFlags;
	static int[] dropX;
	static int[] dropY;
	static int[] dropSpeed;
	/**
	 * Frames left until the next lightning flash.
	 */
	static int cameraTargetX2;
	static int bonusResult;
	static byte[] phaseTable;
	static Graphics backBuffer;
	static byte[] keyStates2;
	static long clockNow;
	static boolean[] optionFlags;
	/**
	 * -1 means no random fallback phase has been picked yet.
	 */
	static int pendingEventCount;
	/**
	 * Multi-tap state: keyTime is when the last key was pressed, lastKey its group or -1,
	 * pollLimit the next character slot within that group and packPos the cursor in the text.
	 */
	static long keyTime;
	static int lastKey;
	static int pollLimit;
	static int packPos;
	/**
	 * One row of four characters per key group; -1 marks an empty slot.
	 */
	static byte[][] keyMap;
	static boolean keypadTyping;
	private static byte[] packedData;
	static InputStream dataStream;
	private static String fileName;
	private static int entryCount;
	private static int[] entryOffsets;
	private static int dataStart;
	private static int[] entrySizes;
	/**
	 * Bytes consumed from dataStream so far; closePack sets it to -1.
	 */
	private static int loaderLimit;
	/**
	 * The first byte of the entry last positioned by seekEntry, which is not part of the entry's
	 * data.
	 */
	static int lastByte;
	static final String[] mimeTypes;
	static Random random;
	static int[] sinTable;
	static int[] cosTable;
	static int[] rowIndices;
	private static byte[][] sections;
	static int dataCount;
	static int cacheLimit;
	static int cacheSize;
	private static byte[][] soundData;
	private static int[] cachedIds;
	private static Hashtable textCache;
	private static Player[] players;
	private static int[] pendingActions;
	private static int[] playerSection;
	private static int[] playerPriority;
	private static int[] playerMode;
	private static int[] playerVolume;
	private static int[] loopCounts;

	/**
	 * Runs the camera only on screens 38, 39 and 44; on other screens it just keeps actor 4 on the
	 * selected actor.
	 */
	private static void updateCamera2() {
		if (selectedActor != null) {
			actors[4].x = selectedActor.x;
			actors[4].y = selectedActor.y;
		}

		if (screenId == 38 || screenId == 44 || screenId == 39) {
			int targetY;
			int targetX = targetY = 0;
			if (activeActor != null) {
				targetX = activeActor.x;
				targetY = activeActor.y;
			}

			if (cameraZoom >= 0) {
				// Example: cameraZoom 2, offset 512, flag bit 1 set gives offsets -512, then 512,
				// then 0 once the counter drops below zero.
				if (--cameraZoom < 0) {
					cameraOffsetX = 0;
					cameraOffsetY = 0;
				} else {
					if ((cameraFlags & 1) != 0) {
						cameraOffsetX = -cameraOffsetX;
					}

					if ((cameraFlags & 2) != 0) {
						cameraOffsetY = -cameraOffsetY;
					}
				}
			}

			// positions are 8.8 fixed point
			bgState = targetX - 30976;
			bonusTimer2 = targetY - 32000;

			// The first pass clamps the target and then adds the x shake; the second pass clamps
			// again, so shaking never pushes the camera past its bounds.
			for (int pass = 0; pass < 2; ++pass) {
				if (bgState < bgSpeedX) {
					bgState = bgSpeedX;
				} else if (bgState > fillCount) {
					bgState = fillCount;
				}

				if (bonusTimer2 < bgSpeedY) {
					bonusTimer2 = bgSpeedY;
				} else if (bonusTimer2 > gridIndex) {
					bonusTimer2 = gridIndex;
				}

				if (pass == 0 && cameraOffsetX != 0) {
					bgState += cameraOffsetX;
				}
			}

			// Clears eventFired once the camera moved less than 64 units ('@' as a char) on both
			// axes since the previous call.
			if (Math.abs(bgState - rawOffset) < '@' && Math.abs(bonusTimer2 - bannerState) < '@') {
				eventFired = false;
			}

			rawOffset = bgState;
			bannerState = bonusTimer2;
		}

	}

	/**
	 * Rows are scanned in order and the first match wins; bounds are read as unsigned 0..255 with
	 * the end exclusive, so with a row (10, 20, 3) keyCode 15 gives 3 while 20 falls through to
	 * the next row.
	 */
	private static int findPhaseIndex() {
		// table rows are (from, to, phase)
		for (int i = 0; i < phaseTable.length; i += 3) {
			if (keyCode >= (phaseTable[i + 0] & 255) && keyCode < (phaseTable[i + 1] & 255)) {
				return phaseTable[i + 2];
			}
		}

		return -1;
	}

	/**
	 * When no row matches, one random phase in 0..2 is picked and then reused until
	 * pendingEventCount is set back to -1.
	 */
	private static int getPhase() {
		int phase;
		if ((phase = findPhaseIndex()) >= 0) {
			return phase;
		} else {
			if (pendingEventCount == -1) {
				pendingEventCount = randomRange(0, 3);
			}

			return pendingEventCount;
		}
	}

	/**
	 * Drops start with x in [0,240), y in [24,275) and speed in [5,15); the first flash comes
	 * after 100 frames and the streak angle starts at 192.
	 */
	private static void initStars() {
		dropX = new int[20];
		dropY = new int[20];
		dropSpeed = new int[20];

		for (int i = 0; i < 20; ++i) {
			dropX[i] = randomRange(0, 240);
			dropY[i] = randomRange(24, 275);
			dropSpeed[i] = randomRange(5, 15);
		}

		cameraTargetX2 = 100;
		stageCount = 192;
	}

	/**
	 * Draws only while gameMode is 2, bonusTier is not 2 and the screen is not 40 or 41; a nonzero
	 * bonusResult makes the angle wander and adds drift, and only bonusResult 2 draws anything.
	 */
	private static void updateStars() {
		if (bonusTier != 2 && screenId != 40 && screenId != 41 && gameMode == 2) {
			int drift = 0;
			if (bonusResult != 0) {
				if (stageFlags <= 0) {
					int previousAngle = stageCount;
					// Example: stageCount 192 and a new limit of 170 gives stageTimer -1, so the
					// angle falls one step per frame to 170 and holds there until stageFlags runs
					// out.
					stageLimit = randomRange(160, 224);
					stageTimer = 1;
					stageFlags = randomRange(24, 128);
					if (stageLimit < previousAngle) {
						stageTimer = -stageTimer;
					}
				}

				--stageFlags;
				stageCount += stageTimer;
				if (stageTimer > 0 && (stageCount > stageLimit)) {
					stageCount = stageLimit;
				} else if (stageTimer < 0 && (stageCount < stageLimit)) {
					stageCount = stageLimit;
				}

				int actorX;
				if (activeActor != null) {
					actorX = activeActor.x;
				} else {
					actorX = 0;
				}

				// Drift opposes the actor's offset from the camera: a difference of 2304 becomes
				// 2304 / 9 = 256, then >> 8 = 1, so drops move 1 pixel left per frame.
				if (Math.abs(drift = actorX - bgState - 30976) > 1) {
					drift = -(drift / 9 >> 8);
				}

				// No drift while the camera sits at or beyond 0 or fillCount.
				if (bgState <= 0 || bgState >= fillCount) {
					drift = 0;
				}
			}

			if (bonusResult == 2) {
				boolean flashed = false;
				// At a countdown of 2 a flash comes with a two-in-three chance; at 0 it always
				// flashes and restarts the countdown at 80..239. A flash frame fills the play area
				// and skips the drops.
				--cameraTargetX2;
				backBuffer.setColor(16777215);
				if (cameraTargetX2 == 2 && randomRange(0, 3) != 0) {
					flashed = true;
					backBuffer.fillRect(0, 24, 240, 251);
				}

				if (cameraTargetX2 == 0) {
					flashed = true;
					backBuffer.fillRect(0, 24, 240, 251);
					cameraTargetX2 = randomRange(80, 240);
				}

				if (!flashed) {
					backBuffer.setColor(8361660);

					for (int i = 0; i < 20; ++i) {
						// A drop past the bottom restarts above the top edge by its own speed, so
						// it enters the area on its next step.
						if (dropY[i] > 275) {
							dropX[i] = randomRange(0, 240);
							dropY[i] = 24 - dropSpeed[i];
						} else {
							dropX[i] += drift;
							dropY[i] += dropSpeed[i];
						}

						if (dropX[i] > 240) {
							dropX[i] = 0;
						} else if (dropX[i] < 0) {
							dropX[i] = 240;
						}

						// The streak offset is speed times sinTable at the angle and at 64 minus
						// it (a quarter turn earlier in a 256-step table), shifted right by 8; the
						// y part is subtracted so the tail trails upward.
						int endX = dropX[i] + (dropSpeed[i] * sinTable[stageCount & 255] >> 8);
						int endY = dropY[i] - (dropSpeed[i] * sinTable[64 - stageCount & 255] >> 8);
						backBuffer.drawLine(dropX[i], dropY[i], endX, endY);
					}
				}
			}
		}

	}

	/**
	 * Every particle starts at pixel (120, 160) in 8.8 fixed point; randomRange(1, 2) always
	 * returns 1, so the speed is always 10, and only the direction, 0..255 of a full turn, varies.
	 */
	private static void initRockets() {
		for (int i = 0; i < 20; ++i) {
			menuXs[i] = 120 << 8;
			menuYs[i] = 160 << 8;
			int speed = randomRange(1, 2) * 10;
			int angle = randomRange(0, 256);
			heights[i] = speed * sinTable[angle & 0xFF];
			menuWidths[i] = speed * sinTable[64 - angle & 0xFF];
		}

	}

	/**
	 * A particle leaving the 240 by 275 area respawns at the centre; each draw picks a random
	 * frame 2..8 from sheet 18, so particles flicker.
	 */
	private static void updateRockets() {
		if (bonusTier >= 2 && screenId != 40 && screenId != 41) {
			for (int i = 0; i < 20; ++i) {
				int screenX = menuXs[i] >> 8;
				int screenY;
				if ((screenY = menuYs[i] >> 8) > 275 || screenY < 0 || screenX > 240 || screenX < 0) {
					menuXs[i] = 120 << 8;
					menuYs[i] = 160 << 8;
				} else {
					menuXs[i] += heights[i];
					menuYs[i] += menuWidths[i];
				}

				int drawX = menuXs[i] >> 8;
				int drawY = menuYs[i] >> 8;
				int frame = randomRange(0, 7);
				drawSprite(spriteSheets[18], 2 + frame, 0, drawX, drawY);
			}

		}
	}

	/**
	 * Moves the cursor and clears the multi-tap state, so the next press starts a new character
	 * instead of cycling the previous one.
	 */
	private static void resetKeyRepeat(int position) {
		keyTime = 0L;
		lastKey = -1;
		pollLimit = 0;
		packPos = position;
	}

	private static void handleKeyInput(byte[] text) {
		int group;
		// a pause after the last key press commits the current character
		if (lastKey != -1 && clockNow - keyTime > 1500L && lastKey != 8) {
			lastKey = -1;
			pollLimit = 0;
			if (packPos < text.length - 1) {
				++packPos;
			}
		}

		// keyStates2 indices map to key groups 0..8; most need keypadTyping, while 8, 9, 10, 11
		// and 12 work in either mode.
		if (keyStates2[1] == 1 && keypadTyping) {
			group = 0;
		} else if (keyStates2[8] == 1) {
			group = 1;
		} else if (keyStates2[3] == 1 && keypadTyping) {
			group = 2;
		} else if (keyStates2[5] == 1 && keypadTyping) {
			group = 3;
		} else if (keyStates2[4] == 1 && keypadTyping) {
			group = 4;
		} else if (keyStates2[9] == 1) {
			group = 5;
		} else if (keyStates2[2] == 1 && keypadTyping) {
			group = 6;
		} else if (keyStates2[10] == 1) {
			group = 7;
		} else if (!(keyStates2[11] == 1 | keyStates2[12] == 1)) {
			// Without keypadTyping, index 3 moves the cursor left and 4 moves it right, each also
			// ending the multi-tap cycle.
			if (keyStates2[3] == 1 && !keypadTyping) {
				if (--packPos < 0) {
					packPos = 0;
				}

				keyTime = 0L;
				lastKey = -1;
				pollLimit = 0;
				return;
			}

			if (keyStates2[4] == 1 && !keypadTyping) {
				if (packPos < text.length - 1) {
					++packPos;
				}

				keyTime = 0L;
				lastKey = -1;
				pollLimit = 0;
				return;
			}

			// Deleting writes keyMap[8][0] at the cursor and steps back, stopping at 0.
			if (keyStates2[13] == 1) {
				text[packPos] = keyMap[8][0];
				if (--packPos < 0) {
					packPos = 0;
				}

				keyTime = 0L;
				lastKey = -1;
				pollLimit = 0;
			}

			return;
		} else {
			group = 8;
		}

		// A key from a different group commits the pending character and advances the cursor,
		// except after group 8.
		if (lastKey != -1 && lastKey != group) {
			pollLimit = 0;
			if (packPos < text.length - 1 && (lastKey != 8)) {
				++packPos;
			}
		}

		text[packPos] = keyMap[group][pollLimit];

		// advance to the next character of this key, skipping empty slots
		int step;
		// Example: with a row {a, b, c, -1} repeated presses give a, b, c, a; with {x, -1, -1, -1}
		// no other slot is found, so step reaches 4 and the cursor moves on at once.
		for (step = 1; step < 4; ++step) {
			pollLimit = (pollLimit + 1) % 4;
			if (keyMap[group][pollLimit] != -1) {
				break;
			}
		}

		if (step == 4) {
			pollLimit = 0;
			if (packPos < text.length - 1) {
				++packPos;
			}
		}

		lastKey = group;
		keyTime = clockNow;
	}

	/**
	 * The cursor block shows while bit 128 of clockNow is set, blinking every 128 units; its x is
	 * the width of the text before packPos plus one.
	 */
	private static void drawText(Graphics graphics, byte[] text, int x, int y) {
		if ((clockNow & 128L) != 0L) {
			int cursorX = 0;
			if (packPos != 0) {
				cursorX = font.measure(text, 0, packPos) + 1;
			}

			graphics.setColor(4233464);
			graphics.fillRect(x + cursorX, y + 2, font.charWidth(text[packPos]), rowHeight);
		}

		font.draw(graphics, text, x, y, 20, 0, text.length);
	}

	/**
	 * Returns early only when name is the same String reference already open, keeping the stream
	 * position; errors are swallowed and the result is always true.
	 */
	private static boolean openPack(String name) {
		if (name == fileName) {
			return true;
		} else {
			try {
				if (dataStream != null) {
					dataStream.close();
					dataStream = null;
					(new StringBuffer()).append("after ").append(fileName).append(" pack close").toString();
				}

				fileName = name;
				dataStream = fileName.getClass().getResourceAsStream(name);
				loaderLimit = 0;
				(new StringBuffer()).append("after ").append(name).append(" pack open").toString();
				// header: entry count followed by the end offset of each entry
				entryCount = readInt();
				// dataStart ends as 4 + 4 * count. Example: count 2 with end offsets 10 and 25
				// gives dataStart 12, entry 0 at 12 with size 10 - 0 - 1 = 9 and entry 1 at 22
				// with size 14; the 1 excludes each entry's leading byte.
				dataStart = 4;
				entryOffsets = new int[entryCount + 1];
				entrySizes = new int[entryCount];
				entryOffsets[0] = 0;

				for (int i = 0; i < entryCount; ++i) {
					entryOffsets[i + 1] = readInt();
					dataStart += 4;
					entrySizes[i] = entryOffsets[i + 1] - entryOffsets[i] - 1;
				}
			} catch (Exception e) {
				;
			}

			return true;
		}
	}

	private static void seekEntry(int entry) {
		int target;
		// When the stream already sits at the entry, only the leading byte is read.
		if (loaderLimit == (target = entryOffsets[entry] + dataStart)) {
			lastByte = readByte();
		} else {
			// the stream cannot seek backwards, so reopen it
			if (loaderLimit > target) {
				try {
					if (dataStream != null) {
						dataStream.close();
					}
				} catch (Exception e) {
					;
				}

				dataStream = fileName.getClass().getResourceAsStream(fileName);
				loaderLimit = 0;
			} else {
				// Moving forward only needs the distance from the current position; after a reopen
				// the full absolute target is skipped.
				target -= loaderLimit;
			}

			skipBytes(target);
			lastByte = readByte();
		}
	}

	/**
	 * Skips by reading into a 256-byte scratch buffer in chunks.
	 */
	private static void skipBytes(int count) {
		if (packedData == null) {
			packedData = new byte[256];
		}

		while (count > 256) {
			readBytes(packedData, 0, 256);
			count -= 256;
		}

		if (count > 0) {
			readBytes(packedData, 0, count);
		}

	}

	private static void closePack() {
		if (fileName != null) {
			if (dataStream != null) {
				try {
					dataStream.close();
					dataStream = null;
				} catch (Exception e) {
					;
				}
			}

			entryOffsets = null;
			entrySizes = null;
			(new StringBuffer()).append("after ").append(fileName).append(" pack close").toString();
			// With fileName null, the next openPack reopens whatever name it is given.
			loaderLimit = -1;
			fileName = null;
		}
	}

	/**
	 * Returns -1 at end of stream and 0 after an exception; only a successful read advances
	 * loaderLimit.
	 */
	private static int readByte() {
		int value = 0;

		try {
			value = dataStream.read();
		} catch (Exception e) {
			;
		}

		if (value >= 0) {
			++loaderLimit;
		}

		return value;
	}

	private static int readFully(byte[] buffer) {
		return readBytes(buffer, 0, buffer.length);
	}

	/**
	 * Loops until the whole length is read and always adds the full requested length to
	 * loaderLimit.
	 */
	private static int readBytes(byte[] buffer, int offset, int length) {
		int position = offset;
		int remaining = length;

		try {
			while (remaining > 0) {
				int read = dataStream.read(buffer, position, remaining);
				remaining -= read;
				position += read;
			}
		} catch (Exception e) {
			;
		}

		loaderLimit += length;
		return length;
	}

	/**
	 * Returns the entry's data after its leading byte, or null for an index outside
	 * 0..entryCount-1.
	 */
	private static byte[] loadEntry(int entry) {
		if (entry >= 0 && entry < entryCount) {
			seekEntry(entry);
			byte[] data = new byte[entrySizes[entry]];
			readFully(data);
			return data;
		} else {
			return null;
		}
	}

	private static int readUByte() {
		return readByte() & 255;
	}

	private static int readUShort() {
		return readShort();
	}

	/**
	 * Little-endian and unsigned: bytes 0x34, 0x12 give 0x1234, and the result is always 0..65535,
	 * which is why readUShort can share it.
	 */
	private static int readShort() {
		return readByte() & 255 | (readByte() & 255) << 8;
	}

	private static int readInt() {
		return readIntLE();
	}

	/**
	 * Little-endian: bytes 1, 0, 0, 0 give 1.
	 */
	private static int readIntLE() {
		return readByte() & 255 | (readByte() & 255) << 8 | ((readByte() & 255) << 16 | (readByte() & 255) << 24);
	}

	/**
	 * Returns the offset just past the written bytes so writes can be chained; readIntAt reads the
	 * same layout back.
	 */
	private static int writeInt(byte[] buffer, int offset, int value) {
		buffer[offset++] = (byte) (value & 255);
		buffer[offset++] = (byte) (value >>> 8 & 255);
		buffer[offset++] = (byte) (value >>> 16 & 255);
		buffer[offset++] = (byte) (value >>> 24 & 255);
		return offset;
	}

	private static int writeLong(byte[] buffer, int offset, long value) {
		buffer[offset++] = (byte) ((int) (value & 255L));
		buffer[offset++] = (byte) ((int) (value >>> 8 & 255L));
		buffer[offset++] = (byte) ((int) (value >>> 16 & 255L));
		buffer[offset++] = (byte) ((int) (value >>> 24 & 255L));
		buffer[offset++] = (byte) ((int) (value >>> 32 & 255L));
		buffer[offset++] = (byte) ((int) (value >>> 40 & 255L));
		buffer[offset++] = (byte) ((int) (value >>> 48 & 255L));
		buffer[offset++] = (byte) ((int) (value >>> 56 & 255L));
		return offset;
	}

	/**
	 * The short cast sign-extends, so bytes 0xFF, 0xFF give -1.
	 */
	private static short readShortAt(byte[] buffer, int offset) {
		return (short) (buffer[offset++] & 255 | (buffer[offset] & 255) << 8);
	}

	private static int readIntAt(byte[] buffer, int offset) {
		return buffer[offset++] & 255 | (buffer[offset++] & 255) << 8 | (buffer[offset++] & 255) << 16 | (buffer[offset] & 255) << 24;
	}

	private static long readLongAt(byte[] buffer, int offset) {
		return ((long) (buffer[offset++] & 255) | (long) (buffer[offset++] & 255) << 8 | (long) (buffer[offset++] & 255) << 16 | (long) (buffer[offset++] & 255) << 24 | (long) (buffer[offset++] & 255) << 32 | (long) (buffer[offset++] & 255) << 40 | (long) (buffer[offset++] & 255) << 48 | (long) (buffer[offset] & 255) << 56);
	}

	/**
	 * Each table is 256 little-endian ints at its entry; a negative entry index skips that table.
	 * The pack is closed afterwards, so each call reopens it.
	 */
	private static void loadTables(String name, int sinEntry, int cosEntry, int rowEntry) {
		openPack(name);
		if (sinEntry >= 0) {
			seekEntry(sinEntry);
			sinTable = new int[256];

			for (int i = 0; i < 256; ++i) {
				sinTable[i] = identity(readInt());
			}
		}

		if (cosEntry >= 0) {
			seekEntry(cosEntry);
			cosTable = new int[256];

			for (int i = 0; i < 256; ++i) {
				cosTable[i] = identity(readInt());
			}
		}

		if (rowEntry >= 0) {
			seekEntry(rowEntry);
			rowIndices = new int[256];

			for (int i = 0; i < 256; ++i) {
				rowIndices[i] = readInt();
			}
		}

		closePack();
	}

	private static void clearTables() {
		cosTable = sinTable = rowIndices = null;
	}

	private static int identity(int value) {
		return value;
	}

	/**
	 * Returns min + |nextInt| % (max - min), a value in [min, max), so randomRange(0, 3) gives
	 * 0..2; equal bounds return min.
	 */
	static int randomRange(int min, int max) {
		if (max != min) {
			int value;
			if ((value = random.nextInt()) < 0) {
				value = -value;
			}

			min += value % (max - min);
		}

		return min;
	}

	/**
	 * ratio is |dy/dx| in 8.8. At 256 or below: low + 65536 / (1536 + 432) = 33 for ratio 256.
	 * Above it, from high down: ratio 512 gives 64 - 131072 / 6576 = 45.
	 */
	private static int curveStep(int low, int high, int ratio) {
		return ratio <= 256 ? low + (ratio << 8) / (1536 + (432 * ratio * ratio >> 16)) : high - (ratio << 8) / (432 + (ratio * ratio * 6 >> 8));
	}

	// angle of (dx, dy) with 256 steps per full turn
	static int atan2Table(int dx, int dy) {
		// Results run 0..255 with 64 along +y and 192 along -y; dx = dy = 10 gives a ratio of 256
		// and so 33.
		return dx > 0 ? (dy > 0 ? curveStep(0, 64, (dy << 8) / dx) : (dy == 0 ? 0 : 256 - curveStep(0, 64, -(dy * 256) / dx))) : (dx == 0 ? (dy > 0 ? 64 : (dy == 0 ? 0 : 192)) : (dy > 0 ? 128 - curveStep(0, 64, -(dy << 8) / dx) : (dy == 0 ? 128 : curveStep(128, 192, dy * 256 / dx))));
	}

	// one of eight directions for (dx, dy)
	public static int quadrant(int dx, int dy) {
		// Directions go round in eighths: 0 for -y, 2 for +x, 4 for +y, 6 for -x, odd values
		// diagonal. Slope is |dy| / |dx| in 8.8, so dx = 10, dy = 5 gives 128, a diagonal, and
		// returns 3.
		if (dx == 0) {
			return dy > 0 ? 4 : 0;
		} else if (dy == 0) {
			return dx > 0 ? 2 : 6;
		} else {
			int slope;
			if ((slope = ((dy < 0 ? -dy : dy) << 8) / (dx < 0 ? -dx : dx)) < 106) {
				return dx > 0 ? 2 : 6;
			} else if (slope < 618) {
				return dx > 0 ? (dy > 0 ? 3 : 1) : (dy < 0 ? 7 : 5);
			} else {
				return dy > 0 ? 4 : 0;
			}
		}
	}

	/**
	 * The entry holds an int count, then count size bytes of 0..255, then the sections in order.
	 * The DataInputStream reads do not update loaderLimit, and the closePack right after resets it
	 * anyway.
	 */
	private static void loadSection(String name, int entry) {
		int sectionEntry = entry;
		openPack(name);
		seekEntry(entry);
		DataInputStream stream = new DataInputStream(dataStream);
		int count;
		byte[] sizes = new byte[count = readInt()];

		try {
			int i;
			for (i = 0; i < count; ++i) {
				sizes[i] = (byte) dataStream.read();
			}

			sections = new byte[count][];

			for (i = 0; i < count; ++i) {
				sections[i] = new byte[sizes[i] & 255];
				stream.readFully(sections[i]);
			}
		} catch (Exception e) {
			;
		}

		closePack();
		// Entry 0 also publishes section 6 as byteBuffer and entry 3 section 0 as bodyData.
		if (sectionEntry == 0) {
			byteBuffer = getSection(6);
		} else if (sectionEntry == 3) {
			bodyData = getSection(0);
		}

	}

	/**
	 * Records the last index asked for in dataCount.
	 */
	static byte[] getSection(int index) {
		dataCount = index;
		return sections[index];
	}

	private static void clearSections() {
		if (sections != null) {
			for (int i = 0; i < sections.length; ++i) {
				sections[i] = null;
			}

			sections = null;
		}

	}

	/**
	 * Two sound channels, plus size cache slots whose entry-to-slot mapping lives in textCache.
	 */
	private static void initSounds(int size) {
		players = new Player[2];
		pendingActions = new int[2];
		playerSection = new int[2];
		playerPriority = new int[2];
		playerMode = new int[2];
		playerVolume = new int[2];
		loopCounts = new int[2];

		cacheSize = size;
		textCache = new Hashtable(cacheSize);
		soundData = new byte[size][];
		cachedIds = new int[size];

		cacheLimit = 100;
	}

	private static void releaseSounds() {
		// Called while the channel arrays still exist, since everything after this clears them.
		updateAllPlayers();

		int i;
		for (i = 0; i < cacheSize; ++i) {
			soundData[i] = null;
		}

		soundData = null;
		cachedIds = null;
		textCache = null;

		for (i = 0; i < 2; ++i) {
			closePlayer(i);
		}

		players = null;
		pendingActions = null;
		playerSection = null;
		playerPriority = null;
		playerMode = null;
		playerVolume = null;
		loopCounts = null;
	}

	/**
	 * Takes the first empty slot, so one must be free; the entry's leading byte is kept in
	 * cachedIds.
	 */
	private static void loadCached(String name, int entry) {
		int slot = 0;
		if (entry >= 0) {
			while (soundData[slot] != null) {
				++slot;
			}

			openPack(name);
			soundData[slot] = loadEntry(entry);
			cachedIds[slot] = lastByte;
			textCache.put(new Integer(entry), new Integer(slot));
		}

	}

	private static void unloadCached(int entry) {
		if (entry >= 0) {
			Integer key = new Integer(entry);
			int slot;
			if ((slot = findCached(entry)) != -1) {
				textCache.remove(key);
				soundData[slot] = null;
			}
		}

	}

	/**
	 * Returns -1 when the entry is not cached.
	 */
	private static int findCached(int entry) {
		Integer key = new Integer(entry);
		Integer slot;
		if ((slot = (Integer) textCache.get(key)) == null) {
			return -1;
		} else {
			return slot;
		}
	}

	/**
	 * Only records a request as pending action 2 for the channel; a channel in mode 1 already
	 * holding the same slot is reused without closing its player.
	 */
	static void playSound(int channel, int entry, int loops, int volume, int priority) {
		if (entry >= 0) {
			int slot = findCached(entry);
			boolean alreadyLoaded = false;
			if (playerSection[channel] == slot && playerMode[channel] == 1) {
				alreadyLoaded = true;
			}

			if (!alreadyLoaded) {
				// keep a higher-priority or the same sound that is still playing
				if (playerMode[channel] == 2 && playerPriority[channel] < priority || playerSection[channel] == slot && playerMode[channel] == 2 && players[channel] != null && players[channel].getState() == 400) {
					return;
				}

				closePlayer(channel);
			}

			pendingActions[channel] = 2;
			playerSection[channel] = slot;
			playerPriority[channel] = priority;
			loopCounts[channel] = loops;
			playerVolume[channel] = volume;
			if (!alreadyLoaded) {
				playerMode[channel] = 0;
			}
		}

	}

	static void stopSound(int channel) {
		pendingActions[channel] = 3;
	}

	/**
	 * loopCounts of exactly 1 marks the sound as looping; action 4 is queued only when
	 * isPlayerActive returns true.
	 */
	private static void startSound(int channel) {
		if (players[channel] != null) {
			boolean loop = false;
			if (loopCounts[channel] == 1) {
				loop = true;
			}

			if (isPlayerActive(channel, loop)) {
				pendingActions[channel] = 4;
			}
		}

	}

	/**
	 * Queues action 5 only for a channel in mode 3.
	 */
	private static void finishSound(int channel) {
		if (playerMode[channel] == 3) {
			pendingActions[channel] = 5;
		}

	}

}
