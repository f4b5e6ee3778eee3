/*
 * Renders a generated world with VoxelRenderer into a small RGB image, redrawing until no mesh
 * builds are pending. It then counts the distinct colours in the lower half to show that terrain
 * was drawn. The flying player sits four blocks above the surface at the origin.
 */
package com.weldanix.render;

import com.weldanix.core.ChunkWorkService;
import com.weldanix.game.Player;
import com.weldanix.math.Vec3;
import com.weldanix.world.World;
import com.weldanix.world.WorldSettings;
import org.junit.jupiter.api.Test;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertTrue;

class SoftwareRendererTest {
    @Test
    void cpuBackendDrawsTerrainOfAGeneratedWorld() throws Exception {
        WorldSettings settings = WorldSettings.devFlatWorld().withName("Render")
                .withWorldType(WorldSettings.WorldType.GENERATED).withSeed(7L);
        AssetPack assets = new AssetPack();
        try (ChunkWorkService workers = new ChunkWorkService()) {
            World world = new World(settings, workers, null);
            VoxelRenderer renderer = new VoxelRenderer(new TexturePack(), new SkinRenderer(assets.defaultSkin()),
                    assets.farmerSkin(), assets.pigTexture(), assets.cowTexture(), assets.rabbitTexture(), workers);
            try {
                int surface = world.surfaceHeightAt(0, 0);
                // Chunks within distance 2 of the spot above the surface are primed before the
                // first frame.
                world.primeChunks(new Vec3(0.5, surface + 1, 0.5), 2);
                Player player = new Player(0.5, surface + 4, 0.5);
                player.setFlying(true);
                BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
                // At most 200 frames with 20 ms sleeps, about 4 s; the loop stops at the first
                // frame after frame 0 with no pending mesh builds.
                for (int frame = 0; frame < 200; frame++) {
                    Graphics2D graphics = image.createGraphics();
                    renderer.render(graphics, world, player, world.raycast(player.eyePosition(), player.forwardVector(), 6.0),
                            image.getWidth(), image.getHeight());
                    graphics.dispose();
                    // Frame 0 is excluded from the check, so at least two frames are drawn.
                    if (frame > 0 && !renderer.hasPendingMeshBuilds()) break;
                    Thread.sleep(20);
                }
                // The lower half looks onto the ground: many distinct terrain colours, not a sky fill.
                Set<Integer> lowerColours = new HashSet<>();
                for (int y = image.getHeight() / 2; y < image.getHeight(); y++) {
                    for (int x = 0; x < image.getWidth(); x++) lowerColours.add(image.getRGB(x, y));
                }
                // More than 50 colours among the 160 by 60 lower pixels rules out a uniform fill.
                assertTrue(lowerColours.size() > 50, "terrain colours drawn: " + lowerColours.size());
            } finally {
                // The renderer is closed before the world it drew from, and both close before
                // workers.
                renderer.close();
                world.close();
            }
        }
    }
}
