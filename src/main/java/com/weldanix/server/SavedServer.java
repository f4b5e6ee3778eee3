/*
 * Immutable entry for a remembered server: id, name, address, scope.
 */
package com.weldanix.server;

public record SavedServer(String id, String name, String address, ServerScope scope) {
}
