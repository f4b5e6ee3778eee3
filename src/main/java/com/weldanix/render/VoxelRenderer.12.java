package com.weldanix.render;

import com.weldanix.game.Player;
import com.weldanix.math.Vec3;
import com.weldanix.world.BlockFace;
import com.weldanix.world.BlockType;
import com.weldanix.world.RaycastHit;
import com.weldanix.world.World;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class VoxelRenderer {
    private static final FaceMaterial[] FACE_MATERIAL_CACHE = createFaceMaterialCache();

    private final TexturePack texturePack;
    /**
     * Keyed by texture array identity, so two arrays with equal pixels still get separate variant
     * maps.
     */
    private final Map<int[], Map<Long, int[]>> shadedTextureCache = new IdentityHashMap<>();

    private int[] colorBuffer;
    private int[] cloudBuffer;
    private float[] inverseDepthBuffer;
    private int bufferWidth;
    private int bufferHeight;

    /**
     * Does nothing before the cloud buffer exists.
     */
    private void clearCloudLayer() {
        if (cloudBuffer != null) {
            Arrays.fill(cloudBuffer, 0);
        }
    }

    /**
     * Alpha runs from 0 to 255 here, unlike the 0..256 scale used by blendFog.
     */
    private static int blendColor(int source, int destination, int alpha) {
        int inverse = 255 - alpha;
        int r = (((source >> 16) & 0xff) * alpha + ((destination >> 16) & 0xff) * inverse) / 255;
        int g = (((source >> 8) & 0xff) * alpha + ((destination >> 8) & 0xff) * inverse) / 255;
        int b = ((source & 0xff) * alpha + (destination & 0xff) * inverse) / 255;
        return r << 16 | g << 8 | b;
    }

    private record FaceMaterial(BlockType block, int skyLight, int blockLight) {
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

    private record GhostFace(ProjectedFace projected, Color color, double depth) {
    }

    private record ProjectedFace(int[] xPoints, int[] yPoints, double[] depths, double depth) {
        boolean isOnScreen(int width, int height) {
            int minX = xPoints[0];
            int maxX = xPoints[0];
            int minY = yPoints[0];
            int maxY = yPoints[0];
            for (int i = 1; i < xPoints.length; i++) {
                minX = Math.min(minX, xPoints[i]);
                maxX = Math.max(maxX, xPoints[i]);
                minY = Math.min(minY, yPoints[i]);
                maxY = Math.max(maxY, yPoints[i]);
            }

            // A 60-pixel margin keeps faces that lie just outside the screen edge.
            int margin = 60;
            return maxX >= -margin && minX <= width + margin && maxY >= -margin && minY <= height + margin;
        }
    }

    private record CameraPoint(int x, int y, double depth) {
    }

    private void addGhostFace(List<GhostFace> faces, Camera camera, int blockX, int blockY, int blockZ, BlockType block, BlockFace face, double[] points) {
        // points holds four corners as x, y, z triples, and the face centre is their average.
        double centerX = (points[0] + points[3] + points[6] + points[9]) * 0.25;
        double centerY = (points[1] + points[4] + points[7] + points[10]) * 0.25;
        double centerZ = (points[2] + points[5] + points[8] + points[11]) * 0.25;
        double facing = normalDot(face, camera.eye.x() - centerX, camera.eye.y() - centerY, camera.eye.z() - centerZ);
        // Faces turned away from the eye, or seen edge-on, are culled.
        if (facing <= 0.0) {
            return;
        }

        ProjectedFace projected = projectFace(camera, points);
        if (projected != null) {
            faces.add(new GhostFace(
                    projected,
                    texturePack.faceColor(block, face, blockX, blockY, blockZ),
                    projected.depth
            ));
        }
    }

    private static void drawRaycastDebug(Graphics2D g, Camera camera, Player player, RaycastHit target) {
        Vec3 start = player.eyePosition();
        // A miss draws a fixed 6-block ray along the view direction, which matches the label
        // below.
        Vec3 end = target.hit() ? target.point() : start.add(player.forwardVector().multiply(6.0));
        CameraPoint startPoint = camera.project(start.x(), start.y(), start.z());
        CameraPoint endPoint = camera.project(end.x(), end.y(), end.z());
        // An end point behind the camera cannot be drawn, so no ray is shown.
        if (endPoint.depth <= 0.0) {
            return;
        }
        // When the eye itself projects behind the near plane, the line starts from the screen
        // centre instead.
        if (startPoint.depth <= 0.0) {
            startPoint = new CameraPoint(camera.centerX, camera.centerY, 0.08);
        }

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setStroke(new BasicStroke(2.2F));
        g.setColor(target.hit() ? new Color(255, 94, 82, 235) : new Color(255, 214, 72, 235));
        g.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
        g.drawOval(endPoint.x - 7, endPoint.y - 7, 14, 14);
        String label = target.hit() ? String.format("Ray %.2f blocks", target.distance()) : String.format("Ray %.1f blocks", 6.0);
        g.drawString(label, endPoint.x + 12, endPoint.y - 10);
    }

    private static void drawCollisionBoxes(Graphics2D g, Camera camera, World world, Player player) {
        // The player box is 0.6 wide and 1.8 tall, standing on the player's feet position.
        double half = 0.3;
        drawWireBox(g, camera,
                player.x() - half, player.y(), player.z() - half,
                player.x() + half, player.y() + 1.8, player.z() + half,
                new Color(255, 224, 74, 235)
        );

        int centerX = (int) Math.floor(player.x());
        int centerY = (int) Math.floor(player.y());
        int centerZ = (int) Math.floor(player.z());
        // Checks a 7x5x7 block neighbourhood around the player for solid blocks.
        for (int y = centerY - 2; y <= centerY + 2; y++) {
            for (int z = centerZ - 3; z <= centerZ + 3; z++) {
                for (int x = centerX - 3; x <= centerX + 3; x++) {
                    if (!world.getBlock(x, y, z).solid()) {
                        continue;
                    }
                    drawWireBox(g, camera, x, y, z, x + 1.0, y + 1.0, z + 1.0, new Color(255, 82, 82, 150));
                }
            }
        }
    }

    private static void drawWireBox(Graphics2D g, Camera camera, double minX, double minY, double minZ, double maxX, double maxY, double maxZ, Color color) {
        double[][] corners = {
                {minX, minY, minZ},
                {maxX, minY, minZ},
                {maxX, maxY, minZ},
                {minX, maxY, minZ},
                {minX, minY, maxZ},
                {maxX, minY, maxZ},
                {maxX, maxY, maxZ},
                {minX, maxY, maxZ}
        };
        CameraPoint[] projected = new CameraPoint[8];
        for (int i = 0; i < corners.length; i++) {
            projected[i] = camera.project(corners[i][0], corners[i][1], corners[i][2]);
            // If any corner is at or behind depth 0.08, the whole box is skipped so no edge is
            // drawn from an invalid projection.
            if (projected[i].depth <= 0.08) {
                return;
            }
        }

        int[][] edges = {
                {0, 1}, {1, 2}, {2, 3}, {3, 0},
                {4, 5}, {5, 6}, {6, 7}, {7, 4},
                {0, 4}, {1, 5}, {2, 6}, {3, 7}
        };
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setStroke(new BasicStroke(1.4F));
        g.setColor(color);
        for (int[] edge : edges) {
            CameraPoint a = projected[edge[0]];
            CameraPoint b = projected[edge[1]];
            g.drawLine(a.x, a.y, b.x, b.y);
        }
    }

    /**
     * Fog runs from 0 to 256 and the mix uses a shift of 8, so 256 gives pure fog colour and 128
     * an even mix. The alpha byte is always dropped.
     */
    private static int blendFog(int color, int fogColor, int fog) {
        if (fog <= 0) {
            return color & 0xffffff;
        }
        int inverse = 256 - fog;
        int red = (((color >> 16) & 0xff) * inverse + ((fogColor >> 16) & 0xff) * fog) >> 8;
        int green = (((color >> 8) & 0xff) * inverse + ((fogColor >> 8) & 0xff) * fog) >> 8;
        int blue = ((color & 0xff) * inverse + (fogColor & 0xff) * fog) >> 8;
        return red << 16 | green << 8 | blue;
    }

    // Packs red, green and blue light factors (0..256) into 9-bit fields.
    private static int lightingColor(int skyLight, int blockLight, int directSunlight, DaylightProfile profile) {
        double sky = Math.max(0, Math.min(15, skyLight)) / 15.0;
        double sun = Math.max(0, Math.min(15, directSunlight)) / 15.0;
        // The 0.018 floor keeps fully dark faces faintly visible.
        double skyLevel = 0.018 + sky * (profile.ambientLight + sun * profile.directSunlight);
        // Encoded values 16 and up come from encodeBlockLight and mean white light at level
        // blockLight - 16.
        if (blockLight >= 16) {
            double white = Math.max(0, Math.min(15, blockLight - 16)) / 15.0;
            int neutral = quantizeLight(Math.max(skyLevel, 0.025 + white * 0.975));
            int value = Math.min(256, neutral);
            return value << 18 | value << 9 | value;
        }

        // Warm light scales red most and blue least, giving an orange tint at full torch level.
        double torch = Math.max(0, Math.min(14, blockLight)) / 14.0;
        int red = quantizeLight(Math.max(skyLevel, 0.025 + torch * 0.950));
        int green = quantizeLight(Math.max(skyLevel, 0.020 + torch * 0.760));
        int blue = quantizeLight(Math.max(skyLevel, 0.018 + torch * 0.490));
        return Math.min(256, red) << 18 | Math.min(256, green) << 9 | Math.min(256, blue);
    }

    private int[] shadedTexture(int[] texture, int lightColor, int fogColor, int fog) {
        int redLight = (lightColor >> 18) & 0x1ff;
        int greenLight = (lightColor >> 9) & 0x1ff;
        int blueLight = lightColor & 0x1ff;
        // Rounds fog to a multiple of 16 so that nearby fog levels share one cached variant, e.g.
        // 8 becomes 0 and 9 becomes 16.
        int quantizedFog = Math.min(256, Math.max(0, (fog + 7) & ~15));
        int quantizedFogColor = quantizeRgb(fogColor);
        // Full light with no fog leaves every pixel unchanged, so the source array itself is
        // returned and no cache entry is made.
        if (redLight == 256 && greenLight == 256 && blueLight == 256 && quantizedFog == 0) {
            return texture;
        }

        // Light uses 27 bits above bit 33, the rounded fog colour 24 bits from bit 9, and fog
        // (0..256) the low 9 bits, so the fields never overlap.
        long cacheKey = ((long) lightColor << 33) | ((long) quantizedFogColor << 9) | quantizedFog;
        Map<Long, int[]> variants = shadedTextureCache.computeIfAbsent(texture, ignored -> new HashMap<>());
        int[] cached = variants.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        // Caps each texture's variant map at 256 entries by dropping all of them at once, so
        // lighting that keeps changing cannot grow memory without limit.
        if (variants.size() >= 256) {
            variants.clear();
        }
        int[] shaded = new int[texture.length];
        for (int index = 0; index < texture.length; index++) {
            int source = texture[index];
            int alpha = source & 0xff000000;
            int lit = applyLighting(source, redLight, greenLight, blueLight);
            shaded[index] = alpha | blendFog(lit, quantizedFogColor, quantizedFog);
        }
        variants.put(cacheKey, shaded);
        return shaded;
    }

    private static int quantizeRgb(int color) {
        return quantizeColorChannel((color >> 16) & 0xff) << 16
                | quantizeColorChannel((color >> 8) & 0xff) << 8
                | quantizeColorChannel(color & 0xff);
    }

    private static int quantizeColorChannel(int channel) {
        return Math.min(255, (channel + 4) & ~7);
    }

    /**
     * A light value of 256 keeps a channel unchanged. Light is capped at 256 by lightingColor, and
     * results are clamped to 255.
     */
    private static int applyLighting(int color, int redLight, int greenLight, int blueLight) {
        int red = (((color >> 16) & 0xff) * redLight) >> 8;
        int green = (((color >> 8) & 0xff) * greenLight) >> 8;
        int blue = ((color & 0xff) * blueLight) >> 8;
        return (color & 0xff000000)
                | Math.min(255, red) << 16
                | Math.min(255, green) << 8
                | Math.min(255, blue);
    }

    /**
     * Rounds to a multiple of 16 but never lets a nonzero amount fall to 0, e.g. 0.018 gives 5,
     * then 0, then is raised to 16, while 0.5 stays at 128.
     */
    private static int quantizeLight(double amount) {
        int value = Math.max(0, Math.min(256, (int) Math.round(amount * 256.0)));
        if (value == 0) {
            return 0;
        }
        return Math.max(16, Math.min(256, (value + 7) & ~15));
    }

    private static int skyColorAt(int y, int height, DaylightProfile profile) {
        int clampedY = Math.max(0, Math.min(height - 1, y));
        // Row 0 is the top colour and the last row is the horizon colour. A height of 1 or less
        // always gives the top colour.
        double amount = height <= 1 ? 0.0 : clampedY / (double) (height - 1);
        return blendRgb(profile.skyTopColor, profile.horizonColor, amount);
    }

    private void renderCloudLayer(Camera camera, DaylightProfile profile, boolean underwater, double maxDistance, long animationNanos) {
        Arrays.fill(cloudBuffer, 0);
        if (underwater) {
            return;
        }

        // Clouds are sampled once per 3x3 block of pixels, or 4x4 at 1.5 million pixels and above,
        // to bound the per-frame cost.
        int sampleSize = bufferWidth * bufferHeight >= 1_500_000 ? 4 : 3;
        // Wraps the clock every 600 seconds so the drift offsets stay small enough to keep double
        // precision.
        double animationSeconds = (animationNanos % 600_000_000_000L) / 1_000_000_000.0;
        for (int sampleY = 0; sampleY < bufferHeight; sampleY += sampleSize) {
            double cameraY = (camera.centerY - (sampleY + sampleSize * 0.5)) / camera.focal;
            double rowDirectionX = camera.forwardX + camera.upX * cameraY;
            double rowDirectionY = camera.forwardY + camera.upY * cameraY;
            double rowDirectionZ = camera.forwardZ + camera.upZ * cameraY;
            for (int sampleX = 0; sampleX < bufferWidth; sampleX += sampleSize) {
                double cameraX = ((sampleX + sampleSize * 0.5 - camera.centerX) / camera.focal);
                double directionX = rowDirectionX + camera.rightX * cameraX;
                double directionZ = rowDirectionZ + camera.rightZ * cameraX;
                int cloudColor = cloudColorAlongRay(camera.eye, directionX, rowDirectionY, directionZ, profile, maxDistance, animationSeconds);
                if (cloudColor == 0) {
                    continue;
                }

                int endX = Math.min(bufferWidth, sampleX + sampleSize);
                int endY = Math.min(bufferHeight, sampleY + sampleSize);
                for (int y = sampleY; y < endY; y++) {
                    int index = y * bufferWidth + sampleX;
                    for (int x = sampleX; x < endX; x++, index++) {
                        // Clouds only fill pixels where no geometry wrote depth.
                        if (inverseDepthBuffer[index] <= 0.0F) {
                            cloudBuffer[index] = cloudColor;
                        }
                    }
                }
            }
        }
    }

    private static int cloudColorAlongRay(Vec3 eye, double directionX, double directionY, double directionZ, DaylightProfile profile, double maxDistance, double animationSeconds) {
        // Nearly level rays would hit the layer very far away or divide by almost zero, so they
        // draw no cloud.
        if (Math.abs(directionY) < 0.0008) {
            return 0;
        }

        double bottomY = 216.0;
        double topY = 220.0;
        boolean viewerBelowLayer = eye.y() <= bottomY;
        boolean viewerAboveLayer = eye.y() >= topY;
        // From below, the ray meets the bottom plane first and from above the top plane. From
        // inside the layer the ray's direction picks the plane.
        double primaryY = viewerBelowLayer || (!viewerAboveLayer && directionY < 0.0) ? bottomY : topY;
        double secondaryY = primaryY == bottomY ? topY : bottomY;
        double primaryDistance = (primaryY - eye.y()) / directionY;
        if (primaryDistance <= 0.0) {
            return 0;
        }

        double offsetX = animationSeconds * 0.72;
        double offsetZ = animationSeconds * 0.21;
        double primaryXAtCloud = eye.x() + directionX * primaryDistance + offsetX;
        double primaryZAtCloud = eye.z() + directionZ * primaryDistance + offsetZ;
        // The drift offsets are subtracted again so that fading depends on real distance from the
        // eye and not on the animation. The larger axis is used, so the fade region is square.
        double horizontalDistance = Math.max(
                Math.abs(primaryXAtCloud - offsetX - eye.x()),
                Math.abs(primaryZAtCloud - offsetZ - eye.z())
        );
        if (horizontalDistance > maxDistance) {
            return 0;
        }

        boolean primaryCloud = cloudCellAt(primaryXAtCloud, primaryZAtCloud);
        boolean sideCloud = false;
        // A ray that misses the first plane but hits a cell on the second plane shows the cloud's
        // side and gets the side colour and lower alpha.
        if (!primaryCloud) {
            double secondaryDistance = (secondaryY - eye.y()) / directionY;
            if (secondaryDistance > 0.0) {
                double secondaryXAtCloud = eye.x() + directionX * secondaryDistance + offsetX;
                double secondaryZAtCloud = eye.z() + directionZ * secondaryDistance + offsetZ;
                sideCloud = cloudCellAt(secondaryXAtCloud, secondaryZAtCloud);
            }
        }
        if (!primaryCloud && !sideCloud) {
            return 0;
        }

        // Inverts the ambient formula in daylightProfile, giving 0 at night and 1 in full day.
        double dayMix = clamp01((profile.ambientLight - 0.065) / 0.335);
        int brightCloud = blendRgb(0x35415e, 0xf5f8ff, dayMix);
        int underCloud = blendRgb(0x151b2e, 0xaab5c5, dayMix);
        int sideColor = blendRgb(underCloud, brightCloud, 0.42);
        int cloudColor = sideCloud ? sideColor : (viewerBelowLayer ? underCloud : brightCloud);
        cloudColor = blendRgb(cloudColor, profile.sunColor, dayMix * 0.045);

        // Clouds fade out between 72% and 100% of maxDistance.
        double distanceFade = 1.0 - smoothstep(maxDistance * 0.72, maxDistance, horizontalDistance);
        int alpha = (int) Math.round((sideCloud ? 218.0 : 236.0) * distanceFade);
        if (alpha <= 0) {
            return 0;
        }
        return Math.min(255, alpha) << 24 | cloudColor;
    }

    /**
     * Cells are 8 blocks wide. Three hash layers, at 6 cells, 9 cells offset by (3, 2), and single
     * cells, are weighted to sum to 1.0 before the threshold.
     */
    private static boolean cloudCellAt(double worldX, double worldZ) {
        int cellX = (int) Math.floor(worldX / 8.0);
        int cellZ = (int) Math.floor(worldZ / 8.0);
        double broad = cloudHash(Math.floorDiv(cellX, 6), Math.floorDiv(cellZ, 6));
        double shifted = cloudHash((int) Math.floor((cellX + 3.0) / 9.0), (int) Math.floor((cellZ + 2.0) / 9.0));
        double detail = cloudHash(cellX, cellZ);
        double density = broad * 0.50 + shifted * 0.32 + detail * 0.18;
        return density > 0.535;
    }

    /**
     * Overflow is relied on. The compound multiply by a long casts back to int, and the low 16
     * bits map to 0..1.
     */
    private static double cloudHash(int x, int z) {
        int h = x * 1664525 + z * 1013904223;
        h ^= h >>> 16;
        h *= 2246822519L;
        h ^= h >>> 13;
        h *= 3266489917L;
        h ^= h >>> 16;
        return (h & 0xffff) / 65535.0;
    }

    /**
     * With fog on, the range is five times the render distance in blocks, clamped to 480..1200,
     * e.g. 8 chunks give 640.
     */
    private static double cloudRange(World world, boolean fog) {
        double renderRange = world.settings().renderDistanceChunks() * 16;
        return fog ? Math.min(1200.0, Math.max(480.0, renderRange * 5.0)) : 1200.0;
    }

    /**
     * The sun turns in the X-Y plane and the moon sits exactly opposite it.
     */
    private void drawCelestialBodies(Camera camera, DaylightProfile profile, double dayPhase) {
        double sunAngle = dayPhase * Math.PI * 2.0;
        double sunX = Math.cos(sunAngle);
        double sunY = Math.sin(sunAngle);
        drawCelestialBody(camera, sunX, sunY, 0.0, profile.sunColor, true);
        drawCelestialBody(camera, -sunX, -sunY, 0.0, profile.moonColor, false);
    }

    private void drawCelestialBody(Camera camera, double directionX, double directionY, double directionZ, int color, boolean sun) {
        // A small negative limit lets a body still show while it is partly below the horizon.
        if (directionY < -0.08) {
            return;
        }
        CameraPoint point = camera.project(
                camera.eye.x() + directionX * 1000.0,
                camera.eye.y() + directionY * 1000.0,
                camera.eye.z() + directionZ * 1000.0
        );
        if (point.depth <= 0.08) {
            return;
        }

        // For example, a height of 720 gives size 60, pixel 7 and an 8x8 body 56 pixels wide.
        int size = Math.max(28, Math.min(64, bufferHeight / 12));
        int pixel = Math.max(3, size / 8);
        int body = pixel * 8;
        int startX = point.x - body / 2;
        int startY = point.y - body / 2;
        if (startX >= bufferWidth || startY >= bufferHeight || startX + body < 0 || startY + body < 0) {
            return;
        }
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                boolean filled;
                if (sun) {
                    filled = true;
                } else {
                    int dx = x - 3;
                    int dy = y - 3;
                    filled = dx * dx + dy * dy <= 15;
                    if (x == 5 && y >= 2 && y <= 4) {
                        filled = false;
                    }
                    if (x == 3 && y == 5) {
                        filled = false;
                    }
                }
                if (!filled) {
                    continue;
                }
                int edgeColor = sun && (x == 0 || x == 7 || y == 0 || y == 7) ? blendRgb(color, 0xffb83e, 0.35) : color;
                fillBufferRect(startX + x * pixel, startY + y * pixel, pixel, pixel, edgeColor);
            }
        }
    }

    /**
     * Clips the rectangle to the buffer, so partly off-screen bodies draw only their visible part.
     */
    private void fillBufferRect(int x, int y, int width, int height, int color) {
        int x0 = Math.max(0, x);
        int x1 = Math.min(bufferWidth, x + width);
        int y0 = Math.max(0, y);
        int y1 = Math.min(bufferHeight, y + height);
        if (x0 >= x1 || y0 >= y1) {
            return;
        }
        for (int row = y0; row < y1; row++) {
            Arrays.fill(colorBuffer, row * bufferWidth + x0, row * bufferWidth + x1, color);
        }
    }

    private static int[] createFlameParticlePixels() {
        int[] pixels = new int[16 * 16];
        for (int y = 1; y < 15; y++) {
            double vertical = y / 15.0;
            int halfWidth = Math.max(1, (int) Math.round((1.0 - vertical) * 5.0));
            for (int x = 8 - halfWidth; x <= 8 + halfWidth; x++) {
                int distance = Math.abs(x - 8);
                int color = distance <= Math.max(1, halfWidth / 2) && y > 4
                        ? 0xffffdc43
                        : y > 10 ? 0xffff8b1f : 0xffff4b0f;
                pixels[y * 16 + x] = color;
            }
        }
        return pixels;
    }

    private static int[] createEmberParticlePixels() {
        int[] pixels = new int[16 * 16];
        for (int y = 5; y <= 10; y++) {
            for (int x = 5; x <= 10; x++) {
                pixels[y * 16 + x] = 0xeaff7a18;
            }
        }
        return pixels;
    }

    private static int[] createSmokeParticlePixels() {
        int[] pixels = new int[16 * 16];
        for (int y = 3; y <= 12; y++) {
            for (int x = 3; x <= 12; x++) {
                double dx = x - 7.5;
                double dy = y - 7.5;
                if (dx * dx + dy * dy <= 25.0) {
                    pixels[y * 16 + x] = 0x593f3b36;
                }
            }
        }
        return pixels;
    }

    /**
     * One shared record exists for every block, sky level 0..15 and encoded block light 0..31, so
     * lookups never allocate.
     */
    private static FaceMaterial[] createFaceMaterialCache() {
        BlockType[] blocks = BlockType.values();
        FaceMaterial[] cache = new FaceMaterial[blocks.length * 16 * 32];
        for (BlockType block : blocks) {
            for (int skyLight = 0; skyLight < 16; skyLight++) {
                for (int blockLight = 0; blockLight < 32; blockLight++) {
                    cache[faceMaterialIndex(block, skyLight, blockLight)] = new FaceMaterial(block, skyLight, blockLight);
                }
            }
        }
        return cache;
    }

    private static FaceMaterial cachedFaceMaterial(BlockType block, int skyLight, int blockLight) {
        // Clamping keeps the index inside the table for any input.
        int clampedSkyLight = Math.max(0, Math.min(15, skyLight));
        int clampedBlockLight = Math.max(0, Math.min(31, blockLight));
        return FACE_MATERIAL_CACHE[faceMaterialIndex(block, clampedSkyLight, clampedBlockLight)];
    }

    private static int faceMaterialIndex(BlockType block, int skyLight, int blockLight) {
        return (block.ordinal() * 16 + skyLight) * 32 + blockLight;
    }

    // Values 16..31 mark white light; 0..15 are warm light.
    private static int encodeBlockLight(int warmLight, int whiteLight) {
        int warm = Math.max(0, Math.min(15, warmLight));
        int white = Math.max(0, Math.min(15, whiteLight));
        // White wins ties, e.g. warm 10 with white 10 gives 26, while warm 12 with white 5 gives
        // 12.
        return white > 0 && white >= warm ? 16 + white : warm;
    }

    private static DaylightProfile daylightProfile(double dayPhase) {
        // Phase 0.25 puts the sun at its highest point and 0.75 at its lowest.
        double sunHeight = Math.sin(dayPhase * Math.PI * 2.0);
        double dayAmount = smoothstep(-0.20, 0.14, sunHeight);
        // Twilight peaks at the horizon and is zero once the sun is more than 0.30 above or below
        // it.
        double twilight = Math.max(0.0, 1.0 - Math.abs(sunHeight) / 0.30);

        int skyTop = blendRgb(0x050b1d, 0x5ea0db, dayAmount);
        int horizon = blendRgb(0x17233f, 0xb5dcf6, dayAmount);
        horizon = blendRgb(horizon, 0xf08a55, twilight * 0.72);
        int sunColor = blendRgb(0xffa347, 0xfff0a3, dayAmount);
        int moonColor = blendRgb(0xaab7d2, 0xe6edff, 1.0 - dayAmount * 0.35);
        return new DaylightProfile(
                0.065 + dayAmount * 0.335,
                dayAmount * 0.59,
                skyTop,
                horizon,
                sunColor,
                moonColor
        );
    }
}
