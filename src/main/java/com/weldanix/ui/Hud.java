/*
 * Paints the in-game heads-up display with Java2D onto the frame's Graphics2D. draw is the
 * per-frame entry point and paints layers in a fixed order, so later layers cover earlier ones:
 * the first-person hand and held item, damage flash, crosshair, optional port power readout,
 * survival hearts, hunger and experience, hotbar, optional vehicle panel, and optional debug
 * panel. Most helpers set color, font or stroke on the shared Graphics2D and leave them set, so
 * each helper sets what it needs before drawing. drawSurvivalStatus recomputes the hotbar geometry
 * from drawHotbar (54 px slots, 5 px gaps, 24 px bottom margin) so the status row sits just above
 * the slots; change both together. drawNotification is a separate public call.
 */
package com.weldanix.ui;

import com.weldanix.game.CameraMode;
import com.weldanix.game.Player;
import com.weldanix.item.ItemDefinition;
import com.weldanix.render.HeldItemRenderer;
import com.weldanix.render.RendererBackend;
import com.weldanix.render.SkinRenderer;
import com.weldanix.render.TexturePack;
import com.weldanix.world.ChunkPos;
import com.weldanix.world.RaycastHit;
import com.weldanix.world.World;
import com.weldanix.world.WorldSettings;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Path2D;

public final class Hud {
    private final TexturePack texturePack;
    private final SkinRenderer skinRenderer;
    private final HeldItemRenderer heldItemRenderer;

    public Hud(TexturePack texturePack, SkinRenderer skinRenderer) {
        this.texturePack = texturePack;
        this.skinRenderer = skinRenderer;
        // The held-item renderer shares the HUD's texture pack, so block and item icons in hand
        // match the hotbar.
        this.heldItemRenderer = new HeldItemRenderer(texturePack);
    }

