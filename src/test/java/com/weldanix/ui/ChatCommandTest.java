/*
 * Feeds made-up AWT key events to ChatUi to check Tab completion of command names, entity names
 * and player names, and that Tab does nothing with commands switched off. type sends KEY_TYPED
 * events that carry characters, and press sends KEY_PRESSED events that carry key codes, both from
 * one shared label.
 */
package com.weldanix.ui;

import org.junit.jupiter.api.Test;

import javax.swing.JLabel;
import java.awt.event.KeyEvent;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ChatCommandTest {
    private static final JLabel SOURCE = new JLabel();

    @Test
    void tabCompletesCommandsEntitiesAndPlayerNames() {
        ChatUi chat = new ChatUi();
        // The first argument switches command completion on, as the second test shows by passing
        // false.
        chat.setCommandContext(true, List.of("Birch", "Aster", ""));

        chat.open();
        // The T that opened the chat arrives as a typed character and is swallowed.
        type(chat, "t/sp");
        // Tab after /sp, then typing c and pressing Tab again, should submit as /spawn cow.
        press(chat, KeyEvent.VK_TAB);
        type(chat, "c");
        press(chat, KeyEvent.VK_TAB);
        assertEquals(ChatUi.KeyResult.SUBMITTED, press(chat, KeyEvent.VK_ENTER));
        assertEquals("/spawn cow", chat.takeSubmittedText());
        // Submitted text is handed out once, and a second take returns null.
        assertNull(chat.takeSubmittedText());

        chat.open();
        type(chat, "/tp ");
        // Names are offered sorted, so Down moves from Aster to Birch.
        press(chat, KeyEvent.VK_DOWN);
        press(chat, KeyEvent.VK_TAB);
        type(chat, "a");
        press(chat, KeyEvent.VK_TAB);
        press(chat, KeyEvent.VK_ENTER);
        // Down then Tab picks Birch. Typing a then Tab picks Aster, giving /tp Birch Aster.
        assertEquals("/tp Birch Aster", chat.takeSubmittedText());
    }

    @Test
    void withoutCommandsTabLeavesTheTextAlone() {
        ChatUi chat = new ChatUi();
        chat.setCommandContext(false, List.of("Aster"));
        chat.open();
        type(chat, "/fl");
        press(chat, KeyEvent.VK_TAB);
        press(chat, KeyEvent.VK_ENTER);
        // With completion off, Tab leaves /fl unchanged.
        assertEquals("/fl", chat.takeSubmittedText());
    }

    private static void type(ChatUi chat, String text) {
        for (char character : text.toCharArray()) {
            // Following AWT convention, a typed event has VK_UNDEFINED as key code and a pressed
            // event has CHAR_UNDEFINED as character.
            chat.handleKeyTyped(new KeyEvent(SOURCE, KeyEvent.KEY_TYPED, 0L, 0, KeyEvent.VK_UNDEFINED, character));
        }
    }

    private static ChatUi.KeyResult press(ChatUi chat, int keyCode) {
        return chat.handleKeyPressed(new KeyEvent(SOURCE, KeyEvent.KEY_PRESSED, 0L, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
    }
}
