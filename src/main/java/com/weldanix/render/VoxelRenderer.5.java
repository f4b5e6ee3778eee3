package com.weldanix.render;

import com.weldanix.world.BlockFace;
import com.weldanix.world.BlockType;
import com.weldanix.world.ChunkMeshSnapshot;
import com.weldanix.world.ElectricEndpoint;
import java.util.List;

/**
 * Shape builders here append quads to a caller's list; shape sizes are fractions of a block added
 * to integer block coordinates.
 */
public final class VoxelRenderer {

    /**
     * One rendered quad. points holds four corners as 12 doubles in x, y, z order, as built by
     * quad. Because it is a record with array components, equality compares the arrays by
     * reference.
     */
    private record MeshFace(
        double[] points,
        double centerX,
        double centerY,
        double centerZ,
        BlockFace face,
        BlockType block,
        int skyLight,
        int blockLight,
        int[] texture,
        double[] textureCoordinates,
        int directSunlight
    ) {
    }

    private record FaceMaterial(BlockType block, int skyLight, int blockLight) {
    }

    /**
     * Position of a matching cable block, with X and Z in snapshot-local space and an absolute Y.
     */
    private record CableNeighbor(int localX, int y, int localZ) {
    }

    /**
     * Two crossed stave boxes give the barrel a rough round outline, with dark lids at both ends.
     */
    private void addBarrelFaces(List<MeshFace> faces, FaceMaterial material, int x, int y, int z) {
        FaceMaterial wood = furnitureMaterial(material, BlockType.PLANKS);
        FaceMaterial darkWood = furnitureMaterial(material, BlockType.LOG);
        FaceMaterial hoops = furnitureMaterial(material, BlockType.GRAY_WOOL);
        addBoxFaces(faces, wood, x + 0.22, y + 0.06, z + 0.12, x + 0.78, y + 0.94, z + 0.88);
        addBoxFaces(faces, wood, x + 0.12, y + 0.06, z + 0.22, x + 0.88, y + 0.94, z + 0.78);
        addBoxFaces(faces, darkWood, x + 0.18, y + 0.03, z + 0.18, x + 0.82, y + 0.11, z + 0.82);
        addBoxFaces(faces, darkWood, x + 0.18, y + 0.89, z + 0.18, x + 0.82, y + 0.97, z + 0.82);
        // Hoops start 0.10 from the edge against the staves' 0.12, so they stand 0.02 proud of the
        // staves; each band is 0.07 tall.
        for (double bandY : new double[]{0.20, 0.72}) {
            addBoxFaces(faces, hoops, x + 0.10, y + bandY, z + 0.19, x + 0.90, y + bandY + 0.07, z + 0.81);
            addBoxFaces(faces, hoops, x + 0.19, y + bandY, z + 0.10, x + 0.81, y + bandY + 0.07, z + 0.90);
        }
        // Dark vertical strips on the two Z sides sit just outside the 0.12 to 0.88 stave span.
        addBoxFaces(faces, darkWood, x + 0.47, y + 0.10, z + 0.08, x + 0.53, y + 0.89, z + 0.14);
        addBoxFaces(faces, darkWood, x + 0.47, y + 0.10, z + 0.86, x + 0.53, y + 0.89, z + 0.92);
    }

