/*
 * Holds the settings for one world as an immutable value: the world type, view and load distances,
 * world size, terrain generation, time of day, multiplayer and game-rule options. Every
 * constructor chains down to the one taking all seventeen parameters, which clamps each numeric
 * value into a fixed range and replaces a null time, multiplayer or game mode with a default. The
 * with methods never change an instance; they build a new one through the same constructor, so
 * each copy is clamped again. The nested preset enums map named choices to block counts and step
 * through their constants with wrap-around, and a value that matches no preset is shown as Custom.
 */
package com.weldanix.world;

public final class WorldSettings
{
    public static final int DEFAULT_SEA_LEVEL = 62;
    /**
     * Radius values in blocks, one for each WorldRadiusPreset. The constructor clamps any radius
     * to 128..UNLIMITED_WORLD_RADIUS, and all four values lie in that range, so a preset radius is
     * stored unchanged and fromRadius can find it again.
     */
    public static final int SMALL_WORLD_RADIUS = 50_000;
    public static final int MEDIUM_WORLD_RADIUS = 100_000;
    public static final int LARGE_WORLD_RADIUS = 500_000;
    public static final int UNLIMITED_WORLD_RADIUS = 29_999_984;
    public static final int DEFAULT_WORLD_RADIUS = SMALL_WORLD_RADIUS;
    /**
     * Biome sizes in blocks behind the two BiomeSizePreset constants. Both lie inside the
     * constructor's 64..512 clamp, so they survive it unchanged.
     */
    public static final int REGULAR_BIOME_SIZE = 192;
    public static final int LARGE_BIOME_SIZE = 512;
    public static final int DEFAULT_BIOME_SIZE = REGULAR_BIOME_SIZE;
    /**
     * The default sits inside the 50..200 clamp applied to terrainScalePercent.
     */
    public static final int DEFAULT_TERRAIN_SCALE = 100;
    /**
     * The default sits inside the 5..120 clamp applied to dayLengthMinutes.
     */
    public static final int DEFAULT_DAY_LENGTH_MINUTES = 20;

    private final String name;
    /**
     * Unlike the time, multiplayer and game modes, a null world type gets no default and is stored
     * as given.
     */
    private final WorldType worldType;
    private final int renderDistanceChunks;
    /**
     * After construction this is always at least renderDistanceChunks, because the constructor
     * takes the larger of the two.
     */
    private final int loadDistanceChunks;
    private final int worldRadiusBlocks;
    private final int flatSurfaceY;
    /**
     * The seed is the one numeric field that gets no clamping, so any long is kept.
     */
    private final long seed;
    private final int seaLevel;
    private final int biomeSize;
    private final int terrainScalePercent;
    private final boolean pondsEnabled;
    private final TimeMode timeMode;
    private final int dayLengthMinutes;
    private final MultiplayerMode multiplayerMode;
    private final GameMode gameMode;
    private final boolean keepInventoryOnDeath;
    private final boolean canUseCheats;

    public enum WorldType
    {
        FLAT,
        GENERATED
    }

    /**
     * Named world sizes. Each carries a label for screens, a lowercase key and the radius it
     * stands for.
     */
    public enum WorldRadiusPreset
    {
        SMALL("Small", "small", SMALL_WORLD_RADIUS),
        MEDIUM("Medium", "medium", MEDIUM_WORLD_RADIUS),
        LARGE("Large", "large", LARGE_WORLD_RADIUS),
        UNLIMITED("Unlimited", "unlimited", UNLIMITED_WORLD_RADIUS);

        private final String displayName;
        private final String configurationValue;
        private final int radiusBlocks;

        WorldRadiusPreset(String displayName, String configurationValue, int radiusBlocks)
        {
            this.displayName = displayName;
            this.configurationValue = configurationValue;
            this.radiusBlocks = radiusBlocks;
        }

        public String displayName()
        {
            return displayName;
        }

        public String configurationValue()
        {
            return configurationValue;
        }

        public int radiusBlocks()
        {
            return radiusBlocks;
        }

        /**
         * Joins the label with the grouped radius. SMALL gives "Small (50,000 blocks)".
         */
        public String displayValue()
        {
            return displayName + " (" + formatBlockCount(radiusBlocks) + " blocks)";
        }

