/*
 * Defines the binary wire format for multiplayer traffic as pairs of static write and read methods
 * that move game structures between a DataOutput and a DataInput. Each reader consumes fields in
 * exactly the order its writer emits them. Each reader checks lengths, counts, enum ordinals and
 * numeric ranges, and throws IOException when a value is malformed, so bad peer data ends the read
 * instead of yielding a broken object. Strings, byte arrays, positions, electric endpoints and
 * item stacks share common encodings reused by the larger records. A reverse connection opens with
 * a magic number, the protocol version and a SHA-256 proof of a shared ticket. Chunk blocks travel
 * gzip-compressed and player skins travel as PNG bytes.
 */
package com.weldanix.multiplayer;

import com.weldanix.core.GameConfig;
import com.weldanix.cosmetic.CapeType;
import com.weldanix.entity.EntityType;
import com.weldanix.entity.NpcBehaviorMode;
import com.weldanix.entity.NpcEntitySnapshot;
import com.weldanix.entity.TruckSnapshot;
import com.weldanix.game.PlayerPose;
import com.weldanix.item.ItemRegistry;
import com.weldanix.item.ItemStack;
import com.weldanix.world.BatteryStatus;
import com.weldanix.world.BlockContainerSnapshot;
import com.weldanix.world.BlockFace;
import com.weldanix.world.BlockPosition;
import com.weldanix.world.BlockType;
import com.weldanix.world.ContainerType;
import com.weldanix.world.DoorFacing;
import com.weldanix.world.DroppedItemSnapshot;
import com.weldanix.world.ElectricConnectorType;
import com.weldanix.world.ElectricEndpoint;
import com.weldanix.world.ElectricWire;
import com.weldanix.world.ElectricitySnapshot;
import com.weldanix.world.GeneratorStatus;
import com.weldanix.world.SavedItemStack;
import com.weldanix.world.SavedSurvivalInventory;
import com.weldanix.world.WorldSettings;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

/**
 * A stateless holder of constants and codecs. The private constructor blocks instantiation, so
 * every member is used statically.
 */
final class MultiplayerProtocol {
    /**
     * A fixed four-byte marker for the normal handshake. Its value must match exactly on both
     * peers.
     */
    static final int MAGIC = 0x5658324D;
    /**
     * A distinct marker that opens a reverse connection. It is checked together with VERSION in
     * readAndVerifyReversePreface.
     */
    static final int REVERSE_MAGIC = 0x56583252;
    /**
     * A peer whose preface carries a different number fails readAndVerifyReversePreface, so any
     * change to a layout below must agree on both ends.
     */
    static final int VERSION = 33;
    static final int MAX_PLAYERS = 64;
    /**
     * The cap is measured in UTF-8 bytes, not characters. Both writeString and readString enforce
     * it.
     */
    static final int MAX_STRING_BYTES = 4_096;
    /**
     * The cap is 2 MiB. It bounds the allocation readBytes makes from an untrusted length before
     * any data arrives, and it applies to skins and any other blob sent through writeBytes.
     */
    static final int MAX_BINARY_BYTES = 2_097_152;

    /**
     * One-byte tags that identify each message kind. Each value must stay unique and identical on
     * sender and receiver, or messages are dispatched to the wrong reader.
     */
    static final byte WELCOME = 1;
    static final byte PLAYER_STATE = 2;
    static final byte PLAYER_SNAPSHOT = 3;
    static final byte PLAYER_JOINED = 4;
    static final byte PLAYER_LEFT = 5;
    static final byte CHUNK_REQUEST = 6;
    static final byte CHUNK_DATA = 7;
    static final byte BLOCK_ACTION = 8;
    static final byte BLOCK_UPDATE = 9;
    static final byte WORLD_TIME = 10;
    static final byte DISCONNECT = 11;
    static final byte SURVIVAL_INVENTORY = 12;
    static final byte SURVIVAL_INVENTORY_EDIT = 13;
    static final byte DROP_ITEM_REQUEST = 14;
    static final byte DROPPED_ITEMS = 15;
    static final byte CRAFT_REQUEST = 16;
    static final byte SLEEP_STATUS = 17;
    static final byte OPEN_CONTAINER_REQUEST = 18;
    static final byte CONTAINER_SNAPSHOT = 19;
    static final byte CONTAINER_EDIT = 20;
    static final byte WORLD_RULES_UPDATE = 21;
    static final byte BED_USE_REQUEST = 22;
    static final byte BED_SPAWN_UPDATE = 23;
    static final byte EAT_ITEM_REQUEST = 24;
    static final byte ITEM_CONSUMED = 25;
    static final byte CHAT_SEND = 26;
    static final byte CHAT_MESSAGE = 27;
    static final byte PLAYER_DIED = 28;
    static final byte TELEPORT_PLAYER = 29;
    static final byte CLOSE_CONTAINER_REQUEST = 30;
    static final byte NPC_SNAPSHOT = 31;
    static final byte NPC_TRADE_REQUEST = 32;
    static final byte NPC_TRADE_RESULT = 33;
    static final byte ENTITY_ATTACK_REQUEST = 34;
    static final byte WORLD_SOUND_EVENT = 35;
    static final byte ELECTRICITY_EDIT = 36;
    static final byte ELECTRICITY_SNAPSHOT = 37;
    static final byte VEHICLE_ACTION = 38;
    static final byte VEHICLE_INPUT = 39;
    static final byte PING = 40;
    static final byte PONG = 41;
    static final byte VEHICLE_EXIT = 42;

    private MultiplayerProtocol() {
    }

    /**
     * The string is encoded as a four-byte length followed by its UTF-8 bytes, and a null value is
     * sent as an empty string. The reader therefore gets "" and never null.
     */
    static void writeString(DataOutput output, String value) throws IOException {
        byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
        // The limit counts encoded bytes. For example, 2,000 characters that each take three UTF-8
        // bytes come to 6,000 bytes and are rejected, even though the character count is under
        // 4,096.
        if (bytes.length > MAX_STRING_BYTES) {
            throw new IOException("Multiplayer string exceeds its protocol limit.");
        }
        output.writeInt(bytes.length);
        output.write(bytes);
    }

