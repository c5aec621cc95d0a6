/*
 * Runs a button-sequence memory game and a side-scrolling track race on one canvas, with all state
 * held in static fields. runGameState is called once per frame and moves subGameState through these
 * stages: a start screen, an intro animation, countdowns timed by frameDelta, playback of the
 * levelSlots sequence, player input checked by checkSequenceInput, and then result screens.
 * loadLevelAssets loads one stage of assets per call, chosen by depth, and releaseResources2 drops
 * those objects and sound ids again. The race code shares eventTable, eventIndex, backIndex and
 * creditsLines. loadTrackData must fill eventTable before scrollTrack, checkTrackEvent, drawTrack
 * or drawHud read it.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and method is static, so the methods talk to each other only through shared fields
 * such as subGameState, recordBest and keyStates. Across runGameState and checkSequenceInput,
 * keyStates[7] to keyStates[10] are read as just pressed when equal to 1, while entries 5, 14 and
 * 15 count as pressed when negative.
 */
public final class GameCanvas extends Canvas implements Runnable {
   /**
    * Draws the four corner labels "1", "3", "7" and "9" in palette 2, then picks a palette for the
    * current sequence state and lights the button whose code (1, 2, 4 or 8) is in hiScoreAge.
    * Outside states 5 to 8 only the plain labels are drawn.
    */
   static final void drawDigitButtons() {
      sprites[73].currentPalette = 2;
      sprites[73].drawText(screenGraphics, "1", 59, 90, 3);
      sprites[73].drawText(screenGraphics, "3", 150, 90, 3);
      sprites[73].drawText(screenGraphics, "7", 59, 141, 3);
      sprites[73].drawText(screenGraphics, "9", 150, 141, 3);
      switch(subGameState) {
      case 5:
         sprites[73].currentPalette = 3;
         break;
      case 6:
         // State 6 starts with recordBest at 1001, so no button is lit until checkSequenceInput
         // resets recordBest to 0 on the first press.
         if (recordBest > 1000L) {
            return;
         }

         sprites[73].currentPalette = 2;
         break;
      case 7:
         // The random palette each frame makes the labels flash during the success state.
         sprites[73].currentPalette = randomRange(0, 4);
         break;
      case 8:
         sprites[73].currentPalette = 3;
         break;
      default:
         return;
      }

      // A hiScoreAge of -1 or any value other than 1, 2, 4 or 8 lights nothing. The timeout path
      // in state 6 uses -1 to clear the highlight.
      switch(hiScoreAge) {
      case 1:
         sprites[68].drawFrame(screenGraphics, 1, 104, 104, 0, 0, 0);
         sprites[73].drawText(screenGraphics, "1", 59, 90, 3);
         break;
      case 2:
         sprites[68].drawFrame(screenGraphics, 2, 104, 104, 0, 0, 0);
         sprites[73].drawText(screenGraphics, "3", 150, 90, 3);
         break;
      case 4:
         sprites[68].drawFrame(screenGraphics, 3, 104, 104, 0, 0, 0);
         sprites[73].drawText(screenGraphics, "7", 59, 141, 3);
         break;
      case 8:
         sprites[68].drawFrame(screenGraphics, 4, 104, 104, 0, 0, 0);
         sprites[73].drawText(screenGraphics, "9", 150, 141, 3);
      }

   }

