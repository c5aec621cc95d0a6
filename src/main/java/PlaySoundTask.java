import javax.microedition.media.Controllable;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;

final class PlaySoundTask implements Runnable {
    
    public PlaySoundTask(int playerIndex)
    {   this.playerIndex = playerIndex;
    }
    
    /**
     * Skipped while volumePercent is 0. A track of -1 clears the slot's pending action and returns.
     */
    public final void run() {
        if(GameCanvas.isValidPlayer(playerIndex) && GameCanvas.volumePercent != 0) {
            if(GameCanvas.getTrackIndices()[playerIndex] == -1) {
                GameCanvas.getPendingActions()[playerIndex] = 0;
                return;
            }
            int soundIndex = GameCanvas.getTrackIndices()[playerIndex];
            // if player is not ready or not the correct player; soundIndex was just read from the
            // same entry, so in practice this rebuilds the Player whenever the slot is not in state 1.
            if(GameCanvas.getTrackIndices()[playerIndex] != soundIndex || GameCanvas.getPlayerStates()[playerIndex] != 1) {
                GameCanvas.restartPlayer(playerIndex, false);
            }
            if(GameCanvas.getPlayerStates()[playerIndex] != 1)
                return;
            // A loop count of 0 means loop forever (-1). Volume 80 with master 50 gives level 40.
            // The state becomes 2 even if start() throws.
            if(GameCanvas.getLoopCounts()[playerIndex] == 0)
                GameCanvas.getPlayers()[playerIndex].setLoopCount(-1);
            else
                GameCanvas.getPlayers()[playerIndex].setLoopCount(GameCanvas.getLoopCounts()[playerIndex]);
            ((VolumeControl)((Controllable)GameCanvas.getPlayers()[playerIndex]).getControl("VolumeControl")).setLevel((GameCanvas.getVolumes()[playerIndex] * GameCanvas.volumePercent) / 100);
            try {
                GameCanvas.getPlayers()[playerIndex].start();
            }
            catch(MediaException _ex) {
            }
            GameCanvas.getPlayerStates()[playerIndex] = 2;
        }
    }
    
    int playerIndex;
}
