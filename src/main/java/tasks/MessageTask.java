package tasks;

import android.app.Activity;

import com.elvovel.livingassistant.api.VoiceThread;

import java.util.List;

import ui.UiHost;

/**
 * A message for the activity: code 6 shows data in the log, code 8 shows data as the voice list.
 * Made with the voice thread as owner, it runs on the scheduler and hands itself to the activity's
 * UI thread.
 */
public class MessageTask implements Runnable {
    private Object owner;
    private final int code;
    private final Object data;

    public MessageTask(Object owner, int code, Object data) {
        this.owner = owner;
        this.code = code;
        this.data = data;
    }

    @Override
    public void run() {
        if (owner instanceof VoiceThread) {
            VoiceThread thread = (VoiceThread) owner;
            Object activity = thread.activityRef == null ? null : thread.activityRef.get();
            if (activity == null)
                return;
            owner = activity;
            ((Activity) activity).runOnUiThread(this);
            return;
        }
        UiHost host = (UiHost) owner;
        if (code == 6)
            host.showMessage(data);
        else if (code == 8)
            host.showVoices((List<String>) data);
    }
}
