/*
 * Holds the result of one probe: the state, the server's name and message, the player counts and
 * the ping. The constructor turns a null state into OFFLINE and null strings into empty ones, and
 * clamps negative counts to zero.
 */
package com.weldanix.server;

public record ServerStatus(
        State state,
        String serverName,
        String message,
        int onlinePlayers,
        int maximumPlayers,
        long pingMilliseconds
) {
    public ServerStatus {
        state = state == null ? State.OFFLINE : state;
        serverName = serverName == null ? "" : serverName;
        message = message == null ? "" : message;
        onlinePlayers = Math.max(0, onlinePlayers);
        maximumPlayers = Math.max(0, maximumPlayers);
        // A value of -1 means no ping was measured, as in the checking and offline factories.
        // Anything lower is raised to -1.
        pingMilliseconds = Math.max(-1L, pingMilliseconds);
    }

    public static ServerStatus checking() {
        return new ServerStatus(State.CHECKING, "", "Checking for a Voxel server...", 0, 0, -1L);
    }

    public static ServerStatus offline(String message) {
        return new ServerStatus(State.OFFLINE, "", message, 0, 0, -1L);
    }

    public boolean online() {
        return state == State.ONLINE;
    }

    public enum State {
        CHECKING,
        ONLINE,
        OFFLINE
    }
}
