/*
 * Defines what a hotbar and inventory screen must offer: reading the selected block and each
 * slot's block, item, count, damage and durability; changing selection by slot, wheel and player
 * name; and drawing itself and handling mouse presses, drags and releases. The item, damage and
 * durability defaults return null or 0, so an implementation that only holds blocks can leave them
 * out.
 */
package com.weldanix.ui;

import com.weldanix.item.ItemDefinition;
import com.weldanix.render.TexturePack;
import com.weldanix.world.BlockType;

import java.awt.Graphics2D;

public interface PlayerInventory {
    BlockType selectedBlock();

    BlockType hotbarBlock(int slot);

    default ItemDefinition hotbarItem(int slot) { return null; }

    default int hotbarDamage(int slot) { return 0; }

    default int hotbarMaxDurability(int slot) { return 0; }

    int hotbarCount(int slot);

    int selectedSlot();

    void setPlayerName(String playerName);

    void selectSlot(int slot);

    void scroll(int wheelRotation);

    void scrollOpen(int wheelRotation);

    void setMousePosition(int mouseX, int mouseY);

    void draw(Graphics2D graphics, int width, int height, TexturePack texturePack);

    void handleMousePressed(int x, int y, int width, int height, int button);

    void handleMouseDragged(int x, int y, int width, int height);

    void handleMouseReleased(int x, int y, int width, int height, int button);

    void cancelDrag();
}
