/*
 * Builds a textured pig out of axis-aligned boxes and streams it to a consumer as world-space
 * triangles with texture coordinates. Each call to forEachWorldTriangle reads the Player's angles,
 * bob phase and movement amount, and rebuilds the box list through buildModel with the head turned
 * and the legs swung. It then places every face in the world by the body yaw and position and
 * splits it into two triangles through emit. The texture is fixed at construction and passed with
 * every triangle.
 */
package com.weldanix.render;

import com.weldanix.game.Player;
import com.weldanix.math.Vec3;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

final class PigRenderer {
    private final BufferedImage texture;

    PigRenderer(BufferedImage texture) {
        // A null argument falls back to MobTextureFactory.createPigTexture(); any other image is
        // used as given.
        this.texture = texture != null ? texture : MobTextureFactory.createPigTexture();
    }

    void forEachWorldTriangle(Player pig, double hurtFlash, SkinRenderer.WorldTriangleConsumer consumer) {
        final double bodyYaw = Math.toRadians(pig.bodyYawDegrees());
        // Head yaw is the look yaw relative to the body, wrapped by IEEEremainder into -180..180
        // degrees, negated and clamped to ±58 degrees. Example: yaw 350 and body yaw 10 give 340,
        // which wraps to -20 and becomes +20 degrees, about 0.349 radians.
        final double headYaw = clamp(-Math.toRadians(Math.IEEEremainder(pig.yawDegrees() - pig.bodyYawDegrees(), 360.0)), -Math.toRadians(58.0), Math.toRadians(58.0));
        // Pitch is clamped to ±35 degrees and then negated, so in rotateX a positive pitch of 30
        // lifts points in front of the head pivot.
        final double headPitch = -Math.toRadians(clamp(pig.pitchDegrees(), -35.0, 35.0));
        // A movement amount of 0 keeps the legs straight; amount 1 at the sine's peak gives 0.62
        // radians, about 35.5 degrees.
        final double legSwing = Math.sin(pig.bobPhase()) * pig.movementAmount() * 0.62;
        // The model is rebuilt on every call because the head and leg poses are baked into the
        // corner positions.
        final List<ModelFace> model = buildModel(headYaw, headPitch, legSwing);
        // At body yaw 0 these give right (1,0) and forward (0,1), so a model point (lx, ly, lz)
        // lands at (x - lx, y + ly, z + lz): model +Z points forward and model +X goes to world
        // -X.
        final double rightX = Math.cos(bodyYaw);
        final double rightZ = -Math.sin(bodyYaw);
        final double forwardX = Math.sin(bodyYaw);
        final double forwardZ = Math.cos(bodyYaw);
        for (ModelFace modelFace : model) {
            final Vec3[] vertices = new Vec3[4];
            for (int i = 0; i < 4; i++) {
                final Vec3 local = modelFace.points[i];
                // Rotate the model-space point by the body yaw and move it to the pig's position.
                vertices[i] = new Vec3(
                        pig.x() - local.x() * rightX + local.z() * forwardX,
                        pig.y() + local.y(),
                        pig.z() - local.x() * rightZ + local.z() * forwardZ);
            }
            // Corner 0 takes the rect's (x, y+height) corner, corner 1 (x+width, y+height), corner
            // 2 (x+width, y) and corner 3 (x, y), so the corner order chosen in addCuboid decides
            // how the image lies on each face.
            final double[] u = new double[] {modelFace.uv.x, modelFace.uv.x + modelFace.uv.width, modelFace.uv.x + modelFace.uv.width, modelFace.uv.x};
            final double[] v = new double[] {modelFace.uv.y + modelFace.uv.height, modelFace.uv.y + modelFace.uv.height, modelFace.uv.y, modelFace.uv.y};
            // The quad is split along its 0-2 diagonal into two triangles that share that edge.
            emit(consumer, vertices, u, v, 0, 1, 2, modelFace.shade, hurtFlash);
            emit(consumer, vertices, u, v, 0, 2, 3, modelFace.shade, hurtFlash);
        }
    }