    /**
     * Measurements start at the block center and reach 1.48 along the length and 1.16 up, so the
     * cart extends past its own block.
     */
    private void addBrokenCartFaces(List<MeshFace> faces, FaceMaterial material, int x, int y, int z, boolean alongX) {
        FaceMaterial wood = furnitureMaterial(material, BlockType.PLANKS);
        FaceMaterial darkWood = furnitureMaterial(material, BlockType.LOG);
        FaceMaterial wheel = furnitureMaterial(material, BlockType.BROWN_WOOL);
        FaceMaterial chest = furnitureMaterial(material, BlockType.CHEST);
        FaceMaterial latch = furnitureMaterial(material, BlockType.YELLOW_WOOL);

        addOrientedCartBox(faces, wood, x, y, z, alongX, -0.72, 0.72, 0.40, 0.60, -0.42, 0.42);
        addOrientedCartBox(faces, darkWood, x, y, z, alongX, -0.76, 0.76, 0.58, 0.78, -0.47, -0.37);
        addOrientedCartBox(faces, darkWood, x, y, z, alongX, -0.76, 0.76, 0.58, 0.78, 0.37, 0.47);

        addOrientedCartBox(faces, darkWood, x, y, z, alongX, -0.50, -0.40, 0.31, 0.43, -0.61, 0.61);
        addOrientedCartBox(faces, darkWood, x, y, z, alongX, 0.38, 0.48, 0.31, 0.43, -0.61, 0.61);
        // Only three wheels are added; the corner at length 0.43, width 0.51 has none.
        addCartWheel(faces, wheel, x, y, z, alongX, -0.45, -0.51);
        addCartWheel(faces, wheel, x, y, z, alongX, -0.45, 0.51);
        addCartWheel(faces, wheel, x, y, z, alongX, 0.43, -0.51);

        addOrientedCartBox(faces, darkWood, x, y, z, alongX, 0.39, 0.47, 0.28, 0.36, 0.49, 0.74);
        addOrientedCartBox(faces, darkWood, x, y, z, alongX, 0.68, 1.48, 0.44, 0.53, -0.31, -0.21);
        addOrientedCartBox(faces, darkWood, x, y, z, alongX, 0.68, 1.08, 0.44, 0.53, 0.21, 0.31);
        addOrientedCartBox(faces, darkWood, x, y, z, alongX, 1.08, 1.31, 0.36, 0.45, 0.27, 0.37);
        // The dark lid slab overlaps the chest top by 0.05, and the latch sits on the
        // negative-width side.
        addOrientedCartBox(faces, chest, x, y, z, alongX, -0.65, -0.05, 0.60, 1.08, -0.32, 0.32);
        addOrientedCartBox(faces, darkWood, x, y, z, alongX, -0.67, -0.03, 1.03, 1.16, -0.34, 0.34);
        addOrientedCartBox(faces, latch, x, y, z, alongX, -0.36, -0.24, 0.78, 0.94, -0.36, -0.31);
    }

    /**
     * Both boxes are centered on height 0.35 and on the given length and width center. One is a
     * tall, narrow slab 0.11 thick, and the other is longer, lower and 0.13 thick.
     */
    private void addCartWheel(
        List<MeshFace> faces,
        FaceMaterial material,
        int x,
        int y,
        int z,
        boolean alongX,
        double lengthCenter,
        double widthCenter
    ) {
        addOrientedCartBox(
            faces,
            material,
            x, y, z,
            alongX,
            lengthCenter - 0.22,
            lengthCenter + 0.22,
            0.12,
            0.58,
            widthCenter - 0.055,
            widthCenter + 0.055
        );
        addOrientedCartBox(
            faces,
            material,
            x, y, z,
            alongX,
            lengthCenter - 0.29,
            lengthCenter + 0.29,
            0.25,
            0.45,
            widthCenter - 0.065,
            widthCenter + 0.065
        );
    }

    // Length and width are relative to the block center; when not along X they map onto Z and X.
    private void addOrientedCartBox(
        List<MeshFace> faces,
        FaceMaterial material,
        int x,
        int y,
        int z,
        boolean alongX,
        double minimumLength,
        double maximumLength,
        double minimumY,
        double maximumY,
        double minimumWidth,
        double maximumWidth
    ) {
        double centerX = x + 0.5;
        double centerZ = z + 0.5;
        if (alongX) {
            addBoxFaces(faces, material, centerX + minimumLength, y + minimumY, centerZ + minimumWidth,
                centerX + maximumLength, y + maximumY, centerZ + maximumWidth);
        } else {
            addBoxFaces(faces, material, centerX + minimumWidth, y + minimumY, centerZ + minimumLength,
                centerX + maximumWidth, y + maximumY, centerZ + maximumLength);
        }
    }