   /**
    * Maps keys 7, 8, 9 and 10 to the codes 1, 2, 4 and 8 and compares the press with
    * levelSlots[hiScoreValue]. Only the first pressed key in that order counts on a given frame.
    */
   static final void checkSequenceInput() {
      if (keyStates[7] == 1) {
         bannerText = null;
         recordBest = 0L;
         // Setting hiScoreAge to the pressed code lights that button through drawDigitButtons,
         // whether the guess is right or wrong.
         hiScoreAge = 1;
         if (levelSlots[hiScoreValue] == 1) {
            // A correct press refills the 3000 ms input timer and moves on to the next entry.
            // runGameState then sees hiScoreValue reach hiScoreSlot and moves to the success
            // state.
            elapsedTime = 3000L;
            ++hiScoreValue;
         } else {
            // Any wrong press goes straight to the failure state 8.
            subGameState = 8;
         }
      } else if (keyStates[8] == 1) {
         bannerText = null;
         recordBest = 0L;
         hiScoreAge = 2;
         if (levelSlots[hiScoreValue] == 2) {
            elapsedTime = 3000L;
            ++hiScoreValue;
         } else {
            subGameState = 8;
         }
      } else if (keyStates[9] == 1) {
         bannerText = null;
         recordBest = 0L;
         hiScoreAge = 4;
         if (levelSlots[hiScoreValue] == 4) {
            elapsedTime = 3000L;
            ++hiScoreValue;
         } else {
            subGameState = 8;
         }
      } else if (keyStates[10] == 1) {
         bannerText = null;
         recordBest = 0L;
         hiScoreAge = 8;
         if (levelSlots[hiScoreValue] == 8) {
            elapsedTime = 3000L;
            ++hiScoreValue;
         } else {
            subGameState = 8;
         }
      }

   }

