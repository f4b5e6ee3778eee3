/*
 * Saved state of one container block. The compact constructor runs for every construction path, so
 * each snapshot holds non-null parts, an unmodifiable slot list and bounded finite numbers.
 */
package com.weldanix.world;

import java.util.List;
import java.util.Objects;

public record BlockContainerSnapshot(
        BlockPosition position,
        ContainerType type,
        List<SavedItemStack> slots,
        double cookProgress,
        double burnSeconds,
        double fuelSeconds,
        int selectedOption
) {
    /**
     * Six-argument form that fixes selectedOption at 0.
     */
    public BlockContainerSnapshot(
            BlockPosition position,
            ContainerType type,
            List<SavedItemStack> slots,
            double cookProgress,
            double burnSeconds,
            double fuelSeconds
    ) {
        this(position, type, slots, cookProgress, burnSeconds, fuelSeconds, 0);
    }

    public BlockContainerSnapshot {
        position = Objects.requireNonNull(position, "position");
        type = Objects.requireNonNull(type, "type");
        slots = List.copyOf(Objects.requireNonNull(slots, "slots"));
        // NaN or infinite progress becomes 0 before clamping, so 1.7 becomes 1.0 and NaN becomes
        // 0.0.
        cookProgress = clamp(cookProgress, 0.0, 1.0);
        burnSeconds = Math.max(0.0, finiteOrZero(burnSeconds));
        fuelSeconds = Math.max(0.0, finiteOrZero(fuelSeconds));
        // Option index is held to 0..15, so -3 becomes 0 and 20 becomes 15.
        selectedOption = Math.max(0, Math.min(15, selectedOption));
    }

    private static double finiteOrZero(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, finiteOrZero(value)));
    }
}
