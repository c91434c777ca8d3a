/*
 * Checks shop creation, the per-player limit, tab completion, the floating display, buying by left
 * click, selling by right click and the owner's protections. Each check works through commands,
 * clicks and breaks on the server, then reads money from the shared economy and stock from the
 * container's inventory.
 */
package com.fentarel;

import static org.bukkit.Material.*;
import static org.bukkit.Server.inventory;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class ShopTest extends PluginTest {
    @Test
    void createMakesAShopOfOneHeldItem() {
        // Alice holds six diamonds: five here and one from shop(). The amount check below still
        // expects 1, so create stores a single item whatever the held stack size.
        alice.getInventory().addItem(new ItemStack(DIAMOND, 5));
        Block b = shop(0, BARREL, "50 25");
        assertEquals("§8[§eUShop§8] §aChestShop created! Left-click to buy, right-click to sell.", last(alice));
        ChestShopManager.ShopData sd = manager().shops.get(b.getLocation());
        assertEquals(alice.getUniqueId(), sd.owner);
        assertEquals(List.of(50.0, 25.0, 1), List.of(sd.buyPrice, sd.sellPrice, sd.item.getAmount()));
    }

    @Test
    void createRefusesEachBadRequest() {
        shop(0, CHEST, "50");
        // Each pair is the arguments and a fragment of the reply. The empty case trims to "cs
        // create", so create gets no price at all. "10 10" fails because buy must be above sell.
        // The last case hits the shop at x 0, which Alice still targets.
        String[][] cases = {{"", "Usage: /cs create"}, {"abc", "valid numbers"}, {"5 NaN", "valid numbers"},
            {"-1", "cannot be negative"}, {"0 0", "At least one price"}, {"10 10", "strictly higher"},
            {"100000000", "cannot exceed"}, {"50", "already a shop"}};
        for (String[] c : cases) {
            server.dispatch(alice, ("cs create " + c[0]).trim());
            said(alice, c[1]);
        }
        // Block 0 63 0 was never set, so it is not a chest or barrel.
        alice.target = world.getBlockAt(0, 63, 0);
        server.dispatch(alice, "cs create 50");
        said(alice, "looking at a Chest or Barrel");
        // Slot 8 holds nothing in this test, so create refuses for want of a held item.
        alice.getInventory().setHeldItemSlot(8);
        server.dispatch(alice, "cs create 50");
        said(alice, "hold the item");
        // Only the first shop exists, so none of the refusals added an entry.
        assertEquals(1, manager().shops.size());
    }

    @Test
    void theLimitComesFromConfigPermissionsAndAdmin() {
        // With a default limit of 1, the second shop at x 2 is refused. After limit.2 is granted,
        // the retry at x 2 succeeds and x 4 is refused. The admin permission then lifts the cap,
        // giving three shops.
        server.getPlugin().getConfig().set("default-limit", 1);
        shop(0, CHEST, "50");
        shop(2, CHEST, "50");
        said(alice, "limit of 1 ChestShops");
        alice.permissions.add("fentarel.limit.2");
        shop(2, CHEST, "50");
        shop(4, CHEST, "50");
        said(alice, "limit of 2");
        alice.permissions.add("fentarel.admin");
        shop(4, CHEST, "50");
        assertEquals(3, manager().shops.size());
    }

    @Test
    void tabCompletesSubcommandsAndPrices() {
        assertEquals(List.of("create"), server.tabComplete(alice, "cs cr"));
        // A blank first price suggests 50, 100 and 0. A sell price typed as 2 after a buy price of
        // 50 narrows to 25.
        assertEquals(List.of("50", "100", "0"), server.tabComplete(alice, "cs create "));
        assertEquals(List.of("25"), server.tabComplete(alice, "cs create 50 2"));
    }

    @Test
    void displayShowsOwnerPricesItemAndAFloatingItem() {
        List<Entity> shown = display(shop(0, CHEST, "50 25"));
        // The first three entities near the shop carry the owner, price and item-name lines in
        // that order, and the fourth is the floating item.
        assertEquals(List.of("§eAlice's Shop", "§fBuy: §a$50.0 §f| §fSell: §c$25.0", "§bDiamond"),
            shown.stream().limit(3).map(Entity::getCustomName).toList());
        assertEquals(DIAMOND, ((Item) shown.get(3)).getItemStack().getType());
        // With a buy price of 0 the price line shows only the sell part.
        assertEquals("§fSell: §c$5.0", display(shop(3, CHEST, "0 5")).get(1).getCustomName());
    }

    @Test
    void leftClickBuysOneItem() {
        Block b = shop(0, CHEST, "50 25");
        inventory(b).addItem(new ItemStack(DIAMOND, 2));
        eco.depositPlayer(bob, 60);
        // click returns false, so the interact event was cancelled and the chest does not open for
        // a customer.
        assertFalse(server.click(bob, b, true));
        said(bob, "bought 1x item for §2$50.0");
        // Bob starts with 60 and pays 50, leaving 10. Alice receives the full 50.
        assertEquals(List.of(10.0, 50.0), List.of(eco.getBalance(bob), eco.getBalance(alice)));
        assertTrue(bob.getInventory().containsAtLeast(new ItemStack(DIAMOND, 1), 1));
        // One of the two stocked diamonds has left the chest.
        assertFalse(inventory(b).containsAtLeast(new ItemStack(DIAMOND, 2), 2));
    }

    @Test
    void buyRefusalsAndAFullInventoryDrop() {
        Block b = shop(0, CHEST, "50 25");
        server.click(bob, b, true);
        said(bob, "don't have enough money");
        eco.depositPlayer(bob, 100);
        server.click(bob, b, true);
        said(bob, "out of stock");
        server.click(bob, shop(2, CHEST, "0 5"), true);
        said(bob, "does not sell");
        inventory(b).addItem(new ItemStack(DIAMOND, 1));
        // With one diamond now in stock, Bob's 36 stacks of stone leave him no room. He still pays
        // 50 of his 100, and the diamond is dropped at his location.
        bob.getInventory().addItem(new ItemStack(STONE, 36 * 64));
        server.click(bob, b, true);
        assertEquals(50.0, eco.getBalance(bob));
        assertTrue(world.entities.stream().anyMatch(e -> e instanceof Item i && i.getLocation().equals(bob.getLocation())));
    }

    @Test
    void rightClickSellsOneItemOnce() {
        Block b = shop(0, CHEST, "50 25");
        eco.depositPlayer(alice, 100);
        bob.getInventory().addItem(new ItemStack(DIAMOND, 2));
        assertFalse(server.click(bob, b, false));
        said(bob, "sold 1x item for §2$25.0");
        // Bob receives the sell price of 25, and Alice's 100 falls to 75.
        assertEquals(List.of(25.0, 75.0), List.of(eco.getBalance(bob), eco.getBalance(alice)));
        assertTrue(inventory(b).containsAtLeast(new ItemStack(DIAMOND, 1), 1));
    }

    @Test
    void sellRefusals() {
        Block b = shop(0, CHEST, "50 25");
        // A diamond renamed Fake does not match the plain shop item, so it does not count.
        bob.getInventory().addItem(named("Fake"));
        server.click(bob, b, false);
        said(bob, "don't have the item");
        bob.getInventory().addItem(new ItemStack(DIAMOND, 1));
        server.click(bob, b, false);
        said(bob, "owner does not have enough money");
        eco.depositPlayer(alice, 100);
        // 27 stacks fill a single chest, so a sold diamond has nowhere to go.
        inventory(b).addItem(new ItemStack(STONE, 27 * 64));
        server.click(bob, b, false);
        said(bob, "chest is full");
        server.click(bob, shop(2, CHEST, "50"), false);
        said(bob, "does not buy");
        // None of the four refused sales paid Bob anything.
        assertEquals(0.0, eco.getBalance(bob));
    }

    @Test
    void ownerOpensIsWarnedAndMustSneakToBreak() {
        Block b = shop(0, CHEST, "50 25");
        // For the owner both clicks are allowed, so the chest opens, but a left click still warns
        // that owners cannot buy.
        assertTrue(server.click(alice, b, false));
        assertTrue(server.click(alice, b, true));
        said(alice, "cannot buy from your own shop");
        server.breakBlock(bob, b);
        said(bob, "someone else's");
        // The owner's break without sneaking is cancelled and the chest stays. Breaking while
        // sneaking removes the block, the map entry and the display.
        server.breakBlock(alice, b);
        said(alice, "must SNEAK");
        assertEquals(CHEST, b.getType());
        alice.setSneaking(true);
        server.breakBlock(alice, b);
        assertEquals(List.of(AIR, 0, 0), List.of(b.getType(), manager().shops.size(), display(b).size()));
        // An admin who sneaks can break another player's shop.
        bob.permissions.add("fentarel.admin");
        bob.setSneaking(true);
        server.breakBlock(bob, shop(2, CHEST, "50"));
        assertEquals(0, manager().shops.size());
    }
}
