package com.weldanix.render;

import com.weldanix.world.BlockFace;
import com.weldanix.world.BlockType;
import com.weldanix.world.DoorFacing;
import com.weldanix.world.ElectricEndpoint;
import com.weldanix.world.ElectricWire;
import com.weldanix.world.World;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Renders faces both into GPU vertex arrays and through a software projection path. The clip and
 * projection scratch arrays are instance fields reused on every face, so one instance must not
 * rasterize from two threads at once.
 */
public final class VoxelRenderer {
    private final TexturePack texturePack;
    /**
     * Eight slots hold the at most five points left after near-plane clipping of a quad.
     */
    private final double[] clipInputX = new double[8];
    private final double[] clipInputY = new double[8];
    private final double[] clipInputDepth = new double[8];
    private final double[] clipInputU = new double[8];
    private final double[] clipInputV = new double[8];
    private final double[] clipOutputX = new double[8];
    private final double[] clipOutputY = new double[8];
    private final double[] clipOutputDepth = new double[8];
    private final double[] clipOutputU = new double[8];
    private final double[] clipOutputV = new double[8];
    private final int[] projectedX = new int[8];
    private final int[] projectedY = new int[8];
    private final double[] projectedDepth = new double[8];
    private final double[] projectedU = new double[8];
    private final double[] projectedV = new double[8];
    private int[] skyRowColors;
    private int bufferHeight;

    public record GpuMeshData(float[] opaqueVertices, int[][] opaqueTextures, float[] translucentVertices, int[][] translucentTextures) {
        private static final GpuMeshData EMPTY = new GpuMeshData(new float[0], new int[0][], new float[0], new int[0][]);
    }

    private record GpuWindTurbine(int x, int y, int z, DoorFacing facing) {
    }

    /**
     * points holds four x, y, z corners, twelve doubles. A negative directSunlight means the value
     * is resolved later, and a null texture means the pack's texture for block and face is used.
     */
    private record MeshFace(double[] points, double centerX, double centerY, double centerZ, BlockFace face, BlockType block, int skyLight, int blockLight, int[] texture, double[] textureCoordinates, int directSunlight) {
    }

    private record FaceMaterial(BlockType block, int skyLight, int blockLight) {
    }

    private record DaylightProfile(double ambientLight, double directSunlight, int skyTopColor, int horizonColor, int sunColor, int moonColor) {
    }

    private void addWindTurbineBladeFaces(World world, List<MeshFace> faces, GpuWindTurbine turbine, double animationTime) {
        // Light is sampled three blocks up, near the hub at y + 3.08.
        int skyLight = world.skyLightAt(turbine.x, turbine.y + 3, turbine.z);
        int blockLight = world.blockLightAt(turbine.x, turbine.y + 3, turbine.z);
        FaceMaterial blade = cachedFaceMaterial(BlockType.WHITE_WOOL, skyLight, blockLight);
        FaceMaterial hub = cachedFaceMaterial(BlockType.LIGHT_GRAY_WOOL, skyLight, blockLight);
        double centerX = turbine.x + 0.5;
        double centerY = turbine.y + 3.08;
        double centerZ = turbine.z + 0.5;
        // Shifts the rotor 0.24 off the block centre along the facing axis. The switch expression
        // must cover every DoorFacing value.
        double faceOffset = switch (turbine.facing) {
            case NORTH, EAST -> -0.24;
            case SOUTH, WEST -> 0.24;
        };
        if (turbine.facing == DoorFacing.NORTH || turbine.facing == DoorFacing.SOUTH) {
            centerZ += faceOffset;
        } else {
            centerX += faceOffset;
        }
        // Offsets the rotation phase by position so neighbouring turbines do not spin in step.
        // Example: x = 10, z = 4 adds (130 + 28) * 0.03 = 4.74 radians.
        double phase = animationTime * 1.65 + (turbine.x * 13 + turbine.z * 7) * 0.03;
        for (int bladeIndex = 0; bladeIndex < 4; bladeIndex++) {
            double angle = phase + bladeIndex * Math.PI * 0.5;
            double inner = 0.13;
            double outer = 0.98;
            double horizontal = Math.cos(angle);
            double vertical = Math.sin(angle);
            // North- and south-facing rotors turn in the X-Y plane; east- and west-facing rotors
            // turn in the Z-Y plane.
            if (turbine.facing == DoorFacing.NORTH || turbine.facing == DoorFacing.SOUTH) {
                addCablePrism(faces, blade,
                        centerX + horizontal * inner, centerY + vertical * inner, centerZ,
                        centerX + horizontal * outer, centerY + vertical * outer, centerZ,
                        true, 0.075);
            } else {
                addCablePrism(faces, blade,
                        centerX, centerY + vertical * inner, centerZ + horizontal * inner,
                        centerX, centerY + vertical * outer, centerZ + horizontal * outer,
                        false, 0.075);
            }
        }
        addBoxFaces(faces, hub,
                centerX - 0.14, centerY - 0.14, centerZ - 0.14,
                centerX + 0.14, centerY + 0.14, centerZ + 0.14);
    }

