/*
 * Holds a network snapshot of one player's position, facing, animation values, held item and cape.
 * The sequence number lets receivers ignore outdated states. The compact constructor turns a null
 * held item id into an empty string and a null cape into NONE, so these fields are never null.
 * from copies the movement fields from a live Player and takes the swing, item, cape and sequence
 * from the caller.
 */
package com.weldanix.multiplayer;

import com.weldanix.cosmetic.CapeType;
import com.weldanix.game.Player;
import com.weldanix.game.PlayerPose;
import com.weldanix.item.ItemDefinition;

public record NetworkPlayerState(
        String accountId,
        double x,
        double y,
        double z,
        double yawDegrees,
        double bodyYawDegrees,
        double pitchDegrees,
        double bobPhase,
        double movementAmount,
        PlayerPose pose,
        double actionSwing,
        String heldItemId,
        CapeType cape,
        long sequence
) {
    public NetworkPlayerState {
        heldItemId = heldItemId == null ? "" : heldItemId;
        cape = cape == null ? CapeType.NONE : cape;
    }

    public static NetworkPlayerState from(
            String accountId,
            Player player,
            double actionSwing,
            ItemDefinition heldItem,
            CapeType cape,
            long sequence
    ) {
        // A null held item is sent as an empty id.
        return new NetworkPlayerState(
                accountId,
                player.x(),
                player.y(),
                player.z(),
                player.yawDegrees(),
                player.bodyYawDegrees(),
                player.pitchDegrees(),
                player.bobPhase(),
                player.movementAmount(),
                player.pose(),
                actionSwing,
                heldItem == null ? "" : heldItem.id(),
                cape,
                sequence
        );
    }
}
