/**
 * Game flow helpers: per-step resource setup, draw-list ordering, pointer and
 * cat input handling, dialogs, path movement and cleanup.
 */
public final class GameFlow {

    /**
     * Runs the setup step selected by hintTimer: loads sprites, strings or clips
     * and resets interaction state.
     */
    static void onPhaseChange() {
        // Each value of hintTimer from 0 to 5 selects one setup step, and any other value does
        // nothing. Step 1 is empty.
        switch (GameCanvas.hintTimer) {
            case 0:
                GameScreen.loadSprite(27);
                return;

            case 1:
                return;

            case 2:
                GameScreen.loadSprite(23);
                return;

            case 3:
                // Builds the boss actor from stageLayers[23] at position 88, 110. Step 2 is the
                // step that requests sprite 23, so this step uses that sheet.
                GameCanvas.bossSprite = new Actor(GameCanvas.stageLayers[23], 88, 110, null);
                // slotCount is 0 or 1 depending on the choice made in advanceIntro. loadModeAssets
                // step 1 uses it as the same palette index.
                GameCanvas.bossSprite.paletteIndex = GameCanvas.slotCount;
                GameCanvas.bossSprite.setSequence(9);
                return;

            case 4:
                // After loading string group 2, several fields go back to their "nothing pending"
                // values. A dialogCode below 0 lets decideNextAction offer action 17. A scoreBonus
                // of -1 makes startDialog return at once. A lastTouchX of -1 matches none of the 0
                // or 2 tests that gate actions 14, 20 and 24.
                ResourcePack.loadStrings("/11", 2);
                        GameCanvas.exitTimer = -1;
        GameCanvas.dialogCode = -1;
        GameCanvas.pendingHits = -1;
        GameCanvas.scoreBonus = -1;
        GameCanvas.lastTouchX = -1;
        GameCanvas.bossTimer = 0;
                    
        GameCanvas.showHud = false;
                return;

            case 5:
                {
                    // Clips 2, 3, 4 and 6 come from pack "/15" between openPack and closePack.
                    // loadModeAssets step 5 loads clips 0 and 7 from the same pack, and
                    // clearAssets stops only those two.
                    ResourcePack.openPack("/15");
                    ResourcePack.loadClip(2);
                    ResourcePack.loadClip(3);
                    ResourcePack.loadClip(4);
                    ResourcePack.loadClip(6);
                                ResourcePack.closePack();
                break;
                }
        }
    }

    /**
     * Applies the actor setup for the given stage step.
     */
    static final void setupStage(int stage) {
        // Only stages 4, 7 and 8 do anything; every other value returns without change.
        switch (stage) {
            case 4: {
                // hoverSlot is reset to -1 so that decideNextAction sees a change when the next
                // hover target is found and sets the redraw flag.
                GameCanvas.startStage(GameCanvas.actors[2], 4, 3, 1);
                GameCanvas.hoverSlot = -1;
                return;

            }


            case 7: {
                // Stage 7 branches on actor 1: animId 1 leads to the full pointer setup below, and
                // any other value only returns to player mode 0 and marks the cat with extraB 1.
                if (GameCanvas.actors[1].animId != 1) {
                    GameMain.setPlayerMode(0);
                    GameCanvas.actors[2].extraB = 1;
                    return;
                }
                GameCanvas.actors[2].setPartAnim(0, -1);
                // Mode 2 places the pointer at pixel 88, 98 through starCount and sparkleTimer.
                // updateMovement moves these two values, and drawPlayer shifts them left by 8 to
                // draw the cat sprite there.
                GameMain.setPlayerMode(2);
                GameCanvas.starCount = 88;
                GameCanvas.sparkleTimer = 98;
                GameCanvas.catSprite.setSequence(0);
                // Actor 0 is deactivated and given mode 77 and kind 35. updateMovement later sets
                // kind 36 when the pointer leaves the area, and waits on kind 36 before restoring
                // control.
                GameCanvas.actors[0].active = false;
                GameCanvas.actors[0].setMode(77);
                GameCanvas.actors[0].setKind(35);
                GameCanvas.hintSprite.setSequence(0);
                // actionDelay 60 restarts the idle countdown that updateMovement uses before
                // showing hintSprite. Clearing lastActor drops the target that focusActor set.
                GameCanvas.actionDelay = 60;
                GameCanvas.lastActor = null;
                            
                return;

            }

            case 8: {
                // Stage 8 needs focusedActor to be set, as decideNextAction sets it when a menu
                // opens. It lowers that actor's stat 5 by 1000, puts the cat on its position and
                // freezes it with animId 12.
                GameMain.setPlayerMode(-1);
                GameCanvas.focusedActor.adjustStat(5, -1000);
                GameCanvas.actors[2].posX = GameCanvas.focusedActor.posX;
                GameCanvas.actors[2].posY = GameCanvas.focusedActor.posY;
                GameCanvas.actors[2].animId = 16;
                GameCanvas.focusedActor.animId = 12;
                GameCanvas.focusedActor.parts[0].scratchY = 15;
                GameCanvas.focusedActor.active = false;
                            
                return;

            }
        }
    }

    /**
     * Links a sprite in at the head of the draw list.
     */
    static final void linkHead(Actor sprite) {
        // The draw list uses sibling as the link toward the head and child as the link toward the
        // tail, with trailSprite as the head. Both links of the sprite are overwritten, so it must
        // already be unlinked, or its old neighbours keep pointing at it.
        sprite.sibling = null;
        sprite.child = GameCanvas.trailSprite;
        if (GameCanvas.trailSprite != null) {
            GameCanvas.trailSprite.sibling = sprite;
        }
        GameCanvas.trailSprite = sprite;
    }

    /**
     * Links a sprite into the draw list directly after another sprite.
     */
    private static void linkAfter(Actor entry, Actor anchor) {
        // Inserts entry between anchor and anchor's old successor. The head never changes here
        // because anchor stays in front of entry.
        entry.sibling = null;
        entry.child = null;
        // The old successor's back link must point to entry before anchor.child is overwritten, or
        // that successor would still point back to anchor.
        if (anchor.child != null) {
            anchor.child.sibling = entry;
        }
        entry.child = anchor.child;
        entry.sibling = anchor;
        anchor.child = entry;
    }

    /**
     * Unlinks a sprite from the doubly-linked draw list.
     */
    static final void unlink(Actor sprite) {
        // Both neighbours are read before any link changes, because the links of the sprite itself
        // are cleared at the end.
        Actor prev = sprite.sibling;
        Actor next;
        if ((next = sprite.child) != null) {
            next.sibling = prev;
        }
        // The head has no predecessor, so removing it moves trailSprite to the successor. In every
        // other case the predecessor's forward link skips the sprite.
        if (GameCanvas.trailSprite == sprite) {
            GameCanvas.trailSprite = next;
        } else if (prev != null) {
            prev.child = next;
        }
        // Clearing both links lets linkHead or linkAfter reinsert the sprite without stale
        // neighbours. A sprite that is not in the list and not the head just has its links
        // cleared.
        sprite.sibling = null;
        sprite.child = null;
    }

    /**
     * Depth sort for a sprite: moves it within the draw list ordered by
     * scratchY, then by depth offset. Hidden sprites are moved behind the run
     * of visible ones that follows them.
     */
    static final void reorderSprite(int baseOffset, Actor sprite) {
        if (sprite.sequence == -1) {
            // Only a hidden sprite whose next entry is visible moves. The loop below finds the
            // first hidden sprite after that visible run. For example, the order H A B X, with H
            // and X hidden, becomes A B X H.
            if (sprite.child != null && sprite.child.sequence != -1) {
                Actor walker;
                for (walker = sprite.child; walker != null && walker.sequence != -1; walker = walker.child) {
                }
                // If the visible run reaches the tail, walker is null and the hidden sprite stays
                // in place.
                if (walker != null && walker != sprite.child) {
                    unlink(sprite);
                    linkAfter(sprite, walker);
                }
            }
            return;
        }
        if (GameCanvas.isFrozen) {
            // The addition happens before the shift, so depth is (baseOffset + bound) >> 8. For
            // example, baseOffset 256 and bound 512 give 768 >> 8 = 3. When not frozen, depth is
            // 0, so sprites with the same scratchY keep their relative order.
            sprite.depth = baseOffset + sprite.getBoundaryValue(false)[3] >> 8;
        } else {
            sprite.depth = 0;
        }
        Actor walker;
        // The first pass walks toward the head while the predecessor sorts after the sprite
        // (larger scratchY, or the same scratchY with larger depth) or is hidden. The list
        // therefore runs in ascending scratchY from head to tail.
        for (walker = sprite.sibling; walker != null && (walker.scratchY > sprite.scratchY || walker.scratchY == sprite.scratchY && walker.depth > sprite.depth || walker.sequence == -1); walker = walker.sibling) {
        }
        // If walker is still the direct predecessor, the sprite is already in place on that side.
        // If walker is null, every entry in front sorts after it, so the sprite becomes the new
        // head.
        if (walker != sprite.sibling) {
            if (walker == null) {
                unlink(sprite);
                linkHead(sprite);
            } else {
                unlink(sprite);
                linkAfter(sprite, walker);
            }
        }
        // The second pass walks toward the tail past visible sprites that sort before this one and
        // never steps beyond the tail entry. The sprite is then moved directly in front of the
        // walker, or after it when the walker is a tail that sorts before it.
        for (walker = sprite.child; walker != null && walker.sequence != -1 && (walker.scratchY < sprite.scratchY || walker.scratchY == sprite.scratchY && walker.depth < sprite.depth); walker = walker.child) {
            // Stopping on the tail keeps walker non-null, so the check below can tell "passed
            // everything" apart from "stopped at a larger entry".
            if (walker.child == null) {
                break;
            }
        }
        // This holds only when the loop stopped on the tail while that tail still sorts before the
        // sprite, so the sprite is appended at the end.
        if (walker != null && walker.sequence != -1 && (walker.scratchY < sprite.scratchY || walker.scratchY == sprite.scratchY && walker.depth < sprite.depth)) {
            unlink(sprite);
            linkAfter(sprite, walker);
        } else if (walker != null && walker.sibling != sprite) {
            Actor prev;
            // prev is read before unlinking, so linking after prev, or at the head when prev is
            // null, places the sprite right in front of walker.
            if ((prev = walker.sibling) == null) {
                unlink(sprite);
                linkHead(sprite);
            } else {
                unlink(sprite);
                linkAfter(sprite, prev);
            }
        }
    }

