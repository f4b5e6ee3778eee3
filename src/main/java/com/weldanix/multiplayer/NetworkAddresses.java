package com.weldanix.multiplayer;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This machine's private (site-local) IPv4 addresses, read from its network interfaces. Nothing is
 * sent; an interface that cannot be read is skipped.
 */
final class NetworkAddresses {
    private NetworkAddresses() {
    }

    /**
     * The address friends on the same network should use, as text. Blank when the machine has no
     * private IPv4 address.
     */
    static String preferredLanAddress() {
        List<Inet4Address> addresses = siteLocalIpv4Addresses();
        return addresses.isEmpty() ? "" : addresses.getFirst().getHostAddress();
    }

    /**
     * Addresses of interfaces that are up, never loopback. Physical interfaces come before virtual
     * and point-to-point ones (VPNs, container bridges), and within each group 192.168.x.x comes
     * before 10.x.x.x and 172.16-31.x.x, the ranges container and VPN software usually take.
     */
    static List<Inet4Address> siteLocalIpv4Addresses() {
        List<Candidate> candidates = new ArrayList<>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                try {
                    if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                        continue;
                    }
                    boolean secondary = networkInterface.isVirtual() || networkInterface.isPointToPoint();
                    for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                        if (address instanceof Inet4Address ipv4 && ipv4.isSiteLocalAddress()) {
                            candidates.add(new Candidate(ipv4, (secondary ? 3 : 0) + rangeRank(ipv4)));
                        }
                    }
                } catch (SocketException ignored) {
                }
            }
        } catch (SocketException | NullPointerException ignored) {
            // getNetworkInterfaces may fail, or return null when the machine has no interface.
        }
        // A stable sort keeps the system's interface order among equal ranks.
        candidates.sort(Comparator.comparingInt(Candidate::rank));
        return candidates.stream().map(Candidate::address).distinct().toList();
    }

    private static int rangeRank(Inet4Address address) {
        int first = Byte.toUnsignedInt(address.getAddress()[0]);
        return first == 192 ? 0 : first == 10 ? 1 : 2;
    }

    private record Candidate(Inet4Address address, int rank) {
    }
}
