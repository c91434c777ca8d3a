/*
 * Handles the /cs command and its tab completion for players setting up chest shops. With no
 * arguments or "help" it prints usage; with "create" it parses and checks the buy and sell prices,
 * requires an item in the main hand and a chest, trapped chest or barrel in sight, and rejects
 * blocks that already hold a shop. It then counts the player's shops against a permission-based
 * limit and passes everything to the shop manager's createShop. The manager's shops map, keyed by
 * block location, is read directly here. Senders that are not players get no reply.
 */
package com.fentarel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissionAttachmentInfo;

public class ChestShopCommand implements TabExecutor {
    private final FentaRel plugin;
    private final ChestShopManager shopManager;

    public ChestShopCommand(FentaRel plugin) {
        this.plugin = plugin;
        // The manager is fetched once, so the plugin must already have created it when this
        // command is built.
        this.shopManager = plugin.getChestShopManager();
    }

    /**
     * Starts from the config's default-limit (5 if unset) and raises it to the largest numeric
     * suffix among granted fentarel.limit.* permissions. For example, default 5 with
     * fentarel.limit.3 and fentarel.limit.20 gives 20, because a smaller permission never lowers
     * the default. Suffixes that are not numbers are skipped.
     */
    private int getMaxChestShops(Player p) {
        int max = plugin.getConfig().getInt("default-limit", 5);
        for (PermissionAttachmentInfo pio : p.getEffectivePermissions()) {
            // Lowercasing lets permission nodes match the prefix whatever their case.
            String perm = pio.getPermission().toLowerCase();
            if (perm.startsWith("fentarel.limit.") && pio.getValue()) {
                try {
                    int val = Integer.parseInt(perm.replace("fentarel.limit.", ""));
                    if (val > max) max = val;
                } catch (NumberFormatException ignored) {}
            }
        }
        return max;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player p)) return true;

        // The & colour codes in the configured prefix become § codes, the form chat messages use.
        String prefix = plugin.getConfig().getString("messages.prefix", "&8[&eUShop&8] ").replace("&", "§");

        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            p.sendMessage(prefix + "§eChestShop Commands:");
            p.sendMessage("§8» §f/cs create <buy> <sell> §7(Buy & Sell Shop)");
            p.sendMessage("§8» §f/cs create <buy> 0 §7(Buy Only Shop)");
            p.sendMessage("§8» §f/cs create 0 <sell> §7(Sell Only Shop)");
            p.sendMessage("§8» §f/cs help §7(Show this help menu)");
            p.sendMessage("");
            p.sendMessage("§eExamples:");
            p.sendMessage("§8» §f/cs create 50 25 §7(Buy for $50, Sell for $25)");
            p.sendMessage("§8» §f/cs create 50 0 §7(Buy for $50, No Sell)");
            p.sendMessage("§8» §f/cs create 0 25 §7(No Buy, Sell for $25)");
            return true;
        }

        if (args[0].equalsIgnoreCase("create")) {
            if (args.length < 2) {
                p.sendMessage(prefix + "§cUsage: /" + label + " create <buyPrice> [sellPrice]");
                return true;
            }

            // If the third argument is omitted, sellPrice stays 0, which makes a buy-only shop.
            double buyPrice = 0, sellPrice = 0;
            try {
                buyPrice = Double.parseDouble(args[1]);
                // parseDouble accepts "NaN" and "Infinity", so these are turned into the same
                // format error as bad text.
                if (Double.isNaN(buyPrice) || Double.isInfinite(buyPrice)) throw new NumberFormatException();
                
                if (args.length >= 3) {
                    sellPrice = Double.parseDouble(args[2]);
                    if (Double.isNaN(sellPrice) || Double.isInfinite(sellPrice)) throw new NumberFormatException();
                }
            } catch (NumberFormatException e) {
                p.sendMessage(prefix + "§cPrices must be valid numbers!");
                return true;
            }

            if (buyPrice < 0 || sellPrice < 0) {
                p.sendMessage(prefix + "§cPrices cannot be negative!");
                return true;
            }

            // A price of 0 disables that side, so a shop needs at least one positive side.
            if (buyPrice <= 0 && sellPrice <= 0) {
                p.sendMessage(prefix + "§cAt least one price (buy or sell) must be greater than 0!");
                return true;
            }

            // Checked only when both sides are active: buy 50 with sell 25 passes, but buy 50 with
            // sell 50 is refused.
            if (buyPrice > 0 && sellPrice > 0 && sellPrice >= buyPrice) {
                p.sendMessage(prefix + "§cTo prevent exploits, the buy price must be strictly higher than the sell price!");
                return true;
            }

            if (buyPrice > 99999999 || sellPrice > 99999999) {
                p.sendMessage(prefix + "§cPrice cannot exceed $99,999,999!");
                return true;
            }

            ItemStack hand = p.getInventory().getItemInMainHand();
            if (hand == null || hand.getType() == Material.AIR) {
                p.sendMessage(prefix + "§cYou must hold the item you want to sell/buy in your main hand!");
                return true;
            }

            // A null set means only air counts as see-through. The result is the first solid block
            // within 5 blocks.
            Block target = p.getTargetBlock((Set<Material>) null, 5);
            if (target.getType() != Material.CHEST && target.getType() != Material.TRAPPED_CHEST && target.getType() != Material.BARREL) {
                p.sendMessage(prefix + "§cYou must be looking at a Chest or Barrel to create a shop!");
                return true;
            }

            if (shopManager.shops.containsKey(target.getLocation())) {
                p.sendMessage(prefix + "§cThis block is already a shop!");
                return true;
            }

            // Counts the player's shops by scanning every shop, so this grows with the total
            // number of shops.
            int currentShops = 0;
            for (ChestShopManager.ShopData sd : shopManager.shops.values()) {
                if (sd.owner.equals(p.getUniqueId())) currentShops++;
            }
            
            int maxShops = getMaxChestShops(p);
            // Players with fentarel.admin skip the limit entirely.
            if (currentShops >= maxShops && !p.hasPermission("fentarel.admin")) {
                p.sendMessage(plugin.getConfig().getString("messages.shop-limit-reached").replace("{limit}", String.valueOf(maxShops)).replace("&", "§"));
                return true;
            }

            shopManager.createShop(p, target, buyPrice, sellPrice, hand);
            p.sendMessage(plugin.getConfig().getString("messages.shop-created").replace("&", "§"));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        // Each suggestion is kept only if it starts with what has been typed so far, for example
        // "c" keeps "create".
        if (args.length == 1) {
            List<String> options = Arrays.asList("create", "help");
            for (String opt : options) if (opt.startsWith(args[0].toLowerCase())) completions.add(opt);
        } else if (args.length == 2 && args[0].equalsIgnoreCase("create")) {
            List<String> options = Arrays.asList("50", "100", "0");
            for (String opt : options) if (opt.startsWith(args[1])) completions.add(opt);
        } else if (args.length == 3 && args[0].equalsIgnoreCase("create")) {
            List<String> options = Arrays.asList("25", "50", "0");
            for (String opt : options) if (opt.startsWith(args[2])) completions.add(opt);
        }
        return completions;
    }
}
