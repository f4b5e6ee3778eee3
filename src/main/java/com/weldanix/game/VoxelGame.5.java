package com.weldanix.game;
import com.weldanix.audio.SoundEffectPlayer;
import com.weldanix.entity.EntityDamageResult;
import com.weldanix.entity.EntityType;
import com.weldanix.entity.NpcEntitySnapshot;
import com.weldanix.math.Vec3;
import com.weldanix.multiplayer.BedSpawnUpdate;
import com.weldanix.multiplayer.ChatMessage;
import com.weldanix.multiplayer.MultiplayerSession;
import com.weldanix.multiplayer.NpcTradeResult;
import com.weldanix.multiplayer.PlayerTeleport;
import com.weldanix.multiplayer.RemotePlayerView;
import com.weldanix.multiplayer.SleepStatus;
import com.weldanix.multiplayer.VehicleExitUpdate;
import com.weldanix.multiplayer.WorldRulesUpdate;
import com.weldanix.multiplayer.WorldSoundEvent;
import com.weldanix.multiplayer.WorldSoundType;
import com.weldanix.render.BlockOutlineMode;
import com.weldanix.render.GpuGameCanvas;
import com.weldanix.render.OpenGlFrameRenderer;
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
import com.weldanix.world.BlockContainerSnapshot;
import com.weldanix.world.BlockPosition;
import com.weldanix.world.RaycastHit;
import com.weldanix.world.RiftSnapshot;
import com.weldanix.world.SavedSurvivalInventory;
import com.weldanix.world.World;
import java.awt.Canvas;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferStrategy;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Main game object. It drives the per-frame world update, positional audio and rendering, and
 * receives AWT keyboard and mouse input. Rendering goes through either a GPU canvas or a CPU
 * buffer strategy, depending on the display type.
 */
public final class VoxelGame implements Runnable, KeyListener, MouseListener, MouseMotionListener, MouseWheelListener {
    private final VoxelRenderer renderer = new VoxelRenderer(
            texturePack,
            skinRenderer,
            assetPack.farmerSkin(),
            assetPack.pigTexture(),
            assetPack.cowTexture(),
            assetPack.rabbitTexture(),
            chunkWorkers
    );
    private final MenuUi menuUi = new MenuUi(texturePack, assetPack);
    private final ChatUi chatUi = new ChatUi();
    private final FarmerTradeUi farmerTradeUi = new FarmerTradeUi();
    private final GeneratorUi generatorUi = new GeneratorUi();
    private final BatteryUi batteryUi = new BatteryUi();
    private final MainMenuShowcase mainMenuShowcase = new MainMenuShowcase(assetPack);
    private final SoundEffectPlayer soundEffectPlayer = new SoundEffectPlayer(List.of(
            "/audio/sfx/cow-moo.mp3",
            "/audio/sfx/cow-hurt.mp3",
            "/audio/sfx/pig-oink.mp3",
            "/audio/sfx/pig-hurt.mp3",
            "/audio/sfx/block-break.mp3"
    ));
    private final Map<Long, Double> animalSoundTimers = new HashMap<>();
    private final Random animalAudioRandom = new Random();
    private final SocialService socialService;
    private final MultiplayerSession multiplayerSession;

    private PlayerInventory inventory = new Inventory(skinRenderer);
    private World world;
    private Player player;
    private volatile GameScreen screen = GameScreen.MAIN_MENU;
    private boolean raycastDebugVisible;
    private boolean collisionBoxesVisible;
    private volatile boolean inventoryOpen;
    private boolean farmerTradeOpen;
    private boolean generatorUiOpen;
    private boolean batteryUiOpen;
    private double handSwing;
    private double autosaveTimer;
    private BlockOutlineMode blockOutlineMode;
    private boolean shadowsEnabled;
    private boolean fogEnabled;
    private boolean particlesEnabled;
    private double animalAudioScanTimer;
    private double animalSoundGlobalCooldown;
    private Canvas display;
    private BufferedImage gpuOverlayImage;

    private CameraMode cameraMode = CameraMode.FIRST_PERSON;
    private RaycastHit target = RaycastHit.miss();