   /**
    * "break draw" leaves the switch and runs the shared drawing code at the end, while "return"
    * skips it. States 0 and 1 use a plain "break", which falls into the start screen code below
    * the switch. When gameOver3 is set, the state logic is skipped and only drawing runs.
    */
   static final void runGameState() {
      draw: {
         if (!gameOver3) {
            switch(subGameState) {
            case 0:
               carSprite.setSequence(9);
               elapsedTime = 0L;
               attempts = 0;
               // hiScoreTimer counts rounds from 1. State 7 ends the game once it goes above 2.
               hiScoreTimer = 1;
               initLevelSlots();
               hiScoreValue = 0;
               hiScoreAge = levelSlots[hiScoreValue];
               recordCount = 0;
               // recordBest is reused: it counts down milliseconds in states 3 and 4, counts them
               // up in state 5, and counts frames in states 7 and 8.
               recordBest = 3000L;
               recordRank = 0;
               hintSprite.setSequence(0);
               subGameState = 1;
               break;
            case 1:
               break;
            case 2:
               if (recordCount == 0) {
                  carSprite.fixedX = 0;
                  // recordCount is 0 only on the first frame of this state, so the car is placed
                  // and the sound queued once.
                  carSprite.fixedY = 33536;
                  carSprite.setSequence(7);
                  updateAllPlayers();
                  queueSoundPlay(0, 7, 1, 100, 0);
               }

               ++recordCount;
               // The car moves 512 per frame, so reaching 19200 takes 38 frames (19200 / 512 =
               // 37.5, rounded up).
               if (carSprite.fixedX < 19200) {
                  carSprite.fixedX += 512;
               } else {
                  if (carSprite.sequence == 7) {
                     carSprite.setSequence(133);
                  }

                  if (carSprite.sequence == 133 && carSprite.isAtEnd()) {
                     carSprite.fixedX = 26624;
                     carSprite.fixedY = 31744;
                     carSprite.setSequence(9);
                  }

                  // recordCount keeps counting from the first intro frame, so the wait ends more
                  // than 64 frames after the intro started, not after the last animation.
                  if (carSprite.sequence == 9 && recordCount > 64) {
                     recordCount = 0;
                     recordBest = 2000L;
                     subGameState = 3;
                     updateAllPlayers();
                     queueSoundPlay(0, 11, 0, 100, 0);
                  }
               }
               break draw;
            case 3:
               // Counts down 2000 ms after the intro or 4000 ms on a retry. The banner appears
               // only in the last 1000 ms.
               recordBest -= frameDelta;
               hintSprite.setSequence(0);
               carSprite.setSequence(9);
               if (recordBest > 1000L) {
                  bannerText = null;
               } else {
                  SpriteSheet.setNumberArg(hiScoreTimer, 0);
                  bannerText = getString(277);
                  messageCentered = false;
               }

               if (recordBest <= 0L) {
                  bannerText = null;
                  recordBest = 1000L;
                  // State 4 starts with a full 1000 ms, so its banner shows for that whole period.
                  subGameState = 4;
               }
               break draw;
            case 4:
               // When entered from state 7 with 1500 ms, the banner stays hidden for the first 500
               // ms.
               recordBest -= frameDelta;
               if (recordBest > 1000L) {
                  bannerText = null;
               } else {
                  hintSprite.setSequence(0);
                  bannerText = getString(140);
                  messageCentered = false;
               }

               if (recordBest <= 0L) {
                  bannerText = null;
                  subGameState = 5;
                  recordBest = 0L;
               }
               break draw;
            case 5:
               recordBest += frameDelta;
               // hiScoreAge is read before the index moves, so each entry stays lit for about 800
               // ms. For example, at recordBest 1700, 1700 / 800 = 2 is greater than index 1, so
               // the index becomes 2. The index moves at most one step per frame.
               hiScoreAge = levelSlots[hiScoreValue];
               if (recordBest / 800L > hiScoreValue) {
                  ++hiScoreValue;
               }

               if (hiScoreValue >= hiScoreSlot) {
                  // 1001 keeps drawDigitButtons from lighting a button until the player presses
                  // one. elapsedTime gives 3000 ms to make the first press.
                  recordBest = 1001L;
                  hiScoreValue = 0;
                  subGameState = 6;
                  elapsedTime = 3000L;
                  bannerText = getString(266);
                  messageCentered = false;
               }
               break draw;
            case 6:
               elapsedTime -= frameDelta;
               // The prompt is cleared 256 ms into the input window (3000 - 2744).
               if (bannerText != null && elapsedTime < 2744L) {
                  bannerText = null;
               }

               if (elapsedTime < 0L) {
                  recordBest = 0L;
                  hiScoreAge = -1;
                  subGameState = 8;
               }

               // checkSequenceInput may set subGameState to 8 here. The check below only moves on to
               // state 7 once every entry of this round has been matched.
               checkSequenceInput();
               if (hiScoreValue >= hiScoreSlot) {
                  subGameState = 7;
               }
               break draw;
            case 7:
               ++recordBest;
               // The banner is shown only when this round used the whole levelSlots sequence. Its
               // text depends on how long that sequence is.
               if (hiScoreSlot == levelSlots.length) {
                  hintSprite.setSequence(1);
                  switch(hiScoreSlot) {
                  case 1:
                  case 2:
                     bannerText = getString(136);
                     break;
                  case 3:
                  case 4:
                     bannerText = getString(278);
                     break;
                  default:
                     bannerText = getString(279);
                  }

                  messageCentered = true;
               }

               // After 16 frames the round ends. hiScoreSlot grows by one, so the next playback is
               // one entry longer.
               if (recordBest > 16L) {
                  bannerText = null;
                  switch(hiScoreSlot) {
                  case 1:
                  case 2:
                     carSprite.setSequence(9);
                     break;
                  case 3:
                  case 4:
                     carSprite.setSequence(238);
                     break;
                  default:
                     carSprite.setSequence(239);
                  }

                  recordBest = 0L;
                  ++hiScoreSlot;
                  // Going past the full sequence ends a round. The first time, hiScoreTimer
                  // becomes 2 and a fresh sequence is played after a 4000 ms countdown. The second
                  // time, it becomes 3 and the game ends with a score that depends on difficulty.
                  if (hiScoreSlot > levelSlots.length) {
                     ++hiScoreTimer;
                     if (hiScoreTimer > 2) {
                        switch(difficulty) {
                        case 0:
                           recordRank = 300;
                           break;
                        case 1:
                           recordRank = 550;
                           break;
                        default:
                           recordRank = 910;
                        }

                        subGameState = 9;
                     } else {
                        recordBest = 4000L;
                        initLevelSlots();
                        hiScoreValue = 0;
                        hiScoreAge = levelSlots[hiScoreValue];
                        subGameState = 3;
                     }
                  } else {
                     hiScoreValue = 0;
                     hiScoreAge = levelSlots[hiScoreValue];
                     recordBest = 1500L;
                     subGameState = 4;
                  }
               }
               break draw;
            case 8:
               // recordBest was set to 0 by checkSequenceInput or the timeout, so the failure
               // banner is set only on the first frame.
               if (recordBest == 0L) {
                  bannerText = getString(137);
                  messageCentered = false;
               }

               ++recordBest;
               if (recordBest > 32L) {
                  bannerText = null;
                  ++attempts;
                  // One retry is allowed. A second failure ends with recordRank 0.
                  if (attempts > 1) {
                     recordRank = 0;
                     recordBest = 0L;
                     subGameState = 9;
                  } else {
                     recordBest = 4000L;
                     initLevelSlots();
                     hiScoreValue = 0;
                     hiScoreAge = levelSlots[hiScoreValue];
                     subGameState = 3;
                  }
               }
               break draw;
            case 9:
               baseDistance = recordRank;
               recordCount = 0;
               // The score decides which result screen follows, and it is kept in baseDistance for
               // the total in state 12.
               if (recordRank >= levelLimit(1)) {
                  hasExtra = true;
                  subGameState = 11;
               } else {
                  subGameState = 10;
               }
               break draw;
            case 10:
               if (recordCount == 0) {
                  updateAllPlayers();
                  queueSoundPlay(0, 9, 1, 100, 0);
               }

               drawAltChoice(1, hiScoreTimer - 1, 14, 15, 6467839, recordCount++);
               // Neither key 5 nor key 15 is pressed here. Key 14 then leaves, either to state 12
               // when storyProgress is 73 or 120, or out of this screen. Pressing key 5 or 15 instead
               // restarts from state 0.
               if (keyStates[5] >= 0 && keyStates[15] >= 0) {
                  if (keyStates[14] < 0) {
                     if (storyProgress == 73 || storyProgress == 120) {
                        recordCount = 0;
                        subGameState = 12;
                        return;
                     }

                     releaseResources();
                     crashed = false;
                     menuCursor = 3;
                     gameState = 76;
                  }
                  return;
               }

               subGameState = 0;
               return;
            case 11:
               if (recordCount == 0) {
                  updateAllPlayers();
                  queueSoundPlay(0, 8, 1, 100, 0);
               }

               // recordCount++ passes the frame number since the screen opened and advances it for
               // the next frame.
               drawChoice(1, hiScoreTimer - 1, 72, -1, 6467839, recordCount++);
               if (keyStates[5] < 0 || keyStates[15] < 0) {
                  if (storyProgress == 73 || storyProgress == 120) {
                     recordCount = 0;
                     subGameState = 12;
                     return;
                  }

                  releaseResources();
                  // Leaving after a high enough score sets crashed and increases crashCount, which
                  // the start screen reads.
                  crashed = true;
                  ++crashCount;
                  menuCursor = 3;
                  gameState = 76;
               }
               return;
            case 12:
               if (recordCount == 0) {
                  updateAllPlayers();
                  queueSoundPlay(0, 12, 1, 100, 0);
               }

               int total = baseDistance + bonusDistance;
               // The total is compared with levelLimit(-2) to choose which of the two choice
               // drawings is used.
               if (total >= levelLimit(-2)) {
                  drawChoice(-1, total, 72, -1, 12178280, recordCount++);
               } else {
                  drawAltChoice(-1, total, 72, -1, 12178280, recordCount++);
               }

               if (keyStates[5] < 0 || keyStates[15] < 0) {
                  releaseResources();
                  byte tier;
                  // rankTier is evaluated once and kept in tier, so both branches below test the
                  // same result.
                  if ((tier = rankTier()) == 4) {
                     if (storyProgress == 73) {
                        fadeStep = 8008;
                     } else if (storyProgress == 120) {
                        fadeStep = 16008;
                     }

                     tickCount = 16;
                  }

                  if (tier == 4) {
                     menuCursor = 4;
                     gameState = 76;
                     return;
                  }

                  logoImage = null;
                  cloudIndex = -1;
                  mode2 = 0;
                  gameState = 30;
               }
               return;
            default:
               break draw;
            }

            // start screen, shown in states 0 and 1
            if (recordCount == 0) {
               updateAllPlayers();
               queueSoundPlay(0, -1, 1, 100, 0);
            }

            busyTimer = -1;
            // crashCount / 1 is just crashCount, and crashCount % 1 is always 0, so the first
            // branch passes 1 while fewer than two crashes have been counted.
            if (storyProgress != 73 && storyProgress != 120 && crashCount / 1 < 2) {
               drawOption(1, 1 - crashCount % 1, 72, -1, 6467839, recordCount++);
            } else {
               drawOption(1, -1, 72, -1, 6467839, recordCount++);
            }

            if (keyStates[5] < 0 || keyStates[15] < 0) {
               recordCount = 0;
               subGameState = 2;
            }
            return;
         }
      }

      if (keyStates[15] < 0 && !gameOver3) {
         updateScreenMode(true);
      }

      // Shared drawing order: background frame, hint sprite, buttons, car, then banner on top. The
      // progress, dialog and dialog menu are drawn last.
      sprites[68].drawFrame(screenGraphics, 0, 104, 104, 0, 0, 0);
      hintSprite.advance();
      hintSprite.paint(screenGraphics);
      drawDigitButtons();
      carSprite.paint(screenGraphics);
      // Once the car's animation has finished it is no longer updated, except during the intro in
      // state 2, where it keeps moving.
      if (subGameState == 2 || !carSprite.isAtEnd()) {
         carSprite.advance();
      }

      if (bannerText != null) {
         if (messageCentered) {
            // Centered banners get a random font palette each frame so they flash. The others use
            // palette 0.
            sprites[73].currentPalette = randomRange(0, sprites[73].paletteCount);
         } else {
            sprites[73].currentPalette = 0;
         }

         // The wrapped result is stored back in bannerText, so later frames wrap text that is
         // already wrapped.
         bannerText = wrapText(bannerText, 208);
         sprites[73].drawTextLines(screenGraphics, bannerText, 104, 47, 3);
      }

      drawProgress();
      paintDialog();
      updateDialogMenu();
   }