    /**
     * Returns 12 boxes of six faces each, 72 faces: the head, snout and both ears share one
     * transform so they turn together about the head pivot, the body and tail stay unmoved, and
     * each leg gets its own swing.
     */
    private List<ModelFace> buildModel(double headYaw, double headPitch, double legSwing) {
        final List<ModelFace> faces = new ArrayList<>(96);
        final PartTransform none = point -> point;
        final Vec3 headPivot = new Vec3(0.0, 0.76, 0.48);
        // Pitch is applied before yaw; the rotations do not commute, so swapping them changes the
        // pose whenever both angles are non-zero.
        final PartTransform head = point -> rotateY(rotateX(point, headPivot, headPitch), headPivot, headYaw);

        addCuboid(faces, -0.36, 0.40, -0.60, 0.36, 1.02, 0.58, bodyUv(), none);
        addCuboid(faces, -0.34, 0.50, 0.45, 0.34, 1.09, 1.02, headUv(), head);
        addCuboid(faces, -0.22, 0.58, 0.98, 0.22, 0.84, 1.19, snoutUv(), head);
        addCuboid(faces, -0.31, 1.02, 0.58, -0.13, 1.24, 0.78, earUv(), head);
        addCuboid(faces, 0.13, 1.02, 0.58, 0.31, 1.24, 0.78, earUv(), head);
        // Diagonal legs share a sign: front-left and back-right swing one way while the other pair
        // swings the opposite way.
        addLeg(faces, -0.27, 0.34, legSwing);
        addLeg(faces, 0.27, 0.34, -legSwing);
        addLeg(faces, -0.27, -0.38, -legSwing);
        addLeg(faces, 0.27, -0.38, legSwing);
        // The tail is three small fixed boxes behind the body, at negative Z, and is not animated.
        addCuboid(faces, 0.26, 0.73, -0.72, 0.42, 0.87, -0.56, tailUv(), none);
        addCuboid(faces, 0.36, 0.80, -0.79, 0.50, 0.94, -0.65, tailUv(), none);
        addCuboid(faces, 0.39, 0.88, -0.72, 0.52, 1.00, -0.58, tailUv(), none);
        return faces;
    }

    /**
     * Each leg is a 0.21-wide box from the ground up to 0.53 that pivots about a point at height
     * 0.50, near its top, so a swing moves the foot while the hip stays put.
     */
    private void addLeg(List<ModelFace> faces, double x, double z, double swing) {
        final Vec3 pivot = new Vec3(x, 0.50, z);
        final PartTransform transform = point -> rotateX(point, pivot, swing);
        addCuboid(faces, x - 0.105, 0.0, z - 0.105, x + 0.105, 0.53, z + 0.105, legUv(), transform);
    }

    /**
     * Passes corners a, b and c with their matching U and V entries, the shared texture, the
     * face's shade and the hurt flash value to the consumer as one triangle.
     */
    private void emit(SkinRenderer.WorldTriangleConsumer consumer, Vec3[] vertices, double[] u, double[] v, int a, int b, int c, int shade, double hurtFlash) {
        consumer.accept(new SkinRenderer.WorldTriangle(vertices[a], vertices[b], vertices[c], u[a], v[a], u[b], v[b], u[c], v[c], texture, shade, hurtFlash));
    }

    /**
     * All eight corners pass through the part transform once before the faces are formed, so faces
     * that share a corner share its posed position and a rotated box stays closed.
     */
    private static void addCuboid(List<ModelFace> faces, double x0, double y0, double z0, double x1, double y1, double z1, UvBox uv, PartTransform transform) {
        // Corners 0-3 lie on the minimum Z side, 4-7 on the maximum Z side.
        final Vec3[] vertices = {
                transform.apply(new Vec3(x0, y0, z0)), transform.apply(new Vec3(x1, y0, z0)), transform.apply(new Vec3(x1, y1, z0)), transform.apply(new Vec3(x0, y1, z0)),
                transform.apply(new Vec3(x0, y0, z1)), transform.apply(new Vec3(x1, y0, z1)), transform.apply(new Vec3(x1, y1, z1)), transform.apply(new Vec3(x0, y1, z1))
        };
        // Each face direction carries a fixed shade number: front 8, back 30, left 18, right 26,
        // top 0, bottom 40.
        faces.add(face(vertices, uv.front, 8, 4, 5, 6, 7));
        faces.add(face(vertices, uv.back, 30, 1, 0, 3, 2));
        faces.add(face(vertices, uv.left, 18, 5, 1, 2, 6));
        faces.add(face(vertices, uv.right, 26, 0, 4, 7, 3));
        faces.add(face(vertices, uv.top, 0, 7, 6, 2, 3));
        faces.add(face(vertices, uv.bottom, 40, 0, 1, 5, 4));
    }

