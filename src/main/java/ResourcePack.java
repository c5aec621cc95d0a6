/*
 * Reads numbered entries from a pack resource through one shared forward-only stream, and builds
 * on that to load a 256-int lookup table, a UTF-8 string table and audio clips. openPack parses
 * the header, seekEntry moves to an entry by skipping forward or reopening the resource to go
 * back, and the read methods decode little-endian values while counting consumed bytes in
 * readPosition. All state is static, so one pack is open at a time. The rest holds byte-array
 * codecs, integer angle helpers and an eight-slot clip player.
 */
import com.samsung.util.AudioClip;

import java.io.InputStream;
import java.util.Random;

final class ResourcePack {
    static String curPackName;
    static int entryCount;
    static int[] entrySizes;
    static int[] entryOffsets;
    static byte[] buf;
    static int packHeaderSize;
    static InputStream inStream;
    static int readPosition = 0;
    static byte[][] stringTable;
    static int[] lookupTable;

    static {
        String[] mimeTypes = {
                "unknown",
                "audio/x-wav",
                "audio/midi",
                "audio/mpeg",
                "ott",
                "audio/amr",
                "application/x-smaf",
                "audio/basic",
                "audio/x-vorbis",
                "audio/3gpp",
                "audio/amr-wb",
                "audio/amr-wb+",
                "audio/x-gsm",
                "audio/x-gsmefr",
                "audio/qcelp",
                "audio/spmidi",
                "audio/x-realaudio",
                "audio/x-aiff",
                "audio/x-ms-wma",
        };
    }

    static boolean openPack(String name) {
        // Compares by reference, so only the very same String object skips reopening.
        if (name == curPackName)
            return true;
        try {
            if (inStream != null) {
                inStream.close();
                inStream = null;
                (new StringBuffer()).append("after ").append(curPackName)
                        .append(" pack close").toString();
            }
            curPackName = name;
            inStream = curPackName.getClass().getResourceAsStream(name);
            readPosition = 0;
            (new StringBuffer()).append("after ").append(name)
                    .append(" pack open").toString();
            // Header: an entry count, then one end offset per entry measured from the end of the
            // header. Example: count 2 with offsets 10 and 25 gives a 12-byte header, entry 0 at
            // bytes 12 to 21 and entry 1 at 22 to 36.
            entryCount = readInt();
            packHeaderSize = 4;
            entryOffsets = new int[entryCount + 1];
            entrySizes = new int[entryCount];
            entryOffsets[0] = 0;
            for (int i = 0; i < entryCount; i++) {
                entryOffsets[i + 1] = readInt();
                packHeaderSize += 4;
                // One less than the span because seekEntry consumes each entry's first byte; the
                // example gives sizes 9 and 14.
                entrySizes[i] = entryOffsets[i + 1] - entryOffsets[i] - 1;
            }
        } catch (Exception exception) {
        }
        // Errors while opening or reading the header are swallowed and true is returned
        // regardless.
        return true;
    }

    // Positions the stream at an entry and consumes its leading byte.
    static void seekEntry(int entryInd) {
        // At the target it only reads the leading byte, before it skips the gap, and past it
        // reopens the resource and skips from byte 0; at position 40 with target 22 it reopens and
        // skips 22.
        int skip = entryOffsets[entryInd] + packHeaderSize;
        if (readPosition == skip)
            readRawByte();
        else if (readPosition > skip) {
            try {
                inStream.close();
            } catch (Exception exception) {
            }
            inStream = curPackName.getClass().getResourceAsStream(curPackName);
            readPosition = 0;
            skipBytes(skip);
            readRawByte();
        } else {
            skip -= readPosition;
            skipBytes(skip);
            readRawByte();
        }
    }

    private static void skipBytes(int skip) {
        if (buf == null)
            buf = new byte[256];
        // Skips by reading through a 256-byte scratch buffer, since readBlock keeps readPosition
        // in step.
        while (skip > 256) {
            readBlock(buf, 0, 256);
            skip -= 256;
        }
        if (skip > 0)
            readBlock(buf, 0, skip);
    }

    static void closePack() {
        if (curPackName == null)
            return;
        if (inStream != null) {
            try {
                inStream.close();
                inStream = null;
            } catch (Exception exception) {
            }
        }
        entryOffsets = null;
        entrySizes = null;
        (new StringBuffer()).append("after ").append(curPackName).append(" pack close").toString();
        readPosition = -1;
        curPackName = null;
    }

    static int readRawByte() {
        int b = 0;
        try {
            b = inStream.read();
        } catch (Exception exception) {
        }
        // At end of stream read returns -1 and readPosition stays put.
        if (b >= 0)
            readPosition++;
        return b;
    }

    private static int readArray(byte[] b) {
        return readAll(b);
    }

    private static int readAll(byte[] b) {
        return readBlock(b, 0, b.length);
    }

    private static int readBlock(byte[] b, int off, int len) {
        int pos = off;
        int remaining = len;
        try {
            int r;
            for (; remaining > 0; remaining -= r) {
                r = inStream.read(b, pos, remaining);
                pos += r;
            }
        } catch (Exception exception) {
        }
        readPosition += len;
        return len;
    }

