// Stand-in for whoever types a command, the console or a player; messages print as "[NAME] text" without colours.
package org.bukkit.command;

import org.bukkit.ChatColor;

public class CommandSender {
    private final String name;
    private boolean op;

    public CommandSender(String name, boolean op) {
        this.name = name;
        this.op = op;
    }

    public String getName() { return name; }

    public boolean isOp() { return op; }

    public void setOp(boolean op) { this.op = op; }

    public void sendMessage(String message) { System.out.println("[" + name + "] " + ChatColor.stripColor(message)); }
}
