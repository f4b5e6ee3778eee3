/*
 * Generates 16×16 ARGB block textures procedurally from integer hash noise, and paints inventory
 * icons for blocks and items with Java2D. The static samplers feed sample, which fills
 * texturePixelCache one texel at a time. The image cache and the face-shaded render cache are both
 * built from that array. Cube icons are drawn from the cached images, while special blocks and
 * non-block items are painted directly as pixel-art shapes. All state is four lazily filled
 * HashMaps keyed by records, and nothing in this class ever removes an entry.
 */
package com.weldanix.render;

import com.weldanix.item.ItemDefinition;
import com.weldanix.item.ItemIcon;
import com.weldanix.world.BlockFace;
import com.weldanix.world.BlockType;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

/**
 * Apart from the caches, every sampler is a pure function of its arguments, so a cached texture
 * always equals what sample would produce again for the same type and face.
 */
public final class TexturePack {
    /**
     * Edge length in texels of every generated texture. The samplers use literal coordinates such
     * as 7, 8 and 15 that assume a 16-texel grid, so changing this value alone would misplace
     * their patterns.
     */
    public static final int TEXTURE_SIZE = 16;

    /**
     * Images built from texturePixels. textureImage, the cube icon renderer and drawPlantIcon all
     * share them, and each is built once per block type and face.
     */
    private final Map<TextureKey, BufferedImage> textureCache = new HashMap<>();
    /**
     * Unshaded ARGB texels, row-major with index y * 16 + x. The same array instance is returned
     * on every call, so a caller that writes into it changes what later calls, and any image or
     * render array built afterwards, will see.
     */
    private final Map<TextureKey, int[]> texturePixelCache = new HashMap<>();
    /**
     * Per-face darkened copies of the texel arrays. Alpha is carried over unchanged.
     */
    private final Map<TextureKey, int[]> renderPixelCache = new HashMap<>();
    /**
     * Finished cube icons keyed by block type and requested pixel size, so every distinct slot
     * size renders and keeps its own image.
     */
    private final Map<IconKey, BufferedImage> iconCache = new HashMap<>();

    /**
     * Returns one packed ARGB texel for a block face. u and v wrap, so any real value is accepted:
     * u = 1.25 and u = 0.25 both pick column 4. A result of 0 means fully transparent, which is
     * what air and the icon-only types produce.
     */
    public int sample(BlockType type, BlockFace face, double u, double v) {
        if (type == BlockType.AIR) {
            return 0;
        }

        int x = wrapTextureCoordinate(u);
        int y = wrapTextureCoordinate(v);

        // Base terrain types have direct cases, and every other type goes through the ordered
        // checks in sampleExtendedBlock. The AIR label here is never reached, because of the early
        // return above.
        return switch (type) {
            case GRASS -> sampleGrass(face, x, y);
            case DIRT -> sampleDirt(x, y, 11);
            case STONE -> sampleStone(x, y);
            case LOG -> sampleLog(face, x, y);
            case PLANKS -> samplePlanks(x, y);
            case LEAVES -> sampleLeaves(x, y);
            case SAND -> sampleSand(x, y);
            case WATER -> sampleWater(face, x, y);
            case GRAVEL -> sampleGravel(x, y);
            case BEDROCK -> sampleBedrock(x, y);
            case AIR, WATER_BUCKET, DOOR -> 0;
            default -> sampleExtendedBlock(type, face, x, y);
        };
    }

    /**
     * On first request, the array is filled by calling sample once per texel; later calls return
     * that cached array itself.
     */
    public int[] texturePixels(BlockType type, BlockFace face) {
        return texturePixelCache.computeIfAbsent(new TextureKey(type, face), this::createTexturePixels);
    }

    /**
     * createTexture reads texturePixels, which works on a different map, so this nested
     * computeIfAbsent never modifies the map it is computing into.
     */
    public BufferedImage textureImage(BlockType type, BlockFace face) {
        return textureCache.computeIfAbsent(new TextureKey(type, face), this::createTexture);
    }

    /**
     * Same texels with a fixed brightness per face applied, built once from the texturePixels
     * array.
     */
    public int[] renderPixels(BlockType type, BlockFace face) {
        return renderPixelCache.computeIfAbsent(new TextureKey(type, face), this::createRenderPixels);
    }

    /**
     * Gives one color for a whole block face, for callers that need a flat color rather than a
     * texture. Grass, dirt and stone vary with the block's world position through worldNoise.
     * Every other type takes its texture's texel (8, 8), so all blocks of that type match. The
     * Color keeps alpha, so water stays translucent and icon-only types come back fully
     * transparent.
     */
    public Color faceColor(BlockType type, BlockFace face, int blockX, int blockY, int blockZ) {
        return switch (type) {
            case GRASS -> new Color(grassFaceColor(face, blockX, blockZ), true);
            case DIRT -> new Color(dirtFaceColor(blockX, blockY, blockZ), true);
            case STONE -> new Color(stoneFaceColor(blockX, blockY, blockZ), true);
            case LOG -> new Color(sampleLog(face, 8, 8), true);
            case PLANKS -> new Color(samplePlanks(8, 8), true);
            case LEAVES -> new Color(sampleLeaves(8, 8), true);
            case SAND -> new Color(sampleSand(8, 8), true);
            case WATER -> new Color(sampleWater(face, 8, 8), true);
            case GRAVEL -> new Color(sampleGravel(8, 8), true);
            case BEDROCK -> new Color(sampleBedrock(8, 8), true);
            case AIR, WATER_BUCKET, DOOR -> new Color(0, true);
            default -> new Color(sampleExtendedBlock(type, face, 8, 8), true);
        };
    }

    /**
     * Draws a block's icon in a size × size square whose top-left corner is (x, y). The checks run
     * in order and the first match wins. Only types that match none of them fall through to the
     * cached cube icon.
     */
    public void drawBlockIcon(Graphics2D graphics, BlockType type, int x, int y, int size) {
        if (type == BlockType.AIR) {
            // Air has no picture: a faint rounded outline inset 4 pixels marks the empty slot.
            // Math.max keeps the rectangle at least 1 pixel wide for slots of 8 pixels or less.
            graphics.setColor(new Color(255, 255, 255, 32));
            graphics.drawRoundRect(x + 4, y + 4, Math.max(1, size - 8), Math.max(1, size - 8), 4, 4);
            return;
        }
        // The drawers called from here set color and stroke on the caller's own context, and most
        // leave them changed on return.
        if (type == BlockType.WATER_BUCKET) {
            drawWaterBucketIcon(graphics, x, y, size);
            return;
        }
        if (type.isCrossPlant()) {
            drawPlantIcon(graphics, type, x, y, size);
            return;
        }
        if (type == BlockType.DOOR) {
            drawDoorIcon(graphics, x, y, size);
            return;
        }
        if (type == BlockType.TORCH || type.isTorchBlock()) {
            drawTorchIcon(graphics, x, y, size);
            return;
        }
        if (type == BlockType.LIGHT_BULB || type.isLightBulb()) {
            drawLightBulbIcon(graphics, x, y, size);
            return;
        }
        if (type.isPowerSwitch()) {
            drawPowerSwitchIcon(graphics, type.powerSwitchOn(), x, y, size);
            return;
        }
        if (type == BlockType.WIRING_TOOL) {
            drawWiringToolIcon(graphics, x, y, size);
            return;
        }
        // Wind turbines share the electrical device drawer. Given this condition, they are the
        // only types that reach its last branch.
        if (type.isPowerCombiner() || type.isPowerSplitter() || type.isPowerBattery() || type.isWindTurbine()) {
            drawElectricalDeviceIcon(graphics, type, x, y, size);
            return;
        }
        if (type.isFurnitureBlock()) {
            drawFurnitureIcon(graphics, type, x, y, size);
            return;
        }

        // Cube icons are rendered once per type and size. createCubeIcon never makes an image
        // smaller than 12 pixels, so in a smaller slot the icon extends past the slot's right and
        // bottom edges.
        BufferedImage icon = iconCache.computeIfAbsent(new IconKey(type, size), this::createCubeIcon);
        graphics.drawImage(icon, x, y, null);
    }

    /**
     * A null item draws the empty-slot marker, and an item whose icon is BLOCK is drawn through
     * drawBlockIcon with its icon block. Every other icon is painted by one of the static drawers
     * below.
     */
    public void drawItemIcon(Graphics2D graphics, ItemDefinition item, int x, int y, int size) {
        if (item == null || item.icon() == ItemIcon.BLOCK) {
            drawBlockIcon(graphics, item == null ? BlockType.AIR : item.iconBlock(), x, y, size);
            return;
        }

        // The drawers change color and stroke and paint hard-edged rectangles. Drawing on a child
        // context with antialiasing off keeps edges crisp, and disposing it leaves the caller's
        // color, stroke and hints as they were.
        Graphics2D icon = (Graphics2D) graphics.create();
        icon.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        if (item.icon() == ItemIcon.STICK) {
            drawStickIcon(icon, x, y, size);
        } else if (isToolIcon(item.icon())) {
            drawToolIcon(icon, item.icon(), x, y, size);
        } else if (item.icon() == ItemIcon.APPLE) {
            drawAppleIcon(icon, x, y, size);
        } else if (item.icon() == ItemIcon.PEACH) {
            drawPeachIcon(icon, x, y, size);
        } else if (isMeatIcon(item.icon())) {
            drawMeatIcon(icon, item.icon(), x, y, size);
        } else if (item.icon() == ItemIcon.WIRING_TOOL) {
            drawWiringToolIcon(icon, x, y, size);
        } else if (item.icon() == ItemIcon.GAS_CAN) {
            drawGasCanIcon(icon, x, y, size);
        } else {
            // Anything not matched above, including coal, ores and bars, goes to the resource
            // drawer, which paints a gray lump for any icon it does not list.
            drawResourceIcon(icon, item.icon(), x, y, size);
        }
        icon.dispose();
    }

    /**
     * Selects the six icons drawToolIcon can shape. drawToolIcon treats anything that is not a
     * pickaxe or axe as a shovel, so this list decides which icons can reach that fallback.
     */
    private static boolean isToolIcon(ItemIcon icon) {
        return icon == ItemIcon.WOODEN_PICKAXE || icon == ItemIcon.WOODEN_AXE || icon == ItemIcon.WOODEN_SHOVEL
                || icon == ItemIcon.STONE_PICKAXE || icon == ItemIcon.STONE_AXE || icon == ItemIcon.STONE_SHOVEL;
    }

    /**
     * The six meat icons that drawMeatIcon tells apart by cooked state and animal.
     */
    private static boolean isMeatIcon(ItemIcon icon) {
        return icon == ItemIcon.RAW_PIG_MEAT || icon == ItemIcon.COOKED_PIG_MEAT
                || icon == ItemIcon.RAW_COW_MEAT || icon == ItemIcon.COOKED_COW_MEAT
                || icon == ItemIcon.RAW_RABBIT_MEAT || icon == ItemIcon.COOKED_RABBIT_MEAT;
    }

