/*
 * Opens TCP port mappings on the local router with either PCP or NAT-PMP and returns a lease that
 * can later be renewed or deleted. Both entry points build a list of candidate gateways from the
 * OS route table plus the .1 and .254 address of each site-local subnet, then send one UDP request
 * per gateway to port 5351 and stop at the first success code with a nonzero external port.
 * Requests and replies are packed by hand in big-endian ByteBuffers, and exchangeUdp resends on a
 * rising timeout schedule. Leases keep what is needed to repeat the same request, so renew and
 * delete reuse the original gateway, ports and, for PCP, the nonce.
 */
package com.weldanix.multiplayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class GatewayPortMapper {
    /**
     * Both PCP and NAT-PMP servers listen on this UDP port.
     */
    private static final int GATEWAY_PORT = 5351;
    /**
     * Asked-for lifetime of two hours; the gateway may grant a different value, which the lease
     * records as lifetimeSeconds.
     */
    private static final int REQUESTED_LIFETIME_SECONDS = 7200;
    /**
     * Per-attempt receive timeouts; the request is resent once per entry, so a silent gateway
     * costs at most 1750 ms before the next candidate is tried.
     */
    private static final int[] RETRY_TIMEOUTS_MILLIS = {250, 500, 1000};
    /**
     * Source of the 12-byte PCP mapping nonce.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Matches a dotted quad with octets 0-255; the lookarounds reject matches embedded in longer
     * dotted or numeric runs, so "10.0.0.1.5" yields nothing rather than a partial address.
     */
    private static final Pattern IPV4_PATTERN = Pattern.compile(
            "(?<![0-9.])(?:25[0-5]|2[0-4][0-9]|1?[0-9]{1,2})(?:\\.(?:25[0-5]|2[0-4][0-9]|1?[0-9]{1,2})){3}(?![0-9.])");

    private GatewayPortMapper() {
    }

    /**
     * Returns a PCP lease for the first candidate gateway that answers with result code 0 and a
     * positive external port, or null when none does; any exception for one gateway just moves on
     * to the next. A fresh nonce is drawn per gateway and stored in the lease because renewals
     * must present the same one.
     */
    static PortMappingLease tryOpenPcp(int internalPort) {
        for (Inet4Address gateway : gatewayCandidates()) {
            try {
                // The PCP request carries the address the gateway will see as the source, so this
                // is the local address the OS routes toward this gateway.
                Inet4Address localAddress = localAddressFor(gateway);
                byte[] nonce = new byte[12];
                RANDOM.nextBytes(nonce);
                PcpResult result = requestPcp(gateway, localAddress, nonce, internalPort, internalPort,
                        ByteBuffer.allocate(16).put(10, (byte) 0xFF).put(11, (byte) 0xFF).array(),
                        REQUESTED_LIFETIME_SECONDS, RETRY_TIMEOUTS_MILLIS);
                if (result != null && result.resultCode() == 0 && result.externalPort() > 0) {
                    return new PcpLease(gateway, localAddress, nonce, internalPort, result.externalPort(),
                            result.externalAddress(), result.lifetimeSeconds());
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Same gateway loop as tryOpenPcp, but NAT-PMP carries no client address or nonce, so only the
     * gateway and ports go into the lease; returns null when every candidate fails or throws.
     */
    static PortMappingLease tryOpenNatPmp(int internalPort) {
        for (Inet4Address gateway : gatewayCandidates()) {
            try {
                NatPmpResult result = requestNatPmp(gateway, internalPort, internalPort,
                        REQUESTED_LIFETIME_SECONDS, RETRY_TIMEOUTS_MILLIS);
                if (result != null && result.resultCode() == 0 && result.externalPort() > 0) {
                    return new NatPmpLease(gateway, internalPort, result.externalPort(), result.lifetimeSeconds());
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Route-table gateways are added first and subnet guesses after; the LinkedHashSet keeps that
     * order while dropping duplicates, so real gateways are probed before guesses.
     */
    private static List<Inet4Address> gatewayCandidates() {
        Set<String> addresses = new LinkedHashSet<>();
        // Anything not Windows or macOS is treated as Linux and queried with the ip tool.
        String operatingSystem = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (operatingSystem.contains("win")) {
            addresses.addAll(readCommandAddresses(List.of("route", "print", "-4"), true));
        } else if (operatingSystem.contains("mac")) {
            addresses.addAll(readCommandAddresses(List.of("route", "-n", "get", "default"), false));
        } else {
            addresses.addAll(readCommandAddresses(List.of("ip", "-4", "route", "show", "default"), false));
        }
        // Common router addresses in each local subnet.
        for (InetAddress localAddress : NetworkAddresses.siteLocalIpv4Addresses()) {
            byte[] bytes = localAddress.getAddress();
            addresses.add(Byte.toUnsignedInt(bytes[0]) + "." + Byte.toUnsignedInt(bytes[1]) + "."
                    + Byte.toUnsignedInt(bytes[2]) + ".1");
            addresses.add(Byte.toUnsignedInt(bytes[0]) + "." + Byte.toUnsignedInt(bytes[1]) + "."
                    + Byte.toUnsignedInt(bytes[2]) + ".254");
        }
        List<Inet4Address> gateways = new ArrayList<>();
        for (String address : addresses) {
            try {
                InetAddress parsed = InetAddress.getByName(address);
                if (parsed instanceof Inet4Address ipv4 && !ipv4.isAnyLocalAddress()) {
                    gateways.add(ipv4);
                }
            } catch (IOException ignored) {
            }
        }
        return List.copyOf(gateways);
    }

    private static List<String> readCommandAddresses(List<String> command, boolean windowsRouteTable) {
        List<String> addresses = new ArrayList<>();
        Process process = null;
        try {
            // Merging stderr into stdout lets one reader drain both, so the process cannot block
            // on a full error pipe.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String normalized = line.trim();
                    if ((windowsRouteTable && normalized.startsWith("0.0.0.0"))
                            || (!windowsRouteTable && (normalized.toLowerCase(Locale.ROOT).contains("gateway")
                            || normalized.toLowerCase(Locale.ROOT).startsWith("default")))) {
                        Matcher matcher = IPV4_PATTERN.matcher(normalized);
                        List<String> lineAddresses = new ArrayList<>();
                        while (matcher.find()) {
                            lineAddresses.add(matcher.group());
                        }
                        // Windows default route rows list destination, netmask, then gateway.
                        if (windowsRouteTable && lineAddresses.size() >= 3) {
                            addresses.add(lineAddresses.get(2));
                        } else if (!lineAddresses.isEmpty()) {
                            addresses.add(lineAddresses.get(0));
                        }
                    }
                }
            }
            // Output has already been read to its end, so this only waits up to two seconds for
            // exit; a process still alive after that is killed in the finally block.
            process.waitFor(Duration.ofSeconds(2).toMillis(), TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {
        } finally {
            if (process != null && process.isAlive()) {
                process.destroyForcibly();
            }
        }
        return addresses;
    }

    /**
     * Connecting a UDP socket sends nothing; it only makes the OS pick a route, which fixes the
     * local source address used toward the gateway. Throws when that address is not IPv4.
     */
    private static Inet4Address localAddressFor(Inet4Address gateway) throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.connect(gateway, GATEWAY_PORT);
            InetAddress localAddress = socket.getLocalAddress();
            if (localAddress instanceof Inet4Address ipv4) {
                return ipv4;
            }
        }
        throw new IOException("No IPv4 route to the gateway.");
    }

    /**
     * Builds the 60-byte PCP MAP request (24-byte header plus 36-byte MAP body), sends it and
     * validates the reply; returns null for silence, a reply under 60 bytes, or one that is not a
     * MAP response for this nonce, TCP and internal port. A nonzero result code is still returned,
     * so callers must check it.
     */
    private static PcpResult requestPcp(
            Inet4Address gateway,
            Inet4Address localAddress,
            byte[] nonce,
            int internalPort,
            int requestedExternalPort,
            byte[] suggestedExternalAddress,
            int lifetimeSeconds,
            int[] retryTimeouts
    ) throws IOException {
        byte[] request = new byte[60];
        ByteBuffer buffer = ByteBuffer.wrap(request).order(ByteOrder.BIG_ENDIAN);
        buffer.put((byte) 2); // PCP version 2.
        buffer.put((byte) 1); // MAP request.
        buffer.putShort((short) 0); // Reserved.
        // A lifetime of 0 asks the gateway to delete the mapping, which is how PcpLease.delete
        // uses this method.
        buffer.putInt(lifetimeSeconds);
        // Client address field in 16-byte IPv4-mapped form, filling bytes 8 to 23.
        putIpv4MappedAddress(buffer, localAddress.getAddress());
        // copyOf pads or truncates to exactly 12 bytes so the later body offsets stay fixed.
        buffer.put(Arrays.copyOf(nonce, 12));
        buffer.put((byte) 6); // TCP.
        buffer.put(new byte[3]); // Reserved.
        // The short cast keeps the low 16 bits, so ports above 32767 are still written as the
        // right unsigned value.
        buffer.putShort((short) internalPort);
        buffer.putShort((short) requestedExternalPort);
        buffer.put(normalizedAddress(suggestedExternalAddress));

        // Binding to localAddress makes the datagram's source match the client address written
        // into the request.
        byte[] response = exchangeUdp(gateway, localAddress, request, 1100, retryTimeouts);
        if (response == null || response.length < 60) {
            return null;
        }
        ByteBuffer received = ByteBuffer.wrap(response).order(ByteOrder.BIG_ENDIAN);
        int version = Byte.toUnsignedInt(received.get());
        int responseOpcode = Byte.toUnsignedInt(received.get());
        // Reserved byte.
        received.get();
        int resultCode = Byte.toUnsignedInt(received.get());
        long lifetime = Integer.toUnsignedLong(received.getInt());
        received.getInt(); // Epoch time.
        // Skips the reserved bytes after the epoch to the nonce at offset 24; the protocol follows
        // at 36 and, after three reserved bytes, the ports at 40.
        received.position(24);
        byte[] returnedNonce = new byte[12];
        received.get(returnedNonce);
        int protocol = Byte.toUnsignedInt(received.get());
        received.position(40);
        int returnedInternalPort = Short.toUnsignedInt(received.getShort());
        int externalPort = Short.toUnsignedInt(received.getShort());
        byte[] externalAddress = new byte[16];
        received.get(externalAddress);
        // The response opcode is request opcode 1 with the high bit set; a nonce mismatch means
        // the reply belongs to a different mapping request.
        if (version != 2 || responseOpcode != 0x81 || !Arrays.equals(returnedNonce, nonce)
                || protocol != 6 || returnedInternalPort != internalPort) {
            return null;
        }
        return new PcpResult(resultCode, externalPort, externalAddress, lifetime);
    }

    /**
     * Builds the 12-byte NAT-PMP TCP mapping request and parses the 16-byte reply; returns null on
     * silence, a short reply, wrong version or opcode, or a different internal port, and otherwise
     * hands back the result code for the caller to check.
     */
    private static NatPmpResult requestNatPmp(
            Inet4Address gateway,
            int internalPort,
            int requestedExternalPort,
            int lifetimeSeconds,
            int[] retryTimeouts
    ) throws IOException {
        ByteBuffer request = ByteBuffer.allocate(12).order(ByteOrder.BIG_ENDIAN);
        request.put((byte) 0); // Version.
        request.put((byte) 2); // Map TCP.
        request.putShort((short) 0);
        request.putShort((short) internalPort);
        request.putShort((short) requestedExternalPort);
        request.putInt(lifetimeSeconds);

        // No local address is passed because the request carries none; 32 bytes leaves room beyond
        // the 16-byte reply.
        byte[] response = exchangeUdp(gateway, null, request.array(), 32, retryTimeouts);
        if (response == null || response.length < 16) {
            return null;
        }
        ByteBuffer received = ByteBuffer.wrap(response).order(ByteOrder.BIG_ENDIAN);
        int version = Byte.toUnsignedInt(received.get());
        int opcode = Byte.toUnsignedInt(received.get());
        int resultCode = Short.toUnsignedInt(received.getShort());
        received.getInt(); // Seconds since epoch.
        int returnedInternalPort = Short.toUnsignedInt(received.getShort());
        int externalPort = Short.toUnsignedInt(received.getShort());
        long lifetime = Integer.toUnsignedLong(received.getInt());
        // 0x82 is request opcode 2 with the high bit set, marking a reply.
        if (version != 0 || opcode != 0x82 || returnedInternalPort != internalPort) {
            return null;
        }
        return new NatPmpResult(resultCode, externalPort, lifetime);
    }

    /**
     * Connecting the socket to the gateway means only datagrams from gateway port 5351 are
     * received; each timeout in turn gets a fresh send and one receive. Returns the first reply
     * trimmed to its received length, or null after the last timeout; other I/O errors propagate
     * to the caller.
     */
    private static byte[] exchangeUdp(
            Inet4Address gateway,
            Inet4Address localAddress,
            byte[] request,
            int responseCapacity,
            int[] retryTimeouts
    ) throws IOException {
        // Port 0 lets the OS pick any free local port.
        InetSocketAddress localSocketAddress = localAddress == null
                ? new InetSocketAddress(0)
                : new InetSocketAddress(localAddress, 0);
        try (DatagramSocket socket = new DatagramSocket(localSocketAddress)) {
            socket.connect(gateway, GATEWAY_PORT);
            DatagramPacket requestPacket = new DatagramPacket(request, request.length);
            byte[] response = new byte[responseCapacity];
            DatagramPacket responsePacket = new DatagramPacket(response, response.length);
            for (int timeout : retryTimeouts) {
                socket.setSoTimeout(timeout);
                socket.send(requestPacket);
                try {
                    socket.receive(responsePacket);
                    // Trimming to the received length lets callers use the array length as the
                    // reply size instead of the buffer capacity.
                    return Arrays.copyOf(responsePacket.getData(), responsePacket.getLength());
                } catch (SocketTimeoutException ignored) {
                    // No response in time; resend with the next timeout.
                }
            }
        }
        return null;
    }

    private static void putIpv4MappedAddress(ByteBuffer buffer, byte[] ipv4Address) {
        buffer.put(new byte[10]);
        buffer.put((byte) 0xFF);
        buffer.put((byte) 0xFF);
        buffer.put(ipv4Address);
    }

    /**
     * Returns a copy of a 16-byte address, or 16 zero bytes for null or any other length, so the
     * PCP buffer always receives exactly 16 bytes.
     */
    private static byte[] normalizedAddress(byte[] address) {
        return address != null && address.length == 16 ? Arrays.copyOf(address, address.length) : new byte[16];
    }

    private record PcpResult(int resultCode, int externalPort, byte[] externalAddress, long lifetimeSeconds) {
        /**
         * Normalizing here guarantees every result holds its own 16-byte address array.
         */
        private PcpResult {
            externalAddress = normalizedAddress(externalAddress);
        }
    }

    private record NatPmpResult(int resultCode, int externalPort, long lifetimeSeconds) {
    }

    /**
     * Lease from a successful PCP MAP; keeps copies of the nonce and granted external address so
     * renew and delete send a request the gateway matches to the same mapping.
     */
    private static final class PcpLease implements PortMappingLease {
        private final Inet4Address gateway;
        private final Inet4Address localAddress;
        private final byte[] nonce;
        private final int internalPort;
        private final int externalPort;
        private final byte[] externalAddress;
        private final long lifetimeSeconds;

        private PcpLease(
                Inet4Address gateway,
                Inet4Address localAddress,
                byte[] nonce,
                int internalPort,
                int externalPort,
                byte[] externalAddress,
                long lifetimeSeconds
        ) {
            this.gateway = gateway;
            this.localAddress = localAddress;
            this.nonce = Arrays.copyOf(nonce, nonce.length);
            this.internalPort = internalPort;
            this.externalPort = externalPort;
            this.externalAddress = normalizedAddress(externalAddress);
            this.lifetimeSeconds = lifetimeSeconds;
        }

        @Override public String method() {
            return "PCP";
        }

        @Override public int externalPort() {
            return externalPort;
        }

        @Override public long lifetimeSeconds() {
            return lifetimeSeconds;
        }

        /**
         * Re-requests the currently granted external port with the same nonce and returns a new
         * lease with whatever the gateway now grants; throws IOException instead of returning null
         * when no valid success reply arrives. This lease itself is unchanged.
         */
        @Override public PortMappingLease renew() throws IOException {
            PcpResult result = requestPcp(gateway, localAddress, nonce, internalPort, externalPort,
                    externalAddress, REQUESTED_LIFETIME_SECONDS, RETRY_TIMEOUTS_MILLIS);
            if (result == null || result.resultCode() != 0 || result.externalPort() <= 0) {
                throw new IOException("PCP mapping renewal failed.");
            }
            return new PcpLease(gateway, localAddress, nonce, internalPort, result.externalPort(),
                    result.externalAddress(), result.lifetimeSeconds());
        }

        /**
         * Sends lifetime 0 with only two attempts (250 and 500 ms); I/O errors and rejections are
         * ignored, so deletion is best effort.
         */
        @Override public void delete() {
            try {
                requestPcp(gateway, localAddress, nonce, internalPort, externalPort, externalAddress, 0,
                        new int[]{250, 500});
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * NAT-PMP lease; the request identifies a mapping by gateway and internal port, so no nonce or
     * address is kept.
     */
    private static final class NatPmpLease implements PortMappingLease {
        private final Inet4Address gateway;
        private final int internalPort;
        private final int externalPort;
        private final long lifetimeSeconds;

        private NatPmpLease(Inet4Address gateway, int internalPort, int externalPort, long lifetimeSeconds) {
            this.gateway = gateway;
            this.internalPort = internalPort;
            this.externalPort = externalPort;
            this.lifetimeSeconds = lifetimeSeconds;
        }

        @Override public String method() {
            return "NAT-PMP";
        }

        @Override public int externalPort() {
            return externalPort;
        }

        @Override public long lifetimeSeconds() {
            return lifetimeSeconds;
        }

        /**
         * Asks again for the granted external port with a fresh two-hour lifetime; throws
         * IOException when the reply is missing, invalid or not a success, otherwise returns a new
         * lease.
         */
        @Override public PortMappingLease renew() throws IOException {
            NatPmpResult result = requestNatPmp(gateway, internalPort, externalPort, REQUESTED_LIFETIME_SECONDS,
                    RETRY_TIMEOUTS_MILLIS);
            if (result == null || result.resultCode() != 0 || result.externalPort() <= 0) {
                throw new IOException("NAT-PMP mapping renewal failed.");
            }
            return new NatPmpLease(gateway, internalPort, result.externalPort(), result.lifetimeSeconds());
        }

        /**
         * Lifetime 0 with two short attempts; I/O errors are ignored and the reply is not checked.
         */
        @Override public void delete() {
            try {
                requestNatPmp(gateway, internalPort, externalPort, 0, new int[]{250, 500});
            } catch (IOException ignored) {
            }
        }
    }
}