    static byte[] readEntry(int entryInd) {
        // Returns null for an index outside 0 to entryCount - 1; otherwise a new array of the
        // entry's size, without its leading byte.
        if (entryInd < 0 || entryInd >= entryCount)
            return null;
        seekEntry(entryInd);
        byte[] data = new byte[entrySizes[entryInd]];
        readAll(data);
        return data;
    }

    static int readUByte() {
        return readRawByte() & 0xff;
    }

    static int readUShort() {
        return readShortLE();
    }

    private static int readShortLE() {
        int lo = readRawByte() & 0xff;
        int hi = readRawByte() & 0xff;
        // Little-endian: bytes 0x34 then 0x12 give 0x1234.
        return lo | hi << 8;
    }

    static int readInt() {
        return readIntLE();
    }

    private static int readIntLE() {
        int b0 = readRawByte() & 0xff;
        int b1 = readRawByte() & 0xff;
        int b2 = readRawByte() & 0xff;
        int b3 = readRawByte() & 0xff;
        return b0 | b1 << 8 | b2 << 16 | b3 << 24;
    }

    static int writeIntLE(byte[] buf, int pos, int value) {
        buf[pos++] = (byte) (value & 0xff);
        buf[pos++] = (byte) (value >>> 8 & 0xff);
        buf[pos++] = (byte) (value >>> 16 & 0xff);
        buf[pos++] = (byte) (value >>> 24 & 0xff);
        // Returns the position after the written bytes so calls can be chained.
        return pos;
    }

    static int writeLongLE(byte[] buf, int pos, long value) {
        buf[pos++] = (byte) (value & 255L);
        buf[pos++] = (byte) (value >>> 8 & 255L);
        buf[pos++] = (byte) (value >>> 16 & 255L);
        buf[pos++] = (byte) (value >>> 24 & 255L);
        buf[pos++] = (byte) (value >>> 32 & 255L);
        buf[pos++] = (byte) (value >>> 40 & 255L);
        buf[pos++] = (byte) (value >>> 48 & 255L);
        buf[pos++] = (byte) (value >>> 56 & 255L);
        return pos;
    }

    static short getShort(byte[] buf, int pos) {
        int b0 = buf[pos++] & 0xff;
        int b1 = buf[pos] & 0xff;
        int val = b0 | b1 << 8;
        // The cast sign-extends: bytes 0xFF 0xFF give -1.
        return (short) val;
    }

    static int getInt(byte[] buf, int pos) {
        int b0 = buf[pos++] & 0xff;
        int b1 = buf[pos++] & 0xff;
        int b2 = buf[pos++] & 0xff;
        int b3 = buf[pos] & 0xff;
        return b0 | b1 << 8 | b2 << 16 | b3 << 24;
    }

    static long getLong(byte[] buf, int pos) {
        int b0 = buf[pos++] & 0xff;
        int b1 = buf[pos++] & 0xff;
        int b2 = buf[pos++] & 0xff;
        int b3 = buf[pos++] & 0xff;
        int b4 = buf[pos++] & 0xff;
        int b5 = buf[pos++] & 0xff;
        int b6 = buf[pos++] & 0xff;
        int b7 = buf[pos] & 0xff;
        return b0 | (long) b1 << 8 | (long) b2 << 16 | (long) b3 << 24
                | (long) b4 << 32 | (long) b5 << 40 | (long) b6 << 48 | (long) b7 << 56;
    }

    static void loadStringTable(String sourceName) {
        openPack(sourceName);
        seekEntry(0);
        // Entry 0 is read as 256 little-endian ints in order.
        lookupTable = new int[256];
        for (int i = 0; i < 256; i++)
            lookupTable[i] = identity(readInt());
        closePack();
    }

    static void clearStringTable() {
        lookupTable = null;
    }

    private static int identity(int val) {
        return val;
    }

    static Random random;
    /**
     * Takes the magnitude of the next random int modulo the width; min 3, max 7 and a draw of -10
     * give 3 + 10 % 4 = 5. Equal bounds return max. random is not assigned in this class and must
     * be set before the first call.
     */
    static int randomRange(int min, int max) {
        if (max != min) {
            int val = random.nextInt();
            if (val < 0)
                val = -val;
            return min + val % (max - min);
        }
        return max;
    }

    /**
     * Curve over t = 256 * dy / dx rising from min toward max: t = 256 (equal legs) gives 65536 /
     * 1968 = 33, and t = 512 gives 64 - 131072 / 6576 = 45, near the arctangent in a 256-step
     * turn.
     */
    private static int easeValue(int min, int max, int t) {
        return (t <= 256) ? min + (t << 8) / (1536 + (432 * t * t >> 16)) : max - (t << 8) / (432 + (t * t * 6 >> 8));
    }

