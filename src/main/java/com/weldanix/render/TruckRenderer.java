/*
 * Builds a low-poly truck from axis-aligned boxes and hands its faces, placed in world space, to a
 * caller-supplied consumer. The constructor runs first: it paints eight palette textures, cuts
 * each into 16x16 per-swatch pixel arrays, and builds the two immutable body models. Each call
 * then adds four freshly posed wheels to the chosen body model and turns every face from model
 * space into world space. The caller receives either whole quads with a 16x16 pixel array, or
 * pairs of UV-mapped triangles that sample the full palette strip.
 */
package com.weldanix.render;

import com.weldanix.game.Player;
import com.weldanix.math.Vec3;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

final class TruckRenderer {
    /**
     * Width and height in pixels of one colour swatch; eight swatches sit side by side in one
     * strip 64 pixels wide and 8 high.
     */
    private static final int SWATCH_SIZE = 8;
    private static final int BODY_SWATCH = 0;
    private static final int BODY_DARK_SWATCH = 1;
    private static final int BLACK_SWATCH = 2;
    private static final int METAL_SWATCH = 3;
    private static final int WOOD_SWATCH = 5;
    private static final int RED_SWATCH = 6;
    private static final int LIGHT_SWATCH = 7;

    /**
     * Indexed by body colour; a negative or out-of-range colour index is wrapped with floorMod
     * before use, so -1 selects entry 7.
     */
    private final BufferedImage[] textures = new BufferedImage[8];
    /**
     * Indexed as [colour][swatch]; each entry is one swatch upscaled to 16x16 ARGB pixels.
     */
    private final int[][][] gpuTextures = new int[8][8][];
    private final List<ModelFace> bodyWithHeadlightsOff;
    private final List<ModelFace> bodyWithHeadlightsOn;

    TruckRenderer() {
        for (int color = 0; color < textures.length; color++) {
            textures[color] = createTexture(color);
            for (int swatch = 0; swatch < gpuTextures[color].length; swatch++) {
                gpuTextures[color][swatch] = createGpuTexture(textures[color], swatch);
            }
        }
        // Both headlight variants are built once and made immutable, so each frame only copies the
        // chosen list and adds the wheels.
        bodyWithHeadlightsOff = List.copyOf(buildBodyModel(false));
        bodyWithHeadlightsOn = List.copyOf(buildBodyModel(true));
    }

    void forEachWorldTriangle(Player truck, int colorIndex, double steeringAngle, double wheelRotation,
                              boolean headlightsOn, WorldTriangleConsumer consumer) {
        int color = Math.floorMod(colorIndex, textures.length);
        BufferedImage texture = textures[color];
        // Each quad is split along its p0-p2 diagonal into the triangles (p0,p1,p2) and
        // (p0,p2,p3). The UVs place p0 at the swatch's bottom-left, p2 at its top-right and p3 at
        // its top-left.
        forEachWorldFace(truck, color, steeringAngle, wheelRotation, headlightsOn, (p0, p1, p2, p3, tex, swatch, shade, emissive) -> {
            // Width and height are 7 rather than 8, which keeps sampling inside the swatch. For
            // swatch 3 the rectangle runs from u 24 to 31 and v 0 to 7, so no texel of the
            // neighbouring swatch is read.
            UvRect uv = swatch(swatch);
            double u = uv.x;
            double v = uv.y;
            double widthU = uv.width;
            double heightV = uv.height;
            // Emissive faces are passed with shade 0, so a lit headlight is never darkened by the
            // per-side shading.
            int triangleShade = emissive ? 0 : shade;
            consumer.accept(new SkinRenderer.WorldTriangle(
                    p0, p1, p2,
                    u, v + heightV, u + widthU, v + heightV, u + widthU, v,
                    texture, triangleShade, 0.0), emissive);
            consumer.accept(new SkinRenderer.WorldTriangle(
                    p0, p2, p3,
                    u, v + heightV, u + widthU, v, u, v,
                    texture, triangleShade, 0.0), emissive);
        });
    }

