/*
 * Builds the starting contents of roadside containers from the world seed and block position
 * alone, so for a given seed a spot yields the same loot each time. Carts get fixed staples plus
 * separate percentage rolls, while barrels draw two to four distinct entries from a pool that is
 * reseeded by respawn cycle. Both pass a LootEntry list to createSnapshot, which rolls counts and
 * scatters stacks across empty slots.
 */
package com.weldanix.world;

import com.weldanix.item.ItemDefinition;
import com.weldanix.item.ItemRegistry;

import java.util.ArrayList;
import java.util.List;

final class RoadsideLootGenerator {
    private static final long CART_LOOT_SALT = 0x5d184a73c2e96bf1L;
    private static final long BARREL_LOOT_SALT = 0x2f79c14be6538da0L;

    private RoadsideLootGenerator() {
    }

    static BlockContainerSnapshot initialCartLoot(BlockPosition position, WorldSettings settings) {
        // Each roll below reads a different right shift of this one hash, so no other random state
        // is needed.
        long random = coordinateHash(position, settings.seed() ^ CART_LOOT_SALT);
        List<LootEntry> loot = new ArrayList<>();
        // Planks and sticks are always offered; addLoot skips them only when the registry lookup
        // comes back empty.
        addLoot(loot, ItemRegistry.forBlock(BlockType.PLANKS).orElse(null), 2, 6, 0);
        addLoot(loot, ItemRegistry.find("voxel2:stick").orElse(null), 2, 5, 0);
        if (chance(random >>> 5, 78)) {
            addLoot(loot, ItemRegistry.find("voxel2:apple").orElse(null), 1, 3, 0);
        }
        if (chance(random >>> 11, 68)) {
            addLoot(loot, ItemRegistry.find("voxel2:coal").orElse(null), 1, 4, 0);
        }
        if (chance(random >>> 17, 48)) {
            addLoot(loot, ItemRegistry.find("voxel2:flax").orElse(null), 1, 3, 0);
        }
        if (chance(random >>> 23, 42)) {
            addLoot(loot, ItemRegistry.forBlock(BlockType.TORCH).orElse(null), 1, 3, 0);
        }
        if (chance(random >>> 29, 30)) {
            // Bits from 35 pick one of three wooden tools; wear of 8 to 32 applies only to
            // damageable items.
            String toolId = switch ((int) Math.floorMod(random >>> 35, 3L)) {
                case 0 -> "voxel2:wooden_pickaxe";
                case 1 -> "voxel2:wooden_axe";
                default -> "voxel2:wooden_shovel";
            };
            ItemDefinition tool = ItemRegistry.find(toolId).orElse(null);
            int wear = tool != null && tool.damageable() ? 8 + (int) Math.floorMod(random >>> 41, 25L) : 0;
            addLoot(loot, tool, 1, 1, wear);
        }
        if (chance(random >>> 47, 36)) {
            addLoot(loot, ItemRegistry.find("voxel2:gas_can").orElse(null), 1, 2, 0);
        }
        return createSnapshot(position, ContainerType.CHEST, loot, random);
    }

