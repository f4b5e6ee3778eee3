package com.weldanix.render;
import com.weldanix.world.BlockFace;
import com.weldanix.world.BlockType;
import com.weldanix.world.ChunkMeshSnapshot;
import com.weldanix.world.DoorFacing;
import java.util.Arrays;
import java.util.List;

public final class VoxelRenderer {

    public record GpuTorch(double x, double y, double z, float seed) {
    }

    /**
     * Cell and facing of a wind turbine block. buildCustomModelFaces records these in addition to
     * meshing the turbine's base.
     */
    private record GpuWindTurbine(int x, int y, int z, DoorFacing facing) {
    }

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
     * As a record, two instances are equal only when the block and both light values match.
     */
    private record FaceMaterial(BlockType block, int skyLight, int blockLight) {
    }

    /**
     * Meshes exposed east and west wall faces of full-cube blocks, merging same-material
     * rectangular regions of each X slice into larger quads.
     */
    private void buildEastWestFaces(ChunkMeshSnapshot snapshot, List<MeshFace> faces, int baseX, int baseZ) {
        final int size = 16;
        int minY = snapshot.minOccupiedY();
        int height = snapshot.maxOccupiedY() - minY + 1;
        // One entry per cell of a single X slice, indexed yIndex * 16 + localZ, covering only the
        // occupied Y range from minOccupiedY to maxOccupiedY inclusive.
        FaceMaterial[] mask = new FaceMaterial[size * height];

        for (int localX = 0; localX < size; localX++) {
            // The mask is shared across slices and passes, so entries from the previous slice must
            // be cleared before this pass can be merged.
            Arrays.fill(mask, null);
            for (int yIndex = 0; yIndex < height; yIndex++) {
                int y = minY + yIndex;
                for (int localZ = 0; localZ < size; localZ++) {
                    BlockType block = snapshot.getBlock(localX, y, localZ);
                    // At localX 0 the neighbour lookup asks for x = -1, which is outside this
                    // loop's 0..15 range.
                    if (!block.renderable() || !block.fullCubeModel() || !isFaceExposed(block, snapshot.getBlock(localX - 1, y, localZ))) {
                        continue;
                    }

                    mask[yIndex * size + localZ] = faceMaterial(snapshot, block, localX, y, localZ, BlockFace.WEST);
                }
            }
            // Both the west and east quads of a slice are built from the same blockX; only the
            // BlockFace passed to createEastWestFace differs.
            int blockX = baseX + localX;
            // A merged region starts at localZ and yOffset, with depth along Z and faceHeight
            // along Y. For example, yOffset 2 with minY 60 gives a quad starting at y 62.
            mergeMask(mask, size, height, (localZ, yOffset, depth, faceHeight, material) ->
                    faces.add(createEastWestFace(BlockFace.WEST, material, blockX, minY + yOffset, baseZ + localZ, depth, faceHeight)));

            // Clear again so the west pass's entries don't merge into the east faces.
            Arrays.fill(mask, null);
            for (int yIndex = 0; yIndex < height; yIndex++) {
                int y = minY + yIndex;
                for (int localZ = 0; localZ < size; localZ++) {
                    BlockType block = snapshot.getBlock(localX, y, localZ);
                    // At localX 15 the neighbour lookup asks for x = 16.
                    if (!block.renderable() || !block.fullCubeModel() || !isFaceExposed(block, snapshot.getBlock(localX + 1, y, localZ))) {
                        continue;
                    }

                    mask[yIndex * size + localZ] = faceMaterial(snapshot, block, localX, y, localZ, BlockFace.EAST);
                }
            }
            mergeMask(mask, size, height, (localZ, yOffset, depth, faceHeight, material) ->
                    faces.add(createEastWestFace(BlockFace.EAST, material, blockX, minY + yOffset, baseZ + localZ, depth, faceHeight)));
        }
    }

