/*
 * Immutable record of a truck's state. Its compact constructor clamps the numbers to allowed
 * ranges, strips account ids, and fixes the two slot lists at 27 and 9 entries. Occupant and fuel
 * queries then work on these normalized values.
 */
package com.weldanix.entity;

import com.weldanix.world.SavedItemStack;

import java.util.ArrayList;
import java.util.List;

public record TruckSnapshot(
   int colorIndex,
   double fuelUnits,
   double speed,
   double steering,
   double wheelRotation,
   boolean headlightsOn,
   String driverAccountId,
   String passengerAccountId,
   List<SavedItemStack> storageSlots,
   List<SavedItemStack> fuelSlots
) {
   /**
    * TruckEntity and its container checks hold the two lists to these sizes, and FUEL_PER_CAN is
    * the fuel in one full can.
    */
   public static final int STORAGE_SLOTS = 27;
   public static final int FUEL_SLOTS = 9;
   public static final double FUEL_PER_CAN = 120.0;

   public TruckSnapshot {
      colorIndex = Math.floorMod(colorIndex, 8);
      // Non-finite values fall to the minimum, not to zero: NaN speed becomes -5.0, NaN steering
      // -1.0 and NaN fuel 0.0.
      fuelUnits = finiteClamp(fuelUnits, 0.0, FUEL_PER_CAN);
      speed = finiteClamp(speed, -5.0, 12.0);
      steering = finiteClamp(steering, -1.0, 1.0);
      wheelRotation = Double.isFinite(wheelRotation) ? wheelRotation : 0.0;
      driverAccountId = normalize(driverAccountId);
      passengerAccountId = normalize(passengerAccountId);
      storageSlots = normalizeSlots(storageSlots, STORAGE_SLOTS);
      fuelSlots = normalizeSlots(fuelSlots, FUEL_SLOTS);
   }

   public static TruckSnapshot empty() {
      return new TruckSnapshot(0, 0.0, 0.0, 0.0, 0.0, false, "", "", List.of(), List.of());
   }

   /**
    * Blank ids never match, so an empty seat isn't taken for the caller's.
    */
   public boolean occupiedBy(String accountId) {
      String normalized = normalize(accountId);
      return !normalized.isBlank() && (this.driverAccountId.equals(normalized) || this.passengerAccountId.equals(normalized));
   }

   public boolean driving(String accountId) {
      String normalized = normalize(accountId);
      return !normalized.isBlank() && this.driverAccountId.equals(normalized);
   }

   /**
    * Gives the same total as TruckEntity: the in-use can counts as its remaining fuelUnits and
    * every other can as 120.
    */
   public double totalFuelUnits(String gasItemId) {
      int canCount = 0;

      for (SavedItemStack stack : this.fuelSlots) {
         if (stack.itemId().equals(gasItemId)) {
            canCount += stack.count();
         }
      }

      if (this.fuelUnits > 0.0 && canCount > 0) {
         return this.fuelUnits + Math.max(0, canCount - 1) * FUEL_PER_CAN;
      } else {
         return canCount * FUEL_PER_CAN;
      }
   }

   /**
    * Pads with empty stacks, replaces null entries, drops extras, and returns an unmodifiable copy
    * through List.copyOf.
    */
   private static List<SavedItemStack> normalizeSlots(List<SavedItemStack> source, int size) {
      List<SavedItemStack> slots = new ArrayList<>(size);

      for (int index = 0; index < size; index++) {
         SavedItemStack stack = source != null && index < source.size() ? source.get(index) : null;
         slots.add(stack == null ? new SavedItemStack("", 0) : stack);
      }

      return List.copyOf(slots);
   }

   private static String normalize(String value) {
      return value == null ? "" : value.strip();
   }

   private static double finiteClamp(double value, double minimum, double maximum) {
      return Double.isFinite(value) ? Math.max(minimum, Math.min(maximum, value)) : minimum;
   }
}
