/*
 * Holds the dedicated server's settings read from a properties file, checking each key against a
 * default and an allowed range and failing with an IllegalArgumentException that names the key.
 * load parses the file, while save and writeDefaults render settings back through one commented
 * template. withWorldId returns a copy so a chosen world id can be recorded and saved.
 * newWorldSettings builds settings for a new world, while applyServerRules lays only the rule and
 * view settings over an existing world and leaves its generation settings as they are.
 */
package com.weldanix.server.dedicated;

import com.weldanix.world.WorldSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ThreadLocalRandom;

record DedicatedServerProperties(
        String serverName,
        String messageOfTheDay,
        int port,
        int maximumPlayers,
        String worldId,
        String worldName,
        WorldSettings.GameMode gameMode,
        boolean allowCheats,
        boolean keepInventoryOnDeath,
        WorldSettings.WorldType worldType,
        Long seed,
        int worldRadius,
        int renderDistance,
        int loadDistance,
        int flatSurfaceY,
        int seaLevel,
        int biomeSize,
        int terrainScalePercent,
        WorldSettings.TimeMode timeMode,
        int dayLengthMinutes,
        int spawnPrimeRadius,
        int autosaveSeconds) {
    static final String FILE_NAME = "Voxel.properties";

    static DedicatedServerProperties load(Path path) throws IOException {
        Properties properties = new Properties();
        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        // render-distance is read first because it is the lower bound for load-distance: with
        // render-distance=8, load-distance must be 8 to 20. The default of 10 is range-checked
        // too, so render-distance=12 with no load-distance is rejected.
        int renderDistance = integer(properties, "render-distance", 6, 2, 16);
        int loadDistance = integer(properties, "load-distance", 10, renderDistance, 20);
        // Argument order must match the record components exactly; world-id can stay blank, since
        // text keeps a blank value when its fallback is also blank.
        return new DedicatedServerProperties(
                text(properties, "server-name", "My Voxel Server", 64),
                text(properties, "motd", "Build something amazing!", 160),
                integer(properties, "server-port", 60333, 1, 65535),
                integer(properties, "max-players", 8, 1, 64),
                text(properties, "world-id", "", 96),
                text(properties, "world-name", "Dedicated World", 64),
                gameMode(properties.getProperty("game-mode", "survival")),
                bool(properties, "allow-cheats", false),
                bool(properties, "keep-inventory-on-death", false),
                worldType(properties.getProperty("world-type", "generated")),
                optionalLong(properties, "seed"),
                worldRadius(properties),
                renderDistance,
                loadDistance,
                integer(properties, "flat-surface-y", 3, -63, 312),
                integer(properties, "sea-level", 62, 24, 96),
                biomeSize(properties),
                integer(properties, "terrain-scale-percent", 100, 50, 200),
                timeMode(properties.getProperty("time-mode", "cycle")),
                integer(properties, "day-length-minutes", 20, 5, 120),
                integer(properties, "spawn-prime-radius", 4, 1, 10),
                integer(properties, "autosave-seconds", 30, 10, 600));
    }

    static void writeDefaults(Path path) throws IOException {
        defaults().save(path);
    }

    /**
     * These values mirror the fallbacks used by load: 50000 and 192 are the numbers load maps
     * small and regular to, and a null seed is written as a blank seed line.
     */
    private static DedicatedServerProperties defaults() {
        return new DedicatedServerProperties(
                "My Voxel Server", "Build something amazing!", 60333, 8, "", "Dedicated World",
                WorldSettings.GameMode.SURVIVAL, false, false, WorldSettings.WorldType.GENERATED,
                null, 50000, 6, 10, 3, 62, 192, 100, WorldSettings.TimeMode.CYCLE, 20,
                4, 30);
    }

    /**
     * Records are immutable, so this copies every component and replaces only worldId.
     */
    DedicatedServerProperties withWorldId(String worldId) {
        return new DedicatedServerProperties(
                serverName, messageOfTheDay, port, maximumPlayers, worldId, worldName,
                gameMode, allowCheats, keepInventoryOnDeath, worldType, seed, worldRadius, renderDistance,
                loadDistance, flatSurfaceY, seaLevel, biomeSize, terrainScalePercent, timeMode,
                dayLengthMinutes, spawnPrimeRadius, autosaveSeconds);
    }

    void save(Path path) throws IOException {
        // The whole file is rewritten from the template, so any hand-written comments or extra
        // keys in an existing file are replaced.
        Files.writeString(path, template(worldId), StandardCharsets.UTF_8);
    }

    WorldSettings newWorldSettings() {
        // With no configured seed, a random one is drawn on every call, so each new world gets a
        // different seed; the drawn value goes only into the returned settings, not back into this
        // record.
        long resolvedSeed = seed == null ? ThreadLocalRandom.current().nextLong() : seed;
        return new WorldSettings(
                worldName,
                worldType,
                renderDistance,
                loadDistance,
                worldRadius,
                flatSurfaceY,
                resolvedSeed,
                seaLevel,
                biomeSize,
                terrainScalePercent,
                true,
                timeMode,
                dayLengthMinutes,
                WorldSettings.MultiplayerMode.FRIENDS,
                gameMode,
                keepInventoryOnDeath,
                allowCheats);
    }

    /**
     * Generation settings such as world type, seed, radius, sea level and biome size are not
     * touched, matching the template's note that they apply only when a world is first created;
     * the multiplayer mode is always set to FRIENDS.
     */
    WorldSettings applyServerRules(WorldSettings existing) {
        return existing.withName(worldName)
                .withRenderDistanceChunks(renderDistance)
                .withLoadDistanceChunks(loadDistance)
                .withTimeMode(timeMode)
                .withDayLengthMinutes(dayLengthMinutes)
                .withMultiplayerMode(WorldSettings.MultiplayerMode.FRIENDS)
                .withGameMode(gameMode)
                .withKeepInventoryOnDeath(keepInventoryOnDeath)
                .withCanUseCheats(allowCheats);
    }

    private String template(String resolvedWorldId) {
        // A null seed is written as an empty value, which optionalLong reads back as null.
        String seedValue = seed == null ? "" : Long.toString(seed);
        return """
                # Voxel 2 Dedicated Server settings
                # Stop the server before editing this file.

                # Server listing and connection
                server-name=%s
                motd=%s
                server-port=%d
                max-players=%d

                # World rules
                world-name=%s
                game-mode=%s
                allow-cheats=%s
                keep-inventory-on-death=%s
                time-mode=%s
                day-length-minutes=%d

                # World generation settings are used when a new world is first created.
                # Clear world-id and remove/rename the old worlds folder to generate a new world.
                world-id=%s
                world-type=%s
                seed=%s
                world-radius=%s
                flat-surface-y=%d
                sea-level=%d
                biome-size=%s
                terrain-scale-percent=%d

                # Performance and saving
                render-distance=%d
                load-distance=%d
                spawn-prime-radius=%d
                autosave-seconds=%d
                """.formatted(
                propertyText(serverName), propertyText(messageOfTheDay), port, maximumPlayers,
                propertyText(worldName), gameMode.name().toLowerCase(Locale.ROOT), allowCheats,
                keepInventoryOnDeath, timeMode.name().toLowerCase(Locale.ROOT), dayLengthMinutes, propertyText(resolvedWorldId),
                worldType.name().toLowerCase(Locale.ROOT), seedValue, worldRadiusValue(worldRadius), flatSurfaceY, seaLevel,
                biomeSizeValue(biomeSize), terrainScalePercent, renderDistance, loadDistance, spawnPrimeRadius,
                autosaveSeconds);
    }

    private static String propertyText(String value) {
        // Keeps each value on one line and out of Properties syntax: '=' would split key from
        // value and '\' starts an escape, so they become '-' and '/', and line breaks become
        // spaces. For example, a name A=B is saved as A-B.
        return (value == null ? "" : value).replace('=', '-').replace('\\', '/')
                .replace('\r', ' ').replace('\n', ' ').strip();
    }

    private static String text(Properties properties, String key, String fallback, int maximumLength) {
        // A missing key yields the fallback, and a present but blank value also falls back unless
        // the fallback is blank itself. Longer values are cut to maximumLength; a 70-character
        // server-name keeps its first 64.
        String value = properties.getProperty(key, fallback).strip();
        if (value.isBlank() && !fallback.isBlank()) {
            value = fallback;
        }
        return value.length() <= maximumLength ? value : value.substring(0, maximumLength);
    }

    private static int integer(Properties properties, String key, int fallback, int minimum, int maximum) {
        // The fallback is turned into text so it passes through the same parse and range check as
        // a value written in the file.
        String value = properties.getProperty(key, Integer.toString(fallback)).strip();
        try {
            int parsed = Integer.parseInt(value);
            if (parsed < minimum || parsed > maximum) {
                // This IllegalArgumentException is not a NumberFormatException, so it passes the
                // catch below with its range message; only unparsable text such as 4.5 gets the
                // whole-number error.
                throw new IllegalArgumentException(key + " must be between " + minimum + " and " + maximum + '.');
            }
            return parsed;
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException(key + " must be a whole number.");
        }
    }

    private static int worldRadius(Properties properties) {
        String value = properties.getProperty("world-radius", "small").strip().toLowerCase(Locale.ROOT);
        return switch (value) {
            case "small" -> 50_000;
            case "medium", "med" -> 100_000;
            case "large" -> 500_000;
            case "unlimited", "max", "maximum" -> 29_999_984;
            // Older files may still hold a plain block radius.
            default -> legacyInteger("world-radius", value, 128, 29_999_984, "small, medium, large, or unlimited");
        };
    }

    private static int biomeSize(Properties properties) {
        String value = properties.getProperty("biome-size", "regular").strip().toLowerCase(Locale.ROOT);
        return switch (value) {
            case "regular", "normal" -> 192;
            case "large" -> 512;
            default -> legacyInteger("biome-size", value, 64, 512, "regular or large");
        };
    }

    /**
     * Handles plain numbers from older files. Out-of-range and unparsable values get the same
     * message listing the accepted names; for example, world-radius=100 fails because it is below
     * 128.
     */
    private static int legacyInteger(String key, String value, int minimum, int maximum, String acceptedValues) {
        try {
            int parsed = Integer.parseInt(value);
            if (parsed < minimum || parsed > maximum) {
                throw new IllegalArgumentException(key + " must be " + acceptedValues + '.');
            }
            return parsed;
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException(key + " must be " + acceptedValues + '.');
        }
    }

    private static String worldRadiusValue(int worldRadius) {
        // A null from fromRadius means no preset matches, so the raw number is written; a legacy
        // radius of 2000 is saved as 2000.
        WorldSettings.WorldRadiusPreset preset = WorldSettings.WorldRadiusPreset.fromRadius(worldRadius);
        return preset == null ? Integer.toString(worldRadius) : preset.configurationValue();
    }

    private static String biomeSizeValue(int biomeSize) {
        WorldSettings.BiomeSizePreset preset = WorldSettings.BiomeSizePreset.fromBiomeSize(biomeSize);
        return preset == null ? Integer.toString(biomeSize) : preset.configurationValue();
    }

    private static boolean bool(Properties properties, String key, boolean fallback) {
        // Only true or false, in any letter case, is accepted; values such as yes or 1 are
        // rejected rather than read as false.
        String value = properties.getProperty(key, Boolean.toString(fallback)).strip().toLowerCase(Locale.ROOT);
        return switch (value) {
            case "true" -> true;
            case "false" -> false;
            default -> throw new IllegalArgumentException(key + " must be true or false.");
        };
    }

    private static Long optionalLong(Properties properties, String key) {
        // A blank or missing value means no fixed seed and is returned as null, so
        // newWorldSettings draws a random one; any other text must parse as a long, negative
        // values included.
        String value = properties.getProperty(key, "").strip();
        if (value.isBlank()) {
            return null;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException(key + " must be blank or a whole number.");
        }
    }

    private static WorldSettings.GameMode gameMode(String value) {
        return switch (normalized(value)) {
            case "creative" -> WorldSettings.GameMode.CREATIVE;
            case "survival" -> WorldSettings.GameMode.SURVIVAL;
            default -> throw new IllegalArgumentException("game-mode must be creative or survival.");
        };
    }

    private static WorldSettings.WorldType worldType(String value) {
        return switch (normalized(value)) {
            case "flat" -> WorldSettings.WorldType.FLAT;
            case "generated" -> WorldSettings.WorldType.GENERATED;
            default -> throw new IllegalArgumentException("world-type must be flat or generated.");
        };
    }

    private static WorldSettings.TimeMode timeMode(String value) {
        // Hyphens become underscores, so always-day and always_day are both accepted, along with
        // the short forms day and night.
        return switch (normalized(value).replace('-', '_')) {
            case "cycle" -> WorldSettings.TimeMode.CYCLE;
            case "always_day", "day" -> WorldSettings.TimeMode.ALWAYS_DAY;
            case "always_night", "night" -> WorldSettings.TimeMode.ALWAYS_NIGHT;
            default -> throw new IllegalArgumentException("time-mode must be cycle, always-day, or always-night.");
        };
    }

    private static String normalized(String value) {
        // Null becomes an empty string, so the switches reach their error branch instead of
        // throwing a NullPointerException.
        return value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
    }
}
