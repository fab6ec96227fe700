// Stand-in for an item stack; config.yml stores it field by field through SnakeYAML.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private Material type;
    private int amount = 1;
    private ItemMeta meta;

    private ItemStack() {}

    public ItemStack(Material type) { this.type = type; }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    public boolean hasItemMeta() { return meta != null; }

    /**
     * Gives an empty meta even for air, where Bukkit gives null.
     */
    public ItemMeta getItemMeta() { return meta == null ? new ItemMeta() : meta.clone(); }

    public void setItemMeta(ItemMeta meta) { this.meta = meta == null ? null : meta.clone(); }

    /**
     * Throws on null, where Bukkit's isSimilar returns false.
     */
    public boolean isSimilar(ItemStack other) { return type == other.type && Objects.equals(meta, other.meta); }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type);
        copy.amount = amount;
        copy.meta = meta;
        return copy;
    }
}
