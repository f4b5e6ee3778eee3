/*
 * Writes timestamped INFO and ERROR lines both to the console and to a log file, which is emptied
 * each time the log is opened. Each line has the form [yyyy-MM-dd HH:mm:ss] [LEVEL] message: it is
 * shown through the console's println, then appended to the file and flushed so the file stays
 * current. The methods are synchronized so lines from different threads neither interleave in the
 * file nor race with close.
 */
package com.weldanix.server.dedicated;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

final class DedicatedServerLog implements AutoCloseable {
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final BufferedWriter writer;
    private final DedicatedServerConsole console;

    DedicatedServerLog(Path logFile, DedicatedServerConsole console) throws IOException {
        this.console = console;
        // Missing parent directories are created first so the writer can open the file;
        // TRUNCATE_EXISTING discards the previous run's contents.
        Files.createDirectories(logFile.getParent());
        this.writer = Files.newBufferedWriter(
                logFile,
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE);
    }

    synchronized void info(String message) {
        write("INFO", message);
    }

    synchronized void error(String message) {
        write("ERROR", message);
    }

    private void write(String level, String message) {
        String line = "[" + TIME_FORMAT.format(LocalDateTime.now()) + "] [" + level + "] " + message;
        console.println(line);
        try {
            writer.write(line);
            writer.newLine();
            writer.flush();
        } catch (IOException exception) {
            console.println("Could not write the dedicated server log: " + exception.getMessage());
        }
    }

    @Override
    public synchronized void close() throws IOException {
        writer.close();
    }
}
