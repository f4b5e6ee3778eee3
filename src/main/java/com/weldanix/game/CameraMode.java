/*
 * Lists the three camera views with their display labels and cycles through them in declaration
 * order.
 */
package com.weldanix.game;

public enum CameraMode {
    FIRST_PERSON("First Person"),
    THIRD_PERSON_BACK("Third Person Back"),
    THIRD_PERSON_FRONT("Third Person Front");

    private final String displayName;

    CameraMode(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    public CameraMode next() {
        CameraMode[] values = values();
        // Wraps past the last constant, so THIRD_PERSON_FRONT gives FIRST_PERSON.
        return values[(ordinal() + 1) % values.length];
    }
}
