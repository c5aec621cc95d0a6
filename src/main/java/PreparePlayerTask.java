/*
 * Readies the Player in one slot of GameCanvas's shared arrays. It creates a Player from the
 * slot's sound bytes and MIME type if none exists, then realizes and prefetches it. With
 * startAfterPrepare it also applies the loop count (0 meaning endless) and the scaled volume, then
 * sets state 3, the value PausePlayerTask also sets, so a later StartPlayerTask begins playback
 * with these already in place. Otherwise it sets state 1, the state PlaySoundTask requires before
 * starting.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;

final class PreparePlayerTask implements Runnable {
    
    public PreparePlayerTask(int playerIndex, boolean prepareNext) {
        this.playerIndex = playerIndex;
        startAfterPrepare = prepareNext;
    }
    
    public final void run() {
        if(GameCanvas.isValidPlayer(playerIndex)) {
            int soundType = GameCanvas.getTrackIndices()[playerIndex];
            
            try {
                // Creation errors are swallowed. The slot then stays null and the check below
                // leaves the state unchanged.
                if(GameCanvas.getPlayers() != null && GameCanvas.getPlayers()[playerIndex] == null)
                    GameCanvas.getPlayers()[playerIndex] = Manager.createPlayer(new ByteArrayInputStream(GameCanvas.getSoundData()[soundType]), GameCanvas.mimeTypes[GameCanvas.getMimeTypeIndices()[soundType]]);
            }
            catch(Exception exception) {
            }
            if(GameCanvas.getPlayers()[playerIndex] != null) {
                try {
                    GameCanvas.getPlayers()[playerIndex].realize();
                    GameCanvas.getPlayers()[playerIndex].prefetch();
                }
                catch(MediaException mediaexception) {
                    // A realize or prefetch failure returns without changing the slot state.
                    return;
                }
                if(startAfterPrepare) {
                    if(GameCanvas.getLoopCounts()[playerIndex] == 0)
                        GameCanvas.getPlayers()[playerIndex].setLoopCount(-1);
                    else
                        GameCanvas.getPlayers()[playerIndex].setLoopCount(GameCanvas.getLoopCounts()[playerIndex]);
                    ((VolumeControl)((Controllable)GameCanvas.getPlayers()[playerIndex]).getControl("VolumeControl")).setLevel((GameCanvas.getVolumes()[playerIndex] * GameCanvas.volumePercent) / 100);
                    GameCanvas.getPlayerStates()[playerIndex] = 3;
                } else {
                    GameCanvas.getPlayerStates()[playerIndex] = 1;
                }
            }
        }
    }
    
    int playerIndex;
    boolean startAfterPrepare;
}
