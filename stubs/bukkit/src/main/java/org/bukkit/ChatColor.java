// Stand-in for the server API's chat colours: each prints as a section sign and its code character.
package org.bukkit;

public enum ChatColor {
    AQUA('b'), BOLD('l'), DARK_AQUA('3'), DARK_RED('4'), GOLD('6'), GRAY('7'), GREEN('a'),
    LIGHT_PURPLE('d'), RED('c'), WHITE('f'), YELLOW('e');

    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override
    public String toString() { return "\u00A7" + code; }

    public static String stripColor(String text) { return text == null ? null : text.replaceAll("(?i)\u00A7[0-9a-fk-or]", ""); }
}
