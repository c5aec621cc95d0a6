/*
 * Runs a side-scrolling chase section from static state that all methods share. Lane tables pack
 * an entry type into the top byte and a world position into the low 24 bits, and the draw loops
 * turn these into screen positions relative to creditsLines. checkTriggerEvent and tickSignalWait
 * test keyStates against the current event and a timed key sequence, and set phase2. updateScene
 * advances a second actor (gauge) through a state machine keyed by settingsRow, moving its world
 * position progress each tick, and drawSprites places that actor on screen from the same progress
 * minus creditsLines offset.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
	{
	// -- animation logic ----------------------------------

	final static void drawGuideRail(int monsterAction, int screenX)
		{
		// The loop variable is passed as the horizontal position of frame 15 at row 173. For type
		// 1 with screenX 100 it draws at 65, 79 and 93, and stops before 107.
		int topY, bottomY;
		
		switch(monsterAction) {
		case 1:
			topY = screenX - 40 + 5;
			bottomY = screenX;
			break;
		case 2:
			topY = screenX - 28 + 5;
			bottomY = screenX - 8;
			break;
		case 4:
			topY = screenX - 30 + 5;
			bottomY = screenX - 10;
			break;
		default:
			return;
		}
		
		for (int y = topY; y < bottomY; y += 14) {
			sprites[70].drawFrame(screenGraphics, 15, y, 173, 0, 0, 0);
		}
	}
	
	final static void drawObstacles(int [] array, int laneOffset, int laneY, int monsterAction)
		{
		for (int i = backIndex; i < clearThreshold; ++i) {
			// Screen x is the lane offset plus the entry's position minus the scroll. Returning at
			// the first entry past 208 assumes the table is sorted by position.
			int x = laneOffset + (array[i] & 0x00ffffff) - creditsLines;
			if (x > 208) return;
			
			// the lane at offset 90 also shows guide rails
			if (laneOffset == 90) {
				drawGuideRail((array[i] & 0xff000000)>>24, x);
			}
				
			int s;
			// Unknown types, including 0, are skipped by continue, which moves on to the next
			// entry.
			switch ((array[i] & 0xff000000)>>24) {
			case 1:
				s = 3;
				break;
			case 2:
				s = 4;
				break;
			case 3:
				s = 6;
				break;
			case 4:
				s = 5;
				break;
			case 5:
				s = 7;
				break;
			case 6:
				s = 12;
				break;
			case 7:
				s = 13;
				break;
			case 8:
				s = 14;
				break;
			case 9:
				s = 21;
				break;
			default:
				continue;
			}
			
			sprites[70].drawFrame(screenGraphics, s, x, laneY, 0, 0, 0);
		}
	}
	
	final static void drawPickups(int [] array, int laneOffset, int laneY, int chestTier, int cameraX)
		{
		for (int i = backIndex; i < clearThreshold; ++i) {
			int x = laneOffset + (array[i] & 0x00ffffff) - creditsLines;
			// Same position measured against cameraX instead of creditsLines; it only chooses the
			// chest frame.
			int escapeX = laneOffset + (array[i] & 0x00ffffff) - cameraX;
			if (x > 208) return;
			
			// resolve the sprite index for this entry's type
			int s;
			switch ((array[i] & 0xff000000)>>24) {
			case 1:
				s = 2;
				break;
			case 9:
				// base frame once past the lane, else offset by tier (at most 5)
				if (escapeX > laneOffset) {
					s = 22;
				} else {
					// The tier offset is capped, so tier 7 gives frame 27, the same as tier 5.
					s = 22 + (chestTier < 5 ? chestTier : 5);
				}
				break;
			default:
				continue;
			}
			
			sprites[70].drawFrame(screenGraphics, s, x, laneY, 0, 0, 0);
		}
	}

	final static void checkTriggerEvent()
		{
		// Distance of the current event ahead of the scroll; it can be negative once the event has
		// passed.
		int tileX = (eventTable[eventIndex] & 0x00ffffff) - creditsLines;
		
		switch ((eventTable[eventIndex] & 0xff000000)>>24) {
		case 1:
			if (keyStates[5] == 1 || keyStates[2] == 1) {
				// Type 1 accepts key 5 or 2 at any distance up to 40, including negative ones. The
				// jump target is set 49 past the event position.
				if (tileX <= 40) {		// only once close enough
					leftSprite.setSequence(210);
					phase2 = 7;
					creditsHeight = 49 + (eventTable[eventIndex] & 0x00ffffff);
					break;
				}
			}
			break;
		case 2:
			if (keyStates[5] == 1 || keyStates[1] == 1) {
				leftSprite.setSequence(205);
				// A press inside the window 8..28 sets phase2 to 5, and any other distance sets 6.
				// Type 4 below uses the window 10..30.
				if (tileX >= 8 && tileX <= 28) {
					phase2 = 5;
				} else {
					phase2 = 6;
				}
			}
			break;
		case 4:
			if (keyStates[5] == 1 || keyStates[1] == 1) {
				leftSprite.setSequence(206);
				if (tileX >= 10 && tileX <= 30) {
					phase2 = 5;
				} else {
					phase2 = 6;
				}
			}
			break;
		default:
			break;
		}
	}
	
	final static void tickSignalWait()
		{
		// if past the end of the sequence, stop processing
		if (holdTicks >= ratingValue) return;

		if (countdown <= 0) {
			// time ran out
			phase2 = 11;
			animCount = 0;
			// 42240 is 165 << 8, the same fixed-point scale that drawSprites uses for x.
			leftSprite.fixedY = 42240;
			leftSprite.setSequence(229);
		} else if ((keyStates[nameChars[holdTicks]] == 1)) {
			// correct key pressed within the time window
			holdTicks++;
			// Each correct key refills the timer for the next key.
			countdown = ratingTimer;
		}
	}

	final static void drawCountdownIcon()
		{
		if (holdTicks >= ratingValue) {
			// sequence finished, nothing to show
			return;
		}

		// Used as a horizontal position: 121 plus the event position minus the scroll, so an event
		// at 500 with scroll 480 gives 141.
		int screenY
			= 90
			- (creditsLines - (eventTable[activeLane] & 0x00ffffff))
			+ 30 + 1;
		sprites[71].drawFrame(screenGraphics, 0, screenY, 104, 0, 0, 0);

		// Elapsed time scaled to 0..13 frames, so ratingTimer must be nonzero. With ratingTimer 20
		// and countdown 10 this gives 6, drawing frame 16.
		int gaugeLen = (int)(ratingTimer - countdown) * 13 / ratingTimer;
		sprites[71].drawFrame(screenGraphics, 10 + (int)gaugeLen, screenY, 104, 0, 0, 0);
		
		// determine sprite frame based on the target key
		int frame;
		// Key indices 7, 1, 8, 3, 5, 4, 9 and 2 map to icon frames 1 to 8; any other index shows
		// frame 9.
		if (nameChars[holdTicks] == 7) {
			frame = 1;
		} else if (nameChars[holdTicks] == 1) {
			frame = 2;
		} else if (nameChars[holdTicks] == 8) {
			frame = 3;
		} else if (nameChars[holdTicks] == 3) {
			frame = 4;
		} else if (nameChars[holdTicks] == 5) {
			frame = 5;
		} else if (nameChars[holdTicks] == 4) {
			frame = 6;
		} else if (nameChars[holdTicks] == 9) {
			frame = 7;
		} else if (nameChars[holdTicks] == 2) {
			frame = 8;
		} else {
			frame = 9;
		}
		sprites[71].drawFrame(screenGraphics, frame, screenY, 104, 0, 0, 0);
	}
	
	final static void updateApproachingEnemy()
		{
		int distance = (gridLayout[doubleCount] & 0x00ffffff) - progress;

		if (distance <= 0) {
			// Type 6 starts the rise state and remembers its index in chainBonus. Type 9 enters
			// state 14 and returns without advancing, so the entry stays current.
			switch ((gridLayout[doubleCount] & 0xff000000)>>24) {
			case 6:
				settingsRow = 8;
				gauge.setSequence(7);
				chainBonus = doubleCount;
				frameCounter = 0;
				break;
			case 9:
				settingsRow = 14;
				frameCounter = 0;
				gauge.setSequence(7);
				return;
			}
			
			++doubleCount;
			
		} else {
			// Before an entry is reached, types 1, 2 and 4 switch to the jump, left or right
			// decision once they are within 10 or 28 units.
			switch ((gridLayout[doubleCount] & 0xff000000)>>24) {
			case 1:
				if (distance <= 10) {
					settingsRow = 4;
				}
				break;
			case 2:
				if (distance <= 28) {
					settingsRow = 2; return;
				}
				break;
			case 4:
				if (distance <= 28) {
					settingsRow = 3; return;
				}
				break;
			}
		}
	}

	// roll the outcome; the odds depend on the distance to the camera
	final static void decideSwipeLeft()
		{
		// A negative distance means the actor is ahead of the scroll and rolls against
		// farThreshold, and within 90 it rolls against introDelay. Farther behind, v stays 1, so
		// the move always succeeds; a roll of 0 sends it to state 5 instead.
		int distance = creditsLines - progress;
		
		int v = 1;
		if (distance < 0) {
			v = randomRange(0, farThreshold);
		} else if (distance < 90) {
			v = randomRange(0, introDelay);
		}
		
		if (v != 0) {
			gauge.setSequence(205);
			settingsRow = 6;
		} else {
			settingsRow = 5;
		}
	}
	
	// same roll as decideSwipeLeft, with another animation
	final static void decideSwipeRight()
		{
		int distance = creditsLines - progress;
		
		int v = 1;
		if (distance < 0) {
			v = randomRange(0, farThreshold);
		} else if (distance < 90) {
			v = randomRange(0, introDelay);
		}
		
		if (v != 0) {
			gauge.setSequence(206);
			settingsRow = 6;
		} else {
			settingsRow = 5;
		}
	}
	
	// same roll, then jump ahead a fixed distance
	final static void decideJump()
		{
		int distance = creditsLines - progress;
		
		int v = 1;
		if (distance < 0) {
			v = randomRange(0, farThreshold);
		} else if (distance < 90) {
			v = randomRange(0, introDelay);
		}
		
		if (v != 0) {
			gauge.setSequence(210);
			// Jump target 59 units ahead. State 7 advances 3 per tick, so from progress 200 it
			// ends after about 20 ticks.
			chainLength = 10 + progress + 49;
			settingsRow = 7;
		} else {
			settingsRow = 5;
		}
	}

	final static void updateWaitForPlayer()
		{
		int distance = (gridLayout[doubleCount] & 0x00ffffff) - progress;
		if (distance <= 0) {
			gauge.setSequence(121);
			frameCounter = 0;

			switch ((gridLayout[doubleCount] & 0xff000000)>>24) {
			case 1:
				settingsRow = 12;
				break;
			case 2:
				// Retagging 2 as 3 and 4 as 5 keeps the entry from starting a swipe again.
				// updateApproachingEnemy then reaches it with no matching case and advances
				// doubleCount.
				gridLayout[doubleCount] = (3 << 24) | (gridLayout[doubleCount] & 0x00ffffff & 0x00ffffff);
				settingsRow = 11;
				break;
			case 4:
				gridLayout[doubleCount] = (5 << 24) | (gridLayout[doubleCount] & 0x00ffffff & 0x00ffffff);
				settingsRow = 11;
				break;
			}
		}
	}

	final static void updateScene()
		{
		int a = 50;
		// Actor offset from the scroll, shifted by 50; states 9 and 14 use it.
		int x = a + (progress - creditsLines);	// scroll offset
		
		if (phase2 == 15) {
			return;
		}
		
		switch (settingsRow) {
		case 1:
			updateApproachingEnemy();
			
			if (blinkCount > 0) {
				progress += 4;
				// blinkCount is set to 500 by state 6 and drains by frameDelta. While it is
				// positive the catch-up speed below is suppressed.
				blinkCount = (int)(blinkCount - frameDelta);
			} else if (creditsLines - progress > 90) {
				progress += 5; // catch up when far behind
			} else {
				progress += 4;
			}
			break;
		case 2:
			decideSwipeLeft();
			progress += 4;
			break;
		case 3:
			decideSwipeRight();
			progress += 4;
			break;
		case 4:
			decideJump();
			progress += 4;
			break;
		case 5:
			updateWaitForPlayer();
			progress += 4;
			break;
		case 6:
			if (gauge.isAtEnd()) {
				blinkCount = 500;
				gauge.setSequence(20);
				settingsRow = 1;
			}
			progress += 4;
			break;
		case 7:
			if (chainLength <= progress) {
				gauge.setSequence(20);
				settingsRow = 1;
			}
			progress += 3;
			break;
		case 8:
			gauge.setSequence(243);
			
			// Rises 256 fixed-point units on every other tick, for 30 ticks in total, then tags
			// the stored entry as 7.
			if ((frameCounter % 2) == 0) {
				gauge.fixedY -= 256;
			}

			if (++frameCounter >= 30) {
				gridLayout[chainBonus] = (7 << 24) | (gridLayout[chainBonus] & 0x00ffffff & 0x00ffffff);
				settingsRow = 9;
			}

			progress += 1;
			break;
		case 9:
			frameCounter = 0;
			gauge.setSequence(7);
			
			int v = 1;
			// Here a larger x means the actor is farther ahead, so x > 90 rolls against
			// farThreshold. When x <= 0, v stays 1 and the move succeeds.
			if (x > 90) {
				v = randomRange(0, farThreshold);
			} else if (x > 0) {
				v = randomRange(0, introDelay);
			}
			if (v == 0) {
				gauge.fixedY = 32768;
				gauge.setSequence(229);
				settingsRow = 13;
			} else {
				gridLayout[chainBonus] = (8 << 24) | (gridLayout[chainBonus] & 0x00ffffff & 0x00ffffff);
				settingsRow = 10;
			}
			break;
		case 10:
			// Adding 3 per tick ends this state after 10 ticks, with y dropping 768 on even
			// elapsedTicks.
			frameCounter += 3;
			gauge.setSequence(244);
			
			if ((elapsedTicks % 2) == 0) {
				gauge.fixedY += 768;
			}
			
			if (frameCounter >= 30) {
				frameCounter = 0;
				gauge.fixedY = 32768;
				gauge.setSequence(20);
				settingsRow = 1;
			}

			progress += 3;
			break;
		case 11:
			frameCounter++;
			if ((gauge.isAtEnd())) {
				gauge.setSequence(7);
			}
			
			if (frameCounter >= 15) {
				settingsRow = 1;
			}
			
			progress += 1;
			break;
		case 12:
			if ((gauge.isAtEnd())) {
				chainLength = 49 + progress;
				gauge.setSequence(210);
				settingsRow = 7;
			}
			break;
		case 13:
			if ((gauge.isAtEnd())) {
				gauge.setSequence(11);
			}
			
			if (frameCounter >= 15) {
				gauge.setSequence(20);
				settingsRow = 1;
			}
			
			frameCounter++;
			break;
		case 14:
			if (frameCounter == 0) {
				// On its first tick, state 14 fills the screen white and redirects drawing into
				// backgroundImage. It does this only when the actor is ahead or no backup exists
				// yet, and is less than 100 ahead.
				if ((progress > creditsLines || (progress <= creditsLines && backupTaken == false)) && progress - creditsLines < 100) {
					// clear the screen, then draw into the off-screen image
					screenGraphics.setColor(0x00ffffff);
					screenGraphics.fillRect(0, 0, 208, 208);
					
					savedGraphics = screenGraphics;
					screenGraphics = backgroundImage.getGraphics();
					// The translation is clamped to 68: scroll 500 with progress 480 gives 60, and
					// progress 450 gives 68.
					x = 40 + (creditsLines - progress);
					x = (x > 68) ? 68 : x;
					screenGraphics.translate(x, 0);
					backupTaken = true;
				}
			} else if (frameCounter == 1) {
				if (progress > creditsLines) {
					if (backupTaken) {
						// restore normal draw target
						screenGraphics = savedGraphics;
						// Setting every dirty bit after restoring the screen target marks
						// everything for redraw.
						dirtyFlags |= 0x7fffffff;
					}
				}
			}
			
			frameCounter++;
			
			progress += 4;
			break;
		}
		
		// Runs on every tick, since only phase2 15 returns early.
		gauge.advance();
	}
	
	final static void drawSprites()
		{
		int a = 50;
		int x = a + (progress - creditsLines);	// scroll offset
		
		// Drawing is skipped unless the offset lies in 1..207.
		if (x <= 0) {
			return;
		}

		if (x >= 208) {
			return;
		}

		// position actor on screen
		if (phase2 != 2) {
			// Converts the screen offset to the sprite's 8-bit fixed-point x.
			gauge.fixedX = x << 8;
		}
		
		// draw main sprite
		gauge.paint(screenGraphics);
		
		// in these states, also draw the second sprite at the same x
		if (settingsRow == 11 || settingsRow == 13 || settingsRow == 12) {
			rightSprite.fixedX = gauge.fixedX;
			rightSprite.fixedY = 32768;
			rightSprite.paint(screenGraphics);
		}
	}
	}
