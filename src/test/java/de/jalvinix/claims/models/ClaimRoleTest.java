/*
 * Checks that ClaimRole's comparisons follow the rank VISITOR, TRUSTED, MANAGER, OWNER by testing
 * all 16 ordered pairs: isAtLeast must match i >= j and isHigherThan i > j.
 */
package de.jalvinix.claims.models;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ClaimRoleTest {

    @Test
    void rolesRankVisitorTrustedManagerOwner() {
        ClaimRole[] order = {ClaimRole.VISITOR, ClaimRole.TRUSTED, ClaimRole.MANAGER, ClaimRole.OWNER};
        for (int i = 0; i < order.length; i++) {
            for (int j = 0; j < order.length; j++) {
                assertEquals(i >= j, order[i].isAtLeast(order[j]), order[i] + " at least " + order[j]);
                assertEquals(i > j, order[i].isHigherThan(order[j]), order[i] + " higher than " + order[j]);
            }
        }
    }
}
