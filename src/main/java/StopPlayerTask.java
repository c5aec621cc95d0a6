import javax.microedition.media.MediaException;

final class StopPlayerTask implements Runnable {
    
    public StopPlayerTask(int playerIndex)
    {   this.playerIndex = playerIndex;
    }
    
    /**
     * Does nothing without a valid slot or player. The state becomes 1 even when stop() throws.
     */
    public final void run() {
        if(GameCore.isValidPlayer(playerIndex)) {
            if(GameCore.players()[playerIndex] == null)
                return;
            try {
                GameCore.players()[playerIndex].stop();
            }
            catch(MediaException _ex) {
            }
            GameCore.playerStates()[playerIndex] = 1;
        }
    }
    
    int playerIndex;
}
