/*
 * Builds a SoundPool that plays at most two sounds at once, tagged as game sonification audio. The
 * constructor queues the move sound and the timer-warning sound for loading. It maps each raw
 * resource id to the pool's sound id, so play can look the id up.
 */
package score;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.SparseIntArray;

import res.RawIds;

/**
 * Plays the game's short sounds, loaded once when the player is made.
 */
public class SoundPlayer {
    private SoundPool soundPool;
    private SparseIntArray soundIds = new SparseIntArray();

    public SoundPlayer(Context context) {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder()
                .setMaxStreams(2)
                .setAudioAttributes(attributes)
                .build();
        int[] sounds = {RawIds.moveSound, RawIds.timerWarning};
        for (int sound : sounds) {
            // load returns the pool's sound id at once, while decoding goes on in the background.
            soundIds.put(sound, soundPool.load(context, sound, 1));
        }
    }

    // An unknown sound is ignored; SoundPool skips one still loading.
    public void play(int rawResId) {
        // SparseIntArray.get gives 0 for a key that was never put, so 0 marks a sound not loaded
        // here.
        int soundId = soundIds.get(rawResId);
        if (soundId != 0) {
            // Full volume on both channels, priority 1, no loop (0) and normal rate (1f).
            soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
        }
    }
}
