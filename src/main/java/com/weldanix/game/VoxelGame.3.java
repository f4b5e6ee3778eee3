package com.weldanix.game;
import com.weldanix.auth.GameAuthentication;
import com.weldanix.entity.EntityHit;
import com.weldanix.entity.EntityType;
import com.weldanix.entity.NpcEntitySnapshot;
import com.weldanix.entity.TruckInteractionResult;
import com.weldanix.entity.TruckRiderState;
import com.weldanix.entity.TruckSeat;
import com.weldanix.input.Input;
import com.weldanix.input.InputAction;
import com.weldanix.item.ItemDefinition;
import com.weldanix.item.ItemRegistry;
import com.weldanix.item.ItemStack;
import com.weldanix.math.Vec3;
import com.weldanix.multiplayer.MultiplayerAction;
import com.weldanix.multiplayer.MultiplayerSession;
import com.weldanix.multiplayer.VehicleAction;
import com.weldanix.ui.Inventory;
import com.weldanix.ui.PlayerInventory;
import com.weldanix.ui.SurvivalInventory;
import com.weldanix.world.BlockPosition;
import com.weldanix.world.BlockType;
import com.weldanix.world.DoorFacing;
import com.weldanix.world.RaycastHit;
import com.weldanix.world.World;
import com.weldanix.world.WorldSettings;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Game coordinator: owns the player, input, interaction and multiplayer
 * synchronization.
 */
public final class VoxelGame implements Runnable, KeyListener, MouseListener, MouseMotionListener, MouseWheelListener {
    private final GameAuthentication authentication;
    private final Input input = new Input();
    private final ConcurrentLinkedQueue<Runnable> gameActions = new ConcurrentLinkedQueue<>();
    private final MultiplayerSession multiplayerSession;
    private PlayerInventory inventory = new Inventory(skinRenderer);
    private World world;
    private Player player;
    /**
     * Volatile because it is read and written across threads.
     */
    private volatile boolean inventoryOpen;
    private double handSwing;
    private RaycastHit target = RaycastHit.miss();
    private boolean joinedMultiplayerWorld;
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
    private int miningBlockX;
    private int miningBlockY;
    private int miningBlockZ;
    private BlockType miningBlockType = BlockType.AIR;
    private double miningRequiredSeconds;
    private String miningHeldItemId = "";
    private double eatingProgress;
    private String eatingItemId = "";
    /**
     * -1 means no eating slot is recorded.
     */
    private int eatingInventorySlot = -1;
    private boolean waitingForEatConfirmation;

