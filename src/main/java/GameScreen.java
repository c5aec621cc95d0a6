/*
 * Runs the in-game message boxes, the shop menus, stepwise level loading, the tile-scrolled world
 * view, the HUD, key bookkeeping and level-script events, all by reading and writing static fields
 * of GameCanvas. Each frame enters through paint, which measures frame time, increments flashMask
 * (the counter behind every blink test here), calls GameMain.updateAndDraw, and only then runs
 * updateKeys, so inputStates always hold the counts seen during the frame just drawn. A dialog is
 * armed by showDialog, startLevel or showMessage and then advanced once per frame by tick, which
 * branches on pendingHits: 0 is paged text, 1 a cursor choice, 2 a plain box, 5 to 8 speech
 * bubbles and 9 name entry. Level data is brought in by loadStep, one numbered step per call, with
 * loadSprite caching sheets in stageLayers until releaseAssets drops most of them. The world view
 * repaints only newly exposed tiles into a 187-pixel wrapping buffer and blits it in four pieces.
 */
import com.samsung.util.Vibration;

import javax.microedition.lcdui.Graphics;

public final class GameScreen {

    /**
     * Counts newline characters plus one, so an empty string gives 1, "a\nb" gives 2 and a
     * trailing newline still adds a line; the result sizes message boxes in updateMessage,
     * showDialog and tick.
     */
    private static int countLines(String msg) {
        int n = 1;
        for (int i = 0; i < msg.length(); i++) {
            if (msg.charAt(i) == '\n') n++;
        }
        return n;
    }

    /**
     * Stores a bonus and a timer value, starts animation 1 on actor 7's first part and switches
     * the camera to mode 2 on actor 7; runScript calls it for a few levels, for example with 114
     * and 2, so actor 7 must exist by then.
     */
    private static void setPosition(int scoreValue, int timerValue) {
        GameCanvas.scoreBonus = scoreValue;
        GameCanvas.levelTimer = timerValue;
        GameCanvas.actors[7].setPartAnim(0, 1);
        GameCanvas.setCameraMode(2, GameCanvas.actors[7], 0, 0);
    }

    /**
     * Arms the multi-page message that updateMessage draws: textId is the header string, animFrame
     * carries the first body string id even though the parameter is named boxW, and hitFlash
     * counts the pages still to confirm. dialogCode is set to -1 so tick's delayed-dialog
     * countdown stays idle, and isDragging is the flag that makes updateMessage claim the frame.
     */
    private static void startLevel(int msgIdx, int boxW, int state, SpriteSheet icon, int itemId) {
        GameCanvas.textId = msgIdx;
        GameCanvas.animFrame = boxW;
        GameCanvas.hitFlash = state;
        GameCanvas.smallFont = icon;
        GameCanvas.bulletCount = itemId;
        GameCanvas.dialogCode = -1;
        // The body is fetched from animFrame and wrapped at 100 by wrapText; updateMessage repeats
        // exactly these two calls for every following page.
        GameCanvas.errorMessage = ResourcePack.getString(GameCanvas.animFrame);
        GameCanvas.errorMessage = GameCanvas.wrapText(GameCanvas.errorMessage, 100);
        GameCanvas.isDragging = true;
        // The current state is kept so updateMessage can return to it with showScreen after the
        // last page is confirmed.
        GameCanvas.savedState = GameCanvas.gameState;
        ResourcePack.playClip(7, 1);
        GameCanvas.showScreen(34);
        GameCanvas.showHud = true;
    }

    /**
     * Returns false when no startLevel message is active, letting tick continue; otherwise it
     * redraws the whole popup every frame and returns true, which makes tick skip all its other
     * branches for that frame.
     */
    private static boolean updateMessage() {
        if (!GameCanvas.isDragging) return false;

        GameCanvas.pendingAction = 1;

        // The frame colour alternates between white and a second colour, switching whenever bit 1
        // of flashMask flips, that is every two frames.
        int popupHdrColor = 0xFFFFFF;
        if ((GameCanvas.flashMask & 2) == 0) {
            popupHdrColor = 16645041;
        }

        // Box height is 29 plus 9 per text line, so a three-line page gives 29 + 27 = 56;
        // stepCounter is reused to hold the line count.
        GameCanvas.stepCounter = countLines(GameCanvas.errorMessage);
        int popupW = 110;
        int popupH = 29 + 9 * GameCanvas.stepCounter;
        GameCanvas.drawPopupFrame(33, 56, popupW, popupH, popupHdrColor);

        GameCanvas.menuFont.currentPalette = 1;

        // The header text shows only while flashMask % 6 is 3, 4 or 5, so it blinks in a six-frame
        // cycle.
        if (GameCanvas.flashMask % 6 > 2) {
            GameCanvas.menuFont.drawText(GameCanvas.screenGraphics,
                    ResourcePack.getString(GameCanvas.textId), 88, 64, 3);
        }

        GameCanvas.screenGraphics.setColor(7895195);
        GameCanvas.screenGraphics.drawLine(33, 69, 143, 69);

        GameCanvas.menuFont.drawText(GameCanvas.screenGraphics,
                GameCanvas.errorMessage, 88, 78, 17);

        // A negative count in slot 5 is what this code treats as a confirm press; mapKeyCode puts
        // the FIRE game action and the '5' key into that slot.
        if (GameCanvas.inputStates[5] < 0) {
            // Confirm presses are ignored while gameState is 35 or 36, so the page stays on screen
            // until the state changes.
            if (GameCanvas.gameState != 35 && GameCanvas.gameState != 36) {
                // Zeroing the slot consumes the press, so the same press cannot skip a second page
                // on the next frame.
                GameCanvas.inputStates[5] = 0;
                GameCanvas.hitFlash--;
                if (GameCanvas.hitFlash == 0) {
                    GameCanvas.pendingHits = -1;
                    GameCanvas.pendingAction = -1;
                    GameCanvas.isDragging = false;
                    // Only here does a graded script message raise the level: runScript sets
                    // levelCleared, and the level is incremented when the reader closes the last
                    // page.
                    if (GameCanvas.levelCleared) {
                        GameCanvas.level++;
                        GameCanvas.levelCleared = false;
                    }
                    GameCanvas.showScreen(GameCanvas.savedState);
                    GameCanvas.showHud = false;
                    // Script 29 runs right after the message closes, with nDefault 0 for any
                    // camera argument stored as 255.
                    runScript(29, 0);
                } else {
                    // Pages are consecutive string ids, so a message starting at string 200 with
                    // hitFlash 3 shows 200, 201 and 202.
                    GameCanvas.animFrame++;
                    GameCanvas.errorMessage = ResourcePack.getString(GameCanvas.animFrame);
                    GameCanvas.errorMessage = GameCanvas.wrapText(GameCanvas.errorMessage, 100);
                }
            }
        }

        return true;
    }

    /**
     * Sets up every tick-driven dialog. hits selects the branch, msgIdx the main text, yPos and
     * boxH the first option string and the option count (for type 9, extra blank rows), action a
     * countdown in frames (-1 opens at once), param the confirm count, and dSpr with frame an
     * optional icon. The computed box height is stored in textWidth, and dialogX, dialogY and
     * bounceCount are prepared for the chosen type.
     */
    static final void showDialog(int hits, int msgIdx, int yPos, int boxH, int action, int param, SpriteSheet dSpr, int frame) {
        // exitTimer 3 with phase 0 makes the tail of tick count 3, 2, 1, 0 over three frames while
        // calling onPause; setIdleState later switches to phase 1 for the closing count.
        GameCanvas.exitTimer = 3;
        GameCanvas.phase = 0;

        GameCanvas.pendingHits = hits;
        GameCanvas.dialogCode = action;
        GameCanvas.hitFlash = param;
        GameCanvas.smallFont = dSpr;
        GameCanvas.bulletCount = frame;
        GameCanvas.roundNumber = 0;

        GameCanvas.textId = msgIdx;
        GameCanvas.animFrame = boxH;

        // Message 106 sets fadeTimer, which makes drawHud keep repainting the top bar until
        // closing the dialog sets fadeTimer back to -1.
        if (GameCanvas.textId == 106) {
            GameCanvas.fadeTimer = 1;
        }

        GameCanvas.errorMessage = ResourcePack.getString(msgIdx);
        GameCanvas.errorMessage = GameCanvas.wrapText(GameCanvas.errorMessage, 100);

        // For a choice box the options follow a blank line, one per line; with yPos 10 and boxH 2
        // the text ends with strings 10 and 11.
        if (GameCanvas.pendingHits == 1) {
            GameCanvas.errorMessage += "\n\n";
            for (int i = 0; i < boxH; i++) {
                GameCanvas.errorMessage += ResourcePack.getString(yPos + i);
                if (i + 1 < boxH) GameCanvas.errorMessage += "\n";
            }
        }

        // Height is lines times (frameOffsetY[0] + 2) plus 5. With a row height of 7 and 4 lines
        // that is 4 × 9 + 5 = 41, which the next step raises to the minimum of 43.
        int msgLines = countLines(GameCanvas.errorMessage);
        int textHeight = msgLines * (GameCanvas.menuFont.frameOffsetY[0] + 2);
        int msgHeight = textHeight;
        msgHeight += 5;

        if (msgHeight > 43)
            GameCanvas.textWidth = msgHeight;
        else
            GameCanvas.textWidth = 43;

        // An icon adds 20 rows, because tick draws it above the text and pushes the text down by a
        // quarter of the box height.
        if (GameCanvas.smallFont != null && GameCanvas.bulletCount != -1) {
            GameCanvas.textWidth += 20;
        }

        if (GameCanvas.pendingHits == 1) {
            // Finds the widest option and sets dialogX to 55 − (widest / 2 + 8). For a widest
            // option of 30 that is 55 − 23 = 32, so the ">" arrow lands at x 65, eight pixels left
            // of the options, which are centred on 88 and start at 73.
            int boxW = -1;
            int pA = 0, oY = 0;

            for (int i = 0; i < boxH; i++) {
                String detail = ResourcePack.getString(yPos + i);
                GameCanvas.menuFont.layoutText(detail);
                int tw = SpriteSheet.textWidth;
                if (boxW < tw) boxW = tw;
            }

            boxW = boxW / 2 + 8;
            boxW = 55 - boxW;
            GameCanvas.dialogX = boxW;

            // pA is half the padding between the box height and the text height; dialogY becomes
            // the offset of the first option row. With textWidth 50, textHeight 45 and two 9-pixel
            // rows: pA is 2 and dialogY is 50 − 2 − 18 + 3 = 33.
            pA = (GameCanvas.textWidth - textHeight) / 2;
            GameCanvas.dialogY = GameCanvas.textWidth - pA - boxH * (GameCanvas.menuFont.frameOffsetY[0] + 2) + 3;

            // In state 73 with message 63 the cursor starts on the second option; in every other
            // case it starts on the first.
            if (GameCanvas.gameState == 73 && msgIdx == 63) {
                oY = 1;
            } else {
                oY = 0;
            }
            GameCanvas.bounceCount = oY;
        } else if (GameCanvas.pendingHits == 9) {
            GameCanvas.bounceCount = 0;
            GameCanvas.charBuffer = new char[5];
            GameCanvas.saveName = GameCanvas.saveName.trim();
            if (GameCanvas.saveName == "" || GameCanvas.saveName.length() == 0) {
                GameCanvas.saveName = ResourcePack.getString(19);
            }
            for (int i = 0; i < 5; i++) {
                if (i < GameCanvas.saveName.length()) {
                    GameCanvas.charBuffer[i] = GameCanvas.saveName.charAt(i);
                } else {
                    GameCanvas.charBuffer[i] = ' ';
                }
            }
            GameCanvas.textBuffer = new StringBuffer();
            GameCanvas.textBuffer.append(GameCanvas.charBuffer);
            // The name row is placed just below the text, and boxH blank lines are appended so the
            // box grows by one row height per line to make room for it.
            GameCanvas.dialogY = msgHeight;
            // levelTimer −1 makes tick lay out the cursor position on the first frame, because
            // that code runs whenever levelTimer is 0 or less.
            GameCanvas.levelTimer = -1;
            for (int i = 0; i < boxH; i++) {
                msgHeight += GameCanvas.menuFont.frameOffsetY[0] + 2;
                GameCanvas.errorMessage += "\n";
            }
            GameCanvas.textWidth = msgHeight;
        }

        // With action −1 the dialog opens now; otherwise tick counts dialogCode down and runs this
        // same switch when it reaches −1. pendingAction is raised to 1 only from 0, so a caller's
        // −1 survives, and 1 is what turns on the blinking frame colour in tick.
        if (GameCanvas.dialogCode == -1) {
            if (GameCanvas.pendingAction == 0) {
                GameCanvas.pendingAction = 1;
            }
            // savedState is not overwritten while already on screen 34 or 40, so a dialog opened
            // over another dialog still returns to the original screen.
            if (GameCanvas.gameState != 34 && GameCanvas.gameState != 40) {
                GameCanvas.savedState = GameCanvas.gameState;
            }
            // The states listed here open the dialog on screen 40; all others use screen 34.
            if (GameCanvas.gameState == 51 || GameCanvas.gameState == 48 || GameCanvas.gameState == 40 || GameCanvas.gameState == 41 || GameCanvas.gameState == 42) {
                GameCanvas.showScreen(40);
            } else {
                GameCanvas.showScreen(34);
            }
            GameCanvas.showHud = true;
        }
    }

    /**
     * Starts the closing count: with phase 1 the tail of tick counts exitTimer 3, 2, 1, 0, −1 over
     * four frames while calling onPause, after which tick returns early because exitTimer is
     * negative.
     */
    static final void setIdleState() {
        GameCanvas.exitTimer = 3;
        GameCanvas.phase = 1;
    }

