/*
 * Outcome of a truck seat or headlight action: a success flag plus a message, with a null message
 * stored as an empty string.
 */
package com.weldanix.entity;

public record TruckInteractionResult(boolean successful, String message) {
   public static TruckInteractionResult success(String message) {
      return new TruckInteractionResult(true, message == null ? "" : message);
   }

   public static TruckInteractionResult failure(String message) {
      return new TruckInteractionResult(false, message == null ? "" : message);
   }
}
