/**
 * Models one game object as a set of sprite parts (Actor) placed by a fixed-point position, where
 * posX and posY hold pixels shifted left 8 and a 16-pixel tile is posX >> 12. startBehavior(n)
 * opens behaviour n by setting actionState and animId, and runBehavior(n) advances that same
 * behaviour one state per call, returning -1 once it has finished. moveToCell plans an A* route
 * with findPath over arrays that allocatePaths must create first; update walks that route, and
 * applyVelocity integrates velocity and re-sorts the parts for drawing. adjustStat clamps ten
 * stats to 0..10000, while decay and updateFlags drain them and derive partFlags and partValues.
 */
final class Unit {
    /**
     * Behaviour mode set through setMode; resetState puts 77 here, and while it is 21 moveToCell
     * refuses every move.
     */
    int mode;
    int kind;
    /**
     * Ticks to wait before update lets the AI choose again; it counts down to -1, and setKind and
     * setMode clear it to -1 so the next update acts at once.
     */
    int cooldown;
    int phase;
    int frame;
    boolean visible;
    int targetX;
    int targetY;
    /**
     * Bit mask rebuilt by updateFlags: bit k is set when the matching need is low, and
     * partValues[k] then holds its weight.
     */
    int partFlags;
    /**
     * Weights parallel to the partFlags bits; updateFlags zeroes the first 12 entries before
     * refilling them.
     */
    byte[] partValues;
    int savedIndex;
    int pathIndex;
    /**
     * When 12, 13 or 14, pickRandomAction takes choice 0, 1 or 2 instead of rolling, then resets
     * this to -1 so the override applies once.
     */
    int nextAction;
    int timer;
    /**
     * Current step of the running behaviour, -1 meaning none; the step helpers move it along a
     * chain and set it back to -1 when the chain ends.
     */
    int actionState;
    /**
     * Length of a timed step, set from randomRange or a fixed count whenever a behaviour switches
     * to a waiting animation.
     */
    int duration;
    int animFrame;
    /**
     * Jump rounds left for startJump; at -1 the next startJump goes to state 22, after which
     * endAction arms it to 2.
     */
    int retries;
    boolean idle;
    /**
     * Script point number, 100 and up, chosen by tryStartMove; its pair in gridOffsets starts at
     * (pendingTarget - 100) * 2.
     */
    int pendingTarget;
    /**
     * Pixel x,y pairs for script points; shifting right 4 turns each into a tile coordinate.
     */
    static short[] gridOffsets;
    static short[] boxTable;
    /**
     * Tile the current route is headed for; stepAlongPath rewrites it with the tile it stops in.
     */
    int gridTargetX;
    int gridTargetY;
    /**
     * Tile picked by pickRandomSpot; -1 when no pick is pending.
     */
    int nextGridX;
    int nextGridY;
    /**
     * Compared against facing by advanceNextMove; moveToCell sets it to -1, which makes that check
     * return false.
     */
    int pathLength;
    /**
     * True when the last move finished or was settled without walking; update then runs
     * advanceNextMove instead of stepping along the route.
     */
    boolean moved;
    /**
     * When false, update still finishes the current route step but skips the cooldown and the AI.
     */
    boolean active;
    /**
     * Ten needs; adjustStat clamps each to 0..10000, while runChase adds to entries 2, 8 and 9
     * directly.
     */
    int[] stats;
    /**
     * Set to 160 by adjustStat when stats 5, 6 and 7 all reach 6000, and zeroed when 6 or 7 drops
     * below it or the parts are reset.
     */
    int waitTimer;
    /**
     * A* work arrays with one entry per tile index y * mapWidth + x, created by allocatePaths with
     * 600 entries, so a searched map must have at most 600 tiles. parentIndex links each reached
     * tile to the one it was entered from.
     */
    short[] parentIndex;
    /**
     * prevOpen and nextOpen link the open list in cost order; -1 on both, with openHead elsewhere,
     * means the tile is not in it.
     */
    short[] prevOpen;
    short[] nextOpen;
    /**
     * Cost from the start, 10 per step plus 10 per turn; -1 marks a closed tile.
     */
    short[] gCost;
    /**
     * Estimated cost to the goal, set once when the tile first enters the open list.
     */
    short[] hCost;
    /**
     * Cheapest open tile, or -1 when the open list is empty.
     */
    int openHead;
    /**
     * Route found by findPath, with the goal at index 0 and the start at the highest used index.
     */
    short[] pathNodes;
    /**
     * Index in pathNodes of the next tile to reach; it counts down toward 0, the goal, and is
     * negative when there is no route.
     */
    int pathCursor;
    /**
     * Lowest cursor the walk stops at: 0 for a full route, 1 to stop next to the goal.
     */
    int pathStart;
    boolean needsRefresh;
    int unitType;
    /**
     * Bits used here: 0x1 freezes the unit (no painting in updateParts, no motion in
     * applyVelocity), 0x8 keeps the parts in GameCanvas's draw list, 0x10 stops motion at
     * targetPos, 0x20 adds 384 to velY every tick.
     */
    int behaviorFlags;
    int animId;
    /**
     * For flag 0x10 units entries 0 and 1 are the fixed-point x,y where applyVelocity ends a step,
     * -1 when unset; other types keep their own values in entry 0.
     */
    int[] targetPos;
    int extraA;
    int extraB;
    /**
     * Fixed-point pixels (pixel << 8); a tile is 16 pixels, so posX >> 12 is the tile column.
     */
    int posX;
    int posY;
    /**
     * Subtracted from fixedY of parts with flag 0x10 when updateParts places them.
     */
    int heightOffset;
    /**
     * Added to posX and posY on each applyVelocity tick, in the same fixed-point units.
     */
    int velX;
    int velY;
    /**
     * Added to velX and velY each tick until that would reach or cross zero, when velocity and
     * drag are both cleared.
     */
    int dragX;
    int dragY;
    /**
     * Heading 0 up, 1 down, 2 left or 3 right, indexing the pairs of DIRS.
     */
    int facing;
    /**
     * Heading queued for applyFacingStep; -1 means no turn is pending.
     */
    int nextFacing;
    static boolean tracing;
    /**
     * Sprite parts indexed by role; null entries are skipped by most loops.
     */
    Actor[] parts;
    /**
     * Result of the effect spawned in chase state 29; while it is 0 or more, states 27 and 29
     * spawn no new one.
     */
    static int trackedIdSlot;
    // Cleared to 0 on a warp (GameCanvas.warpHero); nothing reads it.
    static int moveCounter;
    // -1 means none; 19 keeps mode 0 from being left (see setMode). No GameCanvas field matches it.
    static int missTimer;
    /**
     * Flat x,y pairs; pairs 0 to 3 are the one-tile steps up, down, left and right that heading k
     * reads at DIRS[2k] and DIRS[2k + 1].
     */
    static short[] DIRS;
    static byte[] DIR_INDEX;
    
    /**
     * Returns the behaviour fields to idle defaults: no action or retries, no saved or path index,
     * no pending tile, and moved false so update steps the route rather than the queued heading.
     */
    final void resetState() {
        this.active = true;
        this.needsRefresh = true;
        this.timer = 0;
        this.actionState = -1;
        this.idle = true;
        this.retries = -1;
        this.savedIndex = -1;
        this.pathIndex = -1;
        this.moved = false;
        this.nextGridX = -1;
        this.nextGridY = -1;
        this.mode = 77;
        this.kind = -1;
        this.cooldown = -1;
    }
    
    /**
     * Rolls n and picks an idle animation by band: below 50 state 3, below 70 state 5, below 90
     * state 6, else state 4. Example: n 75 gives state 6 with animFrame 42 plus a second roll.
     * Every band waits with animId 28 for a duration from 10 to 20.
     */
    private boolean startWander() {
        final int n;
        if ((n = GameCanvas.randomRange(0, 100)) < 50) {
            this.animFrame = 8;
            this.actionState = 3;
        }
        else if (n < 70) {
            this.animFrame = 44 + GameCanvas.randomRange(0, 2);
            this.actionState = 5;
            this.facing = 0;
        }
        else if (n < 90) {
            this.animFrame = 42 + GameCanvas.randomRange(0, 2);
            this.actionState = 6;
            this.facing = 0;
        }
        else {
            // Room 2 swaps the fourth band's random frame for the fixed frame 101.
            if (GameCanvas.currentRoom == 2) {
                this.animFrame = 101;
            }
            else {
                this.animFrame = 70 + GameCanvas.randomRange(0, 2);
            }
            this.actionState = 4;
            this.facing = 0;
        }
        this.animId = 28;
        this.duration = GameCanvas.randomRange(10, 20);
        this.idle = false;
        return true;
    }
    
