package org.bukkit.entity;

import org.bukkit.Location;

/** Stand-in for a Bukkit entity: something at a location in a world. */
public class Entity {

    private volatile Location location;

    public Entity(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    public void teleport(Location location) {
        this.location = location;
    }
}