    static BlockContainerSnapshot initialBarrelLoot(BlockPosition position, WorldSettings settings, int respawnCycle) {
        // The cycle is mixed into the seed so each respawn rolls fresh loot; cycle 0, and any
        // negative cycle, uses the plain salted seed.
        long random = coordinateHash(position, settings.seed() ^ BARREL_LOOT_SALT
                ^ Math.max(0, respawnCycle) * 0x9e3779b97f4a7c15L);
        List<LootEntry> pool = new ArrayList<>();
        addLoot(pool, ItemRegistry.find("voxel2:stick").orElse(null), 1, 4, 0);
        addLoot(pool, ItemRegistry.forBlock(BlockType.PLANKS).orElse(null), 1, 4, 0);
        addLoot(pool, ItemRegistry.find("voxel2:apple").orElse(null), 1, 2, 0);
        addLoot(pool, ItemRegistry.find("voxel2:coal").orElse(null), 1, 3, 0);
        addLoot(pool, ItemRegistry.find("voxel2:flax").orElse(null), 1, 3, 0);
        addLoot(pool, ItemRegistry.forBlock(BlockType.TORCH).orElse(null), 1, 2, 0);
        addLoot(pool, ItemRegistry.forBlock(BlockType.GRAVEL).orElse(null), 1, 3, 0);
        addLoot(pool, ItemRegistry.forBlock(BlockType.SAND).orElse(null), 1, 3, 0);
        if (chance(random >>> 13, 24)) {
            addLoot(pool, ItemRegistry.find("voxel2:raw_pig_meat").orElse(null), 1, 1, 0);
        }
        if (chance(random >>> 21, 28)) {
            addLoot(pool, ItemRegistry.find("voxel2:gas_can").orElse(null), 1, 1, 0);
        }
        // Two to four picks, capped by the pool size; the pool holds 8 to 10 entries when every
        // item resolves.
        int entries = Math.min(pool.size(), 2 + (int) Math.floorMod(random >>> 7, 3L));
        List<LootEntry> selected = new ArrayList<>(entries);
        long selectionRandom = random;
        for (int index = 0; index < entries && !pool.isEmpty(); index++) {
            // Adding a constant and then mixing gives a counter-style stream; removing each pick
            // means no entry is chosen twice.
            selectionRandom = mix64(selectionRandom + 7146057691288625177L);
            selected.add(pool.remove(Math.floorMod(selectionRandom, pool.size())));
        }
        // Placement is seeded with mix64(random) rather than random, so it does not replay the
        // selection stream.
        return createSnapshot(position, ContainerType.BARREL, selected, mix64(random));
    }

    private static BlockContainerSnapshot createSnapshot(BlockPosition position, ContainerType type,
                                                         List<LootEntry> loot, long random) {
        List<SavedItemStack> slots = new ArrayList<>(type.slots());
        // Every slot starts as an empty stack so the probe below can test isBlank.
        for (int slot = 0; slot < type.slots(); slot++) {
            slots.add(new SavedItemStack("", 0));
        }
        long placementRandom = random;
        for (LootEntry entry : loot) {
            placementRandom = mix64(placementRandom + -7723592293110705685L);
            int countRange = entry.maximumCount() - entry.minimumCount() + 1;
            // Uniform over the entry's range; e.g. 2 to 6 gives countRange 5 and counts 2 through
            // 6, then capped at the stack size.
            int count = entry.minimumCount() + Math.floorMod(placementRandom >>> 9, countRange);
            count = Math.min(entry.item().maxStackSize(), count);
            int slot = Math.floorMod(placementRandom, slots.size());
            // Taken slots are probed in steps of 5, wrapping modulo the slot count.
            while (!slots.get(slot).itemId().isBlank()) {
                slot = (slot + 5) % slots.size();
            }
            slots.set(slot, new SavedItemStack(entry.item().id(), count, entry.damage()));
        }
        return new BlockContainerSnapshot(position, type, slots, 0.0, 0.0, 0.0);
    }

    private static void addLoot(List<LootEntry> loot, ItemDefinition item, int minimumCount,
                                int maximumCount, int damage) {
        if (item == null || maximumCount <= 0) {
            return;
        }
        // Clamps the range into 1..maxStackSize with maximum at least minimum; e.g. an item
        // stacking to 1 turns 2 to 5 into 1 to 1.
        int minimum = Math.max(1, Math.min(minimumCount, item.maxStackSize()));
        int maximum = Math.max(minimum, Math.min(maximumCount, item.maxStackSize()));
        loot.add(new LootEntry(item, minimum, maximum, Math.max(0, damage)));
    }

    private static boolean chance(long random, int percent) {
        // True for percent of the 100 residues, so 0 never passes and 100 always does.
        return Math.floorMod(random, 100L) < percent;
    }

    private static long coordinateHash(BlockPosition position, long seed) {
        // Each coordinate gets its own multiplier before being xored into the seed, then mix64
        // spreads the bits.
        return mix64(seed ^ position.x() * 0x9e3779b97f4a7c15L
                ^ position.y() * 0xc2b2ae3d27d4eb4fL
                ^ position.z() * 0x165667b19e3779f9L);
    }

    private static long mix64(long value) {
        // Same xor-shift and multiply steps as the tail of RingWorldGenerator.hash.
        value ^= value >>> 30;
        value *= 0xbf58476d1ce4e5b9L;
        value ^= value >>> 27;
        value *= 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }

    private record LootEntry(ItemDefinition item, int minimumCount, int maximumCount, int damage) {
    }
}