    /**
     * Advances the chain begun from states 8, 9 or 10: 9 and 10 first play animId 48 in state 51,
     * then all meet at state 7, a timed wait. Returns n while the chain runs and -1 once
     * actionState drops back to -1.
     */
    final int advanceAction(final int n) {
        int result = n;
        if (this.actionState == 10 || this.actionState == 9) {
            this.actionState = 51;
            this.animFrame = 79;
            this.animId = 48;
            this.idle = false;
            this.facing = 0;
            // Part 0's scratchY starts at 9 here; state 7 later checks whether it is still above 7
            // to decide on the closing animation.
            this.parts[0].scratchY = 9;
        }
        else if (this.actionState == 51 || this.actionState == 8) {
            if (this.actionState == 51) {
            	// State 51 follows the opening animation, so the body moves to where part 0 ended;
            	// state 8 skipped it and raises stat 5 by 500 instead.
            	this.alignToHead();
            }
            else {
            	this.adjustStat(5, 500);
            }
            this.animId = 28;
            this.duration = GameCanvas.randomRange(12, 24);
            this.actionState = 7;
            this.idle = false;
            this.animFrame = 42;
            this.facing = 0;
        }
        else if (this.actionState == 7) {
            // Above 7 plays a closing animId 48 in state 52; otherwise the chain ends here.
            if (this.parts[0].scratchY > 7) {
                this.actionState = 52;
                this.animFrame = 82;
                this.animId = 48;
                this.idle = false;
                this.facing = 0;
            }
            else {
                this.actionState = -1;
                result = -1;
            }
        }
        else {
            if (this.actionState == 52) {
            	// After the closing animation: realign, switch part 0 to sequence 11 and lower
            	// scratchY to 6, then finish.
            	this.alignToHead();
            	this.setPartAnim(0, 11);
                this.parts[0].scratchY = 6;
            }
            result = -1;
            this.actionState = -1;
        }
        return result;
    }
    
    /**
     * Chooses behaviour 3's opening move. Choice 0 needs actors[19] and starts state 12 with
     * animId 32; choices 1 and 2 walk to script points 100 and 101 through tryStartMove, failing
     * when already there; any other roll enters state 12 and calls pickAction at once, landing in
     * state 11.
     */
    private boolean pickRandomAction() {
        int choice;
        switch (this.nextAction) {
            case 12: {
                choice = 0;
                break;
            }
            case 13: {
                choice = 1;
                break;
            }
            case 14: {
                choice = 2;
                break;
            }
            default: {
                // Example: nextAction 13 forces choice 1, a walk to point 100; -1 rolls instead.
                choice = GameCanvas.randomRange(0, 4);
                break;
            }
        }
        this.nextAction = -1;
        switch (choice) {
            case 0: {
                // Without actors[19], choice 0 falls back to the same move as choice 1.
                if (GameCanvas.actors[19] != null) {
                    this.animId = 32;
                    this.actionState = 12;
                    this.idle = false;
                    return true;
                }
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                return this.tryStartMove(101, 14);
            }
            default: {
                this.actionState = 12;
                // Calling pickAction in state 12 skips animId 32 and moves straight to the 60-tick
                // wait of state 11.
                this.pickAction(-1);
                return true;
            }
        }
        return this.tryStartMove(100, 13);
    }
    
    /**
     * Steps behaviour 3: walks in states 13 and 14 end with animId 48 in state 53, then a 60-tick
     * wait in state 11 with part 6 shown, then animId 46 in state 15, then an optional closing
     * animation in state 54 chosen by part 0's scratchY. Returns n while running and -1 when done.
     */
    private int pickAction(final int n) {
        int result = n;
        if (this.actionState == 14 || this.actionState == 13) {
            this.actionState = 53;
            this.animFrame = 79;
            this.animId = 48;
            this.idle = false;
            this.facing = 0;
            this.parts[0].scratchY = 9;
        }
        else if (this.actionState == 53 || this.actionState == 12) {
            if (this.actionState == 53) {
                this.alignToHead();
            }
            // Part 6 is shown only through the state 11 wait and hidden again when it ends.
            this.setPartAnim(6, 0);
            this.animId = 28;
            this.duration = 60;
            this.actionState = 11;
            this.idle = false;
            this.animFrame = 16;
            this.facing = 0;
        }
        else if (this.actionState == 11) {
            this.setPartAnim(6, -1);
            this.animId = 46;
            this.actionState = 15;
            this.idle = false;
        }
        else if (this.actionState == 15) {
            if (this.parts[0].scratchY > 7) {
                this.actionState = 54;
                this.animFrame = 82;
                this.animId = 48;
                this.idle = false;
                this.facing = 0;
            }
            else {
                this.actionState = -1;
                result = -1;
            }
        }
        else {
            if (this.actionState == 54) {
                this.alignToHead();
                this.setPartAnim(0, 11);
                this.parts[0].scratchY = 6;
            }
            result = -1;
            this.actionState = -1;
        }
        return result;
    }
    
    /**
     * Opens behaviour 4 or 5 in state 18; only the animation id differs, 39 for n 4 and 40
     * otherwise.
     */
    private boolean startFeed(final int n) {
        this.actionState = 18;
        this.idle = false;
        if (n == 4) {
            this.animId = 39;
        }
        else {
            this.animId = 40;
        }
        return true;
    }
    
    /**
     * n 4 uses actors[6] and n 5 uses actors[7]. Both actors must exist whenever this runs.
     */
    private int runPhase(int n) {
        final Actor first = GameCanvas.actors[6].parts[0];
        final Actor second = GameCanvas.actors[7].parts[0];
        switch (this.actionState) {
            case 16: {
                // Example for n 4: stat 5 +2000, stat 7 +6000 and stat 8 -5000, each clamped to
                // 0..10000, then event 8 and actors[6].targetPos[0] cleared to -1.
                this.adjustStat(5, 2000);
                if (n == 4) {
                    first.setSequence(0);
                    this.adjustStat(7, 6000);
                    this.adjustStat(8, -5000);
                    GameCanvas.handleEvent(8, 0);
                    GameCanvas.actors[6].targetPos[0] = -1;
                }
                else {
                    second.setSequence(0);
                    this.adjustStat(6, 7000);
                    this.adjustStat(9, -3000);
                    GameCanvas.handleEvent(9, 0);
                }
                // The stats changed, so partFlags is rebuilt before finishing.
                this.updateFlags();
                this.actionState = -1;
                n = -1;
                break;
            }
            case 18: {
                // Story step 42 always takes the second path. Otherwise, when the matching actor's
                // part 0 shows sequence 1, it switches to a one-shot sequence 2 and the unit waits
                // 24 ticks before state 16 applies the stat changes.
                if (GameCanvas.storyProgress != 42 && ((n == 4 && first.sequence == 1) || (n == 5 && second.sequence == 1))) {
                    if (n == 5) {
                        second.loops = false;
                        second.setSequence(2);
                    }
                    else {
                        first.loops = false;
                        first.setSequence(2);
                    }
                    this.animId = 28;
                    this.duration = 24;
                    this.idle = false;
                    this.animFrame = 0;
                    this.actionState = 16;
                    break;
                }
                // Otherwise stat 5 drops by 1000 and part 2 shows sequence 0 for n 4 or 1 for n 5
                // during a state 20 wait.
                this.adjustStat(5, -1000);
                this.waitTimer = 0;
                if (n == 4) {
                    this.setPartAnim(2, 0);
                }
                else {
                    this.setPartAnim(2, 1);
                }
                this.animId = 28;
                this.duration = GameCanvas.randomRange(10, 24);
                this.idle = false;
                this.animFrame = 46;
                this.facing = 0;
                this.actionState = 20;
                break;
            }
            case 20: {
                GameCanvas.handleEvent(33, 0);
                // falls through to finish the action
            }
            default: {
                n = -1;
                this.actionState = -1;
                break;
            }
        }
        return n;
    }
    
    /**
     * Chooses how behaviour 7 or 8 opens. Past story step 17 the unit goes to state 142 unless
     * stat 5 is under 4000, the story is at 35 or later, targetPos[0] is 0 and a roll under 8000 -
     * stat 5 comes up; then, and always up to step 17, it takes state 31 and stores 128 in
     * targetPos[0]. Example: stat 5 at 3000 gives a 5000 threshold. Steps 18 to 20 refuse the
     * first path.
     */
    private boolean startRest() {
        if (GameCanvas.storyProgress > 17 && (this.stats[5] >= 4000 || GameCanvas.storyProgress < 35 || this.targetPos[0] != 0 || GameCanvas.randomRange(0, 10000) >= 8000 - this.stats[5])) {
            if (GameCanvas.storyProgress <= 20) {
                this.resetParts();
                return false;
            }
            this.animId = 43;
            this.actionState = 142;
            this.idle = false;
        }
        else {
            this.targetPos[0] = 128;
            this.animId = 44;
            this.actionState = 31;
            this.idle = false;
        }
        // Both accepted paths hide parts 1 to 6 and clear waitTimer before the behaviour runs.
        this.resetParts();
        return true;
    }
    
