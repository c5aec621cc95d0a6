/*
 * Holds the game's shared state in static fields, together with the routines that switch scenes,
 * draw the loading bar, move the camera and paint the world on a 208-pixel-wide screen whose play
 * area is the clip 0,16,208,160. Actor positions are fixed-point: shifting right by 8 gives pixels
 * and by 12 gives tile cells, so one cell is 16 pixels. renderGameScreen updates actors, then
 * calls updateCamera, then drawWorld, which reads the camX and aimX that updateCamera has just
 * written. Resources are read by calling openPack, then loadEntry, then closePack. initOverlay
 * must run before drawLoadingProgress because it creates nextStage.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
  /**
   * Stores the scene in dialogMode and resets cycleIndex to 100 before any scene-specific work.
   * Only scenes 0 and 22 check actors[4] for null; scenes 7, 1 and 23 require it to exist.
   */
  static final void setScene(int scene) {
    dialogMode = scene;
    cycleIndex = 100;
    if ((dialogMode == 0 || dialogMode == 22) && actors[4] != null) {
      actors[4].extraB = 1;
    }
    else if (dialogMode == 7) {
      actors[4].extraB = 1;
    }
    else if (dialogMode == 1) {
      // If the low three bits of saveFlags[0] are all zero, the scene falls back to 0 and returns
      // at once. For example, 8&7 is 0, so nothing else in this branch runs, but cycleIndex has
      // already been set to 100.
      if ((saveFlags[0]&7) == 0) {
        dialogMode = 0;
        return;
      }
      messageTimer = 0;
      actors[4].extraB = 0;
      cursorActor.loops = false;
      cursorActor.forceSequence(16);
      lastTask = -1;
      // Reset the first other actor whose third part is still animating.
      for (int i=0; i<50; ++i) {
        // Slots 0 and 1 are never reset. The loop stops after the first match, so at most one
        // actor loses its part-2 animation per call.
        if (i==0 || i==1) continue;
        if (actors[i]==null || 2>=actors[i].parts.length || actors[i].parts[2]==null) continue;
        if (actors[i].parts[2].sequence != -1) {
          actors[i].setPartAnim(2, -1);
          break;
        }
      }
    }
    else if (dialogMode == 23) {
      // When storyProgress is 99, actor 0 keeps its state and control and only actor 4 changes.
      if (storyProgress != 99) {
        actors[0].adjustStat(5, 3000);
        actors[0].animId = 85;
        actors[0].active = false;
      }
      actors[4].setPartAnim(0, 24);
      actors[4].extraB = -1;
      actors[4].behaviorFlags &= ~1;
      lastTask = -1;
    }
    else if (dialogMode == 5) {
      cursorActor.loops = true;
      cursorActor.sprite = sprites[6];
      // Returns before the shared sprite assignment at the end, because this branch already sets
      // the same sprite.
      return;
    }
    else if (dialogMode == 20 && columnIndex != 0) {
      bonusActor = null;
    }
    if (cursorActor != null) cursorActor.sprite = sprites[6];
  }


  /**
   * Returns the rank of the first pressed key in the fixed order 1,2,3,4,8,10,9,7, or -1 if none
   * is pressed. For example, with keys 8 and 2 both down the result is 1, because key 2 is checked
   * first. keyStates must hold at least 11 entries.
   */
  static final int firstItemIndex() {
    int a = -1;
    if (keyStates[1]>0) a=0;
    else if (keyStates[2]>0) a=1;
    else if (keyStates[3]>0) a=2;
    else if (keyStates[4]>0) a=3;
    else if (keyStates[8]>0) a=4;
    else if (keyStates[10]>0) a=5;
    else if (keyStates[9]>0) a=6;
    else if (keyStates[7]>0) a=7;
    return a;
  }


  // Repaints the background model into the back buffer when it is flagged dirty.
  static final void flushBackground() {
    if ((dirtyFlags2&1) != 0) {
      backgroundModel.drawFrame(backGraphics, 0, 104, 104, 0, 0, 0);
      dirtyFlags2 &= ~1;
    }
  }


  /**
   * The background is flushed first so the blitted image is current; anchor 20 is
   * Graphics.TOP|LEFT.
   */
  static final void drawFrame(Graphics g) {
    flushBackground();
    g.drawImage(backgroundImage, 0, 0, 20);
  }


  /**
   * a is the number of steps and must be positive, since 160/a gives the width of one step. The
   * first call, with depth -1, paints the title and random text into the back buffer, sets depth
   * to 0 and returns false. Later calls draw a bar depth*d wide. For example, a=5 gives d=32, so
   * depth 2 draws 64 pixels. depth itself is never advanced here, only bufferHeight.
   */
  static final boolean drawLoadingProgress(int a) {
    int d = 160/a;
    if (depth == -1) {
      screenGraphics.setClip(0, 0, 208, 208);
      nextStage.drawFrame(backGraphics, 0, 104, 104, 0, 0, 0);
      lastMessage = getString(0);
      font.drawTextRestore(backGraphics, lastMessage, 104, 149, 3);
      mediaType = getString(randomRange(1, 16));
      mediaType = wrapText(mediaType, 125);
      font.currentPalette = 1;
      font.drawText(backGraphics, mediaType, 104, 84, 3);
      // Runs after the last getString lookup of this routine.
      clearStringTable();
    }
    screenGraphics.drawImage(backgroundImage, 0, 0, 20);
    boolean b;
    int c;
    // At the final step the bar is drawn at its full 160 pixels and nextStage is released, so a
    // further call would need initOverlay again.
    if (b = (depth == a-1)) c = 160;
    else {
      c = depth*d;
      ++ bufferHeight;
    }
    screenGraphics.setColor(0xDAE9FA);
    screenGraphics.fillRect(24, 160, c, 44);
    nextStage.drawFrame(screenGraphics, 1, 104, 104, 0, 0, 0);
    if (b) nextStage = null;
    else if (depth == -1) {
      depth = 0;
      return false;
    }
    return true;
  }


  /**
   * Closes the pack before painting, paints the model once into the back buffer, then drops the
   * reference so it is not kept.
   */
  static final void drawModelFromResource(String a, int i, int j, int k, int l) {
    openPack(a);
    byte[] data = loadEntry(i);
    gameScreen = new SpriteSheet();
    gameScreen.loadData(data, 0);
    gameScreen.cacheable = false;
    closePack();
    gameScreen.drawFrame(backGraphics, j, k, l, 0, 0, 0);
    gameScreen = null;
  }

  /**
   * Unlike drawModelFromResource, the sprite is left in gameScreen and stays cacheable.
   */
  static final SpriteSheet loadModel(String a, int i) {
    openPack(a);
    byte[] data = loadEntry(i);
    closePack();
    gameScreen = new SpriteSheet();
    gameScreen.loadData(data, 0);
    return gameScreen;
  }


  static final void initOverlay() {
    openPack("/16");
    byte[] data = loadEntry(0);
    nextStage = new SpriteSheet();
    nextStage.loadData(data, 0);
    nextStage.cacheable = false;
    closePack();
    loadStringTable("/23", 3);
    // Resets the counter that drawLoadingProgress increments on each non-final step.
    bufferHeight = 0;
  }


  /**
   * For tickCount ticks, adds fadeStep to coins and sets bit 3 of dirtyFlags. On the last tick it
   * drops the fractional byte. For example, coins 0 with fadeStep 300 over 2 ticks gives 300, then
   * 600, which is truncated to 512.
   */
  static final void updateFade() {
    if (tickCount > 0) {
      --tickCount;
      coins += fadeStep;
      if (coins > 99999<<8) coins = 99999<<8;
      dirtyFlags |= 8;
      if (tickCount == 0) {
        coins = (coins>>8)<<8;
        if (buttonRight != null) buttonRight.setSequence(-1);
      }
    }
  }


  /**
   * Snaps actor 4 to the centre of its cell: 2048 is half of 4096. For example, posX 10000 becomes
   * 8192+2048=10240. cursorSprite2 must be non-null; it is cleared here and the scene returns to
   * 0.
   */
  static final void exitScene() {
    actors[4].posX = (actors[4].posX>>12)<<12;
    actors[4].posX += 2048;
    actors[4].posY = (actors[4].posY>>12)<<12;
    actors[4].posY += 2048;
    handleEvent(21, 0);
    buttonFire.setSequence(-1);
    cursorSprite2.restoreFrame(-1);
    cursorSprite2 = null;
    setScene(0);
  }


  /**
   * Wraps the looked-up text in "< " and " >" markers on the requested sides.
   */
  static final String formatText(int key, boolean start, boolean end) {
    String text = getString(key);
    if (start) text = "< "+text;
    if (end) text += " >";
    return text;
  }


  static final boolean isHeroIdle() {
    if (actors[0].waitTimer > 0) return false;
    return true;
  }


  /**
   * Compares cell coordinates (>>12). It returns false as soon as actor 0 stands on actor idx's
   * cell plus any offset pair. Whether the actor's own cell counts depends on neighborOffsets
   * holding {0,0}.
   */
  static final boolean isPlayerNotNear(int idx) {
    final int tx = actors[idx].posX>>12, ty = actors[idx].posY>>12;
    for (int i=0; i<neighborOffsets.length; ++i) {
      if (actors[0].posX>>12 == tx+neighborOffsets[i][0] && actors[0].posY>>12 == ty+neighborOffsets[i][1]) return false;
    }
    return true;
  }


  static final void drawMenuSceneSprites() {
    if (actors[2] == null) return;
    if (gameState==33 || gameState==39) actors[2].update();

    screenGraphics.setClip(0, 16, 208, 160);
    boolean a;
    // a decides both whether the framed box and hint sprite are drawn and whether the cursor is
    // drawn and advanced below. When it is false, hintTimer is reset to 60 and buttonFire is
    // hidden.
    if ( (a=(actors[2].parts[0].sequence != -1 && cursorActor.sequence != -1 && cursorActor.sequence < 16
        && actors[2].animId != 2 && actors[2].animId != 3 && actors[2].animId != 4 && actors[2].animId != 5 && storyProgress != 0)) ) {
      drawBox(0, 173, 144, 33, 31, 0xffffff);
      drawSprite(sprites[5], 13, 0, 182, 149);
    }
    else {
      hintTimer = 60;
      buttonFire.sequence = -1;
    }
    if ((sprites[0] != null || sprites[1] != null) && actors[2].animId != 1) {
      actors[2].updateParts(0, 0, 0, 0);
    }
    if (a) {
      // heroTileX and columnOffset are pixels; the cursor takes 8-bit fixed-point coordinates.
      cursorActor.fixedX = heroTileX << 8;
      cursorActor.fixedY = columnOffset << 8;
      cursorActor.paint(screenGraphics);
      cursorActor.advance();
    }
  }


  static final void renderGameScreen() {
    // There are three paths. While slot 2 is active, an action timer is in 0..31 or hero is set,
    // actors are not updated: the world is either redrawn live or taken from the back buffer.
    if ((actors[2] != null && actors[2].animId != 1) || (clockState >= 0 && clockState < 32) || hero != null) {
      updateCamera();
      if ((clockState >= 0 && clockState < 32) || hero != null) {
        drawWorld();
        return;
      }
      // After a level load, the world is drawn once into the back buffer by swapping
      // screenGraphics. It must be restored afterwards, or later frames would draw off screen.
      if (levelLoaded) {
        Graphics a = screenGraphics;
        screenGraphics = backGraphics;
        drawWorld();
        screenGraphics = a;
        levelLoaded = false;
      }
      screenGraphics.setClip(0, 16, 208, 160);
      screenGraphics.drawImage(backgroundImage, 0, 0, 0);
      return;
    }
    // Actor updates run only in states 33 or 39 while not paused and not over. Slot 2 is skipped
    // because drawMenuSceneSprites updates it.
    if ((gameState==33 || gameState==39) && !gameOver3 && !paused2) {
      if (leftSprite2 != null) leftSprite2.update();
      for (int i=0; i<50; ++i) {
        if (i==2) continue;
        if (actors[i] == null) continue;
        actors[i].update();
      }
      if (rightSprite2 != null) rightSprite2.update();
      if (columnIndex != 0 && mode2 != 1) updateTrailing();
      updateEffects(1);
    }
    updateCamera();
    drawWorld();
  }


  static final void setCameraAnchor(Unit target, int x, int y) {
    upSprite = target;
    // Stored with 8 fractional bits. When target is null, drawWorld and updateCamera use the
    // anchor as an absolute position.
    anchorX = x << 8;
    anchorY = y << 8;
  }


  static final void enterScene(final Unit a) {
    queueSoundPlay(0, 14, 1, 100, 0);
    // Only bit 0 is set, so only checkpointX gets the 256 (one-pixel) offset. updateCamera flips
    // its sign each frame for eight frames, then zeroes it.
    mistakes = (1<<0);
    checkpoints = 8;
    if ((mistakes&1) != 0) checkpointX = 256;
    if ((mistakes&2) != 0) checkpointY = 256;
    bonusStage = 0;
    if (a != null) hero = a;
  }


  static final void drawWorld() {
    if (images == null) return;
    int j, k;
    final int v = camX>>8, u = aimX>>8;
    if (upSprite == null) {
      j = anchorX>>8;
      k = anchorY>>8;
    } else {
      j = (upSprite.posX+anchorX)>>8;
      k = (upSprite.posY+anchorY)>>8;
    }
    // Offset of the anchor from the view centre relative to the camera. Because updateCamera
    // places camX 104 pixels before the anchor, this is normally 0. It is clamped to the map
    // extent less the 208x160 view.
    int c = (j-v)*(1)/1-(208/2);
    int d = (k-u)*(1)/1-(160/2);
    int e = viewWidth-208;
    int f = bonusScore-160;
    if (c < 0) c = 0;
    else if (c > e) c = e;
    if (d < 0) d = 0;
    else if (d > f) d = f;
    screenGraphics.setClip(0, 16, 208, 160);
    c = 0-c;
    d = 16-d;
    // When drawing into the back buffer, the static layer comes from bufferA and bufferB instead
    // of the scrolling background.
    if (screenGraphics != backGraphics) {
      scrollBackground(v, u);
      drawBackground(c, d);
    } else { drawTileLayer(bufferA, bufferB, c, d); }
    int spare0 = 0, spare1 = 0;
    int xt = v+c*(1)/1;
    int yt = u+d*(1)/1;
    int spare2 = 0, spare3 = 0;
    if (leftSprite2 != null) leftSprite2.updateParts(0, 16, xt, yt);
    for (k=0; k<50; ++k) {
      if (k==2) continue;
      if (actors[k] == null) continue;
      actors[k].updateParts(0, 16, xt, yt);
    }
    drawEffects(1, 0, 16, xt, yt);
    // This draw and the one after the layer-11 loop have complementary conditions, so when
    // columnIndex is non-zero and mode2 is not 1 the path is drawn exactly once, either under or
    // over the high layers.
    if (columnIndex != 0 && !bonusDone && mode2 != 1
        && ((actors[0].animId >= 69 && actors[0].animId <= 73) || bonusActor == null)) {
      drawPath(12, 0, 16, xt, yt);
      sprites[45].drawFrame(screenGraphics,
                        0,
                        0+(columnPhases[11]>>8)-xt,
                        16+(columnLengths[11]>>8)-yt,
                        0, 0, 0);
    }
    // Sprite animations advance only on frames when actors are being updated, so frozen frames
    // repaint without moving.
    boolean a2 = (actors[2] == null || actors[2].animId == 1 || actors[2].animId == 0) && !(clockState >= 0 && clockState < 32) && hero == null;
    Actor c2;
    // Sprites below layer 11 are drawn before the bonus overlay, the rest after it.
    for (c2=goalButton; c2 != null && c2.scratchY < 11; c2 = c2.child) {
      if (c2.sequence == -1) continue;
      c2.paint(screenGraphics);
      if (a2) c2.advance();
    }
    if (columnIndex != 0 && mode2 != 1) {
      if ((actors[0].animId < 69 || actors[0].animId > 73) && bonusActor != null || bonusDone) {
        drawPath(12, 0, 16, xt, yt);
        sprites[45].drawFrame(screenGraphics, 0, (columnPhases[11]>>8)-xt+0, (columnLengths[11]>>8)-yt+16, 0, 0, 0);
      }
    }
    int spare4 = 0, spare5 = 0;
    for (; c2 != null; c2 = c2.child) {
      // In mode2 3, actor 4's first part is skipped together with the drawSprites call that is
      // otherwise slotted in just before it.
      if (mode2 == 3 && c2 == actors[4].parts[0]) continue;
      if (c2 == actors[4].parts[0]) drawSprites(0, 16,  xt, yt);
      if (c2.sequence == -1) continue;
      c2.paint(screenGraphics);
      if (a2) c2.advance();
    }
    if (columnIndex != 0 && mode2 != 1 && actors[0].animId == 71) {
      drawBonusMeter((columnPhases[11]>>8)-xt+0, (columnLengths[11]>>8)-yt+16);
    }
    if (rightSprite2 != null) rightSprite2.updateParts(0, 16, xt, yt);
    if (badgeView != null && badgeView.sequence != -1) {
      // cameraFocusX and bonusCount (set by updateGauge) are world coordinates with 8
      // fractional bits; the scroll is subtracted in the same scale.
      badgeView.fixedX = cameraFocusX-((xt)<<8)+0;
      badgeView.fixedY = bonusCount-((yt)<<8)+(16<<8);
      badgeView.paint(screenGraphics);
      if (!gameOver3 && !paused2) badgeView.advance();
    }
    computeCamera(0, 16, xt, yt);
    // Scene 22 paints a frame around actor 4 and fills the four strips outside its bounds with
    // black. The bounds come back with 8 fractional bits, hence the >>8.
    if (dialogMode == 22) {
      // Black out everything outside the frame drawn around actor 4.
      k = (actors[4].posX>>8)-xt+0;
      int i2 = (actors[4].posY>>8)-yt+16;
      int[] bounds = new int[4];
      int frame = boostTicks==0?1:0;
      sprites[66].fillPieceBounds(bounds, frame, 0, 0, 0, 0, 0);
      sprites[66].drawFrame(screenGraphics, frame, k, i2, 0, 0, 0);
      c = k+(bounds[0]>>8);
      d = i2+(bounds[1]>>8);
      e = c+(bounds[2]>>8)-(bounds[0]>>8);
      f = d+(bounds[3]>>8)-(bounds[1]>>8);
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 208, d);
      screenGraphics.fillRect(0, f, 208, 208-f);
      screenGraphics.fillRect(0, d, c, f-d);
      screenGraphics.fillRect(e, d, 208-e, f-d);
    }
  }


  // Centers the camera on the anchor (plus any shake) and clamps it to the map bounds.
  static final void updateCamera() {
    int a;
    // actor 4 follows cameraTarget on every call, even in states where the camera does not move.
    if (cameraTarget != null) {
      actors[4].posX = cameraTarget.posX;
      actors[4].posY = cameraTarget.posY;
    }
    if (gameState==33 || gameState==39 || gameState==34) {
      a = anchorX; int b = anchorY;
      if (upSprite != null) {
        a+=upSprite.posX; b+=upSprite.posY;
      }
      if (checkpoints >= 0) {
        --checkpoints;
        if (checkpoints < 0) checkpointX = checkpointY = 0;
        else {
          if ((mistakes&1) != 0) checkpointX = -checkpointX;
          if ((mistakes&2) != 0) checkpointY = -checkpointY;
        }
      }
      // 208<<7 and 160*128 are half the view, 104 and 80 pixels, in 8-bit fixed point, so the
      // anchor lands at the view centre.
      camX=a-(208<<7); aimX=b-160*128;
      // The shake is added after the first clamp and clamped again on the second pass, so it never
      // pushes the camera past its bounds.
      for (int i=0; i<2; ++i) {
        if (camX < aimY) camX = aimY;
        else if (camX > hitBoxH) camX = hitBoxH;
        if (aimX < hitBoxW) aimX = hitBoxW;
        else if (aimX > maxCamY) aimX = maxCamY;
        if (i != 0 || checkpointX == 0) continue;
        camX+=checkpointX;
      }
      // busy is cleared once both axes move less than 64 units (a quarter pixel) since the
      // previous call, whose values prevCameraX and bestScore hold.
      if (Math.abs(camX-prevCameraX) < 64 && Math.abs(aimX-bestScore) < 64) busy = false;
      prevCameraX = camX;
      bestScore = aimX;
    }
  }


  /**
   * levelData is read as triples {low, high, value}. The result is the value of the first triple
   * with low <= storyProgress < high, or 0. For example, {0,10,3, 10,20,5} with storyProgress 12 gives 5.
   */
  static final int lookupLevelRange() {
    for (int i=0; i<levelData.length; i+=3) {
      if (storyProgress<levelData[i+0]) continue;
      if (storyProgress>=levelData[i+1]) continue;
      return levelData[i+2];
    }
    return 0;
  }


  static final void initStars() {
    checkpointTimes = new int[20];
    coinX = new int[20];
    coinY = new int[20];
    for (int i=0; i < 20; ++i) {
      checkpointTimes[i] = randomRange(0, 208);
      coinX[i] = randomRange(16, 176);
      coinY[i] = randomRange(5, 15);
    }
    // Frames left until updateStarfield's first white flash.
    coinsLeft = 100;
  }


  static final void updateStarfield() {
    if (armorPoints == 1) return;
    if (gameState == 35 || gameState == 36) return;
    if (mode2 != 2) return;
    int a = 0;
    if (coinBonus != 0) {
      int x;
      if (upSprite != null) x = upSprite.posX + anchorX;
      else x = 0;
      a = (x -= camX);
      // a is the anchor's horizontal distance from the view centre in 8-bit fixed point, turned
      // into a drift of -(a/9)>>8 pixels. For example, a=2304 gives 256>>8=1, so the drift is -1.
      // There is no drift while the camera sits at either bound.
      if (Math.abs(a -= (208)<<7) > 1) a = -((a /9)>>8);
      if (camX <= 0 || camX >= hitBoxH) a = 0;
    }
    // The drift is computed for any non-zero coinBonus, but the lines are drawn only when it is 2.
    if (coinBonus != 2) return;
    boolean b = false;
    // When the countdown reaches 2, a random draw may flash early. At 0 it always flashes and
    // reloads the countdown; lines are not drawn on flash frames.
    if (--coinsLeft == 2) {
      if (randomRange(0, 3) != 0) {
        b = true;
        screenGraphics.setColor(0xffffff);
        screenGraphics.fillRect(0, 16, 208, 160);
      }
    }
    if (coinsLeft == 0) {
      b = true;
      screenGraphics.setColor(0xffffff);
      screenGraphics.fillRect(0, 16, 208, 160);
      coinsLeft = randomRange(80, 240);
    }
    if (b) return;
    screenGraphics.setColor(0x7f969c);
    for (int i=0; i < 20; ++i) {
      // Each line falls by its own length per frame. Once past y 176 it restarts at a new x and at
      // 16 minus its length, just above the play area.
      if (coinX[i] > 176) {
        checkpointTimes[i] = randomRange(0, 208);
        coinX[i] = 16-coinY[i];
      } else {
        coinX[i] += coinY[i];
        checkpointTimes[i] += a;
      }
      // Horizontal drift wraps lines from one side of the 208-pixel width to the other.
      if (checkpointTimes[i] > (208)) checkpointTimes[i] = 0;
      else if (checkpointTimes[i] < 0) checkpointTimes[i] = (208);
      screenGraphics.drawLine(checkpointTimes[i], coinX[i], checkpointTimes[i], coinX[i]+coinY[i]);
    }
  }


  static final void initParticles() {
    for (int i=0; i<20; ++i) {
      // All 20 start at (104,104) in 8-bit fixed point. The speed factor b is 10 or 20 times a
      // sinTable entry, and index 64-c is a quarter of the 256-entry cycle away from c.
      columnHeights[i] = (104)<<8;
      columnTops[i] = (104)<<8;
      int a=randomRange(1, 2);
      int b=a*10;
      int c=randomRange(0, 256);
      columnSpeeds[i] = b*sinTable[c&0xff];
      columnBases[i] = b*sinTable[(64-c)&0xff];
    }
  }


  static final void updateParticles() {
    if (armorPoints <= 0) return;
    if (gameState==35 || gameState==36) return;
    int a2, b2;
    for (int i=0; i<20;++i) {
      a2=columnHeights[i]>>8; b2=columnTops[i]>>8;
      // A particle leaving 0..208 horizontally or 0..176 vertically restarts at the centre with
      // its velocity unchanged.
      if (b2 > 176 || b2 < 0 || a2 > 208 || a2 < 0) {
        columnHeights[i] = (104<<8);
        columnTops[i] = (104<<8);
      } else {
        columnHeights[i] += columnSpeeds[i];
        columnTops[i] += columnBases[i];
      }
      // The frame is 2 plus randomRange(0, 7), chosen again every frame.
      drawSprite(sprites[16], 2+randomRange(0, 7), 0, columnHeights[i]>>8, columnTops[i]>>8);
    }
  }


  static final void setPendingScene(final int cursor) {
    // Clears the clock and the pending-event state before storing the cursor, so no earlier event
    // carries over.
    clockTicks = 0L;
    pendingEvent = -1;
    pendingEventCount = 0;
    cursorPos = cursor;
  }
}