    private boolean joinedMultiplayerWorld;
    private long publishedTransportRevision = -1L;
    private SavedSurvivalInventory pendingSurvivalInventoryUpdate;
    private BlockPosition pendingRemoteContainerPosition;
    private String pendingRemoteContainerTitle = "";
    private boolean awaitingVehicleExitSnapshot;
    private double miningProgress;
    private double offlineSleepCountdown = -1.0;
    private double riftTravelCooldownSeconds;

    /**
     * Advances one frame of game state. The order matters: network updates are applied first, then
     * the simulation, then targeting and held actions, and autosave comes last. Without a loaded
     * world and player, nothing happens.
     */
    private void updateWorldFrame(double deltaSeconds) {
        if (world == null || player == null) {
            return;
        }

        riftTravelCooldownSeconds = Math.max(0.0, riftTravelCooldownSeconds - deltaSeconds);
        multiplayerSession.setHostedSessionId(socialService.hostedSessionId());
        multiplayerSession.tick(world, player, selectedVisibleItem(), handSwing, deltaSeconds);
        WorldSoundEvent worldSoundEvent;
        // Drains every queued world sound this frame, not just one. This keeps sounds from piling
        // up behind each other.
        while ((worldSoundEvent = multiplayerSession.takeWorldSoundEvent()) != null) {
            playWorldSound(worldSoundEvent);
        }
        // Chat commands are offered only when the world allows cheats and this client did not join
        // someone else's world.
        chatUi.setCommandContext(world.settings().canUseCheats() && !joinedMultiplayerWorld, onlinePlayerNames());
        for (ChatMessage message : multiplayerSession.takeChatMessages()) {
            chatUi.addMessage(message);
        }
        PlayerTeleport teleport = multiplayerSession.takeTeleportUpdate();
        if (teleport != null) {
            player.teleport(teleport.x(), teleport.y(), teleport.z());
            // The old ray target and mining progress refer to the pre-teleport position, so both
            // are cleared.
            target = RaycastHit.miss();
            resetMining(true);
            showNotification("Teleported by the world owner.");
        }
        VehicleExitUpdate vehicleExit = multiplayerSession.takeVehicleExitUpdate();
        if (vehicleExit != null) {
            if (vehicleExit.successful()) {
                // A successful exit leaves the seat locally and marks that a confirming snapshot
                // is still expected. A failed exit re-syncs the player to the seat state instead.
                awaitingVehicleExitSnapshot = true;
                player.leaveVehicle(new Vec3(vehicleExit.x(), vehicleExit.y(), vehicleExit.z()));
            } else {
                awaitingVehicleExitSnapshot = false;
                synchronizeMountedPlayer();
            }
            showNotification(vehicleExit.successful() ? "Left the truck." : "Vehicle seat synchronized.");
        }
        chatUi.update(deltaSeconds);
        WorldRulesUpdate worldRulesUpdate = multiplayerSession.takeWorldRulesUpdate();
        if (worldRulesUpdate != null) {
            world.applyNetworkWorldRules(worldRulesUpdate.keepInventoryOnDeath(), worldRulesUpdate.canUseCheats());
        }
        SleepStatus sleepStatus = multiplayerSession.takeSleepStatus();
        if (sleepStatus != null) {
            handleSleepStatus(sleepStatus);
        }
        BedSpawnUpdate bedSpawnUpdate = multiplayerSession.takeBedSpawnUpdate();
        if (bedSpawnUpdate != null) {
            handleBedSpawnUpdate(bedSpawnUpdate);
        }
        int consumedHunger = multiplayerSession.takeConsumedHungerUpdate();
        // A negative value means no update arrived. Zero still ends eating, but restores nothing.
        if (consumedHunger >= 0) {
            if (consumedHunger > 0) {
                player.restoreHunger(consumedHunger);
            }
            cancelEating();
        }
        // The offline sleep countdown runs only in solo survival. In any multiplayer role it is
        // held at -1, meaning inactive.
        if (isSurvivalWorld() && !joinedMultiplayerWorld && !multiplayerSession.hosting()) {
            updateOfflineSleep(deltaSeconds);
        } else {
            offlineSleepCountdown = -1.0;
        }
        if (joinedMultiplayerWorld) {
            BlockContainerSnapshot containerUpdate = multiplayerSession.takeContainerUpdate();
            if (containerUpdate != null) {
                world.replaceNetworkContainer(containerUpdate);
                // An update for the container already open refreshes it in place. An update
                // matching a requested remote container opens it only while playing with no
                // inventory or other container open. The pending request is consumed when that
                // happens.
                if (openContainerPosition() != null && containerUpdate.position().equals(openContainerPosition())) {
                    refreshPlayerContainer(containerUpdate);
                } else if (!playerContainerOpen()
                        && pendingRemoteContainerPosition != null
                        && containerUpdate.position().equals(pendingRemoteContainerPosition)
                        && screen == GameScreen.PLAYING
                        && !inventoryOpen) {
                    pendingRemoteContainerPosition = null;
                    String title = pendingRemoteContainerTitle;
                    pendingRemoteContainerTitle = "";
                    openPlayerContainer(containerUpdate, title);
                }
            }
            if (inventory instanceof SurvivalInventory survivalInventory) {
                SavedSurvivalInventory inventoryUpdate = multiplayerSession.takeSurvivalInventoryUpdate();
                if (inventoryUpdate != null) {
                    // Only the latest server inventory is kept. It is applied only while nothing
                    // is held on the cursor, so a restore never swallows a stack being dragged.
                    pendingSurvivalInventoryUpdate = inventoryUpdate;
                }
                if (!survivalInventory.hasCursorStack() && pendingSurvivalInventoryUpdate != null) {
                    survivalInventory.restore(pendingSurvivalInventoryUpdate);
                    pendingSurvivalInventoryUpdate = null;
                }
            }
        }
        NpcTradeResult npcTradeResult = multiplayerSession.takeNpcTradeResult();
        // Trade results that arrive after the trade window is closed are dropped.
        if (npcTradeResult != null && farmerTradeOpen) {
            farmerTradeUi.setStatus(npcTradeResult.message());
        }
        renderer.setRemotePlayers(multiplayerSession.remotePlayers());
        // The status is read before unloading so the disconnect reason can still be shown on the
        // main menu. The method returns because the world is gone.
        if (joinedMultiplayerWorld && !multiplayerSession.connected()) {
            String disconnectMessage = multiplayerSession.status();
            saveAndUnloadCurrentWorld();
            socialService.setMainMenuPresence();
            screen = GameScreen.MAIN_MENU;
            setMouseCaptured(false);
            menuUi.setErrorMessage(disconnectMessage);
            return;
        }
        // Presence is republished only when the hosting transport revision differs from the last
        // one recorded. The recorded value starts at -1.
        if (multiplayerSession.hosting() && multiplayerSession.transportRevision() != publishedTransportRevision) {
            updateWorldPresence();
        }
        if (joinedMultiplayerWorld || multiplayerSession.hosting()) {
            socialService.updateWorldPlayerCount(multiplayerSession.playerCount());
        }
        world.updateLoadedChunks(player.feetPosition());
        // Clients never simulate entities; only a solo or hosting game does. Remote player
        // positions are included so entities react to every player. Rifts are ticked only when not
        // hosting.
        if (!joinedMultiplayerWorld) {
            List<Vec3> entityPlayerPositions = new ArrayList<>();
            entityPlayerPositions.add(player.feetPosition());
            for (RemotePlayerView remotePlayer : multiplayerSession.remotePlayers()) {
                entityPlayerPositions.add(remotePlayer.player().feetPosition());
            }
            world.tickEntities(entityPlayerPositions, deltaSeconds);
            if (!multiplayerSession.hosting()) {
                world.tickRifts(entityPlayerPositions, deltaSeconds);
            }
        }
        synchronizeMountedPlayer();
        updateAnimalAudio(deltaSeconds);
        // World time advances only on the playing screen.
        if (screen == GameScreen.PLAYING) {
            world.tickTime(deltaSeconds);
        }
        // The cooldown stops the player from re-entering a rift right after travel, and riding a
        // vehicle blocks travel. The frame ends here because travel replaces the current world
        // state.
        if (screen == GameScreen.PLAYING && riftTravelCooldownSeconds <= 0.0 && !player.usingVehicleSeat()) {
            RiftSnapshot activeRift = world.touchingRift(player.feetPosition()).orElse(null);
            if (activeRift != null) {
                beginRiftTravel(activeRift);
                return;
            }
        }
        // Targeting is refreshed before held actions so they act on what the player is looking at
        // now. The reach is 6 blocks.
        target = world.raycast(player.eyePosition(), player.forwardVector(), 6.0);
        updateWiringPreview();
        updateHeldActions(deltaSeconds);
        world.tickBlockPhysics(deltaSeconds);
        refreshOpenSurvivalContainer();
        if (screen == GameScreen.PLAYING
                && !joinedMultiplayerWorld
                && !inventoryOpen
                && inventory instanceof SurvivalInventory survivalInventory) {
            // Items are collected around a point 0.72 above the feet. Clients skip this step.
            world.collectDroppedItems(player.x(), player.y() + 0.72, player.z(), survivalInventory::addUpTo);
        }
        // Raycasts again because held actions, block physics and item pickup may have changed the
        // blocks in view.
        target = world.raycast(player.eyePosition(), player.forwardVector(), 6.0);
        updateWiringPreview();
        // Closes the generator window when its block is gone or is no longer a generator or wind
        // turbine.
        if (generatorUiOpen && (generatorUi.generator() == null
                || (!world.getBlock(generatorUi.generator().x(), generatorUi.generator().y(), generatorUi.generator().z()).isPowerGenerator()
                && !world.getBlock(generatorUi.generator().x(), generatorUi.generator().y(), generatorUi.generator().z()).isWindTurbine()))) {
            closeGeneratorUi();
        }
        if (batteryUiOpen && (batteryUi.battery() == null
                || !world.getBlock(batteryUi.battery().x(), batteryUi.battery().y(), batteryUi.battery().z()).isPowerBattery())) {
            closeBatteryUi();
        }
        autosaveTimer += deltaSeconds;
        // Autosave runs every 10 seconds of accumulated frame time, and never on a joined client.
        if (!joinedMultiplayerWorld && autosaveTimer >= 10.0) {
            world.saveModifiedChunks();
            world.savePlayer(player.snapshot());
            saveCurrentInventory();
            autosaveTimer = 0.0;
        }
    }

