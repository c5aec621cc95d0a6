import javax.microedition.media.MediaException;

final class StartPlayerTask implements Runnable {
    
    public StartPlayerTask(int playerIndex)
    {   this.playerIndex = playerIndex;
    }
    
    public final void run() {
        // Skipped entirely while masterVolume is 0. The state becomes 2 even if start() throws.
        if(GameCore.isValidPlayer(playerIndex) && GameCore.masterVolume != 0) {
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
