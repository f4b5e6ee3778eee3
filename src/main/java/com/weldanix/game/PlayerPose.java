/*
 * Lists the three body poses a player can take.
 */
package com.weldanix.game;

public enum PlayerPose {
    STANDING, SITTING, LYING
}