    /**
     * Draws a progress bar at the given position.
     * White outline, dark interior, fill scaled from value/max.
     */
    static final void drawProgressBar(int x, int y, int value, int max) {
        // The fill is at most 64 pixels wide and 3 high. Moving x left by 32 and y up by 1 centres
        // it on the given point, inside a 66 by 5 interior and a 67 by 6 outline.
        x -= 32;
        y--;
        GameCanvas.screenGraphics.setColor(16777215);
        GameCanvas.screenGraphics.drawRect(x - 2, y - 2, 67, 6);
        GameCanvas.screenGraphics.setColor(5263464);
        GameCanvas.screenGraphics.fillRect(x - 1, y - 1, 66, 5);
        if (value > 0) {
            GameCanvas.screenGraphics.setColor(16741749);
            // The width comes from value*10000/max*100/15600. value equal to max gives
            // 1000000/15600 = 64, and value 50 of 100 gives 500000/15600 = 32. max must not be 0,
            // and value is not clamped, so a value above max widens the fill past 64.
            GameCanvas.screenGraphics.fillRect(x, y, value * 10000 / max * 100 / 15600, 3);
        }
    }

    /**
     * Positions and draws the slot sprites that belong to the given id,
     * shifted by the given offsets.
     */
    static final void updateSpritePosition(int id, int dx, int dy, int ox, int oy) {
        // Eight slots are scanned. A slot takes part only if its type is nonzero and the low byte
        // of slotParams equals id.
        for (int slot = 0; slot < 8; slot++) {
            if (GameCanvas.slotTypes[slot] != 0 && id == (GameCanvas.slotParams[slot] & 255)) {
                Actor sprite;
                (sprite = GameCanvas.spriteSlots[slot]).fixedX = GameCanvas.slotX[slot] - (ox << 8) + (dx << 8);
                sprite.fixedY = GameCanvas.slotY[slot] - (oy << 8) + (dy << 8);
                // Flag bit 32 suppresses painting and advancing, but the position above is still
                // written.
                if ((sprite.flags & 32) == 0) {
                    sprite.paint(GameCanvas.screenGraphics);
                    sprite.advance();
                }
            }
        }
    }

    /**
     * Applies direction input to the cat.
     * Returns false if the input switched the player mode instead.
     */
    static final boolean processTurn(boolean flag) {
        int key;
        // -1 means no direction key. The pressed index is passed as both the direction and the
        // mode argument of tryMoveDir.
        if ((key = GameMain.getPressedKeyIndex()) != -1) {
            boolean moved = GameCanvas.actors[2].tryMoveDir(key, key, flag);
            GameCanvas.actors[2].extraA = 0;
            // From level 30 on, when inputStates[2] is held, missCount is 0, the move failed and
            // catSprite exists, the key switches to player mode 1 and runs script 24. Returning
            // false makes decideNextAction stop for this tick.
            if (GameCanvas.level >= 30 && GameCanvas.inputStates[2] > 0 && GameCanvas.missCount == 0 && !moved && GameCanvas.catSprite != null) {
                GameMain.setPlayerMode(1);
                GameScreen.runScript(24, 0);
                return false;
            }
        }

        // Only on level 11: when actor 0 touches region 0 and neither it nor the cat stands on a
        // tile (getTileAt returns -1), actor 0 gets animId 65.
        if (GameCanvas.level == 11 && GameCanvas.isTouching(GameCanvas.actors[0], 0) && GameCanvas.getTileAt(GameCanvas.actors[2].posX, GameCanvas.actors[2].posY) == -1 && GameCanvas.getTileAt(GameCanvas.actors[0].posX, GameCanvas.actors[0].posY) == -1) {
            GameCanvas.actors[0].animId = 65;
        }

        int dir;
        int mode = 0;
        // Inputs 7 to 10 are checked in this order and the first held one wins: 7 and 8 give
        // directions 2 and 3 in mode 0, and 9 and 10 give the same directions in mode 1.
        if (GameCanvas.inputStates[7] > 0) {
            dir = 2;
            mode = 0;
        } else if (GameCanvas.inputStates[8] > 0) {
            dir = 3;
            mode = 0;
        } else if (GameCanvas.inputStates[9] > 0) {
            dir = 2;
            mode = 1;
        } else if (GameCanvas.inputStates[10] > 0) {
            dir = 3;
            mode = 1;
        } else {
            dir = -1;
        }
        if (dir != -1) {
            GameCanvas.actors[2].tryMoveDir(dir, mode, flag);
        }
        // paused mirrors whether the cat is moving after both move attempts, and true tells the
        // caller to go on.
        GameCanvas.paused = GameCanvas.actors[2].isMoving();
        return true;
    }

