/*
 * Defines every block and block state in the world as one enum constant with a numeric ID, a
 * display name, eight property flags and the block it places as. IDs run from 0 upward without
 * gaps. A lookup table filled once at class load maps an ID back to its constant through fromId,
 * and returns AIR for any ID out of range. Multi-state blocks such as doors, torches, furniture,
 * wool and power devices fill runs of consecutive IDs in a fixed order. The query and factory
 * methods convert between a constant and its facing, face, colour or on/off state by arithmetic on
 * offsets within those runs. Inserting or reordering constants therefore changes stored IDs and
 * the ranges the is… checks test.
 */
package com.weldanix.world;

/**
 * The constructor arguments after the display name are, in order: solid, opaque, renderable,
 * translucent, raycastTarget, breakable, falling and worldBlock, followed by the placement block.
 * A null placement block means the constant places as itself.
 */
public enum BlockType {
    // Each constant's ID is its index in the fromId lookup table.
    AIR(0, "Air", false, false, false, false, false, false, false, false, null),
    GRASS(1, "Grass", true, true, true, false, true, true, false, true, null),
    DIRT(2, "Dirt", true, true, true, false, true, true, false, true, null),
    STONE(3, "Stone", true, true, true, false, true, true, false, true, null),
    LOG(4, "Log", true, true, true, false, true, true, false, true, null),
    PLANKS(5, "Planks", true, true, true, false, true, true, false, true, null),
    LEAVES(6, "Leaves", true, false, true, false, true, true, false, true, null),
    /**
     * Sand and Gravel are the only constants whose falling flag is true.
     */
    SAND(7, "Sand", true, true, true, false, true, true, true, true, null),
    /**
     * Water is not solid and is translucent, but it is still a raycast target. replaceable() lets
     * it be overwritten just like AIR.
     */
    WATER(8, "Water", false, false, true, true, true, true, false, true, null),
    GRAVEL(9, "Gravel", true, true, true, false, true, true, true, true, null),
    /**
     * Bedrock is the one world block created with breakable set to false.
     */
    BEDROCK(10, "Bedrock", true, true, true, false, true, false, false, true, null),
    /**
     * Item form: worldBlock is false and placementBlock points at WATER, so placing it puts a
     * water block in the world. A placement target named in these arguments is declared earlier in
     * the list.
     */
    WATER_BUCKET(11, "Water Bucket", false, false, false, false, false, false, false, false, WATER),
    /**
     * Glass is translucent and not opaque, so neither blocksSkyLight nor blocksBlockLight is true
     * for it.
     */
    GLASS(12, "Glass", true, false, true, true, true, true, false, true, null),
    FLOWER(13, "Flower", false, false, true, false, true, true, false, true, null),

    // Door states: every combination of facing, open/closed and bottom/top half has its own ID.
    DOOR_NORTH_CLOSED_BOTTOM(14, "Door", true, false, true, false, true, true, false, true, null),
    DOOR_NORTH_CLOSED_TOP(15, "Door", true, false, true, false, true, true, false, true, null),
    /**
     * Open states are created with solid set to false, so the light-blocking checks count only
     * closed door halves. Within each facing the order is closed bottom, closed top, open bottom,
     * open top, which doorTop, doorOpen and doorState decode as offset bits.
     */
    DOOR_NORTH_OPEN_BOTTOM(16, "Door", false, false, true, false, true, true, false, true, null),
    DOOR_NORTH_OPEN_TOP(17, "Door", false, false, true, false, true, true, false, true, null),
    DOOR_SOUTH_CLOSED_BOTTOM(18, "Door", true, false, true, false, true, true, false, true, null),
    DOOR_SOUTH_CLOSED_TOP(19, "Door", true, false, true, false, true, true, false, true, null),
    DOOR_SOUTH_OPEN_BOTTOM(20, "Door", false, false, true, false, true, true, false, true, null),
    DOOR_SOUTH_OPEN_TOP(21, "Door", false, false, true, false, true, true, false, true, null),
    DOOR_EAST_CLOSED_BOTTOM(22, "Door", true, false, true, false, true, true, false, true, null),
    DOOR_EAST_CLOSED_TOP(23, "Door", true, false, true, false, true, true, false, true, null),
    DOOR_EAST_OPEN_BOTTOM(24, "Door", false, false, true, false, true, true, false, true, null),
    DOOR_EAST_OPEN_TOP(25, "Door", false, false, true, false, true, true, false, true, null),
    DOOR_WEST_CLOSED_BOTTOM(26, "Door", true, false, true, false, true, true, false, true, null),
    DOOR_WEST_CLOSED_TOP(27, "Door", true, false, true, false, true, true, false, true, null),
    DOOR_WEST_OPEN_BOTTOM(28, "Door", false, false, true, false, true, true, false, true, null),
    DOOR_WEST_OPEN_TOP(29, "Door", false, false, true, false, true, true, false, true, null),
    /**
     * Item form of the door: it is not a world block and not renderable. Its ID of 30 lies outside
     * the 14..29 range that isDoorBlock accepts, so the door queries reject it. Its placementBlock
     * is itself.
     */
    DOOR(30, "Door", false, false, false, false, false, false, false, false, null),

    // 16 colored wool blocks. The ID order is the color index order.
    WHITE_WOOL(31, "White Wool", true, true, true, false, true, true, false, true, null),
    ORANGE_WOOL(32, "Orange Wool", true, true, true, false, true, true, false, true, null),
    MAGENTA_WOOL(33, "Magenta Wool", true, true, true, false, true, true, false, true, null),
    LIGHT_BLUE_WOOL(34, "Light Blue Wool", true, true, true, false, true, true, false, true, null),
    YELLOW_WOOL(35, "Yellow Wool", true, true, true, false, true, true, false, true, null),
    LIME_WOOL(36, "Lime Wool", true, true, true, false, true, true, false, true, null),
    PINK_WOOL(37, "Pink Wool", true, true, true, false, true, true, false, true, null),
    GRAY_WOOL(38, "Gray Wool", true, true, true, false, true, true, false, true, null),
    LIGHT_GRAY_WOOL(39, "Light Gray Wool", true, true, true, false, true, true, false, true, null),
    CYAN_WOOL(40, "Cyan Wool", true, true, true, false, true, true, false, true, null),
    PURPLE_WOOL(41, "Purple Wool", true, true, true, false, true, true, false, true, null),
    BLUE_WOOL(42, "Blue Wool", true, true, true, false, true, true, false, true, null),
    BROWN_WOOL(43, "Brown Wool", true, true, true, false, true, true, false, true, null),
    GREEN_WOOL(44, "Green Wool", true, true, true, false, true, true, false, true, null),
    RED_WOOL(45, "Red Wool", true, true, true, false, true, true, false, true, null),
    BLACK_WOOL(46, "Black Wool", true, true, true, false, true, true, false, true, null),

    /**
     * Cactus is not opaque, but blocksSkyLight lists it explicitly and fullCubeModel excludes it.
     */
    CACTUS(47, "Cactus", true, false, true, false, true, true, false, true, null),
    YELLOW_FLOWER(48, "Yellow Flower", false, false, true, false, true, true, false, true, null),
    BLUE_FLOWER(49, "Blue Flower", false, false, true, false, true, true, false, true, null),
    SHORT_GRASS(50, "Short Grass", false, false, true, false, true, true, false, true, null),

