// Stand-in for Bukkit's Block: a position in a world whose type and contents the world holds.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return world.blocks.getOrDefault(getLocation(), Material.AIR);
    }

    public void setType(Material type) {
        world.contents.remove(getLocation());
        if (type == Material.AIR) world.blocks.remove(getLocation());
        else world.blocks.put(getLocation(), type);
    }

    public Block getRelative(int dx, int dy, int dz) {
        return new Block(world, x + dx, y + dy, z + dz);
    }

    public BlockState getState() {
        // Only chests, barrels and hoppers give containers here; Bukkit also gives container
        // states for blocks such as furnaces.
        return switch (getType()) {
            case CHEST, TRAPPED_CHEST -> new Chest(this);
            case BARREL, HOPPER -> new Container(this);
            default -> new BlockState(this);
        };
    }
}
