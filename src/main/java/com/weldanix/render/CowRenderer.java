/*
 * Turns a cow entity into textured world-space triangles for a consumer. On every call, buildModel
 * rebuilds a box model in a local frame whose +z points forward, using the current head angles and
 * leg swing. Head parts are turned about the neck and legs about the hip, and addCuboid records
 * six faces per box. forEachWorldTriangle then rotates each face by body yaw, translates it to the
 * cow's position and emits each face as two triangles. The triangles carry one texture, a per-face
 * shade and the hurt flash value.
 */
package com.weldanix.render;

import com.weldanix.game.Player;
import com.weldanix.math.Vec3;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

final class CowRenderer {
    private final BufferedImage texture;

    CowRenderer(BufferedImage texture) {
        // A null texture is replaced by a generated cow texture, so emitted triangles never carry
        // null.
        this.texture = texture == null ? MobTextureFactory.createCowTexture() : texture;
    }

    void forEachWorldTriangle(Player cow, double hurtFlash, SkinRenderer.WorldTriangleConsumer consumer) {
        double bodyYaw = Math.toRadians(cow.bodyYawDegrees());
        // IEEEremainder maps the head-to-body difference into −180..180: yaw 350 with body 10
        // gives −20, then +20° in radians. The result is clamped to ±54°, so yaw 100 with body 30
        // (−70°) becomes −54°.
        double headYaw = clamp(
            -Math.toRadians(Math.IEEEremainder(cow.yawDegrees() - cow.bodyYawDegrees(), 360.0)),
            -Math.toRadians(54.0),
            Math.toRadians(54.0)
        );
        // Pitch is clamped to ±32° before negation.
        double headPitch = -Math.toRadians(clamp(cow.pitchDegrees(), -32.0, 32.0));
        // With no movement the legs stay straight; at movement 1 and phase π/2 the swing is 0.58
        // rad, about 33°.
        double legSwing = Math.sin(cow.bobPhase()) * cow.movementAmount() * 0.58;
        List<ModelFace> faces = buildModel(headYaw, headPitch, legSwing);

        // At yaw 0, right is (1, 0) and forward is (0, 1). Local x is subtracted along right, so a
        // local point (1, y, 2) lands at cow x − 1, z + 2.
        double rightX = Math.cos(bodyYaw);
        double rightZ = -Math.sin(bodyYaw);
        double forwardX = Math.sin(bodyYaw);
        double forwardZ = Math.cos(bodyYaw);
        for (ModelFace face : faces) {
            Vec3[] worldPoints = new Vec3[4];
            for (int index = 0; index < 4; index++) {
                Vec3 point = face.points[index];
                worldPoints[index] = new Vec3(
                    cow.x() - point.x() * rightX + point.z() * forwardX,
                    cow.y() + point.y(),
                    cow.z() - point.x() * rightZ + point.z() * forwardZ
                );
            }
            // The first two corners, which are the lower edge of side faces, take the rectangle's
            // y + height row, and the last two take its y row.
            double[] sourceX = {
                face.uv.x,
                face.uv.x + face.uv.width,
                face.uv.x + face.uv.width,
                face.uv.x
            };
            double[] sourceY = {
                face.uv.y + face.uv.height,
                face.uv.y + face.uv.height,
                face.uv.y,
                face.uv.y
            };
            // The quad is split along its 0–2 diagonal, so both triangles share those corners.
            emit(consumer, worldPoints, sourceX, sourceY, 0, 1, 2, face.shade, hurtFlash);
            emit(consumer, worldPoints, sourceX, sourceY, 0, 2, 3, face.shade, hurtFlash);
        }
    }

