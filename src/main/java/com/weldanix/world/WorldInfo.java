/*
 * A world's id and settings with its last-played time in milliseconds.
 */
package com.weldanix.world;

public record WorldInfo(String id, WorldSettings settings, long lastPlayedMillis) {
}