        /**
         * Steps through the constants in declaration order and wraps at both ends through
         * floorMod. From SMALL (ordinal 0), offset(-1) gives floorMod(-1, 4) = 3, which is
         * UNLIMITED, and from UNLIMITED offset(1) gives floorMod(4, 4) = 0, back to SMALL.
         */
        public WorldRadiusPreset offset(int direction)
        {
            WorldRadiusPreset[] values = values();
            return values[Math.floorMod(ordinal() + direction, values.length)];
        }

        /**
         * Needs an exact match. Any other radius, such as 75,000, returns null, and callers read
         * that null as a custom size.
         */
        public static WorldRadiusPreset fromRadius(int radiusBlocks)
        {
            for (WorldRadiusPreset preset : values())
            {
                if (preset.radiusBlocks == radiusBlocks)
                {
                    return preset;
                }
            }

            return null;
        }
    }

    /**
     * Named biome sizes, laid out the same way as WorldRadiusPreset.
     */
    public enum BiomeSizePreset
    {
        REGULAR("Regular", "regular", REGULAR_BIOME_SIZE),
        LARGE("Large", "large", LARGE_BIOME_SIZE);

        private final String displayName;
        private final String configurationValue;
        private final int biomeSize;

        BiomeSizePreset(String displayName, String configurationValue, int biomeSize)
        {
            this.displayName = displayName;
            this.configurationValue = configurationValue;
            this.biomeSize = biomeSize;
        }

        public String displayName()
        {
            return displayName;
        }

        public String configurationValue()
        {
            return configurationValue;
        }

        public int biomeSize()
        {
            return biomeSize;
        }

        /**
         * With only two constants, any odd direction switches preset and any even direction keeps
         * it. REGULAR.offset(-1) gives floorMod(-1, 2) = 1, which is LARGE.
         */
        public BiomeSizePreset offset(int direction)
        {
            BiomeSizePreset[] values = values();
            return values[Math.floorMod(ordinal() + direction, values.length)];
        }

        /**
         * Returns null when the size matches neither preset, for example 300 after
         * withBiomeSize(300).
         */
        public static BiomeSizePreset fromBiomeSize(int biomeSize)
        {
            for (BiomeSizePreset preset : values())
            {
                if (preset.biomeSize == biomeSize)
                {
                    return preset;
                }
            }

            return null;
        }
    }

    public enum GameMode
    {
        CREATIVE("Creative"),
        SURVIVAL("Survival");

        private final String displayName;

        GameMode(String displayName)
        {
            this.displayName = displayName;
        }

        public String displayName()
        {
            return displayName;
        }

        /**
         * With two constants, any odd step switches between CREATIVE and SURVIVAL.
         */
        public GameMode offset(int direction)
        {
            GameMode[] values = values();
            return values[Math.floorMod(ordinal() + direction, values.length)];
        }
    }

    public enum TimeMode
    {
        CYCLE("Day / Night Cycle"),
        ALWAYS_DAY("Always Day"),
        ALWAYS_NIGHT("Always Night");

        private final String displayName;

        TimeMode(String displayName)
        {
            this.displayName = displayName;
        }

        public String displayName()
        {
            return displayName;
        }

        /**
         * Wraps around the three constants, so ALWAYS_NIGHT.offset(1) gives floorMod(3, 3) = 0,
         * which is CYCLE.
         */
        public TimeMode offset(int direction)
        {
            TimeMode[] values = values();
            return values[Math.floorMod(ordinal() + direction, values.length)];
        }
    }

    public enum MultiplayerMode
    {
        OFFLINE("Offline"),
        INVITE_ONLY("Invite Only"),
        FRIENDS("Friends Can Join");

        private final String displayName;

        MultiplayerMode(String displayName)
        {
            this.displayName = displayName;
        }

        public String displayName()
        {
            return displayName;
        }

        public MultiplayerMode offset(int direction)
        {
            MultiplayerMode[] values = values();
            return values[Math.floorMod(ordinal() + direction, values.length)];
        }

        /**
         * True for both INVITE_ONLY and FRIENDS.
         */
        public boolean online()
        {
            return this != OFFLINE;
        }

        /**
         * Maps each mode to a lowercase string separate from its label. The switch expression has
         * no default, so adding a constant will not compile until it gets a case here.
         */
        public String apiValue()
        {
            return switch (this)
            {
                case OFFLINE -> "offline";
                case INVITE_ONLY -> "invite_only";
                case FRIENDS -> "friends";
            };
        }
    }

