/*
 * Starts the chest-shop plug-in: it writes the default config, takes the economy registered with
 * the services manager, and only then builds the shop manager and binds cs. With no economy it
 * disables itself and leaves both fields null.
 */
package com.fentarel;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class FentaRel extends JavaPlugin {
    private Economy eco;
    private ChestShopManager chestShopManager;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            getLogger().severe("Vault with an economy plug-in is needed; disabling.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        eco = rsp.getProvider();
        chestShopManager = new ChestShopManager(this);
        // getCommand gives null unless cs is declared in plugin.yml.
        getCommand("cs").setExecutor(new ChestShopCommand(this));
    }

    @Override
    public void onDisable() {
        // Null when onEnable stopped for want of an economy.
        if (chestShopManager != null) chestShopManager.onDisable();
    }

    public ChestShopManager getChestShopManager() {
        return chestShopManager;
    }

    public Economy getEco() {
        return eco;
    }
}