    /**
     * Only pigs and cows have hurt sounds. The switch covers every entity type, so adding a type
     * requires a case here.
     */
    private void emitEntityHurtSound(EntityDamageResult result) {
        if (result == null || !result.hit() || result.entity() == null) {
            return;
        }
        WorldSoundType soundType = switch (result.entity().type()) {
            case PIG -> WorldSoundType.PIG_HURT;
            case COW -> WorldSoundType.COW_HURT;
            case FARMER, RABBIT, TRUCK -> null;
        };
        if (soundType == null) {
            return;
        }
        // The sound comes from half the entity's height.
        emitWorldSound(new WorldSoundEvent(
                soundType,
                result.entity().x(),
                result.entity().y() + result.entity().type().height() * 0.5,
                result.entity().z()
        ));
    }

    /**
     * Plays locally and also broadcasts. Received events go straight to playWorldSound, so they
     * are not echoed back.
     */
    private void emitWorldSound(WorldSoundEvent event) {
        playWorldSound(event);
        multiplayerSession.broadcastWorldSound(event);
    }

    private void playWorldSound(WorldSoundEvent event) {
        if (event == null || player == null) {
            return;
        }
        String resource = switch (event.type()) {
            case BLOCK_BREAK -> "/audio/sfx/block-break.mp3";
            case PIG_HURT -> "/audio/sfx/pig-hurt.mp3";
            case COW_HURT -> "/audio/sfx/cow-hurt.mp3";
        };
        // Block breaking plays quieter than animal hurt sounds.
        double baseGain = event.type() == WorldSoundType.BLOCK_BREAK ? 0.78 : 1.0;
        playPositionedSound(resource, event.x(), event.y(), event.z(), baseGain, 32.0);
    }

