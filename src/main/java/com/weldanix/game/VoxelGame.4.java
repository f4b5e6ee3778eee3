package com.weldanix.game;
import com.weldanix.auth.GameAuthentication;
import com.weldanix.entity.TruckRiderState;
import com.weldanix.entity.TruckSeat;
import com.weldanix.input.ControllerBindings;
import com.weldanix.input.ControllerButton;
import com.weldanix.input.ControllerManager;
import com.weldanix.input.ControllerState;
import com.weldanix.input.Input;
import com.weldanix.input.InputAction;
import com.weldanix.input.KeyBindings;
import com.weldanix.multiplayer.MultiplayerSession;
import com.weldanix.render.SkinRenderer;
import com.weldanix.server.ServerBrowserService;
import com.weldanix.server.ServerRepository;
import com.weldanix.social.MultiplayerJoinOffer;
import com.weldanix.social.SocialService;
import com.weldanix.ui.ChatUi;
import com.weldanix.ui.CheatItemMenu;
import com.weldanix.ui.FarmerTradeUi;
import com.weldanix.ui.GeneratorUi;
import com.weldanix.ui.Inventory;
import com.weldanix.ui.MenuUi;
import com.weldanix.ui.PlayerInventory;
import com.weldanix.ui.ServerBrowserUi;
import com.weldanix.ui.SocialUi;
import com.weldanix.ui.SurvivalInventory;
import com.weldanix.world.World;
import java.awt.Canvas;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public final class VoxelGame implements Runnable, KeyListener, MouseListener,
        MouseMotionListener, MouseWheelListener {
    private static final double LOOK_SENSITIVITY = 0.0024;
    private static final double CONTROLLER_LOOK_SPEED = 2.8;
    private static final double CONTROLLER_VERTICAL_LOOK_SPEED = 2.35;
    private static final double CONTROLLER_CURSOR_SPEED = 760.0;
    private static final double CONTROLLER_SCROLL_DEADZONE = 0.62;

    private final GameAuthentication authentication;
    private final Input input = new Input();
    private final ControllerManager controllerManager = new ControllerManager();
    private final SkinRenderer skinRenderer = new SkinRenderer(this.assetPack.defaultSkin());
    private final MenuUi menuUi = new MenuUi(this.texturePack, this.assetPack);
    private final SocialUi socialUi = new SocialUi(this.assetPack);
    private final ServerBrowserUi serverBrowserUi = new ServerBrowserUi();
    private final ChatUi chatUi = new ChatUi();
    private final CheatItemMenu cheatItemMenu = new CheatItemMenu();
    private final FarmerTradeUi farmerTradeUi = new FarmerTradeUi();
    private final GeneratorUi generatorUi = new GeneratorUi();
    private final ServerBrowserService serverBrowserService = new ServerBrowserService(
            new ServerRepository(serversPath()));
    private final SocialService socialService;
    private final MultiplayerSession multiplayerSession;
    /**
     * Event listeners run on the AWT thread, so work that touches game state is queued here and
     * run on the game loop by drainGameActions.
     */
    private final ConcurrentLinkedQueue<Runnable> gameActions = new ConcurrentLinkedQueue<>();
    /**
     * Mouse-look motion builds up here from event threads and is taken out with getAndSet(0), so
     * no movement is counted twice or dropped between frames.
     */
    private final AtomicInteger pendingMouseDeltaX = new AtomicInteger();
    private final AtomicInteger pendingMouseDeltaY = new AtomicInteger();
    private final KeyBindings keyBindings;
    private final ControllerBindings controllerBindings;

    private PlayerInventory inventory = new Inventory(this.skinRenderer);
    private World world;
    private Player player;
    /**
     * Volatile because the event thread reads these flags while the game loop writes them.
     */
    private volatile GameScreen screen = GameScreen.MAIN_MENU;
    private volatile boolean inventoryOpen;
    private boolean cheatItemMenuOpen;
    private boolean farmerTradeOpen;
    private volatile boolean mouseCaptured;
    private double handSwing;
    private Canvas display;
    private GameAuthentication.State observedAuthenticationState;
    private boolean authenticatedSkinApplied;
    private boolean joinedMultiplayerWorld;
    private boolean cheatFlightAllowed;
    private boolean awaitingVehicleExitSnapshot;
    private ControllerState controllerState = ControllerState.disconnected();
    private double controllerCursorX;
    private double controllerCursorY;
    private boolean controllerCursorInitialized;
    private double controllerScrollRepeatTimer;

    private void handleWheelInput(int rotation) {
        if (this.screen == GameScreen.SETTINGS && this.menuUi.handleSettingsWheel(rotation)) {
            return;
        }
        if (this.screen == GameScreen.PLAYING) {
            // While the farmer trade screen is open, wheel input does nothing.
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
                // A wheel notch is repeated as separate presses. A rotation of 0 still gives one
                // press of the bound action.
                int repetitions = Math.max(1, Math.abs(rotation));
                for (int index = 0; index < repetitions; index++) {
                    handleActionPressed(action);
                }
            }
        } else if (this.screen == GameScreen.SOCIAL) {
            this.socialUi.handleWheel(rotation, this.display.getWidth(), this.display.getHeight(),
                    this.socialService.snapshot());
        } else if (this.screen == GameScreen.SERVERS) {
            this.serverBrowserUi.handleWheel(rotation, this.display.getWidth(), this.display.getHeight(),
                    this.serverBrowserService.snapshot());
        }
    }

    @Override
    public void mouseMoved(MouseEvent event) {
        // Real mouse motion takes back the pointer, so the controller cursor restarts at screen
        // centre the next time it is used.
        this.controllerCursorInitialized = false;
        this.menuUi.setMousePosition(event.getX(), event.getY());
        this.socialUi.setMousePosition(event.getX(), event.getY());
        this.serverBrowserUi.setMousePosition(event.getX(), event.getY());
        this.inventory.setMousePosition(event.getX(), event.getY());
        this.cheatItemMenu.handleMouseMoved(event.getX(), event.getY());
        this.farmerTradeUi.setMousePosition(event.getX(), event.getY());
        this.generatorUi.setMousePosition(event.getX(), event.getY());
        queueMouseLook(event);
    }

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
        // Hover positions update at once on the event thread, but drag handling is queued so it
        // runs in order with presses and releases on the game loop.
        this.gameActions.add(() -> {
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

    @Override
    public void mouseReleased(MouseEvent event) {
        int mouseX = event.getX();
        int mouseY = event.getY();
        int button = event.getButton();
        // Releases are queued like drags so a release can never be handled before the press that
        // came earlier.
        this.gameActions.add(() -> handleMouseReleased(mouseX, mouseY, button));
    }

    private void handleMouseReleased(int mouseX, int mouseY, int button) {
        // Checks go from the most specific to the most general. An open overlay takes the release,
        // and only a release nobody took reaches the gameplay bindings below.
        if (this.screen == GameScreen.MAIN_MENU && this.menuUi.finishMainMenuMusicDrag()) {
            applyMainMenuMusicState(true);
            return;
        }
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
            // A stack dropped outside the inventory is handled first. The survival edit is
            // synchronized only when nothing was dropped.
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
     * poll runs until the queue is empty, including actions that running actions add.
     */
    private void drainGameActions() {
        Runnable action;
        while ((action = this.gameActions.poll()) != null) {
            action.run();
        }
    }

    private void updateAuthenticationState() {
        GameAuthentication.State currentState = this.authentication.state();
        // Skin, cape and name are applied once per authentication. The flag stops this from
        // repeating every frame.
        if (currentState == GameAuthentication.State.AUTHENTICATED && !this.authenticatedSkinApplied) {
            BufferedImage accountSkin = this.authentication.accountSkin();
            if (accountSkin != null) {
                this.skinRenderer.setSkin(accountSkin);
            }
            this.skinRenderer.setCape(this.authentication.equippedCape());
            this.inventory.setPlayerName(this.authentication.username());
            this.authenticatedSkinApplied = true;
            this.menuUi.clearErrorMessage();
            if (this.world == null) {
                this.socialService.setMainMenuPresence();
            } else {
                updateWorldPresence();
            }
        }
        // Failure is handled only on the change into FAILED, which is why the observed state is
        // stored after both checks.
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

    private void updateMultiplayerJoinOffer() {
        MultiplayerJoinOffer offer = this.socialService.joinOffer();
        // The offer is only looked at until it is complete. It is taken and cleared only when a
        // connection, ticket and session id are all present.
        if (!offer.connectionReady() || offer.ticket().isBlank() || offer.sessionId().isBlank()) {
            return;
        }
        beginRemoteWorldJoin(this.socialService.takeJoinOffer());
    }

    private void applyPendingMouseLook() {
        int deltaX = this.pendingMouseDeltaX.getAndSet(0);
        int deltaY = this.pendingMouseDeltaY.getAndSet(0);
        // Both deltas are reset before the checks, so motion while a menu is open or the mouse is
        // free is thrown away rather than applied after gameplay resumes.
        if (this.player == null || this.screen != GameScreen.PLAYING
                || this.inventoryOpen || !this.mouseCaptured
                || (deltaX == 0 && deltaY == 0)) {
            return;
        }
        // Raw pixels become turn amounts: 100 pixels of horizontal motion turns by 100 * 0.0024 =
        // 0.24.
        this.player.turn(deltaX * LOOK_SENSITIVITY, deltaY * LOOK_SENSITIVITY);
    }


    private void updateController(double deltaSeconds) {
        ControllerManager.Update update = this.controllerManager.poll();
        showControllerEvents(update.connectionEvents());
        ControllerState previousController = this.controllerState;
        this.controllerState = update.current();
        // When the active joystick changes, buttons the old one still held as pointer clicks are
        // released, so no UI is left stuck in a drag.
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

        // In cursor mode the sticks drive the pointer. Gameplay movement and held actions are
        // cleared so a held trigger does not keep breaking or placing.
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
        // The stick's Y axis is negated so that pushing up gives positive forward movement.
        this.input.setControllerMovement(current.leftX(), -current.leftY());
        synchronizeControllerActionStates(current);
        // Turning is scaled by frame time. Full deflection for 0.5 s turns 0.5 * 2.8 = 1.4
        // horizontally and 0.5 * 2.35 = 1.175 vertically.
        if (this.player != null && (current.rightX() != 0.0 || current.rightY() != 0.0)) {
            this.player.turn(
                    current.rightX() * deltaSeconds * CONTROLLER_LOOK_SPEED,
                    current.rightY() * deltaSeconds * CONTROLLER_VERTICAL_LOOK_SPEED);
        }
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

    private void synchronizeControllerActionStates(ControllerState state) {
        // An action counts as held if any button bound to it is down, so several buttons bound to
        // one action are combined.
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

    private void clearControllerGameplayActions() {
        for (InputAction action : InputAction.values()) {
            this.input.setControllerAction(action, false);
        }
        // Break and place also get an explicit release, because their ongoing effect is stopped by
        // the release handler and not by input state alone.
        handleActionReleased(InputAction.BREAK_ATTACK);
        handleActionReleased(InputAction.USE_PLACE);
    }

    private void releaseControllerPointer(ControllerState previousController) {
        // Pointer presses exist only if the controller cursor was active. Otherwise there is
        // nothing to release.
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

    private boolean controllerUsesCursor() {
        return this.screen != GameScreen.PLAYING
                || this.inventoryOpen
                || this.chatUi.isOpen()
                || this.cheatItemMenuOpen
                || !this.mouseCaptured;
    }

    private void updateControllerCursor(ControllerManager.Update update, double deltaSeconds) {
        // Clamped to at least 1 so the cursor range below never becomes negative when the canvas
        // has no size yet.
        int width = Math.max(1, this.display.getWidth());
        int height = Math.max(1, this.display.getHeight());
        if (!this.controllerCursorInitialized) {
            // A controller resting in cursor mode does not take the pointer. The cursor appears
            // only after stick or button activity.
            if (!hasControllerUiActivity(update)) {
                return;
            }
            this.controllerCursorX = width * 0.5;
            this.controllerCursorY = height * 0.5;
            this.controllerCursorInitialized = true;
        }

        ControllerState current = update.current();
        double horizontal = current.leftX();
        double vertical = current.leftY();
        // The D-pad adds to the stick, so a combined input can move up to twice as fast. At 760
        // px/s and 60 fps, full deflection moves about 12.7 px per frame.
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
        this.controllerCursorX = Math.max(0.0, Math.min(width - 1.0,
                this.controllerCursorX + horizontal * deltaSeconds * CONTROLLER_CURSOR_SPEED));
        this.controllerCursorY = Math.max(0.0, Math.min(height - 1.0,
                this.controllerCursorY + vertical * deltaSeconds * CONTROLLER_CURSOR_SPEED));
        syncControllerCursor();

        int cursorX = (int) Math.round(this.controllerCursorX);
        int cursorY = (int) Math.round(this.controllerCursorY);
        // On the death screen SOUTH respawns and returns at once, so the same press is not also
        // delivered as a click.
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
        handleControllerPointerDrag(current, cursorX, cursorY);
        updateControllerScrolling(update, deltaSeconds);
        // Back, inventory and pause buttons run after the pointer handling, so a screen change
        // they cause takes effect from the next frame.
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

    private static boolean hasControllerUiActivity(ControllerManager.Update update) {
        ControllerState current = update.current();
        // Right-stick Y counts as activity because it scrolls. Right-stick X has no cursor-mode
        // use.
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

    private void handleControllerPointerDrag(ControllerState current, int cursorX, int cursorY) {
        // Drags are sent only while SOUTH, the left-click button, is held during play.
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

    private void updateControllerScrolling(ControllerManager.Update update, double deltaSeconds) {
        // Bumpers act on the press edge only. The right stick beyond the 0.62 deadzone repeats a
        // scroll step every 0.16 s, about 6 steps per second while held.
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
            this.controllerScrollRepeatTimer = 0.0;
        }
    }

    private void syncControllerCursor() {
        int cursorX = (int) Math.round(this.controllerCursorX);
        int cursorY = (int) Math.round(this.controllerCursorY);
        this.menuUi.setMousePosition(cursorX, cursorY);
        this.socialUi.setMousePosition(cursorX, cursorY);
        this.serverBrowserUi.setMousePosition(cursorX, cursorY);
        this.inventory.setMousePosition(cursorX, cursorY);
        this.cheatItemMenu.handleMouseMoved(cursorX, cursorY);
    }

    private void handleControllerBack() {
        if (this.screen == GameScreen.PLAYING) {
            if (this.cheatItemMenuOpen) {
                closeCheatItemMenu();
            } else if (this.inventoryOpen) {
                toggleInventory();
            } else if (this.chatUi.isOpen()) {
                // Chat is closed by sending it a synthetic Escape press, so it goes through the
                // same path as the keyboard.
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

    private void showControllerEvents(List<ControllerManager.ConnectionEvent> events) {
        for (ControllerManager.ConnectionEvent event : events) {
            showNotification(event.type().displayName()
                    + (event.connected() ? " connected." : " disconnected."));
        }
    }

    private void updateSimulation(double deltaSeconds) {
        if (this.world == null || this.player == null) {
            return;
        }
        TruckRiderState truckRider = this.world.truckRiderState(this.authentication.accountId()).orElse(null);
        if (truckRider == null) {
            // While the exit flag is set, rider state is ignored. The flag clears once the world
            // no longer reports this account as a rider.
            this.awaitingVehicleExitSnapshot = false;
        }
        if (truckRider != null && !this.awaitingVehicleExitSnapshot) {
            this.player.useVehicleSeat(truckRider.truckId(), truckRider.position(), truckRider.yawDegrees());
            if (this.screen == GameScreen.PLAYING && !this.inventoryOpen
                    && truckRider.seat() == TruckSeat.DRIVER) {
                // Throttle and steering combine movement keys, dedicated vehicle keys and the
                // controller stick into one axis each.
                double throttle = axis(
                        InputAction.MOVE_FORWARD, InputAction.MOVE_BACKWARD,
                        InputAction.VEHICLE_ACCELERATE, InputAction.VEHICLE_REVERSE,
                        this.input.controllerMoveForward());
                double steering = axis(
                        InputAction.MOVE_RIGHT, InputAction.MOVE_LEFT,
                        InputAction.VEHICLE_STEER_RIGHT, InputAction.VEHICLE_STEER_LEFT,
                        this.input.controllerMoveX());
                // In multiplayer the truck input is sent as a request. In single player the local
                // world is driven directly.
                if (this.joinedMultiplayerWorld) {
                    this.multiplayerSession.requestVehicleInput(truckRider.truckId(), throttle, steering);
                } else {
                    this.world.controlTruck(truckRider.truckId(), this.authentication.accountId(), throttle, steering);
                }
            }
        } else if (truckRider == null && this.player.usingVehicleSeat()) {
            // Leaves the seat once the world no longer reports this account as a rider.
            this.player.leaveVehicle(null);
        }
        if (this.screen == GameScreen.PLAYING && !this.inventoryOpen && truckRider == null) {
            // Cheat flight is only ever revoked here, never granted, when joined to multiplayer or
            // when cheats are off.
            if (this.joinedMultiplayerWorld || !this.world.settings().canUseCheats()) {
                this.cheatFlightAllowed = false;
            }
            this.player.setFlightAllowed(localFlightAllowed());
            this.player.update(deltaSeconds, this.input, this.world);
            wrapRingWorldPlayer();
        }
        if (this.screen == GameScreen.PLAYING && isSurvivalWorld()) {
            // The flag passed in is true only while the inventory is closed and the mouse is
            // captured.
            this.player.updateSurvivalNeeds(deltaSeconds, !this.inventoryOpen && this.mouseCaptured);
            updateCactusDamage(deltaSeconds);
            if (this.player.dead()) {
                handlePlayerDeath();
            }
        }
        // Damage feedback keeps fading on the death screen so the effect does not freeze.
        if (this.screen == GameScreen.PLAYING || this.screen == GameScreen.DEAD) {
            this.player.updateDamageFeedback(deltaSeconds);
        }
        // The hand swing decays at 3.8 per second and never goes below 0: a swing of 1.0 ends in
        // about 0.26 s.
        this.handSwing = Math.max(0.0, this.handSwing - deltaSeconds * 3.8);
    }

}
