// Stand-in for Bukkit's BlockState.
package org.bukkit.block;

import org.bukkit.Location;

/**
 * Bukkit's BlockState is an interface.
 */
public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public Location getLocation() {
        return block.getLocation();
    }
}
