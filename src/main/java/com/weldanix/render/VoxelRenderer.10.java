package com.weldanix.render;
import com.weldanix.entity.EntityType;
import com.weldanix.entity.NpcEntitySnapshot;
import com.weldanix.entity.TruckSeat;
import com.weldanix.game.CameraMode;
import com.weldanix.game.Player;
import com.weldanix.math.Vec3;
import com.weldanix.multiplayer.RemotePlayerView;
import com.weldanix.world.BlockFace;
import com.weldanix.world.RaycastHit;
import com.weldanix.world.World;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Software renderer that rasterizes players, NPCs and trucks into a separate player layer with its
 * own inverse-depth buffer. It also draws block outlines and mining cracks straight onto a
 * Graphics2D.
 */
public final class VoxelRenderer {
    private record DaylightProfile(
        double ambientLight,
        double directSunlight,
        int skyTopColor,
        int horizonColor,
        int sunColor,
        int moonColor
    ) {
    }

    /**
     * Projected screen point. depth at or below 0.08 is treated as too close to or behind the
     * camera, and such points are never drawn.
     */
    private record CameraPoint(int x, int y, double depth) { }

    private final SkinRenderer skinRenderer;
    private final BufferedImage farmerSkin;
    private final PigRenderer pigRenderer;
    private final CowRenderer cowRenderer;
    private final RabbitRenderer rabbitRenderer;
    private int[] playerBuffer;
    /**
     * Inverse depth per pixel, so larger means nearer. 0 marks an empty pixel, and
     * beginPlayerLayer writes 0 when it clears.
     */
    private float[] playerInverseDepthBuffer;
    /**
     * One entry per 16x16 tile, holding the farthest inverse depth of the nearest triangle known
     * to cover the whole tile. 0 means no occluder, so nothing in that tile counts as hidden.
     */
    private float[] occlusionTileMinimumDepth;
    private int bufferWidth;
    private int bufferHeight;
    private int occlusionTileColumns;
    private boolean playerLayerVisible;
    /**
     * MAX_VALUE minimums with -1 maximums form the empty-rectangle sentinel, because min <= max is
     * then false.
     */
    private int playerMinimumX = Integer.MAX_VALUE;
    private int playerMinimumY = Integer.MAX_VALUE;
    private int playerMaximumX = -1;
    private int playerMaximumY = -1;
    /**
     * Upload rectangle for this frame: last frame's cleared area joined with this frame's drawn
     * area, so erased pixels are uploaded too.
     */
    private int playerUploadMinimumX = Integer.MAX_VALUE;
    private int playerUploadMinimumY = Integer.MAX_VALUE;
    private int playerUploadMaximumX = -1;
    private int playerUploadMaximumY = -1;
    /**
     * volatile so a list replaced on another thread is seen here. The for-each reads the field
     * once, so a swap mid-loop does not change the current pass.
     */
    private volatile List<RemotePlayerView> remotePlayers = List.of();
    /**
     * Insertion order fixes the draw order and which truck mountedTruckView finds first.
     */
    private final Map<Long, NpcRenderView> npcRenderViews = new LinkedHashMap<>();
    /**
     * 0 means no earlier frame, and the next sync then uses a zero time step.
     */
    private long lastNpcRenderNanos;

    // Occlusion tiles are 16x16 pixels.
    private boolean isOccluded(
        int minX,
        int maxX,
        int minY,
        int maxY,
        float closestInverseDepth
    ) {
        // Tile indices assume a non-negative bounding box inside the buffer. Otherwise tileIndex
        // leaves the array.
        int startTileX = minX >> 4;
        int endTileX = maxX >> 4;
        int startTileY = minY >> 4;
        int endTileY = maxY >> 4;
        // The small bias means a surface at the same depth as the occluder counts as visible, not
        // hidden.
        float requiredDepth = closestInverseDepth + 1.0e-5f;
        for (int tileY = startTileY; tileY <= endTileY; tileY++) {
            int tileIndex = tileY * occlusionTileColumns + startTileX;
            for (int tileX = startTileX; tileX <= endTileX; tileX++, tileIndex++) {
                // The object is hidden only if every tile it touches has an occluder nearer than
                // the object's nearest point. One uncovered or farther tile makes it visible.
                if (occlusionTileMinimumDepth[tileIndex] <= requiredDepth)
                    return false;
            }
        }
        return true;
    }

