package com.weldanix.input;

import static org.lwjgl.glfw.GLFW.GLFW_GAMEPAD_AXIS_LEFT_TRIGGER;
import static org.lwjgl.glfw.GLFW.GLFW_GAMEPAD_AXIS_LEFT_X;
import static org.lwjgl.glfw.GLFW.GLFW_GAMEPAD_AXIS_LEFT_Y;
import static org.lwjgl.glfw.GLFW.GLFW_GAMEPAD_AXIS_RIGHT_TRIGGER;
import static org.lwjgl.glfw.GLFW.GLFW_GAMEPAD_AXIS_RIGHT_X;
import static org.lwjgl.glfw.GLFW.GLFW_GAMEPAD_AXIS_RIGHT_Y;
import static org.lwjgl.glfw.GLFW.GLFW_GAMEPAD_BUTTON_A;
import static org.lwjgl.glfw.GLFW.GLFW_GAMEPAD_BUTTON_B;
import static org.lwjgl.glfw.GLFW.GLFW_GAMEPAD_BUTTON_BACK;
import static org.lwjgl.glfw.GLFW.GLFW_GAMEPAD_BUTTON_DPAD_DOWN;
import static org.lwjgl.glfw.GLFW.GLFW_GAMEPAD_BUTTON_DPAD_LEFT;
import static org.lwjgl.glfw.GLFW.GLFW_GAMEPAD_BUTTON_DPAD_RIGHT;
import static org.lwjgl.glfw.GLFW.GLFW_GAMEPAD_BUTTON_DPAD_UP;
import static org.lwjgl.glfw.GLFW.GLFW_GAMEPAD_BUTTON_LEFT_BUMPER;
import static org.lwjgl.glfw.GLFW.GLFW_GAMEPAD_BUTTON_LEFT_THUMB;
import static org.lwjgl.glfw.GLFW.GLFW_GAMEPAD_BUTTON_RIGHT_BUMPER;
import static org.lwjgl.glfw.GLFW.GLFW_GAMEPAD_BUTTON_RIGHT_THUMB;
import static org.lwjgl.glfw.GLFW.GLFW_GAMEPAD_BUTTON_START;
import static org.lwjgl.glfw.GLFW.GLFW_GAMEPAD_BUTTON_X;
import static org.lwjgl.glfw.GLFW.GLFW_GAMEPAD_BUTTON_Y;
import static org.lwjgl.glfw.GLFW.GLFW_JOYSTICK_1;
import static org.lwjgl.glfw.GLFW.GLFW_JOYSTICK_LAST;
import static org.lwjgl.glfw.GLFW.GLFW_PRESS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWGamepadState;
import org.lwjgl.system.MemoryStack;

/**
 * Reads gamepads through GLFW's gamepad API. GLFW is started only by initialize, on the thread
 * that then polls, and a start-up that fails for any reason leaves the game without controllers:
 * every poll then reports a disconnected state. The lowest-numbered connected gamepad is the
 * active one until it goes away.
 */
public final class ControllerManager {
    private static final double STICK_DEAD_ZONE = 0.18;
    // Trigger axes rest at -1 and reach 1 when fully pulled, so 0 is halfway.
    private static final float TRIGGER_THRESHOLD = 0.0f;

    private final Map<Integer, ControllerType> connectedGamepads = new TreeMap<>();
    private boolean initialized;
    private boolean available;
    private ControllerState current = ControllerState.disconnected();

    /**
     * Starts GLFW once and returns a connection event for each gamepad already plugged in. Later
     * calls, and a failed start, return no events.
     */
    public List<ConnectionEvent> initialize() {
        if (initialized) {
            return List.of();
        }
        initialized = true;
        try {
            available = GLFW.glfwInit();
        } catch (Throwable failure) {
            // Missing natives, no display, or a platform that allows GLFW only on the main thread.
            available = false;
        }
        if (!available) {
            return List.of();
        }
        return poll().connectionEvents();
    }