    void forEachWorldFace(Player truck, int colorIndex, double steeringAngle, double wheelRotation,
                          boolean headlightsOn, WorldFaceConsumer consumer) {
        List<ModelFace> modelFaces = headlightsOn ? bodyWithHeadlightsOn : bodyWithHeadlightsOff;
        // The extra capacity of 48 is the wheel faces: four wheels, two cuboids each, six faces
        // per cuboid.
        List<ModelFace> faces = new ArrayList<>(modelFaces.size() + 48);
        faces.addAll(modelFaces);
        // Rear wheels sit at model z -1.45 and spin only. Front wheels sit at z 1.48 and also
        // steer, with a full steering input of 1 giving 31 degrees.
        addWheel(faces, -1.16, -1.45, 0.0, wheelRotation);
        addWheel(faces, 1.16, -1.45, 0.0, wheelRotation);
        addWheel(faces, -1.16, 1.48, -steeringAngle * Math.toRadians(31.0), wheelRotation);
        addWheel(faces, 1.16, 1.48, -steeringAngle * Math.toRadians(31.0), wheelRotation);

        int color = Math.floorMod(colorIndex, textures.length);
        double bodyYaw = Math.toRadians(truck.bodyYawDegrees());
        double sinYaw = Math.sin(bodyYaw);
        double cosYaw = Math.cos(bodyYaw);
        for (ModelFace face : faces) {
            Vec3[] points = new Vec3[4];
            for (int index = 0; index < points.length; index++) {
                Vec3 point = face.points[index];
                // Applies the body yaw while also mirroring model x. At yaw 0 this gives offsetX =
                // -x and offsetZ = z. At yaw 90 degrees it gives offsetX = z and offsetZ = x, so a
                // point ahead of the truck lands on world +X.
                double offsetX = -point.x() * cosYaw + point.z() * sinYaw;
                double offsetZ = -point.x() * -sinYaw + point.z() * cosYaw;
                points[index] = new Vec3(truck.x() + offsetX, truck.y() + point.y(), truck.z() + offsetZ);
            }
            // Only LIGHT_SWATCH faces can glow, and only with the headlights on. When the
            // headlights are off the body model uses METAL_SWATCH for the lamps instead.
            boolean emissive = headlightsOn && face.swatch == LIGHT_SWATCH;
            consumer.accept(points[0], points[1], points[2], points[3],
                    gpuTextures[color][face.swatch], face.swatch, face.shade, emissive);
        }
    }

    /**
     * Adds 30 cuboids, giving 180 faces, in model units. y is height above the ground and +Z is
     * the front, where the grille, headlights and front bumper sit.
     */
    private static List<ModelFace> buildBodyModel(boolean headlightsOn) {
        List<ModelFace> faces = new ArrayList<>(260);
        PartTransform identity = point -> point;
        addCuboid(faces, -1.04, 0.40, -2.10, 1.04, 0.68, 2.12, BLACK_SWATCH, identity);
        addCuboid(faces, -1.00, 0.66, 0.72, 1.00, 1.25, 2.14, BODY_SWATCH, identity);
        addCuboid(faces, -0.92, 1.23, 1.10, 0.92, 1.38, 1.90, BODY_DARK_SWATCH, identity);
        addCuboid(faces, -0.94, 0.66, -0.54, 0.94, 0.78, 0.98, BODY_SWATCH, identity);
        addCuboid(faces, -0.94, 0.76, -0.54, -0.80, 1.02, 0.98, BODY_SWATCH, identity);
        addCuboid(faces, 0.80, 0.76, -0.54, 0.94, 1.02, 0.98, BODY_SWATCH, identity);
        addCuboid(faces, -0.80, 0.76, -0.54, 0.80, 1.54, -0.42, BODY_DARK_SWATCH, identity);
        addCuboid(faces, -0.76, 1.30, 0.59, 0.76, 1.42, 0.76, BODY_DARK_SWATCH, identity);
        addCuboid(faces, -0.95, 0.70, -2.13, 0.95, 0.91, -0.48, BODY_DARK_SWATCH, identity);
        addCuboid(faces, -1.06, 0.88, -2.11, -0.91, 1.31, -0.52, BODY_SWATCH, identity);
        addCuboid(faces, 0.91, 0.88, -2.11, 1.06, 1.31, -0.52, BODY_SWATCH, identity);
        addCuboid(faces, -1.04, 0.89, -2.16, 1.04, 1.30, -2.02, BODY_SWATCH, identity);
        addCuboid(faces, -0.67, 0.91, -1.63, 0.67, 1.43, -0.78, WOOD_SWATCH, identity);
        addCuboid(faces, -0.72, 1.39, -1.68, 0.72, 1.51, -0.73, METAL_SWATCH, identity);
        addCuboid(faces, -0.75, 0.65, -0.08, -0.14, 0.81, 0.38, BLACK_SWATCH, identity);
        addCuboid(faces, 0.14, 0.65, -0.08, 0.75, 0.81, 0.38, BLACK_SWATCH, identity);
        addCuboid(faces, -0.72, 0.78, -0.12, -0.18, 1.31, 0.02, BODY_DARK_SWATCH, identity);
        addCuboid(faces, 0.18, 0.78, -0.12, 0.72, 1.31, 0.02, BODY_DARK_SWATCH, identity);
        addCuboid(faces, -0.62, 1.28, -0.09, -0.28, 1.46, 0.00, BLACK_SWATCH, identity);
        addCuboid(faces, 0.28, 1.28, -0.09, 0.62, 1.46, 0.00, BLACK_SWATCH, identity);
        addCuboid(faces, -0.10, 0.66, -0.02, 0.10, 1.02, 0.40, BODY_DARK_SWATCH, identity);
        addCuboid(faces, 0.43, 1.24, 0.47, 0.51, 1.55, 0.55, METAL_SWATCH, identity);
        // The only tilted body part: it is rotated 9 degrees about the z axis through its own
        // centre at (0.46, 1.52, 0.50).
        addCuboid(faces, 0.21, 1.48, 0.46, 0.70, 1.56, 0.55, BLACK_SWATCH,
                point -> rotateZ(point, new Vec3(0.46, 1.52, 0.50), Math.toRadians(9.0)));
        addCuboid(faces, -1.01, 0.77, 2.11, 1.01, 1.06, 2.20, BODY_DARK_SWATCH, identity);
        int headlightSwatch = headlightsOn ? LIGHT_SWATCH : METAL_SWATCH;
        addCuboid(faces, -0.78, 0.83, 2.19, -0.36, 1.11, 2.25, headlightSwatch, identity);
        addCuboid(faces, 0.36, 0.83, 2.19, 0.78, 1.11, 2.25, headlightSwatch, identity);
        addCuboid(faces, -0.39, 0.68, 2.20, 0.39, 0.92, 2.27, METAL_SWATCH, identity);
        addCuboid(faces, -1.13, 0.39, 2.12, 1.13, 0.55, 2.31, METAL_SWATCH, identity);
        addCuboid(faces, -1.13, 0.39, -2.30, 1.13, 0.55, -2.11, METAL_SWATCH, identity);
        addCuboid(faces, 1.055, 0.91, -1.33, 1.095, 1.12, -0.99, RED_SWATCH, identity);
        return faces;
    }

