/*
 * Contract for chunk generators; biome lookups report plains everywhere unless an implementation
 * overrides them.
 */
package com.weldanix.world;

public interface WorldGenerator {
    void generate(Chunk chunk, WorldSettings settings);

    int surfaceHeight(int x, int z, WorldSettings settings);

    default BiomeType biomeAt(int x, int z, WorldSettings settings) {
        return BiomeType.PLAINS;
    }
}
