package com.weldanix.game;
import com.weldanix.auth.GameAuthentication;
import com.weldanix.entity.FarmerTradeOffer;
import com.weldanix.entity.FarmerTradeTable;
import com.weldanix.entity.NpcEntitySnapshot;
import com.weldanix.input.Input;
import com.weldanix.item.ItemDefinition;
import com.weldanix.item.ItemStack;
import com.weldanix.math.Vec3;
import com.weldanix.multiplayer.BedSpawnUpdate;
import com.weldanix.multiplayer.ChatMessage;
import com.weldanix.multiplayer.ChatMessageType;
import com.weldanix.multiplayer.ElectricityEdit;
import com.weldanix.multiplayer.MultiplayerSession;
import com.weldanix.multiplayer.RemotePlayerView;
import com.weldanix.multiplayer.SleepStatus;
import com.weldanix.multiplayer.VehicleAction;
import com.weldanix.ui.BatteryUi;
import com.weldanix.ui.ChatUi;
import com.weldanix.ui.CheatItemMenu;
import com.weldanix.ui.FarmerTradeUi;
import com.weldanix.ui.GeneratorUi;
import com.weldanix.ui.Inventory;
import com.weldanix.ui.PlayerInventory;
import com.weldanix.ui.SurvivalInventory;
import com.weldanix.world.BlockPosition;
import com.weldanix.world.BlockType;
import com.weldanix.world.ElectricEndpoint;
import com.weldanix.world.ElectricWire;
import com.weldanix.world.RaycastHit;
import com.weldanix.world.World;
import com.weldanix.world.WorldSettings;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.util.List;

public final class VoxelGame implements Runnable, KeyListener, MouseListener, MouseMotionListener, MouseWheelListener {
    private final GameAuthentication authentication;
    private final Input input = new Input();
    private final ChatUi chatUi = new ChatUi();
    private final CheatItemMenu cheatItemMenu = new CheatItemMenu();
    private final FarmerTradeUi farmerTradeUi = new FarmerTradeUi();
    private final GeneratorUi generatorUi = new GeneratorUi();
    private final BatteryUi batteryUi = new BatteryUi();
    private final MultiplayerSession multiplayerSession;

    private PlayerInventory inventory = new Inventory(skinRenderer);
    private World world;
    private Player player;

    private volatile GameScreen screen = GameScreen.MAIN_MENU;
    private volatile boolean inventoryOpen;
    private boolean cheatItemMenuOpen;
    private boolean farmerTradeOpen;
    private boolean generatorUiOpen;
    private boolean batteryUiOpen;
    private ElectricEndpoint wiringStart;

    private double handSwing;
    private RaycastHit target = RaycastHit.miss();
    private boolean joinedMultiplayerWorld;
    private boolean cheatFlightAllowed;
    private boolean primaryActionHeld;
    private boolean secondaryActionHeld;
    private String notificationMessage = "";
    private double notificationSeconds;
    private double cactusDamageCooldown;
    private double offlineSleepCountdown = -1.0;
    private BlockPosition multiplayerRespawnBed;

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
     * Names match case-insensitively. The local player is checked first, so it wins over a remote
     * player with the same name, and among remote players the first match wins.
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

