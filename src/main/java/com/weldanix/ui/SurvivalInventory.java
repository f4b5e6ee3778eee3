/*
 * Models a player's survival inventory and draws it as a full-screen Swing-style panel with
 * hotbar, storage, crafting grid, crafting guide and an optional block container. One 45-entry
 * array holds hotbar, storage and crafting-grid stacks; an open container's slots are addressed
 * through virtual indices from 45 upward, so mouse handling, placement rules and drawing share one
 * slot numbering. Mouse presses pick stacks up onto a cursor stack, releases place, merge, swap or
 * drop them, and restoreCursorStack returns leftovers. Crafting, drops and container edits are
 * only queued here and handed out through take methods. Container edits carry a baseline container
 * and inventory snapshot so a caller can acknowledge or roll them back.
 */
package com.weldanix.ui;

import com.weldanix.item.CraftingRecipe;
import com.weldanix.item.ItemDefinition;
import com.weldanix.item.ItemRegistry;
import com.weldanix.item.ItemStack;
import com.weldanix.item.RecipeRegistry;
import com.weldanix.item.SmeltingRegistry;
import com.weldanix.item.TextileRegistry;
import com.weldanix.render.SkinRenderer;
import com.weldanix.render.TexturePack;
import com.weldanix.world.BlockContainerSnapshot;
import com.weldanix.world.BlockPosition;
import com.weldanix.world.BlockType;
import com.weldanix.world.ContainerType;
import com.weldanix.world.SavedItemStack;
import com.weldanix.world.SavedSurvivalInventory;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * A full-screen survival inventory with a persistent hotbar, draggable storage slots,
 * stacking rules, durability, selection, block opening, and furnace/storage interaction.
 */
