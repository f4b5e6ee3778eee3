package com.weldanix.render;

import com.weldanix.core.ChunkWorkService;
import com.weldanix.game.CameraMode;
import com.weldanix.game.Player;
import com.weldanix.game.PlayerPose;
import com.weldanix.item.ItemDefinition;
import com.weldanix.item.ItemRegistry;
import com.weldanix.math.Vec3;
import com.weldanix.world.BlockFace;
import com.weldanix.world.BlockType;
import com.weldanix.world.Chunk;
import com.weldanix.world.ChunkMeshSnapshot;
import com.weldanix.world.ChunkPos;
import com.weldanix.world.DoorFacing;
import com.weldanix.world.RaycastHit;
import com.weldanix.world.World;
import com.weldanix.world.WorldDimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;

public final class VoxelRenderer {
   private final TexturePack texturePack;
   private final ChunkWorkService workers;
   /**
    * Access order (the true flag) makes this an LRU cache: each get moves a chunk to the young
    * end, and puts beyond 1024 entries evict the chunk least recently drawn or looked up.
    */
   private final Map<ChunkPos, ChunkMesh> meshCache = new LinkedHashMap<ChunkPos, ChunkMesh>(128, 0.75F, true) {
      protected boolean removeEldestEntry(Map.Entry<ChunkPos, ChunkMesh> eldest) {
         return this.size() > 1024;
      }
   };
   private final Map<ChunkPos, InFlightMeshBuild> meshBuildTasks = new HashMap<>();
   private final ConcurrentLinkedQueue<MeshBuildResult> completedMeshBuilds = new ConcurrentLinkedQueue<>();
   private final Map<String, BufferedImage> heldItemTextureCache = new HashMap<>();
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
   private int occlusionTileColumns;
   private long meshEpoch;
   private long nextMeshRequestId;
   private long meshDisplayRevision;
   private SceneKey lastSceneKey;
   /**
    * Replaced with a whole new list each frame rather than modified; volatile so a reader on
    * another thread sees the latest list.
    */
   private volatile List<GpuHeadlight> activeHeadlights = List.of();

   private BufferedImage heldItemTexture(String itemId) {
      // Null or blank ids and ids unknown to the registry yield no texture.
      if (itemId != null && !itemId.isBlank()) {
         ItemDefinition item = ItemRegistry.find(itemId).orElse(null);
         if (item == null) {
            return null;
         }
         // Textures are cached by item id and kept for the renderer's lifetime.
         return this.heldItemTextureCache.computeIfAbsent(item.id(), (ignored) -> {
            BufferedImage image = new BufferedImage(32, 32, 2);
            Graphics2D itemGraphics = image.createGraphics();
            itemGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            itemGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            BlockType placementBlock = item.placementBlock();
            // Placeable cubes show their block texture; everything else uses its item icon
            if (placementBlock != BlockType.AIR && placementBlock.fullCubeModel()) {
               itemGraphics.drawImage(this.texturePack.textureImage(placementBlock, BlockFace.NORTH), 0, 0, image.getWidth(), image.getHeight(), null);
            } else {
               // A 30-pixel icon drawn at 1,1 leaves a one-pixel margin in the 32x32 image.
               this.texturePack.drawItemIcon(itemGraphics, item, 1, 1, 30);
            }
            itemGraphics.dispose();
            return image;
         });
      } else {
         return null;
      }
   }

