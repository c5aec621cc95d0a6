/*
 * Drives two sound slots, 0 and 1, each backed by a Mobile Media API Player built from an
 * in-memory clip, alongside static game-state fields. Parallel static arrays indexed by slot hold
 * the clip index, loop count, volume percentage, mode and one queued action code. cacheLimit acts
 * as a master volume percentage, and a zero value makes playSound and resumePlayer do nothing.
 * runPendingActions turns each queued code into a task run on its own thread and then clears it.
 * The getters hand those tasks the live arrays.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCore extends Canvas implements Runnable {
	static int frameCounter;
	static int rowHeight;
	static int activeCount;
	static int minDistance = Integer.MAX_VALUE;
	static int score;
	static int level;
	static int screenId;
	static int enemyCount;
	static int fadeTarget;
	static int fadeCounter;
	static byte[] mapData;
	static int mapWidth;
	static byte[] keyStates = new byte[5];
	static int[] actionQueue = new int[4];
	static byte[] bufferBytes = new byte[6];
	static int[][] exitPoints = new int[2][2];
	static SpriteNode coinSprite;
	static SpriteSheet ambientTile;
	static int[] menuXs;
	static int bgState;
	static int bonusTimer2;
	static int bgSpeedX;
	static final String[] mimeTypes;
	static int cacheLimit;
	/**
	 * Indexed by clip index; cachedIds maps the same clip index to an entry of mimeTypes.
	 */
	private static byte[][] soundData;
	private static int[] cachedIds;
	static boolean resourceLoaded;
	private static Player[] players;
	private static int[] pendingActions;
	private static int[] playerSection;
	/**
	 * Mode values set here: 0 closed, 1 prepared without looping, 2 started, 3 prepared with
	 * looping or reset.
	 */
	private static int[] playerMode;
	private static int[] playerVolume;
	private static int[] loopCounts;
	static boolean musicActive;

	/**
	 * A Player is built only for an empty slot; a creation failure is swallowed and leaves the
	 * slot null, so the steps below are skipped.
	 */
	private static void preparePlayer(int index, boolean loop) {
		int soundIndex = playerSection[index];
		try {
			if ((players != null) && (players[index] == null)) {
				players[index] = Manager.createPlayer(new ByteArrayInputStream(soundData[soundIndex]),
						mimeTypes[cachedIds[soundIndex]]);
			}
		} catch (Exception ex) {
		}
		if (players[index] != null) {
			try {
				players[index].realize();
				players[index].prefetch();
			} catch (MediaException ex) {
				players[index].close();
				players[index] = null;
				return;
			}
			if (loop) {
				// A stored loop count of 0 means endless, which the Player expresses as -1.
				if (loopCounts[index] == 0) {
					players[index].setLoopCount(-1);
				} else {
					players[index].setLoopCount(loopCounts[index]);
				}
				((VolumeControl) (((Controllable) players[index]).getControl("VolumeControl")))
						.setLevel((playerVolume[index] * cacheLimit) / 100);
				playerMode[index] = 3;
			} else {
				playerMode[index] = 1;
			}
		}
	}

	/**
	 * A slot with no clip (-1) only drops its queued action.
	 */
	static void playSound(int index) {
		if (cacheLimit != 0) {
			if (playerSection[index] == -1) {
				pendingActions[index] = 0;
				return;
			}
			int soundIndex = playerSection[index];
			// The player is rebuilt only when the slot is not already in mode 1.
			if ((playerSection[index] != soundIndex) || (playerMode[index] != 1)) {
				preparePlayer(index, false);
			}
			if (players[index] == null) {
				return;
			}
			if (loopCounts[index] == 0) {
				players[index].setLoopCount(-1);
			} else {
				players[index].setLoopCount(loopCounts[index]);
			}
			((VolumeControl) (((Controllable) players[index]).getControl("VolumeControl")))
					.setLevel((playerVolume[index] * cacheLimit) / 100);
			try {
				players[index].start();
			} catch (MediaException ex) {
			}
			playerMode[index] = 2;
		}
	}

	/**
	 * Rescales both slots against the new master; cacheLimit is stored even if a control call
	 * throws partway through.
	 */
	private static void applyVolume(int volume, boolean play) {
		try {
			for (int i = 0; i < 2; i++) {
				if (players[i] != null) {
					((VolumeControl) (((Controllable) players[i]).getControl("VolumeControl")))
							.setLevel((playerVolume[i] * volume) / 100);
					if (play) {
						if (volume == 0) {
							GameCore.startSound(i);
						} else if (players[i].getState() == 300) {
							GameCore.finishSound(i);
						}
					}
				}

			}
		} catch (Exception ex) {
		}
		cacheLimit = volume;
	}

	private static void resetPlayer(int index) {
		closePlayer(index);
		// This must follow closePlayer, which would otherwise leave the mode at 0.
		playerMode[index] = 3;
	}

	private static void resumePlayer(int index) {
		if (cacheLimit != 0) {
			if (players[index] == null) {
				playSound(index);
			} else {
				try {
					players[index].start();
				} catch (MediaException ex) {
				}
			}
			playerMode[index] = 2;
		}
	}

	/**
	 * Every code runs on a new thread so the caller never waits on media calls; the slot's code is
	 * cleared even when starting the thread throws.
	 */
	private static void runPendingActions() {
		if (pendingActions == null) {
			return;
		}
		for (int i = 0; i < 2; i++) {
			try {
				if (pendingActions[i] != 0) {
					int queuedAction = pendingActions[i];
					switch (queuedAction) {
					case 1:
						new Thread(new PrepareSoundTask(i, false)).start();
						break;

					case 2:
						new Thread(new PlaySoundTask(i)).start();
						break;

					case 3:
						new Thread(new StopSoundTask(i)).start();
						break;

					case 4:
						new Thread(new ReloadSoundTask(i)).start();
						break;

					case 5:
						new Thread(new PauseSoundTask(i)).start();
						break;

					case 6:
						new Thread(new PrepareSoundTask(i, true)).start();
						break;
					}
					pendingActions[i] = 0;
				}
			} catch (Exception ex) {
			}
			pendingActions[i] = 0;
		}
		// musicActive is true only when screenId is within 15..30 and slot 0 is started.
		if (((screenId < 15) || (screenId > 30)) || !GameCore.isPlayerActive(0, true)) {
			musicActive = false;
		} else {
			musicActive = true;
		}
	}

	/**
	 * Strict mode accepts only STARTED (400); non-strict also accepts PREFETCHED (300).
	 */
	private static boolean isPlayerActive(int index, boolean strict) {
		if (players[index] == null) {
			return false;
		}
		boolean active = false;
		if (players[index].getState() == 400) {
			active = true;
		}
		if (!strict && (players[index].getState() == 300)) {
			active = true;
		}
		return active;
	}

	/**
	 * Stops, frees and closes the Player, then nulls the slot so the next prepare builds a fresh
	 * one.
	 */
	static void closePlayer(int index) {
		if (players[index] != null) {
			try {
				players[index].stop();
				players[index].deallocate();
				players[index].close();
			} catch (MediaException ex) {
			}
			players[index] = null;
		}
		playerMode[index] = 0;
		pendingActions[index] = 0;
	}

	private static void updateAllPlayers() {
		for (int i = 0; i < 2; i++) {
			GameCore.stopSound(i);
		}
	}

	private static void updateWavState() {
		if ((players[0] == null) && !resourceLoaded) {
			return;
		}
		boolean wasActive = false;
		if (players[1] != null) {
			wasActive = GameCore.isPlayerActive(1, true);
		}
		// Slot 0 is closed only when it is playing or prefetched, slot 1 has a queued play (2) but
		// is not started, and slot 1's clip type differs from the wav entry; resourceLoaded
		// records this.
		if (isPlayerActive(0, false) && (pendingActions[1] == 2) && !wasActive) {
			if (mimeTypes[cachedIds[playerSection[1]]] != "audio/x-wav") {
				resetPlayer(0);
				resourceLoaded = true;
				return;
			}
		} else if (!isPlayerActive(0, false) && !wasActive) {
			// Once both slots are idle, a set flag re-prefetches and resumes slot 0 and then
			// clears the flag.
			if (resourceLoaded) {
				try {
					if (players[0] != null) {
						players[0].prefetch();
					}
				} catch (MediaException ex) {
				}
				resumePlayer(0);
				resourceLoaded = false;
			}
		}
	}

	/**
	 * These return the arrays themselves, so writes by callers change this class's state.
	 */
	static int[] getSoundIndex() {
		return playerSection;
	}

	static Player[] getPlayers() {
		return players;
	}

	static byte[][] getSoundData() {
		return soundData;
	}

	static int[] getMimeTypeIndex() {
		return cachedIds;
	}

	static int[] getLoopCounts() {
		return loopCounts;
	}

	static int[] getVolumes() {
		return playerVolume;
	}

	static int[] getStates() {
		return playerMode;
	}

	static int[] getPendingActions() {
		return pendingActions;
	}

	/**
	 * With play true the player also gets its loop count and volume, and is marked mode 3.
	 */
	static void prepareSound(int index, boolean play) {
		preparePlayer(index, play);
	}

}
