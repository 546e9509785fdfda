package de.jalvinix.claims.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.weather.LightningStrikeEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

/** The rules under jobs 41-59: roles and flags, subclaims, wilderness, switches, bypass and admin claims. */
class ProtectionRulesTest extends ProtectionTestBase {

    /** Lets an explosion of the type at (x, 64, z) reach the blocks; returns those the plugin leaves in the list. */
    static List<Block> explode(EntityType type, int x, int z, Block... blocks) {
        Entity source = spawn(x, z, type);
        List<Block> list = new ArrayList<>(List.of(blocks));
        fire(new EntityExplodeEvent(source, source.getLocation(), list, 1f));
        return list;
    }

    static boolean naturalSpawnCancelled(EntityType type, int x, int z) {
        return fire(new CreatureSpawnEvent((LivingEntity) spawn(x, z, type), CreatureSpawnEvent.SpawnReason.NATURAL)).isCancelled();
    }

    @Test
    void flagsAreLookedUpByRole() {
        setUp();
        // O gives visitors BLOCK_BREAK (slot 0), then takes BLOCK_PLACE (slot 1) from trusted players
        run("O /claimflags", "O slot 0");
        sleep(260);
        run("O slot 47");
        sleep(260);
        run("O slot 1", "O close");
        assertEquals(List.of(), run("V break 1 63 1"));
        assertEquals(List.of("[T] " + denied), run("T place 2 64 2 STONE"));
        // The owner keeps every flag
        assertEquals(List.of(), run("O place 2 64 2 STONE"));
        // T made a manager in the members menu (slot 12, then T's head) reads the manager's set
        run("O /claimsettings", "O slot 12");
        sleep(260);
        run("O slot 0", "O close");
        assertEquals(List.of(), run("T place 3 64 3 STONE"));
        assertEquals(Material.STONE, block(3, 64, 3).getType());
    }

    @Test
    void theSmallestClaimDecides() {
        start("protection.deny-message-cooldown", 0);
        run("join O", "join T");
        claim("O", 0, 0, 19, 19);
        run("O /trust T", "O hold GOLDEN_SHOVEL", "O click right 2 63 2", "O hold AIR", "O tp 6 64 6", "O /claim subclaim");
        String denied = msg("protection.denied");
        // Trusted in the parent is a visitor in the subclaim (2..6)
        assertEquals(List.of("[T] " + denied), run("T break 4 63 4"));
        assertEquals(List.of(), run("T break 10 63 10"));
        run("O /trust T");
        assertEquals(List.of(), run("T break 4 63 4"));
        // Visitors' TNT_DAMAGE (slot 36) on in the subclaim only: its blocks blow up, the parent's stay
        run("O /claimflags", "O slot 36", "O close");
        assertEquals(List.of(block(3, 63, 3)), explode(EntityType.TNT, 8, 8, block(3, 63, 3), block(10, 63, 10)));
    }

    @Test
    void wildernessFlagsGuardUnclaimedLand() {
        setUp();
        run("/claimadmin wild world PVP false", "/claimadmin wild world CREEPER_DAMAGE false",
                "/claimadmin wild world MONSTER_SPAWN false", "V tp 30 64 30", "T tp 32 64 30");
        assertTrue(cancelled(EntityDamageByEntityEvent.class, "V attack T"));
        assertSaid(said, "V", msg("wilderness.pvp-disabled"));
        // An explicit false protects, an unset flag (TNT_DAMAGE) does not
        assertEquals(List.of(), explode(EntityType.CREEPER, 30, 30, block(30, 63, 30)));
        assertEquals(List.of(block(30, 63, 30)), explode(EntityType.TNT, 30, 30, block(30, 63, 30)));
        assertTrue(naturalSpawnCancelled(EntityType.ZOMBIE, 30, 30));
        assertFalse(naturalSpawnCancelled(EntityType.COW, 30, 30));
        // Inside a claim the claim's flags apply, not the wilderness
        assertFalse(naturalSpawnCancelled(EntityType.ZOMBIE, 5, 5));
        // Other worlds keep their own flags
        assertFalse(fire(new CreatureSpawnEvent((LivingEntity) Bukkit.getWorld("world_nether")
                .spawnEntity(new Location(Bukkit.getWorld("world_nether"), 30, 64, 30), EntityType.ZOMBIE),
                CreatureSpawnEvent.SpawnReason.NATURAL)).isCancelled());
    }