    /**
     * Builds 15 cuboids (90 faces) in local units, with feet at y 0 and the head toward +z.
     */
    private List<ModelFace> buildModel(double headYaw, double headPitch, double legSwing) {
        List<ModelFace> faces = new ArrayList<>(132);
        PartTransform identity = point -> point;
        Vec3 neck = new Vec3(0.0, 1.05, 0.55);
        // Pitch is applied about the neck before yaw, so the nod stays in the head's own facing
        // plane after it turns.
        PartTransform head = point -> rotateY(rotateX(point, neck, headPitch), neck, headYaw);

        addCuboid(faces, -0.46, 0.57, -0.78, 0.46, 1.31, 0.63, bodyUv(), identity);
        addCuboid(faces, -0.35, 0.72, 0.50, 0.35, 1.34, 1.08, headUv(), head);
        addCuboid(faces, -0.25, 0.72, 1.02, 0.25, 0.98, 1.26, muzzleUv(), head);
        addCuboid(faces, -0.47, 1.08, 0.58, -0.28, 1.29, 0.81, earUv(), head);
        addCuboid(faces, 0.28, 1.08, 0.58, 0.47, 1.29, 0.81, earUv(), head);
        addCuboid(faces, -0.30, 1.28, 0.65, -0.17, 1.48, 0.79, hornUv(), head);
        addCuboid(faces, 0.17, 1.28, 0.65, 0.30, 1.48, 0.79, hornUv(), head);

        // Diagonal legs share a swing sign: front-left with back-right, front-right with
        // back-left.
        addLeg(faces, -0.33, 0.43, legSwing);
        addLeg(faces, 0.33, 0.43, -legSwing);
        addLeg(faces, -0.33, -0.53, -legSwing);
        addLeg(faces, 0.33, -0.53, legSwing);
        addCuboid(faces, -0.20, 0.47, -0.05, 0.20, 0.62, 0.35, udderUv(), identity);
        addCuboid(faces, -0.09, 0.82, -0.93, 0.09, 1.08, -0.73, tailUv(), identity);
        addCuboid(faces, -0.10, 0.54, -0.96, 0.10, 0.86, -0.76, tailUv(), identity);
        addCuboid(faces, -0.14, 0.44, -0.98, 0.14, 0.61, -0.74, tailUv(), identity);
        return faces;
    }

    private void addLeg(List<ModelFace> faces, double centerX, double centerZ, double angle) {
        // The pivot sits near the leg's top (0.70), so the foot end moves furthest.
        Vec3 pivot = new Vec3(centerX, 0.67, centerZ);
        PartTransform transform = point -> rotateX(point, pivot, angle);
        addCuboid(
            faces,
            centerX - 0.12,
            0.0,
            centerZ - 0.12,
            centerX + 0.12,
            0.70,
            centerZ + 0.12,
            legUv(),
            transform
        );
    }

    private void emit(
        SkinRenderer.WorldTriangleConsumer consumer,
        Vec3[] points,
        double[] sourceX,
        double[] sourceY,
        int first,
        int second,
        int third,
        int shade,
        double hurtFlash
    ) {
        consumer.accept(new SkinRenderer.WorldTriangle(
            points[first],
            points[second],
            points[third],
            sourceX[first],
            sourceY[first],
            sourceX[second],
            sourceY[second],
            sourceX[third],
            sourceY[third],
            texture,
            shade,
            hurtFlash
        ));
    }

    /**
     * Corners 0–3 lie on the minimum-z plane and 4–7 on the maximum-z plane, each set ordered (min
     * x, min y), (max x, min y), (max x, max y), (min x, max y). The transform is applied to each
     * corner once, so adjacent faces share exact points. The front face is the +z side. Each face
     * gets a fixed shade value passed through to its triangles, from 0 on top to 40 on the bottom.
     */
    private static void addCuboid(
        List<ModelFace> faces,
        double minimumX,
        double minimumY,
        double minimumZ,
        double maximumX,
        double maximumY,
        double maximumZ,
        UvBox uv,
        PartTransform transform
    ) {
        Vec3[] points = {
            transform.apply(new Vec3(minimumX, minimumY, minimumZ)),
            transform.apply(new Vec3(maximumX, minimumY, minimumZ)),
            transform.apply(new Vec3(maximumX, maximumY, minimumZ)),
            transform.apply(new Vec3(minimumX, maximumY, minimumZ)),
            transform.apply(new Vec3(minimumX, minimumY, maximumZ)),
            transform.apply(new Vec3(maximumX, minimumY, maximumZ)),
            transform.apply(new Vec3(maximumX, maximumY, maximumZ)),
            transform.apply(new Vec3(minimumX, maximumY, maximumZ))
        };
        faces.add(face(points, uv.front, 8, 4, 5, 6, 7));
        faces.add(face(points, uv.back, 30, 1, 0, 3, 2));
        faces.add(face(points, uv.left, 18, 5, 1, 2, 6));
        faces.add(face(points, uv.right, 26, 0, 4, 7, 3));
        faces.add(face(points, uv.top, 0, 7, 6, 2, 3));
        faces.add(face(points, uv.bottom, 40, 0, 1, 5, 4));
    }

