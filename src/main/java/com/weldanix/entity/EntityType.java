/*
 * Lists the entity kinds with their box size, health, movement speeds and eye height, and links
 * each kind to the biome and ground block where it belongs. Stored ids are turned back into kinds
 * through fromId.
 */
package com.weldanix.entity;

import com.weldanix.world.BiomeType;
import com.weldanix.world.BlockType;

public enum EntityType {
    /**
     * The arguments are: id, display name, half width, height, maximum health, walk speed, flee
     * speed and eye height. FARMER and TRUCK have zero walk and flee speeds.
     */
    FARMER("farmer", "Farmer Joe", 0.31, 1.82, 20, 0.0, 0.0, 1.62),
    PIG("pig", "Pig", 0.46, 1.24, 8, 1.15, 5.60, 0.86),
    COW("cow", "Cow", 0.52, 1.50, 12, 1.05, 5.35, 1.12),
    RABBIT("rabbit", "Rabbit", 0.30, 0.92, 6, 1.45, 6.10, 0.70),
    TRUCK("truck", "Roadside Truck", 2.45, 2.45, 1000, 0.0, 0.0, 1.55);

    private final String id;
    private final String displayName;
    private final double halfWidth;
    private final double height;
    private final int maximumHealth;
    private final double walkSpeed;
    private final double fleeSpeed;
    private final double eyeHeight;

    EntityType(String id, String displayName, double halfWidth, double height,
            int maximumHealth, double walkSpeed, double fleeSpeed, double eyeHeight) {
        this.id = id;
        this.displayName = displayName;
        this.halfWidth = halfWidth;
        this.height = height;
        this.maximumHealth = maximumHealth;
        this.walkSpeed = walkSpeed;
        this.fleeSpeed = fleeSpeed;
        this.eyeHeight = eyeHeight;
    }

    public String id() { return id; }
    public String displayName() { return displayName; }
    public double halfWidth() { return halfWidth; }
    public double height() { return height; }
    public int maximumHealth() { return maximumHealth; }
    public double walkSpeed() { return walkSpeed; }
    public double fleeSpeed() { return fleeSpeed; }
    public double eyeHeight() { return eyeHeight; }
    /**
     * Only PIG, COW and RABBIT count as passive animals.
     */
    public boolean passiveAnimal() { return this == PIG || this == COW || this == RABBIT; }
    /**
     * RABBIT maps to the snow biome and snow grass. Every other kind, including FARMER and TRUCK,
     * maps to plains and grass.
     */
    public BiomeType naturalBiome() { return this == RABBIT ? BiomeType.SNOW : BiomeType.PLAINS; }
    public BlockType naturalGroundBlock() {
        return this == RABBIT ? BlockType.SNOW_GRASS : BlockType.GRASS;
    }

    /**
     * Matching ignores case, and a null id is compared as an empty string. An unknown or null id
     * returns FARMER instead of failing.
     */
    public static EntityType fromId(String id) {
        for (EntityType candidate : values()) {
            if (candidate.id.equalsIgnoreCase(id == null ? "" : id)) {
                return candidate;
            }
        }
        return FARMER;
    }
}
