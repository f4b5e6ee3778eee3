/*
 * Tests sign-in against one account service process shared by the whole class. A known session
 * loads its id, name, capes and a 64 by 64 skin; an unknown session, a missing service address and
 * a closed port each fail with a readable message. Equipping an owned cape goes through the
 * service and is read back on a later sign-in, while an unowned cape is refused. An authenticated
 * request made before any sign-in fails. Because the service and its accounts live for the whole
 * class, a cape saved in one test stays saved for any later sign-in to that session.
 */
package com.weldanix.auth;

import com.weldanix.cosmetic.CapeType;
import com.weldanix.cosmetic.CapeWardrobe;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static com.weldanix.auth.AccountServiceStandInProcess.awaitCondition;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GameAuthenticationTest {
    /**
     * Both written into the service's accounts and parsed locally, so the owned-cape comparison
     * uses one source.
     */
    private static final String ORIN_CAPES = "founder,bug_finder";

    /**
     * Static, so the one directory holds the accounts file until the service stops after the last
     * test.
     */
    @TempDir
    static Path directory;
    private static AccountServiceStandInProcess service;

    @BeforeAll
    static void startService() throws Exception {
        // Fields are session, account id, username and cape codes; Pell owns only founder, and
        // Quin's cape field is '-'.
        service = AccountServiceStandInProcess.start(directory, List.of(
                "session-orin 2001 Orin " + ORIN_CAPES,
                "session-pell 2002 Pell founder",
                "session-quin 2003 Quin -"));
    }

    @AfterAll
    static void stopService() throws Exception {
        service.close();
    }

    @Test
    void knownSessionSignsInWithTheServiceProfile() {
        try (GameAuthentication authentication = service.signIn("session-orin")) {
            assertEquals(GameAuthentication.State.AUTHENTICATED, authentication.state());
            assertEquals("2001", authentication.accountId());
            assertEquals("Orin", authentication.username());
            // Parses the same code string locally, so the owned capes must match what the service
            // sent for Orin.
            assertEquals(CapeWardrobe.fromCodes(ORIN_CAPES, "").ownedCapes(),
                    authentication.capeWardrobe().ownedCapes());
            assertEquals(64, authentication.accountSkin().getWidth());
            assertEquals(64, authentication.accountSkin().getHeight());
        }
    }

    @Test
    void unknownSessionFailsWithTheServiceMessage() {
        try (GameAuthentication authentication = service.signIn("session-nobody")) {
            assertEquals(GameAuthentication.State.FAILED, authentication.state());
            assertFalse(authentication.authenticated());
            // The message doubles as the failure text, so a mismatch shows what was actually
            // reported.
            assertTrue(authentication.statusMessage().contains("session"), authentication.statusMessage());
        }
    }

    @Test
    void missingServiceSettingFailsWithoutContactingAnyHost() {
        // No --account-service argument; the state is checked right after start with no polling,
        // so this failure is reached synchronously.
        try (GameAuthentication authentication = GameAuthentication.create(new String[] {"--session", "session-orin"})) {
            authentication.start();
            assertEquals(GameAuthentication.State.FAILED, authentication.state());
            assertTrue(authentication.statusMessage().contains("--account-service"), authentication.statusMessage());
        }
    }

    @Test
    void unreachableServiceFailsWithAMessage() throws Exception {
        int closedPort;
        // Binds and releases a free port, leaving one that nothing listens on when the sign-in
        // connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try (GameAuthentication authentication = GameAuthentication.create(new String[] {
                "--session", "session-orin", "--account-service", "http://127.0.0.1:" + closedPort + "/"})) {
            authentication.start();
            // A connection failure arrives asynchronously, so this case polls for FAILED.
            awaitCondition(() -> authentication.state() == GameAuthentication.State.FAILED);
            assertTrue(authentication.statusMessage().startsWith("Could not reach the account service"),
                    authentication.statusMessage());
        }
    }

    @Test
    void equippedCapeGoesThroughTheServiceAndSurvivesANewSignIn() throws Exception {
        try (GameAuthentication first = service.signIn("session-pell")) {
            // equipCape returns a future of the saved wardrobe, waited on for at most 20 seconds.
            CapeWardrobe saved = first.equipCape(CapeType.FOUNDER).get(20, TimeUnit.SECONDS);
            assertEquals(CapeType.FOUNDER, saved.equippedCape());
            assertEquals(1, saved.equippedCount(CapeType.FOUNDER));
        }
        // A fresh sign-in reads the equipped cape back from the service, so it must have been
        // stored there.
        try (GameAuthentication second = service.signIn("session-pell")) {
            assertEquals(CapeType.FOUNDER, second.equippedCape());
        }
    }

    @Test
    void unownedCapeIsRefusedAndLeavesTheWardrobeAlone() {
        try (GameAuthentication authentication = service.signIn("session-quin")) {
            CapeWardrobe before = authentication.capeWardrobe();
            // The refusal surfaces as a failed future, which get wraps in ExecutionException.
            assertThrows(ExecutionException.class,
                    () -> authentication.equipCape(CapeType.VOXEL_STAFF).get(20, TimeUnit.SECONDS));
            assertEquals(before, authentication.capeWardrobe());
        }
    }

    @Test
    void onlineRequestsNeedASignedInSession() {
        // Created but never started, so no sign-in has happened even though the session is known.
        try (GameAuthentication authentication = GameAuthentication.create(new String[] {
                "--session", "session-orin", "--account-service", service.address()})) {
            assertThrows(ExecutionException.class, () -> authentication
                    .sendAuthenticatedJson("social/overview.php", "GET", "").get(20, TimeUnit.SECONDS));
        }
    }
}
