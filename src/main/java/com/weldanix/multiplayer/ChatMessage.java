/*
 * Chat line whose constructor strips the username and text, turning null into empty strings and a
 * null type into SYSTEM.
 */
package com.weldanix.multiplayer;

public record ChatMessage(String username, String text, ChatMessageType type) {
    public ChatMessage {
        username = username == null ? "" : username.strip();
        text = text == null ? "" : text.strip();
        type = type == null ? ChatMessageType.SYSTEM : type;
    }
}