    private static void addWheel(List<ModelFace> faces, double centerX, double centerZ, double steering,
                                 double rotation) {
        Vec3 center = new Vec3(centerX, 0.66, centerZ);
        // Spins about the axle (x axis) first and then steers about the vertical axis. With the
        // order reversed, a steered wheel would spin about the unsteered axle.
        PartTransform transform = point -> rotateY(rotateX(point, center, rotation), center, steering);
        addCuboid(faces, centerX - 0.23, 0.30, centerZ - 0.43, centerX + 0.23, 1.02, centerZ + 0.43,
                BLACK_SWATCH, transform);
        // The hub is 0.51 wide against the tyre's 0.46, so it shows through both tyre sidewalls.
        addCuboid(faces, centerX - 0.255, 0.51, centerZ - 0.21, centerX + 0.255, 0.81, centerZ + 0.21,
                METAL_SWATCH, transform);
    }

    private static void addCuboid(List<ModelFace> faces, double minX, double minY, double minZ,
                                 double maxX, double maxY, double maxZ, int swatch, PartTransform transform) {
        // Corners 0 to 3 lie on the minZ side and 4 to 7 on the maxZ side, each side ordered
        // (min,min), (max,min), (max,max), (min,max) in x and y. Every corner is transformed once,
        // so faces that meet share the same points.
        Vec3[] p = {
                transform.apply(new Vec3(minX, minY, minZ)), transform.apply(new Vec3(maxX, minY, minZ)),
                transform.apply(new Vec3(maxX, maxY, minZ)), transform.apply(new Vec3(minX, maxY, minZ)),
                transform.apply(new Vec3(minX, minY, maxZ)), transform.apply(new Vec3(maxX, minY, maxZ)),
                transform.apply(new Vec3(maxX, maxY, maxZ)), transform.apply(new Vec3(minX, maxY, maxZ))
        };
        // The numeric argument is a fixed darkening per face: 0 on top, rising to 40 underneath.
        // The corner order of each face sets which diagonal forEachWorldTriangle splits along.
        faces.add(face(p, swatch, 8, 4, 5, 6, 7));     // front (+Z)
        faces.add(face(p, swatch, 30, 1, 0, 3, 2));    // back (-Z)
        faces.add(face(p, swatch, 18, 5, 1, 2, 6));    // +X side
        faces.add(face(p, swatch, 26, 0, 4, 7, 3));    // -X side
        faces.add(face(p, swatch, 0, 7, 6, 2, 3));     // top
        faces.add(face(p, swatch, 40, 0, 1, 5, 4));    // bottom
    }

    private static ModelFace face(Vec3[] p, int swatch, int shade, int a, int b, int c, int d) {
        return new ModelFace(new Vec3[]{p[a], p[b], p[c], p[d]}, swatch, shade);
    }

