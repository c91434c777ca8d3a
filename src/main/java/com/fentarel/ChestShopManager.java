/*
 * Runs player-owned trading posts on chests, trapped chests and barrels. Each entry in shops ties
 * a container block to an owner, buy and sell prices and an item template, and is stored in
 * chestshops.yml. Other players left-click to buy one item out of the container and right-click to
 * sell one into it, with money moved through the Vault economy. Shops in loaded chunks show three
 * name-line armor stands and a floating item, built by spawnHolograms and tagged with holoKey;
 * these are never saved with the chunk, so chunk load and a repair timer rebuild them. Break,
 * piston, hopper and fire handlers shield the containers, explosions delete the shops they hit,
 * and createShop and deleteShop persist each change through saveShops.
 */
package com.fentarel;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * The constructor reads plugin.getEco() once, so the economy returned then is used for every
 * trade; it also registers this listener, loads the file and starts the repair timer.
 */
public class ChestShopManager implements Listener {
    private final FentaRel plugin;
    private final Economy eco;
    private final File dataFile;
    private FileConfiguration data;
    /**
     * Latest YAML text built by saveShops on the calling thread; volatile so an asynchronous write
     * task reads the most recently assigned string rather than a stale one.
     */
    private volatile String savedData;
    
    /**
     * Per-shop state. createShop stores item with amount 1 and it serves as the template for every
     * trade and display; holograms and floatingItem are live entity references that go stale when
     * their chunk unloads and are replaced by spawnHolograms.
     */
    public static class ShopData {
        // Shop variables
        public UUID owner;
        public String ownerName;
        public double buyPrice;
        public double sellPrice;
        public ItemStack item;
        /**
         * Slots 0, 1 and 2 hold the owner, price and item-name lines, spawned 0.8, 0.5 and 0.2
         * above the center of the container's top face.
         */
        public ArmorStand[] holograms = new ArmorStand[3];
        public Item floatingItem;
        
        public ShopData(UUID owner, String ownerName, double buyPrice, double sellPrice, ItemStack item) {
            this.owner = owner;
            this.ownerName = ownerName;
            this.buyPrice = buyPrice;
            this.sellPrice = sellPrice;
            this.item = item;
        }
    }
    
    /**
     * Keyed by the location of one container block; for a double chest only the half it was
     * created on is a key, and getShopLocation maps the other half to it. Keys read from file use
     * whole coordinates with zero yaw and pitch, matching Block.getLocation, so equals-based
     * lookups hit.
     */
    public final Map<Location, ShopData> shops = new HashMap<>();
    /**
     * Marks every display entity spawned here; the repair count, the chunk-load sweep and the
     * spawn sweep all find them by this key.
     */
    private final org.bukkit.NamespacedKey holoKey;
    /**
     * Entities carrying this key are removed alongside holoKey ones in the chunk-load and spawn
     * sweeps.
     */
    private final org.bukkit.NamespacedKey mountKey;
    