    @Test
    void switchesTurnProtectionsOff() {
        setUp("protection.block-break", false, "protection.block-place", false, "protection.container-access", false,
                "protection.entity-interact", false, "protection.entity-damage", false, "protection.pvp", false,
                "protection.explosions", false, "protection.fire-spread", false, "protection.piston-protection", false);
        run("O place 2 64 2 CHEST", "O place 3 64 3 FURNACE", "O place 4 64 4 REPEATER", "O place 6 63 6 FARMLAND");
        spawn(5, 5, EntityType.COW);
        assertEquals(List.of(), run("V break 1 63 1", "V place 1 64 1 STONE", "V hold FLINT_AND_STEEL", "V click right 1 64 1"));
        assertEquals(Material.FIRE, block(1, 65, 1).getType());
        assertFalse(cancelled(PlayerInteractEvent.class, "V hold AIR", "V click right 2 64 2"));
        assertFalse(cancelled(PlayerInteractEvent.class, "V click right 3 64 3"));
        assertFalse(fire(new PlayerInteractEvent(player("V"), Action.PHYSICAL, null, block(6, 63, 6), BlockFace.SELF, null)).isCancelled());
        assertFalse(cancelled(PlayerInteractEntityEvent.class, "V hold WHEAT", "V click right 5 64 5"));
        assertFalse(cancelled(EntityDamageByEntityEvent.class, "V click left 5 64 5"));
        assertEquals(List.of(block(5, 63, 5)), explode(EntityType.TNT, 5, 5, block(5, 63, 5)));
        assertFalse(fire(new BlockPistonExtendEvent(block(11, 64, 5), List.of(block(10, 64, 5)), BlockFace.WEST)).isCancelled());
        // V in the claim hits T outside it: only ProtectionListener judges the attacker's side
        run("T tp 12 64 5");
        assertFalse(cancelled(EntityDamageByEntityEvent.class, "V attack T"));
        // Checks without a switch stay: redstone and buckets
        assertEquals(List.of("[V] " + denied), run("V hold AIR", "V click right 4 64 4"));
        assertEquals(List.of("[V] " + denied), run("V hold WATER_BUCKET", "V click right 7 63 7"));
    }

    @Test
    void bypassPermissionPassesPlayerChecks() {
        setUp();
        player("V").setPermission("horizonsclaims.bypass", true);
        assertEquals(List.of(), run("V break 1 63 1", "V hold WATER_BUCKET", "V click right 2 63 2"));
        assertEquals(Material.WATER, block(2, 64, 2).getType());
        // Claim PvP reads the claim's visitor flag, not the player
        assertSaid(run("V attack T"), "V", msg("protection.pvp-disabled"));
        // Admin claims too
        run("join A", "op A", "A /claimadmin setadmin");
        assertEquals(List.of(), run("V break 3 63 3"));
    }

    @Test
    void adminClaimsNeedTheAdminPermission() {
        setUp();
        run("O place 3 64 3 CRAFTING_TABLE", "O place 5 64 5 ICE");
        player("V").setPermission("horizonsclaims.admin", true);
        // Outside admin claims the admin permission alone doesn't pass player checks
        assertEquals(List.of("[V] " + denied), run("V break 1 63 1"));
        BlockFadeEvent melt = new BlockFadeEvent(block(5, 64, 5), water(5, 64, 5));
        assertFalse(fire(melt).isCancelled());
        Entity bolt = spawn(5, 5, EntityType.LIGHTNING_BOLT);
        Entity zombie = spawn(6, 6, EntityType.ZOMBIE);
        run("join A", "op A", "A /claimadmin setadmin");
        assertEquals(List.of(), run("V break 1 63 1"));
        // Even visitors' and the owner's flags no longer count
        assertEquals(List.of("[O] " + denied), run("O break 2 63 2"));
        assertTrue(cancelled(PlayerInteractEvent.class, "T click right 3 64 3"));
        // Entities can't change blocks, but falling blocks; lightning and melting are cancelled
        assertTrue(fire(new EntityChangeBlockEvent(zombie, block(6, 64, 6), Bukkit.createBlockData(Material.AIR))).isCancelled());
        Entity sand = spawn(7, 7, EntityType.FALLING_BLOCK);
        assertFalse(fire(new EntityChangeBlockEvent(sand, block(7, 64, 7), Bukkit.createBlockData(Material.STONE))).isCancelled());
        assertTrue(fire(new LightningStrikeEvent(world(), (LightningStrike) bolt, LightningStrikeEvent.Cause.WEATHER)).isCancelled());
        assertTrue(fire(new BlockFadeEvent(block(5, 64, 5), water(5, 64, 5))).isCancelled());
    }

    @Test
    void dispensersAndHoppersStayWithinTheirClaim() {
        // Job 54: dispensers placed by players looking south (yaw 0) face north
        setUp();
        run("V place 5 64 10 DISPENSER", "O place 5 64 9 DISPENSER");
        assertTrue(fire(new BlockDispenseEvent(block(5, 64, 10), new ItemStack(Material.ARROW), new Vector(0, 0, -1))).isCancelled());
        assertFalse(fire(new BlockDispenseEvent(block(5, 64, 9), new ItemStack(Material.ARROW), new Vector(0, 0, -1))).isCancelled());
        // A hopper in the claim may fill a chest in it, not one in the wilderness
        run("O place 9 64 5 HOPPER", "O place 8 64 5 CHEST", "V place 10 64 5 CHEST");
        Inventory hopper = ((InventoryHolder) block(9, 64, 5).getState()).getInventory();
        Inventory inside = ((InventoryHolder) block(8, 64, 5).getState()).getInventory();
        Inventory outside = ((InventoryHolder) block(10, 64, 5).getState()).getInventory();
        assertTrue(fire(new InventoryMoveItemEvent(hopper, new ItemStack(Material.DIAMOND), outside)).isCancelled());
        assertFalse(fire(new InventoryMoveItemEvent(hopper, new ItemStack(Material.DIAMOND), inside)).isCancelled());
    }

    static BlockState water(int x, int y, int z) {
        BlockState state = block(x, y, z).getState();
        state.setType(Material.WATER);
        return state;
    }
}
