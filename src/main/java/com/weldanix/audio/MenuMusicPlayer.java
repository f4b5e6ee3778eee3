/*
 * Plays a fixed list of MPEG audio classpath resources in shuffled order on one daemon thread, and
 * only while the player is active. start launches the loop. setActive switches playback on or off,
 * closing the open line and waking the waiting thread through stateLock. close stops the loop and
 * waits briefly for the thread to end. Each frame is decoded with JLayer, turned into 16-bit
 * little-endian PCM scaled by the volume (or silenced when muted), and written to a SourceDataLine
 * opened for that track.
 */
package com.weldanix.audio;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public final class MenuMusicPlayer implements AutoCloseable {
    private final List<String> tracks;
    private final Object stateLock = new Object();
    private volatile boolean running;
    private volatile boolean active;
    /**
     * running keeps the thread alive, active decides whether it plays, and muted only zeroes the
     * samples while the line keeps playing.
     */
    private volatile boolean muted;
    private volatile double volume = 0.65;
    private volatile SourceDataLine currentLine;
    /**
     * Starts true so the first activation builds a fresh shuffled order.
     */
    private volatile boolean shuffleRequested = true;
    private Thread playbackThread;
    /**
     * Touched only by the playback thread, so at most one failure is ever printed.
     */
    private boolean failureReported;

    public MenuMusicPlayer(List<String> tracks) {
        this.tracks = tracks == null ? List.of() : List.copyOf(tracks);
    }

    public synchronized void start() {
        // With no tracks the thread is never created, and a second start while running does
        // nothing.
        if (running || tracks.isEmpty()) {
            return;
        }
        running = true;
        playbackThread = new Thread(this::playbackLoop, "voxel-menu-music");
        playbackThread.setDaemon(true);
        playbackThread.start();
    }

    public void setActive(boolean active) {
        if (this.active == active) {
            return;
        }
        // Each reactivation asks for a new shuffle, so a return to the menu does not resume the
        // old order.
        if (active) {
            shuffleRequested = true;
        }
        this.active = active;
        // Closing the line when deactivated stops the sound at once instead of letting the
        // buffered audio finish.
        if (!active) {
            closeCurrentLine();
        }
        // Wakes the playback thread if it is parked in waitUntilActive.
        synchronized (stateLock) {
            stateLock.notifyAll();
        }
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setVolume(double volume) {
        // Clamped to the range 0 to 1, and read once per frame, so a change takes effect on the
        // next decoded frame.
        this.volume = Math.max(0.0, Math.min(1.0, volume));
    }

    private void playbackLoop() {
        List<String> playbackOrder = new ArrayList<>(tracks);
        // Starting past the end forces a shuffle on the first pass as well.
        int trackIndex = playbackOrder.size();
        String previousTrack = null;

        while (running) {
            waitUntilActive();
            if (!running) {
                break;
            }

            // Reshuffles on request or once every track in the order has played; with three
            // tracks, reaching index 3 starts a new order at 0.
            if (shuffleRequested || trackIndex >= playbackOrder.size()) {
                shuffleTracks(playbackOrder, previousTrack);
                trackIndex = 0;
                shuffleRequested = false;
            }

            String track = playbackOrder.get(trackIndex);
            previousTrack = track;

            boolean completed = playTrack(track);
            // A track that failed while still active waits 500 ms, so a broken resource does not
            // spin the loop.
            if (!completed && active) {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException exception) {
                    if (!running) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
            // A track cut short by deactivation does not advance the index; the shuffle requested
            // on reactivation resets it anyway.
            if (completed || active) {
                trackIndex++;
            }
        }
    }

    private void shuffleTracks(List<String> playbackOrder, String previousTrack) {
        Collections.shuffle(playbackOrder, ThreadLocalRandom.current());
        // Stops the new order from opening with the track just played by swapping it with a random
        // later slot. For example, [A, B, C] after A becomes [B, A, C] or [C, B, A].
        if (playbackOrder.size() > 1 && playbackOrder.getFirst().equals(previousTrack)) {
            int swapIndex = ThreadLocalRandom.current().nextInt(1, playbackOrder.size());
            Collections.swap(playbackOrder, 0, swapIndex);
        }
    }

    private void waitUntilActive() {
        synchronized (stateLock) {
            // The loop guards against spurious wakeups and ends when the player is closed or made
            // active.
            while (running && !active) {
                try {
                    stateLock.wait();
                } catch (InterruptedException exception) {
                    if (!running) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }

    private boolean playTrack(String resourcePath) {
        SourceDataLine line = null;
        Bitstream bitstream = null;
        // The path is resolved against this class, and a missing resource throws into the catch
        // below, so the method returns false.
        try (InputStream resource = MenuMusicPlayer.class.getResourceAsStream(resourcePath)) {
            if (resource == null) {
                throw new IllegalStateException("Missing menu music resource: " + resourcePath);
            }

            bitstream = new Bitstream(new BufferedInputStream(resource));
            Decoder decoder = new Decoder();
            byte[] pcmBytes = new byte[8192];

            // The flags are checked before every frame, so deactivation or close stops decoding
            // within one frame.
            while (running && active) {
                Header header = bitstream.readFrame();
                // A null header means end of stream. The line is drained only if playback is still
                // wanted, and true marks the track as completed.
                if (header == null) {
                    if (line != null && running && active) {
                        line.drain();
                    }
                    return true;
                }

                try {
                    SampleBuffer decoded = (SampleBuffer) decoder.decodeFrame(header, bitstream);

                    // The line is opened lazily with the first frame's rate and channels as signed
                    // 16-bit little-endian, to match encodePcm. It is published in currentLine so
                    // other threads can close it.
                    if (line == null) {
                        AudioFormat format = new AudioFormat(
                            decoded.getSampleFrequency(),
                            16,
                            decoded.getChannelCount(),
                            true,
                            false
                        );
                        DataLine.Info lineInfo = new DataLine.Info(SourceDataLine.class, format);
                        line = (SourceDataLine) AudioSystem.getLine(lineInfo);
                        line.open(format, 32 * 1024);
                        currentLine = line;
                        line.start();
                    }

                    // Each short sample takes two bytes, and the buffer grows if a frame needs
                    // more than 8192.
                    int byteCount = decoded.getBufferLength() * 2;
                    if (pcmBytes.length < byteCount) {
                        pcmBytes = new byte[byteCount];
                    }
                    encodePcm(decoded.getBuffer(), decoded.getBufferLength(), pcmBytes);
                    line.write(pcmBytes, 0, byteCount);
                } finally {
                    // Freeing the frame in finally lets the bitstream move on even when decoding
                    // or writing throws.
                    bitstream.closeFrame();
                }
            }
        } catch (Exception exception) {
            // Errors are printed only while playback is still wanted, so exceptions caused by
            // closing the line on deactivation stay silent.
            if (running && active && !failureReported) {
                System.err.println("Voxel 2 menu music could not start.");
                exception.printStackTrace();
                failureReported = true;
            }
        } finally {
            if (bitstream != null) {
                try {
                    bitstream.close();
                } catch (Exception ignored) {
                }
            }
            // The finally also runs after the true return, so the line is closed on every exit.
            closeLine(line);
        }
        return false;
    }

    private void encodePcm(short[] samples, int sampleCount, byte[] destination) {
        // A gain of 0 to 1 keeps every result within 16 bits. For example, sample 1000 at 0.65
        // gives 650, written low byte 0x8A then high byte 0x02.
        double gain = muted ? 0.0 : volume;
        for (int index = 0; index < sampleCount; index++) {
            int sample = (int) Math.round(samples[index] * gain);
            destination[index * 2] = (byte) sample;
            destination[index * 2 + 1] = (byte) (sample >>> 8);
        }
    }

    private void closeCurrentLine() {
        closeLine(currentLine);
    }

    private void closeLine(SourceDataLine line) {
        if (line == null) {
            return;
        }
        // Clears currentLine only if it still refers to this line. Each step has its own try so
        // that a failing stop still lets flush and close run.
        if (currentLine == line) {
            currentLine = null;
        }
        try {
            line.stop();
        } catch (RuntimeException ignored) {
        }
        try {
            line.flush();
        } catch (RuntimeException ignored) {
        }
        try {
            line.close();
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    public synchronized void close() {
        // The flags are cleared before the notify and interrupt, so both the waiting thread and a
        // sleeping one see that they must exit. The join gives up after one second.
        running = false;
        active = false;
        closeCurrentLine();
        synchronized (stateLock) {
            stateLock.notifyAll();
        }
        if (playbackThread != null) {
            playbackThread.interrupt();
            try {
                playbackThread.join(1_000L);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
            playbackThread = null;
        }
    }
}
