/*
 * Speaks one interaction line with the preferred voice through speak(), and clears
 * AppState.speaking in a finally block, so a failed speech still frees the speech channel.
 * AsideTask also uses speak().
 */
package com.elvovel.livingassistant.api;

import com.elvovel.livingassistant.model.Preferences;

import config.VoiceConfig;

import state.AppState;

/** Speaks a like (id 0), gift (id 1) or welcome (id 2) line, then frees the speech channel. */
public class InteractionTask implements Runnable {
    private final VoiceThread thread;
    private final VoiceConfig config;
    private final String saveDir;
    private final String content;
    private final Preferences preferences;
    private final int id;

    public InteractionTask(VoiceThread thread, VoiceConfig config, String saveDir, String content,
                           Preferences preferences, int id) {
        this.thread = thread;
        this.config = config;
        this.saveDir = saveDir;
        this.content = content;
        this.preferences = preferences;
        this.id = id;
    }

    @Override
    public void run() {
        try {
            // id % 2 == 1 holds only for a gift (id 1), so likes and welcomes pass false and gifts
            // pass true.
            speak(thread, config, saveDir, preferences, content, id % 2 == 1);
        } finally {
            AppState.instance.speaking = false;
        }
    }

    /** Speaks text through the thread's TTS cache with the preferred voice. */
    static void speak(VoiceThread thread, VoiceConfig config, String saveDir, Preferences preferences,
                      String text, boolean isOddId) {
        // AsideTask passes the parity of the picked message index or of the rule line number
        // instead of an id.
        Preferences.Voice voice = preferences.voice;
        thread.speakCached(config, saveDir, text, voice.Speed, voice.Volume, voice.Pitch, voice.Name, isOddId);
    }
}
