import javax.microedition.media.Controllable;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;

final class PlaySoundTask implements Runnable {
    
    public PlaySoundTask(int playerIndex)
    {   this.playerIndex = playerIndex;
    }
    
    /**
     * Skipped while masterVolume is 0. A sound of -1 clears the active flag and returns.
     */
    public final void run() {
        if(GameCore.isValidPlayer(playerIndex) && GameCore.masterVolume != 0) {
            if(GameCore.playerSounds()[playerIndex] == -1) {
                GameCore.playerActive()[playerIndex] = 0;
                return;
            }
            int soundIndex = GameCore.playerSounds()[playerIndex];
            // if player is not ready or not the correct player
            if(GameCore.playerSounds()[playerIndex] != soundIndex || GameCore.playerStates()[playerIndex] != 1) {
                GameCore.preparePlayer(playerIndex, false);
            }
            // A loop count of 0 means loop forever (-1). Volume 80 with master 50 gives level 40.
            // The state becomes 2 even if start() throws.
            if(GameCore.loopCounts()[playerIndex] == 0)
                GameCore.players()[playerIndex].setLoopCount(-1);
            else
                GameCore.players()[playerIndex].setLoopCount(GameCore.loopCounts()[playerIndex]);
            ((VolumeControl)((Controllable)GameCore.players()[playerIndex]).getControl("VolumeControl")).setLevel((GameCore.volumes()[playerIndex] * GameCore.masterVolume) / 100);
            try {
                GameCore.players()[playerIndex].start();
            }
            catch(MediaException _ex) {
            }
            GameCore.playerStates()[playerIndex] = 2;
        }
    }
    
    int playerIndex;
}
