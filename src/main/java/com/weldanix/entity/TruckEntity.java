/*
 * Simulates a drivable truck: each tick turns the driver's input into smoothed steering and speed,
 * moves the body in short collision-checked steps over a 12-point footprint, and burns fuel from
 * gas cans held in a nine-slot fuel list. Seats, headlights and controls are keyed by stripped
 * account ids, and setControl and toggleHeadlights act only for the account in the driver seat.
 * The storage and fuel lists are exposed as a chest and a barrel at block positions just above the
 * truck, and edited contents come back through updateContainer. State is saved and restored
 * through NpcEntitySnapshot and TruckSnapshot, and sequence is bumped on every tick and headlight
 * toggle.
 */
package com.weldanix.entity;

import com.weldanix.item.ItemDefinition;
import com.weldanix.item.ItemRegistry;
import com.weldanix.math.Vec3;
import com.weldanix.world.BlockContainerSnapshot;
import com.weldanix.world.BlockPosition;
import com.weldanix.world.ContainerType;
import com.weldanix.world.RoadsideTruckSpawn;
import com.weldanix.world.SavedItemStack;
import com.weldanix.world.World;
import com.weldanix.world.WorldSettings;

import java.util.ArrayList;
import java.util.List;

final class TruckEntity implements SimulatedEntity {
   private static final double HALF_WIDTH = 1.14;
   private static final double HALF_LENGTH = 2.2;
   private static final double HEIGHT = 2.35;
   private static final double WHEEL_BASE = 2.75;
   private static final double MAX_FORWARD_SPEED = 11.0;
   private static final double MAX_REVERSE_SPEED = 4.5;
   private static final double ENGINE_ACCELERATION = 5.8;
   private static final double BRAKING_ACCELERATION = 9.0;
   private static final double MAX_STEERING_ANGLE = Math.toRadians(31.0);
   /**
    * Input older than this is zeroed in tick, so a driver who stops sending controls coasts to a
    * halt.
    */
   private static final double CONTROL_TIMEOUT_SECONDS = 0.32;
   /**
    * At 120 units per can, one can lasts about 2857 meters of powered travel (120 / 0.042).
    */
   private static final double FUEL_PER_METER = 0.042;
   /**
    * Twelve points in truck-local (right, forward) meters, three across and four along. They are
    * used both to find the ground height and to test the body volume for solid blocks.
    */
   private static final double[][] FOOTPRINT_SAMPLES = new double[][]{
      {-0.96, -1.82},
      {0.0, -1.82},
      {0.96, -1.82},
      {-0.96, -0.75},
      {0.0, -0.75},
      {0.96, -0.75},
      {-0.96, 0.45},
      {0.0, 0.45},
      {0.96, 0.45},
      {-0.96, 1.78},
      {0.0, 1.78},
      {0.96, 1.78}
   };
   private final long id;
   private final String naturalKey;
   private final int colorIndex;
   private final List<SavedItemStack> storageSlots;
   private final List<SavedItemStack> fuelSlots;
   private double x;
   private double y;
   private double z;
   private double yawDegrees;
   private double speed;
   private double steering;
   private double wheelRotation;
   /**
    * Fuel left in the can now in use, not the whole tank; that can stays in fuelSlots until this
    * runs out.
    */
   private double fuelUnits;
   private boolean headlightsOn;
   private double throttleInput;
   private double steeringInput;
   /**
    * Starts at the timeout so that no input applies until enter or setControl resets it.
    */
   private double controlAge = CONTROL_TIMEOUT_SECONDS;
   /**
    * An empty string means the seat is free; ids are stored stripped.
    */
   private String driverAccountId = "";
   private String passengerAccountId = "";
   private long sequence;

   /**
    * A fresh spawn has no fuel in use, no speed and its lights off, and both slot lists are rolled
    * from the spawn's loot seed.
    */
   TruckEntity(long id, RoadsideTruckSpawn spawn) {
      this(
         id,
         spawn.x(),
         spawn.y(),
         spawn.z(),
         spawn.yawDegrees(),
         spawn.colorIndex(),
         spawn.naturalKey(),
         0.0,
         0.0,
         0.0,
         0.0,
         false,
         initialStorage(spawn.lootSeed()),
         initialFuel(spawn.lootSeed())
      );
   }

