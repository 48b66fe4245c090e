package com.elvovel.livingassistant.api;

import com.elvovel.livingassistant.model.Preferences;

import config.VoiceConfig;

import state.AppState;

/**
 * Speaks an aside (a random message after the time signal, then schedules the next aside) or a
 * comment reply, then frees the speech channel.
 */
public class AsideTask implements Runnable {
    private final VoiceThread thread;
    private final VoiceConfig config;
    private final String saveDir;
    private final Preferences preferences;
    private final String timeSignal;
    private final Preferences.Aside aside;
    private final String[] respText;
    private final String msg;

    /** An aside. */
    public AsideTask(VoiceThread thread, String timeSignal, VoiceConfig config, String saveDir,
                     Preferences preferences, Preferences.Aside aside) {
        this(thread, config, saveDir, preferences, timeSignal, aside, null, null);
    }

    /** A comment reply: respText is {rule line number, reply}, msg the text to speak. */
    public AsideTask(VoiceThread thread, String[] respText, VoiceConfig config, String saveDir,
                     String msg, Preferences preferences) {
        this(thread, config, saveDir, preferences, null, null, respText, msg);
    }

    private AsideTask(VoiceThread thread, VoiceConfig config, String saveDir, Preferences preferences,
                      String timeSignal, Preferences.Aside aside, String[] respText, String msg) {
        this.thread = thread;
        this.config = config;
        this.saveDir = saveDir;
        this.preferences = preferences;
        this.timeSignal = timeSignal;
        this.aside = aside;
        this.respText = respText;
        this.msg = msg;
    }

    @Override
    public void run() {
        try {
            if (aside == null) {
                InteractionTask.speak(thread, config, saveDir, preferences, msg, Integer.parseInt(respText[0]) % 2 == 1);
                return;
            }
            int index = thread.random.nextInt(aside.Messages.size());
            InteractionTask.speak(thread, config, saveDir, preferences, timeSignal + aside.Messages.get(index), index % 2 == 1);
            // Uniform over Interval[0]..Interval[1] seconds, as for the human voice.
            int interval = thread.random.nextInt(aside.Interval[1] - aside.Interval[0] + 1) + aside.Interval[0];
            thread.asideNextTime[0] = (int) (System.currentTimeMillis() / 1000) + interval;
        } finally {
            AppState.instance.speaking = false;
        }
    }
}