    private void buildCustomModelFaces(
            ChunkMeshSnapshot snapshot,
            List<MeshFace> faces,
            List<GpuTorch> torches,
            List<GpuWindTurbine> windTurbines,
            int baseX,
            int baseZ
    ) {
        final int size = 16;
        for (int y = snapshot.minOccupiedY(); y <= snapshot.maxOccupiedY(); y++) {
            for (int localZ = 0; localZ < size; localZ++) {
                for (int localX = 0; localX < size; localX++) {
                    BlockType block = snapshot.getBlock(localX, y, localZ);
                    int worldX = baseX + localX;
                    int worldZ = baseZ + localZ;
                    // The first matching test wins, so a block that satisfies several predicates
                    // is meshed by the earliest branch only. Blocks that match none add nothing
                    // here.
                    if (block.isCrossPlant()) {
                        addCrossPlantFaces(faces, modelMaterial(snapshot, block, localX, y, localZ), worldX, y, worldZ);
                    } else if (block == BlockType.CACTUS) {
                        addCactusFaces(faces, modelMaterial(snapshot, block, localX, y, localZ), worldX, y, worldZ);
                    } else if (block.isDoorBlock()) {
                        addDoorFaces(faces, modelMaterial(snapshot, block, localX, y, localZ), worldX, y, worldZ);
                    } else if (block.isTorchBlock()) {
                        addTorchFaces(faces, torches, modelMaterial(snapshot, block, localX, y, localZ), worldX, y, worldZ);
                    } else if (block.isPowerLine()) {
                        // Power lines get the snapshot and local coordinates in addition to world
                        // coordinates, so their geometry can depend on other cells.
                        addConnectedPowerLineFaces(snapshot, faces, modelMaterial(snapshot, block, localX, y, localZ), localX, y, localZ, worldX, worldZ);
                    } else if (block.isUtilityModelBlock()) {
                        if (block.isWindTurbine()) {
                            windTurbines.add(new GpuWindTurbine(worldX, y, worldZ, block.windTurbineFacing()));
                        }
                        addUtilityFaces(faces, modelMaterial(snapshot, block, localX, y, localZ), worldX, y, worldZ);
                    } else if (block.isFurnitureBlock()) {
                        addFurnitureFaces(faces, modelMaterial(snapshot, block, localX, y, localZ), worldX, y, worldZ);
                    }
                }
            }
        }
    }

    private static FaceMaterial faceMaterial(ChunkMeshSnapshot snapshot, BlockType block, int localX, int y, int localZ, BlockFace face) {
        // Light is read from the cell the face looks into, not from the block's own cell. For
        // example, a WEST face at localX 0 reads light at x = -1.
        int lightX = localX + face.deltaX();
        int lightY = y + face.deltaY();
        int lightZ = localZ + face.deltaZ();
        // Taking the maximum with the block's own emission keeps a light-emitting block at least
        // as bright as what it emits, even when facing a dark cell.
        return cachedFaceMaterial(block, snapshot.getSkyLight(lightX, lightY, lightZ), encodeBlockLight(
                Math.max(block.emittedLight(), snapshot.getBlockLight(lightX, lightY, lightZ)),
                Math.max(block.emittedWhiteLight(), snapshot.getWhiteBlockLight(lightX, lightY, lightZ))
        ));
    }

    private static FaceMaterial modelMaterial(ChunkMeshSnapshot snapshot, BlockType block, int localX, int y, int localZ) {
        // Models have no single facing neighbour. Sky light is therefore the brighter of the
        // block's own cell and the cell above it, while block light comes from the own cell only.
        return cachedFaceMaterial(block, Math.max(snapshot.getSkyLight(localX, y, localZ), snapshot.getSkyLight(localX, y + 1, localZ)), encodeBlockLight(
                Math.max(block.emittedLight(), snapshot.getBlockLight(localX, y, localZ)),
                Math.max(block.emittedWhiteLight(), snapshot.getWhiteBlockLight(localX, y, localZ))
        ));
    }

    private void addCrossPlantFaces(List<MeshFace> faces, FaceMaterial material, int x, int y, int z) {
        double northSouthZ = z + 0.5;
        // Each plane is emitted twice with its four corners in reverse order, once per side. The
        // corners are passed as x, y, z triples.
        faces.add(createMeshFace(new double[]{x + 1.0, y, northSouthZ, x + 1.0, y + 1.0, northSouthZ, x, y + 1.0, northSouthZ, x, y, northSouthZ}, BlockFace.NORTH, material));
        faces.add(createMeshFace(new double[]{x, y, northSouthZ, x, y + 1.0, northSouthZ, x + 1.0, y + 1.0, northSouthZ, x + 1.0, y, northSouthZ}, BlockFace.SOUTH, material));
        double eastWestX = x + 0.5;
        faces.add(createMeshFace(new double[]{eastWestX, y, z + 1.0, eastWestX, y + 1.0, z + 1.0, eastWestX, y + 1.0, z, eastWestX, y, z}, BlockFace.EAST, material));
        faces.add(createMeshFace(new double[]{eastWestX, y, z, eastWestX, y + 1.0, z, eastWestX, y + 1.0, z + 1.0, eastWestX, y, z + 1.0}, BlockFace.WEST, material));
    }

