package org.bukkit;

/** Stand-in for Bukkit's chat colours: each prints as its colour code. */
public enum ChatColor {
    /**
     * Only six of Bukkit's colours.
     */
    DARK_AQUA('3'), GOLD('6'), GREEN('a'), AQUA('b'), RED('c'), YELLOW('e');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00A7" + code;
    }

    public static String stripColor(String text) {
        return text.replaceAll("\u00A7.", "");
    }
}
