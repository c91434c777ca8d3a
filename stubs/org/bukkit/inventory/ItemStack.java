// Stand-in for Bukkit's ItemStack: type, amount and display name; stacks of 64.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private int amount;
    private String name;

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    /**
     * Always 64, unlike Bukkit, where it depends on the material (1 for tools).
     */
    public int getMaxStackSize() { return 64; }

    public boolean isSimilar(ItemStack o) {
        // Only type and display name count; Bukkit compares all item meta.
        return o != null && o.type == type && Objects.equals(o.name, name);
    }

    public boolean hasItemMeta() {
        return name != null;
    }

    public ItemMeta getItemMeta() {
        ItemMeta meta = new ItemMeta();
        meta.setDisplayName(name);
        return meta;
    }

    public void setItemMeta(ItemMeta meta) {
        name = meta.getDisplayName();
    }

    @Override
    public ItemStack clone() {
        ItemStack c = new ItemStack(type, amount);
        c.name = name;
        return c;
    }

    public Map<String, Object> serialize() {
        Map<String, Object> m = new LinkedHashMap<>(Map.of("type", type.name(), "amount", amount));
        if (name != null) m.put("name", name);
        return m;
    }

    public static ItemStack deserialize(Map<?, ?> m) {
        ItemStack s = new ItemStack(Material.valueOf((String) m.get("type")), (Integer) m.get("amount"));
        s.name = (String) m.get("name");
        return s;
    }

    @Override
    public String toString() {
        return type + " x" + amount + (name == null ? "" : " '" + name + "'");
    }
}
