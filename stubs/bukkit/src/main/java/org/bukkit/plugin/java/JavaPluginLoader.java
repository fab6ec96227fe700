// Stand-in for the server's plug-in loading: reads plugin.yml from a jar (or a classes folder), creates its main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

import org.bukkit.command.Command;
import org.yaml.snakeyaml.Yaml;

public final class JavaPluginLoader {
    private JavaPluginLoader() {}

    public static JavaPlugin load(File source, File pluginsFolder) throws IOException, ReflectiveOperationException {
        URLClassLoader classLoader = new URLClassLoader(new URL[] {source.toURI().toURL()}, JavaPlugin.class.getClassLoader());
        URL descriptionFile = classLoader.findResource("plugin.yml");
        if (descriptionFile == null) throw new IOException(source + " has no plugin.yml");
        Map<String, Object> description;
        try (InputStream in = descriptionFile.openStream()) {
            description = new Yaml().load(in);
        }
        // A plugin.yml lacking main or name fails with a plain exception, not Bukkit's
        // InvalidDescriptionException.
        JavaPlugin plugin = (JavaPlugin) classLoader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.name = (String) description.get("name");
        plugin.dataFolder = new File(pluginsFolder, plugin.name);
        plugin.classLoader = classLoader;
        Object commands = description.get("commands");
        if (commands instanceof Map) {
            // Only names are kept, and aliases, usage and descriptions are ignored.
            for (Object command : ((Map<?, ?>) commands).keySet()) plugin.commands.put((String) command, new Command((String) command));
        }
        return plugin;
    }
}