    // Torches: a floor state plus one ID per wall.
    TORCH_FLOOR(51, "Torch", false, false, true, false, true, true, false, true, null),
    TORCH_NORTH(52, "Torch", false, false, true, false, true, true, false, true, null),
    TORCH_SOUTH(53, "Torch", false, false, true, false, true, true, false, true, null),
    TORCH_EAST(54, "Torch", false, false, true, false, true, true, false, true, null),
    TORCH_WEST(55, "Torch", false, false, true, false, true, true, false, true, null),
    /**
     * Item form that places TORCH_FLOOR. ID 56 lies outside the 51..55 range that isTorchBlock
     * accepts, so emittedLight gives it 0.
     */
    TORCH(56, "Torch", false, false, false, false, false, false, false, false, TORCH_FLOOR),
    COAL_ORE(57, "Coal Ore", true, true, true, false, true, true, false, true, null),
    SILVER_ORE(58, "Silver Ore", true, true, true, false, true, true, false, true, null),
    GOLD_ORE(59, "Gold Ore", true, true, true, false, true, true, false, true, null),
    MITHRIL_ORE(60, "Mithril Ore", true, true, true, false, true, true, false, true, null),
    ADAMANTIUM_ORE(61, "Adamantium Ore", true, true, true, false, true, true, false, true, null),
    RUNIC_ORE(62, "Runic Ore", true, true, true, false, true, true, false, true, null),

    HARDSTONE(63, "Hardstone", true, true, true, false, true, true, false, true, null),

    JUNGLE_GRASS(64, "Jungle Grass", true, true, true, false, true, true, false, true, null),
    JUNGLE_LOG(65, "Jungle Log", true, true, true, false, true, true, false, true, null),
    JUNGLE_LEAVES(66, "Jungle Leaves", true, false, true, false, true, true, false, true, null),
    TALL_GRASS(67, "Tall Grass", false, false, true, false, true, true, false, true, null),
    JUNGLE_PLANKS(68, "Jungle Planks", true, true, true, false, true, true, false, true, null),

    // Furniture piece IDs are grouped by type, and each group is ordered north, south,
    // east, then west. This lets the voxel orientation be derived from the block itself.
    CHAIR_NORTH(69, "Chair", true, false, true, false, true, true, false, true, null),
    CHAIR_SOUTH(70, "Chair", true, false, true, false, true, true, false, true, null),
    CHAIR_EAST(71, "Chair", true, false, true, false, true, true, false, true, null),
    CHAIR_WEST(72, "Chair", true, false, true, false, true, true, false, true, null),
    COUCH_NORTH(73, "Couch", true, false, true, false, true, true, false, true, null),
    COUCH_SOUTH(74, "Couch", true, false, true, false, true, true, false, true, null),
    COUCH_EAST(75, "Couch", true, false, true, false, true, true, false, true, null),
    COUCH_WEST(76, "Couch", true, false, true, false, true, true, false, true, null),
    SIDE_TABLE_NORTH(77, "Side Table", true, false, true, false, true, true, false, true, null),
    SIDE_TABLE_SOUTH(78, "Side Table", true, false, true, false, true, true, false, true, null),
    SIDE_TABLE_EAST(79, "Side Table", true, false, true, false, true, true, false, true, null),
    SIDE_TABLE_WEST(80, "Side Table", true, false, true, false, true, true, false, true, null),
    TABLE_NORTH(81, "Table", true, false, true, false, true, true, false, true, null),
    TABLE_SOUTH(82, "Table", true, false, true, false, true, true, false, true, null),
    TABLE_EAST(83, "Table", true, false, true, false, true, true, false, true, null),
    TABLE_WEST(84, "Table", true, false, true, false, true, true, false, true, null),
    SINK_NORTH(85, "Sink", true, false, true, false, true, true, false, true, null),
    SINK_SOUTH(86, "Sink", true, false, true, false, true, true, false, true, null),
    SINK_EAST(87, "Sink", true, false, true, false, true, true, false, true, null),
    SINK_WEST(88, "Sink", true, false, true, false, true, true, false, true, null),
    FRIDGE_NORTH(89, "Fridge", true, false, true, false, true, true, false, true, null),
    FRIDGE_SOUTH(90, "Fridge", true, false, true, false, true, true, false, true, null),
    FRIDGE_EAST(91, "Fridge", true, false, true, false, true, true, false, true, null),
    FRIDGE_WEST(92, "Fridge", true, false, true, false, true, true, false, true, null),
    BED_NORTH(93, "Bed", true, false, true, false, true, true, false, true, null),
    BED_SOUTH(94, "Bed", true, false, true, false, true, true, false, true, null),
    BED_EAST(95, "Bed", true, false, true, false, true, true, false, true, null),
    BED_WEST(96, "Bed", true, false, true, false, true, true, false, true, null),
    // Two-voxel furniture uses a secondary state next to the primary block. The secondary
    // states are ordered north, south, east, then west in their own group.
    COUCH_SECONDARY_NORTH(97, "Couch", true, false, true, false, true, true, false, true, null),
    COUCH_SECONDARY_SOUTH(98, "Couch", true, false, true, false, true, true, false, true, null),
    COUCH_SECONDARY_EAST(99, "Couch", true, false, true, false, true, true, false, true, null),
    COUCH_SECONDARY_WEST(100, "Couch", true, false, true, false, true, true, false, true, null),
    FRIDGE_SECONDARY_NORTH(101, "Fridge", true, false, true, false, true, true, false, true, null),
    FRIDGE_SECONDARY_SOUTH(102, "Fridge", true, false, true, false, true, true, false, true, null),
    FRIDGE_SECONDARY_EAST(103, "Fridge", true, false, true, false, true, true, false, true, null),
    FRIDGE_SECONDARY_WEST(104, "Fridge", true, false, true, false, true, true, false, true, null),
    BED_SECONDARY_NORTH(105, "Bed", true, false, true, false, true, true, false, true, null),
    BED_SECONDARY_SOUTH(106, "Bed", true, false, true, false, true, true, false, true, null),
    BED_SECONDARY_EAST(107, "Bed", true, false, true, false, true, true, false, true, null),
    BED_SECONDARY_WEST(108, "Bed", true, false, true, false, true, true, false, true, null),
    /**
     * Chest, both furnace states, the spinning wheel and the colour station are full cubes that
     * isContainerBlock also reports as containers.
     */
    CHEST(109, "Chest", true, true, true, false, true, true, false, true, null),
    FURNACE(110, "Furnace", true, true, true, false, true, true, false, true, null),
    /**
     * The lit furnace shares the name "Furnace". Apart from the torch states, it is the only block
     * with a non-zero emittedLight, at level 10.
     */
    FURNACE_LIT(111, "Furnace", true, true, true, false, true, true, false, true, null),
    APPLE(112, "Apple", false, false, true, false, true, true, false, true, null),
    FLAX(113, "Flax", false, false, true, false, true, true, false, true, null),
    SPINNING_WHEEL(114, "Spinning Wheel", true, true, true, false, true, true, false, true, null),
    COLOR_STATION(115, "Color Station", true, true, true, false, true, true, false, true, null),
    ROAD(116, "Road", true, true, true, false, true, true, false, true, null),
    /**
     * Pole, crossarms and power lines use utility models, but isElectricDevice leaves them out.
     */
    POWER_POLE(117, "Power Pole", true, false, true, false, true, true, false, true, null),
    POWER_CROSSARM_X(118, "Crossarm X", true, false, true, false, true, true, false, true, null),
    POWER_CROSSARM_Z(119, "Crossarm Z", true, false, true, false, true, true, false, true, null),
    POWER_LINE_X(120, "Power Line X", false, false, true, false, true, true, false, true, null),
    POWER_LINE_Z(121, "Power Line Z", false, false, true, false, true, true, false, true, null),
    POWER_GENERATOR(122, "Grid Generator", true, true, true, false, true, true, false, true, null),

