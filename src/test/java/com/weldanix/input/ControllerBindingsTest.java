/*
 * Checks that controller bindings written to Properties load back into a fresh default set. An
 * edited button keeps its new action and a button stepped to unassigned loads as null. A removed
 * entry or an action name that matches nothing leaves that button at its default. resetDefaults
 * then puts every button back to the default action.
 */
package com.weldanix.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Properties;
import org.junit.jupiter.api.Test;

class ControllerBindingsTest {
    @Test
    void editedBindingsLoadBackWhileMissingOrUnknownEntriesKeepDefaults() {
        ControllerBindings defaults = ControllerBindings.defaults();
        ControllerBindings edited = ControllerBindings.defaults();
        edited.offset(ControllerButton.NORTH, 1);
        // Stepping back past the first action reaches "unassigned".
        edited.offset(ControllerButton.SOUTH, -(defaults.action(ControllerButton.SOUTH).ordinal() + 1));
        edited.offset(ControllerButton.START, 1);
        edited.offset(ControllerButton.BACK, 1);
        Properties properties = new Properties();
        edited.save(properties);
        // START's entry is dropped and BACK gets a name that is not an action, so load must fall
        // back to the defaults for both instead of the edited values.
        properties.remove("controllerbind.START");
        properties.setProperty("controllerbind.BACK", "NOT_AN_ACTION");

        // Loading into defaults, not into edited, shows which values really came from the file.
        ControllerBindings loaded = ControllerBindings.defaults();
        loaded.load(properties);

        assertEquals(edited.action(ControllerButton.NORTH), loaded.action(ControllerButton.NORTH));
        assertNull(loaded.action(ControllerButton.SOUTH));
        assertEquals(defaults.action(ControllerButton.START), loaded.action(ControllerButton.START));
        assertEquals(defaults.action(ControllerButton.BACK), loaded.action(ControllerButton.BACK));

        loaded.resetDefaults();
        for (ControllerButton button : ControllerButton.values()) {
            assertEquals(defaults.action(button), loaded.action(button));
        }
    }
}
