package go.dev.newui.objects;

import android.content.Context;
import android.media.MediaPlayer;

import go.dev.matchandtalk.R;

/**
 * Plays one looping call tone at a time: the ring of an incoming call (playCalling) or the tone a
 * caller hears while waiting for an answer (playCallWaiting). closeRingtone stops whichever is
 * playing and does nothing when none is.
 */
public class RingToneManager {
    private static RingToneManager instance;

    private MediaPlayer player;

    public static RingToneManager getInstance() {
        if (instance == null) instance = new RingToneManager();
        return instance;
    }

    public void playCalling(Context context) {
        play(context, R.raw.calling_tone);
    }

    public void playCallWaiting(Context context) {
        play(context, R.raw.waiting_tone);
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void closeRingtone() {
        if (player == null) return;
        if (player.isPlaying()) player.stop();
        player.release();
        player = null;
    }

    private void play(Context context, int tone) {
        closeRingtone();
        // create gives null when the tone cannot be opened; then nothing plays.
        player = MediaPlayer.create(context, tone);
        if (player == null) return;
        player.setLooping(true);
        player.start();
    }
}