    /**
     * Connector positions from ElectricEndpoint are used as given, without adding x, y or z.
     */
    private void addElectricConnectorFaces(List<MeshFace> faces, FaceMaterial material, int x, int y, int z) {
        for (ElectricEndpoint connector : ElectricEndpoint.connectorsFor(material.block(), x, y, z)) {
            // This switch has no default, so a new connector kind will not compile until it is
            // given a color here.
            BlockType woolType = switch (connector.connector()) {
                case INPUT, INPUT_A, INPUT_B -> BlockType.RED_WOOL;
                case OUTPUT, OUTPUT_A, OUTPUT_B, OUTPUT_C -> BlockType.LIME_WOOL;
                case PASSTHROUGH -> BlockType.LIGHT_BLUE_WOOL;
                case ANCHOR, LEGACY -> BlockType.GRAY_WOOL;
            };
            FaceMaterial connectorMaterial = furnitureMaterial(material, woolType);
            // A source connector becomes a cube 0.136 wide, against 0.116 for the others.
            double radius = connector.connector().source() ? 0.068 : 0.058;
            addBoxFaces(faces, connectorMaterial,
                connector.x() - radius, connector.y() - radius, connector.z() - radius,
                connector.x() + radius, connector.y() + radius, connector.z() + radius);
        }
    }

    /**
     * The body is cut back 0.22 on the facing side, and the panel fills that gap while overlapping
     * the body by 0.01. The trim stands 0.01 to 0.02 proud of the panel. Facings other than the
     * four compass directions draw nothing, not even the body.
     */
    private void addPowerGeneratorFaces(List<MeshFace> faces, FaceMaterial material, int x, int y, int z) {
        FaceMaterial panel = furnitureMaterial(material, BlockType.BLACK_WOOL);
        FaceMaterial trim = furnitureMaterial(material, BlockType.YELLOW_WOOL);
        switch (material.block().powerGeneratorFacing()) {
            case NORTH -> {
                addBoxFaces(faces, material, x + 0.04, y + 0.02, z + 0.22, x + 0.96, y + 0.96, z + 0.96);
                addBoxFaces(faces, panel, x + 0.14, y + 0.14, z + 0.10, x + 0.86, y + 0.86, z + 0.23);
                addBoxFaces(faces, trim, x + 0.14, y + 0.82, z + 0.08, x + 0.86, y + 0.88, z + 0.24);
            }
            case SOUTH -> {
                addBoxFaces(faces, material, x + 0.04, y + 0.02, z + 0.04, x + 0.96, y + 0.96, z + 0.78);
                addBoxFaces(faces, panel, x + 0.14, y + 0.14, z + 0.77, x + 0.86, y + 0.86, z + 0.90);
                addBoxFaces(faces, trim, x + 0.14, y + 0.82, z + 0.76, x + 0.86, y + 0.88, z + 0.92);
            }
            case EAST -> {
                addBoxFaces(faces, material, x + 0.04, y + 0.02, z + 0.04, x + 0.78, y + 0.96, z + 0.96);
                addBoxFaces(faces, panel, x + 0.77, y + 0.14, z + 0.14, x + 0.90, y + 0.86, z + 0.86);
                addBoxFaces(faces, trim, x + 0.76, y + 0.82, z + 0.14, x + 0.92, y + 0.88, z + 0.86);
            }
            case WEST -> {
                addBoxFaces(faces, material, x + 0.22, y + 0.02, z + 0.04, x + 0.96, y + 0.96, z + 0.96);
                addBoxFaces(faces, panel, x + 0.10, y + 0.14, z + 0.14, x + 0.23, y + 0.86, z + 0.86);
                addBoxFaces(faces, trim, x + 0.08, y + 0.82, z + 0.14, x + 0.24, y + 0.88, z + 0.86);
            }
            default -> {
            }
        }
    }

