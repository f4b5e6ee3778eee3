/*
 * Checks that ServerRepository writes a list of SavedServer records to a properties file and reads
 * them back, and how load treats a hand-written file with missing and bad values. Each test reads
 * through a new repository, so nothing held in memory by the writer can supply the result.
 */
package com.weldanix.server;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ServerRepositoryTest {
    @TempDir
    Path root;

    @Test
    void savedServersLoadBackInOrder() throws Exception {
        ServerRepository repository = new ServerRepository(root.resolve("servers.properties"));
        List<SavedServer> servers = List.of(
                new SavedServer("a", "Home", "127.0.0.1:25565", ServerScope.LOCAL_NETWORK),
                new SavedServer("b", "Club", "localhost:25570", ServerScope.INTERNET));
        repository.save(servers);
        // Equality of the whole list shows that order and every field, scope included, come back
        // from disk.
        assertEquals(servers, new ServerRepository(root.resolve("servers.properties")).load());
    }

    @Test
    void incompleteEntriesAreSkippedAndUnknownScopesReadAsInternet() throws Exception {
        Path file = root.resolve("servers.properties");
        // The count claims 3 but only entries 0 and 1 exist. Entry 0 has a blank name and no
        // scope, and entry 1 has an unknown scope. The test expects only entry 1, read with
        // INTERNET scope.
        Files.writeString(file, """
                count=3
                server.0.id=a
                server.0.name=
                server.0.address=127.0.0.1
                server.1.id=b
                server.1.name=Club
                server.1.address=localhost:25570
                server.1.scope=MOON
                """);
        assertEquals(List.of(new SavedServer("b", "Club", "localhost:25570", ServerScope.INTERNET)),
                new ServerRepository(file).load());
    }
}