    private static Vec3 rotateX(Vec3 point, Vec3 origin, double radians) {
        double y = point.y() - origin.y();
        double z = point.z() - origin.z();
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        // Standard right-handed rotation in the y-z plane about origin; x is left unchanged.
        return new Vec3(point.x(), origin.y() + y * cos - z * sin, origin.z() + y * sin + z * cos);
    }

    private static Vec3 rotateY(Vec3 point, Vec3 origin, double radians) {
        double x = point.x() - origin.x();
        double z = point.z() - origin.z();
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        // Rotation about the vertical axis through origin; y is left unchanged.
        return new Vec3(origin.x() + x * cos + z * sin, point.y(), origin.z() - x * sin + z * cos);
    }

    private static Vec3 rotateZ(Vec3 point, Vec3 origin, double radians) {
        double x = point.x() - origin.x();
        double y = point.y() - origin.y();
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        return new Vec3(origin.x() + x * cos - y * sin, origin.y() + x * sin + y * cos, point.z());
    }

    private static UvRect swatch(int index) {
        // Swatches lie along a single row, so v always starts at 0 and u at index times 8.
        return new UvRect(index * SWATCH_SIZE, 0, SWATCH_SIZE - 1, SWATCH_SIZE - 1);
    }

    private static BufferedImage createTexture(int colorIndex) {
        Color[] palette = {
                new Color(174, 44, 40), new Color(38, 101, 176),
                new Color(48, 139, 77), new Color(221, 148, 35),
                new Color(118, 67, 151), new Color(214, 218, 211),
                new Color(53, 55, 58), new Color(163, 91, 42)
        };
        // The palette index wraps the same way as the colour index in the drawing methods, so any
        // int picks one of the eight body colours.
        Color bodyColor = palette[Math.floorMod(colorIndex, palette.length)];
        // Entry order must match the swatch constants: 0 body, 1 darker body, 2 black, 3 metal, 5
        // wood, 6 red, 7 light.
        Color[] swatches = {
                bodyColor, bodyColor.darker(), new Color(27, 28, 30), new Color(131, 140, 145),
                new Color(43, 86, 109), new Color(105, 62, 33), new Color(173, 35, 30), new Color(245, 250, 255)
        };
        BufferedImage texture = new BufferedImage(SWATCH_SIZE * swatches.length, SWATCH_SIZE,
                BufferedImage.TYPE_INT_ARGB);
        for (int swatch = 0; swatch < swatches.length; swatch++) {
            Color color = swatches[swatch];
            for (int y = 0; y < SWATCH_SIZE; y++) {
                for (int x = 0; x < SWATCH_SIZE; x++) {
                    // Adds a fixed dither of -6, -2, 2 or 6 to each pixel. For x=1, y=0, swatch 0
                    // the sum is 13, 13 & 3 = 1, and the offset is 1*4-6 = -2.
                    int pattern = ((x * 13 + y * 7 + swatch * 11) & 3) * 4 - 6;
                    Color pixel = new Color(
                            clampColor(color.getRed() + pattern),
                            clampColor(color.getGreen() + pattern),
                            clampColor(color.getBlue() + pattern));
                    texture.setRGB(swatch * SWATCH_SIZE + x, y, pixel.getRGB());
                }
            }
        }
        return texture;
    }

    private static int[] createGpuTexture(BufferedImage texture, int swatch) {
        // Gives 2 here, so each source texel becomes a 2x2 block; this relies on SWATCH_SIZE
        // dividing 16.
        int scale = 16 / SWATCH_SIZE;
        int[] pixels = new int[16 * 16];
        int sourceX = swatch * SWATCH_SIZE;
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                // For example, pixel (5, 3) reads source texel (sourceX + 2, 1).
                pixels[y * 16 + x] = texture.getRGB(sourceX + x / scale, y / scale);
            }
        }
        return pixels;
    }

    private static int clampColor(int value) {
        return Math.max(0, Math.min(255, value));
    }

    @FunctionalInterface
    interface WorldTriangleConsumer {
        void accept(SkinRenderer.WorldTriangle triangle, boolean emissive);
    }

    @FunctionalInterface
    interface WorldFaceConsumer {
        void accept(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, int[] gpuTexture, int swatch, int shade,
                    boolean emissive);
    }

    @FunctionalInterface
    private interface PartTransform {
        Vec3 apply(Vec3 point);
    }

    /**
     * Four corners in the order the triangle split expects, plus the texture swatch and the
     * per-face shade.
     */
    private record ModelFace(Vec3[] points, int swatch, int shade) {
    }

    private record UvRect(int x, int y, int width, int height) {
    }
}
