/*
 * Enumerates the cape choices, each with a lookup code, a display name, award text and a 12x18
 * texture drawn once when the enum initialises. fromCode turns stored text back into a constant.
 * The private helpers paint each texture by filling a solid background, then a one-pixel border,
 * then rectangles and single pixels on top.
 */
package com.weldanix.cosmetic;

import java.awt.image.BufferedImage;
import java.util.Locale;

/** Wearable cape catalogue with generated textures. */
public enum CapeType {
    /**
     * NONE has an empty code and a null texture, so callers of texture() must handle null.
     */
    NONE("", "No Cape", "Available to every player. Select this to hide your cape.", null),
    VOXEL_STAFF("voxel_staff", "Voxel Staff Cape", "Awarded manually to trusted members of the official Voxel staff.", staffTexture()),
    FOUNDER("founder", "Founder's Cape", "Awarded manually by Voxel staff to founders and exceptional early supporters.", founderTexture()),
    BUG_FINDER("bug_finder", "Bug Finder's Cape", "Awarded manually by Voxel staff to players who help find and report Voxel 2 bugs.", bugFinderTexture());

    private final String code;
    private final String displayName;
    private final String awardDescription;
    private final BufferedImage texture;

    CapeType(String code, String displayName, String awardDescription, BufferedImage texture) {
        this.code = code;
        this.displayName = displayName;
        this.awardDescription = awardDescription;
        this.texture = texture;
    }

    public String code() { return code; }
    public String displayName() { return displayName; }
    public String awardDescription() { return awardDescription; }
    public BufferedImage texture() { return texture; }

    /**
     * Trims and lowercases with the root locale, so " FOUNDER " matches founder; null and blank
     * input normalise to the empty code, which matches NONE, and unknown codes also fall back to
     * NONE.
     */
    public static CapeType fromCode(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        for (CapeType type : values()) {
            if (type.code.equals(normalized)) return type;
        }
        return NONE;
    }

    /**
     * Later fills overwrite earlier ones, so the order of these calls shapes the picture.
     */
    private static BufferedImage staffTexture() {
        // Every texture is 12 pixels wide and 18 tall, which all the fill coordinates below
        // assume.
        BufferedImage image = filledTexture(12, 18, 0xFFA91F2F);
        border(image, 0xFFFFCF55);
        fill(image, 2, 2, 8, 2, 0xFFC92A3C);
        fill(image, 2, 4, 2, 5, 0xFF111216);
        fill(image, 8, 4, 2, 5, 0xFF111216);
        fill(image, 3, 8, 2, 4, 0xFF111216);
        fill(image, 7, 8, 2, 4, 0xFF111216);
        fill(image, 4, 11, 2, 3, 0xFF111216);
        fill(image, 6, 11, 2, 3, 0xFF111216);
        fill(image, 5, 14, 2, 2, 0xFF111216);
        return image;
    }

    private static BufferedImage founderTexture() {
        BufferedImage image = filledTexture(12, 18, 0xFF111216);
        border(image, 0xFFFFCF55);
        fill(image, 2, 2, 8, 2, 0xFF24262C);
        fill(image, 3, 4, 6, 1, 0xFFFFD45C);
        fill(image, 3, 5, 6, 3, 0xFFFFC43D);
        fill(image, 2, 5, 1, 3, 0xFFFFD45C);
        fill(image, 9, 5, 1, 3, 0xFFFFD45C);
        // Single-pixel corners are set directly instead of through one-pixel fills.
        image.setRGB(2, 8, 0xFFFFD45C);
        image.setRGB(9, 8, 0xFFFFD45C);
        fill(image, 4, 8, 4, 2, 0xFFD99A22);
        fill(image, 5, 10, 2, 4, 0xFFFFC43D);
        fill(image, 3, 14, 6, 2, 0xFFFFD45C);
        // Overwrites row 13 of the 2x4 block painted at (5, 10), widening that row to four pixels.
        fill(image, 4, 13, 4, 1, 0xFFD99A22);
        return image;
    }

    private static BufferedImage bugFinderTexture() {
        BufferedImage image = filledTexture(12, 18, 0xFFB92333);
        border(image, 0xFF741520);
        fill(image, 2, 2, 8, 2, 0xFFCF3042);
        image.setRGB(4, 3, 0xFF111216);
        image.setRGB(7, 3, 0xFF111216);
        image.setRGB(3, 4, 0xFF111216);
        image.setRGB(8, 4, 0xFF111216);
        fill(image, 4, 4, 4, 3, 0xFF111216);
        fill(image, 3, 7, 6, 6, 0xFF111216);
        // Repaints the middle two columns of the 6x6 block drawn just before it, so this call must
        // come after that one.
        fill(image, 5, 7, 2, 6, 0xFF2B2C31);
        fill(image, 2, 7, 2, 1, 0xFF111216);
        fill(image, 8, 7, 2, 1, 0xFF111216);
        fill(image, 2, 10, 2, 1, 0xFF111216);
        fill(image, 8, 10, 2, 1, 0xFF111216);
        image.setRGB(2, 13, 0xFF111216);
        image.setRGB(3, 12, 0xFF111216);
        image.setRGB(8, 12, 0xFF111216);
        image.setRGB(9, 13, 0xFF111216);
        fill(image, 4, 13, 4, 2, 0xFF111216);
        return image;
    }

    /**
     * TYPE_INT_ARGB keeps the alpha byte of each colour passed to setRGB.
     */
    private static BufferedImage filledTexture(int width, int height, int argbColour) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        fill(image, 0, 0, width, height, argbColour);
        return image;
    }

    /**
     * Paints four one-pixel strips along the edges; the corner pixels are painted twice with the
     * same colour.
     */
    private static void border(BufferedImage image, int argbColour) {
        int width = image.getWidth();
        int height = image.getHeight();
        fill(image, 0, 0, width, 1, argbColour);
        // height - 1 is row 17, the last row of an 18-pixel-tall texture.
        fill(image, 0, height - 1, width, 1, argbColour);
        fill(image, 0, 0, 1, height, argbColour);
        fill(image, width - 1, 0, 1, height, argbColour);
    }

    /**
     * Covers columns left to left + width - 1 and rows top to top + height - 1, so fill(image, 2,
     * 2, 8, 2, c) paints x 2..9 and y 2..3. There is no clipping, so rectangles must lie inside
     * the image.
     */
    private static void fill(BufferedImage image, int left, int top, int width, int height, int argbColour) {
        for (int y = top; y < top + height; y++) {
            for (int x = left; x < left + width; x++) {
                image.setRGB(x, y, argbColour);
            }
        }
    }
}
