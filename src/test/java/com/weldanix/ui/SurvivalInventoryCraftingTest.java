/*
 * Checks mouse handling in the survival inventory and the cheat item menu at a 1280x720 view. The
 * drag helper sends press, drag and release in that order, with the drag and the release at the
 * same point. Dragging a stack into the crafting grid and then pressing the output slot queues a
 * craft request, and the test carries it out with craft. Releasing a stack outside the panel turns
 * it into a dropped stack that leaves the inventory. The cheat menu returns a full stack for a
 * left click, a single item for a right click, and a close result for its close control.
 */
package com.weldanix.ui;

import com.weldanix.item.ItemDefinition;
import com.weldanix.item.ItemRegistry;
import com.weldanix.world.BlockType;
import org.junit.jupiter.api.Test;

import java.awt.event.MouseEvent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SurvivalInventoryCraftingTest {
    // A 1280 x 720 view puts the survival panel at (200, 65) and the cheat menu grid at (174, 96);
    // the points below are slot centres in those layouts.
    private static final int WIDTH = 1280;
    private static final int HEIGHT = 720;

    @Test
    void logsDraggedIntoTheGridCraftPlanksAndAStackDraggedOffThePanelIsDropped() {
        SurvivalInventory inventory = new SurvivalInventory(null);
        ItemDefinition log = ItemRegistry.forBlock(BlockType.LOG).orElseThrow();
        ItemDefinition planks = ItemRegistry.forBlock(BlockType.PLANKS).orElseThrow();
        // The three logs land in hotbar slot 0, the slot the first drag starts from.
        inventory.addUpTo(log, 3);

        // Hotbar slot 0 to the middle of the crafting grid, then a click on the output slot.
        drag(inventory, 505, 586, 551, 228);
        inventory.handleMousePressed(705, 228, WIDTH, HEIGHT, MouseEvent.BUTTON1);
        // The press on the output slot does not craft by itself; it leaves a request that has to
        // be taken and passed to craft.
        SurvivalInventory.CraftRequest request = inventory.takeCraftRequest();
        assertNotNull(request);
        assertTrue(inventory.craft(request.recipeId()));
        assertEquals(4, inventory.count(planks));
        // Slot index 36 + 4 is the grid cell the logs were dropped on; one log was used, so 3 - 1
        // = 2 remain.
        assertEquals(2, inventory.snapshot().slots().get(36 + 4).count());

        // The planks landed in the emptied hotbar slot; releasing them off the panel drops them.
        drag(inventory, 505, 586, 40, 40);
        // Taking the dropped stack hands it out, and the count of 0 below shows it was removed
        // from the inventory.
        SurvivalInventory.DroppedStack dropped = inventory.takeDroppedStack();
        assertEquals(planks, dropped.stack().item());
        assertEquals(4, dropped.stack().count());
        assertEquals(0, inventory.count(planks));
    }

    @Test
    void cheatMenuGivesAFullStackOnLeftClickAndOneItemOnRightClick() {
        CheatItemMenu menu = new CheatItemMenu();
        menu.open();
        SurvivalInventory inventory = new SurvivalInventory(null);

        // The same cheat-menu slot is pressed twice, first with the left button and then with the
        // right.
        CheatItemMenu.Result stack = menu.handleMousePressed(203, 125, WIDTH, HEIGHT, MouseEvent.BUTTON1);
        CheatItemMenu.Result single = menu.handleMousePressed(203, 125, WIDTH, HEIGHT, MouseEvent.BUTTON3);
        // addUpTo returns how many items it actually added, so a full stack into an empty
        // inventory adds maxStackSize, and the single adds 1, for maxStackSize + 1 in all.
        assertEquals(stack.item().maxStackSize(), inventory.addUpTo(stack.item(), stack.count()));
        assertEquals(1, inventory.addUpTo(single.item(), single.count()));
        assertEquals(stack.item().maxStackSize() + 1, inventory.count(stack.item()));
        // The point (1071, 57) is the menu's close control; pressing it yields a result whose
        // close() is true.
        assertTrue(menu.handleMousePressed(1071, 57, WIDTH, HEIGHT, MouseEvent.BUTTON1).close());
    }

    private static void drag(SurvivalInventory inventory, int fromX, int fromY, int toX, int toY) {
        inventory.handleMousePressed(fromX, fromY, WIDTH, HEIGHT, MouseEvent.BUTTON1);
        inventory.handleMouseDragged(toX, toY, WIDTH, HEIGHT);
        inventory.handleMouseReleased(toX, toY, WIDTH, HEIGHT, MouseEvent.BUTTON1);
    }
}
