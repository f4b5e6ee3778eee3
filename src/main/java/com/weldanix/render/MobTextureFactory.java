/*
 * Procedurally builds 64×64 ARGB textures for a pig, a cow and a rabbit. Each recipe first fills
 * rectangular regions with a base colour plus per-pixel brightness noise, then paints elliptical
 * blobs clipped to those regions, then sets single pixels for eyes and noses. The noise comes only
 * from a fixed seed per region and the pixel coordinates, so every call yields the same image.
 * Pixels outside the filled regions keep the transparent zero that a new image starts with.
 */
package com.weldanix.render;

import java.awt.image.BufferedImage;

final class MobTextureFactory {
    /**
     * Packed ARGB ints passed straight to setRGB; this palette serves only the pig recipe.
     */
    private static final int BASE = -2519144;
    private static final int LIGHT = -1067603;
    private static final int HIGHLIGHT = -11838;
    private static final int SHADOW = -4627853;
    private static final int SPOT = -10078129;
    private static final int DARK = -13949904;

    /**
     * Private so the class is used only through its static factory methods.
     */
    private MobTextureFactory() {
    }

    /**
     * Nine patches tile the upper-left area; each blob passes the same rectangle as the patch it
     * decorates, so it can never spill into a neighbouring region.
     */
    static BufferedImage createPigTexture() {
        BufferedImage texture = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        fillPatch(texture, 0, 0, 24, 16, BASE, 4730529L);
        fillPatch(texture, 24, 0, 16, 16, LIGHT, 8049552L);
        fillPatch(texture, 40, 0, 16, 16, BASE, 1269644L);
        fillPatch(texture, 0, 16, 16, 16, LIGHT, 10185762L);
        fillPatch(texture, 16, 16, 16, 16, BASE, 3220623L);
        fillPatch(texture, 32, 16, 8, 8, HIGHLIGHT, 7804067L);
        fillPatch(texture, 40, 16, 8, 12, SHADOW, 3051572L);
        fillPatch(texture, 48, 16, 8, 8, BASE, 6663191L);
        fillPatch(texture, 56, 16, 8, 8, SPOT, 1170728L);

        paintBlob(texture, 0, 0, 24, 16, 4, 4, 5, 4, SPOT);
        paintBlob(texture, 0, 0, 24, 16, 16, 8, 6, 5, SHADOW);
        paintBlob(texture, 0, 0, 24, 16, 9, 12, 4, 3, HIGHLIGHT);
        paintBlob(texture, 24, 0, 16, 16, 28, 3, 5, 5, HIGHLIGHT);
        paintBlob(texture, 24, 0, 16, 16, 34, 10, 4, 4, SHADOW);
        paintBlob(texture, 40, 0, 16, 16, 44, 4, 5, 4, SPOT);
        paintBlob(texture, 40, 0, 16, 16, 50, 10, 4, 3, HIGHLIGHT);
        // Each eye is two dark pixels stacked at rows 22 and 23, with one lighter pixel beside the
        // upper one.
        for (int eye : new int[] {4, 11}) {
            texture.setRGB(eye, 22, DARK);
            texture.setRGB(eye, 23, DARK);
            texture.setRGB(eye + 1, 22, -726819);
        }
        paintBlob(texture, 0, 16, 16, 16, 6, 17, 4, 5, HIGHLIGHT);
        paintBlob(texture, 16, 16, 16, 16, 20, 20, 5, 5, SPOT);
        paintBlob(texture, 16, 16, 16, 16, 27, 26, 4, 3, HIGHLIGHT);

        // Set after all patches and blobs so these single pixels are not painted over.
        texture.setRGB(34, 20, DARK);
        texture.setRGB(37, 20, DARK);
        texture.setRGB(34, 21, SHADOW);
        texture.setRGB(37, 21, SHADOW);
        return texture;
    }

    static BufferedImage createCowTexture() {
        final int base = -2568008;
        final int spot = -5679310;
        final int face = -11708319;
        final int eye = -14276047;
        final int muzzle = -2584433;
        final int horn = -1122130;
        BufferedImage texture = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        // The cow fills two patches more than the pig, at 48,24 and 56,24.
        fillPatch(texture, 0, 0, 24, 16, base, 9575092L);
        fillPatch(texture, 24, 0, 16, 16, face, 4636018L);
        fillPatch(texture, 40, 0, 16, 16, spot, 7856153L);
        fillPatch(texture, 0, 16, 16, 16, base, 1595085L);
        fillPatch(texture, 16, 16, 16, 16, face, 10560654L);
        fillPatch(texture, 32, 16, 8, 8, muzzle, 5497207L);
        fillPatch(texture, 40, 16, 8, 12, eye, 7571987L);
        fillPatch(texture, 48, 16, 8, 8, spot, 9466834L);
        fillPatch(texture, 56, 16, 8, 8, face, 1204115L);
        fillPatch(texture, 48, 24, 8, 8, muzzle, 8957216L);
        fillPatch(texture, 56, 24, 8, 8, horn, 4309609L);

        paintBlob(texture, 0, 0, 24, 16, 4, 5, 8, 7, spot);
        paintBlob(texture, 0, 0, 24, 16, 15, 10, 7, 6, face);
        paintBlob(texture, 0, 0, 24, 16, 21, 3, 5, 5, spot);
        paintBlob(texture, 24, 0, 16, 16, 29, 4, 7, 6, base);
        paintBlob(texture, 24, 0, 16, 16, 37, 11, 6, 6, spot);
        paintBlob(texture, 40, 0, 16, 16, 47, 6, 7, 7, base);
        paintBlob(texture, 40, 0, 16, 16, 54, 12, 5, 4, face);
        paintBlob(texture, 0, 16, 16, 16, 8, 18, 7, 4, spot);
        paintBlob(texture, 16, 16, 16, 16, 20, 20, 6, 7, base);
        paintBlob(texture, 16, 16, 16, 16, 29, 28, 5, 4, spot);
        // Cow eyes are a single pixel tall, unlike the pig's two-pixel eyes.
        for (int eyeX : new int[] {4, 11}) {
            texture.setRGB(eyeX, 22, eye);
            texture.setRGB(eyeX + 1, 22, -528672);
        }
        texture.setRGB(34, 20, eye);
        texture.setRGB(37, 20, eye);
        texture.setRGB(34, 21, -6333595);
        texture.setRGB(37, 21, -6333595);
        return texture;
    }

