/*
 * Holds one smelting conversion, and its compact constructor rejects null parts, a blank input id,
 * or an output count outside 1 to the output's max stack size.
 */
package com.weldanix.item;

import java.util.Objects;

public record SmeltingRecipe(String inputItemId, ItemDefinition outputItem, int outputCount) {
    public SmeltingRecipe {
        inputItemId = Objects.requireNonNull(inputItemId, "inputItemId");
        outputItem = Objects.requireNonNull(outputItem, "outputItem");
        if (inputItemId.isBlank() || outputCount < 1 || outputCount > outputItem.maxStackSize()) {
            throw new IllegalArgumentException("Invalid smelting recipe");
        }
    }
}
