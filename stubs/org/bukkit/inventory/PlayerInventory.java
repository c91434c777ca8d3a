// Stand-in for Bukkit's PlayerInventory: 36 slots and the selected main-hand slot.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {
    private int held;

    public PlayerInventory() {
        super(null, null, new ItemStack[36]);
    }

    public void setHeldItemSlot(int slot) {
        held = slot;
    }

    public ItemStack getItemInMainHand() {
        ItemStack s = getContents()[held];
        return s == null ? new ItemStack(Material.AIR, 0) : s;
    }
}
