/*
 * Holds an inventory slot as an immutable value: an item, a count and the damage it has taken.
 * Every construction normalizes it, so any invalid combination collapses to the empty stack, and
 * all modifiers return new stacks through the same constructor.
 */
package com.weldanix.item;

public record ItemStack(ItemDefinition item, int count, int damage) {
    private static final ItemStack EMPTY = new ItemStack(null, 0, 0);

    public ItemStack(ItemDefinition item, int count) {
        this(item, count, 0);
    }

    public ItemStack {
        // A null item or a non-positive count becomes the empty stack, with damage also reset.
        if (item == null || count <= 0) { item = null; count = 0; damage = 0; }
        else {
            // Overfull counts are clamped rather than rejected, so 100 sticks become 64. Damage
            // that reaches maxDurability destroys the stack: a wooden tool with 64 durability at
            // damage 64 becomes empty.
            count = Math.min(count, item.maxStackSize());
            if (!item.damageable()) damage = 0;
            else if (damage < 0) damage = 0;
            else if (damage >= item.maxDurability()) { item = null; count = 0; damage = 0; }
        }
    }

    public static ItemStack empty() { return EMPTY; }
    public static ItemStack of(ItemDefinition item, int count) { return new ItemStack(item, count, 0); }
    public static ItemStack of(ItemDefinition item, int count, int damage) { return new ItemStack(item, count, damage); }

    public boolean isEmpty() { return item == null || count == 0; }
    /**
     * Merging requires equal damage, so two pickaxes with different wear never stack.
     */
    public boolean canMerge(ItemStack other) { return !isEmpty() && other != null && !other.isEmpty() && item.equals(other.item) && damage == other.damage; }
    public int availableSpace() { return isEmpty() ? 0 : item.maxStackSize() - count; }
    public ItemStack withCount(int newCount) { return new ItemStack(item, newCount, damage); }
    public ItemStack withDamage(int newDamage) { return new ItemStack(item, count, newDamage); }
    /**
     * Goes through the constructor, so a tool reaching its durability turns into the empty stack
     * automatically. Non-positive amounts return the stack unchanged.
     */
    public ItemStack damageBy(int amount) { return !isEmpty() && item.damageable() && amount > 0 ? withDamage(damage + amount) : this; }
    public int remainingDurability() { return isEmpty() || !item.damageable() ? 0 : item.maxDurability() - damage; }

    /**
     * Validates strictly without normalizing: unlike the constructor it rejects overfull counts
     * and negative damage instead of clamping them.
     */
    public static boolean isValid(ItemDefinition item, int count, int damage) {
        if (item == null || count < 1 || count > item.maxStackSize() || damage < 0) return false;
        return item.damageable() ? damage < item.maxDurability() : damage == 0;
    }
}
