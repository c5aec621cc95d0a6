/*
 * Runs a menu that first loads its own packed resource in small steps, then lets the user page
 * through up to four items, each of which may carry a URL. initialize reads the resource index and
 * the item URLs, and setTitle resets to the loading screen. After that, each handleKey call either
 * performs one loadStep or handles a key, and render draws the current state. The readers share
 * the static readOffset cursor and entry cache, so parsing calls must not interleave.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Loading screen and menu, drawn for a fixed 208x208 screen. handleKey advances it one step per
 * call, and render draws the current state.
 */
public final class LoadingMenu {
    
    /**
     * Colors follow the absolute row dy, not dy - y. They blend from colorFrom at row 0 to colorTo
     * at row 104, then back. With 0 to 250: row 52 is blue 125, row 104 is 250, and row 156 is 125
     * again.
     */
    private static void fillGradient(Graphics graphics, int x, int y, int width, int height, int colorFrom, int colorTo) {
        // Row 104 is the turning row, half of the 208-row screen.
        int gradientHeight = 104;
        int deltaRed = (colorFrom >> 16);
        int deltaGreen = (colorFrom >> 8) & 0xff;
        int deltaBlue = colorFrom & 0xff;
        int targetRed = (colorTo >> 16);
        int targetGreen = (colorTo >> 8) & 0xff;
        int targetBlue = colorTo & 0xff;
        int currentRed = deltaRed;
        int currentGreen = deltaGreen;
        int currentBlue = deltaBlue;
        int stepRed = targetRed - deltaRed;
        int stepGreen = targetGreen - deltaGreen;
        int stepBlue = targetBlue - deltaBlue;
        // Clamp the area to the 208x208 screen.
        if(y + height > 208)
            height = 208 - y;
        if(x + width > 208)
            width = 208 - x;
        for(int dy = y; dy < y + height; dy++) {
            int colorOffset = 0;
            if(dy < gradientHeight) {
                colorOffset = dy;
            }
            else if(dy == gradientHeight) {
                currentRed = targetRed;
                currentGreen = targetGreen;
                currentBlue = targetBlue;
            }
            else {
                // Past row 104 the base is colorTo and the offset is negative, so the color moves
                // back toward colorFrom.
                colorOffset = gradientHeight - dy;
            }
            // A row's channel is base + step * offset / 104 in integer math. With 0 to 250, row
            // 130 gives 250 + 250 * -26 / 104 = 250 - 62 = 188.
            graphics.setColor(currentRed + stepRed * colorOffset / gradientHeight, currentGreen + stepGreen * colorOffset / gradientHeight, currentBlue + stepBlue * colorOffset / gradientHeight);
            graphics.drawLine(x, dy, x + width, dy);
        }
    }
    
    /**
     * With width 96, maxValue 9 and value 3, fillWidth is 92 * 3 / 9 + 1 = 31. The starting
     * loadProgress of -1 gives a negative width, and fillRect then draws nothing.
     */
    private static void drawProgressBar(Graphics graphics, int y, int width, int value, int maxValue) {
        if(value > maxValue)
            value = maxValue;
        int x = (208 - width) / 2;
        int height = 6;
        int border = 1;
        int padding = 2;
        // -1 sets white, since setColor keeps only the low 24 bits.
        graphics.setColor(-1);
        graphics.drawRect(x, y, width, height);
        int fillWidth = (width - padding - padding) * value / maxValue + border;
        graphics.setColor(0xff0000);
        graphics.fillRect(x + border + 1, y + border + 1, fillWidth, height / 2);
    }
    