    private void performSecondaryAction(boolean allowInteraction) {
        if (selectedWiringTool()) {
            // With the wiring tool, a generator, turbine or battery opens its UI only when
            // electricEndpoint finds nothing at the target. Otherwise the click falls through to
            // wiring-tool use.
            if (allowInteraction && target.hit()
                    && (target.blockType().isPowerGenerator() || target.blockType().isWindTurbine())
                    && electricEndpoint(target) == null) {
                // Clearing the held flag keeps a held button from reopening the UI again and
                // again.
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
        if (allowInteraction) {
            EntityHit entityHit = world
                    .raycastEntity(player.eyePosition(), player.forwardVector(), 6.0)
                    .orElse(null);
            // An entity takes the action only when no block is targeted or the entity is closer
            // than the block. Any entity hit within 6 blocks ends the action here, even one that
            // is neither a farmer nor a truck.
            if (entityHit != null && (!target.hit() || entityHit.distance() < target.distance())) {
                if (entityHit.entity().type() == EntityType.FARMER) {
                    openFarmerTrade(entityHit.entity());
                } else if (entityHit.entity().type() == EntityType.TRUCK) {
                    interactWithTruck(entityHit);
                }
                return;
            }
        }
        if (!target.hit()) {
            if (allowInteraction) {
                tryBeginEating();
            }
            return;
        }
        if (allowInteraction && target.blockType().isContainerBlock()) {
            secondaryActionHeld = false;
            // The server answers asynchronously. The pending position and title let the reply be
            // matched to this request, and block containers use an empty title.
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
        if (allowInteraction && target.blockType().isDoorBlock()) {
            if (joinedMultiplayerWorld) {
                multiplayerSession.requestAction(MultiplayerAction.toggleDoor(
                        target.blockX(), target.blockY(), target.blockZ(), inventory.selectedSlot()));
                handSwing = 1.0;
                return;
            }
            // Locally the swing plays only if the toggle succeeded. In multiplayer it plays right
            // away without waiting for the server.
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
        if (allowInteraction && (target.blockType().isSeat() || target.blockType().isBed())) {
            // In survival a bed first claims the respawn point. The player lies down only if the
            // claim succeeded and it is night. Outside survival a bed is plain furniture.
            if (target.blockType().isBed() && isSurvivalWorld()) {
                secondaryActionHeld = false;
                if (joinedMultiplayerWorld) {
                    // In multiplayer the server decides the claim and any sleeping, so the local
                    // player is not moved into the bed.
                    multiplayerSession.requestUseBed(target.blockX(), target.blockY(), target.blockZ());
                    return;
                }
                World.BedClaimResult result = world.claimRespawnBed(authentication.accountId(),
                        target.blockX(), target.blockY(), target.blockZ());
                // A claim made during the day gets a fixed hint. Every other outcome, including a
                // claim at night, shows the world's message.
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
        // Eating comes before placement when a block is targeted. With no block targeted, eating
        // is tried at the miss branch above.
        if (allowInteraction && tryBeginEating()) return;
        BlockType selectedBlock = inventory.selectedBlock();
        if (selectedBlock == BlockType.DOOR) {
            // A door fills two blocks, so both the placement cell and the one above must be clear
            // of the player.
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
        BlockType placementBlock = selectedBlock.placementBlock();
        // Mounted devices, generators, batteries and turbines face back toward the player. That is
        // the opposite of the yaw-derived facing, plus the clicked face where the state uses one.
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
        if (placementBlock.isFurnitureBlock()) {
            DoorFacing facing = doorFacingForYaw(player.yawDegrees());
            BlockType primary = BlockType.furnitureState(placementBlock.furnitureType(), facing);
            boolean overlapsPrimary = player.overlapsPlayerBox(world,
                    target.placeX(), target.placeY(), target.placeZ());
            // Multi-block furniture also checks its secondary cell, found by offsetting from the
            // placement position.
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
        // Only solid blocks are refused for overlapping the player.
        boolean overlapsPlayer = placementBlock.solid()
                && player.overlapsPlayerBox(world, target.placeX(), target.placeY(), target.placeZ());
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

    private void interactWithTruck(EntityHit hit) {
        NpcEntitySnapshot truck = hit.entity();
        Vec3 hitPoint = player.eyePosition().add(player.forwardVector().multiply(hit.distance()));
        // Rotate the hit point into the truck's local frame to pick a compartment or seat.
        double radians = Math.toRadians(truck.bodyYawDegrees());
        double deltaX = hitPoint.x() - truck.x();
        double deltaZ = hitPoint.z() - truck.z();
        // Rotate by the truck's body yaw into the truck's frame. At yaw 0, localX equals deltaX
        // and localZ equals deltaZ. At yaw 90, localX is -deltaZ and localZ is deltaX.
        double localX = deltaX * Math.cos(radians) - deltaZ * Math.sin(radians);
        double localZ = deltaX * Math.sin(radians) + deltaZ * Math.cos(radians);
        // The gas-tank corner lies inside the flatbed band (localZ < -0.48), so this check must
        // come first. At yaw 0, a hit at (-0.8, -0.6) opens the tank and (0.3, -0.6) opens the
        // flatbed.
        if (localX < -0.72 && localZ < -0.58) {
            openTruckCompartment(truck.id(), true, "Vehicle Gas Tank");
            return;
        }
        if (localZ < -0.48) {
            openTruckCompartment(truck.id(), false, "Flatbed Storage");
            return;
        }
        // Compartments stay reachable while seated, but switching seats is refused until the
        // player exits.
        if (player.usingVehicleSeat()) {
            showNotification("Exit your current seat before changing seats.");
            return;
        }
        // The seat follows the side of the truck centre that was hit. A hit at localX -0.2 picks
        // the driver seat, and 0.0 also counts as driver.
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
            // Pull the rider state back from the world so the player matches whatever enterTruck
            // decided, whether it succeeded or not.
            synchronizeMountedPlayer();
        }
        handSwing = 1.0;
    }

    private void openTruckCompartment(long truckId, boolean fuelTank, String label) {
        secondaryActionHeld = false;
        BlockPosition position = world.truckCompartmentPosition(truckId, fuelTank).orElse(null);
        if (position == null) {
            showNotification("That truck compartment is unavailable.");
            return;
        }
        if (joinedMultiplayerWorld) {
            pendingRemoteContainerPosition = position;
            pendingRemoteContainerTitle = label;
            multiplayerSession.requestOpenContainer(position.x(), position.y(), position.z());
        } else {
            world.containerSnapshot(position.x(), position.y(), position.z())
                    .ifPresent(snapshot -> openPlayerContainer(snapshot, label));
        }
        // This notification is shown before any server reply and whether or not a local snapshot
        // was found.
        showNotification(label + " opened.");
        handSwing = 1.0;
    }

    private void leaveActiveTruck() {
        if (world == null || player == null || !player.usingVehicleSeat()) {
            return;
        }
        // Containers and the inventory close before leaving, so no UI stays bound to the truck.
        closeOpenSurvivalContainer();
        inventoryOpen = false;
        if (joinedMultiplayerWorld) {
            // In multiplayer the player is only moved out when the server's exit snapshot arrives.
            awaitingVehicleExitSnapshot = true;
            multiplayerSession.requestVehicleAction(player.vehicleId(), VehicleAction.EXIT);
            showNotification("Leaving the truck...");
            return;
        }
        Vec3 exit = world.leaveTruck(authentication.accountId());
        player.leaveVehicle(exit);
        showNotification("Left the truck.");
    }

    private void toggleActiveTruckHeadlights() {
        if (world == null || player == null || !player.usingVehicleSeat()) {
            showNotification("Enter a truck to control its headlights.");
            return;
        }
        TruckRiderState rider = world.truckRiderState(authentication.accountId()).orElse(null);
        // The driver check reads the local world's rider state even in multiplayer.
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
     * Copies the world's rider record onto the player. A missing record dismounts the player with
     * no exit position.
     */
    private void synchronizeMountedPlayer() {
        if (world == null || player == null) {
            return;
        }
        TruckRiderState rider = world.truckRiderState(authentication.accountId()).orElse(null);
        if (rider == null) {
            if (player.usingVehicleSeat()) {
                player.leaveVehicle(null);
            }
            return;
        }
        player.useVehicleSeat(rider.truckId(), rider.position(), rider.yawDegrees());
    }

    private double axis(InputAction positive, InputAction negative,
                        InputAction alternatePositive, InputAction alternateNegative, double analog) {
        // Each direction is 1 if either of its bindings is held. Opposite directions cancel to 0,
        // then the analog value is added. Forward held plus analog 0.5 gives 1.5, which clamps to
        // 1.0.
        double keyboard = (input.isDown(positive) || input.isDown(alternatePositive) ? 1.0 : 0.0)
                - (input.isDown(negative) || input.isDown(alternateNegative) ? 1.0 : 0.0);
        return Math.max(-1.0, Math.min(1.0, keyboard + analog));
    }

    private ItemDefinition selectedMiningItem() {
        // Only the survival inventory has stacks to mine with, and an empty stack counts as bare
        // hand.
        if (inventory instanceof SurvivalInventory survivalInventory) {
            ItemStack stack = survivalInventory.selectedStack();
            return stack.isEmpty() ? null : stack.item();
        }
        return null;
    }

    private ItemDefinition selectedVisibleItem() {
        ItemDefinition selectedItem = inventory.hotbarItem(inventory.selectedSlot());
        if (selectedItem != null) {
            return selectedItem;
        }
        // Falls back to the item for the selected block, which may be null.
        return ItemRegistry.forBlock(inventory.selectedBlock()).orElse(null);
    }

    private void resetMining(boolean notifyRemote) {
        // The cancel is sent only while a block is being mined. This test must run before
        // clearMiningState sets the type to AIR.
        if (notifyRemote && joinedMultiplayerWorld && miningBlockType != BlockType.AIR) {
            multiplayerSession.requestAction(MultiplayerAction.cancelBreak(
                    miningBlockX, miningBlockY, miningBlockZ, inventory.selectedSlot()));
        }
        clearMiningState();
    }

    /**
     * AIR marks that nothing is being mined. The block coordinates are left stale.
     */
    private void clearMiningState() {
        miningBlockType = BlockType.AIR;
        miningHeldItemId = "";
        miningRequiredSeconds = 0.0;
        miningProgress = 0.0;
        miningSwingTimer = 0.0;
    }

    private void clearHeldActions() {
        primaryActionHeld = false;
        secondaryActionHeld = false;
        primaryActionRepeatTimer = 0.0;
        secondaryActionRepeatTimer = 0.0;
        entityAttackHeld = false;
        entityAttackRepeatTimer = 0.0;
        // Held actions also stop eating and any mining, and the server is told about the cancelled
        // break.
        cancelEating();
        resetMining(true);
    }

    private boolean tryBeginEating() {
        // Hunger 20 counts as full, so eating is refused at or above it.
        if (!isSurvivalWorld() || player.hunger() >= 20
                || !(inventory instanceof SurvivalInventory survivalInventory)) return false;
        ItemStack selected = survivalInventory.selectedStack();
        if (selected.isEmpty() || !selected.item().food()) return false;
        // The item id and slot are recorded so updateEating can cancel if the selection changes.
        eatingItemId = selected.item().id();
        eatingInventorySlot = survivalInventory.selectedSlot();
        eatingProgress = 0.0;
        waitingForEatConfirmation = false;
        handSwing = Math.max(handSwing, 0.35);
        return true;
    }

    private void updateEating(double deltaSeconds) {
        // While the server confirms, progress stays frozen at 1.0 and the selection is not
        // rechecked.
        if (waitingForEatConfirmation) return;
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
        // A full bite takes 1.35 s. At 0.05 s per tick that is about 0.037 per tick, or roughly 27
        // ticks.
        eatingProgress = Math.min(1.0, eatingProgress + deltaSeconds / 1.35);
        if (eatingProgress < 1.0) return;
        ItemDefinition food = selected.item();
        // In multiplayer the server consumes the item and restores hunger, so only the request is
        // sent.
        if (joinedMultiplayerWorld) {
            waitingForEatConfirmation = true;
            multiplayerSession.requestEatItem(eatingInventorySlot);
            return;
        }
        // Locally exactly one item is consumed before hunger is restored and the inventory saved.
        if (!survivalInventory.consumeSelected(food, 1)) {
            cancelEating();
            return;
        }
        player.restoreHunger(food.hungerRestored());
        saveCurrentInventory();
        cancelEating();
    }

    private boolean eatingActive() {
        // A blank item id means no eating is in progress.
        return !eatingItemId.isBlank();
    }

    private void cancelEating() {
        eatingProgress = 0.0;
        eatingItemId = "";
        eatingInventorySlot = -1;
        waitingForEatConfirmation = false;
    }

    private boolean isSurvivalWorld() {
        return world != null && world.settings().gameMode() == WorldSettings.GameMode.SURVIVAL;
    }

    private static DoorFacing doorFacingForYaw(double yawDegrees) {
        // Yaw is rounded to whole degrees and wrapped into 0..359, so negatives work. -90 becomes
        // 270, giving WEST, and 44.6 rounds to 45, giving EAST. 315..359 and 0..44 give SOUTH.
        double normalizedYaw = Math.floorMod((int) Math.round(yawDegrees), 360);
        if (normalizedYaw >= 45.0 && normalizedYaw < 135.0) return DoorFacing.EAST;
        if (normalizedYaw >= 135.0 && normalizedYaw < 225.0) return DoorFacing.NORTH;
        if (normalizedYaw >= 225.0 && normalizedYaw < 315.0) return DoorFacing.WEST;
        return DoorFacing.SOUTH;
    }

    private static DoorFacing oppositeFacing(DoorFacing facing) {
        return switch (facing) {
            case NORTH -> DoorFacing.SOUTH;
            case SOUTH -> DoorFacing.NORTH;
            case EAST -> DoorFacing.WEST;
            case WEST -> DoorFacing.EAST;
        };
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent event) {
        int rotation = event.getWheelRotation();
        // The wheel event arrives on the AWT thread, so the rotation is captured and the handling
        // is queued onto the game loop through the concurrent queue.
        gameActions.add(() -> handleWheelInput(rotation));
    }

}
