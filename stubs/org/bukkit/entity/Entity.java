// Stand-in for a Bukkit entity: position, velocity, flags and a persistent data container; no physics.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

public class Entity {
    private final Location location;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private Vector velocity = new Vector(0, 0, 0);
    private boolean valid = true, invulnerable, persistent = true;
    private String customName;

    public Entity(Location location) {
        this.location = location.clone();
    }

    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public Vector getVelocity() { return velocity; }
    /**
     * Velocity is only stored, and the entity never moves, unlike in Bukkit.
     */
    public void setVelocity(Vector velocity) { this.velocity = velocity; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean isPersistent() { return persistent; }
    public void setPersistent(boolean persistent) { this.persistent = persistent; }
    public String getCustomName() { return customName; }
    public void setCustomName(String name) { customName = name; }
    /**
     * Name visibility and gravity are dropped here, unlike Bukkit, which keeps both settings.
     */
    public void setCustomNameVisible(boolean visible) {}
    public void setGravity(boolean gravity) {}
    public boolean isValid() { return valid; }

    public void remove() {
        valid = false;
        getWorld().entities.remove(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + location + " " + (customName == null ? "" : customName + " ") + "velocity " + velocity;
    }
}
