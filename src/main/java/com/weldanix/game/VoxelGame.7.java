package com.weldanix.game;

import com.weldanix.auth.GameAuthentication;
import com.weldanix.core.ChunkWorkService;
import com.weldanix.input.ControllerBindings;
import com.weldanix.input.Input;
import com.weldanix.input.KeyBindings;
import com.weldanix.multiplayer.ChatMessage;
import com.weldanix.multiplayer.MultiplayerSession;
import com.weldanix.multiplayer.NetworkPlayerState;
import com.weldanix.render.BlockOutlineMode;
import com.weldanix.render.SkinRenderer;
import com.weldanix.render.VoxelRenderer;
import com.weldanix.server.SavedServer;
import com.weldanix.server.ServerBrowserService;
import com.weldanix.server.ServerRepository;
import com.weldanix.server.ServerScope;
import com.weldanix.server.ServerStatus;
import com.weldanix.social.MultiplayerJoinOffer;
import com.weldanix.social.SocialService;
import com.weldanix.ui.BatteryUi;
import com.weldanix.ui.ChatUi;
import com.weldanix.ui.FarmerTradeUi;
import com.weldanix.ui.GeneratorUi;
import com.weldanix.ui.Inventory;
import com.weldanix.ui.MenuAction;
import com.weldanix.ui.MenuUi;
import com.weldanix.ui.PlayerInventory;
import com.weldanix.ui.ServerBrowserUi;
import com.weldanix.ui.SocialUi;
import com.weldanix.ui.SurvivalInventory;
import com.weldanix.ui.WorldLoadingUi;
import com.weldanix.world.RaycastHit;
import com.weldanix.world.SavedHotbar;
import com.weldanix.world.SavedSurvivalInventory;
import com.weldanix.world.World;
import com.weldanix.world.WorldInfo;
import com.weldanix.world.WorldRepository;
import com.weldanix.world.WorldSettings;
import com.weldanix.world.WorldStorage;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class VoxelGame implements Runnable, KeyListener, MouseListener, MouseMotionListener, MouseWheelListener {
    private final GameAuthentication authentication;
    private final Input input = new Input();
    private final SkinRenderer skinRenderer = new SkinRenderer(assetPack.defaultSkin());
    private final ChunkWorkService chunkWorkers = new ChunkWorkService();
    private final VoxelRenderer renderer = new VoxelRenderer(texturePack, skinRenderer,
            assetPack.farmerSkin(), assetPack.pigTexture(), assetPack.cowTexture(), assetPack.rabbitTexture(), chunkWorkers);
    private final MenuUi menuUi = new MenuUi(texturePack, assetPack);
    private final ServerBrowserUi serverBrowserUi = new ServerBrowserUi();
    private final ChatUi chatUi = new ChatUi();
    private final FarmerTradeUi farmerTradeUi = new FarmerTradeUi();
    private final GeneratorUi generatorUi = new GeneratorUi();
    private final BatteryUi batteryUi = new BatteryUi();
    private final WorldLoadingUi worldLoadingUi = new WorldLoadingUi();

    private final GamePreferences gamePreferences = new GamePreferences(preferencesPath());
    private final ServerBrowserService serverBrowserService = new ServerBrowserService(new ServerRepository(serversPath()));
    private final com.weldanix.audio.MenuMusicPlayer menuMusicPlayer =
            new com.weldanix.audio.MenuMusicPlayer(MUSIC_TRACKS);
    private final com.weldanix.audio.MenuMusicPlayer gameMusicPlayer =
            new com.weldanix.audio.MenuMusicPlayer(MUSIC_TRACKS);
    private final com.weldanix.audio.SoundEffectPlayer soundEffectPlayer =
            new com.weldanix.audio.SoundEffectPlayer(List.of(
                    "/audio/sfx/cow-moo.mp3",
                    "/audio/sfx/cow-hurt.mp3",
                    "/audio/sfx/pig-oink.mp3",
                    "/audio/sfx/pig-hurt.mp3",
                    "/audio/sfx/block-break.mp3"));
    /**
     * Cleared together with the animal audio timers whenever a world is activated.
     */
    private final java.util.Map<Long, Double> animalSoundTimers = new java.util.HashMap<>();

    /**
     * A single worker runs world loads one at a time in submission order. It is a daemon so a load
     * still running never keeps the JVM alive.
     */
    private final ExecutorService worldLoadWorker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "voxel-world-loader");
        thread.setDaemon(true);
        return thread;
    });

    private final WorldRepository worldRepository;
    private final SocialService socialService;
    private final MultiplayerSession multiplayerSession;
    private final KeyBindings keyBindings;
    private final ControllerBindings controllerBindings;

    private PlayerInventory inventory = new Inventory(skinRenderer);
    private World world;
    private Player player;
    private String activeWorldId = "";
    private Future<PreparedWorld> worldLoadTask;
    /**
     * These are volatile so a write on one thread is seen by others, such as the AWT listener
     * callbacks this class receives.
     */
    private volatile GameScreen screen = GameScreen.MAIN_MENU;
    private volatile boolean running;
    private volatile boolean inventoryOpen;
    private boolean cheatItemMenuOpen;
    private boolean farmerTradeOpen;
    private boolean generatorUiOpen;
    private boolean batteryUiOpen;
    private double autosaveTimer;
    private long loadingStartedNanos;

    private volatile int fpsCap;
    private BlockOutlineMode blockOutlineMode;
    private boolean shadowsEnabled;
    private boolean fogEnabled;
    private com.weldanix.render.RendererBackend rendererBackend;
    private boolean particlesEnabled;
    private boolean menuMusicMuted;
    private double menuMusicVolume;
    private double gameMusicVolume;
    private double soundEffectsVolume;
    private double animalAudioScanTimer;
    private double animalSoundGlobalCooldown;
    private CameraMode cameraMode = CameraMode.FIRST_PERSON;
    private RaycastHit target = RaycastHit.miss();
    private GameScreen socialReturnScreen = GameScreen.MAIN_MENU;
    private boolean joinedMultiplayerWorld;
    private boolean cheatFlightAllowed;
    private SavedSurvivalInventory pendingSurvivalInventoryUpdate;
    private com.weldanix.world.BlockPosition pendingRemoteContainerPosition;
    private String pendingRemoteContainerTitle = "";
    private String notificationMessage = "";
    private double notificationSeconds;
    private com.weldanix.world.BlockPosition multiplayerRespawnBed;
    private com.weldanix.world.WorldDimension activeDimension = com.weldanix.world.WorldDimension.OVERWORLD;
    private double riftTravelCooldownSeconds;

    /**
     * Menu music plays only while no world is loaded and a menu screen is showing. PAUSED is not
     * in the list, so a paused game stays silent.
     */
    private boolean shouldPlayMenuMusic() {
        return world == null && switch (screen) {
            case MAIN_MENU, LOAD_WORLD, CREATE_WORLD, EDIT_WORLD, SOCIAL, SERVERS -> true;
            default -> false;
        };
    }

    /**
     * A failure while saving preferences is only printed, so the new mute and volume still apply
     * even if they cannot be stored.
     */
    private void applyMainMenuMusicState(boolean save) {
        menuMusicMuted = menuUi.mainMenuMusicMuted();
        menuMusicVolume = menuUi.mainMenuMusicVolume();
        menuMusicPlayer.setMuted(menuMusicMuted);
        menuMusicPlayer.setVolume(menuMusicVolume);
        if (save) {
            try {
                saveGamePreferences();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * The preview sets the players directly without touching the stored volume fields, so
     * saveGamePreferences keeps writing the last applied values.
     */
    private void applySoundSettingsPreview() {
        gameMusicPlayer.setVolume(menuUi.settingsGameMusicVolume());
        soundEffectPlayer.setVolume(menuUi.settingsSoundEffectsVolume());
    }

    private void saveGamePreferences() throws Exception {
        gamePreferences.save(new GamePreferences.Values(
                fpsCap,
                blockOutlineMode,
                shadowsEnabled,
                fogEnabled,
                rendererBackend,
                particlesEnabled,
                menuMusicMuted,
                menuMusicVolume,
                gameMusicVolume,
                soundEffectsVolume,
                keyBindings,
                controllerBindings
        ));
    }

    /**
     * Each listed action needs a signed-in account before it runs. Any other action does not.
     */
    private static boolean requiresAuthentication(MenuAction action) {
        return switch (action) {
            case OPEN_LOAD_WORLD, LOAD_SELECTED_WORLD,
                    OPEN_CREATE_WORLD, START_WORLD,
                 OPEN_EDIT_WORLD, SAVE_WORLD_EDIT,
                 DELETE_SELECTED_WORLD -> true;
            case OPEN_SOCIAL,
                 OPEN_SERVERS -> true;
            default -> false;
        };
    }

    private void handleSocialAction(SocialUi.Action action) {
        switch (action.type()) {
            case BACK -> {
                // Back returns to whichever screen opened the social view. Returning to PAUSED
                // releases the mouse so the pause menu can be clicked.
                screen = socialReturnScreen;
                if (screen == GameScreen.PAUSED) {
                    setMouseCaptured(false);
                }
            }
            case REFRESH -> socialService.refresh();
            case SEND_REQUEST -> socialService.sendFriendRequest(action.username());
            case ACCEPT_REQUEST -> socialService.respondToRequest(action.requestId(), true);
            case DENY_REQUEST -> socialService.respondToRequest(action.requestId(), false);
            case REMOVE_FRIEND -> socialService.removeFriend(action.accountId());
            case INVITE_FRIEND -> socialService.inviteFriend(action.accountId());
            case JOIN_FRIEND -> socialService.joinFriend(action.accountId());
            case ACCEPT_WORLD_INVITE -> socialService.respondToWorldInvite(action.requestId(), true);
            case DENY_WORLD_INVITE -> socialService.respondToWorldInvite(action.requestId(), false);
        }
    }

    private void handleServerBrowserAction(ServerBrowserUi.Action action) {
        switch (action.type()) {
            case BACK -> screen = GameScreen.MAIN_MENU;
            case REFRESH -> serverBrowserService.refreshAll();
            case SAVE -> {
                try {
                    SavedServer saved = serverBrowserService.save(
                            action.serverId(),
                            action.name(),
                            action.address(),
                            action.scope()
                    );
                    serverBrowserUi.completeSave(saved);
                } catch (Exception exception) {
                    serverBrowserUi.setErrorMessage(exception.getMessage());
                }
            }
            case REMOVE -> {
                try {
                    serverBrowserService.remove(action.serverId());
                    serverBrowserUi.completeRemove(serverBrowserService.snapshot());
                } catch (Exception exception) {
                    // A failed removal is reported as a 4-second notification, not as a browser
                    // error.
                    notificationMessage = "That saved server could not be removed.";
                    notificationSeconds = 4.0;
                }
            }
            case JOIN -> {
                SavedServer selected = serverBrowserService.snapshot().servers().stream()
                        .filter(server -> server.id().equals(action.serverId()))
                        .findFirst()
                        .orElse(null);
                // The selected id may no longer be in the latest snapshot. In that case the join
                // is silently ignored.
                if (selected == null) {
                    break;
                }
                ServerStatus serverStatus = serverBrowserService.snapshot().statuses().get(selected.id());
                // Joining needs a known status that reports the server online. A missing status
                // counts as offline.
                if (serverStatus == null || !serverStatus.online()) {
                    serverBrowserUi.setErrorMessage("Refresh this server and wait until it is online before joining.");
                    break;
                }
                try {
                    ServerBrowserService.ServerAddress address = ServerBrowserService.resolveAddress(selected.address());
                    // The server's reported name is preferred, and the saved name is used when the
                    // reported one is blank.
                    String serverName = serverStatus.serverName().isBlank()
                            ? selected.name()
                            : serverStatus.serverName();
                    beginRemoteWorldJoin(MultiplayerJoinOffer.dedicated(
                            serverName,
                            address.host(),
                            address.port(),
                            selected.scope() == ServerScope.LOCAL_NETWORK,
                            serverStatus.onlinePlayers(),
                            serverStatus.maximumPlayers()
                    ));
                } catch (IllegalArgumentException exception) {
                    serverBrowserUi.setErrorMessage(exception.getMessage());
                }
            }
        }
    }

    private void createSavedWorld(WorldSettings settings) {
        try {
            WorldInfo worldInfo = worldRepository.create(settings);
            loadSavedWorld(worldInfo);
        } catch (Exception exception) {
            exception.printStackTrace();
            input.releaseAll();
            screen = GameScreen.CREATE_WORLD;
            setMouseCaptured(false);
            menuUi.setErrorMessage("World creation failed.");
        }
    }

    /**
     * The pending load is cancelled and the current world saved and unloaded before the new load
     * starts. This keeps two worlds from being active or saving at once.
     */
    private void loadSavedWorld(WorldInfo worldInfo) {
        cancelWorldLoading();
        saveAndUnloadCurrentWorld();
        socialService.setMainMenuPresence();
        input.releaseAll();
        setMouseCaptured(false);

        // Spawn priming is capped at 4 chunks. A load distance of 8 primes 4, and a load distance
        // of 2 primes 2.
        int primeRadius = Math.min(4, worldInfo.settings().loadDistanceChunks());
        worldLoadingUi.begin(worldInfo.settings().name(), primeRadius);
        screen = GameScreen.LOADING;
        loadingStartedNanos = System.nanoTime();
        // The start time is recorded before submitting so the minimum loading-screen time counts
        // from here.
        worldLoadTask = worldLoadWorker.submit(() -> prepareWorld(worldInfo, primeRadius));
    }

    /**
     * The prime radius is always 4 here, and a blank world name falls back to a generic label. A
     * pending survival inventory update from a previous world is dropped before connecting.
     */
    private void beginRemoteWorldJoin(MultiplayerJoinOffer offer) {
        cancelWorldLoading();
        saveAndUnloadCurrentWorld();
        input.releaseAll();
        inventoryOpen = false;
        pendingSurvivalInventoryUpdate = null;
        setMouseCaptured(false);

        int primeRadius = 4;
        String worldName = offer.worldName().isBlank() ? "Friend's World" : offer.worldName();
        worldLoadingUi.begin(worldName, primeRadius);
        worldLoadingUi.setStage("Connecting to " + offer.hostUsername());
        screen = GameScreen.LOADING;
        loadingStartedNanos = System.nanoTime();
        worldLoadTask = worldLoadWorker.submit(() -> prepareRemoteWorld(offer, primeRadius));
    }

    private record PreparedWorld(String worldId, World world, Player player, SavedHotbar savedHotbar,
                                 SavedSurvivalInventory savedSurvivalInventory,
                                 boolean joinedMultiplayerWorld,
                                 com.weldanix.world.BlockPosition respawnBed,
                                 java.util.List<ChatMessage> recentChat,
                                 com.weldanix.world.WorldDimension dimension) {
    }

    /**
     * Runs on the world-load worker, not the game thread. If any step fails, the world built so
     * far is closed before the exception is rethrown, so its storage is not left open.
     */
    private PreparedWorld prepareWorld(WorldInfo worldInfo, int primeRadius) throws Exception {
        World newWorld = null;
        try {
            worldLoadingUi.setStage("Opening world data");
            WorldStorage storage = worldRepository.open(worldInfo.id());
            storage.saveSettings(worldInfo.settings(), true);
            newWorld = new World(worldInfo.settings(), storage, chunkWorkers, com.weldanix.world.WorldDimension.OVERWORLD);

            worldLoadingUi.setStage("Finding spawn point");
            Player newPlayer = newWorld.loadSavedPlayer()
                    .map(Player::fromSaved)
                    .orElse(null);
            if (newPlayer == null) {
                newPlayer = createSpawnPlayer(newWorld);
            }

            SavedHotbar savedHotbar = null;
            SavedSurvivalInventory savedSurvivalInventory = null;
            // Only one of the two saved inventories is loaded, chosen by game mode. The other
            // stays null, and activateWorld reads the one that matches.
            if (worldInfo.settings().gameMode() == WorldSettings.GameMode.SURVIVAL) {
                savedSurvivalInventory = newWorld.loadSavedSurvivalInventory().orElse(null);
            } else {
                savedHotbar = newWorld.loadSavedHotbar().orElse(null);
            }

            worldLoadingUi.setStage("Generating spawn chunks");
            newWorld.primeChunks(newPlayer.feetPosition(), primeRadius, (completed, total, position) ->
                    worldLoadingUi.updateChunks(completed, total));
            // Cancellation arrives as a thread interrupt from cancelWorldLoading. Checking here
            // turns it into an exception so a cancelled load is never returned.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("World loading was cancelled");
            }

            worldLoadingUi.setStage("Finalizing world");
            newWorld.updateLoadedChunks(newPlayer.feetPosition());
            return new PreparedWorld(worldInfo.id(), newWorld, newPlayer, savedHotbar, savedSurvivalInventory,
                    false, null, java.util.List.of(), com.weldanix.world.WorldDimension.OVERWORLD);
        } catch (Exception exception) {
            if (newWorld != null) {
                newWorld.close();
            }
            throw exception;
        }
    }

    /**
     * Runs on the world-load worker. It polls the join every 100 ms for up to 70 seconds and shows
     * the session status as the loading stage. Interrupting the worker cancels the wait. Any
     * failure closes the partly built world and leaves the session before rethrowing, so a failed
     * join never stays connected.
     */
    private PreparedWorld prepareRemoteWorld(MultiplayerJoinOffer offer, int primeRadius) throws Exception {
        World newWorld = null;
        try {
            worldLoadingUi.setStage("Authenticating with the world host");
            java.util.concurrent.CompletableFuture<MultiplayerSession.RemoteWorldBootstrap> connection =
                    multiplayerSession.join(offer);
            long connectionDeadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(70L);
            while (!connection.isDone() && System.nanoTime() < connectionDeadline) {
                worldLoadingUi.setStage(multiplayerSession.status());
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("Hosted world connection was cancelled");
                }
                Thread.sleep(100L);
            }
            // The loop also ends at the deadline, so a connection still not done here has timed
            // out.
            if (!connection.isDone()) {
                throw new java.util.concurrent.TimeoutException("Connection timed out: " + multiplayerSession.status());
            }

            // get() cannot block here because the future is done. It throws ExecutionException if
            // the join failed.
            MultiplayerSession.RemoteWorldBootstrap bootstrap = connection.get();
            worldLoadingUi.setStage("Opening hosted world");
            newWorld = new World(bootstrap.settings(), chunkWorkers, multiplayerSession::requestRemoteChunk);
            newWorld.setDayPhase(bootstrap.dayPhase());
            newWorld.replaceNetworkDroppedItems(bootstrap.droppedItems());
            newWorld.replaceNetworkElectricity(bootstrap.electricity());

            NetworkPlayerState initialState = bootstrap.initialState();
            // The position is passed to the constructor, then the full network state is applied
            // for orientation, animation and pose.
            Player newPlayer = new Player(initialState.x(), initialState.y(), initialState.z());
            newPlayer.applyNetworkState(
                    initialState.x(),
                    initialState.y(),
                    initialState.z(),
                    initialState.yawDegrees(),
                    initialState.bodyYawDegrees(),
                    initialState.pitchDegrees(),
                    initialState.bobPhase(),
                    initialState.movementAmount(),
                    initialState.pose()
            );

            worldLoadingUi.setStage("Receiving spawn chunks");
            newWorld.primeChunks(newPlayer.feetPosition(), primeRadius, (completed, total, position) ->
                    worldLoadingUi.updateChunks(completed, total));
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Hosted world loading was cancelled");
            }

            worldLoadingUi.setStage("Joining hosted world");
            newWorld.updateLoadedChunks(newPlayer.feetPosition());
            // Remote worlds get an id built from the session id. A remote world has no hotbar: the
            // inventory and respawn bed come from the host.
            return new PreparedWorld("remote:" + bootstrap.sessionId(), newWorld, newPlayer, null,
                    bootstrap.survivalInventory(), true, bootstrap.respawnBed(),
                    bootstrap.recentChat(), com.weldanix.world.WorldDimension.OVERWORLD);
        } catch (Exception exception) {
            if (newWorld != null) {
                newWorld.close();
            }
            multiplayerSession.leave();
            throw exception;
        }
    }

    private void updateWorldLoading() {
        Future<PreparedWorld> task = worldLoadTask;
        if (screen != GameScreen.LOADING || task == null || !task.isDone()) {
            return;
        }
        // Keep the loading screen visible for at least 0.45 seconds.
        if (System.nanoTime() - loadingStartedNanos < 450000000L) {
            return;
        }

        // Cleared before get() so a finished task is consumed only once, even when activation
        // throws.
        worldLoadTask = null;
        try {
            PreparedWorld preparedWorld = task.get();
            activateWorld(
                    preparedWorld.worldId(),
                    preparedWorld.world(),
                    preparedWorld.player(),
                    preparedWorld.savedHotbar(),
                    preparedWorld.savedSurvivalInventory(),
                    preparedWorld.joinedMultiplayerWorld(),
                    preparedWorld.respawnBed(),
                    preparedWorld.recentChat(),
                    preparedWorld.dimension()
            );
        } catch (InterruptedException exception) {
            // Restores the interrupt flag and stops the game loop, because the game thread itself
            // was interrupted.
            Thread.currentThread().interrupt();
            running = false;
        } catch (ExecutionException | RuntimeException exception) {
            // Failures inside the loader arrive wrapped in ExecutionException, so the cause is
            // unwrapped for its message. Everything is then reset to the main menu, with a generic
            // message when the cause has none.
            Throwable cause = exception instanceof ExecutionException && exception.getCause() != null
                    ? exception.getCause()
                    : exception;
            cause.printStackTrace();
            multiplayerSession.leave();
            renderer.setRemotePlayers(List.of());
            joinedMultiplayerWorld = false;
            world = null;
            player = null;
            input.releaseAll();
            refreshWorldList();
            menuUi.setErrorMessage(cause.getMessage() == null || cause.getMessage().isBlank()
                    ? "World loading failed."
                    : cause.getMessage());
            screen = GameScreen.MAIN_MENU;
            socialService.setMainMenuPresence();
            setMouseCaptured(false);
        }
    }

    /**
     * The spawn is centred on block column 0,0. The player is placed 1.01 above the surface
     * height, so a surface height of 64 gives feet at 65.01.
     */
    private Player createSpawnPlayer(World world) {
        double spawnY = world.surfaceHeightAt(0, 0) + 1.01;
        return new Player(0.5, spawnY, 0.5);
    }

    /**
     * The previous dimension is captured before any field changes so a dimension switch can be
     * detected at the end. A null dimension means the overworld.
     */
    private void activateWorld(String worldId, World newWorld, Player newPlayer, SavedHotbar savedHotbar,
                               SavedSurvivalInventory savedSurvivalInventory, boolean joinedMultiplayerWorld,
                               com.weldanix.world.BlockPosition respawnBed,
                               java.util.List<ChatMessage> recentChat,
                               com.weldanix.world.WorldDimension dimension) {
        com.weldanix.world.WorldDimension previousDimension = activeDimension;
        this.joinedMultiplayerWorld = joinedMultiplayerWorld;
        cheatFlightAllowed = false;
        multiplayerRespawnBed = respawnBed;
        activeWorldId = worldId;
        activeDimension = dimension == null ? com.weldanix.world.WorldDimension.OVERWORLD : dimension;
        world = newWorld;
        player = newPlayer;
        animalSoundTimers.clear();
        animalAudioScanTimer = 0.0;
        animalSoundGlobalCooldown = 0.0;
        // The inventory class follows the world's game mode. A fresh inventory is restored only
        // when saved data exists, so a missing save gives an empty one.
        if (world.settings().gameMode() == WorldSettings.GameMode.SURVIVAL) {
            SurvivalInventory survivalInventory = new SurvivalInventory(skinRenderer);
            if (savedSurvivalInventory != null) {
                survivalInventory.restore(savedSurvivalInventory);
            }
            inventory = survivalInventory;
        } else {
            Inventory creativeInventory = new Inventory(skinRenderer);
            if (savedHotbar != null) {
                creativeInventory.restore(savedHotbar);
            }
            inventory = creativeInventory;
        }
        inventory.setPlayerName(authentication.username());
        inventoryOpen = false;
        cheatItemMenuOpen = false;
        farmerTradeOpen = false;
        generatorUiOpen = false;
        generatorUi.close();
        batteryUiOpen = false;
        batteryUi.close();
        // Every open container, trade and wiring UI is closed so nothing from the previous world
        // stays open.
        clearWiringStart();
        farmerTradeUi.close();
        chatUi.clear();
        // The chat is cleared first, then refilled with the host's recent messages when joining.
        if (recentChat != null) {
            for (ChatMessage message : recentChat) {
                chatUi.addMessage(message);
            }
        }
        pendingSurvivalInventoryUpdate = null;
        pendingRemoteContainerPosition = null;
        pendingRemoteContainerTitle = "";
        cameraMode = CameraMode.FIRST_PERSON;
        autosaveTimer = 0.0;
        renderer.clearWorldCache();
        // The initial target uses the same 6-block reach along the eye ray.
        target = world.raycast(player.eyePosition(), player.forwardVector(), 6.0);
        menuUi.clearErrorMessage();
        updateWorldPresence();
        resumeGame();
        // Only a real dimension change starts the 3-second rift travel cooldown and shows the
        // notice. Reloading the same dimension does neither.
        if (previousDimension != activeDimension) {
            riftTravelCooldownSeconds = 3.0;
            showNotification("Entered " + activeDimension.displayName() + ".");
        }
    }

}
