package com.weldanix.game;
import com.weldanix.auth.GameAuthentication;
import com.weldanix.entity.EntityDamageResult;
import com.weldanix.entity.EntityHit;
import com.weldanix.input.Input;
import com.weldanix.input.InputAction;
import com.weldanix.input.KeyBindings;
import com.weldanix.item.ItemDefinition;
import com.weldanix.item.ItemRegistry;
import com.weldanix.item.MiningRules;
import com.weldanix.multiplayer.ElectricityEdit;
import com.weldanix.multiplayer.MultiplayerAction;
import com.weldanix.multiplayer.MultiplayerSession;
import com.weldanix.multiplayer.WorldSoundEvent;
import com.weldanix.multiplayer.WorldSoundType;
import com.weldanix.server.ServerBrowserService;
import com.weldanix.server.ServerRepository;
import com.weldanix.social.SocialService;
import com.weldanix.ui.BatteryUi;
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
import com.weldanix.world.BlockType;
import com.weldanix.world.ElectricEndpoint;
import com.weldanix.world.ElectricWire;
import com.weldanix.world.RaycastHit;
import com.weldanix.world.World;
import com.weldanix.world.WorldSettings;
import java.awt.Canvas;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class VoxelGame implements Runnable, KeyListener, MouseListener, MouseMotionListener, MouseWheelListener {
    private final GameAuthentication authentication;
    private final Input input = new Input();
    private final MenuUi menuUi = new MenuUi(texturePack, assetPack);
    private final SocialUi socialUi = new SocialUi(assetPack);
    private final ServerBrowserUi serverBrowserUi = new ServerBrowserUi();
    private final ChatUi chatUi = new ChatUi();
    private final CheatItemMenu cheatItemMenu = new CheatItemMenu();
    private final FarmerTradeUi farmerTradeUi = new FarmerTradeUi();
    private final GeneratorUi generatorUi = new GeneratorUi();
    private final BatteryUi batteryUi = new BatteryUi();
    private final ServerBrowserService serverBrowserService = new ServerBrowserService(new ServerRepository(serversPath()));
    private final ConcurrentLinkedQueue<Runnable> gameActions = new ConcurrentLinkedQueue<>();
    private final SocialService socialService;
    private final MultiplayerSession multiplayerSession;
    private final KeyBindings keyBindings;

    private PlayerInventory inventory = new Inventory(skinRenderer);
    private World world;
    private Player player;
    private volatile GameScreen screen = GameScreen.MAIN_MENU;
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
    private double handSwing;
    private Canvas display;
    private CameraMode cameraMode = CameraMode.FIRST_PERSON;
    private RaycastHit target = RaycastHit.miss();
    private boolean joinedMultiplayerWorld;
    private boolean primaryActionHeld;
    private boolean secondaryActionHeld;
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
    private boolean waitingForEatConfirmation;
    private boolean controllerCursorInitialized;

    private void handleActionPressed(InputAction action) {
        // An unbound input arrives as null and is ignored, as is any action outside play.
        if (action == null || screen != GameScreen.PLAYING) {
            return;
        }

        // Hotbar number actions are handled before the switch and return after the slot is
        // selected.
        int hotbarSlot = hotbarSlot(action);
        if (hotbarSlot >= 0) {
            inventory.selectSlot(hotbarSlot);
            synchronizeSurvivalInventoryEditIfReady();
            return;
        }
        switch (action) {
            case JUMP_FLY_UP -> {
                // Jumping is ignored while the inventory or trade screen is open.
                if (!inventoryOpen && !farmerTradeOpen) {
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
                // The inventory cannot be toggled while the trade screen is open. Pause closes
                // trade first.
                if (!farmerTradeOpen) {
                    toggleInventory();
                }
            }
            case DROP_ITEM -> dropSelectedSurvivalItem();
            case TOGGLE_VEHICLE_LIGHTS -> toggleActiveTruckHeadlights();
            case EXIT_VEHICLE -> leaveActiveTruck();
            case PAUSE -> {
                // Pause closes the innermost open state first, in this order. The pause menu opens
                // only when nothing else is open.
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
            default -> {
            }
        }
    }

    private void handleActionReleased(InputAction action) {
        // The action stops only once Input no longer reports it as down.
        if (action == InputAction.BREAK_ATTACK && !input.isDown(InputAction.BREAK_ATTACK)) {
            stopPrimaryAction();
        } else if (action == InputAction.USE_PLACE && !input.isDown(InputAction.USE_PLACE)) {
            stopSecondaryAction();
        }
    }

    /**
     * Slot keys 1 to 9 map to indexes 0 to 8. Any other action gives -1.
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

    @Override
    public void keyTyped(KeyEvent event) {
        // The key is handled later from the queue, not on the listener's thread. The screen and
        // chat checks use the state when the action runs.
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
        // Coordinates and button are copied into locals first, so the queued action does not read
        // the event object. UI hover positions are updated right away, but the click itself is
        // deferred.
        gameActions.add(() -> handleMousePressed(mouseX, mouseY, button));
    }

    private void handleMousePressed(int mouseX, int mouseY, int button) {
        // A settings screen waiting for a mouse binding takes the click before any menu handling.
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
            handleMenuAction(menuUi.handleClick(screen, mouseX, mouseY, display.getWidth(), display.getHeight(), world != null, authentication.authenticated()));
            return;
        }
        // Open overlays take clicks in this order, and each one stops further handling.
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
        if (inventoryOpen) {
            inventory.handleMousePressed(mouseX, mouseY, display.getWidth(), display.getHeight(), button);
            if (inventory instanceof SurvivalInventory survivalInventory) {
                SurvivalInventory.CraftRequest craftRequest = survivalInventory.takeCraftRequest();
                if (craftRequest != null) {
                    // In multiplayer, crafting is only requested and the local inventory is not
                    // changed here.
                    if (joinedMultiplayerWorld) {
                        multiplayerSession.requestCraft(craftRequest.recipeId(), craftRequest.fromInventory());
                    } else if (craftRequest.fromInventory()) {
                        survivalInventory.craftFromInventory(craftRequest.recipeId());
                    } else {
                        survivalInventory.craft(craftRequest.recipeId());
                    }
                }
            }
            if (button == MouseEvent.BUTTON3) {
                synchronizeSurvivalInventoryEditIfReady();
            }
            return;
        }
        // The first click while the mouse is not captured only captures it. It never breaks or
        // places.
        if (!mouseCaptured) {
            setMouseCaptured(true);
            return;
        }
        // The button is recorded before dispatch so later isDown checks see it held.
        input.setMouseButton(button, true);
        handleActionPressed(keyBindings.actionForMouseButton(button));
    }

    private void startPrimaryAction() {
        if (screen != GameScreen.PLAYING
                || inventoryOpen
                || farmerTradeOpen
                || generatorUiOpen
                || batteryUiOpen
                || !mouseCaptured) {
            return;
        }
        // Primary and secondary actions never stay held at the same time.
        secondaryActionHeld = false;
        primaryActionHeld = true;
        // The first repeat comes after 0.22 s, twice the later 0.11 s interval.
        primaryActionRepeatTimer = 0.22;
        handSwing = 1.0;
        if (selectedWiringTool()) {
            ElectricWire wire = selectedElectricWire();
            if (wire != null) {
                if (joinedMultiplayerWorld) {
                    // The result comes back asynchronously, so only a pending notice is shown
                    // here.
                    multiplayerSession.requestElectricityEdit(ElectricityEdit.removeWire(wire.id(), inventory.selectedSlot()));
                    showNotification("Removing wire...");
                } else if (world.removeElectricWire(wire.id())) {
                    showNotification("Wire removed.");
                }
            } else {
                showNotification("Aim at a wire to remove it.");
            }
            // The wiring tool uses up the press. Clearing primaryActionHeld stops a held button
            // from repeating the removal.
            clearWiringStart();
            primaryActionHeld = false;
            return;
        }
        // Hitting an entity takes priority over breaking blocks, and it drops any mining in
        // progress.
        if (attackTargetedEntity()) {
            entityAttackHeld = true;
            entityAttackRepeatTimer = 0.44;
            resetMining(true);
            return;
        }
        entityAttackHeld = false;
        if (isSurvivalWorld()) {
            beginOrContinueMining();
        } else {
            performCreativeBreak();
        }
    }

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
        secondaryActionRepeatTimer = 0.22;
        performSecondaryAction(true);
    }

    private void stopPrimaryAction() {
        primaryActionHeld = false;
        entityAttackHeld = false;
        resetMining(true);
    }

    private void stopSecondaryAction() {
        secondaryActionHeld = false;
        // Eating is cancelled on release unless a confirmation is still pending.
        if (!waitingForEatConfirmation) {
            cancelEating();
        }
    }

    private void selectRelativeHotbar(int direction) {
        // A zero direction is ignored, so nothing is synchronized.
        if (screen != GameScreen.PLAYING || direction == 0) {
            return;
        }
        inventory.scroll(direction);
        synchronizeSurvivalInventoryEditIfReady();
    }

    private void updateHeldActions(double deltaSeconds) {
        // Leaving play, opening the inventory or trade screen, or releasing the mouse drops all
        // held actions.
        if (screen != GameScreen.PLAYING || inventoryOpen || farmerTradeOpen || !mouseCaptured) {
            clearHeldActions();
            return;
        }
        if (primaryActionHeld) {
            if (entityAttackHeld) {
                entityAttackRepeatTimer -= deltaSeconds;
                // This loop catches up after a long frame. Example: the timer is at 0.05 and a
                // 0.30 s frame arrives, giving -0.25. The attack fires at -0.25, -0.14 and -0.03,
                // and the timer ends at 0.08, so three repeats happen in one frame. Entity attacks
                // repeat every 0.44 s.
                while (entityAttackRepeatTimer <= 0.0) {
                    attackTargetedEntity();
                    entityAttackRepeatTimer += 0.44;
                }
            } else if (isSurvivalWorld()) {
                updateSurvivalMining(deltaSeconds);
            } else {
                primaryActionRepeatTimer -= deltaSeconds;
                // Creative breaking starts with a 0.22 s delay and then repeats every 0.11 s. A
                // long frame fires several breaks in one call.
                while (primaryActionRepeatTimer <= 0.0) {
                    performCreativeBreak();
                    primaryActionRepeatTimer += 0.11;
                }
            }
        } else if (miningBlockType != BlockType.AIR) {
            resetMining(true);
        }
        if (secondaryActionHeld) {
            // While eating is active or awaiting confirmation, holding the secondary action only
            // advances eating and never places.
            if (eatingActive() || waitingForEatConfirmation) {
                updateEating(deltaSeconds);
                return;
            }
            if (tryBeginEating()) {
                return;
            }
            secondaryActionRepeatTimer -= deltaSeconds;
            // Placing repeats on the same cadence as creative breaking: a 0.22 s initial delay,
            // then every 0.11 s, with several repeats after a long frame.
            while (secondaryActionRepeatTimer <= 0.0) {
                performSecondaryAction(false);
                secondaryActionRepeatTimer += 0.11;
            }
        }
    }

    private void updateSurvivalMining(double deltaSeconds) {
        // Mining does nothing until the post-break delay has run out.
        miningRestartDelay = Math.max(0.0, miningRestartDelay - deltaSeconds);
        if (miningRestartDelay > 0.0) {
            return;
        }
        // Unbreakable blocks and blocks with no drop item cannot be mined in survival.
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
        // Progress is the fraction of miningRequiredSeconds elapsed, capped at 1.0. Example: with
        // 1.5 s required and 60 frames per second, each frame adds about 0.011. A required time of
        // zero gives infinity here, so any positive delta completes the block at once.
        miningProgress = Math.min(1.0, miningProgress + deltaSeconds / miningRequiredSeconds);
        miningSwingTimer -= deltaSeconds;
        if (miningSwingTimer <= 0.0) {
            handSwing = 1.0;
            // Adding the interval instead of setting it keeps the hand swing every 0.27 s even
            // when frame times vary.
            miningSwingTimer += 0.27;
        }
        if (miningProgress >= 1.0) {
            completeSurvivalMining();
        }
    }

    private void beginOrContinueMining() {
        if (!isSurvivalWorld() || !target.hit() || !target.blockType().breakable() || ItemRegistry.forDrop(target.blockType()).isEmpty()) {
            resetMining(true);
            return;
        }
        ItemDefinition heldItem = selectedMiningItem();
        double requiredSeconds = MiningRules.breakSeconds(target.blockType(), heldItem);
        // A non-finite break time means the block cannot be mined with this item.
        if (!Double.isFinite(requiredSeconds)) {
            resetMining(true);
            return;
        }
        String heldItemId = heldItem == null ? "" : heldItem.id();
        // If the same block is targeted with the same tool, progress is kept and no second
        // startBreak request is sent.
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
        // In multiplayer, the session is told when a break starts. Completion is sent separately
        // from completeSurvivalMining.
        if (joinedMultiplayerWorld) {
            multiplayerSession.requestAction(MultiplayerAction.startBreak(miningBlockX, miningBlockY, miningBlockZ, inventory.selectedSlot()));
        }
    }

    private void completeSurvivalMining() {
        int blockX = miningBlockX;
        int blockY = miningBlockY;
        int blockZ = miningBlockZ;
        BlockType blockType = miningBlockType;
        int inventorySlot = inventory.selectedSlot();
        if (joinedMultiplayerWorld) {
            // In multiplayer only a request is sent here. Break activity is recorded whether or
            // not the block actually breaks.
            multiplayerSession.requestAction(MultiplayerAction.breakBlock(blockX, blockY, blockZ, inventorySlot));
            player.recordBlockBreakActivity();
        } else {
            ItemDefinition drop = ItemRegistry.forDrop(blockType).orElse(null);
            // The type is checked again, so a block changed while being mined gives no drop. The
            // sound, drop, tool damage and activity record happen only when setBlock succeeds.
            if (drop != null
                    && world.getBlock(blockX, blockY, blockZ) == blockType
                    && world.setBlock(blockX, blockY, blockZ, BlockType.AIR)) {
                emitWorldSound(new WorldSoundEvent(WorldSoundType.BLOCK_BREAK, blockX + 0.5, blockY + 0.5, blockZ + 0.5));
                spawnBlockDrop(drop, blockX, blockY, blockZ);
                if (inventory instanceof SurvivalInventory survivalInventory) {
                    survivalInventory.damageSelectedTool(1);
                }
                player.recordBlockBreakActivity();
            }
        }
        // Mining state is cleared after every completion, successful or not. The 0.14 s delay
        // stops mining from starting on the next block in the same frame.
        clearMiningState();
        miningRestartDelay = 0.14;
        handSwing = 1.0;
    }

    private void performCreativeBreak() {
        // Creative breaking needs neither a drop nor a break time. It never damages a tool or
        // spawns a drop.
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

    private boolean attackTargetedEntity() {
        // Entity reach is 6.0 along the forward vector. When an entity and the targeted block are
        // at equal distance, the block wins. Only passive animals can be attacked.
        EntityHit entityHit = world
                .raycastEntity(player.eyePosition(), player.forwardVector(), 6.0)
                .orElse(null);
        // Only entities in front of the targeted block can be hit.
        if (entityHit == null
                || (target.hit() && entityHit.distance() >= target.distance())
                || !entityHit.entity().type().passiveAnimal()) {
            return false;
        }
        if (joinedMultiplayerWorld) {
            multiplayerSession.requestEntityAttack(entityHit.entity().id());
        } else {
            // Creative attacks deal 100 damage, and every other mode deals 2.
            int damage = world.settings().gameMode() == WorldSettings.GameMode.CREATIVE
                    ? 100
                    : 2;
            EntityDamageResult result = world.damageEntity(
                    entityHit.entity().id(),
                    player.x(),
                    player.y() + 1.62,
                    player.z(),
                    damage);
            emitEntityHurtSound(result);
        }
        handSwing = 1.0;
        // Returning true makes the caller treat the press as an attack rather than start mining.
        return true;
    }

}