    /**
     * Steps behaviours 7 and 8. States 30 and 31 become one of 26 to 29, those lead to the state
     * 32 wait, and state 32 grants stats and ends in state 2 with animId 26. n is returned
     * unchanged in every state.
     */
    private int runChase(final int n) {
        if (this.actionState == 142) {
            if (GameCanvas.actors[5].parts[0].sequence == 0) {
                this.adjustStat(5, -2500);
                this.setPartAnim(2, 3);
                this.waitTimer = 0;
                this.animId = 28;
                this.duration = GameCanvas.randomRange(10, 24);
                this.animFrame = 46;
                this.facing = 0;
                this.actionState = 141;
            }
            else {
                this.animId = 43;
                this.actionState = 30;
            }
        }
        // The state 142 block falls into this one in the same call: 141 goes straight on to state
        // 32 with a new duration, and 30 becomes 27 or 29 at once, since actors[5]'s part 0 was
        // not at sequence 0.
        if (this.actionState != 31 && this.actionState != 30) {
            if (this.actionState != 32) {
                if (this.actionState == 27 || this.actionState == 29) {
                    // States 27 and 29, the ones reached from state 30, also set actors[5]'s part
                    // 0 to sequence 0.
                    GameCanvas.actors[5].setPartAnim(0, 0);
                }
                int variant = 1;
                if (this.actionState == 26) {
                    variant = 0;
                }
                // States 26 and 28 always spawn the effect, 27 and 29 only while none is tracked;
                // variant 0 is used for state 26 alone.
                if (this.actionState == 28 || this.actionState == 26 || ((this.actionState == 29 || this.actionState == 27) && Unit.trackedIdSlot < 0)) {
                    // Spawn point example: pixel x 30 lies in tile 1, giving x = (1 << 12) + 4096,
                    // the left edge of tile 2. y is the tile centre row, 8 pixels into the tile, in
                    // fixed point minus 3.
                    final int spawned = GameCanvas.spawnEffect(5, variant, 2, (this.posX >> 12 << 12) + 4096, (this.posY >> 12 << 12) + 2048 - 3, 0, 0, 32, 1);
                    if (this.actionState == 29) {
                        Unit.trackedIdSlot = spawned;
                    }
                }
                this.animId = 28;
                this.actionState = 32;
                this.duration = GameCanvas.randomRange(10, 14);
                this.idle = false;
                this.animFrame = 60;
                this.facing = 0;
            }
            else {
                // These three additions bypass adjustStat, so they are not clamped and report no
                // threshold crossings.
                this.stats[9] += 8000;
                this.stats[8] += 8000;
                this.stats[2] += 500;
                this.updateFlags();
                int slot;
                // Finds the first of eight slots holding 2; with none the loop stops at 8, which
                // is passed on to event 15.
                for (slot = 0; slot < 8 && GameCanvas.activeSlots[slot] != 2; ++slot) {}
                GameCanvas.handleEvent(15, slot);
                this.duration = GameCanvas.randomRange(64, 64);
                this.actionState = 2;
                this.idle = false;
                this.animId = 26;
            }
        }
        else {
            this.idle = false;
            if (this.actionState == 30 && GameCanvas.actors[5].parts[0].sequence == 0) {
                this.animId = 44;
                this.actionState = 31;
            }
            else {
                final int previous = this.actionState;
                // Example: n 8 from state 30 gives 28 + 1 = 29; n 7 from state 31 gives 26.
                if (n == 7) {
                    this.actionState = 26;
                }
                else {
                    this.actionState = 28;
                }
                if (previous == 30) {
                    ++this.actionState;
                }
                this.animId = 28;
                this.duration = GameCanvas.randomRange(24, 32);
                this.animFrame = 58;
                this.facing = 0;
                // At story step 17 this also sets GameCanvas.busy and moves actors[4] onto this
                // unit.
                if (GameCanvas.storyProgress == 17) {
                    GameCanvas.busy = true;
                    GameCanvas.actors[4].posX = this.posX;
                    GameCanvas.actors[4].posY = this.posY;
                }
            }
        }
        return n;
    }
    
    /**
     * Opens behaviour 6. With retries at -1 it plays animId 42 in state 22, and endAction then
     * sets retries to 2. Each later call rolls state 24 (animId 48) or a timed state 23 and uses
     * one retry.
     */
    private boolean startJump() {
        final int n;
        if (this.retries >= 0) {
            if ((n = GameCanvas.randomRange(0, 4)) < 2) {
                this.animId = 48;
                this.animFrame = 54;
                this.actionState = 24;
                this.idle = false;
                this.facing = 0;
            }
            else {
                this.animId = 28;
                this.animFrame = 62;
                this.actionState = 23;
                this.duration = GameCanvas.randomRange(16, 24);
                this.idle = false;
            }
            --this.retries;
        }
        else {
            this.animId = 42;
            this.actionState = 22;
            this.idle = false;
        }
        return true;
    }
    
    /**
     * Ends one round of behaviour 6: returns n while retries is 0 or more, including right after
     * state 22 armed it, and -1 once it has run out. Trace from -1: state 22 returns n, then three
     * rounds take retries 2 to 1, 1 to 0 and 0 to -1, returning n, n and -1.
     */
    private int endAction(final int n) {
        int result = n;
        if (this.actionState == 22) {
            this.retries = 2;
            this.actionState = -1;
        }
        else if (this.retries >= 0) {
            this.actionState = -1;
        }
        else {
            this.actionState = -1;
            result = -1;
        }
        return result;
    }
    
    /**
     * Advances behaviour n by one step, using the same numbering as startBehavior; numbers outside
     * 0 to 8 return -1, meaning finished.
     */
    final int runBehavior(final int n) {
        switch (n) {
            case 0: {
                return EnemyAi.pickStep(this, n);
            }
            case 1: {
                return EnemyAi.pickAction(this, n);
            }
            case 2: {
                return this.advanceAction(n);
            }
            case 3: {
                return this.pickAction(n);
            }
            case 4:
            case 5: {
                return this.runPhase(n);
            }
            case 6: {
                return this.endAction(n);
            }
            case 7:
            case 8: {
                return this.runChase(n);
            }
            default: {
                return -1;
            }
        }
    }
    
    /**
     * Opens behaviour n and returns whether it started; numbers outside 0 to 8 return false.
     */
    final boolean startBehavior(final int n) {
        switch (n) {
            case 0: {
                return EnemyAi.resetState(this);
            }
            case 1: {
                return this.startWander();
            }
            case 2: {
                return EnemyAi.randomizeBehavior(this);
            }
            case 3: {
                return this.pickRandomAction();
            }
            case 4:
            case 5: {
                return this.startFeed(n);
            }
            case 6: {
                return this.startJump();
            }
            case 7:
            case 8: {
                return this.startRest();
            }
            default: {
                return false;
            }
        }
    }
    
    /**
     * Example: pendingTarget 101 reads gridOffsets[2] and [3], each shifted right 4 from pixels to
     * a tile. Returns false without change when the unit already stands in that tile; otherwise
     * records the point and enters actionState with animId 38.
     */
    final boolean tryStartMove(final int pendingTarget, final int actionState) {
        if (this.isAtCell(Unit.gridOffsets[(pendingTarget - 100 << 1) + 0] >> 4, Unit.gridOffsets[(pendingTarget - 100 << 1) + 1] >> 4)) {
            return false;
        }
        this.pendingTarget = pendingTarget;
        this.animId = 38;
        this.actionState = actionState;
        this.idle = false;
        return true;
    }
    
    /**
     * One tick: a pending turn from the route or the queued heading comes first, and if one was
     * produced the tick ends. Otherwise an active unit counts down cooldown, and a type 0 unit
     * asks EnemyAi.chooseMove once it is -1. Example: cooldown 2 delays the choice by three ticks,
     * since 2, 1 and 0 each decrement and return.
     */
    final void update() {
        if (this.needsRefresh && !GameCanvas.blockInput) {
            this.needsRefresh = false;
        }
        boolean handled;
        if (this.moved) {
            handled = this.advanceNextMove();
        }
        else {
            handled = this.stepAlongPath();
        }
        if (handled) {
            return;
        }
        if (!this.active) {
            return;
        }
        if (this.cooldown >= 0) {
            --this.cooldown;
            return;
        }
        if (this.unitType == 0) {
            EnemyAi.chooseMove(this);
        }
    }
    
    /**
     * Returns the heading whose DIRS step leads from tile (n, n2) to tile (n3, n4), or -1 when the
     * second is not one orthogonal step away, including when both are the same tile.
     */
    private static int findDirIndex(final int n, final int n2, final int n3, final int n4) {
        for (int n5 = 0; n5 < 4; ++n5) {
            if (n3 == n + Unit.DIRS[(n5 << 1) + 0] && n4 == n2 + Unit.DIRS[(n5 << 1) + 1]) {
                return n5;
            }
        }
        return -1;
    }
    
    /**
     * Targets the tile the other unit stands in; b acts as moveToCell's adjacent.
     */
    final boolean moveToward(final Unit unit, final boolean b) {
        return this.moveToCell(unit.posX >> 12, unit.posY >> 12, b);
    }
    
    /**
     * n selects box n - 200 of boxTable, four shorts each: base x, base y, x range, y range in
     * pixels. With 56 entries n covers 200 to 213.
     */
    final void pickRandomSpot(final int n, final int n2) {
        // Example: n 202 starts at boxTable[8].
        final int n3 = n - 200 << 2;
        final int n4 = this.posX >> 12;
        final int n5 = this.posY >> 12;
        // With n2 above 0 the pick is redrawn while it lies within n2 - 1 tiles of the unit on
        // both axes, so n2 1 rejects only the unit's own tile. The box must offer a tile outside
        // that range or the loop does not end.
        do {
            this.nextGridX = (Unit.boxTable[n3 + 0] + GameCanvas.randomRange(0, Unit.boxTable[n3 + 2])) >> 4;
            this.nextGridY = (Unit.boxTable[n3 + 1] + GameCanvas.randomRange(0, Unit.boxTable[n3 + 3])) >> 4;
        } while (n2 > 0 && Math.abs(this.nextGridX - n4) < n2 && Math.abs(this.nextGridY - n5) < n2);
    }
    
