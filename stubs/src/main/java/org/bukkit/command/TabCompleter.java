package org.bukkit.command;

import java.util.List;

/** Stand-in for Bukkit's tab completer: null lets the server complete player names. */
public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