   private static boolean hasPlayerLineOfSight(World world, Vec3 origin, Vec3 target) {
      Vec3 offset = target.subtract(origin);
      double distance = offset.length();
      // Targets within half a block always count as visible.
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

   private PreparedScene prepareScene(World world, Player player, int width, int height, double actionSwing, CameraMode cameraMode, boolean shadowsEnabled, boolean particlesEnabled, boolean fogEnabled, boolean reuseWhenUnchanged) {
      this.ensureRenderBuffers(width, height);
      this.rebuildMeshes(world, player);
      Camera camera = cameraFor(world, player, cameraMode, width, height);
      boolean underwater = isCameraUnderwater(world, camera);
      DaylightProfile daylightProfile = daylightProfile(world);
      Vec3 sunDirection = sunDirection(world.dayPhase());
      // dayPhase is quantised so small time steps reuse the frame; a phase of 0.25 gives daylight
      // bucket 128 and shadow bucket 32.
      long daylightBucket = (long)Math.floor(world.dayPhase() * 512.0);
      int shadowBucket = (int)Math.floor(world.dayPhase() * 128.0);
      // Bucket of 50 ms (50,000,000 ns), about 20 steps per second. It stays 0 with no torch
      // nearby, so torch flicker alone never invalidates the scene key; multiplied by 0.05 below
      // it becomes seconds.
      long torchAnimationBucket = hasNearbyTorch(player, world.settings().renderDistanceChunks()) ? System.nanoTime() / 50000000L : 0L;
      double maxDistance = (double)(world.settings().renderDistanceChunks() * 16);
      this.activeHeadlights = collectTruckHeadlights(world, camera, maxDistance);
      // In first person the body pose, swing and hurt fields are zeroed so player-model animation
      // alone does not force a redraw; hurtFlash is quantised to quarters, e.g. 0.3 gives bucket
      // 2.
      SceneKey sceneKey = new SceneKey(world, camera, this.meshDisplayRevision, world.physicsRevision(), world.electricityRenderRevision(), world.settings().renderDistanceChunks(), world.settings().loadDistanceChunks(), cameraMode, cameraMode == CameraMode.FIRST_PERSON ? (double)0.0F : player.pitchDegrees(), cameraMode == CameraMode.FIRST_PERSON ? (double)0.0F : player.bodyYawDegrees(), cameraMode == CameraMode.FIRST_PERSON ? (double)0.0F : player.bobPhase(), cameraMode == CameraMode.FIRST_PERSON ? (double)0.0F : player.movementAmount(), cameraMode == CameraMode.FIRST_PERSON ? (double)0.0F : actionSwing, cameraMode == CameraMode.FIRST_PERSON ? 0 : (int)Math.ceil(player.hurtFlash() * 4.0), player.pose(), underwater, daylightBucket, shadowsEnabled, torchAnimationBucket, headlightRevision(this.activeHeadlights), particlesEnabled, fogEnabled);
      // An unchanged key leaves every buffer untouched and reports rebuilt as false.
      if (reuseWhenUnchanged && sceneKey.equals(this.lastSceneKey)) {
         return new PreparedScene(camera, underwater, false);
      } else {
         this.clearRenderBuffers(underwater, camera, daylightProfile, world);
         this.triangleCount = 0;
         // Underwater fog is capped at 40 blocks; with fog off it is pushed 100 times past the
         // render range, e.g. 8 chunks gives 128 blocks with fog and 12800 without.
         double fogDistance = underwater ? Math.min(40.0, maxDistance) : (fogEnabled ? maxDistance : maxDistance * 100.0);
         this.renderVisibleFaces(world, player, camera, width, height, fogDistance, underwater, daylightProfile, sunDirection, shadowBucket, shadowsEnabled, particlesEnabled, torchAnimationBucket * 0.05);
         this.lastSceneKey = sceneKey;
         return new PreparedScene(camera, underwater, true);
      }
   }

   private void ensureRenderBuffers(int width, int height) {
      if (this.worldImage == null || this.bufferWidth != width || this.bufferHeight != height) {
         this.bufferWidth = width;
         this.bufferHeight = height;
         this.worldImage = new BufferedImage(width, height, 1);
         this.playerImage = new BufferedImage(width, height, 2);
         this.cloudImage = new BufferedImage(width, height, 2);
         // These arrays are the images' own raster storage, so pixel writes go straight into the
         // images without a copy.
         this.colorBuffer = ((DataBufferInt)this.worldImage.getRaster().getDataBuffer()).getData();
         this.playerBuffer = ((DataBufferInt)this.playerImage.getRaster().getDataBuffer()).getData();
         this.cloudBuffer = ((DataBufferInt)this.cloudImage.getRaster().getDataBuffer()).getData();
         this.inverseDepthBuffer = new float[width * height];
         this.playerInverseDepthBuffer = new float[width * height];
         this.playerGpuDepthBuffer = new float[width * height];
         // Player GPU depth starts at 1.0 for every pixel.
         Arrays.fill(this.playerGpuDepthBuffer, 1.0F);
         this.translucentDepthBuffer = new float[width * height];
         this.translucentColorBuffer = new int[width * height];
         this.farTranslucentDepthBuffer = new float[width * height];
         this.farTranslucentColorBuffer = new int[width * height];
         this.translucentMinimumX = new int[height];
         this.translucentMaximumX = new int[height];
         // A row span with min equal to the width and max of -1 means nothing translucent was
         // drawn in that row.
         Arrays.fill(this.translucentMinimumX, width);
         Arrays.fill(this.translucentMaximumX, -1);
         // Rounds up to whole 16-pixel tiles: a width of 1000 gives 63 columns.
         this.occlusionTileColumns = width + 16 - 1 >> 4;
         int occlusionTileRows = height + 16 - 1 >> 4;
         int occlusionTileCount = this.occlusionTileColumns * occlusionTileRows;
         this.occlusionTileMinimumDepth = new float[occlusionTileCount];
         this.resetPlayerLayerBounds();
         this.resetPlayerUploadBounds();
         // Reallocated buffers hold no frame, so the next scene must be redrawn even if its key is
         // equal.
         this.lastSceneKey = null;
         this.skyRowColors = new int[height];
      }
   }

   private void clearRenderBuffers(boolean underwater, Camera camera, DaylightProfile daylightProfile, World world) {
      // Underwater frames get a flat fill, with no sky gradient or celestial bodies.
      if (underwater) {
         Arrays.fill(this.colorBuffer, 1527667);
      } else {
         for(int y = 0; y < this.bufferHeight; ++y) {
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

      // Inverse depth 0 means infinitely far, so any drawn surface passes the depth test.
      Arrays.fill(this.inverseDepthBuffer, 0.0F);
      this.clearTranslucentBuffers();
      Arrays.fill(this.occlusionTileMinimumDepth, 0.0F);
   }

   private void clearTranslucentBuffers() {
      for(int y = 0; y < this.bufferHeight; ++y) {
         int minX = this.translucentMinimumX[y];
         int maxX = this.translucentMaximumX[y];
         // Only the span touched last frame is cleared; translucent colours are left as they are.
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

   private static boolean isCameraUnderwater(World world, Camera camera) {
      return world.getBlock((int)Math.floor(camera.eye.x()), (int)Math.floor(camera.eye.y()), (int)Math.floor(camera.eye.z())) == BlockType.WATER;
   }

   private void applyUnderwaterTint() {
      for(int index = 0; index < this.colorBuffer.length; ++index) {
         this.colorBuffer[index] = blendColor(1535121, this.colorBuffer[index], 58);
      }

   }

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
         // A lying player's ray is cast from 0.52 higher, but the camera still aims at the lower
         // pivot.
         Vec3 collisionPivot = player.pose() == PlayerPose.LYING ? pivot.add(new Vec3(0.0, 0.52, 0.0)) : pivot;
         Vec3 viewDirection = player.forwardVector();
         // Front mode places the camera 4.4 blocks ahead of the player, looking back at the pivot.
         Vec3 desiredOffset = cameraMode == CameraMode.THIRD_PERSON_FRONT ? viewDirection.multiply(4.4) : viewDirection.multiply(-4.4);
         double desiredDistance = desiredOffset.length();
         Vec3 offsetDirection = desiredOffset.normalize();
         RaycastHit cameraHit = world.raycast(collisionPivot, offsetDirection, desiredDistance);
         // The camera stops 0.22 short of the hit, but never nearer than 0.45: a hit at 2.0 gives
         // 1.78 and a hit at 0.5 gives 0.45.
         double cameraDistance = cameraHit.hit() ? Math.max(0.45, cameraHit.distance() - 0.22) : desiredDistance;
         Vec3 cameraPosition = collisionPivot.add(offsetDirection.multiply(cameraDistance));
         return Camera.lookAt(cameraPosition, pivot, width, height);
      }
   }

   private void rebuildMeshes(World world, Player player) {
      this.integrateCompletedMeshes(world);
      this.rebuildPriorityPhysicsMeshes(world);
      ChunkPos playerChunk = ChunkPos.fromBlock((int)Math.floor(player.x()), (int)Math.floor(player.z()));
      int meshRadius = world.settings().renderDistanceChunks();
      List<Chunk> candidates = new ArrayList<>();

      for(Chunk chunk : world.loadedChunks()) {
         // Selection uses a square radius, but ordering uses squared Euclidean distance, so corner
         // chunks inside the square are queued last.
         int dx = Math.abs(chunk.position().x() - playerChunk.x());
         int dz = Math.abs(chunk.position().z() - playerChunk.z());
         if (dx <= meshRadius && dz <= meshRadius) {
            ChunkMesh cached = this.meshCache.get(chunk.position());
            // Skip a chunk whose cached mesh is still clean, or that already has a build in
            // flight, so one chunk never has two queued requests from this loop.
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
      // Caps outstanding async builds at twice the worker count; with 4 workers at most 8 chunks
      // are pending and the rest wait for later frames.
      int maximumPendingMeshes = this.workers.parallelism() * 2;

      for(Chunk chunk : candidates) {
         if (this.meshBuildTasks.size() >= maximumPendingMeshes) {
            break;
         }

         ChunkMeshSnapshot snapshot = world.snapshotChunkForMeshing(chunk.position());
         if (snapshot != null) {
            // The epoch and a fresh request id are captured at submit time; a result is later
            // accepted only if both still match, so builds overtaken by a newer request or a new
            // epoch are dropped.
            long epoch = this.meshEpoch;
            long requestId = ++this.nextMeshRequestId;
            // Runs on a worker thread, which only reads the snapshot and posts to the concurrent
            // queue; the mesh cache and task map are touched only by the render thread when it
            // drains that queue.
            Future<?> future = this.workers.submit(() -> {
               try {
                  ChunkMesh builtMesh = this.buildMesh(snapshot);
                  this.completedMeshBuilds.add(new MeshBuildResult(snapshot.position(), snapshot.revision(), builtMesh, epoch, requestId, null));
               } catch (RuntimeException exception) {
                  this.completedMeshBuilds.add(new MeshBuildResult(snapshot.position(), snapshot.revision(), null, epoch, requestId, exception));
               }

            });
            this.meshBuildTasks.put(chunk.position(), new InFlightMeshBuild(requestId, future));
         }
      }
   }

   private void rebuildPriorityPhysicsMeshes(World world) {
      for(Chunk chunk : world.loadedChunks()) {
         if (chunk.dirty() && world.needsPriorityPhysicsMesh(chunk.position())) {
            // Removing the in-flight entry means a late result from the cancelled build finds no
            // matching request id and is discarded.
            InFlightMeshBuild inFlight = this.meshBuildTasks.remove(chunk.position());
            if (inFlight != null) {
               inFlight.future.cancel(true);
            }

            ChunkMeshSnapshot snapshot = world.snapshotChunkForMeshing(chunk.position());
            if (snapshot != null) {
               // Priority chunks are meshed synchronously on this thread so the new geometry shows
               // in this same frame.
               ChunkMesh mesh = this.buildMesh(snapshot);
               // The mesh is installed only when clearChunkDirty accepts the snapshot's revision;
               // otherwise the chunk stays dirty and is meshed again later.
               if (world.clearChunkDirty(snapshot.position(), snapshot.revision())) {
                  this.meshCache.put(snapshot.position(), mesh);
                  ++this.meshDisplayRevision;
                  world.clearPriorityPhysicsMesh(snapshot.position());
               }
            }
         }
      }

   }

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

   private void cancelMeshBuilds() {
      for(InFlightMeshBuild build : this.meshBuildTasks.values()) {
         build.future.cancel(true);
      }

      // Clearing both the map and the queue means any result still posted by a cancelled worker
      // has no matching entry and is ignored.
      this.meshBuildTasks.clear();
      this.completedMeshBuilds.clear();
   }

   private ChunkMesh buildMesh(ChunkMeshSnapshot snapshot) {
      List<MeshFace> faces = new ArrayList<>(384);
      List<GpuTorch> torches = new ArrayList<>();
      List<GpuWindTurbine> windTurbines = new ArrayList<>();
      // min above max means the snapshot holds no occupied layer, so no faces are built.
      if (snapshot.minOccupiedY() > snapshot.maxOccupiedY()) {
         return new ChunkMesh(snapshot.position(), List.of(), List.of(), List.of());
      } else {
         // Chunks are 16 blocks wide: chunk x -2 gives baseX -32.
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
    * Each layer is meshed twice, once for top faces and once for bottom faces, and mergeMask
    * merges equal neighbouring materials into larger rectangles.
    */
   private void buildHorizontalFaces(ChunkMeshSnapshot snapshot, List<MeshFace> faces, int baseX, int baseZ) {
      int size = 16;
      FaceMaterial[] mask = new FaceMaterial[size * size];

      for(int y = snapshot.minOccupiedY(); y <= snapshot.maxOccupiedY(); ++y) {
         // The mask is cleared before each pass so cells from the previous layer or face do not
         // carry over.
         Arrays.fill(mask, (Object)null);

         for(int localZ = 0; localZ < size; ++localZ) {
            for(int localX = 0; localX < size; ++localX) {
               BlockType block = snapshot.getBlock(localX, y, localZ);
               // Only renderable full cubes are meshed here; other models are handled by
               // buildCustomModelFaces.
               if (block.renderable() && block.fullCubeModel() && isFaceExposed(block, snapshot.getBlock(localX, y + 1, localZ))) {
                  mask[localZ * size + localX] = faceMaterial(snapshot, block, localX, y, localZ, BlockFace.TOP);
               }
            }
         }

         // Copied into a local so the lambda captures a fixed value rather than the loop variable.
         int blockY = y;
         this.mergeMask(mask, size, size, (faceX, faceZ, width, depth, material) -> {
            faces.add(createHorizontalFace(BlockFace.TOP, material, baseX + faceX, blockY, baseZ + faceZ, width, depth));
         });
         Arrays.fill(mask, (Object)null);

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

   private void buildNorthSouthFaces(ChunkMeshSnapshot snapshot, List<MeshFace> faces, int baseX, int baseZ) {
      int size = 16;
      int minY = snapshot.minOccupiedY();
      // Mask rows cover only the occupied height range, and row 0 is minY.
      int height = snapshot.maxOccupiedY() - minY + 1;
      FaceMaterial[] mask = new FaceMaterial[size * height];

      for(int localZ = 0; localZ < size; ++localZ) {
         Arrays.fill(mask, (Object)null);

         for(int yIndex = 0; yIndex < height; ++yIndex) {
            int y = minY + yIndex;

            for(int localX = 0; localX < size; ++localX) {
               BlockType block = snapshot.getBlock(localX, y, localZ);
               // North faces test the neighbour at z - 1, south faces the neighbour at z + 1.
               if (block.renderable() && block.fullCubeModel() && isFaceExposed(block, snapshot.getBlock(localX, y, localZ - 1))) {
                  mask[yIndex * size + localX] = faceMaterial(snapshot, block, localX, y, localZ, BlockFace.NORTH);
               }
            }
         }

         int blockZ = baseZ + localZ;
         this.mergeMask(mask, size, height, (faceX, faceY, width, faceHeight, material) -> {
            faces.add(createNorthSouthFace(BlockFace.NORTH, material, baseX + faceX, minY + faceY, blockZ, width, faceHeight));
         });
         Arrays.fill(mask, (Object)null);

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

   private record SceneKey(World world, Camera camera, long meshDisplayRevision, long physicsRevision, long electricityRevision, int renderDistance, int loadDistance, CameraMode cameraMode, double playerPitch, double playerBodyYaw, double bobPhase, double movementAmount, double actionSwing, int hurtAnimationBucket, PlayerPose playerPose, boolean underwater, long daylightBucket, boolean shadowsEnabled, long torchAnimationBucket, long headlightRevision, boolean particlesEnabled, boolean fogEnabled) {
   }

   private record MeshBuildResult(ChunkPos position, long revision, ChunkMesh mesh, long epoch, long requestId, RuntimeException error) {
   }

   private record InFlightMeshBuild(long requestId, Future<?> future) {
   }

   private record MeshFace(double[] points, double centerX, double centerY, double centerZ, BlockFace face, BlockType block, int skyLight, int blockLight, int[] texture, double[] textureCoordinates, int directSunlight) {
   }

   private record FaceMaterial(BlockType block, int skyLight, int blockLight) {
   }

   private record DaylightProfile(double ambientLight, double directSunlight, int skyTopColor, int horizonColor, int sunColor, int moonColor) {
   }

   private record PreparedScene(Camera camera, boolean underwater, boolean rebuilt) {
   }

   public record GpuTorch(double x, double y, double z, float seed) {
   }

   private record GpuWindTurbine(int x, int y, int z, DoorFacing facing) {
   }
}
