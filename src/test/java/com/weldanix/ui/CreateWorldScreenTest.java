/*
 * Fills in the Create World form at 1280x720 by clicking screen coordinates and typing keys. It
 * then saves the draft through WorldRepository, reads it back, and checks every field. Last, it
 * runs a Player for half a second to show spawn lands on solid ground. Click positions come from
 * the panel layout in the field comment, so they must change if the layout changes.
 */
package com.weldanix.ui;

import com.weldanix.game.GameScreen;
import com.weldanix.game.Player;
import com.weldanix.input.Input;
import com.weldanix.math.Vec3;
import com.weldanix.render.AssetPack;
import com.weldanix.render.TexturePack;
import com.weldanix.world.World;
import com.weldanix.world.WorldInfo;
import com.weldanix.world.WorldRepository;
import com.weldanix.world.WorldSettings;
import com.weldanix.world.WorldStorage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Canvas;
import java.awt.event.KeyEvent;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Create World form, filled in by clicks and keys at 1280x720, creates a world whose
 * world.properties keeps every field, and play starts on the ground at spawn.
 */
class CreateWorldScreenTest {
    private static final int WIDTH = 1280;
    private static final int HEIGHT = 720;
    // The create panel is 700x660, centred: x 290, y 30. Rows start at y 30 + 92 and are 45 px apart.
    private static final int TOGGLE_X = 882;
    private static final int MINUS_X = 857;
    private static final int PLUS_X = 911;
    private final Canvas source = new Canvas();

    @TempDir
    Path root;

    @Test
    void createdWorldKeepsEveryFieldOfTheFormAndStartsAtSpawn() throws Exception {
        MenuUi menu = new MenuUi(new TexturePack(), new AssetPack());
        menu.beginCreateWorld();
        // Backspace is pressed once for each of the 9 characters of the default name, New World,
        // which empties the field before Quarry is typed.
        for (int i = 0; i < "New World".length(); i++) {
            menu.handleKeyPressed(GameScreen.CREATE_WORLD, new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, 0,
                    KeyEvent.VK_BACK_SPACE, KeyEvent.CHAR_UNDEFINED));
        }
        type(menu, "Quarry");
        click(menu, TOGGLE_X, 1);          // Creative -> Survival
        click(menu, TOGGLE_X, 2);          // FLAT -> GENERATED
        click(menu, PLUS_X, 3);            // render 6 -> 7
        click(menu, PLUS_X, 4);            // load 10 -> 11
        click(menu, PLUS_X, 5);            // Small -> Medium radius
        click(menu, 640, 6);               // seed field
        type(menu, "-4242");
        click(menu, MINUS_X, 7);           // sea level 62 -> 61
        click(menu, PLUS_X, 8);            // Regular -> Large biomes
        click(menu, PLUS_X, 9);            // terrain 100 -> 110 %
        // The point 845,641 is the create button, which returns START_WORLD rather than NONE.
        assertEquals(MenuAction.START_WORLD, menu.handleClick(GameScreen.CREATE_WORLD, 845, 641, WIDTH, HEIGHT, false, true));

        WorldRepository repository = new WorldRepository(root);
        // The draft is written by create and read again through storage, so the assertions check
        // what was saved, not the form's memory.
        WorldInfo created = repository.create(menu.worldDraft());
        WorldStorage storage = repository.open(created.id());
        WorldSettings stored = storage.readInfo().settings();
        assertEquals("Quarry", stored.name());
        assertEquals(WorldSettings.GameMode.SURVIVAL, stored.gameMode());
        assertEquals(WorldSettings.WorldType.GENERATED, stored.worldType());
        assertEquals(7, stored.renderDistanceChunks());
        assertEquals(11, stored.loadDistanceChunks());
        assertEquals(WorldSettings.MEDIUM_WORLD_RADIUS, stored.worldRadiusBlocks());
        assertEquals(-4242L, stored.seed());
        assertEquals(61, stored.seaLevel());
        assertEquals(WorldSettings.LARGE_BIOME_SIZE, stored.biomeSize());
        assertEquals(110, stored.terrainScalePercent());

        World world = new World(stored, storage);
        try {
            int surface = world.surfaceHeightAt(0, 0);
            // Chunks within radius 1 of spawn are loaded so the block under the player exists
            // before physics runs.
            world.primeChunks(new Vec3(0.5, surface + 1, 0.5), 1);
            Player player = new Player(0.5, surface + 1.01, 0.5);
            // Thirty steps of 1/60 s, with no input, give gravity half a second to set the player
            // down from 0.01 above the block top.
            for (int step = 0; step < 30; step++) {
                player.update(1.0 / 60.0, new Input(), world);
            }
            assertEquals(surface + 1.0, player.y(), 0.01, "the player stands on the spawn column");
            assertTrue(world.getBlock(0, surface, 0).solid());
        } finally {
            // The world is closed in finally so an assertion failure still releases it.
            world.close();
        }
    }

    private static void click(MenuUi menu, int x, int row) {
        // The y position is the middle of the row. For example, row 1 gives 30 + 92 + 45 + 24 =
        // 191. Every field click must return NONE.
        assertEquals(MenuAction.NONE, menu.handleClick(GameScreen.CREATE_WORLD, x, 30 + 92 + row * 45 + 24,
                WIDTH, HEIGHT, false, true));
    }

    private void type(MenuUi menu, String text) {
        for (char character : text.toCharArray()) {
            menu.handleKeyTyped(GameScreen.CREATE_WORLD, new KeyEvent(source, KeyEvent.KEY_TYPED, 0, 0,
                    KeyEvent.VK_UNDEFINED, character));
        }
    }
}