    private void addElectricWireFaces(World world, List<ElectricWire> electricWires, List<MeshFace> faces,
                                      double viewerX, double viewerY, double viewerZ, double maximumDistanceSquared) {
        // The immutable empty set is only used when editing visualization is off, and endpoints
        // are only added while it is on. The LinkedHashSet merges endpoints shared by several
        // wires, according to their equals, so each gets one globe, drawn in first-seen order.
        Set<ElectricEndpoint> visibleEndpoints = world.electricityEditVisualization() ? new LinkedHashSet<>() : Set.of();
        for (ElectricWire wire : electricWires) {
            // Culls by the wire's nearest point, not its endpoints, so a long wire passing close
            // to the viewer is kept even when both ends are far away.
            if (pointSegmentDistanceSquared(viewerX, viewerY, viewerZ,
                    wire.start().x(), wire.start().y(), wire.start().z(),
                    wire.end().x(), wire.end().y(), wire.end().z()) > maximumDistanceSquared) {
                continue;
            }

            double middleX = (wire.start().x() + wire.end().x()) * 0.5;
            double middleY = (wire.start().y() + wire.end().y()) * 0.5;
            double middleZ = (wire.start().z() + wire.end().z()) * 0.5;

            boolean highlightedWire = world.electricityEditVisualization()
                    && wire.id() == world.highlightedElectricWireId();
            // Long.MAX_VALUE is a reserved id. That wire is always yellow and thicker, and never
            // gets edit globes or endpoints.
            BlockType texture = wire.id() == Long.MAX_VALUE
                    ? BlockType.YELLOW_WOOL
                    : highlightedWire ? BlockType.LIGHT_BLUE_WOOL : BlockType.BLACK_WOOL;
            // Light is sampled at the block holding the wire's midpoint; floor keeps negative
            // coordinates in the right block.
            FaceMaterial material = cachedFaceMaterial(texture,
                    world.skyLightAt((int) Math.floor(middleX), (int) Math.floor(middleY), (int) Math.floor(middleZ)),
                    world.blockLightAt((int) Math.floor(middleX), (int) Math.floor(middleY), (int) Math.floor(middleZ)));
            addCablePrism(faces, material,
                    wire.start().x(), wire.start().y(), wire.start().z(),
                    wire.end().x(), wire.end().y(), wire.end().z(),
                    Math.abs(wire.end().x() - wire.start().x()) >= Math.abs(wire.end().z() - wire.start().z()),
                    wire.id() == Long.MAX_VALUE ? 0.022 : highlightedWire ? 0.026 : 0.016);

            if (world.electricityEditVisualization() && wire.id() != Long.MAX_VALUE) {
                visibleEndpoints.add(wire.start());
                visibleEndpoints.add(wire.end());
                boolean highlighted = highlightedWire;
                addWireEditGlobe(faces, middleX, middleY, middleZ, highlighted ? 0.17 : 0.11, highlighted);
                if (highlighted) {
                    addWireEditGlobe(faces, wire.start().x(), wire.start().y(), wire.start().z(), 0.13, true);
                    addWireEditGlobe(faces, wire.end().x(), wire.end().y(), wire.end().z(), 0.13, true);
                }
            }
        }
        if (world.electricityEditVisualization()) {
            for (ElectricEndpoint endpoint : visibleEndpoints) {
                addWireEditGlobe(faces, endpoint.x(), endpoint.y(), endpoint.z(), 0.075, false);
            }
        }
    }

