// Stand-in for the Bukkit/Paper API (no Minecraft server here): only the members HorizonsClaims calls.
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

// Raw slots count through the top inventory first, then the bottom one.
public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final ClickType click;
    private final Inventory clickedInventory;
    private final int whichSlot;
    private final int hotbarKey;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, int hotbarKey) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
        this.hotbarKey = hotbarKey;
        int topSize = view.getTopInventory().getSize();
        this.clickedInventory = rawSlot < 0 ? null : rawSlot < topSize ? view.getTopInventory() : view.getBottomInventory();
        this.whichSlot = rawSlot < topSize ? rawSlot : rawSlot - topSize;
    }

    public int getRawSlot() { return rawSlot; }
    public int getSlot() { return whichSlot; }
    public ClickType getClick() { return click; }
    // The hotbar slot (0-8) of a number-key click, else -1.
    public int getHotbarButton() { return hotbarKey; }
    public boolean isShiftClick() { return click.isShiftClick(); }
    public Inventory getClickedInventory() { return clickedInventory; }
    public ItemStack getCurrentItem() { return clickedInventory == null ? null : clickedInventory.getItem(whichSlot); }
    public ItemStack getCursor() { return getView().getCursor(); }
}
