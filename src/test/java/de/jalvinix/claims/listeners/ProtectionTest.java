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
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerAttemptPickupItemEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.raid.RaidTriggerEvent;
import org.bukkit.event.weather.LightningStrikeEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Jobs 41-59: ProtectionListener with an owner O, a trusted T (/trust) and a visitor V at a claim (0..9, 0..9). */
class ProtectionTest extends ProtectionTestBase {
    @Test
    void blockBreakAndPlace() {
        // Job 41: V can't break or place in O's claim, T can
        setUp();
        List<String> out = run("V break 3 63 3", "V place 4 64 4 STONE");
        assertEquals(Material.GRASS_BLOCK, block(3, 63, 3).getType());
        assertEquals(Material.AIR, block(4, 64, 4).getType());
        assertEquals(List.of("[V] " + denied, "[V] " + denied), out);
        assertEquals(List.of(), run("T break 3 63 3", "T place 4 64 4 STONE"));
        assertEquals(Material.AIR, block(3, 63, 3).getType());
        assertEquals(Material.STONE, block(4, 64, 4).getType());
    }

    @Test
    void containersAndWorkstations() {
        // Job 42: V opens a chest -> denied; a crafting table -> opens; T opens the chest
        setUp();
        run("O place 2 64 2 CHEST", "O place 3 64 3 CRAFTING_TABLE");
        assertTrue(cancelled(PlayerInteractEvent.class, "V click right 2 64 2"));
        assertEquals(List.of("[V] " + denied), said);
        assertFalse(cancelled(PlayerInteractEvent.class, "V click right 3 64 3"));
        assertFalse(cancelled(PlayerInteractEvent.class, "T click right 2 64 2"));
    }

    @Test
    void doorsButtonsRedstone() {
        // Job 43: V opens an oak door, but can't switch a repeater
        setUp();
        run("O place 2 64 2 OAK_DOOR", "O place 3 64 3 REPEATER");
        assertFalse(cancelled(PlayerInteractEvent.class, "V click right 2 64 2"));
        assertTrue(cancelled(PlayerInteractEvent.class, "V click right 3 64 3"));
        assertEquals(List.of("[V] " + denied), said);
    }

    @Test
    void farmlandTrampling() {
        // Job 44: V jumps on farmland in the claim -> not trampled, no message; T may trample
        setUp();
        run("O place 4 63 4 FARMLAND");
        int told = player("V").getMessages().size();
        assertTrue(fire(new PlayerInteractEvent(player("V"), Action.PHYSICAL, null, block(4, 63, 4), BlockFace.SELF, null)).isCancelled());
        assertEquals(told, player("V").getMessages().size());
        assertFalse(fire(new PlayerInteractEvent(player("T"), Action.PHYSICAL, null, block(4, 63, 4), BlockFace.SELF, null)).isCancelled());
    }

    @Test
    void buckets() {
        // Job 45: V pours water in the claim -> nothing flows, denied; T can
        setUp();
        assertEquals(List.of("[V] " + denied), run("V hold WATER_BUCKET", "V click right 4 63 4"));
        assertEquals(Material.AIR, block(4, 64, 4).getType());
        run("T hold WATER_BUCKET", "T click right 4 63 4");
        assertEquals(Material.WATER, block(4, 64, 4).getType());
    }

    @Test
    void entityInteraction() {
        // Job 46: V feeds a cow wheat -> cancelled; trades with a villager -> works
        setUp();
        spawn(5, 5, EntityType.COW);
        spawn(6, 6, EntityType.VILLAGER);
        assertTrue(cancelled(PlayerInteractEntityEvent.class, "V hold WHEAT", "V click right 5 64 5"));
        assertEquals(List.of("[V] " + denied), said);
        assertFalse(cancelled(PlayerInteractEntityEvent.class, "V click right 6 64 6"));
        assertFalse(cancelled(PlayerInteractEntityEvent.class, "T hold WHEAT", "T click right 5 64 5"));
    }