    /**
     * Reads an indexed resource: a 2-byte little-endian count N, then N 4-byte little-endian
     * offsets, then the entry bytes. Entry j spans offsets j to j+1, so N - 1 entries exist. For
     * example, count 3 with offsets 0, 10, 25 gives entries of 10 and 15 bytes, with the data
     * starting at byte 14. loadData caches every entry. Any exception, such as a missing resource,
     * returns false.
     */
    private static boolean loadResource(String name, boolean loadData) {
        clearResources();
        resourcePath= name;
        try {
            System.gc();
            InputStream stream = "a".getClass().getResourceAsStream(name);
            System.gc();
            entryCount = stream.read() & 0xff;
            entryCount += (stream.read() & 0xff) << 8;
            entryOffsets = new int[entryCount];
            for(int i = 0; i < entryCount; i++) {
                entryOffsets[i]  =  stream.read() & 0xff;
                entryOffsets[i] += (stream.read() & 0xff) << 8;
                entryOffsets[i] += (stream.read() & 0xff) << 16;
                entryOffsets[i] += (stream.read() & 0xff) << 24;
            }
            if(loadData) {
                entryData = new byte[entryCount][];
                for(int j = 0; j < entryCount - 1; j++) {
                    int offset;
                    // Zero-length entries stay null, and readEntry returns null for them before it
                    // looks at the cache.
                    if((offset = entryOffsets[j + 1] - entryOffsets[j]) > 0) {
                        entryData[j] = new byte[offset];
                        stream.read(entryData[j]);
                    }
                }
            }
            stream.close();
            System.gc();
        }
        catch(Exception _ex) {
            return false;
        }
        return true;
    }
    
    private static void clearResources() {
        resourcePath = null;
        entryOffsets = null;
        entryData = (byte[][])null;
        entryCount = 0;
        System.gc();
    }
    
    /**
     * Valid indices are 0 to entryCount - 2. A cached entry comes back as the shared array unless
     * copyData is set, so edits reach the cache. When nothing is cached, the file is reopened and
     * the header plus the offset are skipped: count 3 with offset 10 skips 2 + 12 + 10 = 24 bytes.
     * A failure returns null.
     */
    private static byte[] readEntry(int entryIndex, boolean copyData) {
        if(entryIndex < 0 || entryIndex >= entryCount - 1)
            return null;
        byte data[];
        int entrySize;
        if((entrySize = entryOffsets[entryIndex + 1] - entryOffsets[entryIndex]) == 0)
            return null;
        if(entryData != null) {
            if(copyData) {
                data = new byte[entrySize];
                System.arraycopy(entryData[entryIndex], 0, data, 0, entrySize);
                return data;
            }
            return entryData[entryIndex];
        }
        data = null;
        try {
            InputStream stream = "a".getClass().getResourceAsStream(resourcePath);
            stream.skip(2 + 4 * entryCount + entryOffsets[entryIndex]);
            data = new byte[entrySize];
            stream.read(data);
            stream.close();
        }
        catch(Exception _ex) {
        }
        System.gc();
        return data;
    }
    
    /**
     * Little-endian: the bytes 0x34, 0x12 give 0x1234. Each call advances the shared readOffset by
     * 2.
     */
    private static int readUShort(byte data[]) {
        return (data[readOffset++] & 0xff) + ((data[readOffset++] & 0xff) << 8);
    }
    
    private static byte readByte(byte data[]) {
        // The cast makes the value signed again, so callers mask it with 0xff.
        return (byte)(data[readOffset++] & 0xff);
    }
    
    private static Image readImage(byte data[]) {
        // Each record is a 2-byte length followed by that many encoded bytes, and readOffset ends
        // just past them.
        int offset = readUShort(data);
        Image img = Image.createImage(data, readOffset, offset);
        readOffset += offset;
        return img;
    }
    