    /**
     * Like the other item drawers, positions are in sixteenths of the slot, size * n / 16 with
     * integer division, and pixel is one sixteenth of the slot but at least 1. For size 32, pixel
     * is 2 and the stick runs from (x + 8, y + 26) to (x + 24, y + 6).
     */
    private static void drawStickIcon(Graphics2D graphics, int x, int y, int size) {
        int pixel = Math.max(1, size / 16);
        int startX = x + size * 4 / 16;
        int startY = y + size * 13 / 16;
        int endX = x + size * 12 / 16;
        int endY = y + size * 3 / 16;

        // Three strokes along the same line build the outline: first a dark 5-pixel pass, then a
        // 3-pixel wood pass on top, then a 1-pixel highlight shifted one pixel right and up. Any
        // other order would hide the thinner strokes.
        graphics.setColor(new Color(50, 31, 18));
        graphics.setStroke(new BasicStroke(pixel * 5.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
        graphics.drawLine(startX, startY, endX, endY);
        graphics.setColor(new Color(139, 88, 43));
        graphics.setStroke(new BasicStroke(pixel * 3.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
        graphics.drawLine(startX, startY, endX, endY);
        graphics.setColor(new Color(191, 129, 66));
        graphics.setStroke(new BasicStroke(Math.max(1.0f, pixel), BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
        graphics.drawLine(startX + pixel, startY - pixel, endX + pixel, endY - pixel);
    }

    /**
     * Draws a coil as a dark ring with a yellow arc inside it that starts at 35 degrees and sweeps
     * 285, leaving a gap. A plug body and a metal prong follow. It leaves color and stroke
     * changed; drawBlockIcon passes the caller's context while drawItemIcon passes a copy.
     */
    private static void drawWiringToolIcon(Graphics2D graphics, int x, int y, int size) {
        int pixel = Math.max(1, size / 16);
        // The stroke is at least 2 pixels, so the ring stays visible in slots smaller than 16
        // pixels.
        graphics.setStroke(new BasicStroke(Math.max(2.0f, pixel * 2.0f)));
        graphics.setColor(new Color(18, 22, 24));
        graphics.drawOval(x + size * 2 / 16, y + size * 2 / 16, size * 9 / 16, size * 9 / 16);
        graphics.setColor(new Color(238, 194, 43));
        graphics.drawArc(x + size * 3 / 16, y + size * 3 / 16, size * 7 / 16, size * 7 / 16, 35, 285);

        graphics.setColor(new Color(38, 43, 46));
        graphics.fillRect(x + size * 8 / 16, y + size * 8 / 16, pixel * 4, pixel * 6);
        graphics.setColor(new Color(238, 194, 43));
        graphics.fillRect(x + size * 9 / 16, y + size * 9 / 16, pixel * 2, pixel * 4);
        graphics.setColor(new Color(184, 195, 201));
        graphics.fillRect(x + size * 11 / 16, y + size * 2 / 16, pixel * 2, pixel * 7);
        graphics.fillRect(x + size * 10 / 16, y + size * 2 / 16, pixel * 4, pixel * 2);
    }

    /**
     * Layers filled rectangles from back to front: dark body, red fill, lighter left panel, gray
     * spout and cap, then a yellow square with a dark cross over it. Later fills cover earlier
     * ones, so this order decides what shows.
     */
    private static void drawGasCanIcon(Graphics2D graphics, int x, int y, int size) {
        int pixel = Math.max(1, size / 16);
        graphics.setColor(new Color(45, 24, 22));
        graphics.fillRect(x + size * 3 / 16, y + size * 4 / 16, size * 10 / 16, size * 10 / 16);
        graphics.setColor(new Color(164, 42, 36));
        graphics.fillRect(x + size * 4 / 16, y + size * 5 / 16, size * 8 / 16, size * 8 / 16);
        graphics.setColor(new Color(221, 63, 48));
        graphics.fillRect(x + size * 5 / 16, y + size * 5 / 16, size * 3 / 16, size * 7 / 16);
        graphics.setColor(new Color(63, 67, 69));
        graphics.fillRect(x + size * 9 / 16, y + size * 2 / 16, size * 4 / 16, pixel * 3);
        graphics.fillRect(x + size * 11 / 16, y + size * 1 / 16, pixel * 2, pixel * 3);
        graphics.setColor(new Color(255, 208, 58));
        graphics.fillRect(x + size * 7 / 16, y + size * 7 / 16, pixel * 3, pixel * 3);
        graphics.setColor(new Color(66, 24, 20));
        graphics.fillRect(x + size * 8 / 16, y + size * 6 / 16, pixel, pixel * 5);
        graphics.fillRect(x + size * 6 / 16, y + size * 8 / 16, pixel * 5, pixel);
    }

    /**
     * Socket rectangles come first. Two overlapping translucent rectangles at alpha 205 then form
     * the bulb, covering the socket's top, followed by a warm filament block and a small white
     * glint.
     */
    private static void drawLightBulbIcon(Graphics2D graphics, int x, int y, int size) {
        int pixel = Math.max(1, size / 16);
        graphics.setColor(new Color(61, 69, 73));
        graphics.fillRect(x + size * 5 / 16, y + size * 11 / 16, size * 6 / 16, pixel * 3);
        graphics.setColor(new Color(168, 180, 186));
        graphics.fillRect(x + size * 6 / 16, y + size * 10 / 16, size * 4 / 16, pixel * 2);
        graphics.setColor(new Color(231, 246, 255, 205));
        graphics.fillRect(x + size * 4 / 16, y + size * 4 / 16, size * 8 / 16, size * 7 / 16);
        graphics.fillRect(x + size * 5 / 16, y + size * 2 / 16, size * 6 / 16, size * 10 / 16);
        graphics.setColor(new Color(255, 255, 224));
        graphics.fillRect(x + size * 6 / 16, y + size * 4 / 16, size * 3 / 16, size * 5 / 16);
        graphics.setColor(new Color(255, 255, 255, 170));
        graphics.fillRect(x + size * 6 / 16, y + size * 3 / 16, pixel * 2, pixel * 2);
    }

    /**
     * Draws a housing and a lever from a pivot at (8/16, 9/16). The lever leans up to the right
     * and is green when on, and leans up to the left and is red when off.
     */
    private static void drawPowerSwitchIcon(Graphics2D graphics, boolean on, int x, int y, int size) {
        int pixel = Math.max(1, size / 16);
        graphics.setColor(new Color(34, 39, 43));
        graphics.fillRect(x + size * 3 / 16, y + size * 4 / 16, size * 10 / 16, size * 9 / 16);
        graphics.setColor(new Color(111, 122, 128));
        graphics.fillRect(x + size * 4 / 16, y + size * 5 / 16, size * 8 / 16, size * 7 / 16);
        graphics.setColor(on ? new Color(105, 219, 83) : new Color(212, 69, 59));
        graphics.setStroke(new BasicStroke(Math.max(2.0f, pixel * 3.0f), BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
        graphics.drawLine(x + size * 8 / 16, y + size * 9 / 16, x + (on ? size * 10 / 16 : size * 6 / 16), y + size * 4 / 16);
        graphics.setColor(new Color(220, 226, 229));
        graphics.fillRect(x + size * 4 / 16, y + size * 5 / 16, pixel, pixel);
        graphics.fillRect(x + size * 11 / 16, y + size * 11 / 16, pixel, pixel);
    }

    /**
     * Two overlapping dark rectangles, 11×8 and 7×12 pixels, give a rough round outline. An 8×8
     * red body, a highlight square at the top left and a shadow square at the bottom right go over
     * it, with a stem and leaf above.
     */
    private static void drawAppleIcon(Graphics2D graphics, int x, int y, int size) {
        int pixel = Math.max(1, size / 16);
        graphics.setColor(new Color(71, 35, 20));
        graphics.fillRect(x + size * 8 / 16, y + size * 1 / 16, pixel * 2, pixel * 4);
        graphics.setColor(new Color(54, 128, 49));
        graphics.fillRect(x + size * 9 / 16, y + size * 2 / 16, pixel * 4, pixel * 2);
        graphics.setColor(new Color(91, 19, 22));
        graphics.fillRect(x + size * 3 / 16, y + size * 5 / 16, pixel * 11, pixel * 8);
        graphics.fillRect(x + size * 5 / 16, y + size * 3 / 16, pixel * 7, pixel * 12);
        graphics.setColor(new Color(193, 40, 42));
        graphics.fillRect(x + size * 4 / 16, y + size * 5 / 16, pixel * 8, pixel * 8);
        graphics.setColor(new Color(238, 89, 68));
        graphics.fillRect(x + size * 5 / 16, y + size * 5 / 16, pixel * 3, pixel * 3);
        graphics.setColor(new Color(116, 25, 29));
        graphics.fillRect(x + size * 10 / 16, y + size * 10 / 16, pixel * 3, pixel * 3);
    }

    /**
     * Same layout as the apple in peach tones. The shadow square sits one sixteenth higher, at
     * 9/16 instead of 10/16.
     */
    private static void drawPeachIcon(Graphics2D graphics, int x, int y, int size) {
        int pixel = Math.max(1, size / 16);
        graphics.setColor(new Color(83, 48, 24));
        graphics.fillRect(x + size * 8 / 16, y + size / 16, pixel * 2, pixel * 4);
        graphics.setColor(new Color(54, 132, 56));
        graphics.fillRect(x + size * 9 / 16, y + size * 2 / 16, pixel * 4, pixel * 2);
        graphics.setColor(new Color(159, 71, 48));
        graphics.fillRect(x + size * 3 / 16, y + size * 5 / 16, pixel * 11, pixel * 8);
        graphics.fillRect(x + size * 5 / 16, y + size * 3 / 16, pixel * 7, pixel * 12);
        graphics.setColor(new Color(242, 145, 88));
        graphics.fillRect(x + size * 4 / 16, y + size * 5 / 16, pixel * 8, pixel * 8);
        graphics.setColor(new Color(255, 198, 116));
        graphics.fillRect(x + size * 5 / 16, y + size * 5 / 16, pixel * 3, pixel * 3);
        graphics.setColor(new Color(207, 87, 62));
        graphics.fillRect(x + size * 10 / 16, y + size * 9 / 16, pixel * 3, pixel * 3);
    }

    /**
     * Picks four colors from three flags. Cooked is tested first, so all three cooked icons share
     * one palette. Among raw icons, rabbit and cow have their own colors and pig takes the last
     * branch. The shape is an 8-point outline polygon with an inner polygon inset about one
     * sixteenth.
     */
    private static void drawMeatIcon(Graphics2D graphics, ItemIcon icon, int x, int y, int size) {
        int pixel = Math.max(1, size / 16);
        boolean cooked = icon == ItemIcon.COOKED_PIG_MEAT
                || icon == ItemIcon.COOKED_COW_MEAT
                || icon == ItemIcon.COOKED_RABBIT_MEAT;
        boolean cow = icon == ItemIcon.RAW_COW_MEAT || icon == ItemIcon.COOKED_COW_MEAT;
        boolean rabbit = icon == ItemIcon.RAW_RABBIT_MEAT || icon == ItemIcon.COOKED_RABBIT_MEAT;
        Color outline = cooked ? new Color(67, 31, 20) : new Color(100, 38, 50);
        Color meat = cooked
                ? new Color(153, 75, 42)
                : rabbit
                ? new Color(213, 111, 120)
                : cow
                ? new Color(184, 56, 68)
                : new Color(224, 99, 116);
        Color highlight = cooked
                ? new Color(210, 121, 66)
                : rabbit
                ? new Color(251, 171, 170)
                : cow
                ? new Color(235, 112, 112)
                : new Color(255, 154, 159);
        Color fat = cooked ? new Color(225, 179, 113) : new Color(255, 209, 198);

        Polygon shape = new Polygon(
                new int[]{x + size * 2 / 16, x + size * 5 / 16, x + size * 11 / 16, x + size * 14 / 16,
                        x + size * 13 / 16, x + size * 9 / 16, x + size * 5 / 16, x + size * 2 / 16},
                new int[]{y + size * 7 / 16, y + size * 3 / 16, y + size * 3 / 16, y + size * 6 / 16,
                        y + size * 11 / 16, y + size * 14 / 16, y + size * 13 / 16, y + size * 10 / 16},
                8
        );
        graphics.setColor(outline);
        graphics.fillPolygon(shape);

        Polygon inner = new Polygon(
                new int[]{x + size * 3 / 16, x + size * 6 / 16, x + size * 11 / 16, x + size * 13 / 16,
                        x + size * 12 / 16, x + size * 9 / 16, x + size * 5 / 16, x + size * 3 / 16},
                new int[]{y + size * 7 / 16, y + size * 4 / 16, y + size * 4 / 16, y + size * 6 / 16,
                        y + size * 10 / 16, y + size * 13 / 16, y + size * 12 / 16, y + size * 9 / 16},
                8
        );
        graphics.setColor(meat);
        graphics.fillPolygon(inner);

        graphics.setColor(highlight);
        graphics.fillRect(x + size * 5 / 16, y + size * 5 / 16, pixel * 5, pixel * 2);
        graphics.setColor(fat);
        graphics.fillRect(x + size * 9 / 16, y + size * 8 / 16, pixel * 3, pixel * 3);
        // Cow meat gets a second fat spot, the only shape difference between the animals.
        if (cow) {
            graphics.fillRect(x + size * 4 / 16, y + size * 9 / 16, pixel * 2, pixel * 2);
        }
    }

    /**
     * Draws the handle first, a dark 5-pixel stroke under a 3-pixel wood stroke, then the head,
     * which covers the handle's upper end. The material picks the palette. Pickaxes and axes have
     * their own heads, and any other icon gets the shovel blade.
     */
    private static void drawToolIcon(Graphics2D graphics, ItemIcon icon, int x, int y, int size) {
        int pixel = Math.max(1, size / 16);
        int handleStartX = x + size * 4 / 16;
        int handleStartY = y + size * 14 / 16;
        int handleEndX = x + size * 11 / 16;
        int handleEndY = y + size * 5 / 16;

        graphics.setColor(new Color(43, 27, 17));
        graphics.setStroke(new BasicStroke(pixel * 5.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
        graphics.drawLine(handleStartX, handleStartY, handleEndX, handleEndY);
        graphics.setColor(new Color(128, 79, 39));
        graphics.setStroke(new BasicStroke(pixel * 3.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
        graphics.drawLine(handleStartX, handleStartY, handleEndX, handleEndY);

        // Wood and stone differ only in these three colors; the shapes are identical.
        boolean stone = icon == ItemIcon.STONE_PICKAXE || icon == ItemIcon.STONE_AXE
                || icon == ItemIcon.STONE_SHOVEL;
        Color outline = stone ? new Color(43, 45, 47) : new Color(67, 39, 19);
        Color body = stone ? new Color(126, 130, 132) : new Color(172, 107, 50);
        Color highlight = stone ? new Color(181, 184, 184) : new Color(221, 151, 76);

        if (icon == ItemIcon.WOODEN_PICKAXE || icon == ItemIcon.STONE_PICKAXE) {
            Polygon head = new Polygon(
                    new int[]{x + size * 1 / 16, x + size * 2 / 16, x + size * 5 / 16, x + size * 8 / 16,
                            x + size * 10 / 16, x + size * 13 / 16, x + size * 15 / 16, x + size * 14 / 16,
                            x + size * 12 / 16, x + size * 10 / 16, x + size * 8 / 16, x + size * 6 / 16,
                            x + size * 4 / 16, x + size * 2 / 16},
                    new int[]{y + size * 5 / 16, y + size * 3 / 16, y + size * 1 / 16, y + size * 1 / 16,
                            y + size * 3 / 16, y + size * 4 / 16, y + size * 6 / 16, y + size * 4 / 16,
                            y + size * 3 / 16, y + size * 3 / 16, y + size * 4 / 16, y + size * 4 / 16,
                            y + size * 5 / 16, y + size * 7 / 16},
                    14
            );
            graphics.setColor(outline);
            graphics.fillPolygon(head);

            Polygon inner = new Polygon(
                    new int[]{x + size * 3 / 16, x + size * 5 / 16, x + size * 7 / 16, x + size * 9 / 16,
                            x + size * 11 / 16, x + size * 13 / 16, x + size * 12 / 16, x + size * 10 / 16,
                            x + size * 8 / 16, x + size * 6 / 16, x + size * 4 / 16},
                    new int[]{y + size * 5 / 16, y + size * 2 / 16, y + size * 2 / 16, y + size * 3 / 16,
                            y + size * 4 / 16, y + size * 5 / 16, y + size * 4 / 16, y + size * 4 / 16,
                            y + size * 5 / 16, y + size * 6 / 16, y + size * 6 / 16},
                    11
            );
            graphics.setColor(body);
            graphics.fillPolygon(inner);
            graphics.setColor(highlight);
            graphics.fillRect(x + size * 5 / 16, y + size * 3 / 16, Math.max(1, size * 5 / 16), Math.max(1, pixel));
        } else if (icon == ItemIcon.WOODEN_AXE || icon == ItemIcon.STONE_AXE) {
            // Axe and shovel outlines use scaledPolygon, whose arguments are x, y pairs in
            // sixteenths.
            Polygon head = scaledPolygon(x, y, size,
                    10, 3, 7, 1, 3, 1, 1, 3, 1, 7, 3, 9, 7, 8, 9, 6, 15, 7, 15, 4);
            graphics.setColor(outline);
            graphics.fillPolygon(head);

            Polygon inner = scaledPolygon(x, y, size,
                    9, 3, 7, 2, 4, 2, 2, 4, 2, 6, 4, 8, 7, 7, 9, 5, 14, 6, 14, 5);
            graphics.setColor(body);
            graphics.fillPolygon(inner);
            graphics.setColor(highlight);
            graphics.drawLine(x + size * 2 / 16, y + size * 4 / 16, x + size * 2 / 16, y + size * 7 / 16);
        } else {
            Polygon head = scaledPolygon(x, y, size,
                    10, 8, 9, 6, 10, 2, 11, 0, 14, 0, 15, 2, 15, 7, 13, 10, 12, 11);
            graphics.setColor(outline);
            graphics.fillPolygon(head);

            Polygon inner = scaledPolygon(x, y, size,
                    11, 8, 10, 6, 11, 2, 12, 1, 13, 1, 14, 2, 14, 6, 13, 8, 12, 9);
            graphics.setColor(body);
            graphics.fillPolygon(inner);
            graphics.setColor(highlight);
            graphics.drawLine(x + size * 11 / 16, y + size * 2 / 16, x + size * 14 / 16, y + size * 2 / 16);
        }
    }

    /**
     * Turns x, y pairs given in sixteenths into slot coordinates, one point per pair. With size 32
     * at (0, 0), the pair (10, 3) becomes (20, 6). The argument count must be even; with an odd
     * count the last x has no y and the loop throws ArrayIndexOutOfBoundsException.
     */
    private static Polygon scaledPolygon(int x, int y, int size, int... sixteenths) {
        Polygon polygon = new Polygon();
        for (int index = 0; index < sixteenths.length; index += 2) {
            polygon.addPoint(x + size * sixteenths[index] / 16, y + size * sixteenths[index + 1] / 16);
        }
        return polygon;
    }

    /**
     * Derives the whole palette from one base color per material. The outline divides each channel
     * by 3, and the highlight adds 44 capped at 255: gold (232, 178, 48) gets outline (77, 59, 16)
     * and highlight (255, 222, 92). An ore and a bar of the same metal share a base and differ
     * only in shape.
     */
    private static void drawResourceIcon(Graphics2D graphics, ItemIcon icon, int x, int y, int size) {
        Color base = switch (icon) {
            case COAL -> new Color(43, 47, 52);
            case SILVER_ORE, SILVER_BAR -> new Color(198, 207, 216);
            case GOLD_ORE, GOLD_BAR -> new Color(232, 178, 48);
            case MITHRIL_ORE, MITHRIL_BAR -> new Color(62, 185, 202);
            case ADAMANTIUM_ORE, ADAMANTIUM_BAR -> new Color(185, 45, 55);
            case RUNIC_ORE, RUNIC_BAR -> new Color(125, 72, 223);
            default -> new Color(180, 180, 180);
        };
        Color outline = new Color(Math.max(0, base.getRed() / 3),
                Math.max(0, base.getGreen() / 3), Math.max(0, base.getBlue() / 3));
        Color highlight = new Color(Math.min(255, base.getRed() + 44),
                Math.min(255, base.getGreen() + 44), Math.min(255, base.getBlue() + 44));
        // Bars are drawn as a small prism: dark backing, bright top, base-colored front and a
        // darker side. Every other icon, ores and coal included, gets the rounded lump further
        // down.
        boolean ingot = icon == ItemIcon.SILVER_BAR || icon == ItemIcon.GOLD_BAR
                || icon == ItemIcon.MITHRIL_BAR || icon == ItemIcon.ADAMANTIUM_BAR
                || icon == ItemIcon.RUNIC_BAR;

        if (ingot) {
            Polygon top = new Polygon(
                    new int[]{x + size * 2 / 16, x + size * 5 / 16, x + size * 12 / 16,
                            x + size * 14 / 16, x + size * 12 / 16, x + size * 4 / 16},
                    new int[]{y + size * 7 / 16, y + size * 4 / 16, y + size * 4 / 16,
                            y + size * 7 / 16, y + size * 12 / 16, y + size * 12 / 16},
                    6
            );
            graphics.setColor(outline);
            graphics.fillPolygon(top);

            Polygon face = new Polygon(
                    new int[]{x + size * 3 / 16, x + size * 6 / 16, x + size * 12 / 16, x + size * 13 / 16},
                    new int[]{y + size * 7 / 16, y + size * 5 / 16, y + size * 5 / 16, y + size * 7 / 16},
                    4
            );
            graphics.setColor(highlight);
            graphics.fillPolygon(face);

            Polygon front = new Polygon(
                    new int[]{x + size * 3 / 16, x + size * 13 / 16, x + size * 11 / 16, x + size * 5 / 16},
                    new int[]{y + size * 7 / 16, y + size * 7 / 16, y + size * 11 / 16, y + size * 11 / 16},
                    4
            );
            graphics.setColor(base);
            graphics.fillPolygon(front);

            Polygon side = new Polygon(
                    new int[]{x + size * 13 / 16, x + size * 14 / 16, x + size * 12 / 16, x + size * 11 / 16},
                    new int[]{y + size * 7 / 16, y + size * 7 / 16, y + size * 11 / 16, y + size * 11 / 16},
                    4
            );
            // The side is three fifths of the base, so for gold (232, 178, 48) it becomes (139,
            // 106, 28).
            graphics.setColor(new Color(Math.max(0, base.getRed() * 3 / 5),
                    Math.max(0, base.getGreen() * 3 / 5), Math.max(0, base.getBlue() * 3 / 5)));
            graphics.fillPolygon(side);
            return;
        }

        Polygon ore = new Polygon(
                new int[]{x + size * 4 / 16, x + size * 8 / 16, x + size * 13 / 16, x + size * 14 / 16,
                        x + size * 10 / 16, x + size * 5 / 16, x + size * 2 / 16},
                new int[]{y + size * 4 / 16, y + size * 2 / 16, y + size * 5 / 16, y + size * 10 / 16,
                        y + size * 14 / 16, y + size * 13 / 16, y + size * 9 / 16},
                7
        );
        graphics.setColor(outline);
        graphics.fillPolygon(ore);

        Polygon inner = new Polygon(
                new int[]{x + size * 5 / 16, x + size * 8 / 16, x + size * 12 / 16, x + size * 12 / 16,
                        x + size * 9 / 16, x + size * 5 / 16, x + size * 4 / 16},
                new int[]{y + size * 5 / 16, y + size * 4 / 16, y + size * 6 / 16, y + size * 10 / 16,
                        y + size * 12 / 16, y + size * 11 / 16, y + size * 8 / 16},
                7
        );
        graphics.setColor(base);
        graphics.fillPolygon(inner);
        graphics.setColor(highlight);
        graphics.fillRect(x + size * 6 / 16, y + size * 5 / 16,
                Math.max(1, size * 3 / 16), Math.max(1, size * 2 / 16));
    }

    /**
     * Paints a cube from the block's West, East and Top textures. Its key heights step down the
     * image as top, upper, middle, lower and bottom. For size 48 they are 1, 12, 24, 36 and 46,
     * with center 24. At the 12-pixel minimum, the Math.max floors give 1, 4, 8, 10 and 10, which
     * keeps the side faces from collapsing.
     */
    private BufferedImage createCubeIcon(IconKey key) {
        int size = Math.max(12, key.size);
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Nearest-neighbour interpolation keeps the 16×16 textures blocky when the affine
        // transform enlarges them.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);

        int left = 1;
        int right = size - 2;
        int center = size / 2;
        int top = 1;
        int upper = Math.max(4, size / 4);
        int middle = Math.max(8, size / 2);
        int lower = Math.max(middle + 2, size * 3 / 4);
        int bottom = size - 2;

        // The left and right faces are quadrilaterals that share the center edge from middle to
        // bottom. The top face is a diamond whose lowest point, (center, middle), is the top of
        // that shared edge.
        Polygon leftFace = new Polygon(
                new int[]{left, center, center, left},
                new int[]{upper, middle, bottom, lower},
                4
        );
        Polygon rightFace = new Polygon(
                new int[]{right, center, center, right},
                new int[]{upper, middle, bottom, lower},
                4
        );
        Polygon topFace = new Polygon(
                new int[]{center, right, center, left},
                new int[]{top, upper, middle, upper},
                4
        );

        // Fills run without antialiasing, so face edges don't blend into half-covered pixels.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        // Opaque blocks get a dark backing under all three faces. Leaves, jungle and snow leaves,
        // water and glass skip it, so their transparent texels stay see-through in the icon.
        if (key.blockType != BlockType.LEAVES
                && key.blockType != BlockType.JUNGLE_LEAVES
                && key.blockType != BlockType.SNOW_LEAVES
                && key.blockType != BlockType.WATER
                && key.blockType != BlockType.GLASS) {
            g.setColor(new Color(34, 34, 34));
            g.fillPolygon(leftFace);
            g.fillPolygon(rightFace);
            g.fillPolygon(topFace);
        }

        // Each side face maps the texture's u axis along its upper edge and its v axis straight
        // down; the top face maps u and v along its two upper edges. SrcAtop shading darkens only
        // pixels already painted inside each mask. The east side, at alpha 78, ends darker than
        // the west at 46, and the top is left unshaded.
        drawTextureFace(g, key.blockType, BlockFace.WEST, leftFace, left, upper, center - left, middle - upper, 0, lower - upper);
        shadeFace(g, leftFace, new Color(0, 0, 0, 46));
        drawTextureFace(g, key.blockType, BlockFace.EAST, rightFace, right, upper, center - right, middle - upper, 0, lower - upper);
        shadeFace(g, rightFace, new Color(0, 0, 0, 78));
        drawTextureFace(g, key.blockType, BlockFace.TOP, topFace, center, top, right - center, upper - top, left - center, upper - top);

        // The outline is drawn with antialiasing back on and a stroke that grows with size, about
        // 1.4 pixels at size 48.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(12, 12, 12, 185));
        g.setStroke(new BasicStroke(Math.max(1.0f, size / 34.0f)));
        g.drawPolygon(leftFace);
        g.drawPolygon(rightFace);
        g.drawPolygon(topFace);

        g.dispose();
        return image;
    }

    /**
     * Draws the whole 16×16 texture as a parallelogram with one corner at (screenX, screenY).
     * Texel columns advance along (screenUx, screenUy) and rows along (screenVx, screenVy), each
     * divided by 16, so the texture spans exactly those edge vectors. For the west face of a 48
     * icon, origin (1, 12), u (23, 12) and v (0, 24) send texel (16, 0) to (24, 24), the cube's
     * center.
     */
    private void drawTextureFace(
            Graphics2D graphics,
            BlockType type,
            BlockFace face,
            Polygon mask,
            double screenX,
            double screenY,
            double screenUx,
            double screenUy,
            double screenVx,
            double screenVy
    ) {
        BufferedImage texture = textureCache.computeIfAbsent(new TextureKey(type, face), this::createTexture);
        // The clip trims anything the transform puts outside the face. The child context is
        // disposed, so the clip never reaches the next face.
        Graphics2D face2d = (Graphics2D) graphics.create();
        face2d.clip(mask);

        // AffineTransform takes its arguments in the order m00, m10, m01, m11, m02, m12. The first
        // pair is therefore where one texel of u moves, and the second where one texel of v moves.
        AffineTransform transform = new AffineTransform(
                screenUx / TEXTURE_SIZE,
                screenUy / TEXTURE_SIZE,
                screenVx / TEXTURE_SIZE,
                screenVy / TEXTURE_SIZE,
                screenX,
                screenY
        );
        face2d.drawImage(texture, transform, null);
        face2d.dispose();
    }

    private BufferedImage createTexture(TextureKey key) {
        BufferedImage image = new BufferedImage(TEXTURE_SIZE, TEXTURE_SIZE, BufferedImage.TYPE_INT_ARGB);
        // The scan stride of 16 matches the row-major layout of the texel array.
        image.setRGB(0, 0, TEXTURE_SIZE, TEXTURE_SIZE, texturePixels(key.blockType, key.face), 0, TEXTURE_SIZE);
        return image;
    }

    /**
     * Each sample is taken at x / 16, which wrapTextureCoordinate maps back to exactly column x,
     * so every cell holds the sampler's value for that texel.
     */
    private int[] createTexturePixels(TextureKey key) {
        int[] pixels = new int[TEXTURE_SIZE * TEXTURE_SIZE];
        for (int y = 0; y < TEXTURE_SIZE; y++) {
            for (int x = 0; x < TEXTURE_SIZE; x++) {
                pixels[y * TEXTURE_SIZE + x] = sample(
                        key.blockType,
                        key.face,
                        x / (double) TEXTURE_SIZE,
                        y / (double) TEXTURE_SIZE
                );
            }
        }
        return pixels;
    }

    /**
     * Scales each color channel by light / 256 per face. The top stays at full brightness, north
     * and south keep about 84%, east and west 72% and the bottom 48%. For a red channel of 200 on
     * the bottom face, 200 * 123 >> 8 gives 96. Alpha is copied with an unsigned shift, so
     * transparent texels stay transparent.
     */
    private int[] createRenderPixels(TextureKey key) {
        int[] source = texturePixels(key.blockType, key.face);
        int[] shaded = new int[source.length];
        // The switch has no default, so it names every BlockFace constant; adding a face stops
        // this from compiling until the face gets a light value.
        int light = switch (key.face) {
            case TOP -> 256;
            case BOTTOM -> 123;
            case NORTH, SOUTH -> 215;
            case EAST, WEST -> 184;
        };
        for (int index = 0; index < source.length; index++) {
            int color = source[index];
            int alpha = color >>> 24;
            int red = ((color >> 16) & 255) * light >> 8;
            int green = ((color >> 8) & 255) * light >> 8;
            int blue = (color & 255) * light >> 8;
            shaded[index] = (alpha << 24) | (red << 16) | (green << 8) | blue;
        }
        return shaded;
    }

    /**
     * SrcAtop blends the shade only where the destination already has alpha, so it darkens painted
     * texels and adds nothing over transparent ones. The previous composite is restored, but the
     * color is left set to the shade.
     */
    private static void shadeFace(Graphics2D graphics, Polygon mask, Color shade) {
        Composite oldComposite = graphics.getComposite();
        graphics.setComposite(AlphaComposite.SrcAtop);
        graphics.setColor(shade);
        graphics.fillPolygon(mask);
        graphics.setComposite(oldComposite);
    }

    /**
     * Each sampler below maps a texel column x and row y in 0..15 to packed ARGB. Each feature
     * uses noise with its own fixed salt, so patterns are independent of one another and identical
     * on every run. Grass tops are green with rare bright specks, bottoms are dirt, and sides have
     * a green band over rows 0..4 with dirt beneath it.
     */
    private static int sampleGrass(BlockFace face, int x, int y) {
        if (face == BlockFace.TOP) {
            // noise % 18 gives 0..17. A speck, where the hash exceeds 236, adds 18 / 5 = 3 to
            // green only.
            int blades = noise(x, y, 41) % 18;
            int flowerSpeck = noise(x, y, 72) > 236 ? 18 : 0;
            return rgb(94 + blades / 3, 150 + blades + flowerSpeck / 5, 67 + blades / 3);
        }
        if (face == BlockFace.BOTTOM) {
            // The bottom face and the lower sides use different dirt salts, 19 and 29, so neither
            // repeats the plain dirt block's salt of 11.
            return sampleDirt(x, y, 19);
        }

        if (y < 5) {
            int blades = noise(x, y, 93) % 16;
            return rgb(83 + blades / 3, 135 + blades, 57 + blades / 3);
        }
        return sampleDirt(x, y, 29);
    }

    /**
     * The salt is a parameter, so other blocks can reuse dirt with their own variation. A second
     * hash at salt + 99 places lighter pebbles on texels whose value lands in 239..255.
     */
    private static int sampleDirt(int x, int y, int salt) {
        int clump = noise(x, y, salt) % 28;
        int pebble = noise(x, y, salt + 99) > 238 ? 18 : 0;
        return rgb(101 + clump + pebble / 3, 72 + clump / 2 + pebble / 4, 45 + clump / 3);
    }

    /**
     * Cracks can appear only within one texel of the x == y diagonal, and only where a second hash
     * exceeds 162, which gives a broken diagonal line.
     */
    private static int sampleStone(int x, int y) {
        int grain = noise(x, y, 151) % 38;
        int crack = Math.abs(x - y) <= 1 && noise(x, y, 202) > 162 ? 16 : 0;
        int base = 98 + grain + crack;
        return rgb(base, base + 1, base + 5);
    }

    /**
     * End faces get square rings: the Chebyshev distance from (7, 7) is taken mod 3, so distances
     * 0, 3 and 6 are darkened by 18. Bark sides get dark streaks where x plus noise / 64 (0..3) is
     * a multiple of 4, which shifts each streak sideways texel by texel.
     */
    private static int sampleLog(BlockFace face, int x, int y) {
        if (face == BlockFace.TOP || face == BlockFace.BOTTOM) {
            int ring = Math.max(Math.abs(x - 7), Math.abs(y - 7)) % 3 == 0 ? -18 : 0;
            int fiber = noise(x, y, 187) % 13;
            return rgb(145 + fiber + ring, 105 + fiber / 2 + ring, 58 + fiber / 3 + ring / 2);
        }

        int vertical = ((x + noise(x, y, 211) / 64) % 4 == 0) ? -23 : 0;
        int bark = noise(x, y, 223) % 18;
        return rgb(102 + bark + vertical, 71 + bark / 2 + vertical, 39 + bark / 3 + vertical / 2);
    }

    /**
     * Rows are 4 texels tall with a dark line on each row's first texel. Odd rows shift their
     * seams by 5, so seams fall at x = 0 and 8 on even rows and at x = 3 and 11 on odd rows.
     */
    private static int samplePlanks(int x, int y) {
        int row = y / 4;
        int plankLine = y % 4 == 0 ? -27 : 0;
        int staggeredX = x + row % 2 * 5;
        int seam = staggeredX % 8 == 0 ? -18 : 0;
        int grain = noise(x, y, 251) % 15;
        return rgb(165 + grain + plankLine + seam, 121 + grain / 2 + plankLine + seam,
                66 + grain / 3 + plankLine / 2 + seam / 2);
    }

    /**
     * Holes come from two sources: hash values below 24, and a lattice where 3x + 5y is a multiple
     * of 29, such as (0, 0) and (8, 1). The remaining texels are brightened where the same mask
     * hash exceeds 225.
     */
    private static int sampleLeaves(int x, int y) {
        int mask = noise(x, y, 283);
        if (mask < 24 || (x * 3 + y * 5) % 29 == 0) {
            return 0;
        }

        int shade = noise(x, y, 307) % 30;
        int sunlit = mask > 225 ? 20 : 0;
        return rgb(44 + shade / 3, 112 + shade + sunlit, 48 + shade / 2);
    }

    /**
     * Sand grain adds up to 11 to red and green, and rare dark shell texels subtract 18 from every
     * channel.
     */
    private static int sampleSand(int x, int y) {
        int grain = noise(x, y, 331) % 24;
        int shell = noise(x, y, 349) > 226 ? -18 : 0;
        return rgb(211 + grain / 2 + shell, 198 + grain / 2 + shell, 142 + grain / 3 + shell);
    }

    /**
     * Ripple texels fall where x + 2y is a multiple of 7, plus scattered hash texels. The top face
     * is brighter and less transparent (alpha 150) than the sides (alpha 128).
     */
    private static int sampleWater(BlockFace face, int x, int y) {
        int ripple = (x + y * 2) % 7 == 0 || noise(x, y, 373) > 242 ? 16 : 0;
        int topBoost = face == BlockFace.TOP ? 18 : 0;
        int alpha = face == BlockFace.TOP ? 150 : 128;
        return rgba(48 + topBoost, 128 + topBoost + ripple / 3, 201 + ripple, alpha);
    }

    /**
     * The large term hashes x / 2 and y / 2, so each 2×2 block of texels shares it and forms a
     * coarse stone. The fine term varies per texel.
     */
    private static int sampleGravel(int x, int y) {
        int large = noise(x / 2, y / 2, 397) % 45;
        int fine = noise(x, y, 419) % 25;
        int tone = 92 + large + fine / 3;
        return rgb(tone + 8, tone + 5, tone);
    }

    /**
     * Cracks hash the rotated pair (x + y, y - x). y - x can be negative, which the integer hash
     * accepts.
     */
    private static int sampleBedrock(int x, int y) {
        int grain = noise(x, y, 443) % 58;
        int crack = noise(x + y, y - x, 461) > 220 ? -32 : 0;
        int base = 42 + grain + crack;
        return rgb(base, base, base + 2);
    }

    /**
     * Handles every type without a direct case in sample. The checks run in order and the first
     * match wins: hardstone is tested before the ore predicate, and chests before barrels and
     * carts, which reuse the plank texture. A type that matches nothing returns 0 and renders
     * fully transparent.
     */
    private static int sampleExtendedBlock(BlockType type, BlockFace face, int x, int y) {
        if (type == BlockType.HARDSTONE) {
            return sampleHardstone(x, y);
        }
        if (type.isOre()) {
            return sampleOre(type, x, y);
        }
        if (type == BlockType.JUNGLE_GRASS) {
            return sampleJungleGrass(face, x, y);
        }
        if (type == BlockType.JUNGLE_LOG) {
            return sampleJungleLog(face, x, y);
        }
        if (type == BlockType.JUNGLE_LEAVES) {
            return sampleJungleLeaves(x, y);
        }
        if (type == BlockType.JUNGLE_PLANKS) {
            return sampleJunglePlanks(x, y);
        }
        if (type == BlockType.SNOW_GRASS) {
            return sampleSnowGrass(face, x, y);
        }
        if (type == BlockType.SNOW_LOG) {
            return sampleSnowLog(face, x, y);
        }
        if (type == BlockType.SNOW_LEAVES) {
            return sampleSnowLeaves(face, x, y);
        }
        if (type == BlockType.CHEST) {
            return sampleChest(face, x, y);
        }
        if (type == BlockType.BARREL || type.isBrokenCart()) {
            return samplePlanks(x, y);
        }
        if (type.isFurnace()) {
            return sampleFurnace(type == BlockType.FURNACE_LIT, face, x, y);
        }
        if (type == BlockType.SPINNING_WHEEL) {
            return sampleSpinningWheel(face, x, y);
        }
        if (type == BlockType.COLOR_STATION) {
            return sampleColorStation(face, x, y);
        }
        if (type == BlockType.ROAD) {
            return sampleRoad(face, x, y);
        }
        if (type == BlockType.POWER_POLE || type == BlockType.POWER_CROSSARM_X || type == BlockType.POWER_CROSSARM_Z) {
            return samplePowerPole(x, y);
        }
        if (type.isPowerLine()) {
            return samplePowerLine(x, y);
        }
        if (type.isPowerGenerator()) {
            return samplePowerGenerator(face, x, y);
        }
        if (type.isFurnitureBlock()) {
            // A switch expression with no default must cover every furniture type. Seating and
            // tables use jungle planks, couches and beds blue wool, and sinks and fridges light
            // gray wool.
            return switch (type.furnitureType()) {
                case CHAIR, TABLE, SIDE_TABLE -> sampleJunglePlanks(x, y);
                case COUCH, BED -> sampleWool(BlockType.BLUE_WOOL.woolColor(), x, y);
                case SINK, FRIDGE -> sampleWool(BlockType.LIGHT_GRAY_WOOL.woolColor(), x, y);
            };
        }
        if (type == BlockType.GLASS) {
            return sampleGlass(x, y);
        }
        if (type == BlockType.CACTUS) {
            return sampleCactus(face, x, y);
        }
        if (type.isFlower()) {
            return sampleFlower(type, x, y);
        }
        if (type == BlockType.SHORT_GRASS) {
            return sampleShortGrass(x, y);
        }
        if (type == BlockType.TALL_GRASS) {
            return sampleTallGrass(x, y);
        }
        if (type == BlockType.FLAX) {
            return sampleFlax(x, y);
        }
        if (type == BlockType.APPLE) {
            return sampleApple(x, y);
        }
        if (type == BlockType.PEACH) {
            return samplePeach(x, y);
        }
        if (type.isDoorBlock()) {
            return sampleDoor(type, face, x, y);
        }
        if (type.isTorchBlock()) {
            return sampleTorch(face, x, y);
        }
        if (type.isWool()) {
            return sampleWool(type.woolColor(), x, y);
        }
        return 0;
    }

    /**
     * Top faces are dark gray grain with sparse bright chips. The chip hash uses the scaled pair
     * (3x, 5y), so chips don't follow the grain pattern. Sides get a darker, browner tone.
     */
    private static int sampleRoad(BlockFace face, int x, int y) {
        int grain = noise(x, y, 1451) % 27;
        if (face == BlockFace.TOP) {
            int gravel = 48 + grain / 3;
            if (noise(x * 3, y * 5, 1459) > 246) {
                gravel += 20;
            }
            return rgb(gravel, gravel + 2, gravel + 3);
        }

        int base = 42 + grain / 4;
        return rgb(base, base - 2, base - 4);
    }

    /**
     * Hashes x / 2, so grain runs in 2-texel columns, and darkens every sixth row (0, 6 and 12) as
     * banding.
     */
    private static int samplePowerPole(int x, int y) {
        int grain = noise(x / 2, y, 1471) % 30;
        int banding = y % 6 == 0 ? -14 : 0;
        return rgb(76 + grain / 2 + banding, 48 + grain / 3 + banding, 27 + grain / 5 + banding);
    }

    private static int samplePowerLine(int x, int y) {
        int highlight = noise(x, y, 1481) > 225 ? 12 : 0;
        return rgb(24 + highlight, 28 + highlight, 31 + highlight);
    }

    /**
     * Side faces carry two panels. A grille covers x 2..13 and y 5..11, with rows 7, 9 and 11 as
     * dark slats. A stripe in rows 1..3 turns yellow where (x + y) % 5 < 2. The grille test runs
     * first, and bottom faces skip both panels.
     */
    private static int samplePowerGenerator(BlockFace face, int x, int y) {
        int grain = noise(x, y, 1493) % 18;
        if (face == BlockFace.TOP) {
            return rgb(72 + grain, 78 + grain, 58 + grain / 2);
        }
        if (face != BlockFace.BOTTOM && y >= 5 && y <= 11 && x >= 2 && x <= 13) {
            return y == 7 || y == 9 || y == 11 ? rgb(27, 31, 29) : rgb(53, 59, 50);
        }
        if (face != BlockFace.BOTTOM && y >= 1 && y <= 3) {
            return (x + y) % 5 < 2 ? rgb(219, 169, 35) : rgb(45, 43, 34);
        }
        return rgb(63 + grain, 70 + grain, 53 + grain / 2);
    }

    /**
     * Darker bluish stone with 2×2 mottling. Veins darken by 20 in two places: along every fifth
     * row where a hash exceeds 105, and on short diagonal flakes where (3x + 5y) mod 17 is 0 or 1
     * and another hash exceeds 205.
     */
    private static int sampleHardstone(int x, int y) {
        int mottling = noise(x / 2, y / 2, 811) % 30;
        int grain = noise(x, y, 823) % 16;
        boolean straightVein = y % 5 == 0 && noise(x, y, 829) > 105;
        boolean prominentFlake = Math.abs((x * 3 + y * 5) % 17) <= 1 && noise(x, y, 839) > 205;
        int vein = straightVein || prominentFlake ? -20 : 0;
        int base = 49 + mottling + grain / 3 + vein;
        return rgb(base, base + 4, base + 9);
    }

    /**
     * Border texels and row 7 form a dark frame and lid line on every face. Sides add a lock at x
     * 6..9, y 6..10, bright in its upper rows and darker below. Because the frame test runs first,
     * row 7 stays dark through the lock as well.
     */
    private static int sampleChest(BlockFace face, int x, int y) {
        int wood = samplePlanks(x, y);
        if (x == 0 || x == 15 || y == 0 || y == 15 || y == 7) {
            return rgb(74, 43, 22);
        }
        if (face == BlockFace.TOP || face == BlockFace.BOTTOM) {
            return wood;
        }
        if (x >= 6 && x <= 9 && y >= 6 && y <= 10) {
            return y <= 7 ? rgb(226, 188, 71) : rgb(119, 91, 35);
        }
        return wood;
    }

    /**
     * Top and bottom are plain stone. Sides get a dark border and a mouth at x 3..12, y 8..13,
     * which is black when unlit. When lit, the mouth shows a flame at x 5..10 from row 10 down
     * with dark embers around it. A vent slot sits in rows 3..5.
     */
    private static int sampleFurnace(boolean lit, BlockFace face, int x, int y) {
        int stone = sampleStone(x, y);
        if (face == BlockFace.TOP || face == BlockFace.BOTTOM) {
            return stone;
        }
        if (x == 0 || x == 15 || y == 0 || y == 15) {
            return rgb(55, 58, 62);
        }
        if (x >= 3 && x <= 12 && y >= 8 && y <= 13) {
            if (!lit) {
                return rgb(35, 36, 39);
            }
            if (y >= 10 && x >= 5 && x <= 10) {
                int flame = noise(x, y, 1601) % 30;
                return rgb(238 + flame / 3, 93 + flame, 18);
            }
            return rgb(96, 47, 24);
        }
        if (x >= 4 && x <= 11 && y >= 3 && y <= 5) {
            return rgb(64, 66, 69);
        }
        return stone;
    }

    /**
     * Side faces draw a wheel by distance from the texture center (7.5, 7.5). The rim lies between
     * 5.2 and 6.8 and the hub within 1.6. Spokes are texels within 0.7 of either axis or either
     * diagonal, kept only inside 5.8 so they stop at the rim. Hub and rim win over spokes, then a
     * dark frame runs along the bottom rows and outer columns.
     */
    private static int sampleSpinningWheel(BlockFace face, int x, int y) {
        int plank = sampleJunglePlanks(x, y);
        if (face == BlockFace.TOP || face == BlockFace.BOTTOM) {
            return plank;
        }

        double cx = x - 7.5;
        double cy = y - 7.5;
        double distance = Math.sqrt(cx * cx + cy * cy);
        boolean wheel = distance >= 5.2 && distance <= 6.8;
        boolean hub = distance <= 1.6;
        boolean spoke = Math.abs(cx) <= 0.7 || Math.abs(cy) <= 0.7
                || Math.abs(Math.abs(cx) - Math.abs(cy)) <= 0.7;
        if (hub || wheel) {
            return rgb(202, 145, 72);
        }
        if (spoke && distance < 5.8) {
            return rgb(158, 101, 49);
        }
        if (y >= 13 || x <= 1 || x >= 14) {
            return rgb(82, 52, 31);
        }
        return plank;
    }

    /**
     * The top shows all 16 wool colors as a 4×4 grid with index cellY * 4 + cellX, so texel (13,
     * 5) uses color 7. Sides show a strip in rows 0..3, two texels per color, with index (x / 2 +
     * ordinal * 4) mod 16, so each face starts at a different color. OR-ing in 0xff000000 forces
     * the wool color opaque.
     */
    private static int sampleColorStation(BlockFace face, int x, int y) {
        if (face == BlockFace.TOP) {
            int cellX = Math.min(3, x / 4);
            int cellY = Math.min(3, y / 4);
            return BlockType.woolByColorIndex(cellY * 4 + cellX).woolColor() | 0xff000000;
        }
        if (face == BlockFace.BOTTOM) {
            return sampleJunglePlanks(x, y);
        }
        if (y <= 3) {
            int paletteIndex = Math.floorMod(x / 2 + face.ordinal() * 4, 16);
            return BlockType.woolByColorIndex(paletteIndex).woolColor() | 0xff000000;
        }
        if (x == 0 || x == 15 || y == 4 || y == 15) {
            return rgb(62, 39, 27);
        }
        return sampleJunglePlanks(x, y);
    }

    /**
     * Ores sit on stone, except adamantium and runic, which sit on hardstone. Each ore has its own
     * salt. Vein texels take the ore color brightened by glint, 0..23 taken from the per-texel
     * hash; other texels keep the background. A type not listed throws IllegalStateException.
     */
    private static int sampleOre(BlockType type, int x, int y) {
        boolean deepStone = type == BlockType.ADAMANTIUM_ORE || type == BlockType.RUNIC_ORE;
        int base = deepStone ? sampleHardstone(x, y) : sampleStone(x, y);
        int salt = switch (type) {
            case COAL_ORE -> 853;
            case SILVER_ORE -> 877;
            case GOLD_ORE -> 911;
            case MITHRIL_ORE -> 929;
            case ADAMANTIUM_ORE -> 953;
            case RUNIC_ORE -> 977;
            default -> throw new IllegalStateException(type + " is not an ore");
        };
        int cluster = noise(x / 2, y / 2, salt);
        int grain = noise(x, y, salt + 13);
        // && binds tighter than ||, so a texel is vein in either of two cases: the 2×2 cluster
        // hash exceeds 172 and the texel hash exceeds 112, or the cluster hash exceeds 224 and x +
        // y + salt is a multiple of 3.
        boolean vein = cluster > 172 && grain > 112 || cluster > 224 && (x + y + salt) % 3 == 0;
        if (!vein) {
            return base;
        }

        int glint = grain % 24;
        return switch (type) {
            case COAL_ORE -> rgb(29 + glint / 3, 31 + glint / 3, 35 + glint / 2);
            case SILVER_ORE -> rgb(183 + glint, 192 + glint, 201 + glint);
            case GOLD_ORE -> rgb(219 + glint, 164 + glint / 2, 35 + glint / 4);
            case MITHRIL_ORE -> rgb(55 + glint / 3, 169 + glint, 187 + glint);
            case ADAMANTIUM_ORE -> rgb(151 + glint, 31 + glint / 4, 39 + glint / 3);
            case RUNIC_ORE -> rgb(105 + glint, 52 + glint / 2, 205 + glint);
            default -> base;
        };
    }

    /**
     * Darker variant of grass: the green side band is one row deeper (rows 0..5), and each face
     * uses its own salts.
     */
    private static int sampleJungleGrass(BlockFace face, int x, int y) {
        if (face == BlockFace.TOP) {
            int blades = noise(x, y, 1009) % 22;
            int bloom = noise(x, y, 1013) > 230 ? 18 : 0;
            return rgb(36 + blades / 4, 112 + blades + bloom, 47 + blades / 3);
        }
        if (face == BlockFace.BOTTOM) {
            return sampleDirt(x, y, 1019);
        }
        if (y < 6) {
            int blades = noise(x, y, 1021) % 18;
            return rgb(34 + blades / 4, 96 + blades, 43 + blades / 3);
        }
        return sampleDirt(x, y, 1031);
    }

    /**
     * Same ring and streak scheme as sampleLog in darker wood. The streak offset uses noise / 70,
     * which still yields 0..3.
     */
    private static int sampleJungleLog(BlockFace face, int x, int y) {
        if (face == BlockFace.TOP || face == BlockFace.BOTTOM) {
            int ring = Math.max(Math.abs(x - 7), Math.abs(y - 7)) % 3 == 0 ? -15 : 0;
            int fiber = noise(x, y, 1039) % 14;
            return rgb(92 + fiber + ring, 62 + fiber / 2 + ring, 35 + fiber / 3 + ring / 2);
        }

        int vertical = ((x + noise(x, y, 1049) / 70) % 4 == 0) ? -20 : 0;
        int bark = noise(x, y, 1051) % 17;
        return rgb(67 + bark + vertical, 47 + bark / 2 + vertical, 29 + bark / 3 + vertical / 2);
    }

    /**
     * Holes fall where the hash is below 15, or where 7x + 3y is a multiple of 37, such as (0, 0).
     */
    private static int sampleJungleLeaves(int x, int y) {
        int mask = noise(x, y, 1061);
        if (mask < 15 || (x * 7 + y * 3) % 37 == 0) {
            return 0;
        }

        int shade = noise(x, y, 1069) % 27;
        int sunlit = mask > 232 ? 14 : 0;
        return rgb(24 + shade / 4, 80 + shade + sunlit, 35 + shade / 3);
    }

    /**
     * Same 4-row layout and staggered seams as samplePlanks, in darker wood with its own grain
     * salt.
     */
    private static int sampleJunglePlanks(int x, int y) {
        int row = y / 4;
        int plankLine = y % 4 == 0 ? -22 : 0;
        int staggeredX = x + row % 2 * 5;
        int seam = staggeredX % 8 == 0 ? -16 : 0;
        int grain = noise(x, y, 1087) % 14;
        return rgb(102 + grain + plankLine + seam,
                69 + grain / 2 + plankLine + seam,
                39 + grain / 3 + plankLine / 2 + seam / 2);
    }

    /**
     * Near-white top with rare brighter crystal texels, dirt bottom, and sides with a snowy band
     * over rows 0..4 above dirt.
     */
    private static int sampleSnowGrass(BlockFace face, int x, int y) {
        if (face == BlockFace.TOP) {
            int snow = noise(x, y, 1777) % 22;
            int crystal = noise(x, y, 1783) > 239 ? 18 : 0;
            return rgb(224 + snow / 2 + crystal, 235 + snow / 2 + crystal, 242 + snow / 2 + crystal);
        }
        if (face == BlockFace.BOTTOM) {
            return sampleDirt(x, y, 1787);
        }
        if (y < 5) {
            int snow = noise(x, y, 1789) % 18;
            return rgb(210 + snow, 224 + snow, 234 + snow);
        }
        return sampleDirt(x, y, 1793);
    }

    /**
     * Same ring and streak scheme as sampleLog, in grayer wood.
     */
    private static int sampleSnowLog(BlockFace face, int x, int y) {
        if (face == BlockFace.TOP || face == BlockFace.BOTTOM) {
            int ring = Math.max(Math.abs(x - 7), Math.abs(y - 7)) % 3 == 0 ? -16 : 0;
            int fiber = noise(x, y, 1801) % 13;
            return rgb(139 + fiber + ring, 126 + fiber + ring, 111 + fiber / 2 + ring);
        }
        int vertical = ((x + noise(x, y, 1811) / 64) % 4 == 0) ? -19 : 0;
        int bark = noise(x, y, 1813) % 18;
        return rgb(96 + bark + vertical, 84 + bark + vertical, 72 + bark / 2 + vertical);
    }

    /**
     * After the hole test, snow covers a top face wherever the mask hash exceeds 65. On sides it
     * appears only in rows 0..3 where the hash exceeds 145, so the sides show a thin snow cap over
     * green.
     */
    private static int sampleSnowLeaves(BlockFace face, int x, int y) {
        int mask = noise(x, y, 1823);
        if (mask < 19 || (x * 5 + y * 7) % 41 == 0) {
            return 0;
        }
        boolean snow = face == BlockFace.TOP ? mask > 65 : y < 4 && mask > 145;
        int shade = noise(x, y, 1831) % 24;
        if (snow) {
            return rgb(218 + shade, 231 + shade, 239 + shade);
        }
        return rgb(32 + shade / 3, 88 + shade, 67 + shade / 2);
    }

    /**
     * The border is drawn at alpha 190, two short glint strokes near the top left and one near the
     * bottom right at alpha 105, and the pane at alpha 30.
     */
    private static int sampleGlass(int x, int y) {
        boolean edge = x == 0 || x == 15 || y == 0 || y == 15;
        boolean glint = x == 3 && y >= 2 && y <= 8 || x == 4 && y >= 2 && y <= 5
                || x == 11 && y >= 11 && y <= 13;
        if (edge) {
            return rgba(205, 235, 244, 190);
        }
        if (glint) {
            return rgba(226, 248, 252, 105);
        }
        return rgba(181, 222, 234, 30);
    }

    /**
     * End faces are rings by Chebyshev distance from (7, 7): 6 or more darkens by 24, and 2 or
     * less brightens by 16. Sides brighten two of every four columns as ribs, darken the other two
     * slightly, and add rare bright spines.
     */
    private static int sampleCactus(BlockFace face, int x, int y) {
        if (face == BlockFace.TOP || face == BlockFace.BOTTOM) {
            int distance = Math.max(Math.abs(x - 7), Math.abs(y - 7));
            int ring = distance >= 6 ? -24 : distance <= 2 ? 16 : 0;
            int spot = noise(x, y, 593) > 232 ? 18 : 0;
            return rgb(53 + ring / 4, 139 + ring + spot, 61 + ring / 3);
        }

        int rib = x % 4 == 0 || x % 4 == 1 ? 18 : -4;
        int spine = noise(x, y, 607) > 242 ? 34 : 0;
        int grain = noise(x, y, 613) % 13;
        return rgb(45 + grain / 4 + rib / 5 + spine,
                126 + grain + rib + spine,
                53 + grain / 3 + rib / 4 + spine);
    }

    /**
     * A sprite on a transparent background. It has a yellow center where the Manhattan distance to
     * (7, 4) is at most 1, and four 3×3 petals centered at (7, 1), (4, 4), (10, 4) and (7, 7). A
     * two-texel stem runs from row 6 down, with leaves spanning x 4..11 in rows 10 and 11. The
     * center and petals are tested before the stem, so they cover it. Types other than yellow and
     * blue get red petals.
     */
    private static int sampleFlower(BlockType type, int x, int y) {
        boolean stem = (x == 7 || x == 8) && y >= 6;
        boolean leaf = (y == 10 || y == 11) && (x >= 4 && x <= 7 || x >= 8 && x <= 11);
        int centerDistance = Math.abs(x - 7) + Math.abs(y - 4);
        if (centerDistance <= 1) {
            return rgb(241, 190, 48);
        }
        boolean petal = Math.abs(x - 7) <= 1 && Math.abs(y - 1) <= 1
                || Math.abs(x - 4) <= 1 && Math.abs(y - 4) <= 1
                || Math.abs(x - 10) <= 1 && Math.abs(y - 4) <= 1
                || Math.abs(x - 7) <= 1 && Math.abs(y - 7) <= 1;
        if (petal) {
            int shade = noise(x, y, 479) % 18;
            return switch (type) {
                case YELLOW_FLOWER -> rgb(226 + shade, 181 + shade / 2, 35 + shade / 3);
                case BLUE_FLOWER -> rgb(65 + shade / 2, 103 + shade, 218 + shade);
                default -> rgb(212 + shade, 52 + shade / 3, 72 + shade / 2);
            };
        }
        if (stem || leaf) {
            int shade = noise(x, y, 487) % 16;
            return rgb(51 + shade / 3, 132 + shade, 49 + shade / 3);
        }
        return 0;
    }

    /**
     * relative counts rows up from the bottom, so the leaves spread outward toward the top. At y =
     * 9, relative is 6 and the inner leaves sit at x = 4 and 11. The outer leaves exist only in
     * rows 10..14; at y = 10 they sit at x = 1 and 14. Rows 0..3 are always empty.
     */
    private static int sampleShortGrass(int x, int y) {
        if (y < 4) {
            return 0;
        }
        int relative = 15 - y;
        boolean leftLeaf = x == 7 - relative / 2 && y >= 7;
        boolean rightLeaf = x == 8 + relative / 2 && y >= 7;
        boolean outerLeft = x == 6 - relative && y >= 10 && y < 15;
        boolean outerRight = x == 9 + relative && y >= 10 && y < 15;
        boolean center = x == 7 && y >= 4 || x == 8 && y >= 7;
        if (!(center || leftLeaf || rightLeaf || outerLeft || outerRight)) {
            return 0;
        }
        int shade = noise(x, y, 631) % 22;
        return rgb(48 + shade / 3, 125 + shade, 45 + shade / 3);
    }

    /**
     * Same fanning scheme as short grass, with a taller center and slower inner spread of relative
     * / 3: at y = 4 the inner leaves sit at x = 4 and 11. Outer leaves start at row 8, and two
     * root columns at x 4 and 11 start at row 11.
     */
    private static int sampleTallGrass(int x, int y) {
        int relative = 15 - y;
        boolean center = x == 7 && y >= 1 || x == 8 && y >= 3;
        boolean leftLeaf = x == 7 - relative / 3 && y >= 4;
        boolean rightLeaf = x == 8 + relative / 3 && y >= 4;
        boolean outerLeft = x == 5 - relative / 2 && y >= 8;
        boolean outerRight = x == 10 + relative / 2 && y >= 8;
        boolean rootLeft = x == 4 && y >= 11;
        boolean rootRight = x == 11 && y >= 11;
        if (!(center || leftLeaf || rightLeaf || outerLeft || outerRight || rootLeft || rootRight)) {
            return 0;
        }

        int shade = noise(x, y, 1087) % 22;
        return rgb(31 + shade / 4, 102 + shade, 39 + shade / 3);
    }

    /**
     * A stem from row 4 down, branch rows 6 and 9 spanning x 4..11, and three 3×3 blue blooms at
     * (4, 4), (8, 1) and (11, 5). Blooms take priority over the stem and branches.
     */
    private static int sampleFlax(int x, int y) {
        boolean stem = (x == 7 || x == 8) && y >= 4;
        boolean branch = (y == 6 || y == 9) && (x >= 4 && x <= 7 || x >= 8 && x <= 11);
        boolean bloom = Math.abs(x - 4) <= 1 && Math.abs(y - 4) <= 1
                || Math.abs(x - 8) <= 1 && Math.abs(y - 1) <= 1
                || Math.abs(x - 11) <= 1 && Math.abs(y - 5) <= 1;
        if (bloom) {
            int shade = noise(x, y, 1663) % 22;
            return rgb(83 + shade / 2, 132 + shade, 221 + shade);
        }
        if (stem || branch) {
            int shade = noise(x, y, 1669) % 18;
            return rgb(92 + shade / 3, 144 + shade, 65 + shade / 4);
        }
        return 0;
    }

    /**
     * The body is a circle of radius 6 texels centered at (7.5, 9), cut off above row 4. The leaf
     * (x 9..12, rows 2..4) is tested before the stem and the stem before the body, so texel (8, 4)
     * is stem. Body texels with x <= 6 and y <= 8 get a highlight.
     */
    private static int sampleApple(int x, int y) {
        boolean stem = (x == 7 || x == 8) && y <= 4;
        boolean leaf = y >= 2 && y <= 4 && x >= 9 && x <= 12;
        double cx = (x - 7.5) / 6.0;
        double cy = (y - 9.0) / 6.0;
        boolean body = cx * cx + cy * cy <= 1.0 && y >= 4;
        if (leaf) {
            int shade = noise(x, y, 1747) % 24;
            return rgb(40 + shade / 3, 120 + shade, 44 + shade / 3);
        }
        if (stem) {
            return rgb(86, 51, 26);
        }
        if (!body) {
            return 0;
        }
        int shade = noise(x, y, 1753) % 26;
        int highlight = x <= 6 && y <= 8 ? 35 : 0;
        return rgb(161 + shade + highlight, 27 + shade / 3 + highlight / 3, 30 + shade / 4 + highlight / 4);
    }

    /**
     * Same geometry and test order as sampleApple in peach colors, with a smaller highlight of 28.
     */
    private static int samplePeach(int x, int y) {
        boolean stem = (x == 7 || x == 8) && y <= 4;
        boolean leaf = y >= 2 && y <= 4 && x >= 9 && x <= 12;
        double cx = (x - 7.5) / 6.0;
        double cy = (y - 9.0) / 6.0;
        boolean body = cx * cx + cy * cy <= 1.0 && y >= 4;
        if (leaf) {
            int shade = noise(x, y, 1847) % 22;
            return rgb(43 + shade / 3, 122 + shade, 49 + shade / 3);
        }
        if (stem) {
            return rgb(91, 56, 29);
        }
        if (!body) {
            return 0;
        }
        int shade = noise(x, y, 1853) % 24;
        int highlight = x <= 6 && y <= 8 ? 28 : 0;
        return rgb(222 + shade + highlight, 112 + shade / 2 + highlight, 71 + shade / 3 + highlight / 2);
    }

    /**
     * Only the two broad faces, chosen by the axis the panel lies along, show the door design;
     * every other face, top and bottom included, gets plain grain. The upper block cuts two
     * windows at x 2..6 and 9..13 in rows 3..9, with wood frame texels and transparent panes. The
     * lower block has a brass handle at x 11..12, rows 6..7. Texels within 2 of any edge darken by
     * 24.
     */
    private static int sampleDoor(BlockType type, BlockFace face, int x, int y) {
        boolean broadFace = type.doorPanelAlongX()
                ? face == BlockFace.NORTH || face == BlockFace.SOUTH
                : face == BlockFace.EAST || face == BlockFace.WEST;
        if (!broadFace) {
            int grain = noise(x, y, 503) % 15;
            return rgb(111 + grain, 72 + grain / 2, 38 + grain / 3);
        }
        if (type.doorTop()) {
            boolean window = y >= 3 && y <= 9 && (x >= 2 && x <= 6 || x >= 9 && x <= 13);
            if (window) {
                boolean muntin = x == 2 || x == 6 || x == 9 || x == 13 || y == 3 || y == 9;
                return muntin ? rgb(120, 78, 40) : 0;
            }
        }

        boolean edge = x <= 1 || x >= 14 || y <= 1 || y >= 14;
        int grain = noise(x, y, 521) % 19;
        boolean handle = !type.doorTop() && x >= 11 && x <= 12 && y >= 6 && y <= 7;
        if (handle) {
            return rgb(196, 165, 68);
        }
        int shade = edge ? -24 : 0;
        return rgb(157 + grain + shade, 104 + grain / 2 + shade, 53 + grain / 3 + shade / 2);
    }

    /**
     * color supplies RGB in its low 24 bits. fibers shifts all three channels together by -10..10,
     * and a highlight of 9 falls where x + 3y is a multiple of 7 and on rare hash texels. rgb
     * clamps the channels, so near-white wool saturates instead of wrapping.
     */
    private static int sampleWool(int color, int x, int y) {
        int red = (color >> 16) & 255;
        int green = (color >> 8) & 255;
        int blue = color & 255;
        int fibers = noise(x, y, 557) % 21 - 10;
        int highlight = (x + y * 3) % 7 == 0 || noise(x, y, 571) > 235 ? 9 : 0;
        return rgb(red + fibers + highlight, green + fibers + highlight, blue + fibers + highlight);
    }

    /**
     * The top is a glow in square bands around (7, 7), with radius 2 or less brightest and 5 or
     * less orange. The bottom is flat dark wood. Sides are grained wood, with an ember tip in
     * columns 6..9 of rows 0..4.
     */
    private static int sampleTorch(BlockFace face, int x, int y) {
        if (face == BlockFace.TOP) {
            int radial = Math.max(Math.abs(x - 7), Math.abs(y - 7));
            if (radial <= 2) {
                return rgb(255, 247, 156);
            }
            if (radial <= 5) {
                return rgb(255, 172, 43);
            }
            return rgb(186, 87, 25);
        }
        if (face == BlockFace.BOTTOM) {
            return rgb(92, 55, 28);
        }

        int woodGrain = noise(x, y, 701) % 22;
        boolean emberTip = (x == 6 || x == 7 || x == 8 || x == 9) && y <= 4;
        return emberTip ? rgb(255, 156 + woodGrain, 35) : rgb(137 + woodGrain, 91 + woodGrain / 2, 43 + woodGrain / 3);
    }

    /**
     * Hashes only block x and z, so every grass block in a vertical column gets the same color,
     * and the bottom face reuses dirt with y fixed at 0. noise % 8 limits the variation to 8
     * shades.
     */
    private static int grassFaceColor(BlockFace face, int blockX, int blockZ) {
        int noise = worldNoise(blockX, blockZ, 31) % 8;
        if (face == BlockFace.TOP) {
            return rgb(88 + noise / 3, 148 + noise, 66 + noise / 3);
        }
        if (face == BlockFace.BOTTOM) {
            return dirtFaceColor(blockX, 0, blockZ);
        }
        return rgb(88 + noise / 5, 121 + noise / 2, 57 + noise / 4);
    }

    /**
     * blockY is folded in as blockZ + 17 * blockY, so stacked blocks differ. Different positions
     * can still share a value: (0, 1, 0) and (0, 0, 17) hash alike.
     */
    private static int dirtFaceColor(int blockX, int blockY, int blockZ) {
        int noise = worldNoise(blockX, blockZ + blockY * 17, 53) % 10;
        return rgb(104 + noise, 75 + noise / 2, 48 + noise / 3);
    }

    /**
     * blockY is folded into x as blockX + 11 * blockY, and the result varies brightness by up to
     * 11.
     */
    private static int stoneFaceColor(int blockX, int blockY, int blockZ) {
        int noise = worldNoise(blockX + blockY * 11, blockZ, 71) % 12;
        int value = 102 + noise;
        return rgb(value, value + 1, value + 5);
    }

    /**
     * Subtracting the floor keeps the fraction in [0, 1) for negative values too: -0.25 becomes
     * 0.75 and maps to texel 12. The clamp handles a tiny negative value such as -1e-17, whose
     * fraction rounds to 1.0 and would otherwise give 16.
     */
    private static int wrapTextureCoordinate(double value) {
        double wrapped = value - Math.floor(value);
        int texel = (int) Math.floor(wrapped * TEXTURE_SIZE);
        return Math.max(0, Math.min(TEXTURE_SIZE - 1, texel));
    }

    // Integer hash of a texel position and salt, reduced to 0..255.
    private static int noise(int x, int y, int salt) {
        // int multiplication overflows and wraps by Java's rules, and the hash relies on that.
        // Each xor with the value shifted right mixes high bits into the low 8 bits kept at the
        // end.
        int value = x * 374761393 + y * 668265263 + salt * 1442695041;
        value = (value ^ (value >>> 13)) * 1274126177;
        return (value ^ (value >>> 16)) & 255;
    }

    /**
     * A separate hash for world positions with different multipliers and shifts, so block-level
     * variation does not echo texel noise for the same numbers.
     */
    private static int worldNoise(int x, int z, int salt) {
        int value = x * 668265263 + z * 374761393 + salt * 1442695041;
        value = (value ^ (value >>> 15)) * 224682251;
        return (value ^ (value >>> 13)) & 255;
    }

    /**
     * Clamps each channel to 0..255 before packing with alpha 255, so overshooting arithmetic
     * saturates: rgb(300, -5, 10) gives 0xFFFF000A.
     */
    private static int rgb(int red, int green, int blue) {
        return 255 << 24 | (clamp(red) & 255) << 16 | (clamp(green) & 255) << 8 | clamp(blue) & 255;
    }

    /**
     * Same packing as rgb, with a clamped alpha; an alpha of 0 makes the texel fully transparent.
     */
    private static int rgba(int red, int green, int blue, int alpha) {
        return (clamp(alpha) & 255) << 24
                | (clamp(red) & 255) << 16
                | (clamp(green) & 255) << 8
                | clamp(blue) & 255;
    }

    /**
     * Designed on a 48-unit grid: scale is size / 48 and each coordinate is rounded, so at size 48
     * the pail spans x 10..38 and y 14..41. It draws on a child context with antialiasing on,
     * giving smooth edges unlike the pixel-art drawers. The arc covers 185 to 355 degrees, the
     * lower half of its bounding oval.
     */
    private static void drawWaterBucketIcon(Graphics2D graphics, int x, int y, int size) {
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        float scale = size / 48.0f;
        int left = x + Math.round(10 * scale);
        int right = x + Math.round(38 * scale);
        int top = y + Math.round(14 * scale);
        int bottom = y + Math.round(41 * scale);

        Polygon pail = new Polygon(
                new int[]{left, right, right - Math.round(5 * scale), left + Math.round(5 * scale)},
                new int[]{top, top, bottom, bottom},
                4
        );
        g.setColor(new Color(166, 177, 184));
        g.fillPolygon(pail);
        g.setColor(new Color(71, 83, 91));
        g.setStroke(new BasicStroke(Math.max(1.5f, 2.0f * scale)));
        g.drawPolygon(pail);
        g.drawArc(x + Math.round(7 * scale), y + Math.round(4 * scale),
                Math.round(34 * scale), Math.round(29 * scale), 185, 170);

        g.setColor(new Color(43, 137, 220));
        g.fillRect(left + Math.round(3 * scale), top + Math.round(5 * scale),
                Math.max(1, right - left - Math.round(6 * scale)), Math.round(12 * scale));
        g.setColor(new Color(104, 197, 245));
        g.drawLine(left + Math.round(4 * scale), top + Math.round(7 * scale),
                right - Math.round(5 * scale), top + Math.round(7 * scale));
        g.dispose();
    }

    /**
     * Translates to the slot and scales by size / 48, so every coordinate below sits on a fixed
     * 48-unit grid. Combiners and splitters share one box and differ in accent color and ports. A
     * combiner has two red ports at the bottom and one green port on top. A splitter has one red
     * port on the left and three green ports on top.
     */
    private static void drawElectricalDeviceIcon(Graphics2D graphics, BlockType type, int x, int y, int size) {
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.translate(x, y);
        double scale = size / 48.0;
        g.scale(scale, scale);

        Color shell = new Color(12, 17, 20);
        Color shellLight = new Color(36, 43, 48);
        Color red = new Color(190, 48, 46);
        Color green = new Color(104, 208, 54);

        if (type.isPowerCombiner() || type.isPowerSplitter()) {
            Color accent = type.isPowerCombiner() ? new Color(226, 184, 28) : new Color(54, 167, 219);
            Color coil = type.isPowerCombiner() ? new Color(224, 108, 27) : new Color(31, 123, 156);
            g.setColor(shell);
            g.fillRect(5, 7, 38, 34);
            g.setColor(accent.darker());
            g.fillRect(7, 9, 34, 30);
            g.setColor(accent);
            g.fillRect(9, 10, 30, 25);
            g.setColor(coil);
            g.fillRect(17, 15, 14, 14);
            if (type.isPowerCombiner()) {
                drawIconPort(g, red, 11, 32);
                drawIconPort(g, red, 29, 32);
                drawIconPort(g, green, 20, 7);
            } else {
                drawIconPort(g, red, 5, 20);
                drawIconPort(g, green, 15, 7);
                drawIconPort(g, green, 22, 7);
                drawIconPort(g, green, 29, 7);
            }
        } else if (type.isPowerBattery()) {
            g.setColor(shell);
            g.fillRect(8, 4, 32, 41);
            g.setColor(new Color(183, 143, 28));
            g.fillRect(10, 6, 28, 7);
            g.setColor(shellLight);
            g.fillRect(11, 13, 26, 28);
            g.setColor(new Color(23, 29, 33));
            g.fillRect(15, 18, 18, 16);
            g.setColor(green);
            g.fillRect(18, 21, 4, 10);
            g.fillRect(24, 21, 4, 10);
            g.fillRect(30, 21, 2, 10);
            drawIconPort(g, red, 5, 24);
            drawIconPort(g, green, 35, 24);
        } else {
            g.setColor(shell);
            g.fillRect(20, 18, 8, 27);
            g.setColor(new Color(177, 184, 188));
            g.fillRect(22, 17, 4, 27);
            g.setColor(new Color(226, 232, 234));
            g.fillRect(18, 12, 12, 9);
            g.setColor(shell);
            g.fillRect(22, 3, 4, 32);
            g.fillRect(8, 15, 32, 4);
            g.setColor(new Color(224, 230, 232));
            g.fillRect(23, 4, 2, 11);
            g.fillRect(27, 16, 12, 2);
            g.fillRect(9, 16, 12, 2);
            g.setColor(new Color(91, 98, 103));
            g.fillRect(15, 42, 18, 4);
            drawIconPort(g, green, 35, 37);
        }
        g.dispose();
    }

    /**
     * Draws a port square at (x, y): a 7×7 dark border, a 5×5 color fill and a 2×2 brighter glint
     * at its top left.
     */
    private static void drawIconPort(Graphics2D graphics, Color color, int x, int y) {
        graphics.setColor(new Color(17, 21, 23));
        graphics.fillRect(x - 1, y - 1, 7, 7);
        graphics.setColor(color);
        graphics.fillRect(x, y, 5, 5);
        graphics.setColor(color.brighter());
        graphics.fillRect(x + 1, y + 1, 2, 2);
    }

    /**
     * Moves the origin to 0.52 of the slot in each direction and rotates 24 degrees, which in
     * Java2D's downward-y space turns clockwise. The stem and flame are then drawn centered on
     * that origin. Minimum sizes keep the torch readable in small slots, and the flame square
     * overlaps the stem's top by 3 pixels.
     */
    private static void drawTorchIcon(Graphics2D graphics, int x, int y, int size) {
        Graphics2D icon = (Graphics2D) graphics.create();
        icon.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

        double scale = size / 48.0;
        icon.translate(x + size * 0.52, y + size * 0.52);
        icon.rotate(Math.toRadians(24.0));

        int stemWidth = Math.max(4, (int) Math.round(7 * scale));
        int stemHeight = Math.max(18, (int) Math.round(31 * scale));
        icon.setColor(new Color(78, 45, 24));
        icon.fillRect(-stemWidth / 2 - 1, -stemHeight / 2 - 1, stemWidth + 2, stemHeight + 2);
        icon.setColor(new Color(157, 99, 45));
        icon.fillRect(-stemWidth / 2, -stemHeight / 2, stemWidth, stemHeight);

        int flameSize = Math.max(9, (int) Math.round(14 * scale));
        icon.setColor(new Color(198, 78, 19));
        icon.fillRect(-flameSize / 2, -stemHeight / 2 - flameSize + 3, flameSize, flameSize);
        icon.setColor(new Color(255, 157, 28));
        icon.fillRect(-flameSize / 2 + 2, -stemHeight / 2 - flameSize + 5,
                Math.max(2, flameSize - 4), Math.max(2, flameSize - 5));
        icon.setColor(new Color(255, 244, 143));
        int core = Math.max(3, flameSize / 3);
        icon.fillRect(-core / 2, -stemHeight / 2 - flameSize + 7, core, core);
        icon.dispose();
    }

    /**
     * Uses the same 48-unit grid as the electrical icons. Each furniture type is a stack of filled
     * rectangles drawn back to front; the 2-unit stroke affects only the drawRect and drawLine
     * outlines. The default branch draws nothing.
     */
    private static void drawFurnitureIcon(Graphics2D graphics, BlockType type, int x, int y, int size) {
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.translate(x, y);
        double scale = size / 48.0;
        g.scale(scale, scale);

        Color wood = new Color(105, 67, 37);
        Color woodDark = new Color(64, 42, 27);
        Color fabric = new Color(52, 78, 153);
        Color fabricLight = new Color(75, 105, 185);
        Color steel = new Color(191, 198, 202);
        Color steelDark = new Color(82, 89, 94);
        Color ceramic = new Color(237, 237, 231);

        g.setStroke(new BasicStroke(2.0f));
        switch (type.furnitureType()) {
            case CHAIR -> {
                g.setColor(woodDark);
                g.fillRect(11, 26, 5, 17);
                g.fillRect(32, 26, 5, 17);
                g.setColor(wood);
                g.fillRect(9, 6, 6, 24);
                g.fillRect(33, 6, 6, 24);
                g.fillRect(13, 8, 22, 9);
                g.fillRect(8, 24, 32, 8);
                g.setColor(fabricLight);
                g.fillRect(12, 22, 24, 7);
            }
            case SIDE_TABLE -> {
                g.setColor(woodDark);
                g.fillRect(12, 20, 5, 23);
                g.fillRect(31, 20, 5, 23);
                g.setColor(wood);
                g.fillRect(7, 13, 34, 10);
                g.setColor(new Color(151, 101, 56));
                g.fillRect(10, 13, 28, 4);
            }
            case TABLE -> {
                g.setColor(woodDark);
                g.fillRect(7, 20, 6, 24);
                g.fillRect(35, 20, 6, 24);
                g.setColor(wood);
                g.fillRect(2, 11, 44, 12);
                g.setColor(new Color(151, 101, 56));
                g.fillRect(5, 11, 38, 4);
            }
            case COUCH -> {
                g.setColor(woodDark);
                g.fillRect(8, 36, 6, 7);
                g.fillRect(34, 36, 6, 7);
                g.setColor(fabric);
                g.fillRect(6, 13, 36, 25);
                g.setColor(fabricLight);
                g.fillRect(10, 9, 28, 19);
                g.fillRect(3, 22, 9, 17);
                g.fillRect(36, 22, 9, 17);
                g.setColor(new Color(27, 38, 70));
                g.drawRect(6, 13, 36, 25);
                g.drawLine(24, 26, 24, 38);
            }
            case BED -> {
                g.setColor(woodDark);
                g.fillRect(5, 34, 6, 10);
                g.fillRect(37, 34, 6, 10);
                g.setColor(wood);
                g.fillRect(3, 29, 42, 9);
                g.setColor(fabric);
                g.fillRect(6, 15, 36, 18);
                g.setColor(fabricLight);
                g.fillRect(6, 24, 36, 9);
                g.setColor(ceramic);
                g.fillRect(9, 11, 30, 9);
                g.setColor(new Color(29, 43, 84));
                g.drawRect(6, 15, 36, 18);
            }
            case SINK -> {
                g.setColor(ceramic);
                g.fillRect(6, 18, 36, 26);
                g.setColor(steel);
                g.fillRect(3, 14, 42, 9);
                g.setColor(steelDark);
                g.fillRect(13, 16, 22, 4);
                g.fillRect(22, 5, 5, 12);
                g.fillRect(25, 5, 10, 5);
                g.drawRect(6, 18, 36, 26);
            }
            case FRIDGE -> {
                g.setColor(steel);
                g.fillRect(9, 3, 30, 42);
                g.setColor(ceramic);
                g.fillRect(12, 6, 24, 35);
                g.setColor(steelDark);
                g.drawRect(9, 3, 30, 42);
                g.drawLine(10, 27, 38, 27);
                g.fillRect(31, 10, 3, 13);
                g.fillRect(31, 31, 3, 8);
            }
            default -> {
            }
        }
        g.dispose();
    }

    /**
     * Draws the North face texture as a flat sprite scaled to drawSize, which is 4 less than the
     * slot but at least 16, centered horizontally and 2 pixels from the top. For a 48 slot the
     * texture fills 44×44 at (x + 2, y + 2). Nearest-neighbour interpolation keeps the texels
     * square.
     */
    private void drawPlantIcon(Graphics2D graphics, BlockType type, int x, int y, int size) {
        Graphics2D icon = (Graphics2D) graphics.create();
        icon.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        icon.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        BufferedImage texture = textureCache.computeIfAbsent(new TextureKey(type, BlockFace.NORTH), this::createTexture);
        int drawSize = Math.max(16, size - 4);
        icon.drawImage(texture, x + (size - drawSize) / 2, y + 2, drawSize, drawSize, null);
        icon.dispose();
    }

    /**
     * Built from plain rectangles rather than the door texture: a panel 3/5 of the slot wide, a
     * frame and cross of thickness size / 18 (at least 1), and a handle square placed two thirds
     * down near the right edge. At size 48 the panel starts at x + 9 and is 28 wide, the walls are
     * 2 and the handle is 4.
     */
    private static void drawDoorIcon(Graphics2D graphics, int x, int y, int size) {
        Graphics2D icon = (Graphics2D) graphics.create();
        icon.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        int left = x + size / 5;
        int top = y + 2;
        int width = size * 3 / 5;
        int height = size - 4;
        icon.setColor(new Color(151, 99, 50));
        icon.fillRect(left, top, width, height);
        icon.setColor(new Color(91, 57, 29));
        int wall = Math.max(1, size / 18);
        icon.fillRect(left, top, width, wall);
        icon.fillRect(left, top + height - wall, width, wall);
        icon.fillRect(left, top, wall, height);
        icon.fillRect(left + width - wall, top, wall, height);
        icon.fillRect(left + width / 2 - wall / 2, top, wall, height);
        icon.fillRect(left, top + height / 2 - wall / 2, width, wall);
        icon.setColor(new Color(205, 173, 75));
        int handle = Math.max(2, size / 12);
        icon.fillRect(left + width - wall - handle * 2, top + height * 2 / 3, handle, handle);
        icon.dispose();
    }

    /**
     * Caps any channel value into 0..255, which every rgb and rgba component passes through.
     */
    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /**
     * As a record it compares and hashes by type and face, so keys built separately for the same
     * pair find the same cache entry.
     */
    private record TextureKey(BlockType blockType, BlockFace face) {
    }

    /**
     * Size is part of the key, so one block type can hold several cube icons, one per slot size.
     */
    private record IconKey(BlockType blockType, int size) {
    }
}
