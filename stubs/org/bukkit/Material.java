// Stand-in for Bukkit's Material: the blocks and items the plug-in and the console use.
package org.bukkit;

public enum Material { AIR, STONE, CHEST, TRAPPED_CHEST, BARREL, HOPPER, DIAMOND, EMERALD }