    private void addCactusFaces(List<MeshFace> faces, FaceMaterial material, int x, int y, int z) {
        // Inset on X and Z only: the box is 14/16 wide and keeps the full block height.
        double inset = 1.0 / 16.0;
        addBoxFaces(faces, material, x + inset, y, z + inset, x + 1.0 - inset, y + 1.0, z + 1.0 - inset);
    }

    private void addUtilityFaces(List<MeshFace> faces, FaceMaterial material, int x, int y, int z) {
        switch (material.block) {
            // The pole spans 0.38..0.62, a centred post 0.24 wide. The same post is repeated under
            // both crossarms.
            case POWER_POLE -> addBoxFaces(faces, material, x + 0.38, y, z + 0.38, x + 0.62, y + 1.0, z + 0.62);
            case POWER_CROSSARM_X -> {
                addBoxFaces(faces, material, x + 0.38, y, z + 0.38, x + 0.62, y + 1.0, z + 0.62);
                // The X arm spans 0.04..0.96 along X. POWER_CROSSARM_Z uses the same numbers with
                // X and Z swapped.
                addBoxFaces(faces, material, x + 0.04, y + 0.58, z + 0.4, x + 0.96, y + 0.74, z + 0.6);
                FaceMaterial insulator = furnitureMaterial(material, BlockType.LIGHT_GRAY_WOOL);
                // The two insulators mirror each other about 0.5: 0.17..0.27 and 1 - 0.27 = 0.73
                // .. 1 - 0.17 = 0.83.
                addBoxFaces(faces, insulator, x + 0.17, y + 0.72, z + 0.43, x + 0.27, y + 0.92, z + 0.57);
                addBoxFaces(faces, insulator, x + 0.73, y + 0.72, z + 0.43, x + 0.83, y + 0.92, z + 0.57);
            }
            case POWER_CROSSARM_Z -> {
                addBoxFaces(faces, material, x + 0.38, y, z + 0.38, x + 0.62, y + 1.0, z + 0.62);
                addBoxFaces(faces, material, x + 0.4, y + 0.58, z + 0.04, x + 0.6, y + 0.74, z + 0.96);
                FaceMaterial insulator = furnitureMaterial(material, BlockType.LIGHT_GRAY_WOOL);
                addBoxFaces(faces, insulator, x + 0.43, y + 0.72, z + 0.17, x + 0.57, y + 0.92, z + 0.27);
                addBoxFaces(faces, insulator, x + 0.43, y + 0.72, z + 0.73, x + 0.57, y + 0.92, z + 0.83);
            }
            case POWER_GENERATOR, POWER_GENERATOR_SOUTH, POWER_GENERATOR_EAST, POWER_GENERATOR_WEST ->
                    addPowerGeneratorFaces(faces, material, x, y, z);
            case BARREL -> addBarrelFaces(faces, material, x, y, z);
            case BROKEN_CART_X -> addBrokenCartFaces(faces, material, x, y, z, true);
            case BROKEN_CART_Z -> addBrokenCartFaces(faces, material, x, y, z, false);
            case LIGHT_BULB_FLOOR_OFF, LIGHT_BULB_FLOOR_ON -> {
                FaceMaterial metal = furnitureMaterial(material, BlockType.LIGHT_GRAY_WOOL);
                FaceMaterial glass = furnitureMaterial(material, BlockType.GLASS);
                // Only the core's material depends on the powered state; the geometry is the same
                // for on and off.
                FaceMaterial core = furnitureMaterial(material, material.block.lightBulbPowered() ? BlockType.WHITE_WOOL : BlockType.LIGHT_GRAY_WOOL);
                addBoxFaces(faces, metal, x + 0.34, y + 0.02, z + 0.34, x + 0.66, y + 0.15, z + 0.66);
                addBoxFaces(faces, metal, x + 0.2, y + 0.1, z + 0.24, x + 0.8, y + 0.18, z + 0.4);
                addBoxFaces(faces, metal, x + 0.44, y + 0.15, z + 0.44, x + 0.56, y + 0.3, z + 0.56);
                addBoxFaces(faces, glass, x + 0.29, y + 0.28, z + 0.29, x + 0.71, y + 0.7, z + 0.71);
                addBoxFaces(faces, core, x + 0.42, y + 0.38, z + 0.42, x + 0.58, y + 0.57, z + 0.58);
            }
            case LIGHT_BULB_CEILING_OFF, LIGHT_BULB_CEILING_ON -> {
                FaceMaterial metal = furnitureMaterial(material, BlockType.LIGHT_GRAY_WOOL);
                FaceMaterial glass = furnitureMaterial(material, BlockType.GLASS);
                FaceMaterial core = furnitureMaterial(material, material.block.lightBulbPowered() ? BlockType.WHITE_WOOL : BlockType.LIGHT_GRAY_WOOL);
                // The ceiling bulb is the floor bulb mirrored in Y. For example, the floor base at
                // 0.02..0.15 becomes 1 - 0.15 = 0.85 .. 1 - 0.02 = 0.98.
                addBoxFaces(faces, metal, x + 0.34, y + 0.85, z + 0.34, x + 0.66, y + 0.98, z + 0.66);
                addBoxFaces(faces, metal, x + 0.2, y + 0.82, z + 0.24, x + 0.8, y + 0.9, z + 0.4);
                addBoxFaces(faces, metal, x + 0.44, y + 0.7, z + 0.44, x + 0.56, y + 0.85, z + 0.56);
                addBoxFaces(faces, glass, x + 0.29, y + 0.3, z + 0.29, x + 0.71, y + 0.72, z + 0.71);
                addBoxFaces(faces, core, x + 0.42, y + 0.43, z + 0.42, x + 0.58, y + 0.62, z + 0.58);
            }
            case POWER_SWITCH_OFF, POWER_SWITCH_ON, POWER_SWITCH_NORTH_OFF, POWER_SWITCH_NORTH_ON,
                 POWER_SWITCH_SOUTH_OFF, POWER_SWITCH_SOUTH_ON, POWER_SWITCH_EAST_OFF, POWER_SWITCH_EAST_ON,
                 POWER_SWITCH_WEST_OFF, POWER_SWITCH_WEST_ON -> addPowerSwitchFaces(faces, material, x, y, z);
            case POWER_COMBINER_TOP, POWER_COMBINER_BOTTOM, POWER_COMBINER_NORTH, POWER_COMBINER_SOUTH,
                 POWER_COMBINER_EAST, POWER_COMBINER_WEST, POWER_COMBINER_TOP_SOUTH, POWER_COMBINER_TOP_EAST,
                 POWER_COMBINER_TOP_WEST, POWER_COMBINER_BOTTOM_SOUTH, POWER_COMBINER_BOTTOM_EAST,
                 POWER_COMBINER_BOTTOM_WEST ->
                    addMountedPowerDeviceFaces(faces, material, x, y, z, true);
            case POWER_SPLITTER_TOP, POWER_SPLITTER_BOTTOM, POWER_SPLITTER_NORTH, POWER_SPLITTER_SOUTH,
                 POWER_SPLITTER_EAST, POWER_SPLITTER_WEST, POWER_SPLITTER_TOP_SOUTH, POWER_SPLITTER_TOP_EAST,
                 POWER_SPLITTER_TOP_WEST, POWER_SPLITTER_BOTTOM_SOUTH, POWER_SPLITTER_BOTTOM_EAST,
                 POWER_SPLITTER_BOTTOM_WEST ->
                    addMountedPowerDeviceFaces(faces, material, x, y, z, false);
            case POWER_BATTERY_NORTH, POWER_BATTERY_SOUTH, POWER_BATTERY_EAST, POWER_BATTERY_WEST,
                 POWER_BATTERY_CEILING -> addPowerBatteryFaces(faces, material, x, y, z);
            case WIND_TURBINE_NORTH, WIND_TURBINE_SOUTH, WIND_TURBINE_EAST, WIND_TURBINE_WEST ->
                    addWindTurbineBaseFaces(faces, material, x, y, z);
            default -> {
            }
        }
        // Runs after the switch for every utility block, including those that fall to the default
        // case.
        addElectricConnectorFaces(faces, material, x, y, z);
    }