    /**
     * Finds what the cat can interact with and runs that action when the
     * action key fires.
     */
    static final void decideNextAction() {
        // sfxOn is cleared on every call, including calls that return early below.
        GameCanvas.sfxOn = false;
        if (GameCanvas.isTransitioning) {
            return;
        }
        // Nothing is decided while the cat's first part is hidden, or while processTurn has used
        // the input to switch mode.
        if (GameCanvas.actors[2].parts[0].sequence == -1) {
            return;
        }
        if (!processTurn(false)) {
            return;
        }

        int action = -1;
        // The old hover target is kept so that the end of the method can set redraw bit 8 only
        // when the hover target changes.
        int prevHover = GameCanvas.hoverSlot;
        GameCanvas.hoverSlot = -1;

        // Touching region 1 takes priority and gives action 4 with no hover target. Action 4 later
        // falls into the generic branch that runs script 11 and focuses actor 0.
        if (GameCanvas.isTouching(GameCanvas.actors[2], 1)) {
            action = 4;
        } else {
            Actor playerHead = GameCanvas.actors[0].parts[0];
            Actor catHead = GameCanvas.actors[2].parts[0];
            // The following checks run in a fixed order and the first match wins. Each one sets a
            // hover target and usually an action code, and some also require a minimum level.
            if (GameCanvas.level >= 3 && GameCanvas.actors[3] != null && GameCanvas.spritesOverlap(GameCanvas.actors[3].parts[0], catHead, true)) {
                GameCanvas.hoverSlot = 30;
                action = 0;
            } else if (GameCanvas.level >= 8 && GameCanvas.actors[4] != null && GameCanvas.spritesOverlap(GameCanvas.actors[4].parts[0], catHead, true)) {
                GameCanvas.hoverSlot = 28;
                action = 1;
            } else if (GameCanvas.actors[6] != null && GameCanvas.spritesOverlap(GameCanvas.actors[6].parts[0], catHead, true)) {
                // Hovering actor 6 makes its part 2 play sequence 1.
                GameCanvas.actors[6].setPartAnim(2, 1);
                GameCanvas.hoverSlot = 39;
                action = 15;
            } else if (GameCanvas.actors[7] != null && GameCanvas.actors[7].parts[0].sequence != -1 && GameCanvas.spritesOverlap(GameCanvas.actors[7].parts[0], catHead, true)) {
                GameCanvas.hoverSlot = 45;
                // Actor 7 only highlights while a dialog code is set or a menu is open, so action
                // stays -1 in that case.
                if (GameCanvas.dialogCode < 0 && !GameCanvas.inMenu) {
                    action = 17;
                }
            } else if (GameCanvas.actors[9] != null && GameCanvas.actors[9].parts[0].sequence != -1 && GameCanvas.spritesOverlap(GameCanvas.actors[9].parts[0], catHead, true)) {
                GameCanvas.hoverSlot = 46;
                action = 19;
            } else if (GameCanvas.isTouching(GameCanvas.actors[10], 0) && GameCanvas.actors[10].parts[0].sequence == 1) {
                GameCanvas.hoverSlot = 41;
                action = 28;
            } else if (GameCanvas.level > 20 && GameCanvas.isInBounds(211) && GameCanvas.lastTouchX == 0 && GameCanvas.actors[5].parts[0].sequence == 0) {
                GameCanvas.actors[5].setPartAnim(2, 1);
                GameCanvas.hoverSlot = 40;
                action = 14;
            } else if (GameCanvas.lastTouchX == 2 && GameCanvas.isInBounds(206) && GameCanvas.level >= 33) {
                GameCanvas.hoverSlot = 27;
                action = 24;
            } else if (GameCanvas.level >= 27 && GameCanvas.isInBounds(201)) {
                GameCanvas.hoverSlot = 26;
                action = 11;
            } else if (GameCanvas.lastTouchX == 0 && GameCanvas.level >= 37 && GameCanvas.isInBounds(202)) {
                action = 20;
                GameCanvas.hoverSlot = 48;
            } else if (GameCanvas.spritesOverlap(playerHead, catHead, true) && GameCanvas.level >= 11) {
                action = 7;
                // hoverSlot 10000 marks the player head as the hover target.
                GameCanvas.hoverSlot = 10000;
            } else {
                // With no candidate, the first actor among slots 0 to 10 that shows a part 2 gets
                // that part hidden, and the search stops there. Only one highlight is cleared per
                // call.
                for (int slot = 0; slot < 11; slot++) {
                    if (GameCanvas.actors[slot] != null && 2 < GameCanvas.actors[slot].parts.length && GameCanvas.actors[slot].parts[2] != null && GameCanvas.actors[slot].parts[2].sequence != -1) {
                        GameCanvas.actors[slot].setPartAnim(2, -1);
                        break;
                    }
                }
            }
        }

        int hitSlot = GameCanvas.findHitSprite();
        int catTile = GameCanvas.getTileAt(GameCanvas.actors[2].posX, GameCanvas.actors[2].posY);

        // A negative inputStates[5] counts as the action key only while the cat's animId is 3 or
        // 5. Resetting it to 0 makes sure the key is handled once.
        if (GameCanvas.inputStates[5] < 0 && (GameCanvas.actors[2].animId == 3 || GameCanvas.actors[2].animId == 5)) {
            GameCanvas.inputStates[5] = 0;
            GameCanvas.maxTicks = 0;
            // Actions 24 and 11 both end the game, with lastTouchY recording which one did it (0
            // or 2). Action 11 also runs script 21.
            if (action == 24) {
                GameCanvas.lastTouchY = 0;
                GameCanvas.gameEnded = true;
            } else if (action == 11) {
                GameScreen.runScript(21, 0);
                GameCanvas.lastTouchY = 2;
                GameCanvas.gameEnded = true;
            } else if (action == 17) {
                startDialog();
            } else if (action == 19) {
                GameCanvas.pauseGame();
            } else if (action == 14) {
                GameCanvas.actors[5].setPartAnim(0, -1);
                GameCanvas.buttonStates[2] = -1;
                // A trackedId of 0 or more names a slot in use. It is freed, its sprite is
                // unlinked, and trackedId goes back to -1 so the slot is not freed twice.
                if (Unit.trackedId >= 0) {
                    GameCanvas.slotTypes[Unit.trackedId] = 0;
                    unlink(GameCanvas.spriteSlots[Unit.trackedId]);
                    Unit.trackedId = -1;
                }
            } else if (action == 28) {
                GameCanvas.actors[10].setPartAnim(0, 0);
                GameCanvas.actors[10].parts[0].scratchY = 3;
            } else if (action == 15) {
                // focusActor(6) starts only when the player head does not overlap actor 6's head.
                if (!GameCanvas.spritesOverlap(GameCanvas.actors[0].parts[0], GameCanvas.actors[6].parts[0], false)) {
                    focusActor(6);
                }
            } else if (action == 20) {
                GameCanvas.showHud = true;
                GameCanvas.isWon = true;
                GameMain.setPlayerMode(-1);
                int textCount = 2;
                // From level 43 on, the dialog shows 3 text entries instead of 2.
                if (GameCanvas.level >= 43) {
                    textCount = 3;
                }
                GameScreen.showDialog(1, 67, 68, textCount, -1, 1, null, -1);
                GameCanvas.pendingAction = -1;
                GameCanvas.setSoftKeys(ResourcePack.getString(51), ResourcePack.getString(49));
            } else if (action == 18) {
                // Action 18 runs script 22, sets bit 1 of actor 8's behaviorFlags and takes its
                // head part out of the draw list.
                GameScreen.runScript(22, 0);
                GameCanvas.actors[8].behaviorFlags |= 1;
                unlink(GameCanvas.actors[8].parts[0]);
                GameCanvas.updateState();
            } else if (action >= 0) {
                int seqOffset = 0;
                // When actor 0's actionState is 18 and the chosen target's head shows sequence 1,
                // the method returns here. This return also skips the hover redraw check at the
                // end.
                if (GameCanvas.actors[0].actionState == 18 && (action == 0 && GameCanvas.actors[3].parts[0].sequence == 1 || action == 1 && GameCanvas.actors[4].parts[0].sequence == 1)) {
                    return;
                }
                int extra;
                int spriteSeq;
                // Action 1 builds a menu around actor 4. On level 8 goldThreshold becomes 5, so
                // bit 1 of slotStates[4] is then set. Bits 0, 1 and 2 of slotStates[4] follow
                // level 9 or more, goldThreshold above 0 and platinumThreshold above 0. The masks
                // -2, -3 and -5 clear those same bits.
                if (action == 1) {
                    if (GameCanvas.level == 8) {
                        GameCanvas.goldThreshold = 5;
                    }
                    extra = GameCanvas.level >= 6 ? 1 : 0;
                    GameCanvas.focusedActor = GameCanvas.actors[4];
                    GameCanvas.viewY = 3;
                    spriteSeq = 13;
                    if (GameCanvas.level >= 9) {
                        GameCanvas.slotStates[4] |= 1;
                    } else {
                        GameCanvas.slotStates[4] &= -2;
                    }
                    if (GameCanvas.goldThreshold > 0) {
                        GameCanvas.slotStates[4] |= 2;
                    } else {
                        GameCanvas.slotStates[4] &= -3;
                    }
                    if (GameCanvas.platinumThreshold > 0) {
                        GameCanvas.slotStates[4] |= 4;
                    } else {
                        GameCanvas.slotStates[4] &= -5;
                    }
                } else if (action == 0) {
                    // Action 0 builds a menu around actor 3. From level 6 on it also sets bit 1 of
                    // slotStates[4]. Bits 1 and 2 of slotStates[3] follow bronzeThreshold and
                    // silverThreshold.
                    extra = GameCanvas.level >= 5 ? 1 : 0;
                    GameCanvas.focusedActor = GameCanvas.actors[3];
                    GameCanvas.viewY = 3;
                    spriteSeq = 5;
                    if (GameCanvas.level >= 6) {
                        GameCanvas.slotStates[4] |= 2;
                    }
                    if (GameCanvas.bronzeThreshold > 0) {
                        GameCanvas.slotStates[3] |= 2;
                    } else {
                        GameCanvas.slotStates[3] &= -3;
                    }
                    if (GameCanvas.silverThreshold > 0) {
                        GameCanvas.slotStates[3] |= 4;
                    } else {
                        GameCanvas.slotStates[3] &= -5;
                    }
                } else {
                    // Any other action focuses actor 0 after running script 11, with base count 2.
                    // On level 17 it does nothing.
                    if (GameCanvas.level == 17) {
                        return;
                    }
                    GameScreen.runScript(11, 0);
                    GameCanvas.focusedActor = GameCanvas.actors[0];
                    GameCanvas.viewY = 2;
                    spriteSeq = 3;
                    extra = 0;
                }
                // viewY ends up as the number of menu rows. Action 1 with the extra row gives 3 +
                // 1 + 1 = 5, action 0 before level 5 gives 3 + 1 = 4, and the generic case gives 2
                // + 1 = 3.
                if (extra != 0) {
                    GameCanvas.viewY++;
                }
                GameCanvas.cameraActive = true;
                GameCanvas.viewX = 0;
                GameCanvas.viewY++;
                // Angles use 256 units per turn, so the step spreads the rows evenly. 5 rows give
                // 51, 4 give 64 and 3 give 85.
                int step = 256 / GameCanvas.viewY;
                int angle = 64;
                int offsetIdx = 0;
                int row = 0;
                // Lay out the menu entries on a circle, four ints per entry
                for (int k = 0; k < 7; k++) {
                    // The last row always gets sequence 12 and flag 0. When the extra row exists,
                    // the row before it gets sequence 11.
                    if (row == GameCanvas.viewY - 1) {
                        GameCanvas.enemyData[offsetIdx + 2] = 12;
                        GameCanvas.enemyData[offsetIdx + 3] = 0;
                    } else if (row == GameCanvas.viewY - 2 && extra != 0) {
                        GameCanvas.enemyData[offsetIdx + 2] = 11;
                        GameCanvas.enemyData[offsetIdx + 3] = 0;
                    } else {
                        int seqBase = 0;
                        // A clear bit k in the focused actor's slotStates marks entry k as locked:
                        // flag 1 and a sequence offset of 3. For actions 0 and 1 a locked entry at
                        // k of 3 or more ends the loop. For other actions a locked entry is
                        // skipped without using up a row, angle or offset.
                        if ((GameCanvas.slotStates[GameCanvas.focusedActor.slotIndex] & 1 << k) == 0) {
                            if (action == 1) {
                                if (k >= 3) {
                                    break;
                                }
                                seqBase = 3;
                            } else {
                                if (action != 0) {
                                    continue;
                                }
                                if (k >= 3) {
                                    break;
                                }
                                seqBase = 3;
                            }
                            GameCanvas.enemyData[offsetIdx + 3] = 1;
                        } else {
                            // An unlocked entry clears its flag. The exception is the first entry
                            // of action 1 up to level 9, which keeps the flag value already
                            // stored.
                            if (action != 1 || k != 0 || GameCanvas.level > 9) {
                                GameCanvas.enemyData[offsetIdx + 3] = 0;
                            }
                        }
                        // For example, action 0 with k = 1 gives sequence 5 + 1 + 3 = 9 when
                        // locked and 6 when unlocked.
                        GameCanvas.enemyData[offsetIdx + 2] = spriteSeq + k + seqBase;
                    }
                    // The entry matching selectedSlot places the cursor viewX on its row.
                    // Otherwise the cursor moves past rows flagged 1, and goes back to 0 if every
                    // row up to viewY is flagged.
                    if (GameCanvas.selectedSlot == k) {
                        GameCanvas.viewX = row;
                    } else {
                        scan: {
                            do {
                                if (GameCanvas.enemyData[GameCanvas.viewX * 4 + 3] != 1) {
                                    break scan;
                                }
                                GameCanvas.viewX++;
                            } while (GameCanvas.viewX < GameCanvas.viewY);
                            GameCanvas.viewX = 0;
                        }
                    }
                    // Each entry sits 24 times a table value from the centre: x reads the table at
                    // angle, and y reads it negated at 64 - angle (masked to 0..255). Angle starts
                    // at 64 and falls by step for each row.
                    GameCanvas.enemyData[offsetIdx + 0] = 24 * ResourcePack.lookupTable[angle & 255];
                    GameCanvas.enemyData[offsetIdx + 1] = -(24 * ResourcePack.lookupTable[64 - angle & 255]);
                    angle -= step;
                    offsetIdx += 4;
                    row++;
                }
                // After the layout, the cat gets extraB 3, the view focuses on the chosen actor,
                // script 12 receives the action code, and player mode 5 opens the menu.
                GameCanvas.actors[2].extraB = 3;
                GameCanvas.setFocusPoint(GameCanvas.focusedActor, 0, 0);
                GameScreen.runScript(12, action);
                GameMain.setPlayerMode(5);
            } else if (hitSlot != -1 && GameCanvas.slotTypes[hitSlot] == 2) {
                // A hit on a type 2 slot spawns sprite 19 at the slot position, then frees the
                // slot and unlinks its sprite.
                GameCanvas.spawnSprite(19, 0, 7, GameCanvas.slotX[hitSlot], GameCanvas.slotY[hitSlot], 0, 0, 32, 1);
                GameCanvas.slotTypes[hitSlot] = 0;
                unlink(GameCanvas.spriteSlots[hitSlot]);
            } else if (hitSlot == -1 && catTile == -1 && GameCanvas.level >= 15) {
                GameCanvas.actors[2].extraB = 2;
                GameCanvas.isDialogOpen = false;
                GameScreen.setStageMode(5, -1, -1);
                // This only happens when actor 0 has no path, a timer other than 11 and an
                // actionState other than 11 or 16. Then any tile result other than 0, including
                // -1, gives animId 65 and deactivates it, while 0 sets Unit.tracing instead.
                if (GameCanvas.actors[0].timer != 11 && GameCanvas.actors[0].pathIndex == -1 && GameCanvas.actors[0].actionState != 11 && GameCanvas.actors[0].actionState != 16) {
                    if (GameCanvas.getTileAt(GameCanvas.actors[0].posX, GameCanvas.actors[0].posY) != 0) {
                        GameCanvas.actors[0].active = false;
                        GameCanvas.actors[0].animId = 65;
                    } else {
                        Unit.tracing = true;
                    }
                }
            }
        } else if (action == -1 && hitSlot == -1) {
            GameCanvas.actors[2].extraB = 1;
        } else {
            GameCanvas.actors[2].extraB = 3;
        }
        if (GameCanvas.hoverSlot != prevHover) {
            GameCanvas.redrawFlags |= 8;
        }
    }

