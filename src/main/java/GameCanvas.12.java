/*
 * Runs one screen of a Canvas game through static state: loadScene builds its sprites in steps
 * chosen by depth, updateState2 advances a sub-state held in hintX once per tick, and
 * paintState draws whichever sub-state is current. Sub-state 0 routes to 1 or 2 from storyProgress or
 * menuCursor; 2 is a two-row menu, 3 a result panel, and 4 an animated scene with three figures,
 * three balls and a bar. exitRequest counts ticks since a sub-state began, and both the update and
 * paint code key one-off work to its values 0 and 1. Leaving the screen calls resetSession2 and
 * releaseSprites, sets gameState and makes updateState2 return false.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
        extends Canvas
        implements Runnable {
    /**
     * Each call does one loading step chosen by depth, so the screen is built across calls with
     * depth 0 to 4. The steps share an open pack: depth 1 opens "/12" and leaves it open, depths 2
     * and 3 read entries 2 to 5 from it, and depth 3 closes it before reading "/13". Running the
     * steps out of order would read from the wrong pack.
     */
    static final void loadScene() {
        switch (depth) {
            case 0:
                loadScreen(52);
                exitMarker = new Actor(sprites[52], 104, 104, null);
                exitMarker.flags |= 0x40;
                break;
            case 1:
                // The pack stays open on purpose because depths 2 and 3 read further entries from
                // it.
                openPack("/12");
                byte[] buf = loadEntry(0);
                backSheet = new SpriteSheet();
                backSheet.loadData(buf, 0);
                backSheet.cacheFrames(0, 0, -1, -1);
                backSheet.build();
                byte[] buf2 = loadEntry(1);
                floorSheet = new SpriteSheet();
                floorSheet.loadData(buf2, 0);
                floorSheet.cacheFrames(0, 0, -1, -1);
                floorSheet.build();
                break;
            case 2:
                byte[] data = loadEntry(2);
                SpriteSheet dialSheet;
                (dialSheet = new SpriteSheet()).loadData(data, 0);
                dialSheet.cacheFrames(0, 0, -1, -1);
                dialSheet.build();
                dialSprite = new Actor(dialSheet, 104, 104, null);
                dialSprite.setSequence(0);
                byte[] data2 = loadEntry(4);
                SpriteSheet barSheet;
                (barSheet = new SpriteSheet()).loadData(data2, 0);
                barSheet.cacheFrames(0, 0, -1, -1);
                barSprite = new Actor(barSheet, 104, 104, null);
                barSprite.setSequence(0);
                byte[] data3 = loadEntry(3);
                SpriteSheet ballSheet;
                (ballSheet = new SpriteSheet()).loadData(data3, 0);
                ballSheet.cacheFrames(0, 0, -1, -1);
                // One sheet is shared by the three balls, placed 10 px apart at x 94, 104 and 114.
                upArrow = new Actor(ballSheet, 94, 104, null);
                upArrow.setSequence(-1);
                downArrow = new Actor(ballSheet, 104, 104, null);
                downArrow.setSequence(-1);
                leftArrow = new Actor(ballSheet, 114, 104, null);
                leftArrow.setSequence(-1);
                break;
            case 3:
                byte[] data4 = loadEntry(5);
                SpriteSheet loopSheet;
                (loopSheet = new SpriteSheet()).loadData(data4, 0);
                loopSheet.cacheFrames(0, 0, -1, -1);
                loopSheet.build();
                okButton = new Actor(loopSheet, 104, 104, null);
                okButton.setSequence(0);
                closePack();
                openPack("/13");
                byte[] data5 = loadEntry(0);
                backdropStage = new SpriteSheet();
                backdropStage.loadData(data5, 0);
                closePack();
                activeEffect = new Actor(backdropStage, 104, 96, null);
                // Sequence -1 is the value the update and paint code treat as idle for the ball
                // sprites.
                activeEffect.sequence = -1;
                break;
            case 4:
                loadStringTable("/23", 2);
                int sheetIndex;
                // The frameTable row picked by actionTimer gives the sheet offset in column 0 and
                // the first palette in column 1.
                loadScreen(sheetIndex = 2 + frameTable[actionTimer][0]);
                selectFrame = new Actor(sprites[sheetIndex], 103, 126, null);
                titleBanner = new Actor(sprites[sheetIndex], 73, 138, null);
                backButton = new Actor(sprites[sheetIndex], 135, 149, null);
                loadScreen(73);
                byte randomAnimation = frameTable[actionTimer][1];
                // Two further palettes, distinct from each other and from the first.
                int randomFrame;
                // The two loops redraw until each palette differs from the fixed one and from each
                // other. They only end if the sheet has at least three palettes.
                while ((randomFrame = randomRange(0, sprites[sheetIndex].paletteCount)) == randomAnimation)
                    ;
                int randomFrame2;
                while ((randomFrame2 = randomRange(0, sprites[sheetIndex].paletteCount)) == randomAnimation
                        || randomFrame2 == randomFrame)
                    ;
                byte tier;
                // The rank tier decides which figure shows the fixed palette: tier 4 puts it on
                // selectFrame, tier 3 on titleBanner, and any other tier on backButton.
                if ((tier = rankTier()) == 4) {
                    selectFrame.paletteIndex = randomAnimation;
                    titleBanner.paletteIndex = randomFrame;
                    backButton.paletteIndex = randomFrame2;
                } else if (tier == 3) {
                    selectFrame.paletteIndex = randomFrame;
                    titleBanner.paletteIndex = randomAnimation;
                    backButton.paletteIndex = randomFrame2;
                } else {
                    selectFrame.paletteIndex = randomFrame;
                    titleBanner.paletteIndex = randomFrame2;
                    backButton.paletteIndex = randomAnimation;
                }
                selectFrame.setSequence(randomItem());
                titleBanner.setSequence(randomItem());
                backButton.setSequence(randomItem());
                menuRow = 0;
                menuCol = 0;
                menuRows = 0;
                exitRequest = 0;
                hintX = 0;
                // With gameOver set, the cursor starts on the second row, and updateState2 then
                // stops it from moving.
                if (!gameOver) {
                    menuCols = 0;
                } else {
                    menuCols = 1;
                }
                updateAllPlayers();
                releasePlayer(0);
                releasePlayer(1);
                // These cache ids are the same list, -1 included twice, that resetSession2 passes
                // to uncacheSound.
                cacheSound("/27", -1);
                cacheSound("/27", 8);
                cacheSound("/27", 12);
                cacheSound("/27", 13);
                cacheSound("/27", 9);
                cacheSound("/27", -1);
                closePack();
        }
    }

    /**
     * Undoes the sound setup of loadScene depth 4, releasing the same ids in the same order. It
     * runs on every path that leaves the screen.
     */
    static final void resetSession2() {
        updateAllPlayers();
        releasePlayer(0);
        uncacheSound(-1);
        uncacheSound(8);
        uncacheSound(12);
        uncacheSound(13);
        uncacheSound(9);
        uncacheSound(-1);
    }

    /**
     * Drops every sprite this screen created, plus the sheet loaded into sprites[52] at depth 0.
     * The next entry into the screen must run loadScene again.
     */
    static final void releaseSprites() {
        selectFrame = titleBanner = backButton = null;
        backSheet = null;
        okButton = null;
        backdropStage = null;
        activeEffect = null;
        floorSheet = null;
        dialSprite = null;
        exitMarker = null;
        barSprite = null;
        upArrow = null;
        downArrow = null;
        leftArrow = null;
        logoImage = null;
        sprites[52] = null;
        // The collection and yield follow right after the references are cleared, so the freed
        // sheets can be reclaimed before the next screen loads.
        System.gc();
        Thread.yield();
    }

    /**
     * Advances the current sub-state by one tick. It returns false only when the sub-state
     * switches away, that is when it sets gameState or jumps from the result panel back to the
     * menu. Every other path returns true, including the three early exits.
     */
    static final boolean updateState2() {
        // A negative sub-state, a busy timer while anim1 is -1, or a pause all freeze the screen
        // without advancing exitRequest.
        if (hintX < 0)
            return true;
        if (busyTimer2 > 0 && anim1 == -1)
            return true;
        if (paused2)
            return true;
        // The increment comes before the switch, so a sub-state entered with exitRequest 0 sees 1 on
        // its first tick and runs its one-off setup there.
        exitRequest++;
        switch (hintX) {
            case 0:
                // exitRequest is reset here, which means the sub-state chosen below starts counting
                // from 1 on the next tick.
                exitRequest = 0;
                if (menuCursor != -1) {
                    hintX = menuCursor;
                    menuCursor = -1;
                    break;
                }
                // Keys 72–73 pick difficulty 0 and keys 119–120 pick difficulty 2; both go to the
                // intro sub-state 1, while any other key goes straight to the menu.
                if (storyProgress >= 72 && storyProgress <= 73) {
                    difficulty = 0;
                    hintX = 1;
                    localeChanged = true;
                    break;
                }
                if (storyProgress >= 119 && storyProgress <= 120) {
                    difficulty = 2;
                    hintX = 1;
                    localeChanged = true;
                    break;
                }
                hintX = 2;
                localeChanged = false;
                break;
            case 1:
                // Tick 1 starts the sound and tick 9 runs script 44. Input is ignored until tick
                // 11.
                if (exitRequest == 1) {
                    updateAllPlayers();
                    queueSoundPlay(0, -1, 1, 100, 0);
                }
                if (exitRequest == 9)
                    handleEvent(44, 0);
                if (exitRequest <= 10)
                    return true;
                // Confirming from the intro leaves the screen without touching menuCols, always
                // going to gameState 49.
                if (keyStates[5] < 0 || keyStates[15] < 0) {
                    resetSession2();
                    releaseSprites();
                    gameState = 49;
                    return false;
                }
                // Saves, then opens message 133, and sets cursorIndex to 1 while staying in this
                // sub-state.
                if (keyStates[14] < 0) {
                    saveLoadRecord(true);
                    updateAllPlayers();
                    showMessage(1, 133, 12, 2, -1, 1, null, -1);
                    cursorIndex = 1;
                    break;
                }
                break;
            case 2:
                if (exitRequest == 1) {
                    okButton.setSequence(0);
                    updateAllPlayers();
                    queueSoundPlay(0, -1, 1, 100, 1);
                }
                if (keyStates[2] < 0) {
                    // Moving is blocked when gameOver or hasExtra is set. Otherwise the modulo
                    // toggles 0 and 1, for example 1 becomes (1+1)%2 = 0.
                    if (!gameOver && !hasExtra)
                        menuCols = (menuCols + 1) % 2;
                } else if (keyStates[1] < 0) {
                    if (!gameOver && !hasExtra) {
                        // The decrement wraps below 0 back to 1, so the row toggles in the other
                        // direction as well.
                        menuCols--;
                        if (menuCols < 0)
                            menuCols = 1;
                    }
                } else if (keyStates[5] < 0 || keyStates[15] < 0) {
                    resetSession2();
                    if (menuCols == 0) {
                        // The division by 1 and the added 0 leave the value unchanged, so
                        // difficulty is the stored count capped at 2; for example a bestStageTime
                        // of 5 gives 2. Row 0 uses bestStageTime and goes to state 49, while row 1
                        // uses crashCount and goes to state 46.
                        difficulty = Math.min(0 + bestStageTime / 1, 2);
                        gameState = 49;
                    } else {
                        difficulty = Math.min(0 + crashCount / 1, 2);
                        gameState = 46;
                    }
                    releaseSprites();
                    return false;
                } else if (keyStates[14] < 0) {
                    updateAllPlayers();
                    showMessage(1, 133, 12, 2, -1, 1, null, -1);
                    cursorIndex = 1;
                    break;
                }
                break;
            case 3:
                // The crashed flag chooses both the result sound and the animation: 8 with
                // animation 2, or 9 with animation 1.
                if (exitRequest == 1) {
                    updateAllPlayers();
                    if (crashed) {
                        queueSoundPlay(0, 8, 1, 100, 0);
                        okButton.setSequence(2);
                    } else {
                        queueSoundPlay(0, 9, 1, 100, 0);
                        okButton.setSequence(1);
                    }
                }
                // With both flags set, only the confirm keys end the panel, and they leave the
                // screen for state 30 instead of returning to the menu.
                if (gameOver && hasExtra) {
                    if (keyStates[5] >= 0 && keyStates[15] >= 0)
                        break;
                    releaseSprites();
                    // Every exit from the result panel adds 12800 coins when crashed is set, and
                    // always before saveLoadRecord(true) so the bonus is saved.
                    if (crashed)
                        coins += 12800;
                    saveLoadRecord(true);
                    resetSession2();
                    mode2 = 0;
                    gameState = 30;
                    return false;
                }
                if (keyStates[5] < 0 || keyStates[15] < 0) {
                    if (crashed)
                        coins += 12800;
                    saveLoadRecord(true);
                    // Setting -1 makes the next tick's increment give 0. That is the value at
                    // which paintMenu repaints its cached background for the menu.
                    exitRequest = -1;
                    hintX = 2;
                    return false;
                }
                if (keyStates[14] < 0) {
                    if (crashed)
                        coins += 12800;
                    saveLoadRecord(true);
                    exitRequest = -1;
                    hintX = 2;
                    resetMenu2();
                    return false;
                }
                break;
            case 4:
                if (exitRequest == 1) {
                    handleEvent(64, 0);
                    updateAllPlayers();
                    queueSoundPlay(0, 13, 1, 100, 0);
                }
                // Confirming is only accepted from tick 30 on. This matches the tick at which
                // paintState starts showing the label.
                if (exitRequest >= 30 && (keyStates[5] < 0 || keyStates[15] < 0)) {
                    byte tier2 = rankTier();
                    // Any other difficulty value leaves cellLevels unchanged.
                    switch (difficulty) {
                        case 0:
                            cellLevels[0] = tier2;
                            break;
                        case 1:
                        case 2:
                            cellLevels[1] = tier2;
                    }
                    resetSession2();
                    releaseSprites();
                    saveLoadRecord(true);
                    cloudIndex = -1;
                    gameOver = false;
                    hasExtra = false;
                    mode2 = 0;
                    gameState = 30;
                    return false;
                }
                // The else-if chain restarts at most one ball per tick. An idle ball starts when
                // randomRange(0, 10) returns 0, and a running one restarts once its animation is
                // done; each gets a random palette, a random animation from 0 to 2, and a random
                // setting of flag bit 0.
                if (storyProgress != 73) {
                    if (upArrow.sequence == -1 && randomRange(0, 10) == 0
                            || upArrow.sequence != -1 && upArrow.isAtEnd()) {
                        upArrow.paletteIndex = randomRange(0, upArrow.sprite.paletteCount);
                        upArrow.setSequence(randomRange(0, 3));
                        if (randomRange(0, 2) == 0) {
                            upArrow.flags |= 1;
                        } else {
                            // Masking with -2 clears only bit 0 and keeps the other flags.
                            upArrow.flags &= -2;
                        }
                    } else if (downArrow.sequence == -1 && randomRange(0, 10) == 0
                            || downArrow.sequence != -1 && downArrow.isAtEnd()) {
                        downArrow.paletteIndex = randomRange(0, downArrow.sprite.paletteCount);
                        downArrow.setSequence(randomRange(0, 3));
                        if (randomRange(0, 2) == 0) {
                            downArrow.flags |= 1;
                        } else {
                            downArrow.flags &= -2;
                        }
                    } else if (leftArrow.sequence == -1 && randomRange(0, 10) == 0
                            || leftArrow.sequence != -1 && leftArrow.isAtEnd()) {
                        leftArrow.paletteIndex = randomRange(0, leftArrow.sprite.paletteCount);
                        leftArrow.setSequence(randomRange(0, 3));
                        if (randomRange(0, 2) == 0) {
                            leftArrow.flags |= 1;
                        } else {
                            leftArrow.flags &= -2;
                        }
                    }
                    // Once its current animation is done, the bar switches to animation 1.
                    barSprite.advance();
                    if (barSprite.isAtEnd())
                        barSprite.setSequence(1);
                }
                // The casts keep the sums int even though frameDelta is a long.
                menuRow = (int) (menuRow + frameDelta);
                menuCol = (int) (menuCol + frameDelta);
                menuRows = (int) (menuRows + frameDelta);
                // A figure takes a new random animation only after its timer reaches 5000 and its
                // current animation is done. Only one figure changes per tick, and only that
                // figure's timer goes back to 0.
                if (menuRow >= 5000L && selectFrame.isAtEnd()) {
                    selectFrame.setSequence(randomItem());
                    menuRow = 0;
                } else if (menuCol >= 5000L && titleBanner.isAtEnd()) {
                    titleBanner.setSequence(randomItem());
                    menuCol = 0;
                } else if (menuRows >= 5000L && backButton.isAtEnd()) {
                    backButton.setSequence(randomItem());
                    menuRows = 0;
                }
                dialSprite.advance();
                selectFrame.advance();
                titleBanner.advance();
                backButton.advance();
        }
        return true;
    }

    // Picks one of ten animation ids at random.
    static final int randomItem() {
        // Starts at -1, which is returned only if randomRange gives a value outside 0 to 9.
        int idleCaseId=-1;
        switch (randomRange(0, 10)) {
            case 0:
                idleCaseId=1;
                break;
            case 1:
                idleCaseId=9;
                break;
            case 2:
                idleCaseId=13;
                break;
            case 3:
                idleCaseId=38;
                break;
            case 4:
                idleCaseId=39;
                break;
            case 5:
                idleCaseId=58;
                break;
            case 6:
                idleCaseId=59;
                break;
            case 7:
                idleCaseId=67;
                break;
            case 8:
                idleCaseId=93;
                break;
            case 9:
                idleCaseId=97;
        }
        return idleCaseId;
    }

    /**
     * Draws the current sub-state; sub-states 0 and below draw nothing. Sub-state 4 also moves the
     * active balls forward one step as it draws them, so their animation runs at the paint rate.
     */
    static final void paintState() {
        int tx;
        int i;
        switch (hintX) {
            case 1:
                // The intro panel passes exitRequest as its rows argument, so the drawing can follow
                // the intro's tick count.
                drawOption(-2, -1, 74, 71, 12178280, exitRequest);
                break;
            case 2:
                paintMenu();
                break;
            case 3:
                paintResult();
                break;
            case 4:
                // Tiles logoImage six times at 50 px steps, from x 0 to 250.
                tx = 0;
                for (i = 0; i < 6; i++) {
                    screenGraphics.drawImage(logoImage, tx, 0, 20);
                    tx += 50;
                }
                floorSheet.drawFrame(screenGraphics, 0, 104, 104, 0, 0, 0);
                selectFrame.paint(screenGraphics);
                titleBanner.paint(screenGraphics);
                backButton.paint(screenGraphics);
                dialSprite.paint(screenGraphics);
                // Balls with sequence -1 are skipped, so only balls started by updateState2 appear.
                if (storyProgress != 73) {
                    if (upArrow.sequence != -1) {
                        upArrow.paint(screenGraphics);
                        upArrow.advance();
                    }
                    if (downArrow.sequence != -1) {
                        downArrow.paint(screenGraphics);
                        downArrow.advance();
                    }
                    if (leftArrow.sequence != -1) {
                        leftArrow.paint(screenGraphics);
                        leftArrow.advance();
                    }
                    barSprite.paint(screenGraphics);
                }
                // Blinks the text: shown for four frames out of every eight.
                if ((exitRequest & 4) == 0)
                    sprites[73].drawText(screenGraphics, getString(33), 104, 47, 3);
                // The label appears from tick 30, the same tick from which updateState2 accepts
                // the confirm keys, and only while busyTimer2 is not positive.
                if (exitRequest >= 30 && busyTimer2 <= 0) {
                    font.currentPalette = 0;
                    drawSoftKeyLabels(screenGraphics, null, getString(72));
                }
                break;
        }
    }

    /**
     * Draws a framed bar whose body is value times barHeightUnit pixels tall. Frame 5 of backSheet
     * is the top, a white fill 144 px wide with 2 px black edges is the body, and the given frame
     * is the bottom. The return value is the vertical centre of the body.
     */
    static final int drawBar(Graphics g, int frame, int x, int y, int value) {
        backSheet.drawFrame(g, 5, x, y, 0, 0, 0);
        y += 4;
        // For example, with barHeightUnit 10, value 7 and y 40, the body starts at 44 and is 70 px
        // tall, so the method returns 44 + 35 - 1 = 78.
        int h = value * barHeightUnit;
        // Black edges with a white fill between them.
        g.setColor(0x000000);
        g.fillRect(x - 72, y, 2, h);
        g.fillRect(x + 72 - 2, y, 2, h);
        g.setColor(0xFFFFFF);
        g.fillRect(x - 72 + 2, y, 140, h);
        backSheet.drawFrame(g, frame, x, y + h, 0, 0, 0);
        return y + (h >> 1) - 1;
    }

    /**
     * Draws the two-row menu in two layers. The static layer is painted through backGraphics only
     * when exitRequest is 0, while the backgroundImage copy, the animated cursor and the highlight
     * are redrawn every frame.
     */
    static final void paintMenu() {
        if (exitRequest == 0) {
            backSheet.drawFrame(backGraphics, 1, 104, 104, 0, 0, 0);
            backSheet.drawFrame(backGraphics, 2, 104, 104, 0, 0, 0);
            backSheet.drawFrame(backGraphics, 3, 104, 104, 0, 0, 0);
            drawBar(backGraphics, 8, 104, 40, 7);
            SpriteSheet.setNumberArg(50, 0);
            String txt = wrapText(getString(253), 124);
            font.currentPalette = 3;
            font.drawTextLines(backGraphics, txt, 42, 43, 20);
            // Rows use colour 3 when their flag is set and colour 1 otherwise; 145 and 146 are the
            // string ids the highlight redraws below.
            if (gameOver) {
                font.currentPalette = 3;
            } else {
                font.currentPalette = 1;
            }
            font.drawText(backGraphics, getString(145), 20, 150, 20);
            if (hasExtra) {
                font.currentPalette = 3;
            } else {
                font.currentPalette = 1;
            }
            font.drawText(backGraphics, getString(146), 20, 161, 20);
            font.currentPalette = 1;
            drawSoftKeyLabels(backGraphics, getString(71), getString(74));
        }
        screenGraphics.drawRegion(backgroundImage, 0, 0, 208, 208, 0, 0, 0, 20);
        okButton.advance();
        okButton.paint(screenGraphics);
        // The highlight moves down 13 px per row. The selected row's text is drawn again in colour
        // 0 on top of the white box.
        int sel = menuCols * 13;
        screenGraphics.setColor(16777215);
        screenGraphics.fillRoundRect(17, 150 + sel, 106, 11, 3, 3);
        font.currentPalette = 0;
        font.drawText(screenGraphics, getString(145 + menuCols), 20, 150 + sel, 20);
        // The pause overlay shows only one label, because the pause also stops updateState2.
        if (paused2) {
            backSheet.drawFrame(screenGraphics, 2, 104, 104, 0, 0, 0);
            font.currentPalette = 1;
            drawSoftKeyLabels(screenGraphics, getString(71), null);
        }
    }

    /**
     * Draws the result panel, painting its static layer only on exitRequest 0, the same way
     * paintMenu does.
     */
    static final void paintResult() {
        if (exitRequest == 0) {
            backSheet.drawFrame(backGraphics, 1, 104, 104, 0, 0, 0);
            backSheet.drawFrame(backGraphics, 2, 104, 104, 0, 0, 0);
            backSheet.drawFrame(backGraphics, 3, 104, 104, 0, 0, 0);
            drawBar(backGraphics, 8, 104, 40, 7);
            String txt;
            // Crashed with both flags set uses string 330, crashed otherwise uses 255, and any run
            // without a crash uses 256.
            if (crashed) {
                if (gameOver && hasExtra) {
                    txt = wrapText(getString(330), 124);
                } else {
                    txt = wrapText(getString(255), 124);
                }
            } else {
                txt = wrapText(getString(256), 124);
            }
            font.currentPalette = 3;
            font.drawTextLines(backGraphics, txt, 42, 43, 20);
            font.currentPalette = 1;
            // A single label is shown when both flags are set. This matches updateState2, which
            // only accepts confirm in that case.
            if (gameOver && hasExtra) {
                drawSoftKeyLabels(backGraphics, null, getString(72));
            } else {
                drawSoftKeyLabels(backGraphics, getString(13), getString(12));
            }
        }
        screenGraphics.drawRegion(backgroundImage, 0, 0, 208, 208, 0, 0, 0, 20);
        okButton.advance();
        okButton.paint(screenGraphics);
    }

    /**
     * Maps a type and the current difficulty to a limit. Type -2 reads column 5 of levelTable row
     * 0 for difficulty 0 and row 1 otherwise. Type 0 gives 300, 500 or 850 and type 1 gives 300,
     * 550 or 910 for difficulties 0, 1 and 2; for example type 1 at difficulty 1 gives 550. Any
     * other type or difficulty gives -1.
     */
    static final int levelLimit(int limit) {
        switch (limit) {
            case -2:
                switch (difficulty) {
                    case 0:
                        return levelTable[0][5];
                }
                return levelTable[1][5];
            case 0:
                switch (difficulty) {
                    case 0:
                        return 300;
                    case 1:
                        return 500;
                    case 2:
                        return 850;
                    default:
                        return -1;
                }
            case 1:
                switch (difficulty) {
                    case 0:
                        return 300;
                    case 1:
                        return 550;
                    case 2:
                        return 910;
                    default:
                        return -1;
                }
        }
        return -1;
    }

    /**
     * Picks the ids and layout for a popup by type and passes them, along with the limit from
     * levelLimit, to drawPopup. Type -2 never uses a picture; the other types use picture 151 only
     * while localeChanged is set.
     */
    static final void drawOption(int type, int width, int i, int x, int selectedItem, int rows) {
        int height = levelLimit(type);
        int npic = 151;
        int barStep;
        int barEnd;
        int top;
        // Difficulty 0 selects 125 and every other difficulty selects 126.
        if (type == -2) {
            if (difficulty == 0) {
                barStep = 125;
            } else {
                barStep = 126;
            }
            npic = -1;
            barEnd = 154;
            top = 124;
        } else {
            if (!localeChanged)
                npic = -1;
            if (type == 0) {
                barStep = 145;
                barEnd = 154;
                top = 128;
            } else {
                barStep = 146;
                barEnd = 156;
                top = 132;
                // For types other than -2 and 0, the levelLimit result is replaced by a fixed
                // height of 2.
                height = 2;
            }
        }
        drawPopup(barStep, top, npic, barEnd, height, width, i, x, selectedItem, rows);
    }

    /**
     * Like drawOption, but the caller gives the value directly, the picture is always 152, and
     * width is -1. Types outside -1 to 1 draw nothing.
     */
    static final void drawChoice(int type, int value, int i, int x, int selectedItem, int rows) {
        int top = 129;
        int barStep;
        int barEnd;
        switch (type) {
            case -1:
                barStep = 125;
                if (difficulty > 0)
                    barStep++;
                barEnd = 154;
                top = 238;
                break;
            case 0:
                barStep = 145;
                barEnd = 154;
                // The top stays at 129 when storyProgress is 73 or 120; any other key moves it to 130.
                if (storyProgress != 73 && storyProgress != 120)
                    top = 130;
                break;
            case 1:
                barStep = 146;
                // A value of 2 selects 355, and any other value selects 354.
                if (value == 2) {
                    barEnd = 355;
                } else {
                    barEnd = 354;
                }
                top = 130;
                break;
            default:
                return;
        }
        drawPopup(barStep, top, 152, barEnd, value, -1, i, x, selectedItem, rows);
    }

    /**
     * Same pattern as drawChoice with a different layout: the top defaults to 131, type -1 uses
     * 127, and type 1 always passes 356.
     */
    static final void drawAltChoice(int type, int value, int i, int x, int selectedItem, int rows) {
        int top = 131;
        int barStep;
        int barEnd;
        switch (type) {
            case -1:
                barStep = 125;
                if (difficulty > 0)
                    barStep++;
                barEnd = 154;
                top = 127;
                break;
            case 0:
                barStep = 145;
                barEnd = 154;
                break;
            case 1:
                barStep = 146;
                barEnd = 356;
                break;
            // Any type outside -1 to 1 returns without drawing.
            default:
                return;
        }
        drawPopup(barStep, top, 152, barEnd, value, -1, i, x, selectedItem, rows);
    }
}
