// Stand-in for Bukkit's Sound: the stand-in plays none.
package org.bukkit;

public enum Sound { ENTITY_EXPERIENCE_ORB_PICKUP }
