/*
 * Chunk column coordinates; fromBlock floor-divides block coordinates by CHUNK_SIZE, so negative
 * blocks round down, not toward zero.
 */
package com.weldanix.world;

import com.weldanix.core.GameConfig;

public record ChunkPos(int x, int z) {
    public static ChunkPos fromBlock(int blockX, int blockZ) {
        return new ChunkPos(Math.floorDiv(blockX, GameConfig.CHUNK_SIZE), Math.floorDiv(blockZ, GameConfig.CHUNK_SIZE));
    }
}
