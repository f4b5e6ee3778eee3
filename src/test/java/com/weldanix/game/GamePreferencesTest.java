/*
 * Round-trips the settings menu through settings.properties. The first test loads what a missing
 * file gives, changes one control on each settings tab by clicking fixed pixel positions on a 1280
 * by 720 screen, saves the menu's values, then loads them into fresh objects and expects each
 * change to come back. Key bindings are checked by behaviour, through a fresh Input. The second
 * test checks that a stored GPU renderer comes back as the CPU renderer. The load helper passes
 * the same defaults as VoxelGame and swaps the stored FPS cap for one the menu supports.
 */
package com.weldanix.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldanix.cosmetic.CapeWardrobe;
import com.weldanix.input.ControllerButton;
import com.weldanix.input.Input;
import com.weldanix.input.InputAction;
import com.weldanix.render.AssetPack;
import com.weldanix.render.BlockOutlineMode;
import com.weldanix.render.RendererBackend;
import com.weldanix.render.TexturePack;
import com.weldanix.ui.MenuAction;
import com.weldanix.ui.MenuUi;
import com.weldanix.world.WorldSettings;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GamePreferencesTest {
    /**
     * Screen size passed with every click; the click coordinates below assume this layout.
     */
    private static final int WIDTH = 1280;
    private static final int HEIGHT = 720;

    /**
     * A fresh directory for each test, so each starts without a settings file.
     */
    @TempDir
    Path directory;

    /**
     * Changes every settings tab stored in settings.properties through the menu's clicks, saves
     * them as VoxelGame does on Apply Settings and loads them as VoxelGame does on its next start.
     */
    @Test
    void settingsChangedInTheMenuComeBackAtTheNextStart() throws Exception {
        MenuUi menu = new MenuUi(new TexturePack(), new AssetPack());
        // The file does not exist yet, so before holds what load gives for a missing file.
        GamePreferences preferences = new GamePreferences(directory.resolve("settings.properties"));
        GamePreferences.Values before = load(preferences, menu);
        // Opens the settings screen on the loaded values, so each change below starts from them.
        menu.beginSettings(WorldSettings.devFlatWorld(), before.fpsCap(), before.blockOutlineMode(),
                before.shadowsEnabled(), before.fogEnabled(), before.rendererBackend(), before.particlesEnabled(),
                before.gameMusicVolume(), before.soundEffectsVolume(), 0.25, true, CapeWardrobe.empty(),
                before.keyBindings(), before.controllerBindings());

        // Video rows are 58 pixels apart from y 246, so row 2 is at y 362 and row 5 at y 536.
        click(menu, 917, 246 + 58 * 2);       // Video: FPS limit -
        click(menu, 942, 246 + 58 * 3);       // Video: shadows toggle
        click(menu, 942, 246 + 58 * 4);       // Video: fog toggle
        click(menu, 971, 246 + 58 * 5);       // Video: renderer +
        click(menu, 355, 242);                // Sounds tab
        // The music control reports UPDATE_SOUND_SETTINGS straight away.
        assertEquals(MenuAction.UPDATE_SOUND_SETTINGS, click(menu, 692, 246)); // music -
        click(menu, 355, 292);                // Interface tab
        click(menu, 971, 246);                // outline +
        click(menu, 355, 442);                // Gameplay tab
        click(menu, 942, 246 + 58 * 2);       // world particles toggle
        click(menu, 355, 342);                // Controls tab
        // Starts a rebind; the key captured next, I, becomes the Move Forward key.
        click(menu, 742, 283);                // rebind the first row, Move Forward
        assertTrue(menu.captureSettingsKeyBinding(KeyEvent.VK_I));
        click(menu, 752, 233);                // Controller page
        click(menu, 983, 283);                // South button +
        // Apply must report APPLY_SETTINGS before anything is saved.
        assertEquals(MenuAction.APPLY_SETTINGS, click(menu, 905, 591));

        // Every value comes from the menu except the two menu-music fields, which no tab here
        // changes and which stay as loaded.
        preferences.save(new GamePreferences.Values(menu.settingsFpsCap(), menu.settingsOutlineMode(),
                menu.settingsShadowsEnabled(), menu.settingsFogEnabled(), menu.settingsRendererBackend(),
                menu.settingsParticlesEnabled(), before.menuMusicMuted(), before.menuMusicVolume(),
                menu.settingsGameMusicVolume(), menu.settingsSoundEffectsVolume(),
                menu.settingsKeyBindings(), menu.settingsControllerBindings()));
        // New preferences and menu objects, so nothing carries over in memory from the first menu.
        GamePreferences.Values after = load(new GamePreferences(directory.resolve("settings.properties")),
                new MenuUi(new TexturePack(), new AssetPack()));

        // Each changed value must differ from what was loaded and, where the menu exposes it,
        // equal the menu's value.
        assertNotEquals(before.fpsCap(), after.fpsCap());
        assertEquals(menu.settingsFpsCap(), after.fpsCap());
        assertNotEquals(before.shadowsEnabled(), after.shadowsEnabled());
        assertNotEquals(before.fogEnabled(), after.fogEnabled());
        assertEquals(menu.settingsRendererBackend(), after.rendererBackend());
        assertNotEquals(before.rendererBackend(), after.rendererBackend());
        assertEquals(menu.settingsGameMusicVolume(), after.gameMusicVolume());
        assertNotEquals(before.gameMusicVolume(), after.gameMusicVolume());
        assertEquals(menu.settingsOutlineMode(), after.blockOutlineMode());
        assertNotEquals(before.blockOutlineMode(), after.blockOutlineMode());
        assertNotEquals(before.particlesEnabled(), after.particlesEnabled());
        // The action bound to the South controller button after the + click.
        assertEquals(menu.settingsControllerBindings().action(ControllerButton.SOUTH),
                after.controllerBindings().action(ControllerButton.SOUTH));
        assertNotEquals(before.controllerBindings().action(ControllerButton.SOUTH),
                after.controllerBindings().action(ControllerButton.SOUTH));
        // The rebound key moves the player forward in play.
        Input input = new Input();
        input.setKeyBindings(after.keyBindings());
        input.setKey(KeyEvent.VK_I, true);
        assertTrue(input.isDown(InputAction.MOVE_FORWARD));
    }

    @Test
    void gpuRendererFromAnOlderSettingsFileStartsOnCpu() throws Exception {
        // A file holding only a GPU renderer entry.
        Path file = Files.write(directory.resolve("settings.properties"), List.of("rendererBackend=GPU_OPENGL"));

        // Even with GPU_OPENGL passed as the default, the loaded renderer must be CPU_SOFTWARE.
        GamePreferences.Values values = new GamePreferences(file)
                .load(60, BlockOutlineMode.FULL_3D, true, RendererBackend.GPU_OPENGL, true);

        assertEquals(RendererBackend.CPU_SOFTWARE, values.rendererBackend());
    }

    /** Loads with the defaults VoxelGame passes and keeps the cap only if the menu offers it. */
    private static GamePreferences.Values load(GamePreferences preferences, MenuUi menu) {
        GamePreferences.Values values = preferences.load(
                menu.defaultFpsCap(), BlockOutlineMode.FULL_3D, true, RendererBackend.CPU_SOFTWARE, true);
        // Rebuilds the record field by field because only the cap changes; the order follows the
        // Values constructor.
        return new GamePreferences.Values(menu.supportedFpsCap(values.fpsCap()), values.blockOutlineMode(),
                values.shadowsEnabled(), values.fogEnabled(), values.rendererBackend(), values.particlesEnabled(),
                values.menuMusicMuted(), values.menuMusicVolume(), values.gameMusicVolume(),
                values.soundEffectsVolume(), values.keyBindings(), values.controllerBindings());
    }

    private static MenuAction click(MenuUi menu, int x, int y) {
        // Clicks on the SETTINGS screen at the fixed 1280 by 720 size.
        return menu.handleClick(GameScreen.SETTINGS, x, y, WIDTH, HEIGHT, true, true);
    }
}
