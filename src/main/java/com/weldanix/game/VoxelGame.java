package com.weldanix.game;

import com.weldanix.audio.MenuMusicPlayer;
import com.weldanix.audio.SoundEffectPlayer;
import com.weldanix.auth.GameAuthentication;
import com.weldanix.core.ChunkWorkService;
import com.weldanix.input.ControllerBindings;
import com.weldanix.input.ControllerManager;
import com.weldanix.input.ControllerState;
import com.weldanix.input.Input;
import com.weldanix.input.KeyBindings;
import com.weldanix.multiplayer.ChatMessage;
import com.weldanix.multiplayer.MultiplayerSession;
import com.weldanix.render.AssetPack;
import com.weldanix.render.BlockOutlineMode;
import com.weldanix.render.RendererBackend;
import com.weldanix.render.SkinRenderer;
import com.weldanix.render.TexturePack;
import com.weldanix.render.VoxelRenderer;
import com.weldanix.server.ServerBrowserService;
import com.weldanix.server.ServerRepository;
import com.weldanix.social.SocialService;
import com.weldanix.ui.BatteryUi;
import com.weldanix.ui.ChatUi;
import com.weldanix.ui.CheatItemMenu;
import com.weldanix.ui.FarmerTradeUi;
import com.weldanix.ui.GeneratorUi;
import com.weldanix.ui.Hud;
import com.weldanix.ui.Inventory;
import com.weldanix.ui.MenuAction;
import com.weldanix.ui.MenuUi;
import com.weldanix.ui.PlayerInventory;
import com.weldanix.ui.ServerBrowserUi;
import com.weldanix.ui.SocialUi;
import com.weldanix.ui.WorldLoadingUi;
import com.weldanix.world.BlockPosition;
import com.weldanix.world.BlockType;
import com.weldanix.world.ElectricEndpoint;
import com.weldanix.world.RaycastHit;
import com.weldanix.world.SavedHotbar;
import com.weldanix.world.SavedSurvivalInventory;
import com.weldanix.world.World;
import com.weldanix.world.WorldDimension;
import com.weldanix.world.WorldRepository;
import java.awt.Canvas;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JFrame;

public final class VoxelGame implements Runnable, KeyListener, MouseListener, MouseMotionListener, MouseWheelListener {
    /**
     * Simulation runs at a fixed 240 steps per second, about 4.17 ms per step, however fast frames
     * render.
     */
    private static final double FIXED_UPDATE_SECONDS = 1.0 / 240.0;
    /**
     * Cap of 12 steps times 1/240 s is exactly 0.05 s, which equals the per-frame delta clamp in
     * run, so one clamped frame can always be fully simulated.
     */
    private static final int MAX_UPDATES_PER_FRAME = 12;
    private static final int SPAWN_PRIME_RADIUS = 4;
    /**
     * 450 ms in nanoseconds.
     */
    private static final long MINIMUM_LOADING_SCREEN_NANOS = 450_000_000L;
    /**
     * Held actions first repeat after 220 ms, then every 110 ms.
     */
    private static final double HELD_ACTION_INITIAL_DELAY_SECONDS = 0.22;
    private static final double HELD_ACTION_REPEAT_SECONDS = 0.11;
    private static final double MINING_SWING_INTERVAL_SECONDS = 0.27;
    private static final double CACTUS_DAMAGE_INTERVAL_SECONDS = 1.0;
    private static final double CACTUS_CONTACT_MARGIN = 0.14;
    private static final double EAT_DURATION_SECONDS = 1.35;
    private static final double ENTITY_ATTACK_INTERVAL_SECONDS = 0.44;
    private static final double ANIMAL_AUDIO_SCAN_SECONDS = 0.25;
    private static final double ANIMAL_AUDIO_MAX_DISTANCE = 32.0;
    /**
     * 4 seconds in nanoseconds.
     */
    private static final long GPU_STARTUP_TIMEOUT_NANOS = 4_000_000_000L;
    private static final List<String> MUSIC_TRACKS = List.of(
            "/audio/menu/voxel.mp3",
            "/audio/menu/voxel-drift.mp3",
            "/audio/menu/skyblock-lanterns.mp3",
            "/audio/menu/home.mp3");
    private static final String COW_MOO_SOUND = "/audio/sfx/cow-moo.mp3";
    private static final String COW_HURT_SOUND = "/audio/sfx/cow-hurt.mp3";
    private static final String PIG_OINK_SOUND = "/audio/sfx/pig-oink.mp3";
    private static final String PIG_HURT_SOUND = "/audio/sfx/pig-hurt.mp3";
    private static final String BLOCK_BREAK_SOUND = "/audio/sfx/block-break.mp3";

