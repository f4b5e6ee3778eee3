/*
 * Draws a voxel world in software, projecting, clipping and rasterizing chunk faces into an RGB
 * image with a depth buffer, or packs the same faces into GPU vertex arrays inside a GpuFrame.
 * Chunk meshes are greedy-merged off-thread from snapshots, returned through a concurrent queue
 * and cached, and each frame picks the visible ones and refreshes their sunlight. The software
 * path rebuilds only when its SceneKey changes, then fills the queued triangles in tile-aligned
 * bands on a small pool. Entities and clouds get separate ARGB layers. The scratch fields are
 * shared, so one thread drives an instance.
 */
package com.weldanix.render;

import com.weldanix.core.ChunkWorkService;
import com.weldanix.entity.EntityType;
import com.weldanix.entity.NpcEntitySnapshot;
import com.weldanix.entity.TruckSeat;
import com.weldanix.game.CameraMode;
import com.weldanix.game.Player;
import com.weldanix.game.PlayerPose;
import com.weldanix.item.ItemDefinition;
import com.weldanix.item.ItemRegistry;
import com.weldanix.math.Vec3;
import com.weldanix.multiplayer.RemotePlayerView;
import com.weldanix.world.BiomeType;
import com.weldanix.world.BlockFace;
import com.weldanix.world.BlockType;
import com.weldanix.world.Chunk;
import com.weldanix.world.ChunkMeshSnapshot;
import com.weldanix.world.ChunkPos;
import com.weldanix.world.DoorFacing;
import com.weldanix.world.DroppedItemSnapshot;
import com.weldanix.world.ElectricEndpoint;
import com.weldanix.world.ElectricWire;
import com.weldanix.world.RaycastHit;
import com.weldanix.world.RiftSnapshot;
import com.weldanix.world.World;
import com.weldanix.world.WorldDimension;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Renders faces both into GPU vertex arrays and through a software projection path. The clip and
 * projection scratch arrays are instance fields reused on every face, so one instance must not
 * rasterize from two threads at once.
 *
 * Software renderer that rasterizes players, NPCs and trucks into a separate player layer with its
 * own inverse-depth buffer. It also draws block outlines and mining cracks straight onto a
 * Graphics2D.
 *
 * Shape builders here append quads to a caller's list; shape sizes are fractions of a block added
 * to integer block coordinates.
 */
public final class VoxelRenderer {
    /**
     * Every greedy block face is pushed this far outward along its normal and grown this far on
     * each edge by createHorizontalFace, createNorthSouthFace and createEastWestFace. Neighbouring
     * quads therefore overlap by a hair, so rounding during projection leaves no see-through
     * cracks along shared edges.
     */
    private static final double FACE_EPSILON = 0.001;
    private static final double CONSERVATIVE_RASTER_PIXELS = 1.35;
    private static final double TRANSLUCENT_CONSERVATIVE_RASTER_PIXELS = 0.75;
    /**
     * Caps how many mask cells mergeMask joins in one direction. Block masks are 16 cells wide, so
     * the limit mostly bites on the vertical axis of wall masks: a column of 40 equal cells
     * becomes quads of 16, 16 and 8.
     */
    private static final int MAX_MERGED_SPAN = 16;
    /**
     * Upper bound on cached chunk meshes. The access-ordered meshCache evicts its least recently
     * read entry as soon as a put takes it past this size.
     */
    private static final int MESH_CACHE_LIMIT = 1024;
    /**
     * rebuildMeshes lets at most parallelism times this many builds be in flight. With a worker
     * parallelism of 4 at most 8 chunks are queued, so the nearest dirty chunks are not stuck
     * behind far ones.
     */
    private static final int PENDING_MESHES_PER_WORKER = 2;
    /**
     * 2^29 is added to texture coordinates scaled by 16 before the int cast. Because it is a
     * multiple of 16, the low four bits still give the wrapped texel: u = -0.25 gives -4 +
     * 536870912 = 536870908, whose & 15 is 12, the same as floorMod(-4, 16).
     */
    private static final double TEXTURE_COORDINATE_OFFSET = 536870912.0;
    private static final int NEAR_TEXTURE_SEGMENT_PIXELS = 8;
    /**
     * Occlusion tiles are 16 pixels square, so a pixel coordinate shifted right by this gives its
     * tile column or row.
     */
    private static final int OCCLUSION_TILE_SHIFT = 4;
    private static final int OCCLUSION_TILE_SIZE = 1 << OCCLUSION_TILE_SHIFT;
    /**
     * Slack added to a triangle's closest inverse depth before it is compared with a tile's stored
     * depth, so a triangle lying in the same plane as an occluder is still drawn.
     */
    private static final float OCCLUSION_DEPTH_EPSILON = 0.00001f;
    /**
     * Starting size of the triangle queue, counted in triangles. Per-vertex arrays hold three
     * entries per triangle, and ensureTriangleCapacity at least doubles all of them together when
     * a frame queues more.
     */
    private static final int INITIAL_TRIANGLE_CAPACITY = 4096 * 4;
    /**
     * Floats per GPU vertex as written by appendGpuFace: position x, y, z, texture u, v, sky
     * light, block light and direct sunlight. Each face becomes two triangles, so it takes 6 × 8 =
     * 48 floats.
     */
    private static final int GPU_SOURCE_VERTEX_FLOATS = 8;
    /**
     * Upper limit on horizontal raster bands. The constructor uses one band per processor minus
     * one, capped here, and rasterFutures is sized for the largest possible number of worker
     * bands.
     */
    private static final int MAX_RASTER_BANDS = 16;
    /**
     * The whole world buffer is cleared to this colour underwater, and faces fog toward it instead
     * of toward the sky gradient.
     */
    private static final int UNDERWATER_FOG_COLOR = 0x174f73;
    /**
     * applyUnderwaterTint blends this colour over every world pixel at 58 of 255 after an
     * underwater rebuild.
     */
    private static final int UNDERWATER_TINT_COLOR = 0x176c91;
    /**
     * Once a texture has this many shaded variants in shadedPlayerTextureCache, its map is emptied
     * before the next variant is added.
     */
    private static final int PLAYER_TEXTURE_VARIANT_LIMIT = 48;

    /**
     * Row-major ARGB pixels of a player or entity texture, as returned by BufferedImage.getRGB,
     * with index = y × width + x.
     */
    private record PlayerTexturePixels(int width, int height, int[] pixels) {}

    /**
     * Everything a GPU renderer needs for one frame: the camera position and basis, focal length,
     * fog and daylight values, chunk packets, a per-frame mesh for moving things, torches,
     * headlights and the software player layer. playerPixels and playerDepthPixels are this
     * renderer's own playerBuffer and playerGpuDepthBuffer, which the next frame overwrites, so a
     * consumer must upload them before calling again. Only the rectangle given by the upload
     * fields has changed since the last frame. The right vector has no Y part because Camera keeps
     * it horizontal.
     */
    public record GpuFrame(
            int width,
            int height,
            double eyeX,
            double eyeY,
            double eyeZ,
            double forwardX,
            double forwardY,
            double forwardZ,
            double rightX,
            double rightZ,
            double upX,
            double upY,
            double upZ,
            double focal,
            double fogDistance,
            double ambientLight,
            double directSunlight,
            int skyTopColor,
            int horizonColor,
            int sunColor,
            int moonColor,
            double dayPhase,
            java.util.List<GpuChunkData> chunks,
            GpuMeshData dynamicMesh,
            java.util.List<GpuTorch> torches,
            java.util.List<GpuHeadlight> headlights,
            boolean particlesEnabled,
            long animationNanos,
            int[] playerPixels,
            float[] playerDepthPixels,
            long playerRevision,
            int playerUploadX,
            int playerUploadY,
            int playerUploadWidth,
            int playerUploadHeight,
            boolean playerVisible,
            boolean underwater,
            boolean ringWorld
    ) {
    }

    /**
     * A truck headlight: its world origin and unit beam direction. collectTruckHeadlights builds
     * these, and dynamicHeadlightBlockLight reads them when lighting faces and entities.
     */
    public record GpuHeadlight(double x, double y, double z, double directionX, double directionY, double directionZ) {
    }

    /**
     * Every input that can change the software world image; prepareScene skips clearing and
     * rasterizing when a new key equals the last one. In first person the body pitch, yaw, bob,
     * movement, swing and hurt values are stored as zero, so changes to them never force a
     * rebuild. Torch and daylight times enter only as buckets, which limits how often the key
     * changes.
     */
    private record SceneKey(
            World world,
            Camera camera,
            long meshDisplayRevision,
            long physicsRevision,
            long electricityRevision,
            int renderDistance,
            int loadDistance,
            CameraMode cameraMode,
            double playerPitch,
            double playerBodyYaw,
            double bobPhase,
            double movementAmount,
            double actionSwing,
            int hurtAnimationBucket,
            PlayerPose playerPose,
            boolean underwater,
            long daylightBucket,
            boolean shadowsEnabled,
            long torchAnimationBucket,
            long headlightRevision,
            boolean particlesEnabled,
            boolean fogEnabled
    ) {
    }

    /**
     * The frame's camera and underwater state, plus whether the triangle queue was refilled and so
     * must be rasterized before the images are drawn.
     */
    private record PreparedScene(Camera camera, boolean underwater, boolean rebuilt) {
    }

    /**
     * Posted by a mesh worker to completedMeshBuilds, carrying the mesh on success or the
     * exception on failure. It also records the snapshot revision, the meshEpoch at submission and
     * the request id, which integrateCompletedMeshes checks before accepting the mesh.
     */
    private record MeshBuildResult(
            ChunkPos position,
            long revision,
            ChunkMesh mesh,
            long epoch,
            long requestId,
            RuntimeException error
    ) {
    }

    /**
     * Request id and future of the one build currently allowed for a chunk; a result that carries
     * any other id is ignored.
     */
    private record InFlightMeshBuild(long requestId, Future<?> future) {
    }

    private final PigRenderer pigRenderer;

    /**
     * A block type with its sky light (0..15) and encoded block light (0..31). mergeMask only
     * joins neighbouring cells whose materials are equal, so a change in light splits quads.
     * Instances come from FACE_MATERIAL_CACHE.
     */
    private record FaceMaterial(BlockType block, int skyLight, int blockLight) {
    }

    /**
     * A chunk's GPU packet. gpuChunkData takes a new revision from nextGpuPacketRevision each time
     * it rebuilds the packet, so a consumer can tell when the vertex data must be uploaded again.
     */
    public record GpuChunkData(ChunkPos position, long revision, GpuMeshData mesh) {
    }

    /**
     * World-space flame point of a torch, with a per-block seed in [0, 1] from torchSeed that
     * offsets its flicker and particle phases.
     */
    public record GpuTorch(double x, double y, double z, float seed) {
    }

    /**
     * Light levels and sky colours for one moment of the day. daylightProfile produces it, and sky
     * clearing, face lighting and clouds all share it.
     */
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
     * A projected screen pixel with its camera-space depth. A depth of zero or less means the
     * point was behind the eye, and x and y are then zero.
     */
    private record CameraPoint(int x, int y, double depth) { }

    /**
     * One quad with four corners stored as 12 doubles in points. Its centre is used for culling,
     * distance checks and shadow rays. texture and textureCoordinates are null for block faces,
     * which take the block texture and world-aligned coordinates. A directSunlight of -1 means the
     * value comes from the owning ChunkMesh's sunlight array.
     */
    private record MeshFace(
        double[] points,
        double centerX,
        double centerY,
        double centerZ,
        BlockFace face,
        BlockType block,
        int skyLight,
        int blockLight,
        int[] texture,
        double[] textureCoordinates,
        int directSunlight
    ) {
    }

    /**
     * Base block of a wind turbine. Only the static base goes into the chunk mesh; the turning
     * blades are rebuilt every frame from this record.
     */
    private record GpuWindTurbine(int x, int y, int z, DoorFacing facing) {
    }

    /**
     * A neighbour position in chunk-local coordinates. It may lie one step outside 0..15, because
     * findCableNeighbor probes across the chunk edge through the snapshot.
     */
    private record CableNeighbor(int localX, int y, int localZ) {
    }

    /**
     * Receives one merged rectangle from mergeMask, in mask cells: its first column and row, its
     * width and height, and the shared material.
     */
    @FunctionalInterface
    private interface QuadConsumer {
        void emit(int x, int y, int width, int height, FaceMaterial material);
    }

    /**
     * Triangle-list vertex arrays with GPU_SOURCE_VERTEX_FLOATS floats per vertex, split into an
     * opaque set and a translucent set. Each texture array holds one entry per triangle, so a
     * face's texture appears twice in a row.
     */
    public record GpuMeshData(
            float[] opaqueVertices,
            int[][] opaqueTextures,
            float[] translucentVertices,
            int[][] translucentTextures
    ) {
        /**
         * Shared empty packet that buildGpuDynamicMesh returns when there is nothing dynamic to
         * draw.
         */
        private static final GpuMeshData EMPTY =
                new GpuMeshData(new float[0], new int[0][], new float[0], new int[0][]);
    }

