/*
 * Names the NPC behavior modes and maps each one to and from its lowercase command word.
 */
package com.weldanix.entity;

import java.util.Locale;
import java.util.Optional;

public enum NpcBehaviorMode {
    NATURAL, WANDERING, STATIONARY;

    public String commandName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Trims the text and ignores case, so " Wandering " gives WANDERING; null or unmatched text
     * gives empty.
     */
    public static Optional<NpcBehaviorMode> parse(String text) {
        if (text == null) return Optional.empty();
        for (NpcBehaviorMode mode : values()) {
            if (mode.commandName().equalsIgnoreCase(text.trim())) return Optional.of(mode);
        }
        return Optional.empty();
    }
}
