/*
 * Gives each test a server in a fresh temporary folder, backed by one in-memory economy, and stops
 * it afterwards so the plug-in is disabled between tests. Tests reach the plug-in only through
 * that server: commands go through dispatch, blocks and entities through the world, and the shop
 * map through manager().
 */
package com.fentarel;

import java.io.File;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts the stand-in server with the plug-in, Alice and Bob, as the console does. */
abstract class PluginTest {
    @TempDir
    File dir;
    final Economy eco = new Economy();
    Server server;
    World world;
    Player alice, bob;

    @BeforeEach
    void start() {
        server = new Server(dir, eco);
        server.start();
        world = Bukkit.getWorld("world");
        alice = server.join("Alice");
        bob = server.join("Bob");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    ChestShopManager manager() {
        return ((FentaRel) server.getPlugin()).getChestShopManager();
    }

    Block block(int x) {
        return world.getBlockAt(x, 64, 0);
    }

    /** Alice holds a diamond and types /cs create at a new container at x 64 0. */
    Block shop(int x, Material type, String prices) {
        block(x).setType(type);
        alice.getInventory().addItem(new ItemStack(Material.DIAMOND, 1));
        alice.target = block(x);
        server.dispatch(alice, "cs create " + prices);
        return block(x);
    }

    List<Entity> display(Block b) {
        // The box is centred half a block in and one block above the block's corner and reaches
        // 1.5 each way. For a shop at x 0 the centre is x 0.5 and the box spans x -1 to 2, so a
        // display above a shop at x 2 (x 2.5) or x 3 is not caught.
        return world.getNearbyEntities(b.getLocation().add(0.5, 1, 0.5), 1.5, 1.5, 1.5);
    }

    static ItemStack named(String name) {
        ItemStack item = new ItemStack(Material.DIAMOND, 1);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        item.setItemMeta(meta);
        return item;
    }

    static String last(Player p) {
        // Throws when the player has had no message yet, since index -1 is out of range.
        return p.messages.get(p.messages.size() - 1);
    }

    static void said(Player p, String text) {
        // Passes the last message as the failure text, so a failed check shows what was actually
        // said.
        assertTrue(last(p).contains(text), last(p));
    }
}
