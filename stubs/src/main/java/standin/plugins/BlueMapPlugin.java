// Stand-in BlueMap plugin for the stand-in server: one map per world with marker sets kept in memory, listed by command.
package standin.plugins;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.BlueMapWorld;
import de.bluecolored.bluemap.api.markers.Marker;
import de.bluecolored.bluemap.api.markers.MarkerSet;
import de.bluecolored.bluemap.api.markers.ShapeMarker;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The API is registered on enable and dropped on disable. The markers command reads every world,
 * map, marker set and marker back through that same API and prints one line for each; shape
 * markers also print their shape, height, colours and line width.
 */
public class BlueMapPlugin extends JavaPlugin {

    /**
     * The API is usable as soon as onEnable runs, whereas real BlueMap registers its API only
     * after its own asynchronous loading finishes.
     */
    private final Api api = new Api();

    @Override
    public void onEnable() {
        api.register();
    }

    @Override
    public void onDisable() {
        api.unregister();
    }

    // /bluemap markers: every marker of every map
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 1 || !args[0].equalsIgnoreCase("markers")) {
            return false;
        }
        for (BlueMapWorld world : api.getWorlds()) {
            for (BlueMapMap map : world.getMaps()) {
                sender.sendMessage("map " + map.getId() + ": " + map.getMarkerSets().size() + " marker sets");
                for (Map.Entry<String, MarkerSet> set : map.getMarkerSets().entrySet()) {
                    MarkerSet markerSet = set.getValue();
                    sender.sendMessage("  set " + set.getKey() + " \"" + markerSet.getLabel() + "\" toggleable "
                            + markerSet.isToggleable() + " hidden " + markerSet.isDefaultHidden() + ": "
                            + markerSet.getMarkers().size() + " markers");
                    for (Map.Entry<String, Marker> marker : markerSet.getMarkers().entrySet()) {
                        sender.sendMessage("    " + marker.getKey() + " " + describe(marker.getValue()));
                    }
                }
            }
        }
        return true;
    }

    private static String describe(Marker marker) {
        if (!(marker instanceof ShapeMarker shape)) {
            return "\"" + marker.getLabel() + "\"";
        }
        return "\"" + shape.getLabel() + "\" shape " + shape.getShape() + " y " + shape.getShapeY() + " fill "
                + rgba(shape.getFillColor()) + " line " + rgba(shape.getLineColor()) + " width " + shape.getLineWidth();
    }

    private static String rgba(Color c) {
        return "rgba(" + c.getRed() + "," + c.getGreen() + "," + c.getBlue() + "," + c.getAlpha() + ")";
    }

    // The API instance: a BlueMap world with one map for each loaded server world
    public static class Api extends BlueMapAPI {

        private final Map<String, MapWorld> worlds = new ConcurrentHashMap<>();

        void register() {
            registerInstance(this);
        }

        void unregister() {
            unregisterInstance(this);
        }

        @Override
        public Optional<BlueMapWorld> getWorld(String id) {
            return Bukkit.getWorld(id) == null ? Optional.empty() : Optional.of(world(id));
        }

        @Override
        public Collection<BlueMapWorld> getWorlds() {
            List<BlueMapWorld> list = new ArrayList<>();
            Bukkit.getWorlds().forEach(world -> list.add(world(world.getName())));
            return list;
        }

        private MapWorld world(String name) {
            return worlds.computeIfAbsent(name, MapWorld::new);
        }
    }

    public static class MapWorld implements BlueMapWorld {

        private final String id;
        private final List<BlueMapMap> maps;

        MapWorld(String id) {
            this.id = id;
            // Each world gets exactly one map, whose id is the world's name; in real BlueMap the
            // maps come from its configuration, so a world may have none or several.
            this.maps = List.of(new WorldMap(id));
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public Collection<BlueMapMap> getMaps() {
            return maps;
        }
    }

    public static class WorldMap implements BlueMapMap {

        private final String id;
        private final Map<String, MarkerSet> markerSets = new ConcurrentHashMap<>();

        WorldMap(String id) {
            this.id = id;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public Map<String, MarkerSet> getMarkerSets() {
            return markerSets;
        }
    }
}