    private void registerOccluder(
        int x0,
        int y0,
        double inverseDepth0,
        int x1,
        int y1,
        double inverseDepth1,
        int x2,
        int y2,
        double inverseDepth2,
        int minX,
        int maxX,
        int minY,
        int maxY
    ) {
        // A triangle under 16 pixels wide or tall cannot contain a whole tile, so it is skipped.
        if (maxX - minX < 16 || maxY - minY < 16)
            return;
        // Twice the signed screen area. Near zero means a degenerate triangle with no usable
        // barycentric weights.
        double denominator = (double) (y1 - y2) * (x0 - x2)
            + (double) (x2 - x1) * (y0 - y2);
        if (Math.abs(denominator) < 1.0e-6)
            return;
        int startTileX = minX >> 4;
        int endTileX = maxX >> 4;
        int startTileY = minY >> 4;
        int endTileY = maxY >> 4;
        for (int tileY = startTileY; tileY <= endTileY; tileY++) {
            int top = tileY << 4;
            // Edge tiles are clipped to the buffer, so their corners are the last real pixel
            // centers.
            int bottom = Math.min(bufferHeight - 1, top + 16 - 1);
            int tileIndex = tileY * occlusionTileColumns + startTileX;
            for (int tileX = startTileX; tileX <= endTileX; tileX++, tileIndex++) {
                int left = tileX << 4;
                int right = Math.min(bufferWidth - 1, left + 16 - 1);
                double corner0 = inverseDepthIfInside(
                    left + 0.5,
                    top + 0.5,
                    x0,
                    y0,
                    inverseDepth0,
                    x1,
                    y1,
                    inverseDepth1,
                    x2,
                    y2,
                    inverseDepth2,
                    denominator
                );
                // A tile is recorded only if all four corner pixel centers lie inside the
                // triangle. Because the triangle is convex, every pixel center in the tile is then
                // covered. Any miss skips the tile early.
                if (corner0 <= 0.0)
                    continue;
                double corner1 = inverseDepthIfInside(
                    right + 0.5,
                    top + 0.5,
                    x0,
                    y0,
                    inverseDepth0,
                    x1,
                    y1,
                    inverseDepth1,
                    x2,
                    y2,
                    inverseDepth2,
                    denominator
                );
                if (corner1 <= 0.0)
                    continue;
                double corner2 = inverseDepthIfInside(
                    right + 0.5,
                    bottom + 0.5,
                    x0,
                    y0,
                    inverseDepth0,
                    x1,
                    y1,
                    inverseDepth1,
                    x2,
                    y2,
                    inverseDepth2,
                    denominator
                );
                if (corner2 <= 0.0)
                    continue;
                double corner3 = inverseDepthIfInside(
                    left + 0.5,
                    bottom + 0.5,
                    x0,
                    y0,
                    inverseDepth0,
                    x1,
                    y1,
                    inverseDepth1,
                    x2,
                    y2,
                    inverseDepth2,
                    denominator
                );
                if (corner3 <= 0.0)
                    continue;
                // Inverse depth is linear across the triangle in screen space, so its minimum over
                // the tile lies at a corner. Taking it gives the farthest point of the occluder,
                // which errs toward not hiding things.
                float tileDepth = (float) Math.min(
                    Math.min(corner0, corner1),
                    Math.min(corner2, corner3)
                );
                // Keep the nearest conservative occluder seen for this tile.
                occlusionTileMinimumDepth[tileIndex] =
                    Math.max(occlusionTileMinimumDepth[tileIndex], tileDepth);
            }
        }
    }

    /**
     * Returns the interpolated inverse depth, or -1 when the point is outside. Points exactly on
     * an edge count as inside.
     */
    private static double inverseDepthIfInside(
        double x,
        double y,
        int x0,
        int y0,
        double inverseDepth0,
        int x1,
        int y1,
        double inverseDepth1,
        int x2,
        int y2,
        double inverseDepth2,
        double denominator
    ) {
        double weight0 = ((y1 - y2) * (x - x2) + (x2 - x1) * (y - y2))
            / denominator;
        double weight1 = ((y2 - y0) * (x - x2) + (x0 - x2) * (y - y2))
            / denominator;
        double weight2 = 1.0 - weight0 - weight1;
        if (weight0 < 0.0 || weight1 < 0.0 || weight2 < 0.0)
            return -1.0;
        return weight0 * inverseDepth0
            + weight1 * inverseDepth1
            + weight2 * inverseDepth2;
    }