    private void addMountedPowerDeviceFaces(List<MeshFace> faces, FaceMaterial material, int x, int y, int z, boolean combiner) {
        FaceMaterial body = furnitureMaterial(material, BlockType.BLACK_WOOL);
        FaceMaterial trim = furnitureMaterial(material, combiner ? BlockType.YELLOW_WOOL : BlockType.LIGHT_BLUE_WOOL);
        BlockFace face = material.block.mountedPowerFace();
        // Three layers stack outward from the mount surface, each starting at the depth where the
        // previous one ends: 0.03..0.17, 0.17..0.23 and 0.23..0.28. Their footprints shrink layer
        // by layer.
        addMountedPanelBox(faces, body, face, x, y, z, 0.16, 0.84, 0.16, 0.84, 0.03, 0.17);
        addMountedPanelBox(faces, trim, face, x, y, z, 0.22, 0.78, 0.22, 0.78, 0.17, 0.23);
        FaceMaterial core = furnitureMaterial(material, combiner ? BlockType.ORANGE_WOOL : BlockType.CYAN_WOOL);
        addMountedPanelBox(faces, core, face, x, y, z, 0.40, 0.60, 0.36, 0.64, 0.23, 0.28);
    }

    private void addMountedPanelBox(List<MeshFace> faces, FaceMaterial material, BlockFace face, int x, int y, int z,
                                    double minimumU, double maximumU, double minimumV, double maximumV,
                                    double minimumDepth, double maximumDepth) {
        // On floors and ceilings the panel footprint is rotated to match the device's facing.
        if (face == BlockFace.TOP || face == BlockFace.BOTTOM) {
            // The originals are kept because the bounds are overwritten while the rotated values
            // are still being computed from them.
            double originalMinimumU = minimumU;
            double originalMaximumU = maximumU;
            double originalMinimumV = minimumV;
            double originalMaximumV = maximumV;
            switch (material.block.mountedPowerFacing()) {
                case SOUTH -> {
                    minimumU = 1.0 - originalMaximumU;
                    maximumU = 1.0 - originalMinimumU;
                    minimumV = 1.0 - originalMaximumV;
                    maximumV = 1.0 - originalMinimumV;
                }
                // Quarter turn. For example, U 0.40..0.60 and V 0.36..0.64 become U 1 - 0.64 =
                // 0.36 .. 1 - 0.36 = 0.64 and V 0.40..0.60.
                case EAST -> {
                    minimumU = 1.0 - originalMaximumV;
                    maximumU = 1.0 - originalMinimumV;
                    minimumV = originalMinimumU;
                    maximumV = originalMaximumU;
                }
                case WEST -> {
                    minimumU = originalMinimumV;
                    maximumU = originalMaximumV;
                    minimumV = 1.0 - originalMaximumU;
                    maximumV = 1.0 - originalMinimumU;
                }
                default -> {
                }
            }
        }
        // Depth is measured from one side of the cell: TOP from y, BOTTOM from y + 1, NORTH from z
        // + 1, SOUTH from z, EAST from x and WEST from x + 1. Wall faces are never rotated, and a
        // face value not listed here adds no box.
        switch (face) {
            case TOP -> addBoxFaces(faces, material, x + minimumU, y + minimumDepth, z + minimumV, x + maximumU, y + maximumDepth, z + maximumV);
            case BOTTOM -> addBoxFaces(faces, material, x + minimumU, y + 1.0 - maximumDepth, z + minimumV, x + maximumU, y + 1.0 - minimumDepth, z + maximumV);
            case NORTH -> addBoxFaces(faces, material, x + minimumU, y + minimumV, z + 1.0 - maximumDepth, x + maximumU, y + maximumV, z + 1.0 - minimumDepth);
            case SOUTH -> addBoxFaces(faces, material, x + minimumU, y + minimumV, z + minimumDepth, x + maximumU, y + maximumV, z + maximumDepth);
            case EAST -> addBoxFaces(faces, material, x + minimumDepth, y + minimumV, z + minimumU, x + maximumDepth, y + maximumV, z + maximumU);
            case WEST -> addBoxFaces(faces, material, x + 1.0 - maximumDepth, y + minimumV, z + minimumU, x + 1.0 - minimumDepth, y + maximumV, z + maximumU);
        }
    }

