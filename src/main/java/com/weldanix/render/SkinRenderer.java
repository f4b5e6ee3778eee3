/*
 * Builds a posed, box-shaped player figure from a skin image and either paints it with Java2D or
 * hands its world-space triangles to a caller. Each draw call first runs buildModel, which poses
 * the head, arms, legs, optional cape and held item into quads in model units. A projector lambda
 * then maps every corner to the screen or into the world. drawModel culls and depth-sorts the
 * projected quads, and drawTexturedTriangle fills each half of a quad with its texture through an
 * affine map. Darkened copies of the skin and of extra textures are cached per shade level, and
 * setSkin clears the skin cache so a new skin is reshaded on next use.
 */
package com.weldanix.render;

import com.weldanix.cosmetic.CapeType;
import com.weldanix.game.Player;
import com.weldanix.game.PlayerPose;
import com.weldanix.math.Vec3;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class SkinRenderer {
    /**
     * The model is 32 units tall, from the feet at y=0 to the top of the head at y=32.
     */
    private static final double MODEL_HEIGHT_UNITS = 32.0;
    /**
     * World units per model unit: the 32-unit model becomes 32 × 0.05625 = 1.8 world units tall.
     */
    private static final double MODEL_UNIT_SCALE = 0.05625;
    /**
     * Largest turn of the head, either way, relative to the body in world rendering.
     */
    private static final double MAX_HEAD_YAW = Math.toRadians(75.0);
    /**
     * Outward tilt of each arm about its shoulder, applied after swing, with opposite sign per
     * side.
     */
    private static final double ARM_REST_ANGLE = Math.toRadians(4.0);
    /**
     * Arm boxes span x 4.35 to 7.35 on each side, so they are 3 units wide, matching the
     * 3-pixel-wide arm UV columns.
     */
    private static final double ARM_INNER_X = 4.35;
    private static final double ARM_OUTER_X = 7.35;

    /**
     * Volatile, so a skin, cape or held texture set from another thread is seen by the next draw;
     * each draw reads them at call time.
     */
    private volatile BufferedImage skin;
    private volatile CapeType cape = CapeType.NONE;
    private volatile BufferedImage heldItemTexture;
    /**
     * One lazily built darkened copy of the skin per shade level 0–255, indexed by shade; guarded
     * by its own monitor and cleared whenever the skin changes.
     */
    private final BufferedImage[] shadedSkins = new BufferedImage[256];
    /**
     * Shaded copies of cape and held-item textures, keyed by image identity rather than equals,
     * each with 256 shade slots.
     */
    private final Map<BufferedImage, BufferedImage[]> shadedExternalTextures = new IdentityHashMap<>();

    public SkinRenderer(BufferedImage skin) {
        this.skin = skin;
    }

    /**
     * Null is ignored, so the current skin stays. Clearing the cache after assigning makes the
     * next shaded lookup rebuild from the new image.
     */
    public void setSkin(BufferedImage nextSkin) {
        if (nextSkin == null) return;
        skin = nextSkin;
        synchronized (shadedSkins) {
            Arrays.fill(shadedSkins, null);
        }
    }

    /**
     * Null is normalised to NONE, so buildModel's cape checks never see a missing value.
     */
    public void setCape(CapeType nextCape) {
        cape = nextCape == null ? CapeType.NONE : nextCape;
    }

    public CapeType cape() {
        return cape;
    }

    public void setHeldItemTexture(BufferedImage texture) {
        heldItemTexture = texture;
    }

    /**
     * Neutral preview: facing forward, no limb swing, front side shown.
     */
    public void drawPlayerModel(Graphics2D g, int centerX, int topY, int scale) {
        drawPlayerModel(g, centerX, topY, scale, 0.0, 0.0, false, 0.0);
    }

    public void drawPlayerModel(
        Graphics2D g,
        int centerX,
        int topY,
        int scale,
        double mouseLookX,
        double mouseLookY,
        boolean showBack,
        double limbSwing
    ) {
        // Mouse offsets are clamped to [-1, 1]. The body turns by up to 0.34 rad, the head by up
        // to 0.52 rad, and pitch reaches up to 0.58 rad; showBack adds a half turn so the back
        // faces the viewer.
        double safeYaw = clamp(mouseLookX, -1.0, 1.0);
        double safePitch = clamp(mouseLookY, -1.0, 1.0);
        double modelYaw = safeYaw * 0.34 + (showBack ? Math.PI : 0.0);
        double headYaw = safeYaw * 0.52;
        double headPitch = safePitch * 0.58;
        // Perspective with the eye 60 units in front of the model; focal makes points on the z = 0
        // plane map one unit to scale pixels. Example with scale 4: height 128, focal 240, and the
        // head top (y=32, z=0) at depth 60 lands at modelCenterY − 16·240/60 = topY, with the feet
        // at topY + 128.
        double height = MODEL_HEIGHT_UNITS * scale;
        double camera = 60.0;
        double focal = height * camera / MODEL_HEIGHT_UNITS;
        double modelCenterY = topY + height * 0.5;
        List<ModelFace> faces = buildModel(headYaw, headPitch, limbSwing, 0.0, PlayerPose.STANDING, cape, null);
        // Rotation is about the vertical axis through (0,16,0), the model's mid-height, so turning
        // keeps it centred. Screen y is flipped because model y points up.
        drawModel(g, faces, (x, y, z) -> {
            Vec3 p = new Vec3(x, y, z);
            p = rotateY(p, new Vec3(0.0, 16.0, 0.0), modelYaw);
            double depth = camera - p.z();
            return new ProjectedPoint(
                centerX + p.x() * focal / depth,
                modelCenterY - (p.y() - 16.0) * focal / depth,
                depth
            );
        }, 0.0);
    }

    public void drawWorldPlayer(Graphics2D g, Player player, Projector projector) {
        drawWorldPlayer(g, player, 0.0, projector);
    }

    /**
     * actionSwing is a 0–1 progress value for the right arm's action; all other pose input is read
     * from the player.
     */
    public void drawWorldPlayer(Graphics2D g, Player player, double actionSwing, Projector projector) {
        double pitch = -Math.toRadians(player.pitchDegrees());
        double swing = Math.sin(player.bobPhase()) * player.movementAmount();
        double cameraYaw = Math.toRadians(player.yawDegrees());
        double bodyYaw = Math.toRadians(player.bodyYawDegrees());
        // The camera-to-body difference is wrapped to [-π, π] so a turn across the seam stays
        // short, negated into model rotation sign, and clamped to ±75°. Example: camera 100° and
        // body 0° give −100°, clamped to −75°.
        double headYaw = clamp(-wrapRadians(cameraYaw - bodyYaw), -MAX_HEAD_YAW, MAX_HEAD_YAW);
        // Right and forward vectors of the body on the ground plane, used to place model x and z
        // in the world.
        double rightX = Math.cos(bodyYaw);
        double rightZ = -Math.sin(bodyYaw);
        double forwardX = Math.sin(bodyYaw);
        double forwardZ = Math.cos(bodyYaw);
        double hurtShock = player.hurtShock();
        PlayerPose pose = player.pose();
        List<ModelFace> faces = buildModel(headYaw, pitch, swing, actionSwing, pose, cape, heldItemTexture);
        drawModel(g, faces, (x, y, z) -> {
            Vec3 point = new Vec3(x, y, z);
            // Lying rotates the whole figure a quarter turn about x around mid-height, then sets
            // its centre 0.56 above the player's y; sitting drops everything by 0.22.
            if (pose == PlayerPose.LYING) point = rotateX(point, new Vec3(0.0, 16.0, 0.0), -Math.PI / 2.0);
            double localX = point.x() * MODEL_UNIT_SCALE;
            double localY = pose == PlayerPose.LYING
                ? 0.56 + (point.y() - 16.0) * MODEL_UNIT_SCALE
                : point.y() * MODEL_UNIT_SCALE + (pose == PlayerPose.SITTING ? -0.22 : 0.0);
            double localZ = point.z() * MODEL_UNIT_SCALE;
            // Model +x goes along −right and model +z along forward. hurtShock pushes the figure
            // back along forward by 0.12 per unit and lifts it by 0.035 per unit of its magnitude.
            return projector.project(
                player.x() - localX * rightX + localZ * forwardX - forwardX * hurtShock * 0.12,
                player.y() + localY + Math.abs(hurtShock) * 0.035,
                player.z() - localX * rightZ + localZ * forwardZ - forwardZ * hurtShock * 0.12
            );
        }, player.hurtFlash());
    }

    /**
     * Uses the same pose and world placement as drawWorldPlayer but yields world-space triangles
     * instead of painting. The placement formulas are written out in both places and must change
     * together for the two paths to agree.
     */
    public void forEachWorldTriangle(Player player, double actionSwing, WorldTriangleConsumer consumer) {
        double pitch = -Math.toRadians(player.pitchDegrees());
        double swing = Math.sin(player.bobPhase()) * player.movementAmount();
        double cameraYaw = Math.toRadians(player.yawDegrees());
        double bodyYaw = Math.toRadians(player.bodyYawDegrees());
        double headYaw = clamp(-wrapRadians(cameraYaw - bodyYaw), -MAX_HEAD_YAW, MAX_HEAD_YAW);
        double rightX = Math.cos(bodyYaw);
        double rightZ = -Math.sin(bodyYaw);
        double forwardX = Math.sin(bodyYaw);
        double forwardZ = Math.cos(bodyYaw);
        double hurtShock = player.hurtShock();
        PlayerPose pose = player.pose();
        List<ModelFace> faces = buildModel(headYaw, pitch, swing, actionSwing, pose, cape, heldItemTexture);
        for (ModelFace face : faces) {
            Vec3[] points = new Vec3[4];
            for (int i = 0; i < points.length; i++) {
                Vec3 point = face.points[i];
                if (pose == PlayerPose.LYING) point = rotateX(point, new Vec3(0.0, 16.0, 0.0), -Math.PI / 2.0);
                double localX = point.x() * MODEL_UNIT_SCALE;
                double localY = pose == PlayerPose.LYING
                    ? 0.56 + (point.y() - 16.0) * MODEL_UNIT_SCALE
                    : point.y() * MODEL_UNIT_SCALE + (pose == PlayerPose.SITTING ? -0.22 : 0.0);
                double localZ = point.z() * MODEL_UNIT_SCALE;
                points[i] = new Vec3(
                    player.x() - localX * rightX + localZ * forwardX - forwardX * hurtShock * 0.12,
                    player.y() + localY + Math.abs(hurtShock) * 0.035,
                    player.z() - localX * rightZ + localZ * forwardZ - forwardZ * hurtShock * 0.12
                );
            }
            // Corner UVs are in texture pixels: corner 0 gets the rect's lower-left, 1
            // lower-right, 2 upper-right and 3 upper-left, because face corners run from low to
            // high model y while image rows grow downward.
            double[] u = {face.uv.x, face.uv.x + face.uv.width, face.uv.x + face.uv.width, face.uv.x};
            double[] v = {face.uv.y + face.uv.height, face.uv.y + face.uv.height, face.uv.y, face.uv.y};
            // A null face texture means the skin. Shade and hurtFlash are passed through for the
            // consumer to apply, not baked into the texture.
            BufferedImage texture = face.texture == null ? skin : face.texture;
            // Each quad is split along its 0–2 diagonal into two triangles that share those
            // corners.
            emitTriangle(consumer, points, u, v, 0, 1, 2, texture, face.shade, player.hurtFlash());
            emitTriangle(consumer, points, u, v, 0, 2, 3, texture, face.shade, player.hurtFlash());
        }
    }

    private static void emitTriangle(
        WorldTriangleConsumer consumer,
        Vec3[] points,
        double[] u,
        double[] v,
        int a,
        int b,
        int c,
        BufferedImage texture,
        int shade,
        double hurtFlash
    ) {
        consumer.accept(new WorldTriangle(
            points[a], points[b], points[c],
            u[a], v[a], u[b], v[b], u[c], v[c],
            texture, shade, hurtFlash
        ));
    }

    /**
     * Draws a screen-space arm in the lower right, independent of the 3D model: a sheared
     * parallelogram for the side and a rectangle for the front, both textured from the skin.
     */
    public void drawFirstPersonArm(Graphics2D g, int width, int height, double bobPhase, double movementAmount, double swingAmount) {
        double walkX = Math.sin(bobPhase) * movementAmount * 10.0;
        double walkY = Math.abs(Math.cos(bobPhase)) * movementAmount * 8.0;
        // attack rises from 0 to 1 at swingAmount 0.5 and falls back to 0 at 1; values above 1 are
        // held at 1, which gives 0.
        double attack = Math.sin(Math.min(1.0, swingAmount) * Math.PI);
        // Sizes scale with window height but have floors. Example at height 1080: size 270, length
        // round(399.6) = 400, offset 90.
        int size = Math.max(168, height / 4);
        int length = Math.max(245, (int) Math.round(size * 1.48));
        int offset = Math.max(44, size / 3);
        Graphics2D arm = (Graphics2D) g.create();
        arm.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        arm.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        // The origin sits below and left of the bottom-right corner, so most of the arm is
        // off-screen. Walking bobs it, and the attack moves it up-left and turns it further
        // anticlockwise.
        arm.translate(width - 150 + walkX - attack * 92.0, height + 78 + walkY + attack * 72.0);
        arm.rotate(Math.toRadians(-27.0 - attack * 34.0));
        // The side face starts at the front rectangle's right edge and slopes down by offset as it
        // goes right, giving an apparent depth of offset pixels.
        Polygon side = new Polygon(
            new int[] {size, size + offset, size + offset, size},
            new int[] {-length, -length + offset, offset, 0},
            4
        );
        // The base layer is drawn first and the overlay layer over it, so transparent overlay
        // pixels show the base.
        drawFirstPersonArmSide(arm, side, size, length, offset, 40, 20, 4, 12);
        drawFirstPersonArmSide(arm, side, size, length, offset, 40, 36, 4, 12);
        // The front face uses the 3×12 column beside the side column, drawn upside down so the
        // source's last row sits at the arm's far, upper end.
        drawSkinRegionFlippedVertically(arm, 0, -length, size, length, 44, 20, 3, 12);
        drawSkinRegionFlippedVertically(arm, 0, -length, size, length, 44, 36, 3, 12);
        // Translucent dark outlines mark the edges of both faces.
        arm.setColor(new Color(18, 18, 18, 115));
        arm.drawPolygon(side);
        arm.drawRect(0, -length, size, length);
        arm.dispose();
    }

    /**
     * Maps a sourceWidth×sourceHeight skin column onto the sheared side polygon. u runs across
     * from x=width to width+depth while moving down by the same step, and v runs upward from y=0
     * to y=−length, flipping the source; the clip hides the rest of the skin image.
     */
    private void drawFirstPersonArmSide(
        Graphics2D g,
        Polygon shape,
        int width,
        int length,
        int depth,
        int sourceX,
        int sourceY,
        int sourceWidth,
        int sourceHeight
    ) {
        if (skin == null) {
            g.setColor(new Color(180, 132, 95));
            g.fillPolygon(shape);
            return;
        }
        // Solves x = a·u + e and y = a·u + d·v + f so that (sourceX, sourceY) lands at (width, 0)
        // and (sourceX, sourceY+sourceHeight) lands at (width, −length). Example: depth 90 and
        // sourceWidth 4 give a = 22.5 pixels per texel, both across and in the downward slope.
        double a = (double) depth / sourceWidth;
        double d = (double) (-length) / sourceHeight;
        double e = width - a * sourceX;
        double f = -a * sourceX - d * sourceY;
        Graphics2D skinGraphics = (Graphics2D) g.create();
        skinGraphics.clip(shape);
        skinGraphics.drawImage(skin, new AffineTransform(a, a, 0.0, d, e, f), null);
        skinGraphics.dispose();
    }

    /**
     * Painter's algorithm: project every quad, drop any quad with a corner at depth 0.08 or less,
     * then draw from farthest to nearest by mean corner depth. No facing test is made; ordering
     * alone decides what shows.
     */
    private void drawModel(Graphics2D g, List<ModelFace> source, Projector projector, double hurtFlash) {
        List<ProjectedFace> faces = new ArrayList<>(source.size());
        for (ModelFace face : source) {
            ProjectedPoint[] projected = new ProjectedPoint[4];
            double depth = 0.0;
            boolean visible = true;
            for (int i = 0; i < projected.length; i++) {
                projected[i] = projector.project(face.points[i].x(), face.points[i].y(), face.points[i].z());
                // A quad with any corner at or behind this limit is dropped whole rather than
                // clipped.
                if (projected[i].depth <= 0.08) {
                    visible = false;
                    break;
                }
                depth += projected[i].depth;
            }
            // The mean of the four corner depths is the sort key.
            if (visible) faces.add(new ProjectedFace(projected, face.uv, face.shade, depth * 0.25, face.texture));
        }
        // Largest depth comes first, so nearer faces paint over farther ones. List.sort is stable,
        // so equal depths keep buildModel's order, with overlays after base boxes.
        faces.sort(Comparator.comparingDouble(ProjectedFace::depth).reversed());

        Graphics2D model = (Graphics2D) g.create();
        // Nearest-neighbour sampling keeps the skin's texels sharp when scaled up.
        model.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        model.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        for (ProjectedFace face : faces) drawTexturedFace(model, face, hurtFlash);
        model.dispose();
    }

    /**
     * Uses the same corner UV layout and diagonal split as forEachWorldTriangle, so both paths
     * texture a quad identically.
     */
    private void drawTexturedFace(Graphics2D g, ProjectedFace face, double hurtFlash) {
        ProjectedPoint[] q = face.points;
        double[] u = {face.uv.x, face.uv.x + face.uv.width, face.uv.x + face.uv.width, face.uv.x};
        double[] v = {face.uv.y + face.uv.height, face.uv.y + face.uv.height, face.uv.y, face.uv.y};
        drawTexturedTriangle(g, q, u, v, 0, 1, 2, face.shade, hurtFlash, face.texture);
        drawTexturedTriangle(g, q, u, v, 0, 2, 3, face.shade, hurtFlash, face.texture);
    }

    private void drawTexturedTriangle(
        Graphics2D g,
        ProjectedPoint[] q,
        double[] u,
        double[] v,
        int a,
        int b,
        int c,
        int shade,
        double hurtFlash,
        BufferedImage texture
    ) {
        // The clip uses rounded pixel corners, while the texture map uses the exact projected
        // coordinates.
        int[] xs = {(int) Math.round(q[a].x), (int) Math.round(q[b].x), (int) Math.round(q[c].x)};
        int[] ys = {(int) Math.round(q[a].y), (int) Math.round(q[b].y), (int) Math.round(q[c].y)};
        Polygon triangle = new Polygon(xs, ys, 3);
        Graphics2D g2 = (Graphics2D) g.create();
        g2.clip(triangle);
        // Picks a pre-darkened image, so shading costs no per-pixel work at draw time. With no
        // skin loaded the image is null, and the triangle is filled with a flat tan colour
        // darkened by the same factor.
        BufferedImage image = texture == null ? skinWithShade(shade) : externalTextureWithShade(texture, shade);
        if (image != null) {
            AffineTransform transform = triangleTransform(
                u[a], v[a], u[b], v[b], u[c], v[c],
                q[a].x, q[a].y, q[b].x, q[b].y, q[c].x, q[c].y
            );
            // The whole image is drawn through the UV-to-screen map, and the clip limits it to
            // this triangle.
            g2.drawImage(image, transform, null);
        } else {
            int light = 255 - shade;
            g2.setColor(new Color(180 * light / 255, 132 * light / 255, 95 * light / 255));
            g2.fillPolygon(triangle);
        }
        // Red tint over the triangle, with alpha up to 150 at hurtFlash 1; values above 1 count as
        // 1.
        if (hurtFlash > 0.0) {
            int alpha = (int) Math.round(150.0 * Math.max(0.0, Math.min(1.0, hurtFlash)));
            g2.setColor(new Color(235, 42, 47, alpha));
            g2.fillPolygon(triangle);
        }
        g2.dispose();
    }

    /**
     * Solves by Cramer's rule for the affine map taking three texture points to three screen
     * points, x = a·u + b·v + c and y = d·u + e·v + f. Example: (0,0), (1,0), (0,1) mapped to
     * (10,20), (14,20), (10,26) gives a=4, b=0, c=10, d=0, e=6, f=20.
     */
    private static AffineTransform triangleTransform(
        double u0,
        double v0,
        double u1,
        double v1,
        double u2,
        double v2,
        double x0,
        double y0,
        double x1,
        double y1,
        double x2,
        double y2
    ) {
        // Twice the signed area of the UV triangle; when the three UVs are collinear it is zero
        // and every coefficient becomes non-finite.
        double denominator = u0 * (v1 - v2) + u1 * (v2 - v0) + u2 * (v0 - v1);
        double a = (x0 * (v1 - v2) + x1 * (v2 - v0) + x2 * (v0 - v1)) / denominator;
        double b = (x0 * (u2 - u1) + x1 * (u0 - u2) + x2 * (u1 - u0)) / denominator;
        double c = (x0 * (u1 * v2 - u2 * v1) + x1 * (u2 * v0 - u0 * v2) + x2 * (u0 * v1 - u1 * v0)) / denominator;
        double d = (y0 * (v1 - v2) + y1 * (v2 - v0) + y2 * (v0 - v1)) / denominator;
        double e = (y0 * (u2 - u1) + y1 * (u0 - u2) + y2 * (u1 - u0)) / denominator;
        double f = (y0 * (u1 * v2 - u2 * v1) + y1 * (u2 * v0 - u0 * v2) + y2 * (u0 * v1 - u1 * v0)) / denominator;
        // AffineTransform's constructor takes m00, m10, m01, m11, m02, m12, hence the a, d, b, e,
        // c, f order.
        return new AffineTransform(a, d, b, e, c, f);
    }

    /**
     * Builds every quad already posed, in model units with feet at y=0, head top at y=32 and +z
     * toward the front. Six base boxes come first, then the cape and held item, then six slightly
     * larger overlay boxes for the skin's outer layer.
     */
    private static List<ModelFace> buildModel(
        double headYaw,
        double headPitch,
        double swing,
        double actionSwing,
        PlayerPose pose,
        CapeType cape,
        BufferedImage heldItemTexture
    ) {
        List<ModelFace> faces = new ArrayList<>(72);
        // limb scales the walk swing for arms and legs. action peaks at 1.65 rad when actionSwing
        // is 0.5 and is 0 at 0 and 1.
        double limb = swing * 0.55;
        double action = Math.sin(clamp(actionSwing, 0.0, 1.0) * Math.PI) * 1.65;
        PartTransform identity = point -> point;
        // The head pitches and then yaws about the neck point (0,24,0), so its base stays at the
        // top of the body.
        PartTransform head = point -> rotateY(rotateX(point, new Vec3(0.0, 24.0, 0.0), headPitch), new Vec3(0.0, 24.0, 0.0), headYaw);
        Vec3 rightShoulder = new Vec3(-5.85, 24.0, 0.0);
        Vec3 leftShoulder = new Vec3(5.85, 24.0, 0.0);
        // Arms swing about x at their shoulders, then tilt outward by ARM_REST_ANGLE about z. The
        // right arm swings opposite the left and adds the action swing, and each leg swings
        // opposite the arm on its side.
        PartTransform rightArm = point -> rotateZ(rotateX(point, rightShoulder, -limb - action), rightShoulder, -ARM_REST_ANGLE);
        PartTransform leftArm = point -> rotateZ(rotateX(point, leftShoulder, limb), leftShoulder, ARM_REST_ANGLE);
        // Sitting sets both legs to a quarter turn about the hips at y=12 and ignores walk swing.
        double rightLegAngle = pose == PlayerPose.SITTING ? -Math.PI / 2.0 : limb;
        double leftLegAngle = pose == PlayerPose.SITTING ? -Math.PI / 2.0 : -limb;
        PartTransform rightLeg = point -> rotateX(point, new Vec3(-2.0, 12.0, 0.0), rightLegAngle);
        PartTransform leftLeg = point -> rotateX(point, new Vec3(2.0, 12.0, 0.0), leftLegAngle);

        addCuboid(faces, -4.0, 24.0, -4.0, 4.0, 32.0, 4.0, headUv(), head);
        addCuboid(faces, -4.0, 12.0, -2.0, 4.0, 24.0, 2.0, bodyUv(), identity);
        addCuboid(faces, -ARM_OUTER_X, 12.0, -2.0, -ARM_INNER_X, 24.0, 2.0, rightArmUv(), rightArm);
        addCuboid(faces, ARM_INNER_X, 12.0, -2.0, ARM_OUTER_X, 24.0, 2.0, leftArmUv(), leftArm);
        addCuboid(faces, -4.0, 0.0, -2.0, 0.0, 12.0, 2.0, rightLegUv(), rightLeg);
        addCuboid(faces, 0.0, 0.0, -2.0, 4.0, 12.0, 2.0, leftLegUv(), leftLeg);

        // A cape is added only when its type is not NONE and it has a texture.
        if (cape != null && cape != CapeType.NONE && cape.texture() != null) {
            addCape(faces, cape.texture(), swing, actionSwing);
        }
        if (heldItemTexture != null) {
            // The held item is a box below and in front of the right arm's lower end, moved by
            // rightArm so it follows the arm's swing and action.
            addTexturedCuboid(faces, -7.25, 7.6, 1.5, -4.0, 10.85, 4.75, heldItemTexture, rightArm);
        }

        // Overlay boxes grow by 0.15 on each side (0.25 for the head), so they sit just outside
        // the base boxes and sort nearer.
        double outside = 0.15;
        double sleeve = 0.15;
        addCuboid(faces, -4.25, 23.75, -4.25, 4.25, 32.25, 4.25, headOverlayUv(), head);
        addCuboid(faces, -4.0 - outside, 12.0 - outside, -2.0 - sleeve, 4.0 + outside, 24.0 + outside, 2.0 + sleeve, bodyOverlayUv(), identity);
        addCuboid(faces, -ARM_OUTER_X - outside, 12.0 - outside, -2.0 - sleeve, -ARM_INNER_X + outside, 24.0 + outside, 2.0 + sleeve, rightArmOverlayUv(), rightArm);
        addCuboid(faces, ARM_INNER_X - outside, 12.0 - outside, -2.0 - sleeve, ARM_OUTER_X + outside, 24.0 + outside, 2.0 + sleeve, leftArmOverlayUv(), leftArm);
        addCuboid(faces, -4.0 - outside, 0.0 - outside, -2.0 - sleeve, 0.0 + outside, 12.0 + outside, 2.0 + sleeve, rightLegOverlayUv(), rightLeg);
        addCuboid(faces, 0.0 - outside, 0.0 - outside, -2.0 - sleeve, 4.0 + outside, 12.0 + outside, 2.0 + sleeve, leftLegOverlayUv(), leftLeg);
        return faces;
    }

    /**
     * Builds a thin slab hanging behind the body from y=23.45 down to 7.30. wave, capped at 2.40,
     * pushes the bottom edge further back with walking and action. Example: swing 0.8 with no
     * action gives wave 1.32, so the bottom front sits at z = −4.80.
     */
    private static void addCape(List<ModelFace> faces, BufferedImage texture, double swing, double actionSwing) {
        double wave = Math.min(2.40, Math.abs(swing) * 1.65 + Math.sin(clamp(actionSwing, 0.0, 1.0) * Math.PI) * 0.55);
        double topFront = -2.78;
        double topBack = -3.06;
        double bottomFront = -3.48 - wave;
        double bottomBack = -3.78 - wave;
        Vec3[] p = {
            new Vec3(-5.0, 7.30, bottomFront),
            new Vec3(5.0, 7.30, bottomFront),
            new Vec3(5.0, 23.45, topFront),
            new Vec3(-5.0, 23.45, topFront),
            new Vec3(-5.0, 7.30, bottomBack),
            new Vec3(5.0, 7.30, bottomBack),
            new Vec3(5.0, 23.45, topBack),
            new Vec3(-5.0, 23.45, topBack)
        };
        // Every side of the cape and of the held item uses the whole texture image.
        UvRect uv = new UvRect(0, 0, texture.getWidth(), texture.getHeight());
        faces.add(texturedFace(p, uv, 8, texture, 4, 5, 6, 7));
        faces.add(texturedFace(p, uv, 26, texture, 1, 0, 3, 2));
        faces.add(texturedFace(p, uv, 22, texture, 5, 1, 2, 6));
        faces.add(texturedFace(p, uv, 30, texture, 0, 4, 7, 3));
        faces.add(texturedFace(p, uv, 4, texture, 7, 6, 2, 3));
        faces.add(texturedFace(p, uv, 38, texture, 0, 1, 5, 4));
    }

    private static void addTexturedCuboid(
        List<ModelFace> faces,
        double minX,
        double minY,
        double minZ,
        double maxX,
        double maxY,
        double maxZ,
        BufferedImage texture,
        PartTransform transform
    ) {
        Vec3[] p = {
            transform.apply(new Vec3(minX, minY, minZ)),
            transform.apply(new Vec3(maxX, minY, minZ)),
            transform.apply(new Vec3(maxX, maxY, minZ)),
            transform.apply(new Vec3(minX, maxY, minZ)),
            transform.apply(new Vec3(minX, minY, maxZ)),
            transform.apply(new Vec3(maxX, minY, maxZ)),
            transform.apply(new Vec3(maxX, maxY, maxZ)),
            transform.apply(new Vec3(minX, maxY, maxZ))
        };
        UvRect uv = new UvRect(0, 0, texture.getWidth(), texture.getHeight());
        faces.add(texturedFace(p, uv, 8, texture, 4, 5, 6, 7));
        faces.add(texturedFace(p, uv, 30, texture, 1, 0, 3, 2));
        faces.add(texturedFace(p, uv, 18, texture, 5, 1, 2, 6));
        faces.add(texturedFace(p, uv, 26, texture, 0, 4, 7, 3));
        faces.add(texturedFace(p, uv, 0, texture, 7, 6, 2, 3));
        faces.add(texturedFace(p, uv, 40, texture, 0, 1, 5, 4));
    }

    /**
     * Corners 0–3 form the min-z face and 4–7 the max-z face, each running min x/min y, max x/min
     * y, max x/max y, min x/max y. The transform is applied to the corners before the faces are
     * picked.
     */
    private static void addCuboid(
        List<ModelFace> faces,
        double minX,
        double minY,
        double minZ,
        double maxX,
        double maxY,
        double maxZ,
        UvBox uv,
        PartTransform transform
    ) {
        Vec3[] p = {
            transform.apply(new Vec3(minX, minY, minZ)),
            transform.apply(new Vec3(maxX, minY, minZ)),
            transform.apply(new Vec3(maxX, maxY, minZ)),
            transform.apply(new Vec3(minX, maxY, minZ)),
            transform.apply(new Vec3(minX, minY, maxZ)),
            transform.apply(new Vec3(maxX, minY, maxZ)),
            transform.apply(new Vec3(maxX, maxY, maxZ)),
            transform.apply(new Vec3(minX, maxY, maxZ))
        };
        // Shade is the darkening amount per side: top 0, front 8, left 18, right 26, back 30 and
        // bottom 40, which gives a fixed apparent light direction.
        faces.add(face(p, uv.front, 8, 4, 5, 6, 7));
        faces.add(face(p, uv.back, 30, 1, 0, 3, 2));
        faces.add(face(p, uv.left, 18, 5, 1, 2, 6));
        faces.add(face(p, uv.right, 26, 0, 4, 7, 3));
        faces.add(face(p, uv.top, 0, 7, 6, 2, 3));
        faces.add(face(p, uv.bottom, 40, 0, 1, 5, 4));
    }

    /**
     * A null texture marks the face as drawn from the skin.
     */
    private static ModelFace face(Vec3[] p, UvRect uv, int shade, int a, int b, int c, int d) {
        return new ModelFace(new Vec3[] {p[a], p[b], p[c], p[d]}, uv, shade, null);
    }

    private static ModelFace texturedFace(Vec3[] p, UvRect uv, int shade, BufferedImage texture, int a, int b, int c, int d) {
        return new ModelFace(new Vec3[] {p[a], p[b], p[c], p[d]}, uv, shade, texture);
    }

    /**
     * Rects are in skin pixels, given in UvBox order: top, bottom, right, front, left, back.
     */
    private static UvBox headUv() {
        return new UvBox(new UvRect(8, 0, 8, 8), new UvRect(16, 0, 8, 8), new UvRect(0, 8, 8, 8), new UvRect(8, 8, 8, 8), new UvRect(16, 8, 8, 8), new UvRect(24, 8, 8, 8));
    }

    private static UvBox bodyUv() {
        return new UvBox(new UvRect(20, 16, 8, 4), new UvRect(28, 16, 8, 4), new UvRect(16, 20, 4, 12), new UvRect(20, 20, 8, 12), new UvRect(28, 20, 4, 12), new UvRect(32, 20, 8, 12));
    }

    private static UvBox rightArmUv() {
        return slimArmUv(40, 16);
    }

    private static UvBox rightLegUv() {
        return limbUv(0, 16);
    }

    private static UvBox leftArmUv() {
        return slimArmUv(32, 48);
    }

    private static UvBox leftLegUv() {
        return limbUv(16, 48);
    }

    /**
     * Box unwrap for a 4×4×12 limb: top and bottom sit on the first row, with right, front, left
     * and back side by side below them.
     */
    private static UvBox limbUv(int x, int y) {
        return new UvBox(new UvRect(x + 4, y, 4, 4), new UvRect(x + 8, y, 4, 4), new UvRect(x, y + 4, 4, 12), new UvRect(x + 4, y + 4, 4, 12), new UvRect(x + 8, y + 4, 4, 12), new UvRect(x + 12, y + 4, 4, 12));
    }

    /**
     * Same unwrap for a 3-wide limb: top, bottom, front and back are 3 pixels wide, while the
     * sides stay 4.
     */
    private static UvBox slimArmUv(int x, int y) {
        return new UvBox(new UvRect(x + 4, y, 3, 4), new UvRect(x + 7, y, 3, 4), new UvRect(x, y + 4, 4, 12), new UvRect(x + 4, y + 4, 3, 12), new UvRect(x + 7, y + 4, 4, 12), new UvRect(x + 11, y + 4, 3, 12));
    }

    /**
     * Overlay rects are the base rects shifted 32 pixels right for the head and 16 down for the
     * body; arms and legs use their own origins.
     */
    private static UvBox headOverlayUv() {
        return offsetUv(headUv(), 32, 0);
    }

    private static UvBox bodyOverlayUv() {
        return offsetUv(bodyUv(), 0, 16);
    }

    private static UvBox rightArmOverlayUv() {
        return slimArmUv(40, 32);
    }

    private static UvBox leftArmOverlayUv() {
        return slimArmUv(48, 48);
    }

    private static UvBox rightLegOverlayUv() {
        return limbUv(0, 32);
    }

    private static UvBox leftLegOverlayUv() {
        return limbUv(0, 48);
    }

    /**
     * Shifts each rect and keeps the UvBox field order.
     */
    private static UvBox offsetUv(UvBox box, int dx, int dy) {
        return new UvBox(
            offsetUv(box.top, dx, dy),
            offsetUv(box.bottom, dx, dy),
            offsetUv(box.right, dx, dy),
            offsetUv(box.front, dx, dy),
            offsetUv(box.left, dx, dy),
            offsetUv(box.back, dx, dy)
        );
    }

    private static UvRect offsetUv(UvRect face, int dx, int dy) {
        return new UvRect(face.x + dx, face.y + dy, face.width, face.height);
    }

    private void drawSkinRegion(Graphics2D g, int x, int y, int width, int height, int sourceX, int sourceY, int sourceWidth, int sourceHeight) {
        if (skin == null) {
            g.setColor(new Color(180, 132, 95));
            g.fillRect(x, y, width, height);
        } else {
            g.drawImage(skin, x, y, x + width, y + height, sourceX, sourceY, sourceX + sourceWidth, sourceY + sourceHeight, null);
        }
    }

    /**
     * Source rows are swapped, so the region is drawn upside down; without a skin a flat tan
     * rectangle is drawn instead.
     */
    private void drawSkinRegionFlippedVertically(Graphics2D g, int x, int y, int width, int height, int sourceX, int sourceY, int sourceWidth, int sourceHeight) {
        if (skin == null) {
            g.setColor(new Color(180, 132, 95));
            g.fillRect(x, y, width, height);
        } else {
            g.drawImage(skin, x, y, x + width, y + height, sourceX, sourceY + sourceHeight, sourceX + sourceWidth, sourceY, null);
        }
    }

    /**
     * Builds and caches a copy of the skin with each RGB channel scaled by (255 − shade)/255 using
     * integer division, keeping alpha. Example: shade 40 turns a channel of 200 into 200·215/255 =
     * 168.
     */
    private BufferedImage skinWithShade(int shade) {
        // Shade 0 or a missing skin returns the skin itself, possibly null, which the caller
        // treats as no texture.
        if (shade <= 0 || skin == null) return skin;
        // The whole build runs under the lock, so two threads never build the same level at once.
        synchronized (shadedSkins) {
            BufferedImage existing = shadedSkins[shade];
            if (existing != null) return existing;
            BufferedImage source = skin;
            int width = source.getWidth();
            int height = source.getHeight();
            int[] pixels = source.getRGB(0, 0, width, height, null, 0, width);
            int light = 255 - shade;
            for (int i = 0; i < pixels.length; i++) {
                int argb = pixels[i];
                int a = argb >>> 24;
                int r = ((argb >> 16) & 0xFF) * light / 255;
                int gg = ((argb >> 8) & 0xFF) * light / 255;
                int b = (argb & 0xFF) * light / 255;
                pixels[i] = (a << 24) | (r << 16) | (gg << 8) | b;
            }
            BufferedImage shaded = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            shaded.setRGB(0, 0, width, height, pixels, 0, width);
            shadedSkins[shade] = shaded;
            return shaded;
        }
    }

    /**
     * Same darkening as skinWithShade, cached per source image and per shade.
     */
    private BufferedImage externalTextureWithShade(BufferedImage source, int shade) {
        if (source == null || shade <= 0) return source;
        // Shade is capped at 255 before it indexes the 256-slot array.
        int safeShade = Math.max(0, Math.min(255, shade));
        synchronized (shadedExternalTextures) {
            BufferedImage[] cache = shadedExternalTextures.computeIfAbsent(source, ignored -> new BufferedImage[256]);
            BufferedImage existing = cache[safeShade];
            if (existing != null) return existing;
            int width = source.getWidth();
            int height = source.getHeight();
            int[] pixels = source.getRGB(0, 0, width, height, null, 0, width);
            int light = 255 - safeShade;
            for (int i = 0; i < pixels.length; i++) {
                int argb = pixels[i];
                int a = argb >>> 24;
                int r = ((argb >> 16) & 0xFF) * light / 255;
                int gg = ((argb >> 8) & 0xFF) * light / 255;
                int b = (argb & 0xFF) * light / 255;
                pixels[i] = (a << 24) | (r << 16) | (gg << 8) | b;
            }
            BufferedImage shaded = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            shaded.setRGB(0, 0, width, height, pixels, 0, width);
            cache[safeShade] = shaded;
            return shaded;
        }
    }

    /**
     * Rotation about an x-parallel axis through pivot; a positive angle turns +y toward +z.
     * Example: (0,28,0) about (0,24,0) by π/2 becomes (0,24,4).
     */
    private static Vec3 rotateX(Vec3 point, Vec3 pivot, double angle) {
        double y = point.y() - pivot.y();
        double z = point.z() - pivot.z();
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        return new Vec3(point.x(), pivot.y() + y * cos - z * sin, pivot.z() + y * sin + z * cos);
    }

    /**
     * Rotation about a y-parallel axis through pivot; a positive angle turns +z toward +x.
     */
    private static Vec3 rotateY(Vec3 point, Vec3 pivot, double angle) {
        double x = point.x() - pivot.x();
        double z = point.z() - pivot.z();
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        return new Vec3(pivot.x() + x * cos + z * sin, point.y(), pivot.z() - x * sin + z * cos);
    }

    /**
     * Rotation about a z-parallel axis through pivot; a positive angle turns +x toward +y.
     */
    private static Vec3 rotateZ(Vec3 point, Vec3 pivot, double angle) {
        double x = point.x() - pivot.x();
        double y = point.y() - pivot.y();
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        return new Vec3(pivot.x() + x * cos - y * sin, pivot.y() + x * sin + y * cos, point.z());
    }

    /**
     * Reduces an angle to [-π, π]. Java's % keeps the dividend's sign, so one correction is
     * enough. Example: 3π/2 becomes −π/2, and −3π/2 becomes π/2.
     */
    private static double wrapRadians(double angle) {
        double wrapped = angle % (Math.PI * 2.0);
        if (wrapped > Math.PI) wrapped -= Math.PI * 2.0;
        else if (wrapped < -Math.PI) wrapped += Math.PI * 2.0;
        return wrapped;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Maps a model-space point to a screen point. Depth must grow away from the viewer, because
     * drawModel culls at 0.08 and sorts by it.
     */
    @FunctionalInterface
    public interface Projector {
        ProjectedPoint project(double x, double y, double z);
    }

    public record ProjectedPoint(double x, double y, double depth) {
    }

    @FunctionalInterface
    public interface WorldTriangleConsumer {
        void accept(WorldTriangle triangle);
    }

    /**
     * World-space corners with texture coordinates in pixels of texture; shade and hurtFlash are
     * left for the consumer to apply.
     */
    public record WorldTriangle(
        Vec3 first,
        Vec3 second,
        Vec3 third,
        double firstU,
        double firstV,
        double secondU,
        double secondV,
        double thirdU,
        double thirdV,
        BufferedImage texture,
        int shade,
        double hurtFlash
    ) {
    }

    /**
     * Poses a model-space point for one body part; it is applied to box corners before faces are
     * formed.
     */
    @FunctionalInterface
    private interface PartTransform {
        Vec3 apply(Vec3 point);
    }

    /**
     * A posed quad in model units; a null texture means the skin.
     */
    private record ModelFace(Vec3[] points, UvRect uv, int shade, BufferedImage texture) {
    }

    /**
     * A projected quad carrying its mean corner depth for sorting.
     */
    private record ProjectedFace(ProjectedPoint[] points, UvRect uv, int shade, double depth, BufferedImage texture) {
    }

    /**
     * A texture rectangle in pixels, measured from its top-left corner.
     */
    private record UvRect(int x, int y, int width, int height) {
    }

    private record UvBox(UvRect top, UvRect bottom, UvRect right, UvRect front, UvRect left, UvRect back) {
    }
}
