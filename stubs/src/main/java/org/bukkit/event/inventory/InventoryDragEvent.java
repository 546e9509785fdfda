// Stand-in for the Bukkit/Paper API (no Minecraft server here): only the members HorizonsClaims calls.
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {
    private final ItemStack oldCursor;
    private final Map<Integer, ItemStack> addedItems;

    public InventoryDragEvent(InventoryView what, ItemStack oldCursor, Map<Integer, ItemStack> slots) {
        super(what);
        this.oldCursor = oldCursor;
        this.addedItems = slots;
    }

    /**
     * Hands out the stored map itself; Bukkit returns an unmodifiable view.
     */
    public Map<Integer, ItemStack> getNewItems() { return addedItems; }
    public Set<Integer> getRawSlots() { return addedItems.keySet(); }
    public ItemStack getOldCursor() { return oldCursor; }
}
