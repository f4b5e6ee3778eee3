/*
 * Lists the icon glyphs an ItemDefinition can carry.
 */
package com.weldanix.item;

/// The glyph used for an item's icon.
public enum ItemIcon {
    /**
     * The glyph that ItemDefinition's shorter constructors use by default.
     */
    BLOCK,
    STICK,
    WOODEN_PICKAXE,
    WOODEN_AXE,
    WOODEN_SHOVEL,
    STONE_PICKAXE,
    STONE_AXE,
    STONE_SHOVEL,
    COAL,
    SILVER_ORE,
    GOLD_ORE,
    MITHRIL_ORE,
    ADAMANTIUM_ORE,
    RUNIC_ORE,
    SILVER_BAR,
    GOLD_BAR,
    MITHRIL_BAR,
    ADAMANTIUM_BAR,
    RUNIC_BAR,
    APPLE,
    PEACH,
    RAW_PIG_MEAT,
    COOKED_PIG_MEAT,
    RAW_COW_MEAT,
    COOKED_COW_MEAT,
    RAW_RABBIT_MEAT,
    COOKED_RABBIT_MEAT,
    WIRING_TOOL,
    GAS_CAN
}