    /**
     * Starts an interaction with an actor.
     * Moves the cat onto the target, plays its action frame and enters player mode 7.
     */
    static final void focusActor(int index) {
        // actionDelay goes back to 60 and lastActor remembers the target, which setupStage stage 7
        // clears again.
        GameCanvas.actionDelay = 60;
        GameCanvas.lastActor = GameCanvas.actors[index];
        // Actors 3 and 4 are given animId 12 and hide the cat's head. Any other target shows the
        // cat's head with sequence 0.
        if (index == 3 || index == 4) {
            GameCanvas.lastActor.animId = 12;
            GameCanvas.actors[2].setPartAnim(0, -1);
        } else {
            GameCanvas.actors[2].setPartAnim(0, 0);
        }
        GameCanvas.actors[2].posX = GameCanvas.lastActor.posX;
        GameCanvas.actors[2].posY = GameCanvas.lastActor.posY;
        GameCanvas.lastActor.setFrame(-1, 13);
        GameMain.setPlayerMode(7);
    }

    /**
     * Moves the pointer (starCount/sparkleTimer) with the direction keys and
     * handles the action key; leaving the allowed area to the right bounces back.
     */
    static final void updateMovement() {
        // The pointer position minus pointerOrigin gives the coordinate that is tested against the
        // pathNodes rectangles.
        int offsetX = GameCanvas.pointerOrigin[0];
        int offsetY = GameCanvas.pointerOrigin[1];
        int dx = 0;
        int dy = 0;
        int moving = 0;

        // Kind 36 is set below when the pointer leaves to the right. Each call then only waits for
        // actor 1 to reach animId 1, which brings back control, player mode 0 and screen 33.
        if (GameCanvas.actors[0].kind == 36) {
            if (GameCanvas.actors[1].animId == 1) {
                GameCanvas.actors[0].active = true;
                GameCanvas.actors[0].cooldown = 10;
                GameMain.setPlayerMode(0);
                GameCanvas.showScreen(33);
            }
            return;
        }

        // Releasing key 6 once actor 1's animId is above 5 sets maxPathNodes to -2, which forces
        // the exit branch below.
        if (GameCanvas.inputStates[6] < 0 && GameCanvas.actors[1].animId > 5) {
            GameCanvas.maxPathNodes = -2;
        }

        // Any maxPathNodes other than -1 means the pointer is parked. Holding key 3 longer than
        // one tick brings it back at column 2 of area rect 10 plus the origin, at the stored y.
        // Key 5 pressed once only changes the cat sprite, and a non-negative key 5 just waits.
        if (GameCanvas.maxPathNodes != -1) {
            if (GameCanvas.inputStates[3] > 1 && GameCanvas.maxPathNodes != -2) {
                GameCanvas.starCount = offsetX + GameCanvas.pathNodes[10][2];
                GameCanvas.sparkleTimer = GameCanvas.maxPathNodes;
                GameCanvas.maxPathNodes = -1;
                return;
            } else if (GameCanvas.inputStates[5] == 1 && GameCanvas.maxPathNodes != -2) {
                GameCanvas.catSprite.setSequence(1);
                return;
            } else if (GameCanvas.inputStates[5] >= 0 && GameCanvas.maxPathNodes != -2) {
                return;
            }
            // This point is reached with maxPathNodes -2, or with key 5 released while parked. It
            // switches the cat sheet and sets kind 36.
            GameCanvas.catSprite.sprite = GameCanvas.stageLayers[25];
            GameCanvas.actors[0].setKind(36);
            return;
        }

        // The first held input wins: inputs 1 to 4 move 4 pixels on one axis, and inputs 7 to 10
        // move 2 pixels on both axes.
        if (GameCanvas.inputStates[1] > 0) {
            moving = 1;
            dx = 0;
            dy = -4;
        } else if (GameCanvas.inputStates[2] > 0) {
            moving = 1;
            dx = 0;
            dy = 4;
        } else if (GameCanvas.inputStates[3] > 0) {
            moving = 1;
            dx = -4;
            dy = 0;
        } else if (GameCanvas.inputStates[4] > 0) {
            moving = 1;
            dx = 4;
            dy = 0;
        } else if (GameCanvas.inputStates[7] > 0) {
            moving = 1;
            dx = -2;
            dy = -2;
        } else if (GameCanvas.inputStates[8] > 0) {
            moving = 1;
            dx = 2;
            dy = -2;
        } else if (GameCanvas.inputStates[9] > 0) {
            moving = 1;
            dx = -2;
            dy = 2;
        } else if (GameCanvas.inputStates[10] > 0) {
            moving = 1;
            dx = 2;
            dy = 2;
        } else if (GameCanvas.inputStates[5] == 1 || GameCanvas.inputStates[5] > 1 && GameCanvas.actors[1].isPartDone(0)) {
            moving = 1;

            int i = 0;

            int[] backup = null;
            // The search finds the first of rects 0 to 10 that contains the pointer. If none does,
            // it ends with i = 11 and backup still holding rect 10, the last one tested.
            while (i < 11 && !GameCanvas.rectContains(backup = GameCanvas.pathNodes[0 + i], GameCanvas.starCount - offsetX, GameCanvas.sparkleTimer - offsetY)) {
                i++;
            }
            // A match in rects 0 to 3 lowers stat 5 by 300. Any other rect, or no match, raises it
            // by 300.
            if (i != 0 && i != 1 && i != 2 && i != 3) {
                GameCanvas.actors[0].adjustStat(5, 300);
            } else {
                GameCanvas.actors[0].adjustStat(5, -300);
            }
            GameScreen.vibrate(ResourcePack.randomRange(10, 20));
            // The new kind is chosen at random from the values stored from index 4 of the matched
            // rect, and index 7 gives the cat sequence.
            int seq = backup[4 + ResourcePack.randomRange(0, 3)];
            GameCanvas.actors[0].setKind(seq);
            GameCanvas.catSprite.setSequence(backup[7]);
        } else if (GameCanvas.inputStates[5] < 0) {
            GameCanvas.catSprite.setSequence(0);

            // On release, values 0 and 1 pick kinds 38 and 44, and any other value picks 41.
            int seq = ResourcePack.randomRange(0, 3);
            if (seq == 0) {
                GameCanvas.actors[0].setKind(38);
            } else if (seq == 1) {
                GameCanvas.actors[0].setKind(44);
            } else {
                GameCanvas.actors[0].setKind(41);
            }
        } else if (GameCanvas.inputStates[5] == 0) {

            if (GameCanvas.catSprite.sequence != 0) {
                GameCanvas.catSprite.setSequence(0);
            }
        } else if (GameCanvas.inputStates[5] > 1) {
            moving = 1;
        }

        if (moving != 0) {
            // Movement hides the hint and restarts the delay at 60, but only if the hint was
            // visible. Otherwise the idle countdown resumes from where it stopped. Starting from
            // 60, the hint appears on the 61st idle call, when the value reaches -1.
            if (GameCanvas.hintSprite.sequence != -1) {
                GameCanvas.hintSprite.sequence = -1;
                GameCanvas.actionDelay = 60;
            }
        } else {
            GameCanvas.actionDelay--;
            if (GameCanvas.actionDelay < 0) {
                GameCanvas.hintSprite.setSequence(0);
            }
        }

        {
            if (dx != 0 || dy != 0) {
                GameCanvas.starCount += dx;
                GameCanvas.sparkleTimer += dy;
                boolean blocked;
                // After each step the pointer must stay inside rect 10. Leaving it to the right
                // parks the pointer: its y from before the step goes into maxPathNodes and it
                // moves to pixel 155, 151.
                if (!(blocked = GameCanvas.rectContains(GameCanvas.pathNodes[10], GameCanvas.starCount - offsetX, GameCanvas.sparkleTimer - offsetY))) {
                    if (dx > 0) {

                        GameCanvas.maxPathNodes = GameCanvas.sparkleTimer - dy;
                        GameCanvas.starCount = 155;
                        GameCanvas.sparkleTimer = 151;
                        GameCanvas.catSprite.setSequence(0);

                        int seq = ResourcePack.randomRange(0, 2);
                        if (seq == 0) {
                            GameCanvas.actors[0].setKind(38);
                        } else {
                            GameCanvas.actors[0].setKind(41);
                        }
                        return;
                    }
                    // Leaving rect 10 on any other side undoes the step, so the pointer stays in
                    // place.
                    int revX = dx * -1;
                    int revY = dy * -1;
                    GameCanvas.starCount += revX;
                    GameCanvas.sparkleTimer += revY;
                }
            }
        }
    }

