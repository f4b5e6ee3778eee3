/*
 * Saves and loads one world as files in a folder tree: world.properties for settings, more
 * properties files for players, items, entities, containers, rifts, bed spawns, barrel respawns
 * and electricity, and one GZIP-compressed binary file per chunk. The load methods read a file,
 * parse each key with a fallback, and either drop or blank entries that fail checks; collection
 * loaders return unmodifiable copies. Each properties save builds a new Properties object and
 * passes it to storeProperties. saveSettings is the exception: it merges into the existing file.
 * Every write, properties or chunk, goes to a .tmp sibling first and then replaceAtomically moves
 * it over the target. Lists are stored as prefix.N.field keys plus a count key, and most loaders
 * clamp that count to a fixed ceiling.
 */
package com.weldanix.world;

import com.weldanix.core.GameConfig;
import com.weldanix.entity.EntityType;
import com.weldanix.entity.NpcBehaviorMode;
import com.weldanix.entity.NpcEntitySnapshot;
import com.weldanix.entity.TruckSnapshot;
import com.weldanix.item.ItemDefinition;
import com.weldanix.item.ItemRegistry;
import com.weldanix.item.ItemStack;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class WorldStorage {
    /**
     * Written into world.properties and into every chunk header; readInfo and loadChunk reject any
     * larger value.
     */
    private static final int FORMAT_VERSION = 2;
    /**
     * Lowest chunk format loadChunk accepts; it is also written as the format value of the
     * roadside barrel file.
     */
    private static final int LEGACY_FORMAT_VERSION = 1;
    /**
     * A legacy chunk is 16 × 96 × 16 = 24,576 bytes, the only other chunk length loadChunk
     * accepts. expandLegacyChunk copies these 96 layers into world y 0 to 95.
     */
    private static final int LEGACY_WORLD_HEIGHT = 96;
    private static final int CHUNK_MAGIC = 0x56583243; // "VX2C"
    private static final String WORLD_FILE = "world.properties";
    private static final String PLAYER_FILE = "player.properties";
    private static final String INVENTORY_FILE = "inventory.properties";
    private static final String SURVIVAL_INVENTORY_FILE = "survival-inventory.properties";
    private static final String DROPPED_ITEMS_FILE = "dropped-items.properties";
    private static final String CONTAINERS_FILE = "containers.properties";
    private static final String ROADSIDE_BARRELS_FILE = "roadside-barrels.properties";
    private static final String ELECTRICITY_FILE = "electricity.properties";
    private static final String BED_SPAWNS_FILE = "bed-spawns.properties";
    private static final String NPC_ENTITIES_FILE = "entities.properties";
    private static final String RIFTS_FILE = "rifts.properties";
    /**
     * The same subfolder name is used under both roots: sharedDirectory for guest inventories and
     * directory for guest transforms.
     */
    private static final String MULTIPLAYER_PLAYERS_DIRECTORY = "players";

    private final String id;
    /**
     * Root for the world-specific files and for the chunks folder.
     */
    private final Path directory;
    /**
     * Root for the hotbar, the survival inventory and guest survival inventories; the two-argument
     * constructor makes it the same as directory.
     */
    private final Path sharedDirectory;
    private final Path chunksDirectory;

    /**
     * Uses one folder for both roots, so shared and world-specific files end up side by side.
     */
    WorldStorage(String id, Path directory) {
        this(id, directory, directory);
    }

    WorldStorage(String id, Path directory, Path sharedDirectory) {
        this.id = id;
        this.directory = directory;
        this.sharedDirectory = sharedDirectory;
        // Chunk files are stored flat inside this folder, named by chunk coordinates.
        this.chunksDirectory = directory.resolve("chunks");
    }

    public String id() {
        return id;
    }

    /**
     * Builds a WorldInfo from world.properties. Every setting has a fallback, so missing keys
     * still load, but a missing file makes loadProperties throw, because this method does not
     * check isRegularFile first.
     */
    public WorldInfo readInfo() throws IOException {
        Properties properties = loadProperties(directory.resolve(WORLD_FILE));
        // A missing or unparsable format counts as the current version, so only explicit values
        // outside 1 to 2 throw; for example format=3 fails.
        int format = parseInt(properties, "format", FORMAT_VERSION);
        if (format < 1 || format > FORMAT_VERSION) {
            throw new IOException("Unsupported world format " + format);
        }

        // Arguments follow the WorldSettings constructor order. The literal true in the middle is
        // not read from the file: saveSettings writes no key for that position and deletes any old
        // pondsEnabled key.
        WorldSettings settings = new WorldSettings(
            properties.getProperty("name", "World"),
            parseWorldType(properties.getProperty("worldType")),
            parseInt(properties, "renderDistance", 6),
            parseInt(properties, "loadDistance", 10),
            parseInt(properties, "worldRadius", 50_000),
            parseInt(properties, "flatSurfaceY", 3),
            parseLong(properties, "seed", 0L),
            parseInt(properties, "seaLevel", 62),
            parseInt(properties, "biomeSize", 192),
            parseInt(properties, "terrainScale", 100),
            true,
            parseTimeMode(properties.getProperty("timeMode")),
            parseInt(properties, "dayLengthMinutes", 20),
            parseMultiplayerMode(properties.getProperty("multiplayerMode")),
            parseGameMode(properties.getProperty("gameMode")),
            parseBoolean(properties, "keepInventoryOnDeath", false),
            parseBoolean(properties, "canUseCheats", false)
        );
        // Zero when the key is missing or malformed.
        long lastPlayed = parseLong(properties, "lastPlayed", 0L);
        return new WorldInfo(id, settings, lastPlayed);
    }

    /**
     * Creating chunksDirectory also creates directory, then settings are written with lastPlayed
     * always stamped.
     */
    public void create(WorldSettings settings) throws IOException {
        Files.createDirectories(chunksDirectory);
        saveSettings(settings, true);
    }

    /**
     * NaN as the world time tells the three-argument overload to keep any worldTime already
     * stored.
     */
    public void saveSettings(WorldSettings settings, boolean updateLastPlayed) throws IOException {
        saveSettings(settings, updateLastPlayed, Double.NaN);
    }

    public void saveSettings(WorldSettings settings, boolean updateLastPlayed, double worldTimeSeconds) throws IOException {
        Files.createDirectories(directory);
        Path file = directory.resolve(WORLD_FILE);
        // Loading the old file first keeps keys this method may skip, worldTime and lastPlayed,
        // when the caller passes NaN or false. A fresh Properties would lose them.
        Properties properties = Files.isRegularFile(file) ? loadProperties(file) : new Properties();
        properties.setProperty("format", Integer.toString(FORMAT_VERSION));
        properties.setProperty("id", id);
        properties.setProperty("name", settings.name());
        properties.setProperty("worldType", settings.worldType().name());
        properties.setProperty("renderDistance", Integer.toString(settings.renderDistanceChunks()));
        properties.setProperty("loadDistance", Integer.toString(settings.loadDistanceChunks()));
        properties.setProperty("worldRadius", Integer.toString(settings.worldRadiusBlocks()));
        properties.setProperty("flatSurfaceY", Integer.toString(settings.flatSurfaceY()));
        properties.setProperty("seed", Long.toString(settings.seed()));
        properties.setProperty("seaLevel", Integer.toString(settings.seaLevel()));
        properties.setProperty("biomeSize", Integer.toString(settings.biomeSize()));
        properties.setProperty("terrainScale", Integer.toString(settings.terrainScalePercent()));
        // Removed on every save; readInfo supplies a fixed true in that position instead.
        properties.remove("pondsEnabled");
        properties.setProperty("timeMode", settings.timeMode().name());
        properties.setProperty("dayLengthMinutes", Integer.toString(settings.dayLengthMinutes()));
        properties.setProperty("multiplayerMode", settings.multiplayerMode().name());
        properties.setProperty("gameMode", settings.gameMode().name());
        properties.setProperty("keepInventoryOnDeath", Boolean.toString(settings.keepInventoryOnDeath()));
        properties.setProperty("canUseCheats", Boolean.toString(settings.canUseCheats()));
        // Only finite times are stored. NaN or infinity keeps the existing value, or writes 264.0
        // when there is none, the same default loadWorldTime returns.
        if (Double.isFinite(worldTimeSeconds)) {
            properties.setProperty("worldTime", Double.toString(worldTimeSeconds));
        } else if (!properties.containsKey("worldTime")) {
            properties.setProperty("worldTime", Double.toString(264.0));
        }
        // Even with updateLastPlayed false, the current time is written when the key is absent, so
        // the file always ends up with lastPlayed.
        if (updateLastPlayed || !properties.containsKey("lastPlayed")) {
            properties.setProperty("lastPlayed", Long.toString(System.currentTimeMillis()));
        }
        storeProperties(file, properties);
    }

    /**
     * Reads only worldTime. A missing file and a missing or malformed key both give 264.0.
     */
    public double loadWorldTime() throws IOException {
        Path file = directory.resolve(WORLD_FILE);
        if (!Files.isRegularFile(file)) {
            return 264.0;
        }
        Properties properties = loadProperties(file);
        return parseDouble(properties, "worldTime", 264.0);
    }

    /**
     * Empty only when player.properties does not exist. A file with bad or missing keys still
     * gives a player built from the fallbacks, for example y 5.0 and health and hunger 20.
     */
    public Optional<SavedPlayer> loadPlayer() throws IOException {
        Path file = directory.resolve(PLAYER_FILE);
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        Properties properties = loadProperties(file);
        return Optional.of(new SavedPlayer(
            parseDouble(properties, "x", 0.0),
            parseDouble(properties, "y", 5.0),
            parseDouble(properties, "z", 0.0),
            parseDouble(properties, "yaw", 0.0),
            parseDouble(properties, "pitch", 0.0),
            parseInt(properties, "health", 20),
            parseInt(properties, "hunger", 20),
            parseInt(properties, "experienceLevel", 0),
            parseDouble(properties, "experienceProgress", 0.0),
            parseDouble(properties, "hungerExhaustion", 0.0),
            parseDouble(properties, "starvationSeconds", 0.0)
        ));
    }

    /**
     * Writes a new file each time, so any extra keys in player.properties are dropped.
     */
    public void savePlayer(SavedPlayer player) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("x", Double.toString(player.x()));
        properties.setProperty("y", Double.toString(player.y()));
        properties.setProperty("z", Double.toString(player.z()));
        properties.setProperty("yaw", Double.toString(player.yawDegrees()));
        properties.setProperty("pitch", Double.toString(player.pitchDegrees()));
        properties.setProperty("health", Integer.toString(player.health()));
        properties.setProperty("hunger", Integer.toString(player.hunger()));
        properties.setProperty("experienceLevel", Integer.toString(player.experienceLevel()));
        properties.setProperty("experienceProgress", Double.toString(player.experienceProgress()));
        properties.setProperty("hungerExhaustion", Double.toString(player.hungerExhaustion()));
        properties.setProperty("starvationSeconds", Double.toString(player.starvationSeconds()));
        storeProperties(directory.resolve(PLAYER_FILE), properties);
    }

    public List<RiftSnapshot> loadRifts() throws IOException {
        Path file = directory.resolve(RIFTS_FILE);
        if (!Files.isRegularFile(file)) return List.of();
        Properties properties = loadProperties(file);
        // There is no upper cap here; a negative count becomes zero.
        int count = Math.max(0, parseInt(properties, "count", 0));
        List<RiftSnapshot> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            String prefix = "rift." + i + ".";
            // Each rift is built inside try. A malformed number or unknown dimension name throws
            // IllegalArgumentException (NumberFormatException is a subclass), which drops only
            // that rift. A missing targetY parses to NaN, while the other coordinates default to
            // numbers. A missing id falls back to the position plus one, so rift 0 gets 1.
            try {
                result.add(new RiftSnapshot(
                    parseLong(properties, prefix + "id", i + 1L),
                    Double.parseDouble(properties.getProperty(prefix + "x", "0")),
                    Double.parseDouble(properties.getProperty(prefix + "y", "64")),
                    Double.parseDouble(properties.getProperty(prefix + "z", "0")),
                    parseLong(properties, prefix + "expiresAt", 0L),
                    WorldDimension.valueOf(properties.getProperty(prefix + "targetDimension", WorldDimension.OVERWORLD.name())),
                    Double.parseDouble(properties.getProperty(prefix + "targetX", "0")),
                    Double.parseDouble(properties.getProperty(prefix + "targetY", "NaN")),
                    Double.parseDouble(properties.getProperty(prefix + "targetZ", "0"))));
            } catch (IllegalArgumentException ignored) {
            }
        }
        // When a rift is skipped, the list positions of later rifts shift, so identity comes from
        // the stored id, not the index.
        return List.copyOf(result);
    }

    public void saveRifts(List<RiftSnapshot> rifts) throws IOException {
        // Null is saved as count 0, which also replaces any earlier rifts in the file.
        List<RiftSnapshot> active = rifts == null ? List.of() : rifts;
        Properties properties = new Properties();
        properties.setProperty("count", Integer.toString(active.size()));
        for (int i = 0; i < active.size(); i++) {
            RiftSnapshot rift = active.get(i);
            String prefix = "rift." + i + ".";
            properties.setProperty(prefix + "id", Long.toString(rift.id()));
            properties.setProperty(prefix + "x", Double.toString(rift.x()));
            properties.setProperty(prefix + "y", Double.toString(rift.y()));
            properties.setProperty(prefix + "z", Double.toString(rift.z()));
            properties.setProperty(prefix + "expiresAt", Long.toString(rift.expiresAtMillis()));
            properties.setProperty(prefix + "targetDimension", rift.targetDimension().name());
            properties.setProperty(prefix + "targetX", Double.toString(rift.targetX()));
            properties.setProperty(prefix + "targetY", Double.toString(rift.targetY()));
            properties.setProperty(prefix + "targetZ", Double.toString(rift.targetZ()));
        }
        storeProperties(directory.resolve(RIFTS_FILE), properties);
    }

    public Map<String, BlockPosition> loadBedSpawns() throws IOException {
        Path file = directory.resolve(BED_SPAWNS_FILE);
        if (!Files.isRegularFile(file)) {
            return Map.of();
        }
        Properties properties = loadProperties(file);
        // Reads at most 1,024 entries, however large the stored count is.
        int count = Math.max(0, Math.min(1_024, parseInt(properties, "count", 0)));
        Map<String, BlockPosition> spawns = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            // Account ids are trimmed, and blank ones are skipped.
            String accountId = properties.getProperty("spawn." + i + ".account", "").trim();
            int x = parseInt(properties, "spawn." + i + ".x", 0);
            // A missing y defaults to -65, one below the -64 layer that expandLegacyChunk fills
            // with bedrock. The entry is kept only if GameConfig.isWorldY accepts the y.
            int y = parseInt(properties, "spawn." + i + ".y", -65);
            int z = parseInt(properties, "spawn." + i + ".z", 0);
            if (!accountId.isBlank() && GameConfig.isWorldY(y)) {
                // If an account id appears twice, the later entry overwrites the earlier position.
                spawns.put(accountId, new BlockPosition(x, y, z));
            }
        }
        // Map.copyOf gives an unmodifiable map and does not keep the LinkedHashMap's insertion
        // order.
        return Map.copyOf(spawns);
    }

    /**
     * Renumbers entries from zero over the valid ones only. A null or blank key, a null position,
     * or a y that GameConfig.isWorldY rejects is skipped, so count equals the number written. For
     * example, three entries with a blank second one give spawn.0, spawn.1 and count 2.
     */
    public void saveBedSpawns(Map<String, BlockPosition> spawns) throws IOException {
        Properties properties = new Properties();
        int stored = 0;
        for (Map.Entry<String, BlockPosition> entry : spawns.entrySet()) {
            String accountId = entry.getKey() == null ? "" : entry.getKey().trim();
            BlockPosition position = entry.getValue();
            if (accountId.isBlank() || position == null || !GameConfig.isWorldY(position.y())) {
                continue;
            }
            properties.setProperty("spawn." + stored + ".account", accountId);
            properties.setProperty("spawn." + stored + ".x", Integer.toString(position.x()));
            properties.setProperty("spawn." + stored + ".y", Integer.toString(position.y()));
            properties.setProperty("spawn." + stored + ".z", Integer.toString(position.z()));
            stored++;
        }
        properties.setProperty("count", Integer.toString(stored));
        storeProperties(directory.resolve(BED_SPAWNS_FILE), properties);
    }

    /**
     * Reads exactly nine slot keys from the shared inventory.properties. A missing slot falls back
     * to the AIR id before BlockType.fromId resolves it.
     */
    public Optional<SavedHotbar> loadHotbar() throws IOException {
        Path file = sharedDirectory.resolve(INVENTORY_FILE);
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        Properties properties = loadProperties(file);
        // The selected slot is passed on as read, with no range check, defaulting to 0.
        int selectedSlot = parseInt(properties, "selectedSlot", 0);
        List<BlockType> blocks = new ArrayList<>(9);
        for (int i = 0; i < 9; i++) {
            blocks.add(BlockType.fromId(parseInt(properties, "slot." + i, BlockType.AIR.id())));
        }
        return Optional.of(new SavedHotbar(selectedSlot, blocks));
    }

    public void saveHotbar(SavedHotbar hotbar) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("selectedSlot", Integer.toString(hotbar.selectedSlot()));
        List<BlockType> blocks = hotbar.blocks();
        for (int i = 0; i < 9; i++) {
            // Always writes nine slots: a shorter list is padded with AIR, and entries past index
            // 8 are ignored.
            BlockType block = i < blocks.size() ? blocks.get(i) : BlockType.AIR;
            properties.setProperty("slot." + i, Integer.toString(block.id()));
        }
        storeProperties(sharedDirectory.resolve(INVENTORY_FILE), properties);
    }

    public Optional<SavedSurvivalInventory> loadSurvivalInventory() throws IOException {
        // The host's inventory sits directly in sharedDirectory; guests use a hashed file under
        // the players subfolder.
        return loadSurvivalInventory(sharedDirectory.resolve(SURVIVAL_INVENTORY_FILE));
    }

    public Optional<SavedSurvivalInventory> loadGuestSurvivalInventory(String accountId) throws IOException {
        return loadSurvivalInventory(guestSurvivalInventoryPath(accountId));
    }

    /**
     * Reads 45 slots as raw item ids, counts and damage. Unlike the container and entity loaders,
     * it does not check ids against ItemRegistry or ItemStack.isValid.
     */
    private Optional<SavedSurvivalInventory> loadSurvivalInventory(Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        Properties properties = loadProperties(file);
        // The format key that saveSurvivalInventory writes is not read back here.
        int selectedSlot = parseInt(properties, "selectedSlot", 0);
        List<SavedItemStack> stacks = new ArrayList<>(45);
        for (int i = 0; i < 45; i++) {
            stacks.add(new SavedItemStack(
                properties.getProperty("slot." + i + ".item", ""),
                parseInt(properties, "slot." + i + ".count", 0),
                parseInt(properties, "slot." + i + ".damage", 0)
            ));
        }
        return Optional.of(new SavedSurvivalInventory(selectedSlot, stacks));
    }

    public void saveSurvivalInventory(SavedSurvivalInventory inventory) throws IOException {
        saveSurvivalInventory(sharedDirectory.resolve(SURVIVAL_INVENTORY_FILE), inventory);
    }

    public void saveGuestSurvivalInventory(String accountId, SavedSurvivalInventory inventory) throws IOException {
        saveSurvivalInventory(guestSurvivalInventoryPath(accountId), inventory);
    }

    public Optional<SavedGuestPlayerTransform> loadGuestPlayerTransform(String accountId) throws IOException {
        Path file = guestPlayerTransformPath(accountId);
        if (!Files.isRegularFile(file)) return Optional.empty();
        Properties properties = loadProperties(file);
        // Missing keys read as NaN. The transform is returned only if transform.valid() accepts
        // it; anything it rejects gives an empty Optional.
        SavedGuestPlayerTransform transform = new SavedGuestPlayerTransform(
            parseDouble(properties, "x", Double.NaN), parseDouble(properties, "y", Double.NaN), parseDouble(properties, "z", Double.NaN),
            parseDouble(properties, "yaw", Double.NaN), parseDouble(properties, "bodyYaw", Double.NaN), parseDouble(properties, "pitch", Double.NaN));
        return transform.valid() ? Optional.of(transform) : Optional.empty();
    }

    public void saveGuestPlayerTransform(String accountId, SavedGuestPlayerTransform transform) throws IOException {
        // A null or invalid transform is not written, which leaves any earlier file unchanged.
        if (transform == null || !transform.valid()) return;
        Properties properties = new Properties();
        properties.setProperty("x", Double.toString(transform.x()));
        properties.setProperty("y", Double.toString(transform.y()));
        properties.setProperty("z", Double.toString(transform.z()));
        properties.setProperty("yaw", Double.toString(transform.yawDegrees()));
        properties.setProperty("bodyYaw", Double.toString(transform.bodyYawDegrees()));
        properties.setProperty("pitch", Double.toString(transform.pitchDegrees()));
        storeProperties(guestPlayerTransformPath(accountId), properties);
    }

    /**
     * Writes format 2 and always 45 slots, padding missing ones with an empty stack; entries past
     * index 44 are not saved.
     */
    private void saveSurvivalInventory(Path file, SavedSurvivalInventory inventory) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("format", "2");
        properties.setProperty("selectedSlot", Integer.toString(inventory.selectedSlot()));
        List<SavedItemStack> stacks = inventory.slots();
        for (int i = 0; i < 45; i++) {
            SavedItemStack stack = i < stacks.size() ? stacks.get(i) : new SavedItemStack("", 0);
            properties.setProperty("slot." + i + ".item", stack.itemId());
            properties.setProperty("slot." + i + ".count", Integer.toString(stack.count()));
            properties.setProperty("slot." + i + ".damage", Integer.toString(stack.damage()));
        }
        storeProperties(file, properties);
    }

    public List<DroppedItemSnapshot> loadDroppedItems() throws IOException {
        Path file = directory.resolve(DROPPED_ITEMS_FILE);
        if (!Files.isRegularFile(file)) {
            return List.of();
        }
        Properties properties = loadProperties(file);
        // Reads at most 2,048 entries.
        int count = Math.max(0, Math.min(2_048, parseInt(properties, "count", 0)));
        List<DroppedItemSnapshot> droppedItems = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // An unknown id gives a null definition, which ItemStack.isValid below receives and
            // the entry is then dropped.
            ItemDefinition definition = ItemRegistry.find(properties.getProperty("item." + i + ".id", "")).orElse(null);
            int amount = parseInt(properties, "item." + i + ".count", 0);
            int damage = parseInt(properties, "item." + i + ".damage", 0);
            // NaN defaults make a missing coordinate fail the isFinite check below, so the item is
            // skipped.
            double x = parseDouble(properties, "item." + i + ".x", Double.NaN);
            double y = parseDouble(properties, "item." + i + ".y", Double.NaN);
            double z = parseDouble(properties, "item." + i + ".z", Double.NaN);
            if (!ItemStack.isValid(definition, amount, damage) || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
                continue;
            }
            // Entity ids are at least 1. A missing id falls back to the position plus one, so
            // entry 4 gets 5.
            long entityId = Math.max(1L, parseLong(properties, "item." + i + ".entityId", i + 1L));
            droppedItems.add(new DroppedItemSnapshot(entityId, definition, amount, damage, x, y, z));
        }
        return List.copyOf(droppedItems);
    }

    public void saveDroppedItems(List<DroppedItemSnapshot> droppedItems) throws IOException {
        List<DroppedItemSnapshot> sourceItems = droppedItems == null ? List.of() : droppedItems;
        Properties properties = new Properties();
        properties.setProperty("format", "2");
        // The count is capped to match the loop below, so only the first 2,048 items are saved and
        // the loader's own cap is never exceeded.
        properties.setProperty("count", Integer.toString(Math.min(2_048, sourceItems.size())));
        for (int i = 0; i < sourceItems.size() && i < 2_048; i++) {
            DroppedItemSnapshot droppedItem = sourceItems.get(i);
            properties.setProperty("item." + i + ".entityId", Long.toString(droppedItem.id()));
            properties.setProperty("item." + i + ".id", droppedItem.item().id());
            properties.setProperty("item." + i + ".count", Integer.toString(droppedItem.count()));
            properties.setProperty("item." + i + ".damage", Integer.toString(droppedItem.damage()));
            properties.setProperty("item." + i + ".x", Double.toString(droppedItem.x()));
            properties.setProperty("item." + i + ".y", Double.toString(droppedItem.y()));
            properties.setProperty("item." + i + ".z", Double.toString(droppedItem.z()));
        }
        storeProperties(directory.resolve(DROPPED_ITEMS_FILE), properties);
    }

    public List<NpcEntitySnapshot> loadNpcEntities() throws IOException {
        Path file = directory.resolve(NPC_ENTITIES_FILE);
        if (!Files.isRegularFile(file)) {
            return List.of();
        }
        Properties properties = loadProperties(file);
        // Reads at most 4,096 entities.
        int count = Math.max(0, Math.min(4_096, parseInt(properties, "count", 0)));
        List<NpcEntitySnapshot> entities = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            String prefix = "entity." + i + ".";
            long id = parseLong(properties, prefix + "id", -1L);
            double x = parseDouble(properties, prefix + "x", Double.NaN);
            double y = parseDouble(properties, prefix + "y", Double.NaN);
            double z = parseDouble(properties, prefix + "z", Double.NaN);
            // An id below 1, including the -1 used when the key is missing, or any non-finite
            // coordinate skips the entity before its other keys are parsed.
            if (id < 1L || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) continue;
            // A missing type falls back to "farmer" through EntityType.fromId, and a behavior name
            // that does not parse becomes NATURAL.
            EntityType type = EntityType.fromId(properties.getProperty(prefix + "type", "farmer"));
            NpcBehaviorMode behavior = NpcBehaviorMode.parse(properties.getProperty(prefix + "behavior", "natural"))
                    .orElse(NpcBehaviorMode.NATURAL);
            // The default name comes from the resolved type's display name.
            String name = properties.getProperty(prefix + "name", type.displayName());
            double yaw = parseDouble(properties, prefix + "yaw", 0.0);
            double bodyYaw = parseDouble(properties, prefix + "bodyYaw", 0.0);
            double pitch = parseDouble(properties, prefix + "pitch", 0.0);
            double bobPhase = parseDouble(properties, prefix + "bob", 0.0);
            double movement = parseDouble(properties, prefix + "movement", 0.0);
            // The home position defaults to the entity's own position, and tradeSeed below
            // defaults to its id.
            double homeX = parseDouble(properties, prefix + "homeX", x);
            double homeY = parseDouble(properties, prefix + "homeY", y);
            double homeZ = parseDouble(properties, prefix + "homeZ", z);
            long tradeSeed = parseLong(properties, prefix + "tradeSeed", id);
            // Negative sequence values are clamped to 0.
            long sequence = Math.max(0, parseLong(properties, prefix + "sequence", 0L));
            String naturalKey = properties.getProperty(prefix + "naturalKey", "");
            // Only TRUCK entities read truck keys, with 27 storage slots and 9 tank slots; every
            // other type gets TruckSnapshot.empty(). The two empty strings here and the 0.0 passed
            // to NpcEntitySnapshot are fixed values, not read from the file.
            TruckSnapshot truck = type == EntityType.TRUCK ? new TruckSnapshot(
                    parseInt(properties, prefix + "truck.color", 0),
                    parseDouble(properties, prefix + "truck.fuel", 0.0),
                    parseDouble(properties, prefix + "truck.speed", 0.0),
                    parseDouble(properties, prefix + "truck.steering", 0.0),
                    parseDouble(properties, prefix + "truck.wheelRotation", 0.0),
                    Boolean.parseBoolean(properties.getProperty(prefix + "truck.headlights", "false")),
                    "",
                    "",
                    loadEntitySlots(properties, prefix + "truck.storage.", 27),
                    loadEntitySlots(properties, prefix + "truck.tank.", 9)
            ) : TruckSnapshot.empty();
            entities.add(new NpcEntitySnapshot(id, type, behavior, name, x, y, z, yaw, bodyYaw,
                    pitch, bobPhase, movement, homeX, homeY, homeZ, tradeSeed, naturalKey, 0.0, truck, sequence));
        }
        return List.copyOf(entities);
    }

    public void saveNpcEntities(List<NpcEntitySnapshot> npcEntities) throws IOException {
        List<NpcEntitySnapshot> source = npcEntities == null ? List.of() : npcEntities;
        // Writes at most 4,096 entities. Truck keys are written only for TRUCK entities, which
        // matches the loader.
        int count = Math.min(4_096, source.size());
        Properties properties = new Properties();
        properties.setProperty("format", "2");
        properties.setProperty("count", Integer.toString(count));
        for (int i = 0; i < count; i++) {
            NpcEntitySnapshot entity = source.get(i);
            String prefix = "entity." + i + ".";
            properties.setProperty(prefix + "id", Long.toString(entity.id()));
            properties.setProperty(prefix + "type", entity.type().id());
            properties.setProperty(prefix + "behavior", entity.behavior().commandName());
            properties.setProperty(prefix + "name", entity.name());
            properties.setProperty(prefix + "x", Double.toString(entity.x()));
            properties.setProperty(prefix + "y", Double.toString(entity.y()));
            properties.setProperty(prefix + "z", Double.toString(entity.z()));
            properties.setProperty(prefix + "yaw", Double.toString(entity.yawDegrees()));
            properties.setProperty(prefix + "bodyYaw", Double.toString(entity.bodyYawDegrees()));
            properties.setProperty(prefix + "pitch", Double.toString(entity.pitchDegrees()));
            properties.setProperty(prefix + "bob", Double.toString(entity.bobPhase()));
            properties.setProperty(prefix + "movement", Double.toString(entity.movementAmount()));
            properties.setProperty(prefix + "homeX", Double.toString(entity.homeX()));
            properties.setProperty(prefix + "homeY", Double.toString(entity.homeY()));
            properties.setProperty(prefix + "homeZ", Double.toString(entity.homeZ()));
            properties.setProperty(prefix + "tradeSeed", Long.toString(entity.tradeSeed()));
            properties.setProperty(prefix + "naturalKey", entity.naturalKey());
            properties.setProperty(prefix + "sequence", Long.toString(entity.sequence()));
            if (entity.type() == EntityType.TRUCK) {
                TruckSnapshot truck = entity.truck();
                properties.setProperty(prefix + "truck.color", Integer.toString(truck.colorIndex()));
                properties.setProperty(prefix + "truck.fuel", Double.toString(truck.fuelUnits()));
                properties.setProperty(prefix + "truck.speed", Double.toString(truck.speed()));
                properties.setProperty(prefix + "truck.steering", Double.toString(truck.steering()));
                properties.setProperty(prefix + "truck.wheelRotation", Double.toString(truck.wheelRotation()));
                properties.setProperty(prefix + "truck.headlights", Boolean.toString(truck.headlightsOn()));
                // Only non-empty slots are written. The loader sees missing keys for the gaps and
                // fills them with empty stacks.
                saveEntitySlots(properties, prefix + "truck.storage.", truck.storageSlots());
                saveEntitySlots(properties, prefix + "truck.tank.", truck.fuelSlots());
            }
        }
        storeProperties(directory.resolve(NPC_ENTITIES_FILE), properties);
    }

    public List<BlockContainerSnapshot> loadContainers() throws IOException {
        Path file = directory.resolve(CONTAINERS_FILE);
        if (!Files.isRegularFile(file)) {
            return List.of();
        }
        Properties properties = loadProperties(file);
        // Reads at most 65,536 containers.
        int count = Math.max(0, Math.min(65_536, parseInt(properties, "count", 0)));
        List<BlockContainerSnapshot> containers = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            ContainerType type;
            try {
                // A missing type reads as an empty string. valueOf rejects it, so that container
                // is skipped.
                type = ContainerType.valueOf(properties.getProperty("container." + index + ".type", ""));
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            int x = parseInt(properties, "container." + index + ".x", 0);
            // As with bed spawns, a missing y defaults to -65 and the container is kept only if
            // GameConfig.isWorldY accepts it.
            int y = parseInt(properties, "container." + index + ".y", -65);
            int z = parseInt(properties, "container." + index + ".z", 0);
            if (!GameConfig.isWorldY(y)) {
                continue;
            }

            // The slot count comes from the type. Stored slots past type.slots() are ignored, and
            // slots missing from the file come in as empty.
            List<SavedItemStack> slots = new ArrayList<>(type.slots());
            for (int slot = 0; slot < type.slots(); slot++) {
                String itemId = properties.getProperty("container." + index + ".slot." + slot + ".item", "");
                int amount = parseInt(properties, "container." + index + ".slot." + slot + ".count", 0);
                int damage = parseInt(properties, "container." + index + ".slot." + slot + ".damage", 0);
                ItemDefinition definition = ItemRegistry.find(itemId).orElse(null);
                // Any rejected slot is kept as an empty placeholder instead of being removed, so
                // later slots keep their positions.
                if (!ItemStack.isValid(definition, amount, damage)) {
                    slots.add(new SavedItemStack("", 0));
                } else {
                    slots.add(new SavedItemStack(definition.id(), amount, damage));
                }
            }
            containers.add(new BlockContainerSnapshot(
                new BlockPosition(x, y, z),
                type,
                slots,
                parseDouble(properties, "container." + index + ".cookProgress", 0.0),
                parseDouble(properties, "container." + index + ".burnSeconds", 0.0),
                parseDouble(properties, "container." + index + ".fuelSeconds", 0.0),
                parseInt(properties, "container." + index + ".selectedOption", 0)
            ));
        }
        return List.copyOf(containers);
    }

    public void saveContainers(List<BlockContainerSnapshot> containers) throws IOException {
        List<BlockContainerSnapshot> source = containers == null ? List.of() : containers;
        // Writes at most 65,536 containers, with format 2.
        int count = Math.min(65_536, source.size());
        Properties properties = new Properties();
        properties.setProperty("format", "2");
        properties.setProperty("count", Integer.toString(count));
        for (int index = 0; index < count; index++) {
            BlockContainerSnapshot container = source.get(index);
            String prefix = "container." + index + ".";
            properties.setProperty(prefix + "type", container.type().name());
            properties.setProperty(prefix + "x", Integer.toString(container.position().x()));
            properties.setProperty(prefix + "y", Integer.toString(container.position().y()));
            properties.setProperty(prefix + "z", Integer.toString(container.position().z()));
            properties.setProperty(prefix + "cookProgress", Double.toString(container.cookProgress()));
            properties.setProperty(prefix + "burnSeconds", Double.toString(container.burnSeconds()));
            properties.setProperty(prefix + "fuelSeconds", Double.toString(container.fuelSeconds()));
            properties.setProperty(prefix + "selectedOption", Integer.toString(container.selectedOption()));
            // Writes exactly type.slots() slots per container, padding with empty stacks; list
            // entries past that count are not saved.
            for (int slot = 0; slot < container.type().slots(); slot++) {
                SavedItemStack stack = slot < container.slots().size() ? container.slots().get(slot) : new SavedItemStack("", 0);
                properties.setProperty(prefix + "slot." + slot + ".item", stack.itemId());
                properties.setProperty(prefix + "slot." + slot + ".count", Integer.toString(stack.count()));
                properties.setProperty(prefix + "slot." + slot + ".damage", Integer.toString(stack.damage()));
            }
        }
        storeProperties(directory.resolve(CONTAINERS_FILE), properties);
    }

    /**
     * Package-private. Reads at most 65,536 entries, drops those whose y GameConfig.isWorldY
     * rejects, and clamps respawnAt and cycle to at least 0.
     */
    List<RoadsideBarrelRespawn> loadRoadsideBarrelRespawns() throws IOException {
        Path file = directory.resolve(ROADSIDE_BARRELS_FILE);
        if (!Files.isRegularFile(file)) {
            return List.of();
        }
        Properties properties = loadProperties(file);
        int count = Math.max(0, Math.min(65_536, parseInt(properties, "count", 0)));
        List<RoadsideBarrelRespawn> respawns = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            String prefix = "barrel." + index + ".";
            int x = parseInt(properties, prefix + "x", 0);
            int y = parseInt(properties, prefix + "y", -65);
            int z = parseInt(properties, prefix + "z", 0);
            if (!GameConfig.isWorldY(y)) {
                continue;
            }
            respawns.add(new RoadsideBarrelRespawn(
                new BlockPosition(x, y, z),
                Math.max(0L, parseLong(properties, prefix + "respawnAt", 0L)),
                Math.max(0, parseInt(properties, prefix + "cycle", 0))
            ));
        }
        return List.copyOf(respawns);
    }

    void saveRoadsideBarrelRespawns(List<RoadsideBarrelRespawn> respawns) throws IOException {
        List<RoadsideBarrelRespawn> source = respawns == null ? List.of() : respawns;
        int count = Math.min(65_536, source.size());
        Properties properties = new Properties();
        // Writes format 1 through LEGACY_FORMAT_VERSION; the loader never reads the format key.
        properties.setProperty("format", Integer.toString(LEGACY_FORMAT_VERSION));
        properties.setProperty("count", Integer.toString(count));
        for (int index = 0; index < count; index++) {
            RoadsideBarrelRespawn respawn = source.get(index);
            String prefix = "barrel." + index + ".";
            properties.setProperty(prefix + "x", Integer.toString(respawn.position().x()));
            properties.setProperty(prefix + "y", Integer.toString(respawn.position().y()));
            properties.setProperty(prefix + "z", Integer.toString(respawn.position().z()));
            properties.setProperty(prefix + "respawnAt", Long.toString(respawn.respawnAtMillis()));
            properties.setProperty(prefix + "cycle", Integer.toString(respawn.cycle()));
        }
        storeProperties(directory.resolve(ROADSIDE_BARRELS_FILE), properties);
    }

    /**
     * Wires and battery charges share electricity.properties. This method reads only the wire
     * keys, up to 16,384 of them.
     */
    public List<ElectricWire> loadElectricWires() throws IOException {
        Path file = directory.resolve(ELECTRICITY_FILE);
        if (!Files.isRegularFile(file)) {
            return List.of();
        }
        Properties properties = loadProperties(file);
        int count = Math.max(0, Math.min(16_384, parseInt(properties, "count", 0)));
        List<ElectricWire> wires = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            String prefix = "wire." + i + ".";
            try {
                // A malformed id, or an unknown enum name thrown from loadElectricEndpoint, is an
                // IllegalArgumentException. Only that wire is skipped, and the load does not fail.
                long id = Long.parseLong(properties.getProperty(prefix + "id", "0"));
                ElectricEndpoint start = loadElectricEndpoint(properties, prefix + "start.");
                ElectricEndpoint end = loadElectricEndpoint(properties, prefix + "end.");
                wires.add(new ElectricWire(id, start, end));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return List.copyOf(wires);
    }

    /**
     * Rewrites electricity.properties with an empty battery map, so this call removes any stored
     * battery charges.
     */
    public void saveElectricWires(List<ElectricWire> wires) throws IOException {
        saveElectricity(wires, Map.of());
    }

    public Map<BlockPosition, Double> loadBatteryCharges() throws IOException {
        Path file = directory.resolve(ELECTRICITY_FILE);
        if (!Files.isRegularFile(file)) return Map.of();
        Properties properties = loadProperties(file);
        // Battery entries use their own battery.count key, separate from the wire count, with the
        // same 16,384 cap.
        int count = Math.max(0, Math.min(16_384, parseInt(properties, "battery.count", 0)));
        Map<BlockPosition, Double> result = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            String prefix = "battery." + i + ".";
            int x = parseInt(properties, prefix + "x", 0);
            int y = parseInt(properties, prefix + "y", -65);
            int z = parseInt(properties, prefix + "z", 0);
            try {
                double charge = Double.parseDouble(properties.getProperty(prefix + "charge", "0"));
                // Bad charge text is caught per entry. A stored NaN parses but fails charge > 0.0
                // and is dropped.
                if (GameConfig.isWorldY(y) && charge > 0.0) result.put(new BlockPosition(x, y, z), charge);
            } catch (NumberFormatException ignored) {
            }
        }
        return Map.copyOf(result);
    }

    public void saveElectricity(List<ElectricWire> wires, Map<BlockPosition, Double> batteryCharges) throws IOException {
        List<ElectricWire> source = wires == null ? List.of() : wires;
        int count = Math.min(16_384, source.size());
        Properties properties = new Properties();
        // Writes format 3 and replaces wires and batteries together in one file write.
        properties.setProperty("format", "3");
        properties.setProperty("count", Integer.toString(count));
        for (int i = 0; i < count; i++) {
            ElectricWire wire = source.get(i);
            String prefix = "wire." + i + ".";
            properties.setProperty(prefix + "id", Long.toString(wire.id()));
            saveElectricEndpoint(properties, prefix + "start.", wire.start());
            saveElectricEndpoint(properties, prefix + "end.", wire.end());
        }
        // Null keys, null values and charges at or below zero are filtered out. Sorting by x, then
        // y, then z makes the saved order depend only on the positions; for example (0,5,1) comes
        // before (0,5,2), which comes before (1,0,0).
        List<Map.Entry<BlockPosition, Double>> batteries = (batteryCharges == null ? Map.<BlockPosition, Double>of() : batteryCharges)
                .entrySet().stream()
                .filter(entry -> entry.getKey() != null && entry.getValue() != null && entry.getValue() > 0.0)
                .sorted((a, b) -> {
                    int value = Integer.compare(a.getKey().x(), b.getKey().x());
                    if (value != 0) return value;
                    value = Integer.compare(a.getKey().y(), b.getKey().y());
                    return value != 0 ? value : Integer.compare(a.getKey().z(), b.getKey().z());
                })
                .limit(16_384).toList();
        properties.setProperty("battery.count", Integer.toString(batteries.size()));
        for (int i = 0; i < batteries.size(); i++) {
            BlockPosition position = batteries.get(i).getKey();
            String prefix = "battery." + i + ".";
            properties.setProperty(prefix + "x", Integer.toString(position.x()));
            properties.setProperty(prefix + "y", Integer.toString(position.y()));
            properties.setProperty(prefix + "z", Integer.toString(position.z()));
            properties.setProperty(prefix + "charge", Double.toString(batteries.get(i).getValue()));
        }
        storeProperties(directory.resolve(ELECTRICITY_FILE), properties);
    }

    /**
     * A missing face defaults to TOP and a missing orientation to NORTH. The connector default
     * depends on device: LEGACY for devices and ANCHOR otherwise.
     */
    private static ElectricEndpoint loadElectricEndpoint(Properties properties, String prefix) {
        int x = parseInt(properties, prefix + "x", 0);
        int y = parseInt(properties, prefix + "y", -65);
        int z = parseInt(properties, prefix + "z", 0);
        // An unknown face or connector name throws IllegalArgumentException up to
        // loadElectricWires, which drops the whole wire. A bad orientation is replaced by NORTH
        // here instead.
        BlockFace face = BlockFace.valueOf(properties.getProperty(prefix + "face", BlockFace.TOP.name()));
        boolean device = Boolean.parseBoolean(properties.getProperty(prefix + "device", "false"));
        ElectricConnectorType connector = ElectricConnectorType.valueOf(properties.getProperty(
                prefix + "connector",
                device ? ElectricConnectorType.LEGACY.name() : ElectricConnectorType.ANCHOR.name()));
        DoorFacing orientation;
        try {
            orientation = DoorFacing.valueOf(properties.getProperty(prefix + "orientation", DoorFacing.NORTH.name()));
        } catch (IllegalArgumentException ignored) {
            orientation = DoorFacing.NORTH;
        }
        // Anything other than a case-insensitive "true", including a missing key, reads as false.
        boolean mountedPanel = Boolean.parseBoolean(properties.getProperty(prefix + "mountedPanel", "false"));
        return new ElectricEndpoint(x, y, z, face, device, connector, orientation, mountedPanel);
    }

    private static void saveElectricEndpoint(Properties properties, String prefix, ElectricEndpoint endpoint) {
        properties.setProperty(prefix + "x", Integer.toString(endpoint.blockX()));
        properties.setProperty(prefix + "y", Integer.toString(endpoint.blockY()));
        properties.setProperty(prefix + "z", Integer.toString(endpoint.blockZ()));
        properties.setProperty(prefix + "face", endpoint.face().name());
        properties.setProperty(prefix + "device", Boolean.toString(endpoint.device()));
        properties.setProperty(prefix + "connector", endpoint.connector().name());
        properties.setProperty(prefix + "orientation", endpoint.orientation().name());
        properties.setProperty(prefix + "mountedPanel", Boolean.toString(endpoint.mountedPanel()));
    }

    /**
     * Returns the raw block bytes, or empty when no file exists. A file that exists but fails any
     * header check throws IOException.
     */
    public Optional<byte[]> loadChunk(ChunkPos position) throws IOException {
        Path file = chunkPath(position);
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        try (InputStream fileInput = Files.newInputStream(file);
             DataInputStream input = new DataInputStream(new BufferedInputStream(new GZIPInputStream(fileInput)))) {
            int magic = input.readInt();
            int format = input.readInt();
            int chunkX = input.readInt();
            int chunkZ = input.readInt();
            int length = input.readInt();
            // Full-height length: 16 × 384 × 16 = 98,304, the same size expandLegacyChunk
            // allocates.
            int expectedLength = 98304;
            int legacyLength = 16 * LEGACY_WORLD_HEIGHT * 16;
            // The stored chunk coordinates must match the requested position, so a file renamed to
            // another chunk's name is rejected.
            if (magic != CHUNK_MAGIC || format < LEGACY_FORMAT_VERSION || format > FORMAT_VERSION
                || chunkX != position.x() || chunkZ != position.z()
                    || (length != expectedLength && length != legacyLength)) {
                throw new IOException("Invalid chunk file " + file.getFileName());
            }
            // readNBytes returns fewer bytes when the stream ends early, so a short array means
            // the file was cut off.
            byte[] blocks = input.readNBytes(length);
            if (blocks.length != length) {
                throw new IOException("Truncated chunk file " + file.getFileName());
            }
            // Legacy data is converted in memory only. The file on disk keeps the old layout until
            // the chunk is saved again.
            if (length == legacyLength) {
                return Optional.of(expandLegacyChunk(blocks));
            }
            return Optional.of(blocks);
        }
    }

    public void saveChunk(Chunk chunk) throws IOException {
        // Creating the folder here lets a chunk be saved even if create was never called.
        Files.createDirectories(chunksDirectory);
        Path file = chunkPath(chunk.position());
        Path temporary = temporaryPath(file);
        // loadChunk accepts only 98,304 or 24,576 bytes, so copyBlocks must return 98,304 bytes
        // for the saved file to load back.
        byte[] blocks = chunk.copyBlocks();
        try (OutputStream fileOutput = Files.newOutputStream(temporary);
             DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(fileOutput)))) {
            output.writeInt(CHUNK_MAGIC);
            output.writeInt(FORMAT_VERSION);
            output.writeInt(chunk.position().x());
            output.writeInt(chunk.position().z());
            // The length comes from the array itself, so the loader's length check matches the
            // bytes that follow.
            output.writeInt(blocks.length);
            output.write(blocks);
        }
        // Runs after the try block has closed the GZIP stream, so the compressed trailer is
        // complete before the rename.
        replaceAtomically(temporary, file);
    }

    private Path chunkPath(ChunkPos position) {
        // For example, chunk (-2, 5) maps to c.-2.5.vx2 inside chunksDirectory.
        return chunksDirectory.resolve("c." + position.x() + "." + position.z() + ".vx2");
    }

    /**
     * Guest inventories live under sharedDirectory, while guest transforms live under directory.
     * Both use the same hashed key, so one account has one file of each kind.
     */
    private Path guestSurvivalInventoryPath(String accountId) {
        return sharedDirectory.resolve(MULTIPLAYER_PLAYERS_DIRECTORY)
                .resolve(accountStorageKey(accountId) + ".properties");
    }

    private Path guestPlayerTransformPath(String accountId) {
        return directory.resolve(MULTIPLAYER_PLAYERS_DIRECTORY)
                .resolve(accountStorageKey(accountId) + ".position.properties");
    }

    /**
     * Hashes the UTF-8 bytes of the id with SHA-256 and hex-encodes them, giving a 64-character
     * lowercase file name. Null is hashed like the empty string, so the two share one file.
     */
    private static String accountStorageKey(String accountId) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((accountId == null ? "" : accountId).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException error) {
            // Java SE platforms are required to provide SHA-256, so this branch is not reached on
            // a conforming runtime.
            throw new IllegalStateException("SHA-256 is unavailable", error);
        }
    }

    /**
     * Enum.valueOf throws NullPointerException for a missing key and IllegalArgumentException for
     * an unknown name; both give FLAT. The next three parsers follow the same pattern with CYCLE,
     * OFFLINE and CREATIVE.
     */
    private static WorldSettings.WorldType parseWorldType(String value) {
        try {
            return WorldSettings.WorldType.valueOf(value);
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return WorldSettings.WorldType.FLAT;
        }
    }

    private static WorldSettings.TimeMode parseTimeMode(String value) {
        try {
            return WorldSettings.TimeMode.valueOf(value);
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return WorldSettings.TimeMode.CYCLE;
        }
    }

    private static WorldSettings.MultiplayerMode parseMultiplayerMode(String value) {
        try {
            return WorldSettings.MultiplayerMode.valueOf(value);
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return WorldSettings.MultiplayerMode.OFFLINE;
        }
    }

    private static WorldSettings.GameMode parseGameMode(String value) {
        try {
            return WorldSettings.GameMode.valueOf(value);
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return WorldSettings.GameMode.CREATIVE;
        }
    }

    /**
     * Properties.load on an InputStream decodes ISO-8859-1 with backslash escapes. A missing file
     * throws NoSuchFileException, which is why most callers check isRegularFile first.
     */
    private static Properties loadProperties(Path file) throws IOException {
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(file)) {
            properties.load(input);
        }
        return properties;
    }

    private static void storeProperties(Path file, Properties properties) throws IOException {
        // Creating the parent folders is what makes the players subfolder appear on the first
        // guest save.
        Files.createDirectories(file.getParent());
        Path temporary = temporaryPath(file);
        try (OutputStream output = Files.newOutputStream(temporary)) {
            // Properties.store writes characters outside Latin-1 as escaped code points, so names
            // containing them survive a round trip through load.
            properties.store(output, "Voxel 2 world data");
        }
        replaceAtomically(temporary, file);
    }

    private static Path temporaryPath(Path file) {
        // For example, world.properties becomes world.properties.tmp in the same folder, which
        // keeps the move on one filesystem.
        return file.resolveSibling(file.getFileName() + ".tmp");
    }

    /**
     * Tries an atomic replace first. If the filesystem refuses ATOMIC_MOVE, it falls back to an
     * ordinary replacing move.
     */
    private static void replaceAtomically(Path temporary, Path destination) throws IOException {
        try {
            Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Integer.parseInt(null) throws NumberFormatException, while Double.parseDouble(null) throws
     * NullPointerException, so each helper catches both. A missing key, or text such as "12.5" for
     * an int, returns the fallback.
     */
    private static int parseInt(Properties properties, String key, int fallback) {
        try {
            return Integer.parseInt(properties.getProperty(key));
        } catch (NumberFormatException | NullPointerException ignored) {
            return fallback;
        }
    }

    private static long parseLong(Properties properties, String key, long fallback) {
        try {
            return Long.parseLong(properties.getProperty(key));
        } catch (NumberFormatException | NullPointerException ignored) {
            return fallback;
        }
    }

    private static double parseDouble(Properties properties, String key, double fallback) {
        try {
            return Double.parseDouble(properties.getProperty(key));
        } catch (NumberFormatException | NullPointerException ignored) {
            return fallback;
        }
    }

    private static boolean parseBoolean(Properties properties, String key, boolean fallback) {
        String value = properties.getProperty(key);
        // A missing key gives the fallback. Any value present other than a case-insensitive "true"
        // reads as false.
        return value == null ? fallback : Boolean.parseBoolean(value);
    }

    /**
     * Lays the 96-layer legacy array into the 384-layer layout: y -64 becomes bedrock, -63 to -1
     * become stone, and 0 to 95 are copied. Every layer above 95 stays at byte zero.
     */
    private static byte[] expandLegacyChunk(byte[] legacyBlocks) {
        int size = 16;
        byte[] expanded = new byte[size * 384 * size];
        for (int z = 0; z < size; z++) {
            for (int x = 0; x < size; x++) {
                expanded[newIndex(x, -64, z)] = (byte) BlockType.BEDROCK.id();
                for (int y = -63; y < 0; y++) {
                    expanded[newIndex(x, y, z)] = (byte) BlockType.STONE.id();
                }
            }
        }
        for (int y = 0; y < LEGACY_WORLD_HEIGHT; y++) {
            for (int z = 0; z < size; z++) {
                for (int x = 0; x < size; x++) {
                    // Legacy order is y, then z, then x, the same order newIndex uses. For
                    // example, x 3, y 1, z 2 gives (1 × 16 + 2) × 16 + 3 = 291.
                    int legacyIndex = (y * size + z) * size + x;
                    expanded[newIndex(x, y, z)] = legacyBlocks[legacyIndex];
                }
            }
        }
        return expanded;
    }

    /**
     * Converts the world y through GameConfig.worldYToIndex, then computes (yIndex × 16 + z) × 16
     * + x. For example, yIndex 5, z 2, x 3 gives 1,315.
     */
    private static int newIndex(int localX, int worldY, int localZ) {
        int yIndex = GameConfig.worldYToIndex(worldY);
        return (yIndex * 16 + localZ) * 16 + localX;
    }

    /**
     * Always returns exactly size slots as an unmodifiable list. A slot whose id is unknown, or
     * whose count and damage ItemStack.isValid rejects, becomes an empty stack.
     */
    private static List<SavedItemStack> loadEntitySlots(Properties properties, String prefix, int size) {
        List<SavedItemStack> slots = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            String itemId = properties.getProperty(prefix + i + ".item", "");
            int amount = parseInt(properties, prefix + i + ".count", 0);
            int damage = parseInt(properties, prefix + i + ".damage", 0);
            ItemDefinition definition = ItemRegistry.find(itemId).orElse(null);
            slots.add(definition == null || !ItemStack.isValid(definition, amount, damage)
                    ? new SavedItemStack("", 0) : new SavedItemStack(definition.id(), amount, damage));
        }
        return List.copyOf(slots);
    }

    /**
     * Skips slots with a blank id or a count at or below zero. The original index stays in the
     * key, so the gaps reload as empty slots.
     */
    private static void saveEntitySlots(Properties properties, String prefix, List<SavedItemStack> slots) {
        for (int i = 0; i < slots.size(); i++) {
            SavedItemStack stack = slots.get(i);
            if (stack.itemId().isBlank() || stack.count() <= 0) continue;
            properties.setProperty(prefix + i + ".item", stack.itemId());
            properties.setProperty(prefix + i + ".count", Integer.toString(stack.count()));
            properties.setProperty(prefix + i + ".damage", Integer.toString(stack.damage()));
        }
    }
}