    /**
     * Sets one palette color of the PNG at data[startOffset, startOffset + length) in place and
     * decodes the result. If there is no palette tag, nextOffset stays 0 and reading nextOffset -
     * 4 throws. If there are several matches in the range, the last one wins.
     */
    private static Image recolorImage(byte data[], int startOffset, int length, int colorIndex, int newColor) {
        // locate the PNG palette (PLTE) chunk
        int nextOffset = 0;
        for(int i = startOffset; i < startOffset + length; i++) {
            if((data[i] & 0xff) == 80 && (data[i + 1] & 0xff) == 76 && (data[i + 2] & 0xff) == 84 && (data[i + 3] & 0xff) == 69)
                nextOffset = i;
        }
        
        int chunkLength = ((data[nextOffset - 4] << 24) & 0xff000000) + ((data[nextOffset - 3] << 16) & 0xff0000) + ((data[nextOffset - 2] << 8) & 0xff00) + ((data[nextOffset - 1] << 0) & 0xff);
        // Palette entries are 3 bytes, red first, starting 4 bytes past the tag: index 1 with the
        // tag at 37 puts red at 44.
        data[nextOffset + 4 + 3 * colorIndex] = (byte)((newColor & 0xff0000) >> 16);
        data[nextOffset + 4 + 3 * colorIndex + 1] = (byte)((newColor & 0xff00) >> 8);
        data[nextOffset + 4 + 3 * colorIndex + 2] = (byte)(newColor & 0xff);
        // The CRC covers the tag plus the data, chunkLength + 4 bytes, and is written big-endian
        // right after the data.
        byte[] chunk = new byte[chunkLength + 4];
        System.arraycopy(data, nextOffset, chunk, 0, chunkLength + 4);
        
        // recompute the CRC of the modified chunk
        long[] crcTable = new long[256];
        // Builds the standard reflected CRC-32 table that PNG uses, with polynomial 0xedb88320.
        for(int m = 0; m < 256; m++) {
            long crcValue = m;
            for(int l = 0; l < 8; l++) {
                if((crcValue & 1L) == 1L)
                    crcValue = 0xedb88320L ^ ((crcValue >> 1));
                else
                    crcValue >>= 1;
            }
            crcTable[m] = crcValue;
        }
        long crc = 0xffffffffL;
        for(int k = 0; k < chunk.length; k++)
            crc = crcTable[(int)(crc ^ chunk[k]) & 0xff] ^ (crc >> 8);
        long finalCrc = crc ^ 0xffffffffL;
        
        data[nextOffset + 4 + chunkLength] = (byte)((finalCrc & 0xff000000) >> 24);
        data[nextOffset + 4 + chunkLength + 1] = (byte)((finalCrc & 0xff0000) >> 16);
        data[nextOffset + 4 + chunkLength + 2] = (byte)((finalCrc & 0xff00) >> 8);
        data[nextOffset + 4 + chunkLength + 3] = (byte)((finalCrc & 0xff) >> 0);
        System.gc();
        
        return Image.createImage(data, startOffset, length);
    }
    
    /**
     * textEnds holds unsigned end offsets, and a string runs from the previous end to one byte
     * before its own. Ends of 30 and 45 give entry 3 a start of 30 and a length of 14.
     */
    private static void drawTextEntry(int index, Graphics graphics, int x, int y, int anchor) {
        int start = index == 0 ? 0 : textEnds[index - 1] & 0xffff;
        int length = (textEnds[index] & 0xffff) - start - 1;
        if(length != 0)
            drawTextLines(textData, start, length, graphics, x, y, anchor);
    }
    
