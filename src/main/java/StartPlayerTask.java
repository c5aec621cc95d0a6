import javax.microedition.media.MediaException;

final class StartPlayerTask implements Runnable {
    
    public StartPlayerTask(int playerIndex)
    {   this.playerIndex = playerIndex;
    }
    
    public final void run() {
        // Skipped entirely while volumePercent is 0. The state becomes 2 even if start() throws.
        // Resumes without reapplying loop count or volume, relying on what the earlier create or
        // play set.
        if(GameCanvas.isValidPlayer(playerIndex) && GameCanvas.volumePercent != 0) {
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
