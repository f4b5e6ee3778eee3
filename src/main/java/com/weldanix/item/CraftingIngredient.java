/*
 * Holds the immutable set of item ids that one crafting cell accepts, built from item definitions,
 * and tests an ItemStack against that set by its item's id.
 */
package com.weldanix.item;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/// A slot ingredient that can match one or more item definitions. An empty ingredient matches only an empty slot.
public record CraftingIngredient(Set<String> itemIds) {
    private static final CraftingIngredient EMPTY = new CraftingIngredient(Set.of());

    public CraftingIngredient {
        // Set.copyOf makes the set unmodifiable and rejects null ids.
        itemIds = Set.copyOf(Objects.requireNonNull(itemIds, "itemIds"));
    }

    public static CraftingIngredient empty() {
        return EMPTY;
    }

    public static CraftingIngredient of(ItemDefinition... items) {
        Objects.requireNonNull(items, "items");
        var itemIds = new LinkedHashSet<String>();
        for (var item : items) {
            itemIds.add(Objects.requireNonNull(item, "item").id());
        }
        return new CraftingIngredient(itemIds);
    }

    public boolean matches(ItemStack stack) {
        if (itemIds.isEmpty()) {
            // A null stack counts as an empty slot.
            return stack == null || stack.isEmpty();
        }
        // Matching is by the stack item's id, not by ItemDefinition equality.
        return stack != null && !stack.isEmpty() && itemIds.contains(stack.item().id());
    }
}
