package com.weldanix.render;

import com.weldanix.game.CameraMode;
import com.weldanix.game.Player;
import com.weldanix.game.PlayerPose;
import com.weldanix.math.Vec3;
import com.weldanix.world.BlockFace;
import com.weldanix.world.BlockType;
import com.weldanix.world.ChunkPos;
import com.weldanix.world.DoorFacing;
import com.weldanix.world.World;
import com.weldanix.world.WorldDimension;
import java.awt.Color;
import java.util.List;
import java.util.concurrent.Future;

public final class VoxelRenderer {
    private int[] colorBuffer;
    private int bufferWidth;
    private int bufferHeight;

    private static DaylightProfile daylightProfile(World world) {
        if (world != null && world.dimension() == WorldDimension.RINGWORLD) {
            // The ring world ignores the day phase and always uses this one fixed profile.
            return new DaylightProfile(0.3, 0.34, 66575, 464173, 10476799, 14478591);
        }
        // Without a world, the phase-based profile is taken at phase 0.22.
        return daylightProfile(world == null ? 0.22 : world.dayPhase());
    }

    private void drawRingWorldSky(Camera camera, long worldSeed) {
        for (int index = 0; index < 210; index++) {
            // Each of the 210 stars hashes the world seed offset by its index times a fixed odd
            // constant, so the stars depend only on the seed and the index.
            long seed = weatherHash(worldSeed + index * -7046029254386353131L);
            // The top 53 bits times 2^-53 give a fraction in [0, 1), so the azimuth lies in [0,
            // 2π).
            double azimuth = ((seed >>> 11) * 0x1.0p-53) * Math.PI * 2.0;
            // Bits 37 to 52 give 0..65535; dividing by 32767.5 and subtracting 1 maps that onto
            // [-1, 1]. A uniform height with this horizontal radius spreads the stars evenly over
            // the sphere.
            double vertical = ((seed >>> 37) & 0xffffL) / 32767.5 - 1.0;
            double horizontal = Math.sqrt(Math.max(0.0, 1.0 - vertical * vertical));
            CameraPoint projected = camera.project(
                    camera.eye.x() + Math.sin(azimuth) * horizontal * 600.0,
                    camera.eye.y() + vertical * 600.0,
                    camera.eye.z() + Math.cos(azimuth) * horizontal * 600.0);
            // Drop stars behind the 0.08 near depth and those on the outermost pixel border, so
            // the optional second pixel at x + 1 stays inside its row.
            if (projected.depth <= 0.08 || projected.x < 1 || projected.x >= bufferWidth - 1
                    || projected.y < 1 || projected.y >= bufferHeight - 1) {
                continue;
            }

            // The top 11 bits give 0..2047, and mod 111 gives 0..110, so the brightness lies in
            // 145..255.
            int brightness = 145 + (int) Math.floorMod((seed >>> 53), 111L);
            int blueTint = Math.min(255, brightness + 20);
            int color = brightness << 16 | brightness << 8 | blueTint;
            colorBuffer[projected.y * bufferWidth + projected.x] = color;
            // About one star in eight (low three bits zero) is drawn two pixels wide.
            if ((seed & 7L) == 0L) {
                colorBuffer[projected.y * bufferWidth + projected.x + 1] = color;
            }
        }

        // The ring arc is an elliptical band that shifts with the camera's heading and pitch.
        double forwardAngle = Math.atan2(camera.forwardX, camera.forwardZ);
        // sin(atan2(fx, fz)) is the sideways share of the heading, so the arc slides by at most
        // ±18% of the width.
        double ringShift = Math.sin(forwardAngle) * bufferWidth * 0.18;
        double centerX = bufferWidth * 0.5 + ringShift;
        double radiusX = bufferWidth * 0.72;
        // The ellipse centre sits below the screen bottom, and looking up (positive forwardY)
        // pushes it further down.
        double centerY = bufferHeight * 1.15 + camera.forwardY * bufferHeight * 0.92;
        double radiusY = bufferHeight * 0.88;
        for (int x = 0; x < bufferWidth; x++) {
            double normalized = (x - centerX) / radiusX;
            // Columns outside the ellipse are skipped, which also keeps the square root below
            // non-negative.
            if (Math.abs(normalized) >= 1.0) {
                continue;
            }
            int arcY = (int) Math.round(centerY - Math.sqrt(1.0 - normalized * normalized) * radiusY);
            // The band is at least 5 rows on each side of the arc and grows by one per 85 rows of
            // height, for example 12 at a height of 1080.
            int thickness = Math.max(5, bufferHeight / 85);
            for (int offset = -thickness; offset <= thickness; offset++) {
                int y = arcY + offset;
                if (y < 0 || y >= bufferHeight) {
                    continue;
                }
                // The weight runs from 1 on the arc down to 1/(thickness + 1) at the ends and
                // never reaches zero.
                double edge = 1.0 - (double) Math.abs(offset) / (thickness + 1);
                int current = colorBuffer[y * bufferWidth + x];
                // Three stripes: rows well above the arc, rows well below it, and a middle stripe.
                int ringColor = offset < -thickness * 0.35 ? 11197931
                        : offset > thickness * 0.45 ? 2709816 : 6132068;
                // The blend amount stays within 0.35 to 0.83, so the sky behind always shows
                // through.
                colorBuffer[y * bufferWidth + x] = blendRgb(current, ringColor, 0.35 + edge * 0.48);
            }
        }
    }

