/*
 * The first test opens the overworld and the ring world of one saved world over a shared
 * ChunkWorkService. It spawns a rift in each, then reopens both to check that each dimension
 * stored its own rift and target. The other two tests call RingWorldGenerator directly, with no
 * World. They check that the surface height and biome repeat every CIRCUMFERENCE_BLOCKS along x,
 * that land ends between z 1024 and 1025, and that generated trees stay whole across chunk borders
 * and stand on solid blocks.
 */
package com.weldanix.world;

import com.weldanix.core.ChunkWorkService;
import com.weldanix.math.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RiftTest {
    @TempDir
    Path root;

    @Test
    void riftLeadsIntoTheRingWorldAndItsReturnRiftLeadsBack() throws Exception {
        WorldRepository repository = new WorldRepository(root);
        WorldSettings settings = WorldSettings.devFlatWorld().withName("Rifts").withSeed(373L);
        String id = repository.create(settings).id();
        // The worlds are opened inside this block, so each one closes before the shared workers
        // do.
        try (ChunkWorkService workers = new ChunkWorkService()) {
            RiftSnapshot rift;
            try (World overworld = new World(settings, repository.open(id), workers, WorldDimension.OVERWORLD)) {
                rift = overworld.spawnRiftAt(40.5, 4.0, 120.5, null);
                // The first point is 0.4 blocks from the rift centre in x and touches it; the
                // second is 1.1 blocks off and does not.
                assertTrue(overworld.touchingRift(new Vec3(40.9, 4.01, 120.1)).isPresent());
                assertTrue(overworld.touchingRift(new Vec3(41.6, 4.01, 120.5)).isEmpty());
            }
            // Without a destination the ring world is entered on its centre line, on the surface.
            assertEquals(WorldDimension.RINGWORLD, rift.targetDimension());
            assertEquals(40.5, rift.targetX());
            assertEquals(0.0, rift.targetZ());
            assertTrue(Double.isNaN(rift.targetY()));

            try (World ring = new World(settings, repository.openDimension(id, WorldDimension.RINGWORLD, settings),
                    workers, WorldDimension.RINGWORLD)) {
                // The arrival point is 1.01 blocks above the ring surface at column (40, 0).
                double arrivalY = ring.surfaceHeightAt(40, 0) + 1.01;
                assertTrue(arrivalY > 50.0);
                // The return rift points back at the overworld rift's own position.
                ring.spawnRiftAt(40.5, arrivalY, 0.0, new World.RiftDestination(rift.x(), rift.y(), rift.z()));
            }

            // Each dimension keeps its own rifts across a reopen.
            try (World ring = new World(settings, repository.openDimension(id, WorldDimension.RINGWORLD, settings),
                    workers, WorldDimension.RINGWORLD);
                 World overworld = new World(settings, repository.open(id), workers, WorldDimension.OVERWORLD)) {
                RiftSnapshot back = ring.rifts().getFirst();
                assertEquals(1, ring.rifts().size());
                assertEquals(WorldDimension.OVERWORLD, back.targetDimension());
                // The three target fields are packed into a Vec3 so one equality compares them
                // all.
                assertEquals(new Vec3(40.5, 4.0, 120.5), new Vec3(back.targetX(), back.targetY(), back.targetZ()));
                assertEquals(1, overworld.rifts().size());
                assertEquals(WorldDimension.RINGWORLD, overworld.rifts().getFirst().targetDimension());
            }
        }
    }

    @Test
    void ringWorldRepeatsAroundItsCircumferenceAndEndsAtItsRim() {
        RingWorldGenerator ring = new RingWorldGenerator();
        WorldSettings settings = WorldSettings.devFlatWorld().withSeed(373L);
        // Nine sample columns run from -40000 to 39784 in steps of 9973, checked at z 300 and
        // -300.
        for (int x = -40000; x <= 40000; x += 9973) {
            assertEquals(ring.surfaceHeight(x, 300, settings),
                    ring.surfaceHeight(x + RingWorldGenerator.CIRCUMFERENCE_BLOCKS, 300, settings));
            assertEquals(ring.biomeAt(x, -300, settings),
                    ring.biomeAt(x - RingWorldGenerator.CIRCUMFERENCE_BLOCKS, -300, settings));
        }
        // Column z 1024 is still land above 40, while 1025 drops to -65, so the rim lies between
        // them.
        assertTrue(ring.surfaceHeight(0, 1024, settings) > 40);
        assertEquals(-65, ring.surfaceHeight(0, 1025, settings));
    }

    @Test
    void ringWorldTreesStayWholeAcrossChunkBordersAndStandOnTheGround() {
        RingWorldGenerator ring = new RingWorldGenerator();
        WorldSettings settings = WorldSettings.devFlatWorld().withSeed(373L);
        // Collects layers y 40 to 109 over an 8x8 block of chunks, covering x and z from -64 to
        // 63.
        Map<BlockPosition, BlockType> blocks = new HashMap<>();
        for (int chunkZ = -4; chunkZ < 4; chunkZ++) {
            for (int chunkX = -4; chunkX < 4; chunkX++) {
                Chunk chunk = new Chunk(new ChunkPos(chunkX, chunkZ));
                ring.generate(chunk, settings);
                for (int y = 40; y < 110; y++) {
                    for (int z = 0; z < 16; z++) {
                        for (int x = 0; x < 16; x++) {
                            // The world coordinate is chunk index * 16 plus the local offset, for
                            // example chunk -1, x 15 gives -1.
                            blocks.put(new BlockPosition(chunkX * 16 + x, y, chunkZ * 16 + z), chunk.getBlock(x, y, z));
                        }
                    }
                }
            }
        }
        Set<BlockType> logs = Set.of(BlockType.LOG, BlockType.JUNGLE_LOG, BlockType.SNOW_LOG);
        Set<BlockType> leaves = Set.of(BlockType.LEAVES, BlockType.JUNGLE_LEAVES, BlockType.SNOW_LEAVES);
        int trees = 0;
        for (Map.Entry<BlockPosition, BlockType> entry : blocks.entrySet()) {
            BlockPosition at = entry.getKey();
            if (logs.contains(entry.getValue())) {
                BlockType below = blocks.getOrDefault(new BlockPosition(at.x(), at.y() - 1, at.z()), BlockType.AIR);
                // A log with no log below it is the foot of a trunk; each one counts as a tree and
                // has to rest on a solid block.
                if (!logs.contains(below)) {
                    trees++;
                    assertTrue(below.solid(), "The trunk at " + at + " stands on " + below);
                }
            } else if (leaves.contains(entry.getValue()) && Math.max(Math.abs(at.x() + 0.5), Math.abs(at.z() + 0.5)) < 62) {
                boolean trunkNear = false;
                for (int dz = -2; dz <= 2; dz++) {
                    for (int dx = -2; dx <= 2; dx++) {
                        // A trunk counts as near if a log sits within 2 columns in x and z, at the
                        // leaf's level or one below.
                        for (int dy = -1; dy <= 0; dy++) {
                            trunkNear |= logs.contains(blocks.get(new BlockPosition(at.x() + dx, at.y() + dy, at.z() + dz)));
                        }
                    }
                }
                assertTrue(trunkNear, "The leaves at " + at + " have no trunk");
            }
        }
        assertTrue(trees > 20, trees + " trees");
    }
}