    /**
     * Opens the message dialog for the pending string (scoreBonus) and
     * switches to screen 34.
     */
    private static void startDialog() {
        // -1 means no message is pending, which is the value set by onPhaseChange step 4 and by
        // this method once it runs.
        if (GameCanvas.scoreBonus == -1) {
            return;
        }
        GameCanvas.errorMessage = ResourcePack.getString(GameCanvas.scoreBonus);
        GameCanvas.errorMessage = GameCanvas.wrapText(GameCanvas.errorMessage, 117);
        // animFrame holds the current string index and hitFlash the pages left. For example,
        // scoreBonus 40 with levelTimer 3 shows strings 40, 41 and 42, and closes on the third
        // press. levelTimer must be at least 1, because from 0 the count goes below zero and never
        // closes the dialog this way.
        GameCanvas.animFrame = GameCanvas.scoreBonus;
        GameCanvas.hitFlash = GameCanvas.levelTimer;
        GameCanvas.scoreBonus = -1;
        GameCanvas.isCatching = true;
        GameCanvas.actors[7].setPartAnim(0, -1);
        GameCanvas.updateState();
        // The state is read after updateState, and updateDialog returns to it when the dialog
        // closes.
        GameCanvas.savedState = GameCanvas.gameState;
        GameCanvas.showScreen(34);
        GameCanvas.showHud = true;
    }

    /**
     * Draws and advances the message dialog. Returns true while the dialog is active.
     */
    static final boolean updateDialog() {
        if (!GameCanvas.isCatching) {
            return false;
        }
        // The panel and text are drawn on every call while isCatching is set, before any input is
        // checked.
        GameCanvas.drawFramePanel(18, 20, 140, 90, 10, 10);
        GameCanvas.menuFont.currentPalette = 1;
        GameCanvas.menuFont.drawText(GameCanvas.screenGraphics, GameCanvas.errorMessage, 88, 65, 3);

        // Presses are ignored while the screen is 35 or 36. Each accepted press is cleared so that
        // it advances only one page.
        if (GameCanvas.inputStates[5] < 0 && GameCanvas.gameState != 35 && GameCanvas.gameState != 36) {
            GameCanvas.inputStates[5] = 0;
            if (--GameCanvas.hitFlash == 0) {
                GameCanvas.isCatching = false;
                // A cleared level moves on only when the dialog closes, and the flag is reset so
                // this happens once.
                if (GameCanvas.levelCleared) {
                    GameCanvas.level++;
                    GameCanvas.levelCleared = false;
                }
                GameCanvas.showScreen(GameCanvas.savedState);
                GameCanvas.showHud = false;
                GameScreen.runScript(10, 0);
            } else {
                GameCanvas.animFrame++;
                GameCanvas.errorMessage = ResourcePack.getString(GameCanvas.animFrame);
                GameCanvas.errorMessage = GameCanvas.wrapText(GameCanvas.errorMessage, 117);
            }
        }

        return true;
    }

    /**
     * Draws the pointer sprite for the current camera mode and, when it is
     * outside the play area, a direction marker toward it.
     */
    static final void drawPointer(int layer, int x, int y) {
        if (GameCanvas.cameraMode <= 0) {
            return;
        }

        // Mode 6 draws only for an active camera whose focused actor's slotIndex equals the high
        // byte of cursorTile.
        if (GameCanvas.cameraMode == 6) {
            if (!GameCanvas.cameraActive || GameCanvas.focusedActor == null) {
                return;
            }
            if (GameCanvas.focusedActor.slotIndex != GameCanvas.cursorTile >> 8) {
                return;
            }
        }

        // Mode 1 draws only during the layer 1 call, and every other mode only during the layer 0
        // call.
        if (GameCanvas.cameraMode == 1 && layer == 0 || GameCanvas.cameraMode != 1 && layer == 1) {
            return;
        }

        GameCanvas.cameraSprite.fixedX = x;
        GameCanvas.cameraSprite.fixedY = y;

        if (GameCanvas.cameraMode == 1) {
            // In mode 1 with a hover target, the pointer is drawn only when missCount is 1. The
            // clip is set here and not restored afterwards.
            if (GameCanvas.hoverSlot >= 0) {
                if (GameCanvas.missCount != 1) {
                    return;
                }
            }
            GameCanvas.screenGraphics.setClip(0, 0, 176, 197);
        }

        GameCanvas.cameraSprite.paint(GameCanvas.screenGraphics);
        GameCanvas.cameraSprite.advance();

        int index;
        if (GameCanvas.cameraMode == 4) {
            // 22528 and 24064 are pixel 88 and 94 in fixed point. Mode 4 uses the pointer's own
            // offset from that point, and the other modes use the target minus soundTimer and
            // volume.
            index = ResourcePack.directionOf(x - 22528, y - 24064);
        } else {
            index = ResourcePack.directionOf(GameCanvas.targetX - (GameCanvas.soundTimer + 22528), GameCanvas.targetY - (GameCanvas.volume + 24064));
        }
        GameCanvas.playerSprite.setSequence(index);
        // cursorPattern holds two ints per direction, so direction 3 reads entries 6 and 7.
        int cellOffset = index << 1;
        GameCanvas.playerSprite.fixedX = GameCanvas.cursorPattern[cellOffset + 0];
        GameCanvas.playerSprite.fixedY = GameCanvas.cursorPattern[cellOffset + 1];
        // The marker is drawn only when the pointer is outside pixel x 0 to 176 or y 11 to 177.
        // For directions 0 and 4 the marker follows the pointer's x, for 2 and 6 its y, and
        // diagonal directions keep the stored position.
        if (GameCanvas.cameraSprite.fixedX < 0 || GameCanvas.cameraSprite.fixedX > 45056 || GameCanvas.cameraSprite.fixedY < 2816 || GameCanvas.cameraSprite.fixedY > 45312) {
            int axis;
            if ((axis = cellOffset >> 1) == 0 || axis == 4) {
                GameCanvas.playerSprite.fixedX = GameCanvas.cameraSprite.fixedX;
            } else if (axis == 2 || axis == 6) {
                GameCanvas.playerSprite.fixedY = GameCanvas.cameraSprite.fixedY;
            }
            GameCanvas.playerSprite.paint(GameCanvas.screenGraphics);
            GameCanvas.playerSprite.advance();
        }
    }

