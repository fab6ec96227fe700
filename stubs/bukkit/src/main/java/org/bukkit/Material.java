// Stand-in for the server API's item types: only those the plug-in names.
package org.bukkit;

public enum Material { AIR, ARROW, BARRIER, EMERALD, PAPER }
