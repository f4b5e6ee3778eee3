package com.weldanix.input;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**
 * Held state behind the actions: keys and mouse buttons are looked up through the key bindings,
 * while the controller reports whole actions and its movement stick directly.
 */
public final class Input {
    private final Set<Integer> keysDown = new HashSet<>();
    private final Set<Integer> mouseButtonsDown = new HashSet<>();
    private final EnumSet<InputAction> controllerActionsDown = EnumSet.noneOf(InputAction.class);
    private KeyBindings keyBindings = KeyBindings.defaults();
    private double controllerMoveX;
    private double controllerMoveForward;

    /**
     * Returns whether the key was already down, so a repeated press from the OS can be told
     * apart from a new one.
     */
    public boolean setKey(int keyCode, boolean down) {
        return down ? !keysDown.add(keyCode) : keysDown.remove(keyCode);
    }

    public void setMouseButton(int button, boolean down) {
        if (down) {
            mouseButtonsDown.add(button);
        } else {
            mouseButtonsDown.remove(button);
        }
    }

    /**
     * Keeps a copy, so later edits to the caller's bindings apply only after they are set again.
     */
    public void setKeyBindings(KeyBindings keyBindings) {
        this.keyBindings = keyBindings == null ? KeyBindings.defaults() : keyBindings.copy();
    }

    /**
     * An action is down while its bound key or mouse button is held, or while the controller holds
     * it. A wheel binding is never held.
     */
    public boolean isDown(InputAction action) {
        if (controllerActionsDown.contains(action)) {
            return true;
        }
        InputBinding binding = keyBindings.binding(action);
        return switch (binding.kind()) {
            case KEY -> keysDown.contains(binding.code());
            case MOUSE -> mouseButtonsDown.contains(binding.code());
            case WHEEL_UP, WHEEL_DOWN -> false;
        };
    }

    public void releaseAll() {
        keysDown.clear();
        mouseButtonsDown.clear();
        controllerActionsDown.clear();
        controllerMoveX = 0.0;
        controllerMoveForward = 0.0;
    }

    public void setControllerAction(InputAction action, boolean down) {
        if (down) {
            controllerActionsDown.add(action);
        } else {
            controllerActionsDown.remove(action);
        }
    }

    /**
     * Stick movement in -1..1: x is to the right, forward is away from the player.
     */
    public void setControllerMovement(double x, double forward) {
        controllerMoveX = x;
        controllerMoveForward = forward;
    }

    public double controllerMoveX() {
        return controllerMoveX;
    }

    public double controllerMoveForward() {
        return controllerMoveForward;
    }
}
