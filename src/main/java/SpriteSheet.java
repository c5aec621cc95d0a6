/*
 * Loads a packed sprite sheet from a byte array and draws its frames, composite groups, animation
 * records and bitmap-font text through the MIDP Graphics API. loadData parses frame sizes, pieces,
 * groups, bounds, records, sequences, 15-bit palettes and compressed pixel data, and pre-encodes
 * each palette as PNG chunk bytes. Drawing runs drawFrameRecord, drawFrame, drawPiece, then
 * drawFrameImage, which takes an Image from imageCache or unpacks the frame into the shared
 * pixelBuffer and wraps it in a PNG assembled in the shared pngBuffer. Text layout and drawing
 * read inline control codes and take glyph advances from group and piece data. The buffers, CRC
 * table, text range and argument cursors are static, so they are shared by every instance and one
 * encode or text call must finish before the next begins.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteSheet {

    /**
     * Number of frame images; frameOffsetX and frameOffsetY hold one entry per frame.
     */
    int frameCount;
    /**
     * Width of each frame image in pixels, read unsigned (0 to 255); every use treats it as a
     * size.
     */
    byte[] frameOffsetX;
    /**
     * Height of each frame image in pixels, read unsigned like the widths.
     */
    byte[] frameOffsetY;
    /**
     * Number of pieces in each group, read unsigned.
     */
    byte[] groupSize;
    /**
     * Index of each group's first piece; multiplied by 4 it is the byte offset into pieceData.
     */
    short[] groupFirstPiece;
    /**
     * Four bytes per group: signed x and y offsets, then unsigned width and height, read by
     * fillPieceBounds.
     */
    byte[] frameBounds;
    /**
     * Four bytes per group, present only when flags bit 0x2000 is set; null otherwise.
     */
    byte[] auxData;
    /**
     * Four bytes per piece: target index, signed x and y offsets, and flags whose low 4 bits are
     * XORed into the caller's orientation and whose bit 0x10 makes the target a group. Text code
     * also reads bytes 1 and 2 of piece 0 as letter spacing and baseline offset.
     */
    byte[] pieceData;
    byte[] sequenceLengths;
    short[] sequenceStart;
    /**
     * Five bytes per record: group index, time, signed x and y offsets, and flags whose low 4 bits
     * combine with the caller's mirror.
     */
    byte[] frameRecords;
    /**
     * One ARGB array per palette, filled by loadData.
     */
    int[][] palettes;
    int paletteCount;
    /**
     * Palette used by drawFrameImage and encodePng; text control codes change it.
     */
    int currentPalette;
    /**
     * Chooses the decoder in unpackPixels; -1 selects the form that packs a colour index and a
     * repeat count in one byte, split by pixelMask.
     */
    short pixelFormat;
    /**
     * All frames' compressed pixel data back to back; rowOffsets gives each frame's start, stored
     * in a short and read back unsigned, so offsets up to 65535.
     */
    byte[] packedPixels;
    short[] rowOffsets;
    /**
     * Indexed [palette][slot][frame]; slot 0 is the plain image, 1 has each row reversed, 2 has
     * the rows in reverse order, 3 both.
     */
    Image[][][] imageCache;

    /**
     * For each palette, its finished palette chunk, followed by a transparency chunk when any
     * colour has alpha 0, ready to copy into a PNG.
     */
    byte[][] encodedPalettes;
    /**
     * Mask of the colour-index bits in format -1 data; 16 colours give 15.
     */
    int pixelMask;
    // Cleared right after loading a sheet that is drawn once: its images are then built for each
    // draw and not kept.
    boolean cacheable = true;
    // Pixels between text lines, added to the height of module 0.
    int lineGap = 2;

    /**
     * One palette index per byte, written by unpackPixels; a frame's width times height must fit
     * in 1700, e.g. 40 by 42 is 1680.
     */
    static byte[] pixelBuffer = new byte[1700];
    /**
     * Fixed bytes copied by writeChunk and encodePng: 4-byte chunk types at offsets 0, 4, 8 and
     * 12, five header bytes at 20, eight leading bytes at 25 and twelve closing bytes at 33.
     */
    static final byte[] pngTemplate = {73,72,68,82,80,76,84,69,116,82,78,83,73,68,65,84,73,
	69,78,68,8,3,0,0,0,-119,80,78,71,13,10,26,10,0,0,0,0,73,69,78,68,-82,66,96,-126};
    /**
     * The PNG being built; header and palette bytes are left in place between calls so encodePng
     * can reuse them.
     */
    static byte[] pngBuffer = new byte[6144];
    /**
     * Write position in pngBuffer; chunkStart marks the current chunk's type field, where its CRC
     * begins.
     */
    static int pngPos;
    static int chunkStart;
    /**
     * Describe the header and palette bytes still sitting in pngBuffer from the previous encode.
     */
    static int lastWidth, lastHeight, lastPaletteLength;
    /**
     * Built on the first loadData by initCrcTable and then shared.
     */
    static int[] crcTable = null;
    /**
     * Palette array whose chunk bytes are in pngBuffer, compared by identity; null forces a
     * rewrite.
     */
    static int[] lastPalette;
    /**
     * When nonzero, lines start at boxTextX instead of the caller's x; set by ^L, cleared by ^N
     * and kept across calls.
     */
    static int rightAlign;
    /**
     * boxTextX is set by drawMessageBox; textWidth and textHeight are the results of layoutText.
     */
    static int boxTextX, textWidth, textHeight;

    /**
     * Maps a character code straight to its glyph group, indexed by the char value.
     */
    byte[] charIndexMap;
    /**
     * Character range used by layout and drawing; -1 means the string's start or end.
     * drawTextLines sets them per line.
     */
    static int textStart = -1;
    static int textEnd = -1;
    /**
     * Next argument consumed by ^D and ^S respectively.
     */
    static int numberArgIndex;
    static int stringArgIndex;
    static int[] numberArgs = new int[6];
    static String[] stringArgs = new String[6];

    /**
     * Reads little-endian fields in the order frames, pieces, groups with bounds, records,
     * sequences, palettes, pixels; each count is two bytes and a zero count leaves that table
     * null. Any exception ends loading and leaves the fields set so far.
     */
    final void loadData(byte[] data, int pos)
    {
        initCrcTable();
        try
        {
            System.gc();
            // The two leading bytes are skipped.
            pos++;

            int spare = 0;
            pos++;

            // Four bytes, little-endian; only bit 0x2000 is tested below.
            int flags = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);

            // Each frame entry is a width byte followed by a height byte.
            if (((frameCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0))
            {
                frameOffsetX = new byte[frameCount];
                frameOffsetY = new byte[frameCount];
                for (int k = 0; k < frameCount; k++)
                {
                    frameOffsetX[k] = data[pos++];
                    frameOffsetY[k] = data[pos++];
                }
            }

            int pieceCount;
            if (((pieceCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0))
            {
                // Four bytes per piece, copied unchanged.
                pieceData = new byte[pieceCount << 2];
                System.arraycopy(data, pos, pieceData, 0, pieceData.length);
                pos += pieceData.length;
            }

            int groupCount;
            if (((groupCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0))
            {
                groupSize = new byte[groupCount];
                groupFirstPiece = new short[groupCount];
                for (int k = 0; k < groupCount; k++)
                {
                    groupSize[k] = data[pos++];
                    // One byte between the size and the 16-bit first-piece index is skipped.
                    pos++;
                    groupFirstPiece[k] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                }

                int boundsLength = groupCount << 2;
                frameBounds = new byte[boundsLength];
                for (int k = 0; k < boundsLength; k++)
                {
                    frameBounds[k] = data[pos++];
                }
                // Extra group data is present only when this flag bit is set.
                if ((flags & 0x2000) != 0)
                {
                    int auxLength = groupCount << 2;
                    auxData = new byte[auxLength];
                    for (int k = 0; k < auxLength; k++)
                    {
                        auxData[k] = data[pos++];
                    }
                }
            }

            int recordCount;
            if (((recordCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0))
            {
                // Five bytes per record, copied unchanged.
                frameRecords = new byte[recordCount * 5];
                System.arraycopy(data, pos, frameRecords, 0, frameRecords.length);
                pos += frameRecords.length;
            }

            int sequenceCount;
            if (((sequenceCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0))
            {
                sequenceLengths = new byte[sequenceCount];
                sequenceStart = new short[sequenceCount];
                for (int k = 0; k < sequenceCount; k++)
                {
                    sequenceLengths[k] = data[pos++];
                    // As with groups, one byte between length and start is skipped.
                    pos++;
                    sequenceStart[k] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                }
            }

            // With no frames there are no images, so palettes, pixels and encoded palettes stay
            // unset.
            if (frameCount <= 0)
            {
                System.gc();
                return;
            }

            // Palette header: a 16-bit format, a palette count and a colour count per palette;
            // entries are decoded only for format 21781 and stay 0 otherwise.
            short paletteFormat = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            paletteCount = data[pos++] & 0xff;
            int colorCount = data[pos++] & 0xff;

            palettes = new int[paletteCount][];
            for (int k = 0; k < paletteCount; k++)
            {
                palettes[k] = new int[colorCount];
                if (paletteFormat == 21781)
                {
                    for (int l = 0; l < colorCount; l++)
                    {
                        int color = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                        // Each 5-bit channel moves to the top of its 8-bit byte; 0xFFFF gives red
                        // 0xF80000, green 0xF800, blue 0xF8 and with bit 15 set 0xFFF8F8F8.
                        int r = (color & 0x7c00) << 9;
                        int g = (color & 0x3e0) << 6;
                        int b = (color & 0x1f) << 3;
                        int a = -16777216;
                        // Bit 15 set means opaque; clear gives alpha 0, which later yields a
                        // transparency chunk.
                        if ((color & 0x8000) != 32768)
                        {
                            a = 0;
                        }
                        palettes[k][l] = a | r | g | b;
                    }
                }
            }

            // Created once; a later load keeps an existing array.
            if (imageCache == null)
            {
                imageCache = new Image[paletteCount][][];
            }

            pixelFormat = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            if (pixelFormat == -1)
            {
                // Finds the smallest all-ones mask covering colourCount-1: 16 colours give 15,
                // shifted right four times, so pixelMask becomes 16-1=15.
                colorCount--;

                pixelMask = 1;
                while (colorCount != 0)
                {
                    colorCount >>= 1;
                    pixelMask <<= 1;
                }
                pixelMask--;
            }

            if (frameCount > 0)
            {
                rowOffsets = new short[frameCount];

                // A first pass sums each frame's length prefix so packedPixels is allocated at its
                // exact size; the second pass copies the data.
                int totalBytes = 0;
                int scanPos = pos;
                for (int k = 0; k < frameCount; k++)
                {
                    int rowLength = (data[scanPos++] & 0xff) + ((data[scanPos++] & 0xff) << 8);
                    rowOffsets[k] = (short) totalBytes;
                    scanPos += rowLength;
                    totalBytes += rowLength;
                }

                packedPixels = new byte[totalBytes];
                for (int k = 0; k < frameCount; k++)
                {
                    int rowLength = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                    System.arraycopy(data, pos, packedPixels, rowOffsets[k] & 0xffff, rowLength);
                    pos += rowLength;
                }
            }

            System.gc();

            encodedPalettes = new byte[paletteCount][];
            // Each palette's chunks are built at the start of pngBuffer and copied out into
            // encodedPalettes.
            for (int k = 0; k < paletteCount; k++)
            {
                int rgbBytes = 3;
                int[] colors = palettes[k];

                pngPos = 0;
                // Three bytes per colour, red, green, blue.
                writeChunk(4, colors.length * rgbBytes);

                int hasAlpha = 0;
                byte[] alphaBytes = new byte[colors.length];
                for (int j = 0; j < colors.length; j++)
                {
                    int color = colors[j];
                    pngBuffer[pngPos++] = (byte) (color >> 16 & 0xff);
                    pngBuffer[pngPos++] = (byte) (color >> 8 & 0xff);
                    pngBuffer[pngPos++] = (byte) (color & 0xff);
                    // The alpha byte is kept for a transparency chunk, written only if some colour
                    // has alpha 0.
                    alphaBytes[j] = (byte) (color >> 24);
                    if (alphaBytes[j] == 0)
                    {
                        hasAlpha = 1;
                    }
                }

                // The CRC covers the chunk type and data, from chunkStart to the current position.
                writeInt(crc32(pngBuffer, chunkStart, pngPos - chunkStart, 0));
                if (hasAlpha != 0)
                {
                    // One alpha byte per colour.
                    writeChunk(8, colors.length);
                    System.arraycopy(alphaBytes, 0, pngBuffer, pngPos, alphaBytes.length);
                    pngPos += alphaBytes.length;
                    writeInt(crc32(pngBuffer, chunkStart, pngPos - chunkStart, 0));
                }

                encodedPalettes[k] = new byte[pngPos];
                System.arraycopy(pngBuffer, 0, encodedPalettes[k], 0, pngPos);
            }
            // The palette chunks were built over the header that encodePng keeps in pngBuffer.
            lastPalette = null;
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * Builds images for frames fromFrame to toFrame in the given palette; toFrame -1 means the
     * last frame. Orientation 0 fills slot 0; bit 1 fills slot 1 and, with bit 2 also set, slot 3;
     * bit 2 alone fills slot 2. So 3 fills slots 1 and 3 but not 2. Needs the packed pixel data,
     * so call before build().
     */
    final void cacheFrames(int palette, int fromFrame, int toFrame, int orientation)
    {
        if (toFrame == -1)
        {
            toFrame = frameCount - 1;
        }
        // A negative orientation, as the 208 callers pass, also builds the plain images (slot 0).
        if (orientation < 0)
        {
            cacheFrames(palette, fromFrame, toFrame, 0);
        }

        // All four slot arrays are allocated together so later lookups by any slot need no null
        // check.
        if (imageCache[palette] == null)
        {
            imageCache[palette] = new Image[4][];
            imageCache[palette][0] = new Image[frameCount];
            imageCache[palette][1] = new Image[frameCount];
            imageCache[palette][2] = new Image[frameCount];
            imageCache[palette][3] = new Image[frameCount];
        }

        int savedPalette = currentPalette;
        // encodePng picks its palette bytes by currentPalette, so it is switched for the build and
        // restored afterwards.
        currentPalette = palette;
        for (int i = fromFrame; i <= toFrame; i++)
        {
            int width = frameOffsetX[i] & 0xff;
            int height = frameOffsetY[i] & 0xff;
            // Fills pixelBuffer, which encodePng reads below.
            unpackPixels(i);

            if (orientation == 0)
            {
                imageCache[palette][0][i] = encodePng(palettes[currentPalette], pixelBuffer, width, height, 0);
            } else
            {
                if ((orientation & 1) != 0)
                {
                    imageCache[palette][1][i] = encodePng(palettes[currentPalette], pixelBuffer, width, height, 1);
                    if ((orientation & 2) != 0)
                    {
                        imageCache[palette][3][i] = encodePng(palettes[currentPalette], pixelBuffer, width, height, 3);
                    }
                } else
                {
                    if ((orientation & 2) != 0)
                    {
                        imageCache[palette][2][i] = encodePng(palettes[currentPalette], pixelBuffer, width, height, 2);
                    }
                }
            }
        }

        System.gc();
        currentPalette = savedPalette;
    }

    /**
     * Drops every cached image of one palette and the palette's slot arrays, so the next draw in
     * it rebuilds them.
     */
    final void releaseCache(int palette)
    {
        if (frameCount == 0)
        {
            return;
        }

        if (imageCache != null && imageCache[palette] != null)
        {
            for (int i = 0; i < 4; i++)
            {
                for (int j = 0; j < frameCount; j++)
                {
                    imageCache[palette][i][j] = null;
                }
                imageCache[palette][i] = (Image[]) null;
            }
            imageCache[palette] = (Image[][]) null;
            System.gc();
        }
    }

    /**
     * Ends the build of a sheet whose images are cached: the packed pixel data that only building
     * needs is dropped.
     */
    final void build()
    {
        // After this, unpackPixels returns without writing pixelBuffer, so frames not yet cached
        // can no longer be unpacked.
        packedPixels = null;
        rowOffsets = null;
    }

    /** Width of a glyph: the width of the module of the glyph's first piece. */
    final int glyphWidth(int glyph)
    {
        // groupFirstPiece times 4 is the byte offset of that piece, whose byte 0 is the frame
        // index.
        return frameOffsetX[pieceData[groupFirstPiece[glyph] << 2] & 0xff] & 0xff;
    }

    /**
     * Returns lineGap, the pixels added between text lines.
     */
    final int lineCount()
    {
        return lineGap;
    }

    final void setLine(int gap)
    {
        lineGap = gap;
    }

    /**
     * Byte 1 of the index-th record of the sequence, read unsigned.
     */
    final int getFrameTime(int sequence, int index)
    {
        return frameRecords[(sequenceStart[sequence] + index) * 5 + 1] & 0xff;
    }

    final int getSequenceLength(int sequence)
    {
        return sequenceLengths[sequence] & 0xff;
    }

    /**
     * Computes the bounds of a record's group like drawFrameRecord positions it: the record's
     * offsets are added when mirrored on that axis and subtracted otherwise. The passed
     * orientation is mirror XOR (flags & 0xf), since & binds tighter than ^.
     */
    final void fillRecordBounds(int[] bounds, int sequence, int index, int baseX, int baseY, int mirror, int x, int y, boolean flip)
    {
        int recordBase = (sequenceStart[sequence] + index) * 5;
        int piece = frameRecords[recordBase] & 0xff;

        int px;
        int py;
        if ((mirror & 1) != 0)
        {
            px = x + frameRecords[recordBase + 2];
        } else
        {
            px = x - frameRecords[recordBase + 2];
        }

        if ((mirror & 2) != 0)
        {
            py = y + frameRecords[recordBase + 3];
        } else
        {
            py = y - frameRecords[recordBase + 3];
        }

        fillPieceBounds(bounds, piece, baseX, baseY, mirror ^ frameRecords[recordBase + 4] & 0xf, px, py);
    }

    /**
     * Writes left, top, right, bottom in units of 1/256 pixel; baseX and baseY are in those units,
     * x and y in pixels. With dx -4, w 16 and x 0, unmirrored px is 4 and bounds[0] is baseX-1024;
     * mirrored px is 12 and bounds[0] is baseX-3072; right is always left plus 4096.
     */
    final void fillPieceBounds(int[] bounds, int piece, int baseX, int baseY, int mirror, int x, int y)
    {
        int offset = piece << 2;
        byte dx = frameBounds[offset++];
        byte dy = frameBounds[offset++];
        int w = frameBounds[offset++] & 0xff;
        int h = frameBounds[offset] & 0xff;

        int px;
        int py;
        if ((mirror & 1) != 0)
        {
            // Mirrored, the box's far edge, offset plus width, becomes the near edge.
            px = x + (dx + w);
        } else
        {
            px = x - dx;
        }

        if ((mirror & 2) != 0)
        {
            py = y + (dy + h);
        } else
        {
            py = y - dy;
        }

        bounds[0] = baseX - (px << 8);
        bounds[1] = baseY - (py << 8);
        bounds[2] = bounds[0] + (w << 8);
        bounds[3] = bounds[1] + (h << 8);
    }

    /**
     * x and y are already scaled by 256, so only the frame size is shifted.
     */
    final void fillFrameBounds(int[] bounds, int frame, int x, int y)
    {
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = x + ((frameOffsetX[frame] & 0xff) << 8);
        bounds[3] = y + ((frameOffsetY[frame] & 0xff) << 8);
    }

    /**
     * Draws one record of a sequence: the record's offsets, added when mirrored and subtracted
     * otherwise, are taken from the anchor, and its group is drawn at x and y minus the result
     * with the flag orientation XORed in.
     */
    final void drawFrameRecord(Graphics g, int sequence, int index, int x, int y, int mirror, int anchorX, int anchorY)
    {
        int recordBase = (sequenceStart[sequence] + index) * 5;
        int piece = frameRecords[recordBase] & 0xff;

        int offX;
        int offY;
        if ((mirror & 1) != 0)
        {
            offX = anchorX + frameRecords[recordBase + 2];
        } else
        {
            offX = anchorX - frameRecords[recordBase + 2];
        }

        if ((mirror & 2) != 0)
        {
            offY = anchorY + frameRecords[recordBase + 3];
        } else
        {
            offY = anchorY - frameRecords[recordBase + 3];
        }

        drawFrame(g, piece, x - offX, y - offY, mirror ^ frameRecords[recordBase + 4] & 0xf, offX, offY);
    }

    /**
     * Draws a group's pieces in list order, so later pieces cover earlier ones.
     */
    final void drawFrame(Graphics g, int frame, int x, int y, int mirror, int anchorX, int anchorY)
    {
        int length = groupSize[frame] & 0xff;

        for (int i = 0; i < length; i++)
        {
            drawPiece(g, frame, i, x, y, mirror, anchorX, anchorY);
        }
    }

    private void drawPiece(Graphics g, int frame, int index, int x, int y, int mirror, int anchorX, int anchorY)
    {
        // Addition binds tighter than the shift, so this is (first piece + index) times 4.
        int pieceBase = groupFirstPiece[frame] + index << 2;
        int pieceFlags = pieceData[pieceBase + 3] & 0xff;
        int piece = pieceData[pieceBase] & 0xff;

        int px;
        int py;
        // A mirrored axis subtracts the piece offset, reflecting it about x or y.
        if ((mirror & 1) != 0)
        {
            px = x - pieceData[pieceBase + 1];
        } else
        {
            px = x + pieceData[pieceBase + 1];
        }

        if ((mirror & 2) != 0)
        {
            py = y - pieceData[pieceBase + 2];
        } else
        {
            py = y + pieceData[pieceBase + 2];
        }

        // Bit 0x10 means the piece is another group, drawn recursively with the combined
        // orientation.
        if ((pieceFlags & 0x10) != 0)
        {
            drawFrame(g, piece, px, py, mirror ^ pieceFlags & 0xf, anchorX, anchorY);
        } else
        {
            // A mirrored image is moved left by its width so it covers the reflected span: x 50,
            // offset 10, width 8 gives 60 to 68 unmirrored and 32 to 40 mirrored.
            if ((mirror & 1) != 0)
            {
                px -= frameOffsetX[piece] & 0xff;
            }
            if ((mirror & 2) != 0)
            {
                py -= frameOffsetY[piece] & 0xff;
            }
            drawFrameImage(g, piece, px, py, mirror ^ pieceFlags & 0xf);
        }
    }

    /**
     * Draws one frame image at pixel x, y, taking it from imageCache or building it.
     */
    final void drawFrameImage(Graphics g, int frame, int x, int y, int orientation)
    {
        int width = frameOffsetX[frame] & 0xff;
        int height = frameOffsetY[frame] & 0xff;

        // Skips frames lying wholly outside the 208x208 screen area.
        if (x + width <= 0 || y + height <= 0 || x >= 208 || y >= 208)
        {
            return;
        }
        if (width <= 0 || height <= 0)
        {
            return;
        }

        // The low three bits choose the cache slot.
        int slot = orientation & 7;
        Image image = null;

        if (imageCache != null)
        {
            // An out-of-range palette falls back to 0 and stays there.
            if (currentPalette >= imageCache.length)
            {
                currentPalette = 0;
            }
            // The first draw in an uncached palette caches this frame through the last, for this
            // slot's orientation only.
            if (imageCache[currentPalette] == null && cacheable)
            {
                cacheFrames(currentPalette, frame, -1, slot);
            }
            if (imageCache[currentPalette] != null)
            {
                image = imageCache[currentPalette][slot][frame];
            }
        }

        // A missing slot entry is built and, on a cacheable sheet, stored on first use.
        if (image == null)
        {
            image = buildImage(frame, slot);
            if (image == null)
            {
                return;
            }
            if (cacheable && imageCache[currentPalette] != null)
            {
                imageCache[currentPalette][slot][frame] = image;
            }
        }

        g.drawImage(image, x, y, 0);
    }

    /**
     * Unpacks the frame and encodes it with the current palette, without caching.
     */
    private Image buildImage(int frame, int orientation)
    {
        unpackPixels(frame);
        return encodePng(palettes[currentPalette], pixelBuffer, frameOffsetX[frame] & 0xff, frameOffsetY[frame] & 0xff, orientation);
    }

    /** Write a 32-bit big-endian integer to the PNG buffer */
    private static void writeInt(int value)
    {
        pngBuffer[pngPos++] = (byte) (value >> 24 & 0xff);
        pngBuffer[pngPos++] = (byte) (value >> 16 & 0xff);
        pngBuffer[pngPos++] = (byte) (value >> 8 & 0xff);
        pngBuffer[pngPos++] = (byte) (value & 0xff);
    }

    /** Write a PNG chunk header (length + type) and remember where the data starts */
    private static void writeChunk(int typeOffset, int length)
    {
        writeInt(length);
        // chunkStart marks the type field, not the data: the CRC written later covers type plus
        // data.
        chunkStart = pngPos;
        System.arraycopy(pngTemplate, typeOffset, pngBuffer, pngPos, 4);
        pngPos += 4;
    }

    /**
     * Builds a palette-indexed PNG of the pixel indices in pngBuffer and decodes it into an Image;
     * returns null for an empty size. The indices are written in the row order and direction set
     * by orientation.
     */
    private Image encodePng(int[] palette, byte[] indices, int width, int height, int orientation)
    {
        if (width == 0 || height == 0)
        {
            return null;
        }

        pngPos = 0;

        // Same palette and size: the 33 bytes already in the buffer, 8 leading bytes plus a
        // 25-byte header chunk (4 length, 4 type, 13 data, 4 CRC), are reused.
        if (palette == lastPalette && lastWidth == width && lastHeight == height)
        {
            pngPos += 33;
        } else
        {
            System.arraycopy(pngTemplate, 25, pngBuffer, pngPos, 8);
            pngPos += 8;

            writeChunk(0, 13);
            writeInt(width);
            writeInt(height);
            System.arraycopy(pngTemplate, 20, pngBuffer, pngPos, 5);
            pngPos += 5;
            writeInt(crc32(pngBuffer, chunkStart, pngPos - chunkStart, 0));
        }

        // The palette chunks sit right after the fixed-length header, so they stay valid when only
        // the size changed.
        if (palette != lastPalette)
        {
            lastPaletteLength = encodedPalettes[currentPalette].length;
            System.arraycopy(encodedPalettes[currentPalette], 0, pngBuffer, pngPos, lastPaletteLength);
            pngPos += lastPaletteLength;
            lastPalette = palette;
        } else
        {
            pngPos += lastPaletteLength;
        }

        // One filter byte per row is added; 16 by 16 gives 272. The chunk adds 11 bytes: 2 header
        // bytes, 5 block-header bytes and the 4-byte checksum.
        int dataSize = width * height + height;
        writeChunk(12, dataSize + 11);

        // A zlib stream: two header bytes, then one stored deflate block marked final, its 16-bit
        // length little-endian and the length's one's complement.
        pngBuffer[pngPos++] = 120;
        pngBuffer[pngPos++] = -38;
        pngBuffer[pngPos++] = 1;
        pngBuffer[pngPos++] = (byte) dataSize;
        pngBuffer[pngPos++] = (byte) (dataSize >>> 8);
        pngBuffer[pngPos++] = (byte) ~dataSize;
        pngBuffer[pngPos++] = (byte) (~dataSize >>> 8);

        int srcPos = pngPos;

        // Write raw pixel rows with different orientations/flips
        switch (orientation)
        {
            case 0:
                for (int row = 0; row < height; row++)
                {
                    pngBuffer[pngPos++] = 0;
                    System.arraycopy(indices, row * width, pngBuffer, pngPos, width);
                    pngPos += width;
                }
                break;
            case 1:
                for (int row = 0; row < height; row++)
                {
                    int col = (row + 1) * width;
                    pngBuffer[pngPos++] = 0;
                    for (int k = 0; k < width; k++)
                    {
                        pngBuffer[pngPos++] = indices[--col];
                    }
                }
                break;
            case 2:
                for (int row = 0; row < height; row++)
                {
                    pngBuffer[pngPos++] = 0;
                    System.arraycopy(indices, (height - row - 1) * width, pngBuffer, pngPos, width);
                    pngPos += width;
                }
                break;
            default:
                for (int row = 0; row < height; row++)
                {
                    int col = (height - row) * width;
                    pngBuffer[pngPos++] = 0;
                    for (int k = 0; k < width; k++)
                    {
                        pngBuffer[pngPos++] = indices[--col];
                    }
                }
                break;
        }

        lastWidth = width;
        lastHeight = height;

        // Adler-32 over the filter bytes and pixels, written big-endian, then the CRC of the whole
        // data chunk.
        long adler = adler32(1L, pngBuffer, srcPos, dataSize);
        writeInt((int) adler);
        writeInt(crc32(pngBuffer, chunkStart, pngPos - chunkStart, 0));

        // Twelve closing bytes from the template end the file.
        System.arraycopy(pngTemplate, 33, pngBuffer, pngPos, 12);
        pngPos += 12;

        return Image.createImage(pngBuffer, 0, pngPos);
    }

    /**
     * Table-driven CRC-32 with inversion before and after; pass 0 to start a fresh checksum.
     */
    private static int crc32(byte[] data, int offset, int length, int crc)
    {
        crc = ~crc;
        while (length-- != 0)
        {
            crc = crcTable[(crc ^ data[offset++]) & 0xff] ^ crc >>> 8;
        }
        return ~crc;
    }

    /**
     * Adler-32: a sums the bytes, b sums the running a, both modulo 65521; callers start from 1.
     */
    private static long adler32(long adler, byte[] data, int offset, int length)
    {
        long a = adler & 0xffffL;
        long b = adler >> 16 & 0xffffL;

        for (int remaining = length; remaining-- > 0; b %= 65521L)
        {
            a += data[offset++] & 0xff;
            b += a;
            a %= 65521L;
        }

        return (b << 16 | a);
    }

    /**
     * Builds the CRC-32 table for the reflected polynomial 0xedb88320 once; returns true only when
     * it built the table.
     */
    private static boolean initCrcTable()
    {
        if (crcTable != null)
        {
            return false;
        }

        crcTable = new int[256];
        for (int i = 0; i < 256; i++)
        {
            int val = i;
            for (int bit = 8; bit > 0; bit--)
            {
                if ((val & 1) == 1)
                {
                    val = val >>> 1 ^ 0xedb88320;
                } else
                {
                    val >>>= 1;
                }
            }
            crcTable[i] = val;
        }
        return true;
    }

    /**
     * Expands a frame's packed data to one palette index per byte in pixelBuffer and returns it;
     * returns null without writing once build() has dropped the packed data.
     */
    private byte[] unpackPixels(int frame)
    {
        if (packedPixels == null || rowOffsets == null)
        {
            return null;
        }

        int width = frameOffsetX[frame] & 0xff;
        int height = frameOffsetY[frame] & 0xff;
        byte[] out = pixelBuffer;
        byte[] packed = packedPixels;
        int inPos = rowOffsets[frame] & 0xffff;
        int outPos = 0;
        int totalPixels = width * height;

        // Run-length form: a byte above 127 repeats the next byte (b-128) times, else it is one
        // literal index; 0x85 0x03 gives five 3s.
        if (pixelFormat == 10225)
        {
            while (outPos < totalPixels)
            {
                int b = packed[inPos++] & 0xff;
                if (b > 127)
                {
                    int value = packed[inPos++] & 0xff;
                    for (int n = b - 128; n-- > 0;)
                    {
                        out[outPos++] = (byte) value;
                    }
                } else
                {
                    out[outPos++] = (byte) b;
                }
            }
        } else if (pixelFormat == 5632)
        {
            // Two 4-bit indices per byte, high nibble first; whole bytes are written, so an odd
            // pixel count writes one extra entry.
            while (outPos < totalPixels)
            {
                out[outPos++] = (byte) (packed[inPos] >> 4 & 0xf);
                out[outPos++] = (byte) (packed[inPos] & 0xf);
                inPos++;
            }
        } else if (pixelFormat == 1024)
        {
            // Four 2-bit indices per byte, highest bits first.
            while (outPos < totalPixels)
            {
                out[outPos++] = (byte) (packed[inPos] >> 6 & 3);
                out[outPos++] = (byte) (packed[inPos] >> 4 & 3);
                out[outPos++] = (byte) (packed[inPos] >> 2 & 3);
                out[outPos++] = (byte) (packed[inPos] & 3);
                inPos++;
            }
        } else if (pixelFormat == 512)
        {
            // Eight 1-bit indices per byte, highest bit first.
            while (outPos < totalPixels)
            {
                out[outPos++] = (byte) (packed[inPos] >> 7 & 1);
                out[outPos++] = (byte) (packed[inPos] >> 6 & 1);
                out[outPos++] = (byte) (packed[inPos] >> 5 & 1);
                out[outPos++] = (byte) (packed[inPos] >> 4 & 1);
                out[outPos++] = (byte) (packed[inPos] >> 3 & 1);
                out[outPos++] = (byte) (packed[inPos] >> 2 & 1);
                out[outPos++] = (byte) (packed[inPos] >> 1 & 1);
                out[outPos++] = (byte) (packed[inPos] & 1);
                inPos++;
            }
        } else if (pixelFormat == -1)
        {
            // shift counts the mask's low set bits, e.g. 4 for mask 15.
            int shift = 0;
            while ((pixelMask & 1 << shift) != 0)
            {
                shift++;
            }
            while (outPos < totalPixels)
            {
                // low bits hold the colour index, high bits the extra repeat count
                int value;
                byte color = (byte) ((value = packed[inPos++] & 0xff) & pixelMask);
                // The pixel is written repeat+1 times: with shift 4, byte 0x35 writes colour 5
                // four times.
                for (int bits = value >> shift; bits-- >= 0;)
                {
                    out[outPos++] = color;
                }
            }
        }

        return out;
    }

    /**
     * Returns the pixel width of a whole string, keeping the caller's text range and layout
     * results, since layoutText calls this for inline arguments mid-layout.
     */
    private int measureText(String text)
    {
        if (text == null)
        {
            return 0;
        }

        int savedStart = textStart;
        int savedEnd = textEnd;
        int savedWidth = textWidth;
        int savedHeight = textHeight;

        textStart = -1;
        textEnd = -1;

        layoutText(text);

        int width = textWidth;
        textWidth = savedWidth;
        textHeight = savedHeight;
        textStart = savedStart;
        textEnd = savedEnd;
        return width;
    }

    /** Lay out text: parse control codes, measure glyph widths, and compute total width/height */
    final void layoutText(String text)
    {
        int savedNumber = numberArgIndex;
        int savedString = stringArgIndex;

        textWidth = 0;
        textHeight = frameOffsetY[0] & 0xff;

        int rowWidth = 0;
        int lineStart = 0;
        // Only the textStart..textEnd range is laid out, so drawTextLines can measure one line.
        int start = (textStart >= 0) ? textStart : 0;
        int end = (textEnd >= 0) ? textEnd : text.length();

        for (int i = start; i < end; i++)
        {
            char ch = text.charAt(i);
            int glyph;

            if (ch <= 32)
            {
                if (ch == 32)
                {
                    // A space advances by the width of frame 0.
                    rowWidth += frameOffsetX[0] & 0xff;
                    continue;
                } else if (ch == 10)
                {
                    if (rowWidth > textWidth)
                    {
                        textWidth = rowWidth;
                    }
                    rowWidth = 0;
                    // Each newline adds lineGap plus frame 0's height; with height 10 and gap 2,
                    // two lines measure 22.
                    textHeight += lineGap + (frameOffsetY[0] & 0xff);
                    continue;
                } else if (ch == 1)
                {
                    i++; // skip palette index byte
                    continue;
                } else
                {
                    if (ch != 2)
                    {
                        continue;
                    }
                    i++;
                    // The next char's code is taken directly as the glyph group.
                    glyph = text.charAt(i); // special character
                }
            } else if (ch == 94)
            {
                i++;
                char cmd = text.charAt(i);
                // ^D and ^S add the width of the next number or string argument; other ^ commands
                // have no width.
                if (cmd == 68 || cmd == 83)
                {
                    rowWidth += (cmd == 68) ?
                        measureText(numberArgs[numberArgIndex++] + "") :
                        measureText(stringArgs[stringArgIndex++]);
                }
                continue;
            } else if (ch == 124)
            {
                // '|' stands for the first entry text string.
                rowWidth += measureText(GameCanvas.entryText[0]);
                continue;
            } else
            {
                glyph = charIndexMap[ch] & 0xff;
            }

            // Advance is the first piece's frame width plus its x offset plus the spacing in
            // pieceData[1]: width 6, offset 0, spacing 1 gives "AB" 7+7-1=13 after the trim below.
            rowWidth += (frameOffsetX[pieceData[groupFirstPiece[glyph] << 2] & 0xff] & 0xff)
                     + pieceData[(groupFirstPiece[glyph] << 2) + 1] + pieceData[1];
        }

        if (rowWidth > textWidth)
        {
            textWidth = rowWidth;
        }
        if (textWidth > 0)
        {
            // Removes the spacing added after the last glyph.
            textWidth -= pieceData[1];
        }

        // Layout must not consume arguments, so drawing later reads them from the same positions.
        numberArgIndex = savedNumber;
        stringArgIndex = savedString;
    }

    /**
     * Draws a white rounded box with a black outline and the text centred inside; capacity is the
     * box width and offsetX, offsetY move the box and text together from the screen centre.
     */
    final void drawMessageBox(Graphics g, String text, int offsetX, int offsetY, int capacity)
    {
        layoutText(text);
        // Ten pixels of padding in total, 5 on each side.
        textWidth += 10;
        textHeight += 10;

        // The box is centred on the 208-wide screen; a capacity of 160 gives boxX 24 + offsetX.
        // boxTextX is the line start used after ^L.
        int boxX = (208 - capacity >> 1) + offsetX;
        boxTextX = boxX + 4;

        g.setColor(16777215);
        // The box's height is the text height plus padding, centred on the 208-pixel height.
        g.fillRoundRect(boxX, (208 - textHeight >> 1) + offsetY, capacity, textHeight, 10, 10);
        g.setColor(0);
        g.drawRoundRect(boxX, (208 - textHeight >> 1) + offsetY, capacity, textHeight, 10, 10);

        // Anchor 3 centres horizontally and vertically on the screen centre, 104, 104.
        drawTextLines(g, text, 104 + offsetX, 104 + offsetY, 3);
    }

    /**
     * Stores an argument for ^D and rewinds the cursor so drawing reads from slot 0.
     */
    static void setNumberArg(int value, int index)
    {
        numberArgs[index] = value;
        numberArgIndex = 0;
    }

    /**
     * Stores an argument for ^S and rewinds the cursor likewise.
     */
    static void setStringArg(String value, int index)
    {
        stringArgs[index] = value;
        stringArgIndex = 0;
    }

    static void resetArgs()
    {
        stringArgIndex = 0;
        numberArgIndex = 0;
    }

    /**
     * Draws an inline argument in full at the current cursor; adding pieceData[2] cancels the
     * subtraction in drawTextInternal so it shares the line's y. Returns the cursor after it.
     */
    private int drawTextBaseline(Graphics g, String text, int x, int y, int anchor)
    {
        int savedStart = textStart;
        int savedEnd = textEnd;
        textStart = -1;
        textEnd = -1;

        int result = drawText(g, text, x, y + pieceData[2], anchor);

        textStart = savedStart;
        textEnd = savedEnd;
        return result;
    }

    final int drawText(Graphics g, String text, int startX, int startY, int anchor)
    {
        // Leaves any palette set by control codes in effect after the call.
        return drawTextInternal(g, text, startX, startY, anchor, false);
    }

    /**
     * Restores the palette that was current before the call.
     */
    final int drawTextRestore(Graphics g, String text, int startX, int startY, int anchor)
    {
        return drawTextInternal(g, text, startX, startY, anchor, true);
    }

    /**
     * Draws text from startX, startY and returns the x after the last glyph; anchor bit 8
     * right-aligns, 1 centres horizontally, 32 bottom-aligns and 2 centres vertically.
     */
    private int drawTextInternal(Graphics g, String text, int startX, int startY, int anchor, boolean updatePalette)
    {
        // Glyphs are placed at the line y minus the baseline offset of piece 0.
        int lineY = startY - pieceData[2];

        // 43 is 32|8|2|1: layout runs only when an alignment bit needs the text size.
        if ((anchor & 43) != 0)
        {
            layoutText(text);

            if ((anchor & 8) != 0)
            {
                startX -= textWidth;
            } else if ((anchor & 1) != 0)
            {
                startX -= textWidth >> 1;
            }

            if ((anchor & 32) != 0)
            {
                lineY -= textHeight;
            } else if ((anchor & 2) != 0)
            {
                lineY -= textHeight >> 1;
            }
        }

        // After ^L, lines start at boxTextX rather than startX.
        int cursorX = (rightAlign == 0) ? startX : boxTextX;
        int savedPalette = currentPalette;

        int start = (textStart >= 0) ? textStart : 0;
        int end = (textEnd >= 0) ? textEnd : text.length();

        for (int i = start; i < end; i++)
        {
            char ch = text.charAt(i);
            int glyph;

            if (ch <= 32)
            {
                if (ch == 32)
                {
                    cursorX += frameOffsetX[0] & 0xff;
                    continue;
                } else if (ch == 10)
                {
                    cursorX = (rightAlign == 0) ? startX : boxTextX;
                    lineY += lineGap + (frameOffsetY[0] & 0xff);
                    continue;
                } else if (ch == 1)
                {
                    i++;
                    // The next char's code becomes the palette index.
                    currentPalette = text.charAt(i);
                    continue;
                } else
                {
                    if (ch != 2)
                    {
                        continue;
                    }
                    i++;
                    glyph = text.charAt(i);
                }
            } else if (ch == 94)
            {
                i++;
                char cmd = text.charAt(i);
                // ^0 to ^9 select palettes 0 to 9.
                if (cmd >= 48 && cmd <= 57)
                {
                    currentPalette = cmd - 48;
                } else if (cmd == 76)
                {
                    rightAlign = 1;
                    cursorX = boxTextX;
                } else if (cmd == 78)
                {
                    rightAlign = 0;
                    cursorX = startX;
                } else if (cmd == 68 || cmd == 83)
                {
                    // Unlike layout, drawing advances the argument cursors, so successive ^D or ^S
                    // read successive slots, across lines too.
                    cursorX = drawTextBaseline(g,
                        (cmd == 68) ? numberArgs[numberArgIndex++] + "" : stringArgs[stringArgIndex++],
                        cursorX, lineY, 0);
                }
                continue;
            } else if (ch == 124)
            {
                cursorX = drawTextBaseline(g, GameCanvas.entryText[0], cursorX, lineY, 0);
                continue;
            } else
            {
                glyph = charIndexMap[ch] & 0xff;
            }

            // Each glyph is drawn unmirrored, with its top at lineY.
            drawFrame(g, glyph, cursorX, lineY, 0, 0, 0);
            cursorX += (frameOffsetX[pieceData[groupFirstPiece[glyph] << 2] & 0xff] & 0xff)
                     + pieceData[(groupFirstPiece[glyph] << 2) + 1] + pieceData[1];
        }

        if (updatePalette)
        {
            currentPalette = savedPalette;
        }
        return cursorX;
    }

    /** Draw multiple lines of text, each at a fixed vertical spacing */
    final void drawTextLines(Graphics g, String text, int x, int y, int anchor)
    {
        int lineCount = 0;
        int textLen = text.length();
        // Room for 99 newlines plus the final end.
        int[] lineEnds = new int[100];

        for (int i = 0; i < textLen; i++)
        {
            if (text.charAt(i) == '\n')
            {
                lineEnds[lineCount++] = i;
            }
        }
        lineEnds[lineCount++] = textLen;

        int lineSpacing = lineGap + (frameOffsetY[0] & 0xff);
        if ((anchor & 32) != 0)
        {
            // Bottom anchoring raises the first line so the last sits at y.
            y -= lineSpacing * (lineCount - 1);
        } else if ((anchor & 2) != 0)
        {
            // Multiplication binds tighter than the shift: 3 lines spaced 12 move up (12*2)>>1 =
            // 12.
            y -= lineSpacing * (lineCount - 1) >> 1;
        }

        for (int line = 0; line < lineCount; line++)
        {
            textStart = (line > 0) ? lineEnds[line - 1] + 1 : 0;
            textEnd = lineEnds[line];
            drawText(g, text, x, y + line * lineSpacing, anchor);
        }

        // Restores whole-string range so later calls are not clipped to the last line.
        textStart = -1;
        textEnd = -1;
    }
}
