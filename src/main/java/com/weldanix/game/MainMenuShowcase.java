/*
 * Cycles the main menu background through a fixed list of biome presets. Each scene's world is
 * generated on a low-priority loader thread, rendered once into an off-screen frame on a render
 * thread, and published for the UI thread, which draws it with a slow zoom and pan and crossfades
 * from the previous frame. The render thread alone touches the scene, future, preset index and
 * frame buffers. The UI thread writes the viewport size and reads the volatile frame and fade
 * fields. Loading the next preset starts 7 seconds into a shot, and the swap is tried from 13
 * seconds on.
 */
package com.weldanix.game;

import com.weldanix.core.ChunkWorkService;
import com.weldanix.math.Vec3;
import com.weldanix.render.AssetPack;
import com.weldanix.render.SkinRenderer;
import com.weldanix.render.TexturePack;
import com.weldanix.render.VoxelRenderer;
import com.weldanix.world.BiomeType;
import com.weldanix.world.TerrainWorldGenerator;
import com.weldanix.world.World;
import com.weldanix.world.WorldSettings;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class MainMenuShowcase implements AutoCloseable {
    /**
     * Chunk distances passed to each scene's WorldSettings and to primeChunks when a scene is
     * prepared.
     */
    private static final int SHOWCASE_RENDER_DISTANCE = 5;
    private static final int SHOWCASE_LOAD_DISTANCE = 6;
    private static final int SHOWCASE_PRIME_RADIUS = 7;
    private static final int MAXIMUM_RENDER_WIDTH = 1600;
    private static final int MAXIMUM_RENDER_HEIGHT = 900;
    /**
     * A shot lasts 13 seconds. That is both the span of one zoom-and-pan cycle in draw and the
     * scene age at which the next scene may replace the current one.
     */
    private static final long SHOT_DURATION_NANOS = TimeUnit.SECONDS.toNanos(13L);
    private static final long PRELOAD_START_NANOS = TimeUnit.SECONDS.toNanos(7L);
    /**
     * 1.8 seconds, over which the outgoing frame's alpha falls from 1 to 0.
     */
    private static final long CROSSFADE_NANOS = 1_800_000_000L;
    /**
     * Played in round-robin order. startAngle is in radians and sets where the camera sits on its
     * orbit, altitude is eye height in blocks above the centre surface, and dayPhase goes to
     * World.setDayPhase.
     */
    private static final List<ShowcasePreset> PRESETS = List.of(
            new ShowcasePreset("Sunlit Plains", BiomeType.PLAINS, 87_109_624_524_081_870L, 0.20, 17.0, 0.35),
            new ShowcasePreset("Forest Canopy", BiomeType.FOREST, 165_170_918_821_977_960L, 1.48, 19.0, 0.28),
            new ShowcasePreset("Mountain Range", BiomeType.MOUNTAINS, 240_832_487_778_462_945L, 2.72, 38.0, 0.23),
            new ShowcasePreset("Deep Jungle", BiomeType.JUNGLE, 317_693_856_994_409_970L, 3.88, 23.0, 0.32),
            new ShowcasePreset("Desert Expanse", BiomeType.DESERT, 394_555_290_634_866_195L, 5.08, 18.0, 0.18),
            new ShowcasePreset("Ocean Coast", BiomeType.BEACH, 471_415_693_483_171_620L, 0.82, 17.0, 0.38));

    /**
     * Shared by the renderer and by every scene World. It is closed last in close, after the
     * renderer.
     */
    private final ChunkWorkService workers = new ChunkWorkService();
    private final VoxelRenderer renderer;
    /**
     * A single thread means at most one scene is prepared at a time. shutdownNow and cancel(true)
     * interrupt it, which prepareScene checks after priming chunks.
     */
    private final ExecutorService sceneLoader = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "voxel-menu-scene-loader");
        thread.setDaemon(true);
        thread.setPriority(Math.max(Thread.MIN_PRIORITY, Thread.NORM_PRIORITY - 1));
        return thread;
    });
    private final Thread renderThread;

    /**
     * Flags crossing threads: setActive and close write them, and the render loop reads and clears
     * them.
     */
    private volatile boolean active;
    private volatile boolean releaseRequested;
    private volatile boolean resumeRequested;
    /**
     * Starts true because nothing is loaded yet, so setActive does not request a release until
     * ensurePendingScene has begun loading.
     */
    private volatile boolean resourcesReleased = true;
    private volatile boolean closed;
    /**
     * Written by draw on the UI thread and read by the render loop to pick the off-screen size.
     */
    private volatile int viewportWidth = 1280;
    private volatile int viewportHeight = 720;
    /**
     * The frame draw shows and the frame it fades away from. nextFrameBuffer never writes into
     * either, so the UI thread never reads a buffer that is being rendered.
     */
    private volatile BufferedImage latestFrame;
    private volatile BufferedImage fadeFromFrame;
    private volatile long fadeStartedNanos;
    private volatile long latestFrameStartedNanos;
    private volatile int latestMotionDirection = 1;
    private volatile double fadeMotionProgress;
    private volatile int fadeMotionDirection = 1;

    /**
     * Owned by the render thread; releaseScenes also runs there, from the loop or its finally
     * block.
     */
    private ShowcaseScene currentScene;
    private Future<ShowcaseScene> pendingScene;
    private int nextPresetIndex;
    private volatile long sceneStartedNanos;
    private ShowcaseScene renderedScene;
    /**
     * -1 never equals a real size, so the first pass through the loop always renders.
     */
    private int renderedWidth = -1;
    private int renderedHeight = -1;
    /**
     * Empty until the first render, which makes nextFrameBuffer allocate its three buffers.
     */
    private BufferedImage[] frameBuffers = new BufferedImage[0];
    private int frameBufferIndex;

    public MainMenuShowcase(AssetPack assetPack) {
        TexturePack showcaseTextures = new TexturePack();
        SkinRenderer showcaseSkin = new SkinRenderer(assetPack.defaultSkin());
        renderer = new VoxelRenderer(
                showcaseTextures,
                showcaseSkin,
                assetPack.farmerSkin(),
                assetPack.pigTexture(),
                assetPack.cowTexture(),
                assetPack.rabbitTexture(),
                workers);
        renderThread = new Thread(this::runRenderLoop, "voxel-menu-showcase");
        renderThread.setDaemon(true);
        renderThread.setPriority(Math.max(Thread.MIN_PRIORITY, Thread.NORM_PRIORITY - 1));
        renderThread.start();
    }

    /**
     * Only an inactive-to-active change sets resumeRequested, so repeated calls with active true
     * do not restart the shot timers. A release is requested only while resources are held. The
     * loop carries it out even while inactive, because it checks the flag before the active test.
     */
    public void setActive(boolean active, boolean releaseResources) {
        if (active && !this.active) {
            resumeRequested = true;
        }
        this.active = active;
        if (releaseResources && !resourcesReleased) {
            releaseRequested = true;
        }
    }

    /**
     * Returns false until the render thread has published a frame, so the caller can draw
     * something else meanwhile. The viewport size is recorded first either way, so the first
     * render uses the real window size.
     */
    public boolean draw(Graphics2D graphics, int width, int height) {
        viewportWidth = Math.max(1, width);
        viewportHeight = Math.max(1, height);
        BufferedImage frame = latestFrame;
        if (frame == null) {
            return false;
        }
        // The interpolation hint is saved and restored so bilinear scaling does not leak into
        // whatever the caller draws next.
        Object previousInterpolation = graphics.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        long now = System.nanoTime();
        double motionProgress = shotProgress(now, latestFrameStartedNanos);
        drawCover(graphics, frame, width, height, motionProgress, latestMotionDirection);

        BufferedImage outgoing = fadeFromFrame;
        if (outgoing != null) {
            // Example: 0.9 seconds after the fade began, progress is 0.5, so the old frame is
            // drawn at half alpha over the new one.
            double progress = (now - fadeStartedNanos) / (double) CROSSFADE_NANOS;
            if (progress >= 1.0) {
                // Dropping the finished fade frame frees its buffer for nextFrameBuffer to reuse.
                fadeFromFrame = null;
            } else if (progress > 0.0) {
                Composite previousComposite = graphics.getComposite();
                graphics.setComposite(AlphaComposite.SrcOver.derive((float) (1.0 - progress)));
                drawCover(graphics, outgoing, width, height, fadeMotionProgress, fadeMotionDirection);
                graphics.setComposite(previousComposite);
            }
        }
        if (previousInterpolation != null) {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, previousInterpolation);
        }
        return true;
    }

    /**
     * Each pass handles a pending release, then idles while inactive, then loads or adopts scenes,
     * then re-renders if needed. It sleeps about 16 ms between passes.
     */
    private void runRenderLoop() {
        try {
            while (!closed) {
                if (releaseRequested) {
                    releaseRequested = false;
                    releaseScenes();
                }
                if (!active) {
                    sleepMillis(50L);
                    continue;
                }
                // Resetting both timers restarts the shot and the image motion from the beginning,
                // instead of jumping ahead by however long the menu was hidden.
                if (resumeRequested) {
                    resumeRequested = false;
                    sceneStartedNanos = System.nanoTime();
                    latestFrameStartedNanos = sceneStartedNanos;
                }
                // With no scene yet, the loop keeps polling the loader every 16 ms until the first
                // scene can be adopted.
                if (currentScene == null) {
                    ensurePendingScene();
                    tryAdoptPendingScene(System.nanoTime());
                    sleepMillis(16L);
                    continue;
                }

                long now = System.nanoTime();
                long sceneAge = now - sceneStartedNanos;
                // Starting the load 6 seconds before the 13-second mark gives the next scene time
                // to be ready for the swap.
                if (sceneAge >= PRELOAD_START_NANOS) {
                    ensurePendingScene();
                }
                // If the next scene is not ready yet, the current one stays and the swap is
                // retried on every later pass.
                if (sceneAge >= SHOT_DURATION_NANOS) {
                    tryAdoptPendingScene(now);
                }

                RenderSize size = renderSize(viewportWidth, viewportHeight);
                // The camera pose is fixed for each scene, so a frame is rendered only when the
                // scene or the output size changes. It is also retried on later passes while
                // renderCurrentScene defers because meshes are still building.
                if (renderedScene != currentScene || renderedWidth != size.width || renderedHeight != size.height) {
                    renderCurrentScene(size);
                }
                sleepMillis(16L);
            }
        } finally {
            releaseScenes();
        }
    }

    /**
     * Does nothing while a load is in flight. The preset index moves on at submit time, for
     * example from 5 back to 0, so a failed or cancelled load makes the next attempt use the
     * following preset.
     */
    private void ensurePendingScene() {
        if (pendingScene != null) {
            return;
        }
        // Cleared before submitting so that a later setActive call with releaseResources set will
        // request a release again.
        resourcesReleased = false;
        ShowcasePreset preset = PRESETS.get(nextPresetIndex);
        nextPresetIndex = (nextPresetIndex + 1) % PRESETS.size();
        pendingScene = sceneLoader.submit(() -> prepareScene(preset));
    }

    /**
     * Never blocks, because it returns at once unless the future is done. On success,
     * renderedScene is cleared to force a render, and the renderer's world cache is cleared before
     * the previous scene's world is closed.
     */
    private boolean tryAdoptPendingScene(long now) {
        if (pendingScene == null || !pendingScene.isDone()) {
            return false;
        }

        ShowcaseScene nextScene;
        try {
            nextScene = pendingScene.get();
        } catch (CancellationException exception) {
            pendingScene = null;
            return false;
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException exception) {
            // A failed load is logged and dropped, and the next ensurePendingScene call moves on
            // to another preset.
            System.err.println("Could not prepare main menu showcase: " + exception.getCause());
            pendingScene = null;
            return false;
        }

        pendingScene = null;
        ShowcaseScene previousScene = currentScene;
        currentScene = nextScene;
        renderedScene = null;
        renderer.clearWorldCache();
        sceneStartedNanos = now;
        if (previousScene != null) {
            previousScene.close();
        }
        return true;
    }

    /**
     * Runs on the loader thread. It builds settings for the preset's seed, searches for a suitable
     * spot, primes chunks around it and builds the camera.
     */
    private ShowcaseScene prepareScene(ShowcasePreset preset) throws InterruptedException {
        WorldSettings settings = WorldSettings.devFlatWorld()
                .withName("Main Menu Showcase")
                .withWorldType(WorldSettings.WorldType.GENERATED)
                .withRenderDistanceChunks(SHOWCASE_RENDER_DISTANCE)
                .withLoadDistanceChunks(SHOWCASE_LOAD_DISTANCE)
                .withSeed(preset.seed)
                .withBiomeSizePreset(WorldSettings.BiomeSizePreset.REGULAR)
                .withTerrainScalePercent(100)
                .withTimeMode(WorldSettings.TimeMode.CYCLE);
        TerrainWorldGenerator generator = new TerrainWorldGenerator();
        ShowcaseLocation location = findLocation(generator, settings, preset.biome);
        World sceneWorld = new World(settings, workers, null);
        try {
            sceneWorld.setDayPhase(preset.dayPhase);
            int centerSurface = generator.surfaceHeight(location.x, location.z, settings);
            // The centre is the middle of the found column, one block above its surface.
            Vec3 center = new Vec3(location.x + 0.5, centerSurface + 1.0, location.z + 0.5);
            sceneWorld.primeChunks(center, SHOWCASE_PRIME_RADIUS);
            // Priming can take a while. If the executor has been shut down or the future cancelled
            // meanwhile, this stops before a scene is handed back.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Main menu scene generation was cancelled");
            }
            Player camera = new Player(center.x(), center.y() + preset.altitude, center.z());
            camera.setFlying(true);
            ShowcaseScene scene = new ShowcaseScene(preset, sceneWorld, camera, location.x + 0.5, location.z + 0.5, centerSurface);
            scene.updateCamera(0.0);
            return scene;
        } catch (InterruptedException | RuntimeException exception) {
            sceneWorld.close();
            throw exception;
        }
    }

    /**
     * The previous frame and its timing are captured before rendering so they can become the
     * crossfade source.
     */
    private void renderCurrentScene(RenderSize size) {
        ShowcaseScene scene = currentScene;
        if (scene == null) {
            return;
        }
        BufferedImage outgoing = latestFrame;
        long outgoingStartedNanos = latestFrameStartedNanos;
        int outgoingDirection = latestMotionDirection;
        scene.updateCamera(0.0);
        BufferedImage frame = nextFrameBuffer(size.width, size.height);
        Graphics2D graphics = frame.createGraphics();
        renderer.renderCinematic(graphics, scene.world, scene.camera, size.width, size.height, true);
        graphics.dispose();
        // While meshes are still building, the frame is left unpublished and renderedScene is
        // unchanged, so the loop renders again on its next pass.
        if (renderer.hasPendingMeshBuilds()) {
            return;
        }

        long completedNanos = System.nanoTime();
        // Skips the crossfade when there is nothing to fade from.
        if (outgoing != null && outgoing != frame) {
            fadeStartedNanos = completedNanos;
            fadeMotionProgress = shotProgress(completedNanos, outgoingStartedNanos);
            fadeMotionDirection = outgoingDirection;
            fadeFromFrame = outgoing;
        }
        renderedScene = scene;
        renderedWidth = size.width;
        renderedHeight = size.height;
        // Shot timing restarts at the first finished frame, so preload and swap count from when
        // the scene became visible rather than from adoption.
        sceneStartedNanos = completedNanos;
        latestFrameStartedNanos = completedNanos;
        latestMotionDirection = 1;
        latestFrame = frame;
    }

    /**
     * Uses three buffers so that one can be shown, one can be fading out and one can be written.
     * They are reallocated whenever the size changes. The published frames are cleared then
     * because draw can still scale an image of any size.
     */
    private BufferedImage nextFrameBuffer(int width, int height) {
        if (frameBuffers.length != 3
                || frameBuffers[0].getWidth() != width
                || frameBuffers[0].getHeight() != height) {
            frameBuffers = new BufferedImage[] {
                new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB),
                new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB),
                new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            };
            frameBufferIndex = 0;
            latestFrame = null;
            fadeFromFrame = null;
        }
        // Steps round-robin past buffers draw may be reading. Since at most two are excluded, a
        // free one turns up within three tries.
        for (int attempts = 0; attempts < frameBuffers.length; attempts++) {
            BufferedImage candidate = frameBuffers[frameBufferIndex];
            frameBufferIndex = (frameBufferIndex + 1) % frameBuffers.length;
            if (candidate != latestFrame && candidate != fadeFromFrame) {
                return candidate;
            }
        }
        return frameBuffers[frameBufferIndex];
    }

    /**
     * Cancels an in-flight load with interruption. If cancel fails because the load already
     * finished, the resulting scene is closed so its world is not left open. All render state is
     * reset so the next scene starts from empty buffers.
     */
    private void releaseScenes() {
        if (pendingScene != null) {
            if (!pendingScene.cancel(true) && pendingScene.isDone()) {
                closeCompletedScene(pendingScene);
            }
            pendingScene = null;
        }
        if (currentScene != null) {
            currentScene.close();
            currentScene = null;
        }
        renderer.clearWorldCache();
        latestFrame = null;
        fadeFromFrame = null;
        renderedScene = null;
        renderedWidth = -1;
        renderedHeight = -1;
        frameBuffers = new BufferedImage[0];
        resourcesReleased = true;
    }

    /**
     * A cancelled or failed load yields no scene, so those exceptions are ignored.
     */
    private static void closeCompletedScene(Future<ShowcaseScene> future) {
        try {
            ShowcaseScene scene = future.get();
            if (scene != null) {
                scene.close();
            }
        } catch (CancellationException ignored) {
        } catch (ExecutionException ignored) {
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Searches square rings of points spaced 32 blocks apart, centred on a seed-derived offset in
     * the range -128 to 128. Ring 0 checks only the offset; ring r checks the 8r points on its
     * border. Example: ring 1 has radius 32, giving 6 points in the left and right columns and 2
     * in the top and bottom rows. With no match by ring 46, at radius 1472 blocks, the offset
     * point is returned whatever its biome.
     */
    private static ShowcaseLocation findLocation(
            TerrainWorldGenerator generator,
            WorldSettings settings,
            BiomeType desiredBiome) {
        int step = 32;
        int maximumRing = 46;
        int offsetX = (int) Math.floorMod(settings.seed(), 257L) - 128;
        int offsetZ = (int) Math.floorMod(settings.seed() >>> 17, 257L) - 128;
        for (int ring = 0; ring <= maximumRing; ring++) {
            int radius = ring * step;
            for (int z = -radius; z <= radius; z += step) {
                // At ring 0 the left and right points coincide and the x loop is empty, so only
                // the offset point is tested.
                ShowcaseLocation left = matchingLocation(generator, settings, desiredBiome, offsetX - radius, offsetZ + z);
                if (left != null) {
                    return left;
                }
                ShowcaseLocation right = matchingLocation(generator, settings, desiredBiome, offsetX + radius, offsetZ + z);
                if (right != null) {
                    return right;
                }
            }
            for (int x = -radius + step; x <= radius - step; x += step) {
                ShowcaseLocation top = matchingLocation(generator, settings, desiredBiome, offsetX + x, offsetZ - radius);
                if (top != null) {
                    return top;
                }
                ShowcaseLocation bottom = matchingLocation(generator, settings, desiredBiome, offsetX + x, offsetZ + radius);
                if (bottom != null) {
                    return bottom;
                }
            }
        }
        return new ShowcaseLocation(offsetX, offsetZ);
    }

    /**
     * Unit steps along the four axes, scaled by the sample distance in matchingLocation.
     */
    private static final int[][] CARDINAL_DIRECTIONS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    /**
     * A point qualifies if its biome matches. A beach also needs ocean and some land other than
     * ocean or beach among the four samples 24 blocks away. Other biomes need at least 3 of the 4
     * samples in the same biome. Mountains also need a surface at least 24 blocks above sea level.
     */
    private static ShowcaseLocation matchingLocation(
            TerrainWorldGenerator generator,
            WorldSettings settings,
            BiomeType desiredBiome,
            int x,
            int z) {
        if (generator.biomeAt(x, z, settings) != desiredBiome) {
            return null;
        }
        int sampleDistance = 24;
        if (desiredBiome == BiomeType.BEACH) {
            boolean oceanNearby = false;
            boolean landNearby = false;
            for (int[] direction : CARDINAL_DIRECTIONS) {
                BiomeType nearby = generator.biomeAt(
                        x + direction[0] * sampleDistance,
                        z + direction[1] * sampleDistance,
                        settings);
                oceanNearby |= nearby == BiomeType.OCEAN;
                landNearby |= nearby != BiomeType.OCEAN && nearby != BiomeType.BEACH;
            }
            return oceanNearby && landNearby ? new ShowcaseLocation(x, z) : null;
        }

        int matchingNeighbors = 0;
        for (int[] direction : CARDINAL_DIRECTIONS) {
            if (generator.biomeAt(
                    x + direction[0] * sampleDistance,
                    z + direction[1] * sampleDistance,
                    settings) == desiredBiome) {
                matchingNeighbors++;
            }
        }
        if (matchingNeighbors < 3) {
            return null;
        }
        if (desiredBiome == BiomeType.MOUNTAINS
                && generator.surfaceHeight(x, z, settings) < settings.seaLevel() + 24) {
            return null;
        }
        return new ShowcaseLocation(x, z);
    }

    /**
     * Scales down to fit within 1600 by 900 without scaling up, with a floor of 320 by 180.
     * Example: 2560 by 1440 gives a scale of 0.625 and a size of 1600 by 900. 200 by 100 keeps a
     * scale of 1 and is raised to 320 by 180.
     */
    private static RenderSize renderSize(int viewportWidth, int viewportHeight) {
        double scale = Math.min(1.0, Math.min(
                MAXIMUM_RENDER_WIDTH / (double) Math.max(1, viewportWidth),
                MAXIMUM_RENDER_HEIGHT / (double) Math.max(1, viewportHeight)));
        return new RenderSize(
                Math.max(320, (int) Math.round(viewportWidth * scale)),
                Math.max(180, (int) Math.round(viewportHeight * scale)));
    }

    /**
     * Cover-fits the image and zooms it from 1.09 to 1.135 along a cosine ease. It pans
     * horizontally from -3.25% to +3.25% of the width, times the direction, and vertically from
     * +1% to -1% of the height. The smallest zoom leaves at least 4.5% overhang per side on both
     * axes, which is more than the largest pan, so the edges stay covered. Example: at progress
     * 0.5 the ease is 0.5, the zoom is 1.1125 and both pans are 0.
     */
    private static void drawCover(
            Graphics2D graphics,
            BufferedImage image,
            int width,
            int height,
            double progress,
            int direction) {
        double eased = 0.5 - 0.5 * Math.cos(Math.max(0.0, Math.min(1.0, progress)) * Math.PI);
        double zoom = 1.09 + eased * 0.045;
        double scale = Math.max(width / (double) image.getWidth(), height / (double) image.getHeight()) * zoom;
        double drawWidth = image.getWidth() * scale;
        double drawHeight = image.getHeight() * scale;
        double panX = direction * (eased - 0.5) * width * 0.065;
        double panY = (0.5 - eased) * height * 0.020;
        double drawX = (width - drawWidth) * 0.5 + panX;
        double drawY = (height - drawHeight) * 0.5 + panY;
        AffineTransform transform = new AffineTransform();
        transform.translate(drawX, drawY);
        transform.scale(scale, scale);
        graphics.drawImage(image, transform, null);
    }

    /**
     * A start time of 0 or less counts as unset and gives 0. Otherwise the result is clamped
     * elapsed time over 13 seconds; for example, 6.5 seconds gives 0.5.
     */
    private static double shotProgress(long now, long startedNanos) {
        if (startedNanos <= 0L) {
            return 0.0;
        }
        return Math.max(0.0, Math.min(1.0, (now - startedNanos) / (double) SHOT_DURATION_NANOS));
    }

    /**
     * Restores the interrupt flag instead of exiting, so the loop leaves only through the closed
     * check.
     */
    private static void sleepMillis(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The interrupt wakes the render thread from its sleep. The bounded join lets the loop's
     * finally block close the scene worlds before the renderer and the worker service it was built
     * with are closed.
     */
    @Override
    public void close() {
        closed = true;
        active = false;
        sceneLoader.shutdownNow();
        renderThread.interrupt();
        try {
            renderThread.join(2_000L);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
        renderer.close();
        workers.close();
    }

    private record ShowcasePreset(
            String name,
            BiomeType biome,
            long seed,
            double startAngle,
            double altitude,
            double dayPhase) {}

    private record ShowcaseLocation(int x, int z) {}

    private record RenderSize(int width, int height) {}

    /**
     * Owns the world it was built with; closing the scene closes that world.
     */
    private static final class ShowcaseScene implements AutoCloseable {
        private final ShowcasePreset preset;
        private final World world;
        private final Player camera;
        private final double centerX;
        private final double centerZ;
        private final int centerSurface;

        private ShowcaseScene(
                ShowcasePreset preset,
                World world,
                Player camera,
                double centerX,
                double centerZ,
                int centerSurface) {
            this.preset = preset;
            this.world = world;
            this.camera = camera;
            this.centerX = centerX;
            this.centerZ = centerZ;
            this.centerSurface = centerSurface;
        }

        /**
         * Places the camera at startAngle on a circle of radius 22 around the centre, or 31 for
         * mountains. The eye is at least altitude above the centre surface and at least the larger
         * of 10 and 0.58 times altitude above the ground below the camera. Example, Sunlit Plains:
         * with altitude 17, the eye is at the higher of the centre surface plus 17 and the local
         * surface plus 10.
         */
        private void updateCamera(double elapsedSeconds) {
            double angle = preset.startAngle;
            double radius = preset.biome == BiomeType.MOUNTAINS ? 31.0 : 22.0;
            double cameraX = centerX + Math.cos(angle) * radius;
            double cameraZ = centerZ + Math.sin(angle) * radius;
            int localSurface = world.surfaceHeightAt((int) Math.floor(cameraX), (int) Math.floor(cameraZ));
            double desiredEyeY = Math.max(
                    centerSurface + preset.altitude,
                    localSurface + Math.max(10.0, preset.altitude * 0.58));

            // The look target is offset 3 blocks sideways from the centre, a quarter turn further
            // round the orbit, and 3 blocks above the centre surface.
            double lookX = centerX + Math.cos(angle + Math.PI * 0.5) * 3.0;
            double lookZ = centerZ + Math.sin(angle + Math.PI * 0.5) * 3.0;
            double lookY = centerSurface + 3.0;
            double deltaX = lookX - cameraX;
            double deltaZ = lookZ - cameraZ;
            double horizontalDistance = Math.max(0.001, Math.hypot(deltaX, deltaZ));
            // atan2 of x over z measures yaw from the +Z axis toward +X. Pitch is negative when
            // the target is below the eye.
            double yawDegrees = Math.toDegrees(Math.atan2(deltaX, deltaZ));
            double pitchDegrees = Math.toDegrees(Math.atan2(lookY - desiredEyeY, horizontalDistance));

            // Eye height minus 1.62 is passed as the y position. The yaw value fills both yaw
            // arguments, and both motion arguments are zero.
            camera.applyNetworkState(
                    cameraX,
                    desiredEyeY - 1.62,
                    cameraZ,
                    yawDegrees,
                    yawDegrees,
                    pitchDegrees,
                    0.0,
                    0.0,
                    PlayerPose.STANDING);
            camera.setFlying(true);
        }

        @Override
        public void close() {
            world.close();
        }
    }
}
