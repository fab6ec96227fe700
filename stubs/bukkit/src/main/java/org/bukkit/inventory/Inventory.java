// Stand-in for an inventory: it keeps its own copies of what is put in and hands back the stored stacks.
package org.bukkit.inventory;

/**
 * Unlike Bukkit's inventory, addItem here ignores maximum stack sizes and silently drops items
 * that find no empty slot.
 */
public class Inventory {
    private final ItemStack[] slots;
    final String title;

    public Inventory(int size, String title) {
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public int getSize() { return slots.length; }

    public ItemStack getItem(int slot) {
        ItemStack item = slots[slot];
        return item == null || item.getAmount() <= 0 ? null : item;
    }

    public void setItem(int slot, ItemStack item) { slots[slot] = item == null ? null : item.clone(); }

    public void addItem(ItemStack... items) {
        for (ItemStack item : items) {
            ItemStack similar = null;
            int empty = -1;
            for (int i = 0; i < slots.length; i++) {
                ItemStack stored = getItem(i);
                if (stored == null && empty < 0) empty = i;
                if (stored != null && similar == null && stored.isSimilar(item)) similar = stored;
            }
            if (similar != null) similar.setAmount(similar.getAmount() + item.getAmount());
            else if (empty >= 0) setItem(empty, item);
        }
    }
}
