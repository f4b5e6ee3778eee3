package com.weldanix.game;

import com.weldanix.auth.GameAuthentication;
import com.weldanix.core.ChunkWorkService;
import com.weldanix.entity.NpcBehaviorMode;
import com.weldanix.input.Input;
import com.weldanix.math.Vec3;
import com.weldanix.multiplayer.ChatMessage;
import com.weldanix.multiplayer.ChatMessageType;
import com.weldanix.multiplayer.MultiplayerSession;
import com.weldanix.multiplayer.RemotePlayerView;
import com.weldanix.render.VoxelRenderer;
import com.weldanix.social.SocialService;
import com.weldanix.ui.BatteryUi;
import com.weldanix.ui.ChatUi;
import com.weldanix.ui.FarmerTradeUi;
import com.weldanix.ui.GeneratorUi;
import com.weldanix.ui.Inventory;
import com.weldanix.ui.MenuUi;
import com.weldanix.ui.PlayerInventory;
import com.weldanix.ui.SurvivalInventory;
import com.weldanix.ui.WorldLoadingUi;
import com.weldanix.world.BlockPosition;
import com.weldanix.world.RaycastHit;
import com.weldanix.world.RiftSnapshot;
import com.weldanix.world.SavedHotbar;
import com.weldanix.world.SavedPlayer;
import com.weldanix.world.SavedSurvivalInventory;
import com.weldanix.world.World;
import com.weldanix.world.WorldDimension;
import com.weldanix.world.WorldRepository;
import com.weldanix.world.WorldSettings;
import com.weldanix.world.WorldStorage;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class VoxelGame implements Runnable, KeyListener, MouseListener, MouseMotionListener, MouseWheelListener {
    private record PreparedWorld(String worldId, World world, Player player, SavedHotbar savedHotbar,
                                 SavedSurvivalInventory savedSurvivalInventory,
                                 boolean joinedMultiplayerWorld, BlockPosition respawnBed,
                                 List<ChatMessage> recentChat, WorldDimension dimension) {}
    private record CommandPlayer(String accountId, String username, Player player, boolean local) {}
    private final GameAuthentication authentication; private final Input input = new Input();
    private final ChunkWorkService chunkWorkers = new ChunkWorkService(); private final VoxelRenderer renderer = new VoxelRenderer(texturePack, skinRenderer, assetPack.farmerSkin(), assetPack.pigTexture(), assetPack.cowTexture(), assetPack.rabbitTexture(), chunkWorkers); private final MenuUi menuUi = new MenuUi(texturePack, assetPack); private final ChatUi chatUi = new ChatUi(); private final FarmerTradeUi farmerTradeUi = new FarmerTradeUi(); private final GeneratorUi generatorUi = new GeneratorUi(); private final BatteryUi batteryUi = new BatteryUi(); private final WorldLoadingUi worldLoadingUi = new WorldLoadingUi(); private final Map<Long, Double> animalSoundTimers = new HashMap<>(); private final ExecutorService worldLoadWorker = Executors.newSingleThreadExecutor(task -> { Thread thread = new Thread(task, "voxel-world-loader"); thread.setDaemon(true); return thread; });
    private final WorldRepository worldRepository; private final SocialService socialService; private final MultiplayerSession multiplayerSession; private PlayerInventory inventory = new Inventory(skinRenderer); private World world; private Player player; private String activeWorldId = ""; private Future<PreparedWorld> worldLoadTask; private volatile GameScreen screen = GameScreen.MAIN_MENU; private volatile boolean inventoryOpen; private boolean cheatItemMenuOpen; private boolean farmerTradeOpen; private boolean generatorUiOpen; private boolean batteryUiOpen; private double autosaveTimer; private long loadingStartedNanos; private double animalAudioScanTimer; private double animalSoundGlobalCooldown; private RaycastHit target = RaycastHit.miss(); private boolean joinedMultiplayerWorld; private boolean cheatFlightAllowed; private long publishedTransportRevision = -1L; private SavedSurvivalInventory pendingSurvivalInventoryUpdate; private BlockPosition pendingRemoteContainerPosition; private String pendingRemoteContainerTitle = ""; private BlockPosition multiplayerRespawnBed; private WorldDimension activeDimension = WorldDimension.OVERWORLD; private double riftTravelCooldownSeconds;

    // Moves the player across the ring world's seam so the x coordinate stays within half a circumference.
    private void wrapRingWorldPlayer() {
        // Skipped while seated in a vehicle.
        if (world == null || player == null || world.dimension() != WorldDimension.RINGWORLD || player.usingVehicleSeat()) return;
        if (player.x() > 32768.0) {
            player.shiftHorizontal(-65536.0, 0.0);
            // After a jump of a full 65536-block circumference, cached world data no longer
            // matches the player's coordinates.
            renderer.clearWorldCache();
        } else if (player.x() < -32768.0) {
            player.shiftHorizontal(65536.0, 0.0);
            renderer.clearWorldCache();
        }
    }

    /**
     * Java's % keeps the sign of the dividend, so the result is folded into -32768..32768
     * afterwards. For example, 40000 becomes -25536, -40000 becomes 25536, and 100000 gives 34464
     * and then -31072.
     */
    private static double wrapRingCoordinate(double value) {
        double wrapped = value % 65536.0;
        if (wrapped > 32768.0) wrapped -= 65536.0;
        else if (wrapped < -32768.0) wrapped += 65536.0;
        return wrapped;
    }

    private void beginRiftTravel(RiftSnapshot rift) {
        if (world == null || player == null || rift == null) return;
        // Rift travel is refused while joined or hosting. The cooldown is still set on this path.
        if (joinedMultiplayerWorld || multiplayerSession.hosting()) {
            showNotification("Rift travel is temporarily limited to offline worlds.");
            riftTravelCooldownSeconds = 2;
            return;
        }
        // The loader lambda runs on another thread after the world and player fields are nulled
        // below, so everything it needs is captured into locals first.
        String worldId = activeWorldId;
        WorldSettings settings = world.settings();
        SavedHotbar savedHotbar = inventory instanceof Inventory creativeInventory ? creativeInventory.snapshot() : null;
        SavedSurvivalInventory savedSurvivalInventory = inventory instanceof SurvivalInventory survivalInventory ? survivalInventory.snapshot() : null;
        SavedPlayer travellingPlayer = player.snapshot();
        WorldDimension destination = rift.targetDimension();
        World.RiftDestination returnRift = new World.RiftDestination(rift.x(), rift.y(), rift.z());
        // The player and inventory are saved before the world is closed, and the snapshots above
        // are taken before anything is cleared.
        world.savePlayer(travellingPlayer);
        saveCurrentInventory();
        world.close();
        world = null;
        player = null;
        renderer.clearWorldCache();
        input.releaseAll();
        setMouseCaptured(false);
        // The arrival area is primed with at most 4 chunks of radius. A load distance of 12 primes
        // 4, and a load distance of 2 primes 2.
        int radius = Math.min(4, settings.loadDistanceChunks());
        worldLoadingUi.begin(destination.displayName(), radius);
        worldLoadingUi.setStage("Crossing the dimensional threshold");
        screen = GameScreen.LOADING;
        loadingStartedNanos = System.nanoTime();
        worldLoadTask = worldLoadWorker.submit(() -> prepareDimensionWorld(worldId, settings, destination, travellingPlayer, savedHotbar, savedSurvivalInventory, rift.targetX(), rift.targetY(), rift.targetZ(), returnRift, radius));
    }

    /**
     * Runs on the world loader thread. On any failure the partly built world is closed before the
     * exception is rethrown, so no open storage is left behind.
     */
    private PreparedWorld prepareDimensionWorld(String worldId, WorldSettings settings, WorldDimension destination,
                                               SavedPlayer travellingPlayer, SavedHotbar savedHotbar,
                                               SavedSurvivalInventory savedSurvivalInventory, double targetX, double targetY, double targetZ,
                                               World.RiftDestination returnRift, int radius) throws Exception {
        World preparedWorld = null;
        try {
            worldLoadingUi.setStage("Opening " + destination.displayName());
            WorldStorage storage = worldRepository.openDimension(worldId, destination, settings);
            preparedWorld = new World(settings, storage, chunkWorkers, destination);
            // A non-finite target falls back to 0.5, the centre of the origin block column.
            double x = Double.isFinite(targetX) ? targetX : 0.5;
            double z = Double.isFinite(targetZ) ? targetZ : 0.5;
            // Ring world arrivals are folded into the valid x range, and any z beyond 992 from the
            // centre is reset to 0.5.
            if (destination == WorldDimension.RINGWORLD) {
                x = wrapRingCoordinate(x);
                if (Math.abs(z) > 992.0) z = 0.5;
            }
            // A non-finite y means "stand on the surface". The 1.01 offset places the feet just
            // above the top block.
            double y = Double.isFinite(targetY) ? targetY
                    : preparedWorld.surfaceHeightAt((int) Math.floor(x), (int) Math.floor(z)) + 1.01;
            // Fall back to the origin when the arrival point lies below the world.
            if (y < -63.0) {
                x = 0.5;
                z = 0.5;
                y = preparedWorld.surfaceHeightAt(0, 0) + 1.01;
            }
            // Only the position changes; facing, health, hunger and experience carry over from the
            // departing player.
            Player preparedPlayer = Player.fromSaved(new SavedPlayer(
                    x, y, z, travellingPlayer.yawDegrees(), travellingPlayer.pitchDegrees(), travellingPlayer.health(),
                    travellingPlayer.hunger(), travellingPlayer.experienceLevel(), travellingPlayer.experienceProgress(),
                    travellingPlayer.hungerExhaustion(), travellingPlayer.starvationSeconds()));
            // A return rift leading back to the source rift is created unless the arrival point
            // already touches a rift. This way each crossing can be reversed.
            if (preparedWorld.touchingRift(new Vec3(x, y, z)).isEmpty()) {
                preparedWorld.spawnRiftAt(x, y, z, returnRift);
            }
            worldLoadingUi.setStage("Building the arrival zone");
            preparedWorld.primeChunks(preparedPlayer.feetPosition(), radius,
                    (loaded, total, generated) -> worldLoadingUi.updateChunks(loaded, total));
            preparedWorld.updateLoadedChunks(preparedPlayer.feetPosition());
            // Dimension travel is offline only, so there is no multiplayer flag, no respawn bed
            // and no carried chat.
            return new PreparedWorld(worldId, preparedWorld, preparedPlayer, savedHotbar, savedSurvivalInventory,
                    false, null, List.of(), destination);
        } catch (Exception exception) {
            if (preparedWorld != null) preparedWorld.close();
            throw exception;
        }
    }

    /**
     * A joined world only reports the session's player count. Otherwise the host is started on
     * demand for online modes and stopped for offline ones, and the presence is then published.
     */
    private void updateWorldPresence() {
        if (world == null || activeWorldId.isBlank()) return;
        if (joinedMultiplayerWorld) {
            socialService.setJoinedWorldPresence(world.settings().name(), multiplayerSession.playerCount());
            return;
        }
        WorldSettings.MultiplayerMode mode = world.settings().multiplayerMode();
        if (mode.online() && !multiplayerSession.hosting()) {
            try {
                multiplayerSession.startHost();
                world.setBlockChangeListener(multiplayerSession::authoritativeBlockChanged);
            } catch (Exception exception) {
                menuUi.setErrorMessage("Could not open the multiplayer host.");
                socialService.setJoinedWorldPresence(world.settings().name(), 1);
                return;
            }
        } else if (!mode.online()) {
            world.setBlockChangeListener(null);
            multiplayerSession.leave();
        }
        socialService.setWorldPresence(activeWorldId, world.settings().name(), multiplayerSession.playerCount(),
                mode, mode.online() ? multiplayerSession.lanAddress() : "",
                mode.online() ? multiplayerSession.hostLanPort() : 0,
                mode.online() ? multiplayerSession.hostPublicPort() : 0,
                mode.online() ? multiplayerSession.transportMethod() : "Manual");
        // The revision is -1 whenever this instance is not hosting.
        publishedTransportRevision = multiplayerSession.hosting()
                ? multiplayerSession.transportRevision() : -1L;
    }

    private void saveAndUnloadCurrentWorld() {
        inventoryOpen = false;
        cheatItemMenuOpen = false;
        farmerTradeOpen = false;
        farmerTradeUi.close();
        generatorUiOpen = false;
        generatorUi.close();
        batteryUiOpen = false;
        batteryUi.close();
        clearWiringStart();
        chatUi.clear();
        clearHeldActions();
        input.releaseAll();
        // The truck is left before saving, so the saved snapshot reflects the player off the
        // vehicle. This is skipped in joined worlds.
        if (world != null && player != null && player.usingVehicleSeat() && !joinedMultiplayerWorld) {
            player.leaveVehicle(world.leaveTruck(authentication.accountId()));
        }
        multiplayerSession.leave();
        renderer.setRemotePlayers(List.of());
        if (world != null) {
            // Joined worlds never write the player or inventory to local storage.
            if (player != null && !joinedMultiplayerWorld) world.savePlayer(player.snapshot());
            if (!joinedMultiplayerWorld) saveCurrentInventory();
            world.close();
        }
        // Every per-world field returns to its empty state, so the next world starts with no
        // leftover timers, targets or multiplayer state.
        world = null; player = null; animalSoundTimers.clear(); animalAudioScanTimer = 0; animalSoundGlobalCooldown = 0; activeWorldId = ""; activeDimension = WorldDimension.OVERWORLD; joinedMultiplayerWorld = false; cheatFlightAllowed = false; multiplayerRespawnBed = null;
        publishedTransportRevision = -1L; pendingSurvivalInventoryUpdate = null;
        pendingRemoteContainerPosition = null; pendingRemoteContainerTitle = ""; target = RaycastHit.miss(); renderer.clearWorldCache(); autosaveTimer = 0;
    }

    private void cancelWorldLoading() {
        Future<PreparedWorld> task = worldLoadTask;
        // The field is cleared before cancelling, so the stale task is no longer referenced.
        // cancel(true) interrupts the loader thread if the task is running.
        worldLoadTask = null;
        if (task != null) task.cancel(true);
    }

    private void stopWorldLoader() {
        cancelWorldLoading();
        worldLoadWorker.shutdownNow();
        try {
            // The loader gets up to two seconds to stop. If it has not stopped, only a message is
            // printed.
            if (!worldLoadWorker.awaitTermination(2, TimeUnit.SECONDS)) {
                System.err.println("World loader did not stop within two seconds.");
            }
        } catch (InterruptedException exception) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    private void refreshWorldList() {
        try {
            menuUi.setWorlds(worldRepository.listWorlds());
        } catch (Exception exception) {
            exception.printStackTrace();
            menuUi.setWorlds(List.of());
            menuUi.setErrorMessage("Could not read saved worlds.");
        }
    }

    private void resumeGame() {
        if (world == null || player == null) { screen = GameScreen.MAIN_MENU; setMouseCaptured(false); return; }
        closeOpenSurvivalContainer();
        inventoryOpen = false;
        cheatItemMenuOpen = false;
        chatUi.close();
        input.releaseAll();
        screen = GameScreen.PLAYING;
        setMouseCaptured(true);
    }

    private void openPauseMenu() {
        // The drag is cancelled before synchronising, so the edit sent reflects the inventory
        // without the dragged stack.
        if (inventory instanceof SurvivalInventory survival) { survival.cancelDrag(); synchronizeSurvivalInventoryEditIfReady(); }
        closeOpenSurvivalContainer();
        inventoryOpen = false;
        cheatItemMenuOpen = false;
        chatUi.close();
        input.releaseAll();
        screen = GameScreen.PAUSED;
        setMouseCaptured(false);
    }

    private void toggleInventory() {
        if (screen != GameScreen.PLAYING) return;
        inventoryOpen = !inventoryOpen;
        // On close, the drag is cancelled and the edit synced before the container closes. Any
        // pending update is then discarded.
        if (!inventoryOpen) { inventory.cancelDrag(); synchronizeSurvivalInventoryEditIfReady(); closeOpenSurvivalContainer(); pendingSurvivalInventoryUpdate = null; }
        input.releaseAll();
        setMouseCaptured(!inventoryOpen);
    }

    private void openChat() {
        if (screen != GameScreen.PLAYING || inventoryOpen || cheatItemMenuOpen) return;
        input.releaseAll();
        clearHeldActions();
        chatUi.open();
        setMouseCaptured(false);
    }

    private void handleSubmittedChat(String submittedText) {
        // Null input is treated as empty. Leading and trailing whitespace is stripped before the
        // slash check.
        String text = submittedText == null ? "" : submittedText.strip();
        if (text.isBlank()) return;
        if (text.startsWith("/")) { handleCommand(text); return; }
        // Chat goes through the session when joined or hosting. Otherwise it is only shown
        // locally.
        if (joinedMultiplayerWorld || multiplayerSession.hosting()) multiplayerSession.sendChat(text);
        else chatUi.addMessage(new ChatMessage(authentication.username(), text, ChatMessageType.PLAYER));
    }

    private void handleCommand(String commandText) {
        if (world == null || player == null) { addPrivateSystemMessage("Commands are unavailable right now."); return; }
        String[] arguments = commandText.strip().split("\\s+");
        String command = arguments[0].toLowerCase(Locale.ROOT);
        // Joined players forward commands to the host.
        if (joinedMultiplayerWorld) { multiplayerSession.sendChat(commandText); return; }
        // /kick is not gated by the cheat setting.
        if (command.equals("/kick")) {
            if (arguments.length != 2) addPrivateSystemMessage("Usage: /kick <player>");
            else addPrivateSystemMessage(multiplayerSession.kickPlayer(arguments[1]));
            return;
        }
        if (!world.settings().canUseCheats()) { addPrivateSystemMessage("Cheats are disabled in this world."); return; }
        if (command.equals("/blocks")) {
            if (arguments.length != 1) addPrivateSystemMessage("Usage: /blocks");
            else if (isSurvivalWorld() && inventory instanceof SurvivalInventory) openCheatItemMenu();
            else addPrivateSystemMessage("/blocks is available in Survival worlds.");
            return;
        }
        // In Creative, /fly toggles flight directly. In other modes the cheatFlightAllowed flag is
        // toggled and flight follows it.
        if (command.equals("/fly")) {
            if (arguments.length != 1) addPrivateSystemMessage("Usage: /fly");
            else if (world.settings().gameMode() == WorldSettings.GameMode.CREATIVE) {
                player.setFlying(!player.flying());
                addPrivateSystemMessage(player.flying() ? "Flight enabled." : "Flight disabled.");
            } else {
                cheatFlightAllowed = !cheatFlightAllowed;
                player.setFlying(cheatFlightAllowed);
                addPrivateSystemMessage(cheatFlightAllowed ? "Flight enabled." : "Flight disabled.");
            }
            return;
        }
        if (command.equals("/spawn")) { handleSpawnCommand(arguments); return; }
        if (command.equals("/rift")) {
            if (arguments.length != 1) {
                addPrivateSystemMessage("Usage: /rift");
                return;
            }
            Vec3 forward = player.forwardVector();
            // The rift opens 4 blocks ahead horizontally at the player's height. It has no return
            // destination.
            world.spawnRiftAt(player.x() + forward.x() * 4, player.y(), player.z() + forward.z() * 4, null);
            showNotification("A dimensional rift tears open nearby.");
            return;
        }
        if (!command.equals("/tp")) { addPrivateSystemMessage("Unknown command. Available: /kick, /tp, /fly, /blocks, /spawn, /rift"); return; }
        if (arguments.length != 2 && arguments.length != 3) {
            addPrivateSystemMessage("Usage: /tp <player> or /tp <player> <player>");
            return;
        }
        // With one name, the local player is teleported to that player. With two names, the first
        // is teleported to the second. Both lookups run before either error is reported.
        CommandPlayer subject = arguments.length == 2 ? localCommandPlayer() : findCommandPlayer(arguments[1]);
        CommandPlayer destination = findCommandPlayer(arguments[arguments.length - 1]);
        if (subject == null) {
            addPrivateSystemMessage("Player not found: " + arguments[1]);
            return;
        }
        if (destination == null) {
            addPrivateSystemMessage("Player not found: " + arguments[arguments.length - 1]);
            return;
        }
        if (!teleportCommandPlayer(subject, destination.player().x(), destination.player().y(), destination.player().z())) {
            addPrivateSystemMessage("Could not teleport " + subject.username() + ".");
            return;
        }
        addPrivateSystemMessage("Teleported " + subject.username() + " to " + destination.username() + ".");
    }

    private void handleSpawnCommand(String[] arguments) {
        if (arguments.length < 2 || arguments.length > 3) {
            addPrivateSystemMessage("Usage: /spawn <farmer|pig|cow|rabbit|truck> [stationary|wandering|natural]");
            return;
        }
        boolean farmer = arguments[1].equalsIgnoreCase("farmer"), pig = arguments[1].equalsIgnoreCase("pig"), cow = arguments[1].equalsIgnoreCase("cow"), rabbit = arguments[1].equalsIgnoreCase("rabbit"), truck = arguments[1].equalsIgnoreCase("truck");
        if (!farmer && !pig && !cow && !rabbit && !truck) {
            addPrivateSystemMessage("Unknown entity: " + arguments[1] + ". Available: farmer, pig, cow, rabbit, truck");
            return;
        }
        if (truck && arguments.length != 2) { addPrivateSystemMessage("Usage: /spawn truck"); return; }
        NpcBehaviorMode behaviour;
        if (arguments.length == 3) {
            behaviour = NpcBehaviorMode.parse(arguments[2]).orElse(null);
        } else {
            behaviour = NpcBehaviorMode.NATURAL;
        }
        // Farmers accept any parsed behaviour. Animals accept only NATURAL. The truck ignores
        // behaviour, and its argument count was already checked.
        if (!truck && (behaviour == null || ((pig || cow || rabbit) && behaviour != NpcBehaviorMode.NATURAL))) {
            addPrivateSystemMessage((pig || cow || rabbit) ? "Animals currently use natural behavior." : "Unknown behavior. Use stationary, wandering, or natural.");
            return;
        }
        Vec3 forward = player.forwardVector();
        // The truck appears 4.5 blocks ahead and other entities 2.6 blocks ahead.
        double spawnX = player.x() + forward.x() * (truck ? 4.5 : 2.6);
        double spawnZ = player.z() + forward.z() * (truck ? 4.5 : 2.6);
        double spawnY = world.npcStandingY(spawnX, spawnZ, player.y());
        // A non-finite standing height means no place to stand was found.
        if (!Double.isFinite(spawnY)) {
            addPrivateSystemMessage("Could not find a safe place to spawn this entity.");
            return;
        }
        // Mixing in the current time gives repeated spawns at the same spot different seeds.
        long seed = world.settings().seed() ^ System.nanoTime();
        long spawnedId = truck ? world.spawnTruck(spawnX, spawnY, spawnZ, player.yawDegrees(), seed)
                : farmer ? world.spawnFarmer(behaviour, spawnX, spawnY, spawnZ, seed)
                : pig ? world.spawnPig(spawnX, spawnY, spawnZ, seed)
                : cow ? world.spawnCow(spawnX, spawnY, spawnZ, seed)
                : world.spawnRabbit(spawnX, spawnY, spawnZ, seed);
        // Ids below 1 mean the spawn was rejected.
        if (spawnedId < 1) {
            addPrivateSystemMessage("Could not spawn this entity here.");
            return;
        }
        addPrivateSystemMessage(truck ? "Spawned a roadside truck." : farmer ? "Spawned Farmer Joe in " + behaviour.commandName() + " mode." : "Spawned a naturally behaving " + (pig ? "pig." : cow ? "cow." : "rabbit."));
    }

    private List<String> onlinePlayerNames() {
        List<String> names = new ArrayList<>();
        String localName = authentication.username();
        if (localName != null && !localName.isBlank()) names.add(localName);
        for (RemotePlayerView remote : multiplayerSession.remotePlayers()) names.add(remote.username());
        // Null and blank names are dropped. distinct() is case-sensitive, so names that differ
        // only in case both stay; they are then sorted case-insensitively.
        return names.stream().filter(name -> name != null && !name.isBlank()).distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER).toList();
    }

    private CommandPlayer localCommandPlayer() {
        return new CommandPlayer(authentication.accountId(), authentication.username(), player, true);
    }

}
