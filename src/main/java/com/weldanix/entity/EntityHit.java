/*
 * Entity snapshot a ray struck, with its distance along the ray.
 */
package com.weldanix.entity;

public record EntityHit(NpcEntitySnapshot entity, double distance) {
}