    // Light bulbs: floor and ceiling mounts, each with an off and an on state.
    // `LIGHT_BULB` is the item form and places as the floor-mounted off state.
    LIGHT_BULB_FLOOR_OFF(123, "Light Bulb", false, false, true, false, true, true, false, true, null),
    LIGHT_BULB_CEILING_OFF(124, "Light Bulb", false, false, true, false, true, true, false, true, null),
    LIGHT_BULB_FLOOR_ON(125, "Light Bulb", false, false, true, false, true, true, false, true, null),
    LIGHT_BULB_CEILING_ON(126, "Light Bulb", false, false, true, false, true, true, false, true, null),
    /**
     * ID 127 lies past the 123..126 range that isLightBulb accepts. The item form is therefore not
     * an electric device and never emits white light.
     */
    LIGHT_BULB(127, "Light Bulb", false, false, false, false, false, false, false, false, LIGHT_BULB_FLOOR_OFF),
    /**
     * Floor switch states; powerSwitchFace reports TOP for both of them.
     */
    POWER_SWITCH_OFF(128, "Power Switch", false, false, true, false, true, true, false, true, null),
    POWER_SWITCH_ON(129, "Power Switch", false, false, true, false, true, true, false, true, null),
    /**
     * Item form whose placementBlock is AIR, so placing it produces air.
     */
    WIRING_TOOL(130, "Wiring Tool", false, false, false, false, false, false, false, false, AIR),

    // Wall-mounted switches have an off and an on state per attachment face.
    POWER_SWITCH_NORTH_OFF(131, "Power Switch", false, false, true, false, true, true, false, true, null),
    POWER_SWITCH_NORTH_ON(132, "Power Switch", false, false, true, false, true, true, false, true, null),
    POWER_SWITCH_SOUTH_OFF(133, "Power Switch", false, false, true, false, true, true, false, true, null),
    POWER_SWITCH_SOUTH_ON(134, "Power Switch", false, false, true, false, true, true, false, true, null),
    POWER_SWITCH_EAST_OFF(135, "Power Switch", false, false, true, false, true, true, false, true, null),
    POWER_SWITCH_EAST_ON(136, "Power Switch", false, false, true, false, true, true, false, true, null),
    POWER_SWITCH_WEST_OFF(137, "Power Switch", false, false, true, false, true, true, false, true, null),
    POWER_SWITCH_WEST_ON(138, "Power Switch", false, false, true, false, true, true, false, true, null),
    /**
     * The north-facing generator is the plain POWER_GENERATOR at ID 122. These three facings sit
     * at 139..141, so the generator states do not form one contiguous range.
     */
    POWER_GENERATOR_SOUTH(139, "Grid Generator", true, true, true, false, true, true, false, true, null),
    POWER_GENERATOR_EAST(140, "Grid Generator", true, true, true, false, true, true, false, true, null),
    POWER_GENERATOR_WEST(141, "Grid Generator", true, true, true, false, true, true, false, true, null),
    /**
     * The barrel counts both as a container and as a utility-model block, so fullCubeModel is
     * false for it.
     */
    BARREL(142, "Roadside Barrel", true, false, true, false, true, true, false, true, null),

    // Broken carts come in an X and a Z orientation.
    BROKEN_CART_X(143, "Broken Wooden Cart", true, false, true, false, true, true, false, true, null),
    BROKEN_CART_Z(144, "Broken Wooden Cart", true, false, true, false, true, true, false, true, null),
    SNOW_GRASS(145, "Snow Grass", true, true, true, false, true, true, false, true, null),
    SNOW_LOG(146, "Snow Log", true, true, true, false, true, true, false, true, null),
    SNOW_LEAVES(147, "Snow Leaves", true, false, true, false, true, true, false, true, null),
    PEACH(148, "Peach", false, false, true, false, true, true, false, true, null),

    // Combiner and splitter states are ordered top, bottom, north, south, east, west.
    POWER_COMBINER_TOP(149, "Power Combiner", false, false, true, false, true, true, false, true, null),
    POWER_COMBINER_BOTTOM(150, "Power Combiner", false, false, true, false, true, true, false, true, null),
    POWER_COMBINER_NORTH(151, "Power Combiner", false, false, true, false, true, true, false, true, null),
    POWER_COMBINER_SOUTH(152, "Power Combiner", false, false, true, false, true, true, false, true, null),
    POWER_COMBINER_EAST(153, "Power Combiner", false, false, true, false, true, true, false, true, null),
    POWER_COMBINER_WEST(154, "Power Combiner", false, false, true, false, true, true, false, true, null),
    POWER_SPLITTER_TOP(155, "Power Splitter", false, false, true, false, true, true, false, true, null),
    POWER_SPLITTER_BOTTOM(156, "Power Splitter", false, false, true, false, true, true, false, true, null),
    POWER_SPLITTER_NORTH(157, "Power Splitter", false, false, true, false, true, true, false, true, null),
    POWER_SPLITTER_SOUTH(158, "Power Splitter", false, false, true, false, true, true, false, true, null),
    POWER_SPLITTER_EAST(159, "Power Splitter", false, false, true, false, true, true, false, true, null),
    POWER_SPLITTER_WEST(160, "Power Splitter", false, false, true, false, true, true, false, true, null),

