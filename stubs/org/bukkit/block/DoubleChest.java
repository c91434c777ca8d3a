// Stand-in for Bukkit's DoubleChest: two chest halves whose inventory spans both.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class DoubleChest implements InventoryHolder {
    private final Chest left, right;

    /**
     * Built from two halves here, while Bukkit's constructor takes a double chest inventory.
     */
    public DoubleChest(Chest left, Chest right) {
        this.left = left;
        this.right = right;
    }

    public InventoryHolder getLeftSide() {
        return left;
    }

    public InventoryHolder getRightSide() {
        return right;
    }

    @Override
    public Inventory getInventory() {
        Location l = left.getLocation(), r = right.getLocation();
        Location middle = l.clone().add((r.getX() - l.getX()) / 2, 0, (r.getZ() - l.getZ()) / 2);
        return new Inventory(this, middle, left.items(), right.items());
    }
}
