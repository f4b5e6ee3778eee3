package com.weldanix.world;

/**
 * A level world: bedrock at -64, stone up to four blocks below the surface, three dirt blocks,
 * then grass at the world's flat surface height.
 */
public final class FlatWorldGenerator implements WorldGenerator {
    @Override
    public void generate(Chunk chunk, WorldSettings settings) {
        int surfaceY = settings.flatSurfaceY();
        for (int localZ = 0; localZ < 16; localZ++) {
            for (int localX = 0; localX < 16; localX++) {
                for (int y = -64; y <= surfaceY; y++) {
                    BlockType block;
                    if (y == -64) {
                        block = BlockType.BEDROCK;
                    } else if (y < surfaceY - 3) {
                        block = BlockType.STONE;
                    } else if (y < surfaceY) {
                        block = BlockType.DIRT;
                    } else {
                        block = BlockType.GRASS;
                    }
                    chunk.setGeneratedBlock(localX, y, localZ, block);
                }
            }
        }
    }

    @Override
    public int surfaceHeight(int worldX, int worldZ, WorldSettings settings) {
        return settings.flatSurfaceY();
    }
}