    /**
     * Makes two passes over the bytes: the first measures each line, maxLineWidth and textHeight,
     * and the second draws glyphs from the font image. Byte 10 ends a line, and byte 0 takes the
     * next byte as the font index. Each glyph adds its width plus charSpacing, and the trailing
     * spacing is removed from each line.
     */
    private static void drawTextLines(byte[] data, int start, int length, Graphics graphics, int x, int y, int anchor) {
        lineWidths[0] = 0;
        maxLineWidth = 0;
        int lineIndex = 0;
        for(int i = start; i < start + length; i++) {
            int value;
            if((value = data[i] & 0xff) == 10 && lineIndex < 6) {
                lineWidths[lineIndex] -= charSpacing;
                if(lineWidths[lineIndex] > maxLineWidth)
                    maxLineWidth = lineWidths[lineIndex];
                lineWidths[++lineIndex] = 0;
                continue;
            }
            if(value != 0 && value != 1)
                lineWidths[lineIndex] += glyphRegions[value][2] + charSpacing;
        }
        
        lineWidths[lineIndex] -= charSpacing;
        if(lineWidths[lineIndex] > maxLineWidth)
            maxLineWidth = lineWidths[lineIndex];
        // 2 lines with lineHeight 12 and lineSpacing -1 give 24 - 1 = 23.
        textHeight = (lineIndex + 1) * lineHeight + lineIndex * lineSpacing;
        
        // A one-shot flag, cleared so that the next call draws. It is why selectItem may pass a
        // null Graphics.
        if(measureOnly) {
            measureOnly = false;
            return;
        }
        
        int drawY = y + (lineSpacing * lineIndex / 2);
        lineIndex = 0;
        // Graphics anchor bits: 0x20 BOTTOM lifts the block by its height and 2 VCENTER by half of
        // it. Below, 8 RIGHT and 1 HCENTER shift each line by its own width.
        if((anchor & 0x20) != 0)
            drawY -= textHeight;
        else if((anchor & 2) != 0)
            drawY -= textHeight >> 1;
        int drawX = x;
        boolean isNewLine = true;
        for(int pos = start; pos < start + length; pos++) {
            int charIndex = data[pos] & 0xff;
            
            if(isNewLine) {
                drawX = x;
                if((anchor & 8) != 0)
                    drawX -= lineWidths[lineIndex];
                else if((anchor & 1) != 0)
                    drawX -= lineWidths[lineIndex] >> 1;
                isNewLine = false;
            }
            if(charIndex == 10 && lineIndex < 6) {
                drawY += lineHeight + lineSpacing;
                lineIndex++;
                isNewLine = true;
                continue;
            }
            if(charIndex == 0) {
                // The font switch consumes two bytes and lasts until this call ends.
                fontIndex = data[++pos] & 0xff;
                continue;
            }
            graphics.setClip(drawX, drawY, glyphRegions[charIndex][2], glyphRegions[charIndex][3]);
            graphics.drawRegion(fontImages[fontIndex], glyphRegions[charIndex][0], glyphRegions[charIndex][1], glyphRegions[charIndex][2], glyphRegions[charIndex][3], 0, drawX, drawY, 20);
            drawX += glyphRegions[charIndex][2] + charSpacing;
        }
        // Restores the full clip and font 0 for the next string.
        graphics.setClip(0, 0, 208, 208);
        fontIndex = 0;
    }
    
    /**
     * Only the index is read, which is enough to know the resource exists. With LOADSTEPS 9,
     * handleKey runs loadStep 0 to 9 over ten calls and opens the menu on the eleventh.
     */
    public static void initialize() {
        menuEnabled = loadResource("/dataIGP", false);
        if(menuEnabled)
            readAppUrls();
        LOADSTEPS = 9;
    }
    
    /**
     * Fills four slots from app properties in a fixed order. A missing or empty value keeps the
     * slot with no URL, DEL in any case drops it, NO keeps it with no URL, and anything else is
     * kept trimmed. For example, missing, DEL, a URL and no give activeItems 0, 2, 3 and itemCount
     * 3.
     */
    private static void readAppUrls() {
        String names[] = new String[] {
            "URL-DOGZ", "URL-BUBA", "URL-DEHO", "URL-OPERATOR"
        };
        int index = 0;
        activeItems = new int[4];
        itemUrls = new String[4];
        itemCount = 0;
        for(int i = 0; i < 4; i++) {
            itemUrls[i] = GloftCATZ.instance.getAppProperty(names[index++]);
            if(itemUrls[i] == null || itemUrls[i].length() == 0) {
                itemUrls[i] = null;
                activeItems[itemCount++] = i;
                continue;
            }
            itemUrls[i] = itemUrls[i].trim();
            if(itemUrls[i].toUpperCase().compareTo("DEL") == 0)
                continue;
            activeItems[itemCount++] = i;
            if(itemUrls[i].toUpperCase().compareTo("NO") == 0)
                itemUrls[i] = null;
        }
        
        // If every slot is DEL, the menu is turned off.
        menuEnabled = itemCount > 0;
    }
    
    /**
     * loadProgress -1 makes the next handleKey run step 0. activeItems must exist, so initialize
     * has to have found the resource.
     */
    public static void setTitle(String s) {
        title = s;
        loadProgress = -1;
        menuState = 0;
        cursorIndex = 0;
        selectedItem = activeItems[0];
        fontIndex = 0;
        lineWidths = new int[6];
    }
    
    private static boolean isItemActive(int index) {
        boolean flag = false;
        for(int i = 0; i < itemCount; i++) {
            if(activeItems[i] == index) {
                flag = true;
                break;
            }
        }
        return flag;
    }
    