    private void playPositionedSound(String resource, double x, double y, double z, double baseGain, double maximumDistance) {
        if (player == null) {
            return;
        }
        double dx = x - player.x();
        // The listener is placed 1.62 above the player's feet.
        double dy = y - (player.y() + 1.62);
        double dz = z - player.z();
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (distance >= maximumDistance) {
            return;
        }
        // Falloff drops from 1 at the source to 0 at the maximum distance. For example, 16 blocks
        // out of 32 gives 0.5^1.2 ≈ 0.435.
        double attenuation = Math.pow(1.0 - distance / maximumDistance, 1.2);
        soundEffectPlayer.play(resource, baseGain * attenuation, soundPan(dx, dz));
    }

    /**
     * Pan is the horizontal offset projected onto the axis perpendicular to the view and divided
     * by horizontal distance, giving -1..1. It is then scaled by 1.1 and clamped. A source
     * directly on that axis pans fully to one side; a source straight ahead or behind stays
     * centered.
     */
    private double soundPan(double sourceDeltaX, double sourceDeltaZ) {
        double horizontalDistance = Math.hypot(sourceDeltaX, sourceDeltaZ);
        if (horizontalDistance < 0.0001 || player == null) {
            return 0.0;
        }
        Vec3 forward = player.forwardVector();
        double forwardX = forward.x();
        double forwardZ = forward.z();
        // The front-facing third-person camera looks back at the player, so the sides are swapped
        // to match the screen.
        if (cameraMode == CameraMode.THIRD_PERSON_FRONT) {
            forwardX = -forwardX;
            forwardZ = -forwardZ;
        }
        double forwardLength = Math.hypot(forwardX, forwardZ);
        // Looking straight up or down leaves no horizontal direction, so the sound is centered.
        if (forwardLength < 0.0001) {
            return 0.0;
        }
        double rightX = forwardZ / forwardLength;
        double rightZ = -forwardX / forwardLength;
        double pan = (sourceDeltaX * rightX + sourceDeltaZ * rightZ) / horizontalDistance;
        return Math.max(-1.0, Math.min(1.0, pan * 1.1));
    }

