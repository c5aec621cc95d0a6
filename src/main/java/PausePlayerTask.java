import javax.microedition.media.MediaException;

final class PausePlayerTask implements Runnable {
    
    public PausePlayerTask(int playerIndex)
    {   this.playerIndex = playerIndex;
    }
    
    /**
     * stop() keeps the media position, so a later start() resumes. The slot is marked 3 even if
     * stop() throws.
     */
    public final void run() {
        if(GameCore.isValidPlayer(playerIndex)) {
            try {
                GameCore.players()[playerIndex].stop();
            }
            catch(MediaException _ex) {
            }
            GameCore.playerStates()[playerIndex] = 3;
        }
    }
    
    int playerIndex;
}
