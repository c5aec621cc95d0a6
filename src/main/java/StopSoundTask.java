/*
 * Runnable that stops one sound slot's player, ignoring media errors, and sets that slot's state
 * to 1.
 */
import javax.microedition.media.MediaException;

final class StopSoundTask
        implements Runnable
{

    public StopSoundTask(int soundIndex)
    {
        index = soundIndex;
    }

    public final void run()
    {
        // An empty slot keeps its current state.
        if (GameCore.getPlayers()[index] != null)
        {
            try
            {
                GameCore.getPlayers()[index].stop();
            }
            catch (MediaException _ex)
            {
            }
            GameCore.getSoundStates()[index] = 1;
        }
    }

    int index;
}
