/*
 * Lists the connector kinds an electric endpoint can carry, each with a display label, and sorts
 * them into power sources and sinks.
 */
package com.weldanix.world;

/** Connector kind of an electric endpoint. Legacy endpoints attach at the face center like anchors. */
public enum ElectricConnectorType {
    ANCHOR("Anchor"),
    INPUT("Power Input"),
    INPUT_A("Power Input A"),
    INPUT_B("Power Input B"),
    OUTPUT("Power Output"),
    OUTPUT_A("Power Output A"),
    OUTPUT_B("Power Output B"),
    OUTPUT_C("Power Output C"),
    PASSTHROUGH("Passthrough"),
    LEGACY("Legacy Connection");

    private final String displayName;

    ElectricConnectorType(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * PASSTHROUGH counts as a source, while ANCHOR and LEGACY are neither source nor sink.
     */
    public boolean source() {
        return this == OUTPUT || this == OUTPUT_A || this == OUTPUT_B || this == OUTPUT_C
                || this == PASSTHROUGH;
    }

    /**
     * Only the three INPUT kinds are sinks.
     */
    public boolean sink() {
        return this == INPUT || this == INPUT_A || this == INPUT_B;
    }
}