    private void addPowerBatteryFaces(List<MeshFace> faces, FaceMaterial material, int x, int y, int z) {
        FaceMaterial casing = furnitureMaterial(material, BlockType.GRAY_WOOL);
        FaceMaterial dark = furnitureMaterial(material, BlockType.BLACK_WOOL);
        FaceMaterial trim = furnitureMaterial(material, BlockType.YELLOW_WOOL);
        FaceMaterial charge = furnitureMaterial(material, BlockType.LIME_WOOL);
        // The casing leaves 0.08 on each side in X and Z and reaches up to y 0.92. The panels
        // below are placed relative to these surfaces.
        addBoxFaces(faces, casing, x + 0.08, y + 0.03, z + 0.08, x + 0.92, y + 0.92, z + 0.92);
        addBoxFaces(faces, dark, x + 0.13, y + 0.14, z + 0.13, x + 0.87, y + 0.82, z + 0.87);
        BlockFace face = material.block.powerBatteryFace();
        addBatteryPanelBox(faces, trim, face, x, y, z, 0.18, 0.82, 0.72, 0.82, 0.03, 0.10);
        // Charge cells use depth 0.01..0.08, which on the EAST face gives x 0.92..0.99 and starts
        // exactly at the casing surface.
        addBatteryPanelBox(faces, charge, face, x, y, z, 0.28, 0.72, 0.42, 0.62, 0.01, 0.08);
        addBatteryPanelBox(faces, charge, face, x, y, z, 0.46, 0.54, 0.42, 0.62, 0.01, 0.08);
        addBatteryPanelBox(faces, charge, face, x, y, z, 0.62, 0.72, 0.42, 0.62, 0.01, 0.08);
    }

