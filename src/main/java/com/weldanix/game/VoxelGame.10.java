package com.weldanix.game;

import com.weldanix.auth.GameAuthentication;
import com.weldanix.core.GameConfig;
import com.weldanix.input.Input;
import com.weldanix.multiplayer.MultiplayerSession;
import com.weldanix.ui.ChatUi;
import com.weldanix.ui.Inventory;
import com.weldanix.ui.PlayerInventory;
import com.weldanix.ui.SurvivalInventory;
import com.weldanix.world.BlockContainerSnapshot;
import com.weldanix.world.BlockPosition;
import com.weldanix.world.ContainerType;
import com.weldanix.world.SavedHotbar;
import com.weldanix.world.SavedSurvivalInventory;
import com.weldanix.world.World;
import com.weldanix.world.WorldDimension;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

public final class VoxelGame implements Runnable, KeyListener, MouseListener, MouseMotionListener, MouseWheelListener {

    private final Input input = new Input();
    private final ChatUi chatUi = new ChatUi();
    private PlayerInventory inventory = new Inventory(skinRenderer);
    private final AtomicInteger pendingMouseDeltaX = new AtomicInteger();
    private final AtomicInteger pendingMouseDeltaY = new AtomicInteger();
    private World world;
    private Player player;
    private Robot robot;
    private Cursor blankCursor;

    private volatile GameScreen screen = GameScreen.MAIN_MENU;
    private volatile boolean running;
    private volatile boolean inventoryOpen;
    private boolean cheatItemMenuOpen;
    private boolean farmerTradeOpen;
    private boolean generatorUiOpen;
    private boolean batteryUiOpen;
    private volatile boolean mouseCaptured;
    private volatile int fpsCap;
    private Canvas display;