    private void addWireEditGlobe(List<MeshFace> faces, double centerX, double centerY, double centerZ,
                                  double radius, boolean highlighted) {
        // Fixed light values make globes look the same wherever they are placed.
        FaceMaterial material = cachedFaceMaterial(
                highlighted ? BlockType.YELLOW_WOOL : BlockType.LIGHT_BLUE_WOOL, 15, 31);
        // The six points form an octahedron of eight triangles around the centre.
        double[] top = {centerX, centerY + radius, centerZ};
        double[] bottom = {centerX, centerY - radius, centerZ};
        double[] north = {centerX, centerY, centerZ - radius};
        double[] south = {centerX, centerY, centerZ + radius};
        double[] east = {centerX + radius, centerY, centerZ};
        double[] west = {centerX - radius, centerY, centerZ};
        addTriangleFace(faces, top, east, north, BlockFace.TOP, material);
        addTriangleFace(faces, top, south, east, BlockFace.TOP, material);
        addTriangleFace(faces, top, west, south, BlockFace.TOP, material);
        addTriangleFace(faces, top, north, west, BlockFace.TOP, material);
        addTriangleFace(faces, bottom, north, east, BlockFace.BOTTOM, material);
        addTriangleFace(faces, bottom, east, south, BlockFace.BOTTOM, material);
        addTriangleFace(faces, bottom, south, west, BlockFace.BOTTOM, material);
        addTriangleFace(faces, bottom, west, north, BlockFace.BOTTOM, material);
    }

    private void addTriangleFace(List<MeshFace> faces, double[] first, double[] second, double[] third,
                                 BlockFace face, FaceMaterial material) {
        // The third point is repeated so the triangle fits the four-point face layout.
        faces.add(createMeshFace(new double[] {
                first[0], first[1], first[2],
                second[0], second[1], second[2],
                third[0], third[1], third[2],
                third[0], third[1], third[2]
        }, face, material));
    }

    /**
     * Squared distance from a point to a segment. Clamping the parameter to [0, 1] measures to the
     * segment rather than the infinite line. Example: point (0,1,0) and segment (-1,0,0)-(1,0,0)
     * give parameter 0.5 and distance² 1. A segment shorter than about 3e-5 is treated as its
     * start point, which avoids dividing by a near-zero length.
     */
    private static double pointSegmentDistanceSquared(double pointX, double pointY, double pointZ,
                                                      double startX, double startY, double startZ,
                                                      double endX, double endY, double endZ) {
        double segmentX = endX - startX;
        double segmentY = endY - startY;
        double segmentZ = endZ - startZ;
        double lengthSquared = segmentX * segmentX + segmentY * segmentY + segmentZ * segmentZ;
        if (lengthSquared <= 0.000000001) {
            double dx = pointX - startX;
            double dy = pointY - startY;
            double dz = pointZ - startZ;
            return dx * dx + dy * dy + dz * dz;
        }

        double parameter = ((pointX - startX) * segmentX
                + (pointY - startY) * segmentY
                + (pointZ - startZ) * segmentZ) / lengthSquared;
        parameter = Math.max(0.0, Math.min(1.0, parameter));
        double dx = pointX - (startX + segmentX * parameter);
        double dy = pointY - (startY + segmentY * parameter);
        double dz = pointZ - (startZ + segmentZ * parameter);
        return dx * dx + dy * dy + dz * dz;
    }

