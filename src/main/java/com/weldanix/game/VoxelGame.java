/*
 * Runs the whole game on one loop thread: each pass drains input that the AWT listeners queued,
 * polls the controller, follows authentication and join offers, and finishes any background world
 * load. It then runs fixed 240 Hz simulation steps, a per-frame world update and a render. Worlds
 * are built off-thread into a PreparedWorld and handed to activateWorld on the loop thread.
 * Offline worlds are edited directly, while a joined multiplayer world turns each edit into a
 * session request and applies the updates the session returns. The screen, world, player,
 * inventory and overlay flags are shared by every handler, and any change to mouse capture goes
 * through setMouseCaptured.
 */
package com.weldanix.game;

import com.weldanix.audio.MenuMusicPlayer;
import com.weldanix.audio.SoundEffectPlayer;
import com.weldanix.auth.GameAuthentication;
import com.weldanix.core.ChunkWorkService;
import com.weldanix.core.GameConfig;
import com.weldanix.cosmetic.CapeType;
import com.weldanix.entity.EntityDamageResult;
import com.weldanix.entity.EntityHit;
import com.weldanix.entity.EntityType;
import com.weldanix.entity.FarmerTradeOffer;
import com.weldanix.entity.FarmerTradeTable;
import com.weldanix.entity.NpcBehaviorMode;
import com.weldanix.entity.NpcEntitySnapshot;
import com.weldanix.entity.TruckInteractionResult;
import com.weldanix.entity.TruckRiderState;
import com.weldanix.entity.TruckSeat;
import com.weldanix.input.ControllerBindings;
import com.weldanix.input.ControllerButton;
import com.weldanix.input.ControllerManager;
import com.weldanix.input.ControllerState;
import com.weldanix.input.Input;
import com.weldanix.input.InputAction;
import com.weldanix.input.KeyBindings;
import com.weldanix.item.ItemDefinition;
import com.weldanix.item.ItemRegistry;
import com.weldanix.item.ItemStack;
import com.weldanix.item.MiningRules;
import com.weldanix.math.Vec3;
import com.weldanix.multiplayer.BedSpawnUpdate;
import com.weldanix.multiplayer.ChatMessage;
import com.weldanix.multiplayer.ChatMessageType;
import com.weldanix.multiplayer.ElectricityEdit;
import com.weldanix.multiplayer.MultiplayerAction;
import com.weldanix.multiplayer.MultiplayerSession;
import com.weldanix.multiplayer.NetworkPlayerState;
import com.weldanix.multiplayer.NpcTradeResult;
import com.weldanix.multiplayer.PlayerTeleport;
import com.weldanix.multiplayer.RemotePlayerView;
import com.weldanix.multiplayer.SleepStatus;
import com.weldanix.multiplayer.VehicleAction;
import com.weldanix.multiplayer.VehicleExitUpdate;
import com.weldanix.multiplayer.WorldRulesUpdate;
import com.weldanix.multiplayer.WorldSoundEvent;
import com.weldanix.multiplayer.WorldSoundType;
import com.weldanix.render.AssetPack;
import com.weldanix.render.BlockOutlineMode;
import com.weldanix.render.GpuGameCanvas;
import com.weldanix.render.OpenGlFrameRenderer;
import com.weldanix.render.RendererBackend;
import com.weldanix.render.SkinRenderer;
import com.weldanix.render.TexturePack;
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
import com.weldanix.ui.SurvivalInventory;
import com.weldanix.ui.WorldLoadingUi;
import com.weldanix.world.BlockContainerSnapshot;
import com.weldanix.world.BlockPosition;
import com.weldanix.world.BlockType;
import com.weldanix.world.ContainerType;
import com.weldanix.world.DoorFacing;
import com.weldanix.world.ElectricEndpoint;
import com.weldanix.world.ElectricWire;
import com.weldanix.world.RaycastHit;
import com.weldanix.world.RiftSnapshot;
import com.weldanix.world.SavedHotbar;
import com.weldanix.world.SavedPlayer;
import com.weldanix.world.SavedSurvivalInventory;
import com.weldanix.world.World;
import com.weldanix.world.WorldDimension;
import com.weldanix.world.WorldInfo;
import com.weldanix.world.WorldRepository;
import com.weldanix.world.WorldSettings;
import com.weldanix.world.WorldStorage;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Taskbar;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferStrategy;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.swing.JFrame;

/**
 * Game coordinator: owns the player, input, interaction and multiplayer
 * synchronization.
 * Main game object. It drives the per-frame world update, positional audio and rendering, and
 * receives AWT keyboard and mouse input. Rendering goes through either a GPU canvas or a CPU
 * buffer strategy, depending on the display type.
 */
public final class VoxelGame implements Runnable, KeyListener, MouseListener, MouseMotionListener, MouseWheelListener {
    /**
     * Length of one simulation step. A frame is capped at 0.05 s, which holds about twelve steps
     * of 1/240 s, so a capped frame can still be fully simulated within MAX_UPDATES_PER_FRAME.
     */
    private static final double FIXED_UPDATE_SECONDS = 1.0 / 240.0;
    /**
     * Cap on fixed steps per frame. When run reaches it, the accumulator is cut down to at most
     * one step, so a backlog is dropped instead of growing frame after frame.
     */
    private static final int MAX_UPDATES_PER_FRAME = 12;
    /**
     * Chunk radius primed around the arrival point before a world opens. loadSavedWorld and
     * beginRiftTravel lower it to the world's load distance when that is smaller; remote joins use
     * it as is.
     */
    private static final int SPAWN_PRIME_RADIUS = 4;
    /**
     * 0.45 s in nanoseconds. updateWorldLoading keeps a finished load waiting until the loading
     * screen has been shown this long, so fast loads do not flash.
     */
    private static final long MINIMUM_LOADING_SCREEN_NANOS = 450_000_000L;
    /**
     * Wait after the first press before a held button starts repeating. With the repeat of 0.11 s
     * below, a creative break held for 0.5 s fires at 0, 0.22, 0.33 and 0.44 s.
     */
    private static final double HELD_ACTION_INITIAL_DELAY_SECONDS = 0.22;
    /**
     * Gap between repeats once a held primary or secondary action has passed its initial delay.
     */
    private static final double HELD_ACTION_REPEAT_SECONDS = 0.11;
    /**
     * Interval at which the hand swing is retriggered while a survival block is being mined, so
     * the arm keeps moving for the whole break.
     */
    private static final double MINING_SWING_INTERVAL_SECONDS = 0.27;
    /**
     * Cooldown after a successful point of cactus damage, giving at most one point per second
     * while contact lasts.
     */
    private static final double CACTUS_DAMAGE_INTERVAL_SECONDS = 1.0;
    /**
     * Distance added around the player's box when testing for cactus, so standing right beside a
     * cactus counts as contact even without overlap.
     */
    private static final double CACTUS_CONTACT_MARGIN = 0.14;
    /**
     * Seconds of holding use to finish eating; updateEating adds deltaSeconds / 1.35 to the
     * progress each frame.
     */
    private static final double EAT_DURATION_SECONDS = 1.35;
    /**
     * Gap between repeated attacks while the attack button stays held on an entity.
     */
    private static final double ENTITY_ATTACK_INTERVAL_SECONDS = 0.44;
    /**
     * Animal sound timers are advanced in batches of this length rather than each frame; the whole
     * elapsed batch is subtracted at once.
     */
    private static final double ANIMAL_AUDIO_SCAN_SECONDS = 0.25;
    /**
     * Range beyond which animal sounds are skipped; also passed as the falloff distance to
     * playPositionedSound.
     */
    private static final double ANIMAL_AUDIO_MAX_DISTANCE = 32.0;
    /**
     * Scale from accumulated mouse pixels to the amount passed to Player.turn; a 100-pixel move
     * turns by 0.24.
     */
    private static final double LOOK_SENSITIVITY = 0.0024;
    /**
     * Horizontal turn per second at full right-stick deflection; scaled by the frame's
     * deltaSeconds.
     */
    private static final double CONTROLLER_LOOK_SPEED = 2.8;
    /**
     * Vertical turn per second at full right-stick deflection, slightly slower than horizontal.
     */
    private static final double CONTROLLER_VERTICAL_LOOK_SPEED = 2.35;
    /**
     * Pixels per second the on-screen controller cursor moves at full deflection; at 60 fps that
     * is about 12.7 pixels per frame.
     */
    private static final double CONTROLLER_CURSOR_SPEED = 760.0;
    /**
     * Right-stick Y deflection needed before the controller counts as scrolling in cursor mode.
     */
    private static final double CONTROLLER_SCROLL_DEADZONE = 0.62;
    /**
     * Four seconds for a new GPU canvas to confirm a visible frame before checkGpuStartupHealth
     * falls back to the CPU renderer.
     */
    private static final long GPU_STARTUP_TIMEOUT_NANOS = 4_000_000_000L;
    /**
     * Track list shared by the menu and in-game music players.
     */
    private static final List<String> MUSIC_TRACKS = List.of(
            "/audio/menu/voxel.mp3",
            "/audio/menu/voxel-drift.mp3",
            "/audio/menu/skyblock-lanterns.mp3",
            "/audio/menu/home.mp3");
    /**
     * Resources preloaded by the sound effect player; playWorldSound and updateAnimalAudio pass
     * the same paths as literals when they play them.
     */
    private static final String COW_MOO_SOUND = "/audio/sfx/cow-moo.mp3";
    private static final String COW_HURT_SOUND = "/audio/sfx/cow-hurt.mp3";
    private static final String PIG_OINK_SOUND = "/audio/sfx/pig-oink.mp3";
    private static final String PIG_HURT_SOUND = "/audio/sfx/pig-hurt.mp3";
    private static final String BLOCK_BREAK_SOUND = "/audio/sfx/block-break.mp3";