    /**
     * Draws a fresh seed from randomSeed, then uses the defaults: sea level 62, biome size 192,
     * terrain scale 100, ponds on, day/night cycle, 20-minute days, offline, creative, inventory
     * not kept and cheats off.
     */
    public WorldSettings(String name,
                         WorldType worldType,
                         int renderDistanceChunks,
                         int loadDistanceChunks,
                         int worldRadiusBlocks,
                         int flatSurfaceY)
    {
        this(name, worldType, renderDistanceChunks, loadDistanceChunks, worldRadiusBlocks, flatSurfaceY,
             randomSeed(), DEFAULT_SEA_LEVEL, DEFAULT_BIOME_SIZE, DEFAULT_TERRAIN_SCALE, true,
            TimeMode.CYCLE, DEFAULT_DAY_LENGTH_MINUTES);
    }

    /**
     * Same defaults as the six-argument form, but the caller supplies the seed, so two worlds
     * built with equal arguments get equal seeds.
     */
    public WorldSettings(String name,
                         WorldType worldType,
                         int renderDistanceChunks,
                         int loadDistanceChunks,
                         int worldRadiusBlocks,
                         int flatSurfaceY,
                         long seed)
    {
        this(name, worldType, renderDistanceChunks, loadDistanceChunks, worldRadiusBlocks, flatSurfaceY,
             seed, DEFAULT_SEA_LEVEL, DEFAULT_BIOME_SIZE, DEFAULT_TERRAIN_SCALE, true,
            TimeMode.CYCLE, DEFAULT_DAY_LENGTH_MINUTES);
    }

    /**
     * Each constructor from here down takes one more trailing parameter than the one before it and
     * passes the next default along the chain.
     */
    public WorldSettings(String name,
                         WorldType worldType,
                         int renderDistanceChunks,
                         int loadDistanceChunks,
                         int worldRadiusBlocks,
                         int flatSurfaceY,
                         long seed,
                         int seaLevel,
                         int biomeSize,
                         int terrainScalePercent,
                         boolean pondsEnabled)
    {
        this(name, worldType, renderDistanceChunks, loadDistanceChunks, worldRadiusBlocks, flatSurfaceY,
             seed, seaLevel, biomeSize, terrainScalePercent, pondsEnabled, TimeMode.CYCLE,
            DEFAULT_DAY_LENGTH_MINUTES);
    }

    public WorldSettings(String name,
                         WorldType worldType,
                         int renderDistanceChunks,
                         int loadDistanceChunks,
                         int worldRadiusBlocks,
                         int flatSurfaceY,
                         long seed,
                         int seaLevel,
                         int biomeSize,
                         int terrainScalePercent,
                         boolean pondsEnabled,
                         TimeMode timeMode,
                         int dayLengthMinutes)
    {
        this(name, worldType, renderDistanceChunks, loadDistanceChunks, worldRadiusBlocks, flatSurfaceY,
             seed, seaLevel, biomeSize, terrainScalePercent, pondsEnabled, timeMode, dayLengthMinutes,
            MultiplayerMode.OFFLINE);
    }

    public WorldSettings(String name,
                         WorldType worldType,
                         int renderDistanceChunks,
                         int loadDistanceChunks,
                         int worldRadiusBlocks,
                         int flatSurfaceY,
                         long seed,
                         int seaLevel,
                         int biomeSize,
                         int terrainScalePercent,
                         boolean pondsEnabled,
                         TimeMode timeMode,
                         int dayLengthMinutes,
                         MultiplayerMode multiplayerMode)
    {
        this(name, worldType, renderDistanceChunks, loadDistanceChunks, worldRadiusBlocks, flatSurfaceY,
             seed, seaLevel, biomeSize, terrainScalePercent, pondsEnabled, timeMode, dayLengthMinutes,
            multiplayerMode, GameMode.CREATIVE);
    }

