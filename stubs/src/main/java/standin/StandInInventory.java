// Stand-in server (no Minecraft server here): inventories with a holder, the player's own inventory, and the
// view a player has open.
package standin;

import java.util.HashMap;
import java.util.Locale;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

class StandInInventory implements Inventory {
    final InventoryType type;
    final InventoryHolder holder;
    final String title;
    final ItemStack[] items;

    StandInInventory(InventoryType type, InventoryHolder holder, int size, String title) {
        this.type = type;
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return items[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType() == Material.AIR ? null : item;
    }

    // Slots an added item may go to.
    int storageSize() {
        return items.length;
    }

    // Each stack into the first empty slot; what does not fit is returned by argument index.
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            int slot = 0;
            while (slot < storageSize() && items[slot] != null) {
                slot++;
            }
            if (slot < storageSize()) {
                items[slot] = add[i];
            } else {
                left.put(i, add[i]);
            }
        }
        return left;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    // Inventories made by plugins have no place in the world.
    @Override
    public Location getLocation() {
        return null;
    }

    // A container block's inventory: its holder is the block's state and its place the block's.
    static final class OfBlock extends StandInInventory {
        private final StandInBlock block;

        OfBlock(StandInBlock block, InventoryType type) {
            super(type, null, type == InventoryType.CHEST || type == InventoryType.BARREL ? 27 : type == InventoryType.HOPPER ? 5 : 9,
                    type.name().charAt(0) + type.name().substring(1).toLowerCase(Locale.ROOT));
            this.block = block;
        }

        @Override
        public InventoryHolder getHolder() {
            return (InventoryHolder) block.getState();
        }

        @Override
        public Location getLocation() {
            return block.getLocation();
        }
    }

    // 36 storage slots (0-8 the hotbar), 4 armour slots and the off hand; the main hand is hotbar slot 0.
    static final class PlayerInv extends StandInInventory implements PlayerInventory {
        PlayerInv(StandInPlayer player) {
            super(InventoryType.PLAYER, player, 41, "Inventory");
        }

        @Override
        int storageSize() {
            return 36;
        }

        @Override
        public ItemStack getItemInMainHand() {
            return items[0] != null ? items[0] : new ItemStack(Material.AIR);
        }

        @Override
        public void setItemInMainHand(ItemStack item) {
            setItem(0, item);
        }

        @Override
        public Location getLocation() {
            return ((StandInPlayer) holder).getLocation();
        }

        // Takes a stack of that material from the inventory into the hand, as a player picking it out
        // does, or a new one.
        void hold(Material material) {
            for (int slot = 1; slot < 36; slot++) {
                if (items[slot] != null && items[slot].getType() == material) {
                    ItemStack old = items[0];
                    items[0] = items[slot];
                    items[slot] = old;
                    return;
                }
            }
            if (items[0] == null || items[0].getType() != material) {
                ItemStack old = items[0];
                items[0] = new ItemStack(material);
                if (old != null) {
                    addItem(old);
                }
            }
            // An empty hand holds no stack, so items added later can go there.
            if (material == Material.AIR) {
                items[0] = null;
            }
        }
    }

    record View(StandInPlayer player, Inventory top) implements InventoryView {
        @Override
        public Inventory getTopInventory() {
            return top;
        }

        @Override
        public Inventory getBottomInventory() {
            return player.inventory;
        }

        @Override
        public HumanEntity getPlayer() {
            return player;
        }

        @Override
        public ItemStack getCursor() {
            return player.cursor;
        }
    }
}
