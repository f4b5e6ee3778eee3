/*
 * Keeps each world in its own subdirectory of one root folder, named by a validated id, and hands
 * out WorldStorage objects for reading and writing it. Listing reads every subdirectory's info,
 * creation turns the display name into a unique id, and non-overworld dimensions live under the
 * world's "dimensions" folder. Each world directory given to WorldStorage first passes
 * resolveWorldDirectory, which rejects bad ids and paths that leave the root.
 */
package com.weldanix.world;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

public final class WorldRepository {
    private final Path root;

    public WorldRepository(Path root) {
        // The root is made absolute and normalized so the startsWith containment checks below
        // compare paths in the same form.
        this.root = root.toAbsolutePath().normalize();
    }

    public List<WorldInfo> listWorlds() throws IOException {
        Files.createDirectories(root);
        List<WorldInfo> worlds = new ArrayList<>();
        try (Stream<Path> entries = Files.list(root)) {
            // Subdirectories whose names fail the id pattern make storage() throw, so they are
            // skipped along with unreadable worlds.
            for (Path entry : entries.filter(Files::isDirectory).toList()) {
                String id = entry.getFileName().toString();
                try {
                    worlds.add(storage(id).readInfo());
                } catch (IOException exception) {
                    // Leave unreadable directories untouched, but keep them out of the selection list.
                    System.err.println("Skipping unreadable world " + id + ": " + exception.getMessage());
                }
            }
        }
        // Sorting on lastPlayedMillis in reverse puts the most recently played world first.
        worlds.sort(Comparator.comparingLong(WorldInfo::lastPlayedMillis).reversed());
        return List.copyOf(worlds);
    }

    public WorldInfo create(WorldSettings settings) throws IOException {
        Files.createDirectories(root);
        String base = slug(settings.name());
        // The id is the slug plus the current time in base 36. For example, "My World!" gives
        // "my-world-" plus that suffix, and if that directory exists the loop tries "-2", "-3" and
        // so on.
        String suffix = Long.toUnsignedString(System.currentTimeMillis(), 36);
        String id = base + "-" + suffix;
        int duplicate = 2;
        while (Files.exists(root.resolve(id))) {
            id = base + "-" + suffix + "-" + duplicate++;
        }

        WorldStorage storage = storage(id);
        storage.create(settings);
        return storage.readInfo();
    }

    public WorldStorage open(String id) throws IOException {
        WorldStorage storage = storage(id);
        // storage(id) runs first so the id is validated before it is resolved against the root
        // here.
        if (!Files.isRegularFile(root.resolve(id).resolve("world.properties"))) {
            throw new IOException("World does not exist: " + id);
        }
        return storage;
    }

    /**
     * Opens the storage of a dimension, kept in its own subdirectory of the world directory.
     * The overworld maps to {@link #open(String)}. Missing dimension metadata is created from
     * the given settings.
     */
    public WorldStorage openDimension(String id, WorldDimension dimension, WorldSettings settings) throws IOException {
        if (dimension == null || dimension == WorldDimension.OVERWORLD) {
            return open(id);
        }
        Path worldDirectory = resolveWorldDirectory(id);
        if (!Files.isRegularFile(worldDirectory.resolve("world.properties"))) {
            throw new IOException("World does not exist: " + id);
        }
        Path dimensionDirectory = worldDirectory.resolve("dimensions").resolve(dimension.storageName()).normalize();
        // Normalizing and then requiring the world directory as a prefix keeps an odd storageName
        // from pointing outside the world.
        if (!dimensionDirectory.startsWith(worldDirectory)) {
            throw new IOException("Dimension path escapes world storage");
        }
        WorldStorage storage = new WorldStorage(id + ":" + dimension.storageName(), dimensionDirectory, worldDirectory);
        if (!Files.isRegularFile(dimensionDirectory.resolve("world.properties"))) {
            storage.create(settings);
        } else {
            // Existing dimension: refresh its stored settings.
            storage.saveSettings(settings, false);
        }
        return storage;
    }

    public WorldInfo update(String id, WorldSettings settings) throws IOException {
        WorldStorage storage = open(id);
        // Only the name and the render and load distances come from the caller; all other stored
        // settings are kept.
        WorldSettings existing = storage.readInfo().settings();
        WorldSettings updated = existing.withName(settings.name())
                .withRenderDistanceChunks(settings.renderDistanceChunks())
                .withLoadDistanceChunks(settings.loadDistanceChunks());
        storage.saveSettings(updated, false);
        return storage.readInfo();
    }

    public void delete(String id) throws IOException {
        Path directory = resolveWorldDirectory(id);
        if (!Files.exists(directory)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(directory)) {
            // Reverse order lists children before their parents, so each directory is empty by the
            // time it is deleted.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }

    private WorldStorage storage(String id) throws IOException {
        return new WorldStorage(id, resolveWorldDirectory(id));
    }

    private Path resolveWorldDirectory(String id) throws IOException {
        // The id must start with a lowercase letter or digit and be 1 to 96 characters long, so
        // slashes and a leading dot are rejected.
        if (id == null || !id.matches("[a-z0-9][a-z0-9._-]{0,95}")) {
            throw new IOException("Invalid world id");
        }
        Path directory = root.resolve(id).normalize();
        if (!directory.startsWith(root)) {
            throw new IOException("World path escapes storage root");
        }
        return directory;
    }

    private static String slug(String name) {
        String slug = name == null ? "world" : name.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "-")
                .replaceAll("(^-+|-+$)", "");
        // A name with no letters or digits, such as "!!", is left blank and falls back to "world".
        // Longer slugs are cut to 40 characters.
        return slug.isBlank() ? "world" : slug.substring(0, Math.min(40, slug.length()));
    }
}