   /**
    * Does one loading stage per call, chosen by depth. Later stages build on earlier ones: stage 1
    * uses sprite 85 from stage 0, and stage 3 uses the car sheet and sprite 43 loaded in stage 2.
    */
   static final void loadLevelAssets() {
      // carSheet is 2 plus the style offset for the current actionTimer. For example, an offset of
      // 1 selects sprites[3].
      int carSheet = 2 + frameTable[actionTimer][0];
      switch(depth) {
      case 0:
         loadScreen(70);
         loadScreen(71);
         loadScreen(67);
         loadScreen(72);
         loadScreen(85);
         loadScreen(14);
         return;
      case 1:
         arrowSprite = new Actor(sprites[85], 81, 50, null);
         arrowSprite.setSequence(0);
         return;
      case 2:
         loadScreen(65);
         loadScreen(carSheet);
         loadScreen(16);
         loadScreen(43);
         loadScreen(73);
         buttonLeft = new Actor(sprites[4], 0, 0, null);
         // A sequence of -1 is written straight to the field, bypassing setSequence.
         buttonLeft.sequence = -1;
         return;
      case 3:
         byte playerFrame = frameTable[actionTimer][1];
         leftSprite = new Actor(sprites[carSheet], 90, 165, null);
         leftSprite.paletteIndex = playerFrame;
         leftSprite.setSequence(3);
         gauge = new Actor(sprites[carSheet], 50, 128, null);

         // the rival gets any other palette of the same sheet
         do {
            gauge.paletteIndex = randomRange(0, sprites[carSheet].paletteCount);
         } while(gauge.paletteIndex == playerFrame);

         gauge.setSequence(3);
         rightSprite = new Actor(sprites[43], 90, 165, null);
         rightSprite.setSequence(3);
         return;
      case 4:
         loadTrackData();
         return;
      case 5:
         openPack("/12");
         byte[] data = loadEntry(0);
         backSheet = new SpriteSheet();
         backSheet.loadData(data, 0);
         backSheet.cacheFrames(0, 0, -1, -1);
         backSheet.build();
         closePack();
         return;
      case 6:
         loadStringTable("/23", 2);
         // The 50 by 208 image is created once and kept across loads. Only its Graphics is fetched
         // again.
         if (logoImage == null) {
            logoImage = Image.createImage(50, 208);
         }

         backBuffer = logoImage.getGraphics();
         elapsedTicks = 0;
         nameMaxLength = 0;
         // OR-ing in 0x7fffffff makes a non-negative dirtyFlags equal Integer.MAX_VALUE, which is
         // the exact value drawHud waits for before redrawing its header.
         dirtyFlags |= 0x7fffffff;
         bgOffset = 0;
         mode2 = -1;
         gameOver3 = false;
         phase2 = 0;
         return;
      case 7:
         // These sound ids match those passed to uncacheSound in releaseResources2.
         cacheSound("/27", -1);
         cacheSound("/27", 7);
         cacheSound("/27", 8);
         cacheSound("/27", 9);
         cacheSound("/27", 10);
         cacheSound("/27", -1);
         closePack();
         break;
      default:
         break;
      }

   }

