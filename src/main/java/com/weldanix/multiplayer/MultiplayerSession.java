/*
 * Connects the game to multiplayer as either a host or a client, never both, because startHost and
 * join each close the current transport before opening a new one. Each frame, tick either advances
 * the host or, on a client, sends the local player's state and applies queued world updates from
 * the host. Both paths then rebuild the remote-player views. The request methods forward player
 * intents to the host only when joined as a client. The take methods hand out one-shot updates,
 * returning null, -1 or an empty list when the matching transport is absent.
 */
package com.weldanix.multiplayer;

import com.weldanix.auth.GameAuthentication;
import com.weldanix.entity.NpcEntitySnapshot;
import com.weldanix.game.Player;
import com.weldanix.item.ItemDefinition;
import com.weldanix.social.MultiplayerJoinOffer;
import com.weldanix.world.BlockContainerSnapshot;
import com.weldanix.world.BlockPosition;
import com.weldanix.world.BlockType;
import com.weldanix.world.ChunkPos;
import com.weldanix.world.DroppedItemSnapshot;
import com.weldanix.world.ElectricitySnapshot;
import com.weldanix.world.SavedSurvivalInventory;
import com.weldanix.world.World;
import com.weldanix.world.WorldSettings;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public final class MultiplayerSession implements AutoCloseable {
    /**
     * 50,000,000 ns is 50 ms, so a client sends at most about 20 player-state packets per second
     * whatever the frame rate.
     */
    private static final long CLIENT_STATE_INTERVAL_NANOS = 50_000_000L;

    private final GameAuthentication authentication;
    private final BufferedImage defaultSkin;
    /**
     * Keyed by account id. It is rebuilt from each tick's packets by synchronizeRemotePlayers and
     * cleared whenever there is no transport.
     */
    private final Map<String, RemotePlayerView> remotePlayers = new HashMap<>();

    private MultiplayerHost host;
    private MultiplayerClient client;
    private NatTraversalService natTraversal;
    /**
     * Pre-incremented on each send, so the first state sent after connecting carries sequence 1.
     * RemotePlayerView drops states whose sequence is not higher than the last one it kept.
     */
    private long lastLocalSequence;
    /**
     * Last time a client state was sent; closeTransport resets it together with the sequence.
     */
    private long lastClientStateNanos;
    /**
     * Set by join and cleared by startHost and closeTransport, so it is true only while a joined
     * session is in effect.
     */
    private boolean joinedWorld;
    /**
     * Holds a sleep status until takeSleepStatus drains it. A newer non-null status from either
     * path overwrites one that has not been taken yet.
     */
    private SleepStatus pendingSleepStatus;

    public MultiplayerSession(GameAuthentication authentication, BufferedImage defaultSkin) {
        this.authentication = authentication;
        this.defaultSkin = defaultSkin;
    }

    /**
     * Any previous host, client and NAT service are closed first. Router port mapping then starts
     * in the background on the port the new host listens on.
     */
    public void startHost() throws IOException {
        closeTransport();
        host = new MultiplayerHost(authentication);
        natTraversal = new NatTraversalService(host.port());
        joinedWorld = false;
    }

    /**
     * joinedWorld turns true at once, before the bootstrap future completes. The future's result
     * is the host's bootstrap data with the offer's session id added.
     */
    public CompletableFuture<RemoteWorldBootstrap> join(MultiplayerJoinOffer offer) {
        closeTransport();
        client = new MultiplayerClient(authentication, offer);
        joinedWorld = true;
        return client.bootstrap().thenApply(bootstrap -> new RemoteWorldBootstrap(
                offer.sessionId(),
                bootstrap.settings(),
                bootstrap.dayPhase(),
                bootstrap.initialState(),
                bootstrap.survivalInventory(),
                bootstrap.droppedItems(),
                bootstrap.respawnBed(),
                bootstrap.recentChat(),
                bootstrap.electricity()
        ));
    }

    /**
     * Exactly one branch runs: the host branch, the client branch, or neither (single-player),
     * which only clears remote players.
     */
    public void tick(World world, Player player, ItemDefinition heldItem, double actionSwing, double deltaSeconds) {
        if (host != null) {
            // The identity is rebuilt from authentication on every tick, so skin or cape changes
            // reach peers without reconnecting.
            PlayerIdentity hostIdentity = new PlayerIdentity(
                    authentication.accountId(),
                    authentication.username(),
                    authentication.accountSkin(),
                    authentication.capeWardrobe().ownedCapes(),
                    authentication.equippedCape()
            );
            host.tick(world, player, hostIdentity, heldItem, actionSwing, deltaSeconds);
            // Only a non-null status replaces the pending one, so a tick with no news does not
            // erase a status the game has not yet taken.
            SleepStatus sleepStatus = host.takeSleepStatus();
            if (sleepStatus != null) {
                pendingSleepStatus = sleepStatus;
            }
            synchronizeRemotePlayers(world, host.remotePlayers(), deltaSeconds);
            return;
        }

        if (client != null) {
            long now = System.nanoTime();
            // The state is sent only while connected and at least 50 ms after the last send. At 60
            // fps (16.7 ms frames) that means a send on frame 0, then on frame 3, 6 and so on.
            if (client.connected() && now - lastClientStateNanos >= CLIENT_STATE_INTERVAL_NANOS) {
                lastClientStateNanos = now;
                client.sendPlayerState(NetworkPlayerState.from(
                        authentication.accountId(),
                        player,
                        actionSwing,
                        heldItem,
                        authentication.equippedCape(),
                        ++lastLocalSequence
                ));
            }

            MultiplayerClient.BlockUpdate update;
            // Every queued block update is applied in this tick, in the order polled, so none
            // waits until the next frame.
            while ((update = client.pollBlockUpdate()) != null) {
                world.applyNetworkBlock(
                        update.blockX(),
                        update.blockY(),
                        update.blockZ(),
                        update.blockType()
                );
            }
            // Only a finite value is applied, so the world keeps its current phase when the
            // returned value is not finite.
            double dayPhase = client.takeSynchronizedDayPhase();
            if (Double.isFinite(dayPhase)) {
                world.setDayPhase(dayPhase);
            }
            // A null list means no update. A non-null list replaces the world's dropped items
            // wholesale, so an empty list clears them; the entity and electricity updates below
            // follow the same rule.
            List<DroppedItemSnapshot> droppedItems = client.takeDroppedItemUpdate();
            if (droppedItems != null) {
                world.replaceNetworkDroppedItems(droppedItems);
            }
            List<NpcEntitySnapshot> npcEntities = client.takeNpcEntityUpdate();
            if (npcEntities != null) {
                world.replaceNetworkEntities(npcEntities);
            }
            ElectricitySnapshot electricity = client.takeElectricityUpdate();
            if (electricity != null) {
                world.replaceNetworkElectricity(electricity);
            }
            SleepStatus sleepStatus = client.takeSleepStatusUpdate();
            if (sleepStatus != null) {
                pendingSleepStatus = sleepStatus;
            }
            synchronizeRemotePlayers(world, client.remotePlayers(), deltaSeconds);
            return;
        }

        // With no transport, stale remote players must not linger after leaving.
        remotePlayers.clear();
    }

    /**
     * Like the other request methods, this forwards only when joined as a client and does nothing
     * while hosting or in single-player.
     */
    public void requestAction(MultiplayerAction action) {
        if (client != null) {
            client.sendAction(action);
        }
    }

    public void requestElectricityEdit(ElectricityEdit edit) {
        if (client != null) {
            client.sendElectricityEdit(edit);
        }
    }

    public void requestEntityAttack(long entityId) {
        if (client != null) {
            client.sendEntityAttackRequest(entityId);
        }
    }

    public void requestVehicleAction(long entityId, VehicleAction action) {
        if (client != null) {
            client.sendVehicleAction(entityId, action);
        }
    }

    public void requestVehicleInput(long entityId, double throttle, double steering) {
        if (client != null) {
            client.sendVehicleInput(entityId, throttle, steering);
        }
    }

    /**
     * Returns null unless joined as a client, as the other client-only take methods do.
     */
    public SavedSurvivalInventory takeSurvivalInventoryUpdate() {
        return client == null ? null : client.takeSurvivalInventoryUpdate();
    }

    /**
     * Reading clears the pending value, so a second call returns null until a tick stores a new
     * status.
     */
    public SleepStatus takeSleepStatus() {
        SleepStatus value = pendingSleepStatus;
        pendingSleepStatus = null;
        return value;
    }

    public void requestSurvivalInventoryEdit(SavedSurvivalInventory inventory) {
        if (client != null) {
            client.sendSurvivalInventoryEdit(inventory);
        }
    }

    public void requestDropItem(int inventorySlot, int count) {
        if (client != null) {
            client.sendDropItemRequest(inventorySlot, count);
        }
    }

    public void requestCraft(String recipeId, boolean fromInventory) {
        if (client != null) {
            client.sendCraftRequest(recipeId, fromInventory);
        }
    }

    public void requestOpenContainer(int blockX, int blockY, int blockZ) {
        if (client != null) {
            client.sendOpenContainerRequest(blockX, blockY, blockZ);
        }
    }

    public void requestCloseContainer() {
        if (client != null) {
            client.sendCloseContainerRequest();
        }
    }

    public void requestNpcTrade(long entityId, int offerIndex) {
        if (client != null) {
            client.sendNpcTradeRequest(entityId, offerIndex);
        }
    }

    public NpcTradeResult takeNpcTradeResult() {
        return client == null ? null : client.takeNpcTradeResult();
    }

    public void broadcastWorldSound(WorldSoundEvent event) {
        if (host != null) {
            host.broadcastWorldSound(event);
        }
    }

    /**
     * The host's queue takes precedence; the client's queue is read only when not hosting.
     */
    public WorldSoundEvent takeWorldSoundEvent() {
        if (host != null) {
            return host.takeWorldSoundEvent();
        }
        return client == null ? null : client.takeWorldSoundEvent();
    }

    public void requestContainerEdit(SavedSurvivalInventory inventory, BlockContainerSnapshot snapshot) {
        if (client != null) {
            client.sendContainerEdit(inventory, snapshot);
        }
    }

    public BlockContainerSnapshot takeContainerUpdate() {
        return client == null ? null : client.takeContainerUpdate();
    }

    public WorldRulesUpdate takeWorldRulesUpdate() {
        return client == null ? null : client.takeWorldRulesUpdate();
    }

    public void requestUseBed(int blockX, int blockY, int blockZ) {
        if (client != null) {
            client.sendBedUseRequest(blockX, blockY, blockZ);
        }
    }

    public BedSpawnUpdate takeBedSpawnUpdate() {
        return client == null ? null : client.takeBedSpawnUpdate();
    }

    public void requestEatItem(int inventorySlot) {
        if (client != null) {
            client.sendEatItemRequest(inventorySlot);
        }
    }

    /**
     * -1 stands for "no update", both outside a client session and as passed through from the
     * client.
     */
    public int takeConsumedHungerUpdate() {
        return client == null ? -1 : client.takeConsumedHungerUpdate();
    }

    /**
     * The host publishes its own chat directly under its username, while a client sends the text
     * to the host. In single-player the text is dropped.
     */
    public void sendChat(String text) {
        if (host != null) {
            host.publishHostChat(authentication.username(), text);
        } else if (client != null) {
            client.sendChat(text);
        }
    }

    public void publishSystemChat(ChatMessage message) {
        if (host != null) {
            host.publishHostSystem(message);
        }
    }

    /**
     * Returns a message string in both cases, so callers can display the result directly.
     */
    public String kickPlayer(String username) {
        return host == null
                ? "This world is not currently hosting other players."
                : host.kickPlayer(username);
    }

    /**
     * Single-player yields an immutable empty list rather than null.
     */
    public List<ChatMessage> takeChatMessages() {
        if (host != null) {
            return host.takeLocalChatMessages();
        }
        if (client != null) {
            return client.takeChatMessages();
        }
        return List.of();
    }

    /**
     * The host announces its own death as a DEATH system message, while a client reports the death
     * to the host.
     */
    public void notifyPlayerDied() {
        if (host != null) {
            host.publishHostSystem(new ChatMessage(
                    authentication.username(),
                    "died.",
                    ChatMessageType.DEATH
            ));
        } else if (client != null) {
            client.sendPlayerDied();
        }
    }

    /**
     * Returns false when not hosting, or when the host reports the teleport as not done.
     */
    public boolean teleportRemotePlayer(String accountId, double x, double y, double z) {
        return host != null && host.teleportPeer(accountId, x, y, z);
    }

    public PlayerTeleport takeTeleportUpdate() {
        return client == null ? null : client.takeTeleportUpdate();
    }

    public VehicleExitUpdate takeVehicleExitUpdate() {
        return client == null ? null : client.takeVehicleExitUpdate();
    }

    /**
     * The field is read once into a local variable so the null check and the request use the same
     * client object.
     */
    public byte[] requestRemoteChunk(ChunkPos position) throws Exception {
        MultiplayerClient current = client;
        if (current == null) {
            throw new IOException("No hosted world connection is active.");
        }
        return current.requestChunk(position);
    }

    /**
     * Only the host broadcasts block changes; on a client, block changes arrive through
     * pollBlockUpdate in tick.
     */
    public void authoritativeBlockChanged(int blockX, int blockY, int blockZ, BlockType blockType) {
        if (host != null) {
            host.broadcastBlock(blockX, blockY, blockZ, blockType);
        }
    }

    public void setHostedSessionId(String hostedSessionId) {
        if (host != null) {
            host.setHostedSessionId(hostedSessionId);
        }
    }

    /**
     * 0 means not hosting.
     */
    public int hostLanPort() {
        return host == null ? 0 : host.port();
    }

    /**
     * When hosting, this prefers the NAT service's external port, which equals the host port until
     * a mapping is made. For example, an unmapped host on 25565 reports 25565.
     */
    public int hostPublicPort() {
        if (host == null) {
            return 0;
        }
        return natTraversal == null ? host.port() : natTraversal.externalPort();
    }

    public String lanAddress() {
        return NetworkAddresses.preferredLanAddress();
    }

    public String transportMethod() {
        return natTraversal == null ? "Manual" : natTraversal.method();
    }

    /**
     * Rises each time the NAT snapshot changes, so a caller can compare it with a stored value to
     * know when to refresh the displayed address.
     */
    public long transportRevision() {
        return natTraversal == null ? 0L : natTraversal.revision();
    }

    /**
     * Any reverse-connection status other than the ready text overrides the router mapping status;
     * only when reverse is ready is the mapping status shown.
     */
    public String natStatus() {
        String mappingStatus = natTraversal == null
                ? "Automatic router setup is inactive."
                : natTraversal.status();
        if (host != null && !"Reverse direct-connect ready.".equals(host.reverseStatus())) {
            return host.reverseStatus();
        }
        return mappingStatus;
    }

    public boolean automaticPortMappingActive() {
        return natTraversal != null && natTraversal.mapped();
    }

    /**
     * Single-player counts just the local player.
     */
    public int playerCount() {
        if (host != null) {
            return host.playerCount();
        }
        if (client != null) {
            return client.playerCount();
        }
        return 1;
    }

    public boolean hosting() {
        return host != null;
    }

    public boolean joinedWorld() {
        return joinedWorld;
    }

    /**
     * A host counts as connected as soon as it exists, while a client does only once its
     * connection is up.
     */
    public boolean connected() {
        return host != null || (client != null && client.connected());
    }

    public String status() {
        if (host != null) {
            return host.status();
        }
        if (client != null) {
            return client.status();
        }
        return "Single-player";
    }

    /**
     * Returns a copy, so callers can iterate while later ticks change the map.
     */
    public List<RemotePlayerView> remotePlayers() {
        return List.copyOf(remotePlayers.values());
    }

    public void leave() {
        closeTransport();
    }

    /**
     * Keeps exactly one view per remote account present in this tick's packets. The local account
     * is skipped, and if several packets share an account id, the last one in the list wins.
     */
    private void synchronizeRemotePlayers(
            World world,
            List<MultiplayerHost.PlayerPacket> packets,
            double deltaSeconds
    ) {
        Map<String, MultiplayerHost.PlayerPacket> latest = new HashMap<>();
        for (MultiplayerHost.PlayerPacket packet : packets) {
            if (!packet.identity().accountId().equals(authentication.accountId())) {
                latest.put(packet.identity().accountId(), packet);
            }
        }

        // Views for accounts absent from this tick's packets are dropped, which is how
        // disconnected players disappear.
        remotePlayers.keySet().removeIf(accountId -> !latest.containsKey(accountId));
        for (MultiplayerHost.PlayerPacket packet : latest.values()) {
            // A new view is seeded from the packet's state, so the accept call below sees the same
            // sequence and ignores it.
            RemotePlayerView view = remotePlayers.computeIfAbsent(
                    packet.identity().accountId(),
                    ignored -> new RemotePlayerView(packet.identity(), packet.state(), defaultSkin)
            );
            view.setPingMilliseconds(packet.pingMilliseconds());
            view.accept(packet.state());
            // The view eases toward the newest target after accepting it. A seat position from the
            // world then overrides the eased position for players riding a vehicle.
            view.tick(deltaSeconds);
            world.truckRiderState(packet.identity().accountId())
                    .ifPresent(state -> view.snapToVehicle(state.position(), state.yawDegrees()));
        }
    }

    /**
     * Closing the NAT service deletes any router mapping, then the host or client is closed.
     * Per-connection counters are reset so the next session starts from sequence 1.
     */
    private void closeTransport() {
        if (natTraversal != null) {
            natTraversal.close();
            natTraversal = null;
        }
        if (host != null) {
            host.close();
            host = null;
        }
        if (client != null) {
            client.close();
            client = null;
        }
        remotePlayers.clear();
        joinedWorld = false;
        lastLocalSequence = 0L;
        lastClientStateNanos = 0L;
    }

    @Override
    public void close() {
        closeTransport();
    }

    /**
     * Everything a joining client needs to build its local world before live updates begin.
     */
    public record RemoteWorldBootstrap(
            String sessionId,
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
}