    @Test
    void damageToPassiveMobs() {
        // Job 47: V hits a cow -> cancelled, denied; a zombie -> damaged
        setUp();
        spawn(5, 5, EntityType.COW);
        spawn(6, 6, EntityType.ZOMBIE);
        assertTrue(cancelled(EntityDamageByEntityEvent.class, "V click left 5 64 5"));
        assertEquals(List.of("[V] " + denied), said);
        assertFalse(cancelled(EntityDamageByEntityEvent.class, "V click left 6 64 6"));
    }

    @Test
    void vehicles() {
        // Job 48: V places a minecart on a rail in the claim -> none placed; T can
        setUp();
        run("O place 5 64 5 RAIL");
        assertEquals(List.of("[V] " + denied), run("V hold MINECART", "V click right 5 64 5"));
        assertEquals(0, count(EntityType.MINECART));
        run("T hold MINECART", "T click right 5 64 5");
        assertEquals(1, count(EntityType.MINECART));
    }

    @Test
    void dropAndPickUpItems() {
        // Job 49: O takes DROP_ITEMS (slot 31) and PICKUP_ITEMS (slot 30) from visitors in the flags editor
        setUp();
        run("O /claimflags", "O slot 31");
        sleep(260);
        run("O slot 30", "O close");
        Item drop = world().dropItem(player("V").getLocation(), new ItemStack(Material.DIRT));
        assertTrue(fire(new PlayerDropItemEvent(player("V"), drop)).isCancelled());
        assertEquals(denied, lastTold("V"));
        int told = player("V").getMessages().size();
        assertTrue(fire(new PlayerAttemptPickupItemEvent(player("V"), drop)).isCancelled());
        assertEquals(told, player("V").getMessages().size());
        assertFalse(fire(new PlayerAttemptPickupItemEvent(player("T"), drop)).isCancelled());
    }

    @Test
    void throwables() {
        // Job 50: V throws an ender pearl inside the claim -> it never launches; T's does
        setUp();
        assertEquals(List.of("[V] " + denied), run("V hold ENDER_PEARL", "V click right"));
        assertEquals(0, count(EntityType.ENDER_PEARL));
        run("T hold ENDER_PEARL", "T click right");
        assertEquals(1, count(EntityType.ENDER_PEARL));
    }

    @Test
    void pvpZones() {
        // Job 51: V in the claim hits T just outside it -> no damage, V is told PvP is off here
        setUp();
        run("T tp 12 64 5");
        assertTrue(cancelled(EntityDamageByEntityEvent.class, "V attack T"));
        assertSaid(said, "V", msg("protection.pvp-disabled"));
    }

    @Test
    void explosions() {
        // Job 52: TNT at the claim's east border (x 9) -> the wilderness side craters, the claim side stays
        setUp();
        Entity tnt = spawn(10, 5, EntityType.TNT);
        List<Block> blocks = new ArrayList<>(List.of(block(8, 63, 5), block(9, 63, 5), block(10, 63, 5), block(11, 63, 5)));
        fire(new EntityExplodeEvent(tnt, tnt.getLocation(), blocks, 1f));
        assertEquals(List.of(block(10, 63, 5), block(11, 63, 5)), blocks);
        // A wither built in the claim is cancelled
        Entity wither = spawn(5, 5, EntityType.WITHER);
        assertTrue(fire(new CreatureSpawnEvent((LivingEntity) wither, CreatureSpawnEvent.SpawnReason.BUILD_WITHER)).isCancelled());
    }

    @Test
    void fire() {
        // Job 53: V lights netherrack in the claim -> no fire, denied; T can
        setUp();
        run("O place 4 64 4 NETHERRACK");
        assertEquals(List.of("[V] " + denied), run("V hold FLINT_AND_STEEL", "V click right 4 64 4"));
        assertEquals(Material.AIR, block(4, 65, 4).getType());
        run("T hold FLINT_AND_STEEL", "T click right 4 64 4");
        assertEquals(Material.FIRE, block(4, 65, 4).getType());
    }

