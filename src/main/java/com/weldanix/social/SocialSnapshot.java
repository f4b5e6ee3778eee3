/*
 * Immutable bundle of friends, incoming and outgoing friend requests, and pending world invites.
 */
package com.weldanix.social;

import java.util.List;

public record SocialSnapshot(
    List<SocialFriend> friends,
    List<SocialRequest> incomingRequests,
    List<SocialRequest> outgoingRequests,
    List<WorldInvite> worldInvites) {
    /**
     * List.copyOf stores unmodifiable copies and throws on a null list or null element, so callers
     * pass empty lists as empty() does.
     */
    public SocialSnapshot {
        friends = List.copyOf(friends);
        incomingRequests = List.copyOf(incomingRequests);
        outgoingRequests = List.copyOf(outgoingRequests);
        worldInvites = List.copyOf(worldInvites);
    }

    public static SocialSnapshot empty() {
        return new SocialSnapshot(List.of(), List.of(), List.of(), List.of());
    }
}
