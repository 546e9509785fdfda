// Stand-in server (no Minecraft server here): the main scoreboard and its teams.
package standin;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.ChatColor;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

/**
 * One object is both the manager and the main scoreboard, so every call reaches the same set of
 * teams, and teams keep their entries and options in memory only.
 */
final class StandInScoreboard implements ScoreboardManager, Scoreboard {
    final Map<String, TeamImpl> teams = new LinkedHashMap<>();

    final class TeamImpl implements Team {
        final String name;
        final Set<String> entries = new LinkedHashSet<>();
        final Map<Option, OptionStatus> options = new EnumMap<>(Option.class);
        ChatColor color;

        TeamImpl(String name) {
            this.name = name;
        }

        private void check() {
            if (teams.get(name) != this) {
                throw new IllegalStateException("Unregistered scoreboard component");
            }
        }

        @Override
        public void setColor(ChatColor color) {
            check();
            this.color = color;
        }

        @Override
        public void setOption(Option option, OptionStatus status) {
            check();
            options.put(option, status);
        }

        @Override
        public void addEntry(String entry) {
            check();
            // An entry belongs to one team at a time.
            teams.values().forEach(t -> t.entries.remove(entry));
            entries.add(entry);
        }

        @Override
        public boolean removeEntry(String entry) {
            check();
            return entries.remove(entry);
        }

        @Override
        public void unregister() {
            check();
            teams.remove(name);
        }
    }

    @Override
    public Scoreboard getMainScoreboard() {
        return this;
    }

    @Override
    public Team getTeam(String name) {
        return teams.get(name);
    }

    @Override
    public Team getEntryTeam(String entry) {
        return teams.values().stream().filter(t -> t.entries.contains(entry)).findFirst().orElse(null);
    }

    @Override
    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) {
            throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        }
        TeamImpl team = new TeamImpl(name);
        teams.put(name, team);
        return team;
    }
}
