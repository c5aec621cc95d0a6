/**
 * Simulates one game actor. Its position is in fixed point with 8 fraction bits, on a grid of
 * 8-pixel tiles, and it carries a set of AnimNode parts and a phase-driven state machine picked by
 * kind. Each tick, move() runs that machine, applies acceleration and velocity, and re-sorts
 * registered sprites. update() follows the tile path and, for kind 0 once finished is set, calls
 * chooseDirection, which starts behaviours through startState and later closes them through
 * dispatch. Paths come from an A* search in computePath over arrays from allocPathArrays, which
 * must run before tryMoveTo; seven meters (0 to 10000) feed refreshStatus, whose weights bias the
 * next choice.
 */
final class Creature {

    /**
     * Returns the creature to a waiting state. finished true lets update() reach chooseDirection,
     * and moveDir 0 with state -1 makes the next choice start an idle behaviour. decisionReady
     * true means no behaviour step is pending. The -1 values mark an empty queue, no last move, no
     * pending waypoint tile, no action and no action delay.
     */
    final void reset() {
        this.finished = true;
        this.firstTick = true;
        this.moveDir = 0;
        this.state = -1;
        this.decisionReady = true;
        this.queuedMove = -1;
        this.lastMove = -1;
        this.reachedTarget = false;
        this.nextTileX = -1;
        this.nextTileY = -1;
        this.mode = 77;
        this.action = -1;
        this.actionDelay = -1;
    }

    /**
     * Picks and starts the kind-0 behaviour for the next stretch of play. The while loop repeats
     * until startState succeeds or a running behaviour must keep going. Each pass rolls a weighted
     * direction, takes a queued move, or re-runs the direction already held. Direction codes map
     * to behaviours in startState: 0 idle, 1 patrol, 2 and 3 seek, 5 and 6 evade.
     */
    final void chooseDirection() {
        int r,
                totalWeight,
                moveDir;
        boolean exitLoop = false;
        // Works on a local copy. this.moveDir is written back only after a behaviour has started
        // (exitLoop), so a tick that ends at the break below leaves it unchanged.
        moveDir = this.moveDir;
        // Phases 27 and 85 of updateStateMachineB test timer against zero but do not decrement it,
        // so there it only runs down on ticks that reach this method.
        if (timer > 0) {
            timer--;
        }
        // hasQueue is sampled once, before the loop consumes queuedMove, so the lastMove reset
        // further down still sees whether this tick started from a queued move.
        boolean hasQueue = queuedMove >= 0;
        while (!exitLoop) {
            r = 0;
            totalWeight = 0;
            // -1 means no direction is held. With no status flags the default is patrol (1).
            // Otherwise the weights of each set flag bit are summed and r is drawn against that
            // total; bit i of statusFlags pairs with statusWeights[i], as refreshStatus sets them.
            if (moveDir == -1) {
                if (statusFlags == 0) {
                    moveDir = 1;
                } else {
                    for (int i = 7; i >= 0; i--) {
                        if ((statusFlags & (1 << i)) != 0) {
                            totalWeight += statusWeights[i];
                        }
                    }
                    r = Utils.randomRange(0, (totalWeight));
                }
            } else if (state > -1 && !decisionReady) {
                int frame = this.parts[0].frame;
                if (hasQueue && (
                        (frame >= 4 && frame <= 7) || (frame >= 17 && frame <= 20) || (
                                this.phase == 29 && this.parts[0].depth == 6))
                ) {
                    // Takes the queued direction, clears the queue and stops motion. state -1 lets
                    // the weighted loop below start it as a new behaviour.
                    moveDir = queuedMove;
                    queuedMove = -1;
                    lastMove = moveDir;
                    velX = 0;
                    velY = 0;
                    this.state = -1;
                } else {
                    break;
                }
            }
            // weighted pick over the status weights, or the current direction when no weights are set
            for (int i = 0; i < 8; i++) {
                // With totalWeight 0 the loop just finds i equal to moveDir. Otherwise r walks
                // down the weights. Example: weights 100, 100, 25, 25 at indices 2, 3, 5, 6 (total
                // 250) and r = 130: index 2 fails (130 is not below 100, so r becomes 30) and
                // index 3 wins because 30 < 100.
                if ((totalWeight == 0 && i == moveDir)
                        || (totalWeight != 0 && r < statusWeights[i])) {
                    moveDir = i;
                    // Game mode 2 allows only idle (0) and patrol (1); any other pick becomes
                    // idle.
                    if (GameCanvas.gameMode == 2) {
                        if (moveDir != 1 && moveDir != 0) {
                            moveDir = 0;
                        }
                    }
                    // The previous step has signalled completion, so dispatch closes it and
                    // returns the next direction. Breaking only the for loop, with exitLoop still
                    // false, runs the while loop again. The next pass rolls afresh on -1, leaves
                    // at the break above if dispatch left a new step running, and otherwise starts
                    // the returned direction.
                    if (this.state > -1 && this.decisionReady) {
                        moveDir = dispatch(moveDir);
                        break;
                    }
                    // A started behaviour ends the search, and lastMove is cleared unless this
                    // tick took a queued move. A start that fails (directions 4 and 7) clears
                    // state and moveDir, so the next pass rolls again.
                    if (startState(moveDir)) {
                        if (!hasQueue) {
                            if (lastMove >= 0) {
                                lastMove = -1;
                            }
                        }
                        exitLoop = true;
                        break;
                    } else {
                        this.state = -1;
                        moveDir = -1;
                        break;
                    }
                }
                r -= statusWeights[i];
            }
        }
        if (exitLoop) {
            this.moveDir = moveDir;
        }
    }

    /**
     * Closes a patrol (direction 1). States 3 to 6 are the four patrol variants set by
     * startPatrol; anything else yields -1, so chooseDirection rolls afresh. For a patrol, a roll
     * below 80 that also draws action 0 (or any such roll in game mode 2) turns the result into
     * idle (0). Every other outcome returns 1, and the patrol is started again on the next pass.
     */
    final int resolveRoll(int direction) {
        int roll;
        int action;
        if (((this.state != 3) && (this.state != 4))
                && ((this.state != 5) && (this.state != 6))) {
            direction = -1;
            this.state = -1;
        } else {
            roll = Utils.randomRange(0, 100);
            if (roll < 80) {
                action = Utils.randomRange(0, 2);
                if (action == 0 || GameCanvas.gameMode == 2) {
                    direction = 0;
                }
                this.state = -1;
                // Either way, startIdle or startPatrol lowers decisionReady again when the
                // returned direction is started on the next pass.
                this.decisionReady = false;
            } else {
                this.state = -1;
            }
        }
        return direction;
    }

    /**
     * Closes an idle (direction 0). Only state 125, the game-mode-2 wander set by startIdle, hands
     * on to patrol by returning 1. Every other state is cleared and -1 is returned, so a new
     * weighted roll follows.
     */
    final int resolveState(int direction) {
        int result = -1;
        if (this.state == 125) {
            result = 1;
            this.state = -1;
        } else if (!((this.state != 0)
                && (this.state != 1)
                && (this.state != 2))) {
            this.state = result;
        } else {
            this.state = result;
        }
        direction = result;
        return direction;
    }

    /**
     * In game mode 2 the idle is a wander: phase 84 walks between points of waypoint list 210
     * until timer expires, then closes as state 125. Otherwise state 2 with phase 26 enters the
     * errand loop of updateStateMachineB, with a timer from randomRange(48, 48). Always succeeds.
     */
    final boolean startIdle() {
        if (GameCanvas.gameMode == 2) {
            this.timer = Utils.randomRange(48, 96);
            this.state = 125;
            this.decisionReady = false;
            this.phase = 84;
        } else {
            this.timer = Utils.randomRange(48, 48);
            this.state = 2;
            this.decisionReady = false;
            this.phase = 26;
        }
        return true;
    }

    /**
     * Picks one of four patrol poses from a roll of randomRange(0, 100): below 50 gives state 3,
     * below 70 state 5, below 90 state 6, otherwise state 4. animBase is the first sequence of a
     * four-direction block, and phase 28 plays animBase + heading until timer runs out. States 5,
     * 6 and 4 turn to heading 0; state 3 keeps the current heading. decayMeters reads these
     * states: state 6 raises meter 3 and state 4 lowers it.
     */
    final boolean startPatrol() {
        int r;
        if ((r = Utils.randomRange(0, 100)) < 50) {
            this.animBase = 8 + Utils.randomRange(0, 3);
            this.state = 3;
        } else if (r < 70) {
            this.animBase = 25 + Utils.randomRange(0, 2);
            this.state = 5;
            this.heading = 0;
        } else if (r < 90) {
            this.animBase = 23 + Utils.randomRange(0, 2);
            this.state = 6;
            this.heading = 0;
        } else {
            // In game mode 2, state 4 uses the fixed block 28 instead of a random one.
            if (GameCanvas.gameMode == 2) {
                this.animBase = 28;
            } else {
                this.animBase = 34 + Utils.randomRange(0, 2);
            }
            this.state = 4;
            this.heading = 0;
        }
        this.phase = 28;
        this.timer = Utils.randomRange(10, 20);
        this.decisionReady = false;
        return true;
    }

    /**
     * Direction 2 seeks creatures[3] (phase 39) and direction 3 seeks creatures[4] (phase 40).
     * Those phases record the target tile in targetTileX and targetTileY and path toward it with
     * immediate set. They then switch to phase 5, which raises decisionReady on arrival so that
     * handleEncounter runs.
     */
    final boolean startSeek(int direction) {
        this.state = 18;
        this.decisionReady = false;
        if (direction == 2) {
            this.phase = 39;
        } else {
            this.phase = 40;
        }
        return true;
    }

    /**
     * Resolves the seek behaviours in steps driven by state: 18 on arrival, then 16 or 20 after
     * the follow-up animation. It returns -1 when the behaviour is over, or the unchanged
     * direction when state 16 has just been entered and must still play out.
     */
    final int handleEncounter(int direction) {
        AnimNode enemy1Part = GameCanvas.creatures[3].parts[0];
        AnimNode enemy2Part = GameCanvas.creatures[4].parts[0];

        if (this.state == 18) {
            // The encounter proceeds only when the matching creature's part 0 is at frame 1, and
            // that creature must still stand on the tile recorded when the seek began. Tiles come
            // from dropping 8 fraction bits, then dividing by 8 pixels: posX 12800 is pixel 50,
            // tile 6.
            if (direction == 2 && enemy1Part.frame == 1
                    || direction == 3 && enemy2Part.frame == 1) {
                boolean free = true;
                if (direction == 3) {
                    if (GameCanvas.creatures[4].posY >> 8 >> 3 == targetTileY
                            && GameCanvas.creatures[4].posX >> 8 >> 3 == targetTileX) {
                        enemy2Part.looping = false;
                        enemy2Part.setSequence(2);
                        free = false;
                    }
                } else if (GameCanvas.creatures[3].posY >> 8 >> 3 == targetTileY
                        && GameCanvas.creatures[3].posX >> 8 >> 3 == targetTileX) {
                    enemy1Part.looping = false;
                    enemy1Part.setSequence(2);
                    free = false;
                }

                // free means the creature has left the recorded tile, so nothing happens and a new
                // roll follows. Otherwise its part plays sequence 2 once, and this creature holds
                // animBase 0 for 24 ticks as state 16.
                if (free) {
                    this.state = -1;
                    direction = -1;
                } else {
                    this.phase = 28;
                    this.timer = 24;
                    this.decisionReady = false;
                    this.animBase = 0;
                    this.state = 16;
                }
            } else {
                // The target was not at frame 1: an effect is triggered and a short animation from
                // block 27 plays as state 20, which later only shows event 35.
                GameCanvas.triggerEffect(6, 19, 2);
                this.phase = 28;
                this.timer = Utils.randomRange(10, 24);
                this.decisionReady = false;
                this.animBase = 27;
                this.heading = 0;
                this.state = 20;
            }
        } else if (this.state == 16) {
            // State 16 pays out. Direction 2 resets creatures[3]'s part, clears enemyMarks[0],
            // adds 6000 to meter 2 and takes 5000 from meter 6. Direction 3 does the same for
            // creatures[4], with meter 1 (+6000) and meter 5 (-3000). A meter clamped at the 10000
            // ceiling earns 5000 score, and refreshStatus then recomputes the behaviour weights.
            if (direction == 2) {
                enemy1Part.setSequence(0);
                enemyMarks[0] = -1;
                adjustMeter(2, 6000);
                adjustMeter(6, -5000);
                if (meters[2] >= 10000) {
                    GameCanvas.score += 5000;
                }
                GameCanvas.showEvent(8, 0);
            } else {
                enemy2Part.setSequence(0);
                enemyMarks[1] = -1;
                enemyMarks[1] = -1;
                adjustMeter(1, 6000);
                adjustMeter(5, -3000);
                if (meters[1] >= 10000) {
                    GameCanvas.score += 5000;
                }
                GameCanvas.showEvent(9, 0);
            }

            refreshStatus();
            this.state = -1;
            direction = -1;
        } else if (this.state == 20) {
            GameCanvas.showEvent(35, 0);
            direction = -1;
            this.state = -1;
        } else {
            direction = -1;
            this.state = -1;
        }
        return direction;
    }

    /**
     * Routes a finished step to its resolver by direction code, mirroring startState: 0 goes to
     * resolveState, 1 to resolveRoll, 2 and 3 to handleEncounter, and 5 and 6 to advanceBehavior.
     * Every other code returns -1.
     */
    final int dispatch(int direction) {
        if (direction == 0) {
            return resolveState(direction);
        }
        if (direction != 2 && direction != 3) {
            if (direction == 1) {
                return resolveRoll(direction);
            }
            if (direction != 5 && direction != 6) {
                return -1;
            }
            return advanceBehavior(direction);
        }
        return handleEncounter(direction);
    }