   private TruckEntity(
      long id,
      double x,
      double y,
      double z,
      double yawDegrees,
      int colorIndex,
      String naturalKey,
      double fuelUnits,
      double speed,
      double steering,
      double wheelRotation,
      boolean headlightsOn,
      List<SavedItemStack> storageSlots,
      List<SavedItemStack> fuelSlots
   ) {
      this.id = id;
      this.x = x;
      this.y = y;
      this.z = z;
      this.yawDegrees = yawDegrees;
      // floorMod keeps the index in 0..7 even for negative input; for example, -1 becomes 7.
      this.colorIndex = Math.floorMod(colorIndex, 8);
      this.naturalKey = naturalKey == null ? "" : naturalKey;
      this.fuelUnits = Math.max(0.0, fuelUnits);
      this.speed = speed;
      this.steering = steering;
      this.wheelRotation = wheelRotation;
      this.headlightsOn = headlightsOn;
      // Both lists are new ArrayLists padded or cut to fixed sizes, so later set calls on them
      // don't reach the caller's lists.
      this.storageSlots = mutableSlots(storageSlots, TruckSnapshot.STORAGE_SLOTS);
      this.fuelSlots = mutableSlots(fuelSlots, TruckSnapshot.FUEL_SLOTS);
      // Must run after fuelSlots is built, because it reads those slots and may write to them.
      this.restoreLegacyActiveFuelCan();
   }

   /**
    * The occupant ids in the TruckSnapshot aren't read, so a restored truck starts with both seats
    * empty and no control input.
    */
   static TruckEntity fromSnapshot(NpcEntitySnapshot snapshot) {
      TruckSnapshot truck = snapshot.truck();
      return new TruckEntity(
         snapshot.id(),
         snapshot.x(),
         snapshot.y(),
         snapshot.z(),
         snapshot.bodyYawDegrees(),
         truck.colorIndex(),
         snapshot.naturalKey(),
         truck.fuelUnits(),
         truck.speed(),
         truck.steering(),
         truck.wheelRotation(),
         truck.headlightsOn(),
         truck.storageSlots(),
         truck.fuelSlots()
      );
   }

   @Override
   public void tick(World world, List<Vec3> playerPositions, double deltaSeconds) {
      // Ages the control input; with no driver, or no setControl call for over 0.32 s, throttle
      // and steering fall to zero.
      this.controlAge += deltaSeconds;
      if (this.controlAge > CONTROL_TIMEOUT_SECONDS || this.driverAccountId.isBlank()) {
         this.throttleInput = 0.0;
         this.steeringInput = 0.0;
      }

      // Smooths steering toward the input. With deltaSeconds 0.05 the gap closes by 37.5% per
      // tick; at about 0.134 s or longer the factor caps at 1 and steering snaps to the input.
      this.steering = this.steering + (this.steeringInput - this.steering) * Math.min(1.0, deltaSeconds * 7.5);
      boolean creativeFuel = world.settings().gameMode() == WorldSettings.GameMode.CREATIVE;
      // Creative mode skips fuel entirely; otherwise ensureFuelAvailable may open a new can as a
      // side effect.
      boolean powered = !this.driverAccountId.isBlank() && (creativeFuel || this.ensureFuelAvailable());
      // A throttle below 0.03 in magnitude counts as released.
      if (powered && Math.abs(this.throttleInput) > 0.03) {
         // Throttle scales the top speed for its direction: 0.5 gives 5.5 forward, and -1.0 gives
         // -4.5 in reverse.
         double desiredSpeed = this.throttleInput >= 0.0 ? this.throttleInput * MAX_FORWARD_SPEED : this.throttleInput * MAX_REVERSE_SPEED;
         // When the current and desired speeds have opposite signs the truck is reversing
         // direction, so the stronger braking rate applies; speed 3 with desired -4.5 changes by 9
         // per second.
         double acceleration = this.speed * desiredSpeed < 0.0 ? BRAKING_ACCELERATION : ENGINE_ACCELERATION;
         this.speed = approach(this.speed, desiredSpeed, acceleration * deltaSeconds);
      } else {
         // Coasting slows the truck at 4.6 per second with the driver seat empty, and at 2.9 when
         // a driver is seated but the truck is unpowered or idle.
         this.speed = approach(this.speed, 0.0, (this.driverAccountId.isBlank() ? 4.6 : 2.9) * deltaSeconds);
      }

      // Snaps tiny speeds to exactly zero so that the movement branch is skipped and the truck
      // settles instead.
      if (Math.abs(this.speed) < 0.015) {
         this.speed = 0.0;
      }

      double previousX = this.x;
      double previousZ = this.z;
      if (this.speed != 0.0) {
         double travel = this.speed * deltaSeconds;
         double steeringAngle = this.steering * MAX_STEERING_ANGLE;
         // Uses a bicycle-model turn: the yaw change in radians is travel times tan(steering
         // angle) over the wheel base. Travelling 1 m at full lock gives 0.6009 / 2.75 ≈ 0.219
         // rad, about 12.5°.
         double turnedYaw = normalizeDegrees(this.yawDegrees + Math.toDegrees(travel * Math.tan(steeringAngle) / WHEEL_BASE));
         // The turn applies only if the rotated footprint is clear where the truck stands;
         // otherwise the truck keeps its old heading and still moves.
         if (clearAt(world, this.x, this.y, this.z, turnedYaw)) {
            this.yawDegrees = turnedYaw;
         }
         this.move(world, travel);
         // Distance is measured from the actual position after move, which is shorter than travel
         // if a step was blocked.
         double distance = Math.hypot(this.x - previousX, this.z - previousZ);
         this.wheelRotation = this.wheelRotation + Math.copySign(distance / 0.42, this.speed);
         // Fuel is charged only for distance actually moved, so a blocked truck burns nothing.
         if (powered && !creativeFuel && distance > 0.0) {
            this.consumeFuel(distance * FUEL_PER_METER);
         }
      } else {
         // A stopped truck eases toward the ground height at up to 6 blocks per second instead of
         // snapping to it.
         this.settleVertically(world, deltaSeconds);
      }

      this.sequence++;
   }

