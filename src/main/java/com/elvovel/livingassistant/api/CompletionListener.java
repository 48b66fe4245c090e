package com.elvovel.livingassistant.api;

import android.media.MediaPlayer;

import java.util.concurrent.atomic.AtomicBoolean;

/** Sets done when the clip has played to its end. */
public class CompletionListener implements MediaPlayer.OnCompletionListener {
    private final AtomicBoolean done;

    /** id tells the players apart; playAudio passes 0. */
    public CompletionListener(int id, AtomicBoolean done) {
        this.done = done;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        done.set(true);
    }
}