    private final GameAuthentication authentication;
    private final Input input = new Input();
    private final ControllerManager controllerManager = new ControllerManager();
    private final AssetPack assetPack = new AssetPack();
    private final TexturePack texturePack = new TexturePack();
    private final SkinRenderer skinRenderer = new SkinRenderer(assetPack.defaultSkin());
    private final ChunkWorkService chunkWorkers = new ChunkWorkService();
    private final VoxelRenderer renderer = new VoxelRenderer(
            texturePack,
            skinRenderer,
            assetPack.farmerSkin(),
            assetPack.pigTexture(),
            assetPack.cowTexture(),
            assetPack.rabbitTexture(),
            chunkWorkers);
    private final Hud hud = new Hud(texturePack, skinRenderer);
    private final MenuUi menuUi = new MenuUi(texturePack, assetPack);
    private final SocialUi socialUi = new SocialUi(assetPack);
    private final ServerBrowserUi serverBrowserUi = new ServerBrowserUi();
    private final ChatUi chatUi = new ChatUi();
    private final CheatItemMenu cheatItemMenu = new CheatItemMenu();
    private final FarmerTradeUi farmerTradeUi = new FarmerTradeUi();
    private final GeneratorUi generatorUi = new GeneratorUi();
    private final BatteryUi batteryUi = new BatteryUi();
    private final WorldLoadingUi worldLoadingUi = new WorldLoadingUi();
    private final MainMenuShowcase mainMenuShowcase = new MainMenuShowcase(assetPack);
    private final GamePreferences gamePreferences = new GamePreferences(preferencesPath());
    private final ServerBrowserService serverBrowserService = new ServerBrowserService(new ServerRepository(serversPath()));
    private final MenuMusicPlayer menuMusicPlayer = new MenuMusicPlayer(MUSIC_TRACKS);
    /**
     * Menu and in-game music are separate players over the same tracks, so each can be activated,
     * muted and given a volume on its own.
     */
    private final MenuMusicPlayer gameMusicPlayer = new MenuMusicPlayer(MUSIC_TRACKS);
    private final SoundEffectPlayer soundEffectPlayer = new SoundEffectPlayer(List.of(
            COW_MOO_SOUND,
            COW_HURT_SOUND,
            PIG_OINK_SOUND,
            PIG_HURT_SOUND,
            BLOCK_BREAK_SOUND));
    /**
     * Only ever used from the game thread, so a plain HashMap is enough.
     */
    private final Map<Long, Double> animalSoundTimers = new HashMap<>();
    private final Random animalAudioRandom = new Random();
    /**
     * Daemon thread, so an unfinished world load never keeps the JVM alive after the game loop
     * ends.
     */
    private final ExecutorService worldLoadWorker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "voxel-world-loader");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * AWT listeners enqueue work here and the game thread runs it in drainGameActions, so game
     * state is only changed on the game thread.
     */
    private final ConcurrentLinkedQueue<Runnable> gameActions = new ConcurrentLinkedQueue<>();
    /**
     * Mouse motion from the event thread accumulates here atomically and is applied once per frame
     * by applyPendingMouseLook.
     */
    private final AtomicInteger pendingMouseDeltaX = new AtomicInteger();
    private final AtomicInteger pendingMouseDeltaY = new AtomicInteger();
    private final WorldRepository worldRepository;
    private final SocialService socialService;
    private final MultiplayerSession multiplayerSession;
    private final KeyBindings keyBindings;
    private final ControllerBindings controllerBindings;
    private PlayerInventory inventory = new Inventory(skinRenderer);
    private World world;
    private Player player;
    private String activeWorldId = "";
    private JFrame frame;
    private Thread gameThread;
    private Future<PreparedWorld> worldLoadTask;
    private Robot robot;
    private Cursor blankCursor;

    /**
     * Volatile fields are read or written from both the AWT event thread and the game loop thread.
     */
    private volatile GameScreen screen = GameScreen.MAIN_MENU;
    private volatile boolean running;
    private boolean debugVisible;
    private boolean raycastDebugVisible;
    private boolean collisionBoxesVisible;
    private volatile boolean inventoryOpen;
    private boolean cheatItemMenuOpen;
    private boolean farmerTradeOpen;
    private boolean generatorUiOpen;
    private boolean batteryUiOpen;
    private ElectricEndpoint wiringStart;
    private volatile boolean mouseCaptured;
    private double fps;
    private double handSwing;
    private double autosaveTimer;
    private long loadingStartedNanos;
    private volatile int fpsCap;
    private BlockOutlineMode blockOutlineMode;
    private boolean shadowsEnabled;
    private boolean fogEnabled;
    private RendererBackend rendererBackend;
    private boolean particlesEnabled;
    private boolean menuMusicMuted;
    private double menuMusicVolume;
    private double gameMusicVolume;
    private double soundEffectsVolume;
    private double animalAudioScanTimer;
    private double animalSoundGlobalCooldown;
    private Canvas display;
    private BufferedImage gpuOverlayImage;

    private CameraMode cameraMode = CameraMode.FIRST_PERSON;

    private RaycastHit target = RaycastHit.miss();

    private GameAuthentication.State observedAuthenticationState;
    private boolean authenticatedSkinApplied;
    private GameScreen socialReturnScreen = GameScreen.MAIN_MENU;
    private boolean joinedMultiplayerWorld;
    private boolean cheatFlightAllowed;
    private long publishedTransportRevision = -1L;
    private SavedSurvivalInventory pendingSurvivalInventoryUpdate;
    private BlockPosition pendingRemoteContainerPosition;
    private String pendingRemoteContainerTitle = "";
    private boolean primaryActionHeld;
    private boolean secondaryActionHeld;
    private boolean awaitingVehicleExitSnapshot;
    private double primaryActionRepeatTimer;
    private double secondaryActionRepeatTimer;
    private boolean entityAttackHeld;
    private double entityAttackRepeatTimer;

    private double miningProgress;
    private double miningSwingTimer;
    private double miningRestartDelay;
    private int miningBlockX;
    private int miningBlockY;
    private int miningBlockZ;
    private BlockType miningBlockType = BlockType.AIR;
    private double miningRequiredSeconds;
    private String miningHeldItemId = "";
    private String notificationMessage = "";
    private double notificationSeconds;
    private double cactusDamageCooldown;
    private double offlineSleepCountdown = -1.0;
    private BlockPosition multiplayerRespawnBed;
    private double eatingProgress;
    private String eatingItemId = "";
    private int eatingInventorySlot = -1;
    private boolean waitingForEatConfirmation;

    private ControllerState controllerState = ControllerState.disconnected();
    private double controllerCursorX;
    private double controllerCursorY;
    private boolean controllerCursorInitialized;
    private double controllerScrollRepeatTimer;
    private long gpuStartupWatchStartedNanos;
    private boolean gpuStartupWatchComplete;
    private WorldDimension activeDimension = WorldDimension.OVERWORLD;
    private double riftTravelCooldownSeconds;

    public VoxelGame(GameAuthentication authentication) {
        this.authentication = authentication;
        this.worldRepository = new WorldRepository(worldsPath(authentication.developerBuild()));
        this.socialService = new SocialService(authentication);
        this.multiplayerSession = new MultiplayerSession(authentication, assetPack.defaultSkin());
        GamePreferences.Values preferences = gamePreferences.load(
                menuUi.defaultFpsCap(),
                BlockOutlineMode.FULL_3D,
                true,
                RendererBackend.CPU_SOFTWARE,
                true);
        // The stored cap is passed through supportedFpsCap, so a value the menu cannot offer is
        // not kept.
        this.fpsCap = menuUi.supportedFpsCap(preferences.fpsCap());
        this.blockOutlineMode = preferences.blockOutlineMode();
        this.shadowsEnabled = preferences.shadowsEnabled();
        this.fogEnabled = preferences.fogEnabled();
        this.rendererBackend = preferences.rendererBackend();
        this.particlesEnabled = preferences.particlesEnabled();
        this.menuMusicMuted = preferences.menuMusicMuted();
        this.menuMusicVolume = preferences.menuMusicVolume();
        this.gameMusicVolume = preferences.gameMusicVolume();
        this.soundEffectsVolume = preferences.soundEffectsVolume();
        menuUi.setMainMenuMusicState(menuMusicMuted, menuMusicVolume);
        menuMusicPlayer.setMuted(menuMusicMuted);
        menuMusicPlayer.setVolume(menuMusicVolume);
        gameMusicPlayer.setVolume(gameMusicVolume);
        soundEffectPlayer.setVolume(soundEffectsVolume);
        this.keyBindings = preferences.keyBindings();
        this.controllerBindings = preferences.controllerBindings();
        this.input.setKeyBindings(keyBindings);
        // If the saved renderer cannot create its display, fall back to the CPU software backend
        // and tell the player for 8 seconds. A second failure here is not caught and aborts
        // construction.
        try {
            this.display = createDisplay(rendererBackend);
        } catch (Throwable failure) {
            System.err.println("Voxel 2 could not initialize the saved renderer.");
            failure.printStackTrace();
            this.rendererBackend = RendererBackend.CPU_SOFTWARE;
            this.display = createDisplay(rendererBackend);
            this.notificationMessage = "GPU startup failed. Using CPU compatibility mode.";
            this.notificationSeconds = 8.0;
            // A failed save is only logged; startup continues on the CPU display.
            try {
                saveGamePreferences();
            } catch (Exception saveFailure) {
                saveFailure.printStackTrace();
            }
        }
        setupMouseTools();
        refreshWorldList();
    }

    public void start() {
        if (running) {
            return;
        }
        String windowTitle = authentication.developerBuild()
                ? "Voxel 2 Java Edition - Dev Build"
                : "Voxel 2 Java Edition";
        frame = new JFrame(windowTitle);
        applyApplicationIcon();
        // Closing the window only clears running; the game loop then saves and shuts down, and
        // disposes the frame itself at the end of run.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                running = false;
                display.setCursor(Cursor.getDefaultCursor());
            }
        });
        frame.add(display);
        frame.pack();
        frame.setMinimumSize(new Dimension(1024, 720));
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        armGpuStartupWatch();
        display.requestFocusInWindow();
        // Triple buffering is only set up for the CPU backend. createBufferStrategy needs a
        // displayable canvas, which frame.pack above provides.
        if (rendererBackend == RendererBackend.CPU_SOFTWARE) {
            display.createBufferStrategy(3);
        }
        setMouseCaptured(false);
        menuMusicPlayer.start();
        gameMusicPlayer.start();
        // running is set just before the thread starts, so the guard at the top only rejects calls
        // made after a successful start.
        running = true;
        gameThread = new Thread(this, "voxel-2-game-loop");
        gameThread.start();
    }

    @Override
    public void run() {
        showControllerEvents(controllerManager.initialize());
        long previousTime = System.nanoTime();
        long fpsPreviousTime = previousTime;
        double updateAccumulator = 0.0;
        int frames = 0;

        // One iteration is one frame: drain queued input, update, run fixed simulation steps,
        // render, then sleep to the fps cap.
        while (running) {
            long frameStart = System.nanoTime();
            long now = frameStart;
            // Delta is clamped to 0.05 s so a stall, such as a window drag or breakpoint, is not
            // replayed as one huge catch-up burst.
            double deltaSeconds = Math.min(0.05, (now - previousTime) / 1_000_000_000.0);
            previousTime = now;
            updateAccumulator += deltaSeconds;
            notificationSeconds = Math.max(0.0, notificationSeconds - deltaSeconds);

            drainGameActions();
            updateController(deltaSeconds);
            updateAuthenticationState();
            updateMultiplayerJoinOffer();
            updateWorldLoading();
            // The showcase runs only on menus with no world loaded; the second argument holds
            // while a world is loaded or loading.
            mainMenuShowcase.setActive(world == null && screen != GameScreen.LOADING, world != null || screen == GameScreen.LOADING);
            menuMusicPlayer.setActive(shouldPlayMenuMusic());
            gameMusicPlayer.setActive(world != null);
            applyPendingMouseLook();
            int updates = 0;
            while (updateAccumulator >= FIXED_UPDATE_SECONDS && updates < MAX_UPDATES_PER_FRAME) {
                updateSimulation(FIXED_UPDATE_SECONDS);
                updateAccumulator -= FIXED_UPDATE_SECONDS;
                updates++;
            }
            // When the step cap is hit, the leftover time is dropped down to at most one step, so
            // a slow machine does not fall further behind every frame.
            if (updates == MAX_UPDATES_PER_FRAME) {
                updateAccumulator = Math.min(updateAccumulator, FIXED_UPDATE_SECONDS);
            }
            updateWorldFrame(deltaSeconds);
            render();
            checkGpuStartupHealth(now);

            frames++;
            // FPS is recomputed about once per second. For example, 120 frames over 1.0 s gives
            // 120.0.
            if (now - fpsPreviousTime >= 1_000_000_000L) {
                fps = frames * 1_000_000_000.0 / (now - fpsPreviousTime);
                frames = 0;
                fpsPreviousTime = now;
            }
            limitFrameRate(frameStart);
        }
        // Shutdown starts with saving the current world, and the renderer is closed before
        // chunkWorkers because it was built with that service.
        saveAndUnloadCurrentWorld();
        stopWorldLoader();
        socialService.close();
        serverBrowserService.close();
        multiplayerSession.close();
        controllerManager.close();
        menuMusicPlayer.close();
        gameMusicPlayer.close();
        soundEffectPlayer.close();
        mainMenuShowcase.close();
        authentication.close();
        closeGpuDisplay(display);
        renderer.close();
        chunkWorkers.close();
        if (frame != null) {
            // The frame is disposed on the AWT event thread, not on this thread.
            EventQueue.invokeLater(frame::dispose);
        }
    }

    @Override
    public void keyPressed(KeyEvent event) {
        // Only queued here; handling runs later on the game thread with the same event object.
        gameActions.add(() -> handleKeyPressed(event));
    }

    /**
     * Each screen consumes its own keys and returns, so gameplay bindings only fire on the PLAYING
     * screen with no overlay or chat open.
     */
    private void handleKeyPressed(KeyEvent event) {
        if (screen == GameScreen.DEAD) {
            // On the death screen only Enter does anything, and it respawns.
            if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                respawnPlayer();
            }
            return;
        }
        if (screen == GameScreen.SOCIAL) {
            handleSocialAction(socialUi.handleKeyPressed(event));
            return;
        }
        if (screen == GameScreen.SERVERS) {
            handleServerBrowserAction(serverBrowserUi.handleKeyPressed(event));
            return;
        }
        if (screen == GameScreen.CREATE_WORLD || screen == GameScreen.EDIT_WORLD) {
            if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
                // Escape goes back to the screen each form was opened from: main menu for a new
                // world, world list for an edit.
                screen = screen == GameScreen.CREATE_WORLD ? GameScreen.MAIN_MENU : GameScreen.LOAD_WORLD;
            } else {
                menuUi.handleKeyPressed(screen, event);
            }
            return;
        }
        if (screen == GameScreen.LOAD_WORLD) {
            if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
                screen = GameScreen.MAIN_MENU;
            }
            return;
        }
        if (screen == GameScreen.SETTINGS) {
            // A key being captured for a binding is consumed first, so even Escape can be bound
            // instead of leaving settings.
            if (menuUi.captureSettingsKeyBinding(event.getKeyCode())) {
                return;
            }
            if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
                // Any audio slider drag is ended before leaving settings with Escape.
                menuUi.finishSettingsAudioDrag();
                handleMenuAction(MenuAction.BACK);
            }
            return;
        }
        if (screen == GameScreen.PAUSED) {
            if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
                resumeGame();
            }
            return;
        }
        if (screen != GameScreen.PLAYING) {
            return;
        }

        int keyCode = event.getKeyCode();
        // Overlays are checked in this order, and the first open one takes the key; in them only
        // Escape does anything, and it closes the overlay.
        if (farmerTradeOpen) {
            if (keyCode == KeyEvent.VK_ESCAPE) {
                closeFarmerTrade();
            }
            return;
        }
        if (generatorUiOpen) {
            if (keyCode == KeyEvent.VK_ESCAPE) {
                closeGeneratorUi();
            }
            return;
        }
        if (batteryUiOpen) {
            if (keyCode == KeyEvent.VK_ESCAPE) {
                closeBatteryUi();
            }
            return;
        }
        if (cheatItemMenuOpen) {
            if (keyCode == KeyEvent.VK_ESCAPE) {
                closeCheatItemMenu();
            }
            return;
        }
        if (chatUi.isOpen()) {
            ChatUi.KeyResult result = chatUi.handleKeyPressed(event);
            if (result == ChatUi.KeyResult.SUBMITTED) {
                handleSubmittedChat(chatUi.takeSubmittedText());
                // If the cheat item menu is open after the chat text is handled, the mouse stays
                // free for that menu.
                if (!cheatItemMenuOpen) {
                    setMouseCaptured(true);
                }
            } else if (result == ChatUi.KeyResult.CLOSED) {
                setMouseCaptured(true);
            }
            return;
        }

        // setKey reports whether the key was already down, so OS key-repeat presses do not trigger
        // the bound action again.
        boolean wasDown = input.setKey(keyCode, true);
        if (wasDown) {
            return;
        }
        handleActionPressed(keyBindings.actionForKey(keyCode));
    }

    @Override
    public void keyReleased(KeyEvent event) {
        // The key code is read here on the event thread; only the plain int goes into the queued
        // action.
        int keyCode = event.getKeyCode();
        gameActions.add(() -> {
            // Releases are applied whatever screen or overlay is showing, so a key held while a
            // menu opened is not left stuck down.
            input.setKey(keyCode, false);
            handleActionReleased(keyBindings.actionForKey(keyCode));
        });
    }

    /**
     * Everything a background world load produces, handed to the game thread through
     * worldLoadTask.
     */
    private record PreparedWorld(
            String worldId,
            World world,
            Player player,
            SavedHotbar savedHotbar,
            SavedSurvivalInventory savedSurvivalInventory,
            boolean joinedMultiplayerWorld,
            BlockPosition respawnBed,
            List<ChatMessage> recentChat,
            WorldDimension dimension) {
    }
}
