package state;

import com.elvovel.livingassistant.model.Preferences;

import config.ConnectionInfo;
import config.VoiceConfig;

import java.util.concurrent.LinkedBlockingQueue;

/** The one state shared by the activity, the connector and the voice thread. */
public class AppState {
    public static final AppState instance = new AppState();

    /** Payload lines from the companion, taken by the voice thread. */
    public final LinkedBlockingQueue<String> actionQueue = new LinkedBlockingQueue<>();
    public Preferences preferences = new Preferences();
    public VoiceConfig voiceConfig = new VoiceConfig();
    public ConnectionInfo connectionInfo = new ConnectionInfo();
    public String saveDir;
    public String humanVoiceDir;
    public String ttsCacheDir;
    /** Set on the voice thread when speech is queued, cleared by the task when it ends. */
    public volatile boolean speaking;
    /** Set on the voice thread when a human-voice clip is queued, cleared by the task when it ends. */
    public volatile boolean playingHuman;
}
