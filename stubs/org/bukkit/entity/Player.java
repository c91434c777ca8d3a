// Stand-in for a Bukkit player: messages print as [Name] text and are kept; not listed among the world's entities.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachmentInfo;

public class Player extends Entity implements CommandSender, OfflinePlayer {
    private final String name;
    private final UUID id;
    private final PlayerInventory inventory = new PlayerInventory();
    private boolean sneaking;
    public final Set<String> permissions = new HashSet<>();
    public final List<String> messages = new ArrayList<>();
    public Block target;

    public Player(String name, Location location) {
        super(location);
        this.name = name;
        // This is the offline-mode UUID derived from the name; in online mode Bukkit uses the
        // account's UUID instead.
        id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    public PlayerInventory getInventory() { return inventory; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    /**
     * Only permissions added to the set count; Bukkit also applies operator status and permission
     * defaults.
     */
    public boolean hasPermission(String permission) { return permissions.contains(permission); }
    public void playSound(Location location, Sound sound, float volume, float pitch) {}
    public void updateInventory() {}

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[" + name + "] " + message);
    }

    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return permissions.stream().map(PermissionAttachmentInfo::new).collect(Collectors.toSet());
    }

    /** The block set by the console's look verb, else the block straight above, out of reach. */
    public Block getTargetBlock(Set<Material> transparent, int distance) {
        return target != null ? target : getLocation().add(0, distance + 2, 0).getBlock();
    }
}
