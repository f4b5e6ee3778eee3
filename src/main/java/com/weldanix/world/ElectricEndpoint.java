/*
 * Identifies a wire attachment point by block coordinates, face, connector kind, orientation and a
 * panel flag, and turns it into a world-space position. The compact constructor checks every
 * instance, connectorsFor builds the fixed connector list for a block type, and supportedBy
 * matches an endpoint against that list by record equality. x, y and z put anchors and legacy
 * connectors just outside the face centre, device connectors at per-kind offsets, and
 * mounted-panel connectors on a grid rotated by orientation.
 */
package com.weldanix.world;

import java.util.List;
import java.util.Objects;

/** Stable wire endpoint: a non-rotating surface anchor or a rotation-aware appliance connector. */
public record ElectricEndpoint(
        int blockX,
        int blockY,
        int blockZ,
        BlockFace face,
        boolean device,
        ElectricConnectorType connector,
        DoorFacing orientation,
        boolean mountedPanel) implements Comparable<ElectricEndpoint> {
    /**
     * Runs for every constructor and factory: face and connector must be non-null, a null
     * orientation becomes NORTH, and ANCHOR must be used exactly when device is false, so a
     * mismatch throws.
     */
    public ElectricEndpoint {
        face = Objects.requireNonNull(face, "face");
        connector = Objects.requireNonNull(connector, "connector");
        orientation = orientation == null ? DoorFacing.NORTH : orientation;
        if (!device && connector != ElectricConnectorType.ANCHOR) {
            throw new IllegalArgumentException("Surface anchors cannot use appliance connectors");
        }
        if (device && connector == ElectricConnectorType.ANCHOR) {
            throw new IllegalArgumentException("Appliances cannot use surface anchors");
        }
    }

    public ElectricEndpoint(int blockX, int blockY, int blockZ, BlockFace face, boolean device,
            ElectricConnectorType connector) {
        this(blockX, blockY, blockZ, face, device, connector, DoorFacing.NORTH, false);
    }

    public ElectricEndpoint(int blockX, int blockY, int blockZ, BlockFace face, boolean device) {
        this(blockX, blockY, blockZ, face, device, device ? ElectricConnectorType.LEGACY : ElectricConnectorType.ANCHOR,
                DoorFacing.NORTH, false);
    }

    public static ElectricEndpoint device(int blockX, int blockY, int blockZ) {
        return new ElectricEndpoint(blockX, blockY, blockZ, BlockFace.TOP, true,
                ElectricConnectorType.LEGACY, DoorFacing.NORTH, false);
    }

    public static ElectricEndpoint device(int blockX, int blockY, int blockZ, BlockFace face) {
        return new ElectricEndpoint(blockX, blockY, blockZ, face, true, ElectricConnectorType.LEGACY,
                DoorFacing.NORTH, false);
    }

    /**
     * Always builds a device endpoint, so passing ANCHOR throws; orientation stays NORTH and
     * mountedPanel false.
     */
    public static ElectricEndpoint connector(
            int blockX, int blockY, int blockZ, BlockFace face, ElectricConnectorType connector) {
        return new ElectricEndpoint(blockX, blockY, blockZ, face, true, connector);
    }

    /**
     * Only factory here that sets mountedPanel, which switches x, y and z to the panel layout and
     * lets orientation rotate connectors on the top and bottom faces.
     */
    private static ElectricEndpoint mountedPanelConnector(
            int blockX,
            int blockY,
            int blockZ,
            BlockFace face,
            ElectricConnectorType connector,
            DoorFacing orientation) {
        return new ElectricEndpoint(blockX, blockY, blockZ, face, true, connector, orientation, true);
    }

    public static ElectricEndpoint anchor(int blockX, int blockY, int blockZ, BlockFace face) {
        return new ElectricEndpoint(blockX, blockY, blockZ, face, false, ElectricConnectorType.ANCHOR,
                DoorFacing.NORTH, false);
    }

    /** Returns every fixed connector a block can use. */
    public static List<ElectricEndpoint> connectorsFor(BlockType block, int blockX, int blockY, int blockZ) {
        // Branches are tried in order and the first matching block kind wins. A generator's output
        // sits on the face opposite its facing, so a NORTH-facing generator gets a SOUTH
        // connector.
        if (block.isPowerGenerator()) {
            BlockFace face = switch (block.powerGeneratorFacing()) {
                case NORTH -> BlockFace.SOUTH;
                case SOUTH -> BlockFace.NORTH;
                case EAST -> BlockFace.WEST;
                case WEST -> BlockFace.EAST;
            };
            return List.of(connector(blockX, blockY, blockZ, face, ElectricConnectorType.OUTPUT));
        }
        // Ceiling bulbs take their connectors on BOTTOM, others on TOP; input and passthrough
        // share the face and differ only in their computed offsets.
        if (block.isLightBulb()) {
            BlockFace face = block.lightBulbCeilingMounted() ? BlockFace.BOTTOM : BlockFace.TOP;
            return List.of(
                    connector(blockX, blockY, blockZ, face, ElectricConnectorType.INPUT),
                    connector(blockX, blockY, blockZ, face, ElectricConnectorType.PASSTHROUGH));
        }
        if (block.isPowerSwitch()) {
            BlockFace face = block.powerSwitchFace();
            return List.of(
                    connector(blockX, blockY, blockZ, face, ElectricConnectorType.INPUT),
                    connector(blockX, blockY, blockZ, face, ElectricConnectorType.OUTPUT),
                    connector(blockX, blockY, blockZ, face, ElectricConnectorType.PASSTHROUGH));
        }
        // Combiners and splitters are the only blocks built as mounted panels, and they carry the
        // block's facing as orientation.
        if (block.isPowerCombiner()) {
            BlockFace face = block.mountedPowerFace();
            DoorFacing orientation = block.mountedPowerFacing();
            return List.of(
                    mountedPanelConnector(blockX, blockY, blockZ, face, ElectricConnectorType.INPUT_A, orientation),
                    mountedPanelConnector(blockX, blockY, blockZ, face, ElectricConnectorType.INPUT_B, orientation),
                    mountedPanelConnector(blockX, blockY, blockZ, face, ElectricConnectorType.OUTPUT, orientation));
        }
        if (block.isPowerSplitter()) {
            BlockFace face = block.mountedPowerFace();
            DoorFacing orientation = block.mountedPowerFacing();
            return List.of(
                    mountedPanelConnector(blockX, blockY, blockZ, face, ElectricConnectorType.INPUT, orientation),
                    mountedPanelConnector(blockX, blockY, blockZ, face, ElectricConnectorType.OUTPUT_A, orientation),
                    mountedPanelConnector(blockX, blockY, blockZ, face, ElectricConnectorType.OUTPUT_B, orientation),
                    mountedPanelConnector(blockX, blockY, blockZ, face, ElectricConnectorType.OUTPUT_C, orientation));
        }
        // The battery connects on the face opposite powerBatteryFace, so a battery reporting TOP
        // gets BOTTOM connectors.
        if (block.isPowerBattery()) {
            BlockFace face = oppositeFace(block.powerBatteryFace());
            return List.of(
                    connector(blockX, blockY, blockZ, face, ElectricConnectorType.INPUT),
                    connector(blockX, blockY, blockZ, face, ElectricConnectorType.OUTPUT));
        }
        if (block.isWindTurbine()) {
            return List.of(connector(
                    blockX, blockY, blockZ, connectorFace(block.windTurbineFacing()),
                    ElectricConnectorType.OUTPUT));
        }
        // Any other block has no connectors, so supportedBy is false for every endpoint on it.
        return List.of();
    }

    private static BlockFace connectorFace(DoorFacing facing) {
        return switch (facing) {
            case NORTH -> BlockFace.SOUTH;
            case SOUTH -> BlockFace.NORTH;
            case EAST -> BlockFace.WEST;
            case WEST -> BlockFace.EAST;
        };
    }

    private static BlockFace oppositeFace(BlockFace face) {
        return switch (face) {
            case TOP -> BlockFace.BOTTOM;
            case BOTTOM -> BlockFace.TOP;
            case NORTH -> BlockFace.SOUTH;
            case SOUTH -> BlockFace.NORTH;
            case EAST -> BlockFace.WEST;
            case WEST -> BlockFace.EAST;
        };
    }

    public BlockPosition position() {
        return new BlockPosition(blockX, blockY, blockZ);
    }

    /**
     * Mounted panels on TOP or BOTTOM take x from the rotated panel grid; on side faces they
     * spread along the face by connectorHorizontal and sit 0.20 back against the face's deltaX.
     */
    public double x() {
        if (mountedPanel) {
            if (face == BlockFace.TOP || face == BlockFace.BOTTOM) {
                return blockX + rotatedPanelU();
            }
            return switch (face) {
                case NORTH, SOUTH -> blockX + connectorHorizontal();
                case EAST, WEST -> blockX + 0.5 - face.deltaX() * 0.20;
                default -> blockX + 0.5;
            };
        }
        // Anchors and legacy connectors sit at the centre pushed 0.505 along the face direction;
        // for a face with deltaX 1 that is blockX + 1.005, just past the surface.
        if (!device || connector == ElectricConnectorType.LEGACY) {
            return blockX + 0.5 + face.deltaX() * 0.505;
        }
        return switch (face) {
            case TOP, BOTTOM -> blockX + connectorHorizontal();
            case NORTH, SOUTH -> blockX + connectorHorizontal();
            case EAST, WEST -> blockX + 0.5 - face.deltaX() * 0.34;
        };
    }

    /**
     * Panels sit at 0.30 on TOP and 0.70 on BOTTOM, and on side faces at 0.68 for sources or 0.32
     * for all other kinds.
     */
    public double y() {
        if (mountedPanel) {
            return switch (face) {
                case TOP -> blockY + 0.30;
                case BOTTOM -> blockY + 0.70;
                case NORTH, SOUTH, EAST, WEST -> blockY + panelVertical();
            };
        }
        if (!device || connector == ElectricConnectorType.LEGACY) {
            return blockY + 0.5 + face.deltaY() * 0.505;
        }
        // Non-panel device connectors sit at 0.19 on TOP and 0.81 on BOTTOM; on side faces
        // sources, including PASSTHROUGH, sit at 0.72 and other kinds at 0.31.
        return switch (face) {
            case TOP -> blockY + 0.19;
            case BOTTOM -> blockY + 0.81;
            case NORTH, SOUTH, EAST, WEST -> blockY + (connector.source() ? 0.72 : 0.31);
        };
    }

    public double z() {
        if (mountedPanel) {
            if (face == BlockFace.TOP || face == BlockFace.BOTTOM) {
                return blockZ + rotatedPanelV();
            }
            return switch (face) {
                case NORTH, SOUTH -> blockZ + 0.5 - face.deltaZ() * 0.20;
                case EAST, WEST -> blockZ + connectorHorizontal();
                default -> blockZ + 0.5;
            };
        }
        if (!device || connector == ElectricConnectorType.LEGACY) {
            return blockZ + 0.5 + face.deltaZ() * 0.505;
        }
        return switch (face) {
            // On TOP and BOTTOM, sources sit at 0.72 along z and others at 0.32, so a TOP bulb has
            // INPUT at x + 0.27, z + 0.32 and PASSTHROUGH at x + 0.73, z + 0.72.
            case TOP, BOTTOM -> blockZ + (connector.source() ? 0.72 : 0.32);
            case NORTH, SOUTH -> blockZ + 0.5 - face.deltaZ() * 0.34;
            case EAST, WEST -> blockZ + connectorHorizontal();
        };
    }

    /**
     * Compares by record equality over all eight components, so an endpoint stays supported only
     * while the block still yields an identical connector; turning a generator changes its face
     * and the stored endpoint stops matching.
     */
    public boolean supportedBy(BlockType block) {
        return connectorsFor(block, blockX, blockY, blockZ).contains(this);
    }

    /**
     * Offset across the face from 0 to 1. INPUT is centred on panels but at 0.27 elsewhere;
     * splitter outputs A, B and C fall at 0.30, 0.50 and 0.70.
     */
    private double connectorHorizontal() {
        return switch (connector) {
            case INPUT -> mountedPanel ? 0.50 : 0.27;
            case INPUT_A -> 0.30;
            case INPUT_B -> 0.70;
            case OUTPUT_B, OUTPUT, LEGACY, ANCHOR -> 0.50;
            case OUTPUT_A -> 0.30;
            case OUTPUT_C -> 0.70;
            case PASSTHROUGH -> 0.73;
        };
    }

    private double panelVertical() {
        return connector.source() ? 0.68 : 0.32;
    }

    /**
     * Turns the panel's (u, v) layout onto the block's top or bottom: NORTH keeps it, SOUTH flips
     * both axes, EAST and WEST swap them. For a splitter OUTPUT_A facing EAST, u = 0.30 and v =
     * 0.68, so this gives 1 - 0.68 = 0.32 and rotatedPanelV gives 0.30.
     */
    private double rotatedPanelU() {
        double u = connectorHorizontal();
        double v = panelVertical();
        return switch (orientation) {
            case NORTH -> u;
            case SOUTH -> 1.0 - u;
            case EAST -> 1.0 - v;
            case WEST -> v;
        };
    }

    private double rotatedPanelV() {
        double u = connectorHorizontal();
        double v = panelVertical();
        return switch (orientation) {
            case NORTH -> v;
            case SOUTH -> 1.0 - v;
            case EAST -> u;
            case WEST -> 1.0 - u;
        };
    }

    /**
     * Squared distance between the computed positions, so callers can compare against a squared
     * limit with no square root.
     */
    public double distanceSquared(ElectricEndpoint other) {
        double dx = x() - other.x();
        double dy = y() - other.y();
        double dz = z() - other.z();
        return dx * dx + dy * dy + dz * dz;
    }

    @Override
    public int compareTo(ElectricEndpoint other) {
        // Orders by x, y, z, then device (false first), face, connector, orientation and
        // mountedPanel, with enums by declaration order; as every component is compared, 0
        // coincides with equals.
        int c = Integer.compare(blockX, other.blockX);
        if (c != 0) {
            return c;
        }
        c = Integer.compare(blockY, other.blockY);
        if (c != 0) {
            return c;
        }
        c = Integer.compare(blockZ, other.blockZ);
        if (c != 0) {
            return c;
        }
        c = Boolean.compare(device, other.device);
        if (c != 0) {
            return c;
        }
        c = face.compareTo(other.face);
        if (c != 0) {
            return c;
        }
        c = connector.compareTo(other.connector);
        if (c != 0) {
            return c;
        }
        c = orientation.compareTo(other.orientation);
        return c != 0 ? c : Boolean.compare(mountedPanel, other.mountedPanel);
    }
}
