// Stand-in for Bukkit's Item: a dropped item stack with a pickup delay.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private final ItemStack stack;
    private int pickupDelay;

    public Item(Location location, ItemStack stack) {
        super(location);
        this.stack = stack;
    }

    public ItemStack getItemStack() { return stack; }
    public int getPickupDelay() { return pickupDelay; }
    public void setPickupDelay(int ticks) { pickupDelay = ticks; }

    @Override
    public String toString() {
        return super.toString() + " " + stack;
    }
}
