/*
 * Runs the per-frame game logic and drawing for a canvas game, all through static state that every
 * method shares: a 54-slot actor table, 40-slot item tables, the camera, timers and transition
 * counters. A loading screen draws a progress bar into the back buffer until loading ends and a
 * held key is seen. Stage setup resets the timers, the darkness values and the actor control
 * modes. During play, updatePlayfield simulates actors, rebuilds occupancy and resolves
 * collisions, then paintPlayfield draws actors, items, map layers, sprite nodes, the gate and
 * effects inside the playfield clip. Level changes step through transitionTimer and
 * transitionState: a palette fade, a two-part black wipe, then a short countdown that sets
 * gameState to 35.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore extends Canvas implements Runnable {
   static int focusTick;
   static int randomEvent;
   static byte[] pressKeyText;
   static byte[] loadingText;
   static boolean focusActive;
   static Actor focusActor;
   static int pendingValue;
   /**
    * Starts with every bit set, so every redraw bit is pending on the first frame; bit 1 is tested
    * by renderStage and bit 0x10 by paintMainActor and updatePlayfield.
    */
   static int redrawFlags = Integer.MAX_VALUE;
   static int fadeStep;
   static SpriteNode cursorNode;
   static SpriteSheet menuSheet;
   static SpriteSheet loadingSheet;
   static int displayedScore;
   static int scoreStep;
   static int scoreSteps;
   static boolean stageStartPending;
   static boolean paused;
   static int activeSlot;
   static int waveIndex;
   static byte[][] slotData = new byte[2][5];
   /**
    * Some slots have fixed roles in the code below: 0 and 1 get paths and part-6 animations, 2 is
    * updated and drawn apart from the rest, 4 is the player, 5 shows the darkness animation, and
    * 49 is read for the random event.
    */
   static Actor[] actors = new Actor[54];
   static int recordTime = 30001;
   static int gameState;
   static boolean frozen;
   static long lastTickTime;
   static int loadStep;
   static int stageCount;
   static int progressWidth;
   static int progressSpeed;
   static SpriteSheet backgroundSheet;
   static SpriteSheet tempSheet;
   static SpriteSheet[] sheets;
   static byte[][] mapLayers = new byte[3][];
   static byte[] occupancy;
   static Image backBuffer;
   static Graphics backGraphics;
   static int cachedViewLeft;
   static int cachedViewTop;
   static int cachedViewRight;
   static int cachedViewBottom;
   static int playMode;
   static int playModeTimer;
   static SpriteSheet font;
   static SpriteNode markerNode;
   static SpriteNode scoreNode;
   static SpriteNode hintNode;
   static Actor linkedActor;
   static int hintDelay;
   static int hudDirtyFlags;
   static byte[] unlockFlags = new byte[6];
   static byte[] abilityFlags = new byte[5];
   static int mapProgress;
   static int fadeDelay;
   static int level;
   static int reachedLevel;
   static int selectedLevel;
   static int transitionState;
   static int transitionTimer;
   static int timeLeft;
   static int menuIndex;
   static int optionIndex;
   static int optionCount;
   static int scrollOffset;
   static int scrollLimit;
   static int soundVolume;
   static int vibrationLevel;
   static SpriteNode pointerNode;
   static int pointerX;
   static int pointerY;
   static int pointerState;
   static SpriteNode iconNode;
   static int iconX;
   static int iconY;
   static int[] objectX;
   static int[] objectY;
   static int gateState;
   static Actor gateTarget;
   static boolean gateBehind;
   static int packIndex;
   static SpriteNode[] itemNodes;
   static int[] itemIds;
   static byte[] itemFlags;
   static int textCount;
   static int cameraX;
   static int cameraY;
   static int mapWidth;
   static int mapHeight;
   static SpriteNode nodeList;
   static int viewMode;
   static int savedViewMode;
   static Actor effectActor;
   static Actor guardActor;
   static Actor cameraTarget;
   static int focusFlags;
   static int focusSteps;
   static int focusScaleX;
   static int focusScaleY;
   static int darkLevel;
   static int darkness;
   static byte soundMode;
   static int dialogTimer;
   static Graphics screen;
   static byte[] inventory;
   static int frameCount;
   static SpriteSheet[] layerSheets;
   static boolean lowTimeWarned;
   static boolean timeUpWarned;
   static int blinkPhase;
   static int darkStage;
   static Random random;
   private static Hashtable textCache;

   /**
    * Besides storing the mode and restarting its 100-tick timer, this sets up the player and icon
    * for the new mode. Modes 0 and 22 give actors[4] control mode 1. Mode 1 needs one of the low
    * three bits of abilityFlags[0]; without one it falls back to mode 0 and returns before the
    * icon sheet is reset. Modes 5 and 23 return early in some paths. Any other value, such as the
    * -1 used by startStageIntro, only resets the icon sheet.
    */
   static final void setMiniSectionRand(int mode) {
      playMode = mode;
      playModeTimer = 100;
      // Modes 0 and 22 come here only when actors[4] exists; if it is null they go to the else-if
      // chain and end at the icon reset, because neither matches any branch there.
      if((playMode != 0 && playMode != 22) || actors[4] == null) {
         if(playMode == 7) {
            actors[4].controlMode = 1;
         } else if(playMode == 1) {
            if((abilityFlags[0] & 7) == 0) {
               playMode = 0;
               return;
            }

            mapProgress = 0;
            actors[4].controlMode = 0;
            iconNode.autoHide = false;
            iconNode.play(11);
            activeSlot = -1;
            int index = 0;

            // Clears the part-2 animation of only the first actor, other than slots 0 and 1, that
            // is still showing one.
            while(index < 54) {
               if(index != 0 && index != 1 && actors[index] != null && 2 < actors[index].parts.length && actors[index].parts[2] != null && actors[index].parts[2].animId != -1) {
                  actors[index].setPartAnimation(2, -1);
                  break;
               }

               ++index;
            }
         } else if(playMode == 23) {
            if(guardActor == null) {
               return;
            }

            // On level 102 the guard keeps its attribute, state and enabled flag; on other levels
            // it is set to state 85 and disabled.
            if(level != 102) {
               guardActor.setAttribute(5, 3000);
               guardActor.state = 85;
               guardActor.enabled = false;
            }

            actors[4].setPartAnimation(0, 16);
            actors[4].controlMode = -1;
            // Clearing bit 1 of the player's flags also matters to the palette passes, which only
            // recolour actors whose bit 1 is clear.
            actors[4].flags &= ~1;
            activeSlot = -1;
         } else {
            if(playMode == 5) {
               iconNode.autoHide = true;
               iconNode.sheet = sheets[7];
               return;
            }

            if(playMode == 20 && gateState != 0) {
               gateTarget = null;
            }
         }
      } else {
         actors[4].controlMode = 1;
      }

      if(iconNode != null) {
         iconNode.sheet = sheets[7];
      }
   }

   /**
    * Picks the first non-empty inventory slot in the fixed order 1, 2, 3, 4, 8, 10, 9, 7 and maps
    * it to pages 0 to 7. For example, with slots 1 to 4 empty and inventory[8] = 2 the result is
    * 4. It returns -1 when all eight are empty.
    */
   private static int nextItemsPage() {
      int page = -1;
      if(inventory[1] > 0) {
         page = 0;
      } else if(inventory[2] > 0) {
         page = 1;
      } else if(inventory[3] > 0) {
         page = 2;
      } else if(inventory[4] > 0) {
         page = 3;
      } else if(inventory[8] > 0) {
         page = 4;
      } else if(inventory[10] > 0) {
         page = 5;
      } else if(inventory[9] > 0) {
         page = 6;
      } else if(inventory[7] > 0) {
         page = 7;
      }

      return page;
   }

   private static void renderStage() {
      // The background is painted into the back buffer only while bit 1 is set and the bit is then
      // cleared, so later frames reuse the buffer until something sets the bit again.
      if((redrawFlags & 1) != 0) {
         backgroundSheet.paintAt(backGraphics, 0, 120, 160, 0, 0, 0);
         redrawFlags &= ~1;
      }
   }

   private static void paintStage(Graphics graphics) {
      renderStage();
      // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the buffer lands at the screen's top-left
      // corner.
      graphics.drawImage(backBuffer, 0, 0, 20);
   }

   /**
    * Call once per frame while loading. The first call (loadStep == -1) paints the backdrop and a
    * random tip, sets loadStep to 0 and returns false. Later calls return true while loading is
    * still in progress. Once loadStep reaches nextStage - 1 they return false until a key is held,
    * then free loadingSheet and return true.
    */
   private static boolean iconsUpdate(int nextStage) {
      if(loadStep == -1) {
         screen.setClip(0, 0, 240, 320);
         loadingSheet.paintAt(backGraphics, 0, 120, 160, 0, 0, 0);
         // The tip text is fetched before destroySectionRands is called, so the string is already
         // drawn when the section data is released.
         int rand = randomRange(1, 15);
         font.drawString(backGraphics, getMiniSectionRand(rand), 120, 116, 3, 182, 0, -1);
         destroySectionRands();
      }

      boolean setDone = (loadStep >= nextStage - 1);
      int barW;
      if(setDone) {
         barW = 240;
      } else {
         // progressWidth holds the bar width scaled by 256, so it grows by progressSpeed/256
         // pixels per frame. For example, progressSpeed 512 widens the bar by 2 pixels a frame.
         // Once loading is done the bar is drawn full width.
         barW = progressWidth >> 8;
         progressWidth += progressSpeed;
      }

      backGraphics.setColor(14346746);
      backGraphics.fillRect(0, 247, barW, 62);
      loadingSheet.paintAt(backGraphics, 1, 120, 160, 0, 0, 0);
      screen.drawImage(backBuffer, 0, 0, 20);
      if(setDone) {
         // blink the prompt once loading has finished
         if((frameCount & 7) < 4) {
            font.drawStringAt(screen, pressKeyText, 120, 238, 3);
         }
      } else {
         font.drawStringAt(screen, loadingText, 120, 238, 3);
      }

      if(loadStep == -1) {
         loadStep = 0;
         return false;
      } else if(setDone) {
         if(!hasHeldKey()) {
            return false;
         } else {
            loadingSheet = null;
            return true;
         }
      } else {
         return true;
      }
   }

   /**
    * Loads a sheet, paints one frame into the back buffer and drops the reference straight away,
    * so the sheet is not kept once this returns.
    */
   private static void handleEffects(String packName, int entry, int frame, int x, int y) {
      tempSheet = getSpriteSheet(packName, entry);
      tempSheet.cached = false;
      tempSheet.paintAt(backGraphics, frame, x, y, 0, 0, 0);
      tempSheet = null;
   }

   private static SpriteSheet getSpriteSheet(String packName, int entry) {
      // The pack is closed before the bytes are parsed; getSectionRand is called while the pack is
      // open.
      openPack(packName);
      byte[] data = getSectionRand(entry);
      closePack();
      SpriteSheet sheet;
      (sheet = new SpriteSheet()).load(data, 0);
      return sheet;
   }

   /**
    * Loads the loading-screen sheet from section 0 of pack "/0", marks it uncached and preloads
    * pack "/7" with argument 3. iconsUpdate needs loadingSheet to be set before its first call.
    */
   private static void addReqText() {
      openPack("/0");
      byte[] data = getSectionRand(0);
      loadingSheet = new SpriteSheet();
      loadingSheet.load(data, 0);
      loadingSheet.cached = false;
      closePack();
      preloadPack("/7", 3);
   }

   /**
    * Advances the score count-up by one step per call, in values scaled by 256. For example,
    * startStage sets 16 steps of 1608, a total of 25728, or 100.5 points. The final step rounds
    * the value down to a whole point and stops the score animation. Bit 4 of hudDirtyFlags is set
    * on every step so the HUD repaints.
    */
   private static void initTouch() {
      if(scoreSteps > 0) {
         --scoreSteps;
         displayedScore += scoreStep;
         // 99999 in 8.8 fixed point
         if(displayedScore > 25599744) {
            displayedScore = 25599744;
         }

         hudDirtyFlags |= 4;
         if(scoreSteps == 0) {
            displayedScore = displayedScore >> 8 << 8;
            if(scoreNode != null) {
               scoreNode.setAnimation(-1);
            }
         }
      }

   }

   /**
    * Updates how dark the map is from timeLeft. It only runs in view modes 0 and 2, and only when
    * timeLeft is exactly the starting value 9600 or at most 8640. When timeLeft reaches 6720,
    * darkStage goes to 1. The extra shade is added only if the stage was not already dark through
    * darkLevel. With reset set, layer sheets get an absolute shift of 0 or -35. Otherwise they get
    * the relative change (darkStage - previousStage) * -35; a move from stage 0 to 1 gives -35.
    */
   private static void initC(boolean reset) {
      if((viewMode == 0 || viewMode == 2) && (timeLeft == 9600 || timeLeft <= 8640)) {
         int extraShade = 0;
         int length = layerSheets.length;
         int baseShade = 0;
         if(darkLevel >= 1) {
            baseShade = 1;
         }

         int previousStage = darkStage;
         if(timeLeft <= 6720 && darkStage <= 2) {
            if(baseShade == 0) {
               extraShade = 1;
            } else {
               extraShade = 0;
            }

            darkStage = 1;
         }

         int shade = baseShade + extraShade;
         if(darkStage != previousStage || reset) {
            for(int index = 0; index < length; ++index) {
               if(layerSheets[index] != null) {
                  if(reset) {
                     if(shade == 0) {
                        layerSheets[index].setColor(0, 0);
                     } else {
                        layerSheets[index].setColor(0, -35);
                     }
                  } else {
                     layerSheets[index].setColor(-1, (darkStage - previousStage) * -35);
                  }
               }
            }

            // Setting the cached view bounds to -1 means no later view can match them, so the map
            // is redrawn with the new colours.
            cachedViewLeft = -1;
            cachedViewTop = -1;
            cachedViewRight = -1;
            cachedViewBottom = -1;
            removeClips(shade);
         }

         // The random event can only start once per stage, on levels 128 and up, at exactly
         // timeLeft 2880 or 8630. The chance is 30, raised to 50 while actors[49] has not been
         // triggered. The code reads actors[49] without a null check, so that slot must be filled
         // on those levels.
         if(level >= 128 && viewMode == 0 && randomEvent == 0 && (timeLeft == 2880 || timeLeft == 8630)) {
            int chance = 30;
            if(!actors[49].triggered) {
               chance += 20;
            }

            int roll = randomRange(0, 100);
            if(roll < chance) {
               randomEvent = 1;
            }
         }

      }
   }

   /**
    * Sets the palette index on every part of each actor with flag 0x80 and on each flagged item.
    * It also clears the frameImages of the sheet for each of them alongside the palette change.
    */
   private static void removeClips(int palette) {
      for(int index = 0; index < 54; ++index) {
         Actor actor;
         if((actor = actors[index]) != null && (actor.flags & 0x80) != 0) {
            actor.parts[0].sheet.frameImages = null;

            for(int part = 0; part < actor.parts.length; ++part) {
               if(actor.parts[part] != null) {
                  actor.parts[part].paletteIndex = palette;
               }
            }
         }
      }

      for(int index = 0; index < 40; ++index) {
         if(itemIds[index] != 0 && (itemFlags[index] & 0x80) != 0) {
            itemNodes[index].sheet.frameImages = null;
            itemNodes[index].paletteIndex = palette;
         }
      }

   }

   static final void enterStage(boolean keepLinked) {
      // snap the player to the centre of its 22 pixel tile
      actors[4].posX = ((actors[4].posX >> 8) / 22 << 8) * 22 + 2816;
      actors[4].posY = ((actors[4].posY >> 8) / 22 << 8) * 22 + 2816;
      compareCamPos(21, 0);
      hintNode.setAnimation(-1);
      if(!keepLinked) {
         // With keepLinked false, linkedActor must not be null here. The reference is cleared in
         // both cases.
         linkedActor.detach(-1);
      }

      linkedActor = null;
      setMiniSectionRand(0);
   }

   /**
    * Runs only while a transition is active and fadeDelay has run out. State 4 grows a black band
    * from the left by 15 px per step: fadeStep 16 gives width 0 and fadeStep 0 gives 240, the full
    * width. State 5 then shrinks a band that is anchored on the right, uncovering the screen from
    * the left. When that ends, the next stage is loaded and the state becomes 6.
    */
   private static void updateTransition() {
      if(transitionState > 0 && fadeDelay <= 0) {
         if(transitionState == 3) {
            if(transitionTimer == 64) {
               actors[0].setPartAnimation(6, 0);
               if(actors[1] != null) {
                  actors[1].setPartAnimation(6, 0);
               }

            }
         } else if(transitionState == 4) {
            screen.setColor(0);
            screen.fillRect(0, 0, (16 - fadeStep) * 15, 320);
            if(fadeStep == 0) {
               fadeStep = 16;
               transitionState = 5;
            } else {
               --fadeStep;
            }
         } else if(transitionState == 5) {
            screen.setColor(0);
            screen.fillRect(240 - fadeStep * 15, 0, fadeStep * 15, 320);
            if(fadeStep == 0) {
               // The level goes up by one per transition but never past 128.
               if(level < 128) {
                  ++level;
               }

               reachedLevel = level;
               selectedLevel = -1;
               savedViewMode = viewMode;
               resetStage();
               // The darkness is recomputed for the new stage so that paintPlayfield's state-6
               // pass can apply darkLevel to every palette.
               darkness = computeDarkness();
               if(darkness != 0) {
                  darkLevel = 1;
               } else {
                  darkLevel = 0;
               }
               actors[0].setPartAnimation(6, -1);
               transitionState = 6;
            } else {
               --fadeStep;
            }
         }
      }

   }

   /**
    * Sends actors 0 and 1 along paths 12 and 14 at speed 3 and sets their step and idle counters
    * to -1. It then resets the camera and moves to transition state 2. The call with mode -1 only
    * resets the icon sheet.
    */
   private static void startStageIntro() {
      stopActors();
      actors[0].pathId = 12;
      actors[0].moveSpeed = 3;
      actors[0].moveStep = -1;
      actors[0].idleTimer = -1;
      if(actors[1] != null) {
         actors[1].pathId = 14;
         actors[1].moveSpeed = 3;
         actors[1].moveStep = -1;
         actors[1].idleTimer = -1;
      }

      resetCamera();
      setMiniSectionRand(-1);
      transitionState = 2;
   }

   // wraps a text in "< " and " >" as requested
   private static byte[] bracketText(int textId, boolean open, boolean close) {
      byte[] text;
      // The buffer is always the text length plus 4 whatever the flags are, so with a 3-byte text
      // and both flags set it holds "< ", the text and " >" in 7 bytes.
      byte[] result = new byte[(text = getMiniSectionRand(textId)).length + 4];
      int offset = 0;
      if(open) {
         offset++;
         result[0] = 60;
         offset++;
         result[1] = 32;
      }

      System.arraycopy(text, 0, result, offset, text.length);
      int end = offset + text.length;
      if(close) {
         result[end++] = 32;
         result[end] = 62;
      }

      return result;
   }

   /**
    * Runs once per stage while stageStartPending is set. Above level 29 it starts a 100.5-point
    * score count-up. It also sets the darkness, gives actors 0 and 1 attribute 5 = -4000 when the
    * stage is dark, picks animation 11 or 10 for actors[5], and restarts the timer at 9600, which
    * initC accepts as the starting value.
    */
   private static void startStage() {
      if(stageStartPending) {
         if(level > 29) {
            scoreStep = 1608;
            scoreSteps = 16;
            scoreNode.setAnimation(0);
         }

         darkness = computeDarkness();
         if(darkness != 0) {
            darkLevel = 1;
         } else {
            darkLevel = 0;
         }

         if(darkness != 0) {
            actors[0].setAttribute(5, -4000);
            if(actors[1] != null) {
               actors[1].setAttribute(5, -4000);
            }
         }

         if(darkness == 2) {
            actors[5].setPartAnimation(0, 11);
         } else {
            actors[5].setPartAnimation(0, 10);
         }

         timeLeft = 9600;
         darkStage = 0;
         timeUpWarned = false;
         lowTimeWarned = false;
         stageStartPending = false;
      }

   }

   /**
    * Draws actor 2 on its own, after the playfield, inside the playfield clip. In game states 38
    * and 44 it is also updated here, because updatePlayfield skips slot 2. The icon panel is drawn
    * before the actor and the icon after it, so the actor sits between them. When the icon is not
    * shown and the actor is not in state 1, the hint is hidden and its delay is reset to 60.
    */
   private static void paintMainActor() {
      if((redrawFlags & 0x10) != 0 && actors[2] != null) {
         if(gameState == 38 || gameState == 44) {
            actors[2].update();
         }

         screen.setClip(0, 24, 240, 251);
         boolean showIcon = actors[2].parts[0].animId != -1 && iconNode.sheet == sheets[7] && iconNode.animId != -1 && !paused && actors[2].state != 1
               && actors[2].state != 2 && actors[2].state != 3 && actors[2].state != 4 && actors[2].state != 5 && level != 0;
         if(showIcon) {
            drawPanel(0, 190, 209, 45, 45, 16777215);
            paintSheet(sheets[6], 13, 0, 203, 216);
         } else if(actors[2].state != 1) {
            hintDelay = 60;
            hintNode.animId = -1;
         }

         actors[2].draw(0, 0, 0, 0);
         if(showIcon) {
            // iconX and iconY are whole pixels; the node uses 1/256 pixel, hence the shift.
            iconNode.x = iconX << 8;
            iconNode.y = iconY << 8;
            iconNode.paint(screen);
            iconNode.advance();
         }
      }

   }

   private static void updatePlayfield() {
      if((redrawFlags & 0x10) != 0) {
         // While actor 2 is in a state other than 0 or 1, a dialog is between 0 and 44, or a focus
         // target is set, the world is only drawn and not simulated. paintPlayfield checks the
         // same test to stop node animation.
         if(actors[2] != null && actors[2].state != 1 && actors[2].state != 0 || dialogTimer >= 0 && dialogTimer < 45 || focusActor != null) {
            updateCamera();
            paintPlayfield();
            return;
         }

         if((gameState == 38 || gameState == 44) && !frozen && !paused) {
            // The 180 occupancy cells are cleared before actors update, then refilled by
            // registerOnMap after the camera moves, so resolveCollisions works on this frame's
            // positions.
            if(mapLayers[2] != null) {
               for(int cell = 179; cell >= 0; --cell) {
                  occupancy[cell] = 0;
               }
            }

            for(int index = 0; index < 54; ++index) {
               if(index != 2 && actors[index] != null) {
                  actors[index].update();
               }
            }

            if(effectActor != null) {
               effectActor.update();
            }

            if(gateState != 0 && viewMode != 1) {
               updateGate();
            }

            updateNodes();
         }

         updateCamera();
         if(mapLayers[2] != null) {
            for(int index = 0; index < 54; ++index) {
               if(index != 2 && actors[index] != null) {
                  actors[index].registerOnMap();
               }
            }

            resolveCollisions();
         }

         paintPlayfield();
      }

   }

   /**
    * Starts a focus effect that lasts 8 steps, with the X scale reset to 256 and the tick counter
    * at 0. A null target leaves focusActive and focusActor as they were.
    */
   static final void startFocus(Actor target) {
      focusFlags = 1;
      focusSteps = 8;
      if((focusFlags & 1) != 0) {
         focusScaleX = 256;
      }

      if((focusFlags & 2) != 0) {
         focusScaleY = 256;
      }

      focusTick = 0;
      if(target != null) {
         focusActive = true;
         focusActor = target;
      }

   }

   // lowers red and green of the current palette by one step
   private static void darkenPalette(SpriteSheet sheet) {
      // The active palette array is changed in place, which is why paintPlayfield first copies it
      // into slot 17. Taking frameImages and the cached flag away alongside the change sends
      // drawing back to the palette. For example, 0xFF102030 becomes 0xFF0C1C30: red and green
      // drop by 4 and stop at 0, while alpha and blue are kept.
      int[] colors = sheet.palettes[sheet.currentPalette];
      sheet.frameImages = null;
      sheet.cached = false;

      for(int index = 0; index < colors.length; ++index) {
         int color;
         int alpha = (color = colors[index]) & ~0xffffff;
         int red = (color & 0xff0000) >> 16;
         int green = (color & 0xff00) >> 8;
         int blue = color & 0xff;
         red -= 4;
         if(red < 0) {
            red = 0;
         }

         green -= 4;
         if(green < 0) {
            green = 0;
         }

         colors[index] = alpha + (red << 16) + (green << 8) + blue;
      }

   }

   private static void paintPlayfield() {
      // From transitionTimer 96 down to 65 every flagged, visible actor, item and layer sheet is
      // darkened once per frame. That is 32 passes, so red and green fall by up to 128.
      if(transitionTimer > 64 && viewMode == 0) {
         if(transitionTimer == 96) {
            // copy the current palettes into slot 17, which is then faded
            for(int index = 0; index < 54; ++index) {
               Actor actor;
               if((actor = actors[index]) != null && (actor.flags & 0x80) != 0 && (actor.flags & 1) == 0 && actor.parts[0].animId != -1) {
                  actor.parts[0].sheet.palettes[17] = new int[actor.parts[0].sheet.palettes[actor.parts[0].sheet.currentPalette].length];
                  System.arraycopy(actor.parts[0].sheet.palettes[actor.parts[0].sheet.currentPalette], 0, actor.parts[0].sheet.palettes[17], 0,
                        actor.parts[0].sheet.palettes[actor.parts[0].sheet.currentPalette].length);

                  for(int part = 0; part < actor.parts.length; ++part) {
                     if(actor.parts[part] != null) {
                        actor.parts[part].paletteIndex = 17;
                     }
                  }
               }
            }

            for(int index = 0; index < 40; ++index) {
               if(itemIds[index] != 0 && (itemFlags[index] & 0x80) != 0 && itemNodes[index].animId != -1) {
                  itemNodes[index].sheet.palettes[17] = new int[itemNodes[index].sheet.palettes[itemNodes[index].sheet.currentPalette].length];
                  System.arraycopy(itemNodes[index].sheet.palettes[itemNodes[index].sheet.currentPalette], 0, itemNodes[index].sheet.palettes[17], 0,
                        itemNodes[index].sheet.palettes[itemNodes[index].sheet.currentPalette].length);
                  itemNodes[index].paletteIndex = 17;
               }
            }
         }

         for(int index = 0; index < 54; ++index) {
            Actor actor;
            if((actor = actors[index]) != null && (actor.flags & 0x80) != 0 && (actor.flags & 1) == 0 && actor.parts[0].animId != -1) {
               darkenPalette(actor.parts[0].sheet);
            }
         }

         for(int index = 0; index < 40; ++index) {
            if(itemIds[index] != 0 && (itemFlags[index] & 0x80) != 0 && itemNodes[index].animId != -1) {
               darkenPalette(itemNodes[index].sheet);
            }
         }

         for(int index = 0; index < layerSheets.length; ++index) {
            if(layerSheets[index] != null) {
               darkenPalette(layerSheets[index]);
            }
         }

         cachedViewLeft = -1;
         cachedViewTop = -1;
         cachedViewRight = -1;
         cachedViewBottom = -1;
      } else if(transitionState == 6) {
         // In state 6 the new stage's darkLevel is applied to each flagged sheet, and the layers
         // get a -35 shift when the stage is dark, undoing the fade.
         for(int index = 0; index < 54; ++index) {
            Actor actor;
            if((actor = actors[index]) != null && (actor.flags & 0x80) != 0 && (actor.flags & 1) == 0 && actor.parts[0].animId != -1) {
               actor.parts[0].sheet.applyColor(darkLevel, 0);
            }
         }

         for(int index = 0; index < 40; ++index) {
            if(itemIds[index] != 0 && (itemFlags[index] & 0x80) != 0 && itemNodes[index].animId != -1) {
               itemNodes[index].sheet.applyColor(darkLevel, 0);
            }
         }

         int shift = 0;
         if(darkLevel == 1) {
            shift = -35;
         }

         for(int index = 0; index < layerSheets.length; ++index) {
            if(layerSheets[index] != null) {
               layerSheets[index].applyColor(0, shift);
            }
         }

         cachedViewLeft = -1;
         cachedViewTop = -1;
         cachedViewRight = -1;
         cachedViewBottom = -1;
      }

      int viewX = cameraX >> 8;
      int viewY = cameraY >> 8;
      int targetX = 0;
      int targetY = 0;
      if(cameraTarget != null) {
         targetX = cameraTarget.posX >> 8;
         targetY = cameraTarget.posY >> 8;
      }

      // The view scrolls so the camera target sits 120 px from the left and 125 px from the top of
      // the 240 x 251 playfield, within the map's edges. For example, a target at x 300 on a
      // 400-wide map gives 180, which is clamped to 160.
      int scrollX = (targetX - viewX) * 1 / 1 - 120;
      int scrollY = (targetY - viewY) * 1 / 1 - 125;
      int maxScrollX = mapWidth - 240;
      int maxScrollY = mapHeight - 251;
      if(scrollX < 0) {
         scrollX = 0;
      } else if(scrollX > maxScrollX) {
         scrollX = maxScrollX;
      }

      if(scrollY < 0) {
         scrollY = 0;
      } else if(scrollY > maxScrollY) {
         scrollY = maxScrollY;
      }

      screen.setClip(0, 24, 240, 251);
      int offsetX = 0 - scrollX;
      // The playfield starts 24 px down the screen, so every draw adds 24 to y.
      int offsetY = 24 - scrollY;
      setViewOrigin(viewX, viewY);
      setDrawOffset(offsetX, offsetY);
      int originX = viewX + scrollX * 1 / 1;
      int originY = viewY + scrollY * 1 / 1;

      for(int index = 0; index < 54; ++index) {
         if(index != 2 && actors[index] != null) {
            actors[index].draw(0, 24, originX, originY);
         }
      }

      drawItems(0, 24, originX, originY);
      if(mapLayers[2] != null) {
         layerSheets[0].overlayEnabled = false;
         drawLayer(0, offsetX, offsetY);
         layerSheets[0].overlayEnabled = true;
      }

      // the gate is drawn below the nodes here, or above them further down
      if(gateState != 0 && !gateBehind && viewMode != 1 && (guardActor != null && guardActor.state >= 69 && guardActor.state <= 73 || gateTarget == null)) {
         drawItem(12, 0, 24, originX, originY);
         sheets[37].paintAt(screen, 0, (objectX[11] >> 8) - originX + 0, (objectY[11] >> 8) - originY + 24, 0, 0, 0);
      }

      boolean animate = !(actors[2] != null && actors[2].state != 1 && actors[2].state != 0 || dialogTimer >= 0 && dialogTimer < 45 || focusActor != null);
      SpriteNode node;
      // Nodes are kept ordered by layer: those below layer 7 are drawn before map layer 2 and the
      // rest after it, so layer 2 covers the first group only.
      for(node = nodeList; node != null && node.layer < 7; node = node.next) {
         if(node.animId != -1) {
            node.paint(screen);
            if(animate) {
               node.advance();
            }
         }
      }

      if(mapLayers[2] != null) {
         drawLayer(2, offsetX, offsetY);
      }

      if(gateState != 0 && viewMode != 1 && ((guardActor == null || guardActor.state < 69 || guardActor.state > 73) && gateTarget != null || gateBehind)) {
         drawItem(12, 0, 24, originX, originY);
         sheets[37].paintAt(screen, 0, (objectX[11] >> 8) - originX + 0, (objectY[11] >> 8) - originY + 24, 0, 0, 0);
      }

      for(; node != null; node = node.next) {
         // In view mode 3 the player's node and its marker are skipped; otherwise the marker is
         // drawn just before the player's node.
         if(viewMode != 3 || node != actors[4].parts[0]) {
            if(node == actors[4].parts[0]) {
               drawPlayerMarker(originX, originY);
            }

            if(node.animId != -1) {
               node.paint(screen);
               if(animate) {
                  node.advance();
               }
            }
         }
      }

      if(gateState != 0 && viewMode != 1 && guardActor != null && guardActor.state == 71) {
         drawGateEffect((objectX[11] >> 8) - originX + 0, (objectY[11] >> 8) - originY + 24);
      }

      if(effectActor != null) {
         effectActor.draw(0, 24, originX, originY);
      }

      if(pointerNode != null && pointerNode.animId != -1) {
         // Pointer coordinates are in 1/256 pixel; 6144 is 24 << 8, the playfield's top offset.
         pointerNode.x = pointerX - (originX << 8) + 0;
         pointerNode.y = pointerY - (originY << 8) + 6144;
         pointerNode.paint(screen);
         if(!frozen && !paused) {
            pointerNode.advance();
         }
      }

      drawEffects(0, 24, originX, originY);
      // In mode 22 a window sprite is drawn on the player. Its bounds, which getBounds returns
      // scaled by 256, give the rectangle left clear, and the four black rectangles cover
      // everything outside it. blinkPhase picks frame 0 or 1.
      if(playMode == 22) {
         // black out everything outside the window around the player
         int playerX = (actors[4].posX >> 8) - originX + 0;
         int playerY = (actors[4].posY >> 8) - originY + 24;
         int[] bounds = new int[4];
         int frame;
         if(blinkPhase == 0) {
            frame = 1;
         } else {
            frame = 0;
         }

         sheets[47].getBounds(bounds, frame, 0, 0, 0, 0, 0, false);
         sheets[47].paintAt(screen, frame, playerX, playerY, 0, 0, 0);
         int left = playerX + (bounds[0] >> 8);
         int top = playerY + (bounds[1] >> 8);
         int right = left + (bounds[2] >> 8) - (bounds[0] >> 8);
         int bottom = top + (bounds[3] >> 8) - (bounds[1] >> 8);
         screen.setColor(0);
         screen.fillRect(0, 0, 240, top);
         screen.fillRect(0, bottom, 240, 320 - bottom);
         screen.fillRect(0, top, left, bottom - top);
         screen.fillRect(right, top, 240 - right, bottom - top);
      }

      // The timer is counted down here. When it reaches 0, updateTransition takes over with the
      // left-side wipe at fadeStep 16. In state 6 it keeps counting below 0, and at -4, four
      // frames after state 6 begins, play resumes in game state 35.
      if(transitionTimer > 0) {
         if(--transitionTimer == 0) {
            fadeStep = 16;
            transitionState = 4;
            return;
         }
      } else if(transitionState == 6 && --transitionTimer == -4) {
         gameState = 35;
         transitionState = 0;
      }
   }
}
