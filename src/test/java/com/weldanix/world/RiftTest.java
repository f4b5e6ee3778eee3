package com.weldanix.world;

import com.weldanix.core.ChunkWorkService;
import com.weldanix.math.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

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
        try (ChunkWorkService workers = new ChunkWorkService()) {
            RiftSnapshot rift;
            try (World overworld = new World(settings, repository.open(id), workers, WorldDimension.OVERWORLD)) {
                rift = overworld.spawnRiftAt(40.5, 4.0, 120.5, null);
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
                double arrivalY = ring.surfaceHeightAt(40, 0) + 1.01;
                assertTrue(arrivalY > 50.0);
                ring.spawnRiftAt(40.5, arrivalY, 0.0, new World.RiftDestination(rift.x(), rift.y(), rift.z()));
            }

            // Each dimension keeps its own rifts across a reopen.
            try (World ring = new World(settings, repository.openDimension(id, WorldDimension.RINGWORLD, settings),
                    workers, WorldDimension.RINGWORLD);
                 World overworld = new World(settings, repository.open(id), workers, WorldDimension.OVERWORLD)) {
                RiftSnapshot back = ring.rifts().getFirst();
                assertEquals(1, ring.rifts().size());
                assertEquals(WorldDimension.OVERWORLD, back.targetDimension());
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
        for (int x = -40000; x <= 40000; x += 9973) {
            assertEquals(ring.surfaceHeight(x, 300, settings),
                    ring.surfaceHeight(x + RingWorldGenerator.CIRCUMFERENCE_BLOCKS, 300, settings));
            assertEquals(ring.biomeAt(x, -300, settings),
                    ring.biomeAt(x - RingWorldGenerator.CIRCUMFERENCE_BLOCKS, -300, settings));
        }
        assertTrue(ring.surfaceHeight(0, 1024, settings) > 40);
        assertEquals(-65, ring.surfaceHeight(0, 1025, settings));
    }
}