    private static void loadStep(int index) {
        readOffset = 0;
        int itemIndex;
        // Steps 6 to 8 give itemIndex 1 to 3. An inactive slot skips the step, and an active one
        // first gets buttonImages[6] as a fallback. Step 5 gives 0 and is not checked.
        if((itemIndex = index - 5) > 0 && itemIndex < 4) {
            if(!isItemActive(itemIndex))
                return;
            itemImages[itemIndex] = buttonImages[6];
        }
        switch(index) {
            case 0:
                buttonImages = new Image[7];
                itemImages = new Image[4];
                return;
                
            case 1:
                loadResource("/dataIGP", true);
                return;
                
            case 2:
                // Layout: a skipped ushort, the text length and bytes, another skipped ushort,
                // then the string count and count - 1 ends; the last end is the text length. The
                // text is copied because step 9 frees the cache.
                byte data[] = readEntry(0, false);
                int dataLen;
                readUShort(data);
                textData = new byte[dataLen = readUShort(data)];
                System.arraycopy(data, readOffset, textData, 0, dataLen);
                readOffset += dataLen;
                readUShort(data);
                int stringCount;
                textEnds = new short[stringCount = data[readOffset++] & 0xff | (data[readOffset++] & 0xff) << 8];
                for(int m = 0; m < stringCount - 1; m++)
                    textEnds[m] = (short)((data[readOffset++] & 0xff) + ((data[readOffset++] & 0xff) << 8));
                textEnds[stringCount - 1] = (short)dataLen;
                return;
                
            case 3:
                fontImages = new Image[2];
                glyphRegions = new byte[256][4];
                byte imageData[];
                // The first ushort is the PNG length, and readOffset is reset so that readImage
                // reads the same prefix. The plain font is decoded before recolorImage edits the
                // shared cached bytes, which makes font 1 with palette entry 1 set to red.
                int imageLen = readUShort(imageData = readEntry(1, false));
                readOffset = 0;
                fontImages[0] = readImage(imageData);
                fontImages[1] = recolorImage(imageData, 2, imageLen, 1, 0xff0000);
                // A byte count is followed by 5-byte records of character, x, y, width and height,
                // so a count of 50 gives 10 glyphs. The values go into signed bytes, so each must
                // stay at or below 127. lineHeight ends up as the tallest glyph.
                int glyphCount = readUShort(imageData) / 5;
                for(int m = 0; m < glyphCount; m++) {
                    int charIndex = readByte(imageData) & 0xff;
                    glyphRegions[charIndex][0] = readByte(imageData);
                    glyphRegions[charIndex][1] = readByte(imageData);
                    glyphRegions[charIndex][2] = readByte(imageData);
                    glyphRegions[charIndex][3] = readByte(imageData);
                    lineHeight = glyphRegions[charIndex][3] > lineHeight ? (int)glyphRegions[charIndex][3] : lineHeight;
                }
                
                return;
            case 4:
                // Images 0 and 1 are the left arrow, highlighted and plain; 2 and 3 are the same
                // for the right arrow; 4 and 5 are the bottom corner buttons; 6 is the fallback.
                byte buttonData[] = readEntry(2, false);
                for(int m = 0; m < 7; m++)
                    buttonImages[m] = readImage(buttonData);
                return;
                
            case 5:
            case 6:
            case 7:
                // Entries 3 to 5 hold the images for items 0 to 2, and entry 6 holds item 3's
                // image followed by the extra image.
                byte mData[] = readEntry(3 + itemIndex, false);
                itemImages[itemIndex] = readImage(mData);
                return;
                
            case 8:
                byte lData[] = readEntry(6, false);
                itemImages[3] = readImage(lData);
                extraImage = readImage(lData);
                return;
                
            case 9:
                // Everything needed has already been copied or decoded, so the raw data is
                // released.
                clearResources();
                break;
        }
    }
    
    /**
     * With full, fonts, buttons, text and the resource are also freed; otherwise only the item
     * images go.
     */
    private static void unloadResources(boolean full) {
        if(full) {
            clearResources();
            glyphRegions = (byte[][])null;
            fontImages[0] = null;
            fontImages[1] = null;
            fontImages = null;
            for(int i = 0; i < 7; i++)
                buttonImages[i] = null;
            buttonImages = null;
        }
        for(int i = 0; i < 4; i++)
            itemImages[i] = null;
        if(full)
            itemImages = null;
        if(full)
            extraImage = null;
        if(full) {
            textEnds = null;
            textData = null;
            lineWidths = null;
            title = null;
        }
        System.gc();
    }
    
