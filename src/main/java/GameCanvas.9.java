/*
 * Runs the game's modal text boxes and a camera target marker on a 208-pixel-square screen.
 * showMessage or startAnimation load a string and lay out a box in shared static fields: ammo
 * holds the box kind, plus itemName, boxWidth, busyTimer2, anim1 and busyTimer. paintDialog then
 * runs once per frame to draw the box, read keyStates and turn pages, and hands floating speech
 * bubbles to paintBubble. When a box finishes, paintDialog restores gameState from lineTop and
 * runs script 33. setCameraTarget stores a target in camX2/bonusCount2, and drawCameraSprite draws
 * the marker and an edge arrow pointing to it.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Lays out a centred box of kind type: 0 paged text, 1 choice list, 2 single confirm, 3 boss
	 * speech, 8 name entry. dragY is the string id, firstOption and dragStart give the option
	 * strings and their count, and anim1 is a frame delay before the box takes over, with -1
	 * meaning at once.
	 */
	static final void showMessage(int type, int dragY, int firstOption, int dragStart, int anim1, int pageCount, SpriteSheet frameSprite, int adTimer) {
		// Opening countdown: while dropTimer is 0, paintDialog lowers it to 0 and stops there.
		// Boss speech starts at 0.
		busyTimer = 3;
		dropTimer = 0;
		ammo = type;
		GameCanvas.anim1 = anim1;
		GameCanvas.busyTimer2 = pageCount;
		GameCanvas.frameSprite = frameSprite;
		GameCanvas.adTimer = adTimer;
		messageTimer = 0;
		if (ammo == 3) {
			busyTimer = 0;
		}
		GameCanvas.dragY = dragY;
		GameCanvas.dragStart = dragStart;
		// Only string 167 sets messageTicks here; other strings leave it unchanged.
		if (GameCanvas.dragY == 167) {
			messageTicks = 1;
		}
		itemName = getString(dragY);
		// Wrap width: 131 pixels for the 141-wide panel, 118 for the 124-wide boss panel.
		int textSpace = 131;
		if (ammo == 3) {
			textSpace = 118;
		}
		itemName = wrapText(itemName, textSpace);
		// Options go below a blank line, one per line, so the last dragStart lines of the text are
		// the selectable rows.
		if (ammo == 1) {
			itemName = itemName + "\n\n";
			for (int i = 0; i < dragStart; i++) {
				itemName = itemName + getString(firstOption + i);
				if (i + 1 < dragStart) {
					itemName = itemName + "\n";
				}
			}
		}
		// Height is lines times the line height frameOffsetY[0], plus 5. With 3 lines of 12 this
		// gives 41, which the minimum below raises to 43.
		int lineCount = countLines(itemName);
		int textHeight = lineCount * font.frameOffsetY[0];
		textHeight += 5;
		if (ammo == 1) { //combobox
			int maxLen = -1, maxId = 0;
			for (int i = 0; i < dragStart; i++) {
				String s = getString(firstOption + i);
				font.layoutText(s);
				int len = SpriteSheet.textWidth;
				if (maxLen < len) {
					maxLen = len;
				}
			}
			// Puts the ">" column 8 pixels left of the widest option, whose text is centred at 104
			// (34 + 70). A 60-wide option gives boxX 32, so the cursor is at x 66 and the text
			// starts at 74.
			boxX = 70 - (maxLen / 2 + 8);
			// Offset of the first option row: full text height minus the option rows, plus 1.
			boxY = textHeight - dragStart * font.frameOffsetY[0] + 1;
			cursorIndex = 0;
		} else if (ammo == 8) { //name entry
			int slot = 0;
			if (storyProgress == 125) {
				slot = 1;
			}
			cursorIndex = 0;
			packBuffer = new byte[5];

			// A blank name falls back to string 28.
			entryText[slot] = entryText[slot].trim();
			if (entryText[slot] == "" || entryText[slot].length() == 0) {
				entryText[slot] = getString(28);
			}
			// paintDialog edits packBuffer in place and writes it back to entryText[slot] on
			// confirm.
			packBuffer = (entryText[slot]).getBytes();
			currentText = new String(packBuffer);
			setPendingScene(0);
			boxY = textHeight;
			// A value of -1 makes paintDialog re-measure the cursor position on its first pass.
			comboCount = -1;
		}
		if (textHeight > 43) {
			boxWidth = textHeight;
		} else {
			boxWidth = 43;
		}
		if (GameCanvas.frameSprite != null && GameCanvas.adTimer != -1) {
			boxWidth += 40;
		}
		// With no delay, the box takes over the game state now instead of after paintDialog's
		// countdown. armorPoints 1 makes the normal panel blink.
		if (GameCanvas.anim1 == -1) {
			if (GameCanvas.armorPoints == 0) {
				GameCanvas.armorPoints = 1;
			}
			// The world map and states 66, 67, 73 and 78 keep their state and skip the takeover.
			if (mode2 == 1 || gameState == 66 || gameState == 67 || gameState == 73 || gameState == 78) {
				return;
			}
			// lineTop keeps the state to return to, and dialog states 34 and 40 never overwrite
			// it, so nested boxes still return to the first one.
			if (gameState != 34 && gameState != 40) {
				lineTop = gameState;
			}
			if (gameState == 51 || gameState == 48 || gameState == 39 || gameState == 40 || gameState == 41 || gameState == 42) {
				gameState = 40;
			} else {
				gameState = 34;
			}
			gameOver3 = true;
		}
	}

	/**
	 * Starts closing. paintDialog sets busyTimer to 0 on each pass while dropTimer is 1, so the
	 * box finishes on the pass after this call. The call itself comes after that reset, and that
	 * same pass only lowers busyTimer from 3 to 2.
	 */
	static final void enterMessageState() {
		dirtyFlags2 |= 0x10;
		busyTimer = 3;
		dropTimer = 1;
		dialogLocked = false;
	}

	/**
	 * The early returns set priority: the three popups, then the status label, busy, bubbles
	 * (types 5-7), no box (busyTimer < 0), and the pending delay. Only after these does the
	 * centred box draw and take input.
	 */
	static final void paintDialog() {
		SpriteSheet.resetArgs();
		if (updateItemPopup()) {
			return;
		}
		if (updateMessagePopup()) {
			return;
		}
		if (updateConfirmPopup()) {
			return;
		}
		if (menuOpen) {
			// Width comes from SpriteSheet.textWidth left by the latest font.layoutText, so statusText
			// must be the last string measured.
			int w2 = SpriteSheet.textWidth + 6;
			drawPanel(boxX, boxY, w2, 20, 0xFFFFFF);
			int textX = boxX + (w2 >> 1);
			int textY = boxY + 10 - 2;
			int hrc = font.currentPalette;
			font.currentPalette = 3;
			font.drawText(screenGraphics, statusText, textX, textY, 3);
			font.currentPalette = hrc;
			return;
		}
		if (busy) {
			return;
		}
		if (ammo >= 5 && ammo <= 7) {
			paintBubble();
			return;
		}
		if (busyTimer < 0) {
			return;
		}
		// The delay is frozen in states 35, 36, 41 and 42. When it reaches -1, the takeover runs
		// as in showMessage: sound 1 plays unless player 1 is active, state 78 is kept, and 41
		// maps to 34 here.
		if (anim1 >= 0) {
			if (gameState != 35 && gameState != 36 && gameState != 41 && gameState != 42) {
				anim1--;
			}
			if (anim1 == -1) {
				if (armorPoints == 0) {
					if (!isPlayerActive(1, true)) {
						queueSoundPlay(1, -1, 1, 100, 0);
					}
					armorPoints = 1;
				}
				if (gameState != 34 && gameState != 40) {
					lineTop = gameState;
				}
				if (gameState == 78) {
				} else if (gameState == 51 || gameState == 48 || gameState == 39 || gameState == 40 || gameState == 42) {
					gameState = 40;
				} else {
					gameState = 34;
				}
				gameOver3 = true;
			}
			return;
		}
		dialogLocked = false;
		screenGraphics.setClip(0, 0, 208, 208);

		int w4 = 0;
		// While closing, the countdown is forced to 0, so the check at the end of this method
		// finishes the box on this pass.
		if (dropTimer == 0) {
			w4 = 0;
		} else {
			busyTimer = 0;
		}
		int yOffset = 0;
		// Mode 19 lifts the panel so its bottom edge sits at y 170 (59 + 111 - boxWidth +
		// boxWidth).
		if (dialogMode == 19) {
			yOffset = 170 - boxWidth - 59;
		}
		if (ammo == 3) { //BossTalk
			drawPanel(5, 86 - (boxWidth >> 1), 124, boxWidth, 0xFFFFFF);
			screenGraphics.setColor(0xFFFFFF);
			screenGraphics.fillTriangle(129, 105, 140, 105, 129, 95);
			screenGraphics.setColor(0xFFFFFF);
			screenGraphics.drawLine(129, 104, 129, 94);
			screenGraphics.setColor(5263464);
			screenGraphics.drawLine(129, 105, 140, 105);
			screenGraphics.drawLine(129, 94, 140, 105);
		} else if (mode2 == 1) { //WorldMap
			// World-map panel height depends on the string: id 29 is shorter, and the id built
			// from frameTable is tallest.
			if (dragY == 29) {
				drawPanel(34, 56, 141, 75, 0xFFFFFF);
			} else if (dragY == 18 + frameTable[0][0] * 3 + frameTable[0][1]) {
				drawPanel(34, 38, 141, 130, 0xFFFFFF);
			} else {
				drawPanel(34, 56, 141, 100, 0xFFFFFF);
			}
		} else { //Normal
			int boxColor = 0xFFFFFF;
			// Switches colour every two frames by bit 1 of frameTick.
			if (armorPoints == 1) {
				if ((frameTick & 2) == 0) {
					boxColor = 16645041;
				}
			}
			drawPanel(34, 59 + yOffset, 141, boxWidth, boxColor);
		}

		int textX = 104;
		int textY = 59 + (boxWidth >> 1) - 2;
		int hrc = 3;
		if (ammo == 3) {
			textX = 67;
			textY = 84;
		}
		font.currentPalette = 3;
		// In world-map mode the region sprite draws record 0 of sequence adTimer in its frameTable palette with
		// text anchor 17. Any other picture is drawn 20 above the text, and the text moves down by
		// a quarter of the height.
		if (frameSprite != null && adTimer != -1) {
			if (mode2 == 1 && frameSprite == sprites[2 + frameTable[0][0]]) {
				hrc = 17;
				textY = 96 - (boxWidth >> 1) + 40;
				frameSprite.currentPalette = frameTable[0][1];
				frameSprite.drawFrameRecord(screenGraphics, adTimer, 0, textX, textY - 10, 0, 0, 0);
			} else {
				drawSprite(frameSprite, adTimer, 0, textX, textY - 20);
				buttonLeft.frameIndex = 0;
				textY += (boxWidth >> 2);
			}
		}
		font.drawText(screenGraphics, itemName, textX, textY + yOffset, hrc);
		if (ammo == 1) { //ComboBox
			if (gameState != 35 && gameState != 36) {
				// A negative keyStates entry reads as a press. Up and down wrap within the
				// dragStart options. Confirm consumes key 5 and closes, with the choice left in
				// cursorIndex; in state 78, choice 0 calls resetMenu2 and any other choice clears
				// idleTick.
				if (GameCanvas.keyStates[1] < 0) {
					cursorIndex = cursorIndex == 0 ? dragStart - 1 : cursorIndex - 1;
				} else if (GameCanvas.keyStates[2] < 0) {
					cursorIndex = cursorIndex == dragStart - 1 ? 0 : cursorIndex + 1;
				} else if (GameCanvas.keyStates[5] < 0) {
					GameCanvas.keyStates[5] = 0;
					busyTimer2--;
					enterMessageState();
					if (gameState == 78) {
						if (cursorIndex == 0) {
							resetMenu2();
						} else {
							idleTick = 0;
						}
					}
				}
			}
			int sx = 34 + boxX;
			int sy = 59 + boxY - 1;
			// Cursor row is boxY + cursorIndex * line height. With boxY 30, height 12 and index 2:
			// sy = 59 + 30 - 1 + 24 = 112.
			int chunk = font.frameOffsetY[0] & 0x0ff;
			if (mode2 == 1 && frameSprite == sprites[2 + frameTable[0][0]]) {
				sy = 96 + yOffset - (boxWidth >> 1) + boxY + 40 - 1;
			}
			font.drawTextRestore(screenGraphics, ">", sx, sy + cursorIndex * chunk, 6);
		} else if (ammo == 8) {
			int a = 0, b = 0;
			int slot = 0;
			if (storyProgress == 125) {
				slot = 1;
			}
			if (gameState == 35 || gameState == 36 || gameState == 41 || gameState == 42) {
			} else {
				// Editing continues through applyComboInput until key 15 is pressed or key 5 is in
				// state 1 without isKeyHeld. Then busyTimer2 drops, the box closes at 0, and the
				// buffer is saved to the name slot.
				if (GameCanvas.keyStates[15] >= 0 && (GameCanvas.keyStates[5] != 1 || isKeyHeld)) {
					applyComboInput(packBuffer);
				} else {
					busyTimer2--;
					if (busyTimer2 == 0) {
						enterMessageState();
						busyTimer = 0;
					}
					entryText[slot] = new String(packBuffer);
				}
			}
			// cursor position is measured only once per entry
			if (comboCount <= 0) {
				font.layoutText(currentText.toString());
				int w6 = SpriteSheet.textWidth;
				// Adds glyph advances up to the cursor. Width is frameOffsetX[pieceData[g*4]] minus
				// pieceData[g*4+1] (g = charIndexMap[c]), plus the gap pieceData[1] on every glyph except the cursor's
				// own. Spaces use frameOffsetX[0], and a space under the cursor stores its width in
				// boxX instead.
				for (int i = 0; i <= cursorIndex; i++) {
					if (packBuffer[i] > 32) { //char
						int chunk = font.pieceData[(font.charIndexMap[packBuffer[i]] & 0xff) << 2] & 0x0ff;
						if (i == cursorIndex) {
							a += (font.frameOffsetX[chunk] & 0x0ff) - font.pieceData[((font.charIndexMap[packBuffer[i]] & 0xff) << 2) + 1];
						} else {
							a += (font.frameOffsetX[chunk] & 0x0ff) - font.pieceData[((font.charIndexMap[packBuffer[i]] & 0xff) << 2) + 1] + font.pieceData[1];
						}
					} else if (packBuffer[i] == 32) { //space
						if (i == cursorIndex) {
							boxX = font.frameOffsetX[0] & 0x0ff;
						} else {
							a += (font.frameOffsetX[0] & 0x0ff) + font.pieceData[1] - 1;
						}
					}
				}
				// Left edge of the centred text plus the cursor offset. A positive result skips
				// re-measuring on later frames.
				comboCount = 104 - (w6 >> 1) + a;
			}
			int sy = 124 + GameCanvas.barHeightUnit + (GameCanvas.barHeightUnit >> 1);
			String s = new String(packBuffer);
			drawTextWithCursor(screenGraphics, s, 94, sy);
		} else if (ammo == 2) {
			if (gameState != 35 && gameState != 36 && gameState != 41 && gameState != 42) {
				if (GameCanvas.keyStates[5] < 0) {
					{
						enterMessageState();
					}
				}
			}
		} else if (ammo == 0) {
			// The ">" more-pages marker shows 3 of every 6 frames.
			if (busyTimer2 > 1) {
				if ((frameTick % 6) > 2) {
					font.drawTextRestore(screenGraphics, ">", 165, 49 + boxWidth + yOffset, 20);
				}
			}
			if (gameState == 35 || gameState == 36 || gameState == 41 || gameState == 42) {
			} else {
				// Each confirm shows the next string id and drops the picture, since boxWidth is
				// recomputed without its 40 extra. The last page sets every dirty flag and
				// messageTicks -1, then starts closing.
				if (GameCanvas.keyStates[5] < 0) {
					GameCanvas.keyStates[5] = 0;
					busyTimer2--;
					frameSprite = null;
					adTimer = -1;
					if (busyTimer2 == 0) {
						dirtyFlags = 0x7FFFFFFF;
						messageTicks = -1;
						enterMessageState();
					} else {
						dragY++;
						itemName = getString(dragY);
						itemName = wrapText(itemName, 131);
						int lineCount = countLines(itemName);
						int textHeight = lineCount * font.frameOffsetY[0];
						textHeight += 5;
						if (textHeight > 43) {
							boxWidth = textHeight;
						} else {
							boxWidth = 43;
						}
					}
				}
			}
		} else if (ammo == 3) { //bosstalk
			if (busyTimer2 > 1) {
				if ((frameTick % 6) > 2) {
					font.drawTextRestore(screenGraphics, ">", 119, 76 + (boxWidth >> 1), 20);
				}
			}
			if (gameState == 35 || gameState == 36 || gameState == 41 || gameState == 42) {
			} else {
				// The last boss page ends at once, with no closing countdown. It hides bossMarker,
				// restores lineTop and sets busyTimer to -1.
				if (GameCanvas.keyStates[5] < 0) {
					busyTimer2--;
					if (busyTimer2 == 0) {
						if (bossMarker != null) {
							bossMarker.sequence = -1;
						}
						dirtyFlags = 0x7FFFFFFF;
						gameState = lineTop;
						gameOver3 = false;
						busyTimer = -1;
					} else {
						dragY++;
						itemName = getString(dragY);
						itemName = wrapText(itemName, 118);
						int lineCount = countLines(itemName);
						int textHeight = lineCount * font.frameOffsetY[0];
						textHeight += 5;
						if (textHeight > 43) {
							boxWidth = textHeight;
						} else {
							boxWidth = 43;
						}
					}
				}
			}
		}
		// Opening (dropTimer 0) counts down to 0 and stops; closing counts below 0 to finish. The
		// count is frozen in states 35, 36, 41 and 42.
		if (dropTimer == 0 && busyTimer > 0 || dropTimer == 1 && busyTimer >= 0) {
			if (gameState == 35 || gameState == 36 || gameState == 41 || gameState == 42) {
			} else {
				busyTimer--;
			}
			if (dropTimer == 1 && busyTimer < 0 && ammo != 0 && actionStep != -1) {
				hasExit = true;
			}
			// Order matters: dirty advances storyProgress before loopFlag copies it, so savedProgress
			// gets the advanced value.
			if (busyTimer < 0) {
				// drawCameraSprite hides the marker while cameraMode is 0 or less, so a negated
				// mode reappears here.
				if (cameraMode < 0) {
					cameraMode = -cameraMode;
				}
				GameCanvas.armorPoints = -1;
				if (paused) {
					enterMenu();
					paused = false;
				}
				if (dirty) {
					if (bulletCount > 0) {
						cameraMode = bulletCount;
						bulletCount = 0;
					}
					storyProgress++;
					dirty = false;
				}
				if (loopFlag) {
					savedProgress = storyProgress;
					loopFlag = false;
				}
				if (messageTicks < 0) {
					dirtyFlags |= 8 + 2 + 1;
				}
				// States 66, 67, 73 and 78 keep their state when the box closes.
				if (gameState == 66 || gameState == 67 || gameState == 73 || gameState == 78) {
				} else {
					gameState = lineTop;
					gameOver3 = false;
				}
				handleEvent(33, 0);
			}
		}
	}

	/**
	 * Fills the box, then draws bevel lines: an inner top/left edge, an outline 2 pixels out, a
	 * two-tone shadow on the right and bottom, and a final outer line. The whole shape covers
	 * x-2..x+width+3 and y-2..y+height+3.
	 */
	static final void drawPanel(int x, int y, int width, int height, int color) {
		screenGraphics.setColor(color);
		screenGraphics.fillRect(x, y, width, height);
		screenGraphics.setColor(7895195);
		screenGraphics.fillRect(x - 1, y - 1, width + 3, 1);
		screenGraphics.fillRect(x - 1, y - 1, 1, height + 3);
		screenGraphics.setColor(5263464);
		screenGraphics.drawRect(x - 2, y - 2, width + 4, height + 4);
		screenGraphics.setColor(12698077);
		screenGraphics.fillRect(x, y + height, width + 1, 1);
		screenGraphics.fillRect(x + width, y, 1, height + 1);
		screenGraphics.setColor(10526912);
		screenGraphics.fillRect(x, y + height + 1, width + 2, 1);
		screenGraphics.fillRect(x + width + 1, y, 1, height + 2);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(x - 1, y + height + 3, width + 5, 1);
		screenGraphics.fillRect(x + width + 3, y - 1, 1, height + 4);
	}

	/**
	 * Sets up a floating bubble (types 5, 7 or others). It is ignored while a delay is pending or
	 * dialogLocked is set. busyTimer -1 keeps paintDialog from treating it as a centred box.
	 */
	static final void startAnimation(int type, int dragY, int pageCount) {
		if (anim1 > 0) {
			return;
		}
		if (dialogLocked) {
			return;
		}
		busyTimer = -1;
		ammo = type;
		GameCanvas.dragY = dragY;
		GameCanvas.busyTimer2 = pageCount;
		if (dragY >= 0) {
			itemName = getString(dragY);
		} else if (dragY == -1) {
			// Id -1 shows name slot 0 plus "!", padded with spaces to at least 6 characters. For
			// example, "Bob" becomes "Bob!" plus 2 spaces.
			itemName = entryText[0] + "!";
			if (entryText[0].length() < 5) {
				itemName += "     ".substring(0, 5 - entryText[0].length());
			}
		}
		font.layoutText(itemName);
		boxWidth = SpriteSheet.textWidth + 20;
		if (hasExtraPad) {
			boxWidth += 20;
		}
		// Type 5 follows actor 4 for 20 frames. Type 7 lasts 5 frames and anchors to actor 4 only
		// when busyTimer2 is -1. Other types last 10 frames, at actor 2 offset by (-80, -44) when
		// busyTimer2 is 0, otherwise at actor 0. Positions shift right by 8 to get pixels.
		if (ammo == 5) {
			boxX = actors[4].parts[0].fixedX >> 8;
			boxY = actors[4].parts[0].fixedY >> 8;
			anim1 = 20;
		} else if (ammo == 7) {
			if (GameCanvas.busyTimer2 == -1) {
				boxX = actors[4].parts[0].fixedX >> 8;
				boxY = actors[4].parts[0].fixedY >> 8;
			}
			anim1 = 5;
		} else {
			anim1 = 10;
			if (pageCount == 0) {
				boxX = (actors[2].parts[0].fixedX >> 8) - 80;
				boxY = (actors[2].parts[0].fixedY >> 8) - 44;
			} else {
				boxX = actors[0].parts[0].fixedX >> 8;
				boxY = actors[0].parts[0].fixedY >> 8;
			}
		}
	}

	/**
	 * Cancels only a type-7 bubble, doing the same reset as paintBubble's expiry but leaving
	 * messageTicks and dirtyFlags alone.
	 */
	static final void clearTransition() {
		if (ammo == 7) {
			ammo = -1;
			anim1 = -1;
			busyTimer2 = 0;
			hasExtraPad = false;
		}
	}

	/**
	 * anim1 is the bubble's remaining life in frames. A type-7 bubble in dialogMode 1 neither
	 * counts down nor draws.
	 */
	static final void paintBubble() {
		if (ammo == 7 && dialogMode == 1) {
			return;
		}
		anim1--;
		if (anim1 <= 0) {
			if (messageTicks >= 0) {
				dirtyFlags = 0x7FFFFFFF;
				messageTicks = -1;
			}
			ammo = -1;
			anim1 = -1;
			busyTimer2 = 0;
			hasExtraPad = false;
			return;
		}
		screenGraphics.setClip(0, 0, 208, 208);
		font.currentPalette = 3;
		// Kinds other than 5 and 7 draw as a plain box at boxX/boxY, with sprites[7] frames 0 and
		// 1 as its end caps.
		if (ammo != 5 && ammo != 7) {
			screenGraphics.setColor(0xFFFFFF);
			screenGraphics.fillRect(boxX, boxY, boxWidth, 23);
			screenGraphics.setColor(5263464);
			screenGraphics.drawRect(boxX, boxY, boxWidth, 24);
			screenGraphics.drawLine(boxX, boxY + 23, boxX + boxWidth, boxY + 23);
			drawSprite(sprites[7], 0, 0, boxX, boxY);
			drawSprite(sprites[7], 1, 0, boxX + boxWidth, boxY);
			int textX2 = boxX + (boxWidth >> 1);
			int textY2 = boxY + 10;
			font.drawText(screenGraphics, itemName, textX2, textY2, 3);
			return;
		}
		int offsetX = 0, offsetY = 0;
		int tipX = 0, baseX = 0, baseY = 0, tipY = 0, dir = 0;
		// A type-7 bubble with busyTimer2 -1 is re-anchored every frame: left of cursorActor in
		// dialogMode 1, otherwise on actor 4.
		if (ammo == 7 && busyTimer2 == -1) {
			if (dialogMode == 1) {
				boxX = (cursorActor.fixedX >> 8) - (boxWidth + 12);
				boxY = (cursorActor.fixedY >> 8) - 16;
			} else {
				boxX = actors[4].parts[0].fixedX >> 8;
				boxY = actors[4].parts[0].fixedY >> 8;
			}
		}
		// corner: 0/1 bubble below, 2/3 above; odd values shift it to the left
		int corner = 2;
		// Goes below when a bubble placed above would start within 16 pixels of the top.
		if (boxY - 40 - 20 < 16) {
			corner = 0;
		}
		// Overflow on the right shifts the panel 56 left. If that still overflows, it is clamped
		// to the edge: boxX 180 with width 100 gives offsetX -72, so the panel spans 108 to 208.
		if (boxX + 0 + boxWidth > 208) {
			if (boxX - 56 + boxWidth > 208) {
				offsetX = -Math.abs(boxX - (208 - boxWidth));
			}
			corner++;
		}
		if (corner == 0) {
			offsetX = 0;
			offsetY = 21;
			tipX = boxX + 0 + 10;
			baseX = tipX + 10;
			baseY = boxY + 21 + 1;
			tipY = boxY + 21 - 10;
			dir = 1;
		} else if (corner == 1) {
			offsetX = offsetX == 0 ? -56 : offsetX;
			offsetY = 21;
			tipX = boxX + offsetX + boxWidth - 10;
			baseX = tipX - 10;
			baseY = boxY + 21 + 1;
			tipY = boxY + 21 - 10;
			dir = 1;
		} else if (corner == 2) {
			offsetX = 0;
			offsetY = -40;
			tipX = boxX + 0 + 10;
			baseX = tipX + 10;
			baseY = boxY - 40 + 20;
			tipY = boxY - 40 + 20 + 10;
			dir = -1;
		} else if (corner == 3) {
			offsetX = offsetX == 0 ? -56 : offsetX;
			offsetY = -40;
			tipX = boxX + offsetX + boxWidth - 10;
			baseX = tipX - 10;
			baseY = boxY - 40 + 20;
			tipY = boxY - 40 + 20 + 10;
			dir = -1;
		}
		drawPanel(boxX + offsetX, boxY + offsetY, boxWidth, 20, 0xFFFFFF);
		// Type-7 bubbles have no tail triangle.
		if (ammo != 7) {
			screenGraphics.setColor(0xFFFFFF);
			screenGraphics.fillTriangle(tipX, baseY, tipX, tipY, baseX, baseY);
			screenGraphics.setColor(5263464);
			screenGraphics.drawLine(tipX, baseY - dir, tipX, tipY);
			screenGraphics.drawLine(baseX - 1, baseY - dir, tipX, tipY);
		}
		int textX = boxX + offsetX + (boxWidth >> 1);
		int textY = boxY + offsetY + 10 - 2;
		// The extra 20 pixels of width sit on the left, so the text centre moves right by half of
		// them.
		if (hasExtraPad) {
			textX += 10;
		}
		font.drawText(screenGraphics, itemName, textX, textY, 3);
	}

	/**
	 * Stores the marker target in camX2/bonusCount2 in the same units as actor part positions.
	 * Only mode 2 keeps boxSprite, and it records that actor's position at call time. Mode 6
	 * leaves the target at 0,0 and packs a layer into cameraMask's second byte.
	 */
	static final void setCameraTarget(int cameraMode, Unit boxSprite, int x, int y, int animation) {
		GameCanvas.boxSprite = null;
		int targetX = 0, targetY = 0;
		if (cameraMode == 1) { //map
			// Map columns are 28 apart starting at 20, at a fixed height, and dirtyFlags bit 8 is
			// raised.
			targetX = 20 + 28 * x << 8;
			targetY = 48640;
			dirtyFlags |= 8;
		} else if (cameraMode == 2) { //actor
			GameCanvas.boxSprite = boxSprite;
			targetX = GameCanvas.boxSprite.parts[0].fixedX - 0;
			targetY = GameCanvas.boxSprite.parts[0].fixedY - 0;
		} else if (cameraMode == 3) { //tile
			// Shifting by 12 is 16 times the shift-by-8 pixel unit, so tiles are 16 pixels.
			targetX = x << 12;
			targetY = y << 12;
		} else if (cameraMode == 6) {
			cameraMask = x + (y << 8);
		} else if (cameraMode == 4) { //waypoint
			targetX = actorX[x];
			targetY = actorY[x];
		} else if (cameraMode == 7) { //zone center
			// Zones store 4 ints each (x, y, w, h), indexed by x - 200, and the target is the
			// centre. Zone 201 reads entries 4..7.
			targetX = Unit.boxTable[(x - 200 << 2) + 0] + (Unit.boxTable[(x - 200 << 2) + 2] >> 1) << 8;
			targetY = Unit.boxTable[(x - 200 << 2) + 1] + (Unit.boxTable[(x - 200 << 2) + 3] >> 1) << 8;
		}
		camX2 = targetX;
		bonusCount2 = targetY;
		GameCanvas.cameraMode = cameraMode;
		boxActor.setSequence(0 + animation);
	}

	static final void clearCameraTarget() {
		boxSprite = null;
		cameraMode = 0;
	}

	/**
	 * Mode 1 draws only in pass 1 and the other modes only in pass 0. The marker is hidden in
	 * dialogMode 21, state 36, while paused2, or for mode 6 unless autoFire is on and focusSprite
	 * is on the layer kept in cameraMask.
	 */
	static final void drawCameraSprite(int pass, int x, int y) {
		if (dialogMode == 21) {
			return;
		}
		if (gameState == 36) {
			return;
		}
		if (cameraMode <= 0) {
			return;
		}
		if (paused2) {
			return;
		}
		if (cameraMode == 6) {
			if (!autoFire || focusSprite == null) {
				return;
			}
			if (focusSprite.unitType != cameraMask >> 8) {
				return;
			}
		}
		if (cameraMode == 1 && pass == 0 || cameraMode != 1 && pass == 1) {
			return;
		}
		boxActor.fixedX = x;
		boxActor.fixedY = y;
		if (cameraMode == 1) {
			if (lastTask < 0 || dialogMode == 1) {
				screenGraphics.setClip(0, 0, 208, 208);
			} else {
				return;
			}
		}
		boxActor.paint(screenGraphics);
		boxActor.advance();
		int n;
		// The arrow direction runs from the point (camX + 26624, aimX + 24576) to the target.
		n = directionFromVector(camX2 - (camX + 26624), bonusCount2 - (aimX + 24576));
		arrowPointer.setSequence(n);
		arrowPointer.fixedX = arrowOffsets[n << 1];
		arrowPointer.fixedY = arrowOffsets[(n << 1) + 1];
		// target is off screen: pin the arrow to the edge in its direction
		if (cameraMode != 1 && (boxActor.fixedX < 0 || boxActor.fixedX > 53248 || boxActor.fixedY < 4096 || boxActor.fixedY > 45056)) {
			if (n == 0 || n == 4) {
				arrowPointer.fixedX = boxActor.fixedX;
			} else if (n == 2 || n == 6) {
				arrowPointer.fixedY = boxActor.fixedY;
			}
			// An arrow that would land in the top-right area is moved to a fixed spot with
			// animation 1.
			if (arrowPointer.fixedX > 41728 && arrowPointer.fixedY < 11520) {
				arrowPointer.setSequence(1);
				arrowPointer.fixedX = 45056;
				arrowPointer.fixedY = 8192;
			}
			arrowPointer.paint(screenGraphics);
			arrowPointer.advance();
		}
	}
}
