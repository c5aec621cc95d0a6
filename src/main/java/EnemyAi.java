/**
 * Drives enemy units tick by tick: each static method takes the Unit it updates and advances a
 * state machine held in owner.animId or owner.actionState, reading and writing shared GameCanvas
 * statics such as actors, currentRoom, storyProgress and the random source. Many switch cases come
 * in pairs: a setup case starts part animations, stores the next animId and falls through into its
 * waiting case, so setup runs once and the wait repeats on later ticks until a part finishes or a
 * condition changes. chooseMove picks a behaviour index, from a queued savedIndex, the last index
 * in timer or a weighted roll over partValues, and hands it to the Unit to start. Several methods
 * end with shared housekeeping that spawns and frees effect parts in slots 3 to 5 on countdown
 * cooldowns held in targetPos.
 */
final class EnemyAi {
    /**
     * Starts a fresh action and returns true on both paths. In room 2 it sets actionState 125 and
     * animId 76, the pair that updateChaser's states 76 and 77 wander with and that pickStep turns
     * into index 1. Elsewhere it sets actionState 2 and animId 26, updateChaser's planning state.
     * idle is cleared on both paths, so chooseMove treats the action as still running.
     */
    static boolean resetState(Unit owner) {
        if (GameCanvas.currentRoom == 2) {
            owner.duration = GameCanvas.randomRange(64, 128);
            owner.actionState = 125;
            owner.idle = false;
            owner.animId = 76;
            return true;
        }
        // Both bounds are 64, unlike the 64 to 128 range of the room-2 path; the same four
        // assignments appear in updateChaser's level-20 return in state 29.
        owner.duration = GameCanvas.randomRange(64, 64);
        owner.actionState = 2;
        owner.idle = false;
        owner.animId = 26;
        return true;
    }

    /**
     * Chooses and starts the unit's next behaviour index and stores it in timer once startBehavior
     * accepts it. The while loop repeats until an index starts or a running action blocks the
     * choice; a failed start resets chosenIndex to -1, so the next pass rolls again.
     */
    static void chooseMove(Unit owner) {
        boolean processed = false;
        // timer holds the index that last started (see the end of the method). A value of -1 asks
        // for a new pick; any other value, when no action is running, is restarted directly
        // because totalWeight stays 0.
        int chosenIndex = owner.timer;

        // duration counts down by one per call and stops at 0; updateChaser's finish checks wait
        // for it to reach 0.
        if (owner.duration > 0) {
            owner.duration--;
        }

        // Read once before the loop: savedIndex is cleared inside it, but forcedMove still tells
        // the start step that this pick was queued, so pathIndex is kept.
        boolean forcedMove = owner.savedIndex >= 0;
        while (!processed) {
            int roll = 0;
            int totalWeight = 0;

            if (chosenIndex == -1) {
                // With no flag bits set, index 1 is used without a roll.
                if (owner.partFlags == 0) {
                    chosenIndex = 1;
                } else {
                    // Only flagged indices 0 to 11 add to the total. For example, flags 0b11 with
                    // partValues[0] = 10 and partValues[1] = 30 give totalWeight 40; a roll of 25
                    // fails entry 0 (25 ≥ 10), drops to 15, and then picks index 1 (15 < 30).
                    for (int i = 11; i >= 0; i--) {
                        if ((owner.partFlags & (1 << i)) != 0) {
                            totalWeight += owner.partValues[i];
                        }
                    }
                    roll = GameCanvas.randomRange(0, totalWeight);
                }
            } else if (owner.actionState > -1 && !owner.idle) {
                int animId = owner.parts[0].sequence;
                // A queued move may only interrupt the current action during these animations
                if (!forcedMove || ((animId < 4 || animId > 7)
                        && (animId < 17 || animId > 20)
                        && (owner.animId != 29 || owner.parts[0].scratchY != 6))) {
                    break;
                }
                // The queued index is consumed: savedIndex goes back to -1, pathIndex records it,
                // motion stops, and actionState -1 lets the loop below start it directly.
                chosenIndex = owner.savedIndex;
                owner.savedIndex = -1;
                owner.pathIndex = chosenIndex;
                owner.velX = 0;
                owner.velY = 0;
                owner.actionState = -1;
            }

            // With no weight, the loop takes index chosenIndex directly. With weight, it subtracts
            // each partValues entry from roll until roll falls below the current entry, so larger
            // values claim a wider band of rolls. The loop runs over every behaviour the story can
            // queue (up to 14), so a queued one without a starter fails like any unknown one.
            for (int i = 0; i < owner.partValues.length; i++) {
                // totalWeight 0 means a direct pick, matched by position. Otherwise the first
                // entry that is larger than what is left of the roll wins.
                if ((totalWeight == 0 && i == chosenIndex) || (totalWeight != 0 && roll < owner.partValues[i])) {
                    chosenIndex = i;
                    // When currentRoom is 2, only indices 0 and 1 may start, and any other pick is
                    // turned into 0.
                    if (GameCanvas.currentRoom == 2 && chosenIndex != 1 && chosenIndex != 0) {
                        chosenIndex = 0;
                    }
                    // While an action sits idle, runBehavior chooses the follow-up index instead
                    // of starting one. processed stays false, so the while loop runs again with
                    // the returned value. If runBehavior leaves actionState at -1, as pickStep and
                    // pickAction do, a non-negative result is started directly on that pass and -1
                    // leads to a new pick.
                    if (owner.actionState > -1 && owner.idle) {
                        chosenIndex = owner.runBehavior(chosenIndex);
                        break;
                    }
                    if (owner.startBehavior(chosenIndex)) {
                        // An unforced start drops any stale pathIndex; a forced one keeps the
                        // index recorded when savedIndex was taken.
                        if (!forcedMove && owner.pathIndex >= 0) {
                            owner.pathIndex = -1;
                        }
                        processed = true;
                        break;
                    }
                    // A refused start clears both values, so the next pass of the while loop makes
                    // a fresh pick rather than retrying the same index.
                    owner.actionState = -1;
                    chosenIndex = -1;
                    break;
                }
                roll -= owner.partValues[i];
            }
        }

        // Only a successful start is remembered; a blocked or follow-up pass leaves timer as it
        // was.
        if (processed) {
            owner.timer = chosenIndex;
        }
    }

    /**
     * Maps a finished action state to the next behaviour index. The incoming i is overwritten on
     * every path, and actionState always ends at -1. Only state 125, the room-2 state set by
     * resetState and by updateChaser's state 77, yields index 1. Every other state, including 0,
     * 1, 2 and 56, yields -1, which asks chooseMove for a new pick.
     */
    static int pickStep(Unit owner, int i) {
        switch (owner.actionState) {
            case 0:
            case 1:
            case 2:
            case 56:
                i = -1;
                owner.actionState = -1;
                break;
            case 125:
                i = 1;
                owner.actionState = -1;
                break;
            default:
                i = -1;
                owner.actionState = -1;
                break;
        }
        return i;
    }

    /**
     * In states 3 to 6, a successful first roll picks index 9, or 0 when the second roll is 0 or
     * currentRoom is 2. If the first roll fails, the caller's i is returned unchanged and idle is
     * left as it was.
     */
    static int pickAction(Unit owner, int i) {
        switch (owner.actionState) {
            case 3:
            case 4:
            case 5:
            case 6:
                int chance;
                // The first roll gates the follow-up: a value below 80 on range 0 to 100 picks a
                // new index. Any other value keeps i but still clears actionState.
                if ((chance = GameCanvas.randomRange(0, 100)) < 80) {
                    // A second roll of 0, or being in room 2, picks index 0, and any other second
                    // roll picks 9. idle is cleared only on this path, so the new index counts as
                    // a running action.
                    if ((chance = GameCanvas.randomRange(0, 2)) != 0
                        && GameCanvas.currentRoom != 2) {
                        i = 9;
                    } else {
                        i = 0;
                    }
                    owner.actionState = -1;
                    owner.idle = false;
                } else {
                    owner.actionState = -1;
                }
                break;

            default:
                // States outside 3 to 6 end the action with no follow-up index.
                i = -1;
                owner.actionState = -1;
                break;
        }
        return i;
    }

    /**
     * Starts one of several randomly chosen behaviours and reports whether one began. For choices
     * 3 and above, the unit is put in actionState 8 and advanced through advanceAction, and true
     * is returned. Choice 0 sets animId 32, the state in which updateChaser walks to actors[19]'s
     * tile, but only when that actor exists.
     */
    static boolean randomizeBehavior(Unit owner) {
        int choice = GameCanvas.randomRange(0, 7);

        // storyProgress 14 forces choice 1, the plain move started at the end.
        if (GameCanvas.storyProgress == 14) {
            choice = 1;
        }

        switch (choice) {
            case 0:
                if (GameCanvas.actors[19] != null) {
                    owner.animId = 32;
                    owner.actionState = 8;
                    owner.idle = false;
                    return true;
                }
                break;

            case 1:
                break;
            case 2:
                // 9 + 92 is 101 and 9 + 1 is 10, one higher in both arguments than the fallback
                // call below; the result of tryStartMove is returned as it is.
                return owner.tryStartMove(9 + 92, 9 + 1);
            default:
                owner.actionState = 8;
                owner.advanceAction(-1);
                return true;
        }

        // This is reached by choice 1, and also by choice 0 when actors[19] is null.
        return owner.tryStartMove(9 + 91, 9);
    }

