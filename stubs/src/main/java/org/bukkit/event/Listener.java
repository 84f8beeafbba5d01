package org.bukkit.event;

/** Stand-in for Bukkit's listener: a holder of event handler methods. */
public interface Listener {
}
