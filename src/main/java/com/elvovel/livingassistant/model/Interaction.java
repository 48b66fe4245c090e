package com.elvovel.livingassistant.model;

/** A live-room interaction (payload type 3). */
public class Interaction {
    /** Epoch milliseconds. */
    public long timestamp;
    /** enter, comment, like or gift. */
    public String action;
    public String user;
    /** The comment text. */
    public String actionParameter;
}
