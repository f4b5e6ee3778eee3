/*
 * Launches the account service source file as a child Java process and takes the base URL from its
 * first line of output. start writes the accounts file, launches the process with the test JVM,
 * and waits up to 60 seconds for that line. signIn and the shared awaitCondition poll, up to 20
 * seconds, for results that arrive asynchronously. close stops the process.
 */
package com.weldanix.auth;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs stubs/account-service/AccountServiceStandIn.java as a child process on a free loopback
 * port, with the accounts the test writes, for tests that drive the account service clients.
 */
public final class AccountServiceStandInProcess implements AutoCloseable {
    /**
     * A relative path, made absolute against the working directory when the process is launched.
     */
    private static final Path SOURCE = Path.of("stubs", "account-service", "AccountServiceStandIn.java");

    private final Process process;
    private final String address;

    private AccountServiceStandInProcess(Process process, String address) {
        this.process = process;
        this.address = address;
    }

    /**
     * Each account line is "session accountId username capeCodes", as in the stand-in's data file.
     */
    public static AccountServiceStandInProcess start(Path directory, List<String> accountLines) throws Exception {
        // Overwrites any accounts.txt already in the directory, writing one given line per file
        // line in UTF-8.
        Path accounts = Files.write(directory.resolve("accounts.txt"), accountLines, StandardCharsets.UTF_8);
        // The java launcher of the JVM running the tests, which can run a single source file
        // directly.
        Path java = Path.of(System.getProperty("java.home"), "bin", "java");
        // Port 0 lets the child choose a free port; stderr goes to the test console, and stdout is
        // read for the address.
        Process process = new ProcessBuilder(java.toString(), SOURCE.toAbsolutePath().toString(),
                "--port", "0", "--accounts", accounts.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start();
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String firstLine;
        try {
            // readLine blocks, so it runs on another thread to bound the wait at 60 seconds; a
            // read error yields null, and a timeout throws from get.
            firstLine = CompletableFuture.supplyAsync(() -> {
                try {
                    return output.readLine();
                } catch (IOException exception) {
                    return null;
                }
            }).get(60, TimeUnit.SECONDS);
        } catch (Exception exception) {
            // Kills the child so that a failed start leaves no process behind.
            process.destroy();
            throw exception;
        }
        Matcher matcher = Pattern.compile("(http://127\\.0\\.0\\.1:[0-9]+/)").matcher(firstLine == null ? "" : firstLine);
        if (!matcher.find()) {
            process.destroy();
            throw new IOException("The account service stand-in did not start: " + firstLine);
        }
        return new AccountServiceStandInProcess(process, matcher.group(1));
    }

    public String address() {
        return address;
    }

    /**
     * Returns only once the sign-in has ended as AUTHENTICATED or FAILED, so callers must check
     * which.
     */
    public GameAuthentication signIn(String session) {
        GameAuthentication authentication = GameAuthentication.create(
                new String[] {"--session", session, "--account-service", address});
        authentication.start();
        awaitCondition(() -> authentication.state() == GameAuthentication.State.AUTHENTICATED
                || authentication.state() == GameAuthentication.State.FAILED);
        return authentication;
    }

    /**
     * Polls every 10 ms; after 20 seconds, or on interrupt (with the flag restored), it fails the
     * test with AssertionError.
     */
    public static void awaitCondition(BooleanSupplier condition) {
        Instant deadline = Instant.now().plus(Duration.ofSeconds(20));
        while (!condition.getAsBoolean()) {
            if (Instant.now().isAfter(deadline)) {
                throw new AssertionError("Timed out waiting for the account service.");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                throw new AssertionError(exception);
            }
        }
    }

    @Override
    public void close() throws Exception {
        // Asks the child to exit, then kills it forcibly if it is still running after 10 seconds.
        process.destroy();
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }
}
