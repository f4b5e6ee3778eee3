/*
 * Builds the four trades a farmer offers from a 64-bit seed, so the same seed always gives the
 * same offers. A seeded shuffle orders the six tiers, and the first four become the offers, so no
 * tier repeats. For each tier, the cost comes from COST_IDS and COST_COUNTS, and a reward with a
 * count comes from that tier's row in REWARDS. All three tables are indexed by tier and must keep
 * six entries. REWARDS looks up its items while the class loads, so a missing item makes class
 * initialization fail.
 */
package com.weldanix.entity;

import com.weldanix.item.ItemDefinition;
import com.weldanix.item.ItemRegistry;
import com.weldanix.world.BlockType;

import java.util.ArrayList;
import java.util.List;

public final class FarmerTradeTable {
    public static final int OFFER_COUNT = 4;

    private static final String[] COST_IDS = {
            "voxel2:coal",
            "voxel2:raw_silver",
            "voxel2:raw_gold",
            "voxel2:raw_mithril",
            "voxel2:raw_adamantium",
            "voxel2:raw_runic"
    };

    /**
     * Matches COST_IDS index by index; tier 0, for example, costs 5 of the first cost item.
     */
    private static final int[] COST_COUNTS = {5, 4, 3, 2, 2, 1};

    /**
     * Holds one row per tier, 0 to 5, in which each choice has an inclusive minimum and maximum
     * count.
     */
    private static final RewardChoice[][] REWARDS = {
            {
                    item("voxel2:apple", 3, 6),
                    item("voxel2:stick", 6, 12),
                    item("voxel2:flax", 4, 8),
                    block(BlockType.PLANKS, 6, 12)
            },
            {
                    block(BlockType.GLASS, 6, 12),
                    block(BlockType.TORCH, 8, 16),
                    block(BlockType.WHITE_WOOL, 5, 10),
                    block(BlockType.JUNGLE_PLANKS, 8, 14)
            },
            {
                    block(BlockType.CHEST, 1, 2),
                    block(BlockType.FURNACE, 1, 2),
                    block(BlockType.DOOR, 2, 4),
                    block(BlockType.BED_NORTH, 1, 1)
            },
            {
                    item("voxel2:stone_pickaxe", 1, 1),
                    item("voxel2:stone_axe", 1, 1),
                    item("voxel2:stone_shovel", 1, 1),
                    block(BlockType.SPINNING_WHEEL, 1, 2),
                    block(BlockType.COLOR_STATION, 1, 2)
            },
            {
                    block(BlockType.COUCH_NORTH, 1, 2),
                    block(BlockType.FRIDGE_NORTH, 1, 2),
                    block(BlockType.LIGHT_BLUE_WOOL, 12, 24),
                    block(BlockType.GLASS, 16, 28)
            },
            {
                    block(BlockType.CHEST, 3, 5),
                    block(BlockType.PLANKS, 24, 40),
                    block(BlockType.JUNGLE_PLANKS, 24, 40),
                    block(BlockType.PURPLE_WOOL, 20, 36),
                    block(BlockType.GLASS, 24, 40)
            }
    };

    private FarmerTradeTable() {
    }

    public static List<FarmerTradeOffer> offers(long tradeSeed) {
        int[] tiers = {0, 1, 2, 3, 4, 5};
        // Salting the seed before mixing makes this stream differ from mix64 applied to the raw
        // seed.
        long random = mix64(tradeSeed ^ 0x51ac9d73e2046bf1L);
        // Performs a Fisher–Yates shuffle from the last slot down to slot 1, swapping each slot
        // with one at or below it. floorMod keeps negative random values within 0..index.
        for (int index = tiers.length - 1; index > 0; index -= 1) {
            random = mix64(random + 0x9e3779b97f4a7c15L);
            int swap = (int) Math.floorMod(random, index + 1L);
            int temporary = tiers[index];
            tiers[index] = tiers[swap];
            tiers[swap] = temporary;
        }

        List<FarmerTradeOffer> offers = new ArrayList<>(OFFER_COUNT);
        for (int index = 0; index < OFFER_COUNT; index += 1) {
            int tier = tiers[index];
            RewardChoice[] choices = REWARDS[tier];
            // Each offer mixes its tier and slot into the stream, so every offer draws a new
            // value.
            random = mix64(random + tier * 0x6a09e667f3bcc909L + index);
            RewardChoice reward = choices[Math.floorMod(random, choices.length)];
            // The reward count is even across the inclusive range and uses bits shifted by 17,
            // apart from the low bits that chose the reward. For a 6 to 12 range there are 7
            // outcomes, from 6 to 12.
            int rewardRange = reward.maximumCount - reward.minimumCount + 1;
            int rewardCount = reward.minimumCount
                    + Math.floorMod(random >>> 17, rewardRange);
            // Caps the count at four full stacks of the reward item.
            rewardCount = Math.min(reward.item.maxStackSize() * 4, rewardCount);
            offers.add(new FarmerTradeOffer(
                    index,
                    tier,
                    required(COST_IDS[tier]),
                    COST_COUNTS[tier],
                    reward.item,
                    rewardCount));
        }
        // Returns an unmodifiable copy.
        return List.copyOf(offers);
    }

    /**
     * Returns null for an index outside 0..3. Each call rebuilds the whole list from the seed.
     */
    public static FarmerTradeOffer offer(long tradeSeed, int offerIndex) {
        if (offerIndex < 0 || offerIndex >= OFFER_COUNT) {
            return null;
        }
        return offers(tradeSeed).get(offerIndex);
    }

    private static RewardChoice item(String id, int minimumCount, int maximumCount) {
        return new RewardChoice(required(id), minimumCount, maximumCount);
    }

    private static RewardChoice block(BlockType blockType, int minimumCount, int maximumCount) {
        // Prefers the item that places this block, falls back to the block's own item, and throws
        // NoSuchElementException if neither exists.
        ItemDefinition item = ItemRegistry.forPlacement(blockType)
                .orElseGet(() -> ItemRegistry.forBlock(blockType).orElseThrow());
        return new RewardChoice(item, minimumCount, maximumCount);
    }

    private static ItemDefinition required(String id) {
        return ItemRegistry.find(id).orElseThrow(() -> new IllegalStateException(
                "Missing Farmer trade item: " + id));
    }

    /**
     * Applies the SplitMix64 finalizer, which spreads every input bit across the whole output;
     * equal inputs always give equal outputs.
     */
    private static long mix64(long value) {
        value ^= value >>> 30;
        value *= 0xbf58476d1ce4e5b9L;
        value ^= value >>> 27;
        value *= 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }

    private record RewardChoice(ItemDefinition item, int minimumCount, int maximumCount) {
    }
}
