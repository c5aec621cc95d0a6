/*
 * Holds the game's shared state in static fields and supplies helpers that run on it: multi-tap
 * text entry into a byte buffer, reading entries from a packed resource file, little-endian number
 * coding, fixed-point angle and length math, a UTF-8 string table, and a two-channel sound cache.
 * The pack helpers share one open stream, and assetIndex tracks how many bytes have been consumed
 * from it; openPack must run before seekEntry, loadEntry or the read methods, and closePack
 * releases the stream. Sound methods need initSound first, cacheSound to fill slots, and then the
 * queue and request methods, which only record a pending action code per channel.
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

public final class GameCanvas extends Canvas implements Runnable
{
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
}
