/*
 * Draws the held item near the lower-right corner of the viewport, choosing among a polygon tool,
 * a bare handle, a full block icon, or a flat icon given thickness by extrusion. draw works out
 * walk sway and a swing arc, then applies them as translate, rotate and scale on a copy of the
 * caller's graphics before picking what to draw. Block and extruded images are built once through
 * the texture pack and cached in the two maps for the renderer's lifetime. Tool and handle
 * polygons are rebuilt and filled on every call.
 */
package com.weldanix.render;

import com.weldanix.item.ItemDefinition;
import com.weldanix.item.ItemIcon;
import com.weldanix.world.BlockType;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public final class HeldItemRenderer {
    /**
     * Side of each cached full-block image: the icon is drawn at 8,8 with size 208, leaving an
     * 8-pixel margin on every side (8 + 208 + 8 = 224).
     */
    private static final int MODEL_SIZE = 224;
    private final TexturePack texturePack;
    private final Map<BlockType, BufferedImage> blockModels = new EnumMap<>(BlockType.class);
    /**
     * Holds extruded images keyed either by item id or by "block:" plus the block name, so block
     * entries sit apart from plain item ids.
     */
    private final Map<String, BufferedImage> itemModels = new HashMap<>();

    public HeldItemRenderer(TexturePack texturePack) {
        this.texturePack = texturePack;
    }

    /**
     * When an item is selected, its placement block replaces selectedBlock for every block check
     * below.
     */
    public void draw(Graphics2D graphics, int viewportWidth, int viewportHeight, BlockType selectedBlock, ItemDefinition selectedItem, double walkPhase, double walkAmount, double swingProgress) {
        BlockType renderBlock = selectedItem == null ? selectedBlock : selectedItem.placementBlock();
        // Returns early when there is neither an item nor a non-air block, or when the item places
        // air and has no icon to show.
        if (selectedItem == null && (renderBlock == null || renderBlock == BlockType.AIR) || selectedItem != null && renderBlock == BlockType.AIR && selectedItem.icon() == null) {
            return;
        }
        // Scale follows viewport height with 900 as 1.0: a height of 450 gives 0.5, clamped up to
        // 0.72; a height of 1440 gives 1.6, clamped down to 1.32.
        double scale = Math.max(0.72, Math.min(1.32, viewportHeight / 900.0));
        double swayX = Math.sin(walkPhase) * walkAmount * 10.0;
        double swayY = Math.abs(Math.cos(walkPhase)) * walkAmount * 8.0;
        // The sine over 0..PI rises from 0 to 1 at progress 0.5 and falls back to 0, so the swing
        // goes out and returns; progress 0.25 gives about 0.707.
        double attack = Math.sin(Math.min(1, Math.max(0, swingProgress)) * Math.PI);
        // Transforms and hints go on a copy so they never leak into the caller's context; the copy
        // is disposed once drawing ends.
        Graphics2D item = (Graphics2D) graphics.create();
        item.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        item.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        // The anchor sits 316 and 218 scaled units in from the right and bottom edges; at full
        // attack it moves 92 pixels left and 64 down.
        item.translate(viewportWidth - 316 * scale + swayX - attack * 92, viewportHeight - 218 * scale + swayY + attack * 64);
        // The resting tilt is -15 degrees, reaching -58 at the peak of a swing.
        item.rotate(Math.toRadians(-15 - attack * 43));
        item.scale(scale, scale);
        // Branch order decides the look: tools and sticks come first even when they have a
        // placement block, then full-cube blocks, then other items as extruded icons, and last,
        // non-cube blocks without an item.
        if (selectedItem != null && isTool(selectedItem.icon())) {
            drawTool(item, selectedItem.icon());
        } else if (selectedItem != null && selectedItem.icon() == ItemIcon.STICK) {
            drawHandle(item);
        } else if (renderBlock != null && renderBlock != BlockType.AIR && isFullBlockModel(renderBlock)) {
            BufferedImage model = blockModels.computeIfAbsent(renderBlock, this::createBlockModel);
            // The offset -112 is half of MODEL_SIZE, so the block image is centred horizontally on
            // the transformed origin.
            item.drawImage(model, -112, -134, null);
        } else if (selectedItem != null) {
            BufferedImage model = itemModels.computeIfAbsent(selectedItem.id(), ignored -> createExtrudedItemModel(selectedItem));
            item.drawImage(model, -102, -126, null);
        } else if (renderBlock != null && renderBlock != BlockType.AIR) {
            BufferedImage model = itemModels.computeIfAbsent("block:" + renderBlock.name(), ignored -> createExtrudedBlockModel(renderBlock));
            item.drawImage(model, -102, -126, null);
        }
        item.dispose();
    }

    private BufferedImage createBlockModel(BlockType blockType) {
        BufferedImage image = new BufferedImage(MODEL_SIZE, MODEL_SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        // The block icon fills the image minus the 8-pixel margin; the image starts fully
        // transparent.
        texturePack.drawBlockIcon(graphics, blockType, 8, 8, 208);
        graphics.dispose();
        return image;
    }

    /**
     * The icon is drawn 140 pixels wide with a 7-pixel border inside a 154-pixel square, then
     * passed to extrude.
     */
    private BufferedImage createExtrudedItemModel(ItemDefinition item) {
        BufferedImage front = new BufferedImage(154, 154, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = front.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        texturePack.drawItemIcon(graphics, item, 7, 7, 140);
        graphics.dispose();
        return extrude(front);
    }

    private BufferedImage createExtrudedBlockModel(BlockType blockType) {
        BufferedImage front = new BufferedImage(154, 154, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = front.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        texturePack.drawBlockIcon(graphics, blockType, 7, 7, 140);
        graphics.dispose();
        return extrude(front);
    }

    /**
     * The 204 canvas holds the front at 18,16 plus the deepest copy's 15-pixel offset: 18 + 154 +
     * 15 = 187 wide and 16 + 154 + 15 = 185 tall.
     */
    private static BufferedImage extrude(BufferedImage front) {
        BufferedImage model = new BufferedImage(204, 204, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = model.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        // Copies at 68% opacity are drawn farthest first, offsets 15 down to 1, so nearer copies
        // overdraw deeper ones and build a trail toward the lower right.
        for (int part = 15; part >= 1; part--) {
            graphics.setComposite(AlphaComposite.SrcOver.derive(0.68f));
            graphics.drawImage(front, 18 + part, 16 + part, null);
        }
        graphics.setComposite(AlphaComposite.SrcOver);
        // The opaque front is drawn last with plain SrcOver so it sits fully on top of the
        // translucent trail.
        graphics.drawImage(front, 18, 16, null);
        graphics.dispose();
        return model;
    }

    private static void drawTool(Graphics2D graphics, ItemIcon icon) {
        // Only the three stone icons take the grey palette; every other icon, wooden tools
        // included, gets the brown one.
        boolean stone = icon == ItemIcon.STONE_PICKAXE || icon == ItemIcon.STONE_AXE || icon == ItemIcon.STONE_SHOVEL;
        Color head = stone ? new Color(137, 142, 145) : new Color(172, 105, 49);
        Color side = stone ? new Color(76, 82, 85) : new Color(91, 52, 25);
        Color highlight = stone ? new Color(202, 205, 205) : new Color(226, 157, 79);
        // The handle is filled before the head so the head covers the point where they meet.
        drawHandle(graphics);
        if (icon == ItemIcon.WOODEN_PICKAXE || icon == ItemIcon.STONE_PICKAXE) {
            Polygon pick = polygon(-130, -88, -121, -105, -125, -111, -116, -126, -80, -140, -45, -142, -25, -134, -5, -138, 25, -130, 49, -111, 58, -95, 52, -83, 41, -81, 34, -94, 13, -106, -8, -113, -28, -116, -50, -112, -77, -107, -103, -94, -122, -82);
            fillExtruded(graphics, pick, 11, 8, head, side, highlight);
            graphics.setColor(highlight);
            graphics.setStroke(new BasicStroke(4));
            graphics.drawLine(-114, -124, -80, -137);
            graphics.drawLine(25, -127, 47, -109);
        } else if (icon == ItemIcon.WOODEN_AXE || icon == ItemIcon.STONE_AXE) {
            Polygon blade = polygon(-35, -142, -79, -151, -118, -139, -138, -117, -138, -67, -117, -55, -78, -67, -49, -91, -33, -108);
            fillExtruded(graphics, blade, 11, 8, head, side, highlight);
            Polygon poll = polygon(-42, -129, 13, -119, 13, -96, -39, -103);
            fillExtruded(graphics, poll, 11, 8, head, side, highlight);
            graphics.setColor(highlight);
            graphics.setStroke(new BasicStroke(5));
            graphics.drawLine(-134, -114, -134, -70);
        } else {
            Polygon blade = polygon(-49, -112, -34, -132, -42, -186, -56, -224, -91, -224, -105, -187, -99, -137, -84, -117, -65, -109);
            fillExtruded(graphics, blade, 11, 8, head, side, highlight);
            graphics.setColor(highlight);
            graphics.setStroke(new BasicStroke(4));
            graphics.drawLine(-57, -220, -90, -220);
        }
    }

    /**
     * A four-point bar running from the lower right (45,116) to the upper left (-31,-114), with
     * shallower extrusion than the tool heads.
     */
    private static void drawHandle(Graphics2D graphics) {
        Polygon handle = polygon(45, 116, 62, 107, -31, -114, -48, -105);
        fillExtruded(graphics, handle, 9, 7, new Color(139, 86, 42), new Color(66, 39, 22), new Color(197, 129, 63));
    }

    /**
     * Fills the back face and one quad per edge in sideColor, then the front face over them, a
     * translucent dark outline, and a highlight along the first edge; painting in this order keeps
     * the sides behind the face.
     */
    private static void fillExtruded(Graphics2D graphics, Polygon front, int depthX, int depthY, Color face, Color sideColor, Color highlight) {
        Polygon back = translated(front, depthX, depthY);
        graphics.setColor(sideColor);
        graphics.fillPolygon(back);
        for (int index = 0; index < front.npoints; index++) {
            // The modulo wraps the last point back to point 0, so the closing edge also gets a
            // side quad.
            int next = (index + 1) % front.npoints;
            Polygon side = polygon(front.xpoints[index], front.ypoints[index], front.xpoints[next], front.ypoints[next], back.xpoints[next], back.ypoints[next], back.xpoints[index], back.ypoints[index]);
            graphics.fillPolygon(side);
        }
        graphics.setColor(face);
        graphics.fillPolygon(front);
        graphics.setColor(new Color(24, 24, 24, 190));
        graphics.setStroke(new BasicStroke(3));
        graphics.drawPolygon(front);
        graphics.setColor(highlight);
        graphics.setStroke(new BasicStroke(2));
        // The highlight runs from 4 right and 2 down of point 0 to 2 left and 2 down of point 1,
        // so the order of a polygon's first two points decides where it shows.
        graphics.drawLine(front.xpoints[0] + 4, front.ypoints[0] + 2, front.xpoints[1] - 2, front.ypoints[1] + 2);
    }

    /**
     * Reads the flat list as x,y pairs; integer halving drops a trailing odd value.
     */
    private static Polygon polygon(int... coordinates) {
        int pointCount = coordinates.length / 2;
        int[] x = new int[pointCount];
        int[] y = new int[pointCount];
        for (int point = 0; point < pointCount; point++) {
            x[point] = coordinates[point * 2];
            y[point] = coordinates[point * 2 + 1];
        }
        return new Polygon(x, y, pointCount);
    }

    /**
     * Builds a new polygon so the front shape passed in keeps its own coordinates.
     */
    private static Polygon translated(Polygon source, int dx, int dy) {
        Polygon result = new Polygon();
        for (int index = 0; index < source.npoints; index++) {
            result.addPoint(source.xpoints[index] + dx, source.ypoints[index] + dy);
        }
        return result;
    }

    private static boolean isTool(ItemIcon icon) {
        return icon == ItemIcon.WOODEN_PICKAXE || icon == ItemIcon.WOODEN_AXE || icon == ItemIcon.WOODEN_SHOVEL
                || icon == ItemIcon.STONE_PICKAXE || icon == ItemIcon.STONE_AXE || icon == ItemIcon.STONE_SHOVEL;
    }

    private static boolean isFullBlockModel(BlockType blockType) {
        return blockType.worldBlock() && blockType.fullCubeModel();
    }
}
