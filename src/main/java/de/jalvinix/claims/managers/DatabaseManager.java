/*
 * Stores claims and per-player rows through a HikariCP pool that connect opens. Before connect
 * succeeds, or after disconnect, getConnection throws, and each method logs the error and returns
 * its failure value: an empty list, false, -1 or the starting values. Claims are written whole by
 * saveClaim in CLAIM_COLUMNS order, or in part by small single-statement updates. Player reads go
 * through getPlayerRow, which fills playerCache. Every player write goes through updatePlayerRow,
 * which drops the cache entry first, and both methods lock the instance, as does the cache clear
 * in disconnect. Used claim blocks and claim counts come from ClaimManager, not from the tables.
 */
package de.jalvinix.claims.managers;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import de.jalvinix.claims.HorizonsClaims;
import de.jalvinix.claims.models.Claim;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;

/**
 * Stores claims and player data (claim blocks, playtime, PvP toggle, shop statistics) in SQLite
 * or MySQL/MariaDB through a HikariCP pool. The same SQL serves both database types.
 */
public class DatabaseManager {

    // Claim columns written by saveClaim, in the order bindClaim sets them
    private static final String[] CLAIM_COLUMNS = {
        "owner_uuid", "owner_name", "world", "min_x", "min_z", "max_x", "max_z", "created_at",
        "claim_name", "enter_message", "leave_message", "admin_claim", "parent_id", "spawn_location",
        "banned_players", "roles", "permissions", "npc_id", "npc_enabled", "npc_entity_type",
        "npc_skin_name", "npc_display_name", "npc_location", "npc_look_at_players"
    };

    // Statistic names are column names of the players table
    private static final List<String> STATISTICS = List.of("blocks_bought", "blocks_sold", "money_spent", "money_earned");

    private final HorizonsClaims plugin;
    private final ConfigManager config;
    /**
     * Volatile because getConnection reads this field without a lock and disconnect sets it to
     * null, so other threads see the change.
     */
    private volatile HikariDataSource dataSource;
    /**
     * Both table names stay null until connect has built them from the prefix.
     */
    private String claimsTable;
    private String playersTable;

    // Player rows read from the database; any write drops the entry. Guarded by "this".
    private final Map<UUID, PlayerRow> playerCache = new HashMap<>();

    /**
     * Nothing is opened here; connect must run before any query.
     */
    public DatabaseManager(HorizonsClaims plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
    }

    /**
     * Opens the pool and creates missing tables.
     *
     * @return false if the database can't be reached
     */
    public boolean connect() {
        HikariConfig hikari = new HikariConfig();
        // MySQL is checked first. A type that is neither MySQL nor SQLite returns false before any
        // pool is built.
        if (config.isMySQL()) {
            hikari.setJdbcUrl("jdbc:mysql://" + config.getDatabaseHost() + ":" + config.getDatabasePort()
                    + "/" + config.getDatabaseName());
            hikari.setUsername(config.getDatabaseUsername());
            hikari.setPassword(config.getDatabasePassword());
        } else if (config.isSQLite()) {
            // The SQLite file path is resolved against the plugin's data folder.
            File file = new File(plugin.getDataFolder(), config.getSQLiteFile());
            // Missing parent folders are created so that the database file can be created inside
            // them.
            file.getAbsoluteFile().getParentFile().mkdirs();
            hikari.setJdbcUrl("jdbc:sqlite:" + file.getAbsolutePath());
        } else {
            plugin.getLogger().severe("Unknown database.type: " + config.getDatabaseType());
            return false;
        }
        // Set before the pool is built, so createTables and every later query use the prefix; for
        // example the prefix "hc_" gives hc_claims and hc_players.
        claimsTable = config.getTablePrefix() + "claims";
        playersTable = config.getTablePrefix() + "players";
        try {
            hikari.setPoolName("HorizonsClaims");
            hikari.setMaximumPoolSize(config.getPoolMaxSize());
            hikari.setMinimumIdle(config.getPoolMinIdle());
            hikari.setConnectionTimeout(config.getPoolConnectionTimeout());
            hikari.setIdleTimeout(config.getPoolIdleTimeout());
            hikari.setMaxLifetime(config.getPoolMaxLifetime());
            // An exception from building the pool or from createTables lands in the catch below.
            dataSource = new HikariDataSource(hikari);
            createTables();
            plugin.getLogger().info("Connected to the " + config.getDatabaseType() + " database.");
            return true;
        } catch (Exception e) {
            plugin.getLogger().severe("Could not connect to the " + config.getDatabaseType() + " database: " + e.getMessage());
            // Closes a pool that opened before table creation failed and resets the field, so
            // later calls fail with "Not connected" instead of using it.
            disconnect();
            return false;
        }
    }