    private static void drawTargetOutline(
        Graphics2D graphics,
        Camera camera,
        RaycastHit target,
        boolean visibleEdgesOnly
    ) {
        if (!target.hit())
            return;
        drawBlockOutline(
            graphics,
            camera,
            target.blockX(),
            target.blockY(),
            target.blockZ(),
            visibleEdgesOnly
        );
    }

    private static void drawPlacementOutline(
        Graphics2D graphics,
        Camera camera,
        RaycastHit target,
        boolean visibleEdgesOnly
    ) {
        if (!target.hit())
            return;
        drawBlockOutline(
            graphics,
            camera,
            target.placeX(),
            target.placeY(),
            target.placeZ(),
            visibleEdgesOnly
        );
    }

    private static void drawMiningCracks(
        Graphics2D graphics,
        Camera camera,
        RaycastHit target,
        double progress
    ) {
        if (!target.hit() || progress <= 0.0)
            return;
        // Order matters. The first segments start at the center and each later one starts at an
        // earlier endpoint, so drawing a prefix gives a connected, growing crack.
        double[][] segments = new double[][] {
            {0.50, 0.50, 0.34, 0.36},
            {0.50, 0.50, 0.66, 0.35},
            {0.50, 0.50, 0.42, 0.68},
            {0.34, 0.36, 0.18, 0.28},
            {0.34, 0.36, 0.27, 0.53},
            {0.66, 0.35, 0.82, 0.21},
            {0.66, 0.35, 0.76, 0.55},
            {0.42, 0.68, 0.28, 0.84},
            {0.42, 0.68, 0.57, 0.82},
            {0.27, 0.53, 0.10, 0.60},
            {0.76, 0.55, 0.91, 0.66},
            {0.57, 0.82, 0.68, 0.95},
            {0.18, 0.28, 0.08, 0.13},
            {0.82, 0.21, 0.94, 0.09},
            {0.28, 0.84, 0.15, 0.96},
            {0.50, 0.50, 0.49, 0.17},
            {0.49, 0.17, 0.38, 0.05},
            {0.49, 0.17, 0.61, 0.08},
            {0.27, 0.53, 0.16, 0.43},
            {0.76, 0.55, 0.88, 0.44}
        };
        // Ten stages, each adding two segments. Example: progress 0.35 gives stage 4, so 8
        // segments, a stroke of 1.84 and alpha 141. Stage 10 gives all 20 segments and alpha
        // exactly 225.
        int stage = Math.max(1, Math.min(10, (int) Math.ceil(progress * 10.0)));
        int segmentCount = Math.min(segments.length, stage * 2);
        graphics.setRenderingHint(
            RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON
        );
        graphics.setStroke(new BasicStroke(1.2f + stage * 0.16f));
        graphics.setColor(new Color(24, 20, 18, Math.min(225, 85 + stage * 14)));
        for (int index = 0; index < segmentCount; index++) {
            double[] segment = segments[index];
            Vec3 start = blockFacePoint(
                target.blockX(),
                target.blockY(),
                target.blockZ(),
                target.face(),
                segment[0],
                segment[1]
            );
            Vec3 end = blockFacePoint(
                target.blockX(),
                target.blockY(),
                target.blockZ(),
                target.face(),
                segment[2],
                segment[3]
            );
            CameraPoint projectedStart = camera.project(
                start.x(),
                start.y(),
                start.z()
            );
            CameraPoint projectedEnd = camera.project(end.x(), end.y(), end.z());
            // There is no near-plane clipping, so a segment with either end too close is dropped
            // whole.
            if (projectedStart.depth > 0.08 && projectedEnd.depth > 0.08)
                graphics.drawLine(
                    projectedStart.x,
                    projectedStart.y,
                    projectedEnd.x,
                    projectedEnd.y
                );
        }
        // Only the stroke is reset. The color and antialiasing hint stay set on the Graphics2D.
        graphics.setStroke(new BasicStroke(1.0f));
    }