    /**
     * Supplies account id, username, skin, cape and status; a change to the FAILED state unloads
     * the world and returns to the menu.
     */
    private final GameAuthentication authentication;
    /**
     * Holds key, mouse button and controller state. It is written only from handlers run on the
     * loop thread and read by movement and held-action code.
     */
    private final Input input = new Input();
    private final ControllerManager controllerManager = new ControllerManager();
    private final AssetPack assetPack = new AssetPack();
    private final TexturePack texturePack = new TexturePack();
    private final SkinRenderer skinRenderer = new SkinRenderer(assetPack.defaultSkin());
    /**
     * Worker pool shared by the renderer and every World built here; it is closed last in run,
     * after everything that uses it.
     */
    private final ChunkWorkService chunkWorkers = new ChunkWorkService();
    /**
     * Draws the world on the CPU path and prepares GPU frames; its world cache is cleared whenever
     * the world, dimension or backend changes.
     */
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
    /**
     * Preferences are read in the constructor and written by saveGamePreferences; the file
     * location comes from preferencesPath.
     */
    private final GamePreferences gamePreferences = new GamePreferences(preferencesPath());
    private final ServerBrowserService serverBrowserService = new ServerBrowserService(new ServerRepository(serversPath()));
    /**
     * Two players are built from the same tracks: run keeps this one active only on menu screens
     * without a world.
     */
    private final MenuMusicPlayer menuMusicPlayer = new MenuMusicPlayer(MUSIC_TRACKS);
    /**
     * Active whenever a world is loaded; its volume comes from the game music setting and can be
     * previewed from the settings screen.
     */
    private final MenuMusicPlayer gameMusicPlayer = new MenuMusicPlayer(MUSIC_TRACKS);
    /**
     * Plays short positioned effects; the volume is set from preferences and the settings screen,
     * and each call to play passes its own gain and pan.
     */
    private final SoundEffectPlayer soundEffectPlayer = new SoundEffectPlayer(List.of(
            COW_MOO_SOUND,
            COW_HURT_SOUND,
            PIG_OINK_SOUND,
            PIG_HURT_SOUND,
            BLOCK_BREAK_SOUND));
    /**
     * Only ever used from the game thread, so a plain HashMap is enough.
     * Cleared together with the animal audio timers whenever a world is activated.
     */
    private final Map<Long, Double> animalSoundTimers = new HashMap<>();
    /**
     * Source of the random spacing between animal calls in nextAnimalSoundSeconds.
     */
    private final Random animalAudioRandom = new Random();
    /**
     * One daemon thread, so only one world preparation runs at a time and a pending load cannot
     * keep the JVM alive on exit.
     */
    private final ExecutorService worldLoadWorker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "voxel-world-loader");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * AWT listeners enqueue work here and the game thread runs it in drainGameActions, so game
     * state is only changed on the game thread.
     * Filled from asynchronous callbacks. The concurrent queue lets those threads hand work to the
     * game without locking.
     */
    private final ConcurrentLinkedQueue<Runnable> gameActions = new ConcurrentLinkedQueue<>();
    /**
     * Mouse motion from the event thread accumulates here atomically and is applied once per frame
     * by applyPendingMouseLook.
     * Mouse-look motion builds up here from event threads and is taken out with getAndSet(0), so
     * no movement is counted twice or dropped between frames.
     */
    private final AtomicInteger pendingMouseDeltaX = new AtomicInteger();
    /**
     * Vertical counterpart of the horizontal delta, drained in the same applyPendingMouseLook
     * call.
     */
    private final AtomicInteger pendingMouseDeltaY = new AtomicInteger();
    /**
     * Opens, lists, creates, updates and deletes saved worlds under the directory chosen by
     * worldsPath.
     */
    private final WorldRepository worldRepository;
    private final SocialService socialService;
    private final MultiplayerSession multiplayerSession;
    /**
     * Key bindings shared with input; APPLY_SETTINGS replaces their contents in place, so every
     * holder sees the new mapping.
     */
    private final KeyBindings keyBindings;
    private final ControllerBindings controllerBindings;
    /**
     * Starts as a creative Inventory and is replaced in activateWorld by a SurvivalInventory or an
     * Inventory according to the game mode; many methods branch on which of the two it is.
     */
    private PlayerInventory inventory = new Inventory(skinRenderer);
    /**
     * Null when no world is loaded; world and player are set and cleared together, and most
     * per-frame code returns early when either is null.
     */
    private World world;
    private Player player;
    /**
     * Id used for presence and for dimension storage; blank when no world is loaded, and joined
     * worlds use "remote:" plus the session id.
     */
    private String activeWorldId = "";
    private JFrame frame;
    private Thread gameThread;
    /**
     * Future of the background world preparation. updateWorldLoading clears it when the result is
     * taken and cancelWorldLoading when it is abandoned.
     */
    private Future<PreparedWorld> worldLoadTask;
    /**
     * Used to re-centre the pointer for mouse-look; null in headless mode or if creation failed,
     * and then queueMouseLook does nothing.
     */
    private Robot robot;
    /**
     * Fully transparent 16x16 cursor shown while the mouse is captured.
     */
    private Cursor blankCursor;

    /**
     * Volatile because the AWT thread reads it in queueMouseLook while the loop thread changes it.
     */
    private volatile GameScreen screen = GameScreen.MAIN_MENU;
    /**
     * Cleared by the window-close listener on the AWT thread and by fatal failures; the loop exits
     * on its next check.
     */
    private volatile boolean running;
    private boolean debugVisible;
    private boolean raycastDebugVisible;
    private boolean collisionBoxesVisible;
    /**
     * Volatile for the same reason as screen: queueMouseLook reads it from the AWT thread.
     */
    private volatile boolean inventoryOpen;
    private boolean cheatItemMenuOpen;
    private boolean farmerTradeOpen;
    private boolean generatorUiOpen;
    private boolean batteryUiOpen;
    /**
     * First endpoint of a wire being placed with the wiring tool; null when no wire is in
     * progress.
     */
    private ElectricEndpoint wiringStart;
    /**
     * Volatile because queueMouseLook checks it on the AWT thread before queuing look motion.
     */
    private volatile boolean mouseCaptured;
    private double fps;
    /**
     * Arm swing amount, set to 1.0 by actions and reduced by 3.8 per second in updateSimulation,
     * so a full swing fades in about 0.26 s.
     */
    private double handSwing;
    /**
     * Seconds since the last offline autosave; updateWorldFrame saves and resets it once it
     * reaches 10.
     */
    private double autosaveTimer;
    private long loadingStartedNanos;
    /**
     * Target frames per second; zero or less means uncapped, where limitFrameRate only yields.
     */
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
    /**
     * ARGB image holding the 2D interface over GPU frames; reused between frames, rebuilt on
     * resize and cleared to null when the backend changes.
     */
    private BufferedImage gpuOverlayImage;

    private CameraMode cameraMode = CameraMode.FIRST_PERSON;

    /**
     * Latest block raycast from the eye along the view; reset to a miss after teleports, respawns
     * and unloads.
     */
    private RaycastHit target = RaycastHit.miss();

    /**
     * State seen on the previous frame, so the FAILED transition is handled once rather than every
     * frame.
     */
    private GameAuthentication.State observedAuthenticationState;
    /**
     * Set once the account skin and cape are applied, so they are applied a single time per run.
     */
    private boolean authenticatedSkinApplied;
    /**
     * Screen to go back to when leaving the social screen: the pause menu if opened from there,
     * else the main menu.
     */
    private GameScreen socialReturnScreen = GameScreen.MAIN_MENU;
    /**
     * True while playing on another host's world; placement, breaking, containers, vehicles and
     * saves then go through multiplayerSession instead of the local World.
     */
    private boolean joinedMultiplayerWorld;
    /**
     * Flight granted by /fly outside creative; cleared each step when joined or when cheats are
     * off, and on every world change.
     */
    private boolean cheatFlightAllowed;
    /**
     * Transport revision last published with presence while hosting; -1 when not hosting. A change
     * triggers updateWorldPresence again.
     */
    private long publishedTransportRevision = -1L;
    /**
     * Server inventory snapshot held back while the cursor carries a stack, then restored once the
     * cursor is empty so a drag is not overwritten.
     */
    private SavedSurvivalInventory pendingSurvivalInventoryUpdate;
    /**
     * Container position requested from the server; its snapshot opens the container when it
     * arrives, if the inventory is still closed.
     */
    private BlockPosition pendingRemoteContainerPosition;
    private String pendingRemoteContainerTitle = "";
    /**
     * Held flags for primary (break or attack) and secondary (use or place) actions; starting one
     * clears the other.
     */
    private boolean primaryActionHeld;
    private boolean secondaryActionHeld;
    private boolean awaitingVehicleExitSnapshot;
    /**
     * Countdown to the next repeat of the held action; starts at the initial delay and has the
     * repeat interval added after each repeat.
     */
    private double primaryActionRepeatTimer;
    private double secondaryActionRepeatTimer;
    private boolean entityAttackHeld;
    private double entityAttackRepeatTimer;

    /**
     * Fraction from 0 to 1 of the current survival break; drawn as the crack overlay and finishes
     * the break at 1.
     */
    private double miningProgress;
    private double miningSwingTimer;
    /**
     * Short pause after a completed break before the next block starts, set to 0.14 s in
     * completeSurvivalMining.
     */
    private double miningRestartDelay;
    /**
     * Coordinates, type and held item of the block being mined; miningBlockType AIR means nothing
     * is being mined.
     */
    private int miningBlockX;
    private int miningBlockY;
    private int miningBlockZ;
    private BlockType miningBlockType = BlockType.AIR;
    /**
     * Break time for the current block and tool from MiningRules; progress advances by
     * deltaSeconds divided by this.
     */
    private double miningRequiredSeconds;
    private String miningHeldItemId = "";
    /**
     * Message shown by the HUD while notificationSeconds is above zero; run counts the seconds
     * down each frame.
     */
    private String notificationMessage = "";
    private double notificationSeconds;
    /**
     * Time left before cactus can hurt again; counts down in each simulation step.
     */
    private double cactusDamageCooldown;
    /**
     * Seconds left before an offline night skip; -1 means no countdown is running.
     */
    private double offlineSleepCountdown = -1.0;
    /**
     * Bed root reported by the server for joined worlds; offline worlds read the bed from World
     * instead.
     */
    private BlockPosition multiplayerRespawnBed;
    /**
     * Eating state: progress from 0 to 1, the item id being eaten (blank when not eating), the
     * slot it came from (-1 when none) and whether a joined world is awaiting the server's
     * confirmation.
     */
    private double eatingProgress;
    private String eatingItemId = "";
    private int eatingInventorySlot = -1;
    private boolean waitingForEatConfirmation;

    /**
     * Latest controller poll; disconnected() until the manager reports a device.
     */
    private ControllerState controllerState = ControllerState.disconnected();
    /**
     * Controller-driven pointer in canvas pixels. It is placed only after the first controller UI
     * activity and is dropped whenever the real mouse moves.
     */
    private double controllerCursorX;
    private double controllerCursorY;
    private boolean controllerCursorInitialized;
    /**
     * Wait before the controller may scroll again; 0.16 s after each scroll step.
     */
    private double controllerScrollRepeatTimer;
    /**
     * GPU startup watch: start time (0 when not armed) and whether a visible frame has been
     * confirmed or the backend is CPU.
     */
    private long gpuStartupWatchStartedNanos;
    private boolean gpuStartupWatchComplete;
    /**
     * Dimension of the loaded world; compared in activateWorld to tell whether rift travel
     * occurred.
     */
    private WorldDimension activeDimension = WorldDimension.OVERWORLD;
    /**
     * Blocks rift entry after arriving in a new dimension, so the player is not pulled straight
     * back through the return rift.
     */
    private double riftTravelCooldownSeconds;

    public VoxelGame(GameAuthentication authentication) {
        this.authentication = authentication;
        // Developer builds and normal builds can resolve different save directories; see
        // worldsPath.
        this.worldRepository = new WorldRepository(worldsPath(authentication.developerBuild()));
        this.socialService = new SocialService(authentication);
        this.multiplayerSession = new MultiplayerSession(authentication, assetPack.defaultSkin());
        // Missing preference values fall back to the arguments given here: the menu's default cap,
        // full 3D outlines, CPU rendering and two enabled flags.
        GamePreferences.Values preferences = gamePreferences.load(
                menuUi.defaultFpsCap(),
                BlockOutlineMode.FULL_3D,
                true,
                RendererBackend.CPU_SOFTWARE,
                true);
        // Normalises the saved cap to a value the menu offers.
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
        // Saved audio levels are pushed into the menu and players before start() begins playback.
        menuUi.setMainMenuMusicState(menuMusicMuted, menuMusicVolume);
        menuMusicPlayer.setMuted(menuMusicMuted);
        menuMusicPlayer.setVolume(menuMusicVolume);
        gameMusicPlayer.setVolume(gameMusicVolume);
        soundEffectPlayer.setVolume(soundEffectsVolume);
        this.keyBindings = preferences.keyBindings();
        this.controllerBindings = preferences.controllerBindings();
        // Input needs the bindings to answer isDown for actions.
        this.input.setKeyBindings(keyBindings);
        // Building a GPU canvas can fail on unsupported systems; the fallback below switches to
        // CPU and saves that choice so the next launch starts on CPU.
        try {
            this.display = createDisplay(rendererBackend);
        } catch (Throwable failure) {
            System.err.println("Voxel 2 could not initialize the saved renderer.");
            failure.printStackTrace();
            this.rendererBackend = RendererBackend.CPU_SOFTWARE;
            // The CPU canvas is created outside any try, so a failure here leaves the constructor
            // with the exception.
            this.display = createDisplay(rendererBackend);
            this.notificationMessage = "GPU startup failed. Using CPU compatibility mode.";
            this.notificationSeconds = 8.0;
            // A save failure is only logged; the CPU fallback still applies for this run.
            try {
                saveGamePreferences();
            } catch (Exception saveFailure) {
                saveFailure.printStackTrace();
            }
        }
        setupMouseTools();
        // Fills the world list before the menu first draws.
        refreshWorldList();
    }

    public void start() {
        // Guards against a second start while the loop is running.
        if (running) {
            return;
        }
        String windowTitle = authentication.developerBuild()
                ? "Voxel 2 Java Edition - Dev Build"
                : "Voxel 2 Java Edition";
        frame = new JFrame(windowTitle);
        applyApplicationIcon();
        // Closing the window only clears running; the loop's exit code then saves, closes services
        // and disposes the frame on the event thread.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                running = false;
                // Restores the normal pointer, which may be the blank capture cursor at the moment
                // of closing.
                display.setCursor(Cursor.getDefaultCursor());
            }
        });
        frame.add(display);
        frame.pack();
        // Minimum window size of 1024 by 720.
        frame.setMinimumSize(new Dimension(1024, 720));
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        // Armed after the frame is shown, so the four-second timeout counts from when the GPU
        // canvas can first present.
        armGpuStartupWatch();
        display.requestFocusInWindow();
        // A buffer strategy needs a displayable canvas, so the CPU path creates it only after
        // setVisible; renderCpuFrame retries if this one is missing.
        if (rendererBackend == RendererBackend.CPU_SOFTWARE) {
            display.createBufferStrategy(3);
        }
        // Starts on the main menu with the normal pointer and no held actions.
        setMouseCaptured(false);
        menuMusicPlayer.start();
        gameMusicPlayer.start();
        // Set before the thread starts so its first check of running passes.
        running = true;
        gameThread = new Thread(this, "voxel-2-game-loop");
        gameThread.start();
    }

    /**
     * Game loop, run on the thread made by start(). It keeps going until running is cleared, then
     * releases everything in a fixed order.
     */
    @Override
    public void run() {
        // Devices already present at startup are announced as notifications.
        showControllerEvents(controllerManager.initialize());
        long previousTime = System.nanoTime();
        long fpsPreviousTime = previousTime;
        double updateAccumulator = 0.0;
        int frames = 0;

        while (running) {
            long now = System.nanoTime();
            // Frame time is capped at 0.05 s, so a two-second stall advances the game by only 0.05
            // s instead of jumping.
            double deltaSeconds = Math.min(0.05, (now - previousTime) / 1_000_000_000.0);
            previousTime = now;
            updateAccumulator += deltaSeconds;
            notificationSeconds = Math.max(0.0, notificationSeconds - deltaSeconds);

            // Queued input runs first, so this frame's simulation and render see it.
            drainGameActions();
            updateController(deltaSeconds);
            updateAuthenticationState();
            updateMultiplayerJoinOffer();
            updateWorldLoading();
            // The menu showcase runs only while no world exists and nothing is loading.
            mainMenuShowcase.setActive(world == null && screen != GameScreen.LOADING, world != null || screen == GameScreen.LOADING);
            menuMusicPlayer.setActive(shouldPlayMenuMusic());
            gameMusicPlayer.setActive(world != null);
            // Mouse motion is applied once per frame, before the fixed steps that move the player.
            applyPendingMouseLook();
            int updates = 0;
            // Fixed-step loop. At 60 fps a 0.016 s frame gives three steps of about 0.0042 s and
            // leaves about 0.0035 s for the next frame.
            while (updateAccumulator >= FIXED_UPDATE_SECONDS && updates < MAX_UPDATES_PER_FRAME) {
                updateSimulation(FIXED_UPDATE_SECONDS);
                updateAccumulator -= FIXED_UPDATE_SECONDS;
                updates++;
            }
            // After a capped frame, the backlog is cut to at most one step so the simulation does
            // not keep falling further behind.
            if (updates == MAX_UPDATES_PER_FRAME) {
                updateAccumulator = Math.min(updateAccumulator, FIXED_UPDATE_SECONDS);
            }
            // Work that follows the real frame time rather than the fixed step: networking,
            // entities, raycasts, held actions and autosave.
            updateWorldFrame(deltaSeconds);
            render();
            // Runs after render so a canvas that has just presented can confirm its first visible
            // frame.
            checkGpuStartupHealth(now);

            frames++;
            // Frames per second measured over windows of at least one second, shown in the debug
            // HUD.
            if (now - fpsPreviousTime >= 1_000_000_000L) {
                fps = frames * 1_000_000_000.0 / (now - fpsPreviousTime);
                frames = 0;
                fpsPreviousTime = now;
            }
            // Measured from the start of this pass, so rendering time counts toward the frame
            // budget.
            limitFrameRate(now);
        }
        // Shutdown order: the world is saved while the session can still be left cleanly, the
        // loader is stopped before the services it uses close, the GPU display is freed on this
        // thread, chunk workers go last, and the frame is disposed on the event thread.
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
            EventQueue.invokeLater(frame::dispose);
        }
    }

    /**
     * Only queues the event; all key handling runs later on the loop thread.
     */
    @Override
    public void keyPressed(KeyEvent event) {
        gameActions.add(() -> handleKeyPressed(event));
    }

    /**
     * Routes a key by screen. Each non-playing screen consumes the key and returns, so gameplay
     * bindings act only while PLAYING with no overlay open.
     */
    private void handleKeyPressed(KeyEvent event) {
        // While dead, only Enter does anything, and it respawns.
        if (screen == GameScreen.DEAD) {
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
        // Escape backs out of world creation to the main menu and out of editing to the world
        // list; other keys go to the form fields.
        if (screen == GameScreen.CREATE_WORLD || screen == GameScreen.EDIT_WORLD) {
            if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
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
        // A pending key-binding capture in settings consumes any key, including Escape, before
        // Escape can mean back.
        if (screen == GameScreen.SETTINGS) {
            if (menuUi.captureSettingsKeyBinding(event.getKeyCode())) {
                return;
            }
            if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
                menuUi.finishSettingsAudioDrag();
                handleMenuAction(MenuAction.BACK);
            }
            return;
        }
        // In the pause menu only Escape acts, and it resumes play.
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
        // Overlays are checked in a fixed order and swallow every key; Escape closes the topmost
        // one.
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
        // With chat open, keys edit the text. On submit the mouse is recaptured unless the command
        // opened the cheat item menu.
        if (chatUi.isOpen()) {
            ChatUi.KeyResult result = chatUi.handleKeyPressed(event);
            if (result == ChatUi.KeyResult.SUBMITTED) {
                handleSubmittedChat(chatUi.takeSubmittedText());
                if (!cheatItemMenuOpen) {
                    setMouseCaptured(true);
                }
            } else if (result == ChatUi.KeyResult.CLOSED) {
                setMouseCaptured(true);
            }
            return;
        }

        // setKey reports whether the key was already down; held-key auto-repeat is ignored so each
        // physical press triggers its action once.
        boolean wasDown = input.setKey(keyCode, true);
        if (wasDown) {
            return;
        }
        handleActionPressed(keyBindings.actionForKey(keyCode));
    }

    /**
     * The key code is read on the AWT thread; the release and its action are handled on the loop
     * thread.
     */
    @Override
    public void keyReleased(KeyEvent event) {
        int keyCode = event.getKeyCode();
        gameActions.add(() -> {
            input.setKey(keyCode, false);
            handleActionReleased(keyBindings.actionForKey(keyCode));
        });
    }

    /**
     * Acts on one bound action. Unbound keys arrive as null and are ignored, as is anything
     * outside PLAYING.
     */
    private void handleActionPressed(InputAction action) {
        if (action == null || screen != GameScreen.PLAYING) {
            return;
        }

        // Hotbar keys are handled before the switch; the change of selection is sent at once so a
        // joined server knows the active slot.
        int hotbarSlot = hotbarSlot(action);
        if (hotbarSlot >= 0) {
            inventory.selectSlot(hotbarSlot);
            synchronizeSurvivalInventoryEditIfReady();
            return;
        }
        switch (action) {
            case JUMP_FLY_UP -> {
                if (!inventoryOpen && !farmerTradeOpen) {
                    // Jumping is blocked while inventory or trade is open; survival jumps are
                    // recorded for the player's activity tracking.
                    boolean jumped = player.handleJumpPressed(localFlightAllowed());
                    if (jumped && isSurvivalWorld()) {
                        player.recordJumpActivity();
                    }
                }
            }
            case BREAK_ATTACK -> startPrimaryAction();
            case USE_PLACE -> startSecondaryAction();
            case OPEN_CHAT -> {
                if (!inventoryOpen && !farmerTradeOpen) {
                    openChat();
                }
            }
            case OPEN_INVENTORY -> {
                if (!farmerTradeOpen) {
                    toggleInventory();
                }
            }
            case DROP_ITEM -> dropSelectedSurvivalItem();
            case TOGGLE_VEHICLE_LIGHTS -> toggleActiveTruckHeadlights();
            case EXIT_VEHICLE -> leaveActiveTruck();
            // Pause unwinds one layer at a time: a wire in progress, then generator, battery,
            // trade or inventory, and only then the pause menu.
            case PAUSE -> {
                if (wiringStart != null) {
                    clearWiringStart();
                    showNotification("Wire placement cancelled.");
                } else if (generatorUiOpen) {
                    closeGeneratorUi();
                } else if (batteryUiOpen) {
                    closeBatteryUi();
                } else if (farmerTradeOpen) {
                    closeFarmerTrade();
                } else if (inventoryOpen) {
                    toggleInventory();
                } else {
                    openPauseMenu();
                }
            }
            case HOTBAR_PREVIOUS -> selectRelativeHotbar(-1);
            case HOTBAR_NEXT -> selectRelativeHotbar(1);
            case TOGGLE_DEBUG -> debugVisible = !debugVisible;
            case CYCLE_CAMERA -> cameraMode = cameraMode.next();
            case TOGGLE_RAYCAST -> raycastDebugVisible = !raycastDebugVisible;
            case TOGGLE_HITBOXES -> collisionBoxesVisible = !collisionBoxesVisible;
            // Other actions, such as movement, are not one-shot; their code reads them with
            // input.isDown.
            default -> {
            }
        }
    }

    /**
     * A held action stops only when no other binding of it is still down, so releasing one of two
     * bound keys keeps it going.
     */
    private void handleActionReleased(InputAction action) {
        if (action == InputAction.BREAK_ATTACK && !input.isDown(InputAction.BREAK_ATTACK)) {
            stopPrimaryAction();
        } else if (action == InputAction.USE_PLACE && !input.isDown(InputAction.USE_PLACE)) {
            stopSecondaryAction();
        }
    }

    /**
     * Maps hotbar actions 1 to 9 onto slots 0 to 8 and any other action to -1.
     */
    private static int hotbarSlot(InputAction action) {
        return switch (action) {
            case HOTBAR_SLOT_1 -> 0;
            case HOTBAR_SLOT_2 -> 1;
            case HOTBAR_SLOT_3 -> 2;
            case HOTBAR_SLOT_4 -> 3;
            case HOTBAR_SLOT_5 -> 4;
            case HOTBAR_SLOT_6 -> 5;
            case HOTBAR_SLOT_7 -> 6;
            case HOTBAR_SLOT_8 -> 7;
            case HOTBAR_SLOT_9 -> 8;
            default -> -1;
        };
    }

    /**
     * Typed characters go to whichever text field the current screen shows, otherwise to the menu
     * forms.
     */
    @Override
    public void keyTyped(KeyEvent event) {
        gameActions.add(() -> {
            if (screen == GameScreen.PLAYING && chatUi.isOpen()) {
                chatUi.handleKeyTyped(event);
            } else if (screen == GameScreen.SOCIAL) {
                socialUi.handleKeyTyped(event);
            } else if (screen == GameScreen.SERVERS) {
                serverBrowserUi.handleKeyTyped(event);
            } else {
                menuUi.handleKeyTyped(screen, event);
            }
        });
    }

    /**
     * Focus and hover positions update at once on the AWT thread; the click itself is queued.
     * Resetting the controller flag hands the pointer back to the mouse.
     */
    @Override
    public void mousePressed(MouseEvent event) {
        display.requestFocusInWindow();
        controllerCursorInitialized = false;
        int mouseX = event.getX();
        int mouseY = event.getY();
        int button = event.getButton();
        menuUi.setMousePosition(mouseX, mouseY);
        socialUi.setMousePosition(mouseX, mouseY);
        serverBrowserUi.setMousePosition(mouseX, mouseY);
        gameActions.add(() -> handleMousePressed(mouseX, mouseY, button));
    }

    /**
     * Click routing, in order: settings binding capture, social and server screens, other menus,
     * then in-game overlays, inventory, capture and finally bound actions.
     */
    private void handleMousePressed(int mouseX, int mouseY, int button) {
        if (screen == GameScreen.SETTINGS && menuUi.captureSettingsMouseBinding(button)) {
            return;
        }
        if (screen == GameScreen.SOCIAL) {
            handleSocialAction(socialUi.handleClick(mouseX, mouseY, display.getWidth(), display.getHeight(), socialService.snapshot(), socialService.hostingSession()));
            return;
        }
        if (screen == GameScreen.SERVERS) {
            handleServerBrowserAction(serverBrowserUi.handleClick(mouseX, mouseY, display.getWidth(), display.getHeight(), serverBrowserService.snapshot()));
            return;
        }
        if (screen != GameScreen.PLAYING) {
            // Every non-playing screen except social and servers sends clicks to the menu UI,
            // which turns them into a MenuAction.
            handleMenuAction(menuUi.handleClick(screen, mouseX, mouseY, display.getWidth(), display.getHeight(), world != null, authentication.authenticated()));
            return;
        }
        if (cheatItemMenuOpen) {
            handleCheatItemResult(cheatItemMenu.handleMousePressed(mouseX, mouseY, display.getWidth(), display.getHeight(), button));
            return;
        }
        if (farmerTradeOpen) {
            handleFarmerTradeResult(farmerTradeUi.handleMousePressed(mouseX, mouseY, display.getWidth(), display.getHeight()));
            return;
        }
        if (generatorUiOpen) {
            if (generatorUi.handleMousePressed(mouseX, mouseY, display.getWidth(), display.getHeight())) {
                closeGeneratorUi();
            }
            return;
        }
        if (batteryUiOpen) {
            if (batteryUi.handleMousePressed(mouseX, mouseY, display.getWidth(), display.getHeight())) {
                closeBatteryUi();
            }
            return;
        }
        if (chatUi.isOpen()) {
            chatUi.handleMousePressed(mouseX, mouseY, display.getWidth(), display.getHeight());
            return;
        }
        // Inventory clicks may leave a craft request; a joined world asks the server, while
        // offline crafting draws on either the inventory or the crafting grid as requested.
        if (inventoryOpen) {
            inventory.handleMousePressed(mouseX, mouseY, display.getWidth(), display.getHeight(), button);
            if (inventory instanceof SurvivalInventory survivalInventory) {
                SurvivalInventory.CraftRequest craftRequest = survivalInventory.takeCraftRequest();
                if (craftRequest != null) {
                    if (joinedMultiplayerWorld) {
                        multiplayerSession.requestCraft(craftRequest.recipeId(), craftRequest.fromInventory());
                    } else if (craftRequest.fromInventory()) {
                        survivalInventory.craftFromInventory(craftRequest.recipeId());
                    } else {
                        survivalInventory.craft(craftRequest.recipeId());
                    }
                }
            }
            // Right-button edits are sent right away, since they take effect on press.
            if (button == MouseEvent.BUTTON3) {
                synchronizeSurvivalInventoryEditIfReady();
            }
            return;
        }
        // The first click on an uncaptured game window only captures the mouse and does not break
        // or place.
        if (!mouseCaptured) {
            setMouseCaptured(true);
            return;
        }
        // The button is recorded so the action's held state can be checked on release.
        input.setMouseButton(button, true);
        handleActionPressed(keyBindings.actionForMouseButton(button));
    }

    /**
     * Starts a break or attack. It is ignored while any panel is open or the mouse is free,
     * because the click then belongs to the UI.
     */
    private void startPrimaryAction() {
        if (screen != GameScreen.PLAYING
                || inventoryOpen
                || farmerTradeOpen
                || generatorUiOpen
                || batteryUiOpen
                || !mouseCaptured) {
            return;
        }
        // Primary and secondary never run together; starting one cancels the other.
        secondaryActionHeld = false;
        primaryActionHeld = true;
        primaryActionRepeatTimer = HELD_ACTION_INITIAL_DELAY_SECONDS;
        handSwing = 1.0;
        // The wiring tool removes the wire under the crosshair, with no repeat and cancelling any
        // wire in progress; a joined world only sends the request.
        if (selectedWiringTool()) {
            ElectricWire wire = selectedElectricWire();
            if (wire != null) {
                if (joinedMultiplayerWorld) {
                    multiplayerSession.requestElectricityEdit(ElectricityEdit.removeWire(wire.id(), inventory.selectedSlot()));
                    showNotification("Removing wire...");
                } else if (world.removeElectricWire(wire.id())) {
                    showNotification("Wire removed.");
                }
            } else {
                showNotification("Aim at a wire to remove it.");
            }
            clearWiringStart();
            primaryActionHeld = false;
            return;
        }
        // Hitting an entity wins over mining; later attacks repeat through updateHeldActions every
        // ENTITY_ATTACK_INTERVAL_SECONDS.
        if (attackTargetedEntity()) {
            entityAttackHeld = true;
            entityAttackRepeatTimer = ENTITY_ATTACK_INTERVAL_SECONDS;
            resetMining(true);
            return;
        }
        entityAttackHeld = false;
        // Survival breaking takes time and progress; creative breaks the block at once and repeats
        // while held.
        if (isSurvivalWorld()) {
            beginOrContinueMining();
        } else {
            performCreativeBreak();
        }
    }

    /**
     * Starts use or place. The first call allows interactions such as opening containers; repeats
     * pass false so a held button only keeps placing.
     */
    private void startSecondaryAction() {
        if (screen != GameScreen.PLAYING
                || inventoryOpen
                || farmerTradeOpen
                || generatorUiOpen
                || batteryUiOpen
                || !mouseCaptured) {
            return;
        }
        primaryActionHeld = false;
        resetMining(true);
        secondaryActionHeld = true;
        secondaryActionRepeatTimer = HELD_ACTION_INITIAL_DELAY_SECONDS;
        performSecondaryAction(true);
    }

    /**
     * Ends break and attack state and tells a joined server that mining stopped.
     */
    private void stopPrimaryAction() {
        primaryActionHeld = false;
        entityAttackHeld = false;
        resetMining(true);
    }

    /**
     * Eating already sent to the server is left to finish, so the reply is not mistaken for an
     * unrelated update.
     */
    private void stopSecondaryAction() {
        secondaryActionHeld = false;
        if (!waitingForEatConfirmation) {
            cancelEating();
        }
    }

    /**
     * Moves the hotbar selection by one slot in the given direction and sends the change.
     */
    private void selectRelativeHotbar(int direction) {
        if (screen != GameScreen.PLAYING || direction == 0) {
            return;
        }
        inventory.scroll(direction);
        synchronizeSurvivalInventoryEditIfReady();
    }

    /**
     * Advances held primary and secondary actions once per frame. Any blocked state clears them,
     * so nothing resumes when a menu closes.
     */
    private void updateHeldActions(double deltaSeconds) {
        if (screen != GameScreen.PLAYING || inventoryOpen || farmerTradeOpen || !mouseCaptured) {
            clearHeldActions();
            return;
        }
        if (primaryActionHeld) {
            if (entityAttackHeld) {
                entityAttackRepeatTimer -= deltaSeconds;
                // A long frame can owe several attacks; the loop fires each one and keeps the
                // leftover time.
                while (entityAttackRepeatTimer <= 0.0) {
                    attackTargetedEntity();
                    entityAttackRepeatTimer += ENTITY_ATTACK_INTERVAL_SECONDS;
                }
            } else if (isSurvivalWorld()) {
                // Survival mining advances progress rather than repeating discrete breaks.
                updateSurvivalMining(deltaSeconds);
            } else {
                // Creative breaks repeat on the timer; with a 0.05 s frame and 0.11 s interval a
                // break happens about every other frame.
                primaryActionRepeatTimer -= deltaSeconds;
                while (primaryActionRepeatTimer <= 0.0) {
                    performCreativeBreak();
                    primaryActionRepeatTimer += HELD_ACTION_REPEAT_SECONDS;
                }
            }
        } else if (miningBlockType != BlockType.AIR) {
            // Mining left from an earlier hold is cleared once the primary button is up.
            resetMining(true);
        }
        if (secondaryActionHeld) {
            // Eating has priority; if it cannot start, placement repeats on the timer.
            if (eatingActive() || waitingForEatConfirmation) {
                updateEating(deltaSeconds);
                return;
            }
            if (tryBeginEating()) {
                return;
            }
            secondaryActionRepeatTimer -= deltaSeconds;
            while (secondaryActionRepeatTimer <= 0.0) {
                performSecondaryAction(false);
                secondaryActionRepeatTimer += HELD_ACTION_REPEAT_SECONDS;
            }
        }
    }

    /**
     * Advances the current survival break. Changing the block or the held item starts over, and
     * finishing calls completeSurvivalMining.
     */
    private void updateSurvivalMining(double deltaSeconds) {
        miningRestartDelay = Math.max(0.0, miningRestartDelay - deltaSeconds);
        if (miningRestartDelay > 0.0) {
            return;
        }
        // Stops when the target is air, unbreakable or drops nothing, so such blocks can never be
        // mined in survival.
        if (!target.hit() || !target.blockType().breakable() || ItemRegistry.forDrop(target.blockType()).isEmpty()) {
            resetMining(true);
            return;
        }
        ItemDefinition heldItem = selectedMiningItem();
        String heldItemId = heldItem == null ? "" : heldItem.id();
        boolean sameTarget = miningBlockType != BlockType.AIR
                && miningBlockX == target.blockX()
                && miningBlockY == target.blockY()
                && miningBlockZ == target.blockZ()
                && miningBlockType == target.blockType()
                && miningHeldItemId.equals(heldItemId);
        // Switching block or tool restarts the mining progress.
        if (!sameTarget) {
            resetMining(true);
            beginOrContinueMining();
            return;
        }
        // Example: a 0.75 s block at 60 fps gains about 0.022 per frame and breaks after about 45
        // frames.
        miningProgress = Math.min(1.0, miningProgress + deltaSeconds / miningRequiredSeconds);
        // The swing timer subtracts the same frame time and re-arms by the swing interval, so the
        // arm moves every 0.27 s.
        miningSwingTimer -= deltaSeconds;
        if (miningSwingTimer <= 0.0) {
            handSwing = 1.0;
            miningSwingTimer += MINING_SWING_INTERVAL_SECONDS;
        }
        if (miningProgress >= 1.0) {
            completeSurvivalMining();
        }
    }

    /**
     * Starts mining the targeted block unless the same block is already being mined with the same
     * item, in which case progress is kept.
     */
    private void beginOrContinueMining() {
        if (!isSurvivalWorld() || !target.hit() || !target.blockType().breakable() || ItemRegistry.forDrop(target.blockType()).isEmpty()) {
            resetMining(true);
            return;
        }
        ItemDefinition heldItem = selectedMiningItem();
        // Break time depends on both the block and the held item; a null item means bare hands.
        double requiredSeconds = MiningRules.breakSeconds(target.blockType(), heldItem);
        // A non-finite break time means the block cannot be mined with this item.
        if (!Double.isFinite(requiredSeconds)) {
            resetMining(true);
            return;
        }
        String heldItemId = heldItem == null ? "" : heldItem.id();
        // Same block and tool: nothing to restart.
        if (miningBlockType == target.blockType()
                && miningBlockX == target.blockX()
                && miningBlockY == target.blockY()
                && miningBlockZ == target.blockZ()
                && miningHeldItemId.equals(heldItemId)) {
            return;
        }
        miningBlockX = target.blockX();
        miningBlockY = target.blockY();
        miningBlockZ = target.blockZ();
        miningBlockType = target.blockType();
        miningRequiredSeconds = requiredSeconds;
        miningHeldItemId = heldItemId;
        miningProgress = 0.0;
        miningSwingTimer = 0.0;
        // A joined server is told where mining started so it can validate the final break.
        if (joinedMultiplayerWorld) {
            multiplayerSession.requestAction(MultiplayerAction.startBreak(miningBlockX, miningBlockY, miningBlockZ, inventory.selectedSlot()));
        }
    }

    /**
     * Finishes a survival break. Joined worlds send the request; offline worlds remove the block,
     * drop its item and wear the tool, then wait 0.14 s before the next block.
     */
    private void completeSurvivalMining() {
        int blockX = miningBlockX;
        int blockY = miningBlockY;
        int blockZ = miningBlockZ;
        BlockType blockType = miningBlockType;
        // The slot is read before any change so the request names the tool that did the mining.
        int inventorySlot = inventory.selectedSlot();
        if (joinedMultiplayerWorld) {
            multiplayerSession.requestAction(MultiplayerAction.breakBlock(blockX, blockY, blockZ, inventorySlot));
            player.recordBlockBreakActivity();
        } else {
            ItemDefinition drop = ItemRegistry.forDrop(blockType).orElse(null);
            // Offline removal goes ahead only if the block is still the same type and setBlock
            // succeeds, so a block changed meanwhile yields no drop.
            if (drop != null
                    && world.getBlock(blockX, blockY, blockZ) == blockType
                    && world.setBlock(blockX, blockY, blockZ, BlockType.AIR)) {
                emitWorldSound(new WorldSoundEvent(WorldSoundType.BLOCK_BREAK, blockX + 0.5, blockY + 0.5, blockZ + 0.5));
                spawnBlockDrop(drop, blockX, blockY, blockZ);
                // One point of wear per block broken with the selected tool.
                if (inventory instanceof SurvivalInventory survivalInventory) {
                    survivalInventory.damageSelectedTool(1);
                }
                player.recordBlockBreakActivity();
            }
        }
        // Clears the block first and then sets the delay, which updateSurvivalMining checks before
        // choosing a new target.
        clearMiningState();
        miningRestartDelay = 0.14;
        handSwing = 1.0;
    }

    /**
     * Instant creative break of the targeted block, with a sound offline; a joined world sends the
     * request and swings.
     */
    private void performCreativeBreak() {
        if (!target.hit() || !target.blockType().breakable()) {
            return;
        }
        if (joinedMultiplayerWorld) {
            multiplayerSession.requestAction(MultiplayerAction.breakBlock(
                    target.blockX(),
                    target.blockY(),
                    target.blockZ(),
                    inventory.selectedSlot()
            ));
        } else {
            int blockX = target.blockX();
            int blockY = target.blockY();
            int blockZ = target.blockZ();
            if (world.setBlock(blockX, blockY, blockZ, BlockType.AIR)) {
                emitWorldSound(new WorldSoundEvent(WorldSoundType.BLOCK_BREAK, blockX + 0.5, blockY + 0.5, blockZ + 0.5));
            }
        }
        handSwing = 1.0;
    }

    /**
     * Attacks the passive animal under the crosshair if it is closer than the targeted block.
     * Returns whether a hit was made, which tells startPrimaryAction whether to mine.
     */
    private boolean attackTargetedEntity() {
        EntityHit entityHit = world
                .raycastEntity(player.eyePosition(), player.forwardVector(), GameConfig.INTERACTION_RANGE)
                .orElse(null);
        // Only entities in front of the targeted block can be hit.
        if (entityHit == null
                || (target.hit() && entityHit.distance() >= target.distance())
                || !entityHit.entity().type().passiveAnimal()) {
            return false;
        }
        // Joined worlds send the attack request; damage and the hurt sound come from the host.
        if (joinedMultiplayerWorld) {
            multiplayerSession.requestEntityAttack(entityHit.entity().id());
        } else {
            // Creative hits deal 100 so animals fall in one blow; other modes deal 2.
            int damage = world.settings().gameMode() == WorldSettings.GameMode.CREATIVE
                    ? 100
                    : 2;
            // Damage is applied from the player's eye position.
            EntityDamageResult result = world.damageEntity(
                    entityHit.entity().id(),
                    player.x(),
                    player.y() + GameConfig.PLAYER_EYE_HEIGHT,
                    player.z(),
                    damage);
            emitEntityHurtSound(result);
        }
        handSwing = 1.0;
        return true;
    }

    /**
     * Chooses what one use press does, in order: wiring tool, entity, eating with no block,
     * container, door, generator, battery, switch, seat or bed, eating, then placing the selected
     * block.
     */
    private void performSecondaryAction(boolean allowInteraction) {
        // With the wiring tool, clicking a generator, turbine or battery off its connectors opens
        // its panel; any other click goes to wiring.
        if (selectedWiringTool()) {
            if (allowInteraction && target.hit()
                    && (target.blockType().isPowerGenerator() || target.blockType().isWindTurbine())
                    && electricEndpoint(target) == null) {
                secondaryActionHeld = false;
                openGeneratorUi(target.blockX(), target.blockY(), target.blockZ());
                handSwing = 1.0;
                return;
            }
            if (allowInteraction && target.hit() && target.blockType().isPowerBattery()
                    && electricEndpoint(target) == null) {
                secondaryActionHeld = false;
                openBatteryUi(target.blockX(), target.blockY(), target.blockZ());
                handSwing = 1.0;
                return;
            }
            handleWiringToolUse();
            return;
        }
        // An entity nearer than the block takes the interaction; farmers open trade, trucks go to
        // seat or compartment choice, and other entities do nothing.
        if (allowInteraction) {
            EntityHit entityHit = world
                    .raycastEntity(player.eyePosition(), player.forwardVector(), GameConfig.INTERACTION_RANGE)
                    .orElse(null);
            if (entityHit != null && (!target.hit() || entityHit.distance() < target.distance())) {
                if (entityHit.entity().type() == EntityType.FARMER) {
                    openFarmerTrade(entityHit.entity());
                } else if (entityHit.entity().type() == EntityType.TRUCK) {
                    interactWithTruck(entityHit);
                }
                return;
            }
        }
        // Aiming at nothing can only start eating.
        if (!target.hit()) {
            if (allowInteraction) {
                tryBeginEating();
            }
            return;
        }
        // Containers open once. A joined world records the request and opens the panel when
        // updateWorldFrame receives the snapshot.
        if (allowInteraction && target.blockType().isContainerBlock()) {
            secondaryActionHeld = false;
            if (joinedMultiplayerWorld) {
                pendingRemoteContainerPosition = new BlockPosition(target.blockX(), target.blockY(), target.blockZ());
                pendingRemoteContainerTitle = "";
                multiplayerSession.requestOpenContainer(target.blockX(), target.blockY(), target.blockZ());
            } else {
                world.containerSnapshot(target.blockX(), target.blockY(), target.blockZ())
                        .ifPresent(snapshot -> openPlayerContainer(snapshot, ""));
            }
            handSwing = 1.0;
            return;
        }
        // A joined door toggle always swings; offline, the swing shows only if the door actually
        // toggled.
        if (allowInteraction && target.blockType().isDoorBlock()) {
            if (joinedMultiplayerWorld) {
                multiplayerSession.requestAction(MultiplayerAction.toggleDoor(
                        target.blockX(), target.blockY(), target.blockZ(), inventory.selectedSlot()));
                handSwing = 1.0;
                return;
            }
            if (world.toggleDoor(target.blockX(), target.blockY(), target.blockZ())) handSwing = 1.0;
            return;
        }
        if (allowInteraction && (target.blockType().isPowerGenerator() || target.blockType().isWindTurbine())) {
            secondaryActionHeld = false;
            openGeneratorUi(target.blockX(), target.blockY(), target.blockZ());
            handSwing = 1.0;
            return;
        }
        if (allowInteraction && target.blockType().isPowerBattery()) {
            secondaryActionHeld = false;
            openBatteryUi(target.blockX(), target.blockY(), target.blockZ());
            handSwing = 1.0;
            return;
        }
        if (allowInteraction && target.blockType().isPowerSwitch()) {
            if (joinedMultiplayerWorld) {
                multiplayerSession.requestAction(MultiplayerAction.togglePowerSwitch(
                        target.blockX(), target.blockY(), target.blockZ(), inventory.selectedSlot()));
                handSwing = 1.0;
            } else if (world.togglePowerSwitch(target.blockX(), target.blockY(), target.blockZ())) {
                handSwing = 1.0;
            }
            return;
        }
        // Seats and beds are used by sitting or lying. In survival a bed first claims the respawn
        // point, and the player lies down only after a successful claim at night.
        if (allowInteraction && (target.blockType().isSeat() || target.blockType().isBed())) {
            if (target.blockType().isBed() && isSurvivalWorld()) {
                secondaryActionHeld = false;
                if (joinedMultiplayerWorld) {
                    multiplayerSession.requestUseBed(target.blockX(), target.blockY(), target.blockZ());
                    return;
                }
                // The claim is tied to the account id, so each account keeps its own respawn bed.
                World.BedClaimResult result = world.claimRespawnBed(authentication.accountId(),
                        target.blockX(), target.blockY(), target.blockZ());
                // A daytime claim gets its own note that sleep is only possible at night; other
                // results show the world's message.
                showNotification(result.claimed() && !world.isNight()
                        ? "Respawn point set. You can sleep at night."
                        : result.message());
                if (!result.claimed()) return;
                if (!world.isNight()) return;
            }
            player.useFurniture(target.blockX(), target.blockY(), target.blockZ(), target.blockType());
            handSwing = 1.0;
            return;
        }
        // Holding food while aiming at a block eats rather than places.
        if (allowInteraction && tryBeginEating()) return;
        BlockType selectedBlock = inventory.selectedBlock();
        // A door takes two cells, so both the chosen cell and the one above must be clear of the
        // player.
        if (selectedBlock == BlockType.DOOR) {
            boolean overlapsBottom = player.overlapsPlayerBox(world, target.placeX(), target.placeY(), target.placeZ());
            boolean overlapsTop = player.overlapsPlayerBox(world,
                    target.placeX(), target.placeY() + 1, target.placeZ());
            if (!overlapsBottom && !overlapsTop) {
                if (joinedMultiplayerWorld) {
                    multiplayerSession.requestAction(MultiplayerAction.placeDoor(
                            target.placeX(), target.placeY(), target.placeZ(), doorFacingForYaw(player.yawDegrees()), inventory.selectedSlot()));
                    handSwing = 1.0;
                } else if (world.placeDoor(target.placeX(), target.placeY(), target.placeZ(),
                        doorFacingForYaw(player.yawDegrees()))) {
                    consumeSelectedSurvivalItem(BlockType.DOOR);
                    handSwing = 1.0;
                }
            }
            return;
        }
        // Torches, bulbs and switches attach to the clicked face, so the face goes with the
        // position.
        if (selectedBlock == BlockType.TORCH) {
            if (joinedMultiplayerWorld) {
                multiplayerSession.requestAction(MultiplayerAction.placeTorch(
                        target.placeX(), target.placeY(), target.placeZ(), target.face(), inventory.selectedSlot()));
                handSwing = 1.0;
            } else if (world.placeTorch(target.placeX(), target.placeY(), target.placeZ(), target.face())) {
                consumeSelectedSurvivalItem(BlockType.TORCH);
                handSwing = 1.0;
            }
            return;
        }
        if (selectedBlock == BlockType.LIGHT_BULB) {
            if (joinedMultiplayerWorld) {
                multiplayerSession.requestAction(MultiplayerAction.placeLightBulb(
                        target.placeX(), target.placeY(), target.placeZ(), target.face(), inventory.selectedSlot()));
                handSwing = 1.0;
            } else if (world.placeLightBulb(target.placeX(), target.placeY(), target.placeZ(), target.face())) {
                consumeSelectedSurvivalItem(BlockType.LIGHT_BULB);
                handSwing = 1.0;
            }
            return;
        }
        if (selectedBlock.isPowerSwitch()) {
            if (joinedMultiplayerWorld) {
                multiplayerSession.requestAction(MultiplayerAction.placePowerSwitch(
                        target.placeX(), target.placeY(), target.placeZ(), target.face(), inventory.selectedSlot()));
                handSwing = 1.0;
            } else if (world.placePowerSwitch(target.placeX(), target.placeY(), target.placeZ(), target.face())) {
                consumeSelectedSurvivalItem(BlockType.POWER_SWITCH_OFF);
                handSwing = 1.0;
            }
            return;
        }
        // Powered blocks take a facing state: mounted devices and batteries use the clicked face,
        // and all of them face opposite the player's facing, so their front points back at the
        // player.
        BlockType placementBlock = selectedBlock.placementBlock();
        if (placementBlock.isMountedPowerDevice()) {
            placementBlock = BlockType.mountedPowerState(placementBlock, target.face(),
                    oppositeFacing(doorFacingForYaw(player.yawDegrees())));
        }
        if (placementBlock.isPowerGenerator()) {
            placementBlock = BlockType.powerGeneratorState(
                    oppositeFacing(doorFacingForYaw(player.yawDegrees())));
        }
        if (placementBlock.isPowerBattery()) {
            placementBlock = BlockType.powerBatteryState(target.face(),
                    oppositeFacing(doorFacingForYaw(player.yawDegrees())));
        }
        if (placementBlock.isWindTurbine()) {
            placementBlock = BlockType.windTurbineState(
                    oppositeFacing(doorFacingForYaw(player.yawDegrees())));
        }
        // Furniture may take a second cell at an offset given by its state; both cells must be
        // clear of the player before it is placed.
        if (placementBlock.isFurnitureBlock()) {
            DoorFacing facing = doorFacingForYaw(player.yawDegrees());
            BlockType primary = BlockType.furnitureState(placementBlock.furnitureType(), facing);
            boolean overlapsPrimary = player.overlapsPlayerBox(world,
                    target.placeX(), target.placeY(), target.placeZ());
            boolean overlapsSecondary = primary.hasFurnitureSecondary() && player.overlapsPlayerBox(world,
                    target.placeX() + primary.furnitureSecondaryOffsetX(),
                    target.placeY() + primary.furnitureSecondaryOffsetY(),
                    target.placeZ() + primary.furnitureSecondaryOffsetZ());
            if (!overlapsPrimary && !overlapsSecondary) {
                if (joinedMultiplayerWorld) {
                    multiplayerSession.requestAction(MultiplayerAction.placeFurniture(
                            target.placeX(), target.placeY(), target.placeZ(), primary, facing,
                            inventory.selectedSlot()));
                    handSwing = 1.0;
                } else if (world.placeFurniture(target.placeX(), target.placeY(), target.placeZ(),
                        primary.furnitureType(), facing)) {
                    consumeSelectedSurvivalItem(primary);
                    handSwing = 1.0;
                }
            }
            return;
        }
        // Non-solid blocks such as plants may be placed where the player stands; only solid ones
        // are checked for overlap.
        boolean overlapsPlayer = placementBlock.solid()
                && player.overlapsPlayerBox(world, target.placeX(), target.placeY(), target.placeZ());
        // Only real world blocks are placed; offline, one item is consumed from the survival
        // inventory after a successful set.
        if (placementBlock.worldBlock() && placementBlock != BlockType.AIR && !overlapsPlayer) {
            if (joinedMultiplayerWorld) {
                multiplayerSession.requestAction(MultiplayerAction.placeBlock(
                        target.placeX(), target.placeY(), target.placeZ(), placementBlock, inventory.selectedSlot()));
                handSwing = 1.0;
            } else if (world.setBlock(target.placeX(), target.placeY(), target.placeZ(), placementBlock)) {
                consumeSelectedSurvivalItem(placementBlock);
                handSwing = 1.0;
            }
        }
    }

    /**
     * Chooses a truck compartment or seat from where the view ray met the truck.
     */
    private void interactWithTruck(EntityHit hit) {
        NpcEntitySnapshot truck = hit.entity();
        // Hit point is the eye plus the unit view direction times the hit distance.
        Vec3 hitPoint = player.eyePosition().add(player.forwardVector().multiply(hit.distance()));
        // Rotate the hit point into the truck's local frame to pick a compartment or seat.
        double radians = Math.toRadians(truck.bodyYawDegrees());
        // The offset is rotated by the body yaw into truck-local axes. Example: at yaw 90 an
        // offset of (-0.6, 0.9) becomes local (-0.9, -0.6), which lands on the gas tank.
        double deltaX = hitPoint.x() - truck.x();
        double deltaZ = hitPoint.z() - truck.z();
        double localX = deltaX * Math.cos(radians) - deltaZ * Math.sin(radians);
        double localZ = deltaX * Math.sin(radians) + deltaZ * Math.cos(radians);
        // Rear left corner is the fuel tank, the rest of the rear the flatbed; the compartment
        // tests run before the seat checks.
        if (localX < -0.72 && localZ < -0.58) {
            openTruckCompartment(truck.id(), true, "Vehicle Gas Tank");
            return;
        }
        if (localZ < -0.48) {
            openTruckCompartment(truck.id(), false, "Flatbed Storage");
            return;
        }
        // Switching seats requires leaving first.
        if (player.usingVehicleSeat()) {
            showNotification("Exit your current seat before changing seats.");
            return;
        }
        // Left half of the cab is the driver seat, the right half the passenger seat.
        TruckSeat seat = localX <= 0.0 ? TruckSeat.DRIVER : TruckSeat.PASSENGER;
        secondaryActionHeld = false;
        if (joinedMultiplayerWorld) {
            multiplayerSession.requestVehicleAction(truck.id(), seat == TruckSeat.DRIVER
                    ? VehicleAction.ENTER_DRIVER
                    : VehicleAction.ENTER_PASSENGER);
            showNotification(seat == TruckSeat.DRIVER
                    ? "Entering the driver seat..."
                    : "Entering the passenger seat...");
        } else {
            TruckInteractionResult result = world.enterTruck(truck.id(), authentication.accountId(), seat);
            showNotification(result.message());
            // Offline entry is copied onto the player right away.
            synchronizeMountedPlayer();
        }
        handSwing = 1.0;
    }

    /**
     * Opens a truck compartment as a container at the block position World assigns to it.
     */
    private void openTruckCompartment(long truckId, boolean fuelTank, String label) {
        secondaryActionHeld = false;
        BlockPosition position = world.truckCompartmentPosition(truckId, fuelTank).orElse(null);
        if (position == null) {
            showNotification("That truck compartment is unavailable.");
            return;
        }
        // Joined worlds open the compartment when the server's snapshot arrives, titled with this
        // label.
        if (joinedMultiplayerWorld) {
            pendingRemoteContainerPosition = position;
            pendingRemoteContainerTitle = label;
            multiplayerSession.requestOpenContainer(position.x(), position.y(), position.z());
        } else {
            world.containerSnapshot(position.x(), position.y(), position.z())
                    .ifPresent(snapshot -> openPlayerContainer(snapshot, label));
        }
        // The note appears at once, also in a joined world before the server has replied.
        showNotification(label + " opened.");
        handSwing = 1.0;
    }

    /**
     * Leaves the driven or ridden truck, closing any container and the inventory first.
     */
    private void leaveActiveTruck() {
        if (world == null || player == null || !player.usingVehicleSeat()) {
            return;
        }
        closeOpenSurvivalContainer();
        inventoryOpen = false;
        if (joinedMultiplayerWorld) {
            // Until the server sends an exit update, the stale rider state must not put the player
            // back in the seat.
            awaitingVehicleExitSnapshot = true;
            multiplayerSession.requestVehicleAction(player.vehicleId(), VehicleAction.EXIT);
            showNotification("Leaving the truck...");
            return;
        }
        // Offline exits place the player at the point World returns.
        Vec3 exit = world.leaveTruck(authentication.accountId());
        player.leaveVehicle(exit);
        showNotification("Left the truck.");
    }

    /**
     * Headlights are only for the driver; passengers and players on foot get a note instead.
     */
    private void toggleActiveTruckHeadlights() {
        if (world == null || player == null || !player.usingVehicleSeat()) {
            showNotification("Enter a truck to control its headlights.");
            return;
        }
        TruckRiderState rider = world.truckRiderState(authentication.accountId()).orElse(null);
        if (rider == null || rider.seat() != TruckSeat.DRIVER) {
            showNotification("Only the driver can control the headlights.");
            return;
        }
        if (joinedMultiplayerWorld) {
            multiplayerSession.requestVehicleAction(player.vehicleId(), VehicleAction.TOGGLE_HEADLIGHTS);
            showNotification("Toggled truck headlights.");
        } else {
            TruckInteractionResult result = world.toggleTruckHeadlights(
                    player.vehicleId(), authentication.accountId());
            showNotification(result.message());
        }
    }

    /**
     * Copies the world's rider state onto the player: seat position and yaw while riding, a plain
     * exit if the world no longer lists a seat.
     */
    private void synchronizeMountedPlayer() {
        // While a multiplayer exit awaits the server's snapshot, the stale rider state is ignored.
        if (world == null || player == null || awaitingVehicleExitSnapshot) {
            return;
        }
        TruckRiderState rider = world.truckRiderState(authentication.accountId()).orElse(null);
        if (rider == null) {
            if (player.usingVehicleSeat()) {
                player.leaveVehicle(null);
            }
            return;
        }
        // Seat position and yaw come from the truck, so the rider follows its movement.
        player.useVehicleSeat(rider.truckId(), rider.position(), rider.yawDegrees());
    }

    /**
     * Combines two pairs of keys with an analog value into -1..1. Example: forward held plus 0.4
     * analog gives 1.4, clamped to 1; forward and backward held together cancel to the analog
     * alone.
     */
    private double axis(InputAction positive, InputAction negative,
                        InputAction alternatePositive, InputAction alternateNegative, double analog) {
        double keyboard = (input.isDown(positive) || input.isDown(alternatePositive) ? 1.0 : 0.0)
                - (input.isDown(negative) || input.isDown(alternateNegative) ? 1.0 : 0.0);
        return Math.max(-1.0, Math.min(1.0, keyboard + analog));
    }

    /**
     * Mining tool: the selected survival stack's item, or null for an empty slot or a creative
     * inventory.
     */
    private ItemDefinition selectedMiningItem() {
        if (inventory instanceof SurvivalInventory survivalInventory) {
            ItemStack stack = survivalInventory.selectedStack();
            return stack.isEmpty() ? null : stack.item();
        }
        return null;
    }

    /**
     * Item shown in the hand and sent to the session; falls back to the item form of the selected
     * block.
     */
    private ItemDefinition selectedVisibleItem() {
        ItemDefinition selectedItem = inventory.hotbarItem(inventory.selectedSlot());
        if (selectedItem != null) {
            return selectedItem;
        }
        // The wiring tool and hand view both read this, so creative block slots still map to an
        // item.
        return ItemRegistry.forBlock(inventory.selectedBlock()).orElse(null);
    }

    /**
     * Clears mining, and in a joined world also sends a cancel when a break was in progress.
     */
    private void resetMining(boolean notifyRemote) {
        if (notifyRemote && joinedMultiplayerWorld && miningBlockType != BlockType.AIR) {
            multiplayerSession.requestAction(MultiplayerAction.cancelBreak(
                    miningBlockX, miningBlockY, miningBlockZ, inventory.selectedSlot()));
        }
        clearMiningState();
    }

    private void clearMiningState() {
        miningBlockType = BlockType.AIR;
        miningHeldItemId = "";
        miningRequiredSeconds = 0.0;
        miningProgress = 0.0;
        miningSwingTimer = 0.0;
    }

    /**
     * Drops every held action, eating and mining; used whenever input should stop counting as
     * held.
     */
    private void clearHeldActions() {
        primaryActionHeld = false;
        secondaryActionHeld = false;
        primaryActionRepeatTimer = 0.0;
        secondaryActionRepeatTimer = 0.0;
        entityAttackHeld = false;
        entityAttackRepeatTimer = 0.0;
        cancelEating();
        resetMining(true);
    }

    /**
     * Starts eating when in survival, hunger is below the full 20 and the selected stack is food;
     * returns whether eating started.
     */
    private boolean tryBeginEating() {
        if (!isSurvivalWorld() || player.hunger() >= 20
                || !(inventory instanceof SurvivalInventory survivalInventory)) return false;
        ItemStack selected = survivalInventory.selectedStack();
        if (selected.isEmpty() || !selected.item().food()) return false;
        eatingItemId = selected.item().id();
        eatingInventorySlot = survivalInventory.selectedSlot();
        eatingProgress = 0.0;
        waitingForEatConfirmation = false;
        handSwing = Math.max(handSwing, 0.35);
        return true;
    }

    private void updateEating(double deltaSeconds) {
        // While the server confirmation is pending, progress is frozen.
        if (waitingForEatConfirmation) return;
        // Switching slot, changing the item or filling hunger during the bite cancels it.
        if (!(inventory instanceof SurvivalInventory survivalInventory)
                || survivalInventory.selectedSlot() != eatingInventorySlot) {
            cancelEating();
            return;
        }
        ItemStack selected = survivalInventory.selectedStack();
        if (selected.isEmpty() || !selected.item().id().equals(eatingItemId)
                || !selected.item().food() || player.hunger() >= 20) {
            cancelEating();
            return;
        }
        // Example: 1.35 s to eat gives about 0.0123 per frame at 60 fps, roughly 81 frames.
        eatingProgress = Math.min(1.0, eatingProgress + deltaSeconds / EAT_DURATION_SECONDS);
        if (eatingProgress < 1.0) return;
        ItemDefinition food = selected.item();
        // Joined worlds wait for takeConsumedHungerUpdate in updateWorldFrame, which restores
        // hunger and clears eating.
        if (joinedMultiplayerWorld) {
            waitingForEatConfirmation = true;
            multiplayerSession.requestEatItem(eatingInventorySlot);
            return;
        }
        if (!survivalInventory.consumeSelected(food, 1)) {
            cancelEating();
            return;
        }
        // Offline eating removes one item, restores the food's hunger and saves the inventory.
        player.restoreHunger(food.hungerRestored());
        saveCurrentInventory();
        cancelEating();
    }

    /**
     * Eating is active exactly while an item id is set.
     */
    private boolean eatingActive() {
        return !eatingItemId.isBlank();
    }

    private void cancelEating() {
        eatingProgress = 0.0;
        eatingItemId = "";
        eatingInventorySlot = -1;
        waitingForEatConfirmation = false;
    }

    /**
     * False with no world loaded, so callers need no separate null check on world.
     */
    private boolean isSurvivalWorld() {
        return world != null && world.settings().gameMode() == WorldSettings.GameMode.SURVIVAL;
    }

    /**
     * Snaps yaw to the nearest whole degree, folds it into 0-359 and picks a quarter. Example: -90
     * becomes 270, WEST; 44.6 rounds to 45, EAST; 315 and above give SOUTH.
     */
    private static DoorFacing doorFacingForYaw(double yawDegrees) {
        double normalizedYaw = Math.floorMod((int) Math.round(yawDegrees), 360);
        if (normalizedYaw >= 45.0 && normalizedYaw < 135.0) return DoorFacing.EAST;
        if (normalizedYaw >= 135.0 && normalizedYaw < 225.0) return DoorFacing.NORTH;
        if (normalizedYaw >= 225.0 && normalizedYaw < 315.0) return DoorFacing.WEST;
        return DoorFacing.SOUTH;
    }

    /**
     * Used to turn placed devices toward the player.
     */
    private static DoorFacing oppositeFacing(DoorFacing facing) {
        return switch (facing) {
            case NORTH -> DoorFacing.SOUTH;
            case SOUTH -> DoorFacing.NORTH;
            case EAST -> DoorFacing.WEST;
            case WEST -> DoorFacing.EAST;
        };
    }

    /**
     * Only the rotation is captured; handling runs on the loop thread.
     */
    @Override
    public void mouseWheelMoved(MouseWheelEvent event) {
        int rotation = event.getWheelRotation();
        gameActions.add(() -> handleWheelInput(rotation));
    }

    /**
     * Routes the wheel by screen and open panel. During play with nothing open, each notch repeats
     * the wheel's bound action; a rotation of -3 presses it three times.
     */
    private void handleWheelInput(int rotation) {
        // Settings may use the wheel itself, for example over a slider; if so nothing else sees
        // it.
        if (this.screen == GameScreen.SETTINGS && this.menuUi.handleSettingsWheel(rotation)) {
            return;
        }
        // While trading, the wheel does nothing.
        if (this.screen == GameScreen.PLAYING) {
            if (this.farmerTradeOpen) {
                return;
            }
            if (this.cheatItemMenuOpen) {
                this.cheatItemMenu.handleWheel(rotation, this.display.getWidth(), this.display.getHeight());
            } else if (this.chatUi.isOpen()) {
                this.chatUi.handleWheel(rotation);
            } else if (this.inventoryOpen) {
                this.inventory.scrollOpen(rotation);
            } else {
                InputAction action = this.keyBindings.actionForWheel(rotation);
                int repetitions = Math.max(1, Math.abs(rotation));
                for (int index = 0; index < repetitions; index++) {
                    handleActionPressed(action);
                }
            }
        } else if (this.screen == GameScreen.SOCIAL) {
            // Social and server lists scroll against the current service snapshot, so their bounds
            // follow the latest data.
            this.socialUi.handleWheel(rotation, this.display.getWidth(), this.display.getHeight(),
                    this.socialService.snapshot());
        } else if (this.screen == GameScreen.SERVERS) {
            this.serverBrowserUi.handleWheel(rotation, this.display.getWidth(), this.display.getHeight(),
                    this.serverBrowserService.snapshot());
        }
    }

    /**
     * Hover positions update on the AWT thread so every panel highlights the right element; look
     * motion is queued separately.
     */
    @Override
    public void mouseMoved(MouseEvent event) {
        this.controllerCursorInitialized = false;
        this.menuUi.setMousePosition(event.getX(), event.getY());
        this.socialUi.setMousePosition(event.getX(), event.getY());
        this.serverBrowserUi.setMousePosition(event.getX(), event.getY());
        this.inventory.setMousePosition(event.getX(), event.getY());
        this.cheatItemMenu.handleMouseMoved(event.getX(), event.getY());
        this.farmerTradeUi.setMousePosition(event.getX(), event.getY());
        this.generatorUi.setMousePosition(event.getX(), event.getY());
        this.batteryUi.setMousePosition(event.getX(), event.getY());
        queueMouseLook(event);
    }

    /**
     * Slider and panel drags run on the loop thread; the drag also counts as look motion when
     * captured.
     */
    @Override
    public void mouseDragged(MouseEvent event) {
        this.controllerCursorInitialized = false;
        int mouseX = event.getX();
        int mouseY = event.getY();
        this.menuUi.setMousePosition(mouseX, mouseY);
        this.socialUi.setMousePosition(mouseX, mouseY);
        this.serverBrowserUi.setMousePosition(mouseX, mouseY);
        this.inventory.setMousePosition(mouseX, mouseY);
        this.cheatItemMenu.handleMouseMoved(mouseX, mouseY);
        this.farmerTradeUi.setMousePosition(mouseX, mouseY);
        this.generatorUi.setMousePosition(mouseX, mouseY);
        this.batteryUi.setMousePosition(mouseX, mouseY);
        this.gameActions.add(() -> {
            // A main-menu music drag applies live without saving; the save happens on release.
            if (this.screen == GameScreen.MAIN_MENU
                    && this.menuUi.handleMainMenuMusicDrag(mouseX, mouseY, this.display.getWidth())) {
                applyMainMenuMusicState(false);
            } else if (this.screen == GameScreen.SETTINGS
                    && this.menuUi.handleSettingsAudioDrag(mouseX, this.display.getWidth(), this.display.getHeight())) {
                applySoundSettingsPreview();
            } else if (this.screen == GameScreen.PLAYING && this.cheatItemMenuOpen) {
                this.cheatItemMenu.handleMouseDragged(mouseX, mouseY, this.display.getWidth(), this.display.getHeight());
            } else if (this.screen == GameScreen.PLAYING && this.chatUi.isOpen()) {
                this.chatUi.handleMouseDragged(mouseY, this.display.getWidth(), this.display.getHeight());
            } else if (this.screen == GameScreen.PLAYING && this.inventoryOpen) {
                this.inventory.handleMouseDragged(mouseX, mouseY, this.display.getWidth(), this.display.getHeight());
            }
        });
        queueMouseLook(event);
    }

    /**
     * Coordinates and button are read now; handling is queued for the loop thread.
     */
    @Override
    public void mouseReleased(MouseEvent event) {
        int mouseX = event.getX();
        int mouseY = event.getY();
        int button = event.getButton();
        this.gameActions.add(() -> handleMouseReleased(mouseX, mouseY, button));
    }

    /**
     * Ends drags and inventory clicks, or releases a bound action when no panel claims the button.
     */
    private void handleMouseReleased(int mouseX, int mouseY, int button) {
        // Releasing the main-menu music slider saves the new level.
        if (this.screen == GameScreen.MAIN_MENU && this.menuUi.finishMainMenuMusicDrag()) {
            applyMainMenuMusicState(true);
            return;
        }
        // A settings slider release only ends the drag; the value stays a preview until Apply.
        if (this.screen == GameScreen.SETTINGS && this.menuUi.finishSettingsAudioDrag()) {
            return;
        }
        if (this.screen == GameScreen.PLAYING && this.farmerTradeOpen) {
            return;
        }
        if (this.screen == GameScreen.PLAYING && this.cheatItemMenuOpen) {
            this.cheatItemMenu.handleMouseReleased();
            return;
        }
        if (this.screen == GameScreen.PLAYING && this.chatUi.isOpen()) {
            this.chatUi.handleMouseReleased();
            return;
        }
        if (this.screen == GameScreen.PLAYING && this.inventoryOpen) {
            this.inventory.handleMouseReleased(mouseX, mouseY,
                    this.display.getWidth(), this.display.getHeight(), button);
            // Dropping a stack outside the panel throws it into the world or asks the server;
            // otherwise the edit is sent when ready.
            if (this.inventory instanceof SurvivalInventory survivalInventory) {
                SurvivalInventory.DroppedStack droppedStack = survivalInventory.takeDroppedStack();
                if (droppedStack != null) {
                    dropInventoryStack(droppedStack);
                } else {
                    synchronizeSurvivalInventoryEditIfReady();
                }
            }
            return;
        }
        // No panel took the release, so the bound action is released.
        this.input.setMouseButton(button, false);
        handleActionReleased(this.keyBindings.actionForMouseButton(button));
    }

    @Override
    public void mouseClicked(MouseEvent event) {
    }

    @Override
    public void mouseEntered(MouseEvent event) {
    }

    @Override
    public void mouseExited(MouseEvent event) {
    }

    /**
     * Runs every queued action in order; actions queued during the drain also run before the loop
     * moves on.
     */
    private void drainGameActions() {
        Runnable action;
        while ((action = this.gameActions.poll()) != null) {
            action.run();
        }
    }

    /**
     * Follows authentication changes: applies the account skin and cape once after success, and on
     * a new failure unloads any world and returns to the menu with the status message.
     */
    private void updateAuthenticationState() {
        GameAuthentication.State currentState = this.authentication.state();
        if (currentState == GameAuthentication.State.AUTHENTICATED && !this.authenticatedSkinApplied) {
            BufferedImage accountSkin = this.authentication.accountSkin();
            if (accountSkin != null) {
                this.skinRenderer.setSkin(accountSkin);
            }
            this.skinRenderer.setCape(this.authentication.equippedCape());
            this.inventory.setPlayerName(this.authentication.username());
            this.authenticatedSkinApplied = true;
            this.menuUi.clearErrorMessage();
            // Presence reflects where the player is: the main menu, or the loaded world.
            if (this.world == null) {
                this.socialService.setMainMenuPresence();
            } else {
                updateWorldPresence();
            }
        }
        // Fires only on the change into FAILED, since the observed state is remembered at the end.
        if (currentState == GameAuthentication.State.FAILED
                && this.observedAuthenticationState != GameAuthentication.State.FAILED) {
            cancelWorldLoading();
            saveAndUnloadCurrentWorld();
            this.input.releaseAll();
            this.inventoryOpen = false;
            this.screen = GameScreen.MAIN_MENU;
            setMouseCaptured(false);
            this.menuUi.setErrorMessage(this.authentication.statusMessage());
        }
        this.observedAuthenticationState = currentState;
    }

    /**
     * Starts a join once the social service has an offer with a ready connection, a ticket and a
     * session id; takeJoinOffer consumes it so it is used once.
     */
    private void updateMultiplayerJoinOffer() {
        MultiplayerJoinOffer offer = this.socialService.joinOffer();
        if (!offer.connectionReady() || offer.ticket().isBlank() || offer.sessionId().isBlank()) {
            return;
        }
        beginRemoteWorldJoin(this.socialService.takeJoinOffer());
    }

    private void applyPendingMouseLook() {
        // The deltas are drained even when not applied, so motion made in menus is thrown away
        // rather than applied later.
        int deltaX = this.pendingMouseDeltaX.getAndSet(0);
        int deltaY = this.pendingMouseDeltaY.getAndSet(0);
        if (this.player == null || this.screen != GameScreen.PLAYING
                || this.inventoryOpen || !this.mouseCaptured
                || (deltaX == 0 && deltaY == 0)) {
            return;
        }
        this.player.turn(deltaX * LOOK_SENSITIVITY, deltaY * LOOK_SENSITIVITY);
    }

    /**
     * Polls the controller each frame. A disconnected pad clears movement and actions; menus and
     * panels drive the cursor; otherwise the pad plays directly.
     */
    private void updateController(double deltaSeconds) {
        ControllerManager.Update update = this.controllerManager.poll();
        showControllerEvents(update.connectionEvents());
        ControllerState previousController = this.controllerState;
        this.controllerState = update.current();
        // When the active joystick changes, buttons held on the old one are released at the cursor
        // so no drag stays stuck.
        if (previousController.connected()
                && previousController.joystickId() != this.controllerState.joystickId()) {
            releaseControllerPointer(previousController);
        }
        if (!this.controllerState.connected()) {
            this.input.setControllerMovement(0.0, 0.0);
            clearControllerGameplayActions();
            this.controllerCursorInitialized = false;
            return;
        }

        // In cursor mode, gameplay movement and held actions from the pad are cleared so they
        // cannot leak into play.
        if (controllerUsesCursor()) {
            this.input.setControllerMovement(0.0, 0.0);
            clearControllerGameplayActions();
            updateControllerCursor(update, deltaSeconds);
            return;
        }
        this.controllerCursorInitialized = false;
        updateControllerGameplay(update, deltaSeconds);
    }

    private void updateControllerGameplay(ControllerManager.Update update, double deltaSeconds) {
        ControllerState current = update.current();
        // Stick Y is negated so pushing up moves forward.
        this.input.setControllerMovement(current.leftX(), -current.leftY());
        // Controller held states are rebuilt each frame from the buttons currently down.
        synchronizeControllerActionStates(current);
        // Look scales with frame time so the turn rate is the same at any frame rate.
        if (this.player != null && (current.rightX() != 0.0 || current.rightY() != 0.0)) {
            this.player.turn(
                    current.rightX() * deltaSeconds * CONTROLLER_LOOK_SPEED,
                    current.rightY() * deltaSeconds * CONTROLLER_VERTICAL_LOOK_SPEED);
        }
        // Edges call the same press and release handlers as keys and mouse buttons.
        for (ControllerButton button : ControllerButton.values()) {
            InputAction action = this.controllerBindings.action(button);
            if (update.pressed(button)) {
                handleActionPressed(action);
            }
            if (update.released(button)) {
                handleActionReleased(action);
            }
        }
    }

    /**
     * For each action, marks it down when any button bound to it is held.
     */
    private void synchronizeControllerActionStates(ControllerState state) {
        for (InputAction action : InputAction.values()) {
            boolean down = false;
            for (ControllerButton button : ControllerButton.values()) {
                if (state.down(button) && this.controllerBindings.action(button) == action) {
                    down = true;
                    break;
                }
            }
            this.input.setControllerAction(action, down);
        }
    }

    /**
     * Also ends break and use holds, in case a controller button was holding them.
     */
    private void clearControllerGameplayActions() {
        for (InputAction action : InputAction.values()) {
            this.input.setControllerAction(action, false);
        }
        handleActionReleased(InputAction.BREAK_ATTACK);
        handleActionReleased(InputAction.USE_PLACE);
    }

    /**
     * Sends mouse releases for face buttons still held on the old device, and only once the
     * controller cursor exists.
     */
    private void releaseControllerPointer(ControllerState previousController) {
        if (!this.controllerCursorInitialized) {
            return;
        }
        int cursorX = (int) Math.round(this.controllerCursorX);
        int cursorY = (int) Math.round(this.controllerCursorY);
        if (previousController.down(ControllerButton.SOUTH)) {
            handleMouseReleased(cursorX, cursorY, MouseEvent.BUTTON1);
        }
        if (previousController.down(ControllerButton.WEST)) {
            handleMouseReleased(cursorX, cursorY, MouseEvent.BUTTON3);
        }
    }

    /**
     * The pad steers a cursor rather than the camera whenever a UI needs pointing or the mouse is
     * not captured.
     */
    private boolean controllerUsesCursor() {
        return this.screen != GameScreen.PLAYING
                || this.inventoryOpen
                || this.chatUi.isOpen()
                || this.cheatItemMenuOpen
                || !this.mouseCaptured;
    }

    /**
     * Moves the controller cursor and turns its buttons into clicks. South is the left button,
     * West the right, East back, North inventory and Start pause.
     */
    private void updateControllerCursor(ControllerManager.Update update, double deltaSeconds) {
        int width = Math.max(1, this.display.getWidth());
        int height = Math.max(1, this.display.getHeight());
        // The cursor appears in the centre only after the first stick or button activity, so an
        // idle pad does not cover the menus.
        if (!this.controllerCursorInitialized) {
            if (!hasControllerUiActivity(update)) {
                return;
            }
            this.controllerCursorX = width * 0.5;
            this.controllerCursorY = height * 0.5;
            this.controllerCursorInitialized = true;
        }

        ControllerState current = update.current();
        // Stick and d-pad add together; d-pad up is -1 to match screen Y, which grows downward.
        double horizontal = current.leftX();
        double vertical = current.leftY();
        if (current.down(ControllerButton.DPAD_LEFT)) {
            horizontal -= 1.0;
        }
        if (current.down(ControllerButton.DPAD_RIGHT)) {
            horizontal += 1.0;
        }
        if (current.down(ControllerButton.DPAD_UP)) {
            vertical -= 1.0;
        }
        if (current.down(ControllerButton.DPAD_DOWN)) {
            vertical += 1.0;
        }
        // Clamped to the canvas. Example: full deflection for a 0.016 s frame moves about 12
        // pixels.
        this.controllerCursorX = Math.max(0.0, Math.min(width - 1.0,
                this.controllerCursorX + horizontal * deltaSeconds * CONTROLLER_CURSOR_SPEED));
        this.controllerCursorY = Math.max(0.0, Math.min(height - 1.0,
                this.controllerCursorY + vertical * deltaSeconds * CONTROLLER_CURSOR_SPEED));
        // Hover positions follow the cursor, just as they follow mouse motion.
        syncControllerCursor();

        int cursorX = (int) Math.round(this.controllerCursorX);
        int cursorY = (int) Math.round(this.controllerCursorY);
        // On the death screen South respawns instead of clicking.
        if (this.screen == GameScreen.DEAD && update.pressed(ControllerButton.SOUTH)) {
            respawnPlayer();
            return;
        }
        if (update.pressed(ControllerButton.SOUTH)) {
            handleMousePressed(cursorX, cursorY, MouseEvent.BUTTON1);
        }
        if (update.released(ControllerButton.SOUTH)) {
            handleMouseReleased(cursorX, cursorY, MouseEvent.BUTTON1);
        }
        if (update.pressed(ControllerButton.WEST)) {
            handleMousePressed(cursorX, cursorY, MouseEvent.BUTTON3);
        }
        if (update.released(ControllerButton.WEST)) {
            handleMouseReleased(cursorX, cursorY, MouseEvent.BUTTON3);
        }
        // Holding South drags sliders and stacks the same way mouse motion with a button down
        // does.
        handleControllerPointerDrag(current, cursorX, cursorY);
        updateControllerScrolling(update, deltaSeconds);
        // North opens the inventory only during play; Start toggles pause or closes the inventory.
        if (update.pressed(ControllerButton.EAST)) {
            handleControllerBack();
        }
        if (this.screen == GameScreen.PLAYING && update.pressed(ControllerButton.NORTH)) {
            toggleInventory();
        }
        if (update.pressed(ControllerButton.START)) {
            if (this.screen == GameScreen.PAUSED) {
                resumeGame();
            } else if (this.screen == GameScreen.PLAYING) {
                if (this.inventoryOpen) {
                    toggleInventory();
                } else {
                    openPauseMenu();
                }
            }
        }
    }

    /**
     * Stick or any button edge counts as activity. Right-stick X is not checked, so it alone does
     * not show the cursor.
     */
    private static boolean hasControllerUiActivity(ControllerManager.Update update) {
        ControllerState current = update.current();
        if (current.leftX() != 0.0 || current.leftY() != 0.0 || current.rightY() != 0.0) {
            return true;
        }
        for (ControllerButton button : ControllerButton.values()) {
            if (update.pressed(button) || update.released(button)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drag handling for the controller cursor while South is held during play, matching
     * mouseDragged's in-game branches.
     */
    private void handleControllerPointerDrag(ControllerState current, int cursorX, int cursorY) {
        if (current.down(ControllerButton.SOUTH) && this.screen == GameScreen.PLAYING) {
            if (this.cheatItemMenuOpen) {
                this.cheatItemMenu.handleMouseDragged(cursorX, cursorY,
                        this.display.getWidth(), this.display.getHeight());
            } else if (this.chatUi.isOpen()) {
                this.chatUi.handleMouseDragged(cursorY,
                        this.display.getWidth(), this.display.getHeight());
            } else if (this.inventoryOpen) {
                this.inventory.handleMouseDragged(cursorX, cursorY,
                        this.display.getWidth(), this.display.getHeight());
            }
        }
    }

    /**
     * Scrolls one step on a bumper press or while the right stick is past the dead zone, repeating
     * every 0.16 s; letting go resets the timer so the next push scrolls at once.
     */
    private void updateControllerScrolling(ControllerManager.Update update, double deltaSeconds) {
        this.controllerScrollRepeatTimer = Math.max(0.0,
                this.controllerScrollRepeatTimer - deltaSeconds);
        int direction = 0;
        if (update.pressed(ControllerButton.RIGHT_BUMPER)) {
            direction = 1;
        } else if (update.pressed(ControllerButton.LEFT_BUMPER)) {
            direction = -1;
        } else if (update.current().rightY() > CONTROLLER_SCROLL_DEADZONE) {
            direction = 1;
        } else if (update.current().rightY() < -CONTROLLER_SCROLL_DEADZONE) {
            direction = -1;
        }
        if (direction != 0 && this.controllerScrollRepeatTimer <= 0.0) {
            handleWheelInput(direction);
            this.controllerScrollRepeatTimer = 0.16;
        } else if (direction == 0) {
            // Idle input clears the timer.
            this.controllerScrollRepeatTimer = 0.0;
        }
    }

    /**
     * Sends the controller cursor to every panel as its hover position.
     */
    private void syncControllerCursor() {
        int cursorX = (int) Math.round(this.controllerCursorX);
        int cursorY = (int) Math.round(this.controllerCursorY);
        this.menuUi.setMousePosition(cursorX, cursorY);
        this.socialUi.setMousePosition(cursorX, cursorY);
        this.serverBrowserUi.setMousePosition(cursorX, cursorY);
        this.inventory.setMousePosition(cursorX, cursorY);
        this.cheatItemMenu.handleMouseMoved(cursorX, cursorY);
        this.farmerTradeUi.setMousePosition(cursorX, cursorY);
        this.generatorUi.setMousePosition(cursorX, cursorY);
        this.batteryUi.setMousePosition(cursorX, cursorY);
    }

    /**
     * Back closes the open panel during play, else pauses; elsewhere a synthetic Escape goes
     * through the keyboard handler so each screen backs out in its own way.
     */
    private void handleControllerBack() {
        if (this.screen == GameScreen.PLAYING) {
            if (this.cheatItemMenuOpen) {
                closeCheatItemMenu();
            } else if (this.inventoryOpen) {
                toggleInventory();
            } else if (this.chatUi.isOpen()) {
                // Chat handles Escape itself, which closes it.
                KeyEvent escape = new KeyEvent(this.display, KeyEvent.KEY_PRESSED,
                        System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED);
                handleKeyPressed(escape);
            } else {
                openPauseMenu();
            }
            return;
        }
        KeyEvent escape = new KeyEvent(this.display, KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED);
        handleKeyPressed(escape);
    }

    /**
     * Announces connects and disconnects as notifications.
     */
    private void showControllerEvents(List<ControllerManager.ConnectionEvent> events) {
        for (ControllerManager.ConnectionEvent event : events) {
            showNotification(event.type().displayName()
                    + (event.connected() ? " connected." : " disconnected."));
        }
    }

    /**
     * One fixed simulation step: truck driving or on-foot movement, survival needs and cactus
     * damage, damage feedback, then swing decay.
     */
    private void updateSimulation(double deltaSeconds) {
        if (this.world == null || this.player == null) {
            return;
        }
        // The world's rider list is the source of truth for seating.
        TruckRiderState truckRider = this.world.truckRiderState(this.authentication.accountId()).orElse(null);
        // The exit wait ends once the world no longer lists the player as a rider.
        if (truckRider == null) {
            this.awaitingVehicleExitSnapshot = false;
        }
        // While riding, the player copies the seat; only the driver's input steers.
        if (truckRider != null && !this.awaitingVehicleExitSnapshot) {
            this.player.useVehicleSeat(truckRider.truckId(), truckRider.position(), truckRider.yawDegrees());
            if (this.screen == GameScreen.PLAYING && !this.inventoryOpen
                    && truckRider.seat() == TruckSeat.DRIVER) {
                // Throttle and steering accept either the movement keys or the vehicle keys, plus
                // the controller stick.
                double throttle = axis(
                        InputAction.MOVE_FORWARD, InputAction.MOVE_BACKWARD,
                        InputAction.VEHICLE_ACCELERATE, InputAction.VEHICLE_REVERSE,
                        this.input.controllerMoveForward());
                double steering = axis(
                        InputAction.MOVE_RIGHT, InputAction.MOVE_LEFT,
                        InputAction.VEHICLE_STEER_RIGHT, InputAction.VEHICLE_STEER_LEFT,
                        this.input.controllerMoveX());
                // Joined drivers send input to the host; offline driving updates the truck
                // directly.
                if (this.joinedMultiplayerWorld) {
                    this.multiplayerSession.requestVehicleInput(truckRider.truckId(), throttle, steering);
                } else {
                    this.world.controlTruck(truckRider.truckId(), this.authentication.accountId(), throttle, steering);
                }
            }
        } else if (truckRider == null && this.player.usingVehicleSeat()) {
            // The world dropped the seat, so the player leaves it without a new position.
            this.player.leaveVehicle(null);
        }
        // The player moves only on foot and with the inventory closed.
        if (this.screen == GameScreen.PLAYING && !this.inventoryOpen && truckRider == null) {
            // Cheat flight is revoked as soon as it would no longer be allowed.
            if (this.joinedMultiplayerWorld || !this.world.settings().canUseCheats()) {
                this.cheatFlightAllowed = false;
            }
            this.player.setFlightAllowed(localFlightAllowed());
            this.player.update(deltaSeconds, this.input, this.world);
            // Runs after movement so the coordinate never stays past the seam for more than one
            // step.
            wrapRingWorldPlayer();
        }
        if (this.screen == GameScreen.PLAYING && isSurvivalWorld()) {
            // Hunger and related needs run only in survival; the flag is true while the player is
            // actively in play.
            this.player.updateSurvivalNeeds(deltaSeconds, !this.inventoryOpen && this.mouseCaptured);
            updateCactusDamage(deltaSeconds);
            // Death is handled at most once, since handlePlayerDeath checks the DEAD screen.
            if (this.player.dead()) {
                handlePlayerDeath();
            }
        }
        // Damage feedback keeps fading on the death screen too.
        if (this.screen == GameScreen.PLAYING || this.screen == GameScreen.DEAD) {
            this.player.updateDamageFeedback(deltaSeconds);
        }
        // Example: a swing of 1.0 reaches 0 after about 0.26 s.
        this.handSwing = Math.max(0.0, this.handSwing - deltaSeconds * 3.8);
    }

    /**
     * Per-frame world work, in order: the session inbox, chunk loading, entity ticks, time, rift
     * entry, the raycast, held actions, block physics, containers, item pickup, a second raycast,
     * panel checks and autosave.
     */
    private void updateWorldFrame(double deltaSeconds) {
        if (world == null || player == null) {
            return;
        }

        // Rift cooldown counts down before the entry check below.
        riftTravelCooldownSeconds = Math.max(0.0, riftTravelCooldownSeconds - deltaSeconds);
        multiplayerSession.setHostedSessionId(socialService.hostedSessionId());
        // The session sends local state and collects remote events; everything taken below comes
        // from this tick.
        multiplayerSession.tick(world, player, selectedVisibleItem(), handSwing, deltaSeconds);
        WorldSoundEvent worldSoundEvent;
        // Remote sounds are played locally only, not broadcast again.
        while ((worldSoundEvent = multiplayerSession.takeWorldSoundEvent()) != null) {
            playWorldSound(worldSoundEvent);
        }
        // Local commands are offered only offline with cheats on; the player names drive
        // completion.
        chatUi.setCommandContext(world.settings().canUseCheats() && !joinedMultiplayerWorld, onlinePlayerNames());
        for (ChatMessage message : multiplayerSession.takeChatMessages()) {
            chatUi.addMessage(message);
        }
        // Teleports from the host drop the target and any mining, since both refer to the old
        // position.
        PlayerTeleport teleport = multiplayerSession.takeTeleportUpdate();
        if (teleport != null) {
            player.teleport(teleport.x(), teleport.y(), teleport.z());
            target = RaycastHit.miss();
            resetMining(true);
            showNotification("Teleported by the world owner.");
        }
        // A successful exit places the player and keeps the wait until the rider list catches up;
        // a refused exit re-syncs the seat.
        VehicleExitUpdate vehicleExit = multiplayerSession.takeVehicleExitUpdate();
        if (vehicleExit != null) {
            if (vehicleExit.successful()) {
                awaitingVehicleExitSnapshot = true;
                player.leaveVehicle(new Vec3(vehicleExit.x(), vehicleExit.y(), vehicleExit.z()));
            } else {
                awaitingVehicleExitSnapshot = false;
                synchronizeMountedPlayer();
            }
            showNotification(vehicleExit.successful() ? "Left the truck." : "Vehicle seat synchronized.");
        }
        chatUi.update(deltaSeconds);
        // Host rule changes update the local copy of the world settings.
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
        // A negative value means no update; zero means the server answered without restoring
        // hunger; either way eating ends.
        int consumedHunger = multiplayerSession.takeConsumedHungerUpdate();
        if (consumedHunger >= 0) {
            if (consumedHunger > 0) {
                player.restoreHunger(consumedHunger);
            }
            cancelEating();
        }
        // Single-player survival skips night locally; joined and hosted worlds get sleep status
        // from the session instead.
        if (isSurvivalWorld() && !joinedMultiplayerWorld && !multiplayerSession.hosting()) {
            updateOfflineSleep(deltaSeconds);
        } else {
            offlineSleepCountdown = -1.0;
        }
        if (joinedMultiplayerWorld) {
            // Container snapshots from the server replace the local copy, refresh the open panel,
            // or open a pending request if it still fits.
            BlockContainerSnapshot containerUpdate = multiplayerSession.takeContainerUpdate();
            if (containerUpdate != null) {
                world.replaceNetworkContainer(containerUpdate);
                if (openContainerPosition() != null && containerUpdate.position().equals(openContainerPosition())) {
                    refreshPlayerContainer(containerUpdate);
                } else if (!playerContainerOpen()
                        && pendingRemoteContainerPosition != null
                        && containerUpdate.position().equals(pendingRemoteContainerPosition)
                        && screen == GameScreen.PLAYING
                        && !inventoryOpen) {
                    // Pending request consumed, so later snapshots for the same block do not
                    // reopen it.
                    pendingRemoteContainerPosition = null;
                    String title = pendingRemoteContainerTitle;
                    pendingRemoteContainerTitle = "";
                    openPlayerContainer(containerUpdate, title);
                }
            }
            // Server inventory waits while the cursor holds a stack, so a drag in progress is not
            // overwritten.
            if (inventory instanceof SurvivalInventory survivalInventory) {
                SavedSurvivalInventory inventoryUpdate = multiplayerSession.takeSurvivalInventoryUpdate();
                if (inventoryUpdate != null) {
                    pendingSurvivalInventoryUpdate = inventoryUpdate;
                }
                if (!survivalInventory.hasCursorStack() && pendingSurvivalInventoryUpdate != null) {
                    survivalInventory.restore(pendingSurvivalInventoryUpdate);
                    pendingSurvivalInventoryUpdate = null;
                }
            }
        }
        // Trade results are shown only if the trade panel is still open.
        NpcTradeResult npcTradeResult = multiplayerSession.takeNpcTradeResult();
        if (npcTradeResult != null && farmerTradeOpen) {
            farmerTradeUi.setStatus(npcTradeResult.message());
        }
        renderer.setRemotePlayers(multiplayerSession.remotePlayers());
        // Losing a joined connection unloads the world and shows the session status on the main
        // menu.
        if (joinedMultiplayerWorld && !multiplayerSession.connected()) {
            String disconnectMessage = multiplayerSession.status();
            saveAndUnloadCurrentWorld();
            socialService.setMainMenuPresence();
            screen = GameScreen.MAIN_MENU;
            setMouseCaptured(false);
            menuUi.setErrorMessage(disconnectMessage);
            return;
        }
        // Hosts republish presence when their transport details change.
        if (multiplayerSession.hosting() && multiplayerSession.transportRevision() != publishedTransportRevision) {
            updateWorldPresence();
        }
        if (joinedMultiplayerWorld || multiplayerSession.hosting()) {
            socialService.updateWorldPlayerCount(multiplayerSession.playerCount());
        }
        // Chunks load around the player's feet each frame.
        world.updateLoadedChunks(player.feetPosition());
        // Offline worlds and hosts run entity logic with every player position; joined clients get
        // entities from the host.
        if (!joinedMultiplayerWorld) {
            List<Vec3> entityPlayerPositions = new ArrayList<>();
            entityPlayerPositions.add(player.feetPosition());
            for (RemotePlayerView remotePlayer : multiplayerSession.remotePlayers()) {
                entityPlayerPositions.add(remotePlayer.player().feetPosition());
            }
            world.tickEntities(entityPlayerPositions, deltaSeconds);
            // Rifts update only in offline worlds that are not hosted.
            if (!multiplayerSession.hosting()) {
                world.tickRifts(entityPlayerPositions, deltaSeconds);
            }
        }
        synchronizeMountedPlayer();
        updateAnimalAudio(deltaSeconds);
        if (screen == GameScreen.PLAYING) {
            world.tickTime(deltaSeconds);
        }
        // Entering a rift unloads the world, so the frame stops here.
        if (screen == GameScreen.PLAYING && riftTravelCooldownSeconds <= 0.0 && !player.usingVehicleSeat()) {
            RiftSnapshot activeRift = world.touchingRift(player.feetPosition()).orElse(null);
            if (activeRift != null) {
                beginRiftTravel(activeRift);
                return;
            }
        }
        // Raycast before held actions so mining uses the current view.
        target = world.raycast(player.eyePosition(), player.forwardVector(), GameConfig.INTERACTION_RANGE);
        updateWiringPreview();
        updateHeldActions(deltaSeconds);
        // Block physics runs after actions, so a placed or broken block reacts the same frame.
        world.tickBlockPhysics(deltaSeconds);
        refreshOpenSurvivalContainer();
        // Offline survival collects drops near the player's middle height, adding what fits.
        if (screen == GameScreen.PLAYING
                && !joinedMultiplayerWorld
                && !inventoryOpen
                && inventory instanceof SurvivalInventory survivalInventory) {
            world.collectDroppedItems(player.x(), player.y() + 0.72, player.z(), survivalInventory::addUpTo);
        }
        // Cast again after physics and pickup, so the rendered target matches the changed blocks.
        target = world.raycast(player.eyePosition(), player.forwardVector(), GameConfig.INTERACTION_RANGE);
        updateWiringPreview();
        // Generator and battery panels close when their block is gone or replaced.
        if (generatorUiOpen && (generatorUi.generator() == null
                || (!world.getBlock(generatorUi.generator().x(), generatorUi.generator().y(), generatorUi.generator().z()).isPowerGenerator()
                && !world.getBlock(generatorUi.generator().x(), generatorUi.generator().y(), generatorUi.generator().z()).isWindTurbine()))) {
            closeGeneratorUi();
        }
        if (batteryUiOpen && (batteryUi.battery() == null
                || !world.getBlock(batteryUi.battery().x(), batteryUi.battery().y(), batteryUi.battery().z()).isPowerBattery())) {
            closeBatteryUi();
        }
        // Offline and hosted worlds save chunks, the player and the inventory every 10 s.
        autosaveTimer += deltaSeconds;
        if (!joinedMultiplayerWorld && autosaveTimer >= 10.0) {
            world.saveModifiedChunks();
            world.savePlayer(player.snapshot());
            saveCurrentInventory();
            autosaveTimer = 0.0;
        }
    }

    /**
     * Plays and broadcasts a hurt sound for pigs and cows; other types and misses are silent.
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
        // The sound is placed at half the entity's height.
        emitWorldSound(new WorldSoundEvent(
                soundType,
                result.entity().x(),
                result.entity().y() + result.entity().type().height() * 0.5,
                result.entity().z()
        ));
    }

    /**
     * Plays locally and sends to other players; remote events use playWorldSound alone.
     */
    private void emitWorldSound(WorldSoundEvent event) {
        playWorldSound(event);
        multiplayerSession.broadcastWorldSound(event);
    }

    /**
     * Maps a world sound to its resource; block breaks play at 0.78 gain, the rest at 1.0, all
     * within 32 blocks.
     */
    private void playWorldSound(WorldSoundEvent event) {
        if (event == null || player == null) {
            return;
        }
        String resource = switch (event.type()) {
            case BLOCK_BREAK -> "/audio/sfx/block-break.mp3";
            case PIG_HURT -> "/audio/sfx/pig-hurt.mp3";
            case COW_HURT -> "/audio/sfx/cow-hurt.mp3";
        };
        double baseGain = event.type() == WorldSoundType.BLOCK_BREAK ? 0.78 : 1.0;
        playPositionedSound(resource, event.x(), event.y(), event.z(), baseGain, 32.0);
    }

    /**
     * Plays a sound with distance falloff and stereo pan. Nothing plays at or beyond the maximum
     * distance.
     */
    private void playPositionedSound(String resource, double x, double y, double z, double baseGain, double maximumDistance) {
        if (player == null) {
            return;
        }
        // Distance is measured from the listener's eye height.
        double dx = x - player.x();
        double dy = y - (player.y() + GameConfig.PLAYER_EYE_HEIGHT);
        double dz = z - player.z();
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (distance >= maximumDistance) {
            return;
        }
        // Example: 16 blocks away with a 32 limit gives 0.5^1.2, about 0.44 gain.
        double attenuation = Math.pow(1.0 - distance / maximumDistance, 1.2);
        soundEffectPlayer.play(resource, baseGain * attenuation, soundPan(dx, dz));
    }

    /**
     * Stereo pan in -1..1 from the source's horizontal offset, projected onto the perpendicular of
     * the view direction in the XZ plane.
     */
    private double soundPan(double sourceDeltaX, double sourceDeltaZ) {
        double horizontalDistance = Math.hypot(sourceDeltaX, sourceDeltaZ);
        // Sources straight above or below get a centred pan.
        if (horizontalDistance < 0.0001 || player == null) {
            return 0.0;
        }
        Vec3 forward = player.forwardVector();
        double forwardX = forward.x();
        double forwardZ = forward.z();
        // Front-facing third person turns the view around, so the sides swap.
        if (cameraMode == CameraMode.THIRD_PERSON_FRONT) {
            forwardX = -forwardX;
            forwardZ = -forwardZ;
        }
        double forwardLength = Math.hypot(forwardX, forwardZ);
        if (forwardLength < 0.0001) {
            return 0.0;
        }
        // Perpendicular of the view in the XZ plane. For a view along +Z it is +X, so a source at
        // dx=3, dz=0 gives 1 times 1.1, clamped to 1.
        double rightX = forwardZ / forwardLength;
        double rightZ = -forwardX / forwardLength;
        double pan = (sourceDeltaX * rightX + sourceDeltaZ * rightZ) / horizontalDistance;
        return Math.max(-1.0, Math.min(1.0, pan * 1.1));
    }

    /**
     * Random calls for pigs and cows. Each animal has its own countdown, a global 1.1 s cooldown
     * stops calls from overlapping, and timers for animals that are gone are removed.
     */
    private void updateAnimalAudio(double deltaSeconds) {
        animalAudioScanTimer += deltaSeconds;
        animalSoundGlobalCooldown = Math.max(0.0, animalSoundGlobalCooldown - deltaSeconds);
        // Time adds up in 0.25 s batches, and the whole batch is subtracted at once.
        if (animalAudioScanTimer < ANIMAL_AUDIO_SCAN_SECONDS) {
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
            // A new animal gets a fresh random interval, minus the elapsed batch.
            double timer = animalSoundTimers.computeIfAbsent(entity.id(), unused -> nextAnimalSoundSeconds(entity.type())) - elapsed;
            if (timer <= 0.0) {
                double dx = entity.x() - player.x();
                double dy = entity.y() + entity.type().eyeHeight() - (player.y() + GameConfig.PLAYER_EYE_HEIGHT);
                double dz = entity.z() - player.z();
                // A timer that runs out always restarts, but the call is heard only when in range
                // and outside the cooldown.
                if (animalSoundGlobalCooldown <= 0.0 && dx * dx + dy * dy + dz * dz < ANIMAL_AUDIO_MAX_DISTANCE * ANIMAL_AUDIO_MAX_DISTANCE) {
                    String resource = entity.type() == EntityType.COW ? "/audio/sfx/cow-moo.mp3" : "/audio/sfx/pig-oink.mp3";
                    playPositionedSound(resource, entity.x(), entity.y() + entity.type().eyeHeight(), entity.z(), 0.75, ANIMAL_AUDIO_MAX_DISTANCE);
                    animalSoundGlobalCooldown = 1.1;
                }
                timer = nextAnimalSoundSeconds(entity.type());
            }
            animalSoundTimers.put(entity.id(), timer);
        }
        // Animals no longer listed are dropped, so the map tracks only current ones.
        animalSoundTimers.keySet().removeIf(entityId -> !activeAnimals.contains(entityId));
    }

    /**
     * Cows wait 10-28 s between calls, pigs 8-23 s.
     */
    private double nextAnimalSoundSeconds(EntityType type) {
        double minimum = type == EntityType.COW ? 10.0 : 8.0;
        double range = type == EntityType.COW ? 18.0 : 15.0;
        return minimum + animalAudioRandom.nextDouble() * range;
    }

    /**
     * Renders one frame on whichever canvas is active; a GPU failure falls back to CPU instead of
     * ending the loop.
     */
    private void render() {
        if (!display.isDisplayable()) {
            return;
        }
        if (display instanceof GpuGameCanvas gpuCanvas) {
            try {
                gpuCanvas.render();
            } catch (Throwable failure) {
                handleGpuFailure(failure);
            }
            return;
        }
        renderCpuFrame();
    }

    /**
     * CPU path: draws into a triple-buffered strategy and repeats when AWT reports restored or
     * lost contents, per the BufferStrategy contract.
     */
    private void renderCpuFrame() {
        BufferStrategy bufferStrategy = display.getBufferStrategy();
        if (bufferStrategy == null) {
            try {
                // The canvas may not be ready for a buffer strategy yet; the frame is skipped and
                // the call retried next frame.
                display.createBufferStrategy(3);
            } catch (IllegalStateException ignored) {
                // The canvas is not ready for a buffer strategy yet.
            }
            return;
        }

        // Sizes are at least 1 so drawing code never gets a zero-size canvas.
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
                // Without a world, a gradient backdrop and the menu showcase sit behind the menus.
                drawFallbackBackground(graphics, width, height);
                if (screen != GameScreen.LOADING) {
                    mainMenuShowcase.draw(graphics, width, height);
                }
            }

            // Interface is drawn over the scene in both cases.
            drawInterface(graphics, width, height);
            graphics.dispose();

            // Repeats until the buffer contents survive showing.
            if (!bufferStrategy.contentsRestored()) {
                bufferStrategy.show();
                if (!bufferStrategy.contentsLost()) {
                    return;
                }
            }
        } while (true);
    }

    /**
     * GPU callback: the 3D scene is prepared as a GpuFrame, while weather, outlines and the
     * interface are drawn into a transparent ARGB overlay that the OpenGL renderer puts over it.
     */
    private void renderGpuFrame(OpenGlFrameRenderer openGlRenderer, int framebufferWidth, int framebufferHeight) {
        int width = Math.max(1, display.getWidth());
        int height = Math.max(1, display.getHeight());
        ensureGpuOverlay(width, height);
        int[] overlayPixels = ((DataBufferInt) gpuOverlayImage.getRaster().getDataBuffer()).getData();
        // The overlay is reused, so it is cleared to transparent each frame.
        Arrays.fill(overlayPixels, 0);

        Graphics2D graphics = gpuOverlayImage.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Stays null without a world, and then only the overlay is shown.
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
        // Final pass combines the scene and overlay at the framebuffer size, which can differ from
        // the canvas size.
        openGlRenderer.render(gpuFrame, gpuOverlayImage, framebufferWidth, framebufferHeight);
    }

    /**
     * Draws the screen's interface. During play the HUD gets truck speed, fuel (-1 when not
     * riding, unlimited in creative) and the hovered connector's name and power (-1 when none).
     */
    private void drawInterface(java.awt.Graphics2D graphics, int width, int height) {
        if (screen == GameScreen.PLAYING) {
            ElectricEndpoint hoveredElectricPort = hoveredElectricPort();
            TruckRiderState truckRider = world.truckRiderState(authentication.accountId()).orElse(null);
            // Fuel shows as infinite in creative, and the power readout is only given while the
            // wiring tool hovers a device connector.
            hud.draw(graphics, width, height, player, world, inventory, target, debugVisible, fps, handSwing, cameraMode, fpsCap, rendererBackend, raycastDebugVisible, collisionBoxesVisible, truckRider == null ? 0.0 : truckRider.speed(), truckRider == null ? -1.0 : world.settings().gameMode() == WorldSettings.GameMode.CREATIVE ? Double.POSITIVE_INFINITY : truckRider.fuelUnits(), hoveredElectricPort == null ? null : hoveredElectricPort.connector().displayName(), hoveredElectricPort == null ? -1 : world.electricPortPower(hoveredElectricPort));
            if (inventoryOpen) {
                inventory.draw(graphics, width, height, texturePack);
            }
            if (farmerTradeOpen) {
                farmerTradeUi.draw(graphics, width, height, texturePack, inventory instanceof SurvivalInventory survivalInventory ? survivalInventory : null, isSurvivalWorld());
            }
            if (generatorUiOpen) {
                BlockPosition generator = generatorUi.generator();
                generatorUi.draw(graphics, width, height, generator == null ? null : world.generatorStatus(generator.x(), generator.y(), generator.z()));
            }
            if (batteryUiOpen) {
                BlockPosition battery = batteryUi.battery();
                batteryUi.draw(graphics, width, height, battery == null ? null : world.batteryStatus(battery.x(), battery.y(), battery.z()));
            }
            if (cheatItemMenuOpen) {
                cheatItemMenu.draw(graphics, width, height, texturePack);
            }
            chatUi.draw(graphics, width, height);
        } else if (screen == GameScreen.LOADING) {
            worldLoadingUi.draw(graphics, width, height);
        } else if (screen == GameScreen.SOCIAL) {
            socialUi.draw(graphics, width, height, world != null, socialService.snapshot(), socialService.statusMessage(), socialService.busy(), socialService.hostingSession(), socialService.hostedSessionStatus(), multiplayerSession.hosting() ? multiplayerSession.natStatus() : "");
        } else if (screen == GameScreen.SERVERS) {
            serverBrowserUi.draw(graphics, width, height, serverBrowserService.snapshot());
        } else {
            menuUi.draw(graphics, screen, width, height, world != null, authentication.authenticated(), authentication.statusMessage(), authentication.username());
        }
        // Notifications draw over every screen.
        if (notificationSeconds > 0.0) {
            hud.drawNotification(graphics, width, height, notificationMessage);
        }
        // The controller cursor shows only in cursor mode and after it has been placed.
        if (controllerState.connected() && controllerCursorInitialized && controllerUsesCursor()) {
            drawControllerCursor(graphics);
        }
    }

    /**
     * Diamond cursor 20 pixels wide and 24 tall, dark fill with a yellow outline and centre dot;
     * the stroke is reset to 1 afterwards.
     */
    private void drawControllerCursor(java.awt.Graphics2D graphics) {
        int cursorX = (int) Math.round(controllerCursorX);
        int cursorY = (int) Math.round(controllerCursorY);
        int[] horizontal = {cursorX, cursorX + 10, cursorX, cursorX - 10};
        int[] vertical = {cursorY - 12, cursorY, cursorY + 12, cursorY};
        graphics.setColor(new java.awt.Color(0, 0, 0, 170));
        graphics.fillPolygon(horizontal, vertical, 4);
        graphics.setColor(new java.awt.Color(255, 232, 128));
        graphics.setStroke(new java.awt.BasicStroke(2.0f));
        graphics.drawPolygon(horizontal, vertical, 4);
        graphics.fillOval(cursorX - 2, cursorY - 2, 4, 4);
        graphics.setStroke(new java.awt.BasicStroke(1.0f));
    }

    /**
     * The overlay is remade only when the canvas size changes.
     */
    private void ensureGpuOverlay(int width, int height) {
        if (gpuOverlayImage == null || gpuOverlayImage.getWidth() != width || gpuOverlayImage.getHeight() != height) {
            gpuOverlayImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        }
    }

    /**
     * Builds a GPU or plain canvas with this object as its key and mouse listener.
     */
    private Canvas createDisplay(RendererBackend backend) {
        Dimension preferredSize = new Dimension(GameConfig.WINDOW_WIDTH, GameConfig.WINDOW_HEIGHT);
        Canvas canvas = backend == RendererBackend.GPU_OPENGL
                ? new GpuGameCanvas(this::renderGpuFrame, preferredSize)
                : new Canvas();
        canvas.setPreferredSize(preferredSize);
        canvas.setBackground(Color.BLACK);
        canvas.setFocusable(true);
        // Turning off focus traversal lets Tab reach the key handlers instead of moving focus.
        canvas.setFocusTraversalKeysEnabled(false);
        canvas.addKeyListener(this);
        canvas.addMouseListener(this);
        canvas.addMouseMotionListener(this);
        canvas.addMouseWheelListener(this);
        return canvas;
    }

    /**
     * Sets window icons at several sizes scaled from one image, plus the taskbar icon where
     * supported.
     */
    private void applyApplicationIcon() {
        BufferedImage sourceIcon = assetPack.applicationIcon();
        if (sourceIcon == null) {
            return;
        }
        List<Image> icons = new ArrayList<>();
        for (int size : new int[] {16, 20, 24, 32, 40, 48, 64, 96, 128, 256}) {
            BufferedImage scaledIcon = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = scaledIcon.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            graphics.drawImage(sourceIcon, 0, 0, size, size, null);
            graphics.dispose();
            icons.add(scaledIcon);
        }
        // Window icons are set first; the taskbar icon is optional.
        frame.setIconImages(icons);
        try {
            if (Taskbar.isTaskbarSupported() && Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE)) {
                Taskbar.getTaskbar().setIconImage(sourceIcon);
            }
        } catch (SecurityException | UnsupportedOperationException ignored) {
            // The taskbar icon is optional; the window icons are already set.
        }
    }

    /**
     * Swaps the canvas for another backend. The new canvas exists before the old one is closed,
     * and the renderer's caches are reset; any failure is wrapped in IllegalStateException.
     */
    private void switchRendererBackend(RendererBackend requestedBackend) {
        if (requestedBackend == rendererBackend) return;
        Canvas previousDisplay = display;
        Canvas replacementDisplay = createDisplay(requestedBackend);
        boolean restoreMouseCapture = mouseCaptured;
        // The old GPU surface is freed on this thread; see closeGpuDisplay.
        closeGpuDisplay(previousDisplay);
        display = replacementDisplay;
        rendererBackend = requestedBackend;
        gpuOverlayImage = null;
        renderer.clearWorldCache();
        try {
            // Frame changes run on the event thread; invokeAndWait blocks until the swap is done
            // so the new canvas is in place before it is used.
            if (EventQueue.isDispatchThread()) {
                replaceDisplay(previousDisplay, replacementDisplay);
            } else {
                EventQueue.invokeAndWait(() -> replaceDisplay(previousDisplay, replacementDisplay));
            }
            // The CPU canvas needs its buffer strategy once it is in the frame.
            if (requestedBackend == RendererBackend.CPU_SOFTWARE) {
                replacementDisplay.createBufferStrategy(3);
            }
            replacementDisplay.requestFocusInWindow();
            // Restores whatever capture state existed before the swap.
            setMouseCaptured(restoreMouseCapture);
            // A new GPU canvas gets its own startup watch.
            armGpuStartupWatch();
        } catch (Exception exception) {
            throw new IllegalStateException("Could not switch the renderer.", exception);
        }
    }

    /**
     * Removes the old canvas, adds the new one and lays out the frame again.
     */
    private void replaceDisplay(Canvas previousDisplay, Canvas replacementDisplay) {
        if (frame == null) return;
        frame.remove(previousDisplay);
        frame.add(replacementDisplay);
        frame.validate();
        frame.repaint();
    }

    /**
     * Reports a renderer failure. On GPU it switches to CPU and saves the choice; a failure on
     * CPU, or a failed switch, stops the game.
     */
    private void handleGpuFailure(Throwable failure) {
        System.err.println("Voxel 2 GPU renderer failed; switching to CPU compatibility mode.");
        failure.printStackTrace();
        if (rendererBackend != RendererBackend.GPU_OPENGL) {
            running = false;
            return;
        }
        try {
            switchRendererBackend(RendererBackend.CPU_SOFTWARE);
            notificationMessage = "GPU output failed. Switched to CPU compatibility mode.";
            notificationSeconds = 8.0;
            saveGamePreferences();
        } catch (Exception fallbackFailure) {
            fallbackFailure.addSuppressed(failure);
            fallbackFailure.printStackTrace();
            running = false;
        }
    }

    /**
     * Starts the startup watch for a GPU backend; a CPU backend is marked complete at once.
     */
    private void armGpuStartupWatch() {
        gpuStartupWatchStartedNanos = rendererBackend == RendererBackend.GPU_OPENGL ? System.nanoTime() : 0L;
        gpuStartupWatchComplete = rendererBackend != RendererBackend.GPU_OPENGL;
    }

    /**
     * Each frame until a visible GPU frame is confirmed, checks that the canvas exists and falls
     * back after the timeout.
     */
    private void checkGpuStartupHealth(long now) {
        if (gpuStartupWatchComplete || rendererBackend != RendererBackend.GPU_OPENGL) return;
        if (!(display instanceof GpuGameCanvas gpuCanvas)) {
            handleGpuFailure(new IllegalStateException("GPU canvas was not created."));
            return;
        }
        if (gpuCanvas.visibleFrameConfirmed()) {
            gpuStartupWatchComplete = true;
            return;
        }
        // Give the GPU four seconds to show a visible frame.
        if (gpuStartupWatchStartedNanos > 0L && now - gpuStartupWatchStartedNanos >= GPU_STARTUP_TIMEOUT_NANOS) {
            // The message tells apart a canvas that never presented from one that presented only
            // blank frames.
            handleGpuFailure(new IllegalStateException(gpuCanvas.presentedFrames() == 0L ? "The GPU did not present a frame." : "The GPU presented only blank frames."));
        }
    }

    private static void closeGpuDisplay(Canvas canvas) {
        if (!(canvas instanceof GpuGameCanvas gpuCanvas)) return;
        // The drawing surface keeps the JNI environment of the game thread that made it, so it is
        // freed here on that thread, not by removeNotify on the AWT thread once this one has ended.
        try { gpuCanvas.closeRenderer(); gpuCanvas.disposeCanvas(); } catch (RuntimeException exception) { exception.printStackTrace(); }
    }

    /**
     * Runs a menu action. Actions needing an account are refused while signed out, showing the
     * status on the main menu.
     */
    private void handleMenuAction(MenuAction action) {
        if (!authentication.authenticated() && requiresAuthentication(action)) {
            menuUi.setErrorMessage(authentication.statusMessage());
            screen = GameScreen.MAIN_MENU;
            return;
        }
        switch (action) {
            case RESUME -> resumeGame();
            case RESPAWN -> respawnPlayer();
            // Opening the world list reloads it from disk.
            case OPEN_LOAD_WORLD -> { menuUi.beginLoadWorlds(); refreshWorldList(); screen = GameScreen.LOAD_WORLD; }
            case LOAD_SELECTED_WORLD -> { WorldInfo selected = menuUi.selectedWorld(); if (selected != null) loadSavedWorld(selected); }
            case OPEN_CREATE_WORLD -> { menuUi.beginCreateWorld(); screen = GameScreen.CREATE_WORLD; }
            case START_WORLD -> createSavedWorld(menuUi.worldDraft());
            case OPEN_EDIT_WORLD -> {
                WorldInfo selected = menuUi.selectedWorld();
                if (selected != null) {
                    menuUi.beginEditWorld(selected);
                    screen = GameScreen.EDIT_WORLD;
                }
            }
            // Saving an edit returns to the reloaded list; a failure stays on the form with an
            // error.
            case SAVE_WORLD_EDIT -> {
                try {
                    worldRepository.update(menuUi.editWorldId(), menuUi.editDraft());
                    refreshWorldList();
                    menuUi.beginLoadWorlds();
                    screen = GameScreen.LOAD_WORLD;
                } catch (Exception exception) {
                    exception.printStackTrace();
                    menuUi.setErrorMessage("Could not save world changes.");
                }
            }
            // Deletion refreshes the list and shows an error if the repository fails.
            case DELETE_SELECTED_WORLD -> {
                WorldInfo selected = menuUi.selectedWorld();
                if (selected != null) {
                    try {
                        worldRepository.delete(selected.id());
                        refreshWorldList();
                        menuUi.beginLoadWorlds();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        menuUi.setErrorMessage("Could not delete that world.");
                    }
                }
            }
            case OPEN_SETTINGS -> {
                if (world != null) {
                    // Settings open only with a world, since they include world settings and day
                    // phase; local edits to world settings are allowed only offline.
                    menuUi.beginSettings(world.settings(), fpsCap, blockOutlineMode, shadowsEnabled, fogEnabled, rendererBackend, particlesEnabled, gameMusicVolume, soundEffectsVolume, world.dayPhase(), !joinedMultiplayerWorld, authentication.capeWardrobe(), keyBindings, controllerBindings);
                    // Capes are refreshed in the background and applied on the loop thread;
                    // refresh failures are ignored.
                    authentication.refreshCapes().thenAccept(wardrobe -> gameActions.add(() -> {
                        if (screen == GameScreen.SETTINGS) menuUi.setSettingsCapeWardrobe(wardrobe);
                        skinRenderer.setCape(wardrobe.equippedCape());
                    })).exceptionally(exception -> null);
                    screen = GameScreen.SETTINGS;
                }
            }
            // The social screen returns to the pause menu when opened from there.
            case OPEN_SOCIAL -> {
                socialReturnScreen = screen == GameScreen.PAUSED ? GameScreen.PAUSED : GameScreen.MAIN_MENU;
                socialUi.begin();
                socialService.refresh();
                screen = GameScreen.SOCIAL;
                input.releaseAll();
                setMouseCaptured(false);
            }
            case OPEN_SERVERS -> {
                serverBrowserUi.begin(serverBrowserService.snapshot());
                serverBrowserService.refreshAll();
                screen = GameScreen.SERVERS;
                input.releaseAll();
                setMouseCaptured(false);
            }
            case UPDATE_MENU_MUSIC -> applyMainMenuMusicState(true);
            case UPDATE_SOUND_SETTINGS -> applySoundSettingsPreview();
            // Applying writes world settings (and the day phase outside survival), then display,
            // audio and bindings, then the renderer and cape, saves preferences and resumes.
            case APPLY_SETTINGS -> {
                if (world != null) {
                    world.applySettings(menuUi.settingsDraft());
                    if (world.settings().gameMode() != WorldSettings.GameMode.SURVIVAL) world.setDayPhase(menuUi.settingsDayPhase());
                    updateWorldPresence();
                }
                fpsCap = menuUi.settingsFpsCap();
                blockOutlineMode = menuUi.settingsOutlineMode();
                shadowsEnabled = menuUi.settingsShadowsEnabled();
                fogEnabled = menuUi.settingsFogEnabled();
                particlesEnabled = menuUi.settingsParticlesEnabled();
                gameMusicVolume = menuUi.settingsGameMusicVolume();
                soundEffectsVolume = menuUi.settingsSoundEffectsVolume();
                gameMusicPlayer.setVolume(gameMusicVolume);
                soundEffectPlayer.setVolume(soundEffectsVolume);
                // Bindings are replaced in place and then given to input again.
                keyBindings.replaceWith(menuUi.settingsKeyBindings());
                controllerBindings.replaceWith(menuUi.settingsControllerBindings());
                input.setKeyBindings(keyBindings);
                // If the renderer cannot be swapped, the failure is reported and the steps below
                // still run.
                try {
                    switchRendererBackend(menuUi.settingsRendererBackend());
                } catch (RuntimeException exception) {
                    exception.printStackTrace();
                    showNotification("Could not switch the renderer.");
                }
                // The chosen cape is shown at once; if the account refuses it, the previous cape
                // comes back with a note.
                CapeType requestedCape = menuUi.settingsCape();
                CapeType previousCape = authentication.equippedCape();
                skinRenderer.setCape(requestedCape);
                if (requestedCape != previousCape) {
                    authentication.equipCape(requestedCape)
                            .thenAccept(wardrobe -> gameActions.add(() -> skinRenderer.setCape(wardrobe.equippedCape())))
                            .exceptionally(exception -> {
                                gameActions.add(() -> {
                                    skinRenderer.setCape(previousCape);
                                    notificationMessage = "Cape selection could not be saved.";
                                    notificationSeconds = 4.0;
                                });
                                return null;
                            });
                }
                // Save failures are logged; the applied settings still take effect.
                try { saveGamePreferences(); } catch (Exception exception) { exception.printStackTrace(); }
                resumeGame();
            }
            case QUIT_TO_MENU -> {
                // A dead player is moved to spawn before saving, so the save does not keep a dead
                // state.
                if (screen == GameScreen.DEAD) resetPlayerAtSpawn();
                saveAndUnloadCurrentWorld();
                refreshWorldList();
                screen = GameScreen.MAIN_MENU;
                socialService.setMainMenuPresence();
                setMouseCaptured(false);
            }
            case QUIT_GAME -> {
                running = false;
                input.releaseAll();
                setMouseCaptured(false);
            }
            // Backing out of settings restores the applied volumes, discarding any slider preview.
            case BACK -> {
                if (screen == GameScreen.CREATE_WORLD) screen = GameScreen.MAIN_MENU;
                else if (screen == GameScreen.LOAD_WORLD) screen = GameScreen.MAIN_MENU;
                else if (screen == GameScreen.EDIT_WORLD) { menuUi.beginLoadWorlds(); screen = GameScreen.LOAD_WORLD; }
                else if (screen == GameScreen.SETTINGS) { gameMusicPlayer.setVolume(gameMusicVolume); soundEffectPlayer.setVolume(soundEffectsVolume); screen = GameScreen.PAUSED; }
                else if (screen == GameScreen.SERVERS) screen = GameScreen.MAIN_MENU;
            }
            default -> { }
        }
    }

    /**
     * Menu music plays only without a world and on menu-style screens.
     */
    private boolean shouldPlayMenuMusic() {
        return world == null && switch (screen) {
            case MAIN_MENU, LOAD_WORLD, CREATE_WORLD, EDIT_WORLD, SOCIAL, SERVERS -> true;
            default -> false;
        };
    }

    /**
     * Copies the menu's music state into the player; save is true on release and false during a
     * drag.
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
     * Previews volumes without storing them; APPLY_SETTINGS or BACK settles the final values.
     */
    private void applySoundSettingsPreview() {
        gameMusicPlayer.setVolume(menuUi.settingsGameMusicVolume());
        soundEffectPlayer.setVolume(menuUi.settingsSoundEffectsVolume());
    }

    /**
     * Writes every persisted preference in one set of values.
     */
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
     * World management, social and server actions need an account.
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
            // Going back to the pause menu leaves the mouse free for the menu.
            case BACK -> {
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
            // Save errors are shown in the browser; a successful save updates the list.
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
                    notificationMessage = "That saved server could not be removed.";
                    notificationSeconds = 4.0;
                }
            }
            // Joining needs a known server with an online status; the reported name is used unless
            // it is blank.
            case JOIN -> {
                SavedServer selected = serverBrowserService.snapshot().servers().stream()
                        .filter(server -> server.id().equals(action.serverId()))
                        .findFirst()
                        .orElse(null);
                if (selected == null) {
                    break;
                }
                ServerStatus serverStatus = serverBrowserService.snapshot().statuses().get(selected.id());
                if (serverStatus == null || !serverStatus.online()) {
                    serverBrowserUi.setErrorMessage("Refresh this server and wait until it is online before joining.");
                    break;
                }
                try {
                    // Bad addresses raise IllegalArgumentException, whose message is shown in the
                    // browser.
                    ServerBrowserService.ServerAddress address = ServerBrowserService.resolveAddress(selected.address());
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

    /**
     * Creates the world on disk and starts loading it; a failure returns to the creation form.
     */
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
     * Loads a saved world in the background: any pending load is cancelled, the current world
     * saved and the loading screen shown until updateWorldLoading takes the result.
     */
    private void loadSavedWorld(WorldInfo worldInfo) {
        cancelWorldLoading();
        saveAndUnloadCurrentWorld();
        socialService.setMainMenuPresence();
        input.releaseAll();
        setMouseCaptured(false);

        // Example: a load distance of 3 primes a radius of 3; a distance of 8 primes 4.
        int primeRadius = Math.min(SPAWN_PRIME_RADIUS, worldInfo.settings().loadDistanceChunks());
        worldLoadingUi.begin(worldInfo.settings().name(), primeRadius);
        screen = GameScreen.LOADING;
        loadingStartedNanos = System.nanoTime();
        worldLoadTask = worldLoadWorker.submit(() -> prepareWorld(worldInfo, primeRadius));
    }

    /**
     * Joins a remote world in the background after unloading the current one; stale inventory
     * updates are dropped.
     */
    private void beginRemoteWorldJoin(MultiplayerJoinOffer offer) {
        cancelWorldLoading();
        saveAndUnloadCurrentWorld();
        input.releaseAll();
        inventoryOpen = false;
        pendingSurvivalInventoryUpdate = null;
        setMouseCaptured(false);

        int primeRadius = SPAWN_PRIME_RADIUS;
        // A blank world name is replaced by a generic label.
        String worldName = offer.worldName().isBlank() ? "Friend's World" : offer.worldName();
        worldLoadingUi.begin(worldName, primeRadius);
        worldLoadingUi.setStage("Connecting to " + offer.hostUsername());
        screen = GameScreen.LOADING;
        loadingStartedNanos = System.nanoTime();
        worldLoadTask = worldLoadWorker.submit(() -> prepareRemoteWorld(offer, primeRadius));
    }

    /**
     * Runs on the loader thread: opens storage, builds the world, loads or spawns the player,
     * reads the inventory for the mode, primes chunks and returns the result. On failure the world
     * is closed and the error passed on.
     */
    private PreparedWorld prepareWorld(WorldInfo worldInfo, int primeRadius) throws Exception {
        World newWorld = null;
        try {
            worldLoadingUi.setStage("Opening world data");
            WorldStorage storage = worldRepository.open(worldInfo.id());
            storage.saveSettings(worldInfo.settings(), true);
            // Saved worlds open in the overworld.
            newWorld = new World(worldInfo.settings(), storage, chunkWorkers, com.weldanix.world.WorldDimension.OVERWORLD);

            worldLoadingUi.setStage("Finding spawn point");
            Player newPlayer = newWorld.loadSavedPlayer()
                    .map(Player::fromSaved)
                    .orElse(null);
            // New worlds place the player above the surface at the origin.
            if (newPlayer == null) {
                newPlayer = createSpawnPlayer(newWorld);
            }

            SavedHotbar savedHotbar = null;
            SavedSurvivalInventory savedSurvivalInventory = null;
            // Survival loads the full inventory, other modes the hotbar.
            if (worldInfo.settings().gameMode() == WorldSettings.GameMode.SURVIVAL) {
                savedSurvivalInventory = newWorld.loadSavedSurvivalInventory().orElse(null);
            } else {
                savedHotbar = newWorld.loadSavedHotbar().orElse(null);
            }

            worldLoadingUi.setStage("Generating spawn chunks");
            newWorld.primeChunks(newPlayer.feetPosition(), primeRadius, (completed, total, position) ->
                    worldLoadingUi.updateChunks(completed, total));
            // Cancellation interrupts this thread; the check stops the load before finalising.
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
     * Runs on the loader thread: waits up to 70 s for the session, builds a world that requests
     * chunks from the host, applies the initial state and primes chunks. On failure it closes the
     * world and leaves the session.
     */
    private PreparedWorld prepareRemoteWorld(MultiplayerJoinOffer offer, int primeRadius) throws Exception {
        World newWorld = null;
        try {
            worldLoadingUi.setStage("Authenticating with the world host");
            java.util.concurrent.CompletableFuture<MultiplayerSession.RemoteWorldBootstrap> connection =
                    multiplayerSession.join(offer);
            // Status is polled every 100 ms so the loading screen shows progress.
            long connectionDeadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(70L);
            while (!connection.isDone() && System.nanoTime() < connectionDeadline) {
                worldLoadingUi.setStage(multiplayerSession.status());
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("Hosted world connection was cancelled");
                }
                Thread.sleep(100L);
            }
            if (!connection.isDone()) {
                throw new java.util.concurrent.TimeoutException("Connection timed out: " + multiplayerSession.status());
            }

            MultiplayerSession.RemoteWorldBootstrap bootstrap = connection.get();
            worldLoadingUi.setStage("Opening hosted world");
            // Chunks come from the host through the session instead of local storage.
            newWorld = new World(bootstrap.settings(), chunkWorkers, multiplayerSession::requestRemoteChunk);
            newWorld.setDayPhase(bootstrap.dayPhase());
            newWorld.replaceNetworkDroppedItems(bootstrap.droppedItems());
            newWorld.replaceNetworkElectricity(bootstrap.electricity());

            NetworkPlayerState initialState = bootstrap.initialState();
            Player newPlayer = new Player(initialState.x(), initialState.y(), initialState.z());
            // The player starts from the server's full state, including view angles and pose.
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
            // Joined worlds keep the inventory, respawn bed and recent chat the host sent.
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

    /**
     * Activates a finished load on the loop thread once the minimum loading time has passed;
     * failures return to the menu with the cause.
     */
    private void updateWorldLoading() {
        Future<PreparedWorld> task = worldLoadTask;
        if (screen != GameScreen.LOADING || task == null || !task.isDone()) {
            return;
        }
        // Keep the loading screen visible for at least 0.45 seconds.
        if (System.nanoTime() - loadingStartedNanos < MINIMUM_LOADING_SCREEN_NANOS) {
            return;
        }

        // The future is cleared first so a result is used once.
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
            // An interrupt of the loop thread ends the game.
            Thread.currentThread().interrupt();
            running = false;
        } catch (ExecutionException | RuntimeException exception) {
            // The cause of an ExecutionException carries the loader's real error.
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
            // A blank or missing message falls back to a general one.
            menuUi.setErrorMessage(cause.getMessage() == null || cause.getMessage().isBlank()
                    ? "World loading failed."
                    : cause.getMessage());
            screen = GameScreen.MAIN_MENU;
            socialService.setMainMenuPresence();
            setMouseCaptured(false);
        }
    }

    /**
     * Spawn is the centre of block (0, 0), 1.01 above the surface so the player starts clear of
     * the ground.
     */
    private Player createSpawnPlayer(World world) {
        double spawnY = world.surfaceHeightAt(0, 0) + 1.01;
        return new Player(0.5, spawnY, 0.5);
    }

    /**
     * Makes a prepared world current: resets per-world state, builds the inventory for the mode,
     * closes every panel, restores chat, publishes presence and resumes play.
     */
    private void activateWorld(String worldId, World newWorld, Player newPlayer, SavedHotbar savedHotbar,
                               SavedSurvivalInventory savedSurvivalInventory, boolean joinedMultiplayerWorld,
                               com.weldanix.world.BlockPosition respawnBed,
                               java.util.List<ChatMessage> recentChat,
                               com.weldanix.world.WorldDimension dimension) {
        // The previous dimension is kept so a dimension change can be announced.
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
        // Survival gets a SurvivalInventory and other modes an Inventory, each restored from its
        // saved form when one exists.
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
        // Every panel and pending request from the old world is cleared.
        inventoryOpen = false;
        cheatItemMenuOpen = false;
        farmerTradeOpen = false;
        generatorUiOpen = false;
        generatorUi.close();
        batteryUiOpen = false;
        batteryUi.close();
        clearWiringStart();
        farmerTradeUi.close();
        chatUi.clear();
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
        // First target is cast before play resumes.
        target = world.raycast(player.eyePosition(), player.forwardVector(), GameConfig.INTERACTION_RANGE);
        menuUi.clearErrorMessage();
        updateWorldPresence();
        resumeGame();
        // A dimension change starts a 3 s rift cooldown so the arrival rift cannot send the player
        // straight back.
        if (previousDimension != activeDimension) {
            riftTravelCooldownSeconds = 3.0;
            showNotification("Entered " + activeDimension.displayName() + ".");
        }
    }

    // Moves the player across the ring world's seam so the x coordinate stays within half a circumference.
    private void wrapRingWorldPlayer() {
        // Skips riders and other dimensions. Example: x = 32770 shifts by -65536 to -32766; the
        // renderer cache is reset because chunks move.
        if (world == null || player == null || world.dimension() != WorldDimension.RINGWORLD || player.usingVehicleSeat()) return;
        if (player.x() > 32768.0) {
            player.shiftHorizontal(-65536.0, 0.0);
            renderer.clearWorldCache();
        } else if (player.x() < -32768.0) {
            player.shiftHorizontal(65536.0, 0.0);
            renderer.clearWorldCache();
        }
    }

    /**
     * Wraps a coordinate into -32768..32768 on a 65536 ring. Example: 40000 becomes -25536 and
     * -40000 becomes 25536; the Java remainder keeps the sign of value.
     */
    private static double wrapRingCoordinate(double value) {
        double wrapped = value % 65536.0;
        if (wrapped > 32768.0) wrapped -= 65536.0;
        else if (wrapped < -32768.0) wrapped += 65536.0;
        return wrapped;
    }

    /**
     * Starts travel through a rift: saves and closes the current world, then loads the destination
     * in the background with the same settings, player state and inventory.
     */
    private void beginRiftTravel(RiftSnapshot rift) {
        if (world == null || player == null || rift == null) return;
        // Travel is refused in joined or hosted worlds, with a 2 s cooldown so the note does not
        // repeat every frame.
        if (joinedMultiplayerWorld || multiplayerSession.hosting()) {
            showNotification("Rift travel is temporarily limited to offline worlds.");
            riftTravelCooldownSeconds = 2;
            return;
        }
        String worldId = activeWorldId;
        WorldSettings settings = world.settings();
        // The inventory is captured for the mode in use and passed on to the new world.
        SavedHotbar savedHotbar = inventory instanceof Inventory creativeInventory ? creativeInventory.snapshot() : null;
        SavedSurvivalInventory savedSurvivalInventory = inventory instanceof SurvivalInventory survivalInventory ? survivalInventory.snapshot() : null;
        SavedPlayer travellingPlayer = player.snapshot();
        WorldDimension destination = rift.targetDimension();
        // The source rift's position becomes the return point for a rift in the new dimension.
        World.RiftDestination returnRift = new World.RiftDestination(rift.x(), rift.y(), rift.z());
        world.savePlayer(travellingPlayer);
        saveCurrentInventory();
        // The old world is saved and closed before loading starts, so world and player stay null
        // until activation.
        world.close();
        world = null;
        player = null;
        renderer.clearWorldCache();
        input.releaseAll();
        setMouseCaptured(false);
        int radius = Math.min(SPAWN_PRIME_RADIUS, settings.loadDistanceChunks());
        worldLoadingUi.begin(destination.displayName(), radius);
        worldLoadingUi.setStage("Crossing the dimensional threshold");
        screen = GameScreen.LOADING;
        loadingStartedNanos = System.nanoTime();
        // Arrival coordinates come from the rift and are checked in prepareDimensionWorld.
        worldLoadTask = worldLoadWorker.submit(() -> prepareDimensionWorld(worldId, settings, destination, travellingPlayer, savedHotbar, savedSurvivalInventory, rift.targetX(), rift.targetY(), rift.targetZ(), returnRift, radius));
    }

    /**
     * Runs on the loader thread: opens the dimension's storage, works out a safe arrival point,
     * rebuilds the player at it, ensures a return rift and primes chunks.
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
            // A non-finite target means no fixed arrival point; x and z default to the block
            // centre at the origin.
            double x = Double.isFinite(targetX) ? targetX : 0.5;
            double z = Double.isFinite(targetZ) ? targetZ : 0.5;
            // On the ring the x coordinate is wrapped, and a z beyond 992 is reset to the centre
            // line.
            if (destination == WorldDimension.RINGWORLD) {
                x = wrapRingCoordinate(x);
                if (Math.abs(z) > 992.0) z = 0.5;
            }
            // A missing height is taken from the surface at the arrival column.
            double y = Double.isFinite(targetY) ? targetY
                    : preparedWorld.surfaceHeightAt((int) Math.floor(x), (int) Math.floor(z)) + 1.01;
            // Fall back to the origin when the arrival point lies below the world.
            if (y < -63.0) {
                // Arrival below the world falls back to the origin surface.
                x = 0.5;
                z = 0.5;
                y = preparedWorld.surfaceHeightAt(0, 0) + 1.01;
            }
            // The new player keeps view, health, hunger, experience and starvation state but takes
            // the new position.
            Player preparedPlayer = Player.fromSaved(new SavedPlayer(
                    x, y, z, travellingPlayer.yawDegrees(), travellingPlayer.pitchDegrees(), travellingPlayer.health(),
                    travellingPlayer.hunger(), travellingPlayer.experienceLevel(), travellingPlayer.experienceProgress(),
                    travellingPlayer.hungerExhaustion(), travellingPlayer.starvationSeconds()));
            // A return rift is placed at the arrival point unless one is already there.
            if (preparedWorld.touchingRift(new Vec3(x, y, z)).isEmpty()) {
                preparedWorld.spawnRiftAt(x, y, z, returnRift);
            }
            worldLoadingUi.setStage("Building the arrival zone");
            preparedWorld.primeChunks(preparedPlayer.feetPosition(), radius,
                    (loaded, total, generated) -> worldLoadingUi.updateChunks(loaded, total));
            preparedWorld.updateLoadedChunks(preparedPlayer.feetPosition());
            return new PreparedWorld(worldId, preparedWorld, preparedPlayer, savedHotbar, savedSurvivalInventory,
                    false, null, List.of(), destination);
        } catch (Exception exception) {
            if (preparedWorld != null) preparedWorld.close();
            throw exception;
        }
    }

    /**
     * Publishes presence. Joined worlds report the host's world; offline worlds start or stop
     * hosting by their multiplayer mode and publish the connection details.
     */
    private void updateWorldPresence() {
        if (world == null || activeWorldId.isBlank()) return;
        if (joinedMultiplayerWorld) {
            socialService.setJoinedWorldPresence(world.settings().name(), multiplayerSession.playerCount());
            return;
        }
        WorldSettings.MultiplayerMode mode = world.settings().multiplayerMode();
        // Starting the host also routes block changes to the session so clients get them.
        if (mode.online() && !multiplayerSession.hosting()) {
            try {
                multiplayerSession.startHost();
                world.setBlockChangeListener(multiplayerSession::authoritativeBlockChanged);
            } catch (Exception exception) {
                // Host failure reports solo presence and leaves the world offline.
                menuUi.setErrorMessage("Could not open the multiplayer host.");
                socialService.setJoinedWorldPresence(world.settings().name(), 1);
                return;
            }
        } else if (!mode.online()) {
            // Offline mode detaches the listener and leaves any session.
            world.setBlockChangeListener(null);
            multiplayerSession.leave();
        }
        socialService.setWorldPresence(activeWorldId, world.settings().name(), multiplayerSession.playerCount(),
                mode, mode.online() ? multiplayerSession.lanAddress() : "",
                mode.online() ? multiplayerSession.hostLanPort() : 0,
                mode.online() ? multiplayerSession.hostPublicPort() : 0,
                mode.online() ? multiplayerSession.transportMethod() : "Manual");
        // Stores the published revision so updateWorldFrame can tell when to publish again.
        publishedTransportRevision = multiplayerSession.hosting()
                ? multiplayerSession.transportRevision() : -1L;
    }

    /**
     * Closes every panel, stops held actions, gets out of any truck, leaves the session, saves
     * offline state, closes the world and resets all per-world fields. Safe to call with no world.
     */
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
        // Offline riders leave the truck first, so the saved position is off the seat.
        if (world != null && player != null && player.usingVehicleSeat() && !joinedMultiplayerWorld) {
            player.leaveVehicle(world.leaveTruck(authentication.accountId()));
        }
        multiplayerSession.leave();
        renderer.setRemotePlayers(List.of());
        if (world != null) {
            // Joined worlds are not saved locally; the host owns their state.
            if (player != null && !joinedMultiplayerWorld) world.savePlayer(player.snapshot());
            if (!joinedMultiplayerWorld) saveCurrentInventory();
            world.close();
        }
        world = null; player = null; animalSoundTimers.clear(); animalAudioScanTimer = 0; animalSoundGlobalCooldown = 0; activeWorldId = ""; activeDimension = WorldDimension.OVERWORLD; joinedMultiplayerWorld = false; cheatFlightAllowed = false; multiplayerRespawnBed = null;
        publishedTransportRevision = -1L; pendingSurvivalInventoryUpdate = null;
        pendingRemoteContainerPosition = null; pendingRemoteContainerTitle = ""; target = RaycastHit.miss(); renderer.clearWorldCache(); autosaveTimer = 0;
    }

    /**
     * Interrupts any pending load; the loader checks the interrupt between stages.
     */
    private void cancelWorldLoading() {
        Future<PreparedWorld> task = worldLoadTask;
        worldLoadTask = null;
        if (task != null) task.cancel(true);
    }

    private void stopWorldLoader() {
        cancelWorldLoading();
        // Shutdown interrupts the loader and waits up to 2 s.
        worldLoadWorker.shutdownNow();
        try {
            if (!worldLoadWorker.awaitTermination(2, TimeUnit.SECONDS)) {
                System.err.println("World loader did not stop within two seconds.");
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * On a read error the list is emptied and an error shown.
     */
    private void refreshWorldList() {
        try {
            menuUi.setWorlds(worldRepository.listWorlds());
        } catch (Exception exception) {
            exception.printStackTrace();
            menuUi.setWorlds(List.of());
            menuUi.setErrorMessage("Could not read saved worlds.");
        }
    }

    /**
     * Returns to play with every panel closed; without a world it falls back to the main menu.
     */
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
        // A survival drag is cancelled and sent first, so no stack stays on the cursor during
        // pause.
        if (inventory instanceof SurvivalInventory survival) { survival.cancelDrag(); synchronizeSurvivalInventoryEditIfReady(); }
        closeOpenSurvivalContainer();
        inventoryOpen = false;
        cheatItemMenuOpen = false;
        chatUi.close();
        input.releaseAll();
        screen = GameScreen.PAUSED;
        setMouseCaptured(false);
    }

    /**
     * Opens or closes the inventory. Closing cancels drags, sends edits, closes containers and
     * drops any held server update, since the next one replaces it.
     */
    private void toggleInventory() {
        if (screen != GameScreen.PLAYING) return;
        inventoryOpen = !inventoryOpen;
        if (!inventoryOpen) { inventory.cancelDrag(); synchronizeSurvivalInventoryEditIfReady(); closeOpenSurvivalContainer(); pendingSurvivalInventoryUpdate = null; }
        input.releaseAll();
        // The mouse is captured when the inventory closes and freed when it opens.
        setMouseCaptured(!inventoryOpen);
    }

    /**
     * Opens chat unless the inventory or cheat menu is open; held actions stop first.
     */
    private void openChat() {
        if (screen != GameScreen.PLAYING || inventoryOpen || cheatItemMenuOpen) return;
        input.releaseAll();
        clearHeldActions();
        chatUi.open();
        setMouseCaptured(false);
    }

    /**
     * Handles submitted chat: blank text is ignored, slash commands run as commands, and other
     * text is sent to the session or shown locally when alone.
     */
    private void handleSubmittedChat(String submittedText) {
        String text = submittedText == null ? "" : submittedText.strip();
        if (text.isBlank()) return;
        if (text.startsWith("/")) { handleCommand(text); return; }
        if (joinedMultiplayerWorld || multiplayerSession.hosting()) multiplayerSession.sendChat(text);
        else chatUi.addMessage(new ChatMessage(authentication.username(), text, ChatMessageType.PLAYER));
    }

    /**
     * Runs a slash command. Joined players send it on, /kick works without cheats, and other
     * commands need cheats.
     */
    private void handleCommand(String commandText) {
        if (world == null || player == null) { addPrivateSystemMessage("Commands are unavailable right now."); return; }
        // Arguments are split on whitespace; the command name is matched case-insensitively.
        String[] arguments = commandText.strip().split("\\s+");
        String command = arguments[0].toLowerCase(Locale.ROOT);
        // Joined players forward commands to the host.
        if (joinedMultiplayerWorld) { multiplayerSession.sendChat(commandText); return; }
        if (command.equals("/kick")) {
            if (arguments.length != 2) addPrivateSystemMessage("Usage: /kick <player>");
            else addPrivateSystemMessage(multiplayerSession.kickPlayer(arguments[1]));
            return;
        }
        // Commands past this point need cheats.
        if (!world.settings().canUseCheats()) { addPrivateSystemMessage("Cheats are disabled in this world."); return; }
        if (command.equals("/blocks")) {
            if (arguments.length != 1) addPrivateSystemMessage("Usage: /blocks");
            else if (isSurvivalWorld() && inventory instanceof SurvivalInventory) openCheatItemMenu();
            else addPrivateSystemMessage("/blocks is available in Survival worlds.");
            return;
        }
        // In creative /fly toggles flight directly; elsewhere it toggles cheat permission and
        // flight together.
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
            // Rift is placed four blocks ahead at the player's height, with no return point.
            world.spawnRiftAt(player.x() + forward.x() * 4, player.y(), player.z() + forward.z() * 4, null);
            showNotification("A dimensional rift tears open nearby.");
            return;
        }
        if (!command.equals("/tp")) { addPrivateSystemMessage("Unknown command. Available: /kick, /tp, /fly, /blocks, /spawn, /rift"); return; }
        if (arguments.length != 2 && arguments.length != 3) {
            addPrivateSystemMessage("Usage: /tp <player> or /tp <player> <player>");
            return;
        }
        // With one name the local player is moved to that player; with two the first is moved to
        // the second.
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
        // Remote subjects are moved through the session, which can refuse.
        if (!teleportCommandPlayer(subject, destination.player().x(), destination.player().y(), destination.player().z())) {
            addPrivateSystemMessage("Could not teleport " + subject.username() + ".");
            return;
        }
        addPrivateSystemMessage("Teleported " + subject.username() + " to " + destination.username() + ".");
    }

    /**
     * Spawns an entity ahead of the player: trucks 4.5 blocks, others 2.6, standing on found
     * ground. Farmers take a behaviour mode; animals accept only natural.
     */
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
        // A missing or unknown mode is rejected, and animals refuse any mode other than natural.
        if (!truck && (behaviour == null || ((pig || cow || rabbit) && behaviour != NpcBehaviorMode.NATURAL))) {
            addPrivateSystemMessage((pig || cow || rabbit) ? "Animals currently use natural behavior." : "Unknown behavior. Use stationary, wandering, or natural.");
            return;
        }
        Vec3 forward = player.forwardVector();
        double spawnX = player.x() + forward.x() * (truck ? 4.5 : 2.6);
        double spawnZ = player.z() + forward.z() * (truck ? 4.5 : 2.6);
        // Standing height near the player's; a non-finite result means no spot was found.
        double spawnY = world.npcStandingY(spawnX, spawnZ, player.y());
        if (!Double.isFinite(spawnY)) {
            addPrivateSystemMessage("Could not find a safe place to spawn this entity.");
            return;
        }
        // The seed mixes the world seed with the clock so each spawn differs.
        long seed = world.settings().seed() ^ System.nanoTime();
        long spawnedId = truck ? world.spawnTruck(spawnX, spawnY, spawnZ, player.yawDegrees(), seed)
                : farmer ? world.spawnFarmer(behaviour, spawnX, spawnY, spawnZ, seed)
                : pig ? world.spawnPig(spawnX, spawnY, spawnZ, seed)
                : cow ? world.spawnCow(spawnX, spawnY, spawnZ, seed)
                : world.spawnRabbit(spawnX, spawnY, spawnZ, seed);
        // Ids below 1 mean the world refused the spawn.
        if (spawnedId < 1) {
            addPrivateSystemMessage("Could not spawn this entity here.");
            return;
        }
        addPrivateSystemMessage(truck ? "Spawned a roadside truck." : farmer ? "Spawned Farmer Joe in " + behaviour.commandName() + " mode." : "Spawned a naturally behaving " + (pig ? "pig." : cow ? "cow." : "rabbit."));
    }

    /**
     * Sorted, de-duplicated, case-insensitive list of non-blank names, local first before sorting;
     * used for chat completion.
     */
    private List<String> onlinePlayerNames() {
        List<String> names = new ArrayList<>();
        String localName = authentication.username();
        if (localName != null && !localName.isBlank()) names.add(localName);
        for (RemotePlayerView remote : multiplayerSession.remotePlayers()) names.add(remote.username());
        return names.stream().filter(name -> name != null && !name.isBlank()).distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER).toList();
    }

    private CommandPlayer localCommandPlayer() {
        return new CommandPlayer(authentication.accountId(), authentication.username(), player, true);
    }

    /**
     * Matches names case-insensitively, local player first.
     */
    private CommandPlayer findCommandPlayer(String username) {
        if (username == null || username.isBlank()) {
            return null;
        }
        if (authentication.username().equalsIgnoreCase(username)) {
            return localCommandPlayer();
        }
        for (RemotePlayerView remote : multiplayerSession.remotePlayers()) {
            if (remote.username().equalsIgnoreCase(username)) {
                return new CommandPlayer(
                        remote.accountId(),
                        remote.username(),
                        remote.player(),
                        false);
            }
        }
        return null;
    }

    /**
     * Local teleports reset target and mining, just as server teleports do.
     */
    private boolean teleportCommandPlayer(
            CommandPlayer commandPlayer,
            double x,
            double y,
            double z) {
        if (commandPlayer.local()) {
            commandPlayer.player().teleport(x, y, z);
            target = RaycastHit.miss();
            resetMining(true);
            return true;
        }
        return multiplayerSession.teleportRemotePlayer(
                commandPlayer.accountId(),
                x,
                y,
                z);
    }

    private void addPrivateSystemMessage(String message) {
        chatUi.addMessage(new ChatMessage("", message, ChatMessageType.SYSTEM));
    }

    /**
     * Creative always allows flight; otherwise only offline with cheats and after /fly.
     */
    private boolean localFlightAllowed() {
        if (world == null || player == null) {
            return false;
        }
        if (world.settings().gameMode() == WorldSettings.GameMode.CREATIVE) {
            return true;
        }
        return !joinedMultiplayerWorld
                && world.settings().canUseCheats()
                && cheatFlightAllowed;
    }

    /**
     * Opens the cheat item menu, closing chat and held actions and freeing the mouse.
     */
    private void openCheatItemMenu() {
        chatUi.close();
        input.releaseAll();
        clearHeldActions();
        cheatItemMenu.open();
        cheatItemMenuOpen = true;
        setMouseCaptured(false);
    }

    private void closeCheatItemMenu() {
        cheatItemMenuOpen = false;
        // Ending any drag avoids a stuck slider.
        cheatItemMenu.handleMouseReleased();
        setMouseCaptured(true);
    }

    /**
     * Opens trade with a farmer; outside survival the panel opens with a note that trading is
     * unavailable.
     */
    private void openFarmerTrade(NpcEntitySnapshot farmer) {
        clearHeldActions();
        farmerTradeUi.open(farmer);
        farmerTradeOpen = true;
        if (!isSurvivalWorld()) {
            farmerTradeUi.setStatus(
                    "Farmer trading is available in Survival worlds.");
        }
        setMouseCaptured(false);
    }

    /**
     * Opens a generator or turbine panel, cancelling held actions and any wire in progress.
     */
    private void openGeneratorUi(int x, int y, int z) {
        clearHeldActions();
        clearWiringStart();
        generatorUi.open(new BlockPosition(x, y, z));
        generatorUiOpen = true;
        setMouseCaptured(false);
    }

    /**
     * The mouse is recaptured only during play.
     */
    private void closeGeneratorUi() {
        generatorUiOpen = false;
        generatorUi.close();
        if (screen == GameScreen.PLAYING) {
            setMouseCaptured(true);
        }
    }

    private void openBatteryUi(int x, int y, int z) {
        clearHeldActions();
        clearWiringStart();
        batteryUi.open(new BlockPosition(x, y, z));
        batteryUiOpen = true;
        setMouseCaptured(false);
    }

    private void closeBatteryUi() {
        batteryUiOpen = false;
        batteryUi.close();
        if (screen == GameScreen.PLAYING) {
            setMouseCaptured(true);
        }
    }

    /**
     * Wiring tool check by item id on the visible item.
     */
    private boolean selectedWiringTool() {
        ItemDefinition item = selectedVisibleItem();
        return item != null && "voxel2:wiring_tool".equals(item.id());
    }

    /**
     * Handles a wiring click. The first connector starts a wire; later clicks add a segment.
     * Ending on a device finishes the wire, while ending on an anchor keeps routing from it.
     */
    private void handleWiringToolUse() {
        secondaryActionHeld = false;
        handSwing = 1.0;
        if (!target.hit()) {
            clearWiringStart();
            showNotification("Wire placement cancelled.");
            return;
        }
        // Null means the ray missed every device connector.
        ElectricEndpoint clicked = electricEndpoint(target);
        if (clicked == null) {
            showNotification("Aim directly at a colored electrical connector.");
            return;
        }
        if (wiringStart == null) {
            // A device connector can hold one wire.
            if (clicked.device() && world.findElectricWireAtConnector(clicked) != null) {
                showNotification(clicked.connector().displayName()
                        + " is already wired.");
                return;
            }
            wiringStart = clicked;
            updateWiringPreview();
            showNotification("Wire started from "
                    + clicked.connector().displayName()
                    + ".");
            return;
        }
        if (wiringStart.equals(clicked)) {
            showNotification("Choose a different connection point.");
            return;
        }
        if (joinedMultiplayerWorld) {
            multiplayerSession.requestElectricityEdit(
                    ElectricityEdit.addWire(
                            wiringStart,
                            clicked,
                            inventory.selectedSlot()));
            // Joined worlds assume the segment is accepted and keep routing from anchors before
            // the server replies.
            wiringStart = clicked.device() ? null : clicked;
            showNotification(clicked.device()
                    ? "Wire connection submitted."
                    : "Wire connection submitted. Continue routing or press Esc to cancel.");
        } else if (world.addElectricWire(wiringStart, clicked)) {
            wiringStart = clicked.device() ? null : clicked;
            showNotification(clicked.device()
                    ? "Wire connected to " + clicked.connector().displayName() + "."
                    : "Wire routed. Continue wiring or press Esc to cancel.");
        } else {
            showNotification("Cannot connect those ports. Check direction, occupancy, and generators.");
        }
        updateWiringPreview();
    }

    /**
     * Updates the wiring overlay each frame: power view with the tool, the wire to remove
     * highlighted, and a preview from the start point to the aimed connector. Putting the tool
     * away drops the start.
     */
    private void updateWiringPreview() {
        if (world == null) {
            return;
        }
        boolean wiringTool = selectedWiringTool();
        ElectricWire removalWire = wiringTool ? selectedElectricWire() : null;
        world.setElectricityEditVisualization(
                wiringTool,
                removalWire == null ? -1L : removalWire.id());
        if (wiringStart != null && wiringTool && target.hit()) {
            world.setElectricWirePreview(wiringStart, electricEndpoint(target));
        } else {
            world.setElectricWirePreview(null, null);
            if (!wiringTool) {
                wiringStart = null;
            }
        }
    }

    /**
     * Clears the start point and turns off all wiring overlays.
     */
    private void clearWiringStart() {
        wiringStart = null;
        if (world != null) {
            world.setElectricWirePreview(null, null);
            world.setElectricityEditVisualization(false, -1L);
        }
    }

    /**
     * Turns a block hit into an endpoint. Non-device blocks give an anchor on the hit face;
     * devices give the connector closest to the view ray within 0.2 blocks, or null.
     */
    private ElectricEndpoint electricEndpoint(RaycastHit hit) {
        if (!hit.blockType().isElectricDevice()) {
            return ElectricEndpoint.anchor(
                    hit.blockX(),
                    hit.blockY(),
                    hit.blockZ(),
                    hit.face());
        }
        // Pick the device connector closest to the view ray, within 0.2 blocks.
        Vec3 eye = player.eyePosition();
        Vec3 direction = player.forwardVector();
        ElectricEndpoint best = null;
        // Squared limit of 0.04 avoids a square root per connector.
        double bestDistance = 0.2 * 0.2;
        for (ElectricEndpoint connector : ElectricEndpoint.connectorsFor(
                hit.blockType(),
                hit.blockX(),
                hit.blockY(),
                hit.blockZ())) {
            double distance = pointRayDistanceSquared(
                    eye.x(),
                    eye.y(),
                    eye.z(),
                    direction.x(),
                    direction.y(),
                    direction.z(),
                    connector.x(),
                    connector.y(),
                    connector.z());
            // Ties go to the later connector.
            if (distance <= bestDistance) {
                bestDistance = distance;
                best = connector;
            }
        }
        return best;
    }

    /**
     * Connector under the crosshair while holding the wiring tool over a device, for the HUD
     * readout.
     */
    private ElectricEndpoint hoveredElectricPort() {
        return selectedWiringTool() && world != null && target.hit()
                && target.blockType().isElectricDevice()
                ? electricEndpoint(target)
                : null;
    }

    /**
     * Wire to remove: first the one at the aimed device connector, else the nearest along the view
     * up to just past the targeted block (0.12) or the full range.
     */
    private ElectricWire selectedElectricWire() {
        if (target.hit() && target.blockType().isElectricDevice()) {
            ElectricWire deviceWire = world.findElectricWireAtConnector(electricEndpoint(target));
            if (deviceWire != null) {
                return deviceWire;
            }
        }
        double distance = target.hit()
                ? Math.min(GameConfig.INTERACTION_RANGE, target.distance() + 0.12)
                : GameConfig.INTERACTION_RANGE;
        return world.findElectricWire(
                player.eyePosition(),
                player.forwardVector(),
                distance);
    }

    /**
     * Squared distance from a point to the view ray, with the foot of the perpendicular clamped to
     * between 0 and 7 along it. Example: origin 0, direction +X, point (3, 0.1, 0) gives 0.01.
     */
    private static double pointRayDistanceSquared(
            double originX,
            double originY,
            double originZ,
            double directionX,
            double directionY,
            double directionZ,
            double pointX,
            double pointY,
            double pointZ) {
        double deltaX = pointX - originX;
        double deltaY = pointY - originY;
        double deltaZ = pointZ - originZ;
        double forward = deltaX * directionX
                + deltaY * directionY
                + deltaZ * directionZ;
        // Points behind the origin are measured to the origin itself.
        double traveled = Math.max(0.0, Math.min(7.0, forward));
        double closestX = originX + directionX * traveled;
        double closestY = originY + directionY * traveled;
        double closestZ = originZ + directionZ * traveled;
        double offsetX = pointX - closestX;
        double offsetY = pointY - closestY;
        double offsetZ = pointZ - closestZ;
        return offsetX * offsetX + offsetY * offsetY + offsetZ * offsetZ;
    }

    /**
     * Closes trade and recaptures the mouse during play.
     */
    private void closeFarmerTrade() {
        farmerTradeOpen = false;
        farmerTradeUi.close();
        if (screen == GameScreen.PLAYING) {
            setMouseCaptured(true);
        }
    }

    /**
     * Runs a trade choice. It checks the mode, inventory and that the farmer is within 7 blocks,
     * then looks up the offer by seed and index; joined worlds ask the host, offline swaps items
     * directly.
     */
    private void handleFarmerTradeResult(FarmerTradeUi.Result result) {
        if (result == null) {
            return;
        }
        if (result.closeRequested()) {
            closeFarmerTrade();
            return;
        }
        int tradeIndex = result.offerIndex();
        if (tradeIndex < 0 || !isSurvivalWorld()) {
            return;
        }
        if (!(inventory instanceof SurvivalInventory survivalInventory)) {
            farmerTradeUi.setStatus("A Survival inventory is required to trade.");
            return;
        }
        // The farmer is looked up again, since it may have moved away or gone.
        NpcEntitySnapshot farmer = world.entity(farmerTradeUi.farmerId()).orElse(null);
        if (farmer == null
                || !world.entityCloseEnough(
                farmer.id(), player.x(), player.y(), player.z(), 7.0)) {
            farmerTradeUi.setStatus("Farmer Joe is too far away.");
            return;
        }
        FarmerTradeOffer offer = FarmerTradeTable.offer(farmer.tradeSeed(), tradeIndex);
        if (offer == null) {
            farmerTradeUi.setStatus("That offer is no longer available.");
            return;
        }
        if (joinedMultiplayerWorld) {
            farmerTradeUi.setStatus("Contacting the world host...");
            multiplayerSession.requestNpcTrade(farmer.id(), offer.index());
            return;
        }
        // exchange removes the cost and adds the reward, failing when either step cannot complete.
        boolean completed = survivalInventory.exchange(
                offer.costItem(), offer.costCount(),
                offer.rewardItem(), offer.rewardCount());
        if (completed) {
            farmerTradeUi.setStatus("Trade complete: received "
                    + offer.rewardCount() + " x "
                    + offer.rewardItem().displayName() + ".");
        } else {
            farmerTradeUi.setStatus("You need more ore or additional inventory space.");
        }
    }

    /**
     * Adds the picked cheat item, as many as fit, and saves offline.
     */
    private void handleCheatItemResult(CheatItemMenu.Result result) {
        if (result == null) {
            return;
        }
        if (result.close()) {
            closeCheatItemMenu();
            return;
        }
        if (result.item() == null || result.count() <= 0) {
            return;
        }
        if (!(inventory instanceof SurvivalInventory survivalInventory)) {
            return;
        }
        int added = survivalInventory.addUpTo(result.item(), result.count());
        if (added <= 0) {
            showNotification("Your inventory is full.");
        } else {
            saveCurrentInventory();
            showNotification("Added "
                    + added
                    + " "
                    + result.item().displayName()
                    + ".");
        }
    }

    /**
     * Saves the inventory for the current mode; joined worlds are skipped since the host keeps
     * them.
     */
    private void saveCurrentInventory() {
        if (world == null || joinedMultiplayerWorld) {
            return;
        }
        if (world.settings().gameMode() == WorldSettings.GameMode.SURVIVAL
                && inventory instanceof SurvivalInventory survivalInventory) {
            world.saveSurvivalInventory(survivalInventory.snapshot());
        } else if (inventory instanceof Inventory creativeInventory) {
            world.saveHotbar(creativeInventory.snapshot());
        }
    }

    /**
     * Drops one of the selected item ahead of the player; ignored with the inventory open.
     */
    private void dropSelectedSurvivalItem() {
        if (inventoryOpen || !isSurvivalWorld()
                || !(inventory instanceof SurvivalInventory survivalInventory)) {
            return;
        }
        ItemStack selected = survivalInventory.selectedStack();
        if (selected.isEmpty()) {
            return;
        }
        int selectedSlot = survivalInventory.selectedSlot();
        if (joinedMultiplayerWorld) {
            multiplayerSession.requestDropItem(selectedSlot, 1);
            return;
        }
        ItemStack removed = survivalInventory.consumeFromSlot(
                selectedSlot, selected.item(), 1);
        if (!removed.isEmpty()) {
            spawnPlayerDroppedItem(removed);
        }
    }

    /**
     * Drops a stack released outside the inventory; joined worlds send slot and count.
     */
    private void dropInventoryStack(SurvivalInventory.DroppedStack droppedStack) {
        if (droppedStack.stack().isEmpty()) {
            return;
        }
        if (joinedMultiplayerWorld) {
            multiplayerSession.requestDropItem(
                    droppedStack.sourceSlot(),
                    droppedStack.stack().count());
        } else {
            spawnPlayerDroppedItem(droppedStack.stack());
        }
    }

    /**
     * Throws an item from chest height in the view direction, 4 units forward and 2.2 up plus
     * pitch.
     */
    private void spawnPlayerDroppedItem(ItemStack stack) {
        if (world == null || player == null || stack.isEmpty()) {
            return;
        }
        Vec3 forward = player.forwardVector();
        world.spawnDroppedItem(
                stack,
                player.x() + forward.x() * 0.62,
                player.y() + 1.1664 + forward.y() * 0.35,
                player.z() + forward.z() * 0.62,
                forward.x() * 4.0,
                2.2 + forward.y() * 2.0,
                forward.z() * 4.0,
                0.8);
    }

    /**
     * Offline night skip: lying in a bed at night for 1.25 s skips to morning and gets the player
     * up.
     */
    private void updateOfflineSleep(double deltaSeconds) {
        if (player.pose() != PlayerPose.LYING || !world.isNight()) {
            offlineSleepCountdown = -1.0;
            return;
        }
        if (offlineSleepCountdown < 0.0) {
            offlineSleepCountdown = 1.25;
            showNotification("Skipping night...");
        }
        // A negative frame time never adds time back.
        offlineSleepCountdown -= Math.max(0.0, deltaSeconds);
        if (offlineSleepCountdown > 0.0) {
            return;
        }
        world.skipToMorning();
        player.stopUsingFurniture();
        offlineSleepCountdown = -1.0;
        showNotification("Night skipped. Good morning!");
    }

    /**
     * Shows the server's sleep status: done, in progress, or how many are sleeping.
     */
    private void handleSleepStatus(SleepStatus status) {
        if (status.nightSkipped()) {
            player.stopUsingFurniture();
            showNotification("Night skipped. Good morning!");
        } else if (status.skippingNight()) {
            showNotification("Skipping night...");
        } else if (status.sleepingPlayers() > 0) {
            showNotification(status.sleepingPlayers() + "/"
                    + status.totalPlayers() + " players sleeping");
        }
    }

    /**
     * Applies the server's answer to a bed use: it sets the respawn bed and, if sleep is allowed
     * and the bed still exists, lies the player down.
     */
    private void handleBedSpawnUpdate(BedSpawnUpdate update) {
        multiplayerRespawnBed = update.bedRoot();
        showNotification(update.message());
        // A refused use with no bed gets a lying player back up.
        if (!update.interactionAccepted()) {
            if (update.bedRoot() == null && player.pose() == PlayerPose.LYING) {
                player.stopUsingFurniture();
            }
            return;
        }
        if (!update.sleepAllowed()) {
            return;
        }
        BlockPosition root = update.bedRoot();
        if (root == null) {
            return;
        }
        // The root must still be a bed's main cell.
        BlockType bed = world.getBlock(root.x(), root.y(), root.z());
        if (!bed.isBed() || bed.isFurnitureSecondary()) {
            multiplayerRespawnBed = null;
            showNotification("That bed is no longer available.");
            return;
        }
        player.useFurniture(root.x(), root.y(), root.z(), bed);
        handSwing = 1.0;
    }

    /**
     * Notifications last 2.5 s; a blank message clears the current one.
     */
    private void showNotification(String message) {
        notificationMessage = message == null ? "" : message;
        notificationSeconds = notificationMessage.isBlank() ? 0.0 : 2.5;
    }

    /**
     * One damage point per second while touching cactus; the cooldown starts only if damage
     * landed.
     */
    private void updateCactusDamage(double deltaSeconds) {
        cactusDamageCooldown = Math.max(0.0, cactusDamageCooldown - deltaSeconds);
        if (player.dead() || cactusDamageCooldown > 0.0 || !playerTouchesCactus()) {
            return;
        }
        if (player.damage(1)) {
            cactusDamageCooldown = CACTUS_DAMAGE_INTERVAL_SECONDS;
        }
    }

    /**
     * Checks the blocks around the player's box, widened by the contact margin, for cactus
     * overlap. Example: at x = 10.5 the box spans 10.06..10.94, so only column 10 is checked.
     */
    private boolean playerTouchesCactus() {
        double halfWidth = 0.3;
        double minX = player.x() - halfWidth - CACTUS_CONTACT_MARGIN;
        double maxX = player.x() + halfWidth + CACTUS_CONTACT_MARGIN;
        double minY = player.y() - CACTUS_CONTACT_MARGIN;
        double maxY = player.y() + GameConfig.PLAYER_HEIGHT + CACTUS_CONTACT_MARGIN;
        double minZ = player.z() - halfWidth - CACTUS_CONTACT_MARGIN;
        double maxZ = player.z() + halfWidth + CACTUS_CONTACT_MARGIN;
        for (int y = (int) Math.floor(minY); y <= (int) Math.floor(maxY); y++) {
            for (int z = (int) Math.floor(minZ); z <= (int) Math.floor(maxZ); z++) {
                for (int x = (int) Math.floor(minX); x <= (int) Math.floor(maxX); x++) {
                    if (world.getBlock(x, y, z) == BlockType.CACTUS
                            && x + 1.0 >= minX && x <= maxX
                            && y + 1.0 >= minY && y <= maxY
                            && z + 1.0 >= minZ && z <= maxZ) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Handles death once: stops actions and containers, gets out of a truck, drops items unless
     * kept, reports the death and shows the death screen.
     */
    private void handlePlayerDeath() {
        if (screen == GameScreen.DEAD || world == null || player == null) {
            return;
        }
        primaryActionHeld = false;
        secondaryActionHeld = false;
        inventoryOpen = false;
        resetMining(true);
        input.releaseAll();
        closeOpenSurvivalContainer();
        if (player.usingVehicleSeat()) {
            if (joinedMultiplayerWorld) {
                multiplayerSession.requestVehicleAction(
                        player.vehicleId(),
                        VehicleAction.EXIT);
            } else {
                player.leaveVehicle(world.leaveTruck(authentication.accountId()));
            }
        }
        // Without keepInventoryOnDeath, carried items are drained and dropped.
        if (!world.settings().keepInventoryOnDeath()
                && inventory instanceof SurvivalInventory survivalInventory) {
            List<SurvivalInventory.DroppedStack> drops = survivalInventory.drainCarriedItems();
            if (joinedMultiplayerWorld) {
                for (SurvivalInventory.DroppedStack drop : drops) {
                    multiplayerSession.requestDropItem(
                            drop.sourceSlot(),
                            drop.stack().count());
                }
            } else {
                spawnDeathDrops(drops);
                saveCurrentInventory();
            }
        }
        // Shared worlds report the death through the session; solo worlds post a local death
        // message.
        if (joinedMultiplayerWorld || multiplayerSession.hosting()) {
            multiplayerSession.notifyPlayerDied();
        } else {
            chatUi.addMessage(new ChatMessage(
                    authentication.username(), "died.", ChatMessageType.DEATH));
        }
        handSwing = 0.0;
        screen = GameScreen.DEAD;
        setMouseCaptured(false);
    }

    /**
     * Scatters death drops in a spiral: each stack turns by a fixed step and gets one of four
     * speeds (0.7 to 1.18) and three lifts (1.8 to 2.16).
     */
    private void spawnDeathDrops(List<SurvivalInventory.DroppedStack> drops) {
        for (int i = 0; i < drops.size(); i++) {
            ItemStack stack = drops.get(i).stack();
            double angle = i * 2.399963229728653;
            double horizontalSpeed = 0.7 + (i % 4) * 0.16;
            world.spawnDroppedItem(
                    stack,
                    player.x() + Math.cos(angle) * 0.18,
                    player.y() + 0.7,
                    player.z() + Math.sin(angle) * 0.18,
                    Math.cos(angle) * horizontalSpeed,
                    1.8 + (i % 3) * 0.18,
                    Math.sin(angle) * horizontalSpeed,
                    2.0);
        }
    }

    /**
     * Respawns from the death screen, back into play.
     */
    private void respawnPlayer() {
        if (screen != GameScreen.DEAD || world == null || player == null) {
            return;
        }
        resetPlayerAtSpawn();
        screen = GameScreen.PLAYING;
        input.releaseAll();
        setMouseCaptured(true);
    }

    /**
     * Places the player at the bed if it works, else the world spawn, then resets cooldown, target
     * and mining, and saves offline.
     */
    private void resetPlayerAtSpawn() {
        double[] respawn = bedRespawnPosition();
        if (respawn == null) {
            Player spawn = createSpawnPlayer(world);
            respawn = new double[] {spawn.x(), spawn.y(), spawn.z()};
        }
        player.respawn(respawn[0], respawn[1], respawn[2]);
        cactusDamageCooldown = 0.0;
        inventoryOpen = false;
        target = RaycastHit.miss();
        resetMining(true);
        if (!joinedMultiplayerWorld) {
            world.savePlayer(player.snapshot());
            saveCurrentInventory();
        }
    }

    /**
     * Finds a spot near the respawn bed. It loads the bed's chunks, checks the bed is still there,
     * tries the 8 blocks beside it and then its top, and notifies when none works.
     */
    private double[] bedRespawnPosition() {
        final BlockPosition bedRoot = joinedMultiplayerWorld ? multiplayerRespawnBed : world.respawnBedFor(authentication.accountId()).orElse(null);
        if (bedRoot == null) {
            return null;
        }
        world.primeChunks(new com.weldanix.math.Vec3(bedRoot.x() + 0.5D, bedRoot.y(), bedRoot.z() + 0.5D), 1);
        final BlockPosition confirmedRoot = world.bedRootAt(bedRoot.x(), bedRoot.y(), bedRoot.z()).orElse(null);
        // A missing bed is forgotten so the next death goes straight to world spawn.
        if (!bedRoot.equals(confirmedRoot)) {
            if (joinedMultiplayerWorld) multiplayerRespawnBed = null; else world.clearRespawnBed(authentication.accountId(), bedRoot);
            showNotification("Your respawn bed is missing. Returning to world spawn.");
            return null;
        }
        final com.weldanix.world.BlockType bed = world.getBlock(bedRoot.x(), bedRoot.y(), bedRoot.z());
        final int secondaryX = bedRoot.x() + bed.furnitureSecondaryOffsetX();
        final int secondaryZ = bedRoot.z() + bed.furnitureSecondaryOffsetZ();
        // Four neighbours of the root, then four of the second cell, all at the bed's height.
        final int[][] candidates = {
                {bedRoot.x() - 1, bedRoot.z()}, {bedRoot.x() + 1, bedRoot.z()},
                {bedRoot.x(), bedRoot.z() - 1}, {bedRoot.x(), bedRoot.z() + 1},
                {secondaryX - 1, secondaryZ}, {secondaryX + 1, secondaryZ},
                {secondaryX, secondaryZ - 1}, {secondaryX, secondaryZ + 1}
        };
        for (final int[] candidate : candidates) {
            final double[] position = safeStandingPosition(candidate[0], bedRoot.y(), candidate[1]);
            if (position != null) return position;
        }
        final double[] rootTop = safeStandingPosition(bedRoot.x(), bedRoot.y() + 1, bedRoot.z());
        if (rootTop != null) return rootTop;
        final double[] secondaryTop = safeStandingPosition(secondaryX, bedRoot.y() + 1, secondaryZ);
        if (secondaryTop != null) return secondaryTop;
        showNotification("Your respawn bed is obstructed. Returning to world spawn.");
        return null;
    }

    /**
     * Centre of a block with solid ground below where the player fits, or null. Feet sit 0.01
     * above the floor.
     */
    private double[] safeStandingPosition(final int blockX, final int feetY, final int blockZ) {
        if (!world.isInsideHorizontalLimit(blockX, blockZ) || !GameConfig.isWorldY(feetY) || !GameConfig.isWorldY(feetY - 1)
                || !world.getBlock(blockX, feetY - 1, blockZ).solid()) {
            return null;
        }
        final double x = blockX + 0.5D;
        final double y = feetY + 0.01D;
        final double z = blockZ + 0.5D;
        return player.canStandAt(world, x, y, z) ? new double[]{x, y, z} : null;
    }

    /**
     * Drops a broken block's item in a direction fixed by its coordinates: the hash's low 16 bits
     * become an angle from 0 to 2π, with speed 0.8 and lift 2.2.
     */
    private void spawnBlockDrop(final com.weldanix.item.ItemDefinition item, final int blockX, final int blockY, final int blockZ) {
        final long hash = blockX * 73428767L ^ blockY * 912931L ^ blockZ * 42317861L;
        final double angle = ((hash & 65535L) / 65535.0D) * Math.PI * 2.0D;
        world.spawnDroppedItem(item, 1, blockX + 0.5D, blockY + 0.55D, blockZ + 0.5D,
                Math.cos(angle) * 0.8D, 2.2D, Math.sin(angle) * 0.8D, 0.25D);
    }

    /**
     * Uses one survival item for a placed block; creative ignores it.
     */
    private void consumeSelectedSurvivalItem(final com.weldanix.world.BlockType placementBlock) {
        if (!(inventory instanceof SurvivalInventory survival)) return;
        final com.weldanix.item.ItemDefinition item = com.weldanix.item.ItemRegistry.forPlacement(placementBlock).orElse(null);
        if (item != null) {
            survival.consumeSelected(item, 1);
        }
    }

    /**
     * Sends inventory edits once the cursor is empty. Container edits are checked against the
     * baseline offline and rolled back if the container changed; joined worlds send the edit to
     * the server.
     */
    private void synchronizeSurvivalInventoryEditIfReady() {
        if (!(inventory instanceof SurvivalInventory survival) || survival.hasCursorStack()) return;
        final SurvivalInventory.ContainerEdit containerEdit = survival.takeContainerEdit();
        if (containerEdit != null) {
            if (joinedMultiplayerWorld) multiplayerSession.requestContainerEdit(survival.snapshot(), containerEdit.snapshot());
            else if (world != null) {
                final BlockPosition position = containerEdit.snapshot().position();
                final com.weldanix.world.BlockContainerSnapshot current = world.containerSnapshot(position.x(), position.y(), position.z()).orElse(null);
                // Changed or missing containers, or a refused update, roll the move back.
                if (current == null || containerEdit.baselineContainer() == null
                        || !sameContainerContents(current, containerEdit.baselineContainer()) || !world.updateContainer(containerEdit.snapshot())) {
                    survival.rollbackContainerEdit(current);
                    showNotification("Container changed. Your move was safely cancelled.");
                } else {
                    // A successful update is confirmed with the container's new contents.
                    world.containerSnapshot(position.x(), position.y(), position.z()).ifPresent(survival::acknowledgeContainerEdit);
                }
            }
        } else if (joinedMultiplayerWorld) multiplayerSession.requestSurvivalInventoryEdit(survival.snapshot());
    }

    private void openSurvivalContainer(final SurvivalInventory survival, final BlockContainerSnapshot snapshot) {
        openSurvivalContainer(survival, snapshot, "");
    }

    /**
     * Opens a container panel with the inventory and frees the mouse.
     */
    private void openSurvivalContainer(final SurvivalInventory survival, final BlockContainerSnapshot snapshot, final String title) {
        survival.openContainer(snapshot, title);
        inventoryOpen = true;
        input.releaseAll();
        setMouseCaptured(false);
    }

    /**
     * Opens a container in either inventory type.
     */
    private void openPlayerContainer(final BlockContainerSnapshot snapshot, final String title) {
        if (inventory instanceof SurvivalInventory survival) {
            openSurvivalContainer(survival, snapshot, title);
        } else if (inventory instanceof Inventory creativeInventory) {
            creativeInventory.openContainer(snapshot, title);
            inventoryOpen = true;
            input.releaseAll();
            setMouseCaptured(false);
        }
    }

    private boolean playerContainerOpen() {
        return inventory instanceof SurvivalInventory survival && survival.containerOpen()
                || inventory instanceof Inventory creativeInventory && creativeInventory.containerOpen();
    }

    private BlockPosition openContainerPosition() {
        if (inventory instanceof SurvivalInventory survival) return survival.openContainerPosition();
        if (inventory instanceof Inventory creativeInventory) return creativeInventory.openContainerPosition();
        return null;
    }

    private void refreshPlayerContainer(final BlockContainerSnapshot snapshot) {
        if (inventory instanceof SurvivalInventory survival) survival.refreshContainer(snapshot);
        else if (inventory instanceof Inventory creativeInventory) creativeInventory.refreshContainer(snapshot);
    }

    /**
     * Each frame, closes the container panel if its block is gone and not a truck compartment;
     * offline, it refreshes the contents.
     */
    private void refreshOpenSurvivalContainer() {
        if (!playerContainerOpen() || world == null) return;
        final BlockPosition position = openContainerPosition();
        if (position == null || !world.truckContainerPosition(position)
                && ContainerType.forBlock(world.getBlock(position.x(), position.y(), position.z())) == null) {
            closeOpenSurvivalContainer();
            inventoryOpen = false;
            setMouseCaptured(screen == GameScreen.PLAYING);
            return;
        }
        if (!joinedMultiplayerWorld) world.containerSnapshot(position.x(), position.y(), position.z()).ifPresent(this::refreshPlayerContainer);
    }

    /**
     * Closes any open or requested container, telling a joined server.
     */
    private void closeOpenSurvivalContainer() {
        final boolean containerWasRequestedOrOpen = pendingRemoteContainerPosition != null
                || playerContainerOpen();
        if (joinedMultiplayerWorld && containerWasRequestedOrOpen) {
            multiplayerSession.requestCloseContainer();
        }
        pendingRemoteContainerPosition = null;
        pendingRemoteContainerTitle = "";
        if (inventory instanceof SurvivalInventory survival && survival.containerOpen()) {
            survival.closeContainer();
        } else if (inventory instanceof Inventory creativeInventory && creativeInventory.containerOpen()) {
            creativeInventory.closeContainer();
        }
    }

    /**
     * Same container: position, type, selected option and slot contents.
     */
    private static boolean sameContainerContents(final com.weldanix.world.BlockContainerSnapshot first, final com.weldanix.world.BlockContainerSnapshot second) {
        return first.position().equals(second.position()) && first.type() == second.type()
                && first.selectedOption() == second.selectedOption() && first.slots().equals(second.slots());
    }

    private void drawFallbackBackground(
            final Graphics2D graphics,
            final int width,
            final int height
    ) {
        graphics.setPaint(new GradientPaint(0, 0, new Color(46, 91, 134), 0, height, new Color(74, 122, 87)));
        graphics.fillRect(0, 0, width, height);
    }

    /**
     * Makes the robot for re-centring (none when headless) and a blank cursor.
     */
    private void setupMouseTools() {
        try {
            if (!GraphicsEnvironment.isHeadless()) {
                robot = new Robot();
            }
        } catch (final Exception ignored) {
            robot = null;
        }
        final Image blank = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        blankCursor = Toolkit.getDefaultToolkit()
                .createCustomCursor(
                        blank,
                        new Point(0, 0),
                        "blank"
                );
    }

    /**
     * Sets capture, which only holds during play with no panel open. Capturing centres the mouse;
     * releasing stops held actions and drops pending look motion.
     */
    private void setMouseCaptured(final boolean value) {
        mouseCaptured = value
                && screen == GameScreen.PLAYING
                && !inventoryOpen
                && !chatUi.isOpen()
                && !cheatItemMenuOpen
                && !farmerTradeOpen
                && !generatorUiOpen
                && !batteryUiOpen;

        display.setCursor(
                mouseCaptured
                        ? blankCursor
                        : Cursor.getDefaultCursor()
        );
        if (mouseCaptured) {
            centerMouse();
        } else {
            clearHeldActions();
            pendingMouseDeltaX.set(0);
            pendingMouseDeltaY.set(0);
        }
    }

    /**
     * Queues look motion from the AWT thread as the offset from the canvas centre, then re-centres
     * the pointer.
     */
    private void queueMouseLook(final MouseEvent event) {
        if (screen != GameScreen.PLAYING
                || inventoryOpen
                || chatUi.isOpen()
                || cheatItemMenuOpen
                || farmerTradeOpen
                || !mouseCaptured
                || robot == null
                || !display.isShowing()) {
            return;
        }

        final Point center = screenCenter();
        final int deltaX = event.getXOnScreen() - center.x;
        final int deltaY = event.getYOnScreen() - center.y;

        // An event at the centre itself adds no motion.
        if (deltaX == 0 && deltaY == 0) {
            return;
        }

        pendingMouseDeltaX.addAndGet(deltaX);
        pendingMouseDeltaY.addAndGet(deltaY);
        centerMouse();
    }

    private void centerMouse() {
        if (robot == null || !display.isShowing()) return;
        final Point center = screenCenter();
        robot.mouseMove(center.x, center.y);
    }

    /**
     * Centre of the canvas on screen.
     */
    private Point screenCenter() {
        final Point location = display.getLocationOnScreen();
        return new Point(
                location.x + display.getWidth() / 2,
                location.y + display.getHeight() / 2
        );
    }

    /**
     * Caps the frame rate: sleeps most of the remaining time, then spins the last 0.7 ms. Example
     * at 60 fps: 16.67 ms budget, 10 ms used, sleep 5.97 ms, then spin.
     */
    private void limitFrameRate(final long frameStart) {
        final int currentFpsCap = fpsCap;

        if (currentFpsCap <= 0) {
            Thread.yield();
            return;
        }

        final long targetFrameNanos = 1_000_000_000L / currentFpsCap;
        final long remainingNanos =
                targetFrameNanos - (System.nanoTime() - frameStart);

        if (remainingNanos <= 0) {
            return;
        }

        try {
            // Short waits of 1.5 ms or less are spun out entirely.
            if (remainingNanos > 1_500_000L) {
                final long sleepNanos = remainingNanos - 700_000L;
                Thread.sleep(
                        sleepNanos / 1_000_000L,
                        (int) (sleepNanos % 1_000_000L)
                );
            }

            while (System.nanoTime() - frameStart < targetFrameNanos) Thread.onSpinWait();
        } catch (final InterruptedException exception) {
            // An interrupt ends the loop.
            Thread.currentThread().interrupt();
            running = false;
        }
    }

    /**
     * Settings file: a system property, else a folder in APPDATA, else a hidden folder in the home
     * directory.
     */
    private static Path preferencesPath() {
        final String configuredPath = System.getProperty("voxel2.settingsFile");
        if (configuredPath != null && !configuredPath.isBlank()) return Path.of(configuredPath);
        final String applicationData = System.getenv("APPDATA");
        final Path settingsDirectory = applicationData != null && !applicationData.isBlank()
                ? Path.of(applicationData, "Voxel2")
                : Path.of(System.getProperty("user.home"), ".voxel2");
        return settingsDirectory.resolve("settings.properties");
    }

    /**
     * Saved servers file, found the same way as the settings file.
     */
    private static Path serversPath() {
        final String configuredPath = System.getProperty("voxel2.serversFile");
        if (configuredPath != null && !configuredPath.isBlank()) {
            return Path.of(configuredPath);
        }
        final String applicationData = System.getenv("APPDATA");
        final Path dataDirectory = applicationData != null && !applicationData.isBlank()
                ? Path.of(applicationData, "Voxel2")
                : Path.of(System.getProperty("user.home"), ".voxel2");
        return dataDirectory.resolve("servers.properties");
    }

    /**
     * World folder: a system property, the working-directory folder for developer builds, or
     * whichever of the application folder and working-directory folder already holds worlds,
     * preferring the application folder.
     */
    private static Path worldsPath(final boolean developerBuild) {
        final String configuredPath = System.getProperty("voxel2.worldsDir");
        if (configuredPath != null && !configuredPath.isBlank()) return Path.of(configuredPath);
        final Path legacyDirectory = Path.of(System.getProperty("user.dir"), "worlds");
        if (developerBuild) return legacyDirectory;
        final String applicationData = System.getenv("APPDATA");
        final Path dataDirectory = applicationData != null && !applicationData.isBlank()
                ? Path.of(applicationData, "Voxel2")
                : Path.of(System.getProperty("user.home"), ".voxel2");
        final Path applicationWorlds = dataDirectory.resolve("worlds");
        if (containsSavedWorld(applicationWorlds)) return applicationWorlds;
        if (containsSavedWorld(legacyDirectory)) return legacyDirectory;
        return applicationWorlds;
    }

    /**
     * A folder holds a saved world if a subfolder has world.properties; read errors count as none.
     */
    private static boolean containsSavedWorld(final Path directory) {
        if (!Files.isDirectory(directory)) return false;
        try (Stream<Path> entries = Files.list(directory)) {
            return entries.filter(Files::isDirectory)
                    .anyMatch(entry -> Files.isRegularFile(entry.resolve("world.properties")));
        } catch (final Exception exception) {
            return false;
        }
    }

    /**
     * A player that a chat command refers to, either the local player or a remote one.
     */
    private record CommandPlayer(
            String accountId,
            String username,
            Player player,
            boolean local) {
    }

    /**
     * Result of a background load, taken by updateWorldLoading and passed to activateWorld. The
     * hotbar is used outside survival, the survival inventory in survival, and remote joins add
     * the bed and recent chat.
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
