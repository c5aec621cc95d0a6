/*
 * Stops the Player in one slot of GameCanvas's arrays and marks it state 1, the prepared state
 * PlaySoundTask needs. An empty slot is left untouched.
 */
import javax.microedition.media.MediaException;

final class StopPlayerTask implements Runnable {
    
    public StopPlayerTask(int playerIndex)
    {   this.playerIndex = playerIndex;
    }
    
    public final void run() {
        if(GameCanvas.isValidPlayer(playerIndex)) {
            if(GameCanvas.getPlayers()[playerIndex] == null)
                return;
            try {
                GameCanvas.getPlayers()[playerIndex].stop();
            }
            catch(MediaException _ex) {
            }
            GameCanvas.getPlayerStates()[playerIndex] = 1;
        }
    }
    
    int playerIndex;
}