    /**
     * Walks to a random tile of box n other than the current one, then sets nextGridX and
     * nextGridY back to -1.
     */
    final void moveToSpot(final int n) {
        this.pickRandomSpot(n, 1);
        this.moveToCell(this.nextGridX, this.nextGridY, false);
        final int nextGridX = -1;
        this.nextGridX = nextGridX;
        this.nextGridY = nextGridX;
    }
    
    /**
     * Starts a walk to a tile. Returns false when input is blocked, mode is 21, or the clamped
     * target is 0 in collisionMap; true once a route is planned or the unit has been settled in
     * place. With adjacent true the walk stops one tile short of the goal.
     */
    final boolean moveToCell(int cellX, int cellY, final boolean adjacent) {
        this.moved = false;
        if (GameCanvas.blockInput) {
            return false;
        }
        if (this.mode == 21) {
            return false;
        }
        final int velY = 0;
        this.velX = 0;
        this.velY = velY;
        // Out-of-range targets are clamped to the map edge, so -3 becomes tile 0.
        if (cellX < 0) {
            cellX = 0;
        }
        else if (cellX >= GameCanvas.mapWidth) {
            cellX = GameCanvas.mapWidth - 1;
        }
        if (cellY < 0) {
            cellY = 0;
        }
        else if (cellY >= GameCanvas.mapHeight) {
            cellY = GameCanvas.mapHeight - 1;
        }
        // A zero tile at the target marks the move as finished without searching. With collisionMap
        // null the check is skipped.
        if (GameCanvas.collisionMap != null && GameCanvas.collisionMap[cellY * GameCanvas.mapWidth + cellX] == 0) {
            this.moved = true;
            return false;
        }
        final int n2 = this.posX >> 12;
        final int n3 = this.posY >> 12;
        final int findDirIndex = findDirIndex(n2, n3, cellX, cellY);
        this.gridTargetX = cellX;
        this.gridTargetY = cellY;
        // A route is searched unless the target is the current tile without adjacent, or a
        // neighbouring tile with adjacent; those cases settle below. Adjacent with the target
        // equal to the current tile still searches, since findDirIndex gives -1.
        if ((n2 != cellX || n3 != cellY || adjacent) && (findDirIndex == -1 || !adjacent)) {
            this.pathLength = -1;
            this.startPath(n2, n3);
            // The first heading is queued in nextFacing for applyFacingStep.
            this.nextFacing = this.pathDirection(n2, n3);
            if (adjacent) {
                this.pathStart = 1;
            }
            return true;
        }
        // 2048 is 8 << 8, pixel 8 of a 16-pixel tile in 8.8 fixed point. Example: tile 3 gives
        // (3 << 12) + 2048, which is pixel 56.
        this.posX = (n2 << 12) + 2048;
        this.posY = (n3 << 12) + 2048;
        this.velX = 0;
        this.velY = 0;
        // A neighbouring target turns the unit toward it without stepping.
        if (findDirIndex >= 0) {
            this.facing = findDirIndex;
        }
        this.moved = true;
        return true;
    }
    
    /**
     * findPath leaves the cursor on the start tile; one step down points it at the first tile to
     * enter. With no route it becomes -2, still negative, so pathDirection falls back to targetX
     * and targetY.
     */
    private void startPath(final int n, final int n2) {
        this.findPath(n, n2, this.gridTargetX, this.gridTargetY);
        --this.pathCursor;
        this.pathStart = 0;
    }
    
    /**
     * With no route, heads toward targetX and targetY, testing x before y, and keeps facing when
     * already there. Otherwise returns the heading from the given tile to the cursor's tile,
     * facing when both are the same, and -1 when it is not a direct neighbour.
     */
    private int pathDirection(final int cellX, final int cellY) {
        if (this.pathCursor < 0) {
            if (this.targetX > this.posX) {
                return 3;
            }
            if (this.targetX < this.posX) {
                return 2;
            }
            if (this.targetY > this.posY) {
                return 1;
            }
            if (this.targetY < this.posY) {
                return 0;
            }
            return this.facing;
        }
        final short node = this.pathNodes[this.pathCursor];
        // Tile indices are y * mapWidth + x; with mapWidth 20, index 45 is x 5, y 2.
        final int nodeX = node % GameCanvas.mapWidth;
        final int nodeY = node / GameCanvas.mapWidth;
        if (cellX == nodeX && cellY == nodeY) {
            return this.facing;
        }
        for (int k = 0; k < 8; k += 2) {
            if (cellX + Unit.DIRS[k + 0] == nodeX && cellY + Unit.DIRS[k + 1] == nodeY) {
                return k >> 1;
            }
        }
        return -1;
    }
    
    /**
     * Route step for update. It acts only once the unit is inside the cursor's tile and this
     * tick's position has reached that tile's centre; it then advances the cursor or, at
     * pathStart, settles the unit. Returns true when a turn was queued in nextFacing.
     */
    private boolean stepAlongPath() {
        if (!this.isMoving()) {
            return false;
        }
        if (this.pathCursor < 0) {
            this.moved = true;
            return false;
        }
        // Until the unit is inside the cursor tile, the current velocity carries it on.
        final int cellX = this.posX >> 12;
        final int cellY = this.posY >> 12;
        final short node = this.pathNodes[this.pathCursor];
        final int nodeX = node % GameCanvas.mapWidth;
        final int nodeY = node / GameCanvas.mapWidth;
        if (cellX != nodeX || cellY != nodeY) {
            return false;
        }
        // Position after this tick's velocity in whole pixels; >> 4 gives the tile and & 15 the
        // pixel within it, whose centre is 8.
        final int pixelX = this.posX + this.velX >> 8;
        final int pixelY = this.posY + this.velY >> 8;
        final int nextCellX = pixelX >> 4;
        final int nextCellY = pixelY >> 4;
        final int offsetX = pixelX & 15;
        final int offsetY = pixelY & 15;
        final int heading = this.facing;
        // wait until the cell centre is reached in the current heading
        if ((heading == 2 && offsetX > 8) || (heading == 3 && offsetX < 8) || (heading == 0 && offsetY > 8) || (heading == 1 && offsetY < 8)) {
            return false;
        }
        // Not at the stop point yet: aim at the next tile of the route.
        if (this.pathCursor > this.pathStart) {
            --this.pathCursor;
        }
        else {
            // Arrived: snap to the centre of the tile being entered and stop. For a full route
            // that ends the walk; with pathStart 1 the cursor also drops to the goal so the
            // heading toward it is worked out below.
            this.posX = (nextCellX << 12) + 2048;
            this.posY = (nextCellY << 12) + 2048;
            final int velY = 0;
            this.velX = 0;
            this.velY = velY;
            this.gridTargetX = cellX;
            this.gridTargetY = cellY;
            this.moved = true;
            if (this.pathStart == 0) {
                return false;
            }
            --this.pathCursor;
            if (this.pathCursor == -1) {
                return false;
            }
        }
        final int direction;
        // Same heading: keep going without a turn; a different one snaps to the centre and
        // redirects.
        if ((direction = this.pathDirection(cellX, cellY)) != heading) {
            this.nextFacing = direction;
            // The overshoot past the centre is carried into the new heading. Example: pixel 90 in
            // tile 5, centre 88, gives distance 2, so the velocity becomes 2 pixels per tick along
            // nextFacing.
            final int deltaX = pixelX - (nextCellX * 16 + 8);
            final int distance = Math.abs(deltaX != 0 ? deltaX : pixelY - (nextCellY * 16 + 8));
            this.posX = (nextCellX << 12) + 2048;
            this.posY = (nextCellY << 12) + 2048;
            this.velX = Unit.DIRS[(this.nextFacing << 1) + 0] * distance << 8;
            this.velY = Unit.DIRS[(this.nextFacing << 1) + 1] * distance << 8;
            return this.nextFacing >= 0;
        }
        return false;
    }
    
    /**
     * Queues pathLength as the next heading when it differs from facing; returns true only if that
     * heading is 0 or more.
     */
    private boolean advanceNextMove() {
        if (this.facing != this.pathLength) {
            this.nextFacing = this.pathLength;
            return this.nextFacing >= 0;
        }
        return false;
    }
    
    /**
     * Ignored while kind is 35 and actors[2].animId is 1; otherwise takes the new kind and lets
     * the next update act at once.
     */
    final void setKind(final int kind) {
        if (this.kind != 35 || GameCanvas.actors[2].animId != 1) {
            this.kind = kind;
            this.cooldown = -1;
        }
    }
    
    /**
     * From mode 0 a change needs missTimer other than 19, and leaving 0 for another mode resets
     * missTimer to -1. From any other mode the change needs missTimer -1 unless the new mode is 0.
     * Example: in mode 5 with missTimer 3, setMode(7) is ignored but setMode(0) is taken.
     */
    final void setMode(final int mode) {
        if ((this.mode != 0 || Unit.missTimer != 19) && (this.mode == 0 || Unit.missTimer == -1 || mode == 0)) {
            if (this.mode == 0 && mode != 0) {
                Unit.missTimer = -1;
            }
            this.mode = mode;
            this.cooldown = -1;
        }
    }
    
