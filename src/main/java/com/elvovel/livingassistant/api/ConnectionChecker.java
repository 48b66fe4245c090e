package com.elvovel.livingassistant.api;

import config.ConnectionInfo;
import config.VoiceConfig;

public final class ConnectionChecker {
    private ConnectionChecker() {
    }

    /** 0 while the companion connection is up, 1 when it is gone. */
    public static int check(ConnectionInfo connectionInfo, VoiceConfig voiceConfig) {
        return connectionInfo.connected ? 0 : 1;
    }
}