    /**
     * Negative electricPortPower hides the port readout and negative vehicleFuel hides the vehicle
     * panel. Positive infinite fuel shows "unlimited".
     */
    public void draw(Graphics2D g, int width, int height, Player player, World world, PlayerInventory inventory, RaycastHit hit, boolean debugVisible, double fps, double swingProgress, CameraMode cameraMode, int fpsLimit, RendererBackend rendererBackend, boolean raycastDebugVisible, boolean collisionBoxesVisible, double vehicleSpeedBlocksPerSecond, double vehicleFuel, String electricPortName, int electricPortPower) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (cameraMode == CameraMode.FIRST_PERSON) {
            // The hand is drawn through a copy so the shake translation does not shift the
            // crosshair and panels drawn afterwards; the copy is disposed once both renderers
            // finish.
            Graphics2D hand = (Graphics2D) g.create();
            double shake = player.hurtShock();
            // Shock moves the hand against its sign and always downward; for example, a shock of
            // 0.5 shifts it 10 px left and 6 px down.
            hand.translate(-shake * 20.0, Math.abs(shake) * 12.0);
            heldItemRenderer.draw(hand, width, height, inventory.selectedBlock(), inventory.hotbarItem(inventory.selectedSlot()), player.bobPhase(), player.movementAmount(), swingProgress);
            skinRenderer.drawFirstPersonArm(hand, width, height, player.bobPhase(), player.movementAmount(), swingProgress);
            hand.dispose();
        }
        drawDamageFlash(g, width, height, player.hurtFlash());
        drawCrosshair(g, width, height);
        if (electricPortPower >= 0) {
            drawElectricPortPower(g, width, height, electricPortName, electricPortPower);
        }
        if (world.settings().gameMode() == WorldSettings.GameMode.SURVIVAL) {
            drawSurvivalStatus(g, width, height, player);
        }
        drawHotbar(g, width, height, inventory);
        if (vehicleFuel >= 0.0) {
            drawVehicleStatus(g, width, height, vehicleSpeedBlocksPerSecond, vehicleFuel);
        }
        if (debugVisible) {
            drawDebug(g, player, world, hit, fps, cameraMode, fpsLimit, rendererBackend, raycastDebugVisible, collisionBoxesVisible);
        }
    }

    /**
     * The panel sits in the bottom-right corner, 22 px from the right and 24 px from the bottom,
     * the same bottom margin as the hotbar.
     */
    private void drawVehicleStatus(Graphics2D g, int width, int height, double speed, double fuel) {
        int panelWidth = 220;
        int panelHeight = 72;
        int x = width - panelWidth - 22;
        int y = height - panelHeight - 24;
        g.setColor(new Color(8, 18, 24, 220));
        g.fillRoundRect(x, y, panelWidth, panelHeight, 12, 12);
        g.setColor(new Color(255, 202, 46, 230));
        g.setStroke(new BasicStroke(2.0f));
        g.drawRoundRect(x, y, panelWidth, panelHeight, 12, 12);
        g.setFont(new Font("SansSerif", Font.BOLD, 12));
        g.drawString("ROAD TRUCK", x + 12, y + 19);
        g.setFont(new Font("Monospaced", Font.BOLD, 17));
        g.setColor(Color.WHITE);
        // Speed is taken as an absolute value, so reversing reads positive; for example, 10 blocks
        // per second times 3.6 shows "36 km/h".
        String speedText = Math.round(Math.abs(speed) * 3.6) + " km/h";
        g.drawString(speedText, x + 12, y + 43);
        g.setFont(new Font("Monospaced", Font.BOLD, 12));
        g.setColor(new Color(102, 224, 111));
        String fuelText = Double.isInfinite(fuel) ? "unlimited" : Math.round(fuel) + " fuel";
        // The fuel text is measured after its font is set and right-aligned 12 px inside the panel
        // edge.
        g.drawString(fuelText, x + panelWidth - 12 - g.getFontMetrics().stringWidth(fuelText), y + 43);
        g.setFont(new Font("SansSerif", Font.PLAIN, 10));
        g.setColor(new Color(210, 220, 225));
        g.drawString("Exit with your Vehicle Exit control", x + 12, y + 62);
    }

    /**
     * Each arm is drawn twice, first with a dark 3 px stroke and then with a white 1 px stroke
     * over it, so the outline shows on light and dark scenes. A 3 px gap is left around the
     * centre.
     */
    private void drawCrosshair(Graphics2D g, int width, int height) {
        int cx = width / 2;
        int cy = height / 2;
        g.setColor(new Color(0, 0, 0, 150));
        g.setStroke(new BasicStroke(3.0f));
        g.drawLine(cx - 10, cy, cx - 3, cy);
        g.drawLine(cx + 3, cy, cx + 10, cy);
        g.drawLine(cx, cy - 10, cx, cy - 3);
        g.drawLine(cx, cy + 3, cx, cy + 10);
        g.setColor(new Color(255, 255, 255, 220));
        g.setStroke(new BasicStroke(1.0f));
        g.drawLine(cx - 10, cy, cx - 3, cy);
        g.drawLine(cx + 3, cy, cx + 10, cy);
        g.drawLine(cx, cy - 10, cx, cy - 3);
        g.drawLine(cx, cy + 3, cx, cy + 10);
    }

    private void drawElectricPortPower(Graphics2D g, int width, int height, String portName, int power) {
        int cx = width / 2;
        int cy = height / 2;
        int x = cx + 18;
        int y = cy - 10;
        // A null or blank port name falls back to the label "Port".
        String label = portName == null || portName.isBlank() ? "Port" : portName;
        g.setFont(new Font("SansSerif", Font.BOLD, 12));
        g.setColor(new Color(0, 0, 0, 210));
        g.drawString(label, x + 1, cy - 14);
        g.setColor(new Color(255, 214, 48));
        g.drawString(label, x, cy - 15);
        Path2D.Double bolt = new Path2D.Double();
        bolt.moveTo(x + 7, y);
        bolt.lineTo(x, y + 10);
        bolt.lineTo(x + 5, y + 10);
        bolt.lineTo(x + 2, y + 20);
        bolt.lineTo(x + 13, y + 7);
        bolt.lineTo(x + 8, y + 7);
        bolt.closePath();
        g.setColor(new Color(0, 0, 0, 190));
        // The dark copy offset by one pixel acts as a drop shadow. The translation must be undone
        // before the real bolt and the following text are drawn.
        g.translate(1, 1);
        g.fill(bolt);
        g.translate(-1, -1);
        g.setColor(new Color(255, 214, 48));
        g.fill(bolt);
        // Negative power is clamped to zero before display.
        String value = Integer.toString(Math.max(0, power));
        g.setFont(new Font("Monospaced", Font.BOLD, 16));
        g.setColor(new Color(0, 0, 0, 210));
        g.drawString(value, x + 17, cy + 6);
        g.setColor(new Color(248, 252, 255));
        g.drawString(value, x + 16, cy + 5);
    }

    private void drawHotbar(Graphics2D g, int width, int height, PlayerInventory inventory) {
        int slotSize = 54;
        int gap = 5;
        // The bar is 9 × 54 + 8 × 5 = 526 px wide, is centred horizontally and has its top 78 px
        // above the bottom edge.
        int barWidth = 9 * slotSize + 8 * gap;
        int left = (width - barWidth) / 2;
        int top = height - slotSize - 24;
        for (int i = 0; i < 9; i++) {
            Rectangle slot = new Rectangle(left + i * (slotSize + gap), top, slotSize, slotSize);
            boolean selected = i == inventory.selectedSlot();
            VoxelUiTheme.drawSlot(g, slot, selected);
            ItemDefinition item = inventory.hotbarItem(i);
            // A slot with no item definition falls back to its block icon. Both icon kinds are 36
            // px and inset 9 px in the 54 px slot, which centres them.
            if (item == null) {
                texturePack.drawBlockIcon(g, inventory.hotbarBlock(i), slot.x + 9, slot.y + 9, 36);
            } else {
                texturePack.drawItemIcon(g, item, slot.x + 9, slot.y + 9, 36);
            }
            drawStackCount(g, inventory.hotbarCount(i), slot.x + slot.width - 6, slot.y + slot.height - 6);
            drawDurability(g, slot, inventory.hotbarDamage(i), inventory.hotbarMaxDurability(i));
        }
    }

    /**
     * The status row sits 25 px above the experience bar, and the bar sits 11 px above the hotbar.
     */
    private static void drawSurvivalStatus(Graphics2D g, int width, int height, Player player) {
        int hotbarSlotSize = 54;
        int hotbarGap = 5;
        int hotbarWidth = 9 * hotbarSlotSize + 8 * hotbarGap;
        int hotbarLeft = (width - hotbarWidth) / 2;
        int hotbarTop = height - hotbarSlotSize - 24;
        int experienceTop = hotbarTop - 11;
        int statusTop = experienceTop - 25;
        for (int i = 0; i < 10; i++) {
            // Each of the ten icons covers two points, clamped to 0 to 2 filled halves; for
            // example, health 7 gives icons 0 to 2 full, icon 3 half (7 − 6 = 1) and icons 4 to 9
            // empty.
            int heartUnits = Math.max(0, Math.min(2, player.health() - i * 2));
            drawHeart(g, hotbarLeft + i * 19, statusTop, heartUnits);
            int foodUnits = Math.max(0, Math.min(2, player.hunger() - i * 2));
            // Hunger icons run right to left from the hotbar's right edge, so the first unit fills
            // the rightmost icon.
            int foodX = hotbarLeft + hotbarWidth - 18 - i * 19;
            drawHunger(g, foodX, statusTop, foodUnits);
        }
        g.setColor(new Color(9, 16, 23, 225));
        g.fillRoundRect(hotbarLeft - 1, experienceTop - 1, hotbarWidth + 2, 7, 4, 4);
        g.setColor(new Color(35, 54, 70, 240));
        g.fillRect(hotbarLeft, experienceTop, hotbarWidth, 5);
        // Progress is clamped to 0 to 1 before scaling; for example, 0.5 gives 263 of 526 px.
        int progressWidth = (int) Math.round(hotbarWidth * Math.max(0.0, Math.min(1.0, player.experienceProgress())));
        // The highlight line is only drawn for a non-empty fill, because its end point is
        // progressWidth − 1.
        if (progressWidth > 0) {
            g.setColor(new Color(38, 139, 232));
            g.fillRect(hotbarLeft, experienceTop, progressWidth, 5);
            g.setColor(new Color(112, 207, 255));
            g.drawLine(hotbarLeft, experienceTop, hotbarLeft + progressWidth - 1, experienceTop);
        }
        String level = Integer.toString(player.experienceLevel());
        g.setFont(new Font("SansSerif", Font.BOLD, 17));
        int levelWidth = g.getFontMetrics().stringWidth(level);
        // The level number is centred on the screen, not on the hotbar. A dark copy offset by 1 px
        // is drawn first as a shadow.
        int levelX = (width - levelWidth) / 2;
        int levelY = statusTop + 16;
        g.setColor(new Color(4, 13, 22, 230));
        g.drawString(level, levelX + 1, levelY + 1);
        g.setColor(new Color(74, 178, 246));
        g.drawString(level, levelX, levelY);
    }

    /**
     * Draws the heart in four steps: dark background, red fill clipped by fillPartial, outline,
     * then a highlight dot when any part is filled. The stroke is reset to 1 px at the end.
     */
    private static void drawHeart(Graphics2D g, int x, int y, int fillUnits) {
        Shape heart = heartShape(x, y);
        g.setColor(new Color(61, 24, 29, 225));
        g.fill(heart);
        fillPartial(g, heart, x, y, 18, 18, fillUnits, new Color(218, 52, 63), false);
        g.setColor(new Color(35, 13, 17, 235));
        g.setStroke(new BasicStroke(1.4f));
        g.draw(heart);
        if (fillUnits > 0) {
            g.setColor(new Color(255, 151, 157, 215));
            g.fillOval(x + 4, y + 4, 4, 3);
        }
        g.setStroke(new BasicStroke(1.0f));
    }

    private static void drawHunger(Graphics2D g, int x, int y, int fillUnits) {
        Shape food = hungerShape(x, y);
        g.setColor(new Color(66, 45, 25, 225));
        g.fill(food);
        fillPartial(g, food, x, y, 18, 18, fillUnits, new Color(219, 137, 54), true);
        g.setColor(new Color(40, 26, 15, 235));
        g.setStroke(new BasicStroke(1.3f));
        g.draw(food);
        if (fillUnits > 0) {
            g.setColor(new Color(255, 203, 118, 220));
            // When only half is filled, the highlight moves to x + 10 so it stays on the filled
            // right half.
            g.fillOval(fillUnits >= 2 ? x + 5 : x + 10, y + 4, 4, 3);
        }
        g.setStroke(new BasicStroke(1.0f));
    }

    /**
     * Zero or negative units draw nothing, two or more fill the whole box, and one fills half;
     * with an 18 px box that is 9 px. rightSide anchors the half at the right edge (clipX = x +
     * 9). The clip is applied to a disposable copy so it does not limit later drawing.
     */
    private static void fillPartial(Graphics2D g, Shape shape, int x, int y, int width, int height, int fillUnits, Color color, boolean rightSide) {
        if (fillUnits <= 0) {
            return;
        }
        Graphics2D part = (Graphics2D) g.create();
        int fillWidth = fillUnits >= 2 ? width : width / 2;
        int clipX = rightSide ? x + width - fillWidth : x;
        part.clip(new Rectangle(clipX, y, fillWidth, height));
        part.setColor(color);
        part.fill(shape);
        part.dispose();
    }

    private static void drawDamageFlash(Graphics2D g, int width, int height, double hurtFlash) {
        if (hurtFlash <= 0.0) {
            return;
        }
        // Both alphas scale linearly with hurtFlash; for example, 0.5 gives a wash alpha of 17 and
        // an edge alpha of 58 (57.5 rounded).
        int washAlpha = (int) Math.round(34.0 * hurtFlash);
        int edgeAlpha = (int) Math.round(115.0 * hurtFlash);
        g.setColor(new Color(210, 32, 38, washAlpha));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(224, 28, 35, edgeAlpha));
        // The border is at least 10 px and grows with the smaller screen side; for example, a 1080
        // px height gives 25 px.
        int edge = Math.max(10, Math.min(width, height) / 42);
        g.fillRect(0, 0, width, edge);
        g.fillRect(0, height - edge, width, edge);
        // The side bars start below the top bar and stop above the bottom bar, so the corners are
        // not painted twice with doubled alpha.
        g.fillRect(0, edge, edge, height - edge * 2);
        g.fillRect(width - edge, edge, edge, height - edge * 2);
    }

    /**
     * The heart fits an 18 px box: four cubic curves meet at the bottom tip (x + 9, y + 17) and at
     * the top notch (x + 9, y + 4).
     */
    private static Shape heartShape(int x, int y) {
        Path2D.Double heart = new Path2D.Double();
        heart.moveTo(x + 9, y + 17);
        heart.curveTo(x + 7, y + 14, x + 1, y + 10, x + 1, y + 6);
        heart.curveTo(x + 1, y + 1, x + 7, y, x + 9, y + 4);
        heart.curveTo(x + 11, y, x + 17, y + 1, x + 17, y + 6);
        heart.curveTo(x + 17, y + 10, x + 11, y + 14, x + 9, y + 17);
        heart.closePath();
        return heart;
    }

    /**
     * The food outline also fits the 18 px box that fillPartial clips against.
     */
    private static Shape hungerShape(int x, int y) {
        Path2D.Double food = new Path2D.Double();
        food.moveTo(x + 3, y + 3);
        food.curveTo(x + 7, y, x + 13, y + 2, x + 14, y + 6);
        food.curveTo(x + 15, y + 10, x + 12, y + 13, x + 9, y + 13);
        food.lineTo(x + 6, y + 17);
        food.lineTo(x + 3, y + 15);
        food.lineTo(x + 5, y + 11);
        food.curveTo(x + 1, y + 9, x, y + 5, x + 3, y + 3);
        food.closePath();
        return food;
    }

    private static void drawDurability(Graphics2D g, Rectangle slot, int damage, int maxDurability) {
        if (maxDurability <= 0) {
            return;
        }
        // The ratio is remaining over maximum, clamped to 0 to 1; for example, damage 30 of 120
        // gives 0.75. On the 42 px bar that fills 32 px with red 64 and green 165.
        double ratio = Math.max(0.0, Math.min(1.0, (double) (maxDurability - damage) / (double) maxDurability));
        int barWidth = slot.width - 12;
        // At least one pixel is filled, so a fully worn item still shows a red sliver.
        int fillWidth = Math.max(1, (int) Math.round(barWidth * ratio));
        int red = (int) Math.round(255.0 * (1.0 - ratio));
        int green = (int) Math.round(220.0 * ratio);
        int y = slot.y + slot.height - 7;
        g.setColor(new Color(12, 12, 12, 225));
        g.fillRect(slot.x + 6, y, barWidth, 4);
        g.setColor(new Color(red, green, 48));
        g.fillRect(slot.x + 6, y, fillWidth, 3);
    }

    private static void drawStackCount(Graphics2D g, int count, int rightX, int baselineY) {
        // Counts of 0 or 1 show no number.
        if (count <= 1) {
            return;
        }
        String label = Integer.toString(count);
        g.setFont(new Font("SansSerif", Font.BOLD, 13));
        int labelWidth = g.getFontMetrics().stringWidth(label);
        g.setColor(new Color(0, 0, 0, 220));
        // The number is right-aligned to rightX, with a 1 px dark shadow drawn before the white
        // text.
        g.drawString(label, rightX - labelWidth + 1, baselineY + 1);
        g.setColor(Color.WHITE);
        g.drawString(label, rightX - labelWidth, baselineY);
    }

    /**
     * A null or blank message draws nothing. Otherwise the text is centred with its baseline 142
     * px above the bottom, and the panel is padded 14 px on each side and reaches 25 px above the
     * baseline.
     */
    public void drawNotification(Graphics2D g, int width, int height, String notification) {
        if (notification == null || notification.isBlank()) {
            return;
        }
        g.setFont(new Font("SansSerif", Font.BOLD, 17));
        FontMetrics metrics = g.getFontMetrics();
        int panelWidth = metrics.stringWidth(notification);
        int x = (width - panelWidth) / 2;
        int y = height - 142;
        VoxelUiTheme.drawPanel(g, new Rectangle(x - 14, y - 25, panelWidth + 28, 34), VoxelUiTheme.GOLD);
        g.setColor(new Color(244, 244, 244));
        g.drawString(notification, x, y);
    }

    private void drawDebug(Graphics2D g, Player player, World world, RaycastHit hit, double fps, CameraMode cameraMode, int fpsLimit, RendererBackend rendererBackend, boolean raycastDebugVisible, boolean collisionBoxesVisible) {
        int x = 16;
        int y = 16;
        int lineHeight = 19;
        // Flooring maps negative positions to the correct block; for example, −0.5 gives −1, not
        // 0. The chunk and biome lookups both use these block coordinates.
        int blockX = (int) Math.floor(player.x());
        int blockZ = (int) Math.floor(player.z());
        ChunkPos chunkPosition = ChunkPos.fromBlock(blockX, blockZ);
        // The target reads "none" when the raycast missed.
        String targetText = hit.hit() ? hit.blockType().displayName() + " @ " + hit.blockX() + ", " + hit.blockY() + ", " + hit.blockZ() : "none";
        // An FPS limit of 0 is shown as "Unlimited".
        String[] lines = {
                "Voxel 2 Java Edition Dev",
                String.format("FPS: %.1f  Limit: %s", fps, fpsLimit == 0 ? "Unlimited" : fpsLimit),
                "Renderer: " + rendererBackend.displayName(),
                String.format("XYZ: %.2f / %.2f / %.2f", player.x(), player.y(), player.z()),
                "Chunk: " + chunkPosition.x() + ", " + chunkPosition.z(),
                String.format("Facing: yaw %.1f pitch %.1f", player.yawDegrees(), player.pitchDegrees()),
                "Loaded chunks: " + world.loadedChunkCount(),
                "Chunk stream queue: " + world.pendingChunkLoadCount(),
                "Render distance: " + world.settings().renderDistanceChunks() + " chunks",
                "Load distance: " + world.settings().loadDistanceChunks() + " chunks",
                "World radius: " + world.settings().worldRadiusDisplayValue(),
                "Dimension: " + world.dimension().displayName(),
                "World height: -64 to 319",
                "Biome: " + world.biomeAt(blockX, blockZ).displayName(),
                "Seed: " + world.settings().seed(),
                "Game mode: " + world.settings().gameMode().displayName(),
                "Time: " + formatWorldTime(world.dayPhase()),
                "Movement: " + (player.flying() ? "flying" : "walking"),
                "Camera: " + cameraMode.displayName(),
                "Target: " + targetText,
                "F4 camera  |  F6 raycast: " + onOff(raycastDebugVisible) + "  |  F7 hitboxes: " + onOff(collisionBoxesVisible),
                "Tab inventory  |  Esc pause"
        };
        g.setFont(new Font("Monospaced", Font.PLAIN, 14));
        // The panel height follows the line count; 22 lines give 22 × 19 + 14 = 432 px. The width
        // is fixed at 650 px.
        int boxHeight = lines.length * lineHeight + 14;
        VoxelUiTheme.drawPanel(g, new Rectangle(x - 8, y - 8, 650, boxHeight), VoxelUiTheme.BLUE);
        g.setColor(new Color(240, 240, 240));
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x, y + i * lineHeight + 6);
        }
    }

    private static String onOff(boolean enabled) {
        return enabled ? "ON" : "OFF";
    }

    private static String formatWorldTime(double dayPhase) {
        // Phase 0 is shifted to 06:00 and the sum wraps at a full day of 1440 minutes; for
        // example, phase 0.25 gives 360 + 360 = 720, which is "12:00", and phase 0.75 wraps to
        // "00:00".
        int minutes = (int) Math.floor((dayPhase * 24.0 * 60.0 + 6.0 * 60.0) % 1440.0);
        int hour = minutes / 60;
        int minute = minutes % 60;
        return String.format("%02d:%02d", hour, minute);
    }
}
