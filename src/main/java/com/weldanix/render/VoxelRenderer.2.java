package com.weldanix.render;

import com.weldanix.entity.EntityType;
import com.weldanix.game.CameraMode;
import com.weldanix.game.Player;
import com.weldanix.math.Vec3;
import com.weldanix.multiplayer.RemotePlayerView;
import com.weldanix.world.BiomeType;
import com.weldanix.world.BlockType;
import com.weldanix.world.ChunkPos;
import com.weldanix.world.DroppedItemSnapshot;
import com.weldanix.world.RaycastHit;
import com.weldanix.world.RiftSnapshot;
import com.weldanix.world.World;
import com.weldanix.world.WorldDimension;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class VoxelRenderer {
    private final TexturePack texturePack;
    private final List<ChunkMesh> visibleMeshes = new ArrayList<>();
    private int[] playerBuffer;
    private float[] playerGpuDepthBuffer;
    private int bufferWidth;
    private int bufferHeight;
    private boolean lastSceneCpuRasterized;
    private long gpuPlayerRevision;
    /**
     * These start at Integer.MAX_VALUE, which is above any real pixel coordinate.
     */
    private int playerUploadMinimumX = Integer.MAX_VALUE;
    private int playerUploadMinimumY = Integer.MAX_VALUE;
    /**
     * Replaced as a whole list, never changed in place. Readers copy it before sorting.
     */
    private volatile List<RemotePlayerView> remotePlayers = List.of();
    private volatile List<GpuHeadlight> activeHeadlights = List.of();
    /**
     * Iteration follows insertion order, and name tags are drawn in that order without depth
     * sorting.
     */
    private final Map<Long, NpcRenderView> npcRenderViews = new LinkedHashMap<>();

    public record GpuFrame(
        int width, int height,
        double eyeX, double eyeY, double eyeZ,
        double forwardX, double forwardY, double forwardZ,
        double rightX, double rightZ,
        double upX, double upY, double upZ,
        double focal, double fogDistance, double ambientLight, double directSunlight,
        int skyTopColor, int horizonColor, int sunColor, int moonColor,
        double dayPhase,
        List<GpuChunkData> chunks, GpuMeshData dynamicMesh,
        List<GpuTorch> torches, List<GpuHeadlight> headlights, boolean particlesEnabled,
        long animationNanos,
        int[] playerPixels, float[] playerDepthPixels, long playerRevision,
        int playerUploadX, int playerUploadY, int playerUploadWidth, int playerUploadHeight,
        boolean playerVisible,
        boolean underwater, boolean ringWorld
    ) {
    }

    public record GpuChunkData(ChunkPos position, long revision, GpuMeshData mesh) {
    }

    public record GpuTorch(double x, double y, double z, float seed) {
    }

    public record GpuHeadlight(double x, double y, double z, double directionX, double directionY, double directionZ) {
    }

    private record DaylightProfile(
        double ambientLight,
        double directSunlight,
        int skyTopColor,
        int horizonColor,
        int sunColor,
        int moonColor
    ) {
    }

    private record CameraPoint(int x, int y, double depth) {
    }

    public GpuFrame prepareGpuFrame(
        World world,
        Player player,
        int width,
        int height,
        double actionSwing,
        CameraMode cameraMode,
        boolean shadowsEnabled,
        boolean particlesEnabled,
        boolean fogEnabled
    ) {
        // Buffers must be sized before the player layer is rendered into them, and meshes must be
        // rebuilt before the visible set is collected from them.
        ensureRenderBuffers(width, height);
        rebuildMeshes(world, player);
        Camera camera = cameraFor(world, player, cameraMode, width, height);
        boolean underwater = isCameraUnderwater(world, camera);
        DaylightProfile daylight = daylightProfile(world);
        Vec3 sun = sunDirection(world.dayPhase());
        // Splits the day phase into steps of 1/32, so dayPhase 0.5 gives bucket 16. Meshes get the
        // bucket along with the exact sun vector.
        int sunBucket = (int) Math.floor(world.dayPhase() * 32.0);
        collectVisibleMeshes(world, player, camera);

        // Chunks are 16 blocks wide, so 8 render-distance chunks give 128 blocks. The same
        // conversion appears in every distance cull in this class.
        double renderDistance = world.settings().renderDistanceChunks() * 16;
        List<GpuHeadlight> headlights = collectTruckHeadlights(world, camera, renderDistance);
        // A new list is assigned each frame. Readers of the volatile field see either the old list
        // or the new one, never a half-built one.
        activeHeadlights = headlights;
        List<GpuChunkData> chunks = new ArrayList<>(visibleMeshes.size());
        List<GpuTorch> torches = new ArrayList<>();
        for (ChunkMesh mesh : visibleMeshes) {
            // Sunlight is refreshed before the chunk data is captured, so each frame carries
            // lighting for the current sun position.
            mesh.updateSunlight(world, sunBucket, sun, shadowsEnabled, daylight.directSunlight);
            chunks.add(gpuChunkData(mesh, shadowsEnabled));
            torches.addAll(mesh.torches);
        }

        // Fog is capped at 40 blocks underwater. With fog off it is pushed to 100 times the render
        // distance, so it never reaches loaded terrain. At 8 chunks that gives 128 blocks, 40
        // underwater, or 12800 with fog off.
        double fogDistance = underwater ? Math.min(40.0, renderDistance) : fogEnabled ? renderDistance : renderDistance * 100.0;
        boolean playerVisible = renderPlayerLayer(world, camera, player, actionSwing, cameraMode, false, false, underwater);
        // The player layer fades at 2.2 times the scene fog distance.
        double playerFogDistance = fogDistance * 2.2;
        buildGpuPlayerDepth(playerFogDistance);
        // The revision goes up on every call, even when the player pixels did not change, so each
        // frame's player layer has its own number.
        gpuPlayerRevision++;
        lastSceneCpuRasterized = false;

        // Chunk and torch lists are copied into immutable lists. The player buffers are passed as
        // the same arrays this renderer keeps and writes again on the next call.
        return new GpuFrame(
            bufferWidth,
            bufferHeight,
            camera.eye.x(),
            camera.eye.y(),
            camera.eye.z(),
            camera.forwardX,
            camera.forwardY,
            camera.forwardZ,
            camera.rightX,
            camera.rightZ,
            camera.upX,
            camera.upY,
            camera.upZ,
            camera.focal,
            fogDistance,
            daylight.ambientLight,
            daylight.directSunlight,
            daylight.skyTopColor,
            daylight.horizonColor,
            daylight.sunColor,
            daylight.moonColor,
            world.dayPhase(),
            List.copyOf(chunks),
            buildGpuDynamicMesh(world, player),
            List.copyOf(torches),
            headlights,
            particlesEnabled,
            System.nanoTime(),
            playerBuffer,
            playerGpuDepthBuffer,
            gpuPlayerRevision,
            playerUploadMinimumX,
            playerUploadMinimumY,
            playerUploadWidth(),
            playerUploadHeight(),
            playerVisible,
            underwater,
            world.dimension() == WorldDimension.RINGWORLD
        );
    }

    public void drawSceneOverlays(Graphics2D graphics, World world, Player player, RaycastHit target,
                                  int width, int height, BlockType heldBlock, CameraMode cameraMode,
                                  boolean raycastDebugVisible, boolean collisionBoxesVisible,
                                  BlockOutlineMode blockOutlineMode) {
        drawSceneOverlays(graphics, world, player, target, width, height, heldBlock, cameraMode,
            raycastDebugVisible, collisionBoxesVisible, blockOutlineMode, 0.0);
    }

    public void drawWeatherOverlay(Graphics2D graphics, World world, Player player, int width, int height,
                                   boolean particlesEnabled) {
        // Weather is skipped while seated in a vehicle, with particles off, or on a zero-sized
        // surface.
        if (!particlesEnabled || world == null || player == null || player.usingVehicleSeat()
            || width < 1 || height < 1) {
            return;
        }
        int blockX = (int) Math.floor(player.x());
        int blockZ = (int) Math.floor(player.z());
        // Sampled at eye height, 1.62 above the feet, so snow stops once the head is under a roof
        // even when the feet are not.
        int eyeY = (int) Math.floor(player.y() + 1.62);
        if (world.biomeAt(blockX, blockZ) != BiomeType.SNOW
            || world.skyLightAt(blockX, eyeY, blockZ) < 11
            || !world.isExposedToWeather(blockX, eyeY, blockZ)) {
            return;
        }
        long tick = System.nanoTime() / 16_000_000L;
        // One flake per 18000 pixels, clamped to 36..88. At 640x480 that is 17, raised to 36. At
        // 1920x1080 it is 115, cut to 88.
        int count = Math.max(36, Math.min(88, width * height / 18_000));
        for (int index = 0; index < count; index++) {
            // The seed mixes the flake index with the player's block, so the flake pattern changes
            // when the player crosses a block boundary.
            long random = weatherHash(index * -7046029254386353131L + blockX * 31L + blockZ * 101L);
            // Fall speed is 2..4 px per tick. Alpha is 105..204 and size is 1..3.
            int speed = 2 + (int) Math.floorMod(random >>> 19, 3L);
            // Wrapping over height + 48 and then subtracting 24 lets flakes start 24 px above the
            // top and leave 24 px below the bottom. x wraps the same way with a 32 px margin.
            int y = (int) Math.floorMod((random >>> 27) + tick * speed, height + 48L) - 24;
            double wind = Math.sin(tick * 0.035 + index * 1.71) * (5.0 + (random & 7L));
            int x = (int) Math.floorMod(random + tick / 3L, width + 64L) - 32 + (int) Math.round(wind);
            int size = 1 + (int) Math.floorMod(random >>> 43, 3L);
            int alpha = 105 + (int) Math.floorMod(random >>> 51, 100L);
            graphics.setColor(new Color(244, 250, 255, alpha));
            graphics.fillRect(x, y, size, size + 1);
            if (size > 1) {
                graphics.fillRect(x - 1, y + 1, size + 2, 1);
            }
        }
    }

    private void drawRifts(Graphics2D graphics, World world, Camera camera) {
        long now = System.currentTimeMillis();
        long tick = System.nanoTime() / 55_000_000L;
        double maximumDistance = world.settings().renderDistanceChunks() * 16;
        double maximumDistanceSquared = maximumDistance * maximumDistance;
        for (RiftSnapshot rift : world.rifts()) {
            if (!rift.active(now)) continue;
            double centerY = rift.y() + 1.65;
            double ex = rift.x() - camera.eye.x();
            double ey = centerY - camera.eye.y();
            double ez = rift.z() - camera.eye.z();
            // Rifts use a full 3D distance check, unlike entities, which use only horizontal
            // distance.
            if (ex * ex + ey * ey + ez * ez > maximumDistanceSquared) continue;
            if (!hasPlayerLineOfSight(world, camera.eye, new Vec3(rift.x(), centerY, rift.z()))) continue;
            int points = 40;
            int[] outerX = new int[points];
            int[] outerY = new int[points];
            int[] innerX = new int[points];
            int[] innerY = new int[points];
            boolean visible = true;
            // Pulses by ±4.5%. The rift id offsets the phase so nearby rifts do not pulse in step.
            double pulse = 1.0 + Math.sin(tick * 0.24 + rift.id()) * 0.045;
            for (int index = 0; index < points; index++) {
                double angle = Math.PI * 2 * index / points;
                double vertical = Math.cos(angle);
                double horizontal = Math.sin(angle);
                // The ring is built along the camera's right vector, so the oval always faces the
                // viewer. The outer ring is 1.02 wide and 1.68 tall; the inner ring is 0.76 and
                // 1.36.
                CameraPoint outer = camera.project(
                    rift.x() + camera.rightX * vertical * 1.02 * pulse,
                    centerY + horizontal * 1.68 * pulse,
                    rift.z() + camera.rightZ * vertical * 1.02 * pulse
                );
                CameraPoint inner = camera.project(
                    rift.x() + camera.rightX * vertical * 0.76 * pulse,
                    centerY + horizontal * 1.36 * pulse,
                    rift.z() + camera.rightZ * vertical * 0.76 * pulse
                );
                // If any point is at or behind the 0.08 near depth, the whole rift is skipped. A
                // half-projected polygon would wrap across the screen.
                if (outer.depth <= 0.08 || inner.depth <= 0.08) {
                    visible = false;
                    break;
                }
                outerX[index] = outer.x;
                outerY[index] = outer.y;
                innerX[index] = inner.x;
                innerY[index] = inner.y;
            }
            if (!visible) continue;
            Polygon outer = new Polygon(outerX, outerY, points);
            Polygon inner = new Polygon(innerX, innerY, points);
            graphics.setColor(new Color(11, 2, 25, 218));
            graphics.fillPolygon(outer);
            graphics.setColor(new Color(17, 5, 39, 245));
            graphics.fillPolygon(inner);
            graphics.setStroke(new BasicStroke(6.0F));
            graphics.setColor(new Color(95, 33, 212, 110));
            graphics.drawPolygon(outer);
            graphics.setStroke(new BasicStroke(2.2F));
            graphics.setColor(new Color(115, 225, 255, 238));
            graphics.drawPolygon(outer);
            graphics.setStroke(new BasicStroke(1.4F));
            graphics.setColor(new Color(206, 116, 255, 245));
            graphics.drawPolygon(inner);

            for (int bolt = 0; bolt < 6; bolt++) {
                // floorMod keeps every index within 0..points-1, even when tick or id are
                // negative.
                int from = Math.floorMod(rift.id() * 13L + tick * (bolt + 3L) + bolt * 7L, points);
                int to = Math.floorMod(from + 5 + bolt * 3, points);
                int mid = Math.floorMod(from + 2 + bolt, points);
                // Jitter ranges from -6 to +6 px.
                int offset = (int) Math.floorMod(weatherHash(rift.id() ^ tick ^ bolt * 97L), 13L) - 6;
                graphics.setStroke(new BasicStroke(bolt % 2 == 0 ? 2.0F : 1.2F));
                graphics.setColor(bolt % 2 == 0 ? new Color(105, 225, 255, 230) : new Color(224, 107, 255, 220));
                graphics.drawLine(outerX[from], outerY[from], innerX[mid] + offset, innerY[mid] - offset);
                graphics.drawLine(innerX[mid] + offset, innerY[mid] - offset, outerX[to], outerY[to]);
            }
            for (int spark = 0; spark < 18; spark++) {
                long seed = weatherHash(rift.id() * 131L + spark * 977L + tick / 2L);
                // Uses the top 53 bits for an angle in [0, 2π). The radius is 1.12..1.47, just
                // outside the outer ring.
                double angle = ((seed >>> 11) * 0x1.0p-53) * Math.PI * 2.0;
                double radius = 1.12 + Math.floorMod(seed >>> 29, 36L) / 100.0;
                double height = Math.sin(angle) * 1.82 * radius;
                CameraPoint point = camera.project(
                    rift.x() + camera.rightX * Math.cos(angle) * radius,
                    centerY + height,
                    rift.z() + camera.rightZ * Math.cos(angle) * radius
                );
                if (point.depth <= 0.08) continue;
                int size = 2 + (int) Math.floorMod(seed >>> 47, 3L);
                graphics.setColor(spark % 3 == 0 ? new Color(221, 118, 255, 210) : new Color(105, 229, 255, 225));
                graphics.fillRect(point.x - size / 2, point.y - size / 2, size, size);
            }

            CameraPoint label = camera.project(rift.x(), rift.y() + 3.72, rift.z());
            // Written as a negated comparison so a NaN depth is also rejected.
            if (!(label.depth > 0.08)) continue;
            String destination = rift.targetDimension().displayName();
            String countdown = formatRiftCountdown(rift.remainingSeconds(now));
            String text = destination + "  " + countdown;
            graphics.setFont(new Font("SansSerif", Font.BOLD, 12));
            int width = graphics.getFontMetrics().stringWidth(text);
            graphics.setColor(new Color(4, 3, 13, 190));
            graphics.fillRoundRect(label.x - width / 2 - 7, label.y - 17, width + 14, 23, 7, 7);
            graphics.setColor(new Color(163, 232, 255));
            graphics.drawString(text, label.x - width / 2, label.y);
        }
        // Resets the stroke so later overlays do not inherit the last thick stroke.
        graphics.setStroke(new BasicStroke(1.0F));
    }

    private static String formatRiftCountdown(double seconds) {
        // Rounds up, so 0.2 s left shows 0:01 and 125.3 s shows 2:06. Negative time shows 0:00.
        // Locale.ROOT keeps ASCII digits.
        int rounded = Math.max(0, (int) Math.ceil(seconds));
        return String.format(Locale.ROOT, "%d:%02d", rounded / 60, rounded % 60);
    }

    /**
     * Xor-shifts and multiplies by odd constants. Each step is invertible, so different inputs
     * never give the same output.
     */
    private static long weatherHash(long value) {
        value ^= value >>> 30;
        value *= -4658895280553007687L;
        value ^= value >>> 27;
        value *= -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    public void drawSceneOverlays(Graphics2D graphics, World world, Player player, RaycastHit target,
                                  int width, int height, BlockType heldBlock, CameraMode cameraMode,
                                  boolean raycastDebugVisible, boolean collisionBoxesVisible,
                                  BlockOutlineMode blockOutlineMode, double blockBreakProgress) {
        Camera camera = cameraFor(world, player, cameraMode, width, height);
        drawRifts(graphics, world, camera);
        drawRemotePlayerNames(graphics, world, camera);
        drawNpcNames(graphics, world, camera);
        drawDroppedItems(graphics, world, camera);
        BlockType placementBlock = heldBlock.placementBlock();
        // The 3D ghost is used only in FULL_3D mode for full-cube blocks. Other modes with full
        // cubes get the placement outline. Blocks that are not full cubes fall back to the target
        // outline.
        if (blockOutlineMode != BlockOutlineMode.OFF) {
            if (blockOutlineMode == BlockOutlineMode.FULL_3D
                && placementBlock.renderable()
                && placementBlock.fullCubeModel()) {
                drawPlacementGhost(graphics, camera, target, placementBlock);
            } else if (placementBlock.renderable() && placementBlock.fullCubeModel()) {
                drawPlacementOutline(graphics, camera, target, true);
            } else {
                drawTargetOutline(graphics, camera, target, blockOutlineMode == BlockOutlineMode.VISIBLE_EDGES);
            }
        }
        // Cracks are drawn whatever the outline mode, after the outline so they sit on top.
        drawMiningCracks(graphics, camera, target, blockBreakProgress);
        if (raycastDebugVisible) {
            drawRaycastDebug(graphics, camera, player, target);
        }
        if (collisionBoxesVisible) {
            drawCollisionBoxes(graphics, camera, world, player);
        }
    }

    private void drawDroppedItems(Graphics2D graphics, World world, Camera camera) {
        List<DroppedItemSnapshot> items = new ArrayList<>(world.droppedItems());
        // Sorted far to near, so closer icons are painted over farther ones. The sort works on a
        // copy.
        items.sort(Comparator.comparingDouble(item -> {
            double ex = item.x() - camera.eye.x();
            double ey = item.y() - camera.eye.y();
            double ez = item.z() - camera.eye.z();
            return -(ex * ex + ey * ey + ez * ez);
        }));

        double animationSeconds = System.nanoTime() / 1_000_000_000.0;
        double renderDistance = world.settings().renderDistanceChunks() * 16;
        double renderDistanceSquared = renderDistance * renderDistance;
        for (DroppedItemSnapshot item : items) {
            double ex = item.x() - camera.eye.x();
            double ey = item.y() - camera.eye.y();
            double ez = item.z() - camera.eye.z();
            if (ex * ex + ey * ey + ez * ez > renderDistanceSquared) continue;

            double bob = Math.sin(animationSeconds * 3.2 + item.id() * 0.71) * 0.06;
            Vec3 center = new Vec3(item.x(), item.y() + bob, item.z());
            CameraPoint projected = camera.project(center.x(), center.y(), center.z());
            // The 48 px margin is wider than the largest 44 px icon, so icons partly on screen are
            // still drawn.
            if (projected.depth <= 0.08
                || projected.x < -48 || projected.x > bufferWidth + 48
                || projected.y < -48 || projected.y > bufferHeight + 48) {
                continue;
            }
            if (!hasPlayerLineOfSight(world, camera.eye, center)) continue;

            // Scales with focal/depth, clamped to 10..44. With focal 600 at depth 6, the icon is
            // 30 px.
            int iconSize = Math.max(10, Math.min(44, (int) Math.round((camera.focal * 0.30) / projected.depth)));
            int iconX = projected.x - iconSize / 2;
            int iconY = projected.y - iconSize / 2;
            texturePack.drawItemIcon(graphics, item.item(), iconX, iconY, iconSize);
            // Counts appear only on stacks above 1, and only when the icon is large enough to hold
            // the text. A 1 px black copy underneath acts as a shadow.
            if (item.count() > 1 && iconSize >= 18) {
                String count = Integer.toString(item.count());
                graphics.setFont(new Font("SansSerif", Font.BOLD, Math.max(9, iconSize / 4)));
                int textWidth = graphics.getFontMetrics().stringWidth(count);
                int textX = iconX + iconSize - textWidth;
                int textY = iconY + iconSize;
                graphics.setColor(new Color(0, 0, 0, 210));
                graphics.drawString(count, textX + 1, textY + 1);
                graphics.setColor(Color.WHITE);
                graphics.drawString(count, textX, textY);
            }
        }
    }

    private void drawRemotePlayerNames(Graphics2D graphics, World world, Camera camera) {
        List<RemotePlayerView> views = new ArrayList<>(remotePlayers);
        // Sorted far to near by the depth of the torso point, matching the point used for culling.
        views.sort(Comparator.comparingDouble(view -> -camera.project(
            view.player().x(), view.player().y() + 0.9, view.player().z()).depth));
        for (RemotePlayerView view : views) {
            Player other = view.player();
            if (!withinEntityRenderDistance(world, camera, other)) continue;
            Vec3 center = new Vec3(other.x(), other.y() + 0.9, other.z());
            CameraPoint centerPoint = camera.project(center.x(), center.y(), center.z());
            if (centerPoint.depth <= 0.08) continue;
            // Visibility is tested at the torso (0.9 above the feet). The label itself sits 0.34
            // above a 1.8 tall body.
            if (!hasPlayerLineOfSight(world, camera.eye, center)) continue;

            Vec3 label = new Vec3(other.x(), other.y() + 1.8 + 0.34, other.z());
            CameraPoint labelPoint = camera.project(label.x(), label.y(), label.z());
            if (!(labelPoint.depth > 0.08)) continue;

            graphics.setFont(new Font("SansSerif", Font.BOLD, 13));
            int nameWidth = graphics.getFontMetrics().stringWidth(view.username());
            // A negative ping means it is unknown, so "-- ms" is shown in grey.
            String pingText = view.pingMilliseconds() < 0 ? "-- ms" : view.pingMilliseconds() + " ms";
            graphics.setFont(new Font("SansSerif", Font.PLAIN, 10));
            int pingWidth = graphics.getFontMetrics().stringWidth(pingText);
            int width = Math.max(nameWidth, pingWidth);
            int x = labelPoint.x - width / 2;
            int y = labelPoint.y;

            graphics.setColor(new Color(0, 0, 0, 150));
            // The 32 px box holds both the name line and the ping line.
            graphics.fillRoundRect(x - 5, y - 17, width + 10, 32, 5, 5);
            graphics.setFont(new Font("SansSerif", Font.BOLD, 13));
            graphics.setColor(new Color(245, 245, 245));
            graphics.drawString(view.username(), labelPoint.x - nameWidth / 2, y - 3);
            graphics.setFont(new Font("SansSerif", Font.PLAIN, 10));
            graphics.setColor(pingColor(view.pingMilliseconds()));
            graphics.drawString(pingText, labelPoint.x - pingWidth / 2, y + 11);
        }
    }

    /**
     * Ping of 80 ms or less is green, up to 160 ms is yellow, and anything above is red.
     */
    private static Color pingColor(int pingMilliseconds) {
        if (pingMilliseconds < 0) return new Color(180, 190, 198);
        if (pingMilliseconds <= 80) return new Color(90, 225, 130);
        if (pingMilliseconds <= 160) return new Color(255, 210, 75);
        return new Color(255, 105, 95);
    }

    private void drawNpcNames(Graphics2D graphics, World world, Camera camera) {
        for (NpcRenderView view : npcRenderViews.values()) {
            // Only farmers get name tags.
            if (view.type() != EntityType.FARMER) continue;
            Player npc = view.player();
            if (!withinEntityRenderDistance(world, camera, npc)) continue;
            Vec3 center = new Vec3(npc.x(), npc.y() + 0.9, npc.z());
            CameraPoint centerPoint = camera.project(center.x(), center.y(), center.z());
            if (centerPoint.depth <= 0.08 || !hasPlayerLineOfSight(world, camera.eye, center)) continue;
            Vec3 label = new Vec3(npc.x(), npc.y() + 1.8 + 0.34, npc.z());
            CameraPoint labelPoint = camera.project(label.x(), label.y(), label.z());
            if (labelPoint.depth <= 0.08) continue;
            graphics.setFont(new Font("SansSerif", Font.BOLD, 13));
            int width = graphics.getFontMetrics().stringWidth(view.name());
            int x = labelPoint.x - width / 2;
            int y = labelPoint.y;
            graphics.setColor(new Color(0, 0, 0, 165));
            graphics.fillRoundRect(x - 5, y - 15, width + 10, 20, 5, 5);
            graphics.setColor(new Color(246, 217, 115));
            graphics.drawString(view.name(), x, y);
        }
    }

    /**
     * Only horizontal distance is checked, so height differences never cull an entity.
     */
    private static boolean withinEntityRenderDistance(World world, Camera camera, Player entity) {
        double dx = entity.x() - camera.eye.x();
        double dz = entity.z() - camera.eye.z();
        double distance = world.settings().renderDistanceChunks() * 16;
        return dx * dx + dz * dz <= distance * distance;
    }
}
