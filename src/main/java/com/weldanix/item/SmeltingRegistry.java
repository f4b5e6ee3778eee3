/*
 * Maps input item ids to smelting recipes, filled once in a static block and afterwards only read
 * by find, isInput and isOutput.
 */
package com.weldanix.item;

import com.weldanix.world.BlockType;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class SmeltingRegistry {
    /**
     * Keyed by input item id, so each input has at most one recipe.
     */
    private static final Map<String, SmeltingRecipe> BY_INPUT = new LinkedHashMap<>();

    static {
        // Sand and glass are resolved through their block items to get ids; a missing item throws
        // during class initialization.
        register(ItemRegistry.forBlock(BlockType.SAND).orElseThrow().id(),
                ItemRegistry.forBlock(BlockType.GLASS).orElseThrow().id());
        register("voxel2:raw_silver", "voxel2:silver_bar");
        register("voxel2:raw_gold", "voxel2:gold_bar");
        register("voxel2:raw_mithril", "voxel2:mithril_bar");
        register("voxel2:raw_adamantium", "voxel2:adamantium_bar");
        register("voxel2:raw_runic", "voxel2:runic_bar");
        register("voxel2:raw_pig_meat", "voxel2:cooked_pig_meat");
        register("voxel2:raw_cow_meat", "voxel2:cooked_cow_meat");
        register("voxel2:raw_rabbit_meat", "voxel2:cooked_rabbit_meat");
    }

    private SmeltingRegistry() {
    }

    public static Optional<SmeltingRecipe> find(ItemDefinition input) {
        return Optional.ofNullable(input == null ? null : BY_INPUT.get(input.id()));
    }

    public static boolean isInput(ItemDefinition item) {
        return item != null && BY_INPUT.containsKey(item.id());
    }

    public static boolean isOutput(ItemDefinition item) {
        // Linear scan over every recipe, comparing output definitions with equals.
        return item != null && BY_INPUT.values().stream().anyMatch(recipe -> recipe.outputItem().equals(item));
    }

    /**
     * Every recipe registered here yields 1 output. put replaces any earlier recipe for the same
     * input id instead of failing.
     */
    private static void register(String inputId, String outputId) {
        ItemDefinition output = ItemRegistry.find(outputId).orElseThrow();
        BY_INPUT.put(inputId, new SmeltingRecipe(inputId, output, 1));
    }
}
