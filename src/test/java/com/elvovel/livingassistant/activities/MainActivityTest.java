/*
 * Runs the activity against a ServerSocket on loopback acting as the companion. connect() types
 * its address, clicks Connect and accepts the app's socket. send() writes one payload line, which
 * the connector offers to the action queue. The tests check three things: Connect starts the voice
 * thread and disables the button; Stop cuts a playing clip and ends the voice thread; a companion
 * that closes its socket stops the voice thread, and the stop broadcast enables Connect.
 */
package com.elvovel.livingassistant.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.elvovel.livingassistant.AppTestBase;
import com.elvovel.livingassistant.R;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The companion is a ServerSocket on loopback. */
public class MainActivityTest extends AppTestBase {

    private Socket connect(ServerSocket companion) throws Exception {
        ((EditText) activity.findViewById(R.id.address)).setText("127.0.0.1:" + companion.getLocalPort());
        activity.findViewById(R.id.connect).performClick();
        // accept() blocks until the connector's connect succeeds; a backlog of 1 suffices, since
        // only the one app socket connects.
        return companion.accept();
    }

    private void send(Socket app, String payload) throws Exception {
        OutputStream out = app.getOutputStream();
        // The connector reads by line, so the newline ends the payload; without it the line would
        // stay in the reader.
        out.write((payload + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    @Test
    public void connectStartsTheVoiceThreadAndFeedsIt() throws Exception {
        try (ServerSocket companion = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket app = connect(companion)) {
            // [4, name] is the introduction payload; the log is expected to begin with the startup
            // prompt logged before it.
            send(app, "[4, \"intro.mp3\"]");
            waitForLog(activity.getString(R.string.prompt_playing_introduction));
            assertTrue(log().startsWith(activity.getString(R.string.prompt_voice_startup)));
            assertTrue(state.connectionInfo.connected);
            assertFalse(activity.findViewById(R.id.connect).isEnabled());
        }
    }

    @Test
    public void stopCutsOffTheClipAndStopsTheVoice() throws Exception {
        // A 60 s clip is still playing when Stop is clicked, so speaking clearing soon after shows
        // the clip was cut off, not finished.
        clipMillis = 60000;
        state.preferences.introduction.Voices.add("intro.mp3");
        // Introduction clips are looked up by bare name in humanVoiceDir, so the file must exist
        // there.
        new File(state.humanVoiceDir, "intro.mp3").createNewFile();
        try (ServerSocket companion = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket app = connect(companion)) {
            send(app, "[4, \"intro.mp3\"]");
            waitFor(() -> !played.isEmpty());
            activity.findViewById(R.id.stop).performClick();
            waitFor(() -> !state.speaking);
            waitForLog(activity.getString(R.string.prompt_voice_shutdown));
            assertTrue(activity.findViewById(R.id.connect).isEnabled());
        }
    }

    @Test
    public void aLostCompanionStopsTheVoiceAndEnablesConnect() throws Exception {
        try (ServerSocket companion = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Closing the accepted socket at once gives the connector end of stream, so it marks
            // the connection down; the voice thread then stops, and its broadcast enables Connect.
            connect(companion).close();
            waitForLog(activity.getString(R.string.prompt_voice_shutdown));
            assertFalse(state.connectionInfo.connected);
            waitFor(() -> activity.findViewById(R.id.connect).isEnabled());
        }
    }
}
