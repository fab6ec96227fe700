// Stand-in for the server API's plug-in base: its commands, data folder and config.yml (YAML through SnakeYAML).
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.introspector.BeanAccess;
import org.yaml.snakeyaml.representer.Representer;

public abstract class JavaPlugin {
    String name;
    File dataFolder;
    URLClassLoader classLoader;
    final Map<String, Command> commands = new LinkedHashMap<>();
    private Map<String, Object> configValues;

    public void onEnable() {}

    public void onDisable() {}

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

    public Command getCommand(String name) { return commands.get(name); }

    public Server getServer() { return Bukkit.getServer(); }

    public Logger getLogger() { return Logger.getLogger(name); }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        URL resource = classLoader.findResource("config.yml");
        if (resource == null) throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found in " + name);
        try (InputStream in = resource.openStream()) {
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Unlike Bukkit, values from the jar's config.yml are not added as defaults, and only the data
     * folder's file is read.
     */
    public ConfigurationSection getConfig() {
        if (configValues == null) {
            File file = new File(dataFolder, "config.yml");
            if (file.exists()) {
                try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                    // A malformed file throws here, where Bukkit logs the error and keeps an empty
                    // configuration.
                    configValues = yaml().load(in);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            if (configValues == null) configValues = new LinkedHashMap<>();
        }
        return new ConfigurationSection(configValues);
    }

    public void saveConfig() {
        getConfig();
        dataFolder.mkdirs();
        // Bukkit logs a failed save, while this stub throws.
        try (Writer out = Files.newBufferedWriter(new File(dataFolder, "config.yml").toPath(), StandardCharsets.UTF_8)) {
            yaml().dump(configValues, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Item stacks are written with their class tag and fields, and only that tag is read back. */
    private static Yaml yaml() {
        LoaderOptions loading = new LoaderOptions();
        loading.setTagInspector(tag -> tag.getClassName().equals(ItemStack.class.getName()));
        DumperOptions dumping = new DumperOptions();
        dumping.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Yaml yaml = new Yaml(new Constructor(loading), new Representer(dumping), dumping, loading);
        yaml.setBeanAccess(BeanAccess.FIELD);
        return yaml;
    }
}
