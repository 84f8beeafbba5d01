package org.bukkit.block;

import org.bukkit.Location;

/** Stand-in for a Bukkit tile entity: a block with state at a location. */
public class BlockState {

    private final Location location;

    public BlockState(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