    private boolean isAtCell(final int cellX, final int cellY) {
        final int n = this.posX >> 12;
        final int n3 = this.posY >> 12;
        return n == cellX && n3 == cellY;
    }
    
    /**
     * Places each visible part at the unit position shifted by (n - n3, n2 - n4) pixels. Flag 0x1
     * skips all of this. Flag 0x10 on a part lifts it by heightOffset. Flag 0x8 units are not
     * painted here; setUp links their parts into the draw list instead.
     */
    final void updateParts(final int n, final int n2, final int n3, final int n4) {
        if ((this.behaviorFlags & 0x1) != 0x0) {
            return;
        }
        for (int i = 0; i < this.parts.length; ++i) {
            final Actor actor;
            if ((actor = this.parts[i]) != null) {
                if (actor.sequence != -1) {
                    // Example: a shift of n - n3 = 10 pixels adds 10 << 8 = 2560 to posX for the
                    // part's fixedX.
                    actor.fixedX = this.posX - (n3 << 8) + (n << 8);
                    actor.fixedY = this.posY - (n4 << 8) + (n2 << 8);
                    if ((actor.flags & 0x10) != 0x0) {
                        final Actor actor2 = actor;
                        actor2.fixedY -= this.heightOffset;
                    }
                    if ((this.behaviorFlags & 0x8) == 0x0) {
                        // Painting also advances the part's animation by one step on each call.
                        actor.paint(GameCanvas.screenGraphics);
                        actor.advance();
                    }
                }
            }
        }
    }
    
    /**
     * n is the number of parts; zero or less leaves parts null, and setUp writes into parts, so a
     * unit meant to be set up needs n above 0.
     */
    Unit(final int unitType, final int n) {
        this.nextAction = -1;
        // No path yet, as allocatePaths leaves it: units that never search one still move.
        this.pathCursor = -1;
        this.unitType = unitType;
        if (n > 0) {
            this.parts = new Actor[n];
        }
        else {
            this.parts = null;
        }
    }
    
    /**
     * Places the unit at pixel (n2, n3) with flags n and builds its parts by unitType; script,
     * when given, supplies part 0's animation for generic objects. Units with flag 0x8 then have
     * every part pushed into GameCanvas's draw list, which applyVelocity re-positions by posY.
     */
    final void setUp(final int n, final int n2, final int n3, final short[] script) {
        this.behaviorFlags = n;
        this.posX = n2 << 8;
        this.posY = n3 << 8;
        this.velX = 0;
        this.velY = 0;
        this.dragX = 0;
        this.dragY = 0;
        this.facing = 0;
        this.nextFacing = -1;
        switch (this.unitType) {
            case 0:
            case 1: {
                // The pet (type 1 is the second one): its sheet is 2 + its choice in frameTable.
                this.createPart(0, 2 + GameCanvas.frameTable[this.unitType][0]);
                this.createPart(1, 11);
                this.createPart(2, 11);
                this.createPart(6, 11);
                this.createPart(7, 2 + GameCanvas.frameTable[this.unitType][0]);
                this.parts[0].paletteIndex = GameCanvas.frameTable[this.unitType][1];
                this.parts[7].paletteIndex = GameCanvas.frameTable[this.unitType][1];
                // Parts 3 to 5 share sheet 4 at frame 13 and start hidden.
                for (int i = 3; i <= 5; ++i) {
                    this.createPart(i, 4);
                    this.setPartFrame(i, 13);
                    this.setPartAnim(i, -1);
                }
                this.setPartFrame(0, 6);
                this.setPartFrame(1, 10);
                this.setPartFrame(2, 13);
                this.setPartFrame(6, 13);
                this.setPartFrame(7, 11);
                this.setPartAnim(1, -1);
                this.setPartAnim(2, -1);
                this.setPartAnim(6, -1);
                this.setPartAnim(7, -1);
                (this.targetPos = new int[3])[1] = -1;
                // A weight for each behaviour that the story queues (savedIndex up to 14).
                this.partValues = new byte[15];
                this.stats = new int[10];
                this.waitTimer = 0;
                GameCanvas.flags[this.unitType] |= 0x3;
                this.initStats();
                // Starts facing right.
                this.facing = 3;
                this.behaviorFlags |= 0x8;
                this.animId = 0;
                break;
            }
            case 2: {
                this.createPart(0, 0 + GameCanvas.frameTable[0][0]);
                this.createPart(1, 0 + GameCanvas.frameTable[0][0]);
                this.parts[0].paletteIndex = GameCanvas.frameTable[0][1];
                this.parts[1].paletteIndex = GameCanvas.frameTable[0][1];
                // Part 2 stays empty here and gets part 0's sheet in the shared loop below.
                for (int i = 3; i < 6; ++i) {
                    this.createPart(i, 4);
                    this.setPartAnim(i, -1);
                }
                (this.targetPos = new int[1])[0] = -1;
                this.animId = 0;
                break;
            }
            case 4: {
                this.targetPos = new int[3];
                this.targetPos[0] = -1;
                this.targetPos[1] = -1;
                this.createPart(0, 6);
                // Part 0 starts with scratchY 14; flag 0x10 makes tryMoveDir's steps end at
                // targetPos in applyVelocity.
                this.parts[0].scratchY = 14;
                this.behaviorFlags |= 0x10;
                this.setPartAnim(0, -1);
                this.animId = 2;
                this.behaviorFlags |= 0x8;
                this.extraB = 0;
                break;
            }
            case 6: {
                (this.targetPos = new int[1])[0] = ((GameCanvas.extraFlags[3] != -1) ? GameCanvas.extraFlags[3] : -1);
                this.createPart(0, 8);
                this.createPart(1, 8);
                this.createPart(2, 8);
                this.setPartFrame(0, 3);
                this.setPartFrame(1, 0);
                this.setPartFrame(2, 5);
                if (GameCanvas.extraFlags[3] != -1) {
                    this.setPartAnim(0, 1);
                }
                else {
                    this.setPartAnim(0, 0);
                }
                this.setPartAnim(1, -1);
                this.setPartAnim(2, -1);
                // A positive saved x restores the stored position over the one from the arguments.
                if (GameCanvas.restPositions[0][0] > 0) {
                    this.posX = GameCanvas.restPositions[0][0];
                    this.posY = GameCanvas.restPositions[0][1];
                }
                this.behaviorFlags |= 0x8;
                GameCanvas.flags[this.unitType] |= 0x1;
                break;
            }
            case 7: {
                (this.targetPos = new int[1])[0] = ((GameCanvas.extraFlags[4] != -1) ? GameCanvas.extraFlags[4] : -1);
                this.createPart(0, 9);
                this.createPart(1, 9);
                this.createPart(2, 9);
                this.setPartFrame(0, 3);
                this.setPartFrame(1, 0);
                this.setPartFrame(2, 5);
                if (GameCanvas.extraFlags[4] != -1) {
                    this.setPartAnim(0, 1);
                }
                else {
                    this.setPartAnim(0, 0);
                }
                this.setPartAnim(1, -1);
                this.setPartAnim(2, -1);
                if (GameCanvas.restPositions[1][0] > 0) {
                    this.posX = GameCanvas.restPositions[1][0];
                    this.posY = GameCanvas.restPositions[1][1];
                }
                this.behaviorFlags |= 0x8;
                break;
            }
            case 5: {
                this.createPart(0, 19);
                this.createPart(2, 19);
                this.setPartFrame(0, 13);
                this.setPartFrame(2, 5);
                // Part 0 animates only while extraFlags[2] is 0.
                if (GameCanvas.extraFlags[2] == 0) {
                    this.setPartAnim(0, 0);
                }
                else {
                    this.setPartAnim(0, -1);
                }
                this.setPartAnim(2, -1);
                this.behaviorFlags |= 0x8;
                break;
            }
            case 3: {
                this.createPart(0, 56);
                this.createPart(2, 56);
                this.setPartFrame(0, 3);
                this.setPartFrame(2, 5);
                this.setPartAnim(0, 0);
                this.setPartAnim(2, -1);
                // 0x9 starts the unit frozen and in the draw list.
                this.behaviorFlags |= 0x9;
                // With the unlock bit set, the first run records this position in cellGrid[0].
                // Later runs clear flag 0x1 and move back there. A 0,0 entry means nothing was
                // recorded.
                if ((GameCanvas.saveFlags[1] & 1 << GameCanvas.frameTable[0][0]) == 0) {
                    break;
                }
                final int n6 = 0;
                if (GameCanvas.cellGrid[n6][0] == 0 && GameCanvas.cellGrid[n6][1] == 0) {
                    GameCanvas.cellGrid[n6][0] = this.posX;
                    GameCanvas.cellGrid[n6][1] = this.posY;
                    break;
                }
                this.behaviorFlags &= 0xFFFFFFFE;
                this.posX = GameCanvas.cellGrid[n6][0];
                this.posY = GameCanvas.cellGrid[n6][1];
                break;
            }
            case 18: {
                // The visitor that warpHero moves: its flags are rebuilt each frame with the pets'
                // (updateFlags), from stats of its own.
                this.stats = new int[10];
                // Twelve weights, the entries updateFlags clears.
                this.partValues = new byte[12];
            }
            // falls through
            default: {
                // Every other object: each of its parts on the sheet that runScript loaded for its
                // command; the script record's fourth value is part 0's animation.
                for (int i = 0; i < this.parts.length; ++i) {
                    this.createPart(i, GameCanvas.loadedSlot);
                    this.setPartFrame(i, 9);
                    this.setPartAnim(i, -1);
                }
                if (script != null) {
                    this.setPartAnim(0, script[3]);
                }
                this.behaviorFlags |= 0x8;
                break;
            }
            // Java picks labels by value, so types 8, 9 and 10 reach their own cases below
            // default, and default's break keeps it from running into case 8.
            case 8: {
                // Sheet 20 plus counterBytes[1]; 0x9 starts it frozen and in the draw list.
                this.createPart(0, 20 + GameCanvas.counterBytes[1]);
                this.setPartFrame(0, 3);
                this.setPartAnim(0, -1);
                this.behaviorFlags |= 0x9;
                break;
            }
            case 9: {
                this.createPart(0, 24);
                this.setPartFrame(0, 9);
                this.setPartAnim(0, -1);
                this.behaviorFlags |= 0x8;
                break;
            }
            case 10: {
                this.createPart(0, 31);
                this.setPartFrame(0, 9);
                this.setPartAnim(0, 0);
                // Type 10's part 0 plays sequence 0 once without looping.
                this.parts[0].loops = false;
                this.behaviorFlags |= 0x8;
                break;
            }
        }
        // Objects and the stage object use each of their parts: one that the case above left empty
        // shares part 0's sheet.
        if (this.unitType == 2 || this.unitType == 3 || this.unitType >= 5) {
            for (int i = 1; i < this.parts.length; ++i) {
                if (this.parts[i] == null) {
                    // createPart needs a sheet index, so sheet 0 is used and then replaced by part
                    // 0's sprite; part 0 must exist for this.
                    this.createPart(i, 0);
                    this.parts[i].sprite = this.parts[0].sprite;
                }
            }
        }
        if ((this.behaviorFlags & 0x8) != 0x0) {
            for (int i = 0; i < this.parts.length; ++i) {
                if (this.parts[i] != null) {
                    GameCanvas.pushFront(this.parts[i]);
                }
            }
        }
    }
    
