/*
 * Lists the two kinds of saved server, each with a label for display, and next toggles between
 * them.
 */
package com.weldanix.server;

public enum ServerScope {
    LOCAL_NETWORK("Local Network"),
    INTERNET("Dedicated / Internet");

    private final String displayName;

    ServerScope(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    public ServerScope next() {
        return this == LOCAL_NETWORK ? INTERNET : LOCAL_NETWORK;
    }
}
