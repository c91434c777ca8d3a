// Stand-in for the Minecraft server (Bukkit host) with Vault's economy; its main is the console of HOST.md.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.util.Vector;

public class Server {
    private final File folder;
    private final World world = new World("world");
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager(scheduler);
    private final ServicesManager servicesManager = new ServicesManager();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Economy economy;
    private JavaPlugin plugin;

    /** A non-null economy is registered before plug-ins are enabled, as an economy plug-in does. */
    public Server(File folder, Economy economy) {
        this.folder = folder;
        this.economy = economy;
        // Each new Server replaces the static one, whereas Bukkit refuses to set its server a
        // second time.
        Bukkit.server = this;
        if (economy != null) servicesManager.register(Economy.class, economy);
    }

    public PluginManager getPluginManager() { return pluginManager; }
    public ServicesManager getServicesManager() { return servicesManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public JavaPlugin getPlugin() { return plugin; }
    public World getWorld(String name) { return world.getName().equals(name) ? world : null; }

    public void start() {
        plugin = JavaPlugin.load(this, new File(folder, "plugins"));
        pluginManager.enablePlugin(plugin);
    }

    public void stop() {
        pluginManager.disablePlugin(plugin);
    }

    public Player join(String name) {
        Player p = new Player(name, new Location(world, 0, 64, 0));
        players.put(name, p);
        return p;
    }

    private PluginCommand command(String[] words) {
        return plugin.isEnabled() ? plugin.getCommand(words[0]) : null;
    }

    /** A command line without its slash. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ");
        PluginCommand command = command(words);
        if (command == null) sender.sendMessage("Unknown command.");
        else command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = command(words);
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private boolean fire(Event event) {
        pluginManager.callEvent(event);
        System.out.println(event.isCancelled() ? "cancelled" : "allowed");
        return !event.isCancelled();
    }

    private boolean fire(Object about, Event event) {
        System.out.print(about + ": ");
        return fire(event);
    }

    /** A right click also fires the off-hand pass and, if allowed, opens a container. */
    public boolean click(Player p, Block b, boolean left) {
        Action action = left ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK;
        boolean allowed = fire(new PlayerInteractEvent(p, action, b, EquipmentSlot.HAND));
        if (left) return allowed;
        pluginManager.callEvent(new PlayerInteractEvent(p, action, b, EquipmentSlot.OFF_HAND));
        if (allowed && b.getState() instanceof InventoryHolder h) System.out.println(p.getName() + " opens " + contents(h.getInventory()));
        return allowed;
    }

    public void breakBlock(Player p, Block b) {
        // The block just turns to air with no drops, whereas a real break drops the chest and its
        // contents.
        if (fire(new BlockBreakEvent(b, p))) b.setType(Material.AIR);
    }

    public static Inventory inventory(Block b) {
        return ((InventoryHolder) b.getState()).getInventory();
    }

    /** Moves one item of the source's first stack. */
    public void hopper(Block from, Block to) {
        Inventory source = inventory(from), destination = inventory(to);
        // Throws NoSuchElementException on an empty source, where a real hopper simply moves
        // nothing.
        ItemStack one = Arrays.stream(source.getContents()).filter(Objects::nonNull).findFirst().orElseThrow().clone();
        one.setAmount(1);
        if (fire(new InventoryMoveItemEvent(source, destination)) && destination.addItem(one).isEmpty()) source.removeItem(one);
    }

    private List<Entity> near(Block b) {
        return world.getNearbyEntities(b.getLocation().add(0.5, 0.5, 0.5), 1.5, 1.5, 1.5);
    }

    private List<Item> items(Block b) {
        return near(b).stream().filter(e -> e instanceof Item).map(e -> (Item) e).toList();
    }

    public void hopperSuck(Block hopper) {
        Inventory inventory = inventory(hopper);
        for (Item i : items(hopper)) {
            if (fire(i.getItemStack(), new InventoryPickupItemEvent(i)) && inventory.addItem(i.getItemStack()).isEmpty()) i.remove();
        }
    }

    public void pickup(Player p, Block b) {
        for (Item i : items(b)) {
            if (fire(i.getItemStack(), new EntityPickupItemEvent(i)) && p.getInventory().addItem(i.getItemStack()).isEmpty()) i.remove();
        }
    }

    public void damage(Block b) {
        for (Item i : items(b)) {
            if (fire(i.getItemStack(), new EntityDamageEvent(i))) i.remove();
        }
    }

    public void kill(Block b) {
        near(b).forEach(Entity::remove);
    }

    /** Items within twice the radius are pushed away from the centre. */
    public void explode(Block at, double radius, boolean byBlock) {
        Location c = at.getLocation().add(0.5, 0.5, 0.5);
        List<Block> blocks = new ArrayList<>(world.blocks.keySet().stream()
                .filter(l -> l.clone().add(0.5, 0.5, 0.5).distanceSquared(c) <= radius * radius).map(Location::getBlock).toList());
        if (!fire(byBlock ? new BlockExplodeEvent(blocks) : new EntityExplodeEvent(c, blocks))) return;
        // Blocks become air with no drops, whereas a real explosion can drop blocks and container
        // contents.
        blocks.forEach(b -> b.setType(Material.AIR));
        for (Entity e : world.getNearbyEntities(c, 2 * radius, 2 * radius, 2 * radius)) {
            Location l = e.getLocation();
            // The push equals the item's offset from the centre, so it grows with distance,
            // whereas real explosion knockback weakens with distance. Only Item entities are
            // pushed.
            if (e instanceof Item) e.setVelocity(new Vector(l.getX() - c.getX(), l.getY() - c.getY(), l.getZ() - c.getZ()));
        }
    }

    /** A piston pushes the block one step east, or pulls it one step west. */
    public void piston(Block b, boolean push) {
        if (!fire(push ? new BlockPistonExtendEvent(List.of(b)) : new BlockPistonRetractEvent(List.of(b)))) return;
        // Always one step along x, with any contents carried along. A real piston pushes along its
        // facing, and in Java Edition it cannot move a chest or barrel at all.
        Block to = b.getRelative(push ? 1 : -1, 0, 0);
        Material type = b.getType();
        ItemStack[] items = world.contents.get(b.getLocation());
        b.setType(Material.AIR);
        to.setType(type);
        if (items != null) world.contents.put(to.getLocation(), items);
    }

    public void burn(Block b) {
        if (fire(new BlockBurnEvent(b))) b.setType(Material.AIR);
    }

    /** Entities that are not persistent go with the chunk. */
    public void unload(int x, int z) {
        Chunk chunk = new Chunk(world, x, z);
        if (!world.unloaded.add(List.of(x, z))) return;
        pluginManager.callEvent(new ChunkUnloadEvent(chunk));
        for (Entity e : chunk.getEntities()) if (!e.isPersistent()) e.remove();
    }

    public void load(int x, int z) {
        if (world.unloaded.remove(List.of(x, z))) pluginManager.callEvent(new ChunkLoadEvent(new Chunk(world, x, z)));
    }

    private static String contents(Inventory inventory) {
        return Arrays.stream(inventory.getContents()).filter(Objects::nonNull).toList().toString();
    }

    private static ItemStack item(String[] w, int i) {
        ItemStack item = new ItemStack(Material.valueOf(w[i].toUpperCase()), Integer.parseInt(w[i + 1]));
        if (w.length > i + 2) {
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(String.join(" ", Arrays.copyOfRange(w, i + 2, w.length)));
            item.setItemMeta(meta);
        }
        return item;
    }

    private Block block(String[] w, int i) {
        return world.getBlockAt(Integer.parseInt(w[i]), Integer.parseInt(w[i + 1]), Integer.parseInt(w[i + 2]));
    }

    /** One console line (README lists the verbs). */
    public void console(String line) {
        String[] w = line.trim().split(" +");
        Player p = players.get(w[0]);
        if (p != null && w.length > 1) {
            switch (w[1]) {
                case "hold" -> p.getInventory().setHeldItemSlot(Integer.parseInt(w[2]));
                case "look" -> p.target = block(w, 2);
                case "sneak" -> p.setSneaking(w[2].equals("on"));
                case "tab" -> System.out.println(tabComplete(p, line.substring(line.indexOf('/') + 1)));
                case "left", "right" -> click(p, block(w, 2), w[1].equals("left"));
                case "break" -> breakBlock(p, block(w, 2));
                case "pickup" -> pickup(p, block(w, 2));
                default -> dispatch(p, line.substring(line.indexOf('/') + 1).trim());
            }
            return;
        }
        switch (w[0]) {
            case "join" -> join(w[1]);
            case "perm" -> players.get(w[1]).permissions.add(w[2]);
            case "money" -> economy.depositPlayer(players.get(w[1]), Double.parseDouble(w[2]));
            case "balance" -> System.out.println(w[1] + ": " + economy.getBalance(players.get(w[1])));
            case "give" -> players.get(w[1]).getInventory().addItem(item(w, 2));
            case "fill" -> inventory(block(w, 1)).addItem(item(w, 4));
            case "setblock" -> block(w, 1).setType(Material.valueOf(w[4].toUpperCase()));
            case "hopper" -> hopper(block(w, 1), block(w, 4));
            case "hoppersuck" -> hopperSuck(block(w, 1));
            case "damage" -> damage(block(w, 1));
            case "explode", "blockexplode" -> explode(block(w, 1), Double.parseDouble(w[4]), w[0].equals("blockexplode"));
            case "piston", "pull" -> piston(block(w, 1), w[0].equals("piston"));
            case "burn" -> burn(block(w, 1));
            case "unload" -> unload(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
            case "load" -> load(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
            case "kill" -> kill(block(w, 1));
            case "entities" -> near(block(w, 1)).forEach(System.out::println);
            case "inv" -> System.out.println(contents(w.length == 2 ? players.get(w[1]).getInventory() : inventory(block(w, 1))));
            case "tick" -> scheduler.tick(Integer.parseInt(w[1]));
            case "reload" -> {
                stop();
                start();
            }
            default -> System.out.println("Unknown verb: " + w[0]);
        }
    }

    /** The console; optional argument: the server folder. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File(args.length > 0 ? args[0] : "target/server"), new Economy());
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            if (line.trim().equals("stop")) break;
            try {
                server.console(line);
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
            }
        }
        server.stop();
    }
}