    /**
     * Handles input while the cat is in state 9: toggles the waiting mode,
     * wiggles the path end while waiting and moves the cat on direction keys.
     */
    static final void updateCamera() {
        int moved = 0;
        // This method acts only while the cat's animId is 9. Releasing key 6 cancels everything:
        // script 30 runs, actor 0 and the turn phase reset, the level resets and waiting ends.
        if (GameCanvas.actors[2].animId != 9) {
            return;
        }
        int key = GameMain.getPressedKeyIndex();
        if (GameCanvas.inputStates[6] < 0) {
            GameScreen.runScript(30, 0);
            GameCanvas.catSprite.sequence = -1;
            GameCanvas.actors[0].timer = 0;
            GameCanvas.actors[0].actionState = -1;
            GameCanvas.actors[0].active = true;
            GameCanvas.setTurnPhase(0);
            GameCanvas.resetLevel();
            GameCanvas.waitingInput = false;
            GameCanvas.waitTimer = 0;
            return;
        }
        // While actor 0's animId is 71, the idle counter is held at 5. Each press of key 5 adds
        // applyDrag(140) to sliderOffset and jolts the cat one pixel on x (pick 0) or on y (pick
        // 1). Reaching 1000 raises stat 5 by 700 and switches to animId 67.
        if (GameCanvas.actors[0].animId == 71) {
            GameCanvas.actionDelay = 5;
            if (GameCanvas.inputStates[5] == 1) {
                int dirPick = ResourcePack.randomRange(0, 2);
                GameCanvas.sliderOffset += GameCanvas.applyDrag(140);
                if (dirPick == 0) {
                    GameCanvas.actors[2].posX += 256;
                } else if (dirPick == 1) {
                    GameCanvas.actors[2].posY += 256;
                }
                if (GameCanvas.sliderOffset >= 1000) {
                    GameCanvas.actors[0].adjustStat(5, 700);
                    GameCanvas.actors[0].animId = 67;
                }
            } else {
                // Snap to the 11-pixel grid
                GameCanvas.actors[2].posX = (GameCanvas.actors[2].posX >> 8) / 11 * 11 << 8;
                // Example: posX 30000 is pixel 117, which snaps to 110, or 28160. The 5 added here
                // is 5 pixels (1280), moving the cat inside the cell.
                GameCanvas.actors[2].posX += 1280;
                GameCanvas.actors[2].posY = (GameCanvas.actors[2].posY >> 8) / 11 * 11 << 8;
                GameCanvas.actors[2].posY += 1280;
            }
        } else if (GameCanvas.actors[0].animId == 70 || GameCanvas.inputStates[5] != 1) {
            GameCanvas.killCount--;
            if (GameCanvas.killCount < 0) {
                GameCanvas.killCount = 5;
            }
        } else {
            // A fresh press toggles waiting. Entering it moves startActor to the path end, with y
            // capped: with gridRows 16, a y beyond pixel 176 is reset to pixel 154 (39424).
            // Leaving it stores the pixel gap between the path end and startActor in sliderMin.
            GameCanvas.waitingInput = !GameCanvas.waitingInput;
            if (GameCanvas.waitingInput) {
                GameCanvas.waitTimer = 0;
                GameCanvas.sliderMin = 0;
                GameCanvas.startActor.posX = GameCanvas.pathX[11];
                GameCanvas.startActor.posY = GameCanvas.pathY[11];
                if (GameCanvas.startActor.posY > GameCanvas.gridRows * 11 << 8) {
                    GameCanvas.startActor.posY = (GameCanvas.gridRows - 2) * 11 << 8;
                }
            } else {
                GameCanvas.sliderMin = GameCanvas.pathY[11] - GameCanvas.startActor.posY >> 8;
            }
            // sliderStep -1 stops any slide in followTarget.
            GameCanvas.sliderValue = 0;
            GameCanvas.sliderStep = -1;
        }

        if (GameCanvas.waitingInput) {
            // While waiting, startActor first rises 5 pixels per call until sliderMin reaches 50,
            // which takes 10 calls. It stops early at pixel 11 (2816), and sliderMin then jumps to
            // 50.
            if (GameCanvas.sliderMin < 50) {
                GameCanvas.startActor.posY -= 1280;
                GameCanvas.sliderMin += 5;
                if (GameCanvas.startActor.posY < 2816) {
                    GameCanvas.startActor.posY = 2816;
                    GameCanvas.sliderMin = 50;
                }
            } else {
                int counter = 0;
                // waitTimer cycles through 0 to 31. Values up to 6 move the path end by +1, -1
                // pixel, values up to 14 by -1, +1, values up to 22 by -1, -1, and the rest by +1,
                // +1. A full cycle of 7, 8, 8 and 9 ticks nets 0 on x and +2 pixels on y.
                GameCanvas.waitTimer = GameCanvas.waitTimer + 1 & 31;
                int dx;
                int dy;
                if (GameCanvas.waitTimer < 15) {
                    if (GameCanvas.waitTimer < 7) {
                        dx = 256;
                        dy = -256;
                    } else {
                        dx = -256;
                        dy = 256;
                    }
                } else if (GameCanvas.waitTimer <= 22) {
                    dx = -256;
                    dy = -256;
                } else {
                    dx = 256;
                    dy = 256;
                }
                GameCanvas.pathX[11] += dx;
                GameCanvas.pathY[11] += dy;
                if (GameCanvas.endActor != null) {
                    GameCanvas.endActor.posX = GameCanvas.pathX[11];
                    GameCanvas.endActor.posY = GameCanvas.pathY[11];
                }
                // Only points 0 to 10 are recomputed, leaving point 11 where it was just moved,
                // with propagateOffsets run between the two reversePath calls.
                GameCanvas.reversePath();
                GameFlow.propagateOffsets(0, 10, 1);
                GameCanvas.reversePath();
            }
        } else if (GameCanvas.waitTimer > 0) {
            // After waiting ends, startActor drops 5 pixels per call until it reaches the path
            // end's y, and then waitTimer goes back to 0.
            if (GameCanvas.startActor.posY < GameCanvas.pathY[11]) {
                GameCanvas.startActor.posY += 1280;
            } else {
                GameCanvas.waitTimer = 0;
            }
        }
        if (key >= 0 && GameCanvas.actors[0].animId != 71) {

            // A direction key ends waiting first. startActor returns to the path end with the same
            // y cap, the cat takes that y, and the slide stops before the cat moves.
            if (GameCanvas.waitingInput) {
                GameCanvas.waitingInput = false;
                GameCanvas.waitTimer = 0;
                GameCanvas.startActor.posY = GameCanvas.pathY[11];
                if (GameCanvas.startActor.posY > GameCanvas.gridRows * 11 << 8) {
                    GameCanvas.startActor.posY = (GameCanvas.gridRows - 2) * 11 << 8;
                }
                GameCanvas.actors[2].posY = GameCanvas.startActor.posY;
                GameCanvas.sliderValue = 0;
                GameCanvas.sliderStep = -1;
            }
            GameCanvas.actors[2].tryMoveDir(key, key, false);
            GameCanvas.killCount = 5;
            moved = 1;
        }
        // This is the same hint timing as updateMovement, but it shows hint sequence 1.
        if (moved != 0) {
            if (GameCanvas.hintSprite.sequence != -1) {
                GameCanvas.hintSprite.sequence = -1;
                GameCanvas.actionDelay = 60;
            }
        } else {
            GameCanvas.actionDelay--;
            if (GameCanvas.actionDelay < 0) {
                GameCanvas.hintSprite.setSequence(1);
            }
        }
    }

