package common;

/**
 * Hashing and hex helpers for the TTS cache names.
 *
 * decode() stands in for the decoder of the code's hidden strings (the speech service's URL). By
 * this project's rule the hidden strings stay hidden: it is no working decoder and always throws,
 * so downloadSpeech fails and speech plays from the TTS cache only.
 */
public final class StringCodec {
    public static final String HASH_ALGORITHM = "MD5";

    private StringCodec() {
    }

    public static String decode(int[] data) {
        throw new UnsupportedOperationException("hidden strings are not decoded");
    }

    /** Lower-case hex of the bytes. */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
