// Stand-in for Bukkit's Inventory: slots over one array, or two for a double chest, with Bukkit's add and remove rules.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.Location;

public class Inventory {
    private final InventoryHolder holder;
    private final Location location;
    private final ItemStack[][] parts;

    public Inventory(InventoryHolder holder, Location location, ItemStack[]... parts) {
        this.holder = holder;
        this.location = location;
        this.parts = parts;
    }

    public InventoryHolder getHolder() { return holder; }
    public Location getLocation() { return location; }

    public ItemStack[] getContents() {
        return Arrays.stream(parts).flatMap(Arrays::stream).toArray(ItemStack[]::new);
    }

    void put(int slot, ItemStack item) {
        int part = slot < parts[0].length ? 0 : 1;
        parts[part][slot - part * parts[0].length] = item;
    }

    public boolean containsAtLeast(ItemStack item, int amount) {
        return Arrays.stream(getContents()).filter(item::isSimilar).mapToInt(ItemStack::getAmount).sum() >= amount;
    }

    /** Tops up similar stacks, then fills empty slots; returns what does not fit by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        return move(items, 1);
    }

    /** Takes from similar stacks; returns what is not found by argument index. */
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        return move(items, -1);
    }

    private HashMap<Integer, ItemStack> move(ItemStack[] items, int sign) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int k = 0; k < items.length; k++) {
            int n = items[k].getAmount();
            // Similar stacks first; adding then fills empty slots.
            for (int pass = 0; pass < (sign > 0 ? 2 : 1); pass++) {
                ItemStack[] slots = getContents();
                for (int i = 0; i < slots.length && n > 0; i++) {
                    if (pass == 0 ? !items[k].isSimilar(slots[i]) : slots[i] != null) continue;
                    if (slots[i] == null) {
                        put(i, slots[i] = items[k].clone());
                        slots[i].setAmount(0);
                    }
                    int moved = Math.min(n, sign > 0 ? slots[i].getMaxStackSize() - slots[i].getAmount() : slots[i].getAmount());
                    slots[i].setAmount(slots[i].getAmount() + sign * moved);
                    if (slots[i].getAmount() == 0) put(i, null);
                    n -= moved;
                }
            }
            if (n > 0) {
                ItemStack rest = items[k].clone();
                rest.setAmount(n);
                left.put(k, rest);
            }
        }
        return left;
    }
}