    static String readString(DataInput input) throws IOException {
        int length = input.readInt();
        // A negative or oversized prefix is rejected before the array is allocated, so a hostile
        // length cannot force a huge allocation. If the stream ends early, readFully throws an
        // EOFException.
        if (length < 0 || length > MAX_STRING_BYTES) {
            throw new IOException("Invalid multiplayer string length.");
        }
        byte[] bytes = new byte[length];
        input.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * The enum ordinal goes out as one byte, so the declaration order of WorldSoundType is part of
     * the wire format. Reordering its constants changes what older peers decode.
     */
    static void writeWorldSoundEvent(DataOutput output, WorldSoundEvent sound) throws IOException {
        output.writeByte(sound.type().ordinal());
        output.writeDouble(sound.x());
        output.writeDouble(sound.y());
        output.writeDouble(sound.z());
    }

    static WorldSoundEvent readWorldSoundEvent(DataInput input) throws IOException {
        int typeOrdinal = input.readUnsignedByte();
        // readUnsignedByte yields 0 to 255, so only the upper bound needs checking before the
        // ordinal indexes values().
        if (typeOrdinal >= WorldSoundType.values().length) {
            throw new IOException("Invalid multiplayer world sound type.");
        }
        double x = input.readDouble();
        double y = input.readDouble();
        double z = input.readDouble();
        // NaN and infinite coordinates are refused, so later position math never sees them.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            throw new IOException("Invalid multiplayer world sound position.");
        }
        return new WorldSoundEvent(WorldSoundType.values()[typeOrdinal], x, y, z);
    }

    static void writeOptionalBlockPosition(DataOutput output, BlockPosition position) throws IOException {
        // A leading presence flag stands in for null. A false flag is followed by no coordinate
        // bytes at all, which is why the reader returns before reading any.
        output.writeBoolean(position != null);
        if (position == null) {
            return;
        }
        output.writeInt(position.x());
        output.writeInt(position.y());
        output.writeInt(position.z());
    }

    static BlockPosition readOptionalBlockPosition(DataInput input) throws IOException {
        if (!input.readBoolean()) {
            return null;
        }
        int x = input.readInt();
        int y = input.readInt();
        int z = input.readInt();
        // Only the height is range-checked, through GameConfig.isWorldY. The x and z values are
        // accepted as any int.
        if (!GameConfig.isWorldY(y)) {
            throw new IOException("Invalid multiplayer block position.");
        }
        return new BlockPosition(x, y, z);
    }

    /**
     * The field order here (accepted, sleep allowed, bed root, message) is the order
     * readBedSpawnUpdate relies on.
     */
    static void writeBedSpawnUpdate(DataOutput output, BedSpawnUpdate update) throws IOException {
        output.writeBoolean(update.interactionAccepted());
        output.writeBoolean(update.sleepAllowed());
        writeOptionalBlockPosition(output, update.bedRoot());
        writeString(output, update.message());
    }

    static BedSpawnUpdate readBedSpawnUpdate(DataInput input) throws IOException {
        // Java evaluates constructor arguments left to right, so the two readBoolean calls take
        // the flags in the same order writeBedSpawnUpdate wrote them.
        return new BedSpawnUpdate(
                input.readBoolean(),
                input.readBoolean(),
                readOptionalBlockPosition(input),
                readString(input));
    }

    /**
     * The username and text are written first and the type ordinal last as one byte. The reader
     * validates that ordinal against ChatMessageType.
     */
    static void writeChatMessage(DataOutput output, ChatMessage message) throws IOException {
        writeString(output, message.username());
        writeString(output, message.text());
        output.writeByte(message.type().ordinal());
    }

    static ChatMessage readChatMessage(DataInput input) throws IOException {
        String username = readString(input);
        String text = readString(input);
        int typeOrdinal = input.readUnsignedByte();
        if (typeOrdinal >= ChatMessageType.values().length) {
            throw new IOException("Invalid multiplayer chat message type.");
        }
        return new ChatMessage(username, text, ChatMessageType.values()[typeOrdinal]);
    }

    /**
     * At most the 20 most recent messages are sent, and a null list counts as empty.
     */
    static void writeChatMessages(DataOutput output, List<ChatMessage> messages) throws IOException {
        List<ChatMessage> safeMessages = messages == null ? List.of() : messages;
        int count = Math.min(20, safeMessages.size());
        output.writeByte(count);
        // The start index skips the oldest entries. With 25 messages, count is 20 and start is 5,
        // so indices 5 to 24 are written, matching the count byte.
        int start = Math.max(0, safeMessages.size() - 20);
        for (int index = start; index < safeMessages.size(); index++) {
            writeChatMessage(output, safeMessages.get(index));
        }
    }