    private GpuMeshData buildGpuMeshData(List<MeshFace> faces, ChunkMesh chunkMesh, boolean shadowsEnabled) {
        // Counting pass that sizes the output arrays exactly, so the fill loop below never grows
        // or overruns them.
        int opaqueFaces = 0;
        int translucentFaces = 0;
        for (MeshFace face : faces) {
            if (face.block.translucent()) {
                translucentFaces++;
            } else {
                opaqueFaces++;
            }
        }

        float[] opaqueVertices = new float[opaqueFaces * 6 * 8];
        // Two texture entries per face, one for each of its two triangles.
        int[][] opaqueTextures = new int[opaqueFaces * 2][];
        float[] translucentVertices = new float[translucentFaces * 6 * 8];
        int[][] translucentTextures = new int[translucentFaces * 2][];
        int opaqueVertexOffset = 0;
        int translucentVertexOffset = 0;
        int opaqueTextureOffset = 0;
        int translucentTextureOffset = 0;
        for (int faceIndex = 0; faceIndex < faces.size(); faceIndex++) {
            MeshFace face = faces.get(faceIndex);
            // A negative directSunlight on a face means it was not fixed when the face was made.
            // It is then read from chunkMesh by the face's index in the whole list, not its index
            // within the opaque or translucent bucket, so reordering faces changes which value
            // each face gets. Without a chunkMesh the face is fully sunlit (15).
            int directSunlight = face.directSunlight >= 0
                    ? face.directSunlight
                    : chunkMesh == null ? 15 : chunkMesh.sunlight(faceIndex, shadowsEnabled);
            int[] texture = face.texture == null ? texturePack.renderPixels(face.block, face.face) : face.texture;
            if (face.block.translucent()) {
                translucentVertexOffset = appendGpuFace(translucentVertices, translucentVertexOffset, face, directSunlight);
                translucentTextures[translucentTextureOffset++] = texture;
                translucentTextures[translucentTextureOffset++] = texture;
            } else {
                opaqueVertexOffset = appendGpuFace(opaqueVertices, opaqueVertexOffset, face, directSunlight);
                opaqueTextures[opaqueTextureOffset++] = texture;
                opaqueTextures[opaqueTextureOffset++] = texture;
            }
        }
        return new GpuMeshData(opaqueVertices, opaqueTextures, translucentVertices, translucentTextures);
    }

    private static int appendGpuFace(float[] vertices, int offset, MeshFace face, int directSunlight) {
        // Splits the quad into triangles 0-1-2 and 0-2-3. Each vertex takes 8 floats: x, y, z, u,
        // v, skyLight, blockLight, directSunlight. That gives 48 floats per face, matching the 6 *
        // 8 sizing in buildGpuMeshData.
        int[] indices = {0, 1, 2, 0, 2, 3};
        for (int point : indices) {
            int pointOffset = point * 3;
            double worldX = face.points[pointOffset];
            double worldY = face.points[pointOffset + 1];
            double worldZ = face.points[pointOffset + 2];
            vertices[offset++] = (float) worldX;
            vertices[offset++] = (float) worldY;
            vertices[offset++] = (float) worldZ;
            // Without explicit coordinates, UVs come from world position by face orientation. V is
            // negated Y so it grows downward on side faces. This mapping must stay the same as the
            // one in projectAndRasterizeFace, or the two render paths will tile textures
            // differently.
            if (face.textureCoordinates != null) {
                vertices[offset++] = (float) face.textureCoordinates[point * 2];
                vertices[offset++] = (float) face.textureCoordinates[point * 2 + 1];
            } else if (face.face == BlockFace.TOP || face.face == BlockFace.BOTTOM) {
                vertices[offset++] = (float) worldX;
                vertices[offset++] = (float) worldZ;
            } else if (face.face == BlockFace.NORTH || face.face == BlockFace.SOUTH) {
                vertices[offset++] = (float) worldX;
                vertices[offset++] = (float) -worldY;
            } else {
                vertices[offset++] = (float) worldZ;
                vertices[offset++] = (float) -worldY;
            }
            vertices[offset++] = face.skyLight;
            vertices[offset++] = face.blockLight;
            vertices[offset++] = directSunlight;
        }
        return offset;
    }