public final class SurvivalInventory implements PlayerInventory {
    /**
     * Number of main storage slots, laid out as three rows of nine starting at array index 9.
     */
    public static final int STORAGE_SLOTS = 27;
    /**
     * Hotbar (0-8), storage (9-35) and the 3x3 crafting grid (36-44) together.
     */
    public static final int TOTAL_SLOTS = 45;
    /**
     * Pixel size of hotbar and storage slots; with SLOT_GAP the slot stride is 60 pixels.
     */
    private static final int SLOT_SIZE = 54;
    private static final int SLOT_GAP = 6;
    /**
     * Equal to TOTAL_SLOTS, so virtual container indices (45 + container slot) never collide with
     * a player slot index.
     */
    private static final int CONTAINER_SLOT_BASE = 45;
    /**
     * Never holds null: filled with empty stacks here and in restore and drainCarriedItems, and
     * setStackAt turns null into an empty stack.
     */
    private final ItemStack[] slots = new ItemStack[TOTAL_SLOTS];
    private final SkinRenderer skinRenderer;
    /**
     * Always kept within 0-8 by selectSlot, scroll, restore and the hotbar-click branch of
     * handleMousePressed.
     */
    private int selectedSlot;
    /**
     * Slot the cursor stack was lifted from, or -1 when nothing is being dragged; used to put
     * items back and to decide whether a drop outside the panel is allowed.
     */
    private int dragSourceSlot = -1;
    /**
     * Volatile, so a position written by one thread is visible to another thread reading it during
     * drawing.
     */
    private volatile int mouseX;
    private volatile int mouseY;
    /**
     * Stack currently carried by the mouse; while it is non-empty those items belong to no slot,
     * so snapshotSlots and restoreCursorStack fold it back in.
     */
    private ItemStack cursorStack = ItemStack.empty();
    /**
     * Holds at most one drop until takeDroppedStack collects it; a later drop replaces an
     * uncollected one.
     */
    private DroppedStack pendingDroppedStack;
    private CraftRequest pendingCraftRequest;
    /**
     * Container state as last received or locally changed; null means the plain inventory view
     * with crafting grid is shown.
     */
    private BlockContainerSnapshot openContainer;
    private String openContainerTitle = "";
    /**
     * Last container state the other side is known to hold; sent with each edit so the receiver
     * can compare against it.
     */
    private BlockContainerSnapshot containerBaseline;
    /**
     * Player inventory matching containerBaseline; rollbackContainerEdit restores it.
     */
    private SavedSurvivalInventory containerBaselineInventory;
    /** The player inventory as it stood when the last container edit was taken. */
    private SavedSurvivalInventory sentEditInventory;
    /**
     * Live editable copy of the open container's slots, rebuilt from each adopted snapshot by
     * stacksFrom.
     */
    private ItemStack[] containerSlots = new ItemStack[0];
    /**
     * Set by any container slot write or colour choice; cleared when an edit is taken,
     * acknowledged, refreshed or rolled back.
     */
    private boolean containerDirty;
    private boolean recipeGuideOpen;
    private RecipeFilter recipeFilter = RecipeFilter.ALL;
    private int recipeScroll;
    private String selectedRecipeId = "";
    private String playerName = "Player";
    /**
     * Starts with every slot empty and the first hotbar slot selected.
     */
    public SurvivalInventory(SkinRenderer skinRenderer) {
        this.skinRenderer = skinRenderer;
        Arrays.fill(slots, ItemStack.empty());
    }
    /**
     * Returns the block placed by the selected stack, or air when the slot is empty.
     */
    @Override
    public BlockType selectedBlock() {
        ItemStack stack = slots[selectedSlot];
        return stack.isEmpty() ? BlockType.AIR : stack.item().placementBlock();
    }
    /**
     * Uses the item's icon block rather than its placement block; indices outside the hotbar give
     * air.
     */
    @Override
    public BlockType hotbarBlock(int slot) {
        if (slot < 0 || slot >= 9) {
            return BlockType.AIR;
        }
        ItemStack stack = slots[slot];
        return stack.isEmpty() ? BlockType.AIR : stack.item().iconBlock();
    }
    /**
     * Returns null for an empty slot or an index outside 0-8.
     */
    @Override
    public ItemDefinition hotbarItem(int slot) {
        if (slot < 0 || slot >= 9) {
            return null;
        }
        ItemStack stack = slots[slot];
        return stack.isEmpty() ? null : stack.item();
    }
    @Override
    public int hotbarDamage(int slot) {
        if (slot < 0 || slot >= 9) {
            return 0;
        }
        return slots[slot].damage();
    }
    /**
     * Relies on hotbarItem for the bounds check, so empty or out-of-range slots report 0.
     */
    @Override
    public int hotbarMaxDurability(int slot) {
        ItemDefinition item = hotbarItem(slot);
        return item == null ? 0 : item.maxDurability();
    }
    @Override
    public int hotbarCount(int slot) {
        if (slot < 0 || slot >= 9) {
            return 0;
        }
        return slots[slot].count();
    }
    @Override
    public int selectedSlot() {
        return selectedSlot;
    }
    /**
     * A null or whitespace-only name falls back to "Player"; other names are stored trimmed.
     */
    @Override
    public void setPlayerName(String playerName) {
        String normalizedName = playerName == null ? "" : playerName.trim();
        this.playerName = normalizedName.isEmpty() ? "Player" : normalizedName;
    }
    /**
     * Indices outside the hotbar are ignored, so the selection stays valid.
     */
    @Override
    public void selectSlot(int slot) {
        if (slot >= 0 && slot < 9) {
            selectedSlot = slot;
        }
    }
    /**
     * Wraps around the nine hotbar slots: from slot 8 a positive rotation gives 0, and from slot 0
     * a negative one gives (0 + 8) % 9 = 8. Adding 9 before subtracting keeps the operand
     * non-negative.
     */
    @Override
    public void scroll(int wheelRotation) {
        if (wheelRotation > 0) {
            selectedSlot = (selectedSlot + 1) % 9;
        } else if (wheelRotation < 0) {
            selectedSlot = (selectedSlot + 9 - 1) % 9;
        }
    }
    /**
     * Moves the recipe list one row per event regardless of the rotation's size, clamped so the
     * last page stays full. With 10 filtered recipes and 6 visible rows the scroll stays within
     * 0-4.
     */
    @Override
    public void scrollOpen(int wheelRotation) {
        if (!recipeGuideOpen || wheelRotation == 0) {
            return;
        }
        int maximumScroll = Math.max(0, filteredRecipes().size() - recipeRowsVisible());
        recipeScroll = Math.max(0, Math.min(maximumScroll, recipeScroll + Integer.signum(wheelRotation)));
    }
    @Override
    public void setMousePosition(int mouseX, int mouseY) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;
    }
    /**
     * Serialises the slots with any cursor stack folded back in, so a save taken mid-drag does not
     * lose the carried items. Empty slots are written with an empty id and zero count.
     */
    public SavedSurvivalInventory snapshot() {
        ItemStack[] savedSlots = snapshotSlots();
        List<SavedItemStack> saved = new ArrayList<>(savedSlots.length);
        for (ItemStack stack : savedSlots) {
            saved.add(stack.isEmpty()
                    ? new SavedItemStack("", 0)
                    : new SavedItemStack(stack.item().id(), stack.count(), stack.damage()));
        }
        return new SavedSurvivalInventory(selectedSlot, saved);
    }
    /**
     * Replaces the whole inventory with a saved one. Entries whose item id is unknown or whose
     * count or damage fail ItemStack.isValid become empty slots, extra saved entries past 45 are
     * ignored, and the selected slot is clamped to 0-8.
     */
    public void restore(SavedSurvivalInventory savedInventory) {
        // Any carried stack is put back first so it is not left on the cursor over the restored
        // contents.
        cancelDrag();
        Arrays.fill(slots, ItemStack.empty());
        List<SavedItemStack> savedSlots = savedInventory.slots();
        for (int slot = 0; slot < Math.min(slots.length, savedSlots.size()); slot++) {
            SavedItemStack savedStack = savedSlots.get(slot);
            ItemDefinition item = ItemRegistry.find(savedStack.itemId()).orElse(null);
            if (ItemStack.isValid(item, savedStack.count(), savedStack.damage())) {
                slots[slot] = ItemStack.of(item, savedStack.count(), savedStack.damage());
            }
        }
        selectedSlot = Math.max(0, Math.min(9 - 1, savedInventory.selectedSlot()));
    }

    /**
     * Returns whether a complete amount can be added with the existing stacking rules.
     * Unlike {@link #addUpTo(ItemDefinition, int)}, this never changes state.
     */
    public boolean canAdd(ItemDefinition item, int count) {
        // Null items and non-positive counts count as trivially addable.
        if (item == null || count <= 0) {
            return true;
        }
        int remaining = count;
        // Only hotbar and storage (slots 0-35) are considered; the crafting grid never receives
        // added items.
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = slots[slot];
            if (stack.isEmpty() || !stack.item().equals(item)) {
                continue;
            }
            // First pass: free space in existing stacks of the same item. With a max stack of 64,
            // a stack of 60 leaves 4, so adding 10 leaves 6 for the empty-slot pass.
            remaining -= stack.availableSpace();
            if (remaining <= 0) {
                return true;
            }
        }
        // Second pass: each empty slot absorbs up to a full stack of the item.
        for (int slot = 0; slot < 36; slot++) {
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

    /** Adds only when the complete amount fits. */
    public boolean add(ItemDefinition item, int count) {
        if (!canAdd(item, count)) {
            return false;
        }
        return addUpTo(item, count) == count;
    }

    /** Counts ordinary inventory contents, excluding the crafting grid. */
    public int count(ItemDefinition item) {
        if (item == null) {
            return 0;
        }
        int total = 0;
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = slots[slot];
            if (!stack.isEmpty() && stack.item().equals(item)) {
                total += stack.count();
            }
        }
        return total;
    }

    /**
     * Removes a complete trade input and returns a complete output atomically. The whole
     * exchange is simulated before committing so a full inventory cannot lose the input item.
     */
    public boolean exchange(ItemDefinition costItem, int costCount,
                            ItemDefinition rewardItem, int rewardCount) {
        // Any missing item or non-positive count rejects the trade without touching the inventory.
        if (costItem == null || costCount <= 0 || rewardItem == null || rewardCount <= 0) {
            return false;
        }
        // Works on a copy; the real slots are overwritten only after both the removal and the
        // reward insertion succeed.
        ItemStack[] updated = Arrays.copyOf(slots, slots.length);
        int remainingCost = costCount;
        // Takes the cost from the earliest slots first: a cost of 3 over stacks of 2 and 5 empties
        // the first and leaves 4 in the second.
        for (int slot = 0; slot < 36 && remainingCost > 0; slot++) {
            ItemStack stack = updated[slot];
            if (!stack.isEmpty() && stack.item().equals(costItem)) {
                int consumed = Math.min(stack.count(), remainingCost);
                updated[slot] = stack.withCount(stack.count() - consumed);
                remainingCost -= consumed;
            }
        }
        // Fails when the inventory holds too few cost items or the reward does not fit into the
        // copy after the cost is removed.
        if (remainingCost > 0 || !addToSlots(updated, rewardItem, rewardCount)) {
            return false;
        }
        System.arraycopy(updated, 0, slots, 0, slots.length);
        return true;
    }

    /** Adds as much as fits and returns the amount inserted. */
    public int addUpTo(ItemDefinition item, int count) {
        // Wraps the pair in a new stack and delegates to the stack overload.
        return addUpTo(ItemStack.of(item, count));
    }

    /** Adds as much of the incoming stack as fits. The incoming stack is never modified. */
    public int addUpTo(ItemStack incoming) {
        if (incoming == null || incoming.isEmpty()) {
            return 0;
        }
        int remaining = incoming.count();
        for (int slot = 0; slot < 36 && remaining > 0; slot++) {
            ItemStack stack = slots[slot];
            // canMerge decides compatibility here, while canAdd and addToSlots compare items
            // directly.
            if (stack.isEmpty() || !stack.canMerge(incoming) || stack.availableSpace() == 0) {
                continue;
            }
            int moved = Math.min(remaining, stack.availableSpace());
            slots[slot] = stack.withCount(stack.count() + moved);
            remaining -= moved;
        }
        for (int slot = 0; slot < 36 && remaining > 0; slot++) {
            if (slots[slot].isEmpty()) {
                int moved = Math.min(remaining, incoming.item().maxStackSize());
                // New stacks are made from the incoming stack with withCount, so its other
                // properties carry over.
                slots[slot] = incoming.withCount(moved);
                remaining -= moved;
            }
        }
        // The inserted amount; it is less than the incoming count only when slots 0-35 ran out of
        // room.
        return incoming.count() - remaining;
    }

    /**
     * Same two-pass fill as addUpTo but applied to a caller-owned array and building fresh stacks
     * with ItemStack.of; returns whether everything fit, leaving any partial insert in the array
     * for the caller to discard.
     */
    private static boolean addToSlots(ItemStack[] targetSlots, ItemDefinition item, int count) {
        int remaining = count;
        for (int slot = 0; slot < 36 && remaining > 0; slot++) {
            ItemStack stack = targetSlots[slot];
            if (!stack.isEmpty() && stack.item().equals(item) && stack.availableSpace() != 0) {
                int moved = Math.min(remaining, stack.availableSpace());
                targetSlots[slot] = stack.withCount(stack.count() + moved);
                remaining -= moved;
            }
        }
        for (int slot = 0; slot < 36 && remaining > 0; slot++) {
            if (targetSlots[slot].isEmpty()) {
                int moved = Math.min(remaining, item.maxStackSize());
                targetSlots[slot] = ItemStack.of(item, moved);
                remaining -= moved;
            }
        }
        return remaining == 0;
    }
    /** Consumes from the selected hotbar slot only if the requested item is there. */
    public boolean consumeSelected(ItemDefinition expectedItem, int count) {
        return !consumeFromSlot(selectedSlot, expectedItem, count).isEmpty();
    }
    /**
     * Consumes from a specific slot and returns the exact stack consumed, or an empty stack
     * when the slot does not hold enough of the expected item.
     */
    public ItemStack consumeFromSlot(int slot, ItemDefinition expectedItem, int count) {
        if (slot < 0 || slot >= slots.length || count <= 0) {
            return ItemStack.empty();
        }
        ItemStack stack = slots[slot];
        if (count <= 0) {
            return ItemStack.empty();
        }
        if (stack.isEmpty() || !stack.item().equals(expectedItem) || stack.count() < count) {
            return ItemStack.empty();
        }
        slots[slot] = stack.withCount(stack.count() - count);
        // Returns the slot's original stack resized to the amount taken, so the caller sees what
        // was removed.
        return stack.withCount(count);
    }
    public ItemStack selectedStack() {
        return slots[selectedSlot];
    }
    /** Applies tool wear to the selected stack. */
    public boolean damageSelectedTool(int amount) {
        ItemStack selected = slots[selectedSlot];
        if (selected.isEmpty() || !selected.item().damageable() || amount <= 0) {
            return false;
        }
        slots[selectedSlot] = selected.damageBy(amount);
        return true;
    }
    /** Crafts one recipe from the 3x3 grid, taking one item from each used input slot. */
    public boolean craft(String recipeId) {
        CraftingRecipe recipe = RecipeRegistry.find(recipeId).orElse(null);
        ItemStack[] grid = craftingGrid();
        if (recipe == null || !recipe.matches(grid) || !canAdd(recipe.outputItem(), recipe.outputCount())) {
            return false;
        }

        int[] consumedSlots = recipe.consumedSlots(grid);
        if (consumedSlots.length == 0) {
            return false;
        }
        for (int gridSlot : consumedSlots) {
            // Recipe grid positions 0-8 map onto inventory slots 36-44, row by row.
            int inventorySlot = 36 + gridSlot;
            ItemStack stack = slots[inventorySlot];
            if (stack.isEmpty()) {
                return false;
            }
            // Each used grid slot loses exactly one item, whatever the recipe's ingredient count.
            slots[inventorySlot] = stack.withCount(stack.count() - 1);
        }
        return addUpTo(recipe.outputItem(), recipe.outputCount()) == recipe.outputCount();
    }
    /** Crafts one repetition from the inventory. */
    public boolean craftFromInventory(String recipeId) {
        CraftingRecipe recipe = RecipeRegistry.find(recipeId).orElse(null);
        if (recipe == null) {
            return false;
        }
        ItemStack[] crafted = recipe.craftFromInventory(slots, 36);
        if (crafted == null) {
            return false;
        }
        System.arraycopy(crafted, 0, slots, 0, slots.length);
        return true;
    }

    /** Returns and clears the pending craft request. */
    public CraftRequest takeCraftRequest() {
        CraftRequest craftRequest = pendingCraftRequest;
        pendingCraftRequest = null;
        return craftRequest;
    }
    public void openContainer(BlockContainerSnapshot snapshot) {
        openContainer(snapshot, "");
    }
    /**
     * Ignores a snapshot whose slot list length differs from the container type's slot count,
     * because stacksFrom and the slot layouts index by that count.
     */
    public void openContainer(BlockContainerSnapshot snapshot, String title) {
        if (snapshot == null || snapshot.slots().size() != snapshot.type().slots()) {
            return;
        }
        // Returns any carried stack before containerSlots is replaced, so an item from a previous
        // container cannot land in the new one.
        cancelDrag();
        openContainer = snapshot;
        openContainerTitle = title == null ? "" : title.trim();
        containerSlots = stacksFrom(snapshot);
        containerDirty = false;
        containerBaseline = snapshot;
        // The current player inventory becomes the baseline paired with the container, used by
        // later edits and rollbacks.
        containerBaselineInventory = snapshot();
        recipeGuideOpen = false;
    }

    /** Applies a fresh container snapshot while the same panel is open and no edit is pending. */
    public void refreshContainer(BlockContainerSnapshot snapshot) {
        if (snapshot == null || openContainer == null
                || !snapshot.position().equals(openContainer.position())
                || snapshot.type() != openContainer.type()
                || !cursorStack.isEmpty() || containerDirty) {
            return;
        }
        openContainer = snapshot;
        containerSlots = stacksFrom(snapshot);
        containerDirty = false;
        containerBaseline = snapshot;
        containerBaselineInventory = snapshot();
    }
    /**
     * cancelDrag runs before containerSlots is cleared so an item taken from the container can
     * still go back to its source slot.
     */
    public void closeContainer() {
        cancelDrag();
        openContainer = null;
        openContainerTitle = "";
        containerBaseline = null;
        containerBaselineInventory = null;
        containerSlots = new ItemStack[0];
        containerDirty = false;
    }
    public boolean containerOpen() {
        return openContainer != null;
    }

    /** Whether the player is currently carrying a stack on the cursor. */
    public boolean hasCursorStack() {
        return !cursorStack.isEmpty();
    }
    public BlockPosition openContainerPosition() {
        return openContainer == null ? null : openContainer.position();
    }

    /**
     * Returns null when there is nothing new to send. The baseline is not advanced here;
     * acknowledgeContainerEdit does that once the other side confirms. The inventory at send time
     * is remembered so that acknowledgement can pair it with the confirmed container.
     */
    public ContainerEdit takeContainerEdit() {
        if (!containerDirty || openContainer == null) {
            return null;
        }
        containerDirty = false;
        sentEditInventory = snapshot();
        return new ContainerEdit(containerSnapshot(), containerBaseline, containerBaselineInventory);
    }

    /**
     * Snapshots for a different position or container type are ignored.
     */
    public void acknowledgeContainerEdit(BlockContainerSnapshot snapshot) {
        if (snapshot == null || openContainer == null || !snapshot.position().equals(openContainer.position())
                || snapshot.type() != openContainer.type()) {
            return;
        }
        if (containerDirty) {
            // A newer local change is still unsent, so the open view and its pending edit stay.
            containerBaseline = snapshot;
            if (sentEditInventory != null) {
                containerBaselineInventory = sentEditInventory;
            }
            return;
        }
        // With no newer local change, the confirmed state replaces the view and becomes the new
        // baseline.
        openContainer = snapshot;
        containerSlots = stacksFrom(snapshot);
        containerDirty = false;
        containerBaseline = snapshot;
        containerBaselineInventory = snapshot();
    }

    /**
     * Puts the player inventory back to its baseline; restore cancels any drag first. The
     * container view is only replaced when the current snapshot is for the same block and type;
     * otherwise the local container slots stay as they are, but the dirty flag is cleared either
     * way.
     */
    public void rollbackContainerEdit(BlockContainerSnapshot current) {
        if (containerBaselineInventory != null) {
            restore(containerBaselineInventory);
        }
        if (current != null && openContainer != null && current.position().equals(openContainer.position())
                && current.type() == openContainer.type()) {
            openContainer = current;
            containerSlots = stacksFrom(current);
            containerBaseline = current;
            containerBaselineInventory = snapshot();
        }
        containerDirty = false;
    }
    public DroppedStack takeDroppedStack() {
        DroppedStack droppedStack = pendingDroppedStack;
        pendingDroppedStack = null;
        return droppedStack;
    }

    /**
     * Removes every inventory item, including a stack carried on the cursor, and returns
     * them as dropped stacks.
     */
    public List<DroppedStack> drainCarriedItems() {
        // Uses snapshotSlots so a stack on the cursor is included; each dropped entry keeps its
        // slot index 0-44, including crafting-grid slots.
        ItemStack[] carried = snapshotSlots();
        List<DroppedStack> dropped = new ArrayList<>();
        for (int slot = 0; slot < carried.length; slot++) {
            if (!carried[slot].isEmpty()) {
                dropped.add(new DroppedStack(slot, carried[slot]));
            }
        }
        Arrays.fill(slots, ItemStack.empty());
        cursorStack = ItemStack.empty();
        dragSourceSlot = -1;
        // Pending drop and craft requests are discarded along with the contents.
        pendingDroppedStack = null;
        pendingCraftRequest = null;
        // Returns an unmodifiable copy of the list.
        return List.copyOf(dropped);
    }

    @Override

    public void draw(Graphics2D graphics, int width, int height, TexturePack texturePack) {
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        VoxelUiTheme.drawDimOverlay(graphics, width, height, 158);
        Rectangle panel = panelRect(width, height);
        VoxelUiTheme.drawPanel(graphics, panel, VoxelUiTheme.ORANGE);
        // Falls back to the default title only when no container is open; containers use the given
        // or type-based title.
        VoxelUiTheme.drawTitle(graphics, openContainer == null
                        ? "Survival Inventory"
                        : displayedContainerTitle(), panel.x + 28, panel.y + 40,
                VoxelUiTheme.ORANGE);
        if (openContainer == null) {
            drawPlayerPreview(graphics, panel);
            drawCrafting(graphics, width, height, texturePack);
        } else {
            drawContainer(graphics, width, height, texturePack);
        }
        drawStorage(graphics, width, height, texturePack);
        drawHotbar(graphics, width, height, texturePack);
        if (recipeGuideOpen && openContainer == null) {
            drawRecipeGuide(graphics, width, height, texturePack);
        }
        // Tooltips are only shown when nothing is carried, so the carried icon is never covered.
        if (cursorStack.isEmpty()) {
            ItemTooltipRenderer.draw(graphics, hoveredStack(width, height), mouseX, mouseY, width, height);
        }
        if (!cursorStack.isEmpty()) {
            // The 48-pixel icon is offset by half its size so it is centred on the pointer.
            texturePack.drawItemIcon(graphics, cursorStack.item(), mouseX - 24, mouseY - 24, 48);
            drawCount(graphics, cursorStack.count(), mouseX + 18, mouseY + 22);
        }
    }

    @Override

    public void handleMousePressed(int x, int y, int width, int height, int button) {
        setMousePosition(x, y);
        if (recipeGuideOpen && openContainer == null) {
            handleRecipeGuideClick(x, y, width, height, button);
            return;
        }
        // Opening the guide resets the scroll, selects a visible recipe and returns any carried
        // stack.
        if (button == MouseEvent.BUTTON1 && openContainer == null && recipeGuideButtonRect(width, height).contains(x, y)) {
            recipeGuideOpen = true;
            recipeScroll = 0;
            selectFirstFilteredRecipe();
            cancelDrag();
            return;
        }
        // Clicking the output only queues a grid craft request when a recipe matches and nothing
        // is carried.
        if (button == MouseEvent.BUTTON1 && openContainer == null && cursorStack.isEmpty()
                && craftingOutputRect(width, height).contains(x, y)) {
            currentRecipe().ifPresent(recipe -> pendingCraftRequest = new CraftRequest(recipe.id(), false));
            return;
        }
        if (button == MouseEvent.BUTTON1 && openContainer != null
                && openContainer.type() == ContainerType.COLOR_STATION
                && cursorStack.isEmpty()) {
            int colorOption = colorOptionAt(x, y, width, height);
            if (colorOption >= 0) {
                selectColorOption(colorOption);
                return;
            }
        }
        int slot = slotAt(x, y, width, height);
        if (slot < 0) {
            return;
        }
        // Clicking any hotbar slot also makes it the selected slot.
        if (slot < 9) {
            selectedSlot = slot;
        }
        if (button == MouseEvent.BUTTON1) {
            ItemStack stack = stackAt(slot);
            // A left press lifts the whole stack onto the cursor and records its source for later
            // returns.
            if (cursorStack.isEmpty() && !stack.isEmpty()) {
                cursorStack = stack;
                setStackAt(slot, ItemStack.empty());
                dragSourceSlot = slot;
            }
        } else if (button == MouseEvent.BUTTON3) {
            handleRightClick(slot);
        }
    }
    @Override

    public void handleMouseDragged(int x, int y, int width, int height) {
        setMousePosition(x, y);
    }
    @Override

    public void handleMouseReleased(int x, int y, int width, int height, int button) {
        setMousePosition(x, y);
        if (button != MouseEvent.BUTTON1 || cursorStack.isEmpty()) {
            return;
        }
        int targetSlot = slotAt(x, y, width, height);
        if (targetSlot < 0) {
            if (!panelRect(width, height).contains(x, y)) {
                if (isContainerSlot(dragSourceSlot)) {
                    // Items taken from a container go back instead of being dropped.
                    cancelDrag();
                } else {
                    // The drop carries the source slot index, which may be a player slot 0-44.
                    pendingDroppedStack = new DroppedStack(dragSourceSlot, cursorStack);
                    finishDrag();
                }
            } else {
                cancelDrag();
            }
            return;
        }
        // Over a slot, placeCursorStack decides between placing, merging, swapping and returning.
        placeCursorStack(targetSlot);
    }
    @Override

    public void cancelDrag() {
        if (!cursorStack.isEmpty()) {
            restoreCursorStack();
        }
        cursorStack = ItemStack.empty();
        dragSourceSlot = -1;
    }

    /**
     * With an empty cursor, takes half the stack rounded up: 5 gives 3 on the cursor and 2 left, 1
     * gives 1 and leaves the slot empty. With a carried stack, places a single item into an empty
     * slot or a mergeable one with room, subject to the container placement rules.
     */
    private void handleRightClick(int slot) {
        ItemStack target = stackAt(slot);
        if (cursorStack.isEmpty()) {
            if (target.isEmpty()) {
                return;
            }
            int taken = (target.count() + 1) / 2;
            cursorStack = target.withCount(taken);
            setStackAt(slot, target.withCount(target.count() - taken));
            dragSourceSlot = slot;
            return;
        }
        if (!canPlaceStack(slot, cursorStack)) {
            return;
        }
        if (target.isEmpty()) {
            setStackAt(slot, cursorStack.withCount(1));
            cursorStack = cursorStack.withCount(cursorStack.count() - 1);
        } else if (target.canMerge(cursorStack) && target.availableSpace() > 0) {
            setStackAt(slot, target.withCount(target.count() + 1));
            cursorStack = cursorStack.withCount(cursorStack.count() - 1);
        }
        // The drag source is only forgotten once the last carried item has been placed.
        if (cursorStack.isEmpty()) {
            dragSourceSlot = -1;
        }
    }

    /**
     * Dropping back onto the now-empty source slot simply returns the stack there.
     */
    private void placeCursorStack(int targetSlot) {
        ItemStack target = stackAt(targetSlot);
        if (targetSlot == dragSourceSlot && target.isEmpty()) {
            setStackAt(targetSlot, cursorStack);
            finishDrag();
            return;
        }
        // Container slots that reject the item send it back to where it came from.
        if (!canPlaceStack(targetSlot, cursorStack)) {
            restoreCursorStack();
            finishDrag();
        } else if (target.isEmpty()) {
            setStackAt(targetSlot, cursorStack);
            finishDrag();
        } else if (target.canMerge(cursorStack)) {
            // Moves what fits: carrying 40 onto a stack of 50 with a max of 64 moves 14 and sends
            // the remaining 26 back.
            int moved = Math.min(cursorStack.count(), target.availableSpace());
            setStackAt(targetSlot, target.withCount(target.count() + moved));
            cursorStack = cursorStack.withCount(cursorStack.count() - moved);
            if (!cursorStack.isEmpty()) {
                // Merging does not swap; the carried remainder goes back.
                restoreCursorStack();
            }
            finishDrag();
        } else if (dragSourceSlot >= 0 && stackAt(dragSourceSlot).isEmpty()
                && canPlaceStack(dragSourceSlot, target)) {
            setStackAt(dragSourceSlot, target);
            setStackAt(targetSlot, cursorStack);
            finishDrag();
        } else {
            restoreCursorStack();
            finishDrag();
        }
    }

    /**
     * Tries, in order: the drag source (empty, or mergeable with room for the whole stack), any
     * player slot that can take the whole stack, then the first empty player slot. The two loops
     * cover slots 0-44, so a container slot is only refilled as the drag source. If nothing fits,
     * the stack stays on the cursor.
     */
    private void restoreCursorStack() {
        if (cursorStack.isEmpty()) {
            return;
        }
        // Preserve the user's object when its original drag source is still free.
        if (dragSourceSlot >= 0) {
            ItemStack source = stackAt(dragSourceSlot);
            if (source.isEmpty()) {
                setStackAt(dragSourceSlot, cursorStack);
                cursorStack = ItemStack.empty();
                return;
            }
            if (source.canMerge(cursorStack) && source.availableSpace() >= cursorStack.count()) {
                setStackAt(dragSourceSlot, source.withCount(source.count() + cursorStack.count()));
                cursorStack = ItemStack.empty();
                return;
            }
        }
        for (int slot = 0; slot < slots.length; slot++) {
            ItemStack target = slots[slot];
            if (!target.isEmpty() && target.canMerge(cursorStack)
                    && target.availableSpace() >= cursorStack.count()) {
                slots[slot] = target.withCount(target.count() + cursorStack.count());
                cursorStack = ItemStack.empty();
                return;
            }
        }
        for (int slot = 0; slot < slots.length; slot++) {
            if (slots[slot].isEmpty()) {
                slots[slot] = cursorStack;
                cursorStack = ItemStack.empty();
                return;
            }
        }
    }

    /**
     * Clears the cursor without returning anything, so callers must already have placed or queued
     * the carried items.
     */
    private void finishDrag() {
        cursorStack = ItemStack.empty();
        dragSourceSlot = -1;
    }

    /**
     * Builds a copy of the slots with the carried stack folded in by the same order as
     * restoreCursorStack, except that a container drag source is skipped and no partial merge into
     * other slots is tried. The live slots are not changed.
     */
    private ItemStack[] snapshotSlots() {
        ItemStack[] saved = Arrays.copyOf(slots, slots.length);
        if (cursorStack.isEmpty()) {
            return saved;
        }
        if (dragSourceSlot >= 0 && !isContainerSlot(dragSourceSlot)) {
            ItemStack source = saved[dragSourceSlot];
            if (source.isEmpty()) {
                saved[dragSourceSlot] = cursorStack;
                return saved;
            }
            if (source.canMerge(cursorStack) && source.availableSpace() >= cursorStack.count()) {
                saved[dragSourceSlot] = source.withCount(source.count() + cursorStack.count());
                return saved;
            }
        }
        for (int slot = 0; slot < saved.length; slot++) {
            if (saved[slot].isEmpty()) {
                saved[slot] = cursorStack;
                return saved;
            }
        }
        return saved;
    }

    /**
     * Draws the player model in a left-side frame with its head turned towards the pointer.
     */
    private void drawPlayerPreview(Graphics2D graphics, Rectangle panel) {
        int x = panel.x + 28;
        int y = panel.y + 62;
        int previewWidth = 220;
        int previewHeight = panel.height - 100;
        VoxelUiTheme.drawPanel(graphics,
                new Rectangle(x, y, previewWidth, previewHeight), VoxelUiTheme.BLUE);
        // Scale is the frame height over 42, clamped to 3-5: a 490-pixel frame gives 11, clamped
        // to 5, so the 32-unit model is 160 pixels tall.
        int modelScale = Math.max(3, Math.min(5, previewHeight / 42));
        int modelHeight = 32 * modelScale;
        // Head angles are the pointer's offset from a point at the horizontal centre and 30% down
        // the frame, divided by about half the frame's size, so values near ±1 mean the pointer is
        // near the frame edge.
        double headLookX = (mouseX - (x + previewWidth / 2.0)) / (previewWidth * 0.48);
        double headLookY = (mouseY - (y + previewHeight * 0.30)) / (previewHeight * 0.36);
        skinRenderer.drawPlayerModel(graphics, x + previewWidth / 2,
                y + (previewHeight - modelHeight) / 2 + 4, modelScale,
                headLookX, headLookY, false, 0);
        graphics.setFont(new Font("SansSerif", Font.BOLD, 14));
        graphics.setColor(new Color(232, 232, 232));
        graphics.drawString(playerName, x + 12, y + 22);
    }

    /**
     * Storage index i is drawn from array slot 9 + i, three rows of nine.
     */
    private void drawStorage(Graphics2D graphics, int width, int height, TexturePack texturePack) {
        Rectangle panel = panelRect(width, height);
        graphics.setFont(new Font("SansSerif", Font.BOLD, 16));
        graphics.setColor(VoxelUiTheme.TEXT);
        graphics.drawString("Inventory", panel.x + 278, panel.y + 274);
        for (int index = 0; index < STORAGE_SLOTS; index++) {
            int slotIndex = 9 + index;
            drawStackSlot(graphics, storageSlotRect(width, height, index),
                    slots[slotIndex], false, texturePack);
        }
    }

    /**
     * The selected hotbar slot is drawn highlighted.
     */
    private void drawHotbar(Graphics2D graphics, int width, int height, TexturePack texturePack) {
        Rectangle panel = panelRect(width, height);
        graphics.setFont(new Font("SansSerif", Font.BOLD, 16));
        graphics.setColor(VoxelUiTheme.TEXT);
        graphics.drawString("Hotbar", panel.x + 278, panel.y + 480);
        for (int slot = 0; slot < 9; slot++) {
            drawStackSlot(graphics, hotbarSlotRect(width, height, slot),
                    slots[slot], slot == selectedSlot, texturePack);
        }
    }

    /**
     * Icons, counts and durability bars are only drawn for non-empty stacks.
     */
    private static void drawStackSlot(Graphics2D graphics, Rectangle slot, ItemStack stack,
                                      boolean selected, TexturePack texturePack) {
        VoxelUiTheme.drawSlot(graphics, slot, selected);
        if (!stack.isEmpty()) {
            texturePack.drawItemIcon(graphics, stack.item(), slot.x + 7, slot.y + 5, 42);
            drawCount(graphics, stack.count(), slot.x + slot.width - 5, slot.y + slot.height - 5);
            drawDurability(graphics, stack, slot);
        }
    }

    /**
     * Bar length and colour follow remaining over maximum durability, with at least one filled
     * pixel. For a 54-pixel slot the bar is 44 wide; a ratio of 0.25 fills 11 pixels with red 191
     * and green 55.
     */
    private static void drawDurability(Graphics2D graphics, ItemStack stack, Rectangle slot) {
        if (stack.isEmpty() || !stack.item().damageable()) {
            return;
        }
        double ratio = (double) stack.remainingDurability() / stack.item().maxDurability();
        int barWidth = slot.width - 10;
        int filledWidth = Math.max(1, (int) Math.round(barWidth * ratio));
        int red = (int) Math.round(255 * (1.0 - ratio));
        int green = (int) Math.round(220 * ratio);
        int y = slot.y + slot.height - 7;
        graphics.setColor(new Color(24, 24, 24, 225));
        graphics.fillRect(slot.x + 5, y, barWidth, 4);
        graphics.setColor(new Color(red, green, 48));
        graphics.fillRect(slot.x + 5, y, filledWidth, 3);
    }

    /**
     * Counts of one or less are hidden; the text is right-aligned at rightX with a dark copy one
     * pixel down and right as a shadow.
     */
    private static void drawCount(Graphics2D graphics, int count, int rightX, int baselineY) {
        if (count <= 1) {
            return;
        }
        String text = Integer.toString(count);
        graphics.setFont(new Font("SansSerif", Font.BOLD, 13));
        int textWidth = graphics.getFontMetrics().stringWidth(text);
        graphics.setColor(new Color(0, 0, 0, 210));
        graphics.drawString(text, rightX - textWidth + 1, baselineY + 1);
        graphics.setColor(Color.WHITE);
        graphics.drawString(text, rightX - textWidth, baselineY);
    }

    /**
     * Each container type has its own layout; the switch covers every type listed in
     * containerTitle.
     */
    private void drawContainer(Graphics2D graphics, int width, int height, TexturePack texturePack) {
        if (openContainer == null) {
            return;
        }
        panelRect(width, height);
        graphics.setFont(new Font("SansSerif", Font.BOLD, 16));
        graphics.setColor(VoxelUiTheme.TEXT);
        switch (openContainer.type()) {
            case CHEST, BARREL -> drawChestContainer(graphics, width, height, texturePack);
            case FURNACE -> drawFurnaceContainer(graphics, width, height, texturePack);
            case SPINNING_WHEEL -> drawSpinningWheelContainer(graphics, width, height, texturePack);
            case COLOR_STATION -> drawColorStationContainer(graphics, width, height, texturePack);
        }
    }

    private void drawChestContainer(Graphics2D graphics, int width, int height, TexturePack texturePack) {
        Rectangle panel = panelRect(width, height);
        graphics.drawString("Storage", panel.x + 278, panel.y + 72);
        for (int slot = 0; slot < containerSlots.length; slot++) {
            drawStackSlot(graphics, containerSlotRect(width, height, slot),
                    containerSlots[slot], false, texturePack);
        }
    }

    /**
     * Slot 0 is the input, 1 the fuel and 2 the output; the progress bar shows the snapshot's cook
     * progress.
     */
    private void drawFurnaceContainer(Graphics2D graphics, int width, int height, TexturePack texturePack) {
        Rectangle panel = panelRect(width, height);
        graphics.drawString("Smelting", panel.x + 278, panel.y + 72);
        drawStackSlot(graphics, containerSlotRect(width, height, 0), containerSlots[0], false, texturePack);
        drawStackSlot(graphics, containerSlotRect(width, height, 1), containerSlots[1], false, texturePack);
        drawStackSlot(graphics, containerSlotRect(width, height, 2), containerSlots[2], false, texturePack);

        Rectangle input = containerSlotRect(width, height, 0);
        Rectangle fuel = containerSlotRect(width, height, 1);
        Rectangle output = containerSlotRect(width, height, 2);
        graphics.setFont(new Font("SansSerif", Font.PLAIN, 12));
        graphics.setColor(VoxelUiTheme.MUTED_TEXT);
        graphics.drawString("Input", input.x - 37, input.y + 32);
        graphics.drawString("Fuel", fuel.x - 34, fuel.y + 32);
        graphics.drawString("Bars", output.x + output.width + 10, output.y + 32);

        int arrowX = input.x + input.width + 48;
        int arrowY = input.y + 16;
        VoxelUiTheme.drawProgress(graphics, new Rectangle(arrowX, arrowY, 88, 22),
                openContainer.cookProgress(), VoxelUiTheme.ORANGE);
        graphics.setFont(new Font("SansSerif", Font.BOLD, 24));
        graphics.setColor(VoxelUiTheme.TEXT);
        graphics.drawString("→", arrowX + 94, arrowY + 21);
        // The flame grows upward from the bottom of a 30-pixel gauge: a burn-to-fuel ratio of 0.25
        // gives round(7.5) = 8 pixels. A non-positive fuel time shows an empty gauge and avoids
        // dividing by it.
        double fuelRatio = openContainer.fuelSeconds() <= 0
                ? 0 : Math.min(1, openContainer.burnSeconds() / openContainer.fuelSeconds());
        int flameHeight = (int) Math.round(30 * fuelRatio);
        graphics.setColor(new Color(96, 78, 62));
        graphics.fillRoundRect(fuel.x + fuel.width + 15, fuel.y + 12, 20, 30, 5, 5);
        graphics.setColor(new Color(255, 125, 30));
        graphics.fillRoundRect(fuel.x + fuel.width + 15, fuel.y + 42 - flameHeight,
                20, flameHeight, 5, 5);
    }

    /**
     * Spinning wheel and colour station share a two-slot layout: slot 0 input, slot 1 output.
     */
    private void drawSpinningWheelContainer(Graphics2D graphics, int width, int height,
                                            TexturePack texturePack) {
        Rectangle panel = panelRect(width, height);
        graphics.drawString("Spin Flax into Wool", panel.x + 278, panel.y + 72);
        drawTextileSlots(graphics, width, height, texturePack);
        Rectangle input = containerSlotRect(width, height, 0);
        Rectangle output = containerSlotRect(width, height, 1);
        drawProcessProgress(graphics, input, openContainer.cookProgress(), new Color(94, 143, 190));
        graphics.setFont(new Font("SansSerif", Font.PLAIN, 12));
        graphics.setColor(VoxelUiTheme.MUTED_TEXT);
        graphics.drawString("3 Flax", input.x - 54, input.y + 32);
        graphics.drawString("White Wool", output.x + output.width + 10, output.y + 32);
    }

    /**
     * The output label shows the wool for the snapshot's selected option, which selectColorOption
     * changes locally.
     */
    private void drawColorStationContainer(Graphics2D graphics, int width, int height,
                                           TexturePack texturePack) {
        Rectangle panel = panelRect(width, height);
        graphics.drawString("Choose a Wool Color", panel.x + 278, panel.y + 72);
        drawTextileSlots(graphics, width, height, texturePack);
        Rectangle input = containerSlotRect(width, height, 0);
        Rectangle output = containerSlotRect(width, height, 1);
        drawProcessProgress(graphics, input, openContainer.cookProgress(), new Color(177, 92, 181));
        graphics.setFont(new Font("SansSerif", Font.PLAIN, 12));
        graphics.setColor(VoxelUiTheme.MUTED_TEXT);
        graphics.drawString("Any Wool", input.x - 56, input.y + 32);
        BlockType selectedWool = BlockType.woolByColorIndex(openContainer.selectedOption());
        graphics.drawString(selectedWool.displayName(), output.x + output.width + 10, output.y + 32);

        // Draws 16 swatches in two rows of eight; the selected one gets a thick yellow border.
        for (int color = 0; color < 16; color++) {
            Rectangle option = colorOptionRect(width, height, color);
            BlockType wool = BlockType.woolByColorIndex(color);
            graphics.setColor(new Color(wool.woolColor()));
            graphics.fillRoundRect(option.x, option.y, option.width, option.height, 5, 5);
            graphics.setStroke(new BasicStroke(color == openContainer.selectedOption() ? 3f : 1f));
            graphics.setColor(color == openContainer.selectedOption()
                    ? new Color(255, 236, 117) : new Color(58, 58, 58));
            graphics.drawRoundRect(option.x, option.y, option.width, option.height, 5, 5);
        }
        // The stroke is reset because the graphics object is shared with later drawing.
        graphics.setStroke(new BasicStroke(1f));
    }

    private void drawTextileSlots(Graphics2D graphics, int width, int height, TexturePack texturePack) {
        drawStackSlot(graphics, containerSlotRect(width, height, 0), containerSlots[0], false, texturePack);
        drawStackSlot(graphics, containerSlotRect(width, height, 1), containerSlots[1], false, texturePack);
    }

    /**
     * Draws the same 88 by 22 progress bar and arrow placement the furnace uses.
     */
    private void drawProcessProgress(Graphics2D graphics, Rectangle input,
                                     double progress, Color progressColor) {
        int arrowX = input.x + input.width + 48;
        int arrowY = input.y + 16;
        VoxelUiTheme.drawProgress(graphics, new Rectangle(arrowX, arrowY, 88, 22),
                progress, progressColor);
        graphics.setFont(new Font("SansSerif", Font.BOLD, 24));
        graphics.setColor(VoxelUiTheme.TEXT);
        graphics.drawString("→", arrowX + 94, arrowY + 21);
    }

    /**
     * Lists the filtered recipes on the left, coloured by whether the inventory can craft them,
     * and a preview of the selected recipe on the right.
     */
    private void drawRecipeGuide(Graphics2D graphics, int width, int height, TexturePack texturePack) {
        Rectangle guide = recipeGuideRect(width, height);
        VoxelUiTheme.drawPanel(graphics, guide, VoxelUiTheme.GREEN);
        graphics.setFont(new Font("SansSerif", Font.BOLD, 22));
        graphics.setColor(VoxelUiTheme.TEXT);
        graphics.drawString("Crafting Guide", guide.x + 18, guide.y + 30);
        drawButton(graphics, recipeGuideCloseRect(width, height), "Close", new Color(104, 84, 84));

        for (RecipeFilter filter : RecipeFilter.values()) {
            drawButton(graphics, recipeFilterRect(width, height, filter), filter.label,
                    filter == recipeFilter ? new Color(77, 121, 90) : new Color(96, 104, 108));
        }

        List<CraftingRecipe> recipes = filteredRecipes();
        int visibleRows = recipeRowsVisible();
        // Clamps the first row so the last page stays full: with 10 recipes and 6 rows it never
        // exceeds 4.
        int start = Math.min(recipeScroll, Math.max(0, recipes.size() - visibleRows));
        for (int row = 0; row < visibleRows && start + row < recipes.size(); row++) {
            CraftingRecipe recipe = recipes.get(start + row);
            Rectangle recipeRow = recipeRowRect(width, height, row);
            boolean craftable = canCraftFromInventory(recipe);
            boolean selected = recipe.id().equals(selectedRecipeId);
            VoxelUiTheme.drawRow(graphics, recipeRow, selected, recipeRow.contains(mouseX, mouseY),
                    craftable ? VoxelUiTheme.GREEN : VoxelUiTheme.RED);
            texturePack.drawItemIcon(graphics, recipe.outputItem(), recipeRow.x + 6, recipeRow.y + 5, 42);
            graphics.setFont(new Font("SansSerif", Font.BOLD, 13));
            graphics.setColor(VoxelUiTheme.TEXT);
            graphics.drawString(recipe.outputItem().displayName(), recipeRow.x + 55, recipeRow.y + 24);
            graphics.setFont(new Font("SansSerif", Font.PLAIN, 11));
            graphics.setColor(craftable ? new Color(112, 232, 159) : new Color(255, 138, 128));
            graphics.drawString(craftable ? "Ready to craft" : "Missing materials",
                    recipeRow.x + 55, recipeRow.y + 42);
        }

        // selectedGuideRecipe may change the selection here if the previous one is no longer in
        // the filtered list.
        CraftingRecipe selected = selectedGuideRecipe().orElse(null);
        Rectangle preview = recipePreviewRect(width, height);
        VoxelUiTheme.drawPanel(graphics, preview, VoxelUiTheme.BLUE);
        if (selected == null) {
            graphics.setFont(new Font("SansSerif", Font.PLAIN, 14));
            graphics.drawString("No recipes match this filter.", preview.x + 16, preview.y + 28);
            return;
        }

        graphics.setFont(new Font("SansSerif", Font.BOLD, 17));
        graphics.setColor(VoxelUiTheme.TEXT);
        graphics.drawString(selected.outputItem().displayName(), preview.x + 16, preview.y + 28);

        // The 3x3 ingredient preview uses 44-pixel slots with a 48-pixel stride;
        // hoveredRecipeGuideStack repeats this geometry for tooltips.
        int patternX = preview.x + 18;
        int patternY = preview.y + 52;
        int previewSlotSize = 44;
        int previewGap = 4;
        for (int gridY = 0; gridY < 3; gridY++) {
            for (int gridX = 0; gridX < 3; gridX++) {
                Rectangle slot = new Rectangle(
                        patternX + gridX * (previewSlotSize + previewGap),
                        patternY + gridY * (previewSlotSize + previewGap),
                        previewSlotSize, previewSlotSize);
                ItemStack ingredientStack = recipeIngredientStack(selected, gridX, gridY);
                drawStackSlot(graphics, slot, ingredientStack, false, texturePack);
            }
        }
        graphics.setFont(new Font("SansSerif", Font.BOLD, 30));
        graphics.drawString("→", patternX + 154, patternY + 83);
        texturePack.drawItemIcon(graphics, selected.outputItem(),
                patternX + 194, patternY + 49, 54);
        if (selected.outputCount() > 1) {
            drawCount(graphics, selected.outputCount(), patternX + 248, patternY + 103);
        }

        boolean craftable = canCraftFromInventory(selected);
        drawButton(graphics, recipeCraftButtonRect(width, height),
                craftable ? "Craft" : "Missing Materials",
                craftable ? new Color(66, 146, 88) : new Color(118, 118, 118));
        graphics.setFont(new Font("SansSerif", Font.PLAIN, 12));
        graphics.setColor(VoxelUiTheme.MUTED_TEXT);
        graphics.drawString("Materials are taken from your inventory automatically.",
                preview.x + 16, preview.y + preview.height - 18);
    }

    /**
     * Only the left button acts. Close, filter buttons, rows and the craft button are checked in
     * that order, so the first hit wins.
     */
    private void handleRecipeGuideClick(int x, int y, int width, int height, int button) {
        if (button != MouseEvent.BUTTON1) {
            return;
        }
        if (recipeGuideCloseRect(width, height).contains(x, y)) {
            recipeGuideOpen = false;
            return;
        }
        for (RecipeFilter filter : RecipeFilter.values()) {
            if (recipeFilterRect(width, height, filter).contains(x, y)) {
                // Changing the filter resets scrolling and keeps the selection only if the recipe
                // still passes the filter.
                recipeFilter = filter;
                recipeScroll = 0;
                selectFirstFilteredRecipe();
                return;
            }
        }
        List<CraftingRecipe> recipes = filteredRecipes();
        // Uses the same start clamp as drawRecipeGuide so clicked rows match the drawn ones.
        int start = Math.min(recipeScroll, Math.max(0, recipes.size() - recipeRowsVisible()));
        for (int row = 0; row < recipeRowsVisible() && start + row < recipes.size(); row++) {
            if (recipeRowRect(width, height, row).contains(x, y)) {
                selectedRecipeId = recipes.get(start + row).id();
                return;
            }
        }
        CraftingRecipe selected = selectedGuideRecipe().orElse(null);
        if (selected != null && recipeCraftButtonRect(width, height).contains(x, y)
                && canCraftFromInventory(selected)) {
            // Queues a craft that takes materials from the whole inventory; the request is only
            // made when the recipe is craftable now.
            pendingCraftRequest = new CraftRequest(selected.id(), true);
        }
    }

    /**
     * Rebuilt on every call, checking each registry recipe against the current slots, so the list
     * follows the inventory while the guide is open.
     */
    private List<CraftingRecipe> filteredRecipes() {
        return RecipeRegistry.recipes().stream()
                .filter(recipe -> switch (recipeFilter) {
                    case CRAFTABLE -> canCraftFromInventory(recipe);
                    case UNAVAILABLE -> !canCraftFromInventory(recipe);
                    case ALL -> true;
                })
                .toList();
    }

    /**
     * Keeps the current selection when it is still in the filtered list; otherwise picks the first
     * entry, or clears it when the list is empty.
     */
    private void selectFirstFilteredRecipe() {
        List<CraftingRecipe> recipes = filteredRecipes();
        if (recipes.stream().noneMatch(recipe -> recipe.id().equals(selectedRecipeId))) {
            selectedRecipeId = recipes.isEmpty() ? "" : recipes.getFirst().id();
        }
    }

    /**
     * Refreshes the selection first, so the result always belongs to the current filter.
     */
    private Optional<CraftingRecipe> selectedGuideRecipe() {
        selectFirstFilteredRecipe();
        return RecipeRegistry.find(selectedRecipeId);
    }

    /**
     * Checks against slots 0-35 only.
     */
    private boolean canCraftFromInventory(CraftingRecipe recipe) {
        return recipe != null && recipe.canCraftFromInventory(slots, 36);
    }

    /**
     * Cells outside the recipe's width or height are empty; others are indexed row by row, so cell
     * (1,1) of a 2-wide recipe is ingredient 3. When an ingredient allows several items, the first
     * id in sorted order that the registry knows is shown as a single item.
     */
    private static ItemStack recipeIngredientStack(CraftingRecipe recipe, int gridX, int gridY) {
        if (gridX >= recipe.width() || gridY >= recipe.height()) {
            return ItemStack.empty();
        }
        return recipe.ingredients().get(gridY * recipe.width() + gridX).itemIds().stream()
                .sorted()
                .map(ItemRegistry::find)
                .flatMap(Optional::stream)
                .findFirst()
                .map(item -> ItemStack.of(item, 1))
                .orElse(ItemStack.empty());
    }

    /**
     * Virtual indices from 45 up read the open container; indices outside either range read as
     * empty.
     */
    private ItemStack stackAt(int slot) {
        if (isContainerSlot(slot)) {
            int containerSlot = slot - CONTAINER_SLOT_BASE;
            return containerSlot >= 0 && containerSlot < containerSlots.length
                    ? containerSlots[containerSlot] : ItemStack.empty();
        }
        return slot >= 0 && slot < slots.length ? slots[slot] : ItemStack.empty();
    }

    /**
     * The guide, when open, takes over hover; otherwise slots win over the crafting output
     * preview.
     */
    private ItemStack hoveredStack(int width, int height) {
        if (recipeGuideOpen && openContainer == null) {
            return hoveredRecipeGuideStack(width, height);
        }
        int slot = slotAt(mouseX, mouseY, width, height);
        if (slot >= 0) {
            return stackAt(slot);
        }
        if (openContainer == null && craftingOutputRect(width, height).contains(mouseX, mouseY)) {
            return currentRecipe()
                    .map(recipe -> ItemStack.of(recipe.outputItem(), recipe.outputCount()))
                    .orElse(ItemStack.empty());
        }
        return ItemStack.empty();
    }

    /**
     * Mirrors the guide's layout for rows, ingredient cells and output icon so the tooltip matches
     * what is under the pointer.
     */
    private ItemStack hoveredRecipeGuideStack(int width, int height) {
        List<CraftingRecipe> recipes = filteredRecipes();
        int start = Math.min(recipeScroll, Math.max(0, recipes.size() - recipeRowsVisible()));
        for (int row = 0; row < recipeRowsVisible() && start + row < recipes.size(); row++) {
            if (recipeRowRect(width, height, row).contains(mouseX, mouseY)) {
                CraftingRecipe recipe = recipes.get(start + row);
                return ItemStack.of(recipe.outputItem(), recipe.outputCount());
            }
        }
        CraftingRecipe selected = selectedGuideRecipe().orElse(null);
        if (selected == null) {
            return ItemStack.empty();
        }
        Rectangle preview = recipePreviewRect(width, height);
        int patternX = preview.x + 18;
        int patternY = preview.y + 52;
        int previewSlotSize = 44;
        int previewGap = 4;
        for (int gridY = 0; gridY < 3; gridY++) {
            for (int gridX = 0; gridX < 3; gridX++) {
                Rectangle ingredientSlot = new Rectangle(
                        patternX + gridX * (previewSlotSize + previewGap),
                        patternY + gridY * (previewSlotSize + previewGap),
                        previewSlotSize, previewSlotSize);
                if (ingredientSlot.contains(mouseX, mouseY)) {
                    return recipeIngredientStack(selected, gridX, gridY);
                }
            }
        }
        Rectangle output = new Rectangle(patternX + 194, patternY + 49, 54, 54);
        if (output.contains(mouseX, mouseY)) {
            return ItemStack.of(selected.outputItem(), selected.outputCount());
        }
        return ItemStack.empty();
    }

    /**
     * A container write marks the container dirty even when the stack is unchanged; only a real
     * change resets the local processing display.
     */
    private void setStackAt(int slot, ItemStack stack) {
        ItemStack normalized = stack == null ? ItemStack.empty() : stack;
        if (isContainerSlot(slot)) {
            int containerSlot = slot - CONTAINER_SLOT_BASE;
            if (containerSlot >= 0 && containerSlot < containerSlots.length) {
                ItemStack previous = containerSlots[containerSlot];
                containerSlots[containerSlot] = normalized;
                if (!previous.equals(normalized)) {
                    cancelProcessingPreview(containerSlot);
                }
                containerDirty = true;
            }
        } else if (slot >= 0 && slot < slots.length) {
            slots[slot] = normalized;
        }
    }

    /**
     * A change to an input slot, or the furnace's fuel slot, zeroes the locally shown cook
     * progress; the furnace also clears burn and fuel time, while textile machines keep them.
     * Output and storage slots leave the snapshot alone.
     */
    private void cancelProcessingPreview(int containerSlot) {
        if (openContainer == null) {
            return;
        }
        boolean sourceSlot = switch (openContainer.type()) {
            case FURNACE -> containerSlot == 0 || containerSlot == 1;
            case SPINNING_WHEEL, COLOR_STATION -> containerSlot == 0;
            case CHEST, BARREL -> false;
        };
        if (!sourceSlot) {
            return;
        }
        openContainer = new BlockContainerSnapshot(openContainer.position(), openContainer.type(),
                openContainer.slots(), 0,
                openContainer.type() == ContainerType.FURNACE ? 0 : openContainer.burnSeconds(),
                openContainer.type() == ContainerType.FURNACE ? 0 : openContainer.fuelSeconds(),
                openContainer.selectedOption());
    }

    /**
     * Player slots and empty stacks accept anything; container slots apply per-type rules.
     */
    private boolean canPlaceStack(int slot, ItemStack stack) {
        if (stack == null || stack.isEmpty() || !isContainerSlot(slot)) {
            return true;
        }
        if (openContainer == null) {
            return false;
        }
        int containerSlot = slot - CONTAINER_SLOT_BASE;
        return switch (openContainer.type()) {
            case CHEST, BARREL -> containerSlot >= 0 && containerSlot < containerSlots.length;
            case FURNACE -> switch (containerSlot) {
                case 0 -> SmeltingRegistry.isInput(stack.item());
                // The fuel slot accepts only this one item id.
                case 1 -> stack.item().id().equals("voxel2:coal");
                // The output slot accepts nothing.
                default -> false;
            };
            // Textile machines accept input in slot 0 only; their output slot accepts nothing.
            case SPINNING_WHEEL -> containerSlot == 0 && TextileRegistry.isFlax(stack.item());
            case COLOR_STATION -> containerSlot == 0 && TextileRegistry.isWool(stack.item());
        };
    }

    /**
     * Out-of-range or already-selected options are ignored so an unchanged choice does not mark
     * the container dirty.
     */
    private void selectColorOption(int colorOption) {
        if (openContainer == null || openContainer.type() != ContainerType.COLOR_STATION
                || colorOption < 0 || colorOption >= 16
                || colorOption == openContainer.selectedOption()) {
            return;
        }
        openContainer = new BlockContainerSnapshot(openContainer.position(), openContainer.type(),
                openContainer.slots(), openContainer.cookProgress(),
                openContainer.burnSeconds(), openContainer.fuelSeconds(), colorOption);
        containerDirty = true;
    }

    /**
     * Any index at or above 45 counts as a container slot; -1, the "no drag source" value, does
     * not.
     */
    private static boolean isContainerSlot(int slot) {
        return slot >= CONTAINER_SLOT_BASE;
    }

    /**
     * Reads as many entries as the type has slots; unknown ids or invalid count or damage become
     * empty stacks.
     */
    private static ItemStack[] stacksFrom(BlockContainerSnapshot snapshot) {
        ItemStack[] stacks = new ItemStack[snapshot.type().slots()];
        Arrays.fill(stacks, ItemStack.empty());
        for (int slot = 0; slot < stacks.length; slot++) {
            SavedItemStack savedStack = snapshot.slots().get(slot);
            ItemDefinition item = ItemRegistry.find(savedStack.itemId()).orElse(null);
            if (ItemStack.isValid(item, savedStack.count(), savedStack.damage())) {
                stacks[slot] = ItemStack.of(item, savedStack.count(), savedStack.damage());
            }
        }
        return stacks;
    }

    /**
     * Serialises the editable container slots with the same encoding snapshot uses, keeping the
     * open snapshot's position, type, progress, fuel and selected option.
     */
    private BlockContainerSnapshot containerSnapshot() {
        List<SavedItemStack> savedSlots = new ArrayList<>(containerSlots.length);
        for (ItemStack stack : containerSlots) {
            savedSlots.add(stack.isEmpty()
                    ? new SavedItemStack("", 0)
                    : new SavedItemStack(stack.item().id(), stack.count(), stack.damage()));
        }
        return new BlockContainerSnapshot(openContainer.position(), openContainer.type(),
                savedSlots, openContainer.cookProgress(), openContainer.burnSeconds(),
                openContainer.fuelSeconds(), openContainer.selectedOption());
    }

    private static void drawButton(Graphics2D graphics, Rectangle button,
                                   String text, Color color) {
        VoxelUiTheme.drawButton(graphics, button, text, false, true, color, 12);
    }
    /**
     * Returns a virtual index: 45 + n for container slot n, 0-8 hotbar, 9-35 storage, 36-44
     * crafting grid, or -1. The crafting grid is only hit-tested while no container is open,
     * because the container layout takes its place.
     */
    private int slotAt(int x, int y, int width, int height) {
        if (openContainer != null) {
            for (int slot = 0; slot < containerSlots.length; slot++) {
                if (containerSlotRect(width, height, slot).contains(x, y)) {
                    return CONTAINER_SLOT_BASE + slot;
                }
            }
        }
        for (int slot = 0; slot < 9; slot++) {
            if (hotbarSlotRect(width, height, slot).contains(x, y)) {
                return slot;
            }
        }
        for (int index = 0; index < STORAGE_SLOTS; index++) {
            if (storageSlotRect(width, height, index).contains(x, y)) {
                return 9 + index;
            }
        }
        if (openContainer == null) {
            for (int gridSlot = 0; gridSlot < 9; gridSlot++) {
                if (craftingSlotRect(width, height, gridSlot).contains(x, y)) {
                    return 36 + gridSlot;
                }
            }
        }
        return -1;
    }
    /**
     * Centred panel of at most 880 by 590 with a 30-pixel margin on every side: a 1280 by 720
     * window gives 880 by 590 at (200, 65), an 800 by 600 window gives 740 by 540 at (30, 30).
     */
    private static Rectangle panelRect(int width, int height) {
        int panelWidth = Math.min(880, width - 60);
        int panelHeight = Math.min(590, height - 60);
        return new Rectangle((width - panelWidth) / 2, (height - panelHeight) / 2,
                panelWidth, panelHeight);
    }
    /**
     * Index 10 is column 1, row 1, which lands 338 pixels right and 346 pixels down from the panel
     * corner.
     */
    private static Rectangle storageSlotRect(int width, int height, int index) {
        Rectangle panel = panelRect(width, height);
        int column = index % 9;
        int row = index / 9;
        return new Rectangle(panel.x + 278 + column * (SLOT_SIZE + SLOT_GAP),
                panel.y + 286 + row * (SLOT_SIZE + SLOT_GAP), SLOT_SIZE, SLOT_SIZE);
    }
    private static Rectangle hotbarSlotRect(int width, int height, int slot) {
        Rectangle panel = panelRect(width, height);
        return new Rectangle(panel.x + 278 + slot * (SLOT_SIZE + SLOT_GAP),
                panel.y + 494, SLOT_SIZE, SLOT_SIZE);
    }
    /**
     * Shown only when no container is open; the output slot shows the recipe matching the current
     * grid, highlighted when one matches.
     */
    private void drawCrafting(Graphics2D graphics, int width, int height, TexturePack texturePack) {
        Rectangle panel = panelRect(width, height);
        graphics.setFont(new Font("SansSerif", Font.BOLD, 16));
        graphics.setColor(VoxelUiTheme.TEXT);
        graphics.drawString("Crafting", panel.x + 278, panel.y + 78);
        drawButton(graphics, recipeGuideButtonRect(width, height), "Recipes", new Color(82, 100, 110));
        for (int gridSlot = 0; gridSlot < 9; gridSlot++) {
            drawStackSlot(graphics, craftingSlotRect(width, height, gridSlot),
                    slots[36 + gridSlot], false, texturePack);
        }

        Rectangle output = craftingOutputRect(width, height);
        graphics.setFont(new Font("SansSerif", Font.BOLD, 30));
        graphics.setColor(VoxelUiTheme.TEXT);
        graphics.drawString("→", output.x - 51, output.y + 39);
        CraftingRecipe recipe = currentRecipe().orElse(null);
        drawStackSlot(graphics, output,
                recipe == null ? ItemStack.empty() : ItemStack.of(recipe.outputItem(), recipe.outputCount()),
                recipe != null, texturePack);
        if (recipe != null) {
            graphics.setFont(new Font("SansSerif", Font.BOLD, 14));
            graphics.setColor(VoxelUiTheme.TEXT);
            graphics.drawString(recipe.outputItem().displayName(), output.x + output.width + 12, output.y + 24);
            graphics.setFont(new Font("SansSerif", Font.PLAIN, 12));
            graphics.drawString("Click output to craft", output.x + output.width + 12, output.y + 44);
        }
    }
    /**
     * Matches against a copy of the grid, so matching never changes the slots.
     */
    private Optional<CraftingRecipe> currentRecipe() {
        return RecipeRegistry.match(craftingGrid());
    }
    private ItemStack[] craftingGrid() {
        return Arrays.copyOfRange(slots, 36, TOTAL_SLOTS);
    }
    /**
     * Grid slots use 46-pixel cells with a 50-pixel stride, three per row.
     */
    private static Rectangle craftingSlotRect(int width, int height, int gridSlot) {
        Rectangle panel = panelRect(width, height);
        int slotSize = 46;
        int gap = 4;
        int column = gridSlot % 3;
        int row = gridSlot / 3;
        return new Rectangle(panel.x + 278 + column * (slotSize + gap),
                panel.y + 90 + row * (slotSize + gap), slotSize, slotSize);
    }
    private static Rectangle craftingOutputRect(int width, int height) {
        Rectangle panel = panelRect(width, height);
        return new Rectangle(panel.x + 478, panel.y + 136, 54, 54);
    }
    private static Rectangle recipeGuideButtonRect(int width, int height) {
        Rectangle panel = panelRect(width, height);
        return new Rectangle(panel.x + panel.width - 150, panel.y + 58, 116, 34);
    }
    /**
     * Furnaces and textile machines use fixed positions; other containers use a nine-column grid
     * of 46-pixel cells. Furnace indices above 1 and textile indices above 0 all map to the output
     * position.
     */
    private Rectangle containerSlotRect(int width, int height, int slot) {
        Rectangle panel = panelRect(width, height);
        if (openContainer != null && openContainer.type() == ContainerType.FURNACE) {
            return switch (slot) {
                case 0 -> new Rectangle(panel.x + 340, panel.y + 94, 54, 54);
                case 1 -> new Rectangle(panel.x + 340, panel.y + 172, 54, 54);
                default -> new Rectangle(panel.x + 574, panel.y + 132, 54, 54);
            };
        }
        if (openContainer != null && (openContainer.type() == ContainerType.SPINNING_WHEEL
                || openContainer.type() == ContainerType.COLOR_STATION)) {
            return switch (slot) {
                case 0 -> new Rectangle(panel.x + 340, panel.y + 104, 54, 54);
                default -> new Rectangle(panel.x + 574, panel.y + 104, 54, 54);
            };
        }
        int slotSize = 46;
        int gap = 4;
        int column = slot % 9;
        int row = slot / 9;
        return new Rectangle(panel.x + 278 + column * (slotSize + gap),
                panel.y + 80 + row * (slotSize + gap), slotSize, slotSize);
    }
    /**
     * Returns the colour index under the point, or -1.
     */
    private int colorOptionAt(int x, int y, int width, int height) {
        for (int color = 0; color < 16; color++) {
            if (colorOptionRect(width, height, color).contains(x, y)) {
                return color;
            }
        }
        return -1;
    }
    /**
     * Two rows of eight 32-pixel swatches with a 38-pixel stride: colour 9 is column 1, row 1, at
     * 368 pixels right and 228 down from the panel corner.
     */
    private static Rectangle colorOptionRect(int width, int height, int color) {
        Rectangle panel = panelRect(width, height);
        int column = color % 8;
        int row = color / 8;
        return new Rectangle(panel.x + 330 + column * 38, panel.y + 190 + row * 38, 32, 32);
    }
    /**
     * Default title per container type, used when no title was given.
     */
    private static String containerTitle(ContainerType type) {
        return switch (type) {
            case CHEST -> "Chest";
            case BARREL -> "Roadside Barrel";
            case FURNACE -> "Furnace";
            case SPINNING_WHEEL -> "Spinning Wheel";
            case COLOR_STATION -> "Color Station";
        };
    }

    public record DroppedStack(int sourceSlot, ItemStack stack) {
    }

    /**
     * fromInventory is true for guide crafts that draw on the whole inventory and false for crafts
     * from the 3x3 grid.
     */
    public record CraftRequest(String recipeId, boolean fromInventory) {
    }
    /**
     * The new container state plus the baseline container and inventory it was made from.
     */
    public record ContainerEdit(BlockContainerSnapshot snapshot,
                                BlockContainerSnapshot baselineContainer,
                                SavedSurvivalInventory baselineInventory) {
    }
    /**
     * Declaration order sets each button's position in the guide, since recipeFilterRect uses the
     * ordinal.
     */
    private enum RecipeFilter {
        ALL("All"),
        CRAFTABLE("Craftable"),
        UNAVAILABLE("Unavailable");

        private final String label;

        RecipeFilter(String label) {
            this.label = label;
        }
    }

    /**
     * Only called while a container is open; a blank given title falls back to the type's default.
     */
    private String displayedContainerTitle() {
        return openContainerTitle.isBlank()
                ? containerTitle(openContainer.type())
                : openContainerTitle;
    }

    /**
     * The guide covers the panel from 250 pixels in, leaving the player preview visible beside it.
     */
    private static Rectangle recipeGuideRect(int width, int height) {
        Rectangle panel = panelRect(width, height);
        return new Rectangle(panel.x + 250, panel.y + 52, panel.width - 272, panel.height - 76);
    }

    private static Rectangle recipeGuideCloseRect(int width, int height) {
        Rectangle guide = recipeGuideRect(width, height);
        return new Rectangle(guide.x + guide.width - 84, guide.y + 10, 68, 30);
    }

    private static Rectangle recipeFilterRect(int width, int height, RecipeFilter filter) {
        Rectangle guide = recipeGuideRect(width, height);
        int buttonWidth = 92;
        return new Rectangle(guide.x + 16 + filter.ordinal() * (buttonWidth + 7),
                guide.y + 46, buttonWidth, 30);
    }

    /**
     * Rows are 54 pixels tall with a 62-pixel stride, so six rows span 86 to 452 pixels below the
     * guide's top.
     */
    private static Rectangle recipeRowRect(int width, int height, int row) {
        Rectangle guide = recipeGuideRect(width, height);
        return new Rectangle(guide.x + 16, guide.y + 86 + row * 62, 258, 54);
    }

    private static Rectangle recipePreviewRect(int width, int height) {
        Rectangle guide = recipeGuideRect(width, height);
        return new Rectangle(guide.x + 292, guide.y + 86, guide.width - 308, guide.height - 102);
    }

    private static Rectangle recipeCraftButtonRect(int width, int height) {
        Rectangle preview = recipePreviewRect(width, height);
        return new Rectangle(preview.x + 16, preview.y + preview.height - 68, preview.width - 32, 34);
    }

    /**
     * Fixed row count used for drawing, clicking, hovering and scroll clamping alike.
     */
    private static int recipeRowsVisible() {
        return 6;
    }
}
