// Stand-in for a command that a plug-in's plugin.yml declares.
package org.bukkit.command;

public class Command {
    private final String name;
    private TabCompleter tabCompleter;

    public Command(String name) { this.name = name; }

    public String getName() { return name; }

    public TabCompleter getTabCompleter() { return tabCompleter; }

    public void setTabCompleter(TabCompleter tabCompleter) { this.tabCompleter = tabCompleter; }
}