   /**
    * Input from anyone but the current driver is ignored without a result. Values are clamped to
    * -1..1, and NaN or infinite values become 0.
    */
   void setControl(String accountId, double throttle, double steeringInput) {
      if (this.driverAccountId.equals(normalizeAccount(accountId))) {
         this.throttleInput = clamp(throttle, -1.0, 1.0);
         this.steeringInput = clamp(steeringInput, -1.0, 1.0);
         this.controlAge = 0.0;
      }
   }

   TruckInteractionResult toggleHeadlights(String accountId) {
      if (!this.driverAccountId.equals(normalizeAccount(accountId))) {
         return TruckInteractionResult.failure("Only the driver can control the headlights.");
      } else {
         this.headlightsOn = !this.headlightsOn;
         this.sequence++;
         return TruckInteractionResult.success(this.headlightsOn ? "Truck headlights turned on." : "Truck headlights turned off.");
      }
   }

   /**
    * An account already in either seat gets a success without changing seats, so a passenger can't
    * move to the driver seat here. Any seat value other than DRIVER, including null, takes the
    * passenger branch.
    */
   TruckInteractionResult enter(String accountId, TruckSeat seat) {
      String account = normalizeAccount(accountId);
      if (account.isBlank()) {
         return TruckInteractionResult.failure("A Voxel account is required to use this truck.");
      } else if (this.driverAccountId.equals(account) || this.passengerAccountId.equals(account)) {
         return TruckInteractionResult.success("Already seated in the truck.");
      } else if (seat == TruckSeat.DRIVER) {
         if (!this.driverAccountId.isBlank()) {
            return TruckInteractionResult.failure("The driver seat is occupied.");
         } else {
            this.driverAccountId = account;
            this.controlAge = 0.0;
            return TruckInteractionResult.success("Driving the truck.");
         }
      } else if (!this.passengerAccountId.isBlank()) {
         return TruckInteractionResult.failure("The passenger seat is occupied.");
      } else {
         this.passengerAccountId = account;
         return TruckInteractionResult.success("Riding in the passenger seat.");
      }
   }

   /**
    * Returns the exit point beside the vacated seat, or null if the account holds neither seat. A
    * departing driver's input is cleared at once rather than waiting for the timeout.
    */
   Vec3 leave(String accountId) {
      String account = normalizeAccount(accountId);
      double localX;
      if (this.driverAccountId.equals(account)) {
         this.driverAccountId = "";
         this.throttleInput = 0.0;
         this.steeringInput = 0.0;
         // The driver exits 1.75 m out on the driver's side (the seat is at local x -0.52) and the
         // passenger on the opposite side. Both exit points are 0.45 m forward and 0.12 m up.
         localX = -1.75;
      } else {
         if (!this.passengerAccountId.equals(account)) {
            return null;
         }

         this.passengerAccountId = "";
         localX = 1.75;
      }

      return this.localToWorld(localX, 0.12, 0.45);
   }

