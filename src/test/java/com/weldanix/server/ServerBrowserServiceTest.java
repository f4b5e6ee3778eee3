/*
 * Uses one servers.properties file for two ServerBrowserService instances in turn: the first
 * saves, renames and removes entries, the second reads them back and refreshes their status. A
 * DedicatedMultiplayerServer answers for the saved Hub entry, while ports from unusedPort have
 * nothing listening. Status probes finish asynchronously, so the test polls until no saved server
 * is CHECKING.
 */
package com.weldanix.server;

import com.weldanix.multiplayer.DedicatedMultiplayerServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The Servers screen's path: saved servers are added, edited and removed through the service, read
 * back by a new service as after a restart of the game, and refreshed against a dedicated server on
 * a free loopback port and against a loopback port nothing listens on.
 */
class ServerBrowserServiceTest {
    @TempDir
    Path root;

    @Test
    void savedServersSurviveARestartAndRefreshShowsOnlineAndOffline() throws Exception {
        Path file = root.resolve("servers.properties");
        try (DedicatedMultiplayerServer server = new DedicatedMultiplayerServer(0, 8, "Loopback Hub",
                "Build something amazing!", root.resolve("access-control.properties"))) {
            SavedServer hub;
            SavedServer silent;
            try (ServerBrowserService browser = new ServerBrowserService(new ServerRepository(file))) {
                // Validation rejects a blank name or a blank address with the message shown to the
                // user.
                assertEquals("Enter a name for this server.", assertThrows(IllegalArgumentException.class,
                        () -> browser.save(null, "  ", "127.0.0.1", ServerScope.LOCAL_NETWORK)).getMessage());
                assertEquals("Enter a valid hostname or IP address.", assertThrows(IllegalArgumentException.class,
                        () -> browser.save(null, "Hub", " ", ServerScope.LOCAL_NETWORK)).getMessage());

                SavedServer added = browser.save(null, "Hub", "127.0.0.1:" + server.port(), ServerScope.LOCAL_NETWORK);
                SavedServer spare = browser.save(null, "Spare", "127.0.0.1:" + unusedPort(), ServerScope.INTERNET);
                silent = browser.save(null, "Silent", "127.0.0.1:" + unusedPort(), ServerScope.INTERNET);
                // Passing an existing id edits that entry in place, so hub keeps added's id under
                // the new name.
                hub = browser.save(added.id(), "Hub Renamed", added.address(), ServerScope.LOCAL_NETWORK);
                browser.remove(spare.id());
            }

            try (ServerBrowserService restarted = new ServerBrowserService(new ServerRepository(file))) {
                // The list follows the order of saving with Spare gone, read from the file by a
                // new repository.
                assertEquals(List.of(hub, silent), restarted.snapshot().servers());
                restarted.refreshAll();
                // A status leaves CHECKING once its probe is done; the helper bounds the wait at
                // 20 s.
                awaitCondition(() -> restarted.snapshot().servers().stream()
                        .noneMatch(saved -> restarted.snapshot().statusFor(saved).state() == ServerStatus.State.CHECKING));

                ServerStatus online = restarted.snapshot().statusFor(hub);
                // The status message is the assertion message, so a failure shows what the probe
                // reported.
                assertEquals(ServerStatus.State.ONLINE, online.state(), online.message());
                assertEquals("Loopback Hub", online.serverName());
                assertEquals("Build something amazing!", online.message());
                // Zero online and eight maximum match no joined players and the server's
                // constructor argument 8.
                assertEquals(0, online.onlinePlayers());
                assertEquals(8, online.maximumPlayers());
                ServerStatus offline = restarted.snapshot().statusFor(silent);
                assertEquals(ServerStatus.State.OFFLINE, offline.state());
                assertEquals("Cannot reach a Voxel server at this address.", offline.message());
            }
        }
    }

    private static int unusedPort() throws Exception {
        // Binding port 0 on loopback lets the system pick a free port; closing the probe leaves it
        // free with nothing listening.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return probe.getLocalPort();
        }
    }

    /**
     * Polls every 20 ms and fails after 20 s.
     */
    private static void awaitCondition(java.util.function.BooleanSupplier condition) throws InterruptedException {
        Instant deadline = Instant.now().plus(Duration.ofSeconds(20));
        while (!condition.getAsBoolean()) {
            if (Instant.now().isAfter(deadline)) {
                throw new AssertionError("Timed out waiting for the server probes.");
            }
            Thread.sleep(20);
        }
    }
}