    /**
     * Battery IDs 161..164 run north, south, east, west. The ceiling variant is appended at 181,
     * so isPowerBattery tests it separately.
     */
    POWER_BATTERY_NORTH(161, "Power Battery", true, true, true, false, true, true, false, true, null),
    POWER_BATTERY_SOUTH(162, "Power Battery", true, true, true, false, true, true, false, true, null),
    POWER_BATTERY_EAST(163, "Power Battery", true, true, true, false, true, true, false, true, null),
    POWER_BATTERY_WEST(164, "Power Battery", true, true, true, false, true, true, false, true, null),
    /**
     * Wind turbine IDs 165..168 follow the same north, south, east, west order that
     * windTurbineFacing maps.
     */
    WIND_TURBINE_NORTH(165, "Wind Turbine", true, false, true, false, true, true, false, true, null),
    WIND_TURBINE_SOUTH(166, "Wind Turbine", true, false, true, false, true, true, false, true, null),
    WIND_TURBINE_EAST(167, "Wind Turbine", true, false, true, false, true, true, false, true, null),
    WIND_TURBINE_WEST(168, "Wind Turbine", true, false, true, false, true, true, false, true, null),
    /**
     * Extra top and bottom mount states for the south, east and west facings. A north-facing top
     * or bottom mount uses the base POWER_*_TOP or POWER_*_BOTTOM state in the six-face group.
     */
    POWER_COMBINER_TOP_SOUTH(169, "Power Combiner", false, false, true, false, true, true, false, true, null),
    POWER_COMBINER_TOP_EAST(170, "Power Combiner", false, false, true, false, true, true, false, true, null),
    POWER_COMBINER_TOP_WEST(171, "Power Combiner", false, false, true, false, true, true, false, true, null),
    POWER_COMBINER_BOTTOM_SOUTH(172, "Power Combiner", false, false, true, false, true, true, false, true, null),
    POWER_COMBINER_BOTTOM_EAST(173, "Power Combiner", false, false, true, false, true, true, false, true, null),
    POWER_COMBINER_BOTTOM_WEST(174, "Power Combiner", false, false, true, false, true, true, false, true, null),
    POWER_SPLITTER_TOP_SOUTH(175, "Power Splitter", false, false, true, false, true, true, false, true, null),
    POWER_SPLITTER_TOP_EAST(176, "Power Splitter", false, false, true, false, true, true, false, true, null),
    POWER_SPLITTER_TOP_WEST(177, "Power Splitter", false, false, true, false, true, true, false, true, null),
    POWER_SPLITTER_BOTTOM_SOUTH(178, "Power Splitter", false, false, true, false, true, true, false, true, null),
    POWER_SPLITTER_BOTTOM_EAST(179, "Power Splitter", false, false, true, false, true, true, false, true, null),
    POWER_SPLITTER_BOTTOM_WEST(180, "Power Splitter", false, false, true, false, true, true, false, true, null),
    POWER_BATTERY_CEILING(181, "Power Battery", true, true, true, false, true, true, false, true, null);

    private final int id;
    private final String displayName;
    private final boolean solid;
    private final boolean opaque;
    private final boolean renderable;
    private final boolean translucent;
    private final boolean raycastTarget;
    private final boolean breakable;
    private final boolean falling;
    /**
     * False for AIR, DOOR and the item forms: water bucket, torch, light bulb and wiring tool.
     */
    private final boolean worldBlock;
    /**
     * Never null after construction, because the constructor substitutes the constant itself for a
     * null argument.
     */
    private final BlockType placementBlock;
    /**
     * Indexed by ID. Sizing it by the constant count works only while IDs run from 0 to count
     * minus 1 with no gaps. An ID at or past the count would throw during class initialisation,
     * and a gap would leave a null slot that fromId would return.
     */
    private static final BlockType[] BY_ID = new BlockType[BlockType.values().length];
    /**
     * Matches the 16 constants from WHITE_WOOL (31) to BLACK_WOOL (46). woolByColorIndex wraps
     * colour indexes by this value.
     */
    public static final int WOOL_COLOR_COUNT = 16;

    static {
        // This runs after every constant has been constructed. BY_ID must be declared above this
        // block because static initialisers run in textual order. If two constants shared an ID,
        // the later one would overwrite the earlier one in the slot.
        for (BlockType type : BlockType.values()) {
            BY_ID[type.id] = type;
        }
    }

    BlockType(int id, String displayName, boolean solid, boolean opaque, boolean renderable,
              boolean translucent, boolean raycastTarget, boolean breakable, boolean falling,
              boolean worldBlock, BlockType placementBlock) {
        this.id = id;
        this.displayName = displayName;
        this.solid = solid;
        this.opaque = opaque;
        this.renderable = renderable;
        this.translucent = translucent;
        this.raycastTarget = raycastTarget;
        this.breakable = breakable;
        this.falling = falling;
        this.worldBlock = worldBlock;
        // Substituting the constant for null means placementBlock() never returns null. For
        // example, GRASS places as GRASS, while TORCH places as TORCH_FLOOR.
        this.placementBlock = placementBlock == null ? this : placementBlock;
    }

    public int id() { return id; }

    public String displayName() { return displayName; }

    public boolean solid() { return solid; }

    public boolean opaque() { return opaque; }

    public boolean renderable() { return renderable; }

    public boolean translucent() { return translucent; }

    public boolean raycastTarget() { return raycastTarget; }

    public boolean breakable() { return breakable; }

    public boolean falling() { return falling; }

    public boolean worldBlock() { return worldBlock; }

    public BlockType placementBlock() {
        return placementBlock;
    }

    public boolean replaceable() {
        return this == AIR || this == WATER;
    }

    /**
     * All three leaf kinds and the cactus are not opaque, yet they still block sky light. Doors
     * count only while solid, which means only their closed states. Glass and water let sky light
     * through.
     */
    public boolean blocksSkyLight() {
        return opaque || this == LEAVES || this == JUNGLE_LEAVES || this == SNOW_LEAVES ||
            this == CACTUS || (isDoorBlock() && solid);
    }

    /**
     * Narrower than blocksSkyLight: leaves and cactus let block light pass. Only opaque blocks and
     * closed door halves stop it.
     */
    public boolean blocksBlockLight() {
        return opaque || (isDoorBlock() && solid);
    }

    /**
     * Every block without a special model counts as a full cube, including AIR, WATER, GLASS and
     * the item forms. Whether anything is drawn at all is decided separately by the renderable
     * flag.
     */
    public boolean fullCubeModel() {
        return !isCrossPlant() && this != CACTUS && !isDoorBlock() && !isTorchBlock() &&
            !isFurnitureBlock() && !isUtilityModelBlock();
    }

    public boolean isFlower() {
        return this == FLOWER || this == YELLOW_FLOWER || this == BLUE_FLOWER;
    }

    /**
     * Cross plants are the three flowers, short and tall grass, apple, peach and flax, and
     * fullCubeModel excludes all of them.
     */
    public boolean isCrossPlant() {
        return isFlower() || this == SHORT_GRASS || this == TALL_GRASS || this == APPLE || this == PEACH || this == FLAX;
    }

    public boolean isOre() {
        return this == COAL_ORE || this == SILVER_ORE || this == GOLD_ORE || this == MITHRIL_ORE
            || this == ADAMANTIUM_ORE || this == RUNIC_ORE;
    }

    /**
     * Covers both furnace states and both broken-cart orientations, as well as the chest, barrel,
     * spinning wheel and colour station.
     */
    public boolean isContainerBlock() {
        return this == CHEST || this == BARREL || isBrokenCart() || this == FURNACE || this == FURNACE_LIT || this == SPINNING_WHEEL || this == COLOR_STATION;
    }

    public boolean isFurnace() {
        return this == FURNACE || this == FURNACE_LIT;
    }

    /**
     * A range check over IDs 14..29. It excludes the DOOR item at 30, and any constant inserted
     * inside the range would silently become a door.
     */
    public boolean isDoorBlock() {
        return id >= DOOR_NORTH_CLOSED_BOTTOM.id && id <= DOOR_WEST_OPEN_TOP.id;
    }

    /**
     * IDs 51..55 only; the TORCH item at 56 falls outside.
     */
    public boolean isTorchBlock() {
        return id >= TORCH_FLOOR.id && id <= TORCH_WEST.id;
    }

    /**
     * Covers IDs 69..108: the seven primary groups from chair to bed plus the twelve secondary
     * states.
     */
    public boolean isFurnitureBlock() {
        return id >= CHAIR_NORTH.id && id <= BED_SECONDARY_WEST.id;
    }

    public boolean isPowerLine() {
        return this == POWER_LINE_X || this == POWER_LINE_Z;
    }

