// Stand-in for Bukkit's PermissionAttachmentInfo: one permission a player holds, and whether it is granted.
package org.bukkit.permissions;

public class PermissionAttachmentInfo {
    private final String permission;

    public PermissionAttachmentInfo(String permission) {
        this.permission = permission;
    }

    public String getPermission() {
        return permission;
    }

    /** Always granted: the stand-in holds no negated permissions. */
    public boolean getValue() {
        return true;
    }
}
