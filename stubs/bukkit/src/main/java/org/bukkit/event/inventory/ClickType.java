// Stand-in for the server API's mouse clicks in an inventory.
package org.bukkit.event.inventory;

public enum ClickType { LEFT, RIGHT }
