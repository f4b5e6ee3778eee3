/*
 * The first test sets up survival state and saves it in the quit-to-menu order: player, survival
 * inventory, hotbar, then close. It then opens a fresh World on the same storage and compares
 * every piece. The chest, rift and day phase are never saved by hand, so they come back only
 * through close. The second test appends a malformed line to the entities file and checks that
 * opening and closing the world leaves the file byte for byte as it was.
 */
package com.weldanix.world;

import com.weldanix.game.Player;
import com.weldanix.item.ItemRegistry;
import com.weldanix.math.Vec3;
import com.weldanix.render.AssetPack;
import com.weldanix.render.SkinRenderer;
import com.weldanix.ui.Inventory;
import com.weldanix.ui.SurvivalInventory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * What quitting to the menu saves (player, inventories, containers, rifts, world time) comes
 * back when the world is loaded again.
 */
class SaveRestoreTest {
    @TempDir
    Path root;

    @Test
    void playerInventoriesContainerRiftAndTimeComeBackOnLoad() throws Exception {
        WorldRepository repository = new WorldRepository(root);
        WorldSettings settings = WorldSettings.devFlatWorld().withName("Saved").withFlatSurfaceY(4)
                .withGameMode(WorldSettings.GameMode.SURVIVAL);
        String id = repository.create(settings).id();
        SkinRenderer skin = new SkinRenderer(new AssetPack().defaultSkin());

        WorldStorage created = repository.open(id);
        World world = new World(created.readInfo().settings(), created);
        world.primeChunks(new Vec3(2, 5, 2), 1);
        // The restored values checked below are x 3.5, z -2.5, yaw 90, health 13, hunger 9, level
        // 2 and exhaustion 1.5.
        Player player = Player.fromSaved(new SavedPlayer(3.5, 5.0, -2.5, 90.0, -10.0, 13, 9, 2, 0.5, 1.5, 0.0));
        SurvivalInventory survival = new SurvivalInventory(skin);
        survival.addUpTo(ItemRegistry.find(ItemRegistry.STONE_PICKAXE_ID).orElseThrow(), 1);
        // The pickaxe is the selected tool here, so it takes the 7 damage; 153 remain later, which
        // gives a maximum of 160.
        survival.damageSelectedTool(7);
        survival.addUpTo(ItemRegistry.forBlock(BlockType.DIRT).orElseThrow(), 40);
        // The selected slots differ from the defaults, so the snapshot comparisons also cover
        // selection.
        survival.selectSlot(1);
        Inventory hotbar = new Inventory(skin);
        hotbar.selectSlot(2);
        assertTrue(world.setBlock(2, 5, 2, BlockType.CHEST));
        // A mutable copy is made so slot 4 can be replaced.
        List<SavedItemStack> chestSlots = new ArrayList<>(world.containerSnapshot(2, 5, 2).orElseThrow().slots());
        chestSlots.set(4, new SavedItemStack(ItemRegistry.COAL_ID, 12));
        assertTrue(world.updateContainer(new BlockContainerSnapshot(new BlockPosition(2, 5, 2), ContainerType.CHEST,
                chestSlots, 0.0, 0.0, 0.0)));
        RiftSnapshot rift = world.spawnRiftAt(6.5, 5.0, 6.5, null);
        world.setDayPhase(0.4);
        // Quit to menu: player and inventory are written, then the world closes.
        world.savePlayer(player.snapshot());
        world.saveSurvivalInventory(survival.snapshot());
        world.saveHotbar(hotbar.snapshot());
        // No saveModifiedChunks call is made, so the chest, the rift and the day phase below must
        // all be written by close.
        world.close();

        WorldStorage storage = repository.open(id);
        World loaded = new World(storage.readInfo().settings(), storage);
        try {
            // Chunks are loaded before the chest block and its contents are read.
            loaded.primeChunks(new Vec3(2, 5, 2), 1);
            Player restored = Player.fromSaved(loaded.loadSavedPlayer().orElseThrow());
            assertEquals(3.5, restored.x(), 1.0e-9);
            assertEquals(-2.5, restored.z(), 1.0e-9);
            assertEquals(90.0, restored.yawDegrees(), 1.0e-9);
            assertEquals(13, restored.health());
            assertEquals(9, restored.hunger());
            assertEquals(2, restored.experienceLevel());
            assertEquals(1.5, restored.snapshot().hungerExhaustion(), 1.0e-9);
            SurvivalInventory restoredSurvival = new SurvivalInventory(skin);
            restoredSurvival.restore(loaded.loadSavedSurvivalInventory().orElseThrow());
            assertEquals(survival.snapshot(), restoredSurvival.snapshot());
            // Maximum durability minus damage gives 160 - 7 = 153 for the pickaxe in hotbar slot
            // 0.
            assertEquals(153, restoredSurvival.hotbarMaxDurability(0) - restoredSurvival.hotbarDamage(0));
            Inventory restoredHotbar = new Inventory(skin);
            restoredHotbar.restore(loaded.loadSavedHotbar().orElseThrow());
            assertEquals(hotbar.snapshot(), restoredHotbar.snapshot());

            assertEquals(BlockType.CHEST, loaded.getBlock(2, 5, 2));
            assertEquals(new SavedItemStack(ItemRegistry.COAL_ID, 12),
                    loaded.containerSnapshot(2, 5, 2).orElseThrow().slots().get(4));
            assertEquals(List.of(rift), loaded.rifts());
            assertEquals(0.4, loaded.dayPhase(), 1.0e-9);
        } finally {
            loaded.close();
        }
    }

    @Test
    void savedAnimalsThatCannotBeReadAreNotOverwrittenBySaving() throws Exception {
        WorldRepository repository = new WorldRepository(root);
        String id = repository.create(WorldSettings.devFlatWorld().withName("Farm")).id();
        World world = new World(repository.open(id).readInfo().settings(), repository.open(id));
        world.spawnCow(0.5, 4.01, 0.5, 7L);
        world.close();
        // The entity file lives in the world's directory, which is named by its id.
        Path entities = root.resolve(id).resolve("entities.properties");
        // A damaged line makes the whole file unreadable.
        Files.writeString(entities, Files.readString(entities) + "entity.0.name=\\u00zz\n");
        String damaged = Files.readString(entities);

        World reopened = new World(repository.open(id).readInfo().settings(), repository.open(id));
        // Radius 0 loads only the chunk that holds the cow's position.
        reopened.primeChunks(new Vec3(0.5, 4.0, 0.5), 0);
        reopened.close();
        assertEquals(damaged, Files.readString(entities));
    }
}