   Vec3 seatPosition(TruckSeat seat) {
      // The driver sits at local x -0.52 and the passenger at +0.52, both 0.54 m up and 0.2 m
      // forward of the center.
      return this.localToWorld(seat == TruckSeat.DRIVER ? -0.52 : 0.52, 0.54, 0.2);
   }

   double yawDegrees() {
      return this.yawDegrees;
   }

   boolean driving(String accountId) {
      return this.driverAccountId.equals(normalizeAccount(accountId));
   }

   boolean riding(String accountId) {
      String account = normalizeAccount(accountId);
      return this.driverAccountId.equals(account) || this.passengerAccountId.equals(account);
   }

   /**
    * Counts every can, including the one in use, then replaces that can's full 120 with the
    * remaining fuelUnits. With 30 units left and 3 cans this gives 30 + 2 × 120 = 270; with
    * fuelUnits 0 and 2 cans it gives 240.
    */
   double totalFuelUnits() {
      int canCount = 0;

      for (SavedItemStack stack : this.fuelSlots) {
         if (stack.itemId().equals("voxel2:gas_can")) {
            canCount += stack.count();
         }
      }

      if (this.fuelUnits > 0.0 && canCount > 0) {
         return this.fuelUnits + Math.max(0, canCount - 1) * TruckSnapshot.FUEL_PER_CAN;
      } else {
         return canCount * TruckSnapshot.FUEL_PER_CAN;
      }
   }

   /**
    * Container positions are derived from the current position, so they move with the truck and a
    * replacement must match where the truck is now.
    */
   BlockPosition storagePosition() {
      return new BlockPosition((int)Math.floor(this.x), (int)Math.floor(this.y) + 1, (int)Math.floor(this.z));
   }

   BlockPosition fuelPosition() {
      return new BlockPosition((int)Math.floor(this.x), (int)Math.floor(this.y) + 2, (int)Math.floor(this.z));
   }

   BlockContainerSnapshot storageSnapshot() {
      return new BlockContainerSnapshot(this.storagePosition(), ContainerType.CHEST, this.storageSlots, 0.0, 0.0, 0.0);
   }

   BlockContainerSnapshot fuelSnapshot() {
      return new BlockContainerSnapshot(this.fuelPosition(), ContainerType.BARREL, this.fuelSlots, 0.0, 0.0, this.totalFuelUnits());
   }

   /**
    * A replacement is matched to a slot list by position, type and exact slot count. Anything
    * else, or a failed validation, leaves both lists unchanged and returns false.
    */
   boolean updateContainer(BlockContainerSnapshot replacement) {
      if (replacement == null) {
         return false;
      } else if (replacement.position().equals(this.storagePosition())
         && replacement.type() == ContainerType.CHEST
         && replacement.slots().size() == TruckSnapshot.STORAGE_SLOTS) {
         return restoreSlots(this.storageSlots, replacement.slots(), false);
      } else if (replacement.position().equals(this.fuelPosition())
         && replacement.type() == ContainerType.BARREL
         && replacement.slots().size() == TruckSnapshot.FUEL_SLOTS) {
         boolean restored = restoreSlots(this.fuelSlots, replacement.slots(), true);
         // If the new barrel holds no cans, the partial fuel of the in-use can is dropped;
         // otherwise the remaining fuelUnits keep applying to the cans left.
         if (restored && this.fuelCanCount() == 0) {
            this.fuelUnits = 0.0;
         }

         return restored;
      } else {
         return false;
      }
   }

   @Override
   public NpcEntitySnapshot snapshot() {
      // The body yaw and the yaw that follows it both take the truck yaw. The 0..1 motion value is
      // |speed| / 11, so a speed of 5.5 gives 0.5.
      return new NpcEntitySnapshot(
         this.id,
         EntityType.TRUCK,
         NpcBehaviorMode.STATIONARY,
         EntityType.TRUCK.displayName(),
         this.x,
         this.y,
         this.z,
         this.yawDegrees,
         this.yawDegrees,
         0.0,
         this.wheelRotation,
         Math.min(1.0, Math.abs(this.speed) / MAX_FORWARD_SPEED),
         this.x,
         this.y,
         this.z,
         this.id,
         this.naturalKey,
         0.0,
         new TruckSnapshot(
            this.colorIndex,
            this.fuelUnits,
            this.speed,
            this.steering,
            this.wheelRotation,
            this.headlightsOn,
            this.driverAccountId,
            this.passengerAccountId,
            this.storageSlots,
            this.fuelSlots
         ),
         this.sequence
      );
   }

