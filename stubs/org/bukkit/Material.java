// Stand-in for Bukkit's Material: the blocks and items the plug-in and the console use.
package org.bukkit;

public enum Material { AIR, STONE, DIRT, CHEST, TRAPPED_CHEST, BARREL, HOPPER, DIAMOND, EMERALD, GOLD_INGOT, IRON_INGOT }