    /**
     * Moves the path (pathX/pathY) after startActor, or slides the path end
     * by sliderValue in sliderStep's direction, bouncing off blocked tiles.
     */
    static final void followTarget() {
        // Without startActor, the path end slides by sliderValue. sliderStep 0 moves up, 1 down, 2
        // left and 3 right.
        if (GameCanvas.startActor == null) {
            if (GameCanvas.sliderValue > 0 && GameCanvas.sliderStep != -1) {
                int nx = GameCanvas.pathX[11];
                int ny = GameCanvas.pathY[11];
                if (GameCanvas.sliderStep == 0) {
                    ny -= GameCanvas.sliderValue;
                } else if (GameCanvas.sliderStep == 1) {
                    ny += GameCanvas.sliderValue;
                } else if (GameCanvas.sliderStep == 2) {
                    nx -= GameCanvas.sliderValue;
                } else {
                    nx += GameCanvas.sliderValue;
                }
                // A tile at the target flips the direction, 0 with 1 and 2 with 3, and the end
                // does not move on that call.
                if (GameCanvas.getTileAt(nx, ny) != -1) {
                    switch (GameCanvas.sliderStep) {
                        case 0: {
                            GameCanvas.sliderStep++;
                            break;
                        }
                        case 2: {
                            GameCanvas.sliderStep++;
                            break;
                        }
                        case 1: {
                            GameCanvas.sliderStep--;
                            break;
                        }
                        case 3: {
                            GameCanvas.sliderStep--;
                            break;
                        }
                    }
                } else {
                    GameCanvas.pathX[11] = nx;
                    GameCanvas.pathY[11] = ny;
                    if (GameCanvas.endActor != null) {
                        GameCanvas.endActor.posX = GameCanvas.pathX[11];
                        GameCanvas.endActor.posY = GameCanvas.pathY[11];
                    }
                    // Point 11 stays fixed and the other points are dragged from it.
                    GameCanvas.reversePath();
                    GameFlow.propagateOffsets(0, 11, 1);
                    GameCanvas.reversePath();
                }
                // animationTick and fireCooldown hold the end's pixel position from the last call.
                // If it did not change, the end snaps to its 11-pixel cell plus 5 pixels.
                if (GameCanvas.animationTick == GameCanvas.pathX[11] >> 8 && GameCanvas.fireCooldown == GameCanvas.pathY[11] >> 8) {
                    GameCanvas.pathX[11] = (GameCanvas.pathX[11] >> 8) / 11 * 11 << 8;
                    GameCanvas.pathX[11] += 1280;
                    GameCanvas.pathY[11] = (GameCanvas.pathY[11] >> 8) / 11 * 11 << 8;
                    GameCanvas.pathY[11] += 1280;
                } else {
                    GameCanvas.animationTick = GameCanvas.pathX[11] >> 8;
                    GameCanvas.fireCooldown = GameCanvas.pathY[11] >> 8;
                }
                // sliderValue shrinks by 256 on every call, even when blocked. Starting from 1024,
                // the steps are 4, 3, 2 and 1 pixels, 10 in total, after which sliding stops.
                GameCanvas.sliderValue -= 256;
            }
            return;
        }

        int px = GameCanvas.startActor.posX;
        int py = GameCanvas.startActor.posY;
        if (GameCanvas.waitingInput || GameCanvas.sliderValue <= 0 || GameCanvas.sliderStep == -1) {
            // When the head already sits on startActor there is nothing to drag, and the method
            // returns after the checks below.
            if (GameCanvas.pathX[0] == px && GameCanvas.pathY[0] == py) {

                if (GameCanvas.actors[0] != null && GameCanvas.actors[0].animId == 71) {

                    int roll;
                    // Rolls 0 and 1 apply drag -20 and -40, and other rolls apply none. Once
                    // sliderOffset is below -1000, actor 0 becomes startActor with animId 72,
                    // gains 1000 on stat 5, gets a random extraA from 16 to 48, and player mode 4
                    // starts.
                    if ((roll = ResourcePack.randomRange(0, 3)) == 0) {

                        GameCanvas.sliderOffset += GameCanvas.applyDrag(-20);
                    } else if (roll == 1) {

                        GameCanvas.sliderOffset += GameCanvas.applyDrag(-40);
                    }
                    if (GameCanvas.sliderOffset < -1000) {
                        GameCanvas.startActor = GameCanvas.actors[0];
                        GameCanvas.actors[0].extraA = ResourcePack.randomRange(16, 48);
                        GameCanvas.actors[0].animId = 72;
                        GameCanvas.actors[0].adjustStat(5, 1000);

                        GameCanvas.catSprite.sequence = -1;
                        GameMain.setPlayerMode(4);
                        if (!GameCanvas.hasBonusItem) {
                            GameCanvas.hasBonusItem = true;
                        }
                    }
                } else if (GameCanvas.animationTick == GameCanvas.pathX[11] >> 8 && GameCanvas.fireCooldown == GameCanvas.pathY[11] >> 8) {
                    GameCanvas.pathX[11] = (GameCanvas.pathX[11] >> 8) / 11 * 11 << 8;
                    GameCanvas.pathX[11] += 1280;
                    GameCanvas.pathY[11] = (GameCanvas.pathY[11] >> 8) / 11 * 11 << 8;
                    GameCanvas.pathY[11] += 1280;
                } else {
                    GameCanvas.animationTick = GameCanvas.pathX[11] >> 8;
                    GameCanvas.fireCooldown = GameCanvas.pathY[11] >> 8;
                }
                return;
            }
        } else {
            // Sliding with startActor set moves only the end and then returns, so the head does
            // not follow startActor during a slide.
            int cx = GameCanvas.pathX[11];
            int cy = GameCanvas.pathY[11];
            if (GameCanvas.sliderStep == 0) {
                cy -= GameCanvas.sliderValue;
            } else if (GameCanvas.sliderStep == 1) {
                cy += GameCanvas.sliderValue;
            } else if (GameCanvas.sliderStep == 2) {
                cx -= GameCanvas.sliderValue;
            } else {
                cx += GameCanvas.sliderValue;
            }
            if (GameCanvas.getTileAt(cx, cy) != -1) {
                switch (GameCanvas.sliderStep) {
                    case 0: {
                        GameCanvas.sliderStep++;
                        break;
                    }
                    case 2: {
                        GameCanvas.sliderStep++;
                        break;
                    }
                    case 1: {
                        GameCanvas.sliderStep--;
                        break;
                    }
                    case 3: {
                        GameCanvas.sliderStep--;
                        break;
                    }
                }
            } else {
                GameCanvas.pathX[11] = cx;
                GameCanvas.pathY[11] = cy;
                if (GameCanvas.endActor != null) {
                    GameCanvas.endActor.posX = GameCanvas.pathX[11];
                    GameCanvas.endActor.posY = GameCanvas.pathY[11];
                }
                GameCanvas.propagateReversed();
            }
            GameCanvas.sliderValue -= 256;
            return;
        }
        // The head follows startActor. animId 73 raises it by 5 pixels, and animId 70 drags the
        // chain from the end instead of from the head.
        GameCanvas.pathX[0] = px;
        GameCanvas.pathY[0] = py;
        if (GameCanvas.actors[0] != null && GameCanvas.actors[0].animId == 73) {
            GameCanvas.pathY[0] -= 1280;
        }
        if (GameCanvas.actors[0] != null && GameCanvas.actors[0].animId == 70) {
            GameCanvas.propagateReversed();
            return;
        }
        GameFlow.propagateOffsets(0, 11, 1);
    }

    /**
     * Drags each path point after the previous one so that consecutive
     * points stay a fixed distance apart.
     */
    static final void propagateOffsets(int from, int to, int step) {
        // The loop runs until idx equals to, so to must be reachable from from in steps of step.
        // Each point from from + step through to is set from the point before it. For example, (0,
        // 11, 1) updates points 1 to 11, and (0, 10, 1) leaves point 11 alone.
        for (int idx = from; idx != to; idx += step) {
            int prevX = GameCanvas.pathX[idx];
            int prevY = GameCanvas.pathY[idx];
            // The y difference is negated so the angle is measured with y pointing up, and the
            // result is masked to 0..255.
            int angle = ResourcePack.angleOf(GameCanvas.pathX[idx + step] - prevX, -(GameCanvas.pathY[idx + step] - prevY)) & 255;
            // The next point is placed 4 table units away from its predecessor along that angle,
            // which keeps the spacing fixed no matter how far the point had drifted.
            GameCanvas.pathX[idx + step] = prevX + ResourcePack.lookupTable[angle & 255] * 4;
            // Multiplying by -1 undoes the y negation used when the angle was measured.
            GameCanvas.pathY[idx + step] = prevY + ResourcePack.lookupTable[64 - angle & 255] * 4 * -1;
        }
    }

    /**
     * Draws the result screen and handles its keys.
     */
    static void drawResultScreen() {
        // Only screens 41 and 42 are handled.
        if (GameCanvas.gameState != 41 && GameCanvas.gameState != 42) {
            return;
        }
        // Action key 5 or soft key 13 reloads the assets for lastState 48 or 51, and sets
        // lastTouchX to 0, which enables the actions in decideNextAction that need it. It then
        // returns to screen 30.
        if (GameCanvas.inputStates[5] < 0 || GameCanvas.inputStates[13] < 0) {

            if (GameCanvas.lastState == 48) {

                GameCanvas.loadLevelAssetsA();
            } else if (GameCanvas.lastState == 51) {

                GameCanvas.loadLevelAssetsB();
            }

            GameCanvas.touchMode = -1;
            GameCanvas.lastTouchX = 0;
            GameCanvas.showScreen(30);
        } else if (GameCanvas.inputStates[14] < 0) {
            GameCanvas.handleInput(false);
        }

        // The box and string 100 are drawn on every call that passes the screen check, including
        // the call that just switched screens.
        GameScreen.drawBox(23, 76, 130, 45, 16777215);

        String label = GameCanvas.wrapText(ResourcePack.getString(100), 120);

        GameCanvas.menuFont.currentPalette = 1;
        GameCanvas.menuFont.drawText(GameCanvas.screenGraphics, label, 88, 98, 3);
    }

