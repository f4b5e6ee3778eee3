package com.weldanix.input;

import java.awt.event.KeyEvent;

/**
 * One physical input: a keyboard key, a mouse button, or one direction of the mouse wheel. Equal
 * kinds and codes are equal bindings; the code is the AWT key code or mouse button number, and 0
 * for the wheel.
 */
public record InputBinding(Kind kind, int code) {
    private static final InputBinding WHEEL_UP = new InputBinding(Kind.WHEEL_UP, 0);
    private static final InputBinding WHEEL_DOWN = new InputBinding(Kind.WHEEL_DOWN, 0);

    public static InputBinding key(int keyCode) {
        return new InputBinding(Kind.KEY, keyCode);
    }

    public static InputBinding mouse(int button) {
        return new InputBinding(Kind.MOUSE, button);
    }

    public static InputBinding wheelUp() {
        return WHEEL_UP;
    }

    public static InputBinding wheelDown() {
        return WHEEL_DOWN;
    }

    public String displayName() {
        return switch (kind) {
            case KEY -> KeyEvent.getKeyText(code);
            case MOUSE -> switch (code) {
                case 1 -> "Left Mouse";
                case 2 -> "Middle Mouse";
                case 3 -> "Right Mouse";
                default -> "Mouse " + code;
            };
            case WHEEL_UP -> "Wheel Up";
            case WHEEL_DOWN -> "Wheel Down";
        };
    }

    /**
     * The settings-file form: "key:87", "mouse:3", "wheel:up" or "wheel:down".
     */
    public String serialized() {
        return switch (kind) {
            case KEY -> "key:" + code;
            case MOUSE -> "mouse:" + code;
            case WHEEL_UP -> "wheel:up";
            case WHEEL_DOWN -> "wheel:down";
        };
    }

    /**
     * Reads the serialized form. Null, unknown or malformed text, and key codes or mouse buttons
     * below 1, give the fallback.
     */
    public static InputBinding parse(String text, InputBinding fallback) {
        if (text == null) {
            return fallback;
        }
        String value = text.strip();
        if (value.equals("wheel:up")) {
            return WHEEL_UP;
        }
        if (value.equals("wheel:down")) {
            return WHEEL_DOWN;
        }
        int separator = value.indexOf(':');
        if (separator < 0) {
            return fallback;
        }
        int number;
        try {
            number = Integer.parseInt(value.substring(separator + 1));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
        if (number < 1) {
            return fallback;
        }
        return switch (value.substring(0, separator)) {
            case "key" -> key(number);
            case "mouse" -> mouse(number);
            default -> fallback;
        };
    }

    public enum Kind {
        KEY,
        MOUSE,
        WHEEL_UP,
        WHEEL_DOWN
    }
}