    /**
     * Processes one frame of dialog work. The first three calls can each claim the frame, and
     * after that the branches go in order: the soundOn name tag, the inMenu wait, speech bubbles,
     * the inactive check, the delayed-open countdown, and finally drawing and input for the open
     * box.
     */
    static final void tick() {
        // Number placeholders are cleared before any text is drawn, so values set with
        // setNumberArg by runScript or drawItemList apply only to the frame in which they are set.
        SpriteSheet.clearNumberArgs();

        if (updateMessage()) return;
        if (GameFlow.updateDialog()) return;
        if (GameCanvas.resumeFromPause()) return;

        // When soundOn is set, only a name tag is drawn: a box 15 high at dialogX, dialogY, as
        // wide as SpriteSheet.textWidth + 6, which depends on the width left by the last
        // layoutText call.
        if (GameCanvas.soundOn) {
            int fw = SpriteSheet.textWidth;
            fw += 6;

            drawBox(GameCanvas.dialogX, GameCanvas.dialogY, fw, 15, 0xFFFFFF);

            int px = GameCanvas.dialogX;
            px += fw >> 1;
            int py = GameCanvas.dialogY;
            py += 7 - 2;

            // The font palette is switched to 1 for the tag and then restored, because other
            // drawers read currentPalette afterwards.
            int prevPalette = GameCanvas.menuFont.currentPalette;
            GameCanvas.menuFont.currentPalette = 1;
            GameCanvas.menuFont.drawTextLines(GameCanvas.screenGraphics, GameCanvas.playerName, px, py, 3);
            GameCanvas.menuFont.currentPalette = prevPalette;

            return;
        }

        // inMenu holds back all dialogs; runScript sets it for level 17, and updateWorld clears it
        // once the camera moves less than a quarter pixel between frames.
        if (GameCanvas.inMenu) return;

        // ============================================================
        //  SPEECH BUBBLES (hits 5-8)
        // ============================================================
        if (GameCanvas.pendingHits >= 5 && GameCanvas.pendingHits <= 8) {
            updatePopup();
            return;
        }

        // ============================================================
        //  CANCEL OUT IF MODE IS INACTIVE (-1)
        // ============================================================
        if (GameCanvas.exitTimer < 0) {
            return;
        }

        // ============================================================
        //  DELAYED DIALOG COUNTDOWN
        // ============================================================
        if (GameCanvas.dialogCode >= 0) {
            // The open countdown pauses in states 35, 36, 41 and 42 and resumes when the state
            // changes.
            if (GameCanvas.gameState != 35 && GameCanvas.gameState != 36 && GameCanvas.gameState != 41 && GameCanvas.gameState != 42) {
                GameCanvas.dialogCode--;
            }

            // Does the same opening work as showDialog with action −1, except that state 77 keeps
            // its current screen.
            if (GameCanvas.dialogCode == -1) {
                if (GameCanvas.pendingAction == 0) {
                    GameCanvas.pendingAction = 1;
                }
                if (GameCanvas.gameState != 34 && GameCanvas.gameState != 40) {
                    GameCanvas.savedState = GameCanvas.gameState;
                }
                if (GameCanvas.gameState != 77) {
                    if (GameCanvas.gameState == 51 || GameCanvas.gameState == 48 || GameCanvas.gameState == 40 || GameCanvas.gameState == 41 || GameCanvas.gameState == 42) {
                        GameCanvas.showScreen(40);
                    } else {
                        GameCanvas.showScreen(34);
                    }
                }
                GameCanvas.showHud = true;
            }
            return;
        }

        // ============================================================
        //  MESSAGE BOX RENDERING
        // ============================================================
        GameCanvas.isDialogOpen = false;
        // The clip is reset to the full 176 by 197 screen, because drawWorld narrows it to the
        // world area.
        GameCanvas.screenGraphics.setClip(0, 0, 176, 197);

        // The frame blinks only when pendingAction is 1; callers that pass −1 get a steady white
        // frame.
        int boxColor = 0xFFFFFF;
        if (GameCanvas.pendingAction == 1) {
            if ((GameCanvas.flashMask & 2) == 0) {
                boxColor = 16645041;
            }
        }

        // The box is 110 wide at x 33, so its centre is 88, the x used for the text; its height is
        // the value showDialog stored in textWidth.
        drawBox(33, 62, 110, GameCanvas.textWidth, boxColor);

        // Although named px, this is a y position: the vertical centre of the box minus one. A
        // height of 43 gives 62 + 21 − 1 = 82.
        int px = 62;
        px += GameCanvas.textWidth >> 1;
        px -= 1;

        GameCanvas.menuFont.currentPalette = 1;

        // The icon is drawn at x 88, ten pixels above the text centre, and the text then moves
        // down by a quarter of the box height. With height 63: centre 92, icon at 82, text at 92 +
        // 15 = 107.
        if (GameCanvas.smallFont != null && GameCanvas.bulletCount != -1) {
            drawSprite(GameCanvas.smallFont, GameCanvas.bulletCount, 0, 88, px - 10);
            // drawSprite shares menuCursorSprite, so its palette is reset here because drawHud
            // changes it.
            GameCanvas.menuCursorSprite.paletteIndex = 0;
            px += GameCanvas.textWidth >> 2;
        }

        GameCanvas.menuFont.drawTextLines(GameCanvas.screenGraphics, GameCanvas.errorMessage, 88, px, 3);

        int boxX, boxY;
        int arrowSpacing;

        if (GameCanvas.pendingHits == 1) {
            if (GameCanvas.gameState != 35 && GameCanvas.gameState != 36) {
                if (GameCanvas.inputStates[1] < 0) {
                    // Up and down wrap across animFrame options, which showDialog set to boxH;
                    // with two options, up from 0 gives 1 and down from 1 gives 0.
                    GameCanvas.bounceCount = GameCanvas.bounceCount != 0 ? GameCanvas.bounceCount - 1 : GameCanvas.animFrame - 1;
                } else if (GameCanvas.inputStates[2] < 0) {
                    GameCanvas.bounceCount = GameCanvas.bounceCount == GameCanvas.animFrame - 1 ? 0 : GameCanvas.bounceCount + 1;
                } else if (GameCanvas.inputStates[5] < 0) {
                    // Confirm consumes the press, starts the closing count and restores the saved
                    // screen, then acts on bounceCount according to the state it returned to.
                    GameCanvas.inputStates[5] = 0;
                    GameCanvas.hitFlash--;
                    setIdleState();
                    GameCanvas.showScreen(GameCanvas.savedState);
                    // In state 77 the first option sets isWon; any other option sets menuState to
                    // 0, so updateState starts again from its first case.
                    if (GameCanvas.gameState == 77) {
                        if (GameCanvas.bounceCount == 0) {
                            GameCanvas.isWon = true;
                        } else {
                            GameCanvas.menuState = 0;
                        }
                    } else if (GameCanvas.gameState == 73) {
                        // In the shop list, choosing the first option buys the highlighted item.
                        // With either answer, bits 16 and 64 make render repaint the background
                        // and the item panels, and exitTimer −1 ends the dialog without the
                        // closing count.
                        if (GameCanvas.menuIndex >= 0) {
                            if (GameCanvas.bounceCount == 0) {
                                buyItem(GameCanvas.menuMode, GameCanvas.menuIndex);
                            }
                            GameCanvas.pendingFlags |= 16;
                            GameCanvas.pendingFlags |= 64;
                            GameCanvas.exitTimer = -1;
                        } else {
                            // With no item selected (the mode menu's leave prompt), the first
                            // option leaves to screen 30 and clears loading, which stops render
                            // from drawing the shop; redrawFlags 15 repaints the HUD. The second
                            // option restores the shop soft keys and forces a repaint.
                            if (GameCanvas.bounceCount == 0) {
                                GameCanvas.showScreen(30);
                                GameCanvas.loading = false;
                                GameCanvas.isWon = false;
                                GameCanvas.showHud = false;
                                GameCanvas.exitTimer = -1;
                                GameCanvas.redrawFlags |= 15;
                            } else {
                                GameCanvas.setSoftKeys(ResourcePack.getString(51), ResourcePack.getString(4));
                                GameCanvas.pendingFlags |= 16;
                                GameCanvas.pendingFlags |= 64;
                                GameCanvas.exitTimer = -1;
                            }
                        }
                    }
                }
            }
            // The arrow sits at the box origin plus the dialogX and dialogY offsets from
            // showDialog, one row of frameOffsetY[0] + 2 pixels lower for each step of
            // bounceCount.
            boxX = 33 + GameCanvas.dialogX;
            boxY = 62 + GameCanvas.dialogY;
            arrowSpacing = (GameCanvas.menuFont.frameOffsetY[0] & 0xFF) + 2;
            GameCanvas.menuFont.drawText(GameCanvas.screenGraphics, ">", boxX, boxY + GameCanvas.bounceCount * arrowSpacing, 6);
        } else if (GameCanvas.pendingHits == 9) {
            // textChanged rebuilds textBuffer, and cursorMoved re-measures the cursor position; a
            // letter change sets both, because glyph widths differ.
            boolean textChanged = false;
            boolean cursorMoved = false;

            if (GameCanvas.gameState != 35 && GameCanvas.gameState != 36 && GameCanvas.gameState != 41 && GameCanvas.gameState != 42) {
                // Left and right move the cursor through animFrame positions; these index the
                // five-slot charBuffer, so the count passed as boxH has to stay at five or fewer.
                if (GameCanvas.inputStates[3] < 0) {
                    GameCanvas.bounceCount = GameCanvas.bounceCount != 0 ? GameCanvas.bounceCount - 1 : GameCanvas.animFrame - 1;
                    cursorMoved = true;
                } else if (GameCanvas.inputStates[4] < 0) {
                    GameCanvas.bounceCount = GameCanvas.bounceCount == GameCanvas.animFrame - 1 ? 0 : GameCanvas.bounceCount + 1;
                    cursorMoved = true;
                } else if (GameCanvas.inputStates[1] == 1 || (GameCanvas.inputStates[1] > 7 && (GameCanvas.inputStates[1] & 1) == 0)) {
                    // Key held down repeats every other frame after a short delay
                    if (GameCanvas.charBuffer[GameCanvas.bounceCount] == 'Z') {
                        // Up steps through the alphabet and then a space: Y, Z, space, A, B. Down
                        // runs the other way: B, A, space, Z.
                        GameCanvas.charBuffer[GameCanvas.bounceCount] = ' ';
                    } else if (GameCanvas.charBuffer[GameCanvas.bounceCount] == ' ') {
                        GameCanvas.charBuffer[GameCanvas.bounceCount] = 'A';
                    } else {
                        GameCanvas.charBuffer[GameCanvas.bounceCount]++;
                    }
                    textChanged = true;
                    cursorMoved = true;
                } else if (GameCanvas.inputStates[2] == 1 || (GameCanvas.inputStates[2] > 7 && (GameCanvas.inputStates[2] & 1) == 0)) {
                    if (GameCanvas.charBuffer[GameCanvas.bounceCount] == 'A') {
                        GameCanvas.charBuffer[GameCanvas.bounceCount] = ' ';
                    } else if (GameCanvas.charBuffer[GameCanvas.bounceCount] == ' ') {
                        GameCanvas.charBuffer[GameCanvas.bounceCount] = 'Z';
                    } else {
                        GameCanvas.charBuffer[GameCanvas.bounceCount]--;
                    }
                    textChanged = true;
                    cursorMoved = true;
                } else if (GameCanvas.inputStates[5] < 0 || GameCanvas.inputStates[13] < 0 && GameCanvas.cursorY == 5) {
                    GameCanvas.saveName = GameCanvas.textBuffer.toString().trim();
                    if (GameCanvas.saveName.length() == 0) {
                        GameCanvas.saveName = ResourcePack.getString(19);
                    }
                    // With hitFlash at 1, the count reaches 0 here and exitTimer is set to 0, so
                    // the tail of tick takes it to −1 on this same frame and the box closes at
                    // once.
                    GameCanvas.hitFlash--;
                    if (GameCanvas.hitFlash == 0) {
                        setIdleState();
                        GameCanvas.exitTimer = 0;
                    }
                }
            }
            // textBuffer is refilled from charBuffer only after an edit, so unchanged frames keep
            // the existing buffer.
            if (textChanged) {
                GameCanvas.textBuffer.delete(0, GameCanvas.textBuffer.length());
                GameCanvas.textBuffer.append(GameCanvas.charBuffer);
            }
            // Computes the cursor's pixel x and stores it in levelTimer. The name is centred on
            // 88, so its left edge is 88 − width / 2; the advances of all characters before the
            // cursor are added, and dialogX receives the width of the character under the cursor.
            if (cursorMoved || GameCanvas.levelTimer <= 0) {
                GameCanvas.menuFont.layoutText(GameCanvas.textBuffer.toString());
                int nameWidth = SpriteSheet.textWidth;
                int cursorOffset = 0;
                // A glyph's advance is frameOffsetX of its first piece frame minus pieceData[glyph
                // × 4 + 1] plus pieceData[1]; a space uses frameOffsetX[0] + pieceData[1] − 1, and
                // characters below a space add nothing.
                for (int i = 0; i <= GameCanvas.bounceCount; i++) {
                    char ch = GameCanvas.charBuffer[i];
                    if (ch > ' ') {
                        int glyph = GameCanvas.menuFont.charIndexMap[ch] & 0xFF;
                        int f = GameCanvas.menuFont.pieceData[glyph << 2] & 0xFF;
                        if (i == GameCanvas.bounceCount) {
                            GameCanvas.dialogX = (GameCanvas.menuFont.frameOffsetX[f] & 0xFF) - GameCanvas.menuFont.pieceData[(glyph << 2) + 1];
                        } else {
                            cursorOffset += (GameCanvas.menuFont.frameOffsetX[f] & 0xFF) - GameCanvas.menuFont.pieceData[(glyph << 2) + 1] + GameCanvas.menuFont.pieceData[1];
                        }
                    } else if (ch == ' ') {
                        if (i == GameCanvas.bounceCount) {
                            GameCanvas.dialogX = GameCanvas.menuFont.frameOffsetX[0] & 0xFF;
                        } else {
                            cursorOffset += (GameCanvas.menuFont.frameOffsetX[0] & 0xFF) + GameCanvas.menuFont.pieceData[1] - 1;
                        }
                    }
                }
                GameCanvas.levelTimer = 88 - (nameWidth >> 1) + cursorOffset;
            }
            arrowSpacing = (GameCanvas.menuFont.frameOffsetY[0] & 0xFF) + 2;
            // The name row sits 1.5 row heights below y 99; with 9-pixel rows that is 99 + 9 + 4 =
            // 112.
            boxY = 99 + arrowSpacing + (arrowSpacing >> 1);
            GameCanvas.menuFont.drawText(GameCanvas.screenGraphics, GameCanvas.textBuffer.toString(), 88, boxY, 3);
            // The cursor sprite is drawn on two frames out of every four, just right of
            // levelTimer.
            if ((GameCanvas.flashMask & 3) < 2) {
                drawSprite(GameCanvas.stageLayers[0], 5, 0, GameCanvas.levelTimer + 2, boxY + (arrowSpacing >> 1) + 2);
            }
        } else if (GameCanvas.pendingHits == 2) {
            // A plain box closes on confirm without consuming the key or changing the screen.
            if (GameCanvas.gameState != 35 && GameCanvas.gameState != 36 && GameCanvas.gameState != 41 && GameCanvas.gameState != 42 && GameCanvas.inputStates[5] < 0) {
                setIdleState();
            }
        } else if (GameCanvas.pendingHits == 0) {
            // A ">" marker appears at the bottom right only while more than one confirm remains,
            // blinking in the six-frame cycle.
            if (GameCanvas.hitFlash > 1 && GameCanvas.flashMask % 6 > 2) {
                GameCanvas.menuFont.drawText(GameCanvas.screenGraphics, ">", 133, GameCanvas.textWidth + 52, 20);
            }
            if (GameCanvas.gameState != 35 && GameCanvas.gameState != 36 && GameCanvas.gameState != 41 && GameCanvas.gameState != 42) {
                // Each confirm consumes the press and drops the icon, so an icon appears only with
                // the first page.
                if (GameCanvas.inputStates[5] < 0) {
                    GameCanvas.inputStates[5] = 0;
                    GameCanvas.hitFlash--;
                    GameCanvas.smallFont = null;
                    GameCanvas.bulletCount = -1;
                    if (GameCanvas.hitFlash <= 0) {
                        GameCanvas.redrawFlags |= 15;
                        GameCanvas.fadeTimer = -1;
                        setIdleState();
                        GameCanvas.showScreen(GameCanvas.savedState);
                    } else {
                        // The next page is string textId + 1, and its height is recomputed with
                        // showDialog's formula without the 20-row icon bonus, for example 3 lines
                        // × 9 + 5 = 32, raised to 43.
                        GameCanvas.textId++;
                        GameCanvas.errorMessage = ResourcePack.getString(GameCanvas.textId);
                        GameCanvas.errorMessage = GameCanvas.wrapText(GameCanvas.errorMessage, 100);
                        int lines, height;
                        height = lines = countLines(GameCanvas.errorMessage);
                        height *= GameCanvas.menuFont.frameOffsetY[0] + 2;
                        height += 5;
                        if (height > 43)
                            GameCanvas.textWidth = height;
                        else
                            GameCanvas.textWidth = 43;
                    }
                }
            }
        }

        // Opening (phase 0) counts exitTimer down to 0 and closing (phase 1) down to −1, with
        // onPause called on every counted frame; the count pauses in states 35, 36, 41 and 42, but
        // onPause is still called.
        if ((GameCanvas.phase == 0 && GameCanvas.exitTimer > 0) || (GameCanvas.phase == 1 && GameCanvas.exitTimer >= 0)) {
            if (GameCanvas.gameState != 35 && GameCanvas.gameState != 36 && GameCanvas.gameState != 41 && GameCanvas.gameState != 42) {
                GameCanvas.exitTimer--;
            }
            GameCanvas.onPause();
        }
    }

    /**
     * Fills the box in the given colour and draws a one-pixel border just outside it: the top and
     * left edges in one colour, the bottom and right edges in black. The border covers x − 1 to x
     * + w and y − 1 to y + h.
     */
    static final void drawBox(int x, int y, int w, int h, int headerColor) {
        GameCanvas.screenGraphics.setColor(headerColor);
        GameCanvas.screenGraphics.fillRect(x, y, w, h);
        GameCanvas.screenGraphics.setColor(7895195);
        GameCanvas.screenGraphics.fillRect(x - 1, y - 1, w + 1, 1);
        GameCanvas.screenGraphics.fillRect(x - 1, y - 1, 1, h + 1);
        GameCanvas.screenGraphics.setColor(0);
        GameCanvas.screenGraphics.fillRect(x - 1, y + h, w + 2, 1);
        GameCanvas.screenGraphics.fillRect(x + w, y - 1, 1, h + 1);
    }

    /**
     * Draws a white box and then calls GameCanvas.drawMenuBar at the same origin with the text and
     * value passed in.
     */
    static final void drawFramedBox(int x, int y, int w, int h, int txt, int var) {
        drawBox(x, y, w, h, 0xFFFFFF);
        GameCanvas.drawMenuBar(x, y, txt, var);
    }

    /**
     * Arms a short-lived popup that updatePopup draws. dialogCode is reused as its lifetime in
     * frames, and hitFlash carries the last argument: a sprite slot for type 7, −1 to follow actor
     * 2 for type 8, and a choice between actors 1 and 0 for the other types.
     */
    static final void showMessage(int type, int msgId, int height) {
        // No popup starts while a delayed dialog is still counting or a script dialog is open.
        if (GameCanvas.dialogCode > 0) return;
        if (GameCanvas.isDialogOpen) return;

        // exitTimer −1 keeps the tail of tick from counting while the popup is up.
        GameCanvas.exitTimer = -1;
        GameCanvas.pendingHits = type;
        GameCanvas.textId = msgId;
        GameCanvas.hitFlash = height;

        if (msgId >= 0) {
            GameCanvas.errorMessage = ResourcePack.getString(msgId);
        } else if (msgId == -1) {
            // Id −1 shows the save name followed by "!", padded with spaces to six characters for
            // names of up to five characters; "abc" becomes "abc!" plus two spaces.
            GameCanvas.errorMessage = GameCanvas.saveName + "!";
            if (GameCanvas.saveName.length() < 5) {
                GameCanvas.errorMessage += "     ".substring(0, 5 - GameCanvas.saveName.length());
            }
        }

        // The width is the laid-out text width plus 20. Another 20 is added when isInputLocked is
        // set, because updatePopup then shifts the text right by 10.
        GameCanvas.menuFont.layoutText(GameCanvas.errorMessage);
        GameCanvas.textWidth = SpriteSheet.textWidth + 20;

        if (GameCanvas.isInputLocked) {
            GameCanvas.textWidth += 20;
        }

        // Positions are taken from fixed-point coordinates with 8 fraction bits, so >> 8 gives
        // whole pixels.
        if (GameCanvas.pendingHits == 5) {
            GameCanvas.dialogX = GameCanvas.actors[2].parts[0].fixedX >> 8;
            GameCanvas.dialogY = GameCanvas.actors[2].parts[0].fixedY >> 8;
            GameCanvas.dialogCode = 20;
        } else if (GameCanvas.pendingHits == 7) {
            // Type 7 places the bubble from entries 2 and 1 of the slot's box, 10 pixels left and
            // 20 pixels down; updatePopup repeats this every frame so the bubble follows the slot.
            int[] bounds = GameCanvas.spriteSlots[GameCanvas.hitFlash].fillSpriteBox(false);
            GameCanvas.dialogX = (bounds[2] >> 8) - 10;
            GameCanvas.dialogY = (bounds[1] >> 8) + 20;
            GameCanvas.dialogCode = 20;
        } else if (GameCanvas.pendingHits == 8) {
            if (GameCanvas.hitFlash == -1) {
                GameCanvas.dialogX = GameCanvas.actors[2].parts[0].fixedX >> 8;
                GameCanvas.dialogY = GameCanvas.actors[2].parts[0].fixedY >> 8;
            }
            GameCanvas.dialogCode = 5;
        } else {
            // Lifetimes are 20 frames for types 5 and 7, 5 for type 8 and 10 otherwise.
            // updatePopup decrements before drawing, so a bubble stays visible for one frame less
            // than these values, 19 frames for type 5.
            GameCanvas.dialogCode = 10;
            if (height == 0) {
                GameCanvas.dialogX = (GameCanvas.actors[1].parts[0].fixedX >> 8) - 56;
                GameCanvas.dialogY = (GameCanvas.actors[1].parts[0].fixedY >> 8) - 36;
            } else {
                GameCanvas.dialogX = GameCanvas.actors[0].parts[0].fixedX >> 8;
                GameCanvas.dialogY = GameCanvas.actors[0].parts[0].fixedY >> 8;
            }
        }
    }