    public ChestShopManager(FentaRel plugin) {
        // The keys are built first because loadShops, run below, spawns tagged entities.
        this.holoKey = new org.bukkit.NamespacedKey(plugin, "chestshop_holo");
        this.mountKey = new org.bukkit.NamespacedKey(plugin, "chestshop_mount");
        this.plugin = plugin;
        this.eco = plugin.getEco();
        this.dataFile = new File(plugin.getDataFolder(), "chestshops.yml");
        if (!dataFile.exists()) {
            try { dataFile.createNewFile(); } catch (IOException e) {}
        }
        this.data = YamlConfiguration.loadConfiguration(dataFile);
        
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        loadShops();
        
        // Авто восстановление потеряных торговых точек
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Repair pass, run on the server thread after 100 ticks and then every 100 ticks.
            // Shops to delete are collected first and removed after the loop, since deleteShop
            // takes entries out of shops and doing so mid-iteration would throw
            // ConcurrentModificationException.
            java.util.List<Location> invalidShops = new java.util.ArrayList<>();
            for (Map.Entry<Location, ShopData> entry : shops.entrySet()) {
                ShopData sd = entry.getValue();
                Location loc = entry.getKey();
                // Skips shops in unloaded chunks so getBlock never forces a load; onChunkLoad
                // handles them instead. The shift by 4 floors to the chunk index, e.g. x = -17
                // gives -2 and x = 37 gives 2.
                if (!loc.getWorld().isChunkLoaded(loc.getBlockX()>>4, loc.getBlockZ()>>4)) continue;
                
                if (loc.getBlock().getType() != org.bukkit.Material.CHEST && loc.getBlock().getType() != org.bukkit.Material.TRAPPED_CHEST && loc.getBlock().getType() != org.bukkit.Material.BARREL) {
                    // Chest was broken, remove shop instead of respawning holograms
                    invalidShops.add(loc);
                    continue;
                }
                
                // The display counts as intact only if all three stands exist and are still valid;
                // one missing stand triggers a full respawn.
                boolean holoValid = true;
                for (org.bukkit.entity.ArmorStand as : sd.holograms) {
                    if (as == null || !as.isValid()) {
                        holoValid = false;
                        break;
                    }
                }
                if (holoValid) {
                    Location center = loc.clone().add(0.5, 1.0, 0.5);
                    int holoCount = 0;
                    for (org.bukkit.entity.Entity e : center.getWorld().getNearbyEntities(center.clone().add(0, 0.35, 0), 0.5, 0.5, 0.5)) {
                        if (e.getPersistentDataContainer().has(holoKey, PersistentDataType.BYTE)) {
                            holoCount++;
                        }
                    }
                    // Each shop expects four entities tagged with holoKey in its own column, from
                    // 0.1 below to 0.8 above its center, so a neighbour's are not counted: the
                    // three armor stands and the floating item from spawnHolograms. A count above
                    // four is taken as leftover copies, so everything is respawned.
                    if (holoCount > 4) {
                        holoValid = false; // Duplicates detected
                    }
                }
                
                // A full respawn replaces all four entities; otherwise only the floating item,
                // which can drift or vanish on its own, is checked and replaced.
                if (!holoValid) {
                    spawnHolograms(loc, sd);
                } else {
                    Location center = loc.clone().add(0.5, 1.0, 0.5);
                    // A squared distance above 0.5 in the check below means the item has moved
                    // more than about 0.71 blocks from dropLoc.
                    Location dropLoc = center.clone().add(0, -0.1, 0);
                    
                    // Check if floatingItem is missing, invalid, or too far away (e.g. fell off the world or thrown away)
                    if (sd.floatingItem == null || !sd.floatingItem.isValid() || sd.floatingItem.getLocation().distanceSquared(dropLoc) > 0.5) {
                        if (sd.floatingItem != null && sd.floatingItem.isValid()) {
                            sd.floatingItem.remove();
                        }
                        Item drop = loc.getWorld().dropItem(dropLoc, sd.item);
                        drop.setGravity(false);
                        drop.setVelocity(new org.bukkit.util.Vector(0, 0, 0));
                        // Maximum pickup delay together with invulnerability is the pair onPickup,
                        // onHopperPickup and onItemDamage test to recognise a display item.
                        drop.setPickupDelay(Integer.MAX_VALUE);
                        drop.setCustomNameVisible(false);
                        drop.setInvulnerable(true);
                        // Not persistent, so it is not saved with the chunk; displays are rebuilt
                        // when the chunk loads instead.
                        drop.setPersistent(false);
                        sd.floatingItem = drop;
                    }
                }
            }
            for (Location loc : invalidShops) {
                deleteShop(loc);
            }
        }, 100L, 100L); // every 5 seconds
    }
    
    /**
     * Reads each entry under shops, whose keys are the indexes saveShops wrote, and rebuilds the
     * map keyed by location. Shops in unloaded chunks are kept without displays until onChunkLoad;
     * those in loaded chunks whose block is no longer a chest, trapped chest or barrel are
     * dropped, and the file is rewritten once at the end if any were.
     */
    private void loadShops() {
        if (!data.contains("shops")) return;
        boolean needsSave = false;
        for (String key : data.getConfigurationSection("shops").getKeys(false)) {
            String path = "shops." + key;
            String world = data.getString(path + ".world");
            int x = data.getInt(path + ".x");
            int y = data.getInt(path + ".y");
            int z = data.getInt(path + ".z");
            Location loc = new Location(Bukkit.getWorld(world), x, y, z);
            UUID owner = UUID.fromString(data.getString(path + ".owner"));
            String ownerName = data.getString(path + ".ownerName");
            double buyPrice = data.getDouble(path + ".buyPrice");
            double sellPrice = data.getDouble(path + ".sellPrice");
            ItemStack item = data.getItemStack(path + ".item");
            
            ShopData sd = new ShopData(owner, ownerName, buyPrice, sellPrice, item);
            // Put first and taken out again below if the block check fails; removal is fine here
            // because the loop iterates config keys, not the map.
            shops.put(loc, sd);
            if (loc.getWorld().isChunkLoaded(loc.getBlockX()>>4, loc.getBlockZ()>>4)) {
                if (loc.getBlock().getType() != org.bukkit.Material.CHEST && loc.getBlock().getType() != org.bukkit.Material.TRAPPED_CHEST && loc.getBlock().getType() != org.bukkit.Material.BARREL) {
                    shops.remove(loc);
                    needsSave = true;
                } else {
                    spawnHolograms(loc, sd);
                }
            }
        }
        if (needsSave) {
            saveShops();
        }
    }
    
    /**
     * Rewrites the whole shops section from the map; clearing it first drops entries deleted since
     * the last save. Keys run 0 to n-1 in HashMap order, so an index does not stay with a shop
     * across saves; only the location fields identify one.
     */
    public void saveShops() {
        data.set("shops", null);
        int i = 0;
        for (Map.Entry<Location, ShopData> entry : shops.entrySet()) {
            Location loc = entry.getKey();
            ShopData sd = entry.getValue();
            String path = "shops." + i;
            data.set(path + ".world", loc.getWorld().getName());
            data.set(path + ".x", loc.getBlockX());
            data.set(path + ".y", loc.getBlockY());
            data.set(path + ".z", loc.getBlockZ());
            data.set(path + ".owner", sd.owner.toString());
            data.set(path + ".ownerName", sd.ownerName);
            data.set(path + ".buyPrice", sd.buyPrice);
            data.set(path + ".sellPrice", sd.sellPrice);
            data.set(path + ".item", sd.item);
            i++;
        }
        // Serialising happens on the calling thread, so the map and config are only touched there;
        // the background task gets just the finished string.
        savedData = data.saveToString();
        // Writes take turns and each writes the newest string, so an older one never lands last.
        Runnable saveTask = () -> {
            synchronized (dataFile) {
                try {
                    java.nio.file.Files.write(dataFile.toPath(), savedData.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                } catch (IOException e) {
                    plugin.getLogger().severe("Could not save " + dataFile + ": " + e);
                }
            }
        };
        // When the plugin is not enabled the Bukkit scheduler refuses new tasks, so the write runs
        // inline and is complete when this returns.
        if (plugin.isEnabled()) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, saveTask);
        } else {
            saveTask.run();
        }
    }
    
    public void onDisable() {
        cleanup();
    }
    
    /**
     * Display entities are removed first so none stay in loaded chunks; the shops themselves
     * remain in the map and are saved.
     */
    public void cleanup() {
        for (ShopData sd : shops.values()) {
            removeHolograms(sd);
        }
        saveShops();
    }
    
    /**
     * Sweeps the chunk of every entity tagged with holoKey or mountKey before respawning, so
     * leftover copies cannot stack with the new ones. Each shop in this chunk then gets fresh
     * displays or, when its block is no longer a container, is deleted after the loop.
     */
    @EventHandler
    public void onChunkLoad(org.bukkit.event.world.ChunkLoadEvent e) {
        org.bukkit.Chunk chunk = e.getChunk();
        
        // Cleanup any lingering holograms or mounts in the loaded chunk to prevent duplicates
        for (org.bukkit.entity.Entity ent : chunk.getEntities()) {
            if (ent.getPersistentDataContainer().has(holoKey, PersistentDataType.BYTE) || 
                ent.getPersistentDataContainer().has(mountKey, PersistentDataType.BYTE)) {
                ent.remove();
            }
        }
        
        // Restore holograms and verify shops existence
        java.util.List<Location> invalidShops = new java.util.ArrayList<>();
        for (Map.Entry<Location, ShopData> entry : shops.entrySet()) {
            Location loc = entry.getKey();
            // Matches a shop to this chunk by world and by block coordinates shifted right by 4,
            // e.g. block (37, -17) lies in chunk (2, -2).
            if (loc.getWorld().equals(chunk.getWorld()) && loc.getBlockX()>>4 == chunk.getX() && loc.getBlockZ()>>4 == chunk.getZ()) {
                if (loc.getBlock().getType() != org.bukkit.Material.CHEST && loc.getBlock().getType() != org.bukkit.Material.TRAPPED_CHEST && loc.getBlock().getType() != org.bukkit.Material.BARREL) {
                    invalidShops.add(loc);
                } else {
                    spawnHolograms(loc, entry.getValue());
                }
            }
        }
        for (Location loc : invalidShops) {
            deleteShop(loc);
        }
    }
    
    /**
     * Removes the displays of shops in the unloading chunk but keeps the shops; their entity
     * references then fail isValid, and the repair task skips the chunk until onChunkLoad respawns
     * them.
     */
    @EventHandler
    public void onChunkUnload(org.bukkit.event.world.ChunkUnloadEvent e) {
        org.bukkit.Chunk chunk = e.getChunk();
        for (Map.Entry<Location, ShopData> entry : shops.entrySet()) {
            Location loc = entry.getKey();
            if (loc.getWorld().equals(chunk.getWorld()) && loc.getBlockX()>>4 == chunk.getX() && loc.getBlockZ()>>4 == chunk.getZ()) {
                removeHolograms(entry.getValue());
            }
        }
    }
    
    /**
     * Adds the shop and saves. If a shop already sits on this block, put replaces it; the old
     * entities are tagged and lie inside the sweep box of spawnHolograms, so they are removed
     * there.
     */
    public void createShop(Player p, Block b, double buyPrice, double sellPrice, ItemStack item) {
        Location loc = b.getLocation();
        
        // The template is a one-unit copy, so containsAtLeast, removeItem and addItem in
        // onInteract each move exactly one item, and later changes to the caller's stack do not
        // reach the shop.
        ItemStack oneItem = item.clone();
        oneItem.setAmount(1);
        ShopData sd = new ShopData(p.getUniqueId(), p.getName(), buyPrice, sellPrice, oneItem);
        
        shops.put(loc, sd);
        spawnHolograms(loc, sd);
        saveShops();
    }
    
    /**
     * Does nothing for a location that is not a key, so repeat calls, such as from both halves of
     * a double chest in one explosion, save only once.
     */
    public void deleteShop(Location loc) {
        ShopData sd = shops.remove(loc);
        if (sd != null) {
            removeHolograms(sd);
            saveShops();
        }
    }
    
    /**
     * Clears the shop's tracked entities, then any other tagged entity near the spot, before
     * spawning three stands and the floating item. The sweep box is centred 0.35 above center with
     * half-size 0.5, so it spans 0.15 below to 0.85 above it and holds all four spawn heights
     * (-0.1, 0.2, 0.5, 0.8) while staying inside the block's own column.
     */
    private void spawnHolograms(Location loc, ShopData sd) {
        removeHolograms(sd);
        Location center = loc.clone().add(0.5, 1.0, 0.5);
        
        // Remove existing hologram entities nearby just in case
        for (org.bukkit.entity.Entity e : center.getWorld().getNearbyEntities(center.clone().add(0, 0.35, 0), 0.5, 0.5, 0.5)) {
            if (e.getPersistentDataContainer().has(holoKey, PersistentDataType.BYTE) || 
                e.getPersistentDataContainer().has(mountKey, PersistentDataType.BYTE)) {
                e.remove();
            }
        }
        
        sd.holograms[0] = createHolo(center.clone().add(0, 0.8, 0), "§e" + sd.ownerName + "'s Shop");
        // The price line lists only prices above zero, e.g. buy 10.0 and sell 0.0 gives just the
        // buy part; with neither, the stand gets an empty name.
        String line2 = "";
        if (sd.buyPrice > 0 && sd.sellPrice > 0) {
            line2 = "§fBuy: §a$" + sd.buyPrice + " §f| §fSell: §c$" + sd.sellPrice;
        } else if (sd.buyPrice > 0) {
            line2 = "§fBuy: §a$" + sd.buyPrice;
        } else if (sd.sellPrice > 0) {
            line2 = "§fSell: §c$" + sd.sellPrice;
        }
        sd.holograms[1] = createHolo(center.clone().add(0, 0.5, 0), line2);
        
        String itemName = "";
        if (sd.item.hasItemMeta() && sd.item.getItemMeta().hasDisplayName()) {
            itemName = sd.item.getItemMeta().getDisplayName();
        } else {
            // Without a display name the material name is title-cased word by word, e.g.
            // DIAMOND_SWORD becomes diamond sword and then Diamond Sword.
            String raw = sd.item.getType().name().replace("_", " ").toLowerCase();
            String[] words = raw.split(" ");
            StringBuilder sb = new StringBuilder();
            for (String w : words) {
                if (w.length() > 0) sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1)).append(" ");
            }
            itemName = sb.toString().trim();
        }
        sd.holograms[2] = createHolo(center.clone().add(0, 0.2, 0), "§b" + itemName);
        
        // Drop the floating item just above the chest, below the hologram lines
        Location dropLoc = center.clone().add(0, -0.1, 0);
        // Set up like the repair task's drop, and tagged so the holoKey count and the sweeps
        // include it.
        Item drop = loc.getWorld().dropItem(dropLoc, sd.item);
        drop.setGravity(false);
        drop.setVelocity(new org.bukkit.util.Vector(0, 0, 0));
        drop.setPickupDelay(Integer.MAX_VALUE);
        drop.setCustomNameVisible(false);
        drop.setInvulnerable(true);
        drop.setPersistent(false);
        drop.getPersistentDataContainer().set(holoKey, PersistentDataType.BYTE, (byte)1);
        sd.floatingItem = drop;
    }
    
    /**
     * Spawns an invisible marker armor stand whose only visible part is its name; it is not
     * persistent and is tagged with holoKey.
     */
    private ArmorStand createHolo(Location loc, String text) {
        ArmorStand as = (ArmorStand) loc.getWorld().spawnEntity(loc, EntityType.ARMOR_STAND);
        as.setVisible(false);
        as.setMarker(true);
        as.setGravity(false);
        as.setPersistent(false);
        as.setCustomNameVisible(true);
        as.setCustomName(text);
        as.getPersistentDataContainer().set(holoKey, PersistentDataType.BYTE, (byte)1);
        return as;
    }
    
    /**
     * Removes the live entities but leaves the references, which then fail isValid; callers that
     * need new displays follow with spawnHolograms.
     */
    private void removeHolograms(ShopData sd) {
        for (org.bukkit.entity.ArmorStand as : sd.holograms) {
            if (as != null && as.isValid()) as.remove();
        }
        if (sd.floatingItem != null && sd.floatingItem.isValid()) {
            sd.floatingItem.remove();
        }
    }
    
    /**
     * Returns the shop key for a block, or null. A direct key hit wins; otherwise, for a chest
     * that is half of a double chest, both halves are tried. A barrel can only match directly,
     * since its state is not a Chest.
     */
    private org.bukkit.Location getShopLocation(org.bukkit.block.Block b) {
        if (shops.containsKey(b.getLocation())) {
            return b.getLocation();
        }
        if (b.getType() == org.bukkit.Material.CHEST || b.getType() == org.bukkit.Material.TRAPPED_CHEST || b.getType() == org.bukkit.Material.BARREL) {
            org.bukkit.block.BlockState state = b.getState();
            if (state instanceof org.bukkit.block.Chest) {
                org.bukkit.inventory.InventoryHolder holder = ((org.bukkit.block.Chest) state).getInventory().getHolder();
                if (holder instanceof org.bukkit.block.DoubleChest) {
                    org.bukkit.block.DoubleChest dc = (org.bukkit.block.DoubleChest) holder;
                    org.bukkit.block.Chest left = (org.bukkit.block.Chest) dc.getLeftSide();
                    org.bukkit.block.Chest right = (org.bukkit.block.Chest) dc.getRightSide();
                    if (left != null && shops.containsKey(left.getLocation())) return left.getLocation();
                    if (right != null && shops.containsKey(right.getLocation())) return right.getLocation();
                }
            }
        }
        return null;
    }
    
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onInteract(PlayerInteractEvent e) {
        // Runs at LOWEST priority and even on cancelled events, so it sees every container click
        // first. The off-hand check keeps one click from being handled twice, once per hand.
        if (e.getHand() == org.bukkit.inventory.EquipmentSlot.OFF_HAND) return;
        if (e.getClickedBlock() == null) return;
        if (e.getClickedBlock().getType() != org.bukkit.Material.CHEST && e.getClickedBlock().getType() != org.bukkit.Material.TRAPPED_CHEST && e.getClickedBlock().getType() != org.bukkit.Material.BARREL) return;
        
        org.bukkit.Location loc = getShopLocation(e.getClickedBlock());
        if (loc == null) return;
        
        ShopData sd = shops.get(loc);
        Player p = e.getPlayer();
        
        // Owners pass through untouched so they can open and stock the container; a plain left
        // click only gets the hint.
        if (p.getUniqueId().equals(sd.owner)) {
            if (e.getAction() == org.bukkit.event.block.Action.LEFT_CLICK_BLOCK && !p.isSneaking()) {
                p.sendMessage(plugin.getConfig().getString("messages.prefix", "&8[&eUShop&8] ").replace("&", "§") + "§cYou cannot buy from your own shop! Break the chest while sneaking to delete it.");
            }
            return; // Allow owners to interact/break normally
        }
        
        // For anyone else the event is cancelled so the container does not open, and the click
        // becomes a trade.
        e.setCancelled(true);
        // For a chest half, getInventory returns the whole double chest inventory, so stock in
        // either half counts.
        org.bukkit.inventory.InventoryHolder holder = (org.bukkit.inventory.InventoryHolder) e.getClickedBlock().getState();
        org.bukkit.inventory.Inventory inv = holder.getInventory();
        
        // Buy checks in order that a buy price is set, that the buyer's balance covers it (4.99
        // against 5.0 is refused) and that the container holds at least one matching item, before
        // any money moves.
        if (e.getAction() == org.bukkit.event.block.Action.LEFT_CLICK_BLOCK) {
            // BUY FROM SHOP (Left Click)
            if (sd.buyPrice <= 0) {
                p.sendMessage(plugin.getConfig().getString("messages.prefix", "&8[&eUShop&8] ").replace("&", "§") + "§cThis shop does not sell this item.");
                return;
            }
            if (eco.getBalance(p) < sd.buyPrice) {
                p.sendMessage(plugin.getConfig().getString("messages.prefix", "&8[&eUShop&8] ").replace("&", "§") + "§cYou don't have enough money! (§a$" + sd.buyPrice + "§c)");
                return;
            }
            
            // Check the shop has at least one of the item in stock
            if (!inv.containsAtLeast(sd.item, 1)) {
                p.sendMessage(plugin.getConfig().getString("messages.prefix", "&8[&eUShop&8] ").replace("&", "§") + "§cThis shop is out of stock!");
                return;
            }
            
            // SUCCESS! Transfer
            eco.withdrawPlayer(p, sd.buyPrice);
            eco.depositPlayer(org.bukkit.Bukkit.getOfflinePlayer(sd.owner), sd.buyPrice);
            
            // Remove 1 item from chest
            inv.removeItem(sd.item);
            
            // Give 1 item to player, dropping it if the inventory is full
            HashMap<Integer, ItemStack> leftover = p.getInventory().addItem(sd.item.clone());
            if (!leftover.isEmpty()) {
                p.getWorld().dropItemNaturally(p.getLocation(), leftover.get(0));
            }
            
            p.sendMessage(plugin.getConfig().getString("messages.prefix", "&8[&eUShop&8] ").replace("&", "§") + "§aYou bought 1x item for §2$" + sd.buyPrice + "§a!");
            p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1f);
            
            // Update client inventory one tick later
            org.bukkit.Bukkit.getScheduler().runTaskLater(plugin, () -> p.updateInventory(), 1L);
            
        } else if (e.getAction() == org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK) {
            // SELL TO SHOP (Right Click)
            if (sd.sellPrice <= 0) {
                p.sendMessage(plugin.getConfig().getString("messages.prefix", "&8[&eUShop&8] ").replace("&", "§") + "§cThis shop does not buy this item.");
                return;
            }
            // Sell requires that the seller holds one matching item, that the owner's balance
            // covers the price and that the container has room, all checked before any transfer.
            if (!p.getInventory().containsAtLeast(sd.item, 1)) {
                p.sendMessage(plugin.getConfig().getString("messages.prefix", "&8[&eUShop&8] ").replace("&", "§") + "§cYou don't have the item to sell!");
                return;
            }
            if (eco.getBalance(org.bukkit.Bukkit.getOfflinePlayer(sd.owner)) < sd.sellPrice) {
                p.sendMessage(plugin.getConfig().getString("messages.prefix", "&8[&eUShop&8] ").replace("&", "§") + "§cThe shop owner does not have enough money to buy this!");
                return;
            }
            
            // Verify chest space so we don't lose money/items if chest is full
            boolean hasSpace = false;
            // Room means an empty slot or a similar stack below its maximum, e.g. 63 of 64; either
            // takes the single unit addItem will add.
            for (ItemStack contentItem : inv.getContents()) {
                if (contentItem == null || contentItem.getType() == org.bukkit.Material.AIR) {
                    hasSpace = true;
                    break;
                }
                if (contentItem.isSimilar(sd.item) && contentItem.getAmount() < contentItem.getMaxStackSize()) {
                    hasSpace = true;
                    break;
                }
            }
            if (!hasSpace) {
                p.sendMessage(plugin.getConfig().getString("messages.prefix", "&8[&eUShop&8] ").replace("&", "§") + "§cThis shop's chest is full!");
                return;
            }
            
            // SUCCESS! Transfer
            eco.depositPlayer(p, sd.sellPrice);
            eco.withdrawPlayer(org.bukkit.Bukkit.getOfflinePlayer(sd.owner), sd.sellPrice);
            
            // Both removeItem and addItem use the one-unit template, so one item leaves the seller
            // and one enters the container.
            p.getInventory().removeItem(sd.item);
            inv.addItem(sd.item.clone());
            
            p.sendMessage(plugin.getConfig().getString("messages.prefix", "&8[&eUShop&8] ").replace("&", "§") + "§aYou sold 1x item for §2$" + sd.sellPrice + "§a!");
            p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1f);
            
            org.bukkit.Bukkit.getScheduler().runTaskLater(plugin, () -> p.updateInventory(), 1L);
        }
    }
    
    /**
     * Both halves of a double-chest shop resolve to the shop key here, so breaking either falls
     * under the same rule. When the owner or an admin sneaks, the shop is deleted and the break
     * itself goes ahead.
     */
    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        org.bukkit.Location loc = getShopLocation(e.getBlock());
        if (loc != null) {
            ShopData sd = shops.get(loc);
            // Only the owner or a holder of fentarel.admin may break it, and only while
            // sneaking. A plain break is cancelled.
            if (!e.getPlayer().getUniqueId().equals(sd.owner) && !e.getPlayer().hasPermission("fentarel.admin")) {
                e.setCancelled(true);
                e.getPlayer().sendMessage(plugin.getConfig().getString("messages.prefix", "&8[&eUShop&8] ").replace("&", "§") + "§cYou cannot break someone else's ChestShop!");
            } else {
                if (e.getPlayer().isSneaking()) {
                    deleteShop(loc);
                    e.getPlayer().sendMessage(plugin.getConfig().getString("messages.prefix", "&8[&eUShop&8] ").replace("&", "§") + "§aChestShop removed!");
                } else {
                    e.setCancelled(true);
                    e.getPlayer().sendMessage(plugin.getConfig().getString("messages.prefix", "&8[&eUShop&8] ").replace("&", "§") + "§cYou must SNEAK to break your ChestShop!");
                }
            }
        }
    }
    
    /**
     * Cancels pickups of any item with both the maximum pickup delay and invulnerability, the
     * marks set on display items.
     */
    @EventHandler
    public void onPickup(org.bukkit.event.entity.EntityPickupItemEvent e) {
        if (e.getItem().getPickupDelay() == Integer.MAX_VALUE && e.getItem().isInvulnerable()) {
            e.setCancelled(true);
        }
    }

    /**
     * Same test as onPickup, applied to hoppers and other inventories that collect dropped items.
     */
    @EventHandler
    public void onHopperPickup(org.bukkit.event.inventory.InventoryPickupItemEvent e) {
        if (e.getItem().getPickupDelay() == Integer.MAX_VALUE && e.getItem().isInvulnerable()) {
            e.setCancelled(true);
        }
    }

    /**
     * Same test again, so display items cannot be destroyed by damage.
     */
    @EventHandler
    public void onItemDamage(org.bukkit.event.entity.EntityDamageEvent e) {
        if (e.getEntity() instanceof org.bukkit.entity.Item) {
            org.bukkit.entity.Item item = (org.bukkit.entity.Item) e.getEntity();
            if (item.getPickupDelay() == Integer.MAX_VALUE && item.isInvulnerable()) {
                e.setCancelled(true);
            }
        }
    }

    /**
     * Shops whose block is in the blast are deleted, but the blocks stay in the event's list, so
     * the explosion still destroys them.
     */
    @EventHandler
    public void onExplode(org.bukkit.event.entity.EntityExplodeEvent e) {
        java.util.List<org.bukkit.block.Block> affectedBlocks = new java.util.ArrayList<>(e.blockList());
        for (org.bukkit.block.Block block : affectedBlocks) {
            org.bukkit.Location loc = getShopLocation(block);
            if (loc != null) {
                deleteShop(loc);
            }
        }
        // Any invulnerable item within 10 blocks on each axis, display items included, has its
        // velocity zeroed one tick later, after the blast has pushed it; the repair task re-drops
        // one that still ended up too far off.
        for (org.bukkit.entity.Entity ent : e.getLocation().getWorld().getNearbyEntities(e.getLocation(), 10.0, 10.0, 10.0)) {
            if (ent instanceof org.bukkit.entity.Item && ent.isInvulnerable()) {
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    ent.setVelocity(new org.bukkit.util.Vector(0, 0, 0));
                }, 1L);
            }
        }
    }
    
    @EventHandler
    public void onBlockExplode(org.bukkit.event.block.BlockExplodeEvent e) {
        java.util.List<org.bukkit.block.Block> affectedBlocks = new java.util.ArrayList<>(e.blockList());
        for (org.bukkit.block.Block block : affectedBlocks) {
            org.bukkit.Location loc = getShopLocation(block);
            if (loc != null) {
                deleteShop(loc);
            }
        }
    }
    
    /**
     * A push is cancelled if any moved block belongs to a shop, either half of a double chest
     * included.
     */
    @EventHandler
    public void onPistonExtend(org.bukkit.event.block.BlockPistonExtendEvent e) {
        for (org.bukkit.block.Block b : e.getBlocks()) {
            if (getShopLocation(b) != null) {
                e.setCancelled(true);
                return;
            }
        }
    }
    
    /**
     * Same rule for pulls.
     */
    @EventHandler
    public void onPistonRetract(org.bukkit.event.block.BlockPistonRetractEvent e) {
        for (org.bukkit.block.Block b : e.getBlocks()) {
            if (getShopLocation(b) != null) {
                e.setCancelled(true);
                return;
            }
        }
    }
    
    /**
     * Stops hoppers and other inventory moves into or out of a shop. Runs at HIGHEST so it decides
     * after most other listeners, and skips events already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInventoryMove(org.bukkit.event.inventory.InventoryMoveItemEvent e) {
        // Block hopper transfers into or out of shop containers
        org.bukkit.Location srcLoc = e.getSource().getLocation();
        if (srcLoc != null && shops.containsKey(srcLoc)) {
            e.setCancelled(true);
            return;
        }
        
        org.bukkit.Location destLoc = e.getDestination().getLocation();
        if (destLoc != null && shops.containsKey(destLoc)) {
            e.setCancelled(true);
            return;
        }
        
        // Double chests: check both halves of the holder
        if (e.getSource().getHolder() instanceof org.bukkit.block.DoubleChest) {
            // Both halves of a double-chest holder are checked, since only one of them is the shop
            // key.
            org.bukkit.block.DoubleChest dc = (org.bukkit.block.DoubleChest) e.getSource().getHolder();
            org.bukkit.block.Chest left = (org.bukkit.block.Chest) dc.getLeftSide();
            org.bukkit.block.Chest right = (org.bukkit.block.Chest) dc.getRightSide();
            if ((left != null && shops.containsKey(left.getLocation())) || (right != null && shops.containsKey(right.getLocation()))) {
                e.setCancelled(true);
                return;
            }
        }
        
        if (e.getDestination().getHolder() instanceof org.bukkit.block.DoubleChest) {
            org.bukkit.block.DoubleChest dc = (org.bukkit.block.DoubleChest) e.getDestination().getHolder();
            org.bukkit.block.Chest left = (org.bukkit.block.Chest) dc.getLeftSide();
            org.bukkit.block.Chest right = (org.bukkit.block.Chest) dc.getRightSide();
            if ((left != null && shops.containsKey(left.getLocation())) || (right != null && shops.containsKey(right.getLocation()))) {
                e.setCancelled(true);
                return;
            }
        }
    }
    
    /**
     * Fire cannot destroy a shop container, either half of a double chest included.
     */
    @EventHandler(ignoreCancelled = true)
    public void onBlockBurn(org.bukkit.event.block.BlockBurnEvent e) {
        if (getShopLocation(e.getBlock()) != null) {
            e.setCancelled(true);
        }
    }
}
