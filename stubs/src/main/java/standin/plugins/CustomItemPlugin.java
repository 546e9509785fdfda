// Stand-in for the eight custom-item plugins on the stand-in server: each makes an item from an id.
package standin.plugins;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class CustomItemPlugin extends JavaPlugin {

    // An id is known to an item plugin while that plugin is enabled
    public static boolean isKnown(String pluginName, String id) {
        return id != null && !id.isEmpty() && Bukkit.getPluginManager().isPluginEnabled(pluginName);
    }

    // Paper (a player head for HeadDatabase) named after the id
    public static ItemStack createItem(String pluginName, String id) {
        ItemStack item = new ItemStack(pluginName.equals("HeadDatabase") ? Material.PLAYER_HEAD : Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(id);
        item.setItemMeta(meta);
        return item;
    }
}
