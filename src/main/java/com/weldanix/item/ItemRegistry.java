/*
 * Builds a fixed catalogue of inventory item definitions once, when the class initializes, and
 * answers lookups against it by string id or by block type. The static block first derives one
 * item for each canonical block type, then adds the hand-made tools, resources, food and
 * electrical items. items() exposes them in registration order because the id map is
 * insertion-ordered. forDrop and forPlacement fold the many states of a multi-state block (doors,
 * torches, power parts, furniture facings) onto the one state that owns an item before they look
 * in the block map.
 */
package com.weldanix.item;

import com.weldanix.world.BlockType;
import com.weldanix.world.DoorFacing;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public final class ItemRegistry {
    /**
     * Passed as the durability argument of each wooden tool; ItemStack empties a stack once its
     * damage reaches this value, so a wooden tool is gone after 64 points of damage.
     */
    private static final int WOODEN_TOOL_DURABILITY = 64;
    private static final int STONE_TOOL_DURABILITY = 160;
    /**
     * Hand-registered ids share the "voxel2:" prefix that register builds for block items, so both
     * kinds of id live in one key space in BY_ID.
     */
    public static final String STICK_ID = "voxel2:stick";
    public static final String WOODEN_PICKAXE_ID = "voxel2:wooden_pickaxe";
    public static final String WOODEN_AXE_ID = "voxel2:wooden_axe";
    public static final String WOODEN_SHOVEL_ID = "voxel2:wooden_shovel";
    public static final String STONE_PICKAXE_ID = "voxel2:stone_pickaxe";
    public static final String STONE_AXE_ID = "voxel2:stone_axe";
    public static final String STONE_SHOVEL_ID = "voxel2:stone_shovel";
    public static final String COAL_ID = "voxel2:coal";
    /**
     * The ore constants hold raw_ ids; forDrop returns these items when the matching ore block
     * breaks.
     */
    public static final String SILVER_ORE_ID = "voxel2:raw_silver";
    public static final String GOLD_ORE_ID = "voxel2:raw_gold";
    public static final String MITHRIL_ORE_ID = "voxel2:raw_mithril";
    public static final String ADAMANTIUM_ORE_ID = "voxel2:raw_adamantium";
    public static final String RUNIC_ORE_ID = "voxel2:raw_runic";
    public static final String SILVER_BAR_ID = "voxel2:silver_bar";
    public static final String GOLD_BAR_ID = "voxel2:gold_bar";
    public static final String MITHRIL_BAR_ID = "voxel2:mithril_bar";
    public static final String ADAMANTIUM_BAR_ID = "voxel2:adamantium_bar";
    public static final String RUNIC_BAR_ID = "voxel2:runic_bar";
    public static final String APPLE_ID = "voxel2:apple";
    public static final String PEACH_ID = "voxel2:peach";
    public static final String FLAX_ID = "voxel2:flax";
    public static final String RAW_PIG_MEAT_ID = "voxel2:raw_pig_meat";
    public static final String COOKED_PIG_MEAT_ID = "voxel2:cooked_pig_meat";
    public static final String RAW_COW_MEAT_ID = "voxel2:raw_cow_meat";
    public static final String COOKED_COW_MEAT_ID = "voxel2:cooked_cow_meat";
    public static final String RAW_RABBIT_MEAT_ID = "voxel2:raw_rabbit_meat";
    public static final String COOKED_RABBIT_MEAT_ID = "voxel2:cooked_rabbit_meat";
    public static final String WIRING_TOOL_ID = "voxel2:wiring_tool";
    public static final String GAS_CAN_ID = "voxel2:gas_can";
    /**
     * Holds every item, including those with no block. Block-derived items come first, in
     * BlockType declaration order, followed by the hand-registered items in the order of the
     * static block.
     */
    private static final Map<String, ItemDefinition> BY_ID = new LinkedHashMap<>();
    /**
     * Only block-derived items plus the wiring tool and the light bulb are entered here, so
     * forBlock returns empty for tools, resources and food.
     */
    private static final Map<BlockType, ItemDefinition> BY_BLOCK = new EnumMap<>(BlockType.class);

    static {
        // This loop runs first because register overwrites without checking, while the later
        // registerItem calls throw on a repeated id. In this order a hand id that clashes with a
        // block-derived id becomes an initialization error instead of a silent overwrite.
        for (BlockType t : BlockType.values()) if (isCanonicalInventoryBlock(t)) register(t);
        // The filter excludes BEDROCK, yet it is registered here explicitly, so it has an item and
        // a block mapping while forDrop still returns nothing for it.
        register(BlockType.BEDROCK);
        // The wiring tool is bound to BlockType.WIRING_TOOL in BY_BLOCK, even though the filter
        // keeps that type out of the loop. It stacks to 1, and POWER_GENERATOR fills the position
        // that registerTool calls iconBlock.
        registerItemForBlock(new ItemDefinition(WIRING_TOOL_ID, "Wiring Tool", 1, BlockType.POWER_GENERATOR, BlockType.WIRING_TOOL, ToolType.NONE, 1.0, ItemIcon.WIRING_TOOL), BlockType.WIRING_TOOL);
        // The filter excludes every light bulb state, so this is the only bulb item. forDrop and
        // forPlacement send all bulb states to it through the LIGHT_BULB key.
        registerItemForBlock(new ItemDefinition("voxel2:light_bulb", "Light Bulb", 64, BlockType.LIGHT_BULB_FLOOR_OFF, BlockType.LIGHT_BULB, ToolType.NONE, 1.0, ItemIcon.BLOCK), BlockType.LIGHT_BULB);
        // The gas can gets no BY_BLOCK entry and AIR in the placed-block position, so forBlock
        // never returns it and it is reachable only by id.
        registerItem(new ItemDefinition(GAS_CAN_ID, "Gas Can", 16, BlockType.POWER_GENERATOR, BlockType.AIR, ToolType.NONE, 1.0, ItemIcon.GAS_CAN));
        registerItem(new ItemDefinition(STICK_ID, "Stick", 64, BlockType.PLANKS, BlockType.AIR, ToolType.NONE, 1.0, ItemIcon.STICK));
        registerTool(WOODEN_PICKAXE_ID, "Wooden Pickaxe", BlockType.PLANKS, ToolType.PICKAXE, 2.5, ItemIcon.WOODEN_PICKAXE, WOODEN_TOOL_DURABILITY);
        registerTool(WOODEN_AXE_ID, "Wooden Axe", BlockType.PLANKS, ToolType.AXE, 2.4, ItemIcon.WOODEN_AXE, WOODEN_TOOL_DURABILITY);
        registerTool(WOODEN_SHOVEL_ID, "Wooden Shovel", BlockType.PLANKS, ToolType.SHOVEL, 2.2, ItemIcon.WOODEN_SHOVEL, WOODEN_TOOL_DURABILITY);
        registerTool(STONE_PICKAXE_ID, "Stone Pickaxe", BlockType.STONE, ToolType.PICKAXE, 4.5, ItemIcon.STONE_PICKAXE, STONE_TOOL_DURABILITY);
        registerTool(STONE_AXE_ID, "Stone Axe", BlockType.STONE, ToolType.AXE, 4.2, ItemIcon.STONE_AXE, STONE_TOOL_DURABILITY);
        registerTool(STONE_SHOVEL_ID, "Stone Shovel", BlockType.STONE, ToolType.SHOVEL, 3.8, ItemIcon.STONE_SHOVEL, STONE_TOOL_DURABILITY);
        registerResource(COAL_ID, "Coal", BlockType.COAL_ORE, ItemIcon.COAL);
        registerResource(SILVER_ORE_ID, "Silver Ore", BlockType.SILVER_ORE, ItemIcon.SILVER_ORE);
        registerResource(GOLD_ORE_ID, "Gold Ore", BlockType.GOLD_ORE, ItemIcon.GOLD_ORE);
        registerResource(MITHRIL_ORE_ID, "Mithril Ore", BlockType.MITHRIL_ORE, ItemIcon.MITHRIL_ORE);
        registerResource(ADAMANTIUM_ORE_ID, "Adamantium Ore", BlockType.ADAMANTIUM_ORE, ItemIcon.ADAMANTIUM_ORE);
        registerResource(RUNIC_ORE_ID, "Runic Ore", BlockType.RUNIC_ORE, ItemIcon.RUNIC_ORE);
        registerResource(SILVER_BAR_ID, "Silver Bar", BlockType.SILVER_ORE, ItemIcon.SILVER_BAR);
        registerResource(GOLD_BAR_ID, "Gold Bar", BlockType.GOLD_ORE, ItemIcon.GOLD_BAR);
        registerResource(MITHRIL_BAR_ID, "Mithril Bar", BlockType.MITHRIL_ORE, ItemIcon.MITHRIL_BAR);
        registerResource(ADAMANTIUM_BAR_ID, "Adamantium Bar", BlockType.ADAMANTIUM_ORE, ItemIcon.ADAMANTIUM_BAR);
        registerResource(RUNIC_BAR_ID, "Runic Bar", BlockType.RUNIC_ORE, ItemIcon.RUNIC_BAR);
        // Fruit uses the food argument layout: 0 in the position registerTool fills with
        // durability, and 3 where registerFoodResource puts hungerRestored. Its block types are
        // filtered out of the loop, so forDrop reaches these items by id.
        registerItem(new ItemDefinition(APPLE_ID, "Apple", 64, BlockType.APPLE, BlockType.AIR, ToolType.NONE, 1.0, ItemIcon.APPLE, 0, 3));
        registerItem(new ItemDefinition(PEACH_ID, "Peach", 64, BlockType.PEACH, BlockType.AIR, ToolType.NONE, 1.0, ItemIcon.PEACH, 0, 3));
        // Raw meats restore 0 hunger, while the cooked variants restore 12, 18 and 10.
        registerFoodResource(RAW_PIG_MEAT_ID, "Raw Pig Meat", ItemIcon.RAW_PIG_MEAT, 0);
        registerFoodResource(COOKED_PIG_MEAT_ID, "Cooked Pig Meat", ItemIcon.COOKED_PIG_MEAT, 12);
        registerFoodResource(RAW_COW_MEAT_ID, "Raw Cow Meat", ItemIcon.RAW_COW_MEAT, 0);
        registerFoodResource(COOKED_COW_MEAT_ID, "Cooked Cow Meat", ItemIcon.COOKED_COW_MEAT, 18);
        registerFoodResource(RAW_RABBIT_MEAT_ID, "Raw Rabbit Meat", ItemIcon.RAW_RABBIT_MEAT, 0);
        registerFoodResource(COOKED_RABBIT_MEAT_ID, "Cooked Rabbit Meat", ItemIcon.COOKED_RABBIT_MEAT, 10);
    }

    private ItemRegistry() {
    }

    public static Optional<ItemDefinition> find(String id) {
        return Optional.ofNullable(BY_ID.get(id == null ? "" : id));
    }

    public static Optional<ItemDefinition> forBlock(BlockType type) {
        // EnumMap.get returns null for a null key, so a null type gives an empty Optional.
        return Optional.ofNullable(BY_BLOCK.get(type));
    }

    /**
     * Air, bedrock and null drop nothing, and each state family collapses to its canonical state.
     * A few blocks yield a different item, and anything else falls through to its own block item.
     * For example, a lit furnace drops the FURNACE item, and coal ore drops the coal resource.
     */
    public static Optional<ItemDefinition> forDrop(BlockType type) {
        if (type == null || type == BlockType.AIR || type == BlockType.BEDROCK) return Optional.empty();
        if (type.isDoorBlock()) return forBlock(BlockType.DOOR);
        if (type.isTorchBlock()) return forBlock(BlockType.TORCH);
        if (type.isLightBulb()) return forBlock(BlockType.LIGHT_BULB);
        if (type.isPowerSwitch()) return forBlock(BlockType.POWER_SWITCH_OFF);
        if (type.isPowerGenerator()) return forBlock(BlockType.POWER_GENERATOR);
        if (type.isPowerCombiner()) return forBlock(BlockType.POWER_COMBINER_TOP);
        if (type.isPowerSplitter()) return forBlock(BlockType.POWER_SPLITTER_TOP);
        if (type.isPowerBattery()) return forBlock(BlockType.POWER_BATTERY_NORTH);
        if (type.isWindTurbine()) return forBlock(BlockType.WIND_TURBINE_NORTH);
        // Barrels and broken carts have no item of their own because the filter excludes them, so
        // breaking one gives back planks.
        if (type == BlockType.BARREL || type.isBrokenCart()) return forBlock(BlockType.PLANKS);
        // Furniture in any facing drops the north-facing state of the same furniture type, which
        // is the only facing the filter registers.
        if (type.isFurnitureBlock()) return forBlock(BlockType.furnitureState(type.furnitureType(), DoorFacing.NORTH));
        // Ores are resolved by id rather than through forBlock, so breaking an ore yields the
        // resource item, never the ore block's own item.
        if (type == BlockType.COAL_ORE) return find(COAL_ID);
        if (type == BlockType.SILVER_ORE) return find(SILVER_ORE_ID);
        if (type == BlockType.GOLD_ORE) return find(GOLD_ORE_ID);
        if (type == BlockType.MITHRIL_ORE) return find(MITHRIL_ORE_ID);
        if (type == BlockType.ADAMANTIUM_ORE) return find(ADAMANTIUM_ORE_ID);
        if (type == BlockType.RUNIC_ORE) return find(RUNIC_ORE_ID);
        if (type == BlockType.FURNACE_LIT) return forBlock(BlockType.FURNACE);
        if (type == BlockType.APPLE) return find(APPLE_ID);
        if (type == BlockType.PEACH) return find(PEACH_ID);
        // Types with no BY_BLOCK entry give empty here. For example, WATER is excluded by the
        // filter and never registered separately.
        return forBlock(type);
    }

    /**
     * Unlike forDrop, bedrock, barrels, ores and fruit keep their own block mapping here, and
     * water maps to the bucket. A null type passes every guard and ends at forBlock, which returns
     * empty.
     */
    public static Optional<ItemDefinition> forPlacement(BlockType type) {
        if (type == BlockType.WATER) return forBlock(BlockType.WATER_BUCKET);
        if (type != null && type.isDoorBlock()) return forBlock(BlockType.DOOR);
        if (type != null && type.isTorchBlock()) return forBlock(BlockType.TORCH);
        if (type != null && type.isLightBulb()) return forBlock(BlockType.LIGHT_BULB);
        if (type != null && type.isPowerSwitch()) return forBlock(BlockType.POWER_SWITCH_OFF);
        if (type != null && type.isPowerGenerator()) return forBlock(BlockType.POWER_GENERATOR);
        if (type != null && type.isPowerCombiner()) return forBlock(BlockType.POWER_COMBINER_TOP);
        if (type != null && type.isPowerSplitter()) return forBlock(BlockType.POWER_SPLITTER_TOP);
        if (type != null && type.isPowerBattery()) return forBlock(BlockType.POWER_BATTERY_NORTH);
        if (type != null && type.isWindTurbine()) return forBlock(BlockType.WIND_TURBINE_NORTH);
        if (type != null && type.isFurnitureBlock()) return forBlock(BlockType.furnitureState(type.furnitureType(), DoorFacing.NORTH));
        // Types without a BY_BLOCK entry, such as BARREL or APPLE, give empty here even though
        // forDrop maps them to an item.
        return forBlock(type);
    }

    /**
     * Returns a read-only view over the live map, so callers cannot add or remove items.
     */
    public static Map<String, ItemDefinition> items() {
        return Collections.unmodifiableMap(BY_ID);
    }

    /**
     * The id is the enum name lowercased with Locale.ROOT, so it does not depend on the default
     * locale; GRASS becomes "voxel2:grass". Stack size is 1 for the water bucket, 16 for furniture
     * and 64 for everything else.
     */
    private static void register(BlockType type) {
        String id = "voxel2:" + type.name().toLowerCase(Locale.ROOT);
        int stack = type == BlockType.WATER_BUCKET ? 1 : (type.isFurnitureBlock() ? 16 : 64);
        // The block type fills both the icon-block position and the placed-block position.
        ItemDefinition def = new ItemDefinition(id, type.displayName(), stack, type, type);
        BY_ID.put(id, def);
        BY_BLOCK.put(type, def);
    }

    private static void registerFoodResource(String id, String name, ItemIcon icon, int hungerRestored) {
        // Food places nothing, shows DIRT in the icon-block position, and gets 0 in the durability
        // position.
        registerItem(new ItemDefinition(id, name, 64, BlockType.DIRT, BlockType.AIR, ToolType.NONE, 1.0, icon, 0, hungerRestored));
    }

    private static void registerTool(String id, String name, BlockType iconBlock, ToolType toolType, double miningSpeed, ItemIcon icon, int maxDurability) {
        // Tools stack to 1 and place nothing; the mining speed and tool type feed MiningRules.
        registerItem(new ItemDefinition(id, name, 1, iconBlock, BlockType.AIR, toolType, miningSpeed, icon, maxDurability));
    }

    /**
     * Only BY_ID is written here. A repeated id throws during static initialization, which
     * surfaces as ExceptionInInitializerError on the first use of the class.
     */
    private static void registerItem(ItemDefinition def) {
        if (BY_ID.putIfAbsent(def.id(), def) != null) {
            throw new IllegalStateException("Duplicate item id " + def.id());
        }
    }

    /**
     * The id check runs first; once it passes, any existing BY_BLOCK entry for the type is
     * overwritten.
     */
    private static void registerItemForBlock(ItemDefinition def, BlockType type) {
        registerItem(def);
        BY_BLOCK.put(type, def);
    }

    /**
     * Bars reuse their ore block in the icon-block position.
     */
    private static void registerResource(String id, String name, BlockType iconBlock, ItemIcon icon) {
        registerItem(new ItemDefinition(id, name, 64, iconBlock, BlockType.AIR, ToolType.NONE, 1.0, icon));
    }

    // Only one representative state per multi-state block gets its own inventory item.
    private static boolean isCanonicalInventoryBlock(BlockType type) {
        // Rejects types that cannot be held, states whose items are registered by hand (wiring
        // tool, light bulb) or mapped elsewhere on drop (barrel, lit furnace, fruit, carts), and
        // each non-canonical state of a multi-state family.
        if (type == BlockType.AIR || type == BlockType.WATER || type == BlockType.BEDROCK || type == BlockType.FURNACE_LIT || type == BlockType.APPLE || type == BlockType.PEACH || type.isLightBulb() || type == BlockType.LIGHT_BULB || (type.isPowerSwitch() && type != BlockType.POWER_SWITCH_OFF) || (type.isPowerGenerator() && type != BlockType.POWER_GENERATOR) || (type.isPowerCombiner() && type != BlockType.POWER_COMBINER_TOP) || (type.isPowerSplitter() && type != BlockType.POWER_SPLITTER_TOP) || (type.isPowerBattery() && type != BlockType.POWER_BATTERY_NORTH) || (type.isWindTurbine() && type != BlockType.WIND_TURBINE_NORTH) || type == BlockType.WIRING_TOOL || type == BlockType.BARREL || type.isBrokenCart() || type.isDoorBlock() || type.isTorchBlock() || type.isFurnitureSecondary()) return false;
        // Furniture keeps only the north facing, matching the state that forDrop and forPlacement
        // look up.
        if (type.isFurnitureBlock()) return type.furnitureFacing() == DoorFacing.NORTH;
        // Remaining types qualify if they are world blocks or one of the item-form types
        // WATER_BUCKET, DOOR or TORCH.
        return type.worldBlock() || type == BlockType.WATER_BUCKET || type == BlockType.DOOR || type == BlockType.TORCH;
    }
}
