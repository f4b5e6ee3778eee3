/*
 * Pending friend request, identified by a numeric request id.
 */
package com.weldanix.social;

public record SocialRequest(
    long requestId,
    String accountId,
    String username,
    String createdAt) {
}