    /**
     * Builds part n from sprite sheet n2 at the unit's pixel position, hidden (sequence -1) with
     * scratchY 0; any earlier part in that slot is replaced.
     */
    final void createPart(final int n, final int n2) {
        final Actor actor = new Actor(GameCanvas.sprites[n2], this.posX >> 8, this.posY >> 8, null);
        this.parts[n] = actor;
        this.parts[n].sequence = -1;
        this.parts[n].scratchY = 0;
    }
    
    /**
     * Drops the parts and search arrays; afterwards allocatePaths must run again before any route
     * search, and with parts null the unit can no longer be painted or set up.
     */
    final void release() {
        if (this.parts != null) {
            for (int i = 0; i < this.parts.length; ++i) {
                this.parts[i] = null;
            }
            this.parts = null;
        }
        this.parentIndex = null;
        this.prevOpen = null;
        this.nextOpen = null;
        this.gCost = null;
        this.hCost = null;
        this.pathNodes = null;
        this.targetPos = null;
    }
    
    /**
     * Starting needs: stat 1 at 7000, 0 and 2 at 4000, 3 and 5 at 2000, 4 at 1000, 6 to 9 at 6000;
     * flags are then rebuilt and GameCanvas.fadeTarget set to 1000.
     */
    final void initStats() {
        final int[] stats = this.stats;
        final int n = 0;
        final int n2 = 4000;
        stats[n] = n2;
        this.stats[1] = n2 + 3000;
        this.stats[2] = n2;
        this.stats[3] = 2000;
        this.stats[4] = 1000;
        this.stats[5] = 2000;
        this.stats[6] = 6000;
        this.stats[7] = 6000;
        this.stats[8] = 6000;
        this.stats[9] = 6000;
        this.updateFlags();
        GameCanvas.fadeTarget = 1000;
    }
    
    /**
     * Adds n2 to stat n and clamps to 0..10000. Stats 5 to 7 also report crossings in
     * GameCanvas.dirtyFlags: crossing 9500 either way sets bits 0 to 3, a drop ending under 500
     * sets bit 7 + n - 5, and a rise past 500 clears it. A single drop from 9500 or more to under
     * 500 sets only bits 0 to 3. Example: stat 6 at 600 with n2 -200 ends at 400 and sets bit 8,
     * value 256.
     */
    final void adjustStat(final int n, final int n2) {
        final int n3 = this.stats[n];
        this.stats[n] += n2;
        if (this.stats[n] < 0) {
            this.stats[n] = 0;
        }
        else if (this.stats[n] > 10000) {
            this.stats[n] = 10000;
        }
        if (n >= 5 && n <= 7) {
            if (n2 < 0) {
                if (n3 >= 9500 && this.stats[n] < 9500) {
                    GameCanvas.dirtyFlags |= 15;
                }
                else if (n3 >= 0 && this.stats[n] < 500) {
                    GameCanvas.dirtyFlags |= 1 << 7 + n - 5;
                }
            }
            else if (n3 < 9500 && this.stats[n] >= 9500) {
                GameCanvas.dirtyFlags |= 15;
            }
            else if (n3 < 500 && this.stats[n] >= 500) {
                GameCanvas.dirtyFlags &= ~(1 << 7 + n - 5);
            }
        }
        // Stat 5 rising through 6000 while 6 and 7 are both at 6000 or more starts waitTimer at
        // 160; any change leaving 6 or 7 below 6000 zeroes it.
        if (n == 5 && n3 < 6000 && this.stats[n] >= 6000) {
            if (this.stats[6] >= 6000 && this.stats[7] >= 6000) {
                this.waitTimer = 160;
            }
        }
        else if (n == 6) {
            if (this.stats[6] < 6000) {
                this.waitTimer = 0;
            }
        }
        else if (n == 7 && this.stats[7] < 6000) {
            this.waitTimer = 0;
        }
    }
    
    /**
     * Drain step: the running action first adds its own gains or costs, then each tracked need
     * loses a fixed amount and the flags are rebuilt. Example: with stat 5 at 2000, stat 1 loses a
     * further 10 * 2000 / 4000 = 5; at 3700 the extra is -3000 / 4000, which Java truncates to 0.
     */
    final void decay() {
        switch (this.actionState) {
            case 2: {
                // State 2 has no break, so it also takes the -50 on stat 1 from the group below.
                this.adjustStat(3, 100);
            }
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
            case 14: {
                this.adjustStat(1, -50);
                break;
            }
            case 4: {
                this.adjustStat(0, 80);
                this.adjustStat(1, -30);
                this.adjustStat(2, -20);
                break;
            }
            case 6:
            case 7: {
                this.adjustStat(2, 200);
                break;
            }
            case 11: {
                this.adjustStat(1, 600);
                break;
            }
            default: {
                break;
            }
        }
        this.adjustStat(0, -10);
        this.adjustStat(2, -10);
        this.adjustStat(3, -10);
        this.adjustStat(7, -15);
        this.adjustStat(6, -15);
        this.adjustStat(5, -6);
        this.adjustStat(1, -10);
        if (this.stats[5] < 4000) {
            this.adjustStat(1, -10 * (4000 - this.stats[5]) / 4000);
        }
        this.updateFlags();
    }
    
    /**
     * Rebuilds partFlags from scratch: bits 1, 2, 4, 8, 16, 32, 128, 256 and 512 pair with
     * partValues entries 0, 1, 2, 3, 4, 5, 7, 8 and 9. Bits 16, 32, 128 and 256 appear only once
     * the story has passed the steps tested below.
     */
    final void updateFlags() {
        this.partFlags = 0;
        for (int i = 0; i < 12; ++i) {
            this.partValues[i] = 0;
        }
        if (this.stats[3] < 8000) {
            this.partFlags |= 1;
            this.partValues[0] = 60;
        }
        if (GameCanvas.frameLimit > 30000) {
            this.partFlags |= 2;
            this.partValues[1] = 14;
        }
        if (this.stats[2] < 5000) {
            this.partFlags |= 4;
            this.partValues[2] = 16;
        }
        if (this.stats[1] < 6000) {
            this.partFlags |= 8;
            this.partValues[3] = 24;
        }
        if (GameCanvas.storyProgress > 6 && this.stats[7] < 6000) {
            this.partFlags |= 16;
            this.partValues[4] = 100;
        }
        if (GameCanvas.storyProgress >= 9 && this.stats[6] < 6000) {
            this.partFlags |= 32;
            this.partValues[5] = 100;
        }
        if (GameCanvas.storyProgress > 16) {
            if (this.stats[8] < 6000) {
                this.partFlags |= 256;
                this.partValues[8] = 25;
            }
            if (this.stats[9] < 6000) {
                this.partFlags |= 128;
                this.partValues[7] = 25;
            }
        }
        // Stat 0's threshold rises from 6000 toward 10000 as stat 5 falls below 4000; example:
        // stat 5 at 1000 gives 6000 + 4000 * 3000 / 4000 = 9000. Bit 512 is set only in room 0.
        int n = 6000;
        if (this.stats[5] < 4000) {
            n = 6000 + 4000 * (4000 - this.stats[5]) / 4000;
        }
        if (GameCanvas.currentRoom == 0 && this.stats[0] < n) {
            this.partFlags |= 512;
            this.partValues[9] = 40;
        }
    }
    