    /**
     * Marks blocks drawn with their own prop or electrical model rather than a cube, and
     * fullCubeModel excludes them. Poles, crossarms and lines are included here even though they
     * are not electric devices.
     */
    public boolean isUtilityModelBlock() {
        return this == POWER_POLE || this == POWER_CROSSARM_X || this == POWER_CROSSARM_Z ||
            isPowerGenerator() || isPowerLine() || isLightBulb() || isPowerSwitch() ||
            isPowerCombiner() || isPowerSplitter() || isPowerBattery() || isWindTurbine() ||
            this == BARREL || isBrokenCart();
    }

    public boolean isBrokenCart() {
        return this == BROKEN_CART_X || this == BROKEN_CART_Z;
    }

    /**
     * IDs 123..126 only, so the LIGHT_BULB item form at 127 is excluded.
     */
    public boolean isLightBulb() {
        return id >= LIGHT_BULB_FLOOR_OFF.id && id <= LIGHT_BULB_CEILING_ON.id;
    }

    public boolean lightBulbCeilingMounted() {
        return this == LIGHT_BULB_CEILING_OFF || this == LIGHT_BULB_CEILING_ON;
    }

    public boolean lightBulbPowered() {
        return this == LIGHT_BULB_FLOOR_ON || this == LIGHT_BULB_CEILING_ON;
    }

    /**
     * Maps the two flags to one of the four bulb states. For example, (true, false) gives
     * LIGHT_BULB_CEILING_OFF and (false, true) gives LIGHT_BULB_FLOOR_ON.
     */
    public static BlockType lightBulbState(boolean ceilingMounted, boolean powered) {
        if (ceilingMounted) return powered ? LIGHT_BULB_CEILING_ON : LIGHT_BULB_CEILING_OFF;
        return powered ? LIGHT_BULB_FLOOR_ON : LIGHT_BULB_FLOOR_OFF;
    }

    /**
     * Lists all ten switch states by name because their IDs (128, 129 and 131..138) are split by
     * WIRING_TOOL at 130, so a single range check would not work.
     */
    public boolean isPowerSwitch() {
        return this == POWER_SWITCH_OFF || this == POWER_SWITCH_ON ||
            this == POWER_SWITCH_NORTH_OFF || this == POWER_SWITCH_NORTH_ON ||
            this == POWER_SWITCH_SOUTH_OFF || this == POWER_SWITCH_SOUTH_ON ||
            this == POWER_SWITCH_EAST_OFF || this == POWER_SWITCH_EAST_ON ||
            this == POWER_SWITCH_WEST_OFF || this == POWER_SWITCH_WEST_ON;
    }

    public boolean powerSwitchOn() {
        return this == POWER_SWITCH_ON || this == POWER_SWITCH_NORTH_ON ||
            this == POWER_SWITCH_SOUTH_ON || this == POWER_SWITCH_EAST_ON ||
            this == POWER_SWITCH_WEST_ON;
    }

    /**
     * Floor switches attach on TOP. Any non-switch constant throws, so callers test isPowerSwitch
     * first.
     */
    public BlockFace powerSwitchFace() {
        return switch (this) {
            case POWER_SWITCH_OFF, POWER_SWITCH_ON -> BlockFace.TOP;
            case POWER_SWITCH_NORTH_OFF, POWER_SWITCH_NORTH_ON -> BlockFace.NORTH;
            case POWER_SWITCH_SOUTH_OFF, POWER_SWITCH_SOUTH_ON -> BlockFace.SOUTH;
            case POWER_SWITCH_EAST_OFF, POWER_SWITCH_EAST_ON -> BlockFace.EAST;
            case POWER_SWITCH_WEST_OFF, POWER_SWITCH_WEST_ON -> BlockFace.WEST;
            default -> throw new IllegalStateException(this + " is not a power switch");
        };
    }

    /**
     * The switch has no default case, so BlockFace has exactly these six faces. BOTTOM has no
     * switch state and yields AIR.
     */
    public static BlockType powerSwitchState(BlockFace attachmentFace, boolean on) {
        return switch (attachmentFace) {
            case TOP -> on ? POWER_SWITCH_ON : POWER_SWITCH_OFF;
            case NORTH -> on ? POWER_SWITCH_NORTH_ON : POWER_SWITCH_NORTH_OFF;
            case SOUTH -> on ? POWER_SWITCH_SOUTH_ON : POWER_SWITCH_SOUTH_OFF;
            case EAST -> on ? POWER_SWITCH_EAST_ON : POWER_SWITCH_EAST_OFF;
            case WEST -> on ? POWER_SWITCH_WEST_ON : POWER_SWITCH_WEST_OFF;
            case BOTTOM -> AIR;
        };
    }

    /**
     * Covers generators, bulbs, switches, combiners, splitters, batteries and turbines; passive
     * parts of the grid such as poles and lines are not included.
     */
    public boolean isElectricDevice() {
        return isPowerGenerator() || isLightBulb() || isPowerSwitch() || isPowerCombiner() ||
            isPowerSplitter() || isPowerBattery() || isWindTurbine();
    }

    /**
     * Checks two ID ranges: the six-face group 149..154 and the extra top and bottom facings
     * 169..174.
     */
    public boolean isPowerCombiner() {
        return (id >= POWER_COMBINER_TOP.id && id <= POWER_COMBINER_WEST.id) ||
            (id >= POWER_COMBINER_TOP_SOUTH.id && id <= POWER_COMBINER_BOTTOM_WEST.id);
    }

    /**
     * Splitter ranges are the six-face group 155..160 and the extra facings 175..180.
     */
    public boolean isPowerSplitter() {
        return (id >= POWER_SPLITTER_TOP.id && id <= POWER_SPLITTER_WEST.id) ||
            (id >= POWER_SPLITTER_TOP_SOUTH.id && id <= POWER_SPLITTER_BOTTOM_WEST.id);
    }

    public boolean isMountedPowerDevice() {
        return isPowerCombiner() || isPowerSplitter();
    }

    /**
     * The extra-facing states are matched first because the offset table below covers only the
     * six-face group. A base state decodes from its offset. For example, POWER_SPLITTER_EAST is
     * 159, and 159 minus POWER_SPLITTER_TOP (155) gives 4, which maps to EAST.
     */
    public BlockFace mountedPowerFace() {
        if (!isMountedPowerDevice()) throw new IllegalStateException(this + " is not a mounted power device");
        // Top and bottom states facing south, east or west have their own IDs outside
        // the six-face group.
        if (this == POWER_COMBINER_TOP_SOUTH || this == POWER_COMBINER_TOP_EAST ||
            this == POWER_COMBINER_TOP_WEST || this == POWER_SPLITTER_TOP_SOUTH ||
            this == POWER_SPLITTER_TOP_EAST || this == POWER_SPLITTER_TOP_WEST) {
            return BlockFace.TOP;
        }
        if (this == POWER_COMBINER_BOTTOM_SOUTH || this == POWER_COMBINER_BOTTOM_EAST ||
            this == POWER_COMBINER_BOTTOM_WEST || this == POWER_SPLITTER_BOTTOM_SOUTH ||
            this == POWER_SPLITTER_BOTTOM_EAST || this == POWER_SPLITTER_BOTTOM_WEST) {
            return BlockFace.BOTTOM;
        }
        int offset = isPowerCombiner() ? id - POWER_COMBINER_TOP.id : id - POWER_SPLITTER_TOP.id;
        return switch (offset) {
            case 0 -> BlockFace.TOP;
            case 1 -> BlockFace.BOTTOM;
            case 2 -> BlockFace.NORTH;
            case 3 -> BlockFace.SOUTH;
            case 4 -> BlockFace.EAST;
            case 5 -> BlockFace.WEST;
            default -> throw new IllegalStateException("Invalid mounted power state " + this);
        };
    }

