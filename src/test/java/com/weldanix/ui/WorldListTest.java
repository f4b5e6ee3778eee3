/*
 * Builds two saved worlds in a temporary directory, loads their list into a menu, and clicks
 * through selecting, playing, editing and deleting. The menu only reports a MenuAction for each
 * click. The test then acts the way the game would: it calls beginEditWorld, writes the edit or
 * deletion through the repository, and refreshes the menu with setWorlds so that selectedWorld
 * reflects what is on disk.
 */
package com.weldanix.ui;

import com.weldanix.game.GameScreen;
import com.weldanix.render.AssetPack;
import com.weldanix.render.TexturePack;
import com.weldanix.world.WorldInfo;
import com.weldanix.world.WorldRepository;
import com.weldanix.world.WorldSettings;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Canvas;
import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Saved worlds are picked, edited and deleted from the Load World list by clicks at 1280x720.
 */
class WorldListTest {
    private static final int WIDTH = 1280;
    private static final int HEIGHT = 720;
    // Load World panel 780x570 at x 250, y 75: rows from y 155, 61 px apart; buttons at y 575.
    private static final int BUTTON_Y = 597;

    @TempDir
    Path root;

    @Test
    void worldIsPlayedEditedAndDeletedFromTheList() throws Exception {
        WorldRepository repository = new WorldRepository(root);
        WorldInfo keep = repository.create(WorldSettings.devFlatWorld().withName("Keep").withSeed(11L));
        // Keeps the two creations apart in time so the newest-first order, with "Other" on top, is
        // fixed.
        Thread.sleep(5);
        repository.create(WorldSettings.devFlatWorld().withName("Other")
                .withGameMode(WorldSettings.GameMode.SURVIVAL).withSeed(22L));
        MenuUi menu = new MenuUi(new TexturePack(), new AssetPack());
        menu.setWorlds(repository.listWorlds());
        menu.beginLoadWorlds();

        // The newest world is listed first; the second row is "Keep".
        assertEquals(MenuAction.NONE, clickLoadWorldScreen(menu, 640, 155 + 61 + 27));
        assertEquals(keep.id(), menu.selectedWorld().id());
        assertEquals(MenuAction.LOAD_SELECTED_WORLD, clickLoadWorldScreen(menu, 378, BUTTON_Y));

        assertEquals(MenuAction.OPEN_EDIT_WORLD, clickLoadWorldScreen(menu, 536, BUTTON_Y));
        // OPEN_EDIT_WORLD does not switch the menu by itself; the edit draft starts only after
        // this call.
        menu.beginEditWorld(menu.selectedWorld());
        // The typed '2' is appended to the name field, giving "Keep2".
        menu.handleKeyTyped(GameScreen.EDIT_WORLD, new KeyEvent(new Canvas(), KeyEvent.KEY_TYPED, 0, 0,
                KeyEvent.VK_UNDEFINED, '2'));
        // Edit panel 700x560 at x 290, y 80: the render distance row is row 3, Save at y 568.
        assertEquals(MenuAction.NONE, menu.handleClick(GameScreen.EDIT_WORLD, 911, 80 + 92 + 3 * 45 + 24,
                WIDTH, HEIGHT, true, true));
        assertEquals(MenuAction.SAVE_WORLD_EDIT, menu.handleClick(GameScreen.EDIT_WORLD, 845, 591,
                WIDTH, HEIGHT, true, true));
        // The menu holds only a draft, so the repository has to write it before the refreshed list
        // shows the new name and distance.
        repository.update(menu.editWorldId(), menu.editDraft());
        menu.setWorlds(repository.listWorlds());
        WorldSettings edited = menu.selectedWorld().settings();
        assertEquals("Keep2", edited.name());
        assertEquals(7, edited.renderDistanceChunks());
        // Editing the name and render distance leaves the seed untouched.
        assertEquals(11L, edited.seed());

        // Delete takes a second, confirming click.
        assertEquals(MenuAction.NONE, clickLoadWorldScreen(menu, 691, BUTTON_Y));
        assertEquals(MenuAction.DELETE_SELECTED_WORLD, clickLoadWorldScreen(menu, 691, BUTTON_Y));
        repository.delete(menu.selectedWorld().id());
        menu.setWorlds(repository.listWorlds());
        List<WorldInfo> left = repository.listWorlds();
        assertEquals(1, left.size());
        assertEquals("Other", left.get(0).settings().name());
        // After the selected world is removed and the list refreshed, the selection falls to the
        // one world left.
        assertEquals("Other", menu.selectedWorld().settings().name());
    }

    private static MenuAction clickLoadWorldScreen(MenuUi menu, int x, int y) {
        return menu.handleClick(GameScreen.LOAD_WORLD, x, y, WIDTH, HEIGHT, false, true);
    }
}
