package com.weldanix.multiplayer;

import org.bitlet.weupnp.GatewayDevice;
import org.bitlet.weupnp.GatewayDiscover;

import java.io.IOException;

/**
 * Asks a UPnP internet gateway for a TCP port forward, through weupnp. Every failure becomes a null
 * or an IOException, so NatTraversalService can fall back to PCP and NAT-PMP.
 */
final class UpnpPortMapper {
    /**
     * How long discovery waits for gateways to answer each of weupnp's search types (the library
     * default is 3 s). Short, because a network without a UPnP gateway answers nothing and PCP and
     * NAT-PMP still have to be tried.
     */
    private static final int DISCOVERY_TIMEOUT_MILLIS = 1500;
    private static final String DESCRIPTION = "Voxel 2";

    private UpnpPortMapper() {
    }

    /**
     * Discovers the gateway and maps the same external port to this machine's internal port.
     * Returns null when no gateway answers or it refuses the mapping.
     */
    static PortMappingLease tryOpen(int internalPort) {
        try {
            GatewayDiscover discover = new GatewayDiscover();
            discover.setTimeout(DISCOVERY_TIMEOUT_MILLIS);
            discover.discover();
            GatewayDevice gateway = discover.getValidGateway();
            return gateway == null ? null : open(gateway, internalPort, internalPort);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Null when the gateway answers with an error, for example a port already mapped to another
     * machine.
     */
    static PortMappingLease open(GatewayDevice gateway, int internalPort, int externalPort) throws IOException {
        try {
            if (!gateway.addPortMapping(externalPort, internalPort,
                    gateway.getLocalAddress().getHostAddress(), "TCP", DESCRIPTION)) {
                return null;
            }
        } catch (org.xml.sax.SAXException exception) {
            throw new IOException("The UPnP gateway sent an unreadable answer.", exception);
        }
        return new UpnpLease(gateway, internalPort, externalPort);
    }

    /**
     * weupnp asks for a mapping without an expiry, so the lifetime is 0 and no renewal is
     * scheduled; the mapping lasts until delete.
     */
    private record UpnpLease(GatewayDevice gateway, int internalPort, int externalPort) implements PortMappingLease {
        @Override public String method() {
            return "UPnP";
        }

        @Override public long lifetimeSeconds() {
            return 0L;
        }

        @Override public PortMappingLease renew() throws IOException {
            PortMappingLease renewed = open(gateway, internalPort, externalPort);
            if (renewed == null) {
                throw new IOException("UPnP mapping renewal failed.");
            }
            return renewed;
        }

        @Override public void delete() {
            try {
                gateway.deletePortMapping(externalPort, "TCP");
            } catch (Exception ignored) {
                // Best effort, like the PCP and NAT-PMP leases.
            }
        }
    }
}
