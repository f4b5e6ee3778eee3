/*
 * Maps the host's TCP port on the local router in the background and publishes the outcome for the
 * UI to poll. A single daemon worker tries UPnP, then PCP, then NAT-PMP; if all fail, it retries
 * every 45 seconds, and a lease it obtains is renewed at half its lifetime. Results are stored in
 * one immutable Snapshot behind a volatile field, so each getter reads a complete, consistent
 * record. close marks the service closed, deletes any lease and stops the worker, and the
 * background steps check that flag so a lease obtained during closing is deleted too.
 */
package com.weldanix.multiplayer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

final class NatTraversalService implements AutoCloseable {
    private static final long RETRY_SECONDS = 45L;

    private final int internalPort;
    private final ScheduledExecutorService worker;
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Advances only when publish actually changes the snapshot.
     */
    private final AtomicLong revision = new AtomicLong();
    private volatile Snapshot snapshot;
    /**
     * The current lease, which renew compares against to skip renewals scheduled for a lease since
     * replaced.
     */
    private PortMappingLease mapping;

    NatTraversalService(int internalPort) {
        this.internalPort = internalPort;
        // Starts at revision 0 with the internal port and manual method, so the getters work
        // before discovery finishes.
        this.snapshot = new Snapshot(internalPort, "Manual", "Configuring automatic internet access...", false, revision.get());
        // A daemon thread, so a pending retry cannot keep the JVM alive.
        this.worker = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "voxel-nat-traversal");
            thread.setDaemon(true);
            return thread;
        });
        // Discovery runs on the worker, so the constructor returns without waiting on router
        // traffic.
        worker.execute(this::discoverAndMap);
    }

    int externalPort() {
        return snapshot.externalPort();
    }

    String method() {
        return snapshot.method();
    }

    String status() {
        return snapshot.status();
    }

    boolean mapped() {
        return snapshot.mapped();
    }

    long revision() {
        return snapshot.revision();
    }

    private void discoverAndMap() {
        if (closed.get()) return;
        // On the first run this matches the constructor's snapshot, so publish returns without a
        // change and revision stays 0.
        publish(internalPort, "Manual", "Configuring automatic internet access...", false);
        PortMappingLease discovered = UpnpPortMapper.tryOpen(internalPort);
        // Each fallback is tried only if the previous mechanism found nothing and the service is
        // still open.
        if (discovered == null && !closed.get()) discovered = GatewayPortMapper.tryOpenPcp(internalPort);
        if (discovered == null && !closed.get()) discovered = GatewayPortMapper.tryOpenNatPmp(internalPort);
        // Shares the lock with close, so a lease obtained while close ran is deleted here instead
        // of being left mapped on the router.
        synchronized (this) {
            if (closed.get()) {
                if (discovered != null) discovered.delete();
                return;
            }
            mapping = discovered;
        }
        if (discovered == null) {
            publish(
                    internalPort,
                    "Manual",
                    "Strict NAT: enable UPnP/PCP/NAT-PMP or forward TCP port " + internalPort + " in the router.",
                    false
            );
            worker.schedule(this::discoverAndMap, RETRY_SECONDS, TimeUnit.SECONDS);
            return;
        }
        publishMapped(discovered);
        scheduleRenewal(discovered);
    }

    /**
     * Skips the renewal if the service is closed or this lease is no longer the current one.
     */
    private void renew(PortMappingLease expected) {
        if (closed.get() || mapping != expected) {
            return;
        }
        try {
            PortMappingLease renewed = expected.renew();
            synchronized (this) {
                if (closed.get()) {
                    renewed.delete();
                    return;
                }
                mapping = renewed;
            }
            publishMapped(renewed);
            scheduleRenewal(renewed);
        } catch (Exception exception) {
            expected.delete();
            mapping = null;
            publish(
                    internalPort,
                    "Manual",
                    "Router mapping lost. Retrying; forward TCP port " + internalPort + " if strict NAT continues.",
                    false
            );
            worker.schedule(this::discoverAndMap, RETRY_SECONDS, TimeUnit.SECONDS);
        }
    }

    private void scheduleRenewal(PortMappingLease lease) {
        long lifetime = lease.lifetimeSeconds();
        if (lifetime <= 0L || closed.get()) {
            return;
        }
        // Half the lifetime, clamped to 30..3600 seconds. A 7200 s lease renews after 3600 s, a 40
        // s lease after 30 s (not 20), and a 600 s lease after 300 s.
        long delay = Math.max(30L, Math.min(3_600L, lifetime / 2L));
        worker.schedule(() -> renew(lease), delay, TimeUnit.SECONDS);
    }

    private void publishMapped(PortMappingLease lease) {
        publish(
                lease.externalPort(),
                lease.method(),
                "Internet access mapped automatically with "
                        + lease.method()
                        + " on TCP port "
                        + lease.externalPort()
                        + ".",
                true
        );
    }

    /**
     * An identical snapshot is not republished, so revision changes only when something a caller
     * would display has changed.
     */
    private void publish(int externalPort, String method, String status, boolean mapped) {
        Snapshot current = snapshot;
        if (current.externalPort() == externalPort
                && current.method().equals(method)
                && current.status().equals(status)
                && current.mapped() == mapped) {
            return;
        }
        snapshot = new Snapshot(externalPort, method, status, mapped, revision.incrementAndGet());
    }

    @Override
    public synchronized void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        PortMappingLease current = mapping;
        mapping = null;
        if (current != null) {
            current.delete();
        }
        worker.shutdownNow();
    }

    private record Snapshot(int externalPort, String method, String status, boolean mapped, long revision) {
    }
}
