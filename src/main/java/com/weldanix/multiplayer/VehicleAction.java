/*
 * Lists four vehicle actions: driver or passenger entry, headlight toggle, exit.
 */
package com.weldanix.multiplayer;

public enum VehicleAction {
    ENTER_DRIVER,
    ENTER_PASSENGER,
    TOGGLE_HEADLIGHTS,
    EXIT
}