    // Angle in 256 steps per full turn.
    static int angleOf(int dx, int dy) {
        // 0 lies along positive x and 64 along positive y, so angles grow from +x toward +y; the
        // left half works from 128, the lower-right quadrant subtracts from 256, and a zero vector
        // gives 0.
        if (dx > 0)
            return (dy > 0) ? easeValue(0, 64, (dy << 8) / dx) : ((dy == 0) ? 0 : 256 - easeValue(0, 64, -(dy * 256) / dx));
        if (dx == 0)
            return (dy > 0) ? 64 : ((dy == 0) ? 0 : 192);
        return (dy > 0) ? (128 - easeValue(0, 64, -(dy << 8) / dx)) : ((dy == 0) ? 128 : easeValue(128, 192, dy * 256 / dx));
    }

    // One of eight compass directions, 0 pointing to negative y.
    public static int directionOf(int dx, int dy) {
        if (dx == 0)
            return (dy > 0) ? 4 : 0;
        if (dy == 0)
            return (dx > 0) ? 2 : 6;
        // Slope |dy| / |dx| scaled by 256; 106 and 618 are about 256 times tan 22.5 and tan 67.5
        // degrees. Example: dx 10, dy 5 gives 128, a diagonal, which with both positive is 3.
        int ratio = (((dy < 0) ? -dy : dy) << 8) / ((dx < 0) ? -dx : dx);
        if (ratio < 106)
            return (dx > 0) ? 2 : 6;
        if (ratio < 618)
            return (dx > 0) ? ((dy > 0) ? 3 : 1) : ((dy < 0) ? 7 : 5);
        return (dy > 0) ? 4 : 0;
    }

    static byte[][] sampleDataByPacket;
    static void loadStrings(String sourceName, int entryInd) {
        openPack(sourceName);
        seekEntry(entryInd);
        // Entry layout: a count, count end offsets (the first start being 0), then the strings
        // back to back, each sized by consecutive offsets.
        int count = readInt();
        int[] offsets = new int[count + 1];
        for (int i = 1; i < count + 1; i++)
            offsets[i] = readInt();
        sampleDataByPacket = new byte[count][];
        for (int i = 0; i < count; i++) {
            int size = offsets[i + 1] - offsets[i];
            sampleDataByPacket[i] = new byte[size];
            readArray(sampleDataByPacket[i]);
        }
        closePack();
    }

    static String getString(int entryInd) {
        try {
            // Any failure, including an index out of range or no table loaded, is caught and gives
            // null.
            return new String(sampleDataByPacket[entryInd], "UTF-8");
        } catch (Exception exception) {
            return null;
        }
    }

    static void clearStrings() {
        if (sampleDataByPacket != null) {
            for (int i = 0; i < sampleDataByPacket.length; i++)
                sampleDataByPacket[i] = null;
            sampleDataByPacket = (byte[][]) null;
        }
    }

    static AudioClip[] clips;
    static int playVolume;
    static int currentClip;
    private static boolean clipSilenced = false;

    static void initAudio() {
        clips = new AudioClip[8];
        playVolume = 5;
        currentClip = 0;
    }

    static void stopAllClips() {
        for (int i = 7; i >= 0; i--)
            stopClip(i);
    }

    static void loadClip(int clipInd) {
        try {
            byte[] data;
            int size;
            // Loads only into an empty slot and only when the entry has more than one byte;
            // failures, including a null entry for a bad index, are caught and leave the slot
            // empty.
            if (clips[clipInd] == null && (size = (data = readEntry(clipInd)).length) > 1)
                clips[clipInd] = new AudioClip(1, data, 0, size);
        } catch (Exception exception) {
        }
    }

    static void stopClip(int clipInd) {
        try {
            if (clips[clipInd] != null) {
                clips[clipInd].stop();
                clips[clipInd] = null;
            }
        } catch (Exception exception) {
        }
    }

    static void playClip(int clipInd, int loops) {
        try {
            if (clips[clipInd] != null) {
                // A loop count of 0 is passed to the clip as 255.
                int loopCount = (loops == 0) ? 255 : loops;
                if (playVolume > 0) {
                    clipSilenced = false;
                    clips[clipInd].play(loopCount, playVolume);
                } else {
                    // At volume 0 nothing plays, but the clip is remembered and marked so
                    // resumeCurrent later starts it once instead of resuming.
                    clipSilenced = true;
                }
                currentClip = clipInd;
            }
        } catch (Exception exception) {
        }
    }

    private static void stopCurrent() {
        try {
            if (clips[currentClip] != null)
                clips[currentClip].stop();
        } catch (Exception exception) {
        }
    }

    static void pauseCurrent() {
        try {
            if (clips[currentClip] != null)
                clips[currentClip].pause();
        } catch (Exception exception) {
        }
    }

    static void resumeCurrent() {
        try {
            if (clips[currentClip] == null)
                return;
            if (!clipSilenced) {
                if (playVolume > 0)
                    clips[currentClip].resume();
            } else {
                playClip(currentClip, 1);
            }
        } catch (Exception exception) {
        }
    }

    static void updateClipState(int clipInd, boolean active) {
        if (active)
            if (clipInd == 0)
                pauseCurrent();
            else
                resumeCurrent();
    }

    static void stopPlayback() {
        stopCurrent();
    }

    static boolean isMuted() {
        return false;
    }
}
