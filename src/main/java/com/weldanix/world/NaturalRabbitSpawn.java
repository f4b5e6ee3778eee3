package com.weldanix.world;

/** Deterministic wild rabbit generated from the world seed. */
public record NaturalRabbitSpawn(String naturalKey, double x, double y, double z, long behaviorSeed) {}