   /**
    * Clears the references set up by loadLevelAssets and loadTrackData, releases the same sound
    * ids cached in stage 7, and stops both channels. It then asks for garbage collection and
    * yields so other threads can run.
    */
   static final void releaseResources2() {
      leftSprite = null;
      rightSprite = null;
      arrowSprite = null;
      gauge = null;
      gridLayout = null;
      nameChars = null;
      eventTable = null;
      savedGraphics = null;
      languageCode = null;
      creditsText = null;
      updateAllPlayers();
      uncacheSound(-1);
      uncacheSound(7);
      uncacheSound(8);
      uncacheSound(9);
      uncacheSound(10);
      uncacheSound(-1);
      releasePlayer(0);
      releasePlayer(1);
      System.gc();
      Thread.yield();
   }

   // draws a tiled box with borders and corners
   static final void drawFrame(int left, int top, int width, int height) {
      int right = left + width;
      int bottom = top + height;

      for(int x = left; x < right; x += 18) {
         x = x < right - 18 ? x : right - 18;
         sprites[67].drawFrame(screenGraphics, 3, x, top, 0, 0, 0);

         for(int y = top; y < bottom; y += 14) {
            y = y < bottom - 14 ? y : bottom - 14;
            // The left border goes on the first column and the right border, mirrored by flag 1,
            // on the clamped last column. That column always lands on right - 18 because of the
            // clamp.
            if (x == left) {
               sprites[67].drawFrame(screenGraphics, 1, x, y, 0, 0, 0);
            }

            sprites[67].drawFrame(screenGraphics, 5, x, y, 0, 0, 0);
            if (x == right - 18) {
               sprites[67].drawFrame(screenGraphics, 1, right, y, 1, 0, 0);
            }
         }

         sprites[67].drawFrame(screenGraphics, 4, x, bottom, 0, 0, 0);
      }

      // The corners are drawn after the edges so they cover the edge tile ends.
      sprites[67].drawFrame(screenGraphics, 0, left, top, 0, 0, 0);
      sprites[67].drawFrame(screenGraphics, 0, right, top, 1, 0, 0);
      sprites[67].drawFrame(screenGraphics, 2, left, bottom, 0, 0, 0);
      sprites[67].drawFrame(screenGraphics, 2, right, bottom, 1, 0, 0);
   }