    /**
     * Defaults the facing to NORTH, so top and bottom mounts get the base POWER_*_TOP or
     * POWER_*_BOTTOM state.
     */
    public static BlockType mountedPowerState(BlockType canonical, BlockFace face) {
        return mountedPowerState(canonical, face, DoorFacing.NORTH);
    }

    /**
     * Only the twelve extra top and bottom states have a facing other than NORTH. Every other
     * constant reports NORTH, including the base states and blocks that are not devices.
     */
    public DoorFacing mountedPowerFacing() {
        return switch (this) {
            case POWER_COMBINER_TOP_SOUTH, POWER_COMBINER_BOTTOM_SOUTH,
                 POWER_SPLITTER_TOP_SOUTH, POWER_SPLITTER_BOTTOM_SOUTH -> DoorFacing.SOUTH;
            case POWER_COMBINER_TOP_EAST, POWER_COMBINER_BOTTOM_EAST,
                 POWER_SPLITTER_TOP_EAST, POWER_SPLITTER_BOTTOM_EAST -> DoorFacing.EAST;
            case POWER_COMBINER_TOP_WEST, POWER_COMBINER_BOTTOM_WEST,
                 POWER_SPLITTER_TOP_WEST, POWER_SPLITTER_BOTTOM_WEST -> DoorFacing.WEST;
            default -> DoorFacing.NORTH;
        };
    }

    /**
     * Top and bottom mounts pick their state by facing: a combiner canonical selects combiner
     * states, and any other canonical selects splitter states. Side mounts ignore the facing and
     * add the face offset to the group start. For example, a splitter on EAST gives 155 + 4 = 159,
     * which is POWER_SPLITTER_EAST. For side faces, a canonical that is neither a combiner nor a
     * splitter yields AIR.
     */
    public static BlockType mountedPowerState(BlockType canonical, BlockFace face, DoorFacing facing) {
        if (face == BlockFace.TOP || face == BlockFace.BOTTOM) {
            boolean combiner = canonical.isPowerCombiner();
            return switch (facing) {
                case NORTH -> face == BlockFace.TOP
                    ? (combiner ? POWER_COMBINER_TOP : POWER_SPLITTER_TOP)
                    : (combiner ? POWER_COMBINER_BOTTOM : POWER_SPLITTER_BOTTOM);
                case SOUTH -> face == BlockFace.TOP
                    ? (combiner ? POWER_COMBINER_TOP_SOUTH : POWER_SPLITTER_TOP_SOUTH)
                    : (combiner ? POWER_COMBINER_BOTTOM_SOUTH : POWER_SPLITTER_BOTTOM_SOUTH);
                case EAST -> face == BlockFace.TOP
                    ? (combiner ? POWER_COMBINER_TOP_EAST : POWER_SPLITTER_TOP_EAST)
                    : (combiner ? POWER_COMBINER_BOTTOM_EAST : POWER_SPLITTER_BOTTOM_EAST);
                case WEST -> face == BlockFace.TOP
                    ? (combiner ? POWER_COMBINER_TOP_WEST : POWER_SPLITTER_TOP_WEST)
                    : (combiner ? POWER_COMBINER_BOTTOM_WEST : POWER_SPLITTER_BOTTOM_WEST);
            };
        }
        int offset = switch (face) {
            case TOP -> 0;
            case BOTTOM -> 1;
            case NORTH -> 2;
            case SOUTH -> 3;
            case EAST -> 4;
            case WEST -> 5;
        };
        int base = canonical.isPowerCombiner() ? POWER_COMBINER_TOP.id
            : canonical.isPowerSplitter() ? POWER_SPLITTER_TOP.id
            : -1;
        return base < 0 ? AIR : fromId(base + offset);
    }

    public boolean isPowerBattery() {
        return (id >= POWER_BATTERY_NORTH.id && id <= POWER_BATTERY_WEST.id) ||
            this == POWER_BATTERY_CEILING;
    }

    /**
     * Throws for POWER_BATTERY_CEILING as well as for non-batteries; powerBatteryFace is the
     * method that handles the ceiling variant.
     */
    public DoorFacing powerBatteryFacing() {
        return switch (this) {
            case POWER_BATTERY_NORTH -> DoorFacing.NORTH;
            case POWER_BATTERY_SOUTH -> DoorFacing.SOUTH;
            case POWER_BATTERY_EAST -> DoorFacing.EAST;
            case POWER_BATTERY_WEST -> DoorFacing.WEST;
            default -> throw new IllegalStateException(this + " is not a power battery");
        };
    }

    public static BlockType powerBatteryState(DoorFacing facing) {
        return switch (facing) {
            case NORTH -> POWER_BATTERY_NORTH;
            case SOUTH -> POWER_BATTERY_SOUTH;
            case EAST -> POWER_BATTERY_EAST;
            case WEST -> POWER_BATTERY_WEST;
        };
    }

    /**
     * Wall batteries report the wall face, and the ceiling battery attaches on the BOTTOM face.
     */
    public BlockFace powerBatteryFace() {
        return switch (this) {
            case POWER_BATTERY_NORTH -> BlockFace.NORTH;
            case POWER_BATTERY_SOUTH -> BlockFace.SOUTH;
            case POWER_BATTERY_EAST -> BlockFace.EAST;
            case POWER_BATTERY_WEST -> BlockFace.WEST;
            case POWER_BATTERY_CEILING -> BlockFace.BOTTOM;
            default -> throw new IllegalStateException(this + " is not a power battery");
        };
    }

    /**
     * A TOP placement stands on the floor and takes floorFacing. Side faces map directly, and
     * BOTTOM gives the ceiling state. For example, (TOP, EAST) gives POWER_BATTERY_EAST, the same
     * state as any placement on the EAST face.
     */
    public static BlockType powerBatteryState(BlockFace placementFace, DoorFacing floorFacing) {
        return switch (placementFace) {
            case TOP -> powerBatteryState(floorFacing);
            case NORTH -> POWER_BATTERY_NORTH;
            case SOUTH -> POWER_BATTERY_SOUTH;
            case EAST -> POWER_BATTERY_EAST;
            case WEST -> POWER_BATTERY_WEST;
            case BOTTOM -> POWER_BATTERY_CEILING;
        };
    }

    /**
     * IDs 165..168, which form one contiguous range.
     */
    public boolean isWindTurbine() {
        return id >= WIND_TURBINE_NORTH.id && id <= WIND_TURBINE_WEST.id;
    }

    public DoorFacing windTurbineFacing() {
        return switch (this) {
            case WIND_TURBINE_NORTH -> DoorFacing.NORTH;
            case WIND_TURBINE_SOUTH -> DoorFacing.SOUTH;
            case WIND_TURBINE_EAST -> DoorFacing.EAST;
            case WIND_TURBINE_WEST -> DoorFacing.WEST;
            default -> throw new IllegalStateException(this + " is not a wind turbine");
        };
    }