    /**
     * Starts the behaviour for a direction code and reports whether one began. Only codes other
     * than 0, 1, 2, 3, 5 and 6 return false, and chooseDirection answers that with a fresh roll.
     */
    final boolean startState(int direction) {
        if (direction == 0) {
            return startIdle();
        }
        if (direction != 2 && direction != 3) {
            if (direction == 1) {
                return startPatrol();
            }
            if (direction != 5 && direction != 6) {
                return false;
            }
            return startEvade();
        }
        return startSeek(direction);
    }

    /**
     * Has two outcomes. State 31 with phase 44 wanders to a random waypoint and sets goal[0] to
     * 96, which updateStateMachineB counts down; while goal[0] is above 0, this outcome is
     * blocked. State 142 with phase 43 heads for tile (19, 18) instead. At level 20 or below, the
     * outcome is always state 31. Above level 20, state 31 needs level 35 or more, meter 0 below
     * 5000, goal[0] at 0 and a roll below 7000 minus meter 0: at meter 3000 the threshold is 4000
     * out of randomRange(0, 10000).
     */
    final boolean startEvade() {
        if (GameCanvas.level <= 20 || !(meters[0] >= 5000
                || GameCanvas.level < 35
                || goal[0] != 0
                || Utils.randomRange(0, 10000) >= (7000 - meters[0]))) {
            this.goal[0] = 96;
            this.phase = 44;
            this.state = 31;
            this.decisionReady = false;
        } else {
            this.phase = 43;
            this.state = 142;
            this.decisionReady = false;
        }
        // resetParts hides parts 1 to 5 and zeroes cooldown, so no spare part appears during the
        // evade.
        resetParts();
        return true;
    }

    /**
     * Steps the evade chain each time its current animation or walk raises decisionReady. The
     * branches below run in order within one call, so a state changed early is read again later in
     * the same call. The usual sequence is 142 or 31/30, then 26 to 29, then 32, which ends in the
     * same idle setup as startIdle outside game mode 2.
     */
    final int advanceBehavior(int direction) {
        AnimNode enemyPart;
        int animFrame;
        // State 142 has reached its stop near tile (19, 18). When creatures[5]'s part 0 is at
        // frame 0, meter 0 loses 1000 and an effect fires. State 141 then falls into the final
        // branch below, which replaces phase, state, timer, animBase and heading with the state 32
        // setup. Any other frame becomes state 30, and in this same call state 27 or 29 below.
        if (this.state == 142) {
            enemyPart = GameCanvas.creatures[5].parts[0];
            animFrame = enemyPart.frame;
            if (animFrame == 0) {
                adjustMeter(0, -1000);
                GameCanvas.triggerEffect(6, 19, 2);
                this.cooldown = 0;
                this.phase = 28;
                this.timer = Utils.randomRange(10, 24);
                this.animBase = 27;
                this.heading = 0;
                this.state = 141;
            } else {
                this.phase = 43;
                this.state = 30;
            }
        }
        if (!(this.state == 31
                || this.state == 30)) {
            // State 32 closes the chain. Meters 5 and 6 gain 8000 and meter 3 gains 500. Event 15
            // is shown with the index of the first slot holding item 16, or 20 when none of the 20
            // slots does.
            if (this.state == 32) {
                adjustMeter(5, 8000);
                adjustMeter(6, 8000);
                adjustMeter(3, 500);
                refreshStatus();
                int slot;
                for (slot = 0; slot < 20 && GameCanvas.slotItems[slot] != 16; slot++) {
                }
                GameCanvas.showEvent(15, slot);
                this.timer = Utils.randomRange(48, 48);
                this.state = 2;
                this.decisionReady = false;
                this.phase = 26;
            } else {
                // States 27 and 29 (reached from 30) also reset creatures[5]'s part 0 to sequence
                // 0.
                if (this.state == 27 || this.state == 29) {
                    GameCanvas.creatures[5].setPartState(0, 0);
                }
                int shootTowardPlayer = 1;
                if (this.state == 26) {
                    shootTowardPlayer = 0;
                }
                // An effect is spawned at an offset from the creature's tile: x is the tile's left
                // edge plus 8 pixels and y its top plus 4, shifted back to fixed point. Example:
                // tile (5, 3) gives x (40 + 8) << 8 = 12288 and y (24 + 4) << 8 = 7168. States 27
                // and 29 spawn only while markerId is negative, and state 29 stores the returned
                // id there.
                if (this.state == 28
                        || this.state == 26
                        || ((this.state == 29
                                || this.state == 27)
                        && markerId < 0)) {
                    int marker = GameCanvas.spawnEffect(9, shootTowardPlayer, 16,
                            ((((this.posX >> 8) >> 3) << 3) + 8) << 8,
                            ((((this.posY >> 8) >> 3) << 3) + 4) << 8, 0, 0, 32, 1);
                    if (this.state == 29) {
                        markerId = marker;
                    }
                }

                // All these states then play block 1 for a short timer as state 32, whose
                // completion runs the branch above.
                this.phase = 28;
                this.state = 32;
                this.timer = Utils.randomRange(10, 14);
                this.decisionReady = false;
                this.animBase = 1;
                this.heading = 0;
            }
        } else {
            // Handles states 31 and 30. A state 30 that finds creatures[5]'s part at frame 0
            // switches to the phase 44 wander as state 31. Otherwise direction 5 becomes state 26
            // and direction 6 state 28, each raised by one (to 27 or 29) when coming from 30.
            // Block 46 then plays for a timer from randomRange(24, 32).
            this.decisionReady = false;
            if (this.state == 30 && GameCanvas.creatures[5].parts[0].frame == 0) {
                this.phase = 44;
                this.state = 31;
            } else {
                int prevState = this.state;
                if (direction == 5) {
                    this.state = 26;
                } else {
                    this.state = 28;
                }
                if (prevState == 30) {
                    this.state++;
                }
                this.phase = 28;
                this.timer = Utils.randomRange(24, 32);
                this.animBase = 46;
                this.heading = 0;
                // On level 17, creatures[2] is moved onto this creature and
                // GameCanvas.followRequested is raised.
                if (GameCanvas.level == 17) {
                    GameCanvas.followRequested = true;
                    GameCanvas.creatures[2].posX = this.posX;
                    GameCanvas.creatures[2].posY = this.posY;
                }

            }
        }
        return direction;
    }

    /**
     * Drives movement and decisions each tick. Path stepping or a pending turn takes priority, and
     * while either reports motion no decision is made. No decision is made either while finished
     * is false, which scripted phases use to own the creature. actionDelay, when 0 or more, holds
     * decisions back by one call each time, and only kind 0 goes on to chooseDirection.
     */
    final void update() {
        if (firstTick) {
            firstTick = false;
        }

        boolean moved;
        // After arrival, reachedTarget switches from path stepping to applying a final turn toward
        // facing. hasPendingTurn returns true only when such a turn is queued.
        if (reachedTarget) {
            moved = hasPendingTurn();
        } else {
            moved = stepAlongPath();
        }
        if (moved || !finished) {
            return;
        }
        if (actionDelay >= 0) {
            actionDelay--;
            return;
        }
        if (kind == 0) {
            chooseDirection();
        }
    }