    private final GameAuthentication authentication;
    private final MultiplayerSession multiplayerSession;
    private boolean joinedMultiplayerWorld;
    private BlockPosition pendingRemoteContainerPosition;
    private String pendingRemoteContainerTitle = "";
    private BlockPosition multiplayerRespawnBed;
    /**
     * Returns a standing position next to or on the saved bed, or null to fall back to world
     * spawn. Multiplayer uses the bed the server reported; single player asks the world for this
     * account's bed.
     */
    private double[] bedRespawnPosition() {
        final BlockPosition bedRoot = joinedMultiplayerWorld ? multiplayerRespawnBed : world.respawnBedFor(authentication.accountId()).orElse(null);
        if (bedRoot == null) {
            return null;
        }
        // Loads the chunks around the bed before any block reads, so an unloaded chunk is not
        // mistaken for a missing bed.
        world.primeChunks(new com.weldanix.math.Vec3(bedRoot.x() + 0.5D, bedRoot.y(), bedRoot.z() + 0.5D), 1);
        final BlockPosition confirmedRoot = world.bedRootAt(bedRoot.x(), bedRoot.y(), bedRoot.z()).orElse(null);
        if (!bedRoot.equals(confirmedRoot)) {
            // A bed that no longer exists at its root is forgotten, so later respawns go straight
            // to world spawn.
            if (joinedMultiplayerWorld) multiplayerRespawnBed = null; else world.clearRespawnBed(authentication.accountId(), bedRoot);
            showNotification("Your respawn bed is missing. Returning to world spawn.");
            return null;
        }
        final com.weldanix.world.BlockType bed = world.getBlock(bedRoot.x(), bedRoot.y(), bedRoot.z());
        final int secondaryX = bedRoot.x() + bed.furnitureSecondaryOffsetX();
        final int secondaryZ = bedRoot.z() + bed.furnitureSecondaryOffsetZ();
        // The four floor-level neighbours of the root half come first, then those of the second
        // half. Standing on top of either half is only the last resort.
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

    private double[] safeStandingPosition(final int blockX, final int feetY, final int blockZ) {
        // A position needs both the feet row and the floor row inside world height, and a solid
        // block under the feet.
        if (!world.isInsideHorizontalLimit(blockX, blockZ) || !GameConfig.isWorldY(feetY) || !GameConfig.isWorldY(feetY - 1)
                || !world.getBlock(blockX, feetY - 1, blockZ).solid()) {
            return null;
        }
        final double x = blockX + 0.5D;
        // Feet sit 0.01 above the floor surface, so the player does not start intersecting the
        // floor block.
        final double y = feetY + 0.01D;
        final double z = blockZ + 0.5D;
        return player.canStandAt(world, x, y, z) ? new double[]{x, y, z} : null;
    }

    private void spawnBlockDrop(final com.weldanix.item.ItemDefinition item, final int blockX, final int blockY, final int blockZ) {
        // Multiplication binds tighter than XOR, and each int is widened to long before
        // multiplying, so there is no int overflow. The same block always gives the same throw
        // direction. For block (1, 0, 0) the hash is 73428767, whose low 16 bits are 28447, giving
        // an angle of about 2.73 rad.
        final long hash = blockX * 73428767L ^ blockY * 912931L ^ blockZ * 42317861L;
        final double angle = ((hash & 65535L) / 65535.0D) * Math.PI * 2.0D;
        // Drops start just above the block's center. They get a fixed upward speed of 2.2 and a
        // horizontal speed of 0.8 along the hashed angle.
        world.spawnDroppedItem(item, 1, blockX + 0.5D, blockY + 0.55D, blockZ + 0.5D,
                Math.cos(angle) * 0.8D, 2.2D, Math.sin(angle) * 0.8D, 0.25D);
    }

    private void consumeSelectedSurvivalItem(final com.weldanix.world.BlockType placementBlock) {
        if (!(inventory instanceof SurvivalInventory survival)) return;
        final com.weldanix.item.ItemDefinition item = com.weldanix.item.ItemRegistry.forPlacement(placementBlock).orElse(null);
        if (item != null) {
            survival.consumeSelected(item, 1);
        }
    }

    private void synchronizeSurvivalInventoryEditIfReady() {
        // Nothing is sent while a stack is held on the cursor, because a half-finished drag is not
        // a consistent inventory state.
        if (!(inventory instanceof SurvivalInventory survival) || survival.hasCursorStack()) return;
        final SurvivalInventory.ContainerEdit containerEdit = survival.takeContainerEdit();
        if (containerEdit != null) {
            // In multiplayer the server receives both the inventory and the container snapshot and
            // decides there.
            if (joinedMultiplayerWorld) multiplayerSession.requestContainerEdit(survival.snapshot(), containerEdit.snapshot());
            else if (world != null) {
                final BlockPosition position = containerEdit.snapshot().position();
                final com.weldanix.world.BlockContainerSnapshot current = world.containerSnapshot(position.x(), position.y(), position.z()).orElse(null);
                // In single player the edit applies only if the container still matches the
                // baseline it was made from. Otherwise the inventory is rolled back to the current
                // container, which may be null if the container is gone.
                if (current == null || containerEdit.baselineContainer() == null
                        || !sameContainerContents(current, containerEdit.baselineContainer()) || !world.updateContainer(containerEdit.snapshot())) {
                    survival.rollbackContainerEdit(current);
                    showNotification("Container changed. Your move was safely cancelled.");
                } else {
                    // Acknowledges with a fresh snapshot, so the next edit's baseline is what the
                    // world actually stored.
                    world.containerSnapshot(position.x(), position.y(), position.z()).ifPresent(survival::acknowledgeContainerEdit);
                }
            }
        } else if (joinedMultiplayerWorld) multiplayerSession.requestSurvivalInventoryEdit(survival.snapshot());
    }

    private void openSurvivalContainer(final SurvivalInventory survival, final BlockContainerSnapshot snapshot) {
        openSurvivalContainer(survival, snapshot, "");
    }

    private void openSurvivalContainer(final SurvivalInventory survival, final BlockContainerSnapshot snapshot, final String title) {
        survival.openContainer(snapshot, title);
        inventoryOpen = true;
        input.releaseAll();
        setMouseCaptured(false);
    }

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

    private void refreshOpenSurvivalContainer() {
        if (!playerContainerOpen() || world == null) return;
        final BlockPosition position = openContainerPosition();
        // A container closes once its block stops being a container type, unless the position is a
        // truck container.
        if (position == null || !world.truckContainerPosition(position)
                && ContainerType.forBlock(world.getBlock(position.x(), position.y(), position.z())) == null) {
            closeOpenSurvivalContainer();
            inventoryOpen = false;
            setMouseCaptured(screen == GameScreen.PLAYING);
            return;
        }
        // In multiplayer, container contents come from the server, so no local snapshot is pulled.
        if (!joinedMultiplayerWorld) world.containerSnapshot(position.x(), position.y(), position.z()).ifPresent(this::refreshPlayerContainer);
    }

    private void closeOpenSurvivalContainer() {
        // Read before the pending request is cleared below; the server is told to close only if
        // something was requested or open.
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

    private static boolean sameContainerContents(final com.weldanix.world.BlockContainerSnapshot first, final com.weldanix.world.BlockContainerSnapshot second) {
        // Equal only when position, type, selected option and every slot match.
        return first.position().equals(second.position()) && first.type() == second.type()
                && first.selectedOption() == second.selectedOption() && first.slots().equals(second.slots());
    }

    private void drawFallbackBackground(
            final Graphics2D graphics,
            final int width,
            final int height
    ) {
        final GradientPaint paint = new GradientPaint(0, 0, new Color(46, 91, 134), 0, height, new Color(74, 122, 87));
        graphics.setPaint(paint);
        graphics.fillRect(0, 0, width, height);
    }

    private void setupMouseTools() {
        try {
            if (!GraphicsEnvironment.isHeadless()) {
                robot = new Robot();
            }
        } catch (final Exception ignored) {
            robot = null;
        }
        // A new ARGB image is fully transparent, which makes an invisible cursor.
        final Image blank = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        blankCursor = Toolkit.getDefaultToolkit()
                .createCustomCursor(
                        blank,
                        new Point(0, 0),
                        "blank"
                );
    }

    private void setMouseCaptured(final boolean value) {
        // Capture is granted only while playing with every overlay closed. Requesting true with a
        // menu open still leaves the mouse free.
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
            // Dropping capture also clears held actions and any unconsumed look movement, so
            // nothing carries over once the mouse is freed.
            clearHeldActions();
            pendingMouseDeltaX.set(0);
            pendingMouseDeltaY.set(0);
        }
    }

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

        // Deltas are measured from the canvas center because the pointer is moved back there after
        // every event. The event caused by that recentering lands on the center and yields zero,
        // which is skipped below.
        final Point center = screenCenter();
        final int deltaX = event.getXOnScreen() - center.x;
        final int deltaY = event.getYOnScreen() - center.y;

        if (deltaX == 0 && deltaY == 0) {
            return;
        }

        // Atomic counters let these deltas accumulate here and be drained elsewhere without lost
        // updates.
        pendingMouseDeltaX.addAndGet(deltaX);
        pendingMouseDeltaY.addAndGet(deltaY);
        centerMouse();
    }

