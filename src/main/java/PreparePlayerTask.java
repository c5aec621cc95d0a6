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
    
    /**
     * Builds the player from the in-memory sound bytes if the slot has none, then realizes and
     * prefetches it. Errors are swallowed, and a slot still without a player keeps its state.
     */
    public final void run() {
        if(GameCore.isValidPlayer(playerIndex)) {
            int soundType = GameCore.playerSounds()[playerIndex];
            
            try {
                if(GameCore.players() != null && GameCore.players()[playerIndex] == null)
                    GameCore.players()[playerIndex] = Manager.createPlayer(new ByteArrayInputStream(GameCore.soundData()[soundType]), GameCore.soundTypes[GameCore.soundTypeIndexes()[soundType]]);
            }
            catch(Exception exception) {
            }
            if(GameCore.players()[playerIndex] != null) {
                try {
                    GameCore.players()[playerIndex].realize();
                    GameCore.players()[playerIndex].prefetch();
                }
                catch(MediaException mediaexception) {
                }
                // With startAfterPrepare the player is configured but not started here. A loop
                // count of 0 means loop forever (-1). The level is scaled by the master
                // percentage, so volume 80 with master 50 gives 40.
                if(startAfterPrepare) {
                    if(GameCore.loopCounts()[playerIndex] == 0)
                        GameCore.players()[playerIndex].setLoopCount(-1);
                    else
                        GameCore.players()[playerIndex].setLoopCount(GameCore.loopCounts()[playerIndex]);
                    ((VolumeControl)((Controllable)GameCore.players()[playerIndex]).getControl("VolumeControl")).setLevel((GameCore.volumes()[playerIndex] * GameCore.masterVolume) / 100);
                    GameCore.playerStates()[playerIndex] = 3;
                } else {
                    GameCore.playerStates()[playerIndex] = 1;
                }
            }
        }
    }
    
    int playerIndex;
    boolean startAfterPrepare;
}