    public WorldSettings(String name,
                         WorldType worldType,
                         int renderDistanceChunks,
                         int loadDistanceChunks,
                         int worldRadiusBlocks,
                         int flatSurfaceY,
                         long seed,
                         int seaLevel,
                         int biomeSize,
                         int terrainScalePercent,
                         boolean pondsEnabled,
                         TimeMode timeMode,
                         int dayLengthMinutes,
                         MultiplayerMode multiplayerMode,
                         GameMode gameMode)
    {
        this(name, worldType, renderDistanceChunks, loadDistanceChunks, worldRadiusBlocks, flatSurfaceY,
             seed, seaLevel, biomeSize, terrainScalePercent, pondsEnabled, timeMode, dayLengthMinutes,
            multiplayerMode, gameMode, false);
    }

    public WorldSettings(String name,
                         WorldType worldType,
                         int renderDistanceChunks,
                         int loadDistanceChunks,
                         int worldRadiusBlocks,
                         int flatSurfaceY,
                         long seed,
                         int seaLevel,
                         int biomeSize,
                         int terrainScalePercent,
                         boolean pondsEnabled,
                         TimeMode timeMode,
                         int dayLengthMinutes,
                         MultiplayerMode multiplayerMode,
                         GameMode gameMode,
                         boolean keepInventoryOnDeath)
    {
        this(name, worldType, renderDistanceChunks, loadDistanceChunks, worldRadiusBlocks, flatSurfaceY,
             seed, seaLevel, biomeSize, terrainScalePercent, pondsEnabled, timeMode, dayLengthMinutes,
            multiplayerMode, gameMode, keepInventoryOnDeath, false);
    }

    /**
     * The only constructor that assigns fields, so each range rule and null default lives here.
     * Every other constructor, copy and with method ends up in this one.
     */
    public WorldSettings(String name,
                         WorldType worldType,
                         int renderDistanceChunks,
                         int loadDistanceChunks,
                         int worldRadiusBlocks,
                         int flatSurfaceY,
                         long seed,
                         int seaLevel,
                         int biomeSize,
                         int terrainScalePercent,
                         boolean pondsEnabled,
                         TimeMode timeMode,
                         int dayLengthMinutes,
                         MultiplayerMode multiplayerMode,
                         GameMode gameMode,
                         boolean keepInventoryOnDeath,
                         boolean canUseCheats)
    {
        this.name = name;
        this.worldType = worldType;
        // Clamps the view distance to 2..16 chunks before the load distance is worked out, because
        // the load distance compares against this clamped value.
        this.renderDistanceChunks = clamp(renderDistanceChunks, 2, 16);
        // Keeps the load distance from falling below the view distance. Render 12 with load 8
        // gives max(12, 8) = 12. Render 30 with load 40 becomes render 16 and load clamp(40, 2,
        // 20) = 20.
        this.loadDistanceChunks = Math.max(this.renderDistanceChunks, clamp(
                loadDistanceChunks,
                2,
                20
        ));
        // The upper bound of the radius is the UNLIMITED preset's value, so no radius can exceed
        // it.
        this.worldRadiusBlocks = clamp(worldRadiusBlocks, 128,
                                       UNLIMITED_WORLD_RADIUS);
        // Clamps the flat surface height to -63..312.
        this.flatSurfaceY = clamp(flatSurfaceY, -63, 312);
        this.seed = seed;
        // Clamps the sea level to 24..96.
        this.seaLevel = clamp(seaLevel, 24, 96);
        // The lower bound is 64 and the upper bound is the LARGE preset. Any size between them
        // other than 192 or 512 matches no preset and shows as Custom.
        this.biomeSize = clamp(biomeSize, 64, LARGE_BIOME_SIZE);
        this.terrainScalePercent = clamp(terrainScalePercent, 50, 200);
        this.pondsEnabled = true;
        // Replaces a null time, multiplayer or game mode with CYCLE, OFFLINE or CREATIVE, so those
        // getters never return null.
        this.timeMode = timeMode == null ? TimeMode.CYCLE : timeMode;
        this.dayLengthMinutes = clamp(dayLengthMinutes, 5, 120);
        this.multiplayerMode = multiplayerMode == null ? MultiplayerMode.OFFLINE : multiplayerMode;
        this.gameMode = gameMode == null ? GameMode.CREATIVE : gameMode;
        this.keepInventoryOnDeath = keepInventoryOnDeath;
        this.canUseCheats = canUseCheats;
    }