    private void addBatteryPanelBox(List<MeshFace> faces, FaceMaterial material, BlockFace face, int x, int y, int z,
                                    double minimumU, double maximumU, double minimumV, double maximumV,
                                    double minimumDepth, double maximumDepth) {
        // This uses the opposite side of the cell from addMountedPanelBox for every face value,
        // e.g. TOP measures depth down from y + 1. The two helpers are not interchangeable.
        switch (face) {
            case TOP -> addBoxFaces(faces, material, x + minimumU, y + 1.0 - maximumDepth, z + minimumV, x + maximumU, y + 1.0 - minimumDepth, z + maximumV);
            case BOTTOM -> addBoxFaces(faces, material, x + minimumU, y + minimumDepth, z + minimumV, x + maximumU, y + maximumDepth, z + maximumV);
            case NORTH -> addBoxFaces(faces, material, x + minimumU, y + minimumV, z + minimumDepth, x + maximumU, y + maximumV, z + maximumDepth);
            case SOUTH -> addBoxFaces(faces, material, x + minimumU, y + minimumV, z + 1.0 - maximumDepth, x + maximumU, y + maximumV, z + 1.0 - minimumDepth);
            case EAST -> addBoxFaces(faces, material, x + 1.0 - maximumDepth, y + minimumV, z + minimumU, x + 1.0 - minimumDepth, y + maximumV, z + maximumU);
            case WEST -> addBoxFaces(faces, material, x + minimumDepth, y + minimumV, z + minimumU, x + maximumDepth, y + maximumV, z + maximumU);
        }
    }

    private void addWindTurbineBaseFaces(List<MeshFace> faces, FaceMaterial material, int x, int y, int z) {
        FaceMaterial metal = furnitureMaterial(material, BlockType.LIGHT_GRAY_WOOL);
        FaceMaterial dark = furnitureMaterial(material, BlockType.GRAY_WOOL);
        FaceMaterial nacelle = furnitureMaterial(material, BlockType.WHITE_WOOL);
        addBoxFaces(faces, dark, x + 0.12, y + 0.02, z + 0.12, x + 0.88, y + 0.22, z + 0.88);
        // The mast and nacelle extend to y + 2.92 and y + 3.24, so this block's mesh reaches more
        // than three cells above its own.
        addBoxFaces(faces, metal, x + 0.39, y + 0.18, z + 0.39, x + 0.61, y + 2.92, z + 0.61);
        addBoxFaces(faces, nacelle, x + 0.28, y + 2.82, z + 0.28, x + 0.72, y + 3.24, z + 0.72);
    }

}
