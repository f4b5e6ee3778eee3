/*
 * Drives the dedicated server end to end: a first run that only writes files, a bad setting that
 * blocks start-up, console commands whose access changes survive a restart, and a real client that
 * joins over loopback and is then kicked and banned. Every test first calls runToEnd so that
 * Voxel.properties exists, because configure and setProperty rewrite that file in place.
 * RunningServer swaps process-wide standard input, standard output and user.dir, so each instance
 * must be closed before the next is opened. Try-with-resources blocks keep that order.
 */
package com.weldanix.server.dedicated;

import com.weldanix.auth.AccountServiceStandInProcess;
import com.weldanix.auth.GameAuthentication;
import com.weldanix.multiplayer.DedicatedAccessControl;
import com.weldanix.multiplayer.MultiplayerSession;
import com.weldanix.server.SavedServer;
import com.weldanix.server.ServerBrowserService;
import com.weldanix.server.ServerRepository;
import com.weldanix.server.ServerScope;
import com.weldanix.server.ServerStatus;
import com.weldanix.social.MultiplayerJoinOffer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs VoxelDedicatedServer.main as an operator does, with --nogui in a folder of its own: commands
 * go in through standard input and the answers are read from standard output and logs/latest.log.
 * Only loopback is used; the server is given a free test port.
 */
class VoxelDedicatedServerTest {
    @TempDir
    Path root;

    @Test
    void firstRunWritesTheOperatorFilesAndExits() throws Exception {
        // The folder starts empty, so the program takes the first-run path and ends once its input
        // is closed.
        String output = runToEnd();

        assertTrue(output.contains("first-time setup is complete"), output);
        for (String file : List.of("Voxel.properties", "SERVER-README.txt", "start-server.bat", "start-server.sh")) {
            assertTrue(Files.isRegularFile(root.resolve(file)), file);
        }
        // The shell script must also carry the executable bit, not just exist.
        assertTrue(Files.isExecutable(root.resolve("start-server.sh")));
        assertTrue(Files.isDirectory(root.resolve("worlds")));
        assertTrue(Files.isDirectory(root.resolve("logs")));
        // Nothing was started: no world, no log.
        try (var worlds = Files.list(root.resolve("worlds"))) {
            assertEquals(0, worlds.count());
        }
        assertFalse(Files.exists(root.resolve("logs/latest.log")));
        // The written defaults are a valid configuration.
        assertTrue(DedicatedServerProperties.load(root.resolve("Voxel.properties")).worldId().isBlank());
    }

    @Test
    void invalidValueStopsStartUpAndTheCorrectedFileStartsTheWorld() throws Exception {
        runToEnd();
        int port = configure();
        // 65 is one above the 64 the error message gives as the upper limit.
        setProperty("max-players", "65");

        String output = runToEnd();

        assertTrue(output.contains("Voxel Dedicated Server could not start: max-players must be between 1 and 64."), output);
        // The value is rejected before logging begins, so no log file appears.
        assertFalse(Files.exists(root.resolve("logs/latest.log")));

        setProperty("max-players", "8");
        // This run gets no finish call here, so the server keeps running while awaitLog polls the
        // log for the ready line.
        try (RunningServer server = new RunningServer()) {
            server.awaitLog("Server ready on TCP port " + port + ".");
            // A successful connect shows the port chosen by configure is really listening.
            try (Socket socket = new Socket("127.0.0.1", port)) {
                assertTrue(socket.isConnected());
            }
            // After start-up, the world id is no longer blank in Voxel.properties and its
            // world.properties exists under worlds.
            String worldId = DedicatedServerProperties.load(root.resolve("Voxel.properties")).worldId();
            assertFalse(worldId.isBlank());
            assertTrue(Files.isRegularFile(root.resolve("worlds").resolve(worldId).resolve("world.properties")));
            server.finish("stop");
        }
        String log = Files.readString(root.resolve("logs/latest.log"));
        // configure sets spawn-prime-radius 1, and 9 chunks matches a 3 by 3 square around spawn.
        assertTrue(log.contains("Spawn preparation: 9/9 chunks"), log);
        assertTrue(log.contains("Server stopped cleanly."), log);
    }