    /**
     * A flat world with view distance 6, load distance 10, the small radius and surface height 3.
     * It goes through the six-argument constructor, so each call gets a new random seed and the
     * defaults for everything else.
     */
    public static WorldSettings devFlatWorld()
    {
        return new WorldSettings(
                "Dev Flat World",
                WorldType.FLAT,
                6,
                10,
                WorldSettings.SMALL_WORLD_RADIUS,
                3
        );
    }

    /**
     * Each with method returns a new instance and leaves this one unchanged. The new value still
     * passes through the constructor's clamps, so the getter can return something other than the
     * value passed in.
     */
    public WorldSettings withName(String name)
    {
        return copy(name, worldType, renderDistanceChunks, loadDistanceChunks, worldRadiusBlocks,
                    flatSurfaceY, seed, seaLevel, biomeSize, terrainScalePercent, pondsEnabled, timeMode, dayLengthMinutes);
    }

    public WorldSettings withWorldType(WorldType worldType)
    {
        return copy(name, worldType, renderDistanceChunks, loadDistanceChunks, worldRadiusBlocks,
                    flatSurfaceY, seed, seaLevel, biomeSize, terrainScalePercent, pondsEnabled, timeMode, dayLengthMinutes);
    }

    public WorldSettings withRenderDistanceChunks(int renderDistanceChunks)
    {
        // Raises the load distance with the view distance before clamping. View 30 with load 10
        // passes load 30, which ends up as view 16 and load 20. If load were left at 10, the
        // result would be view 16 and load 16.
        return copy(name, worldType, renderDistanceChunks, Math.max(loadDistanceChunks, renderDistanceChunks),
                worldRadiusBlocks, flatSurfaceY, seed, seaLevel, biomeSize, terrainScalePercent, pondsEnabled,
                timeMode, dayLengthMinutes);
    }

    /**
     * A load distance below the current view distance is raised by the constructor. With view 8,
     * withLoadDistanceChunks(4) stores 8.
     */
    public WorldSettings withLoadDistanceChunks(int loadDistanceChunks)
    {
        return copy(name, worldType, renderDistanceChunks, loadDistanceChunks,
                worldRadiusBlocks, flatSurfaceY, seed, seaLevel, biomeSize, terrainScalePercent, pondsEnabled,
                timeMode, dayLengthMinutes);
    }

    /**
     * Accepts any radius. One that matches no preset is still kept, clamped, and shown as Custom.
     */
    public WorldSettings withWorldRadiusBlocks(int worldRadiusBlocks)
    {
        return copy(name, worldType, renderDistanceChunks, loadDistanceChunks, worldRadiusBlocks,
                flatSurfaceY, seed, seaLevel, biomeSize, terrainScalePercent, pondsEnabled, timeMode, dayLengthMinutes);
    }

    /**
     * Calls radiusBlocks on the preset directly, so a null preset throws NullPointerException.
     */
    public WorldSettings withWorldRadiusPreset(WorldRadiusPreset preset)
    {
        return withWorldRadiusBlocks(preset.radiusBlocks());
    }

    /**
     * When the current radius is custom, there is no preset to step from. A negative direction
     * jumps to UNLIMITED and any other direction, zero included, jumps to SMALL. From a preset,
     * offset(0) returns the same preset.
     */
    public WorldSettings offsetWorldRadiusPreset(int direction)
    {
        WorldRadiusPreset current = WorldRadiusPreset.fromRadius(worldRadiusBlocks);
        if (current == null)
        {
            return withWorldRadiusPreset(direction < 0 ? WorldRadiusPreset.UNLIMITED : WorldRadiusPreset.SMALL);
        }

        return withWorldRadiusPreset(current.offset(direction));
    }

    public WorldSettings withFlatSurfaceY(int flatSurfaceY)
    {
        return copy(name, worldType, renderDistanceChunks, loadDistanceChunks, worldRadiusBlocks,
                flatSurfaceY, seed, seaLevel, biomeSize, terrainScalePercent, pondsEnabled, timeMode, dayLengthMinutes);
    }

    public WorldSettings withSeed(long seed)
    {
        return copy(name, worldType, renderDistanceChunks, loadDistanceChunks, worldRadiusBlocks,
                flatSurfaceY, seed, seaLevel, biomeSize, terrainScalePercent, pondsEnabled, timeMode, dayLengthMinutes);
    }