    private static Vec3 blockFacePoint(
        int blockX,
        int blockY,
        int blockZ,
        BlockFace face,
        double u,
        double v
    ) {
        // Lifts the crack slightly off the face so it does not z-fight with the block surface.
        double offset = 0.006;
        // On side faces v runs downward from the top edge. The switch covers every BlockFace, so a
        // new constant fails to compile until it is handled here.
        return switch (face) {
            case TOP -> new Vec3(blockX + u, blockY + 1.0 + offset, blockZ + v);
            case BOTTOM -> new Vec3(blockX + u, blockY - offset, blockZ + 1.0 - v);
            case NORTH -> new Vec3(blockX + 1.0 - u, blockY + 1.0 - v, blockZ - offset);
            case SOUTH -> new Vec3(blockX + u, blockY + 1.0 - v, blockZ + 1.0 + offset);
            case EAST -> new Vec3(blockX + 1.0 + offset, blockY + 1.0 - v, blockZ + 1.0 - u);
            case WEST -> new Vec3(blockX - offset, blockY + 1.0 - v, blockZ + u);
        };
    }

    private static void drawBlockOutline(
        Graphics2D graphics,
        Camera camera,
        int blockX,
        int blockY,
        int blockZ,
        boolean visibleEdgesOnly
    ) {
        // The box grows by 0.003 so the outline sits just outside the block faces.
        double minX = blockX - 0.003;
        double minY = blockY - 0.003;
        double minZ = blockZ - 0.003;
        double maxX = blockX + 1.003;
        double maxY = blockY + 1.003;
        double maxZ = blockZ + 1.003;
        // Corners 0 to 3 lie on the minZ face and 4 to 7 on the maxZ face. The edge and face
        // tables below depend on this numbering.
        double[][] corners = new double[][] {
            {minX, minY, minZ}, {maxX, minY, minZ},
            {maxX, maxY, minZ}, {minX, maxY, minZ},
            {minX, minY, maxZ}, {maxX, minY, maxZ},
            {maxX, maxY, maxZ}, {minX, maxY, maxZ}
        };
        CameraPoint[] projected = new CameraPoint[8];
        for (int i = 0; i < corners.length; i++) {
            projected[i] = camera.project(
                corners[i][0],
                corners[i][1],
                corners[i][2]
            );
            // If any corner is too close, the whole outline is skipped and not partly drawn.
            if (projected[i].depth <= 0.08)
                return;
        }
        int[][] edges = new int[][] {
            {0, 1}, {1, 2}, {2, 3}, {3, 0},
            {4, 5}, {5, 6}, {6, 7}, {7, 4},
            {0, 4}, {1, 5}, {2, 6}, {3, 7}
        };
        boolean[] visibleEdges = visibleEdgesOnly
            ? visibleCubeEdges(camera, minX, minY, minZ, maxX, maxY, maxZ)
            : null;
        graphics.setRenderingHint(
            RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON
        );
        graphics.setColor(new Color(255, 236, 137, 235));
        graphics.setStroke(new BasicStroke(2.0f));
        for (int edgeIndex = 0; edgeIndex < edges.length; edgeIndex++) {
            if (visibleEdges != null && !visibleEdges[edgeIndex])
                continue;
            int[] edge = edges[edgeIndex];
            CameraPoint start = projected[edge[0]];
            CameraPoint end = projected[edge[1]];
            graphics.drawLine(start.x, start.y, end.x, end.y);
        }
    }

    /**
     * Marks the edges of the one face per axis that points toward the eye, so three faces and nine
     * edges in total.
     */
    private static boolean[] visibleCubeEdges(
        Camera camera,
        double minX,
        double minY,
        double minZ,
        double maxX,
        double maxY,
        double maxZ
    ) {
        boolean[] visible = new boolean[12];
        double centerX = (minX + maxX) * 0.5;
        double centerY = (minY + maxY) * 0.5;
        double centerZ = (minZ + maxZ) * 0.5;
        markFaceEdges(visible, camera.eye.z() < centerZ ? 0 : 1);
        markFaceEdges(visible, camera.eye.x() < centerX ? 2 : 3);
        markFaceEdges(visible, camera.eye.y() < centerY ? 4 : 5);
        return visible;
    }