    static BufferedImage createRabbitTexture() {
        final int fur = -1511951;
        final int underFur = -328451;
        final int shadedFur = -4602161;
        final int innerEar = -2513747;
        final int nose = -7444880;
        BufferedImage texture = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        fillPatch(texture, 0, 0, 24, 16, fur, 2636737L);
        fillPatch(texture, 24, 0, 16, 16, underFur, 7579950L);
        fillPatch(texture, 40, 0, 16, 16, shadedFur, 6156567L);
        fillPatch(texture, 0, 16, 16, 16, underFur, 10228074L);
        fillPatch(texture, 16, 16, 16, 16, fur, 2377949L);
        fillPatch(texture, 32, 16, 8, 8, underFur, 1615678L);
        fillPatch(texture, 40, 16, 8, 12, shadedFur, 6478485L);
        // This patch is 8×16, twice the height of its neighbours, covering rows 16 to 31.
        fillPatch(texture, 48, 16, 8, 16, innerEar, 3108369L);
        fillPatch(texture, 56, 16, 8, 8, underFur, 9233440L);
        paintBlob(texture, 0, 0, 24, 16, 7, 7, 6, 6, underFur);
        paintBlob(texture, 0, 0, 24, 16, 18, 10, 5, 5, shadedFur);
        for (int eye : new int[] {4, 11}) {
            texture.setRGB(eye, 22, -14670549);
            texture.setRGB(eye + 1, 22, -1);
        }
        texture.setRGB(35, 20, nose);
        texture.setRGB(36, 20, nose);
        return texture;
    }

    /**
     * Regions must lie inside the image, since setRGB rejects coordinates outside it.
     */
    private static void fillPatch(BufferedImage texture, int originX, int originY, int width, int height, int base, long seed) {
        for (int y = originY; y < originY + height; y++) {
            for (int x = originX; x < originX + width; x++) {
                // Mixing seed + 31x + 101y means neighbouring pixels feed different inputs, and
                // each region's seed keeps patches from repeating one another.
                long noise = mix64(seed + x * 31L + y * 101L);
                // floorMod keeps the result in 0..18 even when the noise is negative, so variation
                // ranges over -9..9; a result of 0 darkens each channel by 9.
                int variation = (int) Math.floorMod(noise, 19L) - 9;
                texture.setRGB(x, y, adjust(base, variation));
            }
        }
    }

    private static void paintBlob(BufferedImage texture, int originX, int originY, int width, int height, int centerX, int centerY, int radiusX, int radiusY, int color) {
        // The box reaches radius/2 (integer) from the centre and is clipped to the region, while
        // the ellipse below uses 0.55 × radius as its semi-axis, so the box trims the ellipse's
        // edges.
        int minX = Math.max(originX, centerX - radiusX / 2);
        int maxX = Math.min(originX + width - 1, centerX + radiusX / 2);
        int minY = Math.max(originY, centerY - radiusY / 2);
        int maxY = Math.min(originY + height - 1, centerY + radiusY / 2);
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                // Max with 1.0 keeps the divisor nonzero for radius 0 or 1; with radii 5 and 4,
                // the corner (+2,+2) scores (2/2.75)² + (2/2.2)² ≈ 1.36 and is left unpainted.
                double dx = (x - centerX) / Math.max(1.0, radiusX * 0.55);
                double dy = (y - centerY) / Math.max(1.0, radiusY * 0.55);
                if (dx * dx + dy * dy <= 1.0) {
                    texture.setRGB(x, y, color);
                }
            }
        }
    }

    /**
     * Adds the same delta to red, green and blue, clamped to 0..255, and forces full opacity,
     * dropping the input's alpha.
     */
    private static int adjust(int color, int delta) {
        int red = clamp(((color >>> 16) & 255) + delta);
        int green = clamp(((color >>> 8) & 255) + delta);
        int blue = clamp((color & 255) + delta);
        return 0xff000000 | red << 16 | green << 8 | blue;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /**
     * Alternating xor-shifts and multiplications scatter every input bit across the result, so
     * consecutive inputs give unrelated outputs; the multiplications wrap silently in long
     * arithmetic.
     */
    private static long mix64(long value) {
        value ^= value >>> 30;
        value *= 0xbf58476d1ce4e5b9L;
        value ^= value >>> 27;
        value *= 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }
}
