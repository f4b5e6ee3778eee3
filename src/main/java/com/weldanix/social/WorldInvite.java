/*
 * Invitation to a hosted world session, with player counts and an expiry timestamp.
 */
package com.weldanix.social;

public record WorldInvite(
    long inviteId,
    String sessionId,
    String hostAccountId,
    String hostUsername,
    String worldName,
    String accessMode,
    int playerCount,
    int maxPlayers,
    String createdAt,
    String expiresAt) {
}
