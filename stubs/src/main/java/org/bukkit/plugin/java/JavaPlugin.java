// Stand-in for the Bukkit API, not the real Bukkit.
package org.bukkit.plugin.java;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.logging.Logger;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.*;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {
    private PluginDescriptionFile description;
    private File dataFolder;
    private URLClassLoader loader;
    private Map<String, PluginCommand> commands;
    private Logger logger;
    private FileConfiguration config;

    /** Called by the host before onEnable; commands are keyed by name and alias, case-insensitively. */
    public final void init(PluginDescriptionFile description, File dataFolder, URLClassLoader loader,
            Map<String, PluginCommand> commands, Logger logger) {
        this.description = description;
        this.dataFolder = dataFolder;
        this.loader = loader;
        this.commands = commands;
        this.logger = logger;
    }

    public void onEnable() {}
    public void onDisable() {}
    public final String getName() { return description.getName(); }
    public Logger getLogger() { return logger; }
    public final PluginDescriptionFile getDescription() { return description; }
    public final File getDataFolder() { return dataFolder; }
    public PluginCommand getCommand(String name) { return commands.get(name); }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        URL res = loader.findResource("config.yml");
        // A missing config.yml resource is silently skipped; Bukkit throws
        // IllegalArgumentException.
        if (file.exists() || res == null) return;
        try (InputStream in = res.openStream()) {
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * Only the data folder's file is read, with no defaults from the bundled config.yml as Bukkit
     * sets them.
     */
    public void reloadConfig() {
        File file = new File(dataFolder, "config.yml");
        try (Reader r = file.exists() ? Files.newBufferedReader(file.toPath()) : Reader.nullReader()) {
            config = new FileConfiguration(new Yaml().load(r));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