   static final void initRandomSlots() {
      nameChars = new int[4];
      // Easy and normal both use two entries and any other difficulty uses three, so at most three
      // of the four nameChars entries are filled.
      if (difficulty == 0) {
         ratingValue = 2;
      } else if (difficulty == 1) {
         ratingValue = 2;
      } else {
         ratingValue = 3;
      }

      for(int slot = 0; slot < ratingValue; ++slot) {
         switch(randomRange(0, 9)) {
         case 0:
            nameChars[slot] = 7;
            break;
         case 1:
            nameChars[slot] = 1;
            break;
         case 2:
            nameChars[slot] = 8;
            break;
         case 3:
            nameChars[slot] = 3;
            break;
         case 4:
            nameChars[slot] = 5;
            break;
         case 5:
            nameChars[slot] = 4;
            break;
         case 6:
            nameChars[slot] = 9;
            break;
         case 7:
            nameChars[slot] = 2;
            break;
         case 8:
            nameChars[slot] = 10;
            break;
         default:
            break;
         }
      }

      // The time is split evenly over the entries: 1500 each for two, 1000 each for three.
      ratingTimer = 3000 / ratingValue;
   }

   // each track event packs its type into the high byte and its distance into the low 24 bits
   static final void loadTrackData() {
      // The pack must be opened before readIntArray. Difficulty 0, 1 or 2 selects entry 5, 6 or 7.
      openPack("/28");
      int[] raw;
      switch(difficulty) {
      case 0:
         raw = readIntArray(5);
         break;
      case 1:
         raw = readIntArray(6);
         break;
      case 2:
         raw = readIntArray(7);
         break;
      default:
         return;
      }

      eventTable = new int[raw.length >> 1];
      gridLayout = new int[raw.length >> 1];

      for(int index = 0; index < eventTable.length; ++index) {
         // raw holds pairs of type and distance. For example, raw {6, 1200} becomes 0x06000000 |
         // 1200. The type is masked to 8 bits and the distance to 24 bits.
         eventTable[index] = (raw[index << 1] & 0xff) << 24 | raw[(index << 1) + 1] & 0xffffff;
      }

      // gridLayout keeps the original event types, because checkTrackEvent later rewrites types 2
      // and 4 in eventTable.
      System.arraycopy(eventTable, 0, gridLayout, 0, eventTable.length);
      // The last event's distance is the finish distance. drawHud divides by it, so it must not be
      // 0.
      ratingFlag = eventTable[eventTable.length - 1] & 0xffffff;
      clearThreshold = eventTable.length;
      closePack();
   }