    private static ModelFace face(Vec3[] points, UvRect uv, int shade, int a, int b, int c, int d) {
        return new ModelFace(new Vec3[] {points[a], points[b], points[c], points[d]}, uv, shade);
    }

    /**
     * Arguments follow record order top, bottom, right, front, left, back, so the 24-wide
     * rectangle covers the two long sides of the body.
     */
    private static UvBox bodyUv() {
        return new UvBox(
            new UvRect(24, 0, 16, 16),
            new UvRect(40, 0, 16, 16),
            new UvRect(0, 0, 24, 16),
            new UvRect(40, 0, 16, 16),
            new UvRect(0, 0, 24, 16),
            new UvRect(40, 0, 16, 16)
        );
    }

    /**
     * Only the front face gets the (0, 16) rectangle; the top reuses the body's (24, 0) area.
     */
    private static UvBox headUv() {
        return new UvBox(
            new UvRect(24, 0, 16, 16),
            new UvRect(16, 16, 16, 16),
            new UvRect(16, 16, 16, 16),
            new UvRect(0, 16, 16, 16),
            new UvRect(16, 16, 16, 16),
            new UvRect(16, 16, 16, 16)
        );
    }

    private static UvBox muzzleUv() {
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

    private static UvBox udderUv() {
        return repeated(new UvRect(48, 24, 8, 8));
    }

    private static UvBox hornUv() {
        return repeated(new UvRect(56, 24, 8, 8));
    }

    /**
     * Puts the same rectangle on all six faces.
     */
    private static UvBox repeated(UvRect uv) {
        return new UvBox(uv, uv, uv, uv, uv, uv);
    }

    /**
     * Rotates about an x-parallel axis through pivot. A positive angle turns +y toward +z:
     * relative (y 1, z 0) at 90° becomes (0, 1).
     */
    private static Vec3 rotateX(Vec3 point, Vec3 pivot, double angle) {
        double relativeY = point.y() - pivot.y();
        double relativeZ = point.z() - pivot.z();
        double cosine = Math.cos(angle);
        double sine = Math.sin(angle);
        return new Vec3(
            point.x(),
            pivot.y() + relativeY * cosine - relativeZ * sine,
            pivot.z() + relativeY * sine + relativeZ * cosine
        );
    }

    /**
     * Rotates about a y-parallel axis through pivot. A positive angle turns +z toward +x: relative
     * (x 0, z 1) at 90° becomes (1, 0).
     */
    private static Vec3 rotateY(Vec3 point, Vec3 pivot, double angle) {
        double relativeX = point.x() - pivot.x();
        double relativeZ = point.z() - pivot.z();
        double cosine = Math.cos(angle);
        double sine = Math.sin(angle);
        return new Vec3(
            pivot.x() + relativeX * cosine + relativeZ * sine,
            point.y(),
            pivot.z() - relativeX * sine + relativeZ * cosine
        );
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    @FunctionalInterface
    private interface PartTransform {
        Vec3 apply(Vec3 point);
    }

    /**
     * Texture rectangle; x, y is its corner at the smaller coordinates.
     */
    private record UvRect(int x, int y, int width, int height) {
    }

    private record UvBox(
        UvRect top,
        UvRect bottom,
        UvRect right,
        UvRect front,
        UvRect left,
        UvRect back
    ) {
    }

    /**
     * Four already-transformed corners in the order addCuboid lists them.
     */
    private record ModelFace(Vec3[] points, UvRect uv, int shade) {
    }
}
