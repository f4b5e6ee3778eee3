/*
 * Both tests place glass one block above the surface at column (2, 2), save through
 * saveModifiedChunks, and then read the world back from disk through a fresh repository over the
 * same temporary root. editAndReopen creates the world, makes the edit, saves it, closes it and
 * returns its id. reopen builds a World from the stored settings and loads the chunks around the
 * edited column.
 */
package com.weldanix.world;

import com.weldanix.math.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class WorldPersistenceTest {
    @TempDir
    Path root;

    @Test
    void flatWorldKeepsAnEditedBlockAcrossSaveAndReopen() throws Exception {
        WorldSettings settings = WorldSettings.devFlatWorld().withName("Flat").withFlatSurfaceY(10);
        String id = editAndReopen(settings, 10);
        World reopened = reopen(id);
        try {
            // With the flat surface at y 10, the layers are grass at 10, dirt at 9 and bedrock at
            // -64.
            assertEquals(BlockType.GRASS, reopened.getBlock(3, 10, 4));
            assertEquals(BlockType.DIRT, reopened.getBlock(3, 9, 4));
            assertEquals(BlockType.BEDROCK, reopened.getBlock(3, -64, 4));
            assertEquals(BlockType.GLASS, reopened.getBlock(2, 11, 2));
        } finally {
            reopened.close();
        }
    }

    @Test
    void generatedWorldKeepsAnEditedBlockAcrossSaveAndReopen() throws Exception {
        WorldSettings settings = WorldSettings.devFlatWorld().withName("Generated")
                .withWorldType(WorldSettings.WorldType.GENERATED).withSeed(42L);
        // A world with no storage is used only to learn the surface height for seed 42, and it is
        // closed before the saved copy is created.
        World probe = new World(settings);
        int surface;
        try {
            surface = probe.surfaceHeightAt(2, 2);
        } finally {
            probe.close();
        }
        String id = editAndReopen(settings, surface);
        World reopened = reopen(id);
        try {
            assertEquals(BlockType.GLASS, reopened.getBlock(2, surface + 1, 2));
            // Only non-air is checked at the surface, since the generated block type there is not
            // fixed by the test.
            assertNotEquals(BlockType.AIR, reopened.getBlock(2, surface, 2));
        } finally {
            reopened.close();
        }
    }

    private String editAndReopen(WorldSettings settings, int surface) throws Exception {
        WorldRepository repository = new WorldRepository(root);
        WorldInfo info = repository.create(settings);
        World world = new World(settings, repository.open(info.id()));
        try {
            world.primeChunks(new Vec3(2, surface + 1, 2), 1);
            // The target starts as air, so finding glass after reopening proves the edit was
            // saved.
            assertEquals(BlockType.AIR, world.getBlock(2, surface + 1, 2));
            assertEquals(true, world.setBlock(2, surface + 1, 2, BlockType.GLASS));
            // Modified chunks are written before close, so the edit is on disk when the world is
            // reopened.
            world.saveModifiedChunks();
        } finally {
            world.close();
        }
        return info.id();
    }

    private World reopen(String id) throws Exception {
        WorldRepository repository = new WorldRepository(root);
        WorldStorage storage = repository.open(id);
        World world = new World(storage.readInfo().settings(), storage);
        // Radius 1 around (2, 0, 2) loads the chunk holding the edited column before any block is
        // read.
        world.primeChunks(new Vec3(2, 0, 2), 1);
        return world;
    }
}
