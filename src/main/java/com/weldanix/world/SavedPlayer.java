/*
 * Saved player position, view angles and survival stats. Every constructor ends in the compact
 * one, which clamps health and hunger to 0..20, level to at least 0 and progress to 0..1.
 */
package com.weldanix.world;

public record SavedPlayer(double x, double y, double z, double yawDegrees, double pitchDegrees,
                          int health, int hunger, int experienceLevel, double experienceProgress,
                          double hungerExhaustion, double starvationSeconds) {
    /**
     * Omits the two hunger timers, which default to 0.
     */
    public SavedPlayer(double x, double y, double z, double yawDegrees, double pitchDegrees,
                       int health, int hunger, int experienceLevel, double experienceProgress) {
        this(x, y, z, yawDegrees, pitchDegrees, health, hunger, experienceLevel,
                experienceProgress, 0.0, 0.0);
    }

    /**
     * Fresh-player form: health and hunger 20, level 0, no progress, exhaustion or starvation.
     */
    public SavedPlayer(double x, double y, double z, double yawDegrees, double pitchDegrees) {
        this(x, y, z, yawDegrees, pitchDegrees, 20, 20, 0, 0.0, 0.0, 0.0);
    }

    public SavedPlayer {
        health = Math.max(0, Math.min(20, health));
        hunger = Math.max(0, Math.min(20, hunger));
        experienceLevel = Math.max(0, experienceLevel);
        experienceProgress = Math.max(0.0, Math.min(1.0, experienceProgress));
        // NaN, infinite or negative values become 0; e.g. health 25 above becomes 20.
        hungerExhaustion = Double.isFinite(hungerExhaustion) ? Math.max(0.0, hungerExhaustion) : 0.0;
        starvationSeconds = Double.isFinite(starvationSeconds) ? Math.max(0.0, starvationSeconds) : 0.0;
    }
}
