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
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class VoxelRenderer {
    private static final double NEAR_PLANE = 0.08;

    private static final PlayerTexturePixels FALLBACK_PLAYER_TEXTURE =
        new PlayerTexturePixels(1, 1, new int[] { 0xffb4845f });
    private static final int WATER_TINT_RGB = 0x17 << 16 | 0x6c << 8 | 0x91;

    // ============================================================
    //                           PLAYER SKIN
    // ============================================================

    private record PlayerTexturePixels(int width, int height, int[] pixels) {
    }

    private record CameraSpacePoint(double x, double y, double depth) {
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

    private final TruckRenderer truckRenderer;
    private final Map<BufferedImage, PlayerTexturePixels> playerTexturePixelCache = new IdentityHashMap<>();
    private final Map<BufferedImage, Map<Long, PlayerTexturePixels>> shadedPlayerTextureCache =
        new IdentityHashMap<>();

    private int[] playerBuffer;
    private float[] inverseDepthBuffer;
    private float[] playerInverseDepthBuffer;
    private float[] playerGpuDepthBuffer;

    private int bufferWidth;
    private int bufferHeight;

    // Reusable polygon-clipping scratch buffers, so clipping allocates nothing
    // per triangle.
    private final double[] clipInputX = new double[8];
    private final double[] clipInputY = new double[8];
    private final double[] clipInputDepth = new double[8];
    private final double[] clipInputU = new double[8];
    private final double[] clipInputV = new double[8];

    /**
     * Eight slots cover the at most four points a single near-plane clip can produce.
     */
    private final double[] clipOutputX = new double[8];
    private final double[] clipOutputY = new double[8];
    private final double[] clipOutputDepth = new double[8];
    private final double[] clipOutputU = new double[8];
    private final double[] clipOutputV = new double[8];

    private final int[] projectedX = new int[8];
    private final int[] projectedY = new int[8];
    private final double[] projectedDepth = new double[8];
    private final double[] projectedU = new double[8];
    private final double[] projectedV = new double[8];

    // Screen-space bounds of the pixels drawn into the player layer.
    private boolean playerLayerVisible;
    /**
     * MAX_VALUE minimums and −1 maximums mark empty bounds. Any drawn box replaces them.
     */
    private int playerMinimumX = Integer.MAX_VALUE;
    private int playerMinimumY = Integer.MAX_VALUE;
    private int playerMaximumX = -1;
    private int playerMaximumY = -1;

    private int playerUploadMinimumX = Integer.MAX_VALUE;
    private int playerUploadMinimumY = Integer.MAX_VALUE;
    private int playerUploadMaximumX = -1;
    private int playerUploadMaximumY = -1;

    private void rasterizeTruck(
        World world,
        Camera camera,
        NpcRenderView view,
        DaylightProfile daylightProfile,
        boolean testWorldDepth,
        boolean inWaterWorld
    ) {
        Player truck = view.player();
        int bodyX = (int) Math.floor(truck.x());
        int bodyZ = (int) Math.floor(truck.z());
        int lowerBodyY = (int) Math.floor(truck.y() + 0.45);
        int roofY = (int) Math.floor(truck.y() + 1.85);

        // Light is sampled at two heights and the brighter value is kept, so a body half in shadow
        // is lit by its brighter part.
        int sky = Math.max(
            world.skyLightAt(bodyX, lowerBodyY, bodyZ),
            world.skyLightAt(bodyX, roofY, bodyZ)
        );
        int block = Math.max(
            dynamicHeadlightBlockLight(truck.x(), truck.y() + 1.1, truck.z()),
            Math.max(
                world.blockLightAt(bodyX, lowerBodyY, bodyZ),
                world.blockLightAt(bodyX, roofY, bodyZ)
            )
        );
        int lightColor = lightingColor(sky, block, 15, daylightProfile);
        truckRenderer.forEachWorldTriangle(
            truck,
            view.truckColorIndex(),
            view.truckSteering(),
            view.truckWheelRotation(),
            view.truckHeadlightsOn(),
            (triangle, emissive) -> rasterizePlayerTriangle(
                camera,
                triangle,
                emissive ? lightingColor(0, 31, 0, daylightProfile) : lightColor,
                testWorldDepth,
                inWaterWorld
            )
        );
    }

    private void rasterizePlayer(
        World world,
        Camera camera,
        Player player,
        SkinRenderer renderer,
        double swingProgress,
        DaylightProfile daylightProfile,
        boolean testWorldDepth,
        boolean inWaterWorld
    ) {
        int legX = (int) Math.floor(player.x());
        int legZ = (int) Math.floor(player.z());
        int legY = (int) Math.floor(player.y() + 0.12);
        int torsoY = (int) Math.floor(player.y() + Math.min(1.35, 1.296));
        int headY = (int) Math.floor(player.y() + Math.min(1.75, 1.75));
        // The sky light takes the brighter of torso and head height. The block light also checks
        // leg height and headlights.
        int sky = Math.max(world.skyLightAt(legX, torsoY, legZ), world.skyLightAt(legX, headY, legZ));
        int block = Math.max(
            dynamicHeadlightBlockLight(player.x(), player.y() + 1.0, player.z()),
            Math.max(
                world.blockLightAt(legX, legY, legZ),
                Math.max(
                    world.blockLightAt(legX, torsoY, legZ),
                    world.blockLightAt(legX, headY, legZ)
                )
            )
        );
        int lightColor = lightingColor(sky, block, 15, daylightProfile);
        renderer.forEachWorldTriangle(
            player,
            swingProgress,
            triangle -> rasterizePlayerTriangle(camera, triangle, lightColor, testWorldDepth, inWaterWorld)
        );
    }

    private void rasterizePlayerTriangle(
        Camera camera,
        SkinRenderer.WorldTriangle triangle,
        int lightColor,
        boolean testWorldDepth,
        boolean inWaterWorld
    ) {
        Vec3[] vertices = { triangle.first(), triangle.second(), triangle.third() };
        // Cull on the 3D face normal before projection.
        Vec3 edgeU = vertices[1].subtract(vertices[0]);
        Vec3 edgeV = vertices[2].subtract(vertices[0]);
        double normalX = edgeU.y() * edgeV.z() - edgeU.z() * edgeV.y();
        double normalY = edgeU.z() * edgeV.x() - edgeU.x() * edgeV.z();
        double normalZ = edgeU.x() * edgeV.y() - edgeU.y() * edgeV.x();
        double toCameraX = camera.eye.x() - vertices[0].x();
        double toCameraY = camera.eye.y() - vertices[0].y();
        double toCameraZ = camera.eye.z() - vertices[0].z();
        // Back-face cull. A face whose normal points away from the eye, or lies edge-on to it (dot
        // of 0), is dropped. Which side counts as front therefore depends on the vertex winding.
        if (normalX * toCameraX + normalY * toCameraY + normalZ * toCameraZ >= 0.0) {
            return;
        }
        double[] textureU = { triangle.firstU(), triangle.secondU(), triangle.thirdU() };
        double[] textureV = { triangle.firstV(), triangle.secondV(), triangle.thirdV() };
        for (int index = 0; index < vertices.length; index++) {
            CameraSpacePoint point = camera.toCameraSpace(
                vertices[index].x(),
                vertices[index].y(),
                vertices[index].z()
            );
            clipInputX[index] = point.x;
            clipInputY[index] = point.y;
            clipInputDepth[index] = point.depth;
            clipInputU[index] = textureU[index];
            clipInputV[index] = textureV[index];
        }

        // Clip against the near plane in camera space before projection, so
        // triangles passing very close to or behind the eye do not blow up in
        // the perspective divide.
        int pointCount = 0;
        // The loop starts with vertex 2 as the previous vertex so the closing edge 2→0 is clipped
        // too. Each edge that crosses the plane adds one intersection point. One plane turns a
        // triangle into at most four points.
        int previousIndex = 2;
        boolean previousInside = clipInputDepth[previousIndex] >= NEAR_PLANE;
        for (int currentIndex = 0; currentIndex < 3; currentIndex++) {
            boolean currentInside = clipInputDepth[currentIndex] >= NEAR_PLANE;
            if (currentInside != previousInside) {
                // The denominator is never zero, because one endpoint is inside and the other
                // outside, so their depths differ.
                double amount = (NEAR_PLANE - clipInputDepth[previousIndex])
                    / (clipInputDepth[currentIndex] - clipInputDepth[previousIndex]);
                clipOutputX[pointCount] = clipInputX[previousIndex]
                    + (clipInputX[currentIndex] - clipInputX[previousIndex]) * amount;
                clipOutputY[pointCount] = clipInputY[previousIndex]
                    + (clipInputY[currentIndex] - clipInputY[previousIndex]) * amount;
                clipOutputDepth[pointCount] = NEAR_PLANE;
                clipOutputU[pointCount] = clipInputU[previousIndex]
                    + (clipInputU[currentIndex] - clipInputU[previousIndex]) * amount;
                clipOutputV[pointCount] = clipInputV[previousIndex]
                    + (clipInputV[currentIndex] - clipInputV[previousIndex]) * amount;
                pointCount++;
            }
            if (currentInside) {
                clipOutputX[pointCount] = clipInputX[currentIndex];
                clipOutputY[pointCount] = clipInputY[currentIndex];
                clipOutputDepth[pointCount] = clipInputDepth[currentIndex];
                clipOutputU[pointCount] = clipInputU[currentIndex];
                clipOutputV[pointCount] = clipInputV[currentIndex];
                pointCount++;
            }
            previousIndex = currentIndex;
            previousInside = currentInside;
        }
        // Fewer than three points means the whole triangle lay in front of the near plane.
        if (pointCount < 3) {
            return;
        }
        for (int index = 0; index < pointCount; index++) {
            double depth = clipOutputDepth[index];
            // Depth is at least NEAR_PLANE here, so the divide stays finite. Screen y is flipped
            // because image rows grow downward. For example, x=1, depth=2 and focal=400 lands 200
            // px right of centre.
            projectedX[index] = camera.centerX + (int) Math.round(clipOutputX[index] * camera.focal / depth);
            projectedY[index] = camera.centerY - (int) Math.round(clipOutputY[index] * camera.focal / depth);
            projectedDepth[index] = depth;
            projectedU[index] = clipOutputU[index];
            projectedV[index] = clipOutputV[index];
        }
        // The texture is shaded once per source triangle and shared by every triangle of the fan.
        PlayerTexturePixels shadedTexture = shadedPlayerTexture(
            triangle.texture(),
            triangle.shade(),
            lightColor,
            triangle.hurtFlash(),
            inWaterWorld
        );
        // The clipped polygon is split into a fan around point 0: a four-point polygon becomes
        // (0,1,2) and (0,2,3).
        for (int index = 1; index < pointCount - 1; index++) {
            rasterizePlayerTriangle(
                projectedX[0],
                projectedY[0],
                projectedDepth[0],
                projectedU[0],
                projectedV[0],
                projectedX[index],
                projectedY[index],
                projectedDepth[index],
                projectedU[index],
                projectedV[index],
                projectedX[index + 1],
                projectedY[index + 1],
                projectedDepth[index + 1],
                projectedU[index + 1],
                projectedV[index + 1],
                shadedTexture,
                testWorldDepth,
                inWaterWorld
            );
        }
    }

    private void rasterizePlayerTriangle(
        int x1,
        int y1,
        double depth1,
        double u1,
        double v1,
        int x2,
        int y2,
        double depth2,
        double u2,
        double v2,
        int x3,
        int y3,
        double depth3,
        double u3,
        double v3,
        PlayerTexturePixels skin,
        boolean testWorldDepth,
        boolean inWaterWorld
    ) {
        int minimumX = Math.max(0, Math.min(x1, Math.min(x2, x3)));
        int maximumX = Math.min(bufferWidth - 1, Math.max(x1, Math.max(x2, x3)));
        int minimumY = Math.max(0, Math.min(y1, Math.min(y2, y3)));
        int maximumY = Math.min(bufferHeight - 1, Math.max(y1, Math.max(y2, y3)));
        if (minimumX > maximumX || minimumY > maximumY) {
            return;
        }
        double area = edgeFunction(x2, y2, x3, y3, x1, y1);
        if (Math.abs(area) < 1.0e-6) {
            return;
        }
        double invertedDepth1 = 1.0 / depth1;
        double invertedDepth2 = 1.0 / depth2;
        double invertedDepth3 = 1.0 / depth3;
        double inverseArea = 1.0 / area;
        // Each weight is linear in x and y, so adding these per-pixel and per-row steps matches
        // re-evaluating the edge function. Dividing by the signed area makes the inside test work
        // for either winding.
        double firstXStep = (y3 - y2) * inverseArea;
        double firstYStep = (x2 - x3) * inverseArea;
        double secondXStep = (y1 - y3) * inverseArea;
        double secondYStep = (x3 - x1) * inverseArea;
        // Weights are sampled at pixel centres, hence the +0.5.
        double firstRow = edgeFunction(
            x2,
            y2,
            x3,
            y3,
            minimumX + 0.5,
            minimumY + 0.5
        ) * inverseArea;
        double secondRow = edgeFunction(
            x3,
            y3,
            x1,
            y1,
            minimumX + 0.5,
            minimumY + 0.5
        ) * inverseArea;
        boolean drewPixel = false;
        for (int y = minimumY; y <= maximumY; y++) {
            int bufferIndex = y * bufferWidth + minimumX;
            double firstWeight = firstRow;
            double secondWeight = secondRow;
            for (int x = minimumX; x <= maximumX; x++) {
                double thirdWeight = 1.0 - firstWeight - secondWeight;
                // A small negative tolerance keeps pixels exactly on a shared edge inside both
                // triangles, so no cracks open between neighbours. Such pixels may be drawn twice.
                if (firstWeight >= -1.0e-4
                    && secondWeight >= -1.0e-4
                    && thirdWeight >= -1.0e-4) {
                    // 1/z varies linearly in screen space, so the barycentric weights can
                    // interpolate it directly. A larger value means nearer.
                    float inverseDepth = (float) (firstWeight * invertedDepth1
                        + secondWeight * invertedDepth2
                        + thirdWeight * invertedDepth3);
                    // The player layer needs a strictly nearer pixel to overwrite. The world test
                    // allows 1e-5 of slack so player faces lying on a world surface still show.
                    if (inverseDepth > playerInverseDepthBuffer[bufferIndex]
                        && (!testWorldDepth
                            || inverseDepthBuffer[bufferIndex] <= inverseDepth + 1.0e-5f)) {
                        // Perspective-correct texturing: u/z and v/z are interpolated, then
                        // divided by the interpolated 1/z. Plain linear u and v would make the
                        // texture swim on faces at an angle to the view.
                        double textureU = (firstWeight * u1 * invertedDepth1
                            + secondWeight * u2 * invertedDepth2
                            + thirdWeight * u3 * invertedDepth3) / inverseDepth;
                        double textureV = (firstWeight * v1 * invertedDepth1
                            + secondWeight * v2 * invertedDepth2
                            + thirdWeight * v3 * invertedDepth3) / inverseDepth;
                        int source = samplePlayerTexture(skin, textureU, textureV);
                        int alpha = source >>> 24;
                        // Fully transparent texels write neither colour nor depth, so cut-out
                        // parts of a skin never hide what is behind them.
                        if (alpha != 0) {
                            // Opaque texels overwrite; translucent ones blend over
                            // what the player layer already holds.
                            playerBuffer[bufferIndex] = alpha == 0xff
                                ? source
                                : blendArgb(source, playerBuffer[bufferIndex]);
                            playerInverseDepthBuffer[bufferIndex] = inverseDepth;
                            drewPixel = true;
                        }
                    }
                }
                firstWeight += firstXStep;
                secondWeight += secondXStep;
                bufferIndex++;
            }
            firstRow += firstYStep;
            secondRow += secondYStep;
        }
        // Bounds grow by the whole clamped bounding box, not the exact pixels drawn, so they may
        // be larger than needed but never miss a pixel.
        if (drewPixel) {
            playerMinimumX = Math.min(playerMinimumX, minimumX);
            playerMinimumY = Math.min(playerMinimumY, minimumY);
            playerMaximumX = Math.max(playerMaximumX, maximumX);
            playerMaximumY = Math.max(playerMaximumY, maximumY);
            playerLayerVisible = true;
        }
    }

    private static double edgeFunction(
        double ax,
        double ay,
        double bx,
        double by,
        double xPoint,
        double yPoint
    ) {
        // This is a 2D cross product. Its sign tells which side of a→b the point lies on, and its
        // size is twice the triangle's area.
        return (xPoint - ax) * (by - ay) - (yPoint - ay) * (bx - ax);
    }

    private static int samplePlayerTexture(PlayerTexturePixels skin, double u, double v) {
        // u and v are in texel units, not 0..1. Truncation plus clamping pins out-of-range
        // coordinates to the edge texels.
        int textureX = Math.max(0, Math.min(skin.width - 1, (int) u));
        int textureY = Math.max(0, Math.min(skin.height - 1, (int) v));
        return skin.pixels[textureY * skin.width + textureX];
    }

    private PlayerTexturePixels shadedPlayerTexture(
        BufferedImage texture,
        int shade,
        int lightColor,
        double hurtFlash,
        boolean inWaterWorld
    ) {
        if (texture == null) {
            // With no image, a one-pixel solid colour stands in, so sampling always has a pixel to
            // read.
            return FALLBACK_PLAYER_TEXTURE;
        }
        PlayerTexturePixels skin = playerTexturePixels(texture);
        int safeShade = Math.max(0, Math.min(255, shade));
        // Quantize the hurt blend before it is used so the per-pixel blend below
        // derives directly from the cache key: a hurt fade then takes 16 cached
        // variants rather than one per rendered frame.
        int safeHurt = Math.max(0, Math.min(15, (int)Math.round(hurtFlash * 15.0)));
        // Key layout: 32 bits of light colour, 8 of shade, 4 of hurt level and 1 water bit, 45
        // bits in all, so no field overlaps another. For example, hurtFlash 0.5 rounds 7.5 up to
        // level 8.
        long cacheKey = Integer.toUnsignedLong(lightColor);
        cacheKey = (cacheKey << 8) | safeShade;
        cacheKey = (cacheKey << 4) | safeHurt;
        cacheKey = (cacheKey << 1) | (inWaterWorld ? 1L : 0L);
        Map<Long, PlayerTexturePixels> shadedByLight =
            shadedPlayerTextureCache.computeIfAbsent(texture, ignored -> new LinkedHashMap<>());
        PlayerTexturePixels cached = shadedByLight.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        // The whole map is cleared at the limit rather than evicting one entry.
        if (shadedByLight.size() >= 48) {
            // Keep the number of shaded variants per texture bounded.
            shadedByLight.clear();
        }

        double hurtBlend = safeHurt / 15.0;
        int[] shaded = new int[skin.pixels.length];
        for (int index = 0; index < skin.pixels.length; index++) {
            shaded[index] = shadePlayerPixel(
                skin.pixels[index],
                safeShade,
                lightColor,
                hurtBlend,
                inWaterWorld
            );
        }
        PlayerTexturePixels result = new PlayerTexturePixels(
            skin.width,
            skin.height,
            shaded
        );
        shadedByLight.put(cacheKey, result);
        return result;
    }

    private PlayerTexturePixels playerTexturePixels(BufferedImage texture) {
        PlayerTexturePixels cached = playerTexturePixelCache.get(texture);
        if (cached != null) {
            return cached;
        }
        // Keep the per-image caches bounded; clearing the pixel cache also drops
        // all shaded variants.
        if (playerTexturePixelCache.size() >= 64) {
            playerTexturePixelCache.clear();
            shadedPlayerTextureCache.clear();
        }
        int width = texture.getWidth();
        int height = texture.getHeight();
        PlayerTexturePixels pixels = new PlayerTexturePixels(
            width,
            height,
            texture.getRGB(0, 0, width, height, null, 0, width)
        );
        playerTexturePixelCache.put(texture, pixels);
        return pixels;
    }

    private static int shadePlayerPixel(
        int source,
        int shade,
        int lightColor,
        double hurtFlash,
        boolean inWaterWorld
    ) {
        int alpha = source >>> 24;
        // Scale each channel by the face shade and the packed 9-bit-per-channel
        // light colour.
        int textureRelief = 255 - Math.max(0, Math.min(255, shade));
        // Each light channel is 9 bits, so it ranges from 0 to 511.
        int lightRed = lightColor >> 18 & 0x1ff;
        int lightGreen = lightColor >> 9 & 0x1ff;
        int lightBlue = lightColor & 0x1ff;
        // 65280 is 255 × 256. With shade 0 (relief 255) and a light channel of 256, a texel
        // channel comes out unchanged. Shade 255 gives black.
        int red = ((source >> 16) & 0xff) * textureRelief * lightRed / 65280;
        int green = ((source >> 8) & 0xff) * textureRelief * lightGreen / 65280;
        int blue = (source & 0xff) * textureRelief * lightBlue / 65280;

        // Blend only part of the way toward red for the hurt flash so the skin
        // stays visible.
        double damageAmount = Math.max(0.0, Math.min(1.0, hurtFlash)) * 0.59;
        red = (int) Math.round(red + (235 - red) * damageAmount);
        green = (int) Math.round(green + (42 - green) * damageAmount);
        blue = (int) Math.round(blue + (47 - blue) * damageAmount);

        // Tint toward the water colour while underwater.
        if (inWaterWorld) {
            // 58/255 moves each channel about 23% toward the water tint.
            int amount = 58;
            red = (red * (255 - amount) + ((WATER_TINT_RGB >> 16) & 0xff) * amount) / 255;
            green = (green * (255 - amount) + ((WATER_TINT_RGB >> 8) & 0xff) * amount) / 255;
            blue = (blue * (255 - amount) + (WATER_TINT_RGB & 0xff) * amount) / 255;
        }
        // Alpha is carried over from the texel untouched.
        return alpha << 24 | (red << 16) | (green << 8) | blue;
    }

    private static int blendArgb(int source, int destination) {
        int sourceAlpha = source >>> 24;
        // A zero destination counts as an empty pixel, so the source is taken as it is.
        if (sourceAlpha == 255 || destination == 0) {
            return source;
        }
        int destinationAlpha = destination >>> 24;
        int inverseAlpha = 255 - sourceAlpha;
        // This is the straight-alpha "over" operator. For example, source alpha 128 over an opaque
        // pixel gives 128 + 255 × 127 / 255 = 255.
        int outputAlpha = sourceAlpha + destinationAlpha * inverseAlpha / 255;
        // This guards the divides below when both alphas are zero.
        if (outputAlpha <= 0) {
            return 0;
        }
        int red = ((source >> 16 & 255) * sourceAlpha
            + (destination >> 16 & 255) * destinationAlpha * inverseAlpha / 255) / outputAlpha;
        int green = ((source >> 8 & 255) * sourceAlpha
            + (destination >> 8 & 255) * destinationAlpha * inverseAlpha / 255) / outputAlpha;
        int blue = ((source & 255) * sourceAlpha
            + (destination & 255) * destinationAlpha * inverseAlpha / 255) / outputAlpha;
        return outputAlpha << 24 | red << 16 | green << 8 | blue;
    }

    /**
     * Converts the player layer's inverse camera depths inside the upload bounds
     * into nonlinear projected depth in [0, 1). Empty pixels are set to 1.0,
     * the far plane.
     */
    private void buildGpuPlayerDepth(double farPlane) {
        if (!hasPlayerUploadBounds()) {
            return;
        }
        double near = NEAR_PLANE;
        // Forcing far to be at least near + 1 keeps far − near away from zero and from a negative
        // value.
        double far = Math.max(near + 1.0, farPlane);
        for (int y = playerUploadMinimumY; y <= playerUploadMaximumY; y++) {
            int bufferIndex = y * bufferWidth + playerUploadMinimumX;
            // Upload bounds are inclusive, so the row end is one past the maximum x.
            int rowEnd = y * bufferWidth + playerUploadMaximumX + 1;
            for (; bufferIndex < rowEnd; bufferIndex++) {
                float inverseDepth = playerInverseDepthBuffer[bufferIndex];
                if (inverseDepth <= 0.0f) {
                    playerGpuDepthBuffer[bufferIndex] = 1.0f;
                } else {
                    double depth = 1.0 / inverseDepth;
                    playerGpuDepthBuffer[bufferIndex] = (float) Math.max(
                        0.0,
                        Math.min(0.999999, far / (far - near) - far * near / ((far - near) * Math.max(near, depth)))
                    );
                }
            }
        }
    }

    private void drawPlacementGhost(
        Graphics2D graphics,
        Camera camera,
        RaycastHit hit,
        BlockType selectedBlock
    ) {
        if (!hit.hit()) {
            return;
        }
        int x = hit.placeX();
        int y = hit.placeY();
        int z = hit.placeZ();
        List<GhostFace> faces = new ArrayList<>(3);
        addGhostFace(faces, camera, x, y, z, selectedBlock, BlockFace.TOP, new double[] {
            x, y + 1.0, z, x + 1.0, y + 1.0, z, x + 1.0, y + 1.0, z + 1.0, x, y + 1.0, z + 1.0
        });
        addGhostFace(faces, camera, x, y, z, selectedBlock, BlockFace.BOTTOM, new double[] {
            x, y, z + 1.0, x + 1.0, y, z + 1.0, x + 1.0, y, z, x, y, z
        });
        addGhostFace(faces, camera, x, y, z, selectedBlock, BlockFace.NORTH, new double[] {
            x + 1.0, y, z, x + 1.0, y + 1.0, z, x, y + 1.0, z, x, y, z
        });
        addGhostFace(faces, camera, x, y, z, selectedBlock, BlockFace.SOUTH, new double[] {
            x, y, z + 1.0, x, y + 1.0, z + 1.0, x + 1.0, y + 1.0, z + 1.0, x + 1.0, y, z + 1.0
        });
        addGhostFace(faces, camera, x, y, z, selectedBlock, BlockFace.EAST, new double[] {
            x + 1.0, y, z + 1.0, x + 1.0, y + 1.0, z + 1.0, x + 1.0, y + 1.0, z, x + 1.0, y, z
        });
        addGhostFace(faces, camera, x, y, z, selectedBlock, BlockFace.WEST, new double[] {
            x, y, z, x, y + 1.0, z, x, y + 1.0, z + 1.0, x, y, z + 1.0
        });
        // Farthest faces are drawn first so nearer translucent faces paint over them.
        faces.sort(Comparator.comparingDouble(GhostFace::depth).reversed());

        graphics.setRenderingHint(
            RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON
        );
        for (GhostFace face : faces) {
            Polygon polygon = new Polygon(
                face.projected.xPoints,
                face.projected.yPoints,
                face.projected.xPoints.length
            );
            Color base = face.color;
            // Each fill is translucent at alpha 104, with a lighter outline at alpha 215 on top.
            graphics.setColor(new Color(base.getRed(), base.getGreen(), base.getBlue(), 104));
            graphics.fillPolygon(polygon);
            graphics.setColor(new Color(255, 244, 176, 215));
            graphics.setStroke(new BasicStroke(1.8f));
            graphics.drawPolygon(polygon);
        }
    }

    private record GhostFace(ProjectedFace projected, Color color, double depth) {
    }
}
