package com.weldanix.world;

/** Deterministic wild pig generated from the world seed. */
public record NaturalPigSpawn(String naturalKey, double x, double y, double z, long behaviorSeed) {}