    public static BlockType windTurbineState(DoorFacing facing) {
        return switch (facing) {
            case NORTH -> WIND_TURBINE_NORTH;
            case SOUTH -> WIND_TURBINE_SOUTH;
            case EAST -> WIND_TURBINE_EAST;
            case WEST -> WIND_TURBINE_WEST;
        };
    }

    /**
     * The four generator states are not contiguous (122 and 139..141), so membership is tested by
     * name rather than by a range.
     */
    public boolean isPowerGenerator() {
        return this == POWER_GENERATOR
            || this == POWER_GENERATOR_SOUTH
            || this == POWER_GENERATOR_EAST
            || this == POWER_GENERATOR_WEST;
    }

    public DoorFacing powerGeneratorFacing() {
        return switch (this) {
            case POWER_GENERATOR -> DoorFacing.NORTH;
            case POWER_GENERATOR_SOUTH -> DoorFacing.SOUTH;
            case POWER_GENERATOR_EAST -> DoorFacing.EAST;
            case POWER_GENERATOR_WEST -> DoorFacing.WEST;
            default -> throw new IllegalStateException(this + " is not a power generator");
        };
    }

    /**
     * NORTH maps to the plain POWER_GENERATOR constant, not to a _NORTH variant.
     */
    public static BlockType powerGeneratorState(DoorFacing facing) {
        return switch (facing) {
            case NORTH -> POWER_GENERATOR;
            case SOUTH -> POWER_GENERATOR_SOUTH;
            case EAST -> POWER_GENERATOR_EAST;
            case WEST -> POWER_GENERATOR_WEST;
        };
    }

    /**
     * Compares device families, not exact states. LIGHT_BULB_FLOOR_OFF and LIGHT_BULB_CEILING_ON
     * match, but a bulb and a switch do not. A null argument gives false, and a non-device never
     * matches anything.
     */
    public boolean isSameElectricDevice(BlockType other) {
        if (other == null) return false;
        return (isPowerGenerator() && other.isPowerGenerator())
            || (isLightBulb() && other.isLightBulb())
            || (isPowerSwitch() && other.isPowerSwitch())
            || (isPowerCombiner() && other.isPowerCombiner())
            || (isPowerSplitter() && other.isPowerSplitter())
            || (isPowerBattery() && other.isPowerBattery())
            || (isWindTurbine() && other.isWindTurbine());
    }

    /**
     * Secondary states are matched first because the formula (id - 69) / 4 only covers the primary
     * groups 69..96. It assumes FurnitureType declares its types in the same order as those
     * groups. For example, FRIDGE_EAST is 91, and (91 - 69) / 4 = 5, the sixth type.
     */
    public FurnitureType furnitureType() {
        if (!isFurnitureBlock()) throw new IllegalStateException(this + " is not furniture");
        if (id >= COUCH_SECONDARY_NORTH.id && id <= COUCH_SECONDARY_WEST.id) return FurnitureType.COUCH;
        if (id >= FRIDGE_SECONDARY_NORTH.id && id <= FRIDGE_SECONDARY_WEST.id) return FurnitureType.FRIDGE;
        if (id >= BED_SECONDARY_NORTH.id && id <= BED_SECONDARY_WEST.id) return FurnitureType.BED;
        return FurnitureType.values()[(id - CHAIR_NORTH.id) / 4];
    }

    /**
     * Primary states take the remainder of the same offset: FRIDGE_EAST gives 22 % 4 = 2, the
     * third DoorFacing. Secondary states use their offset from their own group start, so
     * BED_SECONDARY_WEST gives 108 - 105 = 3. Both assume DoorFacing is ordered NORTH, SOUTH,
     * EAST, WEST.
     */
    public DoorFacing furnitureFacing() {
        if (!isFurnitureBlock()) throw new IllegalStateException(this + " is not furniture");
        if (isFurnitureSecondary()) {
            int groupStart = switch (furnitureType()) {
                case COUCH -> COUCH_SECONDARY_NORTH.id;
                case FRIDGE -> FRIDGE_SECONDARY_NORTH.id;
                case BED -> BED_SECONDARY_NORTH.id;
                default -> throw new IllegalStateException(this + " has no secondary state");
            };
            return DoorFacing.values()[id - groupStart];
        }
        return DoorFacing.values()[(id - CHAIR_NORTH.id) % 4];
    }

    /**
     * IDs 97..108, covering the couch, fridge and bed secondary groups.
     */
    public boolean isFurnitureSecondary() {
        return id >= COUCH_SECONDARY_NORTH.id && id <= BED_SECONDARY_WEST.id;
    }

    public boolean hasFurnitureSecondary() {
        // Only couches, fridges and beds span two blocks.
        if (!isFurnitureBlock()) return false;
        // Secondary states also pass this check, because furnitureType maps them to COUCH, FRIDGE
        // or BED. The offset methods below therefore return non-zero values for them too.
        FurnitureType type = furnitureType();
        return type == FurnitureType.COUCH || type == FurnitureType.FRIDGE || type == FurnitureType.BED;
    }

    /**
     * Gives the X step from this block to its second voxel. Couches extend sideways: NORTH goes to
     * x - 1 and SOUTH to x + 1. Beds extend along their facing: EAST goes to x + 1 and WEST to x -
     * 1. Fridges and single-block pieces give 0.
     */
    public int furnitureSecondaryOffsetX() {
        if (!hasFurnitureSecondary()) return 0;
        FurnitureType type = furnitureType();
        DoorFacing facing = furnitureFacing();
        return switch (type) {
            case COUCH -> switch (facing) {
                case NORTH -> -1;
                case SOUTH -> 1;
                case EAST, WEST -> 0;
            };
            case FRIDGE -> 0;
            case BED -> switch (facing) {
                case NORTH, SOUTH -> 0;
                case EAST -> 1;
                case WEST -> -1;
            };
            default -> 0;
        };
    }

    /**
     * Only fridges place their second voxel vertically, one block above.
     */
    public int furnitureSecondaryOffsetY() {
        return hasFurnitureSecondary() && furnitureType() == FurnitureType.FRIDGE ? 1 : 0;
    }

    /**
     * Gives the Z step. Couches facing EAST go to z - 1 and WEST to z + 1. Beds facing NORTH go to
     * z - 1 and SOUTH to z + 1. Together with the X offset, every couch and bed has exactly one
     * non-zero horizontal step.
     */
    public int furnitureSecondaryOffsetZ() {
        if (!hasFurnitureSecondary()) return 0;
        FurnitureType type = furnitureType();
        DoorFacing facing = furnitureFacing();
        return switch (type) {
            case COUCH -> switch (facing) {
                case NORTH, SOUTH -> 0;
                case EAST -> -1;
                case WEST -> 1;
            };
            case FRIDGE -> 0;
            case BED -> switch (facing) {
                case NORTH -> -1;
                case SOUTH -> 1;
                case EAST, WEST -> 0;
            };
            default -> 0;
        };
    }

    /**
     * Chairs and couches count as seats, including the couch secondary states.
     */
    public boolean isSeat() {
        return isFurnitureBlock() && (furnitureType() == FurnitureType.CHAIR
            || furnitureType() == FurnitureType.COUCH);
    }

