/**
 * Runnable that asks GameCore to reload one sound slot, then sets that slot's state to 3.
 */
final class ReloadSoundTask
        implements Runnable
{

    public ReloadSoundTask(int soundIndex)
    {
        index = soundIndex;
    }

    public final void run()
    {
        GameCore.reloadSound(index);
        GameCore.getSoundStates()[index] = 3;
    }

    int index;
}
