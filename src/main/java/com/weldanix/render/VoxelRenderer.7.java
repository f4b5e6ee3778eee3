package com.weldanix.render;
import com.weldanix.entity.EntityType;
import com.weldanix.entity.NpcEntitySnapshot;
import com.weldanix.game.Player;
import com.weldanix.math.Vec3;
import com.weldanix.world.BlockFace;
import com.weldanix.world.BlockType;
import com.weldanix.world.ChunkPos;
import com.weldanix.world.DoorFacing;
import com.weldanix.world.ElectricWire;
import com.weldanix.world.World;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class VoxelRenderer {
    /**
     * Built once when the class loads and shared by every torch.
     */
    private static final int[] TORCH_FLAME_PIXELS = createFlameParticlePixels();
    private static final int[] TORCH_EMBER_PIXELS = createEmberParticlePixels();
    private static final int[] TORCH_SMOKE_PIXELS = createSmokeParticlePixels();

    private final TruckRenderer truckRenderer;

    /**
     * Access-ordered LRU cache. get and put move an entry to the end, and once a put takes the
     * size past 1,024 the least recently accessed mesh is dropped. Iterating values() does not
     * reorder entries.
     */
    private final Map<ChunkPos, ChunkMesh> meshCache =
            new LinkedHashMap<>(128, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<ChunkPos, ChunkMesh> eldest) {
                    return size() > 1_024;
                }
            };

    private final List<ChunkMesh> visibleMeshes = new ArrayList<>();
    private long nextGpuPacketRevision;
    /**
     * Replaced as a whole, so a reader iterates one complete list and never a partly built one.
     */
    private volatile List<GpuHeadlight> activeHeadlights = List.of();
    private final Map<Long, NpcRenderView> npcRenderViews = new LinkedHashMap<>();

    public record GpuChunkData(
        ChunkPos position,
        long revision,
        GpuMeshData mesh
    ) {
    }

    public record GpuMeshData(
            float[] opaqueVertices,
            int[][] opaqueTextures,
            float[] translucentVertices,
            int[][] translucentTextures
    ) {
        /**
         * Shared instance returned when there is no dynamic geometry.
         */
        private static final GpuMeshData EMPTY =
                new GpuMeshData(new float[0], new int[0][], new float[0], new int[0][]);
    }

    public record GpuTorch(
            double x,
            double y,
            double z,
            float seed
    ) {
    }

    public record GpuHeadlight(
            double x,
            double y,
            double z,
            double directionX,
            double directionY,
            double directionZ
    ) {
    }

    private record GpuWindTurbine(
            int x,
            int y,
            int z,
            DoorFacing facing
    ) {
    }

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

    private record FaceMaterial(
            BlockType block,
            int skyLight,
            int blockLight
    ) {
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

    private record CameraPoint(
            int x,
            int y,
            double depth
    ) {
    }

    /**
     * Every entity quad is tagged NORTH and STONE whatever its geometry. Code that reads face or
     * block sees it that way. The center is the mean of the four corners.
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

        // The 2.1 factor widens the radius to sqrt(2.1) ≈ 1.45 times the render distance, which
        // exceeds sqrt(2). Faces in the corners of the square chunk range therefore pass. Example:
        // 8 chunks gives 128 blocks and a radius of about 185.5.
        double maximumDistanceSquared =
                maximumDistance * maximumDistance * 2.1D;

        // This must run first: the face loop, renderWindTurbines and renderCpuTorchEffects all
        // read visibleMeshes as filled here.
        collectVisibleMeshes(world, player, camera);

        for (ChunkMesh mesh : visibleMeshes) {
            // Sunlight is refreshed before mesh.sunlight(faceIndex, ...) is read below.
            mesh.updateSunlight(
                    world,
                    shadowBucket,
                    sunDirection,
                    dynamicShadowsEnabled,
                    daylightProfile.directSunlight()
            );

            // An indexed loop because the face index selects the per-face sunlight value.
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
                    // Back-face culling runs before the distance test.
                    continue;
                }

                double distanceSquared =
                        toCameraX * toCameraX
                                + toCameraY * toCameraY
                                + toCameraZ * toCameraZ;

                if (distanceSquared > maximumDistanceSquared) {
                    continue;
                }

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

        // Dynamic geometry follows chunk faces; torch effects come last.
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
        // Faces are limited by distance from the eye here and again by face center below.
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

            // Wires and turbine blades are drawn with fixed sunlight 15.
            projectAndRasterizeFace(camera, face, width, height, fogDistance, underwater, daylightProfile, 15);
        }
    }
    
    /**
     * Scans the whole cache, not just visible meshes. Torch range is one chunk beyond the render
     * distance; for example, 4 chunks gives 80 blocks.
     */
    private boolean hasNearbyTorch(Player player, int renderDistanceChunks) {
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

    private static List<GpuHeadlight> collectTruckHeadlights(
            World world,
            Camera camera,
            double maximumDistance
    ) {
        double maximumDistanceSquared = maximumDistance * maximumDistance;
        List<GpuHeadlight> headlights = new ArrayList<>();

        for (NpcEntitySnapshot snapshot : world.entitySnapshots()) {
            if (snapshot.type() != EntityType.TRUCK || !snapshot.truck().headlightsOn()) {
                continue;
            }

            // Yaw 0 points along +z and 90 degrees along +x. The lamp sits 2.3 blocks ahead of the
            // body position and 1.02 above it.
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

            double directionY = -0.075D;
            // forward is a horizontal unit vector, so scaling by 1/sqrt(1 + 0.075²) ≈ 0.9972 keeps
            // the downward-tilted beam direction at unit length.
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

        // Nearest first, so the cap of 8 below keeps the closest lamps.
        headlights.sort(Comparator.comparingDouble(headlight -> {
            double dx = headlight.x - camera.eye().x();
            double dy = headlight.y - camera.eye().y();
            double dz = headlight.z - camera.eye().z();
            return dx * dx + dy * dy + dz * dz;
        }));

        if (headlights.size() > 8) {
            headlights = new ArrayList<>(headlights.subList(0, 8));
        }

        return List.copyOf(headlights);
    }

    private int dynamicHeadlightBlockLight(double worldX, double worldY, double worldZ) {
        double strongest = 0.0D;

        for (GpuHeadlight headlight : activeHeadlights) {
            double offsetX = worldX - headlight.x;
            double offsetY = worldY - headlight.y;
            double offsetZ = worldZ - headlight.z;
            // This dot product measures blocks along the beam only because headlight directions
            // are unit length.
            double forwardDistance = offsetX * headlight.directionX
                    + offsetY * headlight.directionY
                    + offsetZ * headlight.directionZ;

            // Only points from 0.15 blocks behind the lamp to 18 blocks ahead are lit. 18 is also
            // where distanceFade reaches 0.
            if (forwardDistance < -0.15D || forwardDistance > 18.0D) {
                continue;
            }

            double distanceSquared = offsetX * offsetX + offsetY * offsetY + offsetZ * offsetZ;
            // Lateral distance comes from Pythagoras against the forward projection. The max with
            // 0 absorbs rounding that would make it slightly negative.
            double lateralSquared = Math.max(0.0D, distanceSquared - forwardDistance * forwardDistance);
            // The cone widens linearly, from radius 0.85 at the lamp to 0.85 + 18 × 0.46 = 9.13 at
            // the far end.
            double coneRadius = 0.85D + forwardDistance * 0.46D;
            if (lateralSquared >= coneRadius * coneRadius) {
                continue;
            }

            double distanceFade = Math.max(0.0D, 1.0D - Math.sqrt(distanceSquared) / 18.0D);
            double coneFade = Math.max(0.0D, 1.0D - Math.sqrt(lateralSquared) / coneRadius);
            // The brightest single headlight wins, so overlapping beams do not add up.
            strongest = Math.max(strongest, distanceFade * Math.sqrt(coneFade));
        }

        int level = Math.max(0, Math.min(15, (int) Math.round(strongest * 15.0D)));
        // Non-zero levels come back as 16 + level, so a lit point gets 17..31 and never 1..16.
        // Emissive truck faces use 31, the top of that range. Example: a point 9 blocks straight
        // ahead has distanceFade 0.5 and coneFade 1, so 7.5 rounds to 8 and the result is 24.
        return level == 0 ? 0 : 16 + level;
    }

    private static long headlightRevision(List<GpuHeadlight> headlights) {
        long revision = 17L;
        for (GpuHeadlight headlight : headlights) {
            revision = revision * 31L + Double.doubleToLongBits(headlight.x);
            revision = revision * 31L + Double.doubleToLongBits(headlight.y);
            revision = revision * 31L + Double.doubleToLongBits(headlight.z);
            revision = revision * 31L + Double.doubleToLongBits(headlight.directionX);
            // directionY is left out; for lamps from collectTruckHeadlights it always has the same
            // value. The arithmetic wraps on overflow and different lists can collide, so equal
            // revisions do not prove equal headlights.
            revision = revision * 31L + Double.doubleToLongBits(headlight.directionZ);
        }
        return revision;
    }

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
                // Flames are drawn within 48 blocks. Embers and smoke are drawn only within 32
                // blocks and only when particles are enabled.
                if (distanceSquared > 48.0D * 48.0D) {
                    continue;
                }

                double depth = dx * camera.forwardX()
                        + dy * camera.forwardY()
                        + dz * camera.forwardZ();
                if (depth <= 0.08D) {
                    continue;
                }

                // Flicker stays between 0.64 and 1.00, so flame size ranges from 0.141 to 0.22.
                double flicker = 0.82D
                        + 0.10D * Math.sin(animationTimeSeconds * 13.0D + torch.seed * 31.0D)
                        + 0.08D * Math.sin(animationTimeSeconds * 21.0D + torch.seed * 59.0D);

                queueCpuBillboard(camera, torch.x, torch.y, torch.z, 0.220D * flicker, TORCH_FLAME_PIXELS);

                if (!particlesEnabled || distanceSquared > 32.0D * 32.0D) {
                    continue;
                }

                for (int particle = 0; particle < 2; particle++) {
                    double phase = animationTimeSeconds
                            * (0.48D + particle * 0.08D)
                            + torch.seed * 4.31D
                            + particle * 0.47D;
                    // Subtracting the floor keeps phase in [0, 1), also for negative values. Each
                    // ember rises 0.62 blocks per cycle and shrinks to 38% of its size.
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
                // Smoke rises 0.78 blocks per cycle and grows from 0.12 to 0.19.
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

        // Corners run bottom-left, bottom-right, top-right, top-left. right uses only its x and z
        // parts.
        double[] points = {
                centerX - rightX - upX, centerY - upY, centerZ - rightZ - upZ,
                centerX + rightX - upX, centerY - upY, centerZ + rightZ - upZ,
                centerX + rightX + upX, centerY + upY, centerZ + rightZ + upZ,
                centerX - rightX + upX, centerY + upY, centerZ - rightZ + upZ
        };

        CameraPoint[] projected = new CameraPoint[4];
        for (int index = 0; index < projected.length; index++) {
            projected[index] = camera.project(points[index * 3], points[index * 3 + 1], points[index * 3 + 2]);
            // Nothing is clipped: if any corner is at or behind the near depth, the whole
            // billboard is dropped.
            if (projected[index].depth <= 0.08D) {
                return;
            }
        }

        // Two triangles, 0-1-2 and 0-2-3, cover the quad. v is 1 at the bottom edge.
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
     * Chunks are kept if they are loaded, within the square chunk range around the player and
     * inside the camera frustum. They are then ordered near to far by horizontal distance from the
     * eye.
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

        // Half the chunk diagonal (about 11.31) plus 24 blocks of margin, about 35.31 in all.
        double chunkRadius =
                Math.sqrt(2D) * 16D * 0.5D + 24D;

        Vec3 eye = camera.eye();

        visibleMeshes.clear();

        for (ChunkMesh mesh : meshCache.values()) {
            // The cache can still hold meshes of chunks that are no longer loaded.
            if (!world.isChunkLoaded(mesh.position)) {
                continue;
            }

            int chunkDx = Math.abs(
                    mesh.position.x() - playerChunk.x()
            );

            int chunkDz = Math.abs(
                    mesh.position.z() - playerChunk.z()
            );

            // The range is square (per-axis), not circular.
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

    private GpuChunkData gpuChunkData(
            ChunkMesh mesh,
            boolean dynamicShadowsEnabled
    ) {
        // The cached packet is reused only while both the sunlight revision and the shadow setting
        // match those it was built with.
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
     * Turbines come only from visible meshes. Trucks are kept within renderDistanceChunks × 16 +
     * 16 blocks of the player, measured in x and z only. GpuMeshData.EMPTY is returned when there
     * is nothing to build.
     */
    private GpuMeshData buildGpuDynamicMesh(World world, Player player) {
        List<World.FallingBlockRender> fallingBlocks = world.fallingBlocks();
        List<ElectricWire> electricWires = world.electricWires();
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

        // This is an initial capacity only; each truck may add any number of faces.
        List<MeshFace> faces = new ArrayList<>(
                fallingBlocks.size() * 6
                        + electricWires.size() * 4
                        + turbineCount * 20
                        + trucks.size() * 230
        );

        for (World.FallingBlockRender fallingBlock : fallingBlocks) {
            // x and z are whole block coordinates, while y can be fractional mid-fall. Falling
            // blocks get sky light 15 and block light 0.
            double x = fallingBlock.blockX(); double y = fallingBlock.y(); double z = fallingBlock.blockZ();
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

        addElectricWireFaces(
                world,
                electricWires,
                faces,
                player.x(),
                player.y() + 1.62D,
                player.z(),
                maximumDistance * maximumDistance
        );

        // Blade angle here comes from System.nanoTime in seconds, not from an animation time
        // passed in.
        double animationTime = System.nanoTime() / 1_000_000_000.0D;
        for (ChunkMesh mesh : visibleMeshes) {
            for (GpuWindTurbine turbine : mesh.windTurbines) {
                addWindTurbineBladeFaces(world, faces, turbine, animationTime);
            }
        }

        // No chunk mesh and shadows off, since these faces have no precomputed sunlight.
        return buildGpuMeshData(faces, null, false);
    }

    private void addGpuTruckFaces(World world, List<MeshFace> faces, NpcRenderView view) {
        Player truck = view.player();
        int blockX = (int) Math.floor(truck.x());
        int blockZ = (int) Math.floor(truck.z());
        int lowerY = (int) Math.floor(truck.y() + 0.45D);
        int upperY = (int) Math.floor(truck.y() + 1.85D);
        // Light is sampled at two heights on the truck's column and the brighter value is taken.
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
                    // Shade 0 gives full sunlight 15, shade 20 gives 15 − round(7.5) = 7, and
                    // shade 40 or more gives 0. Emissive faces always get 15.
                    int directSunlight = emissive ? 15
                            : Math.max(0, 15
                            - (int) Math.round(shade * 15.0D / 40.0D));
                    faces.add(createGpuEntityFace(first, second, third, fourth, texture, skyLight, faceBlockLight, directSunlight));
                }
        );
    }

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
                // Distance is measured to x + 0.5, y + 3.10, z + 0.5. Blade faces themselves are
                // then only back-face culled.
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
}