    /**
     * The plate sits against the block side opposite the named face, and the lever reaches back
     * across the block. When on, the lever is lime and longer; when off, it is red and shorter.
     */
    private void addPowerSwitchFaces(List<MeshFace> faces, FaceMaterial material, int x, int y, int z) {
        FaceMaterial plate = furnitureMaterial(material, BlockType.GRAY_WOOL);
        FaceMaterial lever = furnitureMaterial(
            material,
            material.block().powerSwitchOn() ? BlockType.LIME_WOOL : BlockType.RED_WOOL
        );
        BlockFace attachmentFace = material.block().powerSwitchFace();
        switch (attachmentFace) {
            case TOP -> {
                addBoxFaces(faces, plate, x + 0.22, y + 0.02, z + 0.22, x + 0.78, y + 0.16, z + 0.78);
                // When on, the lever is 0.40 tall and starts above the plate top at 0.16. When
                // off, it is 0.26 tall and starts inside the plate.
                double minimumY = material.block().powerSwitchOn() ? y + 0.18 : y + 0.12;
                double maximumY = material.block().powerSwitchOn() ? y + 0.58 : y + 0.38;
                addBoxFaces(faces, lever, x + 0.43, minimumY, z + 0.43, x + 0.57, maximumY, z + 0.57);
            }
            case NORTH -> {
                addBoxFaces(faces, plate, x + 0.22, y + 0.20, z + 0.84, x + 0.78, y + 0.80, z + 0.98);
                // The lever reaches 0.32 from the plate when on and 0.20 when off; the other three
                // sides use the same split.
                double minimumZ = material.block().powerSwitchOn() ? z + 0.54 : z + 0.66;
                addBoxFaces(faces, lever, x + 0.43, y + 0.43, minimumZ, x + 0.57, y + 0.57, z + 0.86);
            }
            case SOUTH -> {
                addBoxFaces(faces, plate, x + 0.22, y + 0.20, z + 0.02, x + 0.78, y + 0.80, z + 0.16);
                double maximumZ = material.block().powerSwitchOn() ? z + 0.46 : z + 0.34;
                addBoxFaces(faces, lever, x + 0.43, y + 0.43, z + 0.14, x + 0.57, y + 0.57, maximumZ);
            }
            case EAST -> {
                addBoxFaces(faces, plate, x + 0.02, y + 0.20, z + 0.22, x + 0.16, y + 0.80, z + 0.78);
                double maximumX = material.block().powerSwitchOn() ? x + 0.46 : x + 0.34;
                addBoxFaces(faces, lever, x + 0.14, y + 0.43, z + 0.43, maximumX, y + 0.57, z + 0.57);
            }
            case WEST -> {
                addBoxFaces(faces, plate, x + 0.84, y + 0.20, z + 0.22, x + 0.98, y + 0.80, z + 0.78);
                double minimumX = material.block().powerSwitchOn() ? x + 0.54 : x + 0.66;
                addBoxFaces(faces, lever, minimumX, y + 0.43, z + 0.43, x + 0.86, y + 0.57, z + 0.57);
            }
            // Any other face, such as BOTTOM, draws nothing.
            default -> {
            }
        }
    }