   static final void drawHud() {
      sprites[70].drawFrame(screenGraphics, 8, 90, 188, 0, 0, 0);
      // Both markers scale distance onto 175 pixels starting at x 8, capped at the finish. For
      // example, with a finish of 2000 and a distance of 1000, the marker is at 8 + 175000 / 2000
      // = 95.
      int rivalX = 8 + Math.min(progress, ratingFlag) * 175 / ratingFlag;
      gauge.sprite.currentPalette = gauge.paletteIndex;
      gauge.sprite.drawFrameImage(screenGraphics, 1, rivalX, 194, 0);
      int playerX = 8 + Math.min(creditsLines, ratingFlag) * 175 / ratingFlag;
      leftSprite.sprite.currentPalette = leftSprite.paletteIndex;
      leftSprite.sprite.drawFrameImage(screenGraphics, 1, playerX, 194, 0);
      sprites[65].drawFrame(screenGraphics, 2, 104, 104, 0, 0, 0);
      // The header is redrawn only when dirtyFlags is exactly Integer.MAX_VALUE. It is then
      // cleared to 0, so later frames skip the header until a load sets the flags again.
      if (dirtyFlags != Integer.MAX_VALUE) {
         return;
      }

      drawHeaderBar(15771744, 15400795, 0);
      String label = getString(153);
      font.layoutText(label);
      font.drawText(screenGraphics, label, 4, 3, 20);
      font.currentPalette = 1;
      font.drawText(screenGraphics, Integer.toString(nameMaxLength), 4 + SpriteSheet.textWidth + 5, 3, 20);
      font.drawText(screenGraphics, Integer.toString(elapsedTicks / 1000), 141, 3, 20);
      dirtyFlags = 0;
   }

   static final void scrollBackground(int step) {
      // The offset wraps at 50, the width of each background strip tile drawn in
      // drawScrollingBackground.
      bgOffset = (bgOffset + step) % 50;
      helpPages -= step;
      // Once the lead decoration has scrolled a full 125 pixels off the left edge, the next of the
      // four pages takes its place and the offset moves back by 125.
      if (helpPages + 125 < 0) {
         helpPage = (helpPage + 1) % 4;
         helpPages += 125;
      }

   }

   static final void scrollTrack(int step) {
      // The scroll wraps at 100, the width of each road tile in drawTrack. creditsLines holds the
      // player's total distance.
      bgScroll = (bgScroll + step) % 100;
      creditsLines += step;
      // When the player reaches the current event, type 9 enters phase 14 and leaves eventIndex in
      // place. That phase also stops further checks. Any other non-zero type hides help before the
      // index moves on, and the index moves at most one event per call.
      if ((eventTable[eventIndex] & 0xffffff) <= creditsLines && phase2 != 14) {
         if ((eventTable[eventIndex] & ~0xffffff) >> 24 == 9) {
            animCount = 0;
            phase2 = 14;
         } else {
            if ((eventTable[eventIndex] & ~0xffffff) >> 24 != 0) {
               helpVisible = false;
            }

            ++eventIndex;
         }
      }

      // backIndex moves on once its marker is fully off screen. Its x is 90 + distance -
      // creditsLines, so adding its width of 49 gives a value below 0 exactly when this test
      // holds.
      if ((eventTable[backIndex] & 0xffffff) + 49 < creditsLines - 90) {
         ++backIndex;
      }

   }

