/*
 * Tests the Claim model without a running server: bounds, overlap, roles, bans and the spawn
 * location's string form. Worlds and the server are dynamic proxies that answer every call with
 * one value, so a World only reports its name and the Server only resolves world names;
 * Bukkit.setServer is reset after each test so the static server does not carry over. The shared
 * claim is built with its corners reversed, so the tests also rely on the constructor sorting min
 * and max.
 */
package de.jalvinix.claims.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ClaimTest {
    /**
     * JUnit makes a new instance for each test, so these UUIDs and the claim below start fresh
     * every time.
     */
    private final UUID owner = UUID.randomUUID();
    private final UUID friend = UUID.randomUUID();
    // Corners given in reverse order: the claim spans x -10..10, z 0..20.
    private final Claim claim = new Claim(owner, "Alex", "world", 10, 20, -10, 0);

    // A world that only knows its name, and a server that only finds worlds by name.
    private static <T> T fake(Class<T> type, java.util.function.Function<Object[], Object> answer) {
        // Every method of the proxy returns answer applied to the call's arguments, whatever the
        // method is; world("world") thus answers "world" to any call, so only methods whose return
        // type fits the answer can be used on it.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> answer.apply(args)));
    }

    private static World world(String name) {
        return fake(World.class, args -> name);
    }

    @AfterEach
    void unsetServer() {
        Bukkit.setServer(null);
    }

    @Test
    void containsIncludesEveryEdgeAtAnyHeightInItsWorldOnly() {
        World world = world("world");
        // Edges are inclusive and a block counts whole: x 10.9 and z 20.9 still lie in blocks 10
        // and 20, while 11 and -10.1 fall outside; height is ignored, so y -60 and 300 both count.
        assertTrue(claim.contains(new Location(world, -10, -60, 0)));
        assertTrue(claim.contains(new Location(world, 10.9, 300, 20.9)));
        assertFalse(claim.contains(new Location(world, 11, 64, 5)));
        assertFalse(claim.contains(new Location(world, -10.1, 64, 5)));
        assertFalse(claim.contains(new Location(world, 0, 64, 21)));
        // A location in another world, or with no world at all, is never inside.
        assertFalse(claim.contains(new Location(world("world_nether"), 0, 64, 5)));
        assertFalse(claim.contains(new Location(null, 0, 64, 5)));
    }

    @Test
    void overlapsWhenEdgesTouchButNotWhenAdjacentOrInAnotherWorld() {
        // Both ranges are inclusive, so sharing the edge x 10, z 20 is an overlap, while starting
        // at x 11 is only adjacent.
        assertTrue(claim.overlaps(new Claim(friend, "Sam", "world", 10, 20, 30, 40)));
        assertFalse(claim.overlaps(new Claim(friend, "Sam", "world", 11, 0, 30, 20)));
        assertFalse(claim.overlaps(new Claim(friend, "Sam", "world_nether", 0, 0, 5, 5)));
        // This overload also takes corners in either order: (30,25)-(5,15) spans x 5..30, z 15..25
        // and meets the claim at x 5..10, z 15..20, while (11,21)-(30,25) starts past both maxima.
        assertTrue(claim.overlaps("world", 30, 25, 5, 15));
        assertFalse(claim.overlaps("world", 30, 25, 11, 21));
        assertFalse(claim.overlaps("other", -10, 0, 10, 20));
    }

    @Test
    void rolesKeepTheOwnerOnTopAndSurviveSerialization() {
        // Giving the owner a role is ignored, and anyone with no stored role reads as VISITOR.
        claim.setPlayerRole(owner, ClaimRole.VISITOR);
        assertEquals(ClaimRole.OWNER, claim.getPlayerRole(owner));
        assertEquals(ClaimRole.VISITOR, claim.getPlayerRole(friend));
        assertFalse(claim.canBuild(friend));

        assertTrue(claim.addTrusted(friend));
        assertTrue(claim.canBuild(friend));
        claim.setPlayerRole(friend, ClaimRole.MANAGER);
        // addTrusted returns false when the player already holds MANAGER, and the higher role
        // stays in place.
        assertFalse(claim.addTrusted(friend));
        assertEquals(ClaimRole.MANAGER, claim.getPlayerRole(friend));
        assertTrue(claim.hasRoleAtLeast(friend, ClaimRole.TRUSTED));
        assertFalse(claim.hasRoleAtLeast(friend, ClaimRole.OWNER));

        Claim loaded = new Claim(owner, "Alex", "world", 0, 0, 1, 1);
        UUID other = UUID.randomUUID();
        // The appended entries are a non-UUID key, a second OWNER and an unknown role name; since
        // the loaded roles must equal the originals, each of them is dropped.
        loaded.deserializeRoles(claim.serializeRoles() + ",not-a-uuid:TRUSTED," + other + ":OWNER," + other + ":KING");
        assertEquals(claim.getAllPlayerRoles(), loaded.getAllPlayerRoles());

        claim.setPlayerRole(friend, ClaimRole.VISITOR);
        assertFalse(claim.isTrusted(friend));
    }

    @Test
    void banDropsTheRoleForGoodAndBansSurviveSerialization() {
        claim.addTrusted(friend);
        // banPlayer and unbanPlayer return whether anything changed, so the second call of each
        // gives false; banning drops the trusted role and unbanning does not give it back.
        assertTrue(claim.banPlayer(friend));
        assertFalse(claim.banPlayer(friend));
        assertFalse(claim.isTrusted(friend));
        assertTrue(claim.unbanPlayer(friend));
        assertFalse(claim.unbanPlayer(friend));
        assertEquals(ClaimRole.VISITOR, claim.getPlayerRole(friend));

        UUID other = UUID.randomUUID();
        claim.banPlayer(friend);
        claim.banPlayer(other);
        Claim loaded = new Claim(owner, "Alex", "world", 0, 0, 1, 1);
        // Spaces after the commas and a trailing junk entry are tolerated: the loaded set holds
        // just the two UUIDs.
        loaded.deserializeBannedPlayers(claim.serializeBannedPlayers().replace(",", ", ") + ",junk");
        assertEquals(Set.of(friend, other), loaded.getBannedPlayers());
    }

    @Test
    void spawnSerializesToTwoDecimalsAndLoadsInTheNamedWorld() {
        World world = world("world");
        // The server proxy resolves only "world", which deserializeSpawnLocation needs to turn the
        // stored name back into the same World instance.
        Bukkit.setServer(fake(Server.class, args -> "world".equals(args[0]) ? world : null));
        claim.setSpawnLocation(new Location(world, 1.5, 65, -2.257, 90, 10));
        // Each number is written with two decimals and a dot: z -2.257 rounds to -2.26, and yaw 90
        // becomes 90.00.
        assertEquals("world;1.50;65.00;-2.26;90.00;10.00", claim.serializeSpawnLocation());
        // A server whose locale writes decimal commas saves the same
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("world;1.50;65.00;-2.26;90.00;10.00", claim.serializeSpawnLocation());
        } finally {
            Locale.setDefault(locale);
        }

        Claim loaded = new Claim(owner, "Alex", "world", 0, 0, 1, 1);
        // A string with only the world and x, y, z loads with yaw and pitch left at 0.
        loaded.deserializeSpawnLocation("world;1.50;65.00;-2.25");
        Location spawn = loaded.getSpawnLocation();
        assertSame(world, spawn.getWorld());
        assertEquals(-2.25, spawn.getZ());
        assertEquals(0f, spawn.getYaw());

        loaded.deserializeSpawnLocation("world;1");
        assertTrue(loaded.hasCustomSpawn());
        loaded.deserializeSpawnLocation("world;x;y;z");
        assertFalse(loaded.hasCustomSpawn());
        // A claim that never had a spawn serializes to null rather than to an empty string.
        assertNull(new Claim(owner, "Alex", "world", 0, 0, 1, 1).serializeSpawnLocation());
    }
}