    private boolean teleportCommandPlayer(
            CommandPlayer commandPlayer,
            double x,
            double y,
            double z) {
        // The old target and mining progress belong to the previous position, so they are cleared
        // after a local teleport.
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
     * Creative always allows flight. Otherwise flight needs a local world with cheats enabled and
     * the cheat toggle on.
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

    private void openCheatItemMenu() {
        chatUi.close();
        // Releasing input and held actions keeps movement or mining from sticking while the menu
        // holds the mouse.
        input.releaseAll();
        clearHeldActions();
        cheatItemMenu.open();
        cheatItemMenuOpen = true;
        setMouseCaptured(false);
    }

    private void closeCheatItemMenu() {
        cheatItemMenuOpen = false;
        cheatItemMenu.handleMouseReleased();
        setMouseCaptured(true);
    }

    private void openFarmerTrade(NpcEntitySnapshot farmer) {
        clearHeldActions();
        farmerTradeUi.open(farmer);
        farmerTradeOpen = true;
        // The window still opens outside Survival, showing why trading is unavailable.
        if (!isSurvivalWorld()) {
            farmerTradeUi.setStatus(
                    "Farmer trading is available in Survival worlds.");
        }
        setMouseCaptured(false);
    }

    private void openGeneratorUi(int x, int y, int z) {
        clearHeldActions();
        clearWiringStart();
        generatorUi.open(new BlockPosition(x, y, z));
        generatorUiOpen = true;
        setMouseCaptured(false);
    }

    private void closeGeneratorUi() {
        generatorUiOpen = false;
        generatorUi.close();
        // The mouse is recaptured only when still playing, for example not after death.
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

    private boolean selectedWiringTool() {
        ItemDefinition item = selectedVisibleItem();
        return item != null && "voxel2:wiring_tool".equals(item.id());
    }

    private void handleWiringToolUse() {
        // Each use is a single click, so the held action is cleared to stop repeats.
        secondaryActionHeld = false;
        handSwing = 1.0;
        // Using the tool on empty air cancels a wire in progress.
        if (!target.hit()) {
            clearWiringStart();
            showNotification("Wire placement cancelled.");
            return;
        }
        ElectricEndpoint clicked = electricEndpoint(target);
        if (clicked == null) {
            showNotification("Aim directly at a colored electrical connector.");
            return;
        }
        if (wiringStart == null) {
            // An already wired device connector cannot start a new wire. Anchors on ordinary
            // blocks may be reused.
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
        // Rejects a wire that would start and end at the same endpoint.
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
            // Ending on a plain anchor keeps routing from that point, while ending on a device
            // connector finishes the wire. Both branches keep this rule.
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

    private void updateWiringPreview() {
        if (world == null) {
            return;
        }
        boolean wiringTool = selectedWiringTool();
        ElectricWire removalWire = wiringTool ? selectedElectricWire() : null;
        world.setElectricityEditVisualization(
                wiringTool,
                removalWire == null ? -1L : removalWire.id());
        // The preview needs a start, the wiring tool in hand and an aimed block. Switching away
        // from the tool also drops a half-built wire.
        if (wiringStart != null && wiringTool && target.hit()) {
            world.setElectricWirePreview(wiringStart, electricEndpoint(target));
        } else {
            world.setElectricWirePreview(null, null);
            if (!wiringTool) {
                wiringStart = null;
            }
        }
    }

    private void clearWiringStart() {
        wiringStart = null;
        if (world != null) {
            world.setElectricWirePreview(null, null);
            world.setElectricityEditVisualization(false, -1L);
        }
    }

    private ElectricEndpoint electricEndpoint(RaycastHit hit) {
        // Ordinary blocks give an anchor on the aimed face. Devices give a connector only when one
        // lies within 0.2 of the view ray, otherwise null.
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
        // Squared threshold (0.04), compared with squared distances so no square root is needed.
        // Because the test is <=, a tie goes to the later connector.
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
            if (distance <= bestDistance) {
                bestDistance = distance;
                best = connector;
            }
        }
        return best;
    }

    private ElectricEndpoint hoveredElectricPort() {
        return selectedWiringTool() && world != null && target.hit()
                && target.blockType().isElectricDevice()
                ? electricEndpoint(target)
                : null;
    }

    private ElectricWire selectedElectricWire() {
        if (target.hit() && target.blockType().isElectricDevice()) {
            // A wire on the aimed device connector wins over a wire found along the view ray.
            ElectricWire deviceWire = world.findElectricWireAtConnector(electricEndpoint(target));
            if (deviceWire != null) {
                return deviceWire;
            }
        }
        // Searching only 0.12 past the aimed block, and never beyond 6 blocks, keeps wires hidden
        // behind that block from being selected.
        double distance = target.hit()
                ? Math.min(6.0, target.distance() + 0.12)
                : 6.0;
        return world.findElectricWire(
                player.eyePosition(),
                player.forwardVector(),
                distance);
    }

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
        // Clamping to [0, 7] measures points behind the eye against the eye itself and points past
        // 7 blocks against the ray's far end. The dot product is a distance along the ray only
        // when the direction has unit length.
        double traveled = Math.max(0.0, Math.min(7.0, forward));
        double closestX = originX + directionX * traveled;
        double closestY = originY + directionY * traveled;
        double closestZ = originZ + directionZ * traveled;
        double offsetX = pointX - closestX;
        double offsetY = pointY - closestY;
        double offsetZ = pointZ - closestZ;
        return offsetX * offsetX + offsetY * offsetY + offsetZ * offsetZ;
    }

    private void closeFarmerTrade() {
        farmerTradeOpen = false;
        farmerTradeUi.close();
        if (screen == GameScreen.PLAYING) {
            setMouseCaptured(true);
        }
    }

    private void handleFarmerTradeResult(FarmerTradeUi.Result result) {
        if (result == null) {
            return;
        }
        if (result.closeRequested()) {
            closeFarmerTrade();
            return;
        }
        int tradeIndex = result.offerIndex();
        // A negative index means no offer was chosen. Trades outside Survival worlds are ignored.
        if (tradeIndex < 0 || !isSurvivalWorld()) {
            return;
        }
        if (!(inventory instanceof SurvivalInventory survivalInventory)) {
            farmerTradeUi.setStatus("A Survival inventory is required to trade.");
            return;
        }
        NpcEntitySnapshot farmer = (NpcEntitySnapshot) world.entity(farmerTradeUi.farmerId()).orElse(null);
        // The farmer must still exist and be within 7 blocks when the trade is clicked, not only
        // when the window opened.
        if (farmer == null
                || !world.entityCloseEnough(
                farmer.id(), player.x(), player.y(), player.z(), 7.0)) {
            farmerTradeUi.setStatus("Farmer Joe is too far away.");
            return;
        }
        // The offer is rebuilt from the farmer's seed and the index, not taken from the UI. It is
        // null when that index no longer exists.
        FarmerTradeOffer offer = FarmerTradeTable.offer(farmer.tradeSeed(), tradeIndex);
        if (offer == null) {
            farmerTradeUi.setStatus("That offer is no longer available.");
            return;
        }
        // In multiplayer the host performs the exchange, and this status stays until its reply
        // arrives.
        if (joinedMultiplayerWorld) {
            farmerTradeUi.setStatus("Contacting the world host...");
            multiplayerSession.requestNpcTrade(farmer.id(), offer.index());
            return;
        }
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
        // addUpTo may add fewer than requested. The inventory is saved only when something was
        // added.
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

    private void saveCurrentInventory() {
        // A joined world's inventory is not saved locally. Survival worlds save the full
        // inventory, other modes save only the hotbar.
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
            // In multiplayer the host removes one item from the slot and spawns it. Locally the
            // item is removed first and spawned only if removal succeeded.
            multiplayerSession.requestDropItem(selectedSlot, 1);
            return;
        }
        ItemStack removed = survivalInventory.consumeFromSlot(
                selectedSlot, selected.item(), 1);
        if (!removed.isEmpty()) {
            spawnPlayerDroppedItem(removed);
        }
    }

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

    private void spawnPlayerDroppedItem(ItemStack stack) {
        if (world == null || player == null || stack.isEmpty()) {
            return;
        }
        Vec3 forward = player.forwardVector();
        // The item appears about 1.17 above the feet and 0.62 ahead, thrown forward at 4 with 2.2
        // upward speed plus part of the look pitch.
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
     * A value of -1 means no countdown is running. Lying at night for 1.25 s skips to morning, and
     * leaving the bed or daybreak resets it.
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
        // Negative frame times are ignored so the countdown never grows.
        offlineSleepCountdown -= Math.max(0.0, deltaSeconds);
        if (offlineSleepCountdown > 0.0) {
            return;
        }
        world.skipToMorning();
        player.stopUsingFurniture();
        offlineSleepCountdown = -1.0;
        showNotification("Night skipped. Good morning!");
    }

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

    private void handleBedSpawnUpdate(BedSpawnUpdate update) {
        // The respawn bed is recorded from every update, even rejected ones, and cleared below if
        // the bed block is gone.
        multiplayerRespawnBed = update.bedRoot();
        showNotification(update.message());
        if (!update.interactionAccepted()) {
            // A rejected interaction without a bed stands the player up if already lying.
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
        BlockType bed = world.getBlock(root.x(), root.y(), root.z());
        // Only the primary bed block is a valid root. The secondary half or a replaced block
        // cancels sleep and the respawn point.
        if (!bed.isBed() || bed.isFurnitureSecondary()) {
            multiplayerRespawnBed = null;
            showNotification("That bed is no longer available.");
            return;
        }
        player.useFurniture(root.x(), root.y(), root.z(), bed);
        handSwing = 1.0;
    }

    private void showNotification(String message) {
        // A null message counts as empty. Blank messages hide at once, others show for 2.5 s.
        notificationMessage = message == null ? "" : message;
        notificationSeconds = notificationMessage.isBlank() ? 0.0 : 2.5;
    }

    /**
     * The 1 s cooldown starts only when damage actually applied. A refused hit is retried on the
     * next frame.
     */
    private void updateCactusDamage(double deltaSeconds) {
        cactusDamageCooldown = Math.max(0.0, cactusDamageCooldown - deltaSeconds);
        if (player.dead() || cactusDamageCooldown > 0.0 || !playerTouchesCactus()) {
            return;
        }
        boolean damaged = player.damage(1);
        if (damaged) {
            cactusDamageCooldown = 1.0;
        }
    }

    /**
     * The player box is 0.6 wide and 1.8 tall, widened by 0.14 on every side so standing against a
     * cactus counts. At x = 5.5 it spans 5.06 to 5.94 (block 5 only). At x = 5.2 it spans 4.76 to
     * 5.64 (blocks 4 and 5).
     */
    private boolean playerTouchesCactus() {
        double halfWidth = 0.3;
        double epsilon = 0.14;
        double minX = player.x() - halfWidth - epsilon;
        double maxX = player.x() + halfWidth + epsilon;
        double minY = player.y() - epsilon;
        double maxY = player.y() + 1.8 + epsilon;
        double minZ = player.z() - halfWidth - epsilon;
        double maxZ = player.z() + halfWidth + epsilon;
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
     * The DEAD check stops death from being handled twice. Held actions, input and open containers
     * are cleared before the vehicle exit and item drops.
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
                // Saving right after draining keeps the dropped items from reappearing in the
                // inventory on reload.
                saveCurrentInventory();
            }
        }
        // Hosts and clients announce the death through the session. Single player only writes a
        // local chat line.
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

    private void spawnDeathDrops(List<SurvivalInventory.DroppedStack> drops) {
        for (int i = 0; i < drops.size(); i++) {
            ItemStack stack = drops.get(i).stack();
            // Successive drops turn by about 2.4 radians (roughly 137.5 degrees), so neighbouring
            // stacks fan out in different directions instead of lining up. Angles run 0, 2.40,
            // 4.80, 7.20 rad, horizontal speed cycles 0.70, 0.86, 1.02, 1.18 and upward speed
            // cycles 1.8, 1.98, 2.16.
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

    private void respawnPlayer() {
        if (screen != GameScreen.DEAD || world == null || player == null) {
            return;
        }
        resetPlayerAtSpawn();
        screen = GameScreen.PLAYING;
        input.releaseAll();
        setMouseCaptured(true);
    }

    private void resetPlayerAtSpawn() {
        // The bed position is used when available. Otherwise a fresh spawn player is built only to
        // read its coordinates.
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
        // Only a locally owned world saves the respawned player and inventory.
        if (!joinedMultiplayerWorld) {
            world.savePlayer(player.snapshot());
            saveCurrentInventory();
        }
    }

}