    private static Vec3 sunDirection(double dayPhase) {
        // Phase 0 puts the sun on the +x horizon, 0.25 overhead, 0.5 on the -x horizon and 0.75
        // below. It always moves in the XY plane.
        double angle = dayPhase * Math.PI * 2.0;
        return new Vec3(Math.cos(angle), Math.sin(angle), 0.0);
    }

    private static double smoothstep(double edge0, double edge1, double value) {
        double amount = clamp01((value - edge0) / (edge1 - edge0));
        // Hermite curve 3t² - 2t³ on the clamped fraction.
        return amount * amount * (3.0 - 2.0 * amount);
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    private static int blendRgb(int from, int to, double amount) {
        double clampedAmount = clamp01(amount);
        int red = blend(from >> 16 & 0xFF, to >> 16 & 0xFF, clampedAmount);
        int green = blend(from >> 8 & 0xFF, to >> 8 & 0xFF, clampedAmount);
        int blue = blend(from & 0xFF, to & 0xFF, clampedAmount);
        // Alpha is dropped, so the top byte of the result is always zero.
        return red << 16 | green << 8 | blue;
    }

    private static double normalDot(BlockFace face, double x, double y, double z) {
        return switch (face) {
            case TOP -> y;
            case BOTTOM -> -y;
            case NORTH -> -z;
            case SOUTH -> z;
            case EAST -> x;
            case WEST -> -x;
        };
    }

    private static boolean isFaceExposed(BlockType block, BlockType neighbor) {
        // Two blocks of the same type hide the face between them. Otherwise the face shows when
        // the neighbour is not opaque or not a full cube.
        return neighbor != block && (!neighbor.opaque() || !neighbor.fullCubeModel());
    }

    private static int blend(int from, int to, double amount) {
        // Rounds and then clamps each channel to 0..255.
        return Math.max(0, Math.min(255, (int) Math.round(from + (to - from) * amount)));
    }

    @FunctionalInterface
    private interface QuadConsumer {
        void emit(int x, int y, int z, int direction, FaceMaterial material);
    }

    private static final class ChunkMesh {
        private final ChunkPos position;
        private final List<MeshFace> faces;
        private final List<GpuTorch> torches;
        private final List<GpuWindTurbine> windTurbines;
        /**
         * One byte per entry of faces, either 0 or 15.
         */
        private byte[] sunlight;
        /**
         * Starts at MIN_VALUE so the first real bucket never matches the cache.
         */
        private int sunlightBucket = Integer.MIN_VALUE;
        private boolean sunlightShadowsEnabled;
        private long sunlightRevision;
        private GpuChunkData gpuData;
        private long gpuSunlightRevision = Long.MIN_VALUE;
        private boolean gpuShadowsEnabled;
        private double sortDistanceSquared;

        private ChunkMesh(ChunkPos position, List<MeshFace> faces, List<GpuTorch> torches,
                          List<GpuWindTurbine> windTurbines) {
            this.position = position;
            this.faces = faces;
            this.torches = torches;
            this.windTurbines = windTurbines;
        }

        private ChunkPos position() {
            return position;
        }

        private void updateSunlight(World world, int bucket, Vec3 sunDirection, boolean shadowsEnabled,
                                    double directSunlight) {
            // With shadows off, a negligible sun, or the sun at or below the horizon, the previous
            // array is kept unchanged.
            if (!shadowsEnabled || directSunlight <= 0.001 || sunDirection.y() <= 0.0) {
                return;
            }
            // The rays are cast again only when the bucket or the shadow setting changes.
            if (sunlight != null && sunlightBucket == bucket && sunlightShadowsEnabled == shadowsEnabled) {
                return;
            }
            // Reallocate when the face count no longer matches, so the indices stay parallel to
            // faces.
            if (sunlight == null || sunlight.length != faces.size()) {
                sunlight = new byte[faces.size()];
            }
            for (int index = 0; index < faces.size(); index++) {
                MeshFace face = faces.get(index);
                // Only fully sky-lit faces that point towards the sun cast a ray. All other faces
                // stay dark.
                if (face.skyLight >= 15 && !(normalDot(face.face, sunDirection.x(), sunDirection.y(),
                        sunDirection.z()) <= 0.0)) {
                    // Start the shadow ray slightly off the face so it doesn't hit its own block.
                    double startX = face.centerX + face.face.deltaX() * 0.025 + sunDirection.x() * 0.01;
                    double startY = face.centerY + face.face.deltaY() * 0.025 + sunDirection.y() * 0.01;
                    double startZ = face.centerZ + face.face.deltaZ() * 0.025 + sunDirection.z() * 0.01;
                    // The ray checks 96 blocks towards the sun.
                    sunlight[index] = (byte) (world.isSunVisible(startX, startY, startZ, sunDirection.x(),
                            sunDirection.y(), sunDirection.z(), 96.0) ? 15 : 0);
                } else {
                    sunlight[index] = 0;
                }
            }
            sunlightBucket = bucket;
            sunlightShadowsEnabled = shadowsEnabled;
            // The bump tells holders of the earlier array that its contents changed.
            sunlightRevision += 1L;
        }

        private int sunlight(int faceIndex, boolean shadowsEnabled) {
            if (shadowsEnabled && sunlight != null) {
                // faceIndex must index faces. The stored byte is read unsigned.
                return Byte.toUnsignedInt(sunlight[faceIndex]);
            }
            // With shadows off, or before any computation, every face counts as fully lit.
            return 15;
        }
    }

    private record InFlightMeshBuild(long requestId, Future<?> future) {}

    private record MeshBuildResult(ChunkPos position, long revision, ChunkMesh mesh, long epoch, long requestId,
                                   RuntimeException error) {}

    private record SceneKey(World world, Camera camera, long meshDisplayRevision, long physicsRevision,
                            long electricityRevision, int renderDistance, int loadDistance, CameraMode cameraMode,
                            double playerPitch, double playerBodyYaw, double bobPhase, double movementAmount,
                            double actionSwing, int hurtAnimationBucket, PlayerPose playerPose, boolean underwater,
                            long daylightBucket, boolean shadowsEnabled, long torchAnimationBucket,
                            long headlightRevision, boolean particlesEnabled, boolean fogEnabled) {}

    private record PreparedScene(Camera camera, boolean underwater, boolean rebuilt) {}

    private record PlayerTexturePixels(int width, int height, int[] pixels) {}

    public record GpuFrame(int width, int height, double eyeX, double eyeY, double eyeZ, double forwardX,
                           double forwardY, double forwardZ, double rightX, double rightZ, double upX, double upY,
                           double upZ, double focal, double fogDistance, double ambientLight, double directSunlight,
                           int skyTopColor, int horizonColor, int sunColor, int moonColor, double dayPhase,
                           List<GpuChunkData> chunks, GpuMeshData dynamicMesh, List<GpuTorch> torches,
                           List<GpuHeadlight> headlights, boolean particlesEnabled, long animationNanos,
                           int[] playerPixels, float[] playerDepthPixels, long playerRevision, int playerUploadX,
                           int playerUploadY, int playerUploadWidth, int playerUploadHeight, boolean playerVisible,
                           boolean underwater, boolean ringWorld) {}

    public record GpuChunkData(ChunkPos position, long revision, GpuMeshData mesh) {}

    public record GpuMeshData(float[] opaqueVertices, int[][] opaqueTextures, float[] translucentVertices,
                              int[][] translucentTextures) {
        private static final GpuMeshData EMPTY = new GpuMeshData(new float[0], new int[0][], new float[0],
                new int[0][]);
    }

    public record GpuTorch(double x, double y, double z, float seed) {}

    public record GpuHeadlight(double x, double y, double z, double directionX, double directionY,
                               double directionZ) {}

    private record GpuWindTurbine(int x, int y, int z, DoorFacing facing) {}

    private record MeshFace(double[] points, double centerX, double centerY, double centerZ, BlockFace face,
                            BlockType block, int skyLight, int blockLight, int[] texture,
                            double[] textureCoordinates, int directSunlight) {}

    private record FaceMaterial(BlockType block, int skyLight, int blockLight) {}

    private record CableNeighbor(int localX, int y, int localZ) {}

    private record DaylightProfile(double ambientLight, double directSunlight, int skyTopColor, int horizonColor,
                                   int sunColor, int moonColor) {}

    private record GhostFace(ProjectedFace projected, Color color, double depth) {}

    private record ProjectedFace(int[] xPoints, int[] yPoints, double[] depths, double depth) {
        boolean isOnScreen(int width, int height) {
            int minimumX = xPoints[0];
            int maximumX = xPoints[0];
            int minimumY = yPoints[0];
            int maximumY = yPoints[0];
            for (int index = 1; index < xPoints.length; index++) {
                minimumX = Math.min(minimumX, xPoints[index]);
                maximumX = Math.max(maximumX, xPoints[index]);
                minimumY = Math.min(minimumY, yPoints[index]);
                maximumY = Math.max(maximumY, yPoints[index]);
            }
            // A 60-pixel margin keeps faces that lie just off screen. At least one point is
            // required.
            int margin = 60;
            return maximumX >= -margin && minimumX <= width + margin
                    && maximumY >= -margin && minimumY <= height + margin;
        }
    }

    private record Camera(Vec3 eye, double forwardX, double forwardY, double forwardZ, double rightX, double rightZ,
                          double upX, double upY, double upZ, double focal, int centerX, int centerY) {
        static Camera from(Player player, int width, int height) {
            Vec3 eye = player.eyePosition();
            double yaw = Math.toRadians(player.yawDegrees());
            double pitch = Math.toRadians(player.pitchDegrees());
            double cosPitch = Math.cos(pitch);
            double sinPitch = Math.sin(pitch);
            double sinYaw = Math.sin(yaw);
            double cosYaw = Math.cos(yaw);
            // Vertical field of view of 75°. For example, a height of 720 gives a focal length of
            // about 469 pixels.
            double focal = height / (2.0 * Math.tan(Math.toRadians(75.0) * 0.5));
            // Yaw 0 looks along +z. Right stays horizontal, and up is forward crossed with right.
            return new Camera(eye, sinYaw * cosPitch, sinPitch, cosYaw * cosPitch, cosYaw, -sinYaw,
                    -sinYaw * sinPitch, cosPitch, -cosYaw * sinPitch, focal, width / 2, height / 2);
        }

        static Camera lookAt(Vec3 eye, Vec3 target, int width, int height) {
            Vec3 forward = target.subtract(eye).normalize();
            double horizontalLength = Math.sqrt(forward.x() * forward.x() + forward.z() * forward.z());
            // Looking straight up or down: fall back to a fixed right vector.
            double rightX = horizontalLength < 0.0001 ? 1.0 : forward.z() / horizontalLength;
            double rightZ = horizontalLength < 0.0001 ? 0.0 : -forward.x() / horizontalLength;
            // Up is forward crossed with right, which keeps all three axes perpendicular.
            double upX = rightZ * forward.y();
            double upY = rightX * forward.z() - rightZ * forward.x();
            double upZ = -rightX * forward.y();
            double focal = height / (2.0 * Math.tan(Math.toRadians(75.0) * 0.5));
            return new Camera(eye, forward.x(), forward.y(), forward.z(), rightX, rightZ, upX, upY, upZ, focal,
                    width / 2, height / 2);
        }

        CameraPoint project(double worldX, double worldY, double worldZ) {
            return projectCameraSpace(toCameraSpace(worldX, worldY, worldZ));
        }

        CameraSpacePoint toCameraSpace(double worldX, double worldY, double worldZ) {
            double relativeX = worldX - eye.x();
            double relativeY = worldY - eye.y();
            double relativeZ = worldZ - eye.z();
            // Right has no y part, so height never shifts the screen x.
            double cameraX = relativeX * rightX + relativeZ * rightZ;
            double cameraY = relativeX * upX + relativeY * upY + relativeZ * upZ;
            double cameraZ = relativeX * forwardX + relativeY * forwardY + relativeZ * forwardZ;
            return new CameraSpacePoint(cameraX, cameraY, cameraZ);
        }

        CameraPoint projectCameraSpace(CameraSpacePoint point) {
            if (point.depth <= 0.0) {
                // Points at or behind the eye get (0, 0). Callers must check the depth before
                // using x and y.
                return new CameraPoint(0, 0, point.depth);
            }
            int screenX = centerX + (int) Math.round(point.x * focal / point.depth);
            // Screen y grows downward, so camera-space y is subtracted.
            int screenY = centerY - (int) Math.round(point.y * focal / point.depth);
            return new CameraPoint(screenX, screenY, point.depth);
        }

        boolean isChunkVisible(double worldX, double worldZ, double radius) {
            double relativeX = worldX - eye.x();
            double relativeZ = worldZ - eye.z();
            double cameraX = relativeX * rightX + relativeZ * rightZ;
            double cameraZ = relativeX * forwardX + relativeZ * forwardZ;
            // Only the horizontal extent is tested. Height is ignored.
            if (cameraZ + radius <= 0.08) {
                return false;
            }
            // A chunk that straddles the eye plane is tested at the 0.08 near depth.
            double safeDepth = Math.max(0.08, cameraZ);
            // Half the screen width at this depth, widened by the chunk radius.
            double horizontalLimit = safeDepth * centerX / focal + radius;
            return Math.abs(cameraX) <= horizontalLimit;
        }
    }

    private record CameraPoint(int x, int y, double depth) {}

    private record CameraSpacePoint(double x, double y, double depth) {}
}
