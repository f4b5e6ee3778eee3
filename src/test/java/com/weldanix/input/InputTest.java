/*
 * Binds SPRINT to the R key, then drives Input through a press, a repeated press and a release. It
 * checks that the key reaches the action through the bindings and that isDown follows the key
 * state.
 */
package com.weldanix.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import org.junit.jupiter.api.Test;

class InputTest {
    @Test
    void reboundKeyPressReachesItsActionUntilReleased() {
        KeyBindings bindings = KeyBindings.defaults();
        bindings.bind(InputAction.SPRINT, InputBinding.key(KeyEvent.VK_R));
        Input input = new Input();
        input.setKeyBindings(bindings);

        // setKey returns false on the first press, marking it as not a repeat.
        assertFalse(input.setKey(KeyEvent.VK_R, true));
        assertEquals(InputAction.SPRINT, bindings.actionForKey(KeyEvent.VK_R));
        assertTrue(input.isDown(InputAction.SPRINT));
        // A second press while held is an OS repeat, not a new press.
        assertTrue(input.setKey(KeyEvent.VK_R, true));

        input.setKey(KeyEvent.VK_R, false);
        assertFalse(input.isDown(InputAction.SPRINT));
    }
}
