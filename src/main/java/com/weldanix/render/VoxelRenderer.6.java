package com.weldanix.render;

import com.weldanix.world.BlockFace;
import com.weldanix.world.BlockType;
import com.weldanix.world.DoorFacing;
import java.util.Arrays;
import java.util.List;

public final class VoxelRenderer {

    /**
     * Receives one merged rectangle: its corner in mask cells, its size, and the material every
     * covered cell shares.
     */
    @FunctionalInterface
    private interface QuadConsumer {
        void emit(int x, int y, int width, int height, FaceMaterial material);
    }

    /**
     * A torch light point in world coordinates, with a per-torch seed.
     */
    public record GpuTorch(double x, double y, double z, float seed) {
    }

    /**
     * One quad ready for drawing: four corners, their average as the center, and the block and
     * light it is drawn with.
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

    /**
     * Record equality over the block and both light values decides which mask cells mergeMask may
     * join.
     */
    private record FaceMaterial(BlockType block, int skyLight, int blockLight) {
    }

    /**
     * Builds furniture from axis-aligned boxes in local cell coordinates 0..1, written as if
     * facing SOUTH and then turned to the block's facing. A furniture type not listed here adds no
     * faces.
     */
    private void addFurnitureFaces(List<MeshFace> faces, FaceMaterial material, int x, int y, int z) {
        BlockType block = material.block;
        DoorFacing facing = block.furnitureFacing();
        FaceMaterial wood = furnitureMaterial(material, BlockType.JUNGLE_PLANKS);
        FaceMaterial darkWood = furnitureMaterial(material, BlockType.JUNGLE_LOG);
        FaceMaterial cushion = furnitureMaterial(material, BlockType.BLUE_WOOL);
        FaceMaterial metal = furnitureMaterial(material, BlockType.LIGHT_GRAY_WOOL);
        FaceMaterial darkMetal = furnitureMaterial(material, BlockType.GRAY_WOOL);
        FaceMaterial white = furnitureMaterial(material, BlockType.WHITE_WOOL);
        switch (block.furnitureType()) {
            case CHAIR:
                addFurnitureBox(faces, wood, x, y, z, facing, 0.12, 0.39, 0.13, 0.88, 0.50, 0.86);
                addFurnitureBox(faces, cushion, x, y, z, facing, 0.17, 0.49, 0.20, 0.83, 0.58, 0.80);
                addFurnitureBox(faces, wood, x, y, z, facing, 0.15, 0.00, 0.16, 0.28, 0.42, 0.29);
                addFurnitureBox(faces, wood, x, y, z, facing, 0.72, 0.00, 0.16, 0.85, 0.42, 0.29);
                addFurnitureBox(faces, wood, x, y, z, facing, 0.15, 0.00, 0.70, 0.28, 0.42, 0.83);
                addFurnitureBox(faces, wood, x, y, z, facing, 0.72, 0.00, 0.70, 0.85, 0.42, 0.83);
                addFurnitureBox(faces, wood, x, y, z, facing, 0.13, 0.46, 0.12, 0.27, 0.96, 0.24);
                addFurnitureBox(faces, wood, x, y, z, facing, 0.73, 0.46, 0.12, 0.87, 0.96, 0.24);
                addFurnitureBox(faces, cushion, x, y, z, facing, 0.25, 0.65, 0.13, 0.75, 0.90, 0.25);
                break;
            case COUCH:
                boolean secondary = block.isFurnitureSecondary();
                addFurnitureBox(faces, darkWood, x, y, z, facing, 0.10, 0.06, 0.14, 0.23, 0.32, 0.28);
                addFurnitureBox(faces, darkWood, x, y, z, facing, 0.77, 0.06, 0.14, 0.90, 0.32, 0.28);
                addFurnitureBox(faces, darkWood, x, y, z, facing, 0.10, 0.06, 0.72, 0.23, 0.32, 0.86);
                addFurnitureBox(faces, darkWood, x, y, z, facing, 0.77, 0.06, 0.72, 0.90, 0.32, 0.86);
                addFurnitureBox(faces, cushion, x, y, z, facing, 0.01, 0.27, 0.18, 0.99, 0.55, 0.91);
                addFurnitureBox(faces, cushion, x, y, z, facing, 0.01, 0.49, 0.08, 0.99, 0.96, 0.29);
                // The secondary cell puts its end cushion at local x 0.82..0.98 and the other cell
                // at 0.02..0.18. Both are then turned with the facing.
                if (secondary) {
                    addFurnitureBox(faces, cushion, x, y, z, facing, 0.82, 0.36, 0.10, 0.98, 0.76, 0.92);
                } else {
                    addFurnitureBox(faces, cushion, x, y, z, facing, 0.02, 0.36, 0.10, 0.18, 0.76, 0.92);
                }
                break;
            case TABLE:
                addFurnitureBox(faces, wood, x, y, z, facing, 0.03, 0.69, 0.03, 0.97, 0.84, 0.97);
                addFurnitureBox(faces, darkWood, x, y, z, facing, 0.09, 0.00, 0.09, 0.23, 0.72, 0.23);
                addFurnitureBox(faces, darkWood, x, y, z, facing, 0.77, 0.00, 0.09, 0.91, 0.72, 0.23);
                addFurnitureBox(faces, darkWood, x, y, z, facing, 0.09, 0.00, 0.77, 0.23, 0.72, 0.91);
                addFurnitureBox(faces, darkWood, x, y, z, facing, 0.77, 0.00, 0.77, 0.91, 0.72, 0.91);
                break;
            case SIDE_TABLE:
                addFurnitureBox(faces, wood, x, y, z, facing, 0.12, 0.62, 0.12, 0.88, 0.76, 0.88);
                addFurnitureBox(faces, darkWood, x, y, z, facing, 0.18, 0.00, 0.18, 0.31, 0.64, 0.31);
                addFurnitureBox(faces, darkWood, x, y, z, facing, 0.69, 0.00, 0.18, 0.82, 0.64, 0.31);
                addFurnitureBox(faces, darkWood, x, y, z, facing, 0.18, 0.00, 0.69, 0.31, 0.64, 0.82);
                addFurnitureBox(faces, darkWood, x, y, z, facing, 0.69, 0.00, 0.69, 0.82, 0.64, 0.82);
                break;
            case SINK:
                addFurnitureBox(faces, white, x, y, z, facing, 0.08, 0.00, 0.10, 0.92, 0.70, 0.90);
                addFurnitureBox(faces, metal, x, y, z, facing, 0.03, 0.68, 0.05, 0.97, 0.82, 0.95);
                addFurnitureBox(faces, darkMetal, x, y, z, facing, 0.22, 0.79, 0.23, 0.78, 0.83, 0.72);
                addFurnitureBox(faces, metal, x, y, z, facing, 0.45, 0.80, 0.13, 0.55, 0.99, 0.23);
                addFurnitureBox(faces, metal, x, y, z, facing, 0.45, 0.92, 0.20, 0.55, 1.00, 0.48);
                break;
            case FRIDGE:
                if (block.isFurnitureSecondary()) {
                    addFurnitureBox(faces, metal, x, y, z, facing, 0.08, 0.005, 0.08, 0.92, 0.98, 0.92);
                    addFurnitureBox(faces, darkMetal, x, y, z, facing, 0.72, 0.18, 0.91, 0.78, 0.78, 0.97);
                    addFurnitureBox(faces, white, x, y, z, facing, 0.13, 0.08, 0.915, 0.68, 0.90, 0.945);
                } else {
                    addFurnitureBox(faces, metal, x, y, z, facing, 0.08, 0.020, 0.08, 0.92, 0.995, 0.92);
                    addFurnitureBox(faces, darkMetal, x, y, z, facing, 0.09, 0.82, 0.91, 0.91, 0.87, 0.96);
                    addFurnitureBox(faces, darkMetal, x, y, z, facing, 0.72, 0.20, 0.91, 0.78, 0.68, 0.97);
                }
                break;
            case BED:
                // secondary was declared in the COUCH case. All cases share one switch block, so
                // this assigns the same variable, and it must be set here because the COUCH
                // assignment does not run for a bed.
                secondary = block.isFurnitureSecondary();
                addFurnitureBox(faces, wood, x, y, z, facing, 0.04, 0.10, 0.01, 0.96, 0.29, 0.99);
                addFurnitureBox(faces, white, x, y, z, facing, 0.08, 0.27, 0.01, 0.92, 0.44, 0.99);
                if (secondary) {
                    addFurnitureBox(faces, darkWood, x, y, z, facing, 0.07, 0.00, 0.80, 0.20, 0.27, 0.94);
                    addFurnitureBox(faces, darkWood, x, y, z, facing, 0.80, 0.00, 0.80, 0.93, 0.27, 0.94);
                    addFurnitureBox(faces, cushion, x, y, z, facing, 0.08, 0.43, 0.01, 0.92, 0.53, 0.94);
                } else {
                    addFurnitureBox(faces, darkWood, x, y, z, facing, 0.07, 0.00, 0.06, 0.20, 0.27, 0.19);
                    addFurnitureBox(faces, darkWood, x, y, z, facing, 0.80, 0.00, 0.06, 0.93, 0.27, 0.19);
                    addFurnitureBox(faces, white, x, y, z, facing, 0.13, 0.43, 0.08, 0.87, 0.56, 0.39);
                    addFurnitureBox(faces, cushion, x, y, z, facing, 0.08, 0.43, 0.40, 0.92, 0.53, 0.99);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Swaps in another block type for a furniture part but keeps the sky and block light of the
     * furniture's own cell, so every part is lit like that cell.
     */
    private static FaceMaterial furnitureMaterial(FaceMaterial source, BlockType block) {
        return cachedFaceMaterial(block, source.skyLight, source.blockLight);
    }

    private void addFurnitureBox(
            List<MeshFace> faces,
            FaceMaterial material,
            int x,
            int y,
            int z,
            DoorFacing facing,
            double localMinX,
            double minY,
            double localMinZ,
            double localMaxX,
            double maxY,
            double localMaxZ
    ) {
        // Only the horizontal footprint turns with the facing. minY and maxY are used as given, so
        // heights stay the same in every facing.
        double[] bounds = orientedFurnitureBounds(localMinX, localMinZ, localMaxX, localMaxZ, facing);
        addBoxFaces(
                faces,
                material,
                x + bounds[0],
                y + minY,
                z + bounds[1],
                x + bounds[2],
                y + maxY,
                z + bounds[3]
        );
    }

    /**
     * A turn can swap which side is the minimum, so all four corners are turned and the bounds are
     * rebuilt. Facing NORTH, local x 0.15..0.28 maps to 0.85..0.72 and comes back as 0.72..0.85.
     * Returns {minX, minZ, maxX, maxZ}, the order addFurnitureBox reads.
     */
    private static double[] orientedFurnitureBounds(
            double localMinX,
            double localMinZ,
            double localMaxX,
            double localMaxZ,
            DoorFacing facing
    ) {
        double[][] corners = {
                orientFurniturePoint(localMinX, localMinZ, facing),
                orientFurniturePoint(localMaxX, localMinZ, facing),
                orientFurniturePoint(localMinX, localMaxZ, facing),
                orientFurniturePoint(localMaxX, localMaxZ, facing)
        };
        double minX = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        for (double[] corner : corners) {
            minX = Math.min(minX, corner[0]);
            minZ = Math.min(minZ, corner[1]);
            maxX = Math.max(maxX, corner[0]);
            maxZ = Math.max(maxZ, corner[1]);
        }
        return new double[] {minX, minZ, maxX, maxZ};
    }

    /**
     * Maps a point of the unit cell, written as if the furniture faces SOUTH, into the cell for
     * the given facing. SOUTH keeps it, NORTH turns it half a turn, and EAST and WEST turn it a
     * quarter turn each way. For example, (0.15, 0.16) facing EAST becomes (0.16, 0.85). The
     * switch has no default, so a new DoorFacing constant will not compile here.
     */
    private static double[] orientFurniturePoint(double x, double z, DoorFacing facing) {
        return switch (facing) {
            case NORTH -> new double[] {1.0 - x, 1.0 - z};
            case SOUTH -> new double[] {x, z};
            case EAST -> new double[] {z, 1.0 - x};
            case WEST -> new double[] {1.0 - z, x};
        };
    }

    /**
     * Emits all six faces of the box with no culling against neighbours. North is the minZ side
     * and east the maxX side. Each face has a fixed corner order, and the bottom lists its corners
     * in the opposite turn to the top.
     */
    private void addBoxFaces(
            List<MeshFace> faces,
            FaceMaterial material,
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ
    ) {
        faces.add(createMeshFace(new double[]{
                minX, maxY, minZ,
                maxX, maxY, minZ,
                maxX, maxY, maxZ,
                minX, maxY, maxZ
        }, BlockFace.TOP, material));
        faces.add(createMeshFace(new double[]{
                minX, minY, maxZ,
                maxX, minY, maxZ,
                maxX, minY, minZ,
                minX, minY, minZ
        }, BlockFace.BOTTOM, material));
        faces.add(createMeshFace(new double[]{
                maxX, minY, minZ,
                maxX, maxY, minZ,
                minX, maxY, minZ,
                minX, minY, minZ
        }, BlockFace.NORTH, material));
        faces.add(createMeshFace(new double[]{
                minX, minY, maxZ,
                minX, maxY, maxZ,
                maxX, maxY, maxZ,
                maxX, minY, maxZ
        }, BlockFace.SOUTH, material));
        faces.add(createMeshFace(new double[]{
                maxX, minY, maxZ,
                maxX, maxY, maxZ,
                maxX, maxY, minZ,
                maxX, minY, minZ
        }, BlockFace.EAST, material));
        faces.add(createMeshFace(new double[]{
                minX, minY, minZ,
                minX, maxY, minZ,
                minX, maxY, maxZ,
                minX, minY, maxZ
        }, BlockFace.WEST, material));
    }

    /**
     * Door panels are 0.1875 thick. A closed panel sits in the middle of the cell and spans the
     * full cell along X when doorPanelAlongX is set, otherwise along Z. Along X it covers z +
     * 0.40625 to z + 0.59375. An open panel is pushed against one cell edge chosen by doorFacing.
     */
    private void addDoorFaces(List<MeshFace> faces, FaceMaterial material, int x, int y, int z) {
        BlockType block = material.block;
        double thickness = 0.1875;
        double half = thickness * 0.5;
        double minX;
        double maxX;
        double minZ;
        double maxZ;
        if (!block.doorOpen()) {
            minX = block.doorPanelAlongX() ? x : x + 0.5 - half;
            maxX = block.doorPanelAlongX() ? x + 1.0 : x + 0.5 + half;
            minZ = block.doorPanelAlongX() ? z + 0.5 - half : z;
            maxZ = block.doorPanelAlongX() ? z + 0.5 + half : z + 1.0;
        } else {
            DoorFacing facing = block.doorFacing();
            switch (facing) {
                case NORTH -> {
                    minX = x;
                    maxX = x + thickness;
                    minZ = z;
                    maxZ = z + 1.0;
                }
                case SOUTH -> {
                    minX = x + 1.0 - thickness;
                    maxX = x + 1.0;
                    minZ = z;
                    maxZ = z + 1.0;
                }
                case EAST -> {
                    minX = x;
                    maxX = x + 1.0;
                    minZ = z;
                    maxZ = z + thickness;
                }
                case WEST -> {
                    minX = x;
                    maxX = x + 1.0;
                    minZ = z + 1.0 - thickness;
                    maxZ = z + 1.0;
                }
                // Fails loudly for a facing that has no placement here.
                default -> throw new IllegalStateException("Unexpected door facing");
            }
        }
        double minY = y;
        double maxY = y + 1.0;
        // Only one horizontal cap is drawn. A doorTop cell gets its top face, any other door cell
        // gets its bottom face, and no cell gets both.
        if (block.doorTop()) {
            faces.add(createMeshFace(new double[]{
                    minX, maxY, minZ,
                    maxX, maxY, minZ,
                    maxX, maxY, maxZ,
                    minX, maxY, maxZ
            }, BlockFace.TOP, material));
        } else {
            faces.add(createMeshFace(new double[]{
                    minX, minY, minZ,
                    maxX, minY, minZ,
                    maxX, minY, maxZ,
                    minX, minY, maxZ
            }, BlockFace.BOTTOM, material));
        }
        faces.add(createMeshFace(new double[]{
                maxX, minY, minZ,
                maxX, maxY, minZ,
                minX, maxY, minZ,
                minX, minY, minZ
        }, BlockFace.NORTH, material));
        faces.add(createMeshFace(new double[]{
                minX, minY, maxZ,
                minX, maxY, maxZ,
                maxX, maxY, maxZ,
                maxX, minY, maxZ
        }, BlockFace.SOUTH, material));
        faces.add(createMeshFace(new double[]{
                maxX, minY, maxZ,
                maxX, maxY, maxZ,
                maxX, maxY, minZ,
                maxX, minY, minZ
        }, BlockFace.EAST, material));
        faces.add(createMeshFace(new double[]{
                minX, minY, minZ,
                minX, maxY, minZ,
                minX, maxY, maxZ,
                minX, minY, maxZ
        }, BlockFace.WEST, material));
    }

    private void addTorchFaces(
            List<MeshFace> faces,
            List<GpuTorch> torches,
            FaceMaterial material,
            int x,
            int y,
            int z
    ) {
        // A torch on the TOP face stands upright in the cell centre from y to y + 0.72. Otherwise
        // the base moves 0.40 against the face's delta and the tip leans 0.30 back toward the
        // centre. With deltaX = 1, the base is at x + 0.10 and the tip at x + 0.40.
        BlockFace face = material.block.torchAttachmentFace();
        double tipX;
        double tipY;
        double tipZ;
        double baseX;
        double baseY;
        double baseZ;
        if (face == BlockFace.TOP) {
            baseX = x + 0.5;
            baseY = y;
            baseZ = z + 0.5;
            tipX = baseX;
            tipY = y + 0.72;
            tipZ = baseZ;
        } else {
            baseX = x + 0.5 - face.deltaX() * 0.40;
            baseY = y + 0.24;
            baseZ = z + 0.5 - face.deltaZ() * 0.40;
            tipX = baseX + face.deltaX() * 0.30;
            tipY = y + 0.82;
            tipZ = baseZ + face.deltaZ() * 0.30;
        }
        addTorchPrism(faces, material, baseX, baseY, baseZ, tipX, tipY, tipZ, 0.075);
        // The light point sits 0.035 above the tip of the prism.
        torches.add(new GpuTorch(tipX, tipY + 0.035, tipZ, torchSeed(x, y, z)));
    }

    private void addTorchPrism(
            List<MeshFace> faces,
            FaceMaterial material,
            double baseX,
            double baseY,
            double baseZ,
            double tipX,
            double tipY,
            double tipZ,
            double radius
    ) {
        // For every torch addTorchFaces builds, the tip is higher than the base, so
        // directionLength is never zero.
        double directionX = tipX - baseX;
        double directionY = tipY - baseY;
        double directionZ = tipZ - baseZ;
        double directionLength = Math.sqrt(
                directionX * directionX
                        + directionY * directionY
                        + directionZ * directionZ
        );
        directionX /= directionLength;
        directionY /= directionLength;
        directionZ /= directionLength;

        // right is the horizontal perpendicular of the direction. For an upright torch it has zero
        // length, so it falls back to +X.
        double rightX = -directionZ;
        double rightZ = directionX;
        double rightLength =
                Math.sqrt(rightX * rightX + rightZ * rightZ);
        if (rightLength < 0.0001) {
            rightX = 1.0;
            rightZ = 0.0;
        } else {
            rightX /= rightLength;
            rightZ /= rightLength;
        }
        // up is direction × right, so it is perpendicular to both and the cross-section is a
        // square of side 2 × radius, 0.15 for torches.
        double upX = directionY * rightZ;
        double upY = directionZ * rightX - directionX * rightZ;
        double upZ = -directionY * rightX;

        double[][] bottom =
                torchCorners(baseX, baseY, baseZ, rightX, rightZ, upX, upY, upZ, radius);
        double[][] top =
                torchCorners(tipX, tipY, tipZ, rightX, rightZ, upX, upY, upZ, radius);
        // Corners 0..3 go round the square in one turn, and the bottom reverses them so it faces
        // the other way. The side BlockFace labels name corner pairs, not world directions.
        faces.add(createMeshFace(torchQuad(top[0], top[1], top[2], top[3]), BlockFace.TOP, material));
        faces.add(createMeshFace(torchQuad(bottom[3], bottom[2], bottom[1], bottom[0]), BlockFace.BOTTOM, material));
        faces.add(createMeshFace(torchQuad(bottom[0], bottom[1], top[1], top[0]), BlockFace.NORTH, material));
        faces.add(createMeshFace(torchQuad(bottom[2], bottom[3], top[3], top[2]), BlockFace.SOUTH, material));
        faces.add(createMeshFace(torchQuad(bottom[1], bottom[2], top[2], top[1]), BlockFace.EAST, material));
        faces.add(createMeshFace(torchQuad(bottom[3], bottom[0], top[0], top[3]), BlockFace.WEST, material));
    }

    /**
     * Corners in order: -right-up, +right-up, +right+up, -right+up. right has no Y part, so only
     * up moves the corners vertically.
     */
    private static double[][] torchCorners(
            double centerX,
            double centerY,
            double centerZ,
            double rightX,
            double rightZ,
            double upX,
            double upY,
            double upZ,
            double radius
    ) {
        return new double[][] {
                {
                        centerX - rightX * radius - upX * radius,
                        centerY - upY * radius,
                        centerZ - rightZ * radius - upZ * radius
                },
                {
                        centerX + rightX * radius - upX * radius,
                        centerY - upY * radius,
                        centerZ + rightZ * radius - upZ * radius
                },
                {
                        centerX + rightX * radius + upX * radius,
                        centerY + upY * radius,
                        centerZ + rightZ * radius + upZ * radius
                },
                {
                        centerX - rightX * radius + upX * radius,
                        centerY + upY * radius,
                        centerZ - rightZ * radius + upZ * radius
                }
        };
    }

    private static double[] torchQuad(
            double[] first,
            double[] second,
            double[] third,
            double[] fourth
    ) {
        return new double[] {
                first[0], first[1], first[2],
                second[0], second[1], second[2],
                third[0], third[1], third[2],
                fourth[0], fourth[1], fourth[2]
        };
    }

    // Greedy merge of equal mask cells into rectangles of at most 16 x 16 cells.
    private void mergeMask(FaceMaterial[] mask, int width, int height, QuadConsumer consumer) {
        // mask is row-major, with cell (x, y) at y * width + x, and null marks an empty cell.
        // Merged cells are set to null in place, so the caller's array is all null on return and
        // later rows skip cells already covered.
        for (int y = 0; y < height; y++) {
            int x = 0;
            while (x < width) {
                FaceMaterial material = mask[y * width + x];
                if (material == null) {
                    x++;
                    continue;
                }
                int quadWidth = 1;
                // Cells merge only when their FaceMaterial records are equal: same block, sky
                // light and block light. A change in either light value splits the quad. A run of
                // 20 equal cells in a row becomes widths 16 and 4.
                while (x + quadWidth < width
                        && quadWidth < 16
                        && material.equals(mask[y * width + x + quadWidth])) {
                    quadWidth++;
                }
                int quadHeight = 1;
                outer:
                while (y + quadHeight < height && quadHeight < 16) {
                    for (int i = 0; i < quadWidth; i++) {
                        if (!material.equals(mask[(y + quadHeight) * width + x + i])) {
                            break outer;
                        }
                    }
                    quadHeight++;
                }
                for (int clearY = 0; clearY < quadHeight; clearY++) {
                    int start = (y + clearY) * width + x;
                    Arrays.fill(mask, start, start + quadWidth, null);
                }
                consumer.emit(x, y, quadWidth, quadHeight, material);
                x += quadWidth;
            }
        }
    }

    private MeshFace createHorizontalFace(
            BlockFace face,
            FaceMaterial material,
            int x,
            int y,
            int z,
            int width,
            int depth
    ) {
        // Any face other than TOP goes on the cell's lower plane. The plane sits 0.001 outside the
        // cell and the rectangle grows by 0.001 on every edge, so neighbouring quads overlap
        // slightly instead of meeting exactly. A 3-wide quad at x = 5 spans 4.999 to 8.001.
        double py = face == BlockFace.TOP ? y + 1.0 + 0.001 : y - 0.001;
        double[] points = {
                x - 0.001, py, z - 0.001,
                x + width + 0.001, py, z - 0.001,
                x + width + 0.001, py, z + depth + 0.001,
                x - 0.001, py, z + depth + 0.001
        };
        return createMeshFace(points, face, material);
    }

    private MeshFace createNorthSouthFace(
            BlockFace face,
            FaceMaterial material,
            int x,
            int y,
            int z,
            int width,
            int height
    ) {
        // Uses the same 0.001 offset and growth as the horizontal faces. Any face other than SOUTH
        // lands on the z - 0.001 plane.
        double pz = face == BlockFace.SOUTH ? z + 1.0 + 0.001 : z - 0.001;
        double[] points = {
                x - 0.001, y - 0.001, pz,
                x + width + 0.001, y - 0.001, pz,
                x + width + 0.001, y + height + 0.001, pz,
                x - 0.001, y + height + 0.001, pz
        };
        return createMeshFace(points, face, material);
    }

    private MeshFace createEastWestFace(
            BlockFace face,
            FaceMaterial material,
            int x,
            int y,
            int z,
            int depth,
            int height
    ) {
        // Likewise, any face other than EAST lands on the x - 0.001 plane. The quad spans depth
        // along Z and height along Y.
        double px = face == BlockFace.EAST ? x + 1.0 + 0.001 : x - 0.001;
        double[] points = {
                px, y - 0.001, z - 0.001,
                px, y - 0.001, z + depth + 0.001,
                px, y + height + 0.001, z + depth + 0.001,
                px, y + height + 0.001, z - 0.001
        };
        return createMeshFace(points, face, material);
    }

    /**
     * points holds four corners as x, y, z triples, twelve values in all, and the center is their
     * average. The array is stored as passed. Every face built here leaves the texture data null
     * and directSunlight at -1.
     */
    private MeshFace createMeshFace(
            double[] points,
            BlockFace face,
            FaceMaterial material
    ) {
        double centerX = (points[0] + points[3] + points[6] + points[9]) * 0.25;
        double centerY = (points[1] + points[4] + points[7] + points[10]) * 0.25;
        double centerZ = (points[2] + points[5] + points[8] + points[11]) * 0.25;
        return new MeshFace(points, centerX, centerY, centerZ, face, material.block,
                material.skyLight, material.blockLight, null, null, -1);
    }
}
