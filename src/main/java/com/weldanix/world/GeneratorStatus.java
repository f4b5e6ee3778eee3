package com.weldanix.world;

/** Current output/demand summary for one generator. */
public record GeneratorStatus(
        int currentUsage,
        int maxOutput,
        int currentOutput,
        int connectedOutput,
        int connectedDevices) {
    /** Maximum output of an idle generator. */
    public static final int GENERATOR_OUTPUT = 200;

    public static GeneratorStatus idle() {
        return new GeneratorStatus(0, GENERATOR_OUTPUT, 0, 0, 0);
    }

    /**
     * Never negative: maxOutput 200 with currentOutput 250 gives 0, not -50.
     */
    public int spareCapacity() {
        return Math.max(0, maxOutput - currentOutput);
    }
}
