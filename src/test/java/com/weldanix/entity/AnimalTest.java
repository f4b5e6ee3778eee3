/*
 * Drives animals through world and entity-manager ticks on the dev flat world, where animals stand
 * at Y 4.01. A cow woken by a nearby player wanders, takes one hit inside its hurt cooldown,
 * flees, and on death leaves exactly one raw meat drop. An animal in an unloaded chunk keeps its
 * height instead of falling. A killed natural pig keeps its spawn key, so it is not spawned again
 * at once; it returns only after its wait and once the player is far enough away.
 */
package com.weldanix.entity;

import com.weldanix.math.Vec3;
import com.weldanix.world.ChunkPos;
import com.weldanix.world.DroppedItemSnapshot;
import com.weldanix.world.NaturalPigSpawn;
import com.weldanix.world.World;
import com.weldanix.world.WorldSettings;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AnimalTest {
    /**
     * A point on the surface at the centre of block 0,0, used to load chunks around the origin.
     */
    private static final Vec3 ORIGIN = new Vec3(0.5, 4.01, 0.5);

    @Test
    void cowWandersIsHurtFleesAndDropsMeatWhenKilled() {
        try (World world = new World(WorldSettings.devFlatWorld())) {
            // Loads chunks around the origin, radius 2, so the cow spawned at z 8.5 has ground
            // under it.
            world.primeChunks(ORIGIN, 2);
            long id = world.spawnCow(0.5, world.npcStandingY(0.5, 8.5, 4.0), 8.5, 91L);
            // A player 12 blocks away is near enough to wake the cow but too far to be watched.
            tick(world, new Vec3(0.5, 4.01, -3.5), 8.0);
            NpcEntitySnapshot wandered = world.entity(id).orElseThrow();
            assertNotEquals(8.5, wandered.z());

            // Places the attacker two blocks to the cow's -Z side, at its feet level.
            Vec3 player = new Vec3(wandered.x(), wandered.y(), wandered.z() - 2.0);
            // Strikes from eye height, 1.62 above the feet, for 2 damage: enough to hurt, not to
            // kill.
            EntityDamageResult hurt = world.damageEntity(id, player.x(), player.y() + 1.62, player.z(), 2);
            assertTrue(hurt.hit());
            assertFalse(hurt.killed());
            assertEquals(1.0, hurt.entity().hurtFlash());
            // A second hit inside the hurt cooldown misses.
            assertFalse(world.damageEntity(id, player.x(), player.y(), player.z(), 2).hit());

            // One second of ticks with the attacker standing still.
            tick(world, player, 1.0);
            NpcEntitySnapshot fled = world.entity(id).orElseThrow();
            // Fleeing must add more than two blocks of horizontal distance compared with the
            // moment of the hit.
            assertTrue(distance(fled, player) > distance(hurt.entity(), player) + 2.0);

            // 100 damage kills outright; the entity is then gone and a single item lies on the
            // ground.
            assertTrue(world.damageEntity(id, player.x(), player.y(), player.z(), 100).killed());
            assertTrue(world.entity(id).isEmpty());
            List<DroppedItemSnapshot> drops = world.droppedItems();
            assertEquals(1, drops.size());
            assertEquals("voxel2:raw_cow_meat", drops.getFirst().item().id());
        }
    }

    @Test
    void animalInAnUnloadedChunkDoesNotFallThroughTheWorld() {
        try (World world = new World(WorldSettings.devFlatWorld())) {
            // No chunk is loaded yet, so the pig is placed with nothing under it.
            long id = world.spawnPig(0.5, 4.01, 0.5, 5L);
            assertFalse(world.isChunkLoaded(ChunkPos.fromBlock(0, 0)));
            // Three seconds of ticks with the player about 566 blocks away; exact equality shows
            // the pig did not move down at all.
            tick(world, new Vec3(400.0, 4.0, 400.0), 3.0);
            assertEquals(4.01, world.entity(id).orElseThrow().y());

            // Once its chunk is loaded the pig stands on the grass at the same height.
            world.primeChunks(ORIGIN, 0);
            tick(world, new Vec3(400.0, 4.0, 400.0), 1.0);
            // A tolerance here, since standing on the loaded ground may settle y by a rounding
            // error.
            assertEquals(4.01, world.entity(id).orElseThrow().y(), 1.0e-9);
        }
    }

    @Test
    void killedNaturalAnimalReturnsOnlyWhenPlayersAreNeitherTooCloseNorTooFar() {
        try (World world = new World(WorldSettings.devFlatWorld())) {
            world.primeChunks(ORIGIN, 1);
            EntityManager manager = new EntityManager(null, false);
            // The key names this spawn point; the pig appears at the origin.
            NaturalPigSpawn spawn = new NaturalPigSpawn("plains-pig:test", 0.5, 4.01, 0.5, 17L);
            manager.ensureNaturalPig(spawn);
            long id = manager.snapshots().getFirst().id();
            // Kills the pig with 100 damage from a point 2.5 blocks to its +Z side.
            assertTrue(manager.damage(id, 0.5, 5.6, 3.0, 100).killed());

            // A dead animal still holds its key, so the chunk asking again spawns nothing.
            manager.ensureNaturalPig(spawn);
            assertTrue(manager.snapshots().isEmpty());
            // After the 90 s wait a player 10 blocks away still blocks the respawn.
            for (int step = 0; step < 950; step++) {
                manager.tick(world, List.of(new Vec3(0.5, 4.01, 10.5)), 0.1);
            }
            assertTrue(manager.snapshots().isEmpty());

            // With the player moved to 40 blocks away, a single tick brings the pig back.
            manager.tick(world, List.of(new Vec3(0.5, 4.01, 40.5)), 0.1);
            NpcEntitySnapshot respawned = manager.snapshots().getFirst();
            assertEquals(EntityType.PIG, respawned.type());
            assertEquals("plains-pig:test", respawned.naturalKey());
            // The respawned pig is a new entity under the same natural key.
            assertNotEquals(id, respawned.id());
        }
    }

    private static void tick(World world, Vec3 player, double seconds) {
        // Ticks in 0.05 s steps with seconds rounded to whole steps, so 8.0 seconds gives 160
        // ticks.
        for (int step = 0; step < Math.round(seconds / 0.05); step++) {
            world.tickEntities(List.of(player), 0.05);
        }
    }

    private static double distance(NpcEntitySnapshot entity, Vec3 point) {
        // Horizontal distance only, ignoring height.
        return Math.hypot(entity.x() - point.x(), entity.z() - point.z());
    }
}