    /**
     * Returns the index 0 to 3 (up, down, left, right, in neighborOffsets order) of the orthogonal
     * neighbour of (posX, posY) equal to (toX, toY). Returns -1 for the same tile, a diagonal or
     * anything further. Example: from (4, 4) to (5, 4) matches offset (1, 0), index 3.
     */
    final static int findNeighborDir(int posX, int posY, int toX, int toY) {
        for (int i = 0; i < 4; i++) {
            int x = posX + neighborOffsets[(i << 1) + 0];
            int y = posY + neighborOffsets[(i << 1) + 1];

            if (toX == x && toY == y) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Paths toward the tile under another creature. With immediate set, stepping stops one node
     * short of that tile, because tryMoveTo sets pathReady to 1.
     */
    final boolean moveToward(Creature object, boolean immediate) {
        return tryMoveTo(object.posX >> 8 >> 3, object.posY >> 8 >> 3, immediate);
    }

    /**
     * Draws a random tile from waypoint list listID into nextTileX and nextTileY. Lists start at
     * id 200 and take four shorts each in wanderOffsets: base x, base y, x range and y range, in
     * pixels. Draws repeat while the tile lies within radius of the current tile on both axes:
     * with radius 3 from (10, 10), (12, 11) is redrawn but (13, 10) is kept. Radius 0 accepts the
     * first draw.
     */
    final void pickWaypoint(int listID, int radius) {
        // Subtraction binds tighter than the shift, so this is (listID - 200) * 4; id 203 starts
        // at index 12.
        int listStart = listID - 200 << 2;
        int posX = this.posX >> 8 >> 3;
        int posY = this.posY >> 8 >> 3;
        do {
            int x = Utils.randomRange(0, wanderOffsets[listStart + 2]) + wanderOffsets[listStart + 0];
            int y = Utils.randomRange(0, wanderOffsets[listStart + 3]) + wanderOffsets[listStart + 1];
            // Pixel coordinates become tiles (8 pixels per tile).
            x >>= 3;
            y >>= 3;
            nextTileX = x;
            nextTileY = y;
        } while (radius > 0 && Math.abs(nextTileX - posX) < radius && Math.abs(
                nextTileY - posY) < radius);
    }

    /**
     * Radius 1 rules out the current tile. nextTileX and nextTileY are then put back to -1, the
     * value reset() uses for no pending tile.
     */
    final void moveToWaypoint(int listID) {
        pickWaypoint(listID, 1);
        tryMoveTo(nextTileX, nextTileY, false);
        nextTileX = -1;
        nextTileY = -1;
    }

    /**
     * Sends the creature toward a tile and returns whether a move was set up. Mode 21 refuses any
     * move. Targets are clamped onto the map, and a tile whose walkMap entry is 0 is rejected with
     * reachedTarget set, so callers waiting on reachedTarget move on. Otherwise an A* path is
     * built or the creature is snapped to a tile centre.
     */
    final boolean tryMoveTo(int toX, int toY, boolean immediate) {
        reachedTarget = false;
        if (this.mode == 21) {
            return false;
        } else {
            // Motion stops first; stepAlongPath and moveInDirection restart it from the new path.
            velY = 0;
            velX = velY;
            if (toX < 0) {
                toX = 0;
            } else if (toX >= GameCanvas.mapWidth) {
                toX = GameCanvas.mapWidth - 1;
            }

            if (toY < 0) {
                toY = 0;
            } else if (toY >= GameCanvas.mapHeight) {
                toY = GameCanvas.mapHeight - 1;
            }

            if (GameCanvas.walkMap != null && GameCanvas.walkMap[toY * GameCanvas.mapWidth + toX] == 0) {
                reachedTarget = true;
                return false;
            }
            int posX = (this.posX >> 8) >> 3;
            int posY = (this.posY >> 8) >> 3;
            int dir = findNeighborDir(posX, posY, toX, toY);
            this.targetX = toX;
            this.targetY = toY;
            // The path case applies when the target differs from the current tile or immediate is
            // set, unless immediate is set and the target is a direct neighbour. The snap case
            // below covers standing on the target without immediate, or an adjacent target with
            // immediate, where the creature only turns toward it.
            if ((posX != toX || posY != toY || immediate) &&
                    (dir == -1 || !immediate)) {
                // facing -1 means no final turn after arrival; callers that want one set facing
                // after this call, as phase 68 does.
                this.facing = -1;
                finishPath(posX, posY);
                // nextHeading holds the first step's direction, which moveInDirection applies as a
                // turn with velocity.
                this.nextHeading = pathDirectionAt(posX, posY);
                // pathReady 1 makes stepAlongPath stop at the node before the target, one tile
                // short, and turn toward the target.
                if (immediate) {
                    this.pathReady = 1;
                }
                return true;
            } else {
                // A tile's centre is 4 pixels in, which is 1024 in fixed point. Tile 6 gives (48
                // << 8) + 1024 = 13312.
                this.posX = (posX << 3 << 8) + 1024;
                this.posY = (posY << 3 << 8) + 1024;
                this.velY = 0;
                this.velX = 0;
                if (dir >= 0) {
                    this.heading = dir;
                }
                this.reachedTarget = true;
                return true;
            }
        }
    }

    /**
     * computePath leaves pathIndex on the start tile. Stepping down by one skips it, so the first
     * node to reach is the first step. With no path the index drops from -1 to -2, which every
     * reader treats as empty like any negative value. pathReady 0 is the default stop at the
     * target itself.
     */
    final void finishPath(int posX, int posY) {
        computePath(posX, posY, this.targetX, this.targetY);
        this.pathIndex--;
        this.pathReady = 0;
    }

    /**
     * Returns the direction 0 to 3 from a tile to the node at pathIndex, found by matching the
     * four orthogonal offsets. Returns the current heading when the path is empty or the tile
     * already is that node, and -1 when the node is not adjacent. Node ids are y * mapWidth + x,
     * so with mapWidth 20 node 65 is (5, 3).
     */
    final int pathDirectionAt(int posX, int posY) {
        if (pathIndex < 0) {
            return this.heading;
        } else {
            int node = pathNodes[this.pathIndex];
            int nextX = node % GameCanvas.mapWidth;
            int nextY = node / GameCanvas.mapWidth;

            if (posX == nextX && posY == nextY) {
                return this.heading;
            } else {
                // Only the first eight entries of neighborOffsets, the four orthogonal pairs, are
                // checked; i >> 1 turns the pair offset back into a direction.
                for (int i = 0; i < 8; i = i + 2) {
                    int x = posX + neighborOffsets[i + 0];
                    int y = posY + neighborOffsets[i + 1];
                    if (x == nextX && y == nextY) {
                        return i >> 1;
                    }
                }

                return -1;
            }
        }
    }

    /**
     * Advances along pathNodes while moving and returns true only when it has just queued a turn.
     * A path tile is handled when the next position (position plus velocity) reaches or passes its
     * centre in the heading direction. There it either moves on to the next node or, at the node
     * where pathReady stops it, snaps to the centre, stops and sets reachedTarget.
     */
    final boolean stepAlongPath() {
        if (!isMoving()) {
            return false;
        } else if (this.pathIndex < 0) {
            this.reachedTarget = true;
            return false;
        } else {
            int posX = (this.posX >> 8) >> 3;
            int posY = (this.posY >> 8) >> 3;
            int node = pathNodes[this.pathIndex];
            int nextX = node % GameCanvas.mapWidth;
            int nextY = node / GameCanvas.mapWidth;

            // Until the creature stands on the current node's tile nothing is done, and move()
            // keeps it going at its velocity.
            if (posX != nextX || posY != nextY) {
                return false;
            } else {
                // The tile and the pixel offset inside it are taken one tick ahead, from position
                // plus velocity.
                int px = this.posX + velX >> 8;
                int py = this.posY + velY >> 8;
                int tileX = px / 8;
                int tileY = py / 8;
                int offX = px % 8;
                int offY = py % 8;
                int dir = this.heading;
                // The inner test is true while the centre (offset 4) is still ahead: moving left
                // with offset above 4, right below 4, up above 4 or down below 4. Example: heading
                // right with next pixel x 45 gives tile 5, offset 5, so the centre at 44 has been
                // passed and the node is handled.
                if (!(dir == 2 && offX > 4 || dir == 3 && offX < 4 || dir == 0 && offY > 4
                        || dir == 1 && offY < 4)) {
                    // More nodes remain before the stop node, so the next node becomes current.
                    if (this.pathIndex > this.pathReady) {
                        this.pathIndex--;
                    } else {
                        this.posX = (tileX << 3 << 8) + 1024;
                        this.posY = (tileY << 3 << 8) + 1024;
                        this.velY = 0;
                        this.velX = 0;
                        this.targetX = posX;
                        this.targetY = posY;
                        this.reachedTarget = true;
                        // pathReady 0 means this was the target. With pathReady 1 the index steps
                        // once more onto the target node, so the code below can turn toward it.
                        if (this.pathReady == 0) {
                            return false;
                        } else {
                            this.pathIndex--;
                            if (this.pathIndex == -1) {
                                return false;
                            }
                        }
                    }

                    int newDir;
                    // A turn is needed. The creature is snapped to the centre and given a velocity
                    // along the new heading equal to how far it had passed the centre, so that
                    // distance is not lost. nextHeading stays set, so moveInDirection can apply
                    // the full speed and sequence. Example: 2 pixels past the centre, turning
                    // down, gives velY 2 << 8 = 512.
                    if ((newDir = pathDirectionAt(posX, posY)) != this.heading) {
                        this.nextHeading = newDir;
                        int x;
                        int dist;
                        // The overshoot is measured on x, or on y when x is exactly centred; only
                        // one axis is off-centre while moving orthogonally.
                        if ((x = px - (tileX * 8 + 4)) == 0) {
                            x = py - (tileY * 8 + 4);
                        }
                        dist = Math.abs(x);
                        this.posX = (tileX << 3 << 8) + 1024;
                        this.posY = (tileY << 3 << 8) + 1024;
                        this.velX = dist * neighborOffsets[(this.nextHeading << 1) + 0] << 8;
                        this.velY = dist * neighborOffsets[(this.nextHeading << 1) + 1] << 8;
                        if (this.nextHeading >= 0) {
                            return true;
                        }
                    }

                    return false;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * After arrival, queues a turn to facing when it differs from heading. facing -1 means no
     * turn, so it returns false and leaves nextHeading at -1.
     */
    final boolean hasPendingTurn() {
        if (this.heading != this.facing) {
            this.nextHeading = this.facing;
            if (this.nextHeading >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores an action and cancels any actionDelay. The exception: action 35 is kept while
     * creatures[1] is in phase 1, and updateStateMachineA leaves phase 1 only when
     * creatures[0].action is 35.
     */
    final void setAction(int action) {
        if (this.action != 35 || GameCanvas.creatures[1].phase != 1) {
            this.action = action;
            this.actionDelay = -1;
        }
    }

    /**
     * While mode is 0 and pendingEvent is 19, nothing changes. Otherwise a change is accepted when
     * the current mode is 0, when no event is pending (-1), or when the new mode is 0. Leaving
     * mode 0 for another mode also clears pendingEvent. Mode 21 blocks tryMoveTo and spare-part
     * spawning in updateStateMachineB.
     */
    final void setMode(int mode) {
        if (this.mode != 0 || GameCanvas.pendingEvent != 19) {
            if (this.mode == 0 || GameCanvas.pendingEvent == -1 || mode == 0) {
                if (this.mode == 0 && mode != 0) {
                    GameCanvas.pendingEvent = -1;
                }

                this.mode = mode;
                this.actionDelay = -1;
            }
        }
    }

    /**
     * Places and draws parts that the creature draws itself. Parts sit at the creature's
     * fixed-point position moved from (fromX, fromY) to (x, y), both in pixels: a creature at
     * pixel 100 drawn with fromX 40 and x 10 lands at pixel 70. Frozen creatures (flag 1) are
     * skipped. Parts registered with GameCanvas (flag 8) are positioned but not painted or
     * advanced here.
     */
    final void updatePartPositions(int x, int y, int fromX, int fromY) {
        if ((this.behaviorFlags & 1) == 0) {
            for (int i = 0; i < this.parts.length; i++) {
                AnimNode part;
                if ((part = this.parts[i]) != null && part.frame != -1) {
                    part.x = this.posX - (fromX << 8) + (x << 8);
                    part.y = this.posY - (fromY << 8) + (y << 8);
                    // Parts flagged 16 are lifted by heightOffset, in the same fixed-point units.
                    if ((part.flags & 16) != 0) {
                        part.y -= this.heightOffset;
                    }
                    if ((this.behaviorFlags & 8) == 0) {
                        part.paint(GameCanvas.graphics);
                        part.advanceFrame();
                    }
                }
            }
        }
    }

    /**
     * The caller sizes the parts array, which must cover every index spawn uses for the kind: 6
     * for kinds 0 and 1, 3 for kinds 3, 4 and 5, and 1 for kinds 2, 6, 7 and 8. A count of 0
     * leaves parts null.
     */
    Creature(int kind, int partCount) {
        this.kind = kind;
        this.parts = null;
        if (partCount > 0) {
            this.parts = new AnimNode[partCount];
        }
    }

    /**
     * Places a creature at pixel (x, y), stored in fixed point, and builds its parts and per-kind
     * data. addPart creates parts hidden at depth 0, and pushPartState saves that depth in zOrder
     * before setting the drawing layer. When flag 8 ends up set, every part is handed to
     * GameCanvas.addSprite, after which move() keeps them depth-sorted.
     */
    final void spawn(int flags, int x, int y, short[] extra) {
        this.behaviorFlags = flags;
        this.posX = x << 8;
        this.posY = y << 8;
        velX = 0;
        velY = 0;
        this.accelX = 0;
        this.accelY = 0;
        this.heading = 0;
        this.nextHeading = -1;
        // Kind 0 gets parts 0, 1 and 5 plus spare parts 2 to 4, with goal[0..2] as countdowns
        // (goal[1] starting at -1). It also gets eight status weights and seven meters set to
        // 5000; resetMeters also sets the score to 1000.
        if (this.kind == 0) {
            addPart(0, 1);
            addPart(1, 17);
            addPart(5, 1);
            this.parts[0].mode = GameCanvas.spriteMode;
            this.parts[5].mode = GameCanvas.spriteMode;
            GameCanvas.animSets[1].applyMode(GameCanvas.spriteMode, 0, 0, -1);
            GameCanvas.animSets[1].reload();
            GameCanvas.animSets[0].applyMode(GameCanvas.spriteMode, 0, 0, -1);
            GameCanvas.animSets[0].reload();
            for (int i = 2; i <= 4; i++) {
                addPart(i, 10);
                pushPartState(i, 13);
                setPartState(i, -1);
            }

            pushPartState(0, 6);
            pushPartState(1, 10);
            pushPartState(5, 11);
            setPartState(1, -1);
            setPartState(5, -1);
            this.goal = new int[3];
            this.goal[1] = -1;
            this.statusWeights = new byte[8];
            this.meters = new int[7];
            this.cooldown = 0;
            GameCanvas.kindFlags[this.kind] |= 3;
            resetMeters();
            heading = 3;
            this.behaviorFlags |= 8;
            this.phase = 0;
        } else if (this.kind == 1) {
            addPart(0, 0);
            addPart(1, 0);
            this.parts[0].mode = GameCanvas.spriteMode;
            this.parts[1].mode = GameCanvas.spriteMode;
            for (int i = 3; i < 6; i++) {
                addPart(i, 10);
                setPartState(i, -1);
            }

            this.goal = new int[1];
            this.goal[0] = -1;
            this.phase = 0;
        } else if (this.kind == 2) {
            this.goal = new int[3];
            this.goal[0] = -1;
            this.goal[1] = -1;
            addPart(0, 4);
            this.parts[0].depth = 14;
            this.behaviorFlags |= 16;
            setPartState(0, -1);
            this.phase = 2;
            this.behaviorFlags |= 8;
            this.signal = 0;
        } else if (this.kind == 5) {
            addPart(0, 16);
            addPart(2, 16);
            pushPartState(0, 13);
            pushPartState(2, 5);
            if (GameCanvas.savedStates[2] == 0) {
                setPartState(0, 0);
            } else {
                setPartState(0, -1);
            }
            setPartState(2, -1);
            this.behaviorFlags |= 8;
        } else if (this.kind == 3) {
            this.goal = new int[1];
            if (GameCanvas.savedStates[3] != -1) {
                this.goal[0] = GameCanvas.savedStates[3];
            } else {
                this.goal[0] = -1;
            }

            addPart(0, 6);
            addPart(1, 6);
            addPart(2, 6);
            pushPartState(0, 3);
            pushPartState(1, 0);
            pushPartState(2, 5);
            if (GameCanvas.savedStates[3] != -1) {
                setPartState(0, 1);
            } else {
                setPartState(0, 0);
            }
            setPartState(1, -1);
            setPartState(2, -1);
            if (GameCanvas.storedPositions[0][0] > 0) {
                this.posX = GameCanvas.storedPositions[0][0];
                this.posY = GameCanvas.storedPositions[0][1];
            }
            this.behaviorFlags |= 8;
            GameCanvas.kindFlags[this.kind] |= 1;
        } else if (this.kind == 4) {
            this.goal = new int[1];
            if (GameCanvas.savedStates[4] != -1) {
                this.goal[0] = GameCanvas.savedStates[4];
            } else {
                this.goal[0] = -1;
            }

            addPart(0, 7);
            addPart(1, 7);
            addPart(2, 7);
            pushPartState(0, 3);
            pushPartState(1, 0);
            pushPartState(2, 5);
            if (GameCanvas.savedStates[4] != -1) {
                setPartState(0, 1);
            } else {
                setPartState(0, 0);
            }
            setPartState(1, -1);
            setPartState(2, -1);
            if (GameCanvas.storedPositions[1][0] > 0) {
                this.posX = GameCanvas.storedPositions[1][0];
                this.posY = GameCanvas.storedPositions[1][1];
            }
            GameCanvas.kindFlags[this.kind] |= 1;
            this.behaviorFlags |= 8;
        } else if (this.kind == 6) {
            addPart(0, 14);
            pushPartState(0, 9);
            setPartState(0, -1);
            this.behaviorFlags |= 8;
        } else if (this.kind == 8) {
            addPart(0, 19);
            pushPartState(0, 9);
            setPartState(0, -1);
            this.behaviorFlags |= 8;
        } else if (this.kind == 7) {
            addPart(0, 18);
            pushPartState(0, 3);
            setPartState(0, -1);
            // Flags 9 are values 1 and 8: this kind starts frozen and registered with GameCanvas.
            this.behaviorFlags |= 9;
        }

        if ((this.behaviorFlags & 8) != 0) {
            int i = 0;
            while (i < this.parts.length) {
                if (this.parts[i] != null) {
                    GameCanvas.addSprite(this.parts[i]);
                }
                i++;
            }
        }
    }

    /**
     * Creates a hidden part (frame -1) at the creature's current pixel position on layer 0; spawn
     * sets the position first, so new parts start there.
     */
    final void addPart(int partIndex, int imageIndex) {
        this.parts[partIndex] = new AnimNode(GameCanvas.animSets[imageIndex], this.posX >> 8, this.posY >> 8, null);
        this.parts[partIndex].frame = -1;
        this.parts[partIndex].depth = 0;
    }

    /**
     * Drops the parts, the search arrays and goal. Pathing or part calls after this need
     * allocPathArrays and spawn again.
     */
    final void release() {
        if (this.parts != null) {
            this.parts = null;
        }
        this.cameFrom = null;
        this.openPrev = null;
        this.openNext = null;
        this.gCost = null;
        this.hCost = null;
        this.pathNodes = null;
        this.goal = null;
    }

    /**
     * Every meter starts at 5000, the midpoint of the 0 to 10000 range that adjustMeter enforces,
     * and the statuses depending on meters below 5000 are recomputed.
     */
    final void resetMeters() {
        this.meters[0] = 5000;
        this.meters[1] = 5000;
        this.meters[2] = 5000;
        this.meters[3] = 5000;
        this.meters[4] = 5000;
        this.meters[6] = 5000;
        this.meters[5] = 5000;
        refreshStatus();
        GameCanvas.score = 1000;
    }

    /**
     * Adds amount to a meter, clamps it to 0..10000 and reacts to threshold crossings. Meters 0 to
     * 2 update GameCanvas.hudFlags, and their levels also set or cancel cooldown, which drives the
     * spare parts in updateStateMachineB.
     */
    final void adjustMeter(int index, int amount) {
        int oldValue = this.meters[index];
        this.meters[index] += amount;
        if (this.meters[index] < 0) {
            this.meters[index] = 0;
        } else if (this.meters[index] > 10000) {
            this.meters[index] = 10000;
        }

        // A fall from 9500 or above to below it sets the low four hud bits. Otherwise, any fall
        // ending below 1000 sets bit 7 + index, since the shift takes 7 + index - 0 as one amount.
        // Rising through 9500 sets the low bits, and rising through 1000 clears bit 7 + index.
        // Example: meter 1 going from 1200 by -300 to 900 sets bit 8.
        if (index >= 0 && index <= 2) {
            if (amount < 0) {
                if (oldValue >= 9500 && this.meters[index] < 9500) {
                    GameCanvas.hudFlags |= 0xF;
                } else if (oldValue >= 0 && this.meters[index] < 1000) {
                    GameCanvas.hudFlags |= 1 << 7 + index - 0;
                }
            } else if (oldValue < 9500 && this.meters[index] >= 9500) {
                GameCanvas.hudFlags |= 0xF;
            } else if (oldValue < 1000 && this.meters[index] >= 1000) {
                GameCanvas.hudFlags &= ~(1 << 7 + index - 0);
            }
        }

        // Meter 0 crossing 6000 upward while meters 1 and 2 are at 5000 or more sets cooldown to
        // 120. A change to meter 1 or 2 that leaves it below 5000 cancels it.
        if (index == 0 && oldValue < 6000 && this.meters[index] >= 6000) {
            if (this.meters[1] >= 5000 && this.meters[2] >= 5000) {
                this.cooldown = 120;
                return;
            }
        } else if (index == 1) {
            if (this.meters[1] < 5000) {
                this.cooldown = 0;
                return;
            }
        } else if (index == 2 && this.meters[2] < 5000) {
            this.cooldown = 0;
        }
    }

    /**
     * Does per-call upkeep. States 6 and 7 add 200 to meter 3, and state 4 takes 20. Then meters 0
     * to 2 drop by 10 and meter 3 by 5. With no other changes, meters 0 to 2 fall from 5000 to 0
     * in 500 calls.
     */
    final void decayMeters() {
        if (this.state != 6 && this.state != 7) {
            if (this.state == 4) {
                adjustMeter(3, -20);
            }
        } else {
            adjustMeter(3, 200);
        }
        adjustMeter(2, -10);
        adjustMeter(1, -10);
        adjustMeter(0, -10);
        adjustMeter(3, -5);
        refreshStatus();
    }

    /**
     * Rebuilds statusFlags and statusWeights from meters and level, with bit i always paired with
     * weight i. Below 5000, meter 2 enables direction 2 (weight 100, above level 6) and meter 1
     * direction 3 (100, from level 9). Above level 16, meter 6 enables direction 6 and meter 5
     * direction 5, at 25 each. With nothing set, chooseDirection falls back to patrol; only kind 0
     * allocates statusWeights.
     */
    final void refreshStatus() {
        this.statusFlags = 0;
        int i = 0;
        while (i < 8) {
            this.statusWeights[i] = 0;
            i++;
        }

        if (GameCanvas.level > 6 && this.meters[2] < 5000) {
            this.statusFlags |= 4;
            this.statusWeights[2] = 100;
        }
        if (GameCanvas.level >= 9 && this.meters[1] < 5000) {
            this.statusFlags |= 8;
            this.statusWeights[3] = 100;
        }
        if (GameCanvas.level > 16) {
            if (this.meters[6] < 5000) {
                this.statusFlags |= 64;
                this.statusWeights[6] = 25;
            }
            if (this.meters[5] < 5000) {
                this.statusFlags |= 32;
                this.statusWeights[5] = 25;
            }
        }
    }

    /**
     * Allocates the A* arrays for up to 600 tiles, so mapWidth * mapHeight must not exceed 600. It
     * must run before tryMoveTo, computePath or stepAlongPath.
     */
    final void allocPathArrays() {
        cameFrom = new short[600];
        openPrev = new short[600];
        openNext = new short[600];
        gCost = new short[600];
        hCost = new short[600];
        openHead = -1;
        pathNodes = new short[600];
        pathIndex = -1;
    }

    // A* search over the tile grid; turning costs extra, the result is stored in pathNodes
    final void computePath(int startX, int startY, int targetX, int targetY) {
        // Runs a best-first search over a doubly linked open list kept sorted by g + h, closing a
        // tile by setting gCost and hCost to -1. index is the direction of the move that reached
        // the node being expanded, starting from the creature's heading. Stepping in a different
        // direction costs 20 instead of 10, so paths prefer fewer turns.
        int node;
        int index = this.heading;
        // All 600 entries are reset on each call; -1 in cameFrom, openPrev and openNext means
        // none.
        for (int i = 0; i < 600; i++) {
            cameFrom[i] = -1;
            this.openPrev[i] = -1;
            this.openNext[i] = -1;
            gCost[i] = 0;
            this.hCost[i] = 0;
            this.pathNodes[i] = 0;
        }

        this.openHead = -1;
        node = startY * GameCanvas.mapWidth + startX;
        int dx;
        while (true) {
            // node -1 means the open list emptied without reaching the target.
            if (node == -1) {
                break;
            }
            // The node's cost is read before closing it, because gCost is then reused as the
            // closed marker.
            removeOpen(node);
            int nodeCost = this.gCost[node];
            this.gCost[node] = -1;
            this.hCost[node] = -1;
            dx = node % GameCanvas.mapWidth;
            int dy = node / GameCanvas.mapWidth;
            if (dx == targetX && dy == targetY) {
                break;
            }
            for (int i = 0; i < 4; i++) {
                int x = dx + neighborOffsets[(i << 1) + 0];
                int y = dy + neighborOffsets[(i << 1) + 1];
                // Neighbours off the map are skipped. walkMap is consulted only when itemStates[9]
                // is not -1, and closed tiles (gCost -1) are never reopened.
                if (x >= 0 && x < GameCanvas.mapWidth && y >= 0 && y < GameCanvas.mapHeight) {
                    int n = y * GameCanvas.mapWidth + x;
                    if ((GameCanvas.itemStates[9] == -1 || GameCanvas.walkMap[y * GameCanvas.mapWidth + x] != 0)
                            && this.gCost[n] != -1) {
                        int g = nodeCost + 10 + (index == i ? 0 : 10);
                        int ax = Math.abs(x - targetX);
                        int ag = Math.abs(y - targetY);
                        // The heuristic counts 14 per diagonal and 10 per straight step: 3 across
                        // and 1 down gives 14 + 2 * 10 = 34. Moves are orthogonal only, so a
                        // 3-across, 1-down trip really takes 40 or more.
                        int h = ax > ag ? ag * 14 + (ax - ag) * 10 : ax * 14 + (ag - ax) * 10;
                        // A tile with no list links that is not the head has never been opened, so
                        // it gets its parent and costs and is inserted. An open tile reached with
                        // a cheaper g is re-linked, so the list stays in order.
                        if ((this.openPrev[n] == -1 && this.openNext[n] == -1
                                && this.openHead != n)) {
                            cameFrom[n] = (short) node;
                            this.gCost[n] = (short) g;
                            this.hCost[n] = (short) h;
                            insertOpen(n);
                        } else if (this.gCost[n] > g) {
                            cameFrom[n] = (short) node;
                            this.gCost[n] = (short) g;
                            removeOpen(n);
                            insertOpen(n);
                        }
                    }
                }
            }

            // The head, with the lowest g + h, is expanded next. Its direction from its parent
            // becomes index for the turn penalty: larger x means right (3), smaller x left (2),
            // larger y down (1), otherwise up (0).
            if ((node = this.openHead) != -1) {
                short parentID = cameFrom[node];
                if (node % GameCanvas.mapWidth != parentID % GameCanvas.mapWidth) {
                    index = node % GameCanvas.mapWidth > parentID % GameCanvas.mapWidth ? 3 : 2;
                } else {
                    index = node / GameCanvas.mapWidth > parentID / GameCanvas.mapWidth ? 1 : 0;
                }
            }
        }

        if (node == -1) {
            this.pathIndex = -1;
        } else {
            // The path is written backwards by following cameFrom from the target, so pathNodes[0]
            // is the target and the start tile, whose cameFrom stays -1, ends on top. pathIndex is
            // left on the start, which finishPath then skips.
            this.pathIndex = 0;
            while (node != -1) {
                this.pathNodes[this.pathIndex++] = (short) node;
                node = cameFrom[node];
            }

            this.pathIndex--;
        }
    }

    // keeps the open list sorted by total cost
    final void insertOpen(int i) {
        // Inserts before the first node with a strictly higher g + h, so equal costs queue behind
        // earlier ones; it appends at the tail when none is higher. Example: a new 34 goes after
        // both entries in costs 30, 34, 34.
        if (this.openHead == -1) {
            this.openHead = i;
        } else {
            int cost = this.gCost[i] + this.hCost[i];
            for (int j = this.openHead; j != -1; j = this.openNext[j]) {
                if (cost < this.gCost[j] + this.hCost[j]) {
                    // Inserting before the head makes the new node the head.
                    if (this.openPrev[j] == -1) {
                        this.openHead = i;
                    } else {
                        short k = this.openPrev[j];
                        this.openNext[k] = (short) i;
                    }

                    this.openPrev[i] = this.openPrev[j];
                    this.openNext[i] = (short) j;
                    this.openPrev[j] = (short) i;
                    return;
                }

                if (this.openNext[j] == -1) {
                    this.openNext[j] = (short) i;
                    this.openPrev[i] = (short) j;
                    return;
                }
            }
        }

    }

    /**
     * Unlinks a node from anywhere in the open list and clears its links. For a node with both
     * links -1 that is not the head, nothing else changes; this is what happens to the start node
     * removed at the top of computePath's loop.
     */
    final void removeOpen(int v) {
        if (this.openNext[v] != -1) {
            short k = this.openNext[v];
            this.openPrev[k] = this.openPrev[v];
        }
        if (this.openHead == v) {
            this.openHead = this.openNext[v];
        } else if (this.openPrev[v] != -1) {
            short prev = this.openPrev[v];
            this.openNext[prev] = this.openNext[v];
        }

        this.openPrev[v] = -1;
        this.openNext[v] = -1;
    }

    /**
     * Handles per-tick physics and sprite ordering for every kind. The kind's state machine runs
     * first: kind 0 updateStateMachineB, kind 1 A, kinds 3 and 4 C, kind 2 D, and the others none.
     * Frozen creatures (flag 1) then only re-sort their sprites; the rest integrate velocity and
     * position.
     */
    final void move() {
        int i;
        if (this.kind == 0) {
            updateStateMachineB();
        } else if (this.kind == 1) {
            updateStateMachineA();
        } else if (this.kind != 3 && this.kind != 4) {
            if (this.kind == 2) {
                updateStateMachineD();
            }
        } else {
            updateStateMachineC();
        }

        if ((this.behaviorFlags & 1) != 0) {
            if ((this.behaviorFlags & 8) != 0) {
                i = 0;

                while (i < this.parts.length) {
                    if (this.parts[i] != null) {
                        GameCanvas.sortSprite(posY, this.parts[i]);
                    }
                    i++;
                }
            }
            return;
        }
        // accelX acts as a brake: when adding it would reach or cross zero, both velocity and
        // acceleration become 0. Example: velX 300 with accelX -400 would give -100, so velX stops
        // at 0. A velocity of 0 simply takes the acceleration.
        if ((this.velX > 0 && this.velX + this.accelX <= 0) || (this.velX < 0 && this.velX
                + this.accelX >= 0)) {
            this.velX = 0;
            this.accelX = 0;
        } else {
            this.velX += this.accelX;
        }

        if ((this.velY > 0 && this.velY + this.accelY <= 0) || (this.velY < 0 && this.velY
                + this.accelY >= 0)) {
            this.velY = 0;
            this.accelY = 0;
        } else {
            this.velY += this.accelY;
        }

        this.posX += this.velX;
        this.posY += this.velY;

        // Kind 2 carries another creature to its own position: creatures[0] while in phase 15,
        // otherwise GameCanvas.carriedCreature when set.
        if (this.kind == 2) {
            if (phase == 15) {
                GameCanvas.creatures[0].posX = this.posX;
                GameCanvas.creatures[0].posY = this.posY;
            } else if (GameCanvas.carriedCreature != null) {
                GameCanvas.carriedCreature.posX = this.posX;
                GameCanvas.carriedCreature.posY = this.posY;
            }
        }

        // Flag 32 adds 384 of downward speed after the position update, so it takes effect from
        // the next tick.
        if ((this.behaviorFlags & 32) != 0) {
            this.velY += 384;
        }

        // Sprites of flag-8 creatures are re-sorted by posY every tick.
        if ((this.behaviorFlags & 8) != 0) {
            for (i = 0; i < this.parts.length; i++) {
                if (this.parts[i] != null) {
                    GameCanvas.sortSprite(posY, this.parts[i]);
                }
            }
        }

        // stop once the goal position has been reached or passed
        if ((this.behaviorFlags & 16) != 0) {
            // goal here is a fixed-point stop position, as set by tryOffsetMove. While the
            // position has not reached it in the heading direction the method returns; once it
            // has, motion stops and goal is cleared. Example: heading right toward x 12288, it
            // keeps going while posX is below 12288.
            int x = this.goal[0];
            int y = this.goal[1];
            if (isMoving() && (x != -1 && y != -1)) {
                int dir;
                if ((dir = this.heading) == 2 && this.posX > x || dir == 3 && this.posX < x
                        || dir == 0 && this.posY > y || dir == 1 && this.posY < y) {
                    return;
                }
                this.velX = 0;
                this.velY = 0;
                this.goal[0] = -1;
                this.goal[1] = -1;
            }
        }
    }

    /**
     * Runs kind 1's phase machine, which mostly reacts to creatures[0].action. Even phases set up
     * an animation and fall through into the odd phase that polls for the end condition. Phase 7
     * is the hub that maps actions to phases, and most reactions return to 6 once the action
     * changes. After the switch, creatures[0].cooldown starts parts 3 to 5 one at a time, and part
     * 1 cycles through ambient sequences.
     */
    final void updateStateMachineA() {
        switch (this.phase) {
            case 0:
                this.behaviorFlags |= 1;
                this.phase = 1;
            // Phase 0 freezes the creature (flag 1), and phase 1 waits for action 35; the case
            // falls into default and ends the switch.
            case 1:
                if (GameCanvas.creatures[0].action == 35) {
                    this.phase = 2;
                }
            default:
                break;
            // Masking with -2 clears only the value-1 flag, unfreezing the creature.
            case 2:
                this.behaviorFlags &= -2;
                setPartState(0, 0);
                setPartState(1, -1);
                this.phase = 3;
            case 3:
                if (isPartReady(0)) {
                    GameCanvas.showEvent(13, 0);
                    // When creatures[0]'s meter 0 is 2000 or lower, its action is forced to 41 and
                    // the reaction of phase 16 follows.
                    if (GameCanvas.creatures[0].meters[0] <= 2000) {
                        GameCanvas.creatures[0].action = 41;
                        this.phase = 16;
                    } else {
                        this.phase = 6;
                    }
                }
                break;
            // Phase 4 closes the interaction. hudFlags gains the bits of 11, the hint, cursor and
            // selection are cleared, and creatures[2].signal is set to 1, the value
            // updateStateMachineD's phase 1 waits for.
            case 4:
                setPartState(0, 1);
                setPartState(1, -1);
                this.phase = 5;
                GameCanvas.hudFlags |= 11;
                GameCanvas.hintSprite.frame = -1;
                GameCanvas.cursorSprite.frame = -1;
                GameCanvas.selectedItem = -1;
                GameCanvas.creatures[2].signal = 1;
            case 5:
                if (isPartReady(0)) {
                    GameCanvas.showEvent(14, 0);
                    this.phase = 0;
                }
                break;
            // Phase 6 shows the idle sequences. Phase 7 then jumps to the reaction for
            // creatures[0].action, and any unlisted action leaves it idle.
            case 6:
                setPartState(0, 2);
                setPartState(1, 16);
                this.phase = 7;
            case 7:
                switch (GameCanvas.creatures[0].action) {
                    case 36:
                        this.phase = 4;
                        break;
                    case 38:
                        this.phase = 8;
                        break;
                    case 41:
                        this.phase = 16;
                        break;
                    case 44:
                        this.phase = 20;
                        break;
                    case 45:
                        this.phase = 18;
                        break;
                    case 46:
                        this.phase = 24;
                        break;
                    case 49:
                        this.phase = 26;
                        break;
                    case 50:
                        this.phase = 28;
                        break;
                    case 51:
                        this.phase = 32;
                        break;
                    case 57:
                        this.phase = 36;
                        break;
                    case 58:
                        this.phase = 38;
                        break;
                    default:
                        break;
                }
                break;
            // Phases 8/9 and 16/17 last at least a random count of ticks: once the animation has
            // ended and counter reaches 0 with the action unchanged, the action is reset to 37 and
            // idle resumes. If the action changed meanwhile, idle resumes as soon as the animation
            // ends.
            case 8:
                this.counter = Utils.randomRange(24, 48);
                setPartState(0, 3);
                this.phase = 9;
            case 9:
                this.counter--;
                if (isPartReady(0)) {
                    if (GameCanvas.creatures[0].action == 38) {
                        if (this.counter <= 0) {
                            GameCanvas.creatures[0].action = 37;
                            this.phase = 6;
                        }
                    } else {
                        this.phase = 6;
                    }
                }
                break;
            case 16:
                this.counter = Utils.randomRange(24, 48);
                setPartState(0, 4);
                this.phase = 17;
                this.cooldown = 0;
            case 17:
                this.counter--;
                if (isPartReady(0)) {
                    if (GameCanvas.creatures[0].action == 41) {
                        if (this.counter <= 0) {
                            GameCanvas.creatures[0].action = 37;
                            this.phase = 6;
                        }
                    } else {
                        this.phase = 6;
                    }
                }
                break;
            case 18:
                setPartState(0, 6);
                this.phase = 19;
            case 19:
                if (GameCanvas.creatures[0].action != 45) {
                    this.phase = 6;
                }
                break;
            case 20:
                setPartState(0, 5);
                this.phase = 21;
            case 21:
                if (GameCanvas.creatures[0].action != 44) {
                    this.phase = 6;
                }
                break;
            case 24:
                setPartState(0, 7);
                this.phase = 25;
            case 25:
                if (isPartReady(0)) {
                    if (GameCanvas.creatures[0].action != 46) {
                        this.phase = 6;
                    }
                }
                break;
            // Phase 26 gives creatures[0] a cooldown of 8, which the code after the switch spends
            // on parts 3 to 5.
            case 26:
                setPartState(0, 8);
                this.phase = 27;
                GameCanvas.creatures[0].cooldown = 8;
            case 27:
                if (isPartReady(0)) {
                    if (GameCanvas.creatures[0].action != 49) {
                        this.phase = 6;
                    }
                }
                break;
            case 28:
                setPartState(0, 9);
                this.phase = 29;
            case 29:
                if (GameCanvas.creatures[0].action != 50) {
                    this.phase = 6;
                }
                break;
            case 32:
                setPartState(0, 10);
                this.phase = 33;
            case 33:
                if (isPartReady(0)) {
                    if (GameCanvas.creatures[0].action != 51) {
                        this.phase = 6;
                    }
                }
                break;
            case 36:
                setPartState(0, 11);
                this.phase = 37;
            case 37:
                if (isPartReady(0)) {
                    if (GameCanvas.creatures[0].action != 57) {
                        this.phase = 6;
                    }
                }
                break;
            case 38:
                setPartState(0, 12);
                this.phase = 39;
            case 39:
                if (isPartReady(0)) {
                    if (GameCanvas.creatures[0].action != 58) {
                        this.phase = 6;
                    }
                }
                break;
        }
        // A part starts only when creatures[0].cooldown is positive and goal[0] has counted down
        // below 0. It takes the first hidden part among 3 to 5, spends one cooldown and sets
        // goal[0] to 8, so the next start comes nine calls later. With all three visible, the
        // cooldown waits.
        if (GameCanvas.creatures[0].cooldown > 0 && this.goal[0] < 0) {
            for (int i = 3; i < 6; i++) {
                if (this.parts[i].frame == -1) {
                    setPartState(i, 5);
                    GameCanvas.creatures[0].cooldown--;
                    this.goal[0] = 8;
                    break;
                }
            }
        }
        if (this.goal[0] >= 0) {
            this.goal[0]--;
        }
        // Parts 3 to 5 are hidden once their sequence ends.
        int i = 3;
        while (i < 6) {
            if (this.parts[i].frame != -1 && isPartReady(i)) {
                setPartState(i, -1);
            }
            i++;
        }

        int partFrame;
        // Part 1's ambient loop advances only when it is visible and its sequence has ended. From
        // 16, 14 or 18, a roll of randomRange(0, 10) below 8 repeats 16, below 9 plays 18, and
        // otherwise plays 15. From 17, a roll below 8 repeats 17 and otherwise plays 14; 15 always
        // leads to 17.
        if ((partFrame = this.parts[1].frame) == -1 || !isPartReady(1)) {
            return;
        }
        int r;
        if (partFrame != 16 && partFrame != 14 && partFrame != 18) {
            if (partFrame == 17) {
                if ((r = Utils.randomRange(0, 10)) < 8) {
                    setPartState(1, 17);
                } else {
                    setPartState(1, 14);
                }
            } else if (partFrame == 15) {
                setPartState(1, 17);
            }
        } else if ((r = Utils.randomRange(0, 10)) < 8) {
            setPartState(1, 16);
        } else if (r < 9) {
            setPartState(1, 18);
        } else {
            setPartState(1, 15);
        }
    }

    /**
     * Runs kind 0's phase machine, the body of the behaviours started by chooseDirection. The walk
     * phases 3 and 5 (reached via 39, 40, 43, 44) and the animation phases 28 and 48 raise
     * decisionReady when done, handing control back to dispatch. Phases 26/27 and 84/85 run their
     * own errand loops, and 12 to 15, 65 to 68 and 73/74 are scripted sequences. After the switch,
     * goal[0] counts down and cooldown shows parts 2 to 4.
     */
    final void updateStateMachineB() {
        int type;
        switch (this.phase) {
            case 0:
            case 1:
            case 2:
            default:
                break;
            // Phases 3 and 5 walk (anim 4, speed 256) or run (anim 17, speed 512) along the path
            // set up earlier; moveInDirection applies each turn that stepAlongPath queues.
            case 3:
                moveInDirection(4, 256);
                if (this.reachedTarget) {
                    this.decisionReady = true;
                }
                break;
            case 5:
                moveInDirection(17, 512);
                if (this.reachedTarget) {
                    this.decisionReady = true;
                }
                break;
            // Phase 12 halts and plays sequence 22, with part 5 at 48, both once. Phase 13
            // restarts 22 and shows event 18 each time it ends.
            case 12:
                setPartState(0, 22);
                setPartState(5, 48);
                this.parts[0].looping = false;
                this.parts[5].looping = false;
                this.velX = 0;
                this.velY = 0;
                this.phase = 13;
            case 13:
                if (this.parts[0].frame == 22 && isPartReady(0)) {
                    setPartState(0, 22);
                    GameCanvas.showEvent(18, 0);
                }
                break;
            // Phase 14 plays 22 backwards from its start. At its end, the creature is released
            // (finished) when creatures[5] is missing or flag 211 is not set; otherwise it plays
            // block 1 in phase 28 with waiting set. Either way, part 0 returns to depth 6 and
            // forward looping, part 5 is hidden, and the next choice starts with idle (moveDir 0,
            // state -1).
            case 14:
                setPartState(0, 22);
                this.parts[0].resetIndices();
                this.parts[0].reversed = true;
                this.parts[5].reversed = true;
                this.phase = 15;
            case 15:
                if (isPartReady(0)) {
                    if (GameCanvas.creatures[5] == null || !GameCanvas.hasFlag(211)) {
                        this.finished = true;
                    } else {
                        this.waiting = true;
                        this.phase = 28;
                        this.timer = Utils.randomRange(10, 14);
                        this.decisionReady = false;
                        this.animBase = 1;
                        this.heading = 0;
                    }
                    this.parts[0].depth = 6;
                    setPartState(5, -1);
                    this.parts[5].reversed = false;
                    this.parts[0].reversed = false;
                    this.parts[0].looping = true;
                    this.moveDir = 0;
                    this.state = -1;
                    this.reachedTarget = false;
                }
                break;
            case 26: {
                // Phase 26 is the errand loop of idle state 2. A pending interruptRequested takes
                // priority: it is cleared, finished is lowered so update() stops choosing, and
                // phase 65 runs to creatures[2].
                if (interruptRequested) {
                    interruptRequested = false;
                    this.finished = false;
                    this.phase = 65;
                    break;
                }
                // The errand type depends on meter 0. At 5000 or more, a roll below meter 0 - 4500
                // picks type 4: 2500 out of randomRange(0, 10000) at meter 7000. Below 5000, level
                // 35 or more with goal[0] at 0 and a roll below 7000 - meter 0 picks type 5.
                // Otherwise a type from randomRange(0, 3) is drawn and handled as a wander.
                boolean isChasing = Utils.randomRange(0, 10000) < meters[0] - 4500;
                boolean shouldEvade = GameCanvas.level >= 35 && goal[0] == 0
                        && Utils.randomRange(0, 10000) < 7000 - meters[0];
                if (meters[0] >= 5000 && isChasing) {
                    type = 4;
                } else if (meters[0] < 5000 && shouldEvade) {
                    type = 5;
                } else {
                    type = Utils.randomRange(0, 3);
                }

                int speed = 50;

                this.targetId = -1;

                // Type 4 heads to target 100 as state 119 or target 106 as state 124, or wanders
                // as state 120 with no target.
                if (type == 4) {
                    int r;
                    if ((r = Utils.randomRange(0, 10)) < 3) {
                        setStateAndRange(119, 100);
                    } else if (r < 6) {
                        setStateAndRange(124, 106);
                    } else {
                        setStateAndRange(120, -1);
                    }
                } else if (type == 5) {
                    // Type 5 heads to target 105 as state 121, switches straight into the phase 44
                    // wander as state 31 (returning before the speed choice), or stands with
                    // sequence 27 as state 140. The first two set goal[0] to 96, which blocks type
                    // 5 until it has counted down.
                    int r;
                    if ((r = Utils.randomRange(0, 10)) < 3) {
                        setStateAndRange(121, 105);
                        goal[0] = 96;
                    } else if (r < 6) {
                        this.moveDir = 6;
                        this.state = 31;
                        this.phase = 44;
                        goal[0] = 96;
                        return;
                    } else {
                        this.counter = Utils.randomRange(36, 60);
                        setPartState(0, 27);
                        GameCanvas.triggerEffect(6, 19, 2);
                        this.state = 140;
                        this.cooldown = 0;
                    }
                } else {
                    // A wander uses list 208, 207 or 209 as state 58, 120 or 57. It draws points
                    // at least 3 tiles away on some axis until isTileBlocked reports the tile
                    // free.
                    int pick = Utils.randomRange(0, 3);
                    int listID;

                    if (pick == 0) {
                        this.state = 58;
                        listID = 208;
                    } else if (pick == 1) {
                        this.state = 120;
                        listID = 207;
                    } else {
                        this.state = 57;
                        listID = 209;
                    }
                    do {
                        pickWaypoint(listID, 3);
                    } while (GameCanvas.isTileBlocked(nextTileX, nextTileY, 0));
                    tryMoveTo(nextTileX, nextTileY, false);
                }
                int speedModifier;
                // targetTiles holds pixel pairs by id from 100; id 106 reads entries 12 and 13,
                // which are converted to tiles.
                if (this.targetId > -1) {
                    tryMoveTo(targetTiles[(this.targetId - 100 << 1) + 0] >> 3,
                            targetTiles[(this.targetId - 100 << 1) + 1] >> 3, false);
                }

                // The run chance starts at 50 and falls linearly as meter 0 drops below 5000: at
                // 2500 it is 50 - 50 * 2500 / 5000 = 25. Running also sets a timer from
                // randomRange(24, 36).
                if ((speedModifier = this.meters[0]) < 5000) {
                    speed -= 50 * (5000 - speedModifier) / 5000;
                }

                if (Utils.randomRange(0, 100) < speed) {
                    this.moveAnim = 17;
                    this.moveSpeed = 512;
                    this.timer = Utils.randomRange(24, 36);
                } else {
                    this.moveAnim = 4;
                    this.moveSpeed = 256;
                }
                this.phase = 27;
            }
            case 27:
                // The errand loop ends when timer is out and part 0 has finished its sequence
                // while resting at depth 6. Phase 26 is kept for next time, and decisionReady with
                // state -1 lets chooseDirection pick again.
                if (this.timer <= 0 && isPartReady(0) && this.parts[0].depth == 6) {
                    setNextState(1, -1, -1, 26);
                    this.decisionReady = true;
                    this.state = -1;

                } else if (this.state == 57 || this.state == 58 || this.state == 120) {
                    if (this.reachedTarget) {
                        this.phase = 26;

                    } else {
                        moveInDirection(this.moveAnim, this.moveSpeed);
                    }
                } else if (this.state == 113 || this.state == 119 || this.state == 121
                        || this.state == 124) {
                    // At a matching target, depth 9 is set and the activity chain starts. 119 at
                    // 100 plays 36 into 115; 124 at 106 plays 36 into 122 or 37 into 116; 121 at
                    // 105 plays 13 into 123. State 113 instead plays a standing sequence from
                    // block 12 or 8 plus heading for a counted wait in state 59, or draws a new
                    // errand.
                    if (this.reachedTarget) {
                        if (this.state == 119) {
                            if (this.targetId == 100) {
                                this.parts[0].depth = 9;
                                setNextState(0, 36, 115, -1);
                            }
                        } else if (this.state == 124) {
                            if (this.targetId == 106) {
                                this.parts[0].depth = 9;

                                if (Utils.randomRange(0, 10) < 5) {
                                    setNextState(0, 36, 122, -1);
                                } else {
                                    setNextState(0, 37, 116, -1);
                                }
                            }
                        } else if (this.state == 121) {
                            if (this.targetId == 105) {
                                this.parts[0].depth = 9;
                                setNextState(0, 13, 123, -1);
                            }
                        } else {
                            int r;
                            if ((r = Utils.randomRange(0, 3)) == 0) {
                                setNextState(0, 12 + this.heading, 59, -1);
                                this.counter = Utils.randomRange(24, 36);
                            } else if (r == 1) {
                                setNextState(0, 8 + this.heading, 59, -1);
                                this.counter = Utils.randomRange(12, 24);
                            } else {
                                this.phase = 26;
                            }
                        }
                    } else {
                        moveInDirection(this.moveAnim, this.moveSpeed);
                    }
                } else if (this.state == 59) {
                    this.counter--;
                    if (this.counter <= 0) {
                        this.phase = 26;
                    }
                } else if (this.state == 112) {
                    // States 112 to 123 loop animations through scheduleStep: each waits for part
                    // 0 to finish, then repeats its own state with one sequence or moves on with
                    // another, and 112 returns to phase 26. Example: 116 keeps playing 23 or 24 on
                    // a roll below 60; otherwise it plays 40 or 43 and becomes 112.
                    scheduleStep(false, -1, false, -1, -1, 26, false, -1, -1, -1);
                } else if (this.state == 116) {
                    scheduleStep(true, 60, true, 23, 24, 116, true, 40, 43, 112);
                } else if (this.state == 114) {
                    scheduleStep(true, 60, false, 9, -1, 115, false, 41, -1, 112);
                } else if (this.state == 115) {
                    scheduleStep(true, 60, true, 23, 24, 115, false, 13, -1, 114);
                } else if (this.state == 122) {
                    scheduleStep(true, 80, false, 16, -1, 122, false, 41, -1, 112);
                } else if (this.state == 123) {
                    scheduleStep(true, 90, false, 16, -1, 123, false, 28, -1, 112);
                }
                break;
            case 28:
                // Phase 28 plays animBase + heading in place, and phase 29 waits for both timer
                // and the sequence. Here timer counts down only while finished is false; when
                // finished is true, chooseDirection counts it.
                setNextState(0, this.animBase + this.heading, -1, 29);
                this.velX = 0;
                this.velY = 0;
            case 29:
                if (!this.finished) {
                    this.timer--;
                }
                if (this.timer <= 0 && isPartReady(0)) {
                    // waiting comes from phase 15. On level 20, event 19 is shown and the errand
                    // loop starts; elsewhere the creature is released to chooseDirection.
                    if (this.waiting) {
                        if (GameCanvas.level == 20) {
                            GameCanvas.showEvent(19, 0);
                            this.timer = Utils.randomRange(48, 48);
                            this.state = 2;
                            this.decisionReady = false;
                            this.phase = 26;
                        } else {
                            this.finished = true;
                        }
                        this.waiting = false;
                    }
                    this.decisionReady = true;
                }
                break;
            case 39:
            case 40: {
                // Phases 39 and 40 head for creatures[3] or creatures[4] with immediate set, so
                // the walk in phase 5 ends one tile short of it.
                Creature path;
                if (this.phase == 39) {
                    path = GameCanvas.creatures[3];
                } else {
                    path = GameCanvas.creatures[4];
                }

                int xx = path.posX >> 8 >> 3;
                int yy = path.posY >> 8 >> 3;
                targetTileX = xx;
                targetTileY = yy;
                tryMoveTo(xx, yy, true);
                this.phase = 5;
                break;
            }
            case 43:
                // State 142 approaches tile (19, 18) with immediate set and stops one tile short;
                // any other state walks onto it.
                if (this.state == 142) {
                    tryMoveTo(19, 18, true);
                } else {
                    tryMoveTo(19, 18, false);
                }
                this.phase = 3;
                break;
            case 44:
                // Phase 44 walks to a point of list 203 + randomRange(0, 3) at least one tile
                // away.
                pickWaypoint(203 + Utils.randomRange(0, 3), 1);
                tryMoveTo(nextTileX, nextTileY, false);
                this.phase = 3;
                break;
            case 48:
                setNextState(0, this.animBase + this.heading, -1, 49);
            case 49:
                if (isPartReady(0)) {
                    this.decisionReady = true;
                }
                break;
            case 65:
                // Phase 65 hides the spare parts and runs to creatures[2]. On arrival, phase 66
                // plays a block 12 sequence when the tile type under the creature is 1 and a block
                // 8 sequence otherwise, shows event 23 and sets counter to 36. Once part 0 shows a
                // frame from either block, the counter runs down and the creature is released with
                // state -1.
                resetParts();
                moveToward(GameCanvas.creatures[2], false);
                this.phase = 66;
            case 66:
                if (this.reachedTarget) {
                    int animPart;
                    if ((animPart = this.parts[0].frame) < 8 || animPart > 11) {
                        if (animPart >= 12 && animPart <= 15) {
                            this.counter--;
                            if (this.counter <= 0) {
                                this.finished = true;
                                this.state = -1;
                            }
                        } else {
                            int direction = GameCanvas.tileTypeAt(this.posX, this.posY);
                            GameCanvas.showEvent(23, 0);
                            this.counter = 36;
                            if (direction == 1) {
                                setPartState(0, 12 + this.heading);
                            } else {
                                setPartState(0, 8 + this.heading);
                            }
                        }
                    } else {
                        this.counter--;
                        if (this.counter <= 0) {
                            this.finished = true;
                            this.state = -1;
                        }
                    }
                } else {
                    moveInDirection(17, 512);
                }
                break;
            case 67:
                setPartState(0, 0);
                this.phase = 68;
            case 68: {
                // Phases 67/68 push the object at objectX[13] and objectY[13]. Frame 0 means a
                // fresh attempt, in which approach points are tried in dirOrder until tryMoveTo
                // accepts one. Frames 30 to 33 are the aligning stance, 42 to 45 the push, and 21
                // the objectMode pose.
                int animPart = this.parts[0].frame;
                int objX = GameCanvas.objectX[13] >> 8 >> 3;
                int objY = GameCanvas.objectY[13] >> 8 >> 3;

                if (animPart == 0) {
                    int dx = (this.posX >> 8 >> 3) - objX;
                    int dy = (this.posY >> 8 >> 3) - objY;
                    int col = 0;

                    // order the four approach sides by the dominant axis towards the object
                    if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
                        // dirOrder holds facing directions; facing right (3) means standing 2
                        // tiles left of the object. The first entry faces along the dominant axis
                        // from the creature's own side, the middle two cover the other axis
                        // nearest side first, and the last is the far side. Example: dx -5, dy 2
                        // gives 3, 0, 1, 2.
                        if (dx < 0) {
                            dirOrder[0] = 3;
                            dirOrder[3] = 2;
                        } else {
                            dirOrder[0] = 2;
                            dirOrder[3] = 3;
                        }
                        if (dy < 0) {
                            dirOrder[1] = 1;
                            dirOrder[2] = 0;
                        } else {
                            dirOrder[1] = 0;
                            dirOrder[2] = 1;
                        }
                    } else {
                        if (dy < 0) {
                            dirOrder[0] = 1;
                            dirOrder[3] = 0;
                        } else {
                            dirOrder[0] = 0;
                            dirOrder[3] = 1;
                        }
                        if (dx < 0) {
                            dirOrder[1] = 3;
                            dirOrder[2] = 2;
                        } else {
                            dirOrder[1] = 2;
                            dirOrder[2] = 3;
                        }
                    }

                    while (col < 4) {
                        int tx = 0;
                        int ty = 0;
                        boolean ok = false;

                        this.moveAnim = 4;
                        // Facing 0 stands 2 tiles below the object (ty 2), 1 stands above, 2 to
                        // the right and 3 to the left. In objectMode only the tile right below is
                        // tried, facing up.
                        if (dirOrder[col] == 0) {
                            ty = 2;
                        } else if (dirOrder[col] == 1) {
                            ty = -2;
                        } else if (dirOrder[col] == 2) {
                            tx = 2;
                        } else {
                            tx = -2;
                        }
                        if (GameCanvas.objectMode) {
                            ok = tryMoveTo(objX, objY + 1, false);
                            this.facing = 0;
                        } else {
                            ok = tryMoveTo(objX + tx, objY + ty, false);
                            this.facing = dirOrder[col];
                        }
                        if (ok) {
                            break;
                        }
                        col++;
                    }
                    // No approach point was accepted, so the creature waits and retries next tick
                    // with frame still 0.
                    if (col == 4) {
                        break;
                    }
                } else {
                    // Once an attempt is under way, a target more than 2 tiles from the object on
                    // either axis restarts the attempt at phase 67.
                    int dx2 = objX - this.targetX;
                    int dy2 = objY - this.targetY;

                    dx2 = dx2 < 0 ? -dx2 : dx2;
                    dy2 = dy2 < 0 ? -dy2 : dy2;
                    if (dx2 > 2 || dy2 > 2) {
                        this.phase = 67;
                        break;
                    }
                }
                // In the aligning stance, the counter runs down after arrival, and the object must
                // be 1 or 2 tiles ahead in the heading direction; the objectMode exclusion applies
                // only to the 1-tile heading-up test. When the counter expires, the push (42 +
                // heading) starts if tileTypeAt gives -1 at the object and, when facing down, also
                // 12 pixels below the creature. creatures[0]'s meter 0 then gains 300.
                if (animPart >= 30 && animPart <= 33) {
                    if (this.reachedTarget) {
                        this.counter--;
                        // In objectMode, standing right below the object and facing up plays pose
                        // 21 for 24 ticks instead.
                        if (GameCanvas.objectMode && this.heading == 0 && objX == this.targetX
                                && objY == this.targetY - 1) {
                            this.counter = 24;
                            this.velX = 0;
                            this.velY = 0;
                            this.nextHeading = -1;
                            setPartState(0, 21);
                        } else if (!GameCanvas.objectMode && this.heading == 0
                                && objX == this.targetX && objY == this.targetY - 1
                                || this.heading == 1 && objX == this.targetX && objY == this.targetY + 1
                                || this.heading == 2 && objX == this.targetX - 1 && objY == this.targetY
                                || this.heading == 3 && objX == this.targetX + 1 && objY == this.targetY
                                || this.heading == 0 && objX == this.targetX && objY == this.targetY - 2
                                || this.heading == 1 && objX == this.targetX && objY == this.targetY + 2
                                || this.heading == 2 && objX == this.targetX - 2 && objY == this.targetY
                                || this.heading == 3 && objX == this.targetX + 2 && objY == this.targetY) {
                            if (this.counter <= 0) {
                                if (GameCanvas.tileTypeAt(GameCanvas.objectX[13], GameCanvas.objectY[13]) == -1
                                        && (this.heading != 1
                                        || GameCanvas.tileTypeAt(this.posX,
                                        this.posY + 12) == -1)) {
                                    this.velX = 0;
                                    this.velY = 0;
                                    this.nextHeading = -1;
                                    setPartState(0, 42 + this.heading);
                                    GameCanvas.creatures[0].adjustMeter(0, 300);
                                } else {
                                    this.phase = 67;
                                }
                            }
                        } else {
                            this.phase = 67;
                        }
                    }
                    break;
                }
                if (animPart == 21) {
                    if (GameCanvas.objectMode) {
                        this.counter--;
                        if (this.counter < 0) {
                            if (isPartReady(0)) {
                                this.phase = 67;
                            }
                        }
                    } else {
                        this.phase = 67;
                    }
                } else if (animPart == 42 || animPart == 43 || animPart == 44 || animPart == 45) {
                    int dx3 = objX - this.targetX;
                    int dy3 = objY - this.targetY;
                    dx3 = dx3 < 0 ? -dx3 : dx3;
                    dy3 = dy3 < 0 ? -dy3 : dy3;
                    if (dx3 > 2 || dy3 > 2) {
                        this.phase = 67;
                    } else if (isPartReady(0)) {
                        GameCanvas.pushForce = 1280;
                        GameCanvas.pushDirection = this.heading;
                        adjustMeter(0, 300);
                        this.phase = 67;
                        this.cooldown++;
                    }
                } else if (this.reachedTarget) {
                    this.heading = this.facing;
                    this.velX = 0;
                    this.velY = 0;
                    this.nextHeading = -1;
                    this.counter = 6;
                    setPartState(0, 30 + this.heading);
                    break;
                }
                moveInDirection(17, 512);
                break;
            }
            case 73:
                // Starts a scripted sequence. creatures[2] moves up 6144, which is 24 pixels or 3
                // tiles, and this creature wanders list 200 as state 75 with a 240-tick message
                // timer.
                GameCanvas.creatures[2].posY -= 6144;
                moveToWaypoint(200);
                this.counter = 240;
                this.state = 75;
                this.phase = 74;
                break;
            case 74: {
                this.counter--;
                Creature enemy;
                enemy = GameCanvas.creatures[3];
                // States advance in order. 75 wanders until touching creatures[2], 76 pauses 24
                // ticks, and 77 walks to target id 103 (entries 6 and 7). 78 waits for the action
                // button with creatures[3] within 4 tiles, 79 runs beside it, and 80 waits.
                if (this.state == 76) {
                    if (this.counter <= 0) {
                        this.state = 77;
                        tryMoveTo(targetTiles[6] >> 3, targetTiles[7] >> 3, false);
                    }
                } else if (this.state == 77) {
                    if (this.reachedTarget) {
                        GameCanvas.showEvent(26, 0);
                        this.reachedTarget = false;
                        setNextState(0, 15, 78, -1);
                    } else {
                        moveInDirection(17, 512);
                    }
                } else if (this.state == 80) {
                    if (GameCanvas.sceneId == 21) {
                        if (GameCanvas.actionPressed) {
                            this.state = 79;
                            moveToward(enemy, true);
                            moveInDirection(17, 512);
                        }
                    } else if (enemy.parts[0].frame == 1) {
                        this.queuedMove = 2;
                        this.finished = true;
                    }
                } else if (this.state == 79) {
                    if (this.reachedTarget) {
                        this.velX = 0;
                        this.velY = 0;
                        this.nextHeading = -1;
                        setNextState(0, 8 + this.heading, 80, -1);
                    } else {
                        if (GameCanvas.sceneId == 21 && GameCanvas.actionPressed) {
                            this.state = 79;
                            moveToward(enemy, true);
                        }

                        moveInDirection(17, 512);
                    }
                } else if (this.state == 78) {
                    if (GameCanvas.sceneId == 21 && GameCanvas.actionPressed) {
                        int ex = enemy.posX >> 8 >> 3;
                        int ey = enemy.posY >> 8 >> 3;
                        int px = this.posX >> 8 >> 3;
                        int py = this.posY >> 8 >> 3;
                        if (Math.abs(ex - px) <= 4 && Math.abs(ey - py) <= 4) {
                            this.state = 79;
                            moveToward(enemy, true);
                            moveInDirection(17, 512);
                        }
                    }
                } else if (this.state == 75) {
                    if (GameCanvas.overlaps(this.parts[0], GameCanvas.creatures[2].parts[0], false)) {
                        this.counter = 24;
                        setNextState(0, 29, 76, -1);
                        this.velX = 0;
                        this.velY = 0;
                    } else {
                        // Every 240 ticks without contact a message is shown, and each arrival
                        // draws a new point from list 200.
                        if (this.counter <= 0) {
                            this.counter = 240;
                            GameCanvas.showMessage(0, 65, -1, 0, -1, 1, null, -1);
                        }

                        if (this.reachedTarget) {
                            moveToWaypoint(200);
                        }

                        moveInDirection(4, 256);
                    }
                }

                break;
            }
            case 84: {
                // Phase 84 (the game-mode-2 idle) draws points from list 210 at least 3 tiles away
                // until one is not blocked. It then walks or runs there by a randomRange(0, 2)
                // draw. Phase 85 repeats this on arrival until timer ends, then closes as state
                // 125.
                do {
                    pickWaypoint(210, 3);

                    if (GameCanvas.isTileBlocked(nextTileX, nextTileY, 0) == true) {
                        continue;
                    }
                    break;
                } while (true);
                tryMoveTo(nextTileX, nextTileY, false);
                int r;
                if ((r = Utils.randomRange(0, 2)) == 0) {
                    this.moveAnim = 17;
                    this.moveSpeed = 512;
                } else {
                    this.moveAnim = 4;
                    this.moveSpeed = 256;
                }
                this.phase = 85;
            }
            case 85:

                if (this.timer <= 0 && isPartReady(0) && this.parts[0].depth == 6) {
                    this.state = 125;
                    this.decisionReady = true;
                } else if (this.reachedTarget) {
                    this.phase = 84;
                } else {
                    moveInDirection(this.moveAnim, this.moveSpeed);
                }
                break;
        }
        // goal[0] is the type-5 and evade block; it counts down to 0 and stops there.
        if (this.goal[0] > 0) {
            this.goal[0]--;
        }

        // cooldown shows parts 2 to 4 facing the heading, one at a time, nine calls apart through
        // goal[1], and never in mode 21. While meter 0 is below 5000, each tick drains one
        // cooldown without showing anything.
        if (this.cooldown > 0 && this.goal[1] < 0 && this.mode != 21) {
            for (int i = 2; i <= 4; i++) {
                if (this.meters[0] < 5000) {
                    this.cooldown--;
                    break;
                }

                if (this.parts[i].frame == -1) {
                    setPartState(i, 0 + this.heading);
                    this.cooldown--;
                    this.goal[1] = 8;
                    break;
                }
            }
        }
        if (this.goal[1] >= 0) {
            this.goal[1]--;
        }
        // Visible spare parts are hidden when their sequence ends; otherwise they switch to the
        // current heading's sequence without restarting playback.
        int i = 2;
        while (i <= 4) {
            int partFrame;
            if ((partFrame = this.parts[i].frame) != -1) {
                if (isPartReady(i)) {
                    setPartState(i, -1);
                } else if (partFrame != 0 + this.heading) {
                    setPartStateKeep(i, 0 + this.heading);
                }
            }
            i++;
        }

    }

    /**
     * Steps one looping activity state once part 0's sequence has finished. The part's end offsets
     * are added to the position once per change of state, tracked in GameCanvas.offsetState. With
     * p1 set, a roll below _p1_c out of randomRange(0, 100) plays _p1_l1 (or _p1_l1 or _p1_l2 by a
     * randomRange(0, 2) draw when p2 is set) and keeps state npcPhasePart1. Otherwise the p2_1
     * pair plays and the state becomes _p1_npcPhase_p2. Without p1, npcPhasePart1 becomes the
     * phase.
     */
    final void scheduleStep(boolean p1, int _p1_c, boolean p2, int _p1_l1, int _p1_l2,
                            int npcPhasePart1, boolean p2_1, int _p2_l1_1, int _p2_l2_1,
                            int _p1_npcPhase_p2) {
        if (parts[0].finished) {
            if (GameCanvas.offsetState != npcPhasePart1) {
                applyPartOffsets();
                GameCanvas.offsetState = npcPhasePart1;
            }

            if (p1) {
                int r;
                int npcPhasePart2;
                if ((r = Utils.randomRange(0, 100)) < _p1_c) {
                    npcPhasePart2 = p2 ? (Utils.randomRange(0, 2) == 0 ? _p1_l1 : _p1_l2) : _p1_l1;
                    setNextState(0, npcPhasePart2, npcPhasePart1, -1);
                } else {
                    npcPhasePart2 = p2_1 ? (Utils.randomRange(0, 2) == 0 ? _p2_l1_1 : _p2_l2_1)
                            : _p2_l1_1;
                    setNextState(0, npcPhasePart2, _p1_npcPhase_p2, -1);
                }
            } else {
                this.phase = npcPhasePart1;
            }
        }
    }

    /**
     * Sets state when phase is -1, otherwise only phase, and starts sequence nqpPart on the given
     * part unless it is -1. Example: setNextState(1, -1, -1, 26) only sets phase 26.
     */
    final void setNextState(int part, int nqpPart, int state, int phase) {
        if (phase == -1) {
            this.state = state;
        } else {
            this.phase = phase;
        }
        if (nqpPart != -1) {
            setPartState(part, nqpPart);
            return;
        }
    }

    /**
     * targetId selects a targetTiles pair in phase 26; -1 means no target.
     */
    final void setStateAndRange(int state, int range) {
        this.state = state;
        targetId = range;
    }


    /**
     * Starts a one-tile step unless already moving, in which case it reports success at once. dx
     * selects the x offset and dy the y offset from neighborOffsets, each a direction index, so
     * (3, 3) gives 2048 and 0; one tile is 8 pixels, or 2048 in fixed point. A tile type below -1
     * blocks the step. Otherwise goal stores the target position for move()'s flag-16 stop,
     * heading becomes dx, and the speed covers the tile in 2 ticks, or 4 while creatures[0] is in
     * phase 70.
     */
    final boolean tryOffsetMove(int dx, int dy, boolean useFinalStep) {
        if (isMoving()) {
            return true;
        } else {
            int addX = neighborOffsets[(dx << 1) + 0] << 3 << 8;
            int addY = neighborOffsets[(dy << 1) + 1] << 3 << 8;
            int direction = GameCanvas.tileTypeAt(this.posX + addX, this.posY + addY);
            // In scene 20, or in scene 21 while carrying a kind 3 or 4 creature, an upward step
            // tests the tile 6144 higher (24 pixels, 3 tiles) instead.
            boolean moveCurve = (GameCanvas.sceneId == 20 || (GameCanvas.sceneId == 21
                    && (GameCanvas.carriedCreature.kind == 3 || GameCanvas.carriedCreature.kind == 4)))
                    && addY < 0;

            if (moveCurve) {
                direction = GameCanvas.tileTypeAt(this.posX + addX, this.posY + addY - 6144);
            }

            if (direction < -1) {
                return false;
            } else {
                this.goal[0] = this.posX + addX;
                this.goal[1] = this.posY + addY;
                this.heading = dx;
                moveCurve = GameCanvas.creatures[0] != null && GameCanvas.creatures[0].phase == 70;
                if (moveCurve) {
                    velX = addX >> 2;
                    velY = addY >> 2;
                } else {
                    velX = addX >> 1;
                    velY = addY >> 1;
                }
                return true;
            }
        }
    }

    /**
     * Kinds 3 and 4 switch between two poses. Phase 10 plays a transition chosen by the current
     * frame, then settles in sequence 0 or 1, saves the position into savedPositions by kind and
     * rests in phase 0. Phase 12 raises the parts' depths and plays the opposite transition. At
     * its end, as from phase 2, the code after the switch picks sequence 9 after frame 7 and 8
     * otherwise, and parks in phase 3.
     */
    final void updateStateMachineC() {
        AnimNode part = this.parts[0];
        switch (this.phase) {
            case 0:
            case 1:
                return;
            case 2:
                break;
            case 3:
                return;
            case 10:
                if (part.frame != 9 && part.frame != 7) {
                    setPartState(0, 4);
                } else {
                    setPartState(0, 6);
                }
                this.phase = 11;
            case 11:
                if (part.finished) {
                    if (part.frame == 6) {
                        setPartState(0, 0);
                    } else {
                        setPartState(0, 1);
                    }
                    if (this.kind == 3) {
                        savedPositions[0][0] = this.posX;
                        savedPositions[0][1] = this.posY;
                    } else if (this.kind == 4) {
                        savedPositions[1][0] = this.posX;
                        savedPositions[1][1] = this.posY;
                    }

                    this.parts[0].depth = 3;
                    this.parts[1].depth = 0;
                    this.phase = 0;
                }
            default:
                return;
            case 12:
                if (part.frame == 0) {
                    setPartState(0, 7);
                } else {
                    setPartState(0, 5);
                }
                part.depth = 13;
                this.parts[1].depth = 11;
                setPartState(1, 3);
                setPartState(2, -1);
                this.phase = 13;
            case 13:
                if (!part.finished) {
                    return;
                }
                this.phase = 2;
                break;
        }
        if (part.frame == 7) {
            setPartState(0, 9);
        } else {
            setPartState(0, 8);
        }
        this.phase = 3;
    }

    /**
     * Kind 2 is driven by signal, which updateStateMachineA's phase 4 sets to 1 on creatures[2].
     * Phase 1 waits for signal 1 or 4. Phase 3 shows sequence 9, falls back to rest while
     * GameCanvas.sceneBusy, and otherwise routes signal 0 to rest, 2 to the one-shot 12, 3 to the
     * hold 10 and 4 to phase 8. Phase 8 sets focus, input mode 2 and screen 14 and starts
     * creatures[0]'s push routine in phase 67. Phases 14 and 16 play a sequence forward or
     * backward, then change to scene 20 or 0.
     */
    final void updateStateMachineD() {
        switch (phase) {
            case 0:
                setPartState(0, -1);
                behaviorFlags |= 1;
                velY = 0;
                velX = 0;
                phase = 1;
            case 1:
                if (signal == 1) {
                    phase = 2;
                } else if (signal == 4) {
                    phase = 8;
                }
                break;
            case 2:
                behaviorFlags &= -2;
                phase = 3;
                counter = 0;
            case 3:
                counter++;
                if (GameCanvas.sceneBusy) {
                    phase = 0;
                } else {
                    setPartState(0, 9);
                    if (signal == 0) {
                        phase = 0;
                    } else if (signal == 2) {
                        phase = 6;
                    } else if (signal == 4) {
                        phase = 8;
                    } else if (signal == 3) {
                        phase = 4;
                    }
                }
                break;
            case 4:
                setPartState(0, 10);
                behaviorFlags &= -2;
                phase = 5;
            case 5:
                if (signal != 3) {
                    phase = 2;
                }
                break;
            case 6:
                setPartState(0, 12);
                phase = 7;
            case 7:
                if (signal == 0) {
                    phase = 0;
                } else if (isPartReady(0)) {
                    phase = 2;
                    signal = 1;
                }
                break;
            case 8:
                setPartState(0, 2);
                behaviorFlags &= -2;
                velY = 0;
                velX = 0;
                phase = 9;
                GameCanvas.setFocus(this, null);
                GameCanvas.setInputMode(2);
                GameCanvas.setScreen(14);
                GameCanvas.creatures[0].finished = false;
                GameCanvas.creatures[0].phase = 67;
            case 9:
                if (signal == 0) {
                    phase = 0;
                } else if (signal == 1) {
                    phase = 2;
                }
                break;
            case 14:
                setPartState(0, 15);
                parts[0].looping = false;
                behaviorFlags &= -2;
                phase = 15;
            case 15:
                if (isPartReady(0)) {
                    GameCanvas.changeScene(20);
                }
                break;
            case 16:
                parts[0].reversed = true;
                behaviorFlags &= -2;
                phase = 17;
            case 17:
                if (isPartReady(0)) {
                    GameCanvas.changeScene(0);
                    phase = 2;
                    parts[0].reversed = false;
                    parts[0].looping = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Adds part 0's end values for x (false) and y (true), shifted into fixed point, to the
     * position.
     */
    final void applyPartOffsets() {
        posX += parts[0].getEndValue(false) << 8;
        posY += parts[0].getEndValue(true) << 8;
    }


    /**
     * Applies a queued turn: starts anim + nextHeading, adopts the heading and sets velocity along
     * it, with up as negative y. Walk sequences are 4 to 7 and run sequences 17 to 20 for headings
     * 0 to 3, the frames chooseDirection checks. With no queued turn, the current motion is kept.
     */
    final void moveInDirection(int anim, int velocity) {
        if (nextHeading != -1) {
            setPartState(0, anim + nextHeading);
            heading = nextHeading;
            nextHeading = -1;
            if (heading == 0) {
                velX = 0;
                velY = -velocity;
            } else if (heading == 1) {
                velX = 0;
                velY = velocity;
            } else if (heading == 2) {
                velX = -velocity;
                velY = 0;
            } else if (heading == 3) {
                velX = velocity;
                velY = 0;
            }
        }
    }


    /**
     * -1 hides the part; any other value starts that sequence.
     */
    final void setPartState(int part, int frame) {
        if (frame == -1) {
            this.parts[part].frame = -1;
        } else {
            this.parts[part].setSequence(frame);
        }
    }

    // switches the sequence but keeps the current playback position
    final void setPartStateKeep(int part, int frame) {
        int j;
        int k;
        if (frame == -1) {
            parts[part].frame = -1;
        } else {
            // sequenceIndex and subFrame are read before setSequence and written back after it.
            j = parts[part].sequenceIndex;
            k = parts[part].subFrame;
            parts[part].setSequence(frame);
            parts[part].sequenceIndex = j;
            parts[part].subFrame = k;
        }
    }


    /**
     * Saves each part's depth in zOrder and sets a new layer, with a negative index applying to
     * every part. popPartState undoes it once, since it resets zOrder to -1.
     */
    final void pushPartState(int partIndex, int layer) {
        if (partIndex < 0) {
            for (int i = 0; i < this.parts.length; i++) {
                if (this.parts[i] != null) {
                    this.parts[i].zOrder = this.parts[i].depth;
                    this.parts[i].depth = layer;
                }
            }
        } else {
            this.parts[partIndex].zOrder = this.parts[partIndex].depth;
            this.parts[partIndex].depth = layer;
        }
    }


    /**
     * Restores depth only where zOrder holds a saved value (not -1).
     */
    final void popPartState(int partIndex) {
        if (partIndex < 0) {
            for (int i = 0; i < this.parts.length; i++) {
                if (this.parts[i] != null && this.parts[i].zOrder != -1) {
                    this.parts[i].depth = this.parts[i].zOrder;
                    this.parts[i].zOrder = -1;
                }
            }
        } else if (this.parts[partIndex].zOrder != -1) {
            this.parts[partIndex].depth = this.parts[partIndex].zOrder;
            this.parts[partIndex].zOrder = -1;
        }
    }

    /**
     * A hidden part counts as ready, so a wait on a part that is not shown ends at once.
     */
    final boolean isPartReady(int part) {
        AnimNode _part;
        if ((_part = this.parts[part]).frame == -1) {
            return true;
        }

        return _part.isAtEnd();


    }

    final boolean isMoving() {
        if (this.velX == 0 && this.velY == 0) {
            return false;
        }
        return true;
    }

    /**
     * Hides parts 1 to 5 but leaves part 0 playing, so the creature needs at least 6 parts.
     * cooldown 0 keeps spare parts 2 to 4 from appearing again.
     */
    final void resetParts() {
        int i = 1;

        while (i <= 5) {
            if (this.parts[i] != null) {
                setPartState(i, -1);
            }

            i++;
        }

        this.cooldown = 0;
    }

    /**
     * enemyMarks[0] and [1] are set to -1 by the encounters with creatures[3] and creatures[4].
     */
    static int[] enemyMarks = new int[2];
    /**
     * savedPositions[0] and [1] receive the fixed-point rest positions of kinds 3 and 4 in
     * updateStateMachineC.
     */
    static int[][] savedPositions = new int[2][2];
    /**
     * mode 21 blocks tryMoveTo and spare-part spawning, and mode 0 interacts with
     * GameCanvas.pendingEvent in setMode; reset() sets 77.
     */
    int mode;
    int action;
    /**
     * actionDelay, while 0 or more, holds chooseDirection back in update() by one call each time.
     */
    int actionDelay;
    /**
     * moveAnim and moveSpeed are the sequence block and fixed-point speed for the current errand
     * walk: 4 and 256 walking, 17 and 512 running.
     */
    int moveAnim;
    int moveSpeed;
    /**
     * waiting is set by phase 15 so that phase 29 decides between level 20's event and releasing
     * the creature.
     */
    boolean waiting;
    /**
     * Bit i of statusFlags marks direction i as weighted, and statusWeights[i] is its weight;
     * refreshStatus rebuilds both.
     */
    int statusFlags;
    byte[] statusWeights;
    /**
     * queuedMove is a direction that can replace a running behaviour on a walk or run frame, -1
     * for none; lastMove records the one last taken.
     */
    int queuedMove;
    int lastMove;
    /**
     * moveDir is the direction code of the current behaviour, -1 when a new roll is needed.
     */
    int moveDir;
    /**
     * state identifies the step within a behaviour or script, -1 for none; decisionReady marks the
     * step as done so dispatch runs.
     */
    int state;
    int timer;
    /**
     * animBase is the first sequence of a four-direction block, played with heading added.
     */
    int animBase;
    boolean decisionReady;
    /**
     * targetId is an id from 100 into targetTiles, or -1.
     */
    int targetId;
    /**
     * targetTiles holds pixel (x, y) pairs for ids 100 to 107.
     */
    static short[] targetTiles = new short[16];
    /**
     * wanderOffsets holds four-short waypoint lists for ids 200 to 212: base x, base y, x range, y
     * range.
     */
    static short[] wanderOffsets = new short[52];
    /**
     * targetX and targetY are the tile the current path leads to, set to the stop tile on arrival.
     */
    int targetX;
    int targetY;
    /**
     * nextTileX and nextTileY carry the last drawn waypoint tile, -1 when none.
     */
    int nextTileX;
    int nextTileY;
    /**
     * facing is the direction to turn to after arrival, or -1 for none.
     */
    int facing;
    /**
     * reachedTarget is raised on arrival or when a target tile is rejected, and cleared by
     * tryMoveTo.
     */
    boolean reachedTarget;
    /**
     * finished allows update() to run the decision logic; scripted phases lower it.
     */
    boolean finished;
    /**
     * meters holds seven values clamped to 0..10000 by adjustMeter; only kind 0 allocates them.
     */
    int meters[];
    /**
     * cooldown counts spare-part appearances still due in updateStateMachineB, and finished pushes
     * in phase 68.
     */
    int cooldown;
    /**
     * The search arrays are indexed by node id y * mapWidth + x and hold the parent, the open-list
     * links and the costs; gCost -1 marks a closed node.
     */
    short[] cameFrom;
    short[] openPrev;
    short[] openNext;
    short[] gCost;
    short[] hCost;
    /**
     * openHead is the open node with the lowest cost, -1 when the list is empty.
     */
    int openHead;
    /**
     * pathNodes holds the path from the target at index 0 up to the start. pathIndex is the node
     * being approached, negative when none, and pathReady is the index where stepping stops: 0 at
     * the target, 1 one tile short.
     */
    short[] pathNodes;
    int pathIndex;
    int pathReady;
    boolean firstTick;
    /**
     * kind selects the setup in spawn and the state machine in move().
     */
    int kind;
    /**
     * behaviorFlags values: 1 frozen, 8 parts registered with GameCanvas, 16 stop at goal, 32
     * gravity.
     */
    int behaviorFlags;
    int phase;
    /**
     * goal depends on kind: countdowns for kinds 0 and 1, a fixed-point stop position for kind 2
     * (tryOffsetMove and move()), and a restored value for kinds 3 and 4.
     */
    int goal[];
    int counter;
    /**
     * signal drives updateStateMachineD.
     */
    int signal;
    /**
     * posX and posY are fixed point with 8 fraction bits: pixels are posX >> 8 and tiles posX >>
     * 11.
     */
    int posX;
    int posY;
    int heightOffset;
    /**
     * Velocity and acceleration use the same units per tick, and acceleration only brakes (see
     * move()).
     */
    int velX;
    int velY;
    int accelX;
    int accelY;
    /**
     * heading is 0 up, 1 down, 2 left, 3 right; nextHeading is a pending turn or -1.
     */
    int heading;
    int nextHeading;
    /**
     * interruptRequested sends a kind 0 creature in phase 26 to creatures[2].
     */
    static boolean interruptRequested = false;
    AnimNode[] parts;
    /**
     * targetTileX and targetTileY record the tile of the creature a seek targets.
     */
    static int targetTileX;
    static int targetTileY;
    /**
     * markerId holds the id spawnEffect returned in state 29; while it is 0 or more, states 27 and
     * 29 spawn nothing.
     */
    static int markerId = -1;
    // (dx, dy) pairs for up, down, left, right, followed by diagonal pairs
    static short[] neighborOffsets = {0, -1, 0, 1, -1, 0, 1, 0, 181, -181, 181, 181, -181, 181, -181, -181};
    /**
     * dirOrder is the approach order computed in phase 68.
     */
    static byte[] dirOrder = {0, 1, 2, 3};

}
