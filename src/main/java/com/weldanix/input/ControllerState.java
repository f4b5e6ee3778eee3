package com.weldanix.input;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * One reading of the active gamepad. Stick axes run -1..1 with the dead zone already removed; X is
 * positive to the right and Y positive downward, as GLFW reports them.
 */
public record ControllerState(
        boolean connected,
        int joystickId,
        double leftX,
        double leftY,
        double rightX,
        double rightY,
        Set<ControllerButton> buttonsDown) {
    private static final ControllerState DISCONNECTED =
            new ControllerState(false, -1, 0.0, 0.0, 0.0, 0.0, Set.of());

    public ControllerState {
        EnumSet<ControllerButton> copy = EnumSet.noneOf(ControllerButton.class);
        copy.addAll(buttonsDown);
        buttonsDown = Collections.unmodifiableSet(copy);
    }

    public static ControllerState disconnected() {
        return DISCONNECTED;
    }

    public boolean down(ControllerButton button) {
        return buttonsDown.contains(button);
    }
}
