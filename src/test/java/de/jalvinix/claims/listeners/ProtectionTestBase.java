package de.jalvinix.claims.listeners;

import de.jalvinix.claims.PluginTestBase;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;

/** Owner O, trusted T (/trust) and visitor V at O's claim (0..9, 0..9), for the ProtectionListener tests. */
abstract class ProtectionTestBase extends PluginTestBase {
    /** Keeps the last event of each class that players' console actions fired, to read whether it was cancelled. */
    static final class Seen implements Listener {
        final Map<Class<?>, Cancellable> last = new HashMap<>();

        @EventHandler(priority = EventPriority.MONITOR)
        void on(PlayerInteractEvent e) {
            last.put(e.getClass(), e);
        }

        @EventHandler(priority = EventPriority.MONITOR)
        void on(PlayerInteractEntityEvent e) {
            last.put(e.getClass(), e);
        }

        @EventHandler(priority = EventPriority.MONITOR)
        void on(EntityDamageByEntityEvent e) {
            last.put(e.getClass(), e);
        }
    }

    private final Seen seen = new Seen();
    String denied;

    /** Starts with deny messages unthrottled; O claims (0..9, 0..9) and trusts T. */
    void setUp(Object... settings) {
        List<Object> all = new ArrayList<>(List.of("protection.deny-message-cooldown", 0));
        all.addAll(List.of(settings));
        start(all.toArray());
        server.getPluginManager().registerEvents(seen, plugin);
        run("join O", "join T", "join V");
        claim("O", 0, 0, 9, 9);
        run("O /trust T");
        denied = msg("protection.denied");
    }

    /** What the lines given to cancelled(...) printed. */
    List<String> said;

    /** Runs the lines and tells whether the last event of that class was cancelled. */
    boolean cancelled(Class<? extends Event> type, String... lines) {
        seen.last.clear();
        said = run(lines);
        return seen.last.get(type).isCancelled();
    }

    static <T extends Event & Cancellable> T fire(T event) {
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    static World world() {
        return Bukkit.getWorld("world");
    }

    static Block block(int x, int y, int z) {
        return world().getBlockAt(x, y, z);
    }

    static Entity spawn(int x, int z, EntityType type) {
        return world().spawnEntity(new Location(world(), x + 0.5, 64, z + 0.5), type);
    }

    String lastTold(String name) {
        List<String> messages = player(name).getMessages();
        return ChatColor.stripColor(messages.get(messages.size() - 1));
    }

    static long count(EntityType type) {
        return world().getEntities().stream().filter(e -> e.getType() == type).count();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
