/*
 * Runs the per-frame update and drawing for the game's screens. updateAndDraw switches on
 * GameCanvas.gameState and drives loading, intro text, menus, options, help and level play, plus a
 * timed direction-matching round (runGameStep) and a scrolling race against a rival (updateRace).
 * All state lives in static GameCanvas fields that GameScreen, GameFlow and ResourcePack also read
 * and write, and a screen moves on by calling GameCanvas.showScreen. Many setup states do their
 * one-time work and then fall through into the following case, which runs on each later frame.
 * Loading is spread over frames, one step per frame counted in hintTimer, behind a bar drawn by
 * drawLoadingProgress, which needs loadResources to have run first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameMain {

    /**
     * Unpacks level entry index from pack /13 into GameCanvas fields, reading the layout strictly
     * in order with one running cursor. The order is: a signed count and that many background tile
     * bytes, a signed count and that many sprite tile bytes, one byte for dragStartY, 17 mask
     * bytes, a colour count with three bytes per colour, a 16-bit palette size, a width flag byte
     * when that size is positive, and then the palette entries. A count of zero or a negative byte
     * skips its list and leaves the earlier array in place.
     */
    static final void loadLevel(int index)
    {
        int count;
        int k;
        ResourcePack.openPack("/13");
        byte[] data = ResourcePack.loadEntry(index);
        // The pack is closed as soon as the entry is read; everything below works only on the
        // returned byte array.
        ResourcePack.closePack();
        int pos = 0;
        // The cursor starts at 1 because byte 0, the background count, is read directly as data[0]
        // on the next line.
        pos++;
        if ((count = data[0]) > 0)
        {
            GameCanvas.bgTileBytes = new byte[count];
            for (k = 0; k < count; k++)
                GameCanvas.bgTileBytes[k] = data[pos++];
        }
        // From here on each field is taken at the cursor and the cursor is moved past it, so a
        // wrong count in the data shifts every later field.
        if ((count = data[pos++]) > 0)
        {
            GameCanvas.spriteTileBytes = new byte[count];
            for (k = 0; k < count; k++)
                GameCanvas.spriteTileBytes[k] = data[pos++];
        }
        // Kept as a signed byte. When the level starts (state 32), a clip is played with this
        // number only if it is zero or more, so a negative value means no clip.
        GameCanvas.dragStartY = data[pos++];
        // Exactly 17 bytes, indices 0 to 16. In the play states, actors[0].update() runs only
        // while maskBytes[1] is nonzero.
        GameCanvas.maskBytes = new byte[17];
        for (k = 0; k <= 16; k++)
            GameCanvas.maskBytes[k] = data[pos++];
        int colorCount = data[pos++];
        int red = 0;
        int green = 0;
        int blue = 0;
        // Only the first colour is kept. Later colours are skipped three bytes at a time so that
        // the cursor still lands on the palette size.
        for (int c = 0; c < colorCount; c++)
        {
            if (c == 0)
            {
                red = data[pos++] & 0xff;
                green = data[pos++] & 0xff;
                blue = data[pos++] & 0xff;
            }
            else
                pos += 3;
        }
        // Packs the first colour into one int as 0xRRGGBB; for example, bytes 0x12, 0x34 and 0x56
        // give 0x123456. With a colour count of zero, all three parts stay 0 and the result is 0.
        GameCanvas.cycleCount = red << 16 | green << 8 | blue & 0xff;
        // The 16-bit size is read with ResourcePack.getShort, and the cursor is moved past its two
        // bytes by hand.
        short paletteSize = ResourcePack.getShort(data, pos);
        pos += 2;
        byte wideEntries = 0;
        // The width flag byte exists in the data only when there is a palette. Zero means one
        // unsigned byte per entry (0 to 255); any other value means two bytes per entry, read by
        // getShort.
        if (paletteSize > 0) wideEntries = data[pos++];
        if (paletteSize > 0)
        {
            GameCanvas.paletteShort = new short[paletteSize];
            for (int p = 0; p < paletteSize; p++)
                if (wideEntries == 0)
                {
                    GameCanvas.paletteShort[p] = (short) (data[pos++] & 0xff);
                }
                else
                {
                    GameCanvas.paletteShort[p] = ResourcePack.getShort(data, pos);
                    pos += 2;
                }
        }
        // Zero lets states 29 and 30 start loading without the audio wait that a value of -1 would
        // trigger there.
        GameCanvas.actionDelay = 0;
    }

    /**
     * Runs player mode 5, a choice menu around focusedActor. enemyData holds four ints per choice,
     * of which this method reads the x offset, the y offset and the action code at offset 2; viewY
     * is the number of choices. Keys 4 and 3 move viewX with wrap-around. A confirm on key 5
     * carries out the chosen code and usually ends the mode. With no key pressed, the cursor actor
     * actors[2] is placed on the current choice and hoverSlot names its label.
     */
    private static void handleInput()
    {
        // Kept so that the label area is redrawn only when the hovered label actually changes,
        // which is checked at the end of the hover branch.
        int previousHover = GameCanvas.hoverSlot;
        // Cleared first because only the hover branch sets it again, so no label is shown on a
        // move or confirm frame.
        GameCanvas.hoverSlot = -1;
        if (GameCanvas.inputStates[4] == 1)
        {
            GameCanvas.viewX++;
            // Wraps so that viewX stays in 0..viewY-1; with viewY 3, stepping on from 2 gives 0.
            if (GameCanvas.viewX >= GameCanvas.viewY)
                GameCanvas.viewX = 0;
        }
        else if (GameCanvas.inputStates[3] == 1)
        {
            GameCanvas.viewX--;
            // Stepping back from 0 wraps to the last choice, viewY - 1.
            if (GameCanvas.viewX < 0)
                GameCanvas.viewX = GameCanvas.viewY - 1;
        }
        else if (GameCanvas.inputStates[5] < 0)
        {
            // The press is consumed by zeroing the key state, so the same confirm is not handled
            // again on the next frame.
            GameCanvas.inputStates[5] = 0;
            // Kept because most branches below clear focusedActor, while the cursor must still be
            // parked on this unit afterwards.
            Unit unit = GameCanvas.focusedActor;
            // Offset 2 inside the choice's four-int record is its action code.
            int entry = GameCanvas.viewX * 4 + 2;
            switch (GameCanvas.enemyData[entry])
            {
                // Code 3 clears selectedSlot when it was 0, starts stage 7 and resets actor 0's
                // parts. The player mode is not changed and focusedActor stays set.
                case 3:
                    if (GameCanvas.selectedSlot == 0) GameCanvas.selectedSlot = -1;
                    GameFlow.setupStage(7);
                    (GameCanvas.actors[0]).resetParts();
                    break;
                case 4:
                    // Code 4 is refused while actor 0 is in action state 16. The early return
                    // keeps the mode, the focus and the cursor as they are.
                    if (GameCanvas.actors[0].actionState == 16) return;
                    if (GameCanvas.selectedSlot == 1) GameCanvas.selectedSlot = -1;
                    GameFlow.setupStage(8);
                    (GameCanvas.actors[0]).resetParts();
                    break;
                case 5:
                case 6:
                case 7:
                {
                    // On level 44, only code 7 runs script 27; on other levels, all three codes
                    // run it.
                    if (GameCanvas.level != 44 || GameCanvas.enemyData[entry] == 7) GameScreen.runScript(27, 0);
                    // Codes 5, 6 and 7 map to choices 0, 1 and 2.
                    int choice = GameCanvas.enemyData[entry] - 5;
                    // Only a new choice is applied: it calls adjustStat(5, 1000) on actor 0,
                    // stores the choice in actor 3 and starts part animation 0 on the focus. On
                    // level 44, only choice 2 can be applied.
                    if (choice != GameCanvas.actors[3].targetPos[0] && (GameCanvas.level != 44 || choice == 2))
                    {
                        (GameCanvas.actors[0]).adjustStat(5, 1000);
                        (GameCanvas.actors[3]).targetPos[0] = choice;
                        GameCanvas.focusedActor.setPartAnim(0, 1);
                    }
                    (GameCanvas.actors[0]).updateFlags();
                    // After updateFlags, bit 0x10 in actor 0's part flags sets savedIndex 4 and
                    // starts part animation 2 with -1.
                    if ((GameCanvas.actors[0].partFlags & 0x10) != 0)
                    {
                        (GameCanvas.actors[0]).savedIndex = 4;
                        (GameCanvas.actors[0]).setPartAnim(2, -1);
                    }
                    // Actor 3's current choice, changed or not, is mirrored into buttonStates[3]
                    // as a byte.
                    GameCanvas.buttonStates[3] = (byte) (GameCanvas.actors[3]).targetPos[0];
                    if (GameCanvas.enemyData[entry] == 6)
                    {
                        // Codes 6 and 7 each run down their own counter. When the counter reaches
                        // zero or below, one bit of slotStates[3] is cleared: 0x2 for code 6 and
                        // 0x4 for code 7. For example, a bronzeThreshold of 1 becomes 0 on this
                        // confirm and bit 0x2 is cleared.
                        GameCanvas.bronzeThreshold--;
                        if (GameCanvas.bronzeThreshold <= 0)
                            GameCanvas.slotStates[3] &= ~0x2;
                    }
                    else if (GameCanvas.enemyData[entry] == 7)
                    {
                        GameCanvas.silverThreshold--;
                        if (GameCanvas.silverThreshold <= 0)
                            GameCanvas.slotStates[3] &= ~0x4;
                    }
                    // Ends the mode and drops the focus. The null focus makes the block after the
                    // switch move the cursor onto the unit.
                    setPlayerMode(0);
                    GameCanvas.focusedActor = null;
                    break;
                }
                case 11:
                    // Code 11 is refused for units of type 3 or 4 while actor 0 is in action state
                    // 16. Otherwise the unit's slot is removed by type. focusedActor is left set,
                    // so the cursor is not moved onto the unit afterwards.
                    if (GameCanvas.focusedActor.unitType == 3 && (GameCanvas.actors[0]).actionState == 16) return;
                    if (GameCanvas.focusedActor.unitType == 4 && (GameCanvas.actors[0]).actionState == 16) return;
                    GameFlow.removeSlot(GameCanvas.focusedActor.unitType);
                    break;
                case 13:
                case 14:
                case 15:
                {
                    // Script 27 runs for code 14 on every level, and for codes 13 and 15 only on
                    // level 44.
                    if (GameCanvas.level == 44 && GameCanvas.enemyData[entry] != 14)
                        GameScreen.runScript(27, 0);
                    if (GameCanvas.enemyData[entry] == 14)
                        GameScreen.runScript(27, 0);
                    int choice = GameCanvas.enemyData[entry] - 13;
                    // As in the branch for codes 5 to 7, only a changed choice calls adjustStat(5,
                    // 1000) and is stored, here in actor 4.
                    if (choice != GameCanvas.actors[4].targetPos[0])
                    {
                        (GameCanvas.actors[0]).adjustStat(5, 1000);
                        (GameCanvas.actors[4]).targetPos[0] = choice;
                    }
                    GameCanvas.actors[0].updateFlags();
                    if ((GameCanvas.actors[0].partFlags & 0x20) != 0)
                        (GameCanvas.actors[0]).savedIndex = 5;
                    // Unlike the branch for codes 5 to 7, this part animation starts on every
                    // confirm, whether the choice changed or not.
                    GameCanvas.focusedActor.setPartAnim(0, 1);
                    GameCanvas.buttonStates[4] = (byte) (GameCanvas.actors[4]).targetPos[0];
                    // Codes 14 and 15 run down goldThreshold and platinumThreshold, and clear bit
                    // 0x2 or 0x4 of slotStates[4] when the counter reaches zero. Both paths, and
                    // code 13, end the mode and drop the focus.
                    if (GameCanvas.enemyData[entry] == 14)
                    {
                        GameCanvas.goldThreshold--;
                        if (GameCanvas.goldThreshold <= 0)
                            GameCanvas.slotStates[4] &= ~0x2;
                        setPlayerMode(0);
                        GameCanvas.focusedActor = null;
                        break;
                    }
                    else if (GameCanvas.enemyData[entry] == 15)
                    {
                        GameCanvas.platinumThreshold--;
                        if (GameCanvas.platinumThreshold <= 0)
                            GameCanvas.slotStates[4] &= ~0x4;
                    }
                    setPlayerMode(0);
                    GameCanvas.focusedActor = null;
                    break;
                }
                default:
                    // Any code without its own case, such as 12, just ends the mode.
                    setPlayerMode(0);
                    GameCanvas.focusedActor = null;
                    break;
            }
            // Only when the mode has ended is the cursor actor put onto the unit that was focused.
            if (GameCanvas.focusedActor == null)
            {
                (GameCanvas.actors[2]).posX = unit.posX;
                (GameCanvas.actors[2]).posY = unit.posY;
            }
            // Runs for every confirm that gets this far. setFocusPoint gets the cursor actor with
            // zero offsets, camera following is turned off, and bit 0x8 of redrawFlags requests a
            // redraw.
            GameCanvas.setFocusPoint(GameCanvas.actors[2], 0, 0);
            GameCanvas.cameraActive = false;
            GameCanvas.redrawFlags |= 0x8;
        }
        else
        {
            // Hover: the cursor goes to the unit's position plus the choice's x and y offsets
            // (ints 0 and 1 of its record) plus the current scroll.
            int entry = GameCanvas.viewX * 4;
            int baseX = GameCanvas.focusedActor.posX;
            int baseY = GameCanvas.focusedActor.posY;
            (GameCanvas.actors[2]).posX = baseX + GameCanvas.enemyData[entry + 0] + GameCanvas.scrollX;
            (GameCanvas.actors[2]).posY = baseY + GameCanvas.enemyData[entry + 1] + GameCanvas.scrollY;
            // Maps the action code to the label id stored in hoverSlot. A code with no case here
            // leaves hoverSlot at -1.
            switch (GameCanvas.enemyData[entry + 2])
            {
                case 3:
                    GameCanvas.hoverSlot = 43;
                    break;
                case 4:
                    GameCanvas.hoverSlot = 42;
                    break;
                case 5:
                    GameCanvas.hoverSlot = 34;
                    break;
                case 6:
                    GameCanvas.hoverSlot = 35;
                    break;
                case 7:
                    GameCanvas.hoverSlot = 33;
                    break;
                case 11:
                    GameCanvas.hoverSlot = 39;
                    break;
                case 12:
                    GameCanvas.hoverSlot = 44;
                    break;
                case 13:
                    GameCanvas.hoverSlot = 31;
                    break;
                case 14:
                    GameCanvas.hoverSlot = 32;
                    break;
                case 15:
                    GameCanvas.hoverSlot = 36;
                    break;
            }
            // Redraw bit 0x8 is set only when the label differs from the previous frame's.
            if (GameCanvas.hoverSlot != previousHover)
                GameCanvas.redrawFlags |= 0x8;
        }
    }

    /**
     * Fills spawnTable with the 10-step pattern for the direction-matching round. Each entry is 1
     * shifted left by randomRange(0, 4), and handleStageInput and drawStatus recognise the values
     * 1, 2, 4 and 8. spawnTimer, the number of steps played in a round, starts at 1 and grows by
     * one after each cleared round.
     */
    private static void initPattern()
    {
        GameCanvas.spawnTable = new int[10];
        GameCanvas.spawnTimer = 1;
        for (int n = 0; n < 10; n++)
        {
            // When an entry repeats the one before it, n steps back so that the slot is drawn
            // again. The loop can therefore run more than 10 times, but it never leaves two equal
            // neighbours.
            GameCanvas.spawnTable[n] = 1 << ResourcePack.randomRange(0, 4);
            // reroll when the same direction would repeat
            if (n != 0 && GameCanvas.spawnTable[n] == GameCanvas.spawnTable[n - 1]) n--;
        }
    }

    /**
     * Draws the round's top bar: a 16-pixel strip with text 98 and the score comboTimer on the
     * left, and text 144 with the whole seconds of sessionStart on the right (2750 ms shows as 2).
     * While the player is answering (bossTimer 4), it also draws a 40-pixel time bar that shrinks
     * over 3000 ms.
     */
    private static void drawHud()
    {
        GameCanvas.screenGraphics.setColor(4162011);
        // Covers the full 176-pixel width and the top 16 rows, above where stage layer 27's frame
        // 0 is drawn at y 16.
        GameCanvas.screenGraphics.fillRect(0, 0, 176, 16);
        (GameCanvas.menuFont).currentPalette = 4;
        (GameCanvas.menuFont).drawText(GameCanvas.screenGraphics, ResourcePack.getString(98) + " " + GameCanvas.comboTimer + "", 3, 3, 20);
        (GameCanvas.menuFont).drawText(GameCanvas.screenGraphics, ResourcePack.getString(144) + " " + (int) (GameCanvas.sessionStart / 1000L) + "", 150, 3, 20);
        GameCanvas.screenGraphics.setColor(16777215);
        GameCanvas.drawLineFan(2, 215, 8, 215, 5, 218);
        if (GameCanvas.bossTimer == 4)
        {
            // A black frame, 42 by 5 pixels, is drawn behind the time bar.
            GameCanvas.screenGraphics.setColor(0);
            GameCanvas.screenGraphics.fillRect(81, 5, 42, 5);
            if (GameCanvas.sessionStart < 3000L)
            {
                GameCanvas.screenGraphics.setColor(65280);
                // The width is 40 * (3000 - sessionStart) / 3000: 40 pixels at 0 ms, 20 at 1500
                // ms, and none from 3000 ms on, when runGameStep ends the turn.
                GameCanvas.screenGraphics.fillRect(82, 6, (int) (40L * (3000L - GameCanvas.sessionStart) / 3000L), 3);
            }
        }
    }

    /**
     * Draws the four-way pad of the direction round: a highlight frame of stage layer 27 at the
     * position given by spawnLimit (1, 2, 4 or 8), then frame 0 at (0, 16). The highlight frame
     * depends on bossTimer: 1 while the pattern is shown, 2 after a failure, and 3 after a success
     * or after a press in the answer turn.
     */
    private static void drawStatus()
    {
        int frame;
        switch (GameCanvas.bossTimer)
        {
            case 3:
                frame = 1;
                break;
            case 5:
                frame = 3;
                break;
            case 6:
                frame = 2;
                break;
            case 4:
                // In the answer turn, lastAccess is 1001 from entering the turn until a key press
                // sets it to 0, and runGameStep's answer state does not add to it. The highlight
                // therefore stays hidden until the first press and then shows for the rest of the
                // turn.
                if (GameCanvas.lastAccess > 1000L)
                {
                    GameCanvas.stageLayers[27].drawFrame(GameCanvas.screenGraphics, 0, 0, 16, 0, 0, 0);
                    return;
                }
                frame = 3;
                break;
            // Any other state draws only frame 0, with no highlight.
            default:
                GameCanvas.stageLayers[27].drawFrame(GameCanvas.screenGraphics, 0, 0, 16, 0, 0, 0);
                return;
        }
        int x;
        int y;
        // Each direction has its own sequence on bossSprite and its own highlight position: 1 at
        // (48, 90), 2 at (108, 90), 4 at (48, 130) and 8 at (108, 130). Any other value returns
        // without drawing anything, not even frame 0.
        switch (GameCanvas.spawnLimit)
        {
            case 1:
                GameCanvas.bossSprite.setSequence(25);
                x = 48;
                y = 90;
                break;
            case 2:
                GameCanvas.bossSprite.setSequence(26);
                x = 108;
                y = 90;
                break;
            case 4:
                GameCanvas.bossSprite.setSequence(83);
                x = 48;
                y = 130;
                break;
            case 8:
                GameCanvas.bossSprite.setSequence(84);
                x = 108;
                y = 130;
                break;
            default:
                return;
        }
        // After a success, the highlight blinks between frames 3 and 1, following bit 0x2 of
        // flashMask.
        if (GameCanvas.bossTimer == 5 && (GameCanvas.flashMask & 0x2) == 0)
            frame = 1;
        // The highlight is drawn first, so frame 0 is painted over it.
        GameCanvas.stageLayers[27].drawFrame(GameCanvas.screenGraphics, frame, x, y, 0, 0, 0);
        GameCanvas.stageLayers[27].drawFrame(GameCanvas.screenGraphics, 0, 0, 16, 0, 0, 0);
    }

    /**
     * Reads the answer keys of the direction round. Keys 7, 8, 9 and 10 stand for directions 1, 2,
     * 4 and 8, checked in that order so that only one key counts per frame. A press restarts both
     * timers and shows its direction. If it matches spawnTable[spawnCount], the position moves on
     * and the score gains 10 times the new count; otherwise bossTimer 6 ends the round as failed.
     */
    private static void handleStageInput()
    {
        // Zeroing sessionStart gives the player a fresh 3000 ms for the next key; zeroing
        // lastAccess makes drawStatus show the highlight.
        if (GameCanvas.inputStates[7] == 1)
        {
            GameCanvas.sessionStart = 0L;
            GameCanvas.lastAccess = 0L;
            GameCanvas.spawnLimit = 1;
            if (GameCanvas.spawnTable[GameCanvas.spawnCount] == 1)
            {
                GameCanvas.spawnCount++;
                // The score grows with the position: in a 3-step round the presses add 10, 20 and
                // 30. spawnCount is not checked against spawnTimer here; runGameStep ends the turn
                // on the same frame the count reaches it.
                GameCanvas.comboTimer += 10 * GameCanvas.spawnCount;
            }
            else GameCanvas.bossTimer = 6;
        }
        else if (GameCanvas.inputStates[8] == 1)
        {
            GameCanvas.sessionStart = 0L;
            GameCanvas.lastAccess = 0L;
            GameCanvas.spawnLimit = 2;
            if (GameCanvas.spawnTable[GameCanvas.spawnCount] == 2)
            {
                GameCanvas.spawnCount++;
                GameCanvas.comboTimer += 10 * GameCanvas.spawnCount;
            }
            else GameCanvas.bossTimer = 6;
        }
        else if (GameCanvas.inputStates[9] == 1)
        {
            GameCanvas.sessionStart = 0L;
            GameCanvas.lastAccess = 0L;
            GameCanvas.spawnLimit = 4;
            if (GameCanvas.spawnTable[GameCanvas.spawnCount] == 4)
            {
                GameCanvas.spawnCount++;
                GameCanvas.comboTimer += 10 * GameCanvas.spawnCount;
            }
            else GameCanvas.bossTimer = 6;
        }
        else if (GameCanvas.inputStates[10] == 1)
        {
            GameCanvas.sessionStart = 0L;
            GameCanvas.lastAccess = 0L;
            GameCanvas.spawnLimit = 8;
            if (GameCanvas.spawnTable[GameCanvas.spawnCount] == 8)
            {
                GameCanvas.spawnCount++;
                GameCanvas.comboTimer += 10 * GameCanvas.spawnCount;
            }
            else GameCanvas.bossTimer = 6;
        }
    }

    /**
     * Runs one frame of the direction-matching round as a state machine on bossTimer. State 0
     * builds a new pattern, 1 shows the intro dialog, 2 counts down, 3 plays the pattern, 4 takes
     * the answer, 5 and 6 show success or failure popups, 8 scores the result, 9 and 10 show the
     * lose or win dialog, and 11 shows the total with the race score and stores a rating. While
     * showHud is set, the switch is skipped and only the drawing at the end runs. States that show
     * a dialog return before that drawing.
     */
    private static void runGameStep()
    {
        if (!GameCanvas.showHud)
            switch (GameCanvas.bossTimer)
            {
                // State 0 does its setup and falls through into state 1, so the intro dialog shows
                // on the same frame.
                case 0:
                    GameCanvas.bossSprite.setSequence(9);
                    GameCanvas.sessionStart = 0L;
                    initPattern();
                    GameCanvas.spawnCount = 0;
                    // spawnLimit is the direction that drawStatus highlights; it starts as the
                    // pattern's first entry.
                    GameCanvas.spawnLimit = GameCanvas.spawnTable[GameCanvas.spawnCount];
                    GameCanvas.comboBonus = 0;
                    GameCanvas.lastAccess = 3000L;
                    GameCanvas.comboTimer = 0;
                    GameCanvas.bossTimer = 1;
                case 1:
                    GameCanvas.exitTimer = -1;
                    // Outside levels 38 and 53, and while coinCount / 3 is below 2, the dialog
                    // gets 3 - coinCount % 3 (for example 2 when coinCount is 4); otherwise it
                    // gets -1. comboBonus is passed and then incremented, counting the calls since
                    // it was last zeroed.
                    if (GameCanvas.level != 38 && GameCanvas.level != 53 && GameCanvas.coinCount / 3 < 2)
                        GameCanvas.showInfoDialog(1, 3 - GameCanvas.coinCount % 3, 50, -1, 6467839, GameCanvas.comboBonus++);
                    else
                        GameCanvas.showInfoDialog(1, -1, 50, -1, 6467839, GameCanvas.comboBonus++);
                    // A negative state of key 5 or key 13 starts the countdown. From then on,
                    // comboBonus tracks which countdown popup is next, and lastAccess is reloaded
                    // to 3000.
                    if (GameCanvas.inputStates[5] < 0 || GameCanvas.inputStates[13] < 0)
                    {
                        GameCanvas.comboBonus = 0;
                        GameCanvas.lastAccess = 3000L;
                        GameCanvas.bossTimer = 2;
                        ResourcePack.stopPlayback();
                        ResourcePack.playClip(2, 1);
                        GameCanvas.setSoftKeys(ResourcePack.getString(145), " ");
                    }
                    return;
                case 2:
                    // lastAccess drops by 200 on each frame rather than by elapsed time, so the
                    // countdown is frame-based. Starting from 3000, popup 86 shows on the first
                    // frame, popup 87 when lastAccess reads 1800, popup 88 at 800, and at 0 the
                    // pattern starts.
                    switch (GameCanvas.comboBonus)
                    {
                        case 0:
                            if (GameCanvas.lastAccess > 2000L)
                            {
                                GameScreen.clearPopup();
                                GameCanvas.showPopup(86, 88, 130, 1000);
                                GameCanvas.comboBonus++;
                            }
                            break;
                        case 1:
                            if (GameCanvas.lastAccess < 2000L && GameCanvas.lastAccess > 1000L)
                            {
                                GameScreen.clearPopup();
                                GameCanvas.showPopup(87, 88, 130, 1000);
                                GameCanvas.comboBonus++;
                            }
                            break;
                        case 2:
                            if (GameCanvas.lastAccess < 1000L && GameCanvas.lastAccess > 0L)
                            {
                                GameScreen.clearPopup();
                                GameCanvas.showPopup(88, 88, 130, 1000);
                                GameCanvas.comboBonus++;
                            }
                            break;
                        case 3:
                            if (GameCanvas.lastAccess <= 0L)
                            {
                                GameScreen.clearPopup();
                                // Leaving the countdown resets the position and the score, and
                                // starts clip 6 for the pattern.
                                GameCanvas.bossTimer = 3;
                                GameCanvas.lastAccess = 0L;
                                GameCanvas.spawnCount = 0;
                                GameCanvas.comboTimer = 0;
                                ResourcePack.stopPlayback();
                                ResourcePack.playClip(6, 0);
                            }
                            break;
                    }
                    GameCanvas.lastAccess -= 200L;
                    break;
                case 3:
                    // Pattern playback runs on real time. lastAccess adds the frame's
                    // milliseconds, and spawnCount follows the whole seconds elapsed, rising by at
                    // most one per frame. For example, at 1500 ms spawnCount moves from 0 to 1, so
                    // each step shows for about a second.
                    GameCanvas.lastAccess += GameCanvas.accumulatedTime;
                    // Read before the count is raised on this frame. The previous frame's check
                    // below would already have left this state, so the index used is always below
                    // spawnTimer.
                    GameCanvas.spawnLimit = GameCanvas.spawnTable[GameCanvas.spawnCount];
                    if (GameCanvas.lastAccess / 1000L > GameCanvas.spawnCount)
                        GameCanvas.spawnCount++;
                    // Once spawnTimer steps have been shown, the answer turn starts. lastAccess
                    // 1001 hides the highlight until the first press, and sessionStart restarts
                    // the 3000 ms key timer.
                    if (GameCanvas.spawnCount >= GameCanvas.spawnTimer)
                    {
                        GameCanvas.lastAccess = 1001L;
                        GameCanvas.spawnCount = 0;
                        GameCanvas.bossTimer = 4;
                        GameCanvas.bossSprite.setSequence(9);
                        GameCanvas.sessionStart = 0L;
                    }
                    break;
                case 4:
                    // sessionStart counts the time since the last key press, because
                    // handleStageInput zeroes it on each press.
                    GameCanvas.sessionStart += GameCanvas.accumulatedTime;
                    handleStageInput();
                    // When all steps are answered, the turn ends as a success; 3000 ms with no
                    // press ends it as a failure. A wrong key has already set state 6 inside
                    // handleStageInput.
                    if (GameCanvas.spawnCount >= GameCanvas.spawnTimer)
                    {
                        GameCanvas.bossTimer = 5;
                        break;
                    }
                    if (GameCanvas.sessionStart >= 3000L)
                        GameCanvas.bossTimer = 6;
                    break;
                case 5:
                    GameCanvas.lastAccess += GameCanvas.accumulatedTime;
                    // The success popup is shown for 2000 ms of real time before the next round.
                    GameCanvas.showPopup(82, 88, 130, 2000);
                    if (GameCanvas.lastAccess > 2000L)
                    {
                        GameScreen.clearPopup();
                        // The next round plays one more step of the same pattern.
                        GameCanvas.spawnTimer++;
                        GameCanvas.lastAccess = 0L;
                        // A new round starts only while steps remain in the 10-entry table and the
                        // score is below 840. Round k adds 10 * (1 + ... + k), so clearing rounds
                        // of 1 to 7 steps gives 10 + 30 + 60 + 100 + 150 + 210 + 280 = 840, and
                        // play stops after the seventh round.
                        if (GameCanvas.spawnTimer < GameCanvas.spawnTable.length && GameCanvas.comboTimer < 840)
                        {
                            GameCanvas.spawnCount = 0;
                            GameCanvas.spawnLimit = GameCanvas.spawnTable[GameCanvas.spawnCount];
                            GameCanvas.bossTimer = 3;
                        }
                        else GameCanvas.bossTimer = 8;
                    }
                    break;
                case 6:
                    GameCanvas.lastAccess += GameCanvas.accumulatedTime;
                    // A failed round shows popup 83 for 2000 ms and then goes to scoring with the
                    // points earned so far.
                    GameCanvas.showPopup(83, 88, 130, 2000);
                    if (GameCanvas.lastAccess > 2000L)
                    {
                        GameScreen.clearPopup();
                        GameCanvas.lastAccess = 0L;
                        GameCanvas.bossTimer = 8;
                    }
                    break;
                case 7:
                    GameCanvas.lastAccess += GameCanvas.accumulatedTime;
                    // State 7 has the same timing with popup 84 and also ends in scoring.
                    GameCanvas.showPopup(84, 88, 130, 2000);
                    if (GameCanvas.lastAccess > 2000L)
                    {
                        GameScreen.clearPopup();
                        GameCanvas.lastAccess = 0L;
                        GameCanvas.bossTimer = 8;
                    }
                    break;
                case 8:
                    // The round's score is parked in popupY so that state 11 can add it to
                    // popupCode, the race score stored by updateRace.
                    GameCanvas.popupY = GameCanvas.comboTimer;
                    GameCanvas.comboBonus = 0;
                    // getAlertTime(1) gives the pass mark for the score. Reaching it leads to the
                    // win dialog (state 10); otherwise the lose dialog (state 9) follows.
                    if (GameCanvas.comboTimer >= GameCanvas.getAlertTime(1))
                        GameCanvas.bossTimer = 10;
                    else GameCanvas.bossTimer = 9;
                    break;
                case 9:
                    // comboBonus was zeroed in state 8, so the stop and clip 4 happen only on the
                    // dialog's first frame.
                    if (GameCanvas.comboBonus == 0)
                    {
                        ResourcePack.stopPlayback();
                        ResourcePack.playClip(4, 1);
                    }
                    GameCanvas.showErrorDialog(1, GameCanvas.comboTimer, 12, 13, 6467839, GameCanvas.comboBonus++);
                    // Key 5 or 13 restarts the round from state 0 with a new pattern. Key 14 goes
                    // on to the totals in state 11 with the score kept. With none of these keys,
                    // the dialog stays.
                    if (GameCanvas.inputStates[5] >= 0 && GameCanvas.inputStates[13] >= 0)
                    {
                        if (GameCanvas.inputStates[14] < 0)
                        {
                            GameCanvas.comboBonus = 0;
                            GameCanvas.bossTimer = 11;
                        }
                        return;
                    }
                    GameCanvas.bossTimer = 0;
                    return;
                case 10:
                    if (GameCanvas.comboBonus == 0)
                    {
                        ResourcePack.stopPlayback();
                        ResourcePack.playClip(3, 1);
                    }
                    GameCanvas.showWarningDialog(1, GameCanvas.comboTimer, 50, -1, 6467839, GameCanvas.comboBonus++);
                    if (GameCanvas.inputStates[5] < 0 || GameCanvas.inputStates[13] < 0)
                    {
                        GameCanvas.comboBonus = 0;
                        GameCanvas.bossTimer = 11;
                    }
                    return;
                case 11:
                {
                    if (GameCanvas.comboBonus == 0)
                    {
                        ResourcePack.stopPlayback();
                        ResourcePack.playClip(3, 1);
                    }
                    // The total adds this round's score to the race score; for example, 560 + 300
                    // = 860.
                    int total = GameCanvas.popupY + GameCanvas.popupCode;
                    int unusedResult = 0;
                    // getAlertTime(-2) is the mark for the total. Both the dialog type shown and
                    // the rating below depend only on whether it is reached.
                    int required = GameCanvas.getAlertTime(-2);
                    if (total >= required)
                        GameCanvas.showWarningDialog(-1, total, 50, -1, 12178280, GameCanvas.comboBonus++);
                    else
                        GameCanvas.showErrorDialog(-1, total, 50, -1, 12178280, GameCanvas.comboBonus++);
                    if (GameCanvas.inputStates[5] < 0 || GameCanvas.inputStates[13] < 0)
                    {
                        // loadLevelAssetsA runs before either exit path.
                        GameCanvas.loadLevelAssetsA();
                        int rating;
                        // The rating is 4 when the total reaches the mark and 1 otherwise. It is
                        // stored per difficulty: difficulty 0 in saveFlags[0], difficulties 1 and
                        // 2 share saveFlags[1], and any other value stores nothing.
                        if (total >= required) rating = 4;
                        else rating = 1;
                        switch (GameCanvas.difficulty)
                        {
                            case 0:
                                GameCanvas.saveFlags[0] = (byte) rating;
                                break;
                            case 1:
                            case 2:
                                GameCanvas.saveFlags[1] = (byte) rating;
                                break;
                        }
                        // Only a passing rating runs script 5 and opens screen 76. A failing one
                        // returns through screen 30 with touchMode -1 and lastTouchX 0.
                        if (rating >= 2)
                        {
                            GameScreen.runScript(5, 0);
                            GameCanvas.lastDifficulty = 4;
                            GameCanvas.showScreen(76);
                            return;
                        }
                        GameCanvas.touchMode = -1;
                        GameCanvas.lastTouchX = 0;
                        GameCanvas.showScreen(30);
                    }
                    return;
                }
                default:
                    break;
            }
        // Key 13 opens the pause menu unless it is already showing.
        if (GameCanvas.inputStates[13] < 0 && !GameCanvas.showHud)
            GameCanvas.toggleMenu(true);
        // Drawing happens on every frame that gets here, paused or not: a fixed fill of the 176 by
        // 197 screen, frame 4 of layer 27 at y 16, the top bar, the sprite, the pad highlight, and
        // then GameScreen.tick and the result overlay on top.
        GameCanvas.screenGraphics.setColor(1606680);
        GameCanvas.screenGraphics.fillRect(0, 0, 176, 197);
        GameCanvas.stageLayers[27].drawFrame(GameCanvas.screenGraphics, 4, 0, 16, 0, 0, 0);
        drawHud();
        // The sprite is painted before it is advanced, so the frame shown is the one set up on the
        // previous frame.
        GameCanvas.bossSprite.paint(GameCanvas.screenGraphics);
        GameCanvas.bossSprite.advance();
        drawStatus();
        GameScreen.tick();
        GameFlow.drawResultScreen();
    }

    /**
     * Does one step of the race's setup, chosen by hintTimer; state 50 calls it for hintTimer 0 to
     * 7 behind the progress bar. Steps 1 and 5 do nothing. Step 3 builds actors on the sheets
     * loaded in step 2, and step 4 reads the event tables that updateRace uses.
     */
    private static void initScene()
    {
        switch (GameCanvas.hintTimer)
        {
            case 0:
                GameScreen.loadSprite(28);
                break;
            case 2:
                GameScreen.loadSprite(23);
                GameScreen.loadSprite(15);
                break;
            case 3:
                // Frames of sheet 23 are cached in the player's palette, slotCount, before the
                // player's racer is built on that sheet.
                GameCanvas.stageLayers[23].cacheFrames(GameCanvas.slotCount, 0, -1, 0);
                // The player's racer stays at screen x 88 and y 125; the track positions of
                // everything else are drawn relative to it.
                GameCanvas.bulletSprite = new Actor(GameCanvas.stageLayers[23], 88, 125, null);
                GameCanvas.bulletSprite.paletteIndex = GameCanvas.slotCount;
                GameCanvas.bulletSprite.setSequence(3);
                // The rival's racer starts at y 95, the upper row, 30 pixels above the player's.
                GameCanvas.exitSprite = new Actor(GameCanvas.stageLayers[23], 88, 95, null);
                // the rival gets a palette different from the player's
                do
                    GameCanvas.exitSprite.paletteIndex = ResourcePack.randomRange(0, GameCanvas.stageLayers[23].paletteCount);
                while (GameCanvas.exitSprite.paletteIndex == GameCanvas.slotCount);
                // The rival's palette is cached only after the loop has settled on it.
                GameCanvas.stageLayers[23].cacheFrames(GameCanvas.exitSprite.paletteIndex, 0, -1, 0);
                GameCanvas.exitSprite.setSequence(3);
                // targetSprite, on sheet 15, is drawn only in certain race states, at one racer's
                // position.
                GameCanvas.targetSprite = new Actor(GameCanvas.stageLayers[15], 88, 125, null);
                GameCanvas.targetSprite.setSequence(3);
                break;
            case 4:
                loadTrack();
                break;
            case 6:
                // Loads string set 2 of /11 and resets the score, the elapsed time and the
                // backdrop scroll offset.
                ResourcePack.loadStrings("/11", 2);
                GameCanvas.dropTimer = 0L;
                GameCanvas.dropCount = 0;
                GameCanvas.topBound = 0;
                GameCanvas.lastTouchX = -1;
                // showHud false lets updateRace run its state switch from the first frame.
                GameCanvas.showHud = false;
                // bulletSpeed 0 makes updateRace's first frame reset all race counters and load
                // fresh event tables.
                GameCanvas.bulletSpeed = 0;
                break;
            case 7:
            {
                // Clips 2 to 5 are the ones the race plays: 2 at the countdown, 5 at the start,
                // and 3 and 4 with the result dialogs.
                ResourcePack.openPack("/15");
                ResourcePack.loadClip(2);
                ResourcePack.loadClip(3);
                ResourcePack.loadClip(4);
                ResourcePack.loadClip(5);
                ResourcePack.closePack();
                break;
            }
        }
    }

    /**
     * Builds the key sequence the player must type during a rise (race states 7 to 9). There are
     * waveBonus keys: 2 on difficulties 0 and 1, and 3 on any other. Each key index is mapped from
     * one randomRange(0, 9) result. waveTimer is the time allowed per key.
     */
    private static void initSlots()
    {
        // Four slots are allocated, though at most three are filled. A random value with no case
        // below leaves its slot at 0.
        GameCanvas.waveTable = new int[4];
        if (GameCanvas.difficulty == 0)
            GameCanvas.waveBonus = 2;
        else if (GameCanvas.difficulty == 1)
            GameCanvas.waveBonus = 2;
        else GameCanvas.waveBonus = 3;
        // updateMeter uses these key indices directly as indices into inputStates, and drawMeter
        // turns each one back into the number shown to the player.
        for (int n = 0; n < GameCanvas.waveBonus; n++)
            switch (ResourcePack.randomRange(0, 9))
            {
                case 0:
                    GameCanvas.waveTable[n] = 7;
                    break;
                case 1:
                    GameCanvas.waveTable[n] = 1;
                    break;
                case 2:
                    GameCanvas.waveTable[n] = 8;
                    break;
                case 3:
                    GameCanvas.waveTable[n] = 3;
                    break;
                case 4:
                    GameCanvas.waveTable[n] = 5;
                    break;
                case 5:
                    GameCanvas.waveTable[n] = 4;
                    break;
                case 6:
                    GameCanvas.waveTable[n] = 9;
                    break;
                case 7:
                    GameCanvas.waveTable[n] = 2;
                    break;
                case 8:
                    GameCanvas.waveTable[n] = 10;
                    break;
                default:
                    break;
            }
        // This is integer division: 2500 ms per key for two keys, and 1666 ms for three.
        GameCanvas.waveTimer = 5000 / GameCanvas.waveBonus;
    }

    /**
     * Loads the race track for the current difficulty from pack /16, as int array 2, 3 or 4, into
     * two event tables: scoreTable2 for the player and rowOffsets for the rival.
     */
    private static void loadTrack()
    {
        ResourcePack.openPack("/16");
        int[] raw;
        switch (GameCanvas.difficulty)
        {
            case 0:
                raw = GameCanvas.readIntArray(2);
                break;
            case 1:
                raw = GameCanvas.readIntArray(3);
                break;
            case 2:
                raw = GameCanvas.readIntArray(4);
                break;
            default:
                return;
        }
        // The raw array alternates a type and a position, so its length is twice the event count,
        // and an odd last value is dropped by the shift. A pair (2, 1500) becomes 0x020005DC; only
        // the low 24 bits of a position are kept.
        GameCanvas.scoreTable2 = new int[raw.length >> 1];
        GameCanvas.rowOffsets = new int[raw.length >> 1];
        // each event packs its type in the top byte and its track position below
        for (int n = 0; n < GameCanvas.scoreTable2.length; n++)
            GameCanvas.scoreTable2[n] = (raw[n << 1] & 0xff) << 24 | raw[(n << 1) + 1] & 0xffffff;
        // The rival gets its own copy because the race code rewrites event types in place: in
        // scoreTable2 for the player and in rowOffsets for the rival.
        System.arraycopy(GameCanvas.scoreTable2, 0, GameCanvas.rowOffsets, 0, GameCanvas.scoreTable2.length);
        // The last event's position is taken as the track length for the progress bar. checkEvents
        // stops before that last event, and scrollTrack treats type 9 as the finish.
        GameCanvas.stepSize = GameCanvas.scoreTable2[GameCanvas.scoreTable2.length - 1] & 0xffffff;
        // stepCount is the upper bound of the drawing loops.
        GameCanvas.stepCount = GameCanvas.scoreTable2.length;
        ResourcePack.closePack();
    }

    /**
     * Draws the race's status bars. The top score bar is redrawn only when one of the low four
     * bits of redrawFlags is set, and then every flag is cleared. The bottom strip is redrawn on
     * each call, with one marker per racer at its share of the track.
     */
    private static void drawTrackProgress()
    {
        if ((GameCanvas.redrawFlags & 0xf) != 0)
        {
            GameCanvas.screenGraphics.setColor(4162011);
            GameCanvas.screenGraphics.fillRect(0, 0, 176, 16);
            (GameCanvas.menuFont).currentPalette = 0;
            (GameCanvas.menuFont).drawText(GameCanvas.screenGraphics, ResourcePack.getString(98) + " " + GameCanvas.dropCount, 3, 3, 20);
            // Assigning 0 also drops bit 0x8 and any higher bits set elsewhere.
            GameCanvas.redrawFlags = 0;
        }
        GameCanvas.screenGraphics.setColor(4162011);
        GameCanvas.screenGraphics.fillRect(0, 187, 176, 10);
        // Track position maps to an x from 29 to 133 as 29 + min(position, length) * 104 / length.
        // With length 2000 and position 1000 this gives 81, and a racer past the end stays at 133.
        int rivalX = 29 + Math.min(GameCanvas.exitFlags, GameCanvas.stepSize)
                * 104 / GameCanvas.stepSize;
        // The two markers use frames 8 and 9, swapped by slotCount, so for slotCount 0 or 1 they
        // get different frames. The player's marker is drawn second and covers the rival's where
        // they meet.
        GameCanvas.stageLayers[28].drawFrame(GameCanvas.screenGraphics, (GameCanvas.slotCount == 1 ? 8 :
                9), rivalX, 187, 0, 0, 0);
        int playerX = 29 + Math.min(GameCanvas.leftBound, GameCanvas.stepSize)
                * 104 / GameCanvas.stepSize;
        GameCanvas.stageLayers[28].drawFrame(GameCanvas.screenGraphics, (GameCanvas.slotCount == 0 ? 8 :
                9), playerX, 187, 0, 0, 0);
    }

    /**
     * Advances the backdrop scroll. topBound stays in 0..31 to match the 32-pixel backdrop tiles
     * drawn by drawBackdrop, and edgeFlags is lowered by the same step.
     */
    private static void advanceTimer(int step)
    {
        GameCanvas.topBound = (GameCanvas.topBound + step) % 32;
        GameCanvas.edgeFlags -= step;
    }

    /**
     * Moves the player's racer step pixels along the track and handles passing the next event.
     * bottomBound stays in 0..63 for the 64-pixel scenery tiles. leftBound is the player's track
     * position, stepFlags indexes the next event to react to, and stepTimer indexes the first
     * event still worth drawing.
     */
    private static void scrollTrack(int step)
    {
        GameCanvas.bottomBound = (GameCanvas.bottomBound + step) % 64;
        GameCanvas.leftBound += step;
        // An event at or behind the player counts as passed. A finish (type 9) starts the run-out
        // in state 13; any other type just moves stepFlags on. Once state 13 is set, this check is
        // off, so stepFlags stays on the finish.
        if ((GameCanvas.scoreTable2[GameCanvas.stepFlags] & 0xffffff) <= GameCanvas.leftBound
                && GameCanvas.bulletSpeed != 13)
        {
            // The type sits in the top byte. Shifting the masked value right gives the type as
            // long as it is below 128, since the shift keeps the sign bit.
            if ((GameCanvas.scoreTable2[GameCanvas.stepFlags]
                    & 0xff000000) >> 24 == 9)
            {
                GameCanvas.nextWaveTime = 0L;
                GameCanvas.waveNumber = 0;
                GameCanvas.bulletSpeed = 13;
                // The value 15 asks for the score bar to be redrawn.
                GameCanvas.redrawFlags = 15;
                GameCanvas.bulletSprite.setSequence(3);
            }
            else GameCanvas.stepFlags++;
        }
        // An event is dropped from drawing once it is more than 45 pixels beyond the left edge;
        // its screen x, 88 + position - leftBound, is then below -45. At most one event is dropped
        // per call.
        if ((GameCanvas.scoreTable2[GameCanvas.stepTimer] & 0xffffff) + 45
                < GameCanvas.leftBound - 88)
            GameCanvas.stepTimer++;
    }

    /**
     * Reacts to the player reaching the next event; it is called from state 3 and from state 5,
     * and leaves out the finish, which is the last entry. An event counts as reached when it is 0
     * to 3 pixels ahead, or 0 to 5 pixels while a boost is running. This matches the 3 or 5 pixels
     * that state 3 scrolls per frame, so no event is jumped over.
     */
    private static void checkEvents()
    {
        if (GameCanvas.stepFlags >= GameCanvas.scoreTable2.length - 1) return;
        int eventPos = GameCanvas.scoreTable2[GameCanvas.stepFlags] & 0xffffff;
        int reach = GameCanvas.leftBound + 3;
        if (GameCanvas.dropStart > 0L)
            reach = GameCanvas.leftBound + 5;
        if (eventPos >= GameCanvas.leftBound && eventPos <= reach)
            switch ((GameCanvas.scoreTable2[GameCanvas.stepFlags] & 0xff000000) >> 24)
            {
                // A reached type 1 leads to a forced jump through state 12 with isHelp set, which
                // makes state 6 award no points for it.
                case 1:
                    GameCanvas.nextWaveTime = 0L;
                    GameCanvas.bulletSpeed = 12;
                    GameCanvas.isHelp = true;
                    break;
                // A reached type 2 is rewritten to type 3, which drawObjects shows with frame 5
                // instead of 3, and the player stumbles in state 11.
                case 2:
                    // The OR keeps the 24-bit position and puts the new type in the top byte. &
                    // binds tighter than |, so only the position is masked.
                    GameCanvas.scoreTable2[GameCanvas.stepFlags] = (0x3000000 | (GameCanvas.scoreTable2[GameCanvas.stepFlags] & 0xffffff) & 0xffffff);
                    GameCanvas.nextWaveTime = 0L;
                    GameCanvas.bulletSpeed = 11;
                    break;
                // A type 4 likewise becomes type 5, and the player stumbles.
                case 4:
                    GameCanvas.scoreTable2[GameCanvas.stepFlags] = (0x5000000 | (GameCanvas.scoreTable2[GameCanvas.stepFlags] & 0xffffff) & 0xffffff);
                    GameCanvas.nextWaveTime = 0L;
                    GameCanvas.bulletSpeed = 11;
                    break;
                // Type 6 starts a key sequence. edgeCount remembers this event's index so that
                // states 7 and 8 can rewrite its type, and nextWaveTime gets the time for the
                // first key.
                case 6:
                    GameCanvas.waveSize = 0;
                    GameCanvas.waveNumber = 0;
                    GameCanvas.edgeCount = GameCanvas.stepFlags;
                    initSlots();
                    GameCanvas.bulletSprite.setSequence(102);
                    GameCanvas.bulletSpeed = 7;
                    GameCanvas.nextWaveTime = GameCanvas.waveTimer;
                    break;
                default:
                    break;
            }
    }

    /**
     * Draws the backdrop band at y 98 as seven 32-pixel tiles starting at x = -topBound. Seven
     * tiles cover 224 pixels, enough for the 176-pixel width at any offset up to 31.
     */
    private static void drawBackdrop()
    {
        int x = 0 - GameCanvas.topBound;
        for (int n = 0; n < 7; n++)
        {
            GameCanvas.stageLayers[28].drawFrame(GameCanvas.screenGraphics, 0, x, 98, 0, 0, 0);
            x += 32;
        }
    }

    /**
     * Draws scenery frame 10 on the two given rows as four 64-pixel tiles starting at
     * -bottomBound. The 256 pixels cover the screen at any offset up to 63.
     */
    private static void drawScenery(int topY, int bottomY)
    {
        int x = 0 - GameCanvas.bottomBound;
        for (int n = 0; n < 4; n++)
        {
            GameCanvas.stageLayers[28].drawFrame(GameCanvas.screenGraphics, 10, x, topY, 0, 0, 0);
            GameCanvas.stageLayers[28].drawFrame(GameCanvas.screenGraphics, 10, x, bottomY, 0, 0, 0);
            x += 64;
        }
    }

    /**
     * Draws a row of frame-15 marks every 6 pixels in the stretch before an obstacle, at y 128.
     * The stretches match the key windows of checkTrackTrigger: the player stands at x 88, and an
     * event at screenX is screenX - 88 away. The marks for type 1 (screenX - 25 to screenX)
     * therefore pass under the player while the distance is 0 to 25; those for types 2 and 4 pass
     * under it at about 20 to 32 and 24 to 38.
     */
    private static void drawMarkers(int kind, int screenX)
    {
        int from;
        int to;
        switch (kind)
        {
            case 1:
                from = screenX - 25;
                to = screenX;
                break;
            case 2:
                from = screenX - 32;
                to = screenX - 20;
                break;
            case 4:
                from = screenX - 38;
                to = screenX - 24;
                break;
            default:
                return;
        }
        // A type 1 event at screenX 100 gives marks at 75, 81, 87, 93 and 99. Other types draw no
        // marks.
        for (; from < to; from += 6)
            GameCanvas.stageLayers[28].drawFrame(GameCanvas.screenGraphics, 15, from, 128, 0, 0, 0);
    }

    /**
     * Draws one row's events, from the first still on screen to the first beyond the right edge,
     * at x = 88 + (position - leftBound). Obstacles of types 2 and 4 are drawn here only at or
     * left of limitX, and the four-argument form draws them at or right of it. A racer drawn
     * between the two calls therefore appears in front of obstacles it has passed and behind those
     * ahead.
     */
    private static void drawObjects(int[] events, int limitX, int y)
    {
        for (int n = GameCanvas.stepTimer; n < GameCanvas.stepCount; n++)
        {
            int screenX;
            // The early return assumes that events are stored in increasing position order, so
            // every later event would also be off the right edge.
            if ((screenX = 88 + ((events[n] & 0xffffff) - GameCanvas.leftBound)) > 176) return;
            // Timing marks are drawn before the event's own frame.
            drawMarkers((events[n] & 0xff000000) >> 24, screenX);
            int frame;
            switch ((events[n] & 0xff000000) >> 24)
            {
                case 0:
                    frame = 11;
                    break;
                case 1:
                    frame = 2;
                    break;
                // Types 3 and 5 are obstacles already hit, drawn with frames 5 and 6. Types 7 and
                // 8 are a rise event after states 7 and 8 have rewritten it.
                case 2:
                    if (screenX <= limitX)
                    {
                        frame = 3;
                        break;
                    }
                    continue;
                case 3:
                    frame = 5;
                    break;
                case 4:
                    if (screenX <= limitX)
                    {
                        frame = 4;
                        break;
                    }
                    continue;
                case 5:
                    frame = 6;
                    break;
                case 6:
                    frame = 12;
                    break;
                case 7:
                    frame = 13;
                    break;
                case 8:
                    frame = 14;
                    break;
                case 9:
                    frame = 16;
                    break;
                default:
                    continue;
            }
            GameCanvas.stageLayers[28].drawFrame(GameCanvas.screenGraphics, frame, screenX, y, 0, 0, 0);
        }
    }

    /**
     * Second pass over the same events, for the layer drawn after the racer. It draws type 1 with
     * frame 1, obstacles of types 2 and 4 at or right of limitX, and the finish (type 9); other
     * types are skipped.
     */
    private static void drawObjects(int[] events, int limitX, int y, int phase)
    {
        for (int n = GameCanvas.stepTimer; n < GameCanvas.stepCount; n++)
        {
            int screenX;
            if ((screenX = 88 + ((events[n] & 0xffffff) - GameCanvas.leftBound)) > 176) return;
            int frame;
            switch ((events[n] & 0xff000000) >> 24)
            {
                case 1:
                    frame = 1;
                    break;
                case 2:
                    if (screenX >= limitX)
                    {
                        frame = 3;
                        break;
                    }
                    continue;
                case 4:
                    if (screenX >= limitX)
                    {
                        frame = 4;
                        break;
                    }
                    continue;
                // The finish shows frame 17 while it is ahead of limitX. Once reached, it steps
                // through frames 17 to 20 by phase, capped at 3, so a phase of 5 shows frame 20.
                case 9:
                    if (screenX > limitX)
                    {
                        frame = 17;
                        break;
                    }
                    frame = 17 + (phase < 3 ? phase : 3);
                    break;
                default:
                    continue;
            }
            GameCanvas.stageLayers[28].drawFrame(GameCanvas.screenGraphics, frame, screenX, y, 0, 0, 0);
        }
    }

    /**
     * Checks the key for the next event while the player runs (state 3); distance is how far ahead
     * the event is. Type 1 needs key 5 or 2 within 25 pixels and starts a jump. Types 2 and 4
     * accept key 5 or 1 at any distance and start the clearing animation: as state 4 when the
     * press falls in the timed window, which scores, and as state 5 otherwise.
     */
    private static void checkTrackTrigger()
    {
        int distance = (GameCanvas.scoreTable2[GameCanvas.stepFlags] & 0xffffff) - GameCanvas.leftBound;
        switch ((GameCanvas.scoreTable2[GameCanvas.stepFlags] & 0xff000000) >> 24)
        {
            case 1:
                if (GameCanvas.inputStates[5] != 1 && GameCanvas.inputStates[2] != 1) break;
                if (distance > 25) break;
                GameCanvas.bulletSprite.setSequence(100);
                GameCanvas.bulletSpeed = 6;
                // The jump ends 45 pixels past the event's position, where state 6 lands.
                GameCanvas.rightBound = (GameCanvas.scoreTable2[GameCanvas.stepFlags] & 0xffffff) + 45;
                break;
            case 2:
                if (GameCanvas.inputStates[5] != 1 && GameCanvas.inputStates[1] != 1) break;
                GameCanvas.bulletSprite.setSequence(95);
                // For type 2 the window is 20 to 32 pixels: a press at distance 26 gives state 4,
                // and one at 40 gives state 5, which still runs checkEvents and can hit the
                // obstacle.
                if (distance >= 20 && distance <= 32)
                    GameCanvas.bulletSpeed = 4;
                else GameCanvas.bulletSpeed = 5;
                GameCanvas.redrawFlags |= 0xf;
                break;
            case 4:
                if (GameCanvas.inputStates[5] != 1 && GameCanvas.inputStates[1] != 1) break;
                GameCanvas.bulletSprite.setSequence(96);
                // Type 4 has the wider window of 24 to 38 pixels.
                if (distance >= 24 && distance <= 38)
                {
                    GameCanvas.bulletSpeed = 4;
                    break;
                }
                GameCanvas.bulletSpeed = 5;
                break;
            default:
                break;
        }
    }

    /**
     * Runs the key sequence during a rise (race states 7 to 9). nextWaveTime is the time left for
     * the current key, lowered by those states. When it runs out, the sprite goes back to fixedY
     * 32000 (the y of 125 it was created at, 125 << 8) and stumbles in state 10. A press of the
     * expected key moves on; other keys are ignored.
     */
    private static void updateMeter()
    {
        // waveSize counts the keys entered. Once it reaches waveBonus, the sequence is done and
        // the timer no longer matters.
        if (GameCanvas.waveSize >= GameCanvas.waveBonus) return;
        if (GameCanvas.nextWaveTime <= 0L)
        {
            GameCanvas.nextWaveTime = 0L;
            GameCanvas.bulletSpeed = 10;
            GameCanvas.bulletSprite.setSequence(3);
            GameCanvas.waveNumber = 0;
            GameCanvas.bulletSprite.fixedY = 32000;
        }
        else if (GameCanvas.inputStates[(GameCanvas.waveTable[GameCanvas.waveSize])] == 1)
        {
            // Each correct key refills the full waveTimer, so leftover time is not carried over.
            GameCanvas.waveSize++;
            GameCanvas.nextWaveTime = GameCanvas.waveTimer;
        }
    }

    /**
     * Draws the key prompt during a rise: a box, text 85 with the key's number filled in, and a
     * bar for the time left. The bar is 49 pixels wide at full time and shrinks with nextWaveTime,
     * its colour moving from green through yellow to red.
     */
    private static void drawMeter()
    {
        if (GameCanvas.waveSize >= GameCanvas.waveBonus) return;
        GameScreen.drawBox(58, 68, 61, 20, 16777215);
        int keyNumber = 5;
        // Turns the key index back into the number shown: 7→1, 1→2, 8→3, 3→4, 5→5, 4→6, 9→7, 2→8
        // and 10→9. An unknown index shows 5.
        switch (GameCanvas.waveTable[GameCanvas.waveSize])
        {
            case 7:
                keyNumber = 1;
                break;
            case 1:
                keyNumber = 2;
                break;
            case 8:
                keyNumber = 3;
                break;
            case 3:
                keyNumber = 4;
                break;
            case 5:
                keyNumber = 5;
                break;
            case 4:
                keyNumber = 6;
                break;
            case 9:
                keyNumber = 7;
                break;
            case 2:
                keyNumber = 8;
                break;
            case 10:
                keyNumber = 9;
                break;
            default:
                break;
        }
        SpriteSheet.setNumberArg(keyNumber, 0);
        (GameCanvas.menuFont).currentPalette = 2;
        (GameCanvas.menuFont).drawTextLines(GameCanvas.screenGraphics, ResourcePack.getString(85), 88, 68, 17);
        GameCanvas.screenGraphics.setColor(0);
        GameCanvas.screenGraphics.drawRect(63, 80, 51, 5);
        // Above half time, red rises from 0 to 255 with green full; below half time, green falls
        // from 255 to 0 with red full. With waveTimer 2500, 2000 ms left gives red 102, and 625 ms
        // left gives green 127.
        if (GameCanvas.nextWaveTime > GameCanvas.waveTimer / 2)
            GameCanvas.screenGraphics.setColor((int) ((GameCanvas.waveTimer - GameCanvas.nextWaveTime) * 255L / (GameCanvas.waveTimer / 2)), 255, 0);
        else
            GameCanvas.screenGraphics.setColor(255, (int) (GameCanvas.nextWaveTime * 255L / (GameCanvas.waveTimer / 2)), 0);
        // The width is nextWaveTime * 49 / waveTimer, so 2000 of 2500 ms gives 39 pixels.
        GameCanvas.screenGraphics.fillRect(64, 81, (int) (GameCanvas.nextWaveTime * 49L / GameCanvas.waveTimer), 4);
    }

    /**
     * Decides the rival's next move while it runs (rowCount 1), from its next event in rowOffsets
     * at index exitCount. Once the rival reaches the event, type 6 starts its rise in state 8 and
     * remembers the event index, and type 9 starts its finish in state 14. The index moves on for
     * every type except 9. Before the event is reached, an obstacle that is close enough sends the
     * rival to a decision state.
     */
    private static void updateRaceState()
    {
        int distance;
        if ((distance = (GameCanvas.rowOffsets[GameCanvas.exitCount] & 0xffffff) - GameCanvas.exitFlags) <= 0)
        {
            switch ((GameCanvas.rowOffsets[GameCanvas.exitCount] & 0xff000000) >> 24)
            {
                case 6:
                    GameCanvas.rowCount = 8;
                    GameCanvas.exitSprite.setSequence(102);
                    GameCanvas.racerJumpIndex = GameCanvas.exitCount;
                    GameCanvas.exitBonus = 0;
                    break;
                // The index is not moved past the finish, so later calls keep seeing it.
                case 9:
                    GameCanvas.rowCount = 14;
                    GameCanvas.exitBonus = 0;
                    GameCanvas.exitSprite.setSequence(7);
                    return;
            }
            GameCanvas.exitCount++;
        }
        else
            switch ((GameCanvas.rowOffsets[GameCanvas.exitCount] & 0xff000000) >> 24)
            {
                // A type 1 within 8 pixels goes to state 4 (decideCoast). Types 2 and 4 within 32
                // pixels go to states 2 and 3 (decideSwerve and decideBrake).
                case 1:
                    if (distance <= 8)
                        GameCanvas.rowCount = 4;
                    break;
                case 2:
                    if (distance <= 32)
                    {
                        GameCanvas.rowCount = 2;
                        return;
                    }
                    break;
                case 4:
                    if (distance <= 32)
                    {
                        GameCanvas.rowCount = 3;
                        return;
                    }
                    break;
            }
    }

    /**
     * Decides whether the rival clears a type 2 obstacle, based on the player's lead, gap =
     * leftBound - exitFlags. With the rival ahead (gap below 0), it draws from randomRange(0,
     * screenMode). With the player up to 87 pixels ahead, it draws from randomRange(0,
     * screenScale). When the player is further ahead, the rival always clears. Any nonzero result
     * clears with sequence 95 in state 6; zero sends the rival into the obstacle through state 5.
     */
    private static void decideSwerve()
    {
        int gap = GameCanvas.leftBound - GameCanvas.exitFlags;
        int success = 1;
        if (gap < 0)
            success = ResourcePack.randomRange(0, GameCanvas.screenMode);
        else if (gap < 88)
            success = ResourcePack.randomRange(0, GameCanvas.screenScale);
        if (success != 0)
        {
            GameCanvas.exitSprite.setSequence(95);
            GameCanvas.rowCount = 6;
        }
        else
            GameCanvas.rowCount = 5;
    }

    /**
     * Makes the same decision as decideSwerve for a type 4 obstacle, clearing with sequence 96.
     */
    private static void decideBrake()
    {
        int gap = GameCanvas.leftBound - GameCanvas.exitFlags;
        int success = 1;
        if (gap < 0)
            success = ResourcePack.randomRange(0, GameCanvas.screenMode);
        else if (gap < 88)
            success = ResourcePack.randomRange(0, GameCanvas.screenScale);
        if (success != 0)
        {
            GameCanvas.exitSprite.setSequence(96);
            GameCanvas.rowCount = 6;
        }
        else
            GameCanvas.rowCount = 5;
    }

    /**
     * For a type 1 obstacle the rival always goes to state 5 and meets the obstacle there,
     * whatever the gap.
     */
    private static void decideCoast()
    {
        int gap;
        if ((gap = GameCanvas.leftBound - GameCanvas.exitFlags) < 0)
            ResourcePack.randomRange(0, GameCanvas.screenMode);
        else if (gap < 88)
            ResourcePack.randomRange(0, GameCanvas.screenScale);
        GameCanvas.rowCount = 5;
    }

    /**
     * Runs the rival toward an obstacle it did not clear (state 5). When it reaches the event,
     * type 1 makes it stumble in state 12 and then jump. Types 2 and 4 are rewritten in rowOffsets
     * to 3 and 5, which are drawn as hit, and the rival stumbles in state 11. exitBonus is zeroed
     * to count the frames of what follows.
     */
    private static void updateOvertake()
    {
        int distance;
        if ((distance = (GameCanvas.rowOffsets[GameCanvas.exitCount] & 0xffffff) - GameCanvas.exitFlags) <= 0)
        {
            GameCanvas.exitBonus = 0;
            switch ((GameCanvas.rowOffsets[GameCanvas.exitCount] & 0xff000000) >> 24)
            {
                case 1:
                    GameCanvas.rowCount = 12;
                    GameCanvas.exitSprite.setSequence(7);
                    break;
                case 2:
                    GameCanvas.rowOffsets[GameCanvas.exitCount] = (0x3000000 | (GameCanvas.rowOffsets[GameCanvas.exitCount] & 0xffffff) & 0xffffff);
                    GameCanvas.rowCount = 11;
                    return;
                case 4:
                    GameCanvas.rowOffsets[GameCanvas.exitCount] = (0x5000000 | (GameCanvas.rowOffsets[GameCanvas.exitCount] & 0xffffff) & 0xffffff);
                    GameCanvas.rowCount = 11;
                    return;
            }
        }
    }

    /**
     * Moves the rival one frame through its state machine on rowCount and advances its sprite; all
     * of this is skipped while showHud is set. Speeds in pixels per frame: 3 while running or near
     * obstacles, 2 in a jump or after the finish, 1 in a type 2 or 4 stumble and while rising, and
     * 0 while waiting in states 12 and 13. exitBonus serves as the frame counter of the timed
     * states.
     */
    private static void updateRacers()
    {
        // The rival's screen x relative to the player's fixed 88, used by state 9's decision.
        int rivalX = 88 + (GameCanvas.exitFlags - GameCanvas.leftBound);
        if (!GameCanvas.showHud)
        {
            switch (GameCanvas.rowCount)
            {
                default:
                    break;
                // racerBoostTime counts down the 500 ms set after a clean clear; the rival moves 3
                // pixels either way.
                case 1:
                    if (GameCanvas.racerBoostTime > 0L)
                    {
                        GameCanvas.exitFlags += 3;
                        GameCanvas.racerBoostTime -= GameCanvas.accumulatedTime;
                    }
                    else GameCanvas.exitFlags += 3;
                    updateRaceState();
                    break;
                case 5:
                    GameCanvas.exitFlags += 3;
                    updateOvertake();
                    break;
                case 2:
                    GameCanvas.exitFlags += 3;
                    decideSwerve();
                    break;
                case 3:
                    GameCanvas.exitFlags += 3;
                    decideBrake();
                    break;
                case 4:
                    GameCanvas.exitFlags += 3;
                    decideCoast();
                    break;
                // After the stumble animation, the rival jumps and lands 45 pixels ahead in state
                // 7, the same jump length as the player's.
                case 12:
                    if (GameCanvas.exitSprite.isAtEnd())
                    {
                        GameCanvas.screenWidth = GameCanvas.exitFlags + 45;
                        GameCanvas.exitSprite.setSequence(100);
                        GameCanvas.rowCount = 7;
                    }
                    break;
                // Clearing animation: when it ends, the rival runs again with racerBoostTime set
                // to 500 ms.
                case 6:
                    GameCanvas.exitFlags += 3;
                    if (GameCanvas.exitSprite.isAtEnd())
                    {
                        GameCanvas.racerBoostTime = 500L;
                        GameCanvas.exitSprite.setSequence(20);
                        GameCanvas.rowCount = 1;
                    }
                    break;
                // Coming down after a successful rise. The sprite moves 3 pixels down (768 = 3 <<
                // 8) on frames where the accumulated milliseconds are even, for 8 frames while
                // exitBonus goes up by 3 to 24. It then returns to y 95 (24320 = 95 << 8) and
                // runs.
                case 10:
                    GameCanvas.exitFlags += 3;
                    GameCanvas.exitBonus += 3;
                    if (GameCanvas.dropTimer % 2L == 0L)
                        GameCanvas.exitSprite.fixedY += 768;
                    if (GameCanvas.exitBonus >= 22)
                    {
                        GameCanvas.exitBonus = 0;
                        GameCanvas.exitSprite.fixedY = 24320;
                        GameCanvas.exitSprite.setSequence(20);
                        GameCanvas.rowCount = 1;
                    }
                    break;
                // Stumble after hitting a type 2 or 4 obstacle: the rival moves 1 pixel per frame
                // with animation 7 repeating. exitBonus is checked before it is raised, so from 0
                // the rival runs again on the 21st frame.
                case 11:
                    GameCanvas.exitFlags += 1;
                    if (GameCanvas.exitSprite.isAtEnd())
                        GameCanvas.exitSprite.setSequence(7);
                    if (GameCanvas.exitBonus >= 20)
                        GameCanvas.rowCount = 1;
                    GameCanvas.exitBonus++;
                    break;
                // End of a rise. The random range follows the same bands as decideSwerve, here on
                // screen x: screenMode when the rival is ahead of the player (above 88),
                // screenScale when it is on screen behind, and certain success at or beyond the
                // left edge. Success marks the event type 8 and brings the rival down in state 10;
                // failure puts it back at y 95 and into the fall of state 13.
                case 9:
                {
                    GameCanvas.exitBonus = 0;
                    int success = 1;
                    if (rivalX > 88)
                        success = ResourcePack.randomRange(0, GameCanvas.screenMode);
                    else if (rivalX > 0)
                        success = ResourcePack.randomRange(0, GameCanvas.screenScale);
                    if (success == 0)
                    {
                        GameCanvas.exitSprite.fixedY = 24320;
                        GameCanvas.rowCount = 13;
                    }
                    else
                    {
                        GameCanvas.rowOffsets[GameCanvas.racerJumpIndex] = (0x8000000 | (GameCanvas.rowOffsets[GameCanvas.racerJumpIndex] & 0xffffff) & 0xffffff);
                        GameCanvas.rowCount = 10;
                    }
                    break;
                }
                // Fall after a failed rise: the rival stays put while animation 11 plays, and runs
                // again after 21 frames, counted as in state 11.
                case 13:
                    if (GameCanvas.exitSprite.isAtEnd())
                        GameCanvas.exitSprite.setSequence(11);
                    if (GameCanvas.exitBonus >= 20)
                    {
                        GameCanvas.exitSprite.setSequence(20);
                        GameCanvas.rowCount = 1;
                    }
                    GameCanvas.exitBonus++;
                    break;
                // Rising: the rival moves 1 pixel forward per frame and 1 pixel up (256 = 1 << 8)
                // on even millisecond totals. After 22 frames the event is marked type 7,
                // animation 103 starts, and state 9 decides the outcome.
                case 8:
                    GameCanvas.exitFlags += 1;
                    if (GameCanvas.dropTimer % 2L == 0L)
                        GameCanvas.exitSprite.fixedY -= 256;
                    if (++GameCanvas.exitBonus >= 22)
                    {
                        GameCanvas.rowOffsets[GameCanvas.racerJumpIndex] = (0x7000000 | (GameCanvas.rowOffsets[GameCanvas.racerJumpIndex] & 0xffffff) & 0xffffff);
                        GameCanvas.exitSprite.setSequence(103);
                        GameCanvas.rowCount = 9;
                    }
                    break;
                // After the finish, the rival keeps going at 2 pixels per frame; exitBonus drives
                // the finish's frames in drawObjects.
                case 14:
                    GameCanvas.exitBonus++;
                    GameCanvas.exitFlags += 2;
                    break;
                // Jump: the rival moves 2 pixels per frame until it reaches the landing point set
                // when the jump began, then runs again.
                case 7:
                    GameCanvas.exitFlags += 2;
                    if (GameCanvas.screenWidth <= GameCanvas.exitFlags)
                    {
                        GameCanvas.exitSprite.setSequence(20);
                        GameCanvas.rowCount = 1;
                    }
                    break;
            }
            // The sprite advances on each unpaused frame, whatever the state.
            GameCanvas.exitSprite.advance();
        }
    }

    /**
     * Draws the rival only while its screen x is strictly between 0 and 176, converting that x to
     * the sprite's 8-bit fixed-point form (x << 8). In states 11, 12 and 13, targetSprite is also
     * drawn at the rival's x and at y 95.
     */
    private static void drawRacer()
    {
        int rivalX;
        if ((rivalX = 88 + (GameCanvas.exitFlags - GameCanvas.leftBound)) > 0 && rivalX < 176)
        {
            GameCanvas.exitSprite.fixedX = rivalX << 8;
            GameCanvas.exitSprite.paint(GameCanvas.screenGraphics);
            if (GameCanvas.rowCount == 11 || GameCanvas.rowCount == 13 || GameCanvas.rowCount == 12)
            {
                GameCanvas.targetSprite.fixedX = GameCanvas.exitSprite.fixedX;
                GameCanvas.targetSprite.fixedY = 24320;
                GameCanvas.targetSprite.paint(GameCanvas.screenGraphics);
            }
        }
    }

    /**
     * Runs one frame of the race as a state machine on bulletSpeed. State 0 resets and 1 shows the
     * intro dialog, 2 counts down, and 3 runs and takes keys. States 4 and 5 play an
     * obstacle-clearing animation, 6 is a jump, 7 to 9 are a rise with its key sequence, 10 and 11
     * a stumble, and 12 a forced jump. State 13 is the run-out after the finish, 14 scores, and 15
     * and 16 show the lose and win dialogs. The switch is skipped while showHud is set, and the
     * drawing at the end runs unless a dialog state has already returned.
     */
    private static void updateRace()
    {
        if (!GameCanvas.showHud)
            switch (GameCanvas.bulletSpeed)
            {
                // State 0 is also where a lost race restarts (state 15 sets it). It therefore
                // reloads the tables, whose event types earlier runs rewrote, and resets both
                // racers before falling through into state 1.
                case 0:
                    GameCanvas.exitTimer = -1;
                    GameCanvas.nextWaveTime = 0L;
                    GameCanvas.waveNumber = 0;
                    GameCanvas.topBound = 0;
                    GameCanvas.bottomBound = 0;
                    GameCanvas.stepTimer = 0;
                    GameCanvas.stepFlags = 0;
                    GameCanvas.leftBound = 0;
                    GameCanvas.dropTimer = 0L;
                    GameCanvas.dropCount = 0;
                    GameCanvas.dropStart = 0L;
                    loadTrack();
                    GameCanvas.bulletSprite.setSequence(3);
                    // 32000 is 125 << 8, the player's ground y; the 24320 used below (95 << 8) is
                    // the rival's.
                    GameCanvas.bulletSprite.fixedY = 32000;
                    GameCanvas.bulletSpeed = 1;
                    GameCanvas.rowCount = 0;
                    GameCanvas.exitFlags = 0;
                    GameCanvas.exitCount = 0;
                    GameCanvas.racerBoostTime = 0L;
                    GameCanvas.exitBonus = 0;
                    GameCanvas.screenWidth = 0;
                    GameCanvas.racerJumpIndex = 0;
                    GameCanvas.exitSprite.setSequence(3);
                    GameCanvas.exitSprite.fixedY = 24320;
                    // screenScale and screenMode are the random ranges for the rival's clearing
                    // decisions: 8 and 6 on difficulty 0, 10 and 7 otherwise.
                    if (GameCanvas.difficulty == 0)
                    {
                        GameCanvas.screenScale = 8;
                        GameCanvas.screenMode = 6;
                    }
                    else
                    {
                        GameCanvas.screenScale = 10;
                        GameCanvas.screenMode = 7;
                    }
                    GameCanvas.redrawFlags |= 0xf;
                case 1:
                    GameCanvas.exitTimer = -1;
                    // As in the direction round, the dialog gets 3 - gemCount % 3 unless the level
                    // is 38 or 53 or gemCount / 3 is 2 or more. waveNumber counts the calls while
                    // the dialog shows.
                    if (GameCanvas.level != 38 && GameCanvas.level != 53 && GameCanvas.gemCount / 3 < 2)
                        GameCanvas.showInfoDialog(0, 3 - GameCanvas.gemCount % 3, 50, -1, 6467839, GameCanvas.waveNumber++);
                    else
                        GameCanvas.showInfoDialog(0, -1, 50, -1, 6467839, GameCanvas.waveNumber++);
                    // Confirming clears the screen with a fixed colour and starts the countdown
                    // with nextWaveTime at 0.
                    if (GameCanvas.inputStates[5] < 0 || GameCanvas.inputStates[13] < 0)
                    {
                        GameCanvas.setSoftKeys(ResourcePack.getString(145), " ");
                        GameCanvas.bulletSpeed = 2;
                        GameCanvas.waveNumber = 0;
                        GameCanvas.nextWaveTime = 0L;
                        GameCanvas.screenGraphics.setColor(4162011);
                        GameCanvas.screenGraphics.fillRect(0, 0, 176, 197);
                    }
                    return;
                // The countdown adds 200 per frame. Popup 86, clip 2 and frame 7 at (88, 179)
                // appear on the first frame, popup 87 at 1200, popup 88 at 2200, and at 3200 both
                // racers start.
                case 2:
                    switch (GameCanvas.waveNumber)
                    {
                        case 0:
                            if (GameCanvas.nextWaveTime < 1000L)
                            {
                                GameScreen.clearPopup();
                                GameCanvas.showPopup(86, 64, 105, 1000);
                                GameCanvas.waveNumber++;
                                GameCanvas.stageLayers[28].drawFrame(GameCanvas.screenGraphics, 7, 88, 179, 0, 0, 0);
                                ResourcePack.stopPlayback();
                                ResourcePack.playClip(2, 1);
                            }
                            break;
                        case 1:
                            if (GameCanvas.nextWaveTime > 1000L && GameCanvas.nextWaveTime <= 2000L)
                            {
                                GameScreen.clearPopup();
                                GameCanvas.showPopup(87, 64, 105, 1000);
                                GameCanvas.waveNumber++;
                            }
                            break;
                        case 2:
                            if (GameCanvas.nextWaveTime > 2000L && GameCanvas.nextWaveTime <= 3000L)
                            {
                                GameScreen.clearPopup();
                                GameCanvas.showPopup(88, 64, 105, 1000);
                                GameCanvas.waveNumber++;
                            }
                            break;
                        case 3:
                            if (GameCanvas.nextWaveTime > 3000L)
                            {
                                GameScreen.clearPopup();
                                GameCanvas.bulletSprite.setSequence(20);
                                GameCanvas.exitSprite.setSequence(20);
                                // The rival starts together with the player (rowCount 1 is its
                                // running state), and clip 5 plays.
                                GameCanvas.rowCount = 1;
                                GameCanvas.bulletSpeed = 3;
                                ResourcePack.playClip(5, 0);
                            }
                            break;
                    }
                    GameCanvas.nextWaveTime += 200L;
                    break;
                // Running: checkTrackTrigger and checkEvents both run on each frame, in that
                // order. While dropStart is positive, the player runs at 5 pixels per frame and
                // dropStart counts down by elapsed time; otherwise the speed is 3.
                case 3:
                    GameCanvas.dropTimer += GameCanvas.accumulatedTime;
                    checkTrackTrigger();
                    checkEvents();
                    if (GameCanvas.dropStart > 0L)
                    {
                        advanceTimer(5);
                        scrollTrack(5);
                        GameCanvas.dropStart -= GameCanvas.accumulatedTime;
                        break;
                    }
                    advanceTimer(3);
                    scrollTrack(3);
                    break;
                // Clearing animation: state 4, reached by a press in the window, checks no events,
                // while state 5 still runs checkEvents, so the obstacle can be hit. Both scroll 3
                // pixels per frame.
                case 4:
                case 5:
                    GameCanvas.dropTimer += GameCanvas.accumulatedTime;
                    if (GameCanvas.bulletSpeed == 5)
                        checkEvents();
                    advanceTimer(3);
                    scrollTrack(3);
                    // When the animation ends, a timed clear scores 40 for sequence 95 (type 2) or
                    // 50 for sequence 96 (type 4). Either way the player gets a 500 ms boost and
                    // runs on.
                    if (GameCanvas.bulletSprite.isAtEnd())
                    {
                        if (GameCanvas.bulletSpeed == 4)
                        {
                            GameCanvas.dropStart = 500L;
                            if (GameCanvas.bulletSprite.sequence == 95)
                            {
                                GameCanvas.dropCount += 40;
                                GameCanvas.redrawFlags |= 0xf;
                            }
                            else if (GameCanvas.bulletSprite.sequence == 96)
                            {
                                GameCanvas.dropCount += 50;
                                GameCanvas.redrawFlags |= 0xf;
                            }
                        }
                        GameCanvas.dropStart = 500L;
                        GameCanvas.bulletSprite.setSequence(20);
                        GameCanvas.bulletSpeed = 3;
                    }
                    break;
                // Jump: the player moves 2 pixels per frame until leftBound reaches the landing
                // point. A jump the player started scores 30; a forced one clears isHelp instead.
                case 6:
                    GameCanvas.dropTimer += GameCanvas.accumulatedTime;
                    advanceTimer(2);
                    scrollTrack(2);
                    if (GameCanvas.leftBound >= GameCanvas.rightBound)
                    {
                        if (!GameCanvas.isHelp)
                        {
                            GameCanvas.dropCount += 30;
                            GameCanvas.redrawFlags = 15;
                        }
                        else GameCanvas.isHelp = false;
                        GameCanvas.bulletSprite.setSequence(20);
                        GameCanvas.bulletSpeed = 3;
                    }
                    break;
                // Rise: the player moves 1 pixel forward per frame, and 1 pixel up on even
                // millisecond totals, while the key timer runs down. After 22 frames the rise
                // event is marked type 7 and state 8 follows. If the key time runs out first,
                // updateMeter switches to state 10.
                case 7:
                    GameCanvas.dropTimer += GameCanvas.accumulatedTime;
                    GameCanvas.nextWaveTime -= GameCanvas.accumulatedTime;
                    advanceTimer(1);
                    scrollTrack(1);
                    if (GameCanvas.dropTimer % 2L == 0L)
                        GameCanvas.bulletSprite.fixedY -= 256;
                    if (++GameCanvas.waveNumber >= 22)
                    {
                        GameCanvas.scoreTable2[GameCanvas.edgeCount] = (0x7000000 | (GameCanvas.scoreTable2[GameCanvas.edgeCount] & 0xffffff) & 0xffffff);
                        GameCanvas.waveNumber = 0;
                        GameCanvas.bulletSpeed = 8;
                    }
                    updateMeter();
                    break;
                // A single frame at the top of the rise: the event becomes type 8, animation 103
                // starts and state 9 begins.
                case 8:
                    GameCanvas.dropTimer += GameCanvas.accumulatedTime;
                    GameCanvas.nextWaveTime -= GameCanvas.accumulatedTime;
                    GameCanvas.scoreTable2[GameCanvas.edgeCount] = (0x8000000 | (GameCanvas.scoreTable2[GameCanvas.edgeCount] & 0xffffff) & 0xffffff);
                    GameCanvas.bulletSpeed = 9;
                    GameCanvas.waveNumber = 0;
                    GameCanvas.bulletSprite.setSequence(103);
                    updateMeter();
                    break;
                // Coming down: the player moves 2 pixels forward and 1 pixel down per frame for 11
                // frames. Then it scores 60, gets a 500 ms boost and a refilled key timer, and is
                // put back at y 125.
                case 9:
                    GameCanvas.dropTimer += GameCanvas.accumulatedTime;
                    GameCanvas.nextWaveTime -= GameCanvas.accumulatedTime;
                    advanceTimer(2);
                    scrollTrack(2);
                    if (GameCanvas.dropTimer % 1L == 0L)
                        GameCanvas.bulletSprite.fixedY += 256;
                    GameCanvas.waveNumber++;
                    if (GameCanvas.waveNumber >= 11)
                    {
                        GameCanvas.nextWaveTime = GameCanvas.waveTimer;
                        GameCanvas.waveNumber = 0;
                        GameCanvas.dropStart = 500L;
                        GameCanvas.bulletSprite.fixedY = 32000;
                        GameCanvas.dropCount += 60;
                        GameCanvas.bulletSprite.setSequence(20);
                        GameCanvas.bulletSpeed = 3;
                        GameCanvas.redrawFlags = 15;
                    }
                    updateMeter();
                    break;
                // Stumble: the player moves 1 pixel per frame with animation 7 repeating.
                // nextWaveTime, zeroed when the stumble began, is used as a frame count, and
                // running resumes after 20 frames.
                case 10:
                case 11:
                    GameCanvas.dropTimer += GameCanvas.accumulatedTime;
                    advanceTimer(1);
                    scrollTrack(1);
                    if (GameCanvas.bulletSprite.isAtEnd())
                        GameCanvas.bulletSprite.setSequence(7);
                    if ((GameCanvas.nextWaveTime += 1L) >= 20L)
                    {
                        GameCanvas.bulletSprite.setSequence(20);
                        GameCanvas.bulletSpeed = 3;
                    }
                    break;
                // Forced jump: waits for the current animation to end, then jumps 45 pixels from
                // where the player stands.
                case 12:
                    GameCanvas.dropTimer += GameCanvas.accumulatedTime;
                    if (GameCanvas.bulletSprite.isAtEnd())
                    {
                        GameCanvas.bulletSprite.setSequence(100);
                        GameCanvas.bulletSpeed = 6;
                        GameCanvas.rightBound = GameCanvas.leftBound + 45;
                    }
                    break;
                // Run-out after the finish: on its first frame it scores 100 if the player is
                // ahead of the rival. It lasts 16 frames at 2 pixels per frame, or ends earlier
                // once stepTimer has passed every event.
                case 13:
                    if (GameCanvas.waveNumber == 0 && GameCanvas.leftBound > GameCanvas.exitFlags)
                    {
                        GameCanvas.dropCount += 100;
                        GameCanvas.redrawFlags = 15;
                    }
                    GameCanvas.waveNumber++;
                    advanceTimer(2);
                    scrollTrack(2);
                    GameCanvas.bulletSprite.setSequence(7);
                    if ((GameCanvas.waveNumber < 16)
                            && (GameCanvas.stepTimer < GameCanvas.stepCount))
                        break;
                    GameCanvas.bulletSprite.setSequence(3);
                    GameCanvas.bulletSpeed = 14;
                    break;
                case 14:
                    if (GameCanvas.waveNumber == 0)
                    {
                        ResourcePack.stopPlayback();
                        ResourcePack.playClip(3, 1);
                    }
                    // The race score is kept in popupCode, which the direction round adds to its
                    // own score for the total.
                    GameCanvas.popupCode = GameCanvas.dropCount;
                    // getAlertTime(0) is the race's pass mark.
                    if (GameCanvas.dropCount >= GameCanvas.getAlertTime(0))
                        GameCanvas.bulletSpeed = 16;
                    else GameCanvas.bulletSpeed = 15;
                    GameCanvas.waveNumber = 0;
                    return;
                // Lose dialog: key 5 or 13 restarts the race at state 0; key 14 leaves for screen
                // 30 with isFinal cleared; otherwise the dialog waits.
                case 15:
                    if (GameCanvas.waveNumber == 0)
                    {
                        ResourcePack.stopPlayback();
                        ResourcePack.playClip(4, 1);
                    }
                    GameCanvas.showErrorDialog(0, GameCanvas.dropCount, 12, 13, 6467839, GameCanvas.waveNumber++);
                    if (GameCanvas.inputStates[5] >= 0 && GameCanvas.inputStates[13] >= 0)
                    {
                        if (GameCanvas.inputStates[14] < 0)
                        {
                            GameCanvas.stopAllClips();
                            GameCanvas.isFinal = false;
                            GameCanvas.touchMode = -1;
                            GameCanvas.lastTouchX = 0;
                            GameCanvas.showScreen(30);
                        }
                        return;
                    }
                    GameCanvas.bulletSpeed = 0;
                    return;
                // Win dialog. On level 53 the dialog gets other arguments, and key 14 sets
                // collisionGrid[0][6] to 1 and leaves; on other levels, key 14 does nothing.
                case 16:
                    if (GameCanvas.waveNumber == 0)
                    {
                        ResourcePack.stopPlayback();
                        ResourcePack.playClip(3, 1);
                    }
                    if (GameCanvas.level == 53)
                        GameCanvas.showWarningDialog(0, GameCanvas.dropCount, 12, 13, 6467839, GameCanvas.waveNumber++);
                    else GameCanvas.showWarningDialog(0, GameCanvas.dropCount, 50, -1, 6467839, GameCanvas.waveNumber++);
                    if (GameCanvas.inputStates[5] >= 0 && GameCanvas.inputStates[13] >= 0)
                    {
                        if (GameCanvas.inputStates[14] < 0 && GameCanvas.level == 53)
                        {
                            GameCanvas.stopAllClips();
                            GameCanvas.collisionGrid[0][6] = 1;
                            GameCanvas.touchMode = -1;
                            GameCanvas.lastTouchX = 0;
                            GameCanvas.showScreen(30);
                        }
                        return;
                    }
                    GameCanvas.stopAllClips();
                    // On key 5 or 13: below level 52, script 5 runs; levels 39 to 51 then add a
                    // gem and go back through screen 30, while levels up to 38 set isFinal and
                    // open screen 76. Levels 52 and up open screen 46, which loads the direction
                    // round.
                    if (GameCanvas.level < 52)
                    {
                        GameScreen.runScript(5, 0);
                        if (GameCanvas.level > 38)
                            GameCanvas.gemCount++;
                        if (GameCanvas.level > 38)
                        {
                            GameCanvas.touchMode = -1;
                            GameCanvas.lastTouchX = 0;
                            GameCanvas.showScreen(30);
                            return;
                        }
                        GameCanvas.isFinal = true;
                        GameCanvas.lastDifficulty = 4;
                        GameCanvas.showScreen(76);
                        return;
                    }
                    GameCanvas.showScreen(46);
                    return;
                default:
                    break;
            }
        // Key 13 pauses the race; from here on the frame is drawn.
        if (GameCanvas.inputStates[13] < 0 && !GameCanvas.showHud)
            GameCanvas.toggleMenu(true);
        // Layer order, back to front: backdrop, scenery rows, the rival's row split around the
        // rival, the player's row split around the player's sprite, then the hint, the meter and
        // the status bars.
        drawBackdrop();
        drawScenery(128, 98);
        // updateRacers moves the rival before any racer is drawn, so both rows use this frame's
        // positions.
        updateRacers();
        drawObjects(GameCanvas.rowOffsets, 88 + (GameCanvas.exitFlags - GameCanvas.leftBound), 98);
        drawRacer();
        drawObjects(GameCanvas.rowOffsets, 88 + (GameCanvas.exitFlags - GameCanvas.leftBound), 98, GameCanvas.exitBonus);
        drawObjects(GameCanvas.scoreTable2, 88, 128);
        GameCanvas.bulletSprite.advance();
        GameCanvas.bulletSprite.paint(GameCanvas.screenGraphics);
        GameCanvas.targetSprite.advance();
        // While stumbling (states 10 and 11) or before a forced jump (state 12), targetSprite is
        // drawn at the player's position (22528 = 88 << 8, 32000 = 125 << 8), and the player's
        // sprite is held at y 125 with animation 7.
        if (GameCanvas.bulletSpeed == 11 || GameCanvas.bulletSpeed == 12 || GameCanvas.bulletSpeed == 10)
        {
            GameCanvas.targetSprite.fixedX = 22528;
            GameCanvas.targetSprite.fixedY = 32000;
            GameCanvas.targetSprite.paint(GameCanvas.screenGraphics);
            GameCanvas.bulletSprite.fixedY = 32000;
            GameCanvas.bulletSprite.setSequence(7);
        }
        drawObjects(GameCanvas.scoreTable2, 88, 128, GameCanvas.waveNumber);
        // on the easiest difficulty, hint which key to press for the next obstacle
        if (GameCanvas.difficulty == 0
                && GameCanvas.stepFlags < GameCanvas.scoreTable2.length - 1)
        {
            int distance = (GameCanvas.scoreTable2[GameCanvas.stepFlags]
                    & 0xffffff) - GameCanvas.leftBound;
            boolean inRange = false;
            boolean printErr = false;
            // The hint shows for type 1 within 45 pixels, for type 2 from 52 down to 20, and for
            // type 4 from 58 down to 24. It appears 20 pixels before the key window opens and
            // stays up through the window.
            switch ((GameCanvas.scoreTable2[GameCanvas.stepFlags] & 0xff000000) >> 24)
            {
                case 1:
                    if (distance <= 25)
                        inRange = true;
                    else if (distance <= 45)
                        inRange = true;
                    break;
                case 2:
                    if (distance >= 20)
                    {
                        if (distance <= 32)
                            inRange = true;
                        else if (distance <= 52)
                            inRange = true;
                    }
                    printErr = true;
                    break;
                case 4:
                    if (distance >= 24)
                    {
                        if (distance <= 38)
                            inRange = true;
                        else if (distance <= 58)
                            inRange = true;
                    }
                    printErr = true;
                    break;
            }
            if (inRange)
            {
                GameScreen.drawBox(53, 49, 70, 23, 16777215);
                (GameCanvas.menuFont).currentPalette = 2;
                int textId;
                // Text 148 is used for types 2 and 4, and text 149 for type 1.
                if (printErr)
                    textId = 148;
                else textId = 149;
                String string = ResourcePack.getString(textId);
                (GameCanvas.menuFont).drawText(GameCanvas.screenGraphics, string, 88, 59, 3);
            }
        }
        // The key prompt is shown only during a rise.
        if (GameCanvas.bulletSpeed == 7 || GameCanvas.bulletSpeed == 8
                || GameCanvas.bulletSpeed == 9)
            drawMeter();
        drawTrackProgress();
        // GameScreen.tick runs only during the countdown.
        if (GameCanvas.bulletSpeed == 2)
            GameScreen.tick();
        GameFlow.drawResultScreen();
    }

    /**
     * Entry point for each frame: advances the current gameState by one step and draws onto
     * GameCanvas.screenGraphics. Many setup states fall through into the next case, so their
     * one-time work and the first frame of the following state run together.
     */
    static final void updateAndDraw()
    {
        // While a level is played (state 33, with lastTouchX not 1), lives counts down elapsed
        // milliseconds and maxTicks counts them up. Each time lives reaches zero or less, actor 0
        // decays once and 1000 is added: with 300 left and a 450 ms frame, lives goes to -150,
        // actor 0 decays, and lives becomes 850. At most one decay happens per frame.
        if (GameCanvas.gameState == 33 && GameCanvas.actors[0] != null
                && GameCanvas.actors[0].stats != null && GameCanvas.lastTouchX != 1)
        {
            GameCanvas.lives = (int) (GameCanvas.lives - GameCanvas.accumulatedTime);
            GameCanvas.maxTicks = (int) (GameCanvas.maxTicks + GameCanvas.accumulatedTime);
            if (GameCanvas.lives <= 0)
            {
                GameCanvas.actors[0].decay();
                GameCanvas.lives += 1000;
            }
        }
        switch (GameCanvas.gameState)
        {
            // Fresh start: clears the screen, calls showScreen(6), and falls through to begin
            // loading at step 0.
            case 4:
                GameCanvas.pendingFlags |= 0x1;
                if (GameCanvas.gameState == 4)
                    GameScreen.resetAudio();
                GameCanvas.screenGraphics.setClip(0, 0, 176, 197);
                GameCanvas.screenGraphics.setColor(0);
                GameCanvas.screenGraphics.fillRect(0, 0, 176, 197);
                GameCanvas.showScreen(6);
                GameCanvas.hintTimer = 0;
            case 5:
            case 6:
                // Runs one asset step per frame for steps 0 to 5, then draws the bar with the
                // count. At step 6, any state but 5 goes to screen 17 with clip 0, and state 5,
                // reached from the boot sequence, goes on to screen 7.
                GameFlow.loadScreenAssets(GameCanvas.hintTimer++);
                if (GameCanvas.clearBeforeLoad)
                {
                    GameCanvas.screenGraphics.setClip(0, 0, 176, 197);
                    GameCanvas.screenGraphics.setColor(0);
                    GameCanvas.screenGraphics.fillRect(0, 0, 176, 197);
                }
                GameFlow.drawProgressBar(88, 147, GameCanvas.hintTimer, 6);
                if (GameCanvas.hintTimer == 6)
                {
                    if (GameCanvas.gameState != 5)
                    {
                        GameCanvas.showScreen(17);
                        ResourcePack.playClip(0, 1);
                        return;
                    }
                    GameCanvas.showScreen(7);
                }
                return;
            case 7:
                GameCanvas.screenGraphics.setColor(0);
                (GameCanvas.menuFont).currentPalette = 0;
                GameScreen.clearKeys();
                GameCanvas.showScreen(8);
                // Here startTime is an absolute clock time 3000 ms ahead; the boot states reuse
                // the same field as a countdown of elapsed time.
                GameCanvas.startTime = System.currentTimeMillis() + 3000L;
            case 8:
            {
                GameCanvas.screenGraphics.setClip(0, 0, 176, 197);
                GameCanvas.screenGraphics.fillRect(0, 0, 176, 197);
                String text = ResourcePack.getString(1);
                String wrapped = GameCanvas.wrapText(text, 156);
                (GameCanvas.menuFont).drawTextLines(GameCanvas.screenGraphics, wrapped, 88, 98, 3);
                // The text screen stays up for 3 seconds; no key is checked here.
                if (GameCanvas.startTime < System.currentTimeMillis())
                    GameCanvas.showScreen(9);
                return;
            }
            case 9:
                (GameCanvas.menuFont).currentPalette = 0;
                GameScreen.clearKeys();
                GameCanvas.showScreen(10);
                GameCanvas.startTime = System.currentTimeMillis() + 3000L;
            case 10:
            {
                GameCanvas.screenGraphics.setClip(0, 0, 176, 197);
                GameCanvas.screenGraphics.fillRect(0, 0, 176, 197);
                String text = ResourcePack.getString(2);
                String wrapped = GameCanvas.wrapText(text, 156);
                (GameCanvas.menuFont).drawTextLines(GameCanvas.screenGraphics, wrapped, 88, 98, 3);
                if (GameCanvas.startTime < System.currentTimeMillis())
                    GameCanvas.showScreen(11);
                return;
            }
            case 11:
                (GameCanvas.menuFont).currentPalette = 0;
                // Screen 11 loads image data /3 for its picture, which is dropped and replaced by
                // /4 when the screen ends.
                GameCanvas.loadDataFile("/3", 1);
                GameScreen.clearKeys();
                GameCanvas.showScreen(12);
                GameCanvas.startTime = System.currentTimeMillis() + 3000L;
            case 12:
            {
                GameCanvas.screenGraphics.setClip(0, 0, 176, 197);
                GameCanvas.screenGraphics.fillRect(0, 0, 176, 197);
                GameCanvas.loadedStage.drawFrame(GameCanvas.screenGraphics, 0, 88, 98, 0, 0, 0);
                // Line spacing is the font's frameOffsetY[0] byte plus 6, and the three lines are
                // strings 3 to 5.
                int lineHeight = ((GameCanvas.menuFont).frameOffsetY[0] & 0xff) + 6;
                for (int line = 0; line < 3; line++)
                    (GameCanvas.menuFont).drawText(GameCanvas.screenGraphics, ResourcePack.getString(3 + line), 88, 68 + line * lineHeight + 32, 17);
                if (GameCanvas.startTime < System.currentTimeMillis())
                {
                    GameCanvas.loadedStage = null;
                    GameCanvas.loadDataFile("/4", 0);
                    GameCanvas.showScreen(13);
                }
                return;
            }
            // Sound prompt with two lines, strings 19 and 20.
            case 13:
                GameCanvas.selectionIndex = 0;
                (GameCanvas.menuFont).currentPalette = 0;
                GameScreen.clearKeys();
                GameCanvas.showScreen(14);
            case 14:
            {
                GameCanvas.screenGraphics.setClip(0, 0, 176, 197);
                GameCanvas.screenGraphics.fillRect(0, 0, 176, 197);
                int menuResult;
                if ((menuResult = GameScreen.handleMenuInput(2)) > 0)
                {
                    if (GameCanvas.selectionIndex == 0)
                    {
                        if (GameCanvas.hearts == 0)
                            GameCanvas.hearts = 2;
                    }
                    else GameCanvas.hearts = 0;
                    GameScreen.applySoundSetting();
                    ResourcePack.updateClipState(ResourcePack.playVolume, false);
                    GameCanvas.showScreen(15);
                }
                (GameCanvas.menuFont).drawText(GameCanvas.screenGraphics, ResourcePack.getString(0), 88, 49, 17);
                int lineHeight = ((GameCanvas.menuFont).frameOffsetY[0] & 0xff) + 3;
                for (int line = 0; line < 2; line++)
                {
                    if (line == GameCanvas.selectionIndex)
                        (GameCanvas.menuFont).drawText(GameCanvas.screenGraphics, ">", 68, 98 + line * lineHeight, 20);
                    (GameCanvas.menuFont).drawText(GameCanvas.screenGraphics, ResourcePack.getString(19 + line), 78,
                            98 + line * lineHeight, 20);
                }
                return;
            }
            case 15:
                ResourcePack.playClip(0, 1);
                GameScreen.clearKeys();
                GameCanvas.showScreen(16);
            case 16:
                // Setting bit 0x1 on each frame makes drawTitle redraw the animated title every
                // frame.
                GameCanvas.pendingFlags |= 0x1;
                GameCanvas.screenGraphics.setClip(0, 0, 176, 197);
                drawTitle(GameCanvas.screenGraphics, true);
                (GameCanvas.menuFont).currentPalette = 2;
                // blink the "press a key" prompt
                if (GameCanvas.flashMask % 6 > 2)
                    (GameCanvas.menuFont).drawText(GameCanvas.screenGraphics, ResourcePack.getString(6), 88, 68, 3);
                // Any of keys 1 to 14 leaves the title, and the two title sprites are released.
                for (int key = 1; key < 15; key++)
                    if (GameCanvas.inputStates[key] < 0)
                    {
                        GameCanvas.pendingFlags |= 0x1;
                        GameCanvas.showScreen(17);
                        GameCanvas.menuBackSprite = null;
                        GameCanvas.menuFrontSprite = null;
                        return;
                    }
                return;
            case 17:
                // Entering the main menu sets level to highestLevel.
                GameCanvas.level = GameCanvas.highestLevel;
                GameCanvas.selectionIndex = 0;
                GameScreen.clearKeys();
                GameCanvas.showScreen(18);
                // Bits of pendingFlags request redraws of parts of the menu screens: 0x1 the title
                // background, 0x2 the main menu box, 0x4 the confirmation box and 0x8 the options
                // box. Each bit is cleared by the code that draws that part.
                GameCanvas.pendingFlags |= 0x3;
                GameCanvas.loadDataFile("/4", 0);
            case 18:
            {
                int menuResult;
                if ((menuResult = GameScreen.handleMenuInput(4)) > 0)
                {
                    switch (GameCanvas.selectionIndex)
                    {
                        case 0:
                            // Play starts in mode 1, which runs advanceIntro, when level is 0, and
                            // in mode 0 otherwise. A loading banner is drawn at once.
                            GameCanvas.lastTouchX = (GameCanvas.level != 0 ? 0 : 1);
                            GameCanvas.showScreen(29);
                            GameCanvas.screenGraphics.setClip(0, 0, 176, 197);
                            GameCanvas.screenGraphics.setColor(6863096);
                            GameCanvas.screenGraphics.fillRect(0, 0, 176, 197);
                            (GameCanvas.menuFont).currentPalette = 0;
                            (GameCanvas.menuFont).drawText(GameCanvas.screenGraphics, ResourcePack.getString(24), 88, 151, 20);
                            return;
                        case 1:
                            // Items 1 and 3 open the options and a confirmation screen and request
                            // their boxes to be drawn; item 2 opens help.
                            GameCanvas.pendingFlags |= 0x9;
                            GameCanvas.showScreen(23);
                            return;
                        case 2:
                            GameCanvas.showScreen(25);
                            break;
                        case 3:
                            GameCanvas.pendingFlags |= 0x5;
                            GameCanvas.showScreen(19);
                            return;
                        default:
                            break;
                    }
                }
                GameCanvas.screenGraphics.setClip(0, 0, 176, 197);
                drawTitle(GameCanvas.screenGraphics, false);
                // needsRedraw, set when no save was found at boot, makes the menu box redraw on
                // each frame while it is set.
                if (GameCanvas.needsRedraw)
                    GameCanvas.pendingFlags |= 0x2;
                // Without a redraw request, the menu box is left as it was last drawn.
                if ((GameCanvas.pendingFlags & 2) == 0) return;
                GameCanvas.pendingFlags &= ~0x2;
                GameScreen.drawFramedBox(33, 114, 110, 60, 19, 8);
                // Four items, strings 7 to 10; setSelected is called with each line's index before
                // that line is drawn.
                int lineHeight = ((GameCanvas.menuFont).frameOffsetY[0] & 0xff) + 2 + 3;
                for (int line = 0; line < 4; line++)
                {
                    GameCanvas.setSelected(line);
                    (GameCanvas.menuFont).drawText(GameCanvas.screenGraphics, ResourcePack.getString(7 + line), 55, 122 + line * lineHeight, 20);
                }
                return;
            }
            case 19:
            case 21:
                GameCanvas.selectionIndex = 0;
                GameScreen.clearKeys();
                if (GameCanvas.gameState == 19)
                    GameCanvas.showScreen(20);
                else
                    GameCanvas.showScreen(22);
            case 20:
            case 22:
            {
                int menuResult;
                if ((menuResult = GameScreen.handleMenuInput(2)) > 0)
                {
                    if (GameCanvas.gameState != 20)
                    {
                        if (GameCanvas.selectionIndex == 1)
                        {
                            try
                            {
                                // Stage sheets 23 and 22 are released if the sheet array exists.
                                if (GameCanvas.stageLayers != null)
                                {
                                    GameCanvas.stageLayers[23] = null;
                                    GameCanvas.stageLayers[22] = null;
                                }
                                // Deleting the store may throw (for example when none exists yet),
                                // so it runs after the resets in this try block. The resets after
                                // the catch still run.
                                GameCanvas.level = 0;
                                GameCanvas.highestLevel = 0;
                                GameCanvas.savedSlot = -1;
                                GameCanvas.bronzeThreshold = 0;
                                GameCanvas.silverThreshold = 0;
                                GameCanvas.goldThreshold = 5;
                                GameCanvas.platinumThreshold = 0;
                                GameCanvas.levelUnlocks = new byte[2];
                                GameCanvas.itemFlags = new byte[1];
                                GameCanvas.scoreTable = new int[1][2];
                                GameCanvas.comboScratch = new int[1];
                                GameCanvas.saveFlags = new byte[2];
                                GameCanvas.gemCount = 0;
                                GameCanvas.coinCount = 0;
                                RecordStore.deleteRecordStore("Catz");
                            }
                            catch (Exception exception)
                            {
                            }
                            ResourcePack.stopPlayback();
                            if (GameCanvas.actors[0] != null)
                                (GameCanvas.actors[0]).initStats();
                            GameCanvas.highestLevel = 0;
                            GameCanvas.level = GameCanvas.highestLevel;
                            GameCanvas.roundNumber = 0;
                            GameCanvas.saveName = "";
                            GameCanvas.hearts = 0;
                            GameScreen.applySoundSetting();
                            GameCanvas.autoFire = false;
                            // All six button states are set to -1, and both upgrade pairs to 0.
                            for (int n = 0; n < 6; n++)
                                GameCanvas.buttonStates[n] = -1;
                            for (int n = 0; n < 2; n++)
                            {
                                GameCanvas.upgradeLevels[n][0] = 0;
                                GameCanvas.upgradeLevels[n][1] = 0;
                            }
                            // The defaults are written back at once as the record, and then screen
                            // 61 shows string 21.
                            GameCanvas.saveOrLoadRecord(true);
                            GameCanvas.showScreen(61);
                            return;
                        }
                        GameCanvas.pendingFlags |= 8;
                        GameCanvas.showScreen(23);
                        return;
                    }
                    if (GameCanvas.selectionIndex != 1)
                    {
                        GameCanvas.pendingFlags |= 2;
                        GameCanvas.selectionIndex = 3;
                        GameCanvas.showScreen(18);
                        return;
                    }
                    GameCanvas.showScreen(63);
                }
                else if (menuResult < 0)
                {
                    // Going back from screen 20 returns to the main menu with the title and menu
                    // box redrawn; going back from 22 returns to the options.
                    if (GameCanvas.gameState == 20)
                    {
                        GameCanvas.selectionIndex = 3;
                        GameCanvas.pendingFlags |= 3;
                        GameCanvas.showScreen(18);
                        return;
                    }
                    GameCanvas.showScreen(23);
                    GameCanvas.pendingFlags |= 0x9;
                    return;
                }
                GameCanvas.screenGraphics.setClip(0, 0, 176, 197);
                drawTitle(GameCanvas.screenGraphics, false);
                // The box is drawn only on request: string 18 above the two choices.
                if ((GameCanvas.pendingFlags & 4) == 0) return;
                GameCanvas.pendingFlags &= ~0x4;
                int lineHeight = ((GameCanvas.menuFont).frameOffsetY[0] & 0xff) + 2 + 3;
                GameScreen.drawFramedBox(33, 114, 110, 60, 19, 8 + 2 * lineHeight);
                (GameCanvas.menuFont).currentPalette = 1;
                (GameCanvas.menuFont).drawText(GameCanvas.screenGraphics, ResourcePack.getString(18), 88, 122, 17);
                for (int line = 0; line < 2; line++)
                {
                    GameCanvas.setSelected(line);
                    (GameCanvas.menuFont).drawText(GameCanvas.screenGraphics, ResourcePack.getString(19 + (1 - line)), 88, 122 + (line + 2) * lineHeight, 17);
                }
                return;
            }
            case 23:
                GameCanvas.selectionIndex = 0;
                GameScreen.clearKeys();
                GameCanvas.showScreen(24);
            case 24:
            {
                int menuResult;
                // Left and right (keys 3 and 4) also act on the current line, not only the select
                // key.
                if ((menuResult = GameScreen.handleMenuInput(3)) > 0 || GameCanvas.inputStates[3] < 0 || GameCanvas.inputStates[4] < 0)
                {
                    GameCanvas.pendingFlags |= 8;
                    switch (GameCanvas.selectionIndex)
                    {
                        case 0:
                        {
                            // Sound line: left sets 0 and right sets 2. Clips are updated only
                            // when the value has changed.
                            int previousVolume = GameCanvas.hearts;
                            if (GameCanvas.inputStates[3] < 0)
                                GameCanvas.hearts = 0;
                            else if (GameCanvas.inputStates[4] < 0)
                                GameCanvas.hearts = 2;
                            GameScreen.applySoundSetting();
                            if (previousVolume != GameCanvas.hearts)
                                ResourcePack.updateClipState(ResourcePack.playVolume, true);
                            break;
                        }
                        case 1:
                            // Second line: left turns autoFire off; right turns it on and calls
                            // GameScreen.vibrate(10).
                            if (GameCanvas.inputStates[3] < 0 && GameCanvas.autoFire)
                            {
                                GameCanvas.autoFire = !GameCanvas.autoFire;
                                break;
                            }
                            if (GameCanvas.inputStates[4] < 0 && !GameCanvas.autoFire)
                            {
                                GameCanvas.autoFire = !GameCanvas.autoFire;
                                GameScreen.vibrate(10);
                            }
                            break;
                        case 2:
                            GameCanvas.showScreen(21);
                            break;
                        default:
                            break;
                    }
                }
                else if (menuResult < 0)
                {
                    // Leaving the options saves the settings to the record and returns to the main
                    // menu.
                    GameCanvas.saveOrLoadRecord(true);
                    GameCanvas.showScreen(17);
                }
                GameCanvas.screenGraphics.setClip(0, 0, 176, 197);
                drawTitle(GameCanvas.screenGraphics, false);
                if ((GameCanvas.pendingFlags & 8) == 0) return;
                GameCanvas.pendingFlags &= ~8;
                GameScreen.drawFramedBox(33, 114, 110, 60, 19, 8);
                int lineHeight = ((GameCanvas.menuFont).frameOffsetY[0] & 0xff) + 2 + 3;
                for (int line = 0; line < 3; line++)
                {
                    GameCanvas.setSelected(line);
                    (GameCanvas.menuFont).drawText(GameCanvas.screenGraphics, ResourcePack.getString(11 + line), 55, 122 + line * lineHeight, 20);
                    String string = null;
                    switch (line)
                    {
                        case 0:
                            string = "";
                            string += GameCanvas.hearts > 0 ? "< " : "";
                            // Adds "< " before the value when left can change it and " >" after it
                            // when right can: sound on (2) shows "< " with string 19, and sound
                            // off shows string 20 with " >".
                            string += ResourcePack.getString(20 - (GameCanvas.hearts >> 1));
                            string += GameCanvas.hearts == 0 ? " >" : "";
                            break;
                        case 1:
                            string = "";
                            // autoFire shows string 19 when on and string 20 when off, with the
                            // arrows placed the same way.
                            string += GameCanvas.autoFire ? "< " : "";
                            string += ResourcePack.getString(19 + (GameCanvas.autoFire ? 0 : 1));
                            string += GameCanvas.autoFire ? "" : " >";
                            break;
                    }
                    if (string != null)
                        (GameCanvas.menuFont).drawText(GameCanvas.screenGraphics, string, 121, 122 + line * lineHeight, 24);
                }
                return;
            }
            // Help: string set 1 of /11 replaces the current strings, and the font's
            // frameOffsetY[0] byte plus 1 becomes the line spacing, kept in helpPages.
            case 25:
                (GameCanvas.menuFont).currentPalette = 0;
                ResourcePack.loadStrings("/11", 1);
                GameCanvas.helpPages = ((GameCanvas.menuFont).frameOffsetY[0] & 0xff) + 1;
                GameCanvas.selectionIndex = 0;
                GameCanvas.hintTimer = 0;
                GameCanvas.helpPage = 0;
                GameScreen.clearKeys();
                GameCanvas.showScreen(26);
            case 26:
            {
                // Key 14 leaves help and reloads string set 0 for the menus.
                if (GameCanvas.inputStates[14] < 0)
                {
                    ResourcePack.loadStrings("/11", 0);
                    GameCanvas.pendingFlags |= 0x3;
                    GameCanvas.showScreen(17);
                    return;
                }
                if (GameCanvas.inputStates[13] < 0)
                {
                    GameCanvas.helpPage += 14;
                    if (GameCanvas.helpPage >= 56)
                        GameCanvas.helpPage = 0;
                }
                GameCanvas.screenGraphics.setClip(0, 0, 176, 197);
                GameCanvas.screenGraphics.setColor(0);
                GameCanvas.screenGraphics.fillRect(0, 10, 176, 177);
                int y = 15;
                // Lines are drawn downward from y 15 at helpPages spacing. The bars at the top and
                // bottom are filled afterwards and cover any text outside rows 10 to 186.
                for (int line = GameCanvas.helpPage; line < GameCanvas.helpPage + 14 && line < 56; line++)
                {
                    String string = ResourcePack.getString(0 + line);
                    if (line == 3)
                        string = string + " " + ((MIDlet) GloftCATZ.instance).getAppProperty("MIDlet-Version");
                    (GameCanvas.menuFont).drawTextRestore(GameCanvas.screenGraphics, string, 88, y, 17);
                    y += GameCanvas.helpPages;
                }
                GameCanvas.screenGraphics.setColor(4013390);
                GameCanvas.screenGraphics.fillRect(0, 0, 176, 10);
                GameCanvas.screenGraphics.setColor(4013390);
                GameCanvas.screenGraphics.fillRect(0, 187, 176, 10);
                return;
            }
            case 29:
            case 30:
                // The first test is false in these states, so loading begins when
                // ResourcePack.isMuted() is false and either actionDelay is 0 or the sound setting
                // is 0.
                if (GameCanvas.gameState != 29 && GameCanvas.gameState != 30
                        || !ResourcePack.isMuted() && (GameCanvas.actionDelay == 0 || GameCanvas.hearts == 0))
                {
                    // From the menu (state 29), the title sprites and earlier assets are released,
                    // and savedSlot replaces lastTouchX unless it is -1. From state 30, the audio
                    // is reset.
                    if (GameCanvas.gameState == 29)
                    {
                        GameCanvas.menuBackSprite = null;
                        GameCanvas.menuFrontSprite = null;
                        GameFlow.clearAssets();
                        if (GameCanvas.savedSlot != -1)
                            GameCanvas.lastTouchX = GameCanvas.savedSlot;
                    }
                    else if (GameCanvas.gameState == 30)
                        GameScreen.resetAudio();
                    loadResources();
                    GameCanvas.hintTimer = -1;
                    GameCanvas.showScreen(32);
                    return;
                }
                // wait a few frames for the current clip to stop before loading
                if (GameCanvas.actionDelay == -1 && !ResourcePack.isMuted())
                {
                    GameCanvas.actionDelay = 10;
                    return;
                }
                // Otherwise one frame is counted off per call. While ResourcePack.isMuted() is
                // true and no count is running, the state just waits.
                if (GameCanvas.actionDelay > 0)
                {
                    GameCanvas.actionDelay--;
                    return;
                }
                return;
            case 32:
                // The first frame only draws the loading screen; after that, each frame runs one
                // of 24 load steps.
                if (!drawLoadingProgress(24)) return;
                GameScreen.runLoadStep(GameCanvas.hintTimer++);
                if (GameCanvas.hintTimer == 24)
                {
                    GameCanvas.showScreen(33);
                    // Plays the level's clip number from loadLevel, unless it is negative.
                    if (GameCanvas.dragStartY >= 0)
                        ResourcePack.playClip(GameCanvas.dragStartY, 1);
                    // Mode-specific setup: in mode 0 some levels adjust actors and stats, and mode
                    // 2 applies adjustStat(5, 2000).
                    switch (GameCanvas.lastTouchX)
                    {
                        case 0:
                            if (GameCanvas.level == 1)
                            {
                                (GameCanvas.actors[3]).targetPos[0] = -1;
                                (GameCanvas.actors[3]).setPartAnim(0, 0);
                                (GameCanvas.actors[4]).targetPos[0] = -1;
                                (GameCanvas.actors[4]).setPartAnim(0, 0);
                            }
                            // 38400 is 150 << 8, in the 8-bit fixed-point form that updateSpeed
                            // adds to and truncates.
                            if (GameCanvas.level == 22)
                                GameCanvas.highScore = 38400;
                            if (GameCanvas.level == 44)
                                GameCanvas.actors[0].stats[7] = GameCanvas.actors[0].stats[7] / 2;
                            if (GameCanvas.level < 25)
                                GameCanvas.levelUnlocks[0] &= ~0x1;
                            // With musicOn set above level 22, updateSpeed adds 1608 on each of 16
                            // frames, 25728 in all, which leaves a gain of 100 after the fraction
                            // is cut when the score had no fraction before. musicOn is cleared
                            // either way.
                            if (GameCanvas.musicOn && GameCanvas.level > 22)
                            {
                                GameCanvas.frameIndex = 1608;
                                GameCanvas.timer = 16;
                                GameCanvas.hudSprite.setSequence(0);
                            }
                            GameCanvas.musicOn = false;
                            break;
                        case 2:
                            (GameCanvas.actors[0]).adjustStat(5, 2000);
                            break;
                    }
                    // The script number is 2 plus the play mode.
                    GameScreen.runScript(2 + GameCanvas.lastTouchX, 0);
                    GameScreen.beginLevel();
                    GameCanvas.lastMessage = null;
                    GameCanvas.titleText = null;
                }
                return;
            // Level play, together with the overlay states that share its per-frame update.
            case 33:
            case 34:
            case 35:
            case 36:
            case 64:
            case 65:
            case 67:
            case 69:
            case 70:
            {
                // Key 13 opens the menu in states 33 and 34 unless cursorY is 5 or the level is
                // won or loading; key 14 closes it in states 35 and 36.
                if (GameCanvas.lastSave > 0)
                    GameCanvas.lastSave--;
                if (GameCanvas.inputStates[13] < 0 && GameCanvas.cursorY != 5 && !GameCanvas.isWon && !GameCanvas.loading)
                {
                    if (GameCanvas.gameState == 33 || GameCanvas.gameState == 34)
                        GameCanvas.toggleMenu(true);
                }
                else if (GameCanvas.inputStates[14] < 0 && (GameCanvas.gameState == 35 || GameCanvas.gameState == 36))
                {
                    GameCanvas.toggleMenu(false);
                }
                // Level countdowns run only in state 33 with no exit timer, no dialog, no pause
                // and no win, and with stepsLeft equal to the play mode.
                if (GameCanvas.gameState == 33 && GameCanvas.exitTimer < 0 && GameCanvas.dialogCode == -1
                        && !GameCanvas.showHud && !GameCanvas.isWon && GameCanvas.stepsLeft == GameCanvas.lastTouchX)
                {
                    // tilesVisited counts down only while actor 1 is absent or has animId 1;
                    // reaching zero runs script 7.
                    if (GameCanvas.tilesVisited > 0 && (GameCanvas.actors[1] == null || GameCanvas.actors[1].animId == 1))
                    {
                        GameCanvas.tilesVisited--;
                        if (GameCanvas.tilesVisited <= 0)
                            GameScreen.runScript(7, 0);
                    }
                    if (GameCanvas.pathIndex > 0)
                        GameCanvas.pathIndex--;
                    // While roundNumber is positive it counts down, and on reaching zero it shows
                    // a dialog with chainCount and targetCount and restarts at 560.
                    if (GameCanvas.roundNumber > 0)
                    {
                        GameCanvas.roundNumber--;
                        if (GameCanvas.roundNumber <= 0)
                        {
                            GameScreen.showDialog(0, GameCanvas.chainCount, -1, 1, -1, GameCanvas.targetCount, null, -1);
                            GameCanvas.roundNumber = 560;
                        }
                    }
                }
                // comboScratch is a queue of actor indices. When its head is 6, the cursor actor
                // is first moved onto actor 6 and inMenu is set. Only when the cursor already
                // stands there and inMenu is false is dialog 62 shown, the slot removed and the
                // queue shifted left with -1 filling the end, so [6] becomes [-1].
                if (GameCanvas.gameState == 33 && GameCanvas.lastTouchX == 0
                        && GameCanvas.missCount != 7 && !GameCanvas.isTransitioning
                        && GameCanvas.comboScratch[0] == 6)
                {
                    GameCanvas.actors[GameCanvas.comboScratch[0]].behaviorFlags &= ~0x1;
                    if (GameCanvas.actors[2].posX != GameCanvas.actors[GameCanvas.comboScratch[0]].posX
                            || GameCanvas.actors[2].posY != GameCanvas.actors[GameCanvas.comboScratch[0]].posY)
                    {
                        GameCanvas.inMenu = true;
                        (GameCanvas.actors[2]).posX = (GameCanvas.actors[GameCanvas.comboScratch[0]]).posX;
                        (GameCanvas.actors[2]).posY = (GameCanvas.actors[GameCanvas.comboScratch[0]]).posY;
                    }
                    if (!GameCanvas.inMenu)
                    {
                        GameScreen.showDialog(0, 62, -1, 1, -1, 1, null, -1);
                        GameFlow.removeSlot(GameCanvas.comboScratch[0]);
                        System.arraycopy(GameCanvas.comboScratch, 1, GameCanvas.comboScratch, 0, GameCanvas.comboScratch.length - 1);
                        GameCanvas.comboScratch[GameCanvas.comboScratch.length - 1] = -1;
                    }
                }
                // A break out of this labelled block skips the shared key handling and the
                // decideNextAction call at its end.
                inputDone:
                {
                    // Mode 1 of lastTouchX only advances the intro and skips the player modes
                    // below.
                    if (GameCanvas.lastTouchX == 1)
                    {
                        GameFlow.advanceIntro();
                    }
                    else if (GameCanvas.gameState == 33 && (GameCanvas.exitTimer < 0 || GameCanvas.dialogCode != -1))
                    {
                        // Outside a transition, key 14 switches modes: from mode 0 to mode 1 from
                        // level 30 on, with script 24, and from mode 1 back to mode 0 with redraw
                        // bits 0xb.
                        if (GameCanvas.inputStates[14] < 0 && !GameCanvas.isTransitioning)
                        {
                            GameScreen.clearPopup();
                            if (GameCanvas.missCount == 0)
                            {
                                if (GameCanvas.level >= 30)
                                {
                                    setPlayerMode(1);
                                    GameScreen.runScript(24, 0);
                                }
                            }
                            else if (GameCanvas.missCount == 1)
                            {
                                setPlayerMode(0);
                                GameCanvas.redrawFlags |= 0xb;
                            }
                        }
                        else
                        {
                            // Other frames dispatch on the player mode. Only mode 0, and mode 4
                            // when neither of its keys acts, reach the shared key handling below.
                            switch (GameCanvas.missCount)
                            {
                                case 0:
                                    break;
                                case 1:
                                    GameCanvas.handleInput();
                                    break inputDone;
                                case 2:
                                    GameCanvas.showScreen(33);
                                    GameFlow.updateMovement();
                                    break inputDone;
                                case 3:
                                    GameFlow.updateCamera();
                                    break inputDone;
                                case 4:
                                {
                                    // Computes whole-unit distances to path node 11 from the 8-bit
                                    // fixed-point positions as |(pathX[11] - posX) >> 8|. The
                                    // shift binds tighter than the comparison, so the sign test is
                                    // on the shifted value.
                                    int distX = GameCanvas.pathX[11] - (GameCanvas.actors[2]).posX >> 8 < 0
                                            ? -(GameCanvas.pathX[11] - (GameCanvas.actors[2]).posX >> 8)
                                            : GameCanvas.pathX[11] - (GameCanvas.actors[2]).posX >> 8;
                                    int distY = GameCanvas.pathY[11] - (GameCanvas.actors[2]).posY >> 8 < 0
                                            ? -(GameCanvas.pathY[11] - (GameCanvas.actors[2]).posY >> 8)
                                            : GameCanvas.pathY[11] - (GameCanvas.actors[2]).posY >> 8;
                                    // Key 6 runs script 30, clears the cat sprite's sequence and
                                    // actor 0's action, and calls resetLevel.
                                    if (GameCanvas.inputStates[6] == 1)
                                    {
                                        GameScreen.runScript(30, 0);
                                        GameCanvas.catSprite.sequence = -1;
                                        GameCanvas.actors[0].timer = 0;
                                        GameCanvas.actors[0].actionState = -1;
                                        GameCanvas.actors[0].active = true;
                                        GameCanvas.setTurnPhase(0);
                                        GameCanvas.resetLevel();
                                        GameCanvas.waitingInput = false;
                                        GameCanvas.waitTimer = 0;
                                        break inputDone;
                                    }
                                    // Key 5 within 5 units of the node on both axes starts stage 4
                                    // at the cursor.
                                    if (GameCanvas.inputStates[5] == 1 && distX < 5 && distY < 5)
                                    {
                                        GameCanvas.actors[0].animId = 67;
                                        GameCanvas.stageTarget = GameCanvas.actors[2];
                                        GameCanvas.startStage((GameCanvas.actors[2]), 4, 3, 1);
                                        break inputDone;
                                    }
                                    break;
                                }
                                case 5:
                                    handleInput();
                                    break inputDone;
                                case 6:
                                    // Mode 6: confirming where getTileAt returns -1 for actor 0's
                                    // position ends the mode, sets animations 18 and 14 on the
                                    // cursor and the focused unit, and drops the focus.
                                    GameFlow.processTurn(false);
                                    if (GameCanvas.inputStates[5] < 0
                                            && GameCanvas.getTileAt((GameCanvas.actors[0]).posX, (GameCanvas.actors[0]).posY) == -1)
                                    {
                                        setPlayerMode(-1);
                                        (GameCanvas.actors[2]).animId = 18;
                                        (GameCanvas.focusedActor).animId = 14;
                                        GameCanvas.focusedActor = null;
                                    }
                                    break inputDone;
                                case 7:
                                {
                                    GameFlow.processTurn(false);
                                    // The hint animation is hidden when it restarts, and shown
                                    // again with sequence 2 once killCount, set to 60, has counted
                                    // down by one per call.
                                    if (GameCanvas.hintRestart)
                                    {
                                        GameCanvas.killCount = 60;
                                        GameCanvas.hintSprite.setSequence(-1);
                                    }
                                    if (GameCanvas.killCount-- <= 0)
                                        GameCanvas.hintSprite.setSequence(2);
                                    if (GameCanvas.inputStates[5] < 0
                                            && GameCanvas.getTileAt((GameCanvas.actors[2]).posX, (GameCanvas.actors[2]).posY) == -1)
                                    {
                                        // The drop spot is lastActor's position.
                                        int dropX = (GameCanvas.lastActor).posX;
                                        int dropY = (GameCanvas.lastActor).posY;
                                        // Placement needs the drop tile to differ from actor 0's,
                                        // and from those of actors 4 and 3 unless the placed actor
                                        // is of that type. Actor 6 is checked the same way unless
                                        // the placed actor is of type 6.
                                        boolean bool = GameCanvas.isDifferentTile((GameCanvas.actors[0]).posX, (GameCanvas.actors[0]).posY, dropX, dropY);
                                        if ((GameCanvas.lastActor).unitType != 4)
                                            bool = bool && GameCanvas.isDifferentTile((GameCanvas.actors[4]).posX, (GameCanvas.actors[4]).posY, dropX, dropY);
                                        if ((GameCanvas.lastActor).unitType != 3)
                                            bool = bool && GameCanvas.isDifferentTile((GameCanvas.actors[3]).posX, (GameCanvas.actors[3]).posY, dropX, dropY);
                                        boolean placeable;
                                        if ((GameCanvas.lastActor).unitType != 6)
                                        {
                                            placeable = bool && GameCanvas.isDifferentTile((GameCanvas.actors[6]).posX, (GameCanvas.actors[6]).posY, dropX, dropY);
                                        }
                                        else
                                        {
                                            // A type 6 actor instead needs the cursor's right,
                                            // left and lower neighbour tiles to be impassable.
                                            // Tiles are 11 whole units wide: posX 2816 is 11
                                            // units, tile 1, so the tiles checked are (2, y), (0,
                                            // y) and (1, y + 1).
                                            placeable = bool
                                                    && !GameCanvas.isPassable(((GameCanvas.actors[2]).posX >> 8) / 11 + 1, ((GameCanvas.actors[2]).posY >> 8) / 11)
                                                    && !GameCanvas.isPassable(((GameCanvas.actors[2]).posX >> 8) / 11 - 1, ((GameCanvas.actors[2]).posY >> 8) / 11)
                                                    && !GameCanvas.isPassable(((GameCanvas.actors[2]).posX >> 8) / 11, ((GameCanvas.actors[2]).posY >> 8) / 11 + 1);
                                        }
                                        // Nothing is placed while hasItem(211) is true.
                                        if (placeable && !GameCanvas.hasItem(211))
                                        {
                                            GameScreen.runScript(20, 0);
                                            if ((GameCanvas.lastActor).unitType != 3
                                                    && (GameCanvas.lastActor).unitType != 4)
                                            {
                                                // A type 6 actor stores its position in
                                                // scoreTable[0] and queues action 12 for actor 0,
                                                // raising its wait by 8; types 3 and 4 get animId 10
                                                // instead.
                                                if ((GameCanvas.lastActor).unitType == 6)
                                                {
                                                    GameCanvas.scoreTable[0][0] = (GameCanvas.lastActor).posX;
                                                    GameCanvas.scoreTable[0][1] = (GameCanvas.lastActor).posY;
                                                    (GameCanvas.actors[0]).savedIndex = 3;
                                                    (GameCanvas.actors[0]).nextAction = 12;
                                                    (GameCanvas.actors[0]).waitTimer += 8;
                                                }
                                            }
                                            else
                                                (GameCanvas.lastActor).animId = 10;
                                            (GameCanvas.hintSprite).setSequence(-1);
                                            (GameCanvas.lastActor).restoreFrame(-1);
                                            GameCanvas.lastActor = null;
                                            setPlayerMode(0);
                                        }
                                    }
                                    break inputDone;
                                }
                                default:
                                    break inputDone;
                            }
                            // Shared key handling in state 33. Key 11 toggles soundOn (except on
                            // levels 22 to 27) and shows it on the cursor as animId 0 or 2. Key 12
                            // opens screen 66 on levels 21 and 49 once tilesVisited is 0. Any of
                            // keys 1 to 4 or 7 to 10 turns soundOn off.
                            if (GameCanvas.gameState == 33)
                            {
                                if (GameCanvas.inputStates[11] < 0 && (GameCanvas.level < 22 || GameCanvas.level >= 28))
                                {
                                    GameCanvas.soundOn = !GameCanvas.soundOn;
                                    if (GameCanvas.soundOn)
                                        (GameCanvas.actors[2]).animId = 0;
                                    else (GameCanvas.actors[2]).animId = 2;
                                }
                                else if (GameCanvas.inputStates[12] < 0 && GameCanvas.tilesVisited == 0)
                                {
                                    if (GameCanvas.level == 21 || GameCanvas.level == 49)
                                        GameCanvas.showScreen(66);
                                }
                                else if (GameCanvas.soundOn && (GameCanvas.inputStates[7] == 1 || GameCanvas.inputStates[8] == 1
                                        || GameCanvas.inputStates[9] == 1 || GameCanvas.inputStates[10] == 1 || GameCanvas.inputStates[1] == 1
                                        || GameCanvas.inputStates[2] == 1 || GameCanvas.inputStates[3] == 1 || GameCanvas.inputStates[4] == 1))
                                {
                                    GameCanvas.soundOn = false;
                                    (GameCanvas.actors[2]).animId = 2;
                                }
                            }
                            // With soundOn clear, and outside mode 2, the next action is decided.
                            if (!GameCanvas.soundOn && GameCanvas.missCount != 2)
                                GameFlow.decideNextAction();
                        }
                    }
                    else if (GameCanvas.gameState != 33 && GameCanvas.missCount == 1)
                    {
                        GameCanvas.redrawFlags |= 0xb;
                    }
                }
                // Actor 0 updates only while maskBytes[1], read by loadLevel, is nonzero.
                if (GameCanvas.gameState == 33 && GameCanvas.maskBytes[1] != 0)
                    (GameCanvas.actors[0]).update();
                // Mode 1 fills the screen with a fixed colour instead of updating the camera; the
                // camera is also left alone while loading or after a win.
                if (GameCanvas.lastTouchX != 1)
                {
                    if (!GameCanvas.loading && !GameCanvas.isWon)
                        GameScreen.updateCamera();
                }
                else
                {
                    GameCanvas.screenGraphics.setClip(0, 0, 176, 197);
                    GameCanvas.screenGraphics.setColor(6863096);
                    GameCanvas.screenGraphics.fillRect(0, 0, 176, 197);
                }
                // The player is not drawn in modes 1 and 3.
                if (GameCanvas.missCount != 1 && GameCanvas.missCount != 3)
                    GameFlow.drawPlayer();
                // The hint sprite is clipped to rows 11 to 176. It follows the first part of
                // lastActor, or stands at (starCount, sparkleTimer) converted to fixed point when
                // there is no lastActor.
                if (GameCanvas.hintSprite != null && GameCanvas.hintSprite.sequence != -1
                        && GameCanvas.gameState == 33)
                {
                    GameCanvas.screenGraphics.setClip(0, 11, 176, 166);
                    if (GameCanvas.lastActor != null)
                    {
                        GameCanvas.hintSprite.fixedX = (GameCanvas.lastActor).parts[0].fixedX;
                        GameCanvas.hintSprite.fixedY = (GameCanvas.lastActor).parts[0].fixedY;
                    }
                    else
                    {
                        GameCanvas.hintSprite.fixedX = GameCanvas.starCount << 8;
                        GameCanvas.hintSprite.fixedY = GameCanvas.sparkleTimer << 8;
                    }
                    GameCanvas.hintSprite.paint(GameCanvas.screenGraphics);
                    GameCanvas.hintSprite.advance();
                    GameCanvas.screenGraphics.setClip(0, 0, 176, 197);
                }
                if (GameCanvas.overlaySprite != null && GameCanvas.overlaySprite.sequence != -1)
                {
                    GameCanvas.overlaySprite.paint(GameCanvas.screenGraphics);
                    GameCanvas.overlaySprite.advance();
                }
                // updateSpeed runs the score count-up started by states 32 and 68.
                updateSpeed();
                GameScreen.drawHud();
                GameFlow.drawPointer(1, GameCanvas.targetX, GameCanvas.targetY);
                // State 67 wipes the screen black from the left at 11 pixels per tick. When
                // tickCounter reaches 16 the fill is the full 176 pixels wide, and the next level
                // starts through screen 30.
                if (GameCanvas.gameState == 67 && GameCanvas.hitFlash == 0)
                {
                    GameCanvas.screenGraphics.setColor(0);
                    GameCanvas.screenGraphics.fillRect(0, 0, GameCanvas.tickCounter * 11, 197);
                    if (GameCanvas.tickCounter == 16)
                    {
                        GameCanvas.level++;
                        GameCanvas.highestLevel = GameCanvas.level;
                        GameCanvas.savedSlot = -1;
                        GameCanvas.musicOn = true;
                        GameCanvas.touchMode = GameCanvas.lastTouchX;
                        GameCanvas.showScreen(30);
                    }
                    GameCanvas.tickCounter++;
                }
                GameFlow.checkEndState();
                GameScreen.tick();
                GameCanvas.updateMenu();
                // The two countdowns run one after the other: secondaryCountdown moves only once
                // primaryCountdown is below zero.
                if (GameCanvas.gameState == 33)
                {
                    if (GameCanvas.primaryCountdown >= 0)
                        GameCanvas.primaryCountdown--;
                    else if (GameCanvas.secondaryCountdown >= 0)
                        GameCanvas.secondaryCountdown--;
                }
                // When gameEnded is set, the current mode moves to touchMode, lastTouchY becomes
                // the new mode, and screen 30 reloads.
                if (GameCanvas.gameEnded)
                {
                    GameCanvas.touchMode = GameCanvas.lastTouchX;
                    GameCanvas.lastTouchX = GameCanvas.lastTouchY;
                    GameCanvas.showScreen(30);
                }
                return;
            }
            // In these overlay states, the state saved before them decides whether the race or the
            // direction round keeps running.
            case 40:
                if (GameCanvas.savedState == 51)
                {
                    updateRace();
                    return;
                }
                if (GameCanvas.savedState == 48)
                {
                    runGameStep();
                    return;
                }
                return;
            case 41:
            case 42:
                if (GameCanvas.lastState == 51)
                {
                    updateRace();
                    return;
                }
                if (GameCanvas.lastState == 48)
                {
                    runGameStep();
                    return;
                }
                return;
            // The direction round loads in 6 steps, the race in 8 and screen 73 in 5. Each loader
            // first calls loadResources and then shows a loading screen counted in hintTimer.
            case 46:
                GameScreen.resetAudio();
                loadResources();
                GameCanvas.hintTimer = -1;
                GameCanvas.showScreen(47);
                return;
            case 47:
                if (!drawLoadingProgress(6)) return;
                GameFlow.onPhaseChange();
                GameCanvas.hintTimer++;
                if (GameCanvas.hintTimer >= 6)
                    GameCanvas.showScreen(48);
                return;
            case 48:
                runGameStep();
                return;
            case 49:
                GameScreen.resetAudio();
                loadResources();
                GameCanvas.hintTimer = -1;
                GameCanvas.showScreen(50);
                return;
            case 50:
                if (!drawLoadingProgress(8)) return;
                initScene();
                GameCanvas.hintTimer++;
                if (GameCanvas.hintTimer >= 8)
                    GameCanvas.showScreen(51);
                return;
            case 51:
                updateRace();
                return;
            // After progress is erased, string 21 shows for 16 frames or until key 5 is pressed,
            // and then the main menu opens on item 1.
            case 61:
                GameCanvas.selectionIndex = 0;
                GameScreen.clearKeys();
                GameCanvas.actionDelay = 16;
                GameCanvas.showScreen(62);
            case 62:
            {
                int lineHeight = (GameCanvas.menuFont).frameOffsetY[0] & 0xff;
                GameScreen.drawFramedBox(33, 114, 110, 60, 19, 8 + lineHeight);
                (GameCanvas.menuFont).drawText(GameCanvas.screenGraphics, ResourcePack.getString(21), 88, 122 + lineHeight + 1, 17);
                GameCanvas.actionDelay--;
                if (GameCanvas.inputStates[5] >= 0 && GameCanvas.actionDelay != 0) return;
                GameCanvas.selectionIndex = 1;
                GameCanvas.showScreen(18);
                return;
            }
            // Stops the audio and shows screen -1.
            case 63:
                GameScreen.resetAudio();
                GameCanvas.showScreen(-1);
                return;
            case 66:
                setPlayerMode(-1);
                GameCanvas.tickCounter = 0;
                GameCanvas.showHud = true;
                GameCanvas.showScreen(67);
                return;
            // The reward sprite is placed at (88, 98) (22528 = 88 << 8, 25088 = 98 << 8), and a
            // count-up of 1608 over 16 frames starts, as in state 32.
            case 68:
                GameCanvas.rewardSprite.fixedX = 22528;
                GameCanvas.rewardSprite.fixedY = 25088;
                GameCanvas.rewardSprite.sheet = GameCanvas.stageLayers[24];
                GameCanvas.rewardSprite.setSequence(0);
                GameCanvas.timer = 16;
                GameCanvas.frameIndex = 1608;
                GameCanvas.showScreen(69);
                return;
            case 71:
                GameScreen.resetAudio();
                loadResources();
                GameCanvas.hintTimer = -1;
                GameCanvas.showScreen(72);
                return;
            case 72:
                if (!drawLoadingProgress(5)) return;
                GameScreen.onStageChange();
                GameCanvas.hintTimer++;
                if (GameCanvas.hintTimer >= 5)
                {
                    GameCanvas.menuIndex = -1;
                    GameCanvas.menuMode = 0;
                    GameCanvas.loading = true;
                    GameCanvas.showScreen(73);
                    GameCanvas.setSoftKeys(ResourcePack.getString(51), ResourcePack.getString(4));
                }
                return;
            case 73:
                GameScreen.render();
                return;
            // Boot: clears the screen and sets up 2500 ms and the steps below. With hintTimer at
            // -1, the first frame's step does nothing.
            case 74:
                GameScreen.clearKeys();
                GameCanvas.screenGraphics.setColor(0);
                GameCanvas.screenGraphics.fillRect(0, 0, 176, 197);
                GameCanvas.hintTimer = -1;
                GameCanvas.startTime = 2500L;
                GameCanvas.showScreen(75);
            // Steps: 0 draws the splash picture from /3, 1 makes room for 29 stage sheets, 2 reads
            // the collision grid and path nodes from /16, and 3 loads the save or sets defaults.
            case 75:
                switch (GameCanvas.hintTimer)
                {
                    case 0:
                        GameCanvas.loadDataFile("/3", 0);
                        GameCanvas.loadedStage.drawFrame(GameCanvas.screenGraphics, 0, 88, 98, 0, 0, 0);
                        break;
                    case 1:
                        GameCanvas.stageLayers = new SpriteSheet[29];
                        break;
                    case 2:
                        ResourcePack.openPack("/16");
                        GameCanvas.collisionGrid = GameCanvas.readShortMatrix(0);
                        GameCanvas.pathNodes = GameCanvas.readIntMatrix(1);
                        ResourcePack.closePack();
                        break;
                    case 3:
                    {
                        boolean loaded;
                        // With no saved record, defaults are set, and needsRedraw makes the menu
                        // draw its box on each frame.
                        if (!(loaded = GameCanvas.saveOrLoadRecord(false)))
                        {
                            GameCanvas.saveName = "";
                            GameCanvas.level = 0;
                            GameCanvas.highestLevel = GameCanvas.level;
                            GameCanvas.maxLives = 0;
                            GameCanvas.hearts = 2;
                            GameCanvas.autoFire = false;
                            GameCanvas.needsRedraw = true;
                            GameScreen.applySoundSetting();
                        }
                        // saves made on these levels resume at the following one
                        if (GameCanvas.level != 21 && GameCanvas.level != 34 && GameCanvas.level != 39
                                && GameCanvas.level != 46 && GameCanvas.level != 49 && GameCanvas.level < 54)
                            break;
                        // The save moves on to the next level, as when a level is finished in
                        // state 67, and is written back.
                        GameCanvas.level++;
                        GameCanvas.highestLevel = GameCanvas.level;
                        GameCanvas.savedSlot = -1;
                        GameCanvas.musicOn = true;
                        GameCanvas.touchMode = GameCanvas.lastTouchX;
                        GameCanvas.saveOrLoadRecord(true);
                        break;
                    }
                    default:
                        break;
                }
                GameCanvas.hintTimer++;
                GameCanvas.startTime -= GameCanvas.accumulatedTime;
                // Both conditions must hold, so boot takes at least six frames and at least 2500
                // ms.
                if (GameCanvas.startTime <= 0L && GameCanvas.hintTimer >= 5)
                {
                    GameCanvas.hintTimer = 0;
                    GameCanvas.showScreen(5);
                }
                return;
            // Prepares the menu of screen 77. With lastDifficulty 4, set after a won race or
            // direction round, the soft keys show string 50.
            case 76:
                GameScreen.prepareMenu();
                GameCanvas.showScreen(77);
                if (GameCanvas.lastDifficulty == 4)
                    GameCanvas.setSoftKeys(ResourcePack.getString(50), " ");
            case 77:
                // Draws only when GameScreen.updateState returns true.
                if (!GameScreen.updateState()) return;
                GameCanvas.drawTitleScreen();
                GameScreen.tick();
                return;
            default:
                return;
        }
    }

    /**
     * Sets the player mode, missCount, and restarts modeTimer at 100. Mode 0 marks the cursor
     * actor with extraB 1. Mode 1 needs one of the low three bits of levelUnlocks[0]; without them
     * it falls back to mode 0 and returns before touching the cursor. Otherwise it selects slot 0,
     * clears extraB and plays sequence 15 once on the cat sprite.
     */
    static final void setPlayerMode(int mode)
    {
        GameCanvas.missCount = mode;
        GameCanvas.modeTimer = 100;
        if (GameCanvas.missCount == 0 && (GameCanvas.actors[2]) != null)
            (GameCanvas.actors[2]).extraB = 1;
        else if (GameCanvas.missCount == 1)
        {
            if ((GameCanvas.levelUnlocks[0] & 0x7) == 0)
            {
                GameCanvas.missCount = 0;
                return;
            }
            GameCanvas.activeSlot = 0;
            (GameCanvas.actors[2]).extraB = 0;
            GameCanvas.catSprite.loops = false;
            GameCanvas.catSprite.forceSequence(15);
        }
    }

    /**
     * Returns the index of the first key with a positive state, checking keys in the order 1, 2,
     * 3, 4, 8, 10, 9, 7 and numbering them 0 to 7 in that order. Returns -1 when no key has a
     * positive state.
     */
    static final int getPressedKeyIndex()
    {
        int i = -1;
        if (GameCanvas.inputStates[1] > 0)
            i = 0;
        else if (GameCanvas.inputStates[2] > 0)
            i = 1;
        else if (GameCanvas.inputStates[3] > 0)
            i = 2;
        else if (GameCanvas.inputStates[4] > 0)
            i = 3;
        else if (GameCanvas.inputStates[8] > 0)
            i = 4;
        else if (GameCanvas.inputStates[10] > 0)
            i = 5;
        else if (GameCanvas.inputStates[9] > 0)
            i = 6;
        else if (GameCanvas.inputStates[7] > 0)
            i = 7;
        return i;
    }

    /**
     * Draws the title background only when bit 0x1 of pendingFlags requests it, then clears the
     * bit. With animate set, two sprites play, and each picks a new random sequence when its
     * current one ends: the back sprite from randomRange(6, 13), the front one 20 or 22. Both
     * sprites must exist when animate is true.
     */
    private static void drawTitle(Graphics graphics, boolean animate)
    {
        if ((GameCanvas.pendingFlags & 0x1) == 0) return;
        graphics.setColor(10344190);
        graphics.fillRect(0, 0, 176, 197);
        graphics.setColor(17794);
        graphics.fillRect(0, 0, 176, 20);
        GameCanvas.loadedStage.drawFrame(graphics, 0, 88, 20, 0, 0, 0);
        if (animate)
        {
            if (GameCanvas.menuBackSprite.isAtEnd())
                GameCanvas.menuBackSprite.setSequence(ResourcePack.randomRange(6, 13));
            GameCanvas.menuBackSprite.paint(graphics);
            GameCanvas.menuBackSprite.advance();
            if (GameCanvas.menuFrontSprite.isAtEnd())
                GameCanvas.menuFrontSprite.setSequence((0 == ResourcePack.randomRange(0, 2)) ? 20 : 22);
            GameCanvas.menuFrontSprite.paint(graphics);
            GameCanvas.menuFrontSprite.advance();
        }
        graphics.setColor(17794);
        graphics.fillRect(0, 182, 176, 15);
        (GameCanvas.menuFont).currentPalette = 2;
        (GameCanvas.menuFont).drawText(graphics, "(C) 2007 EXAMPLE STUDIO", 88, 190, 3);
        GameCanvas.pendingFlags &= ~0x1;
    }

    /**
     * Draws a loading screen and its bar for a load of steps steps. On the first call (hintTimer
     * -1), it draws the background, the title and a random tip, sets hintTimer to 0 and returns
     * false, so the caller runs no step on that frame. Later calls redraw the bar and return true.
     * It needs stageBuffer and the strings that loadResources loads.
     */
    private static boolean drawLoadingProgress(int steps) {
        if (GameCanvas.hintTimer == -1) {
            GameCanvas.screenGraphics.setClip(0, 0, 176, 197);
            GameCanvas.screenGraphics.setColor(6863096);
            GameCanvas.screenGraphics.fillRect(0, 0, 176, 197);
            GameCanvas.titleText = ResourcePack.getString(0);
            GameCanvas.menuFont.currentPalette = 0;
            GameCanvas.menuFont.drawText(GameCanvas.screenGraphics,
                    GameCanvas.titleText, 88, 151, 20);
            int messageId;
            // Tips come from wider string ranges as levels rise: randomRange(1, 8) below level 22,
            // (1, 13) below level 40, and (1, 14) after that.
            if (GameCanvas.level < 22)
                messageId = ResourcePack.randomRange(1, 8);
            else if (GameCanvas.level < 40)
                messageId = ResourcePack.randomRange(1, 13);
            else
                messageId = ResourcePack.randomRange(1, 14);
            GameCanvas.lastMessage = ResourcePack.getString(messageId);
            GameCanvas.lastMessage
                    = GameCanvas.wrapText(GameCanvas.lastMessage, 110);
            GameCanvas.menuFont.drawText
                    (GameCanvas.screenGraphics, GameCanvas.lastMessage, 88, 60, 3);
            // The loaded strings are dropped once the title and tip have been read.
            ResourcePack.clearStrings();
        }
        boolean lastStep;
        int barWidth;
        // The bar is hintTimer * 160 / steps pixels wide and full on the last step; with 24 steps,
        // step 12 gives 80.
        if (lastStep = (GameCanvas.hintTimer == steps - 1)) barWidth = 160;
        else barWidth = GameCanvas.hintTimer * 160 / steps;
        GameCanvas.screenGraphics.setClip(8, 160, 160, 44);
        GameCanvas.screenGraphics.setColor(14346746);
        GameCanvas.screenGraphics.fillRect(8, 160, barWidth, 44);
        GameCanvas.stageBuffer.drawFrame(GameCanvas.screenGraphics, 1,
                88, 98, 0, 0, 0);
        // The sheet is released on the last step. Each loader in updateAndDraw calls loadResources
        // again before the next use.
        if (lastStep) GameCanvas.stageBuffer = null;
        else if (GameCanvas.hintTimer == -1) {
            GameCanvas.hintTimer = 0;
            return false;
        }
        return true;
    }

    /**
     * Loads the loading-screen sheet from entry 0 of /7 into stageBuffer, and string set 3 of /11;
     * drawLoadingProgress uses both.
     */
    private static void loadResources()
    {
        ResourcePack.openPack("/7");
        byte[] data = ResourcePack.loadEntry(0);
        GameCanvas.stageBuffer = new SpriteSheet();
        GameCanvas.stageBuffer.loadData(data, 0);
        ResourcePack.closePack();
        ResourcePack.loadStrings("/11", 3);
    }

    /**
     * Runs a count-up of highScore, which is kept in 8-bit fixed point. While timer is positive,
     * each call adds frameIndex and requests a redraw with bit 0x8.
     */
    static void updateSpeed()
    {
        if (GameCanvas.timer > 0)
        {
            GameCanvas.timer--;
            GameCanvas.highScore += GameCanvas.frameIndex;
            // The cap 25599744 is 99999 << 8.
            if (GameCanvas.highScore > 25599744)
                GameCanvas.highScore = 25599744;
            GameCanvas.redrawFlags |= 0x8;
            if (GameCanvas.timer == 0)
            {
                // On the last frame the fraction is cut off (for example, 25728 becomes 25600),
                // and hudSprite is hidden.
                GameCanvas.highScore = GameCanvas.highScore >> 8 << 8;
                if (GameCanvas.hudSprite != null)
                    GameCanvas.hudSprite.setSequence(-1);
            }
        }
    }
}