    private static float torchSeed(int x, int y, int z) {
        // The coordinates are widened to long before multiplying. The result is the low 16 bits
        // scaled into [0, 1], with both ends reachable.
        long hash = x * 73428767L ^ y * 912931L ^ z * 42317861L;
        hash ^= hash >>> 17;
        hash *= 3982152891L;
        hash ^= hash >>> 11;
        return (hash & 0xffffL) / 65535.0F;
    }

    private void renderFallingBlocks(World world, Camera camera, int width, int height,
                                     double fogDistance, double maxDistanceSquared,
                                     boolean underwater, DaylightProfile daylightProfile) {
        for (World.FallingBlockRender fallingBlock : world.fallingBlocks()) {
            double x = fallingBlock.blockX();
            double y = fallingBlock.y();
            double z = fallingBlock.blockZ();
            double centerX = x + 0.5;
            double centerY = y + 0.5;
            double centerZ = z + 0.5;
            double dx = camera.eye.x() - centerX;
            double dy = camera.eye.y() - centerY;
            double dz = camera.eye.z() - centerZ;
            if (dx * dx + dy * dy + dz * dz > maxDistanceSquared) {
                continue;
            }

            queueFallingFace(camera, width, height, fogDistance, underwater, daylightProfile,
                    fallingBlock.blockType(), BlockFace.TOP, new double[] {
                            x, y + 1.0, z,
                            x + 1.0, y + 1.0, z,
                            x + 1.0, y + 1.0, z + 1.0,
                            x, y + 1.0, z + 1.0
                    });
            queueFallingFace(camera, width, height, fogDistance, underwater, daylightProfile,
                    fallingBlock.blockType(), BlockFace.BOTTOM, new double[] {
                            x, y, z + 1.0,
                            x + 1.0, y, z + 1.0,
                            x + 1.0, y, z,
                            x, y, z
                    });
            queueFallingFace(camera, width, height, fogDistance, underwater, daylightProfile,
                    fallingBlock.blockType(), BlockFace.NORTH, new double[] {
                            x + 1.0, y, z,
                            x + 1.0, y + 1.0, z,
                            x, y + 1.0, z,
                            x, y, z
                    });
            queueFallingFace(camera, width, height, fogDistance, underwater, daylightProfile,
                    fallingBlock.blockType(), BlockFace.SOUTH, new double[] {
                            x, y, z + 1.0,
                            x, y + 1.0, z + 1.0,
                            x + 1.0, y + 1.0, z + 1.0,
                            x + 1.0, y, z + 1.0
                    });
            queueFallingFace(camera, width, height, fogDistance, underwater, daylightProfile,
                    fallingBlock.blockType(), BlockFace.EAST, new double[] {
                            x + 1.0, y, z + 1.0,
                            x + 1.0, y + 1.0, z + 1.0,
                            x + 1.0, y + 1.0, z,
                            x + 1.0, y, z
                    });
            queueFallingFace(camera, width, height, fogDistance, underwater, daylightProfile,
                    fallingBlock.blockType(), BlockFace.WEST, new double[] {
                            x, y, z,
                            x, y + 1.0, z,
                            x, y + 1.0, z + 1.0,
                            x, y, z + 1.0
                    });
        }
    }

