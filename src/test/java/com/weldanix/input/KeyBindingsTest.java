/*
 * Rebinds JUMP_FLY_UP to the key that MOVE_FORWARD holds by default, then saves and loads the
 * bindings. It checks that the two actions swapped keys and that the key lookup points at the
 * rebound action.
 */
package com.weldanix.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Properties;
import org.junit.jupiter.api.Test;

class KeyBindingsTest {
    @Test
    void rebindingSwapsWithHolderAndSurvivesSaveAndLoad() {
        KeyBindings bindings = KeyBindings.defaults();
        InputBinding jumpKey = InputAction.JUMP_FLY_UP.defaultBinding();
        InputBinding forwardKey = InputAction.MOVE_FORWARD.defaultBinding();
        bindings.bind(InputAction.JUMP_FLY_UP, forwardKey);
        Properties properties = new Properties();
        bindings.save(properties);

        KeyBindings loaded = KeyBindings.defaults();
        // Loading into fresh defaults means both swapped entries must come from the file.
        loaded.load(properties);

        assertEquals(forwardKey, loaded.binding(InputAction.JUMP_FLY_UP));
        assertEquals(jumpKey, loaded.binding(InputAction.MOVE_FORWARD));
        assertEquals(InputAction.JUMP_FLY_UP, loaded.actionForKey(forwardKey.code()));
    }
}
