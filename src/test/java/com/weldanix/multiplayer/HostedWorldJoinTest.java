/*
 * Starts one account service for the whole class with five sessions. Each test signs in its own
 * accounts, hosts a World through a MultiplayerHost ticked by a scheduled executor, and sets up a
 * join through SocialService. That setup befriends the players, publishes world presence, hands
 * the host its session id and takes a join offer. The first test joins, leaves, and shows that
 * reusing the same offer is rejected. The second puts another host's ticket onto a valid offer and
 * shows it is rejected with no player added.
 */
package com.weldanix.multiplayer;

import com.weldanix.auth.AccountServiceStandInProcess;
import com.weldanix.auth.GameAuthentication;
import com.weldanix.game.Player;
import com.weldanix.social.MultiplayerJoinOffer;
import com.weldanix.social.SocialService;
import com.weldanix.world.World;
import com.weldanix.world.WorldSettings;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static com.weldanix.auth.AccountServiceStandInProcess.awaitCondition;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * A friend joins a world hosted from the game over loopback, with the join ticket the account
 * service stand-in issues for the hosted session. No router is asked for a port mapping: the host
 * is started without NatTraversalService and published on loopback.
 */
class HostedWorldJoinTest {
    /**
     * The message both refusal cases expect as the cause of the failed join.
     */
    private static final String REJECTED = "The player identity was rejected.";

    @TempDir
    static Path directory;
    private static AccountServiceStandInProcess service;

    @BeforeAll
    static void startService() throws Exception {
        // Each line starts with the session token that signIn takes and includes the username the
        // tests expect, such as Juniper.
        service = AccountServiceStandInProcess.start(directory, List.of(
                "session-hazel 5001 Hazel -",
                "session-juniper 5002 Juniper -",
                "session-laurel 5003 Laurel -",
                "session-maple 5004 Maple -",
                "session-nettle 5005 Nettle -"));
    }

    @AfterAll
    static void stopService() throws Exception {
        service.close();
    }

    @Test
    void friendJoinsTheHostedWorldAndItsTicketWorksOnce() throws Exception {
        try (GameAuthentication hazel = service.signIn("session-hazel");
             GameAuthentication juniper = service.signIn("session-juniper");
             SocialService hazelSocial = new SocialService(hazel);
             SocialService juniperSocial = new SocialService(juniper);
             World world = new World(WorldSettings.devFlatWorld().withName("Meadow"));
             MultiplayerHost host = new MultiplayerHost(hazel);
             ScheduledExecutorService gameLoop = hostGameLoop(host, hazel, world);
             MultiplayerSession guest = new MultiplayerSession(juniper, null)) {
            MultiplayerJoinOffer offer = publishAndJoin(hazelSocial, hazel, host, juniperSocial);

            // The bootstrap carries the host world's settings, so the name Meadow proves the guest
            // reached this host.
            MultiplayerSession.RemoteWorldBootstrap bootstrap = guest.join(offer).get(20, TimeUnit.SECONDS);
            assertEquals("Meadow", bootstrap.settings().name());
            // The host's own name is absent; playerNames lists only the joined guest.
            assertEquals(List.of("Juniper"), host.playerNames());

            guest.leave();
            // The host drops the guest asynchronously, so the test waits until its list empties
            // before joining again.
            awaitCondition(() -> host.playerNames().isEmpty());
            // The same offer, and so the same ticket, fails on a second join, and the cause
            // carries the rejection message.
            ExecutionException reused = assertThrows(ExecutionException.class,
                    () -> guest.join(offer).get(20, TimeUnit.SECONDS));
            assertEquals(REJECTED, reused.getCause().getMessage());
        }
    }