    public Update poll() {
        if (!available) {
            return new Update(ControllerState.disconnected(), Set.of(), Set.of(), List.of());
        }
        // Processing events lets GLFW notice gamepads that were plugged in or removed.
        GLFW.glfwPollEvents();
        List<ConnectionEvent> events = new ArrayList<>();
        for (int joystickId = GLFW_JOYSTICK_1; joystickId <= GLFW_JOYSTICK_LAST; joystickId++) {
            boolean gamepad = GLFW.glfwJoystickIsGamepad(joystickId);
            if (gamepad && !connectedGamepads.containsKey(joystickId)) {
                ControllerType type = ControllerType.fromName(GLFW.glfwGetGamepadName(joystickId));
                connectedGamepads.put(joystickId, type);
                events.add(new ConnectionEvent(type, true));
            } else if (!gamepad && connectedGamepads.containsKey(joystickId)) {
                events.add(new ConnectionEvent(connectedGamepads.remove(joystickId), false));
            }
        }

        ControllerState previous = current;
        int activeId = previous.connected() && connectedGamepads.containsKey(previous.joystickId())
                ? previous.joystickId()
                : connectedGamepads.keySet().stream().findFirst().orElse(-1);
        current = activeId < 0 ? ControllerState.disconnected() : read(activeId);
        // Edges are measured against the same pad only; a newly active pad starts from nothing
        // held, and buttons the old pad held are not reported as released.
        ControllerState baseline = previous.joystickId() == current.joystickId()
                ? previous : ControllerState.disconnected();
        EnumSet<ControllerButton> pressed = EnumSet.noneOf(ControllerButton.class);
        EnumSet<ControllerButton> released = EnumSet.noneOf(ControllerButton.class);
        for (ControllerButton button : ControllerButton.values()) {
            if (current.down(button) && !baseline.down(button)) {
                pressed.add(button);
            } else if (!current.down(button) && baseline.down(button)) {
                released.add(button);
            }
        }
        return new Update(current, pressed, released, events);
    }

    public void close() {
        if (available) {
            GLFW.glfwTerminate();
        }
        available = false;
        connectedGamepads.clear();
        current = ControllerState.disconnected();
    }

