package service;

import android.content.Intent;

/** What hosts the voice thread: it takes the broadcast sent when the thread stops on a lost connection. */
public interface ServiceHost {
    void sendBroadcast(Intent intent);
}
