/*
 * Read-only view of a friend's online status, current activity and multiplayer joinability.
 */
package com.weldanix.social;

public record SocialFriend(
    String accountId,
    String username,
    boolean online,
    String activity,
    String worldName,
    int playerCount,
    boolean joinable,
    String multiplayerSessionId,
    String multiplayerAccessMode,
    String lastSeenAt) {
}
