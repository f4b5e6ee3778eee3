/*
 * Builds a fixed table of shaped crafting recipes once, when the class first loads, and then
 * answers lookups by id or by grid contents. The static block resolves item definitions through
 * ItemRegistry, wraps them as ingredients and passes each CraftingRecipe to register, which stores
 * it in an insertion-ordered map and rejects repeated ids. After that, find, match and recipes
 * only read the map. ItemRegistry must therefore resolve every referenced block and item before
 * this class initializes. match depends on registration order and returns the earliest recipe that
 * accepts the grid.
 */
package com.weldanix.item;

import com.weldanix.world.BlockType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class RecipeRegistry {
    /**
     * Keyed by recipe id. LinkedHashMap keeps registration order, which match relies on when more
     * than one recipe could accept a grid and which recipes() preserves in its list.
     */
    private static final Map<String, CraftingRecipe> BY_ID = new LinkedHashMap<>();

    static {
        // If any definition is missing here, orElseThrow in blockItem or item fails inside the
        // static initializer. The first use of this class then throws ExceptionInInitializerError
        // instead of yielding a partial table.
        ItemDefinition log = blockItem(BlockType.LOG);
        ItemDefinition jungleLog = blockItem(BlockType.JUNGLE_LOG);
        ItemDefinition planks = blockItem(BlockType.PLANKS);
        ItemDefinition junglePlanks = blockItem(BlockType.JUNGLE_PLANKS);
        ItemDefinition stone = blockItem(BlockType.STONE);
        ItemDefinition stick = item("voxel2:stick");
        ItemDefinition glass = blockItem(BlockType.GLASS);
        ItemDefinition chest = blockItem(BlockType.CHEST);
        // One ingredient built from both plank definitions and shared by every recipe below that
        // uses wood, so each of those cells gets the same two-item ingredient.
        CraftingIngredient wood = CraftingIngredient.of(planks, junglePlanks);
        CraftingIngredient wool = woolIngredient();

        // Each ingredient list holds width times height entries, with empty() marking a blank
        // cell. For example, this 1 by 1 recipe has one entry and yields 4 planks, while a 3 by 3
        // recipe such as the chest needs nine.
        register(shaped("voxel2:planks_from_log", 1, 1,
                List.of(CraftingIngredient.of(log)), planks, 4, false));
        register(shaped("voxel2:jungle_planks_from_log", 1, 1,
                List.of(CraftingIngredient.of(jungleLog)), junglePlanks, 4, false));
        // The 1 by 2 shape takes two wood entries and yields 4 sticks from them.
        register(shaped("voxel2:sticks", 1, 2, List.of(wood, wood),
                stick, 4, false));
        register(shaped("voxel2:torches", 1, 2, List.of(ingredient(item("voxel2:coal")), ingredient(stick)),
                blockItem(BlockType.TORCH), 4, false));
        register(shaped("voxel2:wiring_tool", 2, 2,
                List.of(ingredient(item("voxel2:silver_bar")), empty(), ingredient(stick),
                        ingredient(item("voxel2:silver_bar"))), item("voxel2:wiring_tool"), 1, false));
        // gas_can yields 2, the only recipe here with that output count; the others yield 1 or 4.
        register(shaped("voxel2:gas_can", 3, 3,
                List.of(ingredient(item("voxel2:silver_bar")), ingredient(item("voxel2:coal")), ingredient(item("voxel2:silver_bar")),
                        ingredient(item("voxel2:silver_bar")), ingredient(glass), ingredient(item("voxel2:silver_bar")),
                        empty(), ingredient(item("voxel2:silver_bar")), empty()),
                item("voxel2:gas_can"), 2, false));
        register(shaped("voxel2:light_bulbs", 1, 2,
                List.of(ingredient(glass), ingredient(item("voxel2:silver_bar"))),
                blockItem(BlockType.LIGHT_BULB), 4, false));
        register(shaped("voxel2:power_switch", 1, 2,
                List.of(ingredient(item("voxel2:silver_bar")), ingredient(stone)),
                blockItem(BlockType.POWER_SWITCH_OFF), 1, false));
        register(shaped("voxel2:power_combiner", 3, 2,
                List.of(ingredient(item("voxel2:silver_bar")), ingredient(item("voxel2:gold_bar")), ingredient(item("voxel2:silver_bar")),
                        ingredient(stone), ingredient(item("voxel2:silver_bar")), ingredient(stone)),
                blockItem(BlockType.POWER_COMBINER_TOP), 1, false));
        register(shaped("voxel2:power_splitter", 3, 2,
                List.of(ingredient(item("voxel2:silver_bar")), ingredient(stone), ingredient(item("voxel2:silver_bar")),
                        ingredient(item("voxel2:silver_bar")), ingredient(item("voxel2:silver_bar")), ingredient(item("voxel2:silver_bar"))),
                blockItem(BlockType.POWER_SPLITTER_TOP), 1, false));
        register(shaped("voxel2:power_battery", 3, 3,
                List.of(ingredient(item("voxel2:silver_bar")), ingredient(item("voxel2:gold_bar")), ingredient(item("voxel2:silver_bar")),
                        ingredient(item("voxel2:coal")), ingredient(glass), ingredient(item("voxel2:coal")),
                        ingredient(item("voxel2:silver_bar")), ingredient(item("voxel2:silver_bar")), ingredient(item("voxel2:silver_bar"))),
                blockItem(BlockType.POWER_BATTERY_NORTH), 1, false));
        register(shaped("voxel2:wind_turbine", 3, 3,
                List.of(ingredient(item("voxel2:silver_bar")), ingredient(stick), ingredient(item("voxel2:silver_bar")),
                        ingredient(stick), ingredient(item("voxel2:gold_bar")), ingredient(stick),
                        empty(), ingredient(item("voxel2:silver_bar")), empty()),
                blockItem(BlockType.WIND_TURBINE_NORTH), 1, false));

        register(shaped("voxel2:chest", 3, 3,
                List.of(wood, wood, wood,
                        wood, empty(), wood,
                        wood, wood, wood),
                blockItem(BlockType.CHEST), 1, false));
        register(shaped("voxel2:bed", 3, 1,
                List.of(wood, wood, wood), blockItem(BlockType.BED_NORTH), 1, false));
        register(shaped("voxel2:door", 2, 3,
                List.of(wood, wood,
                        wood, wood,
                        wood, wood),
                blockItem(BlockType.DOOR), 1, false));
        register(shaped("voxel2:spinning_wheel", 3, 3,
                List.of(ingredient(stick), wood, ingredient(stick),
                        wood, empty(), wood,
                        ingredient(stick), wood, ingredient(stick)),
                blockItem(BlockType.SPINNING_WHEEL), 1, false));
        register(shaped("voxel2:color_station", 3, 3,
                List.of(ingredient(blockItem(BlockType.FLOWER)), ingredient(blockItem(BlockType.YELLOW_FLOWER)),
                        ingredient(blockItem(BlockType.BLUE_FLOWER)),
                        ingredient(glass), ingredient(blockItem(BlockType.WHITE_WOOL)), ingredient(glass),
                        wood, wood, wood), blockItem(BlockType.COLOR_STATION), 1, false));

        // chair is one of four recipes registered with the last flag true, with side_table and the
        // two axes; every other recipe passes false.
        register(shaped("voxel2:chair", 2, 3,
                List.of(wood, empty(),
                        wood, empty(),
                        wood, wood),
                blockItem(BlockType.CHAIR_NORTH), 1, true));
        // Each of the couch's three top cells gets the ingredient listing all sixteen wool
        // colours, unlike color_station, which names WHITE_WOOL alone.
        register(shaped("voxel2:couch", 3, 2,
                List.of(wool, wool, wool,
                        wood, wood, wood),
                blockItem(BlockType.COUCH_NORTH), 1, false));
        register(shaped("voxel2:side_table", 2, 2,
                List.of(wood, wood,
                        empty(), ingredient(stick)),
                blockItem(BlockType.SIDE_TABLE_NORTH), 1, true));
        register(shaped("voxel2:table", 3, 2,
                List.of(wood, wood, wood,
                        ingredient(stick), empty(), ingredient(stick)),
                blockItem(BlockType.TABLE_NORTH), 1, false));
        register(shaped("voxel2:sink", 3, 2,
                List.of(ingredient(item("voxel2:silver_bar")), ingredient(glass), ingredient(item("voxel2:silver_bar")),
                        ingredient(stone), ingredient(stone), ingredient(stone)),
                blockItem(BlockType.SINK_NORTH), 1, false));
        register(shaped("voxel2:fridge", 3, 3,
                List.of(ingredient(item("voxel2:silver_bar")), ingredient(item("voxel2:silver_bar")), ingredient(item("voxel2:silver_bar")),
                        ingredient(item("voxel2:silver_bar")), ingredient(chest), ingredient(item("voxel2:silver_bar")),
                        ingredient(item("voxel2:silver_bar")), ingredient(item("voxel2:silver_bar")), ingredient(item("voxel2:silver_bar"))),
                blockItem(BlockType.FRIDGE_NORTH), 1, false));
        register(shaped("voxel2:furnace", 3, 3,
                List.of(ingredient(stone), ingredient(stone), ingredient(stone),
                        ingredient(stone), empty(), ingredient(stone),
                        ingredient(stone), ingredient(stone), ingredient(stone)),
                blockItem(BlockType.FURNACE), 1, false));

        // toolRecipe fixes the output count at 1, and this overload also fixes a 3 by 3 shape.
        register(toolRecipe("voxel2:wooden_pickaxe",
                List.of(wood, wood, wood,
                        empty(), ingredient(stick), empty(),
                        empty(), ingredient(stick), empty()), item("voxel2:wooden_pickaxe"), false));
        register(toolRecipe("voxel2:wooden_axe",
                List.of(wood, wood, empty(),
                        wood, ingredient(stick), empty(),
                        empty(), ingredient(stick), empty()), item("voxel2:wooden_axe"), true));
        // Shovels use the overload that takes a size, here 1 by 3, so their lists hold three
        // entries.
        register(toolRecipe("voxel2:wooden_shovel",
                List.of(wood, ingredient(stick), ingredient(stick)), 1, 3, item("voxel2:wooden_shovel"), false));
        // One stone ingredient reused across all three stone tools.
        CraftingIngredient stoneIngredient = ingredient(stone);
        register(toolRecipe("voxel2:stone_pickaxe",
                List.of(stoneIngredient, stoneIngredient, stoneIngredient,
                        empty(), ingredient(stick), empty(),
                        empty(), ingredient(stick), empty()), item("voxel2:stone_pickaxe"), false));
        register(toolRecipe("voxel2:stone_axe",
                List.of(stoneIngredient, stoneIngredient, empty(),
                        stoneIngredient, ingredient(stick), empty(),
                        empty(), ingredient(stick), empty()), item("voxel2:stone_axe"), true));
        register(toolRecipe("voxel2:stone_shovel",
                List.of(stoneIngredient, ingredient(stick), ingredient(stick)), 1, 3, item("voxel2:stone_shovel"), false));
    }

    private RecipeRegistry() {
    }

    /**
     * A null id is looked up as the empty string. Every id registered above begins with "voxel2:",
     * so null and "" both give an empty Optional.
     */
    public static Optional<CraftingRecipe> find(String id) {
        return Optional.ofNullable(BY_ID.get(id == null ? "" : id));
    }

    /**
     * Scans recipes in registration order and returns the first whose matches accepts the grid, or
     * empty when none does; nothing is consumed here.
     */
    public static Optional<CraftingRecipe> match(ItemStack[] grid) {
        return BY_ID.values().stream()
                .filter(recipe -> recipe.matches(grid))
                .findFirst();
    }

    /**
     * Returns an unmodifiable copy in registration order, so callers cannot alter the registry
     * through it.
     */
    public static List<CraftingRecipe> recipes() {
        return List.copyOf(BY_ID.values());
    }

    /**
     * Default tool shape: delegates with width and height both 3.
     */
    private static CraftingRecipe toolRecipe(String id, List<CraftingIngredient> ingredients,
            ItemDefinition output, boolean mirrorable) {
        return toolRecipe(id, ingredients, 3, 3, output, mirrorable);
    }

    private static CraftingRecipe toolRecipe(String id, List<CraftingIngredient> ingredients, int width, int height,
            ItemDefinition output, boolean mirrorable) {
        return shaped(id, width, height, ingredients, output, 1, mirrorable);
    }

    /**
     * The single path by which this class reaches the CraftingRecipe constructor.
     */
    private static CraftingRecipe shaped(String id, int width, int height,
            List<CraftingIngredient> ingredients, ItemDefinition output, int outputCount, boolean mirrorable) {
        return new CraftingRecipe(id, width, height, ingredients, output, outputCount, mirrorable);
    }

    private static CraftingIngredient ingredient(ItemDefinition item) {
        return CraftingIngredient.of(item);
    }

    private static CraftingIngredient empty() {
        return CraftingIngredient.empty();
    }

    /**
     * orElseThrow throws NoSuchElementException when no item exists for the block type. This is
     * called only during static initialization, so that becomes a class initialization failure.
     */
    private static ItemDefinition blockItem(BlockType blockType) {
        return ItemRegistry.forBlock(blockType).orElseThrow();
    }

    /**
     * Same failure rule as blockItem, but looked up by item id.
     */
    private static ItemDefinition item(String id) {
        return ItemRegistry.find(id).orElseThrow();
    }

    /**
     * Collects the wool block items for colour indices 0 through 15 into one ingredient. Each
     * index must map to a block type with a registered item, or initialization fails.
     */
    private static CraftingIngredient woolIngredient() {
        ItemDefinition[] wool = new ItemDefinition[16];
        for (int color = 0; color < wool.length; color++) {
            wool[color] = blockItem(BlockType.woolByColorIndex(color));
        }
        return CraftingIngredient.of(wool);
    }

    /**
     * putIfAbsent returns the earlier recipe when the id is taken, so a second registration with
     * that id throws and the first entry stays.
     */
    private static void register(CraftingRecipe recipe) {
        if (BY_ID.putIfAbsent(recipe.id(), recipe) != null) {
            throw new IllegalStateException("Duplicate recipe id " + recipe.id());
        }
    }
}
