/*
 * Checks how shops react to the world around them: restarts, chunk unload and load, the periodic
 * display check, explosions, pistons, hoppers, fire, item pickup and damage, and double chests.
 * Each test acts through a server method that fires the matching event, then inspects the block,
 * the shop map and the entities near the shop.
 */
package com.fentarel;

import static org.bukkit.Material.*;
import static org.bukkit.Server.inventory;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

class WorldTest extends PluginTest {
    Item shownItem(Block b) {
        // Throws a NullPointerException when no shop is recorded at the block.
        return manager().shops.get(b.getLocation()).floatingItem;
    }

    @Test
    void reloadKeepsShopsAndDropsOnChunkLoadOneWhoseBlockWent() {
        // The named diamond is added before shop() gives its plain one, and the shop item and
        // display keep the name "Shiny", as checked below.
        alice.getInventory().addItem(named("Shiny"));
        Block b = shop(0, CHEST, "50 25"), far = shop(40, BARREL, "0 5");
        // Chunk 2 0 covers x 32 to 47, so the barrel at x 40 is unloaded. It then turns to stone,
        // yet the restart still reads both shops back.
        server.unload(2, 0);
        far.setType(STONE);
        server.stop();
        server.start();
        ChestShopManager.ShopData sd = manager().shops.get(b.getLocation());
        assertEquals(List.of("Alice", 50.0, 25.0, "DIAMOND x1 'Shiny'"), List.of(sd.ownerName, sd.buyPrice, sd.sellPrice, sd.item.toString()));
        assertEquals(List.of(2, 4, "§bShiny"), List.of(manager().shops.size(), display(b).size(), display(b).get(2).getCustomName()));
        // Loading the chunk finds stone where the barrel was and drops that shop, leaving only the
        // one at x 0.
        server.load(2, 0);
        assertEquals(Set.of(b.getLocation()), manager().shops.keySet());
    }

    @Test
    void timerRespawnsTheDisplayAndDropsShopsWhoseBlockWasReplaced() {
        Block b = shop(0, CHEST, "50");
        // kill removes every entity near the shop, and the 100-tick run brings back all four.
        server.kill(b);
        server.getScheduler().tick(100);
        assertEquals(4, display(b).size());
        shownItem(b).remove();
        server.getScheduler().tick(100);
        assertEquals(4, display(b).size());
        // Once the block is stone, the next run drops the shop and its display.
        b.setType(STONE);
        server.getScheduler().tick(100);
        assertEquals(List.of(0, 0), List.of(manager().shops.size(), display(b).size()));
        // For intact shops with live displays, a run keeps the same item entities rather than
        // respawning them.
        List<Item> items = List.of(shownItem(shop(1, BARREL, "40")), shownItem(shop(2, BARREL, "30")));
        server.getScheduler().tick(100);
        assertEquals(items, List.of(shownItem(block(1)), shownItem(block(2))));
        assertTrue(items.get(0).isValid() && items.get(1).isValid());
    }

    @Test
    void chunkUnloadRemovesTheDisplayAndLoadRestoresItWithoutStrays() {
        Block b = shop(40, BARREL, "50");
        // An armor stand carrying the plug-in's hologram key that no shop tracks.
        ArmorStand stray = world.spawn(new ArmorStand(b.getLocation()));
        stray.getPersistentDataContainer().set(new NamespacedKey(server.getPlugin(), "chestshop_holo"), PersistentDataType.BYTE, (byte) 1);
        server.unload(2, 0);
        assertEquals(List.of(stray), display(b));
        // On load the tagged stray is removed and a fresh four-entity display appears, so
        // holograms do not pile up.
        server.load(2, 0);
        assertFalse(stray.isValid());
        assertEquals(4, display(b).size());
    }