   static final void checkTrackEvent() {
      // The last entry is the finish line and never triggers an event.
      if (eventIndex >= eventTable.length - 1) {
         return;
      }

      int eventDistance = eventTable[eventIndex] & 0xffffff;
      // An event triggers when it lies from 0 to 4 units ahead, or up to 5 while boostTicks is
      // positive. For example, at creditsLines 1000 an event at 1005 triggers only during a boost.
      int reach = creditsLines + 4;
      if (boostTicks > 0) {
         reach = creditsLines + 5;
      }

      if (eventDistance >= creditsLines && eventDistance <= reach) {
         switch((eventTable[eventIndex] & ~0xffffff) >> 24) {
         case 1:
            leftSprite.setSequence(121);
            animCount = 0;
            phase2 = 13;
            celebrating = true;
            return;
         case 2:
            // Changing the type to 3, or to 5 below, while keeping the distance stops the same
            // event from triggering again on the next frames while it is still in range.
            eventTable[eventIndex] = 0x3000000 | eventTable[eventIndex] & 0xffffff;
            leftSprite.setSequence(121);
            animCount = 0;
            phase2 = 12;
            return;
         case 4:
            eventTable[eventIndex] = 0x5000000 | eventTable[eventIndex] & 0xffffff;
            leftSprite.setSequence(121);
            animCount = 0;
            phase2 = 12;
            return;
         case 6:
            holdTicks = 0;
            animCount = 0;
            // The event index is kept in activeLane. The countdown starts from the per-entry time
            // that initRandomSlots has just computed.
            activeLane = eventIndex;
            initRandomSlots();
            leftSprite.setSequence(7);
            phase2 = 8;
            countdown = ratingTimer;
            break;
         default:
            break;
         }
      }

   }

   static final void drawScrollingBackground() {
      int x = 0 - bgOffset;
      // The strip is drawn into logoImage through backBuffer only when localeChanged is set.
      // screenGraphics is swapped for the draw and restored afterwards, so later drawing still
      // goes to the screen.
      if (localeChanged) {
         // render the strip once into its off-screen image
         Graphics previous = screenGraphics;
         screenGraphics = backBuffer;
         sprites[70].drawFrame(screenGraphics, 1, 0, 104, 0, 0, 0);
         screenGraphics = previous;
         localeChanged = false;
      }

      // Six 50-pixel copies cover 300 pixels, enough for the 208-pixel width even when shifted
      // left by up to 49.
      for(int tile = 0; tile < 6; ++tile) {
         screenGraphics.drawImage(logoImage, x, 17, 20);
         x += 50;
      }

      int page = helpPage;

      // Decorations start at the scrolled offset every 125 pixels until the 208-pixel width is
      // covered, cycling through frames 17 to 20.
      for(int offset = helpPages; offset < 208; offset += 125) {
         sprites[70].drawFrame(screenGraphics, 17 + page, offset, 76, 0, 0, 0);
         page = (page + 1) % 4;
      }

   }

   static final void drawTrack(int y) {
      int x = 0 - bgScroll;

      // Four 100-pixel tiles cover the width for any scroll value from 0 to 99.
      for(int tile = 0; tile < 4; ++tile) {
         sprites[70].drawFrame(screenGraphics, 10, x, y, 0, 0, 0);
         x += 100;
      }

      // Only type-0 events get a road marker, placed relative to the player at x 90. For example,
      // an event at 1050 with creditsLines 1000 is drawn at x 140.
      if ((eventTable[backIndex] & ~0xffffff) >> 24 == 0) {
         int markerX = 90 + ((eventTable[backIndex] & 0xffffff) - creditsLines);
         sprites[70].drawFrame(screenGraphics, 11, markerX, y, 0, 0, 0);
      }

   }
}
