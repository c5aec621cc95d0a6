/*
 * Runnable that gets one sound slot's player ready: it creates the player from stored bytes when
 * the slot is empty, then realizes and prefetches it. With applySettings it also applies the loop
 * count and volume and sets the slot's state to 3; otherwise the state becomes 1.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;

final class PrepareSoundTask
        implements Runnable
{

    public PrepareSoundTask(int soundIndex, boolean applySettings)
    {
        index = soundIndex;
        this.applySettings = applySettings;
    }

    public final void run()
    {
        // The slot maps to a data id, which selects both the byte array and the index of its
        // content type string.
        int soundData = GameCore.getSoundIds()[index];
        try
        {
            if ((GameCore.getPlayers() != null) && (GameCore.getPlayers()[index] == null))
            {
                GameCore.getPlayers()[index] = Manager.createPlayer(new ByteArrayInputStream(GameCore.getSoundData()[soundData]), GameCore.soundTypes[GameCore.getSoundTypeIndexes()[soundData]]);
            }
        }
        catch (Exception _ex)
        {
        }
        // Creation errors are swallowed, so a slot that is still empty here is left unchanged.
        if (GameCore.getPlayers()[index] != null)
        {
            try
            {
                GameCore.getPlayers()[index].realize();
                GameCore.getPlayers()[index].prefetch();
            }
            catch (MediaException _ex)
            {
                return;
            }
            // Apply loop count and volume so the player is ready to start
            if (applySettings)
            {
                if (GameCore.getLoopCounts()[index] == 0)
                {
                    // A stored count of 0 becomes -1, the MMAPI value for looping forever.
                    GameCore.getPlayers()[index].setLoopCount(-1);
                }
                else
                {
                    GameCore.getPlayers()[index].setLoopCount(GameCore.getLoopCounts()[index]);
                }
                ((VolumeControl) ((Controllable) GameCore.getPlayers()[index]).getControl("VolumeControl")).setLevel(GameCore.getVolumes()[index] * GameCore.soundVolume / 100);
                // The volume set above is scaled by the global percentage, e.g. 80 * 50 / 100 =
                // 40.
                GameCore.getSoundStates()[index] = 3;
                return;
            }
            GameCore.getSoundStates()[index] = 1;
        }
    }

    int index;
    boolean applySettings;
}