    @Test
    void consoleCommandsWorkWithOrWithoutSlashAndAccessControlPersists() throws Exception {
        runToEnd();
        configure();
        Path accessFile = root.resolve("access-control.properties");
        // An account that joined this server before.
        new DedicatedAccessControl(accessFile).remember("3001", "Rowan");

        try (RunningServer server = new RunningServer()) {
            server.awaitLog("Type help for available console commands.");
            server.expect("help", "Commands: help, list, save, say <message>");
            server.expect("/list", "No players are online.");
            server.expect("/save", "World saved.");
            server.expect("say Restart in five minutes", "[Server] Restart in five minutes");
            // Names match without regard to case: rowan and ROWAN both find the account, and the
            // reply uses the stored spelling Rowan.
            server.expect("/admin rowan", "Granted server administrator status to Rowan.");
            server.expect("removeadmin ROWAN", "Removed server administrator status from Rowan.");
            server.expect("admin Rowan", "Granted server administrator status to Rowan.");
            // kick needs the player online, unlike admin and ban, which work on the remembered
            // account.
            server.expect("kick Rowan", "Player is not online: Rowan");
            server.expect("ban Rowan", "Banned Rowan.");
            // unban also accepts the account id, and the reply still uses the stored name.
            server.expect("/unban 3001", "Unbanned Rowan.");
            server.expect("/ban Rowan", "Banned Rowan.");
            server.expect("ban Nobody", "Player is not known.");
            // teleport is not a console command, so it is answered with Unknown command.
            server.expect("teleport Rowan", "Unknown command.");
            server.finish("/stop");
        }
        assertTrue(Files.readString(root.resolve("logs/latest.log")).contains("Server stopped cleanly."));
        // A new instance reads the file again. The last changes were admin granted and a ban after
        // the unban, so both flags should be set on disk.
        DedicatedAccessControl reloaded = new DedicatedAccessControl(accessFile);
        assertTrue(reloaded.isAdministrator("3001"));
        assertTrue(reloaded.isBanned("3001"));
    }