    /**
     * Scans pigs and cows every 0.25 seconds and subtracts the whole elapsed time from each
     * animal's timer. The global cooldown of 1.1 seconds allows at most one animal sound in that
     * window.
     */
    private void updateAnimalAudio(double deltaSeconds) {
        animalAudioScanTimer += deltaSeconds;
        animalSoundGlobalCooldown = Math.max(0.0, animalSoundGlobalCooldown - deltaSeconds);
        if (animalAudioScanTimer < 0.25) {
            return;
        }
        double elapsed = animalAudioScanTimer;
        animalAudioScanTimer = 0.0;
        Set<Long> activeAnimals = new HashSet<>();
        for (NpcEntitySnapshot entity : world.entitySnapshots()) {
            if (entity.type() != EntityType.PIG && entity.type() != EntityType.COW) {
                continue;
            }
            activeAnimals.add(entity.id());
            // A newly seen animal first gets a random delay, and the elapsed time is then
            // subtracted from it.
            double timer = animalSoundTimers.computeIfAbsent(entity.id(), unused -> nextAnimalSoundSeconds(entity.type())) - elapsed;
            if (timer <= 0.0) {
                double dx = entity.x() - player.x();
                double dy = entity.y() + entity.type().eyeHeight() - (player.y() + 1.62);
                double dz = entity.z() - player.z();
                // When a sound is skipped by the cooldown or the 32-block range, its timer still
                // restarts. The sound is lost, not postponed.
                if (animalSoundGlobalCooldown <= 0.0 && dx * dx + dy * dy + dz * dz < 32.0 * 32.0) {
                    String resource = entity.type() == EntityType.COW ? "/audio/sfx/cow-moo.mp3" : "/audio/sfx/pig-oink.mp3";
                    playPositionedSound(resource, entity.x(), entity.y() + entity.type().eyeHeight(), entity.z(), 0.75, 32.0);
                    animalSoundGlobalCooldown = 1.1;
                }
                timer = nextAnimalSoundSeconds(entity.type());
            }
            animalSoundTimers.put(entity.id(), timer);
        }
        // Timers of animals no longer present are discarded so the map does not grow.
        animalSoundTimers.keySet().removeIf(entityId -> !activeAnimals.contains(entityId));
    }

