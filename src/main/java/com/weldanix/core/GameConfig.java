/*
 * Holds shared constants for the window, the world's vertical range, inventory sizes, the camera,
 * the time of day and player physics, plus helpers that map world Y values to zero-based indices
 * and back.
 */
package com.weldanix.core;

/** Central constants used across the project. */
public final class GameConfig {
    public static final String TITLE = "Voxel 2 Java Edition";
    public static final int WINDOW_WIDTH = 1280;
    public static final int WINDOW_HEIGHT = 720;
    public static final int CHUNK_SIZE = 16;
    public static final int MIN_WORLD_Y = -64;
    public static final int MAX_WORLD_Y = 320;
    /**
     * 320 - (-64) gives 384 block rows.
     */
    public static final int WORLD_HEIGHT = MAX_WORLD_Y - MIN_WORLD_Y;
    public static final int HOTBAR_SLOTS = 9;
    public static final int SURVIVAL_STORAGE_SLOTS = 27;
    public static final int SURVIVAL_PLAYER_SLOTS = 36;
    public static final int SURVIVAL_CRAFTING_SLOTS = 9;
    /**
     * 36 player slots plus 9 crafting slots gives 45.
     */
    public static final int SURVIVAL_INVENTORY_SLOTS =
            SURVIVAL_PLAYER_SLOTS + SURVIVAL_CRAFTING_SLOTS;
    /** Minecraft Java Edition's permanent world border radius. */
    public static final int MINECRAFT_JAVA_WORLD_BORDER_RADIUS_BLOCKS = 29_999_984;
    public static final double FIELD_OF_VIEW_DEGREES = 75.0;
    public static final double NEAR_PLANE = 0.08;
    public static final double INTERACTION_RANGE = 6.0;
    public static final double MOUSE_SENSITIVITY = 0.0024;
    /** A full day lasts 20 real-time minutes. */
    public static final double DAY_LENGTH_SECONDS = 1200.0;
    /** New worlds start 22% of the way through the day. */
    public static final double DEFAULT_WORLD_TIME_SECONDS = DAY_LENGTH_SECONDS * 0.22;

    public static final double PLAYER_WIDTH = 0.6;
    public static final double PLAYER_HEIGHT = 1.8;
    public static final double PLAYER_EYE_HEIGHT = 1.62;
    public static final double WALK_SPEED = 4.6;
    public static final double SPRINT_SPEED = 7.2;
    public static final double CREATIVE_FLY_SPEED = 8.0;
    public static final double FAST_FLY_SPEED = 18.0;
    public static final double GRAVITY = 27.0;
    public static final double JUMP_SPEED = 8.2;
    /**
     * 400,000,000 nanoseconds is 0.4 seconds.
     */
    public static final long DOUBLE_JUMP_WINDOW_NANOS = 400_000_000L;

    /**
     * The range is half-open: -64 is valid and 320 is not, so valid Y values map to indices 0
     * through 383.
     */
    public static boolean isWorldY(int y) {
        return y >= MIN_WORLD_Y && y < MAX_WORLD_Y;
    }

    /**
     * Maps -64 to 0 and 319 to 383; there is no bounds check, so callers check isWorldY first.
     */
    public static int worldYToIndex(int y) {
        return y - MIN_WORLD_Y;
    }

    /**
     * Inverse of worldYToIndex: 0 gives -64.
     */
    public static int indexToWorldY(int index) {
        return index + MIN_WORLD_Y;
    }

    /**
     * The private constructor prevents instances of this constants holder.
     */
    private GameConfig() {
    }
}
