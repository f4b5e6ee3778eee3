/*
 * Exercises SocialService against one account service process started for the whole class. Each of
 * the nine accounts is signed in by only one test, so no test sees another's friends, requests or
 * invites. Each call starts work in the background, and awaitIdle polls busy() until it has
 * finished. A change made by one side reaches the other only after the other calls refresh. The
 * tests cover requests with presence, removing a friend, joining a friend's world, invite-only
 * worlds and a failed request.
 */
package com.weldanix.social;

import com.weldanix.auth.AccountServiceStandInProcess;
import com.weldanix.auth.GameAuthentication;
import com.weldanix.world.WorldSettings;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static com.weldanix.auth.AccountServiceStandInProcess.awaitCondition;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SocialServiceTest {
    /**
     * These host and port values are only passed into presence and checked again in the join
     * offer. No connection to them is made here.
     */
    private static final String LAN_HOST = "127.0.0.1";
    private static final int LAN_PORT = 47123;

    @TempDir
    static Path directory;
    private static AccountServiceStandInProcess service;

    @BeforeAll
    static void startService() throws Exception {
        // Each entry starts with the session token later given to signIn, followed by the account
        // id and username that the tests read back.
        service = AccountServiceStandInProcess.start(directory, List.of(
                "session-alder 3001 Alder -",
                "session-brook 3002 Brook -",
                "session-cress 3003 Cress -",
                "session-dune 3004 Dune -",
                "session-ember 3005 Ember -",
                "session-fern 3006 Fern -",
                "session-garnet 3007 Garnet -",
                "session-heath 3008 Heath -",
                "session-iris 3009 Iris -"));
    }

    @AfterAll
    static void stopService() throws Exception {
        service.close();
    }

    @Test
    void acceptedRequestListsBothFriendsWithPresence() {
        try (GameAuthentication alder = service.signIn("session-alder");
             GameAuthentication brook = service.signIn("session-brook");
             SocialService alderSocial = new SocialService(alder);
             SocialService brookSocial = new SocialService(brook)) {
            // Both presences are set before the request, so the friend entries made on acceptance
            // can show them.
            alderSocial.setMainMenuPresence();
            brookSocial.setJoinedWorldPresence("Moss Hollow", 2);
            alderSocial.sendFriendRequest(brook.username());
            awaitIdle(alderSocial);
            // The sender's own outgoing request is visible without a refresh.
            assertEquals(brook.username(), alderSocial.snapshot().outgoingRequests().get(0).username());

            // Brook sees the incoming request only after refreshing.
            brookSocial.refresh();
            awaitIdle(brookSocial);
            SocialRequest incoming = brookSocial.snapshot().incomingRequests().get(0);
            assertEquals(alder.accountId(), incoming.accountId());
            brookSocial.respondToRequest(incoming.requestId(), true);
            awaitIdle(brookSocial);
            // respondToRequest updates Brook's own snapshot, but Alder must refresh to learn of
            // the acceptance.
            alderSocial.refresh();
            awaitIdle(alderSocial);

            SocialFriend brookSeenByAlder = alderSocial.snapshot().friends().get(0);
            assertEquals(brook.accountId(), brookSeenByAlder.accountId());
            assertTrue(brookSeenByAlder.online());
            assertEquals("in_world", brookSeenByAlder.activity());
            assertEquals("Moss Hollow", brookSeenByAlder.worldName());
            SocialFriend alderSeenByBrook = brookSocial.snapshot().friends().get(0);
            assertEquals(alder.username(), alderSeenByBrook.username());
            assertTrue(alderSeenByBrook.online());
            assertEquals("main_menu", alderSeenByBrook.activity());
            // Accepting clears the pending request on both sides.
            assertTrue(alderSocial.snapshot().outgoingRequests().isEmpty());
            assertTrue(brookSocial.snapshot().incomingRequests().isEmpty());
        }
    }

    @Test
    void removedFriendLeavesBothLists() {
        try (GameAuthentication cress = service.signIn("session-cress");
             GameAuthentication dune = service.signIn("session-dune");
             SocialService cressSocial = new SocialService(cress);
             SocialService duneSocial = new SocialService(dune)) {
            befriend(cressSocial, duneSocial, dune.username());
            // Only Cress removes the friend. Dune's list empties after Dune refreshes.
            cressSocial.removeFriend(dune.accountId());
            awaitIdle(cressSocial);
            duneSocial.refresh();
            awaitIdle(duneSocial);

            assertTrue(cressSocial.snapshot().friends().isEmpty());
            assertTrue(duneSocial.snapshot().friends().isEmpty());
        }
    }

    @Test
    void joiningAFriendsWorldGivesAConnectionReadyOffer() {
        try (GameAuthentication ember = service.signIn("session-ember");
             GameAuthentication fern = service.signIn("session-fern");
             SocialService emberSocial = new SocialService(ember);
             SocialService fernSocial = new SocialService(fern)) {
            befriend(emberSocial, fernSocial, fern.username());
            // Presence is set to world id, name, one player, FRIENDS mode and the loopback host
            // with the port given twice.
            emberSocial.setWorldPresence("world-meadow", "Meadow", 1, WorldSettings.MultiplayerMode.FRIENDS,
                    LAN_HOST, LAN_PORT, LAN_PORT, "Manual");
            awaitIdle(emberSocial);
            assertTrue(emberSocial.hostingSession());

            fernSocial.refresh();
            awaitIdle(fernSocial);
            // In FRIENDS mode the host's entry is marked joinable for a friend.
            assertTrue(fernSocial.snapshot().friends().get(0).joinable());
            fernSocial.joinFriend(ember.accountId());
            awaitIdle(fernSocial);

            // joinOffer only reads the current offer, while takeJoinOffer hands it over and clears
            // it. That is why the offer is no longer connection-ready after the take.
            MultiplayerJoinOffer offer = fernSocial.joinOffer();
            assertTrue(offer.connectionReady());
            assertFalse(offer.ticket().isBlank());
            assertEquals(emberSocial.hostedSessionId(), offer.sessionId());
            assertEquals(LAN_HOST, offer.transportLanHost());
            assertEquals(LAN_PORT, offer.transportLanPort());
            assertEquals(offer, fernSocial.takeJoinOffer());
            assertFalse(fernSocial.joinOffer().connectionReady());
        }
    }

    @Test
    void inviteOnlyWorldIsJoinedThroughAnInviteThatCanBeDenied() {
        try (GameAuthentication garnet = service.signIn("session-garnet");
             GameAuthentication heath = service.signIn("session-heath");
             SocialService garnetSocial = new SocialService(garnet);
             SocialService heathSocial = new SocialService(heath)) {
            befriend(garnetSocial, heathSocial, heath.username());
            garnetSocial.setWorldPresence("world-keep", "Keep", 1, WorldSettings.MultiplayerMode.INVITE_ONLY,
                    LAN_HOST, LAN_PORT, LAN_PORT, "Manual");
            awaitIdle(garnetSocial);
            // Under INVITE_ONLY, joining without an invite gives no ready offer, and the status
            // message mentions the invite.
            heathSocial.joinFriend(garnet.accountId());
            awaitIdle(heathSocial);
            assertFalse(heathSocial.joinOffer().connectionReady());
            assertTrue(heathSocial.statusMessage().contains("invite"), heathSocial.statusMessage());

            WorldInvite invite = inviteAndRefresh(garnetSocial, heathSocial, heath.accountId());
            assertEquals(garnetSocial.hostedSessionId(), invite.sessionId());
            heathSocial.respondToWorldInvite(invite.inviteId(), true);
            awaitIdle(heathSocial);
            MultiplayerJoinOffer offer = heathSocial.takeJoinOffer();
            assertTrue(offer.connectionReady());
            assertEquals(invite.sessionId(), offer.sessionId());
            // Accepting uses up the invite, which leaves the list.
            assertTrue(heathSocial.snapshot().worldInvites().isEmpty());

            WorldInvite second = inviteAndRefresh(garnetSocial, heathSocial, heath.accountId());
            // Denying a second invite also removes it but produces no offer.
            heathSocial.respondToWorldInvite(second.inviteId(), false);
            awaitIdle(heathSocial);
            assertTrue(heathSocial.snapshot().worldInvites().isEmpty());
            assertFalse(heathSocial.joinOffer().connectionReady());
        }
    }

    @Test
    void requestToAnUnknownUsernameShowsTheServiceError() {
        try (GameAuthentication iris = service.signIn("session-iris");
             SocialService irisSocial = new SocialService(iris)) {
            irisSocial.sendFriendRequest("Nobody_here");
            awaitIdle(irisSocial);

            // The service's error is passed on to the status message and names the unknown
            // username.
            assertTrue(irisSocial.statusMessage().contains("Nobody_here"), irisSocial.statusMessage());
            assertTrue(irisSocial.snapshot().outgoingRequests().isEmpty());
        }
    }

    /**
     * Runs the full request handshake: both sides set presence, the sender asks, the receiver
     * refreshes and accepts its first incoming request, and the sender refreshes. Taking index 0
     * relies on each test using fresh accounts.
     */
    private static void befriend(SocialService sender, SocialService receiver, String receiverName) {
        sender.setMainMenuPresence();
        receiver.setMainMenuPresence();
        sender.sendFriendRequest(receiverName);
        awaitIdle(sender);
        receiver.refresh();
        awaitIdle(receiver);
        receiver.respondToRequest(receiver.snapshot().incomingRequests().get(0).requestId(), true);
        awaitIdle(receiver);
        sender.refresh();
        awaitIdle(sender);
    }

    /**
     * Returns the guest's first invite after both the host's send and the guest's refresh have
     * finished.
     */
    private static WorldInvite inviteAndRefresh(SocialService host, SocialService guest, String guestAccountId) {
        host.inviteFriend(guestAccountId);
        awaitIdle(host);
        guest.refresh();
        awaitIdle(guest);
        return guest.snapshot().worldInvites().get(0);
    }

    private static void awaitIdle(SocialService social) {
        awaitCondition(() -> !social.busy());
    }
}
