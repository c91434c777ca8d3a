// Stand-in for Bukkit's Container: a block state with its own inventory (barrels, hoppers).
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class Container extends BlockState implements InventoryHolder {
    public Container(Block block) {
        super(block);
    }

    ItemStack[] items() {
        // Any block but a hopper gets 27 slots, unlike Bukkit's per-type sizes.
        int size = getBlock().getType() == Material.HOPPER ? 5 : 27;
        return getBlock().getWorld().contents.computeIfAbsent(getLocation(), l -> new ItemStack[size]);
    }

    @Override
    public Inventory getInventory() {
        return new Inventory(this, getLocation(), items());
    }
}
