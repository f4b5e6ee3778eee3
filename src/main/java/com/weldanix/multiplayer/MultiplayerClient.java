/*
 * Runs the client side of a hosted multiplayer world session. The constructor hands connectAndRead
 * to one daemon worker thread. That thread tries the offer's direct endpoints first and, for
 * non-dedicated hosts, falls back to a reverse connection registered over authenticated HTTP. It
 * then performs the handshake, completes the bootstrap future and loops reading host messages into
 * concurrent maps, queues and single-slot atomic references, which the game thread drains through
 * the poll and take methods. Outgoing send methods synchronize on this instance and share one
 * buffered output stream; any write or read failure goes to fail, which ends the session once.
 */
package com.weldanix.multiplayer;

import com.weldanix.auth.GameAuthentication;
import com.weldanix.entity.NpcEntitySnapshot;
import com.weldanix.social.MultiplayerJoinOffer;
import com.weldanix.world.BlockContainerSnapshot;
import com.weldanix.world.BlockPosition;
import com.weldanix.world.BlockType;
import com.weldanix.world.ChunkPos;
import com.weldanix.world.DroppedItemSnapshot;
import com.weldanix.world.ElectricitySnapshot;
import com.weldanix.world.SavedSurvivalInventory;
import com.weldanix.world.WorldSettings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MultiplayerClient implements AutoCloseable {
    /**
     * Total time the reverse-connection loop keeps listening; when it runs out,
     * awaitReverseConnection throws with a message picked from what happened.
     */
    private static final long REVERSE_WAIT_NANOS = TimeUnit.SECONDS.toNanos(40);
    /**
     * Registration waits for the NAT mapping to report a revision, but only up to this long. For
     * example, a mapping reported at 3 s is registered at 3 s; with no mapping by 8 s, the
     * endpoint is registered anyway with revision 0.
     */
    private static final long INITIAL_MAPPING_WAIT_NANOS = TimeUnit.SECONDS.toNanos(8);

    /**
     * Initial world data parsed from the WELCOME packet and delivered once through the bootstrap
     * future.
     */
    record Bootstrap(
            WorldSettings settings,
            double dayPhase,
            NetworkPlayerState initialState,
            SavedSurvivalInventory survivalInventory,
            List<DroppedItemSnapshot> droppedItems,
            BlockPosition respawnBed,
            List<ChatMessage> recentChat,
            ElectricitySnapshot electricity
    ) {
    }

    /**
     * One block change from a BLOCK_UPDATE message, held in blockUpdates until pollBlockUpdate
     * takes it.
     */
    record BlockUpdate(int blockX, int blockY, int blockZ, BlockType blockType) {
    }

    private final GameAuthentication authentication;
    private final MultiplayerJoinOffer offer;
    /**
     * A single daemon thread runs connectAndRead for the whole session, so host messages are
     * handled in arrival order; close calls shutdownNow to interrupt it.
     */
    private final ExecutorService ioWorker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "voxel-multiplayer-client");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Completed normally after WELCOME is parsed, or exceptionally by fail or close; whichever
     * happens first decides the outcome, because a CompletableFuture completes only once.
     */
    private final CompletableFuture<Bootstrap> bootstrap = new CompletableFuture<>();
    /**
     * Chunk requests waiting for a reply, keyed by request id. requestChunk adds and removes
     * entries, readChunk completes them, and fail completes all of them exceptionally.
     */
    private final Map<Long, CompletableFuture<byte[]>> chunkRequests = new ConcurrentHashMap<>();
    /**
     * Keyed by account id. After the handshake these maps also hold the local player, which is why
     * playerCount includes it and remotePlayers filters it out.
     */
    private final Map<String, PlayerIdentity> identities = new ConcurrentHashMap<>();
    private final Map<String, NetworkPlayerState> states = new ConcurrentHashMap<>();
    /**
     * Last ping value the host reported for each player; remotePlayers falls back to -1 when an
     * entry is missing.
     */
    private final Map<String, Integer> playerPings = new ConcurrentHashMap<>();
    /**
     * These queues keep every event in arrival order until the game polls it, unlike the
     * single-slot references below.
     */
    private final ConcurrentLinkedQueue<BlockUpdate> blockUpdates = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<ChatMessage> chatMessages = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<WorldSoundEvent> worldSoundEvents = new ConcurrentLinkedQueue<>();
    private final AtomicLong nextChunkRequestId = new AtomicLong();
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Latest-value mailboxes: the reader thread overwrites with set and the take methods swap in
     * null, so only the newest value between two takes survives.
     */
    private final AtomicReference<SavedSurvivalInventory> survivalInventoryUpdate = new AtomicReference<>();
    private final AtomicReference<List<DroppedItemSnapshot>> droppedItemUpdate = new AtomicReference<>();
    private final AtomicReference<SleepStatus> sleepStatusUpdate = new AtomicReference<>();
    private final AtomicReference<BlockContainerSnapshot> containerUpdate = new AtomicReference<>();
    private final AtomicReference<WorldRulesUpdate> worldRulesUpdate = new AtomicReference<>();
    private final AtomicReference<BedSpawnUpdate> bedSpawnUpdate = new AtomicReference<>();
    /**
     * -1 means nothing pending; real values come from readUnsignedByte and so range from 0 to 255.
     */
    private final AtomicInteger consumedHungerUpdate = new AtomicInteger(-1);
    private final AtomicReference<PlayerTeleport> teleportUpdate = new AtomicReference<>();
    private final AtomicReference<VehicleExitUpdate> vehicleExitUpdate = new AtomicReference<>();
    private final AtomicReference<List<NpcEntitySnapshot>> npcEntityUpdate = new AtomicReference<>();
    private final AtomicReference<NpcTradeResult> npcTradeResult = new AtomicReference<>();
    private final AtomicReference<ElectricitySnapshot> electricityUpdate = new AtomicReference<>();

    /**
     * Written by the worker thread and read from caller threads, hence volatile.
     */
    private volatile Socket socket;
    private volatile ServerSocket reverseServerSocket;
    private volatile NatTraversalService reverseTraversal;
    private volatile DataOutputStream output;
    /**
     * Text for the UI. It changes as the connection progresses and becomes the exception message
     * when the session fails.
     */
    private volatile String status = "Connecting to hosted world...";
    /**
     * NaN means no new day phase from the host. Reads and resets go through dayPhaseLock so that a
     * WORLD_TIME value written between the read and the reset is not lost.
     */
    private volatile double synchronizedDayPhase = Double.NaN;
    private final Object dayPhaseLock = new Object();
    /**
     * Round trip in milliseconds of the last pong that matched, or -1 before the first one. This
     * value is also sent to the host inside each PING.
     */
    private volatile int serverPingMilliseconds = -1;
    /**
     * Only sendPlayerState writes these two fields, and it holds the instance lock. The nonce is
     * the send timestamp itself, so receivePong can compute elapsed time from it directly.
     */
    private long lastPingSentNanos;
    /**
     * Zero until the handshake finishes, which keeps the 20 s watchdog in sendPlayerState off
     * during connection.
     */
    private volatile long lastPongReceivedNanos;
    private long pendingPingNonce;

    /**
     * Most recent vehicle controls. sendVehicleInput overwrites the frame, and the next
     * sendPlayerState sends and clears it, so at most one input frame goes out per state packet.
     */
    private record VehicleInputFrame(long entityId, double throttle, double steering) {}
    private final AtomicReference<VehicleInputFrame> pendingVehicleInput = new AtomicReference<>();

    /**
     * Connecting starts immediately on the worker thread. Callers learn the outcome through
     * bootstrap() and status().
     */
    MultiplayerClient(GameAuthentication authentication, MultiplayerJoinOffer offer) {
        this.authentication = authentication;
        this.offer = offer;
        ioWorker.submit(this::connectAndRead);
    }

    CompletableFuture<Bootstrap> bootstrap() {
        return bootstrap;
    }

    String status() {
        return status;
    }

    /**
     * True only after the worker has stored the socket and before fail or close has set closed.
     */
    boolean connected() {
        Socket current = socket;
        return !closed.get() && current != null && current.isConnected() && !current.isClosed();
    }

    /**
     * Never below 1, so the local player still counts before the handshake fills states.
     */
    int playerCount() {
        return Math.max(1, states.size());
    }

    /**
     * Lists other players that have both a state and an identity. A state that arrived in a
     * snapshot without a matching join identity is skipped.
     */
    List<MultiplayerHost.PlayerPacket> remotePlayers() {
        List<MultiplayerHost.PlayerPacket> players = new ArrayList<>();
        for (Map.Entry<String, NetworkPlayerState> entry : states.entrySet()) {
            if (entry.getKey().equals(authentication.accountId())) {
                continue;
            }
            PlayerIdentity identity = identities.get(entry.getKey());
            if (identity != null) {
                players.add(new MultiplayerHost.PlayerPacket(identity, entry.getValue(), playerPings.getOrDefault(entry.getKey(), -1)));
            }
        }
        return List.copyOf(players);
    }

    /**
     * Registers the future before writing, so a fast reply cannot arrive before the map entry
     * exists. The caller then blocks up to 20 s for readChunk to complete the future with
     * decompressed bytes. The finally block removes the entry whether the request succeeds, times
     * out or fails.
     */
    byte[] requestChunk(ChunkPos position) throws Exception {
        if (!connected()) {
            throw new IOException("The hosted world connection is closed.");
        }
        // Ids start at 1 and only increase for the life of the client.
        long requestId = nextChunkRequestId.incrementAndGet();
        CompletableFuture<byte[]> future = new CompletableFuture<>();
        chunkRequests.put(requestId, future);
        try {
            // Uses the same lock as the synchronized send methods, so these fields form one
            // unbroken frame on the shared stream.
            synchronized (this) {
                output.writeByte(MultiplayerProtocol.CHUNK_REQUEST);
                output.writeLong(requestId);
                output.writeInt(position.x());
                output.writeInt(position.z());
                output.flush();
            }
            // A failure from fail reaches the caller as the ExecutionException thrown by get; only
            // a timeout is rewrapped as an IOException.
            return future.get(20L, TimeUnit.SECONDS);
        } catch (TimeoutException exception) {
            throw new IOException("Timed out waiting for hosted chunk " + position, exception);
        } finally {
            chunkRequests.remove(requestId);
        }
    }

    /**
     * Writes the state, an optional vehicle input frame and a ping at most once per second, then
     * flushes once for all of them. Before writing, it ends the session if no pong has arrived for
     * 20 s.
     */
    synchronized void sendPlayerState(NetworkPlayerState state) {
        if (!connected()) {
            return;
        }
        long now = System.nanoTime();
        // For example, with the last pong at t and now at t+20 s, the session fails. Pongs for
        // older pings are ignored, so a host that answers only stale pings also trips this check.
        if (lastPongReceivedNanos > 0L && now - lastPongReceivedNanos >= TimeUnit.SECONDS.toNanos(20L))
        {
            fail(new IOException("The multiplayer connection stopped responding."));
            return;
        }
        try {
            output.writeByte(MultiplayerProtocol.PLAYER_STATE);
            MultiplayerProtocol.writePlayerState(output, state);
            // getAndSet(null) consumes the frame, so the same input is never sent twice.
            VehicleInputFrame vehicleInput = pendingVehicleInput.getAndSet(null);
            if (vehicleInput != null)
            {
                output.writeByte(MultiplayerProtocol.VEHICLE_INPUT);
                output.writeLong(vehicleInput.entityId());
                // Values were already clamped to [-1, 1] in sendVehicleInput and are narrowed to
                // float for the wire.
                output.writeFloat((float) vehicleInput.throttle());
                output.writeFloat((float) vehicleInput.steering());
            }
            // Each new ping replaces pendingPingNonce, so only the reply to the newest ping is
            // measured.
            if (now - lastPingSentNanos >= TimeUnit.SECONDS.toNanos(1L))
            {
                lastPingSentNanos = now;
                pendingPingNonce = now;
                output.writeByte(MultiplayerProtocol.PING);
                output.writeLong(now);
                // Reports this client's own measured ping to the host, or -1 before the first one.
                output.writeInt(serverPingMilliseconds);
            }
            output.flush();
        } catch (IOException exception) {
            fail(exception);
        }
    }

    /**
     * Like the other send methods: it silently drops the message when not connected, writes a type
     * byte and a payload under the instance lock, and turns any write error into a session
     * failure.
     */
    synchronized void sendAction(MultiplayerAction action) {
        if (!connected()) {
            return;
        }
        try {
            output.writeByte(MultiplayerProtocol.BLOCK_ACTION);
            MultiplayerProtocol.writeAction(output, action);
            output.flush();
        } catch (IOException exception) {
            fail(exception);
        }
    }

    /**
     * A null edit is ignored instead of being written.
     */
    synchronized void sendElectricityEdit(ElectricityEdit edit) {
        if (!connected() || edit == null) {
            return;
        }
        try {
            output.writeByte(MultiplayerProtocol.ELECTRICITY_EDIT);
            MultiplayerProtocol.writeElectricityEdit(output, edit);
            output.flush();
        } catch (IOException exception) {
            fail(exception);
        }
    }

    synchronized void sendSurvivalInventoryEdit(SavedSurvivalInventory inventory) {
        if (!connected()) {
            return;
        }
        try {
            output.writeByte(MultiplayerProtocol.SURVIVAL_INVENTORY_EDIT);
            MultiplayerProtocol.writeSurvivalInventory(output, inventory);
            output.flush();
        } catch (IOException exception) {
            fail(exception);
        }
    }

    /**
     * Slot must be 0 to 44 and count 1 to 255, because each goes out as a single byte; requests
     * outside these ranges are dropped without sending.
     */
    synchronized void sendDropItemRequest(int inventorySlot, int count) {
        if (!connected() || inventorySlot < 0 || inventorySlot >= 45
                || count <= 0 || count > 255) {
            return;
        }
        try {
            output.writeByte(MultiplayerProtocol.DROP_ITEM_REQUEST);
            output.writeByte(inventorySlot);
            output.writeByte(count);
            output.flush();
        } catch (IOException exception) {
            fail(exception);
        }
    }

    /**
     * Blank or null recipe ids are dropped before anything is written.
     */
    synchronized void sendCraftRequest(String recipeId, boolean fromInventory) {
        if (!connected() || recipeId == null || recipeId.isBlank()) {
            return;
        }
        try {
            output.writeByte(MultiplayerProtocol.CRAFT_REQUEST);
            MultiplayerProtocol.writeString(output, recipeId);
            output.writeBoolean(fromInventory);
            output.flush();
        } catch (IOException exception) {
            fail(exception);
        }
    }

    synchronized void sendOpenContainerRequest(int blockX, int blockY, int blockZ) {
        if (!connected()) {
            return;
        }
        try {
            output.writeByte(MultiplayerProtocol.OPEN_CONTAINER_REQUEST);
            output.writeInt(blockX);
            output.writeInt(blockY);
            output.writeInt(blockZ);
            output.flush();
        } catch (IOException exception) {
            fail(exception);
        }
    }

    /**
     * The message is only the type byte; the host decides which container to close.
     */
    synchronized void sendCloseContainerRequest() {
        if (!connected()) {
            return;
        }
        try {
            output.writeByte(MultiplayerProtocol.CLOSE_CONTAINER_REQUEST);
            output.flush();
        } catch (IOException exception) {
            fail(exception);
        }
    }

    /**
     * Sends the client's view of both the player inventory and the open container in one frame.
     */
    synchronized void sendContainerEdit(SavedSurvivalInventory inventory,
            BlockContainerSnapshot container) {
        if (!connected() || inventory == null || container == null) {
            return;
        }
        try {
            output.writeByte(MultiplayerProtocol.CONTAINER_EDIT);
            MultiplayerProtocol.writeSurvivalInventory(output, inventory);
            MultiplayerProtocol.writeContainerSnapshot(output, container);
            output.flush();
        } catch (IOException exception) {
            fail(exception);
        }
    }

    synchronized void sendBedUseRequest(int blockX, int blockY, int blockZ) {
        if (!connected()) {
            return;
        }
        try {
            output.writeByte(MultiplayerProtocol.BED_USE_REQUEST);
            output.writeInt(blockX);
            output.writeInt(blockY);
            output.writeInt(blockZ);
            output.flush();
        } catch (IOException exception) {
            fail(exception);
        }
    }

    /**
     * writeByte sends only the low 8 bits of the slot.
     */
    synchronized void sendEatItemRequest(int inventorySlot) {
        if (!connected()) {
            return;
        }
        try {
            output.writeByte(MultiplayerProtocol.EAT_ITEM_REQUEST);
            output.writeByte(inventorySlot);
            output.flush();
        } catch (IOException exception) {
            fail(exception);
        }
    }

    /**
     * Null or blank chat text is dropped.
     */
    synchronized void sendChat(String text) {
        if (!connected() || text == null || text.isBlank()) {
            return;
        }
        try {
            output.writeByte(MultiplayerProtocol.CHAT_SEND);
            MultiplayerProtocol.writeString(output, text);
            output.flush();
        } catch (IOException exception) {
            fail(exception);
        }
    }

    synchronized void sendPlayerDied() {
        if (!connected()) {
            return;
        }
        try {
            output.writeByte(MultiplayerProtocol.PLAYER_DIED);
            output.flush();
        } catch (IOException exception) {
            fail(exception);
        }
    }

    /**
     * Entity ids below 1 and offer indexes outside 0 to 3 are dropped.
     */
    synchronized void sendNpcTradeRequest(long entityId, int offerIndex)
    {
        if (!connected() || entityId < 1L || offerIndex < 0
                || offerIndex >= 4) {
            return;
        }
        try {
            output.writeByte(MultiplayerProtocol.NPC_TRADE_REQUEST);
            output.writeLong(entityId);
            output.writeByte(offerIndex);
            output.flush();
        } catch (IOException exception) {
            fail(exception);
        }
    }

    synchronized void sendEntityAttackRequest(long entityId) {
        if (!connected() || entityId < 1L) {
            return;
        }
        try {
            output.writeByte(MultiplayerProtocol.ENTITY_ATTACK_REQUEST);
            output.writeLong(entityId);
            output.flush();
        } catch (IOException exception) {
            fail(exception);
        }
    }

    /**
     * The action goes out as its enum ordinal, so the client and host must list the VehicleAction
     * constants in the same order.
     */
    synchronized void sendVehicleAction(long entityId, VehicleAction action)
    {
        if (!connected() || entityId < 1L || action == null)
        {
            return;
        }
        try
        {
            output.writeByte(MultiplayerProtocol.VEHICLE_ACTION);
            output.writeLong(entityId);
            output.writeByte(action.ordinal());
            output.flush();
        }
        catch (IOException exception)
        {
            fail(exception);
        }
    }


    /**
     * Not synchronized, because it only stores a frame; the write happens in the next
     * sendPlayerState. Values are clamped, for example a throttle of 1.7 becomes 1.0 and a
     * steering of -3 becomes -1.0.
     */
    void sendVehicleInput(long entityId, double throttle, double steering)
    {
        if (!connected() || entityId < 1L)
        {
            return;
        }
        pendingVehicleInput.set(new VehicleInputFrame(
                entityId,
                Math.max(-1.0, Math.min(1.0, throttle)),
                Math.max(-1.0, Math.min(1.0, steering))));
    }

    /**
     * Returns null when no update is queued.
     */
    BlockUpdate pollBlockUpdate() {
        return blockUpdates.poll();
    }

    /**
     * Returns NaN when no WORLD_TIME message arrived since the last call.
     */
    double takeSynchronizedDayPhase() {
        synchronized (dayPhaseLock) {
            double value = synchronizedDayPhase;
            synchronizedDayPhase = Double.NaN;
            return value;
        }
    }

    SavedSurvivalInventory takeSurvivalInventoryUpdate() {
        return survivalInventoryUpdate.getAndSet(null);
    }

    List<DroppedItemSnapshot> takeDroppedItemUpdate() {
        return droppedItemUpdate.getAndSet(null);
    }

    SleepStatus takeSleepStatusUpdate() {
        return sleepStatusUpdate.getAndSet(null);
    }

    BlockContainerSnapshot takeContainerUpdate() {
        return containerUpdate.getAndSet(null);
    }

    WorldRulesUpdate takeWorldRulesUpdate() {
        return worldRulesUpdate.getAndSet(null);
    }

    BedSpawnUpdate takeBedSpawnUpdate() {
        return bedSpawnUpdate.getAndSet(null);
    }

    /**
     * Returns -1 when no ITEM_CONSUMED message is pending.
     */
    int takeConsumedHungerUpdate() {
        return consumedHungerUpdate.getAndSet(-1);
    }

    /**
     * Drains every queued message into an immutable list, which is empty when none are waiting.
     */
    List<ChatMessage> takeChatMessages() {
        List<ChatMessage> messages = new ArrayList<>();
        ChatMessage message;
        while ((message = chatMessages.poll()) != null) {
            messages.add(message);
        }
        return List.copyOf(messages);
    }

    PlayerTeleport takeTeleportUpdate() {
        return teleportUpdate.getAndSet(null);
    }

    VehicleExitUpdate takeVehicleExitUpdate() {
        return vehicleExitUpdate.getAndSet(null);
    }

    List<NpcEntitySnapshot> takeNpcEntityUpdate() {
        return npcEntityUpdate.getAndSet(null);
    }

    NpcTradeResult takeNpcTradeResult() {
        return npcTradeResult.getAndSet(null);
    }

    ElectricitySnapshot takeElectricityUpdate() {
        return electricityUpdate.getAndSet(null);
    }

    WorldSoundEvent takeWorldSoundEvent() {
        return worldSoundEvents.poll();
    }

    /**
     * Worker-thread body: connect, store the socket, handshake, parse WELCOME, complete bootstrap,
     * then read messages until closed. Any exception ends in fail; end of stream is reported as
     * the host closing the world.
     */
    private void connectAndRead() {
        try {
            Socket connectedSocket;
            try {
                connectedSocket = connectCandidate();
            } catch (IOException directFailure) {
                // Dedicated servers get no reverse fallback, so the direct failure is rethrown.
                if (offer.dedicatedServer()) {
                    throw directFailure;
                }
                status = "Host NAT is strict. Preparing a reverse connection...";
                connectedSocket = awaitReverseConnection(directFailure);
            }
            socket = connectedSocket;
            // close may run while connecting, before socket is set, and then it cannot close the
            // new socket; this check closes it here instead.
            if (closed.get()) {
                connectedSocket.close();
                return;
            }
            connectedSocket.setTcpNoDelay(true);
            connectedSocket.setKeepAlive(true);
            // A blocking read that waits 20 s for any host byte throws SocketTimeoutException,
            // which ends the session through fail.
            connectedSocket.setSoTimeout(20_000);
            DataInputStream input = new DataInputStream(new BufferedInputStream(connectedSocket.getInputStream()));
            output = new DataOutputStream(new BufferedOutputStream(connectedSocket.getOutputStream()));

            // connected() is already true at this point, so the handshake is written under the
            // send lock to keep other frames from mixing into it.
            synchronized (this) {
                output.writeInt(MultiplayerProtocol.MAGIC);
                output.writeInt(MultiplayerProtocol.VERSION);
                MultiplayerProtocol.writeString(output, offer.ticket());
                // Only dedicated servers receive the player's identity in the handshake.
                if (offer.dedicatedServer()) {
                    MultiplayerProtocol.writeIdentity(output, new PlayerIdentity(
                            authentication.accountId(), authentication.username(), authentication.accountSkin(),
                            authentication.capeWardrobe().ownedCapes(),
                            authentication.equippedCape()));
                }
                output.flush();
            }

            // The host either rejects the client with DISCONNECT and a reason string, or accepts
            // it with WELCOME.
            byte firstMessage = input.readByte();
            if (firstMessage == MultiplayerProtocol.DISCONNECT) {
                throw new IOException(MultiplayerProtocol.readString(input));
            }
            if (firstMessage != MultiplayerProtocol.WELCOME) {
                throw new IOException("The host returned an invalid welcome packet.");
            }
            // These reads must follow the host's exact WELCOME field order; any mismatch misaligns
            // every later message.
            WorldSettings settings = MultiplayerProtocol.readWorldSettings(input);
            double dayPhase = input.readDouble();
            NetworkPlayerState initialState = MultiplayerProtocol.readPlayerState(input);
            int existingCount = input.readInt();
            // The count is bounded by MAX_PLAYERS before the loop, so a negative or huge value
            // ends the session instead of looping.
            if (existingCount < 0 || existingCount > MultiplayerProtocol.MAX_PLAYERS) {
                throw new IOException("The host returned an invalid player list.");
            }
            for (int index = 0; index < existingCount; index++) {
                PlayerIdentity identity = MultiplayerProtocol.readIdentity(input);
                NetworkPlayerState state = MultiplayerProtocol.readPlayerState(input);
                int pingMilliseconds = input.readInt();
                identities.put(identity.accountId(), identity);
                states.put(identity.accountId(), state);
                playerPings.put(identity.accountId(), pingMilliseconds);
            }
            SavedSurvivalInventory survivalInventory = MultiplayerProtocol.readSurvivalInventory(input);
            List<DroppedItemSnapshot> droppedItems = MultiplayerProtocol.readDroppedItems(input);
            BlockPosition respawnBed = MultiplayerProtocol.readOptionalBlockPosition(input);
            List<ChatMessage> recentChat = MultiplayerProtocol.readChatMessages(input);
            ElectricitySnapshot electricity = MultiplayerProtocol.readElectricitySnapshot(input);
            // The local player is added so that playerCount includes it; remotePlayers filters it
            // out by account id.
            identities.put(authentication.accountId(), new PlayerIdentity(authentication.accountId(),
                    authentication.username(), authentication.accountSkin(),
                    authentication.capeWardrobe().ownedCapes(),
                    authentication.equippedCape()));
            states.put(authentication.accountId(), initialState);
            status = "Connected to " + settings.name() + ".";
            // Starts the pong watchdog clock when the handshake completes.
            lastPongReceivedNanos = System.nanoTime();
            // Completed only after the maps are filled, so code reacting to bootstrap already sees
            // the existing players.
            bootstrap.complete(new Bootstrap(settings, dayPhase, initialState, survivalInventory, droppedItems,
                    respawnBed, recentChat, electricity));

            // Each message is one type byte followed by a payload that must be read in full to
            // keep the stream aligned. An unknown type ends the session, because its payload
            // length cannot be known.
            while (!closed.get()) {
                byte message = input.readByte();
                switch (message) {
                    case MultiplayerProtocol.PLAYER_SNAPSHOT -> readSnapshot(input);
                    case MultiplayerProtocol.PLAYER_JOINED -> {
                        PlayerIdentity identity = MultiplayerProtocol.readIdentity(input);
                        NetworkPlayerState state = MultiplayerProtocol.readPlayerState(input);
                        identities.put(identity.accountId(), identity);
                        states.put(identity.accountId(), state);
                    }
                    case MultiplayerProtocol.PLAYER_LEFT -> {
                        String accountId = MultiplayerProtocol.readString(input);
                        identities.remove(accountId);
                        states.remove(accountId);
                        playerPings.remove(accountId);
                    }
                    case MultiplayerProtocol.CHUNK_DATA -> readChunk(input);
                    // Java evaluates arguments left to right, so x, y, z and the block id are read
                    // in wire order.
                    case MultiplayerProtocol.BLOCK_UPDATE -> blockUpdates.add(new BlockUpdate(
                            input.readInt(), input.readInt(), input.readInt(),
                            BlockType.fromId(input.readInt())));
                    case MultiplayerProtocol.WORLD_TIME -> {
                        double phase = input.readDouble();
                        synchronized (dayPhaseLock) {
                            synchronizedDayPhase = phase;
                        }
                    }
                    case MultiplayerProtocol.SURVIVAL_INVENTORY -> survivalInventoryUpdate.set(
                            MultiplayerProtocol.readSurvivalInventory(input));
                    case MultiplayerProtocol.DROPPED_ITEMS -> droppedItemUpdate.set(
                            MultiplayerProtocol.readDroppedItems(input));
                    case MultiplayerProtocol.SLEEP_STATUS -> sleepStatusUpdate.set(
                            MultiplayerProtocol.readSleepStatus(input));
                    case MultiplayerProtocol.CONTAINER_SNAPSHOT -> containerUpdate.set(
                            MultiplayerProtocol.readContainerSnapshot(input));
                    case MultiplayerProtocol.WORLD_RULES_UPDATE -> worldRulesUpdate.set(
                            new WorldRulesUpdate(input.readBoolean(), input.readBoolean()));
                    case MultiplayerProtocol.BED_SPAWN_UPDATE -> bedSpawnUpdate.set(
                            MultiplayerProtocol.readBedSpawnUpdate(input));
                    // The value is in the range 0 to 255, which never collides with the -1 marker.
                    case MultiplayerProtocol.ITEM_CONSUMED -> consumedHungerUpdate.set(
                            input.readUnsignedByte());
                    case MultiplayerProtocol.CHAT_MESSAGE -> chatMessages.add(
                            MultiplayerProtocol.readChatMessage(input));
                    case MultiplayerProtocol.TELEPORT_PLAYER -> teleportUpdate.set(
                            new PlayerTeleport(input.readDouble(), input.readDouble(), input.readDouble()));
                    case MultiplayerProtocol.NPC_SNAPSHOT -> npcEntityUpdate.set(
                            MultiplayerProtocol.readNpcEntities(input));
                    case MultiplayerProtocol.NPC_TRADE_RESULT -> npcTradeResult.set(new NpcTradeResult(
                            input.readBoolean(), MultiplayerProtocol.readString(input)));
                    case MultiplayerProtocol.WORLD_SOUND_EVENT -> worldSoundEvents.add(
                            MultiplayerProtocol.readWorldSoundEvent(input));
                    case MultiplayerProtocol.ELECTRICITY_SNAPSHOT -> electricityUpdate.set(
                            MultiplayerProtocol.readElectricitySnapshot(input));
                    case MultiplayerProtocol.PONG -> receivePong(input.readLong());
                    case MultiplayerProtocol.VEHICLE_EXIT -> vehicleExitUpdate.set(
                            new VehicleExitUpdate(input.readBoolean(), input.readDouble(), input.readDouble(), input.readDouble()));
                    // A DISCONNECT during the session carries a reason that becomes status through
                    // fail.
                    case MultiplayerProtocol.DISCONNECT -> throw new IOException(MultiplayerProtocol.readString(input));
                    default -> throw new IOException("Unknown multiplayer host message.");
                }
            }
        } catch (EOFException exception) {
            fail(new IOException("The host closed the world.", exception));
        } catch (Exception exception) {
            fail(exception);
        }
    }

    /**
     * Tries the LAN endpoint before the public one. The LinkedHashSet keeps that order and drops
     * the second entry when both are the same host and port. The LAN port falls back to the public
     * port when it is not positive, endpoints whose port is not positive are skipped, and each
     * attempt has a 4 s connect timeout.
     */
    private Socket connectCandidate() throws IOException {
        Set<Endpoint> candidates = new LinkedHashSet<>();
        if (!offer.transportLanHost().isBlank()) {
            int lanPort = offer.transportLanPort() > 0 ? offer.transportLanPort() : offer.transportPort();
            candidates.add(new Endpoint(offer.transportLanHost(), lanPort));
        }
        if (!offer.transportHost().isBlank()) {
            candidates.add(new Endpoint(offer.transportHost(), offer.transportPort()));
        }
        IOException lastFailure = null;
        for (Endpoint endpoint : candidates) {
            if (endpoint.port() <= 0) {
                continue;
            }
            Socket candidate = new Socket();
            try {
                candidate.connect(new InetSocketAddress(endpoint.host(), endpoint.port()), 4000);
                return candidate;
            } catch (IOException exception) {
                lastFailure = exception;
                try {
                    candidate.close();
                } catch (IOException ignored) {
                }
            }
        }
        // The last connect error is attached as the cause; it is null when no candidate was tried.
        throw new IOException("Could not reach the host. The host should enable UPnP, PCP, or NAT-PMP in the router, or forward the displayed TCP port.", lastFailure);
    }

    /**
     * Listens on an ephemeral port, asks NatTraversalService to map it, registers the endpoint
     * over HTTP, and accepts connections until one proves the ticket or the 40 s deadline passes.
     * The 750 ms accept timeout lets the loop keep rechecking closed, the deadline and the mapping
     * revision.
     */
    private Socket awaitReverseConnection(IOException directFailure) throws Exception {
        ServerSocket listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(0));
        listener.setSoTimeout(750);
        reverseServerSocket = listener;
        NatTraversalService traversal = new NatTraversalService(listener.getLocalPort());
        reverseTraversal = traversal;
        long startedAt = System.nanoTime();
        long deadline = startedAt + REVERSE_WAIT_NANOS;
        // Together with registered, this triggers a new registration whenever the mapping revision
        // changes, for example when a mapping appears after an earlier revision-0 registration.
        long registeredRevision = Long.MIN_VALUE;
        long nextRegistrationAttempt = startedAt;
        boolean registered = false;
        boolean everRegistered = false;
        String lastRegistrationFailure = "";
        try {
            while (!closed.get() && System.nanoTime() < deadline)
            {
                long now = System.nanoTime();
                long revision = traversal.revision();
                boolean mappingSettled = revision > 0L || now - startedAt >= INITIAL_MAPPING_WAIT_NANOS;
                if (mappingSettled && now >= nextRegistrationAttempt
                        && (!registered || revision != registeredRevision))
                {
                    try
                    {
                        registerReverseEndpoint(listener.getLocalPort(), traversal);
                        registered = true;
                        everRegistered = true;
                        registeredRevision = revision;
                        status = traversal.mapped()
                                ? "Waiting for the host through " + traversal.method() + "..."
                                : "Waiting for the host; both routers may require manual setup...";
                    }
                    catch (Exception exception)
                    {
                        registered = false;
                        lastRegistrationFailure = readableMessage(exception);
                        // After a failed registration, the next attempt waits 2 s; accepting
                        // continues in the meantime.
                        nextRegistrationAttempt = now + TimeUnit.SECONDS.toNanos(2L);
                        status = "Reverse setup retry: " + lastRegistrationFailure;
                    }
                }
                try
                {
                    Socket candidate = listener.accept();
                    // A connection that fails verification is already closed by verifyReverseHost,
                    // and the loop keeps listening.
                    if (verifyReverseHost(candidate))
                    {
                        status = "Reverse connection received from the world host.";
                        return candidate;
                    }
                }
                catch (SocketTimeoutException ignored)
                {
                }
            }
        } finally {
            // Runs on success too; the accepted socket is separate from the listener and stays
            // open.
            closeReverseListener();
        }
        String failureMessage;
        // Chooses the error text: a registration that never succeeded reports its last error, a
        // mapping that existed means the host never connected, and otherwise both sides are
        // assumed to be behind strict NAT. The original direct failure is kept as the cause.
        if (!everRegistered && !lastRegistrationFailure.isBlank())
        {
            failureMessage = "Reverse setup failed: " + lastRegistrationFailure;
        }
        else if (traversal.mapped())
        {
            failureMessage = "The reverse endpoint opened, but the host never connected. "
                    + "Both players must fully restart Voxel Launcher and run version 0.5.26.";
        }
        else
        {
            failureMessage = "Both players appear to have strict NAT. Enable UPnP, PCP, "
                    + "NAT-PMP, forward a TCP port, or request a public IP address.";
        }
        throw new IOException(failureMessage, directFailure);
    }

    /**
     * Builds the JSON by hand with escapeJson and waits up to 12 s for the response. A non-2xx
     * status becomes an IOException carrying the body's "message" field when one exists.
     */
    private void registerReverseEndpoint(int lanPort, NatTraversalService traversal) throws Exception {
        String requestJson = "{\"session_id\":\"%s\",\"ticket\":\"%s\",\"transport_lan_host\":\"%s\",\"transport_lan_port\":%d,\"transport_port\":%d,\"transport_method\":\"%s\"}\n".formatted(
                escapeJson(offer.sessionId()), escapeJson(offer.ticket()), escapeJson(NetworkAddresses.preferredLanAddress()),
                lanPort, traversal.externalPort(), transportMethodApi(traversal.method()));
        HttpResponse<String> response = authentication.sendAuthenticatedJson("multiplayer/reverse/register.php",
                "POST", requestJson).get(12, TimeUnit.SECONDS);
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IOException(jsonString(response.body(), "message", "Could not register the reverse connection."));
        }
    }

    /**
     * Gives the peer 6 s to send a preface matching the ticket and returns true with the socket
     * open. connectAndRead later replaces this timeout with 20 s. On any failure the socket is
     * closed and the method returns false.
     */
    private boolean verifyReverseHost(Socket candidate)
    {
        try
        {
            candidate.setTcpNoDelay(true);
            candidate.setKeepAlive(true);
            candidate.setSoTimeout(6_000);
            DataInputStream proofInput = new DataInputStream(candidate.getInputStream());
            if (MultiplayerProtocol.readAndVerifyReversePreface(proofInput, offer.ticket()))
            {
                return true;
            }
            candidate.close();
        }
        catch (Exception ignored)
        {
            try
            {
                candidate.close();
            }
            catch (IOException ignoredClose)
            {
            }
        }
        return false;
    }

    /**
     * Clears each field before closing it, so a second call finds null and does nothing. Success,
     * failure and close all call it.
     */
    private void closeReverseListener() {
        NatTraversalService traversal = reverseTraversal;
        reverseTraversal = null;
        if (traversal != null) {
            traversal.close();
        }
        ServerSocket listener = reverseServerSocket;
        reverseServerSocket = null;
        if (listener != null) {
            try {
                listener.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Matches case-insensitively after trimming; for example " nat-pmp " maps to "nat_pmp", and
     * null or unknown methods map to "manual".
     */
    private static String transportMethodApi(String method) {
        return switch (method == null ? "" : method.trim().toUpperCase(Locale.ROOT)) {
            case "UPNP" -> "upnp";
            case "PCP" -> "pcp";
            case "NAT-PMP", "NAT_PMP" -> "nat_pmp";
            default -> "manual";
        };
    }

    /**
     * Backslashes are escaped before quotes so the added escapes are not doubled again; for
     * example a"b becomes a\"b.
     */
    private static String escapeJson(String value) {
        return (value == null ? "" : value).replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Returns the first string value of the property, allowing escaped characters inside it, and
     * unescapes only \" and \\. For example {"message":"Bad \"id\""} yields Bad "id". The fallback
     * is returned when the body is null or the property is not found.
     */
    private static String jsonString(String json, String property, String fallback) {
        Pattern pattern = Pattern.compile("\"" + Pattern.quote(property) + "\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"");
        Matcher matcher = pattern.matcher(json == null ? "" : json);
        return matcher.find() ? matcher.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : fallback;
    }

    /**
     * Walks to the deepest cause and uses its message, or its simple class name when the message
     * is null or blank.
     */
    private static String readableMessage(Exception exception) {
        Throwable current = exception;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        String message = current.getMessage();
        return message == null || message.isBlank() ? current.getClass().getSimpleName() : message;
    }

    /**
     * Each entry is a player state followed by that player's ping, stored under the state's own
     * account id; this can add states with no identity, which remotePlayers then skips.
     */
    private void readSnapshot(DataInputStream input) throws IOException {
        int count = input.readInt();
        if (count < 0 || count > MultiplayerProtocol.MAX_PLAYERS) {
            throw new IOException("Invalid multiplayer player snapshot.");
        }
        for (int index = 0; index < count; index++) {
            NetworkPlayerState state = MultiplayerProtocol.readPlayerState(input);
            states.put(state.accountId(), state);
            playerPings.put(state.accountId(), input.readInt());
        }
    }

    /**
     * Ignores pongs for any ping except the newest. Elapsed time is clamped at 0 and capped at
     * 9999 ms; for example 123,456,789 ns becomes 123 ms.
     */
    private void receivePong(long nonce)
    {
        if (nonce != pendingPingNonce)
        {
            return;
        }
        long elapsedNanos = Math.max(0L, System.nanoTime() - nonce);
        lastPongReceivedNanos = System.nanoTime();
        serverPingMilliseconds = (int) Math.min(9999L, TimeUnit.NANOSECONDS.toMillis(elapsedNanos));
    }

    /**
     * The two ints are chunk coordinates, read only to keep the stream aligned. A reply whose
     * request already timed out or was removed is consumed and dropped.
     */
    private void readChunk(DataInputStream input) throws IOException {
        long requestId = input.readLong();
        input.readInt();
        input.readInt();
        byte[] compressed = MultiplayerProtocol.readBytes(input);
        CompletableFuture<byte[]> future = chunkRequests.get(requestId);
        if (future != null) {
            future.complete(MultiplayerProtocol.decompressChunk(compressed));
        }
    }

    /**
     * compareAndSet lets only the first failure, or a close that came earlier, take effect.
     * Completing bootstrap exceptionally has no effect once it has already succeeded. Closing the
     * socket unblocks the worker's pending read.
     */
    private void fail(Exception exception) {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        closeReverseListener();
        status = exception.getMessage() == null ? "The multiplayer connection ended." : exception.getMessage();
        bootstrap.completeExceptionally(exception);
        for (CompletableFuture<byte[]> request : chunkRequests.values()) {
            request.completeExceptionally(exception);
        }
        chunkRequests.clear();
        Socket current = socket;
        if (current != null) {
            try {
                current.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Synchronized so the DISCONNECT byte cannot land inside another sender's frame. Only the
     * first call fails bootstrap and notifies the host; later calls still close the listener and
     * socket again, which has no further effect. shutdownNow interrupts the worker thread.
     */
    @Override
    public synchronized void close() {
        boolean firstClose = closed.compareAndSet(false, true);
        if (firstClose) {
            bootstrap.completeExceptionally(new IOException("The multiplayer connection was closed."));
        }
        closeReverseListener();
        if (firstClose && output != null) {
            try {
                output.writeByte(MultiplayerProtocol.DISCONNECT);
                output.flush();
            } catch (IOException ignored) {
            }
        }
        Socket current = socket;
        if (current != null) {
            try {
                current.close();
            } catch (IOException ignored) {
            }
        }
        ioWorker.shutdownNow();
    }

    /**
     * Record equality lets connectCandidate's LinkedHashSet drop a duplicate host and port.
     */
    private record Endpoint(String host, int port) {}
}