    /**
     * Runs one tick of a unit that reacts to actors[0].kind. States 0 and 1 idle until kind 35,
     * states 2 and 3 play an intro, and states 6 and 7 aim part 0 at the hero and dispatch on
     * kind. Each kind has its own setup and wait pair that returns to 6 when kind changes. After
     * the switch, it spawns and retires effect parts in slots 3 to 5 and cycles part 1's idle
     * animations.
     */
    static final void runStateMachine(Unit owner) {
        switch (owner.animId) {
            case 0: {
                // Bit 0 of behaviorFlags is set only while waiting in states 0 and 1; state 2
                // clears it.
                owner.behaviorFlags |= 1;
                owner.animId = 1;
            }
            case 1: {
                // actors[0].kind 35 wakes the unit; any other kind keeps it in state 1.
                if (GameCanvas.actors[0].kind == 35) {
                    owner.animId = 2;
                }
            }
            break;
            case 2: {
                owner.behaviorFlags &= (~1);
                owner.setPartAnim(0, 0);
                owner.setPartAnim(1, -1);
                owner.animId = 3;
            }
            case 3: {
                // When the intro finishes, event 13 runs. A stats[5] of 2000 or less on actors[0]
                // sets its kind to 41 and jumps straight into that kind's sequence at 16;
                // otherwise the aim state 6 takes over.
                if (owner.isPartDone(0)) {
                    GameCanvas.handleEvent(13, 0);
                    if (GameCanvas.actors[0].stats[5] <= 2000) {
                        GameCanvas.actors[0].kind = 41;
                        owner.animId = 16;
                        break;
                    }
                    owner.animId = 6;
                }
            }
            break;
            case 4: {
                // Kind 36 sequence: plays anim 1 and clears part 1. It ORs dirtyFlags with 11
                // (bits 1, 2 and 8), hides the cursor and fire button sequences, and sets
                // actors[4].extraB to 1, the value updateFlee's state 1 waits for.
                owner.setPartAnim(0, 1);
                owner.setPartAnim(1, -1);
                owner.animId = 5;

                GameCanvas.dirtyFlags = GameCanvas.dirtyFlags | 2 | 8 | 1;
                GameCanvas.cursorActor.sequence = -1;
                GameCanvas.buttonFire.sequence = -1;
                GameCanvas.animStep = -1;
                GameCanvas.actors[4].extraB = 1;
            }
            case 5: {
                // When anim 1 ends, event 14 runs, 8 is added to the owner's waitTimer, and the
                // machine returns to its idle state 0.
                if (owner.isPartDone(0)) {
                    GameCanvas.handleEvent(14, 0);
                    owner.waitTimer += 8;
                    owner.animId = 0;
                }
            }
            break;

            case 6: {
                // Aim setup: part 1 starts anim 20, which the idle cycle after the switch keeps
                // rotating; part 0 is replaced on every tick in state 7.
                owner.setPartAnim(0, 11);
                owner.setPartAnim(1, 20);
                owner.animId = 7;
            }
            case 7: {
                // centerX is the midpoint of the gap between the right edge of rect 2 (x + width)
                // and the left edge of rect 3, offset by the pointer origin x. For example, rect 2 at
                // x 10 with width 20 and rect 3 at x 50 give 30 + ((50 − 30) >> 1) = 40, before the
                // offset. centerY is the vertical middle of rect 2, offset by the origin y. The rects
                // and the origin are those of group frameTable[0][0] (heightMap rows group * 11 + k,
                // lineHeights pair group), as updateEnemyAi reads them.
                int group = GameCanvas.frameTable[0][0];
                int centerX = (GameCanvas.lineHeights[(group << 1) + 0] + GameCanvas.heightMap[group * 11 + 2][0] + GameCanvas.heightMap[group * 11 + 2][2]
                    + ((GameCanvas.heightMap[group * 11 + 3][0] - (GameCanvas.heightMap[group * 11 + 2][0] + GameCanvas.heightMap[group * 11 + 2][2])) >> 1));
                int centerY = GameCanvas.lineHeights[(group << 1) + 1] + (GameCanvas.heightMap[group * 11 + 2][1] + (GameCanvas.heightMap[group * 11 + 2][3] / 2)) ;
                // j is the hero's horizontal offset from the centre, and k is centerY −
                // columnOffset, so k is positive when columnOffset is less than centerY.
                int j = GameCanvas.heroTileX - centerX;
                int k = -(GameCanvas.columnOffset - centerY);

                int dir;
                // Within 25 units of the centre (625 is 25 squared), the angle is skipped: anim 12
                // when columnOffset is less than centerY, else 15.
                if (j * j + k * k < 625) {
                    dir = GameCanvas.columnOffset < centerY ? 1 : 4;
                    dir += 11;
                } else {
                    // Outside that radius, the angle is bucketed by 42 and capped at 5. Buckets 1
                    // and 4 both use anim 2, and the rest add 11. For example, an angle of 100
                    // gives bucket 2 and anim 13, while 50 gives bucket 1 and anim 2.
                    dir = GameCanvas.vectorAngle(j, k);
                    dir = dir / 42;
                    if (dir > 5) {
                        dir = 5;
                    }

                    if (dir == 1 || dir == 4) {
                        dir = 2;
                    } else {
                        dir += 11;
                    }
                }

                owner.setPartAnim(0, dir);

                // Kinds not listed leave animId at 7, so aiming repeats next tick.
                switch (GameCanvas.actors[0].kind) {
                    case 36:
                        owner.animId = 4;
                        break;
                    case 38:
                        owner.animId = 8;
                        break;
                    case 39:
                        owner.animId = 10;
                        break;
                    case 41:
                        owner.animId = 16;
                        break;
                    case 44:
                        owner.animId = 20;
                        break;
                    case 45:
                        owner.animId = 26;
                        break;
                    case 48:
                        owner.animId = 28;
                        break;
                    case 49:
                        owner.animId = 32;
                        break;
                    case 50:
                        owner.animId = 36;
                        break;
                }
            }
            break;
            case 8: {
                // Kind 38 sequence: extraA, a random hold drawn from 32 to 64, counts down in
                // state 9 while anim 3 plays. The bubble is shown only while busyTimer is
                // negative.
                owner.extraA = GameCanvas.randomRange(32, 64);
                owner.setPartAnim(0, 3);
                owner.animId = 9;
                if (GameCanvas.busyTimer < 0) {
                    GameCanvas.showBubble(6, 25, 0);
                }
            }
            case 9: {
                owner.extraA--;
                // Once anim 3 has finished, a change of kind returns to aiming at once. With kind
                // still 38, the unit waits until extraA runs out, then sets kind 37 itself before
                // aiming again.
                if (owner.isPartDone(0)) {
                    if (GameCanvas.actors[0].kind != 38) {
                        owner.animId = 6;
                    } else if (owner.extraA <= 0) {
                        GameCanvas.actors[0].kind = 37;
                        owner.animId = 6;
                    }
                }
            }
            break;
            case 10: {
                // Kind 39 sequence: anim 4 repeats its check until kind changes; unlike kind 38,
                // there is no timeout.
                owner.setPartAnim(0, 4);
                owner.animId = 11;
                if (GameCanvas.busyTimer < 0) {
                    GameCanvas.showBubble(6, 25, 0);
                }
            }
            case 11: {
                if (owner.isPartDone(0)) {
                    if (GameCanvas.actors[0].kind != 39) {
                        owner.animId = 6;
                    }
                }
            }
            break;
            case 16: {
                // Kind 41 sequence: anim 24 plays once in state 17. Then state 18 starts anim 5
                // with a 32 to 64 tick hold and clears waitTimer, dropping any spawns queued on
                // this owner.
                owner.setPartAnim(0, 24);
                owner.animId = 17;
            }
            case 17: {
                if (owner.isPartDone(0)) {
                    owner.animId = 18;
                }
            }
            break;
            case 18: {
                owner.extraA = GameCanvas.randomRange(32, 64);
                owner.setPartAnim(0, 5);
                owner.animId = 19;
                owner.waitTimer = 0;
            }
            case 19: {
                owner.extraA--;
                // Same exit rule as state 9: a changed kind aims again; otherwise the hold must
                // expire, and kind is then set to 37.
                if (owner.isPartDone(0)) {
                    if (GameCanvas.actors[0].kind != 41) {
                        owner.animId = 6;
                    } else if (owner.extraA <= 0) {
                        GameCanvas.actors[0].kind = 37;
                        owner.animId = 6;
                    }
                }
            }
            break;

            case 20: {
                // Kind 44 sequence: anim 23 and then anim 6 play once each. At the end, kind
                // becomes 37 unless it has changed to 36 in the meantime, and aiming resumes
                // either way.
                owner.setPartAnim(0, 23);
                owner.animId = 21;
            }
            case 21: {
                if (owner.isPartDone(0)) {
                    owner.animId = 22;
                }
            }
            break;
            case 22: {
                owner.setPartAnim(0, 6);
                owner.animId = 23;
            }
            case 23: {
                if (owner.isPartDone(0)) {
                    if (GameCanvas.actors[0].kind != 36) {
                        GameCanvas.actors[0].kind = 37;
                    }
                    owner.animId = 6;
                }
            }
            break;
            case 26: {
                // Kind 45 sequence: anim 7 plays until kind changes.
                owner.setPartAnim(0, 7);
                owner.animId = 27;
            }
            case 27: {
                if (owner.isPartDone(0)) {
                    if (GameCanvas.actors[0].kind != 45) {
                        owner.animId = 6;
                    }
                }
            }
            break;
            case 28: {
                // Kind 48 sequence: anim 25 plays once, then anim 8 plays while the spawn loop
                // below draws down the pending count on actors[0].
                owner.setPartAnim(0, 25);
                owner.animId = 29;
            }
            case 29: {
                if (owner.isPartDone(0)) {
                    owner.animId = 30;
                }
            }
            break;
            case 30: {
                owner.setPartAnim(0, 8);
                owner.animId = 31;
                // This queues eight effect parts for the spawn loop after the switch. That loop
                // starts at most one every nine ticks, because targetPos[0] is set to 8, counts
                // down to -1, and a spawn needs it below zero.
                GameCanvas.actors[0].waitTimer = 8;
            }
            case 31: {
                if (owner.isPartDone(0)) {
                    if (GameCanvas.actors[0].kind != 48) {
                        owner.animId = 6;
                    }
                }
            }
            break;
            case 32: {
                owner.setPartAnim(0, 9);
                owner.animId = 33;
            }
            case 33: {
                // Kind 49 does not wait for anim 9 to finish; a change of kind leaves at once.
                if (GameCanvas.actors[0].kind != 49) {
                    owner.animId = 6;
                }
            }
            break;
            case 36: {
                // Kind 50 sequence: anim 10 plays until kind changes after it finishes.
                owner.setPartAnim(0, 10);
                owner.animId = 37;
            }
            case 37: {
                if (owner.isPartDone(0)) {
                    if (GameCanvas.actors[0].kind != 50) {
                        owner.animId = 6;
                    }
                }
            }
            break;
        }

        // Spawn one effect part per pending count of the first actor, with a short cooldown
        if (GameCanvas.actors[0].waitTimer > 0 && owner.targetPos[0] < 0 && GameCanvas.actors[0].mode != 21) {
            // Parts 3 to 5 are the effect slots. A spawn waits for a free slot (sequence -1), and
            // the pending count drops only when one is actually started.
            for (int i = 3; i < 6; i++) {
                if (owner.parts[i].sequence == -1) {
                    owner.setPartAnim(i, 5);
                    GameCanvas.actors[0].waitTimer--;
                    owner.targetPos[0] = 8;
                    break;
                }
            }
        }

        if (owner.targetPos[0] >= 0) {
            owner.targetPos[0]--;
        }

        // Finished effect parts are set back to -1, which frees the slot for the spawn check on a
        // later tick.
        for (int i = 3; i < 6; i++) {
            if (owner.parts[i].sequence != -1 && owner.isPartDone(i)) {
                owner.setPartAnim(i, -1);
            }
        }

        // Part 1 idle cycle, run only once its current anim has finished. Anims 20, 18 and 22
        // roll: below 8 replays 20, 8 plays 22, and anything higher plays 19. Anim 19 leads to 21,
        // and 21 replays itself on a roll below 8, otherwise dropping to 18, which rolls like 20.
        // Any other anim is left as it is.
        int j = owner.parts[1].sequence;
        if (j == -1) {
            return;
        }
        if (!owner.isPartDone(1)) {
            return;
        }
        if (j != 20 && j != 18 && j != 22) {
            if (j == 21) {
                if (GameCanvas.randomRange(0, 10) < 8) {
                    owner.setPartAnim(1, 21);
                    return;
                }
                owner.setPartAnim(1, 18);
                return;
            }
            if (j == 19) {
                owner.setPartAnim(1, 21);
            }
            return;
        }
        int roll = GameCanvas.randomRange(0, 10);
        if (roll < 8) {
            owner.setPartAnim(1, 20);
            return;
        }
        if (roll < 9) {
            owner.setPartAnim(1, 22);
            return;
        }
        owner.setPartAnim(1, 19);
    }

