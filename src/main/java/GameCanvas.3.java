/*
 * Runs a MIDP game loop on a Canvas and draws shared overlays. A worker thread calls repaint at
 * most about every 62 ms, and it waits until render has finished a frame before starting the next
 * one. Each frame, render advances the clocks, runs the game update and snapshots the key latches
 * into keyStates. Most state lives in static fields shared with the rest of the game. The static
 * helpers draw the slot ring, health bar, letterbox and transition, and they keep a doubly linked
 * draw list whose head is goalButton in order.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas is both the display and the Runnable driving the loop. The constructor must run
 * before any key callback, because keyPressed and keyReleased index the arrays it allocates.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static final void drawSprites(int i, int i2, int i3, int i4) {
        if (autoFire && focusSprite != null) {
            int i9 = 0;
            int i10 = 0;
            // Positions are in 1/256 pixel units, so the pixel offsets i3 and i4 are shifted left
            // by 8 before subtracting.
            int x = focusSprite.posX - (i3 << 8);
            int y = focusSprite.posY - (i4 << 8);
            // keep the slot ring inside the screen and remember how far it was pushed
            if (x < 11264) {
                // For example, x = 9000 gives animPhase = 2264, and x is clamped to 11264,
                // which is 44 pixels.
                animPhase = 11264 - x;
                x = 11264;
            } else if (x > 41984) {
                animPhase = 41984 - x;
                x = 41984;
            } else {
                animPhase = 0;
            }
            if (y < 12288) {
                animSubPhase = 12288 - y;
                y = 12288;
            } else if (y > 32768) {
                animSubPhase = 32768 - y;
                y = 32768;
            } else {
                animSubPhase = 0;
            }
            // Only the low byte of cameraMask selects the slot the camera should snap to.
            int mask = cameraMask & 0xff;
            for (int n = 0; n < slotCount; n++) {
                int dx = sizeTable[i9 + 0];
                int dy = sizeTable[i9 + 1];
                int index = sizeTable[i9 + 2];
                int fillColor;
                int rimColor;
                // A greyed slot gets its own colours whatever the selection, and otherwise the
                // slot equal to highlightSlot is highlighted.
                if (sizeTable[i9 + 3] == 0) {
                    if (i10 == highlightSlot) {
                        fillColor = 15268646;
                        rimColor = 9209462;
                    } else {
                        fillColor = 5624063;
                        rimColor = 5656466;
                    }
                } else {
                    fillColor = 8421504;
                    rimColor = 5656466;
                }
                int i6 = x + dx >> 8;
                // Adding 4096 and then subtracting 3 moves the circle centre 13 pixels below the
                // slot's y position.
                int i5 = (y + dy + 4096 >> 8) - 3;
                screenGraphics.setColor(rimColor);
                // The rim is a 32-pixel disc, and the 26-pixel fill drawn over it leaves a 3-pixel
                // ring.
                screenGraphics.fillArc(i6 - 16, i5 - 16, 32, 32, 0, 360);
                screenGraphics.setColor(fillColor);
                screenGraphics.fillArc(i6 - 13, i5 - 13, 26, 26, 0, 360);
                sprites[4].drawFrame(screenGraphics, index, i6, i5, 0, 0, 0);
                byte type = -1;
                // Only icons 21, 22, 30 and 31 carry a level bar. The value -1 means no bar.
                switch (index) {
                    case 21:
                        type = ammoA;
                        break;
                    case 22:
                        type = ammoB;
                        break;
                    case 30:
                        type = ammoC;
                        break;
                    case 31:
                        type = ammoD;
                        break;
                    default:
                        break;
                }
                if (type != -1) {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(i6 - 10, i5 - 18, 20, 5);
                    screenGraphics.setColor(16777215);
                    screenGraphics.drawRect(i6 - 10, i5 - 18, 20, 5);
                    int green;
                    int red;
                    // bar fades from red to green as the level rises
                    if (type >= 2) {
                        green = 255;
                        // For example, level 4 gives red 127 and green 255, and level 5 gives pure
                        // green. Level 2 or 3 computes above 255 and is capped at 255.
                        red = 255 < (5 - type) * 255 / 2 ? 255 : (5 - type) * 255 / 2;
                    } else {
                        red = 255;
                        green = 255 < type * 255 / 2 ? 255 : type * 255 / 2;
                    }
                    screenGraphics.setColor(red, green, 0);
                    // The width is scaled so that level 5 fills 19 pixels, the inner width of the
                    // 20-pixel frame.
                    screenGraphics.fillRect(i6 - 10 + 1, i5 - 18 + 1, type * 19 / 5, 4);
                }
                // In cursor mode 6 the camera target becomes the slot's centre, converted back to
                // 1/256 pixel units. Mask values 7 and 8 pick a slot by icon 27 or 28 instead of
                // by position.
                if (cameraMode == 6 && (n == mask || mask == 7 && index == 27 || mask == 8 && index == 28)) {
                    camX2 = i6 << 8;
                    bonusCount2 = i5 << 8;
                }
                i9 += 4;
                i10++;
            }
        }
    }

    /**
     * Makes the node the new list head. The caller must have unlinked it first, or its old
     * neighbours keep stale links.
     */
    static final void pushFront(Actor cNode) {
        cNode.sibling = null;
        cNode.child = goalButton;
        if (goalButton != null) {
            goalButton.sibling = cNode;
        }
        goalButton = cNode;
    }

    /**
     * Links cNode directly after cNode2, patching the old successor's back link. cNode must not be
     * in the list at the time.
     */
    static final void insertAfter(Actor cNode, Actor cNode2) {
        cNode.sibling = null;
        cNode.child = null;
        if (cNode2.child != null) {
            cNode2.child.sibling = cNode;
        }
        cNode.child = cNode2.child;
        cNode.sibling = cNode2;
        cNode2.child = cNode;
    }

    /**
     * Unlinks the node and advances goalButton when the node is the head. The node's own links are
     * cleared so it can be reinserted.
     */
    static final void removeNode(Actor cNode) {
        Actor cNode2 = cNode.sibling;
        Actor cNode3 = cNode.child;
        if (cNode3 != null) {
            cNode3.sibling = cNode2;
        }
        if (goalButton == cNode) {
            goalButton = cNode3;
        } else if (cNode2 != null) {
            cNode2.child = cNode3;
        }
        cNode.sibling = null;
        cNode.child = null;
    }

    // moves a node to its place in the draw list, ordered by scratchY and then scratchX
    static final void resortNode(int wx, Actor cNode) {
        Actor node;
        Actor node2;
        if (cNode.sequence == -1) {
            if (cNode.child != null && cNode.child.sequence != -1) {
                Actor cNode2 = cNode.child;
                while (true) {
                    node2 = cNode2;
                    if (node2 == null || node2.sequence == -1) {
                        break;
                    }
                    cNode2 = node2.child;
                }
                if (node2 != null && node2 != cNode.child) {
                    removeNode(cNode);
                    insertAfter(cNode, node2);
                    return;
                }
                return;
            }
            return;
        }
        if (depthSort) {
            // With depth sorting on, the key is the pixel row of wx plus the fourth bounds value,
            // so lower sprites draw later. With depth sorting off, every key is 0 and only scratchY
            // decides.
            cNode.scratchX = (wx + cNode.fillBox(false)[3]) >> 8;
        } else {
            cNode.scratchX = 0;
        }
        Actor cNode3 = cNode.sibling;
        while (true) {
            node = cNode3;
            // Walks backwards past every node that should draw after this one, and past sequence -1
            // nodes, to find the node this one belongs behind.
            if (node == null || !(node.scratchY > cNode.scratchY || (node.scratchY == cNode.scratchY && node.scratchX > cNode.scratchX) || node.sequence == -1)) {
                break;
            }
            cNode3 = node.sibling;
        }
        if (node != cNode.sibling) {
            if (node == null) {
                removeNode(cNode);
                pushFront(cNode);
            } else {
                removeNode(cNode);
                insertAfter(cNode, node);
            }
        }
        Actor cNode4 = cNode.child;
        while (true) {
            node2 = cNode4;
            // The forward walk stops at a sequence -1 node, at the first node not smaller, or at the
            // tail. The node is then reinserted just before the stopping node.
            if (node2 == null || node2.sequence == -1 || ((node2.scratchY >= cNode.scratchY && (node2.scratchY != cNode.scratchY || node2.scratchX >= cNode.scratchX)) || node2.child == null)) {
                if (node2 == null || node2.sibling == cNode) {
                    return;
                }
                Actor cNode5 = node2.sibling;
                if (cNode5 == null) {
                    removeNode(cNode);
                    pushFront(cNode);
                    return;
                } else {
                    removeNode(cNode);
                    insertAfter(cNode, cNode5);
                    return;
                }
            }
            cNode4 = node2.child;
        }
    }

    static final void drawHealthBar(int x, int y, int value, int max) {
        x -= 32;
        y--;
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(x - 2, y - 2, 67, 6);
        screenGraphics.setColor(5263464);
        screenGraphics.fillRect(x - 1, y - 1, 66, 5);
        if (value > 0) {
            screenGraphics.setColor(16741749);
            // The width is value * 10000 / max * 100 / 15600. A full bar, value == max, gives 64
            // pixels inside the 66-pixel background.
            screenGraphics.fillRect(x, y, ((value * 10000) / max) * 100 / 15600, 3);
        }
    }

    static final void drawLetterbox() {
        if (clockState >= 0) {
            clockState = 32;
            if (clockState > 32) {
                clockState = 32;
            }
            screenGraphics.setColor(0);
            // Draws 32-pixel black bars at the top and bottom of the 208-pixel screen, then frame
            // 15 of sprites[4] at the centre.
            screenGraphics.fillRect(0, 0, 208, clockState);
            screenGraphics.fillRect(0, 208 - clockState, 208, clockState);
            sprites[4].drawFrame(screenGraphics, 15, 104, 104, 0, 0, 0);
        }
    }

    /**
     * Shows the letterbox by setting clockState to 0. When dialogMode is 19, it also returns the
     * camera to actors[4] and hides the slot ring. cameraTarget is replaced unless storyProgress is 1 or
     * 125.
     */
    static final void enterMenu() {
        clockState = 0;
        if (dialogMode == 19) {
            setScene(0);
            focusSprite = null;
            setCameraAnchor(actors[4], 0, 0);
            autoFire = false;
            dirtyFlags |= 8;
        }
        if (storyProgress != 1 && storyProgress != 125) {
            if (hero != null) {
                cameraTarget = hero;
            } else {
                cameraTarget = actors[0];
            }
        }
        if (actors[4].animId == 3 || actors[4].animId == 5) {
            actors[4].animId = 0;
        }
    }

    /**
     * Hides the letterbox, marks everything dirty and sets actors[4] to state 2. If fire was held,
     * sound channel 0 is stopped and restarted with argument 1, and otherwise it is queued with
     * bannerY.
     */
    static final void leaveScene() {
        clockState = -1;
        dirtyFlags |= 0x7fffffff;
        cameraTarget = null;
        if (dialogMode == -1) {
            setScene(0);
        }
        actors[4].animId = 2;
        if (fireHeld) {
            requestSoundStop(0);
            queueSoundPlay(0, 1, 0, 100, 0);
            fireHeld = false;
            return;
        }
        queueSoundPlay(0, bannerY, 0, 100, 0);
    }

    static final void drawTransition(Graphics graphics) {
        // A negative transitionFrame means no transition. Each call draws one step and advances it, so
        // frames 0 to 15 run over 16 frames before transitionFrame returns to -1.
        if (transitionFrame >= 0) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.setClip(0, 16, 208, 160);
            graphics.setColor(16777215);
            if (transitionFrame == 0) {
                graphics.fillRect(0, 16, 208, 160);
            } else {
                // Step n uses the 4-short rectangle at index (n - 1) * 4, clamped to the last one.
                // For example, transitionFrame 3 reads clipRects[8..11].
                int min = Math.min((transitionFrame - 1) << 2, clipRects.length - 4);
                graphics.setClip(clipRects[min], clipRects[min + 1], clipRects[min + 2], clipRects[min + 3]);
                for (int i = 0; i < hitboxes.length; i += 4) {
                    graphics.drawLine(hitboxes[i] + 16, hitboxes[i + 1], hitboxes[i + 2] + 16, hitboxes[i + 3]);
                }
            }
            // The caller's clip is restored so the transition does not limit later drawing.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            transitionFrame++;
            if (transitionFrame == 16) {
                transitionFrame = -1;
            }
        }
    }

    GameCanvas() {
        // The off-screen buffer is 224 pixels wide, 16 more than the 208-pixel screen width used
        // elsewhere.
        backgroundImage = Image.createImage(224, 208);
        backGraphics = backgroundImage.getGraphics();
        keyStates = new byte[16];
        keyLatches = new byte[16];
        LoadingMenu.initialize();
        // gameState starts at 74. Any negative value ends the run loop.
        gameState = 74;
        redrawAll = true;
        gameOver3 = false;
        canceled = false;
        random = new Random(System.currentTimeMillis());
    }

    public final void hideNotify() {
        redrawAll = true;
        clearKeyStates();
        pauseGame();
    }

    public final void showNotify() {
        redrawAll = true;
        active = true;
        resumeGame();
    }

    final void pauseGame() {
        suspended = true;
        redrawAll = true;
        try {
            // Failures from releasing either player are ignored, so the pause still clears the
            // keys.
            releasePlayer(0);
            releasePlayer(1);
        } catch (Exception event) {
        }
        clearKeyStates();
    }

    final void resumeGame() {
        if (suspended) {
            dirtyFlags2 = Integer.MAX_VALUE;
            suspended = false;
            setFullScreenMode(true);
        }
        // Restarting the frame timer keeps the run loop from counting the paused time toward its
        // 62 ms wait.
        frameStartNanos = System.currentTimeMillis();
        // Each group of game states restores its own cursor row, exit request or screen mode on
        // return.
        if (gameState == 18 || gameState == 20 || gameState == 35 || gameState == 36) {
            selectedRow = 0;
        } else if (gameState == 12 || gameState == 41 || gameState == 42 || gameState == 78) {
            selectedRow = 1;
            cursorIndex = 1;
        } else if (gameState == 73) {
            exitRequest = 1;
        } else if (gameState == 33 || gameState == 39 || gameState == 51 || gameState == 48 || gameState == 34) {
            try {
                updateScreenMode(true);
            } catch (Exception event) {
            }
        }
        try {
            // The sound to restart depends on the gameState range. gameState 78 skips it when
            // paused2 is set.
            if ((gameState >= 14 && gameState <= 20) || (gameState >= 23 && gameState <= 26) || (gameState >= 79 && gameState <= 82)) {
                queueSoundPlay(0, 0, 1, 100, 0);
            } else if (gameState == 73) {
                queueSoundPlay(0, 4, 0, 100, 0);
            } else if (gameState == 78 && !paused2) {
                queueSoundPlay(0, -1, 1, 100, 0);
            }
        } catch (Exception e) {
        }
        redrawAll = true;
        active = true;
        clearKeyStates();
        dirtyFlags |= 0x7fffffff;
    }

    final void requestExit() {
        gameState = -1;
    }

    public final void run() {
        try {
            setFullScreenMode(true);
            initSound(8);
            // requestExit ends this loop by making gameState negative.
            while (gameState >= 0) {
                frameStartNanos = System.currentTimeMillis();
                frameReady = false;
                if (suspended) {
                    // While paused the thread only yields, so no frames are requested.
                    Thread.yield();
                    continue;
                }
                repaint();
                // wait for the frame to be painted and at least 62 ms to pass
                while (System.currentTimeMillis() - frameStartNanos < 62L || !frameReady) {
                    Thread.yield();
                }
            }
            releaseSound();
        } catch (Exception event) {
        }
        // The MIDlet is destroyed whether the loop ended normally or through an exception.
        GloftCATZ.instance.destroyApp(true);
    }

    public final void paint(Graphics graphics) {
        try {
            // Exceptions from a frame are swallowed, but frameReady is then left false for that
            // frame.
            render(graphics);
        } catch (Exception event) {
        }
    }

    final void render(Graphics graphics) {
        clockMs = System.currentTimeMillis();
        frameDelta = clockMs - lastFrameTime;
        // The first frame, or a clock that went backwards, counts as one nominal 62 ms step.
        if (frameDelta < 0L || lastFrameTime == 0L) {
            frameDelta = 62L;
        }
        lastFrameTime = clockMs;
        elapsedTotal += frameDelta;
        frameTick++;
        screenGraphics = graphics;
        updateState();
        processPendingActions();
        // Keys are snapshotted after the update, so updateState reads the snapshot from the end of
        // the previous frame.
        updateKeyStates();
        // active is true only for the first frame after showNotify or resumeGame.
        active = false;
        frameReady = true;
    }

    protected final void keyPressed(int i) {
        int key = mapKey(i);
        // A key already counted as held ignores further presses, so auto-repeat does not restart
        // its count.
        if (keyLatches[key] > 0) {
            return;
        }
        // A release not yet consumed by updateKeyStates is dropped, so a quick re-press starts
        // again at 1.
        if (keyLatches[key] < 0) {
            keyLatches[key] = 0;
        }
        if (keyLatches[key] < 126) {
            keyLatches[key]++;
        }
    }

    protected final void keyRepeated(int i) {
    }

    protected final void keyReleased(int i) {
        int key = mapKey(i);
        if (keyLatches[key] > 0) {
            // Negating keeps the held count, so the next snapshot sees how long the key was down.
            // For example, 3 becomes -3.
            keyLatches[key] *= -1;
        }
    }

    // maps a key code to one of the 16 key slots
    final int mapKey(int i) {
        // Key codes 6, -6, 7 and -7 go to slots 15 and 14 before any game action lookup.
        if (i != -6 && i != 6) {
            if (i != -7 && i != 7) {
                if (i == -10) {
                    return 0;
                }
                try {
                    // isKeyHeld records whether the last code was one of the number keys 2, 4, 5, 6
                    // or 8 (codes 50 to 56).
                    switch (i) {
                        case 50:
                            isKeyHeld = true;
                            break;
                        case 52:
                            isKeyHeld = true;
                            break;
                        case 53:
                            isKeyHeld = true;
                            break;
                        case 54:
                            isKeyHeld = true;
                            break;
                        case 56:
                            isKeyHeld = true;
                            break;
                        default:
                            isKeyHeld = false;
                            break;
                    }
                    // MIDP game actions UP, DOWN, LEFT, RIGHT and FIRE, or their negations, map to
                    // slots 1, 2, 3, 4 and 5. If getGameAction throws, the exception is caught and
                    // the raw code is used.
                    switch (getGameAction(i)) {
                        case -8:
                        case 8:
                            return 5;
                        case -6:
                        case 6:
                            return 2;
                        case -5:
                        case 5:
                            return 4;
                        case -2:
                        case 2:
                            return 3;
                        case -1:
                        case 1:
                            return 1;
                        default:
                            break;
                    }
                } catch (Exception e) {
                }
                // Raw codes cover '#', '*' and the digits. Digits 2, 4, 5, 6 and 8 share the
                // direction and fire slots. Unknown codes fall into slot 0.
                switch (i) {
                    case -8:
                        return 13;
                    case 35:
                        return 12;
                    case 42:
                        return 11;
                    case 48:
                        return 6;
                    case 49:
                        return 7;
                    case 50:
                        isKeyHeld = true;
                        return 1;
                    case 51:
                        return 8;
                    case 52:
                        isKeyHeld = true;
                        return 3;
                    case 53:
                        isKeyHeld = true;
                        return 5;
                    case 54:
                        isKeyHeld = true;
                        return 4;
                    case 55:
                        return 9;
                    case 56:
                        isKeyHeld = true;
                        return 2;
                    case 57:
                        return 10;
                    default:
                        return 0;
                }
            }
            return 14;
        }
        return 15;
    }

    final void updateKeyStates() {
        for (int i = 0; i < 16; i++) {
            keyStates[i] = keyLatches[i];
            // A released key stays negative for exactly one snapshot, then is cleared to 0. A held
            // key counts up until 126.
            if (keyLatches[i] != 0) {
                if (keyLatches[i] < 0) {
                    keyLatches[i] = 0;
                } else if (keyLatches[i] < 126) {
                    keyLatches[i]++;
                    if (i >= 14) {
                        // Slots 14 and 15 release themselves after one frame. A press gives a
                        // snapshot of 1 and then -2, even while the key stays down.
                        keyLatches[i] *= -1;
                    }
                }
            }
        }
    }

    static final void clearKeyStates() {
        // Clears both arrays so that no press or release survives a pause or a resume.
        for (int i = 0; i < 16; i++) {
            keyStates[i] = 0;
            keyLatches[i] = 0;
        }
    }

}
