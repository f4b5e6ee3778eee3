/*
 * Runs a MultiplayerHost without a local player, passing status queries and administration
 * commands straight through to it. On each tick it makes sure the world being ticked has its
 * block-change listener set to host::broadcastBlock. When the world instance differs from the
 * previous tick, it first clears the listener on the old world. close clears the listener on the
 * current world before closing the host.
 */
package com.weldanix.multiplayer;

import com.weldanix.math.Vec3;
import com.weldanix.world.World;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

public final class DedicatedMultiplayerServer implements AutoCloseable {
    private final MultiplayerHost host;
    private World activeWorld;

    public DedicatedMultiplayerServer(int port, int maximumPlayers, String serverName,
            String serverMessage, Path accessControlFile) throws IOException {
        host = new MultiplayerHost(port, maximumPlayers, serverName, serverMessage, accessControlFile);
    }

    public int port() {
        return host.port();
    }

    public int playerCount() {
        return host.playerCount();
    }

    public String status() {
        return host.status();
    }

    public List<Vec3> playerPositions() {
        return host.playerPositions();
    }

    public List<String> playerNames() {
        return host.playerNames();
    }

    /**
     * Compares by identity, so passing the same world every tick attaches the listener only once.
     * After switching from world A to B, A no longer reports changes. The world must be non-null
     * on the first call, because setBlockChangeListener is called on it.
     */
    public void tick(World world, double deltaSeconds) {
        if (activeWorld != world) {
            if (activeWorld != null) {
                activeWorld.setBlockChangeListener(null);
            }
            activeWorld = world;
            activeWorld.setBlockChangeListener(host::broadcastBlock);
        }
        host.tickDedicated(world, deltaSeconds);
    }

    public void broadcastConsoleMessage(String message) {
        host.publishHostSystem(new ChatMessage("Server", message, ChatMessageType.SYSTEM));
    }

    public String grantAdministrator(String username) {
        return host.grantAdministrator(username);
    }

    public String removeAdministrator(String username) {
        return host.removeAdministrator(username);
    }

    public String kickPlayer(String username) {
        return host.kickPlayer(username);
    }

    public String banPlayer(String username) {
        return host.banPlayer(username);
    }

    public String unbanPlayer(String username) {
        return host.unbanPlayer(username);
    }

    /**
     * Clearing the listener first stops block changes in the world from reaching the host once it
     * has been closed.
     */
    @Override
    public void close() {
        if (activeWorld != null) {
            activeWorld.setBlockChangeListener(null);
            activeWorld = null;
        }
        host.close();
    }
}
