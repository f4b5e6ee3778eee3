/*
 * Builds a survival inventory whose crafting grid holds a mirrored wooden axe layout and checks
 * that the recipe registry matches it. It then crafts and checks that the axe lands in slot 0 and
 * every grid cell is emptied. The helpers lay out the saved inventory as 36 empty slots followed
 * by the grid cells, and read the grid back from slot 36 on.
 */
package com.weldanix.item;

import com.weldanix.world.SavedItemStack;
import com.weldanix.world.SavedSurvivalInventory;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CraftingTest {
    @Test
    void mirroredAxeTakesOneItemFromEachCellItOccupies() {
        // The wooden axe laid out right to left: planks in grid cells 1, 2 and 5, sticks in 4 and 7.
        SurvivalInventoryState inventory = new SurvivalInventoryState(withGrid(
                "", "voxel2:planks", "voxel2:planks",
                "", "voxel2:stick", "voxel2:planks",
                "", "voxel2:stick", ""));
        ItemDefinition axe = ItemRegistry.find("voxel2:wooden_axe").orElseThrow();
        assertEquals(axe, RecipeRegistry.match(grid(inventory)).orElseThrow().outputItem());

        assertTrue(inventory.craft("voxel2:wooden_axe"));
        assertEquals(axe, inventory.stack(0).item());
        for (ItemStack cell : grid(inventory)) {
            assertTrue(cell.isEmpty());
        }
    }

    private static SavedSurvivalInventory withGrid(String... cells) {
        List<SavedItemStack> slots = new ArrayList<>();
        for (int slot = 0; slot < 36; slot++) {
            slots.add(new SavedItemStack("", 0));
        }
        for (String cell : cells) {
            // Empty ids get count 0 and the others count 1, so one craft must use up each filled
            // cell entirely.
            slots.add(new SavedItemStack(cell, cell.isEmpty() ? 0 : 1));
        }
        return new SavedSurvivalInventory(0, slots);
    }

    private static ItemStack[] grid(SurvivalInventoryState inventory) {
        ItemStack[] grid = new ItemStack[CraftingRecipe.GRID_SLOTS];
        for (int cell = 0; cell < grid.length; cell++) {
            // Grid cell n sits at inventory slot 36 + n; for example, cell 4 is at slot 40.
            grid[cell] = inventory.stack(36 + cell);
        }
        return grid;
    }
}