    private void centerMouse() {
        if (robot == null || !display.isShowing()) return;
        final Point center = screenCenter();
        robot.mouseMove(center.x, center.y);
    }

    private Point screenCenter() {
        final Point location = display.getLocationOnScreen();
        return new Point(
                location.x + display.getWidth() / 2,
                location.y + display.getHeight() / 2
        );
    }

    private void limitFrameRate(final long frameStart) {
        final int currentFpsCap = fpsCap;

        // A cap of zero or less means uncapped; the thread only yields.
        if (currentFpsCap <= 0) {
            Thread.yield();
            return;
        }

        // At 60 FPS the target is 16,666,666 ns per frame.
        final long targetFrameNanos = 1_000_000_000L / currentFpsCap;
        final long remainingNanos =
                targetFrameNanos - (System.nanoTime() - frameStart);

        if (remainingNanos <= 0) {
            return;
        }

        try {
            // Sleeps only when more than 1.5 ms remain, and wakes 0.7 ms early. The rest is
            // spin-waited, because sleep can overshoot.
            if (remainingNanos > 1_500_000L) {
                final long sleepNanos = remainingNanos - 700_000L;
                Thread.sleep(
                        sleepNanos / 1_000_000L,
                        (int) (sleepNanos % 1_000_000L)
                );
            }

            while (System.nanoTime() - frameStart < targetFrameNanos) Thread.onSpinWait();
        } catch (final InterruptedException exception) {
            // Restores the interrupt flag and stops the loop instead of swallowing the
            // interruption.
            Thread.currentThread().interrupt();
            running = false;
        }
    }

    private record PreparedWorld(String worldId, World world, Player player, SavedHotbar savedHotbar, SavedSurvivalInventory savedSurvivalInventory,
                                 boolean joinedMultiplayerWorld, BlockPosition respawnBed, java.util.List<com.weldanix.multiplayer.ChatMessage> recentChat, WorldDimension dimension) {}

    private record CommandPlayer(String accountId, String username, Player player, boolean local) {}

    private static Path preferencesPath() {
        // A non-blank system property overrides the location. Otherwise APPDATA is used when set,
        // else a dot folder in the home directory.
        final String configuredPath = System.getProperty("voxel2.settingsFile");
        if (configuredPath != null && !configuredPath.isBlank()) return Path.of(configuredPath);
        final String applicationData = System.getenv("APPDATA");
        final Path settingsDirectory = applicationData != null && !applicationData.isBlank()
                ? Path.of(applicationData, "Voxel2")
                : Path.of(System.getProperty("user.home"), ".voxel2");
        return settingsDirectory.resolve("settings.properties");
    }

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

    private static Path worldsPath(final boolean developerBuild) {
        final String configuredPath = System.getProperty("voxel2.worldsDir");
        if (configuredPath != null && !configuredPath.isBlank()) return Path.of(configuredPath);
        final Path legacyDirectory = Path.of(System.getProperty("user.dir"), "worlds");
        // Developer builds always use the worlds folder under the working directory.
        if (developerBuild) return legacyDirectory;
        final String applicationData = System.getenv("APPDATA");
        final Path dataDirectory = applicationData != null && !applicationData.isBlank()
                ? Path.of(applicationData, "Voxel2")
                : Path.of(System.getProperty("user.home"), ".voxel2");
        final Path applicationWorlds = dataDirectory.resolve("worlds");
        // The data folder wins if it already holds a world, then the working-directory folder.
        // With neither, new worlds go to the data folder.
        if (containsSavedWorld(applicationWorlds)) return applicationWorlds;
        if (containsSavedWorld(legacyDirectory)) return legacyDirectory;
        return applicationWorlds;
    }

    private static boolean containsSavedWorld(final Path directory) {
        // A saved world is a subdirectory containing world.properties. A missing directory or a
        // listing error counts as having none.
        if (!Files.isDirectory(directory)) return false;
        try (Stream<Path> entries = Files.list(directory)) {
            return entries.filter(Files::isDirectory)
                    .anyMatch(entry -> Files.isRegularFile(entry.resolve("world.properties")));
        } catch (final Exception exception) {
            return false;
        }
    }
}
