package service;

import android.content.Context;
import android.content.Intent;

import com.elvovel.livingassistant.api.VoiceThread;

import config.ConnectionInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import state.AppState;

/**
 * The TCP client of the desktop companion. It hosts the voice thread, starts it once the
 * connection is tried, and offers every line the companion sends to AppState.actionQueue.
 */
public class Connector extends Thread implements ServiceHost {
    public final VoiceThread voiceThread;
    private final Context context;
    private final Socket socket = new Socket();

    public Connector(Context context) {
        this.context = context;
        voiceThread = new VoiceThread(0, 100, this, context);
    }

    @Override
    public void run() {
        ConnectionInfo info = AppState.instance.connectionInfo;
        try {
            int colon = info.address.lastIndexOf(':');
            socket.connect(new InetSocketAddress(info.address.substring(0, colon),
                    Integer.parseInt(info.address.substring(colon + 1))), 5000);
            info.connected = true;
        } catch (Exception ignored) {
            // A bad address or nobody answering: the voice thread's first check stops it.
        }
        voiceThread.start();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; )
                AppState.instance.actionQueue.offer(line);
        } catch (IOException ignored) {
            // Not connected, or closed by Stop.
        }
        info.connected = false;
        close();
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void sendBroadcast(Intent intent) {
        context.sendBroadcast(intent);
    }
}
