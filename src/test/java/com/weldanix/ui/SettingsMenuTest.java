/*
 * Drives the settings screen of a menu only through simulated clicks at fixed points in a 1280x720
 * window, then reads back the draft settings and the chosen cape. Each menu comes from
 * settingsMenu and gets its clicks through click, which always targets the SETTINGS screen, so a
 * tab click has to come before the row clicks on that tab. The test checks that host toggles
 * change only for the world owner, that the day length stays fixed in survival, and that a cape
 * missing from the wardrobe cannot be equipped.
 */
package com.weldanix.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.weldanix.cosmetic.CapeType;
import com.weldanix.cosmetic.CapeWardrobe;
import com.weldanix.game.GameScreen;
import com.weldanix.input.ControllerBindings;
import com.weldanix.input.KeyBindings;
import com.weldanix.render.AssetPack;
import com.weldanix.render.BlockOutlineMode;
import com.weldanix.render.RendererBackend;
import com.weldanix.render.TexturePack;
import com.weldanix.world.WorldSettings;
import java.util.List;
import org.junit.jupiter.api.Test;

class SettingsMenuTest {
    // Settings panel in a 1280x720 window: tabs at x 355, rows 58 px apart, row buttons at the right.
    private static final int GAMEPLAY_TAB_Y = 442;
    /**
     * Tab y values are the centres of the left-column tab buttons at x 355.
     */
    private static final int WORLD_TAB_Y = 392;
    private static final int CAPES_TAB_Y = 542;

    @Test
    void hostRulesSurvivalClockAndUnownedCapesIgnoreClicks() {
        WorldSettings creative = WorldSettings.devFlatWorld();
        WorldSettings survival = creative.withGameMode(WorldSettings.GameMode.SURVIVAL);
        MenuUi owner = settingsMenu(creative, true);
        MenuUi guest = settingsMenu(creative, false);
        // Both menus get the same clicks, so any difference in their drafts comes only from the
        // worldOwner flag.
        for (MenuUi menu : List.of(owner, guest)) {
            click(menu, 355, GAMEPLAY_TAB_Y);
            click(menu, 942, 246);            // Items on Death toggle
            click(menu, 942, 304);            // Can Use Cheats toggle
        }
        assertNotEquals(creative.keepInventoryOnDeath(), owner.settingsDraft().keepInventoryOnDeath());
        assertNotEquals(creative.canUseCheats(), owner.settingsDraft().canUseCheats());
        assertEquals(creative.keepInventoryOnDeath(), guest.settingsDraft().keepInventoryOnDeath());
        assertEquals(creative.canUseCheats(), guest.settingsDraft().canUseCheats());

        // The creative owner menu is reused here, so its draft already carries the gameplay
        // toggles flipped above.
        MenuUi survivalOwner = settingsMenu(survival, true);
        for (MenuUi menu : List.of(owner, survivalOwner)) {
            click(menu, 355, WORLD_TAB_Y);
            click(menu, 971, 304);            // Day Length +
        }
        assertNotEquals(creative.dayLengthMinutes(), owner.settingsDraft().dayLengthMinutes());
        // In survival the day length + click leaves the draft at the world's own value.
        assertEquals(survival.dayLengthMinutes(), survivalOwner.settingsDraft().dayLengthMinutes());

        click(owner, 355, CAPES_TAB_Y);
        // The wardrobe owns only FOUNDER and starts with NONE equipped, so the cape after NONE is
        // not owned.
        click(owner, 865, 329);               // next cape: Voxel Staff, not owned
        click(owner, 742, 540);               // equip
        // Equip on an unowned cape keeps NONE.
        assertEquals(CapeType.NONE, owner.settingsCape());
        click(owner, 865, 329);               // next cape: Founder, owned
        click(owner, 742, 540);
        assertEquals(CapeType.FOUNDER, owner.settingsCape());
    }

    private static MenuUi settingsMenu(WorldSettings world, boolean worldOwner) {
        MenuUi menu = new MenuUi(new TexturePack(), new AssetPack());
        // Apart from the world, the owner flag and a wardrobe holding only FOUNDER with NONE worn,
        // these arguments are fixed values that the test never checks.
        menu.beginSettings(world, 60, BlockOutlineMode.FULL_3D, true, true, RendererBackend.CPU_SOFTWARE, true,
                0.55, 0.8, 0.25, worldOwner, new CapeWardrobe(List.of(CapeType.FOUNDER), CapeType.NONE),
                KeyBindings.defaults(), ControllerBindings.defaults());
        return menu;
    }

    private static void click(MenuUi menu, int x, int y) {
        menu.handleClick(GameScreen.SETTINGS, x, y, 1280, 720, true, true);
    }
}
