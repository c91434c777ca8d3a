// Stand-in for a Bukkit world: block types and container contents by position, entities, unloaded chunks.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    public final Map<Location, Material> blocks = new HashMap<>();
    public final Map<Location, ItemStack[]> contents = new HashMap<>();
    public final List<Entity> entities = new ArrayList<>();
    public final Set<List<Integer>> unloaded = new HashSet<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public boolean isChunkLoaded(int x, int z) {
        return !unloaded.contains(List.of(x, z));
    }

    public List<Entity> getNearbyEntities(Location c, double dx, double dy, double dz) {
        return entities.stream().filter(e -> Math.abs(e.getLocation().getX() - c.getX()) <= dx
                && Math.abs(e.getLocation().getY() - c.getY()) <= dy && Math.abs(e.getLocation().getZ() - c.getZ()) <= dz).toList();
    }

    public <T extends Entity> T spawn(T entity) {
        entities.add(entity);
        return entity;
    }

    public Entity spawnEntity(Location loc, EntityType type) {
        // Always spawns an armor stand, whatever the type, unlike Bukkit, which spawns the type
        // given.
        return spawn(new ArmorStand(loc));
    }

    public Item dropItem(Location loc, ItemStack item) {
        return spawn(new Item(loc, item.clone()));
    }

    public Item dropItemNaturally(Location loc, ItemStack item) {
        // Drops at the exact spot, unlike Bukkit, which adds a small random offset.
        return dropItem(loc, item);
    }
}
