package com.eltato.pacecontrol;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * The class provides an interface for playing sounds.
 */
public class SoundPlayer {
    private final SoundPool soundPool;
    private final SparseIntArray soundIds;

    /**
     * Initialize a new SoundPlayer instance.
     *
     * @param context
     *     Application context for opening sound files.
     * @param resourceIds
     *     Array of sound file resource identifiers that will be loaded by SoundPool.
     */
    public SoundPlayer(Context context, int[] resourceIds) {
        // One stream at a time. Sounds load asynchronously, so a play call made before loading
        // completes produces no sound.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

        soundIds = new SparseIntArray(resourceIds.length);

        for (int resourceId : resourceIds)
            soundIds.put(resourceId, soundPool.load(context, resourceId, 1));
    }

    /**
     * Play the sound with the given resource identifier at maximum volume.
     * @param resourceId Resource identifier of the sound file passed to the constructor.
     */
    public void playSound(int resourceId) {
        playWithVolume(resourceId, 1.0f);
    }

    /**
     * Play the sound with the given resource identifier.
     * @param resourceId Resource identifier of the sound file passed to the constructor.
     * @param volume Both left and right volume of sound playback.
     */
    public void playWithVolume(int resourceId, float volume) {
        // A resource not passed to the constructor yields 0, which is not a loaded sound ID, so
        // nothing plays.
        int soundId = soundIds.get(resourceId);
        soundPool.play(soundId, volume, volume, 1, 0, 1);
    }

    /**
     * Release used resources and allow use of soundPool by other applications.
     */
    public void release() {
        // The player cannot play after this; a new instance is needed.
        soundIds.clear();
        soundPool.release();
    }
}
