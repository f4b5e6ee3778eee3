/*
 * Keeps the list of saved servers in memory, stores it through a ServerRepository, and probes each
 * server over TCP to publish a status per server id. The servers list, the statuses map and
 * loadFailed are shared state guarded by stateLock, and statuses is replaced by a new immutable
 * map on each change rather than edited in place. Probes run on virtual threads outside the lock,
 * and their results are kept only if their refresh revision is still current and the server still
 * exists. Endpoint turns user input into a host and port, applying DEFAULT_PORT when none is
 * given, and produces the normalised address that is stored.
 */
package com.weldanix.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public final class ServerBrowserService implements AutoCloseable {
    /**
     * Used when an address names no port, and left out of the display address when the port equals
     * it.
     */
    public static final int DEFAULT_PORT = 60333;

    /**
     * The probe waits at most this long to connect, and then this long for each read of the reply.
     */
    private static final int CONNECT_TIMEOUT_MILLISECONDS = 1_400;
    private static final int READ_TIMEOUT_MILLISECONDS = 1_400;

    private final ServerRepository repository;
    private final ExecutorService probes = Executors.newVirtualThreadPerTaskExecutor();
    private final Object stateLock = new Object();
    /**
     * Only refreshAll increments this. A probe carries the value it had when submitted and is
     * discarded if a later refreshAll has started. For example, a refresh submitted at revision 2
     * that finishes after refreshAll moved the value to 3 publishes nothing.
     */
    private final AtomicLong refreshRevision = new AtomicLong();
    /**
     * After construction this is read and written only while holding stateLock.
     */
    private List<SavedServer> servers;
    private Map<String, ServerStatus> statuses = Map.of();
    /**
     * Set only in the constructor and never cleared, so every save and remove on this instance
     * throws.
     */
    private boolean loadFailed;

    public ServerBrowserService(ServerRepository repository) {
        this.repository = repository;
        // If loading fails, the browser starts with an empty list, and saves are refused so the
        // stored list is not overwritten with it.
        try {
            servers = new ArrayList<>(repository.load());
        } catch (IOException exception) {
            exception.printStackTrace();
            servers = new ArrayList<>();
            loadFailed = true;
        }
    }

    /**
     * ServerSnapshot copies the list and map, so the caller gets a view that later edits do not
     * change.
     */
    public ServerSnapshot snapshot() {
        synchronized (stateLock) {
            return new ServerSnapshot(servers, statuses);
        }
    }

    public SavedServer save(String id, String name, String address, ServerScope scope) throws IOException {
        String normalizedName = normalizeName(name);
        Endpoint endpoint = Endpoint.parse(address);
        SavedServer saved = new SavedServer(id == null || id.isBlank() ? UUID.randomUUID().toString() : id, normalizedName, endpoint.displayAddress(), scope);
        synchronized (stateLock) {
            int existingIndex = indexOf(saved.id());
            if (existingIndex >= 0) {
                servers.set(existingIndex, saved);
            } else {
                servers.add(saved);
            }
            // If this throws, the refresh below is skipped and the IOException reaches the caller.
            saveServers();
        }
        // Runs outside the lock with the current revision, so an earlier refreshAll still in
        // progress is not cancelled.
        refresh(saved.id());
        return saved;
    }

    /**
     * Applies the same parsing rules as save and throws IllegalArgumentException for the same
     * inputs.
     */
    public static ServerAddress resolveAddress(String address) {
        Endpoint endpoint = Endpoint.parse(address);
        return new ServerAddress(endpoint.host(), endpoint.port(), endpoint.displayAddress());
    }

    /**
     * The status entry is dropped along with the server, so snapshots show no stale status. An
     * unknown id still leads to a rewrite of the stored list.
     */
    public void remove(String id) throws IOException {
        synchronized (stateLock) {
            servers.removeIf(server -> server.id().equals(id));
            Map<String, ServerStatus> updated = new HashMap<>(statuses);
            updated.remove(id);
            statuses = Map.copyOf(updated);
            saveServers();
        }
    }

    public void refreshAll() {
        // Incrementing first makes results from any probe already in flight out of date.
        long revision = refreshRevision.incrementAndGet();
        List<SavedServer> current;
        synchronized (stateLock) {
            current = List.copyOf(servers);
            // The map is rebuilt from the current list, so statuses for ids that are gone
            // disappear and every saved server shows checking.
            Map<String, ServerStatus> checking = new HashMap<>();
            for (SavedServer server : current) {
                checking.put(server.id(), ServerStatus.checking());
            }
            statuses = Map.copyOf(checking);
        }
        for (SavedServer server : current) {
            probes.submit(() -> publishProbe(server, revision));
        }
    }

    /**
     * Reads the revision without incrementing it, so other probes in progress stay valid. This
     * probe's own result is dropped if refreshAll runs before it finishes. An unknown id returns
     * without changing anything.
     */
    public void refresh(String id) {
        long revision = refreshRevision.get();
        SavedServer server;
        synchronized (stateLock) {
            server = servers.stream().filter(candidate -> candidate.id().equals(id)).findFirst().orElse(null);
            if (server == null) {
                return;
            }
            Map<String, ServerStatus> updated = new HashMap<>(statuses);
            updated.put(id, ServerStatus.checking());
            statuses = Map.copyOf(updated);
        }
        SavedServer target = server;
        probes.submit(() -> publishProbe(target, revision));
    }

    /**
     * The network probe runs with no lock held, because it can block for seconds. The index check
     * under the lock means a server removed during the probe does not get its status back.
     */
    private void publishProbe(SavedServer server, long revision) {
        ServerStatus status = probe(server.address());
        if (revision != refreshRevision.get()) {
            return;
        }
        synchronized (stateLock) {
            if (indexOf(server.id()) < 0) {
                return;
            }
            Map<String, ServerStatus> updated = new HashMap<>(statuses);
            updated.put(server.id(), status);
            statuses = Map.copyOf(updated);
        }
    }

    private static ServerStatus probe(String address) {
        Endpoint endpoint;
        try {
            // Stored addresses are already normalised, but they are parsed again here; an invalid
            // one becomes an offline status carrying the parse message.
            endpoint = Endpoint.parse(address);
        } catch (IllegalArgumentException exception) {
            return ServerStatus.offline(exception.getMessage());
        }
        // The ping covers connect, request and the first reply line. It is floored at 1 ms, so a
        // 0.4 ms answer reports 1.
        long startedNanos = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(endpoint.host(), endpoint.port()), CONNECT_TIMEOUT_MILLISECONDS);
            socket.setSoTimeout(READ_TIMEOUT_MILLISECONDS);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            // The request is one newline-terminated line, and readLine below waits for one line
            // back.
            writer.write("VOXEL2 STATUS 1\n");
            writer.flush();
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String response = reader.readLine();
            long ping = Math.max(1L, (System.nanoTime() - startedNanos) / 1_000_000L);
            return parseResponse(response, ping);
        } catch (IOException exception) {
            return ServerStatus.offline("Cannot reach a Voxel server at this address.");
        }
    }

    private static ServerStatus parseResponse(String response, long ping) {
        // A null response means the peer closed the connection without sending a line.
        if (response == null || !response.startsWith("VOXEL2 STATUS 1\t")) {
            return ServerStatus.offline("The address answered, but it is not a compatible Voxel server.");
        }
        // Expected form: prefix, name, online count, maximum, message, separated by tabs. The
        // limit of 5 lets the message contain tabs. For example, "VOXEL2 STATUS
        // 1\tHub\t3\t20\tWelcome" gives an online status named Hub with 3 of 20 players. A
        // trailing empty message is still kept as a fifth part, because a positive limit keeps
        // trailing empty strings.
        String[] parts = response.split("\\t", 5);
        if (parts.length < 5) {
            return ServerStatus.offline("The Voxel server returned incomplete status information.");
        }
        try {
            int online = Integer.parseInt(parts[2]);
            int maximum = Integer.parseInt(parts[3]);
            return new ServerStatus(ServerStatus.State.ONLINE, parts[1], parts[4], online, maximum, ping);
        } catch (NumberFormatException exception) {
            return ServerStatus.offline("The Voxel server returned invalid player information.");
        }
    }

    /**
     * Called under stateLock. Refuses to write after a failed load.
     */
    private void saveServers() throws IOException {
        if (loadFailed) {
            throw new IOException("The saved server list could not be read, so it was not overwritten.");
        }
        repository.save(servers);
    }

    /**
     * Linear search returning the first match, or -1 if there is none. The caller must hold
     * stateLock.
     */
    private int indexOf(String id) {
        for (int index = 0; index < servers.size(); index++) {
            if (servers.get(index).id().equals(id)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * The length is checked after trimming, so "  Hub  " is stored as "Hub". The limit of 40
     * counts UTF-16 chars.
     */
    private static String normalizeName(String name) {
        String normalized = name == null ? "" : name.trim();
        if (normalized.isBlank()) {
            throw new IllegalArgumentException("Enter a name for this server.");
        }
        if (normalized.length() > 40) {
            throw new IllegalArgumentException("Server names can contain at most 40 characters.");
        }
        return normalized;
    }

    @Override
    public void close() {
        // Interrupts running probes and rejects later submissions, so refresh and save cannot
        // submit probes after close.
        probes.shutdownNow();
    }

    private record Endpoint(String host, int port) {
        private static Endpoint parse(String address) {
            String value = address == null ? "" : address.trim();
            if (value.regionMatches(true, 0, "voxel://", 0, 8)) {
                value = value.substring(8).trim();
            }
            // Slashes, backslashes and spaces are refused, so paths or URLs with more than the
            // scheme are rejected.
            if (value.isBlank() || value.contains("/") || value.contains("\\") || value.contains(" ")) {
                throw new IllegalArgumentException("Enter a valid hostname or IP address.");
            }

            String host = value;
            int port = DEFAULT_PORT;
            if (value.startsWith("[")) {
                int bracket = value.indexOf(']');
                if (bracket < 0) {
                    throw new IllegalArgumentException("Enter a valid IPv6 server address.");
                }
                host = value.substring(1, bracket);
                // "[::1]" keeps the default port, "[::1]x" is refused, and "[::1]:" fails in
                // parsePort on an empty string.
                if (bracket + 1 < value.length()) {
                    if (value.charAt(bracket + 1) != ':') {
                        throw new IllegalArgumentException("Enter a valid server address.");
                    }
                    port = parsePort(value.substring(bracket + 2));
                }
            } else {
                int firstColon = value.indexOf(':');
                int lastColon = value.lastIndexOf(':');
                // Only a single colon at a position after the first character splits off a port. A
                // bare IPv6 literal such as "fe80::1" has several colons, so it stays whole as the
                // host with the default port.
                if (firstColon > 0 && firstColon == lastColon) {
                    host = value.substring(0, firstColon);
                    port = parsePort(value.substring(firstColon + 1));
                }
            }
            // Catches inputs such as "[]" and ":80"-style leftovers that leave an empty host.
            if (host.isBlank()) {
                throw new IllegalArgumentException("Enter a valid hostname or IP address.");
            }
            return new Endpoint(host, port);
        }

        /**
         * Non-numeric text and out-of-range numbers both end as the same IllegalArgumentException.
         */
        private static int parsePort(String value) {
            try {
                int port = Integer.parseInt(value);
                if (port < 1 || port > 65_535) {
                    throw new NumberFormatException();
                }
                return port;
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException("Server ports must be between 1 and 65535.");
            }
        }

        /**
         * Inverse of parse: hosts that contain a colon are bracketed, and the default port is left
         * out. For example, host ::1 with port 7000 gives "[::1]:7000", which parses back to the
         * same endpoint.
         */
        private String displayAddress() {
            boolean ipv6 = host.indexOf(':') >= 0;
            String displayHost = ipv6 ? "[" + host + "]" : host;
            return port == DEFAULT_PORT ? displayHost : displayHost + ":" + port;
        }
    }

    public record ServerAddress(String host, int port, String displayAddress) {
    }
}
