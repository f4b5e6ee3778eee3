/*
 * Runs a DedicatedMultiplayerServer on its own thread against a server World and signs two
 * accounts in. Each account joins through a MultiplayerSession wrapped in a Client that owns its
 * own world and player. Every check polls: the clients are ticked inside awaitCondition until both
 * see each other, then until a stone placed through one session appears in the other's world, then
 * until the other player's chat arrives. try-with-resources closes in reverse order, so the
 * sessions and the server loop stop before the server and the worlds they use.
 */
package com.weldanix.multiplayer;

import com.weldanix.auth.AccountServiceStandInProcess;
import com.weldanix.auth.GameAuthentication;
import com.weldanix.core.ChunkWorkService;
import com.weldanix.game.Player;
import com.weldanix.math.Vec3;
import com.weldanix.social.MultiplayerJoinOffer;
import com.weldanix.world.BlockType;
import com.weldanix.world.World;
import com.weldanix.world.WorldSettings;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Two signed-in games join one DedicatedMultiplayerServer over loopback as the game's Servers
 * screen does, load the server's world through the connection and then see each other, one
 * player's block edit and the other's chat.
 */
class DedicatedServerPlayTest {
    /**
     * Each tick advances the simulation by 1/60 s, about 16.7 ms, for the server loop and both
     * clients.
     */
    private static final double TICK_SECONDS = 1.0 / 60.0;
    private static final BufferedImage SKIN = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);

    @TempDir
    Path root;

    @Test
    void twoPlayersSeeEachOtherABlockEditAndChat() throws Exception {
        WorldSettings settings = WorldSettings.devFlatWorld().withGameMode(WorldSettings.GameMode.CREATIVE)
                .withRenderDistanceChunks(2).withLoadDistanceChunks(2);
        try (AccountServiceStandInProcess accounts = AccountServiceStandInProcess.start(root,
                     List.of("session-aster 1001 Aster -", "session-birch 1002 Birch -"));
             GameAuthentication aster = accounts.signIn("session-aster");
             GameAuthentication birch = accounts.signIn("session-birch");
             ChunkWorkService workers = new ChunkWorkService();
             World serverWorld = new World(settings);
             DedicatedMultiplayerServer server = new DedicatedMultiplayerServer(0, 8, "Hub", "Welcome",
                     root.resolve("access-control.properties"));
             AutoCloseable serverLoop = runServer(server, serverWorld);
             MultiplayerSession asterSession = new MultiplayerSession(aster, SKIN);
             MultiplayerSession birchSession = new MultiplayerSession(birch, SKIN)) {
            MultiplayerJoinOffer offer = MultiplayerJoinOffer.dedicated("Hub", "127.0.0.1", server.port(), true, 0, 8);
            // join completes asynchronously with the remote world's bootstrap; the 20 s limit
            // keeps a stalled join from hanging the test.
            Client asterClient = new Client(asterSession, asterSession.join(offer).get(20, TimeUnit.SECONDS), workers);
            Client birchClient = new Client(birchSession, birchSession.join(offer).get(20, TimeUnit.SECONDS), workers);
            try (asterClient; birchClient) {
                // Both clients are ticked on every poll, so their sessions keep processing server
                // updates while the test waits.
                awaitCondition(() -> {
                    asterClient.tick();
                    birchClient.tick();
                    return asterClient.sees("Birch") && birchClient.sees("Aster");
                });

                // The cell one above the surface at 2,2 is air in Birch's copy before the edit, so
                // stone there later can only come from Aster's request.
                int y = serverWorld.surfaceHeightAt(2, 2) + 1;
                assertEquals(BlockType.AIR, birchClient.world.getBlock(2, y, 2));
                asterSession.requestAction(MultiplayerAction.placeBlock(2, y, 2, BlockType.STONE, 0));
                // tick returns the client itself, letting the condition tick and read the block in
                // one expression.
                awaitCondition(() -> birchClient.tick().world.getBlock(2, y, 2) == BlockType.STONE);
                assertEquals(BlockType.STONE, serverWorld.getBlock(2, y, 2));

                birchSession.sendChat("hello Aster");
                // Each poll's messages are kept in received, so the expected one is found even if
                // it came in an earlier batch.
                List<ChatMessage> received = new ArrayList<>();
                ChatMessage expected = new ChatMessage("Birch", "hello Aster", ChatMessageType.PLAYER);
                awaitCondition(() -> {
                    received.addAll(asterSession.takeChatMessages());
                    return received.contains(expected);
                });
            }
        }
    }

    /**
     * Ticks the server on its own thread as the dedicated server's loop does, with the spawn area
     * kept loaded; closing stops the thread.
     */
    private static AutoCloseable runServer(DedicatedMultiplayerServer server, World world) {
        // Spawn is the centre of block 0,0 raised 1.01 above the surface height, just clear of the
        // ground.
        Vec3 spawn = new Vec3(0.5, world.surfaceHeightAt(0, 0) + 1.01, 0.5);
        world.primeChunks(spawn, 1);
        AtomicBoolean running = new AtomicBoolean(true);
        // A daemon thread cannot keep the JVM alive if the test ends without closing it.
        Thread thread = Thread.ofPlatform().daemon().start(() -> {
            while (running.get()) {
                // Chunks around the spawn are updated before each server tick, keeping that area
                // loaded.
                world.updateLoadedChunks(List.of(spawn));
                server.tick(world, TICK_SECONDS);
                try {
                    Thread.sleep(5);
                } catch (InterruptedException exception) {
                    return;
                }
            }
        });
        // Closing clears the flag, then waits up to 5 s for the current pass to finish.
        return () -> {
            running.set(false);
            thread.join(5_000);
        };
    }

    /**
     * Polls every 10 ms and throws an AssertionError once 20 s pass without the condition holding.
     */
    private static void awaitCondition(BooleanSupplier condition) throws InterruptedException {
        Instant deadline = Instant.now().plus(Duration.ofSeconds(20));
        while (!condition.getAsBoolean()) {
            if (Instant.now().isAfter(deadline)) {
                throw new AssertionError("Timed out waiting for the other player.");
            }
            Thread.sleep(10);
        }
    }

    /**
     * A joined game: the world it loads from the server and its player, ticked as the game does.
     */
    private static final class Client implements AutoCloseable {
        private final MultiplayerSession session;
        private final World world;
        private final Player player;

        /**
         * Builds the client world from the server's settings, with chunks fetched through
         * requestRemoteChunk. It places the player at the bootstrap position and primes the chunks
         * around its feet.
         */
        private Client(MultiplayerSession session, MultiplayerSession.RemoteWorldBootstrap bootstrap, ChunkWorkService workers) {
            this.session = session;
            NetworkPlayerState state = bootstrap.initialState();
            world = new World(bootstrap.settings(), workers, session::requestRemoteChunk);
            player = new Player(state.x(), state.y(), state.z());
            world.primeChunks(player.feetPosition(), 1);
        }

        private Client tick() {
            session.tick(world, player, null, 0.0, TICK_SECONDS);
            return this;
        }

        private boolean sees(String username) {
            return session.remotePlayers().stream().anyMatch(remote -> remote.username().equals(username));
        }

        @Override
        public void close() {
            // Only the world is closed here; the session is closed by the outer try.
            world.close();
        }
    }
}