    public WorldSettings withSeaLevel(int seaLevel)
    {
        return copy(name, worldType, renderDistanceChunks, loadDistanceChunks, worldRadiusBlocks,
                flatSurfaceY, seed, seaLevel, biomeSize, terrainScalePercent, pondsEnabled, timeMode, dayLengthMinutes);
    }

    public WorldSettings withBiomeSize(int biomeSize)
    {
        return copy(name, worldType, renderDistanceChunks, loadDistanceChunks, worldRadiusBlocks,
                flatSurfaceY, seed, seaLevel, biomeSize, terrainScalePercent, pondsEnabled, timeMode, dayLengthMinutes);
    }

    public WorldSettings withBiomeSizePreset(BiomeSizePreset preset)
    {
        return withBiomeSize(preset.biomeSize());
    }

    /**
     * Works like offsetWorldRadiusPreset. A custom size such as 300 becomes LARGE for a negative
     * direction and REGULAR otherwise.
     */
    public WorldSettings offsetBiomeSizePreset(int direction)
    {
        BiomeSizePreset current = BiomeSizePreset.fromBiomeSize(biomeSize);
        if (current == null)
        {
            return withBiomeSizePreset(direction < 0 ? BiomeSizePreset.LARGE : BiomeSizePreset.REGULAR);
        }

        return withBiomeSizePreset(current.offset(direction));
    }

    public WorldSettings withTerrainScalePercent(int terrainScalePercent)
    {
        return copy(name, worldType, renderDistanceChunks, loadDistanceChunks, worldRadiusBlocks,
                flatSurfaceY, seed, seaLevel, biomeSize, terrainScalePercent, pondsEnabled, timeMode, dayLengthMinutes);
    }

    public WorldSettings withPondsEnabled(boolean pondsEnabled)
    {
        return copy(name, worldType, renderDistanceChunks, loadDistanceChunks, worldRadiusBlocks,
                flatSurfaceY, seed, seaLevel, biomeSize, terrainScalePercent, pondsEnabled, timeMode, dayLengthMinutes);
    }

    /**
     * A null mode is stored as CYCLE by the constructor.
     */
    public WorldSettings withTimeMode(TimeMode timeMode)
    {
        return copy(name, worldType, renderDistanceChunks, loadDistanceChunks, worldRadiusBlocks,
                flatSurfaceY, seed, seaLevel, biomeSize, terrainScalePercent, pondsEnabled, timeMode, dayLengthMinutes);
    }

    public WorldSettings withDayLengthMinutes(int dayLengthMinutes)
    {
        return copy(name, worldType, renderDistanceChunks, loadDistanceChunks, worldRadiusBlocks,
                flatSurfaceY, seed, seaLevel, biomeSize, terrainScalePercent, pondsEnabled, timeMode, dayLengthMinutes);
    }

    /**
     * This method and the three after it call the full constructor directly, because copy has no
     * parameters for the multiplayer mode, game mode, keep-inventory flag or cheats flag.
     */
    public WorldSettings withMultiplayerMode(MultiplayerMode multiplayerMode)
    {
        return new WorldSettings(name, worldType, renderDistanceChunks, loadDistanceChunks, worldRadiusBlocks,
                flatSurfaceY, seed, seaLevel, biomeSize, terrainScalePercent, pondsEnabled, timeMode, dayLengthMinutes,
                multiplayerMode, gameMode, keepInventoryOnDeath, canUseCheats);
    }

    public WorldSettings withGameMode(GameMode gameMode)
    {
        return new WorldSettings(name, worldType, renderDistanceChunks, loadDistanceChunks, worldRadiusBlocks,
                flatSurfaceY, seed, seaLevel, biomeSize, terrainScalePercent, pondsEnabled, timeMode, dayLengthMinutes,
                multiplayerMode, gameMode, keepInventoryOnDeath, canUseCheats);
    }

    public WorldSettings withKeepInventoryOnDeath(boolean keepInventoryOnDeath)
    {
        return new WorldSettings(name, worldType, renderDistanceChunks, loadDistanceChunks, worldRadiusBlocks,
                flatSurfaceY, seed, seaLevel, biomeSize, terrainScalePercent, pondsEnabled, timeMode, dayLengthMinutes,
                multiplayerMode, gameMode, keepInventoryOnDeath, canUseCheats);
    }

