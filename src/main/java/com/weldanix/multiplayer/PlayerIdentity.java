/*
 * Holds a player's account id, name, skin and capes as shared with other players. The
 * three-argument constructor describes a player with no capes. ownsCape treats NONE as always
 * allowed.
 */
package com.weldanix.multiplayer;

import com.weldanix.cosmetic.CapeType;

import java.awt.image.BufferedImage;
import java.util.List;

public record PlayerIdentity(
        String accountId,
        String username,
        BufferedImage skin,
        List<CapeType> ownedCapes,
        CapeType equippedCape
) {
    /**
     * A null list becomes empty, and null, NONE and duplicate entries are dropped. An equipped
     * cape that is not in the cleaned list falls back to NONE.
     */
    public PlayerIdentity {
        ownedCapes = ownedCapes == null
                ? List.of()
                : ownedCapes.stream()
                        .filter(cape -> cape != null && cape != CapeType.NONE)
                        .distinct()
                        .toList();
        equippedCape = equippedCape != null && ownedCapes.contains(equippedCape)
                ? equippedCape
                : CapeType.NONE;
    }

    public PlayerIdentity(String accountId, String username, BufferedImage skin) {
        this(accountId, username, skin, List.of(), CapeType.NONE);
    }

    public boolean ownsCape(CapeType requiredCape) {
        return requiredCape == CapeType.NONE || ownedCapes.contains(requiredCape);
    }
}
