package config;

/** Settings of the speech service. */
public class VoiceConfig {
    public String token = "";
}
