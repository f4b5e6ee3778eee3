/*
 * Holds what a client needs to join a multiplayer world, either through a ticket or as a direct
 * connection to a dedicated server. empty() gives a blank offer, dedicated() builds a
 * direct-connect offer, and dedicatedServer() recognises those offers by their access mode and
 * sentinel ticket.
 */
package com.weldanix.social;

public record MultiplayerJoinOffer(
    String ticket,
    String ticketExpiresAt,
    boolean connectionReady,
    String sessionId,
    String hostAccountId,
    String hostUsername,
    String worldName,
    String accessMode,
    int playerCount,
    int maxPlayers,
    String transportLanHost,
    int transportLanPort,
    String transportHost,
    int transportPort,
    String transportMethod) {
    /**
     * Sentinel ticket set by dedicated(); dedicatedServer() compares against it exactly and
     * case-sensitively.
     */
    public static final String DEDICATED_DIRECT_TICKET = "VOXEL2_DEDICATED_DIRECT";

    public static MultiplayerJoinOffer empty() {
        // Blank offer with empty strings, zero counts, connectionReady false and transport method
        // "manual".
        return new MultiplayerJoinOffer(
            "",
            "",
            false,
            "",
            "",
            "",
            "",
            "",
            0,
            0,
            "",
            0,
            "",
            0,
            "manual");
    }

    /**
     * The port fills exactly one transport pair, and the other pair is left as "" and 0. For
     * example, host " alpha ", port 25000 and localNetwork false give session id
     * "dedicated:alpha:25000" and transportHost "alpha", with empty LAN fields.
     */
    public static MultiplayerJoinOffer dedicated(String serverName, String host, int port,
                                                 boolean localNetwork, int playerCount, int maxPlayers) {
        // A null or blank name falls back to the default, and the same name is used as both host
        // username and world name.
        String safeName = serverName == null || serverName.isBlank()
            ? "Voxel Dedicated Server"
            : serverName.trim();
        String safeHost = host == null ? "" : host.trim();
        return new MultiplayerJoinOffer(
            DEDICATED_DIRECT_TICKET,
            "",
            true,
            "dedicated:" + safeHost + ":" + port,
            "dedicated-server",
            safeName,
            safeName,
            "dedicated",
            Math.max(0, playerCount),
            Math.max(1, maxPlayers),
            localNetwork ? safeHost : "",
            localNetwork ? port : 0,
            localNetwork ? "" : safeHost,
            localNetwork ? 0 : port,
            "direct");
    }

    public boolean dedicatedServer() {
        // Both checks must pass: the access mode is matched ignoring case, and the ticket must
        // equal the sentinel exactly.
        return "dedicated".equalsIgnoreCase(accessMode) && DEDICATED_DIRECT_TICKET.equals(ticket);
    }
}