    /**
     * Picks four of the eight corners in the given order, which decides which corner receives
     * which UV corner later.
     */
    private static ModelFace face(Vec3[] v, UvRect uv, int shade, int a, int b, int c, int d) {
        return new ModelFace(new Vec3[] {v[a], v[b], v[c], v[d]}, uv, shade);
    }

    private static UvBox bodyUv() {
        // UvBox arguments follow the record order top, bottom, right, front, left, back, not the
        // order in which addCuboid adds faces.
        return new UvBox(new UvRect(24, 0, 16, 16), new UvRect(40, 0, 16, 16), new UvRect(0, 0, 24, 16), new UvRect(40, 0, 16, 16), new UvRect(0, 0, 24, 16), new UvRect(40, 0, 16, 16));
    }

    private static UvBox headUv() {
        return new UvBox(new UvRect(24, 0, 16, 16), new UvRect(16, 16, 16, 16), new UvRect(16, 16, 16, 16), new UvRect(0, 16, 16, 16), new UvRect(16, 16, 16, 16), new UvRect(16, 16, 16, 16));
    }

    private static UvBox snoutUv() {
        return repeated(new UvRect(32, 16, 8, 8));
    }

    private static UvBox legUv() {
        return repeated(new UvRect(40, 16, 8, 12));
    }

    private static UvBox earUv() {
        return repeated(new UvRect(48, 16, 8, 8));
    }

    private static UvBox tailUv() {
        return repeated(new UvRect(56, 16, 8, 8));
    }

    private static UvBox repeated(UvRect rect) {
        return new UvBox(rect, rect, rect, rect, rect, rect);
    }

    /**
     * Rotates about an X-parallel axis through the pivot, changing only Y and Z. Example: angle
     * pi/2 turns an offset of (y 0, z 1) into (y -1, z 0).
     */
    private static Vec3 rotateX(Vec3 point, Vec3 pivot, double angle) {
        final double y = point.y() - pivot.y();
        final double z = point.z() - pivot.z();
        final double cosine = Math.cos(angle);
        final double sine = Math.sin(angle);
        return new Vec3(point.x(), pivot.y() + y * cosine - z * sine, pivot.z() + y * sine + z * cosine);
    }

    /**
     * Rotates about a Y-parallel axis through the pivot, changing only X and Z. Example: angle
     * pi/2 turns an offset of (x 1, z 0) into (x 0, z -1).
     */
    private static Vec3 rotateY(Vec3 point, Vec3 pivot, double angle) {
        final double x = point.x() - pivot.x();
        final double z = point.z() - pivot.z();
        final double cosine = Math.cos(angle);
        final double sine = Math.sin(angle);
        return new Vec3(pivot.x() + x * cosine + z * sine, point.y(), pivot.z() - x * sine + z * cosine);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Holds four already-posed model-space corners plus the texture rect and shade shared by both
     * of the face's triangles.
     */
    private record ModelFace(Vec3[] points, UvRect uv, int shade) {
    }

    private record UvRect(int x, int y, int width, int height) {
    }

    private record UvBox(UvRect top, UvRect bottom, UvRect right, UvRect front, UvRect left, UvRect back) {
    }

    /**
     * Maps a model-space point to its posed position; the body and tail use the identity.
     */
    @FunctionalInterface
    private interface PartTransform {
        Vec3 apply(Vec3 point);
    }
}