    /**
     * Advances through the intro dialog sequence.
     */
    static void advanceIntro() {
        // cursorY drives the steps. Steps 2, 4 and 6 open a dialog and fall through into the next
        // step in the same call. Steps 1, 3, 5 and 7 wait while hitFlash is nonzero.
        switch (GameCanvas.cursorY) {
            case 0: {
                // highScore is set to 38400 before the first dialog.
                GameCanvas.highScore = 38400;
                GameCanvas.cursorY = 2;
                return;
            }

            case 1: {
                if (GameCanvas.hitFlash == 0) {
                    GameCanvas.sfxOn = false;
                    GameCanvas.cursorY = 2;
                    return;
                }
                return;
            }
            case 2: {
                GameScreen.showDialog(1, 14, 15, 2, -1, 1, null, -1);
                GameCanvas.pendingAction = -1;
                GameCanvas.cursorY = 3;
            }
            case 3: {
                if (GameCanvas.hitFlash != 0) {
                    return;
                }
                // bounceCount 0 or 1 picks slotCount 0 or 1 and leaves the switch, so cursorY
                // becomes 4. Any other value goes to step 1, which waits and then shows dialog 14
                // again.
                if (GameCanvas.bounceCount == 0) {
                    GameCanvas.slotCount = 0;
                    break;
                } else if (GameCanvas.bounceCount == 1) {
                    GameCanvas.slotCount = 1;
                    break;
                }
                GameCanvas.cursorY = 1;
                return;
            }
            case 4: {
                GameScreen.showDialog(9, 18, 19, 5, -1, 1, null, -1);
                GameCanvas.setSoftKeys(ResourcePack.getString(50), " ");
                GameCanvas.cursorY = 5;
            }
            case 5: {
                if (GameCanvas.hitFlash == 0) {
                    GameCanvas.cursorY = 6;
                    return;
                }
                return;
            }
            case 6: {
                GameScreen.showDialog(1, 20, 21, 2, -1, 1, null, -1);
                GameCanvas.setSoftKeys(ResourcePack.getString(145), " ");
                GameCanvas.cursorY = 7;
            }
            case 7: {
                if (GameCanvas.hitFlash != 0) {
                    return;
                }
                // A nonzero choice leaves the switch and goes back to step 4. Choice 0 saves with
                // level at least 1 and keeps cursorY at 7.
                if (GameCanvas.bounceCount != 0) {
                    break;
                }
                GameCanvas.lastTouchY = 0;
                if (GameCanvas.level == 0) {
                    GameCanvas.level = 1;
                }
                GameCanvas.highestLevel = GameCanvas.level;
                GameCanvas.savedSlot = -1;
                GameCanvas.saveOrLoadRecord(true);
                return;
            }
            default:
                return;
        }
        GameCanvas.cursorY = 4;
    }

    /**
     * Closes the win dialog on a soft key and moves on to the next screen.
     */
    static void checkEndState() {
        // Nothing happens unless the win flag is set and the screen is not 35.
        if (GameCanvas.isWon && GameCanvas.gameState != 35) {
            // Soft key 14 closes at once: the countdown drops, the state goes idle, redraw bit 8
            // is set and the saved screen returns.
            if (GameCanvas.inputStates[14] < 0) {
                GameCanvas.hitFlash--;
                GameScreen.setIdleState();
                GameCanvas.isWon = false;
                GameMain.setPlayerMode(0);
                GameCanvas.redrawFlags = 8;
                GameCanvas.showScreen(GameCanvas.savedState);
                return;
            }
            // While hitFlash is nonzero, only soft key 13 gets past this point. When hitFlash is
            // already 0, the code below runs without a key, but the saved screen is restored only
            // for key 13.
            if (GameCanvas.hitFlash != 0) {
                if (GameCanvas.inputStates[13] >= 0) {
                    return;
                }
            }
            GameCanvas.isWon = false;
            GameMain.setPlayerMode(0);
            if (GameCanvas.inputStates[13] < 0) {
                GameCanvas.hitFlash--;
                GameScreen.setIdleState();
                GameCanvas.showScreen(GameCanvas.savedState);
            }
            GameCanvas.exitTimer = -1;

            // bounceCount picks the follow-up: 0 hides the HUD, 2 opens screen 71, and 1 is
            // checked only from level 37 on.
            switch (GameCanvas.bounceCount) {
                case 0:
                    GameCanvas.redrawFlags = 8;
                    GameCanvas.showHud = false;
                    return;
                case 1:
                    if (GameCanvas.level >= 37) {
                        // All three of stats 5, 6 and 7 must be at least 4000. Levels 37 to 38 and
                        // 52 to 53 then go to screen 76, and others update difficulty and open
                        // screen 49. Falling short shows dialog 130 instead.
                        if (GameCanvas.actors[0].stats[5] >= 4000 && GameCanvas.actors[0].stats[6] >= 4000 && GameCanvas.actors[0].stats[7] >= 4000) {
                            if (GameCanvas.level >= 37 && GameCanvas.level <= 38 || GameCanvas.level >= 52 && GameCanvas.level <= 53) {
                                GameCanvas.showScreen(76);
                                return;
                            }
                            GameCanvas.updateDifficulty();
                            GameCanvas.showScreen(49);
                            return;
                        }
                        GameScreen.clearKeys();
                        GameScreen.showDialog(0, 130, -1, 0, -1, 1, null, -1);
                        GameCanvas.pendingAction = -1;
                        return;
                    } else{

                                return;
                    }
                case 2:

                    GameCanvas.showScreen(71);
                    return;

            }
            return;
        }
        return;
    }

    /**
     * Runs the resource setup step with the given number.
     */
    static final void loadModeAssets(int step) {
        // Each step value from 0 to 5 does one piece of setup, and other values do nothing.
        switch (step) {
            case 0:
                GameScreen.loadSprite(0);
                // Sheet 8 is requested only when its slot is still empty, so running this step
                // again does not request it twice.
                if (GameCanvas.stageLayers[8] == null) {
                    GameScreen.loadSprite(8);
                }
                ResourcePack.closePack();
                return;

            case 1:
                // Step 1 acts only on screen 5. Both actors sit at pixel 88, 122 with palette
                // slotCount, using sequences 2 and 20 of sheet 22.
                if (GameCanvas.gameState == 5) {
                    GameScreen.loadSprite(22);
                    GameCanvas.stageLayers[22].applyPalette(GameCanvas.slotCount, 0, -1, 0);
                    GameCanvas.backdropSprite = new Actor(GameCanvas.stageLayers[22], 0, 0, null);
                    GameCanvas.backdropSprite.setSequence(2);
                    GameCanvas.backdropSprite.fixedX = 22528;
                    GameCanvas.backdropSprite.fixedY = 31232;
                    GameCanvas.overlaySprite = new Actor(GameCanvas.stageLayers[22], 0, 0, null);
                    GameCanvas.overlaySprite.setSequence(20);
                    GameCanvas.overlaySprite.fixedX = 22528;
                    GameCanvas.overlaySprite.fixedY = 31232;
                    GameCanvas.backdropSprite.paletteIndex = GameCanvas.slotCount;
                    GameCanvas.overlaySprite.paletteIndex = GameCanvas.slotCount;
                    return;
                }
                break;

            case 2:
                // The font is taken from sheet 8 only once. When menuFont is already set, the step
                // does nothing.
                if (GameCanvas.menuFont == null) {
                    GameCanvas.menuFont = GameCanvas.stageLayers[8];
                    GameCanvas.menuFont.applyPalette(0, 0, -1, 0);
                    GameCanvas.registerFont(GameCanvas.menuFont);
                    ResourcePack.closePack();
                }
                return;

            case 3:
                // This loads string group 0, while onPhaseChange step 4 loads group 2 from the
                // same "/11" resource.
                ResourcePack.loadStrings("/11", 0);
                return;

            case 4:
                GameCanvas.blankSprite = new Actor(null, 0, 0, null);
                return;

            case 5:
                {
                    ResourcePack.openPack("/15");
                    ResourcePack.loadClip(0);
                    ResourcePack.loadClip(7);
                    ResourcePack.closePack();
                    break;
                }
        }
    }

    /**
     * Releases the level data, the blank sprite, sheet 0, the strings and clips 0 and 7.
     */
    static void clearAssets() {
        // The fields set by loadModeAssets are dropped, and clips 0 and 7 from step 5 are stopped.
        GameCanvas.levelBytes = null;
        GameCanvas.blankSprite = null;
        GameCanvas.stageLayers[0] = null;
        ResourcePack.clearStrings();
        ResourcePack.stopClip(0);
        ResourcePack.stopClip(7);
    }

    /**
     * Draws actor 1 and, while the cat sprite shows a sequence below 15,
     * an icon box and the pointer.
     */
    static final void drawPlayer() {
        // Nothing is drawn until actor 1 exists. On screen 33 its velocity is applied before
        // drawing.
        if (GameCanvas.actors[1] == null) {
            return;
        }
        if (GameCanvas.gameState == 33) {
            GameCanvas.actors[1].applyVelocity();
        }
        GameCanvas.screenGraphics.setClip(0, 11, 176, 166);
        int ready;
        // The icon box and the pointer are drawn only when actor 1's head is visible and the cat
        // sprite shows a sequence from 0 to 14.
        if ((ready = GameCanvas.actors[1].parts[0].sequence != -1 && GameCanvas.catSprite.sequence != -1 && GameCanvas.catSprite.sequence < 15 ? 1 : 0) != 0) {
            GameCanvas.screenGraphics.setColor(0xffffff);
            GameCanvas.screenGraphics.fillRect(151, 150, 16, 16);
            GameCanvas.screenGraphics.setColor(0x000000);
            GameCanvas.screenGraphics.drawRect(151, 150, 16, 16);
            GameCanvas.stageLayers[0].drawFrame(GameCanvas.screenGraphics, 7, 155, 151, 0, 0, 0);
        }
        // Actor 1's parts are updated after the icon box and before the pointer, so the pointer is
        // drawn on top of them.
        GameCanvas.actors[1].updateParts(0, 0, 0, 0);
        if (ready != 0) {
            // The pointer's pixel coordinates are shifted into fixed point, so starCount 88
            // becomes 22528.
            GameCanvas.catSprite.fixedX = GameCanvas.starCount << 8;
            GameCanvas.catSprite.fixedY = GameCanvas.sparkleTimer << 8;
            GameCanvas.catSprite.paint(GameCanvas.screenGraphics);
            GameCanvas.catSprite.advance();
        }
    }
}
