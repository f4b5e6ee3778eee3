/*
 * Runs a creative-mode inventory screen with a nine-slot hotbar of block types, a tabbed and
 * scrollable palette of blocks for each category, and a second view that lists the stacks stored
 * in an opened block container. All geometry is worked out again from the window width and height
 * on each call, so drawing, mouse hit tests and tooltip lookup share panelRect and the
 * slot-rectangle helpers and must be given the same dimensions. A left press lifts a block into
 * draggedBlock, leaving its source hotbar slot empty if it came from there, and a left release
 * drops it into a slot or puts it back. cancelDrag puts a lifted block back and is called before
 * restoring, opening or closing a container, or switching category.
 */
package com.weldanix.ui;

import com.weldanix.item.ItemRegistry;
import com.weldanix.item.ItemStack;
import com.weldanix.render.SkinRenderer;
import com.weldanix.render.TexturePack;
import com.weldanix.world.BlockContainerSnapshot;
import com.weldanix.world.BlockPosition;
import com.weldanix.world.BlockType;
import com.weldanix.world.SavedHotbar;
import com.weldanix.world.SavedItemStack;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Inventory implements PlayerInventory {

    /**
     * The palette grid shows 7 columns by 4 rows, so 28 cells at a time; one row spans 7*70+6*8 =
     * 538px and the grid is 4*70+3*6 = 298px tall.
     */
    private static final int CREATIVE_COLUMNS = 7;
    private static final int CREATIVE_VISIBLE_ROWS = 4;
    private static final int CREATIVE_SLOT_WIDTH = 70;
    private static final int CREATIVE_SLOT_HEIGHT = 70;
    private static final int CREATIVE_HORIZONTAL_GAP = 8;
    private static final int CREATIVE_VERTICAL_GAP = 6;

    /**
     * AIR marks an empty slot; no stack counts are kept for hotbar slots.
     */
    private final BlockType[] hotbar = new BlockType[9];
    private final SkinRenderer skinRenderer;
    private int selectedSlot;
    /**
     * Last pointer position, written by setMousePosition at the start of each mouse handler and
     * read while drawing for hover highlights, head tracking, tooltips and the dragged icon.
     */
    private volatile int mouseX;
    private volatile int mouseY;
    /**
     * Hotbar index the dragged block was lifted from, or -1 when the drag started from the palette
     * or nothing is dragged; while it is 0 or more, that slot holds AIR until the drag ends.
     */
    private int dragSourceSlot = -1;
    /**
     * First visible palette row, kept between 0 and maximumCreativeScrollRow by the scroll helpers
     * and reset to 0 on a category change.
     */
    private int creativeScrollRow;
    /**
     * Gap between the thumb's top and the press point, subtracted while dragging so the thumb does
     * not jump under the pointer.
     */
    private int scrollbarDragOffset;
    /**
     * Highlighted palette block; a left press on an empty hotbar slot starts dragging this block.
     */
    private BlockType paletteSelection = BlockType.GRASS;
    /**
     * AIR means no block drag is in progress.
     */
    private BlockType draggedBlock = BlockType.AIR;
    private boolean draggingCreativeScrollbar;
    private String playerName = "Player";
    private CreativeCategory creativeCategory = CreativeCategory.BLOCKS;
    /**
     * When non-null, the screen shows this container in place of the player preview and palette.
     */
    private BlockContainerSnapshot openContainer;
    private String openContainerTitle = "";

    /**
     * Starts with grass, dirt and stone in the first three slots and AIR in the other six.
     */
    public Inventory(SkinRenderer skinRenderer) {
        this.skinRenderer = skinRenderer;
        hotbar[0] = BlockType.GRASS;
        hotbar[1] = BlockType.DIRT;
        hotbar[2] = BlockType.STONE;
        for (int i = 3; i < hotbar.length; i++) {
            hotbar[i] = BlockType.AIR;
        }
    }

    public BlockType selectedBlock() {
        return hotbar[selectedSlot];
    }

    public void setPlayerName(String playerName) {
        // A null or blank name falls back to "Player"; for example "  builder " is stored as
        // "builder".
        String normalizedName = playerName == null ? "" : playerName.trim();
        this.playerName = normalizedName.isEmpty() ? "Player" : normalizedName;
    }

    public BlockType hotbarBlock(int slot) {
        // Out-of-range slots, negative ones included, read as empty instead of throwing.
        if (slot < 0 || slot >= hotbar.length) {
            return BlockType.AIR;
        }
        return hotbar[slot];
    }

    public int hotbarCount(int slot) {
        return 0;
    }

    public int selectedSlot() {
        return selectedSlot;
    }

    /**
     * Works on a copy: if a block lifted from a hotbar slot is mid-drag and that slot still reads
     * AIR, the copy gets the block back, so a save during a drag does not lose it, while the live
     * hotbar stays as it is.
     */
    public SavedHotbar snapshot() {
        List<BlockType> savedBlocks = new ArrayList<>(Arrays.asList(hotbar));
        if (dragSourceSlot >= 0 && draggedBlock != BlockType.AIR && savedBlocks.get(dragSourceSlot) == BlockType.AIR) {
            savedBlocks.set(dragSourceSlot, draggedBlock);
        }
        return new SavedHotbar(selectedSlot, savedBlocks);
    }

    public void restore(SavedHotbar savedHotbar) {
        // Clears drag state first so a stale lifted block cannot be written back into the restored
        // hotbar later.
        cancelDrag();
        // Clears all nine slots, so a saved list shorter than nine leaves the rest empty; entries
        // past nine are ignored.
        Arrays.fill(hotbar, BlockType.AIR);
        List<BlockType> savedBlocks = savedHotbar.blocks();
        for (int slot = 0; slot < Math.min(hotbar.length, savedBlocks.size()); slot++) {
            BlockType savedBlock = savedBlocks.get(slot);
            // Bedrock and door blocks come back as empty slots.
            hotbar[slot] = savedBlock == BlockType.BEDROCK || savedBlock.isDoorBlock() ? BlockType.AIR : savedBlock;
        }
        // Clamps the saved selection into 0..8, so 12 becomes 8 and -3 becomes 0.
        selectedSlot = Math.max(0, Math.min(hotbar.length - 1, savedHotbar.selectedSlot()));
        // The palette highlight follows the restored selection only when that slot is not empty.
        if (hotbar[selectedSlot] != BlockType.AIR) {
            paletteSelection = hotbar[selectedSlot];
        }
    }

    public void selectSlot(int slot) {
        if (slot >= 0 && slot < hotbar.length) {
            selectedSlot = slot;
        }
    }

    /**
     * Wraps around the nine slots: a positive rotation moves from 8 to 0, and adding the length
     * before the modulo keeps a negative step from going below zero, e.g. (0+9-1)%9 = 8.
     */
    public void scroll(int wheelRotation) {
        if (wheelRotation > 0) {
            selectedSlot = (selectedSlot + 1) % hotbar.length;
        } else if (wheelRotation < 0) {
            selectedSlot = (selectedSlot + hotbar.length - 1) % hotbar.length;
        }
    }

    public void scrollCreative(int wheelRotation) {
        if (wheelRotation == 0) {
            return;
        }
        // Only the sign counts, so each wheel event moves exactly one row, clamped to the
        // scrollable range.
        creativeScrollRow = clampCreativeScrollRow(creativeScrollRow + Integer.signum(wheelRotation));
    }

    public void scrollOpen(int wheelRotation) {
        // With no container open the wheel scrolls the palette; with one open it cycles the hotbar
        // selection.
        if (openContainer == null) {
            scrollCreative(wheelRotation);
        } else {
            scroll(wheelRotation);
        }
    }

    public void openContainer(BlockContainerSnapshot snapshot, String title) {
        // Rejects a snapshot whose slot list length differs from its type's declared slot count,
        // because the slot layout uses the type count while drawing walks the list.
        if (snapshot == null || snapshot.slots().size() != snapshot.type().slots()) {
            return;
        }
        cancelDrag();
        openContainer = snapshot;
        // A null title becomes "", which makes displayedContainerTitle fall back to the type's
        // fixed name.
        openContainerTitle = title == null ? "" : title.trim();
    }

    public void refreshContainer(BlockContainerSnapshot snapshot) {
        // Takes the new snapshot only when it is for the same position and type as the open
        // container; anything else, including a call with nothing open, is ignored.
        if (snapshot == null
            || openContainer == null
            || !snapshot.position().equals(openContainer.position())
            || snapshot.type() != openContainer.type()) {
            return;
        }
        openContainer = snapshot;
    }

    public void closeContainer() {
        cancelDrag();
        openContainer = null;
        openContainerTitle = "";
    }

    public boolean containerOpen() {
        return openContainer != null;
    }

    public BlockPosition openContainerPosition() {
        return openContainer == null ? null : openContainer.position();
    }

    public void setMousePosition(int mouseX, int mouseY) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;
    }

    /**
     * Order sets stacking: overlay, panel and title, then either preview and palette or the
     * container, then the hotbar, then the tooltip, and the dragged icon last so it sits on top of
     * everything.
     */
    public void draw(Graphics2D graphics, int width, int height, TexturePack texturePack) {
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        VoxelUiTheme.drawDimOverlay(graphics, width, height, 158);
        Rectangle panel = panelRect(width, height);
        VoxelUiTheme.drawPanel(graphics, panel, VoxelUiTheme.GREEN);
        VoxelUiTheme.drawTitle(graphics, openContainer == null ? "Creative Inventory" : displayedContainerTitle(), panel.x + 28, panel.y + 40, VoxelUiTheme.GREEN);
        if (openContainer == null) {
            drawPlayerPreview(graphics, panel);
            drawCreativeBlocks(graphics, width, height, texturePack);
        } else {
            drawOpenContainer(graphics, width, height, texturePack);
        }
        drawInventoryHotbar(graphics, width, height, texturePack);
        // Tooltips are hidden while a block is being dragged.
        if (draggedBlock == BlockType.AIR) {
            ItemTooltipRenderer.draw(graphics, hoveredStack(width, height), mouseX, mouseY, width, height);
        }
        if (draggedBlock != BlockType.AIR) {
            // Offsetting by half of the 48px size centres the icon on the pointer.
            texturePack.drawBlockIcon(graphics, draggedBlock, mouseX - 24, mouseY - 24, 48);
        }
    }

    public void handleMousePressed(int x, int y, int width, int height, int button) {
        setMousePosition(x, y);
        // While a container is open, every press goes to the container handler and the palette is
        // never hit-tested.
        if (openContainer != null) {
            handleOpenContainerClick(x, y, width, height, button);
            return;
        }
        if (button == MouseEvent.BUTTON1) {
            // Hit tests run in priority order (tabs, scrollbar thumb, scrollbar track, visible
            // palette cells, hotbar) and the first match ends the press.
            for (int index = 0; index < CreativeCategory.values().length; index++) {
                if (creativeTabRect(width, height, index).contains(x, y)) {
                    selectCreativeCategory(CreativeCategory.values()[index]);
                    return;
                }
            }
        }
        Rectangle scrollbarThumb = creativeScrollbarThumb(width, height);
        Rectangle scrollbarTrack = creativeScrollbarTrack(width, height);
        if (button == MouseEvent.BUTTON1 && scrollbarThumb.contains(x, y)) {
            draggingCreativeScrollbar = true;
            // Remembered so the drag handler can keep the same grip point on the thumb.
            scrollbarDragOffset = y - scrollbarThumb.y;
            return;
        }
        if (button == MouseEvent.BUTTON1 && scrollbarTrack.contains(x, y)) {
            // Jumps so the thumb is centred on the clicked point of the track.
            scrollCreativeTo(y - scrollbarThumb.height / 2, width, height);
            return;
        }
        // Only the visible cells are tested, because creativeBlockRect places rows outside the
        // view above or below the grid, where they could overlap other controls.
        int firstCreativeIndex = creativeScrollRow * CREATIVE_COLUMNS;
        BlockType[] creativeBlocks = creativeBlocks();
        int lastCreativeIndex = Math.min(creativeBlocks.length, firstCreativeIndex + CREATIVE_VISIBLE_ROWS * CREATIVE_COLUMNS);
        for (int i = firstCreativeIndex; i < lastCreativeIndex; i++) {
            if (creativeBlockRect(width, height, i).contains(x, y)) {
                // Any button selects the palette block, but only the left one starts a drag, with
                // source -1 so a missed drop loses nothing.
                paletteSelection = creativeBlocks[i];
                if (button == MouseEvent.BUTTON1) {
                    draggedBlock = paletteSelection;
                    dragSourceSlot = -1;
                }
                return;
            }
        }
        for (int i = 0; i < hotbar.length; i++) {
            if (inventoryHotbarSlotRect(width, height, i).contains(x, y)) {
                selectedSlot = i;
                // A right click empties the slot and ends any drag.
                if (button == MouseEvent.BUTTON3) {
                    hotbar[i] = BlockType.AIR;
                    cancelDrag();
                    return;
                }
                if (button == MouseEvent.BUTTON1) {
                    // A left click on an empty slot starts dragging the palette selection into it;
                    // on a filled slot it lifts that block out and records the slot as the drag
                    // source.
                    if (hotbar[i] == BlockType.AIR) {
                        draggedBlock = paletteSelection;
                        dragSourceSlot = -1;
                    } else {
                        draggedBlock = hotbar[i];
                        hotbar[i] = BlockType.AIR;
                        dragSourceSlot = i;
                    }
                }
                return;
            }
        }
    }

    public void handleMouseDragged(int x, int y, int width, int height) {
        setMousePosition(x, y);
        // Only the scrollbar reacts to dragging; a dragged block just follows the stored mouse
        // position when drawn.
        if (openContainer == null && draggingCreativeScrollbar) {
            scrollCreativeTo(y - scrollbarDragOffset, width, height);
        }
    }

    public void handleMouseReleased(int x, int y, int width, int height, int button) {
        setMousePosition(x, y);
        // A release always ends a scrollbar drag; only a left release with a block in hand settles
        // a drop.
        draggingCreativeScrollbar = false;
        if (button != MouseEvent.BUTTON1 || draggedBlock == BlockType.AIR) {
            return;
        }
        int targetSlot = hotbarSlotAt(x, y, width, height);
        if (targetSlot >= 0) {
            // Swaps with the source: dragging grass from slot 0 onto stone in slot 2 leaves grass
            // in 2 and stone in 0. From the palette the displaced block is overwritten; dropping
            // back on its own source refills it, since displaced is AIR.
            BlockType displaced = hotbar[targetSlot];
            hotbar[targetSlot] = draggedBlock;
            if (dragSourceSlot >= 0 && dragSourceSlot != targetSlot) {
                hotbar[dragSourceSlot] = displaced;
            }
            selectedSlot = targetSlot;
            finishDrag();
        } else {
            // A drop outside the hotbar returns a lifted block to its source slot, while a palette
            // drag is simply discarded.
            if (dragSourceSlot >= 0) {
                hotbar[dragSourceSlot] = draggedBlock;
            }
            cancelDrag();
        }
    }

    /**
     * Puts a lifted block back only when its source slot is still AIR, so it never overwrites a
     * block placed there in the meantime.
     */
    public void cancelDrag() {
        draggingCreativeScrollbar = false;
        if (dragSourceSlot >= 0 && draggedBlock != BlockType.AIR && hotbar[dragSourceSlot] == BlockType.AIR) {
            hotbar[dragSourceSlot] = draggedBlock;
        }
        draggedBlock = BlockType.AIR;
        dragSourceSlot = -1;
    }

    /**
     * Clears drag state without restoring anything, for use after a drop has already placed the
     * block.
     */
    private void finishDrag() {
        draggedBlock = BlockType.AIR;
        dragSourceSlot = -1;
    }

    private void drawPlayerPreview(Graphics2D graphics, Rectangle panel) {
        int x = panel.x + 28;
        int y = panel.y + 62;
        int previewWidth = 220;
        // With the full 590px panel, previewHeight is 416, so the scale is 416/42 = 9 clamped down
        // to 5 and the model is 160px tall.
        int previewHeight = panel.height - 174;
        VoxelUiTheme.drawPanel(graphics, new Rectangle(x, y, previewWidth, previewHeight), VoxelUiTheme.BLUE);
        int modelScale = Math.max(3, Math.min(5, previewHeight / 42));
        int modelHeight = 32 * modelScale;
        // Head look is the pointer offset from the box centre horizontally, and from a point 30%
        // down vertically, scaled by 48% of the width and 36% of the height; a pointer at the
        // box's side edge gives about 110/105.6 ≈ 1.04.
        double headLookX = (mouseX - (x + previewWidth / 2.0)) / (previewWidth * 0.48);
        double headLookY = (mouseY - (y + previewHeight * 0.30)) / (previewHeight * 0.36);
        skinRenderer.drawPlayerModel(
            graphics,
            x + previewWidth / 2,
            y + (previewHeight - modelHeight) / 2 + 4,
            modelScale,
            headLookX,
            headLookY,
            false,
            0.0
        );
        graphics.setFont(new Font("SansSerif", Font.BOLD, 14));
        graphics.setColor(new Color(232, 232, 232));
        graphics.drawString(playerName, x + 12, y + 22);
    }

    private void drawCreativeBlocks(Graphics2D graphics, int width, int height, TexturePack texturePack) {
        drawCreativeTabs(graphics, width, height);
        int firstCreativeIndex = creativeScrollRow * CREATIVE_COLUMNS;
        BlockType[] creativeBlocks = creativeBlocks();
        int lastCreativeIndex = Math.min(creativeBlocks.length, firstCreativeIndex + CREATIVE_VISIBLE_ROWS * CREATIVE_COLUMNS);
        // Draws only the visible index range, matching the hit tests in the press handler and
        // hoveredStack.
        for (int i = firstCreativeIndex; i < lastCreativeIndex; i++) {
            Rectangle slot = creativeBlockRect(width, height, i);
            boolean selected = creativeBlocks[i] == paletteSelection;
            drawSlot(graphics, slot, selected);
            texturePack.drawBlockIcon(graphics, creativeBlocks[i], slot.x + 14, slot.y + 3, 42);
            Font labelFont = new Font("SansSerif", Font.BOLD, 9);
            graphics.setFont(labelFont);
            graphics.setColor(VoxelUiTheme.TEXT);
            int labelWidth = graphics.getFontMetrics().stringWidth(creativeBlocks[i].displayName());
            // A label wider than the slot less 6px (64px) is retried at 8pt; it is centred either
            // way and not clipped further.
            if (labelWidth > slot.width - 6) {
                graphics.setFont(new Font("SansSerif", Font.BOLD, 8));
                labelWidth = graphics.getFontMetrics().stringWidth(creativeBlocks[i].displayName());
            }
            graphics.drawString(creativeBlocks[i].displayName(), slot.x + (slot.width - labelWidth) / 2, slot.y + 65);
        }
        drawCreativeScrollbar(graphics, width, height);
    }

    private void drawCreativeTabs(Graphics2D graphics, int width, int height) {
        CreativeCategory[] categories = CreativeCategory.values();
        for (int index = 0; index < categories.length; index++) {
            CreativeCategory category = categories[index];
            Rectangle tab = creativeTabRect(width, height, index);
            boolean selected = category == creativeCategory;
            // The hover highlight uses the stored pointer position, not the position of any event.
            VoxelUiTheme.drawTab(graphics, tab, category.label, selected, tab.contains(mouseX, mouseY), VoxelUiTheme.GREEN);
        }
    }

    private void drawCreativeScrollbar(Graphics2D graphics, int width, int height) {
        Rectangle track = creativeScrollbarTrack(width, height);
        Rectangle thumb = creativeScrollbarThumb(width, height);
        VoxelUiTheme.drawScrollbar(graphics, track, thumb, draggingCreativeScrollbar);
    }

    private void drawOpenContainer(Graphics2D graphics, int width, int height, TexturePack texturePack) {
        Rectangle panel = panelRect(width, height);
        graphics.setFont(new Font("SansSerif", Font.BOLD, 16));
        graphics.setColor(VoxelUiTheme.TEXT);
        graphics.drawString("Storage", panel.x + 76, panel.y + 84);
        // Empty stacks get only a slot frame; counts go in the bottom-right corner, 5px in.
        for (int slot = 0; slot < openContainer.slots().size(); slot++) {
            Rectangle slotRect = containerSlotRect(width, height, slot);
            drawSlot(graphics, slotRect, false);
            ItemStack stack = containerStack(slot);
            if (!stack.isEmpty()) {
                texturePack.drawItemIcon(graphics, stack.item(), slotRect.x + 7, slotRect.y + 5, 42);
                drawCount(graphics, stack.count(), slotRect.x + slotRect.width - 5, slotRect.y + slotRect.height - 5);
            }
        }
        graphics.setFont(new Font("SansSerif", Font.PLAIN, 13));
        graphics.setColor(VoxelUiTheme.MUTED_TEXT);
        graphics.drawString("Creative mode lets you inspect stored items without consuming them.", panel.x + 76, panel.y + panel.height - 116);
    }

    private void handleOpenContainerClick(int x, int y, int width, int height, int button) {
        int hotbarSlot = hotbarSlotAt(x, y, width, height);
        // Hotbar clicks come first: any button selects the slot and a right click also empties it;
        // no drag is ever started in this mode.
        if (hotbarSlot >= 0) {
            selectedSlot = hotbarSlot;
            if (button == MouseEvent.BUTTON3) {
                hotbar[hotbarSlot] = BlockType.AIR;
            }
            return;
        }
        if (button != MouseEvent.BUTTON1) {
            return;
        }
        // A left click on a stored item copies its placement block into the selected hotbar slot,
        // overwriting it and leaving the container snapshot unchanged; items with no placement
        // block are ignored.
        for (int slot = 0; slot < openContainer.slots().size(); slot++) {
            if (containerSlotRect(width, height, slot).contains(x, y)) {
                ItemStack stack = containerStack(slot);
                if (!stack.isEmpty() && stack.item().placementBlock() != BlockType.AIR) {
                    hotbar[selectedSlot] = stack.item().placementBlock();
                    paletteSelection = hotbar[selectedSlot];
                }
                return;
            }
        }
    }

    private void drawInventoryHotbar(Graphics2D graphics, int width, int height, TexturePack texturePack) {
        Rectangle panel = panelRect(width, height);
        graphics.setFont(new Font("SansSerif", Font.BOLD, 16));
        graphics.setColor(VoxelUiTheme.TEXT);
        graphics.drawString("Hotbar", panel.x + 28, panel.y + panel.height - 86);
        for (int i = 0; i < hotbar.length; i++) {
            Rectangle slot = inventoryHotbarSlotRect(width, height, i);
            drawSlot(graphics, slot, i == selectedSlot);
            texturePack.drawBlockIcon(graphics, hotbar[i], slot.x + 7, slot.y + 5, 42);
        }
    }

    private static void drawSlot(Graphics2D graphics, Rectangle slot, boolean selected) {
        VoxelUiTheme.drawSlot(graphics, slot, selected);
    }

    /**
     * Returns the first slot containing the point, or -1 when the point is outside the hotbar.
     */
    private int hotbarSlotAt(int x, int y, int width, int height) {
        for (int i = 0; i < hotbar.length; i++) {
            if (inventoryHotbarSlotRect(width, height, i).contains(x, y)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Checks the hotbar first, then container slots, returning empty when a container is open even
     * off its slots, and otherwise checks the visible palette cells.
     */
    private ItemStack hoveredStack(int width, int height) {
        int hotbarSlot = hotbarSlotAt(mouseX, mouseY, width, height);
        if (hotbarSlot >= 0) {
            return itemStackFor(hotbar[hotbarSlot]);
        }
        if (openContainer != null) {
            for (int slot = 0; slot < openContainer.slots().size(); slot++) {
                if (containerSlotRect(width, height, slot).contains(mouseX, mouseY)) {
                    return containerStack(slot);
                }
            }
            return ItemStack.empty();
        }
        int firstCreativeIndex = creativeScrollRow * CREATIVE_COLUMNS;
        BlockType[] creativeBlocks = creativeBlocks();
        int lastCreativeIndex = Math.min(creativeBlocks.length, firstCreativeIndex + CREATIVE_VISIBLE_ROWS * CREATIVE_COLUMNS);
        for (int index = firstCreativeIndex; index < lastCreativeIndex; index++) {
            if (creativeBlockRect(width, height, index).contains(mouseX, mouseY)) {
                return itemStackFor(creativeBlocks[index]);
            }
        }
        return ItemStack.empty();
    }

    private static ItemStack itemStackFor(BlockType blockType) {
        // AIR, null, and blocks with no item registered for placement all give an empty stack;
        // anything else gives a stack of one.
        if (blockType == null || blockType == BlockType.AIR) {
            return ItemStack.empty();
        }
        return ItemRegistry.forPlacement(blockType)
            .map(item -> ItemStack.of(item, 1))
            .orElse(ItemStack.empty());
    }

    private ItemStack containerStack(int slot) {
        if (openContainer == null || slot < 0 || slot >= openContainer.slots().size()) {
            return ItemStack.empty();
        }
        SavedItemStack savedStack = openContainer.slots().get(slot);
        // A blank id, a count of zero or less, or an id the registry does not know gives an empty
        // stack; otherwise count and damage are kept.
        if (savedStack.itemId().isBlank() || savedStack.count() <= 0) {
            return ItemStack.empty();
        }
        return ItemRegistry.find(savedStack.itemId())
            .map(item -> ItemStack.of(item, savedStack.count(), savedStack.damage()))
            .orElse(ItemStack.empty());
    }

    private String displayedContainerTitle() {
        // An explicit title wins; otherwise each container type maps to a fixed display name.
        if (!openContainerTitle.isBlank()) {
            return openContainerTitle;
        }
        return switch (openContainer.type()) {
            case CHEST -> "Chest";
            case BARREL -> "Roadside Barrel";
            case FURNACE -> "Furnace";
            case SPINNING_WHEEL -> "Spinning Wheel";
            case COLOR_STATION -> "Color Station";
        };
    }

    private static void drawCount(Graphics2D graphics, int count, int rightX, int baselineY) {
        // Counts of 0 or 1 are not drawn; larger counts are right-aligned at rightX, with a
        // translucent black shadow 1px down and right under white text.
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

    private static Rectangle panelRect(int width, int height) {
        // At most 880x590, shrinking to keep a 30px margin on each side and centred; a 1280x720
        // window gives an 880x590 panel at (200, 65).
        int panelWidth = Math.min(880, width - 60);
        int panelHeight = Math.min(590, height - 60);
        return new Rectangle((width - panelWidth) / 2, (height - panelHeight) / 2, panelWidth, panelHeight);
    }

    private static Rectangle creativeTabRect(int width, int height, int index) {
        Rectangle panel = panelRect(width, height);
        int tabWidth = 112;
        int gap = 7;
        // Tabs start 278px in, aligned with the palette grid, so tab 2 starts at panel.x+278+2*119
        // = panel.x+516.
        return new Rectangle(panel.x + 278 + index * (tabWidth + gap), panel.y + 52, tabWidth, 34);
    }

    private Rectangle creativeBlockRect(int width, int height, int index) {
        Rectangle panel = panelRect(width, height);
        // Maps an index to its column and row, shifted by the scroll row; for index 30 at scroll
        // row 2 that is column 2, visible row 2, at panel offset (278+156, 94+152). Rows above the
        // view get a negative visible row.
        int column = index % CREATIVE_COLUMNS;
        int row = index / CREATIVE_COLUMNS;
        int visibleRow = row - creativeScrollRow;
        return new Rectangle(
            panel.x + 278 + column * (CREATIVE_SLOT_WIDTH + CREATIVE_HORIZONTAL_GAP),
            panel.y + 94 + visibleRow * (CREATIVE_SLOT_HEIGHT + CREATIVE_VERTICAL_GAP),
            CREATIVE_SLOT_WIDTH,
            CREATIVE_SLOT_HEIGHT
        );
    }

    private static Rectangle creativeScrollbarTrack(int width, int height) {
        Rectangle panel = panelRect(width, height);
        // The track has the same top and 298px height as the grid, 30px in from the panel's right
        // edge.
        int gridHeight = CREATIVE_VISIBLE_ROWS * CREATIVE_SLOT_HEIGHT + (CREATIVE_VISIBLE_ROWS - 1) * CREATIVE_VERTICAL_GAP;
        return new Rectangle(panel.x + panel.width - 30, panel.y + 94, 14, gridHeight);
    }

    private Rectangle creativeScrollbarThumb(int width, int height) {
        Rectangle track = creativeScrollbarTrack(width, height);
        int totalRows = creativeRowCount();
        // The thumb height is the visible share of the track, at least 34; with 43 blocks (7 rows)
        // it is 298*4/7 = 170, leaving 128px of travel over 3 scroll rows, so row 1 puts the thumb
        // at track.y+42. With 4 rows or fewer it fills the track.
        int thumbHeight = Math.max(34, track.height * Math.min(CREATIVE_VISIBLE_ROWS, totalRows) / totalRows);
        int availableTravel = track.height - thumbHeight;
        int maximumScroll = maximumCreativeScrollRow();
        int thumbY = maximumScroll == 0 ? track.y : track.y + availableTravel * creativeScrollRow / maximumScroll;
        // The returned rectangle is inset 2px on every side, so its height is thumbHeight-4.
        return new Rectangle(track.x + 2, thumbY + 2, track.width - 4, Math.max(1, thumbHeight - 4));
    }

    private void scrollCreativeTo(int requestedThumbY, int width, int height) {
        Rectangle track = creativeScrollbarTrack(width, height);
        Rectangle thumb = creativeScrollbarThumb(width, height);
        // Subtracting 4 undoes the thumb inset, so travel matches the thumb's own calculation:
        // 298-166-4 = 128 for the 7-row example.
        int availableTravel = track.height - thumb.height - 4;
        int maximumScroll = maximumCreativeScrollRow();
        if (availableTravel <= 0 || maximumScroll == 0) {
            creativeScrollRow = 0;
            return;
        }
        // Clamps the requested top into the travel range and maps it linearly to a row with
        // rounding; a top 64px into 128px of travel over 3 rows gives round(1.5) = 2.
        int clampedThumbY = Math.max(track.y + 2, Math.min(track.y + 2 + availableTravel, requestedThumbY));
        double amount = (clampedThumbY - track.y - 2) / (double) availableTravel;
        creativeScrollRow = (int) Math.round(amount * maximumScroll);
    }

    private int clampCreativeScrollRow(int row) {
        return Math.max(0, Math.min(maximumCreativeScrollRow(), row));
    }

    private int maximumCreativeScrollRow() {
        // Seven rows give a maximum of 3; categories with four rows or fewer cannot scroll.
        return Math.max(0, creativeRowCount() - CREATIVE_VISIBLE_ROWS);
    }

    private int creativeRowCount() {
        BlockType[] creativeBlocks = creativeBlocks();
        // Ceiling division, held at 1 or more so the thumb's height calculation never divides by
        // zero.
        return Math.max(1, (creativeBlocks.length + CREATIVE_COLUMNS - 1) / CREATIVE_COLUMNS);
    }

    private BlockType[] creativeBlocks() {
        return creativeCategory.blocks;
    }

    private void selectCreativeCategory(CreativeCategory category) {
        // Choosing the current tab again changes nothing, including the scroll position.
        if (creativeCategory == category) {
            return;
        }
        cancelDrag();
        creativeCategory = category;
        creativeScrollRow = 0;
        // A new category scrolls to the top and selects its first block, so each category's array
        // must hold at least one block.
        paletteSelection = category.blocks[0];
    }

    private static Rectangle inventoryHotbarSlotRect(int width, int height, int index) {
        Rectangle panel = panelRect(width, height);
        int slotSize = 56;
        int gap = 6;
        // Nine 56px slots with 6px gaps make a 552px row, centred horizontally 68px above the
        // panel's bottom.
        int totalWidth = slotRowWidth(9, slotSize, gap);
        int startX = panel.x + (panel.width - totalWidth) / 2;
        return new Rectangle(startX + index * (slotSize + gap), panel.y + panel.height - 68, slotSize, slotSize);
    }

    private Rectangle containerSlotRect(int width, int height, int slot) {
        Rectangle panel = panelRect(width, height);
        int slotSize = 56;
        int gap = 7;
        // Columns equal the type's slot count, capped at 9 and at least 1, and later slots wrap
        // into new rows; a type with 5 slots gets one centred row of 5.
        int columns = Math.min(9, Math.max(1, openContainer.type().slots()));
        int row = slot / columns;
        int column = slot % columns;
        int totalWidth = slotRowWidth(columns, slotSize, gap);
        int startX = panel.x + (panel.width - totalWidth) / 2;
        return new Rectangle(startX + column * (slotSize + gap), panel.y + 104 + row * (slotSize + gap), slotSize, slotSize);
    }

    private static int slotRowWidth(int slotCount, int slotSize, int gap) {
        return slotCount * slotSize + (slotCount - 1) * gap;
    }

    /**
     * Each constant pairs a tab label with the blocks its grid shows, in row-major order; some
     * blocks appear in several categories, and creativeBlocks returns the array itself rather than
     * a copy.
     */
    private enum CreativeCategory {
        BLOCKS("Blocks", new BlockType[]{
            BlockType.GRASS, BlockType.DIRT, BlockType.STONE, BlockType.HARDSTONE, BlockType.COAL_ORE,
            BlockType.SILVER_ORE, BlockType.GOLD_ORE, BlockType.MITHRIL_ORE, BlockType.ADAMANTIUM_ORE, BlockType.RUNIC_ORE,
            BlockType.LOG, BlockType.PLANKS, BlockType.JUNGLE_LOG, BlockType.JUNGLE_PLANKS,
            BlockType.SNOW_GRASS, BlockType.SNOW_LOG, BlockType.SNOW_LEAVES, BlockType.SAND, BlockType.GRAVEL, BlockType.GLASS,
            BlockType.WATER_BUCKET, BlockType.TORCH, BlockType.CHEST, BlockType.FURNACE, BlockType.SPINNING_WHEEL,
            BlockType.COLOR_STATION, BlockType.DOOR,
            BlockType.WHITE_WOOL, BlockType.ORANGE_WOOL, BlockType.MAGENTA_WOOL, BlockType.LIGHT_BLUE_WOOL,
            BlockType.YELLOW_WOOL, BlockType.LIME_WOOL, BlockType.PINK_WOOL, BlockType.GRAY_WOOL,
            BlockType.LIGHT_GRAY_WOOL, BlockType.CYAN_WOOL, BlockType.PURPLE_WOOL, BlockType.BLUE_WOOL,
            BlockType.BROWN_WOOL, BlockType.GREEN_WOOL, BlockType.RED_WOOL, BlockType.BLACK_WOOL
        }),
        NATURE("Nature", new BlockType[]{
            BlockType.GRASS, BlockType.JUNGLE_GRASS, BlockType.DIRT, BlockType.LOG, BlockType.LEAVES,
            BlockType.JUNGLE_LOG, BlockType.JUNGLE_LEAVES, BlockType.JUNGLE_PLANKS, BlockType.SNOW_GRASS,
            BlockType.SNOW_LOG, BlockType.SNOW_LEAVES, BlockType.SAND, BlockType.CACTUS, BlockType.FLAX,
            BlockType.FLOWER, BlockType.YELLOW_FLOWER, BlockType.BLUE_FLOWER, BlockType.SHORT_GRASS, BlockType.TALL_GRASS
        }),
        FURNITURE("Furniture", new BlockType[]{
            BlockType.JUNGLE_PLANKS, BlockType.CHAIR_NORTH, BlockType.COUCH_NORTH,
            BlockType.SIDE_TABLE_NORTH, BlockType.TABLE_NORTH, BlockType.SINK_NORTH, BlockType.FRIDGE_NORTH,
            BlockType.BED_NORTH
        }),
        ROADS("Roads", new BlockType[]{
            BlockType.ROAD, BlockType.POWER_POLE, BlockType.POWER_CROSSARM_X, BlockType.POWER_CROSSARM_Z,
            BlockType.POWER_LINE_X, BlockType.POWER_LINE_Z, BlockType.POWER_GENERATOR, BlockType.WIRING_TOOL,
            BlockType.LIGHT_BULB, BlockType.POWER_SWITCH_OFF, BlockType.POWER_COMBINER_TOP, BlockType.POWER_SPLITTER_TOP,
            BlockType.POWER_BATTERY_NORTH, BlockType.WIND_TURBINE_NORTH
        });

        private final String label;
        private final BlockType[] blocks;

        CreativeCategory(String label, BlockType[] blocks) {
            this.label = label;
            this.blocks = blocks;
        }
    }
}
