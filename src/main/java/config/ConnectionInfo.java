package config;

/** The desktop companion's address and whether the connection to it is up, set by the connector. */
public class ConnectionInfo {
    /** host:port, as typed. */
    public String address = "";
    public volatile boolean connected;
}
