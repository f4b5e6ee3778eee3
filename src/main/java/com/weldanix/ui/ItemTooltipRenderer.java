/*
 * Draws a hover tooltip for an item stack using a fixed title font and detail font. draw builds
 * the detail lines from the item's properties, sizes the panel to the widest line, keeps the panel
 * on screen, then draws the title and the details. itemType picks the "Type" label by checking
 * categories in a fixed priority order.
 */
package com.weldanix.ui;

import com.weldanix.item.ItemDefinition;
import com.weldanix.item.ItemStack;
import com.weldanix.item.ToolType;
import com.weldanix.world.BlockType;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ItemTooltipRenderer {
    private static final Font TITLE_FONT = new Font("SansSerif", Font.BOLD, 14);
    private static final Font DETAIL_FONT = new Font("SansSerif", Font.PLAIN, 12);
    private static final int PADDING_X = 10;
    private static final int PADDING_Y = 8;
    private static final int TITLE_HEIGHT = 18;
    private static final int DETAIL_HEIGHT = 16;

    private ItemTooltipRenderer() {
    }

    public static void draw(Graphics2D g, ItemStack stack, int mouseX, int mouseY, int screenWidth, int screenHeight) {
        // Null or empty stacks draw nothing.
        if (stack == null || stack.isEmpty()) {
            return;
        }
        ItemDefinition item = stack.item();
        List<String> details = new ArrayList<>();
        details.add("Type: " + itemType(item));
        if (item.toolType() != ToolType.NONE) {
            // Locale.ROOT keeps the decimal point a period whatever the system locale; for
            // example, speed 1.5 gives "Mining Strength: 1.5x".
            details.add(String.format(Locale.ROOT, "Mining Strength: %.1fx", item.miningSpeed()));
            details.add("Durability: " + stack.remainingDurability() + " / " + item.maxDurability());
        }
        if (item.food()) {
            details.add("Restores: " + item.hungerRestored() + " Hunger");
        }
        // The stack line appears only for items that can stack beyond one.
        if (item.maxStackSize() > 1) {
            details.add("Stack: " + stack.count() + " / " + item.maxStackSize());
        }

        FontMetrics titleMetrics = g.getFontMetrics(TITLE_FONT);
        FontMetrics detailMetrics = g.getFontMetrics(DETAIL_FONT);
        // Text is measured with each font's metrics directly, before either font is set on g.
        int width = titleMetrics.stringWidth(item.displayName());
        for (String detail : details) {
            width = Math.max(width, detailMetrics.stringWidth(detail));
        }
        width += PADDING_X * 2;
        // For example, three detail lines give 16 + 18 + 48 = 82 px.
        int height = PADDING_Y * 2 + TITLE_HEIGHT + details.size() * DETAIL_HEIGHT;

        // The tooltip opens 16 px below and right of the cursor and is pulled back to keep an 8 px
        // margin at the right and bottom. The later max calls run last, so the top-left margin
        // wins when the tooltip is larger than the screen.
        int x = Math.min(mouseX + 16, screenWidth - width - 8);
        int y = Math.min(mouseY + 16, screenHeight - height - 8);
        x = Math.max(8, x);
        y = Math.max(8, y);

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        VoxelUiTheme.drawPanel(g, new Rectangle(x, y, width, height), VoxelUiTheme.PURPLE);

        int textX = x + PADDING_X;
        int textY = y + PADDING_Y + 13;
        g.setFont(TITLE_FONT);
        g.setColor(new Color(255, 255, 255));
        g.drawString(item.displayName(), textX, textY);

        g.setFont(DETAIL_FONT);
        g.setColor(VoxelUiTheme.MUTED_TEXT);
        textY += TITLE_HEIGHT;
        for (String detail : details) {
            g.drawString(detail, textX, textY);
            textY += DETAIL_HEIGHT;
        }
    }

    /**
     * Checks run in order and the first match wins: tool type, then food, then placement-block
     * categories. An item whose placement block is AIR is labelled "Material".
     */
    private static String itemType(ItemDefinition item) {
        if (item.toolType() != ToolType.NONE) {
            return titleCase(item.toolType().name());
        }
        if (item.food()) {
            return "Food";
        }
        BlockType block = item.placementBlock();
        if (block == BlockType.WATER || block == BlockType.WATER_BUCKET) {
            return "Utility Item";
        }
        if (block.isFurnitureBlock()) {
            return "Furniture";
        }
        if (block.isContainerBlock()) {
            return "Container";
        }
        if (block.isCrossPlant()) {
            return "Decoration";
        }
        if (block.isTorchBlock() || block == BlockType.TORCH) {
            return "Light Source";
        }
        if (block.isDoorBlock() || block == BlockType.DOOR) {
            return "Door";
        }
        if (block == BlockType.AIR) {
            return "Material";
        }
        return "Building Block";
    }

    /**
     * Lowercases the name and capitalises only its first letter; for example, "PICKAXE" becomes
     * "Pickaxe".
     */
    private static String titleCase(String value) {
        String lower = value.toLowerCase(Locale.ROOT);
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }
}
