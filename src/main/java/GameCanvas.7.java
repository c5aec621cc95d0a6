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
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 主游戏画布：负责资源加载与释放、关卡脚本解析以及菜单绘制。
 */
public final class GameCanvas extends Canvas implements Runnable {
    // ========== 资源释放与生命周期 ==========

    /**
     * Releases all game resources and runs the garbage collector.
     */
    static final void releaseResources3() {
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

        // The loop reads goalButton again on each pass, so it ends only when removeNode has
        // unlinked the head node.
        for (Actor node = goalButton; node != null; node = goalButton) {
            removeNode(node);
        }
        goalButton = null;
        fxA = null;
        fxB = null;
        buttonRight = null;
        buttonLeft = null;
        arrowPointer = null;
        buttonFire = null;
        cursorSprite2 = null;
        bossMarker = null;
        packBuffer = null;
        currentText = null;
        backdropStage = null;
        activeEffect = null;
        cursorMarker = null;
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
        upSprite = null;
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

                            actors[3].setUp(0, script[1], script[2]);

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

                                actors[script[0]].setUp(0, script[1], script[2]);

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
     * Loads the background image set selected by {@code mode2} and stores
     * its frames into {@code images}.
     *
     * @param assetId not used
     */
    static final void loadImages(int assetId) {
        // Only mode2 values 0 to 3 open a pack here.
        if (mode2 == 0) {
            openPack("/18");

        } else if (mode2 == 1) {
            openPack("/19");

        } else if (mode2 == 2) {
            openPack("/20");

        } else if (mode2 == 3) {
            openPack("/21");
        }

        byte[] pack = loadEntry(0);

        SpriteSheet panel;

        (panel = new SpriteSheet()).loadData(pack, 0);

        closePack();

        int cmd = 0;

        // Only modes 0 and 2 can choose palette 1, and only when lookupLevelRange returns
        // nonzero; all other cases use palette 0.
        if (mode2 == 0 || mode2 == 2) {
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
                if (--lastSubMenu < 0) {
                    lastSubMenu = itemCount;
                }
            } else if (keyStates[2] < 0 && ++lastSubMenu > itemCount) {
                lastSubMenu = 0;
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
        switch (bossTimer) {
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
            int textIndex = lastSubMenu > 0 && !LoadingMenu.menuEnabled ? lastSubMenu + 1 : lastSubMenu;
            // Rows start at y 109 and are cameraY apart: with a cameraY of 12, cursor 2 is drawn
            // at y 133 and highlighted from y 132.
            drawPanel(38, 109 + lastSubMenu * cameraY - 1, 132, 12);
            font.drawText(screenGraphics, getString(7 + textIndex), 58, 109 + lastSubMenu * cameraY, 20);
        } else if (menu == 1) {
            drawPanel(38, 122 + lastSubMenu * cameraY - 1, 132, 12);
            if (lastSubMenu == 0) {
                font.drawText(screenGraphics, getString(13 + lastSubMenu), 58, 122 + lastSubMenu * cameraY, 20);
            } else {
                // Options row 1 shows text 15, skipping text 14, to match drawOptionsMenu.
                font.drawText(screenGraphics, getString(13 + lastSubMenu + 1), 58, 122 + lastSubMenu * cameraY, 20);
            }
            String value = null;
            switch (lastSubMenu) {
                case 0:
                    // Level 0 gives text 16 and level 3 gives text 19; the two flags tell whether
                    // the level can still go down or up.
                    value = formatText(16 + bossTimer, bossTimer > 0, bossTimer < 3);
                    break;
                default:
                    break;
            }
            if (value != null) {
                font.drawText(screenGraphics, value, 150, 122 + lastSubMenu * cameraY, 24);
            }
        } else {
            // Confirm rows begin two row spacings below y 130.
            drawPanel(38, 130 + (lastSubMenu + 2) * cameraY - 1, 132, 12);
            // Text is chosen in reverse: cursor 0 shows text 25 and cursor 1 shows text 24.
            font.drawText(screenGraphics, getString(24 + (1 - lastSubMenu)), 104, 130 + (lastSubMenu + 2) * cameraY, 17);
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
                    value = formatText(16 + bossTimer, bossTimer > 0, bossTimer < 3);
                    break;
                default:
                    break;
            }
            if (value != null) {
                font.drawText(screenGraphics, value, 150, 122 + item * cameraY, 24);
            }
        }
    }

}
