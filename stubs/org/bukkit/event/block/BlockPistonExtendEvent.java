// Stand-in for Bukkit's BlockPistonExtendEvent.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

public class BlockPistonExtendEvent extends Event {
    private final List<Block> blocks;

    public BlockPistonExtendEvent(List<Block> blocks) {
        this.blocks = blocks;
    }

    public List<Block> getBlocks() { return blocks; }
}
