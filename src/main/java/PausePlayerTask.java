import javax.microedition.media.MediaException;

final class PausePlayerTask implements Runnable {
    
    public PausePlayerTask(int playerIndex)
    {   this.playerIndex = playerIndex;
    }
    
    /**
     * stop() keeps the media position, so a later start() resumes. The slot is marked 3 even if
     * stop() throws. No null check here, so a pause on an empty slot throws inside the thread
     * and the state stays as it was.
     */
    public final void run() {
        if(GameCanvas.isValidPlayer(playerIndex)) {
            try {
                GameCanvas.getPlayers()[playerIndex].stop();
            }
            catch(MediaException _ex) {
            }
            GameCanvas.getPlayerStates()[playerIndex] = 3;
        }
    }
    
    int playerIndex;
}