   @Override
   public String naturalKey() {
      return this.naturalKey;
   }

   /**
    * Splits travel into steps of at most 0.16 m, so 0.5 m becomes 4 steps of 0.125 m. Each step
    * re-reads the ground height and checks clearance, so thin obstacles aren't skipped.
    */
   private void move(World world, double distance) {
      int steps = Math.max(1, (int)Math.ceil(Math.abs(distance) / 0.16));
      double stepDistance = distance / steps;

      for (int step = 0; step < steps; step++) {
         double radians = Math.toRadians(this.yawDegrees);
         double candidateX = this.x + Math.sin(radians) * stepDistance;
         double candidateZ = this.z + Math.cos(radians) * stepDistance;
         double candidateY = standingY(world, candidateX, candidateZ, this.yawDegrees, this.y);
         // A step fails if no ground is found, if the ground rises or falls by more than 1.05
         // blocks, or if the body would hit a solid block. The truck then stops and keeps the
         // progress from earlier steps.
         if (Double.isFinite(candidateY)
            && !(candidateY > this.y + 1.05)
            && !(candidateY < this.y - 1.05)
            && clearAt(world, candidateX, candidateY, candidateZ, this.yawDegrees)) {
            this.x = candidateX;
            this.y = candidateY;
            this.z = candidateZ;
         } else {
            this.speed = 0.0;
            return;
         }
      }
   }

   private void settleVertically(World world, double deltaSeconds) {
      double standingY = standingY(world, this.x, this.z, this.yawDegrees, this.y);
      if (Double.isFinite(standingY)) {
         double maximumChange = deltaSeconds * 6.0;
         this.y = approach(this.y, standingY, maximumChange);
      }
   }

   /**
    * Returns the highest support under the 12 footprint points plus 0.01, so the truck rests on
    * the tallest block it overlaps. Any point without support in range makes the whole result NaN.
    */
   private static double standingY(World world, double centerX, double centerZ, double yawDegrees, double currentY) {
      double radians = Math.toRadians(yawDegrees);
      double rightX = Math.cos(radians);
      double rightZ = -Math.sin(radians);
      double forwardX = Math.sin(radians);
      double forwardZ = Math.cos(radians);
      double highest = Double.NEGATIVE_INFINITY;

      for (double[] sample : FOOTPRINT_SAMPLES) {
         double worldX = centerX + sample[0] * rightX + sample[1] * forwardX;
         double worldZ = centerZ + sample[0] * rightZ + sample[1] * forwardZ;
         double support = supportTop(world, worldX, worldZ, currentY);
         if (!Double.isFinite(support)) {
            return Double.NaN;
         }

         highest = Math.max(highest, support);
      }

      return highest + 0.01;
   }

   /**
    * Searches from one block above the current floor to two below. For currentY 64.3 it tries tops
    * 65, 64, 63 and 62 by testing blocks 64 to 61 beneath them, and returns NaN if none of those
    * blocks is solid.
    */
   private static double supportTop(World world, double x, double z, double currentY) {
      int blockX = (int)Math.floor(x);
      int blockZ = (int)Math.floor(z);
      int center = (int)Math.floor(currentY);

      for (int y = center + 1; y >= center - 2; y--) {
         if (world.getBlock(blockX, y - 1, blockZ).solid()) {
            return y;
         }
      }

      return Double.NaN;
   }