    @Test
    void ticketForAnotherHostsSessionIsRefused() throws Exception {
        try (GameAuthentication laurel = service.signIn("session-laurel");
             GameAuthentication maple = service.signIn("session-maple");
             GameAuthentication nettle = service.signIn("session-nettle");
             SocialService laurelSocial = new SocialService(laurel);
             SocialService mapleSocial = new SocialService(maple);
             SocialService nettleSocial = new SocialService(nettle);
             World world = new World(WorldSettings.devFlatWorld().withName("Orchard"));
             MultiplayerHost host = new MultiplayerHost(laurel);
             ScheduledExecutorService gameLoop = hostGameLoop(host, laurel, world);
             MultiplayerSession guest = new MultiplayerSession(maple, null)) {
            // Maple gets a valid offer for Laurel's host; below, every field of it but the ticket
            // is reused.
            MultiplayerJoinOffer laurelOffer = publishAndJoin(laurelSocial, laurel, host, mapleSocial);
            // Nettle hosts too; its ticket is handed to Laurel's host.
            befriend(mapleSocial, nettleSocial, nettle.username());
            // Nettle publishes a friends-only world with port 0, enough for Maple to be issued a
            // ticket for Nettle's session.
            nettleSocial.setWorldPresence("world-fen", "Fen", 1, WorldSettings.MultiplayerMode.FRIENDS,
                    "", 0, 0, "Manual");
            awaitIdle(nettleSocial);
            mapleSocial.joinFriend(nettle.accountId());
            awaitIdle(mapleSocial);
            MultiplayerJoinOffer nettleOffer = mapleSocial.takeJoinOffer();

            // Laurel's offer carrying Nettle's ticket reaches Laurel's host, which refuses it.
            ExecutionException refused = assertThrows(ExecutionException.class, () -> guest.join(
                    withTicket(laurelOffer, nettleOffer.ticket())).get(20, TimeUnit.SECONDS));
            assertEquals(REJECTED, refused.getCause().getMessage());
            // The refused guest is never added.
            assertEquals(List.of(), host.playerNames());
        }
    }

    /**
     * As VoxelGame does for a world open to friends: the presence publishes the host's port, the
     * host learns its session id, and the friend asks to join from the Social screen.
     */
    private static MultiplayerJoinOffer publishAndJoin(SocialService hostSocial, GameAuthentication hostAccount,
                                                       MultiplayerHost host, SocialService guestSocial) {
        befriend(guestSocial, hostSocial, hostAccount.username());
        // The presence names the world after the host's port and publishes that port in both port
        // fields, so the offer leads to this host.
        hostSocial.setWorldPresence("world-" + host.port(), "Hosted", 1, WorldSettings.MultiplayerMode.FRIENDS,
                "", host.port(), host.port(), "Manual");
        awaitIdle(hostSocial);
        // hostedSessionId is read only after awaitIdle, once the presence update has finished, and
        // is given to the host before the friend asks to join.
        host.setHostedSessionId(hostSocial.hostedSessionId());
        guestSocial.joinFriend(hostAccount.accountId());
        awaitIdle(guestSocial);
        return guestSocial.takeJoinOffer();
    }

    /**
     * The receiver refreshes so the sender's request is visible, then accepts the first incoming
     * request, so it must have no older request pending.
     */
    private static void befriend(SocialService sender, SocialService receiver, String receiverName) {
        sender.sendFriendRequest(receiverName);
        awaitIdle(sender);
        receiver.refresh();
        awaitIdle(receiver);
        receiver.respondToRequest(receiver.snapshot().incomingRequests().get(0).requestId(), true);
        awaitIdle(receiver);
    }

    private static ScheduledExecutorService hostGameLoop(MultiplayerHost host, GameAuthentication hostAccount,
                                                         World world) {
        // The host's player stands just above the surface at 0,0.
        Player player = new Player(0.5, world.surfaceHeightAt(0, 0) + 1.01, 0.5);
        PlayerIdentity identity = new PlayerIdentity(hostAccount.accountId(), hostAccount.username(),
                hostAccount.accountSkin(), hostAccount.capeWardrobe().ownedCapes(), hostAccount.equippedCape());
        ScheduledExecutorService loop = Executors.newSingleThreadScheduledExecutor();
        // Ticks the host every 20 ms with a 0.02 s step, matching real time.
        loop.scheduleAtFixedRate(() -> host.tick(world, player, identity, null, 0.0, 0.02),
                0L, 20L, TimeUnit.MILLISECONDS);
        return loop;
    }

    /**
     * Copies every field of the offer but swaps in the given ticket.
     */
    private static MultiplayerJoinOffer withTicket(MultiplayerJoinOffer offer, String ticket) {
        return new MultiplayerJoinOffer(ticket, offer.ticketExpiresAt(), offer.connectionReady(), offer.sessionId(),
                offer.hostAccountId(), offer.hostUsername(), offer.worldName(), offer.accessMode(),
                offer.playerCount(), offer.maxPlayers(), offer.transportLanHost(), offer.transportLanPort(),
                offer.transportHost(), offer.transportPort(), offer.transportMethod());
    }

    /**
     * SocialService calls complete in the background; waiting until busy is false lets the next
     * step see their result.
     */
    private static void awaitIdle(SocialService social) {
        awaitCondition(() -> !social.busy());
    }
}
