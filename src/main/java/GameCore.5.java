/*
 * Holds the shared static state and helpers for a Canvas-based game. It tests whether things are
 * visible in a 3072-unit window centred on actor 4, picks objects and sets camera focus, sets up
 * the intro, draws the HUD into gfx, and reads arrays out of packed resource entries. Every method
 * reads and writes the same static actor table, sprite sheets and flags. The HUD is redrawn in
 * pieces: dirtyFlags bits choose which regions renderHud repaints, and barValues caches the last
 * drawn bar widths so unchanged bars are skipped. The array readers expect a pack already opened
 * and positioned through seekEntry.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore extends Canvas implements Runnable {
  static int phase;
  static byte[] buffer;
  static boolean paused;
  static int lowestValue = Integer.MAX_VALUE;
  static int level;
  static Actor mainActor;
  static int chapter;
  static short[][] shortTables;
  static int[] waypoints = {30720, 6656, 60928, 6656, 60928, 38144, 60928, 69888, 30720, 69888, 512, 69888, 512, 38144, 512,
      6656};
  static AnimatedSprite cursorSprite;
  static int score;
  static boolean canContinue;
  static int menuIndex;
  static int menuState;
  static boolean soundOn;
  static int messageId;
  /**
   * Per player, entry 0 is added to 3 to pick the portrait sheet and entry 1 becomes that sheet's
   * palette when the two-player HUD background is painted.
   */
  static byte[][] playerLooks = new byte[2][3];
  /**
   * Selected by renderHud when messageId is 10000 or 10001, indexed by messageId minus 10000.
   */
  static byte[][] customMessages = new byte[2][5];
  /**
   * Slots 0 and 1 hold the players whose stats drive the HUD bars; a null slot 1 switches the HUD
   * to its single-player layout. Slot 4 is the centre of the view window used by every visibility
   * test.
   */
  static Actor[] actors = new Actor[54];
  static int serial = 30001;
  static int sceneId;
  static boolean fullRedraw;
  static int timer;
  static long lastTime;
  static int frameDelay;
  static SpriteSheet[] sheets;
  static int gridWidth;
  static int gridHeight;
  static Image backBuffer;
  static Graphics backGraphics;
  static int menuMode;
  static SpriteSheet font;
  static AnimatedSprite tempSprite;
  static AnimatedSprite promptSprite;
  static Actor focusActor;
  static int focusTimer;
  /**
   * Bits 0-6 are HUD regions, and all seven together trigger a full background repaint. Bit 2 is
   * the lower panel. Bits 7-12 highlight bar 0-5 and bits 13-18 make bar 0-5 blink. renderHud
   * clears only bits 0-6.
   */
  static int dirtyFlags;
  static int panelColor;
  /**
   * Last drawn width of each of the six bars (two players times three stats); -1 forces that bar
   * to be drawn again.
   */
  static byte[] barValues = new byte[6];
  static byte[] commandFlags = new byte[5];
  static byte[] itemCounts = new byte[4];
  static int[][] positions = new int[4][2];
  static int selectedCommand;
  static byte[] saveData;
  static int loadStep;
  static boolean dialogActive;
  static int progress;
  static int hudMode;
  static int introStep;
  static int introState;
  static boolean introDone;
  static AnimatedSprite selectionSprite;
  static int shakeTimer;
  static AnimatedSprite[] objectSprites;
  static int[] objectTypes;
  static int[] objectX;
  static int[] objectY;
  static byte[] tileGrid;
  static int screenMode;
  static Graphics gfx;
  static int frameCounter;
  /**
   * Full pixel width of each of the three stat bars; stats are scaled so 10000 fills the width, so
   * a stat of 2500 draws a quarter of it.
   */
  static final byte[] barWidths = {46, 34, 34};
  static byte[] extraChars;
  private static Hashtable textCache;

  /**
   * True only when the actor exists, the chosen sprite has an animation (animId not -1), flag bit
   * 0 is clear and the sprite overlaps the view window.
   */
  private static boolean checkCollision(Actor actor, int index) {
    return actor != null && actor.sprites[index].animId != -1 && (actor.flags & 1) == 0 ? isInView(actor.sprites[index], actor.posX, actor.posY) : false;
  }

  // Tests the sprite's bounds against a 3072-wide box centred on actor 4.
  private static boolean isInView(AnimatedSprite sprite, int x, int y) {
    int[] bounds = sprite.getBounds(false);
    int left = x + bounds[0];
    int right = x + bounds[2];
    int top = y + bounds[1];
    int bottom = y + bounds[3];
    // The window's top-left corner is the centre (position plus offset) minus 1536, so the box
    // reaches 1536 units to each side of it.
    int viewX = actors[4].posX + actors[4].offsetX - 1536;
    int viewY = actors[4].posY + actors[4].offsetY - 1536;
    // Plain rectangle overlap test; the comparisons are strict, so edges that only touch still
    // count as visible.
    return viewX > right || viewX + 3072 < left || viewY > bottom || viewY + 3072 < top ? false : true;
  }

  // Returns the index of the visible object with the highest extra value, or -1.
  private static int findTopObject() {
    int best = -1;
    // Starting at -2 lets sprites whose extra is -1 or higher qualify. Because the comparison is
    // strict, ties keep the lower index.
    int bestExtra = -2;
    for (int i = 0; i < 40; i++) {
      int type;
      // Types 7 and 11 take part only once progress reaches 58 and 104 respectively; types 1, 2,
      // 3, 4, 9 and 14 always do, and all other types are ignored.
      if ((type = objectTypes[i]) != 0 && (type == 7 ? progress >= 58 : type == 11 ? progress >= 104 : type == 2 || type == 3 || type == 4 || type == 1 || type == 9 || type == 14) && objectSprites[i].animId != -1 && isInView(objectSprites[i], objectX[i], objectY[i]) && objectSprites[i].extra > bestExtra) {
        bestExtra = objectSprites[i].extra;
        best = i;
      }
    }
    return best;
  }

  // Area rectangles are stored as x, y, width, height, starting at area id 200.
  static final boolean isAreaVisible(int area) {
    // Subtraction binds tighter than the shift, so this is (area - 200) * 4; area 216 gives index
    // 64.
    int i = area - 200 << 2;
    int left = actors[4].posX + actors[4].offsetX - 1536;
    int top = actors[4].posY + actors[4].offsetY - 1536;
    int right = left + 3072;
    int bottom = top + 3072;
    // The window corners are shifted right by 8 into the rectangle's units, and the overlap test
    // includes edges.
    return right >> 8 >= Actor.areaRects[i + 0] && bottom >> 8 >= Actor.areaRects[i + 1] && left >> 8 <= Actor.areaRects[i + 0] + Actor.areaRects[i + 2] && top >> 8 <= Actor.areaRects[i + 1] + Actor.areaRects[i + 3];
  }

  /**
   * Points the view at actor i rather than loading data. It sets focusTimer to 60, moves actor 4
   * onto that actor and enters state 21. Actors 6, 7 and 49 are parked in state 12 with actor 4's
   * animation cleared. Any other actor gets behaviour (-1, 13), and actor 0 also zeroes the grid
   * cell under it, where the cell is the position shifted right by 8 and divided by 22.
   */
  private static void loadLevel(int i) {
    focusTimer = 60;
    focusActor = actors[i];
    markArea(focusActor.sprites[0], focusActor.posX, focusActor.posY, 0);
    if (i != 6 && i != 7 && i != 49) {
      if (i == 0) {
        setCellValue((focusActor.posX >> 8) / 22, (focusActor.posY >> 8) / 22, 0);
      }
      actors[4].setAnimation(0, 0);
      focusActor.setBehaviour(-1, 13);
    } else {
      focusActor.state = 12;
      actors[4].setAnimation(0, -1);
    }
    actors[4].posX = focusActor.posX;
    actors[4].posY = focusActor.posY;
    setState(21);
  }

  private static void initIntro() {
    introState = 4;
    introStep = 0;
    introDone = false;
    // loadLevel sets state 21, and the setState(3) at the end replaces it, so this call order
    // leaves the game in state 3.
    loadLevel(3);
    actors[3].state = 0;
    actors[3].speed = 5120;
    actors[3].setAnimation(1, 4);
    actors[3].sprites[0].extra = 13;
    actors[3].sprites[1].extra = 11;
    setState(3);
  }

  /**
   * Changes nothing unless the actor has no target and none of the listed states, kind, actions or
   * animations applies. When it does act, onUnitDeath runs before the actor is deactivated and
   * given the new state.
   */
  static final void setActorState(Actor actor, int state) {
    int anim = actor.sprites[0].animId;
    if (actor.target == -1 && actor.state != 80 && actor.state != 81 && actor.kind != 14 && actor.action != 11 && actor.action != 16 && anim != 88 && anim != 90 && anim != 134 && anim != 135 && anim != 132 && anim != 218 && actor.action != 57) {
      onUnitDeath(actor);
      actor.active = false;
      actor.state = state;
    }
  }

  /**
   * Returns the first of the 40 slots holding the type, or 40 when none does.
   */
  private static int indexOfType(int type) {
    int n = 0;
    while (n < 40 && objectTypes[n] != type)
      n++;
    return n;
  }

  /**
   * An index of -1 means the first type-7 slot. Slots n and n+1 are handled as a pair: n is reset
   * to animation 0 with extra 0 and n+1 is hidden.
   */
  static final void clearSlots(int i) {
    int n = i;
    if (n == -1) {
      n = indexOfType(7);
    }
    objectSprites[n].changeAnim(0);
    objectSprites[n + 1].changeAnim(-1);
    objectSprites[n].extra = 0;
  }

  private static boolean isSpecialReady() {
    return screenMode == 0 && actors[9].sprites[0].animId == 0 && progress > 26 && isAreaVisible(216);
  }

  /**
   * Draws through the single shared tempSprite, so each call overwrites the previous call's sheet,
   * animation, frame and position.
   */
  private static void drawSheetFrame(SpriteSheet sheet, int anim, int frame, int x, int y) {
    tempSprite.sheet = sheet;
    tempSprite.changeAnim(anim);
    tempSprite.frameIndex = frame;
    int savedFlags = tempSprite.flags;
    // Animations 0 and 1 of sheet 15 are placed against the left or right screen edge.
    if (sheet == sheets[15] && (anim == 1 || anim == 0)) {
      // Follows the tables to the width of the frame's first module. Frame records are 5 bytes
      // with the frame id first, and module lists start at the frame's index times 4.
      int frameOffset = (tempSprite.sheet.animOffsets[anim] + frame) * 5;
      int frameId = tempSprite.sheet.frameData[frameOffset] & 255;
      int moduleOffset = tempSprite.sheet.frameModuleIndex[frameId] << 2;
      int moduleId = tempSprite.sheet.moduleData[moduleOffset] & 255;
      int width = tempSprite.sheet.moduleWidths[moduleId] & 255;
      // The caller's x is ignored here: a module width of 20 gives x 218 for animation 1 and x 22
      // for animation 0.
      x = anim == 1 ? 240 - (width + 2) : 0 + (width + 2);
    }
    // Screen coordinates are shifted left by 8 into sprite position units.
    tempSprite.x = x << 8;
    tempSprite.y = y << 8;
    tempSprite.draw(gfx);
    // Flags are saved after changeAnim and restored after the draw, so drawing leaves them as
    // changeAnim set them.
    tempSprite.flags = savedFlags;
  }

  /**
   * Draws a fixed-colour outline, fills the inside with the given colour, then puts the sheet 6
   * animations frame to frame+3 on the top-left, top-right, bottom-left and bottom-right corners.
   */
  private static void drawFrame(int frame, int x, int y, int width, int height, int color) {
    gfx.setColor(5263464);
    gfx.drawLine(x + 2, y, x + width - 3, y);
    gfx.drawLine(x + 3, y + height - 2, x + width - 4, y + height - 2);
    gfx.drawLine(x + 3, y + height - 1, x + width - 4, y + height - 1);
    gfx.drawLine(x, y + 2, x, y + height - 4);
    gfx.drawLine(x + width - 1, y + 2, x + width - 1, y + height - 4);
    gfx.setColor(color);
    gfx.fillRect(x + 1, y + 1, width - 2, height - 3);
    drawSheetFrame(sheets[6], frame, 0, x, y);
    drawSheetFrame(sheets[6], frame + 1, 0, x + width - 1, y);
    drawSheetFrame(sheets[6], frame + 2, 0, x, y + height - 1);
    drawSheetFrame(sheets[6], frame + 3, 0, x + width - 1, y + height - 1);
  }

  /**
   * Paints frame once, then frame+1 count/2 times while x steps by 2; an odd count loses its last
   * unit, so 9 gives 4 repeats.
   */
  private static void drawBar(int frame, int count) {
    sheets[5].paint(gfx, frame, 120, 160, 0, 0, 0);
    frame++;
    int half = count >> 1;
    int x = 120;
    for (int n = 0; n < half; n++) {
      sheets[5].paint(gfx, frame, x, 160, 0, 0, 0);
      x += 2;
    }
  }

  private static void renderHud() {
    // Mode 3 hands the whole HUD to drawStatusBar and touches no dirty bits.
    if (screenMode == 3) {
      drawStatusBar();
      return;
    }
    gfx.setClip(0, 0, 240, 320);

    if (fullRedraw) {
      dirtyFlags |= 127;
    }
    tempSprite.mode = 0;

    if (hudMode == 1) {
      dirtyFlags |= 7;
    }

    if ((dirtyFlags & 127) == 127) {
      if (screenMode != 1) {
        int i = 0;
        // In two-player layout the sheet 5 frame numbers are shifted by 13 to the two-player set.
        if (actors[1] != null) {
          i = 13;
        }
        int nOffset = 0 + i;
        if ((dirtyFlags & 127) == 127) {
          if (nOffset == 13) {
            gfx.setColor(15080990);
            gfx.fillRect(0, 0, 240, 24);
            gfx.setColor(1340143);
            gfx.fillRect(224, 0, 16, 25);
            gfx.fillRect(16, 12, 208, 12);
            SpriteSheet portrait;
            (portrait = sheets[3 + playerLooks[0][0]]).palette = playerLooks[0][1];
            portrait.paint(gfx, 325, 1, 1, 0, 0, 0);
            SpriteSheet portrait2;
            (portrait2 = sheets[3 + playerLooks[1][0]]).palette = playerLooks[1][1];
            portrait2.paint(gfx, 325, 218, 1, 0, 0, 0);
          } else {
            gfx.setColor(0);
            gfx.fillRect(0, 0, 240, 24);
            sheets[5].paint(gfx, 0, 120, 160, 0, 0, 0);
          }
          nOffset = 1 + i;
          // Each of the three panel frames moves 3 frames ahead once hasUnlocked reports the
          // matching stat (5, 6 or 7) at 9500 or more.
          if (hasUnlocked(5)) {
            nOffset += 3;
          }
          sheets[5].paint(gfx, nOffset, 120, 160, 0, 0, 0);
          nOffset = 2 + i;
          if (hasUnlocked(6)) {
            nOffset += 3;
          }
          sheets[5].paint(gfx, nOffset, 120, 160, 0, 0, 0);
          nOffset = 3 + i;
          if (hasUnlocked(7)) {
            nOffset += 3;
          }
          sheets[5].paint(gfx, nOffset, 120, 160, 0, 0, 0);
        }
        // Clearing the cache makes every bar draw again over the newly painted background.
        resetBarValues();
      } else {
        sheets[5].paint(gfx, 69, 120, 160, 0, 0, 0);
        font.palette = 1;
        font.drawText(gfx, getSection(246), 5, 3, 20);
      }
    }

    if ((dirtyFlags & 4) != 0) {
      if (sceneId == 39 && dialogActive) {
        sheets[5].paint(gfx, 70, 120, 160, 0, 0, 0);
        gfx.setColor(0);
        gfx.drawLine(0, 275, 240, 275);
        font.palette = 1;
        font.drawText(gfx, getSection(74), 239, 319, 40);
      } else if (screenMode != 1) {
        // The command bar shows while the menu is open, when no message is set (negative id) or
        // while the prompt animates; otherwise the message text box is shown.
        if (menuMode == 1 || messageId < 0 || promptSprite.animId != -1) {

          gfx.setColor(0);
          gfx.drawLine(0, 275, 240, 275);
          if (canContinue) {
            sheets[5].paint(gfx, 70, 120, 160, 0, 0, 0);
            font.palette = 1;
            font.drawText(gfx, getSection(74), 238, 317, 40);
          } else {
            sheets[5].paint(gfx, 52, 120, 160, 0, 0, 0);
            for (int n4 = 0; n4 < 3; n4++) {
              int i2;
              // Bits 0-2 of commandFlags[0] enable the three commands. The selected one uses the
              // frame 3 further on and shows label section 79 plus its index at x 35 + 42 * index,
              // so index 2 gives section 81 at x 119.
              if ((commandFlags[0] & 1 << n4) != 0) {
                if (menuMode == 1 && n4 == selectedCommand) {
                  sheets[5].paint(gfx, 55 + n4 + 3, 120, 160, 0, 0, 0);
                  i2 = 35 + selectedCommand * 42;
                  font.palette = 1;
                  font.drawText(gfx, getSection(79 + selectedCommand), i2, 305, 17);
                } else {
                  sheets[5].paint(gfx, 55 + n4, 120, 160, 0, 0, 0);
                }
              }
            }
            drawScoreLabel(1, 222, 290, 24);
          }
          if (promptSprite.animId != -1) {
            promptSprite.draw(gfx);
            promptSprite.advance();
          }
        } else {
          gfx.setColor(panelColor);
          gfx.fillRect(0, 275, 240, 45);
          byte[] text;
          if (messageId >= 10000) {
            text = customMessages[messageId - 10000];
          } else {
            text = getSection(messageId);
          }
          font.palette = 1;
          font.drawTextBox(gfx, text, 120, 297, 3, 240, 0, -1);
          if (canContinue) {
            font.drawText(gfx, getSection(74), 238, 317, 40);
          } else {
            sheets[5].paint(gfx, 32, 120, 160, 0, 0, 0);
          }
        }
      } else {
        if (menuState == 7) {
          sheets[5].paint(gfx, 70, 120, 160, 0, 0, 0);
          sheets[5].paint(gfx, 51, 120, 160, 0, 0, 0);
          font.palette = 1;
          font.drawText(gfx, getSection(75), 1, 319, 36);
        } else {
          sheets[5].paint(gfx, 52, 120, 160, 0, 0, 0);
          gfx.setColor(0);
          gfx.drawLine(0, 275, 240, 275);
        }
        drawScoreLabel(1, 222, 290, 24);
      }
    }

    // Mode 1 stops after the panels and clears the region bits without drawing any stat bars.
    if (screenMode == 1) {
      tempSprite.mode = 0;
      dirtyFlags &= -128;
      return;
    }

    // 112 covers region bits 4-6 and 8064 covers highlight bits 7-12; any of them forces all bars
    // to draw again this pass.
    if ((dirtyFlags & 112) != 0 || (dirtyFlags & 8064) != 0) {
      resetBarValues();
    }

    // Stat bars: three per player; flagged bars blink with the frame counter.
    boolean flashing;
    int barIndex = 0;
    // highlight is set on two frames out of every four; nFrameParity is set on four frames out of
    // every eight and drives the blinking.
    int highlight = (frameCounter & 3) < 2 ? 1 : 0;
    int nFrameParity = (frameCounter & 7) < 4 ? 1 : 0;
    int i;
    // First bar frame is 20 in two-player layout and 7 otherwise, and it advances by 2 for each
    // bar.
    if (actors[1] != null) {
      i = 20;
    } else {
      i = 7;
    }
    for (int n2 = 0; n2 < 2; n2++) {
      Actor actor;
      if ((actor = actors[0 + n2]) != null) {
        int n7 = 0;
        while (n7 < 3) {
          int n8 = actor.stats[5 + n7] * barWidths[n7] / 10000;
          // A blinking bar is drawn on every "on" phase; a steady bar is drawn only when its width
          // differs from the cached one.
          if ((flashing = (dirtyFlags & 1 << 13 + barIndex) != 0) && nFrameParity != 0 || !flashing && barValues[barIndex] != n8) {
            drawBar(i, n8);
            barValues[barIndex] = (byte) n8;
            if (highlight != 0 && (dirtyFlags & 1 << 7 + barIndex) != 0) {
              gfx.setClip(0, 0, 240, 24);
              gfx.setColor(16777215);
              // Only bit values 128, 256 and 512, which are bars 0-2 of player 0, have a highlight
              // rectangle.
              if (1 << 7 + barIndex == 128) {
                gfx.fillRect(24, 11, n8, 9);
              } else if (1 << 7 + barIndex == 256) {
                gfx.fillRect(93, 12, n8, 7);
              } else if (1 << 7 + barIndex == 512) {
                gfx.fillRect(151, 13, n8, 6);
              }
            }
          } else if (flashing && nFrameParity == 0) {
            // On the "off" phase of a blink, the bar's background frame is painted again and the
            // bar area is blacked out at a rectangle that depends on layout, player and stat.
            sheets[5].paint(gfx, i, 120, 160, 0, 0, 0);
            gfx.setClip(0, 0, 240, 24);
            gfx.setColor(0);
            if (actors[1] != null) {
              if (n2 == 0) {
                if (n7 == 0) {
                  gfx.fillRect(51, 6, 44, 3);
                } else if (n7 == 1) {
                  gfx.fillRect(117, 6, 32, 3);
                } else if (n7 == 2) {
                  gfx.fillRect(174, 6, 32, 3);
                }
              } else if (n7 == 0) {
                gfx.fillRect(51, 14, 44, 3);
              } else if (n7 == 1) {
                gfx.fillRect(117, 14, 32, 3);
              } else if (n7 == 2) {
                gfx.fillRect(174, 14, 32, 3);
              }
            } else if (n7 == 0) {
              gfx.fillRect(24, 11, 46, 9);
            } else if (n7 == 1) {
              gfx.fillRect(93, 12, 34, 7);
            } else if (n7 == 2) {
              gfx.fillRect(151, 13, 34, 6);
            }
          }
          i += 2;
          n7++;
          barIndex++;
        }
      }
    }
    gfx.setClip(0, 0, 240, 320);
    if (menuMode == 1) {
      // The cursor uses the same x formula as the selected command label.
      int cursorX = 35 + selectedCommand * 42;
      selectionSprite.x = cursorX << 8;
      selectionSprite.y = 305 << 8;
      selectionSprite.draw(gfx);
      selectionSprite.advance();
    }
    // Masking with -128 clears bits 0-6 only; highlight and blink bits stay set after this.
    dirtyFlags &= -128;
    tempSprite.mode = 0;
  }

  private static void resetBarValues() {
    for (int n = 0; n < barValues.length; n++) {
      barValues[n] = -1;
    }
  }

  /**
   * Needs player 0's stat n to be at least 9500, and also player 1's when player 1 exists.
   */
  private static boolean hasUnlocked(int n) {
    if (actors[0].stats[n] >= 9500) {
      if (actors[1] == null) {
        return true;
      }
      if (actors[1].stats[n] >= 9500) {
        return true;
      }
    }
    return false;
  }

  private static void drawFooter() {
    gfx.setColor(panelColor);
    gfx.fillRect(0, 275, 240, 45);
    font.palette = 1;
    font.drawText(gfx, getSection(76), 2, 317, 36);
    font.drawText(gfx, getSection(74), 238, 317, 40);
  }

  private static byte[] readByteArray(int n) {
    // The byte read after seeking is thrown away; an int length follows, then that many bytes.
    seekEntry(n);
    readByte();
    byte[] arr = new byte[n = readInt()];
    for (int i = 0; i < n; i++) {
      arr[i] = (byte) readByte();
    }
    return arr;
  }

  private static byte[][] readByteMatrix(int n) {
    seekEntry(n);
    readByte();
    int length = readInt();
    // Rows stored with length 0 stay null.
    byte[][] arr = new byte[length][];
    for (int i = 0; i < length; i++) {
      int n2;
      if ((n2 = readInt()) != 0) {
        arr[i] = new byte[n2];
        for (int j = 0; j < n2; j++) {
          arr[i][j] = (byte) readByte();
        }
      }
    }
    return arr;
  }

  private static short[] readShortArray(int n) {
    seekEntry(n);
    readByte();
    short[] shorts = new short[n = readInt()];
    for (int i = 0; i < n; i++) {
      shorts[i] = (short) readUShort();
    }
    return shorts;
  }

  private static int[][] readIntMatrix(int n) {
    seekEntry(n);
    readByte();
    int[][] ms = new int[n = readInt()][];
    for (int i = 0; i < n; i++) {
      int n2;
      if ((n2 = readInt()) != 0) {
        ms[i] = new int[n2];
        for (int j = 0; j < n2; j++) {
          ms[i][j] = readInt();
        }
      }
    }
    return ms;
  }

  private static short[][] readShortMatrix(int n) {
    seekEntry(n);
    readByte();
    short[][] shorts = new short[n = readInt()][];
    for (int i = 0; i < n; i++) {
      int n2;
      if ((n2 = readInt()) != 0) {
        shorts[i] = new short[n2];
        for (int j = 0; j < n2; j++) {
          shorts[i][j] = (short) readUShort();
        }
      }
    }
    return shorts;
  }

  /**
   * gridWidth and gridHeight must be set first. Rows are read in order, one unsigned byte per cell
   * stored plus one, and pack "/6" is opened and closed around the reads.
   */
  private static void loadGrid(int n) {
    openPack("/6");
    seekEntry(n);
    tileGrid = new byte[gridHeight * gridWidth];
    n = 0;
    while (n < gridHeight) {
      int i = 0;
      while (i < gridWidth) {
        tileGrid[n * gridWidth + i] = (byte) (readUByte() + 1);
        i++;
      }
      n++;
    }
    closePack();
  }

  // Maps A-Z to 1-26, 0-9 to 27-36 and the extra characters to 37 onwards.
  private static void initCharTable(SpriteSheet sheet) {
    sheet.charMap = new byte[256];
    int n = 65;
    while (n <= 90) {
      sheet.charMap[n] = (byte) (n - 65 + 1);
      n++;
    }
    for (n = 48; n <= 57; n++) {
      sheet.charMap[n] = (byte) (n - 48 + 26 + 1);
    }
    // Extra characters are indexed by their unsigned byte value, so one that matches a letter or
    // digit replaces that entry; characters not mapped keep 0.
    for (n = 0; n < extraChars.length; n++) {
      sheet.charMap[extraChars[n] & 255] = (byte) (37 + n);
    }
  }
}