    static List<ChatMessage> readChatMessages(DataInput input) throws IOException {
        int count = input.readUnsignedByte();
        // The cap matches the 20 the writer sends at most. A larger count means the stream is
        // corrupt.
        if (count > 20) {
            throw new IOException("Invalid multiplayer chat history.");
        }
        List<ChatMessage> messages = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            messages.add(readChatMessage(input));
        }
        // The caller receives an unmodifiable list.
        return List.copyOf(messages);
    }

    /**
     * The reverse preface sends the reverse marker, the protocol version, and the hex SHA-256
     * proof of the ticket rather than the ticket itself.
     */
    static void writeReversePreface(DataOutput output, String ticketProof) throws IOException {
        output.writeInt(REVERSE_MAGIC);
        output.writeInt(VERSION);
        writeString(output, ticketProof);
    }

    /**
     * All three fields are read before anything is compared, so the whole preface is consumed
     * either way. The method returns false on a mismatch and throws only on stream or length
     * errors.
     */
    static boolean readAndVerifyReversePreface(DataInput input, String ticket) throws IOException {
        int magic = input.readInt();
        int version = input.readInt();
        String receivedProof = readString(input);
        // The expected proof comes from ticketProof, which yields lowercase hex. The received
        // proof is lowercased to match, so a peer sending uppercase hex still verifies.
        byte[] expected = ticketProof(ticket).getBytes(StandardCharsets.US_ASCII);
        // Any non-ASCII character in the received proof encodes as '?' under US_ASCII, which can
        // never equal a hex digit, so such a proof cannot match.
        byte[] received = receivedProof.toLowerCase(Locale.ROOT)
                .getBytes(StandardCharsets.US_ASCII);
        // Constant-time comparison of the proofs.
        return magic == REVERSE_MAGIC && version == VERSION && MessageDigest.isEqual(expected, received);
    }

    /**
     * The method hashes the UTF-8 bytes of the ticket with SHA-256 and renders the digest as 64
     * lowercase hex characters. A null ticket is hashed as the empty string.
     */
    static String ticketProof(String ticket) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((ticket == null ? "" : ticket).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException exception) {
            // Every conforming Java runtime must provide SHA-256, so this branch is treated as an
            // environment failure and rethrown unchecked.
            throw new IllegalStateException("SHA-256 is unavailable.", exception);
        }
    }

    /**
     * Same layout as writeString, a four-byte length and then the raw bytes, with the larger
     * binary cap. A null array is sent as zero bytes.
     */
    static void writeBytes(DataOutput output, byte[] bytes) throws IOException {
        byte[] value = bytes == null ? new byte[0] : bytes;
        if (value.length > MAX_BINARY_BYTES) {
            throw new IOException("Multiplayer binary payload exceeds its protocol limit.");
        }
        output.writeInt(value.length);
        output.write(value);
    }

    static byte[] readBytes(DataInput input) throws IOException {
        int length = input.readInt();
        // The length is validated before allocation for the same reason as in readString.
        if (length < 0 || length > MAX_BINARY_BYTES) {
            throw new IOException("Invalid multiplayer binary payload length.");
        }
        byte[] bytes = new byte[length];
        input.readFully(bytes);
        return bytes;
    }

    /**
     * The identity is sent as account id, username, PNG skin bytes, a count byte with up to 16
     * owned cape codes, and then the equipped cape code.
     */
    static void writeIdentity(DataOutput output, PlayerIdentity identity) throws IOException {
        writeString(output, identity.accountId());
        writeString(output, identity.username());
        // encodeSkin yields an empty array for a missing skin. decodeSkin maps that back to null.
        writeBytes(output, encodeSkin(identity.skin()));
        // The count and the loop bound use the same Math.min, so the count byte always equals the
        // number of codes written. A wardrobe of 20 capes sends only the first 16.
        output.writeByte(Math.min(16, identity.ownedCapes().size()));
        for (int index = 0; index < Math.min(16, identity.ownedCapes().size()); index++) {
            writeString(output, identity.ownedCapes().get(index).code());
        }
        writeString(output, identity.equippedCape().code());
    }

    static PlayerIdentity readIdentity(DataInput input) throws IOException {
        String accountId = readString(input);
        String username = readString(input);
        BufferedImage skin = decodeSkin(readBytes(input));
        // A count above 16 cannot come from writeIdentity, so it is treated as a corrupt stream.
        int capeCount = input.readUnsignedByte();
        if (capeCount > 16) {
            throw new IOException("Invalid multiplayer cape wardrobe.");
        }
        List<CapeType> ownedCapes = new ArrayList<>(capeCount);
        for (int index = 0; index < capeCount; index++) {
            CapeType cape = CapeType.fromCode(readString(input));
            // Codes that resolve to CapeType.NONE are dropped, so the received wardrobe can hold
            // fewer capes than the count byte says.
            if (cape != CapeType.NONE) {
                ownedCapes.add(cape);
            }
        }
        // The equipped cape is not checked against the owned list.
        CapeType equippedCape = CapeType.fromCode(readString(input));
        return new PlayerIdentity(accountId, username, skin, ownedCapes, equippedCape);
    }

    /**
     * Positions keep full double precision, while the five angles and animation values are
     * narrowed to float. The sequence is a long that lets the receiver order updates.
     */
    static void writePlayerState(DataOutput output, NetworkPlayerState state) throws IOException {
        writeString(output, state.accountId());
        output.writeDouble(state.x());
        output.writeDouble(state.y());
        output.writeDouble(state.z());
        // The float cast loses precision that readPlayerState cannot restore when it widens back
        // to double.
        output.writeFloat((float) state.yawDegrees());
        output.writeFloat((float) state.bodyYawDegrees());
        output.writeFloat((float) state.pitchDegrees());
        output.writeFloat((float) state.bobPhase());
        output.writeFloat((float) state.movementAmount());
        // The pose ordinal ties the wire format to the declaration order of PlayerPose.
        output.writeByte(state.pose().ordinal());
        output.writeFloat((float) state.actionSwing());
        writeString(output, state.heldItemId());
        writeString(output, state.cape().code());
        output.writeLong(state.sequence());
    }

    static NetworkPlayerState readPlayerState(DataInput input) throws IOException {
        String accountId = readString(input);
        double x = input.readDouble();
        double y = input.readDouble();
        double z = input.readDouble();
        // readFloat widens to double here. The float values themselves are not range-checked, so
        // NaN is accepted.
        double yaw = input.readFloat();
        double bodyYaw = input.readFloat();
        double pitch = input.readFloat();
        double bob = input.readFloat();
        double movement = input.readFloat();
        // The pose is validated before the remaining fields are read, so a bad ordinal aborts the
        // read immediately.
        int poseOrdinal = input.readUnsignedByte();
        if (poseOrdinal >= PlayerPose.values().length) {
            throw new IOException("Invalid remote player pose.");
        }
        double actionSwing = input.readFloat();
        String heldItemId = readString(input);
        CapeType cape = CapeType.fromCode(readString(input));
        long sequence = input.readLong();
        return new NetworkPlayerState(
                accountId,
                x,
                y,
                z,
                yaw,
                bodyYaw,
                pitch,
                bob,
                movement,
                PlayerPose.values()[poseOrdinal],
                actionSwing,
                heldItemId,
                cape,
                sequence);
    }

    /**
     * A fixed-size block action record: a type byte, three int coordinates, an int block id, face
     * and facing bytes, and a hotbar slot byte.
     */
    static void writeAction(DataOutput output, MultiplayerAction action) throws IOException {
        output.writeByte(action.type().ordinal());
        output.writeInt(action.blockX());
        output.writeInt(action.blockY());
        output.writeInt(action.blockZ());
        // The block type travels by its numeric id, and the reader resolves it with
        // BlockType.fromId.
        output.writeInt(action.blockType().id());
        output.writeByte(action.blockFace().ordinal());
        output.writeByte(action.facing().ordinal());
        // writeByte keeps only the low eight bits. The reader accepts slots 0 to 8, so only those
        // values come back.
        output.writeByte(action.inventorySlot());
    }

    static MultiplayerAction readAction(DataInput input) throws IOException {
        int typeOrdinal = input.readUnsignedByte();
        int x = input.readInt();
        int y = input.readInt();
        int z = input.readInt();
        int blockId = input.readInt();
        int faceOrdinal = input.readUnsignedByte();
        int facingOrdinal = input.readUnsignedByte();
        int inventorySlot = input.readUnsignedByte();
        // Validation runs after the whole fixed-length record is read. Any ordinal past its enum,
        // or a slot of 9 or more, rejects the action.
        if (typeOrdinal >= MultiplayerAction.Type.values().length
                || faceOrdinal >= BlockFace.values().length
                || facingOrdinal >= DoorFacing.values().length
                || inventorySlot >= 9) {
            throw new IOException("Invalid multiplayer block action.");
        }
        return new MultiplayerAction(
                MultiplayerAction.Type.values()[typeOrdinal],
                x,
                y,
                z,
                BlockType.fromId(blockId),
                BlockFace.values()[faceOrdinal],
                DoorFacing.values()[facingOrdinal],
                inventorySlot);
    }

    /**
     * The wire order is type, slot, wire id, start, end. It differs from the ElectricityEdit
     * constructor order used in readElectricityEdit.
     */
    static void writeElectricityEdit(DataOutput output, ElectricityEdit edit) throws IOException {
        output.writeByte(edit.type().ordinal());
        output.writeByte(edit.inventorySlot());
        output.writeLong(edit.wireId());
        writeElectricEndpoint(output, edit.start());
        writeElectricEndpoint(output, edit.end());
    }

    static ElectricityEdit readElectricityEdit(DataInput input) throws IOException {
        int typeOrdinal = input.readUnsignedByte();
        int inventorySlot = input.readUnsignedByte();
        long wireId = input.readLong();
        ElectricEndpoint start = readElectricEndpoint(input);
        ElectricEndpoint end = readElectricEndpoint(input);
        // Both endpoints are read, and validated by readElectricEndpoint, before the type and slot
        // checks. Either endpoint may be null because of its presence flag.
        if (typeOrdinal >= ElectricityEdit.Type.values().length || inventorySlot >= 9) {
            throw new IOException("Invalid multiplayer electricity edit.");
        }
        // The arguments are reordered here to the constructor's order (type, start, end, wire id,
        // slot) from the wire order.
        return new ElectricityEdit(
                ElectricityEdit.Type.values()[typeOrdinal],
                start,
                end,
                wireId,
                inventorySlot);
    }

    /**
     * The snapshot is sent as a revision, then four counted sections: wires, generators keyed by
     * block position, batteries keyed by block position, and per-port power keyed by endpoint.
     */
    static void writeElectricitySnapshot(DataOutput output, ElectricitySnapshot snapshot) throws IOException {
        output.writeLong(snapshot.revision());
        // These caps match the ones readElectricitySnapshot enforces, so a snapshot that passes
        // here is accepted by the reader.
        if (snapshot.wires().size() > 16384
                || snapshot.generators().size() > 4096
                || snapshot.batteries().size() > 4096
                || snapshot.portPower().size() > 65536) {
            throw new IOException("Electricity snapshot exceeds its protocol limit.");
        }
        output.writeInt(snapshot.wires().size());
        for (ElectricWire wire : snapshot.wires()) {
            output.writeLong(wire.id());
            writeElectricEndpoint(output, wire.start());
            writeElectricEndpoint(output, wire.end());
        }
        output.writeInt(snapshot.generators().size());
        // Map iteration order becomes wire order, and the reader rebuilds the maps as
        // LinkedHashMap to keep that order.
        for (var entry : snapshot.generators().entrySet()) {
            output.writeInt(entry.getKey().x());
            output.writeInt(entry.getKey().y());
            output.writeInt(entry.getKey().z());
            GeneratorStatus status = entry.getValue();
            // Each generator status field goes out as 16 bits and is read back unsigned, so the
            // values round-trip only within 0 to 65535.
            output.writeShort(status.currentUsage());
            output.writeShort(status.maxOutput());
            output.writeShort(status.currentOutput());
            output.writeShort(status.connectedOutput());
            output.writeShort(status.connectedDevices());
        }
        output.writeInt(snapshot.batteries().size());
        for (var entry : snapshot.batteries().entrySet()) {
            output.writeInt(entry.getKey().x());
            output.writeInt(entry.getKey().y());
            output.writeInt(entry.getKey().z());
            BatteryStatus status = entry.getValue();
            output.writeDouble(status.storedPower());
            output.writeDouble(status.capacity());
            output.writeShort(status.inputPower());
            output.writeShort(status.outputPower());
            output.writeShort(status.maximumOutput());
        }
        output.writeInt(snapshot.portPower().size());
        for (var entry : snapshot.portPower().entrySet()) {
            writeElectricEndpoint(output, entry.getKey());
            // Port power is clamped into the unsigned 16-bit range before writing. For example, -5
            // is sent as 0 and 70,000 as 65,535.
            output.writeShort(Math.max(0, Math.min(0xFFFF, entry.getValue())));
        }
    }

    /**
     * Each count is validated before its loop runs. Generator and battery positions are rebuilt
     * without the height check that endpoints receive.
     */
    static ElectricitySnapshot readElectricitySnapshot(DataInput input) throws IOException {
        long revision = input.readLong();
        int wireCount = input.readInt();
        if (wireCount < 0 || wireCount > 16384) {
            throw new IOException("Invalid multiplayer electric wire count.");
        }
        List<ElectricWire> wires = new ArrayList<>(wireCount);
        for (int index = 0; index < wireCount; index++) {
            // Arguments evaluate left to right, so the id, then the start endpoint, then the end
            // endpoint are read in writer order.
            wires.add(new ElectricWire(
                    input.readLong(),
                    readElectricEndpoint(input),
                    readElectricEndpoint(input)));
        }
        int generatorCount = input.readInt();
        if (generatorCount < 0 || generatorCount > 4096) {
            throw new IOException("Invalid multiplayer generator count.");
        }
        // A repeated position in the stream overwrites the earlier entry, so the map can end up
        // smaller than the count.
        Map<BlockPosition, GeneratorStatus> generators = new LinkedHashMap<>();
        for (int index = 0; index < generatorCount; index++) {
            BlockPosition position = new BlockPosition(input.readInt(), input.readInt(), input.readInt());
            generators.put(position, new GeneratorStatus(
                    input.readUnsignedShort(),
                    input.readUnsignedShort(),
                    input.readUnsignedShort(),
                    input.readUnsignedShort(),
                    input.readUnsignedShort()));
        }
        int batteryCount = input.readInt();
        if (batteryCount < 0 || batteryCount > 4096) {
            throw new IOException("Invalid multiplayer battery count.");
        }
        Map<BlockPosition, BatteryStatus> batteries = new LinkedHashMap<>();
        for (int index = 0; index < batteryCount; index++) {
            BlockPosition position = new BlockPosition(input.readInt(), input.readInt(), input.readInt());
            // The stored power and capacity are read as doubles and the three power figures as
            // unsigned shorts. This mirrors the writer's field order.
            batteries.put(position, new BatteryStatus(
                    input.readDouble(),
                    input.readDouble(),
                    input.readUnsignedShort(),
                    input.readUnsignedShort(),
                    input.readUnsignedShort()));
        }
        int portCount = input.readInt();
        if (portCount < 0 || portCount > 65536) {
            throw new IOException("Invalid multiplayer electric port count.");
        }
        Map<ElectricEndpoint, Integer> portPower = new LinkedHashMap<>();
        for (int index = 0; index < portCount; index++) {
            ElectricEndpoint endpoint = readElectricEndpoint(input);
            // A powered port must be present and flagged as a device. Anything else makes the
            // whole snapshot invalid.
            if (endpoint == null || !endpoint.device()) {
                throw new IOException("Invalid multiplayer powered electric port.");
            }
            portPower.put(endpoint, input.readUnsignedShort());
        }
        return new ElectricitySnapshot(revision, wires, generators, batteries, portPower);
    }

    /**
     * The endpoint layout is a presence flag, then three int coordinates, a face byte, the device
     * flag, connector and orientation ordinal bytes, and the mounted-panel flag.
     */
    private static void writeElectricEndpoint(DataOutput output, ElectricEndpoint endpoint) throws IOException {
        output.writeBoolean(endpoint != null);
        if (endpoint == null) {
            return;
        }
        output.writeInt(endpoint.blockX());
        output.writeInt(endpoint.blockY());
        output.writeInt(endpoint.blockZ());
        output.writeByte(endpoint.face().ordinal());
        output.writeBoolean(endpoint.device());
        output.writeByte(endpoint.connector().ordinal());
        output.writeByte(endpoint.orientation().ordinal());
        output.writeBoolean(endpoint.mountedPanel());
    }

    /**
     * A false presence flag returns null without consuming further bytes, mirroring the early
     * return in writeElectricEndpoint.
     */
    private static ElectricEndpoint readElectricEndpoint(DataInput input) throws IOException {
        if (!input.readBoolean()) {
            return null;
        }
        int x = input.readInt();
        int y = input.readInt();
        int z = input.readInt();
        int faceOrdinal = input.readUnsignedByte();
        boolean device = input.readBoolean();
        int connectorOrdinal = input.readUnsignedByte();
        int orientationOrdinal = input.readUnsignedByte();
        boolean mountedPanel = input.readBoolean();
        // The height and the three ordinals are checked before any enum lookup, so values() is
        // never indexed out of range.
        if (!GameConfig.isWorldY(y)
                || faceOrdinal >= BlockFace.values().length
                || connectorOrdinal >= ElectricConnectorType.values().length
                || orientationOrdinal >= DoorFacing.values().length) {
            throw new IOException("Invalid multiplayer electric endpoint.");
        }
        // The ElectricEndpoint constructor may reject a combination of fields with
        // IllegalArgumentException. Wrapping it as IOException lets callers handle every bad-input
        // case through the one checked exception.
        try {
            return new ElectricEndpoint(
                    x,
                    y,
                    z,
                    BlockFace.values()[faceOrdinal],
                    device,
                    ElectricConnectorType.values()[connectorOrdinal],
                    DoorFacing.values()[orientationOrdinal],
                    mountedPanel);
        } catch (IllegalArgumentException exception) {
            throw new IOException("Invalid multiplayer electric connector.", exception);
        }
    }

    /**
     * Four enums travel as ordinal bytes and the rest as ints, a long seed and booleans.
     * readWorldSettings must read the same sequence.
     */
    static void writeWorldSettings(DataOutput output, WorldSettings settings) throws IOException {
        writeString(output, settings.name());
        output.writeByte(settings.worldType().ordinal());
        output.writeByte(settings.gameMode().ordinal());
        output.writeInt(settings.renderDistanceChunks());
        output.writeInt(settings.loadDistanceChunks());
        output.writeInt(settings.worldRadiusBlocks());
        output.writeInt(settings.flatSurfaceY());
        output.writeLong(settings.seed());
        output.writeInt(settings.seaLevel());
        output.writeInt(settings.biomeSize());
        output.writeInt(settings.terrainScalePercent());
        output.writeBoolean(settings.pondsEnabled());
        output.writeByte(settings.timeMode().ordinal());
        output.writeInt(settings.dayLengthMinutes());
        output.writeByte(settings.multiplayerMode().ordinal());
        output.writeBoolean(settings.keepInventoryOnDeath());
        output.writeBoolean(settings.canUseCheats());
    }

    /**
     * The game mode is read second to match the wire order, but it is passed to the WorldSettings
     * constructor after the multiplayer mode. That constructor order is unrelated to the wire
     * order.
     */
    static WorldSettings readWorldSettings(DataInput input) throws IOException {
        String name = readString(input);
        int worldType = input.readUnsignedByte();
        int gameMode = input.readUnsignedByte();
        int renderDistance = input.readInt();
        int loadDistance = input.readInt();
        int radius = input.readInt();
        int surfaceY = input.readInt();
        long seed = input.readLong();
        int seaLevel = input.readInt();
        int biomeSize = input.readInt();
        int terrainScale = input.readInt();
        boolean ponds = input.readBoolean();
        int timeMode = input.readUnsignedByte();
        int dayLength = input.readInt();
        int multiplayerMode = input.readUnsignedByte();
        boolean keepInventoryOnDeath = input.readBoolean();
        boolean canUseCheats = input.readBoolean();
        // Only the enum ordinals are validated here. Numeric settings such as distances, radius
        // and day length pass through unchecked.
        if (worldType >= WorldSettings.WorldType.values().length
                || gameMode >= WorldSettings.GameMode.values().length
                || timeMode >= WorldSettings.TimeMode.values().length
                || multiplayerMode >= WorldSettings.MultiplayerMode.values().length) {
            throw new IOException("Invalid hosted world settings.");
        }
        return new WorldSettings(
                name,
                WorldSettings.WorldType.values()[worldType],
                renderDistance,
                loadDistance,
                radius,
                surfaceY,
                seed,
                seaLevel,
                biomeSize,
                terrainScale,
                ponds,
                WorldSettings.TimeMode.values()[timeMode],
                dayLength,
                WorldSettings.MultiplayerMode.values()[multiplayerMode],
                WorldSettings.GameMode.values()[gameMode],
                keepInventoryOnDeath,
                canUseCheats);
    }

    /**
     * The inventory is always sent as a selected slot byte followed by exactly 45 slot triples of
     * item id, count byte and damage short.
     */
    static void writeSurvivalInventory(DataOutput output, SavedSurvivalInventory inventory) throws IOException {
        // The selected slot is clamped into the hotbar range 0 to 8, because the reader rejects
        // anything outside it. For example, -1 is sent as 0 and 12 as 8.
        int selectedSlot = Math.max(0, Math.min(8, inventory.selectedSlot()));
        output.writeByte(selectedSlot);
        List<SavedItemStack> slots = inventory.slots();
        for (int slot = 0; slot < 45; slot++) {
            // A list shorter than 45 is padded with empty stacks, and entries past index 44 are
            // not sent.
            SavedItemStack stack = slot < slots.size() ? slots.get(slot) : new SavedItemStack("", 0);
            var item = ItemRegistry.find(stack.itemId()).orElse(null);
            // An unknown item id, or a count of zero or less, is written as the empty triple ("",
            // 0, 0), which is the only empty form the reader accepts.
            if (item == null || stack.count() <= 0) {
                writeString(output, "");
                output.writeByte(0);
                output.writeShort(0);
            } else {
                writeString(output, item.id());
                // The count is clamped to the item's maximum stack size. For example, 80 of an
                // item that stacks to 64 is sent as 64.
                output.writeByte(Math.min(item.maxStackSize(), stack.count()));
                output.writeShort(stack.damage());
            }
        }
    }

    static SavedSurvivalInventory readSurvivalInventory(DataInput input) throws IOException {
        int selectedSlot = input.readUnsignedByte();
        if (selectedSlot >= 9) {
            throw new IOException("Invalid selected survival hotbar slot.");
        }
        List<SavedItemStack> slots = new ArrayList<>(45);
        for (int slot = 0; slot < 45; slot++) {
            String itemId = readString(input);
            int count = input.readUnsignedByte();
            int damage = input.readUnsignedShort();
            // isBlank means an id made only of whitespace also counts as empty. An empty slot must
            // carry zero count and zero damage, or the whole inventory is rejected.
            if (itemId.isBlank()) {
                if (count != 0 || damage != 0) {
                    throw new IOException("Invalid empty survival item stack.");
                }
                slots.add(new SavedItemStack("", 0));
                continue;
            }
            // A single unknown item id fails the whole inventory rather than dropping that slot.
            var item = ItemRegistry.find(itemId)
                    .orElseThrow(() -> new IOException("Unknown survival item " + itemId));
            // ItemStack.isValid decides whether the count and damage suit the item, so limits such
            // as a zero count depend on that method.
            if (!ItemStack.isValid(item, count, damage)) {
                throw new IOException("Invalid survival item stack size.");
            }
            slots.add(new SavedItemStack(item.id(), count, damage));
        }
        return new SavedSurvivalInventory(selectedSlot, slots);
    }

    /**
     * The position and a container type byte come first. The number of slot triples is not sent,
     * because both sides take it from type.slots().
     */
    static void writeContainerSnapshot(DataOutput output, BlockContainerSnapshot snapshot) throws IOException {
        output.writeInt(snapshot.position().x());
        output.writeInt(snapshot.position().y());
        output.writeInt(snapshot.position().z());
        output.writeByte(snapshot.type().ordinal());
        for (int slot = 0; slot < snapshot.type().slots(); slot++) {
            // The snapshot's slot list must hold at least type.slots() entries, or get throws
            // IndexOutOfBoundsException.
            SavedItemStack stack = snapshot.slots().get(slot);
            var item = ItemRegistry.find(stack.itemId()).orElse(null);
            if (item == null || stack.count() <= 0) {
                writeString(output, "");
                output.writeByte(0);
                output.writeShort(0);
            } else {
                writeString(output, item.id());
                // The stack encoding here matches writeSurvivalInventory: unknown or empty stacks
                // become ("", 0, 0), and counts are clamped to the maximum stack size.
                output.writeByte(Math.min(item.maxStackSize(), stack.count()));
                output.writeShort(stack.damage());
            }
        }
        // The three float fields and the selected option byte follow the slots.
        // readContainerSnapshot reads them in this order through left-to-right argument
        // evaluation.
        output.writeFloat((float) snapshot.cookProgress());
        output.writeFloat((float) snapshot.burnSeconds());
        output.writeFloat((float) snapshot.fuelSeconds());
        output.writeByte(snapshot.selectedOption());
    }

    /**
     * The type is validated before the slot loop, because its slot count decides how many triples
     * to read.
     */
    static BlockContainerSnapshot readContainerSnapshot(DataInput input) throws IOException {
        BlockPosition position = new BlockPosition(input.readInt(), input.readInt(), input.readInt());
        int typeOrdinal = input.readUnsignedByte();
        if (typeOrdinal >= ContainerType.values().length) {
            throw new IOException("Invalid block container type.");
        }
        ContainerType type = ContainerType.values()[typeOrdinal];
        List<SavedItemStack> slots = new ArrayList<>(type.slots());
        for (int slot = 0; slot < type.slots(); slot++) {
            String itemId = readString(input);
            int count = input.readUnsignedByte();
            int damage = input.readUnsignedShort();
            if (itemId.isBlank()) {
                if (count != 0 || damage != 0) {
                    throw new IOException("Invalid empty container stack.");
                }
                slots.add(new SavedItemStack("", 0));
                continue;
            }
            var item = ItemRegistry.find(itemId)
                    .orElseThrow(() -> new IOException("Unknown container item " + itemId));
            if (!ItemStack.isValid(item, count, damage)) {
                throw new IOException("Invalid container item stack size.");
            }
            slots.add(new SavedItemStack(item.id(), count, damage));
        }
        // The trailing floats and the option byte are not range-checked.
        return new BlockContainerSnapshot(
                position,
                type,
                slots,
                input.readFloat(),
                input.readFloat(),
                input.readFloat(),
                input.readUnsignedByte());
    }

    /**
     * Each player count is clamped to 255 so it fits the unsigned byte the reader expects. For
     * example, 300 sleeping players is sent as 255.
     */
    static void writeSleepStatus(DataOutput output, SleepStatus status) throws IOException {
        output.writeByte(Math.min(255, status.sleepingPlayers()));
        output.writeByte(Math.min(255, status.totalPlayers()));
        output.writeBoolean(status.skippingNight());
        output.writeBoolean(status.nightSkipped());
    }

    /**
     * The two counts read back as 0 to 255, and the argument order mirrors the writer.
     */
    static SleepStatus readSleepStatus(DataInput input) throws IOException {
        return new SleepStatus(
                input.readUnsignedByte(),
                input.readUnsignedByte(),
                input.readBoolean(),
                input.readBoolean());
    }

    /**
     * A null list is sent as empty, and more than 4,096 items is refused before any bytes are
     * written.
     */
    static void writeDroppedItems(DataOutput output, List<DroppedItemSnapshot> droppedItems) throws IOException {
        List<DroppedItemSnapshot> snapshots = droppedItems == null ? List.of() : droppedItems;
        if (snapshots.size() > 4096) {
            throw new IOException("Too many multiplayer dropped items.");
        }
        output.writeInt(snapshots.size());
        for (DroppedItemSnapshot droppedItem : snapshots) {
            output.writeLong(droppedItem.id());
            writeString(output, droppedItem.item().id());
            output.writeByte(droppedItem.count());
            output.writeShort(droppedItem.damage());
            output.writeDouble(droppedItem.x());
            output.writeDouble(droppedItem.y());
            output.writeDouble(droppedItem.z());
        }
    }

    /**
     * Each dropped item must name a registered item, carry a count and damage that pass
     * ItemStack.isValid, and sit at a finite position.
     */
    static List<DroppedItemSnapshot> readDroppedItems(DataInput input) throws IOException {
        int count = input.readInt();
        if (count < 0 || count > 4096) {
            throw new IOException("Invalid multiplayer dropped item count.");
        }
        List<DroppedItemSnapshot> snapshots = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            long id = input.readLong();
            // The item id is resolved as soon as it is read, so an unknown id stops the read
            // before the count and damage are consumed.
            var item = ItemRegistry.find(readString(input))
                    .orElseThrow(() -> new IOException("Unknown dropped item."));
            int stackCount = input.readUnsignedByte();
            int damage = input.readUnsignedShort();
            if (!ItemStack.isValid(item, stackCount, damage)) {
                throw new IOException("Invalid dropped item stack size.");
            }
            double x = input.readDouble();
            double y = input.readDouble();
            double z = input.readDouble();
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
                throw new IOException("Invalid dropped item position.");
            }
            snapshots.add(new DroppedItemSnapshot(id, item, stackCount, damage, x, y, z));
        }
        return List.copyOf(snapshots);
    }

    /**
     * Each entity record has a common part for id, type, behavior, name, pose, home and trade
     * data. A truck part appears only for trucks, and a sequence long closes every record.
     */
    static void writeNpcEntities(DataOutput output, List<NpcEntitySnapshot> entities) throws IOException {
        List<NpcEntitySnapshot> snapshots = entities == null ? List.of() : entities;
        if (snapshots.size() > 4096) {
            throw new IOException("Too many multiplayer NPC entities.");
        }
        output.writeInt(snapshots.size());
        for (NpcEntitySnapshot entity : snapshots) {
            output.writeLong(entity.id());
            writeString(output, entity.type().id());
            writeString(output, entity.behavior().commandName());
            writeString(output, entity.name());
            output.writeDouble(entity.x());
            output.writeDouble(entity.y());
            output.writeDouble(entity.z());
            output.writeFloat((float) entity.yawDegrees());
            output.writeFloat((float) entity.bodyYawDegrees());
            output.writeFloat((float) entity.pitchDegrees());
            output.writeFloat((float) entity.bobPhase());
            output.writeFloat((float) entity.movementAmount());
            output.writeDouble(entity.homeX());
            output.writeDouble(entity.homeY());
            output.writeDouble(entity.homeZ());
            output.writeLong(entity.tradeSeed());
            writeString(output, entity.naturalKey());
            output.writeFloat((float) entity.hurtFlash());
            // The entity type decides whether the truck bytes exist at all. readNpcEntities uses
            // the same test, so the two conditions must change together.
            if (entity.type() == EntityType.TRUCK) {
                TruckSnapshot truck = entity.truck();
                output.writeByte(truck.colorIndex());
                output.writeFloat((float) truck.fuelUnits());
                output.writeFloat((float) truck.speed());
                output.writeFloat((float) truck.steering());
                output.writeFloat((float) truck.wheelRotation());
                output.writeBoolean(truck.headlightsOn());
                writeString(output, truck.driverAccountId());
                writeString(output, truck.passengerAccountId());
                // Only a gas can total is sent, not the fuel slots themselves. The reader rebuilds
                // the slots from that total with vehicleFuelSlots.
                output.writeShort(vehicleGasCanCount(truck));
            }
            output.writeLong(entity.sequence());
        }
    }

    /**
     * The type and behavior are resolved before the truck block, since the type decides whether
     * that block is read.
     */
    static List<NpcEntitySnapshot> readNpcEntities(DataInput input) throws IOException {
        int count = input.readInt();
        if (count < 0 || count > 4096) {
            throw new IOException("Invalid multiplayer NPC count.");
        }
        List<NpcEntitySnapshot> entities = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            long id = input.readLong();
            EntityType type = EntityType.fromId(readString(input));
            NpcBehaviorMode behavior = NpcBehaviorMode.parse(readString(input))
                    .orElseThrow(() -> new IOException("Invalid NPC behavior."));
            String name = readString(input);
            double x = input.readDouble();
            double y = input.readDouble();
            double z = input.readDouble();
            double yaw = input.readFloat();
            double bodyYaw = input.readFloat();
            double pitch = input.readFloat();
            double bob = input.readFloat();
            double movement = input.readFloat();
            double homeX = input.readDouble();
            double homeY = input.readDouble();
            double homeZ = input.readDouble();
            long tradeSeed = input.readLong();
            String naturalKey = readString(input);
            double hurtFlash = input.readFloat();
            // Non-truck entities receive TruckSnapshot.empty(), so the field is never null.
            TruckSnapshot truck = TruckSnapshot.empty();
            if (type == EntityType.TRUCK) {
                // Arguments are read left to right: color, fuel units, speed, steering, wheel
                // rotation, headlights, driver, passenger, and then the gas can total. The
                // List.of() argument takes no bytes from the stream.
                truck = new TruckSnapshot(input.readUnsignedByte(),
                        input.readFloat(), input.readFloat(), input.readFloat(), input.readFloat(),
                        input.readBoolean(), readString(input), readString(input), List.of(),
                        vehicleFuelSlots(input.readUnsignedShort()));
            }
            long sequence = input.readLong();
            // The id must be at least 1, and the current and home coordinates must be finite. The
            // angles and other float fields are not checked.
            if (id < 1L || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                    || !Double.isFinite(homeX) || !Double.isFinite(homeY) || !Double.isFinite(homeZ)) {
                throw new IOException("Invalid multiplayer NPC entity.");
            }
            entities.add(new NpcEntitySnapshot(id, type, behavior, name, x, y, z, yaw, bodyYaw, pitch, bob,
                    movement, homeX, homeY, homeZ, tradeSeed, naturalKey, hurtFlash, truck, sequence));
        }
        return List.copyOf(entities);
    }

    /**
     * Only slots holding the gas can item id count toward the total, and other items in the fuel
     * slots are not sent. The total is capped at 65,535 to fit the unsigned short.
     */
    private static int vehicleGasCanCount(TruckSnapshot truck) {
        int count = 0;
        for (SavedItemStack slot : truck.fuelSlots()) if (slot.itemId().equals("voxel2:gas_can")) count += slot.count();
        return Math.min(0xFFFF, count);
    }

    // Rebuilds the nine fuel slots from a gas can total, filling up to 16 per slot.
    private static List<SavedItemStack> vehicleFuelSlots(int gasCans) throws IOException {
        // 144 is nine slots of 16. Any larger total cannot be laid out in the rebuilt slots and is
        // rejected.
        if (gasCans > 144) {
            throw new IOException("Invalid vehicle fuel quantity.");
        }
        List<SavedItemStack> slots = new ArrayList<>(9);
        int remaining = gasCans;
        // Slots fill in order. For example, 40 cans become 16, 16 and 8, followed by six empty
        // slots. A total of 0 yields nine empty stacks.
        for (int index = 0; index < 9; index++) {
            int count = Math.min(16, remaining);
            slots.add(count == 0 ? new SavedItemStack("", 0) : new SavedItemStack("voxel2:gas_can", count));
            remaining -= count;
        }
        return List.copyOf(slots);
    }

    /**
     * The block bytes are compressed with gzip into a fresh byte array.
     */
    static byte[] compressChunk(byte[] blocks) throws IOException {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(blocks);
            // finish writes the gzip trailer before toByteArray runs. Without it, the returned
            // bytes would be truncated and decompressChunk would fail.
            gzip.finish();
            return bytes.toByteArray();
        }
    }

    /**
     * Decompressed chunk data must be exactly 98,304 bytes.
     */
    static byte[] decompressChunk(byte[] compressed) throws IOException {
        int expectedLength = 98304;
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
            // Reading at most one byte past the expected length bounds memory whatever the
            // compression ratio. It also catches output that is too long as well as too short. For
            // example, a stream that inflates to more data returns 98,305 bytes and fails the
            // check.
            byte[] blocks = gzip.readNBytes(expectedLength + 1);
            if (blocks.length != expectedLength) {
                throw new IOException("Hosted chunk has an invalid block count.");
            }
            return blocks;
        }
    }

    /**
     * A null skin, or an image for which ImageIO has no PNG writer, is sent as zero bytes.
     */
    private static byte[] encodeSkin(BufferedImage skin) throws IOException {
        if (skin == null) {
            return new byte[0];
        }
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // ImageIO.write returns false when no suitable writer exists. That case is treated
            // like a missing skin rather than an error.
            if (!ImageIO.write(skin, "png", output)) {
                return new byte[0];
            }
            return output.toByteArray();
        }
    }

    /**
     * Zero bytes decode to null, meaning no skin. This mirrors the empty output of encodeSkin.
     */
    private static BufferedImage decodeSkin(byte[] bytes) throws IOException {
        if (bytes.length == 0) {
            return null;
        }
        BufferedImage skin = ImageIO.read(new ByteArrayInputStream(bytes));
        // ImageIO.read returns null for data it cannot recognize. That case, and any image that is
        // not exactly 64 by 64, rejects the identity. The 2 MiB cap in readBytes has already
        // bounded the input.
        if (skin == null || skin.getWidth() != 64 || skin.getHeight() != 64) {
            throw new IOException("Hosted player skin is invalid.");
        }
        return skin;
    }
}