    /**
     * Draws two parallel conductors, 0.29 to either side of the line axis at mid-height, with a
     * joint cube on each, then spans to neighbors.
     */
    private void addConnectedPowerLineFaces(
        ChunkMeshSnapshot snapshot,
        List<MeshFace> faces,
        FaceMaterial material,
        int localX,
        int y,
        int localZ,
        int worldX,
        int worldZ
    ) {
        boolean alongX = material.block() == BlockType.POWER_LINE_X;
        double centerX = worldX + 0.5;
        double centerY = y + 0.50;
        double centerZ = worldZ + 0.5;
        // Offsets are perpendicular to the line, so a line along X spreads its conductors in Z.
        double offsetX = alongX ? 0.0 : 0.29;
        double offsetZ = alongX ? 0.29 : 0.0;
        double jointRadius = 0.042;
        for (double side : new double[]{-1.0, 1.0}) {
            double cableX = centerX + offsetX * side;
            double cableZ = centerZ + offsetZ * side;
            addBoxFaces(
                faces,
                material,
                cableX - jointRadius,
                centerY - jointRadius,
                cableZ - jointRadius,
                cableX + jointRadius,
                centerY + jointRadius,
                cableZ + jointRadius
            );
        }

        // Same-type neighbors are searched only in the +1 direction, so each span between two line
        // blocks is emitted once, from the lower block. The neighbor's world position is this
        // block's world position plus the local delta.
        CableNeighbor forward = findCableNeighbor(snapshot, material.block(), localX, y, localZ, 1, false);
        if (forward != null) {
            addParallelCableSpan(
                faces,
                material,
                centerX,
                centerY,
                centerZ,
                worldX + (forward.localX() - localX) + 0.5,
                forward.y() + 0.50,
                worldZ + (forward.localZ() - localZ) + 0.5,
                offsetX,
                offsetZ,
                alongX
            );
        }
        // Crossarms are searched in both directions. Spans to them end at 0.84 of the crossarm's
        // height, against 0.50 on a line block.
        for (int direction : new int[]{-1, 1}) {
            CableNeighbor crossarm = findCableNeighbor(snapshot, material.block(), localX, y, localZ, direction, true);
            if (crossarm != null) {
                addParallelCableSpan(
                    faces,
                    material,
                    centerX,
                    centerY,
                    centerZ,
                    worldX + (crossarm.localX() - localX) + 0.5,
                    crossarm.y() + 0.84,
                    worldZ + (crossarm.localZ() - localZ) + 0.5,
                    offsetX,
                    offsetZ,
                    alongX
                );
            }
        }
    }

    // Picks the matching neighbor one step along the line, preferring small vertical, then lateral, offsets.
    private static CableNeighbor findCableNeighbor(
        ChunkMeshSnapshot snapshot,
        BlockType line,
        int localX,
        int y,
        int localZ,
        int direction,
        boolean crossarmOnly
    ) {
        boolean alongX = line == BlockType.POWER_LINE_X;
        BlockType expectedCrossarm = alongX ? BlockType.POWER_CROSSARM_Z : BlockType.POWER_CROSSARM_X;
        CableNeighbor best = null;
        int bestScore = Integer.MAX_VALUE;
        // Scans 5 heights by 3 lateral positions, one step along the line.
        for (int verticalOffset = -2; verticalOffset <= 2; verticalOffset++) {
            for (int lateralOffset = -1; lateralOffset <= 1; lateralOffset++) {
                int neighborX = alongX ? localX + direction : localX + lateralOffset;
                int neighborZ = alongX ? localZ + lateralOffset : localZ + direction;
                int neighborY = y + verticalOffset;
                BlockType neighbor = snapshot.getBlock(neighborX, neighborY, neighborZ);
                boolean matches = crossarmOnly ? neighbor == expectedCrossarm : neighbor == line;
                if (matches) {
                    // A lateral step costs 2 and a vertical step 3, so a same-height sideways
                    // match (2) beats one straight ahead a level up or down (3). The worst match,
                    // two levels and one across, scores 8.
                    int score = Math.abs(verticalOffset) * 3 + Math.abs(lateralOffset) * 2;
                    // Because the comparison is strict, the first of equal scores is kept, so
                    // lower heights win ties, then lower lateral offsets.
                    if (score < bestScore) {
                        best = new CableNeighbor(neighborX, neighborY, neighborZ);
                        bestScore = score;
                    }
                }
            }
        }
        // Null when none of the 15 cells matches.
        return best;
    }

