/*
 * Lets the user type the companion's host:port, starts a Connector on Connect and stops it on
 * Stop, and shows what the voice thread sends back. onCreate makes the save, human and tts folders
 * under the app's external files dir and stores their paths in the shared AppState before any
 * connection, so the voice thread and its tasks find them there. Connect stays disabled while a
 * connector runs. Stop or the broadcast sent when the connection is lost enables it again. The
 * UiHost calls arrive through MessageTask on the UI thread and append to the log or replace the
 * voice list.
 */
package com.elvovel.livingassistant.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elvovel.livingassistant.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import service.Connector;

import state.AppState;

import ui.UiHost;

import utils.AppUtils;

/** Connects to the desktop companion, and shows the voice list and what the voice thread does. */
public class MainActivity extends Activity implements UiHost {
    private EditText address;
    private Button connect;
    private TextView voices;
    private TextView log;
    /**
     * Replaced on each Connect and not cleared afterwards; it is null only before the first
     * Connect, which stop() checks.
     */
    private Connector connector;

    /** The voice thread stopped on a lost connection. */
    private final BroadcastReceiver stoppedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            connect.setEnabled(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        address = findViewById(R.id.address);
        connect = findViewById(R.id.connect);
        voices = findViewById(R.id.voices);
        log = findViewById(R.id.log);
        connect.setOnClickListener(v -> connect());
        findViewById(R.id.stop).setOnClickListener(v -> stop());

        AppState appState = AppState.instance;
        File base = getExternalFilesDir(null);
        appState.saveDir = folder(base, "save");
        appState.humanVoiceDir = folder(base, "human");
        appState.ttsCacheDir = folder(base, "tts");
        // Registered as not exported, so only broadcasts sent from inside the app reach it;
        // AppUtils.broadcastAction() names the action of the stop broadcast.
        registerReceiver(stoppedReceiver, new IntentFilter(AppUtils.broadcastAction()), RECEIVER_NOT_EXPORTED);
    }

    private static String folder(File base, String name) {
        File dir = new File(base, name);
        // The result of mkdirs is ignored: it returns false for a folder that already exists, and
        // the path is returned either way.
        dir.mkdirs();
        return dir.getPath();
    }

    @Override
    protected void onDestroy() {
        // The receiver is removed before stop(), so a stop broadcast arriving during teardown no
        // longer touches the button.
        unregisterReceiver(stoppedReceiver);
        stop();
        super.onDestroy();
    }

    private void connect() {
        // Stored in AppState before the connector starts, because Connector.run reads it from
        // there and splits it at the last colon.
        AppState.instance.connectionInfo.address = address.getText().toString().trim();
        connector = new Connector(getApplicationContext());
        // The weak reference lets the voice thread's messages reach this activity without keeping
        // it alive; MessageTask drops a message once the reference is cleared.
        connector.voiceThread.activityRef = new WeakReference<>(this);
        connector.start();
        connect.setEnabled(false);
    }

    private void stop() {
        if (connector != null) {
            // Clearing running tells the voice thread to end, and closing the socket ends the
            // connector's blocking read, so its thread ends as well.
            connector.voiceThread.running = false;
            connector.close();
        }
        connect.setEnabled(true);
    }

    @Override
    public void showMessage(Object message) {
        // An Integer is taken as a string resource id; anything else goes through String.valueOf,
        // so null shows as "null".
        log.append((message instanceof Integer ? getString((Integer) message) : String.valueOf(message)) + "\n");
    }

    @Override
    public void showVoices(List<String> voiceNames) {
        voices.setText(TextUtils.join("\n", voiceNames));
    }
}
