/*
 * Saves the game's settings as a Java properties file and reads them back into a Values record.
 * load uses defaults for a missing or unreadable file and for any key that is absent or fails to
 * parse; it prints read errors instead of throwing them. save writes every field plus both binding
 * sets and passes IOExceptions to its caller. save stamps the renderer compatibility revision that
 * load checks, so a saved file keeps GPU_OPENGL only if it carries the current revision.
 */
package com.weldanix.game;

import com.weldanix.input.ControllerBindings;
import com.weldanix.input.KeyBindings;
import com.weldanix.render.BlockOutlineMode;
import com.weldanix.render.RendererBackend;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

public final class GamePreferences {
    /**
     * load and save share these keys; renaming one makes values saved under the old key read as
     * missing, so they fall back to defaults.
     */
    private static final String FPS_CAP_KEY = "fpsCap";
    private static final String BLOCK_OUTLINE_KEY = "blockOutline";
    private static final String SHADOWS_KEY = "shadows";
    private static final String FOG_KEY = "fog";
    private static final String RENDERER_BACKEND_KEY = "rendererBackend";
    private static final String PARTICLES_KEY = "particles";
    private static final String MENU_MUSIC_MUTED_KEY = "menuMusicMuted";
    private static final String MENU_MUSIC_VOLUME_KEY = "menuMusicVolume";
    private static final String GAME_MUSIC_VOLUME_KEY = "gameMusicVolume";
    private static final String SOUND_EFFECTS_VOLUME_KEY = "soundEffectsVolume";
    private static final String RENDERER_COMPATIBILITY_REVISION_KEY = "rendererCompatibilityRevision";
    /**
     * Raising this makes every file saved under a lower number, or without the key, load
     * GPU_OPENGL as CPU_SOFTWARE until save rewrites the file.
     */
    private static final int RENDERER_COMPATIBILITY_REVISION = 1;

    private final Path file;

    public GamePreferences(Path file) {
        // The path is made absolute, so a bare file name still has a parent directory for save to
        // create and for the temporary sibling.
        this.file = file.toAbsolutePath().normalize();
    }

    public Values load(int defaultFpsCap, BlockOutlineMode defaultOutlineMode) {
        // Default shadows and particles are on and the requested backend is GPU_OPENGL, which the
        // revision check can still lower when a file exists.
        return load(defaultFpsCap, defaultOutlineMode, true, RendererBackend.GPU_OPENGL, true);
    }

