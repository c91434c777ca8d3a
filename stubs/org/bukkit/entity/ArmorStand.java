// Stand-in for Bukkit's ArmorStand; nothing is drawn, so looks are not kept.
package org.bukkit.entity;

import org.bukkit.Location;

public class ArmorStand extends Entity {
    public ArmorStand(Location location) {
        super(location);
    }

    public void setVisible(boolean visible) {}
    public void setMarker(boolean marker) {}
}
