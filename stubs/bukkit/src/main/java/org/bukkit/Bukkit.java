// Stand-in for the server API's static entry point; it answers from the running stand-in Server.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public final class Bukkit {
    static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    public static Collection<Player> getOnlinePlayers() { return new ArrayList<>(server.players.values()); }

    public static Player getPlayer(String name) { return server.players.get(name); }

    public static BukkitScheduler getScheduler() { return server.scheduler; }

    public static Inventory createInventory(Object owner, int size, String title) { return new Inventory(size, title); }
}