    public Values load(
            int defaultFpsCap,
            BlockOutlineMode defaultOutlineMode,
            boolean defaultShadowsEnabled,
            RendererBackend defaultRendererBackend,
            boolean defaultParticlesEnabled) {
        // A missing file, or a directory at the path, yields all defaults and skips the revision
        // downgrade, so a first run keeps the requested backend.
        if (!Files.isRegularFile(file)) {
            return new Values(
                    defaultFpsCap,
                    defaultOutlineMode,
                    defaultShadowsEnabled,
                    true,
                    defaultRendererBackend,
                    defaultParticlesEnabled,
                    false,
                    0.65,
                    0.55,
                    0.8,
                    KeyBindings.defaults(),
                    ControllerBindings.defaults());
        }
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(file)) {
            properties.load(input);
        } catch (IOException exception) {
            // Read errors give the same defaults as a missing file and discard anything partly
            // read.
            exception.printStackTrace();
            return new Values(
                    defaultFpsCap,
                    defaultOutlineMode,
                    defaultShadowsEnabled,
                    true,
                    defaultRendererBackend,
                    defaultParticlesEnabled,
                    false,
                    0.65,
                    0.55,
                    0.8,
                    KeyBindings.defaults(),
                    ControllerBindings.defaults());
        }
        // Both binding sets start from their defaults and read their keys from the same Properties
        // object as the scalar settings.
        KeyBindings keyBindings = KeyBindings.defaults();
        keyBindings.load(properties);
        ControllerBindings controllerBindings = ControllerBindings.defaults();
        controllerBindings.load(properties);
        RendererBackend rendererBackend = parseRendererBackend(
                properties.getProperty(RENDERER_BACKEND_KEY),
                defaultRendererBackend);
        // Settings saved before the current compatibility revision fall back to the software renderer.
        if (rendererBackend == RendererBackend.GPU_OPENGL
                && parseInt(properties.getProperty(RENDERER_COMPATIBILITY_REVISION_KEY), 0)
                < RENDERER_COMPATIBILITY_REVISION) {
            // For example, a file with rendererBackend=GPU_OPENGL and no revision key parses the
            // revision as 0; since 0 < 1, the backend becomes CPU_SOFTWARE. With revision 1 it
            // stays GPU_OPENGL, and CPU_SOFTWARE is never changed.
            rendererBackend = RendererBackend.CPU_SOFTWARE;
        }
        // Fog defaults to true and muting to false whatever the arguments are. A key that is
        // present but holds any text other than a case-insensitive "true" reads as false, not as
        // its default.
        return new Values(
                parseInt(properties.getProperty(FPS_CAP_KEY), defaultFpsCap),
                parseOutlineMode(properties.getProperty(BLOCK_OUTLINE_KEY), defaultOutlineMode),
                Boolean.parseBoolean(properties.getProperty(
                        SHADOWS_KEY,
                        Boolean.toString(defaultShadowsEnabled))),
                Boolean.parseBoolean(properties.getProperty(FOG_KEY, "true")),
                rendererBackend,
                Boolean.parseBoolean(properties.getProperty(
                        PARTICLES_KEY,
                        Boolean.toString(defaultParticlesEnabled))),
                Boolean.parseBoolean(properties.getProperty(MENU_MUSIC_MUTED_KEY, "false")),
                parseVolume(properties.getProperty(MENU_MUSIC_VOLUME_KEY), 0.65),
                parseVolume(properties.getProperty(GAME_MUSIC_VOLUME_KEY), 0.55),
                parseVolume(properties.getProperty(SOUND_EFFECTS_VOLUME_KEY), 0.8),
                keyBindings,
                controllerBindings);
    }

    /**
     * A fresh Properties is built here, so old keys that neither this method nor the bindings'
     * save methods write are dropped from the file.
     */
    public void save(Values values) throws IOException {
        Properties properties = new Properties();
        properties.setProperty(FPS_CAP_KEY, Integer.toString(values.fpsCap()));
        properties.setProperty(BLOCK_OUTLINE_KEY, values.blockOutlineMode().name());
        properties.setProperty(SHADOWS_KEY, Boolean.toString(values.shadowsEnabled()));
        properties.setProperty(FOG_KEY, Boolean.toString(values.fogEnabled()));
        properties.setProperty(RENDERER_BACKEND_KEY, values.rendererBackend().name());
        properties.setProperty(
                RENDERER_COMPATIBILITY_REVISION_KEY,
                Integer.toString(RENDERER_COMPATIBILITY_REVISION));
        properties.setProperty(PARTICLES_KEY, Boolean.toString(values.particlesEnabled()));
        properties.setProperty(MENU_MUSIC_MUTED_KEY, Boolean.toString(values.menuMusicMuted()));
        properties.setProperty(MENU_MUSIC_VOLUME_KEY, Double.toString(values.menuMusicVolume()));
        properties.setProperty(GAME_MUSIC_VOLUME_KEY, Double.toString(values.gameMusicVolume()));
        properties.setProperty(SOUND_EFFECTS_VOLUME_KEY,
                Double.toString(values.soundEffectsVolume()));
        values.keyBindings().save(properties);
        values.controllerBindings().save(properties);
        // Files.newOutputStream does not create missing directories, so they must exist before the
        // temporary file is opened.
        Files.createDirectories(file.getParent());
        // Writing to a sibling such as settings.properties.tmp first leaves the real file intact
        // if writing fails midway.
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        try (OutputStream output = Files.newOutputStream(temporary)) {
            properties.store(output, "Voxel 2 application settings");
        }
        // With an atomic replace, a reader sees either the old file or the new one, never a
        // half-written one.
        try {
            Files.move(
                    temporary,
                    file,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            // Where atomic moves are unsupported, a plain replacing move still overwrites the old
            // file but loses that guarantee.
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Missing or non-numeric text gives the fallback; any integer, including zero or a negative
     * number, is returned as it is.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException | NullPointerException ignored) {
            return fallback;
        }
    }

    /**
     * The text must match the constant name exactly, as save writes it; other case, an unknown
     * name or a missing key gives the fallback.
     */
    private static BlockOutlineMode parseOutlineMode(String value, BlockOutlineMode fallback) {
        try {
            return BlockOutlineMode.valueOf(value);
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return fallback;
        }
    }

    private static RendererBackend parseRendererBackend(String value, RendererBackend fallback) {
        try {
            return RendererBackend.valueOf(value);
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return fallback;
        }
    }

    /**
     * A parsed number is clamped into 0..1, so 1.7 gives 1.0, -0.2 gives 0.0 and 0.4 stays 0.4.
     * Missing or unparsable text gives the fallback.
     */
    private static double parseVolume(String value, double fallback) {
        try {
            return Math.max(0.0, Math.min(1.0, Double.parseDouble(value)));
        } catch (NumberFormatException | NullPointerException ignored) {
            return fallback;
        }
    }

    public record Values(
            int fpsCap,
            BlockOutlineMode blockOutlineMode,
            boolean shadowsEnabled,
            boolean fogEnabled,
            RendererBackend rendererBackend,
            boolean particlesEnabled,
            boolean menuMusicMuted,
            double menuMusicVolume,
            double gameMusicVolume,
            double soundEffectsVolume,
            KeyBindings keyBindings,
            ControllerBindings controllerBindings) {

        /**
         * This runs for every construction, so volumes built directly are clamped too, for example
         * 1.5 to 1.0.
         */
        public Values {
            menuMusicVolume = Math.max(0.0, Math.min(1.0, menuMusicVolume));
            gameMusicVolume = Math.max(0.0, Math.min(1.0, gameMusicVolume));
            soundEffectsVolume = Math.max(0.0, Math.min(1.0, soundEffectsVolume));
            // Null bindings are replaced with defaults; otherwise the record stores the result of
            // calling copy() on the argument.
            keyBindings = keyBindings == null ? KeyBindings.defaults() : keyBindings.copy();
            controllerBindings = controllerBindings == null
                    ? ControllerBindings.defaults()
                    : controllerBindings.copy();
        }

        /**
         * Audio is left unmuted at 0.65, 0.55 and 0.8 with default bindings, the same values load
         * uses when no file exists.
         */
        public Values(
                int fpsCap,
                BlockOutlineMode blockOutlineMode,
                boolean shadowsEnabled,
                boolean fogEnabled,
                RendererBackend rendererBackend,
                boolean particlesEnabled) {
            this(
                    fpsCap,
                    blockOutlineMode,
                    shadowsEnabled,
                    fogEnabled,
                    rendererBackend,
                    particlesEnabled,
                    false,
                    0.65,
                    0.55,
                    0.8,
                    KeyBindings.defaults(),
                    ControllerBindings.defaults());
        }
    }
}