    /**
     * Cows sound every 10 to 28 seconds, pigs every 8 to 23.
     */
    private double nextAnimalSoundSeconds(EntityType type) {
        double minimum = type == EntityType.COW ? 10.0 : 8.0;
        double range = type == EntityType.COW ? 18.0 : 15.0;
        return minimum + animalAudioRandom.nextDouble() * range;
    }

    private void render() {
        if (!display.isDisplayable()) {
            return;
        }
        if (display instanceof GpuGameCanvas gpuCanvas) {
            try {
                // Any error from the GPU path is handed to handleGpuFailure instead of ending the
                // loop.
                gpuCanvas.render();
            } catch (Throwable failure) {
                handleGpuFailure(failure);
            }
            return;
        }
        renderCpuFrame();
    }

    private void renderCpuFrame() {
        BufferStrategy bufferStrategy = display.getBufferStrategy();
        if (bufferStrategy == null) {
            try {
                // The first call only creates the triple buffer and skips drawing. If the canvas
                // is not ready, creation is tried again next frame.
                display.createBufferStrategy(3);
            } catch (IllegalStateException ignored) {
                // The canvas is not ready for a buffer strategy yet.
            }
            return;
        }

        // Sizes are kept at least 1 so a collapsed window never yields a zero-sized frame.
        int width = Math.max(1, display.getWidth());
        int height = Math.max(1, display.getHeight());
        do {
            Graphics2D graphics = (Graphics2D) bufferStrategy.getDrawGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

            if (world != null && player != null) {
                renderer.render(
                        graphics,
                        world,
                        player,
                        target,
                        width,
                        height,
                        inventory.selectedBlock(),
                        handSwing,
                        cameraMode,
                        raycastDebugVisible,
                        collisionBoxesVisible,
                        blockOutlineMode,
                        shadowsEnabled,
                        particlesEnabled,
                        miningProgress,
                        fogEnabled
                );
            } else {
                drawFallbackBackground(graphics, width, height);
                if (screen != GameScreen.LOADING) {
                    mainMenuShowcase.draw(graphics, width, height);
                }
            }

            drawInterface(graphics, width, height);
            graphics.dispose();

            // Standard buffer-strategy loop: the frame is redrawn whenever its buffer was restored
            // or lost before being shown.
            if (!bufferStrategy.contentsRestored()) {
                bufferStrategy.show();
                if (!bufferStrategy.contentsLost()) {
                    return;
                }
            }
        } while (true);
    }

    private void renderGpuFrame(OpenGlFrameRenderer openGlRenderer, int framebufferWidth, int framebufferHeight) {
        int width = Math.max(1, display.getWidth());
        int height = Math.max(1, display.getHeight());
        ensureGpuOverlay(width, height);
        int[] overlayPixels = ((DataBufferInt) gpuOverlayImage.getRaster().getDataBuffer()).getData();
        // The overlay is cleared to zero each frame so UI from the previous frame does not linger.
        Arrays.fill(overlayPixels, 0);

        Graphics2D graphics = gpuOverlayImage.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Stays null on menu and loading screens, so the OpenGL renderer then draws only the
        // overlay.
        VoxelRenderer.GpuFrame gpuFrame = null;

        if (world != null && player != null) {
            gpuFrame = renderer.prepareGpuFrame(
                    world,
                    player,
                    width,
                    height,
                    handSwing,
                    cameraMode,
                    shadowsEnabled,
                    particlesEnabled,
                    fogEnabled
            );
            renderer.drawWeatherOverlay(graphics, world, player, width, height, particlesEnabled);
            renderer.drawSceneOverlays(
                    graphics,
                    world,
                    player,
                    target,
                    width,
                    height,
                    inventory.selectedBlock(),
                    cameraMode,
                    raycastDebugVisible,
                    collisionBoxesVisible,
                    blockOutlineMode,
                    miningProgress
            );
        } else {
            drawFallbackBackground(graphics, width, height);
            if (screen != GameScreen.LOADING) {
                mainMenuShowcase.draw(graphics, width, height);
            }
        }

        drawInterface(graphics, width, height);
        graphics.dispose();
        openGlRenderer.render(gpuFrame, gpuOverlayImage, framebufferWidth, framebufferHeight);
    }
}