    private void queueFallingFace(Camera camera, int width, int height, double fogDistance, boolean underwater,
                                  DaylightProfile daylightProfile, BlockType block, BlockFace face,
                                  double[] points) {
        // Falling blocks use full sky light and no block light, and are passed full direct
        // sunlight, whatever their surroundings.
        MeshFace meshFace = createMeshFace(points, face, cachedFaceMaterial(block, 15, 0));
        double toCameraX = camera.eye.x() - meshFace.centerX;
        double toCameraY = camera.eye.y() - meshFace.centerY;
        double toCameraZ = camera.eye.z() - meshFace.centerZ;
        // Back-face culling: a face is drawn only when the camera is strictly in front of its
        // plane, measured from the face centre.
        if (normalDot(face, toCameraX, toCameraY, toCameraZ) <= 0.0) {
            return;
        }
        projectAndRasterizeFace(camera, meshFace, width, height, fogDistance, underwater, daylightProfile, 15);
    }

    private void projectAndRasterizeFace(Camera camera, MeshFace meshFace, int width, int height,
                                         double fogDistance, boolean underwater, DaylightProfile daylightProfile,
                                         int directSunlight) {
        double[] points = meshFace.points;
        for (int index = 0; index < 4; index++) {
            int pointIndex = index * 3;
            double worldX = points[pointIndex];
            double worldY = points[pointIndex + 1];
            double worldZ = points[pointIndex + 2];
            double relativeX = worldX - camera.eye.x();
            double relativeY = worldY - camera.eye.y();
            double relativeZ = worldZ - camera.eye.z();
            // The right axis uses no Y term, so this projection assumes the camera's right vector
            // is horizontal.
            clipInputX[index] = relativeX * camera.rightX + relativeZ * camera.rightZ;
            clipInputY[index] = relativeX * camera.upX + relativeY * camera.upY + relativeZ * camera.upZ;
            clipInputDepth[index] = relativeX * camera.forwardX + relativeY * camera.forwardY + relativeZ * camera.forwardZ;
            if (meshFace.face == BlockFace.TOP || meshFace.face == BlockFace.BOTTOM) {
                clipInputU[index] = worldX;
                clipInputV[index] = worldZ;
            } else if (meshFace.face == BlockFace.NORTH || meshFace.face == BlockFace.SOUTH) {
                clipInputU[index] = worldX;
                clipInputV[index] = -worldY;
            } else {
                clipInputU[index] = worldZ;
                clipInputV[index] = -worldY;
            }
        }

        // Clip the quad against the near plane at depth 0.08.
        int outputCount = 0;
        // Sutherland-Hodgman clipping against one plane: starting previousIndex at 3 makes the
        // first edge run from the last point back to point 0, so the quad is treated as closed.
        // Clipping four points against a single plane gives at most five, which fits the
        // eight-slot scratch arrays.
        int previousIndex = 3;
        boolean previousInside = clipInputDepth[previousIndex] >= 0.08;
        for (int currentIndex = 0; currentIndex < 4; currentIndex++) {
            boolean currentInside = clipInputDepth[currentIndex] >= 0.08;
            if (currentInside != previousInside) {
                // The inside flags differ, so the two depths lie on opposite sides of 0.08 and the
                // divisor is never zero. Example: previous depth 0.02 and current depth 0.5 give
                // amount = 0.06 / 0.48 = 0.125 of the way along the edge.
                double amount = (0.08 - clipInputDepth[previousIndex])
                        / (clipInputDepth[currentIndex] - clipInputDepth[previousIndex]);
                clipOutputX[outputCount] = clipInputX[previousIndex]
                        + (clipInputX[currentIndex] - clipInputX[previousIndex]) * amount;
                clipOutputY[outputCount] = clipInputY[previousIndex]
                        + (clipInputY[currentIndex] - clipInputY[previousIndex]) * amount;
                clipOutputDepth[outputCount] = 0.08;
                clipOutputU[outputCount] = clipInputU[previousIndex]
                        + (clipInputU[currentIndex] - clipInputU[previousIndex]) * amount;
                clipOutputV[outputCount] = clipInputV[previousIndex]
                        + (clipInputV[currentIndex] - clipInputV[previousIndex]) * amount;
                outputCount++;
            }
            if (currentInside) {
                clipOutputX[outputCount] = clipInputX[currentIndex];
                clipOutputY[outputCount] = clipInputY[currentIndex];
                clipOutputDepth[outputCount] = clipInputDepth[currentIndex];
                clipOutputU[outputCount] = clipInputU[currentIndex];
                clipOutputV[outputCount] = clipInputV[currentIndex];
                outputCount++;
            }
            previousIndex = currentIndex;
            previousInside = currentInside;
        }
        // A partial clip always keeps at least three points, so this only drops faces whose every
        // point lies behind the near plane.
        if (outputCount < 3) {
            return;
        }

        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        int screenYTotal = 0;
        double depthTotal = 0.0;
        for (int index = 0; index < outputCount; index++) {
            double depth = clipOutputDepth[index];
            // Every output depth is at least 0.08 after clipping, so this perspective division
            // cannot divide by zero or flip sign.
            int screenX = camera.centerX + (int) Math.round(clipOutputX[index] * camera.focal / depth);
            int screenY = camera.centerY - (int) Math.round(clipOutputY[index] * camera.focal / depth);
            projectedX[index] = screenX;
            projectedY[index] = screenY;
            projectedDepth[index] = depth;
            projectedU[index] = clipOutputU[index];
            projectedV[index] = clipOutputV[index];
            minX = Math.min(minX, screenX);
            maxX = Math.max(maxX, screenX);
            minY = Math.min(minY, screenY);
            maxY = Math.max(maxY, screenY);
            screenYTotal += screenY;
            depthTotal += depth;
        }
        int margin = 60;
        // Skips faces whose screen bounding box lies entirely more than 60 pixels outside the
        // viewport.
        if (maxX < -margin || minX > width + margin
                || maxY < -margin || minY > height + margin) {
            return;
        }

        int averageY = screenYTotal / outputCount;
        double averageDepth = depthTotal / outputCount;
        // The fog colour comes from the sky gradient row nearest the face's average screen row,
        // clamped to the buffer. This needs bufferHeight to be at least 1 and skyRowColors to hold
        // at least bufferHeight entries.
        int fogColor = underwater ? 0x174F73 : skyRowColors[Math.max(0, Math.min(bufferHeight - 1, averageY))];
        double fogStart = Math.max(1.0, fogDistance * 0.72);
        // Fog grows with the square of depth and is capped at 256. Example: fogDistance 100 gives
        // fogStart 72, and depth 36 gives 36² * 256 / 72² = 64. Because fogStart is clamped to at
        // least 1.0, this never divides by zero.
        int fog = Math.min(256, (int) (averageDepth * averageDepth * 256.0 / (fogStart * fogStart)));
        // Fans the clipped polygon out from vertex 0: four points make two triangles and five make
        // three. Every triangle gets the same shading, fog and flags.
        for (int vertex = 1; vertex < outputCount - 1; vertex++) {
            queueTriangle(
                    projectedX[0], projectedY[0], projectedDepth[0],
                    projectedU[0], projectedV[0],
                    projectedX[vertex], projectedY[vertex], projectedDepth[vertex],
                    projectedU[vertex], projectedV[vertex],
                    projectedX[vertex + 1], projectedY[vertex + 1], projectedDepth[vertex + 1],
                    projectedU[vertex + 1], projectedV[vertex + 1],
                    shadedTexture(texturePack.renderPixels(meshFace.block, meshFace.face),
                            lightingColor(meshFace.skyLight,
                                    Math.max(meshFace.blockLight,
                                    dynamicHeadlightBlockLight(meshFace.centerX, meshFace.centerY, meshFace.centerZ)),
                                    directSunlight, daylightProfile),
                            fogColor, fog),
                    meshFace.block.opaque(),
                    meshFace.block.translucent(),
                    !meshFace.block.isCrossPlant()
            );
        }
    }
}
