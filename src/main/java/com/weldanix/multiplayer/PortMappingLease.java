/*
 * A router port mapping that reports its method, port and lifetime, and that can renew or delete
 * itself.
 */
package com.weldanix.multiplayer;

import java.io.IOException;

interface PortMappingLease {
    String method();

    int externalPort();

    long lifetimeSeconds();

    PortMappingLease renew() throws IOException;

    void delete();
}
