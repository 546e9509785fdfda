// Stand-in dynmap plugin for the stand-in server: marker sets and area markers kept in memory, listed by command.
package standin.plugins;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.dynmap.DynmapAPI;
import org.dynmap.markers.AreaMarker;
import org.dynmap.markers.MarkerAPI;
import org.dynmap.markers.MarkerIcon;
import org.dynmap.markers.MarkerSet;

public class DynmapPlugin extends JavaPlugin implements DynmapAPI, MarkerAPI {

    private final Map<String, Layer> markerSets = new ConcurrentHashMap<>();

    @Override
    public MarkerAPI getMarkerAPI() {
        return this;
    }

    @Override
    public MarkerSet getMarkerSet(String id) {
        return markerSets.get(id);
    }

    // null when a set with this id exists, as dynmap does
    @Override
    public MarkerSet createMarkerSet(String id, String label, Set<MarkerIcon> iconlimit, boolean persistent) {
        Layer layer = new Layer(id, label);
        return markerSets.putIfAbsent(id, layer) == null ? layer : null;
    }

    @Override
    public void onDisable() {
        markerSets.clear();
    }

    // /dmarker list: every marker set with its area markers
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 1 || !args[0].equalsIgnoreCase("list")) {
            return false;
        }
        sender.sendMessage("Marker sets: " + markerSets.size());
        for (Layer layer : markerSets.values()) {
            sender.sendMessage("set " + layer.id + " \"" + layer.label + "\" priority " + layer.priority + " hidden "
                    + layer.hidden + " labels " + layer.labelShow + ": " + layer.areas.size() + " area markers");
            for (Area area : layer.areas.values()) {
                StringBuilder corners = new StringBuilder();
                for (int i = 0; i < area.x.length; i++) {
                    corners.append(" (").append(area.x[i]).append(", ").append(area.z[i]).append(')');
                }
                sender.sendMessage("  " + area.id + " \"" + area.label + "\" world " + area.world + " corners" + corners
                        + " fill " + color(area.fillColor) + " " + area.fillOpacity + " line " + area.lineWeight + " "
                        + area.lineOpacity + " " + color(area.lineColor));
                if (area.description != null) {
                    sender.sendMessage("    description: " + area.description);
                }
            }
        }
        return true;
    }

    private static String color(int rgb) {
        return String.format(Locale.ROOT, "#%06X", rgb & 0xFFFFFF);
    }

    private class Layer implements MarkerSet {

        private final String id;
        private final String label;
        private final Map<String, Area> areas = new ConcurrentHashMap<>();
        private boolean hidden;
        private int priority;
        private Boolean labelShow;

        Layer(String id, String label) {
            this.id = id;
            this.label = label;
        }

        @Override
        public void setHideByDefault(boolean hide) {
            hidden = hide;
        }

        @Override
        public void setLayerPriority(int prio) {
            priority = prio;
        }

        @Override
        public void setLabelShow(Boolean show) {
            labelShow = show;
        }

        // null when a marker with this id exists, as dynmap does
        @Override
        public AreaMarker createAreaMarker(String markerId, String markerLabel, boolean markup, String world, double[] x,
                double[] z, boolean persistent) {
            // The markup and persistent arguments are ignored: dynmap treats a markup label as
            // HTML and saves persistent markers, while here the label is kept as given and nothing
            // outlives the plugin.
            Area area = new Area(this, markerId, markerLabel, world, x.clone(), z.clone());
            return areas.putIfAbsent(markerId, area) == null ? area : null;
        }

        @Override
        public void deleteMarkerSet() {
            markerSets.remove(id, this);
        }
    }

    private static class Area implements AreaMarker {

        private final Layer layer;
        private final String id;
        private final String label;
        private final String world;
        private final double[] x;
        private final double[] z;
        private double fillOpacity = 0.35;
        private int fillColor = 0xFF0000;
        private int lineWeight = 3;
        private double lineOpacity = 0.8;
        private int lineColor = 0xFF0000;
        private String description;

        Area(Layer layer, String id, String label, String world, double[] x, double[] z) {
            this.layer = layer;
            this.id = id;
            this.label = label;
            this.world = world;
            this.x = x;
            this.z = z;
        }

        @Override
        public void deleteMarker() {
            layer.areas.remove(id, this);
        }

        @Override
        public void setFillStyle(double opacity, int color) {
            fillOpacity = opacity;
            fillColor = color;
        }

        @Override
        public void setLineStyle(int weight, double opacity, int color) {
            lineWeight = weight;
            lineOpacity = opacity;
            lineColor = color;
        }

        @Override
        public void setDescription(String desc) {
            description = desc;
        }
    }
}
