package com.weldanix.input;

import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;

/**
 * Maps each controller button to at most one action. Unlike key bindings, several buttons may
 * share an action, and a button may be left unassigned (null).
 */
public final class ControllerBindings {
    private static final String PROPERTY_PREFIX = "controllerbind.";
    private static final String UNASSIGNED = "NONE";
    private final EnumMap<ControllerButton, InputAction> bindings = new EnumMap<>(ControllerButton.class);

    private ControllerBindings() {
        resetDefaults();
    }

    private ControllerBindings(Map<ControllerButton, InputAction> source) {
        bindings.putAll(source);
    }

    public static ControllerBindings defaults() {
        return new ControllerBindings();
    }

    public ControllerBindings copy() {
        return new ControllerBindings(bindings);
    }

    public void replaceWith(ControllerBindings source) {
        // A null source restores the defaults, as KeyBindings.replaceWith does.
        if (source == null) {
            resetDefaults();
            return;
        }
        bindings.clear();
        bindings.putAll(source.bindings);
    }

    /**
     * The action for this button, or null when it is unassigned.
     */
    public InputAction action(ControllerButton button) {
        return bindings.get(button);
    }

    /**
     * Steps the button's action through the list "unassigned, then every action in enum order",
     * wrapping at both ends.
     */
    public void offset(ControllerButton button, int delta) {
        InputAction[] actions = InputAction.values();
        InputAction current = bindings.get(button);
        int position = current == null ? 0 : current.ordinal() + 1;
        int next = Math.floorMod(position + delta, actions.length + 1);
        bindings.put(button, next == 0 ? null : actions[next - 1]);
    }

    public void resetDefaults() {
        bindings.clear();
        for (ControllerButton button : ControllerButton.values()) {
            bindings.put(button, defaultAction(button));
        }
    }

    /**
     * Resets first, so a missing or unknown entry keeps its default. "NONE" reads as unassigned.
     */
    public void load(Properties properties) {
        resetDefaults();
        for (ControllerButton button : ControllerButton.values()) {
            String value = properties.getProperty(PROPERTY_PREFIX + button.name());
            if (value == null) {
                continue;
            }
            value = value.strip();
            if (value.equals(UNASSIGNED)) {
                bindings.put(button, null);
                continue;
            }
            try {
                bindings.put(button, InputAction.valueOf(value));
            } catch (IllegalArgumentException ignored) {
                // An unknown action name keeps the default.
            }
        }
    }

    public void save(Properties properties) {
        for (ControllerButton button : ControllerButton.values()) {
            InputAction action = bindings.get(button);
            properties.setProperty(PROPERTY_PREFIX + button.name(), action == null ? UNASSIGNED : action.name());
        }
    }

    /**
     * Gameplay defaults. They agree with the fixed menu-cursor roles in VoxelGame: NORTH opens the
     * inventory, START pauses, and the bumpers step the hotbar the way they scroll menus.
     */
    private static InputAction defaultAction(ControllerButton button) {
        return switch (button) {
            case SOUTH -> InputAction.JUMP_FLY_UP;
            case EAST -> InputAction.FLY_DOWN;
            case WEST -> InputAction.DROP_ITEM;
            case NORTH -> InputAction.OPEN_INVENTORY;
            case LEFT_BUMPER -> InputAction.HOTBAR_PREVIOUS;
            case RIGHT_BUMPER -> InputAction.HOTBAR_NEXT;
            case LEFT_TRIGGER -> InputAction.USE_PLACE;
            case RIGHT_TRIGGER -> InputAction.BREAK_ATTACK;
            case BACK -> InputAction.CYCLE_CAMERA;
            case START -> InputAction.PAUSE;
            case LEFT_STICK -> InputAction.SPRINT;
            case DPAD_UP -> InputAction.TOGGLE_VEHICLE_LIGHTS;
            case DPAD_DOWN -> InputAction.EXIT_VEHICLE;
            case RIGHT_STICK, DPAD_LEFT, DPAD_RIGHT -> null;
        };
    }
}
