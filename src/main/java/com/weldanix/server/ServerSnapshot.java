/*
 * Holds an immutable copy of the server list and statuses, with null becoming empty. A server with
 * no status entry reads as checking.
 */
package com.weldanix.server;

import java.util.List;
import java.util.Map;

public record ServerSnapshot(List<SavedServer> servers, Map<String, ServerStatus> statuses) {
    public ServerSnapshot {
        servers = servers == null ? List.of() : List.copyOf(servers);
        statuses = statuses == null ? Map.of() : Map.copyOf(statuses);
    }

    public ServerStatus statusFor(SavedServer server) {
        return statuses.getOrDefault(server.id(), ServerStatus.checking());
    }
}
