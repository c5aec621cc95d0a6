/*
 * Runnable for one sound slot that, while the global volume is nonzero, stops the slot's player,
 * or asks GameCore to prepare one if the slot is empty, and then sets the slot's state to 3.
 */
import javax.microedition.media.MediaException;

final class PauseSoundTask
        implements Runnable
{

    public PauseSoundTask(int soundIndex)
    {
        index = soundIndex;
    }

    public final void run()
    {
        if (GameCore.soundVolume != 0)
        {
            if (GameCore.getPlayers()[index] == null)
            {
                GameCore.prepareSound(index);
            }
            else
            {
                try
                {
                    GameCore.getPlayers()[index].stop();
                }
                catch (MediaException _ex)
                {
                }
            }
            GameCore.getSoundStates()[index] = 3;
        }
    }

    int index;
}
