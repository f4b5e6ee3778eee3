/*
 * Kinds of chat message; ChatMessage uses SYSTEM when it is given no type.
 */
package com.weldanix.multiplayer;

public enum ChatMessageType {
    PLAYER,
    SYSTEM,
    JOIN,
    LEAVE,
    DEATH
}
