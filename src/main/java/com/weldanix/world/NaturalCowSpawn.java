/*
 * Cow spawn point with its stable key and per-animal behaviour seed.
 */
package com.weldanix.world;

public record NaturalCowSpawn(String naturalKey, double x, double y, double z, long behaviorSeed) {}