    private static ControllerState read(int joystickId) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            GLFWGamepadState state = GLFWGamepadState.malloc(stack);
            // The pad can vanish between the scan and this read; it then reads as disconnected.
            if (!GLFW.glfwGetGamepadState(joystickId, state)) {
                return ControllerState.disconnected();
            }
            EnumSet<ControllerButton> down = EnumSet.noneOf(ControllerButton.class);
            for (ControllerButton button : ControllerButton.values()) {
                if (isDown(state, button)) {
                    down.add(button);
                }
            }
            return new ControllerState(
                    true,
                    joystickId,
                    deadZone(state.axes(GLFW_GAMEPAD_AXIS_LEFT_X)),
                    deadZone(state.axes(GLFW_GAMEPAD_AXIS_LEFT_Y)),
                    deadZone(state.axes(GLFW_GAMEPAD_AXIS_RIGHT_X)),
                    deadZone(state.axes(GLFW_GAMEPAD_AXIS_RIGHT_Y)),
                    down);
        }
    }

    private static boolean isDown(GLFWGamepadState state, ControllerButton button) {
        return switch (button) {
            case SOUTH -> state.buttons(GLFW_GAMEPAD_BUTTON_A) == GLFW_PRESS;
            case EAST -> state.buttons(GLFW_GAMEPAD_BUTTON_B) == GLFW_PRESS;
            case WEST -> state.buttons(GLFW_GAMEPAD_BUTTON_X) == GLFW_PRESS;
            case NORTH -> state.buttons(GLFW_GAMEPAD_BUTTON_Y) == GLFW_PRESS;
            case LEFT_BUMPER -> state.buttons(GLFW_GAMEPAD_BUTTON_LEFT_BUMPER) == GLFW_PRESS;
            case RIGHT_BUMPER -> state.buttons(GLFW_GAMEPAD_BUTTON_RIGHT_BUMPER) == GLFW_PRESS;
            case LEFT_TRIGGER -> state.axes(GLFW_GAMEPAD_AXIS_LEFT_TRIGGER) > TRIGGER_THRESHOLD;
            case RIGHT_TRIGGER -> state.axes(GLFW_GAMEPAD_AXIS_RIGHT_TRIGGER) > TRIGGER_THRESHOLD;
            case BACK -> state.buttons(GLFW_GAMEPAD_BUTTON_BACK) == GLFW_PRESS;
            case START -> state.buttons(GLFW_GAMEPAD_BUTTON_START) == GLFW_PRESS;
            case LEFT_STICK -> state.buttons(GLFW_GAMEPAD_BUTTON_LEFT_THUMB) == GLFW_PRESS;
            case RIGHT_STICK -> state.buttons(GLFW_GAMEPAD_BUTTON_RIGHT_THUMB) == GLFW_PRESS;
            case DPAD_UP -> state.buttons(GLFW_GAMEPAD_BUTTON_DPAD_UP) == GLFW_PRESS;
            case DPAD_DOWN -> state.buttons(GLFW_GAMEPAD_BUTTON_DPAD_DOWN) == GLFW_PRESS;
            case DPAD_LEFT -> state.buttons(GLFW_GAMEPAD_BUTTON_DPAD_LEFT) == GLFW_PRESS;
            case DPAD_RIGHT -> state.buttons(GLFW_GAMEPAD_BUTTON_DPAD_RIGHT) == GLFW_PRESS;
        };
    }

    /**
     * Values inside the dead zone read as exactly 0, so a resting stick counts as no activity; the
     * rest of the range is stretched back to reach 1.
     */
    private static double deadZone(float value) {
        double magnitude = Math.abs(value);
        if (magnitude <= STICK_DEAD_ZONE) {
            return 0.0;
        }
        return Math.copySign(Math.min(1.0, (magnitude - STICK_DEAD_ZONE) / (1.0 - STICK_DEAD_ZONE)), value);
    }

    /**
     * One frame's controller reading: the active pad's state, the buttons that went down or up
     * since the last poll, and any gamepads connected or disconnected.
     */
    public record Update(
            ControllerState current,
            Set<ControllerButton> pressedButtons,
            Set<ControllerButton> releasedButtons,
            List<ConnectionEvent> connectionEvents) {
        public Update {
            pressedButtons = Collections.unmodifiableSet(pressedButtons);
            releasedButtons = Collections.unmodifiableSet(releasedButtons);
            connectionEvents = List.copyOf(connectionEvents);
        }

        public boolean pressed(ControllerButton button) {
            return pressedButtons.contains(button);
        }

        public boolean released(ControllerButton button) {
            return releasedButtons.contains(button);
        }
    }

    public record ConnectionEvent(ControllerType type, boolean connected) {
    }

    /**
     * The family of a pad, told from the name GLFW's gamepad mapping gives it.
     */
    public enum ControllerType {
        XBOX("Xbox controller"),
        PLAYSTATION("PlayStation controller"),
        NINTENDO("Nintendo controller"),
        GENERIC("Controller");

        private final String displayName;

        ControllerType(String displayName) {
            this.displayName = displayName;
        }

        public String displayName() {
            return displayName;
        }

        static ControllerType fromName(String name) {
            String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
            if (lower.contains("xbox") || lower.contains("xinput")) {
                return XBOX;
            }
            if (lower.contains("playstation") || lower.contains("ps3") || lower.contains("ps4")
                    || lower.contains("ps5") || lower.contains("dualshock") || lower.contains("dualsense")) {
                return PLAYSTATION;
            }
            if (lower.contains("nintendo") || lower.contains("switch") || lower.contains("joy-con")) {
                return NINTENDO;
            }
            return GENERIC;
        }
    }
}
