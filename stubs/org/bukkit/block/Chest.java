// Stand-in for Bukkit's Chest: joined with a chest of its type beside it, its inventory is the double chest's.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public class Chest extends Container {
    public Chest(Block block) {
        super(block);
    }

    @Override
    public Inventory getInventory() {
        for (int[] d : new int[][] {{-1, 0}, {1, 0}, {0, -1}, {0, 1}}) {
            Block other = getBlock().getRelative(d[0], 0, d[1]);
            if (other.getType() == getBlock().getType()) {
                Chest half = new Chest(other);
                boolean otherFirst = d[0] + d[1] < 0;
                return new DoubleChest(otherFirst ? half : this, otherFirst ? this : half).getInventory();
            }
        }
        return super.getInventory();
    }
}
