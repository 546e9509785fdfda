/*
 * Checks the plugin's storage by building a claim through commands, restarting the plugin and
 * comparing the reloaded claim field by field, once on the default store and once on a
 * MySQL-protocol server configured from environment variables. It also checks that a refused debit
 * leaves the balance alone and that an unreachable database leaves the plugin disabled. Each test
 * calls start(...) with its config overrides first, because the join, claim and run helpers act on
 * the plugin that start brings up.
 */
package de.jalvinix.claims.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jalvinix.claims.PluginTestBase;
import de.jalvinix.claims.models.Claim;
import de.jalvinix.claims.models.ClaimFlag;
import de.jalvinix.claims.models.ClaimRole;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import org.junit.jupiter.api.Test;

class DatabaseManagerTest extends PluginTestBase {

    /**
     * Unset and empty are treated alike, so the fallback applies in both cases; e.g. HC_MYSQL_PORT
     * set to "" gives "3306".
     */
    private static String env(String name, String fallback) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? fallback : value;
    }

    // A claim with every field set survives a restart of the plugin on SQLite
    @Test
    void claimSurvivesRestartOnSQLite() {
        start();
        claimSurvivesRestart();
    }

    // The same on MariaDB (.ci/run starts it); a table prefix of its own, dropped afterwards
    @Test
    void claimSurvivesRestartOnMariaDB() throws Exception {
        String host = env("HC_MYSQL_HOST", "127.0.0.1");
        String port = env("HC_MYSQL_PORT", "3306");
        String database = env("HC_MYSQL_DATABASE", "horizons_claims_test");
        String user = env("HC_MYSQL_USER", "hc");
        String password = env("HC_MYSQL_PASSWORD", "hc");
        // The current nanoTime in base 36 gives a short prefix that differs from run to run, so
        // this run's tables stay apart from those of other runs in the same database and can be
        // dropped by name afterwards.
        String prefix = "t" + Long.toString(System.nanoTime(), 36) + "_";
        try {
            start("database.type", "MYSQL", "database.mysql.host", host, "database.mysql.port", Integer.parseInt(port),
                    "database.mysql.database", database, "database.mysql.username", user,
                    "database.mysql.password", password, "database.table-prefix", prefix);
            // The connection is made while the plugin enables, so this confirms the database was
            // reached before any claim work starts.
            assertTrue(plugin.isEnabled());
            claimSurvivesRestart();
        } finally {
            // Cleanup sits in finally so the prefixed tables are dropped even when an assertion
            // above failed; it opens its own JDBC connection instead of going through the plugin.
            try (Connection connection = DriverManager.getConnection(
                    "jdbc:mysql://" + host + ":" + port + "/" + database, user, password);
                 Statement statement = connection.createStatement()) {
                // IF EXISTS keeps the drop from failing when start never got as far as creating
                // both tables.
                statement.executeUpdate("DROP TABLE IF EXISTS " + prefix + "claims, " + prefix + "players");
            }
        }
    }

    /**
     * Shared body for both stores: it sets each stored field of one claim through player commands,
     * captures the serialized spawn, roles and permissions, restarts, and compares the reloaded
     * claim with what was captured.
     */
    private void claimSurvivesRestart() {
        run("join Alex", "join Bob", "join Carl");
        player("Alex").setPermission("horizonsclaims.admin", true);
        Claim claim = claim("Alex", 0, 0, 9, 9);
        // The tp puts Alex inside the claim before the claim commands run, and slot 0 is clicked
        // only after /claimflags has opened the flags menu.
        run("Alex tp 3 64 4", "Alex /claim name Home", "Alex /claim entermsg Hello there",
                "Alex /claim leavemsg Bye", "Alex /claim setspawn", "Alex /trust Bob", "Alex /claim ban Carl",
                "Alex /claimadmin setadmin", "Alex /claimflags", "Alex slot 0");
        // Slot 0 of the flags menu is BLOCK_BREAK for visitors, off by default
        assertTrue(claim.getPermissions().hasFlag(ClaimRole.VISITOR, ClaimFlag.BLOCK_BREAK));
        assertTrue(claim.isBanned(uuid("Carl")));
        // Captured before the restart because afterwards the claim is read from a freshly loaded
        // object, and the strings let one assertion compare whole role maps, flag sets and
        // locations.
        String spawn = claim.serializeSpawnLocation();
        String roles = claim.serializeRoles();
        String permissions = claim.serializePermissions();

        restart();
        // Looked up by the old id, which must be the same after the reload.
        Claim loaded = plugin.getClaimManager().getClaimById(claim.getId());
        assertEquals(List.of(uuid("Alex"), "Alex", "world", 0, 0, 9, 9, claim.getCreatedAt()),
                List.of(loaded.getOwnerUUID(), loaded.getOwnerName(), loaded.getWorldName(), loaded.getMinX(),
                        loaded.getMinZ(), loaded.getMaxX(), loaded.getMaxZ(), loaded.getCreatedAt()));
        assertEquals(List.of("Home", "Hello there", "Bye", spawn, roles, permissions),
                List.of(loaded.getClaimName(), loaded.getEnterMessage(), loaded.getLeaveMessage(),
                        loaded.serializeSpawnLocation(), loaded.serializeRoles(), loaded.serializePermissions()));
        assertEquals(ClaimRole.TRUSTED, loaded.getPlayerRole(uuid("Bob")));
        assertTrue(loaded.isBanned(uuid("Carl")));
        assertTrue(loaded.isAdminClaim());
        // A claim just read from storage must not count as having unsaved changes.
        assertFalse(loaded.isDirty());
        // 100 blocks debited, and still so after the restart
        assertEquals(900, plugin.getDatabaseManager().getClaimBlocks(uuid("Alex")));
        // Used blocks equal the claim's area, (9-0+1)*(9-0+1) = 100, which is also what was taken
        // from the 1000 a new player starts with.
        assertEquals(100, plugin.getDatabaseManager().getUsedClaimBlocks(uuid("Alex")));
    }

    // A refused removeClaimBlocks removes nothing (called directly: every job checks the balance first)
    @Test
    void refusedRemovalLeavesBalance() {
        start();
        run("join Alex");
        DatabaseManager database = plugin.getDatabaseManager();
        // 1001 is one more than the 1000 starting blocks, so the call returns false and the
        // balance stays put; removing exactly 1000 then succeeds and leaves 0.
        assertFalse(database.removeClaimBlocks(uuid("Alex"), 1001));
        assertEquals(1000, database.getClaimBlocks(uuid("Alex")));
        assertTrue(database.removeClaimBlocks(uuid("Alex"), 1000));
        assertEquals(0, database.getClaimBlocks(uuid("Alex")));
    }

    // A database that can't be reached disables the plugin
    @Test
    void failedConnectionDisablesPlugin() {
        // Port 1 is not expected to accept the connection, and the one-second pool timeout keeps
        // the failing start short.
        start("database.type", "MYSQL", "database.mysql.host", "127.0.0.1", "database.mysql.port", 1,
                "database.pool.connection-timeout", 1000);
        // The failed connection shows up as a disabled plugin rather than as an exception thrown
        // into the test.
        assertFalse(plugin.isEnabled());
    }
}
