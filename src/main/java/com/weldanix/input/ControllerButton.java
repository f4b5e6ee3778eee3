package com.weldanix.input;

/**
 * Gamepad buttons by position, so one layout covers every make of pad. Triggers count as buttons
 * once pulled past halfway. Declaration order is the order of the controller page in settings.
 */
public enum ControllerButton {
    SOUTH("South Button (A / Cross)"),
    EAST("East Button (B / Circle)"),
    WEST("West Button (X / Square)"),
    NORTH("North Button (Y / Triangle)"),
    LEFT_BUMPER("Left Bumper"),
    RIGHT_BUMPER("Right Bumper"),
    LEFT_TRIGGER("Left Trigger"),
    RIGHT_TRIGGER("Right Trigger"),
    BACK("Back / Select"),
    START("Start"),
    LEFT_STICK("Left Stick Press"),
    RIGHT_STICK("Right Stick Press"),
    DPAD_UP("D-Pad Up"),
    DPAD_DOWN("D-Pad Down"),
    DPAD_LEFT("D-Pad Left"),
    DPAD_RIGHT("D-Pad Right");

    private final String displayName;

    ControllerButton(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }
}
