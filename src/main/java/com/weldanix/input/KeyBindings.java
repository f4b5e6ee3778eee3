/*
 * Keeps one InputBinding for each InputAction, starting from each action's default, and answers
 * reverse lookups from a key code, mouse button or wheel direction to the action that holds that
 * binding. When bind gives an action a binding another action already holds, the two actions swap,
 * so the other action takes the rebound action's old binding. load resets to defaults and then
 * applies "keybind."-prefixed entries named after each action, using each default as the parse
 * fallback; save writes every action's serialized binding under the same keys.
 */
package com.weldanix.input;

import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;

public final class KeyBindings {
    private static final String PROPERTY_PREFIX = "keybind.";
    private final EnumMap<InputAction, InputBinding> bindings = new EnumMap<>(InputAction.class);

    public KeyBindings() {
        resetDefaults();
    }

    /**
     * Copies the map's entries into this instance's own map, so later bind calls on a copy don't
     * change the source's map.
     */
    private KeyBindings(Map<InputAction, InputBinding> source) {
        bindings.putAll(source);
    }

    public static KeyBindings defaults() {
        return new KeyBindings();
    }

    public KeyBindings copy() {
        return new KeyBindings(bindings);
    }

    /**
     * A null source resets every action to its default; otherwise each action takes
     * source.binding, which itself falls back to the default.
     */
    public void replaceWith(KeyBindings source) {
        bindings.clear();
        for (InputAction action : InputAction.values()) {
            bindings.put(action, source == null ? action.defaultBinding() : source.binding(action));
        }
    }

    public InputBinding binding(InputAction action) {
        // The default covers any action missing from the map.
        return bindings.getOrDefault(action, action.defaultBinding());
    }

    public void bind(InputAction action, InputBinding binding) {
        if (action == null || binding == null) return;
        // Read the old binding before the put; otherwise the conflicting action would be handed
        // the new binding instead. Example: action A on X and B on Y; bind(A, Y) leaves A on Y and
        // B on X.
        InputBinding previous = binding(action);
        InputAction conflict = actionFor(binding);
        bindings.put(action, binding);
        if (conflict != null && conflict != action) {
            bindings.put(conflict, previous);
        }
    }

    public void resetDefaults() {
        bindings.clear();
        for (InputAction action : InputAction.values()) {
            bindings.put(action, action.defaultBinding());
        }
    }

    public InputAction actionForKey(int keyCode) {
        return actionFor(InputBinding.key(keyCode));
    }

    public InputAction actionForMouseButton(int button) {
        return actionFor(InputBinding.mouse(button));
    }

    public InputAction actionForWheel(int rotation) {
        // Zero rotation maps to no action; negative rotation is wheel up and positive is wheel
        // down.
        if (rotation == 0) return null;
        return actionFor(rotation < 0 ? InputBinding.wheelUp() : InputBinding.wheelDown());
    }

    public void load(Properties properties) {
        resetDefaults();
        for (InputAction action : InputAction.values()) {
            InputBinding fallback = action.defaultBinding();
            InputBinding parsed = InputBinding.parse(properties.getProperty(PROPERTY_PREFIX + action.name()), fallback);
            // Going through bind applies the swap rule, so an action loaded later that claims an
            // earlier action's binding pushes its own previous binding onto that earlier action.
            bind(action, parsed);
        }
    }

    public void save(Properties properties) {
        for (InputAction action : InputAction.values()) {
            properties.setProperty(PROPERTY_PREFIX + action.name(), binding(action).serialized());
        }
    }

    /**
     * Scans in enum order and returns the first action whose binding is equal, or null if none is.
     */
    private InputAction actionFor(InputBinding binding) {
        for (InputAction action : InputAction.values()) {
            if (binding(action).equals(binding)) return action;
        }
        return null;
    }
}