    private static void markFaceEdges(boolean[] visible, int faceIndex) {
        // Rows are the minZ, maxZ, minX, maxX, minY and maxY faces, each listed as edge indices
        // into drawBlockOutline's edge table.
        int[][] faceEdges = new int[][] {
            {0, 1, 2, 3},
            {4, 5, 6, 7},
            {3, 11, 7, 8},
            {1, 10, 5, 9},
            {0, 9, 4, 8},
            {2, 10, 6, 11}
        };
        for (int edgeIndex : faceEdges[faceIndex])
            visible[edgeIndex] = true;
    }

    private boolean renderPlayerLayer(
        World world,
        Camera camera,
        Player player,
        double actionSwing,
        CameraMode cameraMode,
        boolean testWorldDepth,
        boolean includeTrucks,
        boolean underwater
    ) {
        // This clears last frame's pixels before anything is drawn. It must run first.
        beginPlayerLayer();
        playerLayerVisible = false;
        DaylightProfile daylightProfile = daylightProfile(world);
        // Views must be synced before mountedTruckView and the NPC loop read them.
        syncNpcRenderViews(world, player);
        // In first person the local body is not drawn.
        if (cameraMode != CameraMode.FIRST_PERSON) {
            rasterizePlayer(
                world,
                camera,
                player,
                skinRenderer,
                actionSwing,
                daylightProfile,
                testWorldDepth,
                underwater
            );
        }
        for (RemotePlayerView view : remotePlayers) {
            NpcRenderView mountedTruck = mountedTruckView(view.accountId());
            // Snapping comes before the distance check, so a seated player is culled at the seat
            // position.
            if (mountedTruck != null) {
                TruckSeat seat = mountedTruck.truckSeatFor(view.accountId());
                view.snapToVehicle(
                    mountedTruck.truckSeatPosition(seat),
                    mountedTruck.player().bodyYawDegrees()
                );
            }
            if (!withinEntityRenderDistance(world, camera, view.player()))
                continue;
            // The skin renderer belongs to the view, so its held item texture is refreshed each
            // frame before drawing.
            view.skinRenderer()
                .setHeldItemTexture(heldItemTexture(view.heldItemId()));
            rasterizePlayer(
                world,
                camera,
                view.player(),
                view.skinRenderer(),
                view.actionSwing(),
                daylightProfile,
                testWorldDepth,
                underwater
            );
        }
        for (NpcRenderView view : npcRenderViews.values()) {
            if (!withinEntityRenderDistance(world, camera, view.player()))
                continue;
            if (view.type() == EntityType.PIG) {
                rasterizePig(
                    world,
                    camera,
                    view.player(),
                    view.hurtFlash(),
                    daylightProfile,
                    testWorldDepth,
                    underwater
                );
            } else if (view.type() == EntityType.COW) {
                rasterizeCow(
                    world,
                    camera,
                    view.player(),
                    view.hurtFlash(),
                    daylightProfile,
                    testWorldDepth,
                    underwater
                );
            } else if (view.type() == EntityType.RABBIT) {
                rasterizeRabbit(
                    world,
                    camera,
                    view.player(),
                    view.hurtFlash(),
                    daylightProfile,
                    testWorldDepth,
                    underwater
                );
            } else if (view.type() == EntityType.TRUCK) {
                if (includeTrucks) {
                    rasterizeTruck(
                        world,
                        camera,
                        view,
                        daylightProfile,
                        testWorldDepth,
                        underwater
                    );
                }
            } else if (view.skinRenderer() != null) {
                rasterizePlayer(
                    world,
                    camera,
                    view.player(),
                    view.skinRenderer(),
                    0.0,
                    daylightProfile,
                    testWorldDepth,
                    underwater
                );
            }
        }
        finishPlayerLayer();
        return playerLayerVisible;
    }

    /**
     * Returns the first truck in map order that lists this account in a seat, or null.
     */
    private NpcRenderView mountedTruckView(String accountId) {
        for (NpcRenderView view : npcRenderViews.values()) {
            if (
                view.type() == EntityType.TRUCK
                && view.truckSeatFor(accountId) != null
            )
                return view;
        }
        return null;
    }