    @Test
    void pistonsAcrossBorders() {
        // Job 54: a wilderness piston at x 11 pushing west into the claim -> does not extend; inside the claim it does
        setUp();
        assertTrue(fire(new BlockPistonExtendEvent(block(11, 64, 5), List.of(block(10, 64, 5)), BlockFace.WEST)).isCancelled());
        assertFalse(fire(new BlockPistonExtendEvent(block(8, 64, 5), List.of(block(7, 64, 5)), BlockFace.WEST)).isCancelled());
    }

    @Test
    void mobGriefing() {
        // Job 55: a ravager trampling crops in the claim -> blocks unchanged; outside it may
        setUp();
        Entity ravager = spawn(5, 5, EntityType.RAVAGER);
        assertTrue(fire(new EntityChangeBlockEvent(ravager, block(5, 64, 5), Bukkit.createBlockData(Material.AIR))).isCancelled());
        assertFalse(fire(new EntityChangeBlockEvent(ravager, block(15, 64, 5), Bukkit.createBlockData(Material.AIR))).isCancelled());
    }

    @Test
    void spawningAndRaids() {
        // Job 56: a Bad Omen player enters a village in the claim -> no raid; outside -> raid
        setUp();
        Location inside = new Location(world(), 5, 64, 5);
        Location outside = new Location(world(), 30, 64, 30);
        assertTrue(fire(new RaidTriggerEvent(() -> inside, world(), player("V"))).isCancelled());
        assertFalse(fire(new RaidTriggerEvent(() -> outside, world(), player("V"))).isCancelled());
        // A warden is kept out of the claim whatever the spawn reason (WARDEN_SPAWN is off)
        assertFalse(spawn(5, 5, EntityType.WARDEN).isValid());
        assertTrue(spawn(30, 30, EntityType.WARDEN).isValid());
    }

    @Test
    void naturalChanges() {
        // Job 57: leaves decay in the claim (LEAF_DECAY on); trident lightning is cancelled, weather lightning not
        setUp();
        assertFalse(fire(new LeavesDecayEvent(block(5, 64, 5))).isCancelled());
        Entity bolt = spawn(5, 5, EntityType.LIGHTNING_BOLT);
        assertTrue(fire(new LightningStrikeEvent(world(), (LightningStrike) bolt, LightningStrikeEvent.Cause.TRIDENT)).isCancelled());
        assertFalse(fire(new LightningStrikeEvent(world(), (LightningStrike) bolt, LightningStrikeEvent.Cause.WEATHER)).isCancelled());
    }

    @Test
    void adminClaim() {
        // Job 58: an admin makes O's claim an admin claim; then trusted T can't even open a door
        setUp();
        run("O place 2 64 2 OAK_DOOR", "join A", "op A", "A /claimadmin setadmin");
        assertTrue(cancelled(PlayerInteractEvent.class, "T click right 2 64 2"));
        assertEquals(List.of("[T] " + denied), said);
        assertFalse(cancelled(PlayerInteractEvent.class, "A click right 2 64 2"));
    }

    @Test
    void denyMessageThrottling() {
        // Job 59: V breaks blocks repeatedly -> one message per cooldown (500 ms); a PvP denial shares it
        start("protection.deny-message-cooldown", 500);
        run("join O", "join T", "join V");
        claim("O", 0, 0, 9, 9);
        String denied = msg("protection.denied");
        assertEquals(List.of("[V] " + denied), run("V break 1 63 1", "V break 2 63 2", "V attack T"));
        sleep(510);
        assertEquals(List.of("[V] " + denied), run("V break 1 63 1", "V break 2 63 2"));
        // Quitting drops the cooldown
        assertSaid(run("quit V", "join V", "V break 1 63 1"), "V", denied);
    }
}
