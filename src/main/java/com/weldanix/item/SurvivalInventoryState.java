/*
 * Holds one survival inventory: 45 stack slots, with indices 0 to 35 as the main area and 36 to 44
 * as the nine-cell crafting grid, plus a selected hotbar index kept within 0 to 8. Every public
 * method is synchronized on the instance, so adds, consumes, crafts and restores do not
 * interleave. Placement fills matching partial stacks first, then empty slots, and only ever
 * writes into main slots. Persistence goes through snapshot and restore, and replaceIfEquivalent
 * accepts a new layout only when it holds exactly the same items.
 */
package com.weldanix.item;

import com.weldanix.world.SavedItemStack;
import com.weldanix.world.SavedSurvivalInventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SurvivalInventoryState {
    private static final int HOTBAR_SLOTS = 9;
    private static final int MAIN_SLOTS = 36;
    private static final int CRAFTING_SLOTS = 9;

    /**
     * Main slots occupy indices 0 to 35 and crafting cells 36 to 44; craft maps grid cell g to
     * index 36 + g.
     */
    private final ItemStack[] slots = new ItemStack[MAIN_SLOTS + CRAFTING_SLOTS];
    private int selectedSlot;

    public SurvivalInventoryState() {
        Arrays.fill(slots, ItemStack.empty());
    }

    public SurvivalInventoryState(SavedSurvivalInventory savedInventory) {
        this();
        restore(savedInventory);
    }

    public synchronized int selectedSlot() {
        return selectedSlot;
    }

    public synchronized void setSelectedSlot(int selectedSlot) {
        // Clamps to 0 through 8: for example, 12 becomes 8 and -3 becomes 0.
        this.selectedSlot = Math.max(0, Math.min(HOTBAR_SLOTS - 1, selectedSlot));
    }

    /**
     * Out-of-range indices give an empty stack instead of throwing.
     */
    public synchronized ItemStack stack(int slot) {
        if (slot < 0 || slot >= slots.length) {
            return ItemStack.empty();
        }
        return slots[slot];
    }

    public synchronized boolean canAdd(ItemDefinition item, int count) {
        if (item == null || count <= 0) {
            return true;
        }
        // A dry run of the two placement passes: first the space left in matching stacks, then a
        // full stack's worth per empty main slot. With a max stack of 64, a stack of 60 and a
        // count of 10 leaves 6 after the first pass, and one empty slot absorbs that, so the
        // answer is true.
        int remaining = count;
        for (int slot = 0; slot < MAIN_SLOTS; slot++) {
            ItemStack stack = slots[slot];
            if (!stack.isEmpty() && stack.item().equals(item)) {
                remaining -= stack.availableSpace();
                if (remaining <= 0) {
                    return true;
                }
            }
        }
        for (int slot = 0; slot < MAIN_SLOTS; slot++) {
            ItemStack stack = slots[slot];
            if (stack.isEmpty()) {
                remaining -= item.maxStackSize();
                if (remaining <= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public synchronized boolean add(ItemDefinition item, int count) {
        if (!canAdd(item, count)) {
            return false;
        }
        // canAdd runs first, so a refused add leaves the slots untouched rather than partly
        // filled.
        return addUpTo(item, count) == count;
    }

    public synchronized boolean exchange(ItemDefinition costItem, int costCount,
            ItemDefinition rewardItem, int rewardCount) {
        if (costItem == null || costCount <= 0 || rewardItem == null || rewardCount <= 0) {
            return false;
        }
        // Works on a copy, so a cost that cannot be paid or a reward that does not fit leaves the
        // real slots unchanged. The copy is written back only when both succeed.
        ItemStack[] updated = Arrays.copyOf(slots, slots.length);
        int remainingCost = costCount;
        for (int slot = 0; slot < MAIN_SLOTS && remainingCost > 0; slot++) {
            ItemStack stack = updated[slot];
            if (!stack.isEmpty() && stack.item().equals(costItem)) {
                int consumed = Math.min(stack.count(), remainingCost);
                updated[slot] = stack.withCount(stack.count() - consumed);
                remainingCost -= consumed;
            }
        }
        if (remainingCost > 0 || !addToSlots(updated, rewardItem, rewardCount)) {
            return false;
        }
        System.arraycopy(updated, 0, slots, 0, slots.length);
        return true;
    }

    public synchronized int addUpTo(ItemDefinition item, int count) {
        return addUpTo(ItemStack.of(item, count));
    }

    /**
     * Returns how many items were placed and mutates slots as it goes; any remainder is left to
     * the caller. Example with a max stack of 64: 70 items, no matching stacks and two empty slots
     * are split 64 and 6, returning 70.
     */
    public synchronized int addUpTo(ItemStack incoming) {
        if (incoming == null || incoming.isEmpty()) {
            return 0;
        }
        int remaining = incoming.count();
        for (int slot = 0; slot < MAIN_SLOTS && remaining > 0; slot++) {
            ItemStack stack = slots[slot];
            if (!stack.isEmpty() && stack.canMerge(incoming) && stack.availableSpace() != 0) {
                int moved = Math.min(remaining, stack.availableSpace());
                slots[slot] = stack.withCount(stack.count() + moved);
                remaining -= moved;
            }
        }
        for (int slot = 0; slot < MAIN_SLOTS && remaining > 0; slot++) {
            if (slots[slot].isEmpty()) {
                int moved = Math.min(remaining, incoming.item().maxStackSize());
                slots[slot] = incoming.withCount(moved);
                remaining -= moved;
            }
        }
        return incoming.count() - remaining;
    }

    /**
     * Same two-pass placement as addUpTo, but on a given array and matching by item equality
     * alone. It reports only whether everything fit, and it may have partly filled the array when
     * it did not.
     */
    private static boolean addToSlots(ItemStack[] targetSlots, ItemDefinition item, int count) {
        int remaining = count;
        for (int slot = 0; slot < MAIN_SLOTS && remaining > 0; slot++) {
            ItemStack stack = targetSlots[slot];
            if (!stack.isEmpty() && stack.item().equals(item) && stack.availableSpace() != 0) {
                int moved = Math.min(remaining, stack.availableSpace());
                targetSlots[slot] = stack.withCount(stack.count() + moved);
                remaining -= moved;
            }
        }
        for (int slot = 0; slot < MAIN_SLOTS && remaining > 0; slot++) {
            if (targetSlots[slot].isEmpty()) {
                int moved = Math.min(remaining, item.maxStackSize());
                targetSlots[slot] = ItemStack.of(item, moved);
                remaining -= moved;
            }
        }
        return remaining == 0;
    }

    /**
     * Fails with no change if the slot is out of range, the item differs or too few are present.
     * On success the slot becomes the selected slot, capped at 8.
     */
    public synchronized boolean consume(int slot, ItemDefinition expectedItem, int count) {
        if (slot < 0 || slot >= slots.length || count <= 0) {
            return false;
        }
        ItemStack stack = slots[slot];
        if (stack.isEmpty() || expectedItem == null || !stack.item().equals(expectedItem) || stack.count() < count) {
            return false;
        }
        slots[slot] = stack.withCount(stack.count() - count);
        selectedSlot = Math.min(HOTBAR_SLOTS - 1, slot);
        return true;
    }

    public synchronized boolean damageTool(int slot, ItemDefinition expectedItem, int amount) {
        if (slot < 0 || slot >= slots.length || expectedItem == null || amount <= 0) {
            return false;
        }
        ItemStack stack = slots[slot];
        if (stack.isEmpty() || !stack.item().equals(expectedItem) || !stack.item().damageable()) {
            return false;
        }
        slots[slot] = stack.damageBy(amount);
        // Mirrors consume: the damaged slot becomes the selected slot, capped at 8.
        selectedSlot = Math.min(HOTBAR_SLOTS - 1, slot);
        return true;
    }

    /**
     * Checks the recipe, the grid match and room for the output before touching any slot.
     * consumedSlots gives grid cell indices, each cell loses one item, and the output goes to the
     * main slots.
     */
    public synchronized boolean craft(String recipeId) {
        CraftingRecipe recipe = RecipeRegistry.find(recipeId).orElse(null);
        ItemStack[] grid = craftingGrid();
        if (recipe == null || !recipe.matches(grid) || !canAdd(recipe.outputItem(), recipe.outputCount())) {
            return false;
        }
        int[] consumedSlots = recipe.consumedSlots(grid);
        // A recipe reporting no consumed cells is refused, so nothing is crafted without taking an
        // input.
        if (consumedSlots.length == 0) {
            return false;
        }
        for (int gridSlot : consumedSlots) {
            int inventorySlot = MAIN_SLOTS + gridSlot;
            ItemStack stack = slots[inventorySlot];
            if (stack.isEmpty()) {
                return false;
            }
            slots[inventorySlot] = stack.withCount(stack.count() - 1);
        }
        return addUpTo(recipe.outputItem(), recipe.outputCount()) == recipe.outputCount();
    }

    public synchronized boolean craftFromInventory(String recipeId) {
        CraftingRecipe recipe = RecipeRegistry.find(recipeId).orElse(null);
        if (recipe == null) {
            return false;
        }
        // The recipe computes its result from the whole slot array, given the main slot count of
        // 36. Null means it cannot be made; otherwise the returned array replaces every slot in
        // one copy.
        ItemStack[] crafted = recipe.craftFromInventory(slots, MAIN_SLOTS);
        if (crafted == null) {
            return false;
        }
        System.arraycopy(crafted, 0, slots, 0, slots.length);
        return true;
    }

    /**
     * Clears all slots first, so a null save resets to empty with slot 0 selected. Saved entries
     * past 45 are ignored and shorter lists leave the rest empty. An entry is kept only when
     * ItemStack.isValid accepts its resolved item, count and damage.
     */
    public synchronized void restore(SavedSurvivalInventory savedInventory) {
        Arrays.fill(slots, ItemStack.empty());
        if (savedInventory == null) {
            selectedSlot = 0;
            return;
        }
        List<SavedItemStack> savedSlots = savedInventory.slots();
        for (int slot = 0; slot < Math.min(slots.length, savedSlots.size()); slot++) {
            SavedItemStack savedStack = savedSlots.get(slot);
            ItemDefinition item = ItemRegistry.find(savedStack.itemId()).orElse(null);
            if (ItemStack.isValid(item, savedStack.count(), savedStack.damage())) {
                slots[slot] = ItemStack.of(item, savedStack.count(), savedStack.damage());
            }
        }
        setSelectedSlot(savedInventory.selectedSlot());
    }

    /**
     * Refuses a replacement unless it has exactly 45 entries, a selected slot in 0 through 8, and
     * the same total count per item and damage as now. Items may be rearranged between slots, but
     * none added, removed or repaired.
     */
    public synchronized boolean replaceIfEquivalent(SavedSurvivalInventory replacement) {
        if (replacement == null || replacement.selectedSlot() < 0 || replacement.selectedSlot() >= HOTBAR_SLOTS
                || replacement.slots().size() != slots.length) {
            return false;
        }
        Map<ItemState, Integer> currentTotals = itemTotals(snapshot().slots());
        Map<ItemState, Integer> replacementTotals = itemTotals(replacement.slots());
        // itemTotals returns null for any malformed entry, which rejects the whole replacement.
        if (replacementTotals == null || !currentTotals.equals(replacementTotals)) {
            return false;
        }
        restore(replacement);
        return true;
    }

    public synchronized SavedSurvivalInventory snapshot() {
        List<SavedItemStack> savedSlots = new ArrayList<>(slots.length);
        for (ItemStack stack : slots) {
            // Empty slots are saved as a blank id with count 0, the form itemTotals accepts as
            // empty.
            savedSlots.add(stack.isEmpty()
                    ? new SavedItemStack("", 0)
                    : new SavedItemStack(stack.item().id(), stack.count(), stack.damage()));
        }
        return new SavedSurvivalInventory(selectedSlot, savedSlots);
    }

    private ItemStack[] craftingGrid() {
        return Arrays.copyOfRange(slots, MAIN_SLOTS, MAIN_SLOTS + CRAFTING_SLOTS);
    }

    /**
     * Sums counts per item and damage pair. A blank id must carry count 0, and an unresolved id or
     * a stack that ItemStack.isValid rejects makes the whole result null.
     */
    private static Map<ItemState, Integer> itemTotals(List<SavedItemStack> savedSlots) {
        Map<ItemState, Integer> totals = new HashMap<>();
        for (SavedItemStack savedStack : savedSlots) {
            if (savedStack.itemId().isBlank()) {
                if (savedStack.count() != 0) {
                    return null;
                }
                continue;
            }
            ItemDefinition item = ItemRegistry.find(savedStack.itemId()).orElse(null);
            if (!ItemStack.isValid(item, savedStack.count(), savedStack.damage())) {
                return null;
            }
            totals.merge(new ItemState(item, savedStack.damage()), savedStack.count(), Integer::sum);
        }
        return totals;
    }

    /**
     * Map key pairing a definition with a damage value, so stacks with different damage are
     * totalled separately.
     */
    private record ItemState(ItemDefinition item, int damage) {
    }
}