   /**
    * Tests each footprint column from 0.2 above the feet up to just under the roof; feetY 64.01
    * checks block layers 64 through 66. The 0.2 margin keeps the support block the truck rests on
    * from counting as an obstacle.
    */
   private static boolean clearAt(World world, double centerX, double feetY, double centerZ, double yawDegrees) {
      double radians = Math.toRadians(yawDegrees);
      double rightX = Math.cos(radians);
      double rightZ = -Math.sin(radians);
      double forwardX = Math.sin(radians);
      double forwardZ = Math.cos(radians);
      int minimumY = (int)Math.floor(feetY + 0.2);
      int maximumY = (int)Math.floor(feetY + HEIGHT - 0.05);

      for (double[] sample : FOOTPRINT_SAMPLES) {
         int blockX = (int)Math.floor(centerX + sample[0] * rightX + sample[1] * forwardX);
         int blockZ = (int)Math.floor(centerZ + sample[0] * rightZ + sample[1] * forwardZ);

         for (int blockY = minimumY; blockY <= maximumY; blockY++) {
            if (world.getBlock(blockX, blockY, blockZ).solid()) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Keeps the current can while it has more than 0.001 left and any can is in the slots.
    * Otherwise it opens a fresh can by setting fuelUnits to 120 without removing it, because cans
    * leave the slots only when consumeFuel empties them.
    */
   private boolean ensureFuelAvailable() {
      if (this.fuelUnits > 0.001 && this.fuelCanCount() > 0) {
         return true;
      } else {
         this.fuelUnits = 0.0;

         for (SavedItemStack stack : this.fuelSlots) {
            if (stack.itemId().equals("voxel2:gas_can") && stack.count() > 0) {
               this.fuelUnits = TruckSnapshot.FUEL_PER_CAN;
               return true;
            }
         }

         return false;
      }
   }

   /**
    * When the in-use can drops to 0.001 or less it is removed from the slots, and the next tick's
    * ensureFuelAvailable opens the following can. Any draw beyond what was left isn't charged to
    * that next can.
    */
   private void consumeFuel(double amount) {
      if (!(amount <= 0.0) && !(this.fuelUnits <= 0.0)) {
         this.fuelUnits = Math.max(0.0, this.fuelUnits - amount);
         if (this.fuelUnits <= 0.001) {
            this.fuelUnits = 0.0;
            this.removeFirstFuelCan();
         }
      }
   }

   private void removeFirstFuelCan() {
      for (int index = 0; index < this.fuelSlots.size(); index++) {
         SavedItemStack stack = this.fuelSlots.get(index);
         if (stack.itemId().equals("voxel2:gas_can") && stack.count() > 0) {
            // Decrements the first stack holding a can, keeping its damage; removing the last can
            // leaves an empty id with count 0.
            this.fuelSlots.set(index, new SavedItemStack(stack.count() == 1 ? "" : stack.itemId(), stack.count() - 1, stack.damage()));
            return;
         }
      }
   }

   private int fuelCanCount() {
      int count = 0;

      for (SavedItemStack stack : this.fuelSlots) {
         if (stack.itemId().equals("voxel2:gas_can")) {
            count += stack.count();
         }
      }

      return count;
   }

   /**
    * Handles fuel in use with no can in the slots by putting one can into the first blank slot to
    * hold that fuel. If no slot is blank, the fuel is dropped.
    */
   private void restoreLegacyActiveFuelCan() {
      if (!(this.fuelUnits <= 0.001) && this.fuelCanCount() <= 0) {
         for (int index = 0; index < this.fuelSlots.size(); index++) {
            if (this.fuelSlots.get(index).itemId().isBlank()) {
               this.fuelSlots.set(index, new SavedItemStack("voxel2:gas_can", 1));
               return;
            }
         }

         this.fuelUnits = 0.0;
      }
   }

   /**
    * Local x points to the truck's right and z forward. At yaw 0, forward is +Z and right is +X;
    * at yaw 90, forward is +X and right is -Z.
    */
   private Vec3 localToWorld(double localX, double localY, double localZ) {
      double radians = Math.toRadians(this.yawDegrees);
      double rightX = Math.cos(radians);
      double rightZ = -Math.sin(radians);
      double forwardX = Math.sin(radians);
      double forwardZ = Math.cos(radians);
      return new Vec3(
         this.x + localX * rightX + localZ * forwardX, this.y + localY, this.z + localX * rightZ + localZ * forwardZ
      );
   }

   /**
    * Works all-or-nothing: every slot is validated into a new list before the destination is
    * touched. One unknown item, oversized stack or non-can in the fuel list rejects the whole
    * replacement. Blank or non-positive entries become empty slots, and ids are replaced by the
    * registry's id. Callers ensure the source is the same size as the destination.
    */
   private static boolean restoreSlots(List<SavedItemStack> destination, List<SavedItemStack> source, boolean fuelOnly) {
      List<SavedItemStack> validated = new ArrayList<>(destination.size());

      for (int index = 0; index < destination.size(); index++) {
         SavedItemStack saved = source.get(index);
         if (saved.itemId().isBlank() || saved.count() <= 0) {
            validated.add(new SavedItemStack("", 0));
         } else {
            ItemDefinition item = ItemRegistry.find(saved.itemId()).orElse(null);
            if (item == null || saved.count() > item.maxStackSize() || fuelOnly && !saved.itemId().equals("voxel2:gas_can")) {
               return false;
            }

            validated.add(new SavedItemStack(item.id(), saved.count(), saved.damage()));
         }
      }

      destination.clear();
      destination.addAll(validated);
      return true;
   }

   /**
    * Rolls the starting loot from separate bit ranges of one seed: 2 to 5 sticks and 1 to 3 coal.
    * Apples (1 or 2) are added when the bits from 18 up fall under 56 of 100, and a gas can when
    * the bits from 28 up fall under 38 of 100.
    */
   private static List<SavedItemStack> initialStorage(long seed) {
      List<SavedItemStack> slots = emptySlots(TruckSnapshot.STORAGE_SLOTS);
      addInitial(slots, seed, "voxel2:stick", 2 + (int)Math.floorMod(seed, 4L));
      addInitial(slots, seed >>> 8, "voxel2:coal", 1 + (int)Math.floorMod(seed >>> 12, 3L));
      if (Math.floorMod(seed >>> 18, 100L) < 56L) {
         addInitial(slots, seed >>> 22, "voxel2:apple", 1 + (int)Math.floorMod(seed, 2L));
      }

      if (Math.floorMod(seed >>> 28, 100L) < 38L) {
         addInitial(slots, seed >>> 32, "voxel2:gas_can", 1);
      }

      return slots;
   }

   private static List<SavedItemStack> initialFuel(long seed) {
      List<SavedItemStack> slots = emptySlots(TruckSnapshot.FUEL_SLOTS);
      // A roll under 65 of 100 from bits 36 up places one can in slot floorMod(seed, 9).
      if (Math.floorMod(seed >>> 36, 100L) < 65L) {
         slots.set(Math.floorMod(seed, slots.size()), new SavedItemStack("voxel2:gas_can", 1));
      }

      return slots;
   }

   /**
    * Starts at seed mod size and probes in steps of 7; with 27 slots, 7 and 27 share no factor, so
    * every slot can be reached. Unknown items and non-positive counts are skipped, and the count
    * is capped at the item's stack size.
    */
   private static void addInitial(List<SavedItemStack> slots, long seed, String itemId, int count) {
      ItemDefinition item = ItemRegistry.find(itemId).orElse(null);
      if (item != null && count > 0) {
         int slot = Math.floorMod(seed, slots.size());

         while (!slots.get(slot).itemId().isBlank()) {
            slot = (slot + 7) % slots.size();
         }

         slots.set(slot, new SavedItemStack(item.id(), Math.min(count, item.maxStackSize())));
      }
   }

   private static List<SavedItemStack> emptySlots(int size) {
      List<SavedItemStack> slots = new ArrayList<>(size);

      for (int index = 0; index < size; index++) {
         slots.add(new SavedItemStack("", 0));
      }

      return slots;
   }

   /**
    * Copies up to size entries and pads the rest with empty stacks; a null source gives all empty
    * slots.
    */
   private static List<SavedItemStack> mutableSlots(List<SavedItemStack> source, int size) {
      List<SavedItemStack> slots = emptySlots(size);
      if (source != null) {
         for (int index = 0; index < Math.min(size, source.size()); index++) {
            slots.set(index, source.get(index));
         }
      }

      return slots;
   }

   private static String normalizeAccount(String accountId) {
      return accountId == null ? "" : accountId.strip();
   }

   /**
    * Moves value toward target by at most amount without overshooting: approach(3, 0, 0.5) is 2.5,
    * and approach(0.2, 0, 0.5) is 0.
    */
   private static double approach(double value, double target, double amount) {
      if (value < target) {
         return Math.min(target, value + amount);
      } else {
         return Math.max(target, value - amount);
      }
   }

   private static double clamp(double value, double minimum, double maximum) {
      return Math.max(minimum, Math.min(maximum, Double.isFinite(value) ? value : 0.0));
   }

   /**
    * IEEEremainder keeps yaw within -180..180; for example, 190 becomes -170.
    */
   private static double normalizeDegrees(double degrees) {
      return Math.IEEEremainder(degrees, 360.0);
   }
}
