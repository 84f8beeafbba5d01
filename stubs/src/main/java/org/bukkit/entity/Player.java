package org.bukkit.entity;

import java.io.PrintStream;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;

/** Stand-in for a Bukkit player: what it is sent prints after its name; an op has every permission. */
public class Player extends Entity implements CommandSender {

    private final String name;
    private final boolean op;
    private final PrintStream out;

    public Player(String name, boolean op, Location location, PrintStream out) {
        super(location);
        this.name = name;
        this.op = op;
        this.out = out;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Unlike Bukkit, ignores permission defaults; only op counts.
        return op;
    }

    @Override
    public void sendMessage(String message) {
        out.println(name + ": " + ChatColor.stripColor(message));
    }
}
