package com.weldanix.render;

import com.weldanix.core.ChunkWorkService;
import com.weldanix.game.CameraMode;
import com.weldanix.game.Player;
import com.weldanix.game.PlayerPose;
import com.weldanix.multiplayer.RemotePlayerView;
import com.weldanix.world.BlockType;
import com.weldanix.world.ChunkPos;
import com.weldanix.world.RaycastHit;
import com.weldanix.world.World;
import com.weldanix.world.WorldDimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class VoxelRenderer {
    private static final double FACE_EPSILON = 0.001;
    private static final double CONSERVATIVE_RASTER_PIXELS = 1.35;
    private static final double TRANSLUCENT_CONSERVATIVE_RASTER_PIXELS = 0.75;
    private static final int MAX_MERGED_SPAN = 16;
    private static final int MESH_CACHE_LIMIT = 1024;
    private static final int PENDING_MESHES_PER_WORKER = 2;
    private static final double TEXTURE_COORDINATE_OFFSET = 536870912.0;
    private static final int NEAR_TEXTURE_SEGMENT_PIXELS = 8;
    private static final int OCCLUSION_TILE_SHIFT = 4;
    /**
     * The tile edge is 16 pixels. Change OCCLUSION_TILE_SHIFT, not this constant, so shifts and
     * sizes stay consistent.
     */
    private static final int OCCLUSION_TILE_SIZE = 1 << OCCLUSION_TILE_SHIFT;
    private static final float OCCLUSION_DEPTH_EPSILON = 0.00001f;
    /**
     * 16384 triangles. The per-vertex arrays below are three times this, which is 49152 entries
     * each.
     */
    private static final int INITIAL_TRIANGLE_CAPACITY = 4096 * 4;
    private static final int GPU_SOURCE_VERTEX_FLOATS = 8;
    private static final int MAX_RASTER_BANDS = 16;
    private static final int UNDERWATER_FOG_COLOR = 0x174f73;
    private static final int UNDERWATER_TINT_COLOR = 0x176c91;
    private static final int PLAYER_TEXTURE_VARIANT_LIMIT = 48;

    private record PlayerTexturePixels(int width, int height, int[] pixels) {}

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

    public record GpuHeadlight(double x, double y, double z, double directionX, double directionY, double directionZ) {
    }

    /**
     * Record equality compares every component, and doubles compare by Double.compare. That makes
     * NaN equal to NaN and 0.0 unequal to -0.0. World and Camera compare by their own equals.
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

    private record PreparedScene(Camera camera, boolean underwater, boolean rebuilt) {
    }

    /**
     * The epoch and requestId identify which request a result belongs to, so it can be checked
     * against meshEpoch and the InFlightMeshBuild stored for its chunk.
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

    private record InFlightMeshBuild(long requestId, Future<?> future) {
    }

    private final PigRenderer pigRenderer;

    private record FaceMaterial(BlockType block, int skyLight, int blockLight) {
    }

    /**
     * The particle pixels and face material table are built once, when the class is initialized,
     * and shared by all renderers.
     */
    private static final int[] TORCH_FLAME_PIXELS = createFlameParticlePixels();
    private static final int[] TORCH_EMBER_PIXELS = createEmberParticlePixels();
    private static final int[] TORCH_SMOKE_PIXELS = createSmokeParticlePixels();
    private static final FaceMaterial[] FACE_MATERIAL_CACHE = createFaceMaterialCache();
    /**
     * This 1×1 texture has a fully opaque alpha byte, so it always draws.
     */
    private static final PlayerTexturePixels FALLBACK_PLAYER_TEXTURE =
            new PlayerTexturePixels(1, 1, new int[] {0xffb4845f});

    private final TexturePack texturePack;
    private final SkinRenderer skinRenderer;
    private final BufferedImage farmerSkin;
    private final CowRenderer cowRenderer;
    private final RabbitRenderer rabbitRenderer;
    private final TruckRenderer truckRenderer;
    private final ChunkWorkService workers;
    private final boolean ownsWorkers;
    private final int rasterBandCount;
    private final ExecutorService rasterWorkers;
    /**
     * Both put and get count as access. Eviction runs after a put, once the map holds more than
     * 1024 meshes.
     */
    private final Map<ChunkPos, ChunkMesh> meshCache =
            // Access-ordered, so the least recently used mesh is dropped past MESH_CACHE_LIMIT.
            new LinkedHashMap<>(128, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<ChunkPos, ChunkMesh> eldest) {
                    return size() > MESH_CACHE_LIMIT;
                }
            };
    private final Map<ChunkPos, InFlightMeshBuild> meshBuildTasks = new HashMap<>();
    private final ConcurrentLinkedQueue<MeshBuildResult> completedMeshBuilds = new ConcurrentLinkedQueue<>();
    private long meshEpoch;
    private long nextMeshRequestId;
    private long meshDisplayRevision;
    private final List<ChunkMesh> visibleMeshes = new ArrayList<>();
    private final List<Future<?>> rasterFutures = new ArrayList<>(MAX_RASTER_BANDS - 1);
    /**
     * The outer map is keyed by the texture array instance. Two arrays with equal pixels get
     * separate entries.
     */
    private final Map<int[], Map<Long, int[]>> shadedTextureCache = new IdentityHashMap<>();
    /**
     * These are keyed by image identity, not pixel content. Both player texture caches are emptied
     * by clearWorldCache.
     */
    private final Map<BufferedImage, PlayerTexturePixels> playerTexturePixelCache = new IdentityHashMap<>();
    private final Map<BufferedImage, Map<Long, PlayerTexturePixels>> shadedPlayerTextureCache =
            new IdentityHashMap<>();
    private final Map<String, BufferedImage> heldItemTextureCache = new HashMap<>();

    /**
     * These fixed 8-entry buffers are reused instead of being allocated for each face.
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

    private final int[] projectedX = new int[8];
    private final int[] projectedY = new int[8];
    private final double[] projectedDepth = new double[8];
    private final double[] projectedU = new double[8];

    private final double[] projectedV = new double[8];

    /**
     * Vertex arrays hold three entries per triangle, while the per-triangle arrays below hold one.
     */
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

    private BufferedImage worldImage;
    private BufferedImage playerImage;
    private BufferedImage cloudImage;
    private int[] colorBuffer;
    private int[] playerBuffer;
    private int[] cloudBuffer;
    private float[] inverseDepthBuffer;
    private float[] playerInverseDepthBuffer;
    private float[] playerGpuDepthBuffer;
    private float[] translucentDepthBuffer;
    private int[] translucentColorBuffer;
    private float[] farTranslucentDepthBuffer;
    private int[] farTranslucentColorBuffer;
    private int[] translucentMinimumX;
    private int[] translucentMaximumX;
    private float[] occlusionTileMinimumDepth;
    private int[] skyRowColors;
    private int bufferWidth;
    private int bufferHeight;
    /**
     * This starts as an empty list, and volatile publishes each replacement list whole to other
     * threads.
     */
    private volatile java.util.List<GpuHeadlight> activeHeadlights = java.util.List.of();
    private SceneKey lastSceneKey;
    private boolean lastSceneCpuRasterized;
    private long gpuSceneRevision;
    private long nextGpuPacketRevision;
    private long gpuPlayerRevision;
    private boolean playerLayerVisible;

    /**
     * Minimum MAX_VALUE with maximum -1 is an empty bounding box. The first covered pixel sets
     * both ends, and min > max means nothing was drawn.
     */
    private int playerMinimumX = Integer.MAX_VALUE;
    private int playerMinimumY = Integer.MAX_VALUE;
    private int playerMaximumX = -1;
    private int playerMaximumY = -1;
    /**
     * The upload bounds use the same empty-box convention as the player bounds above.
     */
    private int playerUploadMinimumX = Integer.MAX_VALUE;
    private int playerUploadMinimumY = Integer.MAX_VALUE;
    private int playerUploadMaximumX = -1;
    private int playerUploadMaximumY = -1;
    private volatile List<RemotePlayerView> remotePlayers = List.of();
    private final Map<Long, NpcRenderView> npcRenderViews = new LinkedHashMap<>();
    private long lastNpcRenderNanos;

    public void setRemotePlayers(List<RemotePlayerView> remotePlayers) {
        // A null list becomes empty. List.copyOf takes an unmodifiable snapshot, so later changes
        // by the caller are not seen, and a null element throws. The volatile field hands the
        // whole list to the render thread at once.
        this.remotePlayers = remotePlayers == null ? List.of() : List.copyOf(remotePlayers);
    }

    private int occlusionTileColumns;

    public boolean hasPendingMeshBuilds() {
        // This counts builds still tracked in meshBuildTasks. A finished result waiting in
        // completedMeshBuilds keeps this true until its task entry is removed.
        return !meshBuildTasks.isEmpty();
    }

    public VoxelRenderer(
            TexturePack texturePack,
            SkinRenderer skinRenderer
    ) {
        // This is the only public constructor that creates its own ChunkWorkService, and so the
        // only one that owns it.
        this(texturePack, skinRenderer, null, null, null, null, new ChunkWorkService(), true);
    }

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
        int processors = Runtime.getRuntime().availableProcessors();
        // One thread is kept back from the band count, then the count is clamped to
        // 1..MAX_RASTER_BANDS. For example, 8 processors give 7 bands, 1 or 2 processors give 1
        // band, and 64 processors give 16.
        this.rasterBandCount = Math.max(1, Math.min(MAX_RASTER_BANDS, processors - 1));
        if (rasterBandCount > 1) {
            AtomicInteger threadNumber = new AtomicInteger();
            // The pool holds one thread fewer than the band count, so it never exceeds
            // MAX_RASTER_BANDS - 1 threads, which matches the capacity of rasterFutures. With a
            // single band there is no pool and rasterWorkers stays null.
            rasterWorkers = Executors.newFixedThreadPool(rasterBandCount - 1, task -> {
                Thread thread = new Thread(task, "voxel-raster-worker-" + threadNumber.incrementAndGet());
                // Daemon threads do not keep the JVM alive if close() is never called.
                thread.setDaemon(true);
                return thread;
            });
        } else {
            rasterWorkers = null;
        }
    }

    public void clearWorldCache() {
        // Mesh build results carry the epoch they were requested under. Bumping it before the
        // cancel lets a result that lands after the clear be told apart from current work.
        meshEpoch += 1L;
        // A new display revision and a null lastSceneKey guarantee that the next frame's SceneKey
        // cannot match the old scene.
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

    public void close() {
        // Clearing first cancels mesh builds before the raster pool and any owned worker service
        // are shut down.
        clearWorldCache();
        if (rasterWorkers != null) {
            // shutdownNow interrupts running band tasks instead of letting them finish.
            rasterWorkers.shutdownNow();
            try {
                if (!rasterWorkers.awaitTermination(2, TimeUnit.SECONDS)) {
                    System.err.println("Raster workers did not stop within two seconds.");
                }
            } catch (InterruptedException exception) {
                // Restores the interrupt flag swallowed by awaitTermination, so the caller can
                // still see it.
                Thread.currentThread().interrupt();
            }
        }
        // The worker service is closed only when this renderer created it, through the
        // two-argument constructor. A service passed in by the caller is left running.
        if (ownsWorkers) {
            workers.close();
        }
    }

    /**
     * The defaults are no held block, first person, and no debug boxes.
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
        // Antialiasing is turned off and speed is preferred, so the image copies below are not
        // smoothed.
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);

        PreparedScene scene = prepareScene(world, player, width, height, actionSwing, cameraMode,
                shadowsEnabled, particlesEnabled, fogEnabled, lastSceneCpuRasterized);
        // The world image is rasterized only when prepareScene rebuilt the scene. Otherwise
        // worldImage and its tint are kept from the last rebuild and drawn again unchanged.
        if (scene.rebuilt()) {
            rasterizeQueuedTriangles();
            if (scene.underwater()) {
                // The tint is applied once per rebuild, after rasterization, so an unchanged frame
                // is never tinted a second time.
                applyUnderwaterTint();
            }
            // This is passed back into the next prepareScene, which tells it the CPU buffers now
            // hold a rasterized scene.
            lastSceneCpuRasterized = true;
        }
        // The player layer is redrawn every frame, even when the world image is reused.
        renderPlayerLayer(world, scene.camera(), player, actionSwing, cameraMode, true, true, scene.underwater());
        // The ring world has no cloud layer.
        if (world.dimension() != WorldDimension.RINGWORLD) {
            renderCloudLayer(scene.camera(), daylightProfile(world), scene.underwater(),
                    cloudRange(world, fogEnabled), System.nanoTime());
        } else {
            // cloudImage is drawn below in every dimension, so it must be cleared here. Otherwise
            // clouds from an earlier frame would show over the ring world.
            clearCloudLayer();
        }

        // Draw order is world, then clouds, then player, then weather and overlays. Each layer
        // covers the ones before it.
        graphics.drawImage(worldImage, 0, 0, null);
        graphics.drawImage(cloudImage, 0, 0, null);
        graphics.drawImage(playerImage, 0, 0, null);
        drawWeatherOverlay(graphics, world, player, width, height, particlesEnabled);
        drawSceneOverlays(graphics, world, player, target, width, height, heldBlock, cameraMode, raycastDebugVisible,
                collisionBoxesVisible, blockOutlineMode, blockBreakProgress);
    }

    /**
     * This is the world and clouds only: first person, no swing, particles off, fog on. No player
     * layer, weather or overlays are drawn.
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
        // This uses the same ring world rule as render: there is no cloud layer, and the layer is
        // cleared instead.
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

}