    /**
     * Closes the pool; safe when connect() failed or never ran.
     */
    public void disconnect() {
        // The field is set to null after closing, so a second call does nothing.
        if (dataSource != null) {
            dataSource.close();
            dataSource = null;
        }
        // Cleared under the same lock that getPlayerRow and updatePlayerRow hold.
        synchronized (this) {
            playerCache.clear();
        }
    }

    private Connection getConnection() throws SQLException {
        // A local copy, so a disconnect that nulls the field between the check and the use cannot
        // cause a null dereference.
        HikariDataSource source = dataSource;
        if (source == null) {
            throw new SQLException("Not connected to the database");
        }
        return source.getConnection();
    }

    private void createTables() throws SQLException {
        // Only the auto-increment key differs between SQLite and MySQL
        String idColumn = config.isMySQL() ? "id INT NOT NULL AUTO_INCREMENT PRIMARY KEY" : "id INTEGER PRIMARY KEY AUTOINCREMENT";
        try (Connection connection = getConnection(); Statement statement = connection.createStatement()) {
            // IF NOT EXISTS leaves an existing table as it is, whatever its columns are.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + claimsTable + " ("
                    + idColumn + ", owner_uuid VARCHAR(36) NOT NULL, owner_name VARCHAR(64), world VARCHAR(128) NOT NULL, "
                    + "min_x INT NOT NULL, min_z INT NOT NULL, max_x INT NOT NULL, max_z INT NOT NULL, "
                    + "created_at VARCHAR(32) NOT NULL, claim_name VARCHAR(64), enter_message TEXT, leave_message TEXT, "
                    + "admin_claim BOOLEAN NOT NULL DEFAULT 0, parent_id INT NOT NULL DEFAULT -1, spawn_location VARCHAR(255), "
                    + "banned_players TEXT, roles TEXT, permissions TEXT, npc_id INT NOT NULL DEFAULT -1, "
                    + "npc_enabled BOOLEAN NOT NULL DEFAULT 1, npc_entity_type VARCHAR(64), npc_skin_name TEXT, "
                    + "npc_display_name TEXT, npc_location VARCHAR(255), npc_look_at_players BOOLEAN NOT NULL DEFAULT 1)");
            // pvp_enabled has no default, so a new row holds NULL, which isPvPEnabled turns into
            // the configured default.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + playersTable + " ("
                    + "uuid VARCHAR(36) NOT NULL PRIMARY KEY, name VARCHAR(64), claim_blocks INT NOT NULL DEFAULT 0, "
                    + "bonus_claim_blocks INT NOT NULL DEFAULT 0, playtime BIGINT NOT NULL DEFAULT 0, pvp_enabled BOOLEAN, "
                    + "blocks_bought INT NOT NULL DEFAULT 0, blocks_sold INT NOT NULL DEFAULT 0, "
                    + "money_spent DOUBLE NOT NULL DEFAULT 0, money_earned DOUBLE NOT NULL DEFAULT 0)");
        }
    }

    /**
     * The full exception is passed to the logger, so the stack trace is logged along with the
     * message.
     */
    private void logError(String action, SQLException e) {
        plugin.getLogger().log(Level.SEVERE, "Database error while " + action + ": " + e.getMessage(), e);
    }

    // ==================== CLAIMS ====================

    /**
     * Loads every claim, with all its fields, and leaves it clean.
     */
    public List<Claim> loadAllClaims() {
        // On an SQL error part way through, the claims read before it are still returned.
        List<Claim> claims = new ArrayList<>();
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT * FROM " + claimsTable + " ORDER BY id");
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                Claim claim = new Claim(rs.getInt("id"), UUID.fromString(rs.getString("owner_uuid")), rs.getString("owner_name"),
                        rs.getString("world"), rs.getInt("min_x"), rs.getInt("min_z"), rs.getInt("max_x"), rs.getInt("max_z"),
                        LocalDateTime.parse(rs.getString("created_at")));
                claim.setClaimName(rs.getString("claim_name"));
                claim.setEnterMessage(rs.getString("enter_message"));
                claim.setLeaveMessage(rs.getString("leave_message"));
                claim.setAdminClaim(rs.getBoolean("admin_claim"));
                claim.setParentClaimId(rs.getInt("parent_id"));
                claim.deserializeSpawnLocation(rs.getString("spawn_location"));
                claim.deserializeBannedPlayers(rs.getString("banned_players"));
                claim.deserializeRoles(rs.getString("roles"));
                claim.deserializePermissions(rs.getString("permissions"));
                claim.setNpcId(rs.getInt("npc_id"));
                claim.setNpcEnabled(rs.getBoolean("npc_enabled"));
                claim.setNpcEntityType(rs.getString("npc_entity_type"));
                claim.setNpcSkinName(rs.getString("npc_skin_name"));
                claim.setNpcDisplayName(rs.getString("npc_display_name"));
                // The NPC location is parsed here by decodeLocation, while the spawn location goes
                // through the claim's own deserializer.
                claim.setNpcLocation(decodeLocation(rs.getString("npc_location")));
                claim.setNpcLookAtPlayers(rs.getBoolean("npc_look_at_players"));
                // Cleared after all the setters, so a freshly loaded claim starts clean whatever
                // the setters did to the flag.
                claim.setDirty(false);
                claims.add(claim);
            }
        } catch (SQLException e) {
            logError("loading claims", e);
        }
        return claims;
    }

    /**
     * Inserts a new claim (id -1, then given its generated id) or updates an existing one.
     */
    public boolean saveClaim(Claim claim) {
        // An id of -1 marks a claim that has never been stored.
        boolean insert = claim.getId() == -1;
        // With 24 columns, the insert gets "?" plus 23 ", ?" for 24 placeholders. The update reads
        // "owner_uuid = ?, ..., npc_look_at_players = ? WHERE id = ?", so the id is the 25th
        // placeholder.
        String sql = insert
                ? "INSERT INTO " + claimsTable + " (" + String.join(", ", CLAIM_COLUMNS) + ") VALUES (?"
                        + ", ?".repeat(CLAIM_COLUMNS.length - 1) + ")"
                : "UPDATE " + claimsTable + " SET " + String.join(" = ?, ", CLAIM_COLUMNS) + " = ? WHERE id = ?";
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            bindClaim(statement, claim);
            if (insert) {
                statement.executeUpdate();
                try (ResultSet keys = statement.getGeneratedKeys()) {
                    if (!keys.next()) {
                        throw new SQLException("No id generated");
                    }
                    // The id is replaced only after a successful insert. On failure it stays -1,
                    // so the next save inserts again.
                    claim.setId(keys.getInt(1));
                }
            } else {
                // CLAIM_COLUMNS.length + 1 is 25, the WHERE placeholder after the 24 column
                // values.
                statement.setInt(CLAIM_COLUMNS.length + 1, claim.getId());
                // Updating an id that has no row counts as an error, so the method returns false
                // and the claim stays dirty.
                if (statement.executeUpdate() == 0) {
                    throw new SQLException("Claim #" + claim.getId() + " not found");
                }
            }
            // The dirty flag is cleared only on success.
            claim.setDirty(false);
            return true;
        } catch (SQLException e) {
            logError("saving claim #" + claim.getId(), e);
            return false;
        }
    }

    /**
     * Indices 1 to 24 must follow CLAIM_COLUMNS. A new column needs matching changes in that
     * array, here, in the CREATE TABLE and in loadAllClaims.
     */
    private void bindClaim(PreparedStatement statement, Claim claim) throws SQLException {
        statement.setString(1, claim.getOwnerUUID().toString());
        statement.setString(2, claim.getOwnerName());
        statement.setString(3, claim.getWorldName());
        statement.setInt(4, claim.getMinX());
        statement.setInt(5, claim.getMinZ());
        statement.setInt(6, claim.getMaxX());
        statement.setInt(7, claim.getMaxZ());
        statement.setString(8, claim.getCreatedAt().toString());
        statement.setString(9, claim.getClaimName());
        statement.setString(10, claim.getEnterMessage());
        statement.setString(11, claim.getLeaveMessage());
        statement.setBoolean(12, claim.isAdminClaim());
        statement.setInt(13, claim.getParentClaimId());
        statement.setString(14, claim.serializeSpawnLocation());
        statement.setString(15, claim.serializeBannedPlayers());
        statement.setString(16, claim.serializeRoles());
        statement.setString(17, claim.serializePermissions());
        statement.setInt(18, claim.getNpcId());
        statement.setBoolean(19, claim.isNpcEnabled());
        statement.setString(20, claim.getNpcEntityType());
        statement.setString(21, claim.getNpcSkinName());
        statement.setString(22, claim.getNpcDisplayName());
        statement.setString(23, encodeLocation(claim.getNpcLocation()));
        statement.setBoolean(24, claim.isNpcLookAtPlayers());
    }

    // NPC location in the spawn format "world;x;y;z;yaw;pitch"
    private String encodeLocation(Location location) {
        if (location == null) {
            return null;
        }
        String world = location.getWorld() != null ? location.getWorld().getName() : "";
        // For example, world "world" at 10.5, 64, -3 with yaw 90 and pitch 0 gives
        // "world;10.5;64.0;-3.0;90.0;0.0".
        return world + ";" + location.getX() + ";" + location.getY() + ";" + location.getZ() + ";"
                + location.getYaw() + ";" + location.getPitch();
    }

    private Location decodeLocation(String data) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        // Fewer than six parts throws ArrayIndexOutOfBoundsException, and a bad number throws
        // NumberFormatException. Both are caught as RuntimeException and give null.
        String[] parts = data.split(";");
        try {
            // An unknown or unloaded world name does not throw; the location is kept with a null
            // world.
            return new Location(Bukkit.getWorld(parts[0]), Double.parseDouble(parts[1]), Double.parseDouble(parts[2]),
                    Double.parseDouble(parts[3]), Float.parseFloat(parts[4]), Float.parseFloat(parts[5]));
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Invalid NPC location: " + data);
            return null;
        }
    }

    public boolean deleteClaim(Claim claim) {
        // A row count of 0 still counts as success, so deleting an id that has no row returns
        // true. Only a database error (-1) gives false.
        return executeUpdate("deleting claim #" + claim.getId(), "DELETE FROM " + claimsTable + " WHERE id = ?", claim.getId()) >= 0;
    }

    public boolean updateClaimBounds(Claim claim) {
        // Unlike deleteClaim, this needs at least one changed row, so a claim with no row returns
        // false.
        return executeUpdate("updating the bounds of claim #" + claim.getId(),
                "UPDATE " + claimsTable + " SET min_x = ?, min_z = ?, max_x = ?, max_z = ? WHERE id = ?",
                claim.getMinX(), claim.getMinZ(), claim.getMaxX(), claim.getMaxZ(), claim.getId()) > 0;
    }

    public boolean saveTrustedPlayers(Claim claim) {
        // Only the roles column is written.
        return executeUpdate("saving the roles of claim #" + claim.getId(),
                "UPDATE " + claimsTable + " SET roles = ? WHERE id = ?", claim.serializeRoles(), claim.getId()) > 0;
    }

    // Runs one statement; returns the changed row count, or -1 on a database error
    private int executeUpdate(String action, String sql, Object... values) {
        // Values are bound in order with setObject, and the driver maps each Java type.
        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            return statement.executeUpdate();
        } catch (SQLException e) {
            logError(action, e);
            return -1;
        }
    }

    /**
     * What the player's own top-level claims cost: area x claims.blocks-cost-per-block. Claims are
     * read from ClaimManager, which holds every stored claim.
     */
    public int getUsedClaimBlocks(UUID playerUUID) {
        // Sums the areas of non-subclaims and then multiplies once. Example: top-level claims of
        // 100 and 50 plus a subclaim of 20, at a cost of 2, give (100 + 50) × 2 = 300.
        int area = 0;
        for (Claim claim : plugin.getClaimManager().getPlayerClaims(playerUUID)) {
            if (!claim.isSubclaim()) {
                area += claim.getArea();
            }
        }
        return area * config.getClaimBlockCost();
    }

    public int getClaimCount(UUID playerUUID) {
        // Counted in memory by ClaimManager rather than queried.
        return plugin.getClaimManager().getPlayerClaimCount(playerUUID);
    }

    // ==================== PLAYERS ====================

    private static final class PlayerRow {
        /**
         * Each field mirrors a players column. statistics is keyed by the STATISTICS names, and
         * pvpEnabled is null when the column is NULL.
         */
        int claimBlocks;
        int bonusClaimBlocks;
        long playtime;
        Boolean pvpEnabled;
        final Map<String, Double> statistics = new HashMap<>();
    }

    // The cached row; a player without a row reads the starting values
    private synchronized PlayerRow getPlayerRow(UUID playerUUID) {
        // Repeated reads return the cached row until a write through updatePlayerRow removes it.
        PlayerRow cached = playerCache.get(playerUUID);
        if (cached != null) {
            return cached;
        }
        PlayerRow row = new PlayerRow();
        // This starting value is what callers see when the player has no row or the query fails.
        row.claimBlocks = config.getStartingClaimBlocks();
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT * FROM " + playersTable + " WHERE uuid = ?")) {
            statement.setString(1, playerUUID.toString());
            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    row.claimBlocks = rs.getInt("claim_blocks");
                    row.bonusClaimBlocks = rs.getInt("bonus_claim_blocks");
                    row.playtime = rs.getLong("playtime");
                    boolean pvp = rs.getBoolean("pvp_enabled");
                    // wasNull is needed because getBoolean returns false for NULL, which would
                    // hide the configured default.
                    row.pvpEnabled = rs.wasNull() ? null : pvp;
                    for (String statistic : STATISTICS) {
                        // The integer statistic columns are read as doubles as well.
                        row.statistics.put(statistic, rs.getDouble(statistic));
                    }
                }
            }
            // Cached only after the query succeeds, including the no-row case, which is then
            // cached with starting values until a write. After an error nothing is cached, so the
            // next call queries again.
            playerCache.put(playerUUID, row);
        } catch (SQLException e) {
            logError("reading player " + playerUUID, e);
        }
        return row;
    }

    /**
     * Creates the player's row when missing, then runs "UPDATE ... SET set WHERE condition uuid = ?".
     *
     * @param name the name for a new row
     * @param condition "" or a condition ending in "AND "
     * @param values the values of set and condition, in order
     * @return true if the row was changed
     */
    private synchronized boolean updatePlayerRow(UUID playerUUID, String name, String set, String condition, Object... values) {
        // Removed before writing, even if the write later fails, so the next read always goes back
        // to the database.
        playerCache.remove(playerUUID);
        try (Connection connection = getConnection()) {
            boolean exists;
            // Checking and inserting use one connection inside the instance lock, so callers of
            // this instance cannot insert the same row twice.
            try (PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM " + playersTable + " WHERE uuid = ?")) {
                statement.setString(1, playerUUID.toString());
                try (ResultSet rs = statement.executeQuery()) {
                    exists = rs.next();
                }
            }
            if (!exists) {
                // A new row starts at the configured starting blocks, so arithmetic updates build
                // on that. With a start of 100, adding 50 for a new player gives 150.
                try (PreparedStatement statement = connection.prepareStatement(
                        "INSERT INTO " + playersTable + " (uuid, name, claim_blocks) VALUES (?, ?, ?)")) {
                    statement.setString(1, playerUUID.toString());
                    // Most callers pass null here, so the name column stays NULL until
                    // updatePlayer writes it.
                    statement.setString(2, name);
                    statement.setInt(3, config.getStartingClaimBlocks());
                    statement.executeUpdate();
                }
            }
            try (PreparedStatement statement = connection.prepareStatement(
                    "UPDATE " + playersTable + " SET " + set + " WHERE " + condition + "uuid = ?")) {
                for (int i = 0; i < values.length; i++) {
                    statement.setObject(i + 1, values[i]);
                }
                // The uuid always takes the last placeholder, after every value.
                statement.setString(values.length + 1, playerUUID.toString());
                // A condition that fails matches no row and gives false, with nothing changed.
                return statement.executeUpdate() > 0;
            }
        } catch (SQLException e) {
            logError("updating player " + playerUUID, e);
            return false;
        }
    }

    /**
     * Creates or updates the player's row on join.
     */
    public void updatePlayer(UUID playerUUID, String name) {
        // The name is used both for a possible new row and as the SET value for an existing one.
        updatePlayerRow(playerUUID, name, "name = ?", "", name);
    }

    /**
     * The player's spendable balance.
     */
    public int getClaimBlocks(UUID playerUUID) {
        return getPlayerRow(playerUUID).claimBlocks;
    }

    public boolean addClaimBlocks(UUID playerUUID, int amount) {
        return updatePlayerRow(playerUUID, null, "claim_blocks = claim_blocks + ?", "", amount);
    }

    public boolean addClaimBlocks(UUID playerUUID, String name, int amount) {
        return updatePlayerRow(playerUUID, name, "claim_blocks = claim_blocks + ?", "", amount);
    }

    /**
     * Removes blocks from the balance; false (nothing removed) when it is too low.
     */
    public boolean removeClaimBlocks(UUID playerUUID, int amount) {
        // The amount is bound twice, once for SET and once for the condition. With a balance of
        // 80, removing 50 leaves 30 and returns true. With a balance of 30, no row matches, false
        // is returned and the balance stays 30.
        return updatePlayerRow(playerUUID, null, "claim_blocks = claim_blocks - ?", "claim_blocks >= ? AND ", amount, amount);
    }

    public boolean setClaimBlocks(UUID playerUUID, int amount) {
        // Overwrites the balance; a new row is first inserted with the starting value and then
        // overwritten.
        return updatePlayerRow(playerUUID, null, "claim_blocks = ?", "", amount);
    }

    public int getBonusClaimBlocks(UUID playerUUID) {
        return getPlayerRow(playerUUID).bonusClaimBlocks;
    }

    /**
     * Adds to the balance and to the bonus tally.
     */
    public boolean addBonusClaimBlocks(UUID playerUUID, int amount) {
        // One statement raises both columns by the same amount.
        return updatePlayerRow(playerUUID, null,
                "claim_blocks = claim_blocks + ?, bonus_claim_blocks = bonus_claim_blocks + ?", "", amount, amount);
    }

    /**
     * Adds played seconds.
     */
    public void addPlaytime(UUID playerUUID, long seconds) {
        // The result is not returned to callers.
        updatePlayerRow(playerUUID, null, "playtime = playtime + ?", "", seconds);
    }

    /**
     * Total playtime in whole minutes, the running session included.
     */
    public long getPlaytime(UUID playerUUID) {
        // The stored seconds plus the tracker's session value are divided by 60 with truncation;
        // for example, 3599 stored with nothing in session gives 59.
        return (getPlayerRow(playerUUID).playtime + plugin.getPlaytimeTracker().getSessionPlaytime(playerUUID)) / 60;
    }

    public boolean isPvPEnabled(UUID playerUUID) {
        Boolean enabled = getPlayerRow(playerUUID).pvpEnabled;
        // NULL in the column means no choice has been made, which falls back to the configured
        // default.
        return enabled != null ? enabled : config.isPvPEnabledByDefault();
    }

    public void setPvPEnabled(UUID playerUUID, boolean enabled) {
        updatePlayerRow(playerUUID, null, "pvp_enabled = ?", "", enabled);
    }

    public int getPlayerStatistic(UUID playerUUID, String statistic) {
        // The cast truncates, so 12.75 becomes 12.
        return (int) getPlayerStatisticDouble(playerUUID, statistic);
    }

    public double getPlayerStatisticDouble(UUID playerUUID, String statistic) {
        // An unknown name, a player without a row, or a failed read all give 0.0.
        return getPlayerRow(playerUUID).statistics.getOrDefault(statistic, 0.0);
    }

    public void incrementPlayerStatistic(UUID playerUUID, String statistic, int amount) {
        incrementStatistic(playerUUID, statistic, amount);
    }

    public void incrementPlayerStatisticDouble(UUID playerUUID, String statistic, double amount) {
        incrementStatistic(playerUUID, statistic, amount);
    }

    private void incrementStatistic(UUID playerUUID, String statistic, Number amount) {
        // The statistic name is pasted into the SQL text as a column name, so only the four listed
        // names go through. Any other name is ignored without a message.
        if (STATISTICS.contains(statistic)) {
            // For example, blocks_bought becomes "blocks_bought = blocks_bought + ?".
            updatePlayerRow(playerUUID, null, statistic + " = " + statistic + " + ?", "", amount);
        }
    }
}