    /**
     * Returns true when the menu is done (disabled or exited) and false while it stays. State 0
     * runs one loadStep per call, whatever the key. In state 1, keys 3 and 4 move back and forward
     * with wrap, key 5 stores the URL and key 6 begins the exit; other keys do nothing.
     */
    public static boolean handleKey(int key) {
        if(!menuEnabled)
            return true;
        switch(menuState) {
            case 0:
                if(loadProgress++ >= LOADSTEPS) {
                    selectItem();
                    menuState = 1;
                } else
                    loadStep(loadProgress);
                break;
                
            case 1:
                switch(key) {
                    case 4:
                        break;
                        
                    case 3:
                        if(itemCount > 1) {
                            // With 3 items, cursor 0 wraps to 2. leftArrowActive also skips the
                            // forward move below.
                            if(cursorIndex-- == 0)
                                cursorIndex = itemCount - 1;
                            leftArrowActive = true;
                            break;
                        }
                        return false;
                        
                    case 5:
                        String url;
                        if((url = itemUrls[selectedItem]) != null && url.length() > 0)
                            pendingUrl = url;
                        return false;
                        
                    case 6:
                        // Exit takes two calls: this one, then state 3, which unloads and returns
                        // true.
                        menuState = 3;
                        return false;
                        
                    default:
                        return false;
                }
                if(itemCount > 1) {
                    if(!leftArrowActive) {
                        // With 3 items, cursor 2 wraps to 0.
                        if(cursorIndex++ == itemCount - 1)
                            cursorIndex = 0;
                        rightArrowActive = true;
                    }
                    selectItem();
                }
                break;
                
            case 3:
                unloadResources(true);
                return true;
        }
        return false;
    }
    
    /**
     * Items 0 to 2 use text 7 and item 3 uses text 6. The text is measured without drawing to size
     * the box. A box of height 28 for item 3 gives boxY = 208-28-62 = 118.
     */
    private static void selectItem() {
        selectedItem = activeItems[cursorIndex];
        selectedHasUrl = itemUrls[selectedItem] != null && itemUrls[selectedItem].length() > 0;
        drawHasUrl = selectedHasUrl;
        textIndex = 6;
        if(selectedItem < 3)
            textIndex = 7;
        measureOnly = true;
        // Anchor 3 is HCENTER | VCENTER.
        drawTextEntry(textIndex, null, 0, 0, 3);
        boxWidth = maxLineWidth + 4;
        // The -2 and +2 cancel. A widest line of 60 gives boxWidth 64 and boxX 104 - 32 = 72.
        boxHeight = textHeight - 2 + 2;
        boxX = 104 - boxWidth / 2;
        boxY = 104 - boxHeight / 2;
        if(selectedItem >= 3)
            boxY = 208 - boxHeight - 15;
        if(selectedItem == 3)
            boxY = 208 - boxHeight - 62;
    }
    
