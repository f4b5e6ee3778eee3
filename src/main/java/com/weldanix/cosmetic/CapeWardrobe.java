/*
 * Immutable record of the capes a player owns, the cape worn and per-cape wear counts. The compact
 * constructor normalises its inputs, so every instance holds deduplicated owned capes without
 * NONE, an equipped cape that is owned or else NONE, and non-negative counts. fromCodes parses
 * comma-separated stored text into that form.
 */
package com.weldanix.cosmetic;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Defensive snapshot of the owned and equipped capes. */
public record CapeWardrobe(List<CapeType> ownedCapes, CapeType equippedCape, Map<CapeType, Integer> equippedCounts) {
    public CapeWardrobe {
        // LinkedHashSet drops duplicates while keeping first-seen order, so [FOUNDER, BUG_FINDER,
        // FOUNDER] becomes [FOUNDER, BUG_FINDER].
        Set<CapeType> unique = new LinkedHashSet<>();
        if (ownedCapes != null) {
            for (CapeType cape : ownedCapes) {
                if (cape != null && cape != CapeType.NONE) unique.add(cape);
            }
        }
        ownedCapes = List.copyOf(unique);
        // A cape that is not owned cannot be worn: equipping FOUNDER with an empty owned list
        // yields NONE.
        equippedCape = equippedCape != null && unique.contains(equippedCape)
                ? equippedCape
                : CapeType.NONE;
        EnumMap<CapeType, Integer> normalizedCounts = new EnumMap<>(CapeType.class);
        if (equippedCounts != null) {
            equippedCounts.forEach((type, count) -> {
                if (type != null && type != CapeType.NONE && count != null) {
                    // Negative counts clamp to 0; counts for capes that are not owned are kept.
                    normalizedCounts.put(type, Math.max(0, count));
                }
            });
        }
        equippedCounts = Map.copyOf(normalizedCounts);
    }

    public CapeWardrobe(List<CapeType> ownedCapes, CapeType equippedCape) {
        this(ownedCapes, equippedCape, Map.of());
    }

    public static CapeWardrobe empty() {
        return new CapeWardrobe(List.of(), CapeType.NONE);
    }

    /** Development wardrobe owning every awardable cape. */
    public static CapeWardrobe developerWardrobe() {
        return new CapeWardrobe(
                List.of(CapeType.VOXEL_STAFF, CapeType.FOUNDER, CapeType.BUG_FINDER),
                CapeType.NONE,
                Map.of()
        );
    }

    /**
     * Delegates with empty count text, so the wardrobe has no counts.
     */
    public static CapeWardrobe fromCodes(String ownedCodes, String equippedCode) {
        return fromCodes(ownedCodes, equippedCode, "");
    }

    public static CapeWardrobe fromCodes(String ownedCodes, String equippedCode, String equippedCountsText) {
        ArrayList<CapeType> owned = new ArrayList<>();
        if (ownedCodes != null && !ownedCodes.isBlank()) {
            // fromCode trims each piece, so "founder, bug_finder" parses both; unknown codes are
            // dropped.
            for (String code : ownedCodes.split(",")) {
                CapeType type = CapeType.fromCode(code);
                if (type != CapeType.NONE) owned.add(type);
            }
        }
        EnumMap<CapeType, Integer> equippedCounts = new EnumMap<>(CapeType.class);
        if (equippedCountsText != null && !equippedCountsText.isBlank()) {
            for (String entry : equippedCountsText.split(",")) {
                // With limit 2, "founder:3:x" splits into "founder" and "3:x", which then fails to
                // parse and is skipped.
                String[] fields = entry.split(":", 2);
                if (fields.length != 2) continue;
                CapeType type = CapeType.fromCode(fields[0]);
                if (type == CapeType.NONE) continue;
                try {
                    // "-5" stores 0; values too large for an int throw NumberFormatException and
                    // are skipped.
                    equippedCounts.put(type, Math.max(0, Integer.parseInt(fields[1])));
                } catch (NumberFormatException ignored) {
                    // Malformed counts are skipped.
                }
            }
        }
        // The constructor resets the equipped cape to NONE if its code names a cape that is not
        // owned.
        return new CapeWardrobe(owned, CapeType.fromCode(equippedCode), equippedCounts);
    }

    public boolean owns(CapeType type) {
        // NONE always counts as owned, so hiding the cape is always allowed.
        return type == CapeType.NONE || ownedCapes.contains(type);
    }

    public int equippedCount(CapeType type) {
        // Capes with no recorded count report 0.
        return equippedCounts.getOrDefault(type, 0);
    }
}
