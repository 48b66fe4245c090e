package utils;

public final class AppUtils {
    private AppUtils() {
    }

    /** The token in greetings and thanks that is replaced by the user name. */
    public static String namePlaceholder() {
        return "{name}";
    }

    /** Broadcast when the voice thread stops because the companion connection is lost. */
    public static String broadcastAction() {
        return "com.elvovel.livingassistant.VOICE_STOPPED";
    }
}