    /**
     * State 3 draws nothing beyond setting the clip.
     */
    public static void render(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        if(!menuEnabled)
            return;
        switch(menuState) {
            case 0:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 208, 208);
                // loadProgress reaches 10 and is clamped to 9, which shows a full bar.
                drawProgressBar(graphics, 104, 96, loadProgress, LOADSTEPS);
                graphics.setColor(0xffffff);
                // System face, bold, medium size. Anchor 33 is HCENTER | BOTTOM, so the title sits
                // just above the bar.
                graphics.setFont(Font.getFont(0, 1, 0));
                graphics.drawString(title, 104, 99, 33);
                break;
                
            case 1:
                graphics.setClip(0, 0, 208, 208);
                // Only blue varies, from 0 at the top and bottom to 250 mid-screen; item 3 gets
                // plain black.
                int colorTo = 250;
                if(selectedItem == 3)
                    colorTo = 0;
                fillGradient(graphics, 0, 0, 208, 208, 0, colorTo);
                if(drawHasUrl)
                    graphics.drawImage(buttonImages[5], 2, 206, 36);
                graphics.drawImage(buttonImages[4], 206, 206, 40);
                int imageY = 0;
                int textY = 0;
                int anchor = 17;
                boolean hasItem = itemImages[selectedItem] != null;
                // Items 0 to 2 must have an image, since its height places the text. Height 40
                // gives textY = 104+45/2 = 126.
                if(selectedItem == 0 || selectedItem == 1 || selectedItem == 2) {
                    imageY = 5;
                    textY = 104 + ((5 + itemImages[selectedItem].getHeight()) / 2);
                    anchor = 3;
                }
                if(selectedItem == 3) {
                    imageY = 10;
                    graphics.drawImage(extraImage, 193, 193, 40);
                    drawTextEntry(4, graphics, 30, 45, 20);
                }
                if(hasItem)
                    graphics.drawImage(itemImages[selectedItem], 104, imageY, 17);
                if(selectedItem != 3)
                    drawTextEntry(selectedItem, graphics, 104, textY, anchor);
                boolean showNotification = selectedHasUrl;
                // Blinks: the box is shown while the milliseconds within each second exceed 500.
                if(showNotification && System.currentTimeMillis() % 1000L > 500L) {
                    graphics.setColor(0xff0000);
                    graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
                    drawTextEntry(textIndex, graphics, 104, boxY - 1, 17);
                }
                if(itemCount > 1) {
                    // A triangle wave with a 700 ms period: t / 50 % 14 runs from 0 to 13, so
                    // |phase - 7| - 3 runs from 4 down to -3 and back.
                    int arrowOffset = Math.abs(Math.abs((int)System.currentTimeMillis()) / 50 % 14 - 7) - 3;
                    int leftArrow = 1;
                    int rightArrow = 3;
                    if(leftArrowActive) {
                        leftArrow = 0;
                        animTicks++;
                    }
                    // Anchors 6 and 10 are VCENTER | LEFT and VCENTER | RIGHT.
                    graphics.drawImage(buttonImages[leftArrow], 2 + arrowOffset, 104, 6);
                    if(rightArrowActive) {
                        rightArrow = 2;
                        animTicks++;
                    }
                    graphics.drawImage(buttonImages[rightArrow], 206 - arrowOffset, 104, 10);
                    // Each highlighted arrow adds one per frame, so a highlight clears after five
                    // increments.
                    if(animTicks > 4) {
                        leftArrowActive = false;
                        rightArrowActive = false;
                        animTicks = 0;
                    }
                }
                break;
        }
    }
    
    static int LOADSTEPS;
    /**
     * Read by GloftCATZ.destroyApp.
     */
    public static String pendingUrl = null;
    static boolean menuEnabled;
    /**
     * 0 is loading, 1 is the menu, 3 is exiting.
     */
    static int menuState;
    static int loadProgress;
    static boolean leftArrowActive;
    static boolean rightArrowActive;
    static int animTicks;
    static int selectedItem;
    static int cursorIndex;
    static int itemCount;
    static boolean selectedHasUrl;
    static boolean drawHasUrl;
    static int textIndex;
    static int boxX;
    static int boxY;
    static int boxWidth;
    static int boxHeight;
    static Image itemImages[];
    static Image buttonImages[];
    static Image extraImage;
    static String title;
    static String itemUrls[];
    /**
     * Slot numbers that were kept, in order; only the first itemCount are used.
     */
    static int activeItems[];
    static byte textData[];
    static short textEnds[];
    private static int lineHeight;
    static int lineWidths[];
    static int textHeight;
    static int maxLineWidth;
    static boolean measureOnly;
    /**
     * A spacing of -1 overlaps glyphs by a pixel and lines by a row.
     */
    static int charSpacing = -1;
    static int lineSpacing = -1;
    private static Image fontImages[];
    private static byte glyphRegions[][];
    static int fontIndex;
    static String resourcePath;
    static int entryCount;
    static int entryOffsets[];
    static byte entryData[][];
    /**
     * The shared cursor of readUShort, readByte and readImage.
     */
    static int readOffset;
}