    private void addParallelCableSpan(
        List<MeshFace> faces,
        FaceMaterial material,
        double startX,
        double startY,
        double startZ,
        double endX,
        double endY,
        double endZ,
        double offsetX,
        double offsetZ,
        boolean alongX
    ) {
        for (double side : new double[]{-1.0, 1.0}) {
            addCablePrism(
                faces,
                material,
                startX + offsetX * side,
                startY,
                startZ + offsetZ * side,
                endX + offsetX * side,
                endY,
                endZ + offsetZ * side,
                alongX,
                0.034
            );
        }
    }

    /**
     * Emits only the four long sides of a square tube; both ends are left open.
     */
    private void addCablePrism(
        List<MeshFace> faces,
        FaceMaterial material,
        double startX,
        double startY,
        double startZ,
        double endX,
        double endY,
        double endZ,
        boolean alongX,
        double radius
    ) {
        double directionX = endX - startX;
        double directionY = endY - startY;
        double directionZ = endZ - startZ;
        double length = Math.sqrt(directionX * directionX + directionY * directionY + directionZ * directionZ);
        // Endpoints closer than 0.001 produce nothing, which avoids dividing by a zero length.
        if (length < 0.001) {
            return;
        }
        directionX /= length;
        directionY /= length;
        directionZ /= length;

        // Build a frame perpendicular to the cable: a horizontal side vector and an up vector.
        double horizontalLength = Math.max(0.001, Math.hypot(directionX, directionZ));
        // The hypot floor of 0.001 keeps this division finite when the cable is vertical.
        double sideX = -directionZ / horizontalLength;
        double sideZ = directionX / horizontalLength;
        // up is perpendicular to both the cable and side, and has unit length whenever the cable
        // is not vertical: |up|² = dy² + h² = 1.
        double upX = -sideZ * directionY;
        double upY = horizontalLength;
        double upZ = sideX * directionY;

        double[][] start = cableCorners(startX, startY, startZ, sideX, sideZ, upX, upY, upZ, radius);
        double[][] end = cableCorners(endX, endY, endZ, sideX, sideZ, upX, upY, upZ, radius);
        // Face labels follow the line axis, not the cable's actual slope or heading.
        BlockFace sideFace = alongX ? BlockFace.NORTH : BlockFace.EAST;
        BlockFace oppositeFace = alongX ? BlockFace.SOUTH : BlockFace.WEST;
        faces.add(createMeshFace(quad(start[1], end[1], end[2], start[2]), sideFace, material));
        faces.add(createMeshFace(quad(start[0], start[3], end[3], end[0]), oppositeFace, material));
        faces.add(createMeshFace(quad(start[3], start[2], end[2], end[3]), BlockFace.TOP, material));
        faces.add(createMeshFace(quad(start[0], end[0], end[1], start[1]), BlockFace.BOTTOM, material));
    }

    /**
     * Corners go around the cross-section as -side-up, +side-up, +side+up, -side+up, so index
     * pairs 1–2, 3–0, 2–3 and 0–1 are the four edges used by addCablePrism.
     */
    private static double[][] cableCorners(
        double x,
        double y,
        double z,
        double sideX,
        double sideZ,
        double upX,
        double upY,
        double upZ,
        double radius
    ) {
        return new double[][] {
            {
                x - sideX * radius - upX * radius,
                y - upY * radius,
                z - sideZ * radius - upZ * radius
            },
            {
                x + sideX * radius - upX * radius,
                y - upY * radius,
                z + sideZ * radius - upZ * radius
            },
            {
                x + sideX * radius + upX * radius,
                y + upY * radius,
                z + sideZ * radius + upZ * radius
            },
            {
                x - sideX * radius + upX * radius,
                y + upY * radius,
                z - sideZ * radius + upZ * radius
            }
        };
    }

    /**
     * Vertices are kept in argument order, so the caller's order sets the face winding.
     */
    private static double[] quad(double[] first, double[] second, double[] third, double[] fourth) {
        return new double[] {
            first[0], first[1], first[2],
            second[0], second[1], second[2],
            third[0], third[1], third[2],
            fourth[0], fourth[1], fourth[2]
        };
    }
}