    /**
     * Cancels only a type 8 popup; any other type, or no popup, is left as it is.
     */
    static final void clearPopup() {
        if (GameCanvas.pendingHits == 8) {
            GameCanvas.pendingHits = -1;
            GameCanvas.dialogCode = -1;
            GameCanvas.hitFlash = 0;
            GameCanvas.isInputLocked = false;
        }
    }

    /**
     * While a type 7 or 8 popup is shown and isTransitioning is set with lastTouchX 0, its
     * countdown holds and nothing is drawn. Otherwise the popup counts down and is either cleared
     * at zero or drawn.
     */
    private static void updatePopup() {
        if ((GameCanvas.pendingHits == 8 || GameCanvas.pendingHits == 7) && GameCanvas.isTransitioning && GameCanvas.lastTouchX == 0) {
        } else {
            GameCanvas.dialogCode--;

            // At zero the popup is reset exactly as clearPopup does it, and the HUD is repainted
            // if a fade was active.
            if (GameCanvas.dialogCode == 0) {
                if (GameCanvas.fadeTimer >= 0) {
                    GameCanvas.redrawFlags |= 15;
                    GameCanvas.fadeTimer = -1;
                }
                GameCanvas.pendingHits = -1;
                GameCanvas.dialogCode = -1;
                GameCanvas.hitFlash = 0;
                GameCanvas.isInputLocked = false;
            } else {
                // The clip is reset to the full screen because drawWorld leaves it narrowed to the
                // world area.
                GameCanvas.screenGraphics.setClip(0, 0, 176, 197);
                GameCanvas.menuFont.currentPalette = 1;

                if (GameCanvas.pendingHits == 5 || GameCanvas.pendingHits == 7 || GameCanvas.pendingHits == 8) {
                    int offX = 0;
                    int offY = 0;
                    int y = 0;
                    int bX = 0, bY = 0, corner = 0;
                    int eX = 0, eY = 0, dir = 0;

                    // y selects one of four placements: 0 below the anchor, 1 below and shifted
                    // left, 2 above, 3 above and shifted left.
                    if (GameCanvas.pendingHits == 7) {
                        int[] bounds = GameCanvas.spriteSlots[GameCanvas.hitFlash].fillSpriteBox(false);
                        GameCanvas.dialogX = (bounds[2] >> 8) - 10;
                        GameCanvas.dialogY = (bounds[1] >> 8) + 20;
                        y = 2;
                    } else {
                        // A following type 8 popup sits just left of targetSprite in cursorMode 1
                        // (textWidth + 12 to its left, 11 up); otherwise it is placed on actor 2.
                        if (GameCanvas.pendingHits == 8 && GameCanvas.hitFlash == -1) {
                            if (GameCanvas.cursorMode == 1) {
                                GameCanvas.dialogX = (GameCanvas.targetSprite.fixedX >> 8) - (GameCanvas.textWidth + 12);
                                GameCanvas.dialogY = (GameCanvas.targetSprite.fixedY >> 8) - 11;
                            } else {
                                GameCanvas.dialogX = GameCanvas.actors[2].parts[0].fixedX >> 8;
                                GameCanvas.dialogY = GameCanvas.actors[2].parts[0].fixedY >> 8;
                            }
                        }
                        // Above the anchor is preferred, but when dialogY − 60 is less than 11 the
                        // box would reach the top bar, so it moves below.
                        y = 2;
                        if (GameCanvas.dialogY - 40 - 20 < 11) {
                            y = 0;
                        }
                        // When the box would pass the 176-pixel right edge, the left-shifted
                        // placement is used. With dialogX 150 and width 60, 150 − 56 + 60 = 154
                        // fits, so the shift is −56. With dialogX 180, 184 does not fit, so offX =
                        // −(180 − 116) = −64, which puts the right edge at 176.
                        if (GameCanvas.dialogX + 0 + GameCanvas.textWidth > 176) {
                            if (GameCanvas.dialogX - 56 + GameCanvas.textWidth > 176) {
                                offX = -Math.abs(GameCanvas.dialogX - (176 - GameCanvas.textWidth));
                            }
                            y++;
                        }
                    }

                    // Type 8 draws its box at the anchor itself, with no tail.
                    if (GameCanvas.pendingHits == 8) {
                        offX = 0;
                        offY = 0;
                    } else if (y == 0) {
                        offX = 0;
                        offY = 21;
                        corner = 10;
                        bX = GameCanvas.dialogX + 0 + corner;
                        bY = GameCanvas.dialogY + offY + 1;
                        eX = bX + corner;
                        eY = GameCanvas.dialogY + offY - corner;
                        dir = 1;
                    } else if (y == 1) {
                        offX = offX == 0 ? -56 : offX;
                        offY = 21;
                        corner = 10;
                        bX = GameCanvas.dialogX + offX + GameCanvas.textWidth - corner;
                        bY = GameCanvas.dialogY + offY + 1;
                        eX = bX - corner;
                        eY = GameCanvas.dialogY + offY - corner;
                        dir = 1;
                    } else if (y == 2) {
                        offX = 0;
                        offY = -40;
                        corner = 10;
                        bX = GameCanvas.dialogX + 0 + corner;
                        bY = GameCanvas.dialogY + offY + 15;
                        eX = bX + corner;
                        eY = GameCanvas.dialogY + offY + 15 + corner;
                        dir = -1;
                    } else if (y == 3) {
                        offX = offX == 0 ? -56 : offX;
                        offY = -40;
                        corner = 10;
                        bX = GameCanvas.dialogX + offX + GameCanvas.textWidth - corner;
                        bY = GameCanvas.dialogY + offY + 15;
                        eX = bX - corner;
                        eY = GameCanvas.dialogY + offY + 15 + corner;
                        dir = -1;
                    }

                    // All bubble types are one text line high: 15 pixels.
                    drawBox(GameCanvas.dialogX + offX, GameCanvas.dialogY + offY, GameCanvas.textWidth, 15, 0xFFFFFF);

                    // The tail is filled white through drawLineFan using its three points, and
                    // then two of its sides are outlined.
                    if (GameCanvas.pendingHits != 8) {
                        GameCanvas.screenGraphics.setColor(0xFFFFFF);
                        GameCanvas.drawLineFan(bX, bY, bX, eY, eX, bY);
                        GameCanvas.screenGraphics.setColor(5263464);
                        GameCanvas.screenGraphics.drawLine(bX, bY - dir, bX, eY);
                        GameCanvas.screenGraphics.drawLine(eX - 1, bY - dir, bX, eY);
                    }

                    // Text is centred horizontally on the box and placed 5 pixels below its top;
                    // the extra 10 pixels with isInputLocked match the 20 extra width added in
                    // showMessage.
                    int tX = GameCanvas.dialogX + offX;
                    tX += GameCanvas.textWidth >> 1;
                    int tY = GameCanvas.dialogY + offY;
                    tY += 7 - 2;
                    if (GameCanvas.isInputLocked) tX += 10;

                    GameCanvas.menuFont.drawTextLines(GameCanvas.screenGraphics, GameCanvas.errorMessage, tX, tY, 3);
                } else {
                    GameCanvas.screenGraphics.setColor(0xFFFFFF);
                    GameCanvas.screenGraphics.fillRect(GameCanvas.dialogX, GameCanvas.dialogY, GameCanvas.textWidth, 17);
                    GameCanvas.screenGraphics.setColor(5263464);
                    GameCanvas.screenGraphics.drawRect(GameCanvas.dialogX, GameCanvas.dialogY, GameCanvas.textWidth, 18);
                    GameCanvas.screenGraphics.drawLine(GameCanvas.dialogX, GameCanvas.dialogY + 17, GameCanvas.dialogX + GameCanvas.textWidth, GameCanvas.dialogY + 17);

                    drawSprite(GameCanvas.stageLayers[1], 0, 0, GameCanvas.dialogX, GameCanvas.dialogY);
                    drawSprite(GameCanvas.stageLayers[1], 1, 0, GameCanvas.dialogX + GameCanvas.textWidth, GameCanvas.dialogY);

                    int tX = GameCanvas.dialogX;
                    tX += GameCanvas.textWidth >> 1;
                    int tY = GameCanvas.dialogY;
                    tY += 7;

                    GameCanvas.menuFont.drawTextLines(GameCanvas.screenGraphics, GameCanvas.errorMessage, tX, tY, 3);
                }
            }
        }
    }

