/*
 * Exercises ClaimPermissions on its own, with no server: the per-role flag sets and their
 * defaults, single-flag changes and resets, and the string form used for storage. Each test builds
 * its own instance, so changes made in one can't reach another. The last two tests also pin down
 * how deserialize treats bad names, roles saved with no flags, and null or empty input.
 */
package de.jalvinix.claims.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.Set;
import org.junit.jupiter.api.Test;

class ClaimPermissionsTest {

    @Test
    void defaultsGrowWithTheRole() {
        // The defaults form a ladder: each role's set contains the one below it, MANAGER adds
        // flags such as MANAGE_TRUST and FLY, and OWNER holds every flag.
        ClaimPermissions p = new ClaimPermissions();
        assertTrue(p.hasFlag(ClaimRole.VISITOR, ClaimFlag.DOOR_ACCESS));
        assertFalse(p.hasFlag(ClaimRole.VISITOR, ClaimFlag.BLOCK_BREAK));
        assertTrue(p.hasFlag(ClaimRole.TRUSTED, ClaimFlag.BLOCK_BREAK));
        assertTrue(p.getFlags(ClaimRole.TRUSTED).containsAll(p.getFlags(ClaimRole.VISITOR)));
        assertFalse(p.hasFlag(ClaimRole.TRUSTED, ClaimFlag.MANAGE_TRUST));
        assertFalse(p.hasFlag(ClaimRole.TRUSTED, ClaimFlag.FLY));
        assertTrue(p.hasFlag(ClaimRole.MANAGER, ClaimFlag.MANAGE_TRUST));
        assertTrue(p.hasFlag(ClaimRole.MANAGER, ClaimFlag.FLY));
        assertTrue(p.getFlags(ClaimRole.MANAGER).containsAll(p.getFlags(ClaimRole.TRUSTED)));
        assertFalse(p.hasFlag(ClaimRole.MANAGER, ClaimFlag.DELETE_CLAIM));
        assertEquals(EnumSet.allOf(ClaimFlag.class), p.getFlags(ClaimRole.OWNER));
    }

    @Test
    void toggleFlipsOneRoleAndResetRestoresIt() {
        ClaimPermissions p = new ClaimPermissions();
        // toggleFlag returns the new state: TRUSTED starts with BLOCK_BREAK, so toggling gives
        // false, while VISITOR starts without FLY, so toggling gives true.
        assertFalse(p.toggleFlag(ClaimRole.TRUSTED, ClaimFlag.BLOCK_BREAK));
        assertFalse(p.hasFlag(ClaimRole.TRUSTED, ClaimFlag.BLOCK_BREAK));
        // Toggling changes only the named role; MANAGER keeps its BLOCK_BREAK.
        assertTrue(p.hasFlag(ClaimRole.MANAGER, ClaimFlag.BLOCK_BREAK));
        assertTrue(p.toggleFlag(ClaimRole.VISITOR, ClaimFlag.FLY));
        assertTrue(p.hasFlag(ClaimRole.VISITOR, ClaimFlag.FLY));

        // Reset acts on one role only: TRUSTED gets BLOCK_BREAK back while VISITOR keeps the FLY
        // given above.
        p.resetToDefaults(ClaimRole.TRUSTED);
        assertTrue(p.hasFlag(ClaimRole.TRUSTED, ClaimFlag.BLOCK_BREAK));
        assertTrue(p.hasFlag(ClaimRole.VISITOR, ClaimFlag.FLY));
    }

    @Test
    void serializeRoundTripKeepsEveryRoleButOwnerStaysFull() {
        ClaimPermissions p = new ClaimPermissions();
        p.setFlag(ClaimRole.TRUSTED, ClaimFlag.CONTAINER_ACCESS, false);
        p.setFlag(ClaimRole.VISITOR, ClaimFlag.FLY, true);
        // Clearing every flag of MANAGER and OWNER tests two rules at once: MANAGER must read back
        // empty, while OWNER must come back full whatever was stored.
        for (ClaimFlag flag : ClaimFlag.values()) {
            p.setFlag(ClaimRole.MANAGER, flag, false);
            p.setFlag(ClaimRole.OWNER, flag, false);
        }

        ClaimPermissions back = ClaimPermissions.deserialize(p.serialize());
        assertEquals(p.getFlags(ClaimRole.VISITOR), back.getFlags(ClaimRole.VISITOR));
        assertEquals(p.getFlags(ClaimRole.TRUSTED), back.getFlags(ClaimRole.TRUSTED));
        // A role without flags reads back empty, not as its defaults.
        assertEquals(Set.of(), back.getFlags(ClaimRole.MANAGER));
        assertEquals(EnumSet.allOf(ClaimFlag.class), back.getFlags(ClaimRole.OWNER));
    }

    @Test
    void deserializeSkipsUnknownNamesAndFallsBackToDefaultsOnEmptyInput() {
        // Entries are ROLE:FLAG,FLAG separated by semicolons; the unknown flag and the unknown
        // KING role are skipped, and TRUSTED with nothing after the colon reads back as an empty
        // set.
        ClaimPermissions p = ClaimPermissions.deserialize("VISITOR:DOOR_ACCESS,NO_SUCH_FLAG;KING:FLY;TRUSTED:");
        assertEquals(Set.of(ClaimFlag.DOOR_ACCESS), p.getFlags(ClaimRole.VISITOR));
        assertEquals(Set.of(), p.getFlags(ClaimRole.TRUSTED));
        // Empty and null input both give the same role-to-flags map as a new instance.
        assertEquals(new ClaimPermissions().getAllRoleFlags(), ClaimPermissions.deserialize("").getAllRoleFlags());
        assertEquals(new ClaimPermissions().getAllRoleFlags(), ClaimPermissions.deserialize(null).getAllRoleFlags());
    }
}
