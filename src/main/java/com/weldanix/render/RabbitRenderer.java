/*
 * Builds a rabbit out of textured boxes and streams it to a consumer as world-space triangles.
 * forEachWorldTriangle derives the clamped head angles and a hop height from the Player, and
 * buildModel poses the head, ears and four legs. Each posed face is then turned by the body yaw,
 * moved to the rabbit's position, lifted by the hop and split into two triangles through emit, all
 * sharing the texture chosen at construction.
 */
package com.weldanix.render;

import com.weldanix.game.Player;
import com.weldanix.math.Vec3;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

final class RabbitRenderer {
    private final BufferedImage texture;

    RabbitRenderer(BufferedImage texture) {
        // A null argument falls back to MobTextureFactory.createRabbitTexture(); any other image
        // is used as given.
        this.texture = texture != null ? texture : MobTextureFactory.createRabbitTexture();
    }

    void forEachWorldTriangle(Player rabbit, double hurtFlash, SkinRenderer.WorldTriangleConsumer consumer) {
        final double bodyYaw = Math.toRadians(rabbit.bodyYawDegrees());
        // The relative yaw is wrapped to -180..180 degrees, negated and held within ±62 degrees.
        // Example: a relative yaw of 100 degrees becomes -100 and is clamped to -62 degrees, about
        // -1.082 radians.
        final double headYaw = clamp(-Math.toRadians(Math.IEEEremainder(rabbit.yawDegrees() - rabbit.bodyYawDegrees(), 360.0)), -Math.toRadians(62.0), Math.toRadians(62.0));
        // Pitch is limited to ±38 degrees and negated, so a positive pitch lifts points in front
        // of the head pivot.
        final double headPitch = -Math.toRadians(clamp(rabbit.pitchDegrees(), -38.0, 38.0));
        // Only the positive half of the sine lifts the body, so for the other half of the cycle
        // the rabbit rests at its own Y. With movement amount 1 the peak lift is 0.10, and an
        // amount of 0 gives no lift.
        final double hop = Math.max(0.0, Math.sin(rabbit.bobPhase())) * rabbit.movementAmount() * 0.10;
        // The bob phase and movement amount are passed raw because buildModel derives the leg
        // swing itself.
        final List<ModelFace> model = buildModel(headYaw, headPitch, rabbit.bobPhase(), rabbit.movementAmount());
        // At body yaw 0 these give right (1,0) and forward (0,1), so model +X lands on world -X.
        // At 90 degrees a model point's Z goes to world X and its X goes to world Z.
        final double rightX = Math.cos(bodyYaw);
        final double rightZ = -Math.sin(bodyYaw);
        final double forwardX = Math.sin(bodyYaw);
        final double forwardZ = Math.cos(bodyYaw);
        for (ModelFace faceData : model) {
            final Vec3[] verts = new Vec3[4];
            for (int i = 0; i < 4; i++) {
                final Vec3 local = faceData.points[i];
                // Rotate the model-space point by the body yaw and move it to the rabbit's position, lifted by the hop.
                verts[i] = new Vec3(
                        rabbit.x() - local.x() * rightX + local.z() * forwardX,
                        rabbit.y() + local.y() + hop,
                        rabbit.z() - local.x() * rightZ + local.z() * forwardZ);
            }
            // The first two corners sample the rect's lower edge (v = y + height) and the last two
            // its upper edge (v = y), so an 8-by-16 ear rect spans 16 texels vertically.
            final double[] u = new double[] {faceData.uv.x, faceData.uv.x + faceData.uv.width, faceData.uv.x + faceData.uv.width, faceData.uv.x};
            final double[] v = new double[] {faceData.uv.y + faceData.uv.height, faceData.uv.y + faceData.uv.height, faceData.uv.y, faceData.uv.y};
            // Triangles (0,1,2) and (0,2,3) cover the quad; ten boxes of six faces give 120
            // triangles per call.
            emit(consumer, verts, u, v, 0, 1, 2, faceData.shade, hurtFlash);
            emit(consumer, verts, u, v, 0, 2, 3, faceData.shade, hurtFlash);
        }
    }

    /**
     * Ten boxes in all: the body and tail stay rigid, the head, snout and ears share the head
     * transform, and each of the four legs swings about its own pivot.
     */
    private List<ModelFace> buildModel(double headYaw, double headPitch, double bobPhase, double movementAmount) {
        final List<ModelFace> faces = new ArrayList<>(96);
        final PartTransform rigid = point -> point;
        final Vec3 headPivot = new Vec3(0.0, 0.60, 0.30);
        // The head is pitched around the pivot first and yawed second; reversing the calls gives a
        // different pose once both angles are non-zero.
        final PartTransform head = point -> rotateY(rotateX(point, headPivot, headPitch), headPivot, headYaw);

        addCuboid(faces, -0.27, 0.24, -0.42, 0.27, 0.66, 0.38, bodyUv(), rigid);
        addCuboid(faces, -0.25, 0.42, 0.24, 0.25, 0.82, 0.69, headUv(), head);
        addCuboid(faces, -0.15, 0.43, 0.65, 0.15, 0.62, 0.82, snoutUv(), head);
        // The ears rise to 1.13, well above the head top at 0.82, and turn with the head.
        addCuboid(faces, -0.21, 0.76, 0.31, -0.05, 1.13, 0.47, earUv(), head);
        addCuboid(faces, 0.05, 0.76, 0.31, 0.21, 1.13, 0.47, earUv(), head);
        // With movement amount 1 at the sine's peak the swing is 0.42 radians, about 24 degrees.
        final double legSwing = Math.sin(bobPhase) * movementAmount * 0.42;
        // The two front legs take opposite signs, and each rear leg matches the front leg on the
        // other side, so diagonal legs move together.
        addLeg(faces, -0.18, 0.18, legSwing, false);
        addLeg(faces, 0.18, 0.18, -legSwing, false);
        addLeg(faces, -0.19, -0.31, -legSwing, true);
        addLeg(faces, 0.19, -0.31, legSwing, true);
        addCuboid(faces, -0.13, 0.43, -0.56, 0.13, 0.68, -0.35, tailUv(), rigid);
        return faces;
    }

