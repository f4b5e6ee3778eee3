/*
 * Runs the authoritative side of a multiplayer session, either as a friend-hosted world where the
 * local player is also in the game or as a dedicated server with no local player. An accept loop
 * on virtual threads gives each connection its own reader, which parses client messages into
 * HostCommand records on a concurrent queue. The game thread drains that queue in tickInternal,
 * checks each request against the World and the guest's server-side inventory, and applies it
 * before broadcasting snapshots, time, rules and container contents on fixed intervals. Socket
 * writes go through Peer send methods that lock per peer, and the tick path hands most of them to
 * ioWorkers. Guest inventories and positions are saved on a single worker thread, and a joining
 * connection waits up to 15 seconds for a tick to admit it, so tick or tickDedicated must run
 * regularly.
 */
package com.weldanix.multiplayer;

import com.weldanix.auth.GameAuthentication;
import com.weldanix.core.GameConfig;
import com.weldanix.cosmetic.CapeType;
import com.weldanix.cosmetic.CapeWardrobe;
import com.weldanix.entity.EntityDamageResult;
import com.weldanix.entity.EntityType;
import com.weldanix.entity.FarmerTradeOffer;
import com.weldanix.entity.FarmerTradeTable;
import com.weldanix.entity.NpcEntitySnapshot;
import com.weldanix.entity.TruckInteractionResult;
import com.weldanix.entity.TruckRiderState;
import com.weldanix.entity.TruckSeat;
import com.weldanix.game.Player;
import com.weldanix.game.PlayerPose;
import com.weldanix.item.ItemDefinition;
import com.weldanix.item.ItemRegistry;
import com.weldanix.item.ItemStack;
import com.weldanix.item.MiningRules;
import com.weldanix.item.SmeltingRegistry;
import com.weldanix.item.SurvivalInventoryState;
import com.weldanix.item.TextileRegistry;
import com.weldanix.math.Vec3;
import com.weldanix.world.BlockContainerSnapshot;
import com.weldanix.world.BlockPosition;
import com.weldanix.world.BlockType;
import com.weldanix.world.ChunkPos;
import com.weldanix.world.DroppedItemSnapshot;
import com.weldanix.world.ElectricEndpoint;
import com.weldanix.world.ElectricWire;
import com.weldanix.world.ElectricitySnapshot;
import com.weldanix.world.SavedGuestPlayerTransform;
import com.weldanix.world.SavedItemStack;
import com.weldanix.world.SavedSurvivalInventory;
import com.weldanix.world.World;
import com.weldanix.world.WorldSettings;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MultiplayerHost implements AutoCloseable {
    /**
     * In hosted mode the guest limit is this fixed value and ignores maximumPlayers; together with
     * the host player it makes eight, the same maximum the hosted constructor passes.
     */
    private static final int DEFAULT_P2P_REMOTE_PLAYERS = 7;
    /**
     * Compared with the first int read from every new connection; a match marks a one-line status
     * query that serveStatusRequest answers, instead of a game join.
     */
    private static final int STATUS_REQUEST_MAGIC = 1448040517;
    /**
     * Compared with System.nanoTime differences in tickInternal: 50,000,000 ns is 50 ms, so player
     * and NPC snapshots go out at most 20 times per second.
     */
    private static final long SNAPSHOT_INTERVAL_NANOS = 50000000L;
    /**
     * World time is rebroadcast every 2 seconds, so a client's day phase is corrected at that
     * rate.
     */
    private static final long WORLD_TIME_INTERVAL_NANOS = 2000000000L;
    /**
     * The reverse-connection service is asked at most once every 3 seconds while the hosted world
     * has room.
     */
    private static final long REVERSE_POLL_INTERVAL_NANOS = 3000000000L;
    /**
     * Every 150 ms each guest with a container open is sent its current contents, so furnace
     * progress and edits by others reach them.
     */
    private static final long CONTAINER_SYNC_INTERVAL_NANOS = 150000000L;
    /**
     * How long, in seconds, every player must keep lying down at night before updateSleepVote
     * skips to morning.
     */
    private static final double SLEEP_SKIP_SECONDS = 1.25;

    private final GameAuthentication authentication;
    private final ServerSocket serverSocket;
    private final boolean dedicated;
    private final int maximumPlayers;
    private final int remotePlayerLimit;
    private final String serverName;
    private final String serverMessage;
    private final DedicatedAccessControl accessControl;
    /**
     * Runs the accept loop, one reader per connection, reverse polling and most outgoing sends; a
     * virtual thread per task keeps a blocked socket from tying up a platform thread.
     */
    private final ExecutorService ioWorkers = Executors.newVirtualThreadPerTaskExecutor();
    /**
     * One daemon thread runs every guest save in submission order, so a later inventory snapshot
     * for an account always lands after an earlier one.
     */
    private final ExecutorService playerSaveWorker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "voxel-multiplayer-player-save");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Keyed by account id, so a second connection for the same account replaces the first;
     * handlePeer closes the replaced peer.
     */
    private final Map<String, Peer> peers = new ConcurrentHashMap<>();
    /**
     * Request ids of reverse connections being dialled or served, so a request still returned by
     * the next poll is not dialled twice.
     */
    private final Set<String> reverseRequests = ConcurrentHashMap.newKeySet();
    /**
     * Filled by reader threads and drained only by the game thread in tickInternal, which keeps
     * every World change on one thread.
     */
    private final ConcurrentLinkedQueue<HostCommand> commands = new ConcurrentLinkedQueue<>();
    /**
     * Chat and sounds meant for the local player's interface, read by takeLocalChatMessages and
     * takeWorldSoundEvent.
     */
    private final ConcurrentLinkedQueue<ChatMessage> localChatMessages = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<WorldSoundEvent> localWorldSoundEvents = new ConcurrentLinkedQueue<>();
    /**
     * Last 20 chat messages, sent to new guests in the welcome; publishChat and recentChat are
     * synchronized because chat is published from both the game thread and kick or ban calls.
     */
    private final Deque<ChatMessage> chatHistory = new ArrayDeque<>();
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Set while one poll request is in flight so overlapping ticks do not start a second.
     */
    private final AtomicBoolean reversePollBusy = new AtomicBoolean();
    /**
     * Blank until the host publishes a session; while blank, hosted joins are refused and reverse
     * polling is skipped.
     */
    private volatile String hostedSessionId = "";
    private volatile String status = "Waiting for the hosted session to be published.";
    private volatile String reverseStatus = "Reverse direct-connect ready.";
    /**
     * Timing and sequence fields below are touched only on the game thread, so they need no
     * synchronization.
     */
    private long lastHostSequence;
    private long lastSnapshotNanos;
    private long lastWorldTimeNanos;
    private long lastReversePollNanos;
    private long lastContainerSyncNanos;
    /**
     * Start at -1 so the first snapshot tick sends dropped items and electricity unless the
     * world's revision is also -1.
     */
    private long lastDroppedItemRevision = -1L;
    private long lastElectricityRevision = -1L;
    /**
     * Latest sleep status for the host's own interface, handed over once through takeSleepStatus.
     */
    private SleepStatus pendingHostSleepStatus;
    /**
     * Last published sleep figures; publishSleepStatus uses them to skip sending an unchanged
     * status every tick.
     */
    private int lastSleepingPlayers = -1;
    private int lastSleepTotal = -1;
    private boolean lastSleepSkipping;
    /**
     * Seconds left before the night is skipped; any negative value means no countdown is running.
     */
    private double sleepSkipCountdown = -1.0;
    /**
     * Null until the first tick records the world's rules; only a later change is broadcast, since
     * guests already get the rules in their welcome settings.
     */
    private Boolean lastKeepInventoryOnDeath;
    private Boolean lastCanUseCheats;
    /**
     * Volatile because reader threads read it when resolving held items and when a guest leaves,
     * while the game thread sets it every tick.
     */
    private volatile World activeWorld;

    /**
     * Hosted-mode constructor: port 0 lets the system choose a free port, the session starts
     * unpublished and there is no access control file.
     */
    MultiplayerHost(GameAuthentication authentication) throws IOException {
        this(authentication, 0, 8, "Hosted Voxel World", "A friend's Voxel world", false, null);
    }

    /**
     * Dedicated-mode constructor: no authentication object, since guests present their identity
     * directly, and bans and administrators come from the access control file.
     */
    MultiplayerHost(int port, int maximumPlayers, String serverName, String serverMessage,
                    Path accessControlFile) throws IOException {
        this(null, port, maximumPlayers, serverName, serverMessage, true, accessControlFile);
    }

    private MultiplayerHost(
        GameAuthentication authentication,
        int port,
        int maximumPlayers,
        String serverName,
        String serverMessage,
        boolean dedicated,
        Path accessControlFile
    ) throws IOException {
        this.authentication = authentication;
        this.dedicated = dedicated;
        // Clamped to 1..MAX_PLAYERS, so a requested 0 becomes 1 and anything above the protocol
        // limit becomes the limit.
        this.maximumPlayers = Math.max(1, Math.min(MultiplayerProtocol.MAX_PLAYERS, maximumPlayers));
        this.remotePlayerLimit = dedicated ? this.maximumPlayers : DEFAULT_P2P_REMOTE_PLAYERS;
        // Tabs and line breaks are replaced because the status reply is a tab-separated line
        // ending in a newline.
        this.serverName = sanitizeStatusField(serverName, "Voxel Dedicated Server", 64);
        this.serverMessage = sanitizeStatusField(serverMessage, "A Voxel 2 server", 160);
        this.accessControl = dedicated ? new DedicatedAccessControl(accessControlFile) : null;
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        // The port is clamped into 0..65535 and 0 binds any free port; port() reports the real
        // one.
        serverSocket.bind(new InetSocketAddress(Math.max(0, Math.min(65535, port))));
        status = dedicated
            ? "Dedicated server ready on port " + serverSocket.getLocalPort() + "."
            : "Waiting for the hosted session to be published.";
        // Started last so the accept loop never sees a half-built host.
        ioWorkers.submit(this::acceptLoop);
    }

    int port() {
        return serverSocket.getLocalPort();
    }

    int playerCount() {
        // The host player counts as one in hosted mode; a dedicated server has no local player.
        return (dedicated ? 0 : 1) + peers.size();
    }

    String status() {
        return status;
    }

    String reverseStatus() {
        return reverseStatus;
    }

    /**
     * Ignored on dedicated servers, which have no published session; a null becomes blank, which
     * keeps joins closed.
     */
    void setHostedSessionId(String hostedSessionId) {
        if (dedicated) {
            return;
        }
        this.hostedSessionId = hostedSessionId == null ? "" : hostedSessionId.trim();
        // A blank id leaves the status as it was, because the world is not yet reachable.
        if (!this.hostedSessionId.isBlank()) {
            status = peers.isEmpty()
                ? "Hosted world ready for friends."
                : playerCount() + " players connected.";
        }
    }

    /**
     * Called from the game loop in hosted mode with the host's current player data, which goes
     * into snapshots and into the welcome for new guests.
     */
    void tick(
        World world,
        Player hostPlayer,
        PlayerIdentity hostIdentity,
        ItemDefinition hostHeldItem,
        double hostActionSwing,
        double deltaSeconds
    ) {
        tickInternal(world, hostPlayer, hostIdentity, hostHeldItem, hostActionSwing, deltaSeconds);
    }

    /**
     * Dedicated tick: no host player, so spawn placement, snapshots and sleep counting use guests
     * only.
     */
    void tickDedicated(World world, double deltaSeconds) {
        tickInternal(world, null, null, null, 0.0, deltaSeconds);
    }

    private void tickInternal(
        World world,
        Player hostPlayer,
        PlayerIdentity hostIdentity,
        ItemDefinition hostHeldItem,
        double hostActionSwing,
        double deltaSeconds
    ) {
        // Recorded so reader threads and the leave cleanup in handlePeer can reach the world
        // between ticks.
        activeWorld = world;
        // Set on every tick so the world passed in reports broken respawn beds to bedSpawnRemoved.
        world.setBedSpawnRemovalListener(this::bedSpawnRemoved);
        HostCommand command;
        // Commands added by readers during the drain are handled in the same pass, so a busy guest
        // can lengthen one tick.
        while ((command = commands.poll()) != null) {
            switch (command) {
                // Admission runs here so the welcome is built from world state on the game thread,
                // then handed back to the waiting reader through the future.
                case AdmissionCommand admission -> completeAdmission(
                    admission,
                    world,
                    hostPlayer,
                    hostIdentity,
                    hostHeldItem,
                    hostActionSwing
                );
                case ChunkCommand chunk -> sendChunk(world, chunk);
                // A block action that throws closes that guest's socket; its reader then ends and
                // the finally block in handlePeer removes and saves the peer.
                case ActionCommand action -> {
                    try {
                        applyAction(world, action);
                    } catch (RuntimeException exception) {
                        status = "Rejected an invalid multiplayer world action.";
                        action.peer.close();
                    }
                }
                case InventoryEditCommand inventoryEdit -> applyInventoryEdit(world, inventoryEdit);
                case DropItemCommand dropItem -> applyDropItem(world, dropItem);
                case CraftCommand craft -> applyCraft(world, craft);
                case NpcTradeCommand trade -> applyNpcTrade(world, trade);
                case EntityAttackCommand attack -> applyEntityAttack(world, attack);
                case VehicleActionCommand vehicleAction -> applyVehicleAction(world, vehicleAction);
                case VehicleInputCommand vehicleInput -> applyVehicleInput(world, vehicleInput);
                case ElectricityEditCommand electricityEdit -> applyElectricityEdit(world, electricityEdit);
                case OpenContainerCommand openContainer -> applyOpenContainer(world, openContainer);
                // Closing only clears the position; the periodic container sync then stops sending
                // that container to the guest.
                case CloseContainerCommand closeContainer -> closeContainer.peer.openContainerPosition = null;
                case ContainerEditCommand containerEdit -> applyContainerEdit(world, containerEdit);
                case BedUseCommand bedUse -> applyBedUse(world, bedUse);
                case EatItemCommand eatItem -> applyEatItem(world, eatItem);
                case ChatCommand chat -> applyGuestChat(world, chat);
                case PlayerDiedCommand playerDied -> publishChat(
                    new ChatMessage(playerDied.peer.identity.username(), "died.", ChatMessageType.DEATH)
                );
            }
        }
        // Vehicle input is kept as one latest value per guest, not queued, so only the newest
        // throttle and steering apply each tick however many arrived.
        for (Peer peer : peers.values()) {
            VehicleInputCommand vehicleInput = peer.pendingVehicleInput.getAndSet(null);
            if (vehicleInput != null) {
                applyVehicleInput(world, vehicleInput);
            }
        }
        // Runs before snapshots so a seated guest is sent at the truck's position rather than the
        // last position the client reported.
        synchronizeMountedPeerStates(world);
        if (world.settings().gameMode() == WorldSettings.GameMode.SURVIVAL) {
            for (Peer peer : peers.values()) {
                // Pickup is checked at a point 0.72 above each guest's feet; collected items go
                // into the server-side inventory, and a positive count sends the new inventory and
                // queues a save.
                int collected = world.collectDroppedItems(
                    peer.state.x(),
                    peer.state.y() + 0.72,
                    peer.state.z(),
                    peer.survivalInventory::addUpTo
                );
                if (collected > 0) {
                    synchronizePeerInventory(world, peer);
                }
            }
            // Sleep voting runs only in survival worlds.
            updateSleepVote(world, hostPlayer, deltaSeconds);
        }
        long now = System.nanoTime();
        // Reverse polling runs only for a published hosted session with a free guest slot.
        if (!dedicated
            && !hostedSessionId.isBlank()
            && peers.size() < remotePlayerLimit
            && now - lastReversePollNanos >= REVERSE_POLL_INTERVAL_NANOS) {
            lastReversePollNanos = now;
            pollReverseConnections();
        }
        if (now - lastSnapshotNanos >= SNAPSHOT_INTERVAL_NANOS) {
            lastSnapshotNanos = now;
            // The host entry is built with a new sequence number on each snapshot, so clients can
            // tell fresh host states from stale ones.
            List<PlayerPacket> states = new ArrayList<>(playerCount());
            if (!dedicated) {
                states.add(new PlayerPacket(
                    hostIdentity,
                    NetworkPlayerState.from(
                        hostIdentity.accountId(),
                        hostPlayer,
                        hostActionSwing,
                        hostHeldItem,
                        hostIdentity.equippedCape(),
                        ++lastHostSequence
                    ),
                    0
                ));
            }
            for (Peer peer : peers.values()) {
                states.add(new PlayerPacket(peer.identity, peer.state, peer.pingMilliseconds));
            }
            broadcastSnapshot(states);
            // NPC snapshots go out on every snapshot tick, while dropped items and electricity go
            // out only when their world revision has changed.
            broadcastNpcSnapshots(world.entitySnapshots());
            long droppedItemRevision = world.droppedItemRevision();
            if (droppedItemRevision != lastDroppedItemRevision) {
                lastDroppedItemRevision = droppedItemRevision;
                broadcastDroppedItems(world.droppedItems());
            }
            long electricityRevision = world.electricityRevision();
            if (electricityRevision != lastElectricityRevision) {
                lastElectricityRevision = electricityRevision;
                broadcastElectricity(world.electricitySnapshot());
            }
        }
        if (now - lastWorldTimeNanos >= WORLD_TIME_INTERVAL_NANOS) {
            lastWorldTimeNanos = now;
            broadcastWorldTime(world.dayPhase());
        }
        boolean keepInventoryOnDeath = world.settings().keepInventoryOnDeath();
        boolean canUseCheats = world.settings().canUseCheats();
        // First tick: record the rules without sending them.
        if (lastKeepInventoryOnDeath == null || lastCanUseCheats == null) {
            lastKeepInventoryOnDeath = keepInventoryOnDeath;
            lastCanUseCheats = canUseCheats;
        } else if (lastKeepInventoryOnDeath != keepInventoryOnDeath || lastCanUseCheats != canUseCheats) {
            lastKeepInventoryOnDeath = keepInventoryOnDeath;
            lastCanUseCheats = canUseCheats;
            broadcastWorldRules(keepInventoryOnDeath, canUseCheats);
        }
        // Runs on its own interval after snapshots, so an open container refreshes at most about 6
        // times per second.
        if (now - lastContainerSyncNanos >= CONTAINER_SYNC_INTERVAL_NANOS) {
            lastContainerSyncNanos = now;
            synchronizeOpenContainers(world);
        }
        // Recomputed every tick so the text follows joins and leaves.
        status = dedicated
            ? "Dedicated server running with " + playerCount() + "/" + maximumPlayers + " players."
            : peers.isEmpty() ? "Hosted world ready for friends." : playerCount() + " players connected.";
    }

    /**
     * Called when a block changes; each guest gets its own task so one slow socket does not delay
     * the others, and nothing is sent once the host is closed.
     */
    void broadcastBlock(int blockX, int blockY, int blockZ, BlockType blockType) {
        if (closed.get()) {
            return;
        }
        for (Peer peer : peers.values()) {
            ioWorkers.submit(() -> peer.sendBlock(blockX, blockY, blockZ, blockType));
        }
    }

    /**
     * A null event or a closed host sends nothing.
     */
    void broadcastWorldSound(WorldSoundEvent event) {
        if (closed.get() || event == null) {
            return;
        }
        for (Peer peer : peers.values()) {
            ioWorkers.submit(() -> peer.sendWorldSound(event));
        }
    }

    /**
     * Returns one queued sound per call, or null when none is waiting.
     */
    WorldSoundEvent takeWorldSoundEvent() {
        return localWorldSoundEvents.poll();
    }

    /**
     * Used for sounds caused by guests: the host's interface hears it through the local queue and
     * every guest through the broadcast.
     */
    private void publishWorldSound(WorldSoundEvent event) {
        localWorldSoundEvents.add(event);
        broadcastWorldSound(event);
    }

    /**
     * Guests only, without the host player; the list is a fixed copy safe to keep after peers
     * change.
     */
    List<PlayerPacket> remotePlayers() {
        List<PlayerPacket> players = new ArrayList<>(peers.size());
        for (Peer peer : peers.values()) {
            players.add(new PlayerPacket(peer.identity, peer.state, peer.pingMilliseconds));
        }
        return List.copyOf(players);
    }

    List<Vec3> playerPositions() {
        List<Vec3> positions = new ArrayList<>(peers.size());
        for (Peer peer : peers.values()) {
            positions.add(new Vec3(peer.state.x(), peer.state.y(), peer.state.z()));
        }
        return List.copyOf(positions);
    }

    /**
     * Names are sorted ignoring case, so a listing does not depend on map iteration order.
     */
    List<String> playerNames() {
        return peers.values().stream()
            .map(peer -> peer.identity.username())
            .sorted(String.CASE_INSENSITIVE_ORDER)
            .toList();
    }

    /**
     * Empties the local queue; each message is returned once.
     */
    List<ChatMessage> takeLocalChatMessages() {
        List<ChatMessage> messages = new ArrayList<>();
        ChatMessage message;
        while ((message = localChatMessages.poll()) != null) {
            messages.add(message);
        }
        return List.copyOf(messages);
    }

    /**
     * Host chat goes through the same text normalization as guest chat, and blank text is dropped.
     */
    void publishHostChat(String username, String text) {
        String normalized = normalizeChatText(text);
        if (!normalized.isBlank()) {
            publishChat(new ChatMessage(username, normalized, ChatMessageType.PLAYER));
        }
    }

    void publishHostSystem(ChatMessage message) {
        publishChat(message);
    }

    /**
     * Returns false for an unknown account or any non-finite coordinate; otherwise it only sends a
     * teleport, and peer.state changes when that client next reports a PLAYER_STATE.
     */
    boolean teleportPeer(String accountId, double x, double y, double z) {
        Peer peer = peers.get(accountId);
        if (peer == null || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            return false;
        }
        ioWorkers.submit(() -> peer.sendTeleport(x, y, z));
        return true;
    }

    /**
     * Console or host path: no acting player and ownerOverride set, so administrators can also be
     * kicked.
     */
    String kickPlayer(String username) {
        return kickPlayer(username, null, true);
    }

    /**
     * Only dedicated servers keep administrator records; the access control result message is
     * returned as given.
     */
    String grantAdministrator(String username) {
        if (accessControl == null) {
            return "Administrator roles are available only on dedicated servers.";
        }
        try {
            return accessControl.setAdministrator(username, true).message();
        } catch (IOException exception) {
            return "Could not update administrator status: " + exception.getMessage();
        }
    }

    String removeAdministrator(String username) {
        if (accessControl == null) {
            return "Administrator roles are available only on dedicated servers.";
        }
        try {
            return accessControl.setAdministrator(username, false).message();
        } catch (IOException exception) {
            return "Could not update administrator status: " + exception.getMessage();
        }
    }

    /**
     * Console or host path with ownerOverride set, so administrators can also be banned.
     */
    String banPlayer(String username) {
        return banPlayer(username, null, true);
    }

    /**
     * Unbanning needs no administrator check beyond the caller already holding that right.
     */
    String unbanPlayer(String username) {
        if (accessControl == null) {
            return "Bans are available only on dedicated servers.";
        }
        try {
            return accessControl.setBanned(username, false).message();
        } catch (IOException exception) {
            return "Could not update the ban list: " + exception.getMessage();
        }
    }

    /**
     * Shared by console kicks and guest /kick: blocks self-kicks and, without ownerOverride, kicks
     * of administrators; in hosted mode accessControl is null so only the self check applies.
     */
    private String kickPlayer(String username, Peer actor, boolean ownerOverride) {
        Peer target = findOnlinePeer(username);
        if (target == null) {
            return "Player is not online: " + normalizeUsername(username);
        }
        if (actor != null && target.identity.accountId().equals(actor.identity.accountId())) {
            return "You cannot kick yourself.";
        }
        if (!ownerOverride && accessControl != null && accessControl.isAdministrator(target.identity.accountId())) {
            return "Server administrators cannot kick other administrators.";
        }
        String targetName = target.identity.username();
        // Sends a disconnect message and closes the socket; the target's reader thread then
        // removes the peer, saves it and announces the leave.
        target.disconnect("You were removed from the server.");
        publishChat(new ChatMessage(
            "Server", targetName + " was removed from the server.", ChatMessageType.SYSTEM
        ));
        return "Kicked " + targetName + '.';
    }

    /**
     * Bans work on remembered accounts, so an offline player can be banned once they have
     * connected before; an online target is also disconnected.
     */
    private String banPlayer(String username, Peer actor, boolean ownerOverride) {
        if (accessControl == null) {
            return "Bans are available only on dedicated servers.";
        }
        DedicatedAccessControl.AccountRecord target = accessControl.find(username).orElse(null);
        if (target == null) {
            return "Player is not known. They must connect to this server at least once first.";
        }
        if (actor != null && target.accountId().equals(actor.identity.accountId())) {
            return "You cannot ban yourself.";
        }
        if (!ownerOverride && target.administrator()) {
            return "Server administrators cannot ban other administrators.";
        }
        try {
            // The ban is written before anyone is disconnected, so a failed write leaves the
            // player online and returns the error text.
            DedicatedAccessControl.ActionResult result = accessControl.setBanned(target.accountId(), true);
            if (result.successful()) {
                Peer online = peers.get(target.accountId());
                if (online != null) {
                    online.disconnect("You are banned from this server.");
                }
                publishChat(new ChatMessage(
                    "Server", target.username() + " was banned from the server.", ChatMessageType.SYSTEM
                ));
            }
            return result.message();
        } catch (IOException exception) {
            return "Could not update the ban list: " + exception.getMessage();
        }
    }

    /**
     * First matches a connected guest's name ignoring case; failing that, asks access control to
     * resolve the name to an account and looks that account id up among peers.
     */
    private Peer findOnlinePeer(String username) {
        String normalized = normalizeUsername(username);
        if (normalized.isBlank()) {
            return null;
        }
        for (Peer peer : peers.values()) {
            if (peer.identity.username().equalsIgnoreCase(normalized)) {
                return peer;
            }
        }
        if (accessControl != null) {
            DedicatedAccessControl.AccountRecord account = accessControl.find(normalized).orElse(null);
            if (account != null) {
                return peers.get(account.accountId());
            }
        }
        return null;
    }

    /**
     * Hands the newest sleep status to the host interface once, then clears it.
     */
    SleepStatus takeSleepStatus() {
        SleepStatus sleepStatus = pendingHostSleepStatus;
        pendingHostSleepStatus = null;
        return sleepStatus;
    }

    /**
     * The night is skipped only when every counted player is lying down for SLEEP_SKIP_SECONDS;
     * with three players all lying and 0.05 s ticks, the countdown starts at 1.25 and reaches zero
     * after about 25 ticks.
     */
    private void updateSleepVote(World world, Player hostPlayer, double deltaSeconds) {
        int totalPlayers = peers.size() + (hostPlayer == null ? 0 : 1);
        int sleepingPlayers = hostPlayer != null && hostPlayer.pose() == PlayerPose.LYING ? 1 : 0;
        for (Peer peer : peers.values()) {
            if (peer.state.pose() == PlayerPose.LYING) {
                sleepingPlayers++;
            }
        }

        // Daytime resets the countdown and reports zero sleepers, so a status shown during the
        // night is cleared in the morning.
        if (!world.isNight()) {
            sleepSkipCountdown = -1.0;
            publishSleepStatus(new SleepStatus(0, totalPlayers, false, false));
            return;
        }

        // Needs at least one sleeper, so a dedicated server with no guests, where both counts are
        // zero, never skips the night.
        boolean allSleeping = sleepingPlayers == totalPlayers && sleepingPlayers > 0;
        if (!allSleeping) {
            sleepSkipCountdown = -1.0;
            publishSleepStatus(new SleepStatus(sleepingPlayers, totalPlayers, false, false));
            return;
        }

        if (sleepSkipCountdown < 0.0) {
            sleepSkipCountdown = SLEEP_SKIP_SECONDS;
        }
        publishSleepStatus(new SleepStatus(sleepingPlayers, totalPlayers, true, false));
        // A negative delta is treated as zero so the countdown never grows.
        sleepSkipCountdown -= Math.max(0.0, deltaSeconds);
        if (sleepSkipCountdown > 0.0) {
            return;
        }

        // Once the skip happens every player is made to stand: the host through
        // stopUsingFurniture, guests by rewriting their state to standing.
        world.skipToMorning();
        if (hostPlayer != null) {
            hostPlayer.stopUsingFurniture();
        }
        for (Peer peer : peers.values()) {
            peer.state = standingState(peer.state);
        }
        sleepSkipCountdown = -1.0;
        publishSleepStatus(new SleepStatus(0, totalPlayers, false, true));
    }

    /**
     * Sends only when the sleeping count, total or skipping flag changed; a status with
     * nightSkipped set always goes out, so the morning notice is never swallowed.
     */
    private void publishSleepStatus(SleepStatus sleepStatus) {
        if (sleepStatus.sleepingPlayers() == lastSleepingPlayers
            && sleepStatus.totalPlayers() == lastSleepTotal
            && sleepStatus.skippingNight() == lastSleepSkipping
            && !sleepStatus.nightSkipped()) {
            return;
        }
        lastSleepingPlayers = sleepStatus.sleepingPlayers();
        lastSleepTotal = sleepStatus.totalPlayers();
        lastSleepSkipping = sleepStatus.skippingNight();
        pendingHostSleepStatus = sleepStatus;
        for (Peer peer : peers.values()) {
            ioWorkers.submit(() -> peer.sendSleepStatus(sleepStatus));
        }
    }

    /**
     * Copies a guest state with the same position and look, standing pose and zero movement,
     * leaving the sequence unchanged.
     */
    private static NetworkPlayerState standingState(NetworkPlayerState sleeping) {
        return new NetworkPlayerState(
            sleeping.accountId(),
            sleeping.x(),
            sleeping.y(),
            sleeping.z(),
            sleeping.yawDegrees(),
            sleeping.bodyYawDegrees(),
            sleeping.pitchDegrees(),
            sleeping.bobPhase(),
            0.0,
            PlayerPose.STANDING,
            sleeping.actionSwing(),
            sleeping.heldItemId(),
            sleeping.cape(),
            sleeping.sequence()
        );
    }

    /**
     * For each guest seated in a truck, position and body yaw come from the truck and pose becomes
     * SITTING, while head yaw, pitch and item stay as the client sent them.
     */
    private void synchronizeMountedPeerStates(World world) {
        for (Peer peer : peers.values()) {
            TruckRiderState rider = world.truckRiderState(peer.identity.accountId()).orElse(null);
            if (rider == null || peer.state == null) {
                continue;
            }
            NetworkPlayerState state = peer.state;
            peer.state = new NetworkPlayerState(
                state.accountId(),
                rider.position().x(),
                rider.position().y(),
                rider.position().z(),
                state.yawDegrees(),
                rider.yawDegrees(),
                state.pitchDegrees(),
                state.bobPhase(),
                0.0,
                PlayerPose.SITTING,
                state.actionSwing(),
                state.heldItemId(),
                state.cape(),
                state.sequence()
            );
        }
    }

    /**
     * Like standingState but moves the guest to a given point, used where the world returns a
     * truck exit position.
     */
    private static NetworkPlayerState standingStateAt(NetworkPlayerState state, Vec3 position) {
        return new NetworkPlayerState(
            state.accountId(),
            position.x(),
            position.y(),
            position.z(),
            state.yawDegrees(),
            state.bodyYawDegrees(),
            state.pitchDegrees(),
            state.bobPhase(),
            0.0,
            PlayerPose.STANDING,
            state.actionSwing(),
            state.heldItemId(),
            state.cape(),
            state.sequence()
        );
    }

    /**
     * Sockets get no-delay for small frequent messages, keep-alive, and a 20 second read timeout,
     * so a guest that sends nothing for 20 seconds has its reader end and is removed.
     */
    private void acceptLoop() {
        while (!closed.get()) {
            try {
                Socket socket = serverSocket.accept();
                socket.setTcpNoDelay(true);
                socket.setKeepAlive(true);
                socket.setSoTimeout(20_000);
                ioWorkers.submit(() -> handlePeer(socket));
            } catch (IOException exception) {
                // After close the server socket throws on accept; the closed flag keeps that
                // expected error out of the status.
                if (!closed.get()) {
                    status = "Could not accept a multiplayer connection.";
                }
            }
        }
    }

    /**
     * The session id is read once before the task starts, so a change during the request does not
     * mix ids.
     */
    private void pollReverseConnections() {
        if (closed.get() || !reversePollBusy.compareAndSet(false, true)) {
            return;
        }
        String sessionId = hostedSessionId;
        ioWorkers.submit(() -> {
            try {
                // Waits at most 12 seconds; a timeout lands in the catch below and is shown as the
                // service being unavailable.
                HttpResponse<String> response = authentication.sendAuthenticatedJson(
                    "multiplayer/reverse/poll.php",
                    "POST",
                    "{\"session_id\":\"" + escapeJson(sessionId) + "\"}"
                ).get(12, TimeUnit.SECONDS);
                if (response.statusCode() < 200 || response.statusCode() >= 300) {
                    reverseStatus = "Reverse service error: "
                        + responseMessage(response.body(), response.statusCode());
                    return;
                }
                ReverseEndpoint endpoint = parseReverseEndpoint(response.body());
                // No pending reverse request is the normal idle answer.
                if (endpoint == null) {
                    reverseStatus = "Reverse direct-connect ready.";
                    return;
                }
                // Returns early when this request id is already being handled.
                if (!reverseRequests.add(endpoint.requestId())) {
                    return;
                }
                reverseStatus = "Reverse request found; connecting outward...";
                Socket reverseSocket = connectReverse(endpoint);
                // On failure the id is released so the next poll can retry the same request.
                if (reverseSocket == null) {
                    reverseStatus = "Could not reach the friend's reverse endpoint; retrying.";
                    reverseRequests.remove(endpoint.requestId());
                    return;
                }
                reverseStatus = "Reverse direct connection established.";
                // The reverse socket is served by the same handlePeer as accepted sockets; the id
                // stays reserved until that connection ends.
                ioWorkers.submit(() -> {
                    try {
                        handlePeer(reverseSocket);
                    } finally {
                        reverseRequests.remove(endpoint.requestId());
                    }
                });
            } catch (Exception exception) {
                reverseStatus = "Reverse service unavailable: " + readableMessage(exception);
            } finally {
                // Cleared in finally so an exception never leaves polling blocked.
                reversePollBusy.set(false);
            }
        });
    }

    /**
     * Tries the LAN address before the public one, each with a 4 second connect timeout, and the
     * set drops the second if both are equal; the first socket that connects and accepts the
     * ticket proof preface is returned, already set up like an accepted socket.
     */
    private Socket connectReverse(ReverseEndpoint endpoint) {
        Set<InetSocketAddress> candidates = new LinkedHashSet<>();
        if (!endpoint.lanHost().isBlank() && endpoint.lanPort() > 0) {
            candidates.add(new InetSocketAddress(endpoint.lanHost(), endpoint.lanPort()));
        }
        if (!endpoint.publicHost().isBlank() && endpoint.publicPort() > 0) {
            candidates.add(new InetSocketAddress(endpoint.publicHost(), endpoint.publicPort()));
        }
        for (InetSocketAddress address : candidates) {
            Socket candidate = new Socket();
            try {
                candidate.connect(address, 4_000);
                candidate.setTcpNoDelay(true);
                candidate.setKeepAlive(true);
                candidate.setSoTimeout(20_000);
                DataOutputStream proofOutput = new DataOutputStream(
                    new BufferedOutputStream(candidate.getOutputStream())
                );
                // After this preface the host waits for the friend's client to start the normal
                // handshake, exactly as on an accepted connection.
                MultiplayerProtocol.writeReversePreface(proofOutput, endpoint.ticketProof());
                proofOutput.flush();
                status = "Connecting to a friend through reverse direct connect.";
                return candidate;
            } catch (IOException exception) {
                try {
                    candidate.close();
                } catch (IOException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * A request needs an id and a 64-character ticket proof or it is treated as none; a missing
     * port reads as 0, which connectReverse then skips.
     */
    private static ReverseEndpoint parseReverseEndpoint(String json) {
        String requestId = jsonString(json, "request_id");
        String ticketProof = jsonString(json, "ticket_proof");
        if (requestId.isBlank() || ticketProof.length() != 64) {
            return null;
        }
        return new ReverseEndpoint(
            requestId,
            jsonString(json, "transport_lan_host"),
            jsonInt(json, "transport_lan_port"),
            jsonString(json, "transport_host"),
            jsonInt(json, "transport_port"),
            ticketProof
        );
    }

    /**
     * Handles one connection from handshake to exit; the try-with-resources closes the socket and
     * both streams on every path, including status queries and refusals.
     */
    private void handlePeer(Socket socket) {
        Peer peer = null;
        try (
            socket;
            DataInputStream input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()))
        ) {
            // Handshake order is magic, then version, then a ticket string; the version and ticket
            // are read before the magic is checked against the game protocol.
            int magic = input.readInt();
            if (magic == STATUS_REQUEST_MAGIC) {
                serveStatusRequest(input, output);
                return;
            }
            int version = input.readInt();
            String ticket = MultiplayerProtocol.readString(input);
            if (magic != MultiplayerProtocol.MAGIC
                || version != MultiplayerProtocol.VERSION) {
                throw new IOException("Unsupported Voxel multiplayer protocol.");
            }
            PlayerIdentity identity;
            // On a dedicated server the identity comes from the client's stream and goes through
            // validateDedicatedIdentity; in hosted mode it comes from the web service's answer in
            // consumeJoinTicket.
            if (dedicated) {
                if (!"VOXEL2_DEDICATED_DIRECT".equals(ticket)) {
                    sendDisconnect(output, "This dedicated server rejected the connection.");
                    return;
                }
                identity = validateDedicatedIdentity(MultiplayerProtocol.readIdentity(input));
            } else {
                String sessionId = hostedSessionId;
                if (sessionId.isBlank()) {
                    sendDisconnect(output, "The hosted session is still starting.");
                    return;
                }
                identity = consumeJoinTicket(sessionId, ticket);
            }
            if (identity == null) {
                sendDisconnect(output, "The player identity was rejected.");
                return;
            }
            if (dedicated) {
                // The account is remembered before the ban check, so a banned player's latest name
                // is still recorded for later lookups.
                accessControl.remember(identity.accountId(), identity.username());
                if (accessControl.isBanned(identity.accountId())) {
                    sendDisconnect(output, "You are banned from this server.");
                    return;
                }
            }
            // An early check to refuse with a message; completeAdmission checks the limit again on
            // the game thread, where the count cannot change under it.
            if (peers.size() >= remotePlayerLimit) {
                sendDisconnect(output, "This world is full.");
                return;
            }
            // The peer keeps its own PlayerIdentity built from the checked fields.
            peer = new Peer(
                socket,
                input,
                output,
                new PlayerIdentity(
                    identity.accountId(), identity.username(), identity.skin(),
                    identity.ownedCapes(), identity.equippedCape()
                )
            );
            CompletableFuture<WelcomeData> welcomeFuture = new CompletableFuture<>();
            commands.add(new AdmissionCommand(peer, welcomeFuture));
            // Blocks this reader until a tick admits the guest, for up to 15 seconds; a timeout or
            // a full world ends the connection through the catch below without adding the peer.
            WelcomeData welcome = welcomeFuture.get(15, TimeUnit.SECONDS);
            peer.state = welcome.initialState();
            // The peer joins the map only after admission, so snapshots never include a guest
            // without an initial state; an older connection for the same account is closed here.
            Peer replaced = peers.put(peer.identity.accountId(), peer);
            if (replaced != null) {
                replaced.close();
            }
            // The welcome goes first so the new client has world state before any broadcast can
            // reach it.
            peer.sendWelcome(welcome);
            announceJoined(peer);
            while (!closed.get() && !socket.isClosed()) {
                byte message = input.readByte();
                switch (message) {
                    case MultiplayerProtocol.PLAYER_STATE -> {
                        NetworkPlayerState incoming = MultiplayerProtocol.readPlayerState(input);
                        // Position and look are taken from the client, but the account id is
                        // forced to this peer, the held item is chosen by authoritativeHeldItemId
                        // and a cape the account does not own falls back to the equipped one.
                        peer.state = new NetworkPlayerState(
                            peer.identity.accountId(),
                            incoming.x(),
                            incoming.y(),
                            incoming.z(),
                            incoming.yawDegrees(),
                            incoming.bodyYawDegrees(),
                            incoming.pitchDegrees(),
                            incoming.bobPhase(),
                            incoming.movementAmount(),
                            incoming.pose(),
                            incoming.actionSwing(),
                            authoritativeHeldItemId(peer, incoming.heldItemId()),
                            peer.identity.ownsCape(incoming.cape())
                                ? incoming.cape()
                                : peer.identity.equippedCape(),
                            incoming.sequence()
                        );
                    }
                    case MultiplayerProtocol.CHUNK_REQUEST ->
                        commands.add(new ChunkCommand(peer, input.readLong(), new ChunkPos(input.readInt(), input.readInt())));
                    case MultiplayerProtocol.BLOCK_ACTION ->
                        commands.add(new ActionCommand(peer, MultiplayerProtocol.readAction(input)));
                    case MultiplayerProtocol.SURVIVAL_INVENTORY_EDIT ->
                        commands.add(new InventoryEditCommand(peer, MultiplayerProtocol.readSurvivalInventory(input)));
                    // Slot and count are unsigned bytes; only slots below 45 and a positive count
                    // are accepted, and anything else ends the connection.
                    case MultiplayerProtocol.DROP_ITEM_REQUEST -> {
                        int inventorySlot = input.readUnsignedByte();
                        int count = input.readUnsignedByte();
                        if (inventorySlot >= 45 || count <= 0) {
                            throw new IOException("Invalid dropped item request.");
                        }
                        commands.add(new DropItemCommand(peer, inventorySlot, count));
                    }
                    case MultiplayerProtocol.CRAFT_REQUEST ->
                        commands.add(new CraftCommand(
                            peer,
                            MultiplayerProtocol.readString(input),
                            input.readBoolean()
                        ));
                    case MultiplayerProtocol.OPEN_CONTAINER_REQUEST ->
                        commands.add(new OpenContainerCommand(peer, new BlockPosition(
                            input.readInt(), input.readInt(), input.readInt()
                        )));
                    case MultiplayerProtocol.CONTAINER_EDIT ->
                        commands.add(new ContainerEditCommand(
                            peer,
                            MultiplayerProtocol.readSurvivalInventory(input),
                            MultiplayerProtocol.readContainerSnapshot(input)
                        ));
                    case MultiplayerProtocol.CLOSE_CONTAINER_REQUEST -> commands.add(new CloseContainerCommand(peer));
                    case MultiplayerProtocol.BED_USE_REQUEST ->
                        commands.add(new BedUseCommand(peer, new BlockPosition(
                            input.readInt(), input.readInt(), input.readInt()
                        )));
                    // Only the first nine slots may be eaten from; a higher slot ends the
                    // connection.
                    case MultiplayerProtocol.EAT_ITEM_REQUEST -> {
                        int inventorySlot = input.readUnsignedByte();
                        if (inventorySlot >= 9) {
                            throw new IOException("Invalid food item request.");
                        }
                        commands.add(new EatItemCommand(peer, inventorySlot));
                    }
                    case MultiplayerProtocol.CHAT_SEND ->
                        commands.add(new ChatCommand(peer, normalizeChatText(MultiplayerProtocol.readString(input))));
                    case MultiplayerProtocol.PLAYER_DIED -> commands.add(new PlayerDiedCommand(peer));
                    // Entity ids start at 1 and each farmer offers at most four trades, indexes 0
                    // to 3.
                    case MultiplayerProtocol.NPC_TRADE_REQUEST -> {
                        long entityId = input.readLong();
                        int offerIndex = input.readUnsignedByte();
                        if (entityId < 1L || offerIndex >= 4) {
                            throw new IOException("Invalid NPC trade request.");
                        }
                        commands.add(new NpcTradeCommand(peer, entityId, offerIndex));
                    }
                    case MultiplayerProtocol.ENTITY_ATTACK_REQUEST -> {
                        long entityId = input.readLong();
                        if (entityId < 1L) {
                            throw new IOException("Invalid entity attack request.");
                        }
                        commands.add(new EntityAttackCommand(peer, entityId));
                    }
                    case MultiplayerProtocol.ELECTRICITY_EDIT ->
                        commands.add(new ElectricityEditCommand(
                            peer,
                            MultiplayerProtocol.readElectricityEdit(input)
                        ));
                    // The action byte is an ordinal into VehicleAction, checked against its length
                    // before indexing.
                    case MultiplayerProtocol.VEHICLE_ACTION -> {
                        long entityId = input.readLong();
                        int actionOrdinal = input.readUnsignedByte();
                        if (entityId < 1L || actionOrdinal >= VehicleAction.values().length) {
                            throw new IOException("Invalid vehicle action request.");
                        }
                        commands.add(new VehicleActionCommand(
                            peer,
                            entityId,
                            VehicleAction.values()[actionOrdinal]
                        ));
                    }
                    // Throttle and steering must be finite and within 1.01 in size, a small margin
                    // over the range of -1 to 1; the value replaces any unapplied input rather
                    // than queueing.
                    case MultiplayerProtocol.VEHICLE_INPUT -> {
                        long entityId = input.readLong();
                        double throttle = input.readFloat();
                        double steering = input.readFloat();
                        if (entityId < 1L
                            || !Double.isFinite(throttle)
                            || !Double.isFinite(steering)
                            || Math.abs(throttle) > 1.01
                            || Math.abs(steering) > 1.01) {
                            throw new IOException("Invalid vehicle input request.");
                        }
                        peer.pendingVehicleInput.set(
                            new VehicleInputCommand(peer, entityId, throttle, steering)
                        );
                    }
                    // The client reports its own measured ping, clamped before it is shown to
                    // others; the nonce is echoed back at once.
                    case MultiplayerProtocol.PING -> {
                        long nonce = input.readLong();
                        peer.pingMilliseconds = clampPing(input.readInt());
                        peer.sendPong(nonce);
                    }
                    // A clean disconnect just leaves the loop; the finally block does the cleanup.
                    case MultiplayerProtocol.DISCONNECT -> {
                        return;
                    }
                    default -> throw new IOException("Unknown multiplayer client message.");
                }
            }
        } catch (EOFException ignored) {
        } catch (Exception exception) {
            if (!closed.get()) {
                status = "A player connection ended: " + readableMessage(exception);
            }
        } finally {
            // Removes only if this exact peer is still mapped, so a connection replaced by a newer
            // one for the same account does not remove the newer one or announce a second leave.
            if (peer != null && peers.remove(peer.identity.accountId(), peer)) {
                if (activeWorld != null) {
                    // A guest leaving while seated is taken out of the truck first, so the saved
                    // position is the exit point.
                    Vec3 exit = activeWorld.leaveTruck(peer.identity.accountId());
                    if (exit != null) {
                        peer.state = standingStateAt(peer.state, exit);
                    }
                }
                queuePlayerSave(activeWorld, peer);
                announceLeft(peer);
            }
        }
    }

    /**
     * Trades the one-time join ticket for the account behind it; any non-2xx answer or a blank id
     * or name rejects the join, and the skin download may take up to 20 seconds more.
     */
    private PlayerIdentity consumeJoinTicket(String sessionId, String ticket) throws Exception {
        String request = "{\"session_id\":\"" + escapeJson(sessionId)
            + "\",\"ticket\":\"" + escapeJson(ticket) + "\"}";
        HttpResponse<String> response = authentication.sendAuthenticatedJson(
            "multiplayer/join/consume.php", "POST", request
        ).get(20, TimeUnit.SECONDS);
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            return null;
        }
        String accountId = jsonString(response.body(), "id");
        String username = jsonString(response.body(), "username");
        String skinUrl = jsonString(response.body(), "skin_url");
        CapeWardrobe capeWardrobe = CapeWardrobe.fromCodes(
            jsonString(response.body(), "owned_cape_codes"),
            jsonString(response.body(), "equipped_cape")
        );
        if (accountId.isBlank() || username.isBlank()) {
            return null;
        }
        BufferedImage skin = authentication.downloadAccountSkin(skinUrl).get(20, TimeUnit.SECONDS);
        return new PlayerIdentity(
            accountId, username, skin, capeWardrobe.ownedCapes(), capeWardrobe.equippedCape()
        );
    }

    /**
     * Checks only shape: a trimmed account id of 1 to 96 characters, a non-blank name cut to 32
     * characters, and a skin that is absent or exactly 64 by 64 pixels.
     */
    private PlayerIdentity validateDedicatedIdentity(PlayerIdentity identity) {
        if (identity == null) {
            return null;
        }
        String accountId = identity.accountId() == null ? "" : identity.accountId().trim();
        String username = normalizeUsername(identity.username());
        if (accountId.isBlank() || accountId.length() > 96 || username.isBlank()) {
            return null;
        }
        BufferedImage skin = identity.skin();
        if (skin != null && (skin.getWidth() != 64 || skin.getHeight() != 64)) {
            return null;
        }
        return new PlayerIdentity(
            accountId,
            username,
            skin,
            identity.ownedCapes(),
            identity.equippedCape()
        );
    }

    /**
     * Runs on the reader thread. In survival the held item is whatever sits in the server-side
     * selected slot, ignoring the client's claim; in other modes the claimed id is kept only if
     * the registry knows it, else blank.
     */
    private String authoritativeHeldItemId(Peer peer, String requestedItemId) {
        World world = activeWorld;
        if (world != null && world.settings().gameMode() == WorldSettings.GameMode.SURVIVAL) {
            ItemStack stack = peer.survivalInventory.stack(peer.survivalInventory.selectedSlot());
            return stack.isEmpty() ? "" : stack.item().id();
        }
        return ItemRegistry.find(requestedItemId).map(ItemDefinition::id).orElse("");
    }

    /**
     * Runs on the game thread; it places the guest, loads saved data and completes the reader's
     * future with everything the welcome needs.
     */
    private void completeAdmission(
        AdmissionCommand admission,
        World world,
        Player hostPlayer,
        PlayerIdentity hostIdentity,
        ItemDefinition hostHeldItem,
        double hostActionSwing
    ) {
        if (closed.get() || peers.size() >= remotePlayerLimit) {
            admission.future.completeExceptionally(new IOException("This world is full."));
            return;
        }
        // Each new guest gets the next offset. With a host player the guest spawns offset blocks
        // east of the host; without one, guests fill a 4-wide grid, so offset 5 gives x = 0.5 + 1
        // = 1.5 and z = 0.5 + 1 = 1.5, placed 1.01 above the surface.
        int offset = peers.size() + 1;
        double spawnX = hostPlayer == null ? 0.5 + Math.floorMod(offset, 4) : hostPlayer.x() + offset;
        double spawnZ = hostPlayer == null ? 0.5 + Math.floorDiv(offset, 4) : hostPlayer.z();
        double spawnY = hostPlayer == null
            ? world.surfaceHeightAt((int) Math.floor(spawnX), (int) Math.floor(spawnZ)) + 1.01
            : hostPlayer.y();
        // Only dedicated servers restore where a guest last stood; hosted guests always spawn next
        // to the host.
        SavedGuestPlayerTransform savedTransform = dedicated
            ? world.loadGuestPlayerTransform(admission.peer.identity.accountId()).orElse(null)
            : null;
        if (savedTransform != null) {
            spawnX = savedTransform.x();
            spawnY = savedTransform.y();
            spawnZ = savedTransform.z();
        }
        NetworkPlayerState initialState = new NetworkPlayerState(
            admission.peer.identity.accountId(),
            spawnX,
            spawnY,
            spawnZ,
            savedTransform != null ? savedTransform.yawDegrees()
                : hostPlayer == null ? 0.0 : hostPlayer.yawDegrees(),
            savedTransform != null ? savedTransform.bodyYawDegrees()
                : hostPlayer == null ? 0.0 : hostPlayer.bodyYawDegrees(),
            savedTransform != null ? savedTransform.pitchDegrees()
                : hostPlayer == null ? 0.0 : hostPlayer.pitchDegrees(),
            0.0,
            0.0,
            PlayerPose.STANDING,
            0.0,
            "",
            admission.peer.identity.equippedCape(),
            0L
        );
        // Lists the host, if present, and every current guest, so the new client can draw them at
        // once.
        List<PlayerPacket> existingPlayers = new ArrayList<>(playerCount());
        if (hostPlayer != null && hostIdentity != null) {
            existingPlayers.add(new PlayerPacket(
                hostIdentity,
                NetworkPlayerState.from(
                    hostIdentity.accountId(),
                    hostPlayer,
                    hostActionSwing,
                    hostHeldItem,
                    hostIdentity.equippedCape(),
                    ++lastHostSequence
                ),
                0
            ));
        }
        for (Peer peer : peers.values()) {
            existingPlayers.add(new PlayerPacket(peer.identity, peer.state, peer.pingMilliseconds));
        }
        // Survival loads the guest's saved inventory or starts an empty one; other modes always
        // start empty.
        SavedSurvivalInventory survivalInventory = world.settings().gameMode()
            == WorldSettings.GameMode.SURVIVAL
            ? world.loadGuestSurvivalInventory(admission.peer.identity.accountId())
                .orElseGet(() -> new SurvivalInventoryState().snapshot())
            : new SurvivalInventoryState().snapshot();
        // Restored before the future completes, so the server-side inventory matches what the
        // welcome tells the client.
        admission.peer.survivalInventory.restore(survivalInventory);
        admission.future.complete(new WelcomeData(
            world.settings(),
            world.dayPhase(),
            initialState,
            List.copyOf(existingPlayers),
            survivalInventory,
            world.droppedItems(),
            world.respawnBedFor(admission.peer.identity.accountId()).orElse(null),
            recentChat(),
            world.electricitySnapshot()
        ));
    }

    /**
     * Text arrives already normalized by the reader; anything starting with a slash is a command
     * and is never shown as chat.
     */
    private void applyGuestChat(World world, ChatCommand command) {
        if (command.text.isBlank()) {
            return;
        }
        if (command.text.startsWith("/")) {
            // Dedicated servers first try the administrator commands; any other slash command gets
            // a private refusal whose wording depends on whether cheats are on.
            if (dedicated && applyDedicatedGuestCommand(command)) {
                return;
            }
            String message = world.settings().canUseCheats()
                ? "Only the world owner can use commands."
                : "Cheats are disabled in this world.";
            ioWorkers.submit(() -> command.peer.sendChatMessage(
                new ChatMessage("", message, ChatMessageType.SYSTEM)
            ));
            return;
        }
        publishChat(new ChatMessage(command.peer.identity.username(), command.text, ChatMessageType.PLAYER));
    }

    /**
     * Handles /kick, /ban and /unban for administrators; the command name is matched ignoring case
     * and needs exactly one argument, so "/ban Sam" works while "/ban" alone or with two names
     * gets the usage line.
     */
    private boolean applyDedicatedGuestCommand(ChatCommand command) {
        String[] parts = command.text.strip().split("\\s+");
        String name = parts[0].toLowerCase(Locale.ROOT);
        if (!name.equals("/kick") && !name.equals("/ban") && !name.equals("/unban")) {
            return false;
        }
        if (!accessControl.isAdministrator(command.peer.identity.accountId())) {
            sendPrivateSystem(command.peer, "Server administrator permission is required.");
            return true;
        }
        if (parts.length != 2) {
            sendPrivateSystem(command.peer, "Usage: " + name + " <player>");
            return true;
        }
        String result = switch (name) {
            case "/kick" -> kickPlayer(parts[1], command.peer, false);
            case "/ban" -> banPlayer(parts[1], command.peer, false);
            case "/unban" -> unbanPlayer(parts[1]);
            default -> "Unknown command.";
        };
        sendPrivateSystem(command.peer, result);
        return true;
    }

    private void sendPrivateSystem(Peer peer, String message) {
        if (!ioWorkers.isShutdown()) {
            ioWorkers.submit(() -> peer.sendChatMessage(
                new ChatMessage("", message, ChatMessageType.SYSTEM)
            ));
        }
    }

    /**
     * The chunk bytes are copied on the game thread, where the world is consistent; compression
     * and writing happen on a worker.
     */
    private void sendChunk(World world, ChunkCommand request) {
        try {
            byte[] blocks = world.copyChunkBlocks(request.position);
            ioWorkers.submit(() -> request.peer.sendChunk(request.requestId, request.position, blocks));
        } catch (RuntimeException exception) {
            status = "Could not stream a requested world chunk.";
            request.peer.close();
        }
    }

    /**
     * Reach is measured from the eye to the block centre and must be at most 7.25 blocks; a target
     * at dx 5, dy 5, dz 2 gives 25 + 25 + 4 = 54, which passes since 7.25 squared is about 52.6
     * only if the sum is lower, so this one is rejected.
     */
    private void applyAction(World world, ActionCommand request) {
        NetworkPlayerState state = request.peer.state;
        MultiplayerAction action = request.action;
        // Cancelling a break is handled before the reach check, so it always clears the attempt.
        if (action.type() == MultiplayerAction.Type.CANCEL_BREAK) {
            request.peer.miningAttempt = null;
            return;
        }
        double dx = action.blockX() + 0.5 - state.x();
        double dy = action.blockY() + 0.5 - (state.y() + GameConfig.PLAYER_EYE_HEIGHT);
        double dz = action.blockZ() + 0.5 - state.z();
        double maximumReach = 7.25;
        if (dx * dx + dy * dy + dz * dz > maximumReach * maximumReach
            || !GameConfig.isWorldY(action.blockY())
            || !world.isInsideHorizontalLimit(action.blockX(), action.blockZ()))
        {
            return;
        }
        if (world.settings().gameMode() == WorldSettings.GameMode.SURVIVAL) {
            applySurvivalAction(world, request);
        } else {
            applyCreativeAction(world, request);
        }
    }

    /**
     * Creative actions need no items: breaking clears any breakable block at once and plays the
     * break sound only when the block really changed.
     */
    private void applyCreativeAction(World world, ActionCommand request) {
        MultiplayerAction action = request.action;
        switch (action.type()) {
            case BREAK -> {
                BlockType current = world.getBlock(action.blockX(), action.blockY(), action.blockZ());
                if (current.breakable()
                    && world.setBlock(action.blockX(), action.blockY(), action.blockZ(), BlockType.AIR)) {
                    publishWorldSound(blockBreakSound(action));
                }
            }
            case PLACE_BLOCK, PLACE_DOOR, PLACE_TORCH, PLACE_LIGHT_BULB,
                 PLACE_POWER_SWITCH, PLACE_FURNITURE -> applyPlacementAction(world, request.peer.state, action);
            case TOGGLE_DOOR -> world.toggleDoor(action.blockX(), action.blockY(), action.blockZ());
            case TOGGLE_POWER_SWITCH -> world.togglePowerSwitch(action.blockX(), action.blockY(), action.blockZ());
            case START_BREAK, CANCEL_BREAK -> {
            }
        }
    }

    /**
     * Survival breaking is a two-step exchange: START_BREAK records what is being mined, with what
     * tool and when, and BREAK succeeds only if the same block, block type, slot and tool are
     * still in place and enough time has passed.
     */
    private void applySurvivalAction(World world, ActionCommand request) {
        Peer peer = request.peer;
        MultiplayerAction action = request.action;
        // Every survival action sets the selected slot, so authoritativeHeldItemId follows the
        // slot used for the latest action.
        peer.survivalInventory.setSelectedSlot(action.inventorySlot());
        if (action.type() == MultiplayerAction.Type.START_BREAK) {
            BlockType current = world.getBlock(action.blockX(), action.blockY(), action.blockZ());
            ItemDefinition drop = ItemRegistry.forDrop(current).orElse(null);
            ItemStack heldStack = peer.survivalInventory.stack(action.inventorySlot());
            ItemDefinition heldItem = heldStack.isEmpty() ? null : heldStack.item();
            double breakSeconds = MiningRules.breakSeconds(current, heldItem);
            // Unbreakable blocks, blocks with no drop and tool pairs with an infinite break time
            // clear the attempt instead of starting one.
            if (!current.breakable() || drop == null || !Double.isFinite(breakSeconds)) {
                peer.miningAttempt = null;
                return;
            }
            peer.miningAttempt = new MiningAttempt(
                action.blockX(), action.blockY(), action.blockZ(), current,
                action.inventorySlot(), heldItem == null ? "" : heldItem.id(),
                System.nanoTime(), breakSeconds
            );
            return;
        }
        if (action.type() == MultiplayerAction.Type.TOGGLE_DOOR) {
            peer.miningAttempt = null;
            world.toggleDoor(action.blockX(), action.blockY(), action.blockZ());
            return;
        }
        if (action.type() == MultiplayerAction.Type.TOGGLE_POWER_SWITCH) {
            peer.miningAttempt = null;
            world.togglePowerSwitch(action.blockX(), action.blockY(), action.blockZ());
            return;
        }
        if (action.type() == MultiplayerAction.Type.BREAK) {
            BlockType current = world.getBlock(action.blockX(), action.blockY(), action.blockZ());
            ItemDefinition drop = ItemRegistry.forDrop(current).orElse(null);
            MiningAttempt attempt = peer.miningAttempt;
            peer.miningAttempt = null;
            ItemStack heldStack = peer.survivalInventory.stack(action.inventorySlot());
            String heldItemId = heldStack.isEmpty() ? "" : heldStack.item().id();
            // Elapsed time is taken from the server's clock, not the client's.
            double elapsedSeconds = attempt == null
                ? 0.0 : (System.nanoTime() - attempt.startedNanos) / 1_000_000_000.0;
            // Allows 10 percent plus 50 ms of slack: a block needing 1.0 s is accepted once
            // elapsed plus 0.05 reaches 0.9, so from 0.85 s on.
            if (!current.breakable()
                || drop == null
                || attempt == null
                || attempt.blockX != action.blockX()
                || attempt.blockY != action.blockY()
                || attempt.blockZ != action.blockZ()
                || attempt.blockType != current
                || attempt.inventorySlot != action.inventorySlot()
                || !attempt.heldItemId.equals(heldItemId)
                || elapsedSeconds + 0.05 < attempt.requiredSeconds * 0.90
            ) {
                return;
            }
            if (world.setBlock(action.blockX(), action.blockY(), action.blockZ(), BlockType.AIR)) {
                publishWorldSound(blockBreakSound(action));
                spawnBlockDrop(world, drop, action.blockX(), action.blockY(), action.blockZ());
                // A damageable tool loses one point per broken block, and the inventory is resent
                // only when that damage call reports a change.
                if (!heldItemId.isBlank()) {
                    ItemDefinition heldItem = heldStack.item();
                    if (heldItem.damageable()
                        && peer.survivalInventory.damageTool(action.inventorySlot(), heldItem, 1)) {
                        synchronizePeerInventory(world, peer);
                    }
                }
            }
            return;
        }
        // Everything else is a placement: the held stack must be exactly the item that places this
        // block type, and one item is used only after the world accepts the placement.
        peer.miningAttempt = null;
        ItemDefinition expectedItem = ItemRegistry.forPlacement(action.blockType()).orElse(null);
        ItemStack heldStack = peer.survivalInventory.stack(action.inventorySlot());
        if (expectedItem == null || heldStack.isEmpty() || !heldStack.item().equals(expectedItem)) {
            return;
        }
        if (applyPlacementAction(world, peer.state, action)
            && peer.survivalInventory.consume(action.inventorySlot(), expectedItem, 1)) {
            synchronizePeerInventory(world, peer);
        }
    }

    /**
     * Returns whether the world changed, which decides in survival whether an item is consumed.
     */
    private boolean applyPlacementAction(World world, NetworkPlayerState state, MultiplayerAction action) {
        return switch (action.type()) {
            case PLACE_BLOCK -> {
                BlockType current = world.getBlock(action.blockX(), action.blockY(), action.blockZ());
                BlockType placed = action.blockType();
                // Plain block placement needs an empty or replaceable target and a world block
                // that is not air, furniture, a door or a torch, which have their own actions;
                // solid blocks may not overlap the placing player.
                yield (current == BlockType.AIR || current.replaceable())
                    && placed.worldBlock()
                    && placed != BlockType.AIR
                    && !placed.isFurnitureBlock()
                    && !placed.isDoorBlock()
                    && !placed.isTorchBlock()
                    && (!placed.solid() || !intersectsPlayer(state, action))
                    && world.setBlock(action.blockX(), action.blockY(), action.blockZ(), placed);
            }
            case PLACE_DOOR -> !intersectsPlayer(state, action)
                && world.placeDoor(action.blockX(), action.blockY(), action.blockZ(), action.facing());
            case PLACE_TORCH -> world.placeTorch(
                action.blockX(), action.blockY(), action.blockZ(), action.blockFace()
            );
            case PLACE_LIGHT_BULB -> world.placeLightBulb(
                action.blockX(), action.blockY(), action.blockZ(), action.blockFace()
            );
            case PLACE_POWER_SWITCH -> world.placePowerSwitch(
                action.blockX(), action.blockY(), action.blockZ(), action.blockFace()
            );
            case PLACE_FURNITURE -> action.blockType().isFurnitureBlock()
                && world.placeFurniture(
                    action.blockX(), action.blockY(), action.blockZ(),
                    action.blockType().furnitureType(), action.facing()
                );
            case START_BREAK, CANCEL_BREAK, BREAK, TOGGLE_DOOR,
                 TOGGLE_POWER_SWITCH -> false;
        };
    }

    /**
     * Wire edits need the wiring tool in the given slot; adding a wire measures reach from the eye
     * to the wire's end point, and removing one measures to the closest point on the wire.
     */
    private void applyElectricityEdit(World world, ElectricityEditCommand command) {
        Peer peer = command.peer;
        ElectricityEdit edit = command.edit;
        if (!holdsWiringTool(world, peer, edit.inventorySlot())) {
            return;
        }
        double eyeX = peer.state.x();
        double eyeY = peer.state.y() + GameConfig.PLAYER_EYE_HEIGHT;
        double eyeZ = peer.state.z();
        double maximumReach = 7.25;
        if (edit.type() == ElectricityEdit.Type.ADD_WIRE) {
            ElectricEndpoint end = edit.end();
            if (end == null || distanceSquared(eyeX, eyeY, eyeZ, end.x(), end.y(), end.z())
                > maximumReach * maximumReach) {
                return;
            }
            world.addElectricWire(edit.start(), end);
            return;
        }
        ElectricWire wire = world.electricWire(edit.wireId()).orElse(null);
        if (wire == null || pointSegmentDistanceSquared(
            eyeX, eyeY, eyeZ,
            wire.start().x(), wire.start().y(), wire.start().z(),
            wire.end().x(), wire.end().y(), wire.end().z()
        ) > maximumReach * maximumReach) {
            return;
        }
        world.removeElectricWire(wire.id());
    }

    /**
     * Creative trusts the held item id in the guest's state, which authoritativeHeldItemId has
     * already matched to the registry; survival reads the server-side stack in the given slot.
     */
    private static boolean holdsWiringTool(World world, Peer peer, int inventorySlot) {
        if (world.settings().gameMode() == WorldSettings.GameMode.CREATIVE) {
            return "voxel2:wiring_tool".equals(peer.state.heldItemId());
        }
        ItemStack heldStack = peer.survivalInventory.stack(inventorySlot);
        return !heldStack.isEmpty() && "voxel2:wiring_tool".equals(heldStack.item().id());
    }

    private static double distanceSquared(
        double firstX,
        double firstY,
        double firstZ,
        double secondX,
        double secondY,
        double secondZ
    ) {
        double dx = firstX - secondX;
        double dy = firstY - secondY;
        double dz = firstZ - secondZ;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Projects the point onto the segment, clamps the projection to the ends and returns the
     * squared distance to that point; a segment from (0,0,0) to (10,0,0) and point (5,3,0) gives
     * parameter 0.5 and distance squared 9.
     */
    private static double pointSegmentDistanceSquared(
        double pointX,
        double pointY,
        double pointZ,
        double startX,
        double startY,
        double startZ,
        double endX,
        double endY,
        double endZ
    ) {
        double segmentX = endX - startX;
        double segmentY = endY - startY;
        double segmentZ = endZ - startZ;
        double lengthSquared = segmentX * segmentX + segmentY * segmentY + segmentZ * segmentZ;
        // A segment of near-zero length is treated as a point to avoid dividing by almost nothing.
        if (lengthSquared <= 1.0e-9) {
            return distanceSquared(pointX, pointY, pointZ, startX, startY, startZ);
        }
        double parameter = ((pointX - startX) * segmentX
            + (pointY - startY) * segmentY
            + (pointZ - startZ) * segmentZ) / lengthSquared;
        parameter = Math.max(0.0, Math.min(1.0, parameter));
        return distanceSquared(
            pointX,
            pointY,
            pointZ,
            startX + segmentX * parameter,
            startY + segmentY * parameter,
            startZ + segmentZ * parameter
        );
    }

    /**
     * The throw direction depends only on the block's coordinates, so the same block always throws
     * its drop the same way; the low 16 bits of the hash become the angle, 32768 giving about pi,
     * with horizontal speed 0.8 and upward speed 2.2.
     */
    private static void spawnBlockDrop(World world, ItemDefinition item, int blockX, int blockY, int blockZ) {
        long hash = blockX * 73428767L ^ blockY * 912931L ^ blockZ * 42317861L;
        double angle = ((hash & 0xffffL) / 65535.0) * Math.PI * 2.0;
        world.spawnDroppedItem(
            item, 1, blockX + 0.5, blockY + 0.55, blockZ + 0.5,
            Math.cos(angle) * 0.8, 2.2, Math.sin(angle) * 0.8, 0.25
        );
    }

    /**
     * Both the send and the save use one snapshot taken here on the game thread, so later changes
     * cannot leak into either; nothing is submitted to a worker that has been shut down.
     */
    private void synchronizePeerInventory(World world, Peer peer) {
        SavedSurvivalInventory inventory = peer.survivalInventory.snapshot();
        if (!ioWorkers.isShutdown()) {
            ioWorkers.submit(() -> peer.sendSurvivalInventory(inventory));
        }
        if (!playerSaveWorker.isShutdown()) {
            playerSaveWorker.submit(() -> world.saveGuestSurvivalInventory(
                peer.identity.accountId(), inventory
            ));
        }
    }

    /**
     * A client edit such as moving stacks is accepted only when replaceIfEquivalent approves it;
     * otherwise the current server inventory is resent so the client drops its change.
     */
    private void applyInventoryEdit(World world, InventoryEditCommand command) {
        if (world.settings().gameMode() != WorldSettings.GameMode.SURVIVAL) {
            return;
        }
        if (command.peer.survivalInventory.replaceIfEquivalent(command.inventory)) {
            command.peer.miningAttempt = null;
            synchronizePeerInventory(world, command.peer);
        } else if (!ioWorkers.isShutdown()) {
            ioWorkers.submit(() -> command.peer.sendSurvivalInventory(
                command.peer.survivalInventory.snapshot()
            ));
        }
    }

    /**
     * The requested count is cut to what the slot holds; if nothing can be taken the inventory is
     * resent so the client undoes its local drop.
     */
    private void applyDropItem(World world, DropItemCommand command) {
        if (world.settings().gameMode() != WorldSettings.GameMode.SURVIVAL) {
            return;
        }
        command.peer.miningAttempt = null;
        ItemStack stack = command.peer.survivalInventory.stack(command.inventorySlot);
        int count = Math.min(command.count, stack.count());
        if (stack.isEmpty()
            || count <= 0
            || !command.peer.survivalInventory.consume(command.inventorySlot, stack.item(), count)) {
            synchronizePeerInventory(world, command.peer);
            return;
        }
        NetworkPlayerState state = command.peer.state;
        // Yaw 0 and pitch 0 give a forward vector of (0, 0, 1), so the item appears 0.62 blocks
        // along +Z at about chest height and flies off at 4 blocks per second on that axis.
        double yaw = Math.toRadians(state.yawDegrees());
        double pitch = Math.toRadians(state.pitchDegrees());
        double cosPitch = Math.cos(pitch);
        double forwardX = Math.sin(yaw) * cosPitch;
        double forwardY = Math.sin(pitch);
        double forwardZ = Math.cos(yaw) * cosPitch;
        world.spawnDroppedItem(
            ItemStack.of(stack.item(), count, stack.damage()),
            state.x() + forwardX * 0.62,
            state.y() + 1.1664 + forwardY * 0.35,
            state.z() + forwardZ * 0.62,
            forwardX * 4.0,
            2.2 + forwardY * 2.0,
            forwardZ * 4.0,
            0.8
        );
        synchronizePeerInventory(world, command.peer);
    }

    /**
     * The craft result is not checked; the inventory is resent either way, so a refused craft is
     * undone on the client.
     */
    private void applyCraft(World world, CraftCommand command) {
        if (world.settings().gameMode() != WorldSettings.GameMode.SURVIVAL) {
            return;
        }
        command.peer.miningAttempt = null;
        if (command.fromInventory) {
            command.peer.survivalInventory.craftFromInventory(command.recipeId);
        } else {
            command.peer.survivalInventory.craft(command.recipeId);
        }
        synchronizePeerInventory(world, command.peer);
    }

    /**
     * Trades need a survival world and a farmer within 7 blocks of the guest's feet; the offer
     * comes from the farmer's trade seed and the offer index, and exchange takes the cost and
     * gives the reward together.
     */
    private void applyNpcTrade(World world, NpcTradeCommand command) {
        if (world.settings().gameMode() != WorldSettings.GameMode.SURVIVAL) {
            command.peer.sendNpcTradeResult(new NpcTradeResult(
                false, "Farmer trading is available in Survival worlds."
            ));
            return;
        }
        NpcEntitySnapshot farmer = world.entity(command.entityId).orElse(null);
        NetworkPlayerState state = command.peer.state;
        if (farmer == null
            || farmer.type() != EntityType.FARMER
            || !world.entityCloseEnough(command.entityId, state.x(), state.y(), state.z(), 7.0)) {
            command.peer.sendNpcTradeResult(new NpcTradeResult(false, "Farmer Joe is too far away."));
            return;
        }
        FarmerTradeOffer offer = FarmerTradeTable.offer(farmer.tradeSeed(), command.offerIndex);
        if (offer == null
            || !command.peer.survivalInventory.exchange(
                offer.costItem(), offer.costCount(), offer.rewardItem(), offer.rewardCount()
            )
        ) {
            synchronizePeerInventory(world, command.peer);
            command.peer.sendNpcTradeResult(new NpcTradeResult(
                false, "You need more ore or additional inventory space."
            ));
            return;
        }
        synchronizePeerInventory(world, command.peer);
        command.peer.sendNpcTradeResult(new NpcTradeResult(
            true,
            "Trade complete: received " + offer.rewardCount() + " x "
                + offer.rewardItem().displayName() + '.'
        ));
    }

    /**
     * The attacker must be within 7 blocks of the entity measured from the eye; creative attacks
     * do 100 damage and survival attacks 2.
     */
    private void applyEntityAttack(World world, EntityAttackCommand command) {
        NetworkPlayerState state = command.peer.state;
        if (!world.entityCloseEnough(
            command.entityId,
            state.x(),
            state.y() + GameConfig.PLAYER_EYE_HEIGHT,
            state.z(),
            7.0
        )) {
            return;
        }
        int damage = world.settings().gameMode() == WorldSettings.GameMode.CREATIVE
            ? 100 : 2;
        EntityDamageResult result = world.damageEntity(
            command.entityId,
            state.x(),
            state.y() + GameConfig.PLAYER_EYE_HEIGHT,
            state.z(),
            damage
        );
        if (result.hit() && result.entity() != null) {
            // The switch lists every entity type with no default, so a new type needs a case here;
            // only pigs and cows have hurt sounds.
            WorldSoundType type = switch (result.entity().type()) {
                case PIG -> WorldSoundType.PIG_HURT;
                case COW -> WorldSoundType.COW_HURT;
                case RABBIT -> null;
                case FARMER -> null;
                case TRUCK -> null;
            };
            if (type != null) {
                publishWorldSound(new WorldSoundEvent(
                    type,
                    result.entity().x(),
                    result.entity().y() + result.entity().type().height() * 0.5,
                    result.entity().z()
                ));
            }
        }
    }

    /**
     * Leaving a truck moves the guest to the exit point, clears stale driving input and confirms
     * to the client; when the guest was not seated the reply reports failure with the current
     * position.
     */
    private void applyVehicleAction(World world, VehicleActionCommand command) {
        String accountId = command.peer.identity.accountId();
        if (command.action == VehicleAction.EXIT) {
            Vec3 exit = world.leaveTruck(accountId);
            if (exit != null) {
                command.peer.state = standingStateAt(command.peer.state, exit);
                command.peer.pendingVehicleInput.set(null);
                ioWorkers.submit(() -> command.peer.sendVehicleExit(true, exit));
            } else {
                NetworkPlayerState state = command.peer.state;
                Vec3 position = new Vec3(state.x(), state.y(), state.z());
                ioWorkers.submit(() -> command.peer.sendVehicleExit(false, position));
            }
            return;
        }
        // Headlights are toggled with no distance check; the world call receives the account id
        // alongside the entity.
        if (command.action == VehicleAction.TOGGLE_HEADLIGHTS) {
            world.toggleTruckHeadlights(command.entityId, accountId);
            return;
        }
        NetworkPlayerState state = command.peer.state;
        // Entering a truck needs the eye within 8 blocks of it; on success any mining attempt and
        // open container end.
        if (!world.entityCloseEnough(
            command.entityId,
            state.x(),
            state.y() + GameConfig.PLAYER_EYE_HEIGHT,
            state.z(),
            8.0)) {
            return;
        }
        TruckSeat seat = command.action == VehicleAction.ENTER_DRIVER
            ? TruckSeat.DRIVER : TruckSeat.PASSENGER;
        TruckInteractionResult result = world.enterTruck(command.entityId, accountId, seat);
        if (!result.successful()) {
            return;
        }
        command.peer.miningAttempt = null;
        command.peer.openContainerPosition = null;
    }

    /**
     * The world receives the account id with the input.
     */
    private void applyVehicleInput(World world, VehicleInputCommand command) {
        world.controlTruck(
            command.entityId,
            command.peer.identity.accountId(),
            command.throttle,
            command.steering
        );
    }

    private static WorldSoundEvent blockBreakSound(MultiplayerAction action) {
        return new WorldSoundEvent(
            WorldSoundType.BLOCK_BREAK,
            action.blockX() + 0.5,
            action.blockY() + 0.5,
            action.blockZ() + 0.5
        );
    }

    /**
     * The container must be within reach and exist in the world; only then is it remembered as
     * open and its contents sent.
     */
    private void applyOpenContainer(World world, OpenContainerCommand command) {
        if (!canReach(command.peer.state, command.position)) {
            return;
        }
        BlockContainerSnapshot snapshot = world.containerSnapshot(
            command.position.x(), command.position.y(), command.position.z()
        ).orElse(null);
        if (snapshot == null) {
            return;
        }
        command.peer.openContainerPosition = command.position;
        command.peer.miningAttempt = null;
        ioWorkers.submit(() -> command.peer.sendContainer(snapshot));
    }

    /**
     * A container edit carries both the guest's inventory and the container, and is applied only
     * in survival to the container the guest opened, within reach, with the same type and valid
     * slots.
     */
    private void applyContainerEdit(World world, ContainerEditCommand command) {
        Peer peer = command.peer;
        BlockContainerSnapshot replacement = command.container;
        BlockPosition position = replacement.position();
        BlockContainerSnapshot current = world.containerSnapshot(
            position.x(), position.y(), position.z()
        ).orElse(null);
        if (world.settings().gameMode() != WorldSettings.GameMode.SURVIVAL
            || current == null
            || peer.openContainerPosition == null
            || !peer.openContainerPosition.equals(position)
            || !canReach(peer.state, position)
            || current.type() != replacement.type()
            || !validContainerSlots(replacement)
        ) {
            rejectContainerEdit(world, peer, current);
            return;
        }
        // Items may only move, never appear or vanish: totals of each item and damage pair across
        // inventory plus container must match before and after. With 10 coal in the inventory and
        // none in the furnace, 6 plus 4 in the fuel slot passes while 6 plus 5 fails.
        Map<ItemState, Integer> currentTotals = combinedItemTotals(
            peer.survivalInventory.snapshot().slots(),
            current.slots()
        );
        Map<ItemState, Integer> replacementTotals = combinedItemTotals(
            command.inventory.slots(),
            replacement.slots()
        );
        if (currentTotals == null
            || replacementTotals == null
            || !currentTotals.equals(replacementTotals)) {
            rejectContainerEdit(world, peer, current);
            return;
        }
        // Slot contents and the selected option come from the guest, but cooking progress and fuel
        // timers stay as the server had them.
        BlockContainerSnapshot authoritativeTiming = new BlockContainerSnapshot(
            position,
            current.type(),
            replacement.slots(),
            current.cookProgress(),
            current.burnSeconds(),
            current.fuelSeconds(),
            replacement.selectedOption()
        );
        if (!world.updateContainer(authoritativeTiming)) {
            rejectContainerEdit(world, peer, current);
            return;
        }
        // The inventory is replaced only after the world accepted the container, so a refused
        // update changes neither side.
        peer.survivalInventory.restore(command.inventory);
        peer.miningAttempt = null;
        synchronizePeerInventory(world, peer);
        world.containerSnapshot(position.x(), position.y(), position.z()).ifPresent(peer::sendContainer);
    }

    /**
     * Undoes a refused edit on the client by resending the server's inventory and, when the
     * container still exists, its contents.
     */
    private void rejectContainerEdit(World world, Peer peer, BlockContainerSnapshot current) {
        synchronizePeerInventory(world, peer);
        if (current != null) {
            ioWorkers.submit(() -> peer.sendContainer(current));
        }
    }

    /**
     * A container that no longer exists, for example because its block was broken, is marked
     * closed for that guest and no longer sent.
     */
    private void synchronizeOpenContainers(World world) {
        for (Peer peer : peers.values()) {
            BlockPosition position = peer.openContainerPosition;
            if (position == null) {
                continue;
            }
            BlockContainerSnapshot snapshot = world.containerSnapshot(
                position.x(), position.y(), position.z()
            ).orElse(null);
            if (snapshot == null) {
                peer.openContainerPosition = null;
                continue;
            }
            ioWorkers.submit(() -> peer.sendContainer(snapshot));
        }
    }

    /**
     * Bed use always answers the guest, with the current respawn point on refusal; a claimed bed
     * allows sleeping only at night, and by day the reply says the respawn point was set.
     */
    private void applyBedUse(World world, BedUseCommand command) {
        Peer peer = command.peer;
        BlockPosition currentSpawn = world.respawnBedFor(peer.identity.accountId()).orElse(null);
        if (world.settings().gameMode() != WorldSettings.GameMode.SURVIVAL) {
            ioWorkers.submit(() -> peer.sendBedSpawnUpdate(new BedSpawnUpdate(
                false, false, currentSpawn, "Beds set respawn points in survival worlds."
            )));
            return;
        }
        if (!canReach(peer.state, command.position)) {
            ioWorkers.submit(() -> peer.sendBedSpawnUpdate(new BedSpawnUpdate(
                false, false, currentSpawn, "That bed is too far away."
            )));
            return;
        }
        World.BedClaimResult result = world.claimRespawnBed(
            peer.identity.accountId(),
            command.position.x(),
            command.position.y(),
            command.position.z()
        );
        ioWorkers.submit(() -> peer.sendBedSpawnUpdate(new BedSpawnUpdate(
            result.claimed(),
            result.claimed() && world.isNight(),
            result.bedRoot(),
            result.claimed() && !world.isNight()
                ? "Respawn point set. You can sleep at night."
                : result.message()
        )));
    }

    /**
     * Eating removes one food item on the server and tells the client how much hunger to restore;
     * any refusal resends the inventory and reports 0.
     */
    private void applyEatItem(World world, EatItemCommand command) {
        if (world.settings().gameMode() != WorldSettings.GameMode.SURVIVAL) {
            return;
        }
        Peer peer = command.peer;
        ItemStack stack = peer.survivalInventory.stack(command.inventorySlot);
        if (stack.isEmpty() || stack.item().hungerRestored() <= 0) {
            synchronizePeerInventory(world, peer);
            ioWorkers.submit(() -> peer.sendItemConsumed(0));
            return;
        }
        ItemDefinition food = stack.item();
        if (!peer.survivalInventory.consume(command.inventorySlot, food, 1)) {
            synchronizePeerInventory(world, peer);
            ioWorkers.submit(() -> peer.sendItemConsumed(0));
            return;
        }
        peer.miningAttempt = null;
        synchronizePeerInventory(world, peer);
        ioWorkers.submit(() -> peer.sendItemConsumed(food.hungerRestored()));
    }

    /**
     * Registered as the world's bed-removal listener in tickInternal; only a connected guest is
     * told, and nothing is sent after shutdown.
     */
    private void bedSpawnRemoved(String accountId, BlockPosition bedRoot) {
        Peer peer = peers.get(accountId);
        if (peer == null || ioWorkers.isShutdown()) {
            return;
        }
        ioWorkers.submit(() -> peer.sendBedSpawnUpdate(new BedSpawnUpdate(
            false, false, null, "Your respawn bed was broken."
        )));
    }

    /**
     * The same 7.25 block eye-to-centre reach used for block actions, as a yes or no test.
     */
    private static boolean canReach(NetworkPlayerState state, BlockPosition position) {
        double dx = position.x() + 0.5 - state.x();
        double dy = position.y() + 0.5 - (state.y() + GameConfig.PLAYER_EYE_HEIGHT);
        double dz = position.z() + 0.5 - state.z();
        double maximumReach = 7.25;
        return dx * dx + dy * dy + dz * dz <= maximumReach * maximumReach;
    }

    /**
     * Checks the slot count against the container type, that each slot is empty with count 0 or a
     * valid stack, and what each slot may hold: for a furnace slot 0 is a smelting input, slot 1
     * only coal and slot 2 a smelting output.
     */
    private static boolean validContainerSlots(BlockContainerSnapshot snapshot) {
        if (snapshot.slots().size() != snapshot.type().slots()) {
            return false;
        }
        for (SavedItemStack stack : snapshot.slots()) {
            if (stack.itemId().isBlank()) {
                if (stack.count() != 0) {
                    return false;
                }
                continue;
            }
            ItemDefinition item = ItemRegistry.find(stack.itemId()).orElse(null);
            if (!ItemStack.isValid(item, stack.count(), stack.damage())) {
                return false;
            }
        }
        return switch (snapshot.type()) {
            case CHEST, BARREL -> true;
            case FURNACE -> {
                ItemDefinition input = savedItem(snapshot.slots().get(0));
                ItemDefinition fuel = savedItem(snapshot.slots().get(1));
                ItemDefinition output = savedItem(snapshot.slots().get(2));
                yield (input == null || SmeltingRegistry.isInput(input))
                    && (fuel == null || fuel.id().equals("voxel2:coal"))
                    && (output == null || SmeltingRegistry.isOutput(output));
            }
            // A spinning wheel takes flax in slot 0 and may hold only white wool in slot 1; a
            // colour station takes and yields wool.
            case SPINNING_WHEEL -> {
                ItemDefinition input = savedItem(snapshot.slots().get(0));
                ItemDefinition output = savedItem(snapshot.slots().get(1));
                yield (input == null || TextileRegistry.isFlax(input))
                    && (output == null || output.equals(TextileRegistry.whiteWool().orElse(null)));
            }
            case COLOR_STATION -> {
                ItemDefinition input = savedItem(snapshot.slots().get(0));
                ItemDefinition output = savedItem(snapshot.slots().get(1));
                yield (input == null || TextileRegistry.isWool(input))
                    && (output == null || TextileRegistry.isWool(output));
            }
        };
    }

    /**
     * A blank id means an empty slot and returns null; an unknown id also returns null.
     */
    private static ItemDefinition savedItem(SavedItemStack stack) {
        return stack.itemId().isBlank()
            ? null : ItemRegistry.find(stack.itemId()).orElse(null);
    }

    /**
     * Returns null when either list holds an invalid slot, which callers treat as a refused edit.
     */
    private static Map<ItemState, Integer> combinedItemTotals(
        List<SavedItemStack> first,
        List<SavedItemStack> second
    ) {
        Map<ItemState, Integer> totals = new HashMap<>();
        return addItemTotals(totals, first) && addItemTotals(totals, second) ? totals : null;
    }

    private static boolean addItemTotals(Map<ItemState, Integer> totals, List<SavedItemStack> stacks) {
        for (SavedItemStack stack : stacks) {
            if (stack.itemId().isBlank()) {
                if (stack.count() != 0) {
                    return false;
                }
                continue;
            }
            ItemDefinition item = ItemRegistry.find(stack.itemId()).orElse(null);
            if (!ItemStack.isValid(item, stack.count(), stack.damage())) {
                return false;
            }
            // Stacks with the same item but different damage count separately, so a worn tool
            // cannot be swapped for a new one.
            totals.merge(new ItemState(item.id(), stack.damage()), stack.count(), Integer::sum);
        }
        return true;
    }

    /**
     * Takes its snapshots now, on the calling thread, and writes them on the save worker; survival
     * saves the inventory and dedicated servers also save the position and look.
     */
    private void queuePlayerSave(World world, Peer peer) {
        if (world == null) {
            return;
        }
        SavedSurvivalInventory inventory = world.settings().gameMode() == WorldSettings.GameMode.SURVIVAL
            ? peer.survivalInventory.snapshot()
            : null;
        NetworkPlayerState state = peer.state;
        SavedGuestPlayerTransform transform = dedicated && state != null
            ? new SavedGuestPlayerTransform(
                state.x(),
                state.y(),
                state.z(),
                state.yawDegrees(),
                state.bodyYawDegrees(),
                state.pitchDegrees()
            )
            : null;
        if (!playerSaveWorker.isShutdown()) {
            playerSaveWorker.submit(() -> {
                if (inventory != null) {
                    world.saveGuestSurvivalInventory(peer.identity.accountId(), inventory);
                }
                if (transform != null) {
                    world.saveGuestPlayerTransform(peer.identity.accountId(), transform);
                }
            });
        }
    }

    /**
     * Axis-aligned box test: the player is 0.6 wide around their x and z and PLAYER_HEIGHT tall
     * from their feet, and a block overlaps when its unit cube meets that box.
     */
    private static boolean intersectsPlayer(NetworkPlayerState state, MultiplayerAction action) {
        double halfWidth = 0.3;
        return action.blockX() + 1.0 > state.x() - halfWidth
            && action.blockX() < state.x() + halfWidth
            && action.blockY() + 1.0 > state.y()
            && action.blockY() < state.y() + GameConfig.PLAYER_HEIGHT
            && action.blockZ() + 1.0 > state.z() - halfWidth
            && action.blockZ() < state.z() + halfWidth;
    }

    /**
     * Each guest gets the newest snapshot in a single slot; a slow guest skips snapshots it had no
     * time to send instead of building a backlog.
     */
    private void broadcastSnapshot(List<PlayerPacket> states) {
        for (Peer peer : peers.values()) {
            peer.pendingSnapshot.set(states);
            scheduleSnapshotSend(peer);
        }
    }

    /**
     * At most one send task per guest at a time: the flag is cleared after sending and a task is
     * scheduled again if a newer snapshot arrived meanwhile.
     */
    private void scheduleSnapshotSend(Peer peer) {
        if (!peer.snapshotSendScheduled.compareAndSet(false, true)) {
            return;
        }
        ioWorkers.submit(() -> {
            try {
                List<PlayerPacket> states = peer.pendingSnapshot.getAndSet(null);
                if (states != null) {
                    peer.sendSnapshot(states);
                }
            } finally {
                peer.snapshotSendScheduled.set(false);
                if (peer.pendingSnapshot.get() != null) {
                    scheduleSnapshotSend(peer);
                }
            }
        });
    }

    private void broadcastNpcSnapshots(List<NpcEntitySnapshot> entities) {
        for (Peer peer : peers.values()) {
            peer.pendingNpcSnapshot.set(entities);
            scheduleNpcSnapshotSend(peer);
        }
    }

    /**
     * Same single-slot scheme as player snapshots, for NPC lists.
     */
    private void scheduleNpcSnapshotSend(Peer peer) {
        if (!peer.npcSnapshotSendScheduled.compareAndSet(false, true)) {
            return;
        }
        ioWorkers.submit(() -> {
            try {
                List<NpcEntitySnapshot> entities = peer.pendingNpcSnapshot.getAndSet(null);
                if (entities != null) {
                    peer.sendNpcSnapshot(entities);
                }
            } finally {
                peer.npcSnapshotSendScheduled.set(false);
                if (peer.pendingNpcSnapshot.get() != null) {
                    scheduleNpcSnapshotSend(peer);
                }
            }
        });
    }

    private void broadcastWorldTime(double dayPhase) {
        for (Peer peer : peers.values()) {
            ioWorkers.submit(() -> peer.sendWorldTime(dayPhase));
        }
    }

    private void broadcastWorldRules(boolean keepInventoryOnDeath, boolean canUseCheats) {
        for (Peer peer : peers.values()) {
            ioWorkers.submit(() -> peer.sendWorldRules(keepInventoryOnDeath, canUseCheats));
        }
    }

    private void broadcastDroppedItems(List<DroppedItemSnapshot> droppedItems) {
        for (Peer peer : peers.values()) {
            ioWorkers.submit(() -> peer.sendDroppedItems(droppedItems));
        }
    }

    private void broadcastElectricity(ElectricitySnapshot snapshot) {
        for (Peer peer : peers.values()) {
            ioWorkers.submit(() -> peer.sendElectricity(snapshot));
        }
    }

    /**
     * Other guests learn of the newcomer, who already got everyone in the welcome; the join chat
     * line goes to all, including the newcomer.
     */
    private void announceJoined(Peer joined) {
        for (Peer peer : peers.values()) {
            if (peer != joined) {
                ioWorkers.submit(() -> peer.sendJoined(joined.identity, joined.state));
            }
        }
        publishChat(new ChatMessage(
            joined.identity.username(), "joined the world.", ChatMessageType.JOIN
        ));
    }

    /**
     * The leaving guest has already left the map, so every remaining guest is told.
     */
    private void announceLeft(Peer left) {
        for (Peer peer : peers.values()) {
            ioWorkers.submit(() -> peer.sendLeft(left.identity.accountId()));
        }
        publishChat(new ChatMessage(
            left.identity.username(), "left the world.", ChatMessageType.LEAVE
        ));
    }

    /**
     * Messages are normalized and blank ones dropped; each accepted message goes into the
     * 20-message history, the local queue and every connected guest.
     */
    private synchronized void publishChat(ChatMessage message) {
        ChatMessage safeMessage = sanitizeChatMessage(message);
        if (safeMessage == null) {
            return;
        }
        chatHistory.addLast(safeMessage);
        while (chatHistory.size() > 20) {
            chatHistory.removeFirst();
        }
        localChatMessages.add(safeMessage);
        for (Peer peer : peers.values()) {
            ioWorkers.submit(() -> peer.sendChatMessage(safeMessage));
        }
    }

    private synchronized List<ChatMessage> recentChat() {
        return List.copyOf(chatHistory);
    }

    /**
     * The name is stripped and cut to 32 characters and the text normalized; empty text after that
     * drops the message.
     */
    private static ChatMessage sanitizeChatMessage(ChatMessage message) {
        if (message == null) {
            return null;
        }
        String username = normalizeUsername(message.username());
        String text = normalizeChatText(message.text());
        if (text.isBlank()) {
            return null;
        }
        return new ChatMessage(username, text, message.type());
    }

    private static String normalizeUsername(String username) {
        String normalized = username == null ? "" : username.strip();
        return normalized.length() <= 32
            ? normalized
            : normalized.substring(0, 32);
    }

    /**
     * Drops control characters below 0x20 and DEL, keeps at most 256 characters, then strips
     * spaces; "  hi\tthere " becomes "hithere".
     */
    private static String normalizeChatText(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder normalized = new StringBuilder(Math.min(256, text.length()));
        for (int index = 0; index < text.length() && normalized.length() < 256; index++) {
            char character = text.charAt(index);
            if (character >= 0x20 && character != 0x7F) {
                normalized.append(character);
            }
        }
        return normalized.toString().strip();
    }

    /**
     * Closing is done once: the server socket first so no new guests arrive, then the bed listener
     * is removed, each guest's save is queued before its socket closes, and the save worker gets
     * up to 3 seconds to finish.
     */
    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        World world = activeWorld;
        if (world != null) {
            world.setBedSpawnRemovalListener(null);
        }
        for (Peer peer : peers.values()) {
            queuePlayerSave(world, peer);
            peer.close();
        }
        peers.clear();
        // IO tasks are cut off at once, but the save worker is shut down gently so queued saves
        // still run.
        ioWorkers.shutdownNow();
        playerSaveWorker.shutdown();
        try {
            if (!playerSaveWorker.awaitTermination(3, TimeUnit.SECONDS)) {
                playerSaveWorker.shutdownNow();
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            playerSaveWorker.shutdownNow();
        }
    }

    private void serveStatusRequest(DataInputStream input, DataOutputStream output) throws IOException {
        // The status magic already consumed the first four bytes of the request line.
        StringBuilder remainder = new StringBuilder(32);
        // Reads at most 96 characters or up to a newline, ignoring carriage returns; a mismatch
        // closes the connection with no reply.
        while (remainder.length() < 96) {
            int value = input.readUnsignedByte();
            if (value == '\n') {
                break;
            }
            if (value != '\r') {
                remainder.append((char) value);
            }
        }
        if (!"L2 STATUS 1".contentEquals(remainder)) {
            return;
        }
        // The reply is one tab-separated UTF-8 line: a fixed header, server name, player count,
        // maximum players and message.
        String response = "VOXEL2 STATUS 1\t"
            + serverName + '\t'
            + playerCount() + '\t'
            + maximumPlayers + '\t'
            + serverMessage + '\n';
        output.write(response.getBytes(StandardCharsets.UTF_8));
        output.flush();
    }

    /**
     * Tabs and line breaks become spaces, blank input uses the fallback, and the result is cut to
     * maximumLength characters.
     */
    private static String sanitizeStatusField(String value, String fallback, int maximumLength) {
        String normalized = value == null ? "" : value.replace('\t', ' ')
            .replace('\r', ' ').replace('\n', ' ').strip();
        if (normalized.isBlank()) {
            normalized = fallback;
        }
        return normalized.length() <= maximumLength
            ? normalized : normalized.substring(0, maximumLength);
    }

    /**
     * Used before a peer exists to refuse a connection with a reason the client can show.
     */
    private static void sendDisconnect(DataOutputStream output, String message) throws IOException {
        output.writeByte(MultiplayerProtocol.DISCONNECT);
        MultiplayerProtocol.writeString(output, message);
        output.flush();
    }

    /**
     * Follows the cause chain to the innermost exception and uses its message, or its class name
     * when there is none.
     */
    private static String readableMessage(Exception exception) {
        Throwable current = exception;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
    }

    /**
     * Escapes only backslashes and quotes, enough for the session ids and tickets placed in these
     * request bodies.
     */
    private static String escapeJson(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Finds the first occurrence of the property anywhere in the text, nested or not; a JSON null
     * or a missing property gives an empty string.
     */
    private static String jsonString(String json, String property) {
        Pattern pattern = Pattern.compile(
            "\"" + Pattern.quote(property) + "\"\\s*:\\s*(?:null|\"((?:\\\\.|[^\"\\\\])*)\")"
        );
        Matcher matcher = pattern.matcher(json == null ? "" : json);
        return matcher.find() && matcher.group(1) != null ? unescapeJson(matcher.group(1)) : "";
    }

    /**
     * Accepts only unsigned digits; a missing value, null or a number too large for an int gives
     * 0.
     */
    private static int jsonInt(String json, String property) {
        Pattern pattern = Pattern.compile("\"" + Pattern.quote(property) + "\"\\s*:\\s*(?:null|([0-9]+))");
        Matcher matcher = pattern.matcher(json == null ? "" : json);
        if (!matcher.find() || matcher.group(1) == null) {
            return 0;
        }
        try {
            return Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private static String responseMessage(String json, int statusCode) {
        String message = jsonString(json, "message");
        return message.isBlank() ? "HTTP " + statusCode : message;
    }

    /**
     * Backslash pairs are undone last so an escaped backslash is not read as the start of another
     * escape.
     */
    private static String unescapeJson(String value) {
        return value.replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\");
    }

    /**
     * Any negative ping becomes -1, and large values stop at 9999 so the shown number stays short.
     */
    private static int clampPing(int pingMilliseconds) {
        return pingMilliseconds < 0 ? -1 : Math.min(9999, pingMilliseconds);
    }

    /**
     * One player entry as sent in snapshots and welcomes: who, where, and their reported ping.
     */
    record PlayerPacket(PlayerIdentity identity, NetworkPlayerState state, int pingMilliseconds) {
    }

    private record ReverseEndpoint(
        String requestId,
        String lanHost,
        int lanPort,
        String publicHost,
        int publicPort,
        String ticketProof
    ) {
    }

    /**
     * Built on the game thread by completeAdmission and written by the reader thread in
     * sendWelcome.
     */
    private record WelcomeData(
        WorldSettings settings,
        double dayPhase,
        NetworkPlayerState initialState,
        List<PlayerPacket> existingPlayers,
        SavedSurvivalInventory survivalInventory,
        List<DroppedItemSnapshot> droppedItems,
        BlockPosition respawnBed,
        List<ChatMessage> recentChat,
        ElectricitySnapshot electricity
    ) {
    }

    /**
     * Sealed so the switch in tickInternal covers every command without a default; a new command
     * type must be added here and handled there.
     */
    private sealed interface HostCommand permits AdmissionCommand, ChunkCommand, ActionCommand,
        InventoryEditCommand, DropItemCommand, CraftCommand, OpenContainerCommand,
        CloseContainerCommand, ContainerEditCommand, BedUseCommand, EatItemCommand,
        ChatCommand, PlayerDiedCommand, NpcTradeCommand, EntityAttackCommand,
        VehicleActionCommand, VehicleInputCommand, ElectricityEditCommand {
    }

    private record AdmissionCommand(Peer peer, CompletableFuture<WelcomeData> future)
        implements HostCommand {
    }

    private record ChunkCommand(Peer peer, long requestId, ChunkPos position) implements HostCommand {
    }

    private record ActionCommand(Peer peer, MultiplayerAction action) implements HostCommand {
    }

    private record InventoryEditCommand(Peer peer, SavedSurvivalInventory inventory)
        implements HostCommand {
    }

    private record DropItemCommand(Peer peer, int inventorySlot, int count) implements HostCommand {
    }

    private record CraftCommand(Peer peer, String recipeId, boolean fromInventory)
        implements HostCommand {
    }

    private record OpenContainerCommand(Peer peer, BlockPosition position) implements HostCommand {
    }

    private record CloseContainerCommand(Peer peer) implements HostCommand {
    }

    private record ContainerEditCommand(
        Peer peer,
        SavedSurvivalInventory inventory,
        BlockContainerSnapshot container
    ) implements HostCommand {
    }

    private record BedUseCommand(Peer peer, BlockPosition position) implements HostCommand {
    }

    private record EatItemCommand(Peer peer, int inventorySlot) implements HostCommand {
    }

    private record ChatCommand(Peer peer, String text) implements HostCommand {
    }

    private record PlayerDiedCommand(Peer peer) implements HostCommand {
    }

    private record NpcTradeCommand(Peer peer, long entityId, int offerIndex)
        implements HostCommand {
    }

    private record EntityAttackCommand(Peer peer, long entityId) implements HostCommand {
    }

    private record VehicleActionCommand(Peer peer, long entityId, VehicleAction action)
        implements HostCommand {
    }

    private record VehicleInputCommand(Peer peer, long entityId, double throttle, double steering)
        implements HostCommand {
    }

    private record ElectricityEditCommand(Peer peer, ElectricityEdit edit)
        implements HostCommand {
    }

    /**
     * Map key for item conservation checks in container edits.
     */
    private record ItemState(String itemId, int damage) {
    }

    /**
     * Records what START_BREAK began, so the later BREAK can be matched to the same block, tool
     * and start time.
     */
    private record MiningAttempt(
        int blockX,
        int blockY,
        int blockZ,
        BlockType blockType,
        int inventorySlot,
        String heldItemId,
        long startedNanos,
        double requiredSeconds
    ) {
    }

    /**
     * One connected guest: the socket and streams, the server-side copy of their state and
     * inventory, and the per-guest pending values for snapshots and vehicle input.
     */
    private static final class Peer {
        private final Socket socket;
        private final DataInputStream input;
        private final DataOutputStream output;
        private final PlayerIdentity identity;
        private final SurvivalInventoryState survivalInventory = new SurvivalInventoryState();
        /**
         * Holds only the latest vehicle input; the reader sets it and the game thread takes it
         * each tick.
         */
        private final AtomicReference<VehicleInputCommand> pendingVehicleInput =
            new AtomicReference<>();
        private final AtomicReference<List<PlayerPacket>> pendingSnapshot = new AtomicReference<>();
        private final AtomicBoolean snapshotSendScheduled = new AtomicBoolean();
        private final AtomicReference<List<NpcEntitySnapshot>> pendingNpcSnapshot = new AtomicReference<>();
        private final AtomicBoolean npcSnapshotSendScheduled = new AtomicBoolean();
        private volatile NetworkPlayerState state;
        private volatile int pingMilliseconds = -1;
        /**
         * Not volatile because only the game thread reads or writes it.
         */
        private MiningAttempt miningAttempt;
        /**
         * Set and cleared on the game thread and read there by the container sync; volatile keeps
         * the latest value visible to every thread.
         */
        private volatile BlockPosition openContainerPosition;

        private Peer(Socket socket, DataInputStream input, DataOutputStream output, PlayerIdentity identity) {
            this.socket = socket;
            this.input = input;
            this.output = output;
            this.identity = identity;
            // A placeholder standing state at the origin until admission sets the real initial
            // state.
            this.state = new NetworkPlayerState(
                identity.accountId(), 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                PlayerPose.STANDING, 0.0, "", CapeType.NONE, 0L
            );
        }

        /**
         * Unlike the other sends this one throws, so a failed welcome ends the connection in
         * handlePeer before the guest is announced.
         */
        private synchronized void sendWelcome(WelcomeData welcome) throws IOException {
            output.writeByte(MultiplayerProtocol.WELCOME);
            MultiplayerProtocol.writeWorldSettings(output, welcome.settings);
            output.writeDouble(welcome.dayPhase);
            MultiplayerProtocol.writePlayerState(output, welcome.initialState);
            output.writeInt(welcome.existingPlayers.size());
            for (PlayerPacket player : welcome.existingPlayers) {
                MultiplayerProtocol.writeIdentity(output, player.identity);
                MultiplayerProtocol.writePlayerState(output, player.state);
                output.writeInt(player.pingMilliseconds);
            }
            MultiplayerProtocol.writeSurvivalInventory(output, welcome.survivalInventory);
            MultiplayerProtocol.writeDroppedItems(output, welcome.droppedItems);
            MultiplayerProtocol.writeOptionalBlockPosition(output, welcome.respawnBed);
            MultiplayerProtocol.writeChatMessages(output, welcome.recentChat);
            MultiplayerProtocol.writeElectricitySnapshot(output, welcome.electricity);
            output.flush();
        }

        /**
         * Every send method is synchronized on the peer, so messages from different worker tasks
         * never interleave on the stream; a write failure closes the socket, which ends the
         * reader.
         */
        private synchronized void sendSnapshot(List<PlayerPacket> states) {
            try {
                output.writeByte(MultiplayerProtocol.PLAYER_SNAPSHOT);
                output.writeInt(states.size());
                for (PlayerPacket state : states) {
                    MultiplayerProtocol.writePlayerState(output, state.state);
                    output.writeInt(state.pingMilliseconds);
                }
                output.flush();
            } catch (IOException exception) {
                close();
            }
        }

        private synchronized void sendNpcSnapshot(List<NpcEntitySnapshot> entities) {
            try {
                output.writeByte(MultiplayerProtocol.NPC_SNAPSHOT);
                MultiplayerProtocol.writeNpcEntities(output, entities);
                output.flush();
            } catch (IOException exception) {
                close();
            }
        }

        private synchronized void sendPong(long nonce) {
            try {
                output.writeByte(MultiplayerProtocol.PONG);
                output.writeLong(nonce);
                output.flush();
            } catch (IOException exception) {
                close();
            }
        }

        private synchronized void sendVehicleExit(boolean successful, Vec3 position) {
            try {
                output.writeByte(MultiplayerProtocol.VEHICLE_EXIT);
                output.writeBoolean(successful);
                output.writeDouble(position.x());
                output.writeDouble(position.y());
                output.writeDouble(position.z());
                output.flush();
            } catch (IOException exception) {
                close();
            }
        }

        private synchronized void sendWorldSound(WorldSoundEvent event) {
            try {
                output.writeByte(MultiplayerProtocol.WORLD_SOUND_EVENT);
                MultiplayerProtocol.writeWorldSoundEvent(output, event);
                output.flush();
            } catch (IOException exception) {
                close();
            }
        }

        private synchronized void sendElectricity(ElectricitySnapshot snapshot) {
            try {
                output.writeByte(MultiplayerProtocol.ELECTRICITY_SNAPSHOT);
                MultiplayerProtocol.writeElectricitySnapshot(output, snapshot);
                output.flush();
            } catch (IOException exception) {
                close();
            }
        }

        private synchronized void sendNpcTradeResult(NpcTradeResult result) {
            try {
                output.writeByte(MultiplayerProtocol.NPC_TRADE_RESULT);
                output.writeBoolean(result.successful());
                MultiplayerProtocol.writeString(output, result.message());
                output.flush();
            } catch (IOException exception) {
                close();
            }
        }

        private synchronized void sendJoined(PlayerIdentity identity, NetworkPlayerState state) {
            try {
                output.writeByte(MultiplayerProtocol.PLAYER_JOINED);
                MultiplayerProtocol.writeIdentity(output, identity);
                MultiplayerProtocol.writePlayerState(output, state);
                output.flush();
            } catch (IOException exception) {
                close();
            }
        }

        private synchronized void sendLeft(String accountId) {
            try {
                output.writeByte(MultiplayerProtocol.PLAYER_LEFT);
                MultiplayerProtocol.writeString(output, accountId);
                output.flush();
            } catch (IOException exception) {
                close();
            }
        }

        private synchronized void sendChunk(long requestId, ChunkPos position, byte[] blocks) {
            try {
                // The chunk is compressed inside the lock, on the worker thread, so the game
                // thread only pays for the copy.
                byte[] compressed = MultiplayerProtocol.compressChunk(blocks);
                output.writeByte(MultiplayerProtocol.CHUNK_DATA);
                output.writeLong(requestId);
                output.writeInt(position.x());
                output.writeInt(position.z());
                MultiplayerProtocol.writeBytes(output, compressed);
                output.flush();
            } catch (IOException exception) {
                close();
            }
        }

        private synchronized void sendBlock(int blockX, int blockY, int blockZ, BlockType blockType) {
            try {
                output.writeByte(MultiplayerProtocol.BLOCK_UPDATE);
                output.writeInt(blockX);
                output.writeInt(blockY);
                output.writeInt(blockZ);
                output.writeInt(blockType.id());
                output.flush();
            } catch (IOException exception) {
                close();
            }
        }

        private synchronized void sendWorldTime(double dayPhase) {
            try {
                output.writeByte(MultiplayerProtocol.WORLD_TIME);
                output.writeDouble(dayPhase);
                output.flush();
            } catch (IOException exception) {
                close();
            }
        }

        private synchronized void sendWorldRules(boolean keepInventoryOnDeath, boolean canUseCheats) {
            try {
                output.writeByte(MultiplayerProtocol.WORLD_RULES_UPDATE);
                output.writeBoolean(keepInventoryOnDeath);
                output.writeBoolean(canUseCheats);
                output.flush();
            } catch (IOException exception) {
                close();
            }
        }

        private synchronized void sendBedSpawnUpdate(BedSpawnUpdate update) {
            try {
                output.writeByte(MultiplayerProtocol.BED_SPAWN_UPDATE);
                MultiplayerProtocol.writeBedSpawnUpdate(output, update);
                output.flush();
            } catch (IOException exception) {
                close();
            }
        }

        private synchronized void sendItemConsumed(int hungerRestored) {
            try {
                output.writeByte(MultiplayerProtocol.ITEM_CONSUMED);
                // Hunger is clamped into one unsigned byte, 0 to 255.
                output.writeByte(Math.max(0, Math.min(255, hungerRestored)));
                output.flush();
            } catch (IOException exception) {
                close();
            }
        }

        private synchronized void sendChatMessage(ChatMessage message) {
            try {
                output.writeByte(MultiplayerProtocol.CHAT_MESSAGE);
                MultiplayerProtocol.writeChatMessage(output, message);
                output.flush();
            } catch (IOException exception) {
                close();
            }
        }

        private synchronized void sendTeleport(double x, double y, double z) {
            try {
                output.writeByte(MultiplayerProtocol.TELEPORT_PLAYER);
                output.writeDouble(x);
                output.writeDouble(y);
                output.writeDouble(z);
                output.flush();
            } catch (IOException exception) {
                close();
            }
        }

        private synchronized void sendSurvivalInventory(SavedSurvivalInventory inventory) {
            try {
                output.writeByte(MultiplayerProtocol.SURVIVAL_INVENTORY);
                MultiplayerProtocol.writeSurvivalInventory(output, inventory);
                output.flush();
            } catch (IOException exception) {
                close();
            }
        }

        private synchronized void sendDroppedItems(List<DroppedItemSnapshot> droppedItems) {
            try {
                output.writeByte(MultiplayerProtocol.DROPPED_ITEMS);
                MultiplayerProtocol.writeDroppedItems(output, droppedItems);
                output.flush();
            } catch (IOException exception) {
                close();
            }
        }

        private synchronized void sendSleepStatus(SleepStatus sleepStatus) {
            try {
                output.writeByte(MultiplayerProtocol.SLEEP_STATUS);
                MultiplayerProtocol.writeSleepStatus(output, sleepStatus);
                output.flush();
            } catch (IOException exception) {
                close();
            }
        }

        private synchronized void sendContainer(BlockContainerSnapshot snapshot) {
            try {
                output.writeByte(MultiplayerProtocol.CONTAINER_SNAPSHOT);
                MultiplayerProtocol.writeContainerSnapshot(output, snapshot);
                output.flush();
            } catch (IOException exception) {
                close();
            }
        }

        /**
         * Sends the reason only if the socket is still open and ignores write errors, since the
         * socket is closed afterwards anyway.
         */
        private synchronized void disconnect(String message) {
            if (!socket.isClosed()) {
                try {
                    output.writeByte(MultiplayerProtocol.DISCONNECT);
                    MultiplayerProtocol.writeString(output, message);
                    output.flush();
                } catch (IOException ignored) {
                }
            }
            close();
        }

        /**
         * Closing the socket also ends the blocking read in handlePeer, which then runs the leave
         * cleanup.
         */
        private void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
