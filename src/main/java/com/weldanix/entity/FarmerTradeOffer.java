/*
 * Holds one farmer trade: its slot index, its cost tier, the item and count paid, and the item and
 * count received.
 */
package com.weldanix.entity;

import com.weldanix.item.ItemDefinition;

public record FarmerTradeOffer(
        int index,
        int tier,
        ItemDefinition costItem,
        int costCount,
        ItemDefinition rewardItem,
        int rewardCount) {

    /**
     * Tiers 0 to 4 have fixed names; 5 and any other value, negatives included, read as Runic.
     */
    public String tierName() {
        return switch (tier) {
            case 0 -> "Coal";
            case 1 -> "Silver";
            case 2 -> "Gold";
            case 3 -> "Mithril";
            case 4 -> "Adamantium";
            default -> "Runic";
        };
    }
}
