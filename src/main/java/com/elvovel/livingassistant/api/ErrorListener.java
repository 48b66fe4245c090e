package com.elvovel.livingassistant.api;

import android.media.MediaPlayer;

import java.util.concurrent.atomic.AtomicBoolean;

/** Sets done when the player fails, so playAudio stops waiting. */
public class ErrorListener implements MediaPlayer.OnErrorListener {
    private final AtomicBoolean done;

    public ErrorListener(AtomicBoolean done) {
        this.done = done;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        done.set(true);
        return true;
    }
}
