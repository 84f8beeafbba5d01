package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Stand-in for the event fired before a player moves: it still stands where it was. */
public class PlayerMoveEvent {

    private final Player player;

    /**
     * Unlike Bukkit's event, it has no from or to and cannot be cancelled.
     */
    public PlayerMoveEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