    private void beginPlayerLayer() {
        resetPlayerUploadBounds();
        // Clears only the rows and columns drawn last frame. The clear assumes bufferWidth has not
        // changed since those bounds were recorded.
        if (hasPlayerLayerBounds()) {
            playerUploadMinimumX = playerMinimumX;
            playerUploadMinimumY = playerMinimumY;
            playerUploadMaximumX = playerMaximumX;
            playerUploadMaximumY = playerMaximumY;
            for (int y = playerMinimumY; y <= playerMaximumY; y++) {
                int rowStart = y * bufferWidth + playerMinimumX;
                int rowEnd = y * bufferWidth + playerMaximumX + 1;
                Arrays.fill(playerBuffer, rowStart, rowEnd, 0);
                Arrays.fill(playerInverseDepthBuffer, rowStart, rowEnd, 0f);
            }
        }
        // Drawing calls rebuild the layer bounds from empty, and finishPlayerLayer joins them into
        // the upload rectangle.
        resetPlayerLayerBounds();
    }

    private void finishPlayerLayer() {
        if (!hasPlayerLayerBounds())
            return;
        playerUploadMinimumX = Math.min(playerUploadMinimumX, playerMinimumX);
        playerUploadMinimumY = Math.min(playerUploadMinimumY, playerMinimumY);
        playerUploadMaximumX = Math.max(playerUploadMaximumX, playerMaximumX);
        playerUploadMaximumY = Math.max(playerUploadMaximumY, playerMaximumY);
    }

    private boolean hasPlayerLayerBounds() {
        return playerMinimumX <= playerMaximumX
            && playerMinimumY <= playerMaximumY;
    }

    private boolean hasPlayerUploadBounds() {
        return playerUploadMinimumX <= playerUploadMaximumX
            && playerUploadMinimumY <= playerUploadMaximumY;
    }

    /**
     * Example: upload bounds from 10 to 19 give a width of 10. With no bounds the width is 0.
     */
    private int playerUploadWidth() {
        return hasPlayerUploadBounds()
            ? playerUploadMaximumX - playerUploadMinimumX + 1
            : 0;
    }

    private int playerUploadHeight() {
        return hasPlayerUploadBounds()
            ? playerUploadMaximumY - playerUploadMinimumY + 1
            : 0;
    }

    private void resetPlayerLayerBounds() {
        playerMinimumX = Integer.MAX_VALUE;
        playerMinimumY = Integer.MAX_VALUE;
        playerMaximumX = -1;
        playerMaximumY = -1;
    }

    private void resetPlayerUploadBounds() {
        playerUploadMinimumX = Integer.MAX_VALUE;
        playerUploadMinimumY = Integer.MAX_VALUE;
        playerUploadMaximumX = -1;
        playerUploadMaximumY = -1;
    }

    private void syncNpcRenderViews(World world, Player localPlayer) {
        long now = System.nanoTime();
        // The step is capped at 0.1 s, so a 250 ms stall advances interpolation by 0.1 s only.
        double deltaSeconds = lastNpcRenderNanos == 0L
            ? 0.0
            : Math.min(0.1, (now - lastNpcRenderNanos) / 1_000_000_000.0);
        lastNpcRenderNanos = now;
        List<NpcEntitySnapshot> snapshots = world.entitySnapshots();
        HashSet<Long> activeIds = new HashSet<>(snapshots.size());
        for (NpcEntitySnapshot snapshot : snapshots) {
            activeIds.add(snapshot.id());
            NpcRenderView view = npcRenderViews.get(snapshot.id());
            if (view == null) {
                BufferedImage skin = snapshot.type() == EntityType.FARMER
                    ? farmerSkin
                    : null;
                // Farmers are not created while farmerSkin is null. They are tried again on each
                // sync.
                if (snapshot.type() == EntityType.FARMER && skin == null)
                    continue;
                view = new NpcRenderView(snapshot, skin);
                npcRenderViews.put(snapshot.id(), view);
            }
            view.accept(snapshot);
            // The vehicle the local player rides jumps straight to its target, so the rider and
            // truck do not drift apart through interpolation lag.
            if (
                localPlayer != null
                && localPlayer.usingVehicleSeat()
                && localPlayer.vehicleId() == snapshot.id()
            )
                view.snapToTarget();
            else
                view.tick(deltaSeconds);
        }
        // Views whose ids were absent from this snapshot list are dropped.
        npcRenderViews.entrySet()
            .removeIf(entry -> !activeIds.contains(entry.getKey()));
    }

