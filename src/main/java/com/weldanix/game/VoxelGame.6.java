package com.weldanix.game;

import com.weldanix.audio.MenuMusicPlayer;
import com.weldanix.audio.SoundEffectPlayer;
import com.weldanix.auth.GameAuthentication;
import com.weldanix.cosmetic.CapeType;
import com.weldanix.entity.TruckRiderState;
import com.weldanix.input.ControllerBindings;
import com.weldanix.input.ControllerState;
import com.weldanix.input.Input;
import com.weldanix.input.KeyBindings;
import com.weldanix.multiplayer.MultiplayerSession;
import com.weldanix.render.AssetPack;
import com.weldanix.render.BlockOutlineMode;
import com.weldanix.render.GpuGameCanvas;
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
import com.weldanix.ui.SurvivalInventory;
import com.weldanix.ui.WorldLoadingUi;
import com.weldanix.world.BlockPosition;
import com.weldanix.world.ElectricEndpoint;
import com.weldanix.world.RaycastHit;
import com.weldanix.world.World;
import com.weldanix.world.WorldInfo;
import com.weldanix.world.WorldRepository;
import com.weldanix.world.WorldSettings;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Taskbar;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JFrame;

public final class VoxelGame implements Runnable, KeyListener, MouseListener, MouseMotionListener, MouseWheelListener {
    private final GameAuthentication authentication;
    private final Input input = new Input();
    private final AssetPack assetPack = new AssetPack();
    private final TexturePack texturePack = new TexturePack();
    private final SkinRenderer skinRenderer = new SkinRenderer(assetPack.defaultSkin());
    private final VoxelRenderer renderer = new VoxelRenderer(texturePack, skinRenderer, assetPack.farmerSkin(), assetPack.pigTexture(), assetPack.cowTexture(), assetPack.rabbitTexture(), chunkWorkers);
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
    private final ServerBrowserService serverBrowserService = new ServerBrowserService(new ServerRepository(serversPath()));
    private final MenuMusicPlayer gameMusicPlayer = new MenuMusicPlayer(MUSIC_TRACKS);
    private final SoundEffectPlayer soundEffectPlayer = new SoundEffectPlayer(List.of("/audio/sfx/cow-moo.mp3", "/audio/sfx/cow-hurt.mp3", "/audio/sfx/pig-oink.mp3", "/audio/sfx/pig-hurt.mp3", "/audio/sfx/block-break.mp3"));
    /**
     * Filled from asynchronous callbacks. The concurrent queue lets those threads hand work to the
     * game without locking.
     */
    private final ConcurrentLinkedQueue<Runnable> gameActions = new ConcurrentLinkedQueue<>();
    private final WorldRepository worldRepository;
    private final SocialService socialService;
    private final MultiplayerSession multiplayerSession;
    private final KeyBindings keyBindings;
    private final ControllerBindings controllerBindings;
    private PlayerInventory inventory = new Inventory(skinRenderer);
    private World world;
    private Player player;
    private JFrame frame;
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
    private volatile boolean mouseCaptured;
    private double fps;
    private double handSwing;
    private volatile int fpsCap;
    private BlockOutlineMode blockOutlineMode;
    private boolean shadowsEnabled;
    private boolean fogEnabled;
    private RendererBackend rendererBackend;
    private boolean particlesEnabled;
    private double gameMusicVolume;
    private double soundEffectsVolume;
    private Canvas display;
    private BufferedImage gpuOverlayImage;
    private CameraMode cameraMode = CameraMode.FIRST_PERSON;
    private RaycastHit target = RaycastHit.miss();
    private GameScreen socialReturnScreen = GameScreen.MAIN_MENU;
    private boolean joinedMultiplayerWorld;
    private String notificationMessage = "";
    private double notificationSeconds;
    private ControllerState controllerState = ControllerState.disconnected();
    private double controllerCursorX;
    private double controllerCursorY;
    private boolean controllerCursorInitialized;
    private long gpuStartupWatchStartedNanos;
    private boolean gpuStartupWatchComplete;