    /**
     * Performs one numbered loading step per call, and later steps rely on earlier ones: step 3
     * reads the tileBytes that step 4 parses, step 15 centres on the actor 2 made in step 12, and
     * steps 16, 19 and 22 build Actors on sheets that must already be loaded. Steps 2 and 6 handle
     * one list entry per call and decrement hintTimer until their list is finished. Values without
     * a case, such as 18 and 21, do nothing.
     */
    static final void loadStep(int step) {
        switch (step) {
            case 0:
                GameCanvas.setSoftKeys(" ", " ");
                return;
            case 1: {
                GameCanvas.resetLevel();
                GameMain.prepareMode(GameCanvas.lastTouchX);
                byte mapLayer;
                // A maskBytes entry of −1 means the level has no map layer or tileset to load.
                if ((mapLayer = GameCanvas.maskBytes[7]) != -1) {
                    GameCanvas.levelBytes = GameCanvas.loadMapLayer(mapLayer);
                }
                byte tileset;
                if ((tileset = GameCanvas.maskBytes[9]) != -1) {
                    GameCanvas.loadTileset(tileset);
                }
                GameCanvas.initLevelObjects();
                GameCanvas.showHud = false;
                GameCanvas.hintShown = false;
                GameCanvas.activeEventId = -1;
                GameCanvas.levelCleared = false;
                GameCanvas.pendingSave = false;
                GameCanvas.isDialogOpen = false;
                GameCanvas.isInputLocked = false;
                GameCanvas.timerBase = 50;
                GameCanvas.loading = false;
                GameCanvas.isWon = false;
                return;
            }
            case 2: {
                // loadIndex walks spriteLoadList, and is reset to 0 after the last sheet and again
                // in step 4.
                byte sheet = GameCanvas.spriteLoadList[GameCanvas.loadIndex++];
                // needsBuild is decided before loadSprite runs, because loadSprite creates a
                // missing sheet. Sheets 22 and 23 are built only when new, or when they lack a
                // palette image for the current slotCount, which is the one palette releaseAssets
                // keeps.
                boolean needsBuild = (sheet == 23 || sheet == 22)
                        && (GameCanvas.stageLayers[sheet] == null || GameCanvas.stageLayers[sheet].paletteImages[GameCanvas.slotCount] == null);
                loadSprite(sheet);
                new StringBuffer().append("after sprite [").append(sheet).append("] loading").toString();
                // Sheet 8 gets no palettes; each listed sheet gets its own fixed set of
                // buildPalette variants.
                if (sheet != 8) {
                    if (sheet == 10) {
                        GameCanvas.stageLayers[sheet].buildPalette(0, 0, -1, 0);
                        GameCanvas.stageLayers[sheet].buildPalette(0, 0, -1, 1);
                    } else if (sheet == 23 && needsBuild) {
                        GameCanvas.stageLayers[sheet].buildPalette(GameCanvas.slotCount, 0, -1, 0);
                        GameCanvas.stageLayers[sheet].buildPalette(GameCanvas.slotCount, 0, 2, 4);
                        GameCanvas.stageLayers[sheet].buildPalette(GameCanvas.slotCount, 3, 8, 2);
                        GameCanvas.stageLayers[sheet].buildPalette(GameCanvas.slotCount, 9, 22, 1);
                        new StringBuffer().append("after sprite [").append(sheet).append("] build").toString();
                    } else if (sheet == 24) {
                        new StringBuffer().append("after sprite [").append(sheet).append("] build").toString();
                    } else if (sheet == 22 && needsBuild) {
                        GameCanvas.stageLayers[sheet].buildPalette(GameCanvas.slotCount, 0, -1, 0);
                        GameCanvas.stageLayers[sheet].buildPalette(GameCanvas.slotCount, 0, 28, 1);
                        // Sheets 22 and 25 drop their raw imageData once the palettes are built.
                        GameCanvas.stageLayers[sheet].imageData = null;
                        new StringBuffer().append("after sprite [").append(sheet).append("] build").toString();
                    } else if (sheet == 25) {
                        GameCanvas.stageLayers[sheet].buildPalette(0, 0, -1, 0);
                        GameCanvas.stageLayers[sheet].imageData = null;
                    } else if (sheet == 18) {
                        GameCanvas.stageLayers[sheet].buildPalette(0, 0, -1, 0);
                        GameCanvas.stageLayers[sheet].buildPalette(0, 0, 0, 2);
                        GameCanvas.stageLayers[sheet].buildPalette(0, 1, 1, 1);
                        GameCanvas.stageLayers[sheet].buildPalette(0, 1, 1, 2);
                        GameCanvas.stageLayers[sheet].buildPalette(0, 1, 1, 4);
                        GameCanvas.stageLayers[sheet].buildPalette(0, 2, 2, 1);
                    }
                }
                if (GameCanvas.loadIndex < GameCanvas.spriteLoadList.length) {
                    // Stay on this step until every sprite in the list is loaded
                    GameCanvas.hintTimer--;
                    return;
                }
                // The pack left open by the last loadSprite call is closed here, once the list is
                // finished.
                ResourcePack.closePack();
                GameCanvas.loadIndex = 0;
                return;
            }
            case 3: {
                // When lastTouchX is 1 this step loads nothing.
                if (GameCanvas.lastTouchX == 1) {
                    return;
                }
                byte tileGraphics = GameCanvas.maskBytes[6];
                byte mapEntry = GameCanvas.maskBytes[7];
                GameCanvas.loadTileImages(tileGraphics);
                if (mapEntry != -1) {
                    // Entries mapEntry + 1 and + 2 of pack "/8" are the 2-bit palette selectors
                    // that redrawRegion reads and the stage records that loadStageScript parses in
                    // step 4.
                    ResourcePack.openPack("/8");
                    GameCanvas.spriteBytes = ResourcePack.loadEntry(mapEntry + 1);
                    GameCanvas.tileBytes = ResourcePack.loadEntry(mapEntry + 2);
                    // Swap each pair of adjacent bits
                    for (int i = 0; i < GameCanvas.spriteBytes.length; i++) {
                        // The pair swap reverses each 2-bit field: 0x1B (00 01 10 11) becomes 0x27
                        // (00 10 01 11).
                        GameCanvas.spriteBytes[i] = (byte) ((GameCanvas.spriteBytes[i] & 1) << 1 | (GameCanvas.spriteBytes[i] & 2) >> 1 | (GameCanvas.spriteBytes[i] & 4) << 1
                                | (GameCanvas.spriteBytes[i] & 8) >> 1 | (GameCanvas.spriteBytes[i] & 0x10) << 1 | (GameCanvas.spriteBytes[i] & 0x20) >> 1
                                | (GameCanvas.spriteBytes[i] & 0x40) << 1 | (GameCanvas.spriteBytes[i] & 0x80) >> 1);
                    }
                }
                ResourcePack.closePack();
                return;
            }
            case 4:
                // Setting offsetX and offsetY to −1 makes the next scrollView call repaint the
                // whole 17 by 17 tile buffer instead of strips.
                loadStageScript();
                GameCanvas.offsetX = -1;
                GameCanvas.offsetY = -1;
                GameCanvas.zoomLevel = -1;
                GameCanvas.hitCount = -1;
                GameCanvas.loadIndex = 0;
                return;
            case 5:
                GameCanvas.spriteLoadList = null;
                return;
            case 6: {
                // Without a sound list this step loads nothing; otherwise each call loads one clip
                // from pack "/15", and the pack is closed after the last clip.
                if (GameCanvas.spriteTileBytes == null) {
                    return;
                }
                byte clip = GameCanvas.spriteTileBytes[GameCanvas.loadIndex++];
                ResourcePack.openPack("/15");
                ResourcePack.loadClip(clip);
                new StringBuffer().append("after sound [").append(clip).append("] loading").toString();
                if (GameCanvas.loadIndex < GameCanvas.spriteTileBytes.length) {
                    GameCanvas.hintTimer--;
                    return;
                }
                ResourcePack.closePack();
                GameCanvas.loadIndex = 0;
                return;
            }
            case 7:
                ResourcePack.loadStrings("/11", 2);
                GameCanvas.loadIndex = 0;
                return;
            case 8:
                ResourcePack.loadTextTable("/12");
                return;
            case 9:
                ResourcePack.closePack();
                return;
            case 10:
                // Tiles are 11 pixels, so tile × 11 + 5 is a tile's centre; tile (3, 4) gives (38,
                // 49).
                if (GameCanvas.maskBytes[0] != 0) {
                    GameCanvas.actors[1] = new Unit(1, 6);
                    GameCanvas.actors[1].setUp(0, 88, 122);
                }
                if (GameCanvas.maskBytes[1] != 0) {
                    byte tileX = GameCanvas.maskBytes[15];
                    byte tileY = GameCanvas.maskBytes[16];
                    int startX;
                    int startY;
                    // With touchMode 2 and lastTouchX 0, actor 0 starts at (176, 49) instead, and
                    // below it is set to facing −1, speed 4 and moveMode 1; that branch reads
                    // actors[0], so maskBytes[1] must be nonzero in this mode.
                    if (GameCanvas.touchMode == 2 && GameCanvas.lastTouchX == 0) {
                        startX = 176;
                        startY = 49;
                    } else {
                        startX = tileX * 11 + 5;
                        startY = tileY * 11 + 5;
                    }
                    GameCanvas.actors[0] = new Unit(0, 9);
                    GameCanvas.actors[0].setUp(0, startX, startY);
                }
                if (GameCanvas.actors[0] != null) {
                    GameCanvas.actors[0].prepare();
                }
                if (GameCanvas.touchMode == 2 && GameCanvas.lastTouchX == 0) {
                    GameCanvas.actors[0].facing = -1;
                    GameCanvas.actors[0].speed = 4;
                    GameCanvas.actors[0].moveMode = 1;
                }
                if (GameCanvas.actors[0] != null) {
                    GameCanvas.actors[0].setPartAnim(0, 10);
                }
                GameCanvas.selectedActor = -1;
                return;
            case 11:
                if (GameCanvas.maskBytes[1] != 0) {
                    GameCanvas.actors[0].resetMotion();
                    return;
                }
                break;
            case 12: {
                GameCanvas.cameraLocked = false;
                byte tileX = GameCanvas.maskBytes[11];
                byte tileY = GameCanvas.maskBytes[12];
                // Actor 2's start tile comes from maskBytes 11 and 12, with fixed tiles used for
                // touchMode 2 and for levels 22, 35 and 47 when lastTouchX is 0.
                if (GameCanvas.lastTouchX == 0) {
                    if (GameCanvas.touchMode == 2) {
                        tileX = 16;
                        tileY = 7;
                    } else if (GameCanvas.level == 22 || GameCanvas.level == 35 || GameCanvas.level == 47) {
                        tileX = 5;
                        tileY = 18;
                    }
                }
                int startX = tileX * 11 + 5;
                int startY = tileY * 11 + 5;
                if (GameCanvas.maskBytes[2] != 0) {
                    GameCanvas.actors[2] = new Unit(2, 1);
                    GameCanvas.actors[2].setUp(0, startX, startY);
                }
                return;
            }
            case 13:
                GameCanvas.pathStart = -1;
                GameCanvas.pathEnd = -1;
                GameCanvas.isTransitioning = false;
                GameMain.setPlayerMode(0);
                return;
            case 14:
                return;
            case 15:
                // The scroll places the focus 22528, which is 88 << 8, from the left and top edges
                // of the view, then clamps it into the map.
                GameCanvas.scrollLocked = GameCanvas.maskBytes[10] != 0;
                GameCanvas.centerCamera(GameCanvas.actors[2], 0, 0);
                GameCanvas.scrollX = 0;
                GameCanvas.scrollY = 0;
                if (GameCanvas.focusActor != null) {
                    GameCanvas.scrollX = GameCanvas.focusActor.posX + GameCanvas.cameraOffsetX - 22528;
                    GameCanvas.scrollY = GameCanvas.focusActor.posY + GameCanvas.cameraOffsetY - 22528;
                }
                // Shift binds after subtraction, so for a map 30 tiles wide this is (330 − 176) <<
                // 8 = 39424; maps smaller than the screen clamp to 0.
                GameCanvas.maxScrollX = GameCanvas.mapWidth * 11 - 176 << 8;
                GameCanvas.maxScrollY = GameCanvas.mapHeight * 11 - 176 << 8;
                if (GameCanvas.maxScrollX < 0) {
                    GameCanvas.maxScrollX = 0;
                }
                if (GameCanvas.maxScrollY < 0) {
                    GameCanvas.maxScrollY = 0;
                }
                if (GameCanvas.scrollX < 0) {
                    GameCanvas.scrollX = 0;
                } else if (GameCanvas.scrollX > GameCanvas.maxScrollX) {
                    GameCanvas.scrollX = GameCanvas.maxScrollX;
                }
                if (GameCanvas.scrollY < 0) {
                    GameCanvas.scrollY = 0;
                } else if (GameCanvas.scrollY > GameCanvas.maxScrollY) {
                    GameCanvas.scrollY = GameCanvas.maxScrollY;
                }
                // viewWidth is the map width in pixels, capped at 176; drawWorld uses it to offset
                // maps narrower than the screen.
                GameCanvas.viewWidth = 176 < GameCanvas.mapWidth * 11 ? 176 : GameCanvas.mapWidth * 11;
                GameCanvas.viewHeight = 166;
                return;
            case 16:
                // Creates the helper Actors with sequence −1, which the drawing code treats as
                // hidden, and puts every dialog field into its idle −1 state so tick draws
                // nothing.
                GameCanvas.redrawFlags = 15;
                GameCanvas.statusBarSprite = new Actor(GameCanvas.stageLayers[24], 88, 98, null);
                GameCanvas.statusBarSprite.sequence = -1;
                GameCanvas.menuCursorSprite = new Actor(GameCanvas.stageLayers[24], 0, 0, null);
                GameCanvas.menuCursorSprite.sequence = -1;
                GameCanvas.hintSprite = new Actor(GameCanvas.stageLayers[0], 0, 0, null);
                GameCanvas.hintSprite.sequence = -1;
                GameCanvas.fadeTimer = -1;
                GameCanvas.statusTextId = -1;
                GameCanvas.buttonSprite = new Actor(GameCanvas.stageLayers[24], 0, 0, null);
                GameCanvas.bannerSprite = new Actor(GameCanvas.stageLayers[24], 0, 0, null);
                GameCanvas.buttonSprite.sequence = -1;
                GameCanvas.bannerSprite.sequence = -1;
                GameCanvas.exitTimer = -1;
                GameCanvas.dialogCode = -1;
                GameCanvas.pendingHits = -1;
                GameCanvas.scoreBonus = -1;
                return;
            case 17:
                GameCanvas.toolIndex = 0;
                return;
            case 19:
                // targetSprite exists only when maskBytes[4] is set; drawHud in cursorMode 1 and
                // updatePopup read it.
                if (GameCanvas.maskBytes[4] != 0) {
                    GameCanvas.targetSprite = new Actor(GameCanvas.stageLayers[25], 0, 0, null);
                    GameCanvas.targetSprite.sequence = -1;
                }
                GameCanvas.dragX = 0;
                GameCanvas.dragY = 0;
                GameCanvas.dragTarget = -1;
                return;
            case 20:
                GameCanvas.resetEffects(0);
                // The path arrays hold 12 entries; drawWorld reads entry 11 for the marker.
                if (GameCanvas.maskBytes[5] != 0) {
                    GameCanvas.pathX = new int[12];
                    GameCanvas.pathY = new int[12];
                    return;
                }
                break;
            case 22:
                GameCanvas.effectSprite = new Actor(GameCanvas.stageLayers[18], 0, 0, null);
                GameCanvas.cameraSprite = new Actor(GameCanvas.stageLayers[10], 0, 0, null);
                GameCanvas.hudMode = 0;
                GameCanvas.cameraTarget = null;
                return;
            case 23: {
                // After loading the record, levels 38 and 53 move 1000 or 2000 into stat 5 and out
                // of stats 7 and 6. drawHud draws these stats as stat × 24 / 10000 pixels, so 1000
                // shifts a bar by about 2 pixels.
                GameCanvas.saveOrLoadRecord(false);
                if (GameCanvas.level == 38) {
                    GameCanvas.actors[0].adjustStat(5, 1000);
                    GameCanvas.actors[0].adjustStat(7, -1000);
                    GameCanvas.actors[0].adjustStat(6, -1000);
                } else if (GameCanvas.level == 53) {
                    GameCanvas.actors[0].adjustStat(5, 2000);
                    GameCanvas.actors[0].adjustStat(7, -2000);
                    GameCanvas.actors[0].adjustStat(6, -2000);
                }
                GameCanvas.comboCount = 0;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Loads a sheet once and keeps it in stageLayers. Sheets 22 to 25, 27 and 28 come from their
     * own packs; every other number is entry n of pack "/0". The pack stays open for the caller to
     * close, as loadStep step 2 does after its last sheet.
     */
    static final void loadSprite(int n) {
        if (GameCanvas.stageLayers[n] != null) return;

        int entry = 0;
        if (n == 23) {
            ResourcePack.openPack("/2");
        } else if (n == 22) {
            ResourcePack.openPack("/1");
        } else if (n == 25) {
            ResourcePack.openPack("/6");
        } else if (n == 24) {
            ResourcePack.openPack("/5");
        } else if (n == 27) {
            ResourcePack.openPack("/17");
            entry = 0;
        } else if (n == 28) {
            ResourcePack.openPack("/17");
            entry = 1;
        } else {
            ResourcePack.openPack("/0");
            entry = n;
        }
        byte[] buf = ResourcePack.loadEntry(entry);
        GameCanvas.stageLayers[n] = new SpriteSheet();
        GameCanvas.stageLayers[n].loadData(buf, 0);
    }

    /**
     * Although the parameters are named nRight and nBot, they are the view's top-left pixel
     * position. The tile under it is pixel / 11; the previous pixel position is kept in zoomLevel
     * and hitCount and the previous tile in offsetX and offsetY. Only tiles that become visible
     * are repainted into the 187-pixel (17 × 11) wrapping buffer.
     */
    private static void scrollView(int nRight, int nBot) {
        int nL = nRight / 11;
        int nT = nBot / 11;
        int oL = GameCanvas.zoomLevel / 11;
        int oT = GameCanvas.hitCount / 11;

        // If the tile has not changed, no tiles are repainted; only the stored pixel position is
        // updated.
        if (nL == GameCanvas.offsetX && nT == GameCanvas.offsetY) {
            GameCanvas.offsetX = nL;
            GameCanvas.offsetY = nT;
            GameCanvas.zoomLevel = nRight;
            GameCanvas.hitCount = nBot;
            return;
        }
        // The first call (both offsets −1) or a jump of 17 tiles or more repaints the full 17 by
        // 17 block.
        if ((GameCanvas.offsetX == -1 && GameCanvas.offsetY == -1) || Math.abs(nL - oL) >= 17 || Math.abs(nT - oT) >= 17) {
            redrawRegion(nL, nT, nL + 17, nT + 17);
        } else {
            // Redraw only the newly exposed column strip and row strip
            int cL = nRight >= GameCanvas.zoomLevel ? oL : nL;
            // cL and cT are the smaller of the old and new tiles and xL and xT the larger, because
            // nL + oL − cL gives whichever one cL is not.
            int cT = nBot >= GameCanvas.hitCount ? oT : nT;
            int xL = nL + oL - cL;
            int xT = nT + oT - cT;
            // The column strip is as wide as the tile change, on the side the view moved toward.
            // Moving right from tile 4 to 5: cL 4, xL 5, colStart 21 and colEnd 22, which repaints
            // column 21, the new rightmost of columns 5 to 21.
            int colStart = GameCanvas.zoomLevel < nRight ? cL + 17 : cL;
            int colEnd = colStart - cL + xL;
            // If the tile difference is zero but the pixel position moved, the strip is widened by
            // one column so it is not empty.
            if (colStart == colEnd) {
                if (nRight > GameCanvas.zoomLevel) {
                    colStart--;
                } else if (nRight < GameCanvas.zoomLevel) {
                    colEnd++;
                }
            }
            int colTop = GameCanvas.hitCount <= nBot ? xT : cT;
            redrawRegion(colStart, colTop, colEnd, colTop + 17);
            int rowStart = xL;
            int rowEnd = cL + 17;
            // The row strip uses the same rule vertically, across columns xL to cL + 17.
            int rowTop = GameCanvas.hitCount < nBot ? cT + 17 : cT;
            int rowBottom = GameCanvas.hitCount < nBot ? xT + 17 : xT;
            if (rowTop == rowBottom) {
                if (nBot > GameCanvas.hitCount) {
                    rowTop--;
                } else if (nBot < GameCanvas.hitCount) {
                    rowBottom++;
                }
            }
            redrawRegion(rowStart, rowTop, rowEnd, rowBottom);
        }
        GameCanvas.offsetX = nL;
        GameCanvas.offsetY = nT;
        GameCanvas.zoomLevel = nRight;
        GameCanvas.hitCount = nBot;
    }

    /**
     * Repaints tiles in the half-open range [nL, xL) × [nT, xT), clipped to the map size, into the
     * wrapping buffer at (x × 11 mod 187, y × 11 mod 187), so every tile has a fixed place in the
     * buffer.
     */
    private static void redrawRegion(int nL, int nT, int xL, int xT) {
        int x, y;
        if (xL > GameCanvas.mapWidth) xL = GameCanvas.mapWidth;
        if (xT > GameCanvas.mapHeight) xT = GameCanvas.mapHeight;
        if (nL == xL) return;
        if (nT == xT) return;
        int pN = nT * GameCanvas.mapWidth;
        int xPx, yPx;
        GameCanvas.frameGraphics.setClip(0, 0, 187, 187);
        for (y = nT; y < xT; y++) {
            xPx = nL * 11;
            yPx = y * 11 % 187;
            for (x = nL; x < xL; x++) {
                int pG = x + pN;
                int wrappedX = xPx % 187;
                // Each spriteBytes byte holds four 2-bit palette selectors, the first tile in the
                // top bits; for tile index 6 this reads byte 1 shifted right by (3 − 2) × 2 = 2.
                int palSel = (GameCanvas.spriteBytes[pG >> 2] >> (3 - (pG & 3) << 1)) & 3;
                int imgIdx = GameCanvas.levelBytes[pG] & 0xFF;
                GameCanvas.drawRegionClipped(GameCanvas.frameGraphics, GameCanvas.iconImages[imgIdx], 0, 0, 11, 11, palSel, wrappedX, yPx, 20);
                xPx += 11;
            }
            pN += GameCanvas.mapWidth;
        }
    }

    /**
     * Copies the wrapping buffer to the screen in four pieces so the view looks seamless. With a
     * scroll of 200 pixels, sX is 13 and wL 174: buffer columns 13 to 186 are drawn first and
     * columns 0 to 12 are placed 174 pixels to the right. The same split is made vertically.
     */
    private static void drawBackground(int x, int y) {
        int sX = GameCanvas.scrollX >> 8;
        sX %= 187;
        int sY = GameCanvas.scrollY >> 8;
        sY %= 187;
        int wL = 187;
        wL -= sX;
        int wR = 187 - wL;
        int wT = 187;
        wT -= sY;
        int wB = 187 - wT;

        GameCanvas.drawRegionClipped(GameCanvas.screenGraphics, GameCanvas.frameImage, sX, sY, wL, wT, 0, x + 0, y + 0, 20);
        // The source x is sX − wR, which is always 0 because wR equals sX.
        GameCanvas.drawRegionClipped(GameCanvas.screenGraphics, GameCanvas.frameImage, sX - wR, sY, wR, wT, 0, x + wL, y + 0, 20);
        GameCanvas.drawRegionClipped(GameCanvas.screenGraphics, GameCanvas.frameImage, sX, sY - wB, wL, wB, 0, x, y + wT, 20);
        GameCanvas.drawRegionClipped(GameCanvas.screenGraphics, GameCanvas.frameImage, sX - wR, sY - wB, wR, wB, 0, x + wL, y + wT, 20);
    }

    /**
     * Returns true, meaning the item can still be bought, for any slot other than 0 to 3, and for
     * those slots unless both their slotStates bit is set and their threshold is 5 or more, which
     * is the state buyItem leaves them in.
     */
    private static boolean isUnlocked(int slot) {
        boolean pMod = true;
        byte pCost = 0;

        switch (slot) {
            case 0:
                pMod = (GameCanvas.slotStates[4] & 2) == 0;
                pCost = GameCanvas.goldThreshold;
                break;
            case 1:
                pMod = (GameCanvas.slotStates[4] & 4) == 0;
                pCost = GameCanvas.platinumThreshold;
                break;
            case 2:
                pMod = (GameCanvas.slotStates[3] & 2) == 0;
                pCost = GameCanvas.bronzeThreshold;
                break;
            case 3:
                pMod = (GameCanvas.slotStates[3] & 4) == 0;
                pCost = GameCanvas.silverThreshold;
                break;
            default:
                break;
        }

        if (pMod) return true;
        if (pCost < 5) return true;
        return false;
    }

    /**
     * Only menu mode 1 with items 0 or 1 is checked, against bits 0 and 1 of levelUnlocks[1],
     * which buyItem sets; every other mode and item returns false.
     */
    private static boolean isOwned(int m, int x) {
        int y = -1;
        int nB = -1;
        switch (m) {
            case 1:
                y = 1;
                switch (x) {
                    case 0:
                        nB = 0;
                        break;
                    case 1:
                        nB = 1;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        if (y != -1 && nB != -1) {
            if ((GameCanvas.levelUnlocks[y] & (1 << nB)) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Draws the shop while loading is set. pendingFlags bit 16 repaints the whole background, bit
     * 64 the item panels, and bit 32 erases the animated hint; then the item list or mode menu is
     * drawn, then the money footer, and finally tick, so dialogs appear on top.
     */
    static void render() {
        if (!GameCanvas.loading) return;

        // Bit 32 is set after the level-43 hint sprite is drawn. The area 10, 94, 34 × 29 is
        // refilled from the background corner frames to erase the previous animation frame, but
        // only while the list is open.
        if ((GameCanvas.pendingFlags & 32) != 0 && GameCanvas.menuIndex >= 0) {
            GameCanvas.screenGraphics.setClip(10, 94, 34, 29);
            GameCanvas.stageLayers[24].drawFrame(GameCanvas.screenGraphics, 35, 0, 0, 0, 0, 0);
            GameCanvas.stageLayers[24].drawFrame(GameCanvas.screenGraphics, 35, 140, 0, 0, 0, 0);
            GameCanvas.stageLayers[24].drawFrame(GameCanvas.screenGraphics, 35, 0, 140, 0, 0, 0);
            GameCanvas.stageLayers[24].drawFrame(GameCanvas.screenGraphics, 35, 140, 140, 0, 0, 0);
            GameCanvas.screenGraphics.setClip(0, 0, 176, 197);
            GameCanvas.pendingFlags &= ~32;
        }

        // The full repaint draws the background fill, the corner frames at the four 140-pixel
        // offsets, a double rounded border, a title bar with string 54 and a footer strip from y
        // 186.
        if ((GameCanvas.pendingFlags & 16) != 0) {
            GameCanvas.screenGraphics.setColor(16769952);
            GameCanvas.screenGraphics.fillRect(0, 0, 176, 197);
            GameCanvas.stageLayers[24].drawFrame(GameCanvas.screenGraphics, 35, 0, 0, 0, 0, 0);
            GameCanvas.stageLayers[24].drawFrame(GameCanvas.screenGraphics, 35, 140, 0, 0, 0, 0);
            GameCanvas.stageLayers[24].drawFrame(GameCanvas.screenGraphics, 35, 0, 140, 0, 0, 0);
            GameCanvas.stageLayers[24].drawFrame(GameCanvas.screenGraphics, 35, 140, 140, 0, 0, 0);
            GameCanvas.screenGraphics.setColor(15753296);
            GameCanvas.screenGraphics.drawRoundRect(1, 10, 173, 173, 10, 10);
            GameCanvas.screenGraphics.drawRoundRect(2, 11, 171, 171, 10, 10);
            GameCanvas.screenGraphics.setColor(15753296);
            GameCanvas.screenGraphics.fillRoundRect(10, 4, 156, 13, 4, 4);
            GameCanvas.menuFont.currentPalette = 0;
            GameCanvas.menuFont.drawText(GameCanvas.screenGraphics, ResourcePack.getString(54), 88, 6, 17);
            GameCanvas.screenGraphics.fillRect(0, 186, 176, 11);
            GameCanvas.pendingFlags &= ~16;
        }

        if (GameCanvas.menuIndex >= 0) {
            drawItemList();
            if (GameCanvas.menuBlocked) {
                GameCanvas.drawStatusPanel();
            }
        } else {
            drawModeMenu();
        }

        GameMain.updateSpeed();

        int prevPalette = GameCanvas.menuFont.currentPalette;
        GameCanvas.menuFont.currentPalette = 0;

        // Money is highScore >> 8 followed by "$". A black plate 6 pixels wider than the text is
        // centred at the bottom; 30-pixel-wide text gives a plate at x (176 − 30) / 2 − 3 = 70, 36
        // pixels wide.
        String nextMsg = "";
        nextMsg += GameCanvas.highScore >> 8;
        nextMsg += "$";

        GameCanvas.menuFont.layoutText(nextMsg);
        GameCanvas.screenGraphics.setColor(0);

        int gmHdrX = (176 - SpriteSheet.textWidth) / 2;
        gmHdrX -= 3;
        int gmHdrY = 197 - SpriteSheet.textHeight;
        gmHdrY -= 3;

        GameCanvas.screenGraphics.fillRect(gmHdrX, gmHdrY, SpriteSheet.textWidth + 6, SpriteSheet.textHeight + 2);
        GameCanvas.menuFont.drawText(GameCanvas.screenGraphics, nextMsg, 88, 187, 17);
        GameCanvas.menuFont.currentPalette = prevPalette;

        tick();
    }

    /**
     * Handles input for the item list and draws up to six rows from menuOffset. Mode 0 shows four
     * items with icons from sheet 24; mode 1 shows two items, each with its own sheet from 13 and
     * strings from 59.
     */
    private static void drawItemList() {
        int itemCount = 0;
        int sheetBase = 0;
        int textBase = 0;

        switch (GameCanvas.menuMode) {
            case 0:
                itemCount = 4;
                sheetBase = 24;
                textBase = 32;
                break;
            case 1:
                itemCount = 2;
                sheetBase = 13;
                textBase = 59;
                break;
            default:
                break;
        }

        // Input is taken only when no confirm count is pending and no purchase is in progress;
        // buyItem sets menuBlocked.
        if (GameCanvas.hitFlash == 0 && !GameCanvas.menuBlocked) {
            if (GameCanvas.inputStates[1] < 0) {
                // Up below the page start jumps six ahead and falls back to the page start if that
                // passes itemCount; with four items, up from 0 goes to 5 and then back to 0.
                GameCanvas.menuIndex--;
                if (GameCanvas.menuIndex < GameCanvas.menuOffset) {
                    GameCanvas.menuIndex += 6;
                    if (GameCanvas.menuIndex >= itemCount) {
                        GameCanvas.menuIndex = GameCanvas.menuOffset;
                    }
                }
            } else if (GameCanvas.inputStates[2] < 0) {
                // Down wraps to the page start at the end of the page or the end of the list.
                GameCanvas.menuIndex++;
                if (GameCanvas.menuIndex >= GameCanvas.menuOffset + 6 || GameCanvas.menuIndex >= itemCount) {
                    GameCanvas.menuIndex = GameCanvas.menuOffset;
                }
            } else if (GameCanvas.inputStates[3] < 0) {
                // Left and right page by six; right past itemCount returns to page 0, and the
                // cursor always moves to the first row of the page.
                GameCanvas.menuOffset -= 6;
                if (GameCanvas.menuOffset < 0) {
                    GameCanvas.menuOffset = 0;
                }
                GameCanvas.menuIndex = GameCanvas.menuOffset;
            } else if (GameCanvas.inputStates[4] < 0) {
                GameCanvas.menuOffset += 6;
                if (GameCanvas.menuOffset >= itemCount) {
                    GameCanvas.menuOffset = 0;
                }
                GameCanvas.menuIndex = GameCanvas.menuOffset;
            } else if (GameCanvas.inputStates[5] >= 0 && GameCanvas.inputStates[13] >= 0) {
                if (GameCanvas.inputStates[14] < 0) {
                    GameCanvas.menuIndex = -1;
                    GameCanvas.pendingFlags |= 16;
                    GameCanvas.pendingFlags |= 64;
                    GameCanvas.setSoftKeys(ResourcePack.getString(51), ResourcePack.getString(4));
                    return;
                }
            } else if ((GameCanvas.menuMode != 0 || isUnlocked(GameCanvas.menuIndex))
                    && !isOwned(GameCanvas.menuMode, GameCanvas.menuIndex)) {
                // The keys are cleared so the same press does not confirm the new dialog, and
                // pendingAction −1 keeps its frame from blinking.
                clearKeys();
                GameCanvas.pendingAction = -1;
                // Opens the buy prompt with options from strings 10 and 11 and a one-frame delay;
                // tick's state 73 branch then calls buyItem if the first option is chosen.
                showDialog(1, 61, 10, 2, 1, 1, null, -1);
            }
        }

        // boxW is the row's y position: it starts at 47 and grows by 26 per row, plus another 10
        // per row in mode 1.
        int boxW = 47;
        GameCanvas.menuFont.currentPalette = 1;

        int row = 0;
        while (row < 6 && row + GameCanvas.menuOffset < itemCount) {
            // The selected row's frame alternates between the highlight colour and the normal
            // colour on every frame.
            if (row == GameCanvas.menuIndex - GameCanvas.menuOffset && (GameCanvas.flashMask & 1) == 0) {
                GameCanvas.screenGraphics.setColor(55601);
            } else {
                GameCanvas.screenGraphics.setColor(15753296);
            }

            if (GameCanvas.menuMode == 0) {
                GameCanvas.screenGraphics.fillRect(39, boxW, 26, 20);
                GameCanvas.screenGraphics.setColor(0xFFFFFF);
                GameCanvas.screenGraphics.fillRect(40, boxW + 1, 24, 18);
            }

            // Panels and prices are drawn only on frames with bit 64 set, since they change only
            // when that bit is raised; the price is string 57 with levelMatrix[mode][item] as its
            // number.
            if ((GameCanvas.pendingFlags & 64) != 0) {
                int boxX = 75;
                int menuPanelW = 64;
                if (GameCanvas.menuMode == 1) {
                    boxX -= 10;
                    menuPanelW += 16;
                }

                GameCanvas.screenGraphics.setColor(15753296);
                GameCanvas.screenGraphics.fillRoundRect(boxX, boxW, menuPanelW, 20, 4, 4);
                GameCanvas.screenGraphics.setColor(0xFFFFFF);
                GameCanvas.screenGraphics.fillRoundRect(boxX + 1, boxW + 1, menuPanelW - 2, 18, 4, 4);
                GameCanvas.stageLayers[20].drawFrame(GameCanvas.screenGraphics, 2, boxX, boxW + 10, 0, 0, 0);

                if (GameCanvas.menuMode == 0 && isUnlocked(row + GameCanvas.menuOffset)
                        || GameCanvas.menuMode == 1 && !isOwned(GameCanvas.menuMode, GameCanvas.menuOffset + row)) {
                    String msg = ResourcePack.getString(57);
                    SpriteSheet.setNumberArg(GameCanvas.levelMatrix[GameCanvas.menuMode][row + GameCanvas.menuOffset], 0);
                    GameCanvas.menuFont.drawText(GameCanvas.screenGraphics, msg, 107, boxW + 9, 17);
                }
            }

            // break drawRow skips a row in mode 0 whose item has no icon mapping.
            drawRow:
            {
                if (GameCanvas.menuMode == 0) {
                    int iconFrame;
                    // In mode 0, item order does not follow frame or string order: item 1 uses
                    // icon 29 and string 36, and item 3 uses icon 26 and string 33.
                    switch (row + GameCanvas.menuOffset) {
                        case 0:
                            iconFrame = 25;
                            textBase = 32;
                            break;
                        case 1:
                            iconFrame = 29;
                            textBase = 36;
                            break;
                        case 2:
                            iconFrame = 28;
                            textBase = 35;
                            break;
                        case 3:
                            iconFrame = 26;
                            textBase = 33;
                            break;
                        default:
                            break drawRow;
                    }

                    GameCanvas.stageLayers[sheetBase].drawFrame(GameCanvas.screenGraphics, iconFrame, 40, boxW + 2, 0, 0, 0);

                    if ((GameCanvas.pendingFlags & 64) != 0) {
                        if (!isUnlocked(row + GameCanvas.menuOffset)) {
                            int pp = GameCanvas.menuFont.currentPalette;
                            GameCanvas.menuFont.currentPalette = 1;
                            GameCanvas.menuFont.drawText(GameCanvas.screenGraphics, GameCanvas.wrapText(ResourcePack.getString(66), 56), 107, boxW + 1, 17);
                            GameCanvas.menuFont.currentPalette = pp;
                        } else {
                            GameCanvas.menuFont.drawText(GameCanvas.screenGraphics, ResourcePack.getString(textBase), 107, boxW + 2, 17);
                        }
                    }

                    // At level 43 item 3 carries the animated hint at x 52 (13312 is 52 << 8); bit
                    // 32 makes the next render erase it before it is drawn again.
                    if (GameCanvas.level == 43 && row + GameCanvas.menuOffset == 3) {
                        GameCanvas.cameraSprite.fixedX = 13312;
                        GameCanvas.cameraSprite.fixedY = (boxW + 7) << 8;
                        GameCanvas.cameraSprite.flags |= 64;
                        GameCanvas.cameraSprite.paint(GameCanvas.screenGraphics);
                        GameCanvas.cameraSprite.advance();
                        GameCanvas.pendingFlags |= 32;
                    }
                } else {
                    // A mode 1 item shows frame 0 of its sheet, with frame 1 laid over it on its
                    // highlighted frames; an owned item shows string 65 in place of its name.
                    String itemName = ResourcePack.getString(textBase + GameCanvas.menuOffset + row);
                    GameCanvas.stageLayers[sheetBase + GameCanvas.menuOffset + row].drawFrame(GameCanvas.screenGraphics, 0, 20, boxW + 9, 0, 0, 0);

                    if (row == GameCanvas.menuIndex - GameCanvas.menuOffset && (GameCanvas.flashMask & 1) == 0) {
                        GameCanvas.stageLayers[sheetBase + GameCanvas.menuOffset + row].drawFrame(GameCanvas.screenGraphics, 1, 20, boxW + 9, 0, 0, 0);
                    }

                    GameCanvas.menuFont.currentPalette = 1;
                    if (isOwned(GameCanvas.menuMode, GameCanvas.menuOffset + row)) {
                        int pp = GameCanvas.menuFont.currentPalette;
                        GameCanvas.menuFont.currentPalette = 1;
                        GameCanvas.menuFont.drawText(GameCanvas.screenGraphics, GameCanvas.wrapText(ResourcePack.getString(65), 56), 107, boxW + 1, 17);
                        GameCanvas.menuFont.currentPalette = pp;
                    } else {
                        GameCanvas.menuFont.drawText(GameCanvas.screenGraphics, itemName, 107, boxW + 2, 17);
                    }
                    boxW += 10;
                }
            }

            row++;
            boxW += 26;
        }

        // Bit 64 is cleared after a full pass, so panels are redrawn only when some other code
        // raises it again.
        GameCanvas.pendingFlags &= ~64;
        if (!GameCanvas.menuBlocked) {
            GameCanvas.setSoftKeys(ResourcePack.getString(56), ResourcePack.getString(49));
        }
    }

    /**
     * Lets the player pick menuMode 0 or 1 with wrapping up and down. Confirm opens that list at
     * its first item with a full repaint; soft key 14 opens leave prompt 63 at once, which tick
     * handles in its branch for menuIndex below 0.
     */
    private static void drawModeMenu() {
        if (GameCanvas.hitFlash == 0) {
            if (GameCanvas.inputStates[1] < 0) {
                if (--GameCanvas.menuMode < 0) {
                    GameCanvas.menuMode = 1;
                }
            } else if (GameCanvas.inputStates[2] < 0) {
                if (++GameCanvas.menuMode >= 2) {
                    GameCanvas.menuMode = 0;
                }
            } else {
                if (GameCanvas.inputStates[5] < 0 || GameCanvas.inputStates[13] < 0) {
                    GameCanvas.menuIndex = 0;
                    GameCanvas.menuOffset = 0;
                    GameCanvas.pendingFlags |= 16;
                    GameCanvas.pendingFlags |= 64;
                    return;
                }
                if (GameCanvas.inputStates[14] < 0) {
                    showDialog(1, 63, 10, 2, -1, 1, null, -1);
                }
            }
        }

        // One 40 by 32 tile per cursorOffsets entry, 40 pixels apart from y 34; the selected tile
        // blinks four frames on and four off.
        int boxX = 34;
        GameCanvas.menuFont.currentPalette = 1;
        for (int i = 0; i < GameCanvas.cursorOffsets.length; i++) {
            if (i == GameCanvas.menuMode && (GameCanvas.flashMask & 7) < 4) {
                GameCanvas.screenGraphics.setColor(55601);
            } else {
                GameCanvas.screenGraphics.setColor(15753296);
            }
            GameCanvas.screenGraphics.fillRect(68, boxX, 40, 32);
            GameCanvas.screenGraphics.setColor(0xFFFFFF);
            GameCanvas.screenGraphics.fillRect(70, boxX + 2, 36, 28);

            GameCanvas.stageLayers[20].drawFrame(GameCanvas.screenGraphics, 0 + i, 88, boxX, 0, 0, 0);
            String text = ResourcePack.getString(GameCanvas.cursorOffsets[i]);
            GameCanvas.menuFont.layoutText(text);
            int px = (176 - SpriteSheet.textWidth);
            px >>= 1;
            int py = boxX + 20;

            GameCanvas.menuFont.drawText(GameCanvas.screenGraphics, text, px, py, 20);

            boxX += 40;
        }

        // The level-43 hint is drawn at (87, 49), since 22272 is 87 << 8 and 12544 is 49 << 8; bit
        // 32 erases it on the next render.
        if (GameCanvas.level == 43) {
            GameCanvas.cameraSprite.fixedX = 22272;
            GameCanvas.cameraSprite.fixedY = 12544;
            GameCanvas.cameraSprite.flags |= 64;
            GameCanvas.cameraSprite.paint(GameCanvas.screenGraphics);
            GameCanvas.cameraSprite.advance();
            GameCanvas.pendingFlags |= 32;
        }
    }

    /**
     * Switches on hintTimer and does one shop setup step per value: 1 loads the shop sheets and
     * the hint Actor, 3 forces a full repaint, 4 reads the price matrix from pack "/16" and the
     * string table, and 0 unblocks input.
     */
    static void onStageChange() {
        switch (GameCanvas.hintTimer) {
            case 0:
                GameCanvas.menuBlocked = false;
                GameCanvas.hitFlash = 0;
                return;
            case 1:
                loadSprite(20);
                loadSprite(24);
                loadSprite(10);
                GameCanvas.cameraSprite = new Actor(GameCanvas.stageLayers[24], 0, 0, null);
                GameCanvas.hudMode = 0;
                GameCanvas.cameraTarget = null;
                GameCanvas.cameraSprite.setSequence(1);
                for (int i = 0; i < 2; i++) {
                    loadSprite(13 + i);
                }
                break;
            case 2:
                for (int i = 0; i < 2; i++) {
                }
                break;
            case 3:
                GameCanvas.pendingFlags |= 16;
                GameCanvas.pendingFlags |= 64;
                return;
            case 4:
                ResourcePack.openPack("/16");
                GameCanvas.levelMatrix = GameCanvas.readIntMatrix(5);
                ResourcePack.closePack();
                ResourcePack.loadStrings("/11", 2);
                break;
            default:
                break;
        }
    }

    /**
     * Prices are whole units while highScore uses 8 fraction bits, so a price of 50 needs
     * highScore of at least 12800. Buying blocks the list for 16 frames and stores a per-frame
     * step of ((−price << 8) + 128) / 16, which is −792 for 50; sixteen such steps total −12672.
     */
    private static void buyItem(int m, int x) {
        int price = GameCanvas.levelMatrix[m][x];

        if (GameCanvas.highScore >= price << 8) {
            int unlockRow = -1;
            int unlockBit = -1;

            GameCanvas.menuBlocked = true;
            GameCanvas.timer = 16;
            // Spend the price over 16 frames
            GameCanvas.frameIndex = ((-price << 8) + 128) / 16;
            switch (m) {
                case 0:
                    unlockRow = -1;
                    switch (x) {
                        case 0:
                            // The threshold becomes min(threshold + 5, 5) for values of 0 or more,
                            // and the slot bit is set, so isUnlocked reports the item as no longer
                            // on offer.
                            GameCanvas.goldThreshold = (byte) (GameCanvas.goldThreshold + 5 < 5 ? GameCanvas.goldThreshold + 5 : 5);
                            GameCanvas.slotStates[4] |= 2;
                            break;
                        case 1:
                            GameCanvas.platinumThreshold = (byte) (GameCanvas.platinumThreshold + 5 < 5 ? GameCanvas.platinumThreshold + 5 : 5);
                            GameCanvas.slotStates[4] |= 4;
                            break;
                        case 2:
                            GameCanvas.bronzeThreshold = (byte) (GameCanvas.bronzeThreshold + 5 < 5 ? GameCanvas.bronzeThreshold + 5 : 5);
                            GameCanvas.slotStates[3] |= 2;
                            break;
                        case 3:
                            GameCanvas.silverThreshold = (byte) (GameCanvas.silverThreshold + 5 < 5 ? GameCanvas.silverThreshold + 5 : 5);
                            GameCanvas.slotStates[3] |= 4;
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    // A mode 1 purchase records the item in bonusFlags[0], which loadStageScript
                    // uses to choose sheet 13 or 14, and sets bit x of levelUnlocks[1], which
                    // isOwned reads.
                    unlockRow = 1;
                    GameCanvas.bonusFlags[0] = (byte) x;
                    fillSlots(6);
                    switch (x) {
                        case 0:
                            unlockBit = 0;
                            break;
                        case 1:
                            unlockBit = 1;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }

            if (unlockRow != -1) {
                GameCanvas.levelUnlocks[unlockRow] |= 1 << unlockBit;
            }

            // Script 31 runs after every purchase, except at level 43, where only item 3 of mode 0
            // triggers it.
            if (GameCanvas.level != 43 || m == 0 && x == 3) {
                runScript(31, 0);
            }
        }
    }

    /**
     * Looks up script index − 1 in animTable, reads an entry count, then scans 14-byte entries and
     * applies the first one whose level byte matches, or is 255. Byte 1 holds flags, bytes 2 and 3
     * the message id, 4 a delay, 5 the page count and mode, 6 a speaker actor, 7 to 10 the camera
     * settings, 11 and 12 timers and 13 a save slot.
     */
    static final void runScript(int index, int nDefault) {
        // No script runs while lastSave is positive. Index must lie between 1 and the table length
        // for the lookup.
        if (GameCanvas.lastSave > 0) return;
        if (index > GameCanvas.animTable.length) return;

        int px = GameCanvas.animTable[index - 1];
        byte entryCount = GameCanvas.animBytes[px++];

        GameCanvas.pendingSave = false;
        int entry = 0;
        while (entry < entryCount) {
            int entryLevel = GameCanvas.animBytes[px + 0] & 0xFF;

            // Each entry is 14 bytes; 255 matches any level
            if (entryLevel != GameCanvas.level && entryLevel != 255) {
                entry++;
                px += 14;
                continue;
            }

            // Bit 0 of the flags grades the level, bit 2 saves at once into the slot in byte 13,
            // and bits 4 and 5 select a follow-up (2 resets roundNumber, 1 records a chain below).
            byte sCode = GameCanvas.animBytes[px + 1];
            int nGrade = sCode & 1;
            if ((sCode >> 2 & 1) != 0) {
                GameCanvas.pendingSave = true;
                GameCanvas.savedSlot = GameCanvas.animBytes[px + 13];
                GameCanvas.highestLevel = GameCanvas.level;
                GameCanvas.saveOrLoadRecord(true);
            }

            int nPointTo = sCode >> 4 & 3;
            if (nPointTo == 2) {
                GameCanvas.roundNumber = 0;
            }

            // The low byte is unsigned but the high byte is signed, so bytes 0x2C, 0x01 give 300,
            // and any high byte of 0x80 or more gives a negative id, which means no message.
            int msgId = GameCanvas.animBytes[px + 2] & 0xFF | GameCanvas.animBytes[px + 3] << 8;
            byte delay = GameCanvas.animBytes[px + 4];
            byte layout = GameCanvas.animBytes[px + 5];
            // The low three bits give the page count; bit 3 gives mode −1 for a delayed showDialog
            // or 0 for a paged startLevel message.
            int pageCount = layout & 7;
            int mode = (layout >> 3 & 1) - 1;
            byte speakerIdx = GameCanvas.animBytes[px + 6];

            SpriteSheet nSTilesBar = null;
            if (speakerIdx >= 0) {
                nSTilesBar = GameCanvas.actors[speakerIdx].parts[0].sprite;
            }

            // Per-level side effects are applied before the message. Levels 3, 5 and 8 cancel the
            // grade unless the focused unit has the expected type.
            switch (GameCanvas.level) {
                case 0:
                    GameCanvas.cursorY = 0;
                    break;
                case 1:
                    GameCanvas.actors[0].active = false;
                    GameCanvas.actors[0].behaviorFlags |= 1;
                    GameCanvas.actors[0].parts[0].loops = true;
                    GameCanvas.actors[0].animId = 74;
                    GameCanvas.actors[0].parts[0].loops = true;
                    GameCanvas.actors[0].behaviorFlags &= ~1;
                    GameMain.setPlayerMode(0);
                    GameCanvas.actors[2].animId = 2;
                    break;
                case 3:
                    if (GameCanvas.focusedActor.unitType != 3) {
                        nGrade = 0;
                        break;
                    }
                    GameCanvas.setCameraMode(6, null, 0, GameCanvas.focusedActor.unitType);
                    break;
                case 5:
                    if (GameCanvas.focusedActor.unitType != 3) {
                        nGrade = 0;
                        break;
                    }
                    GameCanvas.setCameraMode(6, null, 7, GameCanvas.focusedActor.unitType);
                    break;
                case 6:
                    GameCanvas.slotStates[4] |= 2;
                    break;
                case 8:
                    if (GameCanvas.focusedActor.unitType != 4) {
                        nGrade = 0;
                        break;
                    }
                    GameCanvas.setCameraMode(6, null, 1, GameCanvas.focusedActor.unitType);
                    break;
                case 10:
                    GameCanvas.setCameraMode(2, GameCanvas.actors[0], 0, 0);
                    break;
                case 11:
                    GameCanvas.actorStep = 0;
                    break;
                case 13:
                    GameCanvas.actors[0].savedIndex = 2;
                    break;
                case 16:
                    GameCanvas.actors[0].savedIndex = 8;
                    break;
                case 17:
                    GameCanvas.inMenu = true;
                    GameCanvas.actors[2].posX = GameCanvas.actors[0].posX;
                    GameCanvas.actors[2].posY = GameCanvas.actors[0].posY;
                    break;
                case 18:
                    GameCanvas.actorStep = 1;
                    break;
                case 22:
                    GameCanvas.actors[0].behaviorFlags |= 1;
                    GameFlow.unlink(GameCanvas.actors[0].parts[0]);
                    setPosition(114, 2);
                    break;
                case 23:
                    GameCanvas.frameIndex = 1608;
                    GameCanvas.timer = 16;
                    GameCanvas.actors[9].posX = GameCanvas.actors[7].posX;
                    GameCanvas.actors[9].posY = GameCanvas.actors[7].posY;
                    GameCanvas.actors[9].setPartAnim(0, 1);
                    GameCanvas.statusBarSprite.setSequence(0);
                    GameCanvas.setCameraMode(2, GameCanvas.actors[9], 0, 0);
                    break;
                case 25:
                    GameCanvas.actors[9].setPartAnim(0, -1);
                    GameCanvas.levelUnlocks[0] |= 1;
                    break;
                case 29:
                    GameCanvas.setCameraMode(1, null, 0, 0);
                    break;
                case 35:
                    setPosition(128, 2);
                    break;
                case 37:
                    SpriteSheet.setNumberArg(GameCanvas.rewardValues[0][0], 0);
                    SpriteSheet.setNumberArg(GameCanvas.rewardValues[0][1], 1);
                    GameCanvas.difficulty = 0;
                    break;
                // Unless the game is in its final state (or save flag 1 is 4 at level 53), these
                // levels show message 137 on one page after 64 frames, without grading, and drop
                // back one level.
                case 38:
                    if (!GameCanvas.isFinal) {
                        msgId = 137;
                        pageCount = 1;
                        mode = -1;
                        delay = 64;
                        nGrade = 0;
                        GameCanvas.level = 37;
                    }
                    break;
                case 41:
                    GameCanvas.actors[0].savedIndex = 4;
                    break;
                case 47:
                    setPosition(138, 1);
                    break;
                case 52:
                    SpriteSheet.setNumberArg(GameCanvas.rewardValues[1][0], 0);
                    SpriteSheet.setNumberArg(GameCanvas.rewardValues[1][1], 1);
                    GameCanvas.difficulty = 2;
                    break;
                case 53:
                    if (GameCanvas.saveFlags[1] != 4) {
                        msgId = 137;
                        pageCount = 1;
                        mode = -1;
                        delay = 64;
                        nGrade = 0;
                        GameCanvas.level = 52;
                    }
                    break;
                default:
                    break;
            }

            // Mode 0 opens a paged message with header string 90; levelCleared makes updateMessage
            // raise the level when its last page closes.
            if (mode >= 0 && msgId >= 0) {
                GameCanvas.pendingAction = mode;
                if (nGrade == 1) {
                    GameCanvas.levelCleared = true;
                }
                startLevel(90, msgId, pageCount, nSTilesBar, 0);
                GameCanvas.isDialogOpen = true;
            } else if (msgId >= 0) {
                GameCanvas.pendingAction = mode;
                if (nGrade == 1) {
                    GameCanvas.levelCleared = true;
                }
                showDialog(0, msgId, -1, 0, delay, pageCount, nSTilesBar, 0);
                if (nPointTo == 1) {
                    GameCanvas.chainCount = msgId;
                    GameCanvas.roundNumber = 560;
                    GameCanvas.targetCount = pageCount;
                }
                GameCanvas.isDialogOpen = true;
            } else {
                if (nGrade == 1) {
                    GameCanvas.level++;
                }
                if (GameCanvas.pendingSave) {
                    GameCanvas.highestLevel = GameCanvas.level;
                    GameCanvas.pendingSave = false;
                    GameCanvas.saveOrLoadRecord(true);
                }
            }

            // The low three bits of byte 7 select the camera mode: 0 leaves the camera alone, 5
            // clears its target, and 6 passes byte 8 as its first argument instead of an actor.
            byte cameraFlags = GameCanvas.animBytes[px + 7];
            int cameraMode = cameraFlags & 7;
            byte targetIdx = GameCanvas.animBytes[px + 8];
            Unit focusObj = null;
            if (targetIdx >= 0 && cameraMode != 6) {
                focusObj = GameCanvas.actors[targetIdx];
            }
            // A camera argument of 255 is replaced by the caller's nDefault.
            int cameraArgA = GameCanvas.animBytes[px + 9] & 0xFF;
            if (cameraArgA == 255) {
                cameraArgA = nDefault;
            }
            int cameraArgB = GameCanvas.animBytes[px + 10] & 0xFF;
            if (cameraArgB == 255) {
                cameraArgB = nDefault;
            }
            if (cameraMode != 0) {
                if (cameraMode == 5) {
                    GameCanvas.clearCameraTarget();
                } else {
                    if (cameraMode == 6) {
                        cameraArgA = targetIdx;
                    }
                    GameCanvas.setCameraMode(cameraMode, focusObj, cameraArgA, cameraArgB);
                }
            }
            // Both timers are stored in sixteenths, so a byte of 3 gives 48.
            GameCanvas.timerBase = GameCanvas.animBytes[px + 11] * 16;
            GameCanvas.animStep = GameCanvas.animBytes[px + 12] * 16;
            GameCanvas.startTime = GameCanvas.lastTouchX;
            return;
        }
    }

    /**
     * Starts level events keyed on highestLevel, only while lastSave is not positive and
     * lastTouchX is 0.
     */
    static final void checkEvent() {
        if (GameCanvas.lastSave > 0) return;
        switch (GameCanvas.lastTouchX) {
            case 0:
                switch (GameCanvas.highestLevel) {
                    case 27:
                        if (GameCanvas.lastTouchX == 0) {
                            GameCanvas.setCameraMode(7, null, 201, 0);
                            GameCanvas.actors[0].behaviorFlags |= 1;
                            return;
                        }
                        break;
                    case 34:
                        GameCanvas.timerBase = 480;
                        break;
                    case 38:
                        if (!GameCanvas.isFinal) {
                            GameCanvas.setCameraMode(7, null, 202, 0);
                            return;
                        }
                        break;
                    case 53:
                        if (GameCanvas.saveFlags[1] != 4) {
                            GameCanvas.setCameraMode(7, null, 202, 0);
                            return;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Vibrates only when autoFire is set, restarting the vibration with a quarter of the requested
     * length and strength 5; 400 gives 100.
     */
    static void vibrate(int nMDuration) {
        if (GameCanvas.autoFire) {
            Vibration.stop();
            Vibration.start(nMDuration / 4, 5);
        }
    }

    /**
     * Called by paint after a gap of more than two seconds between frames. It sets every
     * pendingFlags bit so all flag-driven repaints happen, turns full-screen mode off, resets soft
     * keys and sound for the current state, and clears keys so presses made during the gap do not
     * count.
     */
    static void refreshCanvas(GameCanvas gc) {
        if (GameCanvas.skipRepaint) {
            GameCanvas.pendingFlags = Integer.MAX_VALUE;
            GameCanvas.skipRepaint = false;
            gc.setFullScreenMode(false);
        }

        gc.frameStartTime = System.currentTimeMillis();

        // These states restart their selection from the first entry.
        if (GameCanvas.gameState == 14 || GameCanvas.gameState == 20 || GameCanvas.gameState == 22
                || GameCanvas.gameState == 35 || GameCanvas.gameState == 36 || GameCanvas.gameState == 58 || GameCanvas.gameState == 59
                || GameCanvas.gameState == 41 || GameCanvas.gameState == 42) {
            GameCanvas.selectionIndex = 0;
        }

        // Soft key labels depend on the level: before level 29 only the left label shows, and
        // screen 34 shows neither; failures while setting them are ignored.
        if (GameCanvas.gameState == 33 || GameCanvas.gameState == 34
                || GameCanvas.gameState == 55 || GameCanvas.gameState == 57) {
            try {
                GameCanvas.toggleMenu(true);
                if (GameCanvas.level < 29) {
                    GameCanvas.setSoftKeys(ResourcePack.getString(145), " ");
                } else if (GameCanvas.gameState != 34) {
                    GameCanvas.setSoftKeys(ResourcePack.getString(145), ResourcePack.getString(146));
                } else {
                    GameCanvas.setSoftKeys(" ", " ");
                }
            } catch (Exception e) {
            }
        }

        try {
            if (GameCanvas.gameState >= 16 && GameCanvas.gameState <= 26) {
                ResourcePack.playClip(0, 1);
            }
        } catch (Exception e) {
        }

        GameCanvas.running = true;
        clearKeys();
        gc.repaint();
    }

    static void resetScreen() {
        GameCanvas.showScreen(-1);
    }

    /**
     * Drives one frame. It measures the gap since the previous paint, draws through
     * GameMain.updateAndDraw with this frame's Graphics, counts down the soft key delay, and then
     * advances key counts, so inputStates stay fixed during drawing.
     */
    static void paint(GameCanvas gc, Graphics graphics) {
        GameCanvas.elapsedMillis = GameCanvas.pauseTime;
        GameCanvas.pauseTime = System.currentTimeMillis();
        GameCanvas.globalClock = GameCanvas.pauseTime - GameCanvas.elapsedMillis;
        // A gap of more than 2000 ms calls refreshCanvas first.
        if (GameCanvas.globalClock > 2000L) {
            refreshCanvas(gc);
        }

        // Nothing is drawn until the canvas is ready, or while skipRepaint is set.
        if (!gc.canvasReady) return;
        if (GameCanvas.skipRepaint) return;

        GameCanvas.lastRenderTime = System.currentTimeMillis();
        GameCanvas.accumulatedTime = GameCanvas.lastRenderTime - GameCanvas.lastTimeStamp;
        // The frame time is forced to 62 ms on the first frame or if the clock goes backwards.
        if (GameCanvas.accumulatedTime < 0L || GameCanvas.lastTimeStamp == 0L) {
            GameCanvas.accumulatedTime = 62L;
        }
        GameCanvas.lastTimeStamp = GameCanvas.lastRenderTime;

        GameCanvas.startupTime += GameCanvas.accumulatedTime;
        // flashMask counts frames, and every blink test in this code reads its low bits.
        GameCanvas.flashMask++;

        // Exceptions thrown while drawing are dropped, so one failing frame still lets updateKeys
        // run and the next frame paint.
        try {
            GameCanvas.screenGraphics = graphics;
            GameMain.updateAndDraw();

            if (GameCanvas.softKeyState > 0) {
                GameCanvas.softKeyState--;
                if (GameCanvas.softKeyState <= 0) {
                    GameCanvas.refreshSoftKeys();
                }
            }
        } catch (Exception e) {
        }

        System.currentTimeMillis();
        updateKeys();
        GameCanvas.running = false;
    }

    /**
     * Maps a key to an input slot: codes −6 and −7 give 13 and 14, then the game action is tried
     * (UP 1, LEFT 3, RIGHT 4, DOWN 2, FIRE 5), then raw codes, where digits 2, 4, 6, 8 and 5
     * repeat the directions and fire, 0, 1, 3, 7 and 9 give 6 to 10, and '*' and '#' give 11 and
     * 12. Anything else gives 0.
     */
    static int mapKeyCode(GameCanvas gc, int key) {
        if (key == -6) return 13;
        if (key == -7) return 14;

        try {
            int gameAction = gc.getGameAction(key);
            if (gameAction == 1) return 1;
            if (gameAction == 2) return 3;
            if (gameAction == 5) return 4;
            if (gameAction == 6) return 2;
            if (gameAction == 8) return 5;
        } catch (Exception e) {
        }

        if (key == 1) return 1;
        if (key == 2) return 3;
        if (key == 5) return 4;
        if (key == 6) return 2;
        if (key == 35) return 12;
        if (key == 42) return 11;
        if (key == 48) return 6;
        if (key == 49) return 7;
        if (key == 50) return 1;
        if (key == 51) return 8;
        if (key == 52) return 3;
        if (key == 53) return 5;
        if (key == 54) return 4;
        if (key == 55) return 9;
        if (key == 56) return 2;
        if (key == 57) return 10;

        return 0;
    }

    /**
     * Publishes each slot's count to inputStates and then advances it: a negative count is shown
     * for one frame and then cleared, and a positive count grows by one per frame up to 126, so a
     * held key reads 1, 2, 3 and so on.
     */
    private static void updateKeys() {
        for (int i = 0; i < 15; ++i) {
            GameCanvas.inputStates[i] = GameCanvas.keyHeldCounts[i];

            if (GameCanvas.keyHeldCounts[i] == 0) continue;
            else {
                if (GameCanvas.keyHeldCounts[i] < 0) {
                    GameCanvas.keyHeldCounts[i] = 0;
                } else if (GameCanvas.keyHeldCounts[i] < 126) {
                    GameCanvas.keyHeldCounts[i]++;
                    // Soft keys fire once only
                    if (i >= 13) {
                        GameCanvas.keyHeldCounts[i] *= -1;
                    }
                }
            }
        }
    }

    /**
     * Zeroes both arrays, dropping any held or pending press; callers use it so the press that
     * opened something is not seen again.
     */
    static final void clearKeys() {
        for (int i = 0; i < 15; i++) {
            GameCanvas.inputStates[i] = 0;
            GameCanvas.keyHeldCounts[i] = 0;
        }
    }

    /**
     * Uses menuCursorSprite as a stamp: it is given the sheet, sequence n, frame m and a
     * fixed-point position, then painted. The Actor keeps these settings afterwards, and it must
     * exist, which loadStep step 16 ensures.
     */
    static final void drawSprite(SpriteSheet sheet, int n, int m, int x, int y) {
        GameCanvas.menuCursorSprite.sprite = sheet;
        GameCanvas.menuCursorSprite.setSequence(n);
        GameCanvas.menuCursorSprite.frameIndex = m;
        GameCanvas.menuCursorSprite.fixedX = x << 8;
        GameCanvas.menuCursorSprite.fixedY = y << 8;
        GameCanvas.menuCursorSprite.paint(GameCanvas.screenGraphics);
    }

    /**
     * Draws a 24-pixel bar track in paletteA at the slot's x from menuColorBytes, then its filled
     * part, width pixels wide, in paletteB, both 4 pixels high at y 4.
     */
    private static void drawBar(int index, int width) {
        GameCanvas.screenGraphics.setColor(GameCanvas.paletteA[index]);
        GameCanvas.screenGraphics.fillRect(GameCanvas.menuColorBytes[index], 4, 24, 4);
        GameCanvas.screenGraphics.setColor(GameCanvas.paletteB[index]);
        GameCanvas.screenGraphics.fillRect(GameCanvas.menuColorBytes[index], 4, width, 4);
    }

    /**
     * Repaints HUD parts according to redrawFlags: bit 4 the top bar, bit 8 the bottom bar, bits 7
     * to 9 flashing stat bars; bits 0 to 3 are cleared at the end. The HUD is skipped entirely
     * while lastTouchX is 1, the game is won, the shop is loading or hudHidden is set.
     */
    static final void drawHud() {
        if (GameCanvas.lastTouchX != 1 && !GameCanvas.isWon && !GameCanvas.loading && !GameCanvas.hudHidden) {
            GameCanvas.screenGraphics.setClip(0, 0, 176, 197);
            GameCanvas.menuCursorSprite.paletteIndex = GameCanvas.lastTouchX;
            // hudMode 1 raises bits 1, 2 and 8 on every frame, so the bars are drawn every frame.
            if (GameCanvas.hudMode == 1) {
                GameCanvas.redrawFlags |= 0xb;
            }
            if ((GameCanvas.redrawFlags & 4) != 0 || GameCanvas.fadeTimer != -1) {
                if (GameCanvas.fadeTimer != -1) {
                    GameCanvas.redrawFlags |= 4;
                }
                GameCanvas.screenGraphics.setColor(GameCanvas.hudColor);
                GameCanvas.screenGraphics.fillRect(0, 0, 176, 11);
                GameCanvas.stageLayers[24].currentPalette = 0;
                GameCanvas.stageLayers[24].drawFrame(GameCanvas.screenGraphics, 0, 88, 98, 0, 0, 0);
            }
            GameCanvas.screenGraphics.setColor(0);
            GameCanvas.screenGraphics.drawLine(0, 10, 176, 10);
            GameCanvas.screenGraphics.drawLine(0, 177, 176, 177);
            if ((GameCanvas.redrawFlags & 8) != 0) {
                if (GameCanvas.lastTouchX != 1) {
                    GameCanvas.screenGraphics.setColor(GameCanvas.hudColor);
                    GameCanvas.screenGraphics.fillRect(0, 177, 176, 20);
                    GameCanvas.stageLayers[24].drawFrame(GameCanvas.screenGraphics, 19, 88, 98, 0, 0, 0);
                    GameCanvas.screenGraphics.setColor(0);
                    GameCanvas.screenGraphics.drawLine(0, 177, 176, 177);
                    // The bottom bar shows a status string (id 10000 means the save name) when no
                    // cursor mode is active and the status sprite is idle; otherwise it shows the
                    // tool icon, the money and the status sprite's animation.
                    if (GameCanvas.cursorMode != 1 && GameCanvas.statusTextId >= 0 && GameCanvas.statusBarSprite.sequence == -1) {
                        if (GameCanvas.statusTextId >= 0) {
                            GameCanvas.screenGraphics.setColor(GameCanvas.hudColor);
                            GameCanvas.screenGraphics.fillRect(0, 177, 176, 20);
                            GameCanvas.menuFont.currentPalette = 0;
                            String statusText;
                            if (GameCanvas.statusTextId == 10000) {
                                statusText = GameCanvas.saveName;
                            } else {
                                statusText = ResourcePack.getString(GameCanvas.statusTextId);
                            }
                            GameCanvas.menuFont.drawText(GameCanvas.screenGraphics, statusText, 88, 187, 3);
                        }
                    } else {
                        GameCanvas.menuFont.currentPalette = 0;
                        // The tool sits at x 12 + toolIndex × 33, so tool 0 is at 12; the icon and
                        // label appear only once bit 0 of levelUnlocks[0] is set.
                        for (int i = 0; i < 1; i++) {
                            if ((GameCanvas.levelUnlocks[0] & 1) != 0) {
                                int toolX = 12 + GameCanvas.toolIndex * 33;
                                if (GameCanvas.cursorMode == 1 && 0 == GameCanvas.toolIndex) {
                                    GameCanvas.stageLayers[24].drawFrame(GameCanvas.screenGraphics, 1, toolX, 185, 0, 0, 0);
                                    GameCanvas.stageLayers[24].drawFrame(GameCanvas.screenGraphics, 20, 88, 92, 0, 0, 0);
                                    GameCanvas.menuFont.drawText(GameCanvas.screenGraphics, ResourcePack.getString(53 + GameCanvas.toolIndex), toolX, 189, 17);
                                } else {
                                    GameCanvas.stageLayers[24].drawFrame(GameCanvas.screenGraphics, 2, toolX, 185, 0, 0, 0);
                                    GameCanvas.stageLayers[24].drawFrame(GameCanvas.screenGraphics, 20, 88, 113, 0, 0, 0);
                                }
                            }
                        }
                        GameCanvas.menuFont.drawText(GameCanvas.screenGraphics, "" + (GameCanvas.highScore >> 8), 168, 183, 24);
                        System.out.println("draw cash: y = 183 x = 168");
                        if (GameCanvas.statusBarSprite.sequence != -1) {
                            GameCanvas.statusBarSprite.paint(GameCanvas.screenGraphics);
                            GameCanvas.statusBarSprite.advance();
                        }
                    }
                } else {
                    GameCanvas.menuFont.drawText(GameCanvas.screenGraphics, "" + (GameCanvas.highScore >> 8), 168, 183, 24);
                    System.out.println("draw cash: y = 183 x = 168");
                }
            }
            // The bar cache is reset whenever the top bar is repainted or any bar is flashing, so
            // every bar is redrawn.
            if ((GameCanvas.redrawFlags & 4) != 0 || (GameCanvas.redrawFlags & 0x380) != 0) {
                resetBarCache();
            }
            int bar = 0;
            boolean blinkFast = (GameCanvas.flashMask & 3) < 2;
            boolean blinkSlow = (GameCanvas.flashMask & 7) < 4;
            int slot = 0;
            while (slot < 3) {
                // The bar width is stat × 24 / 10000, so 5000 gives 12 pixels. A bar is redrawn
                // only when its width changed, or during the visible half of its slow blink when
                // flashing; in the fast blink phase it is covered in black at its fixed x.
                // Flashing is suppressed while isDragging is set.
                int width = GameCanvas.actors[0].stats[5 + slot] * 24 / 10000;
                boolean flashing = (GameCanvas.redrawFlags & 1 << 7 + bar) != 0 && !GameCanvas.isDragging;
                if (flashing && blinkSlow || !flashing && GameCanvas.barValues[bar] != width) {
                    drawBar(slot, width);
                    GameCanvas.barValues[bar] = (byte) width;
                    if (blinkFast && (GameCanvas.redrawFlags & 1 << 7 + bar) != 0) {
                        GameCanvas.screenGraphics.setClip(0, 0, 176, 11);
                        GameCanvas.screenGraphics.setColor(0);
                        if (1 << 7 + bar == 128) {
                            GameCanvas.screenGraphics.fillRect(13, 4, 24, 4);
                        } else if (1 << 7 + bar == 256) {
                            GameCanvas.screenGraphics.fillRect(57, 4, 24, 4);
                        } else if (1 << 7 + bar == 512) {
                            GameCanvas.screenGraphics.fillRect(102, 4, 24, 4);
                        }
                        GameCanvas.screenGraphics.setClip(0, 0, 176, 197);
                    }
                }
                slot++;
                bar++;
            }
            // In cursorMode 1 the target sprite animates over the current tool at y 182.
            if (GameCanvas.cursorMode == 1) {
                GameCanvas.screenGraphics.setClip(0, 0, 176, 197);
                int toolX = 12 + GameCanvas.toolIndex * 33;
                GameCanvas.targetSprite.fixedX = toolX << 8;
                GameCanvas.targetSprite.fixedY = 182 << 8;
                GameCanvas.targetSprite.paint(GameCanvas.screenGraphics);
                GameCanvas.targetSprite.advance();
            }
            GameCanvas.redrawFlags &= ~0xf;
            GameCanvas.menuCursorSprite.paletteIndex = 0;
            return;
        }
    }

    private static void resetBarCache() {
        for (int i = 0; i < GameCanvas.barValues.length; i++) {
            GameCanvas.barValues[i] = -1;
        }
    }

    /**
     * Advances the world and the camera, then draws. While actor 1 exists with an animId other
     * than 1, the world is frozen and only drawn.
     */
    static final void updateWorld() {
        if (GameCanvas.actors[1] != null && GameCanvas.actors[1].animId != 1) {
            drawWorld();
            return;
        }
        // Actors 0 and 2 to 10 update only in state 33; actor 1 is left out of this pass.
        if (GameCanvas.gameState == 33) {
            if (GameCanvas.actors[0] != null) {
                GameCanvas.actors[0].update();
            }
            if (GameCanvas.actors[2] != null) {
                GameCanvas.actors[2].update();
            }
            if (GameCanvas.actors[3] != null) {
                GameCanvas.actors[3].update();
            }
            if (GameCanvas.actors[4] != null) {
                GameCanvas.actors[4].update();
            }
            if (GameCanvas.actors[5] != null) {
                GameCanvas.actors[5].update();
            }
            if (GameCanvas.actors[6] != null) {
                GameCanvas.actors[6].update();
            }
            if (GameCanvas.actors[7] != null) {
                GameCanvas.actors[7].update();
            }
            if (GameCanvas.actors[8] != null) {
                GameCanvas.actors[8].update();
            }
            if (GameCanvas.actors[9] != null) {
                GameCanvas.actors[9].update();
            }
            if (GameCanvas.actors[10] != null) {
                GameCanvas.actors[10].update();
            }
            if (GameCanvas.markerActive != 0 && GameCanvas.lastTouchX != 1) {
                GameFlow.updateEffects();
            }
            GameCanvas.updateTimers(1);
        }
        // The camera snaps to the focus point minus 22528 (88 << 8) each frame, because the whole
        // difference is added, and is then clamped to the map.
        if (GameCanvas.gameState == 33 || GameCanvas.gameState == 34) {
            int targetX;
            int targetY;
            if (GameCanvas.focusActor != null) {
                targetX = GameCanvas.focusActor.posX + GameCanvas.cameraOffsetX;
                targetY = GameCanvas.focusActor.posY + GameCanvas.cameraOffsetY;
            } else {
                targetX = GameCanvas.cameraOffsetX;
                targetY = GameCanvas.cameraOffsetY;
            }
            int dx = targetX - GameCanvas.scrollX - 22528;
            int dy = targetY - GameCanvas.scrollY - 22528;
            GameCanvas.scrollX += dx;
            GameCanvas.scrollY += dy;
            if (GameCanvas.scrollX < 0) {
                GameCanvas.scrollX = 0;
            } else if (GameCanvas.scrollX > GameCanvas.maxScrollX) {
                GameCanvas.scrollX = GameCanvas.maxScrollX;
            }
            if (GameCanvas.scrollY < 0) {
                GameCanvas.scrollY = 0;
            } else if (GameCanvas.scrollY > GameCanvas.maxScrollY) {
                GameCanvas.scrollY = GameCanvas.maxScrollY;
            }
            // The camera has settled once it barely moves between frames
            if (Math.abs(GameCanvas.scrollX - GameCanvas.lastScrollX) < 64 && Math.abs(GameCanvas.scrollY - GameCanvas.lastScrollY) < 64) {
                GameCanvas.inMenu = false;
            }
            GameCanvas.lastScrollX = GameCanvas.scrollX;
            GameCanvas.lastScrollY = GameCanvas.scrollY;
        }
        // While followPlayer is set, actor 2 is kept on actor 0's position.
        if (GameCanvas.followPlayer) {
            GameCanvas.actors[2].posX = GameCanvas.actors[0].posX;
            GameCanvas.actors[2].posY = GameCanvas.actors[0].posY;
        }
        drawWorld();
    }

    /**
     * Draws the world into the area between the two HUD bars, except in states 35 and 36: the tile
     * buffer is updated and copied, then the actors, the layered sprite list, the markers, the UI
     * sprite, the foreground, and a progress bubble in actor state 16.
     */
    private static void drawWorld() {
        if (GameCanvas.gameState != 35 && GameCanvas.gameState != 36) {
            int viewX = GameCanvas.scrollX >> 8;
            int viewY = GameCanvas.scrollY >> 8;
            int focusX;
            int focusY;
            if (GameCanvas.focusActor != null) {
                focusX = GameCanvas.focusActor.posX + GameCanvas.cameraOffsetX >> 8;
                focusY = GameCanvas.focusActor.posY + GameCanvas.cameraOffsetY >> 8;
            } else {
                focusX = GameCanvas.cameraOffsetX >> 8;
                focusY = GameCanvas.cameraOffsetY >> 8;
            }
            // shiftX is clamped between 0 and viewWidth − 176. For maps at least 176 pixels wide
            // that range is just 0. For a map 132 pixels wide it becomes −44 whenever the raw
            // value is not negative, which moves the background 44 pixels right. With viewHeight
            // 166, as loadStep sets it, shiftY always ends at 0.
            int shiftX = focusX - viewX - 88;
            int shiftY = focusY - viewY - 83;
            int maxShiftX = GameCanvas.viewWidth - 176;
            int maxShiftY = GameCanvas.viewHeight - 166;
            if (shiftX < 0) {
                shiftX = 0;
            } else if (shiftX > maxShiftX) {
                shiftX = maxShiftX;
            }
            if (shiftY < 0) {
                shiftY = 0;
            } else if (shiftY > maxShiftY) {
                shiftY = maxShiftY;
            }
            // Drawing is clipped to y 11 to 177, between the top bar and the bottom bar.
            GameCanvas.screenGraphics.setClip(0, 11, 176, 166);
            int bgX = 0 - shiftX;
            int bgY = 11 - shiftY;
            // scrollView has to run before drawBackground so the buffer holds the newly exposed
            // tiles when it is copied.
            scrollView(viewX, viewY);
            drawBackground(bgX, bgY);
            int camX = viewX + shiftX;
            int camY = viewY + shiftY;
            if (GameCanvas.actors[0] != null) {
                GameCanvas.actors[0].draw(0, 11, camX, camY);
            }
            if (GameCanvas.actors[2] != null) {
                GameCanvas.actors[2].draw(0, 11, camX, camY);
            }
            if (GameCanvas.actors[3] != null) {
                GameCanvas.actors[3].draw(0, 11, camX, camY);
            }
            if (GameCanvas.actors[4] != null) {
                GameCanvas.actors[4].draw(0, 11, camX, camY);
            }
            if (GameCanvas.actors[5] != null) {
                GameCanvas.actors[5].draw(0, 11, camX, camY);
            }
            if (GameCanvas.actors[6] != null) {
                GameCanvas.actors[6].draw(0, 11, camX, camY);
            }
            if (GameCanvas.actors[7] != null) {
                GameCanvas.actors[7].draw(0, 11, camX, camY);
            }
            if (GameCanvas.actors[8] != null) {
                GameCanvas.actors[8].draw(0, 11, camX, camY);
            }
            if (GameCanvas.actors[9] != null) {
                GameCanvas.actors[9].draw(0, 11, camX, camY);
            }
            if (GameCanvas.actors[10] != null) {
                GameCanvas.actors[10].draw(0, 11, camX, camY);
            }
            GameFlow.drawLayer(1, 0, 11, camX, camY);
            // For an active marker, exactly one of this test and the one after the low layers is
            // true, so the marker is drawn once: beneath layer 11 when actor 0's animId is 69 to
            // 73 or startActor is null, and above it otherwise or when markerOnTop is set.
            if (GameCanvas.markerActive != 0 && !GameCanvas.markerOnTop && GameCanvas.lastTouchX != 1
                    && (GameCanvas.actors[0] != null && GameCanvas.actors[0].animId >= 69 && GameCanvas.actors[0].animId <= 73 || GameCanvas.startActor == null)) {
                GameCanvas.drawMarkerLayer(12, 0, 11, camX, camY);
                GameCanvas.stageLayers[16].drawFrame(GameCanvas.screenGraphics, 0, (GameCanvas.pathX[11] >> 8) - camX + 0, (GameCanvas.pathY[11] >> 8) - camY + 11, 0, 0, 0);
            }
            Actor node;
            // Sprites on the lower layers are drawn first
            for (node = GameCanvas.trailSprite; node != null && node.layer < 11; node = node.next) {
                if (node.sequence != -1) {
                    node.paint(GameCanvas.screenGraphics);
                    // Sprites advance their animation only when the world is not frozen, the same
                    // test updateWorld uses.
                    if (GameCanvas.actors[1] == null || GameCanvas.actors[1].animId == 1) {
                        node.advance();
                    }
                }
            }
            if (GameCanvas.markerActive != 0 && GameCanvas.lastTouchX != 1
                    && ((GameCanvas.actors[0] == null || GameCanvas.actors[0].animId < 69 || GameCanvas.actors[0].animId > 73) && GameCanvas.startActor != null || GameCanvas.markerOnTop)) {
                GameCanvas.drawMarkerLayer(12, 0, 11, camX, camY);
                GameCanvas.stageLayers[16].drawFrame(GameCanvas.screenGraphics, 0, (GameCanvas.pathX[11] >> 8) - camX + 0, (GameCanvas.pathY[11] >> 8) - camY + 11, 0, 0, 0);
            }
            for (; node != null; node = node.next) {
                // When the walk reaches actor 2's first part, the player overlay is drawn there;
                // in cursorMode 1 that part itself is not painted.
                if (node == GameCanvas.actors[2].parts[0]) {
                    GameCanvas.drawPlayerOverlay(camX, camY);
                    if (GameCanvas.cursorMode == 1) {
                        continue;
                    }
                }
                if (node.sequence != -1) {
                    node.paint(GameCanvas.screenGraphics);
                    if (GameCanvas.actors[1] == null || GameCanvas.actors[1].animId == 1) {
                        node.advance();
                    }
                }
            }
            if (GameCanvas.markerActive != 0 && GameCanvas.lastTouchX != 1 && GameCanvas.actors[0] != null && GameCanvas.actors[0].animId == 71) {
                GameCanvas.drawPointerMarker((GameCanvas.pathX[11] >> 8) - camX + 0, (GameCanvas.pathY[11] >> 8) - camY + 11);
            }
            // The UI sprite is shown only while the dialog HUD is off; its stored world position
            // is shifted by the camera and 2816 (11 << 8) for the top bar.
            if (GameCanvas.uiSprite != null && GameCanvas.uiSprite.sequence != -1 && !GameCanvas.showHud) {
                GameCanvas.uiSprite.fixedX = GameCanvas.uiSpriteX - (camX << 8) + 0;
                GameCanvas.uiSprite.fixedY = GameCanvas.uiSpriteY - (camY << 8) + 2816;
                GameCanvas.uiSprite.paint(GameCanvas.screenGraphics);
                GameCanvas.uiSprite.advance();
            }
            if (GameCanvas.cursorMode != 2) {
                GameCanvas.drawForeground(0, 11, camX, camY);
            }
            // In state 16 a progress box appears near actor 3 (facing 4) or actor 4, 10 pixels
            // toward the screen centre at (88, 98); the filled width is progress × 24 / 24, so
            // progress runs from 0 to 24.
            if (GameCanvas.actors[0].state == 16) {
                int bubbleX;
                int bubbleY;
                int colorIndex;
                if (GameCanvas.actors[0].facing == 4) {
                    bubbleX = (GameCanvas.actors[3].posX >> 8) - camX + 0;
                    bubbleY = (GameCanvas.actors[3].posY >> 8) - camY + 11;
                    colorIndex = 2;
                } else {
                    bubbleX = (GameCanvas.actors[4].posX >> 8) - camX + 0;
                    bubbleY = (GameCanvas.actors[4].posY >> 8) - camY + 11;
                    colorIndex = 1;
                }
                if (bubbleX > 88) {
                    bubbleX -= 10;
                } else {
                    bubbleX += 10;
                }
                if (bubbleY > 98) {
                    bubbleY -= 10;
                } else {
                    bubbleY += 10;
                }
                drawBox(bubbleX - 1, bubbleY, 26, 22, 0xFFFFFF);
                GameCanvas.stageLayers[4].drawFrameAt(GameCanvas.screenGraphics, 0, bubbleX + 3, bubbleY + 2, 0);
                GameCanvas.screenGraphics.setColor(GameCanvas.paletteA[colorIndex]);
                GameCanvas.screenGraphics.fillRect(bubbleX, bubbleY + 16, 24, 4);
                GameCanvas.screenGraphics.setColor(GameCanvas.paletteB[colorIndex]);
                GameCanvas.screenGraphics.fillRect(bubbleX, bubbleY + 16, GameCanvas.actors[0].progress * 24 / 24, 4);
            }
            return;
        }
    }

    /**
     * Returns −1 for soft key 14, 1 when slot 5 or 13 reads negative, and 0 otherwise, after
     * moving selectionIndex up or down with wrapping; with count 3, up from 0 goes to 2. Every
     * path sets pendingFlags bits 2, 4 and 8.
     */
    static final int handleListInput(int count) {
        if (GameCanvas.inputStates[5] >= 0 && GameCanvas.inputStates[13] >= 0) {
            if (GameCanvas.inputStates[14] < 0) {
                GameCanvas.pendingFlags |= 0xe;
                return -1;
            }
            count--;
            if (GameCanvas.inputStates[1] < 0) {
                if (--GameCanvas.selectionIndex < 0) {
                    GameCanvas.selectionIndex = count;
                }
            } else {
                if (GameCanvas.inputStates[2] >= 0) {
                    return 0;
                }
                if (++GameCanvas.selectionIndex > count) {
                    GameCanvas.selectionIndex = 0;
                }
            }
            GameCanvas.pendingFlags |= 0xe;
            return 0;
        }
        GameCanvas.pendingFlags |= 0xe;
        return 1;
    }

    /**
     * Sound levels 0 to 3 give volumes 0, 1, 3 and 5; any other level leaves the volume as it is.
     * Clip 7 is restarted when sound is on in states 24 or 35.
     */
    static final void applySoundLevel() {
        switch (GameCanvas.soundLevel) {
            case 0:
                ResourcePack.volume = 0;
                break;
            case 1:
                ResourcePack.volume = 1;
                break;
            case 2:
                ResourcePack.volume = 3;
                break;
            case 3:
                ResourcePack.volume = 5;
                break;
            default:
                break;
        }
        if (GameCanvas.soundLevel > 0 && (GameCanvas.gameState == 24 || GameCanvas.gameState == 35) && GameCanvas.lastTouchX != 1) {
            ResourcePack.playClip(7, 1);
        }
    }

    /**
     * Saves the record and then drops level data: sound clips, tile images, the sprite list,
     * helper Actors, all eleven actors, sprite slots and most sheets, so the next level reloads
     * them through loadStep and loadSprite.
     */
    static final void releaseAssets() {
        GameCanvas.saveOrLoadRecord(true);
        if (GameCanvas.spriteTileBytes != null) {
            for (int i = 0; i < GameCanvas.spriteTileBytes.length; i++) {
                ResourcePack.stopClip(GameCanvas.spriteTileBytes[i]);
            }
            GameCanvas.spriteTileBytes = null;
        }

        GameCanvas.levelBytes = null;

        if (GameCanvas.iconImages != null) {
            for (int i = 0; i < GameCanvas.iconImages.length; i++) {
                GameCanvas.iconImages[i] = null;
            }
            GameCanvas.iconImages = null;
        }

        Actor node;
        // The loop ends only once GameFlow.unlink has moved trailSprite off the node passed to it
        // on each pass.
        while ((node = GameCanvas.trailSprite) != null) {
            GameFlow.unlink(node);
        }
        GameCanvas.trailSprite = null;

        GameCanvas.buttonSprite = null;
        GameCanvas.bannerSprite = null;
        GameCanvas.menuCursorSprite = null;
        GameCanvas.hintSprite = null;
        GameCanvas.lastActor = null;
        GameCanvas.shadowSprite = null;
        GameCanvas.charBuffer = null;
        GameCanvas.textBuffer = null;
        GameCanvas.uiSprite = null;
        GameCanvas.targetSprite = null;
        GameCanvas.pathX = null;
        GameCanvas.pathY = null;
        GameCanvas.startActor = null;
        GameCanvas.endActor = null;
        GameCanvas.cameraSprite = null;
        GameCanvas.tileGrid = null;
        GameCanvas.maskBytes = null;
        GameCanvas.focusActor = null;
        GameCanvas.cameraTarget = null;

        for (int i = 0; i < 11; i++) {
            if (GameCanvas.actors[i] != null) {
                GameCanvas.actors[i].release();
                GameCanvas.actors[i] = null;
            }
        }

        if (GameCanvas.actors[0] != null) {
            GameCanvas.actors[0].release();
            GameCanvas.actors[0] = null;
        }
        if (GameCanvas.actors[1] != null) {
            GameCanvas.actors[1].release();
            GameCanvas.actors[1] = null;
        }
        if (GameCanvas.actors[2] != null) {
            GameCanvas.actors[2].release();
            GameCanvas.actors[2] = null;
        }

        if (GameCanvas.spriteSlots != null) {
            for (int i = 0; i < GameCanvas.spriteSlots.length; i++) {
                GameCanvas.spriteSlots[i] = null;
            }
            GameCanvas.spriteSlots = null;
        }

        GameCanvas.slotTypes = null;
        GameCanvas.slotX = null;
        GameCanvas.slotY = null;
        GameCanvas.slotVelX = null;
        GameCanvas.slotVelY = null;
        GameCanvas.slotTimers = null;
        GameCanvas.slotParams = null;

        // Sheets 22 and 23 keep the current palette, sheet 24 is kept whole
        for (int i = 0; i < GameCanvas.stageLayers.length; i++) {
            if (i == 23 || i == 22) {
                if (GameCanvas.stageLayers[i] != null) {
                    for (int j = 0; j < GameCanvas.stageLayers[i].paletteCount; j++) {
                        if (j == GameCanvas.slotCount) continue;
                        GameCanvas.stageLayers[i].releaseCache(j);
                    }
                }
            } else if (i != 24) {
                GameCanvas.stageLayers[i] = null;
            }
        }

        // The string tables are cleared too, which is why loadStep step 7 and onStageChange load
        // them again.
        ResourcePack.clearStringTable();
        ResourcePack.clearStrings();

        GameCanvas.spawnTable = null;
        GameCanvas.bossSprite = null;
        GameCanvas.bulletSprite = null;
        GameCanvas.extraSprite = null;
        GameCanvas.scoreTable2 = null;
        GameCanvas.exitSprite = null;
        GameCanvas.rowOffsets = null;
        GameCanvas.levelMatrix = null;
        GameCanvas.cameraActive = false;
    }

    /**
     * Parses stage records from tileBytes: a count byte followed by that many 16-bit little-endian
     * values, at most eight, the first of which is the record id. Ids of 200 or more fill four
     * boxTable entries, ids of 100 or more fill two gridOffsets entries, and lower ids create an
     * actor.
     */
    private static void loadStageScript() {
        if (GameCanvas.tileBytes == null) return;
        int i2 = 0;
        if (GameCanvas.tileBytes.length > 0) {
            short[] buf = new short[8];
            for (; i2 < GameCanvas.tileBytes.length; ) {
                byte cnt = GameCanvas.tileBytes[i2++];
                for (int i = 0; i < cnt; i++) {
                    // The high byte is signed, so 0x00, 0xFF gives −256.
                    buf[i] = (short) ((GameCanvas.tileBytes[i2++] & 0xFF) + (GameCanvas.tileBytes[i2++] << 8));
                }

                // Id 201 writes boxTable[4] to [7], and id 103 writes gridOffsets[6] and [7].
                if (buf[0] >= 200) {
                    int bIdx = (buf[0] - 200) << 2;
                    Unit.boxTable[bIdx++] = buf[1];
                    Unit.boxTable[bIdx++] = buf[2];
                    Unit.boxTable[bIdx++] = buf[3];
                    Unit.boxTable[bIdx] = buf[4];
                } else if (buf[0] >= 100) {
                    int gIdx = (buf[0] - 100) << 1;
                    Unit.gridOffsets[gIdx + 0] = buf[1];
                    Unit.gridOffsets[gIdx + 1] = buf[2];
                } else {
                    // An actor id loads the sheets it needs before the Unit is created; record 3,
                    // 64, 32 loads sheet 2 and places actor 3 at (64, 32).
                    switch (buf[0]) {
                        case 3:
                            loadSprite(2);
                            break;
                        case 4:
                            loadSprite(3);
                            break;
                        case 5:
                            loadSprite(11);
                            break;
                        case 6:
                            loadSprite(13 + GameCanvas.bonusFlags[0]);
                            break;
                        case 7:
                            loadSprite(15);
                            loadSprite(9);
                            break;
                        case 8:
                            loadSprite(16);
                            break;
                        case 9:
                            loadSprite(17);
                            break;
                        case 10:
                            loadSprite(21);
                            break;
                        default:
                            break;
                    }

                    GameCanvas.actors[buf[0]] = new Unit(buf[0], 3);
                    GameCanvas.actors[buf[0]].setUp(0, buf[1], buf[2]);
                }
            }
        }
    }

    /**
     * Resets the frame counter and state that updateState reads, then loads clips 3 and 4 from
     * pack "/15"; stopMenuSounds stops and frees those same clips.
     */
    static final void loadMenuSounds() {
        GameCanvas.popupX = 0;
        GameCanvas.menuState = 0;
        ResourcePack.stopPlayback();
        ResourcePack.openPack("/15");
        ResourcePack.loadClip(3);
        ResourcePack.loadClip(4);
        ResourcePack.closePack();
    }

    private static void stopMenuSounds() {
        ResourcePack.stopPlayback();
        ResourcePack.stopClip(3);
        ResourcePack.stopClip(4);
    }

    /**
     * Advances the result screen once per frame and returns false after switching screens. Nothing
     * happens while menuState is negative, a confirm count is pending or isWon is set; popupX
     * counts frames since loadMenuSounds.
     */
    static final boolean updateState() {
        if (GameCanvas.menuState < 0 || GameCanvas.hitFlash > 0 || GameCanvas.isWon) {
            return true;
        }

        GameCanvas.popupX++;
        switch (GameCanvas.menuState) {
            // State 0 resumes a stored state from lastDifficulty once, or otherwise updates the
            // difficulty and moves to state 1.
            case 0:
                if (GameCanvas.lastDifficulty != -1) {
                    GameCanvas.menuState = GameCanvas.lastDifficulty;
                    GameCanvas.lastDifficulty = -1;
                    break;
                }
                GameCanvas.updateDifficulty();
                GameCanvas.menuState = 1;
                break;
            case 1:
                // In state 1, soft key 14 returns to the saved screen and closes the dialog
                // without the closing count; any confirm press goes to screen 49.
                if (GameCanvas.inputStates[5] >= 0 && GameCanvas.inputStates[13] >= 0) {
                    if (GameCanvas.inputStates[14] < 0) {
                        stopMenuSounds();
                        GameCanvas.showScreen(GameCanvas.savedState);
                        GameCanvas.exitTimer = -1;
                        GameCanvas.onPause();
                        GameCanvas.redrawFlags = 15;
                        return false;
                    }
                    break;
                }
                stopMenuSounds();
                GameCanvas.showScreen(49);
                return false;
            // State 4 starts clip 3 on its first frame and accepts confirm only after 30 frames.
            case 4:
                if (GameCanvas.popupX == 1) {
                    ResourcePack.stopPlayback();
                    ResourcePack.playClip(3, 1);
                }
                if (GameCanvas.popupX >= 30 && (GameCanvas.inputStates[5] < 0 || GameCanvas.inputStates[13] < 0)) {
                    stopMenuSounds();
                    GameCanvas.touchMode = -1;
                    GameCanvas.lastTouchX = 0;
                    GameCanvas.showScreen(30);
                    // The reward is 500 units (128000 >> 8) below level 52 and 1000 units from
                    // level 52 on.
                    if (GameCanvas.level < 52) {
                        GameCanvas.highScore += 128000;
                    } else {
                        GameCanvas.highScore += 256000;
                    }
                    return false;
                }
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Sets the first entry that is not 6 to n, stopping early at an entry equal to n. With the n
     * of 6 that buyItem passes, entry 0 decides everything: a value other than 6 is replaced by 6,
     * and a 6 stops the scan.
     */
    private static void fillSlots(int n) {
        for (int i = 0; i < GameCanvas.comboScratch.length; i++) {
            if (GameCanvas.comboScratch[i] != 6) {
                GameCanvas.comboScratch[i] = n;
                return;
            }
            if (GameCanvas.comboScratch[i] == n) return;
        }
    }
}