    /**
     * Rear legs are wider and deeper (0.26 by 0.34) but shorter (0.36) than front legs (0.17 by
     * 0.18, height 0.39); all of them hinge at height 0.34.
     */
    private void addLeg(List<ModelFace> faces, double x, double z, double swing, boolean rearLeg) {
        final Vec3 pivot = new Vec3(x, 0.34, z);
        final PartTransform transform = point -> rotateX(point, pivot, swing);
        final double half = rearLeg ? 0.130 : 0.085;
        addCuboid(faces, x - half, 0.0, z - (rearLeg ? 0.17 : 0.09), x + half, rearLeg ? 0.36 : 0.39, z + (rearLeg ? 0.17 : 0.09), legUv(), transform);
    }

    /**
     * Builds one WorldTriangle from corners a, b and c with their matching U and V entries, this
     * renderer's texture, the face shade and the hurt flash value.
     */
    private void emit(SkinRenderer.WorldTriangleConsumer consumer, Vec3[] verts, double[] u, double[] v, int a, int b, int c, int shade, double hurtFlash) {
        consumer.accept(new SkinRenderer.WorldTriangle(verts[a], verts[b], verts[c], u[a], v[a], u[b], v[b], u[c], v[c], texture, shade, hurtFlash));
    }

    /**
     * Every corner is posed before any face is formed, so faces that meet at a corner keep meeting
     * after the leg or head rotation.
     */
    private static void addCuboid(List<ModelFace> faces, double x0, double y0, double z0, double x1, double y1, double z1, UvBox uv, PartTransform transform) {
        // Corners 0-3 lie on the minimum Z side, 4-7 on the maximum Z side.
        final Vec3[] v = {
                transform.apply(new Vec3(x0, y0, z0)), transform.apply(new Vec3(x1, y0, z0)), transform.apply(new Vec3(x1, y1, z0)), transform.apply(new Vec3(x0, y1, z0)),
                transform.apply(new Vec3(x0, y0, z1)), transform.apply(new Vec3(x1, y0, z1)), transform.apply(new Vec3(x1, y1, z1)), transform.apply(new Vec3(x0, y1, z1))
        };
        // The shade number is fixed per face direction: 8 front, 30 back, 18 left, 26 right, 0
        // top, 40 bottom.
        faces.add(face(v, uv.front, 8, 4, 5, 6, 7));
        faces.add(face(v, uv.back, 30, 1, 0, 3, 2));
        faces.add(face(v, uv.left, 18, 5, 1, 2, 6));
        faces.add(face(v, uv.right, 26, 0, 4, 7, 3));
        faces.add(face(v, uv.top, 0, 7, 6, 2, 3));
        faces.add(face(v, uv.bottom, 40, 0, 1, 5, 4));
    }

    private static ModelFace face(Vec3[] v, UvRect uv, int shade, int a, int b, int c, int d) {
        return new ModelFace(new Vec3[]{v[a], v[b], v[c], v[d]}, uv, shade);
    }

    private static UvBox bodyUv() {
        // Arguments follow the UvBox record order top, bottom, right, front, left, back.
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
        // The ear rect is 8 by 16 texels.
        return repeated(new UvRect(48, 16, 8, 16));
    }

    private static UvBox tailUv() {
        return repeated(new UvRect(56, 16, 8, 8));
    }

    private static UvBox repeated(UvRect rect) {
        return new UvBox(rect, rect, rect, rect, rect, rect);
    }

    /**
     * Y and Z offsets from the pivot turn together while X is kept. Example: angle pi sends an
     * offset of (y 1, z 0) to about (y -1, z 0).
     */
    private static Vec3 rotateX(Vec3 point, Vec3 pivot, double angle) {
        final double y = point.y() - pivot.y();
        final double z = point.z() - pivot.z();
        final double cosine = Math.cos(angle);
        final double sine = Math.sin(angle);
        return new Vec3(point.x(), pivot.y() + y * cosine - z * sine, pivot.z() + y * sine + z * cosine);
    }

    /**
     * X and Z offsets from the pivot turn together while Y is kept. Example: angle -pi/2 sends an
     * offset of (x 1, z 0) to (x 0, z 1).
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
     * Four posed corners with the texture rect and shade used by both of the face's triangles.
     */
    private record ModelFace(Vec3[] points, UvRect uv, int shade) {
    }

    private record UvRect(int x, int y, int width, int height) {
    }

    private record UvBox(UvRect top, UvRect bottom, UvRect right, UvRect front, UvRect left, UvRect back) {
    }

    /**
     * Poses a single model-space point; the body and tail use the identity.
     */
    @FunctionalInterface
    private interface PartTransform {
        Vec3 apply(Vec3 point);
    }
}
