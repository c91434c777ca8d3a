// Stand-in for Bukkit's JavaPlugin, loaded as the host does: plugin.yml from the classpath, main created by reflection.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.yaml.snakeyaml.Yaml;

/**
 * Reads plugin.yml from the classpath, builds its main class by reflection, and fills in server,
 * name, data folder and declared commands, while setEnabled drives onEnable and onDisable.
 */
public class JavaPlugin {
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private Server server;
    private String name;
    private File dataFolder;
    private FileConfiguration config;
    private boolean enabled;

    /** The data folder is pluginsFolder/name. */
    public static JavaPlugin load(Server server, File pluginsFolder) {
        try (InputStream in = JavaPlugin.class.getResourceAsStream("/plugin.yml")) {
            Map<String, Object> description = new Yaml().load(in);
            JavaPlugin p = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
            p.server = server;
            p.name = (String) description.get("name");
            p.dataFolder = new File(pluginsFolder, p.name);
            ((Map<?, ?>) description.get("commands")).keySet().forEach(c -> p.commands.put((String) c, new PluginCommand()));
            return p;
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load the plug-in from plugin.yml", e);
        }
    }

    public void onEnable() {}
    public void onDisable() {}
    public String getName() { return name; }
    public Server getServer() { return server; }
    public File getDataFolder() { return dataFolder; }
    public boolean isEnabled() { return enabled; }
    public PluginCommand getCommand(String name) { return commands.get(name); }
    public Logger getLogger() { return Logger.getLogger(name); }

    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    public FileConfiguration getConfig() {
        // Reads only the data folder's config.yml, whereas Bukkit also sets the bundled config.yml
        // as defaults.
        if (config == null) config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        return config;
    }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = JavaPlugin.class.getResourceAsStream("/config.yml")) {
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
