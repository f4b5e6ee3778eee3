/*
 * Computes how many seconds a block takes to break. A per-block base time is divided by the tool's
 * mining speed only when the tool's type matches the block's preferred tool. Null, air and
 * unbreakable blocks take infinite time.
 */
package com.weldanix.item;

import com.weldanix.world.BlockType;

public final class MiningRules {
    private MiningRules() {
    }

    public static double breakSeconds(BlockType block, ItemDefinition tool) {
        if (block == null || block == BlockType.AIR || !block.breakable()) return Double.POSITIVE_INFINITY;
        double base = baseBreakSeconds(block);
        ToolType preferred = preferredTool(block);
        // With no tool or a mismatched tool, the speed is 1.0, so mining takes the full base time.
        double speed = tool != null && tool.toolType() == preferred ? tool.miningSpeed() : 1.0;
        // Speeds below 1 are raised to 1, so a tool never slows mining, and the result is floored
        // at 0.08 s. Stone (2.4 s) with a stone pickaxe (4.5) takes 0.533 s, while with a wooden
        // axe it still takes 2.4 s.
        return Math.max(0.08, base / Math.max(1.0, speed));
    }

    /**
     * Tests run in order and the first match wins, so a block matching several groups gets the
     * earliest tool.
     */
    public static ToolType preferredTool(BlockType block) {
        if (block == null) return ToolType.NONE;
        if (block == BlockType.STONE || block == BlockType.HARDSTONE || block.isOre() || block.isFurnace()
                || block == BlockType.GLASS || block.isPowerGenerator() || block.isPowerSwitch()
                || block.isPowerCombiner() || block.isPowerSplitter() || block.isPowerBattery() || block.isWindTurbine())
            return ToolType.PICKAXE;
        if (block == BlockType.GRASS || block == BlockType.JUNGLE_GRASS || block == BlockType.DIRT || block == BlockType.SAND
                || block == BlockType.GRAVEL)
            return ToolType.SHOVEL;
        if (block == BlockType.LOG || block == BlockType.JUNGLE_LOG || block == BlockType.PLANKS
                || block == BlockType.JUNGLE_PLANKS || block == BlockType.CHEST || block == BlockType.BARREL || block.isBrokenCart() || block == BlockType.SPINNING_WHEEL
                || block == BlockType.COLOR_STATION || block.isDoorBlock() || block.isFurnitureBlock())
            return ToolType.AXE;
        // Wool is detected by the enum name suffix, so any constant ending in _WOOL prefers
        // shears.
        if (block == BlockType.LEAVES || block == BlockType.JUNGLE_LEAVES || block.name().endsWith("_WOOL")) return ToolType.SHEARS;
        return ToolType.NONE;
    }

    /**
     * The checks are ordered and the first match decides. Plants, torches and bulbs are fastest,
     * at 0.18 s, and adamantium and runic ore are slowest, at 5.2 s.
     */
    private static double baseBreakSeconds(BlockType block) {
        if (block.isCrossPlant() || block.isTorchBlock() || block.isLightBulb()) return 0.18;
        if (block == BlockType.LEAVES || block == BlockType.JUNGLE_LEAVES) return 0.32;
        if (block == BlockType.GLASS) return 0.45;
        if (block == BlockType.GRASS || block == BlockType.JUNGLE_GRASS || block == BlockType.DIRT) return 0.85;
        if (block == BlockType.SAND || block == BlockType.GRAVEL) return 0.85;
        if (block == BlockType.CACTUS) return 0.55;
        if (block.name().endsWith("_WOOL")) return 0.9;
        if (block == BlockType.LOG || block == BlockType.JUNGLE_LOG) return 1.8;
        if (block == BlockType.PLANKS || block == BlockType.JUNGLE_PLANKS || block == BlockType.CHEST || block == BlockType.BARREL || block.isBrokenCart() || block == BlockType.SPINNING_WHEEL
                || block == BlockType.COLOR_STATION || block.isDoorBlock() || block.isFurnitureBlock()) return 1.25;
        if (block == BlockType.HARDSTONE) return 4.2;
        if (block.isFurnace()) return 3.4;
        if (block.isPowerGenerator()) return 3.8;
        if (block.isPowerBattery() || block.isWindTurbine()) return 3.2;
        if (block.isPowerCombiner() || block.isPowerSplitter()) return 1.4;
        if (block.isPowerSwitch()) return 1.1;
        if (block == BlockType.ADAMANTIUM_ORE || block == BlockType.RUNIC_ORE) return 5.2;
        if (block == BlockType.GOLD_ORE || block == BlockType.MITHRIL_ORE || block == BlockType.SILVER_ORE) return 3.6;
        if (block == BlockType.STONE || block == BlockType.COAL_ORE) return 2.4;
        // Any breakable block not listed above takes one second.
        return 1.0;
    }
}
