/*
 * Stores saved servers in a properties file, with a count key and server.N.id, name, address and
 * scope keys for each entry. Loading returns an empty list for a missing file or a missing or
 * non-numeric count, skips entries with a blank field, and maps unknown scopes to INTERNET. Saving
 * writes a sibling temporary file and then moves it over the target, atomically where the file
 * system allows.
 */
package com.weldanix.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class ServerRepository {
    private final Path file;

    public ServerRepository(Path file) {
        // Making the path absolute gives getParent in save a directory even when a bare file name
        // is passed.
        this.file = file.toAbsolutePath().normalize();
    }

    public List<SavedServer> load() throws IOException {
        // A missing file is not an error. Only failures while reading an existing file propagate.
        if (!Files.isRegularFile(file)) {
            return List.of();
        }
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(file)) {
            properties.load(input);
        }
        int count = parseInt(properties.getProperty("count"), 0);
        List<SavedServer> servers = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            String prefix = "server." + index + ".";
            String id = properties.getProperty(prefix + "id", "").trim();
            String name = properties.getProperty(prefix + "name", "").trim();
            String address = properties.getProperty(prefix + "address", "").trim();
            // Incomplete entries are skipped and the rest keep their order. The next save
            // renumbers them from 0.
            if (id.isBlank() || name.isBlank() || address.isBlank()) {
                continue;
            }
            servers.add(new SavedServer(id, name, address, parseScope(properties.getProperty(prefix + "scope"))));
        }
        return List.copyOf(servers);
    }

    public void save(List<SavedServer> servers) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("count", Integer.toString(servers.size()));
        for (int index = 0; index < servers.size(); index++) {
            SavedServer server = servers.get(index);
            String prefix = "server." + index + ".";
            properties.setProperty(prefix + "id", server.id());
            properties.setProperty(prefix + "name", server.name());
            properties.setProperty(prefix + "address", server.address());
            properties.setProperty(prefix + "scope", server.scope().name());
        }

        Files.createDirectories(file.getParent());
        // The temporary file lives in the same directory, so the move is a rename within one file
        // system.
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        try (OutputStream output = Files.newOutputStream(temporary)) {
            properties.store(output, "Voxel 2 saved servers");
        }
        try {
            // With ATOMIC_MOVE a reader sees either the old file or the new one. The fallback
            // replaces the file without that guarantee.
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * A missing key (null) or a name that matches no constant exactly, case included, falls back
     * to INTERNET.
     */
    private static ServerScope parseScope(String value) {
        try {
            return ServerScope.valueOf(value);
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return ServerScope.INTERNET;
        }
    }

    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException | NullPointerException ignored) {
            return fallback;
        }
    }
}
