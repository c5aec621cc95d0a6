/*
 * Runs the game's on-screen text layer on a 240x320 canvas: a two-character choice dialog, a paged
 * text sequence tied to an animated node, a centred message box that can page text, show an option
 * menu or take name entry, and short-lived speech bubbles or labels. updateFrame is the per-frame
 * entry point and tries each layer in priority order, so at most one of them owns a frame.
 * initText, startText and showBox only load shared static state (text, sizes, timers, positions);
 * the drawing methods read and advance that state on later frames. Opening a modal box saves
 * gameState in returnState and switches to state 39 or 45, and closing restores it. Keys are read
 * from keys, where a negative entry counts as pressed, and are consumed by zeroing the entry or
 * calling clearKeys.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCore extends Canvas implements Runnable {

	static int mainState;
	static byte[] resourceData;
	static int pendingSlot;
	static boolean started;
	static boolean soundEnabled;
	static Actor leadActor;
	static int selectedCharacter;
	static int lineHeight;
	static int timer;
	/**
	 * Starts with every bit set; the value 16 is raised by beginFade and cleared on the first
	 * opening frame of a box when no alert is active.
	 */
	static int drawFlags = Integer.MAX_VALUE;
	static boolean paused;
	static SpriteNode dialogNode;
	static SpriteSheet dialogSheet;
	static int tick;
	static short[][] mapLayerA;
	static short[][] mapLayerB;
	static boolean inCutscene;
	static int turn;
	static boolean dialogBlocked;
	/**
	 * Per character: [0] picks the sheet spriteSheets[3 + value], [1] the palette drawn with it.
	 */
	static byte[][] characterInfo = new byte[2][3];
	/**
	 * Two 5-byte name buffers; bytes below 32 get no width in the caret measurement of
	 * updateFrame.
	 */
	static byte[][] characterNames = new byte[2][5];
	static Actor[] actors = new Actor[54];
	/**
	 * 39 and 45 mark an open modal box; 40, 41, 46 and 47 freeze box countdowns and input.
	 */
	static int gameState;
	static boolean dialogActive;
	static SpriteSheet[] spriteSheets;
	static int stage;
	static int stageTimer;
	static int stageCounter;
	static int stageFlags;
	static int stageTarget;
	static int stageResult;
	static SpriteSheet font;
	static SpriteNode portraitNode;
	static SpriteNode effectNode;
	static int hudFlags;
	/**
	 * Frames left in the open animation (boxPhase 0, 10 down to 0) or close animation (boxPhase 1,
	 * 2 down to 0); negative means no message box animation.
	 */
	static int boxAnim;
	static int boxStyle;
	static int cursor;
	static int boxPosition;
	static int textWidth;
	static int returnState;
	static int lineStart;
	/**
	 * -1 means every line is drawn at once, as for menus and name entry.
	 */
	static int lineCount;
	static int textOffset;
	static byte[] text;
	static int textIndex;
	static int optionIndex;
	static int optionCount;
	static SpriteSheet portraitSheet;
	static int portraitFrame;
	static int boxPhase;
	static int boxSize;
	static int boxX;
	static int boxY;
	/**
	 * Start delay for a message box or remaining life of a bubble; -1 means nothing pending.
	 */
	static int boxTimer;
	static int pagesLeft;
	static int eventTextIndex;
	static int caretX;
	static boolean boxBusy;
	static boolean boxIcon;
	static boolean choicePending;
	static int nameTarget;
	static int transition;
	static int scrollSpeed;
	static int alertState;
	static int targetIndex;
	static SpriteNode playerNode;
	static boolean moving;
	static int moveCount;
	static boolean pendingAction;
	static int portraitMode;
	static int pendingCommand;
	static int nextText;
	static Actor selectedActor;
	static int selectedSide;
	static Graphics graphics;
	static byte[] keys;
	static int frameCounter;
	static byte[] slotStates;
	static boolean versusMode;
	static boolean[] unlocked;
	static boolean allowHold;
	static int lastTextIndex;
	static int nextTextCount;
	private static Hashtable textCache;
	
	// choice between the two characters
	private static boolean updateDialog()
	{
		// Returning false lets updateFrame fall through to the other layers while input is frozen
		// or no choice is waiting.
		if((gameState == 40 || gameState == 41))
			return false;
		if(!choicePending)
			return false;
		gameState = 39;
		dialogActive = true;
		int x = 0 + 35;
		// Centres the box on the 320-pixel screen height; boxSize must already be set.
		int y = 160 - (boxSize  >> 1);
		drawFrameBox(35, y, 170, boxSize, 16777215);
		y += 10;
		font.palette = 3;
		font.drawText(graphics, text, 120, y, Graphics.TOP | Graphics.HCENTER, 166, 0, -1);
		x += 14;
		y += 24;
		// Two entries 85 pixels apart, each a coloured swatch holding frame 0x0146 of the
		// character's own sheet and palette, then the name.
		for(int i = 0; i < 2; ++i)
		{
			if(i == 0)
			graphics.setColor(0x00E61E1E);
			else
			graphics.setColor(0x001472EF);
			graphics.fillRect(x, y, 16 + 1, 14 + 1);
			byte sheetIndex = characterInfo[i][0];
			SpriteSheet sp = spriteSheets[3 + sheetIndex];
			sp.palette = characterInfo[i][1];
			sp.drawFrame(graphics, 0x0146, x + (sheetIndex == 0 ? 2 : 1) + 2, y + 3, 0, 0, 0);
			font.drawString(graphics, characterNames[i], x + 21, y + 2, Graphics.TOP | Graphics.LEFT);
			x += 85;
		}
		// The caret sits 12 pixels left of each swatch: cursor 0 gives x 37, cursor 1 gives 122,
		// plus a 0 to 3 pixel bob from frameCounter.
		font.drawChar(graphics, '>',0x007A + (cursor - 1) * 85 + ((frameCounter & 7) >> 1), y + 2, Graphics.TOP | Graphics.LEFT);
		// In versus mode the cursor becomes the side and command 3 is queued; otherwise it picks
		// actors[0] or actors[1].
		if(keys[5] < 0)
		{
 			keys[5] = 0;
			pagesLeft--;
			clearKeys();
			if(versusMode)
			{
				if(cursor == 0)
				selectedSide = 0;
				else
				selectedSide = 1;
				pendingCommand = 3;
				pendingAction = true;
			}
			else
			{
				if(cursor == 0)
				{
					selectedActor = actors[0];
					selectedCharacter = 0;
				}
				else
				{
					selectedActor = actors[1];
					selectedCharacter = 1;
				}
				
			}
			gameState = returnState;
			dialogActive = false;
			choicePending = false;
			if(stage == 23)
				enterState(23);
		}
		else if(keys[14] < 0)
		{
			// Cancel drops the selection, resets stage-specific state on stages 6, 3 and 4, then
			// enters state 0.
			pagesLeft--;
			clearKeys();
			selectedActor = null;
			if(stage == 6)
			{
				loadStage(0);
				resetSelection();
				playerNode.state = -1;
				playSound(34, 0);
				moving = false;
				moveCount = 0;
			}
			else if(stage == 3 || stage == 4)
			{
				stopAction();
				resetSelection();
				targetIndex = -1;
				selectedActor = null;
			}
			enterState(0);
			actors[4].mode = 2;
			gameState = returnState;
			dialogActive = false;
			choicePending = false;
		}
		else if(keys[2] >= 0 && keys[4] >= 0)
		{
			// With keys 2 and 4 both released, key 1 or 3 steps the cursor back, wrapping 0 to 1;
			// pressing key 2 or 4 toggles it.
			if((keys[1] < 0 || keys[3] < 0) && --cursor < 0)
				cursor = 1;
		}
		else
			cursor = (cursor + 1) % 2;
		return true;
	}
	
	/**
	 * Loads the sequence updateText draws: l is the first page's text, s the page count, index a
	 * heading text or -1 for the plain centred variant; textWidth 160 leaves 40-pixel margins.
	 */
	private static void startText(int index, int l, int s, SpriteSheet f, int eff)
	{
		textIndex = index;
		optionIndex = l;
		pagesLeft = s;
		portraitSheet = f;
		portraitFrame = eff;
		choicePending = false;
		// After the lookup the page index is taken from lastTextIndex, so later paging continues
		// from there.
		text = getText(optionIndex);
		optionIndex = lastTextIndex;
		textWidth = 240 - 40 * 2;
		dialogNode.setAnimation(0);
		dialogNode.looping = false;
		dialogNode.flags |= 64;
		// A call made while a dialog state is active keeps the earlier returnState, so closing
		// returns to the state before the first dialog.
		if(gameState != 39 && gameState != 45)
			returnState = gameState;
		showMessage(0, 12, 1, 100, 0);
	}

	// text sequence flow
	private static boolean updateText()
	{
		// In 46 and 47 the sequence is still drawn but its delay does not count down.
		boolean clear = (gameState == 40 || gameState == 41 || gameState == 46 || gameState == 47);
		if(gameState == 40 || gameState == 41)
			return false;
		if(dialogNode == null || dialogNode.state == -1)
			return false;
		// A non-negative boxTimer is a start delay: the frame is claimed but nothing is drawn
		// until it passes below zero.
		if(boxTimer >= 0)
		{
			if(!clear)
				boxTimer--;
			return true;
		}
		else if(gameState != 74)
			gameState = 39;
		dialogActive = true;
		font.palette = 3;
		if(textIndex == -1)
		{
			textWidth = 120;
			dialogSheet.drawFrame(graphics, 0, 120, 149, 0, 0, 0);
			font.drawText(graphics, text, 120, 149, Graphics.VCENTER|Graphics.HCENTER, textWidth, 0, -1);
		}
		else
		{
			dialogNode.paint(graphics);
			dialogNode.update();
			font.drawString(graphics, getText(textIndex), 120, 29 + 40, Graphics.VCENTER|Graphics.HCENTER);
			font.drawText(graphics, text, 44, 29 + 60, Graphics.TOP|Graphics.LEFT, textWidth, 0, -1);
		}
		// Pages advance only after the node animation has finished, except in the plain variant.
		if((textIndex == -1 || dialogNode.finished) && keys[5] < 0)
		{
			keys[5] = 0;
			--pagesLeft;
			if(pagesLeft > 0)
			{
				// A page whose text begins with byte 126 consumes one extra entry, so the next
				// page skips it.
				if(text[0] == 126)
					optionIndex++;
				optionIndex++;
				text = getText(optionIndex);
				optionIndex = lastTextIndex;
			}
			else
			{
				dialogNode.state = -1;
				clearKeys();
				// Chains a follow-up message when nextText has been set.
				if(nextText >= 0)
				{
					showMessage(0, nextText, 0, nextTextCount, 0);
				}
				gameState = returnState;
				dialogActive = false;
				// A pending slot is marked 4 on close; otherwise ending on eventTextIndex finishes
				// the event and resets actors[24].
				if(pendingSlot > -1)
				{
					slotStates[pendingSlot] = 4;
					pendingSlot = -1;
					playSound(2, 0);
				}
				else
				{
					if(eventTextIndex == optionIndex)
					{
						finishEvent();
						actors[24].setAction(0, -1);
						playSound(10, 0);
					}
					else
						playSound(33, 0);
				}
			}
		}
		return true;
	}
	
	/**
	 * Loads a message box that opens over ten frames: style 0 pages text, 1 is a menu of size
	 * options starting at text l, 8 is name entry. autoTime -1 makes it modal at once; a larger
	 * value delays it that many frames.
	 */
	static final void initText(int style, int index, int l, int size, int autoTime, int s, SpriteSheet f, int eff)
	{
		boxAnim = 10;
		boxPhase = 0;
		boxStyle = style;
		boxTimer = autoTime;
		pagesLeft = s;
		portraitSheet = f;
		portraitFrame = eff;
		choicePending = false;
		textOffset = 0;
		optionIndex = l;
		optionCount = size;
		text = getText(index);
		textIndex = lastTextIndex;
		textWidth = 170;
		int len = font.countLines(text, 0, text.length, textWidth);
		int h = boxHeight(boxStyle, len);
		// Menu height adds two spare lines plus one per option after the first, so 3 options add 4
		// lineHeights.
		if(boxStyle == 1)
		{
			h += lineHeight << 1;
			for(int i = 0; i < size; ++i)
			{
				if((i + 1) < size)
					h += lineHeight;
			}
		}
		lineStart = 0;
		lineCount = -1;
		if(boxStyle == 1)
		{
			int maxl = -1;
			for(int i = 0; i < size; ++i)
			{
				int tl;
				if((tl = font.stringWidth(getText(l + i))) >= maxl)
					maxl = tl;
			}
			// Places the caret 10 pixels left of the widest option, centred at 90 inside the box,
			// which starts at x 30.
			boxX = 90 - (maxl >> 1) - 10;
			// Offset of the first option line from the box top.
			boxY = h - size * font.lineHeights[0] + 0;
			cursor = 0;
		}
		else if(boxStyle == 8)
		{
			int index3 = 0;
			// nameTarget 125 edits the second name, any other value the first.
			if(nameTarget == 125)
				index3 = 1;
			// An empty or blank name gets a default text copied in; it must fit the 5-byte buffer
			// or arraycopy throws.
			if(characterNames[index3][0] == 0 || (new String(characterNames[index3]).trim()).length() == 0)
			{
				byte[] ra;
				if(nameTarget == 0)
					ra = getText(34);
				else
					ra = getText(255);
				System.arraycopy(ra, 0, characterNames[index3], 0, ra.length);
			}
			prepareNameInput(0);
			
			cursor = 0;
			boxY = h;
			caretX = -1;
			// Reserves four lines under the prompt for the name field.
			h += lineHeight << 2;
		}
		else
			lineCount = len;
		// Boxes are at least 100 pixels tall; a portrait adds 40 more.
		if(h > 100)
			boxSize = h;
		else
			boxSize = 100;

		if(portraitSheet != null && portraitFrame != -1)
			boxSize += 40;
		if(boxTimer == -1)
		{
			if(alertState == 1)
				alertState = 2;
			// The box becomes modal unless a transition, a cutscene or state 69 or 74 owns the
			// screen; the listed states switch to 45, all others to 39.
			if(transition == 0 && gameState != 69 && gameState != 74 && !inCutscene)
			{
				if(gameState != 39 && gameState != 45)
					returnState = gameState;
				if(gameState == 56 || gameState == 53 || gameState == 44 || gameState == 45 || gameState == 46 || gameState == 47)
					gameState = 45;
				else
					gameState = 39;
				dialogActive = true;
			}
		}
	}
	
	/**
	 * Starts the close: boxAnim counts 2, 1, 0, drawing full, third-height and strip boxes, and
	 * updateFrame finishes the box once it drops below zero.
	 */
	private static void beginFade()
	{
		drawFlags = drawFlags | 16;
		boxAnim = 2;
		boxPhase = 1;
		boxBusy = false;
	}

	// opening, closing and input of the message box
	private static void updateFrame()
	{
		if(gameState == 75 || gameState == 76) return;
		SpriteSheet.resetFrame();
		// Each layer returns true when it owns this frame, so later layers stay hidden.
		if(updateDialog()) return;
		if(updateText()) return;
		if(dialogBlocked) return;
		if(boxStyle >= 5 && boxStyle <= 7)
		{
			drawBox();
			return;
		}
		if(boxAnim < 0)
			return;
		if(actors[24] != null && actors[24].nodes[0].state == 0) return;
		boolean clear = (gameState == 40 || gameState == 41 || gameState == 46 || gameState == 47);
		// When the start delay runs out the box becomes modal, as initText does for an immediate
		// box.
		if(boxTimer >= 0)
		{
			if(!clear)
				boxTimer--;
			if(boxTimer == -1)
			{
				if(alertState == 1)
					alertState = 2;
				if(gameState != 39 && gameState != 45)
					returnState = gameState;
				if(gameState != 74)
				{
					if(gameState == 56 || gameState == 53 || gameState == 44 || gameState == 45 || gameState == 47)
						gameState = 45;
					else
						gameState = 39;
				}
				dialogActive = true;
			}
			return;
		}
		boxBusy = false;
		int w = 240;
		int h = 320;
		graphics.setClip(0, 0, w, h);
		int i = 0;
		// i is the animation step, rising 0 to 10 while opening and falling 2 to 0 while closing;
		// 0 and 1 draw a strip and a third-height box.
		if(boxPhase == 0)
			i = 10 - boxAnim;
		else
			i = boxAnim;
		int shift = 0;
		// Lowers the box so its bottom sits at y 269: with boxSize 100, shift = 269 - 100 - 99 =
		// 70, and the box spans 169 to 269.
		if(stage == 19 || boxPosition == 1)
			shift = 269 - boxSize - (149 - (boxSize >> 1));
		if(i == 0)
		{
			if(boxPhase == 0 && alertState == 0)
				drawFlags = drawFlags & ~16;
			drawFrameBox(30, 147 + shift, 180, 5, 16777215);
		}
		else if(i == 1)
		{
			drawFrameBox(30, 141 + shift, 180, boxSize / 3, 16777215);
		}
		else
		{
		if(boxStyle == 1)
			drawFrameBox(30, 149 + shift - (boxSize >> 1), 180, boxSize, 16777215);
		else
		{
		int color = 16777215;
		// With alertState 2 the fill changes colour every two frames.
		if(alertState == 2 && (frameCounter & 2) == 0)
			color = 0xFDFBB1;
		drawFrameBox(30, 149 + shift - (boxSize >> 1), 180, boxSize, color);
		}
		int y = 149;
		int anchor = Graphics.VCENTER | Graphics.HCENTER;
		if(boxStyle == 8 || boxStyle == 1)
		{
			anchor = Graphics.TOP | Graphics.HCENTER;
			y = 149 - (boxSize >> 1) + 2;
		}
		font.palette = 3;
		// The selected character's portrait uses its sheet and palette and pushes the text 40
		// below the box top; any other portrait goes through drawSprite and moves the text 20
		// down.
		if(portraitSheet != null && portraitFrame != -1)
		{
		if(portraitMode == 1)
		{
		SpriteSheet sheet = spriteSheets[3 + characterInfo[selectedCharacter][0]];
		if(portraitSheet == sheet)
		{
			anchor = Graphics.TOP|Graphics.HCENTER;
			y = 149 - (boxSize >> 1) + 40;
			portraitSheet.palette = characterInfo[selectedCharacter][1];
			portraitSheet.drawAnimFrame(graphics, portraitFrame, 0, 120, y - 10, 0, 0, 0);
		}
		else
		{
			drawSprite(portraitSheet, portraitFrame, 0, 120, y - 40);
			portraitNode.frame = 0;
			y += 20;
		}
		}
		else
		{
			drawSprite(portraitSheet, portraitFrame, 0, 120, y - 40);
			portraitNode.frame = 0;
			y += 20;
		}
		}
		y += shift;
		int temp = lineCount;
		if(lineCount >= 0)
		{
			if(lineStart + 4 == lineCount)
				temp = 4;
			else
				temp = 3;
		}
		font.drawText(graphics, text, 120, y, anchor, textWidth, lineStart, temp);
		if(boxStyle == 1)
		{
			// Menu keys are read only when fully open and not frozen; the cursor wraps at both
			// ends.
			if(gameState != 40 && gameState != 41 && i >= 10)
			{
				if(keys[1] < 0)
					cursor = cursor == 0 ? optionCount - 1 : cursor - 1;
				else if(keys[2] < 0)
					cursor = cursor == optionCount - 1 ? 0 : cursor + 1;
				else if(keys[5] < 0)
				{
					keys[5] = 0;
					--pagesLeft;
					beginFade();
					// In state 74, confirming the first option runs handleMenuSelection at once;
					// other choices stay in cursor.
					if(gameState == 74 && cursor == 0)
						handleMenuSelection();
				}
			}
			int x = 30 + boxX;
			y = 149 + shift - (boxSize >> 1) + boxY;
			int h2 = lineHeight;
			if(portraitSheet != null && portraitFrame != -1)
				y += 40;
			for(int j = 0; j < optionCount; ++j)
				font.drawString(graphics, getText(optionIndex + j), 120, y + j * h2, Graphics.VCENTER|Graphics.HCENTER);
			font.drawChar(graphics, '>',x + ((frameCounter & 7) >> 1) - 5, y + cursor * h2, Graphics.VCENTER|Graphics.LEFT);
		}
		else if(boxStyle == 8)
		{
			int nameSlot = 0;
			if(nameTarget == 125)
			{
				++nameSlot;
			}
			if(!clear)
			{
				// Editing continues until key 15 is pressed or key 5 reads 1 without allowHold;
				// from then each frame uses a page and the box closes at zero.
				if((keys[15] >= 0 && (keys[5] != 1 || allowHold)))
					handleNameInput(characterNames[nameSlot]);
				else
				{
					pagesLeft--;
					if(pagesLeft <= 0)
					{
						beginFade();
						boxAnim = 0;
					}
				}
			}
			// caretX <= 0 asks for a recompute: the name is centred at 120, so the caret is its
			// left edge plus earlier glyph widths and spacing plus half the glyph under the
			// cursor; cursor must stay below 5.
			if(caretX <= 0)
			{
				int w2 = font.stringWidth(characterNames[nameSlot]);
				int ww = 0;
				for(int k = 0; k <= cursor; ++k)
				{
					byte oc;
					if((oc = characterNames[nameSlot][k]) > 32)
					{
						if(k == cursor)
							ww += font.charWidth(oc) >> 1;
						else
						{
							ww += font.charWidth(oc);
							ww += font.spacing[(font.glyphGroups[font.glyphIndex(oc)] << 2) + 1];
							ww += font.spacing[1];
						}
					}
					else if(oc == 32)
					{
						// A space under the cursor stores its width in boxX rather than moving the
						// caret.
						if(k == cursor)
						boxX = font.glyphWidths[0] & 255;
						else
						{
							ww += (font.glyphWidths[0] & 255);
							ww += font.spacing[1] - 1;
						}
					}
				}
				caretX = 120 - ((w2 ) >> 1) + ww;
			}
			drawNameField(graphics, characterNames[nameSlot], 105, y + boxSize - lineHeight * 3 + 2);
		}
		else if(boxStyle == 0)
		{
			// The '>' indicator blinks, shown on 3 of every 6 frames, while lines or pages remain.
			if(pagesLeft > 1 || lineStart + temp < lineCount)
			{
				if(frameCounter % 6 > 2)
					font.drawChar(graphics, '>', 200 + ((frameCounter & 7) >> 1), 49 + boxSize + shift, Graphics.TOP|Graphics.LEFT);
			}
			if(i >= 10 && !clear)
			{
				// Key 5 always advances; keys 4 and 2 advance only while more remains.
				if(keys[5] < 0 || (pagesLeft > 1 || lineStart + temp < lineCount) && (keys[4] < 0 || keys[2] < 0))
				{
					keys[5] = 0;
					lineStart += temp;
					if(lineStart >= lineCount)
					{
						--pagesLeft;
						// The portrait belongs to the first page only.
						portraitSheet = null;
						portraitFrame = -1;
						if(pagesLeft <= 0)
						{
							// Last page: sets the low seven HUD bits, clears 0x1f80 and starts
							// closing.
							hudFlags = hudFlags |127;
							hudFlags = hudFlags & ~(0x1f80);
							beginFade();
						}
						else
						{
							textIndex++;
							
							text = getText(textIndex);
							textIndex = lastTextIndex;
							int lines = font.countLines(text, 0, text.length, textWidth);
							int height = boxHeight(boxStyle, lines);
							// The box only grows between pages, so it never shrinks mid-sequence.
							if(height > boxSize)
								boxSize = height;
							lineStart = 0;
							lineCount = lines;
						}
					}
				}
			}
		}
		}
		// Counts the animation down unless frozen.
		if(boxPhase == 0 && boxAnim > 0 || boxPhase == 1 && boxAnim >= 0)
		{
			if(!clear)
			 boxAnim--;
			// Closing a non-paged box with a command queued raises pendingAction.
			if(boxPhase == 1 && boxAnim < 0 && boxStyle != 0 && pendingCommand != -1)
			{
				pendingAction = true;
			}
			if(boxAnim < 0)
			{
				// Finishing makes scrollSpeed positive, clears keys and restores the saved state
				// unless something else owns the screen.
				if(scrollSpeed < 0)
					scrollSpeed = -scrollSpeed;
				clearKeys();
				if((hudFlags & (0x1f80)) == 0)
				hudFlags |= 7;
				if(transition == 0 && gameState != 69 && gameState != 74 && !inCutscene)
				{
					gameState = returnState;
					dialogActive = false;
				}
				playSound(33, 0);
			}
		}
	}
	
	/**
	 * Fills the box, then bevels it: dark top and left lines, an outer rectangle two pixels out,
	 * light bottom and right lines and a black shadow, covering x-2 to x+w+3.
	 */
	private static void drawFrameBox(int x, int y, int w, int h, int color)
	{
		graphics.setColor(color);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(0x0078789B);
		graphics.fillRect(x - 1, y - 1, w + 2 + 1, 1);
		graphics.fillRect(x - 1, y - 1, 1, h + 2 + 1);
		graphics.setColor(0x00505068);
		graphics.drawRect(x - 2, y - 2, w + 4, h + 4);
		graphics.setColor(0x00C1C1DD);
		graphics.fillRect(x, y + h, w + 1, 1);
		graphics.fillRect(x + w, y, 1, h + 1);
		graphics.setColor(0x00A0A0C0);
		graphics.fillRect(x, y + h + 1, w + 2, 1);
		graphics.fillRect(x + w + 1, y, 1, h + 2);
		graphics.setColor(0);
		graphics.fillRect(x - 1, y + h + 3, w + 5, 1);
		graphics.fillRect(x + w + 3, y - 1, 1, h + 4);
	}
	
	private static void showHint(int index)
	{
		// Time -1 makes drawBox move the hint to actors[4] every frame.
		showBox(7, index, -1);
	}

	/**
	 * Ignored while a bubble is live or the box is busy. index -1 joins both names as "first,
	 * second" when actors[1] exists; other negative indexes keep the previous text. Anchors drop
	 * the low 8 bits of node coordinates.
	 */
	static final void showBox(int style, int index, int time)
	{
		if(boxTimer <= 0 && !boxBusy)
		{
			boxAnim = -1;
			boxStyle = style;
			textIndex = index;
			pagesLeft = time;
			choicePending = false;
			
			if(index >= 0)
				text = getText(index);
			else if(index == -1)
			{
				if(actors[1] != null)
				{
					int len = SpriteSheet.textLength(characterNames[0]);
					int len2 = SpriteSheet.textLength(characterNames[1]);
					text = new byte[len + len2 + 2];
					System.arraycopy(characterNames[0], 0, text, 0, len);
					text[len] = ',';
					text[len + 1] = ' ';
					System.arraycopy(characterNames[1], 0, text, len + 2, len2);
				}
				else
					text = characterNames[0];
			}
			// 20 pixels of padding, plus 20 for an icon.
			boxSize = font.stringWidth(text) + 20;
			if(boxIcon)
				boxSize += 20;
			if(boxStyle == 5)
			{
				boxX = actors[4].nodes[0].x >> 8;
				boxY = actors[4].nodes[0].y >> 8;
				// Lifetime in drawBox calls; its pre-decrement makes 20 give 19 drawn frames.
				boxTimer = 20;
				return;
			}
			if(boxStyle == 7)
			{
				if(time == -1)
				{
					boxX = actors[4].nodes[0].x >> 8;
					boxY = actors[4].nodes[0].y >> 8;
				}
				boxTimer = 5;
				return;
			}
			boxTimer = 10;
			if(time == 0)
			{
				// time 0 anchors the box up and left of actors[2].
				boxX = (actors[2].nodes[0].x >> 8) - 80;
				boxY = (actors[2].nodes[0].y >> 8) - 44;
			}
			else
			{
				boxX = actors[0].nodes[0].x >> 8;
				boxY = actors[0].nodes[0].y >> 8;
			}
		}
	}

	private static void cancelHint()
	{
		// Only a style 7 hint is cleared; other boxes are left alone.
		if(boxStyle == 7)
		{
			boxStyle = -1;
			boxTimer = -1;
			pagesLeft = 0;
			boxIcon = false;
		}
	}
	
	// speech bubble or label box
	private static void drawBox()
	{
		// On stage 1 a style 7 box is neither drawn nor aged here, so it stays pending.
		if(boxStyle == 7 && stage == 1)
			return;
		if(--boxTimer <= 0)
		{
			if((hudFlags & (0x1f80)) != 0)
			{
				hudFlags |= 127;
				hudFlags &= ~(0x1f80);
			}
			boxStyle = -1;
			boxTimer = -1;
			pagesLeft = 0;
			boxIcon = false;
			return;
		}
		graphics.setClip(0, 0, 240, 320);
		font.palette = 3;
		if(boxStyle == 5 || boxStyle == 7)
		{
			int x = 0;
			int y = 0;
			int xx = 0;
			int xxx = 0;
			int yy1 = 0;
			int yy2 = 0;
			int dy = 0;
			if(boxStyle == 7 && pagesLeft == -1)
			{
				if(stage == 1)
				{
					boxX = (playerNode.x >> 8) - (boxSize + 12);
					boxY = (playerNode.y >> 8) - 22;
				}
				else
				{
					boxX = actors[4].nodes[0].x >> 8;
					boxY = actors[4].nodes[0].y >> 8;
				}
			}
			// bubble placement: 0/1 below, 2/3 above, odd ones shifted left
			int temp = 2;
			// With less than 24 pixels above the anchor the bubble goes below.
			if(boxY - 40 - 20 < 24)
			temp = 0;
			// Overflowing the right edge shifts the box 56 left, or, if still too wide, aligns its
			// right edge to 240: boxX 200 and boxSize 100 give x -60, spanning 140 to 240.
			if(boxX + 0 + boxSize > 240)
			{
				if(boxX - 56 + boxSize > 240)
					x = -Math.abs(boxX - (240 - boxSize));
				temp++;
			}
			// Below: box top at boxY+21, tail pointing up at the anchor; above: box top at
			// boxY-40, tail 10 pixels down from its bottom edge. Shifted cases put the tail near
			// the right end.
			if(temp == 0)
			{
				x = 0;
				y = 21;
				xx = boxX + 0 + 10;
				xxx = xx + 10;
				yy1 = boxY + 21 + 1;
				yy2 = boxY + 21 - 10;
				dy = 1;
			}
			else if(temp == 1)
			{
				x = x == 0 ? -56 : x;
				y = 21;
				xx = boxX + x + boxSize - 10;
				xxx = xx - 10;
				yy1 = boxY + 21 + 1;
				yy2 = boxY + 21 - 10;
				dy = 1;
			}
			else if(temp == 2)
			{
				x = 0;
				y = -40;
				xx = boxX + 0 + 10;
				xxx = xx + 10;
				yy1 = boxY - 40 + 20;
				yy2 = boxY - 40 + 20 + 10;
				dy = -1;
			}
			else if(temp == 3)
			{
				x = x == 0 ? -56 : x;
				y = -40;

				xx = boxX + x + boxSize - 10;
				xxx = xx - 10;
				yy1 = boxY - 40 + 20;
				yy2 = boxY - 40 + 20 + 10;
				dy = -1;
			}
			drawFrameBox(boxX + x, boxY + y, boxSize, 20, 0x00FFFFFF);
			// Style 7 hints are drawn without a tail.
			if(boxStyle != 7)
			{
				graphics.setColor(0x00FFFFFF);
				graphics.fillTriangle(xx, yy1, xx, yy2, xxx, yy1);
				graphics.setColor(0x00505068);
				graphics.drawLine(xx, yy1 - dy, xx, yy2);
				graphics.drawLine(xxx - 1, yy1 - dy, xx, yy2);
			}
			int xxxx = boxX + x + (boxSize >> 1);
			int yyyy = boxY + y + 10 - 1;
			// An icon moves the text 10 pixels right.
			if(boxIcon)
				xxxx += 10;
			font.drawText(graphics, text, xxxx, yyyy, Graphics.VCENTER|Graphics.HCENTER, textWidth, 0, -1);
			return;
		}
		else
		{
			// Style 6 is a flat label with end caps from frames 0 and 1 of sheet 8.
			graphics.setColor(0x00FFFFFF);
			graphics.fillRect(boxX, boxY, boxSize, 23);
			graphics.setColor(0x00505068);
			graphics.drawRect(boxX, boxY, boxSize, 24);
			graphics.drawLine(boxX, boxY + 23, boxX + boxSize, boxY + 23);
		}
		drawSprite(spriteSheets[8], 0, 0, boxX, boxY);
		drawSprite(spriteSheets[8], 1, 0, boxX + boxSize, boxY);
		int xx = boxX + (boxSize >> 1);
		int yy1 = boxY + 10;
		font.drawText(graphics, text, xx, yy1, Graphics.VCENTER|Graphics.HCENTER, textWidth, 0, -1);
	}
}