    /**
     * Layers are painted in call order, so later ones cover earlier ones. The notification and
     * controller cursor are drawn on every screen, and the cursor comes last so it stays on top.
     */
    private void drawInterface(java.awt.Graphics2D graphics, int width, int height) {
        if (screen == GameScreen.PLAYING) {
            ElectricEndpoint hoveredElectricPort = hoveredElectricPort();
            TruckRiderState truckRider = world.truckRiderState(authentication.accountId()).orElse(null);
            // Sentinels for the HUD: speed 0 and fuel -1 when not riding a truck, infinite fuel in
            // creative, and power -1 when no electric port is hovered.
            hud.draw(graphics, width, height, player, world, inventory, target, debugVisible, fps, handSwing, cameraMode, fpsCap, rendererBackend, raycastDebugVisible, collisionBoxesVisible, truckRider == null ? 0.0 : truckRider.speed(), truckRider == null ? -1.0 : world.settings().gameMode() == WorldSettings.GameMode.CREATIVE ? Double.POSITIVE_INFINITY : truckRider.fuelUnits(), hoveredElectricPort == null ? null : hoveredElectricPort.connector().displayName(), hoveredElectricPort == null ? -1 : world.electricPortPower(hoveredElectricPort));
            if (inventoryOpen) {
                inventory.draw(graphics, width, height, texturePack);
            }
            if (farmerTradeOpen) {
                // Non-survival inventories are passed as null.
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
            // NAT status is only shown while hosting. Otherwise an empty string is passed.
            socialUi.draw(graphics, width, height, world != null, socialService.snapshot(), socialService.statusMessage(), socialService.busy(), socialService.hostingSession(), socialService.hostedSessionStatus(), multiplayerSession.hosting() ? multiplayerSession.natStatus() : "");
        } else if (screen == GameScreen.SERVERS) {
            serverBrowserUi.draw(graphics, width, height, serverBrowserService.snapshot());
        } else {
            menuUi.draw(graphics, screen, width, height, world != null, authentication.authenticated(), authentication.statusMessage(), authentication.username());
        }
        if (notificationSeconds > 0.0) {
            hud.drawNotification(graphics, width, height, notificationMessage);
        }
        if (controllerState.connected() && controllerCursorInitialized && controllerUsesCursor()) {
            drawControllerCursor(graphics);
        }
    }

    /**
     * Diamond 20 px wide and 24 px tall, centred on the cursor. The stroke is set back to 1 px
     * afterwards so later drawing on this Graphics is not thickened.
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
     * The overlay is reused across frames and rebuilt only when the size changes. Setting it to
     * null forces a rebuild.
     */
    private void ensureGpuOverlay(int width, int height) {
        if (gpuOverlayImage == null || gpuOverlayImage.getWidth() != width || gpuOverlayImage.getHeight() != height) {
            gpuOverlayImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        }
    }

    private Canvas createDisplay(RendererBackend backend) {
        // Only a preferred size. The frame layout decides the real size.
        Dimension preferredSize = new Dimension(1280, 720);
        Canvas canvas = backend == RendererBackend.GPU_OPENGL
                ? new GpuGameCanvas(this::renderGpuFrame, preferredSize)
                : new Canvas();
        canvas.setPreferredSize(preferredSize);
        canvas.setBackground(Color.BLACK);
        canvas.setFocusable(true);
        // Keeps Tab from moving focus, so it reaches keyPressed like other keys.
        canvas.setFocusTraversalKeysEnabled(false);
        canvas.addKeyListener(this);
        canvas.addMouseListener(this);
        canvas.addMouseMotionListener(this);
        canvas.addMouseWheelListener(this);
        return canvas;
    }

    private void applyApplicationIcon() {
        BufferedImage sourceIcon = assetPack.applicationIcon();
        if (sourceIcon == null) {
            return;
        }
        List<Image> icons = new ArrayList<>();
        // Several sizes let the platform choose the closest one for title bar, switcher and
        // taskbar.
        for (int size : new int[] {16, 20, 24, 32, 40, 48, 64, 96, 128, 256}) {
            BufferedImage scaledIcon = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = scaledIcon.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            graphics.drawImage(sourceIcon, 0, 0, size, size, null);
            graphics.dispose();
            icons.add(scaledIcon);
        }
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
     * Swaps the AWT canvas for the requested backend. A request for the current backend does
     * nothing. The old GPU renderer is closed before the new canvas goes in. Cached overlay and
     * world render data are dropped so nothing drawn for the old canvas is reused. Any failure is
     * rethrown as IllegalStateException, which handleGpuFailure relies on to stop the game.
     */
    private void switchRendererBackend(RendererBackend requestedBackend) {
        if (requestedBackend == rendererBackend) return;
        Canvas previousDisplay = display;
        Canvas replacementDisplay = createDisplay(requestedBackend);
        // Read before the swap so the new canvas gets the same capture state the player had.
        boolean restoreMouseCapture = mouseCaptured;
        closeGpuDisplay(previousDisplay);
        display = replacementDisplay;
        rendererBackend = requestedBackend;
        gpuOverlayImage = null;
        renderer.clearWorldCache();
        try {
            if (EventQueue.isDispatchThread()) {
                replaceDisplay(previousDisplay, replacementDisplay);
            } else {
                // invokeAndWait blocks until the canvas is in the frame, so the buffer strategy
                // and focus calls below act on a displayable component.
                EventQueue.invokeAndWait(() -> replaceDisplay(previousDisplay, replacementDisplay));
            }
            if (requestedBackend == RendererBackend.CPU_SOFTWARE) {
                // AWT only allows a buffer strategy on a displayable canvas, so this must come
                // after replaceDisplay. Only the software path draws through it.
                replacementDisplay.createBufferStrategy(3);
            }
            replacementDisplay.requestFocusInWindow();
            setMouseCaptured(restoreMouseCapture);
            // Restarts the startup watch for the new backend. For CPU this marks it complete at
            // once.
            armGpuStartupWatch();
        } catch (Exception exception) {
            throw new IllegalStateException("Could not switch the renderer.", exception);
        }
    }

    private void replaceDisplay(Canvas previousDisplay, Canvas replacementDisplay) {
        // Before the window exists there is nothing to swap.
        if (frame == null) return;
        frame.remove(previousDisplay);
        frame.add(replacementDisplay);
        frame.validate();
        frame.repaint();
    }

    /**
     * A failure while already on CPU has nowhere to fall back to, so the game loop is stopped. If
     * the fallback itself throws, the GPU error is attached as suppressed and the game stops too.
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
            // Saved so the next launch starts on CPU rather than hitting the same GPU failure.
            saveGamePreferences();
        } catch (Exception fallbackFailure) {
            fallbackFailure.addSuppressed(failure);
            fallbackFailure.printStackTrace();
            running = false;
        }
    }

    /**
     * A start time of 0 means no watch is armed. The check below skips that value.
     */
    private void armGpuStartupWatch() {
        gpuStartupWatchStartedNanos = rendererBackend == RendererBackend.GPU_OPENGL ? System.nanoTime() : 0L;
        gpuStartupWatchComplete = rendererBackend != RendererBackend.GPU_OPENGL;
    }

    /**
     * Runs until the GPU canvas confirms a visible frame, then never again for this backend. A GPU
     * backend without a GpuGameCanvas counts as failure right away.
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
        if (gpuStartupWatchStartedNanos > 0L && now - gpuStartupWatchStartedNanos >= 4_000_000_000L) {
            // 4_000_000_000 ns is 4 s. The message separates a canvas that presented nothing from
            // one that presented only blank frames.
            handleGpuFailure(new IllegalStateException(gpuCanvas.presentedFrames() == 0L ? "The GPU did not present a frame." : "The GPU presented only blank frames."));
        }
    }

    /**
     * Close errors are printed, not thrown, so a broken GPU canvas cannot block switching away
     * from it.
     */
    private static void closeGpuDisplay(Canvas canvas) {
        if (!(canvas instanceof GpuGameCanvas gpuCanvas)) return;
        try { gpuCanvas.closeRenderer(); } catch (RuntimeException exception) { exception.printStackTrace(); }
    }

    /**
     * Actions that need an account fall back to the main menu with the sign-in status message
     * while signed out.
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
                    menuUi.beginSettings(world.settings(), fpsCap, blockOutlineMode, shadowsEnabled, fogEnabled, rendererBackend, particlesEnabled, gameMusicVolume, soundEffectsVolume, world.dayPhase(), !joinedMultiplayerWorld, authentication.capeWardrobe(), keyBindings, controllerBindings);
                    // The wardrobe callback runs off the game thread, so its work is queued on
                    // gameActions. The settings view is updated only if the player is still on
                    // that screen, and refresh failures are ignored.
                    authentication.refreshCapes().thenAccept(wardrobe -> gameActions.add(() -> {
                        if (screen == GameScreen.SETTINGS) menuUi.setSettingsCapeWardrobe(wardrobe);
                        skinRenderer.setCape(wardrobe.equippedCape());
                    })).exceptionally(exception -> null);
                    screen = GameScreen.SETTINGS;
                }
            }
            case OPEN_SOCIAL -> {
                // Social only returns to the pause menu or the main menu.
                socialReturnScreen = screen == GameScreen.PAUSED ? GameScreen.PAUSED : GameScreen.MAIN_MENU;
                socialUi.begin();
                socialService.refresh();
                screen = GameScreen.SOCIAL;
                // Held keys are released so movement does not continue behind the menu.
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
            case APPLY_SETTINGS -> {
                if (world != null) {
                    world.applySettings(menuUi.settingsDraft());
                    // Survival keeps its own day cycle. The chosen day phase applies only in other
                    // modes.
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
                keyBindings.replaceWith(menuUi.settingsKeyBindings());
                controllerBindings.replaceWith(menuUi.settingsControllerBindings());
                input.setKeyBindings(keyBindings);
                // May throw IllegalStateException if the renderer cannot be swapped, skipping the
                // steps below.
                switchRendererBackend(menuUi.settingsRendererBackend());
                CapeType requestedCape = menuUi.settingsCape();
                // Read before setCape so a failed save can restore it.
                CapeType previousCape = authentication.equippedCape();
                // Applied locally at once. The server result later overrides it, and a failure
                // restores previousCape with a notice.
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
                // A failed preference save is printed but does not stop the game from resuming.
                try { saveGamePreferences(); } catch (Exception exception) { exception.printStackTrace(); }
                resumeGame();
            }
            case QUIT_TO_MENU -> {
                // A dead player is reset to spawn before saving, so the saved world does not hold
                // a dead player.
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
            case BACK -> {
                if (screen == GameScreen.CREATE_WORLD) screen = GameScreen.MAIN_MENU;
                else if (screen == GameScreen.LOAD_WORLD) screen = GameScreen.MAIN_MENU;
                else if (screen == GameScreen.EDIT_WORLD) { menuUi.beginLoadWorlds(); screen = GameScreen.LOAD_WORLD; }
                else if (screen == GameScreen.SETTINGS) { gameMusicPlayer.setVolume(gameMusicVolume); soundEffectPlayer.setVolume(soundEffectsVolume); screen = GameScreen.PAUSED; }
                else if (screen == GameScreen.SERVERS) screen = GameScreen.MAIN_MENU;
            }
            // Unlisted actions are ignored.
            default -> { }
        }
    }

}