    /**
     * Screen polygon of a near-clipped face, used by the placement ghost, with the depth of each
     * vertex and the mean depth for sorting.
     */
    private record ProjectedFace(int[] xPoints, int[] yPoints, double[] depths, double depth) {
        /**
         * Finds the polygon's screen bounding box and accepts it when that box comes within 60
         * pixels of the screen rectangle on every side.
         */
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
            final int margin = 60;
            return maximumX >= -margin
                    && minimumX <= width + margin
                    && maximumY >= -margin
                    && minimumY <= height + margin;
        }
    }

    /**
     * A point in camera space: x to the right, y up, and depth along the view direction.
     */
    private record CameraSpacePoint(double x, double y, double depth) {
    }

    /**
     * A projected face of the placement ghost, with its fill colour and the depth used for
     * back-to-front sorting.
     */
    private record GhostFace(ProjectedFace projected, Color color, double depth) {
    }

    /**
     * A chunk's built geometry, which never changes after construction, plus mutable per-frame
     * caches: the per-face sunlight result and the last GPU packet. Mesh workers only construct
     * it; the mutable part is changed later by the frame methods.
     */
    private static final class ChunkMesh {
        private final ChunkPos position;
        private final List<MeshFace> faces;
        private final List<GpuTorch> torches;
        private final List<GpuWindTurbine> windTurbines;
        /**
         * One byte per face, in faces order: 15 when the face saw the sun on the last ray test and
         * 0 otherwise.
         */
        private byte[] sunlight;
        /**
         * Starts below any real bucket, so the first updateSunlight call with shadows on always
         * runs the ray tests.
         */
        private int sunlightBucket = Integer.MIN_VALUE;
        private boolean sunlightShadowsEnabled;
        /**
         * Incremented on every recomputation. gpuChunkData compares it with gpuSunlightRevision to
         * tell when the sunlight baked into the GPU packet is out of date.
         */
        private long sunlightRevision;
        private GpuChunkData gpuData;
        /**
         * Starts below any revision, so the first gpuChunkData call always builds a packet.
         */
        private long gpuSunlightRevision = Long.MIN_VALUE;
        private boolean gpuShadowsEnabled;
        /**
         * Squared horizontal distance from the chunk centre to the eye. collectVisibleMeshes
         * writes it and uses it only for sorting.
         */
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

        /**
         * Ray-casts from each face toward the sun to decide which faces lie in shadow, at most
         * once per time bucket. When shadows are off, the sun is dim or the sun is below the
         * horizon, nothing is recomputed and the array keeps whatever it last held.
         */
        private void updateSunlight(World world, int bucket, Vec3 sunDirection, boolean shadowsEnabled,
                                    double directSunlight) {
            if (!shadowsEnabled || directSunlight <= 0.001 || sunDirection.y() <= 0.0) {
                return;
            }
            // The bucket and mode match the last run, so the stored result is still valid.
            if (sunlight != null && sunlightBucket == bucket && sunlightShadowsEnabled == shadowsEnabled) {
                return;
            }
            // The array is reallocated only when it is missing or has the wrong length; otherwise
            // it is overwritten in place.
            if (sunlight == null || sunlight.length != faces.size()) {
                sunlight = new byte[faces.size()];
            }
            for (int index = 0; index < faces.size(); index++) {
                MeshFace face = faces.get(index);
                // Only faces with full sky light that face the sun get a ray. Every other face is
                // written as 0, because a face that is turned away or under cover cannot receive
                // direct sun.
                if (face.skyLight >= 15 && !(normalDot(face.face, sunDirection.x(), sunDirection.y(),
                        sunDirection.z()) <= 0.0)) {
                    // Start the shadow ray slightly off the face so it doesn't hit its own block.
                    double startX = face.centerX + face.face.deltaX() * 0.025 + sunDirection.x() * 0.01;
                    double startY = face.centerY + face.face.deltaY() * 0.025 + sunDirection.y() * 0.01;
                    double startZ = face.centerZ + face.face.deltaZ() * 0.025 + sunDirection.z() * 0.01;
                    // isSunVisible checks up to 96 blocks along the sun direction. A hit stores 0
                    // and a clear ray stores 15.
                    sunlight[index] = (byte) (world.isSunVisible(startX, startY, startZ, sunDirection.x(),
                            sunDirection.y(), sunDirection.z(), 96.0) ? 15 : 0);
                } else {
                    sunlight[index] = 0;
                }
            }
            // The bucket is recorded and the revision bumped only after the loop, so a partly
            // filled array is never marked as current.
            sunlightBucket = bucket;
            sunlightShadowsEnabled = shadowsEnabled;
            sunlightRevision += 1L;
        }

        /**
         * Returns the stored 0 or 15 only when shadows are on and a result exists. Otherwise it
         * returns 15, so the face counts as fully sunlit.
         */
        private int sunlight(int faceIndex, boolean shadowsEnabled) {
            if (shadowsEnabled && sunlight != null) {
                return Byte.toUnsignedInt(sunlight[faceIndex]);
            }
            return 15;
        }
    }

    /**
     * Orthonormal view basis with the eye, the focal length in pixels and the screen centre. The
     * right vector is always horizontal, so it has no Y component and the camera never rolls.
     */
    private record Camera(Vec3 eye, double forwardX, double forwardY, double forwardZ, double rightX, double rightZ,
                          double upX, double upY, double upZ, double focal, int centerX, int centerY) {
        /**
         * Builds the basis from yaw and pitch. Forward is (sin yaw cos pitch, sin pitch, cos yaw
         * cos pitch), right is (cos yaw, 0, -sin yaw), and up is their cross product. The focal
         * length gives a 75 degree vertical field of view: for a 720 pixel high image it is 720 /
         * (2 tan 37.5°), about 469 pixels.
         */
        static Camera from(Player player, int width, int height) {
            Vec3 eye = player.eyePosition();
            double yaw = Math.toRadians(player.yawDegrees());
            double pitch = Math.toRadians(player.pitchDegrees());
            double cosPitch = Math.cos(pitch);
            double sinPitch = Math.sin(pitch);
            double sinYaw = Math.sin(yaw);
            double cosYaw = Math.cos(yaw);
            double focal = height / (2.0 * Math.tan(Math.toRadians(75.0) * 0.5));
            return new Camera(eye, sinYaw * cosPitch, sinPitch, cosYaw * cosPitch, cosYaw, -sinYaw,
                    -sinYaw * sinPitch, cosPitch, -cosYaw * sinPitch, focal, width / 2, height / 2);
        }

        /**
         * Aims from the eye toward the target. Right is the horizontal perpendicular (forward z,
         * -forward x) divided by the horizontal length, and up is the cross product of the two.
         * Looking toward (0, 0, 1) gives right (1, 0) and up (0, 1, 0).
         */
        static Camera lookAt(Vec3 eye, Vec3 target, int width, int height) {
            Vec3 forward = target.subtract(eye).normalize();
            double horizontalLength = Math.sqrt(forward.x() * forward.x() + forward.z() * forward.z());
            // Looking straight up or down: fall back to a fixed right vector.
            double rightX = horizontalLength < 0.0001 ? 1.0 : forward.z() / horizontalLength;
            double rightZ = horizontalLength < 0.0001 ? 0.0 : -forward.x() / horizontalLength;
            double upX = rightZ * forward.y();
            double upY = rightX * forward.z() - rightZ * forward.x();
            double upZ = -rightX * forward.y();
            double focal = height / (2.0 * Math.tan(Math.toRadians(75.0) * 0.5));
            return new Camera(eye, forward.x(), forward.y(), forward.z(), rightX, rightZ, upX, upY, upZ, focal,
                    width / 2, height / 2);
        }

        /**
         * Takes a world point straight to a screen pixel and depth, with no near-plane clipping.
         */
        CameraPoint project(double worldX, double worldY, double worldZ) {
            return projectCameraSpace(toCameraSpace(worldX, worldY, worldZ));
        }

        /**
         * Subtracts the eye and takes dot products with right, up and forward. The depth is
         * therefore the distance along the view direction, not the straight-line distance.
         */
        CameraSpacePoint toCameraSpace(double worldX, double worldY, double worldZ) {
            double relativeX = worldX - eye.x();
            double relativeY = worldY - eye.y();
            double relativeZ = worldZ - eye.z();
            double cameraX = relativeX * rightX + relativeZ * rightZ;
            double cameraY = relativeX * upX + relativeY * upY + relativeZ * upZ;
            double cameraZ = relativeX * forwardX + relativeY * forwardY + relativeZ * forwardZ;
            return new CameraSpacePoint(cameraX, cameraY, cameraZ);
        }

        /**
         * Perspective divide: with focal 469, a camera point 1 block to the right at depth 2 lands
         * 235 pixels right of centre. Screen Y is subtracted because image rows grow downward.
         */
        CameraPoint projectCameraSpace(CameraSpacePoint point) {
            if (point.depth <= 0.0) {
                return new CameraPoint(0, 0, point.depth);
            }
            int screenX = centerX + (int) Math.round(point.x * focal / point.depth);
            int screenY = centerY - (int) Math.round(point.y * focal / point.depth);
            return new CameraPoint(screenX, screenY, point.depth);
        }

        /**
         * Horizontal-only test of a circle of the given radius against the left and right frustum
         * edges, whose slope is centerX / focal. The circle is rejected when it lies wholly behind
         * the near plane. Depth is clamped to the near plane, so chunks around the eye pass.
         * Height and pitch are not tested.
         */
        boolean isChunkVisible(double worldX, double worldZ, double radius) {
            double relativeX = worldX - eye.x();
            double relativeZ = worldZ - eye.z();
            double cameraX = relativeX * rightX + relativeZ * rightZ;
            double cameraZ = relativeX * forwardX + relativeZ * forwardZ;
            if (cameraZ + radius <= NEAR_PLANE) {
                return false;
            }
            double safeDepth = Math.max(NEAR_PLANE, cameraZ);
            double horizontalLimit = safeDepth * centerX / focal + radius;
            return Math.abs(cameraX) <= horizontalLimit;
        }
    }

    /**
     * 16×16 ARGB textures for CPU torch flame, ember and smoke billboards, built once when the
     * class loads.
     */
    private static final int[] TORCH_FLAME_PIXELS = createFlameParticlePixels();
    private static final int[] TORCH_EMBER_PIXELS = createEmberParticlePixels();
    private static final int[] TORCH_SMOKE_PIXELS = createSmokeParticlePixels();
    /**
     * Every possible FaceMaterial, built once so lookups never allocate.
     */
    private static final FaceMaterial[] FACE_MATERIAL_CACHE = createFaceMaterialCache();
    /**
     * Single-pixel texture used when an entity triangle carries no image.
     */
    private static final PlayerTexturePixels FALLBACK_PLAYER_TEXTURE =
            new PlayerTexturePixels(1, 1, new int[] {0xffb4845f});

    private final TexturePack texturePack;
    private final SkinRenderer skinRenderer;
    private final BufferedImage farmerSkin;
    private final CowRenderer cowRenderer;
    private final RabbitRenderer rabbitRenderer;
    private final TruckRenderer truckRenderer;
    /**
     * Shared by every chunk build. close() shuts it down only when ownsWorkers is true, which only
     * the two-argument constructor sets.
     */
    private final ChunkWorkService workers;
    private final boolean ownsWorkers;
    /**
     * Number of horizontal bands the software rasterizer splits a frame into, fixed at
     * construction.
     */
    private final int rasterBandCount;
    /**
     * Runs every band except the first. It is null when only one band exists, and in that case
     * rasterizeQueuedTriangles never reaches the code that submits to it.
     */
    private final ExecutorService rasterWorkers;
    /**
     * Cached chunk meshes keyed by chunk position. Reads in rebuildMeshes also refresh an entry's
     * recency, so meshes around the player stay cached while far ones age out.
     */
    private final Map<ChunkPos, ChunkMesh> meshCache =
            // Access-ordered, so the least recently used mesh is dropped past MESH_CACHE_LIMIT.
            new LinkedHashMap<>(128, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<ChunkPos, ChunkMesh> eldest) {
                    return size() > MESH_CACHE_LIMIT;
                }
            };
    /**
     * Holds at most one build per chunk. An entry is removed when its result is integrated or the
     * build is cancelled. Mesh workers never touch this map.
     */
    private final Map<ChunkPos, InFlightMeshBuild> meshBuildTasks = new HashMap<>();
    /**
     * The only structure mesh workers write to. integrateCompletedMeshes drains it at the start of
     * every rebuildMeshes.
     */
    private final ConcurrentLinkedQueue<MeshBuildResult> completedMeshBuilds = new ConcurrentLinkedQueue<>();
    /**
     * Bumped by clearWorldCache. Results submitted under an older epoch are dropped, even if they
     * arrive after the cancel.
     */
    private long meshEpoch;
    /**
     * Increasing id given to each submitted build, so a late result from a replaced build can be
     * told apart from the current build for the same chunk.
     */
    private long nextMeshRequestId;
    /**
     * Bumped whenever a new mesh enters the cache. It is part of SceneKey, so any new mesh forces
     * the software image to be rebuilt.
     */
    private long meshDisplayRevision;
    /**
     * Reused every frame by collectVisibleMeshes. It holds loaded, in-range meshes inside the
     * horizontal frustum, sorted nearest first, and is then read by face rendering, torches,
     * turbines and the GPU dynamic mesh.
     */
    private final List<ChunkMesh> visibleMeshes = new ArrayList<>();
    private final List<Future<?>> rasterFutures = new ArrayList<>(MAX_RASTER_BANDS - 1);
    /**
     * Lit and fogged copies of block textures. The outer key is the identity of the source array;
     * the inner key packs the light colour, the quantized fog colour and the fog amount.
     */
    private final Map<int[], Map<Long, int[]>> shadedTextureCache = new IdentityHashMap<>();
    /**
     * Pixel arrays read from entity images, keyed by image identity.
     */
    private final Map<BufferedImage, PlayerTexturePixels> playerTexturePixelCache = new IdentityHashMap<>();
    /**
     * Shaded variants of each entity image, keyed by image identity and then by the packed key
     * from shadedPlayerTexture.
     */
    private final Map<BufferedImage, Map<Long, PlayerTexturePixels>> shadedPlayerTextureCache =
            new IdentityHashMap<>();
    /**
     * 32×32 images of items held by remote players, keyed by item id. clearWorldCache leaves this
     * map alone.
     */
    private final Map<String, BufferedImage> heldItemTextureCache = new HashMap<>();

    /**
     * Scratch buffers for near-plane clipping. Clipping four corners against one plane yields at
     * most five, and a triangle at most four, so eight slots are enough. Because these arrays are
     * reused across calls, projectAndRasterizeFace and rasterizePlayerTriangle must run on a
     * single thread.
     */
    private final double[] clipInputX = new double[8];
    private final double[] clipInputY = new double[8];
    private final double[] clipInputDepth = new double[8];
    private final double[] clipInputU = new double[8];

    private final double[] clipInputV = new double[8];

    private final double[] clipOutputX = new double[8];
    private final double[] clipOutputY = new double[8];
    private final double[] clipOutputDepth = new double[8];
    private final double[] clipOutputU = new double[8];
    private final double[] clipOutputV = new double[8];

    /**
     * Screen positions, depths and texture coordinates of the clipped polygon, which is fanned
     * into triangles from vertex zero.
     */
    private final int[] projectedX = new int[8];
    private final int[] projectedY = new int[8];
    private final double[] projectedDepth = new double[8];
    private final double[] projectedU = new double[8];

    private final double[] projectedV = new double[8];

    /**
     * Triangle queue stored as parallel arrays. Per-vertex arrays use the index triangle × 3 +
     * corner, and per-triangle arrays use the triangle index. queueTriangle fills them while the
     * scene is prepared, and rasterization only reads them.
     */
    private int[] triangleX = new int[INITIAL_TRIANGLE_CAPACITY * 3];
    private int[] triangleY = new int[INITIAL_TRIANGLE_CAPACITY * 3];
    private double[] triangleDepth = new double[INITIAL_TRIANGLE_CAPACITY * 3];
    private double[] triangleU = new double[INITIAL_TRIANGLE_CAPACITY * 3];
    private double[] triangleV = new double[INITIAL_TRIANGLE_CAPACITY * 3];
    private int[][] triangleTexture = new int[INITIAL_TRIANGLE_CAPACITY][];
    /**
     * Vertical extent of each triangle, clamped to the buffer, so each band can skip triangles
     * that cannot touch its rows without recomputing bounds.
     */
    private int[] triangleMinimumY = new int[INITIAL_TRIANGLE_CAPACITY];
    private int[] triangleMaximumY = new int[INITIAL_TRIANGLE_CAPACITY];
    private boolean[] triangleOpaque = new boolean[INITIAL_TRIANGLE_CAPACITY];
    private boolean[] triangleTranslucent = new boolean[INITIAL_TRIANGLE_CAPACITY];
    private boolean[] triangleConservativeRaster = new boolean[INITIAL_TRIANGLE_CAPACITY];
    /**
     * Number of queued triangles. prepareScene resets it to zero before queueing a new scene.
     */
    private int triangleCount;

    /**
     * The world image is RGB, while the player and cloud layers are ARGB so they can be drawn over
     * it with transparency.
     */
    private BufferedImage worldImage;
    private BufferedImage playerImage;
    private BufferedImage cloudImage;
    /**
     * These arrays are the images' own raster storage, obtained in ensureRenderBuffers, so writing
     * a pixel here changes the image without any copy.
     */
    private int[] colorBuffer;
    private int[] playerBuffer;
    private int[] cloudBuffer;
    /**
     * Holds 1/depth per pixel, with 0 meaning nothing drawn. A larger value is closer, so clearing
     * to zero places everything at infinity.
     */
    private float[] inverseDepthBuffer;
    private float[] playerInverseDepthBuffer;
    /**
     * The player layer's depth converted to the GPU's projected depth by buildGpuPlayerDepth; 1.0
     * means empty.
     */
    private float[] playerGpuDepthBuffer;
    /**
     * Inverse depth and ARGB colour of the nearest translucent fragment per pixel, with the second
     * nearest kept in the far pair below. compositeTranslucentBand blends the far fragment first.
     */
    private float[] translucentDepthBuffer;
    private int[] translucentColorBuffer;
    private float[] farTranslucentDepthBuffer;
    private int[] farTranslucentColorBuffer;
    /**
     * Leftmost and rightmost pixel of each row touched by a translucent fragment, so clearing and
     * compositing cover only that span. A minimum above the maximum marks an untouched row.
     */
    private int[] translucentMinimumX;
    private int[] translucentMaximumX;
    /**
     * For each 16×16 tile, the inverse depth of the farthest point of an opaque triangle that
     * covers the whole tile, or 0. A later triangle whose closest point is farther than that in
     * every tile it touches is skipped.
     */
    private float[] occlusionTileMinimumDepth;
    /**
     * Sky colour of each screen row from the last clear. projectAndRasterizeFace takes the fog
     * colour from the row a face sits on, so distant terrain fades into the sky behind it.
     */
    private int[] skyRowColors;
    private int bufferWidth;
    private int bufferHeight;
    /**
     * Headlights for the current frame. prepareScene and prepareGpuFrame replace the list as a
     * whole, and dynamicHeadlightBlockLight reads it.
     */
    private volatile java.util.List<GpuHeadlight> activeHeadlights = java.util.List.of();
    /**
     * Key of the last rebuilt software scene. It is set to null when buffers are reallocated or
     * caches cleared, which forces the next frame to rebuild.
     */
    private SceneKey lastSceneKey;
    /**
     * True only after the software path rasterized the world image. prepareGpuFrame sets it false
     * because it does not fill that image, so the next software frame cannot reuse a stale one.
     */
    private boolean lastSceneCpuRasterized;
    private long gpuSceneRevision;
    /**
     * Source of GpuChunkData revisions; every rebuilt packet takes the next value.
     */
    private long nextGpuPacketRevision;
    /**
     * Incremented on every GPU frame and sent as playerRevision.
     */
    private long gpuPlayerRevision;

    // Screen-space bounds of the pixels drawn into the player layer.
    private boolean playerLayerVisible;

    /**
     * Rectangle of pixels written to the player layer during the current pass, where MAX_VALUE and
     * -1 mean empty. beginPlayerLayer clears exactly this rectangle before the next pass.
     */
    private int playerMinimumX = Integer.MAX_VALUE;
    private int playerMinimumY = Integer.MAX_VALUE;
    private int playerMaximumX = -1;
    private int playerMaximumY = -1;
    /**
     * Union of the previous and current player rectangles, because the GPU must receive both the
     * pixels cleared since last frame and the pixels drawn now.
     */
    private int playerUploadMinimumX = Integer.MAX_VALUE;
    private int playerUploadMinimumY = Integer.MAX_VALUE;
    private int playerUploadMaximumX = -1;
    private int playerUploadMaximumY = -1;
    /**
     * setRemotePlayers replaces this list as a whole, so a frame always iterates a consistent
     * list.
     */
    private volatile List<RemotePlayerView> remotePlayers = List.of();
    /**
     * One interpolating view per entity snapshot id, kept in insertion order. syncNpcRenderViews
     * adds and removes entries.
     */
    private final Map<Long, NpcRenderView> npcRenderViews = new LinkedHashMap<>();
    /**
     * Time of the previous entity sync. Zero makes the next sync use a zero time step.
     */
    private long lastNpcRenderNanos;

    /**
     * Bands are cut on multiples of this height. It equals the occlusion tile size, so no row of
     * occlusion tiles is shared by two bands.
     */
    private static final int TILE_SIZE = 16;

    /**
     * When fewer triangles than this are queued, the calling thread rasterizes them alone.
     */
    private static final int TRIANGLES_PER_RASTER_BAND = 256;

    /**
     * Camera-space depth, in blocks, below which geometry is clipped or skipped.
     */
    private static final double NEAR_PLANE = 0.08;

    /**
     * Inverse-depth tolerance used for translucent layering and for the player layer's test
     * against world depth.
     */
    private static final float DEPTH_TOLERANCE = 1.0E-5F;

    /**
     * Triangles nearer than 8 blocks whose farthest vertex is more than 8 percent deeper than
     * their nearest get perspective-correct texturing.
     */
    private static final double PERSPECTIVE_SPAN_CORRECTION_THRESHOLD = 1.08;

    /**
     * Pixel run over which perspective-correct texture coordinates are interpolated linearly
     * between two exact divides.
     */
    private static final int PERSPECTIVE_SPAN_SEGMENT = 8;

    /**
     * How far, in pixels, block triangle edges are pushed outward, so adjacent triangles overlap
     * instead of leaving single-pixel gaps.
     */
    private static final double CONSERVATIVE_BLOCK_EDGE_PIXELS = 1.35;

    /**
     * Smaller outward push for translucent triangles, where overlap would show as doubled
     * blending.
     */
    private static final double CONSERVATIVE_WATER_EDGE_PIXELS = 0.75;

    /**
     * Triangles whose doubled screen area is below this are skipped as degenerate.
     */
    private static final double EPSILON = 1.0E-6;

    /**
     * Same colour as UNDERWATER_TINT_COLOR, so entities tinted in shadePlayerPixel match the
     * tinted world.
     */
    private static final int WATER_TINT_RGB = 0x17 << 16 | 0x6c << 8 | 0x91;

    /**
     * Copies the list so later changes by the caller cannot affect a frame in progress; null
     * becomes an empty list.
     */
    public void setRemotePlayers(List<RemotePlayerView> remotePlayers) {
        this.remotePlayers = remotePlayers == null ? List.of() : List.copyOf(remotePlayers);
    }

    /**
     * Number of tiles per row in the occlusion array, used as its row stride.
     */
    private int occlusionTileColumns;

    /**
     * True while any chunk build is queued or running.
     */
    public boolean hasPendingMeshBuilds() {
        return !meshBuildTasks.isEmpty();
    }

    /**
     * Creates its own ChunkWorkService and owns it, so close() shuts it down. Entity textures are
     * left null.
     */
    public VoxelRenderer(
            TexturePack texturePack,
            SkinRenderer skinRenderer
    ) {
        this(texturePack, skinRenderer, null, null, null, null, new ChunkWorkService(), true);
    }

    /**
     * Uses the caller's worker service and leaves closing it to the caller.
     */
    public VoxelRenderer(
            TexturePack texturePack,
            SkinRenderer skinRenderer,
            ChunkWorkService workers
    ) {
        this(texturePack, skinRenderer, null, null, null, null, workers, false);
    }

    public VoxelRenderer(
            TexturePack texturePack,
            SkinRenderer skinRenderer,
            BufferedImage farmerSkin,
            ChunkWorkService workers
    ) {
        this(texturePack, skinRenderer, farmerSkin, null, null, null, workers, false);
    }

    public VoxelRenderer(
            TexturePack texturePack,
            SkinRenderer skinRenderer,
            BufferedImage farmerSkin,
            BufferedImage pigTexture,
            ChunkWorkService workers
    ) {
        this(texturePack, skinRenderer, farmerSkin, pigTexture, null, null, workers, false);
    }

    public VoxelRenderer(
            TexturePack texturePack,
            SkinRenderer skinRenderer,
            BufferedImage farmerSkin,
            BufferedImage pigTexture,
            BufferedImage cowTexture,
            ChunkWorkService workers
    ) {
        this(texturePack, skinRenderer, farmerSkin, pigTexture, cowTexture, null, workers, false);
    }

    public VoxelRenderer(
            TexturePack texturePack,
            SkinRenderer skinRenderer,
            BufferedImage farmerSkin,
            BufferedImage pigTexture,
            BufferedImage cowTexture,
            BufferedImage rabbitTexture,
            ChunkWorkService workers
    ) {
        this(texturePack, skinRenderer, farmerSkin, pigTexture, cowTexture, rabbitTexture, workers, false);
    }

    /**
     * Common constructor. Farmers are drawn only when farmerSkin is non-null, and each animal
     * renderer receives its texture as given.
     */
    private VoxelRenderer(
            TexturePack texturePack,
            SkinRenderer skinRenderer,
            BufferedImage farmerSkin,
            BufferedImage pigTexture,
            BufferedImage cowTexture,
            BufferedImage rabbitTexture,
            ChunkWorkService workers,
            boolean ownsWorkers
    ) {
        this.texturePack = texturePack;
        this.skinRenderer = skinRenderer;
        this.farmerSkin = farmerSkin;
        this.pigRenderer = new PigRenderer(pigTexture);
        this.cowRenderer = new CowRenderer(cowTexture);
        this.rabbitRenderer = new RabbitRenderer(rabbitTexture);
        this.truckRenderer = new TruckRenderer();
        this.workers = workers;
        this.ownsWorkers = ownsWorkers;
        // One core is left for the calling thread's other work: 8 processors give 7 bands, and 1
        // or 2 processors give a single band with no pool.
        int processors = Runtime.getRuntime().availableProcessors();
        this.rasterBandCount = Math.max(1, Math.min(MAX_RASTER_BANDS, processors - 1));
        if (rasterBandCount > 1) {
            AtomicInteger threadNumber = new AtomicInteger();
            // The pool has one thread fewer than the band count because the calling thread
            // rasterizes the first band itself. The threads are daemons, so they never keep the
            // JVM running.
            rasterWorkers = Executors.newFixedThreadPool(rasterBandCount - 1, task -> {
                Thread thread = new Thread(task, "voxel-raster-worker-" + threadNumber.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });
        } else {
            rasterWorkers = null;
        }
    }

    /**
     * Forgets all meshes and per-world caches. The epoch is bumped before cancelling, so a build
     * that finishes after cancellation still fails the epoch check. The new display revision and
     * the null scene key make the next frame rebuild.
     */
    public void clearWorldCache() {
        meshEpoch += 1L;
        meshDisplayRevision += 1L;
        lastSceneKey = null;
        lastSceneCpuRasterized = false;
        cancelMeshBuilds();
        meshCache.clear();
        npcRenderViews.clear();
        playerTexturePixelCache.clear();
        shadedPlayerTextureCache.clear();
        lastNpcRenderNanos = 0L;
    }

    /**
     * Clears the caches, stops the raster pool while waiting at most two seconds, and closes the
     * mesh workers only if this instance created them.
     */
    public void close() {
        clearWorldCache();
        if (rasterWorkers != null) {
            rasterWorkers.shutdownNow();
            try {
                if (!rasterWorkers.awaitTermination(2, TimeUnit.SECONDS)) {
                    System.err.println("Raster workers did not stop within two seconds.");
                }
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
        if (ownsWorkers) {
            workers.close();
        }
    }

    /**
     * Shortest form of render: nothing held, first person, no debug drawing, and every later
     * default supplied by the chained overloads.
     */
    public void render(Graphics2D graphics, World world, Player player, RaycastHit target, int width, int height) {
        render(
                graphics,
                world,
                player,
                target,
                width,
                height,
                BlockType.AIR,
                CameraMode.FIRST_PERSON,
                false,
                false
        );
    }

    /**
     * Adds the camera mode and debug switches. The held block defaults to AIR, so no placement
     * ghost is drawn.
     */
    public void render(
            Graphics2D graphics,
            World world,
            Player player,
            RaycastHit target,
            int width,
            int height,
            CameraMode cameraMode,
            boolean raycastDebugVisible,
            boolean collisionBoxesVisible
    ) {
        render(
                graphics,
                world,
                player,
                target,
                width,
                height,
                BlockType.AIR,
                cameraMode,
                raycastDebugVisible,
                collisionBoxesVisible
        );
    }

    /**
     * Adds the held block; the arm swing defaults to 0.
     */
    public void render(
            Graphics2D graphics,
            World world,
            Player player,
            RaycastHit target,
            int width,
            int height,
            BlockType heldBlock,
            CameraMode cameraMode,
            boolean raycastDebugVisible,
            boolean collisionBoxesVisible
    ) {
        render(
                graphics,
                world,
                player,
                target,
                width,
                height,
                heldBlock,
                0.0,
                cameraMode,
                raycastDebugVisible,
                collisionBoxesVisible
        );
    }

    /**
     * Adds the arm swing amount; outlines default to FULL_3D.
     */
    public void render(
            Graphics2D graphics,
            World world,
            Player player,
            RaycastHit target,
            int width,
            int height,
            BlockType heldBlock,
            double actionSwing,
            CameraMode cameraMode,
            boolean raycastDebugVisible,
            boolean collisionBoxesVisible
    ) {
        render(
                graphics,
                world,
                player,
                target,
                width,
                height,
                heldBlock,
                actionSwing,
                cameraMode,
                raycastDebugVisible,
                collisionBoxesVisible,
                BlockOutlineMode.FULL_3D
        );
    }

    /**
     * Adds the outline mode; shadows default to on.
     */
    public void render(
            Graphics2D graphics,
            World world,
            Player player,
            RaycastHit target,
            int width,
            int height,
            BlockType heldBlock,
            double actionSwing,
            CameraMode cameraMode,
            boolean raycastDebugVisible,
            boolean collisionBoxesVisible,
            BlockOutlineMode blockOutlineMode
    ) {
        render(graphics, world, player, target, width, height, heldBlock, actionSwing, cameraMode, raycastDebugVisible,
                collisionBoxesVisible, blockOutlineMode, true);
    }

    /**
     * Adds the shadow switch; torch particles default to on.
     */
    public void render(
            Graphics2D graphics,
            World world,
            Player player,
            RaycastHit target,
            int width,
            int height,
            BlockType heldBlock,
            double actionSwing,
            CameraMode cameraMode,
            boolean raycastDebugVisible,
            boolean collisionBoxesVisible,
            BlockOutlineMode blockOutlineMode,
            boolean shadowsEnabled
    ) {
        render(graphics, world, player, target, width, height, heldBlock, actionSwing, cameraMode, raycastDebugVisible,
                collisionBoxesVisible, blockOutlineMode, shadowsEnabled, true);
    }

    /**
     * Adds the particle switch; no mining crack is drawn.
     */
    public void render(
            Graphics2D graphics,
            World world,
            Player player,
            RaycastHit target,
            int width,
            int height,
            BlockType heldBlock,
            double actionSwing,
            CameraMode cameraMode,
            boolean raycastDebugVisible,
            boolean collisionBoxesVisible,
            BlockOutlineMode blockOutlineMode,
            boolean shadowsEnabled,
            boolean particlesEnabled
    ) {
        render(graphics, world, player, target, width, height, heldBlock, actionSwing, cameraMode, raycastDebugVisible,
                collisionBoxesVisible, blockOutlineMode, shadowsEnabled, particlesEnabled, 0.0);
    }

    /**
     * Adds the mining progress; fog defaults to on.
     */
    public void render(
            Graphics2D graphics,
            World world,
            Player player,
            RaycastHit target,
            int width,
            int height,
            BlockType heldBlock,
            double actionSwing,
            CameraMode cameraMode,
            boolean raycastDebugVisible,
            boolean collisionBoxesVisible,
            BlockOutlineMode blockOutlineMode,
            boolean shadowsEnabled,
            boolean particlesEnabled,
            double blockBreakProgress
    ) {
        render(graphics, world, player, target, width, height, heldBlock, actionSwing, cameraMode, raycastDebugVisible,
                collisionBoxesVisible, blockOutlineMode, shadowsEnabled, particlesEnabled, blockBreakProgress, true);
    }

    /**
     * Full software frame. It prepares or reuses the world image and rasterizes it only if it was
     * rebuilt. The entity layer and clouds are redrawn every frame, then the three images are
     * composited and weather and overlays are drawn on top.
     */
    public void render(
            Graphics2D graphics,
            World world,
            Player player,
            RaycastHit target,
            int width,
            int height,
            BlockType heldBlock,
            double actionSwing,
            CameraMode cameraMode,
            boolean raycastDebugVisible,
            boolean collisionBoxesVisible,
            BlockOutlineMode blockOutlineMode,
            boolean shadowsEnabled,
            boolean particlesEnabled,
            double blockBreakProgress,
            boolean fogEnabled
    ) {
        // Antialiasing is off for the image draws; the outline and crack helpers turn it back on
        // for their own lines.
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);

        // lastSceneCpuRasterized is passed as the reuse flag, so a frame after a GPU frame always
        // rebuilds.
        PreparedScene scene = prepareScene(world, player, width, height, actionSwing, cameraMode,
                shadowsEnabled, particlesEnabled, fogEnabled, lastSceneCpuRasterized);
        // The underwater tint changes colorBuffer in place, so it runs only right after a rebuild.
        // Applying it to a reused image would darken that image again every frame.
        if (scene.rebuilt()) {
            rasterizeQueuedTriangles();
            if (scene.underwater()) {
                applyUnderwaterTint();
            }
            lastSceneCpuRasterized = true;
        }
        // The entity layer is redrawn every frame even when the world image is reused. Its pixels
        // are tested against the world depth, so terrain hides entities behind it.
        renderPlayerLayer(world, scene.camera(), player, actionSwing, cameraMode, true, true, scene.underwater());
        // The ring world has no cloud layer.
        if (world.dimension() != WorldDimension.RINGWORLD) {
            renderCloudLayer(scene.camera(), daylightProfile(world), scene.underwater(),
                    cloudRange(world, fogEnabled), System.nanoTime());
        } else {
            clearCloudLayer();
        }

        // World, then clouds, then entities: clouds are written only where the world buffer shows
        // sky, and entities cover both.
        graphics.drawImage(worldImage, 0, 0, null);
        graphics.drawImage(cloudImage, 0, 0, null);
        graphics.drawImage(playerImage, 0, 0, null);
        drawWeatherOverlay(graphics, world, player, width, height, particlesEnabled);
        drawSceneOverlays(graphics, world, player, target, width, height, heldBlock, cameraMode, raycastDebugVisible,
                collisionBoxesVisible, blockOutlineMode, blockBreakProgress);
    }

    /**
     * Same world, cloud and compositing steps as render, but with no entity layer, no overlays, no
     * particles, and fog always on.
     */
    public void renderCinematic(Graphics2D graphics, World world, Player cameraPlayer, int width, int height,
            boolean shadowsEnabled) {
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
        PreparedScene scene = prepareScene(world, cameraPlayer, width, height, 0.0, CameraMode.FIRST_PERSON,
                shadowsEnabled, false, true, lastSceneCpuRasterized);
        if (scene.rebuilt()) {
            rasterizeQueuedTriangles();
            if (scene.underwater()) {
                applyUnderwaterTint();
            }
            lastSceneCpuRasterized = true;
        }
        if (world.dimension() != WorldDimension.RINGWORLD) {
            renderCloudLayer(scene.camera(), daylightProfile(world), scene.underwater(),
                    cloudRange(world, true), System.nanoTime());
        } else {
            clearCloudLayer();
        }
        graphics.drawImage(worldImage, 0, 0, null);
        graphics.drawImage(cloudImage, 0, 0, null);
    }

    /**
     * Prepares a GPU frame with fog enabled.
     */
    public GpuFrame prepareGpuFrame(
            World world,
            Player player,
            int width,
            int height,
            double actionSwing,
            CameraMode cameraMode,
            boolean shadowsEnabled,
            boolean particlesEnabled
    ) {
        return prepareGpuFrame(world, player, width, height, actionSwing, cameraMode,
                shadowsEnabled, particlesEnabled, true);
    }

    /**
     * GPU-side frame. Meshes and sunlight are updated as on the software path, but instead of
     * rasterizing terrain it gathers chunk packets, torches, headlights and a per-frame dynamic
     * mesh. Only the entity layer is rendered in software, without a world depth test.
     */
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
        ensureRenderBuffers(width, height);
        rebuildMeshes(world, player);
        Camera camera = cameraFor(world, player, cameraMode, width, height);
        boolean underwater = isCameraUnderwater(world, camera);
        DaylightProfile daylight = daylightProfile(world);
        Vec3 sun = sunDirection(world.dayPhase());
        // On the GPU path sunlight is recomputed 32 times per day cycle, a coarser bucket than the
        // 128 that prepareScene uses.
        int sunBucket = (int) Math.floor(world.dayPhase() * 32.0);
        collectVisibleMeshes(world, player, camera);

        double renderDistance = world.settings().renderDistanceChunks() * 16;
        // Headlights are stored before the dynamic mesh is built, because addGpuTruckFaces reads
        // them through dynamicHeadlightBlockLight.
        List<GpuHeadlight> headlights = collectTruckHeadlights(world, camera, renderDistance);
        activeHeadlights = headlights;
        List<GpuChunkData> chunks = new ArrayList<>(visibleMeshes.size());
        List<GpuTorch> torches = new ArrayList<>();
        for (ChunkMesh mesh : visibleMeshes) {
            mesh.updateSunlight(world, sunBucket, sun, shadowsEnabled, daylight.directSunlight);
            chunks.add(gpuChunkData(mesh, shadowsEnabled));
            torches.addAll(mesh.torches);
        }

        // Underwater, fog closes in at 40 blocks or the render distance, whichever is less. With
        // fog off the distance is multiplied by 100, so fog never visibly starts.
        double fogDistance = underwater ? Math.min(40.0, renderDistance) : fogEnabled ? renderDistance : renderDistance * 100.0;
        // World depth is not tested and trucks are left out: on the GPU, trucks come through the
        // dynamic mesh and depth comes from playerGpuDepthBuffer.
        boolean playerVisible = renderPlayerLayer(world, camera, player, actionSwing, cameraMode, false, false, underwater);
        // The far plane for converting entity depth is 2.2 times the fog distance; a fog distance
        // of 160 blocks gives 352.
        double playerFogDistance = fogDistance * 2.2;
        buildGpuPlayerDepth(playerFogDistance);
        gpuPlayerRevision++;
        // This frame did not fill the software world image, so the next software frame must
        // rebuild.
        lastSceneCpuRasterized = false;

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

    /**
     * Overlays with no mining crack.
     */
    public void drawSceneOverlays(Graphics2D graphics, World world, Player player, RaycastHit target,
                                  int width, int height, BlockType heldBlock, CameraMode cameraMode,
                                  boolean raycastDebugVisible, boolean collisionBoxesVisible,
                                  BlockOutlineMode blockOutlineMode) {
        drawSceneOverlays(graphics, world, player, target, width, height, heldBlock, cameraMode,
            raycastDebugVisible, collisionBoxesVisible, blockOutlineMode, 0.0);
    }

    /**
     * Draws falling snow as small screen rectangles over the finished image. Nothing is drawn
     * unless particles are on, the player is not seated, the player's block column is in a snow
     * biome, and the eye cell has sky light of at least 11 and is open to the weather.
     */
    public void drawWeatherOverlay(Graphics2D graphics, World world, Player player, int width, int height,
                                   boolean particlesEnabled) {
        if (!particlesEnabled || world == null || player == null || player.usingVehicleSeat()
            || width < 1 || height < 1) {
            return;
        }
        int blockX = (int) Math.floor(player.x());
        int blockZ = (int) Math.floor(player.z());
        int eyeY = (int) Math.floor(player.y() + 1.62);
        if (world.biomeAt(blockX, blockZ) != BiomeType.SNOW
            || world.skyLightAt(blockX, eyeY, blockZ) < 11
            || !world.isExposedToWeather(blockX, eyeY, blockZ)) {
            return;
        }
        // One animation tick every 16 milliseconds.
        long tick = System.nanoTime() / 16_000_000L;
        // The flake count scales with screen area and stays between 36 and 88: 1280×720 gives
        // 921600 / 18000 = 51 flakes.
        int count = Math.max(36, Math.min(88, width * height / 18_000));
        for (int index = 0; index < count; index++) {
            // Each flake's hash mixes its index with the player's block X and Z, so the flake
            // pattern changes whenever the player steps into another block column.
            long random = weatherHash(index * -7046029254386353131L + blockX * 31L + blockZ * 101L);
            int speed = 2 + (int) Math.floorMod(random >>> 19, 3L);
            // A flake falls 2 to 4 pixels per tick and wraps over height + 48 rows, starting 24
            // rows above the top so flakes enter and leave off screen.
            int y = (int) Math.floorMod((random >>> 27) + tick * speed, height + 48L) - 24;
            double wind = Math.sin(tick * 0.035 + index * 1.71) * (5.0 + (random & 7L));
            // X wraps over width + 64 columns, and a slow per-flake sine drift is added after the
            // wrap.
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

    /**
     * Draws each active rift that is within render distance and in line of sight as two nested
     * rings facing the camera. Flickering bolts and sparks are added, plus a label naming the
     * destination and the time left.
     */
    private void drawRifts(Graphics2D graphics, World world, Camera camera) {
        long now = System.currentTimeMillis();
        long tick = System.nanoTime() / 55_000_000L;
        double maximumDistance = world.settings().renderDistanceChunks() * 16;
        double maximumDistanceSquared = maximumDistance * maximumDistance;
        for (RiftSnapshot rift : world.rifts()) {
            if (!rift.active(now)) continue;
            // The ring centre is 1.65 blocks above the rift's base.
            double centerY = rift.y() + 1.65;
            double ex = rift.x() - camera.eye.x();
            double ey = centerY - camera.eye.y();
            double ez = rift.z() - camera.eye.z();
            if (ex * ex + ey * ey + ez * ez > maximumDistanceSquared) continue;
            if (!hasPlayerLineOfSight(world, camera.eye, new Vec3(rift.x(), centerY, rift.z()))) continue;
            // Each ring has 40 points. Offsets use the camera's right vector for the horizontal
            // axis and world Y for the vertical one, so the ring always turns toward the viewer
            // about the vertical axis.
            int points = 40;
            int[] outerX = new int[points];
            int[] outerY = new int[points];
            int[] innerX = new int[points];
            int[] innerY = new int[points];
            boolean visible = true;
            // The rings swell and shrink by 4.5 percent, with the phase offset by the rift id.
            double pulse = 1.0 + Math.sin(tick * 0.24 + rift.id()) * 0.045;
            for (int index = 0; index < points; index++) {
                double angle = Math.PI * 2 * index / points;
                double vertical = Math.cos(angle);
                double horizontal = Math.sin(angle);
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
                // If any ring point falls behind the near plane, the whole rift is skipped instead
                // of being drawn with broken polygons.
                if (outer.depth <= NEAR_PLANE || inner.depth <= NEAR_PLANE) {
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

            // Each of the six bolts bends from an outer ring point through a jittered inner point
            // to another outer point. Indexes wrap with floorMod, so they stay in 0..39.
            for (int bolt = 0; bolt < 6; bolt++) {
                int from = Math.floorMod(rift.id() * 13L + tick * (bolt + 3L) + bolt * 7L, points);
                int to = Math.floorMod(from + 5 + bolt * 3, points);
                int mid = Math.floorMod(from + 2 + bolt, points);
                // Jitter of -6 to +6 pixels, recomputed every tick.
                int offset = (int) Math.floorMod(weatherHash(rift.id() ^ tick ^ bolt * 97L), 13L) - 6;
                graphics.setStroke(new BasicStroke(bolt % 2 == 0 ? 2.0F : 1.2F));
                graphics.setColor(bolt % 2 == 0 ? new Color(105, 225, 255, 230) : new Color(224, 107, 255, 220));
                graphics.drawLine(outerX[from], outerY[from], innerX[mid] + offset, innerY[mid] - offset);
                graphics.drawLine(innerX[mid] + offset, innerY[mid] - offset, outerX[to], outerY[to]);
            }
            for (int spark = 0; spark < 18; spark++) {
                long seed = weatherHash(rift.id() * 131L + spark * 977L + tick / 2L);
                // The top 53 bits of the hash, scaled by 2^-53, give an angle fraction in [0, 1).
                double angle = ((seed >>> 11) * 0x1.0p-53) * Math.PI * 2.0;
                double radius = 1.12 + Math.floorMod(seed >>> 29, 36L) / 100.0;
                double height = Math.sin(angle) * 1.82 * radius;
                CameraPoint point = camera.project(
                    rift.x() + camera.rightX * Math.cos(angle) * radius,
                    centerY + height,
                    rift.z() + camera.rightZ * Math.cos(angle) * radius
                );
                if (point.depth <= NEAR_PLANE) continue;
                int size = 2 + (int) Math.floorMod(seed >>> 47, 3L);
                graphics.setColor(spark % 3 == 0 ? new Color(221, 118, 255, 210) : new Color(105, 229, 255, 225));
                graphics.fillRect(point.x - size / 2, point.y - size / 2, size, size);
            }

            // The label floats 3.72 blocks above the base. The negated test also skips a NaN
            // depth.
            CameraPoint label = camera.project(rift.x(), rift.y() + 3.72, rift.z());
            if (!(label.depth > NEAR_PLANE)) continue;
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
        graphics.setStroke(new BasicStroke(1.0F));
    }

    /**
     * Rounds up to whole seconds and never goes below zero: 75.2 seconds prints as 1:16 and -3 as
     * 0:00.
     */
    private static String formatRiftCountdown(double seconds) {
        int rounded = Math.max(0, (int) Math.ceil(seconds));
        return String.format(Locale.ROOT, "%d:%02d", rounded / 60, rounded % 60);
    }

    /**
     * Bit mixer that spreads any input over all 64 bits with xor-shifts and odd multipliers. The
     * same input always gives the same output, which keeps weather and rift effects repeatable for
     * a given tick.
     */
    private static long weatherHash(long value) {
        value ^= value >>> 30;
        value *= -4658895280553007687L;
        value ^= value >>> 27;
        value *= -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    /**
     * Draws overlays in painter's order: rifts, remote and NPC names, dropped items, then the
     * block outline or placement ghost, mining cracks and the debug shapes on top.
     */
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
        // A placeable full cube gets a translucent ghost at the placement cell in FULL_3D mode,
        // and a visible-edges box there in the other modes. Anything else outlines the targeted
        // block itself, with only visible edges in VISIBLE_EDGES mode.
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
        // Cracks are drawn in every outline mode, including OFF.
        drawMiningCracks(graphics, camera, target, blockBreakProgress);
        if (raycastDebugVisible) {
            drawRaycastDebug(graphics, camera, player, target);
        }
        if (collisionBoxesVisible) {
            drawCollisionBoxes(graphics, camera, world, player);
        }
    }

    /**
     * Draws dropped items as flat icons at their projected positions, bobbing a little, with a
     * stack count when there is room.
     */
    private void drawDroppedItems(Graphics2D graphics, World world, Camera camera) {
        List<DroppedItemSnapshot> items = new ArrayList<>(world.droppedItems());
        // Sorting by negative squared distance draws far items first, so nearer icons cover them.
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

            // The bob is ±0.06 blocks, and the item id offsets its phase so neighbouring drops do
            // not move in step.
            double bob = Math.sin(animationSeconds * 3.2 + item.id() * 0.71) * 0.06;
            Vec3 center = new Vec3(item.x(), item.y() + bob, item.z());
            CameraPoint projected = camera.project(center.x(), center.y(), center.z());
            // Items behind the near plane or more than 48 pixels off screen are skipped before the
            // line-of-sight march, which is the more expensive test.
            if (projected.depth <= NEAR_PLANE
                || projected.x < -48 || projected.x > bufferWidth + 48
                || projected.y < -48 || projected.y > bufferHeight + 48) {
                continue;
            }
            if (!hasPlayerLineOfSight(world, camera.eye, center)) continue;

            // Icon size falls with depth and stays within 10..44 pixels: focal 469 at depth 5
            // gives round(140.7 / 5) = 28.
            int iconSize = Math.max(10, Math.min(44, (int) Math.round((camera.focal * 0.30) / projected.depth)));
            int iconX = projected.x - iconSize / 2;
            int iconY = projected.y - iconSize / 2;
            texturePack.drawItemIcon(graphics, item.item(), iconX, iconY, iconSize);
            // The count is shown only for stacks of two or more on icons at least 18 pixels wide.
            // It is drawn twice, the first time offset and dark as a shadow.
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

    /**
     * Draws a name and ping tag above each remote player who is within render distance and whose
     * body centre is in line of sight.
     */
    private void drawRemotePlayerNames(Graphics2D graphics, World world, Camera camera) {
        List<RemotePlayerView> views = new ArrayList<>(remotePlayers);
        // Farthest first by depth, so nearer tags are painted over farther ones.
        views.sort(Comparator.comparingDouble(view -> -camera.project(
            view.player().x(), view.player().y() + 0.9, view.player().z()).depth));
        for (RemotePlayerView view : views) {
            Player other = view.player();
            if (!withinEntityRenderDistance(world, camera, other)) continue;
            Vec3 center = new Vec3(other.x(), other.y() + 0.9, other.z());
            CameraPoint centerPoint = camera.project(center.x(), center.y(), center.z());
            if (centerPoint.depth <= NEAR_PLANE) continue;
            if (!hasPlayerLineOfSight(world, camera.eye, center)) continue;

            Vec3 label = new Vec3(other.x(), other.y() + 1.8 + 0.34, other.z());
            CameraPoint labelPoint = camera.project(label.x(), label.y(), label.z());
            if (!(labelPoint.depth > NEAR_PLANE)) continue;

            graphics.setFont(new Font("SansSerif", Font.BOLD, 13));
            int nameWidth = graphics.getFontMetrics().stringWidth(view.username());
            // A negative ping means unknown and is shown as dashes.
            String pingText = view.pingMilliseconds() < 0 ? "-- ms" : view.pingMilliseconds() + " ms";
            graphics.setFont(new Font("SansSerif", Font.PLAIN, 10));
            int pingWidth = graphics.getFontMetrics().stringWidth(pingText);
            int width = Math.max(nameWidth, pingWidth);
            int x = labelPoint.x - width / 2;
            int y = labelPoint.y;

            graphics.setColor(new Color(0, 0, 0, 150));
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
     * Grey when unknown, green up to 80 ms, yellow up to 160 ms, red above that.
     */
    private static Color pingColor(int pingMilliseconds) {
        if (pingMilliseconds < 0) return new Color(180, 190, 198);
        if (pingMilliseconds <= 80) return new Color(90, 225, 130);
        if (pingMilliseconds <= 160) return new Color(255, 210, 75);
        return new Color(255, 105, 95);
    }

    /**
     * Draws name tags only for farmer views; other entity types get none.
     */
    private void drawNpcNames(Graphics2D graphics, World world, Camera camera) {
        for (NpcRenderView view : npcRenderViews.values()) {
            if (view.type() != EntityType.FARMER) continue;
            Player npc = view.player();
            if (!withinEntityRenderDistance(world, camera, npc)) continue;
            Vec3 center = new Vec3(npc.x(), npc.y() + 0.9, npc.z());
            CameraPoint centerPoint = camera.project(center.x(), center.y(), center.z());
            if (centerPoint.depth <= NEAR_PLANE || !hasPlayerLineOfSight(world, camera.eye, center)) continue;
            Vec3 label = new Vec3(npc.x(), npc.y() + 1.8 + 0.34, npc.z());
            CameraPoint labelPoint = camera.project(label.x(), label.y(), label.z());
            if (labelPoint.depth <= NEAR_PLANE) continue;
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
     * Tests a horizontal circle against the render distance in blocks. Height is ignored, so
     * entities far above or below still count.
     */
    private static boolean withinEntityRenderDistance(World world, Camera camera, Player entity) {
        double dx = entity.x() - camera.eye.x();
        double dz = entity.z() - camera.eye.z();
        double distance = world.settings().renderDistanceChunks() * 16;
        return dx * dx + dz * dz <= distance * distance;
    }

   /**
    * Returns a cached 32×32 image for the item, or null for a null, blank or unknown id. A
    * placeable full cube shows its north-face texture scaled to fill the image; any other item
    * uses its icon inset by one pixel.
    */
   private BufferedImage heldItemTexture(String itemId) {
      if (itemId != null && !itemId.isBlank()) {
         ItemDefinition item = ItemRegistry.find(itemId).orElse(null);
         if (item == null) {
            return null;
         }
         return this.heldItemTextureCache.computeIfAbsent(item.id(), (ignored) -> {
            BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
            Graphics2D itemGraphics = image.createGraphics();
            itemGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            itemGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            BlockType placementBlock = item.placementBlock();
            // Placeable cubes show their block texture; everything else uses its item icon
            if (placementBlock != BlockType.AIR && placementBlock.fullCubeModel()) {
               itemGraphics.drawImage(this.texturePack.textureImage(placementBlock, BlockFace.NORTH), 0, 0, image.getWidth(), image.getHeight(), null);
            } else {
               this.texturePack.drawItemIcon(itemGraphics, item, 1, 1, 30);
            }
            itemGraphics.dispose();
            return image;
         });
      } else {
         return null;
      }
   }

   /**
    * Marches from origin to target in 0.18 block steps and reports the view blocked at the first
    * sample inside an opaque block. The first 0.35 and last 0.45 blocks are not sampled, so blocks
    * at the eye or around the target do not count. At a distance of 1.0 only the samples at 0.35
    * and 0.53 are checked.
    */
   private static boolean hasPlayerLineOfSight(World world, Vec3 origin, Vec3 target) {
      Vec3 offset = target.subtract(origin);
      double distance = offset.length();
      if (distance <= 0.5) {
         return true;
      }
      Vec3 direction = offset.multiply(1.0 / distance);
      // March along the ray, skipping the ends near origin and target
      for(double travelled = 0.35; travelled < distance - 0.45; travelled += 0.18) {
         Vec3 point = origin.add(direction.multiply(travelled));
         if (world.getBlock((int)Math.floor(point.x()), (int)Math.floor(point.y()), (int)Math.floor(point.z())).opaque()) {
            return false;
         }
      }
      return true;
   }

   /**
    * Computes everything that defines the software image. It then either reuses the last image
    * when the key matches, or clears the buffers and queues the whole scene as triangles.
    * Rasterizing is left to the caller.
    */
   private PreparedScene prepareScene(World world, Player player, int width, int height, double actionSwing, CameraMode cameraMode, boolean shadowsEnabled, boolean particlesEnabled, boolean fogEnabled, boolean reuseWhenUnchanged) {
      this.ensureRenderBuffers(width, height);
      this.rebuildMeshes(world, player);
      Camera camera = cameraFor(world, player, cameraMode, width, height);
      boolean underwater = isCameraUnderwater(world, camera);
      DaylightProfile daylightProfile = daylightProfile(world);
      Vec3 sunDirection = sunDirection(world.dayPhase());
      // Daylight changes the key 512 times per day cycle, while face shadows are recomputed only
      // 128 times.
      long daylightBucket = (long)Math.floor(world.dayPhase() * 512.0);
      int shadowBucket = (int)Math.floor(world.dayPhase() * 128.0);
      // When torches or turbines are near, the animation bucket advances every 50 ms and so forces
      // a rebuild that often. Otherwise it stays 0 and leaves the key unchanged.
      long torchAnimationBucket = hasAnimatedTorchOrTurbine(player, world.settings().renderDistanceChunks()) ? System.nanoTime() / 50000000L : 0L;
      double maxDistance = world.settings().renderDistanceChunks() * 16;
      this.activeHeadlights = collectTruckHeadlights(world, camera, maxDistance);
      SceneKey sceneKey = new SceneKey(world, camera, this.meshDisplayRevision, world.physicsRevision(), world.electricityRenderRevision(), world.settings().renderDistanceChunks(), world.settings().loadDistanceChunks(), cameraMode, cameraMode == CameraMode.FIRST_PERSON ? 0.0 : player.pitchDegrees(), cameraMode == CameraMode.FIRST_PERSON ? 0.0 : player.bodyYawDegrees(), cameraMode == CameraMode.FIRST_PERSON ? 0.0 : player.bobPhase(), cameraMode == CameraMode.FIRST_PERSON ? 0.0 : player.movementAmount(), cameraMode == CameraMode.FIRST_PERSON ? 0.0 : actionSwing, cameraMode == CameraMode.FIRST_PERSON ? 0 : (int)Math.ceil(player.hurtFlash() * 4.0), player.pose(), underwater, daylightBucket, shadowsEnabled, torchAnimationBucket, headlightRevision(this.activeHeadlights), particlesEnabled, fogEnabled);
      if (reuseWhenUnchanged && sceneKey.equals(this.lastSceneKey)) {
         return new PreparedScene(camera, underwater, false);
      } else {
         // triangleCount must be zero before renderVisibleFaces queues new triangles, or old
         // triangles would be drawn again.
         this.clearRenderBuffers(underwater, camera, daylightProfile, world);
         this.triangleCount = 0;
         // Same fog rule as prepareGpuFrame.
         double fogDistance = underwater ? Math.min(40.0, maxDistance) : (fogEnabled ? maxDistance : maxDistance * 100.0);
         // Multiplying the bucket by 0.05 turns the 50 ms steps back into seconds, so torch and
         // turbine motion moves in those steps.
         this.renderVisibleFaces(world, player, camera, width, height, fogDistance, underwater, daylightProfile, sunDirection, shadowBucket, shadowsEnabled, particlesEnabled, torchAnimationBucket * 0.05);
         this.lastSceneKey = sceneKey;
         return new PreparedScene(camera, underwater, true);
      }
   }

   /**
    * Reallocates every buffer when the size changes and does nothing otherwise. The new buffers
    * are empty, so the scene key is dropped and the next frame rebuilds.
    */
   private void ensureRenderBuffers(int width, int height) {
      if (this.worldImage == null || this.bufferWidth != width || this.bufferHeight != height) {
         this.bufferWidth = width;
         this.bufferHeight = height;
         this.worldImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
         this.playerImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
         this.cloudImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
         this.colorBuffer = ((DataBufferInt)this.worldImage.getRaster().getDataBuffer()).getData();
         this.playerBuffer = ((DataBufferInt)this.playerImage.getRaster().getDataBuffer()).getData();
         this.cloudBuffer = ((DataBufferInt)this.cloudImage.getRaster().getDataBuffer()).getData();
         this.inverseDepthBuffer = new float[width * height];
         this.playerInverseDepthBuffer = new float[width * height];
         this.playerGpuDepthBuffer = new float[width * height];
         // 1.0 is the GPU's far plane, so a fresh layer holds no entity depth anywhere.
         Arrays.fill(this.playerGpuDepthBuffer, 1.0F);
         this.translucentDepthBuffer = new float[width * height];
         this.translucentColorBuffer = new int[width * height];
         this.farTranslucentDepthBuffer = new float[width * height];
         this.farTranslucentColorBuffer = new int[width * height];
         this.translucentMinimumX = new int[height];
         this.translucentMaximumX = new int[height];
         // Each row starts empty, with its minimum past the right edge and its maximum before the
         // left edge.
         Arrays.fill(this.translucentMinimumX, width);
         Arrays.fill(this.translucentMaximumX, -1);
         // Division by 16, rounded up: a width of 1280 gives 80 columns and 1281 gives 81.
         this.occlusionTileColumns = width + OCCLUSION_TILE_SIZE - 1 >> OCCLUSION_TILE_SHIFT;
         int occlusionTileRows = height + OCCLUSION_TILE_SIZE - 1 >> OCCLUSION_TILE_SHIFT;
         int occlusionTileCount = this.occlusionTileColumns * occlusionTileRows;
         this.occlusionTileMinimumDepth = new float[occlusionTileCount];
         this.resetPlayerLayerBounds();
         this.resetPlayerUploadBounds();
         this.lastSceneKey = null;
         this.skyRowColors = new int[height];
      }
   }

   /**
    * Paints the background, then resets the world and translucent depth and the occlusion tiles.
    * Underwater the fill is flat. Otherwise it is a vertical sky gradient with either the
    * ring-world sky or the sun and moon painted over it.
    */
   private void clearRenderBuffers(boolean underwater, Camera camera, DaylightProfile daylightProfile, World world) {
      if (underwater) {
         Arrays.fill(this.colorBuffer, UNDERWATER_FOG_COLOR);
      } else {
         for(int y = 0; y < this.bufferHeight; ++y) {
            // The colour of each row is saved for fog. Underwater, the rows keep their old values,
            // which are not read while underwater.
            int skyColor = skyColorAt(y, this.bufferHeight, daylightProfile);
            this.skyRowColors[y] = skyColor;
            Arrays.fill(this.colorBuffer, y * this.bufferWidth, (y + 1) * this.bufferWidth, skyColor);
         }

         if (world.dimension() == WorldDimension.RINGWORLD) {
            this.drawRingWorldSky(camera, world.settings().seed());
         } else {
            this.drawCelestialBodies(camera, daylightProfile, world.dayPhase());
         }
      }

      // Zero inverse depth marks sky, which the cloud layer tests when deciding where to draw.
      Arrays.fill(this.inverseDepthBuffer, 0.0F);
      this.clearTranslucentBuffers();
      // No tile starts out occluded.
      Arrays.fill(this.occlusionTileMinimumDepth, 0.0F);
   }

   /**
    * Only the depth buffers need clearing, because compositing reads a colour only where the
    * matching depth is above zero. The row bounds limit the clearing to the span actually used.
    */
   private void clearTranslucentBuffers() {
      for(int y = 0; y < this.bufferHeight; ++y) {
         int minX = this.translucentMinimumX[y];
         int maxX = this.translucentMaximumX[y];
         if (minX <= maxX) {
            int startIndex = y * this.bufferWidth + minX;
            int endIndex = y * this.bufferWidth + maxX + 1;
            Arrays.fill(this.translucentDepthBuffer, startIndex, endIndex, 0.0F);
            Arrays.fill(this.farTranslucentDepthBuffer, startIndex, endIndex, 0.0F);
         }

         this.translucentMinimumX[y] = this.bufferWidth;
         this.translucentMaximumX[y] = -1;
      }

   }

   /**
    * Tests the block that contains the eye, so a camera just above the water surface counts as
    * dry.
    */
   private static boolean isCameraUnderwater(World world, Camera camera) {
      return world.getBlock((int)Math.floor(camera.eye.x()), (int)Math.floor(camera.eye.y()), (int)Math.floor(camera.eye.z())) == BlockType.WATER;
   }

   /**
    * Puts about 23 percent of the tint colour over every pixel, sky included.
    */
   private void applyUnderwaterTint() {
      for(int index = 0; index < this.colorBuffer.length; ++index) {
         this.colorBuffer[index] = blendColor(UNDERWATER_TINT_COLOR, this.colorBuffer[index], 58);
      }

   }

   /**
    * First person uses the player's eye. Third person orbits a pivot above the feet whose height
    * depends on pose, 4.4 blocks behind it or, in front mode, ahead of it, and ray-casts toward
    * that spot so walls pull the camera in. A hit at 2.0 blocks places the camera at 1.78, and
    * very close hits still keep it 0.45 away. Lying poses cast from 0.52 higher but still look at
    * the lower pivot.
    */
   private static Camera cameraFor(World world, Player player, CameraMode cameraMode, int width, int height) {
      if (cameraMode == CameraMode.FIRST_PERSON) {
         return Camera.from(player, width, height);
      } else {
         double pivotHeight = switch(player.pose()) {
            case STANDING -> 1.35;
            case SITTING -> 1.02;
            case LYING -> 0.62;
         };
         Vec3 pivot = new Vec3(player.x(), player.y() + pivotHeight, player.z());
         Vec3 collisionPivot = player.pose() == PlayerPose.LYING ? pivot.add(new Vec3(0.0, 0.52, 0.0)) : pivot;
         Vec3 viewDirection = player.forwardVector();
         Vec3 desiredOffset = cameraMode == CameraMode.THIRD_PERSON_FRONT ? viewDirection.multiply(4.4) : viewDirection.multiply(-4.4);
         double desiredDistance = desiredOffset.length();
         Vec3 offsetDirection = desiredOffset.normalize();
         RaycastHit cameraHit = world.raycast(collisionPivot, offsetDirection, desiredDistance);
         double cameraDistance = cameraHit.hit() ? Math.max(0.45, cameraHit.distance() - 0.22) : desiredDistance;
         Vec3 cameraPosition = collisionPivot.add(offsetDirection.multiply(cameraDistance));
         return Camera.lookAt(cameraPosition, pivot, width, height);
      }
   }

   /**
    * Accepts finished builds and rebuilds priority chunks in place. It then queues new
    * asynchronous builds for dirty or missing chunks within the render radius, nearest first,
    * until the pending limit is reached.
    */
   private void rebuildMeshes(World world, Player player) {
      this.integrateCompletedMeshes(world);
      this.rebuildPriorityPhysicsMeshes(world);
      ChunkPos playerChunk = ChunkPos.fromBlock((int)Math.floor(player.x()), (int)Math.floor(player.z()));
      int meshRadius = world.settings().renderDistanceChunks();
      List<Chunk> candidates = new ArrayList<>();

      for(Chunk chunk : world.loadedChunks()) {
         int dx = Math.abs(chunk.position().x() - playerChunk.x());
         int dz = Math.abs(chunk.position().z() - playerChunk.z());
         if (dx <= meshRadius && dz <= meshRadius) {
            ChunkMesh cached = this.meshCache.get(chunk.position());
            // Skipped when a clean mesh already exists or a build is already running; a dirty
            // chunk with a running build waits for that result.
            if (cached != null && !chunk.dirty() || this.meshBuildTasks.containsKey(chunk.position())) {
               continue;
            }
            candidates.add(chunk);
         }
      }

      // Nearest chunks first
      candidates.sort(Comparator.comparingInt((candidate) -> {
         int dx = candidate.position().x() - playerChunk.x();
         int dz = candidate.position().z() - playerChunk.z();
         return dx * dx + dz * dz;
      }));
      int maximumPendingMeshes = this.workers.parallelism() * PENDING_MESHES_PER_WORKER;

      for(Chunk chunk : candidates) {
         if (this.meshBuildTasks.size() >= maximumPendingMeshes) {
            break;
         }

         // The worker task is given only the snapshot, never the live chunk. A null snapshot means
         // the chunk cannot be meshed now, and it is tried again on a later frame.
         ChunkMeshSnapshot snapshot = world.snapshotChunkForMeshing(chunk.position());
         if (snapshot != null) {
            // The epoch and request id are captured on the calling thread, so the result can later
            // be matched against the state at submission.
            long epoch = this.meshEpoch;
            long requestId = ++this.nextMeshRequestId;
            // Both success and failure post a result, so integrateCompletedMeshes always removes
            // the task entry and the chunk can be queued again instead of looking busy forever.
            Future<?> future = this.workers.submit(() -> {
               try {
                  ChunkMesh builtMesh = this.buildMesh(snapshot);
                  this.completedMeshBuilds.add(new MeshBuildResult(snapshot.position(), snapshot.revision(), builtMesh, epoch, requestId, null));
               } catch (RuntimeException exception) {
                  this.completedMeshBuilds.add(new MeshBuildResult(snapshot.position(), snapshot.revision(), null, epoch, requestId, exception));
               }

            });
            // Registering the build marks the chunk busy, so later frames do not queue a second
            // build for it.
            this.meshBuildTasks.put(chunk.position(), new InFlightMeshBuild(requestId, future));
         }
      }
   }

   /**
    * Builds chunks flagged for priority physics synchronously, so they appear this frame. Any
    * running asynchronous build for the chunk is cancelled and its entry removed; when that
    * build's result arrives it finds no matching entry and is ignored.
    */
   private void rebuildPriorityPhysicsMeshes(World world) {
      for(Chunk chunk : world.loadedChunks()) {
         if (chunk.dirty() && world.needsPriorityPhysicsMesh(chunk.position())) {
            InFlightMeshBuild inFlight = this.meshBuildTasks.remove(chunk.position());
            if (inFlight != null) {
               inFlight.future.cancel(true);
            }

            ChunkMeshSnapshot snapshot = world.snapshotChunkForMeshing(chunk.position());
            if (snapshot != null) {
               ChunkMesh mesh = this.buildMesh(snapshot);
               // The mesh is kept only when clearChunkDirty accepts the snapshot's revision.
               // Otherwise the mesh is dropped and the priority flag is left set.
               if (world.clearChunkDirty(snapshot.position(), snapshot.revision())) {
                  this.meshCache.put(snapshot.position(), mesh);
                  ++this.meshDisplayRevision;
                  world.clearPriorityPhysicsMesh(snapshot.position());
               }
            }
         }
      }

   }

   /**
    * Drains the result queue. A result is accepted only if it is the latest request for its chunk,
    * carries the current epoch, holds a mesh, and has a revision that clearChunkDirty accepts.
    */
   private void integrateCompletedMeshes(World world) {
      MeshBuildResult result;
      while((result = this.completedMeshBuilds.poll()) != null) {
         InFlightMeshBuild inFlight = this.meshBuildTasks.get(result.position);
         // Only accept the result of the latest request for this chunk
         if (inFlight != null && inFlight.requestId == result.requestId) {
            this.meshBuildTasks.remove(result.position);
            if (result.error != null) {
               System.err.println("Could not build mesh " + result.position + ": " + result.error.getMessage());
            } else if (result.epoch == this.meshEpoch && result.mesh != null && world.clearChunkDirty(result.position, result.revision)) {
               this.meshCache.put(result.position, result.mesh);
               ++this.meshDisplayRevision;
            }
         }
      }

   }

   /**
    * Cancels every running build and empties both the task map and the result queue. Results
    * posted after this point are filtered out by the epoch.
    */
   private void cancelMeshBuilds() {
      for(InFlightMeshBuild build : this.meshBuildTasks.values()) {
         build.future.cancel(true);
      }

      this.meshBuildTasks.clear();
      this.completedMeshBuilds.clear();
   }

   /**
    * Builds one chunk from a snapshot: greedy quads for full-cube faces along each axis pair, then
    * individual geometry for plants, doors, torches, utilities and furniture. A chunk with no
    * occupied layers gives an empty mesh. The lists are copied into unmodifiable lists before the
    * mesh is returned.
    */
   private ChunkMesh buildMesh(ChunkMeshSnapshot snapshot) {
      List<MeshFace> faces = new ArrayList<>(384);
      List<GpuTorch> torches = new ArrayList<>();
      List<GpuWindTurbine> windTurbines = new ArrayList<>();
      if (snapshot.minOccupiedY() > snapshot.maxOccupiedY()) {
         return new ChunkMesh(snapshot.position(), List.of(), List.of(), List.of());
      } else {
         // Chunk-local coordinates plus these bases give world block coordinates.
         int baseX = snapshot.position().x() * 16;
         int baseZ = snapshot.position().z() * 16;
         this.buildHorizontalFaces(snapshot, faces, baseX, baseZ);
         this.buildNorthSouthFaces(snapshot, faces, baseX, baseZ);
         this.buildEastWestFaces(snapshot, faces, baseX, baseZ);
         this.buildCustomModelFaces(snapshot, faces, torches, windTurbines, baseX, baseZ);
         return new ChunkMesh(snapshot.position(), List.copyOf(faces), List.copyOf(torches), List.copyOf(windTurbines));
      }
   }

   /**
    * For each occupied layer, builds a 16×16 mask of exposed top faces and merges equal cells into
    * quads, then does the same for bottom faces. Mask X is world X and mask Y is world Z.
    */
   private void buildHorizontalFaces(ChunkMeshSnapshot snapshot, List<MeshFace> faces, int baseX, int baseZ) {
      int size = 16;
      FaceMaterial[] mask = new FaceMaterial[size * size];

      for(int y = snapshot.minOccupiedY(); y <= snapshot.maxOccupiedY(); ++y) {
         Arrays.fill(mask, null);

         for(int localZ = 0; localZ < size; ++localZ) {
            for(int localX = 0; localX < size; ++localX) {
               BlockType block = snapshot.getBlock(localX, y, localZ);
               // A top face is kept only for a renderable full cube whose upper neighbour leaves
               // it exposed.
               if (block.renderable() && block.fullCubeModel() && isFaceExposed(block, snapshot.getBlock(localX, y + 1, localZ))) {
                  mask[localZ * size + localX] = faceMaterial(snapshot, block, localX, y, localZ, BlockFace.TOP);
               }
            }
         }

         int blockY = y;
         this.mergeMask(mask, size, size, (faceX, faceZ, width, depth, material) -> {
            faces.add(createHorizontalFace(BlockFace.TOP, material, baseX + faceX, blockY, baseZ + faceZ, width, depth));
         });
         // Cleared again so the bottom pass does not inherit cells, although mergeMask already
         // empties every cell it consumes.
         Arrays.fill(mask, null);

         for(int localZ = 0; localZ < size; ++localZ) {
            for(int localX = 0; localX < size; ++localX) {
               BlockType block = snapshot.getBlock(localX, y, localZ);
               if (block.renderable() && block.fullCubeModel() && isFaceExposed(block, snapshot.getBlock(localX, y - 1, localZ))) {
                  mask[localZ * size + localX] = faceMaterial(snapshot, block, localX, y, localZ, BlockFace.BOTTOM);
               }
            }
         }

         this.mergeMask(mask, size, size, (faceX, faceZ, width, depth, material) -> {
            faces.add(createHorizontalFace(BlockFace.BOTTOM, material, baseX + faceX, blockY, baseZ + faceZ, width, depth));
         });
      }

   }

   /**
    * For each Z slice, builds a mask of X by occupied height for exposed north faces and merges
    * it, then repeats for south faces. Neighbours one step outside the chunk are read through the
    * snapshot.
    */
   private void buildNorthSouthFaces(ChunkMeshSnapshot snapshot, List<MeshFace> faces, int baseX, int baseZ) {
      int size = 16;
      int minY = snapshot.minOccupiedY();
      // Only the occupied height range is scanned, and mask row 0 is minOccupiedY.
      int height = snapshot.maxOccupiedY() - minY + 1;
      FaceMaterial[] mask = new FaceMaterial[size * height];

      for(int localZ = 0; localZ < size; ++localZ) {
         Arrays.fill(mask, null);

         for(int yIndex = 0; yIndex < height; ++yIndex) {
            int y = minY + yIndex;

            for(int localX = 0; localX < size; ++localX) {
               BlockType block = snapshot.getBlock(localX, y, localZ);
               if (block.renderable() && block.fullCubeModel() && isFaceExposed(block, snapshot.getBlock(localX, y, localZ - 1))) {
                  mask[yIndex * size + localX] = faceMaterial(snapshot, block, localX, y, localZ, BlockFace.NORTH);
               }
            }
         }

         int blockZ = baseZ + localZ;
         this.mergeMask(mask, size, height, (faceX, faceY, width, faceHeight, material) -> {
            faces.add(createNorthSouthFace(BlockFace.NORTH, material, baseX + faceX, minY + faceY, blockZ, width, faceHeight));
         });
         Arrays.fill(mask, null);

         for(int yIndex = 0; yIndex < height; ++yIndex) {
            int y = minY + yIndex;

            for(int localX = 0; localX < size; ++localX) {
               BlockType block = snapshot.getBlock(localX, y, localZ);
               if (block.renderable() && block.fullCubeModel() && isFaceExposed(block, snapshot.getBlock(localX, y, localZ + 1))) {
                  mask[yIndex * size + localX] = faceMaterial(snapshot, block, localX, y, localZ, BlockFace.SOUTH);
               }
            }
         }

         this.mergeMask(mask, size, height, (faceX, faceY, width, faceHeight, material) -> {
            faces.add(createNorthSouthFace(BlockFace.SOUTH, material, baseX + faceX, minY + faceY, blockZ, width, faceHeight));
         });
      }

   }

    /**
     * Meshes exposed east and west wall faces of full-cube blocks, merging same-material
     * rectangular regions of each X slice into larger quads.
     */
    private void buildEastWestFaces(ChunkMeshSnapshot snapshot, List<MeshFace> faces, int baseX, int baseZ) {
        final int size = 16;
        int minY = snapshot.minOccupiedY();
        int height = snapshot.maxOccupiedY() - minY + 1;
        FaceMaterial[] mask = new FaceMaterial[size * height];

        // Same scheme as the north and south pass, but the slices run along X and the mask's
        // columns are Z.
        for (int localX = 0; localX < size; localX++) {
            Arrays.fill(mask, null);
            for (int yIndex = 0; yIndex < height; yIndex++) {
                int y = minY + yIndex;
                for (int localZ = 0; localZ < size; localZ++) {
                    BlockType block = snapshot.getBlock(localX, y, localZ);
                    // West faces test the neighbour at localX - 1, east faces the one at localX +
                    // 1.
                    if (!block.renderable() || !block.fullCubeModel() || !isFaceExposed(block, snapshot.getBlock(localX - 1, y, localZ))) {
                        continue;
                    }

                    mask[yIndex * size + localZ] = faceMaterial(snapshot, block, localX, y, localZ, BlockFace.WEST);
                }
            }
            int blockX = baseX + localX;
            mergeMask(mask, size, height, (localZ, yOffset, depth, faceHeight, material) ->
                    faces.add(createEastWestFace(BlockFace.WEST, material, blockX, minY + yOffset, baseZ + localZ, depth, faceHeight)));

            Arrays.fill(mask, null);
            for (int yIndex = 0; yIndex < height; yIndex++) {
                int y = minY + yIndex;
                for (int localZ = 0; localZ < size; localZ++) {
                    BlockType block = snapshot.getBlock(localX, y, localZ);
                    if (!block.renderable() || !block.fullCubeModel() || !isFaceExposed(block, snapshot.getBlock(localX + 1, y, localZ))) {
                        continue;
                    }

                    mask[yIndex * size + localZ] = faceMaterial(snapshot, block, localX, y, localZ, BlockFace.EAST);
                }
            }
            mergeMask(mask, size, height, (localZ, yOffset, depth, faceHeight, material) ->
                    faces.add(createEastWestFace(BlockFace.EAST, material, blockX, minY + yOffset, baseZ + localZ, depth, faceHeight)));
        }
    }

    /**
     * Walks every cell of the occupied range and adds geometry for blocks that are not drawn as
     * full cubes. Because this is an else-if chain, a block that matches several tests is handled
     * only by the first.
     */
    private void buildCustomModelFaces(
            ChunkMeshSnapshot snapshot,
            List<MeshFace> faces,
            List<GpuTorch> torches,
            List<GpuWindTurbine> windTurbines,
            int baseX,
            int baseZ
    ) {
        final int size = 16;
        for (int y = snapshot.minOccupiedY(); y <= snapshot.maxOccupiedY(); y++) {
            for (int localZ = 0; localZ < size; localZ++) {
                for (int localX = 0; localX < size; localX++) {
                    BlockType block = snapshot.getBlock(localX, y, localZ);
                    int worldX = baseX + localX;
                    int worldZ = baseZ + localZ;
                    if (block.isCrossPlant()) {
                        addCrossPlantFaces(faces, modelMaterial(snapshot, block, localX, y, localZ), worldX, y, worldZ);
                    } else if (block == BlockType.CACTUS) {
                        addCactusFaces(faces, modelMaterial(snapshot, block, localX, y, localZ), worldX, y, worldZ);
                    } else if (block.isDoorBlock()) {
                        addDoorFaces(faces, modelMaterial(snapshot, block, localX, y, localZ), worldX, y, worldZ);
                    } else if (block.isTorchBlock()) {
                        addTorchFaces(faces, torches, modelMaterial(snapshot, block, localX, y, localZ), worldX, y, worldZ);
                    } else if (block.isPowerLine()) {
                        addConnectedPowerLineFaces(snapshot, faces, modelMaterial(snapshot, block, localX, y, localZ), localX, y, localZ, worldX, worldZ);
                    } else if (block.isUtilityModelBlock()) {
                        if (block.isWindTurbine()) {
                            // The turbine's base goes into the mesh, and its position is recorded
                            // so the blades can be animated each frame.
                            windTurbines.add(new GpuWindTurbine(worldX, y, worldZ, block.windTurbineFacing()));
                        }
                        addUtilityFaces(faces, modelMaterial(snapshot, block, localX, y, localZ), worldX, y, worldZ);
                    } else if (block.isFurnitureBlock()) {
                        addFurnitureFaces(faces, modelMaterial(snapshot, block, localX, y, localZ), worldX, y, worldZ);
                    }
                }
            }
        }
    }

    /**
     * Light for a cube face is read from the cell the face looks into, because the solid cell
     * itself is unlit: a top face at y = 10 uses the light at y = 11. Block light takes the
     * brighter of the block's own emission and the neighbour's light, and encodeBlockLight then
     * picks warm or white.
     */
    private static FaceMaterial faceMaterial(ChunkMeshSnapshot snapshot, BlockType block, int localX, int y, int localZ, BlockFace face) {
        int lightX = localX + face.deltaX();
        int lightY = y + face.deltaY();
        int lightZ = localZ + face.deltaZ();
        return cachedFaceMaterial(block, snapshot.getSkyLight(lightX, lightY, lightZ), encodeBlockLight(
                Math.max(block.emittedLight(), snapshot.getBlockLight(lightX, lightY, lightZ)),
                Math.max(block.emittedWhiteLight(), snapshot.getWhiteBlockLight(lightX, lightY, lightZ))
        ));
    }

    /**
     * Non-cube models sit inside their own cell, so light is read there, with sky light raised to
     * that of the cell above.
     */
    private static FaceMaterial modelMaterial(ChunkMeshSnapshot snapshot, BlockType block, int localX, int y, int localZ) {
        return cachedFaceMaterial(block, Math.max(snapshot.getSkyLight(localX, y, localZ), snapshot.getSkyLight(localX, y + 1, localZ)), encodeBlockLight(
                Math.max(block.emittedLight(), snapshot.getBlockLight(localX, y, localZ)),
                Math.max(block.emittedWhiteLight(), snapshot.getWhiteBlockLight(localX, y, localZ))
        ));
    }

    /**
     * Two planes cross through the cell centre, and each is emitted twice with opposite windings
     * and face labels, so back-face culling always leaves one side visible.
     */
    private void addCrossPlantFaces(List<MeshFace> faces, FaceMaterial material, int x, int y, int z) {
        double northSouthZ = z + 0.5;
        faces.add(createMeshFace(new double[]{x + 1.0, y, northSouthZ, x + 1.0, y + 1.0, northSouthZ, x, y + 1.0, northSouthZ, x, y, northSouthZ}, BlockFace.NORTH, material));
        faces.add(createMeshFace(new double[]{x, y, northSouthZ, x, y + 1.0, northSouthZ, x + 1.0, y + 1.0, northSouthZ, x + 1.0, y, northSouthZ}, BlockFace.SOUTH, material));
        double eastWestX = x + 0.5;
        faces.add(createMeshFace(new double[]{eastWestX, y, z + 1.0, eastWestX, y + 1.0, z + 1.0, eastWestX, y + 1.0, z, eastWestX, y, z}, BlockFace.EAST, material));
        faces.add(createMeshFace(new double[]{eastWestX, y, z, eastWestX, y + 1.0, z, eastWestX, y + 1.0, z + 1.0, eastWestX, y, z + 1.0}, BlockFace.WEST, material));
    }

    /**
     * A box inset by 1/16 on each horizontal side, at full height.
     */
    private void addCactusFaces(List<MeshFace> faces, FaceMaterial material, int x, int y, int z) {
        double inset = 1.0 / 16.0;
        addBoxFaces(faces, material, x + inset, y, z + inset, x + 1.0 - inset, y + 1.0, z + 1.0 - inset);
    }

    /**
     * Picks the model for the utility block and then always adds its electric connector knobs, so
     * block types with no case still get connectors.
     */
    private void addUtilityFaces(List<MeshFace> faces, FaceMaterial material, int x, int y, int z) {
        switch (material.block) {
            case POWER_POLE -> addBoxFaces(faces, material, x + 0.38, y, z + 0.38, x + 0.62, y + 1.0, z + 0.62);
            case POWER_CROSSARM_X -> {
                addBoxFaces(faces, material, x + 0.38, y, z + 0.38, x + 0.62, y + 1.0, z + 0.62);
                addBoxFaces(faces, material, x + 0.04, y + 0.58, z + 0.4, x + 0.96, y + 0.74, z + 0.6);
                // The insulators reuse the crossarm's light with a different texture.
                FaceMaterial insulator = furnitureMaterial(material, BlockType.LIGHT_GRAY_WOOL);
                addBoxFaces(faces, insulator, x + 0.17, y + 0.72, z + 0.43, x + 0.27, y + 0.92, z + 0.57);
                addBoxFaces(faces, insulator, x + 0.73, y + 0.72, z + 0.43, x + 0.83, y + 0.92, z + 0.57);
            }
            case POWER_CROSSARM_Z -> {
                addBoxFaces(faces, material, x + 0.38, y, z + 0.38, x + 0.62, y + 1.0, z + 0.62);
                addBoxFaces(faces, material, x + 0.4, y + 0.58, z + 0.04, x + 0.6, y + 0.74, z + 0.96);
                FaceMaterial insulator = furnitureMaterial(material, BlockType.LIGHT_GRAY_WOOL);
                addBoxFaces(faces, insulator, x + 0.43, y + 0.72, z + 0.17, x + 0.57, y + 0.92, z + 0.27);
                addBoxFaces(faces, insulator, x + 0.43, y + 0.72, z + 0.73, x + 0.57, y + 0.92, z + 0.83);
            }
            case POWER_GENERATOR, POWER_GENERATOR_SOUTH, POWER_GENERATOR_EAST, POWER_GENERATOR_WEST ->
                    addPowerGeneratorFaces(faces, material, x, y, z);
            case BARREL -> addBarrelFaces(faces, material, x, y, z);
            case BROKEN_CART_X -> addBrokenCartFaces(faces, material, x, y, z, true);
            case BROKEN_CART_Z -> addBrokenCartFaces(faces, material, x, y, z, false);
            case LIGHT_BULB_FLOOR_OFF, LIGHT_BULB_FLOOR_ON -> {
                FaceMaterial metal = furnitureMaterial(material, BlockType.LIGHT_GRAY_WOOL);
                FaceMaterial glass = furnitureMaterial(material, BlockType.GLASS);
                FaceMaterial core = furnitureMaterial(material, material.block.lightBulbPowered() ? BlockType.WHITE_WOOL : BlockType.LIGHT_GRAY_WOOL);
                addBoxFaces(faces, metal, x + 0.34, y + 0.02, z + 0.34, x + 0.66, y + 0.15, z + 0.66);
                addBoxFaces(faces, metal, x + 0.2, y + 0.1, z + 0.24, x + 0.8, y + 0.18, z + 0.4);
                addBoxFaces(faces, metal, x + 0.44, y + 0.15, z + 0.44, x + 0.56, y + 0.3, z + 0.56);
                addBoxFaces(faces, glass, x + 0.29, y + 0.28, z + 0.29, x + 0.71, y + 0.7, z + 0.71);
                addBoxFaces(faces, core, x + 0.42, y + 0.38, z + 0.42, x + 0.58, y + 0.57, z + 0.58);
            }
            case LIGHT_BULB_CEILING_OFF, LIGHT_BULB_CEILING_ON -> {
                FaceMaterial metal = furnitureMaterial(material, BlockType.LIGHT_GRAY_WOOL);
                FaceMaterial glass = furnitureMaterial(material, BlockType.GLASS);
                FaceMaterial core = furnitureMaterial(material, material.block.lightBulbPowered() ? BlockType.WHITE_WOOL : BlockType.LIGHT_GRAY_WOOL);
                addBoxFaces(faces, metal, x + 0.34, y + 0.85, z + 0.34, x + 0.66, y + 0.98, z + 0.66);
                addBoxFaces(faces, metal, x + 0.2, y + 0.82, z + 0.24, x + 0.8, y + 0.9, z + 0.4);
                addBoxFaces(faces, metal, x + 0.44, y + 0.7, z + 0.44, x + 0.56, y + 0.85, z + 0.56);
                addBoxFaces(faces, glass, x + 0.29, y + 0.3, z + 0.29, x + 0.71, y + 0.72, z + 0.71);
                addBoxFaces(faces, core, x + 0.42, y + 0.43, z + 0.42, x + 0.58, y + 0.62, z + 0.58);
            }
            case POWER_SWITCH_OFF, POWER_SWITCH_ON, POWER_SWITCH_NORTH_OFF, POWER_SWITCH_NORTH_ON,
                 POWER_SWITCH_SOUTH_OFF, POWER_SWITCH_SOUTH_ON, POWER_SWITCH_EAST_OFF, POWER_SWITCH_EAST_ON,
                 POWER_SWITCH_WEST_OFF, POWER_SWITCH_WEST_ON -> addPowerSwitchFaces(faces, material, x, y, z);
            case POWER_COMBINER_TOP, POWER_COMBINER_BOTTOM, POWER_COMBINER_NORTH, POWER_COMBINER_SOUTH,
                 POWER_COMBINER_EAST, POWER_COMBINER_WEST, POWER_COMBINER_TOP_SOUTH, POWER_COMBINER_TOP_EAST,
                 POWER_COMBINER_TOP_WEST, POWER_COMBINER_BOTTOM_SOUTH, POWER_COMBINER_BOTTOM_EAST,
                 POWER_COMBINER_BOTTOM_WEST ->
                    addMountedPowerDeviceFaces(faces, material, x, y, z, true);
            case POWER_SPLITTER_TOP, POWER_SPLITTER_BOTTOM, POWER_SPLITTER_NORTH, POWER_SPLITTER_SOUTH,
                 POWER_SPLITTER_EAST, POWER_SPLITTER_WEST, POWER_SPLITTER_TOP_SOUTH, POWER_SPLITTER_TOP_EAST,
                 POWER_SPLITTER_TOP_WEST, POWER_SPLITTER_BOTTOM_SOUTH, POWER_SPLITTER_BOTTOM_EAST,
                 POWER_SPLITTER_BOTTOM_WEST ->
                    addMountedPowerDeviceFaces(faces, material, x, y, z, false);
            case POWER_BATTERY_NORTH, POWER_BATTERY_SOUTH, POWER_BATTERY_EAST, POWER_BATTERY_WEST,
                 POWER_BATTERY_CEILING -> addPowerBatteryFaces(faces, material, x, y, z);
            case WIND_TURBINE_NORTH, WIND_TURBINE_SOUTH, WIND_TURBINE_EAST, WIND_TURBINE_WEST ->
                    addWindTurbineBaseFaces(faces, material, x, y, z);
            default -> {
            }
        }
        addElectricConnectorFaces(faces, material, x, y, z);
    }

    /**
     * Three nested panel boxes mounted on the device's face: a dark body, a trim frame and a core.
     * The trim and core colours differ between combiners and splitters.
     */
    private void addMountedPowerDeviceFaces(List<MeshFace> faces, FaceMaterial material, int x, int y, int z, boolean combiner) {
        FaceMaterial body = furnitureMaterial(material, BlockType.BLACK_WOOL);
        FaceMaterial trim = furnitureMaterial(material, combiner ? BlockType.YELLOW_WOOL : BlockType.LIGHT_BLUE_WOOL);
        BlockFace face = material.block.mountedPowerFace();
        addMountedPanelBox(faces, body, face, x, y, z, 0.16, 0.84, 0.16, 0.84, 0.03, 0.17);
        addMountedPanelBox(faces, trim, face, x, y, z, 0.22, 0.78, 0.22, 0.78, 0.17, 0.23);
        FaceMaterial core = furnitureMaterial(material, combiner ? BlockType.ORANGE_WOOL : BlockType.CYAN_WOOL);
        addMountedPanelBox(faces, core, face, x, y, z, 0.40, 0.60, 0.36, 0.64, 0.23, 0.28);
    }

    /**
     * Places a box given by u and v across a face and a depth range measured from the cell side
     * that matches the mounting face. TOP measures up from the cell floor, BOTTOM down from the
     * ceiling, NORTH from the south edge, and so on.
     */
    private void addMountedPanelBox(List<MeshFace> faces, FaceMaterial material, BlockFace face, int x, int y, int z,
                                    double minimumU, double maximumU, double minimumV, double maximumV,
                                    double minimumDepth, double maximumDepth) {
        // On floors and ceilings the panel footprint is rotated to match the device's facing.
        if (face == BlockFace.TOP || face == BlockFace.BOTTOM) {
            // Floor and ceiling panels rotate their footprint by the device's facing. SOUTH turns
            // it 180 degrees, so u 0.1..0.3 becomes 0.7..0.9; EAST and WEST swap the axes for
            // quarter turns; NORTH keeps the footprint as given.
            double originalMinimumU = minimumU;
            double originalMaximumU = maximumU;
            double originalMinimumV = minimumV;
            double originalMaximumV = maximumV;
            switch (material.block.mountedPowerFacing()) {
                case SOUTH -> {
                    minimumU = 1.0 - originalMaximumU;
                    maximumU = 1.0 - originalMinimumU;
                    minimumV = 1.0 - originalMaximumV;
                    maximumV = 1.0 - originalMinimumV;
                }
                case EAST -> {
                    minimumU = 1.0 - originalMaximumV;
                    maximumU = 1.0 - originalMinimumV;
                    minimumV = originalMinimumU;
                    maximumV = originalMaximumU;
                }
                case WEST -> {
                    minimumU = originalMinimumV;
                    maximumU = originalMaximumV;
                    minimumV = 1.0 - originalMaximumU;
                    maximumV = 1.0 - originalMinimumU;
                }
                default -> {
                }
            }
        }
        switch (face) {
            case TOP -> addBoxFaces(faces, material, x + minimumU, y + minimumDepth, z + minimumV, x + maximumU, y + maximumDepth, z + maximumV);
            case BOTTOM -> addBoxFaces(faces, material, x + minimumU, y + 1.0 - maximumDepth, z + minimumV, x + maximumU, y + 1.0 - minimumDepth, z + maximumV);
            case NORTH -> addBoxFaces(faces, material, x + minimumU, y + minimumV, z + 1.0 - maximumDepth, x + maximumU, y + maximumV, z + 1.0 - minimumDepth);
            case SOUTH -> addBoxFaces(faces, material, x + minimumU, y + minimumV, z + minimumDepth, x + maximumU, y + maximumV, z + maximumDepth);
            case EAST -> addBoxFaces(faces, material, x + minimumDepth, y + minimumV, z + minimumU, x + maximumDepth, y + maximumV, z + maximumU);
            case WEST -> addBoxFaces(faces, material, x + 1.0 - maximumDepth, y + minimumV, z + minimumU, x + 1.0 - minimumDepth, y + maximumV, z + maximumU);
        }
    }

    /**
     * A casing, a dark inner box, then trim and three charge bars on the face named by
     * powerBatteryFace.
     */
    private void addPowerBatteryFaces(List<MeshFace> faces, FaceMaterial material, int x, int y, int z) {
        FaceMaterial casing = furnitureMaterial(material, BlockType.GRAY_WOOL);
        FaceMaterial dark = furnitureMaterial(material, BlockType.BLACK_WOOL);
        FaceMaterial trim = furnitureMaterial(material, BlockType.YELLOW_WOOL);
        FaceMaterial charge = furnitureMaterial(material, BlockType.LIME_WOOL);
        addBoxFaces(faces, casing, x + 0.08, y + 0.03, z + 0.08, x + 0.92, y + 0.92, z + 0.92);
        addBoxFaces(faces, dark, x + 0.13, y + 0.14, z + 0.13, x + 0.87, y + 0.82, z + 0.87);
        BlockFace face = material.block.powerBatteryFace();
        addBatteryPanelBox(faces, trim, face, x, y, z, 0.18, 0.82, 0.72, 0.82, 0.03, 0.10);
        addBatteryPanelBox(faces, charge, face, x, y, z, 0.28, 0.72, 0.42, 0.62, 0.01, 0.08);
        addBatteryPanelBox(faces, charge, face, x, y, z, 0.46, 0.54, 0.42, 0.62, 0.01, 0.08);
        addBatteryPanelBox(faces, charge, face, x, y, z, 0.62, 0.72, 0.42, 0.62, 0.01, 0.08);
    }

    /**
     * The mirror of addMountedPanelBox: here depth is measured from the side the face names, so a
     * NORTH panel sits against the north edge of the cell.
     */
    private void addBatteryPanelBox(List<MeshFace> faces, FaceMaterial material, BlockFace face, int x, int y, int z,
                                    double minimumU, double maximumU, double minimumV, double maximumV,
                                    double minimumDepth, double maximumDepth) {
        switch (face) {
            case TOP -> addBoxFaces(faces, material, x + minimumU, y + 1.0 - maximumDepth, z + minimumV, x + maximumU, y + 1.0 - minimumDepth, z + maximumV);
            case BOTTOM -> addBoxFaces(faces, material, x + minimumU, y + minimumDepth, z + minimumV, x + maximumU, y + maximumDepth, z + maximumV);
            case NORTH -> addBoxFaces(faces, material, x + minimumU, y + minimumV, z + minimumDepth, x + maximumU, y + maximumV, z + maximumDepth);
            case SOUTH -> addBoxFaces(faces, material, x + minimumU, y + minimumV, z + 1.0 - maximumDepth, x + maximumU, y + maximumV, z + 1.0 - minimumDepth);
            case EAST -> addBoxFaces(faces, material, x + 1.0 - maximumDepth, y + minimumV, z + minimumU, x + 1.0 - minimumDepth, y + maximumV, z + maximumU);
            case WEST -> addBoxFaces(faces, material, x + minimumDepth, y + minimumV, z + minimumU, x + maximumDepth, y + maximumV, z + maximumU);
        }
    }

    /**
     * Base plate, tower and nacelle. The tower and nacelle reach about three blocks above the base
     * cell, where addWindTurbineBladeFaces places the hub.
     */
    private void addWindTurbineBaseFaces(List<MeshFace> faces, FaceMaterial material, int x, int y, int z) {
        FaceMaterial metal = furnitureMaterial(material, BlockType.LIGHT_GRAY_WOOL);
        FaceMaterial dark = furnitureMaterial(material, BlockType.GRAY_WOOL);
        FaceMaterial nacelle = furnitureMaterial(material, BlockType.WHITE_WOOL);
        addBoxFaces(faces, dark, x + 0.12, y + 0.02, z + 0.12, x + 0.88, y + 0.22, z + 0.88);
        addBoxFaces(faces, metal, x + 0.39, y + 0.18, z + 0.39, x + 0.61, y + 2.92, z + 0.61);
        addBoxFaces(faces, nacelle, x + 0.28, y + 2.82, z + 0.28, x + 0.72, y + 3.24, z + 0.72);
    }

    /**
     * Two crossing boxes of different width and depth approximate a rounded body, with dark caps,
     * two hoop bands and two staves.
     */
    private void addBarrelFaces(List<MeshFace> faces, FaceMaterial material, int x, int y, int z) {
        FaceMaterial wood = furnitureMaterial(material, BlockType.PLANKS);
        FaceMaterial darkWood = furnitureMaterial(material, BlockType.LOG);
        FaceMaterial hoops = furnitureMaterial(material, BlockType.GRAY_WOOL);
        addBoxFaces(faces, wood, x + 0.22, y + 0.06, z + 0.12, x + 0.78, y + 0.94, z + 0.88);
        addBoxFaces(faces, wood, x + 0.12, y + 0.06, z + 0.22, x + 0.88, y + 0.94, z + 0.78);
        addBoxFaces(faces, darkWood, x + 0.18, y + 0.03, z + 0.18, x + 0.82, y + 0.11, z + 0.82);
        addBoxFaces(faces, darkWood, x + 0.18, y + 0.89, z + 0.18, x + 0.82, y + 0.97, z + 0.82);
        for (double bandY : new double[]{0.20, 0.72}) {
            addBoxFaces(faces, hoops, x + 0.10, y + bandY, z + 0.19, x + 0.90, y + bandY + 0.07, z + 0.81);
            addBoxFaces(faces, hoops, x + 0.19, y + bandY, z + 0.10, x + 0.81, y + bandY + 0.07, z + 0.90);
        }
        addBoxFaces(faces, darkWood, x + 0.47, y + 0.10, z + 0.08, x + 0.53, y + 0.89, z + 0.14);
        addBoxFaces(faces, darkWood, x + 0.47, y + 0.10, z + 0.86, x + 0.53, y + 0.89, z + 0.92);
    }

    /**
     * A cart built in coordinates relative to the block centre and oriented by alongX. Some parts
     * reach beyond the cell, up to 1.48 blocks along its length, and three wheels are placed.
     */
    private void addBrokenCartFaces(List<MeshFace> faces, FaceMaterial material, int x, int y, int z, boolean alongX) {
        FaceMaterial wood = furnitureMaterial(material, BlockType.PLANKS);
        FaceMaterial darkWood = furnitureMaterial(material, BlockType.LOG);
        FaceMaterial wheel = furnitureMaterial(material, BlockType.BROWN_WOOL);
        FaceMaterial chest = furnitureMaterial(material, BlockType.CHEST);
        FaceMaterial latch = furnitureMaterial(material, BlockType.YELLOW_WOOL);

        addOrientedCartBox(faces, wood, x, y, z, alongX, -0.72, 0.72, 0.40, 0.60, -0.42, 0.42);
        addOrientedCartBox(faces, darkWood, x, y, z, alongX, -0.76, 0.76, 0.58, 0.78, -0.47, -0.37);
        addOrientedCartBox(faces, darkWood, x, y, z, alongX, -0.76, 0.76, 0.58, 0.78, 0.37, 0.47);

        addOrientedCartBox(faces, darkWood, x, y, z, alongX, -0.50, -0.40, 0.31, 0.43, -0.61, 0.61);
        addOrientedCartBox(faces, darkWood, x, y, z, alongX, 0.38, 0.48, 0.31, 0.43, -0.61, 0.61);
        addCartWheel(faces, wheel, x, y, z, alongX, -0.45, -0.51);
        addCartWheel(faces, wheel, x, y, z, alongX, -0.45, 0.51);
        addCartWheel(faces, wheel, x, y, z, alongX, 0.43, -0.51);

        addOrientedCartBox(faces, darkWood, x, y, z, alongX, 0.39, 0.47, 0.28, 0.36, 0.49, 0.74);
        addOrientedCartBox(faces, darkWood, x, y, z, alongX, 0.68, 1.48, 0.44, 0.53, -0.31, -0.21);
        addOrientedCartBox(faces, darkWood, x, y, z, alongX, 0.68, 1.08, 0.44, 0.53, 0.21, 0.31);
        addOrientedCartBox(faces, darkWood, x, y, z, alongX, 1.08, 1.31, 0.36, 0.45, 0.27, 0.37);
        addOrientedCartBox(faces, chest, x, y, z, alongX, -0.65, -0.05, 0.60, 1.08, -0.32, 0.32);
        addOrientedCartBox(faces, darkWood, x, y, z, alongX, -0.67, -0.03, 1.03, 1.16, -0.34, 0.34);
        addOrientedCartBox(faces, latch, x, y, z, alongX, -0.36, -0.24, 0.78, 0.94, -0.36, -0.31);
    }

    /**
     * Each wheel is two overlapping boxes, one tall and one wider but lower, which form a rough
     * disc seen from the side.
     */
    private void addCartWheel(
        List<MeshFace> faces,
        FaceMaterial material,
        int x,
        int y,
        int z,
        boolean alongX,
        double lengthCenter,
        double widthCenter
    ) {
        addOrientedCartBox(
            faces,
            material,
            x, y, z,
            alongX,
            lengthCenter - 0.22,
            lengthCenter + 0.22,
            0.12,
            0.58,
            widthCenter - 0.055,
            widthCenter + 0.055
        );
        addOrientedCartBox(
            faces,
            material,
            x, y, z,
            alongX,
            lengthCenter - 0.29,
            lengthCenter + 0.29,
            0.25,
            0.45,
            widthCenter - 0.065,
            widthCenter + 0.065
        );
    }

    // Length and width are relative to the block center; when not along X they map onto Z and X.
    private void addOrientedCartBox(
        List<MeshFace> faces,
        FaceMaterial material,
        int x,
        int y,
        int z,
        boolean alongX,
        double minimumLength,
        double maximumLength,
        double minimumY,
        double maximumY,
        double minimumWidth,
        double maximumWidth
    ) {
        // Length and width offsets are applied around the cell centre, so negative values are
        // valid.
        double centerX = x + 0.5;
        double centerZ = z + 0.5;
        if (alongX) {
            addBoxFaces(faces, material, centerX + minimumLength, y + minimumY, centerZ + minimumWidth,
                centerX + maximumLength, y + maximumY, centerZ + maximumWidth);
        } else {
            addBoxFaces(faces, material, centerX + minimumWidth, y + minimumY, centerZ + minimumLength,
                centerX + maximumWidth, y + maximumY, centerZ + maximumLength);
        }
    }

    /**
     * Adds a small cube at every connector point, coloured by the connector's kind; source
     * connectors are slightly larger.
     */
    private void addElectricConnectorFaces(List<MeshFace> faces, FaceMaterial material, int x, int y, int z) {
        for (ElectricEndpoint connector : ElectricEndpoint.connectorsFor(material.block(), x, y, z)) {
            BlockType woolType = switch (connector.connector()) {
                case INPUT, INPUT_A, INPUT_B -> BlockType.RED_WOOL;
                case OUTPUT, OUTPUT_A, OUTPUT_B, OUTPUT_C -> BlockType.LIME_WOOL;
                case PASSTHROUGH -> BlockType.LIGHT_BLUE_WOOL;
                case ANCHOR, LEGACY -> BlockType.GRAY_WOOL;
            };
            FaceMaterial connectorMaterial = furnitureMaterial(material, woolType);
            // A radius of 0.068 makes a source knob 0.136 blocks across, against 0.116 for other
            // knobs.
            double radius = connector.connector().source() ? 0.068 : 0.058;
            addBoxFaces(faces, connectorMaterial,
                connector.x() - radius, connector.y() - radius, connector.z() - radius,
                connector.x() + radius, connector.y() + radius, connector.z() + radius);
        }
    }

    /**
     * A body pushed toward the back of the cell, with a black panel and yellow trim on the front
     * side named by the generator's facing.
     */
    private void addPowerGeneratorFaces(List<MeshFace> faces, FaceMaterial material, int x, int y, int z) {
        FaceMaterial panel = furnitureMaterial(material, BlockType.BLACK_WOOL);
        FaceMaterial trim = furnitureMaterial(material, BlockType.YELLOW_WOOL);
        switch (material.block().powerGeneratorFacing()) {
            case NORTH -> {
                addBoxFaces(faces, material, x + 0.04, y + 0.02, z + 0.22, x + 0.96, y + 0.96, z + 0.96);
                addBoxFaces(faces, panel, x + 0.14, y + 0.14, z + 0.10, x + 0.86, y + 0.86, z + 0.23);
                addBoxFaces(faces, trim, x + 0.14, y + 0.82, z + 0.08, x + 0.86, y + 0.88, z + 0.24);
            }
            case SOUTH -> {
                addBoxFaces(faces, material, x + 0.04, y + 0.02, z + 0.04, x + 0.96, y + 0.96, z + 0.78);
                addBoxFaces(faces, panel, x + 0.14, y + 0.14, z + 0.77, x + 0.86, y + 0.86, z + 0.90);
                addBoxFaces(faces, trim, x + 0.14, y + 0.82, z + 0.76, x + 0.86, y + 0.88, z + 0.92);
            }
            case EAST -> {
                addBoxFaces(faces, material, x + 0.04, y + 0.02, z + 0.04, x + 0.78, y + 0.96, z + 0.96);
                addBoxFaces(faces, panel, x + 0.77, y + 0.14, z + 0.14, x + 0.90, y + 0.86, z + 0.86);
                addBoxFaces(faces, trim, x + 0.76, y + 0.82, z + 0.14, x + 0.92, y + 0.88, z + 0.86);
            }
            case WEST -> {
                addBoxFaces(faces, material, x + 0.22, y + 0.02, z + 0.04, x + 0.96, y + 0.96, z + 0.96);
                addBoxFaces(faces, panel, x + 0.10, y + 0.14, z + 0.14, x + 0.23, y + 0.86, z + 0.86);
                addBoxFaces(faces, trim, x + 0.08, y + 0.82, z + 0.14, x + 0.24, y + 0.88, z + 0.86);
            }
            default -> {
            }
        }
    }

    /**
     * A base plate on the mounting side and a lever coloured green or red. When the switch is on,
     * the lever is longer or stands further out.
     */
    private void addPowerSwitchFaces(List<MeshFace> faces, FaceMaterial material, int x, int y, int z) {
        FaceMaterial plate = furnitureMaterial(material, BlockType.GRAY_WOOL);
        FaceMaterial lever = furnitureMaterial(
            material,
            material.block().powerSwitchOn() ? BlockType.LIME_WOOL : BlockType.RED_WOOL
        );
        BlockFace attachmentFace = material.block().powerSwitchFace();
        switch (attachmentFace) {
            case TOP -> {
                addBoxFaces(faces, plate, x + 0.22, y + 0.02, z + 0.22, x + 0.78, y + 0.16, z + 0.78);
                double minimumY = material.block().powerSwitchOn() ? y + 0.18 : y + 0.12;
                double maximumY = material.block().powerSwitchOn() ? y + 0.58 : y + 0.38;
                addBoxFaces(faces, lever, x + 0.43, minimumY, z + 0.43, x + 0.57, maximumY, z + 0.57);
            }
            case NORTH -> {
                addBoxFaces(faces, plate, x + 0.22, y + 0.20, z + 0.84, x + 0.78, y + 0.80, z + 0.98);
                double minimumZ = material.block().powerSwitchOn() ? z + 0.54 : z + 0.66;
                addBoxFaces(faces, lever, x + 0.43, y + 0.43, minimumZ, x + 0.57, y + 0.57, z + 0.86);
            }
            case SOUTH -> {
                addBoxFaces(faces, plate, x + 0.22, y + 0.20, z + 0.02, x + 0.78, y + 0.80, z + 0.16);
                double maximumZ = material.block().powerSwitchOn() ? z + 0.46 : z + 0.34;
                addBoxFaces(faces, lever, x + 0.43, y + 0.43, z + 0.14, x + 0.57, y + 0.57, maximumZ);
            }
            case EAST -> {
                addBoxFaces(faces, plate, x + 0.02, y + 0.20, z + 0.22, x + 0.16, y + 0.80, z + 0.78);
                double maximumX = material.block().powerSwitchOn() ? x + 0.46 : x + 0.34;
                addBoxFaces(faces, lever, x + 0.14, y + 0.43, z + 0.43, maximumX, y + 0.57, z + 0.57);
            }
            case WEST -> {
                addBoxFaces(faces, plate, x + 0.84, y + 0.20, z + 0.22, x + 0.98, y + 0.80, z + 0.78);
                double minimumX = material.block().powerSwitchOn() ? x + 0.54 : x + 0.66;
                addBoxFaces(faces, lever, minimumX, y + 0.43, z + 0.43, x + 0.86, y + 0.57, z + 0.57);
            }
            default -> {
            }
        }
    }

    /**
     * Draws two parallel cables ±0.29 blocks across the line direction, each with a small joint.
     * Spans are added to the next line segment forward and to crossarms on either side.
     */
    private void addConnectedPowerLineFaces(
        ChunkMeshSnapshot snapshot,
        List<MeshFace> faces,
        FaceMaterial material,
        int localX,
        int y,
        int localZ,
        int worldX,
        int worldZ
    ) {
        boolean alongX = material.block() == BlockType.POWER_LINE_X;
        double centerX = worldX + 0.5;
        double centerY = y + 0.50;
        double centerZ = worldZ + 0.5;
        // The cable offset lies across the line, so a line running along X offsets its cables in
        // Z.
        double offsetX = alongX ? 0.0 : 0.29;
        double offsetZ = alongX ? 0.29 : 0.0;
        double jointRadius = 0.042;
        for (double side : new double[]{-1.0, 1.0}) {
            double cableX = centerX + offsetX * side;
            double cableZ = centerZ + offsetZ * side;
            addBoxFaces(
                faces,
                material,
                cableX - jointRadius,
                centerY - jointRadius,
                cableZ - jointRadius,
                cableX + jointRadius,
                centerY + jointRadius,
                cableZ + jointRadius
            );
        }

        // Only the forward direction is searched for another line segment, so each span between
        // two segments is drawn once, by the segment behind it.
        CableNeighbor forward = findCableNeighbor(snapshot, material.block(), localX, y, localZ, 1, false);
        if (forward != null) {
            addParallelCableSpan(
                faces,
                material,
                centerX,
                centerY,
                centerZ,
                worldX + (forward.localX() - localX) + 0.5,
                forward.y() + 0.50,
                worldZ + (forward.localZ() - localZ) + 0.5,
                offsetX,
                offsetZ,
                alongX
            );
        }
        // Crossarm spans end 0.84 blocks up the crossarm cell, inside the height range of the
        // insulator boxes that crossarms get.
        for (int direction : new int[]{-1, 1}) {
            CableNeighbor crossarm = findCableNeighbor(snapshot, material.block(), localX, y, localZ, direction, true);
            if (crossarm != null) {
                addParallelCableSpan(
                    faces,
                    material,
                    centerX,
                    centerY,
                    centerZ,
                    worldX + (crossarm.localX() - localX) + 0.5,
                    crossarm.y() + 0.84,
                    worldZ + (crossarm.localZ() - localZ) + 0.5,
                    offsetX,
                    offsetZ,
                    alongX
                );
            }
        }
    }

    // Picks the matching neighbor one step along the line, preferring small vertical, then lateral, offsets.
    private static CableNeighbor findCableNeighbor(
        ChunkMeshSnapshot snapshot,
        BlockType line,
        int localX,
        int y,
        int localZ,
        int direction,
        boolean crossarmOnly
    ) {
        // Searches the cell one step along the line, allowing up to two cells up or down and one
        // sideways. Each vertical step scores 3 and each lateral step 2, and only a strictly lower
        // score replaces the best. A neighbour one cell sideways (score 2) therefore wins over one
        // a cell higher (score 3), and ties keep the first found.
        boolean alongX = line == BlockType.POWER_LINE_X;
        // A line along X connects to crossarms that run along Z, and the reverse.
        BlockType expectedCrossarm = alongX ? BlockType.POWER_CROSSARM_Z : BlockType.POWER_CROSSARM_X;
        CableNeighbor best = null;
        int bestScore = Integer.MAX_VALUE;
        for (int verticalOffset = -2; verticalOffset <= 2; verticalOffset++) {
            for (int lateralOffset = -1; lateralOffset <= 1; lateralOffset++) {
                int neighborX = alongX ? localX + direction : localX + lateralOffset;
                int neighborZ = alongX ? localZ + lateralOffset : localZ + direction;
                int neighborY = y + verticalOffset;
                BlockType neighbor = snapshot.getBlock(neighborX, neighborY, neighborZ);
                boolean matches = crossarmOnly ? neighbor == expectedCrossarm : neighbor == line;
                if (matches) {
                    int score = Math.abs(verticalOffset) * 3 + Math.abs(lateralOffset) * 2;
                    if (score < bestScore) {
                        best = new CableNeighbor(neighborX, neighborY, neighborZ);
                        bestScore = score;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Two cable prisms offset to each side of the centre line by the same amounts as the joints.
     */
    private void addParallelCableSpan(
        List<MeshFace> faces,
        FaceMaterial material,
        double startX,
        double startY,
        double startZ,
        double endX,
        double endY,
        double endZ,
        double offsetX,
        double offsetZ,
        boolean alongX
    ) {
        for (double side : new double[]{-1.0, 1.0}) {
            addCablePrism(
                faces,
                material,
                startX + offsetX * side,
                startY,
                startZ + offsetZ * side,
                endX + offsetX * side,
                endY,
                endZ + offsetZ * side,
                alongX,
                0.034
            );
        }
    }

    /**
     * A square tube of four side faces from start to end, with half-width radius. The ends are
     * left open, and segments shorter than 0.001 are skipped.
     */
    private void addCablePrism(
        List<MeshFace> faces,
        FaceMaterial material,
        double startX,
        double startY,
        double startZ,
        double endX,
        double endY,
        double endZ,
        boolean alongX,
        double radius
    ) {
        double directionX = endX - startX;
        double directionY = endY - startY;
        double directionZ = endZ - startZ;
        double length = Math.sqrt(directionX * directionX + directionY * directionY + directionZ * directionZ);
        if (length < 0.001) {
            return;
        }
        directionX /= length;
        directionY /= length;
        directionZ /= length;

        // Build a frame perpendicular to the cable: a horizontal side vector and an up vector.
        double horizontalLength = Math.max(0.001, Math.hypot(directionX, directionZ));
        // The 0.001 floor on the horizontal length avoids dividing by zero when a cable runs
        // straight up or down.
        double sideX = -directionZ / horizontalLength;
        double sideZ = directionX / horizontalLength;
        double upX = -sideZ * directionY;
        double upY = horizontalLength;
        double upZ = sideX * directionY;

        double[][] start = cableCorners(startX, startY, startZ, sideX, sideZ, upX, upY, upZ, radius);
        double[][] end = cableCorners(endX, endY, endZ, sideX, sideZ, upX, upY, upZ, radius);
        // The BlockFace labels decide how culling and texture mapping treat each side; for slanted
        // cables they only approximate the real normal.
        BlockFace sideFace = alongX ? BlockFace.NORTH : BlockFace.EAST;
        BlockFace oppositeFace = alongX ? BlockFace.SOUTH : BlockFace.WEST;
        faces.add(createMeshFace(quad(start[1], end[1], end[2], start[2]), sideFace, material));
        faces.add(createMeshFace(quad(start[0], start[3], end[3], end[0]), oppositeFace, material));
        faces.add(createMeshFace(quad(start[3], start[2], end[2], end[3]), BlockFace.TOP, material));
        faces.add(createMeshFace(quad(start[0], end[0], end[1], start[1]), BlockFace.BOTTOM, material));
    }

    /**
     * Four corners of a square cross-section around the point, in the order bottom-left,
     * bottom-right, top-right, top-left as seen along the cable.
     */
    private static double[][] cableCorners(
        double x,
        double y,
        double z,
        double sideX,
        double sideZ,
        double upX,
        double upY,
        double upZ,
        double radius
    ) {
        return new double[][] {
            {
                x - sideX * radius - upX * radius,
                y - upY * radius,
                z - sideZ * radius - upZ * radius
            },
            {
                x + sideX * radius - upX * radius,
                y - upY * radius,
                z + sideZ * radius - upZ * radius
            },
            {
                x + sideX * radius + upX * radius,
                y + upY * radius,
                z + sideZ * radius + upZ * radius
            },
            {
                x - sideX * radius + upX * radius,
                y + upY * radius,
                z - sideZ * radius + upZ * radius
            }
        };
    }

    /**
     * Flattens four corners into the 12-value layout that MeshFace expects.
     */
    private static double[] quad(double[] first, double[] second, double[] third, double[] fourth) {
        return new double[] {
            first[0], first[1], first[2],
            second[0], second[1], second[2],
            third[0], third[1], third[2],
            fourth[0], fourth[1], fourth[2]
        };
    }

    /**
     * Furniture models built from boxes in a local frame where SOUTH is unrotated. Two-cell pieces
     * use isFurnitureSecondary to choose the details of the other half.
     */
    private void addFurnitureFaces(List<MeshFace> faces, FaceMaterial material, int x, int y, int z) {
        BlockType block = material.block;
        DoorFacing facing = block.furnitureFacing();
        FaceMaterial wood = furnitureMaterial(material, BlockType.JUNGLE_PLANKS);
        FaceMaterial darkWood = furnitureMaterial(material, BlockType.JUNGLE_LOG);
        FaceMaterial cushion = furnitureMaterial(material, BlockType.BLUE_WOOL);
        FaceMaterial metal = furnitureMaterial(material, BlockType.LIGHT_GRAY_WOOL);
        FaceMaterial darkMetal = furnitureMaterial(material, BlockType.GRAY_WOOL);
        FaceMaterial white = furnitureMaterial(material, BlockType.WHITE_WOOL);
        switch (block.furnitureType()) {
            case CHAIR:
                addFurnitureBox(faces, wood, x, y, z, facing, 0.12, 0.39, 0.13, 0.88, 0.50, 0.86);
                addFurnitureBox(faces, cushion, x, y, z, facing, 0.17, 0.49, 0.20, 0.83, 0.58, 0.80);
                addFurnitureBox(faces, wood, x, y, z, facing, 0.15, 0.00, 0.16, 0.28, 0.42, 0.29);
                addFurnitureBox(faces, wood, x, y, z, facing, 0.72, 0.00, 0.16, 0.85, 0.42, 0.29);
                addFurnitureBox(faces, wood, x, y, z, facing, 0.15, 0.00, 0.70, 0.28, 0.42, 0.83);
                addFurnitureBox(faces, wood, x, y, z, facing, 0.72, 0.00, 0.70, 0.85, 0.42, 0.83);
                addFurnitureBox(faces, wood, x, y, z, facing, 0.13, 0.46, 0.12, 0.27, 0.96, 0.24);
                addFurnitureBox(faces, wood, x, y, z, facing, 0.73, 0.46, 0.12, 0.87, 0.96, 0.24);
                addFurnitureBox(faces, cushion, x, y, z, facing, 0.25, 0.65, 0.13, 0.75, 0.90, 0.25);
                break;
            case COUCH:
                boolean secondary = block.isFurnitureSecondary();
                addFurnitureBox(faces, darkWood, x, y, z, facing, 0.10, 0.06, 0.14, 0.23, 0.32, 0.28);
                addFurnitureBox(faces, darkWood, x, y, z, facing, 0.77, 0.06, 0.14, 0.90, 0.32, 0.28);
                addFurnitureBox(faces, darkWood, x, y, z, facing, 0.10, 0.06, 0.72, 0.23, 0.32, 0.86);
                addFurnitureBox(faces, darkWood, x, y, z, facing, 0.77, 0.06, 0.72, 0.90, 0.32, 0.86);
                addFurnitureBox(faces, cushion, x, y, z, facing, 0.01, 0.27, 0.18, 0.99, 0.55, 0.91);
                addFurnitureBox(faces, cushion, x, y, z, facing, 0.01, 0.49, 0.08, 0.99, 0.96, 0.29);
                if (secondary) {
                    addFurnitureBox(faces, cushion, x, y, z, facing, 0.82, 0.36, 0.10, 0.98, 0.76, 0.92);
                } else {
                    addFurnitureBox(faces, cushion, x, y, z, facing, 0.02, 0.36, 0.10, 0.18, 0.76, 0.92);
                }
                break;
            case TABLE:
                addFurnitureBox(faces, wood, x, y, z, facing, 0.03, 0.69, 0.03, 0.97, 0.84, 0.97);
                addFurnitureBox(faces, darkWood, x, y, z, facing, 0.09, 0.00, 0.09, 0.23, 0.72, 0.23);
                addFurnitureBox(faces, darkWood, x, y, z, facing, 0.77, 0.00, 0.09, 0.91, 0.72, 0.23);
                addFurnitureBox(faces, darkWood, x, y, z, facing, 0.09, 0.00, 0.77, 0.23, 0.72, 0.91);
                addFurnitureBox(faces, darkWood, x, y, z, facing, 0.77, 0.00, 0.77, 0.91, 0.72, 0.91);
                break;
            case SIDE_TABLE:
                addFurnitureBox(faces, wood, x, y, z, facing, 0.12, 0.62, 0.12, 0.88, 0.76, 0.88);
                addFurnitureBox(faces, darkWood, x, y, z, facing, 0.18, 0.00, 0.18, 0.31, 0.64, 0.31);
                addFurnitureBox(faces, darkWood, x, y, z, facing, 0.69, 0.00, 0.18, 0.82, 0.64, 0.31);
                addFurnitureBox(faces, darkWood, x, y, z, facing, 0.18, 0.00, 0.69, 0.31, 0.64, 0.82);
                addFurnitureBox(faces, darkWood, x, y, z, facing, 0.69, 0.00, 0.69, 0.82, 0.64, 0.82);
                break;
            case SINK:
                addFurnitureBox(faces, white, x, y, z, facing, 0.08, 0.00, 0.10, 0.92, 0.70, 0.90);
                addFurnitureBox(faces, metal, x, y, z, facing, 0.03, 0.68, 0.05, 0.97, 0.82, 0.95);
                addFurnitureBox(faces, darkMetal, x, y, z, facing, 0.22, 0.79, 0.23, 0.78, 0.83, 0.72);
                addFurnitureBox(faces, metal, x, y, z, facing, 0.45, 0.80, 0.13, 0.55, 0.99, 0.23);
                addFurnitureBox(faces, metal, x, y, z, facing, 0.45, 0.92, 0.20, 0.55, 1.00, 0.48);
                break;
            case FRIDGE:
                if (block.isFurnitureSecondary()) {
                    addFurnitureBox(faces, metal, x, y, z, facing, 0.08, 0.005, 0.08, 0.92, 0.98, 0.92);
                    addFurnitureBox(faces, darkMetal, x, y, z, facing, 0.72, 0.18, 0.91, 0.78, 0.78, 0.97);
                    addFurnitureBox(faces, white, x, y, z, facing, 0.13, 0.08, 0.915, 0.68, 0.90, 0.945);
                } else {
                    addFurnitureBox(faces, metal, x, y, z, facing, 0.08, 0.020, 0.08, 0.92, 0.995, 0.92);
                    addFurnitureBox(faces, darkMetal, x, y, z, facing, 0.09, 0.82, 0.91, 0.91, 0.87, 0.96);
                    addFurnitureBox(faces, darkMetal, x, y, z, facing, 0.72, 0.20, 0.91, 0.78, 0.68, 0.97);
                }
                break;
            case BED:
                secondary = block.isFurnitureSecondary();
                addFurnitureBox(faces, wood, x, y, z, facing, 0.04, 0.10, 0.01, 0.96, 0.29, 0.99);
                addFurnitureBox(faces, white, x, y, z, facing, 0.08, 0.27, 0.01, 0.92, 0.44, 0.99);
                if (secondary) {
                    addFurnitureBox(faces, darkWood, x, y, z, facing, 0.07, 0.00, 0.80, 0.20, 0.27, 0.94);
                    addFurnitureBox(faces, darkWood, x, y, z, facing, 0.80, 0.00, 0.80, 0.93, 0.27, 0.94);
                    addFurnitureBox(faces, cushion, x, y, z, facing, 0.08, 0.43, 0.01, 0.92, 0.53, 0.94);
                } else {
                    addFurnitureBox(faces, darkWood, x, y, z, facing, 0.07, 0.00, 0.06, 0.20, 0.27, 0.19);
                    addFurnitureBox(faces, darkWood, x, y, z, facing, 0.80, 0.00, 0.06, 0.93, 0.27, 0.19);
                    addFurnitureBox(faces, white, x, y, z, facing, 0.13, 0.43, 0.08, 0.87, 0.56, 0.39);
                    addFurnitureBox(faces, cushion, x, y, z, facing, 0.08, 0.43, 0.40, 0.92, 0.53, 0.99);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the source cell's light and swaps only the block, so the parts of one model share
     * lighting but use different textures.
     */
    private static FaceMaterial furnitureMaterial(FaceMaterial source, BlockType block) {
        return cachedFaceMaterial(block, source.skyLight, source.blockLight);
    }

    /**
     * Turns a box given in unrotated local coordinates into world space for the facing, then adds
     * its six faces.
     */
    private void addFurnitureBox(
            List<MeshFace> faces,
            FaceMaterial material,
            int x,
            int y,
            int z,
            DoorFacing facing,
            double localMinX,
            double minY,
            double localMinZ,
            double localMaxX,
            double maxY,
            double localMaxZ
    ) {
        double[] bounds = orientedFurnitureBounds(localMinX, localMinZ, localMaxX, localMaxZ, facing);
        addBoxFaces(
                faces,
                material,
                x + bounds[0],
                y + minY,
                z + bounds[1],
                x + bounds[2],
                y + maxY,
                z + bounds[3]
        );
    }

    /**
     * Rotates all four footprint corners and takes their bounding box. Facings are quarter turns,
     * so the result is exact and min always stays below max.
     */
    private static double[] orientedFurnitureBounds(
            double localMinX,
            double localMinZ,
            double localMaxX,
            double localMaxZ,
            DoorFacing facing
    ) {
        double[][] corners = {
                orientFurniturePoint(localMinX, localMinZ, facing),
                orientFurniturePoint(localMaxX, localMinZ, facing),
                orientFurniturePoint(localMinX, localMaxZ, facing),
                orientFurniturePoint(localMaxX, localMaxZ, facing)
        };
        double minX = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        for (double[] corner : corners) {
            minX = Math.min(minX, corner[0]);
            minZ = Math.min(minZ, corner[1]);
            maxX = Math.max(maxX, corner[0]);
            maxZ = Math.max(maxZ, corner[1]);
        }
        return new double[] {minX, minZ, maxX, maxZ};
    }

    /**
     * Rotates a point inside the unit cell: SOUTH leaves it as is, NORTH turns it half around, and
     * EAST maps (0.12, 0.13) to (0.13, 0.88).
     */
    private static double[] orientFurniturePoint(double x, double z, DoorFacing facing) {
        return switch (facing) {
            case NORTH -> new double[] {1.0 - x, 1.0 - z};
            case SOUTH -> new double[] {x, z};
            case EAST -> new double[] {z, 1.0 - x};
            case WEST -> new double[] {1.0 - z, x};
        };
    }

    /**
     * Six quads of an axis-aligned box, each wound to match its BlockFace label.
     */
    private void addBoxFaces(
            List<MeshFace> faces,
            FaceMaterial material,
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ
    ) {
        faces.add(createMeshFace(new double[]{
                minX, maxY, minZ,
                maxX, maxY, minZ,
                maxX, maxY, maxZ,
                minX, maxY, maxZ
        }, BlockFace.TOP, material));
        faces.add(createMeshFace(new double[]{
                minX, minY, maxZ,
                maxX, minY, maxZ,
                maxX, minY, minZ,
                minX, minY, minZ
        }, BlockFace.BOTTOM, material));
        faces.add(createMeshFace(new double[]{
                maxX, minY, minZ,
                maxX, maxY, minZ,
                minX, maxY, minZ,
                minX, minY, minZ
        }, BlockFace.NORTH, material));
        faces.add(createMeshFace(new double[]{
                minX, minY, maxZ,
                minX, maxY, maxZ,
                maxX, maxY, maxZ,
                maxX, minY, maxZ
        }, BlockFace.SOUTH, material));
        faces.add(createMeshFace(new double[]{
                maxX, minY, maxZ,
                maxX, maxY, maxZ,
                maxX, maxY, minZ,
                maxX, minY, minZ
        }, BlockFace.EAST, material));
        faces.add(createMeshFace(new double[]{
                minX, minY, minZ,
                minX, maxY, minZ,
                minX, maxY, maxZ,
                minX, minY, maxZ
        }, BlockFace.WEST, material));
    }

    /**
     * A door half is a slab 0.1875 blocks thick. Closed, it lies across the cell centre along the
     * panel axis; open, it rests against the cell side chosen by the facing. The top half gets
     * only a top cap and the bottom half only a bottom cap, so the two halves form one slab
     * without inner faces.
     */
    private void addDoorFaces(List<MeshFace> faces, FaceMaterial material, int x, int y, int z) {
        BlockType block = material.block;
        double thickness = 0.1875;
        double half = thickness * 0.5;
        double minX;
        double maxX;
        double minZ;
        double maxZ;
        if (!block.doorOpen()) {
            minX = block.doorPanelAlongX() ? x : x + 0.5 - half;
            maxX = block.doorPanelAlongX() ? x + 1.0 : x + 0.5 + half;
            minZ = block.doorPanelAlongX() ? z + 0.5 - half : z;
            maxZ = block.doorPanelAlongX() ? z + 0.5 + half : z + 1.0;
        } else {
            DoorFacing facing = block.doorFacing();
            switch (facing) {
                case NORTH -> {
                    minX = x;
                    maxX = x + thickness;
                    minZ = z;
                    maxZ = z + 1.0;
                }
                case SOUTH -> {
                    minX = x + 1.0 - thickness;
                    maxX = x + 1.0;
                    minZ = z;
                    maxZ = z + 1.0;
                }
                case EAST -> {
                    minX = x;
                    maxX = x + 1.0;
                    minZ = z;
                    maxZ = z + thickness;
                }
                case WEST -> {
                    minX = x;
                    maxX = x + 1.0;
                    minZ = z + 1.0 - thickness;
                    maxZ = z + 1.0;
                }
                default -> throw new IllegalStateException("Unexpected door facing");
            }
        }
        double minY = y;
        double maxY = y + 1.0;
        if (block.doorTop()) {
            faces.add(createMeshFace(new double[]{
                    minX, maxY, minZ,
                    maxX, maxY, minZ,
                    maxX, maxY, maxZ,
                    minX, maxY, maxZ
            }, BlockFace.TOP, material));
        } else {
            faces.add(createMeshFace(new double[]{
                    minX, minY, minZ,
                    maxX, minY, minZ,
                    maxX, minY, maxZ,
                    minX, minY, maxZ
            }, BlockFace.BOTTOM, material));
        }
        faces.add(createMeshFace(new double[]{
                maxX, minY, minZ,
                maxX, maxY, minZ,
                minX, maxY, minZ,
                minX, minY, minZ
        }, BlockFace.NORTH, material));
        faces.add(createMeshFace(new double[]{
                minX, minY, maxZ,
                minX, maxY, maxZ,
                maxX, maxY, maxZ,
                maxX, minY, maxZ
        }, BlockFace.SOUTH, material));
        faces.add(createMeshFace(new double[]{
                maxX, minY, maxZ,
                maxX, maxY, maxZ,
                maxX, maxY, minZ,
                maxX, minY, minZ
        }, BlockFace.EAST, material));
        faces.add(createMeshFace(new double[]{
                minX, minY, minZ,
                minX, maxY, minZ,
                minX, maxY, maxZ,
                minX, minY, maxZ
        }, BlockFace.WEST, material));
    }

    /**
     * A standing torch rises straight up 0.72 blocks. A wall torch starts 0.40 blocks off centre
     * against the face direction and leans 0.30 back along it. The flame point is recorded just
     * above the tip for GPU and CPU flame effects.
     */
    private void addTorchFaces(
            List<MeshFace> faces,
            List<GpuTorch> torches,
            FaceMaterial material,
            int x,
            int y,
            int z
    ) {
        BlockFace face = material.block.torchAttachmentFace();
        double tipX;
        double tipY;
        double tipZ;
        double baseX;
        double baseY;
        double baseZ;
        if (face == BlockFace.TOP) {
            baseX = x + 0.5;
            baseY = y;
            baseZ = z + 0.5;
            tipX = baseX;
            tipY = y + 0.72;
            tipZ = baseZ;
        } else {
            baseX = x + 0.5 - face.deltaX() * 0.40;
            baseY = y + 0.24;
            baseZ = z + 0.5 - face.deltaZ() * 0.40;
            tipX = baseX + face.deltaX() * 0.30;
            tipY = y + 0.82;
            tipZ = baseZ + face.deltaZ() * 0.30;
        }
        addTorchPrism(faces, material, baseX, baseY, baseZ, tipX, tipY, tipZ, 0.075);
        torches.add(new GpuTorch(tipX, tipY + 0.035, tipZ, torchSeed(x, y, z)));
    }

    /**
     * A square prism from base to tip, with its frame built from the stick's direction.
     */
    private void addTorchPrism(
            List<MeshFace> faces,
            FaceMaterial material,
            double baseX,
            double baseY,
            double baseZ,
            double tipX,
            double tipY,
            double tipZ,
            double radius
    ) {
        double directionX = tipX - baseX;
        double directionY = tipY - baseY;
        double directionZ = tipZ - baseZ;
        double directionLength = Math.sqrt(
                directionX * directionX
                        + directionY * directionY
                        + directionZ * directionZ
        );
        directionX /= directionLength;
        directionY /= directionLength;
        directionZ /= directionLength;

        double rightX = -directionZ;
        double rightZ = directionX;
        double rightLength =
                Math.sqrt(rightX * rightX + rightZ * rightZ);
        // For a vertical stick the horizontal perpendicular vanishes, so a fixed right vector
        // along X is used instead.
        if (rightLength < 0.0001) {
            rightX = 1.0;
            rightZ = 0.0;
        } else {
            rightX /= rightLength;
            rightZ /= rightLength;
        }
        double upX = directionY * rightZ;
        double upY = directionZ * rightX - directionX * rightZ;
        double upZ = -directionY * rightX;

        double[][] bottom =
                torchCorners(baseX, baseY, baseZ, rightX, rightZ, upX, upY, upZ, radius);
        double[][] top =
                torchCorners(tipX, tipY, tipZ, rightX, rightZ, upX, upY, upZ, radius);
        faces.add(createMeshFace(torchQuad(top[0], top[1], top[2], top[3]), BlockFace.TOP, material));
        faces.add(createMeshFace(torchQuad(bottom[3], bottom[2], bottom[1], bottom[0]), BlockFace.BOTTOM, material));
        faces.add(createMeshFace(torchQuad(bottom[0], bottom[1], top[1], top[0]), BlockFace.NORTH, material));
        faces.add(createMeshFace(torchQuad(bottom[2], bottom[3], top[3], top[2]), BlockFace.SOUTH, material));
        faces.add(createMeshFace(torchQuad(bottom[1], bottom[2], top[2], top[1]), BlockFace.EAST, material));
        faces.add(createMeshFace(torchQuad(bottom[3], bottom[0], top[0], top[3]), BlockFace.WEST, material));
    }

    /**
     * Four corners of a square around the centre, in the order torchQuad uses.
     */
    private static double[][] torchCorners(
            double centerX,
            double centerY,
            double centerZ,
            double rightX,
            double rightZ,
            double upX,
            double upY,
            double upZ,
            double radius
    ) {
        return new double[][] {
                {
                        centerX - rightX * radius - upX * radius,
                        centerY - upY * radius,
                        centerZ - rightZ * radius - upZ * radius
                },
                {
                        centerX + rightX * radius - upX * radius,
                        centerY - upY * radius,
                        centerZ + rightZ * radius - upZ * radius
                },
                {
                        centerX + rightX * radius + upX * radius,
                        centerY + upY * radius,
                        centerZ + rightZ * radius + upZ * radius
                },
                {
                        centerX - rightX * radius + upX * radius,
                        centerY + upY * radius,
                        centerZ - rightZ * radius + upZ * radius
                }
        };
    }

    private static double[] torchQuad(
            double[] first,
            double[] second,
            double[] third,
            double[] fourth
    ) {
        return new double[] {
                first[0], first[1], first[2],
                second[0], second[1], second[2],
                third[0], third[1], third[2],
                fourth[0], fourth[1], fourth[2]
        };
    }

    // Greedy merge of equal mask cells into rectangles of at most 16 x 16 cells.
    private void mergeMask(FaceMaterial[] mask, int width, int height, QuadConsumer consumer) {
        // Scans row by row. The first free cell starts a quad that grows right while cells match,
        // then down while every cell of the next row's span matches, at most 16 cells each way.
        // Consumed cells are cleared so later scans skip them, so a 3×2 block of equal cells
        // becomes one quad 3 wide and 2 high.
        for (int y = 0; y < height; y++) {
            int x = 0;
            while (x < width) {
                FaceMaterial material = mask[y * width + x];
                if (material == null) {
                    x++;
                    continue;
                }
                int quadWidth = 1;
                while (x + quadWidth < width
                        && quadWidth < MAX_MERGED_SPAN
                        && material.equals(mask[y * width + x + quadWidth])) {
                    quadWidth++;
                }
                int quadHeight = 1;
                outer:
                while (y + quadHeight < height && quadHeight < MAX_MERGED_SPAN) {
                    for (int i = 0; i < quadWidth; i++) {
                        if (!material.equals(mask[(y + quadHeight) * width + x + i])) {
                            break outer;
                        }
                    }
                    quadHeight++;
                }
                for (int clearY = 0; clearY < quadHeight; clearY++) {
                    int start = (y + clearY) * width + x;
                    Arrays.fill(mask, start, start + quadWidth, null);
                }
                consumer.emit(x, y, quadWidth, quadHeight, material);
                x += quadWidth;
            }
        }
    }

    /**
     * A top or bottom face over width × depth cells, moved 0.001 outward and enlarged by 0.001 on
     * each edge.
     */
    private MeshFace createHorizontalFace(
            BlockFace face,
            FaceMaterial material,
            int x,
            int y,
            int z,
            int width,
            int depth
    ) {
        double py = face == BlockFace.TOP ? y + 1.0 + FACE_EPSILON : y - FACE_EPSILON;
        double[] points = {
                x - FACE_EPSILON, py, z - FACE_EPSILON,
                x + width + FACE_EPSILON, py, z - FACE_EPSILON,
                x + width + FACE_EPSILON, py, z + depth + FACE_EPSILON,
                x - FACE_EPSILON, py, z + depth + FACE_EPSILON
        };
        return createMeshFace(points, face, material);
    }

    private MeshFace createNorthSouthFace(
            BlockFace face,
            FaceMaterial material,
            int x,
            int y,
            int z,
            int width,
            int height
    ) {
        double pz = face == BlockFace.SOUTH ? z + 1.0 + FACE_EPSILON : z - FACE_EPSILON;
        double[] points = {
                x - FACE_EPSILON, y - FACE_EPSILON, pz,
                x + width + FACE_EPSILON, y - FACE_EPSILON, pz,
                x + width + FACE_EPSILON, y + height + FACE_EPSILON, pz,
                x - FACE_EPSILON, y + height + FACE_EPSILON, pz
        };
        return createMeshFace(points, face, material);
    }

    private MeshFace createEastWestFace(
            BlockFace face,
            FaceMaterial material,
            int x,
            int y,
            int z,
            int depth,
            int height
    ) {
        double px = face == BlockFace.EAST ? x + 1.0 + FACE_EPSILON : x - FACE_EPSILON;
        double[] points = {
                px, y - FACE_EPSILON, z - FACE_EPSILON,
                px, y - FACE_EPSILON, z + depth + FACE_EPSILON,
                px, y + height + FACE_EPSILON, z + depth + FACE_EPSILON,
                px, y + height + FACE_EPSILON, z - FACE_EPSILON
        };
        return createMeshFace(points, face, material);
    }

    /**
     * The centre is the average of the four corners. Null texture fields and a directSunlight of
     * -1 mark a block face that gets its texture and sunlight elsewhere.
     */
    private MeshFace createMeshFace(
            double[] points,
            BlockFace face,
            FaceMaterial material
    ) {
        double centerX = (points[0] + points[3] + points[6] + points[9]) * 0.25;
        double centerY = (points[1] + points[4] + points[7] + points[10]) * 0.25;
        double centerZ = (points[2] + points[5] + points[8] + points[11]) * 0.25;
        return new MeshFace(points, centerX, centerY, centerZ, face, material.block,
                material.skyLight, material.blockLight, null, null, -1);
    }

    /**
     * An entity face that carries its own texture, fixed corner texture coordinates and a
     * precomputed sunlight value, so appendGpuFace uses these instead of world-aligned
     * coordinates. The coordinates stop at 0.999 to stay inside the texture.
     */
    private static MeshFace createGpuEntityFace(
            Vec3 firstPoint,
            Vec3 secondPoint,
            Vec3 thirdPoint,
            Vec3 fourthPoint,
            int[] texture,
            int skyLight,
            int blockLight,
            int directSunlight
    ) {
        double[] points = {
                firstPoint.x(), firstPoint.y(), firstPoint.z(),
                secondPoint.x(), secondPoint.y(), secondPoint.z(),
                thirdPoint.x(), thirdPoint.y(), thirdPoint.z(),
                fourthPoint.x(), fourthPoint.y(), fourthPoint.z()
        };

        return new MeshFace(
                points,
                (firstPoint.x() + secondPoint.x() + thirdPoint.x() + fourthPoint.x()) * 0.25,
                (firstPoint.y() + secondPoint.y() + thirdPoint.y() + fourthPoint.y()) * 0.25,
                (firstPoint.z() + secondPoint.z() + thirdPoint.z() + fourthPoint.z()) * 0.25,
                BlockFace.NORTH,
                BlockType.STONE,
                skyLight,
                blockLight,
                texture,
                new double[]{0D, 0.999D, 0.999D, 0.999D, 0.999D, 0D, 0D, 0D},
                directSunlight
        );
    }

    /**
     * Queues triangles for every visible chunk face, then for falling blocks, turbine blades,
     * wires and torch effects. Faces turned away from the eye or beyond the distance limit are
     * skipped before projection.
     */
    private void renderVisibleFaces(
            World world,
            Player player,
            Camera camera,
            int width,
            int height,
            double fogDistance,
            boolean underwater,
            DaylightProfile daylightProfile,
            Vec3 sunDirection,
            int shadowBucket,
            boolean dynamicShadowsEnabled,
            boolean torchEffectsEnabled,
            double animationTimeSeconds
    ) {
        Vec3 eye = camera.eye();

        int renderDistance = Math.min(
                world.settings().loadDistanceChunks(),
                world.settings().renderDistanceChunks()
        );

        double maximumDistance =
                renderDistance * 16;

        // The limit is 2.1 times the squared render distance, about 1.45 times the distance
        // itself, so faces in chunks near the corners of the square render area are still drawn.
        double maximumDistanceSquared =
                maximumDistance * maximumDistance * 2.1D;

        collectVisibleMeshes(world, player, camera);

        for (ChunkMesh mesh : visibleMeshes) {
            mesh.updateSunlight(
                    world,
                    shadowBucket,
                    sunDirection,
                    dynamicShadowsEnabled,
                    daylightProfile.directSunlight()
            );

            for (int faceIndex = 0; faceIndex < mesh.faces.size(); faceIndex++) {
                MeshFace meshFace = mesh.faces.get(faceIndex);

                double toCameraX =
                        eye.x() - meshFace.centerX;

                double toCameraY =
                        eye.y() - meshFace.centerY;

                double toCameraZ =
                        eye.z() - meshFace.centerZ;

                // Back faces are culled, except water seen from below the surface and torch blocks.
                if (normalDot(
                        meshFace.face,
                        toCameraX,
                        toCameraY,
                        toCameraZ
                ) <= 0D
                        && !(underwater
                        && meshFace.block == BlockType.WATER)
                        && !meshFace.block.isTorchBlock()) {
                    continue;
                }

                double distanceSquared =
                        toCameraX * toCameraX
                                + toCameraY * toCameraY
                                + toCameraZ * toCameraZ;

                if (distanceSquared > maximumDistanceSquared) {
                    continue;
                }

                // The face's sunlight comes from the mesh's per-face cache, or is 15 when shadows
                // are off.
                projectAndRasterizeFace(
                        camera,
                        meshFace,
                        width,
                        height,
                        fogDistance,
                        underwater,
                        daylightProfile,
                        mesh.sunlight(
                                faceIndex,
                                dynamicShadowsEnabled
                        )
                );
            }
        }

        // Dynamic geometry is queued after chunk faces. Queue order does not matter for opaque
        // pixels because of the depth buffer.
        renderFallingBlocks(
                world,
                camera,
                width,
                height,
                fogDistance,
                maximumDistanceSquared,
                underwater,
                daylightProfile
        );

        renderWindTurbines(
                world,
                camera,
                width,
                height,
                fogDistance,
                maximumDistanceSquared,
                underwater,
                daylightProfile,
                animationTimeSeconds
        );

        renderElectricWires(
                world,
                camera,
                width,
                height,
                fogDistance,
                maximumDistanceSquared,
                underwater,
                daylightProfile
        );

        renderCpuTorchEffects(
                camera,
                torchEffectsEnabled,
                animationTimeSeconds
        );
    }

    /**
     * Builds wire geometry fresh each frame and queues the faces that are within range and face
     * the eye, always at full direct sunlight.
     */
    private void renderElectricWires(
            World world,
            Camera camera,
            int width,
            int height,
            double fogDistance,
            double maximumDistanceSquared,
            boolean underwater,
            DaylightProfile daylightProfile
    ) {
        List<MeshFace> faces = new ArrayList<>();
        addElectricWireFaces(world, world.electricWires(), faces, camera.eye().x(), camera.eye().y(), camera.eye().z(), maximumDistanceSquared);

        for (MeshFace face : faces) {
            double deltaX = camera.eye().x() - face.centerX;
            double deltaY = camera.eye().y() - face.centerY;
            double deltaZ = camera.eye().z() - face.centerZ;

            if (deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ > maximumDistanceSquared) {
                continue;
            }
            if (normalDot(face.face, deltaX, deltaY, deltaZ) <= 0.0) {
                continue;
            }

            projectAndRasterizeFace(camera, face, width, height, fogDistance, underwater, daylightProfile, 15);
        }
    }

    /**
     * Decides whether torch and turbine animation should force regular rebuilds. Any turbine in
     * any cached mesh counts, whatever its distance; torches count only within the render distance
     * plus 16 blocks of the player.
     */
    private boolean hasAnimatedTorchOrTurbine(Player player, int renderDistanceChunks) {
        double maximumDistance = renderDistanceChunks * 16 + 16.0;
        double maximumDistanceSquared = maximumDistance * maximumDistance;

        for (ChunkMesh mesh : meshCache.values()) {
            if (!mesh.windTurbines.isEmpty()) {
                return true;
            }
            for (GpuTorch torch : mesh.torches) {
                double dx = torch.x - player.x();
                double dy = torch.y - player.y();
                double dz = torch.z - player.z();
                if (dx * dx + dy * dy + dz * dz <= maximumDistanceSquared) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Finds trucks with their headlights on and places a light 2.3 blocks ahead of each and 1.02
     * blocks up. It keeps the eight nearest to the camera that lie within the given distance.
     */
    private static List<GpuHeadlight> collectTruckHeadlights(
            World world,
            Camera camera,
            double maximumDistance
    ) {
        double maximumDistanceSquared = maximumDistance * maximumDistance;
        List<GpuHeadlight> headlights = new ArrayList<>();

        for (NpcEntitySnapshot snapshot : world.entitySnapshots()) {
            // Only trucks with lit headlights contribute.
            if (snapshot.type() != EntityType.TRUCK || !snapshot.truck().headlightsOn()) {
                continue;
            }

            double yaw = Math.toRadians(snapshot.bodyYawDegrees());
            double forwardX = Math.sin(yaw);
            double forwardZ = Math.cos(yaw);
            double sourceX = snapshot.x() + forwardX * 2.3D;
            double sourceY = snapshot.y() + 1.02D;
            double sourceZ = snapshot.z() + forwardZ * 2.3D;
            double distanceX = sourceX - camera.eye().x();
            double distanceY = sourceY - camera.eye().y();
            double distanceZ = sourceZ - camera.eye().z();

            if (distanceX * distanceX + distanceY * distanceY + distanceZ * distanceZ
                    > maximumDistanceSquared) {
                continue;
            }

            // The beam points forward with a slight downward tilt. The forward X and Z already
            // form a unit vector, so dividing by sqrt(1 + 0.075²) keeps the whole direction at
            // length 1.
            double directionY = -0.075D;
            double directionScale = 1.0D / Math.sqrt(1.0D + directionY * directionY);

            headlights.add(new GpuHeadlight(
                    sourceX,
                    sourceY,
                    sourceZ,
                    forwardX * directionScale,
                    directionY * directionScale,
                    forwardZ * directionScale
            ));
        }

        // Nearest to the camera first, so the cap below keeps the lights that matter most on
        // screen.
        headlights.sort(Comparator.comparingDouble(headlight -> {
            double dx = headlight.x - camera.eye().x();
            double dy = headlight.y - camera.eye().y();
            double dz = headlight.z - camera.eye().z();
            return dx * dx + dy * dy + dz * dz;
        }));

        // At most eight headlights are passed on, both to face lighting and to the GPU frame.
        if (headlights.size() > 8) {
            headlights = new ArrayList<>(headlights.subList(0, 8));
        }

        return List.copyOf(headlights);
    }

    /**
     * Light a point gets from the headlight cones: up to 18 blocks ahead, inside a cone whose
     * radius starts at 0.85 and widens by 0.46 per block, fading with distance and with offset
     * from the axis. The strongest beam wins. A point 9 blocks straight ahead gets 0.5 × 1, which
     * is level 8, encoded as 24; no light returns 0.
     */
    private int dynamicHeadlightBlockLight(double worldX, double worldY, double worldZ) {
        double strongest = 0.0D;

        for (GpuHeadlight headlight : activeHeadlights) {
            double offsetX = worldX - headlight.x;
            double offsetY = worldY - headlight.y;
            double offsetZ = worldZ - headlight.z;
            double forwardDistance = offsetX * headlight.directionX
                    + offsetY * headlight.directionY
                    + offsetZ * headlight.directionZ;

            // Points up to 0.15 blocks behind the lamp still count, so surfaces right at the
            // truck's front are lit.
            if (forwardDistance < -0.15D || forwardDistance > 18.0D) {
                continue;
            }

            double distanceSquared = offsetX * offsetX + offsetY * offsetY + offsetZ * offsetZ;
            // Squared distance from the beam axis, found by Pythagoras from the total and forward
            // distances and clamped at zero against rounding.
            double lateralSquared = Math.max(0.0D, distanceSquared - forwardDistance * forwardDistance);
            double coneRadius = 0.85D + forwardDistance * 0.46D;
            if (lateralSquared >= coneRadius * coneRadius) {
                continue;
            }

            double distanceFade = Math.max(0.0D, 1.0D - Math.sqrt(distanceSquared) / 18.0D);
            double coneFade = Math.max(0.0D, 1.0D - Math.sqrt(lateralSquared) / coneRadius);
            strongest = Math.max(strongest, distanceFade * Math.sqrt(coneFade));
        }

        // A level of 0..15 is stored as 16 + level, so lightingColor treats it as white light.
        int level = Math.max(0, Math.min(15, (int) Math.round(strongest * 15.0D)));
        return level == 0 ? 0 : 16 + level;
    }

    /**
     * Hash of headlight positions and directions, stored in SceneKey so that moving headlights
     * force a rebuild.
     */
    private static long headlightRevision(List<GpuHeadlight> headlights) {
        long revision = 17L;
        for (GpuHeadlight headlight : headlights) {
            revision = revision * 31L + Double.doubleToLongBits(headlight.x);
            revision = revision * 31L + Double.doubleToLongBits(headlight.y);
            revision = revision * 31L + Double.doubleToLongBits(headlight.z);
            revision = revision * 31L + Double.doubleToLongBits(headlight.directionX);
            revision = revision * 31L + Double.doubleToLongBits(headlight.directionZ);
        }
        return revision;
    }

    /**
     * Draws flames for torches within 48 blocks in front of the camera. When particles are on,
     * torches within 32 blocks also get two embers and a smoke puff. Phases combine the time with
     * each torch's seed and are wrapped into [0, 1).
     */
    private void renderCpuTorchEffects(
            Camera camera,
            boolean particlesEnabled,
            double animationTimeSeconds
    ) {
        for (ChunkMesh mesh : visibleMeshes) {
            for (GpuTorch torch : mesh.torches) {
                double dx = torch.x - camera.eye().x();
                double dy = torch.y - camera.eye().y();
                double dz = torch.z - camera.eye().z();
                double distanceSquared = dx * dx + dy * dy + dz * dz;
                if (distanceSquared > 48.0D * 48.0D) {
                    continue;
                }

                // Depth is measured along the camera's forward axis, so a torch off to the side
                // still passes as long as it is ahead.
                double depth = dx * camera.forwardX()
                        + dy * camera.forwardY()
                        + dz * camera.forwardZ();
                if (depth <= NEAR_PLANE) {
                    continue;
                }

                double flicker = 0.82D
                        + 0.10D * Math.sin(animationTimeSeconds * 13.0D + torch.seed * 31.0D)
                        + 0.08D * Math.sin(animationTimeSeconds * 21.0D + torch.seed * 59.0D);

                queueCpuBillboard(camera, torch.x, torch.y, torch.z, 0.220D * flicker, TORCH_FLAME_PIXELS);

                // The flame is drawn even with particles off; only embers and smoke depend on the
                // switch.
                if (!particlesEnabled || distanceSquared > 32.0D * 32.0D) {
                    continue;
                }

                for (int particle = 0; particle < 2; particle++) {
                    double phase = animationTimeSeconds
                            * (0.48D + particle * 0.08D)
                            + torch.seed * 4.31D
                            + particle * 0.47D;
                    // Keeping only the fraction makes each particle restart from its source every
                    // cycle. Embers rise up to 0.62 blocks and shrink as the phase grows.
                    phase -= Math.floor(phase);

                    double driftX = Math.sin(phase * 8.0D + torch.seed * 17.0D) * 0.09D * phase;
                    double driftZ = Math.cos(phase * 7.0D + torch.seed * 23.0D) * 0.09D * phase;
                    queueCpuBillboard(
                            camera,
                            torch.x + driftX,
                            torch.y + 0.07D + phase * 0.62D,
                            torch.z + driftZ,
                            0.085D * (1.0D - phase * 0.62D),
                            TORCH_EMBER_PIXELS
                    );
                }

                double smokePhase = animationTimeSeconds * 0.31D + torch.seed * 3.17D;
                smokePhase -= Math.floor(smokePhase);
                queueCpuBillboard(
                        camera,
                        torch.x + Math.sin(smokePhase * 7.0D + torch.seed) * 0.07D,
                        torch.y + 0.18D + smokePhase * 0.78D,
                        torch.z + Math.cos(smokePhase * 6.0D + torch.seed) * 0.07D,
                        0.12D + smokePhase * 0.07D,
                        TORCH_SMOKE_PIXELS
                );
            }
        }
    }

    /**
     * Queues a square of the given size that faces the camera, as two translucent triangles. The
     * whole billboard is dropped if any corner is behind the near plane, and the texture is used
     * as it is, with no light or fog.
     */
    private void queueCpuBillboard(
            Camera camera,
            double centerX,
            double centerY,
            double centerZ,
            double size,
            int[] texture
    ) {
        double half = size * 0.5D;
        double rightX = camera.rightX() * half;
        double rightZ = camera.rightZ() * half;
        double upX = camera.upX() * half;
        double upY = camera.upY() * half;
        double upZ = camera.upZ() * half;

        double[] points = {
                centerX - rightX - upX, centerY - upY, centerZ - rightZ - upZ,
                centerX + rightX - upX, centerY - upY, centerZ + rightZ - upZ,
                centerX + rightX + upX, centerY + upY, centerZ + rightZ + upZ,
                centerX - rightX + upX, centerY + upY, centerZ - rightZ + upZ
        };

        CameraPoint[] projected = new CameraPoint[4];
        for (int index = 0; index < projected.length; index++) {
            projected[index] = camera.project(points[index * 3], points[index * 3 + 1], points[index * 3 + 2]);
            if (projected[index].depth <= NEAR_PLANE) {
                return;
            }
        }

        queueTriangle(
                projected[0].x, projected[0].y, projected[0].depth, 0.0D, 1.0D,
                projected[1].x, projected[1].y, projected[1].depth, 1.0D, 1.0D,
                projected[2].x, projected[2].y, projected[2].depth, 1.0D, 0.0D,
                texture, false, true, false
        );
        queueTriangle(
                projected[0].x, projected[0].y, projected[0].depth, 0.0D, 1.0D,
                projected[2].x, projected[2].y, projected[2].depth, 1.0D, 0.0D,
                projected[3].x, projected[3].y, projected[3].depth, 0.0D, 0.0D,
                texture, false, true, false
        );
    }

    /**
     * Rebuilds visibleMeshes from meshes of loaded chunks that lie within the square render radius
     * of the player's chunk and pass the horizontal frustum test. The list is sorted nearest first
     * by chunk centre.
     */
    private void collectVisibleMeshes(
            World world,
            Player player,
            Camera camera
    ) {
        ChunkPos playerChunk = ChunkPos.fromBlock(
                (int) Math.floor(player.x()),
                (int) Math.floor(player.z())
        );

        int renderDistance = Math.min(
                world.settings().loadDistanceChunks(),
                world.settings().renderDistanceChunks()
        );

        // Half the diagonal of a 16 block chunk (about 11.3) plus a 24 block margin, about 35.3
        // blocks.
        double chunkRadius =
                Math.sqrt(2D) * 16D * 0.5D + 24D;

        Vec3 eye = camera.eye();

        visibleMeshes.clear();

        for (ChunkMesh mesh : meshCache.values()) {
            if (!world.isChunkLoaded(mesh.position)) {
                continue;
            }

            int chunkDx = Math.abs(
                    mesh.position.x() - playerChunk.x()
            );

            int chunkDz = Math.abs(
                    mesh.position.z() - playerChunk.z()
            );

            if (chunkDx > renderDistance
                    || chunkDz > renderDistance) {
                continue;
            }

            double chunkCenterX =
                    mesh.position.x() * 16
                            + 8.0D;

            double chunkCenterZ =
                    mesh.position.z() * 16
                            + 8.0D;

            if (!camera.isChunkVisible(
                    chunkCenterX,
                    chunkCenterZ,
                    chunkRadius
            )) {
                continue;
            }

            double chunkDeltaX =
                    chunkCenterX - eye.x();

            double chunkDeltaZ =
                    chunkCenterZ - eye.z();

            mesh.sortDistanceSquared =
                    chunkDeltaX * chunkDeltaX
                            + chunkDeltaZ * chunkDeltaZ;

            visibleMeshes.add(mesh);
        }

        visibleMeshes.sort(
                Comparator.comparingDouble(
                        mesh -> mesh.sortDistanceSquared
                )
        );
    }

    /**
     * Returns the mesh's cached GPU packet while its sunlight revision and shadow mode are
     * unchanged. Otherwise it builds a new packet with a new revision.
     */
    private GpuChunkData gpuChunkData(
            ChunkMesh mesh,
            boolean dynamicShadowsEnabled
    ) {
        // A packet stays valid only while sunlight has not been recomputed and the shadow mode
        // matches, since sunlight is baked into its vertices.
        if (mesh.gpuData != null
                && mesh.gpuSunlightRevision == mesh.sunlightRevision
                && mesh.gpuShadowsEnabled == dynamicShadowsEnabled) {
            return mesh.gpuData;
        }

        mesh.gpuData = new GpuChunkData(
                mesh.position,
                ++nextGpuPacketRevision,
                buildGpuMeshData(mesh.faces, mesh, dynamicShadowsEnabled)
        );
        mesh.gpuSunlightRevision = mesh.sunlightRevision;
        mesh.gpuShadowsEnabled = dynamicShadowsEnabled;
        return mesh.gpuData;
    }

    /**
     * Builds one packet per frame for things that move: falling blocks, nearby trucks, wires, and
     * the turbine blades of visible meshes. Returns the shared empty packet when there are none.
     */
    private GpuMeshData buildGpuDynamicMesh(World world, Player player) {
        List<World.FallingBlockRender> fallingBlocks = world.fallingBlocks();
        List<ElectricWire> electricWires = world.electricWires();
        // Counted for the capacity guess and the empty check; only turbines in visible meshes get
        // blades.
        int turbineCount = visibleMeshes.stream().mapToInt(mesh -> mesh.windTurbines.size()).sum();
        double maximumDistance =
                world.settings().renderDistanceChunks() * 16 + 16.0;
        double maximumDistanceSquared = maximumDistance * maximumDistance;

        List<NpcRenderView> trucks = new ArrayList<>();
        for (NpcRenderView view : npcRenderViews.values()) {
            if (view.type() != EntityType.TRUCK) {
                continue;
            }

            double deltaX = view.player().x() - player.x();
            double deltaZ = view.player().z() - player.z();
            if (deltaX * deltaX + deltaZ * deltaZ <= maximumDistanceSquared) {
                trucks.add(view);
            }
        }

        if (fallingBlocks.isEmpty()
                && electricWires.isEmpty()
                && turbineCount == 0
                && trucks.isEmpty()) {
            return GpuMeshData.EMPTY;
        }

        // Capacity guess per item: 6 faces per falling block, 4 per wire, 20 per turbine and 230
        // per truck.
        List<MeshFace> faces = new ArrayList<>(
                fallingBlocks.size() * 6
                        + electricWires.size() * 4
                        + turbineCount * 20
                        + trucks.size() * 230
        );

        for (World.FallingBlockRender fallingBlock : fallingBlocks) {
            double x = fallingBlock.blockX(); double y = fallingBlock.y(); double z = fallingBlock.blockZ();
            // Falling blocks are drawn at full sky light and no block light.
            FaceMaterial material = cachedFaceMaterial(fallingBlock.blockType(), 15, 0);
            faces.add(createMeshFace(new double[]{x, y + 1.0D, z, x + 1.0D, y + 1.0D, z, x + 1.0D, y + 1.0D, z + 1.0D,
                    x, y + 1.0D, z + 1.0D}, BlockFace.TOP, material));
            faces.add(createMeshFace(new double[]{x, y, z + 1.0D, x + 1.0D, y, z + 1.0D, x + 1.0D, y, z,
                    x, y, z}, BlockFace.BOTTOM, material));
            faces.add(createMeshFace(new double[]{x + 1.0D, y, z, x + 1.0D, y + 1.0D, z, x, y + 1.0D, z,
                    x, y, z}, BlockFace.NORTH, material));
            faces.add(createMeshFace(new double[]{x, y, z + 1.0D, x, y + 1.0D, z + 1.0D, x + 1.0D, y + 1.0D, z + 1.0D,
                    x + 1.0D, y, z + 1.0D}, BlockFace.SOUTH, material));
            faces.add(createMeshFace(new double[]{x + 1.0D, y, z + 1.0D, x + 1.0D, y + 1.0D, z + 1.0D, x + 1.0D, y + 1.0D, z,
                    x + 1.0D, y, z}, BlockFace.EAST, material));
            faces.add(createMeshFace(new double[]{x, y, z, x, y + 1.0D, z, x, y + 1.0D, z + 1.0D,
                    x, y, z + 1.0D}, BlockFace.WEST, material));
        }

        for (NpcRenderView truck : trucks) {
            addGpuTruckFaces(world, faces, truck);
        }

        // Wires are selected by distance from the player's eye, 1.62 blocks above the feet, not
        // from the camera.
        addElectricWireFaces(
                world,
                electricWires,
                faces,
                player.x(),
                player.y() + 1.62D,
                player.z(),
                maximumDistance * maximumDistance
        );

        // On the GPU path, blades use wall-clock time directly, unlike the 50 ms steps of the
        // software path.
        double animationTime = System.nanoTime() / 1_000_000_000.0D;
        for (ChunkMesh mesh : visibleMeshes) {
            for (GpuWindTurbine turbine : mesh.windTurbines) {
                addWindTurbineBladeFaces(world, faces, turbine, animationTime);
            }
        }

        return buildGpuMeshData(faces, null, false);
    }

    /**
     * Lights a truck with one sky light and one block light, sampled at its lower body and at its
     * roof. Emissive faces get full white block light and full sun. Other faces lose sunlight with
     * shade: shade 20 gives 15 - round(7.5) = 7, and 40 or more gives 0.
     */
    private void addGpuTruckFaces(World world, List<MeshFace> faces, NpcRenderView view) {
        Player truck = view.player();
        int blockX = (int) Math.floor(truck.x());
        int blockZ = (int) Math.floor(truck.z());
        int lowerY = (int) Math.floor(truck.y() + 0.45D);
        int upperY = (int) Math.floor(truck.y() + 1.85D);
        int skyLight = Math.max(world.skyLightAt(blockX, lowerY, blockZ), world.skyLightAt(blockX, upperY, blockZ));
        int blockLight = Math.max(dynamicHeadlightBlockLight(truck.x(), truck.y() + 1.1D, truck.z()),
                Math.max(world.blockLightAt(blockX, lowerY, blockZ),
                        world.blockLightAt(blockX, upperY, blockZ)));

        truckRenderer.forEachWorldFace(
                truck,
                view.truckColorIndex(),
                view.truckSteering(),
                view.truckWheelRotation(),
                view.truckHeadlightsOn(),
                (first, second, third, fourth, texture, swatch, shade, emissive) -> {
                    int faceBlockLight = emissive ? 31 : blockLight;
                    int directSunlight = emissive ? 15
                            : Math.max(0, 15
                            - (int) Math.round(shade * 15.0D / 40.0D));
                    faces.add(createGpuEntityFace(first, second, third, fourth, texture, skyLight, faceBlockLight, directSunlight));
                }
        );
    }

    /**
     * Software path for turbine blades: builds blades for turbines within the distance limit, then
     * queues the faces that face the eye, at full sunlight.
     */
    private void renderWindTurbines(
            World world,
            Camera camera,
            int width,
            int height,
            double fogDistance,
            double maximumDistanceSquared,
            boolean underwater,
            DaylightProfile daylightProfile,
            double animationTimeSeconds
    ) {
        List<MeshFace> faces = new ArrayList<>();

        for (ChunkMesh mesh : visibleMeshes) {
            for (GpuWindTurbine turbine : mesh.windTurbines) {
                double deltaX = turbine.x + 0.5D - camera.eye().x();
                double deltaY = turbine.y + 3.10D - camera.eye().y();
                double deltaZ = turbine.z + 0.5D - camera.eye().z();

                if (deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ <= maximumDistanceSquared) {
                    addWindTurbineBladeFaces(world, faces, turbine, animationTimeSeconds);
                }
            }
        }

        for (MeshFace face : faces) {
            double deltaX = camera.eye().x() - face.centerX;
            double deltaY = camera.eye().y() - face.centerY;
            double deltaZ = camera.eye().z() - face.centerZ;

            if (normalDot(face.face, deltaX, deltaY, deltaZ) <= 0.0D) {
                continue;
            }

            projectAndRasterizeFace(camera, face, width, height, fogDistance, underwater, daylightProfile, 15);
        }
    }

    /**
     * Four blades as thin prisms from 0.13 to 0.98 blocks out, around a hub about three blocks
     * above the base, set 0.24 blocks toward the turbine's front. The phase turns 1.65 radians per
     * second and is shifted by block position, so turbines do not spin in unison.
     */
    private void addWindTurbineBladeFaces(World world, List<MeshFace> faces, GpuWindTurbine turbine, double animationTime) {
        int skyLight = world.skyLightAt(turbine.x, turbine.y + 3, turbine.z);
        int blockLight = world.blockLightAt(turbine.x, turbine.y + 3, turbine.z);
        FaceMaterial blade = cachedFaceMaterial(BlockType.WHITE_WOOL, skyLight, blockLight);
        FaceMaterial hub = cachedFaceMaterial(BlockType.LIGHT_GRAY_WOOL, skyLight, blockLight);
        double centerX = turbine.x + 0.5;
        double centerY = turbine.y + 3.08;
        double centerZ = turbine.z + 0.5;
        double faceOffset = switch (turbine.facing) {
            case NORTH, EAST -> -0.24;
            case SOUTH, WEST -> 0.24;
        };
        if (turbine.facing == DoorFacing.NORTH || turbine.facing == DoorFacing.SOUTH) {
            centerZ += faceOffset;
        } else {
            centerX += faceOffset;
        }
        double phase = animationTime * 1.65 + (turbine.x * 13 + turbine.z * 7) * 0.03;
        for (int bladeIndex = 0; bladeIndex < 4; bladeIndex++) {
            double angle = phase + bladeIndex * Math.PI * 0.5;
            double inner = 0.13;
            double outer = 0.98;
            double horizontal = Math.cos(angle);
            double vertical = Math.sin(angle);
            if (turbine.facing == DoorFacing.NORTH || turbine.facing == DoorFacing.SOUTH) {
                addCablePrism(faces, blade,
                        centerX + horizontal * inner, centerY + vertical * inner, centerZ,
                        centerX + horizontal * outer, centerY + vertical * outer, centerZ,
                        true, 0.075);
            } else {
                addCablePrism(faces, blade,
                        centerX, centerY + vertical * inner, centerZ + horizontal * inner,
                        centerX, centerY + vertical * outer, centerZ + horizontal * outer,
                        false, 0.075);
            }
        }
        addBoxFaces(faces, hub,
                centerX - 0.14, centerY - 0.14, centerZ - 0.14,
                centerX + 0.14, centerY + 0.14, centerZ + 0.14);
    }

    /**
     * Adds a thin prism for each wire near the viewer. The wire with id Long.MAX_VALUE is drawn
     * yellow and thicker and gets no edit markers. In edit visualization every other wire gets a
     * marker at its middle, the highlighted wire is light blue and thicker with larger markers,
     * and the endpoints collected in a set each get one small marker.
     */
    private void addElectricWireFaces(World world, List<ElectricWire> electricWires, List<MeshFace> faces,
                                      double viewerX, double viewerY, double viewerZ, double maximumDistanceSquared) {
        // Endpoints are collected only in edit visualization. Otherwise an immutable empty set is
        // used, and nothing is ever added to it.
        Set<ElectricEndpoint> visibleEndpoints = world.electricityEditVisualization() ? new LinkedHashSet<>() : Set.of();
        for (ElectricWire wire : electricWires) {
            if (pointSegmentDistanceSquared(viewerX, viewerY, viewerZ,
                    wire.start().x(), wire.start().y(), wire.start().z(),
                    wire.end().x(), wire.end().y(), wire.end().z()) > maximumDistanceSquared) {
                continue;
            }

            double middleX = (wire.start().x() + wire.end().x()) * 0.5;
            double middleY = (wire.start().y() + wire.end().y()) * 0.5;
            double middleZ = (wire.start().z() + wire.end().z()) * 0.5;

            boolean highlightedWire = world.electricityEditVisualization()
                    && wire.id() == world.highlightedElectricWireId();
            BlockType texture = wire.id() == Long.MAX_VALUE
                    ? BlockType.YELLOW_WOOL
                    : highlightedWire ? BlockType.LIGHT_BLUE_WOOL : BlockType.BLACK_WOOL;
            FaceMaterial material = cachedFaceMaterial(texture,
                    world.skyLightAt((int) Math.floor(middleX), (int) Math.floor(middleY), (int) Math.floor(middleZ)),
                    world.blockLightAt((int) Math.floor(middleX), (int) Math.floor(middleY), (int) Math.floor(middleZ)));
            addCablePrism(faces, material,
                    wire.start().x(), wire.start().y(), wire.start().z(),
                    wire.end().x(), wire.end().y(), wire.end().z(),
                    Math.abs(wire.end().x() - wire.start().x()) >= Math.abs(wire.end().z() - wire.start().z()),
                    wire.id() == Long.MAX_VALUE ? 0.022 : highlightedWire ? 0.026 : 0.016);

            if (world.electricityEditVisualization() && wire.id() != Long.MAX_VALUE) {
                visibleEndpoints.add(wire.start());
                visibleEndpoints.add(wire.end());
                addWireEditGlobe(faces, middleX, middleY, middleZ, highlightedWire ? 0.17 : 0.11, highlightedWire);
                if (highlightedWire) {
                    addWireEditGlobe(faces, wire.start().x(), wire.start().y(), wire.start().z(), 0.13, true);
                    addWireEditGlobe(faces, wire.end().x(), wire.end().y(), wire.end().z(), 0.13, true);
                }
            }
        }
        if (world.electricityEditVisualization()) {
            for (ElectricEndpoint endpoint : visibleEndpoints) {
                addWireEditGlobe(faces, endpoint.x(), endpoint.y(), endpoint.z(), 0.075, false);
            }
        }
    }

    /**
     * An octahedron of eight triangles, lit with full sky light and the brightest white block
     * light.
     */
    private void addWireEditGlobe(List<MeshFace> faces, double centerX, double centerY, double centerZ,
                                  double radius, boolean highlighted) {
        FaceMaterial material = cachedFaceMaterial(
                highlighted ? BlockType.YELLOW_WOOL : BlockType.LIGHT_BLUE_WOOL, 15, 31);
        double[] top = {centerX, centerY + radius, centerZ};
        double[] bottom = {centerX, centerY - radius, centerZ};
        double[] north = {centerX, centerY, centerZ - radius};
        double[] south = {centerX, centerY, centerZ + radius};
        double[] east = {centerX + radius, centerY, centerZ};
        double[] west = {centerX - radius, centerY, centerZ};
        addTriangleFace(faces, top, east, north, BlockFace.TOP, material);
        addTriangleFace(faces, top, south, east, BlockFace.TOP, material);
        addTriangleFace(faces, top, west, south, BlockFace.TOP, material);
        addTriangleFace(faces, top, north, west, BlockFace.TOP, material);
        addTriangleFace(faces, bottom, north, east, BlockFace.BOTTOM, material);
        addTriangleFace(faces, bottom, east, south, BlockFace.BOTTOM, material);
        addTriangleFace(faces, bottom, south, west, BlockFace.BOTTOM, material);
        addTriangleFace(faces, bottom, west, north, BlockFace.BOTTOM, material);
    }

    private void addTriangleFace(List<MeshFace> faces, double[] first, double[] second, double[] third,
                                 BlockFace face, FaceMaterial material) {
        // The third point is repeated so the triangle fits the four-point face layout.
        faces.add(createMeshFace(new double[] {
                first[0], first[1], first[2],
                second[0], second[1], second[2],
                third[0], third[1], third[2],
                third[0], third[1], third[2]
        }, face, material));
    }

    /**
     * Squared distance from a point to a segment, with the projection parameter clamped to the
     * segment. A segment of near-zero length is treated as a point.
     */
    private static double pointSegmentDistanceSquared(double pointX, double pointY, double pointZ,
                                                      double startX, double startY, double startZ,
                                                      double endX, double endY, double endZ) {
        double segmentX = endX - startX;
        double segmentY = endY - startY;
        double segmentZ = endZ - startZ;
        double lengthSquared = segmentX * segmentX + segmentY * segmentY + segmentZ * segmentZ;
        // A segment shorter than about 0.00003 blocks is treated as a point, to avoid dividing by
        // a number close to zero.
        if (lengthSquared <= 0.000000001) {
            double dx = pointX - startX;
            double dy = pointY - startY;
            double dz = pointZ - startZ;
            return dx * dx + dy * dy + dz * dz;
        }

        double parameter = ((pointX - startX) * segmentX
                + (pointY - startY) * segmentY
                + (pointZ - startZ) * segmentZ) / lengthSquared;
        parameter = Math.max(0.0, Math.min(1.0, parameter));
        double dx = pointX - (startX + segmentX * parameter);
        double dy = pointY - (startY + segmentY * parameter);
        double dz = pointZ - (startZ + segmentZ * parameter);
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Counts opaque and translucent faces, then fills exact-size arrays in one pass. When
     * chunkMesh is given, faces must be that mesh's own list, so face indexes line up with its
     * sunlight array.
     */
    private GpuMeshData buildGpuMeshData(List<MeshFace> faces, ChunkMesh chunkMesh, boolean shadowsEnabled) {
        int opaqueFaces = 0;
        int translucentFaces = 0;
        for (MeshFace face : faces) {
            if (face.block.translucent()) {
                translucentFaces++;
            } else {
                opaqueFaces++;
            }
        }

        float[] opaqueVertices = new float[opaqueFaces * 6 * GPU_SOURCE_VERTEX_FLOATS];
        int[][] opaqueTextures = new int[opaqueFaces * 2][];
        float[] translucentVertices = new float[translucentFaces * 6 * GPU_SOURCE_VERTEX_FLOATS];
        int[][] translucentTextures = new int[translucentFaces * 2][];
        int opaqueVertexOffset = 0;
        int translucentVertexOffset = 0;
        int opaqueTextureOffset = 0;
        int translucentTextureOffset = 0;
        for (int faceIndex = 0; faceIndex < faces.size(); faceIndex++) {
            MeshFace face = faces.get(faceIndex);
            // A face's own sunlight value wins. Otherwise chunk faces use the shadow cache and
            // dynamic faces count as fully sunlit.
            int directSunlight = face.directSunlight >= 0
                    ? face.directSunlight
                    : chunkMesh == null ? 15 : chunkMesh.sunlight(faceIndex, shadowsEnabled);
            // Block faces take the texture pack's pixels for their block and face direction;
            // entity faces bring their own texture.
            int[] texture = face.texture == null ? texturePack.renderPixels(face.block, face.face) : face.texture;
            if (face.block.translucent()) {
                translucentVertexOffset = appendGpuFace(translucentVertices, translucentVertexOffset, face, directSunlight);
                translucentTextures[translucentTextureOffset++] = texture;
                // The same texture is pushed twice, once for each triangle of the face.
                translucentTextures[translucentTextureOffset++] = texture;
            } else {
                opaqueVertexOffset = appendGpuFace(opaqueVertices, opaqueVertexOffset, face, directSunlight);
                opaqueTextures[opaqueTextureOffset++] = texture;
                opaqueTextures[opaqueTextureOffset++] = texture;
            }
        }
        return new GpuMeshData(opaqueVertices, opaqueTextures, translucentVertices, translucentTextures);
    }

    /**
     * Writes two triangles, corners 0-1-2 and 0-2-3. Block faces get texture coordinates from
     * their world position on the face's plane, as on the CPU path, with Y negated so textures run
     * downward.
     */
    private static int appendGpuFace(float[] vertices, int offset, MeshFace face, int directSunlight) {
        int[] indices = {0, 1, 2, 0, 2, 3};
        for (int point : indices) {
            int pointOffset = point * 3;
            double worldX = face.points[pointOffset];
            double worldY = face.points[pointOffset + 1];
            double worldZ = face.points[pointOffset + 2];
            vertices[offset++] = (float) worldX;
            vertices[offset++] = (float) worldY;
            vertices[offset++] = (float) worldZ;
            if (face.textureCoordinates != null) {
                vertices[offset++] = (float) face.textureCoordinates[point * 2];
                vertices[offset++] = (float) face.textureCoordinates[point * 2 + 1];
            } else if (face.face == BlockFace.TOP || face.face == BlockFace.BOTTOM) {
                vertices[offset++] = (float) worldX;
                vertices[offset++] = (float) worldZ;
            } else if (face.face == BlockFace.NORTH || face.face == BlockFace.SOUTH) {
                vertices[offset++] = (float) worldX;
                vertices[offset++] = (float) -worldY;
            } else {
                vertices[offset++] = (float) worldZ;
                vertices[offset++] = (float) -worldY;
            }
            vertices[offset++] = face.skyLight;
            vertices[offset++] = face.blockLight;
            vertices[offset++] = directSunlight;
        }
        return offset;
    }

    /**
     * Hashes the block position into a seed in [0, 1] taken from the low 16 bits, so each torch
     * keeps the same flicker timing every frame.
     */
    private static float torchSeed(int x, int y, int z) {
        long hash = x * 73428767L ^ y * 912931L ^ z * 42317861L;
        hash ^= hash >>> 17;
        hash *= 3982152891L;
        hash ^= hash >>> 11;
        return (hash & 0xffffL) / 65535.0F;
    }

    /**
     * Queues the six faces of every falling block near the camera; each face is culled on its own.
     */
    private void renderFallingBlocks(World world, Camera camera, int width, int height,
                                     double fogDistance, double maxDistanceSquared,
                                     boolean underwater, DaylightProfile daylightProfile) {
        for (World.FallingBlockRender fallingBlock : world.fallingBlocks()) {
            double x = fallingBlock.blockX();
            double y = fallingBlock.y();
            double z = fallingBlock.blockZ();
            double centerX = x + 0.5;
            double centerY = y + 0.5;
            double centerZ = z + 0.5;
            double dx = camera.eye.x() - centerX;
            double dy = camera.eye.y() - centerY;
            double dz = camera.eye.z() - centerZ;
            if (dx * dx + dy * dy + dz * dz > maxDistanceSquared) {
                continue;
            }

            queueFallingFace(camera, width, height, fogDistance, underwater, daylightProfile,
                    fallingBlock.blockType(), BlockFace.TOP, new double[] {
                            x, y + 1.0, z,
                            x + 1.0, y + 1.0, z,
                            x + 1.0, y + 1.0, z + 1.0,
                            x, y + 1.0, z + 1.0
                    });
            queueFallingFace(camera, width, height, fogDistance, underwater, daylightProfile,
                    fallingBlock.blockType(), BlockFace.BOTTOM, new double[] {
                            x, y, z + 1.0,
                            x + 1.0, y, z + 1.0,
                            x + 1.0, y, z,
                            x, y, z
                    });
            queueFallingFace(camera, width, height, fogDistance, underwater, daylightProfile,
                    fallingBlock.blockType(), BlockFace.NORTH, new double[] {
                            x + 1.0, y, z,
                            x + 1.0, y + 1.0, z,
                            x, y + 1.0, z,
                            x, y, z
                    });
            queueFallingFace(camera, width, height, fogDistance, underwater, daylightProfile,
                    fallingBlock.blockType(), BlockFace.SOUTH, new double[] {
                            x, y, z + 1.0,
                            x, y + 1.0, z + 1.0,
                            x + 1.0, y + 1.0, z + 1.0,
                            x + 1.0, y, z + 1.0
                    });
            queueFallingFace(camera, width, height, fogDistance, underwater, daylightProfile,
                    fallingBlock.blockType(), BlockFace.EAST, new double[] {
                            x + 1.0, y, z + 1.0,
                            x + 1.0, y + 1.0, z + 1.0,
                            x + 1.0, y + 1.0, z,
                            x + 1.0, y, z
                    });
            queueFallingFace(camera, width, height, fogDistance, underwater, daylightProfile,
                    fallingBlock.blockType(), BlockFace.WEST, new double[] {
                            x, y, z,
                            x, y + 1.0, z,
                            x, y + 1.0, z + 1.0,
                            x, y, z + 1.0
                    });
        }
    }

    /**
     * Wraps the points in a face at full sky light, culls it if it faces away, and otherwise
     * projects it at full sunlight.
     */
    private void queueFallingFace(Camera camera, int width, int height, double fogDistance, boolean underwater,
                                  DaylightProfile daylightProfile, BlockType block, BlockFace face,
                                  double[] points) {
        MeshFace meshFace = createMeshFace(points, face, cachedFaceMaterial(block, 15, 0));
        double toCameraX = camera.eye.x() - meshFace.centerX;
        double toCameraY = camera.eye.y() - meshFace.centerY;
        double toCameraZ = camera.eye.z() - meshFace.centerZ;
        if (normalDot(face, toCameraX, toCameraY, toCameraZ) <= 0.0) {
            return;
        }
        projectAndRasterizeFace(camera, meshFace, width, height, fogDistance, underwater, daylightProfile, 15);
    }

    /**
     * Transforms a face's corners into camera space with world-aligned texture coordinates, clips
     * the face against the near plane and projects it. It is then queued as a fan of triangles
     * with a lit and fogged texture. Faces wholly more than 60 pixels off screen are dropped.
     */
    private void projectAndRasterizeFace(Camera camera, MeshFace meshFace, int width, int height,
                                         double fogDistance, boolean underwater, DaylightProfile daylightProfile,
                                         int directSunlight) {
        double[] points = meshFace.points;
        for (int index = 0; index < 4; index++) {
            int pointIndex = index * 3;
            double worldX = points[pointIndex];
            double worldY = points[pointIndex + 1];
            double worldZ = points[pointIndex + 2];
            double relativeX = worldX - camera.eye.x();
            double relativeY = worldY - camera.eye.y();
            double relativeZ = worldZ - camera.eye.z();
            clipInputX[index] = relativeX * camera.rightX + relativeZ * camera.rightZ;
            clipInputY[index] = relativeX * camera.upX + relativeY * camera.upY + relativeZ * camera.upZ;
            clipInputDepth[index] = relativeX * camera.forwardX + relativeY * camera.forwardY + relativeZ * camera.forwardZ;
            if (meshFace.face == BlockFace.TOP || meshFace.face == BlockFace.BOTTOM) {
                clipInputU[index] = worldX;
                clipInputV[index] = worldZ;
            } else if (meshFace.face == BlockFace.NORTH || meshFace.face == BlockFace.SOUTH) {
                clipInputU[index] = worldX;
                clipInputV[index] = -worldY;
            } else {
                clipInputU[index] = worldZ;
                clipInputV[index] = -worldY;
            }
        }

        // Clip the quad against the near plane at depth 0.08.
        int outputCount = 0;
        // Walks each edge from the previous corner to the current one. A crossing adds the point
        // where depth equals NEAR_PLANE, and an inside corner is kept. A quad with one corner
        // behind the eye becomes a pentagon; fewer than three points means the face is entirely
        // behind.
        int previousIndex = 3;
        boolean previousInside = clipInputDepth[previousIndex] >= NEAR_PLANE;
        for (int currentIndex = 0; currentIndex < 4; currentIndex++) {
            boolean currentInside = clipInputDepth[currentIndex] >= NEAR_PLANE;
            if (currentInside != previousInside) {
                double amount = (NEAR_PLANE - clipInputDepth[previousIndex])
                        / (clipInputDepth[currentIndex] - clipInputDepth[previousIndex]);
                clipOutputX[outputCount] = clipInputX[previousIndex]
                        + (clipInputX[currentIndex] - clipInputX[previousIndex]) * amount;
                clipOutputY[outputCount] = clipInputY[previousIndex]
                        + (clipInputY[currentIndex] - clipInputY[previousIndex]) * amount;
                clipOutputDepth[outputCount] = NEAR_PLANE;
                clipOutputU[outputCount] = clipInputU[previousIndex]
                        + (clipInputU[currentIndex] - clipInputU[previousIndex]) * amount;
                clipOutputV[outputCount] = clipInputV[previousIndex]
                        + (clipInputV[currentIndex] - clipInputV[previousIndex]) * amount;
                outputCount++;
            }
            if (currentInside) {
                clipOutputX[outputCount] = clipInputX[currentIndex];
                clipOutputY[outputCount] = clipInputY[currentIndex];
                clipOutputDepth[outputCount] = clipInputDepth[currentIndex];
                clipOutputU[outputCount] = clipInputU[currentIndex];
                clipOutputV[outputCount] = clipInputV[currentIndex];
                outputCount++;
            }
            previousIndex = currentIndex;
            previousInside = currentInside;
        }
        if (outputCount < 3) {
            return;
        }

        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        int screenYTotal = 0;
        double depthTotal = 0.0;
        for (int index = 0; index < outputCount; index++) {
            double depth = clipOutputDepth[index];
            int screenX = camera.centerX + (int) Math.round(clipOutputX[index] * camera.focal / depth);
            int screenY = camera.centerY - (int) Math.round(clipOutputY[index] * camera.focal / depth);
            projectedX[index] = screenX;
            projectedY[index] = screenY;
            projectedDepth[index] = depth;
            projectedU[index] = clipOutputU[index];
            projectedV[index] = clipOutputV[index];
            minX = Math.min(minX, screenX);
            maxX = Math.max(maxX, screenX);
            minY = Math.min(minY, screenY);
            maxY = Math.max(maxY, screenY);
            screenYTotal += screenY;
            depthTotal += depth;
        }
        int margin = 60;
        if (maxX < -margin || minX > width + margin
                || maxY < -margin || minY > height + margin) {
            return;
        }

        // Fog colour and amount are chosen once per face, from the average screen row and depth of
        // its clipped corners, not per pixel.
        int averageY = screenYTotal / outputCount;
        double averageDepth = depthTotal / outputCount;
        int fogColor = underwater ? UNDERWATER_FOG_COLOR : skyRowColors[Math.max(0, Math.min(bufferHeight - 1, averageY))];
        double fogStart = Math.max(1.0, fogDistance * 0.72);
        // Fog grows with the square of depth and is full at 72 percent of the fog distance. With
        // 160 blocks, fog is full at 115.2, and a face at depth 57.6 gets 0.25 × 256 = 64.
        int fog = Math.min(256, (int) (averageDepth * averageDepth * 256.0 / (fogStart * fogStart)));
        for (int vertex = 1; vertex < outputCount - 1; vertex++) {
            // Headlight light is sampled once at the face centre and the texture is shaded once
            // for the whole face, so every pixel of the face shares one light level.
            queueTriangle(
                    projectedX[0], projectedY[0], projectedDepth[0],
                    projectedU[0], projectedV[0],
                    projectedX[vertex], projectedY[vertex], projectedDepth[vertex],
                    projectedU[vertex], projectedV[vertex],
                    projectedX[vertex + 1], projectedY[vertex + 1], projectedDepth[vertex + 1],
                    projectedU[vertex + 1], projectedV[vertex + 1],
                    shadedTexture(texturePack.renderPixels(meshFace.block, meshFace.face),
                            lightingColor(meshFace.skyLight,
                                    Math.max(meshFace.blockLight,
                                    dynamicHeadlightBlockLight(meshFace.centerX, meshFace.centerY, meshFace.centerZ)),
                                    directSunlight, daylightProfile),
                            fogColor, fog),
                    meshFace.block.opaque(),
                    meshFace.block.translucent(),
                    !meshFace.block.isCrossPlant()
            );
        }
    }

    /**
     * Appends one triangle to the queue. Its vertical bounds are clamped to the buffer here, so
     * bands can reject it cheaply.
     */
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
        triangleMinimumY[triangleCount] = Math.max(0, Math.min(y0, Math.min(y1, y2)));
        triangleMaximumY[triangleCount] = Math.min(bufferHeight - 1, Math.max(y0, Math.max(y1, y2)));
        triangleCount++;
    }

    /**
     * Grows to at least double the current size, copying every queue array together so the indexes
     * stay aligned.
     */
    private void ensureTriangleCapacity(final int requiredCapacity) {
        if (requiredCapacity <= triangleTexture.length) {
            return;
        }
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

    /**
     * Splits the screen into bands of whole 16-row tiles and rasterizes them in parallel, with the
     * first band on the calling thread. 720 rows make 45 tile rows, so 7 bands get 7 tile rows
     * (112 pixels) each, and the last covers rows 672 to 719. Each band writes only its own rows
     * of every buffer and only reads the queue, so no locking is needed. The caller waits for
     * every band.
     */
    private void rasterizeQueuedTriangles() {
        final int tileRows = (bufferHeight + TILE_SIZE - 1) >> 4;
        final int activeBands = Math.min(rasterBandCount, tileRows);
        // Small scenes and single-band setups skip the pool.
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
            rasterFutures.add(rasterWorkers.submit(() -> rasterizeBand(startY, endY)));
        }

        final int mainEndY = Math.min(bufferHeight - 1, (tileRowsPerBand * TILE_SIZE) - 1);
        rasterizeBand(0, mainEndY);
        // Waits for every band; a worker failure surfaces on the calling thread as an
        // IllegalStateException.
        for (final Future<?> future : rasterFutures) {
            try {
                future.get();
            } catch (final InterruptedException interruptedException) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Rasterization interrupted", interruptedException);
            } catch (final ExecutionException exception) {
                throw new IllegalStateException("Raster worker failed", exception.getCause());
            }
        }
    }

    /**
     * Draws every opaque triangle first so the depth buffer is final, then the translucent ones
     * tested against it. Last, it blends the two translucent layers into the colour buffer for the
     * band's rows.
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

    /**
     * Blends the second-nearest translucent fragment over the opaque colour first and the nearest
     * one over that, each with its own alpha, only within each row's touched span.
     */
    private void compositeTranslucentBand(final int startY, final int endY) {
        for (int y = startY; y <= endY; y++) {
            final int minimumX = translucentMinimumX[y];
            final int maximumX = translucentMaximumX[y];
            if (minimumX > maximumX) {
                continue;
            }
            final int startIndex = y * bufferWidth + minimumX;
            final int endIndex = y * bufferWidth + maximumX;
            for (int bufferIndex = startIndex; bufferIndex <= endIndex; bufferIndex++) {
                if (farTranslucentDepthBuffer[bufferIndex] > 0.0F) {
                    final int farColor = farTranslucentColorBuffer[bufferIndex];
                    // The far fragment's alpha comes from the top byte of its own stored colour.
                    colorBuffer[bufferIndex] = blendColor(farColor, colorBuffer[bufferIndex], farColor >>> 24);
                }
                if (translucentDepthBuffer[bufferIndex] > 0.0F) {
                    final int color = translucentColorBuffer[bufferIndex];
                    colorBuffer[bufferIndex] = blendColor(color, colorBuffer[bufferIndex], color >>> 24);
                }
            }
        }
    }

    /**
     * Skips triangles whose clamped vertical range misses the band, and hands the rest to
     * rasterizeTriangle limited to the band's rows.
     */
    private void rasterizeQueuedTriangle(final int triangle, final int startY, final int endY) {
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
     * Allocating projection used by the placement ghost. It uses the same near-plane clipping as
     * the software path and returns integer screen points with depths, or null when fewer than
     * three points are in front.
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
        CameraSpacePoint previous = input[inputCount - 1];
        boolean previousInside = previous.depth >= NEAR_PLANE;
        for (int i = 0; i < inputCount; i++) {
            final CameraSpacePoint current = input[i];
            final boolean currentInside = current.depth >= NEAR_PLANE;
            if (currentInside != previousInside) {
                output[outputCount++] = nearPlaneIntersection(previous, current);
            }
            if (currentInside) {
                output[outputCount++] = current;
            }
            previous = current;
            previousInside = currentInside;
        }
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

    /**
     * The point on the edge where depth equals NEAR_PLANE, found by linear interpolation.
     */
    private static CameraSpacePoint nearPlaneIntersection(final CameraSpacePoint start, final CameraSpacePoint end) {
        final double amount = (NEAR_PLANE - start.depth) / (end.depth - start.depth);
        return new CameraSpacePoint(
                start.x + (end.x - start.x) * amount,
                start.y + (end.y - start.y) * amount,
                NEAR_PLANE);
    }

    /**
     * Fills one screen triangle with depth-tested, texture-mapped pixels inside the given rows.
     * Empty bounds, triangles behind nearer occluder tiles and degenerate triangles are rejected
     * first. It then walks the rows with incrementally stepped barycentric weights, trimming each
     * row to the span where all three weights stay above their tolerance.
     */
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
        // The triangle's nearest point. If even that is behind every covering occluder tile, no
        // pixel can pass the depth test.
        final float closestInverseDepth = (float) (1.0 / Math.min(depth0, Math.min(depth1, depth2)));
        if (isOccluded(minimumX, maximumX, minimumY, maximumY, closestInverseDepth)) {
            return;
        }

        final double area = (double) (y1 - y2) * (x0 - x2) + (double) (x2 - x1) * (y0 - y2);
        if (Math.abs(area) < EPSILON) {
            return;
        }

        final double weight0XStep = (y1 - y2) / area;
        final double weight0YStep = (x2 - x1) / area;
        final double weight1XStep = (y2 - y0) / area;
        final double weight1YStep = (x0 - x2) / area;
        final double weight2XStep = -weight0XStep - weight1XStep;
        final double weight2YStep = -weight0YStep - weight1YStep;
        final double conservativePixels = conservativeRaster
                ? translucent ? CONSERVATIVE_WATER_EDGE_PIXELS : CONSERVATIVE_BLOCK_EDGE_PIXELS
                : 0.0;
        final double weight0Tolerance = Math.hypot(weight0XStep, weight0YStep) * conservativePixels;
        final double weight1Tolerance = Math.hypot(weight1XStep, weight1YStep) * conservativePixels;
        final double weight2Tolerance = Math.hypot(weight2XStep, weight2YStep) * conservativePixels;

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
                if (pixelInverseDepth > inverseDepthBuffer[bufferIndex]) {
                    final double sampleU = perspectiveCorrect ? correctedU : u;
                    final double sampleV = perspectiveCorrect ? correctedV : v;
                    // The large offset keeps the cast positive so the mask wraps negative coordinates.
                    final int textureX = ((int) (sampleU * 16.0 + TEXTURE_COORDINATE_OFFSET)) & 15;
                    final int textureY = ((int) (sampleV * 16.0 + TEXTURE_COORDINATE_OFFSET)) & 15;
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

    private void storeTranslucentFragment(final int bufferIndex, final int x, final int y, final float inverseDepth, final int color) {
        translucentMinimumX[y] = Math.min(translucentMinimumX[y], x);
        translucentMaximumX[y] = Math.max(translucentMaximumX[y], x);
        final float nearDepth = translucentDepthBuffer[bufferIndex];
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

    // Occlusion tiles are 16x16 pixels.
    private boolean isOccluded(
        int minX,
        int maxX,
        int minY,
        int maxY,
        float closestInverseDepth
    ) {
        int startTileX = minX >> OCCLUSION_TILE_SHIFT;
        int endTileX = maxX >> OCCLUSION_TILE_SHIFT;
        int startTileY = minY >> OCCLUSION_TILE_SHIFT;
        int endTileY = maxY >> OCCLUSION_TILE_SHIFT;
        float requiredDepth = closestInverseDepth + OCCLUSION_DEPTH_EPSILON;
        for (int tileY = startTileY; tileY <= endTileY; tileY++) {
            int tileIndex = tileY * occlusionTileColumns + startTileX;
            for (int tileX = startTileX; tileX <= endTileX; tileX++, tileIndex++) {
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
        if (maxX - minX < OCCLUSION_TILE_SIZE || maxY - minY < OCCLUSION_TILE_SIZE)
            return;
        double denominator = (double) (y1 - y2) * (x0 - x2)
            + (double) (x2 - x1) * (y0 - y2);
        if (Math.abs(denominator) < EPSILON)
            return;
        int startTileX = minX >> OCCLUSION_TILE_SHIFT;
        int endTileX = maxX >> OCCLUSION_TILE_SHIFT;
        int startTileY = minY >> OCCLUSION_TILE_SHIFT;
        int endTileY = maxY >> OCCLUSION_TILE_SHIFT;
        for (int tileY = startTileY; tileY <= endTileY; tileY++) {
            int top = tileY << OCCLUSION_TILE_SHIFT;
            int bottom = Math.min(bufferHeight - 1, top + OCCLUSION_TILE_SIZE - 1);
            int tileIndex = tileY * occlusionTileColumns + startTileX;
            for (int tileX = startTileX; tileX <= endTileX; tileX++, tileIndex++) {
                int left = tileX << OCCLUSION_TILE_SHIFT;
                int right = Math.min(bufferWidth - 1, left + OCCLUSION_TILE_SIZE - 1);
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
                float tileDepth = (float) Math.min(
                    Math.min(corner0, corner1),
                    Math.min(corner2, corner3)
                );
                occlusionTileMinimumDepth[tileIndex] =
                    Math.max(occlusionTileMinimumDepth[tileIndex], tileDepth);
            }
        }
    }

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
            if (projectedStart.depth > NEAR_PLANE && projectedEnd.depth > NEAR_PLANE)
                graphics.drawLine(
                    projectedStart.x,
                    projectedStart.y,
                    projectedEnd.x,
                    projectedEnd.y
                );
        }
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
        double offset = 0.006;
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
        double minX = blockX - 0.003;
        double minY = blockY - 0.003;
        double minZ = blockZ - 0.003;
        double maxX = blockX + 1.003;
        double maxY = blockY + 1.003;
        double maxZ = blockZ + 1.003;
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
            if (projected[i].depth <= NEAR_PLANE)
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
        beginPlayerLayer();
        playerLayerVisible = false;
        DaylightProfile daylightProfile = daylightProfile(world);
        syncNpcRenderViews(world, player);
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
            if (mountedTruck != null) {
                TruckSeat seat = mountedTruck.truckSeatFor(view.accountId());
                view.snapToVehicle(
                    mountedTruck.truckSeatPosition(seat),
                    mountedTruck.player().bodyYawDegrees()
                );
            }
            if (!withinEntityRenderDistance(world, camera, view.player()))
                continue;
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
                if (snapshot.type() == EntityType.FARMER && skin == null)
                    continue;
                view = new NpcRenderView(snapshot, skin);
                npcRenderViews.put(snapshot.id(), view);
            }
            view.accept(snapshot);
            if (
                localPlayer != null
                && localPlayer.usingVehicleSeat()
                && localPlayer.vehicleId() == snapshot.id()
            )
                view.snapToTarget();
            else
                view.tick(deltaSeconds);
        }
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
        int blockX = (int) Math.floor(pig.x());
        int blockZ = (int) Math.floor(pig.z());
        int lowerY = (int) Math.floor(pig.y() + 0.3);
        int upperY = (int) Math.floor(pig.y() + 0.85);
        int skyLight = Math.max(
            world.skyLightAt(blockX, lowerY, blockZ),
            world.skyLightAt(blockX, upperY, blockZ)
        );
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

    // ============================================================
    //                           PLAYER SKIN
    // ============================================================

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
        int previousIndex = 2;
        boolean previousInside = clipInputDepth[previousIndex] >= NEAR_PLANE;
        for (int currentIndex = 0; currentIndex < 3; currentIndex++) {
            boolean currentInside = clipInputDepth[currentIndex] >= NEAR_PLANE;
            if (currentInside != previousInside) {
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
        if (pointCount < 3) {
            return;
        }
        for (int index = 0; index < pointCount; index++) {
            double depth = clipOutputDepth[index];
            projectedX[index] = camera.centerX + (int) Math.round(clipOutputX[index] * camera.focal / depth);
            projectedY[index] = camera.centerY - (int) Math.round(clipOutputY[index] * camera.focal / depth);
            projectedDepth[index] = depth;
            projectedU[index] = clipOutputU[index];
            projectedV[index] = clipOutputV[index];
        }
        PlayerTexturePixels shadedTexture = shadedPlayerTexture(
            triangle.texture(),
            triangle.shade(),
            lightColor,
            triangle.hurtFlash(),
            inWaterWorld
        );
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
        if (Math.abs(area) < EPSILON) {
            return;
        }
        double invertedDepth1 = 1.0 / depth1;
        double invertedDepth2 = 1.0 / depth2;
        double invertedDepth3 = 1.0 / depth3;
        double inverseArea = 1.0 / area;
        double firstXStep = (y3 - y2) * inverseArea;
        double firstYStep = (x2 - x3) * inverseArea;
        double secondXStep = (y1 - y3) * inverseArea;
        double secondYStep = (x3 - x1) * inverseArea;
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
                if (firstWeight >= -1.0e-4
                    && secondWeight >= -1.0e-4
                    && thirdWeight >= -1.0e-4) {
                    float inverseDepth = (float) (firstWeight * invertedDepth1
                        + secondWeight * invertedDepth2
                        + thirdWeight * invertedDepth3);
                    if (inverseDepth > playerInverseDepthBuffer[bufferIndex]
                        && (!testWorldDepth
                            || inverseDepthBuffer[bufferIndex] <= inverseDepth + DEPTH_TOLERANCE)) {
                        double textureU = (firstWeight * u1 * invertedDepth1
                            + secondWeight * u2 * invertedDepth2
                            + thirdWeight * u3 * invertedDepth3) / inverseDepth;
                        double textureV = (firstWeight * v1 * invertedDepth1
                            + secondWeight * v2 * invertedDepth2
                            + thirdWeight * v3 * invertedDepth3) / inverseDepth;
                        int source = samplePlayerTexture(skin, textureU, textureV);
                        int alpha = source >>> 24;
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
        return (xPoint - ax) * (by - ay) - (yPoint - ay) * (bx - ax);
    }

    private static int samplePlayerTexture(PlayerTexturePixels skin, double u, double v) {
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
            return FALLBACK_PLAYER_TEXTURE;
        }
        PlayerTexturePixels skin = playerTexturePixels(texture);
        int safeShade = Math.max(0, Math.min(255, shade));
        // Quantize the hurt blend before it is used so the per-pixel blend below
        // derives directly from the cache key: a hurt fade then takes 16 cached
        // variants rather than one per rendered frame.
        int safeHurt = Math.max(0, Math.min(15, (int)Math.round(hurtFlash * 15.0)));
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
        if (shadedByLight.size() >= PLAYER_TEXTURE_VARIANT_LIMIT) {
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
        int lightRed = lightColor >> 18 & 0x1ff;
        int lightGreen = lightColor >> 9 & 0x1ff;
        int lightBlue = lightColor & 0x1ff;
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
            int amount = 58;
            red = (red * (255 - amount) + ((WATER_TINT_RGB >> 16) & 0xff) * amount) / 255;
            green = (green * (255 - amount) + ((WATER_TINT_RGB >> 8) & 0xff) * amount) / 255;
            blue = (blue * (255 - amount) + (WATER_TINT_RGB & 0xff) * amount) / 255;
        }
        return alpha << 24 | (red << 16) | (green << 8) | blue;
    }

    private static int blendArgb(int source, int destination) {
        int sourceAlpha = source >>> 24;
        if (sourceAlpha == 255 || destination == 0) {
            return source;
        }
        int destinationAlpha = destination >>> 24;
        int inverseAlpha = 255 - sourceAlpha;
        int outputAlpha = sourceAlpha + destinationAlpha * inverseAlpha / 255;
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
        double far = Math.max(near + 1.0, farPlane);
        for (int y = playerUploadMinimumY; y <= playerUploadMaximumY; y++) {
            int bufferIndex = y * bufferWidth + playerUploadMinimumX;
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
            graphics.setColor(new Color(base.getRed(), base.getGreen(), base.getBlue(), 104));
            graphics.fillPolygon(polygon);
            graphics.setColor(new Color(255, 244, 176, 215));
            graphics.setStroke(new BasicStroke(1.8f));
            graphics.drawPolygon(polygon);
        }
    }

    private void clearCloudLayer() {
        if (cloudBuffer != null) {
            Arrays.fill(cloudBuffer, 0);
        }
    }

    private static int blendColor(int source, int destination, int alpha) {
        int inverse = 255 - alpha;
        int r = (((source >> 16) & 0xff) * alpha + ((destination >> 16) & 0xff) * inverse) / 255;
        int g = (((source >> 8) & 0xff) * alpha + ((destination >> 8) & 0xff) * inverse) / 255;
        int b = ((source & 0xff) * alpha + (destination & 0xff) * inverse) / 255;
        return r << 16 | g << 8 | b;
    }

    private void addGhostFace(List<GhostFace> faces, Camera camera, int blockX, int blockY, int blockZ, BlockType block, BlockFace face, double[] points) {
        double centerX = (points[0] + points[3] + points[6] + points[9]) * 0.25;
        double centerY = (points[1] + points[4] + points[7] + points[10]) * 0.25;
        double centerZ = (points[2] + points[5] + points[8] + points[11]) * 0.25;
        double facing = normalDot(face, camera.eye.x() - centerX, camera.eye.y() - centerY, camera.eye.z() - centerZ);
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
        Vec3 end = target.hit() ? target.point() : start.add(player.forwardVector().multiply(6.0));
        CameraPoint startPoint = camera.project(start.x(), start.y(), start.z());
        CameraPoint endPoint = camera.project(end.x(), end.y(), end.z());
        if (endPoint.depth <= 0.0) {
            return;
        }
        if (startPoint.depth <= 0.0) {
            startPoint = new CameraPoint(camera.centerX, camera.centerY, NEAR_PLANE);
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
        double half = 0.3;
        drawWireBox(g, camera,
                player.x() - half, player.y(), player.z() - half,
                player.x() + half, player.y() + 1.8, player.z() + half,
                new Color(255, 224, 74, 235)
        );

        int centerX = (int) Math.floor(player.x());
        int centerY = (int) Math.floor(player.y());
        int centerZ = (int) Math.floor(player.z());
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
            if (projected[i].depth <= NEAR_PLANE) {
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
        double skyLevel = 0.018 + sky * (profile.ambientLight + sun * profile.directSunlight);
        if (blockLight >= 16) {
            double white = Math.max(0, Math.min(15, blockLight - 16)) / 15.0;
            int neutral = quantizeLight(Math.max(skyLevel, 0.025 + white * 0.975));
            int value = Math.min(256, neutral);
            return value << 18 | value << 9 | value;
        }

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
        int quantizedFog = Math.min(256, Math.max(0, (fog + 7) & ~15));
        int quantizedFogColor = quantizeRgb(fogColor);
        if (redLight == 256 && greenLight == 256 && blueLight == 256 && quantizedFog == 0) {
            return texture;
        }

        long cacheKey = ((long) lightColor << 33) | ((long) quantizedFogColor << 9) | quantizedFog;
        Map<Long, int[]> variants = shadedTextureCache.computeIfAbsent(texture, ignored -> new HashMap<>());
        int[] cached = variants.get(cacheKey);
        if (cached != null) {
            return cached;
        }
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

    private static int applyLighting(int color, int redLight, int greenLight, int blueLight) {
        int red = (((color >> 16) & 0xff) * redLight) >> 8;
        int green = (((color >> 8) & 0xff) * greenLight) >> 8;
        int blue = ((color & 0xff) * blueLight) >> 8;
        return (color & 0xff000000)
                | Math.min(255, red) << 16
                | Math.min(255, green) << 8
                | Math.min(255, blue);
    }

    private static int quantizeLight(double amount) {
        int value = Math.max(0, Math.min(256, (int) Math.round(amount * 256.0)));
        if (value == 0) {
            return 0;
        }
        return Math.max(16, Math.min(256, (value + 7) & ~15));
    }

    private static int skyColorAt(int y, int height, DaylightProfile profile) {
        int clampedY = Math.max(0, Math.min(height - 1, y));
        double amount = height <= 1 ? 0.0 : clampedY / (double) (height - 1);
        return blendRgb(profile.skyTopColor, profile.horizonColor, amount);
    }

    private void renderCloudLayer(Camera camera, DaylightProfile profile, boolean underwater, double maxDistance, long animationNanos) {
        Arrays.fill(cloudBuffer, 0);
        if (underwater) {
            return;
        }

        int sampleSize = bufferWidth * bufferHeight >= 1_500_000 ? 4 : 3;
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
                        if (inverseDepthBuffer[index] <= 0.0F) {
                            cloudBuffer[index] = cloudColor;
                        }
                    }
                }
            }
        }
    }

    private static int cloudColorAlongRay(Vec3 eye, double directionX, double directionY, double directionZ, DaylightProfile profile, double maxDistance, double animationSeconds) {
        if (Math.abs(directionY) < 0.0008) {
            return 0;
        }

        double bottomY = 216.0;
        double topY = 220.0;
        boolean viewerBelowLayer = eye.y() <= bottomY;
        boolean viewerAboveLayer = eye.y() >= topY;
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
        double horizontalDistance = Math.max(
                Math.abs(primaryXAtCloud - offsetX - eye.x()),
                Math.abs(primaryZAtCloud - offsetZ - eye.z())
        );
        if (horizontalDistance > maxDistance) {
            return 0;
        }

        boolean primaryCloud = cloudCellAt(primaryXAtCloud, primaryZAtCloud);
        boolean sideCloud = false;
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

        double dayMix = clamp01((profile.ambientLight - 0.065) / 0.335);
        int brightCloud = blendRgb(0x35415e, 0xf5f8ff, dayMix);
        int underCloud = blendRgb(0x151b2e, 0xaab5c5, dayMix);
        int sideColor = blendRgb(underCloud, brightCloud, 0.42);
        int cloudColor = sideCloud ? sideColor : (viewerBelowLayer ? underCloud : brightCloud);
        cloudColor = blendRgb(cloudColor, profile.sunColor, dayMix * 0.045);

        double distanceFade = 1.0 - smoothstep(maxDistance * 0.72, maxDistance, horizontalDistance);
        int alpha = (int) Math.round((sideCloud ? 218.0 : 236.0) * distanceFade);
        if (alpha <= 0) {
            return 0;
        }
        return Math.min(255, alpha) << 24 | cloudColor;
    }

    private static boolean cloudCellAt(double worldX, double worldZ) {
        int cellX = (int) Math.floor(worldX / 8.0);
        int cellZ = (int) Math.floor(worldZ / 8.0);
        double broad = cloudHash(Math.floorDiv(cellX, 6), Math.floorDiv(cellZ, 6));
        double shifted = cloudHash((int) Math.floor((cellX + 3.0) / 9.0), (int) Math.floor((cellZ + 2.0) / 9.0));
        double detail = cloudHash(cellX, cellZ);
        double density = broad * 0.50 + shifted * 0.32 + detail * 0.18;
        return density > 0.535;
    }

    private static double cloudHash(int x, int z) {
        int h = x * 1664525 + z * 1013904223;
        h ^= h >>> 16;
        h *= 2246822519L;
        h ^= h >>> 13;
        h *= 3266489917L;
        h ^= h >>> 16;
        return (h & 0xffff) / 65535.0;
    }

    private static double cloudRange(World world, boolean fog) {
        double renderRange = world.settings().renderDistanceChunks() * 16;
        return fog ? Math.min(1200.0, Math.max(480.0, renderRange * 5.0)) : 1200.0;
    }

    private void drawCelestialBodies(Camera camera, DaylightProfile profile, double dayPhase) {
        double sunAngle = dayPhase * Math.PI * 2.0;
        double sunX = Math.cos(sunAngle);
        double sunY = Math.sin(sunAngle);
        drawCelestialBody(camera, sunX, sunY, 0.0, profile.sunColor, true);
        drawCelestialBody(camera, -sunX, -sunY, 0.0, profile.moonColor, false);
    }

    private void drawCelestialBody(Camera camera, double directionX, double directionY, double directionZ, int color, boolean sun) {
        if (directionY < -0.08) {
            return;
        }
        CameraPoint point = camera.project(
                camera.eye.x() + directionX * 1000.0,
                camera.eye.y() + directionY * 1000.0,
                camera.eye.z() + directionZ * 1000.0
        );
        if (point.depth <= NEAR_PLANE) {
            return;
        }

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
        return white > 0 && white >= warm ? 16 + white : warm;
    }

    private static DaylightProfile daylightProfile(double dayPhase) {
        double sunHeight = Math.sin(dayPhase * Math.PI * 2.0);
        double dayAmount = smoothstep(-0.20, 0.14, sunHeight);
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

    private static DaylightProfile daylightProfile(World world) {
        if (world != null && world.dimension() == WorldDimension.RINGWORLD) {
            return new DaylightProfile(0.3, 0.34, 66575, 464173, 10476799, 14478591);
        }
        return daylightProfile(world == null ? 0.22 : world.dayPhase());
    }

    private void drawRingWorldSky(Camera camera, long worldSeed) {
        for (int index = 0; index < 210; index++) {
            long seed = weatherHash(worldSeed + index * -7046029254386353131L);
            double azimuth = ((seed >>> 11) * 0x1.0p-53) * Math.PI * 2.0;
            double vertical = ((seed >>> 37) & 0xffffL) / 32767.5 - 1.0;
            double horizontal = Math.sqrt(Math.max(0.0, 1.0 - vertical * vertical));
            CameraPoint projected = camera.project(
                    camera.eye.x() + Math.sin(azimuth) * horizontal * 600.0,
                    camera.eye.y() + vertical * 600.0,
                    camera.eye.z() + Math.cos(azimuth) * horizontal * 600.0);
            if (projected.depth <= NEAR_PLANE || projected.x < 1 || projected.x >= bufferWidth - 1
                    || projected.y < 1 || projected.y >= bufferHeight - 1) {
                continue;
            }

            int brightness = 145 + (int) Math.floorMod((seed >>> 53), 111L);
            int blueTint = Math.min(255, brightness + 20);
            int color = brightness << 16 | brightness << 8 | blueTint;
            colorBuffer[projected.y * bufferWidth + projected.x] = color;
            if ((seed & 7L) == 0L) {
                colorBuffer[projected.y * bufferWidth + projected.x + 1] = color;
            }
        }

        // The ring arc is an elliptical band that shifts with the camera's heading and pitch.
        double forwardAngle = Math.atan2(camera.forwardX, camera.forwardZ);
        double ringShift = Math.sin(forwardAngle) * bufferWidth * 0.18;
        double centerX = bufferWidth * 0.5 + ringShift;
        double radiusX = bufferWidth * 0.72;
        double centerY = bufferHeight * 1.15 + camera.forwardY * bufferHeight * 0.92;
        double radiusY = bufferHeight * 0.88;
        for (int x = 0; x < bufferWidth; x++) {
            double normalized = (x - centerX) / radiusX;
            if (Math.abs(normalized) >= 1.0) {
                continue;
            }
            int arcY = (int) Math.round(centerY - Math.sqrt(1.0 - normalized * normalized) * radiusY);
            int thickness = Math.max(5, bufferHeight / 85);
            for (int offset = -thickness; offset <= thickness; offset++) {
                int y = arcY + offset;
                if (y < 0 || y >= bufferHeight) {
                    continue;
                }
                double edge = 1.0 - (double) Math.abs(offset) / (thickness + 1);
                int current = colorBuffer[y * bufferWidth + x];
                int ringColor = offset < -thickness * 0.35 ? 11197931
                        : offset > thickness * 0.45 ? 2709816 : 6132068;
                colorBuffer[y * bufferWidth + x] = blendRgb(current, ringColor, 0.35 + edge * 0.48);
            }
        }
    }

    private static Vec3 sunDirection(double dayPhase) {
        double angle = dayPhase * Math.PI * 2.0;
        return new Vec3(Math.cos(angle), Math.sin(angle), 0.0);
    }

    private static double smoothstep(double edge0, double edge1, double value) {
        double amount = clamp01((value - edge0) / (edge1 - edge0));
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
        return neighbor != block && (!neighbor.opaque() || !neighbor.fullCubeModel());
    }

    private static int blend(int from, int to, double amount) {
        return Math.max(0, Math.min(255, (int) Math.round(from + (to - from) * amount)));
    }
}
