/*
 * Drives a two-slot sound system and a paged text screen on a 208-pixel-square canvas. Callers
 * queue a numeric action per slot in pendingActions, and processPendingActions runs each one on
 * its own thread (a task class: PreparePlayerTask, PlaySoundTask, StopPlayerTask, PausePlayerTask,
 * StartPlayerTask), which creates, starts, stops or pauses that slot's Player and records the
 * outcome in playerStates. Those changes therefore land later and out of order with the caller.
 * The getter methods hand those tasks the shared static arrays. drawScreen and scrollMenu page
 * through 95 table strings, fifteen at a time, with audioState holding the first visible index.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
  // Runs each queued sound request of both player slots on its own thread.
  static final void processPendingActions() {
    // The arrays may not be allocated yet, so no request can be run.
    if (pendingActions == null) return;
    
    for (int i = 0; i < 2; ++i) {
      try {
        // Requests are fire-and-forget: the thread is started and the loop moves on without
        // waiting for its result.
        if (pendingActions[i] != 0) {
          switch (pendingActions[i]) {
            case 1:
              // A plain create leaves the slot in state 1; only action 6 primes loop count and
              // volume.
              (new Thread(new PreparePlayerTask(i, false))).start();
              break;
            case 2:
              (new Thread(new PlaySoundTask(i))).start();
              break;
            case 3:
              (new Thread(new StopPlayerTask(i))).start();
              break;
            case 4:
              (new Thread(new PausePlayerTask(i))).start();
              break;
            case 5:
              (new Thread(new StartPlayerTask(i))).start();
              break;
            case 6:
              (new Thread(new PreparePlayerTask(i, true))).start();
          }
          // Cleared right after launching so the same request is never dispatched twice on a later
          // call.
          pendingActions[i] = 0;
        }
      } catch (Exception e) {
      }
    }
  }
  
    
  /**
   * Reports STARTED players as active, and PREFETCHED (300) ones too unless startedOnly is set.
   */
  static final boolean isPlayerActive(int playerSlot, boolean startedOnly) {
    if (players[playerSlot] == null) {
      return false;
    } else {
      boolean active = false;
      if (players[playerSlot].getState() == 400) {
        active = true;
      }
    
      if (!startedOnly && players[playerSlot].getState() == 300) {
        active = true;
      }
      return active;
    }
  }
  
  /**
   * Steps down stop → deallocate → close in that order; stop leaves a player PREFETCHED, which is
   * why the second check can then deallocate it.
   */
  static final void releasePlayer(int playerSlot) {
    if (players[playerSlot] != null) {
      try {
        if (players[playerSlot].getState() == 400) {
          players[playerSlot].stop();
        }
        if (players[playerSlot].getState() == 300) {
          players[playerSlot].deallocate();
        }
        players[playerSlot].close();
      } catch (MediaException e) {
      }
      players[playerSlot] = null;
      // Requests collection and yields right away so the closed player's resources can be
      // reclaimed before another is made.
      System.gc();
      Thread.yield();
    }
    // Also drops any queued request so a stale action cannot target the now-empty slot.
    playerStates[playerSlot] = 0;
    pendingActions[playerSlot] = 0;
  }
  
  static final void updateAllPlayers() {
    for (int i = 0; i < 2; ++i) {
      // Sends requestSoundStop to slot 0, then slot 1.
      requestSoundStop(i);
    }
  }
  
  /**
   * Frees slot 0 while slot 1 has a queued play of a non-WAV track that has not started, then
   * restores slot 0 once slot 1 is idle.
   */
  static final void updateWavPlayback() {
    boolean loopPlaying = false;
    if (players[0] == null) {
      return;
    }
    if (players[1] != null) {
      loopPlaying = isPlayerActive(1, true);
    } else {
      loopPlaying = false;
    }
    // Slot 1 counts as playing only when STARTED, so a merely prefetched slot 1 still lets this
    // branch run.
    if (isPlayerActive(0, false) && pendingActions[1] == 2 && !loopPlaying) {
      if (mimeTypes[blockOffsets[playerLoops[1]]] != "audio/x-wav") {
        pauseSound(0);
        try {
          if (players[0] != null && players[0].getState() == 300) {
            players[0].deallocate();
          }
          if (players[1] != null && players[1].getState() == 400) {
            players[1].stop();
          }
          if (players[1] != null && players[1].getState() == 300) {
            players[1].deallocate();
          }
        } catch (MediaException e) {
        }
        // Marks that slot 0 was torn down here and must be prefetched and resumed later.
        cacheReady = true;
      } 
    } else if (!isPlayerActive(0, false) && !loopPlaying && cacheReady) {
      try {
        players[0].prefetch();
      } catch (MediaException e) {
      }
   resumeSound(0);
      cacheReady = false;
    }
  }
    /**
     * Resets the text screen: reloads table "/23" with argument 1 and rewinds the scroll offset to
     * the first page.
     */
    public static final void resetMenu() {
        font.currentPalette = 1;
        loadStringTable("/23", 1);
        selectedRow = 0;
        depth = 0;
        audioState = 0;
    }

    public static final void drawScreen(Graphics g) {
        // Draws a 20-pixel header band, a 168-pixel black body from y 20 to 188, and a 20-pixel
        // footer band.
        g.setClip(0, 0, 208, 208);
        g.setColor(4013390);

        g.fillRect(0, 0, 208, 20);
        g.setColor(0);
        g.fillRect(0, 20, 208, 168);
        g.setColor(4013390);
        g.fillRect(0, 188, 208, 20);

        // x 104 is the screen centre; anchor 17 is Graphics.HCENTER | Graphics.TOP.
        font.drawText(g, getString(98), 104, 4, 17);

        drawSoftKeyLabels(g, getString(96), getString(97));
        
        g.setColor(0);
        // Clears the body again after the labels are drawn, then clips so list text stays between
        // the bands.
        g.fillRect(0, 20, 208, 168);
        
        g.setClip(0, 20, 208, 168);
        
        String s, vers;
        int l;

        // Shows up to fifteen rows starting at audioState.
        for (int i = GameCanvas.audioState; i < GameCanvas.audioState + 15; i++) {
            // Ten pixels per row from y 29, e.g. audioState 15 and i 17 give row 2 at y 49.
            l = 29 + (i - GameCanvas.audioState) * 10;
            s = getString(i);
            // String 3 gets the MIDlet-Version application property appended.
            if (i == 3) {
                vers = ((MIDlet) GloftCATZ.instance).getAppProperty("MIDlet-Version");
                s = s + " " + vers;
            }
            font.drawText(g, s, 104, l, 17);
            // Indices run 0 to 94, so the last page (start 90) stops after five rows.
            if (i + 1 >= 95) {
                return;
            }
        }
    }
    private static void scrollMenu(Graphics g) {
        // A negative key byte advances one page: starts go 0, 15, … 90, and from 90 (90 + 15 ≥ 95)
        // wrap back to 0.
        if(keyStates[15] < 0) {
            if(audioState + 15 < 95)
                audioState += 15;
            else
                audioState = 0;
        }
        else if(keyStates[14] < 0) {
            // Key 14 is checked only when key 15 is not negative; it reloads "/23" with argument
            // 0, sets bits 1 and 2 of dirtyFlags2, switches gameState to 15, and returns without
            // drawing.
            loadStringTable("/23", 0);
            dirtyFlags2 |= 0x2 | 0x1;
            gameState = 15;
            return;
        }
        
        drawScreen(g);
    }
  static final int[] getTrackIndices() {
    return playerLoops;
  }
  
  static final Player[] getPlayers() {
    return players;
  }
  
  static final byte[][] getSoundData() {
    return soundData;
  }
  
  static final int[] getMimeTypeIndices() {
    return blockOffsets;
  }
  
  static final int[] getLoopCounts() {
    return loopCounts;
  }
  
  static final int[] getVolumes() {
    return playerVolumes;
  }
  
  static final int[] getPlayerStates() {
    return playerStates;
  }
  
  static final int[] getPendingActions() {
    return pendingActions;
  }
  
  /**
   * True for the two player slots, 0 and 1; every sound task checks its slot with it first.
   */
  static final boolean isValidPlayer(int playerSlot) {
    return playerSlot >= 0 && playerSlot < 2;
  }
  
  /**
   * Forwards to createPlayer with the same arguments; play requests call this to rebuild a slot.
   */
  static final void restartPlayer(int playerSlot, boolean startedOnly) {
    createPlayer(playerSlot, startedOnly);
  }
}
