package com.weldanix.render;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public final class VoxelRenderer {
    private static final int TILE_SIZE = 16;

    private static final int TRIANGLES_PER_RASTER_BAND = 256;

    /**
     * Clipping at this depth keeps 1/depth finite, at most 12.5.
     */
    private static final double NEAR_PLANE = 0.08;

    private static final float DEPTH_TOLERANCE = 1.0E-5F;

    private static final double PERSPECTIVE_SPAN_CORRECTION_THRESHOLD = 1.08;

    private static final int PERSPECTIVE_SPAN_SEGMENT = 8;

    private static final double CONSERVATIVE_BLOCK_EDGE_PIXELS = 1.35;

    private static final double CONSERVATIVE_WATER_EDGE_PIXELS = 0.75;

    private static final int INITIAL_TRIANGLE_CAPACITY = 16384;

    private static final double EPSILON = 1.0E-6;

    private final int rasterBandCount;

    private final ExecutorService rasterWorkers;

    private final List<Future<?>> rasterFutures = new ArrayList<>(15);

    private int[] triangleX = new int[INITIAL_TRIANGLE_CAPACITY * 3];

    private int[] triangleY = new int[INITIAL_TRIANGLE_CAPACITY * 3];

    private double[] triangleDepth = new double[INITIAL_TRIANGLE_CAPACITY * 3];

    private double[] triangleU = new double[INITIAL_TRIANGLE_CAPACITY * 3];

    private double[] triangleV = new double[INITIAL_TRIANGLE_CAPACITY * 3];

    private int[][] triangleTexture = new int[INITIAL_TRIANGLE_CAPACITY][];

    private int[] triangleMinimumY = new int[INITIAL_TRIANGLE_CAPACITY];

    private int[] triangleMaximumY = new int[INITIAL_TRIANGLE_CAPACITY];

    private boolean[] triangleOpaque = new boolean[INITIAL_TRIANGLE_CAPACITY];

    private boolean[] triangleTranslucent = new boolean[INITIAL_TRIANGLE_CAPACITY];

    private boolean[] triangleConservativeRaster = new boolean[INITIAL_TRIANGLE_CAPACITY];

    private int triangleCount;

    private int[] colorBuffer;

    private float[] inverseDepthBuffer;

    private float[] translucentDepthBuffer;

    private int[] translucentColorBuffer;

    private float[] farTranslucentDepthBuffer;

    private int[] farTranslucentColorBuffer;

    private int[] translucentMinimumX;

    private int[] translucentMaximumX;

    private int bufferWidth;

    private int bufferHeight;

    /**
     * Holds the clipped polygon in screen space. depth is the mean depth of its vertices.
     */
    private record ProjectedFace(int[] xPoints, int[] yPoints, double[] depths, double depth) {
        boolean isOnScreen(final int width, final int height) {
            int minimumX = xPoints[0];
            int maximumX = xPoints[0];
            int minimumY = yPoints[0];
            int maximumY = yPoints[0];
            for (int i = 1; i < xPoints.length; i++) {
                minimumX = Math.min(minimumX, xPoints[i]);
                maximumX = Math.max(maximumX, xPoints[i]);
                minimumY = Math.min(minimumY, yPoints[i]);
                maximumY = Math.max(maximumY, yPoints[i]);
            }
            // A 60-pixel margin keeps faces that lie just off screen.
            final int margin = 60;
            return maximumX >= -margin
                    && minimumX <= width + margin
                    && maximumY >= -margin
                    && minimumY <= height + margin;
        }
    }

    private record CameraPoint(int x, int y, double depth) {
    }

    private record CameraSpacePoint(double x, double y, double depth) {
    }

    private void queueTriangle(
            final int x0,
            final int y0,
            final double depth0,
            final double u0,
            final double v0,
            final int x1,
            final int y1,
            final double depth1,
            final double u1,
            final double v1,
            final int x2,
            final int y2,
            final double depth2,
            final double u2,
            final double v2,
            final int[] texture,
            final boolean opaque,
            final boolean translucent,
            final boolean conservativeRaster) {
        ensureTriangleCapacity(triangleCount + 1);
        // Per-vertex arrays hold a triangle's three vertices at triangle * 3, triangle * 3 + 1 and
        // triangle * 3 + 2.
        final int point = triangleCount * 3;
        triangleX[point] = x0;
        triangleX[point + 1] = x1;
        triangleX[point + 2] = x2;
        triangleY[point] = y0;
        triangleY[point + 1] = y1;
        triangleY[point + 2] = y2;
        triangleDepth[point] = depth0;
        triangleDepth[point + 1] = depth1;
        triangleDepth[point + 2] = depth2;
        triangleU[point] = u0;
        triangleU[point + 1] = u1;
        triangleU[point + 2] = u2;
        triangleV[point] = v0;
        triangleV[point + 1] = v1;
        triangleV[point + 2] = v2;
        triangleTexture[triangleCount] = texture;
        triangleOpaque[triangleCount] = opaque;
        triangleTranslucent[triangleCount] = translucent;
        triangleConservativeRaster[triangleCount] = conservativeRaster;
        // The cached row range is clamped to the buffer. A triangle wholly above or below it gets
        // minimum > maximum and is never drawn.
        triangleMinimumY[triangleCount] = Math.max(0, Math.min(y0, Math.min(y1, y2)));
        triangleMaximumY[triangleCount] = Math.min(bufferHeight - 1, Math.max(y0, Math.max(y1, y2)));
        triangleCount++;
    }

    private void ensureTriangleCapacity(final int requiredCapacity) {
        if (requiredCapacity <= triangleTexture.length) {
            return;
        }
        // Capacity at least doubles, for example 16384 to 32768. All parallel arrays must grow
        // together, and the per-vertex arrays are three times longer.
        final int newCapacity = Math.max(requiredCapacity, triangleTexture.length * 2);
        triangleX = Arrays.copyOf(triangleX, newCapacity * 3);
        triangleY = Arrays.copyOf(triangleY, newCapacity * 3);
        triangleDepth = Arrays.copyOf(triangleDepth, newCapacity * 3);
        triangleU = Arrays.copyOf(triangleU, newCapacity * 3);
        triangleV = Arrays.copyOf(triangleV, newCapacity * 3);
        triangleTexture = Arrays.copyOf(triangleTexture, newCapacity);
        triangleOpaque = Arrays.copyOf(triangleOpaque, newCapacity);
        triangleTranslucent = Arrays.copyOf(triangleTranslucent, newCapacity);
        triangleConservativeRaster = Arrays.copyOf(triangleConservativeRaster, newCapacity);
        triangleMinimumY = Arrays.copyOf(triangleMinimumY, newCapacity);
        triangleMaximumY = Arrays.copyOf(triangleMaximumY, newCapacity);
    }

    private void rasterizeQueuedTriangles() {
        // The shift by 4 is division by TILE_SIZE and must change with it. For example, a height
        // of 600 gives 615 >> 4 = 38 tile rows.
        final int tileRows = (bufferHeight + TILE_SIZE - 1) >> 4;
        final int activeBands = Math.min(rasterBandCount, tileRows);
        // Small frames or a single band are drawn on the calling thread alone.
        if (activeBands <= 1 || triangleCount < TRIANGLES_PER_RASTER_BAND) {
            rasterizeBand(0, bufferHeight - 1);
            return;
        }

        // Bands after the first run on workers; the calling thread rasterizes the first band.
        final int tileRowsPerBand = (tileRows + activeBands - 1) / activeBands;
        rasterFutures.clear();
        for (int band = 1; band < activeBands; band++) {
            final int startY = band * tileRowsPerBand * TILE_SIZE;
            if (startY >= bufferHeight) {
                break;
            }
            final int endY = Math.min(bufferHeight - 1, ((band + 1) * tileRowsPerBand * TILE_SIZE) - 1);
            // Bands cover disjoint row ranges, and every write is clamped to its band's rows. No
            // two threads therefore touch the same pixel or the same translucent row extent.
            rasterFutures.add(rasterWorkers.submit(() -> rasterizeBand(startY, endY)));
        }

        final int mainEndY = Math.min(bufferHeight - 1, (tileRowsPerBand * TILE_SIZE) - 1);
        rasterizeBand(0, mainEndY);
        // All bands must finish before returning, because the frame's buffers are complete only
        // then.
        for (final Future<?> future : rasterFutures) {
            try {
                future.get();
            } catch (final InterruptedException interruptedException) {
                // Restores the interrupt flag before rethrowing.
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Rasterization interrupted", interruptedException);
            } catch (final ExecutionException exception) {
                throw new IllegalStateException("Raster worker failed", exception.getCause());
            }
        }
    }

    /**
     * Opaque triangles are drawn first so translucent fragments are tested against the final
     * opaque depth. The composite runs last, over this band's rows only.
     */
    private void rasterizeBand(final int startY, final int endY) {
        for (int triangle = 0; triangle < triangleCount; triangle++) {
            if (triangleTranslucent[triangle]) {
                continue;
            }
            rasterizeQueuedTriangle(triangle, startY, endY);
        }
        boolean hasTranslucentTriangles = false;
        for (int triangle = 0; triangle < triangleCount; triangle++) {
            if (!triangleTranslucent[triangle]) {
                continue;
            }
            hasTranslucentTriangles = true;
            rasterizeQueuedTriangle(triangle, startY, endY);
        }
        if (hasTranslucentTriangles) {
            compositeTranslucentBand(startY, endY);
        }
    }

    private void compositeTranslucentBand(final int startY, final int endY) {
        for (int y = startY; y <= endY; y++) {
            final int minimumX = translucentMinimumX[y];
            final int maximumX = translucentMaximumX[y];
            // A row where minimum > maximum has no recorded translucent fragment and is skipped.
            if (minimumX > maximumX) {
                continue;
            }
            final int startIndex = y * bufferWidth + minimumX;
            final int endIndex = y * bufferWidth + maximumX;
            for (int bufferIndex = startIndex; bufferIndex <= endIndex; bufferIndex++) {
                // The far layer is blended before the near layer so colours stack back to front. A
                // depth of 0 means the slot is empty, since every stored inverse depth is
                // positive.
                if (farTranslucentDepthBuffer[bufferIndex] > 0.0F) {
                    final int farColor = farTranslucentColorBuffer[bufferIndex];
                    colorBuffer[bufferIndex] = blendColor(farColor, colorBuffer[bufferIndex], farColor >>> 24);
                }
                if (translucentDepthBuffer[bufferIndex] > 0.0F) {
                    final int color = translucentColorBuffer[bufferIndex];
                    colorBuffer[bufferIndex] = blendColor(color, colorBuffer[bufferIndex], color >>> 24);
                }
            }
        }
    }

    private void rasterizeQueuedTriangle(final int triangle, final int startY, final int endY) {
        // Rejects triangles outside the band cheaply, using the row range cached when the triangle
        // was queued.
        if (triangleMaximumY[triangle] < startY || triangleMinimumY[triangle] > endY) {
            return;
        }
        final int point = triangle * 3;
        rasterizeTriangle(
                triangleX[point],
                triangleY[point],
                triangleDepth[point],
                triangleU[point],
                triangleV[point],
                triangleX[point + 1],
                triangleY[point + 1],
                triangleDepth[point + 1],
                triangleU[point + 1],
                triangleV[point + 1],
                triangleX[point + 2],
                triangleY[point + 2],
                triangleDepth[point + 2],
                triangleU[point + 2],
                triangleV[point + 2],
                triangleTexture[triangle],
                triangleOpaque[triangle],
                triangleTranslucent[triangle],
                triangleConservativeRaster[triangle],
                startY,
                endY);
    }

    /**
     * vertices holds four x, y, z triples. Returns null when the face is entirely clipped.
     */
    private static ProjectedFace projectFace(final Camera camera, final double[] vertices) {
        final CameraSpacePoint[] input = new CameraSpacePoint[8];
        final CameraSpacePoint[] output = new CameraSpacePoint[8];
        final int inputCount = 4;
        for (int i = 0; i < inputCount; i++) {
            input[i] = camera.toCameraSpace(vertices[i * 3], vertices[i * 3 + 1], vertices[i * 3 + 2]);
        }

        // Clip the quad against the near plane.
        int outputCount = 0;
        // Starting from the last vertex makes the loop also handle the closing edge of the quad.
        CameraSpacePoint previous = input[inputCount - 1];
        boolean previousInside = previous.depth >= NEAR_PLANE;
        for (int i = 0; i < inputCount; i++) {
            final CameraSpacePoint current = input[i];
            final boolean currentInside = current.depth >= NEAR_PLANE;
            if (currentInside != previousInside) {
                // The crossing point goes before the current vertex, which keeps the winding
                // order. Clipping a quad against one plane leaves at most 5 points.
                output[outputCount++] = nearPlaneIntersection(previous, current);
            }
            if (currentInside) {
                output[outputCount++] = current;
            }
            previous = current;
            previousInside = currentInside;
        }
        // Fewer than 3 points means the face lies wholly in front of the near plane and is not
        // drawn.
        if (outputCount < 3) {
            return null;
        }

        final int[] x = new int[outputCount];
        final int[] y = new int[outputCount];
        final double[] depth = new double[outputCount];
        double averageDepth = 0.0;
        for (int i = 0; i < outputCount; i++) {
            final CameraPoint point = camera.projectCameraSpace(output[i]);
            x[i] = point.x;
            y[i] = point.y;
            depth[i] = point.depth;
            averageDepth += point.depth;
        }
        return new ProjectedFace(x, y, depth, averageDepth / outputCount);
    }

    private static CameraSpacePoint nearPlaneIntersection(final CameraSpacePoint start, final CameraSpacePoint end) {
        // This is called only when one end is inside and the other outside, so the depths differ
        // and the divisor is never 0. Depths 0.0 and 0.16 give an amount of 0.5.
        final double amount = (NEAR_PLANE - start.depth) / (end.depth - start.depth);
        return new CameraSpacePoint(
                start.x + (end.x - start.x) * amount,
                start.y + (end.y - start.y) * amount,
                NEAR_PLANE);
    }

    private void rasterizeTriangle(
            final int x0,
            final int y0,
            final double depth0,
            final double u0,
            final double v0,
            final int x1,
            final int y1,
            final double depth1,
            final double u1,
            final double v1,
            final int x2,
            final int y2,
            final double depth2,
            final double u2,
            final double v2,
            final int[] texturePixels,
            final boolean opaque,
            final boolean translucent,
            final boolean conservativeRaster,
            final int renderMinimumY,
            final int renderMaximumY) {
        final int minimumX = Math.max(0, Math.min(x0, Math.min(x1, x2)));
        final int maximumX = Math.min(bufferWidth - 1, Math.max(x0, Math.max(x1, x2)));
        final int minimumY = Math.max(
                renderMinimumY,
                Math.max(0, Math.min(y0, Math.min(y1, y2))));
        final int maximumY = Math.min(
                renderMaximumY,
                Math.min(bufferHeight - 1, Math.max(y0, Math.max(y1, y2))));
        if (minimumX > maximumX || minimumY > maximumY) {
            return;
        }
        // The smallest depth gives the largest inverse depth, which makes the occlusion test
        // conservative. Depths are positive after near-plane clipping.
        final float closestInverseDepth = (float) (1.0 / Math.min(depth0, Math.min(depth1, depth2)));
        if (isOccluded(minimumX, maximumX, minimumY, maximumY, closestInverseDepth)) {
            return;
        }

        // This is twice the signed area, and its sign follows the winding, so either winding is
        // drawn. Vertices are integers, so a magnitude below EPSILON means the area is exactly 0
        // and the triangle is degenerate.
        final double area = (double) (y1 - y2) * (x0 - x2) + (double) (x2 - x1) * (y0 - y2);
        if (Math.abs(area) < EPSILON) {
            return;
        }

        final double weight0XStep = (y1 - y2) / area;
        final double weight0YStep = (x2 - x1) / area;
        final double weight1XStep = (y2 - y0) / area;
        final double weight1YStep = (x0 - x2) / area;
        // The three weights sum to 1, so the third step is the negative sum of the other two.
        final double weight2XStep = -weight0XStep - weight1XStep;
        final double weight2YStep = -weight0YStep - weight1YStep;
        final double conservativePixels = conservativeRaster
                ? translucent ? CONSERVATIVE_WATER_EDGE_PIXELS : CONSERVATIVE_BLOCK_EDGE_PIXELS
                : 0.0;
        // Multiplying the weight gradient's length by a pixel distance turns that distance into
        // weight units. Each edge is then pushed outward by conservativePixels, for example 1.35
        // pixels for blocks.
        final double weight0Tolerance = Math.hypot(weight0XStep, weight0YStep) * conservativePixels;
        final double weight1Tolerance = Math.hypot(weight1XStep, weight1YStep) * conservativePixels;
        final double weight2Tolerance = Math.hypot(weight2XStep, weight2YStep) * conservativePixels;

        // Weights are sampled at pixel centres.
        final double startPixelX = minimumX + 0.5;
        final double startPixelY = minimumY + 0.5;
        double rowWeight0 = ((y1 - y2) * (startPixelX - x2) + (x2 - x1) * (startPixelY - y2)) / area;
        double rowWeight1 = ((y2 - y0) * (startPixelX - x2) + (x0 - x2) * (startPixelY - y2)) / area;

        final double inverseDepth0 = 1.0 / depth0;
        final double inverseDepth1 = 1.0 / depth1;
        final double inverseDepth2 = 1.0 / depth2;
        final double inverseDepthDelta0 = inverseDepth0 - inverseDepth2;
        final double inverseDepthDelta1 = inverseDepth1 - inverseDepth2;
        final double inverseDepthXStep = weight0XStep * inverseDepthDelta0 + weight1XStep * inverseDepthDelta1;
        final double inverseDepthYStep = weight0YStep * inverseDepthDelta0 + weight1YStep * inverseDepthDelta1;
        double rowInverseDepth = inverseDepth2 + rowWeight0 * inverseDepthDelta0 + rowWeight1 * inverseDepthDelta1;

        final double uDelta0 = u0 - u2;
        final double uDelta1 = u1 - u2;
        final double uXStep = weight0XStep * uDelta0 + weight1XStep * uDelta1;
        final double uYStep = weight0YStep * uDelta0 + weight1YStep * uDelta1;
        double rowU = u2 + rowWeight0 * uDelta0 + rowWeight1 * uDelta1;
        final double vDelta0 = v0 - v2;
        final double vDelta1 = v1 - v2;
        final double vXStep = weight0XStep * vDelta0 + weight1XStep * vDelta1;
        final double vYStep = weight0YStep * vDelta0 + weight1YStep * vDelta1;
        double rowV = v2 + rowWeight0 * vDelta0 + rowWeight1 * vDelta1;

        // Perspective correction only for near triangles with a noticeable depth range.
        final double minimumDepth = Math.min(depth0, Math.min(depth1, depth2));
        final double maximumDepth = Math.max(depth0, Math.max(depth1, depth2));
        // Affine mapping is used unless the triangle is near and its depths differ enough. For
        // example, depths 2.0 and 2.1 give a ratio of 1.05, below 1.08, so no correction is done.
        final boolean perspectiveCorrect = minimumDepth < 8.0
                && maximumDepth / minimumDepth > PERSPECTIVE_SPAN_CORRECTION_THRESHOLD;
        final double uOverDepth0 = u0 * inverseDepth0;
        final double uOverDepth1 = u1 * inverseDepth1;
        final double uOverDepth2 = u2 * inverseDepth2;
        final double uOverDepthDelta0 = uOverDepth0 - uOverDepth2;
        final double uOverDepthDelta1 = uOverDepth1 - uOverDepth2;
        final double uOverDepthXStep = weight0XStep * uOverDepthDelta0 + weight1XStep * uOverDepthDelta1;
        final double uOverDepthYStep = weight0YStep * uOverDepthDelta0 + weight1YStep * uOverDepthDelta1;
        double rowUOverDepth = uOverDepth2 + rowWeight0 * uOverDepthDelta0 + rowWeight1 * uOverDepthDelta1;
        final double vOverDepth0 = v0 * inverseDepth0;
        final double vOverDepth1 = v1 * inverseDepth1;
        final double vOverDepth2 = v2 * inverseDepth2;
        final double vOverDepthDelta0 = vOverDepth0 - vOverDepth2;
        final double vOverDepthDelta1 = vOverDepth1 - vOverDepth2;
        final double vOverDepthXStep = weight0XStep * vOverDepthDelta0 + weight1XStep * vOverDepthDelta1;
        final double vOverDepthYStep = weight0YStep * vOverDepthDelta0 + weight1YStep * vOverDepthDelta1;
        double rowVOverDepth = vOverDepth2 + rowWeight0 * vOverDepthDelta0 + rowWeight1 * vOverDepthDelta1;

        for (int y = minimumY; y <= maximumY; y++) {
            int startOffset = 0;
            int endOffset = maximumX - minimumX;
            final double rowWeight2 = 1.0 - rowWeight0 - rowWeight1;

            // Narrow the row span to where every barycentric weight stays within its tolerance.
            if (weight0XStep > 0.0) {
                // Solves rowWeight0 + weight0XStep * offset >= -weight0Tolerance for the offset. A
                // positive step bounds the start with ceil, a negative step bounds the end with
                // floor. A zero step leaves the whole row either inside or outside.
                startOffset = Math.max(
                        startOffset,
                        (int) Math.ceil((-weight0Tolerance - rowWeight0) / weight0XStep));
            } else if (weight0XStep < 0.0) {
                endOffset = Math.min(
                        endOffset,
                        (int) Math.floor((-weight0Tolerance - rowWeight0) / weight0XStep));
            } else if (rowWeight0 < -weight0Tolerance) {
                endOffset = -1;
            }

            if (weight1XStep > 0.0) {
                startOffset = Math.max(
                        startOffset,
                        (int) Math.ceil((-weight1Tolerance - rowWeight1) / weight1XStep));
            } else if (weight1XStep < 0.0) {
                endOffset = Math.min(
                        endOffset,
                        (int) Math.floor((-weight1Tolerance - rowWeight1) / weight1XStep));
            } else if (rowWeight1 < -weight1Tolerance) {
                endOffset = -1;
            }

            if (weight2XStep > 0.0) {
                startOffset = Math.max(
                        startOffset,
                        (int) Math.ceil((-weight2Tolerance - rowWeight2) / weight2XStep));
            } else if (weight2XStep < 0.0) {
                endOffset = Math.min(
                        endOffset,
                        (int) Math.floor((-weight2Tolerance - rowWeight2) / weight2XStep));
            } else if (rowWeight2 < -weight2Tolerance) {
                endOffset = -1;
            }

            startOffset = Math.max(0, startOffset);
            endOffset = Math.min(maximumX - minimumX, endOffset);
            // An empty row must still advance every row accumulator, or all later rows of the
            // triangle would be sampled at the wrong place.
            if (startOffset > endOffset) {
                rowWeight0 += weight0YStep;
                rowWeight1 += weight1YStep;
                rowInverseDepth += inverseDepthYStep;
                rowU += uYStep;
                rowV += vYStep;
                rowUOverDepth += uOverDepthYStep;
                rowVOverDepth += vOverDepthYStep;
                continue;
            }

            // Moves the row's start values forward to the first pixel actually drawn.
            double inverseDepth = rowInverseDepth + inverseDepthXStep * startOffset;
            double u = rowU + uXStep * startOffset;
            double v = rowV + vXStep * startOffset;
            double uOverDepth = rowUOverDepth + uOverDepthXStep * startOffset;
            double vOverDepth = rowVOverDepth + vOverDepthXStep * startOffset;
            double correctedU = 0.0;
            double correctedV = 0.0;
            double correctedUXStep = 0.0;
            double correctedVStep = 0.0;
            int perspectivePixelsRemaining = 0;
            final int startX = minimumX + startOffset;
            final int endX = minimumX + endOffset;
            int bufferIndex = y * bufferWidth + startX;
            for (int x = startX; x <= endX; x++) {
                // True perspective u and v are computed only at the ends of segments of up to 8
                // pixels and interpolated linearly between them. That is two divisions per
                // segment; the last segment of a row may be shorter.
                if (perspectiveCorrect && perspectivePixelsRemaining == 0) {
                    final int segmentLength = Math.min(PERSPECTIVE_SPAN_SEGMENT, endX - x + 1);
                    final double segmentEndInverseDepth = inverseDepth + inverseDepthXStep * segmentLength;
                    final double segmentEndUOverDepth = uOverDepth + uOverDepthXStep * segmentLength;
                    final double segmentEndVOverDepth = vOverDepth + vOverDepthXStep * segmentLength;
                    correctedU = uOverDepth / inverseDepth;
                    correctedV = vOverDepth / inverseDepth;
                    correctedUXStep = (segmentEndUOverDepth / segmentEndInverseDepth - correctedU) / segmentLength;
                    correctedVStep = (segmentEndVOverDepth / segmentEndInverseDepth - correctedV) / segmentLength;
                    perspectivePixelsRemaining = segmentLength;
                }
                final float pixelInverseDepth = (float) inverseDepth;
                // A larger inverse depth is closer. Equal depth does not overwrite. Translucent
                // fragments are tested against opaque depth but never write it.
                if (pixelInverseDepth > inverseDepthBuffer[bufferIndex]) {
                    final double sampleU = perspectiveCorrect ? correctedU : u;
                    final double sampleV = perspectiveCorrect ? correctedV : v;
                    // The large offset keeps the cast positive so the mask wraps negative coordinates.
                    final int textureX = ((int) (sampleU * 16.0 + 0x20000000)) & 15;
                    final int textureY = ((int) (sampleV * 16.0 + 0x20000000)) & 15;
                    // The texture array must hold at least 256 pixels, 16 by 16 in rows; the masks
                    // keep the index between 0 and 255.
                    final int textureColor = texturePixels[textureY * 16 + textureX];
                    final int alpha = textureColor >>> 24;
                    if (translucent) {
                        if (alpha > 0) {
                            storeTranslucentFragment(bufferIndex, x, y, pixelInverseDepth, textureColor);
                        }
                    } else if (alpha >= 128) {
                        inverseDepthBuffer[bufferIndex] = pixelInverseDepth;
                        colorBuffer[bufferIndex] = textureColor & 0x00FFFFFF;
                    }
                }
                inverseDepth += inverseDepthXStep;
                u += uXStep;
                v += vXStep;
                if (perspectiveCorrect) {
                    uOverDepth += uOverDepthXStep;
                    vOverDepth += vOverDepthXStep;
                    correctedU += correctedUXStep;
                    correctedV += correctedVStep;
                    perspectivePixelsRemaining--;
                }
                bufferIndex++;
            }
            rowWeight0 += weight0YStep;
            rowWeight1 += weight1YStep;
            rowInverseDepth += inverseDepthYStep;
            rowU += uYStep;
            rowV += vYStep;
            rowUOverDepth += uOverDepthYStep;
            rowVOverDepth += vOverDepthYStep;
        }
        // Only opaque triangles become occluders, using their vertices and the bounds clamped to
        // this band.
        if (opaque) {
            registerOccluder(
                    x0,
                    y0,
                    inverseDepth0,
                    x1,
                    y1,
                    inverseDepth1,
                    x2,
                    y2,
                    inverseDepth2,
                    minimumX,
                    maximumX,
                    minimumY,
                    maximumY);
        }
    }

    /**
     * Each pixel keeps two translucent layers, the nearest and the next nearest. A new nearest
     * fragment pushes the old nearest into the far slot and the old far one is lost. A fragment
     * between the two replaces the far one, and anything behind both is dropped.
     */
    private void storeTranslucentFragment(final int bufferIndex, final int x, final int y, final float inverseDepth, final int color) {
        // Records the row's translucent extent so the composite scans only that span.
        translucentMinimumX[y] = Math.min(translucentMinimumX[y], x);
        translucentMaximumX[y] = Math.max(translucentMaximumX[y], x);
        final float nearDepth = translucentDepthBuffer[bufferIndex];
        // Depths within DEPTH_TOLERANCE count as equal, so coplanar translucent faces do not trade
        // places from pixel to pixel.
        if (inverseDepth > nearDepth + DEPTH_TOLERANCE) {
            farTranslucentDepthBuffer[bufferIndex] = nearDepth;
            farTranslucentColorBuffer[bufferIndex] = translucentColorBuffer[bufferIndex];
            translucentDepthBuffer[bufferIndex] = inverseDepth;
            translucentColorBuffer[bufferIndex] = color;
        } else if (Math.abs(inverseDepth - nearDepth) <= DEPTH_TOLERANCE) {
            // Same depth as the nearest fragment: keep the existing one.
        } else if (inverseDepth > farTranslucentDepthBuffer[bufferIndex] + DEPTH_TOLERANCE) {
            farTranslucentDepthBuffer[bufferIndex] = inverseDepth;
            farTranslucentColorBuffer[bufferIndex] = color;
        }
    }

}