    public WorldSettings withCanUseCheats(boolean canUseCheats)
    {
        return new WorldSettings(name, worldType, renderDistanceChunks, loadDistanceChunks, worldRadiusBlocks,
                flatSurfaceY, seed, seaLevel, biomeSize, terrainScalePercent, pondsEnabled, timeMode, dayLengthMinutes,
                multiplayerMode, gameMode, keepInventoryOnDeath, canUseCheats);
    }

    public String name()
    {
        return name;
    }

    public WorldType worldType()
    {
        return worldType;
    }

    public int renderDistanceChunks()
    {
        return renderDistanceChunks;
    }

    public int loadDistanceChunks()
    {
        return loadDistanceChunks;
    }

    public int worldRadiusBlocks()
    {
        return worldRadiusBlocks;
    }

    /**
     * A preset radius shows its preset label. Any other radius shows as custom, for example 75,000
     * gives "Custom (75,000 blocks)".
     */
    public String worldRadiusDisplayValue()
    {
        WorldRadiusPreset preset = WorldRadiusPreset.fromRadius(worldRadiusBlocks);
        return preset == null ? "Custom (" + formatBlockCount(worldRadiusBlocks) + " blocks)" : preset.displayValue();
    }

    public int flatSurfaceY()
    {
        return flatSurfaceY;
    }

    public long seed()
    {
        return seed;
    }

    public int seaLevel()
    {
        return seaLevel;
    }

    public int biomeSize()
    {
        return biomeSize;
    }

    /**
     * Unlike the radius, a preset size shows only its name with no block count, so 192 gives
     * "Regular". A custom size shows its count, so 300 gives "Custom (300 blocks)".
     */
    public String biomeSizeDisplayValue()
    {
        BiomeSizePreset preset = BiomeSizePreset.fromBiomeSize(biomeSize);
        return preset == null ? "Custom (" + formatBlockCount(biomeSize) + " blocks)" : preset.displayName();
    }

    public int terrainScalePercent()
    {
        return terrainScalePercent;
    }

    public boolean pondsEnabled()
    {
        return pondsEnabled;
    }

    public TimeMode timeMode()
    {
        return timeMode;
    }

    public int dayLengthMinutes()
    {
        return dayLengthMinutes;
    }

    public MultiplayerMode multiplayerMode()
    {
        return multiplayerMode;
    }

    public GameMode gameMode()
    {
        return gameMode;
    }

    public boolean keepInventoryOnDeath()
    {
        return keepInventoryOnDeath;
    }

    public boolean canUseCheats()
    {
        return canUseCheats;
    }

    /**
     * Takes new values for the first thirteen fields and copies the other four from this instance,
     * so with methods built on it keep the current multiplayer, game mode, keep-inventory and
     * cheats settings.
     */
    private WorldSettings copy(String name,
                                    WorldType worldType,
                                    int renderDistanceChunks,
                                    int loadDistanceChunks,
                                    int worldRadiusBlocks,
                                    int flatSurfaceY,
                                    long seed,
                                    int seaLevel,
                                    int biomeSize,
                                    int terrainScalePercent,
                                    boolean pondsEnabled,
                                    TimeMode timeMode,
                                    int dayLengthMinutes)
    {
        return new WorldSettings(name, worldType, renderDistanceChunks, loadDistanceChunks,
                worldRadiusBlocks, flatSurfaceY, seed, seaLevel, biomeSize, terrainScalePercent,
            pondsEnabled, timeMode, dayLengthMinutes, multiplayerMode, gameMode, keepInventoryOnDeath, canUseCheats);
    }

    /**
     * Draws a random long per thread and never returns zero; a draw of 0 is replaced by 1.
     */
    private static long randomSeed()
    {
        long generated = java.util.concurrent.ThreadLocalRandom.current().nextLong();
        return generated == 0 ? 1L : generated;
    }

        /**
         * Uses Locale.ROOT so the grouping separator is always a comma, whatever the default
         * locale: 500000 gives "500,000".
         */
        private static String formatBlockCount(int blocks)
        {
            return String.format(java.util.Locale.ROOT, "%,d", blocks);
        }

    /**
     * Applies the upper bound first, then the lower one. clamp(20, 2, 16) gives min(16, 20) = 16,
     * then max(2, 16) = 16. If min were greater than max, the result would be min.
     */
    private static int clamp(int value, int min, int max)
    {
        return Math.max(min, Math.min(max, value));
    }
}
