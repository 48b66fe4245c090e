package com.elvovel.livingassistant.api;

import java.io.File;

import state.AppState;

/**
 * Plays a clip at the thread's volume. Type 0 is a human-voice clip, given as its path, and frees
 * the human-voice channel; type 1 is an introduction clip, looked up in humanVoiceDir by its bare
 * file name, and frees the speech channel.
 */
public class AudioPlayTask implements Runnable {
    private final VoiceThread thread;
    private final String file;
    private final int type;

    public AudioPlayTask(VoiceThread thread, String file, int type) {
        this.thread = thread;
        this.file = file;
        this.type = type;
    }

    @Override
    public void run() {
        AppState appState = AppState.instance;
        String path = type == 0 ? file : appState.humanVoiceDir + "/" + new File(file.replace('\\', '/')).getName();
        try {
            thread.playAudio(path, thread.volume, false);
        } finally {
            if (type == 0)
                appState.playingHuman = false;
            else
                appState.speaking = false;
        }
    }
}