    /**
     * Creates the 600-entry search arrays and marks the open list and route empty; findPath needs
     * these before its first call.
     */
    final void allocatePaths() {
        this.parentIndex = new short[600];
        this.prevOpen = new short[600];
        this.nextOpen = new short[600];
        this.gCost = new short[600];
        this.hCost = new short[600];
        this.openHead = -1;
        this.pathNodes = new short[600];
        this.pathCursor = -1;
    }
    
    // A* search over the tile grid; turning costs extra, result is stored backwards in pathNodes
    private void findPath(final int n, final int n2, final int n3, final int n4) {
        // n5 is the heading into the tile being expanded, starting with the unit's facing; a
        // neighbour in another direction costs 20 instead of 10.
        int n5 = this.facing;
        // Every run clears all 600 entries, so earlier searches leave nothing behind.
        for (int i = 0; i < 600; ++i) {
            this.parentIndex[i] = -1;
            this.prevOpen[i] = -1;
            this.nextOpen[i] = -1;
            this.gCost[i] = 0;
            this.hCost[i] = 0;
            this.pathNodes[i] = 0;
        }
        this.openHead = -1;
        int j = n2 * GameCanvas.mapWidth + n;
        while (j != -1) {
            // The expanded tile leaves the open list, a no-op for the start, which was never in
            // it, and is closed by setting its costs to -1 after its g cost is read.
            this.removeOpen(j);
            final int n9 = this.gCost[j];
            this.gCost[j] = -1;
            this.hCost[j] = -1;
            final int n10 = j % GameCanvas.mapWidth;
            final int n11 = j / GameCanvas.mapWidth;
            // The search ends when the goal is expanded, keeping j as its index for the walk back.
            if (n10 == n3 && n11 == n4) {
                break;
            }
            for (int k = 0; k < 4; ++k) {
                final int n12 = n10 + Unit.DIRS[(k << 1) + 0];
                final int n13 = n11 + Unit.DIRS[(k << 1) + 1];
                if (n12 >= 0 && n12 < GameCanvas.mapWidth && n13 >= 0 && n13 < GameCanvas.mapHeight) {
                    final int n14 = n13 * GameCanvas.mapWidth + n12;
                    // A neighbour is entered only if it is on the map, not closed, and collisionMap is
                    // non-zero there. When controlBits[14] (no map) is -1 the tile test is skipped and every
                    // cell counts as passable.
                    if ((GameCanvas.controlBits[14] == -1 || GameCanvas.collisionMap[n13 * GameCanvas.mapWidth + n12] != 0) && this.gCost[n14] != -1) {
                        // Example: from g 30 a straight step gives 40 and a turn 50.
                        final int n15 = n9 + 10 + ((n5 == k) ? 0 : 10);
                        final int abs = Math.abs(n12 - n3);
                        final int abs2 = Math.abs(n13 - n4);
                        int n16;
                        // Estimate: 14 per diagonal pair plus 10 per remaining straight tile; dx
                        // 3, dy 1 gives 14 + 20 = 34.
                        if (abs > abs2) {
                            n16 = abs2 * 14 + (abs - abs2) * 10;
                        }
                        else {
                            n16 = abs * 14 + (abs2 - abs) * 10;
                        }
                        // Not yet in the open list: record parent and costs and insert it. A tile
                        // already open is re-linked only when the new cost is lower, keeping its
                        // estimate.
                        if (this.prevOpen[n14] == -1 && this.nextOpen[n14] == -1 && this.openHead != n14) {
                            this.parentIndex[n14] = (short)j;
                            this.gCost[n14] = (short)n15;
                            this.hCost[n14] = (short)n16;
                            this.pushOpen(n14);
                        }
                        else if (this.gCost[n14] > n15) {
                            this.parentIndex[n14] = (short)j;
                            this.gCost[n14] = (short)n15;
                            this.removeOpen(n14);
                            this.pushOpen(n14);
                        }
                    }
                }
            }
            // The cheapest open tile is expanded next, and its heading is recomputed from its
            // parent: right 3, left 2, down 1, up 0.
            if ((j = this.openHead) != -1) {
                final short n17 = this.parentIndex[j];
                if (j % GameCanvas.mapWidth != n17 % GameCanvas.mapWidth) {
                    if (j % GameCanvas.mapWidth > n17 % GameCanvas.mapWidth) {
                        n5 = 3;
                    }
                    else {
                        n5 = 2;
                    }
                }
                else if (j / GameCanvas.mapWidth > n17 / GameCanvas.mapWidth) {
                    n5 = 1;
                }
                else {
                    n5 = 0;
                }
            }
        }
        // An emptied open list means the goal is unreachable: cursor -1, no route.
        if (j == -1) {
            this.pathCursor = -1;
            return;
        }
        this.pathCursor = 0;
        // Walks parents from goal to start, whose parent stays -1. Example: start S, then A, then
        // goal G give pathNodes G, A, S with the cursor on S at 2.
        while (j != -1) {
            this.pathNodes[this.pathCursor++] = (short)j;
            j = this.parentIndex[j];
        }
        --this.pathCursor;
    }
    
    // inserts a cell into the open list, kept sorted by total cost
    private void pushOpen(final int n) {
        // Walks from the head and inserts before the first tile with a higher total g + h, or
        // appends at the tail. Equal totals go after the existing ones, so the earlier entry is
        // expanded first.
        if (this.openHead == -1) {
            this.openHead = n;
        }
        else {
            final int n2 = this.gCost[n] + this.hCost[n];
            int n3 = this.openHead;
            while (true) {
                if (n2 < this.gCost[n3] + this.hCost[n3]) {
                    if (this.prevOpen[n3] == -1) {
                        this.openHead = n;
                    }
                    else {
                        this.nextOpen[this.prevOpen[n3]] = (short)n;
                    }
                    this.prevOpen[n] = this.prevOpen[n3];
                    this.nextOpen[n] = (short)n3;
                    this.prevOpen[n3] = (short)n;
                    break;
                }
                if (this.nextOpen[n3] == -1) {
                    this.nextOpen[n3] = (short)n;
                    this.prevOpen[n] = (short)n3;
                    return;
                }
                n3 = this.nextOpen[n3];
            }
        }
    }
    
    /**
     * Unlinks tile n, moving openHead on when n was the head; for a tile not in the list nothing
     * changes, since both its links are -1.
     */
    private void removeOpen(final int n) {
        if (this.nextOpen[n] != -1) {
            this.prevOpen[this.nextOpen[n]] = this.prevOpen[n];
        }
        if (this.openHead == n) {
            this.openHead = this.nextOpen[n];
        }
        else if (this.prevOpen[n] != -1) {
            this.nextOpen[this.prevOpen[n]] = this.nextOpen[n];
        }
        this.prevOpen[n] = -1;
        this.nextOpen[n] = -1;
    }
    
    /**
     * One movement tick: the type's EnemyAi routine runs first, then, unless flag 0x1 freezes the
     * unit, drag and velocity are applied, carried objects follow, and the parts are re-sorted by
     * posY.
     */
    final void applyVelocity() {
        switch (this.unitType) {
            case 4: {
                EnemyAi.updateFlee(this);
                break;
            }
            case 2: {
                EnemyAi.runStateMachine(this);
                break;
            }
            case 6:
            case 7: {
                EnemyAi.updateAnimation(this);
                break;
            }
            case 0: {
                EnemyAi.updateChaser(this);
                break;
            }
        }
        // A frozen unit still has its drawn parts re-sorted at its posY but does not move.
        if ((this.behaviorFlags & 0x1) != 0x0) {
            if ((this.behaviorFlags & 0x8) != 0x0) {
                for (int i = 0; i < this.parts.length; ++i) {
                    if (this.parts[i] != null) {
                        GameCanvas.resortNode(this.posY, this.parts[i]);
                    }
                }
            }
            return;
        }
        // Drag is added while the velocity keeps its sign; once it would reach or cross zero, both
        // are cleared. A zero velocity simply takes the drag. Example: velX 300 with dragX -128
        // gives 172, 44, then 0.
        if ((this.velX <= 0 || this.velX + this.dragX > 0) && (this.velX >= 0 || this.velX + this.dragX < 0)) {
            this.velX += this.dragX;
        }
        else {
            this.velX = 0;
            this.dragX = 0;
        }
        if ((this.velY <= 0 || this.velY + this.dragY > 0) && (this.velY >= 0 || this.velY + this.dragY < 0)) {
            this.velY += this.dragY;
        }
        else {
            this.velY = 0;
            this.dragY = 0;
        }
        this.posX += this.velX;
        this.posY += this.velY;
        // A type 4 unit carries actors[0] while its animId is 17, otherwise any held object.
        if (this.unitType == 4) {
            if (this.animId == 17) {
                GameCanvas.actors[0].posX = this.posX;
                GameCanvas.actors[0].posY = this.posY;
            }
            else if (GameCanvas.heldObject != null) {
                GameCanvas.heldObject.posX = this.posX;
                GameCanvas.heldObject.posY = this.posY;
            }
        }
        if ((this.behaviorFlags & 0x20) != 0x0) {
            // Added after the move, so it acts from the next tick; 384 is 1.5 pixels per tick more
            // each tick.
            this.velY += 384;
        }
        if ((this.behaviorFlags & 0x8) != 0x0) {
            for (int j = 0; j < this.parts.length; ++j) {
                if (this.parts[j] != null) {
                    GameCanvas.resortNode(this.posY, this.parts[j]);
                }
            }
        }
        if ((this.behaviorFlags & 0x10) != 0x0) {
            final int tx = this.targetPos[0];
            final int ty = this.targetPos[1];
            // While moving toward a set target, a unit that has not yet reached it along its
            // heading returns here; once it has, motion stops and both entries go back to -1. The
            // position is not snapped, so a step that passes the target ends where it landed.
            if (this.isMoving() && tx != -1 && ty != -1) {
                final int facing;
                if ((facing = this.facing) == 2 && this.posX > tx) {
                    return;
                }
                if (facing == 3 && this.posX < tx) {
                    return;
                }
                if (facing == 0 && this.posY > ty) {
                    return;
                }
                if (facing == 1 && this.posY < ty) {
                    return;
                }
                this.velX = 0;
                this.velY = 0;
                final int[] targetPos = this.targetPos;
                final int n3 = 0;
                targetPos[n3] = (targetPos[1] = -1);
            }
        }
    }
    
