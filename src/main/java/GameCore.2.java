/*
 * Runs the game canvas: a fixed-rate loop repaints it, and each paint updates the game, draws it
 * and then advances the key states. Key events update per-slot hold timers, which advanceKeyState
 * copies into keyStates2 once per frame; game logic reads only keyStates2. A selection ring shows
 * entries packed four ints each in cellCounts: handleInput moves the cursor and applies the
 * choice, and drawActors draws the ring and stores the camera offsets handleInput uses. It also
 * keeps a doubly linked draw list of Sprite nodes headed by exitPiece and ordered by depth keys,
 * handles transition and fade overlays, and pauses and resumes sound around visibility changes.
 */
import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCore extends Canvas implements Runnable {
    /**
     * Transition frame index: -1 means idle; drawTransition runs it from 0 up to 15, then sets it
     * back to -1.
     */
    static int frameCounter;
    static byte[] byteTable;
    static Actor focusActor;
    /**
     * Set back to Integer.MAX_VALUE whenever the game resumes from pause.
     */
    static int timerLimit = Integer.MAX_VALUE;
    static int auxValue;
    static Actor selectedActor;
    static Sprite mainNode;
    static SpriteSheet hud;
    static SpriteSheet auxSheet;
    static int counter;
    static int limit;
    static int offset;
    static int total;
    static int step;
    static int phase;
    /**
     * Per-actor bit flags, one per slot of actors; bits 0x2 and 0x4 of slots 6 and 7 are cleared
     * when their use counters run out.
     */
    static int[] actorFlags = new int[54];
    static Actor activeCharacter;
    /**
     * Shift applied to the ring centre by drawActors to keep it inside its clamp range, in 8.8
     * fixed point; handleInput adds it back when placing actors[4].
     */
    static int cameraOffsetX2;
    static int cameraOffsetY2;
    /**
     * Index of the highlighted ring entry, always kept in 0..blinkTimer3-1 by wrapping.
     */
    static int cursorIndex2;
    /**
     * Number of entries in the ring, each taking four ints in cellCounts.
     */
    static int blinkTimer3;
    /**
     * When true, and activeCharacter is set, drawActors draws the ring.
     */
    static boolean finished2;
    /**
     * Ring entries of four ints each: x offset, y offset, entry type and a disabled flag (1 means
     * disabled). With 28 ints it holds at most seven entries.
     */
    static int[] cellCounts = new int[28];
    static int bulletCount;
    /**
     * Value derived from the highlighted entry type each frame; -1 when the type has no mapping.
     * Flag 4 in dirtyFlags is set when it changes.
     */
    static int ammo2;
    static boolean fadeIn;
    static Actor[] actors = new Actor[54];
    static int screenId;
    static boolean refreshNeeded;
    static boolean repaintAll = true;
    static boolean menuFlag;
    static long timeout;
    static int comboCount;
    static SpriteSheet[] spriteSheets;
    static Image offscreenImage;
    static Graphics offscreenGraphics;
    static int cellOffsetX;
    static int menuState;
    static boolean optionToggle;
    static Sprite activeSprite;
    /**
     * Bit set of pending redraw work; 4 is set whenever the ring or its cursor changes, and
     * finishTransition sets all seven low bits.
     */
    static int dirtyFlags;
    static byte[] settingsBytes = new byte[5];
    static byte[] bufferBytes = new byte[6];
    static int chipCount;
    static int actionDone;
    static int keyCode;
    static boolean soundFlag;
    static int aimX;
    static int aimY;
    static int bossHealth;
    static int focusSelection;
    static int sceneState;
    static int exitState;
    static int drawState;
    /**
     * Head of the draw list; Sprite.sibling points toward the head and Sprite.child toward the
     * tail.
     */
    static Sprite exitPiece;
    static boolean exitOpen;
    static Actor activeActor;
    static boolean musicOn;
    static byte armorLevel;
    static byte damageLevel;
    static byte keyNext;
    static byte downTimer;
    static boolean loadingDone;
    /**
     * -1 disables drawFade; resetFocus sets it to 0 and finishTransition sets it back to -1.
     */
    static int fadeHeight;
    static short[] hitboxes;
    static short[] clipRects;
    static Graphics backBuffer;
    static long frameStartTime;
    /**
     * Per-slot key state latched once a frame: 1 means pressed this frame, larger positive values
     * count held frames, negative means released this frame.
     */
    static byte[] keyStates2;
    /**
     * Live per-slot key timers written by key events, in the same format as keyStates2, and
     * advanced by advanceKeyState.
     */
    static byte[] keyHoldTimers;
    static boolean paused2;
    static long clockNow;
    private boolean started;
    static int frameCount;
    static long frameDelta;
    private static long lastPaintTime;
    static long elapsedTime;
    static int pendingResult;
    static long startTime;
    static boolean forceDraw;
    static final String[] mimeTypes;
    static Random random;
    /**
     * Sound bytes, with soundTypes giving the index into mimeTypes used to create each Player.
     */
    private static byte[][] soundData;
    private static int[] soundTypes;
    private static Player[] players;
    /**
     * Sound playing per channel; pauseGame writes -1 to channel 0 when music is not to resume.
     */
    private static int[] playingSounds;
    static boolean keepMusic;

    /**
     * Runs one frame of the ring menu: a pending close from a disabled entry, cancel on slot 6,
     * cursor moves on slots 1 to 4, and confirm when slot 5 is released. When no key acts,
     * actors[4] follows the highlighted entry.
     */
    private static void handleInput() {
        // The old ammo2 is kept so that flag 4 is only raised when the mapped value really
        // changes.
        int prevAmmo = ammo2;
        ammo2 = -1;

        // Set one frame earlier when a disabled entry was confirmed; this frame closes the ring,
        // and goes to screen 67 if chipCount is 0.
        if (loadingDone) {
            loadingDone = false;
            setState(0);
            activeCharacter = null;
            activeActor = actors[4];
            finished2 = false;
            dirtyFlags |= 4;
            if (chipCount == 0) screenId = 67;
            return;
        }
        // Slot 6 is key 0 in mapKeyCode; a fresh press closes the ring and returns actors[4] to
        // the character's position.
        if (keyStates2[6] == 1) {
            setState(0);
            actors[4].posX = activeCharacter.posX;
            actors[4].posY = activeCharacter.posY;
            activeCharacter = null;
            activeActor = actors[4];
            finished2 = false;
            dirtyFlags |= 4;
            return;
        }

        // Slots 4 and 1 move the cursor forward and slots 3 and 2 move it back, wrapping at both
        // ends. Below keyCode 46 the do-while also skips disabled entries; for example, with three
        // entries and entry 1 disabled, pressing forward from 0 lands on 2.
        if (keyStates2[4] == 1 || keyStates2[1] == 1) {
            if (keyCode >= 46) {
                cursorIndex2++;
                if (cursorIndex2 >= blinkTimer3) cursorIndex2 = 0;
            } else {
                do {
                    cursorIndex2++;
                    if (cursorIndex2 >= blinkTimer3) cursorIndex2 = 0;
                } while (cellCounts[(cursorIndex2 << 2) + 3] == 1);
            }
        } else if (keyStates2[3] == 1 || keyStates2[2] == 1) {
            if (keyCode >= 46) {
                cursorIndex2--;
                if (cursorIndex2 < 0) cursorIndex2 = blinkTimer3 - 1;
            } else {
                do {
                    cursorIndex2--;
                    if (cursorIndex2 < 0) cursorIndex2 = blinkTimer3 - 1;
                } while (cellCounts[(cursorIndex2 << 2) + 3] == 1);
            }
        } else if (keyStates2[5] < 0) {
            keyStates2[5] = 0;

            // A disabled entry does not apply; it sets loadingDone so the next call closes the
            // ring, and calls initText.
            if (cellCounts[(cursorIndex2 << 2) + 3] == 1) {
                loadingDone = true;
                actionDone = 1;
                initText(1, 0x6c, 0xd, 0x2, -1, 1, null, -1);
                return;
            }

            // Kept so actors[4] can return to where the character stood once activeCharacter is
            // cleared below.
            Actor prevActor = activeCharacter;
            int typeIndex = (cursorIndex2 << 2) + 2;

            // Entry types: 34 and 35 call handleAction, 36 to 38 set actors[6], 43 calls
            // loadLevel, 45 to 47 set actors[7]; any other type just closes the ring.
            switch (cellCounts[typeIndex]) {
                case 34:
                    if (bulletCount == 0) { bulletCount = -1; }
                    // If tryCancelSelection returns false, the whole update stops here and the
                    // ring stays open.
                    if (!tryCancelSelection()) return;
                    if (activeCharacter == actors[0]) handleAction(7);
                    else if (activeCharacter == actors[1]) handleAction(39);
                    activeCharacter.flushEvent();
                    break;
                case 35:
                    if (bulletCount == 1) { bulletCount = -1; }
                    if (!tryCancelSelection()) return;
                    handleAction(8);
                    activeCharacter.flushEvent();
                    break;
                case 36:
                case 37:
                case 38:
                    if (keyCode != 85 || cellCounts[typeIndex] != 36) {
                        executeOpcode(31, 0);
                    }
                    {
                        // Types 36, 37 and 38 give 0, 1 and 2. The value is copied into
                        // bufferBytes[3], and types 37 and 38 spend one armorLevel or damageLevel
                        // use, clearing the matching actorFlags[6] bit once the count reaches 0.
                        int value = cellCounts[typeIndex] - 36;
                        actors[6].params[0] = value;
                        actors[0].refresh();
                        if (actors[1] != null) actors[1].refresh();

                        // Actors with flag 0x10 that are not in state 16 are put in mode 4.
                        if ((actors[0].flags & 0x10) != 0 && actors[0].state != 16) {
                            actors[0].mode = 4;
                        }
                        if (actors[1] != null && (actors[1].flags & 0x10) != 0 && actors[1].state != 16) {
                            actors[1].mode = 4;
                        }

                        activeCharacter.setParam(0, 1);
                        bufferBytes[3] = (byte)actors[6].params[0];

                        if (cellCounts[typeIndex] == 37) {
                            if (--armorLevel <= 0) {
                                actorFlags[6] &= ~0x2;
                            }
                        } else if (cellCounts[typeIndex] == 38) {
                            if (--damageLevel <= 0) {
                                actorFlags[6] &= ~0x4;
                            }
                        }
                    }
                    setState(0);
                    activeCharacter = null;
                    break;
                case 43:
                    // Stops with the ring still open when a character of type 6 or 7 picks this
                    // entry while actors[0] or actors[1] is in state 16, when a type 47 character
                    // picks it while actors[0] has kind 87 or 88, or, for any character, when
                    // actors[1] has kind 87 or 88.
                    if (activeCharacter.type == 6 && (actors[0].state == 16 ||
                            (actors[1] != null && actors[1].state == 16)) ||
                            activeCharacter.type == 7 && (actors[0].state == 16 ||
                            (actors[1] != null && actors[1].state == 16)) ||
                            activeCharacter.type == 47 && (actors[0].kind == 88 ||
                            actors[0].kind == 87) ||
                            actors[1] != null && (actors[1].kind == 88 ||
                                    actors[1].kind == 87)) {
                        return;
                    }
                    loadLevel(activeCharacter.type);
                    break;
                case 45:
                case 46:
                case 47:
                    // Before applying, opcode 31 runs for types 45 and 47 when keyCode is 85, and
                    // for type 46 when keyCode is 9.
                    if (keyCode == 85 && cellCounts[typeIndex] != 46) {
                        executeOpcode(31, 0);
                    }
                    if (keyCode == 9 && cellCounts[typeIndex] == 46) {
                        executeOpcode(31, 0);
                    }
                    {
                        // Types 45, 46 and 47 give 0, 1 and 2 for actors[7], copied into
                        // bufferBytes[4]. Type 46 spends a keyNext use and type 47 a downTimer
                        // use, clearing bit 0x2 or 0x4 of actorFlags[7] when the count reaches 0.
                        int value = cellCounts[typeIndex] - 45;
                        actors[7].params[0] = value;
                        actors[0].refresh();
                        if (actors[1] != null) actors[1].refresh();

                        // Actors with flag 0x20 that are not in state 16 are put in mode 5.
                        if ((actors[0].flags & 0x20) != 0 && actors[0].state != 16) {
                            actors[0].mode = 5;
                        }
                        if (actors[1] != null && (actors[1].flags & 0x20) != 0 && actors[1].state != 16) {
                            actors[1].mode = 5;
                        }

                        activeCharacter.setParam(0, 1);
                        bufferBytes[4] = (byte)actors[7].params[0];

                        if (cellCounts[typeIndex] == 46) {
                            if (--keyNext <= 0) {
                                actorFlags[7] &= ~0x2;
                            }
                            setState(0);
                            activeCharacter = null;
                            // This break only leaves the switch early; both paths close the ring
                            // the same way.
                            break;
                        } else if (cellCounts[typeIndex] == 47) {
                            if (--downTimer <= 0) {
                                actorFlags[7] &= ~0x4;
                            }
                        }
                    }
                    setState(0);
                    activeCharacter = null;
                    break;
                default:
                    setState(0);
                    activeCharacter = null;
                    break;
            }

            // activeCharacter is still set after types 34, 35 and 43, so actors[4] keeps its
            // position in those cases.
            if (activeCharacter == null) {
                actors[4].posX = prevActor.posX;
                actors[4].posY = prevActor.posY;
            }
            activeActor = actors[4];
            finished2 = false;
            dirtyFlags |= 4;
            return;
        }

        // Places actors[4] over the highlighted entry: character position plus the entry offset
        // plus the camera shift found by drawActors, all in 8.8 fixed point.
        int base = cursorIndex2 << 2;
        int curX = activeCharacter.posX;
        int curY = activeCharacter.posY;
        actors[4].posX = curX + cellCounts[base] + cameraOffsetX2;
        actors[4].posY = curY + cellCounts[base + 1] + cameraOffsetY2;

        // Types 36 to 41 and 45 to 50 come in pairs that give the same ammo2 value, such as 36 and
        // 39 giving 48.
        switch (cellCounts[base + 2]) {
            case 34: ammo2 = 62; break;
            case 35: ammo2 = 61; break;
            case 36:
            case 39: ammo2 = 48; break;
            case 37:
            case 40: ammo2 = 49; break;
            case 38:
            case 41: ammo2 = 47; break;
            case 43: ammo2 = 53; break;
            case 44: ammo2 = 64; break;
            case 45:
            case 48: ammo2 = 45; break;
            case 46:
            case 49: ammo2 = 46; break;
            case 47:
            case 50: ammo2 = 50; break;
        }

        if (ammo2 != prevAmmo) {
            dirtyFlags |= 4;
        }
    }

    /**
     * Draws the ring around activeCharacter, relative to the cell origin (cellX, cellY) in
     * 256-unit steps. It also sets the camera offsets and, in state 6, the aim point.
     */
    private static void drawActors(int cellX, int cellY) {
        if (finished2 && activeCharacter != null) {
            int offset = 0;
            int idx = 0;
            int px = activeCharacter.posX - (cellX << 8);
            int py = activeCharacter.posY - (cellY << 8);

            // Keeps the ring centre between 60 and 180 pixels horizontally (15360 and 46080 in 8.8
            // fixed point). For example, px = 10000 gives cameraOffsetX2 = 5360 and px = 15360.
            if (px < 15360) { cameraOffsetX2 = 15360 - px; px = 15360; }
            else if (px > 46080) { cameraOffsetX2 = 46080 - px; px = 46080; }
            else cameraOffsetX2 = 0;

            // The same vertical clamp, between 75 and 200 pixels (19200 and 51200).
            if (py < 19200) { cameraOffsetY2 = 19200 - py; py = 19200; }
            else if (py > 51200) { cameraOffsetY2 = 51200 - py; py = 51200; }
            else cameraOffsetY2 = 0;

            int focusSlot = focusSelection & 0xFF;

            for (int k = 0; k < blinkTimer3; k++) {
                int dx = cellCounts[offset];
                int dy = cellCounts[offset + 1];
                int type = cellCounts[offset + 2];
                int innerColor, outerColor;

                // Enabled entries use one colour pair, with a second pair for the cursor entry;
                // disabled entries always use a third pair.
                if (cellCounts[offset + 3] == 0) {
                    if (idx == cursorIndex2) {
                        innerColor = 0xE8FB26;
                        outerColor = 0x8C8676;
                    } else {
                        innerColor = 0x55D0FF;
                        outerColor = 0x564F92;
                    }
                } else {
                    innerColor = 0x808080;
                    outerColor = 0x564F92;
                }

                int sx = (px + dx) >> 8;
                // Adds 0x1600 (22 pixels) and then takes away 3 pixels, so the icon sits 19 pixels
                // below its offset.
                int sy = ((py + dy + 0x1600) >> 8) - 3;

                // An outer circle 44 pixels across, an inner one 38 across, then the entry's frame
                // from spriteSheets[5], all centred on the entry.
                backBuffer.setColor(outerColor);
                backBuffer.fillArc(sx - 22, sy - 22, 44, 44, 0, 360);
                backBuffer.setColor(innerColor);
                backBuffer.fillArc(sx - 19, sy - 19, 38, 38, 0, 360);
                spriteSheets[5].drawFrame(backBuffer, type, sx, sy, 0, 0, 0);

                // Only types 37, 38, 46 and 47 carry a use counter; for other types the level
                // stays at -1 and no bar is drawn.
                byte level = -1;
                switch (type) {
                    case 37: level = armorLevel; break;
                    case 38: level = damageLevel; break;
                    case 46: level = keyNext; break;
                    case 47: level = downTimer; break;
                }

                if (level != -1) {
                    backBuffer.setColor(0);
                    backBuffer.fillRect(sx - 13, sy - 24, 27, 6);
                    backBuffer.setColor(0xffffff);
                    backBuffer.drawRect(sx - 13, sy - 24, 27, 6);

                    int green, red;
                    // Levels from 2 up keep green at full and scale red down: level 4 gives red
                    // 127 and level 5 gives 0, while level 2 or 3 clamps red to 255. Below 2 red
                    // stays full and green is level*127, so level 1 gives 127.
                    if (level >= 2) {
                        green = 255;
                        red = 255 < (5 - level) * 255 / 2 ? 255 : (5 - level) * 255 / 2;
                    } else {
                        red = 255;
                        green = 255 < level * 255 / 2 ? 255 : level * 255 / 2;
                    }
                    backBuffer.setColor(red, green, 0);
                    // The bar fills level*26/5 pixels, so level 5 fills 26 and level 2 fills 10.
                    backBuffer.fillRect(sx - 13 + 1, sy - 24 + 1, level * 26 / 5, 5);
                }

                // In state 6 the aim point follows the ring entry whose index is the low byte of
                // focusSelection; slots 7 and 8 instead match the type 43 and type 44 entries.
                if (bossHealth == 6) {
                    if (k == focusSlot ||
                            (focusSlot == 7 && type == 43) ||
                            (focusSlot == 8 && type == 44)) {
                        aimX = sx << 8;
                        aimY = sy << 8;
                    }
                }

                offset += 4;
                idx++;
            }
        }
    }

    /**
     * Makes node the new head: the old head becomes its child and gets node as its sibling.
     */
    static final void addToListHead(Sprite node) {
        node.sibling = null;
        node.child = exitPiece;
        if (exitPiece != null) {
            exitPiece.sibling = node;
        }
        exitPiece = node;
    }

    /**
     * Links node directly after anchor, between anchor and anchor's old child, fixing both
     * neighbours' back links.
     */
    private static void insertAfter(Sprite node, Sprite anchor) {
        node.sibling = null;
        node.child = null;
        if (anchor.child != null) {
            anchor.child.sibling = node;
        }
        node.child = anchor.child;
        node.sibling = anchor;
        anchor.child = node;
    }

    /**
     * Unlinks node and joins its neighbours. When node is the head, exitPiece moves to its child.
     * A node with no links that is not the head is left as it is.
     */
    static final void removeFromList(Sprite node) {
        Sprite before = node.sibling;
        Sprite after;
        if ((after = node.child) != null) {
            after.sibling = before;
        }
        if (exitPiece == node) {
            exitPiece = after;
        } else if (before != null) {
            before.child = after;
        }
        node.sibling = null;
        node.child = null;
    }

    /**
     * Moves one node to its ordered place after its key changes: the list runs from the head in
     * rising extra, with ties broken by rising spare. spare is the bottom of the node's box at
     * baseY, in pixels, or 0 when exitOpen is false or there is no animation.
     */
    static final void sortIntoList(int baseY, Sprite node) {
        if (exitOpen && node.animId != -1) {
            node.spare = baseY + node.getBoxAtOrigin(false)[3] >> 8;
        } else {
            node.spare = 0;
        }

        Sprite before;
        // Walks toward the head past every entry whose key is larger than the node's; if it moved
        // at all, the node is reinserted after the first entry that is not larger, or at the head.
        for (before = node.sibling;
             before != null && (before.extra > node.extra ||
                     (before.extra == node.extra && before.spare > node.spare));
             before = before.sibling) {}

        if (before != node.sibling) {
            if (before == null) {
                removeFromList(node);
                addToListHead(node);
            } else {
                removeFromList(node);
                insertAfter(node, before);
            }
        }

        Sprite after;
        // Then walks toward the tail past smaller keys, stopping at the last node; the node is
        // moved next to the place where the walk stopped.
        for (after = node.child;
             after != null && (after.extra < node.extra ||
                     (after.extra == node.extra && after.spare < node.spare)) &&
                     after.child != null;
             after = after.child) {}

        if (after != null && (after.extra < node.extra ||
                (after.extra == node.extra && after.spare < node.spare))) {
            removeFromList(node);
            insertAfter(node, after);
        } else if (after != null && after.sibling != node) {
            Sprite target;
            if ((target = after.sibling) == null) {
                removeFromList(node);
                addToListHead(node);
            } else {
                removeFromList(node);
                insertAfter(node, target);
            }
        }
    }

    /**
     * Draws a 64-pixel bar centred on x. The fill width is (value*10000/max)*100/15600, so value =
     * max gives 64 and half of max gives 32; nothing is filled when value is 0 or less.
     */
    private static void drawBar(int x, int y, int value, int max) {
        x -= 32;
        y--;
        backBuffer.setColor(0xffffff);
        backBuffer.drawRect(x - 2, y - 2, 67, 6);
        backBuffer.setColor(0x505068);
        backBuffer.fillRect(x - 1, y - 1, 66, 5);
        if (value > 0) {
            backBuffer.setColor(0xFF7575);
            backBuffer.fillRect(x, y, (value * 10000 / max) * 0x64 / 0x3cf0, 3);
        }
    }

    /**
     * Draws black bands 45 pixels tall at the top and bottom of the 240x320 screen, with a frame
     * from spriteSheets[5] at the screen centre, whenever fadeHeight is not negative.
     */
    private static void drawFade() {
        if (fadeHeight >= 0) {
            fadeHeight = 45;
            if (fadeHeight > 45) fadeHeight = 45;
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 240, fadeHeight);
            backBuffer.fillRect(0, 320 - fadeHeight, 240, fadeHeight);
            spriteSheets[5].drawFrame(backBuffer, 32, 120, 160, 0, 0, 0);
        }
    }

    /**
     * Starts the fade overlay. When cellOffsetX is 19 it also closes the ring the same way
     * handleInput does, and picks selectedActor unless keyCode is 1 or 125.
     */
    static final void resetFocus() {
        fadeHeight = 0;
        if (cellOffsetX == 19) {
            setState(0);
            activeCharacter = null;
            activeActor = actors[4];
            finished2 = false;
            dirtyFlags |= 4;
        }
        if (keyCode != 1 && keyCode != 125) {
            if (focusActor != null) {
                selectedActor = focusActor;
            } else {
                selectedActor = actors[0];
            }
        }
        // Kinds 3 and 5 of actors[4] are set back to kind 0.
        if (actors[4].kind == 3 || actors[4].kind == 5) {
            actors[4].kind = 0;
        }
    }

    /**
     * Ends the fade: turns the overlay off, asks for every redraw bit, and sets actors[4] to kind
     * 2. If fadeIn is set, sound 0 is restarted once.
     */
    static final void finishTransition() {
        fadeHeight = -1;
        dirtyFlags |= 0x7f;
        selectedActor = null;
        if (cellOffsetX == -1) setState(0);

        actors[4].kind = 2;
        if (fadeIn) {
            stopSound(0);
            playSound(0, 1, 0, 100, 0);
            fadeIn = false;
        }
    }

    /**
     * Plays the 16-frame transition inside the band from y 24 to 275: frame 0 fills it, and later
     * frames draw the hitboxes lines clipped to successive clipRects rectangles. The caller's clip
     * is restored after each frame.
     */
    private static void drawTransition(Graphics g) {
        if (frameCounter >= 0) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();

            g.setClip(0, 24, 240, 251);
            g.setColor(0xffffff);

            if (frameCounter == 0) {
                g.fillRect(0, 24, 240, 251);
            } else {
                // Each rectangle takes four shorts, and the index is clamped to the last one; for
                // example, frame 3 uses index min(8, clipRects.length - 4).
                int min = Math.min((frameCounter - 1) << 2, clipRects.length - 4);
                g.setClip(clipRects[min], clipRects[min + 1], clipRects[min + 2], clipRects[min + 3]);
                for (int i = 0; i < hitboxes.length; i += 4) {
                    g.drawLine(hitboxes[i], hitboxes[i + 1], hitboxes[i + 2], hitboxes[i + 3]);
                }
            }

            g.setClip(clipX, clipY, clipWidth, clipHeight);
            frameCounter++;
            if (frameCounter == 16) frameCounter = -1;
        }
    }

    /**
     * Vibrates only when optionToggle is on; any failure from the display call is ignored.
     */
    private static void vibrate2(int millis) {
        if (!optionToggle) return;
        try {
            Display.getDisplay(GloftCATZ.instance).vibrate(millis);
        } catch (Exception e) {}
    }

    /**
     * Creates player 0 from soundData[0] and ignores any failure. It also makes a 264x330
     * offscreen image and 16-slot key arrays, starts on screen 70 and seeds random from the clock.
     */
    GameCore() {
        startTime = System.currentTimeMillis();
        setFullScreenMode(true);
        try {
            players[0] = Manager.createPlayer(new ByteArrayInputStream(soundData[0]), mimeTypes[soundTypes[0]]);
        } catch (Exception e) {}
        offscreenImage = Image.createImage(264, 330);
        offscreenGraphics = offscreenImage.getGraphics();
        keyStates2 = new byte[16];
        keyHoldTimers = new byte[16];
        Shell.init();
        screenId = 70;
        refreshNeeded = true;
        menuFlag = false;
        soundFlag = false;
        random = new Random(System.currentTimeMillis());
    }

    /**
     * Losing visibility clears all key state so no key stays held while hidden, then pauses.
     */
    public final void hideNotify() {
        refreshNeeded = true;
        clearKeyState();
        pauseGame();
    }

    public final void showNotify() {
        refreshNeeded = true;
        repaintAll = true;
        resumeGame();
    }

    /**
     * Sets the pause flag so render and the loop stop drawing. On screens 15 to 30 it records in
     * musicOn whether music should come back. Sound players 0 and 1 are released, and any error
     * from that is ignored.
     */
    private static void pauseGame() {
        paused2 = true;
        refreshNeeded = true;
        if (screenId >= 15 && screenId <= 30) {
            if (!isSoundPlaying(0, true) && !keepMusic) {
                playingSounds[0] = -1;
                musicOn = false;
            } else {
                musicOn = true;
            }
        }
        try {
            releaseSound(0);
            releaseSound(1);
        } catch (Exception e) {}
        clearKeyState();
    }

    /**
     * Restarts frame timing and then does the per-screen resume work: menu state resets, a fresh
     * 3-second timeout on screens 8 to 11, a refresh on screens 38, 39, 44, 53 and 56. It finishes
     * by asking for a full repaint.
     */
    private void resumeGame() {
        if (paused2) {
            timerLimit = Integer.MAX_VALUE;
            paused2 = false;
            setFullScreenMode(true);
        }
        frameStartTime = System.currentTimeMillis();
        if (screenId != 19 && screenId != 21 && screenId != 41 && screenId != 47) {
            if (screenId == 13) {
                menuState = 1;
            } else if (screenId == 69) {
                if (pendingResult != 0) {
                    chipCount = 1;
                }
            } else if (screenId != 38 && screenId != 44 && screenId != 56 && screenId != 53 && screenId != 39) {
                if (screenId >= 8 && screenId <= 11) {
                    timeout = System.currentTimeMillis() + 3000L;
                } else if (screenId == 79) {
                    menuState = 0;
                    Shell.draw(backBuffer);
                }
            } else {
                try {
                    refreshScreen(true);
                } catch (Exception e) {}
            }
        } else {
            menuState = 0;
        }
        refreshNeeded = true;
        repaintAll = true;
        clearKeyState();
        repaint();
    }

    /**
     * Saves, then sets screenId negative so the run loop ends after the current frame.
     */
    static void quit() {
        saveState(true);
        screenId = -1;
    }

    /**
     * Main loop: while screenId is not negative it repaints once a frame unless paused, then spins
     * with Thread.yield until 62 ms have passed. cleanup and destroyApp run even after an
     * exception.
     */
    public final void run() {
        try {
            setFullScreenMode(true);
            started = true;
            initState(15);
            while (screenId >= 0) {
                frameStartTime = System.currentTimeMillis();
                if (!paused2) {
                    repaint();
                    serviceRepaints();
                }
                // Each frame lasts at least 62 ms.
                while (System.currentTimeMillis() - frameStartTime < 62L) {
                    Thread.yield();
                }
                if (Shell.exitRequest != null) {
                    screenId = -1;
                }
            }
            cleanup();
        } catch (Exception e) {}
        GloftCATZ.instance.destroyApp(true);
    }

    public final void paint(Graphics g) {
        render(g);
    }

    /**
     * Does nothing until run has started or while paused. A missing or negative clock delta, as on
     * the first frame, counts as 62 ms.
     */
    private void render(Graphics g) {
        if (started && !paused2) {
            clockNow = System.currentTimeMillis();
            frameDelta = clockNow - lastPaintTime;
            if (frameDelta < 0L || lastPaintTime == 0L) {
                frameDelta = 62L;
            }
            lastPaintTime = clockNow;
            elapsedTime += frameDelta;
            frameCount++;
            // The game draws straight into the paint Graphics through backBuffer for this frame.
            backBuffer = g;
            updateGame();
            drawGame();
            // Key states are latched after the frame, so updateGame sees keys as they stood at the
            // end of the previous frame.
            advanceKeyState();
            repaintAll = false;
        }
    }

    /**
     * Key code -10 is ignored. A press starts the slot at 1 unless the slot is already held; a
     * pending release on the slot is dropped first.
     */
    protected final void keyPressed(int keyCode) {
        if (keyCode == -10) return;
        int action = mapKeyCode(keyCode);
        if (keyHoldTimers[action] <= 0) {
            if (keyHoldTimers[action] < 0) keyHoldTimers[action] = 0;
            if (keyHoldTimers[action] < 126) {
                keyHoldTimers[action]++;
            }
        }
    }

    protected final void keyRepeated(int keyCode) {}

    /**
     * A release marks every held slot as released, not just this key's slot. The released slot
     * keeps its hold count as a negative number, so a key held for 5 frames shows -5.
     */
    protected final void keyReleased(int keyCode) {
        int action = mapKeyCode(keyCode);
        byte prevHold = keyHoldTimers[action];
        for (int i = 0; i < 16; i++) {
            if (keyHoldTimers[i] > 0) keyHoldTimers[i] *= -1;
        }
        if (prevHold > 0) {
            keyHoldTimers[action] = (byte)(-prevHold);
        }
    }

    // Maps a key code to its slot in the key state arrays (0 when unmapped).
    private int mapKeyCode(int keyCode) {
        if (keyCode == -6) return 15;
        if (keyCode == -7) return 14;
        // getGameAction may throw for some codes; it is caught, and the raw code table below is
        // used instead. The digit keys 2, 4, 5, 6 and 8 set forceDraw.
        try {
            forceDraw = false;
            if (keyCode == 50) forceDraw = true;
            if (keyCode == 52) forceDraw = true;
            if (keyCode == 53) forceDraw = true;
            if (keyCode == 54) forceDraw = true;
            if (keyCode == 56) forceDraw = true;
            int gameAction;
            if ((gameAction = getGameAction(keyCode)) == UP) return 1;
            if (gameAction == LEFT) return 3;
            if (gameAction == RIGHT) return 4;
            if (gameAction == DOWN) return 2;
            if (gameAction == FIRE) return 5;
        } catch (Exception e) {}
        // Raw codes 1, 2, 5 and 6 are taken as the four directions; a code found nowhere maps to
        // slot 0.
        if (keyCode == 1) return 1;
        if (keyCode == 2) return 3;
        if (keyCode == 5) return 4;
        if (keyCode == 6) return 2;
        if (keyCode == KEY_POUND) return 12;
        if (keyCode == KEY_STAR) return 11;
        if (keyCode == 48) return 6;
        if (keyCode == 49) return 7;
        if (keyCode == 50) { forceDraw = true; return 1; }
        if (keyCode == 51) return 8;
        if (keyCode == 52) { forceDraw = true; return 3; }
        if (keyCode == 53) { forceDraw = true; return 5; }
        if (keyCode == 54) { forceDraw = true; return 4; }
        if (keyCode == 55) return 9;
        if (keyCode == 56) { forceDraw = true; return 2; }
        if (keyCode == 57) return 10;
        if (keyCode == -8) return 13;
        return 0;
    }

    // Positive entries count held frames; negative entries mark a release.
    private static void advanceKeyState() {
        // Each value is copied before it moves on, so a release is seen for one frame and then
        // cleared. Held slots count up to 126. Slots 14 and 15 turn negative after one frame, so
        // they show one press and then one release.
        for (int i = 0; i < 16; i++) {
            keyStates2[i] = keyHoldTimers[i];
            if (keyHoldTimers[i] != 0) {
                if (keyHoldTimers[i] < 0) {
                    keyHoldTimers[i] = 0;
                } else if (keyHoldTimers[i] < 126) {
                    keyHoldTimers[i]++;
                    if (i >= 14) keyHoldTimers[i] *= -1;
                }
            }
        }
    }

    private static void clearKeyState() {
        for (int i = 0; i < 16; i++) {
            keyStates2[i] = 0;
            keyHoldTimers[i] = 0;
        }
    }

    /**
     * Returns true if any slot from 1 to 15 shows a release this frame; slot 0 is skipped.
     */
    private static boolean hasHeldKey() {
        for (int i = 1; i < 16; i++) {
            if (keyStates2[i] < 0) return true;
        }
        return false;
    }
}
