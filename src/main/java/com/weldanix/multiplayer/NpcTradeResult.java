/*
 * Outcome of an NPC trade; a null message becomes an empty string.
 */
package com.weldanix.multiplayer;

public record NpcTradeResult(boolean successful, String message) {
    public NpcTradeResult {
        message = message == null ? "" : message;
    }
}