    /**
     * Fixed-point positions are turned into tiles by shifting right by 12 (16-pixel tiles).
     * For example, posX 9216 is 36 pixels, which is tile 2.
     */
    static final void updateChaser(Unit owner) {
        // Advances the unit's animId machine. State 26 plans a trip, and 27 carries it out through
        // actionState sub-states. States 67 and 68 approach and react to the point held in
        // columnPhases[11] and columnLengths[11], 69 to 73 follow and wander from that point, and
        // 75 runs a scripted escort and chase. After the switch, targetPos[0] counts down, effect
        // parts are spawned on the targetPos[1] cooldown, and slots 3 to 5 are kept on the unit's
        // facing.
        switch (owner.animId) {
            case 3: {
                // Walks to the cell set by an earlier moveToCell at the slow step (4, 512);
                // arrival, reported through moved, makes the unit idle. State 5 is the same at the
                // fast step (17, 1024).
                owner.applyFacingStep(4, 512);
                if (owner.moved) {
                    owner.idle = true;
                }
            }
            break;
            case 5: {
                owner.applyFacingStep(17, 1024);
                if (owner.moved) {
                    owner.idle = true;
                }
            }
            break;
            case 12: {
                // Anim 41 and part 7's anim 91 play without looping; state 13 restarts 41 each
                // time it finishes and fires event 18 on every restart.
                owner.setPartAnim(0, 41);
                owner.setPartAnim(7, 91);
                owner.parts[0].loops = false;
                owner.parts[7].loops = false;
                owner.velX = 0;
                owner.velY = 0;
                owner.animId = 13;
            }
            case 13: {
                if (owner.parts[0].sequence == 41 && owner.isPartDone(0)) {
                    owner.setPartAnim(0, 41);
                    GameCanvas.handleEvent(18, 0);
                }
            }
            break;
            case 14: {
                // Plays anim 41 backwards from its last frame, with part 7 also reversed.
                owner.setPartAnim(0, 41);
                owner.parts[0].setToLastFrame();
                owner.parts[0].reverse = true;
                owner.parts[7].reverse = true;
                owner.animId = 15;
            }
            case 15: {
                if (owner.isPartDone(0)) {
                    // At the end, with actors[5] present and isInZone(211) true, the unit turns
                    // visible and moves to state 28 for a 10 to 14 tick pose using anim 60 +
                    // facing 0; otherwise it is marked active. Either way, part flags are
                    // restored, and timer, actionState and moved are reset.
                    if (GameCanvas.actors[5] != null && GameCanvas.isInZone(211)) {
                        owner.visible = true;
                        owner.animId = 28;
                        owner.duration = GameCanvas.randomRange(10, 14);
                        owner.idle = false;
                        owner.animFrame = 60;
                        owner.facing = 0;
                    } else {
                        owner.active = true;
                    }
                    owner.parts[0].scratchY = 6;
                    owner.setPartAnim(7, -1);
                    owner.parts[7].reverse = false;
                    owner.parts[0].reverse = false;
                    owner.parts[0].loops = true;
                    owner.timer = 0;
                    owner.actionState = -1;
                    owner.moved = false;
                }
            }
            break;
            case 26: {
                // tracing is shared by every Unit, and the first unit to see it clears it.
                if (Unit.tracing) {
                    Unit.tracing = false;
                    owner.active = false;
                    owner.animId = 65;
                    break;
                }
                // wantsSpot needs a roll below stats[5] − 4500. For example, a stat of 6000 needs
                // a roll below 1500, and a stat of 4500 or less gives a threshold of 0 or less.
                boolean wantsSpot = GameCanvas.randomRange(0, 10000) < owner.stats[5] - 4500;
                // This applies only from level 35 onward and only while targetPos[0] has counted
                // down to exactly 0. At a stat of 3000, the roll must fall below 5000.
                boolean wantsRest = GameCanvas.storyProgress >= 35 && owner.targetPos[0] == 0
                        && GameCanvas.randomRange(0, 10000) < 8000 - owner.stats[5];
                int plan;
                // Plan 4 (a spot trip) needs a stat of at least 4000, and plan 5 (a rest) needs a
                // stat below 4000. Otherwise a roll picks the plan, and anything other than plan 4
                // or a usable plan 5 falls to the roaming branch.
                if (owner.stats[5] >= 4000 && wantsSpot) {
                    plan = 4;
                } else if (owner.stats[5] < 4000 && wantsRest) {
                    plan = 5;
                } else {
                    plan = GameCanvas.randomRange(0, 3);
                }
                owner.pendingTarget = -1;
                // A roll below 3 heads to spot 100 in state 119, and a roll below 6 heads to spot
                // 102 in state 144. Otherwise the unit enters state 120 with pendingTarget -1, so
                // the block below sets no destination.
                if (plan == 4) {
                    int roll = GameCanvas.randomRange(0, 10);
                    if (roll < 3) {
                        owner.actionState = 119;
                        owner.pendingTarget = 100;
                    } else if (roll < 6) {
                        owner.actionState = 144;
                        owner.pendingTarget = 102;
                    } else {
                        owner.actionState = 120;
                        owner.pendingTarget = -1;
                    }
                } else if (plan == 5 && GameCanvas.actors[10].parts[0].sequence != 1) {
                    int roll = GameCanvas.randomRange(0, 10);
                    if (roll < 3) {
                        owner.actionState = 124;
                        owner.pendingTarget = 107;
                    } else {
                        if (roll < 6) {
                            // This exits without the speed setup below. targetPos[0] = 128 blocks
                            // further rest plans until it has counted back down to 0.
                            owner.timer = 8;
                            owner.actionState = 31;
                            owner.animId = 44;
                            owner.targetPos[0] = 128;
                            return;
                        }
                        // Third rest option: stays in place with anim 46 and part 2 on anim 2.
                        // actionState 140 matches none of the handlers in state 27, so the unit
                        // only holds until the finish check there passes; waitTimer 0 drops
                        // pending effect spawns.
                        owner.extraA = GameCanvas.randomRange(48, 80);
                        owner.setPartAnim(0, 46);
                        owner.setPartAnim(2, 2);
                        owner.actionState = 140;
                        owner.waitTimer = 0;
                    }
                } else {
                    // Roaming: each roll pairs a state with a spot group (58 with 208, 120 with
                    // 207, 57 with 209). pickRandomSpot is called again while hasCellFlag reports
                    // flag 0 on the chosen cell, so the walk target is a cell without that flag.
                    int roll = GameCanvas.randomRange(0, 3);
                    int spot;
                    if (roll == 0) {
                        owner.actionState = 58;
                        spot = 208;
                    } else if (roll == 1) {
                        owner.actionState = 120;
                        spot = 207;
                    } else {
                        owner.actionState = 57;
                        spot = 209;
                    }
                    do {
                        owner.pickRandomSpot(spot, 3);
                    } while (GameCanvas.hasCellFlag(owner.nextGridX, owner.nextGridY, 0));
                    owner.moveToCell(owner.nextGridX, owner.nextGridY, false);
                }
                // gridOffsets stores x,y pairs indexed by pendingTarget − 100. For example, spot 102
                // reads entries 4 and 5, and spot 107 reads entries 14 and 15. Each coordinate is
                // shifted right by 4 to get a 16-pixel tile.
                if (owner.pendingTarget > -1) {
                    owner.moveToCell(Unit.gridOffsets[((owner.pendingTarget - 100) << 1) + 0] >> 4,
                            Unit.gridOffsets[((owner.pendingTarget - 100) << 1) + 1] >> 4, false);
                }
                // Lower stat values make running less likely
                int runChance = 50;
                if (owner.stats[5] < 4000) {
                    runChance = 50 - 50 * (4000 - owner.stats[5]) / 4000;
                }
                // Running uses the fast step and a duration of 32 to 48 ticks that state 27 must
                // wait out; walking leaves duration as it was.
                if (GameCanvas.randomRange(0, 100) < runChance) {
                    owner.phase = 17;
                    owner.frame = 1024;
                    owner.duration = GameCanvas.randomRange(32, 48);
                } else {
                    owner.phase = 4;
                    owner.frame = 512;
                }
                owner.animId = 27;
            }
            case 27: {
                // An action ends only once duration has run out, part 0 has finished, and it is
                // back on scratchY 6. Timer values 7 and 8 are reset to 0 at that point, and 8
                // is set by the rest plan above.
                if (owner.duration <= 0 && owner.isPartDone(0) && owner.parts[0].scratchY == 6) {
                    // The finished action clears part 1 and returns to planning as idle.
                    owner.setPartAnim(1, -1);
                    owner.animId = 26;
                    owner.idle = true;
                    owner.actionState = -1;
                    if (owner.timer != 7 && owner.timer != 8) {
                        break;
                    }
                    owner.timer = 0;
                    break;
                }
                // The roaming states 57, 58 and 120 only walk and return to planning on arrival,
                // at the end of this case. The spot states 113, 119, 144 and 124 walk and then act
                // on arrival. Any other actionState is a sub-state handled by the chain below,
                // which always breaks.
                if (owner.actionState != 57 && owner.actionState != 58 && owner.actionState != 120) {
                    if (owner.actionState != 113 && owner.actionState != 119
                            && owner.actionState != 144 && owner.actionState != 124) {
                        // State 45 is reached from 144 on arrival at spot 102. scratchY 9 keeps
                        // the finish check above from firing until state 47 puts 6 back.
                        if (owner.actionState == 45) {
                            owner.actionState = 46;
                            owner.setPartAnim(0, 80);
                            owner.facing = 0;
                            owner.parts[0].scratchY = 9;
                            break;
                        }
                        // This runs anim 80 and then waits 0 to 16 ticks in anim 10 (state 48). It
                        // then plays 81 (state 47) and restores scratchY 6, which lets the
                        // finish check above fire.
                        if (owner.actionState == 46) {
                            if (owner.parts[0].finished) {
                                owner.actionState = 48;
                                owner.alignToHead();
                                owner.setPartAnim(0, 10);
                                owner.extraA = GameCanvas.randomRange(0, 16);
                            }
                            break;
                        }
                        if (owner.actionState == 48) {
                            owner.extraA--;
                            if (owner.extraA <= 0) {
                                owner.actionState = 47;
                                owner.setPartAnim(0, 81);
                            }
                            break;
                        }
                        if (owner.actionState == 47) {
                            if (owner.parts[0].finished) {
                                owner.alignToHead();
                                owner.setPartAnim(0, 10);
                                owner.parts[0].scratchY = 6;
                                owner.actionState = -1;
                            }
                            break;
                        }
                        // State 116 follows anim 82 from state 115; when it ends, scratchY 6 and
                        // anim 9 are restored and the unit plans again.
                        if (owner.actionState == 116) {
                            if (owner.parts[0].finished) {
                                owner.alignToHead();
                                owner.parts[0].scratchY = 6;
                                owner.setPartAnim(0, 9);
                                owner.animId = 26;
                            }
                            break;
                        }
                        // State 59 is the pause picked on arrival below; extraA ticks down to 0
                        // before the unit replans.
                        if (owner.actionState == 59) {
                            owner.extraA--;
                            if (owner.extraA <= 0) {
                                owner.animId = 26;
                            }
                            break;
                        }
                        // State 143 follows arrival at spot 107. actors[10]'s part 0 is held on
                        // anim 1 for the whole wait, and when the owner's anim 28 ends, stats[5]
                        // drops by 2000 before the unit replans.
                        if (owner.actionState == 143) {
                            GameCanvas.actors[10].setPartAnim(0, 1);
                            if (owner.parts[0].finished) {
                                owner.adjustStat(5, -2000);
                                owner.parts[0].scratchY = 6;
                                owner.setPartAnim(0, 3);
                                owner.animId = 26;
                            }
                            break;
                        }
                        // States 114 and 115 follow arrival at spot 100: anim 79 plays, then anim
                        // 101 replays on each finish. On each replay, a roll below 50 on 0 to 100
                        // stops the loop with anim 82 in state 116.
                        if (owner.actionState == 114) {
                            if (owner.parts[0].finished) {
                                owner.alignToHead();
                                owner.setPartAnim(0, 101);
                                owner.actionState = 115;
                            }
                            break;
                        }
                        if (owner.actionState == 115 && owner.parts[0].finished) {
                            if (GameCanvas.randomRange(0, 100) < 50) {
                                owner.setPartAnim(0, 82);
                                owner.actionState = 116;
                            } else {
                                owner.setPartAnim(0, 101);
                                owner.actionState = 115;
                            }
                        }
                        break;
                    }
                    // Arrival handling for the spot states. A trip whose pendingTarget does not
                    // match its state just waits here (119 and 144) or replans (124).
                    if (owner.moved) {
                        // Arriving at spot 107 sets targetPos[0] to 128, which blocks further rest
                        // plans until it counts back to 0. It then starts anim 28 with scratchY 9
                        // for state 143.
                        if (owner.actionState == 124) {
                            if (owner.pendingTarget == 107) {
                                owner.targetPos[0] = 128;
                                owner.parts[0].scratchY = 9;
                                owner.setPartAnim(0, 28);
                                owner.actionState = 143;
                                break;
                            }
                            owner.animId = 26;
                            break;
                        }
                        if (owner.actionState == 119) {
                            if (owner.pendingTarget == 100) {
                                owner.parts[0].scratchY = 9;
                                owner.setPartAnim(0, 79);
                                owner.actionState = 114;
                            }
                            break;
                        }
                        if (owner.actionState == 144) {
                            if (owner.pendingTarget == 102) {
                                owner.actionState = 45;
                            }
                            break;
                        }
                        // Only state 113 gets here. A roll of 0 pauses with anim 12 + facing for
                        // 32 to 48 ticks, a roll of 1 pauses with anim 8 + facing for 16 to 32
                        // ticks, and any other roll replans at once.
                        int roll = GameCanvas.randomRange(0, 3);
                        if (roll == 0) {
                            owner.setPartAnim(0, 12 + owner.facing);
                            owner.actionState = 59;
                            owner.extraA = GameCanvas.randomRange(32, 48);
                            break;
                        }
                        if (roll == 1) {
                            owner.setPartAnim(0, 8 + owner.facing);
                            owner.actionState = 59;
                            owner.extraA = GameCanvas.randomRange(16, 32);
                            break;
                        }
                        owner.animId = 26;
                        break;
                    }
                    owner.applyFacingStep(owner.phase, owner.frame);
                    break;
                }
                // Roaming arrival returns to planning without waiting for the finish check.
                if (owner.moved) {
                    owner.animId = 26;
                    break;
                }
                owner.applyFacingStep(owner.phase, owner.frame);
            }
            break;
            case 28: {
                // Holds a pose, anim animFrame + facing, with motion stopped.
                owner.setPartAnim(0, owner.animFrame + owner.facing);
                owner.velX = 0;
                owner.velY = 0;
                owner.animId = 29;
            }
            case 29: {
                // duration counts down only while the unit is not active, so an active unit's hold
                // does not shorten.
                if (!owner.active) {
                    owner.duration--;
                }
                if (owner.duration <= 0 && owner.isPartDone(0)) {
                    // A visible unit, set up by state 15, leaves its pose either through event 19
                    // on level 20 or by becoming active; both paths clear visible. idle is set in
                    // every finished case.
                    if (owner.visible) {
                        // On level 20, the return goes through script 19 and the same setup that
                        // resetState uses when currentRoom isn't 2.
                        if (GameCanvas.storyProgress == 20) {
                            GameCanvas.handleEvent(19, 0);
                            owner.duration = GameCanvas.randomRange(64, 64);
                            owner.actionState = 2;
                            owner.idle = false;
                            owner.animId = 26;
                        } else {
                            owner.active = true;
                        }
                        owner.visible = false;
                    }
                    owner.idle = true;
                }
            }
            break;
            case 32: {
                // Walks to actors[19]'s current tile at the slow step of state 3. The target is
                // read once, so later moves of that actor are not followed.
                owner.moveToCell(GameCanvas.actors[19].posX >> 12, GameCanvas.actors[19].posY >> 12, false);
                owner.animId = 3;
            }
            break;
            case 38: {
                // pendingTarget must be 100 or more here, or the gridOffsets index goes negative.
                // Timer 11 always runs (state 5); otherwise a coin roll of 0 runs and any other
                // value walks (state 3).
                owner.moveToCell(Unit.gridOffsets[((owner.pendingTarget - 100) << 1) + 0] >> 4,
                        Unit.gridOffsets[((owner.pendingTarget - 100) << 1) + 1] >> 4, false);
                if (GameCanvas.randomRange(0, 2) != 0 && owner.timer != 11) {
                    owner.animId = 3;
                    break;
                }
                owner.animId = 5;
            }
            break;
            case 39:
            case 40: {
                Unit target;
                // States 39 and 40 differ only in the target, actors[6] or actors[7], both walked
                // to with true as the third moveToCell argument.
                if (owner.animId == 39) {
                    target = GameCanvas.actors[6];
                } else {
                    target = GameCanvas.actors[7];
                }
                owner.moveToCell(target.posX >> 12, target.posY >> 12, true);
                owner.animId = 3;
            }
            break;
            case 43: {
                // Cell (22, 18) is the fixed destination; only the third moveToCell argument
                // depends on actionState 142.
                if (owner.actionState == 142) {
                    owner.moveToCell(22, 18, true);
                } else {
                    owner.moveToCell(22, 18, false);
                }
                owner.animId = 3;
            }
            break;
            case 44: {
                // Picks spot group 203 plus a roll drawn from 0 to 3 and walks to the cell chosen
                // there.
                owner.pickRandomSpot(203 + GameCanvas.randomRange(0, 3), 1);
                owner.moveToCell(owner.nextGridX, owner.nextGridY, false);
                owner.animId = 3;
            }
            break;
            case 46: {
                // Anim 47 and then anim 44 play once each; the unit becomes idle when 44 ends.
                owner.setPartAnim(0, 47);
                owner.animId = 47;
            }
            case 47: {
                if (owner.isPartDone(0)) {
                    if (owner.parts[0].sequence == 47) {
                        owner.setPartAnim(0, 44);
                    } else {
                        owner.idle = true;
                    }
                }
            }
            break;
            case 48: {
                // Same pose as state 28, but with no duration and no visible handling: the unit is
                // idle as soon as the anim ends.
                owner.setPartAnim(0, owner.animFrame + owner.facing);
                owner.animId = 49;
            }
            case 49: {
                if (owner.isPartDone(0)) {
                    owner.idle = true;
                }
            }
            break;
            case 65: {
                // Resets the parts and heads for actors[4]; state 66 steps at the fast rate until
                // moved reports arrival.
                owner.resetParts();
                owner.moveToward(GameCanvas.actors[4], false);
                owner.animId = 66;
            }
            case 66: {
                if (owner.moved) {
                    // On arrival, a first pass fires event 23 and starts a reaction: anim 12 +
                    // facing when getCellValue reports 1 at the unit's position, else 8 + facing,
                    // with extraA 36. Later passes see that anim in the 8 to 15 range and count
                    // extraA down, making the unit active with actionState -1 after 36 ticks.
                    int anim = owner.parts[0].sequence;
                    if (anim >= 8 && anim <= 11 || anim >= 12 && anim <= 15) {
                        owner.extraA--;
                        if (owner.extraA <= 0) {
                            owner.active = true;
                            owner.actionState = -1;
                        }
                        break;
                    }
                    int tile = GameCanvas.getCellValue(owner.posX, owner.posY);
                    GameCanvas.handleEvent(23, 0);
                    owner.extraA = 36;
                    if (tile == 1) {
                        owner.setPartAnim(0, 12 + owner.facing);
                        break;
                    }
                    owner.setPartAnim(0, 8 + owner.facing);
                    break;
                }
                owner.applyFacingStep(17, 1024);
            }
            break;
            case 67: {
                owner.alignToHead();
                owner.setPartAnim(0, 0);
                owner.animId = 68;
            }
            case 68: {
                // catX and catY are the tile of the point in columnPhases[11] and
                // columnLengths[11]. Anim 0 means no approach cell has been chosen since state 67.
                int anim = owner.parts[0].sequence;
                int catX = GameCanvas.columnPhases[11] >> 12;
                int catY = GameCanvas.columnLengths[11] >> 12;
                if (anim == 0) {
                    int step = 0;
                    int dx = (owner.posX >> 12) - catX;
                    int dy = (owner.posY >> 12) - catY;
                    // Order the four approach directions by the larger distance axis first
                    if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
                        if (dx < 0) {
                            Unit.DIR_INDEX[0] = 3;
                            Unit.DIR_INDEX[3] = 2;
                        } else {
                            Unit.DIR_INDEX[0] = 2;
                            Unit.DIR_INDEX[3] = 3;
                        }
                        if (dy < 0) {
                            Unit.DIR_INDEX[1] = 1;
                            Unit.DIR_INDEX[2] = 0;
                        } else {
                            Unit.DIR_INDEX[1] = 0;
                            Unit.DIR_INDEX[2] = 1;
                        }
                    } else {
                        if (dy < 0) {
                            Unit.DIR_INDEX[0] = 1;
                            Unit.DIR_INDEX[3] = 0;
                        } else {
                            Unit.DIR_INDEX[0] = 0;
                            Unit.DIR_INDEX[3] = 1;
                        }
                        if (dx < 0) {
                            Unit.DIR_INDEX[1] = 3;
                            Unit.DIR_INDEX[2] = 2;
                        } else {
                            Unit.DIR_INDEX[1] = 2;
                            Unit.DIR_INDEX[2] = 3;
                        }
                    }
                    // The four neighbour tiles are tried in DIR_INDEX order until moveToCell
                    // succeeds.
                    // For example, an owner at (5,3) and a cat at (10,4) give dx −5 and dy −1, so
                    // the order is 3,1,0,2 and the tiles tried are (9,4), (10,3), (10,5) and
                    // (11,4).
                    for (; step < 4; step++) {
                        int offX = 0;
                        int offY = 0;
                        owner.phase = 17;
                        if (Unit.DIR_INDEX[step] == 0) {
                            offY = 1;
                        } else if (Unit.DIR_INDEX[step] == 1) {
                            offY = -1;
                        } else if (Unit.DIR_INDEX[step] == 2) {
                            offX = 1;
                        } else {
                            offX = -1;
                        }
                        int roll = GameCanvas.randomRange(0, 10);
                        boolean reached;
                        // With bonusActor set, a roll below 7 doubles the offset, so the unit
                        // targets a cell two tiles away; without it, only a roll below 1 does.
                        // With bonusDone and no doubling, the cell (catX, catY + 1) is used with
                        // direction 0.
                        if (GameCanvas.bonusActor != null && roll < 7 || GameCanvas.bonusActor == null && roll < 1) {
                            if (Unit.DIR_INDEX[step] != 0 && Unit.DIR_INDEX[step] != 1) {
                                offX *= 2;
                            } else {
                                offY *= 2;
                            }
                            reached = owner.moveToCell(catX + offX, catY + offY, false);
                            // pathLength keeps the direction of the chosen approach cell; it
                            // becomes facing once the unit arrives.
                            owner.pathLength = Unit.DIR_INDEX[step];
                        } else if (GameCanvas.bonusDone) {
                            reached = owner.moveToCell(catX, catY + 1, false);
                            owner.pathLength = 0;
                        } else {
                            reached = owner.moveToCell(catX + offX, catY + offY, false);
                            owner.pathLength = Unit.DIR_INDEX[step];
                        }
                        if (reached) {
                            break;
                        }
                    }
                    // If no neighbour accepted a move, part 0 stays on anim 0 and the search is
                    // retried next tick.
                    if (step == 4) {
                        break;
                    }
                } else if ((catX - owner.gridTargetX < 0 ? -(catX - owner.gridTargetX) : catX - owner.gridTargetX) > 2
                        || (catY - owner.gridTargetY < 0 ? -(catY - owner.gridTargetY) : catY - owner.gridTargetY) > 2) {
                    // An approach in progress is abandoned when the chosen cell is more than 2
                    // tiles from catX/catY on either axis, as happens when that point moves.
                    owner.animId = 67;
                    break;
                }
                // Anims 62 to 65 are the arrival poses, 62 + facing. After arrival, the target
                // cell is compared with catX/catY in the facing direction: facing 0 expects catY =
                // gridTargetY − 1, facing 1 expects + 1, facing 2 expects catX = gridTargetX − 1,
                // and facing 3 expects + 1, at a distance of 1 or 2.
                if (anim >= 62 && anim <= 65) {
                    if (!owner.moved) {
                        break;
                    }
                    owner.extraA--;
                    // With bonusDone, facing 0 one tile away starts anim 34 with a 32-tick window
                    // instead of the usual reaction.
                    if (GameCanvas.bonusDone && owner.facing == 0 && catX == owner.gridTargetX && catY == owner.gridTargetY - 1) {
                        owner.extraA = 32;
                        owner.velX = 0;
                        owner.velY = 0;
                        owner.nextFacing = -1;
                        owner.setPartAnim(0, 34);
                        break;
                    }
                    if (!GameCanvas.bonusDone && owner.facing == 0 && catX == owner.gridTargetX && catY == owner.gridTargetY - 1
                            || owner.facing == 1 && catX == owner.gridTargetX && catY == owner.gridTargetY + 1
                            || owner.facing == 2 && catX == owner.gridTargetX - 1 && catY == owner.gridTargetY
                            || owner.facing == 3 && catX == owner.gridTargetX + 1 && catY == owner.gridTargetY) {
                        // Once extraA, set to 8 on arrival, has run out, the reaction needs
                        // getCellValue to report -1 at the point; any other value restarts the
                        // approach. Distance 1 uses anims 85, 86, 89 and 90 by facing.
                        if (owner.extraA <= 0) {
                            if (GameCanvas.getCellValue(GameCanvas.columnPhases[11], GameCanvas.columnLengths[11]) != -1) {
                                owner.animId = 67;
                            } else {
                                owner.velX = 0;
                                owner.velY = 0;
                                owner.nextFacing = -1;
                                switch (owner.facing) {
                                    case 0:
                                        owner.setPartAnim(0, 85);
                                        break;
                                    case 1:
                                        owner.setPartAnim(0, 86);
                                        break;
                                    case 2:
                                        owner.setPartAnim(0, 89);
                                        break;
                                    case 3:
                                        owner.setPartAnim(0, 90);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        break;
                    }
                    if (owner.facing == 0 && catX == owner.gridTargetX && catY == owner.gridTargetY - 2
                            || owner.facing == 1 && catX == owner.gridTargetX && catY == owner.gridTargetY + 2
                            || owner.facing == 2 && catX == owner.gridTargetX - 2 && catY == owner.gridTargetY
                            || owner.facing == 3 && catX == owner.gridTargetX + 2 && catY == owner.gridTargetY) {
                        // Distance 2 uses 85 and 86 for facings 0 and 1, but 88 and 87 for facings
                        // 2 and 3.
                        if (owner.extraA <= 0) {
                            if (GameCanvas.getCellValue(GameCanvas.columnPhases[11], GameCanvas.columnLengths[11]) != -1) {
                                owner.animId = 67;
                            } else {
                                owner.velX = 0;
                                owner.velY = 0;
                                owner.nextFacing = -1;
                                switch (owner.facing) {
                                    case 0:
                                        owner.setPartAnim(0, 85);
                                        break;
                                    case 1:
                                        owner.setPartAnim(0, 86);
                                        break;
                                    case 2:
                                        owner.setPartAnim(0, 88);
                                        break;
                                    case 3:
                                        owner.setPartAnim(0, 87);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        break;
                    }
                    // If the cell is not lined up at distance 1 or 2 in the facing direction, the
                    // approach starts over.
                    owner.animId = 67;
                    break;
                }
                if (anim == 34) {
                    // Anim 34 lasts while bonusDone holds and either the 32-tick window or the
                    // anim is still running. On each tick, a roll of exactly 0 from randomRange(0,
                    // 50) clears bonusDone, resets animFrame and starts following the point in
                    // state 69. Once the condition fails, the approach restarts.
                    if (GameCanvas.bonusDone && (--owner.extraA >= 0 || !owner.isPartDone(0))) {
                        if (GameCanvas.randomRange(0, 50) == 0) {
                            GameCanvas.bonusDone = false;
                            GameCanvas.animFrame = 0;
                            owner.animId = 69;
                        }
                    } else {
                        owner.animId = 67;
                    }
                } else if (anim != 85 && anim != 86 && anim != 89 && anim != 90) {
                    // Because 85 and 86 are excluded just above, only anims 88 and 87, the
                    // distance-2 reactions for facings 2 and 3, enter here.
                    if (anim == 85 || anim == 86 || anim == 88 || anim == 87) {
                        int distX = catX - owner.gridTargetX < 0 ? -(catX - owner.gridTargetX) : catX - owner.gridTargetX;
                        int distY = catY - owner.gridTargetY < 0 ? -(catY - owner.gridTargetY) : catY - owner.gridTargetY;
                        if (distX <= 2 && distY <= 2) {
                            if (owner.isPartDone(0)) {
                                owner.velX = 0;
                                owner.velY = 0;
                                owner.nextFacing = -1;
                                // When the anim is done and the unit is still exactly two tiles
                                // away in the facing direction: with bonusDone, animFrame steps
                                // back. Otherwise a roll below 3 of 0 to 10 sets lineLeft to 1280
                                // and difficulty to facing, and any other roll starts following
                                // the point in state 69. Every other outcome restarts at 67.
                                if (owner.facing == 0 && (catX != owner.gridTargetX || catY != owner.gridTargetY - 2)
                                        || owner.facing == 1 && (catX != owner.gridTargetX || catY != owner.gridTargetY + 2)
                                        || owner.facing == 2 && (catX != owner.gridTargetX - 2 || catY != owner.gridTargetY)
                                        || owner.facing == 3 && (catX != owner.gridTargetX + 2 || catY != owner.gridTargetY)) {
                                    owner.animId = 67;
                                } else if (GameCanvas.bonusDone) {
                                    // Adding 124 and masking with 0x1f steps animFrame back by 4
                                    // modulo 32. For example, phase 2 becomes (2 + 124) & 31 = 30.
                                    GameCanvas.animFrame = (GameCanvas.animFrame + 124) & 0x1f;
                                    owner.animId = 67;
                                } else if (GameCanvas.randomRange(0, 10) < 3) {
                                    GameCanvas.lineLeft = 1280;
                                    GameCanvas.difficulty = owner.facing;
                                    owner.animId = 67;
                                } else {
                                    owner.animId = 69;
                                }
                            }
                            break;
                        }
                        owner.animId = 67;
                        break;
                    }
                    // Arrival at the approach cell: facing is taken from pathLength, motion stops,
                    // and the arrival pose 62 + facing starts with an 8-tick wait in extraA.
                    if (owner.moved) {
                        owner.facing = owner.pathLength;
                        owner.velX = 0;
                        owner.velY = 0;
                        owner.nextFacing = -1;
                        owner.extraA = 8;
                        owner.setPartAnim(0, 62 + owner.facing);
                        break;
                    }
                } else {
                    // Anims 85, 86, 89 and 90 end here. Within one tile on both axes, the finished
                    // reaction sets lineLeft to 1280 and difficulty to facing, raises stats[5] by
                    // 300 and adds one to waitTimer for an effect spawn. Further away, the
                    // approach restarts.
                    int distX = catX - owner.gridTargetX < 0 ? -(catX - owner.gridTargetX) : catX - owner.gridTargetX;
                    int distY = catY - owner.gridTargetY < 0 ? -(catY - owner.gridTargetY) : catY - owner.gridTargetY;
                    if (distX <= 1 && distY <= 1) {
                        if (owner.isPartDone(0)) {
                            GameCanvas.lineLeft = 1280;
                            GameCanvas.difficulty = owner.facing;
                            owner.adjustStat(5, 300);
                            owner.animId = 67;
                            owner.waitTimer++;
                        }
                    } else {
                        owner.animId = 67;
                    }
                }
                // Paths that did not break keep stepping toward the chosen cell at the fast rate.
                owner.applyFacingStep(17, 1024);
            }
            break;
            case 69: {
                // quarter is directionFromVector of the point relative to
                // columnPhases[0]/columnLengths[0], shifted right by one. Quarters 1, 2 and 3 map
                // to offsets 2, 0 and 3, and any other value maps to 1, giving anims 66 to 69. For
                // example, quarter 2 gives anim 66. States 70 and 71 repeat this mapping.
                int quarter = GameCanvas.directionFromVector(GameCanvas.columnPhases[11] - GameCanvas.columnPhases[0],
                        GameCanvas.columnLengths[11] - GameCanvas.columnLengths[0]) >> 1;
                int dirAnim;
                if (quarter == 1) {
                    dirAnim = 2;
                } else if (quarter == 2) {
                    dirAnim = 0;
                } else if (quarter == 3) {
                    dirAnim = 3;
                } else {
                    dirAnim = 1;
                }
                owner.setPartAnim(0, 66 + dirAnim);
                owner.alignToHead();
                // actors[4]'s velocity and drag are cut to a sixteenth by arithmetic shifts, and
                // bonusMeter is cleared.
                GameCanvas.actors[4].velX >>= 4;
                GameCanvas.actors[4].velY >>= 4;
                GameCanvas.actors[4].dragX >>= 4;
                GameCanvas.actors[4].dragY >>= 4;
                GameCanvas.bonusMeter = 0;
                // The unit takes over the point only while getCellValue reports -1 there. The
                // first taker becomes bonusActor and wanders in state 72 for 16 to 48 ticks. Later
                // takers add an effect spawn and follow in state 70, except on level 32, where the
                // unit replaces bonusActor, gains 1000 on stats[5] and switches to scene 7.
                if (GameCanvas.getCellValue(GameCanvas.columnPhases[11], GameCanvas.columnLengths[11]) == -1) {
                    owner.posX = GameCanvas.columnPhases[11];
                    owner.posY = GameCanvas.columnLengths[11];
                    if (GameCanvas.bonusActor == null) {
                        GameCanvas.bonusActor = owner;
                        owner.extraA = GameCanvas.randomRange(16, 48);
                        owner.animId = 72;
                        break;
                    }
                    owner.waitTimer++;
                    if (GameCanvas.storyProgress == 32) {
                        GameCanvas.bonusActor = owner;
                        owner.extraA = GameCanvas.randomRange(16, 48);
                        owner.animId = 72;
                        owner.adjustStat(5, 1000);
                        GameCanvas.cursorActor.sequence = -1;
                        GameCanvas.setScene(7);
                        break;
                    }
                    owner.animId = 70;
                    break;
                }
                owner.animId = 67;
            }
            break;
            case 70: {
                int quarter = GameCanvas.directionFromVector(GameCanvas.columnPhases[11] - GameCanvas.columnPhases[0],
                        GameCanvas.columnLengths[11] - GameCanvas.columnLengths[0]) >> 1;
                int dirAnim;
                if (quarter == 1) {
                    dirAnim = 2;
                } else if (quarter == 2) {
                    dirAnim = 0;
                } else if (quarter == 3) {
                    dirAnim = 3;
                } else {
                    dirAnim = 1;
                }
                owner.setPartAnim(0, 66 + dirAnim);
                // The unit stays on the point each tick; once its tile differs from the previous
                // tick's tile, it moves to state 71.
                int oldTileX = owner.posX >> 12;
                int oldTileY = owner.posY >> 12;
                if (GameCanvas.getCellValue(GameCanvas.columnPhases[11], GameCanvas.columnLengths[11]) == -1) {
                    owner.posX = GameCanvas.columnPhases[11];
                    owner.posY = GameCanvas.columnLengths[11];
                    if (oldTileX == owner.posX >> 12 && oldTileY == owner.posY >> 12) {
                        break;
                    }
                    owner.animId = 71;
                    break;
                }
                owner.animId = 67;
            }
            break;
            case 71: {
                int quarter = GameCanvas.directionFromVector(GameCanvas.columnPhases[11] - GameCanvas.columnPhases[0],
                        GameCanvas.columnLengths[11] - GameCanvas.columnLengths[0]) >> 1;
                int dirAnim;
                if (quarter == 1) {
                    dirAnim = 2;
                } else if (quarter == 2) {
                    dirAnim = 0;
                } else if (quarter == 3) {
                    dirAnim = 3;
                } else {
                    dirAnim = 1;
                }
                owner.setPartAnim(0, 66 + dirAnim);
                // State 71 keeps snapping to the point while the cell there reports -1, and
                // restarts the approach as soon as it does not.
                if (GameCanvas.getCellValue(GameCanvas.columnPhases[11], GameCanvas.columnLengths[11]) == -1) {
                    owner.posX = GameCanvas.columnPhases[11];
                    owner.posY = GameCanvas.columnLengths[11];
                    break;
                }
                owner.animId = 67;
            }
            break;
            case 72: {
                int tileX = owner.posX >> 12;
                int tileY = owner.posY >> 12;
                int roll = GameCanvas.randomRange(0, 8);
                int destX;
                int destY;
                // A facing of −1 means that the last step was blocked. The next step then uses one
                // of the DIRS pairs at random.
                if (owner.facing >= 0) {
                    // DIRS holds x,y pairs, so facing f reads entries 2f and 2f + 1; for example,
                    // a roll of 3 reads entries 6 and 7.
                    destX = tileX + Unit.DIRS[owner.facing << 1];
                    destY = tileY + Unit.DIRS[(owner.facing << 1) + 1];
                } else {
                    destX = tileX + Unit.DIRS[roll << 1];
                    destY = tileY + Unit.DIRS[(roll << 1) + 1];
                }
                // The destination must lie inside mapWidth × mapHeight before moveToCell is tried;
                // a failure of either check marks the step as blocked.
                if (!(destX >= 0 && destX < GameCanvas.mapWidth && destY >= 0 && destY < GameCanvas.mapHeight
                        && owner.moveToCell(destX, destY, false))) {
                    owner.facing = -1;
                    break;
                }
                // Each started step also counts as one more pending effect spawn through
                // waitTimer.
                owner.applyFacingStep(17, 1024);
                owner.animId = 73;
                owner.waitTimer++;
            }
            case 73: {
                // extraA counts down during each walk. The first arrival after it falls below 0
                // ends the wander: bonusActor is released, the session is reset, event 30 fires,
                // and the approach restarts at 67. Earlier arrivals take another step in state 72.
                owner.extraA--;
                if (owner.moved) {
                    if (owner.extraA < 0) {
                        GameCanvas.bonusActor = null;
                        GameCanvas.resetSession();
                        owner.animId = 67;
                        GameCanvas.handleEvent(30, 0);
                        break;
                    }
                    owner.animId = 72;
                    break;
                }
                owner.applyFacingStep(17, 1024);
            }
            break;
            case 74: {
                // 12288 is 3 × 4096, so this lifts actors[4] by exactly three tiles in fixed-point
                // units.
                GameCanvas.actors[4].posY -= 12288;
                // The escort begins at spot 200 with a 320-tick timer; actionState 75 is the first
                // sub-state of case 75.
                owner.moveToSpot(200);
                owner.extraA = 320;
                owner.actionState = 75;
                owner.animId = 75;
            }
            break;
            case 75: {
                owner.extraA--;
                // actors[6] is the target in sub-states 78 to 80. Sub-states run in the order 75,
                // 76, 77, 78, after which 79 and 80 may alternate.
                Unit target = GameCanvas.actors[6];
                if (owner.actionState == 76) {
                    // After the 32-tick pause set in sub-state 75, the unit heads for spot 103.
                    if (owner.extraA <= 0) {
                        owner.actionState = 77;
                        // Entries 6 and 7 of gridOffsets hold spot 103.
                        owner.moveToCell(Unit.gridOffsets[6] >> 4, Unit.gridOffsets[7] >> 4, false);
                    }
                    break;
                }
                if (owner.actionState == 77) {
                    // Arrival at spot 103 fires event 26, clears moved and plays anim 15 while the
                    // unit waits in 78.
                    if (owner.moved) {
                        GameCanvas.handleEvent(26, 0);
                        owner.moved = false;
                        owner.actionState = 78;
                        owner.setPartAnim(0, 15);
                        break;
                    }
                    owner.applyFacingStep(17, 1024);
                    break;
                }
                if (owner.actionState == 80) {
                    // While dialogMode is 21 and alarmFlag is set, the chase resumes. Otherwise,
                    // once the target's part 0 plays anim 1, savedIndex 4 queues behaviour 4 as a
                    // forced move for chooseMove, and the unit is made active.
                    if (GameCanvas.dialogMode == 21) {
                        if (GameCanvas.alarmFlag) {
                            owner.actionState = 79;
                            owner.moveToward(target, true);
                            owner.applyFacingStep(17, 1024);
                        }
                        break;
                    }
                    if (target.parts[0].sequence == 1) {
                        owner.savedIndex = 4;
                        owner.active = true;
                    }
                    break;
                }
                if (owner.actionState == 79) {
                    // On reaching the target, the unit stops, plays anim 8 + facing and waits in
                    // 80. While the alarm holds, it re-aims at the target every tick.
                    if (owner.moved) {
                        owner.velX = 0;
                        owner.velY = 0;
                        owner.nextFacing = -1;
                        owner.setPartAnim(0, 8 + owner.facing);
                        owner.actionState = 80;
                        break;
                    }
                    if (GameCanvas.dialogMode == 21 && GameCanvas.alarmFlag) {
                        owner.actionState = 79;
                        owner.moveToward(target, true);
                    }
                    owner.applyFacingStep(17, 1024);
                    break;
                }
                if (owner.actionState == 78) {
                    if (GameCanvas.dialogMode == 21 && GameCanvas.alarmFlag) {
                        int targetTileX = target.posX >> 12;
                        int targetTileY = target.posY >> 12;
                        int ownTileX = owner.posX >> 12;
                        int ownTileY = owner.posY >> 12;
                        // The chase starts only when the target is within 4 tiles on both axes.
                        if (Math.abs(targetTileX - ownTileX) <= 4 && Math.abs(targetTileY - ownTileY) <= 4) {
                            owner.actionState = 79;
                            owner.moveToward(target, true);
                            owner.applyFacingStep(17, 1024);
                        }
                    }
                    break;
                }
                if (owner.actionState == 75) {
                    // Sub-state 75: walks at the slow rate to spot 200, re-aiming there on every
                    // arrival, until part 0 overlaps actors[4]'s part 0. Each time the 320-tick
                    // timer runs out without an overlap, message 102 is shown and the timer
                    // restarts.
                    if (GameCanvas.panelsOverlap(owner.parts[0], GameCanvas.actors[4].parts[0], false)) {
                        owner.extraA = 32;
                        owner.actionState = 76;
                        owner.velX = 0;
                        owner.velY = 0;
                        owner.setPartAnim(0, 48 + owner.facing);
                    } else {
                        if (owner.extraA <= 0) {
                            owner.extraA = 320;
                            GameCanvas.showMessage(0, 102, -1, 0, -1, 1, null, -1);
                        }
                        if (owner.moved) {
                            owner.moveToSpot(200);
                        }
                        owner.applyFacingStep(4, 512);
                    }
                }
            }
            break;
            case 76: {
                // Room-2 wander (see resetState): each trip picks a cell from spot group 210
                // without flag 0, at a random walk or run speed.
                do {
                    owner.pickRandomSpot(210, 3);
                } while (GameCanvas.hasCellFlag(owner.nextGridX, owner.nextGridY, 0));
                owner.moveToCell(owner.nextGridX, owner.nextGridY, false);
                if (GameCanvas.randomRange(0, 2) == 0) {
                    owner.phase = 17;
                    owner.frame = 1024;
                } else {
                    owner.phase = 4;
                    owner.frame = 512;
                }
                owner.animId = 77;
            }
            case 77: {
                // Same finish check as state 27, ending in actionState 125 with idle set, which
                // pickStep turns into index 1.
                if (owner.duration <= 0 && owner.isPartDone(0) && owner.parts[0].scratchY == 6) {
                    owner.actionState = 125;
                    owner.idle = true;
                    break;
                }
                if (owner.moved) {
                    owner.animId = 76;
                    break;
                }
                owner.applyFacingStep(owner.phase, owner.frame);
            }
            break;
            default:
                break;
        }

        // Unlike the cooldowns that run to -1, targetPos[0] stops at 0 here, which the rest plan
        // in state 26 tests for, so a value of 128 blocks rests for 128 ticks.
        if (owner.targetPos[0] > 0) {
            owner.targetPos[0]--;
        }

        // Effect spawns are queued in waitTimer. Below a stats[5] of 4000, one pending spawn is
        // dropped per tick without a part. Otherwise, the first free slot among 3 to 5 plays anim
        // facing, and targetPos[1] = 8 spaces spawns nine ticks apart.
        if (owner.waitTimer > 0 && owner.targetPos[1] < 0 && owner.mode != 21) {
            for (int i = 3; i <= 5; i++) {
                if (owner.stats[5] < 4000) {
                    owner.waitTimer--;
                    break;
                }
                if (owner.parts[i].sequence == -1) {
                    owner.setPartAnim(i, owner.facing);
                    owner.waitTimer--;
                    owner.targetPos[1] = 8;
                    break;
                }
            }
        }

        if (owner.targetPos[1] >= 0) {
            owner.targetPos[1]--;
        }

        // Running effect parts follow the unit's facing: a part whose anim differs from facing is
        // switched with setPartAnimKeep, and finished ones free their slot.
        for (int i = 3; i <= 5; i++) {
            int j = owner.parts[i].sequence;
            if (j != -1) {
                if (owner.isPartDone(i)) {
                    owner.setPartAnim(i, -1);
                } else if (j != owner.facing) {
                    owner.setPartAnimKeep(i, owner.facing);
                }
            }
        }
        // Part 6 runs only alongside anim 16 on part 0 and is cleared otherwise.
        if (owner.parts[0].sequence != 16) {
            owner.setPartAnim(6, -1);
        }
    }

    /**
     * Runs the open-and-close sequence of a two-pose unit. From rest (part 0 on anim 0), state 12
     * plays 7 and then 9; from any other anim, it plays 5 and then 8. The second anim is chosen in
     * the shared tail after the switch, which also sets state 3. State 10 reverses the move: 9 or
     * 7 lead through 6 to rest anim 0, and anything else leads through 4 to anim 1. States 0, 1
     * and 3 do nothing.
     */
    static final void updateAnimation(Unit owner) {
        switch (owner.animId) {
            case 0:
            case 1:
                return;
            case 2:
                break;
            case 3:
                return;
            case 10: {
                if (owner.parts[0].sequence != 9 && owner.parts[0].sequence != 7) {
                    owner.setPartAnim(0, 4);
                } else {
                    owner.setPartAnim(0, 6);
                }
                owner.animId = 11;
            }
            case 11: {
                if (owner.parts[0].finished) {
                    if (owner.parts[0].sequence == 6) {
                        owner.setPartAnim(0, 0);
                    } else {
                        owner.setPartAnim(0, 1);
                    }
                    // Units of types 3 and 4 record their resting position in rows 0 and 1 of
                    // restPositions.
                    switch (owner.unitType) {
                        case 3:
                            GameCanvas.restPositions[0][0] = owner.posX;
                            GameCanvas.restPositions[0][1] = owner.posY;
                            break;
                        case 4:
                            GameCanvas.restPositions[1][0] = owner.posX;
                            GameCanvas.restPositions[1][1] = owner.posY;
                            break;
                        default:
                            break;
                    }
                    // scratchY 3 on part 0 and 0 on part 1 go with the rest pose; state 12 sets 13
                    // and 11 instead.
                    owner.parts[0].scratchY = 3;
                    owner.parts[1].scratchY = 0;
                    owner.animId = 0;
                }
                return;
            }
            case 12: {
                if (owner.parts[0].sequence == 0) {
                    owner.setPartAnim(0, 7);
                } else {
                    owner.setPartAnim(0, 5);
                }
                owner.parts[0].scratchY = 13;
                owner.parts[1].scratchY = 11;
                owner.setPartAnim(1, 3);
                owner.setPartAnim(2, -1);
                owner.animId = 13;
            }
            case 13: {
                if (!owner.parts[0].finished) {
                    return;
                }
                // Falls to the tail on the same tick, which starts the follow-up anim and sets
                // state 3.
                owner.animId = 2;
            }
            break;
            default:
                return;
        }
        if (owner.parts[0].sequence == 7) {
            owner.setPartAnim(0, 9);
        } else {
            owner.setPartAnim(0, 8);
        }
        owner.animId = 3;
    }

    /**
     * Follows the command value in extraB. A value of 0 sends the unit back to rest state 0 with
     * no anim on part 0, and 1 leads through state 2 to anim 10 in state 3. A value of 2 plays
     * anim 12 once, 3 holds anim 11, and 4 runs the takeover in state 8. States 16 to 19 play anim
     * 16 or run part 0 backwards and then change scene.
     */
    static final void updateFlee(Unit owner) {
        switch (owner.animId) {
            case 0: {
                owner.setPartAnim(0, -1);
                owner.behaviorFlags |= 1;
                owner.velX = 0;
                owner.velY = 0;
                owner.animId = 1;
            }
            case 1: {
                // Only extraB 1 and 4 leave the waiting state; other values keep waiting.
                if (owner.extraB == 1) {
                    owner.animId = 2;
                    return;
                }
                if (owner.extraB == 4) {
                    owner.animId = 8;
                    return;
                }
            }
            break;
            case 2: {
                owner.behaviorFlags &= (~1);
                owner.animId = 3;
                owner.extraA = 0;
            }
            case 3: {
                owner.extraA++;
                // While the camera follows the player (cameraTarget set), state 3 goes straight
                // back to 0.
                if (GameCanvas.cameraTarget != null) {
                    owner.animId = 0;
                    return;
                }
                // extraB 1 keeps the unit here, calling setPartAnim(0, 10) on each tick.
                owner.setPartAnim(0, 10);
                if (owner.extraB == 0) {
                    owner.animId = 0;
                    return;
                }
                if (owner.extraB == 2) {
                    owner.animId = 6;
                    return;
                }
                if (owner.extraB == 4) {
                    owner.animId = 8;
                    return;
                }
                if (owner.extraB == 3) {
                    owner.animId = 4;
                    return;
                }
            }
            break;
            case 4: {
                owner.setPartAnim(0, 11);
                owner.behaviorFlags &= (~1);
                owner.animId = 5;
            }
            case 5: {
                // Anim 11 holds while extraB stays 3; any other value goes back through state 2 to
                // state 3's dispatch.
                if (owner.extraB != 3) {
                    owner.animId = 2;
                }
            }
            break;
            case 6: {
                owner.setPartAnim(0, 12);
                owner.animId = 7;
            }
            case 7: {
                // extraB 0 aborts at once. Otherwise anim 12 plays to its end, and then extraB is
                // set to 1, so state 3 settles on anim 10.
                if (owner.extraB == 0) {
                    owner.animId = 0;
                    return;
                } else if (!owner.isPartDone(0)) {
                    return;
                } else {
                    owner.animId = 2;
                    owner.extraB = 1;
                }
            }
            break;
            case 8: {
                // Takeover: the owner becomes the tracked actor, map index 2 and path 12 are set,
                // and actors[0] is made inactive with animId 67, the approach start in
                // updateChaser.
                owner.setPartAnim(0, 2);
                owner.behaviorFlags &= (~1);
                owner.velX = 0;
                owner.velY = 0;
                owner.animId = 9;
                GameCanvas.setTrackedActors(owner, null);
                GameCanvas.setMapIndex(2);
                GameCanvas.fillPath(12);
                GameCanvas.actors[0].active = false;

                GameCanvas.actors[0].animId = 67;
            }
            case 9: {
                // extraB 0 returns to rest and 1 returns to idle; other values hold state 9.
                if (owner.extraB == 0) {
                    owner.animId = 0;
                    return;
                } else if (owner.extraB == 1) {
                    owner.animId = 2;
                }
            }
            break;
            case 16: {
                // Plays anim 16 once without looping; once it has finished, setScene(20) is
                // called.
                owner.setPartAnim(0, 16);
                owner.parts[0].loops = false;
                owner.behaviorFlags &= (~1);
                owner.animId = 17;
            }
            case 17: {
                if (owner.isPartDone(0)) {
                    GameCanvas.setScene(20);
                    return;
                }
            }
            break;
            case 18: {
                // Runs part 0's current anim backwards. At its end, scene 0 is set, looping and
                // direction are restored, and the unit returns to state 2.
                owner.parts[0].reverse = true;
                owner.behaviorFlags &= (~1);
                owner.animId = 19;
            }
            case 19: {
                if (owner.isPartDone(0)) {
                    GameCanvas.setScene(0);
                    owner.animId = 2;
                    owner.parts[0].reverse = false;
                    owner.parts[0].loops = true;
                }
            }
            default: {
                return;
            }
        }
    }

    /**
     * table[0] and table[1] are the starting column and row in fixed-point units, and each step
     * adds 4096, which is one 16-pixel tile shifted left by 8. A row is scanned while it is below
     * table[3] plus one tile, and a column while it is below table[2] plus one tile, so table[3]
     * and table[2] act as inclusive end coordinates. For example, table[1] = 0 and table[3] = 8192
     * scan rows 0, 4096 and 8192. The scan goes row by row, left to right, and returns the first
     * cell whose value is at least value, or -1 if none is. A cell that holds -1 and matches a
     * value of -1 or less cannot be told apart from no match.
     */
    static int findCell(int[] table, int value) {
        int col, row, cell;
        for (row = table[1]; row < 4096 + table[3]; row += 4096) {
            for (col = table[0]; col < 4096 + table[2]; col += 4096) {
                if ((cell = GameCanvas.getCellValue(col, row)) >= value) {
                    return cell;
                }
            }
        }
        // An empty range, where table[1] is already at or past table[3] + 4096, also returns -1
        // without reading any cell.
        return -1;
    }
}
