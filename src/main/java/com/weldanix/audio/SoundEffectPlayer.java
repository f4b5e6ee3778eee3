/*
 * Decodes MPEG audio classpath resources into in-memory 16-bit PCM with at least two channels and
 * plays them on demand with per-call gain and pan. Decoding runs on one daemon thread, and each
 * path's result is cached as a future in sounds, so preload and play share a single decode. Each
 * play then runs on a pool of six daemon threads, and each play opens its own SourceDataLine.
 * close marks the player closed, stops both executors and empties the cache.
 */
package com.weldanix.audio;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public final class SoundEffectPlayer implements AutoCloseable {
    /**
     * A single thread makes decodes run one at a time, in request order.
     */
    private final ExecutorService decoderWorker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "voxel-sound-decoder");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * At most six effects sound at once, and further requests wait in the pool's queue.
     */
    private final ExecutorService playbackWorkers = Executors.newFixedThreadPool(6, task -> {
        Thread thread = new Thread(task, "voxel-sound-effect");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * A failed decode stays cached as an exceptionally completed future, so every later play of
     * that path reports the error again.
     */
    private final Map<String, CompletableFuture<DecodedSound>> sounds = new ConcurrentHashMap<>();
    private volatile double volume = 0.8;
    private volatile boolean closed;

    public SoundEffectPlayer(List<String> resources) {
        if (resources == null) {
            return;
        }
        for (String resource : resources) {
            preload(resource);
        }
    }

    public void setVolume(double volume) {
        this.volume = clamp(volume);
    }

    public void preload(String resourcePath) {
        // Ignored after close and for null or blank paths.
        if (closed || resourcePath == null || resourcePath.isBlank()) {
            return;
        }
        sounds.computeIfAbsent(resourcePath, path ->
            CompletableFuture.supplyAsync(() -> decode(path), decoderWorker)
        );
    }

    public void play(String resourcePath, double gain) {
        play(resourcePath, gain, 0.0);
    }

    public void play(String resourcePath, double gain, double pan) {
        // A gain of zero or less returns before any decode is started.
        if (closed || gain <= 0.0 || resourcePath == null || resourcePath.isBlank()) {
            return;
        }
        CompletableFuture<DecodedSound> sound = sounds.computeIfAbsent(resourcePath, path ->
            CompletableFuture.supplyAsync(() -> decode(path), decoderWorker)
        );
        // Pan is clamped to -1 to 1. Positive values turn down the left channel and negative
        // values turn down the right.
        double safePan = Math.max(-1.0, Math.min(1.0, pan));
        // Playback waits for the decode and then runs on the pool. A failed decode prints one line
        // per call.
        sound.thenAcceptAsync(decoded -> playDecoded(decoded, gain, safePan), playbackWorkers)
            .exceptionally(exception -> {
                System.err.println("Voxel 2 could not play sound effect: " + resourcePath);
                return null;
            });
    }

    private DecodedSound decode(String resourcePath) {
        try (InputStream resource = SoundEffectPlayer.class.getResourceAsStream(resourcePath)) {
            if (resource == null) {
                throw new IllegalStateException("Missing sound effect resource: " + resourcePath);
            }

            Bitstream bitstream = new Bitstream(new BufferedInputStream(resource));
            Decoder decoder = new Decoder();
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            AudioFormat format = null;
            try {
                Header header;
                while ((header = bitstream.readFrame()) != null) {
                    try {
                        SampleBuffer decoded = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                        // The format is fixed by the first frame and forced to at least two
                        // channels. Mono samples are written twice (s, s), so every decoded sound
                        // has a left and right channel that pan can act on.
                        if (format == null) {
                            format = new AudioFormat(
                                decoded.getSampleFrequency(),
                                16,
                                Math.max(2, decoded.getChannelCount()),
                                true,
                                false
                            );
                        }
                        short[] samples = decoded.getBuffer();
                        if (decoded.getChannelCount() == 1) {
                            for (int index = 0; index < decoded.getBufferLength(); index++) {
                                writePcmSample(pcm, samples[index]);
                                writePcmSample(pcm, samples[index]);
                            }
                        } else {
                            for (int index = 0; index < decoded.getBufferLength(); index++) {
                                writePcmSample(pcm, samples[index]);
                            }
                        }
                    } finally {
                        bitstream.closeFrame();
                    }
                }
            } finally {
                bitstream.close();
            }

            // A stream with no frames is rejected, and every failure is rethrown with the path,
            // which fails the cached future.
            if (format == null || pcm.size() == 0) {
                throw new IllegalStateException("Sound effect contains no audio: " + resourcePath);
            }
            return new DecodedSound(format, pcm.toByteArray());
        } catch (Exception exception) {
            throw new IllegalStateException("Could not decode sound effect: " + resourcePath, exception);
        }
    }

    private static void writePcmSample(ByteArrayOutputStream output, short sample) {
        // Low byte first, matching the little-endian format declared above.
        output.write(sample & 0xff);
        output.write((sample >>> 8) & 0xff);
    }

    private void playDecoded(DecodedSound sound, double localGain, double pan) {
        if (closed) {
            return;
        }
        // Combines the clamped per-call gain with the player volume; for example, 0.5 × 0.8 gives
        // 0.4.
        double appliedGain = clamp(localGain) * volume;
        if (appliedGain <= 0.0) {
            return;
        }
        SourceDataLine line = null;
        try {
            DataLine.Info info = new DataLine.Info(SourceDataLine.class, sound.format());
            line = (SourceDataLine) AudioSystem.getLine(info);
            line.open(sound.format(), 16 * 1024);
            line.start();

            byte[] source = sound.pcm();
            byte[] adjusted = new byte[Math.min(8 * 1024, source.length)];
            // Copies at most 8 KiB at a time, trimmed to whole frames so that channel counting in
            // applyGain starts on the left channel in every chunk. The closed check stops long
            // sounds partway through.
            for (int offset = 0; !closed && offset < source.length; ) {
                int count = Math.min(adjusted.length, source.length - offset);
                int frameSize = sound.format().getFrameSize();
                count -= count % frameSize;
                applyGain(source, offset, adjusted, count, appliedGain, pan, sound.format().getChannels());
                line.write(adjusted, 0, count);
                offset += count;
            }
            // Drains only while open, so close does not wait for the buffered audio.
            if (!closed) {
                line.drain();
            }
        } catch (Exception exception) {
            if (!closed) {
                System.err.println("Voxel 2 sound output is unavailable.");
            }
        } finally {
            if (line != null) {
                // The line is stopped and closed on every exit, including a failed open.
                line.stop();
                line.close();
            }
        }
    }

    private static void applyGain(
        byte[] source,
        int sourceOffset,
        byte[] destination,
        int byteCount,
        double gain,
        double pan,
        int channels
    ) {
        // Linear pan, for example pan 0.5: left gets half the gain and right the full gain; pan -1
        // silences the right.
        double leftGain = gain * (pan > 0.0 ? 1.0 - pan : 1.0);
        double rightGain = gain * (pan < 0.0 ? 1.0 + pan : 1.0);
        for (int index = 0; index < byteCount; index += 2) {
            int low = source[sourceOffset + index] & 0xff;
            int high = source[sourceOffset + index + 1];
            // The high byte is sign-extended from byte to int, so the rebuilt sample keeps its
            // sign.
            short sample = (short) (low | (high << 8));
            // The channel comes from the sample index: 0 is left, 1 is right, and any further
            // channels get the plain gain.
            int channel = (index / 2) % channels;
            double channelGain = channels < 2
                ? gain
                : channel == 0 ? leftGain : channel == 1 ? rightGain : gain;
            int adjusted = (int) Math.round(sample * channelGain);
            // Keeps the value within the signed 16-bit range before it is split into two bytes.
            adjusted = Math.max(-32768, Math.min(32767, adjusted));
            destination[index] = (byte) adjusted;
            destination[index + 1] = (byte) (adjusted >>> 8);
        }
    }

    private static double clamp(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    @Override
    public void close() {
        // The closed flag is checked by preload, play and the copy loop in playDecoded, and
        // shutdownNow interrupts decodes and playbacks that are running.
        closed = true;
        decoderWorker.shutdownNow();
        playbackWorkers.shutdownNow();
        sounds.clear();
    }

    /**
     * Holds the output format together with the whole decoded PCM, shared by every play of the
     * same path.
     */
    private record DecodedSound(AudioFormat format, byte[] pcm) {
    }
}