    @Test
    void explosionsDeleteShopsAndFloatingItemsStopATickLater() {
        Block b = shop(0, CHEST, "50"), near = shop(5, BARREL, "50"), other = shop(20, CHEST, "50");
        // Radius 3 at x 0 reaches only blocks within 3 of the centre, so the barrel at x 5
        // survives. Its floating item, within twice the radius, is pushed, and one tick later its
        // velocity is back to zero.
        server.explode(b, 3, false);
        assertNotEquals(0.0, shownItem(near).getVelocity().x());
        server.getScheduler().tick(1);
        assertEquals(new Vector(0, 0, 0), shownItem(near).getVelocity());
        // A block explosion of radius 1 at x 20 removes that chest and its shop, so only the
        // barrel at x 5 stays in the map.
        server.explode(other, 1, true);
        assertEquals(List.of(AIR, AIR, 0), List.of(b.getType(), other.getType(), display(b).size()));
        assertEquals(Set.of(near.getLocation()), manager().shops.keySet());
    }

    @Test
    void pistonsCannotMoveAShop() {
        Block b = shop(0, CHEST, "50");
        // Both the push and the pull of the shop are cancelled, while a plain chest at x 5 moves
        // to x 6.
        server.piston(b, true);
        server.piston(b, false);
        block(5).setType(CHEST);
        server.piston(block(5), true);
        assertEquals(List.of(CHEST, AIR, CHEST), List.of(b.getType(), block(5).getType(), block(6).getType()));
    }

    @Test
    void hoppersCannotMoveShopItemsOnEitherHalfNorTakeTheDisplayItem() {
        Block b = shop(0, CHEST, "50"), hopper = world.getBlockAt(0, 63, 0);
        hopper.setType(HOPPER);
        inventory(b).addItem(new ItemStack(DIAMOND, 1));
        inventory(hopper).addItem(new ItemStack(STONE, 1));
        // Moves both ways between the shop and the hopper under it are stopped. The chest at x 1
        // forms the shop's other half, and its moves are stopped too. hopperSuck leaves the
        // floating item alone.
        server.hopper(b, hopper);
        server.hopper(hopper, b);
        block(1).setType(CHEST);
        server.hopper(block(1), hopper);
        server.hopper(hopper, block(1));
        server.hopperSuck(hopper);
        assertFalse(inventory(hopper).containsAtLeast(new ItemStack(DIAMOND, 1), 1));
        assertFalse(inventory(b).containsAtLeast(new ItemStack(STONE, 1), 1));
        assertTrue(shownItem(b).isValid());
    }

    @Test
    void fireCannotBurnAShop() {
        Block b = shop(0, CHEST, "50");
        block(5).setType(CHEST);
        // Fire on the shop is cancelled, while the plain chest at x 5 burns to air.
        server.burn(b);
        server.burn(block(5));
        assertEquals(List.of(CHEST, AIR), List.of(b.getType(), block(5).getType()));
    }

    @Test
    void displayItemsCannotBePickedUpOrDamagedButPlainItemsCan() {
        Block b = shop(0, CHEST, "50");
        // Plain diamonds dropped at the shop are picked up by Bob or destroyed by damage, while
        // the floating item survives both.
        Item picked = world.dropItem(b.getLocation(), new ItemStack(DIAMOND, 1));
        server.pickup(bob, b);
        Item damaged = world.dropItem(b.getLocation(), new ItemStack(DIAMOND, 1));
        server.damage(b);
        assertEquals(List.of(true, false, false), List.of(shownItem(b).isValid(), picked.isValid(), damaged.isValid()));
    }

    @Test
    void theOtherHalfOfADoubleChestActsForTheShop() {
        Block b = shop(0, CHEST, "50"), other = block(1);
        other.setType(CHEST);
        // The stock is 27 stacks of stone plus one diamond. Clicking the other half buys the
        // diamond as from the shop: Bob's 50 goes to Alice.
        inventory(b).addItem(new ItemStack(STONE, 27 * 64), new ItemStack(DIAMOND, 1));
        eco.depositPlayer(bob, 50);
        server.click(bob, other, true);
        assertEquals(List.of(0.0, 50.0), List.of(eco.getBalance(bob), eco.getBalance(alice)));
        // Bob cannot break the other half. A 0.5 explosion at it removes only that half, yet the
        // shop leaves the map while its own chest stays.
        server.breakBlock(bob, other);
        assertEquals(CHEST, other.getType());
        server.explode(other, 0.5, false);
        assertEquals(List.of(CHEST, AIR, 0), List.of(b.getType(), other.getType(), manager().shops.size()));
    }
}