    private void rasterizePig(
        World world,
        Camera camera,
        Player pig,
        double hurtFlash,
        DaylightProfile daylightProfile,
        boolean testWorldDepth,
        boolean underwater
    ) {
        // Light is taken from the block column under the body center at two heights, and the
        // brighter value is used. The whole model then shares one light color.
        int blockX = (int) Math.floor(pig.x());
        int blockZ = (int) Math.floor(pig.z());
        int lowerY = (int) Math.floor(pig.y() + 0.3);
        int upperY = (int) Math.floor(pig.y() + 0.85);
        int skyLight = Math.max(
            world.skyLightAt(blockX, lowerY, blockZ),
            world.skyLightAt(blockX, upperY, blockZ)
        );
        // A headlight near mid-body can make the model brighter than the stored block light.
        int blockLight = Math.max(
            dynamicHeadlightBlockLight(pig.x(), pig.y() + 0.6, pig.z()),
            Math.max(
                world.blockLightAt(blockX, lowerY, blockZ),
                world.blockLightAt(blockX, upperY, blockZ)
            )
        );
        int lightColor = lightingColor(
            skyLight,
            blockLight,
            15,
            daylightProfile
        );
        pigRenderer.forEachWorldTriangle(
            pig,
            hurtFlash,
            triangle -> rasterizePlayerTriangle(
                camera,
                triangle,
                lightColor,
                testWorldDepth,
                underwater
            )
        );
    }

    private void rasterizeCow(
        World world,
        Camera camera,
        Player cow,
        double hurtFlash,
        DaylightProfile daylightProfile,
        boolean testWorldDepth,
        boolean underwater
    ) {
        int blockX = (int) Math.floor(cow.x());
        int blockZ = (int) Math.floor(cow.z());
        int lowerY = (int) Math.floor(cow.y() + 0.35);
        int upperY = (int) Math.floor(cow.y() + 1.16);
        int skyLight = Math.max(
            world.skyLightAt(blockX, lowerY, blockZ),
            world.skyLightAt(blockX, upperY, blockZ)
        );
        int blockLight = Math.max(
            dynamicHeadlightBlockLight(cow.x(), cow.y() + 0.75, cow.z()),
            Math.max(
                world.blockLightAt(blockX, lowerY, blockZ),
                world.blockLightAt(blockX, upperY, blockZ)
            )
        );
        int lightColor = lightingColor(
            skyLight,
            blockLight,
            15,
            daylightProfile
        );
        cowRenderer.forEachWorldTriangle(
            cow,
            hurtFlash,
            triangle -> rasterizePlayerTriangle(
                camera,
                triangle,
                lightColor,
                testWorldDepth,
                underwater
            )
        );
    }

    private void rasterizeRabbit(
        World world,
        Camera camera,
        Player rabbit,
        double hurtFlash,
        DaylightProfile daylightProfile,
        boolean testWorldDepth,
        boolean underwater
    ) {
        int blockX = (int) Math.floor(rabbit.x());
        int blockZ = (int) Math.floor(rabbit.z());
        int lowerY = (int) Math.floor(rabbit.y() + 0.2);
        int upperY = (int) Math.floor(rabbit.y() + 0.8);
        int skyLight = Math.max(
            world.skyLightAt(blockX, lowerY, blockZ),
            world.skyLightAt(blockX, upperY, blockZ)
        );
        int blockLight = Math.max(
            dynamicHeadlightBlockLight(rabbit.x(), rabbit.y() + 0.45, rabbit.z()),
            Math.max(
                world.blockLightAt(blockX, lowerY, blockZ),
                world.blockLightAt(blockX, upperY, blockZ)
            )
        );
        int lightColor = lightingColor(
            skyLight,
            blockLight,
            15,
            daylightProfile
        );
        rabbitRenderer.forEachWorldTriangle(
            rabbit,
            hurtFlash,
            triangle -> rasterizePlayerTriangle(
                camera,
                triangle,
                lightColor,
                testWorldDepth,
                underwater
            )
        );
    }
}