    /**
     * Starts a one-cell step: 16 pixels, so 4096 in fixed point. n picks the x step and n2 the y
     * step from DIRS. Returns true without change while already moving.
     */
    final boolean tryMoveDir(final int n, final int n2, final boolean b) {
        if (this.isMoving()) {
            return true;
        }
        // n3 and n4 are one tile in fixed point, signed by DIRS; heading 2 for both gives n3 -4096
        // and n4 0.
        final int n3 = Unit.DIRS[(n << 1) + 0] << 12;
        final int n4 = Unit.DIRS[(n2 << 1) + 1] << 12;
        final int tileAt = GameCanvas.getCellValue(this.posX + n3, this.posY + n4);
        // With b set, a tile value of 0 or below -1 is refused, and so is a step that would put
        // the held object's part 0 box on an occupied cell or on another unit; without b only
        // values below -1 are refused.
        if (b) {
            if (tileAt < -1 || tileAt == 0) {
                return false;
            }
            if (GameCanvas.heldObject != null) {
                final int[] partBounds = GameCanvas.heldObject.partBounds(0, n3, n4, true);
                if (partBounds != null) {
                    if (EnemyAi.findCell(partBounds, 1) >= 1) {
                        return false;
                    }
                    if (GameCanvas.heldObject.overlapsOther(partBounds)) {
                        return false;
                    }
                }
            }
        }
        else if (tileAt < -1) {
            return false;
        }
        // The end point goes into targetPos for the flag 0x10 stop in applyVelocity, so targetPos
        // needs at least two entries.
        this.targetPos[0] = this.posX + n3;
        this.targetPos[1] = this.posY + n4;
        this.facing = n;
        int n5;
        if (GameCanvas.actors[0] != null && GameCanvas.actors[0].animId == 71) {
            n5 = 1;
        }
        else {
            n5 = 0;
        }
        // Speed is a quarter cell per tick (1024, four ticks per cell) while actors[0] has animId
        // 71, otherwise half a cell (2048, two ticks).
        if (n5 != 0) {
            this.velX = n3 >> 2;
            this.velY = n4 >> 2;
        }
        else {
            this.velX = n3 >> 1;
            this.velY = n4 >> 1;
        }
        return true;
    }
    
    /**
     * Returns part n's box from fillBox with the unit position and the shift (n2, n3) added to
     * both corners, entries 0 and 2 on x and 1 and 3 on y; null when the part or its box is
     * absent.
     */
    private int[] partBounds(final int n, final int n2, final int n3, final boolean b) {
        Actor actor;
        if ((actor = this.parts[n]) == null) {
            return null;
        }
        final int[] fillBox;
        if ((fillBox = actor.fillBox(b)) != null) {
            fillBox[0] += this.posX + n2;
            fillBox[1] += this.posY + n3;
            fillBox[2] += this.posX + n2;
            fillBox[3] += this.posY + n3;
        }
        return fillBox;
    }
    
    /**
     * Tests the box against part 0 of each other unit in actors 0 to 49; edges that only touch
     * count as overlap, since the tests are inclusive.
     */
    private boolean overlapsOther(final int[] array) {
        for (int i = 0; i < 50; ++i) {
            Unit unit;
            if ((unit = GameCanvas.actors[i]) != null && unit != this) {
                final int[] partBounds;
                if ((partBounds = unit.partBounds(0, 0, 0, true)) != null && array[2] >= partBounds[0] && array[0] <= partBounds[2] && array[3] >= partBounds[1] && array[1] <= partBounds[3]) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Moves the unit by the pixel offsets part 0 reports, each shifted left 8 into fixed point.
     */
    final void alignToHead() {
        this.posX += this.parts[0].getBoundaryValue(false) << 8;
        this.posY += this.parts[0].getBoundaryValue(true) << 8;
    }
    
    /**
     * Takes the queued heading: part 0 switches to sequence n + heading and velocity n2 is set
     * along it. Example: n 10 with nextFacing 2 gives sequence 12 and velX -n2. Nothing happens
     * when no heading is queued.
     */
    final void applyFacingStep(final int n, final int n2) {
        if (this.nextFacing != -1) {
            this.setPartAnim(0, n + this.nextFacing);
            this.facing = this.nextFacing;
            this.nextFacing = -1;
            if (this.facing == 0) {
                this.velX = 0;
                this.velY = -n2;
            }
            else if (this.facing == 1) {
                this.velX = 0;
                this.velY = n2;
            }
            else if (this.facing == 2) {
                this.velX = -n2;
                this.velY = 0;
            }
            else if (this.facing == 3) {
                this.velX = n2;
                this.velY = 0;
            }
        }
    }
    
    /**
     * -1 hides the part: updateParts skips it and isPartDone reports it finished.
     */
    final void setPartAnim(final int n, final int n2) {
        if (n2 == -1) {
            this.parts[n].sequence = -1;
        }
        else {
            this.parts[n].setSequence(n2);
        }
    }
    
    /**
     * Like setPartAnim, but the new sequence continues from the same frame index and sub-frame as
     * the old one.
     */
    final void setPartAnimKeep(final int n, final int n2) {
        if (n2 == -1) {
            this.parts[n].sequence = -1;
        }
        else {
            final int frameIndex = this.parts[n].frameIndex;
            final int subFrame = this.parts[n].subFrame;
            this.parts[n].setSequence(n2);
            this.parts[n].frameIndex = frameIndex;
            this.parts[n].subFrame = subFrame;
        }
    }
    
    /**
     * Saves the old scratchY in lastFrame for restoreFrame; negative n applies to every part. Only
     * one level is kept, so a second call overwrites the saved value.
     */
    final void setPartFrame(final int n, final int n2) {
        if (n < 0) {
            for (int i = 0; i < this.parts.length; ++i) {
                if (this.parts[i] != null) {
                    this.parts[i].lastFrame = this.parts[i].scratchY;
                    this.parts[i].scratchY = n2;
                }
            }
        }
        else {
            this.parts[n].lastFrame = this.parts[n].scratchY;
            this.parts[n].scratchY = n2;
        }
    }
    
    /**
     * Undoes setPartFrame once and marks the slot empty with -1; negative n covers every part.
     */
    final void restoreFrame(final int n) {
        if (n < 0) {
            for (int i = 0; i < this.parts.length; ++i) {
                if (this.parts[i] != null && this.parts[i].lastFrame != -1) {
                    this.parts[i].scratchY = this.parts[i].lastFrame;
                    this.parts[i].lastFrame = -1;
                }
            }
        }
        else if (this.parts[n].lastFrame != -1) {
            this.parts[n].scratchY = this.parts[n].lastFrame;
            this.parts[n].lastFrame = -1;
        }
    }
    
    /**
     * A hidden part counts as done.
     */
    final boolean isPartDone(final int n) {
        Actor actor;
        if ((actor = this.parts[n]).sequence == -1) {
            return true;
        }
        return actor.isAtEnd();
    }
    
    final boolean isMoving() {
        return this.velX != 0 || this.velY != 0;
    }
    
    /**
     * Hides parts 1 to 6, so parts needs at least seven entries, and clears waitTimer.
     */
    final void resetParts() {
        for (int i = 1; i <= 6; ++i) {
            if (this.parts[i] != null) {
                this.setPartAnim(i, -1);
            }
        }
        this.waitTimer = 0;
    }
    
    static {
        Unit.tracing = false;
        // -1: no effect tracked yet.
        Unit.trackedIdSlot = -1;
        Unit.missTimer = -1;
        // Sized for the level script's commands 100 to 199 (pairs) and zones 200 to 213.
        Unit.gridOffsets = new short[200];
        Unit.boxTable = new short[56];
        Unit.DIRS = new short[] { 0, -1, 0, 1, -1, 0, 1, 0, 181, -181, 181, 181, -181, 181, -181, -181 };
        Unit.DIR_INDEX = new byte[] { 0, 1, 2, 3 };
    }
}
