/*
 * Runs a voxel game server from the folder that holds its JAR. main finds that folder and writes
 * the first-run files. It then either stops so the operator can edit the configuration, or loads
 * it, picks or creates a world, prepares chunks around spawn and enters a fixed-step loop until a
 * stop command arrives. The loop, handleCommand and run share the running flag, the world and the
 * network server; stop only clears the flag, so the final save happens after runLoop returns.
 * try-with-resources closes the network server, then the world, then the chunk workers and the
 * log, after that save.
 */
package com.weldanix.server.dedicated;

import com.weldanix.core.ChunkWorkService;
import com.weldanix.math.Vec3;
import com.weldanix.multiplayer.DedicatedMultiplayerServer;
import com.weldanix.world.World;
import com.weldanix.world.WorldInfo;
import com.weldanix.world.WorldRepository;
import com.weldanix.world.WorldSettings;
import com.weldanix.world.WorldStorage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class VoxelDedicatedServer {
    /**
     * Fixed simulation step of one sixtieth of a second; every world and server tick is given
     * exactly this duration, never the measured frame time, so simulation speed does not depend on
     * how fast the loop spins.
     */
    private static final double TICK_SECONDS = 1.0 / 60.0;
    /**
     * Caps the ticks run in one loop pass: at 6 ticks of 1/60 s, a single pass can catch up at
     * most 0.1 s of simulated time.
     */
    private static final int MAX_CATCH_UP_TICKS = 6;
    /**
     * Written to SERVER-README.txt on every start by createFirstRunFiles, replacing any edited
     * copy. The text is only documentation; nothing in this class reads it back or checks the
     * settings it describes.
     */
    private static final String SERVER_README = """
            VOXEL 2 DEDICATED SERVER
            ========================

            QUICK START
            -----------
            1. Keep VoxelDedicatedServer.jar in its own folder.
            2. Start the JAR once. It creates Voxel.properties, startup scripts,
               the worlds folder, the logs folder, and this README.
            3. Stop the server and edit Voxel.properties with a text editor.
            4. On Windows, run start-server.bat. You may also double-click the JAR.
            5. Add the server from Voxel 2's Servers menu using its address and port.

            CONFIGURATION RULES
            -------------------
            - Stop the server before editing Voxel.properties.
            - Every setting uses key=value on its own line.
            - Lines beginning with # or ! are comments.
            - Setting names must be written exactly as shown below.
            - Named values such as survival and generated are case-insensitive.
            - Boolean settings accept only true or false.
            - Invalid values prevent startup and produce a precise error in the console.
            - All settings are loaded when the server starts. Restart after changing them.
            - This official README is refreshed whenever the server starts.

            CONSOLE COMMANDS
            ----------------
            Commands may be entered with or without a leading slash.

            /help
              Lists every console command available on the server.

            /list
              Shows the number of connected players and their usernames.

            /save
              Immediately saves all modified world chunks to disk.

            /say <message>
              Broadcasts a server message to every connected player.
              Example: say The server will restart in five minutes.

            /admin <username>
              Grants dedicated-server administrator status to a known account.
              The player must have connected to this server at least once.

            /removeadmin <username>
              Removes dedicated-server administrator status from a known account.

            /kick <username>
              Immediately disconnects an online player. This does not ban them.

            /ban <username>
              Bans a known player account and immediately disconnects it if online.

            /unban <username>
              Removes a ban from a known player account.

            /stop
              Safely saves the world, disconnects the server, and exits.
              Closing the graphical server window requests the same safe shutdown.

            ADMINISTRATION AND PLAYER IDENTITY
            ----------------------------------
            - Administrator and ban records are stored by permanent Voxel account ID.
            - Username history is retained only so operators can find an account by name.
            - Changing a username does not remove administrator status or bypass a ban.
            - In-game administrators may use /kick, /ban, and /unban.
            - /admin and /removeadmin are intentionally restricted to the server console.

            VOXEL.PROPERTIES REFERENCE
            ==========================

            SERVER LISTING AND CONNECTION
            -----------------------------
            server-name=My Voxel Server
              The name shown in the Voxel server browser.
              Accepted: text up to 64 characters. Blank uses the default name.
              Takes effect after a restart.

            motd=Build something amazing!
              The short Message of the Day shown beneath the server name.
              Accepted: text up to 160 characters. Blank uses the default message.
              Takes effect after a restart.

            server-port=60333
              The TCP port used by the Voxel server.
              Accepted: any whole number from 1 through 65535.
              Default: 60333. The port must be free and allowed through the firewall.
              Internet hosts must forward this TCP port to the server computer.

            max-players=8
              The maximum number of players allowed online simultaneously.
              Accepted: any whole number from 1 through 64. Default: 8.

            WORLD RULES
            -----------
            world-name=Dedicated World
              The world's display name shown to players and in server messages.
              Accepted: text up to 64 characters. Blank uses the default name.
              This can rename an existing world after a restart.

            game-mode=survival
              Selects the gameplay rules used by everyone on the server.
              Accepted values: survival, creative.
              survival uses health, hunger, inventories, gathering, and crafting.
              creative provides the creative inventory and creative abilities.
              This setting also applies to an existing world after a restart.

            allow-cheats=false
              Controls whether cheat-enabled slash commands can be used.
              Accepted values: true, false. Default: false.
              This setting also applies to an existing world after a restart.

            keep-inventory-on-death=false
              Controls whether survival players retain carried items after dying.
              true keeps inventory and hotbar items. false drops them at death.
              Accepted values: true, false. Default: false.

            time-mode=cycle
              Controls the sun, moon, and day/night behavior.
              Accepted values: cycle, always-day, always-night.
              Also accepted as aliases: day, night, always_day, always_night.
              cycle advances normally. Fixed modes hold the selected time permanently.

            day-length-minutes=20
              Real-world minutes required for one complete day/night cycle.
              Accepted: any whole number from 5 through 120. Default: 20.
              This has no visible effect while time-mode is fixed to day or night.

            WORLD SELECTION AND GENERATION
            ------------------------------
            The generation settings below are used only when creating a new world.
            They do not regenerate or reshape chunks in an existing world.

            world-id=
              The internal folder identifier of the selected world.
              Accepted: blank or an existing Voxel world ID up to 96 characters.
              The server fills this in automatically after selecting or creating a world.
              Do not invent an ID. To generate a fresh world, stop the server, clear this
              value, and move, rename, or remove the existing worlds folder.

            world-type=generated
              Selects how a new world is built.
              Accepted values: generated, flat.
              generated uses seeded terrain and biomes. flat creates a level world.

            seed=
              Controls deterministic generation for a new generated world.
              Accepted: blank for a random seed, or any signed 64-bit whole number from
              -9223372036854775808 through 9223372036854775807.
              The same seed and generation settings reproduce the same natural terrain.

            world-radius=small
              Selects the maximum horizontal distance from the origin to the world border.
              Accepted values: small, medium, large, unlimited. Default: small.
              small is 50,000 blocks, medium is 100,000 blocks, large is 500,000
              blocks, and unlimited uses Voxel's maximum radius of 29,999,984 blocks.
              Larger worlds permit more exploration but can consume more storage over time.

            flat-surface-y=3
              Surface height used when world-type is flat.
              Accepted: any whole number from -63 through 312. Default: 3.
              It does not affect generated terrain.

            sea-level=62
              Ocean waterline used when creating generated terrain.
              Accepted: any whole number from 24 through 96. Default: 62.

            biome-size=regular
              Selects the horizontal scale used to spread generated biomes.
              Accepted values: regular, large. Default: regular.
              regular provides the standard biome scale. large creates much broader biomes.

            terrain-scale-percent=100
              Strength of generated height variation relative to normal terrain.
              Accepted: any whole number from 50 through 200. Default: 100.
              Lower values make gentler terrain; higher values make more dramatic terrain.

            Natural ponds are always included in generated terrain and do not require a
            Voxel.properties setting.

            PERFORMANCE AND SAVING
            ----------------------
            render-distance=6
              Chunk radius made visible to each connected player.
              Accepted: any whole number from 2 through 16. Default: 6.
              Higher values show more terrain and require more CPU, memory, and bandwidth.

            load-distance=10
              Chunk radius kept loaded and simulated around connected players.
              Accepted: a whole number from render-distance through 20. Default: 10.
              This value cannot be lower than render-distance.

            spawn-prime-radius=4
              Chunk radius prepared around spawn before the server reports that it is ready.
              Accepted: any whole number from 1 through 10. Default: 4.
              Radius 4 prepares a 9 by 9 area, or 81 chunks. Higher values increase startup time.

            autosave-seconds=30
              Seconds between automatic world saves while the server is running.
              Accepted: any whole number from 10 through 600. Default: 30.

            CONNECTION NOTES
            ----------------
            - From the server computer, connect with localhost and the configured port.
            - From the same home network, use the server computer's local IPv4 address.
            - From the internet, use the host's public address and forward the configured
              TCP server-port through the router to the server computer.
            - Allow Java/Voxel through the operating-system firewall when prompted.
            - Voxel dedicated servers do not use a relay; the host must be directly reachable.

            GENERATED FILES
            ---------------
            Voxel.properties       Main server configuration.
            access-control.properties
                                   Permanent account-based administrators, bans, and names.
            start-server.bat       Windows console startup script.
            start-server.sh        Linux/macOS-style shell startup script.
            worlds/                World settings, chunks, entities, and player data.
            logs/latest.log        Log from the most recent server run.
            SERVER-README.txt      This server operator reference.
            """;

    /**
     * Private constructor: the class is used only through its static entry point.
     */
    private VoxelDedicatedServer() {
    }

    public static void main(String[] arguments) {
        Path root = resolveServerRoot();
        // Matches --nogui in any position and in any letter case; the generated startup scripts
        // always pass it.
        boolean forceTerminal = java.util.List.of(arguments).stream().anyMatch(argument -> argument.equalsIgnoreCase("--nogui"));
        try (DedicatedServerConsole console = DedicatedServerConsole.open(forceTerminal)) {
            try {
                // On first run, startup ends here. awaitUserClose keeps the console open until the
                // user dismisses it, so the setup message can be read before the window
                // disappears.
                if (createFirstRunFiles(root, console)) {
                    console.awaitUserClose();
                    return;
                }
                // The running flag brackets run. The inner catch also resets it before reporting,
                // so the console never shows a running state after a startup failure.
                console.setServerRunning(true);
                run(root, console);
                console.setServerRunning(false);
            } catch (Exception exception) {
                console.setServerRunning(false);
                // readableMessage reports the deepest cause, and printException follows it with
                // the full trace for diagnosis.
                console.println("Voxel Dedicated Server could not start: " + readableMessage(exception));
                console.printException(exception);
                // Keeps the error visible in a graphical window that would otherwise close as soon
                // as main returns.
                console.awaitUserClose();
            }
        } catch (Exception exception) {
            // Reached only when opening or closing the console itself throws, so standard error is
            // the only output left.
            System.err.println("Voxel Dedicated Server could not start: " + readableMessage(exception));
            exception.printStackTrace(System.err);
        }
    }

    /**
     * Prefers the directory containing the JAR, so a double-clicked JAR uses its own folder
     * whatever the working directory is. When the class was loaded from a directory rather than a
     * file, or the location cannot be turned into a path, it falls back to user.dir, or to "." if
     * that property is absent.
     */
    private static Path resolveServerRoot() {
        try {
            Path codeLocation = Path.of(VoxelDedicatedServer.class.getProtectionDomain()
                    .getCodeSource()
                    .getLocation()
                    .toURI())
                    .toAbsolutePath()
                    .normalize();
            // isRegularFile separates a JAR file from a classes directory; the getParent check
            // covers a path with no parent.
            if (Files.isRegularFile(codeLocation) && codeLocation.getParent() != null) {
                return codeLocation.getParent();
            }
        } catch (Exception ignored) {
        }
        return Path.of(System.getProperty("user.dir", ".")).toAbsolutePath().normalize();
    }

    /**
     * Returns true only when Voxel.properties did not exist, which tells main to stop after setup.
     * Folders and scripts are made on every start, and the README is rewritten each time, so a
     * deleted file comes back on the next launch.
     */
    private static boolean createFirstRunFiles(Path root, DedicatedServerConsole console) throws IOException {
        Path propertiesPath = root.resolve("Voxel.properties");
        // Decided before anything is written, so default settings are produced once and an
        // operator's existing file is never overwritten.
        boolean firstRun = !Files.isRegularFile(propertiesPath);
        Files.createDirectories(root.resolve("worlds"));
        Files.createDirectories(root.resolve("logs"));
        // Scripts are written only when absent, so edits to the memory flags survive restarts. cd
        // /d "%~dp0" switches to the script's own drive and folder so the relative JAR name
        // resolves.
        writeIfMissing(root.resolve("start-server.bat"),
                "@echo off\n" +
                        "title Voxel 2 Dedicated Server\n" +
                        "cd /d \"%~dp0\"\n" +
                        "java -Xms1G -Xmx4G -jar VoxelDedicatedServer.jar --nogui\n" +
                        "echo.\n" +
                        "echo The Voxel server has stopped.\n" +
                        "pause\n");
        // exec replaces the shell with the Java process, so signals sent to the script reach the
        // server directly.
        writeIfMissing(root.resolve("start-server.sh"),
                "#!/usr/bin/env sh\n" +
                        "cd \"$(dirname \"$0\")\"\n" +
                        "exec java -Xms1G -Xmx4G -jar VoxelDedicatedServer.jar --nogui\n");
        // Run as ./start-server.sh, so it needs the execute permission; Windows ignores this.
        root.resolve("start-server.sh").toFile().setExecutable(true);
        // Unconditional write, unlike the scripts: the README always matches the running server.
        Files.writeString(root.resolve("SERVER-README.txt"), SERVER_README, StandardCharsets.UTF_8);
        // Configuration already exists, so normal startup continues.
        if (!firstRun) {
            return false;
        }
        // Writes defaults and returns true; the server does not start on this run, so the operator
        // can edit the file first.
        DedicatedServerProperties.writeDefaults(propertiesPath);
        console.println("Voxel 2 Dedicated Server first-time setup is complete.");
        console.println("Edit Voxel.properties, then start the server again.");
        return true;
    }

    /**
     * Steps run in a fixed order. Configuration is loaded before the log opens, so a bad
     * properties file fails before latest.log is touched. The world is chosen, server rules from
     * the properties are merged into its stored settings, and those settings are saved before
     * World is built.
     */
    private static void run(Path root, DedicatedServerConsole console) throws Exception {
        Path propertiesPath = root.resolve("Voxel.properties");
        DedicatedServerProperties configuration = DedicatedServerProperties.load(propertiesPath);
        try (DedicatedServerLog log = new DedicatedServerLog(root.resolve("logs/latest.log"), console);
             ChunkWorkService chunkWorkers = new ChunkWorkService()) {
            log.info("Starting Voxel 2 Dedicated Server...");
            WorldRepository repository = new WorldRepository(root.resolve("worlds"));
            WorldSelection selection = selectWorld(repository, configuration, propertiesPath, log);
            // Must use the returned configuration, because selectWorld may have filled in world-id
            // and saved it.
            configuration = selection.configuration();
            WorldStorage storage = repository.open(selection.worldInfo().id());
            // Rules from the properties are applied over the world's saved settings on every
            // start, so changes such as game-mode reach existing worlds.
            WorldSettings settings = configuration.applyServerRules(selection.worldInfo().settings());
            storage.saveSettings(settings, true);

            try (World world = new World(settings, storage, chunkWorkers);
                 DedicatedMultiplayerServer server = new DedicatedMultiplayerServer(
                         configuration.port(),
                         configuration.maximumPlayers(),
                         configuration.serverName(),
                         configuration.messageOfTheDay(),
                         root.resolve("access-control.properties"))) {
                // Spawn is the centre of the origin block column, just above the surface; a
                // surface height of 64 gives y = 65.01. The extra 0.01 keeps the player clear of
                // the top face.
                Vec3 spawn = new Vec3(0.5, world.surfaceHeightAt(0, 0) + 1.01, 0.5);
                // Prime radius never exceeds the load distance: spawn-prime-radius 4 with load
                // distance 10 gives 4, and with load distance 3 gives 3.
                int primeRadius = Math.min(configuration.spawnPrimeRadius(), settings.loadDistanceChunks());
                log.info("Preparing " + settings.name() + " around spawn...");
                world.primeChunks(spawn, primeRadius, (completed, total, position) -> {
                    // Logs about every tenth of the work plus the final count. For 81 chunks,
                    // total/10 is 8, so lines appear at 8, 16, …, 80 and 81. Math.max keeps the
                    // divisor at 1 when there are fewer than 10 chunks, since total/10 would be 0
                    // and the modulo would throw.
                    if (completed == total || completed % Math.max(1, total / 10) == 0) {
                        log.info("Spawn preparation: " + completed + "/" + total + " chunks");
                    }
                });
                // Marks the spawn area as loaded before the loop starts, matching what each tick
                // does while no player is online.
                world.updateLoadedChunks(java.util.List.of(spawn));
                log.info("Server ready on TCP port " + server.port() + ".");
                log.info("Players can add this address from Voxel 2's Servers menu.");
                log.info("Type help for available console commands.");
                // Blocks until a stop command clears the running flag.
                runLoop(world, server, configuration, spawn, log, console);
                log.info("Saving the world...");
                // Final save runs before the try blocks close the server and world, so the last
                // changes are on disk before shutdown.
                world.saveModifiedChunks();
                log.info("Server stopped cleanly.");
            }
        }
    }

    /**
     * A non-blank world-id is opened directly and the configuration is returned unchanged. If
     * reading it throws IOException, the choice falls through to the repository listing. With
     * exactly one world that world is reused; with none or several a new world is created from the
     * properties. Either way the chosen ID is written back to Voxel.properties.
     */
    private static WorldSelection selectWorld(WorldRepository repository,
                                              DedicatedServerProperties configuration,
                                              Path propertiesPath,
                                              DedicatedServerLog log) throws IOException {
        if (!configuration.worldId().isBlank()) {
            try {
                return new WorldSelection(repository.open(configuration.worldId()).readInfo(), configuration);
            } catch (IOException exception) {
                log.error("Configured world-id was not found; creating a new world.");
            }
        }
        java.util.List<WorldInfo> worlds = repository.listWorlds();
        WorldInfo selected;
        // With several worlds none is preferred: a new one is created instead of guessing.
        if (worlds.size() == 1) {
            selected = worlds.getFirst();
            log.info("Using existing world " + selected.settings().name() + ".");
        } else {
            selected = repository.create(configuration.newWorldSettings());
            log.info("Created world " + selected.settings().name() + " with seed " + selected.settings().seed() + ".");
        }
        // Saving the ID means the next start takes the direct world-id path above and skips the
        // listing.
        DedicatedServerProperties updated = configuration.withWorldId(selected.id());
        updated.save(propertiesPath);
        return new WorldSelection(selected, updated);
    }

    /**
     * Fixed-timestep loop: measured wall time fills an accumulator that is spent in whole
     * TICK_SECONDS steps. Console commands are handled on this same thread, so they never run
     * alongside a tick.
     */
    private static void runLoop(World world,
                                DedicatedMultiplayerServer server,
                                DedicatedServerProperties configuration,
                                Vec3 spawn,
                                DedicatedServerLog log,
                                DedicatedServerConsole console) throws InterruptedException {
        AtomicBoolean running = new AtomicBoolean(true);
        long previousNanos = System.nanoTime();
        // The first autosave is one full interval after the loop starts, not at once.
        long nextAutosaveNanos = previousNanos + TimeUnit.SECONDS.toNanos(configuration.autosaveSeconds());
        // Set to the start time so the first join/leave check runs on the first pass.
        long nextPlayerAuditNanos = previousNanos;
        double accumulator = 0.0;
        // Starts empty, so every player already online at the first check is logged as joining.
        Set<String> previousPlayers = Set.of();
        while (running.get()) {
            long now = System.nanoTime();
            // Clamps one frame to 0.25 s, so after a 2 s stall only 0.25 s (15 ticks) is owed. Six
            // of those run this pass and the cap below drops most of the rest.
            double frameSeconds = Math.min(0.25, (now - previousNanos) / 1_000_000_000.0);
            previousNanos = now;
            accumulator += frameSeconds;
            String command;
            // Drains every queued command before ticking; after stop the ticks owed for this pass
            // still run, then the while condition ends the loop.
            while ((command = console.pollCommand()) != null) {
                handleCommand(command, running, world, server, log);
            }
            int updates = 0;
            // With 0.04 s accumulated, two ticks run and about 0.0067 s carries over to the next
            // pass.
            while (accumulator >= TICK_SECONDS && updates < MAX_CATCH_UP_TICKS) {
                List<Vec3> playerPositions = server.playerPositions();
                // With nobody online, spawn stays loaded so the world keeps a loaded area.
                // Entities still receive the real, empty player list.
                List<Vec3> loadingPositions = playerPositions.isEmpty() ? java.util.List.of(spawn) : playerPositions;
                // Chunks are updated before entities, time, block physics and networking, so
                // everything later in the tick sees the current loaded set.
                world.updateLoadedChunks(loadingPositions);
                world.tickEntities(playerPositions, TICK_SECONDS);
                world.tickTime(TICK_SECONDS);
                world.tickBlockPhysics(TICK_SECONDS);
                server.tick(world, TICK_SECONDS);
                accumulator -= TICK_SECONDS;
                updates++;
            }
            // Drop the backlog when the catch-up limit is hit instead of spiralling further behind.
            if (updates == MAX_CATCH_UP_TICKS) {
                // After 0.25 s arrives, six ticks use 0.1 s and leave 0.15 s; this cuts it to one
                // tick's worth. When exactly six ticks were owed, the remainder is already below
                // TICK_SECONDS and is unchanged.
                accumulator = Math.min(accumulator, TICK_SECONDS);
            }
            if (now >= nextAutosaveNanos) {
                world.saveModifiedChunks();
                log.info("World autosaved.");
                // The next autosave is measured from this save, so a slow pass delays later saves
                // instead of making them pile up.
                nextAutosaveNanos = now + TimeUnit.SECONDS.toNanos(configuration.autosaveSeconds());
            }
            // Compares online names once a second. A player who leaves and rejoins within one
            // interval shows no change and is not logged.
            if (now >= nextPlayerAuditNanos) {
                Set<String> currentPlayers = new HashSet<>(server.playerNames());
                for (String player : currentPlayers) {
                    if (!previousPlayers.contains(player)) {
                        log.info(player + " joined the server.");
                    }
                }
                for (String player : previousPlayers) {
                    if (!currentPlayers.contains(player)) {
                        log.info(player + " left the server.");
                    }
                }
                // Immutable copy, so the next pass compares against a fixed snapshot.
                previousPlayers = Set.copyOf(currentPlayers);
                nextPlayerAuditNanos = now + TimeUnit.SECONDS.toNanos(1);
            }
            // The short sleep stops the loop from spinning a CPU core while keeping it well under
            // one tick of delay.
            Thread.sleep(2);
        }
    }

    /**
     * The line is stripped and one leading slash is removed. The lowercase copy is used only to
     * pick the command; arguments come from the original text, so player names and messages keep
     * their case. Each substring offset equals its prefix length, so "kick Steve" yields "Steve".
     */
    private static void handleCommand(String commandLine,
                                      AtomicBoolean running,
                                      World world,
                                      DedicatedMultiplayerServer server,
                                      DedicatedServerLog log) {
        // A null line from the console becomes empty and is ignored, like a blank one.
        String command = commandLine == null ? "" : commandLine.strip();
        if (command.isBlank()) {
            return;
        }
        if (command.startsWith("/")) {
            // The second strip lets "/ stop" work as "stop".
            command = command.substring(1).strip();
        }
        // Locale.ROOT keeps matching the same in every system locale; some locales case-map
        // letters such as i differently.
        String lower = command.toLowerCase(Locale.ROOT);
        if (lower.equals("help")) {
            log.info("Commands: help, list, save, say <message>, admin <player>, removeadmin <player>, kick <player>, ban <player>, unban <player>, stop");
        } else if (lower.equals("list")) {
            List<String> players = server.playerNames();
            log.info(players.isEmpty() ? "No players are online." : players.size() + " online: " + String.join(", ", players));
        } else if (lower.equals("save")) {
            world.saveModifiedChunks();
            log.info("World saved.");
        } else if (lower.startsWith("say ") && command.length() > 4) {
            String message = command.substring(4).strip();
            server.broadcastConsoleMessage(message);
            log.info("[Server] " + message);
        } else if (lower.startsWith("admin ") && command.length() > 6) {
            // Each administration call returns the text to log, so the console reports the
            // outcome, such as an unknown username.
            log.info(server.grantAdministrator(command.substring(6).strip()));
        } else if (lower.startsWith("removeadmin ") && command.length() > 12) {
            log.info(server.removeAdministrator(command.substring(12).strip()));
        } else if (lower.startsWith("kick ") && command.length() > 5) {
            log.info(server.kickPlayer(command.substring(5).strip()));
        } else if (lower.startsWith("ban ") && command.length() > 4) {
            log.info(server.banPlayer(command.substring(4).strip()));
        } else if (lower.startsWith("unban ") && command.length() > 6) {
            log.info(server.unbanPlayer(command.substring(6).strip()));
        } else if (lower.equals("stop")) {
            log.info("Stop requested from the console.");
            // Only clears the flag; the loop finishes its current pass, then run logs and saves
            // before closing.
            running.set(false);
        } else {
            log.error("Unknown command. Type help for available commands.");
        }
    }

    /**
     * Any existing file, even an empty one, is left untouched.
     */
    private static void writeIfMissing(Path path, String contents) throws IOException {
        if (!Files.exists(path)) {
            Files.writeString(path, contents, StandardCharsets.UTF_8);
        }
    }

    /**
     * Follows getCause to the deepest exception, whose message usually names the real problem.
     * When that message is null or blank it falls back to the class name, so a bare
     * NullPointerException reports "NullPointerException".
     */
    private static String readableMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        String message = current.getMessage();
        return message == null || message.isBlank() ? current.getClass().getSimpleName() : message;
    }

    /**
     * Pairs the chosen world with the configuration to use from now on, which may carry a newly
     * saved world-id.
     */
    private record WorldSelection(WorldInfo worldInfo, DedicatedServerProperties configuration) {
    }
}