    @Test
    void playerJoinsOverLoopbackIsListedKickedBannedAndThenRefused() throws Exception {
        runToEnd();
        int port = configure();
        // The account service knows one account, id 4001 named Sage, signed in by its session
        // token. Resources close in reverse order, so the session disconnects before the server
        // stops and the account service closes last.
        try (AccountServiceStandInProcess accounts = AccountServiceStandInProcess.start(root, List.of("session-sage 4001 Sage -"));
             GameAuthentication authentication = accounts.signIn("session-sage");
             RunningServer server = new RunningServer();
             ServerBrowserService browser = new ServerBrowserService(new ServerRepository(root.resolve("servers.properties")));
             MultiplayerSession session = new MultiplayerSession(authentication, new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB))) {
            assertTrue(authentication.authenticated(), authentication.statusMessage());
            server.awaitLog("Server ready on TCP port " + port + ".");

            // As the game's Servers menu does: the saved server is probed, and joined once online.
            SavedServer saved = browser.save(null, "Test", "127.0.0.1:" + port, ServerScope.LOCAL_NETWORK);
            awaitCondition(() -> browser.snapshot().statuses().get(saved.id()).state() != ServerStatus.State.CHECKING);
            ServerStatus status = browser.snapshot().statuses().get(saved.id());
            assertTrue(status.online(), status.message());
            // The join offer is built from what the probe reported, that is the server name and
            // player counts, as the Servers menu does.
            MultiplayerJoinOffer offer = MultiplayerJoinOffer.dedicated(status.serverName(), "127.0.0.1", port,
                    true, status.onlinePlayers(), status.maximumPlayers());

            // join returns a future. Waiting at most 20 seconds keeps a stuck handshake from
            // hanging the test.
            session.join(offer).get(20, TimeUnit.SECONDS);
            server.expect("list", "1 online: Sage");
            server.expect("kick sage", "Kicked Sage.");
            // The client notices the kick on its own time, so the test polls until the connection
            // drops and then checks the reason shown.
            awaitCondition(() -> !session.connected());
            assertEquals("You were removed from the server.", session.status());

            // A kick does not stop a later join with the same offer. A ban does.
            session.join(offer).get(20, TimeUnit.SECONDS);
            server.expect("/ban Sage", "Banned Sage.");
            awaitCondition(() -> !session.connected());
            assertEquals("You are banned from this server.", session.status());

            // The third join is refused during the handshake. The future fails with an
            // ExecutionException whose cause carries the server's reason.
            ExecutionException refused = assertThrows(ExecutionException.class,
                    () -> session.join(offer).get(20, TimeUnit.SECONDS));
            assertEquals("You are banned from this server.", refused.getCause().getMessage());
            server.expect("list", "No players are online.");
            server.finish("stop");
        }
    }

    /**
     * Runs the program once with nothing typed and returns what it printed.
     */
    private String runToEnd() throws Exception {
        try (RunningServer server = new RunningServer()) {
            // Typing nothing and closing input ends the program as a closed terminal would. On a
            // first run it exits by itself anyway.
            server.finish(null);
            return server.output();
        }
    }

    /**
     * A small flat world on a free loopback test port, so start-up is quick. Returns the port.
     */
    private int configure() throws IOException {
        int port;
        // Binding port 0 makes the system pick a free port. Closing the probe releases it so the
        // server can bind it.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        setProperty("server-port", Integer.toString(port));
        setProperty("world-type", "flat");
        setProperty("render-distance", "2");
        setProperty("load-distance", "2");
        setProperty("spawn-prime-radius", "1");
        return port;
    }

    private void setProperty(String key, String value) throws IOException {
        Path file = root.resolve("Voxel.properties");
        // (?m) makes ^ and $ match at each line, so only the line that starts with key= is
        // replaced and the rest of the file is kept. A missing key leaves the file unchanged. The
        // keys used here are letters and hyphens, which the regex reads literally.
        String text = Files.readString(file).replaceAll("(?m)^" + key + "=.*$", key + "=" + value);
        Files.writeString(file, text);
    }

    private static void awaitCondition(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 30 seconds. Throwing AssertionError makes a timeout fail the
        // test like any assertion.
        Instant deadline = Instant.now().plus(Duration.ofSeconds(30));
        while (!condition.getAsBoolean()) {
            if (Instant.now().isAfter(deadline)) {
                throw new AssertionError("Timed out waiting for the server.");
            }
            Thread.sleep(20);
        }
    }

    /**
     * VoxelDedicatedServer.main on its own thread in the test folder (the server root falls back to
     * user.dir when the classes are not in a jar), with standard input and output swapped for a
     * pipe and a buffer until the program ends.
     */
    private final class RunningServer implements AutoCloseable {
        /**
         * These three values are captured before the constructor swaps them, and close puts them
         * back.
         */
        private final InputStream originalIn = System.in;
        private final PrintStream originalOut = System.out;
        private final String originalUserDir = System.getProperty("user.dir");
        /**
         * ByteArrayOutputStream locks on itself in write and toString, so output's synchronized
         * block reads a consistent copy while the server thread prints.
         */
        private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        private final PipedOutputStream typed = new PipedOutputStream();
        private final Thread thread;

        private RunningServer() throws IOException {
            // The server reads this end of the pipe. With the default 1024-byte pipe buffer, a
            // write from the test thread blocks only if the server falls that far behind.
            PipedInputStream input = new PipedInputStream(typed);
            // user.dir is set before main starts, because the server root is taken from it when
            // the classes are not in a jar.
            System.setProperty("user.dir", root.toString());
            System.setIn(input);
            // Autoflush pushes each println into the buffer at once, so output() sees text as soon
            // as it is printed.
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            // main runs on its own thread, so the test can type commands and read replies while
            // main blocks on input.
            thread = new Thread(() -> VoxelDedicatedServer.main(new String[] {"--nogui"}), "dedicated-server-under-test");
            thread.start();
        }

        private String output() {
            synchronized (printed) {
                return printed.toString(StandardCharsets.UTF_8);
            }
        }

        private void command(String line) throws IOException {
            // The newline completes the line, so the server's console reader takes it as one
            // command.
            typed.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            typed.flush();
        }

        /**
         * Types the command and waits for the answer logged after it.
         */
        private void expect(String line, String answer) throws Exception {
            // Only text logged at or after this offset counts as the answer. Replies repeat in the
            // sequence, for example "Granted server administrator status to Rowan." and "Banned
            // Rowan." each appear twice. Without the offset, the earlier copy would satisfy the
            // wait before the new command was handled.
            int start = Files.readString(root.resolve("logs/latest.log")).length();
            command(line);
            awaitCondition(() -> {
                try {
                    return Files.readString(root.resolve("logs/latest.log")).indexOf(answer, start) >= 0;
                } catch (IOException exception) {
                    return false;
                }
            });
        }

        private void awaitLog(String text) throws InterruptedException {
            awaitCondition(() -> {
                try {
                    return Files.readString(root.resolve("logs/latest.log")).contains(text);
                } catch (IOException exception) {
                    return false;
                }
            });
        }

        /**
         * Types the last line, if any, and ends the input as a closed terminal would; then waits for
         * the program to end.
         */
        private void finish(String lastLine) throws Exception {
            if (lastLine != null) {
                command(lastLine);
            }
            // Closing the writing end gives the server end of input. That is the first-run exit
            // condition and also follows a stop command.
            typed.close();
            thread.join(TimeUnit.SECONDS.toMillis(30));
            // The thread is joined for at most 30 seconds and must be gone afterwards.
            assertFalse(thread.isAlive(), "The server did not exit.");
        }

        @Override
        public void close() throws Exception {
            try {
                // If a test failed midway, the server is still running. Sending stop before the
                // streams are restored keeps it from outliving this instance.
                if (thread.isAlive()) {
                    finish("stop");
                }
            } finally {
                // The restores sit in finally so they happen even when finish throws.
                System.setIn(originalIn);
                System.setOut(originalOut);
                System.setProperty("user.dir", originalUserDir);
            }
        }
    }
}
