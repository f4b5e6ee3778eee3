/*
 * Defines a shaped recipe whose width*height ingredients are stored row by row and may sit at any
 * offset in the 3x3 grid, flipped left to right when mirrorable. match finds the first placement
 * and orientation; matches and consumedSlots use it to check a grid and list the grid slots
 * holding real ingredients. craftFromInventory ignores shape: it reserves one unit per non-empty
 * ingredient in the first slotLimit inventory slots by backtracking, takes those units from a
 * copy, then places the output into existing stacks before empty slots.
 */
package com.weldanix.item;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/// A shaped crafting recipe in the 3x3 crafting grid.
public record CraftingRecipe(String id, int width, int height, List<CraftingIngredient> ingredients,
                             ItemDefinition outputItem, int outputCount, boolean mirrorable) {
    public static final int GRID_WIDTH = 3;
    public static final int GRID_HEIGHT = 3;
    public static final int GRID_SLOTS = GRID_WIDTH * GRID_HEIGHT;

    public CraftingRecipe {
        id = Objects.requireNonNull(id, "id");
        ingredients = List.copyOf(Objects.requireNonNull(ingredients, "ingredients"));
        outputItem = Objects.requireNonNull(outputItem, "outputItem");
        if (id.isBlank()) throw new IllegalArgumentException("Recipe id cannot be blank");
        if (width < 1 || width > GRID_WIDTH || height < 1 || height > GRID_HEIGHT) {
            throw new IllegalArgumentException("Recipe dimensions exceed the crafting grid");
        }
        if (ingredients.size() != width * height) {
            throw new IllegalArgumentException("Recipe ingredient count does not match its shape");
        }
        // The output must fit in one stack of the output item.
        if (outputCount < 1 || outputCount > outputItem.maxStackSize()) {
            throw new IllegalArgumentException("Invalid recipe output count");
        }
    }

    public boolean matches(ItemStack[] grid) {
        return match(grid) != null;
    }

    public int[] consumedSlots(ItemStack[] grid) {
        var match = match(grid);
        if (match == null) {
            return new int[0];
        }
        // Empty ingredients are blank cells of the shape and consume nothing, so they get no slot.
        int ingredientCount = 0;
        for (var ingredient : ingredients) {
            if (!ingredient.itemIds().isEmpty()) ingredientCount++;
        }
        var slots = new int[ingredientCount];
        int index = 0;
        for (int recipeY = 0; recipeY < height; recipeY++) {
            for (int recipeX = 0; recipeX < width; recipeX++) {
                // Mirroring changes which ingredient column is read, but the slot still uses the
                // unflipped grid column; with width 2 mirrored, recipeX 0 reads ingredient column
                // 1.
                int sourceX = match.mirrored ? width - recipeX - 1 : recipeX;
                var ingredient = ingredients.get(recipeY * width + sourceX);
                if (!ingredient.itemIds().isEmpty()) {
                    // Row-major grid index; offset (1, 0) with recipeX 1 and recipeY 2 gives slot
                    // 2 * 3 + 1 + 1 = 8.
                    slots[index++] = (match.offsetY + recipeY) * GRID_WIDTH + match.offsetX + recipeX;
                }
            }
        }
        return slots;
    }

    public boolean canCraftFromInventory(ItemStack[] inventory, int slotLimit) {
        return craftFromInventory(inventory, slotLimit) != null;
    }

    public ItemStack[] craftFromInventory(ItemStack[] inventory, int slotLimit) {
        // slotLimit must lie in 1..inventory.length, since only the first slotLimit slots are
        // searched and filled.
        if (inventory == null || slotLimit < 1 || slotLimit > inventory.length) return null;
        // Works on a copy so the caller's array is unchanged when crafting fails and null comes
        // back.
        var crafted = Arrays.copyOf(inventory, inventory.length);
        var ingredientSlots = inventoryIngredientSlots(crafted, slotLimit);
        if (ingredientSlots == null) return null;
        for (int slot : ingredientSlots) {
            // A slot reserved for several ingredients is decremented once per ingredient.
            crafted[slot] = crafted[slot].withCount(crafted[slot].count() - 1);
        }
        int remaining = outputCount;
        // First pass tops up existing stacks of the output item that still have space.
        for (int slot = 0; slot < slotLimit && remaining > 0; slot++) {
            var stack = crafted[slot];
            if (stack == null || stack.isEmpty() || !stack.item().equals(outputItem) || stack.availableSpace() == 0) continue;
            int moved = Math.min(remaining, stack.availableSpace());
            crafted[slot] = stack.withCount(stack.count() + moved);
            remaining -= moved;
        }
        // Second pass fills null or empty slots, each up to the item's max stack size.
        for (int slot = 0; slot < slotLimit && remaining > 0; slot++) {
            if (crafted[slot] != null && !crafted[slot].isEmpty()) continue;
            int moved = Math.min(remaining, outputItem.maxStackSize());
            crafted[slot] = ItemStack.of(outputItem, moved);
            remaining -= moved;
        }
        // If the output doesn't fully fit, the whole craft fails.
        return remaining == 0 ? crafted : null;
    }

    private int[] inventoryIngredientSlots(ItemStack[] inventory, int slotLimit) {
        // With no required ingredients the recipe can't be crafted from an inventory at all.
        var required = ingredients.stream().filter(ingredient -> !ingredient.itemIds().isEmpty()).toList();
        if (required.isEmpty()) return null;
        // Per-slot units still free, so one stack can serve several ingredients only up to its
        // count; a stack of 1 matching two ingredients serves one.
        var remainingCounts = new int[slotLimit];
        for (int slot = 0; slot < slotLimit; slot++) {
            var stack = inventory[slot];
            remainingCounts[slot] = stack == null || stack.isEmpty() ? 0 : stack.count();
        }
        var selectedSlots = new int[required.size()];
        return selectIngredientSlot(required, inventory, remainingCounts, selectedSlots, 0) ? selectedSlots : null;
    }

    private static boolean selectIngredientSlot(List<CraftingIngredient> ingredients, ItemStack[] inventory,
                                                int[] remainingCounts, int[] selectedSlots, int ingredientIndex) {
        if (ingredientIndex >= ingredients.size()) return true;
        var ingredient = ingredients.get(ingredientIndex);
        // Tries slots in order, reserving a unit and recursing; on failure the unit is returned
        // and the next slot tried.
        for (int slot = 0; slot < remainingCounts.length; slot++) {
            if (remainingCounts[slot] <= 0 || !ingredient.matches(inventory[slot])) continue;
            remainingCounts[slot]--;
            selectedSlots[ingredientIndex] = slot;
            if (selectIngredientSlot(ingredients, inventory, remainingCounts, selectedSlots, ingredientIndex + 1)) {
                return true;
            }
            remainingCounts[slot]++;
        }
        return false;
    }

    private Match match(ItemStack[] grid) {
        // Only a full 9-slot grid can match.
        if (grid == null || grid.length != GRID_SLOTS) return null;
        // Offsets run from 0 to the spare room; a width-2 recipe tries offsetX 0 and 1.
        for (int offsetY = 0; offsetY <= GRID_HEIGHT - height; offsetY++) {
            for (int offsetX = 0; offsetX <= GRID_WIDTH - width; offsetX++) {
                if (matchesAt(grid, offsetX, offsetY, false)) return new Match(offsetX, offsetY, false);
                // The plain orientation wins over the mirrored one at the same offset; width 1 is
                // skipped because flipping one column changes nothing.
                if (mirrorable && width > 1 && matchesAt(grid, offsetX, offsetY, true)) {
                    return new Match(offsetX, offsetY, true);
                }
            }
        }
        return null;
    }

    /**
     * Every grid cell is checked, and cells outside the recipe must be empty, so a stray item
     * anywhere prevents a match.
     */
    private boolean matchesAt(ItemStack[] grid, int offsetX, int offsetY, boolean mirrored) {
        for (int gridY = 0; gridY < GRID_HEIGHT; gridY++) {
            for (int gridX = 0; gridX < GRID_WIDTH; gridX++) {
                var expected = CraftingIngredient.empty();
                int recipeX = gridX - offsetX;
                int recipeY = gridY - offsetY;
                if (recipeX >= 0 && recipeX < width && recipeY >= 0 && recipeY < height) {
                    int sourceX = mirrored ? width - recipeX - 1 : recipeX;
                    expected = ingredients.get(recipeY * width + sourceX);
                }
                if (!expected.matches(grid[gridY * GRID_WIDTH + gridX])) return false;
            }
        }
        return true;
    }

    private record Match(int offsetX, int offsetY, boolean mirrored) {}
}