    /**
     * Both bed halves count, the primary state and the secondary state.
     */
    public boolean isBed() {
        return isFurnitureBlock() && furnitureType() == FurnitureType.BED;
    }

    /**
     * Torch states emit 14 and the lit furnace emits 10; every other block, including the TORCH
     * item form, emits 0.
     */
    public int emittedLight() {
        if (isTorchBlock()) {
            return 14;
        }
        return this == FURNACE_LIT ? 10 : 0;
    }

    /**
     * A separate channel from emittedLight: a powered bulb has emittedLight 0 and
     * emittedWhiteLight 15.
     */
    public int emittedWhiteLight() {
        // Powered bulbs emit full-intensity white light.
        return lightBulbPowered() ? 15 : 0;
    }

    /**
     * Floor torches attach on TOP, and any non-torch constant throws.
     */
    public BlockFace torchAttachmentFace() {
        return switch (this) {
            case TORCH_FLOOR -> BlockFace.TOP;
            case TORCH_NORTH -> BlockFace.NORTH;
            case TORCH_SOUTH -> BlockFace.SOUTH;
            case TORCH_EAST -> BlockFace.EAST;
            case TORCH_WEST -> BlockFace.WEST;
            default -> throw new IllegalStateException(this + " is not a torch block");
        };
    }

    /**
     * Inverse of torchAttachmentFace. BOTTOM has no torch state and yields AIR.
     */
    public static BlockType torchState(BlockFace attachmentFace) {
        return switch (attachmentFace) {
            case TOP -> TORCH_FLOOR;
            case NORTH -> TORCH_NORTH;
            case SOUTH -> TORCH_SOUTH;
            case EAST -> TORCH_EAST;
            case WEST -> TORCH_WEST;
            case BOTTOM -> AIR;
        };
    }

    /**
     * The lowest bit of the offset marks the top half. For example, DOOR_EAST_OPEN_TOP is 25, its
     * offset is 11, and 11 % 2 = 1. Non-doors return false rather than throwing.
     */
    public boolean doorTop() {
        if (!isDoorBlock()) return false;
        return ((id - DOOR_NORTH_CLOSED_BOTTOM.id) % 2) == 1;
    }

    /**
     * The second bit of the offset marks an open door. For offset 11, 11 % 4 = 3, which is at
     * least 2, so the door is open.
     */
    public boolean doorOpen() {
        if (!isDoorBlock()) return false;
        return ((id - DOOR_NORTH_CLOSED_BOTTOM.id) % 4) >= 2;
    }

    /**
     * Each block of four offsets is one facing: offset 11 / 4 = 2, which is EAST.
     */
    public DoorFacing doorFacing() {
        if (!isDoorBlock()) throw new IllegalStateException(this + " is not a door block");
        return switch ((id - DOOR_NORTH_CLOSED_BOTTOM.id) / 4) {
            case 0 -> DoorFacing.NORTH;
            case 1 -> DoorFacing.SOUTH;
            case 2 -> DoorFacing.EAST;
            case 3 -> DoorFacing.WEST;
            default -> throw new IllegalStateException("Unexpected door state " + this);
        };
    }

    /**
     * Closed doors facing north or south lie along X, and opening a door swings its panel onto the
     * other axis. Non-doors throw through doorFacing.
     */
    public boolean doorPanelAlongX() {
        DoorFacing facing = doorFacing();
        boolean closedAlongX = facing == DoorFacing.NORTH || facing == DoorFacing.SOUTH;
        return doorOpen() ? !closedAlongX : closedAlongX;
    }

    public boolean isWool() {
        return id >= WHITE_WOOL.id && id <= BLACK_WOOL.id;
    }

    /**
     * Returns each wool colour as a packed 0xRRGGBB value; non-wool constants throw.
     */
    public int woolColor() {
        return switch (this) {
            case WHITE_WOOL -> 0xF0F0F0;
            case ORANGE_WOOL -> 0xE67E22;
            case MAGENTA_WOOL -> 0xB94AC8;
            case LIGHT_BLUE_WOOL -> 0x58A9D8;
            case YELLOW_WOOL -> 0xF2CF32;
            case LIME_WOOL -> 0x75C943;
            case PINK_WOOL -> 0xE887A8;
            case GRAY_WOOL -> 0x555B60;
            case LIGHT_GRAY_WOOL -> 0xA7AAAD;
            case CYAN_WOOL -> 0x2F9CA6;
            case PURPLE_WOOL -> 0x7B43A8;
            case BLUE_WOOL -> 0x3B4FA3;
            case BROWN_WOOL -> 0x795137;
            case GREEN_WOOL -> 0x4F7D35;
            case RED_WOOL -> 0xB63A3A;
            case BLACK_WOOL -> 0x25282B;
            default -> throw new IllegalStateException(this + " is not wool");
        };
    }

    /**
     * Returns the offset from WHITE_WOOL, from 0 to 15, or -1 for anything that is not wool.
     * woolByColorIndex is its inverse.
     */
    public int woolColorIndex() {
        return isWool() ? id - WHITE_WOOL.id : -1;
    }

    /**
     * floorMod wraps any int into 0..15. For example, -1 gives 15 (BLACK_WOOL, ID 46) and 17 gives
     * 1 (ORANGE_WOOL).
     */
    public static BlockType woolByColorIndex(int colorIndex) {
        return fromId(WHITE_WOOL.id + Math.floorMod(colorIndex, WOOL_COLOR_COUNT));
    }

    /**
     * Builds the offset as facing * 4 + open * 2 + top, relying on DoorFacing ordinals NORTH=0,
     * SOUTH=1, EAST=2, WEST=3. For example, (EAST, true, true) gives 14 + 8 + 2 + 1 = 25, which is
     * DOOR_EAST_OPEN_TOP.
     */
    public static BlockType doorState(DoorFacing facing, boolean open, boolean top) {
        int stateOffset = facing.ordinal() * 4 + (open ? 2 : 0) + (top ? 1 : 0);
        return fromId(DOOR_NORTH_CLOSED_BOTTOM.id + stateOffset);
    }

    /**
     * Inverse of furnitureType and furnitureFacing for primary states. For example, TABLE facing
     * EAST gives 69 + 3 * 4 + 2 = 83, which is TABLE_EAST, given that TABLE is the fourth
     * FurnitureType.
     */
    public static BlockType furnitureState(FurnitureType type, DoorFacing facing) {
        return fromId(CHAIR_NORTH.id + type.ordinal() * 4 + facing.ordinal());
    }

    /**
     * Types without a two-block form have no secondary group and yield AIR. For example, BED
     * facing WEST gives 105 + 3 = 108, which is BED_SECONDARY_WEST.
     */
    public static BlockType furnitureSecondaryState(FurnitureType type, DoorFacing facing) {
        int groupStart = switch (type) {
            case COUCH -> COUCH_SECONDARY_NORTH.id;
            case FRIDGE -> FRIDGE_SECONDARY_NORTH.id;
            case BED -> BED_SECONDARY_NORTH.id;
            default -> -1;
        };
        return groupStart < 0 ? AIR : fromId(groupStart + facing.ordinal());
    }

    /**
     * Negative and too-large IDs fall back to AIR rather than throwing.
     */
    public static BlockType fromId(int id) {
        if (id < 0 || id >= BY_ID.length) {
            return AIR;
        }
        return BY_ID[id];
    }
}
